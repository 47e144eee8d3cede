/*
 * Stand-in for Firebase Cloud Messaging's FirebaseMessaging: the push service, and the Firebase
 * project it needs, can't be had here. It hands out a push token of its own making, one for the
 * life of the app's process, through the served Task of play-services-tasks.
 */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.UUID;

public class FirebaseMessaging {

    private static FirebaseMessaging instance;

    private final String token = "stand-in-token-" + UUID.randomUUID();

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<String> getToken() {
        return Tasks.forResult(token);
    }
}
