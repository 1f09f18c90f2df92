/*
 * Turns the caller's raw map, unit and player data into plugin structures, then runs a fixed chain
 * of placement steps, each built from the outputs of earlier ones. AdaptedParams does the
 * conversion. TcCountInfo sizes the TC counts, and BasicTerrainUnitsInfo marks candidate tiles and
 * obstacle tiles. UnitMovementCostsInfo and BaseScores read those obstacle grids, CombinedScores
 * merges the base scores, and FocalPointsInfo works on the merged scores and movement costs.
 * TCDistribution, the last step, receives the result object. Any exception, including one raised
 * during adaptation, becomes a status on the returned result instead of escaping.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer;

import android.util.Log;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TCAmountEnum;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainTypeMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.UnitList;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.UnitMap;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps.BaseScores;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps.BasicTerrainUnitsInfo;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps.CombinedScores;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps.ExistingGenerationData;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps.FocalPointsInfo;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps.TCDistribution;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps.TcCountInfo;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps.UnitMovementCostsInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Used to launch the generation of the tiles and store the results of the algorithm.
 *  It adapts the parameters in the original format to the ones used by the plugin.
 *  And it also invokes all the plugin steps in order */

public class PluginTcPlacer {

    // region Algorithm params
    public static final float TC_SCORE_WEIGHT = 8f;
    /**
     * These weights, with TC_SCORE_WEIGHT, are the relative weights of the surrounding-tiles,
     * water-body and TC grids in the weighted mean that CombinedScores builds.
     */
    public static final float SURROUNDING_8_TILES_SCORE_WEIGHT = 7f;
    public static final float SURROUNDING_24_TILES_SCORE_WEIGHT = 5f;
    public static final float ADJACENT_4_TILES_SCORE_WEIGHT = 20f;
    public static final float WATER_BODIES_SCORE_WEIGHT = 10f;

    /**
     * Passed, together with OTHER_OBSTACLE_MULTIPLIER, to each of the three base score calculators
     * in BaseScores, paired with the inattackable and other obstacle grids from
     * BasicTerrainUnitsInfo.
     */
    public static final float INATTACKABLE_OBSTACLE_MULTIPLIER = 0f;
    public static final float OTHER_OBSTACLE_MULTIPLIER = 0.5f;

    /**
     * This threshold and multiplier go only to the surrounding-tiles calculator, along with a
     * radius argument of 1.
     */
    public static final float BAD_NEARBY_TILE_MULTIPLIER = 0.4f;
    public static final float BAD_NEARBY_TILE_THRESHOLD = 6f;

    /**
     * Gives an odd blur kernel length for one grid dimension, never below 3. Up to 14 the inner
     * term is ceil(0)*2-1 = -1, so 3 wins. For 20, 6^0.4 ≈ 2.05 rounds up to 3, which gives 5. For
     * 46, 32^0.4 = 4 gives 7. CombinedScores calls it once for the row count and once for the
     * column count.
     */
    public static int blurWeightLength(int dimension){
        return (int) Math.max(3, (Math.ceil(Math.pow(Math.max(0, dimension-14), 0.4))*2) - 1);
    }
    /**
     * Strength argument for the Gaussian blur stage in CombinedScores.
     */
    public static final float BLUR_FACTOR = 0.7f;
    public static final float FOCAL_DISTANCE_EXP_BASE = 4f;
    public static final float FOCAL_DISTANCE_EXP_COEFF  = 0.3f;
    // endregion

    /** Wrapper object which encapsulates the parameters passed to this plugin in their original format */
    public static class ParamsInClass{

        // region Input fields in original format
        public com.tellevan.strategylibrary.ai.plugins.pluginCore.API.TerrainTile[][] terrain;
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData> units;
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PlayerData> players;
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData> startingUnits;
        /**
         * AdaptedParams converts this to TCAmountEnum.
         */
        public API.EMapTCs townAmountConfig;
        public float neutralTerritorialTcCountRatio;
        public float territorySizeMultiplier;
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.TerrainType> terrainTypes;
        public ArrayList<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData> unitTypes;
        /**
         * Terrain type ids treated as water; AdaptedParams also adds the grouped types of each
         * one.
         */
        public List<Integer> waterTypes;
        /**
         * AdaptedParams turns each of these three lists into a TerrainAffinityMap: one for
         * nearby-tile scoring, one for unit movement costs and one for nearby unit movement costs.
         */
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTerrainAffinity> nearbyReferenceMovement;
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTerrainAffinity> unitReferenceMovement;
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTerrainAffinity> nearbyUnitReferenceMovement;
        /**
         * Unit type ids whose terrain affinities are looked up in unitTypes, so each id must be
         * present there.
         */
        public List<Integer> unitTypesWalker;
        // endregion
    }

    /** Wrapper for the result object which encapsulates the results returned by this plugin */
    public static class TCGenerationResult{

        // region Output fields in original format
        public Map<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PlayerData, com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation> startingTCs = new HashMap<>();
        public Map<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PlayerData, List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation>> playerTerritories = new HashMap<>();
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation> otherTCs = new ArrayList<>();
        public enum ResultStatus{
            OK,
            GENERATION_FAILURE,
            UNEXPECTED_EXCEPTION
        }
        /**
         * Stays OK unless run catches an exception, which sets UNEXPECTED_EXCEPTION.
         */
        public ResultStatus resultStatus = ResultStatus.OK;
        /**
         * Starts empty; run appends to it with += rather than replacing it.
         */
        public String statusMessage = "";
        // endregion
    }

    /** Wrapper object which encapsulates the parameters passed to this plugin after having been adapted to the plugin format */
    public static class AdaptedParams{

        /**
         * Holds the players whose isPlayerNeutral flag is false, in input order. Later steps use
         * this list and its size as the player count.
         */
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PlayerData> nonNeutralPlayers = new ArrayList<>();
        public TerrainTypeMap terrainTypeMap;
        public Set<Integer> waterTypes;
        public TerrainGrid terrainGrid;
        public UnitList unitList;
        public UnitMap unitTypes;
        public List<com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData> startingUnits;
        public TerrainAffinityMap nearbyTilesAffinityMap;
        /**
         * Keyed by the unit type of every unit type that has the IS_TC spec; if a unit type
         * repeats, the last entry's affinities are kept.
         */
        public Map<Integer, TerrainAffinityMap> tcAffinitiesMapMap;
        /**
         * Keyed by each id listed in unitTypesWalker.
         */
        public Map<Integer, TerrainAffinityMap> walkerAffinitiesMapMap;
        public TerrainAffinityMap unitAffinityMap;
        public TerrainAffinityMap nearbyUnitAffinityMap;
        public TCAmountEnum townAmountConfig;
        public float neutralTerritorialTcCountRatio;
        public float territorySizeMultiplier;
        /**
         * Builds terrainTypeMap first because the water expansion, the terrain grid and every
         * affinity map are built from it. Builds unitTypes before the walker maps, which look up
         * unit data in it.
         */
        public AdaptedParams(ParamsInClass params){

            for (com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PlayerData pd : params.players)
                if (!pd.isPlayerNeutral)
                    this.nonNeutralPlayers.add(pd);

            this.terrainTypeMap = new TerrainTypeMap(params.terrainTypes);

            // A set, so a type listed twice, or reached both directly and through grouping, is
            // stored once.
            waterTypes = new HashSet<>();
            for (Integer terrainType : params.waterTypes){
                waterTypes.add(terrainType);
                // A type with a null group list adds only itself; otherwise each of its grouped
                // types is also treated as water.
                if (this.terrainTypeMap.terrainTypes.get(terrainType).groupedTerrainTypes != null){
                    for (int groupedTerrainType : this.terrainTypeMap.terrainTypes.get(terrainType).groupedTerrainTypes){
                        waterTypes.add(groupedTerrainType);
                    }
                }
            }

            this.terrainGrid = new TerrainGrid(params.terrain, this.terrainTypeMap);

            this.unitTypes = new UnitMap(params.unitTypes);
            this.unitList = new UnitList();
            this.unitList.insertAllSorted(params.units);

            // A new list, so later additions to or removals from the caller's startingUnits list
            // do not change this one.
            this.startingUnits = new ArrayList<>(params.startingUnits);

            this.nearbyTilesAffinityMap = new TerrainAffinityMap(params.nearbyReferenceMovement, this.terrainTypeMap);

            this.tcAffinitiesMapMap = new HashMap<>();
            for (com.tellevan.strategylibrary.ai.plugins.pluginCore.API.UnitData ud : params.unitTypes)
                if (ud.hashHasSpec(com.tellevan.strategylibrary.ai.plugins.pluginCore.API.ESpecs.IS_TC))
                    this.tcAffinitiesMapMap.put(ud.unitType, new TerrainAffinityMap(ud.terrainAff, this.terrainTypeMap));

            this.walkerAffinitiesMapMap = new HashMap<>();
            for (Integer utw : params.unitTypesWalker){
                walkerAffinitiesMapMap.put(utw, new TerrainAffinityMap(this.unitTypes.unitDataMap.get(utw).terrainAff, this.terrainTypeMap));
            }

            this.unitAffinityMap = new TerrainAffinityMap(params.unitReferenceMovement, this.terrainTypeMap);
            this.nearbyUnitAffinityMap = new TerrainAffinityMap(params.nearbyUnitReferenceMovement, this.terrainTypeMap);

            this.townAmountConfig = TCAmountEnum.getFromEMapTCs(params.townAmountConfig);
            this.neutralTerritorialTcCountRatio = params.neutralTerritorialTcCountRatio;
            this.territorySizeMultiplier = params.territorySizeMultiplier;
        }
    }

    /**
     *
     * @param paractualParams The parameters passed to the plugin method
     * @return the generation result, with its status and message
     */
    public static TCGenerationResult run(ParamsInClass paractualParams){
        // Created before the try so that the catch can still mark it and the same object is
        // returned in every case.
        TCGenerationResult result = new TCGenerationResult();

        try {

            // Adaptation sits inside the try, so a failure while converting the input also ends as
            // UNEXPECTED_EXCEPTION.
            AdaptedParams params = new AdaptedParams(paractualParams);

            // Its startingTcCountForEachPlayer is consumed only by TCDistribution at the end.
            TcCountInfo tcCountInfo = new TcCountInfo(
                    params.terrainGrid,
                    params.neutralTerritorialTcCountRatio,
                    params.townAmountConfig);
            tcCountInfo.run();

            // Must run before UnitMovementCostsInfo and BaseScores, which take its obstacle grids,
            // and before CombinedScores, which takes possibleTiles.
            BasicTerrainUnitsInfo basicTerrainUnitsInfo = new BasicTerrainUnitsInfo(
                    params.terrainGrid,
                    params.tcAffinitiesMapMap,
                    params.unitList);
            basicTerrainUnitsInfo.run();

            UnitMovementCostsInfo unitMovementCostsInfo = new UnitMovementCostsInfo(
                    params.terrainGrid,
                    params.unitAffinityMap,
                    params.nearbyUnitAffinityMap,
                    basicTerrainUnitsInfo.inattackableObstacleTiles,
                    basicTerrainUnitsInfo.otherObstacleTiles);
            unitMovementCostsInfo.run();

            BaseScores baseScores = new BaseScores(
                    params.terrainGrid,
                    basicTerrainUnitsInfo.inattackableObstacleTiles,
                    basicTerrainUnitsInfo.otherObstacleTiles,
                    params.nearbyTilesAffinityMap,
                    params.waterTypes,
                    params.tcAffinitiesMapMap);
            baseScores.run();

            // Reads the three base grids from BaseScores by score type.
            CombinedScores combinedScores = new CombinedScores(baseScores.getScores(),
                    params.terrainGrid,
                    basicTerrainUnitsInfo.possibleTiles);
            combinedScores.run();

            ExistingGenerationData existingGenerationData = new ExistingGenerationData(
                    params.unitList,
                    params.nonNeutralPlayers);
            existingGenerationData.run();

            // Works on the merged score map, not the base one, plus the unit movement costs.
            FocalPointsInfo focalPointsInfo = new FocalPointsInfo(
                    combinedScores.getScores(),
                    params.terrainGrid,
                    unitMovementCostsInfo.unitMovementCosts);
            focalPointsInfo.run();

            // The only step handed the result object; it also receives the starting unit list and
            // the per-player TC counts.
            new TCDistribution(
                    params.terrainGrid,
                    unitMovementCostsInfo.unitMovementCosts,
                    combinedScores.getScores(),
                    params.nonNeutralPlayers,
                    focalPointsInfo.focalPointsFound,
                    result,
                    params.territorySizeMultiplier,
                    unitMovementCostsInfo.nearbyUnitMovementCosts,
                    params.startingUnits,
                    tcCountInfo.startingTcCountForEachPlayer).run();

        }
        catch (Exception ex){
            result.resultStatus = TCGenerationResult.ResultStatus.UNEXPECTED_EXCEPTION;
            // Keeps any earlier message and adds the exception message plus the full stack trace
            // text from Log.getStackTraceString.
            result.statusMessage += "\n\nAlgorithm encountered an unhandled exception: " + ex.getMessage() + " x:" + Log.getStackTraceString(ex);
        }

        return result;
    }

}
