// Stand-in for Minecraft's net.minecraft.network.protocol.game.ServerboundChatCommandPacket.
package net.minecraft.network.protocol.game;

public record ServerboundChatCommandPacket(String command) {
}
