// Stand-in for Minecraft's net.minecraft.core.Registry (id -> value table).
package net.minecraft.core;

import java.util.Optional;

import net.minecraft.resources.Identifier;

public interface Registry<T> extends Iterable<T> {
    Optional<T> getOptional(Identifier id);

    /** The id of the value, null when it is not registered here. */
    Identifier getKey(T value);
}
