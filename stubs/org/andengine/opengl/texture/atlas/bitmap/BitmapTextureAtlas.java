// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture.atlas.bitmap;

import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.TextureOptions;
import org.andengine.opengl.texture.atlas.bitmap.source.IBitmapTextureAtlasSource;

import java.util.ArrayList;

/** An atlas of bitmap sources; loading registers it with its texture manager. */
public class BitmapTextureAtlas implements ITexture {
	protected final TextureManager mTextureManager;
	protected final int mWidth, mHeight;
	protected final ArrayList<IBitmapTextureAtlasSource> mSources = new ArrayList<>();

	/**
	 * The options are dropped; AndEngine keeps them for the upload.
	 */
	public BitmapTextureAtlas(final TextureManager pTextureManager, final int pWidth, final int pHeight, final TextureOptions pTextureOptions) {
		this.mTextureManager = pTextureManager;
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	/**
	 * No bounds check; AndEngine throws when a source would lie outside the atlas.
	 */
	public void addTextureAtlasSource(final IBitmapTextureAtlasSource pSource, final int pX, final int pY) {
		pSource.setTextureX(pX);
		pSource.setTextureY(pY);
		this.mSources.add(pSource);
	}

	@Override
	public int getWidth() {
		return this.mWidth;
	}

	@Override
	public int getHeight() {
		return this.mHeight;
	}

	@Override
	public void load() {
		if (this.mTextureManager != null) {
			this.mTextureManager.loadTexture(this);
		}
	}

	@Override
	public void unload() {
		if (this.mTextureManager != null) {
			this.mTextureManager.unloadTexture(this);
		}
	}
}
