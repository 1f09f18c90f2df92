/*
 * Picks tiles by random walks that start from one tile. Every anchor begins on startingTC, and on
 * each pass it moves to a random qualifying tile within movement cost 1 to 3 of where it stands;
 * each move is recorded as a chosen location. calculatePossibleNearbyTilesInTerritory supplies the
 * candidates, and choose() filters out tiles already taken and drives the passes. NearbyTCsResult
 * collects the chosen tiles and, for each anchor tile, the candidates considered and the picks
 * made from it. choose() throws GenerationException as soon as any anchor has no candidate left.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.tcChoosers;

import com.google.gson.GsonBuilder;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Function;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Function.DoubleParameter;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.TilePathOperations;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.TilePathOperations.SimpleCostNode;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.exceptions.GenerationException;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

public class NearbyTCsChooser implements TCChooser<NearbyTCsChooser.NearbyTCsResult> {

	private final PTileLocation startingTC;
	private final TerrainGrid terrainGrid;
	private final float[][] movementCosts;
	private final float[][] territoryCosts;
	private final float[][] finalScore;
	/**
	 * A lower bound, not an exact count: choose() stops only after a full pass over all anchors.
	 */
	private final int amountToChoose;
	private final int anchorCount;

	/**
	 * Collects candidate tiles that the traversal reaches from location within the given cost
	 * band. Tiles adjacent to location are skipped, and a tile is kept only if its territory cost
	 * is above -1 and its final score is positive. The list comes out in reverse of the
	 * traversal's order.
	 */
	public static List<PTileLocation> calculatePossibleNearbyTilesInTerritory(TerrainGrid grid,
	                                                                         PTileLocation location, float[][] initialCosts, float minNearbyDistance,
	                                                                         float maxNearbyDistance, float[][] territoryCosts,
	                                                                         float[][] finalScore) {

		ArrayList<PTileLocation> validLocationsNearAnchor = new ArrayList<>();

		ArrayList<SimpleCostNode> visited = TilePathOperations.positionCenteredBFT(
				grid, location.row, location.column, initialCosts, minNearbyDistance, maxNearbyDistance);

		HashSet<PTileLocation> neighbours = new HashSet<>(grid.getAdjacentTiles(location));

		PTileLocation v;
		// Walking backwards reverses the traversal order. choose() draws uniformly from the list,
		// so this order only shows in the per-anchor info and the logs.
		for (int i = visited.size() - 1; i >= 0; i--) {
			SimpleCostNode costNode = visited.get(i);
			v = new PTileLocation(costNode.currentRow, costNode.currentCol);

			// Adjacent tiles are never candidates, even when the traversal reached them. The set
			// lookup relies on PTileLocation equality.
			if (neighbours.contains(v)) {
				continue;
			}

			// A territory cost of -1 or below, or a score of zero or less, disqualifies the tile;
			// for example, territory 0.0 with score 0.5 passes, while score 0.0 does not.
			if (territoryCosts[v.row][v.column] > -1.0f && finalScore[v.row][v.column] > 0.0f) {
				validLocationsNearAnchor.add(v);
			}
		}

		return validLocationsNearAnchor;
	}

	/**
	 * The same location indexes movementCosts, territoryCosts and finalScore, so all three must
	 * share the grid's [row][column] layout.
	 */
	public NearbyTCsChooser(PTileLocation startingTC, TerrainGrid terrainGrid, float[][] movementCosts, float[][] territoryCosts, float[][] finalScore, int amountToChoose, int anchorCount) {
		this.startingTC = startingTC;
		this.terrainGrid = terrainGrid;
		this.movementCosts = movementCosts;
		this.territoryCosts = territoryCosts;
		this.finalScore = finalScore;
		this.amountToChoose = amountToChoose;
		this.anchorCount = anchorCount;
	}

	@Override
	public NearbyTCsResult choose() throws GenerationException {
		System.out.println("While checking starting TC: " + this.startingTC + " this.anchorCount:" + this.anchorCount);
		List<PTileLocation> chosenLocations = new ArrayList<>();
		// LinkedHashMap keeps anchor tiles in the order their info was first stored.
		Map<PTileLocation, NearbyTCsResult.NearbyTCsResultPerAnchorInfo> perAnchorInfos = new LinkedHashMap<>();
		// result wraps these same two collections, so adding to them below fills the result
		// directly.
		NearbyTCsResult result = new NearbyTCsResult(chosenLocations, perAnchorInfos);

		// sanity check
		PTileLocation[] anchors = new PTileLocation[this.anchorCount];
		// Every anchor starts on startingTC; an anchorCount of zero is refused before any search.
		if (anchorCount > 0) {
			for (int i = 0; i < anchorCount; i++) {
				anchors[i] = startingTC;
			}
		} else {
			throw new RuntimeException("NearbyTCChooser.choose() -> anchorCount size is 0");
		}

		System.out.println("(1)While choosing nearby locations: cnt:" + result.chosenLocations.size() + " required:" + this.amountToChoose);
		// The size check runs only after a full pass over all anchors, so the result holds the
		// smallest multiple of anchorCount that reaches amountToChoose. With amountToChoose 4 and
		// anchorCount 3, two passes yield 6 tiles. An amountToChoose of zero or less returns an
		// empty result.
		while (result.chosenLocations.size() < this.amountToChoose) {
			System.out.println("(2)While choosing nearby locations: cnt:" + result.chosenLocations.size() + " required:" + this.amountToChoose);
			for (int i = 0; i < this.anchorCount; i++) {
				PTileLocation currentAnchor = anchors[i];
				// Candidates come from the anchor's current tile, which after the first pass is
				// the tile it last moved to. The cost band is fixed at 1.0 to 3.0.
				List<PTileLocation> nearbyLocations = calculatePossibleNearbyTilesInTerritory(
						this.terrainGrid, currentAnchor, this.movementCosts, 1.0f, 3.0f,
						this.territoryCosts, this.finalScore);

				System.out.println("For anchor " + i + " validLocationsNearAnchor was:");
				// Debug output only; the JSON is printed and not kept.
				System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(nearbyLocations));

				List<PTileLocation> filtered = Utils.filter(nearbyLocations, new Function<DoubleParameter<Integer, PTileLocation>, Boolean>() {
					@Override
					public Boolean run(DoubleParameter<Integer, PTileLocation> parameter) {
						// Keeps tiles not yet chosen in this or earlier passes
						// (result.chosenLocations is the same list as chosenLocations). It keeps
						// startingTC only while the current anchor still sits on it.
						return !result.chosenLocations.contains(parameter.getParameter2()) && (!startingTC.equals(parameter.getParameter2()) || currentAnchor.equals(startingTC));
					}
				});

				System.out.println("For anchor " + i + " validLocationsNearAnchor changed to:");
				if (nearbyLocations.equals(filtered)) {
					System.out.println("The same thing");
				} else {
					System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(filtered));
				}

				nearbyLocations = filtered;

				// put replaces earlier info stored under the same tile. In the first pass every
				// anchor that has not moved yet is keyed by startingTC, so only the last such
				// anchor's entry remains under that key.
				perAnchorInfos.put(currentAnchor, new NearbyTCsResult.NearbyTCsResultPerAnchorInfo(nearbyLocations));

				// The index list covers every filtered tile, so the draw below is uniform over all
				// candidates.
				List<Integer> availableIndexes = new ArrayList<>();
				for (int index = 0; index < nearbyLocations.size(); index++) {
					availableIndexes.add(index);
				}

				if (!availableIndexes.isEmpty()) {
					// The anchor moves to the drawn tile, which is also recorded globally and
					// under the tile the anchor came from.
					anchors[i] = nearbyLocations.get(availableIndexes.get(new Random().nextInt(availableIndexes.size())));
					chosenLocations.add(anchors[i]);
					perAnchorInfos.get(currentAnchor).chosenLocations.add(anchors[i]);
				} else {
					// With no candidate the whole run fails: the chosen list is emptied,
					// GenerationException names the stuck anchor tile, and no partial result is
					// returned.
					System.out.println("Got failure. Clearing.");

					chosenLocations.clear();
					System.out.println(new GsonBuilder().setPrettyPrinting().create().toJson(chosenLocations));

					throw new GenerationException("Can't find a valid TC location near the TC: " + currentAnchor);
				}
			}
		}

		System.out.println("got result: " + new GsonBuilder().setPrettyPrinting().create().toJson(result));

		return result;
	}

	/**
	 * Holds references to the live collections built by choose(). The getters return them as they
	 * are, so callers can change them.
	 */
	public static class NearbyTCsResult {
		private final List<PTileLocation> chosenLocations;
		private final Map<PTileLocation, NearbyTCsResultPerAnchorInfo> perAnchorInfos;

		public NearbyTCsResult(List<PTileLocation> chosenLocations, Map<PTileLocation, NearbyTCsResultPerAnchorInfo> perAnchorInfos) {
			this.chosenLocations = chosenLocations;
			this.perAnchorInfos = perAnchorInfos;
		}


		public List<PTileLocation> getChosenLocations() {
			return chosenLocations;
		}

		public Map<PTileLocation, NearbyTCsResultPerAnchorInfo> getPerAnchorInfos() {
			return perAnchorInfos;
		}

		/**
		 * One anchor tile's step: the filtered candidates it offered and the tiles picked from it.
		 */
		public static class NearbyTCsResultPerAnchorInfo {
			private final List<PTileLocation> nearbyLocationsConsidered;
			private final List<PTileLocation> chosenLocations;

			private NearbyTCsResultPerAnchorInfo() {
				this.nearbyLocationsConsidered = new ArrayList<>();
				this.chosenLocations = new ArrayList<>();
			}

			private NearbyTCsResultPerAnchorInfo(List<PTileLocation> nearbyLocationsConsidered) {
				this.nearbyLocationsConsidered = nearbyLocationsConsidered;
				this.chosenLocations = new ArrayList<>();
			}

			public NearbyTCsResultPerAnchorInfo(List<PTileLocation> nearbyLocationsConsidered, List<PTileLocation> chosenLocations){
				this.nearbyLocationsConsidered = nearbyLocationsConsidered;
				this.chosenLocations = chosenLocations;
			}

			public List<PTileLocation> getNearbyLocationsConsidered() {
				return nearbyLocationsConsidered;
			}

			public List<PTileLocation> getChosenLocations() {
				return chosenLocations;
			}
		}

	}
}
