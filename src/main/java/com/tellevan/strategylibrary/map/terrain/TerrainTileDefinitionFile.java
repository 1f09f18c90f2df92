/*
 * Wraps one array of TerrainTileDefinition entries as a single container.
 */
package com.tellevan.strategylibrary.map.terrain;

public class TerrainTileDefinitionFile
{
	public TerrainTileDefinition TerrainTileDefinitionList[];
}
