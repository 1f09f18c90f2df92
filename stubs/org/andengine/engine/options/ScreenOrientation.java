// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.options;

public enum ScreenOrientation {
	/**
	 * AndEngine also has other orientations.
	 */
	LANDSCAPE_FIXED
}
