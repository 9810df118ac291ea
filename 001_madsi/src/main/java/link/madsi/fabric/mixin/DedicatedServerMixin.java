package link.madsi.fabric.mixin;

import link.madsi.modded.ModdedHooks;

import net.minecraft.server.dedicated.DedicatedServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Sets {@link ModdedHooks#consoleInput} while the server handles queued console
 * input, so commands run in that window are known to come from the console.
 */
@Mixin(DedicatedServer.class)
public abstract class DedicatedServerMixin {
    /**
     * With require = 0, a missing method leaves consoleInput false, so console commands are not
     * recognised as coming from the console.
     */
    @Inject(method = "handleConsoleInputs()V", at = @At("HEAD"), require = 0)
    private void madsi$consoleStart(CallbackInfo ci) {
        ModdedHooks.consoleInput = true;
    }

    /**
     * Only a normal return clears the flag, so an exception thrown out of the method leaves it
     * set.
     */
    @Inject(method = "handleConsoleInputs()V", at = @At("RETURN"), require = 0)
    private void madsi$consoleEnd(CallbackInfo ci) {
        ModdedHooks.consoleInput = false;
    }
}
