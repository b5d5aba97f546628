// Stand-in for Firebase Instance ID (com.google.firebase.iid): no token is ever fetched; only a test sets one.
package com.google.firebase.iid;

public class FirebaseInstanceId {
    static final FirebaseInstanceId INSTANCE = new FirebaseInstanceId();

    String mToken;

    public static FirebaseInstanceId getInstance() {
        return INSTANCE;
    }

    /** Null until a test calls setToken. */
    public String getToken() {
        return mToken;
    }

    public void setToken(String token) {
        mToken = token;
    }
}
