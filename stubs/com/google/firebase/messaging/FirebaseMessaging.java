// Stand-in for Firebase Cloud Messaging's FirebaseMessaging: a token made and kept on this machine, no Firebase server.
package com.google.firebase.messaging;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;

import java.util.List;
import java.util.UUID;

/**
 * The token is made once on this machine and kept in the app's preferences; when it is new, it is
 * handed to the app's own FirebaseMessagingService (the one whose intent filter names
 * {@link FirebaseMessagingService#ACTION_MESSAGING_EVENT}) through onNewToken.
 */
public class FirebaseMessaging {
    private static final String PREFS = "firebase_messaging_stand_in";
    private static final String KEY_TOKEN = "token";
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public synchronized Task<String> getToken() {
        Application app = ActivityThread.currentApplication();
        if (app == null)
            return new Task<>(false, null, new IllegalStateException("No application to keep a token in"));
        SharedPreferences prefs = app.getSharedPreferences(PREFS, 0);
        String token = prefs.getString(KEY_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString(KEY_TOKEN, token).apply();
            Intent intent = new Intent(FirebaseMessagingService.ACTION_MESSAGING_EVENT).setPackage(app.getPackageName());
            List<ResolveInfo> services = app.getPackageManager().queryIntentServices(intent, 0);
            if (services != null && !services.isEmpty()) {
                intent.setClassName(app.getPackageName(), services.get(0).serviceInfo.name);
                app.startService(intent.putExtra(FirebaseMessagingService.EXTRA_TOKEN, token));
            }
        }
        return new Task<>(true, token, null);
    }

    public Task<Void> subscribeToTopic(String topic) {
        return new Task<>(true, null, null);
    }

    /**
     * The flag is ignored here; Firebase keeps it and uses it to decide whether a token is made
     * automatically.
     */
    public void setAutoInitEnabled(boolean enabled) {
    }

    /** A finished task: its listeners are called as they are added. */
    public static final class Task<T> {
        private final boolean successful;
        private final T result;
        private final Exception exception;

        Task(boolean successful, T result, Exception exception) {
            this.successful = successful;
            this.result = result;
            this.exception = exception;
        }

        public boolean isSuccessful() {
            return successful;
        }

        public T getResult() {
            return result;
        }

        /**
         * The listener runs at once on the caller's thread here; in Play services a listener added
         * without an executor is posted to the main thread, even for a task that is already done.
         */
        public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
            listener.onComplete(this);
            return this;
        }

        public Task<T> addOnFailureListener(OnFailureListener listener) {
            if (!successful)
                listener.onFailure(exception);
            return this;
        }

        public Task<T> addOnCanceledListener(OnCanceledListener listener) {
            return this;
        }
    }

    public interface OnCompleteListener<T> {
        void onComplete(Task<T> task);
    }

    public interface OnFailureListener {
        void onFailure(Exception e);
    }

    public interface OnCanceledListener {
        void onCanceled();
    }
}
