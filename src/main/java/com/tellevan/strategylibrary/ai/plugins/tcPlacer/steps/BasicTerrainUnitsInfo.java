/*
 * Derives three boolean grids, the size of the terrain, from the terrain and the units on the map.
 * A tile is marked in possibleTiles when at least one TC type's affinity map accepts its terrain
 * type and no unit footprint covers it. The two obstacle grids mark the single tiles holding units
 * that UnitMovementCostsInfo and BaseScores treat as obstacles. All three output fields are null
 * until run.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.UnitList;

import java.util.Arrays;
import java.util.Map;

public class BasicTerrainUnitsInfo implements TcPlacerStep {

    //region Input
    private final TerrainGrid terrainGrid;
    private final Map<Integer, TerrainAffinityMap> tcAffinitiesMap;
    private final UnitList unitList;
    //endregion

    //region Output
    public boolean[][] possibleTiles;
    public boolean[][] inattackableObstacleTiles;
    public boolean[][] otherObstacleTiles;
    //endregion

    public BasicTerrainUnitsInfo(
            TerrainGrid terrainGrid,
            Map<Integer, TerrainAffinityMap> tcAffinitiesMap,
            UnitList unitList){
        this.terrainGrid = terrainGrid;
        this.tcAffinitiesMap = tcAffinitiesMap;
        this.unitList = unitList;
    }


    @Override
    public void run() {
        possibleTiles = new boolean[terrainGrid.rowCount][terrainGrid.colCount];

        // Possible TCs part:
        // Keep only tiles whose terrain type some TC type has an affinity for
        for (int i = 0; i < possibleTiles.length; ++i)
            for (int j = 0; j < possibleTiles[i].length; ++j){
                possibleTiles[i][j] = false;
                // Tries each TC type and stops at the first whose affinity map contains the tile's
                // terrain type; if there are no TC types, every tile stays impossible.
                for (Integer tcID : tcAffinitiesMap.keySet())
                    if (tcAffinitiesMap.get(tcID).containsID(terrainGrid.terrainTiles[i][j].terrainTypeID)) {
                        possibleTiles[i][j] = true;
                        break;
                    }
            }
        // Check units to avoid placing TCs where there're other units
        for (com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData ud : unitList){
            // A footprint runs upward from the loc row and rightward from the loc column. For
            // example, loc (5,2) with 2 rows by 3 columns clears rows 5 and 4, columns 2 to 4.
            // Footprints must lie inside the grid, or the array index throws.
            for (int i = ud.loc.row; i > ud.loc.row - ud.unitSizeRow; --i)
                for (int j = ud.loc.column; j < ud.loc.column + ud.unitSizeCol; ++j)
                    possibleTiles[i][j] = false;
        }

        // Obstacle tiles part:
        // Mark the tiles occupied by inattackable units and by other non-walking units
        this.inattackableObstacleTiles = new boolean[terrainGrid.rowCount][terrainGrid.colCount];
        for (int i = 0; i < this.inattackableObstacleTiles.length; ++i)
            Arrays.fill(this.inattackableObstacleTiles[i], false);

        this.otherObstacleTiles = new boolean[terrainGrid.rowCount][terrainGrid.colCount];
        for (int i = 0; i < this.otherObstacleTiles.length; ++i)
            Arrays.fill(this.otherObstacleTiles[i], false);

        // Only the unit's loc tile is marked here, not its whole footprint.
        for (com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData ud : unitList) {
            // Checked first, so an inattackable unit lands only in the inattackable grid, whatever
            // its other specs are.
            if (ud.hashHasSpec(com.tellevan.strategylibrary.ai.plugins.pluginCore.API.ESpecs.IS_INATTACKABLE)) {
                this.inattackableObstacleTiles[ud.loc.row][ud.loc.column] = true;
            } else if (ud.rangeWalk == 0 &&
                    !ud.hashHasSpec(API.ESpecs.IS_TC) &&
                    !ud.hashHasSpec(API.ESpecs.IS_SPAWNER2) &&
                    !ud.hashHasSpec(API.ESpecs.IS_SPAWNER4) &&
                    !ud.hashHasSpec(API.ESpecs.IS_SPAWNER6)
                    ) {
                // Units that cannot walk and are neither TCs nor any spawner kind count as other
                // obstacles.
                this.otherObstacleTiles[ud.loc.row][ud.loc.column] = true;
            }
        }
    }
}
