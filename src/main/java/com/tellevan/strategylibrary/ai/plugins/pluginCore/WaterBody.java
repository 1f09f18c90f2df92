package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * WaterBody is an object that holds all the tiles in a body of water and the land tiles on its shore.
 * Each body of water is represented by its origin, the first water tile added to it.
 */
public class WaterBody
{
	//If doing multithreaded calling, these fields would need to be synchronized.
	public Map<API.PTileLocation, API.PTileLocation> waterTiles = new LinkedHashMap<>();
	/**
	 * Keys map to themselves, so these maps act as ordered sets. Insertion order makes the first
	 * water key the origin.
	 */
	public Map<API.PTileLocation, API.PTileLocation> shoreTiles = new LinkedHashMap<>();


	public WaterBody()
	{
	}

	/**
	 * The given maps are stored, not copied.
	 */
	public WaterBody(Map<API.PTileLocation, API.PTileLocation> waterTiles, Map<API.PTileLocation, API.PTileLocation> shoreTiles)
	{
		this.waterTiles = waterTiles;
		this.shoreTiles = shoreTiles;
	}

	/**
	 * An empty body has no origin and returns null.
	 */
	public API.PTileLocation getOrigin()
	{
		if (!waterTiles.isEmpty())
			return waterTiles.keySet().iterator().next();
		else
			return null;
	}

	/**
	 * This method is to be run to find all bodies of water in a map.
	 * waterTerrainTypes should be the valid terrain types for bodies of water.
	 * wasTileChecked needs to be a boolean matrix of the same dimensions as the map; tiles marked true are skipped.
	 * The returned map is keyed by the origin of each body of water.
	 * When a water tile is found to connect two bodies, the other body is merged into the current one and removed from the result.
	 * Land tiles adjacent to a body's water tiles are stored as its shore tiles.
	 */
	public static Map<API.PTileLocation, WaterBody> getWaterBodiesInMap(TerrainGrid map, boolean[][] wasTileChecked, Set<Integer> waterTerrainTypes)
	{
		Map<API.PTileLocation, WaterBody> waterBodies = new HashMap<>();

		//Each water tile is added to the body that already contains it, or starts a new body, and then its neighbors are joined into that body.
		for (int tileRow = 0; tileRow < map.rowCount; tileRow++)
			for (int tileCol = 0; tileCol < map.colCount; tileCol++)
				if (!wasTileChecked[tileRow][tileCol])
				{
					API.PTileLocation currentLocation = new API.PTileLocation(tileRow, tileCol);

					// The grid is indexed [row][column]. wasTileChecked must cover rowCount by
					// colCount.
					if (waterTerrainTypes.contains(map.terrainTiles[currentLocation.row][currentLocation.column].terrainTypeID))
					{
						WaterBody body = null;

						// Every existing body is scanned for each water tile.
						for (API.PTileLocation _location: waterBodies.keySet())
						{
							if (waterBodies.get(_location).waterTiles.containsKey(currentLocation))
							{
								body = waterBodies.get(_location);
								break;
							}
						}

						if (body == null)
						{
							body = new WaterBody();
							body.waterTiles.put(currentLocation, currentLocation);
							// A new body is keyed by this tile, its origin.
							waterBodies.put(body.getOrigin(), body);
						}

						for (API.PTileLocation adjacentLocation: map.getAdjacentTiles(currentLocation))
						{
							// Tiles marked checked are never joined or recorded as shore. This
							// method only reads the matrix.
							if (!wasTileChecked[adjacentLocation.row][adjacentLocation.column])
							{
								if (waterTerrainTypes.contains(map.terrainTiles[adjacentLocation.row][adjacentLocation.column].terrainTypeID))
								{
									if (!body.waterTiles.containsKey(adjacentLocation))
									{
										WaterBody adjacentBody = null;

										for (API.PTileLocation _location: waterBodies.keySet())
										{
											if (waterBodies.get(_location).waterTiles.containsKey(adjacentLocation))
											{
												adjacentBody = waterBodies.get(_location);
												break;
											}
										}

										if (adjacentBody != null)
										{
											// putAll appends after the existing keys, so body
											// keeps its own origin and key. Only the absorbed
											// body's key is dropped: for example, (0,0) absorbing
											// (0,2) removes key (0,2).
											body.waterTiles.putAll(adjacentBody.waterTiles);
											body.shoreTiles.putAll(adjacentBody.shoreTiles);
											waterBodies.remove(adjacentBody.getOrigin());
										}
										else
										{
											// The neighbour joins now. When the outer loop reaches
											// it, it is found already in this body.
											body.waterTiles.put(adjacentLocation, adjacentLocation);
										}
									}
								}
								else
								{
									// A land tile next to several bodies is recorded as shore in
									// each of them.
									body.shoreTiles.put(adjacentLocation, adjacentLocation);
								}
							}
						}
					}
				}

		return waterBodies;
	}
}
