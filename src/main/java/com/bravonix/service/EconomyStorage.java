/*
 * Loads and saves the whole map of player balances keyed by UUID.
 */
package com.bravonix.service;

import java.util.Map;
import java.util.UUID;

public interface EconomyStorage {
    Map<UUID, Long> load();
    void save(Map<UUID, Long> balances);
}
