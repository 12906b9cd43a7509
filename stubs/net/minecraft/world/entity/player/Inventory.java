// Stand-in for Minecraft, written for BravoNix: a player's 36 inventory slots.
package net.minecraft.world.entity.player;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.item.ItemStack;

public final class Inventory extends SimpleContainer {
    /**
     * Only 36 slots; Minecraft's inventory also holds armor and offhand.
     */
    public Inventory() { super(36); }

    /**
     * Tops up stacks of the same item and components, then fills empty slots from the first, each
     * up to the stack's max size. What doesn't fit stays in stack; true when all of it fit.
     */
    public boolean add(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize() && !stack.isEmpty(); slot++) {
            ItemStack held = getItem(slot);
            if (held.isEmpty() || !ItemStack.isSameItemSameComponents(held, stack)) continue;
            int moved = Math.max(0, Math.min(stack.getCount(), held.getMaxStackSize() - held.getCount()));
            held.grow(moved);
            stack.shrink(moved);
        }
        for (int slot = 0; slot < getContainerSize() && !stack.isEmpty(); slot++) {
            if (!getItem(slot).isEmpty()) continue;
            ItemStack part = stack.copy();
            part.setCount(Math.min(stack.getCount(), stack.getMaxStackSize()));
            setItem(slot, part);
            stack.shrink(part.getCount());
        }
        return stack.isEmpty();
    }
}
