/*
 * Keeps the game's catalogue of maps and the terrain-tile rules used to draw and edit them.
 * MapIdent describes one map and registers itself in the static maps table by key, and MapList
 * groups maps under an int id in mapLists. cacheMapsDirectory must parse an asset directory into
 * cachedDirectories before the getMapIdentFrom… methods can copy those entries into maps under
 * prefixed keys. TerrainJoinFile picks a replacement tile for a placed tile from its neighbours,
 * using each master tile's table of neighbour bit patterns, and Terrain stores a map's tile ids.
 * The bitmap helpers crop tile images out of tilesets and assemble block previews.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.Log;
import android.util.SparseArray;
import android.util.SparseIntArray;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;
import java.util.UUID;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.SmoothCamera;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.RatioResolutionPolicy;

public class Maps {

	/**
	 * Negative ids for special map lists; getIncompleteCampaignMaps skips MAP_LIST_FIX and scans
	 * every other list, including these.
	 */
	public static final int MAP_LIST_FIX = -100;
	public static final int MAP_LIST_CUSTOM = -101;
	public static final int MAP_LIST_MARKET_SKIRMISH = -102;

	// map types
	public static enum EMapTypes {
		/**
		 * isPayable needs CAMPAIGN, isGameDeletableByUser excludes CAMPAIGN and TUTO, and the
		 * award methods give zero gems to FIX maps.
		 */
		TUTO, CAMPAIGN, FIX, MP_SCENARIO
	}

	/**
	 * Result of getEarnedAwards: gems from 0 to 4 and stars from 0 to 3.
	 */
	public static class EarnedAwards {
		int gems;
		int stars;
	}

	/**
	 * Constructors that don't take race or color leave race at 0 and color null, and the shortest
	 * form also sets team to 0.
	 */
	public static class StarterPlayer implements Serializable {

		private static final long serialVersionUID = -4599759490011482757L;

		public StarterPlayer() {

		}
		
		public StarterPlayer(int playerNr, String name, Defines.EController controllerType) {
			this.playerNr = playerNr;
			this.controllerType = controllerType;
			this.name = name;
			this.team = 0;
		}
		public StarterPlayer(int playerNr, String name, Defines.EController controllerType, int team) {
			this.playerNr = playerNr;
			this.controllerType = controllerType;
			this.name = name;
			this.team = team;
		}
		public StarterPlayer(int playerNr, String name, Defines.EController controllerType, int team, int race ) {
			this.playerNr = playerNr;
			this.controllerType = controllerType;
			this.name = name;
			this.team = team;
			this.race = race;
		}
		public StarterPlayer(int playerNr, String name, Defines.EController controllerType, int team, int race, Defines.EColors color ) {
			this.playerNr = playerNr;
			this.controllerType = controllerType;
			this.name = name;
			this.team = team;
			this.race = race;
			this.color = color;
		}
		public StarterPlayer(int playerNr, String name, Defines.EController controllerType, int team, Defines.EColors color) {
			this.playerNr = playerNr;
			this.controllerType = controllerType;
			this.name = name;
			this.team = team;
			this.color = color;
		}
		/**
		 * Only the AI1 and AI2 controllers count as AI; every other value, null included, gives
		 * false.
		 */
		public boolean isAiPlayer() {
			return controllerType == Defines.EController.AI1 || controllerType == Defines.EController.AI2;
		}
		int race = 0;
		Defines.EColors color = null;

		int team;
		Defines.EController controllerType;
		int playerNr;
		String name;
	}

	/**
	 * Links a transition tile to the master tile it belongs to and to the terrain name it leads
	 * into, and both secondary lookups in TerrainJoinFile read this.
	 */
	public static class SecondaryData {
		MasterTile masterTile;
		String tileIsSecondarily;
		public SecondaryData(MasterTile masterTile, String tileIsSecondarily) {
			this.masterTile = masterTile;
			this.tileIsSecondarily = tileIsSecondarily;
		}
	}
	/**
	 * Maps each target tile id to a threshold in the 0..1 range of Math.random; getAlternative
	 * uses these to swap a placed tile for a variant at random.
	 */
	public static class AlternativeTiles {
		int sourceTileID;
		public SparseArray<Float> targetTilePercents;
		public AlternativeTiles(int sourceTileID, SparseArray<Float> targetTilePercents) {
			this.sourceTileID = sourceTileID;
			this.targetTilePercents = targetTilePercents;
		}
	}
	
	/**
	 * A multi-tile block is the master tile plus items placed at row and column offsets from the
	 * master. The bounding-box methods turn those offsets into a grid whose origin is the top-left
	 * cell.
	 */
	public static class Block {
		public int master; // tile id at the master position of the block
		
		/**
		 * min and max start at 0, so the master's own row is always inside the box. For example,
		 * row deltas -1 and 2 give 1 + 1 + 2 = 4 rows.
		 */
		public int getBoundingBoxTileRows() {
			int min=0;
			int max =0;
			for (BlockItem blockItem : blockItems) {
				if (min> blockItem.rowDelta) min = blockItem.rowDelta;
				if (max< blockItem.rowDelta) max = blockItem.rowDelta;
			}
			return Math.abs(min) + 1 + max; 
		}
		public int getBoundingBoxTileCols() {
			int min=0;
			int max =0;
			for (BlockItem blockItem : blockItems) {
				if (min> blockItem.colDelta) min = blockItem.colDelta;
				if (max< blockItem.colDelta) max = blockItem.colDelta;
			}
			return Math.abs(min) + 1 + max; 
		}
		
		/**
		 * The master sits as many rows down as the most negative row delta, so deltas -2 and 1 put
		 * it at row 2. With no negative delta it sits at row 0.
		 */
		public int getBoundingBoxMasterPositionRow() {
			int min=0;
			for (BlockItem blockItem : blockItems) {
				if (min> blockItem.rowDelta) min = blockItem.rowDelta;
			}
			return Math.abs(min); 
		}
		public int getBoundingBoxMasterPositionCol() {
			int min=0;
			for (BlockItem blockItem : blockItems) {
				if (min> blockItem.colDelta) min = blockItem.colDelta;
			}
			return Math.abs(min); 
		}
		/**
		 * Turns box coordinates back into a tile id. The master's own cell returns master, and any
		 * other cell returns the item whose delta plus the master position matches, so master
		 * position (1,0) with item delta (-1,0) fills cell (0,0). Empty cells return null. The
		 * master position is recomputed for every item.
		 */
		public Integer getItemInBoundingBoxPosition(int row, int column) {
			if (getBoundingBoxMasterPositionRow() ==row&&getBoundingBoxMasterPositionCol()==column) return master;

			for (BlockItem blockItem : blockItems) {
				if (blockItem.rowDelta + getBoundingBoxMasterPositionRow() ==row&&blockItem.colDelta + getBoundingBoxMasterPositionCol()==column) return blockItem.tileId;
			}
			return null;
		}
		public BlockItem[] blockItems;
		public String[] blockItemDefs;

		
		public String comment;



	}
	public static class BlockItem {
		int rowDelta;
		int colDelta;
		int tileId;
		public BlockItem(int rowDelta, int colDelta, int tileId) {
			this.rowDelta = rowDelta;
			this.colDelta = colDelta;
			this.tileId = tileId;
		}
	}
	
	/**
	 * One tile type as read from the terrain JSON: its terrain class, its image source and crop,
	 * and its drawing layer. isDefault marks the tile that getDefaultTile falls back to.
	 */
	public static class TerrainTileDefinition {
		public boolean isDefault;
		public int terrainClassID;
		public String terrainClassName;

		public String imgName;
		public int imgPrepTextureID;
		public Rect imgCropToRect;
		
		public int imgColumns;
		public int id;
		public PreparedSprites.ETargetedLayers layer;
		public String imgTilesetPositionRange;
		/**
		 * Kept as an Integer so that an absent value stays null. inheritPrevTiledefinition then
		 * places this tile one step after the previous tile in the tileset.
		 */
		public Integer imgTilesetPosition;
		public int imgTilesetTileSize;
		public int imgTilesetColumnCount;
		
		public boolean skipMe;
		public boolean obsolete;
		public boolean skipMeWhenPublic;
	}
	/**
	 * Top-level JSON shape of the tile definition file, holding a single array of definitions.
	 */
	public static class TerrainTileDefinitionFile {
		public TerrainTileDefinition[] TerrainTileDefinitionList;
	}
	/**
	 * The tile-join rules. The methods read the indexed SparseArray fields, not the string arrays
	 * next to them. Several helpers read LoadTerrain.terrainJoinFile instead of this instance, so
	 * the global copy must be loaded before these methods are called.
	 */
	public static class TerrainJoinFile {
		public MasterTile[] masterTiles;
		public Block[] inputBlocks;
		public SparseArray<Block> blocks;
		public SparseArray<AlternativeTiles> tileAlternatives;
		public String[] tileAlternativesString;
		
		public SparseArray<String> tileIsBasicallyIndexed;
		public SparseArray<SecondaryData> tileIsSecondarilyIndexed;

		public String[] tileIsBasically;

		public boolean isMasterTile(int tileID) {
			return (getMasterTile(tileID)!=null);
		}
		public MasterTile getMasterTile(int tileID) {
			for (MasterTile masterside : masterTiles) {
				if (masterside.id==tileID) return masterside;
			}
			return null;
		}
		/**
		 * Same scan as getMasterTile, but when the id is not a master it falls back to the master
		 * that the tile is a transition tile of. It returns null when neither matches.
		 */
		public MasterTile getMasterTileSmart(int tileID) {
			for (MasterTile masterside : masterTiles) {
				if (masterside.id==tileID) return masterside;
			}
			return getMasterTileFromNonMasterTile(tileID);
		}

		/**
		 * True when both tiles map to the same basic terrain name. It is false whenever the first
		 * tile has no entry, even if the second has none either.
		 */
		public boolean isSimilarTile(int tileID1, int tileID2) {
			return ( tileIsBasicallyIndexed.get(tileID1)!=null && ZTSPacket.cmpString( tileIsBasicallyIndexed.get(tileID1), tileIsBasicallyIndexed.get(tileID2) ));
		}
		public Block getBlock(int tileID) {
			return blocks.get(tileID);
		}
		// 1: the tile is the master of a block, -1: the tile is an item of a block, 0: not in any block
		public int isInBlock(int tileID) {
			int result = 0;
			// is it a master tile?
			for (int i=0; i< blocks.size(); i++) {
				if (blocks.keyAt(i)==tileID) return 1;
			}
			for (int i=0; i< blocks.size(); i++) {
				Block otherBlock = blocks.valueAt(i);
				for (BlockItem blockItem : otherBlock.blockItems) {
					if (blockItem.tileId==tileID) return -1;
				}
			}
			return result;
		}
		
		/**
		 * Picks the tile that should actually be placed. It finds the placed tile's terrain and
		 * master, counts which neighbouring terrain the master has a transition to and that
		 * appears most often, and encodes which neighbours match the master's terrain as a bit
		 * pattern. It looks that pattern up in the master's table for the winning terrain, and the
		 * result always passes through getAlternative.
		 */
		public Integer getReplacementTile(int tileIDPutting, Integer[] sorroundingTileTypeIDs) {
			// Starting from the placed tile means any failed step, such as no master, no neighbour
			// terrain or no table entry, returns the tile unchanged apart from a possible random
			// alternative.
			Integer result =  (Integer) (int) tileIDPutting;// first identify the underlying master type (actually its terrain class)
			
			String masterTileTypeName = tileIsBasicallyIndexed.get(tileIDPutting);			
			MasterTile mt = getMasterTile(tileIDPutting);
			if (mt==null) {
				// the tile is not a master but maybe it connects on a master side
				mt = getMasterTileFromNonMasterTile(tileIDPutting);
			}

			// identify which of the surrounding terrains is the most represented
			String mostlySurroundedTerrain =null;
			int mostlyUsed = -1;
			String mostlyUsedName = null;
			if (Defines.isL()) Log.v("tilejoin", "21" );

			// For each non-null neighbour, counts how many neighbours resolve to the same terrain,
			// which takes n² resolutions. A neighbour always matches itself, so a counted terrain
			// has at least 1.
			for (int i=0; i< sorroundingTileTypeIDs.length; i++) {
				Integer observedTypeID = sorroundingTileTypeIDs[i];
				if (Defines.isL()) Log.v("tilejoin", "22 i:" +i+ " id:"+observedTypeID +"mostlyusedname:" + mostlyUsedName );
				
				if (sorroundingTileTypeIDs[i]!=null) {
					String observed = getBasicalOrSecondaryTerrainThatConnectsToThisMaster(observedTypeID, mt, masterTileTypeName);
					if (observed!=null) {
						if (Defines.isL()) Log.v("tilejoin", "23 i:" +i+ " id:"+observedTypeID + "observed:" + observed );

						int cnt = 0;
						for (int j=0; j< sorroundingTileTypeIDs.length; j++) {
						if (sorroundingTileTypeIDs[j]!=null) {
							String observed2 = getBasicalOrSecondaryTerrainThatConnectsToThisMaster(sorroundingTileTypeIDs[j], mt, masterTileTypeName);
							if (ZTSPacket.cmpString(observed,observed2))  cnt++;	
						}
						}
						// only terrains the master has a transition to count
						if (cnt>mostlyUsed && !ZTSPacket.cmpString(masterTileTypeName,observed) && mt!=null && mt.hasTransitionToTerrain(observed)) { 
							// The strict > keeps the earliest neighbour's terrain when two
							// terrains have equal counts. The master's own terrain and terrains
							// with no transition table are never picked.
							mostlyUsedName = observed;
							mostlyUsed=cnt;
							
						} 
					}
				}
				
			} // for each surroundings
			// A terrain is accepted only if some neighbour produced it. Otherwise
			// mostlySurroundedTerrain stays null and the tile is returned as placed.
			if (mostlyUsedName!=null && mostlyUsed > 0) mostlySurroundedTerrain = mostlyUsedName;

			if (Defines.isL()) Log.v("tilejoin", "24 surr:" +mostlySurroundedTerrain + " master:" + masterTileTypeName  + " mt null?:" + (mt==null) ); 

			// Builds the pattern by prepending one bit per neighbour, so neighbour 0 becomes the
			// lowest bit. For example, neighbours [master, other, null, other] give "1", "01",
			// "101" and then "0101", which is 5.
			if (mostlySurroundedTerrain!=null && masterTileTypeName!=null && mt != null ) {
				int bit;
				String bitStr = "";
				for (int i=0; i< sorroundingTileTypeIDs.length; i++) {
					String observed = masterTileTypeName;
					 // A null neighbour keeps the master's terrain name and so counts as a
					 // matching side, with bit 1.
					 if (sorroundingTileTypeIDs[i]!=null) observed = tileIsBasicallyIndexed.get(sorroundingTileTypeIDs[i] ); 
					// identify which sides are of the master type
					if (Defines.isL()) Log.v("tilejoin", "25 surr:" +mostlySurroundedTerrain + " master:" + masterTileTypeName +  " mt null?:" + (mt==null)+ " observ:"+observed ); 

					boolean isSideTileIsMasterType = ZTSPacket.cmpString(observed,masterTileTypeName);
					 // A transition tile that leads into the master's terrain also counts as a
					 // matching side, even though its basic terrain differs.
					 if (sorroundingTileTypeIDs[i] !=null && isTileATransitionToThisTerrainType(sorroundingTileTypeIDs[i],masterTileTypeName)) { 
						 isSideTileIsMasterType=true;
					 } 
					if (isSideTileIsMasterType) {
						bitStr = "1"+ bitStr;
					} else {
						bitStr = "0"+ bitStr;
					}
	
				}
				// The string is never empty here, because a terrain can only have been chosen from
				// at least one neighbour.
				bit = Integer.parseInt(bitStr,2);

				if (Defines.isL()) Log.v("tilejoin", "26 surr:" +mostlySurroundedTerrain + " master:" + masterTileTypeName + " mt null?:" + (mt==null)+ " bitStr:"+bitStr +" bit:"+bit ); 
				
				// The -1 default marks a pattern that has no entry in the table, and then the
				// original tile is kept.
				ByteTileRel byteTileRel = mt.insteadofTiles.get(mostlySurroundedTerrain);
				if (byteTileRel!=null) {
					int newTile = byteTileRel.byteTileRelIndexed.get(bit, -1);
					if (Defines.isL()) Log.v("tilejoin", "new tile:"+newTile );
					
					if (newTile>-1) result = (Integer) (int) newTile;
				}
				
			}

			return getAlternative(result);
		}

		/**
		 * Returns the neighbour's basic terrain. If the master has no transition table for that
		 * terrain, it returns the terrain the neighbour tile itself transitions into, when one is
		 * recorded. With a null master it always returns the basic name, which may be null.
		 */
		String getBasicalOrSecondaryTerrainThatConnectsToThisMaster(int observedTypeID, MasterTile mt , String masterTileTypeName) {
			String observerTerrainName = tileIsBasicallyIndexed.get(observedTypeID); 
			if (mt!=null && !ZTSPacket.cmpString(masterTileTypeName,observerTerrainName) && !mt.hasTransitionToTerrain(observerTerrainName)) {
				// try to construct from secondaries - is the transition over another border tile?
				String secondaryTerrain = getTerrainWhereThisTileTransitionsTo(observedTypeID);
				if (secondaryTerrain!=null) {
					observerTerrainName = secondaryTerrain;
				}
			}
			return observerTerrainName;
		}
		public boolean isTileATransitionToThisTerrainType(int tileID, String masterTileTypeName) {
			return (getMasterWhereTileATransitionToThisTerrainType(tileID, masterTileTypeName)!=null);
		}
		
		/**
		 * Reads the global LoadTerrain.terrainJoinFile rather than this instance, and returns null
		 * for tiles that are not transition tiles.
		 */
		String getTerrainWhereThisTileTransitionsTo(int tileID) {
			SecondaryData sec = LoadTerrain.terrainJoinFile.tileIsSecondarilyIndexed.get(tileID);
			return (sec !=null ?sec.tileIsSecondarily : null) ;
		}
		/**
		 * Makes one roll in [0,1), keeps every target whose threshold is above the roll, and picks
		 * uniformly among them. For example, with thresholds {A:0.8, B:0.3}, a roll of 0.5 leaves
		 * only A, while a roll of 0.2 gives A or B with even odds. With no candidate, or no entry
		 * for the tile, the id comes back unchanged.
		 */
		public int getAlternative(int tileID) {
			int result=tileID;
			if ( LoadTerrain.terrainJoinFile.tileAlternatives !=null) {					
				AlternativeTiles at =	LoadTerrain.terrainJoinFile.tileAlternatives.get(tileID);
				double rnd =Math.random();
				if (at!=null) {
					// pick randomly among the alternatives whose percent is above the rolled value
					ArrayList<Integer> arr = new ArrayList<Integer>();
					for (int i=0; i< at.targetTilePercents.size(); i++) {
						int key =at.targetTilePercents.keyAt(i);
						if (at.targetTilePercents.get(key)>rnd) {
							arr.add(key);
						}
					}
					if (arr.size()>0) {
						int pos = ZTSRandomize.getRandomItemOfSize0Based(arr.size());
						result = (Integer) arr.get(pos);
					}
				}
			}
			return result;
		}
		
		/**
		 * A null terrain name matches any transition tile, which getMasterTileFromNonMasterTile
		 * relies on. Otherwise the tile must lead into exactly that terrain.
		 */
		MasterTile getMasterWhereTileATransitionToThisTerrainType(int tileID, String masterTileTypeName) {
			SecondaryData sec = LoadTerrain.terrainJoinFile.tileIsSecondarilyIndexed.get(tileID);
			return (sec !=null && (masterTileTypeName==null || ZTSPacket.cmpString(sec.tileIsSecondarily,masterTileTypeName)) ? sec.masterTile : null) ;
		}
		public MasterTile getMasterTileFromNonMasterTile(int tileID) {
			return getMasterWhereTileATransitionToThisTerrainType(tileID, null);
		}
		
		
	}
	/**
	 * Master tile of a terrain. insteadofTiles is keyed by a neighbouring terrain name and holds
	 * the bit-pattern table that getReplacementTile uses toward that terrain.
	 */
	public static class MasterTile {
		public int id;
		public HashMap<String,ByteTileRel> insteadofTiles;
		String comment;

		/**
		 * Key presence is all that is checked. A HashMap accepts a null key, so a null name only
		 * matches if one was stored.
		 */
		boolean hasTransitionToTerrain(String to) {
			return insteadofTiles.containsKey(to);
		}
	}
	/**
	 * byteTileRelIndexed maps a neighbour bit pattern (see getReplacementTile) to the tile id to
	 * place, and getReplacementTile reads only this indexed form.
	 */
	public static class ByteTileRel {
		public SparseIntArray byteTileRelIndexed;
		public String[] byteTileRel;
	}
	
	/**
	 * All tile definitions keyed by tile id. getDefaultTile, the intro preview,
	 * getAllTerrainTypeNames and the block bitmaps read this.
	 */
	public static SparseArray<TerrainTileDefinition> terrainTileDefinitions = new SparseArray<TerrainTileDefinition>();

	/**
	 * Describes one playable map. Gson fills it from JSON in cacheMapsDirectory and
	 * loadTriggersAndUnitsFromMapFile. Every constructor stores the new object in Maps.maps under
	 * its key, replacing any earlier entry with that key.
	 */
	public static class MapIdent implements Serializable {
		private static final long serialVersionUID = -5330275905167270423L;
		boolean isLockableMap = true;
		boolean isNonLockableButGemPayingMap = false;
		/**
		 * Whenever DEV_DEBUG is set, no map counts as lockable.
		 */
		boolean isLockable() {
			return isLockableMap && !Defines.DEV_DEBUG;
		}
		/**
		 * Only CAMPAIGN maps can be payable, and then only if one of the two flags is set.
		 */
		boolean isPayable() {
			return ( isLockableMap || isNonLockableButGemPayingMap ) &&  mapType == EMapTypes.CAMPAIGN;
		}
		/**
		 * Keys without the custom prefix always qualify, and prefixed keys qualify only once
		 * marked as published. A null mapKey throws in startsWith.
		 */
		public boolean canBeMultiplayerMapIfCustomMap() {
			return ( Maps.isTMXFreeMapID(mapKey) && isPublishedOnDeviceDesignedMap ) || ( ! Maps.isTMXFreeMapID(mapKey)  );
		}
		boolean isPublishedOnDeviceDesignedMap = false;
		boolean isGameDeletableByUser(){
			return (mapType != EMapTypes.CAMPAIGN && mapType != EMapTypes.TUTO);
		}
		public EMapTypes mapType;
		public String mapKey;
		String niceName;
		String fileName;
		int sizeRows;
		int sizeColumns;
		StarterPlayer[] starterPlayer;

		/**
		 * Inline text takes precedence over the raw resource id. Null comes back when neither is
		 * set.
		 */
		public String getIntroText(Context context) {
			return !ZTSPacket.isStrEmpty(flavourHtmlText) ? flavourHtmlText : 
				( flavourHtml != null ? ZTSPacket.Files.readRawTextFile(context,flavourHtml) : null);
		}
		public boolean hasIntroText() {
			return (flavourHtml!=null || !ZTSPacket.isStrEmpty(flavourHtmlText) );
		}
		public Integer flavourHtml = null;
		public String flavourHtmlText = null;
		
    	/**
    	 * getEarnedAwards grades by turns only when maxTurnsFor2Star is above 0, and compares
    	 * against maxTurnsFor3Star using <=.
    	 */
    	public int maxTurnsFor2Star;
    	public int maxTurnsFor3Star;
    	public int maxPop;
    	int[] groupsToGrant = null;
    	int[] groupsToRevoke = null;
    	
    	/**
    	 * hasGrantToBuildable reads this. DEFAULTS admits every buildable that needs no map grant.
    	 */
    	EUnitGrants unitGrants = EUnitGrants.DEFAULTS;
    	Terrain terrain;

    	public static enum EUnitGrants {
    		DEFAULTS, NONE
    	}
    	public TriggerManager.Trigger[] triggers;
    	WorldMap.Tile[][] tileTerrain;
    	Unit[][] tileUnits;
    	
		
		/**
		 * Lockable by default. Like the other constructors, it gives the map an empty Terrain of
		 * the given size and registers it in Maps.maps.
		 */
		public MapIdent(String mapKey,Maps.EMapTypes gameType, int maxTurnsFor2Star, int maxTurnsFor3Star, String fileName, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, StarterPlayer[] starterPlayer) {
			// Constructor1
			this.fileName = fileName;
			this.niceName = niceName;
			this.sizeRows = sizeRows;
			this.sizeColumns = sizeColumns;
			this.starterPlayer = starterPlayer;
			this.flavourHtml = flavourHtml;
			
			this.mapType = gameType;
			this.mapKey = mapKey;
	    	this.maxTurnsFor2Star = maxTurnsFor2Star;
	    	this.maxTurnsFor3Star = maxTurnsFor3Star;
			this.isLockableMap = true;
			this.terrain = new Terrain(sizeRows,sizeColumns);

			maps.put(mapKey, this);
		}
		public MapIdent(String mapKey,Maps.EMapTypes gameType, int maxTurnsFor2Star, int maxTurnsFor3Star,String fileName, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, StarterPlayer[] starterPlayer, boolean isLockableMap) {
			// Constructor2
			this.fileName = fileName;
			this.niceName = niceName;
			this.sizeRows = sizeRows;
			this.sizeColumns = sizeColumns;
			this.starterPlayer = starterPlayer;
			this.flavourHtml = flavourHtml;
			
			this.mapType = gameType;
			this.mapKey = mapKey;
	    	this.maxTurnsFor2Star = maxTurnsFor2Star;
	    	this.maxTurnsFor3Star = maxTurnsFor3Star;
			this.isLockableMap = isLockableMap;
			this.terrain = new Terrain(sizeRows,sizeColumns);

			maps.put(mapKey, this);
		}
		public MapIdent(String mapKey,Maps.EMapTypes gameType, int maxTurnsFor2Star, int maxTurnsFor3Star,String fileName, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, StarterPlayer[] starterPlayer, boolean isLockableMap, boolean isNonLockableButGemPayingMap) {
			// Constructor3
			this.fileName = fileName;
			this.niceName = niceName;
			this.sizeRows = sizeRows;
			this.sizeColumns = sizeColumns;
			this.starterPlayer = starterPlayer;
			this.flavourHtml = flavourHtml;
			
			this.mapType = gameType;
			this.mapKey = mapKey;
	    	this.maxTurnsFor2Star = maxTurnsFor2Star;
	    	this.maxTurnsFor3Star = maxTurnsFor3Star;
			this.isLockableMap = isLockableMap;
			this.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
			this.terrain = new Terrain(sizeRows,sizeColumns);

			maps.put(mapKey, this);
		}
		public MapIdent(String mapKey,Maps.EMapTypes gameType, int maxTurnsFor2Star, int maxTurnsFor3Star,String fileName, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, StarterPlayer[] starterPlayer, boolean isLockableMap, boolean isNonLockableButGemPayingMap, WorldMap.EMapVisibility mapVisiblity, WorldMap.EMapUpgrades mapUpgrades, WorldMap.EMapTechs mapTechs) {
			// Constructor4
			this.fileName = fileName;
			this.niceName = niceName;
			this.sizeRows = sizeRows;
			this.sizeColumns = sizeColumns;
			this.starterPlayer = starterPlayer;
			this.flavourHtml = flavourHtml;
			
			this.mapType = gameType;
			this.mapKey = mapKey;
	    	this.maxTurnsFor2Star = maxTurnsFor2Star;
	    	this.maxTurnsFor3Star = maxTurnsFor3Star;
			this.isLockableMap = isLockableMap;
			this.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
			// Null arguments keep the field defaults REVEALED, MANY and NO declared at the end of
			// the class.
			if (mapVisiblity!=null) {
				this.mapVisiblity = mapVisiblity;
			}
			if (mapUpgrades!=null) {
				this.mapUpgrades = mapUpgrades;
			}
			if (mapTechs!=null) {
				this.mapTechs = mapTechs;
			}
			this.terrain = new Terrain(sizeRows,sizeColumns);

			maps.put(mapKey, this);
		}
		public MapIdent(String mapKey,Maps.EMapTypes gameType, int maxTurnsFor2Star, int maxTurnsFor3Star,String fileName, String niceName, int sizeRows, int sizeColumns, Integer flavourHtml, StarterPlayer[] starterPlayer, boolean isLockableMap, boolean isNonLockableButGemPayingMap, WorldMap.EMapVisibility mapVisiblity, WorldMap.EMapUpgrades mapUpgrades, WorldMap.EMapTechs mapTechs, MapIdent.EUnitGrants unitGrants, int[] groupsToGrant, int[] groupsToRevoke) {
			// Constructor5
			this.fileName = fileName;
			this.niceName = niceName;
			this.sizeRows = sizeRows;
			this.sizeColumns = sizeColumns;
			this.starterPlayer = starterPlayer;
			this.flavourHtml = flavourHtml;
			
			this.mapType = gameType;
			this.mapKey = mapKey;
	    	this.maxTurnsFor2Star = maxTurnsFor2Star;
	    	this.maxTurnsFor3Star = maxTurnsFor3Star;
			this.isLockableMap = isLockableMap;
			this.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
			if (mapVisiblity!=null) {
				this.mapVisiblity = mapVisiblity;
			}
			if (mapUpgrades!=null) {
				this.mapUpgrades = mapUpgrades;
			}
			if (mapTechs!=null) {
				this.mapTechs = mapTechs;
			}
			// A null unitGrants is stored as is. hasGrantToBuildable then treats it like NONE, so
			// only groupsToGrant can grant.
			this.unitGrants = unitGrants;
			this.groupsToGrant = groupsToGrant;
			this.groupsToRevoke = groupsToRevoke;
			
			this.terrain = new Terrain(sizeRows,sizeColumns);
			maps.put(mapKey, this);
		}
		
		/**
		 * Leaves both star thresholds at 0, so getEarnedAwards gives these maps 1 gem and 0 stars
		 * before the payable check.
		 */
		public MapIdent(String mapKey,EMapTypes gameType, String fileName, String niceName, int sizeRows, int sizeColumns, StarterPlayer[] starterPlayer) {
			this.fileName = fileName;
			this.niceName = niceName;
			this.sizeRows = sizeRows;
			this.sizeColumns = sizeColumns;
			this.starterPlayer = starterPlayer;
			this.mapType = gameType;
			this.flavourHtml = null;
			
			this.mapKey = mapKey;
			this.isLockableMap = true;
			this.terrain = new Terrain(sizeRows,sizeColumns);

			maps.put(mapKey, this);
		}
		public MapIdent(String mapKey,EMapTypes gameType, String fileName, String niceName, int sizeRows, int sizeColumns, StarterPlayer[] starterPlayer, MapIdent.EUnitGrants unitGrants, int[] groupsToGrant, int[] groupsToRevoke) {
			this.fileName = fileName;
			this.niceName = niceName;
			this.sizeRows = sizeRows;
			this.sizeColumns = sizeColumns;
			this.starterPlayer = starterPlayer;
			this.mapType = gameType;
			this.flavourHtml = null;
			
			this.mapKey = mapKey;
			this.isLockableMap = true;
			
			this.unitGrants = unitGrants;
			this.groupsToGrant = groupsToGrant;
			this.groupsToRevoke = groupsToRevoke;
			
			this.terrain = new Terrain(sizeRows,sizeColumns);

			maps.put(mapKey, this);
		}

		/**
		 * A null starterPlayer array is the only thing that makes a map count as random.
		 */
		public boolean isRandomMapBasedOnPlayers() {
			return (starterPlayer==null); // if sp is set it gets fixed number of players on it, hence is != random map
		}
		
		/**
		 * The directory must already be cached, or hm is null and keySet throws. Each file must
		 * also be registered under its prefixed key, otherwise getMap returns null and a null is
		 * added. Maps are added in HashMap key order, not file order.
		 */
		public static void addDirectoryMapsToList(MapList ml, String dirName) {
			
			HashMap<String, MapIdent> hm =  Maps.cachedDirectories.get(dirName);
			Set<String> keys = hm.keySet();
			for (String s: keys) {
				ml.mapNamesArr.add(Maps.getMap((C_CUSTOM_MAP_PREFIX+s))); 
			}
			
		}
		
		/**
		 * The map is registered in every case, so it can still be found by key, but it joins the
		 * list only when not deprecated.
		 */
		public static void addMapRandom(AssetManager am, MapList ml, String mapFileName, boolean asDeprecated) {
			getMapIdentFromFileForRandomMap(am, mapFileName);
			if (!asDeprecated) ml.mapNamesArr.add(Maps.getMap((Maps.C_CUSTOM_MAP_PREFIX+mapFileName))); 

		}
		public static void addMapRandom(AssetManager am, MapList ml, String mapFileName) {
			addMapRandom( am,ml,mapFileName,false);
		}
		public static void addMapCampaign(AssetManager am, MapList ml, String mapFileName, boolean isLockableMap, boolean isNonLockableButGemPayingMap) {
			getMapIdentFromFileForCampaignMap(am, mapFileName,isLockableMap,isNonLockableButGemPayingMap);
			ml.mapNamesArr.add(Maps.getMap((Maps.C_CUSTOM_MAP_PREFIX+mapFileName))); 

		}
		
		/**
		 * Registers every cached file of a directory under the custom prefix. Campaign files are
		 * registered as non-lockable but gem-paying.
		 */
		public static void loadMapIdentFromDirectory(AssetManager am, String dirName, boolean isRandomMaps) {
			HashMap<String, MapIdent> hm =  Maps.cachedDirectories.get(dirName);
			Set<String> keys = hm.keySet();
			for (String s: keys) {
				if ( isRandomMaps ) {
					getMapIdentFromFileForRandomMap(am,s, (C_CUSTOM_MAP_PREFIX+s),dirName); 
				} else {
					getMapIdentFromFileForCampaignMap(am,s, (C_CUSTOM_MAP_PREFIX+s),dirName,false,true); 
				}
				
			}
		}
		public static MapIdent getMapIdentFromFileForRandomMap(AssetManager am, String fileName) {
			return getMapIdentFromFileForRandomMap(am,fileName,C_CUSTOM_MAP_PREFIX+fileName,"tmx_free_random_maps/");
		}
		public static MapIdent getMapIdentFromFileForRandomMap(AssetManager am, String fileName, String mapKey) {
			return getMapIdentFromFileForRandomMap(am,fileName,mapKey,"tmx_free_random_maps/");
		}
		/**
		 * Modifies and registers the cached object itself, so cachedDirectories and maps share one
		 * instance. Calling again with another key re-keys that same object, and the earlier maps
		 * entry then reports the new key.
		 */
		public static MapIdent getMapIdentFromFileForRandomMap(AssetManager am, String fileName, String mapKey, String directory) {
			MapIdent mapIdent = getCachedFileMapIdent(fileName, directory);
			mapIdent.fileName = mapKey;
			mapIdent.mapKey = mapKey;
			mapIdent.isPublishedOnDeviceDesignedMap = true;

			maps.put(mapKey, mapIdent);
			return mapIdent;
		}
		public static MapIdent getMapIdentFromFileForCampaignMap(AssetManager am, String fileName, boolean isLockableMap, boolean isNonLockableButGemPayingMap) {
			return getMapIdentFromFileForCampaignMap(am,fileName,C_CUSTOM_MAP_PREFIX+fileName,"tmx_free_campaign_maps/",isLockableMap,isNonLockableButGemPayingMap);
		}
		public static MapIdent getMapIdentFromFileForCampaignMap(AssetManager am, String fileName, String mapKey, boolean isLockableMap, boolean isNonLockableButGemPayingMap) {
			return getMapIdentFromFileForCampaignMap(am,fileName,mapKey,"tmx_free_campaign_maps/",isLockableMap,isNonLockableButGemPayingMap);
		}
		/**
		 * Forces the type to CAMPAIGN, so the map becomes payable as soon as either flag is true.
		 */
		public static MapIdent getMapIdentFromFileForCampaignMap(AssetManager am, String fileName, String mapKey, String directory, boolean isLockableMap, boolean isNonLockableButGemPayingMap) {
			MapIdent mapIdent = getCachedFileMapIdent(fileName,directory);
			mapIdent.fileName = mapKey;
			mapIdent.mapKey = mapKey;
			mapIdent.isPublishedOnDeviceDesignedMap = true;
			mapIdent.isLockableMap = isLockableMap;
			mapIdent.isNonLockableButGemPayingMap = isNonLockableButGemPayingMap;
			mapIdent.mapType = Maps.EMapTypes.CAMPAIGN;
			maps.put(mapKey, mapIdent);

			return mapIdent;
		}
		
	    /**
	     * A null name falls back to mapKey, and prefixed keys return at once without reading
	     * anything. The zip and map variants are looked up under Defines.pathTmx. Any failure is
	     * only logged and leaves the fields as they were.
	     */
	    public void loadTriggersAndUnitsFromMapFile(Context context, String mapFileName) {
			if (mapFileName==null) mapFileName = this.mapKey;
			if (Maps.isTMXFreeMapID(mapFileName)) return;

	    	String fileName = mapFileName+".map";
	    	String fileNameZip = mapFileName+".zip";
            AssetManager am = context.getAssets();
			if (Defines.isL()) Log.v ("loadTriggersFromMapFile", "start");

	        try {
	        	InputStream inputStream;
	        	boolean isZip = false;
	        	// Tries the .zip first and falls back to the plain .map. If the fallback also
	        	// fails, the outer catch handles it.
	        	try {
	        		inputStream = am.open(Defines.pathTmx+fileNameZip); // if we find zipped version
	        		isZip = true;
					if (Defines.isL()) Log.v ("loadTriggersFromMapFile", "zipped version");
	        	} catch (Exception e) {
	        		if (Defines.isL()) Log.v ("loadTriggersFromMapFile", "err:"  + Log.getStackTraceString(e));

	        		inputStream = am.open(Defines.pathTmx+fileName);	        		
	        	}
	        	
                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		        try {
		            // Copies byte by byte. An IOException is printed and parsing goes on with
		            // whatever bytes were read.
		            int i = inputStream.read();
		            while (i != -1) {
		                byteArrayOutputStream.write(i);
		                i = inputStream.read();
		            }
		            inputStream.close();
		        } catch (IOException e1) {

		            e1.printStackTrace();
		        }	        	
		        	String result;
		        if (isZip) {
					if (Defines.isL()) Log.v ("loadTriggersFromMapFile", "unzipping");

		           	result = ZTSPacket.Zip.readZipStream( ZTSPacket.Zip.getZipInputStream(byteArrayOutputStream.toByteArray()) );
					if (Defines.isL()) Log.v ("loadTriggersFromMapFile", "unzipped isnull?:"+ (result==null));

		        } else {
					if (Defines.isL()) Log.v ("loadTriggersFromMapFile", "loding");

		        	// ByteArrayOutputStream.toString decodes with the platform default charset.
		        	result = byteArrayOutputStream.toString();
					if (Defines.isL()) Log.v ("loadTriggersFromMapFile", "loaded - no zip");
		        }
		        Gson gson = new Gson();
    	    	// Only triggers, tileUnits and terrain are taken from the parsed copy. A field
    	    	// absent from the JSON comes back null and overwrites the current value.
    	    	MapIdent mi = gson.fromJson( result, MapIdent.class);
    	    	triggers = mi.triggers;
    	    	tileUnits = mi.tileUnits;
    	    	terrain = mi.terrain;
		    	
				if (Defines.isL()) Log.v ("loadTriggersFromMapFile", "ready");
	        } catch (Exception e) {
	        	if (Defines.isL())Log.v("loadTriggersFromMapFile","There is no mapfile here r:"+fileName+ " err:" + Log.getStackTraceString(e));
	        }
			
	    }
		
		/**
		 * There are three steps: DEFAULTS grants buildables that don't need a map grant, any
		 * matching group in groupsToGrant grants, and any matching group in groupsToRevoke then
		 * removes the grant. Revocation therefore wins, so a buildable in both a granted and a
		 * revoked group is refused.
		 */
		boolean hasGrantToBuildable(int buildable) {
			boolean granted = false;
			if (unitGrants == EUnitGrants.DEFAULTS) {
				if  ( !UnitSamples.samples.get(buildable).isNeedMapGrant ) granted = true;
			}
			if (!granted && groupsToGrant!=null) {
				for ( int gr : groupsToGrant ){
					if (Const.isBuildableInGroup( buildable,gr ) ) {
						granted = true;
						break;
					}
				}
			}
			if (granted && groupsToRevoke!=null) {
				for ( int gr : groupsToRevoke ){
					if (Const.isBuildableInGroup( buildable,gr ) ) {
						granted = false;
						break;
					}
				}
			}
			return granted;
		}
    	

    	public void setToNonLockNonGemPayingMap() {
			isLockableMap = false;
			isNonLockableButGemPayingMap = false;
    	}

    	public WorldMap.EMapVisibility mapVisiblity = WorldMap.EMapVisibility.REVEALED;
    	public WorldMap.EMapUpgrades mapUpgrades =WorldMap.EMapUpgrades.MANY;
    	public WorldMap.EMapTechs mapTechs =WorldMap.EMapTechs.NO;

	}
	public static class MapList {
		public MapList(int mapListID, int buttonResID, EMapTypes mapTypes) {
			this.mapListID = mapListID;
			this.buttonResID = buttonResID;
			this.mapTypes = mapTypes;
		}
		public MapList(int mapListID, int buttonResID, EMapTypes mapTypes, boolean isEnabled) {
			this(mapListID, buttonResID, mapTypes);
			this.isEnabled = isEnabled;
		}
		public MapList(int mapListID, int buttonResID, EMapTypes mapTypes, boolean isEnabled, Integer mapListIDRequired ) {
			this(mapListID, buttonResID, mapTypes, isEnabled);
			this.mapListIDRequired = mapListIDRequired;
		}
		public volatile ArrayList<MapIdent> mapNamesArr = new ArrayList<Maps.MapIdent>();
		public int mapListID;
		public int buttonResID;
		public EMapTypes mapTypes;
		public boolean isEnabled = true;
		public Integer mapListIDRequired;

		/**
		 * Stays locked while any map of the required list is not completed in the account data. A
		 * required list with no maps is unlocked.
		 */
		public boolean isLockedCampaign(){  // locked until every map of the required list is completed
			if ( mapListIDRequired == null ) return false; 
			
			MapList ml = Maps.mapLists.get(mapListIDRequired);
			
			boolean result = false;
			ArrayList<MapIdent> mapNames = Maps.getMapList(ZTSApplication.getContext(),  ml.mapListID);
			
			AccountDataHandler adh = new AccountDataHandler(ZTSApplication.getContext());
		
			for (MapIdent mapIdent : mapNames) {
				if (!adh.getAccountData().isMapCompleted(mapIdent.mapKey)) {
					result = true;
					break;
				}
			}			
			
			return result;
			
		}
	}
	
    public static class MapIdentInfo {
    	public MapIdentInfo(MapIdent mapIdent, String campName, String globalIdIfRunningGame) {
    		this.mapIdent = mapIdent;
    		this.campName = campName;
    		this.globalIdIfRunningGame = globalIdIfRunningGame;
    	}
    	MapIdent mapIdent;
    	String campName;
    	String globalIdIfRunningGame;
    }

	public static String jsonContent = null;
	/**
	 * Registry of every known map by key, filled by the MapIdent constructors and the
	 * getMapIdentFrom… methods and read through getMap.
	 */
	public static volatile HashMap<String,MapIdent> maps = new HashMap<String,MapIdent>();
	public static volatile SparseArray<MapList> mapLists = new SparseArray<MapList>();
	
	/**
	 * Directory name, then file or zip-entry name, then the parsed MapIdent. Created lazily by
	 * cacheMapsDirectory.
	 */
	public static HashMap<String, HashMap< String, MapIdent>> cachedDirectories;
	/**
	 * Caching again reuses the directory's inner map, so entries are overwritten by name but never
	 * removed. dirName must end in "/": the listing strips the slashes, but reads join dirName and
	 * the file name directly.
	 */
	static public void cacheMapsDirectory(AssetManager am, String dirName) {
		if (cachedDirectories ==null) cachedDirectories  = new HashMap<String, HashMap< String, MapIdent>>();
		if (Defines.isL()) Log.v ("Map cache", "1");

		HashMap<String, MapIdent> cachedFileBasedMapIdents=cachedDirectories.get(dirName);
		if (cachedFileBasedMapIdents==null) {
			cachedFileBasedMapIdents = new HashMap<String, MapIdent>();
			cachedDirectories.put(dirName, cachedFileBasedMapIdents);
		}
		
		String[] slist = FileManager.listAssetFileNames(am, dirName.replace("/", ""));
		Gson gson = new Gson();
		for (String sFile : slist) {
			if (Defines.isL()) Log.v ("Map cache item:", " dir:"+dirName +">file:"+ sFile);
			// Any name containing "zip" is unpacked as an archive, and each text file inside is
			// cached under its own entry name.
			if (sFile.contains("zip")) {
				ArrayList<ZTSPacket.Zip.TextFileListItem> fileContents = FileManager.unzipMultipleTextFiles(am, dirName+ sFile) ;
				for (ZTSPacket.Zip.TextFileListItem textFileListItem :fileContents) {
					MapIdent mapIdent = gson.fromJson( textFileListItem.fileContent, MapIdent.class);
					cachedFileBasedMapIdents.put(textFileListItem.fileName, mapIdent);
					if (Defines.isL()) Log.v ("Map cache item put:", textFileListItem.fileName);

				}
			} else {
				String s = FileManager.readAssetTextFile(am, dirName+ sFile);
				MapIdent mapIdent = gson.fromJson( s, MapIdent.class);
				cachedFileBasedMapIdents.put(sFile, mapIdent);
				if (Defines.isL()) Log.v ("Map cache item put:", sFile);

			}
		}
	}
	/**
	 * Throws instead of returning null. An uncached directory fails inside the try and is
	 * rethrown, and a missing file fails the null check. r is never changed, so only the null
	 * check decides.
	 */
	private static MapIdent getCachedFileMapIdent(String fileName, String directory) {
		MapIdent mapIdent = null;
		boolean r = true;

		try {
			mapIdent = (MapIdent)cachedDirectories .get(directory).get(fileName);
		} catch (Exception e) {
			throw new RuntimeException("EXC: You have not cached this map!:"+fileName+ " in here:"+directory + " r is null?:"+ (r==true)+  Log.getStackTraceString(e));
		}
		if (!r || mapIdent==null) {
			throw new RuntimeException("You have not cached this map!:"+fileName+ " in here:"+directory + " r is null?:"+ (mapIdent!=null ? false:true)   + " dirsize:"+cachedDirectories .get(directory).size());
		}
		return mapIdent;
	}

	/**
	 * Keys starting with this prefix belong to maps built from cached JSON rather than from TMX
	 * files.
	 */
	public static String C_CUSTOM_MAP_PREFIX = "CUST";

	public static String getCustomMapID() {
		return C_CUSTOM_MAP_PREFIX +  UUID.randomUUID().toString();
	}
	/**
	 * Throws on a null name.
	 */
	public static boolean isTMXFreeMapID(String mapName) {
		return (mapName.startsWith(C_CUSTOM_MAP_PREFIX));
	}
	/**
	 * Afterwards initMapDataIfNeeded, and every getter that calls it, throws until mapLists is
	 * assigned again.
	 */
	public static void flushMaps() {
		mapLists = null;
	}

	/**
	 * Only checks the state and loads nothing. It throws when either table is null.
	 */
	public static synchronized void initMapDataIfNeeded(Context context) {
		if (mapLists==null || maps == null) { 
			throw new RuntimeException("Maps.initMapDataIfNeeded detected null MapIdent");
		}
			
	}
	
	
	/**
	 * Tries three spellings: the exact key, the key with Defines.pathTmx in front, and the key
	 * with that path removed.
	 */
	public static synchronized MapIdent getMap(String name) {
		MapIdent m = maps.get(name);
		if (m==null) m = maps.get(Defines.pathTmx+name);
		if (m==null) m = maps.get(name.replace(Defines.pathTmx, ""));
		return m;
		}
	/**
	 * Returns the live list, not a copy. An unknown id fails on null and is rethrown as a
	 * RuntimeException.
	 */
	public static synchronized ArrayList<MapIdent> getMapList(Context context,int mapListID) {
		initMapDataIfNeeded(context);
		try {
			return mapLists.get(mapListID).mapNamesArr;
 
		} catch (Exception e) {
			throw new RuntimeException("getMapList: list:" + mapListID + "  err:" + Log.getStackTraceString(e) );
		}
    }
	// try to find which list the map belongs to 
	public static synchronized ArrayList<MapIdent> getMapListOfMapKey(Context context,String mapKey) {
		// Scans the lists in ascending id order, as SparseArray keeps its keys sorted, so the
		// negative special lists come first and the first match wins. Null means no list holds the
		// key.
		initMapDataIfNeeded(context);
		
		ArrayList<MapIdent> mapNamesArr = null;
		for (int i = 0; i < Maps.mapLists.size(); i++) {
			MapList ml = Maps.mapLists.get(Maps.mapLists.keyAt(i));
			for (MapIdent mi : ml.mapNamesArr) {
				if (ZTSPacket.cmpString(mi.mapKey, mapKey)) {
					mapNamesArr = ml.mapNamesArr;
					return mapNamesArr;	
				}
			}
		}
		return null;
	}

	/**
	 * Same scan as getMapListOfMapKey, returning the list id instead of the list.
	 */
	public static synchronized Integer getMapListIDOfMapKey(Context context,String mapKey) {
		initMapDataIfNeeded(context);
		Integer result = null;
		for (int i = 0; i < Maps.mapLists.size(); i++) {
			MapList ml = Maps.mapLists.get(Maps.mapLists.keyAt(i));
			for (MapIdent mi : ml.mapNamesArr) {
				if (ZTSPacket.cmpString(mi.mapKey, mapKey)) {
					result = ml.mapListID;
					return result;	
				}
			}
		}
		return null;
	}
	/**
	 * An id missing from mapLists makes ml null, and the loop throws.
	 */
	public static synchronized boolean isMapInList(Context context, String mapKey, int mapListID) {
		initMapDataIfNeeded(context);
		boolean result = false;
		MapList ml = Maps.mapLists.get(mapListID);
		for (MapIdent mi : ml.mapNamesArr) {
			if (ZTSPacket.cmpString(mi.mapKey, mapKey)) {
				result = true;
				return result;	
			}
		}
		return false;
	}
	
	/**
	 * Removes only the first match and returns at once. Continuing the for-each after remove would
	 * throw ConcurrentModificationException.
	 */
	public static synchronized boolean removeMapFromList(String mapKey, int mapListID) {
		boolean result = false;
		MapList ml = Maps.mapLists.get(mapListID);
		int i=0;
		for (MapIdent mi : ml.mapNamesArr) {
			if (ZTSPacket.cmpString(mi.mapKey, mapKey)) {
				ml.mapNamesArr.remove(i);
				result = true;
				return result;	
			}
			i++;
		}
		return false;
	}
	/**
	 * Counts payable maps over every list, so a map that appears in two lists is counted twice.
	 */
	public static int getSumAllGemPayingMaps(Context context) {
		initMapDataIfNeeded(context);
		int sum =0;
		MapList ml;
		for (int i = 0; i < Maps.mapLists.size(); i++) {
			ml = Maps.mapLists.get(Maps.mapLists.keyAt(i));
			for (MapIdent mi : ml.mapNamesArr) {
				if (mi.isPayable()) sum++;
			}
		}
		return sum;
	}
	  
	/**
	 * Collects maps from every list except MAP_LIST_FIX that already have a saved game id, keeping
	 * that id. Each entry's campName is the fixed text "map:".
	 */
	public static ArrayList<MapIdentInfo> getIncompleteCampaignMaps(Context context) {
    	ArrayList<MapIdentInfo> miil = new ArrayList<MapIdentInfo>();
    	for (int i = 0; i < Maps.mapLists.size(); i++) {
			int mapListID = Maps.mapLists.get(Maps.mapLists.keyAt(i)).mapListID;
			if (  mapListID != Maps.MAP_LIST_FIX ) { // all the others
					ArrayList<MapIdent> mil = Maps.getMapList(context, mapListID );
					for (int j = 0; j < mil.size(); j++) {
						MapIdent mi = mil.get(j);
						
						String existingGameIDGot = LocalSaveManager.getLs(context).getGlobalIDForMapName(mi.mapKey, false); 
						if ( existingGameIDGot!=null ) {  
							miil.add(new Maps.MapIdentInfo(mi,"map:",existingGameIDGot));
						}
					}
			} 
    	}
    	return miil;
	}
	
    /**
     * For example, with thresholds 10 (3 stars) and 20 (2 stars), 8 turns gives 3 stars and 4
     * gems, 15 gives 2 and 2, and 25 gives 1 and 1. Afterwards, non-payable and FIX maps lose
     * their gems but keep their stars. An unknown key makes m null and throws.
     */
    public static Maps.EarnedAwards getEarnedAwards(String mapKey,int turns, int points) {
    	Maps.EarnedAwards e = new Maps.EarnedAwards();
    	MapIdent m = getMap(mapKey);
    	
    	if ( m.maxTurnsFor2Star > 0 ) {
	    	if (m.maxTurnsFor3Star>=turns) {
	    		e.gems = 4; e.stars = 3;
	    	} else {
	    		if (m.maxTurnsFor2Star>=turns) {
	    			e.gems = 2; e.stars = 2;
	    		} else {
	    			e.gems = 1; e.stars = 1;
	    		}
	    	}
    	} else {
    		e.gems = 1;
    		e.stars = 0;
    	}
    	if ( !m.isPayable() || m.mapType == Maps.EMapTypes.FIX) e.gems = 0; // fix maps are always free
		
    	return e;
    }
	
	/**
	 * 3 stars map to 4 gems, 2 to 2, and any other value, 0 included, to 1. Maps that are not
	 * payable get 0.
	 */
	public static int getEarnedGemsAtStarLevel(String mapKey,int stars) {
    	MapIdent m = getMap(mapKey);	
		int result;
		if ( stars == 3) result = 4;
		else if (stars==2) result = 2;
		else result = 1;
		if ( !m.isPayable() || m.mapType == Maps.EMapTypes.FIX) result = 0; // fix maps are always free
		return result;
	}

	public static synchronized android.graphics.drawable.Drawable getMapIntroImage(android.content.Context context,  String mapKey ) { 
		MapIdent m = getMap(mapKey);
		return getMapIntroImage( context, m, isTMXFreeMapID(mapKey ) );
	}

	/**
	 * For non-prefixed maps, the TMX file fills both grids first. Then every cell with a base tile
	 * above 0 is overwritten from m.terrain, with unknown tile ids falling back to the default
	 * tile, and stored starter units are placed. Failures while drawing are rethrown with the map
	 * key.
	 */
	public static synchronized android.graphics.drawable.Drawable getMapIntroImage(android.content.Context context, Maps.MapIdent m, boolean isTMXFreeMap ) {
		WorldMap.Tile[][] tileTerrain;
		WorldMap.TileStarterUnit[][] tileStarterUnits;
		android.graphics.drawable.Drawable d = null;

		tileTerrain = new WorldMap.Tile[m.sizeRows][m.sizeColumns];
		tileStarterUnits = new WorldMap.TileStarterUnit[m.sizeRows][m.sizeColumns];
		 
		if (!isTMXFreeMap) {
			// The camera and engine exist here only to be passed to Ui.createWorldMapLoadTMXMap,
			// and they are discarded once this method returns.
			int CAMERA_WIDTH = 480;
			int CAMERA_HEIGHT = 320;
			
			Camera mCamera = new SmoothCamera(0, 0, CAMERA_WIDTH, CAMERA_HEIGHT, 1000, 1000, 1.0f);
			final EngineOptions engineOptions = new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED,
				    new RatioResolutionPolicy(CAMERA_WIDTH, CAMERA_HEIGHT),
				    mCamera);

			final Engine engine = new Engine(engineOptions);
			Ui.createWorldMapLoadTMXMap(context,engine,
					Defines.pathTmx +  m.fileName,
					tileStarterUnits,
					tileTerrain
					);
		}
		for (int r = 0; r < tileTerrain.length; r++) {
			for (int c = 0; c < tileTerrain[r].length; c++) {
				// is underlying terrain?
				if (m.terrain!=null && m.terrain.tileTerrainBase!=null && m.terrain.tileTerrainBase[r][c] > 0 ) {
					
					// Maps a tile id to its terrain class. A cell stays as loaded when the class
					// is unknown to Const.terrainTypes. getDefaultTile throws if no default is
					// defined.
					TerrainTileDefinition td = Maps.terrainTileDefinitions.get(m.terrain.tileTerrainBase[r][c]);
					if (td  == null) {
						td = Maps.terrainTileDefinitions.get(Maps.Terrain.getDefaultTile());
					}

					if ( td !=null && Const.terrainTypes.get(td.terrainClassID)!=null ) {
						tileTerrain[r][c] = new WorldMap.Tile (Const.terrainTypes.get(td.terrainClassID).oldTileTypeForBackwardCompatibility, td.terrainClassID);
					}
				}
				// The unit grid is read at the same row and column as the terrain grid, so it must
				// be at least sizeRows by sizeColumns.
				if (m.tileUnits!=null&&m.tileUnits[r][c]!=null) {
					int index = m.tileUnits[r][c].playerIndex;
					tileStarterUnits[r][c] = new WorldMap.TileStarterUnit(m.tileUnits[r][c].type, index);
				}
			}
		}
		try {
			d = WorldMap.generateIntroImage(tileTerrain, null,tileStarterUnits,null, m.sizeRows,m.sizeColumns);
		} catch (Exception e) {
			throw new RuntimeException(("map:" + m.mapKey +  Log.getStackTraceString(e)));
		}
		return d;
	}

	/**
	 * Copies the image source from the previous definition, and the layer too when this one has
	 * none. With no explicit tileset position, the crop moves one tile to the right and wraps. For
	 * example, with tile size 32 and 4 columns, a previous rect of 96..128 wide and 0..32 high
	 * moves to 128..160, which exceeds 128, so it wraps to 0..32 wide and 32..64 high.
	 */
	public static void inheritPrevTiledefinition(Gson gson, TerrainTileDefinition prevTerrainTileDefinition, TerrainTileDefinition td) {
		if (prevTerrainTileDefinition==null) {
			throw new RuntimeException("ERROR: tile definition file missing prevTerrainTileDefinition definition on previous, tile id: "+td.id);
		}
		// copy the previous definition through json so the rect is not shared
		String j = gson.toJson(prevTerrainTileDefinition);
		// Every image field below is overwritten from the clone, so values given in td itself,
		// except layer, do not survive.
		TerrainTileDefinition clone = gson.fromJson(j, TerrainTileDefinition.class);
		td.imgName = clone.imgName;
		td.imgTilesetTileSize = clone.imgTilesetTileSize;
		td.imgTilesetColumnCount = clone.imgTilesetColumnCount;
		td.imgColumns = clone.imgColumns;
		td.imgCropToRect = clone.imgCropToRect;
		if (td.layer==null) td.layer = clone.layer;
		if (td.imgTilesetPosition==null) {
			// step one tile right, wrap to the start of the next row at the end of the tileset
			td.imgCropToRect.left += td.imgTilesetTileSize;
			td.imgCropToRect.right += td.imgTilesetTileSize;
			// The limit is the tileset width, imgTilesetColumnCount times the tile size. A rect
			// ending exactly at that width is still accepted.
			if (td.imgCropToRect.right > td.imgTilesetColumnCount*td.imgTilesetTileSize) {
				td.imgCropToRect.left = 0;
				td.imgCropToRect.right = td.imgTilesetTileSize;
				td.imgCropToRect.top += td.imgTilesetTileSize;
				td.imgCropToRect.bottom += td.imgTilesetTileSize;
			}
		}
	}

	/**
	 * Appends each distinct terrain class name in ascending tile-id order and keeps what the list
	 * already held. Passing null starts a new list.
	 */
	public static synchronized ArrayList<String> getAllTerrainTypeNames(ArrayList<String> modifyThisList) {
		if (modifyThisList==null) modifyThisList = new ArrayList<String>();
		for (int i=0; i< terrainTileDefinitions.size(); i++) {
			TerrainTileDefinition td = terrainTileDefinitions.get(terrainTileDefinitions.keyAt(i));
			if (!modifyThisList.contains(td.terrainClassName)) modifyThisList.add(td.terrainClassName);
		}
		return modifyThisList;
	}

	/**
	 * A map's tiles. The base layer is a full grid allocated on the first put. Decorations live in
	 * a sparse array keyed by row × sizeColumns + column, so only occupied cells cost memory.
	 */
	public static class Terrain implements Serializable {
		private static final long serialVersionUID = -3247255296073312197L;
		int sizeRows;
		int sizeColumns;
		public Terrain(int sizeRows, int sizeColumns) {
			this.sizeColumns = sizeColumns;
			this.sizeRows = sizeRows;
		}

		int[][] tileTerrainBase; // this is the tile background
		SparseIntArray tileTerrainDecoration; // this is any decoration like trees etc.
		/**
		 * Returns the lowest tile id marked isDefault, and throws when none is marked.
		 */
		public static int getDefaultTile() {
			for (int i=0; i< Maps.terrainTileDefinitions.size(); i++) {
				TerrainTileDefinition td = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));
				if (td.isDefault) return td.id;
			}
			throw new RuntimeException("NO DEFAULT TILE deifined in terrain json!");
		}
		
		
		/**
		 * 0 means empty in both layers and comes back as null. A missing decoration key also reads
		 * as 0 from SparseIntArray.
		 */
		public Integer get(int row, int column, PreparedSprites.ETargetedLayers layer) {
			int r = 0;
			if (layer == PreparedSprites.ETargetedLayers.TERRAIN) {
				if (tileTerrainBase!=null) r = tileTerrainBase[row][column];
			} else {
				if (tileTerrainDecoration!=null)  {
					int key = getMixedFromRowCol(row,column,sizeColumns);
					r = tileTerrainDecoration.get(key);
				}
			}
			return (r==0 ? null : r);
		}
		
		/**
		 * Writing 0 to the base layer is the same as clearing it.
		 */
		public void put(int row, int column, PreparedSprites.ETargetedLayers layer, int tileTypeID) {
			if (layer == PreparedSprites.ETargetedLayers.TERRAIN) {
				if (tileTerrainBase==null) tileTerrainBase = new int[sizeRows][sizeColumns];
				tileTerrainBase[row][column] = tileTypeID;
			} else {
				if (tileTerrainDecoration==null) tileTerrainDecoration = new SparseIntArray();
				int key = getMixedFromRowCol(row,column,sizeColumns);
				// SparseIntArray.append replaces an existing key. Keys out of ascending order fall
				// back to a normal put.
				tileTerrainDecoration.append(key, tileTypeID);
			}
		}
		public void del(int row, int column, PreparedSprites.ETargetedLayers layer) {
			if (layer == PreparedSprites.ETargetedLayers.TERRAIN) {
				if (tileTerrainBase!=null) tileTerrainBase[row][column] = 0;
			} else {
				if (tileTerrainDecoration!=null)  {
					int key = getMixedFromRowCol(row, column, sizeColumns);
					tileTerrainDecoration.delete(key);
				}
			}
		}

		
		/**
		 * With 10 columns, row 3 column 4 packs to 34 and unpacks to row 34/10 = 3 and column 34 −
		 * 30 = 4. A column outside 0..sizeColumns−1 collides with a neighbouring row.
		 */
		public static int getMixedFromRowCol(int row, int column, int sizeColumns) { return (int)(sizeColumns*row + column); }
		public static int getRowFromMixed(int mixedID, int sizeColumns) {return (int) Math.floor(mixedID/sizeColumns) ;}
		public static int getColFromMixed(int mixedID, int sizeColumns) {return mixedID-getRowFromMixed(mixedID,sizeColumns)*sizeColumns;}
		/**
		 * Same unpacking with this terrain's sizeColumns. A width of 0 throws ArithmeticException.
		 */
		public int getRow(int mixedID) {
			return (int) Math.floor(mixedID/sizeColumns);
		}
		public int getCol(int mixedID) {
			return mixedID - getRow(mixedID)*sizeColumns;
		}
		
	
	}


	/**
	 * Non-masters, block items included, return the single cropped tile. For a block master, it
	 * draws every filled cell of the block into one bitmap, with all tiles assumed the size of the
	 * master's tile, and frames the master in red. For example, column deltas -1..1 and row deltas
	 * 0..1 with 32 px tiles give a 96 × 64 bitmap.
	 */
	public static Bitmap getBitmapForTdBlock(TerrainTileDefinition td, PreparedTextures.ImageCache imageCache) {
		Bitmap bitmapOriginal= getBitmapForTd(td, imageCache );
		if ((LoadTerrain.terrainJoinFile.isInBlock(td.id)==1)) {
			Block block = LoadTerrain.terrainJoinFile.getBlock(td.id);
			int maxCols = block.getBoundingBoxTileCols();
			int maxRows = block.getBoundingBoxTileRows();
			// Uses the master tile's bitmap config so the composed block matches its pixel format.
			Bitmap blockBitmap = Bitmap.createBitmap(bitmapOriginal.getWidth()*maxCols,bitmapOriginal.getHeight()*maxRows, bitmapOriginal.getConfig());
			Canvas canvas = new Canvas(blockBitmap);
			Paint paint = new Paint();
			paint.setColor(Color.RED);
			paint.getStyle();
			paint.setStyle(Paint.Style.STROKE);
			paint.setStrokeWidth(3f);
			
			for (int c=0; c<maxCols; c++) {
			for (int r=0; r<maxRows; r++) {
				Integer tdNew =block.getItemInBoundingBoxPosition(r,c);
				if (tdNew!=null) {
					Bitmap ultraNewBitmap = bitmapOriginal;
					// The master's already-loaded bitmap is reused. Other ids are looked up in
					// terrainTileDefinitions and loaded through the same cache.
					if ( tdNew != td.id ) {
						ultraNewBitmap = getBitmapForTd(terrainTileDefinitions.get( tdNew  ), imageCache);
					}
					int left = c*bitmapOriginal.getWidth();
					int top = (r)*bitmapOriginal.getHeight();
					canvas.drawBitmap(  ultraNewBitmap,left,top , null);
					// frame the tile itself inside its block
					if ( tdNew  == td.id ) canvas.drawRect(left, top, left   + bitmapOriginal.getWidth(), top   + bitmapOriginal.getHeight(), paint);
				}
			}
			}
			
			bitmapOriginal = blockBitmap;
		}
		return bitmapOriginal;
	}

	/**
	 * Without a crop rect, the whole tileset image is returned. Bitmap.createBitmap throws
	 * IllegalArgumentException when the rect falls outside the source.
	 */
	public static Bitmap getBitmapForTd(TerrainTileDefinition td, PreparedTextures.ImageCache imageCache) {
		Bitmap bitmapOriginal = getBitmapForTdMap(td, imageCache);
		if (td.imgCropToRect!=null) {
			bitmapOriginal = Bitmap.createBitmap(
				     bitmapOriginal, 
				     // crop top left X and Y
				     td.imgCropToRect.left,
				     td.imgCropToRect.top,
				     // width and height of crop bounds
				     td.imgCropToRect.width(),
				     td.imgCropToRect.height(),
				     null,false);
		}
		return bitmapOriginal;
	}
	/**
	 * Images are cached by imgName. A null cache is replaced by a new one for this call only, so
	 * nothing is reused between calls.
	 */
	public static Bitmap getBitmapForTdMap(TerrainTileDefinition td, PreparedTextures.ImageCache imageCache) {

		if (imageCache==null)imageCache = new PreparedTextures.ImageCache();
		Bitmap bi = imageCache.get(td.imgName);
		if (bi==null) {
			bi = PreparedTextures.getBitmap(ZTSApplication.getContext(),td.imgName);
			imageCache.put(td.imgName, bi);
		}
		return bi;
	}
	
}
