/*
 * Keys for score grid maps; the placement steps read the FINAL grid.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

public enum ScoreType {
	SURROUNDING_8_TILES,
	WATER_BODIES,
	TC,
	COMBINE_WEIGHTED_ARITHMETIC_MEAN,
	COMBINE_GAUSSIAN_BLUR, COMBINE_POSSIBLE, COMBINE_NORMAL, COMBINE_ROUND,
	FINAL;
}
