// Stand-in for Minecraft's net.minecraft.server.network.ServerHandshakePacketListenerImpl (the first packet of a connection).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.MinecraftServer;

public class ServerHandshakePacketListenerImpl {
    public ServerHandshakePacketListenerImpl(MinecraftServer server, Connection connection) {}

    /** What the client asks for next (status or login); the stand-in has no protocol to move on to. */
    public void handleIntention(ClientIntentionPacket packet) {}
}
