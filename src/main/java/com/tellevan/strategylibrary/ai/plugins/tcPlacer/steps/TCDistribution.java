/*
 * Runs the whole TC placement by trying candidate location combinations in sorted order until one
 * gets through starting TC assignment, territory calculation and nearby TC placement. Those three
 * steps run in that order because each reads what the previous one wrote: startingTCs in the
 * shared tcGenerationResult, then territoriesCosts. The step objects of every attempt are kept in
 * distributionAttempts. statusMessage collects one line per failed attempt plus a final outcome
 * line. Both getters return null until run has been called.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import android.util.Log;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.exceptions.GenerationException;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TCDistribution implements TcPlacerStep {

	private final TerrainGrid terrainGrid;
	private final float[][] unitMovementCosts;
	private final Map<ScoreType, float[][]> combinedScores;
	private final List<API.PlayerData> nonNeutralPlayers;
	private final ArrayList<API.PTileLocation> focalPointsFound;
	private final PluginTcPlacer.TCGenerationResult tcGenerationResult;
	private final float territorySizeMultiplier;
	private final float[][] nearbyUnitMovementCosts;
	private final List<API.UnitData> startingUnits;
	private final int startingTcCountForEachPlayer;

	private CombinationChoosingInfo combinationChoosingInfo;
	private List<TCDistributionAttempt> distributionAttempts;

	public TCDistribution(TerrainGrid terrainGrid, float[][] unitMovementCosts,
			Map<ScoreType, float[][]> combinedScores, List<API.PlayerData> nonNeutralPlayers,
			ArrayList<API.PTileLocation> focalPointsFound, PluginTcPlacer.TCGenerationResult tcGenerationResult,
			float territorySizeMultiplier, float[][] nearbyUnitMovementCosts, List<API.UnitData> startingUnits,
			int startingTcCountForEachPlayer) {
		this.terrainGrid = terrainGrid;
		this.unitMovementCosts = unitMovementCosts;
		this.combinedScores = combinedScores;
		this.nonNeutralPlayers = nonNeutralPlayers;
		this.focalPointsFound = focalPointsFound;
		this.tcGenerationResult = tcGenerationResult;
		this.territorySizeMultiplier = territorySizeMultiplier;
		this.nearbyUnitMovementCosts = nearbyUnitMovementCosts;
		this.startingUnits = startingUnits;
		this.startingTcCountForEachPlayer = startingTcCountForEachPlayer;
	}

	@Override
	public void run() {
		StringBuilder statusMessageBuilder = new StringBuilder();

		this.combinationChoosingInfo = new CombinationChoosingInfo(this.terrainGrid, this.unitMovementCosts,
				this.combinedScores, this.nonNeutralPlayers, this.focalPointsFound);
		this.combinationChoosingInfo.run();

		this.distributionAttempts = new ArrayList<TCDistributionAttempt>();

		// Main logic loop
		boolean success = false;
		// i counts from 1 so that status lines number attempts from 1. The loop stops at the first
		// success, and an empty combination list means no attempt is made and the result is a
		// failure.
		for (int i = 1; !success && i <= this.combinationChoosingInfo.data.sortedCombinations.size(); i++) {
			// Logged at error level with tag TC on every attempt, through android.util.Log.
			Log.e("TC", "TC gen main loop beginning");

			// Reset stuff which could have been changed in the previous
			// iteration
			this.tcGenerationResult.playerTerritories.clear();
			this.tcGenerationResult.startingTCs.clear();
			this.tcGenerationResult.otherTCs.clear();

			// Details of this iteration
			TCDistributionAttempt details = new TCDistributionAttempt();
			// Added before its steps run, so failed attempts stay recorded too.
			this.distributionAttempts.add(details);

			// Converts the 1-based counter to a list index.
			details.currentCombination = this.combinationChoosingInfo.data.sortedCombinations.get(i - 1);

			try {
				// -->POSITION STARTING TCs
				details.startingTCDistribution = new StartingTCDistribution(
						this.nonNeutralPlayers, details.currentCombination,
						this.tcGenerationResult);
				details.startingTCDistribution.run();
				
				// -->BFT of Pure Territories
				details.territoryCalculationInfo = new TerritoryCalculationInfo(this.terrainGrid,
						this.tcGenerationResult, this.unitMovementCosts, this.nonNeutralPlayers,
						this.territorySizeMultiplier);
				details.territoryCalculationInfo.run();
				
				// -->POSITION NEARBY TCs
				details.nearbyTCDistribution = new NearbyTCDistribution(this.terrainGrid,
						this.nearbyUnitMovementCosts, this.nonNeutralPlayers,
						this.combinedScores.get(ScoreType.FINAL), this.tcGenerationResult, this.startingUnits,
						details.territoryCalculationInfo.territoriesCosts, this.startingTcCountForEachPlayer);
				// Only this step's run declares GenerationException; anything else thrown by the
				// three steps leaves run without setting a status message.
				details.nearbyTCDistribution.run();

				// success
				success = true;

			} catch (GenerationException e) {
				// cancel all generated TCs, pick a new combination
				this.tcGenerationResult.startingTCs.clear();
				// playerTerritories is only cleared at the top of the loop, so after the last
				// failure it still holds that attempt's territories.
				this.tcGenerationResult.otherTCs.clear();
				// Example line: "Generation failed on attempt 2: " followed by the exception
				// message.
				statusMessageBuilder.append("Generation failed on attempt ").append(i).append(": ")
						.append(e.getMessage()).append('\n');
			}

		}
		if (!success) {
			statusMessageBuilder.append("Generation failed: no more combinations available to try.");
			// On success resultStatus is not touched here and keeps its prior value.
			this.tcGenerationResult.resultStatus = PluginTcPlacer.TCGenerationResult.ResultStatus.GENERATION_FAILURE;

		} else {
			statusMessageBuilder.append("Generation successful!");
		}

		this.tcGenerationResult.statusMessage = statusMessageBuilder.toString();

	}
	
	public CombinationChoosingInfo getCombinationChoosingInfo() {
		return combinationChoosingInfo;
	}

	public List<TCDistributionAttempt> getDistributionAttempts() {
		return distributionAttempts;
	}


	/**
	 * Record of one attempt: the combination tried and the step objects, whose public fields can
	 * be read after run.
	 */
	public static class TCDistributionAttempt {
		public API.PTileLocation[] currentCombination;
		public StartingTCDistribution startingTCDistribution;
		public TerritoryCalculationInfo territoryCalculationInfo;
		public NearbyTCDistribution nearbyTCDistribution;
	}

}
