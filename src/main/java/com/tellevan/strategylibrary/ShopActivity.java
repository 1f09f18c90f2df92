/*
 * Shows the shop in its own activity. The fragment is added on first creation only, and the menu
 * music is paused in onPause and started again in onResume.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts a {@link ShopFragment}. The caller sets ShopFragment.shopMode before starting it.
 */
public class ShopActivity extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.shop_container);

		// A recreated activity gets the fragment back from the fragment manager, so adding it
		// again would show two.
		if (savedInstanceState == null) {
			ShopFragment fragment = new ShopFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.shop_container, fragment).commit();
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
