/*
 * Implements EconomyStorage through DataStore, so balances use balances.json with its backup
 * recovery, and a load rejects null or negative entries.
 */
package com.bravonix.service;

import java.util.Map;
import java.util.UUID;

public final class JsonEconomyStorage implements EconomyStorage {
    private final DataStore store;

    public JsonEconomyStorage(DataStore store) {
        this.store = store;
    }

    @Override
    public Map<UUID, Long> load() {
        return store.loadBalances();
    }

    @Override
    public void save(Map<UUID, Long> balances) {
        store.saveBalances(balances);
    }
}
