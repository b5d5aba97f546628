// Stand-in for Facebook Audience Network (com.facebook.ads): no ad ever loads; listeners hear onError.
package com.facebook.ads;

public class AdError {
    final String mMessage;

    public AdError(int errorCode, String errorMessage) {
        mMessage = errorMessage;
    }

    public String getErrorMessage() {
        return mMessage;
    }
}
