/*
 * Walks the online game screens from the main menu. The first test checks the local running list,
 * then creates an account named admin01 on a GameServerStandIn, checks the network mode and its
 * extra button, and searches the game selector for the join list. The second test starts a
 * skirmish from the running list, quits it, reopens it from the list twice, and checks that it
 * keeps the same game id. Each test starts its own server, and the After method stops it and
 * clears LocalSaveManager's cache of saves.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.RadioButton;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;


import server.GameServerStandIn;

/**
 * The online games' screens from the main menu: the local running games, then (signed in as an admin on the
 * game server stand-in) the network running games and the game selector in its games mode, whose
 * search opens the list of games to join.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningGamesTest {
    /**
     * Assigned inside each test instead of in a Before method, so the second test can start it
     * before the app.
     */
    GameServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
        LocalSaveManager.invalidateLS(); // its cache of saves belongs to this test's app
    }

    @Test
    public void runningGamesAndTheGameSelector() throws Exception {
        CampaignTest.startTheContentProviders(); // as Android does when the process starts
        // Started after the providers, and before the main menu makes its server calls.
        server = OnlineGameTest.startTheServerStandIn();
        MainMenu menu = DocsTest.startMainMenu().get();

        menu.findViewById(R.id.btRunning).performClick();
        RunningGamesActivity local = DocsTest.open(menu, RunningGamesActivity.class);
        assertTrue(local.getSupportFragmentManager().getFragments().get(0) instanceof RunningGamesFragment);
        // In local mode the join button is gone.
        assertEquals(View.GONE, local.findViewById(R.id.btJoinAGame).getVisibility());

        // an admin's account, made on the account screen
        AccountActivity accountScreen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((AccountFragment) accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container))
                .netLoginOrCreateAccount(null, false, "admin01", "admin01-pass", "");
        ((VisualPack.ArtDialog) OnlineGameTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VisualPack.ArtDialog
                ? ShadowDialog.getLatestDialog() : null)).btOK.performClick();
        assertTrue(AccountDataHandler.hasAccount());

        menu.findViewById(R.id.btMulti).performClick();
        RunningGamesActivity network = DocsTest.open(menu, RunningGamesActivity.class);
        // Multi puts the running games fragment in network mode; this is read from the static
        // flag.
        assertTrue(RunningGamesFragment.isNetworkMode);
        // The admin joins button is visible once the account exists.
        assertEquals(View.VISIBLE, network.findViewById(R.id.btAdminJoins).getVisibility());

        network.findViewById(R.id.btAdminJoins).performClick();
        NetworkGamesSelector selector = DocsTest.open(network, NetworkGamesSelector.class);
        assertEquals(View.GONE, selector.findViewById(R.id.llChat).getVisibility());
        ((RadioButton) selector.findViewById(R.id.rbSelectOthersGames)).setChecked(true);
        selector.findViewById(R.id.btSearch).performClick();
        NetworkGamesActivity games = DocsTest.open(selector, NetworkGamesActivity.class);
        assertEquals(PredefMapsFragment.EListType.NETWORK_JOIN, games.listType);
        NetworkGamesFragment list = (NetworkGamesFragment) games.getSupportFragmentManager().findFragmentById(R.id.network_games_list);
        // getListAdapter returns null until the list is loaded, so it can be polled directly.
        OnlineGameTest.waitFor(list::getListAdapter); // the join list, as the stand-in answers it
    }

    /**
     * A skirmish begun from Running and quit is listed there; it opens again from the list, and
     * when that game is quit too the list is set again (RecyclerView's pooling container, which
     * needs core-ktx's View.allViews) and still opens it.
     */
    @Test
    public void theRunningListReopensASavedGame() throws Exception {
        // The stored server is the one the After method stops.
        server = OnlineGameTest.startTheServerStandIn(); // the main menu's server calls
        Activity menu = CampaignTest.startTheApp();
        menu.findViewById(R.id.btRunning).performClick();
        // Builds the running screen from the intent the menu started, so the screen gets the same
        // extras.
        ActivityController<RunningGamesActivity> running =
                Robolectric.buildActivity(RunningGamesActivity.class, shadowOf(menu).getNextStartedActivity()).setup();
        RecyclerView list = running.get().findViewById(R.id.recycler_games);
        // Waits until the empty view is visible, which means no saved game is listed yet.
        SkirmishTest.waitFor(() -> running.get().findViewById(R.id.tv_empty).getVisibility() == View.VISIBLE, 10_000);

        running.get().findViewById(R.id.btCreateFixGame).performClick();
        Activity maps = CampaignTest.follow(running.get());
        // Pauses and stops the running screen while the game is played, as happens when another
        // screen covers it.
        running.pause().stop();
        ListView mapList = maps.findViewById(android.R.id.list);
        SkirmishTest.waitFor(() -> mapList.getAdapter() != null, 20_000);
        // Clicks the first map without a row view.
        mapList.performItemClick(null, 0, 0);
        String id = playThenQuit(CampaignTest.follow(maps));

        // Restarting the running screen reloads its list, which must then hold the quit game.
        running.restart().resume();
        SkirmishTest.waitFor(() -> list.getChildCount() == 1, 10_000);
        AccountFriendsChatTest.assertNoPlaceholder(AccountFriendsChatTest.texts(list.getChildAt(0)));
        list.getChildAt(0).performClick();
        SkirmishTest.idle(2);
        running.pause().stop();
        // The game reopened from the row must have the same id as the one first played.
        assertEquals(id, playThenQuit(CampaignTest.follow(running.get())));

        running.restart().resume(); // the list, holding the game, gets a new adapter
        SkirmishTest.idle(20);
        // The reset list still holds exactly one row.
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        SkirmishTest.idle(2);
        // Clicking the row starts the game screen with the game's id in the ld_game extra.
        assertEquals(id, shadowOf(running.get()).getNextStartedActivity().getStringExtra("ld_game"));
    }

    /** The setup's launch button opens the game screen; the in-game menu's quit saves and leaves it. */
    static String playThenQuit(Activity setup) throws Exception {
        // Launching posts the game screen's intent, and openGame builds the screen from it.
        setup.findViewById(R.id.btLaunch).performClick();
        SkirmishTest.idle(1);
        ActivityController<GameForm> screen = CampaignTest.openGame(shadowOf(setup).getNextStartedActivity());
        // Opens the in-game menu, whose quit button is clicked in the next dialog.
        screen.get().gameFormHud.menuButtonClicked();
        SkirmishTest.idle(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btQuit).performClick();
        ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
        // Takes the game screen through the rest of its lifecycle, so the quit is complete before
        // the list is checked.
        screen.pause().stop().destroy();
        SkirmishTest.idle(2);
        // The id is read from the game object after the screen is destroyed.
        return screen.get().game.globalGameID;
    }
}
