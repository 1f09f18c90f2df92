package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.pm.Signature;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.tellevan.strategylibrary.gui.highlight.HighLightAttack;
import com.tellevan.strategylibrary.gui.highlight.HighLightCellDataPack;
import com.tellevan.strategylibrary.gui.highlight.HighLightCellDataPackAncestor;
import com.tellevan.strategylibrary.gui.highlight.HighLightConfirmMove;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * Job 3, a skirmish against the AI, as the program joins it: the skirmish list (list -100, as the running-games
 * screen opens it) picks the two-player map, the setup's launch button starts the game screen, whose scene and game
 * are built on the main looper; then the game's own handlers select, move, attack, produce and end the turn.
 */
@RunWith(RobolectricTestRunner.class)
public class SkirmishTest {

    /** The app's start loads the settings and game data: the launcher (splash) runs until it opens the main menu. */
    @Before
    @SuppressWarnings("unchecked")
    public void startTheApp() throws Exception {
        if (GameForm.isResourcesLoadSequenceFinished) return;
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        // as Android does when the process starts: the manifest's content providers (WorkManager's start-up)
        for (ProviderInfo provider : ctx.getPackageManager().getPackageInfo(ctx.getPackageName(),
                PackageManager.GET_PROVIDERS | PackageManager.GET_META_DATA).providers)
            Robolectric.buildContentProvider((Class<? extends ContentProvider>) Class.forName(provider.name)).create(provider);
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Class<? extends Activity> launcher = (Class<? extends Activity>) Class.forName(launch.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(launcher, launch).setup().get();
        long deadline = System.currentTimeMillis() + 60_000;
        while (shadowOf(splash).getNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(GameForm.isResourcesLoadSequenceFinished);
    }

    @Test
    public void setupToGameScreenThenEndTurnAndTheAiPlays() throws Exception {
        GameForm form = openSkirmish();
        Game game = form.game;
        Player human = game.turnHandler.getCurrentPlayer();
        assertEquals(Defines.EController.HUMAN, human.controller);
        assertTrue("the human starts with a town centre", hasTC(game, human));
        Player ai = null;
        for (Player p : game.players) if (!p.isNeutral() && p != human) ai = p;
        assertNotNull(ai);
        assertTrue("the AI starts with a town centre", hasTC(game, ai));
        int turn = game.turnGlobalCounter;

        endTurn(form);
        waitFor(() -> game.turnHandler.getCurrentPlayer() == human && game.turnGlobalCounter > turn, 60_000);
        assertEquals(human, game.turnHandler.getCurrentPlayer());
        Unit aiTC = null;
        for (Unit u : game.mWorldMap.getAllPlayerUnits(ai, 0)) if (u.isTC()) aiTC = u;
        assertTrue("the AI set its town centre producing", aiTC.isProducingCurrently());
    }

    /** With "many" starting units the town centre is full; a unit carried in it is picked from its dialog and steps out. */
    @Test
    public void selectAndMoveAUnitOutOfAFullTownCentre() throws Exception {
        GameForm form = openSkirmish("MANY");
        Player human = form.game.turnHandler.getCurrentPlayer();
        Unit sword = null;
        for (Unit u : form.game.mWorldMap.getAllPlayerUnits(human, 0)) if (u.type == 7) sword = u;
        assertEquals("peasant, swordman and longbowman in the town centre", 3, sword.carriedBy.getCarriedUnits().size());

        // select: the tiles it can reach get step shapes; a step, then the path's confirm shape, moves it
        select(form, sword);
        HighLightCellDataPack step = (HighLightCellDataPack) touchArea(form, HighLightCellDataPack.class);
        assertNotNull("no tile to step to", step);
        // movement range and blocking: steps only on clear ground, within its 3 moves from its town centre
        WorldMap.TileLocation at = sword.carriedBy.getSafeLocation();
        for (Object a : touchAreas(form, HighLightCellDataPack.class)) {
            HighLightCellDataPack c = (HighLightCellDataPack) a;
            assertTrue(form.game.mWorldMap.getTileTerrain()[c.row][c.column].isClearGround());
            assertTrue(Math.abs(c.row - at.row) + Math.abs(c.column - at.column) <= 3);
        }
        form.touchManager.onHighlightedCellClick(step);
        idle(2);
        HighLightConfirmMove confirm = (HighLightConfirmMove) touchArea(form, HighLightConfirmMove.class);
        assertNotNull("no path to confirm", confirm);
        form.touchManager.onHighlightedCellClick(confirm);
        final Unit moved = sword;
        waitFor(() -> moved.getSafeLocation().row == confirm.row && moved.getSafeLocation().column == confirm.column
                && !form.ui.isUnitAnimationRunning, 20_000);
        assertTrue("it moved out of its town centre", !sword.isCarriedCurrently());
        assertTrue("the move cost movement", sword.getRemainingMovement() < 3);
    }

    @Test
    public void theAiEliminatedEndsTheGameWon() throws Exception {
        GameForm form = openSkirmish();
        Player human = form.game.turnHandler.getCurrentPlayer();
        win(form);
        assertTrue(form.game.mWorldMap.isPlayerHasActiveUnits(human));
        assertTrue("the human is not marked lost", human.getStatus() != 2);
    }

    /** The in-game menu's withdraw, confirmed: the game ends lost. */
    @Test
    public void withdrawingEndsTheGameLost() throws Exception {
        GameForm form = openSkirmish();
        Player human = form.game.turnHandler.getCurrentPlayer();
        form.gameFormHud.menuButtonClicked();
        idle(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btWithdraw).performClick();
        idle(2);
        ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
        idle(2);
        assertTrue(human.isDefeated());
        assertEquals(Game.EGameStatus.GAME_OVER, form.game.status);
    }

    /** Job 11 in game: the win adds the game's XP to the account; the in-game menu lists the achievements with this game's player. */
    @Test
    public void aWonSkirmishAddsXpAndTheMenuListsItsAchievements() throws Exception {
        GameForm form = openSkirmish();
        Player human = form.game.turnHandler.getCurrentPlayer();
        int xp = new AccountDataHandler().getAccountData().getXp().getTotal();
        win(form);
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VisualPack.ArtDialog
                && ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btNeutral.getVisibility() == android.view.View.VISIBLE, 10_000);
        assertTrue("no XP added", new AccountDataHandler().getAccountData().getXp().getTotal() > xp);

        form.gameFormHud.menuButtonClicked();
        idle(2);
        ShadowDialog.getLatestDialog().findViewById(R.id.btAchievements).performClick();
        Intent open = shadowOf(form).getNextStartedActivity();
        assertEquals(com.tellevan.strategylibrary.achievements.AchievementsActivity.class.getName(), open.getComponent().getClassName());
        Activity screen = Robolectric.buildActivity(com.tellevan.strategylibrary.achievements.AchievementsActivity.class, open).setup().get();
        idle(2);
        assertEquals(human, com.tellevan.strategylibrary.achievements.AchievementsFragment.playerOfThisGame);
        ListView list = screen.findViewById(android.R.id.list);
        assertTrue(list.getAdapter().getCount() > 0);
        // in game a row counts this game's player and the account: "game+account/amount"
        String progress = ((android.widget.TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.text3)).getText().toString();
        assertTrue(progress, progress.matches("\\d+\\+\\d+/\\d+"));
    }

    @Test
    public void produceAUnitInTheTownCentre() throws Exception {
        GameForm form = openSkirmish();
        Game game = form.game;
        Player human = game.turnHandler.getCurrentPlayer();
        Unit tc = null;
        for (Unit u : game.mWorldMap.getAllPlayerUnits(human, 0)) if (u.isTC()) tc = u;
        int units = game.mWorldMap.getAllPlayerUnits(human, 0).size();

        // a second tap on the town centre opens its dialog; its production slot opens the build list
        form.touchManager.onUnitClick((Ui.UiUnit) tc.uiReference);
        idle(2);
        form.touchManager.onUnitClick((Ui.UiUnit) tc.uiReference);
        idle(4);
        android.app.Dialog tcDialog = ShadowDialog.getLatestDialog();
        tcDialog.findViewById(R.id.iProd).performClick();
        idle(4);
        BuildableListFragment list = (BuildableListFragment) form.getFragmentManager().findFragmentByTag("tag");
        assertNotNull("no build list", list);
        ListView lv = (ListView) list.getView().findViewById(android.R.id.list);
        waitFor(() -> lv.getAdapter() != null && lv.getAdapter().getCount() > 0, 10_000);
        int peasant = -1;
        for (int i = 0; i < lv.getAdapter().getCount(); i++)
            if (((BuildableListFragment.BuildableListDataContainer) lv.getAdapter().getItem(i)).clazz == 14) peasant = i;
        assertTrue("the peasant is not in the build list", peasant >= 0);
        lv.performItemClick(null, peasant, 0);
        idle(2);
        assertEquals(14, tc.currentlyBuilding.getCreateUnitType());
        for (int turn = 0; turn < 4 && game.mWorldMap.getAllPlayerUnits(human, 0).size() == units; turn++) {
            int round = game.turnGlobalCounter;
            endTurn(form);
            waitFor(() -> game.turnHandler.getCurrentPlayer() == human && game.turnGlobalCounter > round, 30_000);
        }
        assertEquals("a peasant was produced", units + 1, game.mWorldMap.getAllPlayerUnits(human, 0).size());
    }

    /**
     * Takes the AI's last town centre through the game's handlers: a swordman and a longbowman of the human, put
     * beside it, attack its garrison (the peasant it starts with) until it falls, then the swordman steps into the
     * emptied town centre; the AI has nothing left and the game is over.
     */
    static void win(GameForm form) throws InterruptedException {
        Game game = form.game;
        Player human = game.turnHandler.getCurrentPlayer();
        Unit tc = null;
        for (Player p : game.players)
            if (!p.isNeutral() && p != human)
                for (Unit u : game.mWorldMap.getAllPlayerUnits(p, 0)) if (u.isTC()) tc = u;
        Unit peasant = tc.getCarriedUnits().get(0);
        int r = tc.getSafeRow(), c = tc.getSafeCol();
        int[] near = freeGroundAt(game, r, c, 1), far = freeGroundAt(game, r, c, 2);
        Unit sword = form.ui.addUnit(7, human, near[0], near[1]).unit, bow = form.ui.addUnit(23, human, far[0], far[1]).unit;
        form.ui.centerOnUnit(tc); // scrolled into view: the attacks are animated
        idle(2);
        float[] hpAfter = new float[2];
        for (int i = 0; i < 2; i++) {
            select(form, i == 0 ? sword : bow);
            form.touchManager.onHighlightedCellClick(areaAt(form, HighLightAttack.class, r, c));
            float hp = peasant.hp;
            waitFor(() -> peasant.hp < hp && !form.ui.isUnitAnimationRunning, 20_000);
            hpAfter[i] = peasant.hp;
        }
        // the swordman's power 5 against the peasant's 8 hp and no armour, then the longbowman's 4
        assertEquals(3f, hpAfter[0], 0.01f);
        assertTrue(!peasant.isAlive() && !tc.isCarryingCurrently());
        select(form, sword);
        form.touchManager.onHighlightedCellClick(areaAt(form, HighLightCellDataPack.class, r, c));
        idle(2);
        form.touchManager.onHighlightedCellClick(touchArea(form, HighLightConfirmMove.class));
        waitFor(() -> game.status == Game.EGameStatus.GAME_OVER, 20_000);
        assertEquals(human, tc.getPlayer());
    }

    /** The HUD's next-turn button, then OK on its confirmation. */
    static void endTurn(GameForm form) throws InterruptedException {
        form.gameFormHud.nextTurnPressExecute();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof VisualPack.ArtDialog
                && ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.isEnabled(), 10_000);
        idle(12);
        ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
    }

    /** The user data of the registered touch areas holding the given highlight type. */
    static java.util.List<Object> touchAreas(GameForm form, Class<?> type) {
        java.util.List<Object> found = new java.util.ArrayList<>();
        for (org.andengine.entity.scene.ITouchArea a : new java.util.ArrayList<>(form.scene.getTouchAreas()))
            if (a instanceof org.andengine.entity.shape.Shape && type.isInstance(((org.andengine.entity.shape.Shape) a).getUserData()))
                found.add(((org.andengine.entity.shape.Shape) a).getUserData());
        return found;
    }

    static Object touchArea(GameForm form, Class<?> type) {
        java.util.List<Object> found = touchAreas(form, type);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The highlight of the given type on a tile, or null. */
    static HighLightCellDataPackAncestor areaAt(GameForm form, Class<?> type, int row, int column) {
        for (Object a : touchAreas(form, type))
            if (((HighLightCellDataPackAncestor) a).row == row && ((HighLightCellDataPackAncestor) a).column == column)
                return (HighLightCellDataPackAncestor) a;
        return null;
    }

    /** Selects a unit as the user does: a tap on it; for one inside a carrier, a second tap on the carrier opens its dialog, whose slot of the unit is tapped. */
    static void select(GameForm form, Unit u) throws InterruptedException {
        Ui.UiUnit tap = (Ui.UiUnit) (u.isCarriedCurrently() ? u.carriedBy : u).uiReference;
        android.app.Dialog before = ShadowDialog.getLatestDialog();
        form.touchManager.onUnitClick(tap);
        idle(2);
        if (!u.isCarriedCurrently()) return;
        if (ShadowDialog.getLatestDialog() == before) form.touchManager.onUnitClick(tap);
        idle(4);
        android.app.Dialog carrier = ShadowDialog.getLatestDialog();
        for (int slot : new int[]{R.id.i1, R.id.i2, R.id.i3})
            if (carrier.findViewById(slot).getTag() == u) carrier.findViewById(slot).performClick();
        idle(2);
    }

    /** An empty clear-ground tile at the given distance from a tile. */
    static int[] freeGroundAt(Game game, int row, int column, int distance) {
        for (int r = 0; r < game.mWorldMap.mapSizeRows; r++)
            for (int c = 0; c < game.mWorldMap.mapSizeColumns; c++)
                if (Math.abs(r - row) + Math.abs(c - column) == distance && game.mWorldMap.getTileUnit(r, c) == null
                        && game.mWorldMap.getTileTerrain()[r][c].isClearGround()) return new int[]{r, c};
        throw new AssertionError("no free ground near " + row + "/" + column);
    }

    static boolean hasTC(Game game, Player p) {
        for (Unit u : game.mWorldMap.getAllPlayerUnits(p, 0)) if (u.isTC()) return true;
        return false;
    }

    GameForm openSkirmish() throws Exception {
        return openSkirmish(null);
    }

    /** Picks the skirmish map as the running-games screen does, sets the setup's starting units if given, presses launch and builds the started game screen until its game is loaded. */
    GameForm openSkirmish(String startingUnits) throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Intent pick = new Intent(ctx, PredefMapsActivity.class);
        pick.putExtra("list_type", PredefMapsFragment.EListType.MAPS);
        pick.putExtra("list_id", -100);
        PredefMapsActivity maps = Robolectric.buildActivity(PredefMapsActivity.class, pick).setup().get();
        ListView list = ((PredefMapsFragment) maps.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).getListView();
        waitFor(() -> list.getAdapter() != null, 20_000);
        list.performItemClick(null, 0, 0);
        Intent setupIntent = shadowOf(maps).getNextStartedActivity();
        assertEquals(GameSetupActivity.class.getName(), setupIntent.getComponent().getClassName());
        GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class, setupIntent).setup().get();
        idle(1);
        if (startingUnits != null)
            ((com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton) setup.findViewById(R.id.btUnits)).toStateByKey(startingUnits);
        setup.findViewById(R.id.btLaunch).performClick();
        idle(1);
        Intent gameIntent = shadowOf(setup).getNextStartedActivity();
        assertEquals(GameForm.class.getName(), gameIntent.getComponent().getClassName());
        GameForm form = Robolectric.buildActivity(GameForm.class, gameIntent).setup().get();
        waitFor(() -> form.getEngine().getScene() != null && form.game != null && !form.isLoadingGameArea, 60_000);
        idle(10);
        for (android.app.Dialog d : ShadowDialog.getShownDialogs())
            if (d.isShowing() && d instanceof VisualPack.ArtDialog)
                throw new AssertionError("the game screen shows: " + ((VisualPack.ArtDialog) d).txtMsg.getText());
        return form;
    }

    static void idle(int steps) throws InterruptedException {
        for (int i = 0; i < steps; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(10);
        }
    }

    static void waitFor(java.util.function.BooleanSupplier done, long ms) throws InterruptedException {
        long deadline = System.currentTimeMillis() + ms;
        while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) idle(1);
        assertTrue("timed out", done.getAsBoolean());
    }
}
