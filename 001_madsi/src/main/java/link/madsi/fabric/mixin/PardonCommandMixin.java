package link.madsi.fabric.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import java.util.Collection;

import link.madsi.modded.ModdedHooks;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.commands.PardonCommand;
import net.minecraft.server.players.NameAndId;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Runs {@code /pardon} through {@link ModdedHooks#issuedBy}, so the resulting
 * unban is attributed to the source that issued it.
 */
@Mixin(PardonCommand.class)
public abstract class PardonCommandMixin {
    /**
     * require = 0 lets the mod load if pardonPlayers changes; unbans then run without attribution.
     */
    @WrapMethod(method = "pardonPlayers", require = 0)
    private static int madsi$issuedBy(
            CommandSourceStack stack, Collection<NameAndId> targets,
            Operation<Integer> original) {
        // The arguments pass through unchanged, and the command's result is returned from
        // issuedBy.
        return ModdedHooks.issuedBy(stack, () -> original.call(stack, targets));
    }
}
