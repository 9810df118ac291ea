package link.madsi.fabric.mixin;

import link.madsi.modded.ModdedHooks;

import org.spongepowered.asm.mixin.Mixin;

/**
 * Marks command block sources with {@link ModdedHooks.CommandBlockSource}, so
 * commands run through them can be told apart from other sources.
 */
@Mixin(targets = "net.minecraft.world.level.BaseCommandBlock$CloseableCommandBlockSource")
public abstract class CommandBlockSourceMixin implements ModdedHooks.CommandBlockSource {
}
