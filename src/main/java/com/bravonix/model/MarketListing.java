/*
 * One item stack that a player offers for sale, as stored in listings.json. The full constructor
 * gives the listing a random id and stamps its creation time. The empty constructor serves
 * deserialisation.
 */
package com.bravonix.model;

import java.util.UUID;

public final class MarketListing {
    public UUID id;
    public UUID sellerUuid;
    public String sellerName;
    public String itemId;
    public int quantity;
    public long unitPrice;
    public long createdAtEpochMs;
    public String stackJson;

    public MarketListing() {
    }

    public MarketListing(UUID sellerUuid, String sellerName, String itemId, int quantity, long unitPrice,
                         String stackJson) {
        this.id = UUID.randomUUID();
        this.sellerUuid = sellerUuid;
        this.sellerName = sellerName;
        this.itemId = itemId;
        this.quantity = quantity;
        this.unitPrice = unitPrice;
        this.stackJson = stackJson;
        this.createdAtEpochMs = System.currentTimeMillis();
    }
}
