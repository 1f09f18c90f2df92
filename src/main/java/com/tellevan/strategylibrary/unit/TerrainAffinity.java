/*
 * Pairs a terrain type ID with a movement modifier for that terrain.
 */
package com.tellevan.strategylibrary.unit;

public class TerrainAffinity {
	public int terrainTypeID;
	
	public float movementModifier;
	
	public TerrainAffinity(int terrainType, float movementModifier) {
		this.terrainTypeID = terrainType;
		this.movementModifier = movementModifier;
	}
	
			
		}
