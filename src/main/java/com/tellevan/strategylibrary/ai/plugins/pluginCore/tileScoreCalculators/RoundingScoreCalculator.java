/*
 * Rounds each value of a copied score grid to relativeDecimalPrecision significant digits, scaling
 * by a power of ten chosen from the value's order of magnitude.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;

public class RoundingScoreCalculator implements TileScoreCalculator {
	
	public float[][] score;
	public int relativeDecimalPrecision;
	
	public RoundingScoreCalculator(float[][] score, int relativeDecimalPrecision) {
		this.score = score;
		this.relativeDecimalPrecision = relativeDecimalPrecision;
	}

	@Override
	public float[][] calculateScore() {
		float[][] newScore = Utils.deepCopy(score);
		for (int i = 0; i < newScore.length; i++) {
			for (int j = 0; j < newScore[i].length; j++) {
				// Round to a number of significant digits relative to the value's order of magnitude
				int order = (int)(newScore[i][j] != 0 ? Math.floor(Math.log10(newScore[i][j])) : 0);
				// Example: 3456 with precision 2 has order 3, so the multiplier is 10^(2 - 3 - 1)
				// = 0.01 and the result is round(34.56) / 0.01 = 3500.
				float multiplier = (float)Math.pow(10, relativeDecimalPrecision - order - 1);
				newScore[i][j] = Math.round(newScore[i][j] * multiplier) / multiplier;
			}
		}
		return newScore;
	}

}
