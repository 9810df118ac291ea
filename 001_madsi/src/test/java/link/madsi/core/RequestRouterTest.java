/*
 * Runs the core as the mod runs it against an in-process WebSocket gateway on loopback, then
 * drives request and command frames and checks both the replies and what the in-memory platform
 * recorded. Two rigs are built once for the whole class: one with every allow switch on and one
 * with every switch off. Each rig owns its own temporary server folder, gateway, platform and
 * core, and state such as the online list, bans, whitelist and tags stays in place from one test
 * to the next. A Rig sends a frame through Gateway.call, which tags it with a fresh id and blocks
 * until a reply with that id arrives. The Host logs each action with the name of the thread that
 * ran it, so tests can tell whether the core used runOnMainThread, whose tasks run on a single
 * thread named "server".
 */
package link.madsi.core;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import link.madsi.core.config.ConfigRoot;
import link.madsi.core.platform.InstalledExtension;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.platform.PlayerMode;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.platform.PlayerTags;
import link.madsi.core.platform.ServerStats;
import link.madsi.core.platform.TeamSpec;
import link.madsi.core.util.JarHasher;
import link.madsi.core.world.WorldSwap;
import link.madsi.core.ws.Opcodes;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The dashboard's requests and commands, sent by a small gateway on 127.0.0.1 to a core built as
 * the mod builds it ({@code new MadsiCore(config, adapter)}, then {@code onServerStarted}), over
 * a small in-memory platform whose main thread is a thread named "server".
 */
class RequestRouterTest {
    /**
     * Player ids used as keys in the Host's bans, whitelist and tags maps and in the command
     * payloads.
     */
    static final String ALEX = "00000000-0000-0000-0000-00000000000a";
    static final String BO = "00000000-0000-0000-0000-00000000000b";
    /**
     * Arbitrary bytes stored as the mod jar's icon entry; aModsIconComesFromItsJar decodes the
     * Base64 reply and compares it with these exact bytes.
     */
    static final byte[] ICON = {(byte) 0x89, 'P', 'N', 'G', 0, 1, 2};

    /**
     * The rig with allowModInstall, allowConfigEdit, allowWorldManage and allowConsole all true;
     * off has all four false.
     */
    static Rig on;
    static Rig off;

    @BeforeAll
    static void start() throws Exception {
        // Each constructor waits up to 10 s for the gateway to start and up to 20 s for
        // authentication, so no test runs until both cores are connected.
        on = new Rig(true);
        off = new Rig(false);
    }

    @AfterAll
    static void stop() throws Exception {
        // Each close stops the core first, then the "server" executor, then the gateway.
        on.close();
        off.close();
    }

    @Test
    void configFilesAreListedReadAndWritten() throws Exception {
        // The file sits in the Host's only config root; fileId finds its id through config_list.
        Files.writeString(on.dir.resolve("config/a.properties"), "size=1\n");
        String id = on.fileId("a.properties");
        // The file is small, so the whole content comes back in one chunk, along with the sha256
        // that later writes must quote as their base.
        JsonObject read = on.request("config_read", "{\"id\":\"" + id + "\"}");
        assertEquals("size=1\n", read.get("chunk").getAsString());
        // A single chunk at offset 0 with eof true replaces the whole file, and it is accepted
        // because baseSha256 matches the content on disk.
        JsonObject write = on.request("config_write", "{\"writeId\":\"w1\",\"id\":\"" + id + "\",\"offset\":0,"
                + "\"chunk\":\"size=2\\n\",\"eof\":true,\"baseSha256\":\"" + read.get("sha256").getAsString() + "\"}");
        assertFalse(write.has("error"), write.toString());
        assertEquals("size=2\n", Files.readString(on.dir.resolve("config/a.properties")));
        // The old tag is stale now.
        assertEquals("stale", on.request("config_write", "{\"writeId\":\"w2\",\"id\":\"" + id + "\",\"offset\":0,"
                + "\"chunk\":\"\",\"eof\":true,\"baseSha256\":\"" + read.get("sha256").getAsString() + "\"}")
                .get("error").getAsString());
        // Nothing is held for this file, because the write applied at once, so cancelling a held
        // change finds nothing.
        assertEquals("not_found", on.request("config_cancel_held", "{\"id\":\"" + id + "\"}").get("error").getAsString());
    }

    @Test
    void aSettingsChangeIsHeldUntilTheLastPlayerLeaves() throws Exception {
        // The Host's configSchema returns the same size entry for every file, so this JSON file
        // can be changed through config_set.
        Files.writeString(on.dir.resolve("config/b.json"), "{\"size\":1}");
        String id = on.fileId("b.json");
        String sha = on.request("config_read", "{\"id\":\"" + id + "\"}").get("sha256").getAsString();
        // Putting a player online makes the server non-empty, which keeps a when_empty change from
        // applying.
        on.host.online.add(new PlayerRef(ALEX, "Alex"));
        JsonObject set = on.request("config_set", "{\"id\":\"" + id + "\",\"writeId\":\"s1\",\"baseSha256\":\"" + sha
                + "\",\"mode\":\"when_empty\",\"changes\":[{\"path\":[\"size\"],\"value\":2}]}");
        assertTrue(set.get("held").getAsBoolean(), set.toString());
        // A held change must not call applyConfigValues yet, so no "apply" line may appear in the
        // log.
        assertTrue(on.host.log.stream().noneMatch(l -> l.startsWith("apply")));
        // The online list is cleared before onPlayerLeave, so when the core looks after the leave,
        // onlinePlayers is already empty.
        on.host.online.clear();
        on.core.onPlayerLeave(ALEX, "Alex");
        // The held change applies asynchronously; this polls for up to 50 × 100 ms = 5 s for the
        // apply line.
        for (int i = 0; i < 50 && on.host.log.stream().noneMatch(l -> l.startsWith("apply")); i++) Thread.sleep(100);
        // The "on server" suffix shows the change was applied through runOnMainThread, on the
        // executor's "server" thread.
        assertTrue(on.host.log.contains("apply [{\"path\":[\"size\"],\"value\":2}] on server"), on.host.log.toString());
    }

    @Test
    void backupsAreMadeRenamedPinnedAndDeleted() throws Exception {
        assertEquals("world_list", on.request("world_list", "{}").get("type").getAsString());
        // world_backup replies with an empty object right away and does the work in the
        // background, so the loop below polls world_list for up to 100 × 100 ms for a first entry
        // whose id ends in .zip.
        assertEquals(new JsonObject(), on.request("world_backup", "{\"name\":\"first\",\"reason\":\"manual\"}"));
        String id = null;
        for (int i = 0; i < 100 && id == null; i++) {
            JsonArray backups = on.request("world_list", "{}").getAsJsonArray("backups");
            if (!backups.isEmpty() && backups.get(0).getAsJsonObject().get("id").getAsString().endsWith(".zip"))
                id = backups.get(0).getAsJsonObject().get("id").getAsString();
            else Thread.sleep(100);
        }
        assertNotNull(id);
        // The archive must contain the level.dat the Rig wrote into world/, stored under its
        // folder-relative path.
        try (ZipFile zip = new ZipFile(on.dir.resolve(".madsi/backups/" + id).toFile())) {
            assertNotNull(zip.getEntry("world/level.dat"));
        }
        // The backup stopped saving through the console function, on the server thread.
        assertTrue(on.host.log.contains("console save-off on server"), on.host.log.toString());
        assertEquals(new JsonObject(), on.request("world_rename", "{\"id\":\"" + id + "\",\"name\":\"renamed\"}"));
        assertEquals(new JsonObject(), on.request("world_pin", "{\"id\":\"" + id + "\",\"pinned\":true}"));
        JsonObject listed = on.request("world_list", "{}").getAsJsonArray("backups").get(0).getAsJsonObject();
        assertEquals("renamed", listed.get("name").getAsString());
        assertTrue(listed.get("pinned").getAsBoolean());
        assertEquals(new JsonObject(), on.request("world_delete", "{\"id\":\"" + id + "\"}"));
        // Once the backup is deleted, restoring the same id finds nothing.
        assertEquals("not_found", on.request("world_restore", "{\"backup\":\"" + id + "\"}").get("error").getAsString());
    }

    @Test
    void launcherStatusInstallRestoreAndDismiss() throws Exception {
        // worlds_list carries launcher status alongside the worlds.
        assertTrue(on.request("worlds_list", "{}").has("launcher"));
        // The ignore request writes .pteroignore in the server folder so that the backups
        // directory is listed in it.
        assertEquals(new JsonObject(), on.request("worlds_host_ignore", "{\"backups\":true,\"worlds\":true}"));
        assertTrue(Files.readString(on.dir.resolve(".pteroignore")).contains(".madsi/backups/"));
        // The test JVM's own start can't be taken over: the refusal names why.
        assertTrue(on.request("launcher_install", "{}").get("error").getAsString().startsWith("launcher_"));
        // The install was refused, so there is no launcher to restore.
        assertEquals("not_installed", on.request("launcher_restore", "{}").get("error").getAsString());
        // A failed-launch marker is written by hand; launcher_dismiss must delete it and reply
        // with an empty object.
        Path failed = on.dir.resolve(".madsi/launch/failed.properties");
        Files.createDirectories(failed.getParent());
        Files.writeString(failed, "world=x\n");
        assertEquals(new JsonObject(), on.request("launcher_dismiss", "{}"));
        assertFalse(Files.exists(failed));
    }

    @Test
    void modsAreListedDisabledAndEnabled() throws Exception {
        // Mods are addressed by the sha the Host took from JarHasher, which is the value
        // listExtensions reports.
        JsonObject plan = on.request("mod_delete_plan", "{\"sha\":\"" + on.host.modSha + "\"}");
        assertEquals("foo.jar", plan.getAsJsonObject("jar").get("fileName").getAsString());
        // Without force, the disable is refused and lists the dependents; Host.dependentsOf always
        // answers BAR.
        JsonObject needed = on.request("mod_disable", "{\"sha\":\"" + on.host.modSha + "\"}");
        assertEquals("[\"BAR\"]", needed.get("neededBy").toString(), needed.toString());
        // With force, the disable goes through even though a dependent exists.
        assertEquals(new JsonObject(), on.request("mod_disable", "{\"sha\":\"" + on.host.modSha + "\",\"force\":true}"));
        JsonObject list = on.request("mod_list", "{}");
        // listExtensions still returns foo, so mod_list shows it with pendingRemoval "disabled"
        // instead of dropping it.
        assertEquals("disabled", list.getAsJsonArray("mods").get(0).getAsJsonObject().get("pendingRemoval").getAsString());
        // The disabled jar is addressed by the id from the disabled list, not by its sha.
        String id = list.getAsJsonArray("disabled").get(0).getAsJsonObject().get("id").getAsString();
        assertEquals(new JsonObject(), on.request("mod_enable", "{\"id\":\"" + id + "\"}"));
        // Enabling moves the jar back to its name under mods/.
        assertTrue(Files.exists(on.dir.resolve("mods/foo.jar")));
        assertFalse(on.request("mod_list", "{}").getAsJsonArray("mods").get(0).getAsJsonObject().has("pendingRemoval"));
        // A url alone is not enough for an install, and the reply is a readable sentence rather
        // than an error word.
        assertEquals("Incomplete install request.", on.request("mod_add", "{\"url\":\"https://cdn.modrinth.com/a.jar\"}")
                .get("error").getAsString());
        assertEquals(new JsonObject(), on.request("madsi_update", "{\"manual\":true}"));
    }

    @Test
    void aModsIconComesFromItsJar() throws Exception {
        // The icon is read from inside the jar at the iconPath that listExtensions reports, and
        // sent as Base64.
        String icon = on.request("mod_icon", "{\"sha\":\"" + on.host.modSha + "\"}").get("icon").getAsString();
        assertArrayEquals(ICON, Base64.getDecoder().decode(icon));
        // A sha that matches no installed jar answers not_found.
        assertEquals("not_found", on.request("mod_icon", "{\"sha\":\"ab\"}").get("error").getAsString());
    }

    @Test
    void aModpackForTheLiveServerIsStagedAndCancelled() throws Exception {
        // A pack with no files, which is enough to create a staged plan.
        String stage = "{\"stage\":{\"name\":\"Empty\",\"files\":[]}}";
        // Staging replies at once and writes plan.json later; this polls for up to 100 × 50 ms = 5
        // s.
        assertEquals(new JsonObject(), on.request("modpack_stage", stage));
        Path plan = on.dir.resolve(".madsi/pack/plan.json");
        for (int i = 0; i < 100 && !Files.exists(plan); i++) Thread.sleep(50);
        // A second stage is refused while the first plan is still pending.
        assertEquals("pending", on.request("modpack_stage", stage).get("error").getAsString());
        // A reset that uses the staged pack is scheduled, then cancelled, before the pack itself
        // is cancelled.
        assertEquals(new JsonObject(), on.request("world_reset", "{\"seed\":\"1\",\"withPack\":true}"));
        assertEquals(new JsonObject(), on.request("world_cancel", "{}"));
        assertEquals(new JsonObject(), on.request("modpack_cancel", "{}"));
        // Cancelling the pack removes its plan file.
        assertFalse(Files.exists(plan));
    }

    @Test
    void theRunningWorldIsRecordedAtStart() {
        // The switched-off core's requests never reach the worlds: only its start wrote the profile.
        String active = WorldSwap.activeId(off.dir);
        assertTrue(Files.exists(off.dir.resolve(".madsi/worlds/" + active + "/world.json")), String.valueOf(active));
    }

    @Test
    void consoleCommandRunsOnTheServerThread() throws Exception {
        // The reply echoes the thread name, so "server" proves the command was run through
        // runOnMainThread.
        assertEquals("ran list on server", on.request("console_command", "{\"command\":\"list\"}").get("output").getAsString());
        // A console_command without a command field is refused.
        assertEquals("bad_request", on.request("console_command", "{}").get("error").getAsString());
    }

    @Test
    void bansKeepTheBanTheyDisplaceAndUnbansPutItBack() throws Exception {
        // One hour from now, in epoch milliseconds, the unit the Host stores in bans.
        long until = System.currentTimeMillis() + 3_600_000;
        // A timed ban from another source, in the Host's {source, reason, expires} layout.
        on.host.bans.put(ALEX, new Object[] {"Server", "grief", until});
        on.host.online.add(new PlayerRef(ALEX, "Alex"));
        // Host.ban lets the new ban replace the old one only when BanLedger.supersedes accepts a
        // ban with no expiry over the old expiry; the ack shows it did.
        assertEquals(ack(true, null), on.command("ban", "{\"uuid\":\"" + ALEX + "\",\"name\":\"Alex\",\"reason\":\"cheat\","
                + "\"kickMessage\":\"Banned\"}"));
        assertEquals("Madsi", on.host.bans.get(ALEX)[0]);
        // The " guarded" suffix is added only when ModerationGuard.isSelfOp() is true at the
        // moment of the kick, and Alex is online, so a kick is logged.
        assertTrue(on.host.log.contains("kick " + ALEX + " Banned guarded"), on.host.log.toString());
        assertTrue(on.core.banLedger().owns(ALEX));
        // The ledger keeps the displaced ban as Host.timedBan reported it, expiry included.
        assertEquals(until, on.core.banLedger().replaced(ALEX).expiresMs());
        // Unbanning removes the Madsi ban and puts the displaced one back through restoreBan, so
        // the source returns to "Server".
        assertEquals(ack(true, null), on.command("unban", "{\"uuid\":\"" + ALEX + "\",\"name\":\"Alex\"}"));
        assertEquals("Server", on.host.bans.get(ALEX)[0]);
        assertFalse(on.core.banLedger().owns(ALEX));
        // The ban left in place belongs to "Server", so Host.unban refuses it and the reply is
        // not_banned.
        assertEquals(ack(false, "not_banned"), on.command("unban", "{\"uuid\":\"" + ALEX + "\",\"name\":\"Alex\"}"));
        // A timed ban keeps its expiry; a longer existing ban stands.
        assertEquals(ack(true, null), on.command("ban", "{\"uuid\":\"" + BO + "\",\"name\":\"Bo\",\"kickMessage\":\"x\","
                + "\"expiresAt\":" + until + "}"));
        // Bo had no ban, so the ban is stored with the requested expiry unchanged.
        assertEquals(until, on.host.bans.get(BO)[2]);
        // A ban that ends 1 s earlier than the existing one does not supersede it, so Host.ban
        // returns false and the reply is "banned".
        assertEquals(ack(false, "banned"), on.command("ban", "{\"uuid\":\"" + BO + "\",\"name\":\"Bo\",\"kickMessage\":\"x\","
                + "\"expiresAt\":" + (until - 1000) + "}"));
        assertEquals(ack(true, null), on.command("kick", "{\"uuid\":\"" + BO + "\",\"reason\":\"bye\"}"));
        assertTrue(on.host.log.contains("kick " + BO + " bye"));
        // A ban without a uuid is refused before it reaches the platform.
        assertEquals(ack(false, "bad_request"), on.command("ban", "{\"name\":\"Alex\",\"kickMessage\":\"x\"}"));
    }

    @Test
    void whitelistEntriesMadsiOwns() throws Exception {
        // Put on the Host's list directly, so the core holds no record of owning it.
        on.host.whitelist.add(BO); // added by hand
        assertEquals(ack(true, null), on.command("whitelist_add", "{\"uuid\":\"" + ALEX + "\",\"name\":\"Alex\"}"));
        assertTrue(on.host.whitelist.contains(ALEX));
        // Ownership of an added entry is recorded in config/madsi-whitelist.json.
        assertTrue(Files.readString(on.dir.resolve("config/madsi-whitelist.json")).contains(ALEX));
        // Bo is already listed, so Host.addWhitelist returns false and the reply is "listed".
        assertEquals(ack(false, "listed"), on.command("whitelist_add", "{\"uuid\":\"" + BO + "\",\"name\":\"Bo\"}"));
        // The core will not remove an entry it does not own, and Bo stays on the list.
        assertEquals(ack(false, "not_owned"), on.command("whitelist_remove", "{\"uuid\":\"" + BO + "\",\"name\":\"Bo\"}"));
        assertTrue(on.host.whitelist.contains(BO));
        assertEquals(ack(true, null), on.command("whitelist_remove", "{\"uuid\":\"" + ALEX + "\",\"name\":\"Alex\"}"));
        assertFalse(on.host.whitelist.contains(ALEX));
        // Adopting takes ownership of entries already on the list; a second adopt answers
        // "adopted".
        assertEquals(ack(true, null), on.command("whitelist_adopt", "{\"sealAfterAdopt\":true}"));
        assertEquals(ack(false, "adopted"), on.command("whitelist_adopt", "{}"));
        // After adoption, Bo counts as owned, so removing him now succeeds.
        assertEquals(ack(true, null), on.command("whitelist_remove", "{\"uuid\":\"" + BO + "\",\"name\":\"Bo\"}"));
        // The reason text is passed to syncWhitelistEnforcement unchanged.
        assertEquals(ack(true, null), on.command("whitelist_enforce", "{\"reason\":\"Ask on Discord\"}"));
        assertTrue(on.host.log.contains("enforce Ask on Discord"));
    }

    @Test
    void chatWhispersNoticesAndLinkResultsReachPlayers() throws Exception {
        // Each of these commands reaches one Host method, which logs one line that is checked
        // below.
        assertEquals(ack(true, null), on.command("chat_broadcast", "{\"source\":\"Discord\",\"name\":\"Sam\",\"message\":\"hi\"}"));
        assertEquals(ack(true, null), on.command("whisper_deliver", "{\"recipientUuid\":\"" + ALEX + "\",\"senderUuid\":\"" + BO
                + "\",\"senderName\":\"Bo\",\"platform\":\"Discord\",\"text\":\"psst\"}"));
        assertEquals(ack(true, null), on.command("notify_player", "{\"uuid\":\"" + ALEX + "\",\"message\":\"Saved\"}"));
        assertEquals(ack(true, null), on.command("link_result", "{\"uuid\":\"" + ALEX + "\",\"message\":\"Linked\","
                + "\"urgent\":false}"));
        // notify_player and link_result both go through notifyPlayer, and each passes urgent as
        // false here.
        assertTrue(on.host.log.containsAll(List.of("chat [Discord] Sam: hi", "whisper " + ALEX + " <- Bo (Discord): psst",
                "notify " + ALEX + " Saved false", "notify " + ALEX + " Linked false")), on.host.log.toString());
        // A broadcast without a sender name is refused.
        assertEquals(ack(false, "bad_request"), on.command("chat_broadcast", "{\"source\":\"Discord\",\"message\":\"hi\"}"));
        // A whisper without its sender fields is refused.
        assertEquals(ack(false, "bad_request"), on.command("whisper_deliver", "{\"recipientUuid\":\"" + ALEX
                + "\",\"platform\":\"Discord\",\"text\":\"psst\"}"));
    }

    @Test
    void tagsAndTeamsAreSetAndUnmanagedTagsReadBack() throws Exception {
        // Bo must be online, because readUnmanagedTags reports only online players.
        on.host.online.add(new PlayerRef(BO, "Bo"));
        // "mine" lacks the managed prefix, so setManagedTags leaves it alone.
        on.host.tags.put(BO, new TreeSet<>(Set.of("mine")));
        // setManagedTags drops every tag with the prefix and adds the prefix to each desired tag,
        // so {"mine"} becomes {"mine", "madsi.vip"}.
        assertEquals(ack(true, null), on.command("tags_set", "{\"uuid\":\"" + BO + "\",\"tags\":[\"vip\"],\"managedPrefix\":\"madsi.\"}"));
        assertEquals(Set.of("mine", "madsi.vip"), on.host.tags.get(BO));
        // event scans every frame received so far, for up to 50 × 100 ms; the unmanaged tag "mine"
        // must be read back in it.
        JsonObject event = on.event("PLAYER_TAGS");
        assertTrue(event.toString().contains("\"mine\""), event.toString());
        // The Host logs the spec's name, color and collision rule; the color is sent as "RED" and
        // logged as "red".
        assertEquals(ack(true, null), on.command("team_set", "{\"uuid\":\"" + BO + "\",\"prefix\":\"madsi_\","
                + "\"spec\":{\"name\":\"red\",\"color\":\"RED\",\"collisionRule\":\"never\",\"nametagVisibility\":\"always\","
                + "\"deathMessageVisibility\":\"always\"}}"));
        // Without a spec, the platform is given null, which it logs as "none".
        assertEquals(ack(true, null), on.command("team_set", "{\"uuid\":\"" + BO + "\",\"prefix\":\"madsi_\"}"));
        assertTrue(on.host.log.containsAll(List.of("team " + BO + " madsi_ red red never", "team " + BO + " madsi_ none")));
        // A spec with no name is refused.
        assertEquals(ack(false, "bad_request"), on.command("team_set", "{\"uuid\":\"" + BO + "\",\"prefix\":\"p\",\"spec\":{}}"));
        // A lower-case "red" color is refused, while the upper-case "RED" above was accepted.
        assertEquals(ack(false, "bad_request"), on.command("team_set", "{\"uuid\":\"" + BO + "\",\"prefix\":\"p\","
                + "\"spec\":{\"name\":\"red\",\"color\":\"red\"}}"));
    }

    @Test
    void playersAndDiscordSrvAreAnswered() throws Exception {
        // Alex is removed and added again, so he is the last entry in the online list; the test
        // then reads the last player in the reply.
        on.host.online.removeIf(p -> p.uuid().equals(ALEX));
        on.host.online.add(new PlayerRef(ALEX, "Alex"));
        JsonArray players = on.request("players", "{}").getAsJsonArray("players");
        JsonObject player = players.get(players.size() - 1).getAsJsonObject();
        assertEquals("Alex", player.get("name").getAsString());
        // The game mode and vanished flag come from onlineModes, which reports every online player
        // as "survival" and not vanished.
        assertEquals("survival", player.get("gameMode").getAsString());
        assertFalse(player.get("vanished").getAsBoolean());
        // No DiscordSRV is present in this folder, so no configs are listed, and a disable request
        // only reports that there is nothing to disable.
        JsonObject srv = on.request("discordsrv", "{}");
        assertFalse(srv.get("present").getAsBoolean());
        assertFalse(srv.has("configs"));
        assertTrue(on.request("discordsrv", "{\"disable\":true}").get("message").getAsString().contains("nothing to disable"));
    }

    @Test
    void eachSwitchOffRefusesItsRequests() throws Exception {
        // With its switch off, each of these types answers the error word "disabled", whatever its
        // payload.
        for (String type : List.of("config_write", "config_patch", "config_set", "config_cancel_held", "world_backup",
                "world_send", "world_reset", "worlds_create", "worlds_switch", "launcher_install", "launcher_dismiss",
                "console_command", "modpack_stage", "modpack_cancel"))
            assertEquals("disabled", off.request(type, "{}").get("error").getAsString(), type);
        // The mod requests answer with a sentence containing "switched off" instead of the error
        // word.
        assertTrue(off.request("mod_add", "{}").get("error").getAsString().contains("switched off"));
        assertTrue(off.request("mod_enable", "{\"id\":\"x\"}").get("error").getAsString().contains("switched off"));
        assertTrue(off.request("mod_disable", "{\"sha\":\"x\"}").get("error").getAsString().contains("switched off"));
        // Reading stays open.
        assertEquals("world_list", off.request("world_list", "{}").get("type").getAsString());
        assertTrue(off.request("config_list", "{}").has("files"));
    }

    @Test
    void unknownTypesAndWrongFieldsAnswerErrorWords() throws Exception {
        // An unknown type answers "unknown" both as a request reply and as a command ack.
        assertEquals("unknown", on.request("nope", "{}").get("error").getAsString());
        assertEquals(ack(false, "unknown"), on.command("nope", "{}"));
        // A field of the wrong JSON type is refused rather than converted.
        assertEquals("bad_request", on.request("world_pin", "{\"id\":\"x\",\"pinned\":\"yes\"}").get("error").getAsString());
        // A required field that is missing is refused, not read as false or as no id.
        for (String[] missing : new String[][] {{"world_pin", "{\"id\":\"x\"}"}, {"worlds_switch", "{}"}})
            assertEquals("bad_request", on.request(missing[0], missing[1]).get("error").getAsString(), missing[0]);
        // A non-numeric offset is refused.
        assertEquals("bad_request", on.request("config_write", "{\"writeId\":\"w9\",\"offset\":\"x\",\"chunk\":\"\"}")
                .get("error").getAsString());
        // A download entry shaped as a nested array is refused.
        assertEquals("bad_request", on.request("worlds_change", "{\"download\":[[\"a\"]]}").get("error").getAsString());
    }

    /**
     * Builds the expected COMMAND_ACK payload. "error" is present only when it is non-null, so
     * assertEquals checks the exact set of fields.
     */
    static JsonObject ack(boolean ok, String error) {
        JsonObject out = new JsonObject();
        out.addProperty("ok", ok);
        if (error != null) out.addProperty("error", error);
        return out;
    }

    /** A server folder, its platform, the gateway and the core. */
    static final class Rig implements AutoCloseable {
        /**
         * Each rig has its own temporary server folder, so on and off share no files.
         */
        final Path dir = Files.createTempDirectory("router");
        final Host host = new Host(dir);
        final Gateway gateway = new Gateway();
        final MadsiCore core;

        /**
         * allow sets all four allow switches at once.
         */
        Rig(boolean allow) throws Exception {
            // A config root and a world holding a level.dat give the config and backup requests
            // real files to work on.
            Files.createDirectories(dir.resolve("config"));
            Files.createDirectories(dir.resolve("world"));
            Files.write(dir.resolve("world/level.dat"), new byte[] {1, 2, 3});
            // The gateway listens on port 0, so it must be running before the config is written;
            // only then does getPort return the port the OS chose.
            gateway.start();
            assertTrue(gateway.started.await(10, TimeUnit.SECONDS));
            Path file = dir.resolve("config/madsi.json");
            // The gateway accepts any token; checkForUpdates is false in every rig.
            Files.writeString(file, "{\"token\":\"secret\",\"wsUrl\":\"ws://127.0.0.1:" + gateway.getPort() + "/\","
                    + "\"allowModInstall\":" + allow + ",\"allowConfigEdit\":" + allow + ",\"allowWorldManage\":" + allow
                    + ",\"allowConsole\":" + allow + ",\"checkForUpdates\":false}");
            core = new MadsiCore(MadsiConfig.load(file), host);
            core.onServerStarted();
            // The core connects in the background after onServerStarted, so the constructor waits
            // for the gateway's AUTH_OK.
            assertTrue(gateway.authed.await(20, TimeUnit.SECONDS), "the core never authenticated");
        }

        /**
         * Matches the relative path reported by config_list and returns the id paired with it;
         * throws AssertionError when the path is not listed.
         */
        String fileId(String path) throws Exception {
            for (JsonElement f : request("config_list", "{}").getAsJsonArray("files"))
                if (path.equals(f.getAsJsonObject().get("path").getAsString())) return f.getAsJsonObject().get("id").getAsString();
            throw new AssertionError(path + " isn't listed");
        }

        /**
         * Requests use REQUEST and expect a RESPONSE; commands use COMMAND and expect a
         * COMMAND_ACK.
         */
        JsonObject request(String type, String d) throws Exception {
            return gateway.call(Opcodes.REQUEST, Opcodes.RESPONSE, type, d);
        }

        JsonObject command(String type, String d) throws Exception {
            return gateway.call(Opcodes.COMMAND, Opcodes.COMMAND_ACK, type, d);
        }

        /** The event of this type the gateway received. */
        JsonObject event(String type) throws Exception {
            // Polls every frame received so far, up to 50 times at 100 ms, and returns the first
            // EVENT whose type matches, even one sent before the current test.
            for (int i = 0; i < 50; i++) {
                for (JsonObject f : gateway.frames)
                    if (f.get("op").getAsInt() == Opcodes.EVENT && type.equals(f.get("t").getAsString())) return f;
                Thread.sleep(100);
            }
            throw new AssertionError(type + " was not sent");
        }

        @Override
        public void close() throws Exception {
            // Stopping the core first lets it finish its shutdown while the gateway and the
            // "server" thread still run.
            core.onServerStopping(true, false);
            // shutdownNow also drops any tasks still queued for the "server" thread.
            host.server.shutdownNow();
            gateway.stop(1000);
        }
    }

    /** The dashboard's side: HELLO, AUTH_OK for any token, then frames in and out. */
    static final class Gateway extends WebSocketServer {
        /**
         * Released by onStart and by the first AUTHENTICATE; Rig waits on both.
         */
        final CountDownLatch started = new CountDownLatch(1);
        final CountDownLatch authed = new CountDownLatch(1);
        /**
         * Holds only RESPONSE and COMMAND_ACK frames, which call consumes; frames keeps every
         * frame for event.
         */
        final BlockingQueue<JsonObject> replies = new LinkedBlockingQueue<>();
        final List<JsonObject> frames = new CopyOnWriteArrayList<>();
        /**
         * Source of the ids "t1", "t2", … that call puts on outgoing frames.
         */
        final AtomicInteger ids = new AtomicInteger();
        /**
         * The core's connection, set on the socket thread and read by test threads, hence
         * volatile.
         */
        volatile WebSocket mod;

        Gateway() {
            // Port 0 asks the OS for a free port; daemon threads keep the gateway from holding the
            // JVM open.
            super(new InetSocketAddress("127.0.0.1", 0));
            setDaemon(true);
        }

        @Override
        public void onStart() {
            started.countDown();
        }

        @Override
        public void onOpen(WebSocket conn, ClientHandshake handshake) {
            mod = conn;
            // The server speaks first: HELLO with a heartbeat interval, and the core answers with
            // AUTHENTICATE.
            conn.send("{\"op\":" + Opcodes.HELLO + ",\"d\":{\"heartbeatIntervalMs\":30000}}");
        }

        @Override
        public void onMessage(WebSocket conn, String message) {
            JsonObject frame = JsonParser.parseString(message).getAsJsonObject();
            frames.add(frame);
            int op = frame.get("op").getAsInt();
            if (op == Opcodes.AUTHENTICATE) {
                // Any AUTHENTICATE is accepted, and the reply advertises the capabilities the core
                // may use.
                conn.send("{\"op\":" + Opcodes.AUTH_OK + ",\"d\":{\"protocolVersion\":1,\"capabilities\":"
                        + "[\"tag_sync\",\"moderation\",\"events\",\"chat\"]}}");
                authed.countDown();
            } else if (op == Opcodes.HEARTBEAT) {
                conn.send("{\"op\":" + Opcodes.HEARTBEAT_ACK + "}");
            } else if (op == Opcodes.RESPONSE || op == Opcodes.COMMAND_ACK) {
                replies.add(frame);
            }
        }

        /** Sends one frame and waits for the reply that carries its id. */
        JsonObject call(int op, int answer, String type, String d) throws Exception {
            // Each call gets a new id, so its reply can be told apart from any other.
            String id = "t" + ids.incrementAndGet();
            // d is spliced in raw and type is not escaped, so callers must pass valid JSON and
            // plain type names.
            mod.send("{\"op\":" + op + ",\"id\":\"" + id + "\",\"t\":\"" + type + "\",\"d\":" + d + "}");
            // Waits up to 40 s overall, polling the queue once a second.
            long end = System.currentTimeMillis() + 40_000;
            while (System.currentTimeMillis() < end) {
                JsonObject frame = replies.poll(1, TimeUnit.SECONDS);
                // Replies with other ids are taken off the queue and dropped, so a late answer to
                // an earlier call is lost.
                if (frame != null && frame.has("id") && id.equals(frame.get("id").getAsString())) {
                    // The reply must use the expected answer opcode and echo the request type;
                    // only its d object is returned.
                    assertEquals(answer, frame.get("op").getAsInt());
                    assertEquals(type, frame.get("t").getAsString());
                    return frame.getAsJsonObject("d");
                }
            }
            throw new AssertionError("no answer to " + type);
        }

        @Override
        public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        }

        @Override
        public void onError(WebSocket conn, Exception ex) {
        }
    }

    /** The platform: in-memory lists, a log of what was done, and one "server" thread. */
    static final class Host implements PlatformAdapter {
        final Path dir;
        /**
         * One thread named "server" stands in for the game's main thread; anything passed to
         * runOnMainThread runs there, in order.
         */
        final ExecutorService server = Executors.newSingleThreadExecutor(r -> new Thread(r, "server"));
        /**
         * Every action the platform takes is recorded here, and tests search it for exact lines.
         */
        final List<String> log = new CopyOnWriteArrayList<>();
        final List<PlayerRef> online = new CopyOnWriteArrayList<>();
        /** uuid → {source, reason, expires or null}. */
        final Map<String, Object[]> bans = new ConcurrentHashMap<>();
        /**
         * Thread-safe sets, because the core touches them from its own threads while tests read
         * them.
         */
        final Set<String> whitelist = ConcurrentHashMap.newKeySet();
        final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
        /**
         * The second element of JarHasher.hash for foo.jar, the sha that mod requests are keyed
         * by.
         */
        final String modSha;

        Host(Path dir) throws IOException {
            this.dir = dir;
            Path jar = dir.resolve("mods/foo.jar");
            Files.createDirectories(jar.getParent());
            // Builds a jar holding a Fabric mod descriptor and an icon entry at the path
            // listExtensions reports.
            try (OutputStream out = Files.newOutputStream(jar); ZipOutputStream zip = new ZipOutputStream(out)) {
                zip.putNextEntry(new ZipEntry("fabric.mod.json"));
                zip.write("{\"id\":\"foo\",\"name\":\"Foo\",\"version\":\"1.0\"}".getBytes(StandardCharsets.UTF_8));
                zip.putNextEntry(new ZipEntry("assets/foo/icon.png"));
                zip.write(ICON);
            }
            modSha = JarHasher.hash(jar)[1];
        }

        private void did(String what) {
            log.add(what);
        }

        /**
         * The name of the thread that made the call, recorded in log lines to show where an action
         * ran.
         */
        private String thread() {
            return Thread.currentThread().getName();
        }

        @Override public String mcVersion() { return "1.21.10"; }
        @Override public String platformName() { return "fabric"; }
        @Override public String modVersion() { return "1.0.0"; }
        @Override public Path gameDir() { return dir; }
        @Override public Path worldDir() { return dir.resolve("world"); }
        @Override public Path statsDir() { return dir.resolve("world/stats"); }
        @Override public Path advancementsDir() { return dir.resolve("world/advancements"); }
        @Override public Set<String> capabilities() { return Set.of("moderation"); }
        @Override public boolean isOnlineMode() { return true; }
        @Override public ServerStats collectStats() {
            return new ServerStats(online.size(), 20, List.copyOf(online), 20, "CLEAR", 0, mcVersion(), "motd", 10, 10);
        }
        @Override public List<PlayerRef> onlinePlayers() { return List.copyOf(online); }
        /**
         * Every online player is reported as survival and not vanished.
         */
        @Override public Map<String, PlayerMode> onlineModes() {
            Map<String, PlayerMode> out = new ConcurrentHashMap<>();
            online.forEach(p -> out.put(p.uuid(), new PlayerMode("survival", false)));
            return out;
        }
        @Override public Path modsDir() { return dir.resolve("mods"); }
        @Override public List<InstalledExtension> listExtensions() {
            // A single fixed extension carrying modSha and the icon path; it is returned even
            // after the jar is disabled.
            return List.of(new InstalledExtension("foo", "Foo", "1.0", null, List.of(), "*", modSha, null, "foo.jar",
                    null, null, null, "assets/foo/icon.png", dir.resolve("mods/foo.jar")));
        }
        /**
         * Always reports BAR as a dependent, so a disable without force is refused.
         */
        @Override public List<String> dependentsOf(InstalledExtension removed) { return List.of("BAR"); }
        @Override public List<ConfigRoot> configRoots() {
            return List.of(ConfigRoot.of("config", dir.resolve("config"), null));
        }
        @Override public JsonObject configSchema(Path file) {
            // The same schema, with one size entry, for every file.
            return JsonParser.parseString("{\"entries\":[{\"path\":[\"size\"],\"value\":1}]}").getAsJsonObject();
        }
        @Override public JsonObject applyConfigValues(Path file, JsonArray changes, boolean dryRun) {
            // Dry runs leave no trace, so an "apply" line means a real apply happened.
            if (!dryRun) did("apply " + changes + " on " + thread());
            return new JsonObject();
        }
        @Override public List<PlayerTags> readUnmanagedTags(String managedPrefix) {
            List<PlayerTags> out = new ArrayList<>();
            for (PlayerRef p : online) {
                Set<String> mine = new TreeSet<>(tags.getOrDefault(p.uuid(), Set.of()));
                // Tags with the managed prefix are removed from a copy, so only unmanaged tags are
                // reported.
                mine.removeIf(t -> t.startsWith(managedPrefix));
                out.add(new PlayerTags(p.uuid(), p.name(), mine));
            }
            return out;
        }
        /**
         * Queues the task on the "server" thread and returns true without waiting for it to run.
         */
        @Override public boolean runOnMainThread(Runnable task) {
            server.execute(task);
            return true;
        }
        @Override public void broadcastChat(String source, String name, String message) {
            did("chat [" + source + "] " + name + ": " + message);
        }
        @Override public void deliverWhisper(String recipientUuid, String senderUuid, String senderName, String platform,
                String text) {
            did("whisper " + recipientUuid + " <- " + senderName + " (" + platform + "): " + text);
        }
        @Override public boolean ban(String uuid, String name, String reason, String kickMessage, Long expiresAt) {
            Object[] existing = bans.get(uuid);
            Long expires = existing == null ? null : (Long) existing[2];
            // An existing ban is replaced only when BanLedger.supersedes accepts the new expiry
            // over the old one; otherwise the ban is refused.
            if (existing != null && !BanLedger.supersedes(expires == null ? null : new Date(expires), expiresAt))
                return false;
            bans.put(uuid, new Object[] {"Madsi", reason, expiresAt});
            // Only an online target is kicked, and the kick line records whether
            // ModerationGuard.isSelfOp() was true at that moment.
            if (online.stream().anyMatch(p -> p.uuid().equals(uuid)))
                did("kick " + uuid + " " + kickMessage + (ModerationGuard.isSelfOp() ? " guarded" : ""));
            return true;
        }
        @Override public boolean unban(String uuid, String name, String reason) {
            Object[] existing = bans.get(uuid);
            // Only a ban whose source is "Madsi" can be lifted here.
            if (existing == null || !"Madsi".equals(existing[0])) return false;
            bans.remove(uuid);
            return true;
        }
        @Override public BanLedger.Replaced timedBan(String uuid, String name) {
            Object[] e = bans.get(uuid);
            // Reports only a ban from another source that has an expiry; a permanent ban or a
            // Madsi ban gives null.
            if (e == null || e[2] == null || "Madsi".equals(e[0])) return null;
            return new BanLedger.Replaced((String) e[1], (String) e[0], 0, (Long) e[2]);
        }
        @Override public void restoreBan(String uuid, String name, BanLedger.Replaced replaced) {
            // Puts the displaced ban back with its own source, reason and expiry.
            bans.put(uuid, new Object[] {replaced.source(), replaced.reason(), replaced.expiresMs()});
        }
        @Override public Collection<String> madsiBans() {
            return bans.entrySet().stream().filter(e -> "Madsi".equals(e.getValue()[0])).map(Map.Entry::getKey).toList();
        }
        @Override public void kick(String uuid, String reason) { did("kick " + uuid + " " + reason); }
        @Override public void setManagedTags(String uuid, List<String> desired, String managedPrefix) {
            // Drops every tag with the prefix, then adds the prefix to each desired tag; other
            // tags stay.
            Set<String> set = tags.computeIfAbsent(uuid, u -> new TreeSet<>());
            set.removeIf(t -> t.startsWith(managedPrefix));
            desired.forEach(t -> set.add(managedPrefix + t));
        }
        @Override public void setManagedTeam(String uuid, TeamSpec spec, String prefix) {
            // A null spec means the player's managed team is cleared, and it is logged as "none".
            did("team " + uuid + " " + prefix + " " + (spec == null ? "none"
                    : spec.name() + " " + spec.color() + " " + spec.collisionRule()));
        }
        /**
         * Returns false when the uuid is already listed, which the core reports as "listed".
         */
        @Override public boolean addWhitelist(String uuid, String name) { return whitelist.add(uuid); }
        @Override public void removeWhitelist(String uuid, String name) { whitelist.remove(uuid); }
        @Override public Set<String> whitelistedUuids() { return Set.copyOf(whitelist); }
        @Override public void syncWhitelistEnforcement(String reason) { did("enforce " + reason); }
        @Override public String runConsoleCommand(String command) {
            // Logs and returns the calling thread's name, so tests can tell whether the command
            // ran on "server".
            did("console " + command + " on " + thread());
            return "ran " + command + " on " + thread();
        }
        @Override public void notifyPlayer(String uuid, String message, boolean urgent) {
            did("notify " + uuid + " " + message + " " + urgent);
        }
        @Override public Path updaterJarPath() { return null; }
        @Override public boolean receivesUpdateNotices(String uuid) { return false; }
        @Override public void notifyOps(String message, boolean urgent) { did("ops " + message); }
    }
}
