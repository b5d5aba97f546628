// Stand-in for Firebase Cloud Messaging (com.google.firebase.messaging): nothing is ever received from a server.
package com.google.firebase.messaging;

import java.util.ArrayList;
import java.util.List;

public class FirebaseMessaging {
    static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    final List<String> mTopics = new ArrayList<String>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    /** Only records the topic. */
    public void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    /** For tests: the topics subscribed so far, in order (the live list; clear it to reset). */
    public List<String> getSubscribedTopics() {
        return mTopics;
    }
}
