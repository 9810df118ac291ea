/*
 * Exercises MadsiCore end to end against a HubGateway on loopback and a HubAdapter rooted in a
 * temp directory. Tests get a core through core(), which writes config/madsi.json holding the
 * token and the gateway URL. connected() additionally consumes the auth frame and waits for
 * isConnected. Assertions read what the core sent through gw.next and event, what it showed
 * through server.shown or replies, and what it wrote under dir. stop() shuts down every core a
 * test built and then the gateway.
 */
package link.madsi.core;

import static org.junit.jupiter.api.Assertions.*;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import link.madsi.core.chat.ChatSpan;
import link.madsi.core.command.CommandTree;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.ws.OutboundQueue;

import org.apache.logging.log4j.LogManager;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The hub as the mod joins it: a real socket to a small gateway on 127.0.0.1 and a small server. */
class MadsiCoreTest {
    /**
     * The only token the gateway accepts. CAPS is the list it grants back in op 2.
     */
    static final String TOKEN = "tok-123";
    static final String ALEX = "0f9d3e2a-1111-4c2b-9a3b-5d6e7f8a9b0c";
    static final String BOT = "0f9d3e2a-2222-4c2b-9a3b-5d6e7f8a9b0c";
    static final String CAPS = "[\"events\",\"chat\",\"command_alerts\",\"moderation\","
            + "\"whisper\",\"whisper_toggle\",\"console\",\"stats_push\",\"statistics\"]";

    @TempDir Path dir;
    HubGateway gw;
    HubAdapter server;
    /**
     * Every core a test creates is kept here so that stop() can shut each one down, including
     * cores from the first half of a restart test.
     */
    final List<MadsiCore> cores = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        for (MadsiCore core : cores) core.onServerStopping(true, false);
        if (gw != null) gw.stop(1000);
    }

    /** A core built as ModdedHooks.started builds it, with the token and this gateway in config/madsi.json. */
    MadsiCore core(String token, boolean start) throws Exception {
        // The gateway is built lazily, so a test may first create its own with custom settings, as
        // the heartbeat test does.
        if (gw == null) gw = new HubGateway(TOKEN, CAPS);
        Files.createDirectories(dir.resolve("config"));
        Files.writeString(dir.resolve("config/madsi.json"),
                "{\"token\":\"" + token + "\",\"wsUrl\":\"" + gw.url() + "\"}");
        // Each call replaces server, so after a second core() the field points at the newest
        // adapter.
        server = new HubAdapter(dir);
        MadsiCore core = new MadsiCore(MadsiConfig.load(dir.resolve("config/madsi.json")), server);
        cores.add(core);
        if (start) core.onServerStarted();
        return core;
    }

    MadsiCore connected() throws Exception {
        MadsiCore core = core(TOKEN, true);
        // Consumes the auth frame, so that later next calls only see what comes after it.
        gw.next(1, null);
        await(core::isConnected);
        return core;
    }

    static void await(BooleanSupplier done) throws InterruptedException {
        // Polls up to 160 × 50 ms = 8 s, matching the gateway's wait in next. The final assertTrue
        // re-checks and fails if the condition never held.
        for (int i = 0; i < 160 && !done.getAsBoolean(); i++) Thread.sleep(50);
        assertTrue(done.getAsBoolean());
    }

    JsonObject event(String type) throws InterruptedException {
        // Op 8 frames carry game events; only their d payload is returned.
        return gw.next(8, type).getAsJsonObject("d");
    }

    // ---- start, connect, settings ----

    @Test
    void startsAuthenticatesMarksBootedAndTakesTheDashboardSettings() throws Exception {
        // The core writes this value into .madsi/launch/booted. The property is cleared in finally
        // so it cannot leak into other tests.
        System.setProperty("madsi.attempt", "attempt-7");
        try {
            MadsiCore core = core(TOKEN, true);
            JsonObject auth = gw.next(1, null).getAsJsonObject("d");
            assertEquals(TOKEN, auth.get("token").getAsString());
            assertEquals(1, auth.get("protocolVersion").getAsInt());
            assertEquals("fabric", auth.get("platform").getAsString());
            assertEquals("1.21.10", auth.get("mcVersion").getAsString());
            // Three capabilities are expected because HubAdapter reports exactly events, chat and
            // console.
            assertTrue(auth.getAsJsonArray("capabilities").size() == 3 && auth.has("unavailable")
                    && auth.has("onlineMode") && auth.has("host") && auth.has("anticheats"));
            await(core::isConnected);
            assertEquals("connected", core.connectionStatus());
            assertEquals("attempt-7", Files.readString(dir.resolve(".madsi/launch/booted")).trim());

            // Op 11 pushes dashboard settings. The assertions below show that the stats interval
            // and checkForUpdates are saved, the token inside the push does not replace the
            // configured one, and allowConsole is not written to the file.
            gw.say("{\"op\":11,\"d\":{\"statsPushIntervalSeconds\":30,\"checkForUpdates\":false,"
                    + "\"allowConsole\":false,\"token\":\"x\",\"whitelistMessage\":\"Ask on Discord\"}}");
            await(() -> "Ask on Discord".equals(core.getWhitelistRejectMessage()));
            JsonObject saved = JsonParser.parseString(Files.readString(dir.resolve("config/madsi.json"))).getAsJsonObject();
            assertEquals(30, saved.get("statsPushIntervalSeconds").getAsInt());
            assertFalse(saved.get("checkForUpdates").getAsBoolean());
            assertEquals(TOKEN, saved.get("token").getAsString());
            assertFalse(saved.has("allowConsole"));

            // An op 6 request of an unknown type is answered with op 7, which echoes the id and
            // carries error "unknown".
            gw.say("{\"op\":6,\"id\":\"r1\",\"t\":\"no_such_request\",\"d\":{}}");
            JsonObject reply = gw.next(7, "no_such_request");
            assertEquals("r1", reply.get("id").getAsString());
            assertEquals("unknown", reply.getAsJsonObject("d").get("error").getAsString());
        } finally {
            System.clearProperty("madsi.attempt");
        }
    }

    @Test
    void bootDropsPartialBackupsAndStartTellsOpsOfAFailedStart() throws Exception {
        Path part = dir.resolve(".madsi/backups/20250101.zip.part");
        Files.createDirectories(part.getParent());
        Files.writeString(part, "cut off");
        MadsiCore.recoverAtBoot(dir, dir, false);
        assertFalse(Files.exists(part));

        Files.createDirectories(dir.resolve(".madsi/launch"));
        // A failed.properties left behind by a failed launch. The core starts with no token, so
        // nothing connects, yet exactly one op notice must name both worlds.
        Files.writeString(dir.resolve(".madsi/launch/failed.properties"), "world=creative\nrolledBack=true\nback=survival\n");
        core("", true);
        assertEquals(1, server.shown.stream().filter(s -> s.startsWith("ops: ") && s.contains("creative")
                && s.contains("survival")).count(), server.shown.toString());
    }

    @Test
    void setupSavesTheTokenAndConnectsButNothingDialsWithoutOne() throws Exception {
        MadsiCore core = core("", true);
        // Gives a would-be dial time to happen; with an empty token, opened must stay 0.
        Thread.sleep(500);
        assertEquals(0, gw.opened.get());
        assertTrue(core.connectionStatus().startsWith("not set up"));

        List<String> replies = new ArrayList<>();
        // Running setup from a command saves the token and dials right away. The player who ran it
        // is then told the link is up.
        dispatcher(core, replies).execute("madsi setup " + TOKEN, new PlayerRef(ALEX, "Alex"));
        assertEquals(TOKEN, gw.next(1, null).getAsJsonObject("d").get("token").getAsString());
        await(core::isConnected);
        assertTrue(Files.readString(dir.resolve("config/madsi.json")).contains(TOKEN));
        await(() -> server.shown.contains(ALEX + ": Madsi is connected to the dashboard."));
        replies.clear();
        dispatcher(core, replies).execute("madsi status", new PlayerRef(ALEX, "Alex"));
        assertEquals(List.of("GREEN [Madsi] Status: connected"), replies);
    }

    @Test
    void aWrongTokenIsRefusedAndHeldUntilReconnect() throws Exception {
        MadsiCore core = core("wrong", true);
        gw.next(1, null);
        await(() -> core.connectionStatus().equals("token refused: unknown token"));
        // Two seconds with no second connection shows that the refusal holds the redial.
        // reconnect() then dials regardless.
        Thread.sleep(2000);
        assertEquals(1, gw.opened.get(), "a 4001 holds the re-dial for 10 minutes");
        core.reconnect();
        gw.next(1, null);
        assertEquals(2, gw.opened.get());
    }

    @Test
    void theGatewayGoingAwayIsRedialledAndReconnectRedials() throws Exception {
        MadsiCore core = connected();
        // A gateway-side close with code 1012 is redialled without help. The manual reconnect
        // after it makes the third connection.
        gw.last.close(1012, "restart");
        gw.next(1, null);
        await(core::isConnected);
        core.reconnect();
        gw.next(1, null);
        await(core::isConnected);
        assertEquals(3, gw.opened.get());
    }

    @Test
    void heartbeatsGoOutAndAnUnansweredOneDropsTheSocket() throws Exception {
        gw = new HubGateway(TOKEN, CAPS);
        // Set before connecting, so HELLO carries a 200 ms interval. Two op 4 frames show
        // heartbeats flowing; once acks stop, the next op 1 has to come from a new socket.
        gw.heartbeatMs = 200;
        connected();
        var first = gw.last;
        gw.next(4, null);
        gw.next(4, null);
        gw.ackHeartbeats = false;
        gw.next(1, null);
        assertTrue(first.isClosed(), "the unanswered heartbeat dropped the first socket");
        assertNotSame(first, gw.last);
    }

    @Test
    void stoppingSaysGoingAwayAndDoesNotRedial() throws Exception {
        MadsiCore core = connected();
        core.onServerStopping(true, false);
        // Stopping sends op 12. The 1.5 s wait then shows that no second connection is opened.
        gw.next(12, null);
        Thread.sleep(1500);
        assertEquals(1, gw.opened.get());
    }

    // ---- the game side ----

    @Test
    void joinsLeavesDeathsAdvancementsAndChatAreEvents() throws Exception {
        MadsiCore core = core(TOKEN, false);
        // Held until the link is up, then replayed; heldMs is at least 20 because of the sleep
        // before start.
        core.onPlayerJoin(BOT, "Bot", true);   // before the link is up: held, then replayed
        Thread.sleep(20);
        core.onServerStarted();
        JsonObject join = event("PLAYER_JOIN");
        assertTrue(join.get("bot").getAsBoolean());
        assertTrue(join.get("heldMs").getAsLong() >= 20);
        core.onPlayerLeave(BOT, "Bot");
        assertTrue(event("PLAYER_LEAVE").get("bot").getAsBoolean());
        core.onPlayerDeath(ALEX, "Alex", "Alex fell from a high place");
        assertEquals("Alex fell from a high place", event("PLAYER_DEATH").get("message").getAsString());
        core.onPlayerAdvancement(ALEX, "Alex", "Stone Age", "Mine stone", "task", "minecraft:stone_pickaxe");
        assertEquals("task", event("PLAYER_ADVANCEMENT").get("frame").getAsString());
        core.onPlayerChat(ALEX, "Alex", "waves", true, false);
        JsonObject chat = event("PLAYER_CHAT");
        assertTrue(chat.get("emote").getAsBoolean());
        assertEquals("waves", chat.get("message").getAsString());
    }

    @Test
    void aRankedPlayersChatIsRenderedByTheCore() throws Exception {
        MadsiCore core = connected();
        // Ranks are keyed by UUID. The prefix carries a § colour code, which is absent from the
        // concatenated span text, so the line reads "[Admin] Alex: hello".
        gw.say("{\"op\":11,\"d\":{\"ranks\":{\"" + ALEX + "\":{\"prefix\":\"§c[Admin]\",\"nameInPrefixStyle\":false}}}}");
        await(() -> core.rankFor(ALEX) != null);
        assertNull(core.rankFor(BOT));
        core.renderRankedChat(ALEX, "Alex", "hello", false);
        StringBuilder line = new StringBuilder();
        for (ChatSpan span : server.ranked.get(0)) line.append(span.text());
        assertEquals("[Admin] Alex: hello", line.toString());
    }

    @Test
    void commandAlertsHideTheSetupToken() throws Exception {
        MadsiCore core = connected();
        // Everything after "madsi setup" is masked as one ***, even two words such as "abc def".
        core.onCommandRun(ALEX, "Alex", "madsi setup abc def");
        assertEquals("madsi setup ***", event("COMMAND_RUN").get("command").getAsString());
        core.onCommandRun(ALEX, "Alex", "gamemode creative");
        assertEquals("gamemode creative", event("COMMAND_RUN").get("command").getAsString());
    }

    @Test
    void whispersTogglesAndLinksFollowTheBotsCapabilitiesAndBudget() throws Exception {
        MadsiCore core = connected();
        List<String> replies = new ArrayList<>();
        CommandDispatcher<PlayerRef> d = dispatcher(core, replies);
        PlayerRef alex = new PlayerRef(ALEX, "Alex");
        d.execute("madsi link", alex);
        // CAPS grants no linking capability, so the link command is refused at once.
        assertEquals("RED [Madsi] In-game linking isn't available right now.", replies.get(0));
        d.execute("madsi whispers off", alex);
        assertTrue(event("WHISPER_TOGGLE").get("off").getAsBoolean());
        d.execute("madsi msg Bob see you at spawn", alex);
        JsonObject w = event("PLAYER_WHISPER");
        assertEquals("Bob", w.get("target").getAsString());
        assertEquals("see you at spawn", w.get("message").getAsString());
        d.execute("madsi r ok", alex);
        assertTrue(event("PLAYER_WHISPER").get("isReply").getAsBoolean());
        // msg and r already sent 2 whispers, and this loop sends 23 more through the w alias, 25
        // in all. The 26th, sent through tell, must be refused by the rate budget.
        for (int i = 2; i < 25; i++) d.execute("madsi w Bob " + i, alex);
        replies.clear();
        d.execute("madsi tell Bob one too many", alex);
        assertEquals(List.of("RED [Madsi] You're whispering too fast. Give it a minute."), replies);
    }

    @Test
    void consoleLinesGoOutInBatches() throws Exception {
        connected();
        LogManager.getLogger("test").error("hello console");
        List<String> lines = new ArrayList<>();
        // A log line may arrive in a later batch, so CONSOLE frames are read until it appears;
        // event fails after 8 s if it never does.
        while (!lines.contains("[ERROR] hello console"))
            event("CONSOLE").getAsJsonArray("lines").forEach(l -> lines.add(l.getAsString()));
    }

    @Test
    void statsAndStatisticsWithLiveValuesLeaveBotsAndVanishedOut() throws Exception {
        MadsiCore core = connected();
        String steve = "0f9d3e2a-3333-4c2b-9a3b-5d6e7f8a9b0c";
        Files.createDirectories(dir.resolve("world/stats"));
        Files.writeString(dir.resolve("world/stats/" + steve + ".json"),
                "{\"stats\":{\"minecraft:mined\":{\"minecraft:stone\":7}}}");
        server.online.add(new PlayerRef(ALEX, "Alex"));
        server.online.add(new PlayerRef(BOT, "Bot"));
        server.online.add(new PlayerRef(steve, "Steve"));
        // Three players are online: Alex, Bot (flagged as a bot by the join below) and Steve
        // (vanished). STATS must count only Alex. STATISTICS must still carry Alex's live 42 and
        // Steve's 7 from his stats file, and must leave the bot out.
        server.vanished.add(steve);
        core.onPlayerJoin(BOT, "Bot", true);
        server.live.put(ALEX, Map.of("mined/minecraft:stone", 42L));
        gw.say("{\"op\":11,\"d\":{\"trackedStatistics\":[\"mined/minecraft:stone\"]}}");
        // Gives the pushed tracked-statistics setting time to apply before pushStats runs.
        Thread.sleep(300);
        core.pushStats();
        JsonObject stats = event("STATS");
        assertEquals(1, stats.getAsJsonArray("players").size());
        assertEquals(1, stats.get("playerCount").getAsInt());
        String players = event("STATISTICS").getAsJsonArray("players").toString();
        assertTrue(players.contains("\"mined/minecraft:stone\":42") && players.contains("\"mined/minecraft:stone\":7"), players);
        assertFalse(players.contains(BOT));
    }

    @Test
    void inGameBansAndPardonsNameTheirIssuer() throws Exception {
        MadsiCore core = connected();
        // As the assertions show, a name and UUID give a player issuer, the third flag gives
        // console, and the fourth gives command_block.
        core.onMcBan(ALEX, "Alex", "griefing", MadsiCore.BanSender.of("Mod", BOT, false, false));
        JsonObject ban = event("MC_BAN");
        assertEquals("griefing", ban.get("reason").getAsString());
        assertEquals("player", ban.getAsJsonObject("issuer").get("kind").getAsString());
        core.onMcBan(ALEX, "Alex", null, MadsiCore.BanSender.of(null, null, true, false));
        assertEquals("console", event("MC_BAN").getAsJsonObject("issuer").get("kind").getAsString());
        core.onMcUnban(ALEX, "Alex", MadsiCore.BanSender.of(null, null, false, true));
        assertEquals("command_block", event("MC_UNBAN").getAsJsonObject("issuer").get("kind").getAsString());

        // begin and end sit in try/finally so the guard is cleared even if the call throws. The
        // next MC_BAN read must be grim's, which shows the guarded ban sent nothing.
        ModerationGuard.begin();   // Madsi's own ban echoes back through the hook: not reported
        try {
            core.onMcBan(ALEX, "Alex", "self", MadsiCore.BanSender.ofEntry("Madsi"));
        } finally {
            ModerationGuard.end();
        }
        // The recorded punishment makes anticheatBan return an ANTICHEAT sender named after grim,
        // so the ban that follows is reported with grim as its issuer.
        core.onAnticheatPunish("grim", ALEX, "Alex", "Reach", "ban Alex cheating");
        MadsiCore.BanSender sender = core.anticheatBan(ALEX);
        assertEquals(MadsiCore.Issuer.ANTICHEAT, sender.kind());
        core.onMcBan(ALEX, "Alex", "cheating", sender);
        JsonObject byGrim = event("MC_BAN");
        assertEquals("cheating", byGrim.get("reason").getAsString());
        assertEquals("grim", byGrim.getAsJsonObject("issuer").get("name").getAsString());
    }

    @Test
    void anticheatFlagsAndPunishmentsAreRelayedAsSet() throws Exception {
        MadsiCore core = connected();
        // This flag comes before the relay is enabled and is not sent. After the settings arrive,
        // Speed at 3 is below flagMinVl 5 and is dropped, so the first alert seen is Reach at 6.
        core.onAnticheatFlag("grim", ALEX, "Alex", "Reach", 9);   // relay off until the dashboard says
        gw.say("{\"op\":11,\"d\":{\"anticheat\":{\"enabled\":true,\"flagMinVl\":5,\"punishments\":true}}}");
        Thread.sleep(300);
        core.onAnticheatFlag("grim", ALEX, "Alex", "Speed", 3);
        core.onAnticheatFlag("grim", ALEX, "Alex", "Reach", 6);
        JsonObject flag = event("ANTICHEAT_ALERT");
        assertEquals("Reach", flag.get("check").getAsString());
        assertEquals(6.0, flag.get("vl").getAsDouble());
        core.onAnticheatPunish("grim", ALEX, "Alex", "Reach", "kick Alex");
        assertEquals("kick Alex", event("ANTICHEAT_ALERT").get("command").getAsString());
    }

    // ---- bans, ledgers and console lines ----

    @Test
    void bansWaitInTheOutboxAcrossARestart() throws Exception {
        MadsiCore offline = core("", true);
        // With no token the core is offline. The ban is written to the outbox file, while the chat
        // line is not kept.
        offline.onMcBan(ALEX, "Alex", "griefing", MadsiCore.BanSender.of(null, null, true, false));
        offline.onPlayerChat(ALEX, "Alex", "not kept", false, false);
        Path outbox = dir.resolve(OutboundQueue.OUTBOX);
        assertTrue(Files.readString(outbox).contains("MC_BAN"));
        offline.onServerStopping(true, false);

        connected();
        // The second core, with a token, replays the stored ban, and the outbox file is removed
        // once it has been delivered.
        assertEquals("griefing", event("MC_BAN").get("reason").getAsString());
        await(() -> !Files.exists(outbox));
    }

    @Test
    void aTimedBanRecheckDropsMadsisOwnershipOnceItIsReplaced() throws Exception {
        MadsiCore core = core(TOKEN, false);
        server.madsiBans.add(ALEX);
        // The core is never started; recheckBan decides by whether the adapter still lists the
        // UUID among its bans.
        core.banLedger().add(ALEX, null);
        core.recheckBan(ALEX);
        Thread.sleep(200);
        assertTrue(core.banLedger().owns(ALEX));
        server.madsiBans.remove(ALEX);   // the timed ban took the entry's place
        // The adapter no longer lists ALEX, so the recheck drops the ledger's ownership.
        core.recheckBan(ALEX);
        await(() -> !core.banLedger().owns(ALEX));
    }

    @Test
    void linesLoseSecretsAndAreClampedWhole() throws Exception {
        core("site-token-xyz", false);
        // The configured token is masked wherever it appears, while the literal placeholder
        // "<token>" is left alone.
        assertEquals("token=*** ok", MadsiCore.redactSensitive("token=site-token-xyz ok"));
        assertEquals("madsi setup <token>", MadsiCore.redactSensitive("madsi setup <token>"));
        // A limit of 3 would cut the two-unit emoji in half, so the whole emoji is dropped and
        // "ab" remains.
        assertEquals("ab", MadsiCore.clamp("ab\uD83D\uDE00", 3));
        assertEquals("abc", MadsiCore.clamp("abc", 3));
    }

    /** The /madsi tree as ModdedCommands registers it, with replies kept as "COLOR text". */
    CommandDispatcher<PlayerRef> dispatcher(MadsiCore core, List<String> replies) {
        CommandDispatcher<PlayerRef> d = new CommandDispatcher<>();
        // The platform permits every command, lists only Bob as a player name, and records each
        // reply as colour, space, message, for example "RED [Madsi] …".
        d.register(CommandTree.build(() -> core, new CommandTree.Platform<PlayerRef>() {
            public PlayerRef typedBy(PlayerRef source) { return source; }
            public void reply(PlayerRef source, String message, CommandTree.Color color) { replies.add(color + " " + message); }
            public boolean permits(PlayerRef source, CommandTree.Perm perm) { return true; }
            public Collection<String> playerNames(PlayerRef source) { return List.of("Bob"); }
        }));
        return d;
    }
}
