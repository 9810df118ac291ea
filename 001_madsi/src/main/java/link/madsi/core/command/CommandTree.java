/*
 * Builds the Brigadier /madsi command tree for any command source type S and leaves everything
 * platform-specific to a Platform adapter: who typed the command, permission checks, replies and
 * the online player list. The core is passed as a Supplier and fetched only when a command runs,
 * so the tree can be registered before the core exists. Handlers that need the core either go
 * through ready or check it for null themselves. Admin subcommands are gated with requires, while
 * the link, whisper and toggle nodes are visible to every source and refuse non-player sources
 * inside the handler. Every reply goes through say, which adds the [Madsi] tag and returns the
 * handler's result: 1 on success and 0 on refusal.
 */
package link.madsi.core.command;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;

import java.util.Collection;
import java.util.Locale;
import java.util.function.Supplier;
import java.util.function.ToIntFunction;

import link.madsi.core.MadsiCore;
import link.madsi.core.platform.PlayerRef;
import link.madsi.core.update.UpdateChecker;

/** The Brigadier /madsi command tree. */
public final class CommandTree {
    /**
     * Shown when /madsi is run with no subcommand.
     */
    private static final String ROOT_USAGE = "/madsi <status|reconnect|update|setup|link|msg|whisper|tell|w|r|whispers>";

    private CommandTree() {}

    /**
     * Each constant carries a permission node and an operator level; this class only hands the
     * constant to Platform.permits, which decides how to use them.
     */
    public enum Perm {
        STATUS("madsi.status", 2),
        ADMIN("madsi.admin", 4),
        UPDATE_NOTIFY("madsi.updatenotify", 1);

        public final String node;
        public final int opLevel;

        Perm(String node, int opLevel) {
            this.node = node;
            this.opLevel = opLevel;
        }
    }

    public enum Color {
        GREEN,
        RED,
        YELLOW
    }

    /** Platform hooks: the source's identity, permissions, replies, and player list. */
    public interface Platform<S> {
        /** The player who typed the command, or null when the source isn't a player. */
        PlayerRef typedBy(S source);

        /**
         * The color is an abstract hint that the adapter maps to its own text formatting, and the
         * message already carries the [Madsi] tag.
         */
        void reply(S source, String message, Color color);

        boolean permits(S source, Perm perm);

        /**
         * Feeds tab completion for whisper targets; whisperNode filters the names by the typed
         * prefix.
         */
        Collection<String> playerNames(S source);
    }

    /**
     * Handler shape for admin subcommands, which receive the context and a core that ready has
     * already checked is non-null.
     */
    private interface Run<S> {
        int run(CommandContext<S> ctx, MadsiCore core);
    }

    /**
     * Subcommands are attached in this order. The confirm child of update has no requires of its
     * own, but it can only be reached through update, so it sits behind the ADMIN gate. The r node
     * passes an empty target with isReply true, which leaves picking the recipient to the core.
     */
    public static <S> LiteralArgumentBuilder<S> build(Supplier<MadsiCore> core, Platform<S> p) {
        return LiteralArgumentBuilder.<S>literal("madsi")
                .executes(ctx -> say(p, ctx, Color.YELLOW, ROOT_USAGE, 1))
                .then(admin(p, "status", Perm.STATUS, core, (ctx, c) -> say(p, ctx,
                        c.isConnected() ? Color.GREEN : Color.RED, "Status: " + c.connectionStatus(), 1)))
                .then(admin(p, "reconnect", Perm.ADMIN, core, (ctx, c) -> {
                    say(p, ctx, Color.YELLOW, "Reconnecting...", 1);
                    c.reconnect();
                    // Returns 1 as soon as reconnect has been called; its outcome is not reported
                    // here.
                    return 1;
                }))
                .then(admin(p, "update", Perm.ADMIN, core,
                        (ctx, c) -> update(p, ctx, c, false))
                        .then(LiteralArgumentBuilder.<S>literal("confirm")
                                .executes(ctx -> ready(p, ctx, core,
                                        c -> update(p, ctx, c, true)))))
                .then(LiteralArgumentBuilder.<S>literal("setup")
                        .requires(src -> p.permits(src, Perm.ADMIN))
                        .executes(ctx -> usage(p, ctx, "setup <token>"))
                        .then(RequiredArgumentBuilder.<S, String>argument("token",
                                StringArgumentType.greedyString())
                                .executes(ctx -> ready(p, ctx, core, c -> {
                                    say(p, ctx, Color.GREEN,
                                            "Token saved! Connecting to gateway.relay.example...", 1);
                                    // A console source has no PlayerRef, so setupAndConnect
                                    // receives null for the uuid.
                                    PlayerRef who = p.typedBy(ctx.getSource());
                                    c.setupAndConnect(
                                            StringArgumentType.getString(ctx, "token"),
                                            who != null ? who.uuid() : null);
                                    return 1;
                                }))))
                .then(LiteralArgumentBuilder.<S>literal("link")
                        .executes(ctx -> link(p, ctx, core.get(), null))
                        .then(RequiredArgumentBuilder.<S, String>argument("code",
                                StringArgumentType.word())
                                .executes(ctx -> link(p, ctx, core.get(),
                                        StringArgumentType.getString(ctx, "code")))))
                .then(LiteralArgumentBuilder.<S>literal("r")
                        .executes(ctx -> usage(p, ctx, "r <message>"))
                        .then(RequiredArgumentBuilder.<S, String>argument("message",
                                StringArgumentType.greedyString())
                                .executes(ctx -> whisper(p, ctx, core.get(), "", true))))
                .then(LiteralArgumentBuilder.<S>literal("whispers")
                        .executes(ctx -> usage(p, ctx, "whispers <off|on>"))
                        .then(LiteralArgumentBuilder.<S>literal("off")
                                .executes(ctx -> toggle(p, ctx, core.get(), true)))
                        .then(LiteralArgumentBuilder.<S>literal("on")
                                .executes(ctx -> toggle(p, ctx, core.get(), false))))
                .then(whisperNode(p, core, "msg"))
                .then(whisperNode(p, core, "whisper"))
                .then(whisperNode(p, core, "tell"))
                .then(whisperNode(p, core, "w"));
    }

    /**
     * Builds one whisper alias; msg, whisper, tell and w share this structure and differ only in
     * the literal name and usage text. A missing player or missing message argument prints the
     * usage line.
     */
    private static <S> LiteralArgumentBuilder<S> whisperNode(Platform<S> p, Supplier<MadsiCore> core,
            String name) {
        String usage = name + " <player> <message>";
        return LiteralArgumentBuilder.<S>literal(name)
                .executes(ctx -> usage(p, ctx, usage))
                .then(RequiredArgumentBuilder.<S, String>argument("player", StringArgumentType.word())
                        .suggests((ctx, b) -> {
                            // Matches the typed prefix without regard to case, so typing "al"
                            // suggests a name like "Alex"; each name is suggested in its original
                            // case.
                            for (String n : p.playerNames(ctx.getSource())) {
                                if (n.toLowerCase(Locale.ROOT)
                                        .startsWith(b.getRemainingLowerCase())) {
                                    b.suggest(n);
                                }
                            }
                            return b.buildFuture();
                        })
                        .executes(ctx -> usage(p, ctx, usage))
                        .then(RequiredArgumentBuilder.<S, String>argument("message",
                                StringArgumentType.greedyString())
                                .executes(ctx -> whisper(p, ctx, core.get(),
                                        StringArgumentType.getString(ctx, "player"), false))));
    }

    private static <S> LiteralArgumentBuilder<S> admin(Platform<S> p, String name, Perm perm,
            Supplier<MadsiCore> core, Run<S> run) {
        // Hides the node from sources that lack perm and runs the handler only once the core is
        // available.
        return LiteralArgumentBuilder.<S>literal(name)
                .requires(src -> p.permits(src, perm))
                .executes(ctx -> ready(p, ctx, core, c -> run.run(ctx, c)));
    }

    private static <S> int ready(Platform<S> p, CommandContext<S> ctx, Supplier<MadsiCore> core,
            ToIntFunction<MadsiCore> run) {
        // Fetches the core once per execution; a null core produces a red notice and result 0
        // instead of running the handler.
        MadsiCore c = core.get();
        return c == null ? say(p, ctx, Color.RED, "Madsi not initialized", 0) : run.applyAsInt(c);
    }

    private static <S> int update(Platform<S> p, CommandContext<S> ctx, MadsiCore c, boolean install) {
        say(p, ctx, Color.YELLOW,
                install ? "Downloading the newest build..." : "Checking for updates...", 1);
        // Only starts the check; this handler does not wait for the result and returns 1
        // immediately.
        UpdateChecker.checkAsync(c, true, install);
        return 1;
    }

    private static <S> int link(Platform<S> p, CommandContext<S> ctx, MadsiCore c, String code) {
        // The code is null when /madsi link is run without one, and it is passed on as null.
        PlayerRef who = p.typedBy(ctx.getSource());
        if (who == null) {
            return say(p, ctx, Color.RED, "Only players can link an account.", 0);
        }
        // The player check comes first, so a console source gets the player message even when the
        // core is missing.
        if (c == null || !c.botSupports("account_link")) {
            return say(p, ctx, Color.RED, "In-game linking isn't available right now.", 0);
        }
        c.onLinkRequest(who.uuid(), who.name(), code);
        return 1;
    }

    /**
     * off is true for /madsi whispers off and false for /madsi whispers on.
     */
    private static <S> int toggle(Platform<S> p, CommandContext<S> ctx, MadsiCore c, boolean off) {
        PlayerRef who = p.typedBy(ctx.getSource());
        if (who == null) {
            return say(p, ctx, Color.RED, "Only players can turn whispers off.", 0);
        }
        if (c == null || !c.botSupports("whisper_toggle")) {
            return say(p, ctx, Color.RED, "Whispers aren't available right now.", 0);
        }
        c.onWhisperToggle(who.uuid(), who.name(), off);
        return 1;
    }

    private static <S> int whisper(Platform<S> p, CommandContext<S> ctx, MadsiCore c,
            String target, boolean isReply) {
        // Refusals are checked in this order: a non-player source, then a missing core or an
        // unsupported feature, then a false return from onPlayerWhisper, which is reported as
        // whispering too fast.
        PlayerRef who = p.typedBy(ctx.getSource());
        if (who == null) {
            return say(p, ctx, Color.RED, "Only players can whisper.", 0);
        }
        if (c == null || !c.botSupports("whisper")) {
            return say(p, ctx, Color.RED, "Whispers aren't available right now.", 0);
        }
        if (!c.onPlayerWhisper(who.uuid(), who.name(), target,
                StringArgumentType.getString(ctx, "message"), isReply)) {
            return say(p, ctx, Color.RED, "You're whispering too fast. Give it a minute.", 0);
        }
        return 1;
    }

    private static <S> int usage(Platform<S> p, CommandContext<S> ctx, String use) {
        // Every usage reply is red and returns 0, which marks the command as not carried out.
        return say(p, ctx, Color.RED, "Usage: /madsi " + use, 0);
    }

    /**
     * Returns rc unchanged, so a handler can reply and return its result in a single expression.
     */
    private static <S> int say(Platform<S> p, CommandContext<S> ctx, Color color, String msg, int rc) {
        p.reply(ctx.getSource(), "[Madsi] " + msg, color);
        return rc;
    }
}
