// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.options;

/** Sound is always available through the engine's SoundManager. */
public class AudioOptions {
	/**
	 * The flag is ignored in this stub, unlike AndEngine, which keeps it.
	 */
	public AudioOptions setNeedsSound(final boolean pNeedsSound) {
		return this;
	}
}
