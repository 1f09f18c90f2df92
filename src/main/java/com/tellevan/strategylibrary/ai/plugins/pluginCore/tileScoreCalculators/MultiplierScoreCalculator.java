package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;

/**
 * Element-wise product of a copied score and a multiplier grid. Multipliers must be at least as
 * large as score in both dimensions.
 */
public class MultiplierScoreCalculator implements TileScoreCalculator {
	
	public float[][] score;
	public float[][] multipliers; // Negative numbers flip score modifiers
	
	/**
	 * Use this constructor to create a score calculator that multiplies a pre-made score with multipliers
	 * @param score
	 * @param multipliers
	 */
	public MultiplierScoreCalculator(float[][] score, float[][] multipliers) {
		this.score = Utils.deepCopy(score);
		// Kept by reference, so later changes to this array show up in the next result.
		this.multipliers = multipliers;
	}

	@Override
	public float[][] calculateScore() {
		float[][] newScore = Utils.deepCopy(score);
		for (int i = 0; i < score.length; i++) {
			for (int j = 0; j < score[i].length; j++) {
				newScore[i][j] *= multipliers[i][j]; //<-- multiplies the two matrices element-wise
			}
		}
		return newScore;
	}

}
