// Stand-in for the Facebook SDK (com.facebook): no server is contacted; only a test logs a user in (AccessToken.setCurrentAccessToken).
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Answers on the main looper: a /me request made with a token gets the test-set user JSON; all else gets null JSON. */
public class GraphRequest {
    static JSONObject sMeJson;

    final AccessToken mToken;
    final String mPath;
    final Callback mCallback;

    public interface Callback {
        void onCompleted(GraphResponse response);
    }

    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    public GraphRequest(AccessToken accessToken, String graphPath, Bundle parameters, HttpMethod httpMethod,
            Callback callback) {
        mToken = accessToken;
        mPath = graphPath;
        mCallback = callback;
    }

    public static GraphRequest newMeRequest(AccessToken accessToken, final GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, "me", null, HttpMethod.GET, new Callback() {
            @Override
            public void onCompleted(GraphResponse response) {
                callback.onCompleted(response.getJSONObject(), response);
            }
        });
    }

    /** For tests: the user JSON a /me request with a token answers. */
    public static void setMeJsonForTest(JSONObject user) {
        sMeJson = user;
    }

    /**
     * The parameters are ignored here, so they never change the answer; the SDK sends them with
     * the request.
     */
    public void setParameters(Bundle parameters) {
    }

    public void executeAsync() {
        final GraphResponse response = new GraphResponse(mToken != null && "me".equals(mPath) ? sMeJson : null);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (mCallback != null) {
                    mCallback.onCompleted(response);
                }
            }
        });
    }
}
