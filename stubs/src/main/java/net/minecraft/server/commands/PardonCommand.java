// Stand-in for Minecraft's net.minecraft.server.commands.PardonCommand (/pardon <player>).
package net.minecraft.server.commands;

import java.util.Collection;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;

public class PardonCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("pardon")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("targets", StringArgumentType.word())
                        .executes(ctx -> pardonPlayers(ctx.getSource(), BanPlayerCommands.targets(ctx)))));
    }

    private static int pardonPlayers(CommandSourceStack source, Collection<NameAndId> targets) {
        UserBanList bans = source.getServer().getPlayerList().getBans();
        int count = 0;
        for (NameAndId target : targets) {
            if (!bans.isBanned(target)) continue;
            bans.remove(target);
            count++;
            source.sendSuccess(() -> Component.literal("Unbanned " + target.name()), true);
        }
        // Minecraft's /pardon throws a command error here rather than sending a failure and
        // returning 0.
        if (count == 0) source.sendFailure(Component.literal("Nothing changed. The player isn't banned"));
        return count;
    }
}
