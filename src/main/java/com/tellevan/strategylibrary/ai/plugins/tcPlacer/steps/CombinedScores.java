/*
 * Merges the three base score grids into one placement grid. It first takes a weighted mean of the
 * surrounding, water and TC grids. It then applies a Gaussian blur with kernel lengths from
 * blurWeightLength for each dimension, and multiplies by a 0/1 mask of tiles where a TC may go.
 * Last come range normalization with bounds 0 and 10 and rounding with argument 6. Each stage
 * reads the previous stage's grid and is kept under its own key, and the rounded grid goes through
 * Utils.deepCopy into FINAL, the entry later steps read.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.GaussianBlurScoreCalculator;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.MultiplierScoreCalculator;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.RangeNormalizationScoreCalculator;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.RoundingScoreCalculator;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.WeightedAverageScoreCalculator;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer;

import java.util.HashMap;
import java.util.Map;

public class CombinedScores implements TcPlacerStep, ScoreMap {

    //region Constants
    private static final float blurFactor = PluginTcPlacer.BLUR_FACTOR;
    //endregion

    //region Input dependencies
    private final Map<ScoreType, float[][]> baseScores;
    private final TerrainGrid terrainGrid;
    private final boolean[][] possibleTiles;

    //endregion

    //region Output fields
    private Map<ScoreType, float[][]> scores;
    @Override
    public Map<ScoreType, float[][]> getScores(){return scores;}
    //endregion

    public CombinedScores(
            Map<ScoreType, float[][]> scores,
            TerrainGrid terrainGrid,
            boolean[][] possibleTiles) {
        this.baseScores = scores;
        this.terrainGrid = terrainGrid;
        this.possibleTiles = possibleTiles;
    }

    @Override
    public void run() {

        scores = new HashMap<>();

        // Keyed by the array objects themselves, which compare by identity, so the three grids
        // stay separate entries even if their values match.
        HashMap<float[][], Float> weightsMap = new HashMap<>();
        weightsMap.put(baseScores.get(ScoreType.SURROUNDING_8_TILES), PluginTcPlacer.SURROUNDING_8_TILES_SCORE_WEIGHT);
        weightsMap.put(baseScores.get(ScoreType.WATER_BODIES), PluginTcPlacer.WATER_BODIES_SCORE_WEIGHT);
        weightsMap.put(baseScores.get(ScoreType.TC), PluginTcPlacer.TC_SCORE_WEIGHT);

        scores.put(ScoreType.COMBINE_WEIGHTED_ARITHMETIC_MEAN, new WeightedAverageScoreCalculator(weightsMap).calculateScore());
        // On a 20 by 40 grid, the kernel is 5 rows by 7 columns: 20 gives 5, and 40 gives 26^0.4 ≈
        // 3.68, which rounds up to 4 and gives 7.
        scores.put(ScoreType.COMBINE_GAUSSIAN_BLUR, new GaussianBlurScoreCalculator(
                scores.get(ScoreType.COMBINE_WEIGHTED_ARITHMETIC_MEAN),
                PluginTcPlacer.blurWeightLength(terrainGrid.rowCount),
                PluginTcPlacer.blurWeightLength(terrainGrid.colCount),
                blurFactor).calculateScore());

        // Mask of tiles where a TC can be placed: 1 if possible, 0 otherwise
        float[][] possibleScoresMap = new float[terrainGrid.rowCount][terrainGrid.colCount];
        // possibleTiles must cover at least the grid's size, since each cell is read here.
        for(int i = 0; i < terrainGrid.rowCount; ++i)
            for (int j = 0; j < terrainGrid.colCount; ++j) {
            possibleScoresMap[i][j] = possibleTiles[i][j] ? 1f : 0f;
          }

        // The mask is 1 on possible tiles and 0 elsewhere, so a per-tile product zeroes every
        // impossible tile before normalization.
        scores.put(ScoreType.COMBINE_POSSIBLE, new MultiplierScoreCalculator(
                scores.get(ScoreType.COMBINE_GAUSSIAN_BLUR),
                possibleScoresMap).calculateScore());

        scores.put(ScoreType.COMBINE_NORMAL, new RangeNormalizationScoreCalculator(
                scores.get(ScoreType.COMBINE_POSSIBLE),
                0f,10f).calculateScore());

        scores.put(ScoreType.COMBINE_ROUND, new RoundingScoreCalculator(
                scores.get(ScoreType.COMBINE_NORMAL),
                6).calculateScore());

        scores.put(ScoreType.FINAL, Utils.deepCopy(scores.get(ScoreType.COMBINE_ROUND)));
    }
}
