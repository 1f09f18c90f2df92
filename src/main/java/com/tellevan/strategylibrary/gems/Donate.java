/*
 * Activity that shows the donate screen: on first creation it adds one DonateFragment into its
 * container, and it pauses the game music while in the background and starts it again on return.
 */
package com.tellevan.strategylibrary.gems;

import android.os.Bundle;

import com.tellevan.strategylibrary.DonateFragment;
import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts a {@link DonateFragment}, opened from the gem sources.
 */
public class Donate extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.donate_container);

		// On recreation the fragment manager restores the fragment itself; adding it again would
		// stack a second one.
		if (savedInstanceState == null) {
			DonateFragment fragment = new DonateFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.donate_container, fragment).commit();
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
