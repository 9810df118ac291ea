// Stand-in for Minecraft's net.minecraft.resources.ResourceKey (a registry name plus an entry id).
package net.minecraft.resources;

public record ResourceKey<T>(Identifier registry, Identifier location) {
    public static <T> ResourceKey<T> create(Identifier registry, Identifier location) {
        return new ResourceKey<>(registry, location);
    }
}
