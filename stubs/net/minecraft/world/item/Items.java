// Stand-in for Minecraft, written for BravoNix: the items that BravoNix names, and a few to trade with.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Registers sixteen items with their stack limits into BuiltInRegistries.ITEM as the class loads.
 */
public final class Items {
    public static final Item AIR = register("air", 64);
    public static final Item STONE = register("stone", 64);
    public static final Item DIAMOND = register("diamond", 64);
    public static final Item EMERALD = register("emerald", 64);
    public static final Item GOLD_INGOT = register("gold_ingot", 64);
    public static final Item ENDER_PEARL = register("ender_pearl", 16);
    public static final Item TOTEM_OF_UNDYING = register("totem_of_undying", 1);
    public static final Item FIREWORK_ROCKET = register("firework_rocket", 64);
    public static final Item ENCHANTED_BOOK = register("enchanted_book", 1);
    public static final Item BOOK = register("book", 64);
    public static final Item WRITABLE_BOOK = register("writable_book", 1);
    public static final Item PAPER = register("paper", 64);
    public static final Item CHEST = register("chest", 64);
    public static final Item NETHER_STAR = register("nether_star", 64);
    public static final Item BARRIER = register("barrier", 64);
    public static final Item ARROW = register("arrow", 64);

    private Items() {
    }

    /** Loads this class, so that BuiltInRegistries.ITEM holds every item above. */
    public static void bootstrap() {
    }

    /**
     * Takes a bare stack size, where Minecraft passes item properties.
     */
    private static Item register(String path, int maxStackSize) {
        return BuiltInRegistries.ITEM.register(Identifier.withDefaultNamespace(path), new Item(maxStackSize));
    }
}
