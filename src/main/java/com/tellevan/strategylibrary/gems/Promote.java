/*
 * Activity that shows the promote screen: on first creation a PromoteFragment goes into the
 * promote container, and the music pauses in onPause and restarts in onResume.
 */
package com.tellevan.strategylibrary.gems;

import android.os.Bundle;

import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts a {@link PromoteFragment}, opened from the gem sources and the promote entrance.
 */
public class Promote extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.promote_container);

		// Only on first creation; a restored activity already gets its fragment back from the
		// saved state.
		if (savedInstanceState == null) {
			PromoteFragment fragment = new PromoteFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.promote_container, fragment).commit();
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
