// Stand-in for the Facebook SDK (com.facebook): no server is contacted; only a test logs a user in (AccessToken.setCurrentAccessToken).
package com.facebook;

import android.content.Intent;

public class CallbackManager {
    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /** No Facebook activity is ever started, so no result is ever handled here. */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return false;
    }
}
