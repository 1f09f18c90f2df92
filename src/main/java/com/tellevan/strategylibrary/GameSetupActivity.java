/*
 * Opens the game setup screen alone in an activity. onCreate adds the fragment once, with the
 * intent's extras or an empty Bundle as its arguments. onPause and onResume pause and restart the
 * menu music through MusicManager.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts a {@link GameSetupFragment} on its own, for the single-pane lists. The intent's extras
 * (map_name, map_s_col, map_s_row, list_type, list_id, ld_game) are the fragment's arguments; the
 * static GameSetupFragment fields are set by the caller before it starts this activity.
 */
public class GameSetupActivity extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.activity_game_setup_detail);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

		// Runs only on a first creation. After a recreation the fragment manager restores the
		// fragment already added, and adding it again would stack a second one.
		if (savedInstanceState == null) {
			Bundle arguments = getIntent().getExtras();
			// An intent started without extras gets an empty Bundle, so the fragment always
			// receives arguments.
			if (arguments == null) arguments = new Bundle();
			GameSetupFragment fragment = new GameSetupFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.game_setup_container, fragment).commit();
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
