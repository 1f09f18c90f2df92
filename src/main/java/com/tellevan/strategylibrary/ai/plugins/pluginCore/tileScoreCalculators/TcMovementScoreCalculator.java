package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

import java.util.Map;

/**
 * Get movement modifiers for TC. Takes the best modifier of all TCs and uses that
 *
 */
public class TcMovementScoreCalculator extends ObstacleAwareTileScoreCalculator {
	
	/**
	 * Map with key = unit ID of the TC, value = all their movement affinities
	 */
	public Map<Integer, TerrainAffinityMap> tcAffinitiesMap;
	public TcMovementScoreCalculator(TerrainGrid grid,
			boolean[][] inattackableObstacleTiles,
			boolean[][] otherObstacleTiles, float inattackableObstacleMultiplier,
			float otherObstacleMultiplier,
			Map<Integer, TerrainAffinityMap> tcAffinitiesMap) {
		super(grid, inattackableObstacleTiles, otherObstacleTiles, inattackableObstacleMultiplier, otherObstacleMultiplier);
		this.tcAffinitiesMap = tcAffinitiesMap;
	}

	@Override
	public float[][] calculateScore() {
		// New arrays start at 0. The max loop therefore keeps only positive modifiers, and an
		// empty TC map leaves every tile at 0.
		float[][] newScore = new float[grid.rowCount][grid.colCount];
		for (int i = 0; i < grid.rowCount; i++) {
			for (int j = 0; j < grid.colCount; j++) {
				int terrainTypeID = grid.terrainTiles[i][j].terrainTypeID;
				boolean isInattackableObstacle = inattackableObstacleTiles[i][j];
				boolean isOtherObstacle = otherObstacleTiles[i][j];
				// A zero multiplier would zero the score anyway, so the per-TC lookups are
				// skipped.
				if (isInattackableObstacle && inattackableObstacleMultiplier == 0) {
					// Don't bother calculating affinity of a completely unmovable tile
					newScore[i][j] = 0;
					continue;
				}
				// Take the best modifier of all TC affinity maps for this tile
				// Its modifier will be multiplied from 0 - 1 to 0 - 10
				for (Integer tcID : tcAffinitiesMap.keySet()) {
					TerrainAffinityMap tcAffinityMap = tcAffinitiesMap.get(tcID);
					float modifier = Math.max(tcAffinityMap.getMovementModifier(terrainTypeID), 0); // Negative modifiers count as zero
					if (modifier > newScore[i][j]) {
						newScore[i][j] = modifier;
					}
				}
				
				// Modify the score according to obstacle multipliers
				newScore[i][j] *= 10; // Don't forget to get on the common 0-10 scale!
				// The other-obstacle multiplier takes precedence when both flags are set. A
				// modifier of 0.6 becomes 6, and with a multiplier of 0.5 it ends at 3.
				if (isOtherObstacle) {
					newScore[i][j] *= otherObstacleMultiplier;
				} else if (inattackableObstacleMultiplier != 0 && isInattackableObstacle) {
					newScore[i][j] *= inattackableObstacleMultiplier;
				}
			}
		}
		return newScore;
	}

}
