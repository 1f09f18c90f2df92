/*
 * Shows a list of network games for the current player: it fetches their global game IDs from the
 * game-list server, turns them into list rows, and puts local game templates at the top.
 * onViewCreated starts the fetch through loadGameList, whose listener passes the decoded result to
 * processResultingArrays. That method filters the IDs, rebuilds arrayItems and calls refreshList
 * to attach a fresh adapter. A broadcast receiver re-binds a single visible row when a refresh
 * broadcast names its game. LoadGameListAsyncTask is a second fetch path that reads the same
 * endpoint directly, reports failures in a dialog, and then feeds the same processing.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSAlertDialogItems.Item;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Game.EGameStatus;
import com.tellevan.strategylibrary.GameForm.MapCreateParam;
import com.tellevan.strategylibrary.LocalSaveManager.ESaveGameOptions;
import com.tellevan.strategylibrary.PredefMapsFragment.EListType;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.TemplatesManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A list fragment showing network games.
 * <p/>
 * Activities containing this fragment MUST implement the {@link Callbacks}
 * interface.
 */
public class NetworkGamesFragment extends ListFragment {

	/**
	 * Intent extra that carries an EListType; it is set to MAPS when the user is sent to create a
	 * game.
	 */
	public static final String EXTRA_LIST_TYPE = "list_type";
	public static final String EXTRA_BROADCAST_REFRESH_NETW_ACTION_GAME_ID = "GameID";
	/**
	 * Action used both to send and to receive row refresh broadcasts, so every sender and the
	 * receiver registered in onViewCreated must use this exact string.
	 */
	public static final String BROADCAST_REFRESH_NETW_ACTION = "com.tellevan.ageofstrategy.refresh_netw";

	/**
	 * Outcome of a list fetch; every value except OK makes the async task show a message dialog
	 * instead of rows.
	 */
	enum ENetGameListResult {
		OK, 
		NO_NETWORK, 
		CONNECT_PROBLEM, 
		JSON_PROBLEM,
		NO_GAMES_FOUND
	}
	
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
	/**
	 * Receives the decoded list once the HTTP fetch succeeds; it is not called on failure.
	 */
	static public interface OnLoadGameListFinishedListener {
		void OnLoadGameListFinished(NetworkGamesFragment.NetGameListResult result);
	}
    
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;

    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;

    /**
     * A callback interface that all activities containing this fragment must
     * implement. This mechanism allows activities to be notified of item
     * selections.
     */
    public interface Callbacks {
    	public void onItemSelected(ArrayItem ai, WorldMap.Tile [][] tiles);
    }
    
    /**
     * Gson fills this from the server payload in loadGameList; gameGlobalIDs stays null on a
     * connection failure in the async task.
     */
    static class NetGameListResult {
    	ENetGameListResult result;
    	String [] gameGlobalIDs;
	}
    
    
    /**
     * One list row: either a template (isTemplate with templatePack) or a network game identified
     * by gameGlobalID. The other fields are filled later by the adapter or by other code.
     */
    class ArrayItem {
    	Game game;
    	String gameGlobalID;
    	boolean isTemplate=false;
    	GameForm.MapCreateParam templatePack;
    	Game.EGameStatus status;
    	LocalSaveManager.NetGameResult netGameResult;
    	int downloadedGameVersion;
    	public boolean isThreadRunningForIt=false;
    	int waitForNextTurnInMinutes;
    	Drawable drawableIntroImage;
    	
        /**
         * Template rows carry no game ID, so the long-click menu and the broadcast matching skip
         * them.
         */
        public ArrayItem(GameForm.MapCreateParam pack) {
        	super();
			this.isTemplate = true;
			this.templatePack = pack;
		}

        public ArrayItem(String gameGlobalID) {
        	super();
        	this.gameGlobalID = gameGlobalID;
		}
    	
    }
    
    /**
     * Backing list for the adapter; row positions in the ListView index straight into it, with
     * template rows first.
     */
    ArrayList<ArrayItem> arrayItems = new ArrayList<ArrayItem>();
	/**
	 * Static, so every instance and the async task share one list type; it must be set before the
	 * view is created, because layout choice and the request depend on it.
	 */
	public static EListType listType = EListType.NETWORK_JOIN;
	/**
	 * Sends a refresh request for one game; a receiving fragment updates the row only if that game
	 * is visible on screen.
	 */
	public static void refreshListsWithBroadcast(Context cntx, String gameID) {
		Intent intent = new Intent(BROADCAST_REFRESH_NETW_ACTION);
		intent.putExtra(EXTRA_BROADCAST_REFRESH_NETW_ACTION_GAME_ID, gameID);
		cntx.sendBroadcast(intent);
		Log.v("NETBroadcastRVRefresh", "Broadcast for::" + gameID);
	}
    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(ArrayItem ai, WorldMap.Tile [][] tiles) {
		}
    };

	/**
	 * Weak, so a retained fragment does not keep a finished task alive.
	 */
	private WeakReference<LoadGameListAsyncTask> asyncTaskWeakRef;
	/**
	 * Empty view of the list; its text first says "searching" and is later replaced by the error
	 * message for the result.
	 */
	public TextView emptyText;
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver()
    {  
         @Override  
         public void onReceive(Context context, Intent intent) {  
             Bundle extras = intent.getExtras();
             String thisgameID = null;
             
             if (extras != null) {
            	 thisgameID = extras.getString(NetworkGamesFragment.EXTRA_BROADCAST_REFRESH_NETW_ACTION_GAME_ID);
             }
             	
            

             Log.v("NETBroadcastRVRefresh", "REFRESHING  LIST thisgame:" + thisgameID );

             // Broadcasts without a game ID are only logged.
             if (thisgameID != null) {
	             ListView lv = getListView();
	             
	             int firstVis = lv.getFirstVisiblePosition();
	             int lastVis = lv.getLastVisiblePosition();
	             
	     		 // Only visible rows are scanned, because only those have child views that can be
	     		 // re-bound in place.
	     		 for (int i = firstVis; i <= lastVis; i++) {
	     			 ArrayItem ai = (ArrayItem) lv.getItemAtPosition(i);
	                  Log.v("NETBroadcastRVRefresh", "REFRESHING  LIST, row refresh, position check:" + ai.gameGlobalID);
	     			  if (ZTSPacket.cmpString(thisgameID, ai.gameGlobalID)) {
		     	              // Converts the adapter position to a child index; for example, with
		     	              // firstVis 5 and a match at 7, child 2 is re-bound.
		     	              int position = i-firstVis;
		     	              View view = lv.getChildAt(position);
		     	              // Re-runs the adapter binding on the existing row view so that it
		     	              // shows new data without rebuilding the whole adapter.
		     	              lv.getAdapter().getView(i, view, lv);
	     				 return;
	     			  }
	     		 }
                 Log.v("NETBroadcastRVRefresh", "NOTFOUND - request FULL refresh!");

             }
         }  
    };

 	
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public NetworkGamesFragment() {
    }

    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view;
		// The join list uses a layout with chat; the other list types use the generic list layout.
		if (listType == EListType.NETWORK_JOIN) 
			view = inflater.inflate(R.layout.network_list_with_chat, container, false);
		else 
			view = inflater.inflate(R.layout.any_list, container, false);

		// The close button is optional, so the null check lets layouts without it work.
		Button btcancel = (Button) view.findViewById(R.id.btClose);
		if (btcancel != null)
			btcancel.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		return view;
	}
 	   

    
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Caches the logged-in user before the user ID is read for the request URL.
    	Game.cacheLoggedUser(getActivity());
     }

	
	
	/**
	 * Pairs with the registration at the end of onViewCreated; the receiver is registered again
	 * each time the view is recreated.
	 */
	public void onDestroyView() {
        if (broadcastReceiver != null)
           	getActivity().unregisterReceiver(this.broadcastReceiver);
        super.onDestroyView();
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

        // Restore the previously serialized activated item position.
        if (savedInstanceState != null
                && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
        }
		
       	// Created before the fetch starts so that the "searching" text shows while the request is
       	// pending.
       	emptyText = new TextView(getActivity());
        getListView().setEmptyView(emptyText);
        emptyText.setText(R.string.network_list_emptytext_searching);
        // Keeps this instance, including arrayItems, across configuration changes.
        this.setRetainInstance(true);
        // Passes false for isResultEmpty, so processResultingArrays always runs the ID filter on
        // this path.
        loadGameList(getActivity(), listType, new OnLoadGameListFinishedListener() {
				@Override
				public void OnLoadGameListFinished(
						NetworkGamesFragment.NetGameListResult result) {
					processResultingArrays(result, false, NetworkGamesFragment.this);
				}
		});
        

        // Registered after the list view exists, because the receiver calls getListView.
        ToolsForAndroid.registerReceiverExternal(getActivity(), this.broadcastReceiver, new IntentFilter(NetworkGamesFragment.BROADCAST_REFRESH_NETW_ACTION));
 	}
 	
    /**
     * Fails fast when the host activity cannot receive selections; onDetach swaps back to the
     * no-op callbacks.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Activities containing this fragment must implement its callbacks.
        if (!(activity instanceof Callbacks)) {
            throw new IllegalStateException("Activity must implement fragment's callbacks.");
        }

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
        // The ListView position maps one-to-one onto arrayItems, template rows included; the tile
        // array is passed as null here.
        mCallbacks.onItemSelected(arrayItems.get(position), null);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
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
        getListView().setChoiceMode(activateOnItemClick
                ? ListView.CHOICE_MODE_SINGLE
                : ListView.CHOICE_MODE_NONE);
    }

    /**
     * INVALID_POSITION unchecks the previously activated row; any other value checks the new one.
     * Either way the value is stored for onSaveInstanceState.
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
     * Starts the direct-HTTP fetch and keeps only a weak handle to it.
     */
    private void startNewAsyncTask() {
    	LoadGameListAsyncTask newTask = new LoadGameListAsyncTask(this);
        asyncTaskWeakRef = new WeakReference<>(newTask);
        newTask.execute();

    }

    /**
     * Static with a weak reference to the fragment, so a background fetch cannot hold a destroyed
     * fragment or activity in memory.
     */
    private static class LoadGameListAsyncTask extends AsyncTask<Void, Void, NetGameListResult> {

        private WeakReference<NetworkGamesFragment> fragmentWeakRef;

        private LoadGameListAsyncTask(NetworkGamesFragment context) {
            this.fragmentWeakRef = new WeakReference<>(context);
        }

		/**
		 * Returns null when the fragment has been collected, is detached, or its activity is
		 * finishing or destroyed; callers treat null as "abandon quietly".
		 */
		private FragmentActivity getSafeFragmentActivity() {
			if (fragmentWeakRef == null) return null;
			NetworkGamesFragment hf = fragmentWeakRef.get();
			if (hf == null) return null;
			FragmentActivity fa = hf.getActivity();
			if (fa == null)  return null;
			if (fa.isFinishing())  return null;
			if (fa.isDestroyed())  return null;
			return fa;
		}

        /**
         * A null return means the fragment went away; onPostExecute ignores null results.
         */
        @Override
        protected NetGameListResult doInBackground(Void... params) {
        	
        	FragmentActivity act = getSafeFragmentActivity();
            if (act == null) {
                return null;
            }
            
        	NetworkGamesFragment.NetGameListResult rs = new NetworkGamesFragment.NetGameListResult();

        	boolean isOK = ZTSPacket.isInternetConnected(act, false);
        	if (!isOK) {
        		rs.result = ENetGameListResult.NO_NETWORK;
        		return rs;
        	}
            // If encoding fails the ID is null, and string concatenation then puts the text "null"
            // into the query.
            String globalPlayerId = "";
            try {
            	globalPlayerId = URLEncoder.encode(AccountDataHandler.getLoggedPlayerGlobalID(), "UTF-8");
            } catch (UnsupportedEncodingException e) {
    			globalPlayerId = null;
    			e.printStackTrace();
    		}
    	
    		// connect
    		HttpURLConnection urlConnection = null;
    		BufferedReader reader=null;

    		StringBuilder sb = new StringBuilder();

    		try {

    			// Same query as loadGameList: project prefix, list type name and the URL-encoded
    			// player ID.
    			URL url = new URL(ZTSHttp.safeHttpsUrl(Defines.URL_GET_NETWORK_GAME_LIST) + "?project="+ Defines.APP_PREFIX +"&listtype="+listType.name()+"&user=" + globalPlayerId);

    			urlConnection = (HttpURLConnection) url.openConnection();
    			urlConnection.setRequestMethod("GET");
    			urlConnection.setDoOutput(false);
    			// Only the connect timeout is set; a read timeout or other IO failure is caught
    			// below as CONNECT_PROBLEM.
    			urlConnection.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);

    			urlConnection.connect();
    			// Read the input stream into a String
    			InputStream inputStream = urlConnection.getInputStream();

    			reader = new BufferedReader(new InputStreamReader(
    					inputStream));
    			String line = "";
    			while ((line = reader.readLine()) != null) {
    				sb.append(line);
    			}
    			// The body is wrapped in brackets so that one object, or several concatenated
    			// objects, parse as a JSON array; an empty body becomes "[]".
    			String strJSON = '[' + sb.toString() + ']';
    			
    			JSONArray jsonObjectFromReturning;
    			try {
    				jsonObjectFromReturning = new JSONArray(strJSON);
    				JSONObject json;
    				
    				final int countLiczbaObiektow = jsonObjectFromReturning.length();
    				json = new JSONObject();
    				// Starts empty so that an empty array leads to NO_GAMES_FOUND rather than
    				// null.
    				rs.gameGlobalIDs=new String[0];
    				
    				for (int i = 0; i < countLiczbaObiektow; i++) {
    					json = jsonObjectFromReturning.getJSONObject(i);
    					// Each object holds a "size" count and the IDs under keys "0" to size-1.
    					// For example, {"size":"2","0":"a","1":"b"} gives ["a","b"]. A later
    					// object replaces the IDs from an earlier one.
    					int cnt=Integer.valueOf(json.getString("size"));

    					rs.gameGlobalIDs=new String[cnt];
    					Log.v("NET_GAMELIST","cnt:"+cnt);
    					for (int e=0;e<cnt;e++)
    					{
    						String data = json.getString(String.valueOf(e));
    						Log.v("NET_GAMELIST","data:"+data);
    						rs.gameGlobalIDs[e]=data;
    					}
    				}
    				
    				
	                // A non-numeric "size" throws NumberFormatException, which is not one of the
	                // caught exceptions.
	                if (rs.gameGlobalIDs.length > 0) {
	                	rs.result = ENetGameListResult.OK;
	                } else {
	                	rs.result = ENetGameListResult.NO_GAMES_FOUND;
	                }
    			
    			} catch (JSONException ex) {
    				rs.result = ENetGameListResult.JSON_PROBLEM;
    				ex.printStackTrace();
    			}

    		} catch (SocketTimeoutException ex) {
    			rs.result = ENetGameListResult.CONNECT_PROBLEM;
    			ex.printStackTrace();
    		} catch (IOException ex) {
    			rs.result = ENetGameListResult.CONNECT_PROBLEM;
    			ex.printStackTrace();
    		} finally {
    			// Closes the reader before disconnecting; failures while closing are ignored so
    			// that rs is still returned.
    			if (reader != null) {
    				try {
    					reader.close();
    				} catch (final IOException e) {
    				}
    			}
    			if (urlConnection != null) {
    				try {
	                    urlConnection.disconnect();
                    } catch (Exception e) {
	                }
    			}
    		}
    		return rs;        
        }
        
        

        /**
         * Runs on the UI thread; it returns early if the fragment or its activity has gone.
         */
        @Override
        protected void onPostExecute(NetGameListResult result) {
            super.onPostExecute(result);
            
            if (fragmentWeakRef==null)
            	return;
            
            final NetworkGamesFragment hf = fragmentWeakRef.get();
            if (hf==null)
            	return;
            
            
			final Context context = hf.getActivity();
			// A null result means doInBackground found no safe activity.
			if ((context == null) || (result == null))
				return;
	            
			int mResId = 0;
			boolean makeArt = true;
	        switch (result.result) {
                case NO_NETWORK:
	        		mResId = R.string.network_list_emptytext_no_network;
	        		break;
                case CONNECT_PROBLEM:
	        		mResId = R.string.network_list_emptytext_server_down;
	        		break;
                case JSON_PROBLEM:
	        		mResId = R.string.network_list_emptytext_server_json_error;
	        		break;
                case NO_GAMES_FOUND:
	        		mResId = R.string.network_list_emptytext_notfound;
	        		break;
	        }
	        // Only OK leaves mResId at 0, so every failure result shows the dialog and marks the
	        // result as empty.
	        if (mResId == 0) {
	        	makeArt = false;
	        }
	        
	        
	        NetworkGamesFragment hf2 = fragmentWeakRef.get();
	        FragmentActivity cnx = hf2!=null?hf2.getActivity():null; // weak ref can became null even between above if (checknull)
	        
			// The dialog sets the empty text to the same message and offers a button that opens
			// the map picker for creating a game.
			if (makeArt) {
				if (cnx != null) {
					final ArtDialog d = ArtDialog.makeArtDialog(cnx);
					hf2.emptyText.setText(mResId);
					d.txtTitle.setText(R.string.ZTS_Information);
					d.txtMsg.setText(mResId);
					d.btOK.setVisibility(View.GONE);
					d.btNeutral.setText(R.string.network_list_emptytext_create_game);
					d.btNeutral.setVisibility(View.VISIBLE);
					d.btNeutral.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							Intent intent = new Intent(context, PredefMapsActivity.class);
							intent.putExtra(NetworkGamesFragment.EXTRA_LIST_TYPE, EListType.MAPS);
							intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
							context.startActivity(intent);
						}
					});
					d.show();
				}
			}
		
            // For a failure, makeArt is true, so processResultingArrays skips filtering and only
            // clears the list; gameGlobalIDs, which may be null, is never read.
            if (hf2!=null) {
            	processResultingArrays(result, makeArt, hf2);
            }
		}
    }

	/**
	 * Rebuilds arrayItems from a fetch result. When isResultEmpty is true, the list is only
	 * cleared and redrawn.
	 */
	private static void processResultingArrays(NetworkGamesFragment.NetGameListResult result, boolean isResultEmpty, NetworkGamesFragment fragment) {
		Activity act = fragment.getActivity();
		String clipBoardText = null;
		// Admins get their clipboard text read so that a pasted game ID can be moved to the top of
		// the list; for others it stays null.
		if (AccountFragment.isUserAdmin()) {
			try {
				clipBoardText= String.valueOf(((ClipboardManager) fragment.getActivity().getSystemService(
				        Context.CLIPBOARD_SERVICE)).getText());
			} catch (Exception e) {
				clipBoardText=null;
			}
		}
		
		// Cleared on every call, so repeated fetches never stack rows.
		fragment.arrayItems.clear();

		
		if (!isResultEmpty) {
			ArrayList<String> globalIDs = NetworkGamesFragment.processResultFilterOutLocalOnesStringArray(result, listType, clipBoardText);
			for (String globalID : globalIDs) {
				fragment.arrayItems.add(fragment.new ArrayItem(globalID));
			}
			
			// An own-games list that is empty after filtering resets the "has not downloaded game"
			// preference to "N" and tells the user there are no games.
			if ((listType == EListType.NETWORK_OWN) ||(listType == EListType.NETWORK_OWN_ACTIVE)) {
				if ((fragment.arrayItems.size() == 0) && (act != null)) {
					Prefs.setString(act, SettingsFragment.PREF_KEY_CACHE_HAS_NOT_DOWNLOADED_GAME, "N");
					final ArtDialog d = ArtDialog.makeArtDialog(act);
					d.txtTitle.setText(R.string.ZTS_Information);
					d.txtMsg.setText(R.string.network_list_emptytext_own_games_empty);
					d.btCancel.setVisibility(View.GONE);
					d.btOK.setOnClickListener(new View.OnClickListener() {
						public void onClick(View arg0) {
							d.cancel();
						}
					});

					d.show();
				}
			}
			

		}
		
		//redraw
		if (fragment.getActivity() != null)
			fragment.refreshList();

	}
	
	
	/**
	 * For own lists it keeps only IDs not already in the local save list. For other lists it keeps
	 * every ID in server order, and an ID equal to the clipboard text is also inserted at index 0.
	 */
	public static ArrayList<String> processResultFilterOutLocalOnesStringArray(
			NetworkGamesFragment.NetGameListResult result, EListType listType,
			String clipBoardText) {
		ArrayList<String> liFilteredResult = new ArrayList<String>();
		Log.e("NETMAPS", "filtering out already downloaded games");
			for (int i = 0; i < result.gameGlobalIDs.length; i++) {
				
				String gameIDList = result.gameGlobalIDs[i];

				// Own games that are already downloaded are dropped because they appear in the
				// local games list instead.
				if ((listType == EListType.NETWORK_OWN) || (listType == EListType.NETWORK_OWN_ACTIVE)) {			
					if (!LocalSaveManager.getLs().getGameList().globalIDs.contains(gameIDList)) {
						liFilteredResult.add(gameIDList);
					} else {
						Log.e("NETMAPS", "Filtered out as it is in gamelist:" + gameIDList);
					}
				} else {
					if (ZTSPacket.cmpString(gameIDList, clipBoardText)) 
						liFilteredResult.add(0,gameIDList);
			
					liFilteredResult.add(gameIDList);
				}
			}
		
		
		return liFilteredResult;
	}

	/**
	 * Fetches the list through ZTSHttp; the response body is unzipped and decoded by Gson straight
	 * into NetGameListResult.
	 */
	public static void loadGameList(Activity act, EListType listType,NetworkGamesFragment.OnLoadGameListFinishedListener listener) {
		   String userID;
		try {
			userID = URLEncoder.encode(AccountDataHandler.getLoggedPlayerGlobalID(), "UTF-8");
		} catch (UnsupportedEncodingException e1) {
			userID=null;
			e1.printStackTrace();
		}

		 String url = ZTSHttp.safeHttpsUrl(Defines.URL_GET_NETWORK_GAME_LIST)+"?project="+Defines.APP_PREFIX+"&listtype="+listType.name()+"&user="+userID; 

  		   ZTSHttp.OnHttpFinishedListener onHttpFinished = new ZTSHttp.OnHttpFinishedListener() {
				@Override
				public void OnHttpFinished(ZTSHttp.ResponsePack result) {
						// Technical errors and any result other than "OK" end silently, so the
						// empty text keeps showing "searching".
						if(!result.hasTechnicalError()&&ZTSPacket.cmpString(result.result, "OK"))
						{
							try {
		                       	Gson gson = new Gson();
		                       	String str=ZTSPacket.Serializing.getStringUnzipped(result.resultData);
		                       	NetworkGamesFragment.NetGameListResult rs = gson.fromJson(str, NetworkGamesFragment.NetGameListResult.class);
		                       	if (listener!=null)
		                       		listener.OnLoadGameListFinished(rs);
	                        } catch (Exception e1) {
	                            Log.e("NET GAMES", "Error loading netgames:"+ Log.getStackTraceString(e1));
	                        }
							
							
						}
				}
  			   };
  			   
   		   // Runs asynchronously, and the listener fires on completion, so this method returns
   		   // before any rows exist.
   		   ZTSHttp.httpGet hG = new ZTSHttp.httpGet(url,onHttpFinished);
           hG.execute("");
	}
	
 	   
    /**
     * Attaches a new adapter on every call and resets the long-click handler, which captures this
     * fragment's arrayItems.
     */
    private void refreshList() {

       	// Adds template rows before the adapter is built so that they sit at the top.
       	refreshListAddTemplateLines();
       	
   		setListAdapter(new NetworkGamesArrayAdapter(this, R.layout.network_games_item, android.R.id.text1, arrayItems));

   		// Long press on a network game opens a menu with the developer-report item and, for admins
   		// with a loaded game, a game-over item.
   		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
   			public boolean onItemLongClick(AdapterView<?> parent, View view,
   					int position, long id) {
   				
   				NetworkGamesFragment.ArrayItem ai = arrayItems.get(position);
   				
   				// Template rows have no game ID and get no menu, but the press is still consumed.
   				if (ai.isTemplate == false) {
	   				ArrayList<Item> arrayOfItems = new ArrayList<Item>();
	
					initButtonSendToDev(ai.gameGlobalID, arrayOfItems, ai);
					initButtonGameOverForTheGame(ai.gameGlobalID, arrayOfItems, ai);
	   				
	   			    final ZTSAlertDialogItems adil = new ZTSAlertDialogItems(arrayOfItems);
	   			    
					ContextWrapper dialogContext = ArtDialog.getContextForAlertDialogToBeArt(getActivity());
					ArtDialog.makeAlertDialogToBeArt(new AlertDialog.Builder(dialogContext).setItems(adil.getNameList(),
	   					new DialogInterface.OnClickListener() {
	   						public void onClick(DialogInterface dialog,int which) {
	   							adil.run(which);
	   						}
	   					}).setTitle(R.string.ZTS_Select).show());
   				}

   				return true;
   			}
   		});
   		

    }


	/**
	 * Inserts each template at increasing indexes 0, 1, 2, …, so templates keep their own order
	 * ahead of the game rows.
	 */
	private void refreshListAddTemplateLines() {
		//add the own template lines first, if any exist
		if (TemplatesManager.hasTemplates()) {
			int i=0;
	       	for (MapCreateParam mcp : TemplatesManager.gameTemplates.templates) {
	       		ArrayItem ai = new ArrayItem(mcp);
	       		arrayItems.add(i++, ai);
	        }
		}
	}
    
   	/**
   	 * Adds a menu item that emails the developer address with the game ID, details of the loaded
   	 * game when there is one, and app and device info.
   	 */
   	public void initButtonSendToDev(final String globalID,
   			ArrayList<Item> arrayOfItems, final NetworkGamesFragment.ArrayItem ai) {
		arrayOfItems.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_send_game_id_to_dev), new Runnable() {
			
			@Override
			public void run() {
 				String gameStateTxt="";

 				Game gameobj = ai.game;
 					
	 			// Uses the loaded Game for name, status, map, current player and turn count;
	 			// without it only the global ID is sent.
	 			if (gameobj != null) {
					gameStateTxt=
							"Game name:"+gameobj.gameName+"\n"+
							"Game global id:"+gameobj.globalGameID+"\n"+
							"Game Status:"+gameobj.status+"\n"+
							"mapname:"+gameobj.mWorldMap.mapName+"\n"+
							"Curr Player id:"+gameobj.turnHandler.currentPlayer.globalID+"\n"+
							"Curr Player name:"+gameobj.turnHandler.currentPlayer.name+"\n"+
							"Curr Player controller:"+gameobj.turnHandler.currentPlayer.controller+"\n"+
							"Turn count:"+gameobj.turnGlobalCounter+"\n"+
							"IsNetwork game:"+gameobj.isNetworkGame+"\n"
							;
	 			} else {
					gameStateTxt = "globalid:"+ai.gameGlobalID+"\n";
				}
				      
				//send mail
	            ZTSPacket.sendAnyEmail(getActivity(),new String[] { Defines.EMAIL_ZTS },
	                    "Game we discussed (from network games list)","Hello dev! This was the game we discussed:"+globalID+":\n\n"+ gameStateTxt +  "\n\n"	+ ZTSPacket.getAppVersionAndUserAndPhoneInfoDataBlock(getActivity())); 
	            
			}
			
		}));
	}    
   	
   	/**
   	 * Admin-only item, offered only when the row already has a loaded Game; after confirmation it
   	 * marks that game over.
   	 */
   	public void initButtonGameOverForTheGame(final String globalID,
   			ArrayList<Item> arrayOfItems, final NetworkGamesFragment.ArrayItem ai) {
 		Game gameobj = ai.game;

 		if (gameobj != null)
 			if (AccountFragment.isUserAdmin(getActivity()))
				arrayOfItems.add(new ZTSAlertDialogItems.Item("GAME Over for the game", new Runnable() {
					
					@Override
					public void run() {
						new AlertDialog.Builder(getActivity())
						.setTitle(R.string.ZTS_Confirmation)
						.setTitle("GAME over?")
					    .setNegativeButton(R.string.ZTS_No, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
					        }
					     })
					    .setPositiveButton(R.string.ZTS_Yes, new DialogInterface.OnClickListener() {
					        public void onClick(DialogInterface dialog, int which) { 
								// Sets the status and then saves with status sync, so the
								// GAME_OVER state is written and synced.
								gameobj.status=EGameStatus.GAME_OVER;
								LocalSaveManager.saveGameSyncedWithOptions(getActivity(), ESaveGameOptions.SAVE, ESaveGameOptions.SYNC_STATUS, gameobj, globalID, true, 0);
					        }
					     })
					     .show();
					}
					
				}));
	}
}
