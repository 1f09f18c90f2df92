// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.extension.tmx;

/** One cell of a layer: its place. */
public class TMXTile {
	private final int mTileRow, mTileColumn;

	public TMXTile(final int pTileRow, final int pTileColumn) {
		this.mTileRow = pTileRow;
		this.mTileColumn = pTileColumn;
	}

	public int getTileRow() {
		return this.mTileRow;
	}

	public int getTileColumn() {
		return this.mTileColumn;
	}
}
