// Small working replacement of Brigadier, written for BravoNix: holds the command tree, runs typed lines and completes them.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;

public final class CommandDispatcher<S> {
    private final LiteralArgumentBuilder<S> root = LiteralArgumentBuilder.literal("");

    public void register(LiteralArgumentBuilder<S> command) { root.then(command); }

    /**
     * Runs a command line, given without its slash, and returns what the command of the last node
     * reached returns.
     */
    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        // Splits on single spaces, where Brigadier reads the line with a StringReader.
        String[] words = input.split(" ", -1);
        ArgumentBuilder<S, ?> node = root;
        for (int i = 0; i < words.length && !isGreedy(node); i++) node = child(node, words, i, context);
        if (node.getCommand() == null) throw new CommandSyntaxException("Unknown or incomplete command: " + input);
        return node.getCommand().run(context);
    }

    /**
     * Completes the last word of a partial line: the usable literals that start with it, and what
     * the suggestion provider of an argument in that place offers.
     */
    @SuppressWarnings("unchecked")
    public CompletableFuture<Suggestions> getCompletionSuggestions(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = new CommandContext<>(source);
        String[] words = input.split(" ", -1);
        ArgumentBuilder<S, ?> node = root;
        for (int i = 0; i < words.length - 1 && !isGreedy(node); i++) node = child(node, words, i, context);
        SuggestionsBuilder builder = new SuggestionsBuilder(input, input.lastIndexOf(' ') + 1);
        for (ArgumentBuilder<S, ?> c : usable(node, source)) {
            if (c instanceof LiteralArgumentBuilder<?> l && l.getLiteral().startsWith(builder.getRemaining())) builder.suggest(l.getLiteral());
            else if (c instanceof RequiredArgumentBuilder<?, ?> r && r.getSuggestionsProvider() != null) ((RequiredArgumentBuilder<S, ?>) r).getSuggestionsProvider().getSuggestions(context, builder);
        }
        return builder.buildFuture();
    }

    /**
     * A node whose requirement the source fails is as if it were absent. A literal that matches
     * the word wins over arguments; otherwise the first argument that parses it is taken.
     */
    private ArgumentBuilder<S, ?> child(ArgumentBuilder<S, ?> node, String[] words, int i, CommandContext<S> context) throws CommandSyntaxException {
        List<ArgumentBuilder<S, ?>> children = usable(node, context.getSource());
        for (ArgumentBuilder<S, ?> c : children) if (c instanceof LiteralArgumentBuilder<?> l && l.getLiteral().equals(words[i])) return c;
        CommandSyntaxException failure = new CommandSyntaxException("Unknown or incomplete command at '" + words[i] + "'");
        for (ArgumentBuilder<S, ?> c : children) if (c instanceof RequiredArgumentBuilder<?, ?> r) {
            String text = r.getType().greedy() ? String.join(" ", Arrays.asList(words).subList(i, words.length)) : words[i];
            try { context.putArgument(r.getName(), r.getType().parse(text)); return c; }
            catch (CommandSyntaxException e) { failure = e; }
        }
        throw failure;
    }

    private List<ArgumentBuilder<S, ?>> usable(ArgumentBuilder<S, ?> node, S source) {
        return node.getArguments().stream().filter(c -> c.getRequirement().test(source)).toList();
    }

    private boolean isGreedy(ArgumentBuilder<S, ?> node) {
        return node instanceof RequiredArgumentBuilder<?, ?> r && r.getType().greedy();
    }
}
