/*
 * Shows runtime-permission and battery-optimization prompts for an activity. The two permission
 * checks share hasPermissions, which reads grant state through the application context. They start
 * an asynchronous system request only when a permission is missing, and then return false: the
 * user's answer comes later through the activity's permission-result callback. The battery check
 * works on its own. It reads a stored opt-out flag and asks PowerManager whether the app is
 * exempt; if not, it shows a warning dialog whose checkbox writes that same flag.
 */
package com.tellevan.strategylibrary.core;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import androidx.core.app.ActivityCompat;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsFragment;
import com.tellevan.strategylibrary.VisualPack;

public class Permissions
{
    /**
     * Request code passed with the storage request; the activity's permission-result callback gets
     * it back, which tells this request apart from the notification one.
     */
    private static final int REQUEST_SD = 112;

    private static final int REQUEST_NOTIF = 114;

    /**
     * Warns the user when the app is subject to battery optimization and offers to open the app's system settings.
     * The warning can be switched off for good with the dialog's checkbox.
     */
    public static void checkAndAskForBatteryOptimization(final Activity activity)
    {
        // The opt-out flag is read first, so a user who ticked the checkbox gets neither the log
        // line nor the dialog.
        if (Prefs.getBool(ZTSApplication.getContext(),SettingsFragment.PREF_KEY_PERMISSION_BATT_SAVER_NO_WARN,false))
            return;

        Log.e("Permission Requests","Battery opimization check");

        // isIgnoringBatteryOptimizations exists only from API 23, so on older releases nothing is
        // checked or shown.
        if (Build.VERSION.SDK_INT < 23)
            return;

        final String packageName = activity.getPackageName();

        if (((PowerManager) activity.getSystemService(Context.POWER_SERVICE)).isIgnoringBatteryOptimizations(packageName))
            return;

        final VisualPack.ArtDialog dlg = VisualPack.ArtDialog.makeArtDialog(activity);

        CheckBox cb = new CheckBox(activity);
        cb.setText(R.string.dialog_permision_req_ignore_power_never);
        cb.setChecked(false);
        // The flag is written on every toggle rather than on OK, so ticking the box and then
        // leaving the dialog any other way still silences later warnings; unticking clears the
        // flag again.
        cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Prefs.setBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_PERMISSION_BATT_SAVER_NO_WARN, isChecked);
            }
        });
        dlg.llInject.addView(cb);
        dlg.llInject.setVisibility(View.VISIBLE);
        dlg.txtTitle.setText(R.string.ZTS_Warning);
        dlg.txtMsg.setText(R.string.dialog_permision_req_ignore_power);

        dlg.btOK.setOnClickListener(new View.OnClickListener() {
            @SuppressLint("BatteryLife")
            @Override
            public void onClick(View v) {

                // open the app's system settings page
                if (Tools.isActivityAlive(activity))
                    activity.startActivity(
                           new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.fromParts("package", packageName, null))

                    );

                // The dialog closes whether or not the settings page could be opened for a live
                // activity.
                dlg.cancel();
            }
        });

        dlg.show();
    }

    public static boolean checkAndAskForWriteSDPermission(final Activity activity)
    {
        Log.e("Permission Requests","SDPermission check");

        String[] permissionsN = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        String[] permissionN = new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};

        // True means the permission is already held; false means a request has just been started,
        // and its result arrives later with code REQUEST_SD.
        if (!hasPermissions(permissionN))
        {
            Log.e("Permission Requests","SDPermission requested");
            ActivityCompat.requestPermissions(activity,permissionsN,REQUEST_SD);
            return false;
        }

        else {
            return true;
        }
    }

    public static boolean checkAndAskForNotificationPermission(final Activity activity)
    {
        Log.e("Permission Requests","NotifPermission check");

        String[] permissionsN = new String[]{Manifest.permission.POST_NOTIFICATIONS};
        String[] permissionN = new String[]{Manifest.permission.POST_NOTIFICATIONS};

        if (!hasPermissions(permissionN))
        {
            Log.e("Permission Requests","NotifPermission requested");
            ActivityCompat.requestPermissions(activity,permissionsN,REQUEST_NOTIF);
            return false;
        }
        else
            return true;
    }

    /**
     * Below API 23 permissions are granted at install time, so the loop is skipped and true is
     * returned; a null array also yields true. With several permissions, the first one not granted
     * ends the check with false.
     */
    private static boolean hasPermissions(String... permissions) {
        if (Build.VERSION.SDK_INT >= 23 && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(ZTSApplication.getContext(), permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
