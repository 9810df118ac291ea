package link.madsi.fabric.mixin;

import link.madsi.fabric.MadsiFabricMod;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps the death message a player's death is announced with, for the
 * death relay.
 */
@Mixin(ServerPlayer.class)
public abstract class ServerPlayerMixin {
    /**
     * Hooked at HEAD, while the combat tracker still holds the fight. By the time Fabric's
     * AFTER_DEATH runs, die has cleared it and the tracker only gives the plain "died" line.
     */
    @Inject(method = "die(Lnet/minecraft/world/damagesource/DamageSource;)V", at = @At("HEAD"))
    private void madsi$stashDeathMessage(DamageSource source, CallbackInfo ci) {
        ServerPlayer self = (ServerPlayer) (Object) this;
        MadsiFabricMod.stashDeathMessage(self, self.getCombatTracker().getDeathMessage().getString());
    }
}
