// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.audio.sound;

/** A sample in the sound manager's SoundPool. */
public class Sound {
	private final SoundManager mSoundManager;
	private final int mSoundID;

	Sound(final SoundManager pSoundManager, final int pSoundID) {
		this.mSoundManager = pSoundManager;
		this.mSoundID = pSoundID;
	}

	/** The pool gave the sample an id (the stand-in counts that as loaded). */
	public boolean isLoaded() {
		return this.mSoundID != 0;
	}

	public int getSoundID() {
		return this.mSoundID;
	}

	public void play() {
		// Volume is always full here; AndEngine applies the sound's own volume and the master
		// volume.
		this.mSoundManager.getSoundPool().play(this.mSoundID, 1, 1, 1, 0, 1);
	}
}
