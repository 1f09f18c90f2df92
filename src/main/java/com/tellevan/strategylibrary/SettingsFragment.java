/*
 * Builds the settings screen from preference XML and reacts to two settings while it is visible.
 * It listens to the shared preferences only between onResume and onPause. A change of the music
 * switch turns the music on or off through MusicManager, and a change of language restarts the
 * app. The remaining constants are names shared with the code that reads and writes those values.
 * Each constant's value equals its own name.
 */
package com.tellevan.strategylibrary;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.tellevan.strategylibrary.core.Tools;

/**
 * The settings screen (R.xml.preferences, and R.xml.preferences_debug for AI debuggers), and the
 * keys of the values the game keeps in the default SharedPreferences (see com.library.zts.Prefs).
 * A key of the screen is the name of its constant.
 */
public class SettingsFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {

	// on the settings screen
	/** Same key as Defines.getTargetLocale reads: the chosen language, or none to follow the device. */
	public static final String PREF_KEY_LANGUAGE = "PREF_KEY_LANGUAGE";
	/**
	 * A boolean that MusicManager reads with true as its default, so music plays until the player
	 * turns it off.
	 */
	public static final String PREF_KEY_MUSIC = "PREF_KEY_MUSIC";
	public static final String PREF_KEY_UNIT_VOICES = "PREF_KEY_UNIT_VOICES";
	public static final String PREF_KEY_ALL_VOICES = "PREF_KEY_ALL_VOICES";
	public static final String PREF_KEY_ANIMS = "PREF_KEY_ANIMS";
	public static final String PREF_KEY_ANTI_ALIASING = "PREF_KEY_ANTI_ALIASING";
	public static final String PREF_KEY_MOVEMENT_AUTO_CONFIRM = "PREF_KEY_MOVEMENT_AUTO_CONFIRM";
	public static final String PREF_KEY_BUILDING_AUTO_PUT = "PREF_KEY_BUILDING_AUTO_PUT";
	public static final String PREF_KEY_GAME_SHOW_PRODUCTIONS = "PREF_KEY_GAME_SHOW_PRODUCTIONS";
	public static final String PREF_KEY_NOTIF_SOUND = "PREF_KEY_NOTIF_SOUND";
	public static final String PREF_KEY_NOTIF_FLOOD = "PREF_KEY_NOTIF_FLOOD";
	public static final String PREF_KEY_NO_HIDE_NAVIGATION_BAR = "PREF_KEY_NO_HIDE_NAVIGATION_BAR";
	public static final String PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS = "PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS";
	public static final String PREF_KEY_MENU_BUTT_ON = "PREF_KEY_MENU_BUTT_ON";
	public static final String PREF_KEY_DEBUG_AI_1 = "PREF_KEY_DEBUG_AI_1";
	public static final String PREF_KEY_DEBUG_AI_2 = "PREF_KEY_DEBUG_AI_2";
	public static final String PREF_KEY_DEBUG_AI_3 = "PREF_KEY_DEBUG_AI_3";

	// kept by the game itself
	public static final String PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST = "PREF_KEY_BUILDABLE_LIST_LAST_VIEW_MODE_LIST";
	public static final String PREF_KEY_LAST_NORMALIZED_USER_ZOOM_LEVEL = "PREF_KEY_LAST_NORMALIZED_USER_ZOOM_LEVEL";
	/** Prefix of the key of one game's chat, followed by the game's ID. */
	public static final String PREF_KEY_GAME_CHAT_PREFIX = "PREF_KEY_GAME_CHAT_";
	public static final String PREF_KEY_CACHE_HAS_UNREAD_CHAT = "PREF_KEY_CACHE_HAS_UNREAD_CHAT";
	public static final String PREF_KEY_CACHE_HAS_NOT_DOWNLOADED_GAME = "PREF_KEY_CACHE_HAS_NOT_DOWNLOADED_GAME";
	public static final String PREF_KEY_BADGE = "PREF_KEY_BADGE";
	public static final String PREF_KEY_FCM_LAST_TOKEN = "PREF_KEY_FCM_LAST_TOKEN";
	public static final String PREF_KEY_GEMSOURCE_VIDEO_TS = "PREF_KEY_GEMSOURCE_VIDEO_TS";
	public static final String PREF_KEY_HELP_FILE_CONTENT = "PREF_KEY_HELP_FILE_CONTENT";
	public static final String PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION = "PREF_KEY_HELP_FILE_CONTENT_FOR_VERSION";
	public static final String PREF_KEY_PERMISSION_BATT_SAVER_NO_WARN = "PREF_KEY_PERMISSION_BATT_SAVER_NO_WARN";
	/**
	 * These last three keep the constant's name as their value too, but without the PREF_KEY_
	 * prefix that the others have.
	 */
	public static final String LAST_KNOWN_PREFERRED_APP_VERSION = "LAST_KNOWN_PREFERRED_APP_VERSION";
	public static final String LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS = "LAST_KNOWN_PREFERRED_APP_VERSION_QUERY_TS";
	public static final String LAST_KNOWN_USER_STATUS = "LAST_KNOWN_USER_STATUS";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.preferences);
		// The debug preferences are appended below the normal ones only for AI debugger accounts.
		// The check runs once, when the fragment is created, so a change of account shows up only
		// on a new screen.
		if (AccountFragment.isUserAiDebugger()) {
			addPreferencesFromResource(R.xml.preferences_debug);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Registered only while the screen is visible. onPause unregisters before calling super,
		// so a paused fragment receives no change, and the listener is never registered twice.
		getPreferenceScreen().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onPause() {
		getPreferenceScreen().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onPause();
	}

	/**
	 * Called once per changed key while registered. Keys other than music and language are ignored
	 * here.
	 */
	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		if (PREF_KEY_MUSIC.equals(key)) {
			// Uses the menu music, 0. refreshPrefChanged forces it to start even while some music
			// is marked as playing, or pauses all music when the switch is off.
			MusicManager.refreshPrefChanged(getActivity(), 0);
		} else if (PREF_KEY_LANGUAGE.equals(key)) {
			// the texts are loaded once per process in the chosen language
			Tools.killApplicationAndRestart();
		}
	}
}
