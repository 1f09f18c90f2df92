package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;

import java.util.Arrays;
import java.util.HashMap;

/**
 * Weighted average of several equally sized matrices. The map keys are arrays, which hash by
 * identity, so two arrays with equal contents are separate entries.
 */
public class WeightedAverageScoreCalculator implements TileScoreCalculator {
	
	// Scores matched by their weight
	public HashMap<float[][], Float> scoreWeightsMap;
	
	/**
	 * Use this constructor to create a score calculator that averages multiple matrices by their weights
	 * @param scoreWeightsMap
	 */
	public WeightedAverageScoreCalculator(HashMap<float[][], Float> scoreWeightsMap) {
		this.scoreWeightsMap = scoreWeightsMap;
	}

	@Override
	public float[][] calculateScore() {
		float[][] finalScore = null;
		// Weighted average calculation step
		float totalWeight = 0;
		for (float[][] score : scoreWeightsMap.keySet()) {
			if (finalScore == null) {
				// Create an array with the same dimensions as all the scores
				finalScore = Utils.deepCopy(score);
				for (float[] row : finalScore) Arrays.fill(row, 0);
			}
			float weight = scoreWeightsMap.get(score);
			totalWeight += weight;
			for (int i = 0; i < score.length; i++) {
				for (int j = 0; j < score[i].length; j++) {
					// Weights 1 and 3 on values 2 and 6 give (2 + 18) / 4 = 5.
					finalScore[i][j] += score[i][j] * weight;
				}
			}
		}
		// Failsafe to not return null
		if (finalScore == null) finalScore = new float[0][0];
		// Divide by total weight to get average
		for (int i = 0; i < finalScore.length; i++) {
			for (int j = 0; j < finalScore[i].length; j++) {
				finalScore[i][j] /= totalWeight;
			}
		}
		return finalScore;
	}

}
