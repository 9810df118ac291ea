// Stand-in for Mojang Brigadier's com.mojang.brigadier.tree.RootCommandNode.
package com.mojang.brigadier.tree;

public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super(null, s -> true);
    }

    @Override
    public String getName() {
        return "";
    }
}
