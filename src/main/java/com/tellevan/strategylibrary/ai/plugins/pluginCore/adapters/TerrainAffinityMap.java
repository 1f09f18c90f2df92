package com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Movement modifiers keyed by terrain type ID. They combine the affinities given directly with
 * those inherited through terrain groupings.
 */
public class TerrainAffinityMap {

    public HashMap<Integer, Float> terrainAffinities;

    public TerrainAffinityMap(List<API.PTerrainAffinity> terrainAffinities, TerrainTypeMap terrainTypeMap) {
        this.terrainAffinities = new HashMap<>();

        // A null list or a null type map is treated as empty, so the map may end up empty or hold
        // only the direct affinities.
        if (terrainAffinities == null) {
            terrainAffinities = new ArrayList<>();
        }

        //first, store the directly known affinities
        for (API.PTerrainAffinity affinity : terrainAffinities) {
            // If the list repeats a terrain type ID, the later entry overwrites the earlier one.
            this.terrainAffinities.put(affinity.terrainTypeID, affinity.movementModifier);
        }

        if (terrainTypeMap == null) {
            terrainTypeMap = new TerrainTypeMap(new ArrayList<API.TerrainType>());
        }

        //then fill out the affinities we only know indirectly (through terrain groupings)
        for (API.TerrainType terrainType : terrainTypeMap.terrainTypes.values()) {
            //skip those ID's whose affinity is not known
            if (this.terrainAffinities.containsKey(terrainType.terrainTypeID) &&
                    terrainType.groupedTerrainTypesHash != null && !terrainType.groupedTerrainTypesHash.isEmpty()) {
                // A grouped type with no affinity yet inherits the known one, and one that already
                // has an affinity keeps the larger value. Example: the group member has 0.5 and
                // the known type has 1.5, so the result is 1.5. Values filled in here count as
                // known for types visited later, so results can depend on HashMap iteration order.
                for (Integer groupedTypeID : terrainType.groupedTerrainTypesHash) {
                    //if the map does not contain an affinity for this type, init it with the same affinity as the known type
                    if (!this.terrainAffinities.containsKey(groupedTypeID)) {
                        this.terrainAffinities.put(groupedTypeID, this.terrainAffinities.get(terrainType.terrainTypeID));
                    } else {
                        //the map does contain an affinity for the type; use the max of the known affinity and its own
                        this.terrainAffinities.put(groupedTypeID, Math.max(this.terrainAffinities.get(groupedTypeID),
                                this.terrainAffinities.get(terrainType.terrainTypeID)));
                    }
                }
            }
        }
    }

    public boolean containsID(int terrainTypeID) {
        return terrainAffinities.containsKey(terrainTypeID);
    }

    /**
     * @return -1 if terrain type id not found in map
     */
    public float getMovementModifier(int terrainTypeID) {
        Float movementModifier = terrainAffinities.get(terrainTypeID);
        // Callers must treat -1 as "not found"; a stored modifier of exactly -1 reads the same.
        return movementModifier != null ? movementModifier : -1;
    }
}
