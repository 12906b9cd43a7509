// Stand-in for Minecraft, written for BravoNix: a kind of item and how many stack in one slot.
package net.minecraft.world.item;

public class Item {
    private final int maxStackSize;

    public Item(int maxStackSize) { this.maxStackSize = maxStackSize; }

    public int getDefaultMaxStackSize() { return maxStackSize; }
}
