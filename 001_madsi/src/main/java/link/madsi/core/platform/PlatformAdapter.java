package link.madsi.core.platform;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.nio.file.Path;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import link.madsi.core.BanLedger;
import link.madsi.core.chat.ChatSpan;
import link.madsi.core.config.ConfigRoot;
import link.madsi.core.config.ConfigWriter;
import link.madsi.core.config.CoreValidator;

/**
 * The layer where the server platforms differ. Mutations run on the server's main thread via
 * {@link #runOnMainThread}.
 */
public interface PlatformAdapter {

    /**
     * The Minecraft version string this server runs.
     */
    String mcVersion();

    /** The platform's name. */
    String platformName();

    /** The installed Madsi version. */
    String modVersion();

    /** The server's game directory. */
    Path gameDir();

    /**
     * May be null; worldDirs() then reports no worlds.
     */
    Path worldDir();

    /** Every world's save directory; by default just {@link #worldDir}, or none when that is null. */
    default List<Path> worldDirs() {
        Path world = worldDir();
        // List.of rejects null elements, so the null check is needed to get an empty list instead
        // of an exception.
        return world == null ? List.of() : List.of(world);
    }

    /** Directory of the per-player vanilla stats JSON files. */
    Path statsDir();

    /** Directory of the per-player advancement progress JSON files. */
    Path advancementsDir();

    /** Capabilities this server supports. */
    Set<String> capabilities();

    /** Features that are currently unavailable. Empty = nothing is unavailable. */
    default Set<String> unavailableFeatures() {
        // The Set.of and Map.of defaults here are immutable, so callers must copy them before
        // adding entries.
        return Set.of();
    }

    /** Whether this server authenticates players with Mojang (online mode). */
    boolean isOnlineMode();

    /** The proxy forwarding this platform uses, or null. */
    default String proxyForwarding() {
        return null;
    }

    /**
     * Snapshot used for status reporting; see ServerStats for the fields.
     */
    ServerStats collectStats();

    /**
     * Players connected right now, as uuid and name pairs.
     */
    List<PlayerRef> onlinePlayers();

    /** Whether the online player {@code uuid} is vanished. False where the platform has no equivalent. */
    default boolean isVanished(String uuid) {
        return false;
    }

    /** The mods or plugins installed on this server. */
    List<InstalledExtension> listExtensions();

    /** Ids of the loaded extensions; by default the id of every listed extension that has one. */
    default Set<String> loadedModIds() {
        // A set, so two extensions reporting the same id count once; extensions with a null id are
        // skipped, so the default result never contains null.
        Set<String> ids = new HashSet<>();
        for (InstalledExtension extension : listExtensions()) {
            if (extension.id() != null) {
                ids.add(extension.id());
            }
        }
        return ids;
    }

    /** Every online player's tags that do not start with {@code managedPrefix}, per player. */
    List<PlayerTags> readUnmanagedTags(String managedPrefix);

    /** Online players' live values for the listed stat ids. Empty by default. */
    default Map<String, Map<String, Long>> onlineStatValues(List<String> statIds) {
        return Map.of();
    }

    /** Online players' gamemode and op state. Empty by default. */
    default Map<String, PlayerMode> onlineModes() {
        return Map.of();
    }

    /** Anticheat plugins running on this server. Empty by default. */
    default Set<String> anticheats() {
        return Set.of();
    }

    /** Runs {@code task} on the server's main thread. Returns false when the task was not accepted. */
    boolean runOnMainThread(Runnable task);

    /** Shows {@code "[source] name: message"} to local players. */
    void broadcastChat(String source, String name, String message);

    /** Shows a whisper to {@code recipientUuid}; {@code platform} "System" makes it a Madsi notice. */
    void deliverWhisper(String recipientUuid, String senderUuid, String senderName, String platform, String text);

    /** Issues a ban through the server's own ban list; an online player is kicked with {@code kickMessage}. */
    boolean ban(String uuid, String name, String reason, String kickMessage, Long expiresAt);

    /**
     * Lifts a ban through the server's own ban list; the boolean is the platform's result. A
     * non-null {@code reason} must equal the entry's reason.
     */
    boolean unban(String uuid, String name, String reason);

    /** Takes a timed ban off the server's ban list and returns what was displaced, for {@link #restoreBan}. */
    BanLedger.Replaced timedBan(String uuid, String name);

    /** Puts a ban {@link #timedBan} displaced back on the server's ban list. */
    void restoreBan(String uuid, String name, BanLedger.Replaced replaced);

    /** Ids of the bans madsi owns in the server's ban list. */
    Collection<String> madsiBans();

    /**
     * Disconnects the player with uuid, showing reason.
     */
    void kick(String uuid, String reason);

    /** Replaces the tags of {@code uuid} that start with {@code managedPrefix} by that prefix plus each value. */
    void setManagedTags(String uuid, List<String> tags, String managedPrefix);

    /** Broadcasts a chat line built from {@code parts}; unsupported unless a platform overrides it. */
    default void broadcastRankedChat(List<ChatSpan> parts) {
        // Callers must be ready for this exception; the default never falls back to broadcastChat.
        throw new UnsupportedOperationException();
    }

    /** Applies the managed team {@code spec} (team names start with {@code prefix}) to the player {@code uuid}. */
    void setManagedTeam(String uuid, TeamSpec spec, String prefix);

    /** Adds a whitelist entry. Returns whether the whitelist changed. */
    boolean addWhitelist(String uuid, String name);

    /**
     * Counterpart of addWhitelist; reports nothing about whether an entry existed.
     */
    void removeWhitelist(String uuid, String name);

    /** UUIDs on the whitelist. */
    Set<String> whitelistedUuids();

    /** Applies the whitelist to connected players. */
    void syncWhitelistEnforcement(String reason);

    /** Runs a console command server-side. */
    String runConsoleCommand(String command);

    /** Sends {@code message} to a player. */
    void notifyPlayer(String uuid, String message, boolean urgent);

    /** Whether DiscordSRV is present on this server. False by default. */
    default boolean discordSrvPresent() {
        return false;
    }

    /** DiscordSRV's config files (see {@link DiscordSrvConfigs}), or null when this platform has none to read. */
    default DiscordSrvConfigs readDiscordSrvConfigs() {
        // Null means there is nothing to read, which differs from a platform that read empty
        // files.
        return null;
    }

    /** Disables the DiscordSRV plugin and returns the outcome as a message. */
    default String disableDiscordSrv() {
        // The default does nothing and only explains why.
        return "DiscordSRV is a Bukkit plugin; there is nothing to disable on this platform";
    }

    /** The config files the config browser can edit. Empty unless a platform registers something. */
    default List<ConfigRoot> configRoots() {
        return List.of();
    }

    /** Judges whether proposed config content may be written; a {@link CoreValidator} by default. */
    default ConfigWriter.Validator configValidator() {
        // A new validator is created on every call, so no state carries over between checks.
        return new CoreValidator();
    }

    /** Which plugin owns each registered config file. Empty where nothing is registered. */
    default Map<Path, String> configOwners() {
        return Map.of();
    }

    /** Documentation per config path. Empty where nothing is registered. */
    default Map<Path, String> configDocs() {
        return Map.of();
    }

    /** JSON Schema of a registered config file, or null where none exists. */
    default JsonObject configSchema(Path file) {
        return null;
    }

    /**
     * Applies edits to one registered config file. Answers {@code {"error": "unsupported"}} by default.
     *
     * @param dryRun compute but do not write
     */
    default JsonObject applyConfigValues(Path file, JsonArray valuesJson, boolean dryRun) {
        // The same error reply is returned whether or not dryRun is set, and nothing is written.
        JsonObject reply = new JsonObject();
        reply.addProperty("error", "unsupported");
        return reply;
    }

    /**
     * Jar path the updater works with; installedJarPath() returns this unless overridden.
     */
    Path updaterJarPath();

    /** Where update jars are staged; null where unsupported. */
    default Path updateStagingDir() {
        return null;
    }

    /** The mods/plugins directory; null where unsupported. */
    default Path modsDir() {
        return null;
    }

    /** Extensions that depend on {@code removed}. Empty by default. */
    default List<String> dependentsOf(InstalledExtension removed) {
        return List.of();
    }

    /** Path of the jar madsi runs from; {@link #updaterJarPath} by default. */
    default Path installedJarPath() {
        // Overriding updaterJarPath also moves this default, so platforms where the two differ
        // must override both.
        return updaterJarPath();
    }

    /** Whether this player should receive update notices. */
    boolean receivesUpdateNotices(String uuid);

    /** Puts {@code message} in every online operator's chat. */
    void notifyOps(String message, boolean urgent);
}
