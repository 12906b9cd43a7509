// Small working replacement of Brigadier, written for BravoNix: a typed command that can't be run.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    /**
     * Brigadier's message also shows the position.
     */
    public CommandSyntaxException(String message) { super(message); }
}
