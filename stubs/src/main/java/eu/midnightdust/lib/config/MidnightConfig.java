// Stand-in for MidnightLib's MidnightConfig: the members MidnightForms reaches by reflection, with a JSON file per mod.
package eu.midnightdust.lib.config;

import com.google.gson.*;
import java.lang.annotation.*;
import java.lang.reflect.*;
import java.nio.file.*;
import java.util.*;

public class MidnightConfig {
    public static final Map<String, MidnightConfig> configInstances = new HashMap<>();
    public Class<?> configClass;
    private final Path file;

    public MidnightConfig(Class<?> configClass, Path file) { this.configClass = configClass; this.file = file; }

    /**
     * Takes the file path directly, whereas MidnightLib's init takes only the mod id and config
     * class and finds the file itself.
     */
    public static void init(String modid, Class<?> cls, Path file) {
        MidnightConfig c = new MidnightConfig(cls, file);
        configInstances.put(modid, c);
        c.loadValuesFromJson();
    }

    public Path getJsonFilePath() { return file; }

    /** Reads the file into the entry fields; an unreadable file is rewritten from the fields. */
    public void loadValuesFromJson() {
        try {
            JsonObject o = JsonParser.parseString(Files.readString(file)).getAsJsonObject();
            for (Field f : configClass.getFields())
                if (f.getAnnotation(Entry.class) != null && o.has(f.getName()))
                    f.set(null, new Gson().fromJson(o.get(f.getName()), f.getType()));
        } catch (Exception e) {
            save(configClass, file);
        }
    }

    public static void write(String modid) {
        MidnightConfig c = configInstances.get(modid);
        save(c.configClass, c.file);
    }

    static void save(Class<?> cls, Path file) {
        JsonObject o = new JsonObject();
        try {
            for (Field f : cls.getFields()) if (f.getAnnotation(Entry.class) != null) o.add(f.getName(), new Gson().toJsonTree(f.get(null)));
            Files.writeString(file, new GsonBuilder().setPrettyPrinting().create().toJson(o));
        } catch (Exception e) { throw new RuntimeException(e); }
    }

    /**
     * MidnightLib's Entry has more elements, such as category and width.
     */
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD)
    public @interface Entry { double min() default Double.MIN_NORMAL; double max() default Double.MAX_VALUE; }
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) public @interface Client {}
    @Retention(RetentionPolicy.RUNTIME) @Target(ElementType.FIELD) public @interface Hidden {}
}
