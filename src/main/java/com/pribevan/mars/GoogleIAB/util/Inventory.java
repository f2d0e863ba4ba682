/*
 * Holds one query's results in two maps keyed by sku. The add methods are package-private, so only
 * code in this package fills it; a later entry for the same sku replaces the earlier one.
 */
package com.pribevan.mars.GoogleIAB.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * What an inventory query found: the products' details and the purchases owned.
 */
public class Inventory {
    private final Map<String, SkuDetails> _skuMap = new HashMap<>();
    private final Map<String, Purchase> _purchaseMap = new HashMap<>();

    public boolean hasDetails(String sku) {
        return _skuMap.containsKey(sku);
    }

    public SkuDetails getSkuDetails(String sku) {
        return _skuMap.get(sku);
    }

    public List<Purchase> getAllPurchases() {
        // Returns a new list each call, so callers may change it freely.
        return new ArrayList<>(_purchaseMap.values());
    }

    void addSkuDetails(SkuDetails details) {
        _skuMap.put(details.getSku(), details);
    }

    void addPurchase(Purchase purchase) {
        _purchaseMap.put(purchase.getSku(), purchase);
    }
}
