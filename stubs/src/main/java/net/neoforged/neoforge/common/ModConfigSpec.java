// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec (a typed config layout; via Forge Config API Port).
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.function.Supplier;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.ConfigSpec;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    /** Path -> ValueSpec, groups as sub-configs. */
    private final UnmodifiableConfig spec;
    /** Path -> ConfigValue, the same shape. */
    private final UnmodifiableConfig values;
    private final Map<List<String>, String> levelComments;
    private final Map<List<String>, String> levelTranslationKeys;
    private ILoadedConfig loadedConfig;

    private ModConfigSpec(UnmodifiableConfig spec, UnmodifiableConfig values, Map<List<String>, String> levelComments,
                          Map<List<String>, String> levelTranslationKeys) {
        this.spec = spec;
        this.values = values;
        this.levelComments = levelComments;
        this.levelTranslationKeys = levelTranslationKeys;
    }

    @Override
    public void acceptConfig(ILoadedConfig config) {
        // Only binds and clears caches; NeoForge first corrects a config that fails the spec, then
        // saves it.
        this.loadedConfig = config;
        afterReload();
    }

    public boolean isLoaded() {
        return loadedConfig != null;
    }

    public UnmodifiableConfig getSpec() {
        return spec;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    public String getLevelComment(List<String> path) {
        return levelComments.get(path);
    }

    public String getLevelTranslationKey(List<String> path) {
        return levelTranslationKeys.get(path);
    }

    /** Forgets every cached value, after the loaded config was refilled. */
    public void afterReload() {
        clearCaches(values);
    }

    private static void clearCaches(UnmodifiableConfig tree) {
        for (Object node : tree.valueMap().values()) {
            if (node instanceof UnmodifiableConfig group) clearCaches(group);
            else if (node instanceof ConfigValue<?> value) value.clearCache();
        }
    }

    public void save() {
        if (loadedConfig == null) throw new IllegalStateException("Cannot save config value without assigned Config object present");
        loadedConfig.save();
    }

    /**
     * Brings a config in line with the spec: missing or invalid values get their default, keys the
     * spec lacks are removed. Each change is told to the listener; returns how many there were.
     */
    public int correct(CommentedConfig config, ConfigSpec.CorrectionListener listener) {
        return correct(spec, config, new ArrayList<>(), listener);
    }

    private static int correct(UnmodifiableConfig spec, CommentedConfig config, List<String> parent,
                               ConfigSpec.CorrectionListener listener) {
        int count = 0;
        // Only values are corrected; NeoForge also writes each spec comment into the config and
        // reports comment changes to the listener.
        for (UnmodifiableConfig.Entry slot : spec.entrySet()) {
            List<String> path = new ArrayList<>(parent);
            path.add(slot.getKey());
            Object current = config.valueMap().get(slot.getKey());
            if (slot.getValue() instanceof UnmodifiableConfig group) {
                CommentedConfig sub;
                if (current instanceof CommentedConfig existing) {
                    sub = existing;
                } else {
                    sub = config.createSubConfig();
                    config.valueMap().put(slot.getKey(), sub);
                    listener.onCorrect(current == null ? ConfigSpec.CorrectionAction.ADD : ConfigSpec.CorrectionAction.REPLACE,
                            path, current, sub);
                    count++;
                }
                count += correct(group, sub, path, listener);
            } else if (slot.getValue() instanceof ValueSpec leaf && !leaf.test(current)) {
                // An out-of-range number gets the default here; NeoForge clamps it to the nearer
                // bound instead.
                config.valueMap().put(slot.getKey(), leaf.getDefault());
                listener.onCorrect(current == null ? ConfigSpec.CorrectionAction.ADD : ConfigSpec.CorrectionAction.REPLACE,
                        path, current, leaf.getDefault());
                count++;
            }
        }
        for (String key : new ArrayList<>(config.valueMap().keySet())) {
            if (!spec.valueMap().containsKey(key)) {
                List<String> path = new ArrayList<>(parent);
                path.add(key);
                Object removed = config.valueMap().remove(key);
                listener.onCorrect(ConfigSpec.CorrectionAction.REMOVE, path, removed, null);
                count++;
            }
        }
        return count;
    }

    public enum RestartType { NONE, WORLD, GAME }

    /** One value's rules: default, range, validator, comment, translation key, restart need. */
    public static class ValueSpec {
        private final Supplier<?> supplier;
        private final Class<?> clazz;
        private final Range<?> range;
        private final Predicate<Object> validator;
        private final String comment;
        private final String translationKey;
        private final RestartType restartType;

        ValueSpec(Supplier<?> supplier, Predicate<Object> validator, Range<?> range, String comment,
                  String translationKey, RestartType restartType) {
            this.supplier = supplier;
            Object def = supplier.get();
            this.clazz = def instanceof List ? List.class : def == null ? null
                    : def instanceof Enum<?> e ? e.getDeclaringClass() : def.getClass();
            this.validator = validator;
            this.range = range;
            this.comment = comment;
            this.translationKey = translationKey;
            this.restartType = restartType;
        }

        public Object getDefault() { return supplier.get(); }
        public Range<?> getRange() { return range; }
        public String getComment() { return comment; }
        public String getTranslationKey() { return translationKey; }
        public RestartType restartType() { return restartType; }

        public boolean test(Object value) {
            if (value == null) return false;
            if (clazz != null && !clazz.isInstance(value) && !(clazz.isEnum() && value instanceof String)) return false; // a file holds a name
            if (range != null && !range.test(value)) return false;
            return validator.test(value);
        }
    }

    /** A list value: each element must pass the element validator. */
    public static class ListValueSpec extends ValueSpec {
        private final Supplier<?> newElementSupplier;

        ListValueSpec(Supplier<?> supplier, Supplier<?> newElementSupplier, Predicate<Object> elementValidator,
                      String comment, String translationKey, RestartType restartType) {
            super(supplier, value -> value instanceof List<?> list && list.stream().allMatch(elementValidator),
                    null, comment, translationKey, restartType);
            this.newElementSupplier = newElementSupplier;
        }

        public Supplier<?> getNewElementSupplier() {
            return newElementSupplier;
        }
    }

    /** Inclusive bounds. */
    public static class Range<V extends Comparable<? super V>> {
        private final Class<? extends V> clazz;
        private final V min;
        private final V max;

        Range(Class<V> clazz, V min, V max) {
            this.clazz = clazz;
            this.min = min;
            this.max = max;
        }

        public V getMin() { return min; }
        public V getMax() { return max; }

        public boolean test(Object value) {
            if (!clazz.isInstance(value)) return false;
            V v = clazz.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }
    }

    /** A handle on one value of the loaded config. */
    public static class ConfigValue<T> implements Supplier<T> {
        private final Builder parent;
        private final List<String> path;
        private final Supplier<T> defaultSupplier;
        private ModConfigSpec spec;
        private T cachedValue;

        ConfigValue(Builder parent, List<String> path, Supplier<T> defaultSupplier) {
            this.parent = parent;
            this.path = path;
            this.defaultSupplier = defaultSupplier;
        }

        public List<String> getPath() {
            return new ArrayList<>(path);
        }

        private CommentedConfig config() {
            if (spec == null || spec.loadedConfig == null) {
                throw new IllegalStateException("Cannot get config value before config is loaded.");
            }
            return spec.loadedConfig.config();
        }

        /** The value in the loaded config as it is, the default when it has none. */
        @SuppressWarnings("unchecked")
        public T getRaw() {
            Object raw = config().get(path);
            return raw != null ? (T) raw : defaultSupplier.get();
        }

        @Override
        public T get() {
            if (cachedValue == null) cachedValue = getRaw();
            return cachedValue;
        }

        public void set(T value) {
            config().set(path, value);
            cachedValue = null;
        }

        void clearCache() {
            cachedValue = null;
        }
    }

    /** Builds a spec: push/pop groups, comment/translation/restart apply to the next define or push. */
    public static class Builder {
        private final Config spec = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Config values = Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
        private final Map<List<String>, String> levelComments = new HashMap<>();
        private final Map<List<String>, String> levelTranslationKeys = new HashMap<>();
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> created = new ArrayList<>();
        private String comment;
        private String translationKey;
        private RestartType restartType = RestartType.NONE;

        public Builder comment(String... lines) {
            this.comment = String.join("\n", lines);
            return this;
        }

        public Builder translation(String key) {
            this.translationKey = key;
            return this;
        }

        public Builder worldRestart() {
            this.restartType = RestartType.WORLD;
            return this;
        }

        public Builder gameRestart() {
            this.restartType = RestartType.GAME;
            return this;
        }

        public Builder push(String group) {
            currentPath.add(group);
            List<String> path = List.copyOf(currentPath);
            if (comment != null) levelComments.put(path, comment);
            if (translationKey != null) levelTranslationKeys.put(path, translationKey);
            if (!(spec.get(path) instanceof Config)) {
                spec.set(path, spec.createSubConfig());
                values.set(path, values.createSubConfig());
            }
            reset();
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) throw new IllegalArgumentException("Attempted to pop the root group");
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        public <T> ConfigValue<T> define(String name, T defaultValue) {
            return define(name, () -> defaultValue, v -> true, null);
        }

        public <T> ConfigValue<T> define(String name, T defaultValue, Predicate<Object> validator) {
            return define(name, () -> defaultValue, validator, null);
        }

        public ConfigValue<Integer> defineInRange(String name, int defaultValue, int min, int max) {
            return define(name, () -> defaultValue, v -> true, new Range<>(Integer.class, min, max));
        }

        public ConfigValue<Double> defineInRange(String name, double defaultValue, double min, double max) {
            return define(name, () -> defaultValue, v -> true, new Range<>(Double.class, min, max));
        }

        @SafeVarargs
        public final <E extends Enum<E>> ConfigValue<E> defineEnum(String name, E defaultValue, E... acceptable) {
            List<E> allowed = acceptable.length == 0 ? Arrays.asList(defaultValue.getDeclaringClass().getEnumConstants())
                    : Arrays.asList(acceptable);
            return define(name, () -> defaultValue,
                    v -> allowed.stream().anyMatch(e -> e == v || v instanceof String s && e.name().equalsIgnoreCase(s)), null);
        }

        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String name, List<? extends T> defaultValue,
                                                                       Supplier<T> newElementSupplier,
                                                                       Predicate<Object> elementValidator) {
            List<String> path = path(name);
            spec.set(path, new ListValueSpec(() -> defaultValue, newElementSupplier, elementValidator, comment,
                    translationKey, restartType));
            return value(path, () -> defaultValue);
        }

        private <T> ConfigValue<T> define(String name, Supplier<T> def, Predicate<Object> validator, Range<?> range) {
            List<String> path = path(name);
            spec.set(path, new ValueSpec(def, validator, range, comment, translationKey, restartType));
            return value(path, def);
        }

        private List<String> path(String name) {
            List<String> path = new ArrayList<>(currentPath);
            path.add(name);
            return path;
        }

        private <T> ConfigValue<T> value(List<String> path, Supplier<T> def) {
            ConfigValue<T> value = new ConfigValue<>(this, path, def);
            values.set(path, value);
            created.add(value);
            reset();
            return value;
        }

        private void reset() {
            comment = null;
            translationKey = null;
            restartType = RestartType.NONE;
        }

        public ModConfigSpec build() {
            ModConfigSpec built = new ModConfigSpec(spec, values, levelComments, levelTranslationKeys);
            for (ConfigValue<?> value : created) value.spec = built;
            return built;
        }
    }
}
