/*
 * Indexes the given terrain types by terrainTypeID in a hash map so they can be looked up by ID.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

import java.util.HashMap;
import java.util.List;

public class TerrainTypeMap {
    public HashMap<Integer, API.TerrainType> terrainTypes;

    public TerrainTypeMap(List<API.TerrainType> terrainTypes) {
        this.terrainTypes = new HashMap<>();
        for (API.TerrainType terrainType : terrainTypes) {
            // With duplicate IDs, the first entry in list order wins and later ones are skipped; a
            // null list throws from the loop.
            if (!this.terrainTypes.containsKey(terrainType.terrainTypeID)) {
                this.terrainTypes.put(terrainType.terrainTypeID, terrainType);
            }
        }
    }
}
