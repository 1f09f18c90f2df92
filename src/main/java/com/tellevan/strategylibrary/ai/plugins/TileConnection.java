/*
 * Finds and checks a route between two tiles. `calculatePath` asks `Pathfinder.aStarPath` for a
 * path, whose per-tile flag is later compared with whether the tile is bridge terrain. It also
 * records each path tile's terrain ID. `checkIntegrity` compares the current grid and units
 * against these records and reports whether the path must be recomputed, still lacks bridges, or
 * is complete. Equality and hashing use only the two end tiles, so a fresh connection can look up
 * a stored one with a stored path.
 */
package com.tellevan.strategylibrary.ai.plugins;

import com.tellevan.strategylibrary.ai.plugins.API.ESpecs;
import com.tellevan.strategylibrary.ai.plugins.API.PPlayer.EPlayerType;
import com.tellevan.strategylibrary.ai.plugins.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.API.UnitData;
import com.tellevan.strategylibrary.ai.plugins.Adapters.PTerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.Adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.Adapters.TerrainTypeMap;
import com.tellevan.strategylibrary.ai.plugins.Adapters.UnitList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Objects;

public class TileConnection {
	public PTileLocation tile1;
	public PTileLocation tile2;

	public boolean allowsBridges;
	public LinkedHashMap<PTileLocation, Boolean> path = new LinkedHashMap<>();

	public LinkedHashMap<PTileLocation, Integer> storedTerrainIDs = new LinkedHashMap<>();

	public enum ConnectionIntegrity {
		ALL_DONE, NEEDS_BUILDING, NEEDS_RECALCULATION
	}

	public TileConnection(PTileLocation tile1, PTileLocation tile2) {
		this.tile1 = tile1;
		this.tile2 = tile2;
	}

	public void calculatePath(TerrainGrid terrain, PTerrainAffinityMap unitAffinities,
														PTerrainAffinityMap bridgeAffinities, TerrainTypeMap terrainTypeMap,
														UnitList allUnits,
														HashSet<PTileLocation> shoreSideTiles, int playerID, HashMap<Integer, EPlayerType> relations) {
		path = Pathfinder.aStarPath(terrain, tile1.row, tile1.column, tile2.row, tile2.column, unitAffinities, bridgeAffinities, terrainTypeMap, allUnits, shoreSideTiles, playerID, relations);
		// Snapshot each path tile's terrain so `checkIntegrity` can notice later terrain changes
		// on the route.
		for (var pathTile : path.keySet())
			storedTerrainIDs.put(pathTile, terrain.terrainTiles[pathTile.row][pathTile.column].terrainTypeID);
	}

	public ConnectionIntegrity checkIntegrity(TerrainGrid terrain,  PTerrainAffinityMap unitAffinities,
																						PTerrainAffinityMap bridgeAffinities, TerrainTypeMap terrainTypeMap,
																						UnitList allUnits) {
		// A new connection with no reused path lands here, so its path gets computed.
		if (path.isEmpty()) return ConnectionIntegrity.NEEDS_RECALCULATION;
		// both reset whenever a stretch of bridged tiles ends
		boolean bridgedTileSeen = false;
		boolean bridgesPresent = false;
		ConnectionIntegrity integrity = ConnectionIntegrity.ALL_DONE;
		for (PTileLocation pathTile : path.keySet()) {
			int terrainID = terrain.terrainTiles[pathTile.row][pathTile.column].terrainTypeID;
			boolean thisTileBridged = bridgeAffinities.containsID(terrainID, terrainTypeMap);
			// A mismatch in the bridge flag or terrain ID means the grid changed since the path
			// was found. The path is stale, and scanning stops at once.
			if (path.get(pathTile) != thisTileBridged || storedTerrainIDs.get(pathTile) != terrainID) {
				integrity = ConnectionIntegrity.NEEDS_RECALCULATION;
				break;
			} else if (integrity == ConnectionIntegrity.ALL_DONE && thisTileBridged) {
				boolean bridgeBuilt = false;
				if (!bridgedTileSeen) {
					// a bridge or a shipyard on the first tile covers the whole stretch
					for (UnitData tMate : allUnits.findAllInTile(pathTile))
						if (tMate.hasSpec(ESpecs.IS_BRIDGE) || Adapters.isShipyard(tMate, terrain.terrainTiles[pathTile.row][pathTile.column])) {
							bridgesPresent = true;
							bridgeBuilt = true;
							break;
						}
				} else if (!bridgesPresent) {
					for (UnitData tMate : allUnits.findAllInTile(pathTile))
						if (tMate.hasSpec(ESpecs.IS_BRIDGE)) {
							bridgeBuilt = true;
							break;
						}
				} else {
					// Example: in stretch A,B,C with a shipyard on A, B and C are skipped, so the
					// result stays `ALL_DONE`.
					continue;
				}
				if (!bridgeBuilt) {
					integrity = ConnectionIntegrity.NEEDS_BUILDING;
				}
				bridgedTileSeen = true;
			} else {
				bridgedTileSeen = false;
				bridgesPresent = false;
			}
		}
		return integrity;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		TileConnection that = (TileConnection) o;
		// Order matters: a connection from a to b does not equal one from b to a.
		return tile1.equals(that.tile1) && tile2.equals(that.tile2);
	}

	@Override
	public int hashCode() {
		return Objects.hash(tile1, tile2);
	}

	@Override
	public String toString() {
		return "TileConnection{" +
						"tile1=" + tile1 +
						", tile2=" + tile2 +
						", allowsBridges=" + allowsBridges +
						", path=" + path +
						'}';
	}
}
