/*
 * Checks the unit help sheet that DocHandler builds as HTML. A unit is given hp below its type's
 * sample and power above it. The page must show current over maximum hp, the power as the base
 * plus the difference, and no template marker left in place.
 */
package com.tellevan.strategylibrary.docs;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.tellevan.strategylibrary.DocsTest;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.files.FileHandling;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The unit stats sheet: the template filled from a unit, against its type's base values. */
@RunWith(RobolectricTestRunner.class)
public class DocHandlerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void load() {
        // Loads the game data the way the splash screen does, so unit types and samples exist.
        DocsTest.loadAsTheSplash();
    }

    @Test
    public void sheetShowsTheUnitsOwnValuesBesideItsTypesBase() {
        int type = FileHandling.translateUnitTypeNameToId("UNIT_PEASANT");
        Unit sample = UnitSamples.getSample(type);
        Unit unit = new Unit(null, type);
        unit.hp = sample.hpMax - 3;
        unit.power = sample.power + 2;

        String html = DocHandler.getUnitHelpTextHtml(context, unit, null, true, false);
        // current hp over the max, and the power as the type's base plus the difference
        assertTrue(html, html.contains("<td>" + DocHandler.fmt(sample.hpMax - 3) + "/" + DocHandler.fmt(sample.hpMax) + " / "));
        assertTrue(html, html.contains("<td>" + DocHandler.fmt(sample.power) + "+2</td>"));
        // No TMPL_ text may remain, which shows every template field was filled.
        assertFalse(html, html.contains("TMPL_"));
    }
}
