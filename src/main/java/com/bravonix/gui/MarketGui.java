/*
 * Builds the server-side chest menus of a market: a home screen, the server shop with search, the
 * player market, the player's own listings, notifications, favorites and transaction history. Each
 * open method fills a 54-slot SimpleContainer with icon stacks, then opens a ClickMenu whose
 * callback maps the clicked slot back to the data it drew and calls MarketService to buy, sell,
 * cancel or toggle. On the paged screens, slots 0–44 hold entries, 45 and 53 hold previous/next
 * arrows and 49 holds Back, with the first entry at index page times 45. Most screens reopen
 * themselves after an action to show fresh data. The shop instead redraws into the same container
 * and keeps its page in a captured array. ClickMenu stops items from moving in the chest rows and
 * turns left, right, shift and middle clicks into a Click record.
 */
package com.bravonix.gui;

import com.google.gson.JsonObject;
import com.bravonix.model.MarketConfig;
import com.bravonix.model.MarketListing;
import com.bravonix.service.DataStore;
import com.bravonix.service.MarketService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemLore;

public final class MarketGui {

    /**
     * Private constructor; the class is used only through its static methods.
     */
    private MarketGui() {
    }

    /**
     * Places seven buttons in the middle of the grid. The balance and unread count are read once,
     * when the menu opens, so they don't update while it stays open. Slot 24 (Balance) has no
     * branch in the handler and does nothing when clicked.
     */
    public static void openHome(ServerPlayer player, MarketService service) {
        SimpleContainer inv = new SimpleContainer(54);
        inv.setItem(20, button(Items.EMERALD, "Server Shop", "Buy/sell at fixed prices"));
        inv.setItem(22, button(Items.CHEST, "Player Market", "Player stock, fixed prices"));
        inv.setItem(24, button(Items.GOLD_INGOT, "Balance", service.shortMoney(service.balance(player.getUUID()))));
        inv.setItem(30, button(Items.WRITABLE_BOOK, "My Listings", "Manage your listings"));
        inv.setItem(32, button(Items.PAPER, "Notifications", service.unreadCount(player.getUUID()) + " unread"));
        inv.setItem(38, button(Items.NETHER_STAR, "Favorites", "Saved shop items"));
        inv.setItem(42, button(Items.BOOK, "Transaction History", "Recent transactions"));

        // The provider lambda builds the ClickMenu over this same inv, so the stacks set above are
        // what the player sees.
        player.openMenu(new SimpleMenuProvider((syncId, playerInventory, viewer) ->
                new ClickMenu(syncId, playerInventory, inv, (slot, click) -> {
                    if (slot == 20) {
                        openShop(player, service, 0);
                    } else if (slot == 22) {
                        openPlayerMarket(player, service, 0);
                    } else if (slot == 30) {
                        openMyListings(player, service, 0);
                    } else if (slot == 32) {
                        openNotifications(player, service, 0);
                    } else if (slot == 38) {
                        openFavorites(player, service, 0);
                    } else if (slot == 42) {
                        openHistory(player, service, 0);
                    }
                }), Component.literal("BravoNix")));
    }

    /**
     * The unfiltered shop passes a null query through to shopItemIds, enchantedBookOffers and
     * searchMatches.
     */
    public static void openShop(ServerPlayer player, MarketService service, int page) {
        openShopFiltered(player, service, page, null);
    }

    /**
     * Lowercasing with Locale.ROOT keeps matching independent of the server locale. A null query
     * throws here.
     */
    public static void openShopSearch(ServerPlayer player, MarketService service, int page, String query) {
        openShopFiltered(player, service, page, query.toLowerCase(Locale.ROOT));
    }

    private static void openShopFiltered(ServerPlayer player, MarketService service, int page, String query) {
        SimpleContainer inv = new SimpleContainer(54);
        // A one-element array lets the click lambda change the page it captured. The requested
        // page is clamped at 0.
        int[] currentPage = {Math.max(0, page)};
        // The AtomicReference serves only as a mutable holder for the id list of the latest
        // render, which the handler reads.
        AtomicReference<List<String>> shown = new AtomicReference<>(renderShop(inv, player, service, currentPage[0], query));
        player.openMenu(new SimpleMenuProvider((syncId, playerInventory, viewer) ->
                new ClickMenu(syncId, playerInventory, inv, (slot, click) -> {
                    // The id list is the one of the last render, so a click resolves to the icon
                    // shown even if the shop contents changed since.
                    List<String> ids = shown.get();
                    // This is the list index of the page's first slot; page 2 gives 90.
                    int start = currentPage[0] * 45;
                    if (slot == 49) {
                        openHome(player, service);
                        return;
                    }
                    // Previous redraws into the same inv instead of opening a new menu, and
                    // broadcastChanges pushes the new slot contents to the client. On page 0 the
                    // click falls through, and slot 45 then fails the slot < 45 check below.
                    if (slot == 45 && currentPage[0] > 0) {
                        currentPage[0]--;
                        shown.set(renderShop(inv, player, service, currentPage[0], query));
                        player.containerMenu.broadcastChanges();
                        return;
                    }
                    // Next is taken only if entries remain after this page. With 100 ids, page 1
                    // (start 45) passes because 90 < 100, so page 2 exists. Page 2 (start 90)
                    // stops, because 135 is not below 100.
                    if (slot == 53 && start + 45 < ids.size()) {
                        currentPage[0]++;
                        shown.set(renderShop(inv, player, service, currentPage[0], query));
                        player.containerMenu.broadcastChanges();
                        return;
                    }
                    // The clicked slot is offset by the page start; slot 12 on page 1 gives index
                    // 57.
                    int index = start + slot;
                    if (slot < 45 && index < ids.size()) {
                        String id = ids.get(index);
                        int flight = flightDuration(id);
                        String base = baseId(id);
                        // Firework variants can't be favorited because the favorite would store
                        // only the base id and lose the flight duration. A book offer is saved by
                        // its full key, so it keeps its enchantment.
                        if (click.middle && flight == 0) {
                            boolean added = service.toggleFavorite(player.getUUID(), id);
                            player.sendSystemMessage(Component.literal(added ? "Added favorite." : "Removed favorite."));
                            return;
                        }
                        // With shift held, the quantity is purchaseCap of the base id for both
                        // buying and selling. A plain right-click sells sellQuantity (one bundle),
                        // and a plain left-click buys 1.
                        int qty = click.shift ? service.purchaseCap(base)
                                : (click.right ? service.sellQuantity(base) : 1);
                        // Firework variants buy through buyFirework and refuse selling from the
                        // menu. Book offers buy by their full key but sell by the base id. All
                        // other ids use buyFromShop or sellToShop with the base id.
                        String result = flight > 0
                                ? (click.right ? "Use /sell while holding component-modified fireworks."
                                        : service.buyFirework(player, flight, qty))
                                : isEnchantedBook(id) ? (click.right ? service.sellToShop(player, base, qty)
                                        : service.buyEnchantedBook(player, id, qty))
                                : (click.right ? service.sellToShop(player, base, qty)
                                        : service.buyFromShop(player, base, qty));
                        player.sendSystemMessage(Component.literal(result));
                    }
                }), Component.literal("Server Shop — " + service.shortMoney(service.balance(player.getUUID())))));
    }

    /**
     * Builds the ids in a fixed order: the shop items without the plain enchanted book, then one
     * key per book offer for this player, then up to three firework variants. This order is the
     * index space for both rendering and clicks.
     */
    private static List<String> shopIds(ServerPlayer player, MarketService service, String query) {
        List<String> ids = new ArrayList<>(service.shopItemIds(query));
        // The plain book id is dropped because books are listed by their offer keys instead.
        ids.remove("minecraft:enchanted_book");
        service.enchantedBookOffers(player, query).stream()
                .map(MarketService.EnchantedBookOffer::key)
                .forEach(ids::add);
        // Where the rocket has an enabled price, flight durations 1–3 are appended as synthetic ids
        // in the form "minecraft:firework_rocket#flight_N". They are filtered by the same search
        // matcher as real items.
        for (int duration = 1; duration <= 3; duration++) {
            // If the rocket has no price, none of the three variants is added, whatever the query.
            if (service.price("minecraft:firework_rocket").isPresent() && service.searchMatches(query, "minecraft firework rocket flight duration " + duration)) {
                ids.add("minecraft:firework_rocket#flight_" + duration);
            }
        }
        return ids;
    }

    /**
     * Clearing first stops a longer previous page from leaving stale slots. Returning the ids lets
     * the caller resolve clicks in the same order they were drawn.
     */
    private static List<String> renderShop(SimpleContainer inv, ServerPlayer player, MarketService service, int page,
            String query) {
        inv.clearContent();
        List<String> ids = shopIds(player, service, query);
        int start = Math.max(0, page * 45);
        // Offers are fetched again and keyed by their full id, which supplies stack, name, level
        // and buy price for book entries. Ids not in this map render as plain items.
        Map<String, MarketService.EnchantedBookOffer> books = new HashMap<>();
        for (MarketService.EnchantedBookOffer offer : service.enchantedBookOffers(player, query)) {
            books.put(offer.key(), offer);
        }
        for (int slot = 0; slot < 45 && start + slot < ids.size(); slot++) {
            String id = ids.get(start + slot);
            String base = baseId(id);
            int flight = flightDuration(id);
            // An id that does not resolve to an item shows as a barrier.
            Item item = service.resolveItem(base).orElse(Items.BARRIER);
            MarketConfig.PriceEntry p = service.config().prices.get(base);
            MarketService.EnchantedBookOffer book = books.get(id);
            // Book icons copy the offer's stack, so setting the name and lore leaves the offer's
            // own stack unchanged.
            ItemStack icon = book == null ? new ItemStack(item) : book.stack().copy();
            if (flight > 0) {
                // Variants get a Fireworks component with the flight duration and no explosions,
                // so the icon matches the variant sold.
                icon.set(DataComponents.FIREWORKS, new Fireworks(flight, List.of()));
            }
            String display = flight > 0 ? "Firework Rocket — Flight Duration " + flight
                    : book == null ? id : book.name() + " Enchanted Book";
            // Non-book entries take their buy price from the config entry for the base id; books
            // take it from the offer.
            long buyPrice = book == null ? p.shopBuyPrice : book.buyPrice();
            icon.set(DataComponents.CUSTOM_NAME, Component.literal(display));
            icon.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Buy: " + service.money(buyPrice)),
                    Component.literal(flight > 0 ? "Component variant"
                            : ("Sell: " + service.money(p.shopSellPrice) + " per " + p.shopSellQuantity)),
                    Component.literal("Left-click: buy 1"),
                    Component.literal("Shift-left: buy max (" + service.purchaseCap(base) + ")"),
                    Component.literal(flight > 0 ? "Flight Duration: " + flight
                            : book != null ? ("Exact enchantment level: " + book.level())
                                    : "Right-click: sell 1 bundle | Shift-right: sell max"))));
            inv.setItem(slot, icon);
        }
        inv.setItem(49, button(Items.BARRIER, "Back", "Return to BravoNix"));
        // Arrow lore shows 1-based page numbers. On page 2 (the third page), Previous reads "Page
        // 2" and Next reads "Page 4".
        if (page > 0)
            inv.setItem(45, button(Items.ARROW, "Previous", "Page " + page));
        if (start + 45 < ids.size())
            inv.setItem(53, button(Items.ARROW, "Next", "Page " + (page + 2)));
        return ids;
    }

    /**
     * Drops everything from the first '#'. For example, "minecraft:firework_rocket#flight_2"
     * becomes "minecraft:firework_rocket", and ids without '#' come back unchanged.
     */
    private static String baseId(String id) {
        int marker = id.indexOf('#');
        return marker < 0 ? id : id.substring(0, marker);
    }

    /**
     * Parses the text after "#flight_" (8 characters), e.g. 3 for "…#flight_3". No marker, or a
     * non-number after it, gives 0, which callers treat as "not a firework variant".
     */
    private static int flightDuration(String id) {
        int marker = id.indexOf("#flight_");
        if (marker < 0) {
            return 0;
        }
        try {
            return Integer.parseInt(id.substring(marker + 8));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Book offer keys start with this prefix, and shop and favorite clicks use it to route
     * purchases to buyEnchantedBook.
     */
    private static boolean isEnchantedBook(String id) {
        return id.startsWith("minecraft:enchanted_book#enchantment=");
    }

    /**
     * The listings and the start index are captured once. Arrows and purchases reopen the screen
     * with a fresh snapshot, so a click resolves against the list the player was shown.
     */
    public static void openPlayerMarket(ServerPlayer player, MarketService service, int page) {
        List<MarketListing> listings = service.listings();
        SimpleContainer inv = new SimpleContainer(54);
        int start = Math.max(0, page * 45);
        for (int slot = 0; slot < 45 && start + slot < listings.size(); slot++) {
            MarketListing l = listings.get(start + slot);
            Item item = service.resolveItem(l.itemId).orElse(Items.BARRIER);
            // The icon's count shows the listed quantity, clamped between 1 and the item's max
            // stack size. For example, 100 of a 64-stack item shows 64, and 0 shows 1.
            ItemStack icon = new ItemStack(item, Math.min(item.getDefaultMaxStackSize(), Math.max(1, l.quantity)));
            icon.set(DataComponents.CUSTOM_NAME, Component.literal(l.itemId));
            icon.set(DataComponents.LORE, new ItemLore(List.of(
                    Component.literal("Seller: " + l.sellerName),
                    Component.literal("Available: " + l.quantity),
                    Component.literal("Fixed price: " + service.money(l.unitPrice) + " each"),
                    Component.literal("Left-click: buy 1"),
                    Component.literal("Shift-left: buy max (" + service.purchaseCap(l.itemId) + ")"))));
            inv.setItem(slot, icon);
        }
        inv.setItem(49, button(Items.BARRIER, "Back", "Return to BravoNix"));
        if (page > 0)
            inv.setItem(45, button(Items.ARROW, "Previous", "Previous page"));
        if (start + 45 < listings.size())
            inv.setItem(53, button(Items.ARROW, "Next", "Next page"));
        player.openMenu(new SimpleMenuProvider((syncId, playerInventory, viewer) ->
                new ClickMenu(syncId, playerInventory, inv, (slot, click) -> {
                    if (slot == 49) {
                        openHome(player, service);
                        return;
                    }
                    if (slot == 45 && page > 0) {
                        openPlayerMarket(player, service, page - 1);
                        return;
                    }
                    if (slot == 53 && start + 45 < listings.size()) {
                        openPlayerMarket(player, service, page + 1);
                        return;
                    }
                    int index = start + slot;
                    if (slot < 45 && index < listings.size()) {
                        // Only shift is checked here, so a right-click buys 1 like a left-click.
                        int qty = click.shift ? service.purchaseCap(listings.get(index).itemId) : 1;
                        player.sendSystemMessage(Component.literal(
                                service.buyListing(player, listings.get(index).id, qty)));
                        // Reopening after a purchase refreshes the quantities and drops sold-out
                        // listings.
                        openPlayerMarket(player, service, page);
                    }
                }), Component.literal("Player Market — " + service.shortMoney(service.balance(player.getUUID())))));
    }

    /**
     * Shows only this player's listings; any click on an entry cancels that listing and then
     * reopens the same page.
     */
    public static void openMyListings(ServerPlayer player, MarketService service, int page) {
        List<MarketListing> list = service.myListings(player.getUUID());
        SimpleContainer inv = new SimpleContainer(54);
        int start = Math.max(0, page * 45);
        for (int slot = 0; slot < 45 && start + slot < list.size(); slot++) {
            MarketListing l = list.get(start + slot);
            Item item = service.resolveItem(l.itemId).orElse(Items.BARRIER);
            inv.setItem(slot, button(item, l.itemId, "Quantity: " + l.quantity + " | Click to cancel"));
        }
        inv.setItem(49, button(Items.BARRIER, "Back", "Return"));
        if (page > 0)
            inv.setItem(45, button(Items.ARROW, "Previous", ""));
        if (start + 45 < list.size())
            inv.setItem(53, button(Items.ARROW, "Next", ""));
        player.openMenu(new SimpleMenuProvider((syncId, playerInventory, viewer) ->
                new ClickMenu(syncId, playerInventory, inv, (slot, c) -> {
                    // The chain checks Back first, then arrows that exist only if the page allows
                    // them, then entry slots.
                    if (slot == 49)
                        openHome(player, service);
                    else if (slot == 45 && page > 0)
                        openMyListings(player, service, page - 1);
                    else if (slot == 53 && start + 45 < list.size())
                        openMyListings(player, service, page + 1);
                    else if (slot < 45 && start + slot < list.size()) {
                        player.sendSystemMessage(Component.literal(service.cancelListing(player,
                                list.get(start + slot).id)));
                        openMyListings(player, service, page);
                    }
                }), Component.literal("My Listings")));
    }

    public static void openNotifications(ServerPlayer player, MarketService service, int page) {
        List<DataStore.Notice> list = service.notifications(player.getUUID());
        SimpleContainer inv = new SimpleContainer(54);
        int start = Math.max(0, page * 45);
        for (int slot = 0; slot < 45 && start + slot < list.size(); slot++) {
            // Entries are drawn from the end of the list backwards, so slot 0 on page 0 shows the
            // last notice.
            DataStore.Notice n = list.get(list.size() - 1 - (start + slot));
            inv.setItem(slot, button(n.read ? Items.PAPER : Items.WRITABLE_BOOK, n.read ? "Read" : "Unread",
                    n.message));
        }
        inv.setItem(49, button(Items.BARRIER, "Back", "Return"));
        // Only Back is handled, and no arrows are placed, so later pages are reached only by
        // calling with a higher page.
        player.openMenu(new SimpleMenuProvider((syncId, playerInventory, viewer) ->
                new ClickMenu(syncId, playerInventory, inv, (slot, c) -> {
                    if (slot == 49)
                        openHome(player, service);
                }), Component.literal("Notifications")));
        // Notices are marked read after the menu is built. This view still shows them as Unread,
        // and the next opening shows them as Read.
        service.markNotificationsRead(player.getUUID());
    }

    public static void openFavorites(ServerPlayer player, MarketService service, int page) {
        // Copying into a local list fixes the indices that the click handler resolves against.
        List<String> ids = new ArrayList<>(service.favorites(player.getUUID()));
        SimpleContainer inv = new SimpleContainer(54);
        int start = page * 45;
        for (int slot = 0; slot < 45 && start + slot < ids.size(); slot++) {
            String id = ids.get(start + slot);
            // Favorites can hold full book keys, so the icon item is resolved from the base id.
            Item item = service.resolveItem(baseId(id)).orElse(Items.BARRIER);
            inv.setItem(slot, button(item, id, "Left: buy 1 | Middle: remove"));
        }
        inv.setItem(49, button(Items.BARRIER, "Back", "Return"));
        player.openMenu(new SimpleMenuProvider((syncId, playerInventory, viewer) ->
                new ClickMenu(syncId, playerInventory, inv, (slot, click) -> {
                    if (slot == 49)
                        openHome(player, service);
                    else if (slot < 45 && start + slot < ids.size()) {
                        String favoriteId = ids.get(start + slot);
                        // Because the favorite is listed, toggling it removes it; reopening the
                        // page then drops it from the grid.
                        if (click.middle) {
                            service.toggleFavorite(player.getUUID(), favoriteId);
                            openFavorites(player, service, page);
                        } else {
                            // A saved book offer buys that enchanted book; other favorites buy
                            // through the plain shop path.
                            int qty = click.shift ? service.purchaseCap(baseId(favoriteId)) : 1;
                            // The shift quantity above uses the base id, so a book favorite is
                            // capped by the plain book's purchaseCap.
                            player.sendSystemMessage(Component.literal(isEnchantedBook(favoriteId)
                                    ? service.buyEnchantedBook(player, favoriteId, qty) : service.buyFromShop(player, favoriteId, qty)));
                        }
                    }
                }), Component.literal("Favorites")));
    }

    public static void openHistory(ServerPlayer player, MarketService service, int page) {
        List<JsonObject> rows = service.history(player.getUUID());
        SimpleContainer inv = new SimpleContainer(54);
        int start = page * 45;
        for (int slot = 0; slot < 45 && start + slot < rows.size(); slot++) {
            // Rows are shown in reverse order, so slot 0 on page 0 shows the last row.
            JsonObject o = rows.get(rows.size() - 1 - (start + slot));
            // Rows without a "type" field are labeled "transaction". The lore is the row's full
            // JSON text.
            String type = o.has("type") ? o.get("type").getAsString() : "transaction";
            inv.setItem(slot, button(Items.PAPER, type, o.toString()));
        }
        inv.setItem(49, button(Items.BARRIER, "Back", "Return"));
        player.openMenu(new SimpleMenuProvider((syncId, playerInventory, viewer) ->
                new ClickMenu(syncId, playerInventory, inv, (slot, click) -> {
                    if (slot == 49)
                        openHome(player, service);
                }), Component.literal("Transaction History")));
    }

    /**
     * Makes a display stack with a custom name and exactly one lore line.
     */
    private static ItemStack button(Item item, String name, String lore) {
        ItemStack s = new ItemStack(item);
        s.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        s.set(DataComponents.LORE, new ItemLore(List.of(Component.literal(lore))));
        return s;
    }

    /**
     * right means mouse button 1, shift means a quick-move click, and middle means a clone click
     * with button 2.
     */
    private record Click(boolean right, boolean shift, boolean middle) {
    }

    /**
     * Receives the chest slot index (0–53) and the decoded click.
     */
    @FunctionalInterface
    private interface ClickAction {

        void accept(int slot, Click click);
    }

    /**
     * A six-row chest menu that hands chest-slot clicks to its ClickAction instead of moving
     * items.
     */
    private static final class ClickMenu extends ChestMenu {

        private final ClickAction action;

        ClickMenu(int syncId, Inventory playerInventory, Container inventory, ClickAction action) {
            // GENERIC_9x6 with 6 rows matches the 54-slot containers built by every screen.
            super(MenuType.GENERIC_9x6, syncId, playerInventory, inventory, 6);
            this.action = action;
        }

        @Override
        public void clicked(int slotIndex, int button, ContainerInput actionType, Player player) {
            // Only clicks on the 54 chest slots are intercepted, and they never reach the
            // superclass. That keeps icons from being picked up or moved. Clicks on the player's
            // own inventory rows (54 and up) fall through to normal ChestMenu handling, but for
            // the shift-click, which quickMoveStack refuses.
            if (slotIndex >= 0 && slotIndex < 54) {
                // Left (0) or right (1) pickup. Drags, swaps, throws and other actions on chest
                // slots still hit the return below, so they do nothing.
                boolean ordinary = actionType == ContainerInput.PICKUP && (button == 0 || button == 1);
                boolean quickMove = actionType == ContainerInput.QUICK_MOVE && (button == 0 || button == 1);
                boolean middle = actionType == ContainerInput.CLONE && button == 2;
                if (ordinary || quickMove || middle) {
                    // A shift-right click yields Click(true, true, false). A middle clone yields
                    // Click(false, false, true), since button 2 is not 1.
                    this.action.accept(slotIndex, new Click(button == 1, quickMove, middle));
                }
                return;
            }
            super.clicked(slotIndex, button, actionType, player);
        }

        /**
         * A shift-click on the player's own rows moves nothing: a display slot would take the stack
         * and lose it at the next render.
         */
        @Override
        public ItemStack quickMoveStack(Player player, int slotIndex) {
            return ItemStack.EMPTY;
        }

        /**
         * The menu is not tied to a block, so nothing closes it for distance.
         */
        @Override
        public boolean stillValid(Player player) {
            return true;
        }
    }
}
