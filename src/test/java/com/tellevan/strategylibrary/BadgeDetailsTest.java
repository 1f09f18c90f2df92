/*
 * Drives the network games screen under Robolectric against a GameServerStandIn that is started
 * before each test and stopped after it, and checks the message that the badge dialog's details
 * button reports. The test signs in and opens the screen. It reads the details once while the
 * server knows the player. Then it swaps in a fresh server on the same port and reads them again.
 * details finds each dialog by its position in ShadowDialog's shown list, so it relies on dialogs
 * appearing in order.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.tellevan.strategylibrary.core.Tools;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;

import server.GameServerStandIn;

/**
 * Badge details against the game server stand-in: the network games screen's badge opens
 * the badge dialog, and its details button shows what the server counts for the signed-in player;
 * a player the server does not know gets the can-not-query message.
 */
@RunWith(RobolectricTestRunner.class)
public class BadgeDetailsTest {
    GameServerStandIn server;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        // The test reassigns this field partway through, so stopServer always stops whichever
        // instance is current.
        server = OnlineGameTest.startTheServerStandIn();
    }

    @After
    public void stopServer() {
        // Stopping the current instance, including the one started mid-test, frees the port for
        // the next test's server.
        server.stop();
    }

    @Test
    public void badgeDetailsForTheSignedInPlayerOnly() throws Exception {
        CampaignTest.startTheContentProviders(); // as Android does when the process starts
        MainMenu menu = DocsTest.startMainMenu().get();
        // Signs in as alice through the account fragment. The art dialog that follows is awaited
        // and closed with OK, so it is not the latest dialog when the badge is clicked.
        AccountActivity accountScreen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((AccountFragment) accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container))
                .netLoginOrCreateAccount(null, false, "alice", "alice-pass", "");
        ((VisualPack.ArtDialog) OnlineGameTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VisualPack.ArtDialog
                ? ShadowDialog.getLatestDialog() : null)).btOK.performClick();
        menu.findViewById(R.id.btMulti).performClick();
        RunningGamesActivity network = DocsTest.open(menu, RunningGamesActivity.class);

        // A known player with no games gets the server's detailed text ending in 0.
        assertEquals("Badge detailed info2 0", details(network)); // the server's value: no games yet

        // a new server that has never seen this player
        server.stop();
        // The port comes from the app's own account URL, so the app reaches the new server, which
        // has no record of alice.
        server = GameServerStandIn.start(new URL(Defines.URL_ACC_CREATE_LOGIN).getPort());
        assertEquals(Tools.getTextFromStringID("badge_can_not_query"), details(network));
    }

    /** Clicks the badge, then the badge dialog's details button; returns the message that comes. */
    static String details(Activity network) {
        // Counting the dialogs shown so far puts the badge dialog at index shown and the details
        // dialog at shown + 1.
        int shown = ShadowDialog.getShownDialogs().size();
        network.findViewById(R.id.imgBadge).performClick();
        VisualPack.ArtDialog badge = (VisualPack.ArtDialog) ShadowDialog.getShownDialogs().get(shown);
        assertEquals(Tools.getTextFromStringID("dialog_badge_intro"), badge.txtMsg.getText().toString());
        badge.btNeutral.performClick();
        // The details dialog appears only after the server answers, so waitFor is given a supplier
        // that stays null until a further dialog is shown.
        VisualPack.ArtDialog details = OnlineGameTest.waitFor(() -> ShadowDialog.getShownDialogs().size() > shown + 1
                ? (VisualPack.ArtDialog) ShadowDialog.getShownDialogs().get(shown + 1) : null);
        assertTrue(details.isShowing());
        return details.txtMsg.getText().toString();
    }
}
