// Stand-in for Minecraft, written for BravoNix: a player with an inventory and the menu open on screen.
package net.minecraft.world.entity.player;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

import java.util.UUID;

public abstract class Player extends Entity {
    private final Inventory inventory = new Inventory();
    /** Null until a menu opens. */
    public AbstractContainerMenu containerMenu;

    protected Player(UUID uuid, String name) { super(uuid, name); }

    public Inventory getInventory() { return inventory; }

    /** The inventory's first slot is the main hand. */
    public ItemStack getMainHandItem() { return inventory.getItem(0); }
}
