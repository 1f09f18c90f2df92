/*
 * Screen that hosts the running games list, keeps menu music playing while it is in front and
 * refreshes the lists each time it resumes. The static click helpers decide how a tapped game
 * opens. Map design drafts load straight from local saves. A game marked as the player's turn
 * after the first turn asks whether to download the latest state or replay, and anything else
 * opens GameSetupActivity with the game ID.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

/**
 * An activity representing a list of running games.
 * <p>
 * This activity also implements the required {@link RunningGamesFragment.Callbacks} interface to listen for item selections.
 */
public class RunningGamesActivity extends FragmentActivityLocalized
		implements RunningGamesFragment.Callbacks
{
	//-----------------------------------------------------------------------------------------
	private boolean mTwoPane;
	//-----------------------------------------------------------------------------------------
	boolean continueMusic = false;

	@Override
	protected void onPause() {
		super.onPause();

		// continueMusic is reset in onResume, so music pauses on leaving unless the flag is set
		// true while this screen is in front.
		if (continueMusic == false) {
			MusicManager.pause();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		continueMusic = false;

		Context activity_ctx = this;

		MusicManager.start(this, 0);

		// Runs on every resume so the lists pick up games changed while away, passing the current
		// network mode flag along.
		RunningGamesFragment.refreshListsWithBroadcast(activity_ctx, null, RunningGamesFragment.isNetworkMode);
		Log.v("BroadcastRcvRefresh", "INITIATING ONRESUME REFRESH");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Registers the rotation callback only once per application instance, so recreating this
		// activity does not stack callbacks.
		if (ZTSApplication.getInstance().hasEarlyCallbackRegistered() == false) {
			ZTSApplication.getInstance().registerEarlyCallback(new Application.MenuRotationCallback());
		}

		ToolsForAndroid.onCreateMenuActivity(this);

		setContentView(R.layout.activity_running_games_list);

		getWindow().getDecorView().setBackgroundColor(getResources().getColor(android.R.color.black));

	}

	public static void handleOnGameClick(final Activity activity, final String gameid, final LocalSaveManager.GameListData gd) {

		// Resets the shared setup parameters before any branch, so every launch path starts from
		// the same defaults.
		GameSetupFragment.paramPass = new GameSetupFragment.ParamPass(false, false, null, Integer.valueOf(0));
		if (gd != null && gd.isMapDesignDraft) {
			 GameSetupFragment.launchLocalSavedGame(activity, gd.globalID, true);
		} else {
			// A null gd goes straight to launchGameSetup. With turnCount 1 the dialog is skipped
			// too; from turnCount 2 on, the player chooses between jumping to their turn and
			// replaying.
			if (gd != null && gd.showAsItWereCurrentPlayerTurn && gd.turnCount > 1) {
				final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(activity);
				a.txtTitle.setText(R.string.ZTS_Confirmation);
				a.txtMsg.setText(R.string.runnning_games_multiplayer_jump_to_your_turn);

				a.btCancel.setVisibility(View.GONE);

				a.btOK.setText(R.string.runnning_games_multiplayer_jump_to_your_turn_my_turn);
				a.btOK.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Downloads the game when online. Offline, it shows a separate notice
						// whose cancel button is relabelled OK. Either way the choice dialog
						// closes.
						if (ZTSPacket.isInternetConnected(false)) {
							ServiceNetRefreshGames.downloadOneGame(gd.globalID, null);
						} else {
							final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(activity);
							a.txtTitle.setText(R.string.ZTS_Confirmation);
							a.txtMsg.setText(R.string.account_fail_net_precheck_error);

							a.btOK.setVisibility(View.GONE);

							a.btCancel.setText(R.string.ZTS_Ok);

							a.show();
						}
						a.cancel();
					}
				});

				a.btNeutral.setText(R.string.runnning_games_multiplayer_jump_to_your_turn_replay);
				a.btNeutral.setVisibility(View.VISIBLE);
				a.btNeutral.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Replay opens the setup screen for the locally saved running game.
						launchGameSetup(activity, gameid);
						a.cancel();
					}
				});

				a.show();
			} else {
				launchGameSetup(activity, gameid);
			}
		}
	}

	public static void launchGameSetup(Activity activity, String game_id) {
		Intent detailIntent = new Intent(activity, GameSetupActivity.class);
		// The game ID travels under ld_game, with a list type marking it as a locally saved
		// running game.
		detailIntent.putExtra("ld_game", game_id);
		detailIntent.putExtra("list_type", PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME);
		// If GameSetupActivity is already in the task, the activities above it are closed rather
		// than a second copy being stacked on top.
		detailIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		activity.startActivity(detailIntent);
	}
	//-----------------------------------------------------------------------------------------
	/**
	 * Callback method from {@link RunningGamesFragment.Callbacks} indicating that the item with the given ID was selected.
	 */
	@Override @SuppressWarnings("unused")
	public void onItemSelected(String id, LocalSaveManager.GameListData gd) {
	}
}
