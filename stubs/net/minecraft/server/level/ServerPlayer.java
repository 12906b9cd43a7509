// Stand-in for Minecraft, written for BravoNix: a player on the server; it prints and keeps what it is sent.
package net.minecraft.server.level;

import net.minecraft.core.RegistryAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class ServerPlayer extends Player {
    /** Every system message sent, oldest first. */
    public final List<String> messages = new ArrayList<>();
    /** The title of the menu open, null before the first. */
    public Component menuTitle;
    private final MinecraftServer server;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, UUID uuid, String name) {
        super(uuid, name);
        this.server = server;
    }

    public RegistryAccess registryAccess() { return server.registryAccess(); }

    public void sendSystemMessage(Component message) {
        messages.add(message.getString());
        System.out.println("[" + getName().getString() + "] " + message.getString());
    }

    /**
     * Opens the menu and prints its title and non-empty slots, again each time it broadcasts
     * changes.
     */
    public void openMenu(SimpleMenuProvider provider) {
        // Ids keep rising; the game cycles 1 to 100.
        AbstractContainerMenu menu = provider.createMenu(++containerCounter, getInventory(), this);
        // Replaces the open menu without closing it, unlike the game.
        containerMenu = menu;
        menuTitle = provider.getDisplayName();
        menu.setSynchronizer(() -> {
            System.out.println("[" + getName().getString() + "] menu: " + menuTitle.getString());
            if (menu instanceof ChestMenu chest) for (int slot = 0; slot < chest.getContainer().getContainerSize(); slot++) {
                if (!chest.getContainer().getItem(slot).isEmpty()) System.out.println("  " + slot + ": " + chest.getContainer().getItem(slot));
            }
        });
        menu.broadcastChanges();
    }
}
