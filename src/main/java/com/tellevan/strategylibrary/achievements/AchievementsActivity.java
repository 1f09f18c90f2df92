/*
 * Shows the achievement list in its own activity. onCreate adds the fragment once, and the menu
 * music is paused in onPause and started again in onResume. The fragment reads its mode from
 * static fields, not from arguments, so they must be set before this activity starts.
 */
package com.tellevan.strategylibrary.achievements;

import android.os.Bundle;

import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts an {@link AchievementsFragment}. The caller sets AchievementsFragment.mode (and, in game,
 * playerOfThisGame) before starting it.
 */
public class AchievementsActivity extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.activity_achievements_list);

		// Skipped on recreation, where the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			AchievementsFragment fragment = new AchievementsFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.achievements_list, fragment).commit();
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
