package com.tellevan.ageofstrategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * The app's start (README: Start): opens the manifest's launcher as Android does, lets the splash
 * load the settings and data until it opens the next screen, opens that screen and prints the
 * buttons and texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void launcherLoadsTheDataAndOpensTheMainMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();

        // the splash loads on background threads and posts to the main looper; its timer runs on
        // the looper's clock
        Intent next;
        long deadline = System.currentTimeMillis() + 180_000;
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertNotNull("the splash did not open the next screen", next);
        assertEquals("com.tellevan.strategylibrary.MainMenu", next.getComponent().getClassName());

        Activity menu = Robolectric.buildActivity(activityClass(next), next).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + next.getComponent().getShortClassName());
        int buttons = print(menu.getWindow().getDecorView());
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
        assertTrue("the main menu shows no button", buttons > 0);
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Prints the shown buttons and texts under the view; returns the number of shown buttons. */
    private static int print(View view) {
        int buttons = 0;
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            boolean button = view instanceof Button;
            if (button) buttons++;
            if (text != null && text.toString().trim().length() > 0)
                System.out.println((button ? "[" + text + "]" : text.toString()).replace('\n', ' '));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++)
                buttons += print(group.getChildAt(i));
        }
        return buttons;
    }
}
