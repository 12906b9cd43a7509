// Stand-in for Minecraft, written for BravoNix: an id argument such as minecraft:stone or stone.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.resources.Identifier;

public final class IdentifierArgument implements ArgumentType<Identifier> {
    public static IdentifierArgument id() { return new IdentifierArgument(); }
    public static Identifier getId(CommandContext<CommandSourceStack> context, String name) { return context.getArgument(name, Identifier.class); }

    @Override
    public Identifier parse(String text) throws CommandSyntaxException {
        Identifier id = Identifier.tryParse(text);
        if (id == null) throw new CommandSyntaxException("Invalid ID '" + text + "'");
        return id;
    }
}
