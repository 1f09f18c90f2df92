/*
 * Produces three per-tile score grids for TC placement: one from the nearby-tile affinity map, one
 * from the water type set and one from the TC unit types' affinity maps. Every calculator receives
 * the same terrain grid, both obstacle grids and the two obstacle multipliers from PluginTcPlacer.
 * The grids are stored under SURROUNDING_8_TILES, WATER_BODIES and TC, the keys that
 * CombinedScores reads back to build its weighted mean.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import static com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer.BAD_NEARBY_TILE_MULTIPLIER;
import static com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer.BAD_NEARBY_TILE_THRESHOLD;
import static com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer.INATTACKABLE_OBSTACLE_MULTIPLIER;
import static com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer.OTHER_OBSTACLE_MULTIPLIER;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.SurroundingTilesScoreCalculator;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.TcMovementScoreCalculator;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.WaterBodiesScoreCalculator;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/** Get the base scores calculated after evaluating the tiles based on different criteria:
 *  surrounding tiles, water bodies & tcs
 * */
public class BaseScores implements TcPlacerStep,  ScoreMap {

    //region Input dependencies
    private final TerrainGrid terrainGrid;
    /**
     * The inattackable and other obstacle grids from BasicTerrainUnitsInfo; this class only reads
     * them.
     */
    private final boolean[][] inattackableObstacleTiles;
    private final boolean[][] otherObstacleTiles;
    private final TerrainAffinityMap nearbyTilesAffinityMap;
    private final Set<Integer> waterTypes;
    private final Map<Integer, TerrainAffinityMap> tcAffinitiesMapMap;
    //endregion

    //region Output fields
    private Map<ScoreType, float[][]> scores;

    /**
     * Returns null until run has been called; each run replaces the whole map.
     */
    @Override
    public Map<ScoreType, float[][]> getScores() {
        return scores;
    }
    //endregion

    public BaseScores(
            TerrainGrid terrainGrid,
            boolean[][] inattackableObstacleTiles,
            boolean[][] otherObstacleTiles,
            TerrainAffinityMap nearbyTilesAffinityMap,
            Set<Integer> waterTypes,
            Map<Integer, TerrainAffinityMap> tcAffinitiesMapMap
            ) {
        this.terrainGrid = terrainGrid;
        this.inattackableObstacleTiles = inattackableObstacleTiles;
        this.otherObstacleTiles = otherObstacleTiles;
        this.nearbyTilesAffinityMap = nearbyTilesAffinityMap;
        this.waterTypes = waterTypes;
        this.tcAffinitiesMapMap = tcAffinitiesMapMap;
    }



    @Override
    public void run() {

        // The surrounding score uses a radius argument of 1 and the bad-nearby-tile threshold and
        // multiplier. The water score uses the water type set, which includes the grouped types
        // added by AdaptedParams.
        this.scores = new HashMap<>();

        //Calculate surrounding tiles score
        scores.put(ScoreType.SURROUNDING_8_TILES, new SurroundingTilesScoreCalculator(
                terrainGrid,
                inattackableObstacleTiles,
                otherObstacleTiles,
                INATTACKABLE_OBSTACLE_MULTIPLIER,
                OTHER_OBSTACLE_MULTIPLIER,
                nearbyTilesAffinityMap,
                1,
                BAD_NEARBY_TILE_THRESHOLD,
                BAD_NEARBY_TILE_MULTIPLIER)
            .calculateScore());

        //Calculate water bodies score
        scores.put(ScoreType.WATER_BODIES, new WaterBodiesScoreCalculator(
                terrainGrid,
                inattackableObstacleTiles,
                otherObstacleTiles,
                INATTACKABLE_OBSTACLE_MULTIPLIER,
                OTHER_OBSTACLE_MULTIPLIER,
                waterTypes).calculateScore());

        // The TC score draws on the affinity maps of all TC unit types, keyed by unit type.
        scores.put(ScoreType.TC, new TcMovementScoreCalculator(
                terrainGrid,
                inattackableObstacleTiles,
                otherObstacleTiles,
                INATTACKABLE_OBSTACLE_MULTIPLIER,
                OTHER_OBSTACLE_MULTIPLIER,
                tcAffinitiesMapMap).calculateScore());
    }
}
