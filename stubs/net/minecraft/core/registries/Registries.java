// Stand-in for Minecraft, written for BravoNix: the keys of the registries that a world holds.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.enchantment.Enchantment;

public final class Registries {
    public static final ResourceKey<Registry<Enchantment>> ENCHANTMENT = new ResourceKey<>(Identifier.withDefaultNamespace("enchantment"));

    private Registries() {
    }
}
