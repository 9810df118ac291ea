// Stand-in for Minecraft's net.minecraft.server.network.ServerGamePacketListenerImpl (an in-game player's handler).
package net.minecraft.server.network;

import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

public class ServerGamePacketListenerImpl extends ServerCommonPacketListenerImpl {
    public ServerPlayer player;

    public ServerGamePacketListenerImpl(MinecraftServer server, Connection connection, ServerPlayer player) {
        super(server, connection);
        this.player = player;
    }

    public void handleChatCommand(ServerboundChatCommandPacket packet) {
        // Runs the command at once on the calling thread with no checks, unlike Minecraft, which
        // validates it and queues it on the server thread.
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    public void handleSignedChatCommand(ServerboundChatCommandSignedPacket packet) {
        server.getCommands().performPrefixedCommand(player.createCommandSourceStack(), packet.command());
    }

    /** The player leaves: Fabric API's DISCONNECT fires, then the player is removed. */
    @Override
    protected void onDisconnect(Component reason) {
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(this, server);
        server.getPlayerList().broadcastSystemMessage(
                Component.literal(player.getGameProfile().name() + " left the game"), false);
        server.getPlayerList().remove(player);
    }
}
