/*
 * Implements PlatformAdapter entirely in memory, so MadsiCore can run under test with no game
 * server. The package-visible fields stand in for server state: tests add to online, vanished,
 * live and madsiBans directly. Everything the core shows to players, ops or chat is appended as a
 * plain string to shown, and ranked chat is appended as span lists to ranked. The collections are
 * concurrent so that the test thread can poll them with await while other threads write to them.
 * Every path hangs off the temp directory given to the constructor.
 */
package link.madsi.core;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import link.madsi.core.chat.ChatSpan;
import link.madsi.core.platform.InstalledExtension;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.platform.PlayerTags;
import link.madsi.core.platform.ServerStats;
import link.madsi.core.platform.TeamSpec;

/** A small in-memory server for the hub tests: players, bans, whitelist, and what was shown. */
class HubAdapter implements PlatformAdapter {
    final Path dir;
    final List<PlayerRef> online = new CopyOnWriteArrayList<>();
    final Set<String> madsiBans = ConcurrentHashMap.newKeySet();
    final Set<String> whitelist = ConcurrentHashMap.newKeySet();
    final Set<String> vanished = ConcurrentHashMap.newKeySet();
    /**
     * Maps a player UUID to its stat values keyed by stat id, for example ALEX to
     * "mined/minecraft:stone" = 42. onlineStatValues returns it as is, whatever ids are asked for.
     */
    final Map<String, Map<String, Long>> live = new ConcurrentHashMap<>();
    /**
     * Tests match these lines by shape: "[source] name: message" for chat, "to <- text" for
     * whispers, "kick uuid", "uuid: message" for player notices and "ops: message" for op notices.
     */
    final List<String> shown = new CopyOnWriteArrayList<>();
    final List<List<ChatSpan>> ranked = new CopyOnWriteArrayList<>();

    HubAdapter(Path dir) { this.dir = dir; }

    public String mcVersion() { return "1.21.10"; }
    public String platformName() { return "fabric"; }
    public String modVersion() { return "1.0.0"; }
    public Path gameDir() { return dir; }
    public Path worldDir() { return dir.resolve("world"); }
    public Path statsDir() { return dir.resolve("world/stats"); }
    public Path advancementsDir() { return dir.resolve("world/advancements"); }
    public Set<String> capabilities() { return Set.of("events", "chat", "console"); }
    public boolean isOnlineMode() { return true; }
    public ServerStats collectStats() {
        // The player count is the raw size of online, so bots and vanished players are included
        // here. Any filtering of them has to happen in the core.
        return new ServerStats(online.size(), 20, List.copyOf(online), 20.0, "clear", 1000, mcVersion(), "motd", 10, 10);
    }
    public List<PlayerRef> onlinePlayers() { return List.copyOf(online); }
    public List<InstalledExtension> listExtensions() { return List.of(); }
    public List<PlayerTags> readUnmanagedTags(String managedPrefix) { return List.of(); }
    public Map<String, Map<String, Long>> onlineStatValues(List<String> statIds) { return live; }
    /**
     * Runs the task inline on the calling thread and reports that it was scheduled.
     */
    public boolean runOnMainThread(Runnable task) { task.run(); return true; }
    public void broadcastChat(String source, String name, String message) { shown.add("[" + source + "] " + name + ": " + message); }
    public void deliverWhisper(String to, String fromUuid, String fromName, String platform, String text) { shown.add(to + " <- " + text); }
    /**
     * Returns whether the set changed, so banning an already banned UUID returns false. unban
     * behaves the same way for a UUID that is not banned.
     */
    public boolean ban(String uuid, String name, String reason, String kickMessage, Long expiresAt) { return madsiBans.add(uuid); }
    public boolean unban(String uuid, String name, String reason) { return madsiBans.remove(uuid); }
    /**
     * No ban is ever reported as replaced, so restoreBan has nothing to restore and ignores its
     * call.
     */
    public BanLedger.Replaced timedBan(String uuid, String name) { return null; }
    public void restoreBan(String uuid, String name, BanLedger.Replaced replaced) {}
    /**
     * Hands out a copy, so callers iterating it do not see later changes made by the test.
     */
    public Collection<String> madsiBans() { return new ArrayList<>(madsiBans); }
    public void kick(String uuid, String reason) { shown.add("kick " + uuid); }
    public void setManagedTags(String uuid, List<String> tags, String managedPrefix) {}
    public void broadcastRankedChat(List<ChatSpan> parts) { ranked.add(parts); }
    public void setManagedTeam(String uuid, TeamSpec spec, String prefix) {}
    public boolean addWhitelist(String uuid, String name) { return whitelist.add(uuid); }
    public void removeWhitelist(String uuid, String name) { whitelist.remove(uuid); }
    public Set<String> whitelistedUuids() { return Set.copyOf(whitelist); }
    public void syncWhitelistEnforcement(String reason) {}
    public String runConsoleCommand(String command) { return "ran " + command; }
    public void notifyPlayer(String uuid, String message, boolean error) { shown.add(uuid + ": " + message); }
    public Path updaterJarPath() { return dir.resolve("mods/madsi.jar"); }
    public boolean receivesUpdateNotices(String uuid) { return false; }
    public boolean isVanished(String uuid) { return vanished.contains(uuid); }
    public void notifyOps(String message, boolean error) { shown.add("ops: " + message); }
}
