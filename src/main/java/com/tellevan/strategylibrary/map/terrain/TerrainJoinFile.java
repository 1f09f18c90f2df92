/*
 * Chooses which terrain tile to draw in a map cell from the tiles around it, using join rules held
 * in this object's arrays and in sparse arrays keyed by tile id. getReplacementTile resolves the
 * cell's master tile and picks the neighbouring terrain that dominates the surroundings. It then
 * looks up that master's rules for that terrain, either by a plain 0/1 neighbour string or by
 * scanning patterns that may name tile groups. The chosen id finally passes through a random
 * alternative pick. Several lookups read the join file returned by
 * LoadTerrain.getTerrainJoinFile() instead of this instance, so they depend on whichever object
 * that returns.
 */
package com.tellevan.strategylibrary.map.terrain;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadTerrain;

import java.util.ArrayList;

public class TerrainJoinFile {
	/**
	 * Tells whether a TerrainTypeMatch name is the tile's own terrain type or the terrain the tile
	 * is a transition toward.
	 */
	enum EMatchStrength
	{
		BASICAL,
		SECONDARY;
	}
	/**
	 * Pairs a terrain name with its strength; it starts BASICAL and becomes SECONDARY only through
	 * setSecondary, which also replaces the name.
	 */
	public class TerrainTypeMatch
	{
		String terrainType;
		EMatchStrength strength;
		public TerrainTypeMatch(String terrainType)
		{
			this.terrainType=terrainType;
			this.strength=EMatchStrength.BASICAL;
		}
		public void setSecondary(String terrainType)
		{	
			this.terrainType=terrainType;
			this.strength=EMatchStrength.SECONDARY;
		}
		public boolean isBasical()
		{
			return this.strength==EMatchStrength.BASICAL;
		}
		public boolean isSecondary()
		{
			return this.strength==EMatchStrength.SECONDARY;
		}
		/**
		 * Compares names only, so a basical and a secondary match of the same terrain count as the
		 * same.
		 */
		public boolean isSame(TerrainTypeMatch target)
		{
			return isSame(target.terrainType);
		}
		public boolean isSame(String target)
		{
			return ZTSPacket.cmpString(terrainType, target);
		}
	}

	public Block[] inputBlocks;
	/**
	 * Each entry is "groupName-ids", where ids is a comma list of single tile ids or inclusive
	 * "first..last" ranges, as parsed by isTileInGroup.
	 */
	public String[] tileGroups;
	public String[] tileIsBasically;
	public MasterTile[] masterTiles;
	public String[] tileAlternativesString;
	
	/**
	 * Terrain name used on the decoration layer for the dominant neighbour terrain and for absent
	 * neighbours.
	 */
	public static final String DECORATION_LAYER_TILE_TYPE_INDICATOR="void";
	//SparseArray
	public SparseArrayToGson<AlternativeTiles> tileAlternatives;
	/**
	 * Maps a tile id to the name of its basic terrain type.
	 */
	public SparseArrayToGson<String> tileIsBasicallyIndexed;
	/**
	 * Maps a tile id to SecondaryData naming the terrain that tile transitions to and the master
	 * tile it belongs to.
	 */
	public SparseArrayToGson<SecondaryData> tileIsSecondarilyIndexed;	
	public SparseArrayToGson<Block> blocks;
	public boolean isMasterTile(int tileID)
	{
		return getMasterTile(tileID)!=null;
	}

	/**
	 * Checks every entry whose name equals groupName, so several entries may share one name; names
	 * and id lists are split on '-', so they must not contain one. Example: entry "3-21,22,23"
	 * makes tile 22 a member of group "3".
	 */
	public boolean isTileInGroup(Integer tileID, String groupName)
	{
		if (Defines.isL())Defines.loge("tilejoin","isTileInGroup: tileID: "+tileID+" groupName:"+groupName);
		//"1-1..10";
		//"2-11..20";
		//"3-21,22,23";
		for (String tileIDgroup:tileGroups)
		{
			String tileGroupParts[]=tileIDgroup.split("-");
			String definedGroupName=tileGroupParts[0];
			if (Defines.isL())Defines.loge("tilejoin","isTileInGroup: tileID: "+tileID+" groupName:"+groupName+" tileGroup:"+tileIDgroup+" definedGroupName:"+definedGroupName);
			if (ZTSPacket.cmpString(definedGroupName, groupName))
			{
				for (String id:tileGroupParts[1].split(","))
				{
					if (Defines.isL())Defines.loge("tilejoin","id:"+id+" vs tileID:"+tileID);
					if (id.contains(".."))
					{
						// Both ends are inclusive, so "1..10" tests 1 through 10; a non-numeric
						// end throws NumberFormatException.
						String range[]=id.split("\\.\\.");
						Integer firstIndex=Integer.valueOf(range[0]);
						Integer lastIndex=Integer.valueOf(range[1]);
						for (int i=firstIndex;i<=lastIndex;i++)
						{
							if (Defines.isL())Defines.loge("tilejoin","id:"+i+" vs tileID:"+tileID);
							if (i==tileID)
								return true;
						}
					}
					else
					{
						if (Defines.isL())Defines.loge("tilejoin","id:"+id+" vs tileID:"+tileID);
						if (ZTSPacket.cmpString(id, String.valueOf(tileID)))
							return true;
					}
				}
			}
		}
		
		return false;
	}
	
	/**
	 * Linear search by id; returns null for a transition tile even when it belongs to a master.
	 */
	public MasterTile getMasterTile(int tileID)
	{
		for (MasterTile mt:this.masterTiles)
		{
			if (mt.id==tileID)
				return mt;
		}
		return null;		
	}
	/**
	 * Same search as getMasterTile, but a transition tile then resolves to its master through
	 * tileIsSecondarilyIndexed.
	 */
	public MasterTile getMasterTileSmart(int tileID)
	{
		for (MasterTile mt:this.masterTiles)
		{
			if (mt.id==tileID)
				return mt;
		}
		return getMasterTileFromNonMasterTile(tileID);		
	}	
	
	
	/**
	 * True when both tiles share one basic terrain name; a first tile with no basic type is never
	 * similar.
	 */
	public boolean isSimilarTile(int tileHimTypeId, int tileHerTypeId) 
	{
		return tileIsBasicallyIndexed.get(tileHimTypeId)!=null && ZTSPacket.cmpString(tileIsBasicallyIndexed.get(tileHimTypeId), tileIsBasicallyIndexed.get(tileHerTypeId));
	}

	public Block getBlock(int id)
	{
		return blocks.get(id);
	}
		
	/**
	 * The key pass covers all blocks before any item is checked, so an id that is both a block key
	 * and an item tileId returns 1; 0 means neither.
	 */
	public int isInBlock(int byID)
	{
		for (int keyID=0;keyID<blocks.size();keyID++)
		{
			Block b=blocks.valueAt(keyID);
			if (blocks.keyAt(keyID)==byID)
				return 1; //1 means its a block id
		}
		for (int keyID=0;keyID<blocks.size();keyID++)
		{
			BlockItem bis[]=blocks.valueAt(keyID).blockItems;
			for(BlockItem bi:bis)
			{
				if (bi.tileId==byID)
					return -1; //-1 means its a block member id
			}
		}
		return 0;
	}

	/**
	 * surroundingTileTypeID holds neighbour tile ids, null for absent neighbours, indexed in the
	 * order WorldMap.isCornerInValidAdjacentTiles8 uses to tell corners apart.
	 */
	public Integer getReplacementTile(PreparedSprites.ETargetedLayers targetedLayer,int surroundedTileId, Integer[] surroundingTileTypeID)
	{
		Integer result=surroundedTileId;
		String surroundedTileTypeName=tileIsBasicallyIndexed.get(surroundedTileId);
		// A transition tile has no MasterTile entry of its own, so fall back to the master it is a
		// transition of.
		MasterTile mt=getMasterTile(surroundedTileId);
		if (mt==null) //check if surrounded tile is secondary in relation to some master tile
		{
			mt=getMasterTileFromNonMasterTile(surroundedTileId);
		}
		//find surrounding tile that is different and nearest masterTile
		String mostSurroundedTileName;
		if (targetedLayer==PreparedSprites.ETargetedLayers.TERRAIN_DECOR)
			mostSurroundedTileName=DECORATION_LAYER_TILE_TYPE_INDICATOR;//decoration layer uses the void indicator
		else
			mostSurroundedTileName=getMostlySurroundedTerrain(surroundingTileTypeID, surroundedTileTypeName,mt);
		// Replacement needs a basic type for the cell, a master and a dominant neighbour terrain;
		// otherwise the cell keeps its id.
		if (mostSurroundedTileName!=null && surroundedTileTypeName!=null && mt!=null)
		{			
			// insteadofTiles is keyed by neighbour terrain name and holds the master's rules for
			// joining that terrain.
			ByteTileRel btr=mt.insteadofTiles.get(mostSurroundedTileName);
			if (btr!=null)
			{
				Integer replacementTemp=null;
				// Rules that name tile groups cannot serve as a lookup key, so they are matched
				// line by line; otherwise the exact 0/1 string is the key.
				if (btr.hasGroupNameInBitPlace())
				{
					ArrayList<Integer> idsToCheck=getSurroundingTileIDsToSearchFor(surroundingTileTypeID, surroundedTileTypeName, mt, mostSurroundedTileName, targetedLayer);
					if (Defines.isL())Defines.logv("tilejoin","surroundingTileTypeID:"+Tools.logIntArray(surroundingTileTypeID)+" idsToCheck:"+Tools.logArray(idsToCheck));
					ArrayList<Integer>surroundingTileTypeIDCorrected=new ArrayList<Integer>();
					// Reverses the neighbours so index i lines up with idsToCheck, which is also
					// built by prepending; without this, group tokens would test the wrong
					// neighbour.
					for (int surtile=0;surtile<surroundingTileTypeID.length;surtile++) surroundingTileTypeIDCorrected.add(0, surroundingTileTypeID[surtile]);
					replacementTemp=findMatchingByteTileRelTileID(btr,idsToCheck,surroundingTileTypeIDCorrected);
				}
				else
				{
					String bitStr=generateBitStr(surroundingTileTypeID, surroundedTileTypeName, mt, mostSurroundedTileName, targetedLayer);
					replacementTemp=btr.byteTileRelIndexed.get(bitStr);
				}
				if (replacementTemp!=null)
				{
					if (replacementTemp.intValue()>-1) // not void (indicating we need default)
						result=replacementTemp;
				}
			}	
		}
		// Runs even when no rule matched, so an unchanged tile can still be swapped for a random
		// alternative.
		result=getAlternative(result);
		return result;
	}

	/**
	 * Each 'x', '1' or '0' outside parentheses is its own token, a parenthesised run stays one
	 * token with its brackets, and other characters gather until the next x/1/0 or closing
	 * bracket. Example: "1x(ab)0" gives "1", "x", "(ab)", "0".
	 */
	public ArrayList<String> splitByteKey(String byteKeyPart)
	{
		ArrayList<String>byteKeyPartSplitted=new ArrayList<String>();
		String tempPart="";
		boolean inGroup=false;
		for (int i=0;i<byteKeyPart.length();i++)
		{
			char c=byteKeyPart.charAt(i);
			if (!inGroup && (c=='x' || c=='1' || c=='0'))
			{
				if (!ZTSPacket.isStrEmpty(tempPart))
				{
					splitByteKeyAdd(byteKeyPartSplitted, tempPart);
					tempPart="";
				}
				splitByteKeyAdd(byteKeyPartSplitted, String.valueOf(c));
			}
			else if (c=='(')
			{
				tempPart+=c;
				inGroup=true;
			}
			else if (inGroup && c==')')
			{
				tempPart+=c;
				splitByteKeyAdd(byteKeyPartSplitted, tempPart);
				tempPart="";	
				inGroup=false;
			}
			else
				tempPart+=c;
		}
		if (!ZTSPacket.isStrEmpty(tempPart))
			splitByteKeyAdd(byteKeyPartSplitted, tempPart);
		return byteKeyPartSplitted;		
	}
	
	public void splitByteKeyAdd(ArrayList<String>byteKeyPartSplitted,String value){byteKeyPartSplitted.add(value);}
	/**
	 * Rule lines read "pattern-tileId" and are tried in order; the first whose tokens fit every
	 * position wins, else null. "0" needs idsToCheck[i] to be 0, "1" needs it non-zero, "x" takes
	 * anything, and any other token is a group name, brackets included, that the actual neighbour
	 * must belong to. Each pattern needs at least as many tokens as there are neighbours.
	 */
	public Integer findMatchingByteTileRelTileID(ByteTileRel btr,ArrayList<Integer> idsToCheck, ArrayList<Integer> surroundingTileTypeID) 
	{
		for (String byteKeyLine:btr.byteTileRel)
		{
			String byteKeyLineSplitted[]=byteKeyLine.split("-");
			String byteKeyPart=byteKeyLineSplitted[0];
			String byteKeyPartTileID=byteKeyLineSplitted[1];
			Integer replacement=0;
			
			ArrayList<String>byteKeyPartSplitted=splitByteKey(byteKeyPart);
			if (Defines.isL())Defines.loge("tilejoin","findMatchingByteTileRelTileID: byteKeyLine: "+byteKeyLine+" byteKeys:"+byteKeyPart+" splitted:"+Tools.logArray(byteKeyPartSplitted)+" ids:"+Tools.logArray(idsToCheck));
			boolean match=true;
			for (int i=0;i<idsToCheck.size();i++)
			{
				Integer thisPlaceTileID=idsToCheck.get(i);
				String charValueInSamePlaceInByteKeyPart=byteKeyPartSplitted.get(i);
				Integer aroundTileTypeID=surroundingTileTypeID.get(i);
				// An absent neighbour becomes id 0, which fails any group token.
				if (aroundTileTypeID==null)
					aroundTileTypeID=0;
				if (Defines.isL())Defines.loge("tilejoin","findMatchingByteTileRelTileID: aroundtile: "+aroundTileTypeID+"( read as "+thisPlaceTileID+" ) value in same place:"+charValueInSamePlaceInByteKeyPart);
				if (ZTSPacket.cmpString(charValueInSamePlaceInByteKeyPart, "0"))
				{
					if (thisPlaceTileID!=0)
					{
						match=false;
						break;
					}
				}
				else if (ZTSPacket.cmpString(charValueInSamePlaceInByteKeyPart, "1"))
				{
					if (thisPlaceTileID==0)					
					{
						match=false;
						break;
					}
				}
				else if (ZTSPacket.cmpString(charValueInSamePlaceInByteKeyPart, "x"))
				{
					// any tile matches
				}
				else // must have group
				{
					if (aroundTileTypeID==0 || !isTileInGroup(aroundTileTypeID, charValueInSamePlaceInByteKeyPart))
					{
						match=false;
						break;
					}
				}				
			}
			
			if (match==true)
			{
				try
				{
					replacement=Integer.valueOf(byteKeyPartTileID);
				}
				catch (Exception e)
				{
					// A matched line whose tile id is not numeric aborts with RuntimeException
					// rather than falling through to later lines.
					throw new RuntimeException("findMatchingByteTileRelTileID: Tile ID can not be converted to integer:"+byteKeyPartTileID+" in line:"+byteKeyLine);
				}
				if (Defines.isL())Defines.loge("tilejoin","findMatchingByteTileRelTileID: MATCH found! :"+byteKeyPart+" resultingTileID:"+replacement);
				return replacement;
			}
		}
		return null;	
	}
	/**
	 * Emits '1' for each neighbour that joins the cell's terrain, either as a transition toward it
	 * or with the same observed type, and prepends it, so the last neighbour comes first. Example:
	 * four neighbours where only index 0 joins give "0001".
	 */
	public String generateBitStr(Integer[] surroundingTileTypeID,String surroundedTileTypeName,MasterTile insteadOfTileData, String mostSurroundedTileName,PreparedSprites.ETargetedLayers targetedLayer)
	{
		String bitString="";
		for(int i=0;i<surroundingTileTypeID.length;i++)
		{
			String typeForThisTransitionToChecked=surroundedTileTypeName;
        	String observedTileTypeName=getObservedTileTypeName(surroundingTileTypeID[i], surroundedTileTypeName,targetedLayer);
			if (getSideTileIsMasterType(surroundingTileTypeID[i], typeForThisTransitionToChecked, ZTSPacket.cmpString(observedTileTypeName, typeForThisTransitionToChecked))) 
			{
				bitString="1"+bitString;
        	}					
			else
				bitString="0"+bitString;
		}
		return bitString;
	}	
	/**
	 * Applies the same join test as generateBitStr in the same reversed order, yielding the
	 * neighbour id when it joins, mt.id for an absent neighbour that counts as joining, and 0
	 * otherwise; 0 is what a "0" token expects.
	 */
	public ArrayList<Integer> getSurroundingTileIDsToSearchFor(Integer[] surroundingTileTypeID,String surroundedTileTypeName,MasterTile mt,String mostSurroundedTileName,PreparedSprites.ETargetedLayers targetedLayer){
		ArrayList<Integer>result=new ArrayList<Integer>();
		for(int i=0;i<surroundingTileTypeID.length;i++)
		{
			String typeForThisTransitionToChecked=surroundedTileTypeName;
        	String observedTileTypeName=getObservedTileTypeName(surroundingTileTypeID[i], surroundedTileTypeName,targetedLayer);
        	if (Defines.isL())Defines.logv("tilejoin","25 surr:"+mostSurroundedTileName+" master:"+typeForThisTransitionToChecked+" mt null?:"+(mt==null)+" observ:"+observedTileTypeName);
			if (getSideTileIsMasterType(surroundingTileTypeID[i], typeForThisTransitionToChecked, ZTSPacket.cmpString(observedTileTypeName, typeForThisTransitionToChecked))) 
				if (surroundingTileTypeID[i]!=null)
					result.add(0, surroundingTileTypeID[i]);
        		else
        			result.add(0, mt.id);
        	else
        		result.add(0, 0);
		}
		return result;		
	}
	
	
	/**
	 * Parses as (id non-null && transition) ? true : defaultValue, so the transition test can only
	 * turn a false default into true.
	 */
	public boolean getSideTileIsMasterType(Integer usuallyASurroundingTileID,String typeForThisTransitionToChecked,boolean defaultValue)
	{
		return usuallyASurroundingTileID!=null && isTileATransitionToThisTerrainType(usuallyASurroundingTileID,typeForThisTransitionToChecked)?true:defaultValue;
	}
	
	/**
	 * A null neighbour yields "void" on the decoration layer and the cell's own type elsewhere, so
	 * off the decoration layer a missing neighbour counts as the same terrain.
	 */
	public String getObservedTileTypeName(Integer nearbyTileId, String surroundedTileTypeName,PreparedSprites.ETargetedLayers targetedLayer)
	{
		String resultHolder;
		if (targetedLayer==PreparedSprites.ETargetedLayers.TERRAIN_DECOR)
			resultHolder=DECORATION_LAYER_TILE_TYPE_INDICATOR;
		else
			resultHolder=surroundedTileTypeName;
		if (nearbyTileId!=null)
			resultHolder=tileIsBasicallyIndexed.get(nearbyTileId);
		return resultHolder;
	}
	
	
	/**
	 * Scores each candidate terrain over all neighbours resolving to that name: 5 for a non-corner
	 * or 1 for a corner, plus 4 if basical, times 0.01 for the cell's own type. Example: a basical
	 * edge neighbour adds 9 and a secondary corner adds 1. Only terrains mt transitions to
	 * qualify, the earliest highest score wins ties, and a best score of 0 returns null.
	 */
	public String getMostlySurroundedTerrain(Integer surroundingTileTypeID[],String surroundedTileTypeName,MasterTile mt)
	{
		if (Defines.isL())Defines.logv("tilejoin","21");
		String result=null;
		String mostlyUsedNearbyTileName=null;
		int mostlyUsedNearbyTileCount=-1;
		for(int i=0;i<surroundingTileTypeID.length;i++)
		{
			if (Defines.isL())Log.v("tilejoin","22 i:"+i+" id:"+surroundingTileTypeID[i]+"mostlyusedname:"+mostlyUsedNearbyTileName);
			if (surroundingTileTypeID[i]!=null) 
			{
				TerrainTypeMatch observed=getBasicalOrSecondaryTerrainThatConnectsToThisMaster(surroundingTileTypeID[i], mt,surroundedTileTypeName);
				if (observed!=null)
				{
				if (Defines.isL())Log.v("tilejoin","23 i:"+i+" id:"+surroundingTileTypeID[i]+"observed:"+observed.terrainType);
					int similarCount=0;
					for(int j=0;j<surroundingTileTypeID.length;j++)
					{
						if (surroundingTileTypeID[j]!=null) 
						{	
							float upToOneMoreValue;
							TerrainTypeMatch observedb=getBasicalOrSecondaryTerrainThatConnectsToThisMaster(surroundingTileTypeID[j], mt,surroundedTileTypeName);
							if (observed.isSame(observedb))
							{
								if (WorldMap.isCornerInValidAdjacentTiles8(j)==false)//non-corner neighbours weigh more than corners
									upToOneMoreValue=5;
								else
									upToOneMoreValue=1.0f;
	
								if (observedb.isBasical())
									upToOneMoreValue+=4;
								if (observed.isSame(surroundedTileTypeName))
									upToOneMoreValue*=0.01f;
								// The cast truncates after each addition, so own-type weights such
								// as 0.09 add nothing and the cell's own type can never win.
								similarCount=(int) (similarCount+upToOneMoreValue);
							}
						}						
					}
					if (similarCount>mostlyUsedNearbyTileCount && mt!=null && mt.hasTransitionToTerrain(observed.terrainType))
					{		
						mostlyUsedNearbyTileName=observed.terrainType;
						mostlyUsedNearbyTileCount=similarCount;
					}
				}
			}
		}
		if (mostlyUsedNearbyTileName!=null && mostlyUsedNearbyTileCount>0)
			result=mostlyUsedNearbyTileName;
		return result;
	}
	/**
	 * Starts from the tile's basic type; when mt is set and that type is neither the cell's own
	 * nor one mt transitions to, it switches to the terrain the tile transitions toward, if any,
	 * and marks the match secondary.
	 */
	TerrainTypeMatch getBasicalOrSecondaryTerrainThatConnectsToThisMaster(int tileId,MasterTile mt,String surroundedTileTypeName)
	{
		TerrainTypeMatch result=new TerrainTypeMatch(tileIsBasicallyIndexed.get(tileId));
		if (mt!=null && !ZTSPacket.cmpString(surroundedTileTypeName, result.terrainType) && !mt.hasTransitionToTerrain(result.terrainType))
		{
			String secondaryTerrainType=getTerrainWhereThisTileTransitionsTo(tileId);
			if (secondaryTerrainType!=null)
			{
				result.setSecondary(secondaryTerrainType);
			}
		}
		return result;
	}	
	public boolean isTileATransitionToThisTerrainType(int tileTid, String thisTerrainType) 
	{
		return getMasterWhereTileATransitionToThisTerrainType(tileTid, thisTerrainType)!=null;
	}
	/**
	 * Reads the join file returned by LoadTerrain.getTerrainJoinFile(), not this instance; null
	 * when the tile is not a transition tile.
	 */
	String getTerrainWhereThisTileTransitionsTo(int tileTid)
	{
		SecondaryData sd=LoadTerrain.getTerrainJoinFile().tileIsSecondarilyIndexed.get(tileTid);
		if (sd!=null)
			return sd.tileIsSecondarily;
		else
			return null;
	}	
	public boolean hasAlternatives(int tempTid) 
	{
		return LoadTerrain.getTerrainJoinFile().tileAlternatives!=null && LoadTerrain.getTerrainJoinFile().tileAlternatives.get(tempTid)!=null;
	}	
	/**
	 * Draws one value in [0,1) and keeps every alternative whose stored fraction exceeds it, then
	 * picks one at random; with none kept, the id is returned unchanged. Example: with {101:0.3,
	 * 102:0.8}, a draw of 0.5 gives 102, 0.1 gives 101 or 102, and 0.9 keeps the input.
	 */
	public int getAlternative(int surroundTileId) 
	{
		if ( LoadTerrain.getTerrainJoinFile().tileAlternatives!=null)
		{
			AlternativeTiles alternativeTiles=LoadTerrain.getTerrainJoinFile().tileAlternatives.get(surroundTileId);
			double randomValue=Math.random();
			if (alternativeTiles!=null)
			{
				ArrayList<Integer>alternatives0greater1=new ArrayList<Integer>();
				for (int i=0;i<alternativeTiles.targetTilePercents.size();i++)
				{
					int keyId=alternativeTiles.targetTilePercents.keyAt(i);
					Float value=alternativeTiles.targetTilePercents.get(keyId);
					if (value>randomValue)
						alternatives0greater1.add(keyId);
				}
				if (alternatives0greater1.size()>0)
				{
					surroundTileId=alternatives0greater1.get(ZTSRandomize.getRandomItemOfSize0Based(alternatives0greater1.size()));
				}
			}
		}
		return surroundTileId;
	}		
	/**
	 * A null thisTerrainType matches any transition, which getMasterTileFromNonMasterTile relies
	 * on.
	 */
	MasterTile getMasterWhereTileATransitionToThisTerrainType(int tempTid, String thisTerrainType) 
	{		
		SecondaryData sd=LoadTerrain.getTerrainJoinFile().tileIsSecondarilyIndexed.get(tempTid);
		if (sd!=null && (thisTerrainType==null || ZTSPacket.cmpString(sd.tileIsSecondarily,thisTerrainType)))		
			return sd.masterTile;
		else
			return null;
	}	
	public MasterTile getMasterTileFromNonMasterTile(int tempTid) //returns the master tile tempTid is a transition of
	{		
		return getMasterWhereTileATransitionToThisTerrainType(tempTid, null);
	}
}
