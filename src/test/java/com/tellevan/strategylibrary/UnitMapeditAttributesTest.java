/*
 * Checks that unit values changed in the map editor survive being saved and set up again. The
 * edited unit names each changed field with addMapeditStatsModified, and
 * initUnitPropertiesSaveMapeditorSetAttributes turns those marks into a saved unit. Readding the
 * saved unit onto a fresh unit keeps both the values and the marks, while applying it keeps the
 * values but leaves no mark list.
 */
package com.tellevan.strategylibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** Map-editor changes of a unit survive the reinit from its sample (GameManager.initLoadedGameUnits). */
public class UnitMapeditAttributesTest {
    @Test
    public void editorValuesComeBackAfterReset() {
        Unit edited = new Unit();
        edited.rangeAttack = 5;
        edited.costTurn = 9; // a field of the superclass Buildable
        edited.trnSpecUnitActions = new ArrayList<>(Arrays.asList("IS_INV_SHOP"));
        edited.addMapeditStatsModified("rangeAttack");
        edited.addMapeditStatsModified("costTurn");
        edited.addMapeditStatsModified("trnSpecUnitActions");
        // With every mark removed, this same call returns null, as the last assertion checks.
        Unit saved = edited.initUnitPropertiesSaveMapeditorSetAttributes();

        // a draft keeps the marks, a launched game makes the values its own
        Unit draft = new Unit();
        draft.initUnitPropertiesReaddAttributeChanges(saved);
        assertEquals(5, draft.rangeAttack);
        assertEquals(9, draft.costTurn);
        assertEquals(true, draft.hasSpecUnitActionByTrn(Unit.ESpecUnitAction.IS_INV_SHOP));
        // The marks come back in the order they were added.
        assertEquals(Arrays.asList("rangeAttack", "costTurn", "trnSpecUnitActions"), draft.mapeditStatsModified);

        Unit launched = new Unit();
        launched.initUnitPropertiesApplyMapeditorSetAttributes(saved);
        assertEquals(5, launched.rangeAttack);
        assertNull(launched.mapeditStatsModified);

        edited.removeMapeditStatsModified("rangeAttack");
        edited.removeMapeditStatsModified("costTurn");
        edited.removeMapeditStatsModified("trnSpecUnitActions");
        assertNull(edited.initUnitPropertiesSaveMapeditorSetAttributes());
    }
}
