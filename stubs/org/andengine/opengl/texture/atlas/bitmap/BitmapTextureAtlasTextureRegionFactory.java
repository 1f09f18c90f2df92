// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture.atlas.bitmap;

import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public final class BitmapTextureAtlasTextureRegionFactory {
	private BitmapTextureAtlasTextureRegionFactory() {
	}

	/** The factory loads nothing from assets, so the path is not needed. */
	public static void setAssetBasePath(final String pAssetBasePath) {
	}

	/** Places the source at x,y and returns its tiles. */
	public static TiledTextureRegion createTiledFromSource(final BitmapTextureAtlas pAtlas, final IBitmapTextureAtlasSource pSource, final int pX, final int pY, final int pTileColumns, final int pTileRows) {
		pAtlas.addTextureAtlasSource(pSource, pX, pY);
		return new TiledTextureRegion(pAtlas, pSource, pTileColumns, pTileRows);
	}

	/** The source is placed when the atlas is built; the region follows its place. */
	public static TiledTextureRegion createTiledFromSource(final BuildableBitmapTextureAtlas pAtlas, final IBitmapTextureAtlasSource pSource, final int pTileColumns, final int pTileRows) {
		pAtlas.addTextureAtlasSource(pSource);
		return new TiledTextureRegion(pAtlas, pSource, pTileColumns, pTileRows);
	}
}
