// Stand-in for the Facebook SDK (com.facebook): no server is contacted; only a test logs a user in (AccessToken.setCurrentAccessToken).
package com.facebook.login;

import com.facebook.AccessToken;

import java.util.Set;

public class LoginResult {
    final AccessToken mToken;
    final Set<String> mGranted;
    final Set<String> mDenied;

    public LoginResult(AccessToken token, Set<String> granted, Set<String> denied) {
        mToken = token;
        mGranted = granted;
        mDenied = denied;
    }

    public AccessToken getAccessToken() {
        return mToken;
    }

    public Set<String> getRecentlyGrantedPermissions() {
        return mGranted;
    }

    public Set<String> getRecentlyDeniedPermissions() {
        return mDenied;
    }
}
