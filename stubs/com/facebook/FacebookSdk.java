// Stand-in for the Facebook SDK (com.facebook): no server is contacted; only a test logs a user in (AccessToken.setCurrentAccessToken).
package com.facebook;

import android.content.Context;

public class FacebookSdk {
    /**
     * Does nothing here, unlike the SDK, which initializes itself.
     */
    public static void sdkInitialize(Context context) {
    }
}
