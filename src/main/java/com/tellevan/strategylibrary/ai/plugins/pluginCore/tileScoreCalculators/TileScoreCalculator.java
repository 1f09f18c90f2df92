package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

/**
 *  API for calculating various kinds of scores for tiles on the map
 */
public interface TileScoreCalculator {
	/**
	 * Calculate a grid of scores according to the logic of this score calculator
	 * @return
	 */
	public float[][] calculateScore();
}
