package com.tellevan.strategylibrary.ai.plugins.bridgePlacer;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.TilePathOperations;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.UnitList;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TileConnection {

    public API.PTileLocation tile1, tile2;
    public boolean allowsBridges;
    public ArrayList<API.PTileLocation> path = new ArrayList<>();
    /**
     * For recording terrain IDs at the time the path was calculated. They will be used to check if anything was altered.
     */
    public LinkedHashMap<API.PTileLocation, Integer> storedTerrainIDs = new LinkedHashMap<>();



    public TileConnection(API.PTileLocation tile1, API.PTileLocation tile2) {
        this.tile1 = tile1;
        this.tile2 = tile2;
    }

    public void calculatePath(TerrainGrid map, float[][] fittnessMap) {
        path = TilePathOperations.aStarPath(map, tile1.row, tile1.column,
                tile2.row, tile2.column, fittnessMap);

        // Record terrains at the time
        for (API.PTileLocation pathTile : path) {
            int tID = map.terrainTiles[pathTile.row][pathTile.column].terrainTypeID;
            storedTerrainIDs.put(pathTile, tID);
        }
    }

    /**
     * Walks the stored path. A tile whose terrain differs from the recorded ID gives
     * NEEDS_RECALCULATION and ends the walk. Otherwise consecutive tiles whose terrain the
     * affinity map contains form a stretch. The first tile of a stretch must hold a shipyard or a
     * bridge. Each later tile must hold a bridge, unless the stretch began at a shipyard. The
     * first miss gives NEEDS_BUILDING, and after that only terrain changes are still checked.
     */
    public ConnectionIntegrity checkIntegrity(TerrainGrid terrainGrid, TerrainAffinityMap terrainAffinityMap, UnitList unitList) {
        // Handle case of uninitialized path
        if (path.isEmpty()) {
            // An empty path is treated as needing recalculation, whether it was never calculated
            // or was calculated with no tiles.
            return ConnectionIntegrity.NEEDS_RECALCULATION;
        }
        // Start out assuming every built bridge is good
        ConnectionIntegrity connectionIntegrity = ConnectionIntegrity.ALL_DONE;

        // Set once a stretch of checked passable tiles has started; reset by any tile that isn't checked
        boolean stretchStarted = false;
        // Set when the current stretch starts on a shipyard; its remaining tiles then need no bridge
        boolean stretchStartsAtShipyard = false;
        // Each path tile needs an entry in storedTerrainIDs, or unboxing its recorded ID throws.
        for (API.PTileLocation pathTile : path) {

            // See if payload tile has changed
            int recordedTerrainID = storedTerrainIDs.get(pathTile);
            int currentTerrainID = terrainGrid.terrainTiles[pathTile.row][pathTile.column].terrainTypeID;

            if (recordedTerrainID == currentTerrainID) {
                boolean pathAllowsTerrain = terrainAffinityMap.containsID(currentTerrainID);
                if (connectionIntegrity == ConnectionIntegrity.ALL_DONE && pathAllowsTerrain) {
                    // Check for proper payload tile units

                    boolean foundBridgeOrShipyard = false;
                    if (!stretchStarted) {

                        ArrayList<API.UnitData> unitDataList = unitList.findAllInTile(pathTile);
                        for (API.UnitData unitData : unitDataList) {

                            // Check if unit is a shipyard, or a bridge
                            if (API.isShipyard(unitData, terrainGrid.terrainTiles[pathTile.row][pathTile.column])) {


                                stretchStartsAtShipyard = true;
                                foundBridgeOrShipyard = true;
                                break;

                            } else if (unitData.hashHasSpec(API.ESpecs.IS_BRIDGE)) {

                                foundBridgeOrShipyard = true;
                                break;
                            }
                        }
                    } else {
                        // A stretch starting at a shipyard needs no further checks
                        if (stretchStartsAtShipyard) {
                            // stretchStarted is already true here, so skipping the rest changes no
                            // state.
                            continue;
                        }
                        ArrayList<API.UnitData> unitDataList = unitList.findAllInTile(pathTile);
                        for (API.UnitData unitData : unitDataList) {
                            // Check if unit is a bridge
                            if (unitData.hashHasSpec(API.ESpecs.IS_BRIDGE)) {

                                foundBridgeOrShipyard = true;
                                break;
                            }
                        }
                    }

                    if (!foundBridgeOrShipyard) {
                        connectionIntegrity = ConnectionIntegrity.NEEDS_BUILDING;
                    }
                    stretchStarted = true;
                } else {
                    // A tile outside the affinity map, or any tile once building is needed, ends
                    // the stretch, so the next allowed tile must again hold a bridge or shipyard.
                    stretchStarted = false;
                    stretchStartsAtShipyard = false;
                }
            } else {
                // Something has changed about a tile along the path => re-calculate the connection
                connectionIntegrity = ConnectionIntegrity.NEEDS_RECALCULATION;
                break;
            }
        }

        return connectionIntegrity;
    }

    public enum ConnectionIntegrity {
        ALL_DONE,
        NEEDS_BUILDING,
        NEEDS_RECALCULATION
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        TileConnection that = (TileConnection) obj;

        // The pair is unordered: A to B equals B to A.
        return (tile1.equals(that.tile1) && tile2.equals(that.tile2)) ||
                (tile1.equals(that.tile2) && tile2.equals(that.tile1));
    }

    @Override
    public int hashCode() {
        // Uses min and max so both tile orders hash alike, matching equals. Example: tiles (2,5)
        // and (7,1) give 2 + 7*250 + 1*62500 + 5*15625000 = 78188252. Values repeat only through
        // int overflow or coordinates of 250 and above, which affects spread, not equality.
        return Math.min(tile1.row, tile2.row) +
                Math.max(tile1.row, tile2.row) * 250 +
                Math.min(tile1.column, tile2.column) * 250*250 +
                Math.max(tile1.column, tile2.column) * 250*250*250;
    }

    @Override
    public String toString() {
        return "TileConnection{" +
                "tile1=" + tile1 +
                ", tile2=" + tile2 +
                ", allowsBridges=" + allowsBridges +
                ", path=" + path +
                '}';
    }
}
