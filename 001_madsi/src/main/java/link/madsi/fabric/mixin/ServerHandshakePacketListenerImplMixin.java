package link.madsi.fabric.mixin;

import link.madsi.modded.ModdedHooks;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.handshake.ClientIntent;
import net.minecraft.network.protocol.handshake.ClientIntentionPacket;
import net.minecraft.server.network.ServerHandshakePacketListenerImpl;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Records the address a joining player typed, read from the handshake, so
 * {@link ModdedHooks#joined} can report it once the player is in.
 */
@Mixin(ServerHandshakePacketListenerImpl.class)
public abstract class ServerHandshakePacketListenerImplMixin {
    @Shadow @Final private Connection connection;

    /**
     * Only logins are recorded; a status ping never becomes a player. The host name ends at the
     * first NUL (proxies and mod loaders append data there), loses a trailing dot, and carries the
     * port only when it is not the default 25565.
     */
    @Inject(method = "handleIntention(Lnet/minecraft/network/protocol/handshake/ClientIntentionPacket;)V", at = @At("HEAD"))
    private void madsi$onHandshake(ClientIntentionPacket packet, CallbackInfo ci) {
        if (packet.intention() == ClientIntent.STATUS || packet.hostName() == null) return;
        String host = packet.hostName();
        int nul = host.indexOf('\0');
        if (nul >= 0) host = host.substring(0, nul);
        if (host.endsWith(".")) host = host.substring(0, host.length() - 1);
        if (host.isEmpty()) return;
        ModdedHooks.onServerAddress(connection, packet.port() == 25565 ? host : host + ":" + packet.port());
    }
}
