/*
 * Each of the two chat-command handlers on the server game listener reports the sending player and
 * the command text to ModdedHooks.onCommandRun when the method is entered, before vanilla
 * processes the command. Signed and unsigned command packets arrive through separate handlers, so
 * each one needs its own injection.
 */
package link.madsi.fabric.mixin;

import link.madsi.modded.ModdedHooks;

import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandSignedPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Relays commands submitted by players, signed or unsigned, to
 * {@link ModdedHooks#onCommandRun} before they are handled.
 */
@Mixin(ServerGamePacketListenerImpl.class)
public abstract class ServerGamePacketListenerImplMixin {
    /**
     * Shadow of the listener's player field, read so the hook can tell who sent the command.
     */
    @Shadow public ServerPlayer player;

    /**
     * This runs at HEAD, so the command is reported even if vanilla later rejects it or it fails.
     */
    @Inject(method = "handleChatCommand(Lnet/minecraft/network/protocol/game/ServerboundChatCommandPacket;)V", at = @At("HEAD"))
    private void madsi$onCommandExecution(ServerboundChatCommandPacket packet, CallbackInfo ci) {
        ModdedHooks.onCommandRun(player, packet.command());
    }

    @Inject(method = "handleSignedChatCommand(Lnet/minecraft/network/protocol/game/ServerboundChatCommandSignedPacket;)V", at = @At("HEAD"))
    private void madsi$onSignedCommandExecution(ServerboundChatCommandSignedPacket packet, CallbackInfo ci) {
        ModdedHooks.onCommandRun(player, packet.command());
    }

}
