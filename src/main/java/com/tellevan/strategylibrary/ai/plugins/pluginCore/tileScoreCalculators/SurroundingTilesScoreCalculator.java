package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

import java.util.HashMap;

/**
 * Scores each tile by the average clamped affinity of the square window around it, on a 0-10
 * scale.
 */
public class SurroundingTilesScoreCalculator extends ObstacleAwareTileScoreCalculator {
	
	public TerrainAffinityMap referenceAffinityMap;
	public int distance; // How many tiles around you are used to determine the score (range is always square)
	public float badTileThreshold; // If the tile is too low on this, the value of its score will be decreased
	public float badTileMultiplier;
	/**
	 * Use this constructor to create a score calculator that counts the surrounding tiles (that must be calculated)
	 * @param referenceAffinityMap
	 * @param distance How many tiles around each given tile will be checked
	 * @param badTileThreshold If the tile's resulting score is below this, its value will be decreased
	 * @param badTileMultiplier
	 */
	public SurroundingTilesScoreCalculator(
			TerrainGrid grid,
			boolean[][] inattackableObstacleTiles,
			boolean[][] otherObstacleTiles,
			float inattackableObstacleMultiplier,
			float otherObstacleMultiplier,
			TerrainAffinityMap referenceAffinityMap,
			int distance, float badTileThreshold,
			float badTileMultiplier) {
		super(grid, inattackableObstacleTiles, otherObstacleTiles, inattackableObstacleMultiplier, otherObstacleMultiplier);
		this.referenceAffinityMap = referenceAffinityMap;
		this.distance = distance;
		this.badTileThreshold = badTileThreshold;
		this.badTileMultiplier = badTileMultiplier;
	}
	
	/**
	 * Get movement modifier for this location, adjusted by the obstacle multipliers
	 * @param location
	 * @return
	 */
	public float calculateAffinity(API.PTileLocation location) {
		// When a tile is flagged as both kinds of obstacle, only the inattackable multiplier
		// applies.
		float affinity = referenceAffinityMap.getMovementModifier(grid.terrainTiles[location.row][location.column].terrainTypeID);
		if (inattackableObstacleTiles[location.row][location.column]) {
			affinity *= inattackableObstacleMultiplier;
		} else if (otherObstacleTiles[location.row][location.column]) {
			affinity *= otherObstacleMultiplier;
		}
		return affinity;
	}

	@Override
	public float[][] calculateScore() {
		float[][] newScore = new float[grid.rowCount][grid.colCount];
		// Caches each tile's affinity, since neighbouring windows overlap and would otherwise
		// recompute it.
		HashMap<API.PTileLocation, Float> affinities = new HashMap<API.PTileLocation, Float>();
		// Iterate over all tiles, checking affinity for surrounding tiles all along
		for (int i = 0; i < newScore.length; i++) {
			for (int j = 0; j < newScore[i].length; j++) {
				API.PTileLocation start = new API.PTileLocation(i, j);
				// Calculate average tile affinity around this location
				float averageAffinity = 0;
				for (API.PTileLocation tile : grid.getSurroundingTiles(start, distance, distance)) {
					if (!affinities.containsKey(tile)) {
						affinities.put(tile, calculateAffinity(tile));
					}
					// Negative affinities count as 0 so they cannot pull the average below zero.
					averageAffinity += Math.max(affinities.get(tile), 0);
				}
				// The divisor is the window size minus the centre. At distance 1 it is 8, so eight
				// neighbours at affinity 1 give 10. Border tiles have fewer neighbours but the
				// same divisor, so they score lower.
				averageAffinity = averageAffinity * 10 / ((2 * distance + 1) * (2 * distance + 1) - 1);
				// The threshold is compared on the 0-10 scale, after the multiplication by 10.
				if (averageAffinity < badTileThreshold) averageAffinity *= badTileMultiplier;
				newScore[i][j] = averageAffinity;
				System.out.printf("");
			}
		}
		return newScore;
	}

}
