// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.extension.tmx;

import org.andengine.entity.Entity;

/** A layer of the map, and the fog strength (0..100) the game sets per tile. */
public class TMXLayer extends Entity {
	private final int[][] mFog;

	public TMXLayer(final int pRows, final int pColumns) {
		this.mFog = new int[pRows][pColumns];
	}

	public void setFogMapTile(final int pFog, final int pRow, final int pColumn) {
		if (pRow < this.mFog.length && pColumn < this.mFog[pRow].length) {
			this.mFog[pRow][pColumn] = pFog;
		}
	}
}
