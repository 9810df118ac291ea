// Part of the stand-in for Minecraft's dedicated server plus Fabric Loader: the server's own objects.
// Subclasses of the library stand-ins that hold the running server's state and carry the mod's
// hand-applied mixins (see Hooks) at the points where the real mixins inject.
package link.madsi.stubs.server;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.SocketAddress;
import java.nio.file.Path;

import com.mojang.authlib.GameProfile;

import net.fabricmc.fabric.api.entity.FakePlayer;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.dedicated.DedicatedPlayerList;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.network.ServerHandshakePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;
import net.minecraft.world.damagesource.DamageSource;

public final class Hosted {
    /** The generated subclasses that implement the mod's accessors (null without the mod). */
    static Constructor<?> stackType;
    static Constructor<?> listenerType;

    private Hosted() {}

    static CommandSourceStack stack(CommandSource source, ServerPlayer player, MinecraftServer server,
                                    int level, String name) {
        if (stackType != null) return (CommandSourceStack) make(stackType, source, player, server, level, name);
        return new Stack(source, player, server, level, name);
    }

    static ServerGamePacketListenerImpl listener(MinecraftServer server, Connection connection, ServerPlayer player) {
        if (listenerType != null) return (ServerGamePacketListenerImpl) make(listenerType, server, connection, player);
        return new Listener(server, connection, player);
    }

    private static Object make(Constructor<?> ctor, Object... args) {
        try {
            return ctor.newInstance(args);
        } catch (InvocationTargetException e) {
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A command source stack that can tell its source (CommandSourceStackAccessor reads it). */
    public static class Stack extends CommandSourceStack {
        private final CommandSource source;
        private final ServerPlayer player;
        private final MinecraftServer server;
        private final int level;
        private final String name;

        public Stack(CommandSource source, ServerPlayer player, MinecraftServer server, int level, String name) {
            super(source, player, server, level, name);
            this.source = source;
            this.player = player;
            this.server = server;
            this.level = level;
            this.name = name;
        }

        public CommandSource standInSource() {
            return source;
        }

        @Override
        public CommandSourceStack withSource(CommandSource source) {
            return stack(source, player, server, level, name);
        }
    }

    /** An in-game player's handler; its connection is readable (ServerCommonPacketListenerImplAccessor). */
    public static class Listener extends ServerGamePacketListenerImpl {
        private boolean gone;

        public Listener(MinecraftServer server, Connection connection, ServerPlayer player) {
            super(server, connection, player);
        }

        public Connection standInConnection() {
            return connection;
        }

        @Override
        public void handleChatCommand(ServerboundChatCommandPacket packet) {
            Hooks.onCommandRun(player, packet.command());
            super.handleChatCommand(packet);
        }

        @Override
        public void handleSignedChatCommand(ServerboundChatCommandSignedPacket packet) {
            Hooks.onCommandRun(player, packet.command());
            super.handleSignedChatCommand(packet);
        }

        /** The player is told why, the console logs it, then the player leaves (once). */
        @Override
        protected void onDisconnect(Component reason) {
            if (gone) return;
            gone = true;
            String name = player.getGameProfile().name();
            System.out.println("[to " + name + "] Disconnected: " + reason.getString());
            StandInServer.LOGGER.info("{} lost connection: {}", name, reason.getString());
            PlayerFiles.award(player, PlayerFiles.custom("leave_game"), 1);
            super.onDisconnect(reason);
            PlayerFiles.saveStats(server, player);
        }
    }

    /** The first packet of a client; the address it names is recorded for the join. */
    public static class Handshake extends ServerHandshakePacketListenerImpl {
        private final Connection connection;

        public Handshake(MinecraftServer server, Connection connection) {
            super(server, connection);
            this.connection = connection;
        }

        @Override
        public void handleIntention(ClientIntentionPacket packet) {
            Hooks.onHandshake(connection, packet);
            super.handleIntention(packet);
        }
    }

    /**
     * The online players, ops, bans and whitelist of the running server. The ban list is this
     * class's own (the one the stand-in's constructor makes is never used), so that its additions
     * and removals carry the ban list mixin.
     */
    public static class Players extends DedicatedPlayerList {
        private final BanList bans;

        public Players(MinecraftServer server, Path serverDir) {
            super(server, serverDir);
            this.bans = new BanList(serverDir.resolve("banned-players.json"));
        }

        @Override
        public UserBanList getBans() {
            return bans;
        }

        @Override
        public Component canPlayerLogin(SocketAddress address, NameAndId user) {
            // Bans first, from this list; then the stand-in's whitelist and full-server checks.
            UserBanListEntry ban = bans.get(user);
            Component result = ban != null
                    ? Component.translatable("multiplayer.disconnect.banned.reason", ban.getReason())
                    : super.canPlayerLogin(address, user);
            return Hooks.whitelistMessage(result);
        }

        @Override
        public void placeNewPlayer(Connection connection, ServerPlayer player) {
            super.placeNewPlayer(connection, player);
            player.connection = listener(getServer(), connection, player);
        }

        @Override
        public void reloadWhiteList() {
            super.reloadWhiteList();
            Hooks.onWhitelistReloaded();
        }
    }

    /** banned-players.json; additions and removals are reported as the ban list mixin does. */
    public static class BanList extends UserBanList {
        public BanList(Path file) {
            super(file);
        }

        @Override
        public boolean add(UserBanListEntry entry) {
            Hooks.onBanAdded(entry);
            return super.add(entry);
        }

        @Override
        public boolean remove(NameAndId user) {
            boolean removed = super.remove(user);
            if (removed) Hooks.onBanRemoved(user);
            return removed;
        }
    }

    /** A player with a client (stand-in player actions drive it); what its client receives is printed. */
    public static class Player extends ServerPlayer {
        public Player(MinecraftServer server, GameProfile profile) {
            super(server, profile);
        }

        @Override
        public void sendSystemMessage(Component message) {
            // A closed connection no longer reaches the client (its own "left the game" line).
            if (connection instanceof Listener l && !l.standInConnection().isConnected()) return;
            System.out.println("[to " + getGameProfile().name() + "] " + message.getString());
        }

        @Override
        public CommandSourceStack createCommandSourceStack() {
            return playerStack(this);
        }

        @Override
        public void die(DamageSource source) {
            Hooks.stashDeathMessage(this, getCombatTracker().getDeathMessage().getString());
            super.die(source);
        }
    }

    /** A player with no client, as a Carpet bot or a Fabric fake player. */
    public static class Bot extends FakePlayer {
        public Bot(MinecraftServer server, GameProfile profile) {
            super(server, profile);
        }

        @Override
        public CommandSourceStack createCommandSourceStack() {
            return playerStack(this);
        }

        @Override
        public void die(DamageSource source) {
            Hooks.stashDeathMessage(this, getCombatTracker().getDeathMessage().getString());
            super.die(source);
        }
    }

    /** Ops run commands at level 4, others at 0. */
    static CommandSourceStack playerStack(ServerPlayer player) {
        int level = player.server.getPlayerList().isOp(new NameAndId(player.getGameProfile())) ? 4 : 0;
        return stack(player.commandSource(), player, player.server, level, player.getGameProfile().name());
    }

    /** One player's advancements: a finished one that announces is broadcast, then relayed. */
    public static class Advancements extends PlayerAdvancements {
        private final ServerPlayer player;

        public Advancements(ServerPlayer player) {
            super(player);
            this.player = player;
        }

        @Override
        public boolean award(AdvancementHolder advancement, String criterion) {
            AdvancementProgress before = getOrStartProgress(advancement);
            boolean wasDone = before != null && before.isDone();
            boolean awarded = super.award(advancement, criterion);
            if (awarded && !wasDone && getOrStartProgress(advancement).isDone()) {
                advancement.value().display().ifPresent(info -> {
                    if (!info.announceToChat()) return;
                    player.server.getPlayerList().broadcastSystemMessage(Component.literal(
                            player.getGameProfile().name() + " has made the advancement ["
                                    + info.title().getString() + "]"), false);
                    Hooks.onAdvancement(player, info);
                });
                PlayerFiles.saveAdvancement(player.server, player, advancement);
            }
            return awarded;
        }
    }
}
