/*
 * Checks achievements from game event to account to screen. Events go into a CounterValues set,
 * either the account's own or a per-game one that AchievementHandler.merge folds into the account,
 * adding entries to its achieveds map. The docs menu opens AchievementsActivity, whose list rows
 * follow the key order of LoadAchievements.loadedAchievements. The last test plays a skirmish
 * through the real activities and reads the turn counter on the account.
 */
package com.tellevan.strategylibrary.achievements;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.DocsTest;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameSetupActivity;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.PredefMapsActivity;
import com.tellevan.strategylibrary.PredefMapsFragment;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.DocsSub;
import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ZTSConstantsFiller;
import com.tellevan.strategylibrary.achievements.AchievementHandler.EAchievementScope;
import com.tellevan.strategylibrary.achievements.AchievementHandler.EAchievementType;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadAchievements;

import org.andengine.engine.Engine;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

/** Achievements counted as the game reports events, granted, and listed by the docs menu's achievements screen. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    /**
     * The account whose achievements and counters every assertion reads.
     */
    AccountDataHandler.AccountData account;

    @Before
    public void loadGameData() {
        // Constants and resources must be loaded before unit type names translate or achievements
        // can be looked up; the engine sits in a static field, so it is created once and reused.
        ZTSConstantsFiller.init();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        if (GameForm.staticEngine == null) GameForm.staticEngine = new Engine(GameForm.getEngineOptions(a));
        GameForm.resourcesLoadSequence(a, null);
        account = new AccountDataHandler(a).getAccountData();
        // Cleared so that no progress from an earlier test counts; the getters below are expected
        // to supply empty ones.
        account.achievements = null;
        account.counterValues = null;
    }

    @Test
    public void fiveUpgradesBoughtShowAsAchievedInTheList() {
        AccountDataHandler handler = new AccountDataHandler();
        // The achievement must still be missing before each of the five purchases, so it is
        // granted by the fifth and not earlier.
        for (int i = 0; i < 5; i++) {
            assertFalse(account.getAchievements().achieveds.containsKey("ACH_5_UPGRADES"));
            EventHandler.eventBuyUpgrade(handler, 10, false);
        }
        assertTrue(account.getAchievements().achieveds.containsKey("ACH_5_UPGRADES"));

        DocsSub docs = Robolectric.buildActivity(DocsSub.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        docs.findViewById(R.id.btAchievements).performClick();
        // The click only requests the achievements screen; Robolectric records the intent, and the
        // screen is built from it by hand.
        Intent open = shadowOf(docs).getNextStartedActivity();
        AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(android.R.id.list);
        // The list follows the key order of the loaded achievements, so this index is the row of
        // the achievement.
        int row = new ArrayList<>(LoadAchievements.loadedAchievements.keySet()).indexOf("ACH_5_UPGRADES");
        View view = list.getAdapter().getView(row, null, list);
        assertEquals(Lang.getString(R.string.achievements_ready), ((TextView) view.findViewById(R.id.text2)).getText().toString());
        View other = list.getAdapter().getView(row == 0 ? 1 : 0, null, list);
        assertEquals(Lang.getString(R.string.achievements_inprog), ((TextView) other.findViewById(R.id.text2)).getText().toString());
    }

    /** A list achievement (kill every listed kind in one game) is ticked off per kind, granted at the turn's merge, and kept once granted. */
    @Test
    public void allKindsCounterGrantsOnMergeOnce() {
        CounterValues player = new CounterValues(null);
        player.achToCheckInThisGame = new ArrayList<>(Arrays.asList("ACH_KILL_ALL_KINDS", "ACH_CONVERT_5_IN_ONE_TURN"));
        int sword = FileHandling.translateUnitTypeNameToId("UNIT_SWORDMAN");
        int bow = FileHandling.translateUnitTypeNameToId("UNIT_LONGBOWMAN");
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, sword, null);
        // Killing the same kind twice ticks off only one kind, so while the longbowman is missing
        // the merge grants nothing.
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, sword, null);
        assertFalse(AchievementHandler.merge(account, account.getCounterValues(), player, account.getAchievements()));
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, bow, null);

        // four conversions in a turn do not reach five: the turn's end clears them
        for (int i = 0; i < 4; i++) player.eventOccurs(EAchievementType.CONVERT_ANY_OF_WHATS_AMOUNT_TIMES, sword, null);
        assertEquals(4, player.getValue("ACH_CONVERT_5_IN_ONE_TURN"));
        // Ending the turn scope resets the in-one-turn counter from 4 to 0, so the next turn
        // starts again from zero.
        player.scopeEnded(EAchievementScope.IN_ONE_TURN);
        assertEquals(0, player.getValue("ACH_CONVERT_5_IN_ONE_TURN"));

        // Both kinds are now killed, so this merge grants the list achievement and returns true.
        assertTrue(AchievementHandler.merge(account, account.getCounterValues(), player, account.getAchievements()));
        assertNotNull(account.getAchievements().achieveds.get("ACH_KILL_ALL_KINDS"));
        long granted = account.getAchievements().achieveds.get("ACH_KILL_ALL_KINDS").ts;
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, sword, null);
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, bow, null);
        // Killing both kinds again returns false and keeps the first timestamp, so a granted
        // achievement is not granted anew.
        assertFalse(AchievementHandler.merge(account, account.getCounterValues(), player, account.getAchievements()));
        assertEquals(granted, account.getAchievements().achieveds.get("ACH_KILL_ALL_KINDS").ts);
        // The conversions never reached five in one turn, so nothing is granted for them.
        assertFalse(account.getAchievements().achieveds.containsKey("ACH_CONVERT_5_IN_ONE_TURN"));
    }

    /** A skirmish: each turn the player starts counts toward "play 100 turns", added to the account when the turn ends. */
    @Test
    public void turnsPlayedInASkirmishCountOnTheAccount() throws Exception {
        // Builds the main menu as the app does, then opens the list of predefined maps.
        DocsTest.startMainMenu();
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), PredefMapsActivity.class)
                .putExtra("list_type", PredefMapsFragment.EListType.MAPS).putExtra("list_id", -100);
        PredefMapsActivity maps = Robolectric.buildActivity(PredefMapsActivity.class, pick).setup().get();
        ListView list = ((PredefMapsFragment) maps.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).getListView();
        waitFor(() -> list.getAdapter() != null);
        list.performItemClick(null, 0, 0);
        GameSetupActivity setup = DocsTest.open(maps, GameSetupActivity.class);
        setup.findViewById(R.id.btLaunch).performClick();
        GameForm form = DocsTest.open(setup, GameForm.class);
        // The game area loads over the looper; a turn can be ended only once the game exists and
        // loading has finished.
        waitFor(() -> form.game != null && !form.isLoadingGameArea);
        Game game = form.game;
        Player human = game.turnHandler.getCurrentPlayer();
        for (int turn = 1; turn <= 2; turn++) {
            int round = game.turnGlobalCounter;
            // Ending the turn shows a dialog whose OK button becomes enabled later, so the click
            // waits until it is.
            form.gameFormHud.nextTurnPressExecute();
            waitFor(() -> ShadowDialog.getLatestDialog() instanceof VisualPack.ArtDialog
                    && ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.isEnabled());
            ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
            // Control comes back to the human only after the other players have moved and the
            // global counter has passed its old value.
            waitFor(() -> game.turnHandler.getCurrentPlayer() == human && game.turnGlobalCounter > round);
            assertEquals(turn, account.getCounterValues().getValue("ACH_PLAY_100_TURNS"));
        }
    }

    /**
     * Polls the condition for up to 60 seconds, advancing the main looper by 50 ms and sleeping 10
     * ms between checks; if the deadline passes first, the final check fails with "timed out".
     */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 60_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
        assertTrue("timed out", done.getAsBoolean());
    }
}
