// Stand-in for Minecraft, written for BravoNix: a chest screen over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;
    private final Inventory playerInventory;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.playerInventory = playerInventory;
    }

    /**
     * The player's rows follow the container's slots, main inventory first and hotbar last. A
     * shift-click there puts the whole stack into the container's first empty slot.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        int own = slotIndex - container.getContainerSize();
        // Shift-clicks on container slots move nothing, unlike Minecraft.
        if (own < 0 || own >= 36) return ItemStack.EMPTY;
        int slot = own < 27 ? own + 9 : own - 27;
        for (int target = 0; target < container.getContainerSize(); target++) {
            if (!container.getItem(target).isEmpty()) continue;
            container.setItem(target, playerInventory.getItem(slot));
            playerInventory.setItem(slot, ItemStack.EMPTY);
            break;
        }
        return ItemStack.EMPTY;
    }

    public Container getContainer() { return container; }

    /**
     * Always true; Minecraft's asks the container.
     */
    @Override
    public boolean stillValid(Player player) { return true; }
}
