// Stand-in for Mojang Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's constructors take Message.
     */
    public CommandSyntaxException(String message) {
        super(message, null, false, false);
    }
}
