/*
 * Checks that a modpack staged while the server runs is downloaded in the background, held until
 * the next stop, installed there exactly once, and that a world reset queued in the meantime is
 * applied after it. The second test feeds stage() file entries with bad paths or download URLs and
 * expects each one refused with nothing left pending. The download test relies on the fixture's
 * local HTTPS server, so it is skipped when serve() cannot start it.
 */
package link.madsi.core.update;

import static link.madsi.core.update.UpdateFixture.jar;
import static link.madsi.core.update.UpdateFixture.sha512;
import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import link.madsi.core.world.WorldStore;

/** A modpack staged for the live server and put in at the next stop. */
class PackInstallerTest {

    @TempDir
    Path tmp;

    @Test
    void liveStagedPackGoesInAtTheStopAndItsResetFollows() throws Exception {
        // Try-with-resources closes the fixture, which stops its HTTPS server when the test ends.
        try (UpdateFixture f = new UpdateFixture(tmp)) {
            int port = f.serve();
            // The running madsi jar has to survive the install, while old.jar has to be removed
            // with its SHA-512 recorded, as ModsTest.kept checks below.
            f.madsiJar = jar(f.mods, "madsi-1.0.0.jar", "madsi", "1.0.0");
            String old = sha512(jar(f.mods, "old.jar", "old", "1"));
            // config/old.json is expected to be removed and config/madsi.json kept;
            // world/level.dat gives the later reset a world to replace.
            UpdateFixture.write(f.root.resolve("config/old.json"), "{}");
            UpdateFixture.write(f.root.resolve("config/madsi.json"), "{\"token\":\"t\"}");
            UpdateFixture.write(f.root.resolve("world/level.dat"), "x");
            String mod = sha512(jar(f.files, "pmod-1.0.jar", "pmod", "1.0"));
            // The same config path is in both overrides ("a") and server-overrides ("server"), and
            // the test expects "server" to win; options.txt from overrides is expected not to
            // appear.
            String pack = sha512(jar(f.files, "pack.mrpack", "x", "1", "overrides/config/pmod.json", "a",
                    "server-overrides/config/pmod.json", "server", "overrides/options.txt", "client"));
            // The pinned CDN host name is combined with the local port, so the downloads reach the
            // fixture's server.
            String cdn = "https://cdn.modrinth.com:" + port + "/data/";
            // The second file entry marks itself unsupported on the server and carries no
            // downloads or hashes.
            JsonObject stage = JsonParser.parseString("{\"name\":\"Pack\",\"files\":["
                    + "{\"path\":\"mods/pmod-1.0.jar\",\"downloads\":[\"" + cdn + "p/pmod-1.0.jar\"],"
                    + "\"hashes\":{\"sha512\":\"" + mod + "\"}},"
                    + "{\"path\":\"mods/client.jar\",\"env\":{\"server\":\"unsupported\"},\"downloads\":[],\"hashes\":{}}],"
                    + "\"mrpack\":{\"url\":\"" + cdn + "p/pack.mrpack\",\"sha512\":\"" + pack + "\"}}").getAsJsonObject();

            // A null result means the stage was accepted; the download then runs in the
            // background, polled below for up to 200 × 50 ms, about ten seconds, until plan.json
            // exists.
            assertNull(PackInstaller.stage(f.root, stage, null, "t"));
            for (int i = 0; i < 200 && !Files.exists(f.root.resolve(".madsi/pack/plan.json")); i++) Thread.sleep(50);
            assertTrue(PackInstaller.livePending(f.root));
            // While one pack is pending, staging again is refused with "pending".
            assertEquals("pending", PackInstaller.stage(f.root, stage, null, "t"));
            // The last supplier lets the store see the pending pack, and the reset with seed 42 is
            // accepted while it waits.
            WorldStore store = new WorldStore(f.adapter, c -> "", id -> false, () -> PackInstaller.livePending(f.root));
            assertNull(store.queueReset("42", Map.of(), null, true));

            // applyPending returns true only when it installs a plan; the repeat call below
            // returns false.
            assertTrue(PackInstaller.applyPending(f.root));
            assertFalse(PackInstaller.livePending(f.root));
            assertEquals(mod, sha512(f.mods.resolve("pmod-1.0.jar")));
            assertTrue(Files.exists(f.madsiJar) && !Files.exists(f.mods.resolve("old.jar")));
            assertEquals(List.of(old), ModsTest.kept(f.root));
            assertEquals("server", Files.readString(f.root.resolve("config/pmod.json")));
            assertTrue(Files.exists(f.root.resolve("config/madsi.json")) && !Files.exists(f.root.resolve("config/old.json")));
            assertFalse(Files.exists(f.root.resolve("options.txt")));
            assertFalse(PackInstaller.applyPending(f.root), "nothing is applied twice");

            // The world reset runs only after the pack is in, and it writes the queued seed into
            // server.properties.
            WorldStore.applyPending(f.root, false);
            assertTrue(Files.readString(f.root.resolve("server.properties")).contains("level-seed=42"),
                    "the reset queued for the pack went ahead");
        }
    }

    @Test
    void stageRefusesFilesOutsideThePackOrOffThePinnedHosts() {
        // A 128-character hex string has the shape of a SHA-512, so only the path or the URL can
        // cause a refusal.
        String sha = "ab".repeat(64);
        // The four cases are a path climbing out with "..", a path into the world folder, an
        // unpinned host, and plain http to the pinned host.
        for (String file : List.of("{\"path\":\"../x.jar\",\"downloads\":[\"https://cdn.modrinth.com/x.jar\"]",
                "{\"path\":\"world/level.dat\",\"downloads\":[\"https://cdn.modrinth.com/x\"]",
                "{\"path\":\"mods/x.jar\",\"downloads\":[\"https://example.com/x.jar\"]",
                "{\"path\":\"mods/x.jar\",\"downloads\":[\"http://cdn.modrinth.com/x.jar\"]")) {
            // Each case string leaves its object open; this concatenation adds the hashes field
            // and closes it.
            JsonObject stage = JsonParser.parseString("{\"files\":[" + file + ",\"hashes\":{\"sha512\":\""
                    + sha + "\"}}]}").getAsJsonObject();
            assertEquals("bad_request", PackInstaller.stage(tmp, stage, null, "t"), file);
        }
        // No refused stage leaves a pending pack behind.
        assertFalse(PackInstaller.livePending(tmp));
    }
}
