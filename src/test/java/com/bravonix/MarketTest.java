/*
 * Plays the market end to end as named players: listing from the hand, buying with tax,
 * cancelling, expiry, claims, notifications and history. Each test runs commands and menu clicks,
 * then checks chat lines, menu slot names and lore, inventory counts and the data files. Tests
 * that need item prices start with startPriced.
 */
package com.bravonix;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.util.Map;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class MarketTest extends ServerTest {
    /**
     * Takes the text after "Listing id: " (12 characters) from the seller's last message, which is
     * where createListing ends its reply.
     */
    static String listingId(ServerPlayer seller) { return last(seller).substring(last(seller).indexOf("Listing id: ") + 12); }

    @Test
    void eachHomeButtonOpensItsScreen() throws Exception {
        start();
        ServerPlayer steve = join("Steve");
        Map<Integer, String> titles = Map.of(20, "Server Shop — $5K", 22, "Player Market — $5K", 30, "My Listings",
                32, "Notifications", 38, "Favorites", 42, "Transaction History");
        // /market is reopened before each click, so every button is tried from the home screen.
        titles.forEach((slot, title) -> {
            run("Steve /market");
            assertEquals("BravoNix", steve.menuTitle.getString());
            run("Steve click " + slot);
            assertEquals(title, steve.menuTitle.getString());
        });
        // Shift-clicking slot 81 must leave all 16 stone with the player.
        run("give Steve stone 16", "Steve /market", "Steve click 81 shift");
        assertEquals(16, count(steve, Items.STONE));
    }

    @Test
    void marketSellListsFromTheHandUpToTheListingLimit() throws Exception {
        write("settings.json", "{\"maxListingsPerPlayer\": 1}");
        startPriced();
        ServerPlayer steve = join("Steve");
        // 11 is more than the 10 held, and createListing checks this before the listing limit.
        run("give Steve diamond 10", "Steve /market sell 11");
        assertEquals("You hold only 10 minecraft:diamond.", last(steve));
        run("Steve /market sell 4");
        assertTrue(last(steve).startsWith("Listed 4 minecraft:diamond at $80 each. Listing id: "));
        assertEquals(6, count(steve, Items.DIAMOND));
        assertTrue(Files.readString(file("data/listings.json")).contains(listingId(steve)));
        // With maxListingsPerPlayer at 1, the one open listing blocks a second.
        run("Steve /market sell 1");
        assertEquals("You already have 1 listings.", last(steve));
    }

    @Test
    void aSecondPlayerBuysAListingAndTheTaxGoesToTheFund() throws Exception {
        startPriced();
        ServerPlayer steve = join("Steve");
        ServerPlayer alex = join("Alex");
        // Steve lists 10 stone and then 1 diamond. Listings keep the order they were added, so
        // stone shows in slot 0 of Alex's market screen.
        run("give Steve stone 10", "Steve /market sell 10", "give Steve diamond 1", "Steve /market sell 1", "Alex /market", "Alex click 22");
        assertEquals("minecraft:stone", name(slot(alex, 0)));
        run("Alex click 0 shift");
        // The $30 total at $3 each is taxed at 30 × marketTaxBasisPoints / 10,000, rounded down,
        // which is $1 here. Alex ends at 5,000 − 30 = 4,970, Steve at 5,000 + 29 = 5,029, and the
        // fund at 1.
        assertEquals("Bought 10 minecraft:stone from Steve for $30.", last(alex));
        assertEquals(10, count(alex, Items.STONE));
        String balances = Files.readString(file("data/balances.json"));
        assertTrue(balances.contains("\"" + alex.getStringUUID() + "\": 4970") && balances.contains("\"" + steve.getStringUUID() + "\": 5029"));
        run("Alex /serverfund");
        assertEquals("Server fund: $1", last(alex));
        assertTrue(Files.readString(file("data/transactions.json")).contains("\"type\": \"market_sale\""));
        run("Steve /market notifications");
        assertEquals("Alex bought 10 minecraft:stone for $30; you got $29 after $1 tax.", lore(slot(steve, 0)));
        // Steve's diamond listing is now in slot 0, and buyListing refuses it because Steve is its
        // seller.
        run("Steve /market", "Steve click 22", "Steve click 0");
        assertEquals("You cannot buy your own listing.", last(steve));
    }

    @Test
    void cancellingReturnsTheItemsOfYourOwnListingOnly() throws Exception {
        startPriced();
        ServerPlayer steve = join("Steve");
        ServerPlayer alex = join("Alex");
        run("give Steve diamond 10", "Steve /market sell 4");
        String id = listingId(steve);
        run("Alex /market cancel " + id);
        assertEquals("You have no listing " + id + ".", last(alex));
        // A word that isn't a UUID is refused before any listing is looked up.
        run("Steve /market cancel nope");
        assertEquals("Invalid listing UUID.", last(steve));
        run("Steve /market cancel " + id);
        assertEquals("Cancelled your listing of 4 minecraft:diamond.", last(steve));
        assertEquals(10, count(steve, Items.DIAMOND));
        // Clicking a listing on the My Listings screen cancels it, after which the screen no
        // longer shows it.
        run("Steve /market sell 3", "Steve /market mine", "Steve click 0");
        assertEquals("Cancelled your listing of 3 minecraft:diamond.", last(steve));
        assertEquals(10, count(steve, Items.DIAMOND));
        assertTrue(slot(steve, 0).isEmpty());
    }

    @Test
    void claimGivesWhatDidNotFitOnceThereIsRoom() throws Exception {
        startPriced();
        ServerPlayer steve = join("Steve");
        // 2,304 stone is 36 stacks of 64, so the three $100 diamonds don't fit and all go to
        // claims.
        run("give Steve stone 2304", "Steve /shop buy diamond 3");
        assertEquals("Bought 3 minecraft:diamond for $300. 3 did not fit and went to /market claim.", last(steve));
        run("Steve /market claim");
        // claim puts back whatever still won't fit, so the claim stays open with 0 received.
        assertEquals("Claimed 0 items. Make room to claim the rest.", last(steve));
        run("Steve /sell all", "Steve /market claim");
        assertEquals("Claimed 3 items.", last(steve));
        assertEquals(3, count(steve, Items.DIAMOND));
        // The previous claim gave everything, so no entry is left.
        run("Steve /market claim");
        assertEquals("You have nothing to claim.", last(steve));
    }

    @Test
    void anExpiredListingLeavesTheMarketForTheSellersClaims() throws Exception {
        startPriced();
        join("Steve");
        run("give Steve diamond 5", "Steve /market sell 5");
        server.stop();
        // A creation time of 1 ms is older than any expiry cutoff. The next market read therefore
        // moves the listing to Steve's claims and adds a notice.
        Files.writeString(file("data/listings.json"), Files.readString(file("data/listings.json")).replaceAll("\"createdAtEpochMs\": \\d+", "\"createdAtEpochMs\": 1"));
        start();
        ServerPlayer steve = join("Steve");
        run("Steve /market", "Steve click 22");
        assertTrue(slot(steve, 0).isEmpty());
        run("Steve /market notifications");
        assertEquals("Your listing of 5 minecraft:diamond expired; take the items back with /market claim.", lore(slot(steve, 0)));
        run("Steve /market claim");
        assertEquals("Claimed 5 items.", last(steve));
        assertEquals(5, count(steve, Items.DIAMOND));
    }

    @Test
    void openingNotificationsMarksThemRead() throws Exception {
        startPriced();
        ServerPlayer steve = join("Steve");
        join("Alex");
        run("give Steve diamond 1", "Steve /market sell 1", "Alex /market", "Alex click 22", "Alex click 0", "Steve /market");
        assertEquals("1 unread", lore(slot(steve, 32)));
        run("Steve /market notifications");
        // The notice still shows as Unread on the screen that opens it; the home screen opened
        // next counts 0.
        assertEquals("Unread", name(slot(steve, 0)));
        run("Steve /market");
        assertEquals("0 unread", lore(slot(steve, 32)));
    }

    @Test
    void theHistoryScreenShowsThePlayersTransactions() throws Exception {
        start();
        ServerPlayer steve = join("Steve");
        join("Alex");
        run("Steve /pay Alex 100", "Steve /market", "Steve click 42");
        assertEquals("transfer", name(slot(steve, 0)));
        // record stores amount as a number, so the lore holds the transfer's JSON with
        // "amount":100.
        assertTrue(lore(slot(steve, 0)).contains("\"amount\":100"));
    }
}
