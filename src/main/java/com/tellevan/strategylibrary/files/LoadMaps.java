/*
 * Builds the game's map lists from a JSON asset and from locally persisted user and market maps.
 * loadMapsFromJson parses the asset into MapsListLoad and folds continuation groups into their
 * targets. It then turns each remaining group into a MapList in Maps.mapLists, fills it through
 * loadToMaplist, and resolves required-list links in loadMapUpdateIDs. loadMapsUserCreated
 * rebuilds the custom (-101) and market (-102) lists and passes each persisted map to
 * addToMapList, which also keeps the global Maps.maps index current. Load problems in the two
 * entry points are collected in the static ThrowedExceptions instead of being thrown, so callers
 * have to inspect them after loading.
 */
package com.tellevan.strategylibrary.files;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.GameTemplates;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentHolder;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.MapList;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.TemplatesManager;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.Map;

public class LoadMaps {
	/**
	 * Set to null before each parse; it then holds the parsed asset, or stays null if parsing
	 * threw.
	 */
	public static MapsListLoad mapsListLoad;
	public static ThrowedExceptions throwLoadMapsException = new ThrowedExceptions();
	public static ThrowedExceptions throwLoadUserMaps = new ThrowedExceptions();

	public static void loadMapsFromJson() {
		// Cleared first so the collected errors describe only this run.
		throwLoadMapsException.clear();
		
		// Created only when absent, so lists from earlier calls stay in place.
		if (Maps.mapLists == null) {
			Maps.mapLists = new SparseArrayToGson<MapList>();
		}

		AssetManager assetManager = ZTSApplication.getContext().getAssets();
		Gson gson = new Gson();

		// When the read yields null, nothing is loaded and no error is recorded.
		String json = FileManager.readAssetTextFile(assetManager,	Defines.fileMaps);
		if (json != null) {
			mapsListLoad = null;
            try {
			    mapsListLoad = gson.fromJson(json, MapsListLoad.class);
            }catch(Exception ex){
                throwLoadMapsException.append("loadMapsFromJson json Error: " +  Log.getStackTraceString(ex) + ":" + json);
                return;
            }
			
			// Gson yields null for empty or whitespace-only input, which is reported here.
			if (mapsListLoad == null) { 
                throwLoadMapsException.append("loadMapsFromJson there is no mapsListLoad defined:"+FileManager.getModDir()+"/"+ Defines.fileMaps+"X");
				return;
			}
			if (mapsListLoad.groups == null) {
                throwLoadMapsException.append("loadMapsFromJson there is no mapsListLoad.groups defined: " + json);
				return;
			}

		
			//Merge maplists - like testplace
			int i=0;
			// First pass: a group with continuesThisListName has its items appended after those of
			// the group whose listName matches, and then its own slot is nulled so it never
			// becomes a MapList. i tracks the for-each position so that slot can be cleared.
			// Example: groups [A, B continues A] end as [A, null], with A holding A's items
			// followed by B's.
			for (MapsListLoadGroup mapListMapsListLoadGroup: mapsListLoad.groups) {
				if (mapListMapsListLoadGroup == null) {
					i++;
					continue;
				}
				if (ZTSPacket.isStrEmpty(mapListMapsListLoadGroup.continuesThisListName)){
					i++;
					continue;
				}
				
				MapsListLoadGroup mListToContinueTo = null;
				// There is no break, so if several groups share the listName the last one found
				// receives the items; groups nulled earlier in this pass are skipped and cannot be
				// targets.
				for (MapsListLoadGroup mapListMapsListLoadGroup2: mapsListLoad.groups) {
					if (mapListMapsListLoadGroup2 == null ) 
						continue;
					if (ZTSPacket.cmpString(mapListMapsListLoadGroup2.listName, mapListMapsListLoadGroup.continuesThisListName)) {
						mListToContinueTo = mapListMapsListLoadGroup2;
					}
				}
				
				if (mListToContinueTo != null) {
					ArrayList<MapsListLoadItem> tmpMapMapsListLoadItems = new ArrayList<>();
					for(MapsListLoadItem mapListItem: mListToContinueTo.items) {
						tmpMapMapsListLoadItems.add(mapListItem);
					}
					for(MapsListLoadItem mapListItem: mapListMapsListLoadGroup.items) {
						tmpMapMapsListLoadItems.add(mapListItem);
					}
			  
					// The old array only fixes the element type; when the merged list is longer,
					// toArray allocates a new array.
					mListToContinueTo.items = tmpMapMapsListLoadItems.toArray(mListToContinueTo.items);
				
				}else{
					throwLoadMapsException.append("loadMapsFromJson continuesThisListName notfound: " + mapListMapsListLoadGroup.continuesThisListName +" in "+mapListMapsListLoadGroup.buttonName);
				}

				// Nulled even when no target was found, so an unmatched continuation group is
				// dropped once its error is recorded.
				mapsListLoad.groups[i] = null;
				
				i++;
			}

			// Groups with no groupID in the JSON get IDs counting up from here.
			int maplistindex = 10000;
			
			for (MapsListLoadGroup mapListMapsListLoadGroup: mapsListLoad.groups) {
				if (mapListMapsListLoadGroup == null) continue;
				
				// Looks up an Android id resource named by buttonName; 0 means there is no such
				// resource.
				int buttonID = ZTSApplication.getContext().getResources().getIdentifier(
						mapListMapsListLoadGroup.buttonName, "id", ZTSApplication.getContext().getPackageName());

				// FIX groups may lack a button; any other group without one is skipped and gets
				// neither a MapList nor a generated groupID.
				if (buttonID == 0 && mapListMapsListLoadGroup.type != Maps.EMapTypes.FIX) {
					throwLoadMapsException.append("loadMapsFromJson button ID notfound: " + mapListMapsListLoadGroup.buttonName);
					continue;
				}
				
				int mapListID;
				if (mapListMapsListLoadGroup.groupID != null)
					mapListID = mapListMapsListLoadGroup.groupID;
				else{
					// The generated ID is written back into the group so loadMapUpdateIDs can
					// resolve requiredListName to it later.
					mapListMapsListLoadGroup.groupID = maplistindex;
					mapListID = maplistindex;
				}
				
				MapList maplist = new MapList(mapListID,buttonID,	(mapListMapsListLoadGroup.type));
				maplist.listNameTxtID = mapListMapsListLoadGroup.listNameTxtID;
				maplist.isLoadedFromJson = true;
				Maps.mapLists.append(mapListID ,maplist);
				
				// Read back from Maps.mapLists so the items are loaded into the instance actually
				// stored there.
				maplist = Maps.mapLists.get(mapListID);
				if (maplist == null) {
					throwLoadMapsException.append("loadMapsFromJson maplist not found: " + mapListID);
					continue;
				}

				try {
					loadToMaplist(assetManager ,mapListMapsListLoadGroup, maplist);
					// The generated-ID counter advances only after a list loads without an
					// exception.
					maplistindex++;
				} catch (Exception e) {
					throwLoadMapsException.append("loadMapsFromJson load to list: " + Log.getStackTraceString(e));
				}
			}
			
			// Runs after the loop because required links need every group's final groupID.
			loadMapUpdateIDs(mapsListLoad);

			// Templates come straight from the asset and replace whatever TemplatesManager held.
			TemplatesManager.gameTemplates = mapsListLoad.gameTemplates;
		}
	}

    /**
     * Fill the mapListIDRequired (integer) field of Maplists from requiredListName
     * (not string but real ID)
     */
    static void loadMapUpdateIDs(MapsListLoad mapsListLoad){
        for (MapsListLoadGroup mapListMapsListLoadGroup: mapsListLoad.groups) {
                if (mapListMapsListLoadGroup == null) continue;
                if (mapListMapsListLoadGroup.requiredListName == null) continue;

                // The first group whose listName matches supplies its groupID; unlike the merge
                // pass, later matches are ignored.
                Integer reqID = null;
                for (MapsListLoadGroup mapListMapsListLoadGroupTmp: mapsListLoad.groups) {
                    if (mapListMapsListLoadGroupTmp == null) continue;
                    if (ZTSPacket.cmpString(mapListMapsListLoadGroupTmp.listName, mapListMapsListLoadGroup.requiredListName)){
                        reqID = mapListMapsListLoadGroupTmp.groupID;
                        break;
                    }
                }

                if (reqID != null){
                    // Nothing is set when the requiring group has no groupID or no MapList, or
                    // when the matched group has no groupID.
                    MapList mapList = mapListMapsListLoadGroup.groupID == null ? null : Maps.mapLists.get(mapListMapsListLoadGroup.groupID);
                    if (mapList != null) mapList.mapListIDRequired = reqID;
                }
        }

    }

    /**
	 * Load to maplist
	 */
	static void loadToMaplist(AssetManager assetManager, MapsListLoadGroup mapListMapsListLoadGroup, MapList maplist) {
		for (MapsListLoadItem mapListItem: mapListMapsListLoadGroup.items) {
			if (mapListItem == null) continue;

			// FIX groups add every item through addMapRandom and pass unpublishable items as
			// hidden; other groups skip unpublishable items entirely.
			if (mapListMapsListLoadGroup.type == Maps.EMapTypes.FIX) {
                boolean isHidden = !mapListItem.isPublishable();
				MapIdent.addMapRandom(assetManager, maplist, mapListItem.mapFileName, isHidden);
			}else{
                if (!mapListItem.isPublishable()) continue;

				// locktype picks the two flags for addMapCampaign: NONE gives false,false, PAY
				// gives false,true and LOCK_PAY gives true,true; a null locktype adds nothing.
				if (mapListItem.locktype == ELockType.NONE)
					MapIdent.addMapCampaign(assetManager, maplist, mapListItem.mapFileName,
							mapListItem.mapKey, false, false);
				else if (mapListItem.locktype == ELockType.PAY)
					MapIdent.addMapCampaign(assetManager, maplist, mapListItem.mapFileName,
							mapListItem.mapKey, false, true);
				else if (mapListItem.locktype == ELockType.LOCK_PAY)
					MapIdent.addMapCampaign(assetManager, maplist, mapListItem.mapFileName,
							mapListItem.mapKey, true, true);
			}
		}		
	}

	 /** Load  maps lists  */
	 public static synchronized void loadMapsUserCreated(Context context,  AccountDataHandler accountDataHandler ) {
         Log.e("Load Time", "loadMapsUserCreated-start");
		 throwLoadUserMaps.clear();
		try{
			// Deleting and re-creating -101 (custom) and -102 (market) gives each call fresh list
			// objects, and -102 also takes Defines.IS_MARKET_ENABLED. Maps.mapLists must already
			// exist; otherwise the exception is caught below and recorded.
			Maps.mapLists.delete(-101);
			Maps.mapLists.delete(-102);
			Maps.mapLists.put(-101, 
							new MapList(-101,
										R.id.btCampaignCustom, Maps.EMapTypes.TUTO));
			Maps.mapLists.put(-102, 
							new MapList(-102,
										R.id.btCampaignMarket, Maps.EMapTypes.TUTO, Defines.IS_MARKET_ENABLED));

		    // User and market maps are added only when a player is logged in; otherwise the two
		    // lists stay as just created.
		    boolean isLoggedIn = AccountFragment.getLoggedPlayerGlobalID(context) != null;
            if(isLoggedIn) {
                Gson gson = new Gson();
                for (Map.Entry<String, MapIdentHolder> e : MapPersistHandler.listMapIdents(MapPersistHandler.EMapidentType.USER).entrySet())
                    loadMapsUserInner(context, gson, e.getKey(), e.getValue(), false); // own maps are never locked
                for (MapIdentHolder mih : MapPersistHandler.listMapIdents(MapPersistHandler.EMapidentType.MARKET).values()) {
                    MapIdent mi = mih.getMapIdent(gson, false);
                    // Market maps go to -102 and count as fixed when their type is FIX, which also
                    // sets their lock flag in addToMapList.
                    addToMapList(context, mi, Maps.mapLists.get(-102), true, mi.mapType == Maps.EMapTypes.FIX);
                }
            }
		}catch(Exception ex){
			throwLoadUserMaps.append("Error loading user created maps:"+Log.getStackTraceString(ex));
		}
        Log.e("Load Time", "loadMapsUserCreated-end");
    }

	public static void loadMapsUserInner(Context context, Gson gson, Object mapKey
                , MapIdentHolder mih
                , boolean isLockMapIdent) {
        // A missing holder, MapIdent or target list throws RuntimeException; when called from
        // loadMapsUserCreated, this ends the whole user load.
        if(mih == null) throw new RuntimeException("No mapidentholder found, mapkey:" + mapKey);
		MapIdent mi = mih.getMapIdent(gson, false);
		if (mi == null) throw new RuntimeException("No mapident found, mapkey:" + mapKey);
        Log.e("MAPLOAD","loadMapsUserInner: mapkey:"+mapKey);

		boolean isMapFix = false;
        if(mi.mapType == Maps.EMapTypes.FIX) isMapFix = true;

		MapList maplist = null;
		// FIX maps go to list -100 and all others go to the custom list -101; -100 must already be
		// in Maps.mapLists.
		if (isMapFix) {
			maplist = Maps.mapLists.get(-100);
		}else{
			maplist = Maps.mapLists.get(-101);
		}

		if (maplist == null) throw new RuntimeException("No maplist found" + mi.mapType.toString());

        addToMapList(context, mi, maplist, true, isMapFix);
    }

    static void addToMapList(Context context,MapIdent mapIdent, MapList maplist
							, boolean canBeInList, boolean isMapFix) {
		if(Defines.isL()) Log.v("addToMapList","is map there?:"+mapIdent.mapKey+" ismapinlist:"+Maps.isMapInList(context, mapIdent.mapKey, maplist.mapListID) + " mapsget is null?:"+(Maps.maps.get(mapIdent.mapKey)==null));
		// Adds the list entry only once per mapKey, as judged by Maps.isMapInList for this list's
		// ID.
		if (!Maps.isMapInList(context, mapIdent.mapKey, maplist.mapListID)) {
			if(Defines.isL()) Defines.logv("addToMapList","adding to names:"+mapIdent.mapKey);
			maplist.mapNamesArr.add(new MapIdentLazy(mapIdent, isMapFix));
		}
		// With canBeInList true, an existing global entry is removed so the put below stores the
		// MapIdent passed in now; with false, an existing entry is kept.
		if (Maps.maps.get(mapIdent.mapKey) != null && canBeInList) {
			Maps.maps.remove(mapIdent.mapKey); // to make sure we have the last version in list
		}
		if (Maps.maps.get(mapIdent.mapKey) == null) {
			if(Defines.isL()) Defines.logv("addToMapList","adding to maps:"+mapIdent.mapKey);
			// Only fixed maps are stored in Maps.maps with the lock flag set.
			boolean	isLockMapIdent = isMapFix == true ? true :false;
			Maps.maps.put(mapIdent.mapKey, new MapIdentLazy(mapIdent, isLockMapIdent));
		}

	}
	
	/**
	 * Root of the maps asset as Gson fills it.
	 */
	public static class MapsListLoad {
		
		public MapsListLoadGroup[] groups;
		public MapListHolderCategory holderCategories[];
		public GameTemplates gameTemplates;

        public MapsListLoad(MapsListLoadGroup[] groups) {
			super();
			this.groups = groups;
		}
	}
	
	public static class MapsListLoadGroup {
		String buttonName;
		public String listNameTxtID;
		public String holderCategoryID;
		public Maps.EMapTypes type;
		public MapsListLoadItem[] items;
		
		/**
		 * The key that continuesThisListName and requiredListName are matched against.
		 */
		String listName;
		String c;
			// items are appended to the group with this listName
		String continuesThisListName;		
		/**
		 * Names the listName whose groupID becomes this group's MapList.mapListIDRequired.
		 */
		String requiredListName;
		Integer groupID; //comes from the JSON

		public MapsListLoadGroup(String buttonName, Maps.EMapTypes type, MapsListLoadItem[] items) {
			super();
			this.buttonName = buttonName;
			this.type = type;
			this.items = items;
		}
	}

	public class MapListHolderCategory {
        public String holderCategoryID;
        public String ancHolderCategoryID;
        public String holderCategoryTxtID;
    }

	
	public static class MapsListLoadItem {
		public String mapFileName;
		String mapKey;
		ELockType locktype;
		EPublishStatus publishStatus;
		ArrayList<EFlags> flags;
		
		public MapsListLoadItem(String mapFileName, ELockType locktype, EPublishStatus publishStatus) {
			super();
			this.mapFileName = mapFileName;
			this.mapKey = mapKey;
			this.locktype = locktype;
			this.publishStatus = publishStatus;
		}
		
		
		/**
		 * HIDDEN is never publishable, ONLY_DEV is publishable only when
		 * ToolsForAndroid.isDEVVersion reports a development build, and FULL or a null status
		 * always is.
		 */
		public boolean isPublishable() {
		    boolean ret = true;
            if (publishStatus != null) {
                if (publishStatus == EPublishStatus.HIDDEN) {
					ret &= false;
                }
		    }
			
            if (ret) { //check this only if not hidden
                if (publishStatus != null) {
                    if (publishStatus == EPublishStatus.ONLY_DEV) {
                        if (!ToolsForAndroid.isDEVVersion(ZTSApplication.getContext())) {
                            ret = false;
                        }
                    }
                }
            }
			
			return ret; 
		}

        /**
         * True only for ONLY_DEV, whatever the build type.
         */
        public boolean isPublishableOnlyDev() {
            if(publishStatus == null) return false;
            if(publishStatus == EPublishStatus.ONLY_DEV)  return true;
            return false;
        }

		/**
		 * A null flags list means the item has no flags.
		 */
		public boolean hasSpec(EFlags flag){
			if(flags != null)
			for (EFlags eFlags : flags) {
				if(eFlags == flag)
					return true;
			}
			return false;
		}
	}

    /**
     * Selects the pair of lock flags that loadToMaplist passes to addMapCampaign.
     */
    public enum ELockType {
        NONE,LOCK_PAY,
        PAY
    }
	
	public enum EPublishStatus {
		FULL,		//always publishable
		HIDDEN,		//not publishable
		/**
		 * Publishable only on development builds.
		 */
		ONLY_DEV
	}

	public enum EFlags{
		
		ENGINE_HAS_INVENTORY
	}
}
