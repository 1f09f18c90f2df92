/*
 * Holds one master tile's transition rules as pattern-tileID lines and tells whether any pattern
 * uses a group name, working that out once and keeping the answer in a transient field.
 */
package com.tellevan.strategylibrary.map.terrain;

import java.util.HashMap;

/**
 * The transition tiles of a master tile towards one terrain (MasterTile.insteadofTiles). Each line
 * of byteTileRel is "pattern-tileID": one token per neighbour, 0 (other terrain), 1 (same terrain),
 * x (any) or a group name. LoadTerrain unpacks the 0/1/x patterns into byteTileRelIndexed.
 */
public class ByteTileRel {
    public String[] byteTileRel;
    /** Pattern of 0 and 1 to tile ID; filled on load, not stored. */
    public transient HashMap<String, Integer> byteTileRelIndexed;
    private transient Boolean hasGroupName;

    /** True when a pattern holds a group name, so it must be matched token by token. */
    public boolean hasGroupNameInBitPlace() {
        // Null means not yet checked; the answer is kept, so later changes to byteTileRel are not
        // seen, and a null array counts as no lines. Example: "01x1-5" has only 0, 1 and x and
        // gives false, while "0sea1-3" holds s and gives true.
        if (hasGroupName == null) {
            hasGroupName = false;
            for (String line : byteTileRel == null ? new String[0] : byteTileRel) {
                String pattern = line.split("-")[0];
                for (int i = 0; i < pattern.length(); i++) {
                    char c = pattern.charAt(i);
                    if (c != '0' && c != '1' && c != 'x') hasGroupName = true;
                }
            }
        }
        return hasGroupName;
    }
}
