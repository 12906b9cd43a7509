// Stand-in for Minecraft, written for BravoNix: entries of one kind by id, in the order registered.
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;

public final class Registry<T> {
    private final Map<Identifier, T> entries = new LinkedHashMap<>();

    /**
     * Registering an id again replaces its entry in place in this stub, whereas the game's
     * registries throw on a duplicate key.
     */
    public T register(Identifier id, T value) { entries.put(id, value); return value; }
    public Optional<T> getOptional(Identifier id) { return Optional.ofNullable(id == null ? null : entries.get(id)); }
    public Set<Identifier> keySet() { return Collections.unmodifiableSet(entries.keySet()); }

    public Identifier getKey(T value) {
        return entries.entrySet().stream().filter(e -> e.getValue() == value).map(Map.Entry::getKey).findFirst().orElse(null);
    }

    public Stream<Holder.Reference<T>> listElements() {
        return entries.entrySet().stream().map(e -> new Holder.Reference<>(new ResourceKey<>(e.getKey()), e.getValue()));
    }
}
