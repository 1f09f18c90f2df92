/*
 * Shows the account screen as a localized activity: menu setup comes before the container layout,
 * then the fragment is added. Menu music pauses while the screen is hidden and restarts when it
 * returns.
 */
package com.tellevan.strategylibrary;

import android.os.Bundle;

import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts an {@link AccountFragment}: the account screen of the main menu.
 */
public class AccountActivity extends FragmentActivityLocalized {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.account_container);

		// Only on a fresh start: after a recreation the fragment manager restores the fragment
		// itself, and adding another would stack two.
		if (savedInstanceState == null) {
			AccountFragment fragment = new AccountFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.account_container, fragment).commit();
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
