/*
 * Drives WorldProfiles over a TestServer folder: creating saved worlds from a fresh start, the
 * live world, a backup, or an upload fetched from a local HTTP gateway, then renaming, changing
 * settings, deleting, and queuing or cancelling a switch that WorldSwap makes at a stop. Creation
 * runs as a background job, so the create helper polls list() until the job entry is gone and then
 * checks that no failure or note was left. The hooks allow no installs and report no live pack,
 * and the gateway URL is read from a field on each call, so a test can point it at its own server.
 */
package link.madsi.core.world;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldProfilesTest {
    @TempDir
    Path dir;
    /**
     * Port 1 on loopback until the upload part replaces it with the local gateway's port.
     */
    private String gateway = "http://127.0.0.1:1/";

    private WorldProfiles profiles(TestServer server) {
        // gateway() reads the field on each call, and mayInstall() returning false is what makes
        // the pack and download requests fail with install_disabled.
        return new WorldProfiles(server.adapter, TestServer.CONSOLE, new WorldProfiles.Hooks() {
            public boolean packWriting(String id) { return false; }
            public boolean livePack() { return false; }
            public String stagePack(JsonObject stage, Path packDir) { return "unused"; }
            public URI gateway() { return URI.create(gateway); }
            public boolean mayInstall() { return false; }
        });
    }

    /// Starts a job making a world on the server's own runtime and waits for it; returns its id.
    private static String create(WorldProfiles profiles, String source, String pack) throws Exception {
        // A random UUID keeps every world id distinct.
        String id = UUID.randomUUID().toString();
        // A null result means the job was accepted; every world made here gets level-seed=abc.
        assertNull(profiles.create(id, "World", JsonParser.parseString(source).getAsJsonObject(),
                JsonParser.parseString(pack).getAsJsonObject(), Map.of("level-seed", "abc"), null));
        // An exception from list() counts as not finished yet, so polling goes on.
        TestServer.await(() -> { try { return !profiles.list().has("job"); } catch (Exception e) { return false; } });
        JsonObject list = profiles.list();
        assertFalse(list.has("jobFailed"), () -> list.get("jobFailed").toString());
        assertFalse(list.has("jobNote"), () -> list.get("jobNote").toString());
        return id;
    }

    @Test
    void listsCreatesRenamesDeletesAndSetsWorlds() throws Exception {
        TestServer server = new TestServer(dir);
        WorldProfiles profiles = profiles(server);
        JsonObject list = profiles.list();
        assertEquals("worlds_list", list.get("type").getAsString());
        // The id of the live world, reused below as a source and for the delete refusal.
        String active = list.get("active").getAsString();
        Path worlds = dir.resolve(".madsi/worlds");

        // JsonParser accepts these single-quoted, unquoted-key objects.
        String fresh = create(profiles, "{from:'fresh'}", "{from:'none'}");
        assertTrue(Files.readString(worlds.resolve(fresh + "/settings.properties")).contains("level-seed=abc"));
        // On the same runtime the live server's Fabric API is copied in.
        assertTrue(Files.exists(worlds.resolve(fresh + "/files/.madsi-pack/mods/fabric-api.jar")));

        // Copies both the live world and its files, so the config file appears under the parked
        // pack.
        String copy = create(profiles, "{from:'world',id:'" + active + "'}", "{from:'world',id:'" + active + "'}");
        assertEquals("level one", Files.readString(worlds.resolve(copy + "/files/world/level.dat")));
        assertTrue(Files.exists(worlds.resolve(copy + "/files/.madsi-pack/config/a.toml")));

        // usesBackup is passed so the store can ask the profiles whether a backup is in use.
        WorldStore store = new WorldStore(server.adapter, TestServer.CONSOLE, profiles::usesBackup, () -> false);
        assertNull(store.startBackup(null, "manual", null));
        TestServer.await(() -> !store.list().has("running") && store.list().getAsJsonArray("backups").size() == 1);
        String backup = store.list().getAsJsonArray("backups").get(0).getAsJsonObject().get("id").getAsString();
        String restored = create(profiles, "{from:'backup',id:'" + backup + "'}", "{from:'none'}");
        assertTrue(Files.exists(worlds.resolve(restored + "/files/world/region/r.0.0.mca")));

        // The gateway serves an upload under /transfer/<id> to the token that goes with it.
        String transfer = UUID.randomUUID().toString(), token = "ab".repeat(32);
        // The upload holds a "My World" folder and a separate "My World_nether" folder, and the
        // import is expected to turn it into world/ with DIM-1 inside.
        byte[] upload = TestServer.zip(Map.of("My World/level.dat", "uploaded", "My World_nether/DIM-1/n.mca", "n"));
        // Port 0 picks a free loopback port.
        HttpServer gate = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        gate.createContext("/transfer/" + transfer, ex -> {
            // Only the exact bearer token gets the zip; any other header gets 403 and no body.
            boolean ok = ("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"));
            ex.sendResponseHeaders(ok ? 200 : 403, ok ? upload.length : -1);
            if (ok) ex.getResponseBody().write(upload);
            ex.close();
        });
        gate.start();
        try {
            // The hooks read this field at call time, so the next create contacts this server.
            gateway = "http://127.0.0.1:" + gate.getAddress().getPort() + "/";
            String uploaded = create(profiles, "{from:'upload',size:" + upload.length + ",transferId:'"
                    + transfer + "',token:'" + token + "'}", "{from:'none'}");
            Path files = worlds.resolve(uploaded + "/files");
            assertEquals("uploaded", Files.readString(files.resolve("world/level.dat")));
            // A Paper-layout upload becomes the vanilla layout of this Fabric server.
            assertTrue(Files.exists(files.resolve("world/DIM-1/n.mca")));
            // A declared size the gateway doesn't hold fails the job.
            String wrong = UUID.randomUUID().toString();
            // A size one byte larger than what the gateway serves makes the job fail, and no
            // folder is left for it.
            assertNull(profiles.create(wrong, "Wrong", JsonParser.parseString("{from:'upload',size:"
                    + (upload.length + 1) + ",transferId:'" + transfer + "',token:'" + token + "'}")
                    .getAsJsonObject(), JsonParser.parseString("{from:'none'}").getAsJsonObject(), null, null));
            TestServer.await(() -> { try { return profiles.list().has("jobFailed"); } catch (Exception e) { return false; } });
            assertFalse(Files.exists(worlds.resolve(wrong)));
        } finally {
            gate.stop(0);
        }

        // Five worlds: the active one, fresh, copy, restored and uploaded.
        assertEquals(5, profiles.list().getAsJsonArray("worlds").size());
        assertNull(profiles.rename(fresh, "Renamed"));
        assertNull(profiles.setSettings(fresh, Map.of("level-seed", "new", "difficulty", "hard")));
        // The copy of the live world refuses a seed change with "played", while the fresh world
        // took one above; max-players 0 is refused as bad_setting.
        assertEquals("played", profiles.setSettings(copy, Map.of("level-seed", "new")));
        assertEquals("bad_setting", profiles.setSettings(copy, Map.of("max-players", "0")));
        // The renamed fresh world is expected second in the list.
        JsonObject renamed = profiles.list().getAsJsonArray("worlds").get(1).getAsJsonObject();
        assertEquals("Renamed", renamed.get("name").getAsString());
        assertEquals("hard", renamed.getAsJsonObject("settings").get("difficulty").getAsString());
        // The live world cannot be deleted; any other can, and its folder goes.
        assertEquals("active", profiles.delete(active));
        assertNull(profiles.delete(fresh));
        assertFalse(Files.exists(worlds.resolve(fresh)));

        // A modpack, or a change that downloads mods, needs installing allowed.
        assertEquals("install_disabled", profiles.create(UUID.randomUUID().toString(), "Pack", JsonParser.parseString(
                "{from:'fresh'}").getAsJsonObject(), JsonParser.parseString("{from:'mrpack',stage:{}}").getAsJsonObject(), null, null));
        // A change that downloads a mod is refused before anything is fetched, because installing
        // is off.
        assertEquals("install_disabled", profiles.change(UUID.randomUUID().toString(), "Changed", active,
                JsonParser.parseString("{platform:'fabric',mc:'1.21.10',build:'0.17.3'}").getAsJsonObject(), false, true,
                List.<String[]>of(new String[] {"https://cdn.modrinth.com/data/x/x.jar", "x.jar", "0".repeat(128)}), List.of()));
    }

    @Test
    void queuesCancelsAndRunsASwitchAndFindsParkedPacks() throws Exception {
        TestServer server = new TestServer(dir);
        WorldProfiles profiles = profiles(server);
        // Returns the live world's id, making a profile for it when needed.
        String active = profiles.ensureActive();
        String copy = create(profiles, "{from:'world',id:'" + active + "'}", "{from:'world',id:'" + active + "'}");
        Path worlds = dir.resolve(".madsi/worlds");
        // Marks the copy's level.dat, so the swap can be seen in ./world.
        Files.writeString(worlds.resolve(copy + "/files/world/level.dat"), "the copy");
        // parkedPack finds a saved world's .madsi-pack folder.
        assertEquals(worlds.resolve(copy + "/files/.madsi-pack"), WorldPacks.parkedPack(dir, copy));

        assertNull(profiles.queueSwitch(copy));
        assertEquals(copy, profiles.list().getAsJsonObject("switching").get("to").getAsString());
        // While a switch to the copy is queued, its parked pack is not reported.
        assertNull(WorldPacks.parkedPack(dir, copy));
        assertNull(profiles.cancelSwitch());
        assertFalse(profiles.list().has("switching"));
        assertNull(profiles.queueSwitch(copy));

        // At a stop the switch is made, and the caller starts nothing.
        assertFalse(WorldSwap.run(dir, false));
        // After the swap the copy is active, its files sit in ./world, and the former active
        // world's files and pack are saved back under its own folder.
        assertEquals(copy, WorldSwap.activeId(dir));
        assertEquals("the copy", Files.readString(dir.resolve("world/level.dat")));
        assertEquals("level one", Files.readString(worlds.resolve(active + "/files/world/level.dat")));
        assertEquals(worlds.resolve(active + "/files/.madsi-pack"), WorldPacks.parkedPack(dir, active));
        // null, an unknown id and a path climbing out with "../" all give null.
        for (String gone : new String[] {null, UUID.randomUUID().toString(), "../" + active})
            assertNull(WorldPacks.parkedPack(dir, gone));
    }
}
