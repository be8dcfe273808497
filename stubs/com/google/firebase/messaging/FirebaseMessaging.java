// Stand-in for the Firebase Cloud Messaging client's FirebaseMessaging
// (com.google.firebase:firebase-messaging): a real token needs Google Play services and the FCM
// backend, which this machine lacks.
package com.google.firebase.messaging;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.FirebaseApp;

import java.security.SecureRandom;

/**
 * Hands out this install's registration token for the default app's sender id. The token is
 * made once, kept in the app's private prefs, and the same on later calls.
 */
public final class FirebaseMessaging {

    private static final String PREFS = "com.google.firebase.messaging";

    private final FirebaseApp app;

    private FirebaseMessaging(FirebaseApp app) {
        this.app = app;
    }

    /** IllegalStateException while no FirebaseApp was initialised. */
    public static FirebaseMessaging getInstance() {
        return new FirebaseMessaging(FirebaseApp.getInstance());
    }

    /** Nothing registers by itself here: a token is made when getToken asks for it. */
    public void setAutoInitEnabled(boolean enabled) {
    }

    /**
     * Unlike the SDK, which registers with the FCM backend and completes the task later, this
     * makes a random token locally and returns a task that is already complete and never fails.
     */
    public Task<String> getToken() {
        String key = "token|" + app.getOptions().getGcmSenderId();
        SharedPreferences prefs =
                app.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        synchronized (FirebaseMessaging.class) {
            String token = prefs.getString(key, null);
            if (token == null) {
                byte[] id = new byte[32];
                new SecureRandom().nextBytes(id);
                token = Base64.encodeToString(id, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
                prefs.edit().putString(key, token).apply();
            }
            return Tasks.forResult(token);
        }
    }
}
