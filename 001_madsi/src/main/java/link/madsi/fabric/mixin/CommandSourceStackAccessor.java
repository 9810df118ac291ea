package link.madsi.fabric.mixin;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Reads the underlying {@code source} field out of {@link CommandSourceStack}.
 */
@Mixin(CommandSourceStack.class)
public interface CommandSourceStackAccessor {
    /**
     * Mixin generates this getter, and the madsi$ prefix keeps it from clashing with the target's
     * own members.
     */
    @Accessor("source") CommandSource madsi$source();
}
