/*
 * Checks how XP adds up and how the level-up notice is shown. Gains go through the account's Xp
 * object, whose addXp reports whether a level was reached. Ui.showXpLevelUpDialogIfNeeded then
 * shows one dialog for that level and nothing on a later call.
 */
package com.tellevan.strategylibrary.account.xp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** XP and levels: one large gain can pass several levels, and the level-up message shows once. */
@RunWith(RobolectricTestRunner.class)
public class XpTest {

    @Test
    public void gainPassesLevelsAndTellsOnce() {
        Xp xp = new AccountDataHandler().getAccountData().getXp();
        // Reset first so the totals below start from zero.
        xp.reset();
        assertFalse(xp.addXp(150));
        assertTrue(xp.addXp(750));
        // The 900 points end at level 3 with 100 points into it, so 800 of them went on the levels
        // below.
        assertEquals(3, xp.getLevel());
        assertEquals(100, xp.getLevelXp());
        assertEquals(900, xp.getTotal());

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        Ui.showXpLevelUpDialogIfNeeded(screen);
        Dialog shown = ShadowDialog.getShownDialogs().get(0);
        assertEquals(Lang.getString(R.string.account_xp_level_up_msg) + " Lv 3 (100/1200)",
                ((VisualPack.ArtDialog) shown).txtMsg.getText().toString());
        Ui.showXpLevelUpDialogIfNeeded(screen);
        // The second call adds no dialog, so the notice for one level-up is shown only once.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }
}
