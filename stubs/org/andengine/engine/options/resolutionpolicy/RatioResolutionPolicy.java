// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.options.resolutionpolicy;

/** Keeps the view at a width to height ratio (the stand-in only keeps the choice). */
public class RatioResolutionPolicy {
	/**
	 * Both sizes are dropped here, unlike AndEngine, which keeps the ratio.
	 */
	public RatioResolutionPolicy(final float pWidth, final float pHeight) {
	}
}
