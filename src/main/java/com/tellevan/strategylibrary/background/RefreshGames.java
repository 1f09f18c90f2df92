/*
 * Refreshes network games one at a time from a shared stack of game IDs and shows a your-turn
 * notification when a refreshed game is waiting on the logged player. startLoadingGames fills the
 * static stack from the filtered local game list and calls launchNextIfAny, which pops one ID and
 * passes it to refreshNetworkGame. Each asynchronous upload or download callback calls
 * launchNextIfAny again, so the stack drains as a chain of callbacks rather than as a loop.
 * finalizeDownload decides whether to notify, and the static showNotification helpers build the
 * notification and its channel. The isSilenced flag suppresses notifications for a run but does
 * not stop refreshed data from being saved.
 */
package com.tellevan.strategylibrary.background;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.service.notification.StatusBarNotification;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSSyncStack;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.LocalSaveManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ServiceNetRefreshGames;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.EmptyStackException;
import java.util.List;

public class RefreshGames {
    /**
     * When true, neither finalizeDownload nor the no-game branch of the download callback shows a
     * notification; the worker builds instances with false and the manual HEAVY_NOW path with
     * true.
     */
    private boolean isSilenced;
    /**
     * Static, so every RefreshGames instance pushes to and pops from the same stack; an ID left
     * over by a stopped run can be refreshed by a later one.
     */
    public static ZTSSyncStack<String> refreshStack = new ZTSSyncStack<>();

    public RefreshGames(boolean isSilenced) {
        this.isSilenced = isSilenced;
    }

    public void startLoadingGames() {
        Log.e("RefreshGamesBg", "startLoadingGames started" );
        Game.cacheLoggedUser(ZTSApplication.getContext());
        final List<String> games = LocalSaveManager.getLs().getFileteredGameList(true, null, false);
        for (String game : games) {
            // Checked for each game so that a stop request halts filling the stack; the check also
            // cancels the periodic work when it fires.
            if (RefreshGamesManager.preventServiceRunWithStopIfSo()) {
                break;
            }
            refreshStack.pushIfNotThere(game);
        }

        // Only one game is started here; the remaining IDs are launched one by one from the
        // completion callbacks in refreshNetworkGame.
        launchNextIfAny();
        Log.e("RefreshGamesBg", "startLoadingGames ended" );
    }

    public void launchNextIfAny() {
        // Returning here ends the callback chain and leaves any remaining IDs on the stack.
        if (RefreshGamesManager.preventServiceRunWithStopIfSo()) {
            return;
        }

        String loggedAccount = AccountDataHandler.getLoggedPlayerGlobalID();
        // Pending account changes are pushed to the server before each game refresh, but only
        // while a player is logged in.
        if ((loggedAccount != null)) {
            if (AccountDataHandler.isDirty()) {
                AccountDataHandler.netSaveAccountToServer(null, null);
            }
        }

        try {
            // The catch below treats an empty stack as the normal end of the run, so nothing
            // further is scheduled.
            String gameid = refreshStack.pop();
            boolean dbg_forceNotifyAfterRefresh = false;
            refreshNetworkGame(gameid, dbg_forceNotifyAfterRefresh);
        } catch (EmptyStackException e) {
            Log.e("RefreshGamesBg", "stack is empty, finishing current run");

        }

    }

    /**
     * Uploads the local game if one needs sending, and otherwise downloads the server copy. Both
     * paths end by calling launchNextIfAny from a callback, so the next game starts only after
     * this one completes.
     */
    public void refreshNetworkGame(final String globalID, boolean dbg_forceNotifyAfterRefresh) {
        Log.v("ServiceNetRefreshGames", "game:" + globalID);
        // A false return means no upload was started and the game is downloaded instead. After an
        // upload attempt, the listener finalizes notification state and continues the chain
        // whatever the attempt result.
        if (LocalSaveManager.getLs().netSendGameToServerIfNeeded(ZTSApplication.getContext(), globalID, new LocalSaveManager.OnNetSendGameToServerAttemptListener() {
            @Override
            public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt result) {
                finalizeDownload(globalID);
                launchNextIfAny();
            }
        }, true, false) == false) {
            LocalSaveManager.GameListData gameListData = LocalSaveManager.getLs(ZTSApplication.getContext()).getGameListData(globalID);
            String encGameID = null;
            try {
                // The ID is URL-encoded because it is placed in the query string of urlAsk.
                encGameID = URLEncoder.encode(globalID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            Log.v("ServiceNetRefreshGames", "game to refresh:" + globalID);
            final String urlAsk = Defines.URL_GET_NETWORK_GAME + "?project=" + Defines.APP_PREFIX + "&id=" + encGameID;

            // Passes the plain URL, the same URL with spc=STATUS, and the stored uploadVersion.
            // The last-step listener handles the result and the finished listener continues the
            // chain.
            LocalSaveManager.getLs(ZTSApplication.getContext()).startNetDownloadGame(ZTSApplication.getContext(), globalID, urlAsk, urlAsk + "&spc=STATUS",
                    new LocalSaveManager.OnNetDownloadGameAsyncTaskLastStepListener() {
                        @Override
                        public boolean OnNetDownloadGameAsyncTaskLastStep(LocalSaveManager.NetGameResult result) {
                            Log.v("ServiceNetRefreshGames", "game refresh:" + globalID);

                            // With game content the result is saved. Without it, only the server's
                            // current player is known, and that is compared with the logged
                            // account.
                            if (result.game != null) {
                                Log.v("ServiceNetRefreshGames", "game refresh (have game):" + globalID);
                                // Constructed only for its side effects; the instance is not kept.
                                new AccountDataHandler(ZTSApplication.getContext());

                                // Re-checked because the download is asynchronous and a stop may
                                // have been requested in the meantime. If one was, nothing is
                                // saved, though finalizeDownload below still runs.
                                if (!RefreshGamesManager.preventServiceRunWithStopIfSo()) {
                                    final LocalSaveManager.GameListData gameListData = LocalSaveManager.getLs(ZTSApplication.getContext()).getGameListData(globalID);


                                    final LocalSaveManager ls = LocalSaveManager.getLs(ZTSApplication.getContext());
                                    final boolean r1ServiceYourTurn = result.game.isLoggedPlayerTurn();
                                    // True when the locally stored status already shows the game
                                    // waiting on the player's turn.
                                    final boolean r2IsAlreadyRunning = (gameListData.gameStatus == Game.EGameStatus.WAIT_PLAYER_TURN);
                                    final boolean r3InGameList = ls.isInGameList(globalID);
                                    final boolean r4LatestTurnWasLogged = result.game.isLatestTurnWasLogged();

                                    final String CLOG = "ServiceNetRefreshGames";
                                    Log.e(CLOG, "service:" + true + " logged:" + r1ServiceYourTurn + " ingamelist:" + r3InGameList + " alreadyrunning:" + r2IsAlreadyRunning);

                                    // Only when both flags are on and all four conditions hold is
                                    // the entry merely marked to show as the player's turn,
                                    // without storing the downloaded game. In every other case the
                                    // server version and game are saved and the pending
                                    // new-version entry is deleted.
                                    if ((ActionListManager.IS_ACTION_SAVE_ON_AND_HACK_GAME_DL) && (Defines.IS_ACTION_SAVE_ON && r1ServiceYourTurn && r3InGameList && r2IsAlreadyRunning && r4LatestTurnWasLogged)) {
                                        gameListData.showAsItWereCurrentPlayerTurn = true;
                                        ls.saveGameList();
                                        Log.e(CLOG, "saved as show me as player turn");
                                    } else {
                                        // The list entry takes the server's version before the
                                        // game is saved.
                                        gameListData.uploadVersion = result.newVersion;
                                        LocalSaveManager.saveGameSyncedWithOptions(ZTSApplication.getContext(), LocalSaveManager.ESaveGameOptions.SAVE, null, result.game, null, false, 0);
                                        ls.delGameNewVersion(globalID);
                                    }


                                    Log.v("ServiceNetRefreshGames", "game refresh (saved):" + globalID);
                                }
                                Log.v("ServiceNetRefreshGames", "game refreshed:" + globalID);
                            } else {
                                String logged = (AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()));
                                Log.e("ServiceNetRefreshGames", "game refresh (bef yourturning): logged:" + logged + " currpl:" + result.currentPlayerHavingTheTurn);
                                // With no game content, a notification is shown only on a run that
                                // is not silenced and when the server's current player matches the
                                // logged account.
                                if (!isSilenced) {
                                    if (ZTSPacket.cmpString(result.currentPlayerHavingTheTurn, logged)) {
                                        showNotification(ZTSApplication.getContext(), null);

                                    }
                                }
                            }
                            finalizeDownload(globalID);

                            Log.v("ServiceNetRefreshGames", "game refresh (finalized):" + globalID);

                            return false;
                        }
                    },
                    new LocalSaveManager.OnNetDownloadGameAsyncTaskFinishedListener() {
                        @Override
                        public void OnNetDownloadGameAsyncTaskFinished(LocalSaveManager.NetGameResult result) {
                            result.game = null; // drop the reference
                            result.drawableIntroImage = null;

                            // Called for both the game and no-game outcomes, because this finished
                            // listener is the only place the download path pops the next ID.
                            launchNextIfAny();
                        }
                    }, gameListData.uploadVersion
            );

        }
    }

    /**
     * Notifies for a game whose stored list data says it is the logged player's turn, then saves
     * with the LASTNEWTURN option. Called after both the upload path and the download path.
     */
    public void finalizeDownload(String globalID) {
        Log.v("ServiceNetRefreshGames", "finalizeDownload start:" + globalID);

        LocalSaveManager.GameListData gameListData = LocalSaveManager.getLs(ZTSApplication.getContext()).getGameListData(globalID);
        if (Game.isLoggedPlayerTurn(gameListData.currentPlayerGlobalID, gameListData.gameStatus, gameListData.currentPlayerController)) {
            Log.v("ServiceNetRefreshGames", "finalizeDownload:" + globalID);
            boolean forceNotifFlood = Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_NOTIF_FLOOD, true);
            Log.v("ServiceNetRefreshGames", "finalizeDownload:" + globalID + " force?:" + forceNotifFlood);

            // With the flood preference on (its default is true), every refresh during the
            // player's turn qualifies. With it off, a stored notified version of 7 and an
            // uploadVersion of 7 stay quiet, while an uploadVersion of 8 notifies.
            if (forceNotifFlood || gameListData.lastNewTurnVersionAlreadyNotified != gameListData.uploadVersion) {
                if (!isSilenced)
                    showNotification(ZTSApplication.getContext(), null);
                // This save sits outside the isSilenced check, so it also runs on silent
                // refreshes.
                LocalSaveManager.saveGameSyncedWithOptions(ZTSApplication.getContext(), LocalSaveManager.ESaveGameOptions.LASTNEWTURN, null, null, globalID, false, 0);

            }
        }
    }

    /**
     * Set once by createNotificationChannel on Android O and later. It stays null on older
     * versions, where NotificationCompat ignores the channel.
     */
    public static String CHANNEL_ID;

    /**
     * Overload for callers with no extra message text; a null bet selects the your-turn
     * notification.
     */
    public static void showNotification(Context context, Integer bet) {
        showNotification(context, bet, "");
    }
    public static void showNotification(Context context, Integer bet, String extraText) {
        // Bet and your-turn notifications use different IDs, so one can be active while the other
        // is posted.
        int i = (bet != null ? Defines.NOTIF_BET_ID : Defines.NOTIF_ID);

        NotificationManager notifMan = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // On API 23 and later, an already visible notification with the same ID makes the method
        // return, so repeated refreshes do not re-post it. Older versions always re-post.
        if (Build.VERSION.SDK_INT >= 23) {
            StatusBarNotification[] activeNotifications = notifMan.getActiveNotifications();
            boolean exists = false;
            for (StatusBarNotification notification : activeNotifications) {
                if (notification.getId() == i) {
                    exists = true;
                    break;
                }
            }
            if (exists) {
                return;
            }
        }
        // Reached only when no notification with this ID is active, or on versions without that
        // check.
        ServiceNetRefreshGames.removeNotification(ZTSApplication.getContext());

        CharSequence notificationTitle = Lang.getString("network_notif_your_turn");
        CharSequence notificationMessage = Lang.getString("network_notif_your_turn2") + extraText;

        // A bet replaces both the title and the message with bet texts followed by the bet value,
        // and extraText is dropped.
        if (bet != null) {
            notificationTitle = Lang.getString(R.string.network_notif_bet_received) + bet;
            notificationMessage = Lang.getString(R.string.network_notif_bet_received2) + bet;
        }

        Intent intent = new Intent(context, Defines.splashScreenClass);
        intent.putExtra("isnetworkmode", true);
        // FLAG_UPDATE_CURRENT refreshes the extras of a reused request-code-0 intent. Android 12
        // and later require the mutability flag.
        PendingIntent pIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        // Must run before the builder so that CHANNEL_ID is set on Android O and later.
        createNotificationChannel();

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(notificationTitle)
                .setContentText(notificationMessage)
                .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                .setContentIntent(pIntent)
                .setAutoCancel(true)
                .setOnlyAlertOnce(true);

        // The custom sound is added only when the sound preference is on, which it is by default.
        if (Prefs.getBool(context, SettingsFragment.PREF_KEY_NOTIF_SOUND, true)) {
            Uri soundUri = Uri.parse("android.resource://" + context.getPackageName() + "/" + R.raw.notif_sound);
            builder.setSound(soundUri);
        }

        final Notification notif = builder.build();

        if (bet != null) {
            notifMan.notify(Defines.NOTIF_BET_ID, notif);
        } else {
            notifMan.notify(Defines.NOTIF_ID, notif);
        }
    }
    /**
     * Creates the channel once per process, guarded by CHANNEL_ID being null. Below O, CHANNEL_ID
     * stays null, so every call repeats the version check.
     */
    private static void createNotificationChannel() {
        final Context context = ZTSApplication.getContext();
        if (CHANNEL_ID == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                CharSequence name = Lang.getString(R.string.notif_channel_name);
                String description = Lang.getString(R.string.notif_channel_description);
                int importance = NotificationManager.IMPORTANCE_DEFAULT;
                CHANNEL_ID = context.getPackageName() + "_NOTIF";
                NotificationChannel channel = new NotificationChannel(CHANNEL_ID, name, importance);
                channel.setDescription(description);
                NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }


}
