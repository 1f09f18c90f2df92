/*
 * Starts the app under Robolectric the way Android would: first the manifest's content providers,
 * then the launcher activity, then each activity it starts. From the main menu it walks the
 * tutorial and the first campaign mission to a won game. The static helpers are shared with other
 * tests. They advance the main looper in fixed slices against a 60-second wall-clock deadline,
 * because loading runs partly on other threads. The tutorial is won by deleting the enemy's units
 * directly. The mission is played turn by turn, and attackOrAdvance drives one unit through the
 * touch manager's highlighted cells.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.Intent;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.tellevan.strategylibrary.achievements.AchievementsActivity;
import com.tellevan.strategylibrary.achievements.AchievementsFragment;
import com.tellevan.strategylibrary.gui.highlight.HighLightAttack;
import com.tellevan.strategylibrary.gui.highlight.HighLightCellDataPack;
import com.tellevan.strategylibrary.gui.highlight.HighLightConfirmMove;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Campaigns and tutorials from the main menu: the tutorial button opens the tutorial's map list, its map opens the
 * game setup, which shows the map's objective trigger, and launch opens the game screen with the
 * tutorial map, whose start trigger shows its message; defeating the enemy fulfils the objective and
 * wins the mission.
 */
@RunWith(RobolectricTestRunner.class)
public class CampaignTest {

    /** As Android does when the process starts: the manifest's content providers (WorkManager's start-up). */
    @SuppressWarnings("unchecked")
    public static void startTheContentProviders() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // GET_PROVIDERS fills the package info's providers array. Each provider is loaded by class
        // name and created with its own ProviderInfo, so it sees the same authority and metadata
        // as on a device.
        for (ProviderInfo provider : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
    }

    /** The app's start: the launcher (splash) loads the settings and game data until it opens the main menu. */
    @SuppressWarnings("unchecked")
    public static Activity startTheApp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Gives the package info one signature before the launcher runs, so code that reads the
        // app's signatures finds an entry.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        startTheContentProviders();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        // The launcher class comes from the launch intent's component rather than being named
        // here, so the test follows whatever the manifest declares.
        Activity splash = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        // Polls until the splash starts its next activity or 60 s pass. Each round advances the
        // looper clock by 100 ms so delayed posts run, and sleeps briefly so background loading
        // can progress. On timeout, follow's assertion fails with "opened no screen".
        long deadline = System.currentTimeMillis() + 60_000;
        while (shadowOf(splash).peekNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        return follow(splash);
    }

    /** Opens the game screen and waits until it has loaded its game. */
    public static ActivityController<GameForm> openGame(Intent intent) throws Exception {
        ActivityController<GameForm> screen = Robolectric.buildActivity(GameForm.class, intent).setup();
        GameForm form = screen.get();
        long deadline = System.currentTimeMillis() + 60_000;
        // Loading is over only when the engine has a scene and isLoadingGameArea is false. Either
        // condition alone can hold mid-load.
        while ((form.getEngine().getScene() == null || form.isLoadingGameArea) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        // Ten further 50 ms slices (500 ms of looper time) run work posted at the end of loading,
        // such as the start trigger's message, before callers assert on it.
        for (int i = 0; i < 10; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // A load that times out surfaces here rather than as a null pointer later.
        assertNotNull("the game screen loaded no game", form.game);
        return screen;
    }

    @SuppressWarnings("unchecked")
    public static Activity follow(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call moves exactly one
        // screen forward. Passing the intent to the new activity carries its extras, such as
        // map_name.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " opened no screen", next);
        Activity a = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // Runs what the new activity posted during setup, so its views are populated when the
        // caller reads them.
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /**
     * Collects the text of every ArtDialog that ShadowDialog recorded as shown, including closed
     * ones. This lets a message shown at game start still be found afterwards.
     */
    public static java.util.List<String> shownMessages() {
        java.util.List<String> texts = new java.util.ArrayList<>();
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d instanceof VisualPack.ArtDialog) texts.add(((VisualPack.ArtDialog) d).txtMsg.getText().toString());
        return texts;
    }

    @Test
    public void tutorialButtonLaunchesTheTutorialMapWithItsObjective() throws Exception {
        Activity menu = startTheApp();
        menu.findViewById(R.id.btCampaignTutorial).performClick();

        Activity maps = follow(menu);
        // listType is static, so it shows which list the maps screen was opened for.
        assertEquals(PredefMapsFragment.EListType.CAMPAIGN, PredefMapsFragment.listType);
        ListView list = maps.findViewById(android.R.id.list);
        assertEquals("the tutorial list's maps", 1, list.getCount());
        shadowOf(list).performItemClick(0);

        Activity setup = follow(maps);
        assertEquals("TUTORIAL_1", setup.getIntent().getStringExtra("map_name"));
        ViewGroup objectives = setup.findViewById(R.id.llObjectiveItems);
        assertEquals(1, objectives.getChildCount());
        assertTrue(((TextView) objectives.getChildAt(0)).getText().toString().endsWith("Defeat the enemy"));

        setup.findViewById(R.id.btLaunch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The game intent is taken by hand instead of through follow, because the game screen
        // needs openGame's loading wait.
        Intent game = shadowOf(setup).getNextStartedActivity();
        assertEquals(GameForm.class.getName(), game.getComponent().getClassName());
        // createThisGame is a static field that the launch sets; it holds the map name and the
        // player slots that the game screen will build.
        GameForm.MapCreateParam create = GameForm.createThisGame;
        assertEquals("TUTORIAL_1", create.mapName);
        assertEquals(2, create.players.length);
        assertEquals(Defines.EController.HUMAN, create.players[0].controllerType);

        GameForm form = openGame(game).get();
        // the map's start trigger shows its message once the game is loaded
        assertEquals(Game.EGameStatus.WAIT_PLAYER_TURN, form.game.status);
        assertTrue(shownMessages().contains("Tap your swordsman, then tap a tile to move. Tap an enemy next to it to attack. End the turn with the arrow button."));
        // Trigger 0, the start trigger, has fired and switched off, while trigger 1, the
        // objective, is still armed.
        assertFalse(form.game.getTriggers().get(0).isOn());
        assertTrue(form.game.getTriggers().get(1).isOn());

        // the objective: the enemy's last units fall to the player, the enemy is defeated and the player wins
        Player enemy = form.game.players[1];
        // Each enemy unit is deleted with the human player as the second argument. Idling
        // afterwards lets the defeat and objective checks run.
        for (Unit u : form.game.mWorldMap.getAllPlayerUnits(enemy, 0))
            form.game.mWorldMap.deleteUnit(u, form.game.players[0]);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(enemy.isDefeated());
        assertFalse("the objective trigger fired", form.game.getTriggers().get(1).isOn());
        assertEquals(Game.EGameStatus.GAME_OVER, form.game.status);
        assertEquals(Player.STATUS_WON, form.game.players[0].getStatus());
        boolean winShown = false;
        // The game-over dialog is recognised as a still-showing dialog that contains
        // R.id.textTurns.
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            winShown |= d.isShowing() && d.findViewById(R.id.textTurns) != null;
        assertTrue("the game-over dialog", winShown);
    }

    /**
     * The campaign button's mission "The First Border", played to its end on the game screen: each turn every soldier
     * of the North attacks a unit of the South in its reach, or else steps toward the South's town centre (into it
     * once it stands empty) and attacks from there, while the peasant keeps the North's town centre; then the HUD ends
     * the turn and the South's AI plays. The objective trigger fires on the South's defeat and the mission is won; the win
     * adds XP, and the in-game menu lists the achievements of this game's player.
     */
    @Test
    public void theCampaignMissionIsWonByPlay() throws Exception {
        Activity menu = startTheApp();
        menu.findViewById(R.id.btCampaign).performClick();
        Activity missions = follow(menu);
        missions.findViewById(com.tellevan.ageofstrategy.R.id.btCampaignStory).performClick();
        Activity maps = follow(missions);
        shadowOf((ListView) maps.findViewById(android.R.id.list)).performItemClick(0);
        Activity setup = follow(maps);
        assertEquals("CAMPAIGN_1", setup.getIntent().getStringExtra("map_name"));
        setup.findViewById(R.id.btLaunch).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The XP total before the game, so the check after the win can prove that XP was added.
        int xp = new AccountDataHandler().getAccountData().getXp().getTotal();
        GameForm form = SkirmishTest.playToTheEnd(openGame(shadowOf(setup).getNextStartedActivity()).get());
        Game game = form.game;
        Player north = game.players[0], south = game.players[1];
        // Tile row 6, column 8 holds the South's town centre, so its owner shows who took it.
        assertEquals("the South's town centre taken", north, game.mWorldMap.getTileUnit(6, 8).getPlayer());
        assertTrue(south.isDefeated());
        assertEquals(Player.STATUS_WON, north.getStatus());
        assertFalse("the objective trigger fired", game.getTriggers().get(1).isOn());

        // the won game adds XP (the game-over dialog's XP button); the in-game menu lists this game's achievements
        SkirmishTest.waitFor(() -> ShadowDialog.getLatestDialog() instanceof VisualPack.ArtDialog
                && ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btNeutral.getVisibility() == View.VISIBLE, 10_000);
        // The wait above, up to 10 s for an ArtDialog whose neutral (XP) button is visible,
        // ensures the XP has been granted before it is read.
        assertTrue("no XP added", new AccountDataHandler().getAccountData().getXp().getTotal() > xp);
        form.gameFormHud.menuButtonClicked();
        SkirmishTest.idle(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btAchievements).performClick();
        // The achievements screen is built from the captured intent, so its extras match what the
        // game screen sent.
        Intent open = shadowOf(form).getNextStartedActivity();
        assertEquals(AchievementsActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(AchievementsActivity.class, open).setup().get();
        SkirmishTest.idle(2);
        // playerOfThisGame is static and set from the game, which is why the rows count this
        // game's player as well as the account.
        assertEquals(north, AchievementsFragment.playerOfThisGame);
        ListView list = screen.findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
        // in game a row counts this game's player and the account: "game+account/amount"
        String progress = ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text3)).getText().toString();
        // For example "3+12/20" matches: digits, a plus sign, digits, a slash, digits.
        assertTrue(progress, progress.matches("\\d+\\+\\d+/\\d+"));
    }

    /** A unit's go: it attacks a unit of the foe in reach; else it steps to the tile nearest the foe's town centre, onto it once it is empty, and tries again. */
    static void attackOrAdvance(GameForm form, Unit u, Player foe) throws InterruptedException {
        // At most two goes. The first may move, the second only attacks from the new tile. The
        // loop stops early once the unit dies or the game ends.
        for (int go = 0; go < 2 && u.isAlive() && form.game.status != Game.EGameStatus.GAME_OVER; go++) {
            SkirmishTest.select(form, u);
            // Attack highlights of the selected unit; any that is empty or holds another player's
            // unit is skipped.
            for (Object a : SkirmishTest.touchAreas(form, HighLightAttack.class)) {
                Unit target = form.game.mWorldMap.getTileUnit(((HighLightAttack) a).row, ((HighLightAttack) a).column);
                if (target == null || target.getPlayer() != foe) continue;
                form.touchManager.onHighlightedCellClick(a);
                SkirmishTest.idle(2);
                // Returning only after the attack animation ends keeps the next unit's selection
                // from overlapping it.
                SkirmishTest.waitFor(() -> !form.ui.isUnitAnimationRunning, 20_000);
                return;
            }
            HighLightCellDataPack best = null;
            int bestDistance = Integer.MAX_VALUE;
            // Of the foe's units, only town centres count. The move cell with the smallest row
            // plus column distance wins. With a centre at (6,8), a cell at (5,8) scores 1 and
            // beats (4,7), which scores 2 + 1 = 3.
            for (Unit tc : form.game.mWorldMap.getAllPlayerUnits(foe, 0))
                for (Object a : SkirmishTest.touchAreas(form, HighLightCellDataPack.class)) {
                    HighLightCellDataPack step = (HighLightCellDataPack) a;
                    int distance = Math.abs(step.row - tc.getSafeRow()) + Math.abs(step.column - tc.getSafeCol());
                    if (tc.isTC() && distance < bestDistance) { best = step; bestDistance = distance; }
                }
            // With no town centre or no move cell the unit stays put. On the second go it never
            // moves again.
            if (best == null || go == 1) return;
            // A move takes two touches: the chosen cell, then the HighLightConfirmMove area that
            // appears for it.
            form.touchManager.onHighlightedCellClick(best);
            SkirmishTest.idle(2);
            form.touchManager.onHighlightedCellClick(SkirmishTest.touchArea(form, HighLightConfirmMove.class));
            SkirmishTest.idle(2);
            // After the move animation the loop runs again, so the unit can attack from its new
            // tile.
            SkirmishTest.waitFor(() -> !form.ui.isUnitAnimationRunning, 20_000);
        }
    }
}
