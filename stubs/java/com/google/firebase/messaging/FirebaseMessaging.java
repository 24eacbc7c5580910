package com.google.firebase.messaging;

import java.util.Set;
import java.util.TreeSet;

/**
 * Stand-in for Firebase Cloud Messaging's topic subscriptions (the real ones live on Google's push
 * servers): it keeps the set of subscribed topics in memory.
 */
public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private final Set<String> mTopics = new TreeSet<>();

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized void subscribeToTopic(String topic) {
        mTopics.add(topic);
    }

    public synchronized void unsubscribeFromTopic(String topic) {
        mTopics.remove(topic);
    }

    public synchronized boolean isSubscribed(String topic) {
        return mTopics.contains(topic);
    }
}
