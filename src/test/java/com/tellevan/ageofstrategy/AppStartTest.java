/*
 * Drives the app's start under Robolectric. The first test creates the manifest's providers,
 * builds the launcher activity and steps the main looper until it starts another activity or a
 * thread crashes, checks that the main menu opens and the splash finishes, then builds the menu
 * and prints what it shows. The second test runs the data load directly and checks that a HUD
 * texture is in memory.
 */
package com.tellevan.ageofstrategy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tellevan.strategylibrary.DocsTest;
import com.tellevan.strategylibrary.PreparedTextures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The app's start (README: Start): opens the manifest's launcher as Android does, lets the splash
 * load the settings and data until it opens the next screen, opens that screen and prints the
 * buttons and texts it shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    @SuppressWarnings("unchecked")
    public void launcherLoadsTheDataAndOpensTheMainMenu() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Takes the activity the manifest marks MAIN and LAUNCHER, so the test follows the
        // manifest instead of naming the splash class.
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertNotNull("no MAIN/LAUNCHER activity in the manifest", launch);
        // as Android does when the process starts: create the manifest's content providers (WorkManager's start-up)
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        // the installed app's signing certificate, which the splash's server call hashes
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        // the splash loads on background threads and posts to the main looper; its timer runs on
        // the looper's clock
        AtomicReference<Throwable> crash = new AtomicReference<>();
        // Exceptions on the splash's background threads would otherwise vanish; the handler keeps
        // the first one so the loop stops early, and the previous handler is put back before any
        // assertion.
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash.compareAndSet(null, e));
        // setup() runs create, start, resume and the rest of the start-up lifecycle.
        Activity splash = Robolectric.buildActivity(activityClass(launch), launch).setup().get();
        Intent next;
        long deadline = System.currentTimeMillis() + 120_000;
        // getNextStartedActivity returns and removes the next started intent; the loop gives up
        // after 120 s of wall time.
        while ((next = shadowOf(splash).getNextStartedActivity()) == null && crash.get() == null
                && System.currentTimeMillis() < deadline) {
            // idleFor advances the looper's clock by 100 ms and runs what falls due, so timers
            // fire; the sleep leaves real time for the background threads.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        Thread.setDefaultUncaughtExceptionHandler(before);
        if (crash.get() != null) throw new AssertionError("the splash stopped", crash.get());
        assertNotNull("the splash did not open the next screen", next);
        assertEquals("com.tellevan.strategylibrary.MainMenu", next.getComponent().getClassName());
        // Shows the splash called finish() after starting the menu.
        assertTrue("the splash did not finish", splash.isFinishing());

        // Built from the very intent the splash sent, extras included.
        Activity menu = Robolectric.buildActivity(activityClass(next), next).setup().get();
        // Runs what the menu posted while starting, such as dialogs it shows at once.
        shadowOf(Looper.getMainLooper()).idle();

        System.out.println("== " + next.getComponent().getShortClassName());
        int buttons = print(menu.getWindow().getDecorView());
        // getShownDialogs lists every dialog shown so far; only those still showing are printed.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) {
                System.out.println("== dialog");
                print(dialog.getWindow().getDecorView());
            }
        }
        assertTrue("the main menu shows no button", buttons > 0);
    }

    /** The data load puts each texture's picture in place: the game screen's HUD buttons take it as it is then. */
    @Test
    public void theDataLoadLoadsTheTextures() {
        // The holder is then looked up by its ID string; getTextureIfLoaded gives null while the
        // texture is not in place.
        DocsTest.loadAsTheSplash();
        assertNotNull("the zoom button's texture is not loaded",
                PreparedTextures.getHolderByIDString("TEXTURE_HUD_BUTT_ZOOM_IN").getTextureIfLoaded());
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) throws ClassNotFoundException {
        // The cast is unchecked, so a class that is not an activity fails only when built.
        return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
    }

    /** Prints the shown buttons and texts under the view; returns the number of shown buttons. */
    private static int print(View view) {
        int buttons = 0;
        // Button extends TextView, so buttons pass here too; isShown also needs every parent
        // visible.
        if (view instanceof TextView && view.isShown()) {
            CharSequence text = ((TextView) view).getText();
            boolean button = view instanceof Button;
            if (button) buttons++;
            // Blank texts are skipped but their buttons still count; a button reading Play\nNow
            // prints [Play Now].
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
