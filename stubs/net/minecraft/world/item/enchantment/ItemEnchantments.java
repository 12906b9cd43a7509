// Stand-in for Minecraft, written for BravoNix: enchantments and their levels on a stack, by enchantment id.
package net.minecraft.world.item.enchantment;

import net.minecraft.core.Holder;

import java.util.LinkedHashMap;
import java.util.Map;

public record ItemEnchantments(Map<String, Integer> enchantments) {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(Map.of());

    public static final class Mutable {
        private final Map<String, Integer> enchantments;

        public Mutable(ItemEnchantments base) { enchantments = new LinkedHashMap<>(base.enchantments()); }

        public void set(Holder.Reference<Enchantment> enchantment, int level) { enchantments.put(enchantment.key().identifier().toString(), level); }
        public ItemEnchantments toImmutable() { return new ItemEnchantments(Map.copyOf(enchantments)); }
    }
}
