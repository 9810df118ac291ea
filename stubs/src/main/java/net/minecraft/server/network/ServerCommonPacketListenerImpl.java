// Stand-in for Minecraft's net.minecraft.server.network.ServerCommonPacketListenerImpl (a connected client's handler).
package net.minecraft.server.network;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;

public abstract class ServerCommonPacketListenerImpl {
    protected final MinecraftServer server;
    protected final Connection connection;

    protected ServerCommonPacketListenerImpl(MinecraftServer server, Connection connection) {
        this.server = server;
        this.connection = connection;
    }

    /** Closes the connection with the reason, then the handler cleans up. */
    public void disconnect(Component reason) {
        connection.disconnect(reason);
        onDisconnect(reason);
    }

    protected abstract void onDisconnect(Component reason);
}
