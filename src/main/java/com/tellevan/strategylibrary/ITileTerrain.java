/*
 * Declares the single terrain query isTileForTC for a tile.
 */
package com.tellevan.strategylibrary;

public interface ITileTerrain {

	public boolean isTileForTC();
}
