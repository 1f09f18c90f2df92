// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture.region;

/** A region split into equal tiles, one of which is current. */
public interface ITiledTextureRegion extends ITextureRegion {
	int getTileCount();

	int getCurrentTileIndex();

	void setCurrentTileIndex(int pTileIndex);

	ITiledTextureRegion deepCopy();
}
