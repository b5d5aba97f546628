// Stand-in for the Facebook SDK (com.facebook): no server is contacted; only a test logs a user in (AccessToken.setCurrentAccessToken).
package com.facebook;

import org.json.JSONObject;

public class GraphResponse {
    final JSONObject mJson;

    public GraphResponse(JSONObject json) {
        mJson = json;
    }

    public JSONObject getJSONObject() {
        return mJson;
    }

    /** The reason a response holds no JSON object; null when it holds one. */
    public String getError() {
        return mJson == null ? "no data for this request" : null;
    }
}
