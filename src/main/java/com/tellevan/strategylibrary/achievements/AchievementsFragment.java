/*
 * Builds a list screen whose adapter receives the IDs of all loaded achievements, taken from
 * LoadAchievements when the view is created. The adapter renders each row and reads the static
 * mode and player.
 */
package com.tellevan.strategylibrary.achievements;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.ListFragment;

import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.files.LoadAchievements;

import java.util.ArrayList;

/**
 * Lists every loaded achievement with its progress, through {@link AchievementsArrayAdapter}.
 * Out of a game the account's counters are shown; in a game also those of playerOfThisGame.
 */
public class AchievementsFragment extends ListFragment {

	public enum EMode { IN_GAME, OUT_GAME }

	/**
	 * Static, set by the caller before the screen opens; the adapter reads both.
	 */
	public static EMode mode = EMode.OUT_GAME;
	public static Player playerOfThisGame;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Replaces ListFragment's default view, so ListFragment needs this layout to hold a
		// ListView with the id android.R.id.list.
		return inflater.inflate(R.layout.achievements_fragment, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// A copy of the keys in the map's iteration order. Achievements loaded later are not
		// listed until the view is created again.
		ArrayList<String> ids = new ArrayList<String>(LoadAchievements.loadedAchievements.keySet());
		setListAdapter(new AchievementsArrayAdapter(getActivity(), R.layout.achievements_item, R.id.text1,
				ids));
	}
}
