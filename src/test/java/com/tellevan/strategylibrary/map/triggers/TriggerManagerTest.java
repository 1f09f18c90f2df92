/*
 * Opens the campaign tutorial the way a player would (menu, map list, setup, launch) and then
 * calls TriggerManager directly on the loaded game. Each test checks trigger on/off state, how
 * often the welcome message was shown, and the game status. In trigger 0 the welcome message is
 * the second entry; in trigger 1 the objective's win effect is the second entry. The tests edit
 * these entries in place, so each one relies on @Before loading a fresh game.
 */
package com.tellevan.strategylibrary.map.triggers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.ListView;

import com.tellevan.strategylibrary.CampaignTest;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Collections;

/** The trigger rules a mission rests on, on the tutorial's game as the game screen loads it. */
@RunWith(RobolectricTestRunner.class)
public class TriggerManagerTest {
    /**
     * Must match the tutorial's welcome text exactly, because shown messages are counted by
     * equality.
     */
    static final String WELCOME = "Tap your swordsman, then tap a tile to move. Tap an enemy next to it to attack. End the turn with the arrow button.";
    Game game;

    @Before
    public void openTheTutorial() throws Exception {
        Activity menu = CampaignTest.startTheApp();
        menu.findViewById(R.id.btCampaignTutorial).performClick();
        Activity maps = CampaignTest.follow(menu);
        shadowOf((ListView) maps.findViewById(android.R.id.list)).performItemClick(0);
        Activity setup = CampaignTest.follow(maps);
        setup.findViewById(R.id.btLaunch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // This is the game of the activity that setup's launch button started; its game field is
        // what the tests drive.
        game = CampaignTest.openGame(shadowOf(setup).getNextStartedActivity()).get().game;
    }

    /**
     * Runs the posted work first so that messages queued by a trigger are counted, then returns
     * how often the welcome text appeared.
     */
    int welcomesShown() {
        shadowOf(Looper.getMainLooper()).idle();
        return Collections.frequency(CampaignTest.shownMessages(), WELCOME);
    }

    @Test
    public void aTriggerFiresOnItsOwnConditionOnceUnlessLoopingAndItsMessageReachesOnlyItsPlayer() {
        TriggerManager.Trigger welcome = game.getTriggers().get(0);
        TriggerManager.ConditionOrEffect message = welcome.getConditionsOrEffects().get(1);
        // The game's start has already fired the welcome once and turned the trigger off.
        assertEquals("shown once at the start", 1, welcomesShown());
        assertFalse(welcome.isOn());

        // a condition type the trigger doesn't hold starts nothing
        welcome.setOn(true);
        // Player-defeated is not among the welcome trigger's conditions, so nothing runs and the
        // trigger stays on.
        TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_PLAYER_DEFEATED);
        assertTrue(welcome.isOn());
        assertEquals(1, welcomesShown());

        // a message for the other player isn't shown to this device's player; the trigger is spent
        message.setPlayer1(game.players[1]);
        // The trigger fires but its message goes to player 1, so this device shows nothing new and
        // the trigger still turns off.
        TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_GAME_STARTED);
        assertFalse(welcome.isOn());
        assertEquals(1, welcomesShown());

        // a looping trigger stays on and fires each time
        message.setPlayer1(game.players[0]);
        welcome.setOn(true);
        welcome.setLooping(true);
        TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_GAME_STARTED);
        TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_GAME_STARTED);
        assertTrue(welcome.isOn());
        // The earlier single showing plus the two looping runs gives 3.
        assertEquals(3, welcomesShown());
    }

    @Test
    public void theEnemysVictoryLosesTheMission() {
        TriggerManager.Trigger objective = game.getTriggers().get(1);
        TriggerManager.ConditionOrEffect win = objective.getConditionsOrEffects().get(1);
        // while the enemy stands the objective holds back
        TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_PLAYER_DEFEATED);
        assertTrue(objective.isOn());
        assertEquals(Game.EGameStatus.WAIT_PLAYER_TURN, game.status);

        // the same objective turned round: the player is defeated and the enemy declared victor
        objective.getConditionsOrEffects().get(0).setPlayer1(game.players[0]);
        win.setPlayer1(game.players[1]);
        // No explicit trigger call follows the status change, so setting the status itself must
        // lead to the triggers being run. The idle lets that posted work finish.
        game.players[0].setStatus(Player.STATUS_LOST);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(objective.isOn());
        assertEquals(Player.STATUS_WON, game.players[1].getStatus());
        assertEquals(Game.EGameStatus.GAME_OVER, game.status);
    }

    @Test
    public void anItemConditionSetInTheEditorHoldsItsTriggerBack() {
        TriggerManager.Trigger welcome = game.getTriggers().get(0);
        assertEquals(1, welcomesShown());
        TriggerManager.ConditionOrEffect potion = new TriggerManager.ConditionOrEffect(welcome.getNextCondEffID());
        potion.setTypeID(TriggerManager.TRIGGER_COND_IS_ITEM_TYPE_ON_OBJS);
        potion.setIsCondition(); // as the trigger editor does when the type is chosen
        // The required item type goes in the entry's message field, with 1 in int1.
        potion.setMessage("ITEM_POTION_SMALL");
        potion.setInt1(1);
        welcome.getConditionsOrEffects().add(potion);
        // The trigger is switched back on because the game's start had spent it.
        welcome.setOn(true);
        // nobody carries a potion: the game's start doesn't fire the trigger
        TriggerManager.conditionMayChangeRunAppropriateTriggers(game, TriggerManager.TRIGGER_COND_GAME_STARTED);
        // The trigger staying on and showing no extra welcome proves that the unmet item condition
        // held back the whole trigger.
        assertTrue("fired without the potion", welcome.isOn());
        assertEquals(1, welcomesShown());
    }
}
