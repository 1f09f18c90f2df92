/*
 * Walks a unit skin purchase through the real cosmetics list. After the game data is loaded and
 * the account is given 1000 gems, the swordman's skin list is shown in a DocsSub activity.
 * Clicking a skin the account lacks opens a buy dialog, OK spends the price and grants the skin,
 * and clicking the owned skin then selects it.
 */
package com.tellevan.strategylibrary.cosmetics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.os.Looper;
import android.widget.AbsListView;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.DocsSub;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.ZTSConstantsFiller;
import com.tellevan.strategylibrary.files.FileHandling;

import org.andengine.engine.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** Cosmetics: a unit skin is bought for gems from the unit's skin list, then applied as that unit type's skin. */
@RunWith(RobolectricTestRunner.class)
public class CosmeticsTest {

    @Test
    public void buyAndApplyUnitSkin() {
        // Constants, engine and resources are loaded first so unit type names translate and skins
        // can be listed; the engine is kept static and created only once.
        ZTSConstantsFiller.init();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        if (GameForm.staticEngine == null) GameForm.staticEngine = new Engine(GameForm.getEngineOptions(a));
        GameForm.resourcesLoadSequence(a, null);
        AccountDataHandler.AccountData account = new AccountDataHandler().getAccountData();
        account.gemSet(1000);

        DocsSub docs = Robolectric.buildActivity(DocsSub.class).setup().get();
        CosmCommon.showUnitSkinList(docs, FileHandling.translateUnitTypeNameToId("UNIT_SWORDMAN"), false, null);
        shadowOf(Looper.getMainLooper()).idle();
        CosmeticsFragment skins = (CosmeticsFragment) docs.getFragmentManager().findFragmentByTag("tag");
        AbsListView list = skins.getView().findViewById(android.R.id.list);
        // If the default skin is listed first, it is skipped, so that the click lands on a skin
        // that must be bought.
        int row = skins.listItems.get(0).isDefaultUnitSkin() ? 1 : 0;
        CosmeticsFragment.BuildableListDataContainer skin = skins.listItems.get(row);
        assertFalse(account.hasCosmetic(CosmCommon.ECosmeticType.UNIT_SKIN, skin.cosmeticID));

        list.performItemClick(null, row, row);
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        VisualPack.ArtDialog ask = (VisualPack.ArtDialog) shown.get(shown.size() - 1);
        int price = CosmCommon.getPrice(CosmCommon.ECosmeticType.UNIT_SKIN, skin.cosmeticID);
        assertTrue(price > 0);
        assertEquals("Dialog cosmetics buy " + price, ask.txtMsg.getText().toString()); // the question shows the price
        ask.btOK.performClick();
        // Exactly the price is taken from the 1000 gems.
        assertEquals(1000 - price, account.gemCount);
        assertTrue(account.hasCosmetic(CosmCommon.ECosmeticType.UNIT_SKIN, skin.cosmeticID));

        // The row is found again by cosmetic id instead of reusing the old index, so a change of
        // list order after buying does not matter.
        row = skins.listItems.indexOf(skins.listItems.stream().filter(b -> b.cosmeticID == skin.cosmeticID).findFirst().get());
        list.performItemClick(null, row, row);
        // A click on an owned skin selects it instead of asking to buy it.
        assertTrue(account.isCosmeticSelected(CosmCommon.ECosmeticType.UNIT_SKIN, skin.cosmeticID));
    }
}
