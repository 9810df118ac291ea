// Stand-in for Mojang Brigadier's com.mojang.brigadier.CommandDispatcher (parses a line and runs its command).
package com.mojang.brigadier;

import java.util.HashMap;
import java.util.Map;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /**
     * Walks the tree word by word: a literal matches its word, an argument parses its type; only
     * nodes whose requirement the source meets are tried (literals first). Runs the command of
     * the node the input ends on.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        StringReader reader = new StringReader(input);
        Map<String, Object> args = new HashMap<>();
        CommandNode<S> node = root;
        while (reader.canRead()) {
            if (node != root) {
                if (reader.peek() != ' ') throw new CommandSyntaxException("Incorrect argument for command");
                reader.skip();
            }
            CommandNode<S> next = step(node, reader, source, args);
            if (next == null) throw new CommandSyntaxException(node == root
                    ? "Unknown or incomplete command, see below for error" : "Incorrect argument for command");
            node = next;
        }
        if (node == root || node.getCommand() == null) {
            throw new CommandSyntaxException("Unknown or incomplete command, see below for error");
        }
        return node.getCommand().run(new CommandContext<>(source, args));
    }

    /**
     * Unlike Brigadier, which parses every branch that fits and keeps the best parse, this stub
     * takes the first child that matches at each word and never backtracks, so once an earlier
     * sibling has consumed input a later one is never tried.
     */
    private CommandNode<S> step(CommandNode<S> node, StringReader reader, S source, Map<String, Object> args) {
        int start = reader.getCursor();
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof LiteralCommandNode<S> literal && child.canUse(source)) {
                String word = reader.readUnquotedString();
                if (word.equals(literal.getLiteral())) return child;
                reader.setCursor(start);
            }
        }
        for (CommandNode<S> child : node.getChildren()) {
            if (child instanceof ArgumentCommandNode<S, ?> argument && child.canUse(source)) {
                try {
                    Object value = argument.getType().parse(reader);
                    if (reader.getCursor() > start) {
                        args.put(argument.getName(), value);
                        return child;
                    }
                } catch (CommandSyntaxException ignored) {
                    // try the next child
                }
                reader.setCursor(start);
            }
        }
        return null;
    }
}
