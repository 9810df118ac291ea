// Stand-in for Fabric Loader's net.fabricmc.loader.api.ModContainer (one loaded mod).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;

/**
 * A class holding fixed values in this stub, unlike Fabric Loader, where ModContainer is an
 * interface.
 */
public class ModContainer {
    private final ModMetadata metadata;
    private final ModOrigin origin;
    private final List<Path> rootPaths;
    private final ModContainer containingMod;

    /** [host] containingMod is null for a top-level mod. */
    public ModContainer(ModMetadata metadata, ModOrigin origin, List<Path> rootPaths, ModContainer containingMod) {
        this.metadata = metadata;
        this.origin = origin;
        this.rootPaths = List.copyOf(rootPaths);
        this.containingMod = containingMod;
    }

    public ModMetadata getMetadata() { return metadata; }
    public ModOrigin getOrigin() { return origin; }
    public List<Path> getRootPaths() { return rootPaths; }
    public Optional<ModContainer> getContainingMod() { return Optional.ofNullable(containingMod); }
}
