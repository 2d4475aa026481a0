/*
 * Stand-in for Google Play services' GcmPubSub (Google's push servers can't be had): it keeps
 * each token's topic subscriptions and refuses a topic name that doesn't start with /topics/.
 * isSubscribed is the host's part.
 */
package com.google.android.gms.gcm;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class GcmPubSub {

    private static final GcmPubSub INSTANCE = new GcmPubSub();

    private final Set<String> subscriptions = new HashSet<String>();

    public static GcmPubSub getInstance(Context context) {
        return INSTANCE;
    }

    public synchronized void subscribe(String registrationToken, String topic, Bundle extras) throws IOException {
        if (topic == null || !topic.startsWith("/topics/")) {
            throw new IllegalArgumentException("Invalid topic name: " + topic);
        }
        subscriptions.add(registrationToken + " " + topic);
    }

    public synchronized boolean isSubscribed(String registrationToken, String topic) {
        return subscriptions.contains(registrationToken + " " + topic);
    }
}
