// Stand-in for Minecraft's net.minecraft.network.protocol.handshake.ClientIntent.
package net.minecraft.network.protocol.handshake;

public enum ClientIntent {
    STATUS, LOGIN, TRANSFER
}
