/*
 * Finds the MidnightLib configs registered at runtime, describes their entries as JSON and applies
 * changes to them, all through reflection on MidnightConfig's static configInstances map and its
 * nested annotations. byPath produces the Config records that schema and apply take. Both consider
 * only public static fields marked Entry and marked neither Client nor Hidden. apply validates and
 * stages every change first. A real write then reloads the file, restoring and refusing if the
 * reload changed it, sets the fields and calls MidnightLib's write. Failures come back as JSON
 * objects carrying "error" and, when known, "detail".
 */
package link.madsi.fabric;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonPrimitive;

import java.io.IOException;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads and writes MidnightLib configs by reflection, so MidnightLib stays an
 * optional dependency.
 */
final class MidnightForms {

    /**
     * Nested annotations are resolved under this name as BASE$Entry, BASE$Client and BASE$Hidden.
     */
    private static final String BASE = "eu.midnightdust.lib.config.MidnightConfig";

    private MidnightForms() {}

    /**
     * Pairs the configInstances key with the class held in that instance's configClass field.
     */
    record Config(String modId, Class<?> configClass) {}

    /**
     * Keyed by the real path of each registered config's JSON file; empty
     * when MidnightLib can't be read.
     */
    static Map<Path, Config> byPath() {
        Map<Path, Config> found = new HashMap<>();
        try {
            Class<?> base = Class.forName(BASE);
            Map<?, ?> instances = (Map<?, ?>) base.getField("configInstances").get(null);
            java.lang.reflect.Method getJsonFilePath = base.getMethod("getJsonFilePath");
            Field configClass = base.getField("configClass");
            // Iterates a copy, so changes to the live map during the loop do not affect it. A
            // failing entry is skipped alone; a failure reaching the lookup itself empties the
            // whole result.
            for (Map.Entry<?, ?> entry : Map.copyOf(instances).entrySet()) {
                try {
                    Path json = (Path) getJsonFilePath.invoke(entry.getValue());
                    // toRealPath needs the file to exist and resolves links, so a config whose
                    // file is missing is skipped, and callers must look keys up by real path.
                    found.put(json.toRealPath(), new Config(
                            String.valueOf(entry.getKey()),
                            (Class<?>) configClass.get(entry.getValue())));
                } catch (IOException | ReflectiveOperationException | RuntimeException e) {
                    // unreadable entries are skipped
                }
            }
            return found;
        } catch (ReflectiveOperationException | RuntimeException | LinkageError e) {
            // Reached when MidnightLib is absent or its members differ from those looked up.
            return Map.of();
        }
    }

    private static Class<? extends Annotation> annotation(String inner) throws ClassNotFoundException {
        return (Class<? extends Annotation>) Class.forName(BASE + "$" + inner);
    }

    private static List<Field> entries(Class<?> configClass) throws ClassNotFoundException {
        Class<? extends Annotation> entry = annotation("Entry");
        List<Class<? extends Annotation>> excluded = new ArrayList<>();
        // Client and Hidden are optional; Entry is not, and its absence makes this method throw.
        for (String inner : List.of("Client", "Hidden")) {
            try {
                excluded.add(annotation(inner));
            } catch (ClassNotFoundException ignored) {
                // annotation not present; nothing to exclude for it
            }
        }
        List<Field> found = new ArrayList<>();
        // getFields covers public fields only, inherited ones included; instance fields are
        // skipped below.
        for (Field field : configClass.getFields()) {
            if (!Modifier.isStatic(field.getModifiers())) continue;
            if (field.getAnnotation(entry) == null) continue;
            boolean skip = excluded.stream().anyMatch(type -> field.getAnnotation(type) != null);
            if (!skip) found.add(field);
        }
        return found;
    }

    static JsonObject schema(Config config) {
        JsonArray entries = new JsonArray();
        try {
            Class<? extends Annotation> entry = annotation("Entry");
            for (Field field : entries(config.configClass())) {
                Annotation meta = field.getAnnotation(entry);
                JsonObject out = new JsonObject();
                JsonArray path = new JsonArray();
                path.add(field.getName());
                out.add("path", path);
                out.addProperty("type", typeOf(field));
                out.add("value", json(field.get(null)));
                // no default value is offered
                out.add("default", JsonNull.INSTANCE);

                // Double.MIN_NORMAL and Double.MAX_VALUE are treated as "no bound", and bounds are
                // only emitted for int, long, double and float fields. For example, min 0 with max
                // MAX_VALUE on an int yields "min": 0.0 and no "max".
                double min = (double) entry.getMethod("min").invoke(meta);
                double max = (double) entry.getMethod("max").invoke(meta);
                if (min != Double.MIN_NORMAL && isNumber(field.getType())) out.addProperty("min", min);
                if (max != Double.MAX_VALUE && isNumber(field.getType())) out.addProperty("max", max);

                if (field.getType().isEnum()) {
                    JsonArray values = new JsonArray();
                    for (Object constant : field.getType().getEnumConstants()) {
                        values.add(((Enum<?>) constant).name());
                    }
                    out.add("options", values);
                }

                // For modId "foo" and field "speed" the key is "foo.midnightconfig.speed".
                String key = config.modId() + ".midnightconfig." + field.getName();
                var language = net.minecraft.locale.Language.getInstance();
                if (language.has(key)) out.addProperty("label", language.getOrDefault(key));
                // The first tooltip found wins, so ".tooltip" takes precedence over
                // ".label.tooltip".
                for (String tooltipKey : List.of(key + ".tooltip", key + ".label.tooltip")) {
                    if (language.has(tooltipKey) && !out.has("comment")) {
                        out.addProperty("comment", language.getOrDefault(tooltipKey));
                    }
                }
                // Every entry reports restart "none". The schema below always has an empty
                // sections array and configType "common".
                out.addProperty("restart", "none");
                entries.add(out);
            }
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Any reflection failure, such as Entry lacking min, gives null rather than a partial
            // schema.
            return null;
        }

        JsonObject out = new JsonObject();
        out.addProperty("modId", config.modId());
        out.addProperty("configType", "common");
        out.add("sections", new JsonArray());
        out.add("entries", entries);
        return out;
    }

    static JsonObject apply(Config config, JsonArray changes, boolean dryRun) {
        // Every accepted field name is listed under "none"; "world" and "game" always stay empty.
        JsonObject groups = new JsonObject();
        JsonArray none = new JsonArray();
        groups.add("none", none);
        groups.add("world", new JsonArray());
        groups.add("game", new JsonArray());

        try {
            Map<String, Field> fields = new HashMap<>();
            for (Field field : entries(config.configClass())) fields.put(field.getName(), field);
            Class<? extends Annotation> entry = annotation("Entry");

            // Validate and stage every change before anything is written.
            List<Field> stagedFields = new ArrayList<>();
            List<Object> stagedValues = new ArrayList<>();
            for (JsonElement element : changes) {
                JsonObject change = element.getAsJsonObject();
                JsonArray path = change.getAsJsonArray("path");
                // A path must hold exactly one element naming a listed field. Anything else is
                // reported as unknown_key with the path's JSON text, and the first failing change
                // ends the call.
                Field field = path.size() == 1 ? fields.get(path.get(0).getAsString()) : null;
                if (field == null) return error("unknown_key", path.toString());

                String type = typeOf(field);
                // Types typeOf can't name are refused before any coercion is tried.
                if (type.equals("other")) return error("invalid", field.getName() + ": can't be set from here");

                Object value;
                try {
                    value = coerce(field.getType(), change.get("value"));
                } catch (RuntimeException e) {
                    return error("invalid", field.getName() + ": " + e.getMessage());
                }

                Annotation meta = field.getAnnotation(entry);
                double min = (double) entry.getMethod("min").invoke(meta);
                double max = (double) entry.getMethod("max").invoke(meta);
                // Read as (min set and below it) or (max set and above it), and only for numeric
                // values. With min 1, max 10 and value 12 the detail is "must be between 1.0 and
                // 10.0".
                if (value instanceof Number number && (min != Double.MIN_NORMAL && number.doubleValue() < min
                        || max != Double.MAX_VALUE && number.doubleValue() > max)) {
                    return error("invalid", field.getName() + ": must be between " + min + " and " + max);
                }
                stagedFields.add(field);
                stagedValues.add(value);
                // Filled in dry runs too, so a dry run returns the same restart groups as a real
                // write.
                none.add(field.getName());
            }

            // A dry run stops after validation, leaving the fields and the file untouched.
            if (!dryRun) {
                Class<?> base = Class.forName(BASE);
                Map<?, ?> instances = (Map<?, ?>) base.getField("configInstances").get(null);
                Object instance = instances.get(config.modId());
                Path json = (Path) base.getMethod("getJsonFilePath").invoke(instance);
                // The bytes and every public static non-final field are saved, not just entries,
                // so a refused reload can be fully undone.
                byte[] before = Files.readAllBytes(json);
                List<Field> snapshotFields = new ArrayList<>();
                List<Object> prior = new ArrayList<>();
                for (Field field : config.configClass().getFields()) {
                    if (!Modifier.isStatic(field.getModifiers()) || Modifier.isFinal(field.getModifiers())) continue;
                    snapshotFields.add(field);
                    prior.add(field.get(null));
                }
                // A reload that rewrites the file means it held an unreadable
                // value: restore the file and the fields, and refuse.
                base.getMethod("loadValuesFromJson").invoke(instance);
                if (!Arrays.equals(before, Files.readAllBytes(json))) {
                    link.madsi.core.config.ConfigWriter.replace(json, before);
                    for (int i = 0; i < snapshotFields.size(); i++) snapshotFields.get(i).set(null, prior.get(i));
                    return error("invalid",
                            "the file holds a value this mod can't read; fix it in Raw first");
                }
                // Staged values are set only after the reload left the file unchanged; write then
                // saves all fields under this modId.
                for (int i = 0; i < stagedFields.size(); i++) stagedFields.get(i).set(null, stagedValues.get(i));
                base.getMethod("write", String.class).invoke(null, config.modId());
            }
        } catch (IOException | ReflectiveOperationException | RuntimeException e) {
            // Reflection and runtime failures are reported as "io" too; a null message leaves
            // detail out.
            return error("io", e.getMessage());
        }

        JsonObject out = new JsonObject();
        out.add("restart", groups);
        return out;
    }

    private static boolean isNumber(Class<?> type) {
        // Only these four primitives get bounds; boxed types, short and byte do not.
        return type == int.class || type == long.class || type == double.class || type == float.class;
    }

    /**
     * Floats are reported as "double". A List counts as "list" only when its declared element type
     * is exactly String.
     */
    private static String typeOf(Field field) {
        Class<?> type = field.getType();
        if (type == boolean.class) return "boolean";
        if (type == int.class) return "int";
        if (type == long.class) return "long";
        if (type == double.class || type == float.class) return "double";
        if (type.isEnum()) return "enum";
        if (type == String.class) return "string";
        if (List.class.isAssignableFrom(type) && field.getGenericType() instanceof ParameterizedType parameterized
                && parameterized.getActualTypeArguments()[0] == String.class) {
            return "list";
        }
        return "other";
    }

    private static Object coerce(Class<?> type, JsonElement element) {
        // A missing or JSON null value is refused for every type.
        if (element == null || element.isJsonNull()) throw new IllegalArgumentException("needs a value");
        if (type == boolean.class) {
            // Must be a JSON boolean; the string "true" is refused, and a non-primitive throws,
            // which apply reports as invalid.
            if (!element.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException("must be true or false");
            return element.getAsBoolean();
        }
        // getAsBigDecimal also parses numeric strings, which is how long values written by json
        // come back. The exact conversions take 2.0 as 2 but refuse 2.5 or 3000000000 for an int.
        if (type == int.class) return element.getAsBigDecimal().intValueExact();
        if (type == long.class) return element.getAsBigDecimal().longValueExact();
        if (type == double.class) return element.getAsDouble();
        if (type == float.class) return element.getAsFloat();
        if (type == String.class) return element.getAsString();
        if (type.isEnum()) {
            for (Object constant : type.getEnumConstants()) {
                // Case-insensitive, so "fast" selects a constant named FAST.
                if (((Enum<?>) constant).name().equalsIgnoreCase(element.getAsString())) return constant;
            }
            throw new IllegalArgumentException("not one of the options");
        }
        if (List.class.isAssignableFrom(type)) {
            List<String> values = new ArrayList<>();
            // Each item is read with getAsString; an item that is an array or object throws, which
            // apply reports as invalid.
            for (JsonElement item : element.getAsJsonArray()) values.add(item.getAsString());
            return values;
        }
        throw new IllegalArgumentException("can't be set from here");
    }

    /**
     * Converts a field value to JSON; longs are written as decimal strings.
     */
    private static JsonElement json(Object value) {
        if (value == null) return JsonNull.INSTANCE;
        // Written as a string, which coerce reads back through getAsBigDecimal.
        if (value instanceof Long longValue) return new JsonPrimitive(Long.toString(longValue));
        if (value instanceof Boolean boolValue) return new JsonPrimitive(boolValue);
        if (value instanceof Number num) return new JsonPrimitive(num);
        if (value instanceof Enum<?> constant) return new JsonPrimitive(constant.name());
        if (value instanceof List<?> values) {
            JsonArray array = new JsonArray();
            for (Object item : values) array.add(json(item));
            return array;
        }
        // Strings and any other type fall back to toString.
        return new JsonPrimitive(value.toString());
    }

    private static JsonObject error(String kind, String detail) {
        JsonObject out = new JsonObject();
        out.addProperty("error", kind);
        // detail is omitted when null, as when an exception carries no message.
        if (detail != null) out.addProperty("detail", detail);
        return out;
    }
}
