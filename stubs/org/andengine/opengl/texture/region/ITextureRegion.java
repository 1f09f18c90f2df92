// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.texture.region;

import org.andengine.opengl.texture.ITexture;

/** A rectangle of a texture. */
public interface ITextureRegion {
	ITexture getTexture();

	float getTextureX();

	float getTextureY();

	float getWidth();

	float getHeight();
}
