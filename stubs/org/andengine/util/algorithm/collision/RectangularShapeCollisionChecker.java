// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.algorithm.collision;

import org.andengine.util.adt.transformation.Transformation;

public final class RectangularShapeCollisionChecker {
	private RectangularShapeCollisionChecker() {
	}

	/** Fills the four corners (x,y pairs: top-left, top-right, bottom-right, bottom-left), transformed. */
	public static void fillVertices(final float pX, final float pY, final float pWidth, final float pHeight, final Transformation pTransformation, final float[] pVertices) {
		pVertices[0] = pX;
		pVertices[1] = pY;
		pVertices[2] = pX + pWidth;
		pVertices[3] = pY;
		pVertices[4] = pX + pWidth;
		pVertices[5] = pY + pHeight;
		pVertices[6] = pX;
		pVertices[7] = pY + pHeight;
		pTransformation.transform(pVertices);
	}
}
