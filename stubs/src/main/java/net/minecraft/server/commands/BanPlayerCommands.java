// Stand-in for Minecraft's net.minecraft.server.commands.BanPlayerCommands (/ban <player> [reason]).
package net.minecraft.server.commands;

import java.util.Collection;
import java.util.List;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserBanList;
import net.minecraft.server.players.UserBanListEntry;

public class BanPlayerCommands {
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        dispatcher.register(LiteralArgumentBuilder.<CommandSourceStack>literal("ban")
                .requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("targets", StringArgumentType.word())
                        .executes(ctx -> banPlayers(ctx.getSource(), targets(ctx), null))
                        .then(RequiredArgumentBuilder.<CommandSourceStack, String>argument("reason", StringArgumentType.greedyString())
                                .executes(ctx -> banPlayers(ctx.getSource(), targets(ctx),
                                        Component.literal(StringArgumentType.getString(ctx, "reason")))))));
    }

    /** The named player: online first, else from the name cache. */
    static Collection<NameAndId> targets(CommandContext<CommandSourceStack> ctx) throws CommandSyntaxException {
        // Takes one plain name; Minecraft's /ban takes a game-profile argument that also accepts
        // selectors and several players.
        String name = StringArgumentType.getString(ctx, "targets");
        ServerPlayer online = ctx.getSource().getServer().getPlayerList().getPlayerByName(name);
        if (online != null) return List.of(new NameAndId(online.getGameProfile()));
        return List.of(ctx.getSource().getServer().services().nameToIdCache().get(name)
                .orElseThrow(() -> new CommandSyntaxException("Unknown player")));
    }

    private static int banPlayers(CommandSourceStack source, Collection<NameAndId> targets, Component reason) {
        UserBanList bans = source.getServer().getPlayerList().getBans();
        int count = 0;
        for (NameAndId target : targets) {
            if (bans.isBanned(target)) continue;
            UserBanListEntry entry = new UserBanListEntry(target, null, source.getTextName(), null,
                    reason == null ? null : reason.getString());
            bans.add(entry);
            count++;
            source.sendSuccess(() -> Component.literal("Banned " + target.name() + ": " + entry.getReason()), true);
            ServerPlayer online = source.getServer().getPlayerList().getPlayer(target.id());
            if (online != null) online.connection.disconnect(Component.translatable("multiplayer.disconnect.banned"));
        }
        // Reports the failure and returns 0; Minecraft's /ban throws a command error instead when
        // nobody new was banned.
        if (count == 0) source.sendFailure(Component.literal("Nothing changed. The player is already banned"));
        return count;
    }
}
