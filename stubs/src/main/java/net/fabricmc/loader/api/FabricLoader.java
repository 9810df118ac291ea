// Stand-in for Fabric Loader's net.fabricmc.loader.api.FabricLoader (the game folder and the loaded mods).
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

public class FabricLoader {
    private static volatile FabricLoader instance;

    private final Path gameDir;
    private final List<ModContainer> mods;

    /** [host] A loader for the game folder and the mods it found (minecraft and java included). */
    public FabricLoader(Path gameDir, List<ModContainer> mods) {
        this.gameDir = gameDir;
        this.mods = List.copyOf(mods);
    }

    /** [host] Must be set before any mod code asks. */
    public static void setInstance(FabricLoader loader) {
        instance = loader;
    }

    public static FabricLoader getInstance() {
        if (instance == null) throw new IllegalStateException("FabricLoader is not set up");
        return instance;
    }

    public Path getGameDir() {
        return gameDir;
    }

    public Path getConfigDir() {
        return gameDir.resolve("config");
    }

    public boolean isModLoaded(String id) {
        return getModContainer(id).isPresent();
    }

    /** By id or by an id the mod provides. */
    public Optional<ModContainer> getModContainer(String id) {
        for (ModContainer mod : mods) {
            if (mod.getMetadata().getId().equals(id) || mod.getMetadata().getProvides().contains(id)) return Optional.of(mod);
        }
        return Optional.empty();
    }

    public Collection<ModContainer> getAllMods() {
        return mods;
    }
}
