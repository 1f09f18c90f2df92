/*
 * Registers the app with Firebase Cloud Messaging and tells the server which FCM token belongs to
 * which logged-in player. initializeFirebase fetches a token, subscribes to the "all_users" topic
 * and enables auto-init, while FCMService receives new tokens and incoming messages.
 * storeAndUploadIfTokenIsNew compares a "player#:sp:#token" string kept in Prefs with the current
 * pair; when they differ, postFCMTokenUpdate sends a zipped JSON FCMData to the server. Prefs is
 * updated only after the server answers "OK", so after a failed upload the mismatch remains and
 * the next call tries again. Messages carrying globalGameID start a background game refresh, and
 * notification payloads show a system notification.
 */
package com.tellevan.strategylibrary.server;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.background.RefreshGames;
import com.tellevan.strategylibrary.background.RefreshGamesManager;

public class FirebaseNotificationManager {
    public static void initializeFirebase() {
        Log.e("FCM", "Firebase init");


        FirebaseMessaging.getInstance().getToken()
                .addOnCompleteListener(task -> {
                    if (task.isSuccessful()) {
                        String token = task.getResult();
                        Log.e("FCM", "Firebase is ready to use!");
                        // Topic subscription is attempted only after a token was obtained. Its
                        // outcome is logged but not retried.
                        FirebaseMessaging.getInstance().subscribeToTopic("all_users")
                                .addOnCompleteListener(task2 -> {
                                    if (task2.isSuccessful()) {
                                        Log.e("FCM", "Subscribed to all_users topic.");
                                    }
                                })
                                .addOnFailureListener(e -> Log.e("FCM", "Subscription failed with exception: " + e))
                                .addOnCanceledListener(() -> Log.e("FCM", "Subscription to all_users was cancelled."));
                        FirebaseMessaging.getInstance().setAutoInitEnabled(true);

                    } else {
                        Log.e("FCM", "Firebase initialization failed.");
                    }

                })
        ;
    }


    /**
     * Returns the last player/token pair the server accepted, or "" when none has been stored.
     */
    private static String getStoredCurrentUserIDAndTokenConcat() {
        return Prefs.get(SettingsFragment.PREF_KEY_FCM_LAST_TOKEN, "");

    }

    private static String getStoredFormatConcat(String playerGlobalID, String fcmToken) {
        return playerGlobalID + C_SEPARATOR + fcmToken;

    }

    private static void storeFCMConcat(String filePlayerGlobalID, String fcmToken) {
        Prefs.set(SettingsFragment.PREF_KEY_FCM_LAST_TOKEN, getStoredFormatConcat(filePlayerGlobalID, fcmToken));

    }

    /**
     * The marker contains no regex metacharacters, so String.split below treats it literally.
     */
    private final static String C_SEPARATOR = "#:sp:#";

    public static void storeAndUploadIfTokenIsNew(String token) {

        // Any change of player or token triggers an upload, e.g. a stored "P1#:sp:#T1" with logged
        // player P1 and new token T2.
        if (getStoredCurrentUserIDAndTokenConcat().equals(getStoredFormatConcat(AccountDataHandler.getLoggedPlayerGlobalID(), token)) == false) {
            /// token or user id was changed!

            String[] split;
            String lastFCMStored = "", lastPlayerGlobalIDStored = "";
            String stored = getStoredCurrentUserIDAndTokenConcat();
            // A stored value that does not split into exactly two parts leaves both previous
            // values empty. For example, "P1#:sp:#" with an empty token splits into one part.
            if (!stored.isEmpty() && (split = stored.split(C_SEPARATOR)).length == 2) {
                lastPlayerGlobalIDStored = split[0];
                lastFCMStored = split[1];
            }

            // The old token is sent for deletion only when the token itself changed. Going from
            // P1/T1 to P1/T2 sends "T1", while a new player on the same token T1 sends "".
            postFCMTokenUpdate(new FCMData(AccountDataHandler.getLoggedPlayerGlobalID(), token, token.equals(lastFCMStored) ? "" : lastFCMStored));

        }
    }///method

    public static void onMessageReceived(RemoteMessage message) {
        Log.e("FCM", "Received a message from FCM: " + message.getNotification().getBody());
    }


    public static class FCMService extends FirebaseMessagingService {

        @Override
        public void onNewToken(String token) {
            Log.e("FCM", "Received Registration Token: " + token);
            FirebaseNotificationManager.storeAndUploadIfTokenIsNew(token);
        }

        @Override
        public void onMessageReceived(RemoteMessage remoteMessage) {
            // Call the superclass method first
            super.onMessageReceived(remoteMessage);

            // Extract data payload (this is the custom data your server sent)
            String gameNumber = remoteMessage.getData().get("globalGameID");

            Log.e("FCM", "Received message with Game ID: " + gameNumber);

            // Only the presence of the data key globalGameID triggers a refresh; its value is
            // logged but not passed on.
            if (gameNumber != null) {
                Log.e("FCM", "starting background games refresh as GCM did");
                if (GameForm.isResourcesLoadSequenceFinished) {//skip if coming at cold start
                    RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.HEAVY_NOW);
                }
            }

            // Handle the 'notification' part if present
            if (remoteMessage.getNotification() != null) {
                String title = remoteMessage.getNotification().getTitle();
                String body = remoteMessage.getNotification().getBody();
                // Display a notification in the system tray
                Log.e("FCM", "Showing notification");
                RefreshGames.showNotification(ZTSApplication.getContext(), null, " (FCM)");
            }

        }

    }

    public static void postFCMTokenUpdate(FCMData pack) {


        Gson gson = new Gson();
        String jsonString = gson.toJson(pack);
        String zipped = ZTSPacket.Serializing.getStringZipped(jsonString);
        // A null zip result drops the update without storing anything, so the next call tries
        // again.
        if (zipped == null) {
            return;
        }
        String userID;
        userID = AccountDataHandler.getLoggedPlayerGlobalID();
        // The user id in the query falls back to "", while pack keeps the id it was built with.
        if (userID == null) {
            userID = "";
        }
        ZTSHttp.httpPostFileAttachment fileAttachment = new ZTSHttp.httpPostFileAttachment(zipped.getBytes(), Defines.URL_USER_POST_FCM_TOKEN +
                "?project=" + Defines.APP_PREFIX +

                "&us=" + userID + //
                "&h=" + GameUploadManager.getH(), new ZTSHttp.OnHttpFinishedListener() {
            @Override
            public void OnHttpFinished(ZTSHttp.ResponsePack responsePack) {
                // Success here means resultData equals "OK". Only then is the pair stored, so
                // storeAndUploadIfTokenIsNew skips the same pair afterwards.
                if (responsePack.hasTechnicalError() || !ZTSPacket.cmpString(responsePack.resultData, "OK")) {
                    return;
                }
                storeFCMConcat(pack.playerGlobalID, pack.fcmToken);
                Log.e("FCM", "FCM stored: " + getStoredFormatConcat(pack.playerGlobalID, pack.fcmToken));


            }
        });

        // Plain execute runs the task on AsyncTask's default serial executor.
        fileAttachment.execute("");
    }


    /**
     * Gson serializes this payload, so its field names become the JSON keys.
     */
    public static class FCMData {
        public FCMData(String playerGlobalID, String fcmToken, String fcmTokenToDelete) {
            this.fcmToken = fcmToken;
            this.playerGlobalID = playerGlobalID;
            this.fcmTokenToDelete = fcmTokenToDelete;
            // platform and code are both fixed to "A". languageCode comes from
            // Defines.getTargetLocale(), falling back to "EN" when that is null, and messagesOn is
            // always "Y".
            this.platform = "A";
            this.code = "A";
            String targetLocale = Defines.getTargetLocale();
            if (targetLocale == null) {
                targetLocale = "EN";
            }
            this.languageCode = targetLocale;
            this.messagesOn = "Y";

        }

        public String fcmToken;
        public String fcmTokenToDelete;
        public String playerGlobalID;

        /**
         * platform code (e.g., 'A' for Android)
         */
        public String platform;
        public String code;
        /**
         * language code (e.g., 'EN')
         */
        public String languageCode;

        /**
         * Y/N to indicate if messages are enabled
         */
        public String messagesOn;

    }

}
