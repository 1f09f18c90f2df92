/*
 * Shows the player's saved games in a grid, in one of three modes chosen by two static flags:
 * network games, local random games, or map-design drafts. onViewCreated wires the buttons, builds
 * the grid and registers a refresh receiver. In network mode, onResume updates the chat icon and
 * downloads own server games that are missing on the phone. onDestroyView unregisters the receiver
 * and stops the worker thread. refreshList reads the filtered game list on a single background
 * thread and swaps in a new adapter on the UI thread. Taps and long presses open a popup whose
 * entries depend on the game's draft, network and status flags.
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
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.library.zts.Prefs;
import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.BadgeHandler;
import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Permissions;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.messaging.Chat;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RunningGamesFragment extends Fragment {

	/**
	 * Bundle key that onSaveInstanceState writes. In onViewCreated, its presence marks a recreated
	 * view and suppresses the permission prompts.
	 */
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	LinearLayout llTopInfo;
	TextView txtGemCount;
	/**
	 * Action sent by refreshListsWithBroadcast and received by broadcastReceiver. The two extras
	 * below carry the game ID and the sender's network-mode flag.
	 */
	public static final String BROADCAST_REFRESH_ACTION="com.tellevan.ageofstrategy.refresh";
	public static final String EXTRA_BROADCAST_REFRESH_ACTION_GAME_ID="GameID";
	/**
	 * Carries the sender's network-mode flag. The receiver reacts only when this flag equals
	 * isNetworkMode, and it treats a missing value as true.
	 */
	public static final String EXTRA_BROADCAST_REFRESH_ACTION_NETWORK_GAMES="refr_local_game";
	/**
	 * Read first from the fragment arguments and then from the activity intent in onCreateView, so
	 * the intent value wins when both are set.
	 */
	public static final String EXTRA_IS_NETWORK_MODE="isnetworkmode";
	/**
	 * Set in onPause and cleared in onResume. While it is true, refreshList ignores calls that are
	 * not forced.
	 */
	boolean isPaused=false;
	ImageButton btChat;
	Button btNotListedMaps;
	ImageView imgBadge;

	/**
	 * True only for the plain local list, which is neither network nor drafts. Only this list gets
	 * the delete-all entry in the popup.
	 */
	public boolean isRandomGamesList()
	{
		return !isNetworkMode && !isDraftGameList;
	}


	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {



		if (getArguments() != null && getArguments().containsKey(EXTRA_IS_NETWORK_MODE)) {
			isNetworkMode = getArguments().getBoolean(EXTRA_IS_NETWORK_MODE);
		}
		// Intent extras are read after the arguments, so they override them. Both write the static
		// isNetworkMode, which all instances share.
		Bundle params=getActivity().getIntent().getExtras(); 
		if (params != null) {
			if (params.containsKey(EXTRA_IS_NETWORK_MODE))
				isNetworkMode = params.getBoolean(EXTRA_IS_NETWORK_MODE);		
		}

		// Inflate the layout for this fragment

		View v=inflater.inflate(R.layout.fragment_running_games_list,
				container, false);

		// progressbar is shown while refreshList loads. progressPercent tracks delete-all
		// progress.
		progressbar=(ProgressBar)v.findViewById(R.id.progressbar);
		progressPercent=(ProgressBar)v.findViewById(R.id.progressPercent);


		Button btClose=(Button)v.findViewById(R.id.btClose);
		// The close button is optional in the layout, so its listener is attached only when the
		// view exists.
		if (btClose!=null)
		{
			btClose.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					getActivity().finish();
				}
			});
		}

		return v;
	}

	/**
	 * Static and shared by all instances. Together with isNetworkMode it decides which games
	 * getFileteredGameList returns and which create buttons are visible.
	 */
	public static boolean isDraftGameList=false;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Caches the logged user through Game before any view is built or any list is loaded.
		Game.cacheLoggedUser(ZTSApplication.getContext());


	}//onCreate

	/****************************
	 * BROADCASTED REFRESH GAMES
	 *
	 ****************************/

	public static void refreshListsWithBroadcast(Context context,String gameID,boolean isNetworkMode)
	{
		// Every registered list whose isNetworkMode equals the flag reacts. A non-null gameID
		// redraws only that row; a null gameID reloads the whole list.
		Intent broadcastIntent=new Intent(BROADCAST_REFRESH_ACTION);
		broadcastIntent.putExtra(EXTRA_BROADCAST_REFRESH_ACTION_GAME_ID, gameID);
		broadcastIntent.putExtra(RunningGamesFragment.EXTRA_BROADCAST_REFRESH_ACTION_NETWORK_GAMES,isNetworkMode);
		context.sendBroadcast(broadcastIntent);
	}


	@Override
	public void onResume() {
		// Clearing the flag here re-enables the non-forced refreshes that were skipped while the
		// fragment was paused.
		isPaused=false;
		super.onResume();
		
		if (isNetworkMode)
		{
			Log.e("RunningGameCreate", "NOTIFY Notifying about possible messages");
			// Runs each time a network-mode list returns to the foreground, before the chat and
			// download checks below.
			NotifMessageHandler.showNextMessage(getActivity(),null,true);
		}
		
		if (isNetworkMode)
		{

			// A cached "Y" means unread chat is already known. The server is queried only when the
			// cache holds anything else, including the empty default.
			String cacheIsUnread=Prefs.getString(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_CACHE_HAS_UNREAD_CHAT,"");
			if (!Tools.cmpString("Y", cacheIsUnread))
				Chat.loadChatFromServerToPrefs(getActivity(), null, new Chat.OnLoadFromServerFinishedListener() {

					@Override
					public void OnLoadFromServerFinished() {
						Log.e("CHAT","Loading from net ready(from runninggames fragment)");
						Chat.ChatList chat=Chat.getChatCache(null);
						Drawable dr=FileManager.getDrawable(ZTSApplication.getContext().getAssets(), Defines.basePath+Defines.IMG_IC_CHAT);
						// The red icon and the cached "Y" are set together. A chat with no new
						// messages keeps the plain icon and leaves the cache as it was.
						if (chat.hasNewMessage()){
							Prefs.setString(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_CACHE_HAS_UNREAD_CHAT,"Y");
							dr=FileManager.getDrawable(ZTSApplication.getContext().getAssets(), Defines.basePath+Defines.IMG_IC_CHAT_RED);
						}

						Tools.setButtonImage(btChat, dr);

					}
				},null);
			// unread messages are already known, so the chat icon is red
			else
			{
				Drawable dr=FileManager.getDrawable(getActivity().getAssets(), Defines.basePath+Defines.IMG_IC_CHAT_RED);
				Tools.setButtonImage(btChat, dr);
			}


			// onViewCreated clears this cache in network mode, so the first resume after the view
			// is built always asks the server. A cached "Y" only shows the button again without
			// another query. When the server finds nothing, the cache stays empty and every later
			// resume queries again.
			String cacheHasNonDownloadedGame=Prefs.getString(ZTSApplication.getContext(),SettingsFragment.PREF_KEY_CACHE_HAS_NOT_DOWNLOADED_GAME,"");
			Log.e("NETMAPS","hasNonDownloadedStr:"+cacheHasNonDownloadedGame);
			if (Tools.isStrEmpty(cacheHasNonDownloadedGame))
				NetworkGamesFragment.loadGameList(getActivity(), PredefMapsFragment.EListType.NETWORK_OWN, new NetworkGamesFragment.OnLoadGameListFinishedListener() {

					@Override
					public void OnLoadGameListFinished(NetworkGamesFragment.NetGameListResult result) {
						Log.e("NETMAPS","hasNonDownloadedStr:"+Tools.logArray(result.gameGlobalIDs));
						// The filtered names feed startDownloadAllGames. An empty result leaves
						// the button hidden and the cache empty.
						ArrayList<String> gameNames=NetworkGamesFragment.processResultFilterOutLocalOnesStringArray(result,
								PredefMapsFragment.EListType.NETWORK_OWN, "");
						if (gameNames.size()>0)
						{
							Prefs.setString(ZTSApplication.getContext(),SettingsFragment.PREF_KEY_CACHE_HAS_NOT_DOWNLOADED_GAME,"Y");
							btNotListedMaps.setVisibility(View.VISIBLE);
							startDownloadAllGames(gameNames);
						}
					}
				});
			else if (Tools.cmpString("Y", cacheHasNonDownloadedGame))
				btNotListedMaps.setVisibility(View.VISIBLE);

		}

	}

	/**
	 * Pending game names for the download chain. Because it is last-in-first-out, a list [a, b, c]
	 * is fetched c first and a last. Each finished download pops the next name.
	 */
	Stack<String> downloadStack=new Stack<String>();

	/**
	 * Needs a non-empty list, because pop on an empty Stack throws. onResume calls it only when
	 * gameNames has entries.
	 */
	private void startDownloadAllGames(ArrayList<String> gameNames) {
		downloadStack.addAll(gameNames);
		// max stays fixed and is used for every progress label, while the stack shrinks.
		int max=gameNames.size();

		VisualPack.ArtDialog dialog=VisualPack.ArtDialog.makeArtDialog(getActivity());
		dialog.txtTitle.setText(R.string.ZTS_Information);
		dialog.txtMsg.setText("Loading ...");
		// With no cancel button and a disabled OK, the dialog stays open until downloadOneGame
		// cancels it after the last game.
		dialog.btCancel.setVisibility(View.GONE);
		dialog.btOK.setEnabled(false);

		dialog.show();
		downloadOneGame(downloadStack.pop(),dialog,max);

	}


	/**
	 * The label shows finished games over the total: with totalNum 3 and currentLeftToDownload 2
	 * it reads 1/3. The update is posted to the UI thread because download callbacks also call
	 * this method. Nothing happens when the activity is gone.
	 */
	private void updateProgress(final VisualPack.ArtDialog dialog,final int totalNum,final int currentLeftToDownload)
	{

		Activity act=getActivity();
		if (Tools.isActivityAlive(act))
			act.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					dialog.txtMsg.setText(Tools.tx("running_games_downloading_games")+" "+(totalNum-currentLeftToDownload)+"/"+totalNum);


				}
			});

	}

	private void downloadOneGame(final String gameName,final VisualPack.ArtDialog dialog,final int max)
	{

		// This runs after the pop, so the stack size excludes the current game. For 3 games the
		// labels go 1/3, 2/3, 3/3.
		updateProgress(dialog,max,downloadStack.size());

		String encodedGameID=null;
		String encodedPlayerGlobalID=null;
		// Every Java platform must support UTF-8, so the catch is not reached in practice.
		try {
			encodedGameID = URLEncoder.encode(gameName, "UTF-8");
			encodedPlayerGlobalID = URLEncoder.encode(AccountDataHandler.getLoggedPlayerGlobalID(), "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// The download URL carries the app prefix, the encoded game ID and the encoded global ID
		// of the logged player as query parameters.
		LocalSaveManager.getLs(getActivity()).startNetDownloadGame(getActivity(),
				gameName, Defines.URL_GET_NETWORK_GAME+"?project="+Defines.APP_PREFIX+"&id="+encodedGameID+"&user="+encodedPlayerGlobalID,
				null, null, new LocalSaveManager.OnNetDownloadGameAsyncTaskFinishedListener() {

					@Override
					public void OnNetDownloadGameAsyncTaskFinished(LocalSaveManager.NetGameResult result) {
						FragmentActivity activity = getActivity();
						// A dead activity ends the whole chain. The remaining names stay on the
						// stack, and this path does not cancel the dialog.
						if (!Tools.isActivityAlive(activity)) {
							return;
						}



						// Only an OK result with a game whose logged player is still alive is
						// saved. Any other result is dropped, but the chain still moves on to the
						// next name.
						if (result.result == LocalSaveManager.ENetGameListResult.OK) {
							if (result.game != null) {
								Game game = result.game;
								if (game != null && Game.isLoggedPlayerAlive(game)) {
									LocalSaveManager.saveGameSyncedWithOptions(getActivity(), game,game.globalGameID,false,0,
											LocalSaveManager.ESaveGameOptions.SAVE,
											LocalSaveManager.ESaveGameOptions.SYNC_STATUS,
											LocalSaveManager.ESaveGameOptions.MULTI_WAIT_MINUTES);
									// Posts a notification when the downloaded game is already
									// waiting for the logged player's move.
									if (game.isLoggedPlayerTurn()) {
										ServiceNetRefreshGames.showNotification(getActivity(),null);
									}
								}
							}
						}
						// Each completion starts the next download, so the games are fetched one
						// after another through the callbacks.
						if (!downloadStack.isEmpty()) {
							downloadOneGame(downloadStack.pop(),dialog,max);
						}
						else
						{
							// After the last game, the dialog closes and the button is hidden. A
							// forced refresh then bypasses the paused check so the new games
							// appear.
							dialog.cancel();
							Activity act=getActivity();
							if (Tools.isActivityAlive(activity)) {
								// finished
								act.runOnUiThread(new Runnable() {
									
									@Override
									public void run() {
										btNotListedMaps.setVisibility(View.GONE);
										refreshList(true); // at the end list gets refreshed too
									}
								});
							}
						}
					}
				}, null);

			
	}

	@Override
	public void onPause() {
		isPaused=true;
		super.onPause();
	}//onPause


	private RecyclerView recyclerGames;
	TextView emptyView;
	ProgressBar progressbar;
	ProgressBar progressPercent;
	private GridLayoutManager gridLayoutManager;
	/**
	 * forcedRefresh bypasses only the paused check. A refresh already in progress, or a missing
	 * activity, still drops the call instead of queuing it.
	 */
	public void refreshList(boolean forcedRefresh) {
	    if ((isPaused && !forcedRefresh) || isRefreshing || getActivity() == null) return;

	    runOnUiThreadIfAlive(() -> {
	        if (progressbar != null) progressbar.setVisibility(View.VISIBLE);
	    });

	    // The single-thread executor runs its tasks one at a time. isRefreshing is volatile, so
	    // the UI thread sees the value set here.
	    backgroundExecutor.execute(() -> {
	        isRefreshing = true;

	        // Work OFF the main thread
	        Boolean hasDraft = false;
	        // Filtering uses the static mode flags, so the network, local and draft lists all come
	        // from this one call.
	        ArrayList<String> filteredGameList = LocalSaveManager.getLs().getFileteredGameList(isNetworkMode, hasDraft, isDraftGameList);

	        // Any posted game notification is removed on every list refresh, whatever the mode.
	        ServiceNetRefreshGames.removeNotification(ZTSApplication.getContext());

	        // Do UI work back on main thread
	        runOnUiThreadIfAlive(() -> {
	            // The flag must be reset on this early return, or every later refresh would be
	            // skipped.
	            if (getActivity() == null) {
	                // Activity/Fragment is gone by the time we reached UI
	                isRefreshing = false;
	                return;
	            }
	            // A new adapter is built on each refresh, so the click listeners are attached
	            // again each time.
	            final RunningGamesArrayAdapter newAdapter =
	                    new RunningGamesArrayAdapter(getActivity(), filteredGameList);
	            adapterSetOnClickListeners(newAdapter);

	            if (progressbar != null) progressbar.setVisibility(View.GONE);

	            recyclerGames.setAdapter(newAdapter);
	            recyclerGames.setHasFixedSize(true);

	            // An empty list replaces the grid with the empty-text view. One or more games
	            // shows the grid again.
	            if (newAdapter.getItemCount() == 0) {
	                recyclerGames.setVisibility(View.GONE);
	                emptyView.setVisibility(View.VISIBLE);
	            } else {
	                recyclerGames.setVisibility(View.VISIBLE);
	                emptyView.setVisibility(View.GONE);
	            }

	            // Cleared only after the UI update, so a refresh requested in the meantime is
	            // dropped rather than run alongside this one.
	            isRefreshing = false;
	        });
	    });
	}



	private void adapterSetOnClickListeners(RunningGamesArrayAdapter runningGamesArrayAdapter) {
		// The click handler reads the game ID again from the adapter currently attached, at the
		// clicked position, instead of using the listener arguments.
		runningGamesArrayAdapter.setOnItemClickListener(new RunningGamesArrayAdapter.OnItemClickListener() {
			@Override
			public void onItemClick(String globalGameID, LocalSaveManager.GameListData g, int changedPosition) {

				getActivity().runOnUiThread(new Runnable() {
					@Override
					public void run() {
						String gameGlobalID = ((RunningGamesArrayAdapter)recyclerGames.getAdapter()).getItem(changedPosition);
						LocalSaveManager.GameListData gdata = LocalSaveManager.getLs().getGameListData(gameGlobalID);
						// Tapping a draft opens the action popup. Any other game goes to
						// RunningGamesActivity to be opened.
						if (gdata!=null && gdata.isMapDesignDraft) {
							itemLongClicking(changedPosition);
						}
						else
							RunningGamesActivity.handleOnGameClick(getActivity(), gameGlobalID, gdata);
					}
				});


			}
		});

		runningGamesArrayAdapter.setOnItemLongClickListener(new RunningGamesArrayAdapter.OnItemLongClickListener() {
			@Override
			public void onItemLongClick(String game, LocalSaveManager.GameListData g, int changedPosition) {
				itemLongClicking(changedPosition);
			}
		});
	}

	/**
	 * Looks up the list data again from LocalSaveManager, so the popup gets the data stored for
	 * that ID.
	 */
	private void itemLongClicking(int changedPosition) {
		String gameGlobalID = ((RunningGamesArrayAdapter)recyclerGames.getAdapter()).getItem(changedPosition);
		popupMenu(LocalSaveManager.getLs().getGameListData(gameGlobalID), gameGlobalID,changedPosition);
	}

	@Override
	public void onDestroyView() {
		// The receiver was registered in onViewCreated. Unregistering it here ties it to the
		// view's lifetime.
		getActivity().unregisterReceiver(broadcastReceiver);
		
	    if (backgroundExecutor != null && !backgroundExecutor.isShutdown()) {
	        // shutdownNow interrupts a running refresh or delete-all and drops queued tasks. The
	        // field is set to null so onViewCreated builds a new executor for the next view.
	        backgroundExecutor.shutdownNow();
	    }
	    backgroundExecutor = null;
		
		super.onDestroyView();
	}



	/**
	 * Listens for BROADCAST_REFRESH_ACTION from onViewCreated until onDestroyView.
	 */
	private BroadcastReceiver broadcastReceiver=new BroadcastReceiver(){

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle extra=intent.getExtras();
			// Without extras, the request counts as network mode with no game ID. Only a
			// network-mode list then reloads fully.
			boolean isRefreshAllGamesRequested=true;
			String networkGameGlobalID=null;


			if (extra!=null)
			{
				networkGameGlobalID=extra.getString(EXTRA_BROADCAST_REFRESH_ACTION_GAME_ID);
				isRefreshAllGamesRequested=extra.getBoolean(EXTRA_BROADCAST_REFRESH_ACTION_NETWORK_GAMES,true);
			}


			if (Defines.isL()) Log.v("BroadcReceivRefr", "REFRESHING  LIST?: isnetwork:"+isNetworkMode+ " req_mode_net:"+isRefreshAllGamesRequested+", game id:" +networkGameGlobalID);
			// A local list ignores network requests, and a network list ignores local ones. For
			// example, with isNetworkMode false and the flag true, nothing happens.
			if (isNetworkMode==isRefreshAllGamesRequested) // only refresh the list of the requested mode (network or local)
			{
				if (Defines.isL()) Log.v("BroadcReceivRefr", "REFRESHING  LIST, game id:" +networkGameGlobalID);
				boolean isRefreshAllGames=false;


				if (networkGameGlobalID==null)
				{
					isRefreshAllGames=true;
				}

				if (networkGameGlobalID!=null)
				{



					// Only the matching row is redrawn. A game that is not in the current list
					// (position -1) changes nothing.
					if (networkGameGlobalID!=null && recyclerGames!=null && recyclerGames.getAdapter()!=null)
					{
						int pos=((RunningGamesArrayAdapter)	recyclerGames.getAdapter()).findPositionByGameId(networkGameGlobalID);
						if (pos!=-1)
							recyclerGames.getAdapter().notifyItemChanged(pos);
					}
				}

				if (isRefreshAllGames)
				{
					if (Defines.isL()) Defines.logv("BroadcReceivRefr", "REFRESHING  LIST FULL!");
					// The cache is cleared and the game list reloaded before the forced refresh,
					// so refreshList reads fresh data from storage.
					LocalSaveManager.getLs(context).clearCache();
					LocalSaveManager.getLs(context).getGameList();
					refreshList(true);
				}
			}
		}}
	;



	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);


		GameForm.quitIfNoResources(getActivity());

		if (isNetworkMode)
		{
			// Clearing this cache makes onResume ask the server again for own games that are not
			// yet downloaded.
			Prefs.setString(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_CACHE_HAS_NOT_DOWNLOADED_GAME, "");
			getActivity().setTitle(R.string.running_games_network_mode_title);
		}
		else
			getActivity().setTitle(R.string.running_games_runnings_mode_title);

		boolean wasSavedState=false;
		// A saved position marks a recreated view, for example after rotation. The permission
		// prompts below then do not run again.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
			wasSavedState=true;
		}

		if (isNetworkMode) // when in network mode, we have to ask about battery optimization
		{
			if (!wasSavedState) // so we don't do it every time
			{
				Permissions.checkAndAskForBatteryOptimization(getActivity());			
				Permissions.checkAndAskForNotificationPermission(getActivity());			
			}
		}

		if (isNetworkMode) // in network mode, clear the notification and refresh games right away
		{
			ServiceNetRefreshGames.removeNotification(ZTSApplication.getContext());
			// Network mode removes any posted notification and starts a background refresh right
			// away.
			RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.HEAVY_NOW);	
		}


		llTopInfo=(LinearLayout)view.findViewById(R.id.llTopInfo);
		TextView txtBadge=(TextView)view.findViewById(R.id.txtBadge);
		imgBadge=(ImageView)view.findViewById(R.id.imgBadge);
		View.OnClickListener clickBadge=new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				BadgeHandler.showBadgeInfoDialog(getActivity());

			}
		};
		txtBadge.setOnClickListener(clickBadge);
		imgBadge.setOnClickListener(clickBadge);
		
		txtGemCount=(TextView)view.findViewById(R.id.txtGemCount);

		// Runs after llTopInfo, txtGemCount and imgBadge are found, because it reads all three.
		refreshTopInfoBar();
		
		
		Button btJoinAGame=(Button)view.findViewById(R.id.btJoinAGame);


		btJoinAGame.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NetworkGamesSelectorFragment.launchNetworkGamesFragment(getActivity(), PredefMapsFragment.EListType.NETWORK_JOIN);

			}
		});

		btChat=((ImageButton)view.findViewById(R.id.btChat));
		// Starts with the plain chat icon. onResume switches it to red when unread messages are
		// known.
		Drawable dr=FileManager.getDrawable(getActivity().getAssets(), Defines.basePath+Defines.IMG_IC_CHAT);
		Tools.setButtonImage(btChat, dr);


		btNotListedMaps=((Button)view.findViewById(R.id.btNotListedMaps));
		// Stays hidden until onResume learns that own games are missing on the phone.
		btNotListedMaps.setVisibility(View.GONE);
		btNotListedMaps.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				NetworkGamesSelectorFragment.launchNetworkGamesFragment(getActivity(), PredefMapsFragment.EListType.NETWORK_OWN);

			}
		});

		Button btAdminJoins=((Button)view.findViewById(R.id.btAdminJoins));
		btAdminJoins.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The static flag tells NetworkGamesSelectorFragment which view to open, so it
				// must be set before startActivity. This button clears the flag.
				NetworkGamesSelectorFragment.isChatModeOnly=false;
				Intent intent=new Intent(getActivity(),NetworkGamesSelector.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});

		btChat.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The chat button sets the same static flag to true before starting the same
				// activity.
				NetworkGamesSelectorFragment.isChatModeOnly=true;
				Intent intent=new Intent(getActivity(),NetworkGamesSelector.class);
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);

			}
		});




		Button btCreateFixGame=((Button)view.findViewById(R.id.btCreateFixGame));
		Button btCreateNetworkGame=((Button)view.findViewById(R.id.btCreate));

		View.OnClickListener clickListener=new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				launchMapSelecting(null);			}
		};

		// Both create buttons open map selection with no preset setup. Mode-based visibility
		// decides which one the user sees.
		btCreateNetworkGame.setOnClickListener(clickListener);
		btCreateFixGame.setOnClickListener(clickListener);

		Button btCreateDraft=((Button)view.findViewById(R.id.btCreateDraft));
		btCreateDraft.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				MapEditTypeSetupFragment setupFragment=new MapEditTypeSetupFragment();
				setupFragment.setRetainInstance(true);
				setupFragment.show(getActivity().getFragmentManager(), "tag");
			}
		});


		ImageButton btRefresh=((ImageButton)view.findViewById(R.id.btRefresh));
		btRefresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Without internet a warning toast is shown, but the refresh still starts.
				if (!ZTSPacket.isInternetConnected(ZTSApplication.getContext(), false))
					Toast.makeText(ZTSApplication.getContext(), R.string.warning_no_internet, Toast.LENGTH_LONG).show();

				RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.HEAVY_NOW);	

			}
		});

		// Network mode shows join, create, refresh and chat, plus admin joins for admins. The
		// local random list shows create-fix. The draft list shows create-draft.
		btJoinAGame.setVisibility(isNetworkMode?View.VISIBLE:View.GONE);
		btCreateNetworkGame.setVisibility(isNetworkMode?View.VISIBLE:View.GONE);
		btRefresh.setVisibility(isNetworkMode?View.VISIBLE:View.GONE);

		btCreateFixGame.setVisibility(!isNetworkMode && !isDraftGameList?View.VISIBLE:View.GONE);
		btCreateDraft.setVisibility(isDraftGameList?View.VISIBLE:View.GONE);

		btChat.setVisibility(isNetworkMode?View.VISIBLE:View.GONE);

		btAdminJoins.setVisibility(isNetworkMode && AccountFragment.isUserAdmin()?View.VISIBLE:View.GONE);


		recyclerGames = (RecyclerView) view.findViewById(R.id.recycler_games);
		emptyView = view.findViewById(R.id.tv_empty);

		// The column count comes from resources, so it can differ by screen configuration.
		int spanCount = getResources().getInteger(R.integer.game_grid_span_count);
		gridLayoutManager = new GridLayoutManager(requireContext(), spanCount);
		recyclerGames.setLayoutManager(gridLayoutManager);

		// onDestroyView shuts the executor down and sets it to null, so a recreated view needs a
		// new one before refreshList uses it.
		if (backgroundExecutor == null || backgroundExecutor.isShutdown()) {
			backgroundExecutor = Executors.newSingleThreadExecutor();
		}


		// Not forced, so it is skipped while isPaused is still set from an earlier pause.
		refreshList(false);

		// Registered last, after recyclerGames exists, because onReceive reads it.
		ToolsForAndroid.registerReceiverExternal(getActivity(), broadcastReceiver, new IntentFilter(BROADCAST_REFRESH_ACTION));
	}




	/**
	 * Static and shared by all instances, and written in onCreateView. The mode stays as it was
	 * last set until another view reads new arguments or extras.
	 */
	public static boolean isNetworkMode=false;

	private void launchMapSelecting(GameForm.MapCreateParam mapCreateParam)
	{
		launchMapSelecting(mapCreateParam, null);

	}

	/**
	 * A null mapCreateParam starts a plain new game. A param taken from an existing game, plus the
	 * map's nice name as a filter, pre-fills map selection.
	 */
	private void launchMapSelecting(GameForm.MapCreateParam mapCreateParam, String mapFilterToUse)
	{
		Intent intent=new Intent(getActivity(),PredefMapsActivity.class);
		intent.putExtra("list_type",PredefMapsFragment.EListType.MAPS);
		intent.putExtra("list_id",-100);

		intent.putExtra("map_setup_to_use", mapCreateParam);// passing along the param, as fix games needs it

		// Map filter
		intent.putExtra("map_filter_to_use", mapFilterToUse);

		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		startActivity(intent);

	}


	/**
	 * Builds the menu in a fixed order. Each init method adds zero or more entries, so the menu
	 * lists only the actions that fit this game's flags.
	 */
	public void popupMenu(final LocalSaveManager.GameListData game, final String globalGameID, final int position) {
		//Open popup window
		String gamePopId = LocalSaveManager.getLs().getGameListData(globalGameID).uploadVersion + "/"
				+ LocalSaveManager.getLs().getGameListData(globalGameID).lastNewTurnVersionAlreadyNotified;

		ArrayList<ZTSAlertDialogItems.Item> itemArray = new ArrayList<ZTSAlertDialogItems.Item>();
		initButtonEditMap(game, globalGameID, itemArray);
		initButtonSendToOwnMaps(globalGameID, game, itemArray);
		initButtonRemindPlayer(game, itemArray);
		initButtonCreateGameBasedOnThis(globalGameID, game, itemArray);
		initButtonDeleteGame(globalGameID, game, itemArray);
		// gamePopId joins two version numbers with a slash: uploadVersion 5 and
		// lastNewTurnVersionAlreadyNotified 4 give 5/4. It is included in the email to the
		// developer.
		initButtonSendToDev(globalGameID, gamePopId, game, itemArray);
		initButtonGameOverForTheGame(globalGameID, game, itemArray);
		initButtonCancelGame(globalGameID, game, itemArray);
		initButonDeleteAllGames(itemArray);
		// ZTSAlertDialogItems keeps labels and actions paired, so the tapped index which runs the
		// Runnable added at that position.
		ZTSAlertDialogItems adil = new ZTSAlertDialogItems(itemArray);
		ContextWrapper ctx = VisualPack.ArtDialog.getContextForAlertDialogToBeArt(getActivity());
		String[] Content = adil.getNameList();
		VisualPack.ArtDialog.makeAlertDialogToBeArt(new AlertDialog.Builder(ctx)
		.setItems(Content, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				adil.run(which);
			}
		}).setTitle(R.string.ZTS_Select).show());
	}

	public void initButtonEditMap(LocalSaveManager.GameListData game, String globalGameID, ArrayList<ZTSAlertDialogItems.Item> itemArray) {
		// Offered for drafts only. It reopens the saved draft in the setup screen.
		if (game.isMapDesignDraft)
		{
			String mapEditEditMap = Lang.getString(R.string.map_edit_edit_map);
			itemArray.add(new ZTSAlertDialogItems.Item(mapEditEditMap, new Runnable() {
				@Override
				public void run() {
					GameSetupFragment.launchLocalSavedGame(getActivity(), globalGameID,true);
				}
			}));
		}
	}

	public void initButtonSendToOwnMaps(String globalGameID, LocalSaveManager.GameListData game, ArrayList<ZTSAlertDialogItems.Item> itemArray) {
		if (game.isMapDesignDraft)
		{
			// Loads the full game to read the map type. FIX maps are offered as custom random maps
			// and others as own maps. Only non-FIX drafts also get the save-and-run entry.
			Game loadedGame=LocalSaveManager.getLs().loadGameFromPhone(globalGameID,null);


			int textID= loadedGame.modifiedMapIdent.mapType== Maps.EMapTypes.FIX?R.string.map_edit_add_to_custom_random_map:R.string.map_edit_add_to_custom_own_map;

			String sendToOwnMap = Lang.getString(textID);
			itemArray.add(new ZTSAlertDialogItems.Item(sendToOwnMap, new Runnable() {
				@Override
				public void run() {
					saveDraft(globalGameID);
				}
			}));

			if (loadedGame.modifiedMapIdent.mapType!= Maps.EMapTypes.FIX)
			{
				String sendToOwnMapRun = Lang.getString(R.string.map_edit_add_to_custom_own_map_run);
				itemArray.add(new ZTSAlertDialogItems.Item(sendToOwnMapRun, new Runnable() {
					@Override
					public void run() {
						sendToOwnMapsAndRun(globalGameID);
					}

				}));

			}

		}
	}

	/**
	 * The map is started only after saveDraft reports success. Otherwise the user sees only the
	 * result dialog.
	 */
	public void sendToOwnMapsAndRun(String globalGameID) {
		if (saveDraft(globalGameID))
		{
			// start the newly added  and currently saved map
			Game loadedGame=LocalSaveManager.getLs().loadGameFromPhone(globalGameID,null);
			// Reads the map back from the user's saved maps by its key, so the run uses the stored
			// copy.
			MapIdent mm=Maps.getMapMaybeCustomOrMarketMap(MapPersistHandler.EMapidentType.USER, loadedGame.modifiedMapIdent.mapKey);

			Log.e("sendToOwnMapsAndRun","Making a copy of Mapident before activating to run");

			// These static fields pass the map and parameters to GameSetupFragment. They are set
			// before startActivity so the new screen can read them.
			GameSetupFragment.tileTerrain=mm.tileTerrain;

			GameSetupFragment.parameterPassMapIdent=mm;

			GameSetupFragment.paramPass=new GameSetupFragment.ParamPass(false, false, null,0) ;
			GameSetupFragment.paramPass.forceMapidentReset=true;

			Intent intent=new Intent(ZTSApplication.getContext(),GameSetupActivity.class);

			intent.putExtra("map_name", mm.fileName);

			intent.putExtra("map_s_col", mm.sizeColumns);
			intent.putExtra("map_s_row", mm.sizeRows);
			intent.putExtra("list_type",PredefMapsFragment.EListType.CAMPAIGN);
			intent.putExtra("list_id",-101);

			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			startActivity(intent);
		}//if_save_ok
	}

	/**
	 * The result dialog appears whether or not the save worked. The return value lets
	 * sendToOwnMapsAndRun decide whether to continue.
	 */
	public boolean saveDraft(String globalGameID) { // returns true, if game was saved succesfully
		AccountDataHandler.SaveMapDesignDraftResult result=AccountDataHandler.saveMapDesignDraftToAccount(ZTSApplication.getContext(),globalGameID);
		final VisualPack.ArtDialog a=VisualPack.ArtDialog.makeArtDialog(getActivity());

		a.txtTitle.setText(R.string.ZTS_Confirmation);
		a.txtMsg.setText(result.msg);

		a.btCancel.setVisibility(View.GONE);

		a.btOK.setOnClickListener( new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				a.cancel();
			}
		});

		a.show();
		return result.wasSave;

	}

	public void initButonDeleteAllGames(ArrayList<ZTSAlertDialogItems.Item> itemArray) {
		// Only the local random list offers deleting all games.
		if (isRandomGamesList()) {
			itemArray.add(new ZTSAlertDialogItems.Item(
					Lang.getString(R.string.running_games_delete_all_games),
					this::showDeleteAllConfirmation
			));
		}
	}

	/**
	 * A single thread, so refreshes and delete-all never run at the same time. It is created here
	 * and created again in onViewCreated after onDestroyView shuts it down.
	 */
	private ExecutorService backgroundExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Written on both the worker thread and the UI thread. volatile keeps reads up to date across
	 * them.
	 */
	private volatile boolean isRefreshing = false;

	/**
	 * Returns false when the activity is missing, finishing or destroyed. The delete-all loop
	 * stops as soon as it gets false.
	 */
	private boolean runOnUiThreadIfAlive(Runnable doStuff) {
		if (getActivity() == null || getActivity().isFinishing() || getActivity().isDestroyed()) return false;
		getActivity().runOnUiThread(doStuff);
		return true;
	}


	private void showDeleteAllConfirmation() {
		VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
		dialog.txtTitle.setText(R.string.ZTS_Confirmation);
		dialog.txtMsg.setText(R.string.running_games_delete_ask_confirm_all_games);
		dialog.btOK.setOnClickListener(v -> {
			dialog.cancel();

			// With no adapter or no IDs there is nothing to delete, so the list is only refreshed.
			RunningGamesArrayAdapter adapter = (RunningGamesArrayAdapter) recyclerGames.getAdapter();
			if (adapter == null || adapter.gameIDList == null || adapter.gameIDList.isEmpty()) {
				refreshList(false);
				return;
			}

			// Copies the IDs, so deletion works on a fixed snapshot while refreshes may replace
			// the adapter.
			final List<String> ids = new ArrayList<>(adapter.gameIDList);
			final int total = ids.size();

			runOnUiThreadIfAlive(() -> {
				if (progressPercent != null) {
					progressPercent.setMax(total);
					progressPercent.setProgress(0);
					progressPercent.setVisibility(View.VISIBLE);
				}
			});

			backgroundExecutor.execute(() -> {
				LocalSaveManager ls = LocalSaveManager.getLs();
				int deleted = 0;

				// Example: 4 IDs set the bar maximum to 4, and it moves through 1, 2, 3, 4. If the
				// activity dies after 2, the loop stops and the other games remain.
				for (String gid : ids) {
					ls.delGame(gid);
					deleted++;

					final int d = deleted;
					if (!runOnUiThreadIfAlive(() -> {
						if (progressPercent != null) progressPercent.setProgress(d);
					})) break;
				}

				// Runs after the loop: hides the bar and reloads the list.
				runOnUiThreadIfAlive(() -> {
					if (progressPercent != null) progressPercent.setVisibility(View.GONE);
					refreshList(false);
					Toast.makeText(getActivity(), "Deleted " + total + " games", Toast.LENGTH_SHORT).show();
                });
			});
		});

		dialog.show();
	}

	public void initButtonCreateGameBasedOnThis(String globalGameID, LocalSaveManager.GameListData game,ArrayList<ZTSAlertDialogItems.Item> itemArray ) {
		// Offered for network games that are not drafts.
		if (!game.isMapDesignDraft && game.isNetworkGame )
		{
			String idCreateGameBasedOnThis = Lang.getString("running_games_network_mode_create_game_based_on_this");
			itemArray.add(new ZTSAlertDialogItems.Item(idCreateGameBasedOnThis, new Runnable() {
				@Override
				public void run() {
					Game gameLoad=LocalSaveManager.getLs().loadGameFromPhone(globalGameID,null);
					if (gameLoad!=null)
					{
						MapIdent mapIdent=gameLoad.getMapIdent();
						String mapFilterToUse=mapIdent==null?null:mapIdent.niceName;
						launchMapSelecting(GameSetupFragment.getMapCreateParamFromGame(gameLoad, true),mapFilterToUse);
					}

				}

			}));
		}
	}

	public void initButtonCancelGame(String globalGameID, LocalSaveManager.GameListData game,
									 ArrayList<ZTSAlertDialogItems.Item> itemArray) {
		// Cancelling is offered only while the game waits for joiners and the logged player is its
		// only human player.
		if (!game.isMapDesignDraft && game.isNetworkGame && game.gameStatus== Game.EGameStatus.WAIT_JOINER  
				&& game.isLoggedPlayerInPlayersList() && game.numberOfHumanPlayers==1)
		{

			String idCreateGameBasedOnThis = Lang.getString("running_games_network_mode_cancel_game_butt");
			itemArray.add(new ZTSAlertDialogItems.Item(idCreateGameBasedOnThis, new Runnable() {
				@Override
				public void run() {

					new AlertDialog.Builder(getActivity())
							.setTitle(R.string.ZTS_Confirmation)
							.setTitle(Tools.tx("running_games_network_mode_cancel_game_txt"))
							.setNegativeButton(R.string.ZTS_No,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
										}
									})
							.setPositiveButton(R.string.ZTS_Yes,
									new DialogInterface.OnClickListener() {
										public void onClick(DialogInterface dialog, int id) {
											// Reloads the stored game, marks it game over and
											// saves it with the SAVE and SYNC_STATUS options.
											Game game=LocalSaveManager.getLs().loadGameFromPhone(globalGameID,null);
											game.status= Game.EGameStatus.GAME_OVER;
											LocalSaveManager.saveGameSyncedWithOptions(ZTSApplication.getContext(),
													LocalSaveManager.ESaveGameOptions.SAVE,
													LocalSaveManager.ESaveGameOptions.SYNC_STATUS,
													game,globalGameID,true,0);
										}
									}
							).show();





				}
			}));
		}
	}

	public void initButtonGameOverForTheGame(String globalGameID, LocalSaveManager.GameListData game, ArrayList<ZTSAlertDialogItems.Item> itemArray) {
		if (!game.isMapDesignDraft)
		{
			// Admins always get this entry. Other users get it only when the game has been waiting
			// long on another player's turn.
			if (AccountFragment.isUserAdmin() || game.isLongWaitingForSomeoneElseTurn())
			{
				String gameOver = Lang.getString(R.string.running_games_network_mode_set_gameover);

				itemArray.add(new ZTSAlertDialogItems.Item(gameOver, new Runnable() {
					@Override
					public void run() {
						new AlertDialog.Builder(getActivity())
								.setTitle(R.string.ZTS_Confirmation)
								.setTitle(R.string.running_games_network_mode_set_gameover_q)
								.setNegativeButton(R.string.ZTS_No,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
											}
										})
								.setPositiveButton(R.string.ZTS_Yes,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int id) {
												Game game=LocalSaveManager.getLs().loadGameFromPhone(globalGameID,null);
												game.status= Game.EGameStatus.GAME_OVER;
												LocalSaveManager.saveGameSyncedWithOptions(ZTSApplication.getContext(),
														LocalSaveManager.ESaveGameOptions.SAVE,
														LocalSaveManager.ESaveGameOptions.SYNC_STATUS,
														game,globalGameID,true,0);
											}
										}
								).show();





							}
					}));
				}
		}


	}

	public void initButtonSendToDev(final String globalGame, String gamePopId, final LocalSaveManager.GameListData g,
									ArrayList<ZTSAlertDialogItems.Item> itemArray) {

		if (!g.isMapDesignDraft)
		{
			String sendToDevText = Lang.getString(R.string.running_games_menu_send_game_id_to_dev);
			itemArray.add(new ZTSAlertDialogItems.Item(sendToDevText, new Runnable() {
				@Override
				public void run() {
					// Builds a text dump of the players. Any exception while loading replaces the
					// dump with the error message, so the email is still sent.
					String dump="";
					try {
						Game game=LocalSaveManager.getLs().loadGameFromPhone(g.globalID,null);
						dump="gamedata:\n";

						if (game!=null)
						{

							if (game.players!=null)
							{

								for (Player p:game.players)
								{
									dump+="player:"+p.name+" "+"team:"+p.getTeamNumber()+" type:"+p.controller.name()+" status:"+p.getStatusText()+"\n";
								}
							}
						}

					}
					catch (Exception e)
					{
						dump="gamedata:"+e.getMessage();
					}


					String playerInfo=
							"Game name:"+g.gameName+"\n" +
									"Game Status:"+g.gameStatus+"\n" +
									"mapname:"+g.mapName+"\n" +
									"Curr Player id:"+g.currentPlayerGlobalID+"\n" +
									"Curr Player name:"+g.currentPlayerName+"\n" +
									"Curr Player controller:"+g.currentPlayerController+"\n" +
									"Logged Player id:"+g.loggedPlayerGlobalID+"\n" +
									"Logged Player status:"+g.loggedPlayerStatus+"\n" +
									"last version:"+g.lastNewTurnVersionAlreadyNotified+"\n" +
									"Upload version:"+g.uploadVersion+"\n" +
									"Wait take turn:"+g.waitNextTurnMinutes+"\n" +
									"Turn count:"+g.turnCount+"\n" +
									"Is under dowload:"+g.isUnderDownload+"\n" +
									"Need Send to server:"+g.needSendToServer+"\n" +
									"IsNetwork game:"+g.isNetworkGame+"\n"+
									dump
					;

					ZTSPacket.sendAnyEmail(getActivity(), new String [] {Defines.EMAIL_ZTS}, "Game we discussed", "Hello dev! This was the game we discussed:"+
							globalGame+":"+gamePopId+"\n\n"+playerInfo+"\n\n"+ZTSPacket.getAppVersionAndUserAndPhoneInfoDataBlock(ZTSApplication.getContext()) );


				}
			}));



			String sendGameToDevText = Lang.getString(R.string.running_games_menu_send_game_to_dev);
			itemArray.add(new ZTSAlertDialogItems.Item(sendGameToDevText, new Runnable() {
				@Override
				public void run() {
					// The game file is sent only when the write-storage permission check returns
					// true.
					if (Permissions.checkAndAskForWriteSDPermission(getActivity()))
						Game.sendGameEmailRunningGame(getActivity(), globalGame);
				}
			}));
		}
	}

	public void initButtonDeleteGame(final String globalGameID, LocalSaveManager.GameListData game, ArrayList<ZTSAlertDialogItems.Item> itemArray)
	{

		// Deletable without extra rights when the game is over, is a draft or is local, or when
		// the logged player is dead or not in the player list.
		boolean canDelete=((game.gameStatus== Game.EGameStatus.GAME_OVER || game.isMapDesignDraft) || !game.isNetworkGame) || 
				!game.isLoggedPlayerAlive() || !game.isLoggedPlayerInPlayersList();


		// A game with changes still waiting to go to the server gets no delete entry at all, even
		// for admins.
		if (game.needSendToServer==false) // if needSendtoServer then it's definitely cannot deleted
		{
			final boolean isGameDeletable=canDelete;
			// Delete games!
			String deleteGameText = Lang.getString(R.string.running_games_delete);
			itemArray.add(new ZTSAlertDialogItems.Item(deleteGameText, new Runnable() {
				@Override
				public void run() {
					Game gameLocal=LocalSaveManager.getLs().loadGameFromPhone(globalGameID,null);
					// Checked again when tapped, against the full game. A logged player missing
					// from the game also allows deletion, as do admin or delete rights.
					Player playerALl=gameLocal.getPlayerByID(AccountDataHandler.getLoggedPlayerGlobalID());

					boolean isPlayerNotInGame=playerALl==null;

					boolean isAdmin=AccountFragment.isUserAdmin(ZTSApplication.getContext()) || 
							AccountFragment.isUserCanDeleteMultiplayerGames();

					if (isGameDeletable || isPlayerNotInGame || isAdmin      )
					{
						// Later messages override earlier ones: the not-in-game text beats the
						// deletable text, which beats the generic text with its admin line.
						// Example: an admin deleting a finished game sees the can-delete text
						// without the admin line.
						String msg=Lang.getString(R.string.running_games_delete_ask_confirm);
						if (isAdmin)
							msg+="\nADMIN: deleteable:"+isGameDeletable+" playernotingame:"+isPlayerNotInGame;
						if (isGameDeletable)
							msg=Lang.getString(R.string.running_games_delete_ask_confirm_can_delete);
						if (isPlayerNotInGame)
							msg=Lang.getString(R.string.running_games_delete_ask_confirm_no_part);

						final VisualPack.ArtDialog dialog=VisualPack.ArtDialog.makeArtDialog(getActivity());
						dialog.txtTitle.setText(R.string.ZTS_Confirmation);
						dialog.txtMsg.setText(msg);
						dialog.btOK.setText(R.string.ZTS_Yes);
						dialog.btCancel.setText(R.string.ZTS_No);
						dialog.btCancel.setVisibility(View.VISIBLE);
						dialog.btOK.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View view) {
								// Deletes from storage first, then a non-forced refresh reloads
								// the list.
								LocalSaveManager.getLs().delGame(globalGameID);

								refreshList(false);
								dialog.cancel();
							}
						});
						dialog.show();
					} else // can't delete because of the status of the game
					{
						final VisualPack.ArtDialog dialog=VisualPack.ArtDialog.makeArtDialog(getActivity());
						dialog.txtTitle.setText(R.string.ZTS_Warning);
						dialog.txtMsg.setText(R.string.running_games_delete_warn_can_not);

						dialog.btOK.setOnClickListener( new View.OnClickListener() {

							@Override
							public void onClick(View v) {
								dialog.cancel();
							}
						});

						dialog.show();


					}
				}}));
		}
	}

	private void refreshTopInfoBar()
	{
		// In local mode the bar is INVISIBLE rather than GONE, so its space stays in the layout.
		if (!isNetworkMode)
		{
			llTopInfo.setVisibility(View.INVISIBLE);
		}
		else
		{
			AccountDataHandler dh=new AccountDataHandler();
			txtGemCount.setText(String.valueOf(dh.getAccountData().gemCount));
			// Gems are read at once from account data. Badge data arrives later through one of the
			// two callbacks, and both of them update imgBadge.
			BadgeHandler.getBadgeInfoInBackground(new BadgeHandler.OnBadgeInfoArrivedListener() {

				@Override
				public void onBadgeInfoFail(ZTSHttp.ResponsePack response) {

					if (response==null)
						response=new ZTSHttp.ResponsePack();

					imgBadge.setVisibility(View.INVISIBLE);

				}

				private boolean doOnBadgeDataArrive(BadgeHandler.ResponsePackPlayerStats response) {
					Integer v = null;
					try {
						// A non-numeric or null analyzedValue leaves v null. That counts as a
						// failure, and the badge is hidden.
						v=Integer.valueOf(response.analyzedValue);

					}catch (Exception e) {}
					boolean fail=v==null;

					if (!fail)
					{
						// The previously stored badge, or 0 when none has been stored.
						Integer currBadge=Prefs.getInt(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_BADGE,0);
						Defines.PlayerFilterType aa= Defines.playerFilterTypes.get(v);
						Drawable badgeDrawable=null;
						// When no filter type is found, the image is cleared but still made
						// visible.
						if (aa!=null)
						{
							badgeDrawable=FileManager.getDrawable(ZTSApplication.getContext().getAssets(), Defines.basePath+aa.assetImageName);
						}

						imgBadge.setImageDrawable(badgeDrawable);
						imgBadge.setVisibility(View.VISIBLE);

						// A changed value opens a dialog: promote when the stored value is lower,
						// revoke otherwise. Example: stored 2 and new 3 shows promote; stored 0
						// and new 0 shows nothing.
						if (!currBadge.equals(v)) // if the value is different, then we also store it to be the default
						{
							Activity act=getActivity();
							if (Tools.isActivityAlive(act))
							{
								final VisualPack.ArtDialog dialog=VisualPack.ArtDialog.makeArtDialog(act,R.layout.dialog_dialog_badge_chg);
								dialog.txtMsg.setText(currBadge<v?
										R.string.dialog_badge_your_new_badge_promote:
											R.string.dialog_badge_your_new_badge_revoke);

								ImageView badgeView=(ImageView)dialog.visibleLayout.findViewById(R.id.imgBadge);
								badgeView.setImageDrawable(badgeDrawable);
								dialog.btCancel.setVisibility(View.GONE);
								dialog.btOK.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View view) {
										dialog.cancel();
									}
								});
								dialog.show();

							}
						}

						// The new value is stored every time, so the dialog appears once for each
						// change.
						Prefs.setInt(ZTSApplication.getContext(), SettingsFragment.PREF_KEY_BADGE,v);
					}
					else
					{
						fail=true;
					}
					return fail;
				}

				@Override
				public void onBadgeInfoArrived(BadgeHandler.ResponsePackPlayerStats response) {
					boolean fail=doOnBadgeDataArrive(response);
					if (fail)
						imgBadge.setVisibility(View.INVISIBLE);

				}
			}, false );
		}
	}

	/**
	 * Adds no entry, so the popup never contains a remind item.
	 */
	public void initButtonRemindPlayer(LocalSaveManager.GameListData game, ArrayList<ZTSAlertDialogItems.Item> itemArray) {
		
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
		public void onItemSelected(String id, LocalSaveManager.GameListData g);
	}

	/**
	 * A dummy implementation of the {@link Callbacks} interface that does
	 * nothing. Used only when this fragment is not attached to an activity.
	 */
	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(String id, LocalSaveManager.GameListData g) {
		}
	};

	/**
	 * The fragment's current callback object, which is notified of list item
	 * clicks.
	 */
	private Callbacks mCallbacks = sDummyCallbacks;

	/**
	 * The current activated item position.
	 */
	private int mActivatedPosition = -1;

	/**
	 * Attaching to an activity that does not implement Callbacks throws IllegalStateException.
	 */
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// Activities containing this fragment must implement its callbacks.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		// Reset the active callbacks interface to the dummy implementation.
		mCallbacks = sDummyCallbacks;
	}

	private int selectedPosition=-1;

	/**
	 * Redraws both the old and the new row so the highlight moves. -1 means no row. The adapter
	 * must already be set.
	 */
	private void setSelectedPosition(int position)
	{
		int prev=selectedPosition;
		selectedPosition=position;

		if (prev!=-1)
			recyclerGames.getAdapter().notifyItemChanged(prev);

		if (position!=-1)
			recyclerGames.getAdapter().notifyItemChanged(position);

	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only a real position is saved (-1 means none), so onViewCreated can tell a recreated
		// view from a new one.
		if (mActivatedPosition != -1) {
			// Serialize and persist the activated item position.
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	private void setActivatedPosition(int position) {
	}


}
