/*
 * Market checks that need no server. One test walks from the main menu to the own maps list and
 * checks which list id and filter views it ends with. The other sets the static list mode, builds
 * the market screen and feeds onItemSelected a hand-made item. The price and map id it passes to
 * the game setup are then read from GameSetupFragment.paramPass.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The market of maps, its local part (MarketBuyTest runs it against the server stand-in): the
 * campaign menu holds the market's and the own maps' buttons, and the own maps' list opens without
 * the skirmish list's filters; the public market screen opens with its list, and a picked map goes
 * to the game setup at its gem price, free when the account already bought it.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketListTest {

    /** From the main menu, the campaign menu's own maps button opens their list, without the skirmish list's filters. */
    @Test
    public void ownMapsOpenFromTheCampaignMenuWithoutFilters() throws Exception {
        Activity menu = CampaignTest.startTheApp();
        // Fails if the main menu shows the modded label.
        assertFalse("an unmodded install's menu shows the modded label", menu.findViewById(R.id.txModded).isShown());
        menu.findViewById(R.id.btCampaign).performClick();
        Activity campaign = CampaignTest.follow(menu);
        assertTrue(campaign.findViewById(R.id.btCampaignMarket).isShown());
        campaign.findViewById(R.id.btCampaignCustom).performClick();
        Activity own = CampaignTest.follow(campaign);
        // The static list id has to be the one this button sets.
        assertEquals(-101, PredefMapsFragment.listID);
        ListView list = own.findViewById(android.R.id.list);
        // Waits until the list has an adapter, so the visibility checks below see the list once it
        // is set up.
        OnlineGameTest.waitFor(() -> list.getAdapter() != null ? true : null);
        assertFalse(own.findViewById(R.id.btKind).isShown());
        assertFalse(own.findViewById(R.id.edFilter).isShown());
        assertFalse(own.findViewById(R.id.txCount).isShown());
    }

    @Test
    public void pickedMapGoesToSetupAtItsPrice() {
        // Static mode, set before the activity is built so the fragment created during setup sees
        // it.
        MarketListFragment.paramPassingMode = Marketplace.EMarketListMode.PUBLIC;
        MarketListActivity market = Robolectric.buildActivity(MarketListActivity.class).setup().get();
        // Runs the work the setup posted to the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        MarketListFragment list = (MarketListFragment) market.getSupportFragmentManager().findFragmentById(R.id.market_list);
        // No server answers in this test, so the list still shows its searching text.
        assertEquals(market.getString(R.string.network_list_emptytext_searching), list.emptyText.getText().toString());

        // MarketMapListItem is an inner class, so an outer Marketplace instance is needed to
        // create it.
        Marketplace.MarketMapListItem listed = new Marketplace().new MarketMapListItem();
        listed.mapKey = "MARKET_KEY_1";
        listed.gemPrice = 20;
        listed.publicMupId = 5;
        MarketListFragment.ArrayItem item = list.new ArrayItem(listed);
        // The MapIdent is set on the item directly, without the list loading it.
        item.mi = new MapIdent("MARKET_KEY_1", Maps.EMapTypes.FIX, "market1.tmx", "Market 1", 10, 10, null);

        // Selecting the item starts the game setup and passes its price 20 and map id 5 through
        // the static paramPass.
        market.onItemSelected(item, null);
        Intent setup = shadowOf(market).getNextStartedActivity();
        assertNotNull(setup);
        assertEquals(GameSetupActivity.class.getName(), setup.getComponent().getClassName());
        assertEquals(Integer.valueOf(20), GameSetupFragment.paramPass.gemCost);
        assertEquals(Integer.valueOf(5), GameSetupFragment.paramPass.mupID);

        // Once the account has bought the map, the same item is selected again and must cost 0
        // gems.
        new AccountDataHandler().getAccountData().addMarketBoughtSkirmishMap(item.mi);
        market.onItemSelected(item, null);
        assertEquals(Integer.valueOf(0), GameSetupFragment.paramPass.gemCost);
    }
}
