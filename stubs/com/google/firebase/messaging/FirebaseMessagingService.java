// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: messages started on this machine reach the subclass.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Anything on this machine hands a message to the app's subclass by starting it with an intent:
 * the intent's string extras are the message (see {@link RemoteMessage}); an intent with
 * {@link #EXTRA_TOKEN} carries a new token instead.
 */
public class FirebaseMessagingService extends Service {
    public static final String ACTION_MESSAGING_EVENT = "com.google.firebase.MESSAGING_EVENT";
    public static final String EXTRA_TOKEN = "token";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Both callbacks run here on the main thread; Firebase calls onMessageReceived and
        // onNewToken on a background thread.
        if (intent != null) {
            String token = intent.getStringExtra(EXTRA_TOKEN);
            if (token != null)
                onNewToken(token);
            else
                onMessageReceived(new RemoteMessage(intent.getExtras()));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onNewToken(String token) {
    }

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }
}
