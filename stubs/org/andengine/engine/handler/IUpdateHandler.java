// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.handler;

/** Called on each update step of the engine. */
public interface IUpdateHandler {
	void onUpdate(float pSecondsElapsed);

	void reset();
}
