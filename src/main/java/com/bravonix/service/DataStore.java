/*
 * Builds one validated MarketConfig from several JSON files and persists runtime state: balances,
 * the server fund, listings, claims, notifications, favorites and the transaction log.
 * ensureLayout runs first and creates any missing directories and default files. Config reads go
 * through strictRead, which throws ConfigException unless a backup parses. Runtime reads go
 * through readRuntime, which returns an empty default only when the file is absent. Synchronized
 * methods share the instance lock, covering both saves and the transaction cache. A bad entry
 * rejects its whole file instead of being dropped.
 */
package com.bravonix.service;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.reflect.TypeToken;
import com.bravonix.BravoNixMod;
import com.bravonix.model.MarketConfig;
import com.bravonix.model.MarketListing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Reads and writes the config and runtime files under config/bravonix. Every save goes through
 * atomicWrite, which keeps a .bak copy that the readers fall back to.
 */
public final class DataStore {
    /**
     * Pretty printing keeps the files hand-editable. Disabling HTML escaping writes characters
     * such as < and = literally rather than as unicode escapes.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().disableHtmlEscaping().create();
    /**
     * Loaded in this order into MarketConfig's LinkedHashMap, so prices iterate by file and then
     * by position within each file.
     */
    private static final List<String> PRICE_FILES = List.of(
            "weapons.json", "ammo.json", "food.json", "building.json",
            "enderite.json", "vehicles.json", "explosives.json",
            "rare_items.json", "misc.json"
    );

    private final Path dir = FabricLoader.getInstance().getConfigDir().resolve("bravonix");
    private final Path pricesDir = dir.resolve("prices");
    private final Path dataDir = dir.resolve("data");
    /**
     * Filled lazily by loadTransactions so that appends do not reparse the log. It is read and
     * replaced only under the instance lock.
     */
    private List<JsonObject> transactionCache;

    public DataStore() {
        ensureLayout();
    }

    public MarketConfig loadConfig() {
        // Runs again so that any file removed since construction is recreated with defaults before
        // it is read.
        ensureLayout();
        try {
            EconomyJson economy = strictRead(dir.resolve("economy.json"), EconomyJson.class);
            SettingsJson settings = strictRead(dir.resolve("settings.json"), SettingsJson.class);
            OwnersJson owners = strictRead(dir.resolve("owners.json"), OwnersJson.class);
            CategoriesJson categories = strictRead(dir.resolve("categories.json"), CategoriesJson.class);

            MarketConfig out = new MarketConfig();
            out.currencySymbol = requireText(economy.currencySymbol, "economy.json currencySymbol");
            out.currencyName = requireText(economy.currencyName, "economy.json currencyName");
            out.startingBalance = nonNegative(economy.startingBalance, "startingBalance");
            if (economy.playerMarketTaxPercent < 0D || economy.playerMarketTaxPercent > 100D) {
                throw invalid("playerMarketTaxPercent must be between 0 and 100");
            }
            // One percentage yields both forms: 2.5 becomes a rate of 0.025 and, after rounding
            // 250.0, 250 basis points.
            out.marketTaxRate = economy.playerMarketTaxPercent / 100D;
            out.marketTaxBasisPoints = (int) Math.round(economy.playerMarketTaxPercent * 100D);

            // The settings are read as long, so a value outside int range, such as 3000000000, is
            // rejected instead of wrapping.
            out.maxTransactionQuantity = positiveInt(settings.globalMaxPurchaseQuantity, "globalMaxPurchaseQuantity");
            out.maxListingsPerPlayer = positiveInt(settings.maxListingsPerPlayer, "maxListingsPerPlayer");
            out.listingExpiryDays = positiveInt(settings.listingExpiryDays, "listingExpiryDays");
            out.autoDetectNewItems = settings.autoDetectItems;
            out.hideOwnerCommandsFromHelp = settings.hideOwnerCommandsFromHelp;
            out.auditAdminTransactions = settings.auditOwnerCommands;

            out.ownerUuids.clear();
            if (owners.owners == null) throw invalid("owners.json owners must be an array");
            for (String value : owners.owners) {
                // Parsing and printing back normalises each UUID to its lower-case canonical form,
                // so an upper-case entry still matches. One malformed value fails the whole load.
                try { out.ownerUuids.add(UUID.fromString(value).toString()); }
                catch (RuntimeException e) { throw invalid("owners.json contains invalid UUID: " + value); }
            }

            if (categories.categories == null || categories.categories.isEmpty()) {
                throw invalid("categories.json must contain categories");
            }
            out.categories = List.copyOf(categories.categories);

            // Must come after categories and maxTransactionQuantity are set, because
            // validatePrices checks the merged entries against them.
            for (String name : PRICE_FILES) {
                loadPriceFile(pricesDir.resolve(name), out);
            }
            validatePrices(out);
            return out;
        } catch (ConfigException e) {
            throw e;
        } catch (Exception e) {
            throw invalid("Cannot load BravoNix configuration: " + e.getMessage(), e);
        }
    }

    public Path dataFile(String name) { return dataDir.resolve(name); }

    public Map<UUID, Long> loadBalances() {
        // A missing file yields an empty map. A null key, null value or negative balance fails the
        // whole load instead of being skipped.
        Map<UUID, Long> result = readRuntime(dataFile("balances.json"), new TypeToken<Map<UUID, Long>>() { }.getType(), new HashMap<>());
        result.forEach((id, value) -> {
            if (id == null || value == null || value < 0L) {
                throw new DataException("balances.json contains an invalid or negative balance");
            }
        });
        return result;
    }

    public long loadServerFund() {
        ServerFundJson result = readRuntime(dataFile("server-fund.json"), ServerFundJson.class, new ServerFundJson());
        if (result.balance < 0L) throw new DataException("server-fund.json contains a negative balance");
        return result.balance;
    }

    public List<MarketListing> loadListings() {
        List<MarketListing> result = readRuntime(dataFile("listings.json"), new TypeToken<List<MarketListing>>() { }.getType(), new ArrayList<>());
        Set<UUID> ids = new HashSet<>();
        for (MarketListing l : result) {
            // Set.add returns false for a repeated id, so a duplicate fails just like a null
            // field, a non-positive quantity or creation time, or a negative price.
            if (l == null || l.id == null || !ids.add(l.id) || l.sellerUuid == null || l.itemId == null
                    || l.quantity <= 0 || l.unitPrice < 0L || l.createdAtEpochMs <= 0L || l.stackJson == null) {
                throw new DataException("listings.json contains an invalid or duplicate listing");
            }
        }
        return result;
    }

    /**
     * Saves lock the same instance as atomicWrite, so two concurrent saves of one file cannot
     * interleave their temp and backup steps.
     */
    public synchronized void saveBalances(Map<UUID, Long> balances) { atomicWrite(dataFile("balances.json"), balances); }
    public synchronized void saveServerFund(long balance) {
        // Checked before anything is written, so the file keeps its last valid balance.
        if (balance < 0L) throw new IllegalArgumentException("Negative server fund balance");
        ServerFundJson value = new ServerFundJson();
        value.balance = balance;
        atomicWrite(dataFile("server-fund.json"), value);
    }
    public synchronized void saveListings(List<MarketListing> listings) { atomicWrite(dataFile("listings.json"), listings); }

    public Map<UUID, List<String>> loadClaims() {
        // Unlike balances and listings, claims are returned without validation; a missing file
        // gives an empty map.
        return readRuntime(dataFile("claims.json"), new TypeToken<Map<UUID, List<String>>>() { }.getType(), new HashMap<>());
    }

    public synchronized void saveClaims(Map<UUID, List<String>> claims) {
        atomicWrite(dataFile("claims.json"), claims);
    }

    public Map<UUID, List<Notice>> loadNotifications() {
        return readRuntime(dataFile("notifications.json"), new TypeToken<Map<UUID, List<Notice>>>() { }.getType(), new HashMap<>());
    }

    public synchronized void saveNotifications(Map<UUID, List<Notice>> notices) {
        atomicWrite(dataFile("notifications.json"), notices);
    }
    public synchronized void saveFavorites(Map<UUID, Set<String>> favorites) { atomicWrite(dataFile("favorites.json"), favorites); }
    public Map<UUID, Set<String>> loadFavorites() { return readRuntime(dataFile("favorites.json"), new TypeToken<Map<UUID, Set<String>>>() { }.getType(), new HashMap<>()); }
    public synchronized List<JsonObject> loadTransactions() {
        // The file is read only on the first call. The immutable copy keeps callers from altering
        // the cache.
        if (transactionCache == null) transactionCache = readRuntime(dataFile("transactions.json"), new TypeToken<List<JsonObject>>() { }.getType(), new ArrayList<>());
        return List.copyOf(transactionCache);
    }
    public synchronized void appendTransaction(Object transaction) {
        // Loads through loadTransactions, then keeps a fresh ArrayList so the cache is surely
        // mutable.
        if (transactionCache == null) transactionCache = new ArrayList<>(loadTransactions());
        // The argument must serialise to a JSON object, otherwise getAsJsonObject throws before
        // anything is saved.
        transactionCache.add(GSON.toJsonTree(transaction).getAsJsonObject());
        // Keeps only the newest 10,000 entries: with 10,001 entries, subList(1, 10001) drops the
        // oldest one. The copy detaches the result from the old list's view.
        if (transactionCache.size() > 10_000) transactionCache = new ArrayList<>(transactionCache.subList(transactionCache.size() - 10_000, transactionCache.size()));
        // The whole log is rewritten on every append.
        atomicWrite(dataFile("transactions.json"), transactionCache);
    }

    /**
     * Appends a disabled Misc entry to unconfigured.json for each registry id not yet listed.
     * known.add also skips ids repeated within registryIds. The file is sorted and written only
     * when something was added.
     */
    public synchronized void syncUnconfigured(Collection<String> registryIds) {
        Path file = dir.resolve("unconfigured.json");
        List<PriceJson> entries = readRuntime(file, new TypeToken<List<PriceJson>>() { }.getType(), new ArrayList<>());
        Set<String> known = new HashSet<>();
        for (PriceJson e : entries) if (e != null && e.item != null) known.add(e.item);
        boolean changed = false;
        for (String id : registryIds) if (known.add(id)) {
            PriceJson e = new PriceJson(); e.item = id; e.enabled = false; e.category = "Misc"; entries.add(e); changed = true;
        }
        if (changed) { entries.sort(Comparator.comparing(e -> e.item)); atomicWrite(file, entries); }
    }

    public synchronized void audit(String line) {
        try {
            // Appends one line per call and creates the log if needed. An I/O failure is logged
            // and swallowed, so the caller carries on.
            Files.writeString(dir.resolve("owner-audit.log"), line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) { BravoNixMod.LOGGER.error("Could not append owner audit log", e); }
    }

    /**
     * An entry with a null category takes one from its file name, so rare_items.json gives Rare
     * Items. An id already loaded from this file or an earlier one fails the load.
     */
    private void loadPriceFile(Path file, MarketConfig config) {
        PriceJson[] entries = strictRead(file, PriceJson[].class);
        if (entries == null) throw invalid(file.getFileName() + " must contain an array");
        for (PriceJson e : entries) {
            if (e == null) throw invalid(file.getFileName() + " contains null entry");
            String id = requireText(e.item, file.getFileName() + " item");
            if (config.prices.containsKey(id)) throw invalid("Duplicate price entry: " + id);
            MarketConfig.PriceEntry p = new MarketConfig.PriceEntry(e.shopBuyPrice, e.shopSellPrice, e.playerMarketPrice,
                    e.category == null ? categoryFromFile(file) : e.category);
            // PriceJson gives enabled no default, so an entry that omits it loads as disabled,
            // unlike PriceEntry's default of true.
            p.enabled = e.enabled;
            p.shopSellQuantity = e.shopSellQuantity;
            p.maxPurchaseQuantity = e.maxPurchaseQuantity;
            config.prices.put(id, p);
        }
    }

    private void validatePrices(MarketConfig config) {
        for (Map.Entry<String, MarketConfig.PriceEntry> entry : config.prices.entrySet()) {
            MarketConfig.PriceEntry p = entry.getValue();
            if (p.shopBuyPrice < 0L || p.shopSellPrice < 0L || p.playerMarketPrice < 0L)
                throw invalid("Prices cannot be negative for " + entry.getKey());
            // With the default global limit of 10000, a shopSellQuantity of 0 or 10001 is
            // rejected.
            if (p.shopSellQuantity <= 0 || p.shopSellQuantity > config.maxTransactionQuantity)
                throw invalid("shopSellQuantity must be 1.." + config.maxTransactionQuantity + " for " + entry.getKey());
            if (p.maxPurchaseQuantity < 0) throw invalid("maxPurchaseQuantity cannot be negative for " + entry.getKey());
            // The category must appear in categories.json exactly, including case.
            if (!config.categories.contains(p.category)) throw invalid("Unknown category '" + p.category + "' for " + entry.getKey());
        }
    }

    /**
     * Each file is written only when absent, so existing edits are never replaced by defaults. An
     * I/O failure surfaces as an UncheckedIOException from the constructor or from loadConfig.
     */
    private void ensureLayout() {
        try {
            Files.createDirectories(pricesDir);
            Files.createDirectories(dataDir);
            createIfMissing(dir.resolve("economy.json"), new EconomyJson());
            createIfMissing(dir.resolve("settings.json"), new SettingsJson());
            createIfMissing(dir.resolve("owners.json"), new OwnersJson());
            createIfMissing(dir.resolve("categories.json"), new CategoriesJson());
            createIfMissing(dir.resolve("unconfigured.json"), List.of());
            // Only rare_items.json is seeded with an entry; every other price file starts as an
            // empty array.
            for (String name : PRICE_FILES) createIfMissing(pricesDir.resolve(name), name.equals("rare_items.json") ? defaultRareItems() : List.of());
            createIfMissing(dataFile("balances.json"), Map.of());
            createIfMissing(dataFile("server-fund.json"), new ServerFundJson());
            createIfMissing(dataFile("listings.json"), List.of());
            createIfMissing(dataFile("favorites.json"), Map.of());
            createIfMissing(dataFile("transactions.json"), List.of());
            createIfMissing(dataFile("notifications.json"), Map.of());
            createIfMissing(dataFile("claims.json"), Map.of());
        } catch (IOException e) { throw new UncheckedIOException("Cannot create BravoNix configuration layout", e); }
    }

    private void createIfMissing(Path file, Object defaults) throws IOException {
        // Goes through atomicWrite, which makes no backup here because the file does not exist
        // yet.
        if (!Files.exists(file)) atomicWrite(file, defaults);
    }

    /**
     * On a parse or read error, tries the .bak copy and uses it with a warning if it parses to a
     * non-null value; otherwise throws a ConfigException carrying the first error. Content that
     * parses to null is returned as null without trying the backup.
     */
    private <T> T strictRead(Path file, Class<T> type) {
        try {
            return GSON.fromJson(Files.readString(file), type);
        } catch (JsonParseException | IOException e) {
            Path backup = backupPath(file);
            if (Files.exists(backup)) {
                try {
                    T value = GSON.fromJson(Files.readString(backup), type);
                    if (value != null) {
                        BravoNixMod.LOGGER.warn("Recovered configuration {} from backup", file.getFileName());
                        return value;
                    }
                } catch (Exception ignored) { }
            }
            throw invalid("Invalid " + file + " and no valid backup: " + e.getMessage(), e);
        }
    }

    /**
     * Empty or null content returns the fallback. On any error the backup is tried as in
     * strictRead. If that also fails, an existing file raises DataException so its data is not
     * silently replaced. A missing file with no usable backup returns the fallback.
     */
    private <T> T readRuntime(Path file, Type type, T fallback) {
        try {
            T value = GSON.fromJson(Files.readString(file), type);
            return value == null ? fallback : value;
        } catch (Exception primary) {
            Path backup = backupPath(file);
            if (Files.exists(backup)) {
                try {
                    T value = GSON.fromJson(Files.readString(backup), type);
                    if (value != null) {
                        BravoNixMod.LOGGER.warn("Recovered {} from backup after read failure", file.getFileName());
                        return value;
                    }
                } catch (Exception ignored) { }
            }
            if (Files.exists(file)) throw new DataException("Cannot read " + file + " or its backup", primary);
            return fallback;
        }
    }

    private synchronized void atomicWrite(Path file, Object value) {
        Path temp = file.resolveSibling(file.getFileName() + ".tmp");
        try {
            Files.createDirectories(file.getParent());
            // The new content is fully written to the .tmp sibling first, so a failure here leaves
            // the live file untouched.
            Files.writeString(temp, GSON.toJson(value) + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
            // The current file is copied to .bak through its own temp file before being replaced,
            // so the backup holds the last complete version for the readers to recover.
            if (Files.exists(file)) {
                Path backup = backupPath(file);
                Path backupTemp = backup.resolveSibling(backup.getFileName() + ".tmp");
                Files.copy(file, backupTemp, StandardCopyOption.REPLACE_EXISTING);
                try { Files.move(backupTemp, backup, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
                catch (AtomicMoveNotSupportedException e) { Files.move(backupTemp, backup, StandardCopyOption.REPLACE_EXISTING); }
            }
            // An atomic move swaps the file in one step where the file system allows it; otherwise
            // a plain replacing move is used.
            try { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE); }
            catch (AtomicMoveNotSupportedException e) { Files.move(temp, file, StandardCopyOption.REPLACE_EXISTING); }
        } catch (IOException e) { throw new UncheckedIOException("Cannot save " + file, e); }
    }

    private static long nonNegative(long value, String field) {
        if (value < 0L) throw invalid(field + " cannot be negative");
        return value;
    }

    /**
     * Taking a long lets values above Integer.MAX_VALUE be rejected before the cast.
     */
    private static int positiveInt(long value, String field) {
        if (value <= 0L || value > Integer.MAX_VALUE) throw invalid(field + " must be 1..2147483647");
        return (int) value;
    }

    private static String requireText(String value, String field) {
        if (value == null || value.isBlank()) throw invalid(field + " cannot be blank");
        return value;
    }

    private static ConfigException invalid(String message) { return new ConfigException(message); }
    private static ConfigException invalid(String message, Throwable cause) { return new ConfigException(message, cause); }
    private static Path backupPath(Path file) { return file.resolveSibling(file.getFileName() + ".bak"); }
    /**
     * Turns a file name into a category label: misc.json gives Misc and rare_items.json gives Rare
     * Items.
     */
    private static String categoryFromFile(Path file) {
        String n = file.getFileName().toString().replace(".json", "").replace('_', ' ');
        return Arrays.stream(n.split(" ")).map(s -> Character.toUpperCase(s.charAt(0)) + s.substring(1)).reduce((a, b) -> a + " " + b).orElse("Misc");
    }

    /**
     * The seed for rare_items.json is one enabled entry whose category is in the default category
     * list.
     */
    private static List<PriceJson> defaultRareItems() {
        PriceJson t = new PriceJson();
        t.item = "minecraft:totem_of_undying";
        t.shopBuyPrice = 25_000L;
        t.shopSellPrice = 17_500L;
        t.playerMarketPrice = 22_000L;
        t.enabled = true;
        t.category = "Rare Items";
        t.maxPurchaseQuantity = 64;
        return List.of(t);
    }

    /**
     * Thrown for invalid configuration, while DataException marks unreadable or inconsistent
     * runtime data. Both are unchecked.
     */
    public static final class ConfigException extends IllegalStateException {
        ConfigException(String m) { super(m); }
        ConfigException(String m, Throwable c) { super(m, c); }
    }
    public static final class DataException extends IllegalStateException {
        DataException(String m) { super(m); }
        DataException(String m, Throwable c) { super(m, c); }
    }

    private static final class EconomyJson {
        /**
         * These defaults are what ensureLayout writes on first run, including a 5 percent tax.
         * ServerFundJson starts at a zero balance.
         */
        String currencySymbol = "$"; String currencyName = "Dollars"; long startingBalance = 5_000; double playerMarketTaxPercent = 5D;
    } private static final class ServerFundJson { long balance; }
    private static final class SettingsJson {
        long globalMaxPurchaseQuantity = 10_000; long maxListingsPerPlayer = 20; long listingExpiryDays = 7;
        boolean autoDetectItems = true; boolean hideOwnerCommandsFromHelp = true; boolean auditOwnerCommands = true;
    } private static final class OwnersJson { List<String> owners = new ArrayList<>(); }
    /**
     * The defaults match the labels that categoryFromFile derives from PRICE_FILES, so default
     * price entries pass validatePrices.
     */
    private static final class CategoriesJson { List<String> categories = List.of("Weapons","Ammo","Food","Building","Enderite","Vehicles","Explosives","Rare Items","Misc"); }
    /**
     * The shape of one price-file entry; item becomes the key into MarketConfig.prices.
     */
    private static final class PriceJson { String item; long shopBuyPrice; long shopSellPrice; long playerMarketPrice; boolean enabled; String category; int shopSellQuantity = 1; int maxPurchaseQuantity; }

    /**
     * A message for one player in notifications.json. The one-argument constructor stamps the
     * current time, and the empty one serves deserialisation.
     */
    public static final class Notice { public long timestamp; public String message; public boolean read; public Notice() {} public Notice(String m) { timestamp = System.currentTimeMillis(); message = m; } }
}
