/*
 * Builds, from the builders JSON asset and from local unit drafts, the relation between unit types
 * and the types that may build them. Each parsed BuilderDef names a unit type and its builders.
 * loadBuildersFromJson resolves those names to type ids and then merges drafts.
 * getBuildersOfUnitType scans the defs directly. getBuildablesThisUnitTypeCanBuild inverts them
 * into the unitsCanBuildThese cache, which the runtime and draft methods then edit in place.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class LoadBuilders {
	
	/**
	 * Every def's trnBuilders is resolved before drafts are merged, because merging fills the
	 * cache from def.builders. A parse failure is rethrown with the stack trace and the raw text.
	 * A missing asset skips parsing, but drafts are still merged into whatever container is
	 * already loaded.
	 */
	public static void loadBuildersFromJson() {
		AssetManager assetManager = ZTSApplication.getContext().getAssets();
		Gson gson = new Gson();
	    String jsonString = FileManager.readAssetTextFile(assetManager, Defines.fileBuilders );
	    if (jsonString != null) {
	    	loadedBuilders = null;	    
		    try {
		    	BuildersContainer bGson = gson.fromJson(jsonString, BuildersContainer.class);
		    	loadedBuilders = bGson;
		    } catch (Exception exp) 
		    {
	    		   throw new RuntimeException("BuildersContainer Json ERROR:" + Defines.fileBuilders + " x:" +Log.getStackTraceString(exp) + ":" + jsonString);
		    }
		    
		    if (loadedBuilders != null && loadedBuilders.list != null) {
		    	for (BuilderDef bDef: loadedBuilders.list)
		    	{
		    		if (bDef != null) {
		    			bDef.builders = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(bDef.trnBuilders, "trnBuilders", bDef.unitIdString);
		    		}
		    	}
		    }
	    }
	    Log.e("DRAFT" , "OUTSIDE: Mass Adding to builders start");
	    addUnitDraftsToBuildersListNoLog();
	    Log.e("DRAFT" , "OUTSIDE: Mass Adding to builders end");
	}
	
	/**
	 * Key is the builder type id and the value is the set of type ids it can build. It is filled
	 * lazily, so any change to the defs must update or drop the affected keys.
	 */
	public static HashMap<Integer, HashSet<Integer>> unitsCanBuildThese = new HashMap<Integer, HashSet<Integer>>();
	
	/**
	 * Inverts the defs on first request: each def whose builders contain typeId adds its own type.
	 * For example, defs for types 10 (builders {5,7}) and 11 (builders {5}) give 5 -> {10,11} and
	 * 7 -> {10}. An empty result is cached too, and the cached set itself is returned, so callers
	 * that add to it change the cache.
	 */
	public static HashSet<Integer> getBuildablesThisUnitTypeCanBuild(int typeId) {
		if (!unitsCanBuildThese.containsKey(typeId)) {
			HashSet<Integer> added = new HashSet<Integer>();
			if (loadedBuilders != null && loadedBuilders.list != null)
			for (BuilderDef def: loadedBuilders.list ) {
				if (def != null && def.builders != null && def.builders.contains(typeId)) {
				    int uid = def.getUnitTypeID();
				    // A def whose type resolves to -1 is logged and left out of the set.
				    if (uid != -1) {
				    	added.add(uid);
				    } else
				    {
				    	Log.e("ERROR","Unity type not found for unity typeID:" + def.unitIdString);
				    }
				}
			}
			unitsCanBuildThese.put(typeId, added);
		}
		
		return unitsCanBuildThese.get(typeId);
	}
	
	//================================== json classes
	//
	public class BuildersContainer {
		public ArrayList<BuilderDef> list;
	}
	
	
	public static class BuilderDef {
		public String unitIdString; //for json reading
		public Unit.UnitList trnBuilders;
		/**
		 * Gson skips transient fields, so this stays null until it is filled from trnBuilders
		 * after parsing.
		 */
		public transient HashSet<Integer> builders;
		
		int unitID = 0; //resolved lazily from unitIdString
		
		public int getUnitTypeID() {
			// A -1 result is cached as well, so a name that fails to resolve is translated only
			// once.
			if (unitID == 0) {
				unitID = Unit.translateUnit(unitIdString);
			}
			return unitID;
		}
	}
	
	
	public static BuildersContainer loadedBuilders;
	
	
	/**
	 * Looks in the opposite direction to the cache: returns the def's own builder set for the
	 * first def of this type, or null when none matches or nothing is loaded.
	 */
	public static HashSet<Integer> getBuildersOfUnitType(int mainUnitTypeID) {
		if (loadedBuilders != null && loadedBuilders.list != null)
		for (BuilderDef maybe: loadedBuilders.list) {
			if (maybe != null) {
				if (maybe.getUnitTypeID() == mainUnitTypeID) {
					return maybe.builders;
				}
			}
		}
		return null;
	}
	
	
	//------------------------------ runtime draft builders
	
	public static void addBuildersLineRuntime(Unit unit) {
		if (loadedBuilders == null || unit == null) {
			return;
		}
		
		// The type id is set directly, so getUnitTypeID never translates the name for this def.
		BuilderDef def = new BuilderDef();
		def.unitID = unit.type;
		def.unitIdString = unit.unitTypeName ;
		def.trnBuilders = unit.trnBuilders;
		def.builders = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(def.trnBuilders, "trnBuilders", def.unitIdString);
		
		// Cached sets of every builder in this row get the new def's type, so drafts merged into
		// them are kept.
		loadedBuilders.list.add(def);
		//also update the cached hashmap
		if (def.builders != null)
		for (Integer  id : def.builders) {
			// Only builders that already have a cache entry are updated; the others find the new
			// def on their first query, since it is already in the list.
			HashSet<Integer> cached = unitsCanBuildThese.get(id);
			if (cached != null && def.getUnitTypeID() != -1) {
				cached.add(def.getUnitTypeID());
			}
		}
	}
	
	public static void addUnitDraftsToBuildersListNoLog() {
		// Translation errors from drafts go to a throwaway collector; the previous collector is
		// put back afterwards.
		ThrowedExceptions backup = Unit.translateAllJsonNamingsErrors;
		Unit.translateAllJsonNamingsErrors = new ThrowedExceptions(); //no throws on draft
		addUnitDraftsToBuildersList();
		Unit.translateAllJsonNamingsErrors = backup;
	}
	
	/**
	 * Each valid draft's local type id joins the buildable set of every type in its trnBuilders,
	 * creating cache entries as needed. For example, a draft with id 900 built by types 5 and 7
	 * lands in the sets for keys 5 and 7.
	 */
	public static void addUnitDraftsToBuildersList() { //for all drafts
		List<LocalUnitDrafts.UnitDraft> list = LocalUnitDrafts.getListDrafts();
		for (LocalUnitDrafts.UnitDraft draft : list) {
			if (draft.isDraftInvalid) {
				removeUnitDraft(draft);
				continue;
			}
			
			Unit orig = draft.ud.unitStatSheet.unit;
			HashSet<Integer> translated = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(orig.trnBuilders, "trnBuilders", orig.unitTypeName);
			if (translated != null)
			for (Integer id: translated)
			{
				addUnitDraftToBuildersList(id, draft.localUnitTypeID); 
			}
		}
	}
	
	public static void addUnitDraftToBuildersList(Integer TypeIDWhoCanBuild, Integer TypeIDOfNewDraft) {
		
		HashSet<Integer> ret = getBuildablesThisUnitTypeCanBuild(TypeIDWhoCanBuild);
		if (ret != null)
		{
			if (!ret.contains(TypeIDOfNewDraft)) { 
				ret.add(TypeIDOfNewDraft);
			}
		}
		
	}
	
	/**
	 * Only the cached sets are edited; the loaded defs are left untouched.
	 */
	public static void removeUnitDraft(LocalUnitDrafts.UnitDraft draft) {
		Integer id = draft.localUnitTypeID;
		for (HashSet<Integer> hash : unitsCanBuildThese.values()) {
			hash.remove(id);
		}
		
	}
	
}
