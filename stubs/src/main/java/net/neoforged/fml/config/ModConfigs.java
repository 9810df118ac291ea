// Stand-in for NeoForge FML's net.neoforged.fml.config.ModConfigs (every registered config by file name; via Forge Config API Port).
package net.neoforged.fml.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class ModConfigs {
    private static final Map<String, ModConfig> FILE_MAP = new ConcurrentHashMap<>();

    private ModConfigs() {}

    public static void register(ModConfig config) {
        FILE_MAP.put(config.getFileName(), config);
    }

    public static Map<String, ModConfig> getFileMap() {
        return FILE_MAP;
    }
}
