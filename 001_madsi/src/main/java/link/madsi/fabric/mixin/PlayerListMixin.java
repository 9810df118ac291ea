package link.madsi.fabric.mixin;

import java.net.SocketAddress;

import link.madsi.modded.ModdedHooks;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.PlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Rewrites the kick screen players see when the whitelist rejects them.
 *
 * <p>When a whitelist rejection message has been set, vanilla's
 * {@code not_whitelisted} result is replaced with it. Every other result
 * passes through untouched.
 */
@Mixin(PlayerList.class)
public abstract class PlayerListMixin {
    /**
     * Hooked at RETURN so vanilla's own checks decide first; only their result is rewritten.
     */
    @Inject(
            method = "canPlayerLogin(Ljava/net/SocketAddress;Lnet/minecraft/server/players/NameAndId;)Lnet/minecraft/network/chat/Component;",
            at = @At("RETURN"), cancellable = true)
    private void madsi$customWhitelistMessage(
            SocketAddress address, NameAndId player, CallbackInfoReturnable<Component> cir) {
        Component result = cir.getReturnValue();
        // A null result means the login is allowed, so there is nothing to rewrite.
        if (result == null) return;
        String rejectMessage = ModdedHooks.getWhitelistRejectMessage();
        // With no message set, vanilla's text is kept.
        if (rejectMessage == null) return;
        // Matching on the translation key leaves every other rejection result untouched.
        if (result.getContents() instanceof TranslatableContents tc
                && "multiplayer.disconnect.not_whitelisted".equals(tc.getKey())) {
            cir.setReturnValue(Component.literal(rejectMessage));
        }
    }
}
