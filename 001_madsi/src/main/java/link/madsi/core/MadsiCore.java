/*
 * Links a game server to a dashboard over a WebSocket, turning game activity into JSON events and
 * passing dashboard requests and commands to the router. The constructor wires the config, the
 * platform adapter, an outbound queue persisted under the game folder, the ban and whitelist
 * ledgers and the console forwarder. onServerStarted then starts timers on one daemon thread and
 * dials. Incoming frames pass through handleMessage and dispatch: HELLO prompts AUTHENTICATE,
 * AUTH_OK marks the client authenticated, starts the heartbeat and drains held events, and REQUEST
 * and COMMAND reach the router only on an authenticated client. Game hooks call emit, which sends
 * at once when authenticated and otherwise queues. onServerStopping shuts the timers down for
 * good, so it has to be the last call.
 */
package link.madsi.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import link.madsi.core.chat.ChatRender;
import link.madsi.core.console.ConsoleForwarder;
import link.madsi.core.console.SetupTokenMask;
import link.madsi.core.launch.LaunchSetup;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.platform.PlayerMode;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.platform.ServerStats;
import link.madsi.core.stats.StatFileReader;
import link.madsi.core.world.WorldFiles;
import link.madsi.core.world.WorldStore;
import link.madsi.core.world.WorldSwap;
import link.madsi.core.ws.MadsiWSClient;
import link.madsi.core.ws.Opcodes;
import link.madsi.core.ws.OutboundQueue;
import link.madsi.core.ws.ReconnectManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The hub: holds the config, the platform and the dashboard connection, turns what happens in the
 * game into events, and hands dashboard requests and commands to the {@link RequestRouter}.
 */
public class MadsiCore {
    /**
     * Shared logger; messages here add the "[Madsi]" prefix themselves.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger("madsi");
    private static final Gson GSON = new Gson();
    /** Heartbeat period when HELLO names none. */
    private static final long DEFAULT_HEARTBEAT_MS = 30_000;
    /**
     * Period of the fixed-delay drain task started in onServerStarted.
     */
    private static final long DRAIN_EVERY_MS = 1_000;
    /**
     * Passed to drainTo as its cap for a single drain pass.
     */
    private static final int DRAIN_MAX = 50;
    /** Stats files read per push while a sweep runs. */
    private static final int STATS_BATCH = 100;
    /** The rest of a {@code madsi setup} line: the token is a greedy string, spaces included. */
    private static final Pattern SETUP = Pattern.compile("(/?madsi\\s+setup\\s+)(?!\\*\\*\\*|<token>)[^\\r\\n]+",
            Pattern.CASE_INSENSITIVE);
    /** The configured token, so no line that carries it leaves; static because redaction is. */
    private static volatile String knownToken = "";

    /** Who issued an in-game ban or pardon. */
    public enum Issuer { PLAYER, CONSOLE, COMMAND_BLOCK, ANTICHEAT, MADSI, OTHER }

    /** An issuer with the name, uuid and source text known about it (each may be null). */
    public record BanSender(Issuer kind, String name, String uuid, String source) {
        /**
         * A known name or uuid makes the sender a player, whatever the flags say. Otherwise
         * console wins over command block, so of(null, null, true, true) gives CONSOLE. Source is
         * left null.
         */
        public static BanSender of(String name, String uuid, boolean console, boolean commandBlock) {
            Issuer kind = uuid != null || name != null ? Issuer.PLAYER
                    : console ? Issuer.CONSOLE : commandBlock ? Issuer.COMMAND_BLOCK : Issuer.OTHER;
            return new BanSender(kind, name, uuid, null);
        }

        /** Classifies a ban list entry's source text: vanilla's console names, Madsi's own, else other. */
        public static BanSender ofEntry(String source) {
            // A null source is classified as empty and comes out OTHER, but the record keeps the
            // original value. The three console names match case-insensitively, while "Madsi" must
            // match exactly.
            String s = source == null ? "" : source.trim();
            Issuer kind = s.equalsIgnoreCase("Server") || s.equalsIgnoreCase("Rcon") || s.equalsIgnoreCase("Console")
                    ? Issuer.CONSOLE : s.equals("Madsi") ? Issuer.MADSI : Issuer.OTHER;
            return new BanSender(kind, null, null, source);
        }

        /**
         * Null fields are left out rather than written as JSON null.
         */
        JsonObject toJson() {
            JsonObject o = new JsonObject();
            // The kind is lowercased with the ROOT locale, so COMMAND_BLOCK becomes
            // "command_block" under any default locale.
            o.addProperty("kind", kind.name().toLowerCase(java.util.Locale.ROOT));
            if (name != null) o.addProperty("name", name);
            if (uuid != null) o.addProperty("uuid", uuid);
            if (source != null) o.addProperty("source", source);
            return o;
        }
    }

    /** A dashboard rank: the chat prefix ({@code §} codes) and whether the name takes its style. */
    public record Rank(String prefix, boolean nameInPrefixStyle) {}

    private final MadsiConfig config;
    private final PlatformAdapter adapter;
    private final RequestRouter router;
    /**
     * Holds events while no authenticated client exists; it also applies the whisper budget
     * through trySpend.
     */
    private final OutboundQueue queue = new OutboundQueue();
    private final BanLedger banLedger;
    private final WhitelistLedger whitelistLedger;
    /**
     * Filters anticheat flags and remembers recent punishments, so a following ban can be
     * attributed.
     */
    private final AnticheatRelay relay = new AnticheatRelay();
    private final ConsoleForwarder forwarder;
    /**
     * A single thread runs drain, heartbeat, stats pushes and ban rechecks one after another, so
     * none of them overlap. It is a daemon, so it does not hold the JVM open.
     */
    private final ScheduledExecutorService timers = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Madsi-Core");
        t.setDaemon(true);
        return t;
    });

    /**
     * The only client whose callbacks count; handleMessage, onSocketClose and the heartbeat task
     * ignore any other.
     */
    private volatile MadsiWSClient current;
    /**
     * Replaced on each connect; shut down in connect and on stop.
     */
    private ReconnectManager reconnects;
    /**
     * Set once, in onServerStopping; connect and scheduleStats do nothing afterwards.
     */
    private volatile boolean stopping;
    private ScheduledFuture<?> heartbeat;
    private ScheduledFuture<?> statsTimer;
    /**
     * Taken from HELLO with a floor of one second; it applies from the next startHeartbeat.
     */
    private volatile long heartbeatMs = DEFAULT_HEARTBEAT_MS;
    /**
     * Set true by HEARTBEAT_ACK and when a heartbeat starts, and set false each time a beat goes
     * out.
     */
    private volatile boolean heartbeatAcked = true;
    /** The last close and the last refusal, for the status line. */
    private volatile int lastCloseCode = -1;
    /**
     * Both close fields are cleared on AUTH_OK; connectionStatus reads them.
     */
    private volatile String lastCloseReason;
    /**
     * Cleared on AUTH_OK and by setupAndConnect, so a stale refusal does not linger in the status.
     */
    private volatile String authFailReason;
    /** The player who ran {@code /madsi setup}, told how it went. */
    private volatile String setupPlayer;
    /**
     * Sent as "address" in the next AUTHENTICATE once it is known.
     */
    private volatile String loginHost;

    // Kept from the dashboard (SETTINGS_SYNC).
    private final Map<String, Rank> ranks = new ConcurrentHashMap<>();
    /**
     * Null when the dashboard sends null or a blank message.
     */
    private volatile String whitelistMessage;
    /**
     * An immutable list; a new one resets the statistics cursor.
     */
    private volatile List<String> trackedStatistics = List.of();
    private volatile String managedPrefix;

    /**
     * UUIDs of players who joined as bots; they are kept out of STATS and statistics and removed
     * on leave.
     */
    private final Set<String> bots = ConcurrentHashMap.newKeySet();
    /**
     * File name mapped to the added name, as the router notes them.
     */
    private final Map<String, String> stagedMods = new ConcurrentHashMap<>();
    private final Map<String, String> pendingRemovals = new ConcurrentHashMap<>();
    /**
     * Time of the last accepted STATISTICS push; it gates delta reads and is reset on AUTH_OK.
     */
    private volatile long lastStatisticsAt;
    /**
     * Resume point of a statistics sweep; non-null while a sweep is still going.
     */
    private volatile String statisticsCursor;

    /**
     * The router is built last because it receives this object. The forwarder sends only when the
     * bot takes "console" and the config allows it, and its sender reports false when there is no
     * client.
     */
    public MadsiCore(MadsiConfig config, PlatformAdapter platform) {
        this.config = config;
        this.adapter = platform;
        // The static token is shared by redaction, so the last core constructed sets it; null
        // becomes empty.
        knownToken = config.getToken() == null ? "" : config.getToken();
        Path root = gameDir();
        // Queued events are written under the game folder, so they outlive a restart.
        queue.persistTo(root.resolve(OutboundQueue.OUTBOX));
        // The ledger is given a way to read the platform's current Madsi bans when it loads.
        this.banLedger = BanLedger.load(root, platform::madsiBans);
        this.whitelistLedger = new WhitelistLedger(root.resolve("config/madsi-whitelist.json"));
        this.forwarder = new ConsoleForwarder(
                () -> botSupports("console") && config.isAllowConsole(),
                lines -> {
                    JsonObject d = new JsonObject();
                    JsonArray array = new JsonArray();
                    lines.forEach(array::add);
                    d.add("lines", array);
                    MadsiWSClient c = current;
                    return c != null && c.sendEvent("CONSOLE", d);
                });
        this.router = new RequestRouter(this);
    }

    // ---- statics ----------------------------------------------------------------------------

    /**
     * Recovers what an earlier run left pending, before any world loads: masks the setup token in
     * the log, drops half-written backups, finishes a cut-off reset or restore and an interrupted
     * world switch. {@code root} is the server folder, {@code stateDir} where Madsi keeps its
     * state (the same folder on modded servers); {@code packApplied} is PackInstaller's result.
     */
    public static void recoverAtBoot(Path root, Path stateDir, boolean packApplied) {
        // The mask goes in first, so later log lines are covered. Half-written backups are dropped
        // before pending changes are applied, and then any world switch runs. A RuntimeException
        // is logged, so the boot goes on.
        SetupTokenMask.install();
        if (packApplied) LOGGER.info("[Madsi] The staged modpack went in; it loads at the next start.");
        try {
            WorldStore.dropPartials(stateDir);
            if (WorldStore.applyPending(stateDir, true))
                LOGGER.warn("[Madsi] A world change left from the last stop was finished; restart the server to load it.");
            WorldSwap.run(root, true);
        } catch (RuntimeException e) {
            LOGGER.error("[Madsi] Couldn't finish what the last run left pending: {}", e.toString());
        }
    }

    /** At most {@code max} characters, never splitting a surrogate pair. */
    public static String clamp(String text, int max) {
        // Null comes back as null. With max 5 and a high surrogate at index 4, the cut moves to 4,
        // so the pair is dropped whole.
        if (text == null || text.length() <= max) return text;
        int end = max;
        if (end > 0 && Character.isHighSurrogate(text.charAt(end - 1))) end--;
        return text.substring(0, end);
    }

    /** The line with a {@code madsi setup} argument and the configured token masked. */
    public static String redactSensitive(String text) {
        // A token shorter than four characters is not replaced, so a very short token masks
        // nothing.
        if (text == null) return null;
        String out = SETUP.matcher(text).replaceAll("$1***");
        String token = knownToken;
        if (token != null && token.length() >= 4) out = out.replace(token, "***");
        return out;
    }

    // ---- accessors ----------------------------------------------------------------------------

    public MadsiConfig getConfig() { return config; }

    public PlatformAdapter getAdapter() { return adapter; }

    public boolean isModInstallAllowed() { return config.isAllowModInstall(); }

    public void noteStagedMod(String fileName, String addedName) { stagedMods.put(fileName, addedName); }

    public void notePendingRemoval(String modId, String reason) { pendingRemovals.put(modId, reason); }

    public void clearPendingRemoval(String modId) { pendingRemovals.remove(modId); }

    Map<String, String> stagedMods() { return Collections.unmodifiableMap(stagedMods); }

    Map<String, String> pendingRemovals() { return Collections.unmodifiableMap(pendingRemovals); }

    BanLedger banLedger() { return banLedger; }

    WhitelistLedger whitelistLedger() { return whitelistLedger; }

    /**
     * Absolute and normalized, so paths resolved from it and compared against it agree.
     */
    Path gameDir() { return adapter.gameDir().toAbsolutePath().normalize(); }

    String userAgent() { return "madsi-mod/" + adapter.modVersion() + " (madsi.link)"; }

    /** The managed tag/team prefix from the dashboard, or null. */
    String managedPrefix() { return managedPrefix; }

    /** Sends a whole frame on the current authenticated client; false when there is none. */
    boolean send(JsonObject frame) {
        // Also false when sendJson reports a failure.
        MadsiWSClient c = current;
        return c != null && c.isAuthenticated() && c.sendJson(frame);
    }

    // ---- lifecycle ----------------------------------------------------------------------------

    public void onServerStarted() {
        // Launch bookkeeping and the failed-start alert come first. Then the router's start duties
        // run, with a failure logged and not fatal, followed by the forwarder, the stats timer and
        // the drain timer, and dialing comes last.
        Path root = gameDir();
        LaunchSetup.markBooted(root);
        LaunchSetup.refreshLauncher(root);
        Path world = adapter.worldDir();
        // Records the folder that holds the world folder.
        if (world != null) WorldFiles.recordContainer(root, world.toAbsolutePath().normalize().getParent());
        Properties failed = LaunchSetup.takeFailedAlert(root);
        if (failed != null) {
            // Example: the message reads "...world X failed and was rolled back to Y." when
            // rolledBack is "true", and otherwise ends after "failed".
            adapter.notifyOps("[Madsi] The last start of world " + failed.getProperty("world", "?")
                    + " failed" + ("true".equals(failed.getProperty("rolledBack")) ? " and was rolled back to "
                    + failed.getProperty("back", "the previous world") : "") + ". See .madsi/launch for its log.", true);
        }
        try {
            router.started();
        } catch (RuntimeException e) {
            LOGGER.error("[Madsi] A start duty failed: {}", e.toString());
        }
        forwarder.start();
        scheduleStats();
        // A fixed delay means a slow drain pushes the next run back instead of stacking runs.
        timers.scheduleWithFixedDelay(this::drain, DRAIN_EVERY_MS, DRAIN_EVERY_MS, TimeUnit.MILLISECONDS);
        connect();
    }

    /**
     * The server is stopping. {@code wholeServer} is true when the server itself stops (always on
     * modded); {@code crashed} when it stops while still marked running, i.e. not by /stop.
     */
    public void onServerStopping(boolean wholeServer, boolean crashed) {
        // Repeated calls, for example from both a world stop and a server stop, do nothing after
        // the first.
        if (stopping) return;
        stopping = true;
        try {
            router.stopping();
        } catch (RuntimeException e) {
            LOGGER.warn("[Madsi] Stopping the world jobs failed: {}", e.toString());
        }
        forwarder.stop();
        // shutdownNow cancels the heartbeat, stats and drain tasks. Later attempts to schedule
        // throw RejectedExecutionException, which those callers swallow.
        timers.shutdownNow();
        whitelistLedger.flush();
        // The manager is shut down before the close, so the close below is not re-dialed.
        if (reconnects != null) reconnects.shutdown();
        MadsiWSClient c = current;
        if (c != null) {
            JsonObject d = new JsonObject();
            // "stopping" when the whole server stops, and "reload" otherwise.
            d.addProperty("reason", wholeServer ? "stopping" : "reload");
            d.addProperty("crashed", crashed);
            JsonObject frame = frame(Opcodes.GOING_AWAY, null, d);
            c.sendJson(frame);
            // 1001 is the WebSocket "going away" close code.
            c.close(1001, "server stopping");
        }
    }

    // ---- connection ---------------------------------------------------------------------------

    /** Dials the gateway with the configured token; does nothing without one. */
    private synchronized void connect() {
        // Synchronized with the heartbeat and stats schedulers, so two dials cannot interleave
        // their swap of client and manager.
        if (stopping) return;
        String token = config.getToken();
        if (token == null || token.isBlank()) {
            LOGGER.info("[Madsi] Not set up yet: run /madsi setup <token> with the token from the dashboard.");
            return;
        }
        // Captured before newClient, because newClient overwrites current.
        MadsiWSClient previous = current;
        MadsiWSClient client;
        try {
            client = newClient();
        } catch (IllegalArgumentException e) {
            LOGGER.error("[Madsi] The wsUrl in config/madsi.json is not a valid URL: {}", config.getWsUrl());
            return;
        }
        // A fresh manager dials at once: the old one's pending re-dial (or refusal hold) is dropped,
        // and a socket it still holds no longer counts.
        if (reconnects != null) reconnects.shutdown();
        // Because current already points to the new client, the old socket's close callback is
        // ignored.
        if (previous != null && !previous.isClosed()) previous.close(1000, "reconnect");
        // newClient is the factory for re-dials, so each re-dial also becomes current.
        reconnects = new ReconnectManager(client, this::newClient);
        reconnects.connect(client);
    }

    /** A fresh client for the configured URL, recorded as the current one. */
    private MadsiWSClient newClient() {
        // URI.create throws IllegalArgumentException on a malformed URL, and connect catches it.
        MadsiWSClient client = new MadsiWSClient(URI.create(config.getWsUrl()), this);
        current = client;
        return client;
    }

    public boolean isConnected() {
        MadsiWSClient c = current;
        return c != null && c.isAuthenticated();
    }

    /**
     * Checks run in order: no token, authenticated, refused, closed at least once, and otherwise
     * still connecting. Example: code 1000 with a blank reason gives "reconnecting (last close
     * 1000)".
     */
    public String connectionStatus() {
        String token = config.getToken();
        if (token == null || token.isBlank()) return "not set up (run /madsi setup <token>)";
        if (isConnected()) return "connected";
        if (authFailReason != null) return "token refused: " + authFailReason;
        if (lastCloseCode >= 0 || lastCloseReason != null)
            return "reconnecting (last close " + lastCloseCode
                    + (lastCloseReason == null || lastCloseReason.isBlank() ? "" : ": " + lastCloseReason) + ")";
        return "connecting";
    }

    /** Deliberately drops the socket and dials again. */
    public void reconnect() {
        // Without an open socket or a manager, it dials fresh. Otherwise the manager is told the
        // close is manual, and the re-dial follows the close callback.
        MadsiWSClient c = current;
        ReconnectManager manager = reconnects;
        if (c == null || manager == null || !c.isOpen()) {
            connect();
            return;
        }
        manager.noteManualClose();
        c.close(1000, "reconnect");
    }

    /** Saves the token from {@code /madsi setup} and (re)connects with it. */
    public void setupAndConnect(String token, String uuidOrNull) {
        // The token is saved and used for redaction before dialing. The player's uuid is kept so
        // that AUTH_OK or AUTH_FAIL can tell them once.
        config.setToken(token);
        knownToken = token;
        config.saveToken();
        authFailReason = null;
        setupPlayer = uuidOrNull;
        connect();
    }

    /** Whether the connected bot takes {@code capability}; false when not authenticated. */
    public boolean botSupports(String capability) {
        MadsiWSClient c = current;
        return c != null && c.isAuthenticated() && c.botSupports(capability);
    }

    public void onSocketOpen(MadsiWSClient client) {
        LOGGER.debug("[Madsi] Socket open; waiting for HELLO");
    }

    public void onSocketClose(MadsiWSClient client, int code, String reason) {
        // Callbacks from a replaced client are dropped, so they cannot stop the live heartbeat or
        // count as failures.
        if (client != current) return;
        stopHeartbeat();
        lastCloseCode = code;
        lastCloseReason = reason;
        // Failures are not recorded while stopping, so no re-dial is scheduled.
        if (!stopping && reconnects != null) reconnects.recordFailure(code, reason);
    }

    public void onSocketError(Exception e) {
        LOGGER.debug("[Madsi] Socket error: {}", e.toString());
    }

    public void handleMessage(MadsiWSClient client, String text) {
        // Frames from a replaced client are ignored.
        if (client != current) return;
        JsonObject msg;
        try {
            // Invalid JSON and non-object JSON both throw here and are dropped.
            msg = JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException e) {
            LOGGER.debug("[Madsi] Ignored a frame that is not a JSON object");
            return;
        }
        try {
            // Handler errors are logged, so one bad frame does not escape the socket callback.
            dispatch(client, msg);
        } catch (RuntimeException e) {
            LOGGER.warn("[Madsi] Couldn't handle a frame from the dashboard: {}", e.toString());
        }
    }

    private void dispatch(MadsiWSClient client, JsonObject msg) {
        // A missing op becomes -1, which falls to the default branch.
        int op = msg.has("op") ? msg.get("op").getAsInt() : -1;
        String id = msg.has("id") && !msg.get("id").isJsonNull() ? msg.get("id").getAsString() : null;
        String type = msg.has("t") && !msg.get("t").isJsonNull() ? msg.get("t").getAsString() : null;
        // An absent or non-object "d" becomes an empty object, so handlers can call has() without
        // null checks.
        JsonObject d = msg.has("d") && msg.get("d").isJsonObject() ? msg.getAsJsonObject("d") : new JsonObject();
        switch (op) {
            case Opcodes.HELLO -> onHello(client, d);
            case Opcodes.AUTH_OK -> onAuthOk(client, d);
            case Opcodes.AUTH_FAIL -> onAuthFail(d);
            case Opcodes.HEARTBEAT_ACK -> heartbeatAcked = true;
            // Dashboard heartbeats are answered even before authentication.
            case Opcodes.HEARTBEAT -> client.sendJson(frame(Opcodes.HEARTBEAT_ACK, null, null));
            // REQUEST and COMMAND are dropped silently until AUTH_OK.
            case Opcodes.REQUEST -> { if (client.isAuthenticated()) router.onRequest(id, type, d); }
            case Opcodes.COMMAND -> { if (client.isAuthenticated()) router.onCommand(id, type, d); }
            case Opcodes.SETTINGS_SYNC -> applySettings(d);
            case Opcodes.GOING_AWAY -> onGoingAway(d);
            default -> LOGGER.debug("[Madsi] Ignored op {}", op);
        }
    }

    private void onHello(MadsiWSClient client, JsonObject d) {
        // The floor keeps the interval at one second or more: 200 becomes 1000.
        if (d.has("heartbeatIntervalMs")) heartbeatMs = Math.max(1_000, d.get("heartbeatIntervalMs").getAsLong());
        // A repeated HELLO only updates the interval; AUTHENTICATE goes out once per client.
        if (client.hasSentAuth()) return;
        client.markAuthSent();
        JsonObject auth = new JsonObject();
        auth.addProperty("token", config.getToken());
        auth.addProperty("protocolVersion", 1);
        auth.add("capabilities", strings(adapter.capabilities()));
        auth.add("unavailable", strings(adapter.unavailableFeatures()));
        auth.addProperty("platform", adapter.platformName());
        auth.addProperty("mcVersion", adapter.mcVersion());
        auth.addProperty("modVersion", adapter.modVersion());
        auth.addProperty("onlineMode", adapter.isOnlineMode());
        auth.addProperty("proxyForwarding", adapter.proxyForwarding());
        auth.addProperty("host", HostHints.detect());
        auth.add("anticheats", strings(adapter.anticheats()));
        if (loginHost != null) auth.addProperty("address", loginHost);
        client.sendJson(frame(Opcodes.AUTHENTICATE, null, auth));
    }

    /**
     * Capabilities are set before the authenticated flag, so botSupports and emit never see an
     * authenticated client without them. The drain comes last, to flush what was held.
     */
    private void onAuthOk(MadsiWSClient client, JsonObject d) {
        List<String> caps = new ArrayList<>();
        if (d.has("capabilities") && d.get("capabilities").isJsonArray())
            for (JsonElement e : d.getAsJsonArray("capabilities")) caps.add(e.getAsString());
        client.setBotCapabilities(caps);
        if (d.has("protocolVersion")) client.setBotProtocolVersion(d.get("protocolVersion").getAsInt());
        client.setAuthenticated(true);
        authFailReason = null;
        lastCloseCode = -1;
        lastCloseReason = null;
        // The statistics sweep and delta restart for each new session.
        statisticsCursor = "";
        lastStatisticsAt = 0;
        if (reconnects != null) reconnects.notifyConnected();
        LOGGER.info("[Madsi] Connected to the dashboard.");
        // Read and cleared, so the setup player is told only once.
        String who = setupPlayer;
        setupPlayer = null;
        if (who != null) adapter.runOnMainThread(() -> adapter.notifyPlayer(who, "Madsi is connected to the dashboard.", false));
        startHeartbeat(client);
        drain();
    }

    private void onAuthFail(JsonObject d) {
        // A missing reason is reported as "refused".
        String reason = d.has("reason") ? d.get("reason").getAsString() : "refused";
        authFailReason = reason;
        LOGGER.warn("[Madsi] The dashboard refused the token: {}", reason);
        String who = setupPlayer;
        setupPlayer = null;
        if (who != null) adapter.runOnMainThread(() -> adapter.notifyPlayer(who, "The dashboard refused the token: " + reason, true));
    }

    private void onGoingAway(JsonObject d) {
        // Ignored before the first connect has made a manager.
        if (reconnects == null) return;
        if (d.has("reconnectInMs")) reconnects.notePlannedRestart(d.get("reconnectInMs").getAsLong());
        if (d.has("outageMs")) reconnects.noteAnnouncedOutage(d.get("outageMs").getAsLong());
    }

    /**
     * The first beat goes out one interval after start. If a beat is still unanswered at the next
     * tick, the socket is dropped, so with 30 s a dead link closes 30 to 60 s after the last
     * answer.
     */
    private synchronized void startHeartbeat(MadsiWSClient client) {
        stopHeartbeat();
        heartbeatAcked = true;
        long every = heartbeatMs;
        try {
            heartbeat = timers.scheduleAtFixedRate(() -> {
                // Does nothing for a replaced or closed client.
                if (client != current || !client.isOpen()) return;
                if (!heartbeatAcked) {
                    // The last beat went unanswered: the link is dead, the re-dial follows the close.
                    LOGGER.debug("[Madsi] No heartbeat answer; dropping the socket");
                    // Code 1006 marks an abnormal close; onSocketClose then records the failure
                    // for the re-dial.
                    client.closeConnection(1006, "heartbeat timeout");
                    return;
                }
                heartbeatAcked = false;
                client.sendJson(frame(Opcodes.HEARTBEAT, null, null));
            }, every, every, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // stopping
        }
    }

    private synchronized void stopHeartbeat() {
        // A beat already running is not interrupted.
        if (heartbeat != null) heartbeat.cancel(false);
        heartbeat = null;
    }

    /** Applies the dashboard's settings; only the keys present change anything. */
    private void applySettings(JsonObject d) {
        Integer interval = d.has("statsPushIntervalSeconds") ? d.get("statsPushIntervalSeconds").getAsInt() : null;
        Boolean check = d.has("checkForUpdates") ? d.get("checkForUpdates").getAsBoolean() : null;
        Boolean auto = d.has("autoUpdate") ? d.get("autoUpdate").getAsBoolean() : null;
        int before = config.getStatsPushIntervalSeconds();
        // The stats timer is rescheduled only when applyDashboard reports a change and the
        // interval actually moved.
        if (config.applyDashboard(interval, check, auto) && config.getStatsPushIntervalSeconds() != before)
            scheduleStats();
        if (d.has("anticheat")) relay.apply(d.get("anticheat"));
        if (d.has("ranks") && d.get("ranks").isJsonObject()) {
            Map<String, Rank> next = new HashMap<>();
            for (Map.Entry<String, JsonElement> e : d.getAsJsonObject("ranks").entrySet()) {
                if (!e.getValue().isJsonObject()) continue;
                JsonObject r = e.getValue().getAsJsonObject();
                // A missing or null prefix becomes empty, and a missing style flag becomes false.
                String prefix = r.has("prefix") && !r.get("prefix").isJsonNull() ? r.get("prefix").getAsString() : "";
                boolean styled = r.has("nameInPrefixStyle") && r.get("nameInPrefixStyle").getAsBoolean();
                // Keys are lowercased to match the lookup in rankFor.
                next.put(e.getKey().toLowerCase(java.util.Locale.ROOT), new Rank(prefix, styled));
            }
            // The full rank map is replaced on each sync that carries "ranks"; ranks left out are
            // dropped.
            ranks.clear();
            ranks.putAll(next);
        }
        if (d.has("whitelistMessage"))
            whitelistMessage = d.get("whitelistMessage").isJsonNull() || d.get("whitelistMessage").getAsString().isBlank()
                    ? null : d.get("whitelistMessage").getAsString();
        if (d.has("trackedStatistics") && d.get("trackedStatistics").isJsonArray()) {
            List<String> fields = new ArrayList<>();
            for (JsonElement e : d.getAsJsonArray("trackedStatistics")) fields.add(e.getAsString());
            trackedStatistics = List.copyOf(fields);
            // New fields restart the sweep from the beginning.
            statisticsCursor = "";
        }
        if (d.has("managedPrefix"))
            managedPrefix = d.get("managedPrefix").isJsonNull() ? null : d.get("managedPrefix").getAsString();
    }

    private void drain() {
        MadsiWSClient c = current;
        // Skips work when there is no authenticated client or nothing is held.
        if (c == null || !c.isAuthenticated() || queue.size() == 0) return;
        try {
            // Exceptions are caught, because an escaped exception would stop later runs of a
            // fixed-delay task.
            queue.drainTo(c, DRAIN_MAX, System.currentTimeMillis());
        } catch (RuntimeException e) {
            LOGGER.debug("[Madsi] Drain failed: {}", e.toString());
        }
    }

    /** An event for the dashboard: sent now when connected (unless the bot lacks its capability), else held. */
    void emit(String capability, String type, JsonObject data) {
        MadsiWSClient c = current;
        if (c != null && c.isAuthenticated()) {
            // When authenticated but the bot lacks the capability, the event is dropped and not
            // queued.
            if (!c.botSupports(capability)) return;
            queue.sendNow(c, capability, type, data, System.currentTimeMillis());
        } else {
            // Held with its capability, so drainTo can send it after AUTH_OK.
            queue.offer(capability, type, data);
        }
    }

    // ---- stats --------------------------------------------------------------------------------

    private synchronized void scheduleStats() {
        // Synchronized with connect and the heartbeat scheduler. The old timer is cancelled first,
        // so only one push schedule runs.
        if (stopping) return;
        if (statsTimer != null) statsTimer.cancel(false);
        // Seconds to milliseconds: 60 becomes 60000, and the first push comes one full interval
        // after scheduling.
        long every = config.getStatsPushIntervalSeconds() * 1000L;
        try {
            statsTimer = timers.scheduleAtFixedRate(() -> {
                try {
                    // Caught so that one failed push does not cancel the schedule.
                    pushStats();
                } catch (RuntimeException e) {
                    LOGGER.debug("[Madsi] Stats push failed: {}", e.toString());
                }
            }, every, every, TimeUnit.MILLISECONDS);
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // stopping
        }
    }

    /** Sends the server snapshot and, where the bot takes it, the players' statistics. */
    void pushStats() {
        MadsiWSClient c = current;
        if (c == null || !c.isAuthenticated()) return;
        // The STATS snapshot and the STATISTICS push are separate, each gated by its own
        // capability.
        if (c.botSupports("stats_push")) {
            ServerStats stats = adapter.collectStats();
            JsonObject d = GSON.toJsonTree(stats).getAsJsonObject();
            JsonArray players = new JsonArray();
            for (PlayerRef p : stats.players()) {
                // Bots and vanished players are hidden, and playerCount counts only those shown.
                if (bots.contains(p.uuid()) || vanished(p.uuid())) continue;
                players.add(GSON.toJsonTree(p));
            }
            d.add("players", players);
            d.addProperty("playerCount", players.size());
            c.sendEvent("STATS", d);
        }
        List<String> fields = trackedStatistics;
        if (!c.botSupports("statistics") || fields.isEmpty()) return;
        Map<String, String> names = new HashMap<>();
        // Maps online uuids to names for the reader.
        for (PlayerRef p : adapter.onlinePlayers()) names.put(p.uuid(), p.name());
        Map<String, JsonObject> ctx = new HashMap<>();
        // Per-player context (game mode and op flag) for online players.
        for (Map.Entry<String, PlayerMode> e : adapter.onlineModes().entrySet()) {
            JsonObject o = new JsonObject();
            o.addProperty("gameMode", e.getValue().gameMode());
            o.addProperty("op", e.getValue().op());
            ctx.put(e.getKey(), o);
        }
        long now = System.currentTimeMillis();
        // Without "stats_delta", since stays 0, so the reader is not limited to changes.
        long since = c.botSupports("stats_delta") ? lastStatisticsAt : 0;
        StatFileReader.Collected got = StatFileReader.collect(adapter.statsDir(), adapter.advancementsDir(), fields,
                names, adapter.onlineStatValues(fields), ctx, new HashSet<>(bots), since, statisticsCursor, STATS_BATCH);
        JsonObject d = new JsonObject();
        d.add("players", got.players());
        d.add("fields", strings(fields));
        // True while sweptTo is non-null, meaning more batches follow.
        d.addProperty("sweeping", got.sweptTo() != null);
        if (c.sendEvent("STATISTICS", d)) {
            // The cursor and time advance only after a successful send, so a failed send repeats
            // the same batch.
            statisticsCursor = got.sweptTo();
            lastStatisticsAt = now;
        }
    }

    private boolean vanished(String uuid) {
        try {
            // An adapter failure counts as not vanished, so the player is still listed.
            return adapter.isVanished(uuid);
        } catch (RuntimeException e) {
            return false;
        }
    }

    // ---- players ------------------------------------------------------------------------------

    public void onServerAddress(String host) {
        // Only stored; it reaches the dashboard in the next AUTHENTICATE.
        loginHost = host;
    }

    public void onPlayerJoin(String uuid, String name, boolean bot) {
        // Recorded before the event, so stats pushes from then on skip the bot.
        if (bot) bots.add(uuid);
        JsonObject d = player(uuid, name);
        d.addProperty("bot", bot);
        emit("events", "PLAYER_JOIN", d);
    }

    public void onPlayerLeave(String uuid, String name) {
        JsonObject d = player(uuid, name);
        // remove returns whether the uuid was a bot, so the flag and the cleanup happen in one
        // step.
        d.addProperty("bot", bots.remove(uuid));
        emit("events", "PLAYER_LEAVE", d);
        // The router hears of the leave after the event is emitted.
        router.playerLeft();
    }

    public void onPlayerDeath(String uuid, String name, String message) {
        JsonObject d = player(uuid, name);
        d.addProperty("message", message);
        emit("events", "PLAYER_DEATH", d);
    }

    public void onPlayerAdvancement(String uuid, String name, String title, String description, String frame,
            String iconItem) {
        JsonObject d = player(uuid, name);
        d.addProperty("title", title);
        d.addProperty("description", description);
        d.addProperty("frame", frame);
        d.addProperty("icon", iconItem);
        emit("events", "PLAYER_ADVANCEMENT", d);
    }

    /** The player's dashboard rank, or null when unranked (vanilla chat then stays). */
    public Rank rankFor(String uuid) {
        // Lowercased to match the keys that applySettings stores.
        return uuid == null ? null : ranks.get(uuid.toLowerCase(java.util.Locale.ROOT));
    }

    public void onPlayerChat(String uuid, String name, String text, boolean emote, boolean vanished) {
        JsonObject d = player(uuid, name);
        d.addProperty("message", text);
        d.addProperty("emote", emote);
        d.addProperty("vanished", vanished);
        emit("chat", "PLAYER_CHAT", d);
    }

    /** Broadcasts a ranked player's message in place of vanilla's. */
    public void renderRankedChat(String uuid, String name, String text, boolean emote) {
        // With no rank the prefix is null, and the name style is off.
        Rank rank = rankFor(uuid);
        String prefix = rank == null ? null : rank.prefix();
        try {
            // An emote shows as "* name".
            adapter.broadcastRankedChat(ChatRender.build(emote ? "* " + name : name, text, prefix,
                    rank != null && rank.nameInPrefixStyle()));
        } catch (UnsupportedOperationException e) {
            // Platforms without ranked rendering fall back to plain chat on the main thread, with
            // an empty prefix when unranked.
            adapter.runOnMainThread(() -> adapter.broadcastChat(prefix == null ? "" : prefix, name, text));
        }
    }

    public void onCommandRun(String uuid, String name, String command) {
        JsonObject d = player(uuid, name);
        // Redacted, so a setup token typed as a command is not sent.
        d.addProperty("command", redactSensitive(command));
        emit("command_alerts", "COMMAND_RUN", d);
    }

    public void onLinkRequest(String uuid, String name, String code) {
        JsonObject d = player(uuid, name);
        if (code != null) d.addProperty("code", code);
        emit("account_link", "LINK_REQUEST", d);
    }

    public void onWhisperToggle(String uuid, String name, boolean off) {
        JsonObject d = player(uuid, name);
        d.addProperty("off", off);
        emit("whisper_toggle", "WHISPER_TOGGLE", d);
    }

    /** Sends a whisper to the dashboard; false only when the per-minute budget is spent. */
    public boolean onPlayerWhisper(String uuid, String name, String target, String message, boolean isReply) {
        // The budget is checked before anything is built. When it is spent, nothing is sent or
        // queued.
        long now = System.currentTimeMillis();
        if (!queue.trySpend("PLAYER_WHISPER", now)) return false;
        JsonObject d = player(uuid, name);
        d.addProperty("target", target);
        d.addProperty("message", message);
        d.addProperty("isReply", isReply);
        MadsiWSClient c = current;
        // Sent directly; if there is no client or the send fails, the whisper is queued under
        // "whisper" and true is still returned.
        if (c == null || !c.sendEvent("PLAYER_WHISPER", d)) queue.offer("whisper", "PLAYER_WHISPER", d);
        return true;
    }

    // ---- whitelist ----------------------------------------------------------------------------

    public String getWhitelistRejectMessage() {
        return whitelistMessage;
    }

    public void onWhitelistRemoved(String uuid) {
        // The ledger lets go of the removed uuid.
        whitelistLedger.release(uuid);
    }

    public void onWhitelistReloaded() {
        // The ledger keeps only uuids still on the reloaded whitelist.
        whitelistLedger.retainListed(adapter.whitelistedUuids());
    }

    // ---- moderation ---------------------------------------------------------------------------

    /** A timed ban is going in (the hook runs before the list holds it); ownership is rechecked after. */
    public void recheckBan(String uuid) {
        try {
            // The check goes through the timer thread back onto the main thread, so it runs after
            // the hook's ban has landed. If Madsi's ledger owns the uuid but Madsi's ban list no
            // longer holds it, ownership passes to the server.
            timers.execute(() -> adapter.runOnMainThread(() -> {
                if (banLedger.owns(uuid) && !adapter.madsiBans().contains(uuid)) {
                    banLedger.remove(uuid);
                    LOGGER.info("[Madsi] A timed ban replaced Madsi's ban of {}; it is the server's own now.", uuid);
                }
            }));
        } catch (java.util.concurrent.RejectedExecutionException ignored) {
            // stopping
        }
    }

    /** The anticheat that punished {@code uuid} just now, as an issuer, or null. */
    public BanSender anticheatBan(String uuid) {
        // Only a punishment the relay still counts as recent yields an issuer; the name and source
        // are both the anticheat's name.
        String by = relay.punishedBy(uuid, System.currentTimeMillis());
        return by == null ? null : new BanSender(Issuer.ANTICHEAT, by, null, by);
    }

    public void onMcBan(String uuid, String name, String reason, BanSender sender) {
        // Bans Madsi makes itself, under the self-op guard or with the "Madsi" source, are not
        // echoed back to the dashboard.
        if (ModerationGuard.isSelfOp() || sender.kind() == Issuer.MADSI) return;
        // The entry is the server's own from now on.
        banLedger.remove(uuid);
        JsonObject d = player(uuid, name);
        d.addProperty("reason", reason);
        d.add("issuer", sender.toJson());
        emit("moderation", "MC_BAN", d);
    }

    public void onMcUnban(String uuid, String name, BanSender sender) {
        // Any unban outside the self-op guard clears the ledger's ownership before it is reported.
        if (ModerationGuard.isSelfOp()) return;
        banLedger.remove(uuid);
        JsonObject d = player(uuid, name);
        d.add("issuer", sender.toJson());
        emit("moderation", "MC_UNBAN", d);
    }

    /** Alerts go under "moderation": the mod announces no anticheat capability, the settings opt in. */
    public void onAnticheatFlag(String source, String uuid, String name, String check, double vl) {
        // The relay decides by uuid, check, violation level and time whether the flag is
        // forwarded.
        if (!relay.passFlag(uuid, check, vl, System.currentTimeMillis())) return;
        JsonObject d = player(uuid, name);
        d.addProperty("source", source);
        d.addProperty("check", check);
        d.addProperty("vl", vl);
        emit("moderation", "ANTICHEAT_ALERT", d);
    }

    public void onAnticheatPunish(String source, String uuid, String name, String check, String command) {
        // The punishment is noted even when punishments are not relayed, so anticheatBan can still
        // attribute the ban that follows.
        relay.notePunished(uuid, source, System.currentTimeMillis());
        if (!relay.relaysPunishments()) return;
        JsonObject d = player(uuid, name);
        d.addProperty("source", source);
        d.addProperty("check", check);
        d.addProperty("command", command);
        emit("moderation", "ANTICHEAT_ALERT", d);
    }

    // ---- helpers ------------------------------------------------------------------------------

    private static JsonObject player(String uuid, String name) {
        JsonObject d = new JsonObject();
        d.addProperty("uuid", uuid);
        d.addProperty("name", name);
        return d;
    }

    private static JsonArray strings(java.util.Collection<String> values) {
        JsonArray array = new JsonArray();
        // Null gives an empty array.
        if (values != null) values.forEach(array::add);
        return array;
    }

    /**
     * "t" and "d" are left out when null, so a heartbeat frame carries only "op".
     */
    static JsonObject frame(int op, String type, JsonObject d) {
        JsonObject f = new JsonObject();
        f.addProperty("op", op);
        if (type != null) f.addProperty("t", type);
        if (d != null) f.add("d", d);
        return f;
    }
}
