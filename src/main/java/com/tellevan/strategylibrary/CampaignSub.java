/*
 * Turns the launching intent's extras into the arguments of a CampaignSubFragment and shows it. It
 * follows the same lifecycle as the other menu screens: menu setup before the layout, menu music
 * paused in onPause and restarted in onResume.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts a {@link CampaignSubFragment}. The intent's extras (CampaignSubFragment.EXTRA_MODE) are
 * the fragment's arguments, which it always reads.
 */
public class CampaignSub extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.campaign_sub_container);

		// Skipped on recreation, when the restored fragment keeps the arguments it already has.
		if (savedInstanceState == null) {
			Bundle arguments = getIntent().getExtras();
			// An intent without extras still gives the fragment an empty bundle, so its reads of
			// the arguments never meet null.
			if (arguments == null) arguments = new Bundle();
			CampaignSubFragment fragment = new CampaignSubFragment();
			fragment.setArguments(arguments);
			getSupportFragmentManager().beginTransaction()
					.add(R.id.campaign_sub_container, fragment).commit();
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
