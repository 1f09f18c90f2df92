/*
 * Schedules and stops background game refreshing through WorkManager. startBgRefreshGames first
 * drops a stale work ID. It then optionally runs a silent full refresh (HEAVY_NOW) or a quick
 * your-turn check (LIGHT_NOW), or both, and finally enqueues a unique periodic RefreshGameWorker
 * if none is tracked. The static workRequestId is the only record of the scheduled work.
 * preventServiceRunWithStopIfSo, which RefreshGames calls throughout a run, cancels that work and
 * clears the ID whenever GameForm.preventServiceRun is set.
 */
package com.tellevan.strategylibrary.background;

import android.util.Log;

import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import com.google.common.util.concurrent.ListenableFuture;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.messaging.notif.NotificationManager;

import java.util.Arrays;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class RefreshGamesManager {
    /**
     * Evaluated when the class loads, so the application context must already exist the first time
     * this class is used.
     */
    public static String C_WORK_NAME = ZTSApplication.getContext().getPackageName() + "PERWRK";

    public static final boolean IS_OLD_SERVICE_MODE = false;
    public static final boolean IS_IF_NEW_SERVICE_MODE_QUICK_QUERY = true;

    /**
     * ONLY_JOB matches neither check in startBgRefreshGames, so passing it alone only validates
     * and schedules the periodic work.
     */
    public enum ERefreshMode {
        LIGHT_NOW,
        HEAVY_NOW,
        ONLY_JOB,

    }

    /**
     * Held only in memory: after a process restart it is null, so the next start cancels all work
     * and schedules it afresh.
     */
    static UUID workRequestId;

    public static void startBgRefreshGames(ERefreshMode... modes) {
        if (preventServiceRunWithStopIfSo()) {
            return;
        }
        Log.e("RefreshGamesBg", "Start. immediate?" + modes);

        // Must run before createWorkIfNotExists so that a request which is no longer live gets
        // recreated instead of being treated as still running.
        clearWorkIDIfInvalid();

        handleImmediateRun(Arrays.asList(modes).contains(ERefreshMode.HEAVY_NOW));
        if (Arrays.asList(modes).contains(ERefreshMode.LIGHT_NOW)) {
            NotificationManager.notifyIfYourTurn();

        }

        createWorkIfNotExists();
    }

    private static void createWorkIfNotExists() {
        WorkManager workMan = WorkManager.getInstance();

        // RECURRING WORK IF NO WORK ALREADY RUNNING
        if (workRequestId == null) {
            Log.e("RefreshGamesBg", "creating new");
            // Cancels every WorkManager request of the app, not only this one. REPLACE below also
            // replaces any work already queued under C_WORK_NAME.
            workMan.cancelAllWork();

            // WorkManager raises periods below its 15-minute minimum to 15 minutes.
            PeriodicWorkRequest notifWork = new PeriodicWorkRequest.Builder(RefreshGameWorker.class, Defines.URL_GET_YOUR_TURN_INTERVAL_MINUTES, TimeUnit.MINUTES).build();
            workRequestId = notifWork.getId();

            workMan.enqueueUniquePeriodicWork(C_WORK_NAME, ExistingPeriodicWorkPolicy.REPLACE, notifWork);

            Log.e("RefreshGamesBg", "created v2 and runs in 15mins:" + workRequestId);
        }
    }

    private static void handleImmediateRun(boolean immediate) {
        // IMMEDIATE RUN NOW
        if (immediate) {
            Log.e("RefreshGamesBg", "manual start");

            new RefreshGames(true).startLoadingGames();

        }
    }

    private static void clearWorkIDIfInvalid() {
        if (workRequestId != null) {
            WorkManager workMan = WorkManager.getInstance();
            ListenableFuture<WorkInfo> work = workMan.getWorkInfoById(workRequestId);

            // A null or cancelled future only forgets the ID; no work is cancelled on this branch.
            if (work == null || work.isCancelled()) {
                Log.e("RefreshGamesBg", "stopping on wrong status: null or cancelled");
                workRequestId = null;
            } else {
                try {
                    // get() blocks the calling thread until WorkManager answers. If no WorkInfo
                    // comes back, getState throws, and the catch stops the work.
                    WorkInfo workInfo = work.get();
                    WorkInfo.State state = workInfo.getState();
                    Log.e("RefreshGamesBg", "checking if wrong status:" + state.toString());
                    // Only ENQUEUED and RUNNING count as live. Any other state cancels the work
                    // and clears the ID, so the request is recreated.
                    if ((state != WorkInfo.State.ENQUEUED) && (state != WorkInfo.State.RUNNING)) {
                        Log.e("RefreshGamesBg", "stopping on wrong status:" + state.toString());

                        stopWorkRun();
                    }
                } catch (Exception e) {
                    Log.e("RefreshGamesBg", "getting work state exception:" + Log.getStackTraceString(e));
                    stopWorkRun();
                }
            }
        }
    }

    /**
     * Reading the GameForm flag also cancels the scheduled work when the flag is set, so callers
     * that only check it still stop the periodic job.
     */
    public static boolean preventServiceRunWithStopIfSo() {
        final boolean ret = GameForm.preventServiceRun;
        if (ret) {
            stopWorkRun();
        }
        return ret;
    }

    /**
     * Does nothing when no ID is tracked. Otherwise it cancels the request and then all of the
     * app's work, and clears the ID so that the next start recreates it.
     */
    public static void stopWorkRun() {
        if (workRequestId != null) {
            Log.e("RefreshGamesBg", "work stopping: " + workRequestId);
            WorkManager.getInstance().cancelWorkById(workRequestId);
            WorkManager.getInstance().cancelAllWork();
            workRequestId = null;
        }
    }
}
