// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.modifier;

/** A change over time applied to an item on each update step. */
public interface IModifier<T> {
	/** Advances by the given seconds; returns the seconds used. */
	float onUpdate(float pSecondsElapsed, T pItem);

	boolean isFinished();

	void reset();

	float getDuration();
}
