// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture;

/** Filtering options; kept only as names, nothing is filtered. */
public class TextureOptions {
	/**
	 * Carry no GL filter settings, unlike AndEngine's.
	 */
	public static final TextureOptions NEAREST_PREMULTIPLYALPHA = new TextureOptions();
	public static final TextureOptions BILINEAR = new TextureOptions();
	public static final TextureOptions BILINEAR_PREMULTIPLYALPHA = new TextureOptions();
}
