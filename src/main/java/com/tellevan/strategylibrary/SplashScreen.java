/*
 * Runs the splash activity that slides in a logo and shows loading progress while two background
 * tasks prepare game data, then opens MainMenu. onStart launches PrefetchData once; it loads
 * constants, defaults and account data, creates the shared GameForm engine if there is none, and
 * starts PrefetchData2 so resource sequence 1_2 runs alongside sequence 1_1. A one-second timer
 * and both tasks each report to iAmReady, which moves on only after all three have reported.
 * Progress callbacks update the progress text and may rotate in a hint.
 */
package com.tellevan.strategylibrary;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Slide;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.strategylibrary.core.ActivityLocalized;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Defines.Hint;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;

import org.andengine.engine.Engine;

public class SplashScreen extends ActivityLocalized {

    /**
     * Minimum splash time in milliseconds; the TIMER signal is posted this long after onCreate.
     */
    private static int SPLASH_TIME_OUT = 1000;
    /**
     * Makes sure the loading tasks start only once per activity instance, even if onStart runs
     * again after the activity was stopped.
     */
    private boolean threadsInitiated = false;

    /**
     * Names the three gates that must each report to iAmReady before the menu opens.
     */
    public enum EWaitTo {
        TIMER, ASYNC1, ASYNC2
    }

    /**
     * The first hint waits this long after startTime; every later hint waits
     * C_HINTS_INTERVAL_MILLIS after the previous one.
     */
    final public static int C_HINTS_FIRST_TIME_INTERVAL_MILLIS = 3000;
    final public static int C_HINTS_INTERVAL_MILLIS = 12000;
    /**
     * Prefix put before progress messages: "MODDED:" or "MODDED(SLOW):" from the FileManager
     * checks, otherwise empty. It is set in onCreate, before onStart starts the tasks that read
     * it.
     */
    static String modded;

    boolean isTimerReady = false;
    boolean isAsyncReady = false;
    boolean isAsync2Ready = false;

    /**
     * Static pool of hints not yet shown. Each shown hint is removed, and the pool refills from
     * Defines.hints once it is empty, so no hint repeats until all have appeared.
     */
    static ArrayList<Hint> waitingHints;
    /**
     * Zero means no hint has been shown yet, which selects the first-hint interval.
     */
    static long lastHintTime = 0;

    static long startTime;

    /**
     * Called on every progress callback, often from a background thread, and rate-limited by the
     * elapsed-time check below.
     */
    private void showHint() {

        if (waitingHints == null || waitingHints.size() == 0) {
            waitingHints = new ArrayList<>();
            waitingHints.addAll(Defines.hints);
        }

        long now = System.currentTimeMillis();
        long timeToCheck = 0;
        long lastTime = lastHintTime;

        // the first hint is measured from the start of the splash screen
        if (lastTime == 0) {
            timeToCheck = C_HINTS_FIRST_TIME_INTERVAL_MILLIS;
            lastTime = startTime;
        } else {
            timeToCheck = C_HINTS_INTERVAL_MILLIS;
        }

        // Example: startTime 10000 and a call at 12500 gives 2500 <= 3000, so it returns. A call
        // at 13100 shows a hint and sets lastHintTime to 13100, so the next hint can only appear
        // after 25100. lastTime <= 0 covers a startTime that was never set.
        if (lastTime <= 0 || (now - lastTime) <= timeToCheck)
            return;

        // fell enough time:

        lastHintTime = now;

        Hint hint = null;
        if (waitingHints.size() > 0) {
            // Picks at random from an array copy; removing the pick from the pool stops it from
            // repeating.
            hint = (Hint) ZTSRandomize.arrayGetRandom(waitingHints.toArray());
            try {
                waitingHints.remove(hint);
            } catch (Exception ex) {
            }
        } else
            return;

        showHintToast(hint);

    }

    private void showHintToast(final Hint hint) {

        // Posted to the UI thread because showHint is reached from loading threads.
        runOnUiThread(new Runnable() {
            public void run() {

                ZTSApplication.getContext();

                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.RIGHT);
                // Animates the text change, and the first switch to visible, as a slide from the
                // right edge.
                TransitionManager.beginDelayedTransition(viewGroup, slide);
                if (txHint.getVisibility()==View.GONE) txHint.setVisibility(View.VISIBLE);

                txHint.setText(Lang.getString(hint.textID));
            }
        });

    }

    /**
     * Reached from the main thread (timer, onPostExecute) and also from the loading thread.
     * Locking on the activity lets each flag be set only once, so a repeated signal returns early
     * and MainMenu is launched at most once.
     */
    private void iAmReady(EWaitTo waitTo) {
        synchronized (this) {
            if (waitTo == EWaitTo.TIMER) {
                if (isTimerReady)
                    return;
                else
                    isTimerReady = true;
            } else if (waitTo == EWaitTo.ASYNC1) {
                if (isAsyncReady)
                    return;
                else
                    isAsyncReady = true;
            } else {
                if (isAsync2Ready)
                    return;
                else
                    isAsync2Ready = true;
            }

            // All three gates are done. Sequence 2 runs here, on whichever thread delivered the
            // last signal, before MainMenu starts.
            if (isTimerReady && isAsyncReady && isAsync2Ready) {
                // the timer and both loading threads are finished.
                GameForm.resourcesLoadSequence2(getAssets());

                Log.v("setOnBuildableClkLst",
                        "TIMER + ASYNC is ready");

                Intent i = new Intent(SplashScreen.this, MainMenu.class);
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Forwards any extras this activity was launched with to MainMenu unchanged.
                Bundle extras = getIntent().getExtras();
                if (extras != null)
                    i.putExtras(extras);

                startActivity(i);

                // Finishing removes the splash screen, so Back from the menu does not return to
                // it.
                SplashScreen.this.finish();
            }
        }
    }

    TextView txProgress,txHint;
    ViewGroup viewGroup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Registration state is kept in ZTSApplication, so the callback is added only once across
        // splash instances.
        if (!ZTSApplication.getInstance().hasEarlyCallbackRegistered()) {
            ZTSApplication.getInstance().registerEarlyCallback(new Application.MenuRotationCallback());
        }

        // Installs a listener that only logs the trim level, and only if no listener is set yet.
        if (ZTSApplication.onTrimMemoryListener==null)
            ZTSApplication.onTrimMemoryListener = new ZTSApplication.IOnTrimMemoryListener() {
                @Override
                public void onTrimMemory(int level) {
                    Log.e("onTrimMemory","level:" + level);
                }
            };



        setContentView(R.layout.activity_splash);

        // The content root is the scene root for the logo and hint slide transitions.
        viewGroup = (ViewGroup) findViewById(android.R.id.content);
        txProgress = (TextView) findViewById(R.id.txtLoadProgress);
        txHint = (TextView) findViewById(R.id.txHint);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                iAmReady(EWaitTo.TIMER);
            }
        }, SPLASH_TIME_OUT);

        // A URI-based check below replaces this prefix when it matches.
        modded = FileManager.isModded() ? "MODDED:" : "";

        if (FileManager.isModdedByURI())
            modded = "MODDED(SLOW):";

        // Set before onStart launches the tasks. showHint and sequence 1_2 read this field, while
        // sequence 1_1 gets a timestamp that PrefetchData takes itself.
        startTime = System.currentTimeMillis();

        // Posting with a 1 ms delay runs showLogo after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                showLogo();
            }
        }, 1);
    }

    private void showLogo() {
        runOnUiThread(new Runnable() {
            public void run() {

                ImageView imgLogo = (ImageView) SplashScreen.this.findViewById(R.id.imgLogo);

                // The logo slides in from the top edge over 500 ms when it becomes visible.
                Slide slide = new Slide();
                slide.setSlideEdge(Gravity.TOP);
                slide.setDuration(500L);

                Log.e("TRANSITION","started over lollypop");

                TransitionManager.beginDelayedTransition(viewGroup, slide);

                imgLogo.setVisibility(View.VISIBLE);
            }
        });
    }

    @Override
    protected void onStart() {
        super.onStart();

        if (!threadsInitiated) {
            threadsInitiated =true;
            Log.e("INIT", "onStart: starting splash background threads");
            startBackgroundThreads();
        }
    }

    private void startBackgroundThreads() {
        PrefetchData prefetchData = new PrefetchData();
        // THREAD_POOL_EXECUTOR lets PrefetchData2 run at the same time as this task instead of
        // queueing behind it on the serial executor.
        prefetchData.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class PrefetchData extends
            AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The second task is started through the UI thread, while this task continues with
         * sequence 1_1.
         */
        private void async2Call() {
            runOnUiThread(new Runnable() {
                public void run() {
                    new PrefetchData2().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            });
        }

        @Override
        protected Void doInBackground(Void... arg0) {

            // A local timestamp that hides the static startTime within this method.
            long startTime;

            startTime = System.currentTimeMillis();

            text("Loading data");

            // INITIALIZE CONSTANTS FILLER:
            ZTSConstantsFiller.init();

            // INITIALIZE DEFAULTS:
            Game.callReinitializer(ZTSApplication.getContext(), Game.EReinitializeType.DEFINES, false);

            // check the preferred app version in the background
            Application.getPreferredAppVersionInBackgroundIfNeeded(false);

            text("Loading data.");

            // prepare the account data handler and load the account data
            AccountDataHandler accountDataHandler = new AccountDataHandler(SplashScreen.this);
            text("Loading account.. .");
            // Account loading reports progress with no prefix.
            accountDataHandler.getAccountData(SplashScreen.this
                    .getOnLoadProgressListener(""));
            text("Loading data.. ..");

            // load resources
            text("Loading data...");

            if (GameForm.staticEngine !=null && !GameForm.isResourceCacheOk())    {
                GameForm.resourceCacheDestroy(true);
            }

            text("Loading data....");

            // With no existing engine, the engine is built and sequence 0 runs first. Then 1_2 is
            // started in parallel with 1_1, and 1_2 reports ASYNC2 when it ends.
            if (GameForm.staticEngine == null) {

                text(R.string.splash_game_loading_engine);
                GameForm.staticEngine = new Engine( GameForm.getEngineOptions(SplashScreen.this));

                GameForm.OnLoadProgressListener onGameLoadProgressListener = SplashScreen.this
                        .getOnLoadProgressListener(modded);

                GameForm.resourcesLoadSequence0(SplashScreen.this,
                        onGameLoadProgressListener);

                // sequence 1_2 runs in a second thread
                async2Call();

                GameForm.resourcesLoadSequence1_1(
                        SplashScreen.this, onGameLoadProgressListener, startTime);

            } else {
                // With an existing engine, PrefetchData2 never starts, so ASYNC2 is signalled here
                // from the background thread or the splash would never end.
                iAmReady(EWaitTo.ASYNC2);// async2 is ready too..
            }

            RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Runs on the UI thread after all the loading in doInBackground, including sequence
            // 1_1, has returned.
            iAmReady(EWaitTo.ASYNC1);
        }
    }

    private class PrefetchData2 extends
            AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... arg0) {

            GameForm.resourcesLoadSequence1_2(SplashScreen.this, getOnLoadProgressListener(modded), startTime);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Reports the second gate once sequence 1_2 has finished.
            iAmReady(EWaitTo.ASYNC2);
        }
    }


    /**
     * Can be called from any thread; the update is posted to the UI thread because txProgress is a
     * view.
     */
    public void text(final String str) {
        runOnUiThread(new Runnable() {
            public void run() {
                txProgress.setText(str);
            }
        });
    }

    public void text(final int stringResId) {
        runOnUiThread(new Runnable() {
            public void run() {
                txProgress.setText(stringResId);
            }
        });
    }

    /**
     * Each callback first gives showHint a chance to rotate the hint, then shows the message with
     * the given prefix and logs it.
     */
    private GameForm.OnLoadProgressListener getOnLoadProgressListener(final String prefix) {
        return new GameForm.OnLoadProgressListener() {

            @Override
            public void onLoadProgress(String msg) {

                showHint();

                text(prefix + msg);
                Log.e("Load Time", prefix + msg);

            }

            @Override
            public void onLoadProgress(int stringResID) {

                showHint();

                // The resource ID is resolved through Lang rather than the view's own resources.
                String msg =prefix +  Lang.getString(stringResID) ;
                text(msg);
                Log.e("Load Time", prefix + msg);
            }
        };
    }


}
