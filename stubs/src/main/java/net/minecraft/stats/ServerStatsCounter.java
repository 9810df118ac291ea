// Stand-in for Minecraft's net.minecraft.stats.ServerStatsCounter (a player's statistic values).
package net.minecraft.stats;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.entity.player.Player;

public class ServerStatsCounter {
    private final Map<Stat<?>, Integer> values = new ConcurrentHashMap<>();

    public int getValue(Stat<?> stat) {
        return values.getOrDefault(stat, 0);
    }

    public void setValue(Player player, Stat<?> stat, int value) {
        values.put(stat, value);
    }

    public void increment(Player player, Stat<?> stat, int by) {
        // Can wrap past Integer.MAX_VALUE; vanilla caps the sum there.
        values.merge(stat, by, Integer::sum);
    }
}
