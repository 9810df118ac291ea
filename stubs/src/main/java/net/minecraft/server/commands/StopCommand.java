// Stand-in for Minecraft's net.minecraft.server.commands.StopCommand (/stop).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;

public class StopCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("stop")
                .requires(Commands.hasPermission(Commands.LEVEL_OWNERS))
                .executes(ctx -> {
                    ctx.getSource().sendSuccess(() -> Component.literal("Stopping the server"), true);
                    ctx.getSource().getServer().halt(false);
                    return 1;
                }));
    }
}
