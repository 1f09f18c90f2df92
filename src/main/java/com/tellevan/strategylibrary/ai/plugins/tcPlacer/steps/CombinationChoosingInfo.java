/*
 * Runs StartingTCsChooser over the FINAL score grid, the unit movement costs and the focal points,
 * along with the number of non-neutral players, and keeps its result in data.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.tcChoosers.StartingTCsChooser;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CombinationChoosingInfo implements TcPlacerStep {

    private final TerrainGrid terrainGrid;
    private final float[][] unitMovementCosts;
    private final Map<ScoreType, float[][]> combinedScores;
    private final List<API.PlayerData> nonNeutralPlayers;
    private final ArrayList<API.PTileLocation> focalPointsFound;

    /**
     * Null until run.
     */
    public StartingTCsChooser.StartingTCsResult data;

    public CombinationChoosingInfo(
            TerrainGrid terrainGrid,
            float[][] unitMovementCosts,
            Map<ScoreType, float[][]> combinedScores,
            List<API.PlayerData> nonNeutralPlayers,
            ArrayList<API.PTileLocation> focalPointsFound){
        this.terrainGrid = terrainGrid;
        this.unitMovementCosts = unitMovementCosts;
        this.combinedScores = combinedScores;
        this.nonNeutralPlayers = nonNeutralPlayers;
        this.focalPointsFound = focalPointsFound;
    }

    @Override
    public void run() {
        // Needs a score map with a FINAL entry, as CombinedScores produces; the player list is
        // only counted.
        data = new StartingTCsChooser(
                terrainGrid,
                unitMovementCosts,
                combinedScores.get(ScoreType.FINAL),
                nonNeutralPlayers.size(),
                focalPointsFound
        ).choose();
    }
}
