/*
 * Opens the settings screen by going main menu, docs, then settings, using DocsTest's helpers. It
 * finds the preference ListView inside the fragment in settings_container and toggles preferences
 * by key through click. Each change is checked where it is read: Settings and Prefs, the main
 * menu's music button after a pause and resume, and the language dialog measured against
 * R.array.Language.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.preference.Preference;
import android.widget.ImageButton;
import android.widget.ListView;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.core.settings.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.Arrays;

/** The settings screen from the docs menu; its values read back where the game uses them. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {

    @Test
    public void settingsChangeTheMusicAndAGameOption() {
        ActivityController<MainMenu> menu = DocsTest.startMainMenu();
        menu.get().findViewById(R.id.btDocs).performClick();
        DocsSub docs = DocsTest.open(menu.get(), DocsSub.class);
        docs.findViewById(R.id.btSettings).performClick();
        SettingsActivity settings = DocsTest.open(docs, SettingsActivity.class);
        ListView list = settings.getFragmentManager().findFragmentById(R.id.settings_container).getView().findViewById(android.R.id.list);

        // Both are single toggles. The assertions assume music starts on, since Prefs defaults it
        // to true, and auto-confirm starts off.
        click(list, SettingsFragment.PREF_KEY_MUSIC);
        click(list, SettingsFragment.PREF_KEY_MOVEMENT_AUTO_CONFIRM);
        assertTrue(Settings.isAutoConfirmMovement());
        assertFalse(Prefs.get(SettingsFragment.PREF_KEY_MUSIC, true));
        // back in the main menu, its music button shows the music off
        menu.pause().resume();
        ImageButton music = menu.get().findViewById(R.id.btMusic);
        assertEquals(R.drawable.button_music_off_small, shadowOf(music.getDrawable()).getCreatedFromResId());

        // the language setting offers the languages of the language list
        click(list, SettingsFragment.PREF_KEY_LANGUAGE);
        // The latest dialog is the one the language preference has just opened.
        AlertDialog languages = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView items = languages.getListView();
        String[] names = settings.getResources().getStringArray(R.array.Language);
        // The dialog must list exactly as many entries as the array has. Position 1 is then
        // checked only for membership, so the item order need not match the array.
        assertEquals(names.length, items.getCount());
        assertTrue(Arrays.asList(names).contains(items.getItemAtPosition(1).toString()));
    }

    /**
     * Finds the preference by key rather than by position, so reordering the screen doesn't break
     * the test. After the click the looper is idled so the preference's handlers run.
     */
    private static void click(ListView list, String key) {
        for (int i = 0; i < list.getCount(); i++) {
            if (key.equals(((Preference) list.getItemAtPosition(i)).getKey())) {
                list.performItemClick(null, i, i);
                shadowOf(Looper.getMainLooper()).idle();
                return;
            }
        }
        // Reached only when no row carries the key, for example after the key is renamed.
        throw new AssertionError("no setting " + key);
    }
}
