/*
 * Routes the dashboard's REQUEST and COMMAND frames to the subsystem calls that answer them, and
 * turns each outcome or failure into a short reply. onRequest and onCommand choose an executor,
 * answer wraps the handler and maps exceptions to error words, and request or command first checks
 * the permission flags in MadsiConfig and then switches on the type. The field readers throw
 * IllegalArgumentException for a field that is missing or of the wrong kind, which answer turns
 * into "bad_request". Work that touches the platform goes through onServer, which hands the task
 * to the server thread and waits for it with a timeout. The cached serverThread is shared by these
 * calls.
 */
package link.madsi.core;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import link.madsi.core.config.ConfigService;
import link.madsi.core.launch.LaunchSetup;
import link.madsi.core.platform.DiscordSrvConfigs;
import link.madsi.core.platform.InstalledExtension;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.platform.PlayerMode;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.platform.PlayerTags;
import link.madsi.core.platform.TeamSpec;
import link.madsi.core.update.ModInstaller;
import link.madsi.core.update.ModLifecycle;
import link.madsi.core.update.PackInstaller;
import link.madsi.core.update.UpdateChecker;
import link.madsi.core.world.WorldProfiles;
import link.madsi.core.world.WorldStore;
import link.madsi.core.ws.Opcodes;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dashboard's REQUEST and COMMAND frames, dispatched to the subsystems that do the work. It
 * builds and owns the long-lived ConfigService, WorldStore, WorldProfiles and ModLifecycle; a
 * request's fields are the parameters of the method it reaches, under the same names.
 *
 * <p>Frames arrive on the socket thread; the work runs on one serial worker (so the chunks of an
 * upload keep their order), downloads on a pool of their own, and platform changes on the server
 * thread, waited for at most {@link #SERVER_WAIT_S} seconds. Replies go out through
 * {@code core.send}.
 */
final class RequestRouter {
    private static final Logger LOGGER = LoggerFactory.getLogger("madsi");
    /**
     * One shared Gson, used for toJsonTree on replies and fromJson for team specs and download
     * triples; Gson instances are safe to share across the worker and download threads.
     */
    private static final Gson GSON = new Gson();
    /** The largest window of a config file one reply carries, in characters. */
    private static final int MAX_CHUNK = 256 * 1024;
    /**
     * The wait bound in await, which covers both server-thread tasks and the whitelist ledger
     * flush; after 30 seconds without a result the caller gets NotRun, answered as "timeout".
     */
    private static final long SERVER_WAIT_S = 30;

    /**
     * Only these config types need config editing to be allowed; config_list, config_read and
     * config_schema stay open while it is off.
     */
    private static final Set<String> CONFIG_WRITES = Set.of("config_write", "config_patch", "config_set",
            "config_cancel_held");
    /**
     * These start with "world_" or "worlds_" but skip the world-management check in request, so
     * the lists can be read while management is off.
     */
    private static final Set<String> WORLD_LISTS = Set.of("world_list", "worlds_list");
    /** Requests that download before they answer, kept off the serial worker. */
    private static final Set<String> SLOW = Set.of("mod_install", "mod_add", "worlds_switch", "launcher_install");

    /** Refused or timed out on the server thread. */
    private static final class NotRun extends RuntimeException {
        /**
         * Suppression and stack traces are turned off, so throwing it costs little; answer turns
         * it into "timeout" and never logs it.
         */
        NotRun() {
            super("the server thread didn't run the task", null, false, false);
        }
    }

    private final MadsiCore core;
    private final MadsiConfig config;
    private final PlatformAdapter adapter;
    private final Path root;
    /**
     * Built in the constructor and kept for the router's whole life.
     */
    private final ConfigService configs;
    private final WorldProfiles profiles;
    private final WorldStore worlds;
    private final ModLifecycle mods;
    /**
     * Every request not in SLOW and every command runs here one after another, in the order
     * received, so one long task delays all that follow.
     */
    private final ExecutorService serial = Executors.newSingleThreadExecutor(daemon("Madsi-Requests"));
    /**
     * Adds a thread whenever slow requests overlap, so one slow download doesn't hold up another
     * or the serial worker.
     */
    private final ExecutorService slow = Executors.newCachedThreadPool(daemon("Madsi-Downloads"));
    /** The server thread, once a task has run there; work already on it runs directly. */
    private volatile Thread serverThread;

    /**
     * The fields are set in order because the lambdas below read adapter, root and config, and
     * worlds is built after profiles because it takes profiles::usesBackup.
     */
    RequestRouter(MadsiCore core) {
        this.core = core;
        this.config = core.getConfig();
        this.adapter = core.getAdapter();
        this.root = core.gameDir();
        // The console runner given to WorldProfiles and WorldStore runs the command on the server
        // thread; a refusal, a timeout or a failure gives null instead of an exception.
        Function<String, String> console = command -> {
            try {
                return onServer(() -> adapter.runConsoleCommand(command));
            } catch (RuntimeException failed) {
                return null; // no answer
            }
        };
        // Adapts the platform's config hooks to the interface ConfigService expects; every method
        // passes straight through to the adapter.
        ConfigService.Loader loader = new ConfigService.Loader() {
            @Override
            public Map<Path, String> owners() { return adapter.configOwners(); }

            @Override
            public Map<Path, String> documented() { return adapter.configDocs(); }

            @Override
            public JsonObject schema(Path file) { return adapter.configSchema(file); }

            @Override
            public JsonObject apply(Path file, JsonArray changes, boolean dryRun) {
                return adapter.applyConfigValues(file, changes, dryRun);
            }

            // The server counts as empty when the adapter reports no online players.
            @Override
            public boolean serverEmpty() { return adapter.onlinePlayers().isEmpty(); }
        };
        // ConfigService gets the roots supplier, the game directory, the platform's validator, the
        // loader, and a server-thread runner that returns null when onServer throws.
        this.configs = new ConfigService(adapter::configRoots, root, adapter.configValidator(), loader, task -> {
            try {
                return onServer(task);
            } catch (RuntimeException failed) {
                return null; // answered as "io"
            }
        });
        // The hooks read pack state from PackInstaller under the game directory, and read the
        // gateway origin and the mod-install permission from MadsiConfig.
        this.profiles = new WorldProfiles(adapter, console, new WorldProfiles.Hooks() {
            @Override
            public boolean packWriting(String id) { return PackInstaller.writing(root, id); }

            @Override
            public boolean livePack() { return PackInstaller.livePending(root); }

            @Override
            public String stagePack(JsonObject stage, Path packDir) {
                return PackInstaller.stage(root, stage, packDir, core.userAgent());
            }

            @Override
            public URI gateway() { return config.gatewayOrigin(); }

            @Override
            public boolean mayInstall() { return config.isAllowModInstall(); }
        });
        // The store asks the profiles whether a backup is still in use, and asks PackInstaller
        // whether a live pack is pending.
        this.worlds = new WorldStore(adapter, console, profiles::usesBackup, () -> PackInstaller.livePending(root));
        this.mods = new ModLifecycle(core);
    }

    /**
     * Daemon threads, so neither pool keeps the JVM running at shutdown; every thread a factory
     * makes carries the same name.
     */
    private static ThreadFactory daemon(String name) {
        return task -> {
            Thread thread = new Thread(task, name);
            thread.setDaemon(true);
            return thread;
        };
    }

    // --- Lifecycle ---

    /** The subsystems' duties once the server has started. */
    void started() {
        // One failing duty doesn't keep the others (or the hub's start) from running.
        for (Runnable duty : List.<Runnable>of(profiles::finishReplace, this::recordActive, mods::runPending,
                // Held patches are kept only while config editing is allowed; the server is empty now.
                () -> configs.resumeHeld(config.isAllowConfigEdit()),
                () -> serial.execute(configs::commitHeldIfEmpty))) {
            // Each duty runs under its own try, so a throw moves on to the next duty in list
            // order.
            try {
                duty.run();
            } catch (RuntimeException e) {
                // Only the exception's text is logged, not its stack trace.
                LOGGER.warn("[Madsi] A start duty failed: {}", e.toString());
            }
        }
    }

    /** The running world gets its profile, so the launcher can put a failed switch back. */
    private void recordActive() {
        // ensureActive throws a checked IOException; it is wrapped as unchecked so the loop in
        // started catches and logs it like any other failed duty.
        try {
            profiles.ensureActive();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    void stopping() {
        worlds.onServerStopping();
        profiles.onServerStopping();
    }

    /** A player left: held config patches go in once the server is empty. */
    void playerLeft() {
        // A tick later, once the player is off the list; the commit itself waits on the server
        // thread, so it runs on the worker.
        adapter.runOnMainThread(() -> serial.execute(configs::commitHeldIfEmpty));
    }

    // --- Dispatch ---

    /** REQUEST (op 6) → RESPONSE (op 7). */
    void onRequest(String id, String t, JsonObject d) {
        // A missing type becomes "", which matches no case, so the request answers "unknown" and
        // the reply echoes "" as its t.
        String type = t == null ? "" : t;
        // A missing body becomes an empty object, so every field reads as absent. The type then
        // picks the pool: types in SLOW go to the download pool, everything else to the serial
        // worker.
        JsonObject fields = d == null ? new JsonObject() : d;
        (SLOW.contains(type) ? slow : serial).execute(() ->
                reply(Opcodes.RESPONSE, id, type, answer(type, () -> request(type, fields))));
    }

    /** COMMAND (op 9) → COMMAND_ACK (op 10) {@code {ok, error?}}. */
    void onCommand(String id, String t, JsonObject d) {
        // Commands never use the download pool; each one runs on the serial worker in arrival
        // order.
        String type = t == null ? "" : t;
        JsonObject fields = d == null ? new JsonObject() : d;
        serial.execute(() -> {
            // command returns null or an error word, and outcome wraps it; for example "not_owned"
            // becomes {"error":"not_owned"}.
            JsonObject out = answer(type, () -> outcome(command(type, fields)));
            JsonObject ack = new JsonObject();
            // The ack keeps only ok and error, so {"error":"listed"} is sent as
            // {"ok":false,"error":"listed"} and {} as {"ok":true}.
            ack.addProperty("ok", !out.has("error"));
            if (out.has("error")) ack.add("error", out.get("error"));
            reply(Opcodes.COMMAND_ACK, id, type, ack);
        });
    }

    /** Runs one handler; a missing or wrong field, or any failure, answers an error word. */
    private JsonObject answer(String type, Supplier<JsonObject> handler) {
        // Exceptions are checked in this order. NotRun answers "timeout" and UncheckedIOException
        // answers "io". The listed field and state exceptions, including the IllegalStateException
        // that await makes from a checked cause, answer "bad_request" with a debug log, and any
        // other runtime failure answers "bad_request" with a warning and stack trace.
        try {
            return handler.get();
        } catch (NotRun timedOut) {
            return outcome("timeout");
        } catch (UncheckedIOException io) {
            return outcome("io");
        } catch (IllegalArgumentException | IllegalStateException | ClassCastException
                 | UnsupportedOperationException | com.google.gson.JsonParseException bad) {
            // A field missing or of the wrong kind.
            LOGGER.debug("[Madsi] Dashboard {} refused: {}", type, bad.toString());
            return outcome("bad_request");
        } catch (RuntimeException failed) {
            LOGGER.warn("[Madsi] Dashboard {} failed", type, failed);
            return outcome("bad_request");
        }
    }

    /**
     * Frame shape {op, id?, t, d}. The id is left out when the dashboard sent none.
     */
    private void reply(int op, String id, String type, JsonObject d) {
        JsonObject frame = new JsonObject();
        frame.addProperty("op", op);
        if (id != null) frame.addProperty("id", id);
        frame.addProperty("t", type);
        frame.add("d", d);
        // When core.send reports no dashboard, the reply is dropped and only noted at debug level.
        if (!core.send(frame)) LOGGER.debug("[Madsi] No dashboard to answer {} {}", type, id);
    }

    /** {@code {}} for null, else {@code {"error": word}}. */
    private static JsonObject outcome(String word) {
        // A null word gives {}, which the dashboard reads as success.
        JsonObject out = new JsonObject();
        if (word != null) out.addProperty("error", word);
        return out;
    }

    /**
     * The permission checks come before the switch, so a refused type answers "disabled" without
     * reading any field, even a missing one.
     */
    private JsonObject request(String type, JsonObject d) {
        if (CONFIG_WRITES.contains(type) && !config.isAllowConfigEdit()) return outcome("disabled");
        // For example, "worlds_list" passes while world management is off, but "worlds_switch" and
        // "launcher_install" answer "disabled".
        if ((type.startsWith("world_") || type.startsWith("worlds_") || type.startsWith("launcher_"))
                && !WORLD_LISTS.contains(type)
                && !config.isAllowWorldManage()) return outcome("disabled");
        if (type.equals("console_command") && !config.isAllowConsole()) return outcome("disabled");
        if (type.startsWith("modpack_") && !config.isAllowModInstall()) return outcome("disabled");
        return switch (type) {
            case "config_list" -> configs.list();
            // Config reads are capped at MAX_CHUNK characters per reply.
            case "config_read" -> configs.read(d, MAX_CHUNK);
            case "config_schema" -> configs.schema(d);
            case "config_write" -> configs.write(d);
            case "config_patch" -> configs.patch(d);
            case "config_set" -> configs.set(d);
            case "config_cancel_held" -> configs.cancelHeld(d);

            case "world_list" -> worlds.list();
            // keep is read as a long and narrowed to an Integer, or null when absent.
            case "world_backup" -> outcome(worlds.startBackup(str(d, "name"), str(d, "reason"), integer(d, "keep")));
            case "world_rename" -> outcome(worlds.rename(need(d, "id"), str(d, "name")));
            case "world_pin" -> outcome(worlds.pin(need(d, "id"), flag(d, "pinned")));
            case "world_delete" -> outcome(worlds.delete(need(d, "id")));
            // URI.create throws IllegalArgumentException for a malformed target, which answer
            // turns into "bad_request".
            case "world_send" -> outcome(worlds.send(need(d, "id"), URI.create(need(d, "target")), str(d, "upload"),
                    str(d, "cohort")));
            case "world_restore" -> outcome(worlds.queueRestore(need(d, "backup"), bool(d, "withPack"), integer(d, "keep")));
            case "world_reset" -> outcome(worlds.queueReset(str(d, "seed"), map(d, "settings"), integer(d, "keep"),
                    bool(d, "withPack")));
            case "world_cancel" -> outcome(worlds.cancel());

            case "worlds_list" -> {
                try {
                    // profiles.list throws a checked IOException, so it is answered as "io" here
                    // rather than in answer.
                    yield profiles.list();
                } catch (IOException e) {
                    yield outcome("io");
                }
            }
            case "worlds_create" -> outcome(profiles.create(str(d, "id"), str(d, "name"), obj(d, "source"), obj(d, "pack"),
                    map(d, "settings"), obj(d, "target")));
            case "worlds_change" -> outcome(profiles.change(need(d, "id"), str(d, "name"), str(d, "bornFrom"),
                    obj(d, "target"), bool(d, "live"), bool(d, "forced"), downloads(d), strings(d, "paths")));
            case "worlds_rename" -> outcome(profiles.rename(need(d, "id"), str(d, "name")));
            case "worlds_delete" -> outcome(profiles.delete(need(d, "id")));
            case "worlds_settings" -> outcome(profiles.setSettings(need(d, "id"), map(d, "changes")));
            case "worlds_switch" -> outcome(profiles.queueSwitch(need(d, "id")));
            case "worlds_cancel_switch" -> outcome(profiles.cancelSwitch());
            case "worlds_host_ignore" -> outcome(profiles.hostIgnore(bool(d, "backups"), bool(d, "worlds")));

            // Runs on the download pool because launcher_install is in SLOW.
            case "launcher_install" -> outcome(LaunchSetup.install(root, adapter.platformName(), adapter.mcVersion(),
                    core.userAgent()));
            case "launcher_restore" -> outcome(LaunchSetup.restore(root));
            case "launcher_dismiss" -> outcome(LaunchSetup.dismissFailed(root));

            case "mod_list" -> modList();
            case "mod_add" -> installed(ModInstaller.add(core, str(d, "url"), str(d, "requestedName"), str(d, "sha512"),
                    str(d, "addedName")));
            case "mod_install" -> installed(ModInstaller.install(core, str(d, "oldJar"), str(d, "url"),
                    str(d, "fileName"), str(d, "sha512"), str(d, "version")));
            // changed passes neededBy through when a disable or delete is refused.
            case "mod_disable" -> changed(mods.disable(need(d, "sha"), bool(d, "force")));
            case "mod_enable" -> outcome(mods.enable(need(d, "id")));
            case "mod_delete_plan" -> mods.plan(str(d, "sha"), str(d, "disabledId"));
            case "mod_delete" -> changed(mods.delete(str(d, "sha"), str(d, "disabledId"), strings(d, "approved"),
                    bool(d, "force")));
            case "mod_icon" -> modIcon(need(d, "sha"));
            // The dashboard path stages with no pack directory, unlike the stagePack hook, which
            // passes one.
            case "modpack_stage" -> outcome(PackInstaller.stage(root, obj(d, "stage"), null, core.userAgent()));
            case "modpack_cancel" -> outcome(PackInstaller.cancel(root));
            case "madsi_update" -> {
                // The check runs asynchronously, so the reply is {} as soon as it starts, whatever
                // the check finds.
                UpdateChecker.checkAsync(core, bool(d, "manual"), bool(d, "install"));
                yield outcome(null);
            }

            case "console_command" -> {
                String command = need(d, "command");
                JsonObject out = new JsonObject();
                // The command runs on the server thread; a refusal or a timeout throws NotRun
                // here, which answer sends back as "timeout".
                out.addProperty("output", onServer(() -> adapter.runConsoleCommand(command)));
                yield out;
            }
            case "discordsrv" -> discordSrv(d);
            case "players" -> players();
            default -> outcome("unknown");
        };
    }

    /**
     * A version goes out only on success, and only when the installer reported one.
     */
    private static JsonObject installed(ModInstaller.Result result) {
        JsonObject out = outcome(result.ok() ? null : result.error());
        if (result.ok() && result.version() != null) out.addProperty("version", result.version());
        return out;
    }

    /**
     * neededBy is added only to a failure that names dependents, for example
     * {"error":w,"neededBy":["a","b"]}.
     */
    private static JsonObject changed(ModLifecycle.Result result) {
        JsonObject out = outcome(result.ok() ? null : result.error());
        if (!result.ok() && !result.neededBy().isEmpty()) out.add("neededBy", GSON.toJsonTree(result.neededBy()));
        return out;
    }

    /** The loaded mods with their pending-removal notes, the staged ones and the disabled ones. */
    private JsonObject modList() {
        // Removal notes are keyed by extension id, so an extension without an id never gets a
        // pendingRemoval note.
        Map<String, String> removals = core.pendingRemovals();
        JsonArray loaded = new JsonArray();
        for (InstalledExtension e : adapter.listExtensions()) {
            JsonObject o = new JsonObject();
            o.addProperty("id", e.id());
            o.addProperty("name", e.name());
            o.addProperty("version", e.version());
            o.addProperty("description", e.description());
            // authors is left out when null; addProperty writes every other null value as JSON
            // null.
            if (e.authors() != null) o.add("authors", GSON.toJsonTree(e.authors()));
            o.addProperty("environment", e.environment());
            o.addProperty("sha512", e.sha512());
            o.addProperty("sha1", e.sha1());
            o.addProperty("fileName", e.fileName());
            o.addProperty("homepage", e.homepage());
            o.addProperty("sources", e.sources());
            o.addProperty("issues", e.issues());
            if (e.id() != null && removals.containsKey(e.id())) o.addProperty("pendingRemoval", removals.get(e.id()));
            loaded.add(o);
        }
        JsonArray staged = new JsonArray();
        // Staged mods come as file name to display name.
        core.stagedMods().forEach((fileName, name) -> {
            JsonObject o = new JsonObject();
            o.addProperty("fileName", fileName);
            o.addProperty("name", name);
            staged.add(o);
        });
        JsonObject out = new JsonObject();
        out.add("mods", loaded);
        out.add("staged", staged);
        out.add("disabled", mods.disabled());
        return out;
    }

    /** A loaded mod's icon: the entry at its iconPath inside its jar, in base64. */
    private JsonObject modIcon(String sha) {
        for (InstalledExtension e : adapter.listExtensions()) {
            // The hash is matched ignoring case; extensions without an icon path or a jar are
            // skipped.
            if (!sha.equalsIgnoreCase(e.sha512()) || e.iconPath() == null || e.jarPath() == null) continue;
            try (ZipFile jar = new ZipFile(e.jarPath().toFile())) {
                ZipEntry icon = jar.getEntry(e.iconPath());
                // The first match whose jar lacks the entry ends the search, so it answers
                // "not_found" without trying later extensions.
                if (icon == null) break;
                JsonObject out = new JsonObject();
                // The whole entry is read into memory and base64-encoded; a read failure is
                // answered as "io".
                out.addProperty("icon", Base64.getEncoder().encodeToString(jar.getInputStream(icon).readAllBytes()));
                return out;
            } catch (IOException io) {
                throw new UncheckedIOException(io);
            }
        }
        return outcome("not_found");
    }

    /** DiscordSRV as this platform sees it; {@code disable} asks the platform to switch it off. */
    private JsonObject discordSrv(JsonObject d) {
        JsonObject out = new JsonObject();
        // With disable set, the reply carries only the platform's message and skips the presence
        // and config reads.
        if (bool(d, "disable")) {
            out.addProperty("message", adapter.disableDiscordSrv());
            return out;
        }
        out.addProperty("present", adapter.discordSrvPresent());
        DiscordSrvConfigs configs = adapter.readDiscordSrvConfigs();
        // configs is left out when the adapter returns none.
        if (configs != null) out.add("configs", GSON.toJsonTree(configs));
        return out;
    }

    private JsonObject players() {
        // Modes, players and vanish flags are read in one server-thread task, so all three come
        // from the same tick.
        return onServer(() -> {
            Map<String, PlayerMode> modes = adapter.onlineModes();
            JsonArray list = new JsonArray();
            for (PlayerRef p : adapter.onlinePlayers()) {
                JsonObject o = new JsonObject();
                o.addProperty("uuid", p.uuid());
                o.addProperty("name", p.name());
                PlayerMode mode = modes.get(p.uuid());
                // gameMode and op are left out for a player with no entry in the modes map.
                if (mode != null) {
                    o.addProperty("gameMode", mode.gameMode());
                    o.addProperty("op", mode.op());
                }
                o.addProperty("vanished", adapter.isVanished(p.uuid()));
                list.add(o);
            }
            JsonObject out = new JsonObject();
            out.add("players", list);
            return out;
        });
    }

    /** Null when done, else the error word. */
    private String command(String type, JsonObject d) {
        // Each case resolves its required fields on the worker before going to the server thread,
        // so a missing field is refused before any platform change.
        return switch (type) {
            case "ban" -> ban(need(d, "uuid"), str(d, "name"), str(d, "reason"), need(d, "kickMessage"),
                    lng(d, "expiresAt"));
            case "unban" -> unban(need(d, "uuid"), str(d, "name"));
            case "kick" -> {
                String uuid = need(d, "uuid"), reason = str(d, "reason");
                yield onServer(() -> { adapter.kick(uuid, reason); return null; });
            }
            case "whitelist_add" -> whitelistAdd(need(d, "uuid"), str(d, "name"));
            case "whitelist_remove" -> {
                String uuid = need(d, "uuid"), name = str(d, "name");
                yield onServer(() -> {
                    // Only entries Madsi put there itself.
                    if (!core.whitelistLedger().release(uuid)) return "not_owned";
                    adapter.removeWhitelist(uuid, name);
                    return null;
                });
            }
            case "whitelist_adopt" -> {
                boolean seal = bool(d, "sealAfterAdopt");
                // The whitelist is read on the server thread, but adopt runs on the worker; a
                // negative result answers "adopted".
                Set<String> listed = onServer(adapter::whitelistedUuids);
                yield core.whitelistLedger().adopt(listed, seal) < 0 ? "adopted" : null;
            }
            case "whitelist_enforce" -> {
                String reason = str(d, "reason");
                yield onServer(() -> { adapter.syncWhitelistEnforcement(reason); return null; });
            }
            case "chat_broadcast" -> {
                String source = need(d, "source"), name = need(d, "name"), message = need(d, "message");
                yield onServer(() -> { adapter.broadcastChat(source, name, message); return null; });
            }
            case "whisper_deliver" -> {
                String recipientUuid = need(d, "recipientUuid"), senderUuid = str(d, "senderUuid");
                String platform = need(d, "platform"), text = need(d, "text");
                // Only a "System" notice is shown without a sender's name.
                String senderName = "System".equals(platform) ? str(d, "senderName") : need(d, "senderName");
                yield onServer(() -> {
                    adapter.deliverWhisper(recipientUuid, senderUuid, senderName, platform, text);
                    return null;
                });
            }
            // Both types deliver the same notice and share one handler.
            case "notify_player", "link_result" -> {
                String uuid = need(d, "uuid"), message = need(d, "message");
                boolean urgent = bool(d, "urgent");
                yield onServer(() -> { adapter.notifyPlayer(uuid, message, urgent); return null; });
            }
            case "tags_set" -> {
                String uuid = need(d, "uuid"), prefix = prefix(d, "managedPrefix");
                List<String> tags = strings(d, "tags");
                // Setting the managed tags and reading the unmanaged ones happen in one server
                // task, so the read sees the set.
                List<PlayerTags> unmanaged = onServer(() -> {
                    adapter.setManagedTags(uuid, tags, prefix);
                    return adapter.readUnmanagedTags(prefix);
                });
                // The sync is emitted after the change; the command answers success whatever the
                // emit does.
                core.emit("tag_sync", "PLAYER_TAGS", playerTags(prefix, unmanaged));
                yield null;
            }
            case "team_set" -> {
                String uuid = need(d, "uuid"), prefix = prefix(d, "prefix");
                JsonObject spec = obj(d, "spec");
                // A missing spec passes a null team to the platform.
                TeamSpec team = spec == null ? null : GSON.fromJson(spec, TeamSpec.class);
                // The platform reads every rule by name; a missing one is a missing field.
                if (team != null && (team.name() == null || team.collisionRule() == null
                        || team.nametagVisibility() == null || team.deathMessageVisibility() == null)) yield "bad_request";
                yield onServer(() -> { adapter.setManagedTeam(uuid, team, prefix); return null; });
            }
            default -> "unknown";
        };
    }

    /** The managed prefix the command names, else the one the dashboard's settings gave. */
    private String prefix(JsonObject d, String key) {
        // For example, with no field and no prefix from core.managedPrefix(), the
        // IllegalArgumentException answers "bad_request".
        String prefix = str(d, key);
        if (prefix == null) prefix = core.managedPrefix();
        if (prefix == null) throw new IllegalArgumentException(key);
        return prefix;
    }

    /**
     * Places a ban, keeping the timed ban it displaces; the guard marks the change as Madsi's own
     * on the thread that changes the list.
     */
    private String ban(String uuid, String name, String reason, String kickMessage, Long expiresAt) {
        // The displaced timed ban is read before the new ban goes in, while it still exists.
        return onServer(() -> {
            ModerationGuard.begin();
            try {
                BanLedger.Replaced replaced = adapter.timedBan(uuid, name);
                // A false from the adapter answers "banned", and the ledger is left untouched.
                if (!adapter.ban(uuid, name, reason, kickMessage, expiresAt)) return "banned";
                core.banLedger().add(uuid, replaced);
                return null;
            } finally {
                // The guard ends in finally, so a throwing adapter call doesn't leave it open on
                // the server thread.
                ModerationGuard.end();
            }
        });
    }

    /** Lifts Madsi's ban and puts back the ban it displaced. */
    private String unban(String uuid, String name) {
        return onServer(() -> {
            ModerationGuard.begin();
            try {
                // A null reason lifts any Madsi ban; the platform takes no source here.
                if (!adapter.unban(uuid, name, null)) return "not_banned";
                BanLedger ledger = core.banLedger();
                BanLedger.Replaced replaced = ledger.replaced(uuid);
                // The displaced ban is put back before the ledger entry is removed; with none
                // recorded, only the removal happens.
                if (replaced != null) adapter.restoreBan(uuid, name, replaced);
                ledger.remove(uuid);
                return null;
            } finally {
                ModerationGuard.end();
            }
        });
    }

    /** Adds a whitelist entry Madsi then owns; answered once the ledger is on disk. */
    private String whitelistAdd(String uuid, String name) {
        WhitelistLedger ledger = core.whitelistLedger();
        boolean added = onServer(() -> {
            // A false from addWhitelist answers "listed", and no claim is made.
            if (!adapter.addWhitelist(uuid, name)) return false;
            ledger.claim(uuid); // false when an earlier entry of Madsi's was never released
            return true;
        });
        if (!added) return "listed";
        CompletableFuture<Boolean> saved = new CompletableFuture<>();
        // The answer waits for the ledger's next flush; a false result answers "io", and no flush
        // within SERVER_WAIT_S answers "timeout".
        ledger.afterFlush(saved::complete);
        return await(saved) ? null : "io";
    }

    /**
     * Builds {prefix, players:[{uuid, name, tags}]} from the unmanaged tags read on the server
     * thread.
     */
    private static JsonObject playerTags(String prefix, List<PlayerTags> unmanaged) {
        JsonArray players = new JsonArray();
        for (PlayerTags p : unmanaged) {
            JsonObject o = new JsonObject();
            o.addProperty("uuid", p.uuid());
            o.addProperty("name", p.name());
            o.add("tags", GSON.toJsonTree(p.tags()));
            players.add(o);
        }
        JsonObject out = new JsonObject();
        out.addProperty("prefix", prefix);
        out.add("players", players);
        return out;
    }

    // --- Server thread ---

    /** Runs {@code task} on the server thread and waits for it; {@link NotRun} when refused or late. */
    private <T> T onServer(Supplier<T> task) {
        // A caller already on the server thread runs the task directly, because queuing it there
        // and then waiting would block that thread until the timeout.
        if (Thread.currentThread() == serverThread) return task.get();
        CompletableFuture<T> result = new CompletableFuture<>();
        boolean accepted = adapter.runOnMainThread(() -> {
            // Records the server thread the first time a task runs there, for the check above.
            serverThread = Thread.currentThread();
            try {
                result.complete(task.get());
            } catch (Throwable failed) {
                result.completeExceptionally(failed);
            }
        });
        // A refused task throws NotRun, answered as "timeout".
        if (!accepted) throw new NotRun();
        return await(result);
    }

    /**
     * Waits up to SERVER_WAIT_S seconds for the future; lateness or interruption throws NotRun.
     */
    private static <T> T await(CompletableFuture<T> result) {
        try {
            return result.get(SERVER_WAIT_S, TimeUnit.SECONDS);
        } catch (ExecutionException failed) {
            // A runtime cause is rethrown as it is, so answer still maps a NotRun or
            // IllegalArgumentException from inside the task.
            if (failed.getCause() instanceof RuntimeException e) throw e;
            // Checked causes and Errors are wrapped as IllegalStateException, which answer sends
            // as "bad_request".
            throw new IllegalStateException(failed.getCause());
        } catch (TimeoutException late) {
            throw new NotRun();
        } catch (InterruptedException interrupted) {
            // Restores the interrupt flag before giving up.
            Thread.currentThread().interrupt();
            throw new NotRun();
        }
    }

    // --- Fields ---

    private static JsonElement field(JsonObject d, String key) {
        // JSON null counts as absent, the same as a missing key.
        JsonElement e = d.get(key);
        return e == null || e.isJsonNull() ? null : e;
    }

    /** A string field, or null when absent; anything but a string or number is refused. */
    private static String str(JsonObject d, String key) {
        JsonElement e = field(d, key);
        if (e == null) return null;
        // Numbers are accepted as text, for example 5 reads as "5", but true, objects and arrays
        // are refused.
        if (!e.isJsonPrimitive() || e.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException(key);
        return e.getAsString();
    }

    /**
     * Like str, but absence is a missing field.
     */
    private static String need(JsonObject d, String key) {
        String value = str(d, key);
        if (value == null) throw new IllegalArgumentException(key);
        return value;
    }

    /** A boolean field that must be there. */
    private static boolean flag(JsonObject d, String key) {
        // Unlike bool, an absent value is refused rather than read as false.
        if (field(d, key) == null) throw new IllegalArgumentException(key);
        return bool(d, key);
    }

    /** A boolean field; false when absent. */
    private static boolean bool(JsonObject d, String key) {
        JsonElement e = field(d, key);
        if (e == null) return false;
        // Only a JSON boolean passes; the string "true" is refused.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isBoolean()) throw new IllegalArgumentException(key);
        return e.getAsBoolean();
    }

    private static Integer integer(JsonObject d, String key) {
        // Read as a long and narrowed with intValue.
        Long value = lng(d, key);
        return value == null ? null : value.intValue();
    }

    private static Long lng(JsonObject d, String key) {
        JsonElement e = field(d, key);
        if (e == null) return null;
        // Only JSON numbers pass; a numeric string such as "5" is refused.
        if (!e.isJsonPrimitive() || !e.getAsJsonPrimitive().isNumber()) throw new IllegalArgumentException(key);
        return e.getAsLong();
    }

    private static JsonObject obj(JsonObject d, String key) {
        JsonElement e = field(d, key);
        if (e == null) return null;
        // Arrays and primitives are refused.
        if (!e.isJsonObject()) throw new IllegalArgumentException(key);
        return e.getAsJsonObject();
    }

    /** A list of strings; empty when absent. */
    private static List<String> strings(JsonObject d, String key) {
        JsonElement e = field(d, key);
        List<String> out = new ArrayList<>();
        if (e == null) return out;
        // A value that isn't an array throws IllegalStateException from getAsJsonArray, which
        // answers "bad_request".
        for (JsonElement item : e.getAsJsonArray()) {
            // Strings, numbers and booleans are all kept as text; nested objects or arrays are
            // refused.
            if (!item.isJsonPrimitive()) throw new IllegalArgumentException(key);
            out.add(item.getAsString());
        }
        return out;
    }

    /** An object of string values, or null when absent. */
    private static Map<String, String> map(JsonObject d, String key) {
        // Values are stored as text in insertion order; a nested object or array is refused.
        JsonObject o = obj(d, key);
        if (o == null) return null;
        Map<String, String> out = new LinkedHashMap<>();
        for (Map.Entry<String, JsonElement> e : o.entrySet()) {
            if (!e.getValue().isJsonPrimitive()) throw new IllegalArgumentException(key);
            out.put(e.getKey(), e.getValue().getAsString());
        }
        return out;
    }

    /** {@code download}: {@code [[url, jarName, sha512], ...]}; empty when absent. */
    private static List<String[]> downloads(JsonObject d) {
        JsonElement e = field(d, "download");
        List<String[]> out = new ArrayList<>();
        if (e == null) return out;
        for (JsonElement item : e.getAsJsonArray()) {
            // For example, ["u","a.jar","h"] is kept, while a pair, a JSON null item or a
            // non-array item is refused, the last through Gson's parse exception.
            String[] triple = GSON.fromJson(item, String[].class);
            if (triple == null || triple.length != 3) throw new IllegalArgumentException("download");
            out.add(triple);
        }
        return out;
    }
}
