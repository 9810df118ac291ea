// Stand-in for Fabric API's net.fabricmc.fabric.api.networking.v1.PacketSender (sends packets to one client).
package net.fabricmc.fabric.api.networking.v1;

public interface PacketSender {
}
