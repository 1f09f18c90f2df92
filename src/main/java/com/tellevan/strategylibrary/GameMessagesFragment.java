/*
 * Shows the current observing player's message log in a semi-transparent dialog and lets the
 * player compose and send a new message. refreshList reads the filtered log through the static
 * GameForm mf into a GameMessagesArrayAdapter and mirrors it into buildableList, so mf must be
 * assigned before the view is created. Tapping an entry that has a signal position centers the map
 * on that tile, plays the message animation and closes the dialog. The static viewMode,
 * signalToRow and signalToCol are shared by every instance: onResume opens the compose dialog in
 * either insert mode, and the send handler attaches the tile at those coordinates only in
 * INSERT_WITH_LOCATION.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Dialog fragment listing the game messages and letting the player send new ones.
 */

public class GameMessagesFragment extends DialogFragment {

	/**
	 * Callback for taps on a log entry, receiving the MessageLogItem at the tapped position.
	 */
	public interface OnBuildableClickListener

	{
		public void onBuildableClick(GameMessages.MessageLogItem buildable);
	}

	/**
	 * Static, so one listener is shared by all instances and outlives any single dialog; null
	 * means no callback is made.
	 */
	public static OnBuildableClickListener mOnBuildableClickListener;

	public static void setOnBuildableClickListener(
			OnBuildableClickListener onBuildableClickListener)

	{
		mOnBuildableClickListener = onBuildableClickListener;
	}

	public static final String EXTRA_ROW = "row";

	public static final String EXTRA_COL = "col";

	public static final String EXTRA_MODE = "mode";

	/**
	 * Chooses how the dialog opens: SHOW only lists, while INSERT and INSERT_WITH_LOCATION also
	 * open the compose dialog from onResume.
	 */
	enum EMode {
		SHOW, INSERT, INSERT_WITH_LOCATION
	}

	/**
	 * Static and never reset in this class, so a mode set for one showing stays in effect for
	 * later showings until a caller changes it.
	 */
	static EMode viewMode = EMode.SHOW;

	/**
	 * Tile coordinates attached to a new message, read only when viewMode is INSERT_WITH_LOCATION.
	 */
	static int signalToRow, signalToCol;

	/**
	 * Rebuilt by refreshList from the adapter's data, so a list position indexes both the same
	 * way.
	 */
	ArrayList<GameMessages.MessageLogItem> buildableList = new ArrayList<GameMessages.MessageLogItem>();

	private static final String STATE_ACTIVATED_POSITION = "activated_position";

	/**
	 * Checked row to persist across recreation; INVALID_POSITION means none is checked.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;

	/**
	 * Shared game form supplying the game, world map and waypoint handler; every list refresh,
	 * send and tap dereferences it.
	 */
	public static GameForm mf;

	private ListView lv;

	private ListView getThisListView() {

		return lv;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,

	Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.game_messages_fragment, container);
		// lv must be assigned here, before the item listener or refreshList call getThisListView.
		lv = (ListView) view.findViewById(android.R.id.list);
		getThisListView().setOnItemClickListener(

		new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The listener is optional; the map handling below runs whether or not it is set.
				if (mOnBuildableClickListener != null)

				{
					mOnBuildableClickListener.onBuildableClick(buildableList
							.get(position));
				}

				// Read from the adapter's own list, which refreshList keeps identical to
				// buildableList.
				GameMessages.MessageLogItem mli = ((GameMessagesArrayAdapter) getThisListView()
						.getAdapter()).dataList.get(position);

				// Entries without a signal position do nothing more and leave the dialog open.
				if (mli.signalPosition != null) {
					mf.centerOnTile(mli.signalPosition.row,
							mli.signalPosition.column);
					// The animated text is the sender string, a colon and a space, then the
					// message text, e.g. "Sender: text".
					mf.showMessageAnimation(
							mli.signalPosition.row,
							mli.signalPosition.column,
							mli.getSenderString(getActivity(), false) + ": "+mli.getMessageText(getActivity()));
					dismiss();
				}

			}
		});

		// If we have our list state, restore it
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			// Restores the checked row from the value onSaveInstanceState stored.
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}

		Button btClose = (Button) (view.findViewById(R.id.btClose));
		btClose.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				dismiss();

			}
		});

		Button btNew = (Button) (view.findViewById(R.id.btNew));
		btNew.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				showNewDialog();

			}
		});

		Button btNewAndSignal = (Button) (view.findViewById(R.id.btNewAndSignal));
		btNewAndSignal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Switches the map into message-spot waypoint mode and closes this dialog so the
				// map is uncovered for the player.
				mf.waypointModeHandler.setWaypointMode(
						GameForm.EWaypointModeHandlerModes.MESSAGESPOT, null);
				dismiss();

			}
		});

		// Filled here so the list is populated before the dialog first appears.
		refreshList();
		return view;
	}

	@Override
	public void onResume()

	{

		// Runs on every resume while viewMode stays an insert mode, because nothing here resets
		// viewMode after the compose dialog opens.
		if (viewMode == EMode.INSERT || viewMode == EMode.INSERT_WITH_LOCATION) {
			showNewDialog();
		}
		super.onResume();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Uses its own Dialog with the transparent theme and a separately inflated copy of the
		// layout.
		Dialog dialog = new Dialog(getActivity(),
				R.style.Theme_Transparent_Light);
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.game_messages_fragment, null);
		Drawable d = new ColorDrawable(Color.BLACK);
		// Alpha 130 out of 255 leaves the black backdrop roughly half see-through.
		d.setAlpha(130);
		dialog.getWindow().setBackgroundDrawable(d);
		// set content
		dialog.getWindow().setContentView(view);
		// The params object is the window's own attributes, changed in place.
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		// wrap the content and center the dialog
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		// A touch outside the window dismisses the dialog.
		dialog.setCanceledOnTouchOutside(true);
		return dialog;

	}

	public void refreshList()

	{
		// Cleared first so repeated refreshes do not accumulate duplicate entries.
		buildableList.clear();

		GameMessagesArrayAdapter lvAdapter = new GameMessagesArrayAdapter(
				getActivity(),
				R.layout.game_messages_item,
				android.R.id.text1,
				mf.game.getGameMessages().getMessagesFiltered(
						mf.game.turnHandler.currentObservingPlayer));
		getThisListView().setAdapter(lvAdapter);
		buildableList.addAll(lvAdapter.dataList);
		// Scrolls to the newest entry: with 5 messages it selects position 4, and with none it
		// passes -1.
		getThisListView().setSelection(lvAdapter.getCount() - 1);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onAttach(Activity activity) {

		super.onAttach(activity);

	}

	public void refreshButtonList(View layout)

	{

		// Rebuilds the predefined-message grid of one compose dialog; the list is ALL_ALLIES
		// messages when rbAllies is checked and ALL_PLAYERS messages otherwise.
		GridView gvButtons = (GridView) layout.findViewById(R.id.gvButtons);
		RadioButton rbAllies = (RadioButton) layout.findViewById(R.id.rbAllies);
		TextView edMessage = (TextView) layout.findViewById(R.id.edMessage);
		edMessage.setEnabled(true);
		// The adapter receives edMessage so tapping a predefined button writes its text into the
		// field.
		GameMessagesNewDialogAdapter adapter = new GameMessagesNewDialogAdapter(
				getActivity(),
				R.layout.game_messages_item,
				android.R.id.text1,
				Game.consts
						.predefMessagesGetFilteredList(rbAllies.isChecked() ? GameMessages.EMessageTargetType.ALL_ALLIES
								: GameMessages.EMessageTargetType.ALL_PLAYERS),
				edMessage);
		gvButtons.setAdapter(adapter);

	}

	public void showNewDialog() {

		// Builds a fresh compose dialog on each call; the final views below are captured by its
		// listeners.
		LayoutInflater inflater = mf.getLayoutInflater();
		final View layout = inflater.inflate(
				R.layout.game_messages_dialog_new, null);

		final Dialog dialog = new Dialog(getActivity(),
				R.style.Theme_Transparent_Light);

		Button btCustom = (Button) layout.findViewById(R.id.btCustom);
		btCustom.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

			}
		});

		final TextView edMessage = (TextView) layout
				.findViewById(R.id.edMessage);
		final RadioButton rbAllies = (RadioButton) layout
				.findViewById(R.id.rbAllies);

		// Filled once before the radio listener is attached so the grid matches the initial
		// checked state.
		refreshButtonList(layout);

		// Toggling the allies radio rebuilds the grid so the predefined messages match the chosen
		// target type.
		rbAllies
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {

						// filter messages
						refreshButtonList(layout);

					}
				});

		Button btSend = (Button) layout.findViewById(R.id.btSend);
		btSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Empty text is ignored and leaves both dialogs open.
				if (edMessage.getText().length() > 0) {
					WorldMap.TileLocation tl =null;
					if (viewMode== EMode.INSERT_WITH_LOCATION) {
						// For INSERT, tl stays null and the message carries no location.
						tl=mf.game.mWorldMap.getTileLocation(signalToRow, signalToCol);
					}
					// The created MessageLogItem is not stored or used here, so constructing it is
					// the entire send step; the target is ALL_ALLIES when rbAllies is checked.
					mf.game.getGameMessages().new MessageLogItem(
							mf.game,
							mf.game.turnHandler.currentObservingPlayer,
							rbAllies.isChecked() ? GameMessages.EMessageTargetType.ALL_ALLIES
									: GameMessages.EMessageTargetType.ALL_PLAYERS,
									null,tl,
							String.valueOf(edMessage.getText()), 0, 0);
					// Closes the compose dialog first, then this fragment.
					dialog.cancel();
					dismiss();
				}
			}
		});
		dialog.setContentView(layout);

		dialog.show();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real checked row is saved, so onCreateView skips restoration otherwise.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick) {
		// When setting CHOICE_MODE_SINGLE, ListView will automatically
		// give items the 'activated' state when touched.
		getThisListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	private void setActivatedPosition(int position) {
		// Clearing uses the previous position, since INVALID_POSITION itself names no row.
		if (position == ListView.INVALID_POSITION) {
			getThisListView().setItemChecked(mActivatedPosition, false);
		} else {
			getThisListView().setItemChecked(position, true);
		}

		// Stored so a later clear and onSaveInstanceState know the current row.
		mActivatedPosition = position;
	}
}
