/*
 * Signs a player in to the game server, opens the main menu and checks the daily gift and the
 * login streak's payout. The helpers are shared with other tests. signedIn builds the signed-in
 * state. menu reopens the main menu and waits for its worker-thread streak check. gems reads the
 * count fresh from the account data. openGift and latestMessage click through the gift dialog and
 * read its reply. The server is started before each test and stopped after it, so helpers that
 * call it only work between those two steps.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.account.Gifts;
import com.tellevan.strategylibrary.account.shop.GemIncome;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;


import server.GameServerStandIn;

/**
 * Daily gifts against the game server stand-in: the main menu's gift asks the server for
 * the streak's boxes, and as the stand-in passes no check of the app's signature, the gift is
 * refused with the app's own message and no gem is given.
 */
@RunWith(RobolectricTestRunner.class)
public class DailyGiftTest {
    GameServerStandIn server;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        server = OnlineGameTest.startTheServerStandIn();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void giftRefusedWhileTheServerDoesNotKnowTheAppsSignature() {
        signedIn();
        // Set before menu() so the menu opens with this timestamp already in place.
        AccountDataHandler.lastNextTurnPressTSms = System.currentTimeMillis(); // a turn ended just now (EventHandler)
        MainMenu menu = menu();
        int gems = gems();
        View boxes = openGift(menu);
        // The lambda yields null until the latest dialog shows exactly the refusal text, so
        // waitFor keeps polling. Any other message keeps it waiting.
        OnlineGameTest.waitFor(() -> latestMessage().equals("HSH problem on retrieving collectibles") ? true : null);
        // A refused gift leaves the collect button gone and the gem count equal to the count read
        // before the click.
        assertEquals(View.GONE, boxes.findViewById(R.id.btCollect).getVisibility());
        assertEquals(gems, gems());
    }

    /** The main menu pays the signed-in player the login streak's gems when it opens, once a day: not again on the next opening. */
    @Test
    public void loginStreakPaysOnceADay() {
        signedIn();
        int gems = gems();
        menu();
        // The first opening of the day must pay. For example, 40 gems before and 45 after gives
        // paid = 5.
        int paid = gems() - gems;
        assertTrue("no streak gems", paid > 0);
        // A second opening on the same day finds the streak claimed, so the count must stay at
        // gems + paid.
        menu();
        assertEquals(gems + paid, gems());
    }

    /** A gift of an avatar (a kind the server may send) gives the player an avatar, or gems when he owns them all. */
    @Test
    public void avatarGiftIsCollected() {
        // Only a non-empty message is asserted, whether it comes from an avatar or from the gems
        // given when all are owned.
        String msg = Gifts.collectAndReturnMsg(null, Gifts.EPrizeType.RND_AVATAR, 1, GemIncome.EGemSources.DAILY, false);
        assertTrue("nothing given", msg.length() > 0);
    }

    /** The main menu as it opens for the signed-in player, once it has checked today's login streak and asked about today's gift. */
    static MainMenu menu() {
        // These snapshots let the wait below tell a payment (the gem count changed) from an
        // already-claimed check (the log count grew).
        int gems = gems();
        long claimed = claimedChecks();
        MainMenu m = Robolectric.buildActivity(MainMenu.class, new Intent(ZTSApplication.getContext(), MainMenu.class)).setup().get();
        // the streak's check runs on a worker thread: it pays, or logs that today's is claimed
        OnlineGameTest.waitFor(() -> gems() != gems || claimedChecks() > claimed ? true : null);
        // Lets the menu's remaining calls, such as the gift query, finish before the menu is
        // returned.
        AccountFriendsChatTest.afterPendingCalls();
        return m;
    }

    static int gems() {
        return new AccountDataHandler().getAccountData().gemCount;
    }

    static long claimedChecks() {
        // Counts STREAK log lines saying the streak was already claimed; a rise over the snapshot
        // means a new check ran.
        return ShadowLog.getLogsForTag("STREAK").stream().filter(l -> l.msg.contains("already claimed")).count();
    }

    static MainMenu signedIn() {
        // The main menu is started first, so settings, data and engine are loaded before the
        // account screen logs in.
        MainMenu menu = DocsTest.startMainMenu().get();
        // The account fragment logs in or creates the account over the network. The helper then
        // waits for the resulting art dialog, clicks its OK and returns the first menu.
        AccountActivity accountScreen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        ((AccountFragment) accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container))
                .netLoginOrCreateAccount(null, false, "alice", "alice-pass", "");
        ((VisualPack.ArtDialog) OnlineGameTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VisualPack.ArtDialog
                ? ShadowDialog.getLatestDialog() : null)).btOK.performClick();
        return menu;
    }

    /** Clicks the main menu's gift (shown while today's is not collected) and returns the gift dialog's view. */
    static View openGift(MainMenu menu) {
        View gift = menu.findViewById(R.id.imgDailyGift);
        assertEquals(View.VISIBLE, gift.getVisibility());
        // The number of dialogs shown so far is the index of the one this click opens, even when
        // older dialogs remain in the list.
        int shown = ShadowDialog.getShownDialogs().size();
        gift.performClick();
        // Runs the main looper so the work posted by the click shows the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getShownDialogs().get(shown);
        return d.getWindow().getDecorView();
    }

    static String latestMessage() {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog d = ShadowDialog.getLatestDialog();
        // Any other latest dialog yields an empty string, which never matches a waited-for
        // message.
        return d instanceof VisualPack.ArtDialog ? ((VisualPack.ArtDialog) d).txtMsg.getText().toString() : "";
    }
}
