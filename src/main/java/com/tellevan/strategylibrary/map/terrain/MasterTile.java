package com.tellevan.strategylibrary.map.terrain;

import java.util.HashMap;

/* *The holder for all transitive tiles leading to this master tile.
 * Definitions are stored in json file.****/
public class MasterTile {
    public int id;
    String comment;
    /**
     * Keyed by terrain name, which is what hasTransitionToTerrain looks up.
     */
    public HashMap<String, ByteTileRel> insteadofTiles;

    boolean hasTransitionToTerrain(String terrainName) {
        return insteadofTiles.containsKey(terrainName);
    }
}
