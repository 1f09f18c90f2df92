/*
 * Drives the campaign tutorial under Robolectric to check that a game survives a save and load.
 * The test starts the app, opens the first map's setup and launches the game, then changes the
 * game by removing one enemy unit. It then stops the game screen so the game is saved, picks the
 * same map again and presses continue. The static state helper flattens a game into strings, so
 * the played game and the loaded game are compared by value. Navigation goes through
 * CampaignTest's helpers, and the main looper is idled after each click so posted work runs before
 * the next check.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Save and load: a local game is saved when the player leaves the game screen, and the campaign's setup
 * screen then offers to continue it; continuing loads the same game back.
 */
@RunWith(RobolectricTestRunner.class)
public class SaveLoadTest {

    /** What must survive: the players, the map's triggers, whose turn it is and every unit with its owner, place and hit points. */
    static List<String> state(Game game) {
        // The order is players, then triggers, then the turn line, then units. Only the units are
        // sorted, so players and triggers must come back in the same order for the two lists to be
        // equal.
        List<String> s = new ArrayList<>();
        for (Player p : game.players) s.add("player " + p.name + " " + p.getStatus() + " " + p.getColor());
        for (com.tellevan.strategylibrary.map.triggers.TriggerManager.Trigger t : game.getTriggers()) s.add("trigger " + t.name + " on " + t.isOn());
        s.add("turn " + game.turnGlobalCounter + " current " + game.turnHandler.getCurrentPlayer().name);
        List<String> units = new ArrayList<>();
        // Each unit becomes one line holding its type, owner, row, column from getSafeLocation,
        // and hit points.
        for (Unit u : game.mWorldMap.getAllPlayerUnits(null, 0))
            units.add(u.type + " of " + u.getPlayer().name + " at " + u.getSafeLocation().row + "," + u.getSafeLocation().column + " hp " + u.hp);
        // Sorting removes any dependence on the order the map returns units in. Two units listed
        // as B then A after loading still compare equal to A then B before saving.
        Collections.sort(units);
        s.addAll(units);
        return s;
    }

    @Test
    public void leavingTheGameSavesItAndContinueLoadsItBack() throws Exception {
        Activity menu = CampaignTest.startTheApp();
        menu.findViewById(R.id.btCampaignTutorial).performClick();
        Activity maps = CampaignTest.follow(menu);
        ListView list = maps.findViewById(android.R.id.list);
        shadowOf(list).performItemClick(0);
        Activity setup = CampaignTest.follow(maps);
        setup.findViewById(R.id.btLaunch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ActivityController<GameForm> screen = CampaignTest.openGame(shadowOf(setup).getNextStartedActivity());
        Game played = screen.get().game;
        // the game moves on from the map's start: one enemy unit falls
        Unit enemy = played.mWorldMap.getAllPlayerUnits(played.players[1], 0).get(0);
        // Removing the unit makes the state differ from the map's start. If the start map were
        // loaded instead of the save, the comparison would fail.
        played.mWorldMap.deleteUnit(enemy, played.players[0]);
        shadowOf(Looper.getMainLooper()).idle();
        // The snapshot is taken before the screen stops, so it holds exactly what the save must
        // reproduce.
        List<String> saved = state(played);

        // Pausing and then stopping the game screen is the step the save relies on. The idle lets
        // posted work finish before the map list is touched again.
        screen.pause().stop();
        shadowOf(Looper.getMainLooper()).idle();

        // the player picks the map again: its setup offers to continue the saved game
        shadowOf(list).performItemClick(0);
        // The maps activity from earlier is reused; follow takes the next activity it started.
        Activity again = CampaignTest.follow(maps);
        View cont = again.findViewById(R.id.btContinue);
        // A visible continue button shows that the setup found the saved game for this map.
        assertEquals(View.VISIBLE, cont.getVisibility());
        cont.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent load = shadowOf(again).getNextStartedActivity();
        // The continue intent names the saved game by its globalGameID under the "ld_game" extra.
        assertEquals(played.globalGameID, load.getStringExtra("ld_game"));
        Game loaded = CampaignTest.openGame(load).get().game;
        // A different Game object rules out the check below passing only because the same instance
        // came back.
        assertNotEquals(played, loaded);
        assertEquals(played.globalGameID, loaded.globalGameID);
        assertEquals(saved, state(loaded));
        // the start message, spent before the save, isn't shown again
        assertEquals(1, Collections.frequency(CampaignTest.shownMessages(), loaded.getTriggers().get(0).getConditionsOrEffects().get(1).getMessage()));
    }
}
