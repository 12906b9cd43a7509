// Stand-in for Minecraft, written for BravoNix: the item stack components that BravoNix uses.
package net.minecraft.core.component;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import java.util.List;

public final class DataComponents {
    public static final DataComponentType<Component> CUSTOM_NAME = new DataComponentType<>("minecraft:custom_name", Component.class);
    public static final DataComponentType<ItemLore> LORE = new DataComponentType<>("minecraft:lore", ItemLore.class);
    public static final DataComponentType<Fireworks> FIREWORKS = new DataComponentType<>("minecraft:fireworks", Fireworks.class);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS = new DataComponentType<>("minecraft:stored_enchantments", ItemEnchantments.class);
    /** Every type above, so that a stack read from JSON finds its components by name. */
    public static final List<DataComponentType<?>> ALL = List.of(CUSTOM_NAME, LORE, FIREWORKS, STORED_ENCHANTMENTS);

    private DataComponents() {
    }
}
