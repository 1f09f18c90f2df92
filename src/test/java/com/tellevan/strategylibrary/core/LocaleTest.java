/*
 * Checks how the language is chosen and how the string table is built from it.
 * Defines.getLocaleToUse takes the settings choice, or else the device locale. Lang loads the
 * table for that language over the English texts, and SettingsActivity uses the same locale. A
 * parser test checks that inline markup inside a string keeps its words. Each test starts and ends
 * by clearing the cached table, so the language is read again.
 */
package com.tellevan.strategylibrary.core;

import static org.junit.Assert.assertEquals;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.SettingsActivity;
import com.tellevan.strategylibrary.SettingsFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.lang.reflect.Field;
import java.util.Locale;

import javax.xml.parsers.SAXParserFactory;

/** The language chosen in the settings (or the device's): the text table and the localized activities. */
@RunWith(RobolectricTestRunner.class)
public class LocaleTest {

    /**
     * The device locale as it was at construction, put back after each test because two tests
     * change the default.
     */
    private final Locale device = Locale.getDefault();

    @Before
    public void freshPrefs() throws Exception {
        Prefs.settings = null;
        restart();
    }

    @After
    public void restore() throws Exception {
        Locale.setDefault(device);
        restart();
    }

    @Test
    public void chosenLanguageLoadsItsTextsOverTheEnglishOnes() throws Exception {
        Prefs.set(SettingsFragment.PREF_KEY_LANGUAGE, "de");
        assertEquals("de", Defines.getLocaleToUse());
        assertEquals("Lebenspunkte", Lang.getString(R.string.lb_hp));
        assertEquals("Lb cost", Lang.getString("lb_cost")); // not translated: the English text
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen itself is shown in the chosen language.
        assertEquals("de", settings.getResources().getConfiguration().getLocales().get(0).getLanguage());
    }

    @Test
    public void withoutAChoiceTheDevicesLanguageCounts() {
        Locale.setDefault(Locale.GERMAN);
        assertEquals("de", Defines.getLocaleToUse());
        Prefs.set(SettingsFragment.PREF_KEY_LANGUAGE, "en");
        assertEquals("", Defines.getLocaleToUse()); // English: the default table alone
        Prefs.set(SettingsFragment.PREF_KEY_LANGUAGE, "");
        Locale.setDefault(Locale.US);
        // With no choice and an English device, the code is empty too.
        assertEquals("", Defines.getLocaleToUse());
    }

    @Test
    public void aTextWithInlineMarkupKeepsAllItsWords() throws Exception {
        Lang.XmlStringContentHandler handler = new Lang.XmlStringContentHandler();
        SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(
                "<resources><string name=\"a\">Press <b>OK</b> to go on</string></resources>")), handler);
        // The bold tag's text stays in place, giving one plain string.
        assertEquals("Press OK to go on", handler.getParsedData().get("a"));
    }

    /** Lang reads its table once per process: the app restarts after a change of language. */
    private static void restart() throws Exception {
        // Nulls the private static table through reflection, so the next getString loads it for
        // the current language.
        Field table = Lang.class.getDeclaredField("_dictionary");
        table.setAccessible(true);
        table.set(null, null);
    }
}
