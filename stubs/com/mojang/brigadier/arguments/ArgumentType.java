// Small working replacement of Brigadier, written for BravoNix: reads one argument from the typed words.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public interface ArgumentType<T> {
    /**
     * Brigadier's parse takes a StringReader, and its interface has no greedy().
     */
    T parse(String text) throws CommandSyntaxException;

    /**
     * A greedy argument takes the rest of the line, spaces included, instead of one word.
     */
    default boolean greedy() { return false; }

    /**
     * Reads a whole number within min..max, for the integer and long types.
     */
    static long parseBounded(String text, long min, long max, String kind) throws CommandSyntaxException {
        long value;
        try { value = Long.parseLong(text); } catch (NumberFormatException e) { throw new CommandSyntaxException("Invalid " + kind + " '" + text + "'"); }
        if (value < min) throw new CommandSyntaxException(kind + " must not be less than " + min + ", found " + value);
        if (value > max) throw new CommandSyntaxException(kind + " must not be more than " + max + ", found " + value);
        return value;
    }
}
