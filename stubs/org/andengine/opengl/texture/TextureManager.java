// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture;

import java.util.ArrayList;

/** Keeps the textures that are loaded. */
public class TextureManager {
	private final ArrayList<ITexture> mTextures = new ArrayList<>();

	public synchronized void loadTexture(final ITexture pTexture) {
		if (!this.mTextures.contains(pTexture)) {
			this.mTextures.add(pTexture);
		}
	}

	public synchronized void unloadTexture(final ITexture pTexture) {
		this.mTextures.remove(pTexture);
	}

	public void onCreate() {
	}

	/** Loads every kept texture again (a new engine took this manager over). */
	public synchronized void onReload() {
		for (final ITexture t : new ArrayList<>(this.mTextures)) {
			t.load();
		}
	}

	public synchronized void onDestroy() {
		for (final ITexture t : new ArrayList<>(this.mTextures)) {
			t.unload();
		}
	}
}
