// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): nothing is ever received from a server.
package com.google.firebase.messaging;

import java.util.HashMap;
import java.util.Map;

public class RemoteMessage {
    final Map<String, String> mData;
    final Notification mNotification;

    /** For tests: null data means none; a null body means no notification part. */
    public RemoteMessage(Map<String, String> data, String notificationBody) {
        mData = data == null ? new HashMap<String, String>() : data;
        mNotification = notificationBody == null ? null : new Notification(notificationBody);
    }

    public Map<String, String> getData() {
        return mData;
    }

    public Notification getNotification() {
        return mNotification;
    }

    public static class Notification {
        final String mBody;

        Notification(String body) {
            mBody = body;
        }

        public String getBody() {
            return mBody;
        }
    }
}
