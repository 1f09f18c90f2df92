package com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.TilePathOperations;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

import java.util.ArrayList;

/**
 * Rescales a copy of the score by distance from one focal point. Tiles at the focal point drop to
 * 0, distant tiles keep nearly all their score, and the result is stretched so the highest tile is
 * 10.
 */
public class FocalPointScoreCalculator extends MapWideScoreCalculator {
	
	public float[][] score;
	public ArrayList<API.PTileLocation> focalPointsFound;
	public float focalDistanceExpBase;
	public float focalDistanceExpCoeff;
	public float[][] tileCosts;
	
	public FocalPointScoreCalculator(TerrainGrid grid, float[][] score,
			float focalDistanceExpBase,
			float focalDistanceExpCoeff, float[][] tileCosts) {
		super(grid);
		this.score = Utils.deepCopy(score);
		this.focalPointsFound = new ArrayList<API.PTileLocation>();
		this.focalDistanceExpBase = focalDistanceExpBase;
		this.focalDistanceExpCoeff = focalDistanceExpCoeff;
		this.tileCosts = tileCosts;
	}

	@Override
	public float[][] calculateScore() {
		API.PTileLocation focalPoint = new API.PTileLocation(-1, -1);
		boolean focalPointSet = false;
		for (int i = 0; i < grid.rowCount; i++) {
			for (int j = 0; j < grid.colCount; j++) {
				// Only the first tile in row-major order whose score is exactly 10 becomes the
				// focal point; later 10s are ignored.
				if (!focalPointSet && score[i][j] == 10) {
					focalPoint.row = i;
					focalPoint.column = j;
					focalPointSet = true;
				}
				
			}
		}
		// On a 20 by 30 grid the fallback is tile (10, 15).
		if (focalPoint.row == -1 || focalPoint.column == -1) {
			// Focal point wasn't found: fall back to the center of the map
			focalPoint = new API.PTileLocation(grid.rowCount / 2, grid.colCount / 2);
		}
		focalPointsFound.add(focalPoint);
		
		float maxMultiplierScore = -1;
		// Recalculate the score of all cells according to their distance to the focal point
		// The modifier range is 0 to 1
		for (int i = 0; i < grid.rowCount; i++) {
			for (int j = 0; j < grid.colCount; j++) {
				float distance;
				if (tileCosts == null) {
					// Use Manhattan distances
					distance = Math.abs(focalPoint.row - i) + Math.abs(focalPoint.column - j);
				} else {
					// Use A* for movement cost based distances
					distance = TilePathOperations.calculateMovementCost(TilePathOperations.aStarPath(grid, focalPoint.row, focalPoint.column, i, j, tileCosts), tileCosts);
					// Scale distances according to the map size
					distance *= 40f / (grid.rowCount + grid.colCount);
				}
				// With base 2 and coefficient 1, distance 0 gives 0, distance 1 gives 0.5 and
				// distance 3 gives 0.875.
				float modifier = (float)(1 - 1 / Math.pow(focalDistanceExpBase, focalDistanceExpCoeff * distance));
				score[i][j] *= modifier;
				if (score[i][j] > maxMultiplierScore) {
					maxMultiplierScore = score[i][j];
				}
			}
		}
		// Normalize the score to be within 0 - 10
		for (int i = 0; maxMultiplierScore > 0 && i < grid.rowCount; i++) {
			for (int j = 0; j < grid.colCount; j++) {
				// If the largest product is 4, a tile at 2 ends up at 5.
				score[i][j] /= maxMultiplierScore;
				score[i][j] *= 10;
			}
		}
		// The score field is modified in place, so a second call starts from this call's result
		// and appends another focal point.
		return Utils.deepCopy(score);
	}

}
