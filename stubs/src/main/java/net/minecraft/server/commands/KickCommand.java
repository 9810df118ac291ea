// Stand-in for Minecraft's net.minecraft.server.commands.KickCommand (/kick <player> [reason]).
package net.minecraft.server.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;

public class KickCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("kick")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("targets", StringArgumentType.word())
                        .executes(ctx -> kick(ctx.getSource(), StringArgumentType.getString(ctx, "targets"),
                                "Kicked by an operator"))
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> kick(ctx.getSource(), StringArgumentType.getString(ctx, "targets"),
                                        StringArgumentType.getString(ctx, "reason"))))));
    }

    private static int kick(CommandSourceStack source, String name, String reason) throws CommandSyntaxException {
        ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(name);
        if (player == null) throw new CommandSyntaxException("No player was found");
        player.connection.disconnect(Component.literal(reason));
        source.sendSuccess(() -> Component.literal("Kicked " + name + ": " + reason), true);
        return 1;
    }
}
