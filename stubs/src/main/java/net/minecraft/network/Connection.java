// Stand-in for Minecraft's net.minecraft.network.Connection (one client's network link).
package net.minecraft.network;

import net.minecraft.network.chat.Component;

public class Connection {
    private Component disconnectedReason;

    public void disconnect(Component reason) {
        this.disconnectedReason = reason;
    }

    public boolean isConnected() {
        return disconnectedReason == null;
    }
}
