// Stand-in for Google Mobile Ads (com.google.android.gms.ads): no ad ever loads; listeners hear a failure.
package com.google.android.gms.ads;

import android.content.Context;

public class MobileAds {
    /**
     * Does nothing here; the real call starts the Mobile Ads SDK.
     */
    public static void initialize(Context context, String appId) {
    }
}
