/*
 * Runs a whole market purchase against a GameServerStandIn: a maker account posts an editor draft
 * at a price above a new account's gems, then a buyer account goes from the main menu to his
 * market maps and the public market. His first buy is refused; after setGems he buys, then rates
 * and comments the map. The fields price and rowBackground are shared between the test and pick:
 * the test sets price once, and pick checks it on every row it opens and records that row's colour
 * for the test to read just after. The gem checks come after signIn("buyer"), so they read the
 * buyer's account.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.drawable.ColorDrawable;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.map.Maps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;


import server.GameServerStandIn;

/**
 * The market of maps against the game server stand-in: a map drafted in the map editor is
 * sent to the market by its maker; the buyer opens his market maps from the campaign menu, and from
 * there the public market, which lists the map at its price; without enough gems the buy is refused,
 * and then, with them, the same setup buys it: the gems are spent, the market counts the download
 * and marks the map's row as his, and the map is among his market maps, whose setup rates and
 * comments it; the setup and the market show the comment and the rating.
 */
@RunWith(RobolectricTestRunner.class)
public class MarketBuyTest {
    /**
     * Started before each test and stopped after it, so every test talks to its own server.
     */
    GameServerStandIn server;
    /**
     * Set once from the maker's gem count plus 100; pick asserts that the first matching row shows
     * this number.
     */
    int price;
    /**
     * Overwritten by every pick call; the test reads it right after, where 0 is the int of a fully
     * transparent colour.
     */
    int rowBackground; // the picked market row's background colour

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        // May stop and restart the server on the port Defines already holds; see
        // startTheServerStandIn.
        server = OnlineGameTest.startTheServerStandIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void postedMapIsBoughtFromTheCampaignMenuThenRatedAmongTheBuyersMaps() throws Exception {
        GameForm editor = MapEditorTest.openNewMapDraft();
        // Kept before posting, because the key is later used to check ownership and the map list
        // the key belongs to.
        String mapKey = editor.game.modifiedMapIdent.mapKey;
        // the map's players, as the editor's player setup keeps them (MapEditActivity)
        editor.game.modifiedMapIdent.starterPlayer = GameSetupFragment.convertGamePlayersToStarterPlayers(editor.game);
        signIn("maker");
        // Example: if a new account holds 40 gems, the price is 140, so a buyer with a fresh
        // account cannot pay it.
        price = new AccountDataHandler().getAccountData().gemCount + 100; // more than a new account holds, with the gems of its first login streak
        // Counted before sending, so the wait below takes only a dialog shown after sendMap and
        // not the earlier sign-in one.
        int shown = ShadowDialog.getShownDialogs().size();
        Marketplace.sendMap(editor.game, editor, price, null, 0);
        VisualPack.ArtDialog posted = OnlineGameTest.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
                ? (VisualPack.ArtDialog) ShadowDialog.getLatestDialog() : null);
        // The finished message is how the post reports success here.
        assertEquals(editor.getString(R.string.ZTS_Finished), posted.txtMsg.getText().toString());

        // the buyer: main menu, campaign menu, its market button: his market maps, none yet; buy opens the public market
        signIn("buyer");
        Activity menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        menu.findViewById(R.id.btCampaign).performClick();
        Activity campaign = CampaignTest.follow(menu);
        Button market = campaign.findViewById(R.id.btCampaignMarket);
        assertTrue(market.isShown() && market.isEnabled());
        market.performClick();
        Activity myMaps = CampaignTest.follow(campaign);
        ListView mine = myMaps.findViewById(android.R.id.list);
        // waitFor stops only on a non-null value, so the condition is turned into true or null.
        OnlineGameTest.waitFor(() -> mine.getAdapter() != null ? true : null);
        // The buyer owns no market maps before the purchase.
        assertEquals(0, mine.getAdapter().getCount());

        // without enough gems the buy is refused; with them (as a tester gives them) the same setup buys it
        int have = new AccountDataHandler().getAccountData().gemCount;
        // The row is found by the maker's name, and pick returns the game setup for that map.
        Activity offer = pick(myMaps, "maker");
        assertEquals(0, rowBackground);
        // The first launch comes before any gems are added, so it gets the no-funds dialog.
        VisualPack.ArtDialog refused = launch(offer);
        assertEquals(editor.getString(R.string.game_setup_market_map_purchase_map_no_funds), refused.txtMsg.getText().toString());
        refused.btOK.performClick();
        // Runs queued work after closing the dialog, so the gem check below sees anything the
        // refusal might have changed.
        MapEditorTest.idle();
        assertEquals(have, new AccountDataHandler().getAccountData().gemCount);
        // Example: with a price of 140 the account is raised to 145, so paying the price leaves
        // exactly 5, as checked below.
        setGems(price + 5);
        // The same setup activity is launched again; it is not reopened after the refusal.
        launch(offer).btOK.performClick();
        // The purchase finishes asynchronously, so ownership is polled before the gems are
        // checked.
        OnlineGameTest.waitFor(() -> new AccountDataHandler().getAccountData().isMarketMapOwned(mapKey) ? true : null);
        assertEquals(5, new AccountDataHandler().getAccountData().gemCount);
        // Reopens the market and finds the row by its download count, so it also proves that the
        // server counted the purchase.
        pick(myMaps, "1dl"); // the market counted the download; the row is marked as a map he has, one of his market maps
        assertNotEquals(0, rowBackground);
        // The bought key now maps to the market skirmish list.
        assertEquals(Integer.valueOf(Maps.MAP_LIST_MARKET_SKIRMISH), Maps.getMapListIDOfMapKey(menu, mapKey));

        // the bought map is among his market maps; its setup rates and comments it; the setup and the market show it
        ListView bought = OnlineGameTest.waitFor(() -> AccountFriendsChatTest.listWith(myMaps, "River"));
        AccountFriendsChatTest.assertNoPlaceholder(AccountFriendsChatTest.texts(bought));
        // Opens the game setup of the first, and only, bought map.
        Activity setup = AccountFriendsChatTest.follow(myMaps, () -> bought.performItemClick(bought.getChildAt(0), 0, 0));
        assertTrue(setup.findViewById(R.id.btAddChat).isShown());
        setup.findViewById(R.id.btAddChat).performClick();
        VisualPack.ArtDialog comment = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
        assertTrue(comment.isShowing());
        ((EditText) comment.visibleLayout.findViewById(R.id.edComment)).setText("fine map");
        ((RatingBar) comment.visibleLayout.findViewById(R.id.ratingBar)).setRating(4);
        comment.btOK.performClick();
        TextView comments = setup.findViewById(R.id.txComments);
        // Waits until the comments hold both the author's name and the text, since they come back
        // from the server.
        OnlineGameTest.waitFor(() -> comments.getText().toString().contains("buyer") && comments.getText().toString().contains("fine map") ? true : null);
        // The market row must now show the 4 star rating, and pick still checks that it shows the
        // price.
        pick(myMaps, "4.0");
    }

    /**
     * Calls netLoginOrCreateAccount with the login flag false and a password built from the name,
     * then confirms the dialog it shows. The call fails if no player id is set afterwards.
     */
    static void signIn(String name) {
        AccountActivity accountScreen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        // Counted first, so only a dialog shown after the request is confirmed.
        int shown = ShadowDialog.getShownDialogs().size();
        ((AccountFragment) accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container))
                .netLoginOrCreateAccount(null, false, name, name + "-pass", "");
        ((VisualPack.ArtDialog) OnlineGameTest.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
                ? ShadowDialog.getLatestDialog() : null)).btOK.performClick();
        assertFalse(AccountDataHandler.getLoggedPlayerGlobalID().isEmpty());
    }

    /** Gives the account gems (as a tester may) until it holds the given count. */
    static void setGems(int gems) {
        AccountDataHandler adh = new AccountDataHandler();
        int have = adh.getAccountData().gemCount;
        // Gems are only ever added, so a target below the current count fails here instead of
        // adding a negative amount.
        assertTrue(have <= gems);
        // Adds the difference: holding 40 with a target of 145 adds 105.
        adh.getAccountData().gemAdd(gems - have, GemIncome.EGemSources.TESTER);
        // Saved, so the AccountDataHandler instances created later in the test read the new count.
        adh.saveAccountData();
    }

    /** Opens the public market from the buyer's market maps and picks the row showing the text; returns the game setup it opens. */
    Activity pick(Activity myMaps, String rowText) {
        // Clicks buy on the buyer's market maps each time, so every call works on a newly opened
        // market activity.
        Activity market = AccountFriendsChatTest.follow(myMaps, () -> myMaps.findViewById(R.id.btBuy).performClick());
        ListView list = OnlineGameTest.waitFor(() -> AccountFriendsChatTest.listWith(market, rowText));
        // The row holding rowText is taken to be the first child, and it must show the price.
        assertTrue(AccountFriendsChatTest.texts(list.getChildAt(0)).contains(String.valueOf(price)));
        AccountFriendsChatTest.assertNoPlaceholder(AccountFriendsChatTest.texts(list));
        // The cast requires the row background to be a ColorDrawable.
        rowBackground = ((ColorDrawable) list.getChildAt(0).getBackground()).getColor();
        // Clicking that row opens the game setup, which is returned to the caller.
        return AccountFriendsChatTest.follow(market, () -> list.performItemClick(list.getChildAt(0), 0, 0));
    }

    /** Clicks the game setup's launch button; returns the dialog it shows. */
    static VisualPack.ArtDialog launch(Activity setup) {
        // The count is taken before the click, so the dialog returned is the one the launch
        // produced.
        int shown = ShadowDialog.getShownDialogs().size();
        setup.findViewById(R.id.btLaunch).performClick();
        return OnlineGameTest.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
                ? (VisualPack.ArtDialog) ShadowDialog.getLatestDialog() : null);
    }
}
