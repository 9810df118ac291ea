// Stand-in for Minecraft's net.minecraft.network.Connection (one client's network link).
package net.minecraft.network;

import java.net.SocketAddress;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.handshake.ClientIntent;

public class Connection {
    private final SocketAddress remoteAddress;
    private ClientIntent intention;
    private Component disconnectedReason;

    /** [host] A link from the given client address. */
    public Connection(SocketAddress remoteAddress) {
        this.remoteAddress = remoteAddress;
    }

    public SocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    /** Set by the handshake: what the client asked to do next. */
    public void setIntention(ClientIntent intention) {
        this.intention = intention;
    }

    public ClientIntent getIntention() {
        return intention;
    }

    public void disconnect(Component reason) {
        this.disconnectedReason = reason;
    }

    public boolean isConnected() {
        return disconnectedReason == null;
    }

    public Component getDisconnectedReason() {
        return disconnectedReason;
    }
}
