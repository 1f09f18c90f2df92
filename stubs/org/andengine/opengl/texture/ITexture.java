// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture;

/** A texture's size and whether it is kept; no pixels are uploaded anywhere. */
public interface ITexture {
	int getWidth();

	int getHeight();

	void load();

	void unload();
}
