/*
 * Drives account, friends, invites and chat through the app's activities against a game server
 * started for each test. Every step clicks views or dialog buttons and then waits: waitFor steps
 * the main looper and sleeps until a supplied value is non-null, afterPendingCalls waits for the
 * AsyncTasks queued so far, and account, rename and menuChoice each wait for the dialog their
 * click opens and confirm it. accountScreen, the preferences and static fields such as
 * NetworkGamesSelectorFragment.isChatModeOnly carry over between steps, so the order of calls
 * within a test matters.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;
import com.library.zts.Prefs;
import com.tellevan.strategylibrary.account.friends.FriendsListActivity;
import com.tellevan.strategylibrary.account.invites.InviteListActivity;
import com.tellevan.strategylibrary.account.invites.InvitesManager;
import com.tellevan.strategylibrary.account.shop.GemIncome;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.messaging.Chat;
import com.tellevan.strategylibrary.server.FirebaseNotificationManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Supplier;

import server.GameServerStandIn;

/**
 * Account, friends, invites and chat against the game server stand-in, through the app's screens: two accounts made on the
 * account screen, bob asks alice to be friends from his friends list, alice accepts, alice writes in
 * the global chat, bob's chat shows it, and a message pushed to bob's FCM service posts a notification.
 * Then the rules these rest on: failed logins and refused accounts (chosen on the account screen,
 * login or create, either way from the other), rename, referral invites, who
 * reads ally and private chat messages, and when the FCM token counts as sent.
 */
@RunWith(RobolectricTestRunner.class)
public class AccountFriendsChatTest {
    /**
     * Started before each test and stopped after it.
     */
    GameServerStandIn server;
    Context ctx;
    /**
     * The one account screen the helpers drive; the login made there holds for every later step of
     * the test.
     */
    AccountActivity accountScreen;

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        server = OnlineGameTest.startTheServerStandIn();
        ctx = RuntimeEnvironment.getApplication();
        Prefs.settings = null; // a new app: the preferences are this test's
        // The package gets a fixed signing certificate, as in AppStartTest.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        // Built after the preferences are reset, so it reads this test's preferences.
        accountScreen = Robolectric.buildActivity(AccountActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void befriendChatAndNotify() {
        // Creating an account also logs it in, so after these two calls bob is the logged player.
        account(false, "alice", "alice-pass");
        account(false, "bob", "bob-pass");

        // bob finds alice from his friends list and asks her to be friends
        Activity bobsFriends = follow(accountScreen, () -> FriendsListActivity.showFriendsForm(accountScreen));
        bobsFriends.findViewById(R.id.btSearchUser).performClick();
        // The latest dialog is the search box; its first injected child is the name field.
        VisualPack.ArtDialog search = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
        ((EditText) search.llInject.getChildAt(0)).setText("alice");
        search.btOK.performClick();
        // profile waits for the found player's profile; menuChoice then asks alice to be friends
        // and confirms the answer.
        menuChoice(profile(bobsFriends), "friends_friend_ask_to");

        // alice sees bob among those who ask, accepts from his profile, and then has him as a friend
        account(true, "alice", "alice-pass");
        Activity alicesFriends = follow(accountScreen, () -> FriendsListActivity.showFriendsForm(accountScreen));
        alicesFriends.findViewById(R.id.btAsk).performClick();
        // btAsk switches the list to those who ask; rows come from the server, so the test waits
        // until one shows bob.
        ListView asking = waitFor(() -> listWith(alicesFriends, "bob"));
        // Bob is the only one asking, so he is row 0; the click opens his profile.
        asking.performItemClick(asking.getChildAt(0), 0, 0);
        menuChoice(profile(alicesFriends), "friends_friend_accept");
        // Back on the friends tab, bob must now be listed.
        alicesFriends.findViewById(R.id.btFriends).performClick();
        waitFor(() -> listWith(alicesFriends, "bob"));
        assertNoPlaceholder(texts(alicesFriends.getWindow().getDecorView())); // the screen and its rows

        // alice writes in the global chat
        NetworkGamesSelectorFragment.isChatModeOnly = true;
        // isChatModeOnly is static and stays set for later tests in the same run.
        Activity alicesChat = Robolectric.buildActivity(NetworkGamesSelector.class).setup().get();
        afterPendingCalls(); // the chat screen's first read has come, as before a person types
        alicesChat.findViewById(R.id.btAddChat).performClick();
        VisualPack.ArtDialog write = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
        ((EditText) write.visibleLayout.findViewById(R.id.edMessage)).setText("hello bob");
        write.btOK.performClick();
        // posted: the server's id for it has come back (a stored message not yet read counts as new)
        waitFor(() -> Chat.getChatCache(null).hasNewMessage() ? true : null);

        // bob's chat reads it from the server (his device has no copy of alice's)
        account(true, "bob", "bob-pass");
        // getChatCachePrefName(null) names the stored copy of the same global chat that
        // getChatCache(null) reads.
        Prefs.remove(ctx, Chat.getChatCachePrefName(null));
        Activity bobsChat = Robolectric.buildActivity(NetworkGamesSelector.class).setup().get();
        // The list must show alice's message, and none of its texts may be a placeholder word.
        assertNoPlaceholder(texts(waitFor(() -> listWith(bobsChat, "hello bob"))));

        // a message for bob reaches the running app's FCM service (its settings loaded, as the splash
        // does), which posts the notification
        Game.callReinitializer(ctx, Game.EReinitializeType.DEFINES);
        android.app.NotificationManager nm = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // The push comes as an intent with the title and body extras that RemoteMessage reads.
        Intent push = new Intent().putExtra(RemoteMessage.KEY_TITLE, "alice").putExtra(RemoteMessage.KEY_BODY, "hello bob");
        // startCommand(0, 1) delivers it with no flags and start id 1.
        Robolectric.buildService(FirebaseNotificationManager.FCMService.class, push).create().startCommand(0, 1);
        // Waits for the first notification the shadow manager records.
        Notification n = waitFor(() -> shadowOf(nm).getAllNotifications().isEmpty() ? null : shadowOf(nm).getAllNotifications().get(0));
        assertNotNull(n.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void failedLoginOrCreateKeepsTheAccountAsItWas() {
        // An unknown name fails with the same message as a wrong password, and no player is logged
        // in.
        assertEquals(Tools.getTextFromStringID("account_fail_username__or_pass_error"), account(true, "nobody", "nobody-pass"));
        assertNull(AccountDataHandler.getLoggedPlayerGlobalID());
        // a referral code that names no player refuses the new account
        View v = accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container).getView();
        // The referral field is reached through the referral link first.
        v.findViewById(R.id.txReferralLink).performClick();
        ((TextView) v.findViewById(R.id.edReferral)).setText("bm9ib2R5");
        assertEquals(Tools.getTextFromStringID("account_fail_referral_not_existst"), account(false, "carol", "carol-pass"));
        assertNull(AccountDataHandler.getLoggedPlayerGlobalID());
        ((TextView) v.findViewById(R.id.edReferral)).setText("");
        // With the referral cleared, the same screen creates an account again.
        account(false, "alice", "alice-pass");
        String alice = AccountDataHandler.getLoggedPlayerGlobalID();
        // A taken name and a wrong password both fail while alice stays logged in under her name.
        assertEquals(Tools.getTextFromStringID("account_fail_username_not_avail"), account(false, "alice", "other-pass"));
        assertEquals(Tools.getTextFromStringID("account_fail_username__or_pass_error"), account(true, "alice", "wrong-pass"));
        assertEquals(alice, AccountDataHandler.getLoggedPlayerGlobalID());
        assertEquals("alice", AccountFragment.getLoggedPlayerName(ctx));
    }

    @Test
    public void renameChecksTheNameThenSpendsTheGems() {
        account(false, "bob", "bob-pass");
        account(false, "alice", "alice-pass");
        // Gives alice exactly the rename cost in gems and saves it; each new AccountDataHandler
        // below reads the saved count back.
        AccountDataHandler adh = new AccountDataHandler();
        adh.getAccountData().gemAdd(Defines.DEFAULT_RENAME_GEM_COST, GemIncome.EGemSources.TESTER);
        adh.saveAccountData();
        int gems = new AccountDataHandler().getAccountData().gemCount;
        // bob is already taken, so the rename is refused before any gems go.
        assertEquals(Tools.tx("account_rename_dlg_dbcheck_err"), rename("bob"));
        assertEquals("alice", AccountFragment.getLoggedPlayerName(ctx));
        assertEquals(gems, new AccountDataHandler().getAccountData().gemCount);
        // A free name succeeds and costs DEFAULT_RENAME_GEM_COST: 25 gems with a cost of 10 leave
        // 15.
        assertEquals(Tools.tx("account_rename_dlg_dbcheck_err_rename_ok"), rename("alicia"));
        assertEquals("alicia", AccountFragment.getLoggedPlayerName(ctx));
        assertEquals(gems - Defines.DEFAULT_RENAME_GEM_COST, new AccountDataHandler().getAccountData().gemCount);
        // the new name logs in, the old one no longer does
        assertEquals(Tools.getTextFromStringID("account_ok_logged_in"), account(true, "alicia", "alice-pass"));
        assertEquals(Tools.getTextFromStringID("account_fail_username__or_pass_error"), account(true, "alice", "alice-pass"));
    }

    @Test
    public void referralInviteIsCollectedOnce() {
        account(false, "alice", "alice-pass");
        // alice's referral code, entered while creating bob, ties the new account to her.
        String code = InvitesManager.getUserReferralID();
        View v = accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container).getView();
        v.findViewById(R.id.txReferralLink).performClick();
        ((TextView) v.findViewById(R.id.edReferral)).setText(code);
        account(false, "bob", "bob-pass");
        // Back as alice, her invite list must show bob.
        account(true, "alice", "alice-pass");
        Activity invites = follow(accountScreen, () -> InviteListActivity.startInviteListActivity(accountScreen));
        ListView list = waitFor(() -> listWith(invites, "bob"));
        assertNoPlaceholder(texts(invites.getWindow().getDecorView()));
        // getView(0, null, list) builds a fresh row from the adapter's current data, so the button
        // shows the latest state.
        Button collect = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.btAction);
        assertEquals(Tools.getTextFromStringID("inviterow_collect"), collect.getText().toString());
        // The count lets the wait below see the dialog the collect opens.
        int shown = ShadowDialog.getShownDialogs().size();
        collect.performClick();
        waitFor(() -> ShadowDialog.getShownDialogs().size() > shown ? true : null);
        // The row is rebuilt on each try until its button reads done; it is then disabled, so the
        // reward cannot be collected twice.
        Button done = waitFor(() -> {
            Button b = (Button) list.getAdapter().getView(0, null, list).findViewById(R.id.btAction);
            return b.getText().toString().equals(Tools.getTextFromStringID("inviterow_done")) ? b : null;
        });
        assertFalse(done.isEnabled());
    }

    @Test
    public void chatShowsAllyAndPrivateMessagesOnlyToTheirReaders() {
        account(false, "alice", "alice-pass");
        String me = AccountDataHandler.getLoggedPlayerGlobalID();
        // alice and ally share the value 1 in their PlayerData while foe has 2; the chat filter is
        // given this map.
        GameSetupFragment.PlayersData players = new GameSetupFragment.PlayersData();
        players.playerDataMap = new java.util.HashMap<>();
        players.playerDataMap.put(me, new GameSetupFragment.PlayerData(me, "alice", 1, Defines.EColors.RED));
        players.playerDataMap.put("7", new GameSetupFragment.PlayerData("7", "ally", 1, Defines.EColors.BLUE));
        players.playerDataMap.put("8", new GameSetupFragment.PlayerData("8", "foe", 2, Defines.EColors.GREEN));
        // Five messages in chat G: ally-only from ally and from foe, a private one to alice, a
        // private one from ally to foe, and one to everyone.
        Chat.addMessage(new Chat.ChatListItem("G", "ally", "7", Chat.ETargetType.ALL_ALLIES, "ally plan"));
        Chat.addMessage(new Chat.ChatListItem("G", "foe", "8", Chat.ETargetType.ALL_ALLIES, "foe plan"));
        Chat.addMessage(new Chat.ChatListItem("G", "foe", "8", Chat.ETargetType.SINGLE_PLAYER, "to alice", "alice", me));
        Chat.addMessage(new Chat.ChatListItem("G", "ally", "7", Chat.ETargetType.SINGLE_PLAYER, "to foe", "foe", "8"));
        Chat.addMessage(new Chat.ChatListItem("G", "foe", "8", Chat.ETargetType.ALL_PLAYERS, "hello all"));
        TextView shown = new TextView(accountScreen);
        Chat.loadChatToTextViewLocal(accountScreen, "G", shown, players, 0, false, false);
        String text = shown.getText().toString();
        // alice reads her ally's plan, the private message to her and the message to all; the
        // foe's ally message and the private one between others stay hidden.
        assertTrue(text, text.contains("ally plan") && text.contains("to alice") && text.contains("hello all"));
        assertFalse(text, text.contains("foe plan") || text.contains("to foe"));
    }

    /** Once the chat is read, a message stored after it marks the chat unread (the chat button turns red). */
    @Test
    public void aMessageAfterTheReadOnesMarksTheChatUnread() {
        account(false, "alice", "alice-pass");
        NetworkGamesSelectorFragment.isChatModeOnly = true;
        // Each turn reopens the chat, which marks it read, then posts one message; two turns show
        // the mark clears and comes back.
        for (String msg : new String[]{"one", "two"}) {
            Activity chat = Robolectric.buildActivity(NetworkGamesSelector.class).setup().get(); // read
            afterPendingCalls();
            // Before the first read the cache may not exist yet, which also counts as nothing new.
            assertFalse(msg, Chat.getChatCache(null) != null && Chat.getChatCache(null).hasNewMessage());
            chat.findViewById(R.id.btAddChat).performClick();
            VisualPack.ArtDialog write = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
            ((EditText) write.visibleLayout.findViewById(R.id.edMessage)).setText(msg);
            write.btOK.performClick();
            afterPendingCalls();
            assertTrue(msg, Chat.getChatCache(null).hasNewMessage());
        }
    }

    @Test
    public void fcmTokenIsKeptOnlyOnceTheServerHasIt() {
        // nobody logged in: the server refuses the token, so it is not kept and goes up again later
        newToken("token-1");
        afterPendingCalls();
        assertEquals("", Prefs.get(SettingsFragment.PREF_KEY_FCM_LAST_TOKEN, ""));
        account(false, "alice", "alice-pass");
        newToken("token-1");
        afterPendingCalls();
        // Once the server accepts it, the stored value is the player id, #:sp:# and the token:
        // player 42 gives 42#:sp:#token-1.
        assertEquals(AccountDataHandler.getLoggedPlayerGlobalID() + "#:sp:#token-1", Prefs.get(SettingsFragment.PREF_KEY_FCM_LAST_TOKEN, ""));
    }

    void newToken(String token) {
        // The token travels in the EXTRA_TOKEN extra, where FirebaseMessagingService looks for a
        // new token.
        Intent i = new Intent().putExtra(com.google.firebase.messaging.FirebaseMessagingService.EXTRA_TOKEN, token);
        Robolectric.buildService(FirebaseNotificationManager.FCMService.class, i).create().startCommand(0, 1);
    }

    /** Renames the logged account from the account screen; returns the message the rename ends with. */
    String rename(String to) {
        View v = accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container).getView();
        v.findViewById(R.id.txRename).performClick();
        // The rename dialog's second injected child is the new-name field.
        VisualPack.ArtDialog ask = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
        ((EditText) ask.llInject.getChildAt(1)).setText(to);
        int shown = ShadowDialog.getShownDialogs().size();
        ask.btOK.performClick();
        VisualPack.ArtDialog next = (VisualPack.ArtDialog) ShadowDialog.getLatestDialog();
        // A new dialog with a visible cancel button is the confirmation; without one the latest
        // dialog is already the result.
        if (ShadowDialog.getShownDialogs().size() > shown && next.btCancel.getVisibility() == View.VISIBLE) {
            int asked = ShadowDialog.getShownDialogs().size();
            next.btOK.performClick(); // the confirmation
            // The result dialog comes once the server has answered, so its arrival is awaited by
            // count.
            next = waitFor(() -> ShadowDialog.getShownDialogs().size() > asked ? (VisualPack.ArtDialog) ShadowDialog.getLatestDialog() : null);
        }
        String msg = next.txtMsg.getText().toString();
        // OK is pressed so the rename flow ends before the caller goes on.
        next.btOK.performClick();
        return msg;
    }

    /** Logs in to or creates the account on the account screen and confirms the answer's dialog; returns its message. */
    String account(boolean login, String name, String pass) {
        View v = accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container).getView();
        // the login or create choice, either way from the other: only its own button is on
        RadioGroup choice = (RadioGroup) v.findViewById(R.id.rbLogin).getParent();
        // Child 0 is login and child 1 create; a click switches the choice either way.
        choice.getChildAt(login ? 0 : 1).performClick();
        assertEquals(login, v.findViewById(R.id.btLogin).isEnabled());
        assertEquals(!login, v.findViewById(R.id.btCreate).isEnabled());
        ((TextView) v.findViewById(R.id.edName)).setText(name);
        ((TextView) v.findViewById(R.id.edPass)).setText(pass);
        ((TextView) v.findViewById(R.id.edPassAgain)).setText(pass);
        // Both passwords are filled either way so one helper serves both actions; counting shown
        // dialogs lets the wait tell the answer from older dialogs.
        int shown = ShadowDialog.getShownDialogs().size();
        v.findViewById(login ? R.id.btLogin : R.id.btCreate).performClick();
        // Only a new ArtDialog counts as the answer.
        VisualPack.ArtDialog d = waitFor(() -> ShadowDialog.getShownDialogs().size() > shown
                && ShadowDialog.getLatestDialog() instanceof VisualPack.ArtDialog ? (VisualPack.ArtDialog) ShadowDialog.getLatestDialog() : null);
        String msg = d.txtMsg.getText().toString();
        d.btOK.performClick();
        // Runs what the OK click posted.
        shadowOf(Looper.getMainLooper()).idle();
        return msg;
    }

    /** Runs what starts an activity from the given one, and builds the started activity. */
    static Activity follow(Activity from, Runnable start) {
        start.run();
        // getNextStartedActivity removes the intent it returns, so each start is followed once.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing was started", next);
        try {
            return Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The player profile that the activity shows once its player info has come. */
    static View profile(Activity act) {
        return waitFor(() -> {
            // The profile is a framework DialogFragment added under the tag "tag"; null until it
            // and its view exist.
            DialogFragment f = (DialogFragment) act.getFragmentManager().findFragmentByTag("tag");
            return f != null && f.getView() != null ? f.getView() : null;
        });
    }

    /** Opens the relation menu from the profile, picks the entry with that text and confirms the answer. */
    static void menuChoice(View profile, String textId) {
        int shown = ShadowDialog.getShownDialogs().size();
        profile.findViewById(R.id.btFriendship).performClick();
        VisualPack.ArtDialog menu = waitFor(() -> {
            Dialog d = ShadowDialog.getShownDialogs().size() > shown ? ShadowDialog.getLatestDialog() : null;
            return d instanceof VisualPack.ArtDialog ? (VisualPack.ArtDialog) d : null;
        });
        // If several buttons carry the text, the last one wins.
        Button pick = null;
        for (int i = 0; i < menu.llInject.getChildCount(); i++) {
            Button b = (Button) menu.llInject.getChildAt(i);
            if (b.getText().toString().equals(Tools.getTextFromStringID(textId))) pick = b;
        }
        assertNotNull(textId + " is not offered", pick);
        pick.performClick();
        // Any dialog other than the menu is the answer; it must report the friendship as updated.
        VisualPack.ArtDialog done = waitFor(() -> ShadowDialog.getLatestDialog() != menu ? (VisualPack.ArtDialog) ShadowDialog.getLatestDialog() : null);
        assertEquals(Tools.getTextFromStringID("friends_friend_updated"), done.txtMsg.getText().toString());
        done.btOK.performClick();
    }

    /** The activity's list when one of its rows shows the text. */
    static ListView listWith(Activity act, String text) {
        // Runs pending main-thread work first, so a list filled by a server answer is current.
        shadowOf(Looper.getMainLooper()).idle();
        ListView lv = findList(act.getWindow().getDecorView());
        if (lv == null || lv.getAdapter() == null) return null;
        // The list gets a fixed size of 1000 by 4000 before its rows are built.
        lv.measure(0, 0);
        lv.layout(0, 0, 1000, 4000);
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (texts(lv.getAdapter().getView(i, null, lv)).contains(text)) return lv;
        return null;
    }

    static ListView findList(View v) {
        // Depth-first; the first ListView found wins.
        if (v instanceof ListView) return (ListView) v;
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                ListView lv = findList(((ViewGroup) v).getChildAt(i));
                if (lv != null) return lv;
            }
        return null;
    }

    /** The texts of the view's visible TextViews, rows of a laid-out list included, one a line. */
    static String texts(View v) {
        // A hidden view adds nothing, its children included; Button and EditText count as
        // TextViews.
        if (v.getVisibility() != View.VISIBLE) return "";
        if (v instanceof TextView) return ((TextView) v).getText().toString() + "\n";
        StringBuilder sb = new StringBuilder();
        if (v instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(texts(((ViewGroup) v).getChildAt(i)));
        return sb.toString();
    }

    /** Fails if one of the texts is a layout's placeholder word that nothing sets, or another screen's control. */
    static void assertNoPlaceholder(String texts) {
        // Lines are compared whole, so a placeholder word inside a longer text does not fail.
        for (String line : texts.split("\n"))
            assertFalse(texts, Arrays.asList("Text1", "Text2", "Text3", "TxtBet", "TxMode", "New", "Dl", "Bad", "Buy", "Own", "Revise").contains(line));
    }

    /** Waits until the server calls started so far have answered (they run one after another, as AsyncTasks). */
    static void afterPendingCalls() {
        AtomicBoolean done = new AtomicBoolean();
        // The default AsyncTask executor runs tasks one at a time in order, so this empty task
        // finishes only after every task queued before it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... none) {
                return null;
            }

            @Override
            protected void onPostExecute(Void none) {
                // Runs on the main looper, which waitFor idles.
                done.set(true);
            }
        }.execute();
        waitFor(() -> done.get() ? true : null);
    }

    /** Runs the main looper until the value is there (at most 20 s). */
    static <T> T waitFor(Supplier<T> value) {
        // 20 s of wall time; a null from the supplier means not yet.
        long deadline = System.currentTimeMillis() + 20_000;
        T v;
        while ((v = value.get()) == null && System.currentTimeMillis() < deadline) {
            // Idling runs main-looper work; the 20 ms sleep gives background threads time to
            // answer.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // On timeout v is still null and the assertion fails the test.
        assertNotNull("no answer within 20 s", v);
        return v;
    }
}
