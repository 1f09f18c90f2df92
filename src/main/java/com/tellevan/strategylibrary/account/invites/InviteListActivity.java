/*
 * Shows the invite list in its own activity and implements the fragment's Callbacks with an empty
 * item handler. The menu music pauses and resumes with the activity's lifecycle.
 */
package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * Hosts an {@link InviteListFragment}. Rows act through their own buttons, so a tapped row does
 * nothing more.
 */
public class InviteListActivity extends FragmentActivityLocalized implements InviteListFragment.Callbacks {

	public static void startInviteListActivity(Activity activity) {
		Intent intent = new Intent(activity, InviteListActivity.class);
		// With CLEAR_TOP, reopening the list from a screen above it closes those screens instead
		// of stacking a second list.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.invites_list_activity);

		// Added on first creation only; on recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			InviteListFragment fragment = new InviteListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.invites_list, fragment).commit();
		}
	}

	/**
	 * Required by Callbacks. Both parameters are ignored.
	 */
	@Override
	public void onItemSelected(InviteListFragment.ArrayItem wm, WorldMap.Tile[][] terrain) {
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
