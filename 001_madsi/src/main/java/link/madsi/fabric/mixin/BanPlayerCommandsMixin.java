package link.madsi.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Collection;

import link.madsi.modded.ModdedHooks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.commands.BanPlayerCommands;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs the in-process ban command through {@link ModdedHooks#issuedBy}, so the
 * resulting ban is attributed to the source that issued it.
 */
@Mixin(BanPlayerCommands.class)
public abstract class BanPlayerCommandsMixin {
    /**
     * require = 0 lets the mod load even when banPlayers is missing or has another signature; bans
     * then go through without attribution.
     */
    @WrapMethod(method = "banPlayers", require = 0)
    private static int madsi$issuedBy(
            CommandSourceStack stack, Collection<NameAndId> targets, Component reason,
            Operation<Integer> original) {
        // The original call runs inside issuedBy with its arguments unchanged, and its result is
        // returned as the command's result.
        return ModdedHooks.issuedBy(stack, () -> original.call(stack, targets, reason));
    }
}
