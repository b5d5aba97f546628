package com.alvolor.inappbilling.util;

import java.util.HashMap;
import java.util.Map;

/**
 * The purchases the user owns, by SKU, as returned by an inventory query.
 */
public class Inventory {
    Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

    public boolean hasPurchase(String sku) {
        return mPurchaseMap.containsKey(sku);
    }

    /** Returns the purchase of the given SKU, or null when it is not owned. */
    public Purchase getPurchase(String sku) {
        return mPurchaseMap.get(sku);
    }

    void addPurchase(Purchase p) {
        // Purchases are keyed by SKU, so a later purchase of the same SKU replaces the earlier
        // one.
        mPurchaseMap.put(p.getSku(), p);
    }
}
