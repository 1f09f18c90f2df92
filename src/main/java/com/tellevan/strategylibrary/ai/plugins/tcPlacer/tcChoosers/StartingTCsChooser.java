/*
 * Ranks every combination of combinationSize tiles drawn from the candidate locations as a set of
 * starting positions. For each combination it measures the pairwise travel cost along A* paths
 * over movementCosts, the spread of those costs, the spread of the per-tile scores, and how large
 * the average cost is relative to the map. These are then folded into one score. choose() returns
 * all combinations ordered from highest to lowest score, along with per-combination statistics in
 * StartingTCsResult that keep the generation order.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.tcChoosers;

import static com.tellevan.strategylibrary.ai.plugins.pluginCore.TilePathOperations.aStarPath;
import static com.tellevan.strategylibrary.ai.plugins.pluginCore.TilePathOperations.calculateMovementCost;
import static com.tellevan.strategylibrary.ai.plugins.pluginCore.Utils.getCombinations;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class StartingTCsChooser implements TCChooser<StartingTCsChooser.StartingTCsResult> {

	private final TerrainGrid terrainGrid;
	private final float[][] movementCosts;
	private final float[][] scores;
	private final int combinationSize;
	/**
	 * Candidate tiles; every combination is an array of indexes into this list.
	 */
	private final List<PTileLocation> locations;

	public StartingTCsChooser(TerrainGrid terrainGrid, float[][] movementCosts, float[][] scores, int combinationSize, List<PTileLocation> locations){
		this.terrainGrid = terrainGrid;
		this.movementCosts = movementCosts;
		this.scores = scores;
		this.combinationSize = combinationSize;
		this.locations = locations;
	}

	@Override
	public StartingTCsResult choose(){
		// Each int[] holds combinationSize indexes into locations.
		List<int[]> rawCombinations =  getRawCombinations();

		StartingTCsResult result = new StartingTCsResult();

		result.combinationScores = new HashMap<>();
		result.averageDistances = new ArrayList<>();
		result.distanceStandardDeviations = new ArrayList<>();
		result.averageDistanceFactors = new ArrayList<>();
		result.averageScores = new ArrayList<>();
		result.scoreStandardDeviations = new ArrayList<>();
		result.sortedCombinations = new LinkedList<>();

		// The set calls must run in this order for each i. Each one appends entry i to its list,
		// and the standard deviations read the averages already stored at i. The distance
		// deviation reuses the costs that the average wrote into distances, and the combination
		// score reads all earlier values.
		for (int i = 0; i < rawCombinations.size(); i++) {
			API.PTileLocation[] locations = getLocationsFromCombination(rawCombinations.get(i));
			List<API.PTileLocation[]> locationPairCombinations = getLocationPairs(rawCombinations.get(i));

			float[] distances = new float[locationPairCombinations.size()]; // you only need to calculate this once

			setAverageDistanceInData(result, i, locationPairCombinations, distances);
			setAverageScoreInData(result, i, locations);
			setDistanceStandardDeviationInData(result, i, locationPairCombinations, distances);
			setScoreStandardDeviationInData(result, i, locations);
			setAverageDistanceFactorsInData(result, i);
			setCombinationScoreInData(result, i, rawCombinations.get(i));
		}

		// sort from highest score to lowest
		List<Float> scoreList = new ArrayList<>(result.combinationScores.values());
		Collections.sort(scoreList);
		Collections.reverse(scoreList);

		// Ranks are assigned by matching each combination's score to the first unused position
		// with an equal value in the descending list. Removing the matched rank lets equal scores
		// take distinct positions, and tied combinations come out in HashMap iteration order.
		int[][] sortedRawCombinations = new int[scoreList.size()][];
		Map<Integer, Float> indexScores = new HashMap<>();
		for (int i = 0; i < scoreList.size(); i++) {
			indexScores.put(i, scoreList.get(i));
		}
		// combinationScores is keyed by int[] identity, so every combination has its own entry
		// even when two arrays hold the same indexes.
		for (Map.Entry<int[], Float> entry : result.combinationScores.entrySet()) {
			Iterator<Map.Entry<Integer, Float>> iterator = indexScores.entrySet().iterator();
			int dataToSortFromIndex = -1;
			while (iterator.hasNext()) {
				Map.Entry<Integer, Float> indexScore = iterator.next();
				if (!entry.getValue().equals(indexScore.getValue())) {
					continue;
				}
				dataToSortFromIndex = indexScore.getKey();
				iterator.remove();
				break;
			}
			sortedRawCombinations[dataToSortFromIndex] = entry.getKey();
		}

		// turn the sorted raw combinations into location arrays
		for (int i = 0; i < sortedRawCombinations.length; i++) {
			int[] rawCombination = sortedRawCombinations[i];
			result.sortedCombinations.add(new API.PTileLocation[this.combinationSize]);
			// Each ranked combination is stored as a fresh PTileLocation array filled from
			// locations.
			System.arraycopy(getLocationsFromCombination(rawCombination), 0, result.sortedCombinations.get(result.sortedCombinations.size() - 1), 0, this.combinationSize);
		}

		return result;
	}

	/**
	 * Sums the A* path costs of every pair and divides by the pair count; for example, costs 4, 6
	 * and 8 give 6. The costs are also left in distances for the deviation step.
	 */
	protected void setAverageDistanceInData(StartingTCsResult result, int indexInSortedCombination, List<PTileLocation[]> locationPairCombinations, float[] distances){
		result.averageDistances.add(0.0f);

		for (int j = 0; j < locationPairCombinations.size(); j++) {
			PTileLocation start = locationPairCombinations.get(j)[0];
			PTileLocation goal = locationPairCombinations.get(j)[1];
			List<PTileLocation> path = aStarPath(terrainGrid, start.row, start.column, goal.row, goal.column, movementCosts);
			distances[j] = calculateMovementCost(path, movementCosts);

			result.averageDistances.set(indexInSortedCombination, result.averageDistances.get(indexInSortedCombination) + distances[j]);
		}

		result.averageDistances.set(indexInSortedCombination, result.averageDistances.get(indexInSortedCombination) / locationPairCombinations.size());
	}

	/**
	 * Averages the scores grid over the combination's tiles.
	 */
	protected void setAverageScoreInData(StartingTCsResult result, int indexInSortedCombination, PTileLocation[] locations){
		result.averageScores.add(0.0f);

		for (PTileLocation location : locations) {
			result.averageScores.set(indexInSortedCombination, result.averageScores.get(indexInSortedCombination) + scores[location.row][location.column]);
		}

		result.averageScores.set(indexInSortedCombination, result.averageScores.get(indexInSortedCombination) / locations.length);
	}

	/**
	 * Population standard deviation, dividing by the pair count rather than count minus one. For
	 * costs 4, 6 and 8 around mean 6 it is sqrt(8/3), about 1.63.
	 */
	protected void setDistanceStandardDeviationInData(StartingTCsResult result, int indexInSortedCombination, List<PTileLocation[]> locationPairCombinations, float[] distances){
		// Calculate the standard deviation
		result.distanceStandardDeviations.add(0.0f);

		for (int j = 0; j < locationPairCombinations.size(); j++) {
			result.distanceStandardDeviations.set(indexInSortedCombination,
					result.distanceStandardDeviations.get(indexInSortedCombination) +
							(distances[j] - result.averageDistances.get(indexInSortedCombination)) *
									(distances[j] - result.averageDistances.get(indexInSortedCombination)));
		}

		result.distanceStandardDeviations.set(indexInSortedCombination, (float) Math.sqrt(result.distanceStandardDeviations.get(indexInSortedCombination) / locationPairCombinations.size()));
	}

	/**
	 * The same population standard deviation, taken over the tiles' scores around their stored
	 * average.
	 */
	protected void setScoreStandardDeviationInData(StartingTCsResult result, int indexInSortedCombination, PTileLocation[] locations){
		result.scoreStandardDeviations.add(0.0f);

		for (PTileLocation location : locations) {
			float score = scores[location.row][location.column];
			result.scoreStandardDeviations.set(indexInSortedCombination,
					result.scoreStandardDeviations.get(indexInSortedCombination)
							+ (score - result.averageScores.get(indexInSortedCombination)) * (score - result.averageScores.get(indexInSortedCombination)));
		}

		result.scoreStandardDeviations.set(indexInSortedCombination, (float) Math.sqrt(result.scoreStandardDeviations.get(indexInSortedCombination) / locations.length));
	}

	/**
	 * Divides the average cost by the mean of the row and column counts. For example, a 40 by 60
	 * grid gives 50, so an average cost of 10 gives a factor of 0.2.
	 */
	protected void setAverageDistanceFactorsInData(StartingTCsResult result, int indexInSortedCombination){
		// Check how big the average distance is relative to the size of the map
		float relativeSize = (this.terrainGrid.rowCount + this.terrainGrid.colCount) / 2.0f;
		result.averageDistanceFactors.add(result.averageDistances.get(indexInSortedCombination) / relativeSize);

		// If the average travelling distance between the vertices of the polygonCount-gon would be less than
		// a constant ratio of the average size of the map, apply a kick-factor to reduce the average distance factor
		if (result.averageDistances.get(indexInSortedCombination) < (relativeSize / this.combinationSize)) {
			// Continuing the example with combinationSize 4: 10 is below 50/4 = 12.5, so the
			// factor is halved to 0.1. That raises the 1/factor term in the combination score from
			// 5 to 10.
			result.averageDistanceFactors.set(indexInSortedCombination, result.averageDistanceFactors.get(indexInSortedCombination) / 2.0f);
		}
	}

	/**
	 * The score is 3 divided by (distance deviation + score deviation + 1/factor), so low spreads
	 * and a large distance factor score higher. Deviations 2 and 1 with factor 0.5 give 3/(2+1+2)
	 * = 0.6. A factor of zero makes 1/factor infinite and the score 0.
	 */
	protected void setCombinationScoreInData(StartingTCsResult result, int indexInSortedCombination, int[] rawCombination){
		result.combinationScores.put(rawCombination, 3 / (result.distanceStandardDeviations.get(indexInSortedCombination)
																						+ result.scoreStandardDeviations.get(indexInSortedCombination)
																						+ (1 / result.averageDistanceFactors.get(indexInSortedCombination))));
	}

	public List<int[]> getRawCombinations(){
		return getCombinations(locations.size(), combinationSize);
	}

	/**
	 * Maps each position pair within rawCombination to a pair of tiles. With rawCombination
	 * {0,3,5}, position pair {1,2} becomes indexes {3,5}, giving locations[3] and locations[5].
	 * The pair arrays returned by getCombinations are overwritten in place.
	 */
	public List<PTileLocation[]> getLocationPairs(int[] rawCombination){
		List<PTileLocation[]> result = new ArrayList<>();

		List<int[]> combinations = getCombinations(rawCombination.length, 2);
		for (int[] combination: combinations){
			combination[0] = rawCombination[combination[0]];
			combination[1] = rawCombination[combination[1]];
			result.add(new PTileLocation[]{locations.get(combination[0]), locations.get(combination[1])});
		}

		return result;
	}

	/**
	 * Reads only the first combinationSize indexes of combination.
	 */
	public PTileLocation[] getLocationsFromCombination(int[] combination){
		PTileLocation[] locations = new PTileLocation[this.combinationSize];
		for (int i = 0; i < this.combinationSize; i++) {
			locations[i] = this.locations.get(combination[i]);
		}

		return locations;
	}

	/**
	 * The List fields are indexed by the combination's position in getRawCombinations(), not by
	 * rank. Only sortedCombinations is in score order, highest first.
	 */
	public static class StartingTCsResult {
		public List<Float> averageDistanceFactors;
		public List<Float> averageDistances;
		public List<Float> averageScores;
		public Map<int[], Float> combinationScores;
		public List<Float> distanceStandardDeviations;
		public List<Float> scoreStandardDeviations;
		public List<PTileLocation[]> sortedCombinations;
	}
}
