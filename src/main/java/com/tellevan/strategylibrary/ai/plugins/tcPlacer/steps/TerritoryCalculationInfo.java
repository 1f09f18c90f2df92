/*
 * Builds each player's territory from its starting TC, using positionCenteredBFT with a range
 * scaled to map size to get reached tiles and their costs. These results become three things. The
 * first is a per-player grid with -1 for unreached tiles. The second is a combined grid that
 * multiplies the costs of every player reaching a tile. The third is the tile list stored as that
 * player's territory in the shared result. run reads startingTCs, so starting TCs must be assigned
 * first, and a player without one gets no entries.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.TilePathOperations;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

public class TerritoryCalculationInfo implements TcPlacerStep {
	
	private final TerrainGrid terrainGrid;
	private final PluginTcPlacer.TCGenerationResult tcGenerationResult;
	private final float[][] unitMovementCosts;
	private final List<API.PlayerData> nonNeutralPlayers;
	private final float territorySizeMultiplier;

	public HashMap<API.PlayerData, float[][]> territoriesCosts;
	public float[][] combinedTerritoryCosts;

	public TerritoryCalculationInfo(TerrainGrid terrainGrid,
			PluginTcPlacer.TCGenerationResult tcGenerationResult, float[][] unitMovementCosts,
			List<API.PlayerData> nonNeutralPlayers, float territorySizeMultiplier) {
		this.terrainGrid = terrainGrid;
		this.tcGenerationResult = tcGenerationResult;
		this.unitMovementCosts = unitMovementCosts;
		this.nonNeutralPlayers = nonNeutralPlayers;
		this.territorySizeMultiplier = territorySizeMultiplier;
	}

	@Override
	public void run() {
		this.territoriesCosts = new HashMap<>();

		// -->SIMPLE BFT (for territories etc)

		this.combinedTerritoryCosts = new float[this.terrainGrid.rowCount][this.terrainGrid.colCount];
		for (float row[] : this.combinedTerritoryCosts) {
			Arrays.fill(row, -1f);
		}

		for (API.PlayerData player : this.tcGenerationResult.startingTCs.keySet()) {
			// Range example: a 40 by 40 map with multiplier 1 and 4 players gives 24 * 80 / 40 * 1
			// / 4 = 12. The divisor is the size of the full player list, not the number of
			// assigned TCs.
			API.PTileLocation startTC = this.tcGenerationResult.startingTCs.get(player);
			// territory range scales with map size and shrinks with the player count
			ArrayList<TilePathOperations.SimpleCostNode> playerTC_incomingCosts = TilePathOperations.positionCenteredBFT(
					this.terrainGrid, startTC.row, startTC.column, this.unitMovementCosts, 
					24f * (this.terrainGrid.rowCount + this.terrainGrid.colCount) / 
					40f * this.territorySizeMultiplier / this.nonNeutralPlayers.size() );

			// tiles not reached by the BFT get -1
			float[][] newTerritoryCosts = new float[this.terrainGrid.rowCount][this.terrainGrid.colCount];

			// Each tile scans the whole node list, so the cost grows with the number of tiles
			// times the number of reached nodes.
			for (int row = 0; row < this.terrainGrid.rowCount; row++) {
				for (int col = 0; col < this.terrainGrid.colCount; col++) {

					// Placeholder only; a tile with no matching node is written as -1 below.
					float found = Float.MIN_VALUE;
					boolean gotcha = false;
					for (TilePathOperations.SimpleCostNode wantedTC_incomingCost : playerTC_incomingCosts) {
						if (wantedTC_incomingCost.currentRow == row && wantedTC_incomingCost.currentCol == col) {
							found = wantedTC_incomingCost.cost;
							gotcha = true;
							break;
						}
					}
					newTerritoryCosts[row][col] = gotcha ? found : -1;

					// Strictly above -1, so a reached tile with cost 0 still counts.
					if (newTerritoryCosts[row][col] > -1) {
						if (this.combinedTerritoryCosts[row][col] == -1) {
							// set to something positive before multiplying
							this.combinedTerritoryCosts[row][col] = 1;
						}
						// Example: costs 2 and 3 from two players give 1 * 2 * 3 = 6, while a tile
						// reached by one player holds just that player's cost.
						this.combinedTerritoryCosts[row][col] *= newTerritoryCosts[row][col];
					}

				}
			}

			this.territoriesCosts.put(player, newTerritoryCosts);

			// A fresh list replaces any earlier one for this player and is filled in the BFT's
			// node order.
			this.tcGenerationResult.playerTerritories.put(player, new LinkedList<API.PTileLocation>());
			for (TilePathOperations.SimpleCostNode node : playerTC_incomingCosts) {
				this.tcGenerationResult.playerTerritories.get(player).add(new API.PTileLocation(node.currentRow, node.currentCol));
			}
		}

	}

}
