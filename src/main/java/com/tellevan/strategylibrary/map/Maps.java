/*
 * Maps keeps static registries of map metadata: a per-directory cache of lazily loaded idents
 * filled by cacheMapsDirectory, the flat maps table read by getMap, and mapLists keyed by list ID,
 * which the list queries walk to find positions, neighbours, owning lists and counts. getMap tries
 * several key spellings, and getMapMaybeCustomOrMarketMap falls back to MapPersistHandler for user
 * or market maps. It also computes end-of-game stars and gems, renders intro images from a map's
 * terrain and units, and builds terrain tile bitmaps from an image cache, crop rectangles and
 * multi-tile blocks. After flushMaps, methods that call initMapDataIfNeeded throw.
 */
package com.tellevan.strategylibrary.map;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.DocsSubFragment;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.LocalSaveManager;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.terrain.Block;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.UUID;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.SmoothCamera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;

public class Maps {

	public static boolean LOAD_MAPS_ON_DEMAND;
	

	 /**
	  * Outer key is the directory path given to cacheMapsDirectory, inner key the bare asset file
	  * name; created on the first caching call.
	  */
	 public static  HashMap<String, HashMap<String, MapIdentLazy>> cachedDirectories;

	 /**
	  * Looks up by directory, then by file name; an exception from the chained lookup (such as an
	  * uncached directory) is rethrown with its stack trace, and a null result also throws, so a
	  * caller never receives null.
	  */
	 static MapIdentLazy getCachedFileMapIdent(String mapId, String mapsPattern){
		MapIdentLazy r = null;
		try{
			r = cachedDirectories.get(mapsPattern).get(mapId);
		}catch (Exception e){
			throw new RuntimeException("EXC: You have not cached this map!:"+mapId+" in here:"+mapsPattern+" r is null?:"+(r==null)+Log.getStackTraceString(e));

		}
		if (r == null)
			throw new RuntimeException("You have not cached this map!:"+mapId+" in here:"+mapsPattern+" r is null?:"+(r==null)+" dirsize:"+ cachedDirectories.get(mapsPattern).size());
		return r;
	}


	 /**
	  * Lists the asset folder and registers each file as a MapIdentLazy built from the
	  * directory-prefixed path; repeated calls reuse the existing inner map, so a file of the same
	  * name replaces its entry. Example: "maps/" lists asset folder "maps", and file "a.map" is
	  * stored under key "a.map" with path "maps/a.map".
	  */
	 public static void cacheMapsDirectory(AssetManager assets, String _maps_path){
		// Maps count as campaign maps whenever the path contains "campaign" anywhere.
		boolean isNotCampaignDir = !_maps_path.contains("campaign");
		 if (cachedDirectories == null)
			  cachedDirectories = new HashMap<String, HashMap<String, MapIdentLazy>>();
		 	if (Defines.isL())
				Defines.logv("Map cache", "1");
		 HashMap<String, MapIdentLazy> dir = cachedDirectories.get(_maps_path);
		 if (dir == null) {
			 dir = new HashMap<String, MapIdentLazy>();
			 cachedDirectories.put(_maps_path, dir);
		 }

		// Every slash is removed, so the trailing slash of a directory path does not reach the
		// asset listing.
		String[] mapsFiles = FileManager.listAssetFileNames(assets, _maps_path.replace("/", ""));
		new Gson();
		for (String file : mapsFiles) {
			if (Defines.isL())
				Defines.logv("Map cache item:", " dir:"+_maps_path+">file:"+file);
			 // A file name containing "zip" aborts the whole call; files registered before it stay
			 // cached.
			 if (file.contains("zip")){
				 throw new RuntimeException("Zipped mapfile not supported");
			 }else {
				 cachedDirectories.get(_maps_path).put(file, new MapIdentLazy(_maps_path + file, isNotCampaignDir));

				 if (Defines.isL())
					 Defines.logv("Map cache item put:", file);
			 }
		}
 }

	/**
	 * Negative IDs used as keys in mapLists; isUserMapsLoaded checks the custom and market
	 * skirmish lists.
	 */
	public static final int MAP_LIST_FIX = -100;
	public static final int MAP_LIST_CUSTOM = -101;
	public static final int MAP_LIST_MARKET_SKIRMISH = -102;

	public enum EMapTypes{
		TUTO,
		CAMPAIGN,
		FIX,
		MP_SCENARIO // multiplayer scenario
	}
	/**
	 * Read by getMapInner; volatile covers only the reference, while the contents are a plain
	 * HashMap.
	 */
	public static volatile HashMap<String,MapIdentLazy> maps = new HashMap<>();
	/**
	 * Keyed by list ID; set to null by flushMaps.
	 */
	public static volatile SparseArrayToGson<MapList> mapLists = new SparseArrayToGson<>();

	 /**
	  * Prefix of IDs produced by getCustomMapID.
	  */
	 public static String C_CUSTOM_MAP_PREFIX = "CUST";
	 
	public static String jsonContent;
	
	/**
	 * Serializable description of one player slot; constructors without a team set it to 0, and an
	 * omitted race stays 0 and color null.
	 */
	public static class StarterPlayer implements Serializable {
		public StarterPlayer(){}
		
		public StarterPlayer(int playerNr, String playerName, Defines.EController controllerType, int team){
			this.playerNr =playerNr;
			this.controllerType = controllerType;
			this.name = playerName;
			this.team = team;
		}

		public StarterPlayer(int playerNr, String playerName, Defines.EController controllerType, int team, int race,
				Defines.EColors color) {
			this.playerNr =playerNr;
			this.controllerType = controllerType;
			this.name = playerName;
			this.team = team;
			this.race = race;
			this.color = color;
		}

		public StarterPlayer(int playerNr, String playerName, Defines.EController controllerType) {
			this.playerNr =playerNr;
			this.controllerType = controllerType;
			this.name = playerName;
			this.team = 0;
		}

		public StarterPlayer(int playerNr, String playerName, Defines.EController controllerType, int team, int race) {
			this.playerNr =playerNr;
			this.controllerType = controllerType;
			this.name = playerName;
			this.team = team;
			this.race = race;
		}

		public StarterPlayer(int playerNr, String playerName, Defines.EController controllerType, int team, Defines.EColors color) {
			this.playerNr =playerNr;
			this.controllerType = controllerType;
			this.name = playerName;
			this.team = team;
			this.color = color;
		}

		/**
		 * Fixed so that Java serialization accepts stored forms as long as this value is
		 * unchanged.
		 */
		private static final long serialVersionUID = -4599759490011482757L;
		public Defines.EController controllerType;
		public String name;
		public int playerNr;
		public int team;
		public int race = 0;
		public Defines.EColors color= null;

 

		public boolean isAiPlayer() {
			return Defines.isControllerAi(controllerType);
		}
		
	}


	/**
	 * Built-in maps win; only when getMap misses (and logs it) is the ID resolved through
	 * MapPersistHandler with the given user-map type.
	 */
	public static synchronized MapIdent getMapMaybeCustomOrMarketMap(MapPersistHandler.EMapidentType type_for_usermap, String mapID) {
		MapIdent map = Maps.getMap(mapID);
		if (map != null) {
			return map;
		}else {
			//try as it can be a CUSTOM MAPID, market mapID or local mapid;
			map = MapPersistHandler.loadMapIdent(type_for_usermap,  mapID).getMapIdent();
		}
		return map;
	}
	
	public static synchronized MapIdent getMap(String mapsomething) {
		return getMapInner(mapsomething);
	}

	/**
	 * Tries four keys in order: as given, prefixed with Defines.pathTmx, with pathTmx removed, and
	 * with ".tmx" replaced by ".map". Example: "x.tmx" ends by trying "x.map". A miss logs and
	 * returns null; a hit materializes the ident through getMapIdent.
	 */
	private static MapIdent getMapInner(String mapsomething){
		MapIdentLazy r = maps.get(mapsomething);
		if (r == null)
			r = maps.get(Defines.pathTmx+mapsomething);
		if (r == null)
			r = maps.get(mapsomething.replace(Defines.pathTmx, "")); //if it was included by accident
		if (r == null)
			r = maps.get(mapsomething.replace(".tmx", ".map"));
		if (r == null){
			Log.e("MAP_NDF", "map: "+mapsomething);
			return null;
		}
		return r.getMapIdent();
	}

	/**
	 * Example result: "CUST" followed by a random 36-character UUID string.
	 */
	public static String getCustomMapID() {
		return C_CUSTOM_MAP_PREFIX + UUID.randomUUID().toString();
	}

	/**
	 * Returns the list object held by the MapList itself, so changes by callers affect the
	 * registry; an unknown list ID fails with a RuntimeException carrying the stack trace.
	 */
	public static synchronized ArrayList<MapIdentLazy> getMapList(Context context, int item_position) {
		initMapDataIfNeeded();
		try {
			return mapLists.get(item_position).mapNamesArr;
		}
		catch (Exception e) {
			throw new RuntimeException("getMapList: list:"+item_position+"  err:" + Log.getStackTraceString(e));
		}

	}
	

	/** returns -1 if not found!
	 * otherwise return the position */
	public static int getMapPositionInList( String maptitle, ArrayList<MapIdentLazy> arrMapTitles) {
		// Counts items until one's fileName matches; with no match the loop ends with r equal to
		// the size, which becomes -1. Example: three items, match at the second gives 1; a null
		// list gives -1.
		int r = 0;
		if (arrMapTitles != null) {
			for (MapIdentLazy item : arrMapTitles) {
				if (Tools.cmpString(maptitle, item.getMapIdent().fileName))
					break;
				r++;
			}
			if (r < arrMapTitles.size())
				return r;
		}
		return -1;
	}

	/**
	 * Only checks: it loads nothing and throws when either registry is null, as after flushMaps.
	 */
	public static synchronized void initMapDataIfNeeded(){
		if (mapLists == null ||  maps==null)
			throw new RuntimeException("Maps.initMapDataIfNeeded detected null MapIdent");
	}

	/**
	 * The first argument is used as a map key to find the owning list, then mapID is located by
	 * file name and shifted by the offset. Example: index 0 with offset -1 gives target -1, so
	 * null; a list not found also gives null.
	 */
	public static MapIdent getMapIdentOfDistanceInList(String mapListId, String mapID, int forwardOneBackMinusOne) {
		ArrayList<MapIdentLazy> list = getMapListOfMapKey(mapListId);
		int ind =getMapPositionInList(mapID, list);
		if (ind > -1) {
			int target = ind + forwardOneBackMinusOne;
			if (target >= 0 && target < list.size())
				return list.get(target).getMapIdent();
		}
		return null;
	}


	/**
	 * Scans lists in the sparse array's index order and returns the first list containing an item
	 * with this mapKey, or null.
	 */
	public static synchronized ArrayList<MapIdentLazy> getMapListOfMapKey(String mapKey) {
		initMapDataIfNeeded();
		for (int j = 0; j < mapLists.size(); j++){
			MapList list = mapLists.get(mapLists.keyAt(j));

			for (MapIdentLazy item : list.mapNamesArr) {
				if (ZTSPacket.cmpString(item.mapKey, mapKey)) {
					return list.mapNamesArr;
				}
			}

		}
		return null;
	}

	/**
	 * Same scan as getMapListOfMapKey, returning the owning list's ID instead.
	 */
	public static synchronized Integer getMapListIDOfMapKey(Context context, String mapKey) {
		initMapDataIfNeeded();
		for (int j = 0; j < mapLists.size(); j++){
			MapList list = mapLists.get(mapLists.keyAt(j));
			for (MapIdentLazy ii : list.mapNamesArr) {
				if (ZTSPacket.cmpString(ii.mapKey, mapKey)) {
					return list.mapListID;
				}
			}

		}
		return null;
	}

	public static synchronized boolean isMapInList(Context context, String mapKey, int mapListID) {
		initMapDataIfNeeded();
		// An unknown list ID makes get return null, so iteration throws.
		for (MapIdentLazy ii : mapLists.get(mapListID).mapNamesArr) {
			if (ZTSPacket.cmpString(ii.mapKey, mapKey)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * True only when both user lists are registered.
	 */
	public static synchronized boolean isUserMapsLoaded() {
		if (mapLists.get(MAP_LIST_CUSTOM) == null || mapLists.get(MAP_LIST_MARKET_SKIRMISH) == null )
			return false;
		else
			return true;
	}
	
	/**
	 * Removes the first item with a matching key and returns at once, so the loop never continues
	 * over the modified list; an unknown list ID throws.
	 */
	public static synchronized boolean removeMapFromList(String mapId, int map_list_id) {
		MapList list = mapLists.get(map_list_id);
		if (list == null) {
			throw new RuntimeException("Maplist not found, so can not remove from it:" + map_list_id);
		}
		else {
			int i = 0;
			for (MapIdentLazy item : list.mapNamesArr) {
				if (ZTSPacket.cmpString(item.mapKey, mapId)) {
					list.mapNamesArr.remove(i);
					return true;
				}
				i++;
			}
		}
		return false;
	}

	/**
	 * Materializes every lazy ident; a map present in several lists is counted once per list.
	 */
	public static int getSumAllGemPayingMaps(Context context) {
		initMapDataIfNeeded();
		int r = 0;
		for (int j = 0; j < mapLists.size(); j++) {
			MapList list = mapLists.get(mapLists.keyAt(j));
			for (MapIdentLazy item : list.mapNamesArr) {
				if (item.getMapIdent().isPayable()) {
					r++;
				}
			}
		}
		return r;
	}
	
	/**
	 * Counts CAMPAIGN and TUTO maps together, once per list occurrence.
	 */
	public static int getSumAllCampaignMaps() {
		initMapDataIfNeeded();
		int r = 0;
		for (int j = 0; j < mapLists.size(); j++) {
			MapList list = mapLists.get(mapLists.keyAt(j));
			for (MapIdentLazy item : list.mapNamesArr) {
				if (item.getMapIdent().mapType == EMapTypes.CAMPAIGN ||
						item.getMapIdent().mapType == EMapTypes.TUTO) {
					r++;
				}
			}
		}
		return r;
	}

	/**
	 * Only mapLists is cleared; maps and cachedDirectories are left as they are.
	 */
	public static void flushMaps() {
		mapLists = null;

	}

	/**
	 * For every list other than the fixed one, collects maps that have a local save, pairing each
	 * with its save's global ID.
	 */
	public static ArrayList<MapIdentInfo> getIncompleteCampaignMaps(Context context) {
		ArrayList<MapIdentInfo> r = new ArrayList<MapIdentInfo>();
		int map_list_id;
		for (int j = 0; j < mapLists.size(); j++) {
			MapList list = mapLists.get(mapLists.keyAt(j));
			map_list_id = list.mapListID;

			if (map_list_id != Maps.MAP_LIST_FIX) {
				ArrayList<MapIdentLazy> listt = getMapList(context, map_list_id);
				for (int i = 0; i < listt.size(); i++) {
					MapIdent map = listt.get(i).getMapIdent();
					String hasSaveGame = LocalSaveManager.getLs(context).getGlobalIDForMapName(map.mapKey, false);
					if (hasSaveGame != null) {
						r.add(new MapIdentInfo(map, "map:", hasSaveGame));
					}
				}
			} // skip fix
		}
		return r;
	}
	

    /**
     * Returns true for every ID, so the ID-based intro image overloads take the path that skips
     * loading the TMX file.
     */
    public static boolean isTMXFreeMapID(String mapID){
        return true;
	}

	/**
	 * Both counts start at 0.
	 */
	public static class EarnedAwards{
		public int stars=0,  gems= 0;
	}

	/**
	 * Stars come from rounds against the map's thresholds, and gems lose one when the starting
	 * difficulty is AI2. Example: maxTurnsFor3Star 10, maxTurnsFor2Star 15, rounds 12 gives 2
	 * stars and 2 gems, or 1 gem with AI2.
	 */
	public static EarnedAwards getEarnedAwards(Game game, Player human, AccountDataHandler.EGameTypes type, String currentMapID, int rounds, int score,
			Defines.EController startingDifficulty, boolean isMultiplayer) {
		EarnedAwards r = new EarnedAwards();
		int aiPenalty = startingDifficulty != null && startingDifficulty == Defines.EController.AI2 ? 1 : 0;
		MapIdent map = Maps.getMap(currentMapID);
		// Without a star table the result is 1 gem and 0 stars regardless of rounds.
		if (map.maxTurnsFor2Star <= 0 ) { //no star table
			r.gems = 1;
			r.stars = 0;
		}else {
			if (map.maxTurnsFor3Star >= rounds ) {
				r.gems = Defines.MAX_GEMS_FOR_MAPS - aiPenalty;
				r.stars = 3;
			}else if (map.maxTurnsFor2Star >= rounds ) {
				r.gems = 2 - aiPenalty;
				r.stars = 2;
			}else {
				r.gems = 1 - aiPenalty;
				r.stars = 1;
			}
		}
		// Gems are cleared for non-payable maps, FIX maps or single-player games; stars are kept.
		if (!map.isPayable()
				|| map.mapType == EMapTypes.FIX
				|| !isMultiplayer)
		{
			r.gems =  0;
		}
		
		// Runs after the clearing, so in multiplayer games of game type FIX it can set gems again
		// from the human's final XP.
		if (human != null && isMultiplayer && type == AccountDataHandler.EGameTypes.FIX) { //skirmish award 
			if (Defines.IS_SKIRMISH_MAP_GIVE_GEMS) {
				if (!game.canUseFunUpgrades() && !game.haveUCRaceOnAIPossession()
						&& human.isHumanControlled()) {
					// Thresholds are checked in rising order so the highest one exceeded wins: 250
					// gives 2, 450 gives 4, and above 500 gives 5 only if MAX_GEMS_FOR_MAPS allows
					// it; 200 or less keeps the earlier value.
					long xpF = Math.round(human.getXpPlayerMapData().getXpFinal());
					if (xpF > 200)
						r.gems = 2;
					if (xpF > 300)
						r.gems = 3;
					if (xpF > 400)
						r.gems = 4;
					if (xpF > 500 && Defines.MAX_GEMS_FOR_MAPS >= 5)
						r.gems = 5;
				}
			}
		}

		return r;
	}

	public static synchronized Drawable getMapIntroImage(Context context, String id) {
		return getMapIntroImage(context, getMap(id), isTMXFreeMapID(id));
	}

	public static synchronized Drawable getMapIntroImage(Context context, MapIdent map) {
		return getMapIntroImage(context, map, isTMXFreeMapID(map.mapKey));
	}

	/**
	 * Fills row-by-column tile and unit grids, optionally loading the TMX file through a temporary
	 * 480x320 engine, then adds fallback tiles and units from the map data, refreshes the terrain
	 * and renders the image; rendering failures are rethrown with the map key.
	 */
	public static synchronized Drawable getMapIntroImage(Context context, MapIdent map, boolean onlyWorldAttrMap) {
		WorldMap.Tile[][] mapTiles = new WorldMap.Tile[map.sizeRows][map.sizeColumns];
		WorldMap.TileStarterUnit[][] mapUnits = new WorldMap.TileStarterUnit[map.sizeRows][map.sizeColumns];
		if (!onlyWorldAttrMap){
		 SmoothCamera mSmoothCamera = new SmoothCamera(0, 0, 480, 320, 1000, 1000, 1.0f);

		 EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new RatioResolutionPolicy(480, 320), mSmoothCamera);

		 Engine engine = new Engine(engineOptions);
		 Ui.createWorldMapLoadTMXMap(context, engine, Defines.pathTmx+map.fileName, mapUnits, mapTiles);
	}

		// n runs over rows and y over columns, matching the [sizeRows][sizeColumns] allocation.
		for (int n = 0; n < mapTiles.length; n++) {
			for (int y = 0; y < mapTiles[n].length; y++) {
				// unknown terrain tile: fall back to the default tile
				if ( map.terrain != null && map.terrain.tileTerrainBase!= null
						&& map.terrain.tileTerrainBase[n][y] > 0 && terrainTileDefinitions.get(map.terrain.tileTerrainBase[n][y]) == null) {
					TerrainTileDefinition fix = terrainTileDefinitions.get(Terrain.getDefaultTile());
					// The fallback is applied only when the default tile's definition and its
					// terrain class both exist; otherwise the cell stays as it was.
					if ( fix != null && Const.terrainTypes.get(fix.terrainClassID) != null)
						mapTiles[n][y] = new WorldMap.Tile(Const.terrainTypes.get(fix.terrainClassID).oldTileTypeForBackwardCompatibility, fix.terrainClassID);
				}
				
				// Starter units keep their owning player's index.
				if (map.tileUnits != null && map.tileUnits[n][y] != null) {
					int playerNr = map.tileUnits[n][y].getPlayerIndex();
					mapUnits[n][y] = new WorldMap.TileStarterUnit(map.tileUnits[n][y].type, playerNr);
				}

			}
		}
		// Terrain errors are appended to the developer message rather than thrown, so the image is
		// still generated.
		if (map.terrain != null && map.terrain.tileTerrainBase!= null) {
			String err = WorldMap.initOnDeviceTerrainRefreshTerrainTileArray(mapTiles, map.terrain);
			if (!ZTSPacket.isStrEmpty(err))
				DocsSubFragment.DEV_Additinal_msg += "intro image errors:"+map.fileName+":"+err;
		}
		
		// Generate Map Drawable
		Drawable bitmapDrawable = null;
		try {
			bitmapDrawable = WorldMap.generateIntroImage(mapTiles, null, mapUnits, null, map.sizeRows, map.sizeColumns);
		} catch(Exception e){
            throw new RuntimeException("map:"+map.mapKey+ Log.getStackTraceString(e));
        }
		
		return bitmapDrawable;

	}

	/**
	 * Deep-copies prev through a Gson JSON round trip so that the_one gets its own crop rectangle;
	 * shifting it below would otherwise move prev's rectangle too. Image fields are always
	 * overwritten, layer only when unset, and a null prev throws.
	 */
	public static void inheritPrevTiledefinition(Gson gs, TerrainTileDefinition prev, TerrainTileDefinition the_one) {
		if (prev == null)
			throw new RuntimeException("ERROR: tile definition file missing prevTerrainTileDefinition definition on previous, tile id: "+the_one.id);
		TerrainTileDefinition clone = gs.fromJson(gs.toJson(prev), TerrainTileDefinition.class);
		the_one.imgName = clone.imgName; 
		the_one.imgTilesetTileSize = clone.imgTilesetTileSize; 
		the_one.imgTilesetColumnCount = clone.imgTilesetColumnCount;
		the_one.imgColumns = clone.imgColumns;
		the_one.imgCropToRect = clone.imgCropToRect;
		
		if (the_one.layer ==null)
			the_one.layer = clone.layer;
		// With no explicit tileset position the crop advances one tile right and wraps to the next
		// row. Example: tile size 32, 4 columns, prev crop 96..128 shifts to 128..160; 160 exceeds
		// 128, so it becomes 0..32, one row lower.
		if (the_one.imgTilesetPosition == null) {
			//can inherit in line!
			the_one.imgCropToRect .left += the_one.imgTilesetTileSize;
			the_one.imgCropToRect .right += the_one.imgTilesetTileSize; 
				if (the_one.imgCropToRect .right > the_one.imgTilesetColumnCount * the_one.imgTilesetTileSize ) {
				//jump back, inherit by offset position 
				the_one.imgCropToRect .left = 0;
				the_one.imgCropToRect .right = the_one.imgTilesetTileSize; 
				the_one.imgCropToRect .top += the_one.imgTilesetTileSize; 
				the_one.imgCropToRect .bottom += the_one.imgTilesetTileSize;
			
			}
		}
	}


	/**
	 * Appends distinct class names of definitions that are neither skipped nor obsolete to the
	 * given list, or to a new one; existing entries stay and are not duplicated.
	 */
	public static synchronized ArrayList<String> getAllTerrainTypeNames(ArrayList<String> r) {
		if (r == null)
			r = new ArrayList<String>();
		for (int i = 0; i < terrainTileDefinitions.size(); i++) {
			TerrainTileDefinition t = terrainTileDefinitions.get(terrainTileDefinitions.keyAt(i));
			if (!t.skipMe && !t.obsolete) 
			if (!r.contains(t.terrainClassName)) 
				r.add(t.terrainClassName);
		}
		return r;
	}
	
	/**
	 * Keyed by tile definition ID; getMapIntroImage treats an ID missing here as an unknown
	 * terrain tile.
	 */
	public static SparseArrayToGson<TerrainTileDefinition> terrainTileDefinitions = new SparseArrayToGson<>();

	/**
	 * For a tile in a block, composites the block's bounding box into one bitmap, each cell sized
	 * like this tile, and outlines this tile's cell in red; cells without an ID are left undrawn.
	 * Example: a 2x3 block of 32px tiles gives 64x96, with column 1, row 2 drawn at (32, 64).
	 */
	public static Bitmap getBitmapForTdBlock(TerrainTileDefinition td, PreparedTextures.ImageCache imgCache_inbatch) {
		Bitmap oneTile = getBitmapForTd(td, imgCache_inbatch);
		
		if (LoadTerrain.getTerrainJoinFile().isInBlock(td.id) == 1) {
			Block b = LoadTerrain.getTerrainJoinFile().getBlock(td.id);
			int tilesW = b.getBoundingBoxTileCols();
			int tilesH = b.getBoundingBoxTileRows();
			int wtW = oneTile.getWidth() * tilesW;
			int wtH = oneTile.getHeight() * tilesH;
			Bitmap blockTIle = Bitmap.createBitmap(wtW, wtH, oneTile.getConfig());
			Canvas  aCanvas = new Canvas(blockTIle);
          	 
			//debug
			Paint mpaint = new Paint();
			mpaint.setColor(Color.RED);
			mpaint.getStyle();
			 mpaint.setStyle(Paint.Style.STROKE);  
			mpaint.setStrokeWidth(3);

			for (int i = 0; i < tilesW; i++) {
					for (int j = 0; j < tilesH; j++) {
							// Row index j is passed first and column index i second.
							Integer tid = b.getItemInBoundingBoxPosition(j,i);
							if (tid != null) {
								  // This tile's own cell reuses the bitmap already cropped above.
								  Bitmap ob = (tid != td.id) ? getBitmapForTd(terrainTileDefinitions.get(tid), imgCache_inbatch) :oneTile;
								  int x = oneTile.getWidth()*i;
								  int y = oneTile.getHeight()*j;
								  aCanvas.drawBitmap(ob, x, y, null);
								  if (tid.intValue() == td.id) {
									  //debug rect this
									  aCanvas.drawRect(x, y, x+oneTile.getWidth(), y+oneTile.getHeight(), mpaint);
								  }
							}
					}
			}
			oneTile = blockTIle;
		}
		return oneTile;
	}

	/**
	 * Loads the whole image through the cache, then crops it to imgCropToRect when one is set;
	 * crop failures are rethrown with the image name and the rectangle numbers.
	 */
	public static Bitmap getBitmapForTd(TerrainTileDefinition td,PreparedTextures.ImageCache imgCache_inbatch) {
		Bitmap bmp = getBitmapForTdMap(td, imgCache_inbatch);
		if (td.imgCropToRect != null) {
			String deb ="";
			try {
				int left = td.imgCropToRect.left;
				int top = td.imgCropToRect.top;
				int width = td.imgCropToRect.width();
				int height = td.imgCropToRect.height();
				 deb = "l:"+left+"t:"+top +"w:"+width+"h:" +height;
					bmp = Bitmap.createBitmap(
							bmp, left,top, width, height, null, false);
			}catch (Exception e) {
				throw new RuntimeException("Bitmap getBitmapForTd.createbitmap, image:"+td.imgName + " x:"+deb+" e:"+Log.getStackTraceString(e));
			}
		}
		return bmp;
	}

	public static Bitmap getBitmapForTdMap(TerrainTileDefinition td, PreparedTextures.ImageCache imgCache_inbatch) {
		// A null cache is replaced by a new one that lives only for this call, so nothing is
		// reused across calls.
		if (imgCache_inbatch == null){
			 imgCache_inbatch= new PreparedTextures.ImageCache();
		}
		Bitmap r= imgCache_inbatch.get(td.imgName);
		if (r==null){
			r = PreparedTextures.getBitmap(ZTSApplication.getContext(), td.imgName);
			imgCache_inbatch.put(td.imgName, r);
		}
		return r;
	}

 }
