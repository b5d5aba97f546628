// Stand-in for Facebook Audience Network (com.facebook.ads): no ad ever loads; listeners hear onError.
package com.facebook.ads;

import android.content.Context;

public class AudienceNetworkAds {
    /**
     * Does nothing here; the real call starts the Audience Network SDK.
     */
    public static void initialize(Context context) {
    }
}
