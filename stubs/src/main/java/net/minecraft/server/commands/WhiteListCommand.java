// Stand-in for Minecraft's net.minecraft.server.commands.WhiteListCommand (/whitelist on|off|list|add|remove|reload).
package net.minecraft.server.commands;

import java.util.stream.Collectors;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteList;
import net.minecraft.server.players.UserWhiteListEntry;

public class WhiteListCommand {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("whitelist")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("on").executes(ctx -> {
                    MinecraftServer server = ctx.getSource().getServer();
                    server.setUsingWhitelist(true);
                    server.kickUnlistedPlayers();
                    ctx.getSource().sendSuccess(() -> Component.literal("Whitelist is now turned on"), true);
                    return 1;
                }))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("off").executes(ctx -> {
                    ctx.getSource().getServer().setUsingWhitelist(false);
                    ctx.getSource().sendSuccess(() -> Component.literal("Whitelist is now turned off"), true);
                    return 1;
                }))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("list").executes(ctx -> {
                    UserWhiteList list = ctx.getSource().getServer().getPlayerList().getWhiteList();
                    String names = list.getEntries().stream().map(e -> e.getUser().name()).collect(Collectors.joining(", "));
                    ctx.getSource().sendSuccess(() -> Component.literal("There are " + list.getEntries().size()
                            + " whitelisted player(s): " + names), false);
                    return list.getEntries().size();
                }))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("add")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("targets", StringArgumentType.word())
                                .executes(ctx -> {
                                    UserWhiteList list = ctx.getSource().getServer().getPlayerList().getWhiteList();
                                    NameAndId user = BanPlayerCommands.targets(ctx).iterator().next();
                                    if (list.isWhiteListed(user)) {
                                        ctx.getSource().sendFailure(Component.literal("Player is already whitelisted"));
                                        return 0;
                                    }
                                    list.add(new UserWhiteListEntry(user));
                                    ctx.getSource().sendSuccess(() -> Component.literal("Added " + user.name() + " to the whitelist"), true);
                                    return 1;
                                })))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("remove")
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("targets", StringArgumentType.word())
                                .executes(ctx -> {
                                    MinecraftServer server = ctx.getSource().getServer();
                                    NameAndId user = BanPlayerCommands.targets(ctx).iterator().next();
                                    if (!server.getPlayerList().getWhiteList().remove(user)) {
                                        ctx.getSource().sendFailure(Component.literal("Player is not whitelisted"));
                                        return 0;
                                    }
                                    server.kickUnlistedPlayers();
                                    ctx.getSource().sendSuccess(() -> Component.literal("Removed " + user.name() + " from the whitelist"), true);
                                    return 1;
                                })))
                .then(LiteralArgumentBuilder.<CommandSourceStack>literal("reload").executes(ctx -> {
                    ctx.getSource().getServer().getPlayerList().reloadWhiteList();
                    ctx.getSource().getServer().kickUnlistedPlayers();
                    ctx.getSource().sendSuccess(() -> Component.literal("Reloaded the whitelist"), true);
                    return 1;
                })));
    }
}
