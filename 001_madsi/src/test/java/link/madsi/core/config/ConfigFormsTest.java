package link.madsi.core.config;

import static org.junit.jupiter.api.Assertions.*;
import static org.objectweb.asm.Opcodes.*;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import eu.midnightdust.lib.config.MidnightConfig;
import net.fabricmc.loader.api.ModContainer;
import net.fabricmc.loader.api.metadata.ModMetadata;
import net.fabricmc.loader.api.metadata.ModOrigin;
import net.minecraft.locale.Language;
import net.minecraft.server.MinecraftServer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.config.ModConfigs;
import net.neoforged.neoforge.common.ModConfigSpec;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.FieldVisitor;
import org.objectweb.asm.MethodVisitor;

import link.madsi.fabric.FabricPlatformAdapter;

/** Settings forms as FabricPlatformAdapter finds them: NeoForge specs (FCAP) and annotated configs. */
class ConfigFormsTest {

    @TempDir static Path dir;
    static FabricPlatformAdapter adapter;
    static boolean empty;

    static ModContainer mod(String id, String depends, List<Path> roots) {
        JsonObject json = JsonParser.parseString("{\"id\":\"" + id + "\",\"depends\":{" + depends + "}}").getAsJsonObject();
        return new ModContainer(new ModMetadata(json), new ModOrigin(ModOrigin.Kind.PATH, roots), roots, null);
    }

    /** An AutoConfig class: @Config(name="annmod") with level (bounded 1..10, default 3), apiToken and enabled. */
    static void annotatedClass(Path root) throws Exception {
        ClassWriter cw = new ClassWriter(0);
        cw.visit(V17, ACC_PUBLIC, "ann/AnnConfig", null, "java/lang/Object", null);
        AnnotationVisitor av = cw.visitAnnotation("Lme/shedaniel/autoconfig/annotation/Config;", true);
        av.visit("name", "annmod");
        av.visitEnd();
        FieldVisitor fv = cw.visitField(ACC_PUBLIC, "level", "I", null, null);
        av = fv.visitAnnotation("Lme/shedaniel/autoconfig/annotation/ConfigEntry$BoundedDiscrete;", true);
        av.visit("min", 1L);
        av.visit("max", 10L);
        av.visitEnd();
        cw.visitField(ACC_PUBLIC, "apiToken", "Ljava/lang/String;", null, null).visitEnd();
        cw.visitField(ACC_PUBLIC, "enabled", "Z", null, null).visitEnd();
        MethodVisitor mv = cw.visitMethod(ACC_PUBLIC, "<init>", "()V", null, null);
        mv.visitCode();
        mv.visitVarInsn(ALOAD, 0);
        mv.visitMethodInsn(INVOKESPECIAL, "java/lang/Object", "<init>", "()V", false);
        mv.visitVarInsn(ALOAD, 0);
        mv.visitInsn(ICONST_3);
        mv.visitFieldInsn(PUTFIELD, "ann/AnnConfig", "level", "I");
        mv.visitInsn(RETURN);
        mv.visitMaxs(2, 1);
        mv.visitEnd();
        Files.createDirectories(root.resolve("ann"));
        Files.write(root.resolve("ann/AnnConfig.class"), cw.toByteArray());
    }

    public static class MidConf {
        @MidnightConfig.Entry(min = 1, max = 64) public static int radius = 8;
        @MidnightConfig.Entry public static String webhookUrl = "https://discord.com/api/webhooks/1/abcdef";
    }

    @BeforeAll
    static void host() throws Exception {
        Path classes = dir.resolve("mods/annmod");
        annotatedClass(classes);
        Files.createDirectories(dir.resolve("world/serverconfig"));
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/annmod.json"), "{\"level\": 4, \"apiToken\": \"t0ken\", \"enabled\": true}");
        Files.writeString(dir.resolve("config/plain.toml"), "a = 1\n");
        Files.writeString(dir.resolve("config/midmod.json"), "{\"radius\": 12}");
        FabricLoader.setInstance(new FabricLoader(dir, List.of(mod("forgeconfigapiport", "", List.of()),
                mod("midnightlib", "", List.of()), mod("annmod", "\"cloth-config\":\"*\"", List.of(classes)))));
        MidnightConfig.init("midmod", MidConf.class, dir.resolve("config/midmod.json"));
        Language.inject(new Language(Map.of("text.autoconfig.annmod.option.level", "Level")));

        ModConfigSpec.Builder b = new ModConfigSpec.Builder();
        b.push("general");
        b.comment("How fast").gameRestart().defineInRange("speed", 5, 1, 10);
        b.define("password", "pw");
        b.pop();
        Path toml = dir.resolve("world/serverconfig/specmod-server.toml");
        Files.writeString(toml, "[general]\nspeed = 5\npassword = \"hunter2\"\n");
        ModConfig cfg = new ModConfig(ModConfig.Type.SERVER, b.build(), "specmod", toml);
        cfg.load();
        ModConfigs.register(cfg);
        adapter = new FabricPlatformAdapter(new MinecraftServer(dir.resolve("world"), "1.21"));
    }

    /** What the hub builds: the adapter's roots, validator and forms; the server thread runs tasks at once. */
    static ConfigService service() {
        return new ConfigService(adapter::configRoots, adapter.gameDir(), adapter.configValidator(), new ConfigService.Loader() {
            public Map<Path, String> owners() { return adapter.configOwners(); }
            public Map<Path, String> documented() { return adapter.configDocs(); }
            public JsonObject schema(Path f) { return adapter.configSchema(f); }
            public JsonObject apply(Path f, JsonArray c, boolean dry) { return adapter.applyConfigValues(f, c, dry); }
            public boolean serverEmpty() { return empty; }
        }, task -> task.get());
    }

    static Map<String, JsonObject> list(ConfigService s) {
        Map<String, JsonObject> out = new HashMap<>();
        for (JsonElement f : s.list().getAsJsonArray("files"))
            out.put(f.getAsJsonObject().get("path").getAsString(), f.getAsJsonObject());
        return out;
    }

    static JsonObject req(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    static JsonObject schema(ConfigService s, JsonObject file) {
        return s.schema(req("{\"id\":\"" + file.get("id").getAsString() + "\"}"));
    }

    static JsonObject entry(JsonObject schema, String last) {
        for (JsonElement e : schema.getAsJsonObject("schema").getAsJsonArray("entries")) {
            JsonArray path = e.getAsJsonObject().getAsJsonArray("path");
            if (path.get(path.size() - 1).getAsString().equals(last)) return e.getAsJsonObject();
        }
        return null;
    }

    @Test
    void showsFormsWithSecretsRedacted() {
        ConfigService s = service();
        Map<String, JsonObject> files = list(s);
        JsonObject spec = files.get("specmod-server.toml");
        assertEquals("specmod", spec.get("owner").getAsString());
        assertTrue(spec.get("root").getAsString().endsWith("world/serverconfig"));
        assertTrue(spec.get("schema").getAsBoolean());
        JsonObject form = schema(s, spec);
        assertEquals("server", form.getAsJsonObject("schema").get("configType").getAsString());
        assertEquals(10, entry(form, "speed").get("max").getAsInt());
        assertEquals("game", entry(form, "speed").get("restart").getAsString());
        assertEquals("<redacted>", entry(form, "password").get("value").getAsString());

        JsonObject mid = schema(s, files.get("midmod.json"));
        assertEquals(12, entry(mid, "radius").get("value").getAsInt());
        assertEquals(64, entry(mid, "radius").get("max").getAsInt());
        assertEquals("<redacted>", entry(mid, "webhookUrl").get("value").getAsString());

        JsonObject ann = files.get("annmod.json");
        assertTrue(ann.get("docs").getAsBoolean());
        assertEquals("annmod", ann.get("owner").getAsString());
        JsonObject doc = schema(s, ann);
        assertTrue(doc.getAsJsonObject("schema").get("overlay").getAsBoolean());
        JsonObject level = entry(doc, "level");
        assertEquals("Level", level.get("label").getAsString());
        assertEquals(4, level.get("value").getAsInt());
        assertEquals(3, level.get("default").getAsInt());
        assertEquals(10, level.get("max").getAsInt());
        assertEquals("<redacted>", entry(doc, "apiToken").get("value").getAsString());
        // An overlay documents the file; it takes no settings.
        assertEquals("unsupported", s.set(req("{\"writeId\":\"o\",\"id\":\"" + ann.get("id").getAsString()
                + "\",\"changes\":[]}")).get("error").getAsString());
        // With FCAP loaded, TOML uploads are parsed: a broken one is refused.
        JsonObject toml = files.get("plain.toml");
        String tag = s.read(req("{\"id\":\"" + toml.get("id").getAsString() + "\"}"), 99).get("sha256").getAsString();
        assertEquals("invalid", s.write(req("{\"writeId\":\"t\",\"id\":\"" + toml.get("id").getAsString()
                + "\",\"baseSha256\":\"" + tag + "\",\"offset\":0,\"chunk\":\"a = = 1\",\"eof\":true}"))
                .get("error").getAsString());
    }

    static JsonObject set(ConfigService s, JsonObject file, String writeId, int speed, String mode) {
        String tag = schema(s, file).get("sha256").getAsString();
        return s.set(req("{\"writeId\":\"" + writeId + "\",\"id\":\"" + file.get("id").getAsString() + "\",\"baseSha256\":\""
                + tag + "\",\"changes\":[{\"path\":[\"general\",\"speed\"],\"value\":" + speed + "}]"
                + (mode == null ? "" : ",\"mode\":\"" + mode + "\"") + "}"));
    }

    @Test
    void changesSettingsAtOnceOrWhenEmpty() throws Exception {
        Path toml = dir.resolve("world/serverconfig/specmod-server.toml");
        ConfigService s = service();
        JsonObject file = list(s).get("specmod-server.toml");
        empty = false;
        JsonObject now = set(s, file, "s1", 7, null);
        assertEquals("[\"general.speed\"]", now.getAsJsonObject("restart").get("game").toString(), now.toString());
        assertTrue(Files.readString(toml).contains("speed = 7"));
        assertEquals("invalid", set(s, file, "s2", 99, null).get("error").getAsString());
        assertEquals("redacted", s.set(req("{\"writeId\":\"s3\",\"id\":\"" + file.get("id").getAsString()
                + "\",\"changes\":[{\"path\":[\"general\",\"password\"],\"value\":\"x\"}]}")).get("error").getAsString());

        // Held until the server is empty, then cancelled.
        assertTrue(set(s, file, "h1", 8, "when_empty").get("held").getAsBoolean());
        assertTrue(list(s).get("specmod-server.toml").has("held"));
        assertEquals("{}", s.cancelHeld(req("{\"id\":\"" + file.get("id").getAsString() + "\"}")).toString());
        assertFalse(list(s).get("specmod-server.toml").has("held"));

        // Held again; a restart resumes it, and it is applied once the server is empty.
        set(s, file, "h2", 9, "when_empty");
        ConfigService restarted = service();
        restarted.resumeHeld(true);
        JsonObject after = list(restarted).get("specmod-server.toml");
        assertEquals("[{\"path\":[\"general\",\"speed\"],\"value\":null}]", after.getAsJsonObject("held").get("changes").toString());
        restarted.commitHeldIfEmpty();
        assertTrue(Files.readString(toml).contains("speed = 7"));
        empty = true;
        restarted.commitHeldIfEmpty();
        assertTrue(Files.readString(toml).contains("speed = 9"));
        assertFalse(restarted.hasHeld());
        assertTrue(list(restarted).get("specmod-server.toml").has("heldOutcome"));
        assertFalse(Files.exists(dir.resolve(".madsi/config-held.json")));
    }
}
