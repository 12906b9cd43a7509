// Stand-in for Minecraft, written for BravoNix: completes ids in commands.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;
import net.minecraft.resources.Identifier;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Stream;

public interface SharedSuggestionProvider {
    /**
     * Offers each id that starts with the word typed, or whose path does where the namespace is
     * minecraft.
     */
    static CompletableFuture<Suggestions> suggestResource(Stream<Identifier> ids, SuggestionsBuilder builder) {
        String typed = builder.getRemainingLowerCase();
        // Prefix only; the game also matches after '_'.
        ids.filter(id -> id.toString().startsWith(typed) || id.namespace().equals("minecraft") && id.path().startsWith(typed))
                .forEach(id -> builder.suggest(id.toString()));
        return builder.buildFuture();
    }
}
