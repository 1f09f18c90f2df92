/*
 * Android helpers used by activities: debug and crash-report mail, orientation handling for the
 * Google Play Games PC emulator, window-state probes that return short reason codes, a
 * press-shrink effect, a RecyclerView tap and long-press listener, a main-thread freeze logger, a
 * Gson-based object diff, a debuggable-build check and receiver registration with an export flag.
 * ErrorReporterInitAndShow connects the crash reporter to sendDebugMail: when Init returns true,
 * its dialog can mail the crash data through the same path used for manual debug reports.
 */
package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSDialogType;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public class ToolsForAndroid
{

    public static void sendDebugMail(final Activity act, boolean isCrash)
    {

        Toast.makeText(act, Tools.tx("ZTS_Initializing_mail"),Toast.LENGTH_LONG).show();

        // On debuggable builds the body starts with a DEV marker, followed by the debugger data
        // from ZTSPacket.
        String s = "Debug:"+(ToolsForAndroid.isDEVVersion()?"!!DEV VERSION!!": "")+ZTSPacket.popDebuggerData(act,false) ;

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(act);

        // A crash report gets a fixed crash header. Otherwise the bug description stored under
        // key_debug_packet_send1 is placed on top. If that description is empty or still the "<bug
        // description>" default, a line asking the user to describe the problem goes there
        // instead.
        s= isCrash?"Crash report from previous run\n\n"+s:
                ( !"<bug description>".equals(sp.getString("key_debug_packet_send1", "<bug description>")) && !"".equals(sp.getString("key_debug_packet_send1", "<bug description>"))?sp.getString("key_debug_packet_send1", "<bug description>")+"\n\n"+s: "<Please write here in a few words the problem what is to be fixed by the help of this log, thanks!>\n\n"+s);

        final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        // The message/rfc822 type limits the chooser to apps that handle mail.
        emailIntent.setType("message/rfc822");
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[] { "debug-reports@mail.example" });
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, act.getPackageName() + " debug report");
        emailIntent.putExtra(Intent.EXTRA_TEXT, s );

        act.startActivity(Intent.createChooser(emailIntent,Tools.tx("ZTS_Select_email_application")));
    }

    public static boolean ErrorReporterInitAndShow(final Activity act)
    {
        Log.e("ZTS ErrorReporter", "ErrorReporterInitAndShow");

        // Crash reporting stays on unless key_fc_report was stored as false, which the third
        // dialog listener does; the result goes to Init as its enable argument.
        final boolean disabled = !Prefs.getBool(act, "key_fc_report", true);

        boolean b = ZTSPacket.errorReporter.Init(act, !disabled);

        // A true result from Init is what brings up the dialog, and the method returns the same
        // value so the caller knows a dialog is showing.
        if (b)
        {
            Log.e("ZTS ErrorReporter", "showing dilaog - we have error logged.");
            ZTSPacket.ztsDialog(act, ZTSDialogType.Question,  Tools.getTextFromStringID("ZTS_Confirmation"), Tools.getTextFromStringID("ZTS_There_was_a_crash_on"), R.string.ZTS_Never,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // send the crash log by mail
                            sendDebugMail(act, true);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // clear data
                            ZTSPacket.clearCrashData(act);
                        }
                    },
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // do not allow crash check on
                            Prefs.setBool(act, "key_fc_report", false);
                        }
                    },
                    null,-1);
            return true;
        }
        else
        {
            return false;
        }
    }

    public static void forceLandscapeIfOnGooglePlayGamesPC(Activity act) {
        try {
            PackageManager pm = act.getPackageManager();
            // Detection errors are caught below and only logged, which leaves the manifest
            // orientation in place.
            if (pm != null && isGooglePlayOnPCMode(pm)) {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                Log.v("ORIENTATION","GooglePlayGamesPC case: landscape");
            } else {
                Log.v("ORIENTATION","NOT GooglePlayGamesPC case: manifest default");
            }

        } catch (Exception e) {

            Log.e("ORIENTATION","error detecting GooglePlayGamesPC error:");
            e.printStackTrace();
        }
    }

    /**
     * Returns null only when the configured orientation and the root view's shape disagree; every
     * other outcome is a reason code. For example, a landscape configuration with a 1200x800 root
     * gives "o_no_mismatch", while an 800x1200 root gives null. A laid-out root with positive
     * width and zero height counts as landscape.
     */
    public static String isOrientationMismatch(Activity activity, View root) {
        if (root == null) return "o_no_root";
        if (!root.isLaidOut()) return "o_no_laid";
        final int width = root.getWidth();
        final int height = root.getHeight();
        if (width <= 0) return "o_width";

        final boolean isDeviceLandscape =
                activity.getResources().getConfiguration().orientation
                        == Configuration.ORIENTATION_LANDSCAPE;

        final boolean isUiLandscape = width > height;

        return isDeviceLandscape != isUiLandscape ? null : "o_no_mismatch";
    }

    /**
     * Returns a reason code. Codes starting with "fok_" mean a floating or shared window is
     * likely, "f_not" means a full-size window, and the other "f_" codes mean the view could not
     * be measured yet.
     */
    public static String isLikelyInFloatingWindow(Activity act, View root) {

        if (root == null) return "f_no_root";
        if (!root.isLaidOut()) return "f_no_laid";
        if(act==null) return "f_act_null";

        final int width = root.getWidth();
        final int height = root.getHeight();

        if (width<=0 || height<=0) return "f_bad_wh";

        DisplayMetrics dm = new DisplayMetrics();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            act.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
        }
        else                                                {
            act.getWindowManager().getDefaultDisplay().getMetrics(dm);
        }

        int screenWidth = dm.widthPixels;
        int screenHeight = dm.heightPixels;

        // Converts pixels to dp with the system density, so a 600x900 px root at density 2 is
        // 300x450 dp.
        float density = Resources.getSystem().getDisplayMetrics().density;

        float wDp = width / density;
        float hDp = height / density;

        float min = Math.min(wDp, hDp);
        // In that example the smaller side is 300 dp, under 340, so the view counts as small. A
        // 400x410 dp view is small too, because both sides are under 420.
        boolean smallWH = (min < 340f) || (wDp < 420f && hDp < 420f);


        boolean multi = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && act.isInMultiWindowMode());
        boolean pip = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && act.isInPictureInPictureMode());

        // Size is tested before multi-window and picture-in-picture, so a small view in split
        // screen reports "fok_small".
        if (smallWH) return "fok_small"; // smaller than 340 / 420 dp
        if (multi) return "fok_multi"; // there are two visible apps in the same screen
        if (pip) return "fok_inPiP"; // picture-in-picture mode
        return "f_not"; // seems legit not floating
    }

    /**
     * Detects whether the app runs on the Google Play Games PC emulator,
     * using the emulator's system feature flag.
     */
    public static boolean isGooglePlayOnPCMode(PackageManager pm) {
        return pm != null &&
                pm.hasSystemFeature("com.google.android.play.feature.HPE_EXPERIENCE");
    }

    /**
     * Counterpart of forceLandscapeIfOnGooglePlayGamesPC: on the PC emulator the manifest
     * orientation stays, and everywhere else portrait is forced.
     */
    public static void forcePortraitIfNOTOnGooglePlayGamesPC(Activity act) {
        try {
            PackageManager pm = act.getPackageManager();
            if (pm != null && isGooglePlayOnPCMode(pm)) {
                Log.v("ORIENTATION","GooglePlayGamesPC case: manifest default (landsscape for splash)");
            } else {
                act.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                Log.v("ORIENTATION","NON GooglePlayGamesPC case: portrait (for splash)");
            }
        } catch (Exception e) {

            Log.e("ORIENTATION","error detecting GooglePlayGamesPC error:");
            e.printStackTrace();
        }
    }

    public static void onCreateMenuActivity(Activity act) {
        act.requestWindowFeature(Window.FEATURE_NO_TITLE);

    }

    /** Slightly shrinks the view while it is pressed. */
    public static void viewPressEffect(View view) {
        // This replaces any touch listener already set on the view.
        view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        v.animate().scaleX(0.95f).scaleY(0.95f).setDuration(80).start();
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        v.animate().scaleX(1f).scaleY(1f).setDuration(80).start();
                        break;
                }
                // Returning false leaves the event unconsumed, so the view's own click and
                // long-click handling still run.
                return false;
            }
        });
    }

    /**
     * Turns RecyclerView touches into item callbacks. The gesture detector tells a tap from a long
     * press, and the child view under the touch point supplies the view and its adapter position.
     */
    public static class RecyclerItemClickListener implements  RecyclerView.OnItemTouchListener {

        private ToolsForAndroid.RecyclerItemClickListener.OnItemClickListener mListener;

        public interface OnItemClickListener {
            void onItemClick(View view, int position);
            void onLongItemClick(View view, int position);
        }

        GestureDetector mGestureDetector;

        public RecyclerItemClickListener(Context context, final RecyclerView recyclerView, ToolsForAndroid.RecyclerItemClickListener.OnItemClickListener listener) {
            mListener = listener;
            mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
                @Override
                public boolean onSingleTapUp(MotionEvent e) {
                    // Returning true here makes mGestureDetector.onTouchEvent report the tap-up,
                    // and that is the condition onInterceptTouchEvent uses to fire onItemClick.
                    return true;
                }

                @Override
                public void onLongPress(MotionEvent e) {
                    View child = recyclerView.findChildViewUnder(e.getX(), e.getY());
                    if (child != null && mListener != null) {
                        // Long presses are delivered from the detector's callback, not from the
                        // intercept path. getChildAdapterPosition can return
                        // RecyclerView.NO_POSITION (-1) for a child that is being removed, so
                        // listeners should expect that value.
                        mListener.onLongItemClick(child, recyclerView.getChildAdapterPosition(child));
                    }
                }
            });
        }

        @Override public boolean onInterceptTouchEvent(RecyclerView view, MotionEvent e) {
            View childView = view.findChildViewUnder(e.getX(), e.getY());
            // Every event over a child is fed to the detector, so long-press timing is tracked. A
            // reported tap-up is consumed here; events the detector does not report pass on to the
            // RecyclerView.
            if (childView != null && mListener != null && mGestureDetector.onTouchEvent(e)) {
                mListener.onItemClick(childView, view.getChildAdapterPosition(childView));
                return true;
            }
            return false;
        }

        @Override public void onTouchEvent(RecyclerView view, MotionEvent motionEvent) { }

        @Override
        public void onRequestDisallowInterceptTouchEvent(boolean disallowIntercept) {

        }
    }


    /**
     * Logs main thread freezes: a heartbeat on the main looper updates a timestamp
     * every 100 ms, and a checker reports every second when it is too old.
     */
    public static class AnrWatcher {

        /**
         * Heartbeats normally come every 100 ms, so a gap over 2800 ms between them counts as a
         * freeze.
         */
        private static final long ANR_THRESHOLD = 2800;

        private static final Handler handler = new Handler(Looper.getMainLooper());
        private static long lastTick = 0;

        // Check if last tick is more than X sec ago - means freeze
        private static final Runnable checker = new Runnable() {
            @Override
            public void run() {
                long now = SystemClock.uptimeMillis();
                // The checker is posted on the same main looper, so it cannot run during a freeze;
                // it logs the gap's length once the main thread resumes.
                if (now - lastTick > ANR_THRESHOLD) {
                    Log.e("ANR_WATCHER", "DANGEROUS FREEZE detected: " + (now - lastTick) + " ms");
                }
                handler.postDelayed(this, 1000); // check every sec
            }
        };
        // Core idea: update lastTick every 100ms
        private static final Runnable pinger = () -> lastTick = SystemClock.uptimeMillis();

        /**
         * Starts the heartbeat and the freeze checker on the main looper.
         */
        public static void start() {
            // Setting lastTick first stops the first check from reading the initial 0 as a huge
            // gap.
            lastTick = SystemClock.uptimeMillis();

            // Starting the tick heartbeat
            handler.post(new Runnable() {
                @Override
                public void run() {
                    pinger.run();
                    handler.postDelayed(this, 100); // 100ms precision
                }
            });

            handler.postDelayed(checker, 1000);
        }

    }

    /**
     * Ultra-compact comparator for two objects using Gson → JsonTree.
     * Produces detailed path-based diff of primitives.
     * Supports configurable rules for empty-equivalence.
     */
    public static class GsonDiff {


        /** List of difference */
        public static List<String> diff(Object obj1, Object obj2, Options options) {
            // A null object is reported here and still compared: toJsonTree turns it into JSON
            // null, so the other object appears as one difference with an empty path.
            List<String> out = new ArrayList<>();

            if (obj1 == null) out.add("Diff: Object 1 is missing");
            if (obj2 == null) out.add("Diff: Object 2 is missing");

            Gson gson = new Gson();

            JsonElement j1 = gson.toJsonTree(obj1);
            JsonElement j2 = gson.toJsonTree(obj2);

            diffJson(j1, j2, "", out, options);
            return out;
        }

        private static void diffJson(JsonElement a, JsonElement b, String path, List<String> out, Options o)
        {
            // Ignore paths must match the built path exactly, such as "user.address" or
            // "items[2]", and they skip that whole subtree; the root path is the empty string.
            if (o.ignorePaths.contains(path))
                return;

            // Handle missing elements (one side absent)
            if (a == null && b == null)
                return;
            if (a == null) a = JsonNull.INSTANCE;
            if (b == null) b = JsonNull.INSTANCE;

            // Objects
            if (a.isJsonObject() && b.isJsonObject()) {
                JsonObject A = a.getAsJsonObject();
                JsonObject B = b.getAsJsonObject();

                // The TreeSet merges the keys of both sides and sorts them. Output is therefore in
                // alphabetical key order, and a key present on one side only is compared against
                // null.
                Set<String> keys = new TreeSet<>();

                // collect keys from both objects
                for (Map.Entry<String, JsonElement> e : A.entrySet()) keys.add(e.getKey());
                for (Map.Entry<String, JsonElement> e : B.entrySet()) keys.add(e.getKey());

                // Recurse into each key
                for (String key : keys) {
                    String childPath = path.isEmpty() ? key : path + "." + key;
                    JsonElement childA = A.get(key);   // may be null
                    JsonElement childB = B.get(key);   // may be null
                    diffJson(childA, childB, childPath, out, o);
                }
                return;
            }

            // Arrays
            if (a.isJsonArray() && b.isJsonArray()) {
                JsonArray A = a.getAsJsonArray();
                JsonArray B = b.getAsJsonArray();
                // Arrays are compared index by index up to the longer length. For example, under
                // key b, [1,2] against [1] yields "b[1]: 2 → <null>". Reordered elements show up
                // as changes, not moves.
                int max = Math.max(A.size(), B.size());
                for (int i = 0; i < max; i++) {
                    String childPath = path + "[" + i + "]";
                    JsonElement childA = i < A.size() ? A.get(i) : null;
                    JsonElement childB = i < B.size() ? B.get(i) : null;
                    diffJson(childA, childB, childPath, out, o);
                }
                return;
            }

            // Primitives or null or type mismatch
            if (areEqualWithTolerances(a, b, o)) return;

            // For example, {"a":1} against {"a":2} records "a: 1 → 2". An object against an array
            // or a primitive also lands here and is reported as one change of its whole JSON text.
            out.add(path + ": " + safeToString(a) + " → " + safeToString(b));
        }
        /**
         * With the options set, null matches "" or a zero number on either side; without them null
         * matches only null. Two non-null values are equal only when their JSON text matches, so 1
         * and "1" differ.
         */
        private static boolean areEqualWithTolerances(JsonElement a, JsonElement b, Options o) {
            // One of them missing or null
            if (a == null || a.isJsonNull()) {
                if (o.treatNullAndEmptyStringEqual && isEmptyString(b)) return true;
                if (o.treatNullAndZeroEqual && isZeroNumber(b)) return true;
                return b == null || b.isJsonNull();
            }
            if (b == null || b.isJsonNull()) {
                if (o.treatNullAndEmptyStringEqual && isEmptyString(a)) return true;
                if (o.treatNullAndZeroEqual && isZeroNumber(a)) return true;
                return false;
            }

            // compare exact JSON
            return safeToString(a).equals(safeToString(b));
        }
        private static boolean isEmptyString(JsonElement e) {
            return e != null && e.isJsonPrimitive() &&
                    e.getAsJsonPrimitive().isString()
                    && "".equals(e.getAsString());
        }
        /**
         * Only a number whose string form is exactly "0" counts as zero.
         */
        private static boolean isZeroNumber(JsonElement e) {
            return e != null && e.isJsonPrimitive() &&
                    e.getAsJsonPrimitive().isNumber()
                    && "0".equals(e.getAsNumber().toString());
        }


        private static String safeToString(JsonElement e) {
            // Null and missing values both print as "<null>", and strings keep their JSON quotes.
            return e == null || e.isJsonNull() ? "<null>" : e.toString();
        }

        /** Options for diff behavior */
        public static class Options {
            /**
             * Paths to skip, written in the dotted and bracketed form that diffJson builds.
             */
            public Set<String> ignorePaths = new HashSet<>();
            public boolean treatNullAndEmptyStringEqual = false;
            public boolean treatNullAndZeroEqual = false;
        }
    }


    /**
     * Whether the installed app is debuggable, using the application context.
     */
    public static boolean isDEVVersion()
    {
        return isAppDebuggable(ZTSApplication.getContext());
    }

    /** Whether the installed app is debuggable, using the given context. */
    public static boolean isDEVVersion(Context context)
    {
        return isAppDebuggable(context);
    }

    static public boolean isAppDebuggable(@NonNull Context context) {
        int appFlags = context.getApplicationInfo().flags;

        // The local constant is tested as a bit of ApplicationInfo.flags; when that bit is set,
        // the app counts as debuggable and isDEVVersion returns true.
        int FLAG_DEBUGGABLE = 2;

        return (appFlags & FLAG_DEBUGGABLE) != 0;
    }

    /** Registers a receiver that is not exported to other apps. */
    public static void registerReceiverInternal(Context c,
                                                BroadcastReceiver b,
                                                IntentFilter i)
    {
        // The overload taking an export flag is used from API 26 on; older releases register the
        // receiver without a flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            c.registerReceiver(b, i, Context.RECEIVER_NOT_EXPORTED);
        else
            c.registerReceiver(b, i);
    }

    /** Registers a receiver that is exported to other apps. */
    public static void registerReceiverExternal(Context c,
                                                BroadcastReceiver b,
                                                IntentFilter i)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            c.registerReceiver(b, i, Context.RECEIVER_EXPORTED);
        else
            c.registerReceiver(b, i);
    }

}
