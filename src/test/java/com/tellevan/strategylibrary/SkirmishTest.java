package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.gui.highlight.HighLightCellDataPack;
import com.tellevan.strategylibrary.gui.highlight.HighLightConfirmMove;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.unit.UnitEditorTest;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

/**
 * A skirmish against the AI, as the program joins it: the skirmish list (list -100, as the running-games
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
        CampaignTest.startTheContentProviders();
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
        GameForm form = openSkirmish("MANY", null);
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

    /** Two AI players on different teams play in turn: the bridge planner of each takes the other for its enemy. */
    @Test
    public void eachOfTwoAiPlayersTakesTheOtherForItsEnemy() throws Exception {
        GameForm form = openSkirmish(null, Defines.EController.AI1.name());
        Player first = form.game.players[0], second = form.game.players[1];
        java.util.function.Function<Player, java.util.Map<Integer, API.PPlayer.EPlayerType>> relations =
                p -> PluginBridgePlacer.persistStorage.playerRelations.get(p.playerIndex);
        waitFor(() -> relations.apply(first) != null && relations.apply(second) != null, 60_000);
        assertEquals(API.PPlayer.EPlayerType.ENEMY, relations.apply(first).get(second.playerIndex));
        assertEquals(API.PPlayer.EPlayerType.ENEMY, relations.apply(second).get(first.playerIndex));
    }

    @Test
    public void theAiEliminatedEndsTheGameWon() throws Exception {
        GameForm form = win();
        Player human = form.game.players[0];
        assertTrue(form.game.players[1].isDefeated());
        assertEquals(Player.STATUS_WON, human.getStatus());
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

    /** A game template, picked as the network list's template row hands it on, gives the setup's rows its players. */
    @Test
    public void aTemplateSetsTheSetupsPlayers() throws Exception {
        Intent setupIntent = pickTheSkirmishMap();
        GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class, setupIntent).setup().get();
        GameForm.MapCreateParam template = new GameForm.MapCreateParam();
        ((GameSetupFragment) setup.getSupportFragmentManager().findFragmentById(R.id.game_setup_container)).fillMapCreateParam(template, true);
        template.players[1].name = "Templated";
        GameSetupFragment.parameterPassMapIdent = Maps.getMap(template.mapName);
        GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, 0);
        GameSetupFragment.paramPass.fromTemplate = template;
        setup = Robolectric.buildActivity(GameSetupActivity.class, setupIntent).setup().get();
        GameSetupFragment fromTemplate = (GameSetupFragment) setup.getSupportFragmentManager().findFragmentById(R.id.game_setup_container);
        assertEquals("Templated", fromTemplate.playerList.get(1).edPlayerName.getText().toString());
    }

    /**
     * A skirmish on a map of the player's own, won by play. In the map editor the player puts two swordmen and a
     * longbowman of his own and, for the AI, a town centre with a peasant beside it; the draft list's "add to own maps
     * and run" opens the setup, whose launch starts the game against the AI. Each turn every unit of the human
     * attacks a unit of the AI in its reach, or else steps toward the AI's town centre (into it once it stands empty);
     * then the HUD ends the turn and the AI plays, until the AI has nothing left and the game is over.
     */
    static GameForm win() throws Exception {
        GameForm map = MapEditorTest.openNewMapDraft();
        put(map, 0, 7, 8, 3, 8, 4);
        put(map, 0, 23, 9, 3);
        put(map, 1, 8, 3, 8);
        put(map, 1, 14, 3, 7);
        MapEditActivity.getMenuDialog(map, map.game).findViewById(R.id.btSave).performClick();
        idle(1);
        RunningGamesActivity list = MapEditorTest.openDraftList();
        androidx.recyclerview.widget.RecyclerView drafts = list.findViewById(R.id.recycler_games);
        waitFor(() -> drafts.getChildCount() > 0, 10_000);
        drafts.getChildAt(0).performClick();
        idle(1);
        android.app.AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(java.util.Arrays.asList(shadowOf(menu).getItems()).indexOf(Lang.getString(R.string.map_edit_add_to_custom_own_map_run)));
        idle(1);
        Activity setup = CampaignTest.follow(list);
        setup.findViewById(R.id.btLaunch).performClick();
        idle(1);
        GameForm form = CampaignTest.openGame(shadowOf(setup).getNextStartedActivity()).get();
        assertEquals(Defines.EController.HUMAN, form.game.players[0].controller);
        assertEquals(Defines.EController.AI1, form.game.players[1].controller);
        Unit tc = form.game.mWorldMap.getTileUnit(3, 8);
        playToTheEnd(form);
        assertEquals("the AI's town centre taken", form.game.players[0], tc.getPlayer());
        return form;
    }

    /** The human (the first player) plays against the second until the game is over: each turn every soldier attacks or advances, then the HUD ends the turn and the AI plays. */
    static GameForm playToTheEnd(GameForm form) throws InterruptedException {
        Game game = form.game;
        Player human = game.players[0], ai = game.players[1];
        for (int turn = 0; turn < 30 && game.status != Game.EGameStatus.GAME_OVER; turn++) {
            for (Unit u : game.mWorldMap.getAllPlayerUnits(human, 0)) if (!u.isTC() && u.type != 14) CampaignTest.attackOrAdvance(form, u, ai);
            int round = game.turnGlobalCounter;
            if (game.status != Game.EGameStatus.GAME_OVER) endTurn(form);
            waitFor(() -> game.status == Game.EGameStatus.GAME_OVER
                    || game.turnHandler.getCurrentPlayer() == human && game.turnGlobalCounter > round, 60_000);
        }
        assertEquals(Game.EGameStatus.GAME_OVER, game.status);
        return form;
    }

    /** The map editor's unit list, for the given player (its player button), picks a unit type; each tile given gets one. */
    static void put(GameForm map, int player, int type, int... tiles) throws Exception {
        new UiDialogs(map).showDialogBuildForMapEditing(null, false, 1, 1);
        idle(1);
        View list = map.getFragmentManager().findFragmentByTag("tag").getView();
        ((ZTSMultiToggleButton) list.findViewById(R.id.btPlayer)).toStateByKey(String.valueOf(map.game.players[player].playerIndex));
        UnitEditorTest.pickFromBuildList(map, type);
        for (int i = 0; i < tiles.length; i += 2) map.waypointModeHandler.waypointClickMapeditUnitPut(tiles[i], tiles[i + 1]);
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

    static boolean hasTC(Game game, Player p) {
        for (Unit u : game.mWorldMap.getAllPlayerUnits(p, 0)) if (u.isTC()) return true;
        return false;
    }

    GameForm openSkirmish() throws Exception {
        return openSkirmish(null, null);
    }

    /** Picks the skirmish map from the map list (-100) as the running-games screen does; gives the intent that opens the game setup. */
    static Intent pickTheSkirmishMap() throws Exception {
        Intent pick = new Intent(RuntimeEnvironment.getApplication(), PredefMapsActivity.class);
        pick.putExtra("list_type", PredefMapsFragment.EListType.MAPS);
        pick.putExtra("list_id", -100);
        PredefMapsActivity maps = Robolectric.buildActivity(PredefMapsActivity.class, pick).setup().get();
        ListView list = ((PredefMapsFragment) maps.getSupportFragmentManager().findFragmentById(R.id.predef_maps_list)).getListView();
        waitFor(() -> list.getAdapter() != null, 20_000);
        list.performItemClick(null, 0, 0);
        return shadowOf(maps).getNextStartedActivity();
    }

    /** Picks the skirmish map as the running-games screen does, sets the setup's starting units and first player's type if given, presses launch and builds the started game screen until its game is loaded. */
    GameForm openSkirmish(String startingUnits, String firstPlayerType) throws Exception {
        Intent setupIntent = pickTheSkirmishMap();
        assertEquals(GameSetupActivity.class.getName(), setupIntent.getComponent().getClassName());
        GameSetupActivity setup = Robolectric.buildActivity(GameSetupActivity.class, setupIntent).setup().get();
        idle(1);
        if (startingUnits != null)
            ((com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton) setup.findViewById(R.id.btUnits)).toStateByKey(startingUnits);
        if (firstPlayerType != null)
            ((GameSetupFragment) setup.getSupportFragmentManager().findFragmentById(R.id.game_setup_container)).playerList.get(0).btPlayerType.toStateByKey(firstPlayerType);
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
