// Small working replacement of Brigadier, written for BravoNix: a bounded long argument.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public final class LongArgumentType implements ArgumentType<Long> {
    private final long minimum;

    /**
     * The maximum is always Long.MAX_VALUE; Brigadier's longArg(min, max) can set one.
     */
    private LongArgumentType(long minimum) { this.minimum = minimum; }

    public static LongArgumentType longArg(long min) { return new LongArgumentType(min); }
    public static long getLong(CommandContext<?> context, String name) { return context.getArgument(name, Long.class); }

    @Override
    public Long parse(String text) throws CommandSyntaxException {
        return ArgumentType.parseBounded(text, minimum, Long.MAX_VALUE, "Long");
    }
}
