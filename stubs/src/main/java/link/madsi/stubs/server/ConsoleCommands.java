// Part of the stand-in for Minecraft's dedicated server plus Fabric Loader: the vanilla-like commands
// the stand-in adds to the Commands stand-in's ban and pardon (list, whitelist, kick, op, deop, me,
// save-off, save-all, save-on, stop, help), and the mod's ban/pardon mixins hand-applied around those two.
package link.madsi.stubs.server;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraft.server.players.UserWhiteListEntry;

/**
 * Registers the console commands on the dispatcher after rewrapping whatever ban and pardon nodes
 * are already there; the handlers report through ok and fail, and the name-taking ones look names
 * up through resolve or the player list.
 */
final class ConsoleCommands {
    private ConsoleCommands() {}

    static void register(CommandDispatcher<CommandSourceStack> d, StandInServer server) {
        // BanPlayerCommandsMixin and PardonCommandMixin wrap the whole command in ModdedHooks.issuedBy.
        for (String wrapped : new String[]{"ban", "pardon"}) {
            CommandNode<CommandSourceStack> node = d.getRoot().getChild(wrapped);
            if (node != null) issuedBy(d.getRoot(), node);
        }
        d.register(literal("list").executes(ctx -> {
            List<String> names = new ArrayList<>();
            for (ServerPlayer p : server.getPlayerList().getPlayers()) names.add(p.getGameProfile().name());
            return ok(ctx, "There are " + names.size() + " of a max of " + server.getMaxPlayers()
                    + " players online: " + String.join(", ", names), names.size());
        }));
        d.register(literal("whitelist").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(literal("on").executes(ctx -> {
                    if (server.isUsingWhitelist()) return fail(ctx, "Whitelist is already turned on");
                    server.setUsingWhitelist(true);
                    return ok(ctx, "Whitelist is now turned on", 1);
                }))
                .then(literal("off").executes(ctx -> {
                    if (!server.isUsingWhitelist()) return fail(ctx, "Whitelist is already turned off");
                    server.setUsingWhitelist(false);
                    return ok(ctx, "Whitelist is now turned off", 1);
                }))
                .then(literal("list").executes(ctx -> {
                    List<String> names = new ArrayList<>();
                    server.getPlayerList().getWhiteList().getEntries().forEach(e -> names.add(e.getUser().name()));
                    return names.isEmpty() ? ok(ctx, "There are no whitelisted players", 0)
                            : ok(ctx, "There are " + names.size() + " whitelisted player(s): " + String.join(", ", names),
                            names.size());
                }))
                .then(literal("add").then(word("targets").executes(ctx -> {
                    NameAndId user = resolve(server, name(ctx));
                    if (server.getPlayerList().getWhiteList().isWhiteListed(user)) {
                        return fail(ctx, "Nothing changed. The player is already whitelisted");
                    }
                    server.getPlayerList().getWhiteList().add(new UserWhiteListEntry(user));
                    return ok(ctx, "Added " + user.name() + " to the whitelist", 1);
                })))
                .then(literal("remove").then(word("targets").executes(ctx -> {
                    NameAndId user = resolve(server, name(ctx));
                    if (!server.getPlayerList().getWhiteList().isWhiteListed(user)) {
                        return fail(ctx, "Nothing changed. The player is not whitelisted");
                    }
                    server.getPlayerList().getWhiteList().remove(user);
                    ok(ctx, "Removed " + user.name() + " from the whitelist", 1);
                    server.kickUnlistedPlayers();
                    return 1;
                })))
                .then(literal("reload").executes(ctx -> {
                    ((net.minecraft.server.dedicated.DedicatedPlayerList) server.getPlayerList()).reloadWhiteList();
                    ok(ctx, "Reloaded the whitelist", 1);
                    server.kickUnlistedPlayers();
                    return 1;
                })));
        d.register(literal("kick").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(word("targets").executes(ctx -> kick(ctx, server, null))
                        .then(greedy("reason").executes(ctx -> kick(ctx, server, StringArgumentType.getString(ctx, "reason"))))));
        d.register(literal("op").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(word("targets").executes(ctx -> {
                    NameAndId user = resolve(server, name(ctx));
                    if (server.getPlayerList().isOp(user)) return fail(ctx, "Nothing changed. The player already is an operator");
                    server.getPlayerList().op(user);
                    return ok(ctx, "Made " + user.name() + " a server operator", 1);
                })));
        d.register(literal("deop").requires(Commands.hasPermission(Commands.LEVEL_ADMINS))
                .then(word("targets").executes(ctx -> {
                    NameAndId user = resolve(server, name(ctx));
                    if (!server.getPlayerList().isOp(user)) return fail(ctx, "Nothing changed. The player is not an operator");
                    server.getPlayerList().deop(user);
                    return ok(ctx, "Made " + user.name() + " no longer a server operator", 1);
                })));
        // /me: broadcast as an emote, then Fabric API's COMMAND_MESSAGE.
        d.register(literal("me").then(greedy("action").executes(ctx -> {
            String text = StringArgumentType.getString(ctx, "action");
            CommandSourceStack source = ctx.getSource();
            PlayerChatMessage message = PlayerChatMessage.system(text);
            ChatType.Bound bound = ChatType.bind(ChatType.EMOTE_COMMAND, Component.literal(source.getTextName()));
            server.getPlayerList().broadcastSystemMessage(Component.literal("* " + source.getTextName() + " " + text), false);
            ServerMessageEvents.COMMAND_MESSAGE.invoker().onCommandMessage(message, source, bound);
            return 1;
        })));
        // save-off and save-on only flip the switch (there is no autosave); save-all [flush] writes the
        // player files, as the stop does (advancements are written when done).
        for (boolean off : new boolean[]{true, false}) {
            d.register(literal(off ? "save-off" : "save-on").requires(Commands.hasPermission(Commands.LEVEL_OWNERS)).executes(ctx -> {
                if (server.savingOff == off) return fail(ctx, "Saving is already turned " + (off ? "off" : "on"));
                server.savingOff = off;
                return ok(ctx, "Automatic saving is now " + (off ? "disabled" : "enabled"), 1);
            }));
        }
        Command<CommandSourceStack> saveAll = ctx -> {
            ok(ctx, "Saving the game (this may take a moment!)", 0);
            for (ServerPlayer p : server.getPlayerList().getPlayers()) PlayerFiles.saveStats(server, p);
            return ok(ctx, "Saved the game", 1);
        };
        d.register(literal("save-all").requires(Commands.hasPermission(Commands.LEVEL_OWNERS)).executes(saveAll)
                .then(literal("flush").executes(saveAll)));
        d.register(literal("stop").requires(Commands.hasPermission(Commands.LEVEL_OWNERS)).executes(ctx -> {
            ok(ctx, "Stopping the server", 1);
            server.halt(false);
            return 1;
        }));
        // Vanilla help sends one usage line per command; this stub sends only the usable root
        // names, joined on one line.
        d.register(literal("help").executes(ctx -> {
            List<String> roots = new ArrayList<>();
            for (CommandNode<CommandSourceStack> node : d.getRoot().getChildren()) {
                if (node.canUse(ctx.getSource())) roots.add("/" + node.getName());
            }
            ok(ctx, "Commands: " + String.join(" ", roots), roots.size());
            if (ctx.getSource().getPlayer() == null) {
                ok(ctx, "Stand-in players: @join <name> [host[:port]], @bot <name>, @chat <name> <text>, "
                        + "@me <name> <text>, @cmd <name> <command>, @death <name> [cause [killer]], "
                        + "@adv <name> [task|goal|challenge] <title>, @leave <name>"
                        + (Anticheat.running() ? ", @flag <name> <check>, @punish <name> <check> <command>" : ""), 0);
            }
            return roots.size();
        }));
    }

    /** Replaces the command of node and of every node below it with one that runs inside issuedBy. */
    private static void issuedBy(CommandNode<CommandSourceStack> parent, CommandNode<CommandSourceStack> node) {
        for (CommandNode<CommandSourceStack> child : new ArrayList<>(node.getChildren())) issuedBy(node, child);
        Command<CommandSourceStack> original = node.getCommand();
        if (original == null) return;
        Command<CommandSourceStack> wrapped = ctx -> Hooks.issuedBy(ctx.getSource(), original, ctx);
        // A node added under the same name hands its command to the existing node.
        if (node instanceof LiteralCommandNode<CommandSourceStack> l) {
            parent.addChild(literal(l.getLiteral()).executes(wrapped).build());
        } else if (node instanceof ArgumentCommandNode<CommandSourceStack, ?> a) {
            parent.addChild(RequiredArgumentBuilder.<CommandSourceStack, Object>argument(a.getName(), cast(a.getType()))
                    .executes(wrapped).build());
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> com.mojang.brigadier.arguments.ArgumentType<T> cast(com.mojang.brigadier.arguments.ArgumentType<?> t) {
        return (com.mojang.brigadier.arguments.ArgumentType<T>) t;
    }

    private static int kick(CommandContext<CommandSourceStack> ctx, StandInServer server, String reason)
            throws CommandSyntaxException {
        ServerPlayer player = server.getPlayerList().getPlayerByName(name(ctx));
        if (player == null) throw new CommandSyntaxException("No player was found");
        String text = reason != null ? reason : "Kicked by an operator";
        player.connection.disconnect(Component.literal(text));
        return ok(ctx, "Kicked " + player.getGameProfile().name() + ": " + text, 1);
    }

    /** A name as the server knows it: online, then the name cache, else the offline-mode id (then cached). */
    static NameAndId resolve(StandInServer server, String name) {
        ServerPlayer online = server.getPlayerList().getPlayerByName(name);
        if (online != null) return new NameAndId(online.getGameProfile());
        Optional<NameAndId> cached = server.services().nameToIdCache().get(name);
        if (cached.isPresent()) return cached.get();
        NameAndId user = new NameAndId(offlineId(name), name);
        server.services().nameToIdCache().add(user);
        return user;
    }

    /** The id an offline-mode server gives a name. */
    static UUID offlineId(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    private static String name(CommandContext<CommandSourceStack> ctx) {
        return StringArgumentType.getString(ctx, "targets");
    }

    /**
     * Every success here is also broadcast to operators, including list and help, which vanilla
     * sends only to the source.
     */
    private static int ok(CommandContext<CommandSourceStack> ctx, String text, int result) {
        ctx.getSource().sendSuccess(() -> Component.literal(text), true);
        return result;
    }

    /**
     * Vanilla throws a command exception for these cases; this stub only sends the failure text
     * and returns 0, so no exception reaches the dispatcher.
     */
    private static int fail(CommandContext<CommandSourceStack> ctx, String text) {
        ctx.getSource().sendFailure(Component.literal(text));
        return 0;
    }

    private static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> word(String name) {
        return RequiredArgumentBuilder.argument(name, StringArgumentType.word());
    }

    private static RequiredArgumentBuilder<CommandSourceStack, String> greedy(String name) {
        return RequiredArgumentBuilder.argument(name, StringArgumentType.greedyString());
    }
}
