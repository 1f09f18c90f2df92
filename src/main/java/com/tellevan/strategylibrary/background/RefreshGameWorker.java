/*
 * Runs as the periodic WorkManager job: each run asks the notification manager to check whether it
 * is the logged player's turn, then always reports success.
 */
package com.tellevan.strategylibrary.background;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.tellevan.strategylibrary.messaging.notif.NotificationManager;

public class RefreshGameWorker extends Worker {
    RefreshGames refreshGame;

    public RefreshGameWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
        refreshGame = new RefreshGames(false);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Log.e("RefreshGamesBg", "New mode starting");

        NotificationManager.notifyIfYourTurn();

        Log.e("RefreshGamesBg", "sending success");

        // Returning success lets WorkManager run this periodic request again at its next interval,
        // whether or not a notification was shown.
        return ListenableWorker.Result.success();
    }


}
