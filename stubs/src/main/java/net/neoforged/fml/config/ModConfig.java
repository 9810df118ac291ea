// Stand-in for NeoForge FML's net.neoforged.fml.config.ModConfig (one mod config file; via Forge Config API Port).
package net.neoforged.fml.config;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

public class ModConfig {
    private final Type type;
    private final IConfigSpec spec;
    private final String modId;
    private final Path fullPath;
    private IConfigSpec.ILoadedConfig loadedConfig;

    public ModConfig(Type type, IConfigSpec spec, String modId, Path fullPath) {
        this.type = type;
        this.spec = spec;
        this.modId = modId;
        this.fullPath = fullPath;
    }

    public Type getType() { return type; }
    public IConfigSpec getSpec() { return spec; }
    public String getModId() { return modId; }
    public Path getFullPath() { return fullPath; }
    public String getFileName() { return fullPath.getFileName().toString(); }
    public IConfigSpec.ILoadedConfig getLoadedConfig() { return loadedConfig; }

    /** Reads the file (an absent one starts empty) and hands it to the spec; saving writes it back as TOML. */
    public void load() {
        // In NeoForge the config tracker opens config files and corrects them against the spec,
        // but this stub only parses the file and binds it.
        CommentedConfig config = Files.exists(fullPath)
                ? new TomlParser().parse(fullPath, FileNotFoundAction.THROW_ERROR) : CommentedConfig.inMemory();
        loadedConfig = new IConfigSpec.ILoadedConfig() {
            @Override
            public CommentedConfig config() {
                return config;
            }

            @Override
            public void save() {
                try (Writer out = Files.newBufferedWriter(fullPath)) {
                    new TomlWriter().write(config, out);
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        };
        spec.acceptConfig(loadedConfig);
    }

    public enum Type { COMMON, CLIENT, SERVER, STARTUP }
}
