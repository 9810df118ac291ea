// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandSignedPacket(String command) {
}
