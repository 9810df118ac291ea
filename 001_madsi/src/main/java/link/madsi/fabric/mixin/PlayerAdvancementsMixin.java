/*
 * Detects when a player first completes an advancement and passes it to MadsiFabricMod if its
 * display announces to chat. A HEAD injection on award pushes the completion state from before the
 * award onto a per-instance stack, and a RETURN injection pops it, so each award call checks its
 * own earlier state. An advancement is relayed only when award returned true, it was not done
 * before, and it is done now.
 */
package link.madsi.fabric.mixin;

import java.util.ArrayDeque;

import link.madsi.fabric.MadsiFabricMod;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Relays vanilla advancements to the mod.
 *
 * <p>The {@code wasDone} stack records whether the advancement was already
 * complete before each award, so only the award that first completes it is
 * relayed, and only if its display announces to chat.
 */
@Mixin(PlayerAdvancements.class)
public abstract class PlayerAdvancementsMixin {
    @Shadow private ServerPlayer player;

    /**
     * A stack is used rather than one flag because a nested award between HEAD and RETURN pushes
     * and pops its own entry, which leaves the outer call's entry in place.
     */
    @Unique private final ArrayDeque<Boolean> madsi$wasDone = new ArrayDeque<>();

    @Shadow public abstract AdvancementProgress getOrStartProgress(AdvancementHolder holder);

    @Inject(method = "award(Lnet/minecraft/advancements/AdvancementHolder;Ljava/lang/String;)Z", at = @At("HEAD"))
    private void madsi$beforeAward(
            AdvancementHolder advancement, String requirement, CallbackInfoReturnable<Boolean> cir) {
        AdvancementProgress progress = getOrStartProgress(advancement);
        madsi$wasDone.push(progress != null && progress.isDone());
    }

    @Inject(method = "award(Lnet/minecraft/advancements/AdvancementHolder;Ljava/lang/String;)Z", at = @At("RETURN"))
    private void madsi$onAward(
            AdvancementHolder advancement, String requirement, CallbackInfoReturnable<Boolean> cir) {
        // An empty stack counts as not done before, so a RETURN with no matching HEAD entry does
        // not throw.
        boolean wasDone = !madsi$wasDone.isEmpty() && madsi$wasDone.pop();
        if (cir.getReturnValueZ() && !wasDone) {
            AdvancementProgress progress = getOrStartProgress(advancement);
            // Award can return true for a single criterion while other criteria are still open, so
            // the advancement must be checked again for full completion.
            if (progress != null && progress.isDone()) {
                advancement.value().display().ifPresent(info -> {
                    if (!info.announceToChat()) {
                        return;
                    }
                    MadsiFabricMod.onAdvancement(player, info);
                });
            }
        }
    }
}
