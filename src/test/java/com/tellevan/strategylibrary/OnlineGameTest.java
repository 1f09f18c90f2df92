/*
 * Plays one network game between two accounts through the app's server calls against a
 * GameServerStandIn. The calls go in order: create both accounts, log in as alice, run the create
 * precheck and upload, then log in as bob, find the game, download it, run the join precheck and
 * upload. After that alice's refresh gets version 2, a turn notification appears and the badge
 * dialog shows. Callback-based calls are made blocking by passing an AtomicReference setter and
 * polling it with waitFor, which runs the main looper meanwhile. Because the game screen is not
 * built, the test writes the save and the game list entry itself.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;

import com.library.zts.Prefs;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.messaging.notif.NotificationManager;
import com.tellevan.strategylibrary.server.GameUploadManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

import server.GameServerStandIn;

/**
 * Online games against the game server stand-in, through the app's own server calls: two accounts, the
 * first creates a network game, the second finds it in the join list, joins it and sends his turn,
 * which the first one's background refresh receives; then Multi from the main menu opens her network
 * games, whose badge dialog tells her of her new badge. (This app turns the per-action log off:
 * DefinesLoader's IS_ACTION_SAVE_ON is false, so turns travel as the game's save.)
 */
@RunWith(RobolectricTestRunner.class)
public class OnlineGameTest {
    /**
     * Stopped after every test, so each test starts a fresh one.
     */
    GameServerStandIn server;
    /**
     * The application context, used for the save store, the strings and the notification service.
     */
    Context ctx;

    /**
     * Starts the game server stand-in where the app will call it: the setting is read once, when
     * Defines loads, so a test that comes after that read follows the address already set.
     */
    static GameServerStandIn startTheServerStandIn() throws Exception {
        // This static helper is also used by the other network tests.
        GameServerStandIn server = GameServerStandIn.start(0);
        // Sets the property only when it is absent, so a value given from outside keeps priority.
        if (System.getProperty("game.server.url") == null) System.setProperty("game.server.url", server.baseUrl);
        URL set = new URL(Defines.URL_GET_NETWORK_GAME_LIST);
        if (!Defines.URL_GET_NETWORK_GAME_LIST.startsWith(server.baseUrl)) {
            server.stop();
            assertEquals("127.0.0.1", set.getHost());
            server = GameServerStandIn.start(set.getPort());
        }
        return server;
    }

    @Before
    public void pointTheAppAtTheStandIn() throws Exception {
        server = startTheServerStandIn();
        ctx = RuntimeEnvironment.getApplication();
        // Started as the app process would start them, before any screen uses them.
        CampaignTest.startTheContentProviders();
        // the installed app's signing certificate, which the server calls hash into their h parameter
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
    }

    @After
    public void stopServer() {
        server.stop();
    }

    @Test
    public void createJoinAndTakeATurn() {
        AccountActivity accountScreen = Robolectric.buildActivity(AccountActivity.class).setup().get();
        AccountFragment account = (AccountFragment) accountScreen.getSupportFragmentManager().findFragmentById(R.id.account_container);
        // The login flag is false, so both accounts are created; each creation logs that account
        // in.
        String alice = signIn(account, false, "alice");
        String bob = signIn(account, false, "bob");
        assertNotEquals(alice, bob);

        // alice creates the game: precheck, then her game screen's save goes up as waiting for a joiner
        signIn(account, true, "alice");
        // A create precheck has no game id yet and version 0.
        assertEquals(GameUploadManager.EResult.OK, precheck(accountScreen, null, GameUploadManager.EMode.CREATE, 0));
        // the game screen can't build a game here: its save and list entry are put as it leaves them
        String id = "G-" + alice + "-1";
        LocalSaveManager ls = LocalSaveManager.getLs(ctx);
        // Stored under the game's preference name as the gzip prefix plus a zipped JSON that holds
        // only the game id.
        Prefs.setString(ls.context, LocalSaveManager.getGameNameInPref(id),
                LocalSaveManager.PREFIX_GZIP + ZTSPacket.Serializing.getStringZipped("{\"globalGameID\":\"" + id + "\"}"));
        LocalSaveManager.GameListData data = new LocalSaveManager.GameListData(id, true, true);
        data.gameStatus = Game.EGameStatus.WAIT_JOINER;
        data.mapName = "duel";
        data.currentPlayerGlobalID = alice;
        // Slot 1 is alice as a human player, and slot 2 is an open multiplayer seat with no player
        // id until bob takes it below.
        data.onCreatePlayers = new GameForm.MapCreateParamPlayer[]{
                new GameForm.MapCreateParamPlayer("alice", 0, 1, Defines.EController.HUMAN, Defines.EColors.RED, alice, ""),
                new GameForm.MapCreateParamPlayer("", 0, 2, Defines.EController.MULTIPLAYER, Defines.EColors.BLUE, null, "")};
        // Both the id list and the data map need the entry, or the upload does not find the game.
        ls.getGameList().globalIDs.add(id);
        ls.getGameList().gameListDataMap.put(id, data);
        // After the first upload the server holds version 1.
        upload(ls, id);
        assertEquals("the server's version of the created game", 1, data.uploadVersion);

        // bob: join list, precheck, download, then his joined game goes up with alice to move
        signIn(account, true, "bob");
        // The join list fetched directly must contain alice's game before the screens are checked.
        assertTrue(Arrays.asList(gameList(accountScreen, PredefMapsFragment.EListType.NETWORK_JOIN).gameGlobalIDs).contains(id));
        // his join list, from the main menu (Multi, join a game), lists it; its row holds no placeholder or other screen's control
        MainMenu bobsMenu = Robolectric.buildActivity(MainMenu.class).setup().get();
        bobsMenu.findViewById(R.id.btMulti).performClick();
        RunningGamesActivity running = DocsTest.open(bobsMenu, RunningGamesActivity.class);
        running.findViewById(R.id.btJoinAGame).performClick();
        NetworkGamesActivity join = DocsTest.open(running, NetworkGamesActivity.class);
        AccountFriendsChatTest.assertNoPlaceholder(AccountFriendsChatTest.texts(
                waitFor(() -> AccountFriendsChatTest.listWith(join, ctx.getString(R.string.network_list_loading_item)))));
        data = ls.getGameList().gameListDataMap.get(id); // as the running games screen has read the list again
        AtomicReference<LocalSaveManager.NetGameResult> got = new AtomicReference<>();
        // Downloads the game as bob; the result callback sets got.
        ls.startNetDownloadGame(ctx, id, Defines.URL_GET_NETWORK_GAME + "?project=" + Defines.APP_PREFIX + "&id=" + id + "&user=" + bob,
                null, null, got::set, null);
        LocalSaveManager.NetGameResult joined = waitFor(got::get);
        assertEquals(1, joined.newVersion);
        // The join precheck is given the version that was just downloaded.
        assertEquals(GameUploadManager.EResult.OK, precheck(accountScreen, id, GameUploadManager.EMode.JOIN, joined.newVersion));
        // Sets what a joined game holds: version 1, alice to move, and bob in slot 2.
        // needSendToServer makes netSendGameToServerIfNeeded send it.
        data.uploadVersion = joined.newVersion;
        data.gameStatus = Game.EGameStatus.WAIT_PLAYER_TURN;
        data.currentPlayerGlobalID = alice;
        data.onCreatePlayers[1].playerGlobalID = bob;
        data.needSendToServer = true;
        upload(ls, id);
        // The upload moves the server's version from 1 to 2.
        assertEquals("the server's version of the joined game", 2, data.uploadVersion);
        assertTrue(Arrays.asList(gameList(accountScreen, PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE).gameGlobalIDs).contains(id));

        // alice's device knew version 1: her background refresh gets bob's turn, and the your-turn check notifies her
        signIn(account, true, "alice");
        String ask = Defines.URL_GET_NETWORK_GAME + "?project=" + Defines.APP_PREFIX + "&id=" + id;
        AtomicReference<LocalSaveManager.NetGameResult> refreshed = new AtomicReference<>();
        // The last argument is the version alice's device knows, 1, so the refresh must bring
        // version 2.
        ls.startNetDownloadGame(ctx, id, ask, ask + "&spc=STATUS", null, refreshed::set, 1);
        assertEquals(2, waitFor(refreshed::get).newVersion);
        android.app.NotificationManager notifications = (android.app.NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
        // No notification exists before the your-turn check.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        NotificationManager.notifyIfYourTurn();
        // The ternary is reversed, so the wait ends when the first notification appears.
        waitFor(() -> shadowOf(notifications).getAllNotifications().isEmpty() ? null : true);

        // Multi from the main menu opens her network games; her badge (a game, no skipped turn) is new there
        MainMenu menu = DocsTest.startMainMenu().get();
        int shown = ShadowDialog.getShownDialogs().size();
        menu.findViewById(R.id.btMulti).performClick();
        DocsTest.open(menu, RunningGamesActivity.class);
        // Looks only at dialogs shown after the Multi click, and takes the first ArtDialog whose
        // layout holds a badge image.
        VisualPack.ArtDialog badge = waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs().subList(shown, ShadowDialog.getShownDialogs().size()))
                if (d instanceof VisualPack.ArtDialog && ((VisualPack.ArtDialog) d).visibleLayout.findViewById(R.id.imgBadge) != null)
                    return (VisualPack.ArtDialog) d;
            return null;
        });
        assertTrue(badge.isShowing());
        assertEquals(ctx.getString(R.string.dialog_badge_your_new_badge_promote), badge.txtMsg.getText().toString());
    }

    /** Creates (or logs in to) the account through the account screen and confirms its dialog; returns the player's id. */
    String signIn(AccountFragment account, boolean login, String name) {
        int shown = ShadowDialog.getShownDialogs().size();
        account.netLoginOrCreateAccount(null, login, name, name + "-pass", "");
        VisualPack.ArtDialog d = (VisualPack.ArtDialog) waitFor(() -> {
            Dialog last = ShadowDialog.getShownDialogs().size() > shown ? ShadowDialog.getLatestDialog() : null;
            // Any dialog that is not an ArtDialog keeps the wait going.
            return last instanceof VisualPack.ArtDialog ? last : null;
        });
        d.btOK.performClick();
        // Runs the work posted after the dialog closes, so the login state is final when it is
        // checked.
        shadowOf(Looper.getMainLooper()).idle();
        return assertLogged(name);
    }

    /**
     * Checks both the stored player id and the name the account screen reports, and returns the
     * id.
     */
    String assertLogged(String name) {
        String id = AccountDataHandler.getLoggedPlayerGlobalID();
        assertNotNull(name + " is not logged in", id);
        assertEquals(name, AccountFragment.getLoggedPlayerName(ctx));
        return id;
    }

    /**
     * Makes netGameUploadPrecheck blocking: its callback sets the result, and waitFor polls it.
     */
    GameUploadManager.EResult precheck(android.app.Activity act, String gameID, GameUploadManager.EMode mode, int version) {
        AtomicReference<GameUploadManager.EResult> r = new AtomicReference<>();
        GameUploadManager.netGameUploadPrecheck(act, gameID, mode, version, false, false, r::set);
        return waitFor(r::get);
    }

    /** Sends the game as its screen does when a turn ends, and waits until the upload is done. */
    void upload(LocalSaveManager ls, String id) {
        AtomicReference<LocalSaveManager.ENetSendGameToServerAttempt> r = new AtomicReference<>();
        // The call must report that a send was started, or the wait below would never end.
        assertTrue(ls.netSendGameToServerIfNeeded(ctx, id, r::set, false, false));
        waitFor(r::get);
    }

    /**
     * Makes loadGameList blocking in the same way; the result holds the listed game ids.
     */
    NetworkGamesFragment.NetGameListResult gameList(android.app.Activity act, PredefMapsFragment.EListType type) {
        AtomicReference<NetworkGamesFragment.NetGameListResult> r = new AtomicReference<>();
        NetworkGamesFragment.loadGameList(act, type, r::set);
        return waitFor(r::get);
    }

    /** Runs the main looper until the value is there (at most 20 s). */
    static <T> T waitFor(Supplier<T> value) {
        // The deadline is measured in wall-clock time, while the looper is idled between polls.
        long deadline = System.currentTimeMillis() + 20_000;
        T v;
        // Each poll runs the main looper so posted callbacks can deliver. The 20 ms sleep lets
        // background network threads make progress, so a value set on the third poll arrives after
        // about 40 ms.
        while ((v = value.get()) == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A value still null at the deadline fails the test with this message.
        assertNotNull("no answer within 20 s", v);
        return v;
    }
}
