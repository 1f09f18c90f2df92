/*
 * Rescales a copy of a score grid linearly so its lowest value maps to minimumValue and its
 * highest to maximumValue, then rounds each result to six decimal places.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;

public class RangeNormalizationScoreCalculator implements TileScoreCalculator {
	
	/**
	 * Scaling by a million before rounding and dividing back keeps six decimals.
	 */
	public static final float ROUND_MULTIPLIER = 1000000;
	
	public float[][] score;
	public float minimumValue;
	public float maximumValue;
	
	public RangeNormalizationScoreCalculator(float[][] score, float minimumValue, float maximumValue) {
		this.score = Utils.deepCopy(score);
		this.minimumValue = minimumValue;
		this.maximumValue = maximumValue;
	}

	@Override
	public float[][] calculateScore() {
		float[][] normalizedScore = Utils.deepCopy(score);
		float lowest = Float.MAX_VALUE;
		float highest = Float.MIN_VALUE;
		// Find lowest, highest
		for (float[] row : normalizedScore) {
			for (float score : row) {
				if (score > highest) {
					highest = score;
				}
				if (score < lowest) {
					lowest = score;
				}
			}
		}
		
		for (int i = 0; i < normalizedScore.length; i++) {
			for (int j = 0; j < normalizedScore[i].length; j++) {
				// Scale the score into the range between minimumValue and maximumValue
				normalizedScore[i][j] = (minimumValue + (maximumValue - minimumValue) * ((score[i][j] - lowest) / (highest - lowest)));
				// Example: scores spanning 2 to 6 mapped onto 0 to 10 turn 3 into 0 + 10 * (3 - 2)
				// / 4 = 2.5, which survives rounding unchanged.
				normalizedScore[i][j] = Math.round(normalizedScore[i][j] * ROUND_MULTIPLIER);
				normalizedScore[i][j] /= ROUND_MULTIPLIER;
			}
		}
		return normalizedScore;
	}

}
