/*
 * Shows the network games list in its own activity. The fragment is added on first creation, and
 * the menu music pauses with the activity and starts again when it resumes.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts a {@link NetworkGamesSelectorFragment}. The caller sets
 * NetworkGamesSelectorFragment.isChatModeOnly before starting it.
 */
public class NetworkGamesSelector extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.network_games_selector_container);

		// Skipped on recreation, where the fragment manager brings back the fragment already
		// added.
		if (savedInstanceState == null) {
			NetworkGamesSelectorFragment fragment = new NetworkGamesSelectorFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.network_games_selector_container, fragment).commit();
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
