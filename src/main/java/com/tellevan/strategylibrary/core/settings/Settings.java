/*
 * Reads the movement auto-confirm flag from Prefs through the application context, with false
 * passed as the default.
 */
package com.tellevan.strategylibrary.core.settings;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.SettingsFragment;

public class Settings {

    public static boolean isAutoConfirmMovement() {
		return Prefs.getBool(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_MOVEMENT_AUTO_CONFIRM, false);
	}

}
