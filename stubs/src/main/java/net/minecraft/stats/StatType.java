// Stand-in for Minecraft's net.minecraft.stats.StatType (a kind of statistic over one registry).
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.core.Registry;

public class StatType<T> {
    private final Registry<T> registry;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(Registry<T> registry) {
        this.registry = registry;
    }

    public Registry<T> getRegistry() {
        return registry;
    }

    /** Whether the statistic for this value has been created. */
    public boolean contains(T value) {
        return stats.containsKey(value);
    }

    /** The statistic for this value, created on first use. */
    public synchronized Stat<T> get(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }
}
