/*
 * Activity that shows the docs menu screen by placing a DocsSubFragment in its container layout,
 * and pauses or resumes the background music as it leaves or returns to the foreground.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts a {@link DocsSubFragment}: help, docs and the other tools of the main menu's docs button.
 */
public class DocsSub extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.docs_sub_container);

		// Only on first creation; after a recreation the fragment manager restores the existing
		// fragment, so adding again would stack a second copy.
		if (savedInstanceState == null) {
			DocsSubFragment fragment = new DocsSubFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.docs_sub_container, fragment).commit();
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
		// Pairs with the pause in onPause, so music plays only while this screen is in the
		// foreground.
		MusicManager.start(this, 0);
	}
}
