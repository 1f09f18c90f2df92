package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

/**
 * Parent class for score calculators that require the grid for calculating the score.
 *
 */
public abstract class MapWideScoreCalculator implements TileScoreCalculator {
	
	/**
	 * Subclasses loop over rowCount by colCount and index their arrays with that range, so those
	 * arrays must cover the whole grid.
	 */
	public TerrainGrid grid;
	
	/**
	 * @param grid the terrain grid the score is calculated for
	 */
	public MapWideScoreCalculator(TerrainGrid grid) {
		this.grid = grid;
	}
}
