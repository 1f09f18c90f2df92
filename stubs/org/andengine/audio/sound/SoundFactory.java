// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.audio.sound;

import android.content.Context;

import java.io.File;
import java.io.IOException;

public final class SoundFactory {
	private SoundFactory() {
	}

	public static Sound createSoundFromAsset(final SoundManager pSoundManager, final Context pContext, final String pAssetPath) throws IOException {
		// The path is used as given here; AndEngine puts its asset base path in front.
		return new Sound(pSoundManager, pSoundManager.getSoundPool().load(pContext.getAssets().openFd(pAssetPath), 1));
	}

	public static Sound createSoundFromFile(final SoundManager pSoundManager, final File pFile) throws IOException {
		if (!pFile.isFile()) {
			throw new IOException("No sound file: " + pFile);
		}
		return new Sound(pSoundManager, pSoundManager.getSoundPool().load(pFile.getPath(), 1));
	}
}
