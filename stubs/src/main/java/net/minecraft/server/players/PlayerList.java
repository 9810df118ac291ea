// Stand-in for Minecraft's net.minecraft.server.players.PlayerList (online players, ops, bans, whitelist).
package net.minecraft.server.players;

import java.net.SocketAddress;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new CopyOnWriteArrayList<>();
    /** Ops by uuid. */
    private final Set<UUID> ops = ConcurrentHashMap.newKeySet();
    private final UserBanList bans;
    private final UserWhiteList whitelist;
    private volatile boolean usingWhitelist;
    private int viewDistance = 10;
    private int simulationDistance = 10;

    /** serverDir (may be null) holds banned-players.json and whitelist.json. */
    public PlayerList(MinecraftServer server, Path serverDir) {
        this.server = server;
        this.bans = new UserBanList(serverDir == null ? null : serverDir.resolve("banned-players.json"));
        this.whitelist = new UserWhiteList(serverDir == null ? null : serverDir.resolve("whitelist.json"),
                server.notificationManager());
    }

    public MinecraftServer getServer() {
        return server;
    }

    /** Null when the login may go ahead, else the kick reason (banned, not whitelisted, full). */
    public Component canPlayerLogin(SocketAddress address, NameAndId user) {
        UserBanListEntry ban = bans.get(user);
        if (ban != null) return Component.translatable("multiplayer.disconnect.banned.reason", ban.getReason());
        if (!isWhiteListed(user)) return Component.translatable("multiplayer.disconnect.not_whitelisted");
        if (players.size() >= server.getMaxPlayers() && !isOp(user)) {
            return Component.translatable("multiplayer.disconnect.server_full");
        }
        return null;
    }

    /**
     * [host] Puts a logged-in player in the world. A packet listener already set on the player is
     * kept (a host may set its own subclass), else one is made on the connection.
     */
    public void placeNewPlayer(Connection connection, ServerPlayer player) {
        if (player.connection == null) player.connection = new ServerGamePacketListenerImpl(server, connection, player);
        server.services().nameToIdCache().add(new NameAndId(player.getGameProfile()));
        players.add(player);
    }

    public void remove(ServerPlayer player) {
        players.remove(player);
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public ServerPlayer getPlayerByName(String name) {
        for (ServerPlayer p : players) if (p.getGameProfile().name().equalsIgnoreCase(name)) return p;
        return null;
    }

    public boolean isOp(NameAndId user) {
        return ops.contains(user.id());
    }

    public void op(NameAndId user) {
        ops.add(user.id());
    }

    public void deop(NameAndId user) {
        ops.remove(user.id());
    }

    public UserBanList getBans() {
        return bans;
    }

    public UserWhiteList getWhiteList() {
        return whitelist;
    }

    public boolean isUsingWhitelist() {
        return usingWhitelist;
    }

    public void setUsingWhiteList(boolean using) {
        this.usingWhitelist = using;
    }

    /** Vanilla's rule: anyone when the whitelist is off; ops always. */
    public boolean isWhiteListed(NameAndId user) {
        return !usingWhitelist || isOp(user) || whitelist.isWhiteListed(user);
    }

    /** Only a dedicated server keeps whitelist.json to reread. */
    public void reloadWhiteList() {
    }

    public int getViewDistance() { return viewDistance; }
    public void setViewDistance(int distance) { this.viewDistance = distance; }
    public int getSimulationDistance() { return simulationDistance; }
    public void setSimulationDistance(int distance) { this.simulationDistance = distance; }

    /** To the console and every player. */
    public void broadcastSystemMessage(Component message, boolean overlay) {
        server.sendSystemMessage(message);
        for (ServerPlayer p : players) p.sendSystemMessage(message);
    }
}
