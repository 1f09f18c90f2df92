package com.tellevan.strategylibrary.map.path;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

public class PathFindingManager {

	/**
	 * Stores the calculated step results for each tile.
	 * Transient, so its contents are not kept when serializing.
	 */
	public transient int[][] tilePath;
	/**
	 * Steps left on the best visit to each tile in the current fill.
	 */
	transient float[][] tilePathYouWereHereWithStepCount;
	transient Unit calcPathStartingMegaStructure = null;
	transient int calcunitcounter = 0;
	transient WorldMap map;
	public transient PathFinding pathFinding;
	
	public PathFindingManager(WorldMap map) {
		this.map = map;
		this.tilePath = new int[this.map.mapSizeRows][this.map.mapSizeColumns];
		this.tilePathYouWereHereWithStepCount = new float[this.map.mapSizeRows][this.map.mapSizeColumns];
		this.pathFinding = new PathFinding(map, map.getTileTerrain());
	}
	
	/**
	 * Recursively marks the tiles the unit can reach with the steps it has left.
	 */
	public void calcUnitPathSteps(Unit callingUnit, int parentXposition, int parentYPosition, int xPoint, int yPoint,
			int parentPoints, float stepsLeftWhenArrivingHere, boolean shouldBeginFromBase, boolean shouldApplyGravityWells,
			WorldMap map) {
		if (Defines.isL())
			Defines.loge("calcUnitPathSteps", "STart, from" + parentXposition + "/" + parentYPosition + "to:"+xPoint+"/"+yPoint +" allsteps:" + parentPoints+" remain:"+stepsLeftWhenArrivingHere);
		// The call whose parent equals the point is the starting call. calcUnitPathStepsInit must
		// run first. Both grids are indexed [row][column] despite the x/y names.
		boolean isStartPoint = parentXposition == xPoint && parentYPosition == yPoint;
			
		// The starting tile gets an extra step and a fresh visit record
		if(isStartPoint) {
			if (Defines.isL())
				Defines.loge("calcUnitPathSteps", "startpoint: remainingsteps++ and allsteps++");
			// getRemainingSteps charges the start tile, so this extra step pays for it. Example: 3
			// steps become 4, and without terrain affinity 3 remain for the neighbours.
			// parentPoints passes down unchanged, so 2 below means the unit began with 1 step.
			stepsLeftWhenArrivingHere++;
			parentPoints++;
			tilePathYouWereHereWithStepCount = new float[map.mapSizeRows][map.mapSizeColumns];
		}
		
		
		if(stepsLeftWhenArrivingHere < 1) {
			// Couldn't reach
			if (Defines.isL())
				Defines.loge("calcUnitPathSteps", "no remianing steps");
			return;
		}
		if(!map.isTileInMap(xPoint, yPoint)) {
			if (Defines.isL())
				Defines.loge("calcUnitPathSteps", "out of map tile");
			return;
		}
		int arrivedSquarePoint = tilePath[xPoint][yPoint];
		// Tiles marked -1, 1 or -2 are final; 0 and codes of 2 or more may be visited again.
		if(arrivedSquarePoint == -1 || arrivedSquarePoint == 1 || arrivedSquarePoint == -2 ) {
			if (Defines.isL())
				Defines.loge("calcUnitPathSteps", "we ere here already - already processed tile");
			return;
		}
		// A tile is revisited only with more steps left than its last visit, which keeps the
		// recursion finite.
		if(tilePathYouWereHereWithStepCount[xPoint][yPoint] >= stepsLeftWhenArrivingHere) {
			if (Defines.isL())
				Defines.loge("calcUnitPathSteps", "we were here already - smaller remainingsteps");
			return;
		}
		
		int stepResult = callingUnit.canStepOnTile(map, xPoint, yPoint, shouldBeginFromBase, shouldApplyGravityWells);
		if (Defines.isL())
			Defines.loge("calcUnitPathSteps", "stepresult:"+stepResult);
		tilePath[xPoint][yPoint] = stepResult;
		tilePathYouWereHereWithStepCount[xPoint][yPoint] = stepsLeftWhenArrivingHere;
		// The step code is recorded even when the tile cannot be entered.
		if(stepResult <= 1) {
			// Can't go here.
			
		}
		else if(stepsLeftWhenArrivingHere > 1 || (stepsLeftWhenArrivingHere == 1 && parentPoints == 2)) {

			// A tile reached with exactly one step expands only when the unit began with one step.
			stepsLeftWhenArrivingHere = getRemainingSteps(callingUnit, xPoint, yPoint, stepsLeftWhenArrivingHere, map, isStartPoint);
			calcunitcounter++;
			// Adjacent squares.
			if (Defines.isL())
				Defines.loge("calcUnitPathSteps", "moving on! calcunitcounter:" + calcunitcounter + " remainingSteps:" + stepsLeftWhenArrivingHere);
			int vertical = 1;
			int diagonalLRight = 0;
			// Neighbour order: (+1,0), (-1,0), then after the switch (0,+1), (0,-1). The tile just
			// left is skipped; longer cycles are cut by the step record.
			for(int i = 1; i <= 4; i++) {
				int vertRel, diagRel;
				if(i == 2 || i == 4) {
					vertRel = vertical * -1;
					diagRel = diagonalLRight * -1;
				}
				else {
					vertRel = vertical;
					diagRel = diagonalLRight;
				}
				int nx = xPoint + vertRel;
				int ny = yPoint + diagRel;
				
				if(parentXposition != nx || parentYPosition != ny) {
					calcUnitPathSteps(callingUnit, xPoint, yPoint, nx, ny, parentPoints, stepsLeftWhenArrivingHere, shouldBeginFromBase, shouldApplyGravityWells, map);
				}
				
				// After the two vertical neighbours, switch to the horizontal ones
				if(i == 2) {
					diagonalLRight = vertical;
					vertical = 0;
				}
			}
		}
		
		
		
		// Setting the start tile back to 0 keeps isTilePathShowsSomething from showing it.
		if(parentXposition == xPoint && parentYPosition == yPoint) {
			if (Defines.isL())
				Defines.loge("calcUnitPathSteps", "setting HL_STEP_NOT_TESTED");
			tilePath[xPoint][yPoint] = 0;
		}
		
	}
	
	public float getRemainingSteps(Unit currentUnit, int xOfThatUnit, int yOfThatUnit, float stepsLeftAtT, WorldMap map, boolean isStartPoint) {
	    // Get unit which occupies this position
	    Unit occ = map.getTileUnits()[xOfThatUnit][yOfThatUnit];
	
	    // Tiles of the starting megastructure cost no steps, except the starting tile itself
	    if(isStartPoint || occ == null || calcPathStartingMegaStructure != occ) {
		    WorldMap.Tile tile = map.getTileTerrain()[xOfThatUnit][yOfThatUnit];
		    // Normally, a unit will lose 1 step on each tile it goes through.
		    // If it has a terrain affinity, then each tile will probably cost it differently.
		    if(tile.hasTerrainTypeID() && currentUnit.hasTerrainAffinity()) {
			    // Get the modifier.
			    float terrainModifier = getTerrainModifier(currentUnit, occ, tile);
			    // -1 leaves no steps. Otherwise the tile costs 1/modifier, floored at 0: a
			    // modifier of 0.5 costs 2 steps. PathFinding instead treats -1 as a normal tile.
			    if(terrainModifier != -1) {
				stepsLeftAtT = stepsLeftAtT - 1/terrainModifier;
				if(stepsLeftAtT < 0) {
					stepsLeftAtT = 0;
				}
			    }
			    else {
			    	stepsLeftAtT = 0;
			    }
		    }
		    // Otherwise, do the base behavior of spending a move.
		    else {
		    	stepsLeftAtT = stepsLeftAtT - 1;
		    }
	    }
	    return stepsLeftAtT;
	}
	
	public static float getTerrainModifier(WorldMap map, Unit currentUnit, int xCoordinate, int yCoordinate) {
	    Unit occ = map.getTileUnits()[xCoordinate][yCoordinate];
	    WorldMap.Tile tile = map.getTileTerrain()[xCoordinate][yCoordinate];
	    if(tile.hasTerrainTypeID() && currentUnit.hasTerrainAffinity()) {
		    return getTerrainModifier(currentUnit, occ, tile);
	    }
	    else {
	    	return 1;
	    }
	}
	
	/**
	 * Starts from the unit's own modifier for the terrain; an occupying carrier can only raise it,
	 * never lower it.
	 */
	public static float getTerrainModifier(Unit currentUnit, Unit occ, WorldMap.Tile tile) {
		
		float terrainModifier;
		terrainModifier = currentUnit.getTerrainMovementModifier(tile.terrainTypeID);
		// Conditions, if satisfied, make the unit check it's occupants terrain modifiers.
		if(occ != null && occ.canCarry()) {
			// With drawbacks removed, a modifier of 1 or more still goes through the
			// emulated-terrain check.
			if(occ.isCarrierRemovesTerrainDrawbacks && terrainModifier < 1)
			{
				// This carrier removes the penalties of the terrain.
				terrainModifier = 1;
			}
			else {
				// Use the best modifier among the terrains the carrier emulates
				for(Integer emulatedTerrain : occ.getEmulatesTerrainsUngrouped()) {
					float newmodifier = currentUnit.getTerrainMovementModifier(emulatedTerrain);
					if(newmodifier > terrainModifier) {
						// we can use that one!
						terrainModifier = newmodifier;
					}
				}
			}
		}
		
		return terrainModifier;
	}
	
	/**
	 * Must run before each calcUnitPathSteps fill: it clears all step codes, and getRemainingSteps
	 * reads the structure chosen here.
	 */
	public void calcUnitPathStepsInit(Unit unitWhoClicked, WorldMap map) {
		tilePath = new int[map.mapSizeRows][map.mapSizeColumns];
		
		calcPathStartingMegaStructure = map.getTileUnits()[unitWhoClicked.getSafeRow()][unitWhoClicked.getSafeCol()];
		
		// Keep the starting structure only if the unit is carried by a multi-tile one
		if((!unitWhoClicked.isCarriedCurrently())
			|| calcPathStartingMegaStructure == null
			|| calcPathStartingMegaStructure.isSingleTiled()) {
			calcPathStartingMegaStructure = null;
		}
	}
	
	public int getTilePathValue(int row, int column) {
		return tilePath != null ? tilePath[row][column] : -1;
	}

	public boolean isTilePathShowsSomething(int row, int column, WorldMap map) {
		int steps = getTilePathValue(row, column);
		// 0 and -1, which a null tilePath also yields, show nothing; 1 and above or -2 and below
		// do.
		return steps >= 1 || steps < -1;
	}

}
