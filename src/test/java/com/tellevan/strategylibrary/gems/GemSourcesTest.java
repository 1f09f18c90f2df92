/*
 * Robolectric tests drive the gem sources screens through the main looper. The first seeds shared
 * account data with seven gems, taps the first pack in the paid grid, then asks for a video, and
 * after each step checks the latest toast and that the count is still seven. The second checks
 * only which fragment the video activity puts in its container.
 */
package com.tellevan.strategylibrary.gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.ViewGroup;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.GemSourcesVideoActivity;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ZTSConstantsFiller;
import com.tellevan.strategylibrary.core.Lang;

import org.andengine.engine.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Gem sources: on this machine a gem pack's purchase ends unpaid and a rewarded video finds no ad; the balance stays. */
@RunWith(RobolectricTestRunner.class)
public class GemSourcesTest {

    @Test
    public void packPurchaseUnpaidAndNoVideo() {
        // Setup order matters: constants, a host activity, the static engine (built only while
        // still null), then resources, all before any gem screen is created.
        ZTSConstantsFiller.init();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        if (GameForm.staticEngine == null) GameForm.staticEngine = new Engine(GameForm.getEngineOptions(a));
        GameForm.resourcesLoadSequence(a, null);
        // Seven is the baseline for both later asserts, which read it through fresh handler
        // instances.
        new AccountDataHandler().getAccountData().gemSet(7);

        GemSources screen = Robolectric.buildActivity(GemSources.class).setup().get();
        // Idling runs posted work, such as fragment transactions, so the button exists and
        // responds before the next click.
        shadowOf(Looper.getMainLooper()).idle();
        screen.findViewById(R.id.btPaid).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // A null here means the paid button did not add the pack fragment under this tag.
        GemSourcesInApp packs = (GemSourcesInApp) screen.getFragmentManager().findFragmentByTag("tag");
        ViewGroup grid = packs.getView().findViewById(R.id.gemGrid);
        // Index zero picks the first pack shown in the grid.
        grid.getChildAt(0).findViewById(R.id.clickMeGemPack).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Purchase Canceled", ShadowToast.getTextOfLatestToast());
        assertEquals(7, new AccountDataHandler().getAccountData().gemCount);

        screen.findViewById(R.id.btVideo).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Lang.getString(R.string.gemsources_entrance_video_wait_more1), ShadowToast.getTextOfLatestToast());
        assertEquals(7, new AccountDataHandler().getAccountData().gemCount);
    }

    /** The gem sources video screen opens on the video fragment. */
    @Test
    public void videoScreenShowsTheVideoFragment() {
        ZTSConstantsFiller.init();
        GemSourcesVideoActivity screen = Robolectric.buildActivity(GemSourcesVideoActivity.class).setup().get();
        assertTrue(screen.getSupportFragmentManager().findFragmentById(R.id.gemsources_video_container) instanceof GemSourcesVideoFragment);
    }
}
