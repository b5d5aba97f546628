// Stand-in for the Facebook SDK (com.facebook): no server is contacted; only a test logs a user in (AccessToken.setCurrentAccessToken).
package com.facebook;

public class AccessToken {
    static AccessToken sCurrent;

    final String mToken;

    public AccessToken(String token) {
        mToken = token;
    }

    public String getToken() {
        return mToken;
    }

    /** Null unless a test has set one. */
    public static AccessToken getCurrentAccessToken() {
        return sCurrent;
    }

    public static void setCurrentAccessToken(AccessToken token) {
        sCurrent = token;
    }
}
