package com.tellevan.strategylibrary.unit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static com.tellevan.strategylibrary.MapEditorTest.idle;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.tellevan.strategylibrary.BuildableListFragment;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.MapEditActivity;
import com.tellevan.strategylibrary.MapEditorTest;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Job 7: the unit editor copies a unit, saves it changed as a local draft and loads it back. */
@RunWith(RobolectricTestRunner.class)
public class UnitEditorTest {

    @Test
    public void draftSavedAndLoadedBack() throws Exception {
        // the map editor's menu opens it for a user whom the server lets edit units
        GameForm map = MapEditorTest.openNewMapDraft();
        UserPermissions.setOnlinePermissionsText("UNIT_EDIT");
        MapEditActivity.getMenuDialog(map, map.game).findViewById(R.id.btUnitEditor).performClick();
        UnitEditActivity editor = Robolectric.buildActivity(UnitEditActivity.class, shadowOf(map).getNextStartedActivity()).setup().get();
        idle();
        View form = ((UnitEditFragment) editor.getSupportFragmentManager().findFragmentByTag("map_edit")).getView();
        // copy an existing unit: its pick list, then the confirmation
        form.findViewById(R.id.button_loadUnit).performClick();
        idle();
        android.app.Fragment pick = editor.getFragmentManager().findFragmentByTag("tag");
        AbsListView list = null;
        for (long end = System.currentTimeMillis() + 10_000; System.currentTimeMillis() < end; ) {
            idle();
            list = pick.getView().findViewById(android.R.id.list);
            if (!list.isShown()) list = pick.getView().findViewById(R.id.gridView);
            if (list.getAdapter() != null && list.getAdapter().getCount() > 0) break;
            Thread.sleep(20);
        }
        int swordman = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++)
            if (((BuildableListFragment.BuildableListDataContainer) list.getAdapter().getItem(i)).clazz == 7) swordman = i;
        list.performItemClick(null, swordman, 0);
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        idle();
        assertEquals(5f, Float.parseFloat(((EditText) form.findViewById(R.id.edit_power)).getText().toString()), 0f);

        ((EditText) form.findViewById(R.id.edit_currentUnitNameID)).setText("UNIT_TEST_KNIGHT");
        ((EditText) form.findViewById(R.id.edit_power)).setText("7");
        form.findViewById(R.id.button_saveDraft).performClick();
        idle();
        String saved = ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.textMessage)).getText().toString();
        assertTrue(saved, saved.startsWith("Saved as: UNIT_TEST_KNIGHT"));
        assertEquals(1, LocalUnitDrafts.getListUds().size());

        ((EditText) form.findViewById(R.id.edit_power)).setText("1");
        ((Spinner) form.findViewById(R.id.spinner_unitDrafts)).setSelection(0);
        form.findViewById(R.id.button_loadDraft).performClick();
        idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.btOk).performClick();
        idle();
        assertEquals(7f, Float.parseFloat(((EditText) form.findViewById(R.id.edit_power)).getText().toString()), 0f);
    }
}
