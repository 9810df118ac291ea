/*
 * Once vanilla finishes reloading the whitelist on a dedicated server, the injected callback
 * fetches the core from ModdedHooks and tells it about the reload.
 */
package link.madsi.fabric.mixin;

import link.madsi.core.MadsiCore;
import link.madsi.modded.ModdedHooks;

import net.minecraft.server.dedicated.DedicatedPlayerList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Tells the core when the whitelist has been reloaded.
 */
@Mixin(DedicatedPlayerList.class)
public abstract class DedicatedPlayerListMixin {
    @Inject(method = "reloadWhiteList()V", at = @At("RETURN"))
    private void madsi$onWhitelistReloaded(CallbackInfo ci) {
        MadsiCore core = ModdedHooks.core();
        // A null core means no notice is sent, and the reload itself goes ahead unchanged.
        if (core != null) {
            core.onWhitelistReloaded();
        }
    }
}
