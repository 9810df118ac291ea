// Stand-in for Minecraft's net.minecraft.server.network.ServerHandshakePacketListenerImpl (the first packet of a connection).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.MinecraftServer;

public class ServerHandshakePacketListenerImpl {
    private final MinecraftServer server;
    private final Connection connection;

    public ServerHandshakePacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    /** Moves the connection on to what the client asked for (status or login). */
    public void handleIntention(ClientIntentionPacket packet) {
        connection.setIntention(packet.intention());
    }
}
