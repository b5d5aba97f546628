package com.alvolor.inappbilling.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One purchase as Google Play reports it: the original JSON plus the fields the app reads from it.
 */
public class Purchase {
    String mOriginalJson;
    String mSku;
    String mDeveloperPayload;

    /** Reads "productId" and "developerPayload" from Google Play's purchase JSON. */
    public Purchase(String originalJson) throws JSONException {
        JSONObject json = new JSONObject(originalJson);
        mOriginalJson = originalJson;
        // optString gives an empty string for a missing key, so these fields are never null.
        // Malformed JSON throws in the JSONObject constructor before any field is set.
        mSku = json.optString("productId");
        mDeveloperPayload = json.optString("developerPayload");
    }

    public String getSku() {
        return mSku;
    }

    public String getDeveloperPayload() {
        return mDeveloperPayload;
    }

    public String getOriginalJson() {
        return mOriginalJson;
    }
}
