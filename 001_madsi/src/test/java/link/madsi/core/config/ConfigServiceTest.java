package link.madsi.core.config;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The config browser's jobs through ConfigService on a server folder. */
class ConfigServiceTest {

    @TempDir Path dir;
    ConfigService service;
    Map<String, JsonObject> byPath = new HashMap<>();

    static JsonObject json(String s) { return JsonParser.parseString(s).getAsJsonObject(); }

    @BeforeEach
    void server() throws Exception {
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("server.properties"),
                "motd=A server\r\nenable-rcon=false\r\nrcon.password=hunter2\r\nmax-players=20\r\n");
        Files.writeString(dir.resolve("ops.json"), "[]");
        Files.writeString(dir.resolve("config/madsi.json"), "{\"token\":\"site\"}");
        Files.writeString(dir.resolve("config/chat.json"),
                "{\n  \"botToken\": \"abcDEF123\",\n  \"channel\": \"general\"\n}\n");
        Files.writeString(dir.resolve("config/plain.json"), "{\"a\": 1}\n");
        service = new ConfigService(() -> java.util.stream.Stream.of(
                ConfigRoot.of("config", dir.resolve("config"), null),
                ConfigRoot.of("server", dir, null, true)).toList(), dir, new CoreValidator(),
                new ConfigService.Loader() {
                    public Map<Path, String> owners() { return Map.of(real("config/chat.json"), "chatmod"); }
                    public Map<Path, String> documented() { return Map.of(real("config/plain.json"), "plainmod"); }
                }, task -> task.get());
        list();
    }

    Path real(String rel) {
        try { return dir.resolve(rel).toRealPath(); } catch (Exception e) { throw new RuntimeException(e); }
    }

    Map<String, JsonObject> list() {
        byPath.clear();
        for (JsonElement f : service.list().getAsJsonArray("files"))
            byPath.put(f.getAsJsonObject().get("path").getAsString(), f.getAsJsonObject());
        return byPath;
    }

    String id(String path) { return byPath.get(path).get("id").getAsString(); }

    JsonObject read(String path, int max) {
        return service.read(json("{\"id\":\"" + id(path) + "\"}"), max);
    }

    @Test
    void listsRootsOwnersFlagsAndReasons() {
        JsonObject out = service.list();
        assertEquals("[{\"label\":\"config\"},{\"label\":\"server\"}]", out.get("roots").toString());
        assertEquals("chatmod", byPath.get("chat.json").get("owner").getAsString());
        assertTrue(byPath.get("chat.json").get("schema").getAsBoolean());
        assertTrue(byPath.get("plain.json").get("docs").getAsBoolean());
        assertEquals("protected", byPath.get("madsi.json").get("readOnly").getAsString());
        assertEquals("protected", byPath.get("ops.json").get("readOnly").getAsString());
        assertEquals(1, byPath.get("server.properties").get("tier").getAsInt());
        assertEquals("properties", byPath.get("server.properties").get("format").getAsString());
        assertFalse(byPath.containsKey(".madsi"));
    }

    @Test
    void readsInChunksRedactedWithLinesKept() throws Exception {
        StringBuilder all = new StringBuilder();
        JsonObject r;
        int offset = 0;
        do {
            r = service.read(json("{\"id\":\"" + id("chat.json") + "\",\"offset\":" + offset + "}"), 10);
            all.append(r.get("chunk").getAsString());
            offset = r.get("next").getAsInt();
        } while (!r.get("eof").getAsBoolean());
        String raw = Files.readString(dir.resolve("config/chat.json"));
        assertEquals(raw.split("\n", -1).length, all.toString().split("\n", -1).length);
        assertFalse(all.toString().contains("abcDEF123"));
        assertTrue(all.toString().contains("\"botToken\": \"<redacted>\""));
        assertTrue(r.get("redacted").getAsBoolean());
        assertEquals(all.length(), r.get("total").getAsInt());
        assertEquals("crlf", read("server.properties", 100).get("eol").getAsString());
    }

    JsonObject patch(String path, String writeId, int line, String before, String after) {
        String tag = read(path, 100).get("sha256").getAsString();
        return service.patch(json("{\"writeId\":\"" + writeId + "\",\"id\":\"" + id(path) + "\",\"baseSha256\":\""
                + tag + "\",\"edits\":[{\"line\":" + line + ",\"before\":\"" + before + "\",\"after\":\"" + after + "\"}]}"));
    }

    @Test
    void editsSingleLinesButNotMaskedOnes() throws Exception {
        // server.properties sits in the tier-1 root: line edits pass, under the server.properties rules.
        assertTrue(patch("server.properties", "p1", 1, "motd=A server", "motd=Hello").has("sha256"));
        assertTrue(Files.readString(dir.resolve("server.properties")).startsWith("motd=Hello\r\nenable-rcon=false\r\n"));
        assertEquals("redacted", patch("server.properties", "p2", 3, "rcon.password=hunter2", "rcon.password=x")
                .get("error").getAsString());
        assertEquals("invalid", patch("server.properties", "p3", 2, "enable-rcon=false", "enable-rcon=true")
                .get("error").getAsString());
        assertEquals("invalid", patch("server.properties", "p4", 4, "max-players=20", "max-players=many")
                .get("error").getAsString());
        // A tier-1 file takes no whole-text upload.
        assertEquals("form_only", service.write(json("{\"writeId\":\"u\",\"id\":\"" + id("server.properties")
                + "\",\"baseSha256\":\"x\",\"offset\":0,\"chunk\":\"\",\"eof\":true}")).get("error").getAsString());
    }

    JsonObject upload(String path, String writeId, String text) {
        JsonObject req = new JsonObject();
        req.addProperty("writeId", writeId);
        req.addProperty("id", id(path));
        req.addProperty("baseSha256", read(path, 100).has("sha256") ? read(path, 100).get("sha256").getAsString() : "");
        req.addProperty("offset", 0);
        req.addProperty("chunk", text);
        req.addProperty("eof", true);
        return service.write(req);
    }

    @Test
    void refusals() throws Exception {
        // Protected by the DenySet: neither read nor written.
        assertEquals("protected", read("madsi.json", 100).get("error").getAsString());
        assertEquals("protected", upload("madsi.json", "r1", "{}").get("error").getAsString());
        // A link that leads outside the roots is listed locked.
        Path outside = Files.writeString(dir.getParent().resolve(dir.getFileName() + "-secret.json"), "{}");
        try {
            Files.createSymbolicLink(dir.resolve("config/link.json"), outside);
            list();
            assertEquals("outside", byPath.get("link.json").get("readOnly").getAsString());
            assertEquals("outside", read("link.json", 100).get("error").getAsString());
        } finally {
            Files.delete(outside);
        }
        // Invalid texts.
        assertEquals("invalid", upload("plain.json", "r2", "{\"a\": }").get("error").getAsString());
        Files.writeString(dir.resolve("config/a.properties"), "a=1\n");
        Files.writeString(dir.resolve("config/b.toml"), "a = 1\n");
        list();
        assertEquals("invalid", upload("a.properties", "r3", "a=\\uZZZZ").get("error").getAsString());
        // TOML has no core validator: taken only as the bot checked it.
        assertEquals("unsupported", upload("b.toml", "r4", "a = = 2").get("error").getAsString());
        // Too large: an upload over 1 MiB, and a file over 1 MiB.
        assertEquals("too_large", upload("plain.json", "r5", "x".repeat(1048577)).get("error").getAsString());
        Files.writeString(dir.resolve("config/huge.json"), "[" + " ".repeat(1048577) + "]");
        list();
        assertEquals("too_large", byPath.get("huge.json").get("readOnly").getAsString());
        // Ids from an earlier listing are gone after the file is.
        Files.delete(dir.resolve("config/huge.json"));
        String gone = id("huge.json");
        list();
        assertEquals("not_found", service.read(json("{\"id\":\"" + gone + "\"}"), 10).get("error").getAsString());
    }
}
