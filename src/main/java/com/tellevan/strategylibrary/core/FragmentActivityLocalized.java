/*
 * Locale-constrained activity base that also holds the static window helpers that put the app into
 * full-screen mode. onCreate, and every regain of focus, call hideSystemBars, which delegates to
 * hideSystemBarsOnWindow. The three other static hide variants are not reached from these
 * lifecycle methods. Every Context or Configuration reaching attachBaseContext,
 * createConfigurationContext or onConfigurationChanged is first passed through
 * Tools.constrainConfigurationLocale.
 */
package com.tellevan.strategylibrary.core;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.FragmentActivity;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.SettingsFragment;

public class FragmentActivityLocalized extends FragmentActivity {

     @Override
     protected void onCreate(Bundle savedInstanceState) {
          super.onCreate(savedInstanceState);
          Log.e("NAVBAR", "hiding!");

          ToolsForAndroid.onCreateMenuActivity(FragmentActivityLocalized.this);

          hideSystemBars(this);
     }

     @Override
     public void onWindowFocusChanged(boolean hasFocus) {
          super.onWindowFocusChanged(hasFocus);
          if (hasFocus) {
               hideSystemBars(this);
          }
     }

     /**
      * Takes the activity's current window, so call it after the window exists, for example from
      * onCreate or onWindowFocusChanged.
      */
     public static void hideSystemBars(Activity activity) {
          hideSystemBarsOnWindow(activity.getWindow());
     }

     public static void hideSystemBarsOnWindow(final Window window) {
          // Any exception from these steps is caught and ignored, so the caller sees no failure
          // and the window may be left partly configured.
          try {
               final View decorView = window.getDecorView();

               // With decor fitting turned off, content lays out under the system bars. Together
               // with FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS and a transparent navigation bar colour,
               // the app content shows through the navigation bar area.
               WindowCompat.setDecorFitsSystemWindows(window, false);
               window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
               window.setNavigationBarColor(Color.TRANSPARENT);

               WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
               // Only the status bar is hidden here; the navigation bar stays but is transparent.
               if (controller != null) {
                    controller.hide(WindowInsetsCompat.Type.statusBars());
                    // With this behaviour, an edge swipe shows the bars temporarily and they hide
                    // again by themselves.
                    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
               }
          } catch (Exception ez) {}
     }

    /**
     * Sets up edge-to-edge drawing with a transparent navigation bar. On API 34 and later it turns
     * off the system's contrast scrim behind that bar. On API 28 and later it asks for layout into
     * the short-edge display cutout.
     */
    public static void hideSystemBarsAITry2(Activity activity) {
         final Window window = activity.getWindow();

         WindowCompat.setDecorFitsSystemWindows(window, false);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
              final View decorView = window.getDecorView();
              final WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
         }

         window.setNavigationBarColor(Color.TRANSPARENT);
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
              window.setNavigationBarContrastEnforced(false);
         }
         if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
              window.getAttributes().layoutInDisplayCutoutMode
                      = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
         }
    }


     /**
      * Returns without changing anything when the PREF_KEY_NO_HIDE_NAVIGATION_BAR preference is
      * true. On API 30 and later it hides the status bar through the insets controller. Below that
      * it sets legacy flags that lay the content out as if the navigation bar were hidden, with
      * sticky immersive mode.
      */
     public static void hideSystemBarsMyTry(Activity activity) {
          final Window window = activity.getWindow();
          final View decorView = window.getDecorView();

          if (Prefs.get(SettingsFragment.PREF_KEY_NO_HIDE_NAVIGATION_BAR, false)) {
               return;
          }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
               WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, decorView);
               if (controller != null) {
                    controller.hide(WindowInsetsCompat.Type.statusBars());
                    window.setNavigationBarColor(Color.TRANSPARENT);
                    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
               }
          } else {
               decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                       View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                       View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
          }
    }

     /**
      * Skips everything when PREF_KEY_NO_HIDE_NAVIGATION_BAR is true. Otherwise it hides both
      * status and navigation bars through the controller on API 30 and later.
      */
     public static void hideSystemBarsXORIGY(Activity activity) {
         final View decorView = activity.getWindow().getDecorView();

         if (Prefs.get(SettingsFragment.PREF_KEY_NO_HIDE_NAVIGATION_BAR, false)) {
              return;
         }

          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
               WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(activity.getWindow(), activity.getWindow().getDecorView());
               if (controller != null) {
                    controller.hide(WindowInsetsCompat.Type.statusBars() | WindowInsetsCompat.Type.navigationBars());
                    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
               }
          }
          // These legacy flags are applied on every API level, including after the controller call
          // above, and they include HIDE_NAVIGATION.
          decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                  View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                  View.SYSTEM_UI_FLAG_HIDE_NAVIGATION |
                  View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
     }

     @Override
     protected void attachBaseContext(Context base) {
          super.attachBaseContext(Tools.constrainConfigurationLocale(base));
     }

     @Override
     public Context createConfigurationContext(Configuration overrideConfiguration) {
          return super.createConfigurationContext(Tools.constrainConfigurationLocale(overrideConfiguration));
     }

     @Override
     public void onConfigurationChanged(Configuration newConfig) {
          super.onConfigurationChanged(Tools.constrainConfigurationLocale(newConfig));
     }
}
