// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.audio.sound;

import android.media.SoundPool;

/** Holds the SoundPool that the engine's sounds play in. */
public class SoundManager {
	private SoundPool mSoundPool;

	public synchronized SoundPool getSoundPool() {
		if (this.mSoundPool == null) {
			this.mSoundPool = new SoundPool.Builder().setMaxStreams(5).build();
		}
		return this.mSoundPool;
	}
}
