// Stand-in for Minecraft, written for BravoNix: a chest screen over a container.
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;

public class ChestMenu extends AbstractContainerMenu {
    private final Container container;

    public ChestMenu(MenuType<?> type, int containerId, Inventory playerInventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
    }

    public Container getContainer() { return container; }

    @Override
    public boolean stillValid(Player player) { return true; }
}
