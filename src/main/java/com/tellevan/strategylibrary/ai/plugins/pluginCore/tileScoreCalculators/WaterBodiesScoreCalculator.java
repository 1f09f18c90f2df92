package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.WaterBody;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Scores water and shore tiles by the size and shoreline of the water body they belong to.
 */
public class WaterBodiesScoreCalculator extends ObstacleAwareTileScoreCalculator {

	public Set<Integer> waterTypes;

	public WaterBodiesScoreCalculator(TerrainGrid grid,
			boolean[][] inattackableObstacleTiles,
			boolean[][] otherObstacleTiles, float inattackableObstacleMultiplier,
			float otherObstacleMultiplier, Set<Integer> waterTypes) {
		super(grid, inattackableObstacleTiles, otherObstacleTiles, inattackableObstacleMultiplier, otherObstacleMultiplier);
		this.waterTypes = waterTypes;
	}
	
	/**
	 * Calculate initial water body score based on two factors:
	 * - how many water tiles it has vs. how many tiles the map has
	 * - how many shore tiles it has out of a maximum determined by a formula based on map size
	 * @param waterBody
	 * @return
	 */
	public float calculateInitialWaterBodyScore(WaterBody waterBody) {
		// A 10 by 10 map gives 80 - 20 - 20 + 4 = 44.
		float maximumShallowWaterFormula = grid.rowCount * grid.colCount * 4f / 5f
				- grid.rowCount * 2 - grid.colCount * 2 + 4;
		// For small maps the formula goes negative. A 3 by 3 map gives -0.8, which floors to -1
		// and becomes 1.
		int maximumShallowWater = (int)Math.abs(Math.floor(maximumShallowWaterFormula));
		float waterTilesBonus = waterBody.waterTiles.size() * 1f / (grid.rowCount * grid.colCount);
		float shallowWaterBonus = waterBody.shoreTiles.size() * 1f / maximumShallowWater;
		// On a 10 by 10 map with 20 water and 11 shore tiles: (0.2 + 0.25) * 10 = 4.5.
		float totalWaterBonus = (waterTilesBonus + shallowWaterBonus) * 10f;
		return totalWaterBonus;
	}

	@Override
	public float[][] calculateScore() {
		boolean[][] tempObstacleTiles;
		// Only an exact 0 makes inattackable obstacles split water bodies.
		if (inattackableObstacleMultiplier == 0.0f) {
			// Inattackable obstacles are unmovable, so they split the water bodies
			tempObstacleTiles = inattackableObstacleTiles;
		} else {
			// Ignore inattackable obstacles: use a blank grid of obstacles
			tempObstacleTiles = new boolean[grid.rowCount][grid.colCount];
		}
		Map<API.PTileLocation, WaterBody> waterBodiesInMap = WaterBody.getWaterBodiesInMap(grid, tempObstacleTiles, waterTypes);
		// Calculate the initial score for all the water bodies
		// Store it in a map of water body's origin to its score
		Map<API.PTileLocation, Float> waterBodyScoreMap = new HashMap<API.PTileLocation, Float>();
		for (WaterBody waterBody : waterBodiesInMap.values()) {
			float initialWaterBodyScore = calculateInitialWaterBodyScore(waterBody);
			// Scores are keyed by each body's origin tile and looked up again by that origin
			// below.
			waterBodyScoreMap.put(waterBody.getOrigin(), initialWaterBodyScore);
		}
		float[][] newScore = new float[grid.rowCount][grid.colCount];
		// Initialize new score
		for (float[] row : newScore) Arrays.fill(row, 0);
		for (WaterBody waterBody : waterBodiesInMap.values()) {
			// Add the given score to all the water tiles for this body (using its origin water tile)
			for (API.PTileLocation waterTile : waterBody.waterTiles.keySet()) {
				newScore[waterTile.row][waterTile.column] += waterBodyScoreMap.get(waterBody.getOrigin());
				// Apply the enemy unit/obstacle affinity
				if (otherObstacleTiles[waterTile.row][waterTile.column]) {
					newScore[waterTile.row][waterTile.column] *= otherObstacleMultiplier;
				}
			}
			// Add the given score to all the shore tiles for this body (using its origin water tile)
			// Scores of shore tiles shared by several bodies accumulate
			shoreLoop: for (API.PTileLocation shoreTile : waterBody.shoreTiles.keySet()) {
				// On a shore tile shared by several bodies, a later multiplier also scales the
				// score already added by earlier bodies.
				newScore[shoreTile.row][shoreTile.column] += waterBodyScoreMap.get(waterBody.getOrigin());
				// Apply the enemy unit/obstacle affinity
				boolean terrible = false;
				// A shore tile keeps its full score only if it is free itself and touches a free
				// water tile of this body.
				if (otherObstacleTiles[shoreTile.row][shoreTile.column]) {
					terrible = true;
				} else {
					// Look for an adjacent water tile of this body that isn't an obstacle
					for (API.PTileLocation adjacentTile : grid.getAdjacentTiles(shoreTile)) {
						if (waterBody.waterTiles.containsKey(adjacentTile) && !otherObstacleTiles[adjacentTile.row][adjacentTile.column]) {
							// Skips the penalty for this shore tile.
							continue shoreLoop;
						}
					}
					terrible = true;
				}
				// Not next to any free water tile of this body?
				// Then decrement the score by the other obstacle multiplier
				if (terrible) {
					newScore[shoreTile.row][shoreTile.column] *= otherObstacleMultiplier;
				}
			}
		}
		return newScore;
	}

}
