// Stand-in for NeoForge FML's net.neoforged.fml.config.IConfigSpec (as Forge Config API Port brings it to Fabric).
package net.neoforged.fml.config;

import com.electronwill.nightconfig.core.CommentedConfig;

public interface IConfigSpec {
    /** Binds the spec to the loaded config file (null unloads it). */
    void acceptConfig(ILoadedConfig config);

    interface ILoadedConfig {
        CommentedConfig config();

        void save();
    }
}
