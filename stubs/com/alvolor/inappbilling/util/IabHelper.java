// Stand-in for the Play in-app billing helper: it never contacts Google Play and answers as for an unpaid user.
// Setup succeeds, the inventory owns nothing, a purchase flow ends in failure without a purchase. Only a
// test's own addOwnedPurchaseForTest call makes a purchase owned; no key or signature is ever checked.
package com.alvolor.inappbilling.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashMap;
import java.util.Map;

public class IabHelper {
    static final Map<String, Purchase> sOwned = new LinkedHashMap<String, Purchase>();

    boolean mDisposed;

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inv);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    public IabHelper(Context context, String base64PublicKey) {
    }

    /** Test hook: the purchase is owned (shows in inventory queries) until it is consumed. */
    public static void addOwnedPurchaseForTest(Purchase purchase) {
        sOwned.put(purchase.getSku(), purchase);
    }

    public static void clearOwnedPurchasesForTest() {
        sOwned.clear();
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
            }
        });
    }

    public void queryInventoryAsync(final QueryInventoryFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                Inventory inv = new Inventory();
                for (Purchase p : sOwned.values()) {
                    inv.addPurchase(p);
                }
                listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), inv);
            }
        });
    }

    public void launchPurchaseFlow(Activity act, String sku, int requestCode,
            final OnIabPurchaseFinishedListener listener, String extraData) {
        post(new Runnable() {
            @Override
            public void run() {
                listener.onIabPurchaseFinished(new IabResult(-1005, "User canceled."), null);
            }
        });
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        post(new Runnable() {
            @Override
            public void run() {
                boolean owned = sOwned.remove(purchase.getSku()) != null;
                listener.onConsumeFinished(purchase, owned ? new IabResult(0, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(8, "Item not owned: " + purchase.getSku()));
            }
        });
    }

    /** No purchase activity is ever started, so no result is ever this helper's. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }

    /** Callbacks not yet delivered are dropped. */
    public void dispose() {
        mDisposed = true;
    }

    /**
     * Unlike the Play billing sample's IabHelper, which throws IllegalStateException when used
     * before setup or after dispose, this stub accepts every call and quietly drops callbacks once
     * disposed.
     */
    private void post(final Runnable r) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (!mDisposed) {
                    r.run();
                }
            }
        });
    }
}
