package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.Signature;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.ai.plugins.BuildSuggestionCall;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import server.GameServerStandIn;

/** The map editor: a new map in the editor: terrain, a unit, the players, a trigger, saved and read back, then added to the own maps. */
@RunWith(RobolectricTestRunner.class)
public class MapEditorTest {

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The app's start: the launcher (splash) loads the settings, data and engine until it opens the main menu. */
    @SuppressWarnings("unchecked")
    public static void startTheApp() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        Prefs.settings = null; // a new app: the preferences are this test's
        if (GameForm.isResourceCacheOk()) return;
        CampaignTest.startTheContentProviders();
        Intent launch = ctx.getPackageManager().getLaunchIntentForPackage(ctx.getPackageName());
        Activity splash = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        long deadline = System.currentTimeMillis() + 60_000;
        while (shadowOf(splash).getNextStartedActivity() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(GameForm.isResourceCacheOk());
    }

    /** DocsSub's map editor button opens the draft list. */
    public static RunningGamesActivity openDraftList() throws Exception {
        startTheApp();
        RunningGamesFragment.isNetworkMode = false;
        RunningGamesFragment.isDraftGameList = true;
        Intent listIntent = new Intent(ZTSApplication.getContext(), RunningGamesActivity.class).putExtra("isnetworkmode", false);
        RunningGamesActivity list = Robolectric.buildActivity(RunningGamesActivity.class, listIntent).setup().get();
        idle();
        return list;
    }

    /** The draft list; its create button asks name and size, then opens the map. */
    public static GameForm openNewMapDraft() throws Exception {
        RunningGamesActivity list = openDraftList();
        list.findViewById(R.id.btCreateDraft).performClick();
        idle();
        MapEditTypeSetupFragment type = (MapEditTypeSetupFragment) list.getFragmentManager().findFragmentByTag("tag");
        Dialog typeDialog = type.getDialog();
        ((EditText) typeDialog.findViewById(R.id.edMapName)).setText("River");
        ((EditText) typeDialog.findViewById(R.id.edSizeRow)).setText("12");
        ((EditText) typeDialog.findViewById(R.id.edSizeColumn)).setText("12");
        typeDialog.findViewById(R.id.btCreate).performClick();
        idle();
        Intent gameIntent = shadowOf(list).getNextStartedActivity();
        assertNotNull(gameIntent);

        GameForm form = Robolectric.buildActivity(GameForm.class, gameIntent).setup().get();
        long deadline = System.currentTimeMillis() + 60_000;
        while (form.isLoadingGameArea && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
        assertFalse(form.isLoadingGameArea);
        return form;
    }

    @Test
    public void newMapEditedSavedAndReadBack() throws Exception {
        GameForm form = openNewMapDraft();
        Game game = form.game;
        assertTrue(game.isMapDesignDraft);

        // paint a tile with water, then put the selected unit type for the selected player
        GameForm.modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions.get(2);
        GameForm.modifyTerrainMode = true;
        form.waypointModeHandler.waypointClickPutTerrain(3, 3);
        GameForm.modifyTerrainMode = false;
        form.waypointModeHandler.waypointClickMapeditUnitPut(5, 5);
        assertNotNull(game.mWorldMap.getTileUnits()[5][5]);

        // the players: the menu's map setup, one more player
        Dialog menu = MapEditActivity.getMenuDialog(form, game);
        int players = game.players.length;
        menu.findViewById(R.id.btMapSetup).performClick();
        idle();
        View setup = form.getFragmentManager().findFragmentByTag("tag").getView();
        ((ZTSMultiToggleButton) setup.findViewById(R.id.btPlayerCnt)).toStateByKey(String.valueOf(players));
        idle();
        setup.findViewById(R.id.btLaunch).performClick();
        idle();
        assertEquals(players + 1, game.players.length);

        // the trigger editor, from the editor's menu
        menu.findViewById(R.id.btTriggerEditor).performClick();
        idle();
        Intent trigIntent = shadowOf(form).getNextStartedActivity();
        MapEditActivity trig = Robolectric.buildActivity(MapEditActivity.class, trigIntent).setup().get();
        idle();
        MapEditTriggersFragment tf = (MapEditTriggersFragment) trig.getSupportFragmentManager().findFragmentByTag("map_edit");
        tf.getDialog().findViewById(R.id.btTriggerAdd).performClick();
        idle();
        // its datasheet: a name, then OK adds it
        Dialog sheet = ShadowDialog.getLatestDialog();
        ((EditText) ((ViewGroup) sheet.findViewById(R.id.llInject)).getChildAt(0)).setText("Welcome");
        sheet.findViewById(R.id.btOk).performClick();
        idle();
        assertEquals(1, game.modifiedMapIdent.triggers.size());

        menu.findViewById(R.id.btSave).performClick();
        idle();
        LocalSaveManager.getLs().clearCache();
        Game back = LocalSaveManager.getLs().loadGameFromPhone(game.globalGameID, LocalSaveManager.getGameNameInPref(game.globalGameID));
        assertNotNull(back);
        assertEquals(1, back.modifiedMapIdent.triggers.size());
        assertEquals(players + 1, back.players.length);
        assertEquals(game.mWorldMap.getTileUnits()[5][5].type, back.mWorldMap.getTileUnits()[5][5].type);
        assertEquals(2, back.modifiedMapIdent.terrain.getNotNull(3, 3, PreparedSprites.ETargetedLayers.TERRAIN));

        // a signed-in player adds it to his own maps from the draft list's menu: it stands in the own maps' list
        GameServerStandIn server = OnlineGameTest.startTheServerStandIn();
        try {
            MarketBuyTest.signIn("maker");
            RunningGamesActivity list = openDraftList();
            RecyclerView drafts = list.findViewById(R.id.recycler_games);
            SkirmishTest.waitFor(() -> drafts.getChildCount() > 0, 10_000);
            drafts.getChildAt(0).performClick();
            idle();
            AlertDialog items = ShadowAlertDialog.getLatestAlertDialog();
            shadowOf(items).clickOnItem(Arrays.asList(shadowOf(items).getItems()).indexOf(Lang.getString(R.string.map_edit_add_to_custom_own_map)));
            idle();
            assertEquals(Integer.valueOf(Maps.MAP_LIST_CUSTOM), Maps.getMapListIDOfMapKey(list, game.modifiedMapIdent.mapKey));
        } finally {
            server.stop();
        }
    }

    /** The map setup shows a player stored as easy AI as easy AI, so a later launch keeps him so. */
    @Test
    public void mapSetupKeepsAnEasyAiPlayer() throws Exception {
        LocalSaveManager.invalidateLS(); // its cache of saves belongs to this test's app
        GameForm form = openNewMapDraft();
        Dialog menu = MapEditActivity.getMenuDialog(form, form.game);
        for (int i = 0; i < 2; i++) {
            menu.findViewById(R.id.btMapSetup).performClick();
            idle();
            View setup = form.getFragmentManager().findFragmentByTag("tag").getView();
            View row = ((ViewGroup) setup.findViewById(R.id.llPlayers)).getChildAt(1);
            if (i == 0) ((ZTSMultiToggleButton) row.findViewById(R.id.btPlayerType)).toStateByKey(Defines.EController.AI2.name());
            setup.findViewById(R.id.btLaunch).performClick();
            idle();
            assertEquals(Defines.EController.AI2, form.game.players[1].controller);
        }
    }

    /** The map setup, shown while the game screen is recreated (a rotation): its view is built again without a crash. */
    @Test
    public void mapSetupOutlivesARecreatedScreen() throws Exception {
        LocalSaveManager.invalidateLS(); // its cache of saves belongs to this test's app
        GameForm form = openNewMapDraft();
        MapEditActivity.getMenuDialog(form, form.game).findViewById(R.id.btMapSetup).performClick();
        idle();
        form.recreate();
        idle();
    }

    /** The town-centre generator as a game's start calls it (GameManager), on an edited map split by a river; then the AI's bridge placer. */
    @Test
    public void townCentresOnLandAndABridgeWhereTheRiverSplitsTheTowns() throws Exception {
        GameForm form = openNewMapDraft();
        Game game = form.game;
        GameForm.modifyTerrainModeSelectedTerrainDefinition = Maps.terrainTileDefinitions.get(2);
        GameForm.modifyTerrainMode = true;
        for (int r = 0; r < 12; r++) for (int c = 6; c < 8; c++) form.waypointModeHandler.waypointClickPutTerrain(r, c);
        GameForm.modifyTerrainMode = false;

        assertNull(new GenerateTCHandler(game, form.ui).generateTCs(game, WorldMap.EMapTCs.FEW, WorldMap.EMapStartingUnits.FEW, GenerateTCHandler.ETCGenMode.CORNER_SURROUNDING));
        Unit[][] units = game.mWorldMap.getTileUnits();
        Map<Player, Unit> startTc = new HashMap<>();
        for (int r = 0; r < 12; r++)
            for (int c = 0; c < 12; c++)
                if (units[r][c] != null) {
                    assertTrue(units[r][c].isTC());
                    assertTrue("a town centre in the river", c < 6 || c > 7);
                    if (!units[r][c].getPlayer().isNeutral()) assertNull(startTc.put(units[r][c].getPlayer(), units[r][c]));
                }
        assertEquals(2, startTc.size());

        // the AI's bridge placer, once the river splits the two towns (the editor's erase and put tools)
        for (int r = 0; r < 12; r++)
            for (int c = 0; c < 12; c++)
                if (units[r][c] != null && units[r][c] != startTc.get(game.players[0])) form.waypointModeHandler.waypointClickEraseUnit(r, c);
        int row = startTc.get(game.players[0]).getSafeLocation().row;
        GameForm.modifyUnitsModeSelectedPlayer = game.players[1];
        GameForm.modifyUnitsModeSelectedUnitType = startTc.get(game.players[0]).type;
        form.waypointModeHandler.waypointClickMapeditUnitPut(row, 10);
        PluginBridgePlacer.BuildSuggestions s = BuildSuggestionCall.callIt(game, game.players[0]);
        assertEquals(1, s.bridges.size());
        assertEquals(2, s.bridges.get(0).bridgeTiles.size());
        for (API.BridgeTile t : s.bridges.get(0).bridgeTiles) {
            assertEquals(row, t.row);
            assertTrue(t.column == 6 || t.column == 7);
        }
    }
}
