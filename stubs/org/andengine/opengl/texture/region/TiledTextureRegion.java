// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.atlas.source.ITextureAtlasSource;

/**
 * The tiles of a source in an atlas, in rows left to right. The place is read from the source,
 * so a region made before its buildable atlas is built follows the place the build gives.
 */
public class TiledTextureRegion implements ITiledTextureRegion {
	private final ITexture mTexture;
	private final ITextureAtlasSource mSource;
	private final int mTileColumns, mTileRows;
	private int mCurrentTileIndex;

	public TiledTextureRegion(final ITexture pTexture, final ITextureAtlasSource pSource, final int pTileColumns, final int pTileRows) {
		this.mTexture = pTexture;
		this.mSource = pSource;
		this.mTileColumns = Math.max(1, pTileColumns);
		this.mTileRows = Math.max(1, pTileRows);
	}

	@Override
	public ITexture getTexture() {
		return this.mTexture;
	}

	@Override
	public int getTileCount() {
		return this.mTileColumns * this.mTileRows;
	}

	@Override
	public int getCurrentTileIndex() {
		return this.mCurrentTileIndex;
	}

	@Override
	public void setCurrentTileIndex(final int pTileIndex) {
		this.mCurrentTileIndex = pTileIndex;
	}

	@Override
	public float getWidth() {
		return this.mSource.getTextureWidth() / (float) this.mTileColumns;
	}

	@Override
	public float getHeight() {
		return this.mSource.getTextureHeight() / (float) this.mTileRows;
	}

	@Override
	public float getTextureX() {
		return this.mSource.getTextureX() + (this.mCurrentTileIndex % this.mTileColumns) * this.getWidth();
	}

	@Override
	public float getTextureY() {
		return this.mSource.getTextureY() + (this.mCurrentTileIndex / this.mTileColumns) * this.getHeight();
	}

	@Override
	public TiledTextureRegion deepCopy() {
		final TiledTextureRegion copy = new TiledTextureRegion(this.mTexture, this.mSource, this.mTileColumns, this.mTileRows);
		copy.mCurrentTileIndex = this.mCurrentTileIndex;
		return copy;
	}
}
