/*
 * Displays the current observing player's message log in a list and opens a compose dialog for new
 * chat messages. Shared state lives in static fields (mf, viewMode, signalToRow/signalToCol) that
 * must be set before the fragment is shown. onCreateView wires the list and buttons, then calls
 * refreshList to load the messages. When viewMode is an insert mode, onResume opens showNewDialog.
 * Sending validates the text, builds a MessageLogItem, reports the chat event and closes both the
 * compose dialog and this fragment.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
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
import android.widget.Toast;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.WaypointModeHandler;
import com.tellevan.strategylibrary.WorldMap;

import java.util.ArrayList;

// Shows the game messages and also lets the player compose text messages and send them to other players.
public class GameMessagesFragment extends DialogFragment {
    /**
     * Static and shared by every instance; onCreateView and refreshList dereference it, so it must
     * be assigned before the fragment creates its view.
     */
    public static GameForm mf;
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_ROW = "row";
    public static final String EXTRA_COL = "col";
    /**
     * Read only when sending in INSERT_WITH_LOCATION mode, to look up the tile that the message is
     * attached to.
     */
    public static int signalToRow;
    public static int signalToCol;

    public static enum EMode { SHOW, INSERT, INSERT_WITH_LOCATION }
    /**
     * Static, so it persists between showings. The INSERT modes make onResume open the compose
     * dialog, and only INSERT_WITH_LOCATION attaches a map location when sending.
     */
    public static EMode viewMode = EMode.SHOW;

	private ListView lv;
	/**
	 * Written by setActivatedPosition and stored in onSaveInstanceState only when it is not
	 * INVALID_POSITION.
	 */
	private int mActivatedPosition = ListView.INVALID_POSITION;
    private ListView getThisListView() { return lv; }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.game_messages_fragment, container);

        lv = (ListView)view.findViewById(android.R.id.list);
        setOnItemClick();
        setOnItemLongClick();

        // The key exists only if a valid position was saved, so a fresh start leaves no item
        // checked.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState
                    .getInt(STATE_ACTIVATED_POSITION));
        }

        view.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                dismiss();
            }
        });

        // Read once when the view is built; the button handlers below keep this value even if the
        // mode changes while the fragment is open.
        final boolean isReadonlyMode = mf.isReadonlyMode();

        Button btn = (Button)view.findViewById(R.id.btNew);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isReadonlyMode)
                    showNewDialog();
            }
        });

        btn = (Button)view.findViewById(R.id.btNewAndSignal);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!isReadonlyMode) {
                    // Puts the map into message-spot waypoint mode with no extra argument, and
                    // dismisses the list so the map is reachable.
                    mf.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MESSAGESPOT, null);
                    // When user selected the Add and location button, hide the messages control.
                    dismiss();
                }
            }
        });

        refreshList();
        return view;
    }


    public void setOnItemClick() {
        getThisListView().setOnItemClickListener(
            new ListView.OnItemClickListener() {
                public void onItemClick(AdapterView<?> parent, final View view,
                    final int position, long id) {

                    // buildableList is filled from the adapter's dataList in refreshList, so the
                    // same position gives the same item the row shows.
                    if (mOnBuildableClickListener != null)
                        mOnBuildableClickListener.onBuildableClick(buildableList.get(position));

                    GameMessagesArrayAdapter ia = (GameMessagesArrayAdapter)getThisListView().getAdapter();
                    final GameMessages.MessageLogItem item = ia.dataList.get(position);

                    // Only messages with a map position react to a click: the camera centers on
                    // that tile, a "sender: text" animation plays there, and the list closes.
                    // Other rows do nothing beyond the listener call.
                    if (item.signalPosition != null) {

                        mf.gameFormHud.cameraCenterOnTile(item.signalPosition.row, item.signalPosition.column);
                        mf.gameFormHud.showMessageAnimation(
                                item.signalPosition.row, item.signalPosition.column,
                                item.getSenderString(getActivity(), false) + ": " + item.getMessageText(getActivity()));

                        // Hide the messages control.
                        dismiss();
                    }
                }
            }
        );
    }

    // Copy the message text to the clipboard on long click.
    public void setOnItemLongClick() {
        getThisListView().setOnItemLongClickListener(
                new ListView.OnItemLongClickListener() {
                    @Override
                    public boolean onItemLongClick(AdapterView<?> parent, final View view,
                                   final int position, long id) {
                        GameMessagesArrayAdapter ia = (GameMessagesArrayAdapter)getThisListView().getAdapter();
                        GameMessages.MessageLogItem item = ia.dataList.get(position);
                        // Copies the raw messageText field, not the getMessageText(activity) form
                        // used for the click animation.
                        clip(item.messageText);
                        return true;
                    }
                }
        );
    }

    /**
     * Copies the text to the clipboard and shows a toast.
     * @param text
     */
    public static void clip(String text) {
        // Uses the application context, so this static helper does not need a live activity.
        final Context context = ZTSApplication.getContext();
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        ClipData clip = ClipData.newPlainText("msg", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(context, R.string.copied_to_clipboard, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onResume() {
        // Runs on every resume while viewMode stays in an insert mode, so each resume opens
        // another compose dialog.
        if (viewMode == EMode.INSERT || viewMode == EMode.INSERT_WITH_LOCATION)
            showNewDialog();

        super.onResume();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog creationDialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);

        LayoutInflater inflater = getActivity().getLayoutInflater();
        final View v = inflater.inflate(R.layout.game_messages_fragment, null);

        // Opaque black at alpha 130 of 255, about 51% opacity, gives a dimmed backdrop.
        Drawable d = new ColorDrawable(0xFF000000);
        d.setAlpha(130);
        creationDialog.getWindow().setBackgroundDrawable(d);
        creationDialog.getWindow().setContentView(v);

        android.view.Window window = creationDialog.getWindow();
        WindowManager.LayoutParams wlp = window.getAttributes();
        wlp.width= ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.height= ViewGroup.LayoutParams.WRAP_CONTENT;
        wlp.gravity = Gravity.CENTER;
        // Touching outside the window closes the dialog, just as the close button does.
        creationDialog.setCanceledOnTouchOutside(true);

        return creationDialog;
    }

	public interface OnBuildableClickListener {
		public void onBuildableClick(GameMessages.MessageLogItem i);
	}

	/**
	 * Static, so one listener is shared by all instances; it stays null unless
	 * setOnBuildableClickListener is called.
	 */
	public static OnBuildableClickListener mOnBuildableClickListener;

	public static void setOnBuildableClickListener(OnBuildableClickListener x) {
		mOnBuildableClickListener = x;
	}

	/**
	 * Mirrors the adapter's items so item clicks can pass the matching MessageLogItem to
	 * mOnBuildableClickListener.
	 */
	ArrayList<GameMessages.MessageLogItem> buildableList = new ArrayList<GameMessages.MessageLogItem>();

	
	public void refreshList() {
		// Cleared first so repeated refreshes do not build up duplicate entries.
		buildableList.clear();

        GameMessagesArrayAdapter a = new GameMessagesArrayAdapter(this.getActivity(),
                    R.layout.game_messages_item, android.R.id.text1,
                    mf.game.getGameMessages().getMessagesFiltered(mf.game.turnHandler.currentObservingPlayer));

		getThisListView().setAdapter(a);
		buildableList.addAll(a.dataList);
        // With 12 messages this selects index 11, the newest entry at the bottom.
        getThisListView().setSelection(a.getCount() - 1); // scroll down to bottom.
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
	}

    public void refreshButtonList(View ll) {

        final GridView gvButtons = (GridView)ll.findViewById(R.id.gvButtons);

        final RadioButton rbAllies = (RadioButton)ll.findViewById(R.id.rbAllies);
        final TextView edMessage = (TextView)ll.findViewById(R.id.edMessage);
        edMessage.setEnabled(true);

        // A new adapter is built each time, so any predefined message highlighted before a target
        // switch is no longer highlighted afterwards.
        GameMessagesNewDialogAdapter a = new GameMessagesNewDialogAdapter(this.getActivity(),
                R.layout.game_messages_item, android.R.id.text1,
                Game.consts.predefMessagesGetFilteredList(rbAllies.isChecked() ? GameMessages.EMessageTargetType.ALL_ALLIES : GameMessages.EMessageTargetType.ALL_PLAYERS),
                edMessage);
        gvButtons.setAdapter(a);
    }

    // Shows the dialog for composing and sending a new message.
    public void showNewDialog() {
        LayoutInflater li = mf.getLayoutInflater();
        final View ll = li.inflate(R.layout.game_messages_dialog_new, null);

        final Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);

        Button btCustom = ((Button) ll.findViewById(R.id.btCustom));
        btCustom.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        
        // The compose layout may lack a close button; addCloseButton skips wiring in that case.
        addCloseButton(ll, dialog);


        final TextView edMessage = ((TextView)ll.findViewById(R.id.edMessage));
        final RadioButton rbAllies = ((RadioButton)ll.findViewById(R.id.rbAllies));

        // Fills the predefined-message grid for the initial radio state before the change listener
        // is attached.
        refreshButtonList(ll);

        // When the target "Allies" radio button selection changed...
        rbAllies.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                refreshButtonList(ll);
            }
        });

        Button btSend = ((Button) ll.findViewById(R.id.btSend));
        btSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message = edMessage.getText().toString();
                // Empty text is ignored. Text flagged as profane is not sent, and the warning is
                // left to isProfaneTextAndWarn.
                if (message.length() > 0 && !Defines.isProfaneTextAndWarn(mf, message)) {
                    // The location is null unless the fragment was opened in INSERT_WITH_LOCATION
                    // mode; in that mode it comes from signalToRow/signalToCol.
                    WorldMap.TileLocation location = (viewMode == EMode.INSERT_WITH_LOCATION) ?
                            mf.game.mWorldMap.getTileLocation(signalToRow, signalToCol) : null;

                    GameMessages.EMessageTargetType targetType = rbAllies.isChecked() ? GameMessages.EMessageTargetType.ALL_ALLIES : GameMessages.EMessageTargetType.ALL_PLAYERS;
                    // Built as an inner instance of the game's GameMessages, with the current
                    // observing player as sender and the chosen ally or all-players target.
                    mf.game.getGameMessages().new MessageLogItem(mf.game, mf.game.turnHandler.currentObservingPlayer, targetType, null, location,
                            message, 0, 0);
                    EventHandler.eventChatPosted(mf.game, mf.game.turnHandler.currentObservingPlayer,
                            targetType == GameMessages.EMessageTargetType.ALL_ALLIES, viewMode == EMode.INSERT_WITH_LOCATION);
                    // Cancels the compose dialog first, then dismisses the message list so both
                    // windows close after a send.
                    dialog.cancel();
                    // Close the messages control too.
                    dismiss();
                }
            }
        });

        dialog.setContentView(ll);
        dialog.show();
    }

    private void addCloseButton(final View ll, final Dialog dialog) {
        View btClose = ll.findViewById(R.id.btClose);
        // Null-checked because not every layout passed here contains a btClose view.
        if (btClose != null)
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
    }

    @Override
	public void onDetach() {
		super.onDetach();
	}


	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved while no item is activated, which matches the containsKey check on
		// restore.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	/**
	 * Single-choice mode is required for setItemChecked in setActivatedPosition to show a checked
	 * row.
	 */
	public void setActivateOnItemClick(boolean activateOnItemClick) {
		getThisListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * INVALID_POSITION unchecks the previously activated row; any other value checks that row. In
	 * both cases the value is then stored.
	 */
	private void setActivatedPosition(int position) {
		if (position == ListView.INVALID_POSITION) {
			getThisListView().setItemChecked(mActivatedPosition, false);
		} else {
			getThisListView().setItemChecked(position, true);
		}

		mActivatedPosition = position;
	}
}
