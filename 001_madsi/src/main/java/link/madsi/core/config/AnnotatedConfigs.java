package link.madsi.core.config;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.Strictness;
import com.google.gson.stream.JsonReader;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Stream;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.IntInsnNode;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * Documents configs that mods declare with annotations (Cloth Config's AutoConfig
 * and owo-lib), read from the mods' class files with ASM, so no mod class is loaded.
 * The documents are overlays: they describe a raw file, they don't edit it.
 */
public final class AnnotatedConfigs {

    private static final String CLOTH_CONFIG = "Lme/shedaniel/autoconfig/annotation/Config;";
    private static final String CLOTH = "Lme/shedaniel/autoconfig/annotation/ConfigEntry$";
    private static final String CLOTH_COMMENT = "Comment;";
    private static final String OWO_CONFIG = "Lio/wispforest/owo/config/annotation/Config;";
    private static final String OWO = "Lio/wispforest/owo/config/annotation/";

    /** Class files read per mod at most, and the nesting depth of config objects. */
    static final int MAX_CLASSES = 20_000;
    static final int MAX_DEPTH = 4;

    private AnnotatedConfigs() {}

    /** A mod that depends on an annotation config library, and where its classes are. */
    public record Mod(String modId, Source source) {}

    /** A mod's root paths: jar file-system roots or folders holding its class files. */
    public static final class Source {
        private final List<Path> roots;

        private Source(List<Path> roots) { this.roots = roots; }

        public static Source of(List<Path> rootPaths) {
            return new Source(rootPaths == null ? List.of() : List.copyOf(rootPaths));
        }

        /** The class files under the roots, at most MAX_CLASSES. */
        List<Path> classes() {
            List<Path> out = new ArrayList<>();
            for (Path root : roots) {
                try (Stream<Path> walk = Files.walk(root)) {
                    walk.filter(p -> p.getFileName() != null && p.getFileName().toString().endsWith(".class"))
                            .limit(MAX_CLASSES - out.size()).forEach(out::add);
                } catch (IOException | RuntimeException e) {
                    // an unreadable root documents nothing
                }
            }
            return out;
        }

        /** The class with this internal name, or null when the mod has none. */
        ClassNode read(String internalName) {
            for (Path root : roots) {
                try {
                    Path p = root.resolve(internalName + ".class");
                    if (Files.isRegularFile(p)) return node(Files.readAllBytes(p));
                } catch (IOException | RuntimeException e) {
                    // try the next root
                }
            }
            return null;
        }
    }

    /**
     * One declared config: its file name without extension, the extensions it may be
     * saved with (first existing wins), and its sections and entries.
     */
    public record Found(String modId, String name, List<String> extensions, JsonArray sections, JsonArray entries) {}

    /** Finds the annotated config classes of the mods. {@code translate} gives null for an untranslated key. */
    public static List<Found> scan(List<Mod> mods, Function<String, String> translate) {
        List<Found> found = new ArrayList<>();
        for (Mod mod : mods) {
            for (Path file : mod.source().classes()) {
                try {
                    ClassNode cls = node(Files.readAllBytes(file));
                    AnnotationNode cloth = annotation(cls.visibleAnnotations, CLOTH_CONFIG);
                    if (cloth == null) cloth = annotation(cls.invisibleAnnotations, CLOTH_CONFIG);
                    AnnotationNode owo = annotation(cls.visibleAnnotations, OWO_CONFIG);
                    if (owo == null) owo = annotation(cls.invisibleAnnotations, OWO_CONFIG);
                    if (cloth == null && owo == null) continue;
                    String name = String.valueOf(value(cloth != null ? cloth : owo, "name"));
                    if (name.isEmpty() || name.equals("null")) continue;
                    // AutoConfig's extension follows the serializer the mod registers: Gson .json,
                    // Jankson .json5, Toml4j .toml, Yaml .yaml. owo always writes .json5.
                    List<String> ext = cloth != null ? List.of(".json", ".json5", ".toml", ".yaml") : List.of(".json5");
                    String prefix = cloth != null ? "text.autoconfig." + name : "text.config." + name;
                    JsonArray sections = new JsonArray();
                    JsonArray entries = new JsonArray();
                    fields(mod.source(), cls, cloth != null, prefix, List.of(), translate, sections, entries, 0);
                    found.add(new Found(mod.modId(), name, ext, sections, entries));
                } catch (IOException | RuntimeException e) {
                    // a class that can't be read is no config
                }
            }
        }
        return found;
    }

    /**
     * The documents of the declared configs whose file exists now, keyed by the file's
     * real path, each with the current values read from json and json5 files.
     */
    public static Map<Path, JsonObject> files(List<Found> found, Path configDir) {
        Map<Path, JsonObject> out = new HashMap<>();
        if (found == null || configDir == null) return out;
        Path base = configDir.toAbsolutePath().normalize();
        for (Found f : found) {
            for (String ext : f.extensions()) {
                try {
                    Path file = base.resolve(f.name() + ext).normalize();
                    if (!file.startsWith(base) || !Files.isRegularFile(file)) continue;
                    Path real = file.toRealPath();
                    JsonObject doc = new JsonObject();
                    doc.addProperty("modId", f.modId());
                    doc.addProperty("configType", "common");
                    doc.addProperty("overlay", true);
                    doc.add("sections", f.sections().deepCopy());
                    JsonArray entries = f.entries().deepCopy();
                    JsonElement current = ext.startsWith(".json") ? parse(Files.readAllBytes(real)) : null;
                    for (JsonElement e : entries) {
                        JsonObject entry = e.getAsJsonObject();
                        entry.add("value", at(current, entry.getAsJsonArray("path")));
                    }
                    doc.add("entries", entries);
                    out.put(real, doc);
                    break;
                } catch (IOException | RuntimeException e) {
                    // an unreadable file is left undocumented
                }
            }
        }
        return out;
    }

    private static JsonElement parse(byte[] raw) {
        try {
            JsonReader reader = new JsonReader(new StringReader(ConfigText.decode(raw).text()));
            reader.setStrictness(Strictness.LENIENT);
            return JsonParser.parseReader(reader);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    private static JsonElement at(JsonElement root, JsonArray path) {
        JsonElement node = root;
        for (JsonElement seg : path) {
            if (node == null || !node.isJsonObject()) return JsonNull.INSTANCE;
            node = node.getAsJsonObject().get(seg.getAsString());
        }
        return node == null ? JsonNull.INSTANCE : node.deepCopy();
    }

    private static ClassNode node(byte[] bytes) {
        ClassNode cls = new ClassNode();
        // Code is kept: field defaults are read from the constructor.
        new ClassReader(bytes).accept(cls, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return cls;
    }

    /** Adds the entries of a config class's saved fields, and the sections of its nested objects. */
    private static void fields(Source source, ClassNode cls, boolean cloth, String prefix, List<String> parent,
                               Function<String, String> translate, JsonArray sections, JsonArray entries, int depth) {
        Map<String, JsonElement> defaults = defaults(cls);
        for (FieldNode field : cls.fields) {
            if ((field.access & (Opcodes.ACC_STATIC | Opcodes.ACC_TRANSIENT | Opcodes.ACC_SYNTHETIC)) != 0) continue;
            if (has(field, cloth ? CLOTH + "Gui$Excluded;" : OWO + "ExcludeFromScreen;")) continue;
            List<String> path = new ArrayList<>(parent);
            path.add(field.name);
            String key = prefix + ".option." + String.join(".", path);
            Type type = Type.getType(field.desc);
            ClassNode nested = type.getSort() == Type.OBJECT && depth < MAX_DEPTH
                    && (cloth ? has(field, CLOTH + "Gui$CollapsibleObject;") || has(field, CLOTH + "Gui$TransitiveObject;")
                    : has(field, OWO + "Nest;")) ? source.read(type.getInternalName()) : null;
            if (nested != null) {
                JsonObject section = new JsonObject();
                section.add("path", strings(path));
                describe(section, key, comment(field, cloth, key, translate), translate);
                sections.add(section);
                fields(source, nested, cloth, prefix, path, translate, sections, entries, depth + 1);
                continue;
            }
            JsonObject entry = new JsonObject();
            entry.add("path", strings(path));
            entry.addProperty("type", typeOf(type));
            entry.add("value", JsonNull.INSTANCE);
            entry.add("default", defaults.getOrDefault(field.name, JsonNull.INSTANCE));
            AnnotationNode range = annotation(field.visibleAnnotations,
                    cloth ? CLOTH + "BoundedDiscrete;" : OWO + "RangeConstraint;");
            if (range == null) range = annotation(field.invisibleAnnotations,
                    cloth ? CLOTH + "BoundedDiscrete;" : OWO + "RangeConstraint;");
            if (range != null) {
                // AutoConfig's BoundedDiscrete min defaults to 0; owo's RangeConstraint names both.
                Object min = value(range, "min");
                entry.addProperty("min", min instanceof Number n ? n : 0);
                if (value(range, "max") instanceof Number max) entry.addProperty("max", max);
            }
            if (type.getSort() == Type.OBJECT) {
                ClassNode e = source.read(type.getInternalName());
                if (e != null && (e.access & Opcodes.ACC_ENUM) != 0) {
                    JsonArray options = new JsonArray();
                    for (FieldNode c : e.fields) if ((c.access & Opcodes.ACC_ENUM) != 0) options.add(c.name);
                    entry.addProperty("type", "enum");
                    entry.add("options", options);
                }
            }
            describe(entry, key, comment(field, cloth, key, translate), translate);
            entry.addProperty("restart", !cloth && has(field, OWO + "RestartRequired;") ? "game" : "none");
            entries.add(entry);
        }
    }

    /** Label from the translation; comment from the tooltip translation, else the field's own comment. */
    private static void describe(JsonObject out, String key, String comment, Function<String, String> translate) {
        String label = translate(translate, key);
        if (label != null && !label.isBlank()) out.addProperty("label", label);
        if (comment != null && !comment.isBlank()) out.addProperty("comment", comment);
    }

    private static String comment(FieldNode field, boolean cloth, String key, Function<String, String> translate) {
        String tooltip = translate(translate, key + (cloth ? ".@Tooltip" : ".tooltip"));
        if (tooltip != null) return tooltip;
        for (List<AnnotationNode> list : java.util.Arrays.asList(field.visibleAnnotations, field.invisibleAnnotations)) {
            if (list == null) continue;
            for (AnnotationNode a : list)
                if (a.desc.endsWith("/" + CLOTH_COMMENT) && value(a, "value") instanceof String s) return s;
        }
        return null;
    }

    private static String translate(Function<String, String> translate, String key) {
        try {
            return translate.apply(key);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /** Field defaults the constructor sets from constants: {@code this.f = <constant>}. */
    private static Map<String, JsonElement> defaults(ClassNode cls) {
        Map<String, JsonElement> out = new HashMap<>();
        for (MethodNode m : cls.methods) {
            if (!m.name.equals("<init>")) continue;
            for (AbstractInsnNode insn : m.instructions) {
                if (!(insn instanceof FieldInsnNode put) || put.getOpcode() != Opcodes.PUTFIELD
                        || !put.owner.equals(cls.name)) continue;
                AbstractInsnNode value = put.getPrevious();
                AbstractInsnNode self = value == null ? null : value.getPrevious();
                if (!(self instanceof VarInsnNode v) || v.getOpcode() != Opcodes.ALOAD || v.var != 0) continue;
                JsonElement constant = constant(value, Type.getType(put.desc));
                if (constant != null) out.putIfAbsent(put.name, constant);
            }
        }
        return out;
    }

    private static JsonElement constant(AbstractInsnNode insn, Type type) {
        Object v = null;
        if (insn instanceof LdcInsnNode ldc && !(ldc.cst instanceof Type)) v = ldc.cst;
        else if (insn instanceof IntInsnNode i && insn.getOpcode() != Opcodes.NEWARRAY) v = i.operand;
        else if (insn instanceof InsnNode) {
            int op = insn.getOpcode();
            if (op >= Opcodes.ICONST_M1 && op <= Opcodes.ICONST_5) v = op - Opcodes.ICONST_0;
            else if (op == Opcodes.LCONST_0 || op == Opcodes.LCONST_1) v = (long) (op - Opcodes.LCONST_0);
            else if (op >= Opcodes.FCONST_0 && op <= Opcodes.FCONST_2) v = (float) (op - Opcodes.FCONST_0);
            else if (op == Opcodes.DCONST_0 || op == Opcodes.DCONST_1) v = (double) (op - Opcodes.DCONST_0);
        } else if (insn instanceof FieldInsnNode get && get.getOpcode() == Opcodes.GETSTATIC
                && get.desc.equals("L" + get.owner + ";")) {
            return new JsonPrimitive(get.name); // an enum constant
        }
        if (v == null) return null;
        if (type.getSort() == Type.BOOLEAN && v instanceof Integer i) return new JsonPrimitive(i != 0);
        if (type.getSort() == Type.CHAR && v instanceof Integer i) return new JsonPrimitive((char) i.intValue());
        if (v instanceof Number n) return new JsonPrimitive(n);
        if (v instanceof String s) return new JsonPrimitive(s);
        return null;
    }

    private static String typeOf(Type type) {
        return switch (type.getSort()) {
            case Type.BOOLEAN -> "boolean";
            case Type.INT, Type.SHORT, Type.BYTE -> "int";
            case Type.LONG -> "long";
            case Type.FLOAT, Type.DOUBLE -> "double";
            case Type.CHAR -> "string";
            case Type.ARRAY -> "list";
            default -> switch (type.getClassName()) {
                case "java.lang.String" -> "string";
                case "java.lang.Boolean" -> "boolean";
                case "java.lang.Integer", "java.lang.Short", "java.lang.Byte" -> "int";
                case "java.lang.Long" -> "long";
                case "java.lang.Float", "java.lang.Double" -> "double";
                case "java.util.List", "java.util.ArrayList", "java.util.Set" -> "list";
                default -> "other";
            };
        };
    }

    private static JsonArray strings(List<String> path) {
        JsonArray a = new JsonArray();
        path.forEach(a::add);
        return a;
    }

    private static boolean has(FieldNode field, String desc) {
        return annotation(field.visibleAnnotations, desc) != null || annotation(field.invisibleAnnotations, desc) != null;
    }

    private static AnnotationNode annotation(List<AnnotationNode> list, String desc) {
        if (list == null) return null;
        for (AnnotationNode a : list) if (a.desc.equals(desc)) return a;
        return null;
    }

    private static Object value(AnnotationNode a, String name) {
        if (a == null || a.values == null) return null;
        for (int i = 0; i + 1 < a.values.size(); i += 2) if (name.equals(a.values.get(i))) return a.values.get(i + 1);
        return null;
    }
}
