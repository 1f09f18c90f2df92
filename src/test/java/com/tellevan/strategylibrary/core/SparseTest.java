/*
 * Round-trips the two Gson-ready sparse array types through JSON. It checks that the keys come
 * back sorted, that replacements and deletions are kept, and that the values keep their types.
 */
package com.tellevan.strategylibrary.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;

import org.junit.Test;

/** The sparse arrays that a saved game holds come back from Gson with their keys in order and typed values. */
public class SparseTest {
    /**
     * Holds one array of each kind as fields, so Gson handles them as part of an ordinary object.
     */
    static class Saved {
        SparseIntArrayToGson weaponEffects = new SparseIntArrayToGson();
        SparseArrayToGson<Entry> entries = new SparseArrayToGson<>();
    }

    static class Entry {
        String name;

        Entry(String name) {
            this.name = name;
        }
    }

    @Test
    public void savedAndLoadedWithGson() {
        Saved saved = new Saved();
        saved.weaponEffects.put(7, 70);
        saved.weaponEffects.put(2, 20);
        saved.weaponEffects.put(5, 50);
        // Putting key 2 again replaces 20 with 21, and deleting 5 leaves keys 2 and 7.
        saved.weaponEffects.put(2, 21);
        saved.weaponEffects.delete(5);
        // Keys 100 down to 91 go in in descending order; removing 95 leaves nine.
        for (int key = 100; key > 90; key--) saved.entries.put(key, new Entry("e" + key));
        saved.entries.remove(95);

        Saved loaded = new Gson().fromJson(new Gson().toJson(saved), Saved.class);

        assertEquals(2, loaded.weaponEffects.size());
        assertEquals(2, loaded.weaponEffects.keyAt(0));
        assertEquals(7, loaded.weaponEffects.keyAt(1));
        assertEquals(21, loaded.weaponEffects.get(2));
        assertEquals(-1, loaded.weaponEffects.get(5, -1));
        assertEquals(9, loaded.entries.size());
        assertEquals(91, loaded.entries.keyAt(0));
        assertEquals("e96", loaded.entries.get(96).name);
        assertNull(loaded.entries.get(95));
        loaded.entries.put(95, new Entry("back"));
        // Key 95 goes back between 94 and 96, at index 4 of 91, 92, 93, 94, 95, so key 100 ends at
        // index 9.
        assertEquals(95, loaded.entries.keyAt(4));
        assertEquals("e100", loaded.entries.valueAt(9).name);
    }
}
