/*
 * Shows the logged-in player's friends, banned players or pending friend requests, fetched from
 * the server as zipped JSON. The mode buttons call switchMode, which stores the type in the static
 * listType, relabels the header through setForMode and refetches through refreshList. A
 * BROADCAST_REFRESH_FRIENDS_ACTION broadcast, sent after a successful change in FriendsManager,
 * also refetches. refreshList refills arrayItems and installs a new FriendsListArrayAdapter over
 * it. Row clicks pass the matching ArrayItem to the host activity's Callbacks. setForMode and
 * refreshList write to the header and status views, so onViewCreated finds those views before
 * calling either.
 */
package com.tellevan.strategylibrary.account.friends;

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
import android.widget.EditText;
import android.widget.ImageButton;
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
import com.tellevan.strategylibrary.player.PlayerProfileFragment;

import java.util.ArrayList;

/**
 * A list fragment representing a list of friends.
 * <p>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class FriendsListFragment extends ListFragment {

    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";

    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks	mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    ImageButton btFriends,btBan,btAsk;

    TextView txLoadStatus, txMode, txModeInfo;
    /**
     * This is static, so the selected mode is shared by every instance and survives recreation of
     * the fragment. refreshList sends it as ftype through toString; for example, BAN gives
     * &ftype=BAN.
     */
    public static FriendsManager.EListType listType = FriendsManager.EListType.FRIEND;
    /**
     * Backing list for both the adapter and onListItemClick. refreshList clears and refills this
     * same object rather than replacing it.
     */
    ArrayList<ArrayItem>	arrayItems = new ArrayList<ArrayItem>();

	/**
	 * The action the receiver registered in onViewCreated listens for. That receiver only logs the
	 * player ID extra.
	 */
	public static final String	BROADCAST_REFRESH_FRIENDS_ACTION="com.tellevan.ageofstrategy.refresh_friends";
	public static final String	EXTRA_BROADCAST_REFRESH_FRIENDS_ACTION_PLAYER_ID ="PlayerID";

	private void switchMode(FriendsManager.EListType type)
	{
		// listType must be set first, because setForMode and refreshList both read it.
		listType = type;
		setForMode();
		refreshList();

	}
	/**
	 * Sends a broadcast that makes each FriendsListFragment with a registered receiver reload its
	 * current list. playerID does not choose a list; it is only logged when the broadcast is
	 * received.
	 */
	public static void refreshListsWithBroadcast(Context context, String playerID)
	{
        Intent broadcastIntent = new Intent();

        broadcastIntent.setAction(BROADCAST_REFRESH_FRIENDS_ACTION);
		broadcastIntent.putExtra(EXTRA_BROADCAST_REFRESH_FRIENDS_ACTION_PLAYER_ID, playerID);
        context.sendBroadcast(broadcastIntent);

        Log.v("refreshListsWithBroadcast", "Broadcast for::"+playerID);
		}
	@Override
	public View onCreateView(final LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)  { 
		View v = inflater.inflate(R.layout.friends_list, container, false);
		
		Button btClose = (Button)v.findViewById(R.id.btClose);
		// The close button may be absent from the layout. When it is present, it finishes the
		// hosting activity.
		if (btClose!=null) btClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getActivity().finish();				
				}
			});
		return v;
		}
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		}

	@Override
	public void onDestroyView() {
		// Undoes the registration made at the end of onViewCreated, so a destroyed view stops
		// reacting to refresh broadcasts.
		getActivity().unregisterReceiver(broadcastReceiver);

		super.onDestroyView();
		}
	
	


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Restores the checked row that onSaveInstanceState stored, if one was stored.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}
		// Keeps this fragment instance, and with it arrayItems, across configuration changes; only
		// the views are rebuilt here.
		setRetainInstance(true);

		btFriends = (ImageButton) view.findViewById(R.id.btFriends);
		btBan = (ImageButton) view.findViewById(R.id.btBan);
		btAsk = (ImageButton) view.findViewById(R.id.btAsk);
		ImageButton	btSearchUser =(ImageButton) view.findViewById(R.id.btSearchUser);
		
		Tools.setButtonImage(getActivity(), btBan, Defines.IMG_IC_FRIENDS_BAN);
		Tools.setButtonImage(getActivity(), btAsk, Defines.IMG_IC_FRIENDS_ASK);
		Tools.setButtonImage(getActivity(), btFriends, Defines.IMG_IC_FRIENDS_FRIEND);
		Tools.setButtonImage(btSearchUser, getActivity().getResources().getDrawable(R.drawable.ic_action_search));


        txMode = (TextView)view.findViewById(R.id.txMode);
        txModeInfo = (TextView)view.findViewById(R.id.txModeInfo);
        txLoadStatus = (TextView)view.findViewById(R.id.txLoadStatus);

		// Needs txMode and txModeInfo, which are found just above; calling it any earlier would
		// hit null views.
		setForMode();

		btBan.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchMode(FriendsManager.EListType.BAN);
			}
		});
		btFriends.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchMode(FriendsManager.EListType.FRIEND);
			}
		});
		btAsk.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				switchMode(FriendsManager.EListType.TOBEFRIEND);
			}
		});

        Tools.setButtonOrTextFontAndColor(txMode);

		btSearchUser.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				onClickSearch();
			}
		});
		
		
		
		// Registered after the views are bound, because a broadcast runs refreshList, which writes
		// to txLoadStatus. The first load follows immediately.
		ToolsForAndroid.registerReceiverExternal(getActivity(), broadcastReceiver, new IntentFilter(BROADCAST_REFRESH_FRIENDS_ACTION));
		refreshList();
		}
	
	
	/**
	 * Opens a dialog with a text field. OK opens the profile of the typed player name; an empty
	 * name does nothing.
	 */
	private void onClickSearch()
	{

	 	   
		   VisualPack.ArtDialog	d = VisualPack.ArtDialog.makeArtDialog(getActivity());
		   d.txtTitle.setText(Tools.tx("friends_friend_find"));
		   d.txtMsg.setText("");
		   
		   final EditText	ed = new EditText(getActivity());
		   d.llInject.addView(ed);
		   ed.setText("");
		   d.btOK.setText(Lang.getString(R.string.friendslist_dlg_search));
		   d.btOK.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) { 			
				String name = ed.getText().toString(); 
				if (Tools.isStrEmpty(name)==false) PlayerProfileFragment.showMe(getActivity(), name,null,null);
				}
			});
		   d.show();  
		
		}
	/**
	 * Sets the header title and info text for listType. NONE matches no case and leaves the
	 * previous text in place.
	 */
	private void setForMode() {
		switch (listType) {
		case FRIEND:
            txMode.setText(R.string.friendslist_title_friends);
            txModeInfo.setText(R.string.friendslist_info_friends);
			break;
		case BAN:
            txMode.setText(R.string.friendslist_title_banneds);
            txModeInfo.setText(R.string.friendslist_info_banneds);
			break;
		case TOBEFRIEND:
            txMode.setText(R.string.friendslist_title_ask);
            txModeInfo.setText(R.string.friendslist_info_ask);
			break;

		default:
			break;
		}

        }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException(
                    "Activity must implement fragment's callbacks.");
        }

        // From here on, row clicks reach the host activity instead of the no-op sDummyCallbacks.
        mCallbacks = (Callbacks) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);

        // position indexes arrayItems directly, which works because the adapter is built over that
        // same list. No world tiles are passed.
        mCallbacks.onItemSelected(arrayItems.get(position),null);
    }

	@Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a real checked position is stored, so onViewCreated restores nothing for
        // INVALID_POSITION.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
    	getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the row that was checked before, and any other value checks that
     * row. In both cases the value is stored for onSaveInstanceState.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(ArrayItem arrayItem, WorldMap.Tile[][] worldTiles);
    }

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(ArrayItem arrayItem, WorldMap.Tile[][] worldTiles) {
        }
    };



    /**
     * Row model wrapping one NetFriend parsed from the server reply; the adapter reads only
     * friend.
     */
    class ArrayItem {


    	public ArrayItem(NetFriend f)
    	{
    		this.friend = f;
    	}

    	Drawable 	drawableBadge;
    	NetFriend	friend;
		public boolean isThreadRunningForIt=false;
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        //Called when the BroadcastReceiver gets an Intent it's registered to receive
        @Override
        public void onReceive(Context context, Intent intent) {
			Bundle bundle = intent.getExtras();
			String	playerID;
			// A broadcast without extras still triggers a reload. The ID is only logged, and the
			// current listType is reloaded in every case.
			if (bundle!=null) playerID = bundle.getString(FriendsListFragment.EXTRA_BROADCAST_REFRESH_FRIENDS_ACTION_PLAYER_ID);
			else playerID = null;
				Log.v("refreshListsWithBroadcast", "REFRESHING  LIST player:"+playerID);
			refreshList();
        	}
    	};

    private void refreshList()
    {

	   	// The loading text stays visible until a successful parse, so a network error that is
	   	// handled below leaves it showing.
	   	txLoadStatus.setVisibility(View.VISIBLE);
	   	txLoadStatus.setText(R.string.list_loading);
	   	String	cploID = AccountDataHandler.getLoggedPlayerGlobalID();


		final Activity	activity = getActivity();
			
		
		// For example, with listType TOBEFRIEND the query ends in &ftype=TOBEFRIEND. us is the
		// logged player's global ID and project is the app prefix.
		ZTSHttp.httpGet	getForm  = new ZTSHttp.httpGet(Defines.URL_USER_FRIEND_GET_LIST+"?project="+Defines.APP_PREFIX+"&us="+cploID+
				"&ftype="+listType.toString(),new ZTSHttp.OnHttpFinishedListener() {
			
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
				// A technical network failure is handled by the shared helper, and the callback
				// stops here.
				if (Tools.handleNetTechnicalError(activity,pack)) return;

				String	msg = null;

				if (ZTSPacket.cmpString(pack.result,"OK")) {
					// Preset so that any exception from unzipping, parsing or a missing friends
					// array is reported with this text. msg is cleared only after the list has
					// been installed.
					msg = "Error parsing friendslist pack";


					try {
						String	jsonPack = ZTSPacket.Serializing.getStringUnzipped(pack.resultData);

		        		Gson gson = new Gson();
		        		NetFriendsList	netFriends = gson.fromJson(jsonPack, NetFriendsList.class);
		        		
	
		        		arrayItems.clear();
		        		for(NetFriend nf : netFriends.friends)
		        			arrayItems.add(new ArrayItem(nf));
		        		
		        		
		        		// A new adapter is made over the refilled list on each load. Rows are
		        		// inflated by the adapter's getView, not from the layout passed here.
		        		FriendsListArrayAdapter dataAdapter = new FriendsListArrayAdapter(R.layout.friends_list, android.R.id.text1, arrayItems);
		        		setListAdapter(dataAdapter);
		        		// An empty result keeps the status line visible with the empty-list text
		        		// instead of hiding it.
		        		if (arrayItems.size()==0) txLoadStatus.setText(R.string.friendslist_empty);
		        		else {
		        			txLoadStatus.setVisibility(View.GONE);
		        			txLoadStatus.setText("");
		        			}
						msg = null;
						}
					catch (Exception e) {
					
						}

					
				}
				else msg = Lang.getString(R.string.friends_friend_error_params);
				// Any remaining message is shown in a non-cancelable dialog that only its OK
				// button closes.
				if (msg!=null) {

              VisualPack.ArtDialog d = VisualPack.ArtDialog.makeArtDialog(activity);
              d.txtTitle.setText(R.string.ZTS_Information);
              d.txtMsg.setText(msg);
              d.btCancel.setVisibility(View.GONE);
              d.setCancelable(false);
              d.btOK.setOnClickListener(new View.OnClickListener() {

                  @Override
                  public void onClick(View v) {
                      d.cancel();

                  }
                  });
              d.show();
					}
			}
		});
		getForm.execute("");
		
		
		
	
    	}
}
