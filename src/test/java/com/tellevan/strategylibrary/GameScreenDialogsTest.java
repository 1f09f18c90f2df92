/*
 * Opens a skirmish the way a player does, from the app's start through the map list and setup to
 * the game screen, and checks dialogs on that screen. openSkirmish is the shared path: it needs
 * the app's start to load the resources, then follows each started activity in turn. The tests tap
 * a unit, the HUD's menu and its messages button, and read the dialogs or fragments these open.
 * They idle the looper between steps so posted UI work runs first.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;

import com.tellevan.strategylibrary.messaging.GameMessages;

import org.andengine.input.touch.TouchEvent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The game screen's dialogs, in a skirmish started from the app's start: the town centre's dialog
 * holds its own controls and the in-game menu the menu's (its admin buttons hidden), and the HUD's
 * messages button opens the message log, where a new message is written and then listed.
 */
@RunWith(RobolectricTestRunner.class)
public class GameScreenDialogsTest {

    @Test
    public void townCentreDialogAndInGameMenuHoldTheirOwnControls() throws Exception {
        GameForm form = openSkirmish();
        Unit tc = null;
        // The last town centre found for the current player is kept. With none, tc stays null and
        // the tap below fails.
        for (Unit u : form.game.mWorldMap.getAllPlayerUnits(form.game.turnHandler.getCurrentPlayer(), 0)) if (u.isTC()) tc = u;
        // a second tap on the town centre opens its dialog
        form.touchManager.onUnitClick((Ui.UiUnit) tc.uiReference);
        SkirmishTest.idle(2);
        form.touchManager.onUnitClick((Ui.UiUnit) tc.uiReference);
        SkirmishTest.idle(4);
        Dialog tcDialog = ShadowDialog.getLatestDialog();
        // The production control is present while quit and withdraw are absent, so the menu's
        // controls are not part of this dialog.
        assertNotNull(tcDialog.findViewById(R.id.iProd));
        assertNull(tcDialog.findViewById(R.id.btQuit));
        assertNull(tcDialog.findViewById(R.id.btWithdraw));
        // The debug production button is in the layout but gone.
        assertEquals(View.GONE, tcDialog.findViewById(R.id.btDebugProd).getVisibility());
        // Dismissed so the menu's dialog is the latest one afterwards.
        tcDialog.dismiss();

        form.gameFormHud.menuButtonClicked();
        SkirmishTest.idle(2);
        Dialog menu = ShadowDialog.getLatestDialog();
        assertTrue(menu.findViewById(R.id.btQuit).isShown());
        assertTrue(menu.findViewById(R.id.btWithdraw).isShown());
        // The admin buttons stay gone while the menu's own buttons show.
        assertEquals(View.GONE, menu.findViewById(R.id.btRevealAll).getVisibility());
        assertEquals(View.GONE, menu.findViewById(R.id.btSendInfoCrash).getVisibility());
    }

    @Test
    public void aMessageIsWrittenToTheLog() throws Exception {
        GameForm form = openSkirmish();
        // A synthetic ACTION_UP at the origin is enough to fire the HUD button's area-touched
        // handler.
        form.ui.hudButtonMessages.onAreaTouched(new TouchEvent(0, 0, TouchEvent.ACTION_UP, 0, null), 0, 0);
        SkirmishTest.idle(2);
        // The message log is a DialogFragment under the tag "tag", so its view is read from the
        // fragment.
        View log = ((DialogFragment) form.getFragmentManager().findFragmentByTag("tag")).getView();
        log.findViewById(R.id.btNew).performClick();
        SkirmishTest.idle(2);
        Dialog write = ShadowDialog.getLatestDialog();
        GridView predefined = write.findViewById(R.id.gvButtons);
        assertTrue("no predefined messages offered", predefined.getAdapter().getCount() > 0);
        ((EditText) write.findViewById(R.id.edMessage)).setText("meet at the ford");
        write.findViewById(R.id.btSend).performClick();
        SkirmishTest.idle(2);
        // The last entry of the game's message list is the one just sent.
        GameMessages.MessageLogItem last = form.game.getGameMessages().getMessages().get(form.game.getGameMessages().getMessages().size() - 1);
        assertEquals("meet at the ford", last.getMessageText(form));

        // the log lists it when it is opened again
        form.ui.hudButtonMessages.onAreaTouched(new TouchEvent(0, 0, TouchEvent.ACTION_UP, 0, null), 0, 0);
        SkirmishTest.idle(2);
        // Looked up again after reopening, so the list read is the one shown now.
        ListView listed = ((DialogFragment) form.getFragmentManager().findFragmentByTag("tag")).getView().findViewById(android.R.id.list);
        String rows = "";
        // Each row's view is built from the adapter and its texts are joined, so the check sees
        // what the rows display.
        for (int i = 0; i < listed.getAdapter().getCount(); i++) rows += AccountFriendsChatTest.texts(listed.getAdapter().getView(i, null, listed));
        assertTrue(rows, rows.contains("meet at the ford"));
        // No row may show an unfilled placeholder.
        AccountFriendsChatTest.assertNoPlaceholder(rows);
    }

    /** From the app's start, the skirmish list's first map, launched from its setup (as SkirmishTest opens it). */
    static GameForm openSkirmish() throws Exception {
        // Loads the app's resources and provides the activity used as the next intent's context.
        Activity menu = CampaignTest.startTheApp();
        Intent pick = new Intent(menu, PredefMapsActivity.class)
                .putExtra("list_type", PredefMapsFragment.EListType.MAPS).putExtra("list_id", -100);
        // Built directly with the list-type and list-id extras rather than through a click in the
        // menu.
        Activity maps = Robolectric.buildActivity(PredefMapsActivity.class, pick).setup().get();
        ListView list = maps.findViewById(android.R.id.list);
        // The list fills asynchronously, so up to 20 seconds are allowed for its adapter to
        // appear.
        SkirmishTest.waitFor(() -> list.getAdapter() != null, 20_000);
        list.performItemClick(null, 0, 0);
        Activity setup = CampaignTest.follow(maps);
        // A leftover saved game would show Continue; the test requires a fresh setup.
        assertFalse("no saved game to continue", setup.findViewById(R.id.btContinue).isShown());
        setup.findViewById(R.id.btLaunch).performClick();
        SkirmishTest.idle(1);
        // Launch starts the game activity; its intent is taken here and built by
        // CampaignTest.openGame.
        Intent game = shadowOf(setup).getNextStartedActivity();
        GameForm form = CampaignTest.openGame(game).get();
        // Further idling lets the game screen run its posted start work before the form is
        // returned.
        SkirmishTest.idle(10);
        return form;
    }
}
