// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: Google's push service cannot be
// reached from here. The registration token and the topics subscribed with it live in memory;
// the methods are synchronized because the app calls them from background tasks.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private String token;
    private final Set<String> topics = new HashSet<>();

    private FirebaseMessaging() {
    }

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    /** The current registration token; a new one is made when there is none (also after deleteToken). */
    public synchronized String getToken() {
        if (token == null) {
            token = UUID.randomUUID().toString();
        }
        return token;
    }

    /** Drops the token, and with it every topic subscription. */
    public synchronized void deleteToken() {
        token = null;
        topics.clear();
    }

    public synchronized void subscribeToTopic(String topic) {
        getToken();
        topics.add(topic);
    }

    /** For tests: a copy of the topics subscribed with the current token. */
    public synchronized Set<String> getTopics() {
        return new HashSet<>(topics);
    }
}
