// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: Google's push service cannot be
// reached from here. The registration token and the topics subscribed with it live in memory;
// the methods are synchronized because the app calls them from background tasks.
package com.google.firebase.messaging;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class FirebaseMessaging {

    /** The topic names the real service accepts. */
    private static final Pattern TOPIC_NAME = Pattern.compile("[a-zA-Z0-9_.~%-]{1,900}");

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
        if (topic == null || !TOPIC_NAME.matcher(topic).matches()) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        getToken();
        topics.add(topic);
    }

    /** For tests: a copy of the topics subscribed with the current token. */
    public synchronized Set<String> getTopics() {
        return new HashSet<>(topics);
    }
}
