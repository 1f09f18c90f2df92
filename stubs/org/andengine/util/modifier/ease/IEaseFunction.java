// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.modifier.ease;

public interface IEaseFunction {
	/** Maps the linear progress (0..1) to the eased progress. */
	float getPercentage(float pPercentage);
}
