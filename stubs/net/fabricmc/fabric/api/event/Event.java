// Stand-in for Fabric API, written for BravoNix: listeners of one kind, called together through the invoker.
package net.fabricmc.fabric.api.event;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

public final class Event<T> {
    private final List<T> listeners = new ArrayList<>();
    private final T invoker;

    /**
     * combine makes the one listener that calls all the registered ones.
     */
    public Event(Function<List<T>, T> combine) { invoker = combine.apply(listeners); }

    public void register(T listener) { listeners.add(listener); }
    public T invoker() { return invoker; }
    /** Drops every listener, so that a new server starts with none of an earlier one's. */
    public void clear() { listeners.clear(); }
}
