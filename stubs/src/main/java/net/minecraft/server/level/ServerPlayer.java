// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (an online player).
package net.minecraft.server.level;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.ChatVisiblity;
import net.minecraft.world.entity.player.Player;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    /** Set when the player is placed in the world (PlayerList.placeNewPlayer). */
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode = new ServerPlayerGameMode();
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final List<Component> received = new CopyOnWriteArrayList<>();
    private ChatVisiblity chatVisibility = ChatVisiblity.FULL;
    /** The player as a command source; one object for the player's whole life. */
    private final CommandSource commandSource = new CommandSource() {
        @Override
        public void sendSystemMessage(Component message) {
            ServerPlayer.this.sendSystemMessage(message);
        }

        @Override
        public boolean acceptsSuccess() {
            return true;
        }

        @Override
        public boolean acceptsFailure() {
            return true;
        }

        @Override
        public boolean shouldInformAdmins() {
            return true;
        }
    };

    public ServerPlayer(MinecraftServer server, GameProfile profile) {
        super(profile);
        this.server = server;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    public ChatVisiblity getChatVisibility() {
        return chatVisibility;
    }

    /** [host] as the client's settings would. */
    public void setChatVisibility(ChatVisiblity visibility) {
        this.chatVisibility = visibility;
    }

    public void sendSystemMessage(Component message) {
        received.add(message);
    }

    /** [host] Every message this player has been sent, oldest first. */
    public List<Component> receivedMessages() {
        return received;
    }

    public CommandSource commandSource() {
        return commandSource;
    }

    /** Ops run commands at level 4, others at 0. */
    public CommandSourceStack createCommandSourceStack() {
        int level = server.getPlayerList().isOp(new NameAndId(getGameProfile())) ? 4 : 0;
        return new CommandSourceStack(commandSource, this, server, level, getGameProfile().name());
    }

    /** Broadcasts the death message of the recorded fight, then the fight is forgotten (as vanilla does). */
    public void die(DamageSource source) {
        server.getPlayerList().broadcastSystemMessage(getCombatTracker().getDeathMessage(), false);
        getCombatTracker().recheckStatus();
    }
}
