/*
 * Shows the settings screen in its own activity, adding the fragment only on first creation. It
 * pauses and restarts the menu music with the activity's lifecycle.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts the {@link SettingsFragment}. It is a framework PreferenceFragment, so it goes through
 * getFragmentManager(), not the support one.
 */
public class SettingsActivity extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.activity_settings);

		if (savedInstanceState == null) {
			// Skipped on recreation, where the framework manager restores the fragment itself.
			getFragmentManager().beginTransaction()
					.add(R.id.settings_container, new SettingsFragment()).commit();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MusicManager.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MusicManager.start(this, 0);
	}
}
