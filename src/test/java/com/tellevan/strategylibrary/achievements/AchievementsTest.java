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

import java.util.ArrayList;
import java.util.Arrays;

/** Job 11: achievements counted as the game reports events, granted, and listed by the docs menu's achievements screen. */
@RunWith(RobolectricTestRunner.class)
public class AchievementsTest {
    AccountDataHandler.AccountData account;

    @Before
    public void loadGameData() {
        ZTSConstantsFiller.init();
        Activity a = Robolectric.buildActivity(Activity.class).setup().get();
        if (GameForm.staticEngine == null) GameForm.staticEngine = new Engine(GameForm.getEngineOptions(a));
        GameForm.resourcesLoadSequence(a, null);
        account = new AccountDataHandler(a).getAccountData();
        account.achievements = null;
        account.counterValues = null;
    }

    @Test
    public void fiveUpgradesBoughtShowAsAchievedInTheList() {
        AccountDataHandler handler = new AccountDataHandler();
        for (int i = 0; i < 5; i++) {
            assertFalse(account.getAchievements().achieveds.containsKey("ACH_5_UPGRADES"));
            EventHandler.eventBuyUpgrade(handler, 10, false);
        }
        assertTrue(account.getAchievements().achieveds.containsKey("ACH_5_UPGRADES"));

        DocsSub docs = Robolectric.buildActivity(DocsSub.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        docs.findViewById(R.id.btAchievements).performClick();
        Intent open = shadowOf(docs).getNextStartedActivity();
        AchievementsActivity screen = Robolectric.buildActivity(AchievementsActivity.class, open).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = screen.findViewById(android.R.id.list);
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
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, sword, null);
        assertFalse(AchievementHandler.merge(account, account.getCounterValues(), player, account.getAchievements()));
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, bow, null);

        // four conversions in a turn do not reach five: the turn's end clears them
        for (int i = 0; i < 4; i++) player.eventOccurs(EAchievementType.CONVERT_ANY_OF_WHATS_AMOUNT_TIMES, sword, null);
        assertEquals(4, player.getValue("ACH_CONVERT_5_IN_ONE_TURN"));
        player.scopeEnded(EAchievementScope.IN_ONE_TURN);
        assertEquals(0, player.getValue("ACH_CONVERT_5_IN_ONE_TURN"));

        assertTrue(AchievementHandler.merge(account, account.getCounterValues(), player, account.getAchievements()));
        assertNotNull(account.getAchievements().achieveds.get("ACH_KILL_ALL_KINDS"));
        long granted = account.getAchievements().achieveds.get("ACH_KILL_ALL_KINDS").ts;
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, sword, null);
        player.eventOccurs(EAchievementType.KILL_ALL_OF_WHATS, bow, null);
        assertFalse(AchievementHandler.merge(account, account.getCounterValues(), player, account.getAchievements()));
        assertEquals(granted, account.getAchievements().achieveds.get("ACH_KILL_ALL_KINDS").ts);
        assertFalse(account.getAchievements().achieveds.containsKey("ACH_CONVERT_5_IN_ONE_TURN"));
    }
}
