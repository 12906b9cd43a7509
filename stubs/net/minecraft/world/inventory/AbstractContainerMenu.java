// Stand-in for Minecraft, written for BravoNix: a menu open on a player's screen.
package net.minecraft.world.inventory;

import net.minecraft.world.entity.player.Player;

public abstract class AbstractContainerMenu {
    public final int containerId;
    private Runnable synchronizer = () -> { };

    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.containerId = containerId;
    }

    /** Moving the player's own items is not stood in for: such a click does nothing. */
    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
    }

    public abstract boolean stillValid(Player player);

    /** Set by the player who opens the menu: shows the menu's slots again. */
    public void setSynchronizer(Runnable synchronizer) { this.synchronizer = synchronizer; }

    public void broadcastChanges() { synchronizer.run(); }
}
