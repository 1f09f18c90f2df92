/*
 * Loads auto-decoration rules from a JSON asset once and uses them to pick a decoration id for a
 * terrain tile. getAutoDecorations loads lazily into the static autoDecorationList. Each load
 * expands the comma-separated "a..b" range strings of every rule into integer lists.
 * getDecorOnThis matches the tile's terrain id against each rule, rolls against the rule's
 * probability, filters its weighted choices by nearby terrain, and returns a weighted random
 * decoration id or 0. isThisDecorIsAutoDecor answers from a set of every decoration id the rules
 * list, built on first use.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashSet;

public class LoadTerrainExtra
{
	/**
	 * Cleared at the start of each load; collects JSON parse errors with the file name and its
	 * contents.
	 */
	public static ThrowedExceptions throwLoadTerrainExtraException = new ThrowedExceptions();
	
	/**
	 * Null until the first load, then non-null: an empty array if the file is missing or
	 * unparsable. Elements may be null, and every loop here skips them.
	 */
	public static AutoDecoration[] autoDecorationList;
	
	
	public static AutoDecoration[] getAutoDecorations()
	{
		if (autoDecorationList == null) loadTerrainExtraFromJson();
		return autoDecorationList;
	}
	 	
	/**
	 * Only units with exactly two numeric parts around ".." add values, inclusive at both ends and
	 * appended after any ids already in the list; e.g. "3..5,9" adds 3, 4, 5 and ignores 9, and a
	 * reversed range like 5..3 adds nothing.
	 */
	private static void unpackAnyRange(String sourceStr, ArrayList<Integer> targetIntArray)
	{
		String unpacked = "";

		String[] allUnits = sourceStr.split(",");
		for (String s : allUnits)
		{
			String[] tokens = s.split("\\.\\.");
			if (tokens.length == 2)
			{
				String prev = tokens[0];
				String next = tokens[1];
				if (Tools.isNumeric(prev) && Tools.isNumeric(next))
				{
					int prevI = Integer.valueOf(prev);
					int nextI = Integer.valueOf(next);
					for (int i = prevI; i <= nextI; i++)
					{
						int b = i;
						targetIntArray.add(b);
						unpacked += "," + i;
					}
				}
			}
		}

		Log.e("TerrainExtra", "unpacked: :" + unpacked);
	}
	
	public static void loadTerrainExtraFromJson()
	{
		throwLoadTerrainExtraException.clear();
		
		// Assigned before anything can fail, so a missing file or parse error still leaves a
		// non-null list and getAutoDecorations does not retry on every call.
		autoDecorationList = new AutoDecoration[0]; //so that we don't do this again...
		
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();
    	String json = FileManager.readAssetTextFile(assetManager, Defines.fileTerrainExtraDef);
    	
    	if (json != null)
    	{
    		TerrainExtraData terrainExtraData;
    		try
    		{ 
    			terrainExtraData = gson.fromJson(json, TerrainExtraData.class);
    		}
    		catch (Exception x)
    		{
    			throwLoadTerrainExtraException.append("TerrainExtra  Json ERROR:" + Defines.fileTerrainExtraDef + " x:" + Log.getStackTraceString(x) + ":" + json);
    			Log.e("TerrainExtra", "TerrainExtra  Json ERROR:" + Defines.fileTerrainExtraDef + " x:" + Log.getStackTraceString(x) + ":" + json);
    			return;
    		}
    		
    		// Keeps the empty array when the JSON is null or has no autoDecorations key.
    		if (terrainExtraData != null && terrainExtraData.autoDecorations != null) autoDecorationList = terrainExtraData.autoDecorations;
    		
    		for (AutoDecoration autoDecoration : autoDecorationList)
    		{
    			if (autoDecoration == null) continue;
    			// Must run before the randomlyPut loop below, because it replaces a null
    			// randomlyPut with an empty list.
    			autoDecoration.unpackRanges();
    			
    			for (RandomlyPut randomlyPut : autoDecoration.randomlyPut)
    			{
    				if (randomlyPut != null)
    				{
    					randomlyPut.unpackRanges();
        				if (randomlyPut.generateInVicinity != null)
        				{
        					randomlyPut.generateInVicinity.unpackRanges();
        				}
    				}
    			}
    			
    		}
    	
    		Log.e("TerrainExtra", "TerrainExtra  Loaded properly");
     	} else Log.e("TerrainExtra", "TerrainExtra  no file found:" + Defines.fileTerrainExtraDef);
	}
	
	
	/**
	 * isTerrainTileIsDefinedToBeDecorated becomes true when any rule lists the tile, even if no
	 * decoration is then chosen; useThisDecor 0 means no decoration.
	 */
	public static class DecorResult
	{
		public boolean isTerrainTileIsDefinedToBeDecorated = false;
		public int useThisDecor;
	}
	
	
	/**
	 * Rules are tried in array order and the first one that picks a decoration wins; a rule whose
	 * roll fails or whose choices are all filtered out falls through to the next one.
	 */
	public static DecorResult getDecorOnThis(int row, int column, WorldMap worldMap, Terrain terrain)
	{
		Integer tileido = terrain.get(row, column, PreparedSprites.ETargetedLayers.TERRAIN);
		int tileId = tileido;
		
		DecorResult r = new DecorResult();
		
		for (AutoDecoration ad : getAutoDecorations())
		{
			if (ad == null) continue;
			if (ad.tileIdsToDecorate.contains(tileId))
			{
				r.isTerrainTileIsDefinedToBeDecorated = true;
				
				// A value from getRandomItemOfSize0Based(99) plus one; the rule applies when it
				// does not exceed probabilityToPut, so a larger probabilityToPut lets more rolls
				// through.
				int rand100 = Tools.getRandomItemOfSize0Based(99)+1;
				
				if (rand100 <= ad.probabilityToPut)
				{
					//collect all and add
					int sum = 0;
					for (RandomlyPut rp : ad.randomlyPut )
					{
						// Total weight of all choices; choices that fail their vicinity check are
						// subtracted below.
						sum += rp.probabilityWeight;
					}
					
					for (RandomlyPut rp : ad.randomlyPut )
					{
						if (rp.generateInVicinity != null)
						{
							boolean isEnabledTile = false;
							
							//check things around
							int iMax = Math.min(Math.max(row + rp.generateInVicinity.maximumDistance, 0), worldMap.mapSizeRows-1);
							int jMax = Math.min(Math.max(column + rp.generateInVicinity.maximumDistance, 0), worldMap.mapSizeColumns-1);
							
							for (int i = Math.min(Math.max(row - rp.generateInVicinity.maximumDistance, 0), worldMap.mapSizeRows-1); i <= iMax; i++)
							{
								for (int j = Math.min(Math.max(column - rp.generateInVicinity.maximumDistance, 0), worldMap.mapSizeColumns-1); j <= jMax; j++)
								{
									Integer tileObj = terrain.get(i, j, PreparedSprites.ETargetedLayers.TERRAIN);
									//mhd distance
									if (Math.abs(i-row) + Math.abs(j-column) <= rp.generateInVicinity.maximumDistance)
									{
										if (rp.generateInVicinity.tileIds.contains(tileObj))
										{
											isEnabledTile = true;
											// Pushing i past iMax together with the break leaves
											// both loops as soon as one qualifying tile is found.
											i = iMax + 1; //will end up out of loop
											break;
										}
									}
								}
							}
				
							if (!isEnabledTile)
							{
								sum -= rp.probabilityWeight;
								// disabled is stored on the shared RandomlyPut and rewritten here
								// on every call before the pick loop reads it; choices without
								// generateInVicinity keep their default false.
								rp.disabled = true;
							}
							else rp.disabled = false;
						}
					}
					
					if  (sum > 0)
					{
						// The roll is spent across the enabled choices in list order: with weights
						// 3 and 5, a roll of 6 passes the first (6 > 3, leaving 3) and picks the
						// second (5 >= 3).
						int rand = Tools.getRandomItemOfSize0Based(sum-1)+1;
						
						//find the one and return
						
						for (int i = 0; i < ad.randomlyPut.size(); i++ )
						{
							RandomlyPut rp = ad.randomlyPut.get(i);
							if (!rp.disabled)
							{
								// Choices with no decoration ids are skipped without reducing the
								// roll.
								if (rp.decorationsIds != null && rp.decorationsIds.size() > 0)
								{
									if (rp.probabilityWeight >= rand)
									{
										// One of the choice's decoration ids is picked at random
										// by index.
										int similarTiles = Tools.getRandomItemOfSize0Based(rp.decorationsIds.size()-1);
										
										r.useThisDecor = rp.decorationsIds.get(similarTiles);
										
										return r;	
									}
									else
									{
										rand -= rp.probabilityWeight;
									}
								}
							}
						}
					}
				}
			}
		}
		
		//no decoration
		r.useThisDecor = 0;
		
		return r;
	}
	
	/**
	 * Built once, on the first isThisDecorIsAutoDecor call, from the rules loaded at that time.
	 */
	public static HashSet<Integer> autoDecorationTileIDs;
	
	public static boolean isThisDecorIsAutoDecor(int decorationId)
	{
		if (autoDecorationTileIDs == null)
		{
			autoDecorationTileIDs = new HashSet<Integer>();
			AutoDecoration[] auto = getAutoDecorations();
			
			for (AutoDecoration a : auto)
			{
				if (a == null) continue;
				for (RandomlyPut r : a.randomlyPut)
				{
					for (Integer ix : r.decorationsIds)
					{
						autoDecorationTileIDs.add(ix);
					}
				}
			}

			// The recursive call now finds the set built and answers with the contains check
			// below.
			return isThisDecorIsAutoDecor(decorationId);
		}
		
		return autoDecorationTileIDs.contains(decorationId);
	}
	
	/**
	 * Gson target for the asset's top-level object.
	 */
	public class TerrainExtraData
	{
		public AutoDecoration[] autoDecorations;
	}
	 
	public class AutoDecoration
	{
		/**
		 * Ids given explicitly in JSON; unpackRanges appends the ids expanded from
		 * tileIdRangesToDecorate.
		 */
		public ArrayList<Integer> tileIdsToDecorate = new ArrayList<Integer>();
		public int probabilityToPut;
		
		public String tileIdRangesToDecorate;
		
//************************* documentation		
		public String c;
		public String description;
		public String comment;
//*************************		
		
		public ArrayList<RandomlyPut> randomlyPut = new ArrayList<RandomlyPut>();
		
		/**
		 * Replaces null lists so later loops can iterate them, then appends the expanded range
		 * ids.
		 */
		public void unpackRanges()
		{
			if (tileIdsToDecorate == null) tileIdsToDecorate = new ArrayList<Integer>();
			if (randomlyPut == null) randomlyPut = new ArrayList<RandomlyPut>();
			if (tileIdRangesToDecorate != null && tileIdRangesToDecorate != "")
			{
				Log.e("TerrainExtra", "unpacking tileIdRangesToDecorate:" + tileIdRangesToDecorate);
				unpackAnyRange(tileIdRangesToDecorate, tileIdsToDecorate);
			}
		}
	}
	
	public class GenerateInVicinity
	{
		public String tileIdRanges;
		public ArrayList<Integer> tileIds;
		/**
		 * Manhattan radius around the decorated tile within which one of tileIds must appear.
		 */
		public int	maximumDistance;
		
		public void unpackRanges()
		{
			if (tileIds == null) tileIds = new ArrayList<Integer>();
			if (tileIdRanges != null && tileIdRanges != "")
			{
				Log.e("TerrainExtra", "unpacking tileIds:" + tileIdRanges);
				unpackAnyRange(tileIdRanges, tileIds);
			}
		}
	}

	public class RandomlyPut
	{
		/**
		 * Relative weight among the rule's choices when getDecorOnThis picks one.
		 */
		public int probabilityWeight;
		
		public String decorationsIdRanges;
		public ArrayList<Integer> decorationsIds;
		
		public GenerateInVicinity generateInVicinity;
		
		public boolean disabled = false;
		
		
//************************* documentation		
		public String c;
		public String description;
		public String comment;
//*************************		
		
		public void unpackRanges()
		{
			if (decorationsIds == null) decorationsIds = new ArrayList<Integer>();
			if (decorationsIdRanges != null && decorationsIdRanges != "")
			{
				Log.e("TerrainExtra", "unpacking decorationsIdRanges:" + decorationsIdRanges);
				unpackAnyRange(decorationsIdRanges, decorationsIds);
			}	
		}
		
	}
	
	
}
