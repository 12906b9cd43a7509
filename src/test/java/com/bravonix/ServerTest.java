/*
 * Shared base of the BravoNix tests: each test points the Fabric config dir at its own temporary
 * folder, writes JSON under its bravonix subfolder, starts a server and feeds it text lines, then
 * reads results from players' messages, inventories and open chest menus. The server is stopped
 * after every test, so tests need no cleanup.
 */
package com.bravonix;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemLore;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.IntStream;

/**
 * Starts the stand-in server on a temporary config folder and drives it as players would.
 */
abstract class ServerTest {
    /** Priced items that the tests trade; totem_of_undying keeps its default rare_items.json entry. */
    static final String PRICES = """
            [{"item": "minecraft:stone", "shopBuyPrice": 2, "shopSellPrice": 1, "playerMarketPrice": 3, "shopSellQuantity": 16, "enabled": true},
             {"item": "minecraft:diamond", "shopBuyPrice": 100, "shopSellPrice": 50, "playerMarketPrice": 80, "enabled": true},
             {"item": "minecraft:ender_pearl", "shopSellPrice": 5, "enabled": true},
             {"item": "minecraft:firework_rocket", "shopBuyPrice": 10, "enabled": true},
             {"item": "minecraft:enchanted_book", "shopBuyPrice": 200, "enabled": true}]""";

    /**
     * JUnit gives each test a new empty folder, so config never carries over between tests.
     */
    @TempDir
    Path dir;
    MinecraftServer server;

    /** Writes a file under config/bravonix, before a start or a reload. */
    void write(String name, String content) throws IOException {
        Files.createDirectories(file(name).getParent());
        Files.writeString(file(name), content);
    }

    Path file(String name) { return dir.resolve("bravonix").resolve(name); }

    void start() throws Exception {
        // A JVM-wide property, set anew by each start before the server is built.
        System.setProperty("fabric.configDir", dir.toString());
        server = new MinecraftServer();
        server.start();
    }

    void startPriced() throws Exception {
        write("prices/misc.json", PRICES);
        start();
    }

    void restart() throws Exception {
        server.stop();
        start();
    }

    @AfterEach
    void stop() {
        // Also runs for a test that failed before start, when server is still null.
        if (server != null) server.stop();
        server = null;
    }

    /**
     * As the tests use it, a line led by a player name runs as that player and a bare command runs
     * from the console.
     */
    void run(String... lines) { for (String line : lines) server.handle(line); }

    ServerPlayer join(String name) {
        run("join " + name);
        return server.getPlayerList().getPlayerByName(name);
    }

    static String last(ServerPlayer player) { return player.messages.get(player.messages.size() - 1); }

    static int count(ServerPlayer player, Item item) {
        // Sums slots 0 to 35 only, so 100 stone split over two stacks counts as 100.
        return IntStream.range(0, 36).mapToObj(player.getInventory()::getItem).filter(s -> s.getItem() == item).mapToInt(ItemStack::getCount).sum();
    }

    /**
     * Assumes a chest screen is open; any other menu throws ClassCastException.
     */
    static ItemStack slot(ServerPlayer player, int slot) { return ((ChestMenu) player.containerMenu).getContainer().getItem(slot); }

    static String name(ItemStack stack) { return stack.get(DataComponents.CUSTOM_NAME).getString(); }

    static String lore(ItemStack stack) {
        ItemLore lore = stack.get(DataComponents.LORE);
        // Joins the lore lines with newlines, so a check can match several lines with one prefix.
        return String.join("\n", lore.lines().stream().map(c -> c.getString()).toList());
    }
}
