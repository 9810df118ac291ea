package link.madsi.core.update;

import static link.madsi.core.update.UpdateFixture.jar;
import static link.madsi.core.update.UpdateFixture.sha512;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Adding, updating, disabling, enabling and deleting mods on a server folder. */
class ModsTest {

    @TempDir
    Path tmp;

    @Test
    void addTakesOnlyAVerifiedJarFromAPinnedHost() throws Exception {
        try (UpdateFixture f = new UpdateFixture(tmp)) {
            int port = f.serve();
            String sha = sha512(jar(f.files, "lib-1.0.jar", "lib", "1.0"));
            String url = "https://cdn.modrinth.com:" + port + "/data/lib/versions/1.0/lib-1.0.jar";
            assertFalse(ModInstaller.add(f.core(), url, "lib-1.0.jar", "ab".repeat(64), "Lib").ok());
            assertFalse(ModInstaller.add(f.core(), url.replace("cdn.modrinth.com", "localhost"), "lib-1.0.jar",
                    sha, "Lib").ok());
            try (Stream<Path> left = Files.list(f.mods)) {
                assertEquals(0, left.count(), "a refused download leaves nothing behind");
            }
            ModInstaller.Result added = ModInstaller.add(f.core(), url, "lib-1.0.jar", sha, "Lib");
            assertTrue(added.ok(), added.error());
            assertEquals(sha, sha512(f.mods.resolve("lib-1.0.jar")));
            assertTrue(f.notices.contains("ops: [Madsi] lib-1.0.jar downloaded. It loads on the next restart."));
            // The same jar again, or another jar of the same mod, is refused.
            assertFalse(ModInstaller.add(f.core(), url, "other.jar", sha, "Lib").ok());
            f.config.install = false;
            assertEquals("Installing mods is switched off on this server.",
                    ModInstaller.add(f.core(), url, "x.jar", sha, "Lib").error());
        }
    }

    @Test
    void installSwapsTheJarAndKeepsTheOldOneAside() throws Exception {
        try (UpdateFixture f = new UpdateFixture(tmp)) {
            int port = f.serve();
            f.madsiJar = jar(f.mods, "madsi-1.0.0.jar", "madsi", "1.0.0");
            String old = sha512(jar(f.mods, "lib-1.0.jar", "lib", "1.0"));
            String sha = sha512(jar(f.files, "lib-1.1.jar", "lib", "1.1"));
            String url = "https://cdn.modrinth.com:" + port + "/data/lib/versions/1.1/lib-1.1.jar";
            assertEquals("That mod is no longer installed on this server.",
                    ModInstaller.install(f.core(), "lib-1.0.jar", url, "lib-1.1.jar", sha, "1.1").error());
            ModInstaller.Result r = ModInstaller.install(f.core(), old, url, "lib-1.1.jar", sha, "1.1");
            assertTrue(r.ok(), r.error());
            assertEquals(sha, sha512(f.mods.resolve("lib-1.1.jar")));
            assertFalse(Files.exists(f.mods.resolve("lib-1.0.jar")));
            assertEquals(List.of(old), kept(f.root));
        }
    }

    @Test
    void deleteQueuesTheModsFilesUntilTheNextStart() throws Exception {
        try (UpdateFixture f = new UpdateFixture(tmp)) {
            String sha = sha512(jar(f.mods, "tool.jar", "tool", "1"));
            Path config = UpdateFixture.write(f.root.resolve("config/tool.json"), "{}");
            Path data = UpdateFixture.write(f.mods.resolve("TOOL/cache.bin"), "x");
            f.owners.put(config, "tool");
            ModLifecycle life = new ModLifecycle(f.core());
            JsonObject plan = life.plan(sha, null);
            List<String> ids = new ArrayList<>(), paths = new ArrayList<>();
            for (JsonElement e : plan.getAsJsonArray("files")) {
                ids.add(e.getAsJsonObject().get("id").getAsString());
                paths.add(e.getAsJsonObject().get("path").getAsString());
            }
            assertEquals(List.of("config/tool.json", "mods/TOOL"), paths.stream().sorted().toList());
            assertEquals("tool.jar", plan.getAsJsonObject("jar").get("fileName").getAsString());

            assertTrue(life.delete(sha, null, ids, false).ok());
            assertFalse(Files.exists(f.mods.resolve("tool.jar")));
            assertTrue(Files.exists(config) && Files.exists(data), "a loaded mod's files wait for the restart");
            new ModLifecycle(f.core()).runPending();
            assertFalse(Files.exists(config) || Files.exists(data.getParent()));
        }
    }

    /** The SHA-512s of the jars in the kept bundles. */
    static List<String> kept(Path root) throws Exception {
        try (Stream<Path> s = Files.walk(ModLifecycle.keptDir(root))) {
            return s.filter(p -> p.toString().endsWith(".jar")).map(UpdateFixture::sha512).toList();
        }
    }
}
