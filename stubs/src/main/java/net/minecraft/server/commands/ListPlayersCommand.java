// Stand-in for Minecraft's net.minecraft.server.commands.ListPlayersCommand (/list).
package net.minecraft.server.commands;

import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.players.PlayerList;

public class ListPlayersCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("list").executes(ctx -> {
            PlayerList list = ctx.getSource().getServer().getPlayerList();
            String names = list.getPlayers().stream().map(p -> p.getGameProfile().name()).collect(Collectors.joining(", "));
            ctx.getSource().sendSuccess(() -> Component.literal("There are " + list.getPlayers().size() + " of a max of "
                    + ctx.getSource().getServer().getMaxPlayers() + " players online: " + names), false);
            return list.getPlayers().size();
        }));
    }
}
