/*
 * Fills two per-tile movement cost grids, one from each terrain affinity map, as the reciprocal of
 * the movement modifier for the tile's terrain type. Inattackable obstacle tiles become -1 in both
 * grids, and other obstacle tiles get a raised cost. The inattackable check comes first, so it
 * wins when both flags are set. The obstacle arrays must cover every row and column of
 * terrainGrid.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;

public class UnitMovementCostsInfo implements TcPlacerStep {
	
	private final TerrainGrid terrainGrid;
	private final TerrainAffinityMap unitAffinityMap;
	private final TerrainAffinityMap nearbyUnitAffinityMap;
	private final boolean[][] inattackableObstacleTiles;
	private final boolean[][] otherObstacleTiles;

	public float[][] unitMovementCosts;
	public float[][] nearbyUnitMovementCosts;

	public UnitMovementCostsInfo(TerrainGrid terrainGrid, TerrainAffinityMap unitAffinityMap, 
			TerrainAffinityMap nearbyUnitAffinityMap, boolean[][] inattackableObstacleTiles,
			boolean[][] otherObstacleTiles) {
		this.terrainGrid = terrainGrid;
		this.unitAffinityMap = unitAffinityMap;
		this.nearbyUnitAffinityMap = nearbyUnitAffinityMap;
		this.inattackableObstacleTiles = inattackableObstacleTiles;
		this.otherObstacleTiles = otherObstacleTiles;
	}

	@Override
	public void run() {
		// Both grids are recreated on each run, sized from terrainGrid.
		this.unitMovementCosts = new float[this.terrainGrid.rowCount][this.terrainGrid.colCount];
		this.nearbyUnitMovementCosts = new float[this.terrainGrid.rowCount][this.terrainGrid.colCount];
		// -->MOVEMENT COST GENERATION
		for (int row = 0; row < this.terrainGrid.rowCount; row++) {
			for (int col = 0; col < this.terrainGrid.colCount; col++) {
				// Example: a modifier of 0.5 gives cost 2, and since this is float division, a
				// modifier of 0 gives Infinity.
				this.unitMovementCosts[row][col] = 1f / this.unitAffinityMap
						.getMovementModifier(this.terrainGrid.terrainTiles[row][col].terrainTypeID);
				this.nearbyUnitMovementCosts[row][col] = 1f / this.nearbyUnitAffinityMap
						.getMovementModifier(this.terrainGrid.terrainTiles[row][col].terrainTypeID);
				
				if(this.inattackableObstacleTiles[row][col]) {
					this.unitMovementCosts[row][col] = -1;
					this.nearbyUnitMovementCosts[row][col] = -1;
					
				} else if(this.otherObstacleTiles[row][col]) {
					// other obstacles double the movement cost
					this.unitMovementCosts[row][col] = 1f / this.unitAffinityMap
							.getMovementModifier(this.terrainGrid.terrainTiles[row][col].terrainTypeID)
							//Note this division is different from the previous "1f / movementModifier" division.
							/ 0.5f;
					// Dividing by 0.5f doubles the base cost: a modifier of 0.25 gives 4, which
					// becomes 8 on such tiles.
					this.nearbyUnitMovementCosts[row][col] = 1f / this.nearbyUnitAffinityMap
							.getMovementModifier(this.terrainGrid.terrainTiles[row][col].terrainTypeID)
							/ 0.5f;
				}
			}
		}

	}

}
