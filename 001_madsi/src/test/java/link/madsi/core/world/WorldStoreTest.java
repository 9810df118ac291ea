/*
 * Covers WorldStore backups, sending one as a streaming chunked PUT, queued resets and restores
 * that WorldStore.applyPending carries out, and a ChunkedPut that fails at close. Each test builds
 * a TestServer folder and a store whose hooks report no backup in use and no pack pending. The
 * backup helper waits on list() until the new backup shows up.
 */
package link.madsi.core.world;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WorldStoreTest {
    @TempDir
    Path dir;

    /**
     * Counts the backups first, starts one with the given name, and waits until nothing is running
     * and the count has grown; it takes entry 0 as the new one, so list() is expected to put the
     * newest first.
     */
    private static String backup(WorldStore store, String name) throws InterruptedException {
        int before = store.list().getAsJsonArray("backups").size();
        assertNull(store.startBackup(name, "manual", null));
        TestServer.await(() -> !store.list().has("running")
                && store.list().getAsJsonArray("backups").size() > before);
        return store.list().getAsJsonArray("backups").get(0).getAsJsonObject().get("id").getAsString();
    }

    @Test
    void sendsABackupAsOneStreamingPut() throws Exception {
        TestServer server = new TestServer(dir);
        // A world config file makes the backup go up re-zipped, chunked and without it.
        Files.createDirectories(dir.resolve("world/serverconfig"));
        Files.writeString(dir.resolve("world/serverconfig/s.toml"), "s = 1");
        WorldStore store = new WorldStore(server.adapter, TestServer.CONSOLE, id -> false, () -> false);
        String id = backup(store, null);

        AtomicReference<String> seen = new AtomicReference<>();
        List<String> entries = new ArrayList<>();
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Reads the whole body, lists its zip entries, then records the method, path,
        // Transfer-Encoding and Authorization for the test to compare.
        receiver.createContext("/", ex -> {
            byte[] body = ex.getRequestBody().readAllBytes();
            try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(body))) {
                for (ZipEntry e; (e = in.getNextEntry()) != null; ) entries.add(e.getName());
            }
            seen.set(ex.getRequestMethod() + " " + ex.getRequestURI() + " "
                    + ex.getRequestHeaders().getFirst("Transfer-Encoding") + " "
                    + ex.getRequestHeaders().getFirst("Authorization"));
            // 204 with length -1 answers with no body.
            ex.sendResponseHeaders(204, -1);
            ex.close();
        });
        receiver.start();
        try {
            URI target = URI.create("http://127.0.0.1:" + receiver.getAddress().getPort() + "/transfer/t1");
            // send returns at once; the upload runs in the background, so the test waits for the
            // receiver, and the "up" argument arrives as the bearer token.
            assertNull(store.send(id, target, "up", "c"));
            TestServer.await(() -> seen.get() != null);
            assertEquals("PUT /transfer/t1 chunked Bearer up", seen.get());
            assertTrue(entries.contains("world/region/r.0.0.mca"));
            // The world's serverconfig file is left out of the re-zipped upload.
            assertFalse(entries.contains("world/serverconfig/s.toml"));
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void aRefusedPutFailsAtClose() throws Exception {
        HttpServer receiver = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        receiver.createContext("/", ex -> {
            // The body is drained before the 500 goes back.
            ex.getRequestBody().readAllBytes();
            ex.sendResponseHeaders(500, -1);
            ex.close();
        });
        receiver.start();
        try {
            ChunkedPut out = new ChunkedPut(URI.create("http://127.0.0.1:"
                    + receiver.getAddress().getPort() + "/x"), "up", "c", 3);
            out.write(new byte[] {1, 2, 3});
            // The refusal only surfaces at close, with the status in the message.
            IOException failed = assertThrows(IOException.class, out::close);
            assertTrue(failed.getMessage().contains("500"));
        } finally {
            receiver.stop(0);
        }
    }

    @Test
    void queuesCancelsAndAppliesAResetAndARestore() throws Exception {
        TestServer server = new TestServer(dir);
        WorldStore store = new WorldStore(server.adapter, TestServer.CONSOLE, id -> false, () -> false);
        String saved = backup(store, null);
        // Changing the live world after the backup makes a later restore visible.
        Files.writeString(dir.resolve("world/level.dat"), "level two");

        // While the restore is queued, a reset is refused with "pending"; cancel() clears the
        // queue.
        assertNull(store.queueRestore(saved, false, null));
        assertEquals("pending", store.queueReset("x", null, null, false));
        assertNull(store.cancel());
        assertFalse(store.list().has("pending"));
        // motd is not a setting a reset accepts, so it is refused as bad_setting.
        assertEquals("bad_setting", store.queueReset("x", Map.of("motd", "hi"), null, false));
        // The seed is trimmed: " new seed " ends up as level-seed=new seed.
        assertNull(store.queueReset(" new seed ", Map.of("difficulty", "hard"), null, false));
        // The reset removes ./world and sets the old world aside under .madsi/backups, with that
        // backup's id in list()'s last entry.
        assertFalse(WorldStore.applyPending(dir, false));
        String props = Files.readString(dir.resolve("server.properties"));
        assertTrue(props.contains("level-seed=new seed") && props.contains("difficulty=hard"), props);
        assertFalse(Files.exists(dir.resolve("world")));
        JsonObject last = store.list().getAsJsonObject("last");
        assertTrue(last.get("ok").getAsBoolean());
        Path setAside = dir.resolve(".madsi/backups").resolve(last.get("backup").getAsString());
        assertEquals("level two", Files.readString(setAside.resolve("world/level.dat")));

        // The server made a new map at start; the first backup brings the old one back.
        Files.createDirectories(dir.resolve("world"));
        Files.writeString(dir.resolve("world/level.dat"), "level three");
        // Once the restore is applied, the pending file is removed and the last action reads
        // "restore".
        assertNull(store.queueRestore(saved, false, null));
        WorldStore.applyPending(dir, false);
        assertEquals("level one", Files.readString(dir.resolve("world/level.dat")));
        assertEquals("restore", store.list().getAsJsonObject("last").get("action").getAsString());
        assertFalse(Files.exists(dir.resolve(".madsi/pending-world.json")));
    }
}
