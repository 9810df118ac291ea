package link.madsi.configspec;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.core.file.FileNotFoundAction;
import com.electronwill.nightconfig.toml.TomlParser;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.locale.Language;
import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Turns a mod's {@link ModConfigSpec} into SpecForms JSON:
 * 
 * a schema - section nodes plus typed leaf entries - built from the spec tree and the raw live values, and the validation for a save - coerce and
 * check each submitted value, then rebuild the loaded config from the on-disk read, set the new values and save.
 */
public final class SpecForms {

    private SpecForms() {}

    /** The loaded `ModConfig`s keyed by the real path of their file. Only configs backed by a loaded `ModConfigSpec` with a file path are included. */
    public static Map<Path, ModConfig> byPath() {
        Map<Path, ModConfig> byPath = new HashMap<>();
        for (ModConfig config : ModConfigs.getFileMap().values()) {
            // Configs without a ModConfigSpec, not yet loaded, or without a file path are left
            // out.
            if (!(config.getSpec() instanceof ModConfigSpec modSpec) || !modSpec.isLoaded() || config.getFullPath() == null) {
                continue;
            }
            try {
                // toRealPath resolves links so that lookups by real path match. It throws for a
                // file that does not exist.
                byPath.put(config.getFullPath().toRealPath(), config);
            }
            catch (IOException noSuchFile) {   
                // file not on disk - skipped
            }
        }
        return byPath;
    }

    /**
     * The spec as SpecForms JSON: the section tree and a flat list of leaf entries, each with its current value.
     */
    public static JsonObject schema(ModConfig config) {
        ModConfigSpec spec = (ModConfigSpec) config.getSpec();
        JsonArray entries = new JsonArray();
        JsonArray sections = new JsonArray();
        walk(config.getModId(), spec, spec.getSpec(), spec.getValues(), List.of(), entries, sections);
        JsonObject schema = new JsonObject();
        schema.addProperty("modId", config.getModId());
        // LOCAL and SYNCED are reported as "common" and "server"
        schema.addProperty("configType", configType(config.getType().name()));
        schema.add("sections", sections);
        schema.add("entries", entries);
        return schema;
    }

    /** The SpecForms word for a config type; any other type keeps its own lowercased name. */
    static String configType(String name) {
        return switch (name) {
            case "LOCAL" -> "common";
            case "SYNCED" -> "server";
            default -> name.toLowerCase();
        };
    }

    /** One object per group (`{path, label?, comment?}`) into sections, one per leaf (a full entry) into entries. */
    private static void walk(String modId, ModConfigSpec spec, UnmodifiableConfig specTree, UnmodifiableConfig valueTree, List<String> parent, JsonArray entries,
                             JsonArray sections) {
        for (UnmodifiableConfig.Entry slot : specTree.entrySet()) {
            List<String> path = new ArrayList<>(parent);
            path.add(slot.getKey());
            Object node = slot.getValue();
            // A one-element path is used so that a key containing a dot is looked up whole, not
            // split.
            Object value = valueTree == null ? null : valueTree.get(List.of(slot.getKey()));
            if (node instanceof UnmodifiableConfig group) {
                JsonObject entry = new JsonObject();
                entry.add("path", strings(path));
                describe(entry, fallbackKey(modId, spec.getLevelTranslationKey(path), slot.getKey()), spec.getLevelComment(path));
                sections.add(entry);
                // A missing value subtree passes null, so the leaves beneath it are skipped by the
                // ConfigValue check below.
                walk(modId, spec, group, value instanceof UnmodifiableConfig sub ? sub : null, path, entries, sections);
            } else if (node instanceof ModConfigSpec.ValueSpec leaf && value instanceof ModConfigSpec.ConfigValue<?> configValue) {
                JsonObject entry = entry(path, leaf, configValue);
                describe(entry, fallbackKey(modId, leaf.getTranslationKey(), slot.getKey()), leaf.getComment());
                entries.add(entry);
            }
        }
    }

    /** One leaf described for SpecForms. {@code type} comes from the default's Java type (or "list" for a list spec); {@code value} and {@code default}
     * are the raw live value and the spec default; {@code min}/{@code max} come only from a numeric range; {@code options} lists the enum constants
     * the spec accepts. */
    static JsonObject entry(List<String> path, ModConfigSpec.ValueSpec leaf, ModConfigSpec.ConfigValue<?> configValue) {
        Object def = leaf.getDefault();
        JsonObject entry = new JsonObject();
        entry.add("path", strings(path));
        entry.addProperty("type", typeOf(leaf, def));
        entry.add("value", json(configValue.getRaw()));   // getRaw, not the typed get
        entry.add("default", json(def));
        ModConfigSpec.Range range = leaf.getRange();
        // Bounds are reported only when both are numbers. A range over other comparables gives
        // neither min nor max.
        if (range != null && range.getMin() instanceof Number min && range.getMax() instanceof Number max) {
            entry.addProperty("min", min);
            entry.addProperty("max", max);
        }
        // only the constants the spec accepts
        if (def instanceof Enum<?> enumDefault) {
            JsonArray allowed = new JsonArray();
            for (Enum<?> option : enumDefault.getDeclaringClass().getEnumConstants()) {
                // Constants the spec's validator rejects are left out of the options.
                if (leaf.test(option)) {
                    allowed.add(option.name());
                }
            }
            entry.add("options", allowed);
        }
        // a list's element type comes from its new-element supplier, when it has one
        if (leaf instanceof ModConfigSpec.ListValueSpec list && list.getNewElementSupplier() != null) {
            Object element = list.getNewElementSupplier().get();
            if (element != null) {
                entry.addProperty("elementType", typeOf(null, element));
            }
        }
        entry.addProperty("restart", leaf.restartType().name().toLowerCase());
        return entry;
    }

    /** The spec's own translation key, else `<modId>.configuration.<key>`. */
    private static String fallbackKey(String modId, String specKey, String key) {
        // For example, mod id "examplemod" and key "speed" give "examplemod.configuration.speed".
        return specKey != null ? specKey : modId + ".configuration." + key;
    }

    /** Label off the translation key when a translation exists; comment off its `.tooltip` translation, else the raw comment. Absent fields stay out. */
    private static void describe(JsonObject entry, String key, String comment) {
        Language language = Language.getInstance();
        if (language.has(key)) {
            entry.addProperty("label", language.getOrDefault(key));
        }
        // A .tooltip translation wins over the raw comment. A blank result leaves the field out.
        String tooltip = language.has(key + ".tooltip") ? language.getOrDefault(key + ".tooltip") : comment;
        if (tooltip != null && !tooltip.isBlank()) {
            entry.addProperty("comment", tooltip);
        }
    }

    private static String typeOf(ModConfigSpec.ValueSpec leaf, Object def) {
        if (leaf instanceof ModConfigSpec.ListValueSpec) {
            return "list";
        }
        if (def instanceof Boolean) { return "boolean"; }
        if (def instanceof Integer) { return "int"; }
        if (def instanceof Long) { return "long"; }
        if (def instanceof Double) { return "double"; }
        if (def instanceof Enum<?>) { return "enum"; }
        if (def instanceof String) { return "string"; }
        return "other";
    }

    /** Apply `{path, value}[]` to a loaded spec: coerce each value to its spec's type and test it against the spec; unless this is a dry run, rebuild the
     * loaded config from the on-disk read, set the values and save once. Returns the keys grouped by restart type. */
    public static JsonObject apply(ModConfig config, JsonArray updates, boolean dryRun) {
        return apply((ModConfigSpec) config.getSpec(), config.getLoadedConfig(), config.getFullPath(), updates, dryRun);
    }

    static JsonObject apply(ModConfigSpec spec, IConfigSpec.ILoadedConfig loaded, Path file, JsonArray updates, boolean dryRun) {
        List<ModConfigSpec.ConfigValue<?>> targets = new ArrayList<>();   // the spec's values, parallel to newValues
        List<Object> newValues = new ArrayList<>();   // coerced in full before the first set - all-or-nothing
        JsonObject restartKeys = new JsonObject();
        // These buckets must match the lowercased restartType names that are looked up below.
        for (String restartType : List.of("none", "world", "game")) {
            restartKeys.add(restartType, new JsonArray());
        }
        for (JsonElement el : updates) {
            // One malformed update rejects the whole request before anything is coerced.
            if (!el.isJsonObject() || !el.getAsJsonObject().has("path") || !el.getAsJsonObject().get("path").isJsonArray()) {
                return error("bad_request", null);
            }
            JsonObject update = el.getAsJsonObject();
            List<String> path = new ArrayList<>();
            update.getAsJsonArray("path").forEach(part -> path.add(part.getAsString()));
            String key = String.join(".", path);
            // This is a nested path lookup. The dotted key is built only for reporting.
            Object value = spec.getValues().get(path);
            Object leaf = spec.getSpec().get(path);
            if (!(value instanceof ModConfigSpec.ConfigValue<?> configValue) || !(leaf instanceof ModConfigSpec.ValueSpec valueSpec)) {
                return error("unknown_key", key);
            }
            Object coerced;
            try {
                coerced = coerce(valueSpec, valueSpec.getDefault(), update.get("value"));
            } catch (RuntimeException bad) {   
                return error("invalid", key + ": " + bad.getMessage());
            }
            // test() applies the spec's own check, including any range. For example, 0 against a
            // range of 1 to 10 fails here.
            if (coerced == null || !valueSpec.test(coerced)) {
                return error("invalid", key + ": " + limits(valueSpec.getRange()));
            }
            targets.add(configValue);
            newValues.add(coerced);
            restartKeys.getAsJsonArray(valueSpec.restartType().name().toLowerCase()).add(key);
        }
        if (!dryRun) {
            CommentedConfig current;
            try {
                current = new TomlParser().parse(file, FileNotFoundAction.THROW_ERROR);
            } catch (RuntimeException fatal) {   
                // missing file or invalid TOML
                return error("invalid", "the file doesn't parse; fix it in Raw first");
            }
            List<String> corrected = new ArrayList<>();
            // Any key the spec would correct in the file aborts the save, so nothing is set or
            // written while the file is out of line with the spec.
            spec.correct(current, (action, correctedPath, incorrect, correctedValue) -> corrected.add(String.join(".", correctedPath)));
            if (!corrected.isEmpty()) {
                return error("invalid", corrected.get(0) + ": the file holds a value this mod would reset; fix it in Raw first");
            }
            // bring the loaded config in line with the file before the new values go in
            reload(spec.getValues(), current, loaded.config());
            // This must run after the loaded config is refilled from the file and before the new
            // values are set.
            spec.afterReload();
            // The sets are reached only after every update has passed and the file has parsed
            // cleanly. An earlier return leaves the loaded config unchanged.
            for (int i = 0; i < targets.size(); i++) {
                ((ModConfigSpec.ConfigValue<Object>) targets.get(i)).set(newValues.get(i));
            }
            // There is one save for the whole batch, and only outside a dry run.
            spec.save();   
        }
        JsonObject reply = new JsonObject();
        reply.add("restart", restartKeys);
        return reply;
    }

    /** Copies the on-disk value of every spec key into the target config, walking the spec's value tree. */
    private static void reload(UnmodifiableConfig spec, UnmodifiableConfig onDisk, CommentedConfig target) {
        for (Object node : spec.valueMap().values()) {
            if (node instanceof UnmodifiableConfig group) {
                reload(group, onDisk, target);
            } else if (node instanceof ModConfigSpec.ConfigValue<?> leaf) {   
                // Only keys in the spec's value tree are copied. Other keys in the file are left
                // out.
                target.set(leaf.getPath(), onDisk.get(leaf.getPath()));
            }
        }
    }

    private static String limits(ModConfigSpec.Range<?> range) {
        if (range == null) {
            return "not an allowed value";
        }
        Object max = range.getMax();
        // A max equal to its type's MAX_VALUE counts as no upper bound. For example, a range of 1
        // to Integer.MAX_VALUE reads "must be at least 1".
        boolean unbounded = max instanceof Number number && (number.equals(Integer.MAX_VALUE) || number.equals(Long.MAX_VALUE) || number.equals(Double.MAX_VALUE));
        return unbounded ? "must be at least " + range.getMin() : "must be between " + range.getMin() + " and " + range.getMax();
    }

    // Coerce to the default's Java type; a list's elements are coerced one by one.
    private static Object coerce(ModConfigSpec.ValueSpec leaf, Object def, JsonElement json) {
        if (json == null || json.isJsonNull()) {
            throw new IllegalArgumentException("needs a value");
        }
        if (leaf instanceof ModConfigSpec.ListValueSpec list) {
            // element type from the new-element supplier, else the default's first element, else string
            Object element = list.getNewElementSupplier() != null ? list.getNewElementSupplier().get()
                    : (def instanceof List<?> sample && !sample.isEmpty() ? sample.get(0) : "");
            List<Object> values = new ArrayList<>();
            // Elements are coerced with no spec, by the sample's type alone. Only the whole list
            // is checked against the spec, by test() in apply.
            json.getAsJsonArray().forEach(item -> values.add(coerce(null, element, item)));
            return values;
        }
        if (def instanceof Boolean) {
            // Arrays and objects throw from getAsJsonPrimitive, and the string "true" is not a
            // boolean. Both are rejected.
            if (!json.getAsJsonPrimitive().isBoolean()) {
                throw new IllegalArgumentException("must be true or false");
            }
            return json.getAsBoolean();
        }
        if (def instanceof Integer) {
            // toIntExact throws beyond the int range, so 3000000000 is rejected rather than
            // wrapped.
            return Math.toIntExact(whole(json));
        }
        if (def instanceof Long) {
            return whole(json);
        }
        if (def instanceof Double) {
            return json.getAsDouble();
        }
        if (def instanceof Enum<?> enumDefault) {
            for (Enum<?> option : enumDefault.getDeclaringClass().getEnumConstants()) {
                // Names match case-insensitively, so "red" selects RED.
                if (option.name().equalsIgnoreCase(json.getAsString())) {   
                    return option;
                }
            }
            throw new IllegalArgumentException("not one of the options");
        }
        return json.getAsString();
    }

    // a fractional value is rejected, never floored
    private static long whole(JsonElement json) {
        double approx = json.getAsDouble();
        // This accepts 3.0 and 1e3 and rejects 3.5. A long sent back as the string "123" also
        // passes, because Gson parses a string primitive here.
        if (approx != Math.rint(approx)) {
            throw new IllegalArgumentException("must be a whole number");
        }
        // BigDecimal keeps every digit, so a long past 2^53 survives; 9007199254740993 is exact
        // here, where the double check above would round it. A value outside the long range throws
        // ArithmeticException, which apply reports as "invalid".
        return json.getAsBigDecimal().longValueExact();   
    }

    // longs go out as strings, other numbers as JSON numbers
    private static JsonElement json(Object value) {
        if (value == null) { return JsonNull.INSTANCE; }
        // A JSON reader that holds numbers as doubles would round longs past 2^53, so they go out
        // as strings. whole() accepts them back in that form.
        if (value instanceof Long l) { return new JsonPrimitive(Long.toString(l)); }
        if (value instanceof Boolean b) { return new JsonPrimitive(b); }
        if (value instanceof Number n) { return new JsonPrimitive(n); }
        if (value instanceof Enum<?> e) { return new JsonPrimitive(e.name()); }
        if (value instanceof List<?> list) {
            JsonArray array = new JsonArray();
            list.forEach(item -> array.add(json(item)));
            return array;
        }
        return new JsonPrimitive(value.toString());
    }

    private static JsonArray strings(List<String> items) {
        JsonArray array = new JsonArray();
        items.forEach(array::add);
        return array;
    }

    private static JsonObject error(String code, String detail) {
        JsonObject body = new JsonObject();
        body.addProperty("error", code);
        if (detail != null) {
            body.addProperty("detail", detail);
        }
        return body;
    }
}
