/*
 * Activity for the share screen: launchFBScreen leaves the screenshot in a static field of
 * PromoteFacebookFragment and starts this activity, whose onCreate adds the fragment that reads
 * it; music pauses and resumes with the activity.
 */
package com.tellevan.strategylibrary.gems;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;

import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts a {@link PromoteFacebookFragment}: sharing a screenshot, or the game's link, for gems.
 */
public class PromoteFacebook extends FragmentActivityLocalized {

	/**
	 * Opens the share screen with the given screenshot; null shares the link instead.
	 */
	public static void launchFBScreen(Activity activity, Bitmap screenshot) {
		// Set before the start so the fragment finds it; each launch replaces the previous
		// screenshot, and null is passed on as it is.
		PromoteFacebookFragment.mScreenshot = screenshot;
		Intent intent = new Intent(activity, PromoteFacebook.class);
		// If this screen is already in the task, the activities above it are closed instead of a
		// second copy being stacked on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.promote_facebook_container);

		if (savedInstanceState == null) {
			PromoteFacebookFragment fragment = new PromoteFacebookFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.promote_facebook_container, fragment).commit();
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
