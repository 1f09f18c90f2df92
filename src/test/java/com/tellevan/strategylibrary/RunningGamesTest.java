package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.view.View;
import android.widget.RadioButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;


import server.GameServerStandIn;

/**
 * Job 9's screens from the main menu: the local running games, then (signed in as an admin on the
 * game server stand-in) the network running games and the game selector in its games mode, whose
 * search opens the list of games to join.
 */
@RunWith(RobolectricTestRunner.class)
public class RunningGamesTest {
    GameServerStandIn server;

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    @SuppressWarnings("unchecked")
    public void runningGamesAndTheGameSelector() throws Exception {
        // as Android does when the process starts: the manifest's content providers (WorkManager's start-up)
        Context ctx = RuntimeEnvironment.getApplication();
        for (ProviderInfo provider : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        server = OnlineGameTest.startTheServerStandIn();
        MainMenu menu = DocsTest.startMainMenu().get();

        menu.findViewById(R.id.btRunning).performClick();
        RunningGamesActivity local = DocsTest.open(menu, RunningGamesActivity.class);
        assertTrue(local.getSupportFragmentManager().getFragments().get(0) instanceof RunningGamesFragment);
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
        assertTrue(RunningGamesFragment.isNetworkMode);
        assertEquals(View.VISIBLE, network.findViewById(R.id.btAdminJoins).getVisibility());

        network.findViewById(R.id.btAdminJoins).performClick();
        NetworkGamesSelector selector = DocsTest.open(network, NetworkGamesSelector.class);
        assertEquals(View.GONE, selector.findViewById(R.id.llChat).getVisibility());
        ((RadioButton) selector.findViewById(R.id.rbSelectOthersGames)).setChecked(true);
        selector.findViewById(R.id.btSearch).performClick();
        NetworkGamesActivity games = DocsTest.open(selector, NetworkGamesActivity.class);
        assertEquals(PredefMapsFragment.EListType.NETWORK_JOIN, games.listType);
        NetworkGamesFragment list = (NetworkGamesFragment) games.getSupportFragmentManager().findFragmentById(R.id.network_games_list);
        OnlineGameTest.waitFor(list::getListAdapter); // the join list, as the stand-in answers it
    }
}
