/*
 * Runs the background refresh of network games for the logged player. StartService or
 * timingService start the service, and timingService also sets a repeating alarm; onStartCommand
 * pushes the ids from the filtered local game list onto the shared refreshStack, and
 * launchNextIfAny pops one id at a time. For each id, refreshNetworkGame tries an upload first and
 * falls back to a download; the upload listener, or the download's finished listener when a
 * service was passed, calls launchNextIfAny again, so games are handled one after another until
 * the stack is empty and the service stops itself. GameForm.preventServiceRun is checked at
 * several steps and stops the service when set.
 */
package com.tellevan.strategylibrary;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSSyncStack;
import com.tellevan.strategylibrary.background.RefreshGames;
import com.tellevan.strategylibrary.files.FileManager;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Calendar;
import java.util.EmptyStackException;

public class ServiceNetRefreshGames extends Service {

    /**
     * Static, so ids queued by one onStartCommand outlive the service instance; onStartCommand
     * fills it and launchNextIfAny drains it one id per step.
     */
    static public ZTSSyncStack<String> refreshStack = new ZTSSyncStack<String>();

    /**
     * Starts the service with an intent
     *
     * @param context
     *            Context
     */
    public static void StartService(Context context) {
        // Modded installs return here, so neither the service nor its alarm is ever started.
        if (FileManager.isModded()) return;
        Log.v("ServiceNetRefreshGames", "starter");
        Intent intent = new Intent(context, ServiceNetRefreshGames.class);
        intent.setPackage(context.getPackageName());
        // Same action string that timingService puts on the alarm intent.
        intent.setAction(context.getPackageName() + ".GAME_REFRESH_ACTION");

        // startService can throw IllegalStateException when the app may not start a service from
        // its current state; the attempt is then dropped with no retry.
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
        }
    }

    /**
     * Starts the service now and schedules it with a timer
     *
     * @param context
     *            Context
     */
    public static void timingService(Context context) {
        if (FileManager.isModded()) return;
        Calendar cal = Calendar.getInstance();

        // call the service immediately
        Intent intent = new Intent(context, ServiceNetRefreshGames.class);
        try {
            context.startService(intent);
        } catch (IllegalStateException e) {
        }

        Intent intentStart = new Intent(context, ServiceNetRefreshGames.class);
        intentStart.setPackage(context.getPackageName());
        String actionName = context.getPackageName() + ".GAME_REFRESH_ACTION";
        intentStart.setAction(actionName);

        Log.e("AOSactionname", actionName);
        // Request code 0 with an equal intent yields the same PendingIntent each call, so calling
        // timingService again replaces the alarm instead of adding another.
        PendingIntent pintent = PendingIntent.getService(context, 0, intentStart, PendingIntent.FLAG_IMMUTABLE);

        // 1000 * 60 * 5 = 300000 ms to the first run and 1000 * 60 * 15 = 900000 ms between runs;
        // RTC alarms do not wake a sleeping device.
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // first run after 5 minutes, then repeating every 15 minutes
        alarm.setRepeating(AlarmManager.RTC, cal.getTimeInMillis() + (1000 * 60 * 5), 1000 * 60 * 15, pintent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    @Override
    public void onCreate() {
        Log.v("ServiceNetRefreshGamesO", "created");
        super.onCreate();
    }

   /**
    * START_NOT_STICKY keeps the system from recreating the service after it is killed; the
    * repeating alarm starts it again later.
    */
   @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // here starts the game downloading process

        Log.v("ServiceNetRefreshGamesO", "onstart command");
        if (preventServiceRunWithStopIfSo()) return START_NOT_STICKY;

        // Defines and the cached logged user are set up before the game list is read and before
        // any download callback uses them.
        Game.callReinitializer(this, Game.EReinitializeType.DEFINES);
        Game.cacheLoggedUser(this);
        for (String globalID : LocalSaveManager.getLs(this).getFileteredGameList(true, null, false)) {
            // Checked inside the loop so a stop request cuts queueing short; ids already pushed
            // stay on the stack for the next start.
            if (preventServiceRunWithStopIfSo()) break;

            refreshStack.pushIfNotThere(globalID);
        }

        // Starts the chain; each finished upload or download calls launchNextIfAny again until the
        // stack is empty.
        launchNextIfAny();

        return START_NOT_STICKY;
    }

    /**
     * Reads the stop flag and calls stopSelf when it is set; the return value lets callers bail
     * out of the current step.
     */
    private boolean preventServiceRunWithStopIfSo() {
        boolean ret = GameForm.preventServiceRun;
        if (ret) stopSelf();
        return ret;
    }

    /**
     * Only logs; onStartCommand does the work.
     */
    @Override
    public void onStart(Intent intent, int startId) {
        Log.v("ServiceNetRefreshGamesO", "onstart");
    }

    /**
     * Refreshes the next game from the stack, stops the service if there's none left
     */
    public void launchNextIfAny() {
        if (preventServiceRunWithStopIfSo()) return;

        // Before each game, a logged-in player's account data that is marked dirty is sent to the
        // server.
        if (AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext()) != null && AccountDataHandler.isDirty()) {
            AccountDataHandler.netSaveAccountToServer(null, null);
         }

          try {
            // An empty stack throws EmptyStackException, which is the normal end of the chain and
            // stops the service.
            String nextGlobalGameIDToDownload = refreshStack.pop();
            refreshNetworkGame(nextGlobalGameIDToDownload, false);
        } catch (EmptyStackException e) {
            stopSelf();
        }
    }

    public void refreshNetworkGame(String globalID, boolean isForceDowload) {
        Log.v("ServiceNetRefreshGamesO", "game:" + globalID);
        final String globalGameIDToDownload = globalID;
        // netSendGameToServerIfNeeded returns whether an upload was started; in that case its
        // listener finalizes this id and moves on to the next one, so no download is made for it.
        boolean workStartedUploadGame = LocalSaveManager.getLs(this).netSendGameToServerIfNeeded(this, globalGameIDToDownload, new LocalSaveManager.OnNetSendGameToServerAttemptListener() {
            @Override
            public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt eNetUploadGameReslt) {
                finalizeDownload(globalGameIDToDownload);
                launchNextIfAny();
            }
        }, true, false);

        if(!workStartedUploadGame){
            downloadOneGame(globalGameIDToDownload, this);
        }
    }

    /**
     * Called with the service to continue the refresh chain, or with null from elsewhere, in which
     * case the application context is used and no next game is launched afterwards.
     */
    public static void downloadOneGame(final String globalGameIDToDownload, final ServiceNetRefreshGames serviceIfCalledFromThere) {
        Context context;
        if (serviceIfCalledFromThere == null) {
            context = ZTSApplication.getContext();
        }
        else {
            context = serviceIfCalledFromThere;
        }
        final Context finalContext = context;

        // Read before the request so its uploadVersion can be passed as the last argument of
        // startNetDownloadGame.
        LocalSaveManager.GameListData gldat = LocalSaveManager.getLs(context).getGameListData(globalGameIDToDownload);

        String globalGameID = null;
        try {
            // Encoded as UTF-8 so characters reserved in a query string survive in the id
            // parameter.
            globalGameID = URLEncoder.encode(globalGameIDToDownload, "UTF-8");
        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        }
        Log.v("ServiceNetRefreshGamesO", "game to refresh:" + globalGameIDToDownload);

        String uploadURL = Defines.URL_GET_NETWORK_GAME + "?project=" + Defines.APP_PREFIX + "&id=" + globalGameID;
        // The status URL is the download URL plus spc=STATUS.
        String statusUploadURL = uploadURL + "&spc=STATUS";

        // async in bg
        LocalSaveManager.getLs(context).startNetDownloadGame(context, globalGameIDToDownload, uploadURL, statusUploadURL, new LocalSaveManager.OnNetDownloadGameAsyncTaskLastStepListener() {
            @Override
            public boolean OnNetDownloadGameAsyncTaskLastStep(LocalSaveManager.NetGameResult netGameResult) {
                Log.v("ServiceNetRefreshGamesO", "game refresh:" + globalGameIDToDownload);

                if (netGameResult.game != null) {
                    Log.v("ServiceNetRefreshGamesO", "game refresh (have game):" + globalGameIDToDownload);
                    // A bet already paid, as stored in the account data, replaces the downloaded
                    // bet when it is above 0.
                    int paid = new AccountDataHandler(finalContext).getAccountData().readPaidBet(netGameResult.game.globalGameID);
                    if (paid > 0) {
                        netGameResult.game.bet = paid;
                    }

                    // The game is saved when called from outside the service, or when the service
                    // has not been told to stop; a stop request therefore discards the downloaded
                    // game.
                    if (serviceIfCalledFromThere == null || !serviceIfCalledFromThere.preventServiceRunWithStopIfSo()) {
                        // The new version is stored as uploadVersion before saving, so
                        // finalizeDownload compares the notified version against it.
                        LocalSaveManager.getLs(finalContext).getGameListData(globalGameIDToDownload).uploadVersion = netGameResult.newVersion;
                        LocalSaveManager.saveGameSyncedWithOptions(finalContext, LocalSaveManager.ESaveGameOptions.SAVE, null, netGameResult.game, null, false, 0);
                        Log.v("ServiceNetRefreshGamesO", "game refresh (saved):" + globalGameIDToDownload);
                    }
                    Log.v("ServiceNetRefreshGamesO", "game refreshed:" + globalGameIDToDownload);
                }
                else {
                    // With no game in the result, the turn holder reported by the server is
                    // compared with the logged player, and a notification is shown when they
                    // match.
                    String loggedPlayerGlobalID = AccountDataHandler.getLoggedPlayerGlobalID(ZTSApplication.getContext());
                    Log.e("ServiceNetRefreshGamesO", "game refresh (bef yourturning): logged:" + loggedPlayerGlobalID + " currpl:" + netGameResult.currentPlayerHavingTheTurn);
                    if (ZTSPacket.cmpString(netGameResult.currentPlayerHavingTheTurn, loggedPlayerGlobalID)) {
                        showNotification(finalContext, null);
                    }
                }
                // Runs in both branches, so the stored list data is checked for a your-turn
                // notification even when no game came back.
                finalizeDownload(globalGameIDToDownload);
                Log.v("ServiceNetRefreshGamesO", "game refresh (finalized):" + globalGameIDToDownload);
                return false;
            }
        }, new LocalSaveManager.OnNetDownloadGameAsyncTaskFinishedListener() {
            @Override
            public void OnNetDownloadGameAsyncTaskFinished(LocalSaveManager.NetGameResult netGameResult) {
                    // Drops the game and image references from the result once the last step has
                    // used them.
                    netGameResult.game = null;
                    netGameResult.drawableIntroImage = null;

                if (serviceIfCalledFromThere != null) {
                    serviceIfCalledFromThere.launchNextIfAny();
                }
            }
        }, gldat.uploadVersion);
    }

    /**
     * Cancels every notification this app has posted, not only your-turn ones.
     */
    public static void removeNotification(Context context) {
        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .cancelAll();
    }

    private static void setChannel(NotificationManager notificationManager) {
        int importance = NotificationManager.IMPORTANCE_DEFAULT;

        String channelID = Defines.APP_PREFIX + "yourturnID";
        String channelName = Defines.APP_PREFIX + " Your Turn";
        // Channels exist only from Android O; the channel is created once and later calls find it
        // and skip creation.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && notificationManager.getNotificationChannel(channelID) == null) {
            NotificationChannel mChannel = new NotificationChannel(channelID, channelName, importance);
            notificationManager.createNotificationChannel(mChannel);
        }
    }

    private static String getChannelID() {
        return Defines.APP_PREFIX + "yourturnID";
    }

    public static void showNotification(Context context, Integer titleFormatDrawableSelector) {
        RefreshGames.showNotification(context, titleFormatDrawableSelector);
    }

    /**
     * Works from the stored list data for the id rather than the downloaded game, and only
     * notifies when that data says the logged player is to move.
     */
    public static void finalizeDownload(String globalID) {
        Log.v("ServiceNetRefreshGamesO", "finalizeDownload start:" + globalID);
        Context context = ZTSApplication.getContext();
        LocalSaveManager.GameListData gameData = LocalSaveManager.getLs(context).getGameListData(globalID);
        if (Game.isLoggedPlayerTurn(gameData.currentPlayerGlobalID, gameData.gameStatus, gameData.currentPlayerController)) {
            Log.v("ServiceNetRefreshGamesO", "finalizeDownload:" + globalID);

            // The flood preference defaults to true, so by default every refresh of a game on the
            // player's turn shows a notification.
            boolean force = Prefs.getBool(context, SettingsFragment.PREF_KEY_NOTIF_FLOOD, true);
            // display pop-up for yourturn if forced or if it's a different version from the last pop-up shown ...
            Log.v("ServiceNetRefreshGamesO", "finalizeDownload:" + globalID + " force?:" + force);
            // With flood off, a game last notified at version 3 and now at uploadVersion 4
            // notifies again, while equal versions do not; a LASTNEWTURN save for this id follows
            // each notification.
            if (force || gameData.lastNewTurnVersionAlreadyNotified != gameData.uploadVersion) {
                showNotification(context, null);
                LocalSaveManager.saveGameSyncedWithOptions(context, LocalSaveManager.ESaveGameOptions.LASTNEWTURN, null, null, globalID, false, 0);
            }
        }
    }
    }
