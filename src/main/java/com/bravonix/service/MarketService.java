package com.bravonix.service;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.bravonix.model.MarketConfig;
import com.bravonix.model.MarketListing;
import com.mojang.serialization.JsonOps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Balances, the server fund, the fixed-price shop and the player market. State is kept in memory
 * and each change is saved at once through DataStore. Every refusal is a message returned to the
 * caller, never an exception.
 */
public final class MarketService {
    private static final String BOOK = "minecraft:enchanted_book";
    private static final String ROCKET = "minecraft:firework_rocket";
    /**
     * Every transaction type that changes serverFund; market_sale is here because a sale's tax
     * goes to the fund.
     */
    private static final Set<String> FUND_TYPES = Set.of("market_sale", "server_fund_add", "server_fund_remove", "server_fund_pay");

    private final DataStore store;
    private final EconomyStorage economy;
    private final Map<UUID, Long> balances;
    private final List<MarketListing> listings;
    private final Map<UUID, List<String>> claims;
    private final Map<UUID, List<DataStore.Notice>> notices;
    private final Map<UUID, Set<String>> favorites;
    private long serverFund;
    private MarketConfig config;
    /**
     * Empty until the first scanRegistry.
     */
    private List<String> shopIds = List.of();

    /**
     * One enchanted book in the shop; key is "minecraft:enchanted_book#enchantment=" and the
     * enchantment's id.
     */
    public record EnchantedBookOffer(String key, ItemStack stack, String name, long buyPrice, int level) { }

    /**
     * The loaded collections are copied into mutable ones, since every change below edits them in
     * place and then saves them whole.
     */
    public MarketService(DataStore store, MarketConfig config) {
        this.store = store;
        this.config = config;
        economy = new JsonEconomyStorage(store);
        balances = new HashMap<>(economy.load());
        serverFund = store.loadServerFund();
        listings = new ArrayList<>(store.loadListings());
        claims = new HashMap<>(store.loadClaims());
        notices = new HashMap<>(store.loadNotifications());
        favorites = new HashMap<>(store.loadFavorites());
    }

    public MarketConfig config() { return config; }
    /**
     * Only the config is swapped. shopIds keeps the old ids until scanRegistry runs, and
     * shopItemIds expects each of those ids to still have a price entry.
     */
    public void reloadConfig(MarketConfig config) { this.config = config; }

    /**
     * Rebuilds the shop from the config in force: each enabled entry that names a registry item,
     * in categories order, then by id. With autoDetectNewItems, the registry's unpriced items go
     * to unconfigured.json.
     */
    public void scanRegistry() {
        // A category missing from categories has index -1, so its items sort before every listed
        // category.
        shopIds = config.prices.entrySet().stream()
                .filter(e -> e.getValue().enabled && resolveItem(e.getKey()).isPresent())
                .sorted(Comparator.comparingInt((Map.Entry<String, MarketConfig.PriceEntry> e) -> config.categories.indexOf(e.getValue().category))
                        .thenComparing(Map.Entry::getKey))
                .map(Map.Entry::getKey).toList();
        if (config.autoDetectNewItems) store.syncUnconfigured(BuiltInRegistries.ITEM.keySet().stream().map(Identifier::toString)
                .filter(id -> !id.equals("minecraft:air") && !config.prices.containsKey(id)).toList());
    }

    public Optional<Item> resolveItem(String id) {
        // A malformed id parses to null and an unknown one finds nothing; both give empty, not an
        // exception.
        return Optional.ofNullable(Identifier.tryParse(id)).flatMap(BuiltInRegistries.ITEM::getOptional);
    }

    /**
     * The entry where it exists and is enabled.
     */
    public Optional<MarketConfig.PriceEntry> price(String id) {
        return Optional.ofNullable(config.prices.get(id)).filter(p -> p.enabled);
    }

    /**
     * True for a null or blank query, else when every word of the query is in the text, ignoring
     * case.
     */
    public boolean searchMatches(String query, String text) {
        if (query == null || query.isBlank()) return true;
        String lower = text.toLowerCase(Locale.ROOT);
        // Each word need only be a substring, so "dia sword" matches "minecraft diamond sword".
        return Arrays.stream(query.toLowerCase(Locale.ROOT).trim().split("\\s+")).allMatch(lower::contains);
    }

    /**
     * The scanned shop ids whose search text, the id with ':' and '_' read as spaces and then the
     * category, matches the query.
     */
    public List<String> shopItemIds(String query) {
        // For minecraft:oak_log in Building the text is "minecraft oak log Building", so category
        // names can be searched too.
        return shopIds.stream().filter(id -> searchMatches(query, id.replace(':', ' ').replace('_', ' ') + " " + config.prices.get(id).category)).toList();
    }

    /**
     * The entry's maxPurchaseQuantity where above 0, never above maxTransactionQuantity; otherwise
     * maxTransactionQuantity.
     */
    public int purchaseCap(String id) {
        int cap = Optional.ofNullable(config.prices.get(id)).map(p -> p.maxPurchaseQuantity).orElse(0);
        // With maxTransactionQuantity 2,304, a maxPurchaseQuantity of 5,000 gives 2,304, and one
        // of 0 or below also gives 2,304.
        return cap > 0 ? Math.min(cap, config.maxTransactionQuantity) : config.maxTransactionQuantity;
    }

    /**
     * One sell bundle of the item; 1 without an entry.
     */
    public int sellQuantity(String id) {
        return Optional.ofNullable(config.prices.get(id)).map(p -> p.shopSellQuantity).orElse(1);
    }

    /**
     * The currency symbol and grouped digits, e.g. "$25,000".
     */
    public String money(long amount) { return config.currencySymbol + String.format(Locale.ROOT, "%,d", amount); }

    /**
     * Below 1,000 as money; above, one decimal cut (not rounded) with K, M, B or T and ".0"
     * dropped, e.g. 17,500 gives "$17.5K" and 1,234,567 gives "$1.2M".
     */
    public String shortMoney(long amount) {
        if (amount < 1_000) return money(amount);
        String[] units = {"K", "M", "B", "T"};
        int unit = 0;
        long scale = 1_000;
        // The loop stops at T, so Long.MAX_VALUE shows as "$9223372T", with no grouping.
        while (unit < units.length - 1 && amount / scale >= 1_000) { scale *= 1_000; unit++; }
        // scale is at least 1,000, so scale / 10 is exact; 17,500 / 100 = 175 tenths, shown as
        // 17.5.
        long tenths = amount / (scale / 10);
        return config.currencySymbol + tenths / 10 + (tenths % 10 == 0 ? "" : "." + tenths % 10) + units[unit];
    }

    /**
     * A player with no account gets startingBalance.
     */
    public void ensureAccount(UUID player) {
        // putIfAbsent returns null only for a new player, so an existing balance is never reset
        // and nothing is saved for it.
        if (balances.putIfAbsent(player, config.startingBalance) == null) economy.save(balances);
    }

    /**
     * Reading a balance does not create an account.
     */
    public long balance(UUID player) { return balances.getOrDefault(player, 0L); }

    /**
     * False, with nothing changed, where the balance would overflow.
     */
    public boolean tryDeposit(UUID player, long amount) {
        // sum gives -1 on overflow, which the negative check catches.
        long after = sum(balance(player), amount);
        if (after < 0) return false;
        setBalance(player, after);
        return true;
    }

    /**
     * False, with nothing changed, where the balance is short.
     */
    public boolean withdraw(UUID player, long amount) {
        if (balance(player) < amount) return false;
        setBalance(player, balance(player) - amount);
        return true;
    }

    public void setBalance(UUID player, long amount) {
        balances.put(player, amount);
        economy.save(balances);
    }

    /**
     * False, with nothing changed, where the payer is short or the recipient would overflow.
     */
    public boolean transfer(UUID from, UUID to, long amount, String fromName, String toName) {
        // Both sides are checked before either changes, so a refusal moves nothing.
        if (balance(from) < amount || sum(balance(to), amount) < 0) return false;
        // merge starts a missing account from 0.
        balances.merge(from, -amount, Long::sum);
        balances.merge(to, amount, Long::sum);
        economy.save(balances);
        record("transfer", "from", from, "fromName", fromName, "to", to, "toName", toName, "amount", amount);
        return true;
    }

    public long serverFund() { return serverFund; }

    /**
     * False, with nothing changed, where the fund is short or the recipient would overflow.
     */
    public boolean payFromServerFund(UUID recipient, String recipientName, long amount, String executor) {
        // The fund is checked first and debited only after the deposit succeeded, so a refusal on
        // either side changes neither.
        if (serverFund < amount || !tryDeposit(recipient, amount)) return false;
        setServerFund(serverFund - amount);
        record("server_fund_pay", "recipient", recipient, "recipientName", recipientName, "amount", amount, "fundAfter", serverFund, "executor", executor);
        return true;
    }

    /**
     * False, with nothing changed, where the fund would go below zero or overflow.
     */
    public boolean adjustServerFund(long delta, String executor) {
        long after = sum(serverFund, delta);
        // This catches both a fund going below zero and an overflow, since sum returns -1.
        if (after < 0) return false;
        setServerFund(after);
        // A delta of 0 is recorded as server_fund_add. Long.MIN_VALUE never reaches Math.abs,
        // because its sum with a fund of 0 or more is negative.
        record(delta < 0 ? "server_fund_remove" : "server_fund_add", "amount", Math.abs(delta), "fundAfter", after, "executor", executor);
        return true;
    }

    /**
     * The newest limit entries that moved the server fund, newest first.
     */
    public List<JsonObject> serverFundHistory(int limit) {
        // The entries are copied into an ArrayList because toList() is unmodifiable and
        // Collections.reverse changes the list. Every entry has a type, since record always writes
        // one.
        List<JsonObject> entries = new ArrayList<>(store.loadTransactions().stream().filter(o -> FUND_TYPES.contains(o.get("type").getAsString())).toList());
        Collections.reverse(entries);
        // limit must not be negative, or subList throws.
        return entries.subList(0, Math.min(limit, entries.size()));
    }

    /**
     * Every recorded entry that names the player, oldest first.
     */
    public List<JsonObject> history(UUID player) {
        // Any string field equal to the UUID counts, so the player is found as buyer, seller,
        // from, to, recipient or player.
        String id = player.toString();
        return store.loadTransactions().stream()
                .filter(o -> o.entrySet().stream().anyMatch(e -> e.getValue().isJsonPrimitive() && e.getValue().getAsString().equals(id))).toList();
    }

    public String buyFromShop(ServerPlayer player, String id, int quantity) {
        // A known item with no enabled buy price reaches buy with price 0 and is refused there.
        return resolveItem(id).map(item -> buy(player, id, new ItemStack(item), quantity, buyPrice(id))).orElse(id + " is not sold in the shop.");
    }

    /**
     * Rockets with that flight duration and no explosions, at minecraft:firework_rocket's price and
     * cap.
     */
    public String buyFirework(ServerPlayer player, int flight, int quantity) {
        ItemStack rocket = new ItemStack(Items.FIREWORK_ROCKET);
        rocket.set(DataComponents.FIREWORKS, new Fireworks(flight, List.of()));
        // The stack differs from a plain rocket, but price and cap come from the plain rocket's
        // entry.
        return buy(player, ROCKET, rocket, quantity, buyPrice(ROCKET));
    }

    /**
     * One offer a registry enchantment, at its max level, priced at the book's shopBuyPrice times
     * the level; none where the book has no enabled buy price.
     */
    public List<EnchantedBookOffer> enchantedBookOffers(ServerPlayer player, String query) {
        long bookPrice = buyPrice(BOOK);
        if (bookPrice <= 0) return List.of();
        return player.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).listElements().map(holder -> {
            int level = holder.value().getMaxLevel();
            ItemEnchantments.Mutable stored = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            stored.set(holder, level);
            ItemStack book = new ItemStack(Items.ENCHANTED_BOOK);
            book.set(DataComponents.STORED_ENCHANTMENTS, stored.toImmutable());
            // product gives -1 on overflow, which buy refuses as not sold.
            return new EnchantedBookOffer(BOOK + "#enchantment=" + holder.key().identifier(), book,
                    Enchantment.getFullname(holder, level).getString(), product(bookPrice, level), level);
        }).filter(o -> searchMatches(query, "enchanted book " + o.name() + " " + o.key())).toList();
    }

    public String buyEnchantedBook(ServerPlayer player, String key, int quantity) {
        // All offers are rebuilt with no filter and found by key; the cap is always the book's.
        return enchantedBookOffers(player, null).stream().filter(o -> o.key().equals(key)).findFirst()
                .map(o -> buy(player, BOOK, o.stack(), quantity, o.buyPrice())).orElse("That enchanted book is not sold in the shop.");
    }

    /**
     * Sells up to quantity of the item's plain stacks (no changed components) in the inventory.
     */
    public String sellToShop(ServerPlayer player, String id, int quantity) {
        Optional<Item> item = resolveItem(id);
        if (item.isEmpty()) return "The shop does not buy " + id + ".";
        ItemStack plain = new ItemStack(item.get());
        Inventory inventory = player.getInventory();
        // Every slot of the container is searched. Only exact component matches count, so renamed,
        // damaged or enchanted copies are skipped.
        return sell(player, id, quantity, IntStream.range(0, inventory.getContainerSize()).mapToObj(inventory::getItem)
                .filter(s -> !s.isEmpty() && ItemStack.isSameItemSameComponents(s, plain)).toList());
    }

    /**
     * Sells up to quantity of the main-hand stack, whatever its components.
     */
    public String sellHeldToShop(ServerPlayer player, int quantity) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return "Hold the item you want to sell.";
        // The sale is priced by item id alone, even when the held stack has components.
        return sell(player, BuiltInRegistries.ITEM.getKey(held.getItem()).toString(), quantity, List.of(held));
    }

    public String sellAllHeldToShop(ServerPlayer player) { return sellHeldToShop(player, player.getMainHandItem().getCount()); }

    /**
     * The saved ids, in the order added.
     */
    public List<String> favorites(UUID player) { return List.copyOf(favorites.getOrDefault(player, Set.of())); }

    /**
     * True when the id was added, false when it was removed.
     */
    public boolean toggleFavorite(UUID player, String id) {
        // LinkedHashSet keeps the order in which ids were added.
        Set<String> saved = favorites.computeIfAbsent(player, k -> new LinkedHashSet<>());
        boolean added = saved.add(id);
        if (!added) saved.remove(id);
        store.saveFavorites(favorites);
        return added;
    }

    /**
     * Lists quantity, at most maxTransactionQuantity, of the main-hand stack at the item's
     * playerMarketPrice. The items leave the hand; one of them is kept as JSON.
     */
    public String createListing(ServerPlayer player, int quantity) {
        ItemStack held = player.getMainHandItem();
        if (held.isEmpty()) return "Hold the item you want to list.";
        String id = BuiltInRegistries.ITEM.getKey(held.getItem()).toString();
        long unitPrice = price(id).map(p -> p.playerMarketPrice).orElse(0L);
        if (unitPrice <= 0) return id + " can't be listed on the market.";
        if (quantity > config.maxTransactionQuantity) return "You can list at most " + config.maxTransactionQuantity + " at once.";
        if (quantity > held.getCount()) return "You hold only " + held.getCount() + " " + id + ".";
        // myListings expires old listings first, so they no longer count toward the limit.
        if (myListings(player.getUUID()).size() >= config.maxListingsPerPlayer) return "You already have " + config.maxListingsPerPlayer + " listings.";
        // The one-item copy is taken before shrink, since listing the whole stack leaves held
        // empty.
        ItemStack one = held.copy();
        one.setCount(1);
        MarketListing listing = new MarketListing(player.getUUID(), player.getName().getString(), id, quantity, unitPrice, encode(player, one).toString());
        held.shrink(quantity);
        listings.add(listing);
        store.saveListings(listings);
        return "Listed " + quantity + " " + id + " at " + money(unitPrice) + " each. Listing id: " + listing.id;
    }

    public List<MarketListing> listings() {
        expire();
        return List.copyOf(listings);
    }

    public List<MarketListing> myListings(UUID seller) {
        expire();
        return listings.stream().filter(l -> l.sellerUuid.equals(seller)).toList();
    }

    /**
     * Buys up to quantity from another player's listing. The tax, the total times
     * marketTaxBasisPoints / 10,000 rounded down, goes to the server fund and the seller gets the
     * rest.
     */
    public String buyListing(ServerPlayer player, UUID listingId, int quantity) {
        MarketListing listing = find(listingId);
        if (listing == null) return "That listing is no longer on the market.";
        if (listing.sellerUuid.equals(player.getUUID())) return "You cannot buy your own listing.";
        int count = Math.min(quantity, listing.quantity);
        // This is -1 on overflow, caught by total < 0.
        long total = product(listing.unitPrice, count);
        if (total < 0 || balance(player.getUUID()) < total) return "You can't afford " + count + " " + listing.itemId + ".";
        // Split at 10,000 so that the product never overflows.
        long tax = total / 10_000 * config.marketTaxBasisPoints + total % 10_000 * config.marketTaxBasisPoints / 10_000;
        // With total 123,456 and 500 basis points, tax is 12 × 500 + 3,456 × 500 / 10,000 = 6,172,
        // and the seller gets 117,284. Both credits are checked before any money moves, so the
        // three changes below always succeed.
        if (sum(balance(listing.sellerUuid), total - tax) < 0 || sum(serverFund, tax) < 0) return "The seller's balance can't take this sale.";
        withdraw(player.getUUID(), total);
        tryDeposit(listing.sellerUuid, total - tax);
        setServerFund(serverFund + tax);
        listing.quantity -= count;
        // A partly bought listing stays on the market with its lowered quantity.
        if (listing.quantity == 0) listings.remove(listing);
        store.saveListings(listings);
        // The stored stack has count 1; give makes count of them and sends what does not fit to
        // claims.
        String overflow = give(player, decode(player, listing.stackJson), count);
        notify(listing.sellerUuid, player.getName().getString() + " bought " + count + " " + listing.itemId + " for " + money(total)
                + "; you got " + money(total - tax) + " after " + money(tax) + " tax.");
        record("market_sale", "buyer", player.getUUID(), "seller", listing.sellerUuid, "item", listing.itemId, "quantity", count,
                "total", total, "tax", tax, "serverFundBalance", serverFund);
        return "Bought " + count + " " + listing.itemId + " from " + listing.sellerName + " for " + money(total) + "." + overflow;
    }

    /**
     * The seller's own listing only; its items come back.
     */
    public String cancelListing(ServerPlayer player, UUID listingId) {
        MarketListing listing = find(listingId);
        // Another player's listing gets the same answer as a missing one.
        if (listing == null || !listing.sellerUuid.equals(player.getUUID())) return "You have no listing " + listingId + ".";
        listings.remove(listing);
        store.saveListings(listings);
        return "Cancelled your listing of " + listing.quantity + " " + listing.itemId + "."
                + give(player, decode(player, listing.stackJson), listing.quantity);
    }

    /**
     * Gives the claimed stacks, keeping those that still don't fit.
     */
    public String claim(ServerPlayer player) {
        // The entry is taken out first and only leftovers are added back, so the containsKey check
        // below tells whether anything is still owed.
        List<String> pending = claims.remove(player.getUUID());
        if (pending == null || pending.isEmpty()) return "You have nothing to claim.";
        int received = 0;
        for (String json : pending) {
            ItemStack stack = decode(player, json);
            int before = stack.getCount();
            // Inventory.add shrinks the stack by what it placed.
            player.getInventory().add(stack);
            received += before - stack.getCount();
            if (!stack.isEmpty()) addClaim(player.getUUID(), encode(player, stack), stack.getCount(), stack.getMaxStackSize());
        }
        store.saveClaims(claims);
        return "Claimed " + received + " items." + (claims.containsKey(player.getUUID()) ? " Make room to claim the rest." : "");
    }

    /**
     * Oldest first.
     */
    public List<DataStore.Notice> notifications(UUID player) { return List.copyOf(notices.getOrDefault(player, List.of())); }

    public long unreadCount(UUID player) { return notifications(player).stream().filter(n -> !n.read).count(); }

    public void markNotificationsRead(UUID player) {
        // The list is a copy but the notices are not, so this marks the stored ones.
        notifications(player).forEach(n -> n.read = true);
        store.saveNotifications(notices);
    }

    /**
     * Writes everything, as the server stops.
     */
    public void saveAll() {
        economy.save(balances);
        store.saveServerFund(serverFund);
        store.saveListings(listings);
        store.saveClaims(claims);
        store.saveNotifications(notices);
        store.saveFavorites(favorites);
    }

    private long buyPrice(String id) { return price(id).map(p -> p.shopBuyPrice).orElse(0L); }

    /**
     * Buys quantity of the stack at unitPrice, under the purchase cap of id.
     */
    private String buy(ServerPlayer player, String id, ItemStack stack, int quantity, long unitPrice) {
        // This covers no entry, a disabled entry and an overflowed price of -1.
        if (unitPrice <= 0) return id + " is not sold in the shop.";
        int cap = purchaseCap(id);
        if (quantity > cap) return "You can buy at most " + cap + " " + id + " at once.";
        long total = product(unitPrice, quantity);
        // Money is taken before the items are given; give cannot refuse, because overflow goes to
        // claims.
        if (total < 0 || !withdraw(player.getUUID(), total)) return "You can't afford " + quantity + " " + id + ".";
        String overflow = give(player, stack, quantity);
        record("shop_buy", "player", player.getUUID(), "item", id, "quantity", quantity, "total", total);
        return "Bought " + quantity + " " + id + " for " + money(total) + "." + overflow;
    }

    /**
     * Takes whole bundles of shopSellQuantity, up to quantity items, from the stacks, paying
     * shopSellPrice a bundle.
     */
    private String sell(ServerPlayer player, String id, int quantity, List<ItemStack> stacks) {
        MarketConfig.PriceEntry p = price(id).filter(e -> e.shopSellPrice > 0).orElse(null);
        if (p == null) return "The shop does not buy " + id + ".";
        // shopSellQuantity must be above 0. Asking for 64 with 50 held and bundles of 16 sells
        // min(64, 50) / 16 × 16 = 48 items for 3 × shopSellPrice.
        int count = Math.min(quantity, stacks.stream().mapToInt(ItemStack::getCount).sum()) / p.shopSellQuantity * p.shopSellQuantity;
        if (count == 0) return "Sell at least one bundle of " + p.shopSellQuantity + " " + id + ".";
        long total = product(p.shopSellPrice, count / p.shopSellQuantity);
        // The player is paid before any item is taken, so a refused deposit leaves the inventory
        // as it was.
        if (total < 0 || !tryDeposit(player.getUUID(), total)) return "Your balance can't take this sale.";
        int left = count;
        // These are the live inventory stacks, so shrink removes the items, taken in list order.
        for (ItemStack stack : stacks) {
            int taken = Math.min(left, stack.getCount());
            stack.shrink(taken);
            left -= taken;
        }
        record("shop_sell", "player", player.getUUID(), "item", id, "quantity", count, "total", total);
        return "Sold " + count + " " + id + " for " + money(total) + ".";
    }

    /**
     * Puts count of the stack into the inventory, a full stack at a time; what doesn't fit goes to
     * claims. Returns a note on that, or "".
     */
    private String give(ServerPlayer player, ItemStack stack, int count) {
        int claimed = 0;
        // 100 of an item that stacks to 64 goes in parts of 64 and 36.
        for (int left = count; left > 0; left -= stack.getMaxStackSize()) {
            ItemStack part = stack.copy();
            part.setCount(Math.min(left, stack.getMaxStackSize()));
            player.getInventory().add(part);
            // add leaves in part only what it could not place.
            if (part.isEmpty()) continue;
            claimed += part.getCount();
            addClaim(player.getUUID(), encode(player, part), part.getCount(), part.getMaxStackSize());
        }
        if (claimed == 0) return "";
        // Claims are saved once, and only when something went there.
        store.saveClaims(claims);
        return " " + claimed + " did not fit and went to /market claim.";
    }

    /**
     * Adds count of the encoded stack to the owner's claims, at most maxStack an entry; the caller
     * saves.
     */
    private void addClaim(UUID owner, JsonElement stack, int count, int maxStack) {
        // maxStack must be above 0. One JsonObject is reused, and each entry is a string snapshot
        // with its own count; 100 at 64 gives counts 64 and 36.
        JsonObject entry = stack.getAsJsonObject();
        for (int left = count; left > 0; left -= maxStack) {
            entry.addProperty("count", Math.min(left, maxStack));
            claims.computeIfAbsent(owner, k -> new ArrayList<>()).add(entry.toString());
        }
    }

    /**
     * Moves each listing older than listingExpiryDays off the market: its items go to the seller's
     * claims and the seller gets a notice.
     */
    private void expire() {
        // With listingExpiryDays 7 the cutoff is 604,800,000 ms back; the long literal keeps the
        // product from overflowing as int.
        long cutoff = System.currentTimeMillis() - config.listingExpiryDays * 86_400_000L;
        // The expired listings are collected first, so the loop can remove them from listings.
        List<MarketListing> expired = listings.stream().filter(l -> l.createdAtEpochMs < cutoff).toList();
        if (expired.isEmpty()) return;
        for (MarketListing l : expired) {
            listings.remove(l);
            // addClaim replaces the count in stackJson; an item gone from the registry is split
            // into entries of 1.
            addClaim(l.sellerUuid, JsonParser.parseString(l.stackJson), l.quantity, resolveItem(l.itemId).map(Item::getDefaultMaxStackSize).orElse(1));
            notify(l.sellerUuid, "Your listing of " + l.quantity + " " + l.itemId + " expired; take the items back with /market claim.");
        }
        store.saveListings(listings);
        store.saveClaims(claims);
    }

    private MarketListing find(UUID listingId) {
        // Expired listings are gone before the search, so they can be neither bought nor
        // cancelled.
        expire();
        return listings.stream().filter(l -> l.id.equals(listingId)).findFirst().orElse(null);
    }

    private void notify(UUID player, String message) {
        notices.computeIfAbsent(player, k -> new ArrayList<>()).add(new DataStore.Notice(message));
        store.saveNotifications(notices);
    }

    private void setServerFund(long balance) {
        serverFund = balance;
        store.saveServerFund(balance);
    }

    /**
     * Appends a transaction: type, timestamp, then the given pairs of field name and value.
     */
    private void record(String type, Object... fields) {
        JsonObject entry = new JsonObject();
        entry.addProperty("type", type);
        entry.addProperty("timestamp", System.currentTimeMillis());
        // fields must come in pairs with a String name first. Numbers stay JSON numbers;
        // everything else, UUIDs included, is written as a string, which history matches on.
        for (int i = 0; i < fields.length; i += 2) {
            if (fields[i + 1] instanceof Number n) entry.addProperty((String) fields[i], n);
            else entry.addProperty((String) fields[i], String.valueOf(fields[i + 1]));
        }
        store.appendTransaction(entry);
    }

    private static JsonElement encode(ServerPlayer player, ItemStack stack) {
        // The player's registry access lets components that refer to data-driven registries, such
        // as enchantments, be written and read.
        return ItemStack.CODEC.encodeStart(player.registryAccess().createSerializationContext(JsonOps.INSTANCE), stack).getOrThrow();
    }

    private static ItemStack decode(ServerPlayer player, String json) {
        return ItemStack.CODEC.parse(player.registryAccess().createSerializationContext(JsonOps.INSTANCE), JsonParser.parseString(json)).getOrThrow();
    }

    /**
     * a + b, or -1 where the sum overflows; the amounts here are never negative.
     */
    private static long sum(long a, long b) {
        try { return Math.addExact(a, b); } catch (ArithmeticException e) { return -1; }
    }

    /**
     * Returns a × b, or -1 where it overflows; callers treat a negative result as a refusal.
     */
    private static long product(long a, long b) {
        try { return Math.multiplyExact(a, b); } catch (ArithmeticException e) { return -1; }
    }
}
