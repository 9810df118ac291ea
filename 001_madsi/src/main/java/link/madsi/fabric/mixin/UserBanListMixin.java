/*
 * Reports changes to the player ban list to ModdedHooks: every add call, and only the remove calls
 * whose returned flag is true.
 */
package link.madsi.fabric.mixin;

import link.madsi.modded.ModdedHooks;

import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Relays ban additions, and removals that actually removed an entry, to the
 * hooks.
 */
@Mixin(UserBanList.class)
public class UserBanListMixin {
    /**
     * Injected at HEAD, so the hook sees the entry before vanilla stores it and runs whatever add
     * later returns.
     */
    @Inject(method = "add(Lnet/minecraft/server/players/UserBanListEntry;)Z", at = @At("HEAD"))
    private void madsi$onBanAdded(UserBanListEntry entry, CallbackInfoReturnable<Boolean> cir) {
        ModdedHooks.onBanAdded(entry);
    }

    @Inject(method = "remove(Lnet/minecraft/server/players/NameAndId;)Z", at = @At("RETURN"))
    private void madsi$onBanRemoved(NameAndId player, CallbackInfoReturnable<Boolean> cir) {
        // A false result means nothing was removed, so no removal is reported.
        if (cir.getReturnValueZ()) {
            ModdedHooks.onBanRemoved(player);
        }
    }
}
