// Stand-in for Minecraft, written for BravoNix: the registries built into the game; here only items.
package net.minecraft.core.registries;

import net.minecraft.core.Registry;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public final class BuiltInRegistries {
    public static final Registry<Item> ITEM = new Registry<>();

    static { Items.bootstrap(); }

    private BuiltInRegistries() {
    }
}
