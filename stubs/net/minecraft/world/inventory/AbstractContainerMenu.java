// Stand-in for Minecraft, written for BravoNix: a menu open on a player's screen.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private Runnable synchronizer = () -> { };

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.containerId = containerId;
    }

    /** Of the moves of items, only the shift-click is stood in for; other clicks do nothing. */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        if (input == ContainerInput.QUICK_MOVE && slotIndex >= 0) quickMoveStack(player, slotIndex);
    }

    /** Moves the stack in the menu slot to the other part of the menu. */
    public abstract ItemStack quickMoveStack(Player player, int slotIndex);

    public abstract boolean stillValid(Player player);

    /** Set by the player who opens the menu: shows the menu's slots again. */
    public void setSynchronizer(Runnable synchronizer) { this.synchronizer = synchronizer; }

    /**
     * Runs on every call; Minecraft sends only the slots that changed.
     */
    public void broadcastChanges() { synchronizer.run(); }
}
