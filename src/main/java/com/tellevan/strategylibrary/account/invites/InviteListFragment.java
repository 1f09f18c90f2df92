/*
 * Shows the player's invite slots and reloads them from the server when its view is created or
 * when a refresh broadcast arrives. The receiver is registered in onViewCreated and unregistered
 * in onDestroyView, so reloads started elsewhere, such as after a prize is collected, reach only a
 * fragment whose view exists. Each reload rebuilds arrayItems from the unzipped JSON response,
 * marks the first empty slot to carry the invite button and installs a new InviteListArrayAdapter
 * over that list. The host activity must implement Callbacks, which receives row clicks.
 */
package com.tellevan.strategylibrary.account.invites;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

import java.util.ArrayList;
import java.util.Arrays;

public class InviteListFragment extends ListFragment {
    /**
     * Bundle key under which the checked row position is saved and restored.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * Filled by refreshList and shared by reference with the adapter, which reads its rows from
     * it.
     */
    ArrayList<ArrayItem> arrayItems = new ArrayList<ArrayItem>();
    Button btInvite;

    TextView txMode, txModeInfo, txLoadStatus;

    /**
     * Points at the no-op callbacks while detached, so row clicks made then do nothing.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Holds the checked row, or INVALID_POSITION when none is checked; it is saved in
     * onSaveInstanceState and restored in onViewCreated.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    public static final String BROADCAST_REFRESH_INVITES_ACTION = "com.tellevan.ageofstrategy.refresh_invites";
    /**
     * Reloads the whole list on each refresh action it receives.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            refreshList();
        }
    };

    /**
     * Sends the refresh action as a plain broadcast with no extras, so a fragment whose receiver
     * is registered reloads its list.
     */
    public static void refreshListsWithBroadcast(Context context, String keyToAvoid) {
        Intent intent = new Intent(BROADCAST_REFRESH_INVITES_ACTION);
        context.sendBroadcast(intent);
    }


    /**
     * Host activity contract; row clicks are passed here with a null terrain argument.
     */
    public interface Callbacks {
        void onItemSelected(ArrayItem wm, WorldMap.Tile[][] terrain);
    }

    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(ArrayItem wm, WorldMap.Tile[][] terrain) {
        }
    };

    /**
     * The close button is looked up with a null check, so a layout without one still works; when
     * it is present it finishes the host activity.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.invites_list, container, false);
        Button btClose = (Button) view.findViewById(R.id.btClose);
        if (btClose != null) {
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getActivity().finish();
                }
            });
        }
        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated, so each view lifetime registers and
        // unregisters once.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the checked row only when a previous state saved one.
        if (savedInstanceState != null && savedInstanceState
                .containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
        // Keeps this fragment instance across configuration changes, so arrayItems and its fields
        // stay with it.
        setRetainInstance(true);

        btInvite = (Button) view.findViewById(R.id.btInvite);
        txMode = (TextView) view.findViewById(R.id.txMode);
        txModeInfo = (TextView) view.findViewById(R.id.txModeInfo);
        // The referral ID from InvitesManager is formatted into the info text; it is ? when no
        // player is logged in.
        txModeInfo.setText(Lang.getString(R.string.invite_info, InvitesManager.getUserReferralID()));

        txLoadStatus = (TextView) view.findViewById(R.id.txLoadStatus);
        btInvite.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                InvitesManager.sendInviteEmail(getActivity());
            }
        });

        Button[] btList = new Button[]{btInvite};
        Tools.setButtonFontsAndColor(new ArrayList<>(Arrays.asList(btList)));

        ToolsForAndroid.registerReceiverExternal(getActivity(), broadcastReceiver, new IntentFilter(BROADCAST_REFRESH_INVITES_ACTION));

        // Starts the first load, which runs asynchronously while the loading text is shown.
        refreshList();
    }

    /**
     * Row model wrapping one invite; refreshList sets showInviteButton and the adapter reads it.
     */
    class ArrayItem {
        Invite invite;
        Drawable drawableBadge;
        boolean showInviteButton = false;
        public boolean isThreadRunningForIt = false;

        public ArrayItem(Invite invite) {
            this.invite = invite;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Fails at once when the host cannot receive row clicks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host so it is not kept after detach.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
        mCallbacks.onItemSelected(arrayItems.get(position), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Single choice mode lets setActivatedPosition keep one row checked.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously checked row, and any other value checks that row;
     * the value is then kept for saving.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }
        mActivatedPosition = position;
    }

    private void refreshList() {
        txLoadStatus.setVisibility(View.VISIBLE);
        txLoadStatus.setText(R.string.list_loading);

        String gUID = AccountDataHandler.getLoggedPlayerGlobalID();
        // Captured now so the callback can check that the fragment is still in the same live
        // activity.
        final Activity activity = getActivity();
        new ZTSHttp.httpGet(Defines.URL_USER_INVITES_GET_LIST + "?project=" + Defines.APP_PREFIX + "&user=" + gUID,
                new ZTSHttp.OnHttpFinishedListener() {
                    @Override
                    public void OnHttpFinished(ZTSHttp.ResponsePack response) {
                        // Skips the response if the activity was lost or replaced, is finishing,
                        // or the view is gone, because the code below updates views and the list.
                        if (activity == null || activity != getActivity() || activity.isFinishing() || getView() == null) return;

                        // Tools reports technical network errors and returns true when it has
                        // handled one.
                        if (Tools.handleNetTechnicalError(activity, response)) return;

                        String errorToShow = null;
                        if (ZTSPacket.cmpString(response.result, "OK")) {

                            try {
                                // The payload is unzipped before Gson parses it; parse errors,
                                // including a response without a list, end in the catch below.
                                InviteList invites = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(response.resultData), InviteList.class);

                                // Cleared only after parsing succeeds, so a failed response keeps
                                // the previous rows.
                                arrayItems.clear();

                                boolean canButtonInviteAppear = true;

                                for (Invite invite : invites.list) {
                                    ArrayItem arrayItem = new ArrayItem(invite);
                                    arrayItems.add(arrayItem);
                                    // Only the first EMPTY slot gets the invite button; for
                                    // statuses COLLECTED, EMPTY, EMPTY only the second item is
                                    // flagged.
                                    if (canButtonInviteAppear && arrayItem.invite.status == Invite.EInviteStatus.EMPTY) { // one empty slot can display invite button
                                        arrayItem.showInviteButton = true;
                                        canButtonInviteAppear = false;
                                    }
                                }

                                // A new adapter is set on each reload. The layout and text ids
                                // only reach the base ArrayAdapter, since getView inflates its own
                                // row layout.
                                InviteListArrayAdapter adapter = new InviteListArrayAdapter(R.layout.invites_list, android.R.id.text1, arrayItems, getActivity());
                                InviteListFragment.this.setListAdapter(adapter);


                                // With no slots, the status text stays visible and says the list
                                // is empty.
                                if (arrayItems.size() == 0) {
                                    txLoadStatus.setText(R.string.invitelist_empty);
                                } else {
                                    txLoadStatus.setVisibility(View.GONE);
                                    txLoadStatus.setText("");
                                }
                            } catch (Exception e) {
                                // The parse stack trace becomes the dialog text.
                                errorToShow = "Error parsing invitelist pack:\n\n" + Log.getStackTraceString(e);
                            }
                        } else {
                            // Any result other than OK gets the generic invalid-parameters
                            // message.
                            errorToShow = Lang.getString(R.string.general_error_invalid_params);
                        }

                        if (errorToShow != null) {
                            // The dialog has only an OK button, which closes it.
                            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(activity);
                            dialog.txtTitle.setText(R.string.ZTS_Information);
                            dialog.txtMsg.setText(errorToShow);
                            dialog.btCancel.setVisibility(View.GONE);
                            dialog.setCancelable(false);
                            dialog.btOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    dialog.cancel();
                                }
                            });
                            dialog.show();
                        }
                    }
                }).execute("");
    }
}
