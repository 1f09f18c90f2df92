/*
 * Tests the unit editor end to end. First, a local HTTP server answers the app-information call
 * with a UNIT_EDIT grant. Then a new map draft opens the editor from its menu, units are copied
 * from the swordman, given their own values, saved as drafts and placed by the map editor. Helpers
 * cover opening the editor, filling and saving the form, and loading a draft back; each test first
 * gets the grant. The checks cover the placed units' stats, a refused save under an existing
 * unit's name, and an incomplete walk-terrain row.
 */
package com.tellevan.strategylibrary.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tellevan.strategylibrary.MapEditorTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.Signature;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.library.zts.ZTSPacket;
import com.sun.net.httpserver.HttpServer;
import com.tellevan.strategylibrary.Application;
import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MapEditActivity;
import com.tellevan.strategylibrary.MapEditorTest;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

/** Behind the server's UNIT_EDIT grant the unit editor makes units with their own stats, saved as local drafts that the map editor places. */
@RunWith(RobolectricTestRunner.class)
public class UnitEditorTest {

    /** The app's start; the game's server grants UNIT_EDIT in its app-information answer: this test answers that call as the server does, and the app reads it. */
    static void grantUnitEditAsTheServerAnswers() throws Exception {
        // Port 0 lets the system pick a free port. The server URL property is only pointed at that
        // port when nothing has set it yet.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        if (System.getProperty("game.server.url") == null) System.setProperty("game.server.url", "http://127.0.0.1:" + http.getAddress().getPort() + "/");
        // The app is started after the property is set so it can read the local address.
        MapEditorTest.startTheApp();
        Context ctx = RuntimeEnvironment.getApplication();
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).signatures = new Signature[]{new Signature("0123456789abcdef")};
        URL url = new URL(Defines.URL_APP_INFORMATIONS);
        // Defines.URL_APP_INFORMATIONS may name a port chosen earlier in the same process. In that
        // case the server is rebuilt on that port so the request still reaches it.
        if (url.getPort() != http.getAddress().getPort()) {
            http.stop(0);
            http = HttpServer.create(new InetSocketAddress("127.0.0.1", url.getPort()), 0);
        }
        JsonObject info = new JsonObject();
        info.addProperty("isHashOK", true);
        info.addProperty("userGrants", "UNIT_EDIT");
        JsonObject answer = new JsonObject();
        answer.addProperty("result", "OK");
        // resultData is sent zipped with ZTSPacket's own serializer. The inner JSON carries the
        // hash result and the grant.
        answer.addProperty("resultData", ZTSPacket.Serializing.getStringZipped(info.toString()));
        byte[] body = answer.toString().getBytes(StandardCharsets.UTF_8);
        // Every request to the URL's path gets the same 200 answer with this fixed body.
        http.createContext(url.getPath(), ex -> {
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
        });
        http.start();
        try {
            // Starts the fetch in the background. The loop then runs the main looper every 20 ms,
            // for up to ten seconds, until the grant shows up.
            Application.getPreferredAppVersionInBackgroundIfNeeded(true);
            for (long end = System.currentTimeMillis() + 10_000; !UserPermissions.isUserAbleToEditUnit() && System.currentTimeMillis() < end; Thread.sleep(20)) idle();
        } finally {
            // The server is stopped even if the wait throws, so a later call can bind the port
            // again.
            http.stop(0);
        }
        // This fails here if no grant arrived within the ten seconds.
        assertTrue(UserPermissions.isUserAbleToEditUnit());
    }

    /** The map editor's menu opens the unit editor; its welcome message, confirmed. */
    static UnitEditActivity openUnitEditor(GameForm map) throws Exception {
        MapEditActivity.getMenuDialog(map, map.game).findViewById(R.id.btUnitEditor).performClick();
        UnitEditActivity editor = Robolectric.buildActivity(UnitEditActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        // Idles 500 ms of looper time so the welcome dialog exists before it is confirmed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        ((VisualPack.ArtDialog) ShadowDialog.getLatestDialog()).btOK.performClick();
        return editor;
    }

    static View form(UnitEditActivity editor) {
        // The editor's form fragment is registered under the tag "map_edit".
        return ((UnitEditFragment) editor.getSupportFragmentManager().findFragmentByTag("map_edit")).getView();
    }

    /** Copies the swordman (its pick list, then the confirmation), gives it a name, hp, cost and power and saves it as a draft. */
    static void makeUnit(UnitEditActivity editor, String name, String hp, String costTurn, String power) throws Exception {
        View form = form(editor);
        form.findViewById(R.id.button_loadUnit).performClick();
        pickFromBuildList(editor, 7);
        // Confirms copying the swordman's stats into the form.
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        idle();
        ((EditText) form.findViewById(R.id.edit_currentUnitNameID)).setText(name);
        ((EditText) form.findViewById(R.id.edit_hpMax)).setText(hp);
        ((EditText) form.findViewById(R.id.edit_costTurn)).setText(costTurn);
        ((EditText) form.findViewById(R.id.edit_power)).setText(power);
        String saved = save(form);
        // The save message must start with "Saved as: " and the name; that start is taken as proof
        // the save went through.
        assertTrue(saved, saved.startsWith("Saved as: " + name));
    }

    /** Taps the unit type in the shown build list (BuildableListFragment). */
    public static void pickFromBuildList(android.app.Activity screen, int unitType) throws Exception {
        idle();
        // The build list fragment is found under "tag". It shows either a list or a grid, so
        // whichever is visible is used.
        android.app.Fragment pick = screen.getFragmentManager().findFragmentByTag("tag");
        AbsListView list = null;
        // Polls for up to ten seconds, running the looper, until the adapter has entries.
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            idle();
            list = pick.getView().findViewById(android.R.id.list);
            if (!list.isShown()) list = pick.getView().findViewById(R.id.gridView);
            if (list.getAdapter() != null && list.getAdapter().getCount() > 0) break;
            Thread.sleep(20);
        }
        // Every entry whose clazz equals the unit type is clicked; a null view is passed to
        // performItemClick.
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BuildableListFragment.BuildableListDataContainer) list.getAdapter().getItem(i)).clazz == unitType) list.performItemClick(null, i, 0);
        idle();
    }

    static String save(View form) {
        form.findViewById(R.id.button_saveDraft).performClick();
        idle();
        // The save's result is read from the message dialog's textMessage view.
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString();
    }

    static void loadFirstDraft(View form) {
        ((Spinner) form.findViewById(R.id.spinner_unitDrafts)).setSelection(0);
        // Loading the draft selected in the spinner asks for confirmation, which the next step
        // gives.
        form.findViewById(R.id.button_loadDraft).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        idle();
    }

    @Test
    public void twoUnitsMadeWithTheirOwnHpCostAndPowerArePlacedWithThem() throws Exception {
        grantUnitEditAsTheServerAnswers();
        GameForm map = MapEditorTest.openNewMapDraft();
        UnitEditActivity editor = openUnitEditor(map);
        // a saved unit becomes the one the map editor puts
        makeUnit(editor, "UNIT_TEST_KNIGHT", "30", "3", "9");
        // This comes right after the save, so the map editor places the unit just saved.
        map.waypointModeHandler.waypointClickMapeditUnitPut(2, 2);
        makeUnit(editor, "UNIT_TEST_SCOUT", "8", "1", "2");
        map.waypointModeHandler.waypointClickMapeditUnitPut(4, 4);
        // Two makeUnit calls leave two local drafts.
        assertEquals(2, LocalUnitDrafts.getListUds().size());

        Unit knight = map.game.mWorldMap.getTileUnits()[2][2], scout = map.game.mWorldMap.getTileUnits()[4][4];
        // All four values are joined into one string so a single assert compares them. hp starts
        // equal to hpMax, and costTurn prints as an integer, hence "3" rather than "3.0".
        assertEquals("30.0 30.0 3 9.0", knight.hpMax + " " + knight.hp + " " + knight.costTurn + " " + knight.power);
        assertEquals("8.0 8.0 1 2.0", scout.hpMax + " " + scout.hp + " " + scout.costTurn + " " + scout.power);

        // the first draft loaded back fills the form with its own values
        View form = form(editor);
        loadFirstDraft(form);
        // Only name, hpMax and costTurn are compared. hpMax reads back as "30.0", the stored
        // float's text.
        assertEquals("UNIT_TEST_KNIGHT 30.0 3", ((EditText) form.findViewById(R.id.edit_currentUnitNameID)).getText() + " "
                + ((EditText) form.findViewById(R.id.edit_hpMax)).getText() + " " + ((EditText) form.findViewById(R.id.edit_costTurn)).getText());
    }

    @Test
    public void aRefusedSaveLeavesTheSavedDraftsAsTheyWere() throws Exception {
        grantUnitEditAsTheServerAnswers();
        UnitEditActivity editor = openUnitEditor(MapEditorTest.openNewMapDraft());
        makeUnit(editor, "UNIT_STEINBOCK", "20", "2", "6");
        View form = form(editor);
        // The drafts are serialised to JSON before the refused save so the stored list can be
        // compared as text afterwards.
        String drafts = new Gson().toJson(LocalUnitDrafts.getListDrafts());

        // an existing unit's name is refused, right after the save and after the draft is loaded back
        for (int i = 0; i < 2; i++) {
            ((EditText) form.findViewById(R.id.edit_currentUnitNameID)).setText("UNIT_SWORDMAN");
            ((EditText) form.findViewById(R.id.edit_hpMax)).setText("99");
            // UNIT_SWORDMAN is an existing unit's name, so the save is refused and the drafts JSON
            // must stay the same.
            assertEquals("You can not save with same name as an existing unit", save(form));
            assertEquals(drafts, new Gson().toJson(LocalUnitDrafts.getListDrafts()));
            loadFirstDraft(form);
        }
    }

    @Test
    public void aWalkTerrainRowLeftWithoutItsNumberIsLeftOutOfTheSavedUnit() throws Exception {
        grantUnitEditAsTheServerAnswers();
        UnitEditActivity editor = openUnitEditor(MapEditorTest.openNewMapDraft());
        makeUnit(editor, "UNIT_WADER", "12", "2", "4");
        // The walk-terrain list as first saved, kept as JSON for the later comparison.
        String walk = new Gson().toJson(LocalUnitDrafts.getListUds().get(0).unitStatSheet.unit.trnWalkTerrain);
        View form = form(editor);
        form.findViewById(R.id.button_add_trnWalkTerrain).performClick();
        LinearLayout rows = form.findViewById(R.id.expandable_trnWalkTerrain);
        ((TextView) rows.getChildAt(rows.getChildCount() - 1).findViewById(R.id.autocomplete_subitem)).setText("WATER");
        assertTrue(save(form).startsWith("Saved as: UNIT_WADER"));
        // The saved walk-terrain list still equals the first one, so the incomplete row was left
        // out.
        assertEquals(walk, new Gson().toJson(LocalUnitDrafts.getListUds().get(0).unitStatSheet.unit.trnWalkTerrain));
    }
}
