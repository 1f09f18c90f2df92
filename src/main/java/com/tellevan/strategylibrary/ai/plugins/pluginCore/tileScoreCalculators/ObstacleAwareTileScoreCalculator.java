package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

/**
 * Parent class for tile score calculators that must take obstacles such as allied units into account
 *
 */
public abstract class ObstacleAwareTileScoreCalculator extends MapWideScoreCalculator {
	
	/**
	 * Obstacle arrays are indexed [row][column] and must cover the whole grid.
	 */
	public boolean[][] inattackableObstacleTiles; // Tiles holding obstacles that cannot be attacked
	public boolean[][] otherObstacleTiles; // Tiles holding any other obstacles
	/**
	 * Subclasses treat a value of exactly 0 as making these tiles unmovable.
	 */
	public float inattackableObstacleMultiplier; // Multiplies the score of inattackable obstacle tiles
	public float otherObstacleMultiplier; // Multiplies the score of other obstacle tiles

	public ObstacleAwareTileScoreCalculator(TerrainGrid grid, boolean[][] inattackableObstacleTiles,
			boolean[][] otherObstacleTiles, float inattackableObstacleMultiplier,
			float otherObstacleMultiplier) {
		super(grid);
		this.inattackableObstacleTiles = inattackableObstacleTiles;
		this.otherObstacleTiles = otherObstacleTiles;
		this.inattackableObstacleMultiplier = inattackableObstacleMultiplier;
		this.otherObstacleMultiplier = otherObstacleMultiplier;
	}
}
