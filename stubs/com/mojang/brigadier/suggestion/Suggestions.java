// Small working replacement of Brigadier, written for BravoNix: the completions offered for a partial command.
package com.mojang.brigadier.suggestion;

import java.util.List;

public final class Suggestions {
    private final List<String> list;

    /**
     * Keeps the given order; Brigadier's Suggestions.create sorts and deduplicates.
     */
    public Suggestions(List<String> list) { this.list = List.copyOf(list); }

    public List<String> getList() { return list; }
}
