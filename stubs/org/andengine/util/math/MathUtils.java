// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.math;

public final class MathUtils {
	private MathUtils() {
	}

	public static int bringToBounds(final int pMinValue, final int pMaxValue, final int pValue) {
		return Math.max(pMinValue, Math.min(pMaxValue, pValue));
	}
}
