// Stand-in for the Firebase Cloud Messaging client's RemoteMessage
// (com.google.firebase:firebase-messaging): delivery needs Google Play services and the FCM
// backend, which this machine lacks.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/** A message as FCM hands it over: the Bundle of its extras. */
public final class RemoteMessage {

    private final Bundle extras;

    public RemoteMessage(Bundle extras) {
        this.extras = extras;
    }

    /** The extras less FCM's own keys. */
    public Map<String, String> getData() {
        Map<String, String> data = new HashMap<>();
        for (String key : extras.keySet()) {
            // The SDK also leaves message_type out of the data; this stub passes it through as a
            // data entry.
            if (key.startsWith("google.") || key.startsWith("gcm.")
                    || key.equals("from") || key.equals("collapse_key")) continue;
            Object value = extras.get(key);
            if (value instanceof String) data.put(key, (String) value);
        }
        return data;
    }

    /** The notification part, or null when the extras carry no gcm.notification.* key. */
    public Notification getNotification() {
        for (String key : extras.keySet()) {
            if (key.startsWith("gcm.notification.")) return new Notification(extras);
        }
        return null;
    }

    public static class Notification {
        private final String title;
        private final String body;
        private final String tag;

        private Notification(Bundle extras) {
            title = extras.getString("gcm.notification.title");
            body = extras.getString("gcm.notification.body");
            tag = extras.getString("gcm.notification.tag");
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }

        public String getTag() {
            return tag;
        }
    }
}
