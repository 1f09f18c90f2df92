/*
 * For each non-neutral player in list order, chooses TC locations around that player's starting TC
 * and appends them to the shared result's otherTCs. Each player's chooser gets the shared nearby
 * movement costs and final score, plus that player's own territory cost grid. So startingTCs and
 * territoriesCosts must already hold an entry for every player. A player with no chosen location
 * ends run with GenerationException. Players handled before it keep their locations in otherTCs
 * and their entries in perPlayerPerAnchorInfoMap.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.google.gson.GsonBuilder;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.exceptions.GenerationException;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.tcChoosers.NearbyTCsChooser;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class NearbyTCDistribution implements TcPlacerStep {

	private final TerrainGrid terrainGrid;
	private final float[][] nearbyUnitMovementCosts;
	private final List<API.PlayerData> nonNeutralPlayers;
	private final float[][] finalScore;
	private final PluginTcPlacer.TCGenerationResult tcGenerationResult;
	private final List<API.UnitData> startingUnits;
	private final Map<API.PlayerData, float[][]> territoriesCosts;
	private final int startingTcCountForEachPlayer;

	public Map<API.PlayerData, Map<API.PTileLocation, NearbyTCsChooser.NearbyTCsResult.NearbyTCsResultPerAnchorInfo>> perPlayerPerAnchorInfoMap;

	public NearbyTCDistribution(TerrainGrid terrainGrid,
			float[][] nearbyUnitMovementCosts,
			List<API.PlayerData> nonNeutralPlayers, float[][] finalScore,
			PluginTcPlacer.TCGenerationResult tcGenerationResult,
			List<API.UnitData> startingUnits,
			Map<API.PlayerData, float[][]> territoriesCosts,
			int startingTcCountForEachPlayer) throws GenerationException {
		this.terrainGrid = terrainGrid;
		this.nearbyUnitMovementCosts = nearbyUnitMovementCosts;
		this.nonNeutralPlayers = nonNeutralPlayers;
		this.finalScore = finalScore;
		this.tcGenerationResult = tcGenerationResult;
		this.startingUnits = startingUnits;
		this.territoriesCosts = territoriesCosts;
		this.startingTcCountForEachPlayer = startingTcCountForEachPlayer;
	}

	@Override
	public void run() throws GenerationException {

		// Insertion-ordered, so iterating the map follows the order of nonNeutralPlayers.
		this.perPlayerPerAnchorInfoMap = new LinkedHashMap<>();

		for (API.PlayerData player : this.nonNeutralPlayers) {
			API.PTileLocation startingTCLocation;
			List<API.PTileLocation> nearbyTCLocations;
			TerrainGrid currentTerrainGrid;

			float[][] currentPlayersNearbyUnitMovementCosts = nearbyUnitMovementCosts;

			startingTCLocation = this.tcGenerationResult.startingTCs.get(player);

			// The same for every player: 5 starting units give ceil(2.5) = 3, while 0 units give
			// 0, which is raised to 1.
			int otherTC_player = Math
					.max(1, (int) Math.ceil(this.startingUnits.size() / 2d));

			currentTerrainGrid = this.terrainGrid;

			NearbyTCsChooser nearbyTCsChooser = new NearbyTCsChooser(
					startingTCLocation, currentTerrainGrid,
					currentPlayersNearbyUnitMovementCosts, this.territoriesCosts.get(player),
					this.finalScore,
					this.startingTcCountForEachPlayer,
					//At least 1 in case of few units and many players.
					otherTC_player);

			NearbyTCsChooser.NearbyTCsResult result = nearbyTCsChooser.choose();

			nearbyTCLocations = result.getChosenLocations();
			
			// Stored before the empty check, so a player that fails still gets an entry here.
			this.perPlayerPerAnchorInfoMap.put(player, result.getPerAnchorInfos());

			// Prints the chosen list as pretty-printed JSON on standard output, once per player.
			System.out.println("Returned nearbyTCLocations: " + new GsonBuilder().setPrettyPrinting().create().toJson(nearbyTCLocations));

			if (nearbyTCLocations.isEmpty()) {
				throw new GenerationException("Can't find a valid location near the TC: "+startingTCLocation);
			}

			// otherTCs is never cleared in this class, so it accumulates across players and keeps
			// any earlier contents.
			this.tcGenerationResult.otherTCs.addAll(nearbyTCLocations);
		}
	}
}
