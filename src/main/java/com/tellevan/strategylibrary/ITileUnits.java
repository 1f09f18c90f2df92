/*
 * Declares one query reporting whether a tile is occupied.
 */
package com.tellevan.strategylibrary;

public interface ITileUnits {

	public boolean isTileOccupied();
}
