package link.madsi.fabric;

import com.electronwill.nightconfig.core.io.ParsingException;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.StringReader;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import link.madsi.configspec.SpecForms;

import net.neoforged.fml.config.ModConfig;

/**
 * ForgeConfigAPIPort-backed config form support, kept in its own class so it is only touched once FCAP is known to be loaded.
 */
final class FcapForms {
    private FcapForms() { }

    /** Every FCAP {@link ModConfig} path known to {@link SpecForms}, mapped to its owning mod id. */
    static Map<Path, String> owners() {
        HashMap<Path, String> owners = new HashMap<>();
        // cfg.getModId() supplies the owning mod id.
        SpecForms.byPath().forEach((path, cfg) -> owners.put(path, cfg.getModId()));
        return owners;
    }

    static JsonObject schema(Path path) {
        ModConfig cfg = SpecForms.byPath().get(path);
        // Null means path is not an FCAP config, which lets the caller fall through.
        return cfg == null ? null : SpecForms.schema(cfg);
    }

    /** Delegates to {@link SpecForms#apply}; null when {@code path} isn't an FCAP config. */
    static JsonObject apply(Path path, JsonArray values, boolean dryRun) {
        ModConfig cfg = SpecForms.byPath().get(path);
        // dryRun is forwarded unchanged.
        return cfg == null ? null : SpecForms.apply(cfg, values, dryRun);
    }

    /** Null on valid TOML, else the parser's own message. */
    static String checkToml(String text) {
        try {
            // The parsed config is discarded; only syntax is checked. Only ParsingException
            // becomes a message.
            new TomlParser().parse(new StringReader(text));
            return null;
        } catch (ParsingException e) {
            return e.getMessage();
        }
    }
}
