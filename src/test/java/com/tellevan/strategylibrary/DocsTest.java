package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.AbsListView;
import android.widget.TextView;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

import org.andengine.engine.Engine;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import server.GameServerStandIn;

/** Docs and help: main menu, docs, help, the unit list and one unit's stats sheet, the credits. */
@RunWith(RobolectricTestRunner.class)
public class DocsTest {

    @Test
    public void helpShowsAUnitsStatsSheetAndTheCredits() throws Exception {
        // get() returns the menu that startMainMenu has already set up and idled, after the
        // splash's data load.
        MainMenu menu = startMainMenu().get();
        menu.findViewById(R.id.btDocs).performClick();
        DocsSub docs = open(menu, DocsSub.class);

        docs.findViewById(R.id.btHelp).performClick();
        docs.findViewById(R.id.btHelpUnits).performClick();
        // the unit list fills on a worker thread and posts the result
        AbsListView list = null;
        // The loop runs at most 100 rounds of 50 ms of looper time, so about 5 seconds, and stops
        // once the latest dialog holds a list with at least one row. The dialog is looked up again
        // each round because a newer dialog may have replaced it.
        for (int i = 0; i < 100 && (list == null || list.getCount() == 0); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            list = ShadowDialog.getLatestDialog().findViewById(android.R.id.list);
        }
        assertTrue("the unit list is empty", list.getCount() > 0);
        // The expected values come from the sample unit of the first row's class, so the page is
        // checked against the same data it was rendered from.
        Unit unit = UnitSamples.getSample(((BuildableListFragment.BuildableListDataContainer) list.getItemAtPosition(0)).clazz);
        list.performItemClick(null, 0, 0);
        // Idling lets the row click open the stats dialog before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.helpView);
        // This reads the HTML that was last passed to loadDataWithBaseURL, not a URL.
        String html = shadowOf(web).getLastLoadDataWithBaseURL().data;
        assertTrue(html, html.contains("<h2>" + unit.name() + "</h2>"));
        // Each stat row is a label cell followed by a value cell. The label is resolved from a
        // string ID, so here it is the text of lb_sight followed by unit.sight.
        assertTrue(html, html.contains("<td>" + Tools.getTextFromStringID("lb_sight") + "</td><td>" + unit.sight + "</td>"));
        assertTrue(html, html.contains("<td>" + Tools.getTextFromStringID("lb_cost") + "</td><td>" + unit.costTurn + "</td>"));
        // Neither a template marker nor a failed lookup may be left in the rendered page.
        assertFalse(html, html.contains("TMPL_"));
        assertFalse(html, html.contains("notfound:"));

        docs.findViewById(R.id.btCredits).performClick();
        Dialog credits = ShadowDialog.getLatestDialog();
        String text = ((TextView) credits.findViewById(R.id.textMessage)).getText().toString();
        assertTrue(text, text.contains("DejaVu Sans Mono"));
    }

    /** Docs → Help: each help button that shows has a click action; the tech tree, which the data ships, opens its page. */
    @Test
    public void everyShownHelpButtonDoesSomething() {
        MainMenu menu = startMainMenu().get();
        menu.findViewById(R.id.btDocs).performClick();
        DocsSub docs = open(menu, DocsSub.class);
        docs.findViewById(R.id.btHelp).performClick();
        // The help fragment is taken to be the first fragment in the docs screen's manager.
        DocsSubFragment help = (DocsSubFragment) docs.getSupportFragmentManager().getFragments().get(0);
        // Hidden buttons are skipped; only visible ones must have a click listener.
        for (View button : help.viewsHelp)
            if (button.getVisibility() == View.VISIBLE)
                assertTrue(((TextView) button).getText() + " does nothing", button.hasOnClickListeners());
        assertEquals(View.VISIBLE, help.btHelpTechTree.getVisibility());
        help.btHelpTechTree.performClick();
        WebView web = ShadowDialog.getLatestDialog().findViewById(R.id.helpView);
        // Unlike the unit sheet, the tech tree is loaded as an asset URL built from
        // Defines.FILE_TECH_TREE.
        assertEquals("file:///android_asset/" + Defines.FILE_TECH_TREE, shadowOf(web).getLastLoadedUrl());
    }

    /**
     * Docs → map editor → a new Random draft: the map opens with the neutral player alone (a random map gets its
     * players at the game's setup), and the editor's menu offers no map setup (players) for it.
     */
    @Test
    public void randomDraftOpensWithoutPlayers() throws Exception {
        GameServerStandIn server = OnlineGameTest.startTheServerStandIn();
        try {
            // This test uses the sign-in helper, unlike the help tests, which use startMainMenu.
            MainMenu menu = DailyGiftTest.signedIn();
            menu.findViewById(R.id.btDocs).performClick();
            DocsSub docs = open(menu, DocsSub.class);
            docs.findViewById(R.id.btMapEdit).performClick();
            RunningGamesActivity drafts = open(docs, RunningGamesActivity.class);
            drafts.findViewById(R.id.btCreateDraft).performClick();
            shadowOf(Looper.getMainLooper()).idle();
            // The map type dialog is looked up through its fragment, which is tagged "tag".
            Dialog type = ((MapEditTypeSetupFragment) drafts.getFragmentManager().findFragmentByTag("tag")).getDialog();
            ((EditText) type.findViewById(R.id.edMapName)).setText("Plain");
            ((EditText) type.findViewById(R.id.edSizeRow)).setText("10");
            ((EditText) type.findViewById(R.id.edSizeColumn)).setText("10");
            ((RadioButton) type.findViewById(R.id.rbRandom)).setChecked(true);
            type.findViewById(R.id.btCreate).performClick();
            GameForm form = open(drafts, GameForm.class);
            // waitFor keeps polling while the lambda returns null, that is, while the game area is
            // still loading.
            OnlineGameTest.waitFor(() -> form.isLoadingGameArea ? null : true);
            // A Random draft has exactly one player, and that player is neutral.
            assertEquals(1, form.game.players.length);
            assertTrue(form.game.players[0].isNeutral());
            form.gameFormHud.menuButtonClicked();
            // The map setup button is present in the menu but disabled.
            assertFalse(ShadowDialog.getLatestDialog().findViewById(R.id.btMapSetup).isEnabled());
        } finally {
            server.stop();
        }
    }

    /** Docs, as a modder → the mod folder (URI) button: the folder tree picked becomes the mod folder. */
    @Test
    public void pickedModFolderTreeBecomesTheModFolder() throws Exception {
        GameServerStandIn server = OnlineGameTest.startTheServerStandIn();
        try {
            MainMenu menu = startMainMenu().get();
            MarketBuyTest.signIn("user01");
            menu.findViewById(R.id.btDocs).performClick();
            DocsSub docs = open(menu, DocsSub.class);
            docs.findViewById(R.id.btDevModDirURI).performClick();
            // A tree URI is built the way a folder picker would return it.
            Intent tree = new Intent().setData(Uri.parse("content://com.android.externalstorage.documents/tree/primary%3Amod"));
            // The result is delivered against the intent the docs screen started, so it arrives
            // through the screen's own result handling.
            shadowOf(docs).receiveResult(shadowOf(docs).getNextStartedActivity(), Activity.RESULT_OK, tree);
            // The URI's string form is stored under FileManager.C_SETTINGS_MOD_URI.
            assertEquals(tree.getData().toString(), Prefs.getString(docs, FileManager.C_SETTINGS_MOD_URI, null));
        } finally {
            server.stop();
        }
    }

    /** The load the splash runs before it opens the main menu, then the main menu. */
    public static ActivityController<MainMenu> startMainMenu() {
        loadAsTheSplash();
        Context context = RuntimeEnvironment.getApplication();
        // setup() drives the menu through create, start and resume, built with an explicit intent
        // to MainMenu.
        ActivityController<MainMenu> menu = Robolectric.buildActivity(MainMenu.class, new Intent(context, MainMenu.class)).setup();
        // Idling runs the work the menu posted while it started.
        shadowOf(Looper.getMainLooper()).idle();
        return menu;
    }

    /** The settings and game data that the splash loads (SplashScreen.PrefetchData). */
    public static void loadAsTheSplash() {
        Context context = RuntimeEnvironment.getApplication();
        // the installed app's signing certificate, which the main menu's server call hashes
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).signatures =
                new Signature[]{new Signature("0123456789abcdef")};
        Prefs.settings = null; // this test's own preferences
        ZTSConstantsFiller.init();
        // Defines are reinitialized after the constants fill and before the engine is built.
        Game.callReinitializer(context, Game.EReinitializeType.DEFINES, false);
        Activity host = Robolectric.buildActivity(Activity.class).get();
        // The engine is static, and its options are taken from a plain Activity that is built but
        // never set up.
        GameForm.staticEngine = new Engine(GameForm.getEngineOptions(host));
        // The resource load runs last, once GameForm.staticEngine is set.
        GameForm.resourcesLoadSequence(host, null);
    }

    /** Opens the activity that the given one has just started. */
    public static <T extends Activity> T open(Activity from, Class<T> expected) {
        // The intent is taken from the queue of activities started by the given one; if nothing
        // was started, the next line fails.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(intent);
        // The activity is matched by class name, so a different screen fails the test here.
        assertEquals(expected.getName(), intent.getComponent().getClassName());
        // Building with the captured intent passes its extras on to the new activity.
        T activity = Robolectric.buildActivity(expected, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }
}
