/*
 * Static wrappers that construct NotificationChannel and LocaleList objects and set a window's
 * display-cutout mode, plus two empty methods.
 */
package com.tellevan.strategylibrary;

import android.app.NotificationChannel;
import android.os.LocaleList;
import android.view.WindowManager;

import java.util.Locale;

public final class WorldMapApiModelHelper {
    /**
     * NotificationChannel needs API 26, LocaleList API 24 and layoutInDisplayCutoutMode API 28, so
     * callers must check the SDK level first.
     */
    public static NotificationChannel createNotificationChannel(String id, CharSequence name, int importance) {
        return new NotificationChannel(id, name, importance);
    }

    public static LocaleList createLocaleList(Locale[] locales) {
        return new LocaleList(locales);
    }

    public static void noOp() {
    }

    public static void setLayoutInDisplayCutoutMode(WindowManager.LayoutParams lp, int mode) {
        lp.layoutInDisplayCutoutMode = mode;
    }

    public static void noOpAlt() {
    }
}
