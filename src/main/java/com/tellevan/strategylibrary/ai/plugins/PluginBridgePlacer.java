package com.tellevan.strategylibrary.ai.plugins;

import com.tellevan.strategylibrary.ai.plugins.API.Bridge;
import com.tellevan.strategylibrary.ai.plugins.API.BridgeTile;
import com.tellevan.strategylibrary.ai.plugins.API.BuildSuggestions;
import com.tellevan.strategylibrary.ai.plugins.API.ESpecs;
import com.tellevan.strategylibrary.ai.plugins.API.PPlayer;
import com.tellevan.strategylibrary.ai.plugins.API.PPlayer.EPlayerType;
import com.tellevan.strategylibrary.ai.plugins.API.PTerrainAffinity;
import com.tellevan.strategylibrary.ai.plugins.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.API.Shipyard;
import com.tellevan.strategylibrary.ai.plugins.API.TerrainTile;
import com.tellevan.strategylibrary.ai.plugins.API.TerrainType;
import com.tellevan.strategylibrary.ai.plugins.API.UnitData;
import com.tellevan.strategylibrary.ai.plugins.Adapters.PTerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.Adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.Adapters.TerrainTypeMap;
import com.tellevan.strategylibrary.ai.plugins.Adapters.UnitList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.PriorityQueue;

public class PluginBridgePlacer {
	public static final int MAX_OWN_TOWN_CONNECTIONS = 2;
	public static final int MAX_OTHER_TOWN_CONNECTIONS = 2;
	public static final float NEUTRAL_ENEMY_SCORE_RATIO = 1.2f; // neutral town centres score higher than enemy ones
	public static final int IDEAL_MAXIMUM_BRIDGE_LENGTH = 4;
	/**
	 * Static and shared by every run and player; the caches below are built on the first run and
	 * then kept.
	 */
	public static PersistStorage persistStorage = new PersistStorage();

	public static class PersistStorage {
		public HashMap<Integer, HashMap<Integer, EPlayerType>> playerRelations = new HashMap<>();
		public ArrayList<UnitData> unitTypes;
		public ArrayList<Integer> unitIDsWithCarriedUnitCanBuild = new ArrayList<>();
		public ArrayList<TerrainType> terrainTypes;
		public ArrayList<PTerrainAffinity> terrainsToStartBridgeFrom;
		public TerrainTypeMap terrainTypeMap;
		public UnitList units = new UnitList();
		public HashMap<Integer, HashMap<TileConnection, TileConnection>> tileConnections = new HashMap<>();            // per player, to reuse paths of connections found earlier
		public ArrayList<PPlayer> players;
		public PTerrainAffinityMap unitAffinities;
		public PTerrainAffinityMap bridgeAffinities;

		/**
		 * Creates the player's map on first access, so callers never get null.
		 */
		public HashMap<TileConnection, TileConnection> tileConnectionsGetForPlayer(Integer playerID) {
			if (!tileConnections.containsKey(playerID))
				tileConnections.put(playerID, new HashMap<>());
			return tileConnections.get(playerID);
		}

		public HashMap<Integer, EPlayerType> playerRelationsGetForPlayer(Integer playerID) {
			if (!playerRelations.containsKey(playerID))
				playerRelations.put(playerID, new HashMap<>());
			return playerRelations.get(playerID);
		}
	}

	public static class ParamsInClass {
		public TerrainTile[][] terrain;
		public ArrayList<UnitData> units;
		public int forPlayerID;
		public int moreFactoriesCanBeBuilt;
	}

	/**
	 * Scores a possible connection between two town centre tiles by their Manhattan distance.
	 * Neutral targets score higher than others.
	 *
	 * @param tile         One end of the connection
	 * @param inflectionOn The other end of the connection
	 * @param onType       The relation to the owner of the target
	 * @return the score, or -1 if the tiles are closer than two tiles
	 */
	public static float calculateScore(PTileLocation tile, PTileLocation inflectionOn, PPlayer.EPlayerType onType) {
		// Manhattan distance: tiles 4 apart score 25 against an enemy or own town and 30 against a
		// neutral one.
		float dist = Math.abs(inflectionOn.row - tile.row) + Math.abs(inflectionOn.column - tile.column);
		// Distance 0 also lands here, which drops a town centre paired with itself when own towns
		// are scored against their own list.
		if (dist < 2)
			return -1;    // e.g. prevent bridges between adjacent cities
		else if (onType == PPlayer.EPlayerType.NEUTRAL)
			return 100f * NEUTRAL_ENEMY_SCORE_RATIO / dist;
		else
			return 100f / dist;
	}

	/**
	 * Resolves connection scores -- calculating scores and filling the <code>connections</code> and <code>scores</code> lists.
	 * <p>
	 * This does not calculate the actual <code>path</code>s yet.
	 * <p>
	 * Each tile keeps at most <code>maxTileConnections</code> connections; once full, a new connection only replaces
	 * the one holding the lowest queued score if it scores better.
	 *
	 * @param inflectionOn           The tile the connections start from
	 * @param inflectionListOfOrigin The list of tiles to connect to
	 * @param connections            The entire map of connections per start tile, added-to in this method
	 * @param connectionScores       The scores for possible connections
	 * @param highestScoresQueue     The queued scores of the connections, lowest first
	 * @return The highest (non-negative) score
	 */
	public static float resolveScores(PTileLocation inflectionOn, ArrayList<PTileLocation> inflectionListOfOrigin, HashMap<PTileLocation, ArrayList<TileConnection>> connections, HashMap<TileConnection, Float> connectionScores, PriorityQueue<Float> highestScoresQueue, EPlayerType inflectionPlayerType, int maxTileConnections) {
		float highestNonNegativeScores = 0;
		for (PTileLocation toBuildAt : inflectionListOfOrigin) {
			float score = calculateScore(toBuildAt, inflectionOn, inflectionPlayerType);
			if (score > 0) {
				boolean okay = false;
				// A start tile gets its list only once a positive score arrives, so tiles with no
				// valid target never appear in connections.
				if (!connections.containsKey(inflectionOn)) {
					connections.put(inflectionOn, new ArrayList<TileConnection>());
					okay = true;
				} else if (connections.get(inflectionOn).size() >= maxTileConnections) { // the maximum number of connections is already reached
					// lowest score replacement
					for (int i = 0; i < connections.get(inflectionOn).size(); i++) {
						TileConnection compareTo = connections.get(inflectionOn).get(i);
						// highestScoresQueue is shared by every start tile of the same group, so
						// peek() is the lowest score queued anywhere, not just at this tile. A
						// full tile gives up a slot only when one of its own connections holds
						// that lowest score and scores below the new one. Otherwise the new
						// connection is dropped.
						if (connectionScores.get(compareTo).equals(highestScoresQueue.peek()) && connectionScores.get(compareTo) < score) { // so if it's the lowest queued score and this is better
							connections.get(inflectionOn).remove(i);                                                                    // remove it, so it'll be replaced with the new connection below
							highestScoresQueue.remove(connectionScores.get(compareTo));
							connectionScores.remove(compareTo);
							okay = true;
							break;
						}
					}
				} else {
					okay = true;
				}
				if (okay) {
					// tile1 is always the start tile; TileConnection equality is ordered, so A to
					// B and B to A count as two connections.
					TileConnection c = new TileConnection(inflectionOn, toBuildAt);
					connections.get(inflectionOn).add(c);
					connectionScores.put(c, score);
					highestScoresQueue.add(score);
					if (score > highestNonNegativeScores) highestNonNegativeScores = score;
				}
			}
		}
		// 0 when no target scored above zero.
		return highestNonNegativeScores;
	}

	/**
	 * Populates the <code>suggestions</code> list. Groups consecutive path tiles that need bridging and suggests a Bridge for each group,
	 * or a Shipyard at the start of a group that is longer than the ideal bridge length while more factories can be built.
	 *
	 * @param connection                 One connection yet to be resolved
	 * @param grid                       The board
	 * @param moreFactoriesCanBeBuilt    greater than zero if more factories can be built
	 * @param priority                   priority of the suggestions
	 */
	public static void resolveConnections(TileConnection connection, TerrainGrid grid, int moreFactoriesCanBeBuilt, float priority, BuildSuggestions suggestions) {
		HashMap<PTileLocation, ArrayList<PTileLocation>> groupsForBridgesPlacement = new HashMap<>();

		HashMap<PTileLocation, Boolean> createBridge = new HashMap<>();
		PTileLocation key = new PTileLocation(-1, -1);
		int consecutiveCount = 0;

		// path is a LinkedHashMap, so keys come in path order and consecutive here means adjacent
		// along the path.
		for (PTileLocation p : connection.path.keySet()) {
			TerrainTile tile = grid.terrainTiles[p.row][p.column];
			// A path tile needs bridging when a bridge can stand on its terrain but units cannot;
			// any other tile ends the current run.
			if (persistStorage.bridgeAffinities.containsID(tile.terrainTypeID, persistStorage.terrainTypeMap) && !persistStorage.unitAffinities.containsID(tile.terrainTypeID, persistStorage.terrainTypeMap))
				consecutiveCount++;
			else
				consecutiveCount = 0;

			// The first tile of a run keys its group; key is always set here before a later tile
			// of the run uses it, so the initial (-1, -1) is never looked up.
			if (consecutiveCount == 1) {
				ArrayList<PTileLocation> tmp = new ArrayList<>();
				tmp.add(p);
				groupsForBridgesPlacement.put(p, tmp);
				createBridge.put(p, true);
				key = p;
			} else if (consecutiveCount > 1) {
				// A run longer than IDEAL_MAXIMUM_BRIDGE_LENGTH turns the whole group into a
				// shipyard suggestion, but only while factories can still be built. With a limit
				// of 4 the fifth consecutive tile flips it; with no factory left, a run of any
				// length stays a bridge.
				if (moreFactoriesCanBeBuilt > 0 && consecutiveCount > IDEAL_MAXIMUM_BRIDGE_LENGTH)
					createBridge.put(key, false);
				groupsForBridgesPlacement.get(key).add(p);
			}
		}

		// HashMap order, so suggestions from one path are not added in path order.
		for (PTileLocation location : groupsForBridgesPlacement.keySet()) {
			if (createBridge.get(location)) {
				Bridge b = new Bridge();
				b.bridgeTiles = new ArrayList<>();
				// The connection score becomes the priority, truncated: 100 / 3 = 33.3 gives 33.
				b.priority = (int) priority;
				int l = groupsForBridgesPlacement.get(location).size();    // length of the path to fill in
				// Tiles are paired from both ends inward with the same build order i + 1, so a
				// bridge grows from both shores towards the middle. For l = 5, ceil(2.5) = 3
				// rounds pair tiles 0/4, 1/3 and 2/2, so the middle tile is listed twice with
				// order 3.
				for (int i = 0; i < Math.ceil(l / 2f); i++) {
					BridgeTile tile1 = new BridgeTile(groupsForBridgesPlacement.get(location).get(i).row, groupsForBridgesPlacement.get(location).get(i).column, i + 1);
					BridgeTile tile2 = new BridgeTile(groupsForBridgesPlacement.get(location).get(l - 1 - i).row, groupsForBridgesPlacement.get(location).get(l - 1 - i).column, i + 1);
					b.bridgeTiles.add(tile1);
					b.bridgeTiles.add(tile2);
				}

				boolean exists = false;
				for (Bridge candidate : suggestions.bridges) {
					// A bridge already suggested by another connection is not added again; tiles
					// are compared by row and column in order.
					if (candidate.bridgeTiles.size() == l) {
						boolean unmatched = false;
						for (int i = 0; i < l; i++) {
							if (candidate.bridgeTiles.get(i).row != b.bridgeTiles.get(i).row || candidate.bridgeTiles.get(i).column != b.bridgeTiles.get(i).column) {
								unmatched = true;
								break;
							}
						}
						if (!unmatched) {
							exists = true;
							break;
						}
					}
				}

				if (!exists) suggestions.bridges.add(b);
			} else {
				Shipyard s = new Shipyard();
				s.shipyardLocation = location;
				s.priority = (int) priority;

				boolean exists = false;
				for (Shipyard candidate : suggestions.shipyards) {
					if (candidate.shipyardLocation.equals(s.shipyardLocation)) {
						// There is no break, so every shipyard at this location is updated; the
						// existing one keeps the lower of the two priorities.
						candidate.priority = Math.min(candidate.priority, s.priority);
						exists = true;
					}
				}

				if (!exists) suggestions.shipyards.add(s);
			}
		}
	}

	/**
	 * Collects the land tiles that lie directly above, below, left or right of a water tile.
	 *
	 * @param grid The board
	 * @return a set containing the land tiles next to water
	 */
	public static HashSet<PTileLocation> getShoreSideTiles(TerrainGrid grid) {
		HashSet<PTileLocation> shoreSideTiles = new HashSet<>();
		HashSet<PTileLocation> processedTiles = new HashSet<>();

		for (int r = 0; r < grid.terrainTiles.length; r++) {
			for (int col = 0; col < grid.terrainTiles[r].length; col++) {
				TerrainTile currentTerrain = grid.terrainTiles[r][col];
				PTileLocation loc = new PTileLocation(r, col);
				if (processedTiles.contains(loc)) continue;
				// A copy is stored because loc is moved to each neighbour below.
				processedTiles.add(new PTileLocation(loc.row, loc.column));
				if (currentTerrain.isWater()) {
					// loc steps to the tile above, then down two to the tile below, then back and
					// left, then right two; shoreSideTiles or processedTiles is checked with that shifted location.
					loc.row--;
					if (r > 0 && !shoreSideTiles.contains(loc) && !grid.terrainTiles[r - 1][col].isWater())
						shoreSideTiles.add(new PTileLocation(loc.row, loc.column));
					loc.row += 2;
					if (r < grid.terrainTiles.length - 1 && !processedTiles.contains(loc) && !grid.terrainTiles[r + 1][col].isWater())
						shoreSideTiles.add(new PTileLocation(loc.row, loc.column));
					loc.row--;
					loc.column--;
					if (col > 0 && !shoreSideTiles.contains(loc) && !grid.terrainTiles[r][col - 1].isWater())
						shoreSideTiles.add(new PTileLocation(loc.row, loc.column));
					loc.column += 2;
					// The column bound uses row 0, so the grid is expected to be rectangular.
					if (col < grid.terrainTiles[0].length - 1 && !processedTiles.contains(loc) && !grid.terrainTiles[r][col + 1].isWater())
						shoreSideTiles.add(new PTileLocation(loc.row, loc.column));
				}
			}
		}
		return shoreSideTiles;
	}

	public static BuildSuggestions run(ParamsInClass params) {
		final BuildSuggestions suggestions = new BuildSuggestions();

		// Built once from the terrain types present at the first run; later changes to
		// terrainTypes are not picked up while this map is set.
		if (persistStorage.terrainTypeMap == null) persistStorage.terrainTypeMap = new TerrainTypeMap(persistStorage.terrainTypes);

		final TerrainGrid grid = new TerrainGrid(params.terrain, persistStorage.terrainTypeMap);

		if (persistStorage.unitAffinities == null) persistStorage.unitAffinities = new PTerrainAffinityMap(persistStorage.terrainsToStartBridgeFrom);
		if (persistStorage.bridgeAffinities == null) {
			final ArrayList<PTerrainAffinity> unitsAffinities = new ArrayList<>();
			// Only the first unit type with IS_BRIDGE supplies bridge terrain; with none, the map
			// is empty and no tile counts as bridgeable.
			for(var unitData : persistStorage.unitTypes)
				if(unitData.hasSpec(ESpecs.IS_BRIDGE)) {
					unitsAffinities.addAll(unitData.terrainAff);
					break;
				}
			persistStorage.bridgeAffinities = new PTerrainAffinityMap(unitsAffinities);
		}

		// Filled only while empty, so an empty result is searched again on every run.
		if (persistStorage.unitIDsWithCarriedUnitCanBuild.isEmpty()) {
			for (UnitData unitData : persistStorage.unitTypes)
				if (unitData.hasSpec(ESpecs.CARRIED_UNIT_CAN_BUILD))
					persistStorage.unitIDsWithCarriedUnitCanBuild.add(unitData.unitType);
		}

		if (persistStorage.units.isEmpty()) {
			persistStorage.units.addAll(params.units);
			Collections.sort(persistStorage.units);
		} else {
			// After the first run the sorted list is updated rather than rebuilt. A stored unit is
			// dropped when no equal unit is passed in or its location differs. Then each passed
			// unit not contained is inserted in sort order.
			HashMap<UnitData, PTileLocation> locations = new HashMap<>();
			for (UnitData unitData : params.units)
				locations.put(unitData, unitData.loc);
			// Runs backwards so removing by index does not skip the next unit.
			for (int i = persistStorage.units.size() - 1; i >= 0; i--)
				if (!locations.containsKey(persistStorage.units.get(i)) || !locations.get(persistStorage.units.get(i)).equals(persistStorage.units.get(i).loc))
					persistStorage.units.remove(i);
			for (UnitData unitData : params.units)
				if (!persistStorage.units.contains(unitData))
					persistStorage.units.insertSorted(unitData);
		}

		final HashMap<Integer, ArrayList<PTileLocation>> inflectionTiles = new HashMap<>();

		final HashMap<TileConnection, Float> connectionScores = new HashMap<>();
		final PriorityQueue<Float> ownScores = new PriorityQueue<>(), otherScores = new PriorityQueue<>();

		final HashMap<PTileLocation, ArrayList<TileConnection>>
				ownConnections = new HashMap<>(),
				otherConnections = new HashMap<>();

		// town centre locations: -1 for this player, -2 for all neutral players, the player ID for each enemy
		final boolean mayUpdateRelationsMap = persistStorage.playerRelationsGetForPlayer(params.forPlayerID).size() == 0;

		for (PPlayer player : persistStorage.players) {
			if (mayUpdateRelationsMap) persistStorage.playerRelations.get(params.forPlayerID).put(player.playerID, player.playerType);

			// forPlayerID must be among players, or the -1 list is missing and the loops below
			// fail on null.
			if (player.playerID == params.forPlayerID) // if it's THIS player
				inflectionTiles.put(-1, new ArrayList<>());
			else          // neutrals share one list, each enemy gets its own
				switch (player.playerType) {
					// Each neutral player replaces the -2 list with a new empty one; this is
					// harmless because it is filled only afterwards.
					case NEUTRAL:
						inflectionTiles.put(-2, new ArrayList<>());
						break;
					case ENEMY:
						inflectionTiles.put(player.playerID, new ArrayList<>());
				}
		}

		for (UnitData unitData : persistStorage.units) {
			if (unitData.isTC()) {
				if (unitData.playerID == params.forPlayerID)
					inflectionTiles.get(-1).add(unitData.loc);
				else
					for (PPlayer player : persistStorage.players)
						if (unitData.playerID == player.playerID)
							switch (player.playerType) {
								case NEUTRAL:
									inflectionTiles.get(-2).add(unitData.loc);
									break;
								case ENEMY:
									inflectionTiles.get(player.playerID).add(unitData.loc);
									break;
							}

			}
		}

		// score the connections from each own town centre to all listed town centres
		float highestNonNegativeScores = 0;
		// Own town centres are scored as ALLY, so they get no neutral bonus. Neutrals and enemies
		// share otherConnections and otherScores, and so share one slot limit and one queue.
		for (PTileLocation inflectionOn : inflectionTiles.get(-1)) {
			for (Integer targetID : inflectionTiles.keySet()) {
				float highestNN;
				if (targetID.equals(-1))
					highestNN = resolveScores(inflectionOn, inflectionTiles.get(-1), ownConnections, connectionScores, ownScores, EPlayerType.ALLY, MAX_OWN_TOWN_CONNECTIONS);
				else if (targetID.equals(-2))
					highestNN = resolveScores(inflectionOn, inflectionTiles.get(-2), otherConnections, connectionScores, otherScores, EPlayerType.NEUTRAL, MAX_OTHER_TOWN_CONNECTIONS);
				else
					highestNN = resolveScores(inflectionOn, inflectionTiles.get(targetID), otherConnections, connectionScores, otherScores, EPlayerType.ENEMY, MAX_OTHER_TOWN_CONNECTIONS);
				if (highestNN > highestNonNegativeScores) highestNonNegativeScores = highestNN;
			}
		}

		// reuse the paths of connections stored earlier
		for (ArrayList<TileConnection> connectionsListAtTile : ownConnections.values())
			for (TileConnection connection : connectionsListAtTile)
				if (persistStorage.tileConnectionsGetForPlayer(params.forPlayerID).containsKey(connection))
					connection.path = persistStorage.tileConnectionsGetForPlayer(params.forPlayerID).get(connection).path;

		// Connections are rebuilt every run, so a path found earlier is taken over from storage
		// when an equal connection, with the same ordered ends, is stored for this player.
		for (ArrayList<TileConnection> connectionsListAtTile : otherConnections.values())
			for (TileConnection connection : connectionsListAtTile)
				if (persistStorage.tileConnectionsGetForPlayer(params.forPlayerID).containsKey(connection))
					connection.path = persistStorage.tileConnectionsGetForPlayer(params.forPlayerID).get(connection).path;

		// Computed once per run, before any path is recalculated.
		HashSet<PTileLocation> shoreSideTiles = getShoreSideTiles(grid);

		for (var connectionsListAtTile : ownConnections.values())
			for (TileConnection connection : connectionsListAtTile) {
				// ALL_DONE adds no suggestion; an empty path reports NEEDS_RECALCULATION, so new
				// connections get their path here.
				switch (connection.checkIntegrity(grid, persistStorage.unitAffinities, persistStorage.bridgeAffinities, persistStorage.terrainTypeMap, persistStorage.units)) {
					case NEEDS_BUILDING:
						resolveConnections(connection, grid, params.moreFactoriesCanBeBuilt, connectionScores.get(connection), suggestions);
						break;
					case NEEDS_RECALCULATION:
						connection.calculatePath(grid, persistStorage.unitAffinities, persistStorage.bridgeAffinities, persistStorage.terrainTypeMap, persistStorage.units, shoreSideTiles, params.forPlayerID, persistStorage.playerRelations.get(params.forPlayerID));
						resolveConnections(connection, grid, params.moreFactoriesCanBeBuilt, connectionScores.get(connection), suggestions);
						break;
				}
			}

		for (var connectionsListAtTile : otherConnections.values())
			for (TileConnection connection : connectionsListAtTile) {
				switch (connection.checkIntegrity(grid, persistStorage.unitAffinities, persistStorage.bridgeAffinities, persistStorage.terrainTypeMap, persistStorage.units)) {
					case NEEDS_BUILDING:
						resolveConnections(connection, grid, params.moreFactoriesCanBeBuilt, connectionScores.get(connection), suggestions);
						break;
					case NEEDS_RECALCULATION:
						connection.calculatePath(grid, persistStorage.unitAffinities, persistStorage.bridgeAffinities, persistStorage.terrainTypeMap, persistStorage.units, shoreSideTiles, params.forPlayerID, persistStorage.playerRelations.get(params.forPlayerID));
						resolveConnections(connection, grid, params.moreFactoriesCanBeBuilt, connectionScores.get(connection), suggestions);
						break;
				}
			}

		return suggestions;
	}

}
