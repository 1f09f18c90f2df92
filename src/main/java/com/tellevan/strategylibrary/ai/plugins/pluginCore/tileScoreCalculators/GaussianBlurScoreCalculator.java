package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

import java.util.ArrayList;

/**
 * Blurs a copy of the score with a Gaussian kernel. Weights are renormalised per tile, so border
 * tiles spread the full weight over only the neighbours that exist.
 */
public class GaussianBlurScoreCalculator implements TileScoreCalculator {
	
	public float[][] score;
	public int weightRows;
	public int weightCols;
	public float blurFactor;
	
	public GaussianBlurScoreCalculator(float[][] score, int weightRows,
			int weightCols, float blurFactor) {
		super();
		this.score = Utils.deepCopy(score);
		this.weightRows = weightRows;
		this.weightCols = weightCols;
		this.blurFactor = blurFactor;
	}

	@Override
	public float[][] calculateScore() {
		// Calculate the blur weight matrix
		float[][] weights = new float[weightRows][weightCols];
		for (int i = 0; i < weightRows; i++) {
			for (int j = 0; j < weightCols; j++) {
				// These offsets centre the kernel: for 5 rows, floor(2.5) = 2 gives offsets -2 to
				// 2.
				int weightRow = i + (int)-Math.floor(weightRows / 2f);
				int weightCol = j + (int)-Math.floor(weightCols / 2f);
				// The constant 1/(2*pi*sigma^2) factor cancels out when each tile divides by its
				// summed weights.
				weights[i][j] = (float) ((1 / (2 * Math.PI * blurFactor * blurFactor)) * Math.exp(-(weightRow * weightRow + weightCol * weightCol) / (2f * blurFactor * blurFactor)));
			}
		}
		// Apply the blur
		// Don't update the coordinates as you go along: use shadow array
		float[][] newScore = Utils.deepCopy(score);
		for (int i = 0; i < newScore.length; i++) {
			for (int j = 0; j < newScore[i].length; j++) {
				API.PTileLocation tile = new API.PTileLocation(i, j);
				newScore[i][j] = 0;
				// Apply all weights with the tiles around and this tile (this tile is not included by default)
				int midLeft = (int)Math.floor(weightRows / 2f);
				int midRight = (int)Math.floor(weightCols / 2f);
				// A 5 by 5 kernel gives a radius of 2 in each direction.
				ArrayList<API.PTileLocation> surroundingTiles = TerrainGrid.getSurroundingTiles(newScore.length, newScore[0].length, tile, (weightRows - 1) / 2, (weightCols - 1) / 2);
				float totalSurroundingWeight = 0; // This value is used to normalize the weights
				for (API.PTileLocation surroundingTile : surroundingTiles) {
					// Map the surrounding tile to its weight relative to the middle weight,
					// which is always applied to the current tile [i, j]
					int weightRow = tile.row - surroundingTile.row + midLeft;
					int weightCol = tile.column - surroundingTile.column + midRight;
					totalSurroundingWeight += weights[weightRow][weightCol];
				}
				// The centre weight is added here because the surrounding tiles exclude the tile
				// itself.
				totalSurroundingWeight += weights[midLeft][midRight];
				// NOTE: Calculate total summed weight before applying weights iteratively!
				// Summing iteratively breaks down proper ratios between weights
				for (API.PTileLocation surroundingTile : surroundingTiles) {
					int weightRow = tile.row - surroundingTile.row + midLeft;
					int weightCol = tile.column - surroundingTile.column + midRight;
					// Reading from score rather than newScore keeps tiles blurred earlier from
					// feeding into later ones.
					newScore[i][j] += score[surroundingTile.row][surroundingTile.column] * weights[weightRow][weightCol] / totalSurroundingWeight;
				}
				newScore[i][j] += score[i][j] * weights[midLeft][midRight] / totalSurroundingWeight;
			}
		}
		return newScore;
	}

}
