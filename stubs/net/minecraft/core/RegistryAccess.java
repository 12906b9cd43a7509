// Stand-in for Minecraft, written for BravoNix: a world's data-driven registries; here only the enchantments.
package net.minecraft.core;

import com.mojang.serialization.DynamicOps;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

import java.util.Arrays;
import java.util.stream.Collectors;

public final class RegistryAccess {
    /** The game's enchantments as id and max level; the names are made from the ids. */
    private static final String ENCHANTMENTS = "protection 4 fire_protection 4 feather_falling 4 blast_protection 4 projectile_protection 4 "
            + "respiration 3 aqua_affinity 1 thorns 3 depth_strider 3 frost_walker 2 binding_curse 1 soul_speed 3 swift_sneak 3 sharpness 5 "
            + "smite 5 bane_of_arthropods 5 knockback 2 fire_aspect 2 looting 3 sweeping_edge 3 efficiency 5 silk_touch 1 unbreaking 3 "
            + "fortune 3 power 5 punch 2 flame 1 infinity 1 luck_of_the_sea 3 lure 3 loyalty 3 impaling 5 riptide 3 channeling 1 "
            + "multishot 1 quick_charge 3 piercing 4 density 5 breach 4 wind_burst 3 mending 1 vanishing_curse 1";
    private final Registry<Enchantment> enchantments = new Registry<>();

    public RegistryAccess() {
        String[] parts = ENCHANTMENTS.split(" ");
        for (int i = 0; i < parts.length; i += 2) {
            // bane_of_arthropods gives Bane Of Arthropods, where the game's English name is Bane
            // of Arthropods.
            String name = Arrays.stream(parts[i].split("_")).map(w -> Character.toUpperCase(w.charAt(0)) + w.substring(1)).collect(Collectors.joining(" "));
            enchantments.register(Identifier.withDefaultNamespace(parts[i]), new Enchantment(Component.literal(name), Integer.parseInt(parts[i + 1])));
        }
    }

    @SuppressWarnings("unchecked")
    public <T> Registry<T> lookupOrThrow(ResourceKey<Registry<T>> key) {
        if (!key.equals(Registries.ENCHANTMENT)) throw new IllegalStateException("Missing registry " + key.identifier());
        return (Registry<T>) enchantments;
    }

    /**
     * The context that codecs of registry-bound data need; the stand-in's data needs none, so ops
     * comes back as it is.
     */
    public <T> DynamicOps<T> createSerializationContext(DynamicOps<T> ops) { return ops; }
}
