/*
 * Connects the core's PlatformAdapter calls to a running MinecraftServer. It reads world paths,
 * performance figures, players, tags, stats and op status, and it changes bans, the whitelist,
 * tags and chat through the server's player list. Lookups that depend on the loader (tags, day
 * time, registry values) come from abstract hooks that a subclass supplies. Player-targeted
 * methods find players by string UUID among those online, so they do nothing for offline players.
 * Bans written here carry the source "Madsi", which unban, timedBan and madsiBans use to tell them
 * apart from other bans.
 */
package link.madsi.modded;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;

import link.madsi.core.BanLedger;
import link.madsi.core.MadsiCore;
import link.madsi.core.chat.ChatSpan;
import link.madsi.core.command.CommandTree;
import link.madsi.core.platform.PlatformAdapter;
import link.madsi.core.platform.PlayerMode;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.platform.PlayerTags;
import link.madsi.core.platform.Profiles;
import link.madsi.core.platform.ServerStats;
import link.madsi.core.stats.StatFileReader;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.server.players.UserWhiteListEntry;
import net.minecraft.stats.Stat;
import net.minecraft.stats.StatType;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.scores.Team;

/**
 * Shared PlatformAdapter implementation for modded servers. Lookups that differ per loader
 * are left to subclasses through abstract hooks.
 */
public abstract class ModdedPlatformAdapter implements PlatformAdapter {

    /**
     * Every read and write goes through this server; it is set once in the constructor and never
     * replaced.
     */
    protected final MinecraftServer server;

    protected ModdedPlatformAdapter(MinecraftServer server) {
        this.server = server;
    }

    /** The player's scoreboard tags. */
    protected abstract Set<String> tags(ServerPlayer player);

    /** The given level's day time. */
    protected abstract long dayTime(ServerLevel overworld);

    /** Looks up a registered value by its registry key (e.g. "minecraft:killed"), null if absent. */
    protected abstract <T> T registryValue(Registry<T> registry, String key);

    @Override
    public String mcVersion() {
        return server.getServerVersion();
    }

    @Override
    public Path worldDir() {
        return server.getWorldPath(LevelResource.ROOT);
    }

    @Override
    public Path statsDir() {
        return server.getWorldPath(LevelResource.PLAYER_STATS_DIR);
    }

    @Override
    public Path advancementsDir() {
        return server.getWorldPath(LevelResource.PLAYER_ADVANCEMENTS_DIR);
    }

    @Override
    public boolean isOnlineMode() {
        return server.usesAuthentication();
    }

    @Override
    public Set<String> capabilities() {
        // Start from the full modded set, then drop every feature reported lost by MixinHealth.
        Set<String> caps = new HashSet<>(Set.of(
                "stats_push", "chat", "events", "console", "moderation", "tag_sync", "rank_sync", "team_sync",
                "command_alerts", "whisper", "statistics", "account_link", "mod_install", "mod_manage",
                "mod_lifecycle", "stats_delta", "mod_icon", "config_read", "config_write", "config_schema",
                "world", "world_options", "worlds", "world_runtimes", "world_change",
                "modpack", "hide_bots"));
        // unavailableFeatures returns this same lost set, so no name it reports can also appear
        // among the capabilities.
        caps.removeAll(MixinHealth.lost());
        return caps;
    }

    @Override
    public Set<String> unavailableFeatures() {
        return MixinHealth.lost();
    }

    /**
     * Returns null when no online player has that UUID, which is why callers null-check before
     * acting.
     */
    protected ServerPlayer player(String uuid) {
        return server.getPlayerList().getPlayer(Profiles.uuid(uuid));
    }

    /**
     * The name comes from Profiles.name, given the fallback name and a lookup that returns the
     * name cached for that UUID by the server, or null when the cache has none.
     */
    protected NameAndId profile(String uuid, String fallbackName) {
        UUID id = Profiles.uuid(uuid);
        return new NameAndId(id, Profiles.name(id, fallbackName,
                u -> server.services().nameToIdCache().get(u).map(NameAndId::name).orElse(null)));
    }

    @Override
    public ServerStats collectStats() {
        List<PlayerRef> onlinePlayers = onlinePlayers();
        // Average tick time is converted from nanoseconds to milliseconds and floored at 1.0 so
        // the division below never divides by zero. For example, 100 ms per tick gives 10 TPS,
        // while 30 ms gives 33.3, capped to 20.
        double mspt = Math.max(server.getAverageTickTimeNanos() / 1_000_000.0, 1.0);
        double tps = Math.min(20.0, 1000.0 / mspt);

        // These defaults are reported unchanged when the server has no overworld.
        String weather = "CLEAR";
        long worldTime = 0;
        ServerLevel overworld = server.overworld();
        if (overworld != null) {
            // Thunder is tested first so a thunderstorm reports THUNDER rather than RAIN.
            if (overworld.isThundering())      weather = "THUNDER";
            else if (overworld.isRaining())    weather = "RAIN";
            else                               weather = "CLEAR";
            worldTime = dayTime(overworld);
        }
        // Null and -1 remain as the reported values when a lookup below throws or the MOTD is
        // blank.
        String motd = null;
        int viewDistance = -1;
        int simulationDistance = -1;
        // Any failure here is swallowed so the rest of the snapshot is still returned.
        try {
            String serverMotd = server.getMotd();
            if (serverMotd != null && !serverMotd.isBlank()) motd = serverMotd;
        } catch (Throwable ignored) {}
        try {
            viewDistance = server.getPlayerList().getViewDistance();
            simulationDistance = server.getPlayerList().getSimulationDistance();
        } catch (Throwable ignored) {}
        return new ServerStats(onlinePlayers.size(), server.getMaxPlayers(), onlinePlayers,
                tps, weather, worldTime, mcVersion(), motd, viewDistance, simulationDistance);
    }

    @Override
    public boolean isVanished(String uuid) {
        // A null UUID short-circuits before the player lookup and counts as not vanished.
        ServerPlayer player = uuid == null ? null : player(uuid);
        return player != null && ModdedHooks.isVanished(player);
    }

    @Override
    public boolean receivesUpdateNotices(String uuid) {
        ServerPlayer player = uuid == null ? null : player(uuid);
        // Permission is checked against a command source built from the player, so it follows
        // whatever rules ModdedCommands applies to command sources.
        return player != null
                && ModdedCommands.permits(player.createCommandSourceStack(),
                        CommandTree.Perm.UPDATE_NOTIFY);
    }

    @Override
    public List<PlayerRef> onlinePlayers() {
        List<PlayerRef> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            out.add(new PlayerRef(p.getStringUUID(), p.getName().getString()));
        }
        return out;
    }

    @Override
    public List<PlayerTags> readUnmanagedTags(String managedPrefix) {
        List<PlayerTags> out = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // A TreeSet keeps each player's unmanaged tags sorted. The prefix test is
            // case-sensitive, so only tags starting with the exact prefix are left out.
            Set<String> unmanaged = new TreeSet<>();
            for (String t : tags(p)) {
                if (!t.startsWith(managedPrefix)) unmanaged.add(t);
            }
            out.add(new PlayerTags(p.getStringUUID(), p.getName().getString(), unmanaged));
        }
        return out;
    }

    @Override
    public Map<String, Map<String, Long>> onlineStatValues(List<String> statKeys) {
        // Resolve each "type:value" key to its live Stat once per snapshot. A key is emitted only
        // when both its StatType and Stat are still registered, so an unregistered stat is skipped.
        Map<String, Stat<?>> stats = new HashMap<>();
        // A key whose fileKey result is null is dropped. Otherwise the first part names the
        // StatType and the second part names the value within that type's registry.
        for (String key : statKeys) {
            String[] split = StatFileReader.fileKey(key);
            StatType<?> type = split == null ? null : registryValue(BuiltInRegistries.STAT_TYPE, split[0]);
            Stat<?> stat = type == null ? null : existingStat(type, split[1]);
            if (stat != null) stats.put(key, stat);
        }
        Map<String, Map<String, Long>> out = new HashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            HashMap<String, Long> row = new HashMap<>();
            // Every player's row has the same key set, namely the keys that resolved above. The
            // int counter is widened to long.
            stats.forEach((key, stat) -> row.put(key, (long) p.getStats().getValue(stat)));
            out.put(p.getStringUUID(), row);
        }
        return out;
    }

    @Override
    public Map<String, PlayerMode> onlineModes() {
        Map<String, PlayerMode> out = new HashMap<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Each entry pairs the player's game mode name with whether the player list treats
            // them as an operator.
            out.put(p.getStringUUID(), new PlayerMode(p.gameMode.getGameModeForPlayer().getName(),
                    server.getPlayerList().isOp(new NameAndId(p.getGameProfile()))));
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    private <T> Stat<T> existingStat(StatType<T> type, String value) {
        // contains is checked before get, so a value absent from the stat type yields null instead
        // of being fetched through get.
        T entry = registryValue(type.getRegistry(), value);
        return entry != null && type.contains(entry) ? type.get(entry) : null;
    }

    @Override
    public boolean runOnMainThread(Runnable task) {
        // A stopped server no longer runs queued tasks, so report failure instead of queueing,
        // unless the caller is already on the server thread.
        if (!server.isRunning() && !server.isSameThread()) {
            return false;
        }
        // Queued tasks run on the server thread; the caller gets true once the task is handed
        // over, not once it has run.
        server.execute(task);
        return true;
    }

    @Override
    public void broadcastChat(String source, String name, String message) {
        // One colored prefix Component, broadcast as a system message.
        MutableComponent component = Component.literal("[" + source + "] ")
                .withStyle(ChatFormatting.BLUE)
                .append(Component.literal(name + ": ").withStyle(ChatFormatting.WHITE))
                .append(Component.literal(message).withStyle(ChatFormatting.GRAY));
        // The false flag sends the line to the chat area rather than the action bar overlay.
        server.getPlayerList().broadcastSystemMessage(component, false);
    }

    @Override
    public boolean ban(String uuid, String name, String reason, String kickMessage, Long expiresEpochMs) {
        NameAndId profile = profile(uuid, name);

        UserBanList banList = server.getPlayerList().getBans();
        UserBanListEntry existing = banList.get(profile);
        // A new entry is written when no ban exists or when BanLedger says the new expiry
        // supersedes the old one. A null expiresEpochMs means a permanent ban.
        boolean banned = existing == null
                || BanLedger.supersedes(existing.getExpires(), expiresEpochMs);
        if (banned) {
            // The created date is left null, and the source is "Madsi" so the other ban methods
            // recognise this entry.
            banList.add(new UserBanListEntry(profile, null, "Madsi",
                    expiresEpochMs == null ? null : new Date(expiresEpochMs), reason));
        }

        // The online player is kicked even when the existing ban was kept, so the return value
        // reports only whether the ban list was written.
        ServerPlayer online = player(uuid);
        if (online != null) {
            online.connection.disconnect(Component.literal(kickMessage));
        }
        return banned;
    }

    @Override
    public boolean unban(String uuid, String name, String reason) {
        NameAndId profile = profile(uuid, name);

        UserBanList banList = server.getPlayerList().getBans();
        UserBanListEntry entry = banList.get(profile);
        // Only bans this adapter wrote can be lifted here; bans from any other source return false
        // and stay in place.
        if (entry == null || !"Madsi".equals(entry.getSource())) {
            return false;
        }
        // A non-null reason must match the stored reason exactly; a null reason removes any
        // "Madsi" ban.
        if (reason != null && !reason.equals(entry.getReason())) {
            return false;
        }
        banList.remove(profile);
        return true;
    }

    @Override
    public BanLedger.Replaced timedBan(String uuid, String name) {
        UserBanList banList = server.getPlayerList().getBans();
        UserBanListEntry entry = banList.get(profile(uuid, name));
        // Only a timed ban from another source is reported. A permanent ban (null expiry) and a
        // "Madsi" ban both give null.
        if (entry == null || entry.getExpires() == null || "Madsi".equals(entry.getSource())) {
            return null;
        }
        // Dates are turned into epoch milliseconds so restoreBan can rebuild the same entry later.
        return new BanLedger.Replaced(entry.getReason(), entry.getSource(),
                entry.getCreated().getTime(), entry.getExpires().getTime());
    }

    @Override
    public void restoreBan(String uuid, String name, BanLedger.Replaced replaced) {
        // The entry is rebuilt with the original creation time, source, expiry and reason,
        // replacing whatever entry the player has at that moment.
        server.getPlayerList().getBans().add(new UserBanListEntry(
                profile(uuid, name), new Date(replaced.createdMs()), replaced.source(),
                new Date(replaced.expiresMs()), replaced.reason()));
    }

    @Override
    public Collection<String> madsiBans() {
        List<String> out = new ArrayList<>();
        for (UserBanListEntry entry : server.getPlayerList().getBans().getEntries()) {
            // Entries with no user are skipped, and the result holds the UUID strings of "Madsi"
            // bans only.
            if ("Madsi".equals(entry.getSource()) && entry.getUser() != null) {
                out.add(entry.getUser().id().toString());
            }
        }
        return out;
    }

    @Override
    public void broadcastRankedChat(List<ChatSpan> spans) {
        // The component is rendered on the calling thread; only the sending happens on the server
        // thread. The result of runOnMainThread is ignored, so the line is silently dropped when
        // the server has stopped.
        Component component = renderSpans(spans);
        runOnMainThread(() -> {
            server.sendSystemMessage(component);
            for (ServerPlayer other : server.getPlayerList().getPlayers()) {
                // The console always gets the line, but players receive it only when their chat
                // visibility is FULL.
                if (other.getChatVisibility() == ChatVisiblity.FULL) {
                    other.sendSystemMessage(component);
                }
            }
        });
    }

    /** Renders pre-flattened chat spans into one component, one styled child per span. */
    protected static Component renderSpans(List<ChatSpan> spans) {
        MutableComponent line = Component.empty();
        for (ChatSpan span : spans) {
            // Each span starts from Style.EMPTY, so formatting never carries from one span to the
            // next. A null rgb leaves the color unset, so the span takes the default text color.
            Style style = Style.EMPTY;
            if (span.rgb() != null) {
                style = style.withColor(TextColor.fromRgb(span.rgb()));
            }
            style = style.withBold(span.bold()).withItalic(span.italic())
                    .withUnderlined(span.underline()).withStrikethrough(span.strike())
                    .withObfuscated(span.obfuscated());
            line.append(Component.literal(span.text()).setStyle(style));
        }
        return line;
    }

    protected static Team.CollisionRule collisionByName(String name) {
        // Matching is case-sensitive, and any unrecognised name falls back to ALWAYS. For example,
        // "pushOwnTeam" gives PUSH_OWN_TEAM, but "PushOwnTeam" gives ALWAYS.
        return switch (name) {
            case "never" -> Team.CollisionRule.NEVER;
            case "pushOtherTeams" -> Team.CollisionRule.PUSH_OTHER_TEAMS;
            case "pushOwnTeam" -> Team.CollisionRule.PUSH_OWN_TEAM;
            default -> Team.CollisionRule.ALWAYS;
        };
    }

    protected static Team.Visibility visibilityByName(String name) {
        // Uses the same case-sensitive matching as collisionByName, with ALWAYS as the fallback
        // for any other name.
        return switch (name) {
            case "never" -> Team.Visibility.NEVER;
            case "hideForOtherTeams" -> Team.Visibility.HIDE_FOR_OTHER_TEAMS;
            case "hideForOwnTeam" -> Team.Visibility.HIDE_FOR_OWN_TEAM;
            default -> Team.Visibility.ALWAYS;
        };
    }

    @Override
    public boolean addWhitelist(String uuid, String name) {
        NameAndId profile = profile(uuid, name);
        // Returns false without writing when the profile is already listed, so a true result means
        // an entry was added.
        if (server.getPlayerList().getWhiteList().isWhiteListed(profile)) return false;
        server.getPlayerList().getWhiteList().add(new UserWhiteListEntry(profile));
        return true;
    }

    @Override
    public void removeWhitelist(String uuid, String name) {
        NameAndId profile = profile(uuid, name);
        // Returns quietly when the profile is not listed, so no kick can happen for a player who
        // was never on the list.
        if (!server.getPlayerList().getWhiteList().isWhiteListed(profile)) return;
        server.getPlayerList().getWhiteList().remove(profile);
        // While the whitelist is enforced, kick the removed player if online, unless they are an operator.
        if (server.isEnforceWhitelist() && server.getPlayerList().isUsingWhitelist()) {
            ServerPlayer online = player(uuid);
            if (online != null && !server.getPlayerList().isOp(new NameAndId(online.getGameProfile()))) {
                online.connection.disconnect(Component.literal("You have been removed from the whitelist"));
            }
        }
    }

    @Override
    public Set<String> whitelistedUuids() {
        Set<String> out = new HashSet<>();
        for (UserWhiteListEntry entry : server.getPlayerList().getWhiteList().getEntries()) {
            NameAndId profile = entry.getUser();
            if (profile != null) out.add(profile.id().toString());
        }
        return out;
    }

    @Override
    public void syncWhitelistEnforcement(String kickMessage) {
        // Turn on the whitelist and its enforcement if either is off.
        boolean dirty = false;
        // dirty becomes true only when a setting actually changes, so the log line and kicks
        // happen once, on the transition, and not on every call.
        if (!server.isUsingWhitelist()) {
            server.setUsingWhitelist(true);
            dirty = true;
        }
        if (!server.isEnforceWhitelist()) {
            server.setEnforceWhitelist(true);
            dirty = true;
        }
        if (dirty) {
            MadsiCore.LOGGER.info("[Madsi] Whitelist enforcement enabled, unlisted players can no longer join");
            // Disconnect already connected players who are not whitelisted.
            for (ServerPlayer online : new ArrayList<>(server.getPlayerList().getPlayers())) {
                if (!server.getPlayerList().isWhiteListed(new NameAndId(online.getGameProfile()))) {
                    // A null kickMessage falls back to a fixed default text.
                    online.connection.disconnect(Component.literal(kickMessage != null
                            ? kickMessage
                            : "You are not white-listed on this server!"));
                }
            }
        }
    }

    /**
     * Collects the feedback a console command sends, so it can be returned as the command's output.
     */
    static final class ConsoleCapture implements CommandSource {
        /**
         * Each captured message is appended as one newline-terminated line; runConsoleCommand
         * trims the trailing newline.
         */
        final StringBuilder sb = new StringBuilder();

        @Override
        public void sendSystemMessage(Component component) {
            sb.append(component.getString()).append("\n");
        }

        @Override
        public boolean acceptsSuccess() {
            // Both success and failure feedback are accepted, so error text reaches the buffer as
            // well.
            return true;
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            // Returning false keeps the command's feedback from being relayed to online operators.
            return false;
        }
    }

    @Override
    public String runConsoleCommand(String command) {
        ConsoleCapture capture = new ConsoleCapture();
        // withSource keeps the server's own command source settings but sends feedback to the
        // capture buffer.
        CommandSourceStack source = server.createCommandSourceStack().withSource(capture);
        // One leading slash is removed, so "/say hi" and "say hi" run the same command.
        String cmd = command.startsWith("/") ? command.substring(1) : command;
        server.getCommands().performPrefixedCommand(source, cmd);
        String out = capture.sb.toString().trim();
        // A fixed placeholder is returned when the command produced no feedback, so the caller
        // never receives an empty string.
        return out.isEmpty() ? "Command executed (no output)." : out;
    }

    @Override
    public void notifyPlayer(String uuid, String message, boolean error) {
        // A null UUID returns early, and an IllegalArgumentException raised during lookup or
        // sending is swallowed, so this call never fails for those inputs.
        if (uuid == null) return;
        try {
            ServerPlayer p = player(uuid);
            if (p == null) return;
            // Errors are shown in red and other notices in green.
            p.sendSystemMessage(Component.literal(message)
                    .withStyle(error ? ChatFormatting.RED : ChatFormatting.GREEN));
        } catch (IllegalArgumentException ignored) {}
    }

    @Override
    public void deliverWhisper(String recipientUuid, String senderUuid, String senderName, String platform, String text) {
        ServerPlayer recipient = player(recipientUuid);
        if (recipient == null) return;

        MutableComponent line;
        // Messages from the "System" platform omit the sender name and show the text in italics
        // under a fixed "[Madsi]" prefix.
        if ("System".equals(platform)) {
            line = Component.literal("[Madsi] ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal(text).withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
        } else {
            line = Component.literal("[" + platform + "] ").withStyle(ChatFormatting.LIGHT_PURPLE)
                    .append(Component.literal(senderName + " whispers: ").withStyle(ChatFormatting.WHITE))
                    .append(Component.literal(text).withStyle(ChatFormatting.GRAY));
        }
        recipient.sendSystemMessage(line);
    }

    @Override
    public void kick(String uuid, String reason) {
        ServerPlayer player = player(uuid);
        if (player != null) {
            // A null reason is replaced by a generic kick text.
            player.connection.disconnect(Component.literal(reason != null ? reason : "You have been kicked"));
        }
    }

    @Override
    public void setManagedTags(String playerUuid, List<String> desired, String managedPrefix) {
        ServerPlayer player = player(playerUuid);
        if (player == null) return;
        // Clear then re-add: a full replace of the managed tags, leaving other tags untouched.
        for (String tag : new HashSet<>(tags(player))) {
            if (tag.startsWith(managedPrefix)) player.removeTag(tag);
        }
        for (String value : desired) {
            player.addTag(managedPrefix + value);
        }
    }

    @Override
    public void notifyOps(String message, boolean error) {
        // Broadcast to server console and online ops.
        MutableComponent component = Component.literal(message)
                .withStyle(error ? ChatFormatting.RED : ChatFormatting.AQUA);
        // Operators receive the message first and then the console. Like broadcastRankedChat,
        // nothing is sent when the server has stopped.
        runOnMainThread(() -> {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                if (server.getPlayerList().isOp(new NameAndId(p.getGameProfile()))) {
                    p.sendSystemMessage(component);
                }
            }
            server.sendSystemMessage(component);
        });
    }
}
