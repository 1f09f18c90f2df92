/*
 * Shows the friend list in its own activity and opens a player's profile when a row is chosen. The
 * fragment reports the choice through its Callbacks interface, which this activity implements. The
 * menu music pauses and resumes with the activity.
 */
package com.tellevan.strategylibrary.account.friends;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tellevan.strategylibrary.MusicManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.player.PlayerProfileFragment;

/**
 * Hosts a {@link FriendsListFragment}. A tapped row opens that player's profile, where the
 * relation is changed.
 */
public class FriendsListActivity extends FragmentActivityLocalized implements FriendsListFragment.Callbacks {

	public static void showFriendsForm(Activity activity) {
		Intent intent = new Intent(activity, FriendsListActivity.class);
		// With CLEAR_TOP, when a friend list is already in the back stack, the activities above it
		// are closed, so the stack keeps one list rather than a second one on top.
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.friends_list_activity);

		// Added only on first creation; on recreation the fragment manager restores the fragment.
		if (savedInstanceState == null) {
			FriendsListFragment fragment = new FriendsListFragment();
			getSupportFragmentManager().beginTransaction()
					.add(R.id.friends_list, fragment).commit();
		}
	}

	@Override
	public void onItemSelected(FriendsListFragment.ArrayItem arrayItem, WorldMap.Tile[][] worldTiles) {
		// The profile is looked up by the friend's name alone. The world tiles from the callback
		// are not used.
		PlayerProfileFragment.showMe(this, arrayItem.friend.name, null, null);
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
