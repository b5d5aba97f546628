// Stand-in for the Facebook SDK (com.facebook): no server is contacted; only a test logs a user in (AccessToken.setCurrentAccessToken).
package com.facebook;

public interface FacebookCallback<RESULT> {
    void onSuccess(RESULT result);

    void onCancel();

    void onError(FacebookException error);
}
