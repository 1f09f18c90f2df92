/*
 * Walks from the main menu to the gem sources screen, then opens its donate and promote screens
 * and checks the fragment each hosts plus a control or text each shows. On the promote screen,
 * tapping the Facebook button must show the in-game note dialog. The second test launches the
 * Facebook share screen with a small bitmap and taps share. The share ends cancelled, so the test
 * checks for the cancel toast and that both the gem count and the Facebook rate time are left
 * untouched.
 */
package com.tellevan.strategylibrary.gems;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.DocsTest;
import com.tellevan.strategylibrary.DonateFragment;
import com.tellevan.strategylibrary.MainMenu;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Tools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The gem sources' donate and promote screens, and the Facebook share (its stand-in reports cancelled). */
@RunWith(RobolectricTestRunner.class)
public class PromoteAndDonateTest {

    @Test
    public void gemSourcesOpenDonateAndPromote() {
        MainMenu menu = DocsTest.startMainMenu().get();
        menu.findViewById(R.id.btGemSources).performClick();
        GemSources sources = DocsTest.open(menu, GemSources.class);

        sources.findViewById(R.id.btDonate).performClick();
        Donate donate = DocsTest.open(sources, Donate.class);
        // Donate hosts DonateFragment in its container; finding the gift button shows that the
        // fragment's layout was inflated.
        assertTrue(donate.getSupportFragmentManager().findFragmentById(R.id.donate_container) instanceof DonateFragment);
        assertNotNull(donate.findViewById(R.id.btDonateGift));

        // Back on the same gem sources instance, the promote button opens the second screen.
        sources.findViewById(R.id.btPromote).performClick();
        Promote promote = DocsTest.open(sources, Promote.class);
        assertTrue(promote.getSupportFragmentManager().findFragmentById(R.id.promote_container) instanceof PromoteFragment);
        String offer = ((TextView) promote.findViewById(R.id.txPromote_txt1)).getText().toString();
        // The offer text must contain the Facebook price string. The text itself is passed as the
        // assert message, so a failure prints what was actually shown.
        assertTrue(offer, offer.contains(PromoteFacebookFragment.facebookprice));
        promote.findViewById(R.id.btFb).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The note dialog only exists after the looper has run. Its textMessage view carries the
        // note.
        String note = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString();
        assertEquals(Tools.tx("promote_social_note_went_in_game"), note);
    }

    @Test
    public void facebookShareOfAScreenshotEndsCancelledWithoutGems() {
        MainMenu menu = DocsTest.startMainMenu().get();
        // Setting 5 gems before the share means an unchanged 5 afterwards proves no reward was
        // paid.
        new AccountDataHandler().getAccountData().gemSet(5);
        // An 8x8 ARGB bitmap is enough for the screenshot view to be shown as visible.
        PromoteFacebook.launchFBScreen(menu, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        PromoteFacebook share = DocsTest.open(menu, PromoteFacebook.class);
        assertEquals(View.VISIBLE, share.findViewById(R.id.imgScreenShot).getVisibility());

        share.findViewById(R.id.btFbShare).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(share.getString(R.string.facebook_share_cancel), ShadowToast.getTextOfLatestToast());
        assertEquals(5, new AccountDataHandler().getAccountData().gemCount);
        // rateTimeFacebook staying null shows the share was never recorded as done.
        assertNull(new AccountDataHandler().getAccountData().rateTimeFacebook);
    }
}
