/*
 * Checks the shop opened by the upgrades button, first refusing a purchase and then allowing one.
 * The @Before method loads constants, the shared engine and resources, and resets the owned items.
 * Each attempt sets the gem count, builds a fresh ShopActivity and takes the last shown dialog as
 * the shop's answer. At 5 gems the refusal text shows and OK is hidden; at 25 the offer is
 * confirmed, which leaves 15 gems and owns item 100.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;

import com.library.zts.ZTSPacket;

import org.andengine.engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

/** The shop the main menu's upgrades button opens sells an item for gems and refuses it without enough. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    AccountDataHandler account;

    @Before
    public void loadGameData() {
        ZTSConstantsFiller.init();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        // The engine is kept in a static field, so it is built only once across tests in the same
        // process.
        if (GameForm.staticEngine == null) GameForm.staticEngine = new Engine(GameForm.getEngineOptions(a));
        GameForm.resourcesLoadSequence(a, null);
        account = new AccountDataHandler(a);
        // Nulling the owned items makes hasShopItem(100) start out false, whatever an earlier test
        // bought.
        account.getAccountData().ownedShopItemsAndCounts = null;
    }

    /** Opens the shop and clicks its first slot (the first item of data/shop.json: 10 gems); returns the dialog. */
    private VisualPack.ArtDialog clickFirstItem() {
        // A new activity is built for each click so it sees the gem count set just before.
        ShopActivity shop = Robolectric.buildActivity(ShopActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        shop.findViewById(R.id.a1).performClick();
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        // The most recently shown dialog is taken as the one the slot click opened.
        return (VisualPack.ArtDialog) shown.get(shown.size() - 1);
    }

    @Test
    public void buyWithEnoughGemsRefusedWithout() {
        account.getAccountData().gemSet(5);
        VisualPack.ArtDialog refused = clickFirstItem();
        // The expected ending is built with the price 10 and the balance 5; endsWith allows any
        // text before it. The actual message is passed as the failure text.
        assertTrue(refused.txtMsg.getText().toString(), refused.txtMsg.getText().toString().endsWith(ZTSPacket.repStr(refused.getContext(), R.string.shop_no_money, 10, 5)));
        assertEquals(View.GONE, refused.btOK.getVisibility());
        assertFalse(account.hasShopItem(100));

        account.getAccountData().gemSet(25);
        VisualPack.ArtDialog offer = clickFirstItem();
        assertTrue(offer.txtMsg.getText().toString().endsWith(ZTSPacket.repStr(offer.getContext(), R.string.shop_q_buy, 10)));
        offer.btOK.performClick();
        // Reading through a new handler gives 25 minus the price of 10, which is 15.
        assertEquals(15, new AccountDataHandler().getAccountData().gemCount);
        assertTrue(account.hasShopItem(100));
    }
}
