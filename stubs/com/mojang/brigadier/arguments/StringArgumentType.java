// Small working replacement of Brigadier, written for BravoNix: a one-word or rest-of-line text argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class StringArgumentType implements ArgumentType<String> {
    private final boolean greedy;

    private StringArgumentType(boolean greedy) { this.greedy = greedy; }

    public static StringArgumentType word() { return new StringArgumentType(false); }
    public static StringArgumentType greedyString() { return new StringArgumentType(true); }
    public static String getString(CommandContext<?> context, String name) { return context.getArgument(name, String.class); }

    @Override
    public String parse(String text) throws CommandSyntaxException {
        // Any non-empty text passes; Brigadier's word() accepts only letters, digits and _ - . +.
        if (text.isEmpty()) throw new CommandSyntaxException("Expected text");
        return text;
    }

    @Override
    public boolean greedy() { return greedy; }
}
