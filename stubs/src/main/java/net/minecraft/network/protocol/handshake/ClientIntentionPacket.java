// Stand-in for Minecraft's net.minecraft.network.protocol.handshake.ClientIntentionPacket (the handshake).
package net.minecraft.network.protocol.handshake;

public record ClientIntentionPacket(int protocolVersion, String hostName, int port, ClientIntent intention) {
}
