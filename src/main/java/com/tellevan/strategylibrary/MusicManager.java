/*
 * Plays the menu and game background music with one cached MediaPlayer per music, kept in static
 * state shared by every screen. Activities call start in onResume and pause in onPause, so one
 * music sounds at a time and a paused player is kept for the next resume. create picks a cosmetic
 * asset track or a random raw resource, and fromAsset prepares asset players. release drops a
 * cached player so the next start builds a new one, possibly with another track. A separate
 * preview player plays a cosmetic once. The public methods synchronize on the class.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticType;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;

/**
 * Background music: 0 is the menu music, 1 the game music. A track is one of the music cosmetics the
 * player selected (assets music_menu/ and music_ingame/), else one of Defines.MUSIC_MENU /
 * MUSIC_IN_GAME (raw resources); it loops. A paused music goes on from where it stopped. Nothing
 * plays while the music setting is off, and a missing or unplayable file plays nothing.
 */
public class MusicManager {
	private static final String TAG = "MusicManager";
	/**
	 * Indexed by the music number, so only 0 and 1 are valid. A null slot is built on the next
	 * start of that music.
	 */
	private static final MediaPlayer[] players = new MediaPlayer[2];
	/**
	 * The music now playing, or -1 when none plays.
	 */
	private static int currentMusic = -1;
	private static MediaPlayer previewPlayer;

	public static void start(Context context, int music) {
		start(context, music, false, false);
	}

	/**
	 * @param force start this music even while another one plays
	 * @param newTrack drop the track kept for this music and choose a new one
	 */
	public static synchronized void start(Context context, int music, boolean force, boolean newTrack) {
		// Reads the switch on every call, with true as the default. When it is off, any playing
		// music is paused.
		if (!Prefs.getBool(context, SettingsFragment.PREF_KEY_MUSIC, true)) {
			pause();
			return;
		}
		// Without force, a resumed screen keeps whatever already plays. For example, start(ctx, 1)
		// during the menu music does nothing.
		if (currentMusic > -1 && !force) return;
		if (newTrack) release(music);
		if (currentMusic == music && players[music] != null) return;
		// Pauses the other player first so the two musics don't overlap. This also resets
		// currentMusic to -1.
		pause();
		if (players[music] == null) players[music] = create(context.getApplicationContext(), music);
		if (players[music] == null) return;
		try {
			players[music].start();
			currentMusic = music;
		} catch (Exception e) {
			Log.e(TAG, "start: " + e);
			// A player that failed to start is dropped, so the next start builds a fresh one.
			release(music);
		}
	}

	public static synchronized void pause() {
		for (MediaPlayer player : players) {
			try {
				if (player != null && player.isPlaying()) player.pause();
			} catch (Exception e) {
				Log.e(TAG, "pause: " + e);
			}
		}
		// Set even when nothing was playing, so the next unforced start is allowed.
		currentMusic = -1;
	}

	/** After the music setting changed: plays the given music when it is on, else stops all. */
	public static synchronized void refreshPrefChanged(Context context, int music) {
		if (Prefs.getBool(context, SettingsFragment.PREF_KEY_MUSIC, true)) {
			start(context, music, true, false);
		} else {
			pause();
		}
	}

	/** Plays a music file of the assets once (a music cosmetic to try), over the paused music. */
	public static synchronized void playPreview(String assetPath) {
		stopPreview();
		pause();
		// Not looping, so it plays once. The background music stays paused until a later start
		// call.
		previewPlayer = fromAsset(ZTSApplication.getContext(), assetPath, false);
		if (previewPlayer != null) previewPlayer.start();
	}

	public static synchronized void stopPreview() {
		if (previewPlayer != null) {
			try {
				previewPlayer.stop();
			} catch (Exception e) {
				Log.e(TAG, "stopPreview: " + e);
			}
			previewPlayer.release();
			previewPlayer = null;
		}
	}

	private static void release(int music) {
		if (players[music] != null) {
			players[music].release();
			players[music] = null;
		}
		if (currentMusic == music) currentMusic = -1;
	}

	private static MediaPlayer create(Context context, int music) {
		String path = null;
		try {
			path = AnyCosmeticHandler.getRandomAnyCosmeticFromPath(music == 0 ? ECosmeticType.MUSIC_MENU : ECosmeticType.MUSIC_INGAME, null);
		} catch (Exception e) {
			Log.e(TAG, "no music cosmetics: " + e);
		}
		// A cosmetic found wins. If its asset can't be opened, null is returned without falling
		// back to the raw tracks.
		if (path != null) return fromAsset(context, path, true);
		int[] tracks = music == 0 ? Defines.MUSIC_MENU : Defines.MUSIC_IN_GAME;
		if (tracks == null || tracks.length == 0) return null;
		try {
			MediaPlayer player = MediaPlayer.create(context, ZTSRandomize.arrayGetRandom(tracks));
			if (player != null) player.setLooping(true);
			return player;
		} catch (Exception e) {
			Log.e(TAG, "music resource: " + e);
			return null;
		}
	}

	private static MediaPlayer fromAsset(Context context, String assetPath, boolean looping) {
		MediaPlayer player = new MediaPlayer();
		try (AssetFileDescriptor afd = context.getAssets().openFd(assetPath)) {
			player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			player.setLooping(looping);
			// prepare blocks until the file is ready. On any failure the player is released, so
			// its native resources are not kept.
			player.prepare();
			return player;
		} catch (Exception e) {
			Log.e(TAG, "no music " + assetPath + ": " + e);
			player.release();
			return null;
		}
	}
}
