// Stand-in for Firebase Cloud Messaging's RemoteMessage: a message made from an intent's extras on this machine.
package com.google.firebase.messaging;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

/**
 * The extras {@link #KEY_TITLE} and {@link #KEY_BODY} make the notification part; every other
 * string extra is a data entry.
 */
public class RemoteMessage {
    public static final String KEY_TITLE = "notification.title";
    public static final String KEY_BODY = "notification.body";

    private final Map<String, String> data = new HashMap<>();
    private final Notification notification;

    public RemoteMessage(Bundle extras) {
        String title = null, body = null;
        if (extras != null) {
            for (String key : extras.keySet()) {
                Object value = extras.get(key);
                if (KEY_TITLE.equals(key))
                    title = String.valueOf(value);
                else if (KEY_BODY.equals(key))
                    body = String.valueOf(value);
                else if (value instanceof String)
                    data.put(key, (String) value);
            }
        }
        notification = title != null || body != null ? new Notification(title, body) : null;
    }

    public Map<String, String> getData() {
        return data;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
