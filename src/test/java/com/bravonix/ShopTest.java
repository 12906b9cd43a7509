/*
 * Drives the shop through commands, tab completion and chest screens, each test starting from the
 * shared PRICES set and a new player with $5,000. Results are checked through reply messages,
 * inventory counts and screen slots, and balances against the sums of prices bought and sold.
 */
package com.bravonix;

import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class ShopTest extends ServerTest {
    @Test
    void shopBuyGivesTheItemsUnderTheCapAndCompletesOnlyBuyableItems() throws Exception {
        startPriced();
        ServerPlayer steve = join("Steve");
        run("Steve /shop buy stone 100");
        // 100 stone at 2 each costs 200.
        assertEquals("Bought 100 minecraft:stone for $200.", last(steve));
        assertEquals(100, count(steve, Items.STONE));
        run("Steve /shop buy minecraft:totem_of_undying 65");
        // 65 is over the limit of 64 per purchase.
        assertEquals("You can buy at most 64 minecraft:totem_of_undying at once.", last(steve));
        run("Steve /shop buy minecraft:totem_of_undying");
        // The totem costs $25,000, far above the 4,800 left.
        assertEquals("You can't afford 1 minecraft:totem_of_undying.", last(steve));
        run("Steve /balance");
        assertEquals("Balance: $4.8K", last(steve));
        run("Steve tab /shop buy ");
        // ender_pearl has only a sell price, so it is not offered.
        assertEquals("Suggestions: minecraft:totem_of_undying minecraft:diamond minecraft:enchanted_book minecraft:firework_rocket minecraft:stone", last(steve));
    }

    @Test
    void sellingPaysWholeBundlesAndTakesTheItems() throws Exception {
        startPriced();
        ServerPlayer steve = join("Steve");
        run("give Steve diamond 5", "give Steve stone 40", "Steve /sell 2");
        // Sells 2 of the held diamonds at 50 each; /sell all then takes the other 3 for 150.
        assertEquals("Sold 2 minecraft:diamond for $100.", last(steve));
        run("Steve /sell all");
        assertEquals("Sold 3 minecraft:diamond for $150.", last(steve));
        run("Steve /shop sell stone");
        // Stone sells in bundles of 16 (shopSellQuantity) for $1 each bundle.
        assertEquals("Sold 16 minecraft:stone for $1.", last(steve));
        run("Steve /shop sell stone 40");
        // Only 24 stone remain, so asking 40 sells one whole bundle and keeps the rest.
        assertEquals("Sold 16 minecraft:stone for $1.", last(steve));
        assertEquals(8, count(steve, Items.STONE));
        run("Steve /shop sell stone");
        assertEquals("Sell at least one bundle of 16 minecraft:stone.", last(steve));
        run("Steve /sell");
        assertEquals("Hold the item you want to sell.", last(steve));
        assertEquals(0, count(steve, Items.DIAMOND));
        run("Steve /balance");
        // 5000 + 100 + 150 + 1 + 1 = 5252, shown as $5.2K.
        assertEquals("Balance: $5.2K", last(steve));
    }

    @Test
    void theShopScreenBuysSellsSavesFavoritesAndTurnsPages() throws Exception {
        startPriced();
        ServerPlayer steve = join("Steve");
        run("Steve /shop");
        assertEquals("Server Shop — $5K", steve.menuTitle.getString());
        assertEquals("minecraft:totem_of_undying", name(slot(steve, 0)));
        // The totem comes from its default price entry, not PRICES.
        assertTrue(lore(slot(steve, 0)).startsWith("Buy: $25,000\nSell: $17,500 per 1"));
        run("Steve click 1");
        assertEquals("Bought 1 minecraft:diamond for $100.", last(steve));
        run("Steve click 1 right");
        assertEquals("Sold 1 minecraft:diamond for $50.", last(steve));
        run("Steve click 1 middle");
        assertEquals("Added favorite.", last(steve));
        assertEquals("Protection IV Enchanted Book", name(slot(steve, 5)));
        run("Steve click 5");
        // The Protection IV book charges $800 although its price entry says 200.
        assertEquals("Bought 1 minecraft:enchanted_book for $800.", last(steve));
        // The book lands in slot 0 because the bought diamond was sold back.
        assertEquals(Map.of("minecraft:protection", 4), steve.getInventory().getItem(0).get(DataComponents.STORED_ENCHANTMENTS).enchantments());
        // Slot 53, the last of the screen, turns the page, where the firework appears at slot 2.
        run("Steve click 53");
        assertEquals("Firework Rocket — Flight Duration 1", name(slot(steve, 2)));
        run("Steve click 2");
        assertEquals("Bought 1 minecraft:firework_rocket for $10.", last(steve));
        assertEquals(1, steve.getInventory().getItem(1).get(DataComponents.FIREWORKS).flightDuration());
        run("Steve /shop search diamond");
        assertEquals("minecraft:diamond", name(slot(steve, 0)));
        assertTrue(slot(steve, 1).isEmpty());
    }

    @Test
    void theFavoritesScreenBuysAndRemovesAFavorite() throws Exception {
        startPriced();
        ServerPlayer steve = join("Steve");
        // Favorites the diamond and the book, then opens the favorites screen from the market
        // through slot 38.
        run("Steve /shop", "Steve click 1 middle", "Steve click 5 middle", "Steve /market", "Steve click 38");
        assertEquals("minecraft:diamond", name(slot(steve, 0)));
        run("Steve click 0");
        assertEquals("Bought 1 minecraft:diamond for $100.", last(steve));
        run("Steve click 1");
        assertEquals("Bought 1 minecraft:enchanted_book for $800.", last(steve));
        assertEquals(Map.of("minecraft:protection", 4), steve.getInventory().getItem(1).get(DataComponents.STORED_ENCHANTMENTS).enchantments());
        // Middle click on a favorite removes it; the screen reopens with only the book, so slot 1
        // is empty.
        run("Steve click 0 middle");
        assertEquals("Favorites", steve.menuTitle.getString());
        assertTrue(slot(steve, 1).isEmpty());
    }
}
