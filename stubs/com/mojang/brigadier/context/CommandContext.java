// Small working replacement of Brigadier, written for BravoNix: the source and parsed arguments of one command.
package com.mojang.brigadier.context;

import java.util.HashMap;
import java.util.Map;

public final class CommandContext<S> {
    private final S source;
    private final Map<String, Object> arguments = new HashMap<>();

    public CommandContext(S source) { this.source = source; }

    public S getSource() { return source; }
    public void putArgument(String name, Object value) { arguments.put(name, value); }

    /**
     * Throws IllegalArgumentException for an argument that the command line did not hold.
     */
    public <V> V getArgument(String name, Class<V> type) {
        Object value = arguments.get(name);
        if (value == null) throw new IllegalArgumentException("No such argument '" + name + "'");
        // A wrong type throws ClassCastException; Brigadier throws IllegalArgumentException.
        return type.cast(value);
    }
}
