/*
 * Shows the marketplace's map list and keeps it current. refreshList asks Marketplace for the list
 * in the mode held by the static paramPassingMode. In revise mode it filters the result by the
 * checked radio button, then binds a fresh adapter over arrayItems. A broadcast carrying a map key
 * redraws only that visible row. A click passes the matching ArrayItem to the host activity's
 * Callbacks. onViewCreated registers the receiver and loads the list, and onDestroyView
 * unregisters it, so the receiver only runs while the list view exists.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

import java.util.ArrayList;

public class MarketListFragment extends ListFragment {

    /**
     * Action sent by refreshListsWithBroadcast and used as the filter when the receiver is
     * registered in onViewCreated; the extra below carries the map key to look for.
     */
    public static final String BROADCAST_REFRESH_MARKT_ACTION = "com.tellevan.ageofstrategy.refresh_markt";
    public static final String EXTRA_BROADCAST_REFRESH_MARKT_MI = "MiId";
    public static final String EXTRA_LIST_TYPE = "list_type";

    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * One mode shared by every instance; the isMode helpers and refreshList read it, so it must
     * hold the wanted mode before onViewCreated triggers the first load.
     */
    public static Marketplace.EMarketListMode paramPassingMode =
            Marketplace.EMarketListMode.PUBLIC;

    /**
     * Wraps one server list entry; the constructor sets only marketMapListItem, and this class
     * never assigns mi, drawableIntroImage or isThreadRunningForIt, which keep their defaults.
     */
    class ArrayItem {
        Marketplace.MarketMapListItem marketMapListItem;
        MapIdent mi;
        Drawable drawableIntroImage;
        public boolean isThreadRunningForIt = false;

        public ArrayItem(Marketplace.MarketMapListItem _marketMapListItem) {
            marketMapListItem = _marketMapListItem;

        }
    }

    /**
     * Backing list of the adapter, cleared and refilled by refreshList; click and long-click
     * positions index straight into it, so its order must match the adapter's.
     */
    ArrayList<ArrayItem> arrayItems = new ArrayList<ArrayItem>();

    public TextView emptyText;

    public interface Callbacks {
        public void onItemSelected(MarketListFragment.ArrayItem gameItem,
                                   WorldMap.Tile[][] previewMap);
    }

    /**
     * No-op listener installed while detached, so onListItemClick never calls through a null
     * reference.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(MarketListFragment.ArrayItem gameItem,
                                   WorldMap.Tile[][] previewMap) {
        }
    };

    private Callbacks mCallbacks = sDummyCallbacks;
    private int mActivatedPosition = ListView.INVALID_POSITION;


    public static boolean isModePublic() {
        return paramPassingMode == Marketplace.EMarketListMode.PUBLIC;
    }

    public static boolean isModeRevise() {
        return paramPassingMode == Marketplace.EMarketListMode.TO_REVISE;
    }

    public static boolean isModeOwn() {
        return paramPassingMode == Marketplace.EMarketListMode.OWN;
    }


    /**
     * Reads mi.mapKey, so mi must be non-null; any registered receiver, including this fragment's
     * own, gets the key.
     */
    public static void refreshListsWithBroadcast(Context c, MapIdent mi) {
        Intent intent = new Intent( BROADCAST_REFRESH_MARKT_ACTION);
        intent.putExtra(EXTRA_BROADCAST_REFRESH_MARKT_MI, mi.mapKey);
        c.sendBroadcast(intent);
        Log.v("MARKTBroadcastReceiverRefresh","Broadcast");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        return inflater.inflate(R.layout.market_network_list, container, false);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Game.cacheLoggedUser(getActivity());

    }

    // Redraws the visible row of the map whose key came with the broadcast
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        // Only visible positions are scanned, so a map scrolled out of view is not redrawn here;
        // the row is bound again when it scrolls back in. getChildAt takes an index among visible
        // children, hence i - start: with first visible 10 and a match at 12, child 2 is rebound.
        // Passing the existing view to getView makes the adapter refill it in place. A missing key
        // or no visible match only logs.
        @Override
        public void onReceive(Context context, Intent intent) {
            Bundle extras = intent.getExtras();
            String MiId = null;
            if(extras != null ) MiId = extras.getString(EXTRA_BROADCAST_REFRESH_MARKT_MI);
            Log.v("MARKTBroadcastReceiverRefresh","REFRESHING  LIST thisgame:"+MiId);
            if(MiId != null) {
                ListView list = getListView();
                int start = list.getFirstVisiblePosition();

                for(int i=start , j=list.getLastVisiblePosition();i<=j;i++) {
                    ArrayItem sll = (ArrayItem) list.getItemAtPosition(i);
                    Log.v("MARKTBroadcastReceiverRefresh","REFRESHING  LIST, row refresh, position check:"+sll.marketMapListItem.mapKey);
                    if (ZTSPacket.cmpString(MiId, sll.marketMapListItem.mapKey)) {
                        View v = list.getChildAt(i - start);
                        list.getAdapter().getView(i, v, list);
                        return;
                    }
                }
                Log.v("MARKTBroadcastReceiverRefresh","NOTFOUND - request FULL refresh!");
            }
        }

    };

    @Override
    public void onDestroyView() {
        // Pairs with the registration in onViewCreated; the receiver calls getListView, so it must
        // not outlive the view.
        getActivity().unregisterReceiver(broadcastReceiver);
        super.onDestroyView();
    }

    /**
     * Assigned in onViewCreated and read by the revise-mode filter in refreshList, so refreshList
     * must not run before they are found.
     */
    RadioButton rbNew,rbDl,rbBad;

    /**
     * The callback rebuilds arrayItems and installs a new adapter each time instead of notifying
     * the old one.
     */
    private void refreshList() {
        Marketplace.queryMarketMapList(getActivity(), new Marketplace.OnLoadFromServerFinishedListener() {

            @Override
            public void OnLoadFromServerFinished(final Marketplace.MarketMapList result) {
                 arrayItems.clear();

                // Revise mode keeps an entry per checked button: Bad keeps FIXABLE, New keeps NEW
                // maps with no local copy, Dl keeps NEW maps already stored. For example, a NEW
                // map with a local list id passes only under Dl. The other modes keep every entry.
                for (int i = 0; i < result.marketMapListItem.length; i++){
                    boolean allowed = false;
                    if (isModeRevise()) {

                        // A map counts as downloaded when Maps finds a local list id for its key.
                        boolean alreadyDownloaded = Maps.getMapListIDOfMapKey(getActivity(), result.marketMapListItem[i].mapKey) != null;


                        if (rbBad.isChecked()) {
                            if (ZTSPacket.cmpString(result.marketMapListItem[i].mupStatus, "FIXABLE")) {
                                allowed = true;
                            }
                        }
                        if (rbNew.isChecked()) {
                            if (ZTSPacket.cmpString(result.marketMapListItem[i].mupStatus, "NEW")) {
                                if (!alreadyDownloaded) allowed = true;
                            }
                        }
                        if (rbDl.isChecked()) {
                            if (ZTSPacket.cmpString(result.marketMapListItem[i].mupStatus, "NEW")) {
                                if (alreadyDownloaded) allowed = true;
                            }
                        }
                    } else {
                        allowed = true;
                    }

                    if (allowed) {
                        arrayItems.add(new ArrayItem(result.marketMapListItem[i]));
                    }

                }

                // An empty filtered result gets an information dialog with only an OK button, but
                // the adapter is still set below, so the list becomes empty too.
                if(arrayItems.size()==0) {

                    final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    artDialog.txtTitle.setText(R.string.ZTS_Information);
                    artDialog.txtMsg.setText(R.string.market_list_emptytext);
                    artDialog.btCancel.setVisibility(View.GONE);
                    artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            artDialog.cancel();
                        }
                    });

                    artDialog.show();

                }


                MarketListArrayAdapter marketListArrayAdapter = new MarketListArrayAdapter(MarketListFragment.this,
                        R.layout.network_games_item, android.R.id.text1,
                        arrayItems);
                setListAdapter(marketListArrayAdapter);
            }
        }, paramPassingMode);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Restores the checked row saved by onSaveInstanceState.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }

        // Created in code and set as the list's empty view with the searching message.
        emptyText = new TextView(getActivity());
        getListView().setEmptyView(emptyText);
        emptyText.setText(R.string.network_list_emptytext_searching);


        // Keeps this instance across configuration changes, so arrayItems and the mode-filtered
        // state survive an activity restart.
        setRetainInstance(true);


        RadioGroup rg = (RadioGroup) view.findViewById(R.id.rbGroup);
        // Any change of the checked button reloads the list from the server with the new filter.
        rg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                refreshList();
            }
        });


        rbNew = (RadioButton) view.findViewById(R.id.rbNew);
        rbDl = (RadioButton) view.findViewById(R.id.rbDl);
        rbBad = (RadioButton) view.findViewById(R.id.rbBad);

        // The filter buttons matter only in revise mode, so the group is hidden otherwise.
        rg.setVisibility(isModeRevise()?View.VISIBLE:View.GONE);

        refreshList();

        // Registered after the list view exists because onReceive reads it.
        ToolsForAndroid.registerReceiverExternal(getActivity(),broadcastReceiver, new IntentFilter(BROADCAST_REFRESH_MARKT_ACTION));
        
        ListView listView = getListView();
        // Builds a menu whose only entry, Revise map, is added for market moderators; for other
        // users the item list is empty. Position is final so the Runnable can use it later to pick
        // the entry from arrayItems.
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, final int position, long l) {
                ArrayList<ZTSAlertDialogItems.Item> itA = new ArrayList<ZTSAlertDialogItems.Item>();

                if(AccountFragment.isUserTesterMarketModerator()){
                    itA.add(new ZTSAlertDialogItems.Item("Revise map", new Runnable() {
                        @Override
                        public void run() {

                            ArrayItem al = arrayItems.get(position);

                            Marketplace.marketChatClick(getActivity(), al.marketMapListItem.reviseMupId, al.marketMapListItem.mapKey, null);
                        }
                    }));
                }

                final ZTSAlertDialogItems adil = new ZTSAlertDialogItems(itA);

                ContextWrapper ctw = VisualPack.ArtDialog.getContextForAlertDialogToBeArt(getActivity());

                AlertDialog.Builder builder = new AlertDialog.Builder(ctw);
                builder.setItems(adil.getNameList(), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, int which) {
                        adil.run(which);
                    }
                });
                builder.setTitle(R.string.ZTS_Select);

                VisualPack.ArtDialog.makeAlertDialogToBeArt(builder.show());

                return true;
            }
        });
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The host activity must implement Callbacks; otherwise attaching fails at once.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the activity so later clicks go to the no-op listener.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);

        // The preview map is always passed as null from here; position maps to arrayItems because
        // the adapter was built from that list.
        mCallbacks.onItemSelected(arrayItems.get(position), null);

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real selection is saved, so a restore without the key leaves nothing checked.
        if (mActivatedPosition != ListView.INVALID_POSITION) {

            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    public void setActivateOnItemClick(boolean activateOnItemClick) {

        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously stored row; any other value checks the new one. In
     * both cases it is then remembered for saving.
     */
    private void setActivatedPosition(int position) {

        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }
}
