/*
 * Shows a list of maps the player can pick, loads it on a single background thread and offers a
 * long-press menu of actions for each map. The static listType, listID and mapFilter are set
 * before the fragment is created and decide which source refreshListLoadMapNames reads.
 * refreshList runs that load on the executor, then builds a PredefMapsArrayAdapter on the UI
 * thread. When listID is -100, getFilteredList applies the kind, size and text filters and moves
 * favourites to the top. Tapping an item passes its MapIdent to the host activity through
 * Callbacks, which onAttach requires the activity to implement.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.ListFragment;

import com.google.gson.Gson;
import com.library.zts.ZTSAlertDialogItems;
import com.library.zts.ZTSAlertDialogItems.Item;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSPacket.ESendAnyEmailTypes;
import com.library.zts.ZTSPacket.EmailAttachments;
import com.tellevan.strategylibrary.Defines.EController;
import com.tellevan.strategylibrary.Game.EReinitializeType;
import com.tellevan.strategylibrary.Marketplace.EMarketListMode;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.account.AccountDataLocalOnly;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentHolder;
import com.tellevan.strategylibrary.map.MapIdentHolderList;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.Maps.StarterPlayer;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler.EMapidentType;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PredefMapsFragment extends ListFragment {



	public static final String EXTRA_LIST_ID = "list_id";
	public static final String EXTRA_LIST_TYPE = "list_type";
	public static final String EXTRA_MAP_SETUP_TO_USE = "map_setup_to_use";
	public static final String EXTRA_MAP_NAME_FILTER_TO_USE = "map_filter_to_use";

	/**
	 * Action used both to send the refresh broadcast and to filter the receiver registered in
	 * onViewCreated.
	 */
	public static final String BROADCAST_REFRESH_ACTION = "com.tellevan.ageofstrategy.refreshpredefs";

	public enum EListType {CAMPAIGN,MAPS,NETWORK_JOIN,NETWORK_OWN,NETWORK_OWN_ACTIVE,LAUNCH_LOCAL_SAVED_RUNNING_GAME,ADMIN_NETWORK_RUNNING,ADMIN_NETWORK_LONG_WAITING};
	/**
	 * Static, so the value is shared by all instances and outlives a single fragment; callers set
	 * it before showing the fragment.
	 */
	public static EListType listType=EListType.MAPS;
	/**
	 * -101 selects the user-designed maps and -102 the market maps; any other value is passed on
	 * to Maps.getMapList.
	 */
	public static int listID=-100; //-100 for all
	/**
	 * When not null, initTextFilter copies it into the filter box, which in turn schedules a
	 * filtered reload.
	 */
	public static String mapFilter=null;

	/**
	 * Volatile because refreshListLoadMapNames replaces it on the executor thread, while the
	 * adapter and onListItemClick read it on the UI thread.
	 */
	volatile ArrayList<MapIdentLazy> mapNames = new ArrayList<>();
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	private TextView txCount;
	private LinearLayout llFilters;
	private ZTSMultiToggleButton btSizes;
	private ZTSMultiToggleButton btKind;
	private EditText edFilter;

	private TextView emptyView;

	/**
	 * The constant names serve as state keys of btKind, and getFilteredListByKind turns them back
	 * into constants with valueOf.
	 */
	enum EKind{ALL,RANDOM,PRESET_TC,MULTIPLAYER,CUSTOM};
	/**
	 * The constant names serve as state keys of btSizes; the area limits for each size are in
	 * getFilteredListBySize.
	 */
	enum ESizes{	ALL,SMALL,MED,BIG,HUGE};

	public interface Callbacks {

		public void onItemSelected(MapIdent ident, WorldMap.Tile[][] initialTileUnits);
	}

	private static Callbacks sDummyCallbacks = new Callbacks() {
		@Override
		public void onItemSelected(MapIdent ident, WorldMap.Tile[][] initialTileUnits) {
		}
	};

	private Callbacks mCallbacks = sDummyCallbacks;

	private int mActivatedPosition = ListView.INVALID_POSITION;
	private ProgressBar progressbar;

	/**
	 * Each of these checks reads the static listID, so they answer for the listing currently
	 * configured, not for this instance.
	 */
	public static boolean isMarketMapOrCustomListing(){
		return isMarketMapListing() || isCustomMapListing();
	}
	public static boolean isMarketMapListing(){
		return listID==-102;
	}
	public static boolean isCustomMapListing(){
		return listID==-101;
	}

	public static boolean isRandomMapListing(){
		return listID==-100;
	}

	/**
	 * Any matching broadcast forces a full reload of the map list.
	 */
	private BroadcastReceiver broadcastReceiver=new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshList(true);
		}

	};

	/**
	 * Sent through the application context, so every registered instance of this fragment reloads.
	 */
	public static void refreshListsWithBroadcast(){
		ZTSApplication.getContext().sendBroadcast( new Intent(BROADCAST_REFRESH_ACTION));
	}
	@Override
	public void onResume() {
		GameForm.quitIfNoResources(getActivity());
		// Passing false reuses the loaded list, but refreshList still loads when mapNames is
		// empty, so the first resume fills the list.
		this.refreshList(false);
		super.onResume();
	}
	@Override
	public void onDestroyView() {
		// Pairs with the registration at the end of onViewCreated.
		getActivity().unregisterReceiver(broadcastReceiver);

		// Stops any load in progress. With executor set to null, refreshList returns early until
		// onCreateView creates a new executor.
		if (executor!=null && !executor.isShutdown()){
			executor.shutdownNow();
		}
		executor=null;

		super.onDestroyView();
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Recreates the executor when the view is built again after onDestroyView.
		if (executor==null) executor = Executors.newSingleThreadExecutor();
		View vi;
		// The market layout has no filters row, so llFilters and txCount stay null there;
		// needFiltersRow is false for -102, so they are not touched.
		if (isMarketMapListing()){
			vi = inflater.inflate(R.layout.market_map_listing_as_predef_maps, container, false);
			progressbar=vi.findViewById(R.id.progressbar);
		}else{
			vi = inflater.inflate(R.layout.predef_maps_list_fragment, container, false);
			progressbar=vi.findViewById(R.id.progressbar);
		llFilters=vi.findViewById(R.id.llFilters);
		txCount=vi.findViewById(R.id.txCount);

		if (needFiltersRow()){
			llFilters.setVisibility(View.VISIBLE);
			btSizes=vi.findViewById(R.id.btSize);
			btKind=vi.findViewById(R.id.btKind);
			edFilter=vi.findViewById(R.id.edFilter);
			txCount=vi.findViewById(R.id.txCount);
			// The final argument 0 selects the first state, so both toggles start at ALL.
			btKind.initButton(new ZTSMultiToggleButton.StateItem[]{
				new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_all),null,EKind.ALL.name()),
				new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_random),null,EKind.RANDOM.name()),
				new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_preset),null,EKind.PRESET_TC.name()),
				new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_multi),null,EKind.MULTIPLAYER.name()),
				new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_kind_own),null,EKind.CUSTOM.name()),
			},0);

			btSizes.initButton(new ZTSMultiToggleButton.StateItem[]{
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_all),null,ESizes.ALL.name()),
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_small),null,ESizes.SMALL.name()),
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_med),null,ESizes.MED.name()),
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_big),null,ESizes.BIG.name()),
					new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.predef_maps_filter_size_huge),null,ESizes.HUGE.name()),
			},0);

			// A tap on either toggle reloads the list, so the filters are applied again.
			OnClickListener filterClick=new OnClickListener() {
				@Override
				public void onClick(View v) {
					refreshList(true);
				}
			};

			btSizes.setOnClickListener(filterClick);
			btKind.setOnClickListener(filterClick);

			initTextFilter();

		}else{
			llFilters.setVisibility(View.GONE);
		}
		}
		// The default empty text is replaced with the "own maps" text for the custom listing.
		emptyView=vi.findViewById(android.R.id.empty);
		if (emptyView!=null){
			emptyView.setText(Tools.tx("predef_maps_empty"));
			if (isCustomMapListing()){
				emptyView.setText(Tools.tx("predef_maps_empty_own"));
			}
		};
		Button btClose=vi.findViewById(R.id.btClose);
		if (btClose!=null){
			btClose.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					PredefMapsFragment.this.getActivity().finish();
				}
			});
		}

		return vi;
	}

	private void initTextFilter() {
		// Debounces typing: each edit cancels the pending timer and schedules a new one, so the
		// list reloads only after 1000 ms without changes. For example, three letters typed within
		// 300 ms cause one reload about a second after the last letter.
		edFilter.addTextChangedListener(new TextWatcher() {

			private Timer timer=new Timer();
			private final long DELAY = 1000; // milliseconds

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {
			}

			@Override
			public void afterTextChanged(final Editable s) {
				// A cancelled java.util.Timer cannot take new tasks, so a fresh Timer is created
				// after each cancel.
				timer.cancel();
				timer = new Timer();
				timer.schedule(
					new TimerTask() {
						@Override
						public void run() {
							// The TimerTask runs on the Timer thread, so the refresh is passed to
							// the UI thread, and only if the activity is still alive.
							final Activity activity = getActivity();
							if (Tools.isActivityAlive(activity)){
								activity.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										refreshList(true);
									}
								});
							}
						}
					},
					DELAY
				);
			}
		});

		if(mapFilter!=null) edFilter.setText(mapFilter);
	}


	/**
	 * The kind, size and text filters exist only for the listing with listID -100.
	 */
	private boolean needFiltersRow() {
		return isRandomMapListing();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Game.callReinitializer(getActivity(),EReinitializeType.MAPS);
		// After a restore, user-created maps are loaded again through LoadMaps.
		if (savedInstanceState!=null){
			LoadMaps.loadMapsUserCreated(getActivity(),null);
		}

	}

	/**
	 * Runs on the executor thread. For MAPS, every map is read, and the filters are applied when
	 * the filters row is shown. For CAMPAIGN, the source is picked by listID. Any other list type
	 * leaves mapNames as it was.
	 */
	public void refreshListLoadMapNames(){

		if (listType == EListType.MAPS) {

			ArrayList<MapIdentLazy> mapList = Maps.getMapList(getActivity(), -100);
			if (needFiltersRow()) {
				mapNames = getFilteredList(mapList);
			}else{
				mapNames = mapList;
			}

		} else if (listType == EListType.CAMPAIGN) {
			if (listID==-101){
				mapNames = getCustomDesignedMaps(false, EMapidentType.USER);
			}else
			if (listID==-102){
				mapNames = getCustomDesignedMaps(false, EMapidentType.MARKET);
			}else{
				mapNames = Maps.getMapList(getActivity(), PredefMapsFragment.listID);
			}
		}

		// Resolves each lazy ident while still on the background thread, so the adapter does not
		// pay that cost on the UI thread.
		for (MapIdentLazy mapIdentLazy : mapNames) {
			mapIdentLazy.getMapIdent();
		}

	}

	/**
	 * Lists the persisted idents of the given type. Each one is registered in Maps.maps under its
	 * converted key, and only those whose isRandomMap equals the flag are returned. A null listing
	 * gives an empty list.
	 */
	public ArrayList<MapIdentLazy> getCustomDesignedMaps(boolean foundRandomMapsOnly, EMapidentType type){
		MapIdentHolderList customDesignedMaps = MapPersistHandler.listMapIdents(type);

		ArrayList<MapIdentLazy> toRet=new ArrayList<MapIdentLazy>();

		if (customDesignedMaps!=null){
			for (Map.Entry<String,MapIdentHolder> entry:customDesignedMaps.entrySet()) {
				String mapKey = entry.getKey();
				MapIdentHolder holder = customDesignedMaps.get(mapKey);

				MapIdentLazy mapLazy = new MapIdentLazy(holder, false);
				// Registration happens for every entry, including the ones the random-map check
				// leaves out of the result.
				Maps.maps.put(MapPersistHandler.toMapKey(mapKey), mapLazy);

				Log.e("LOADMAPS","User/market map:"+mapKey+" type:"+type.name());

				if (foundRandomMapsOnly==holder.getMapIdent().isRandomMap()){
				    toRet.add(mapLazy);
                }
			}
		}
		return toRet;
	}

	/**
	 * The kind filter runs first because CUSTOM swaps in the user's own maps instead of narrowing
	 * the input. Size and text then narrow that list, and favourites are moved to the front last.
	 */
	public ArrayList<MapIdentLazy> getFilteredList(ArrayList<MapIdentLazy> mapList) {
		ArrayList<MapIdentLazy> filtered= mapList;
		filtered= getFilteredListByKind(filtered);
		filtered= getFilteredListBySize(filtered);
		filtered= getFilteredListByText(filtered);
		filtered= reOrderByFavourites(filtered);
		return filtered;
	}

	/**
	 * A stable split: favourites come first and each group keeps its prior order. For example, [A,
	 * B*, C, D*] with the starred maps as favourites becomes [B, D, A, C].
	 */
	private ArrayList<MapIdentLazy> reOrderByFavourites(ArrayList<MapIdentLazy> filtered) {
		ArrayList<MapIdentLazy> favMaps=new ArrayList<>();
		ArrayList<MapIdentLazy> notFavMaps=new ArrayList<>();
		for (MapIdentLazy m:filtered){
			if (AccountDataLocalOnly.isMapFavourite(m.mapKey)){
				favMaps.add(m);
			}else{
				notFavMaps.add(m);
			}
		}
		for (MapIdentLazy m:notFavMaps){
			favMaps.add(m);
		}
		return favMaps;
	}

	/**
	 * A map counts as multiplayer if any starter player has a MULTIPLAYER controller, as preset TC
	 * if any tile unit carries a 2-, 4- or 6-player spawn-point action, and as normal otherwise.
	 * RANDOM keeps the normal maps; ALL keeps every map without scanning.
	 */
	public ArrayList<MapIdentLazy> getFilteredListByKind(ArrayList<MapIdentLazy> mapList) {

		EKind k=EKind.valueOf(btKind.getCurrentStateKey());
		ArrayList<MapIdentLazy> retList=new ArrayList<>();
		if (k==EKind.CUSTOM){
			retList=getCustomDesignedMaps(true,EMapidentType.USER);
		}else{
			for (MapIdentLazy mapIdentLazy:mapList) {
				MapIdent mi = mapIdentLazy.getMapIdent();
				boolean foundMultiplayer=false;
				boolean foundTCSpawnPoint=false;
				boolean isNormal=false;
				// The multiplayer scan runs only for MULTIPLAYER and RANDOM. Under PRESET_TC, a
				// multiplayer map that has a spawn point is therefore listed as preset.
				if((k==EKind.MULTIPLAYER || k==EKind.RANDOM) && mi.starterPlayer!=null && mi.starterPlayer.length>0){
					for (StarterPlayer starterPlayer : mi.starterPlayer) {
						if (starterPlayer.controllerType== EController.MULTIPLAYER ){
							foundMultiplayer=true;
							break;
						}
					}
				}
				if(!foundMultiplayer && (k==EKind.PRESET_TC || k==EKind.RANDOM) && mi.tileUnits!=null){
					// The labelled block lets the break leave both nested loops at the first spawn
					// point found.
					hasFoundSpawnPoint:
					{
						for (int r=0;r<mi.tileUnits.length;r++){
							for (int c=0;c<mi.tileUnits[r].length;c++){
								Unit u=mi.tileUnits[r][c];
								if (u!=null && (
									u.hasSpecUnitAction(ESpecUnitAction.SPAWNPOINT_2_PLAYER) ||
									u.hasSpecUnitAction(ESpecUnitAction.SPAWNPOINT_4_PLAYER) ||
									u.hasSpecUnitAction(ESpecUnitAction.SPAWNPOINT_6_PLAYER) )
								){
									foundTCSpawnPoint=true;
									break hasFoundSpawnPoint;
								}
							}
						}
					}
				}
				// isNormal is also set for the ALL and MULTIPLAYER kinds without a spawn scan, but
				// only the RANDOM condition reads it.
				if (!foundMultiplayer && !foundTCSpawnPoint  ){
					isNormal=true;
				}
				if (
					(foundMultiplayer && k==EKind.MULTIPLAYER) ||
					(foundTCSpawnPoint && k==EKind.PRESET_TC) ||
					(isNormal && k==EKind.RANDOM) ||
					k==EKind.ALL){
					retList.add(mapIdentLazy);
				}
			}
		}
		return retList;
	}

	public ArrayList<MapIdentLazy> getFilteredListByText(ArrayList<MapIdentLazy> mapList) {
		// A case-insensitive substring match on niceName. An empty filter returns the input list
		// itself, unchanged.
		String filterStr=edFilter.getText().toString().toLowerCase();
		if (Tools.isStrEmpty(filterStr)) return mapList;
		ArrayList<MapIdentLazy> retList=new ArrayList<>();
		for (MapIdentLazy mapIdentLazy:mapList) {
			MapIdent mi = mapIdentLazy.getMapIdent();
			if (mi.niceName.toLowerCase().contains(filterStr)){
				retList.add(mapIdentLazy);
			}
		}
		return retList;
	}

	/**
	 * Buckets maps by tile count, rows times columns: below 400 is SMALL, 400 to 899 MED, 900 to
	 * 2400 BIG, and 2401 or more HUGE. For example, 25x30 = 750 is MED and 49x49 = 2401 is HUGE.
	 * ALL matches none of the buckets, so each map is added exactly once.
	 */
	public ArrayList<MapIdentLazy> getFilteredListBySize(ArrayList<MapIdentLazy> mapList) {
		ArrayList<MapIdentLazy> retList=new ArrayList<>();
		for (MapIdentLazy mapIdentLazy:mapList) {
			MapIdent mi = mapIdentLazy.getMapIdent();
			ESizes s=ESizes.valueOf(btSizes.getCurrentStateKey());
			{
				if (mi.sizeRows*mi.sizeColumns < 400){
					if (s==ESizes.SMALL){
						retList.add(mapIdentLazy);
					}
				}else
				if (mi.sizeRows*mi.sizeColumns < 900){
					if (s==ESizes.MED){
						retList.add(mapIdentLazy);
					}
				}else
				if (mi.sizeRows*mi.sizeColumns < 2401){
					if (s==ESizes.BIG){
						retList.add(mapIdentLazy);
					}
				}else
				if (s==ESizes.HUGE){
					retList.add(mapIdentLazy);
				}

				if (s==ESizes.ALL){
					retList.add(mapIdentLazy);
				}
			}
		}
		return retList;
	}


	/**
	 * A single thread, so loads run one after another and never at the same time.
	 */
	private ExecutorService executor = Executors.newSingleThreadExecutor();
	/**
	 * Set on the worker thread and cleared on the UI thread once the adapter is set, or in the
	 * error handler. A refresh requested during a load is dropped, not queued.
	 */
	private volatile boolean isLoading = false;

	private void runOnUiThreadIfAlive(final Runnable act) {
		if (isAcrivityAlive()) getActivity().runOnUiThread(act);
	}

	private boolean isAcrivityAlive() {
		return getActivity()!=null && !getActivity().isFinishing() && !getActivity().isDestroyed();
	}

	/**
	 * reloadFromMem forces the map names to be read again; with false, the current mapNames are
	 * reused unless they are null or empty. The result is always shown through a new adapter.
	 */
	public void refreshList(boolean reloadFromMem) {

		if (isLoading) return;
		if (!isAcrivityAlive()) return;
		if (executor==null) return;

		// Hides the filters row during the load so the filters can't change mid-load; it is shown
		// again once the adapter is set.
		runOnUiThreadIfAlive(() -> {
            if (needFiltersRow()) llFilters.setVisibility(View.GONE);
            if (emptyView!=null) emptyView.setVisibility(View.GONE);
        });

		executor.execute(() -> {

            try {
                isLoading = true;

                if (reloadFromMem || this.mapNames==null || this.mapNames.size()==0) {

                    runOnUiThreadIfAlive(() -> {
                        if (progressbar!=null) progressbar.setVisibility(View.VISIBLE);
                    });

                    this.refreshListLoadMapNames();
                    runOnUiThreadIfAlive(() -> {
                        if (progressbar!=null)  progressbar.setVisibility(View.GONE);
                    });

                }

                // The count is taken on the worker thread so the UI runnable shows the size of the
                // list it was computed from.
                final int count=this.mapNames!=null?this.mapNames.size():0;

                runOnUiThreadIfAlive(() -> {
                    if (needFiltersRow()){
                        if (this.mapNames!=null){
                            txCount.setText("("+count+")");
                        }
                    }
                    if (isAcrivityAlive()){

                        // A new adapter wraps the current mapNames list, so onListItemClick
                        // indexes the same list the user sees.
                        PredefMapsArrayAdapter adapter = new PredefMapsArrayAdapter(getActivity(), this, R.layout.predef_maps_item, android.R.id.text1, this.mapNames);
                        setListAdapter(adapter);
                        adapter.notifyDataSetChanged();

                    }
                    if (needFiltersRow()){
                        llFilters.setVisibility(View.VISIBLE);
                    }
                    isLoading = false;
                });
            } catch (Exception e) {
                runOnUiThreadIfAlive(() -> {
                    Toast.makeText(getActivity(), "Failed to load maps", Toast.LENGTH_LONG).show();
                    isLoading = false;
                });
            }



        });

	}


	;

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState)	{
		super.onViewCreated(view, savedInstanceState);
		GameForm.quitIfNoResources(getActivity());
		// Restores the checked row saved by onSaveInstanceState.
		if (savedInstanceState != null
				&& savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) {
			setActivatedPosition(savedInstanceState
					.getInt(STATE_ACTIVATED_POSITION));
		}


		getListView().setOnItemLongClickListener(new OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,final int position, long id) {
				MapIdent mi =((MapIdentLazy)getListView().getAdapter().getItem(position)).getMapIdent();

				LocalSaveManager ls = LocalSaveManager.getLs(getActivity());
				// Null when no local save exists for this map; the items that need a saved game
				// are then left out.
				final String globalGameID = ls.getGlobalIDForMapName(mi.mapKey, false);

				boolean isOwnCustom=false;
				// Ownership is checked only for map keys that Maps.isTMXFreeMapID accepts; other
				// maps count as not the user's own.
				if (Maps.isTMXFreeMapID(mi.mapKey)){
					isOwnCustom = new AccountDataHandler(getActivity()).getAccountData().isUserDesignedMap(mi.mapKey);
				}

				// Each init method appends zero or one item, so the order of these calls is the
				// order of the menu.
				final ArrayList<Item> items=new ArrayList<>();
				initButtonSendGameToDev(globalGameID, items);
				initButtonSendGameNameToDev(mi,items);
				initButtonMakeDraftRandomMap(mi,items);

				initButtonDeleteMarketMap(mi,items);
				initButtonDeleteAllMarketMaps(items);

				initButtonDeleteCustomMap(mi,isOwnCustom,items);
				initButtonMakeDraftSkirmishMap(mi,globalGameID,isOwnCustom,items);

				ZTSAlertDialogItems adil=new ZTSAlertDialogItems(items);


				Context contextWrapper = ArtDialog.getContextForAlertDialogToBeArt(getActivity());
				AlertDialog dialog = new AlertDialog.Builder(contextWrapper
				).setItems(
					adil.getNameList(),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The dialog's index maps to the item at the same position, whose
							// Runnable adil runs.
							adil.run(which);
						}
					}
				).setTitle(R.string.ZTS_Select).show();

				ArtDialog.makeAlertDialogToBeArt(dialog);

				return true;
			}
		});


		// Each market button sets the static MarketListFragment mode before starting
		// MarketListActivity, which reads it.
		if (isMarketMapListing()){
			final Button btBuy=view.findViewById(R.id.btBuy);
			btBuy.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					MarketListFragment.paramPassingMode=EMarketListMode.PUBLIC;
					Intent intent=new Intent(getActivity(),MarketListActivity.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					startActivity(intent);
				}
			});

            final Button btOwn=view.findViewById(R.id.btOwn);
            btOwn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    MarketListFragment.paramPassingMode=EMarketListMode.OWN;
                    Intent intent=new Intent(getActivity(),MarketListActivity.class);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent);
                }
            });

            final Button btRevise=view.findViewById(R.id.btRevise);
            // The revise button works only for market moderators; for everyone else it is hidden.
            if (AccountFragment.isUserTesterMarketModerator()){
                btRevise.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        MarketListFragment.paramPassingMode=EMarketListMode.TO_REVISE;
                        Intent intent=new Intent(getActivity(),MarketListActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }
                });
            }else{
                btRevise.setVisibility(View.GONE);
            }
		}

		ToolsForAndroid.registerReceiverExternal(getActivity(), broadcastReceiver, new IntentFilter(BROADCAST_REFRESH_ACTION));
	}

	/**
	 * The saved game is loaded when the menu is built, not when the item is picked. For maps that
	 * are not the user's own, the draft gets a "DRAFT_CLONE" prefix and a new custom map key
	 * ending in "Clone"; for the user's own maps the prefix is "DRAFT" and the key is kept.
	 */
	public void initButtonMakeDraftSkirmishMap(final MapIdent mi, final String globalGameID, final boolean isOwnCustom, final ArrayList<Item> items) {
		if (globalGameID!=null){
				final boolean customDesign=!isOwnCustom;
			Game gs = LocalSaveManager.getLs(getActivity()).loadGameFromPhone(globalGameID,null);
			items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.map_edit_make_draft_skirmish_from_game), new Runnable() {
				@Override
				public void run() {
					if (customDesign){
						gs.globalGameID="DRAFT_CLONE"+gs.globalGameID;
					}else{
						gs.globalGameID="DRAFT"+gs.globalGameID;
					}

					gs.isMapDesignDraft=true;

					// The Gson round trip makes a separate copy, so changing the key or the
					// published flag does not alter mi.
					String mapIdentStr=new Gson().toJson(mi);
					gs.modifiedMapIdent =new Gson().fromJson(mapIdentStr, MapIdent.class);
					if (customDesign){
						String customMapID = Maps.getCustomMapID()+"Clone";
						gs.modifiedMapIdent.mapKey=customMapID;
						gs.modifiedMapIdent.fileName=customMapID;
					}
					gs.modifiedMapIdent.isPublishedOnDeviceDesignedMap =false;

					LocalSaveManager.saveGameSyncedWithOptions(getActivity(), LocalSaveManager.ESaveGameOptions.SAVE, null, gs,null, false,0);

					final ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Confirmation);
					dialog.txtMsg.setText(R.string.map_edit_make_draft_from_game_succ);
					dialog.btCancel.setVisibility(View.GONE);
					dialog.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							dialog.cancel();
						}
					});
					dialog.show();
				};
			}));
		}
	}

	public void initButtonDeleteCustomMap( final MapIdent mi, final boolean isOwnCustom, final ArrayList<Item> items) {
		if (isOwnCustom){
			items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_del_custom_map), new Runnable() {
				@Override
				public void run() {

					// Removes the map from persistent storage and from the in-memory listing, then
					// forces a reload.
					MapPersistHandler.deleteMapIdent(EMapidentType.USER,mi.mapKey);
					Maps.removeMapFromList(mi.mapKey,PredefMapsFragment.listID);
					PredefMapsFragment.this.refreshList(true);
				};
			}));
		}
	}

	public void initButtonDeleteAllMarketMaps( final ArrayList<Item> items) {
		if (isMarketMapListing()){
			items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.predef_maps_menu_del_all_market_skirmish_map), new Runnable() {
				@Override
				public void run() {

					final ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Confirmation);
					dialog.txtMsg.setText(R.string.predef_maps_menu_confirm_del_all_market_skirmish_map);
					dialog.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {

							// Deletes every map the current adapter holds, that is the whole
							// visible listing, then flushes the map cache and reloads.
							ListAdapter currentList = getListView().getAdapter();
							List<MapIdentLazy> dataList = ((PredefMapsArrayAdapter)currentList).dataList;
							for (MapIdentLazy mi:dataList){
								MapPersistHandler.deleteMapIdent(EMapidentType.MARKET, mi.mapKey);
							}

							Game.callReinitializer(getActivity(), EReinitializeType.MAPS_FLUSH, true);
							PredefMapsFragment.this.refreshList(true);
							dialog.cancel();
						}
					});
					dialog.show();
				};
			}));
		}
	}

	public void initButtonDeleteMarketMap( final MapIdent mi, final ArrayList<Item> items) {
		if (isMarketMapListing()){
			items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.predef_maps_menu_del_market_skirmish_map), new Runnable() {
				@Override
				public void run() {

					final ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					dialog.txtTitle.setText(R.string.ZTS_Confirmation);
					dialog.txtMsg.setText(R.string.predef_maps_menu_confirm_del_market_skirmish_map);
					dialog.btOK.setOnClickListener(new OnClickListener() {
						@Override
						public void onClick(View v) {
							// After the delete, the map cache is flushed so the reload does not
							// show the removed map.
							MapPersistHandler.deleteMapIdent(EMapidentType.MARKET, mi.mapKey);
							Game.callReinitializer(getActivity(), EReinitializeType.MAPS_FLUSH, true);
							PredefMapsFragment.this.refreshList(true);
							dialog.cancel();
						}
					});
					dialog.show();
				};
			}));
		}
	}

	public void initButtonMakeDraftRandomMap( final MapIdent mi, final ArrayList<Item> items) {
		items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_create_random_map), new Runnable() {
			@Override
			public void run() {
				MapEditTypeSetupFragment.startRandomGameBasedOnRandomMap(getActivity(),mi);
			};
		}));

	}

	public void initButtonSendGameNameToDev( final MapIdent mi,
			ArrayList<Item> items) {
		// Shown only to admin accounts.
		if (AccountFragment.isUserAdmin(getActivity())){
			items.add(new ZTSAlertDialogItems.Item("DEV game name send", new Runnable() {
				@Override
				public void run() {
					String gameName = mi.mapKey;
					ZTSPacket.sendAnyEmail(getActivity(), new String[]{Defines.EMAIL_ZTS}, Defines.APP_PREFIX+"-Dev mapname info:"+ gameName, "The "+gameName+" map is: ", null,ESendAnyEmailTypes.Message);
				};
			}));
		}
	}

	public void initButtonSendGameToDev(final String globalGameID, ArrayList<Item> items) {
		if (globalGameID!=null){
		items.add(new ZTSAlertDialogItems.Item(Lang.getString(R.string.running_games_menu_send_game_to_dev), new Runnable() {
			@Override
			public void run() {
				// Loads the saved game when the item is tapped and attaches it to the email as
				// JSON.
				Game gs = LocalSaveManager.getLs(getActivity()).loadGameFromPhone(globalGameID,null);
				String att = new Gson().toJson(gs);
				ZTSPacket.sendAnyEmail(getActivity(), new String[]{Defines.EMAIL_ZTS}, Defines.APP_PREFIX+"-ForInvestigation:"+ globalGameID, "Attached"+globalGameID, new EmailAttachments("sndgame.game",att),ESendAnyEmailTypes.Message);
			};
		}));
		}
	}


	@Override
	public void onAttach(Activity activity)	{
		super.onAttach(activity);

		// The host activity must implement Callbacks; attaching to any other activity throws.
		if (!(activity instanceof Callbacks)) {
			throw new IllegalStateException(
					"Activity must implement fragment's callbacks.");
		}

		mCallbacks = (Callbacks) activity;
	}

	@Override
	public void onDetach() {
		super.onDetach();

		mCallbacks = sDummyCallbacks;
	}

	@Override
	public void onListItemClick(ListView listView, View view, int position, long id) {
		super.onListItemClick(listView, view, position, id);

		// The position indexes mapNames, the same list the current adapter was built from.
		mCallbacks.onItemSelected(mapNames.get(position).getMapIdent(),null);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saved only when a row has been activated.
		if (mActivatedPosition != ListView.INVALID_POSITION) {
			outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
		}
	}

	public void setActivateOnItemClick(boolean activateOnItemClick)	{
		getListView().setChoiceMode(
				activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
						: ListView.CHOICE_MODE_NONE);
	}

	/**
	 * With INVALID_POSITION, the previously checked row is unchecked before the field is reset.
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
