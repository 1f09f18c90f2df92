// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.adt.transformation;

/** A translation of points (the stand-in keeps no rotation or scale). */
public class Transformation {
	private float mTX, mTY;

	public Transformation translate(final float pX, final float pY) {
		this.mTX += pX;
		this.mTY += pY;
		return this;
	}

	/** Transforms x,y pairs in place. */
	public void transform(final float[] pVertices) {
		for (int i = 0; i + 1 < pVertices.length; i += 2) {
			pVertices[i] += this.mTX;
			pVertices[i + 1] += this.mTY;
		}
	}
}
