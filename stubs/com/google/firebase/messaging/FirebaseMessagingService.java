// Stand-in for the Firebase Cloud Messaging client's FirebaseMessagingService
// (com.google.firebase:firebase-messaging): delivery needs Google Play services and the FCM
// backend, which this machine lacks; the phone's part calls these methods.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The service that FCM hands new tokens and messages to; the app overrides both. */
public class FirebaseMessagingService extends Service {

    /**
     * Unlike the SDK's service, this one handles no intents, so the two methods below run only
     * when called directly.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage message) {
    }
}
