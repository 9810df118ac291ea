// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer (an online player).
package net.minecraft.server.level;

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

    /** Every client here shows all chat. */
    public ChatVisiblity getChatVisibility() {
        return ChatVisiblity.FULL;
    }

    /** A client-less player receives nothing (the host's players print theirs). */
    public void sendSystemMessage(Component message) {}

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
