/*
 * Produces a stack of focal point desirability grids from the FINAL combined score, along with the
 * focal points a FocalPointScoreCalculator finds on them. run seeds the list with the FINAL grid
 * and builds one calculator over that seed. It calls the calculator fifteen times, appending each
 * returned grid, then takes the calculator's collected points. Both public fields are null until
 * run has been called, and combinedScores must hold a FINAL entry.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.tileScoreCalculators.FocalPointScoreCalculator;

import java.util.ArrayList;
import java.util.Map;

public class FocalPointsInfo implements TcPlacerStep {

	private final Map<ScoreType, float[][]> combinedScores;
	private final TerrainGrid terrainGrid;
	private final float[][] unitMovementCosts;

	public ArrayList<float[][]> focalDesirabilitiesList;
	public ArrayList<API.PTileLocation> focalPointsFound;

	public FocalPointsInfo(Map<ScoreType, float[][]> combinedScores,
			TerrainGrid terrainGrid, float[][] unitMovementCosts) {
		this.combinedScores = combinedScores;
		this.terrainGrid = terrainGrid;
		this.unitMovementCosts = unitMovementCosts;
	}

	@Override
	public void run() {
		focalDesirabilitiesList = new ArrayList<>();

		focalDesirabilitiesList.add(Utils.deepCopy(combinedScores.get(ScoreType.FINAL)));

		// -->FOCAL POINTS
		FocalPointScoreCalculator fpsc = new FocalPointScoreCalculator(
				terrainGrid, focalDesirabilitiesList.get(0),
				4f, 0.3f,
				unitMovementCosts);

		// each calculation finds the next focal point
		for (int t = 0; t < 15; t++) {
			float[][] nextlevel = fpsc.calculateScore();
			// After run the list holds 16 grids: the seed at index 0, then one per calculateScore
			// call.
			focalDesirabilitiesList.add(nextlevel);
		}

		focalPointsFound = fpsc.focalPointsFound;
	}

}
