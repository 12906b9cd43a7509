/*
 * Holds the economy settings and per-item prices that DataStore.loadConfig assembles from the JSON
 * files under config/bravonix. The initial values are defaults, and loadConfig overwrites every
 * field it reads. loadConfig does not assign secretCommand or requireOpLevel4, so after a load
 * they keep the values given here.
 */
package com.bravonix.model;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class MarketConfig {
    public String currencyName = "Dollars";
    public String currencySymbol = "$";
    public long startingBalance = 5_000;
    /**
     * Kept alongside marketTaxBasisPoints because loadConfig derives both from one percentage, so
     * 5 percent gives 0.05 here and 500 there.
     */
    public double marketTaxRate = 0.05D;
    public int marketTaxBasisPoints = 500;     // seller tax, default 5 percent
    public int maxListingsPerPlayer = 20;     // listing limit per player
    public int listingExpiryDays = 7;         // listing expiry, default 7 days
    public int maxTransactionQuantity = 10_000;
    public String secretCommand = "vaultgrant";
    public boolean requireOpLevel4 = true;
    public boolean auditAdminTransactions = true;
    public boolean hideOwnerCommandsFromHelp = true;
    public boolean autoDetectNewItems = true;
    public List<String> categories = List.of();
    public Set<String> ownerUuids = new HashSet<>();
    public Map<String, PriceEntry> prices = new LinkedHashMap<>();

    public static final class PriceEntry {
        public long shopBuyPrice;
        public long shopSellPrice;
        public long playerMarketPrice;
        /**
         * validatePrices requires a value from 1 up to maxTransactionQuantity.
         */
        public int shopSellQuantity = 1;
        public String category = "Misc";
        public boolean enabled = true;
        /**
         * Zero is allowed by validatePrices, while a negative value fails the load.
         */
        public int maxPurchaseQuantity = 0;

        public PriceEntry() {
        }

        public PriceEntry(long buy, long sell, long market, String category) {
            this.shopBuyPrice = buy;
            this.shopSellPrice = sell;
            this.playerMarketPrice = market;
            this.category = category;
        }
    }
}
