/*
 * Loads game constants from the consts JSON asset: categories, category modifier relations,
 * category assignments, terrain types, composite terrain types and terrain affects. The sections
 * are applied in the order their lookups need. Categories come before the relations and
 * assignments that find them by name, and single tile types come before the tile pairs that
 * resolve names to terrain ids. Name problems are appended to the shared throwLoadConstException
 * collector while loading goes on, and only a parse failure stops the load. Terrain affects are
 * stored unresolved, and their fillReferences step later turns names into ids.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.graphics.Color;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashSet;

public class LoadConsts {
	
	public static void loadConstsFromJson() {
		// Errors from an earlier load are dropped, so the collector reports only this run.
		throwLoadConstException.clear();
		
		AssetManager assetManager = ZTSApplication.getContext().getAssets();
		Gson gson = new Gson();
	    String jsonString = FileManager.readAssetTextFile(assetManager, Defines.fileConstsDef );
	    // A missing asset returns without recording an error and leaves every constant as it was,
	    // including Const.terrainAffects.
	    if (jsonString == null)
	    {
	    	// ERROR, should exists
	    	return;
	    }
	    ConstsLoad consts;
	    try {
	    	consts = gson.fromJson(jsonString, ConstsLoad.class);
	    } catch (Exception exp) {
	    	throwLoadConstException.append("Consts Json ERROR:" + Defines.fileConstsDef + " x:" +Log.getStackTraceString(exp) + ":" + jsonString);
	    	return;
	    }
	    
	    Log.e("filtercat" , "cat start");
	    if (consts.categories != null) {
	    	// Only categories without an explicit id take the next number, in file order. If the
	    	// second and fifth entries lack ids, they get 100000 and 100001. Skipped entries use
	    	// no number.
	    	int firstFreeID = 100000; //generated ids for categories without an explicit id
	    	for (CategoryLoad load: consts.categories) {
	    		if (load == null || load.idString.contains("//")) {
	    			continue;
	    		}
	    		Integer idToUse = (load.id != null ? load.id : (Integer) firstFreeID++);
	    		new CategoryHandler.Category(idToUse, load.idString,0, load.specs, load.textureID);
	    	}
	    }
	    if (consts.catModifierRels != null) {
	    	for (CategoryPairLoad load : consts.catModifierRels) {
	    		int catid = CategoryHandler.getCat( load.catIdString);
	    		// A missing source name is recorded, but its targets are still looked up and
	    		// processed.
	    		if (catid == -1 )
	    		{
	    			throwLoadConstException.append("Unitmodifier Category name not found: " + load.catIdString );
	    		}
	    		for (String str: load.toCatIdStrings) {
	    			// A null target records an error and ends this row; targets after it are
	    			// neither checked nor added.
	    			if (str == null) {
	    				throwLoadConstException.append("Unitmodifier (to) Empty row - CHECK COMMAS!: ");
	    				break;
	    			}
	    			int toid = CategoryHandler.getCat(str);
	    			if (toid == -1)
					{
						throwLoadConstException.append("Unitmodifier Category (to) name not found: " + str );
					} else
					{
						Const.addUnitModifierRel(catid, toid);
					}
	    		}
	    	}
	    	
	    }
	    if (consts.catAss != null) {
	    	for (CategoryPairLoad load : consts.catAss) {
	    		int catid = CategoryHandler.getCat( load.catIdString);
	    		if (catid == -1 )
	    		{
	    			throwLoadConstException.append("CatAssignemnt Category name not found: " + load.catIdString );
	    		}
	    		// The array is sized to the full target list, so slots after a null target keep 0:
	    		// for example, [a, null, b] gives [id of a, 0, 0]. Unknown names leave -1 in their
	    		// slot.
	    		int[] catidTos = new int[load.toCatIdStrings.length];
	    		int i =0;
	    		for (String str: load.toCatIdStrings) {
	    			if (str == null) {
	    				throwLoadConstException.append("CatAssignemnt (to) Empty row - CHECK COMMAS!: ");
	    				break;
	    			}
	    			catidTos[i] = CategoryHandler.getCat(str);
	    			if (catidTos[i] == -1)
					{
						throwLoadConstException.append("CatAssignemnt (to) Category name not found: " + str );
					}
	    			i++;
	    		}
	    		new CategoryHandler.CategoryAss(catid, null, catidTos);
	    	}
	    	
	    }
	    //TILETYPES
	    if (consts.tileTypes != null) {
	    	for (TerrainTypeLoad tilet : consts.tileTypes) {
	    		if (tilet == null) {
	    			continue;
	    		}
	    		// Color.parseColor throws on an unparsable rgb string, which ends the whole load
	    		// instead of adding an error entry. TerrainType is created as an inner instance of
	    		// Game.consts, so that object must already exist.
	    		Const.TerrainType tt = Game.consts.new TerrainType(tilet.id,tilet.idString, tilet.jsonNaming, Color.parseColor(tilet.rgb), tilet.tileType,  tilet.checkTerrainForBestWalk);
	    	
	    		// Only an explicit true is applied; null or false keep whatever the constructor
	    		// set. Tile pairs below copy false as well.
	    		if (tilet.isWater != null && tilet.isWater == true) {
	    			tt.isWater = true;
	    		}
	    	}
	    }
	    if (consts.tilePairs != null) {
	    	for (TilePairLoad tilep : consts.tilePairs) {
	    		if (tilep == null) {
	    			continue;
	    		}
	    		
	    		// Names resolve against terrain types already registered, so the tileTypes entries
	    		// must come first.
	    		int[] toIDs = getTerrainTypeIDsFromStrings("consts.tilePairs.toTileIdStrings", tilep.toTileIdStrings);
	    		Const.TerrainType tt = Game.consts.new TerrainType(tilep.id, tilep.idString, toIDs);
	    		if (tilep.isWater != null) {
	    			tt.isWater = tilep.isWater;
	    		}
	    		
	    	}
	    }
    	// A missing section becomes an empty container, so callers can ask hasTerrainAffects
    	// without a null check.
    	Const.terrainAffects =  consts.terrainAffects; 
    	if (Const.terrainAffects == null){
    		Const.terrainAffects = new TerrainAffects();
    	}
	    
	}
	
	//creates a list by idstrings. If not found, the entry is -1 and the error is logged
	public static int[] getTerrainTypeIDsFromStrings(String fromText, String[] toTileIdStrings) {
		// A null entry stops the loop, leaving that slot and the rest at 0 rather than -1: for
		// example, {a, null, b} gives {id of a, 0, 0}.
		int[] toIDs = new int[toTileIdStrings.length];
		int i =0;
		for (String str: toTileIdStrings) {
			if (str == null) {
				throwLoadConstException.append(fromText +" Empty row - CHECK COMMAS!: ");
				break;
			}
			toIDs[i] = Const.translateTerrainTypeIDString(str);
			if (toIDs[i] == -1)
			{
				throwLoadConstException.append(fromText+ " TileType name not found: " + str );
			}
			i++;
		}
		return toIDs;
	}
	
	
	/**
	 * Both the loader and TerrainAffect.fillReferences write here. It is cleared only when
	 * loadConstsFromJson starts, so errors found later during resolution add to that run's list.
	 */
	public static ThrowedExceptions throwLoadConstException = new ThrowedExceptions();
	
	//================================== json classes
	//
	public static class ConstsLoad {
		CategoryLoad[] categories;
		CategoryPairLoad[] catModifierRels;
		CategoryPairLoad[] catAss;
		TerrainTypeLoad[]  tileTypes;
		TilePairLoad[]  tilePairs;
		TerrainAffects terrainAffects;
	}
	
	
	public static class CategoryLoad {
		Integer id;
		String idString;
		
		Integer isDocAndOrder;
		ECategorySpecs specs[];
		//the icon texture, if needed for a map/item filter
		String textureID;	
		
		public enum ECategorySpecs { 
			SHOW_AS_FILTER, 
			SHOW_AS_FILTER_N_OTHERS
			};
		
		public CategoryLoad(Integer id, String strid, Integer isDocAndOrder) {
			this.id  = id;
			this.idString = strid;
			
			this.isDocAndOrder = isDocAndOrder;
		}
		
		/**
		 * Returns true when any stored spec equals any searched spec. For example, specs
		 * [SHOW_AS_FILTER] with hasSpec(SHOW_AS_FILTER_N_OTHERS, SHOW_AS_FILTER) give true. No
		 * stored specs, or no search values, give false.
		 */
		public boolean hasSpec(ECategorySpecs... search) {
			if (specs == null) {
				return false;
			}
			for (ECategorySpecs style:specs) {
				if  (search == null || search.length <= 0) {
					continue;
				}
				for (ECategorySpecs check : search ) {
					if (style ==check) {
						return true;
					}
				}
			}
			return false;
		}
	}
	
	
	public static class CategoryPairLoad {
		String catIdString;
		String[] toCatIdStrings;

		public CategoryPairLoad(String catstrid, String[] tocatstrings) {
			this.catIdString  = catstrid;
			this.toCatIdStrings = tocatstrings;
		}
	}
	
	public static class TerrainTypeLoad {
		Integer id;
		String idString;
		String jsonNaming; 
		String rgb; 
		WorldMap.ETileType tileType; 
		String checkTerrainForBestWalk;
		
		Boolean 	isWater;
		
		public TerrainTypeLoad(Integer id, String idString, String jsonNaming, String colorRGB, WorldMap.ETileType tileType, Boolean isWater) {
			this.id = id;
			this.idString = idString;
			this.jsonNaming = jsonNaming;
			this.rgb = colorRGB;
			this.tileType = tileType;
			this.isWater = isWater;
		}
	}
	
	public static class TilePairLoad {
		Integer id;
		String idString;
		String[] toTileIdStrings; 
		Boolean isWater;
		public TilePairLoad(Integer id, String idString, String[] toTileIds) {
			this.id = id;
			this.idString = idString;
			this.toTileIdStrings = toTileIds;
		}
	}
	
	
	//================================== TerrainAffect
	public static class TerrainAffects {
		public ArrayList<TerrainAffect> affectList;
		
		public boolean hasTerrainAffects() {
			return affectList != null && affectList.size() > 0;
		}
		
		/**
		 * Must run after terrain types and unit definitions are loaded, because each affect
		 * translates its names into ids; null entries are skipped.
		 */
		public void fillReferences() {
			if (affectList != null && affectList.size() > 0) { //should fill up references
				for (TerrainAffect affect : affectList) {
					if (affect != null) {
						affect.fillReferences();
					}
				}
			}
		}
	}
	
	public static class TerrainAffect {
		String[] terrainTypeIdStrings; //json:  who can suffer from it
		/**
		 * Gson ignores transient fields, so these stay null until fillReferences fills them. Until
		 * then hasTerrainTypeID and hasAffectedUnitType return false.
		 */
		public transient int[] terrainTypeIds; //processed in fillReferences
		
		public Unit.UnitList trnAffectedUnits;
		public transient HashSet<Integer> affectedUnits;
		
		public Unit.UnitList trnRequires;
		public transient HashSet<Integer> requires;
		
		public String[] trnEffects;
		public transient int[] effects;
		
		public boolean hasTerrainTypeID(int ttid) {
			boolean cont = false;
			if (terrainTypeIds != null) {
				for (int terrain: terrainTypeIds) {
					if (terrain == ttid) {
						cont = true;
					}
				}
			}
			return cont;
		}
		
		public boolean hasAffectedUnitType(int testUnitTypeID) {
			boolean cont = false;
			if (affectedUnits != null) {
				for (int terrain: affectedUnits) {
					if (terrain == testUnitTypeID) {
						cont = true;
					}
				}
			}
			return cont;
		}
		
		//Resolves the json strings into ids and reports wrong definitions
		public void fillReferences() {
			String str = "";
			if (terrainTypeIdStrings != null) {
				terrainTypeIds = getTerrainTypeIDsFromStrings("TerrainAffect fillReferences", terrainTypeIdStrings); 
			}
			// With no terrain names, the error is recorded and nothing else is resolved, so the
			// effects and unit sets stay null.
			if (terrainTypeIds == null || terrainTypeIds.length == 0) { //wrong def
				throwLoadConstException.append("TerrainAffect definition does not contain terrainTypeIdStrings");
			} else {
				// The first terrain name labels this affect's later error messages.
				str = terrainTypeIdStrings[0]; //display the first for error
				
				if (trnEffects != null) {
					effects = LoadEffectDefs.translateTrnEffectsToArray(trnEffects, "TerrainAffects:trnEffects");
				}
				// The source names of effects and affected units are dropped once translated. A
				// second call therefore keeps the ids from the first call instead of translating
				// again.
				trnEffects = null;
				if (effects == null || effects.length == 0) { //wrong def
					throwLoadConstException.append("TerrainAffect definition does not contain trnEffects :" + str);
				}
				
				if ( trnAffectedUnits != null) {
					affectedUnits = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(
										trnAffectedUnits, "TerrainAffects:trnAffectedUnits", str);
				}
				
				if ( trnRequires != null) {
					//require may be empty, thats OK!
					requires = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlistToArrayListNG(
										trnRequires, "TerrainAffects:trnRequires", str);
				}
				trnAffectedUnits = null;
				
				// Requires gets no such check, so an empty or missing requires list is not
				// reported.
				if (affectedUnits == null || affectedUnits.size() == 0) { //wrong def
					throwLoadConstException.append("TerrainAffect definition does not contain affectedUnits :" + str);
				}
			}
			
			
		}
		
	}
	
}
