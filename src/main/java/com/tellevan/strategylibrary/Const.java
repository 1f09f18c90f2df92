/*
 * Holds the game's shared static registries of effect definitions, terrain types, predefined
 * messages, unit groups and transform types, together with the inner types stored in them. Most
 * inner types register themselves: their constructors create the matching static map on first use
 * and put the new instance under its id, so building an object is what makes it findable by
 * lookups such as translateTerrainTypeIDString or EffectManager. initSystemValues seeds the system
 * messages and the two system effect defs with ids 0 and -1, then gives those defs a priority.
 * EffectDef carries each effect's configuration and derives range, transform target, button image
 * and AI eligibility from its fields.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.files.LoadInitialSetup;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.Transform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.adt.array.ArrayUtils;

public class Const {
	
	/////////////////////////////////////////////////////SYSTEM IDS
	
	public static final int SYSTEM_EFFECT_DEF_ID_MULTI_AURA=-1;
	/**
	 * Ids 0 and -1 match the two effect defs that initSystemValues builds with the
	 * multiple-effects and multiple-auras textures.
	 */
	public static final int SYSTEM_EFFECT_DEF_ID_MULTI_EFFECT=0; 
	/**
	 * DEFAULT is the value EffectDef.systemSpecialEffectID starts with; the other codes select
	 * special handling through checks such as isSummon, isTransform, isEnvironmental and
	 * isInflictsArea.
	 */
	public static final int SYSTEM_SPECIAL_EFFECT_DEFAULT=0;
	public static final int SYSTEM_SPECIAL_EFFECT_CONVERT=100;
	public static final int SYSTEM_SPECIAL_EFFECT_HEAL=101;
	public static final int SYSTEM_SPECIAL_EFFECT_DISENCHANT=102;
	public static final int SYSTEM_SPECIAL_EFFECT_SUMMON=103;
	public static final int SYSTEM_SPECIAL_EFFECT_REGENERATION=104;
	public static final int SYSTEM_SPECIAL_EFFECT_FORESTWALK=108; 
	public static final int SYSTEM_SPECIAL_EFFECT_MOUNTAINWALK=109;
	public static final int SYSTEM_SPECIAL_EFFECT_WATERWALK=110;
	public static final int SYSTEM_SPECIAL_EFFECT_AIRWALK=111;
	public static final int SYSTEM_SPECIAL_EFFECT_TRANSFORM1=112; 
	public static final int SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD=113;
	public static final int SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL=114;
	public static final int SYSTEM_SPECIAL_EFFECT_DISABLE=115;
	public static final int SYSTEM_SPECIAL_EFFECT_LASTSTURN_MODIFIER=116;
	public static final int SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE=117;
	public static final int SYSTEM_SPECIAL_EFFECT_RELOCATE=118;
	public static final int SYSTEM_SPECIAL_EFFECT_REVEAL=119;
	public static final int SYSTEM_SPECIAL_EFFECT_PROD_SPEEDUP=120;
	public static final int SYSTEM_SPECIAL_EFFECT_COOLDOWN_MODIFIER=121;
	public static final int SYSTEM_SPECIAL_EFFECT_TERRAIN_DECORATION_SET=122;
	public static final int SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA=123;
	public static final int SYSTEM_SPECIAL_EFFECT_TRANSFORM2=124;
	public static final int SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP=125;
	
	/**
	 * initSystemValues registers one PredefMessage for each of these negative ids, all with an
	 * empty target-type array, so hasTargetType returns false for them.
	 */
	public static final int PREDEF_SYSTEM_MESSAGE_ALLY_RESIGNED=-100;
	public static final int PREDEF_SYSTEM_MESSAGE_ALLY_KILLED=-101;
	public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_KILLED=-102;
	public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_RESIGNED=-103;
	public static final int PREDEF_SYSTEM_MESSAGE_ASSASSIN_REVEALED=-104;
	public static final int PREDEF_SYSTEM_MESSAGE_ASSASSIN_KILLED=-105;
	public static final int PREDEF_SYSTEM_MESSAGE_ASSASSINATED=-106;
	public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_SKIPPED=-107;
	public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_STOLE_TECH=-108;
	public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE=-109;
	public static final int PREDEF_SYSTEM_MESSAGE_PLAYER_SABOTAGED_PROD=-110;
	
	
	
	/**
	 * Keyed by effectDefID and created on first use by EffectDef.init, which every EffectDef
	 * constructor calls.
	 */
	public static SparseArrayToGson<EffectDef> effectDefs;
	/** Every effect def id of the effect file list, by ascending priority (see FileHandling.loadAssetFileNamesForEffects). */
	public static int[] effectDefIDInPriorOrder = new int[0];
	public static SparseArrayToGson<TerrainType> terrainTypes;
	/**
	 * Maps a TMX tile type name to a terrain id; only the plain TerrainType constructor writes to
	 * it, so group terrains cannot be found through getTerrainIDByTypeName.
	 */
	public static HashMap<String, Integer> terrainTmxTileTypeNameIndex;
	public static SparseArrayToGson<PredefMessage> predefMessages;
	public static SparseArrayToGson<PredefMessageIndicator> predefMessagesIndicator;
	/**
	 * Maps group id to Group; unitGroups is the reverse index from unit type to the ids of groups
	 * listing it, built while a Group is constructed.
	 */
	public static SparseArrayToGson<Group> groups;
	public static SparseArrayToGson<UnitGroup> unitGroups;

	
	
	public static LoadConsts.TerrainAffects terrainAffects;
	

	
	
	
	/**
	 * Keyed by unit category, each set holding modifier categories; filled by addUnitModifierRel.
	 */
	@Deprecated
	public static SparseArrayToGson<HashSet<Integer>> unitModifierRel;
	/**
	 * Keyed the other way round: by modifier category, each set holding unit categories, as
	 * addUnitNOTModifierRel fills it.
	 */
	@Deprecated
	public static SparseArrayToGson<HashSet<Integer>> unitNotModifierRel;
	
	
	/**
	 * Stays null until getTransformTypes first runs, so it is read and written through that
	 * getter, including by TransformType's constructor.
	 */
	public static HashMap<String, TransformType> transformTypes; 
	
	
	
	/**
	 * A selectable predefined message with short and full text resource ids; constructing one
	 * registers it in predefMessages under its id. It is a non-static inner class, so it needs an
	 * enclosing Const instance, which initSystemValues provides.
	 */
	public class PredefMessage{
		public int id;
		public int textID;
		public int shortTextID;
		/**
		 * null accepts every target type, while an empty array accepts none.
		 */
		GameMessages.EMessageTargetType[] enabledTargetTypesForUser;
		
		/**no target type list means every target type is accepted*/
		public boolean hasTargetType(GameMessages.EMessageTargetType messageTargetType){
			if(enabledTargetTypesForUser==null)return true;
			for(GameMessages.EMessageTargetType evaluatedTargetType : enabledTargetTypesForUser){
				if(evaluatedTargetType==messageTargetType)return true;
			}
			return false;
		}
		/**
		 * The parameter order is shortTextID before textID, the reverse of the field order above.
		 */
		public PredefMessage(int id,int shortTextID, int textID, GameMessages.EMessageTargetType[] enabledTargetTypesForUser) {
			super();
			this.id = id;
			this.textID = textID;
			this.enabledTargetTypesForUser=enabledTargetTypesForUser;
			this.shortTextID=shortTextID;
			
			// The registry is created on the first construction, so predefMessages stays null
			// until some message has been built.
			if(predefMessages==null)predefMessages=new SparseArrayToGson<>();
			predefMessages.put(id, this);
		}

	}
	/**
	 * Links a message id to a sprite and a sound id and registers itself in
	 * predefMessagesIndicator under that id.
	 */
	class PredefMessageIndicator{
		int id;
		int spriteID;
		int soundID;

		public PredefMessageIndicator(int id,int spriteID, int soundID) {
			super();
			this.id = id;
			this.spriteID = spriteID;
			this.soundID = soundID;
			
			if(predefMessagesIndicator==null)predefMessagesIndicator=new SparseArrayToGson<>();
			predefMessagesIndicator.put(id, this);
		}

	}
	
	
	
	/**
	 * Lists the unit types of one group id. Constructing it registers the group and adds groupId
	 * to the UnitGroup of every listed unit type, so both directions of the relation are updated
	 * in one step.
	 */
	public class Group{
		int groupId;
		int[] units;
		public Group(int groupId, int[] unitTypes) {
			super();
			this.groupId = groupId;
			this.units = unitTypes;
			
			if(groups==null)groups=new SparseArrayToGson<>();
			groups.put(groupId, this);
			
			if(unitGroups==null)unitGroups=new SparseArrayToGson<>();
			// A unit type seen for the first time gets a new UnitGroup, whose constructor puts
			// itself into unitGroups, which is why that map is created just above. A unit type
			// listed twice in the same array gets groupId added twice, because groups is a list.
			for(Integer unitType:units){
				UnitGroup unitGroupRelation=unitGroups.get(unitType);
				if(unitGroupRelation==null){
					unitGroupRelation=new UnitGroup( unitType);
					
				}
				unitGroupRelation.groups.add(groupId);
			}
		}
	}
	
	/**
	 * Returns false for an unknown group id; otherwise searches the group's unit array, where
	 * arrayFind gives -1 for not found. The groups map must already exist, so at least one Group
	 * has to be constructed before this is called.
	 */
	public static boolean isBuildableInGroup(int unitType,int groupId){
		Group group=groups.get(groupId);
		if(group==null)return false;
		return ZTSPacket.arrayFind(group.units, unitType)!=-1;
	}
	
	/**
	 * Reverse relation from one unit type to the ids of the groups containing it. Its constructor
	 * writes straight into unitGroups without creating it, so it may only be built once that map
	 * exists, as in Group's constructor.
	 */
	public class UnitGroup{
		int unitId;
		ArrayList<Integer> groups;

		public UnitGroup(int unitType) {
			super();
			this.unitId = unitType;
			this.groups = new ArrayList<Integer>();
		
			unitGroups.put(unitType, this);
		}
	}
	/**
	 * A terrain is either a plain tile type named in TMX maps or a group whose groupedTerrainTypes
	 * lists other terrain ids; isGroup tells them apart by whether that array is set. Both
	 * constructors register the instance in terrainTypes by id.
	 */
	public  class TerrainType{
		public int id;
		int introMapColor;
		public String idString; 
		public WorldMap.ETileType oldTileTypeForBackwardCompatibility;

		String tmxTileTypeName; 
		
		public boolean isWater=false;
		
		/**
		 * When set, isDecorNeedsTerrainUnderForWalk is true; the id list next to it is transient,
		 * so serialization skips it.
		 */
		public String checkTerrainForBestWalk;
		public transient ArrayList<Integer> checkTerrainForBestWalkTerrainIDs;
		public int[] groupedTerrainTypes;
		
		public boolean isDecorNeedsTerrainUnderForWalk(){
			return checkTerrainForBestWalk != null;
		}
		
		public boolean isGroup(){
			return groupedTerrainTypes!=null;
		}
		
		/**
		 * Recurses through nested groups: a group answers true once any member, or member of a
		 * nested group, has myId, while a plain terrain compares its own id. Example: group 10 =
		 * {1, 2} gives true for myId 2 and false for myId 10, because a group never compares its
		 * own id. Every member id must be registered in terrainTypes.
		 */
		public boolean isMeOrMyGroupMember(int myId){
			if(isGroup()){
				for(Integer groupedId:groupedTerrainTypes){
					boolean result;
					// The assignment inside the condition returns only a true result; a false
					// member lets the loop go on to the next one.
					if(result=terrainTypes.get(groupedId).isMeOrMyGroupMember(myId))return result;
				}
				return false;
			}else return myId==id;
		}
		
		/**
		 * Flattens nested groups depth-first into plain terrain ids in array order, and a plain
		 * terrain yields a one-element list with its own id. Duplicates are kept: a group holding
		 * groups {1,2} and {2,3} gives [1,2,2,3].
		 */
		public ArrayList<Integer> getUnpackedList(){
			ArrayList<Integer> result=new ArrayList<Integer>();
			if(isGroup()){
				for(Integer id:groupedTerrainTypes){
					result.addAll(Const.terrainTypes.get(id).getUnpackedList());
				}
			}else{
				result.add(id);
			}
			return result;
		}

		
		/**
		 * Plain terrain constructor; it also indexes tmxTileTypeName to the id, so a later terrain
		 * with the same name takes over that name in the HashMap.
		 */
		public TerrainType(int id,String idString,String tmxTileTypeName,int introMapColor,WorldMap.ETileType oldTileTypeForBackwardCompatibility,String checkTerrainForBestWalk) {
			super();
			this.id=id; 
			this.idString=idString; 
			this.tmxTileTypeName=tmxTileTypeName; 
			this.introMapColor=introMapColor;
			this.oldTileTypeForBackwardCompatibility=oldTileTypeForBackwardCompatibility;
			this.checkTerrainForBestWalk=checkTerrainForBestWalk;

			if(terrainTypes==null)terrainTypes=new SparseArrayToGson<>();
			terrainTypes.put(id, this);
			if(terrainTmxTileTypeNameIndex==null)terrainTmxTileTypeNameIndex=new HashMap<>();
			terrainTmxTileTypeNameIndex.put(tmxTileTypeName, id);
		}

		/**
		 * Group constructor; it leaves tmxTileTypeName null and does not touch the name index.
		 */
		public TerrainType(int id,String idString,int[] groupedTerrainTypes) {
			super();
			this.id = id;
			this.idString = idString;
			
			this.groupedTerrainTypes=groupedTerrainTypes;
			
			if(terrainTypes==null)terrainTypes=new SparseArrayToGson<>();
			terrainTypes.put(id, this);
		}


		
	}
	
	/**
	 * Linear search over the registry comparing idString with ZTSPacket.cmpString; returns the key
	 * of the first match, or -1 when nothing matches or no terrain is registered yet.
	 */
	public static int translateTerrainTypeIDString(String idString){
		if(terrainTypes==null)return -1;
		for(int i=0;i<terrainTypes.size();i++){
			if(ZTSPacket.cmpString(terrainTypes.valueAt(i).idString, idString)){
				return terrainTypes.keyAt(i);
			}
		}
		return -1;
	}
	
	/**
	 * Resolves the string id through FileHandling.fileIdentificationsEffects rather than
	 * effectDefs, returning the first matching key in key-set order, or -1.
	 */
	public static int translateEffectDefIDString(String idString){
		for(Integer i:FileHandling.fileIdentificationsEffects.keySet()){
			if(ZTSPacket.cmpString(FileHandling.fileIdentificationsEffects.get(i).idString, idString)){
				return i;
			}
		}
		return -1;
	}
	
	
	/**
	 * Returns null, not -1, both when no plain terrain is registered and when the name is unknown,
	 * so a caller must check before unboxing.
	 */
	public static Integer getTerrainIDByTypeName(String typeName){
		if(terrainTmxTileTypeNameIndex!=null)
			return terrainTmxTileTypeNameIndex.get(typeName);
		else return null;
	}
	
	/**
	 * Lifetime and trigger style of an effect; EffectDef.needsImmediateExecution and isEnchantment
	 * group these values.
	 */
	public static enum EeffectBehaviours{
		INSTANT,
		ENCHANTMENT,
		ENCHANTMENT_VANISHING,
		INSTANT_REPETITIVE_VANISHING,
		REPETITIVE_VANISHING,
		REPETITIVE_VANISHING_ENCHANTMENT,
		SUSPENDED,
		TRIGGERED_EFFECT,
		EFFECT_SPELL,
		AURA_EFFECT
		;
    	
    }
	
	/**
	 * Who an effect may target; isTargetsFriendly counts every value except ENEMY.
	 */
	public static enum EeffectTargets{
		HIMSELF,
		FRIENDLY,
		FRIENDLY_BUT_NOT_ME,
		ENEMY,
		ENEMY_OR_FRIENDLY,
		ENEMY_OR_FRIENDLY_BUT_NOT_ME
		;
    	
    	
    }

	
	/**
	 * Sorts by ascending priority. A def with no priority set aborts the sort with a
	 * RuntimeException, so each def being sorted needs a priority, as setPri gives the system
	 * defs.
	 */
	public static class ListEffectDefComparator implements Comparator<EffectDef>{
		@Override
		public int compare(EffectDef first, EffectDef second) {
			if(   first.getPriority()==null 
				||second.getPriority()==null)
				throw new RuntimeException("INIT ERROR: No effectdef priority given! : "+first.effectDefID+" or:"+second.effectDefID);
			return first.getPriority().compareTo(second.getPriority());
		}
		
	}
	
	/**
	 * Result of getSmartProjectileSprite: the chosen sprite, its holder (null when the caller's
	 * starting sprite is reused) and the rotation applied, 0 when none.
	 */
	public static class SpriteAndHolder{
		AnimatedSprite sprite;
		PreparedSprites.PreparedSpriteHolder spriteHolder;
		float usedFinalRotation;
		public SpriteAndHolder(AnimatedSprite sprite,PreparedSprites.PreparedSpriteHolder spriteHolder,float usedFinalRotation) {
			super();
			this.sprite=sprite;
			this.spriteHolder=spriteHolder;
			this.usedFinalRotation=usedFinalRotation;
		}


	}
	
	/**
	 * Per-effect flags read through EffectDef.hasSpec; helpers such as isBypassesAllResistances,
	 * isAmountType and isAbilityPowerRelated combine several of them.
	 */
	public enum ESpec{
		IS_EFFECT_HEAL,
		IS_EFFECT_MEND,
		BYPASS_SPELL_RESISTANCE,
		RESISTED_BY_DODGE_MELEE,
		RESISTED_BY_DODGE_RANGED,
		RESISTED_BY_HP,
		RESISTED_BY_POWER,
		IS_NEGATIVE_EFFECT,
		IS_COOLDOWN_ON_SPAWN,
		IS_COUNTDOWN_ON_SPAWN,
		IS_EFFECT_RANGE_ABSOLUTE,
		IS_EFFECT_RANGE_IS_RANGE_ATTACK,
		IS_TERRAIN_SOURCE,
		NO_AUTOCAST,
		NO_AI_CAST,
		WEARS_OFF_AFTER_MOVE,
		WEARS_OFF_AFTER_ATTACK,
		WEARS_OFF_AFTER_ABILITY_USE,
		CAN_TARGET_TC_FIRST,
		CAN_TARGET_TC_FIRST_TARGETABLE,
		CAN_TARGET_INATTACKABLES,
		CAN_CAST_FROM_CARRIER,
		CAN_CAST_FROM_ITS_BUILDER,
		CAN_CAST_FROM_ITS_TRANSFORM_BUILDER,
		CAN_CAST_INTO_CARRIER,
		CAN_AFFECT_ALL_IN_CARRIER,
		CAN_BE_COUNTER_ATTACKED,
		CAN_TRAVEL_TRU_CASTER_TERRAIN,
		UNIQUE_WITHIN_GROUP,
		
		AMOUNT_BY_STRENGTH,
		AMOUNT_BY_HP,
		AMOUNT_BY_ABILITY,
		CHG_POWER_BY_ABILITY_MULTIPLY,
		CHG_POWER_BY_ABILITY_ADD,
		CHG_POWER_BY_ATTACK_MULTIPLY,
		CHG_POWER_BY_HEAL_RATE_MULTIPLY,
		CHG_POWER_BY_MEND_RATE_MULTIPLY,
		
		IS_AURA_AFFECTS_ONLY_INSIDE, 
		SET_TARGETED_UNIT_TYPE_ON_EFFECT_AFFECT,
		
		RUN_RELATED_EFFECT_FIRST,
		ENV_AFFECT_EACH_TILE,
		HIDE_BUTTON_IF_NO_SPEC_COST_AVAILABLE,
		HIDE_BUTTON_IF_REQUIREMENTS_MISSING,
		
		GFX_USE_UNIT_IMAGE_AS_PROJECTILE,
		GFX_ALTER_DEFAULT_ATTACK_VISUALS,
		
		;
		
    }
	
	
	/**
	 * Density and range for environmental and target-and-area effects; initChecks requires one for
	 * both kinds.
	 */
	public static class EffectDefEnvironmental{
		public EffectDefEnvironmental(float density, int range) {
			super();
			this.density = density;
			this.range = range;
		}
		public float density;
		public int range;
	}
	
	/**
	 * Events that fire a TRIGGERED_EFFECT; initChecks rejects a trigger list on any other
	 * behaviour.
	 */
	public static enum EEffectTriggers{
		ON_DAMAGED,
		ON_DAMAGED_AMOUNT,
		ON_DIED,
		ON_KILL_ENEMY,
		ON_DAMAGES,
		ON_DAMAGES_AMOUNT,
		ON_MOVED,
		ON_ABILITY_USE,
		
    }
	
	/**
	 * Extra cost of casting. ACTION_POINT is the only value hasSpecCostConsumingSomething does not
	 * count as consuming, and the four SACRIFICE_ values make up isSpecCostSacrificeType.
	 */
	public static enum ECost{
		SACRIFICE_UNIT,
		SACRIFICE_HP_AMOUNT,
		SACRIFICE_POWER_AMOUNT,
		SACRIFICE_UNIT_COST_SUM,
		NEARBY_CORPSE,
		ACTION_POINT,
		
    }
	
	/**
	 * What an effect strips from its target; getRemovesBuffs reports NONE when nothing was set.
	 */
	public static enum EeffectRemovesEnchants{
		ENEMYSPELLS,
		ALL,
		NONE,
		
    }


	/**
	 * Names a Transform and registers itself in the transform registry under idString, so a second
	 * type with the same name replaces the first in the HashMap.
	 */
	public static class TransformType{
		String idString;
		Transform transform;
		public TransformType(String idString, Transform transform) {
			super();
			this.idString = idString;
			this.transform = transform;
			getTransformTypes().put(idString, this);
		}
		
	}
	
	/**
	 * Creates the registry on first call; every use of transformTypes in this class goes through
	 * here.
	 */
	public static HashMap<String, TransformType> getTransformTypes(){
		if(transformTypes==null)transformTypes=new HashMap<>();
		return transformTypes;
	}
	/**
	 * Returns null both for an unknown name and for a type registered with a null Transform.
	 */
	public static Transform getTransformation(String name){
		TransformType transformType=getTransformTypes().get(name);
		if(transformType==null)return null;
		return transformType.transform;
	}

	@Deprecated
	public static void addUnitModifierRel(int unitCategory, int modifierCategory){
		// Logs only when Defines.isL() is true; the message looks up both categories in
		// CategoryHandler, so they must exist whenever logging is on.
		if(Defines.isL())Log.v("translateInAnUnitlist", "unitModifierRel: "+CategoryHandler.categories.get(unitCategory).categoryName+" mod:"+CategoryHandler.categories.get(modifierCategory).categoryName);
		if(unitModifierRel==null)unitModifierRel=new SparseArrayToGson<>();
		HashSet<Integer> set=unitModifierRel.get(unitCategory);
		if(set==null){
			set=new HashSet<>();
			unitModifierRel.append(unitCategory, set);
		}
		// A HashSet keeps one entry per value, so repeating the same pair leaves a single entry.
		if(!set.contains(modifierCategory))set.add(modifierCategory);
	}

	/**keyed by the second category, collecting the first ones*/
	public static void addUnitNOTModifierRel(int unitCategory, int modifierCategory){
		// Example: calls (5, 9) and (6, 9) leave key 9 mapped to {5, 6}; unlike addUnitModifierRel
		// this path does not log.
		if(unitNotModifierRel==null)unitNotModifierRel=new SparseArrayToGson<>();
		HashSet<Integer> set=unitNotModifierRel.get(modifierCategory);
		if(set==null){
			set=new HashSet<>();
			unitNotModifierRel.append(modifierCategory, set);
		}
		if(!set.contains(unitCategory))set.add(unitCategory);
	}

	/**
	 * Configuration of one effect or ability. Every constructor sets a subset of fields and then
	 * calls init, which registers the def in effectDefs and runs initChecks; fields it does not
	 * pass keep their defaults, so systemSpecialEffectID stays SYSTEM_SPECIAL_EFFECT_DEFAULT
	 * unless set.
	 */
	public class EffectDef implements Serializable {
		public int effectDefID; 
		
		private static final long serialVersionUID = 5858405998665548177L;
		
		
		public EffectDefEnvironmental environmentalDef;
		public int indicatorTextureID;
		public int buttonTextureID;
		public int actionTextureID;
		public float chancePercent;
		public int lastsTurnNr; 
		public EeffectBehaviours effectBehaviour;
		public EeffectTargets effectTargets;
		public ActionType actionType;
		public String trnActionTextureID;
		public int projectileSpriteID;
		public String trnProjectileSpriteID;
		public int spotAnimationSpriteID;
		public String trnSpotAnimationSpriteID;
		public int decorSpellcastSpriteID;
		public String trnDecorSpellcastSpriteID;
		public String trnButtonTextureID;
		public String trnIndicatorTextureID;
		public String effectNameString; 
		/**
		 * When positive, init resolves it to a resource entry name stored in effectNameString.
		 */
		public int effectNameResID=0; 
		/**
		 * 0 means none; hasRelatedEff treats only positive ids as a related effect.
		 */
		public int effectDefIDRelated=0; 
		public ArrayList<Integer> effectDefIDRelatedList; 
		
		public String trnEffectDefIDRelated=null; 
		public String[] trnEffectDefIDRelatedList; 
		/**
		 * Read through getRemovesBuffs, which maps null to NONE.
		 */
		private EeffectRemovesEnchants removesBuffs; 
		/**
		 * Searched by isEffectInAffectedEffectsList; null means no effect is listed.
		 */
		public int[] affectedEffectDefs; 
		public ArrayList<String> affectedEffectGroups;
		public String[] trnAffectedEffectDefs; 
		public ArrayList<String> groups;
		/**
		 * 0 means no fallback effect, as hasEffectOnFail tests.
		 */
		public int effectDefIDOnFail=0;
		public String trnEffectDefIDOnFail=null; 
		/**
		 * Any non-zero value makes isWeaponEffectPlacer true.
		 */
		public int placedAsWeaponEffectEffectDefID=0; 
		public int placedAsWeaponEffectSlot=0;
		public String trnActionFailUnitID;
		public String trnActionUnitID;
		public String trnActionUnitIDForCaster;
		public ArrayList<String> trnEffectDefIDsOnCaster;
		public String trnTransformTo;
		public Transform transformTo;
		public ArrayList<String> trnAddedAbilityButtons;
		/**
		 * Transient cache, so it is null after deserialization until the getter below rebuilds it.
		 */
		public transient ArrayList<Integer> addedAbilityButtonsEffIDs;
		
		/**translates trnAddedAbilityButtons lazily, skipping unknown ids*/
		public ArrayList<Integer> getAddedAbilityButtonsEffIDs() {
			// Translates only when the cache is empty and the source list is non-empty; ids that
			// translate to 0 or below, including the -1 for unknown strings, are dropped.
			// Otherwise an empty list is created once, so callers never get null, and a built
			// cache is not refreshed if trnAddedAbilityButtons changes later.
			if(addedAbilityButtonsEffIDs==null 
					&& trnAddedAbilityButtons!=null
					&& trnAddedAbilityButtons.size()>0){
				addedAbilityButtonsEffIDs=new ArrayList<>();
					for(String trnId:trnAddedAbilityButtons){
						int intId=translateEffectDefIDString(trnId);
						if(intId>0)addedAbilityButtonsEffIDs.add(intId);
						
					}
			}else{
				if(addedAbilityButtonsEffIDs==null)addedAbilityButtonsEffIDs=new ArrayList<>();
			}
			return addedAbilityButtonsEffIDs;
		}

		
		
		/**
		 * Passed to player.hasTechToRequirement by hasRequirements; getSmartImageOfEffect also
		 * uses its first entry as a unit type for the fallback image.
		 */
		public ArrayList<Integer> requires;
		/**
		 * hasRevokersAll passes a non-empty list to player.hasTechToRequirement; null or empty
		 * never revokes.
		 */
		public ArrayList<Integer> revokers;
		public String[] trnRequires=null;
		public String[] trnRevokers=null;
		/**
		 * Read as the summoned unit type by getSummonedUnitType, as a forced transform target by
		 * getForcedTransformUnitType, and as a property change by hasPropertyChangerUnitID.
		 */
		public int propertyChangerUnitID;	
		
		/**
		 * Both -1 and 0 count as unset in hasPropertyChangerUnitIDForCaster.
		 */
		public int propertyChangerUnitIDForCaster=-1; 

		public Integer dataInt;
		/**
		 * For SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP it is passed to getTransformToTheseItem to
		 * pick the transform.
		 */
		public String dataString;
		/**
		 * Returned by isRangedSpellGetRangeModifier; with IS_EFFECT_RANGE_ABSOLUTE a value of 0
		 * makes the effect non-ranged.
		 */
		public int castRangeModifier;
		public int auraRadius;
		public boolean isMultipliableEffect;
		public boolean isOneTimeSpell;
		public int specCostNr=1;
		public HashSet<Integer> specCostTypeList;
		public Unit.UnitList trnSpecCostTypeList;
		/**
		 * null means no special cost, as hasSpecCost tests.
		 */
		public ECost specCost=null;
		public int systemSpecialEffectID=SYSTEM_SPECIAL_EFFECT_DEFAULT;
		public String trnSystemSpecialEffectID=null;
		public ESpec[] specs;
		public String[] trnSpecs;
		/**
		 * Constructor with a related effect and aura radius; castRangeModifier is set to 0 and the
		 * indicator is the only texture given.
		 */
		public EffectDef(int effectDefID,int effectNameStringID,int indicatorTextureID,float chancePercent,int lastsTurnNr,EeffectBehaviours effectBehaviours, EeffectTargets effectTargets,int auraRadius,int effectDefIDRelated) {
			super();
			this.setIndicatorTextureID(indicatorTextureID);
		 
			this.effectDefID=effectDefID;
			this.effectDefIDRelated=effectDefIDRelated;
			this.effectNameResID=effectNameStringID;
			this.chancePercent=chancePercent;
			this.lastsTurnNr=lastsTurnNr;
			this.auraRadius=auraRadius;
			this.effectBehaviour=effectBehaviours;
			this.effectTargets=effectTargets;
			this.castRangeModifier=0;
			// init runs last so initChecks sees every field set above; an aura built here needs a
			// positive effectDefIDRelated or the check throws.
			init(effectDefID, true);
		}
		/**
		 * Result of the image lookup: imageName is set when any branch applied, tiledTextureRegion
		 * only when a TextureManager was given, and unitType only when the image came from a unit.
		 */
		public class TextureOrImageName {
			public String imageName;
			boolean isOverTexturableImage;
			TiledTextureRegion tiledTextureRegion;
			public int unitType;
		}
		/**
		 * Takes the image name from the unit definition's first visual; without a TextureManager
		 * it skips loading the texture region.
		 */
		private void imageFromUnit(Context context, TextureManager textureManager, Defines.EColors myOwnColor, int unitType, TextureOrImageName result) {
			boolean isAndengineMissing=textureManager==null; 
			result.imageName=Ui.unitDefinitions.get(unitType).uiDefinition.visuals[0].imgName;
			result.unitType=unitType;
			if(!isAndengineMissing)result.tiledTextureRegion=BitmapHandler.getUnitImageTextureRuntime(textureManager,unitType,myOwnColor);
			result.isOverTexturableImage=true;
		}
		/**
		 * Picks the effect's picture by priority: an explicit button or action texture, then the
		 * summoned unit, then for transforms a single known target unit or the generic transform
		 * image, and finally the unit of the first requirement. If none applies the image name
		 * stays null. A null TextureManager skips all texture loading, which is how
		 * getSmartImageNameOfEffect gets names only.
		 */
		public TextureOrImageName getSmartImageOfEffect(TextureManager textureManager,Defines.EColors myOwnColor,  Unit unit) {
			Context context=ZTSApplication.getContext();
			boolean isAndengineMissing=textureManager==null; 
			
			TextureOrImageName result=new TextureOrImageName();
			result.isOverTexturableImage=false;
			result.tiledTextureRegion=null;
			
			// Falls back from buttonTextureID to actionTextureID to the projectile sprite's
			// texture; 0 means none of them is set.
			int localButtonTextureId=getSmartButtonTextureID();
			
			if(localButtonTextureId!=0 ){
				PreparedTextures.PreparedTextureHolder holder=PreparedTextures.getHolder(localButtonTextureId);
				// A texture id without a prepared holder is treated as a configuration error.
				if(holder==null)throw new RuntimeException("PreparedTextures.getHolder(localButtonTextureId) NULL: effectdef "+this.effectDefID);
				result.imageName=holder.imgName;
				if(!isAndengineMissing)result.tiledTextureRegion=PreparedTextures.get(context,textureManager, localButtonTextureId);
				result.isOverTexturableImage=true;
				
				// buttonTextureWithBackground overrides the flag only for a real buttonTextureID,
				// not for one derived from the action texture or projectile.
				if(buttonTextureID!=0 && buttonTextureWithBackground!=null)result.isOverTexturableImage=!buttonTextureWithBackground;
				
			}else 
				if(isSummon() && getSummonedUnitType()!=-1) { /**nincs megadva icon, de van megadva hogy mit szummonol */
					imageFromUnit(context, textureManager, myOwnColor,getSummonedUnitType(), result);
						
				}else if(isTransform()) { /**nincs megadva icon, de van megadva hogy mit transzformál*/
	 	
					Transform trans=null;
					if(systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP)trans=unit.getTransformToTheseItem(unit.getPlayer(), dataString);
					
					
					
					// Transform targets are tried in order: a forced unit type, then the def's own
					// transform, then the unit's transformTo1, then the group transform; each of
					// the last three is used only when it names exactly one target unit type.
					if(getForcedTransformUnitType()!=null) imageFromUnit(context, textureManager, myOwnColor,getForcedTransformUnitType(), result);
					else if(transformTo!=null && transformTo.targetUnitTypes.length==1) imageFromUnit(context, textureManager, myOwnColor,transformTo.targetUnitTypes[0], result);
					else if(unit.transformTo1!= null && unit.transformTo1.targetUnitTypes.length==1) imageFromUnit(context, textureManager, myOwnColor,unit.transformTo1.targetUnitTypes[0], result);
					else if(systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP && trans != null && trans.targetUnitTypes.length == 1) imageFromUnit(context, textureManager, myOwnColor,trans.targetUnitTypes[0], result);
					else {
						/**no single transform target: generic transform image*/
						if(!isAndengineMissing)result.tiledTextureRegion=PreparedTextures.get(context, textureManager, PreparedTextures.TEXTURE_ACTION_TRANSFORM,myOwnColor);
						result.imageName=PreparedTextures.IMG_TEXTURE_ACTION_TRANSFORM;
						result.isOverTexturableImage=true;
					}
					
				}else if(requires!=null && requires.size()>0){
					// Last fallback: the first requirement entry is read as a unit type and its
					// image used.
					imageFromUnit(context, textureManager, myOwnColor,requires.get(0), result);
					
				}
			
			
			
			return result;
		}
		/**
		 * Name-only variant: with no TextureManager no texture region is loaded and the colour is
		 * passed as null.
		 */
		public TextureOrImageName getSmartImageNameOfEffect(  Unit unit) {
			return getSmartImageOfEffect(null,null,  unit);
			
		}
		/**For pushing into a list with priority sorting checked! */
		public Integer priority;
		/**
		 * Constructor for plain property-changing effects with textures, projectile and cast
		 * range; systemSpecialEffectID keeps the default and no related effect is set.
		 */
		public EffectDef(int effectDefID,int effectNameStringID, int propertyChangerUnitID,int propertyChangerUnitIDForCaster, int indicatorTextureID,int buttonTextureID,  int projectileSpriteID,  int actionTextureID,float chancePercent,int lastsTurnNr,EeffectBehaviours effectBehaviours, EeffectTargets effectTargets,int castRangeModifier) {
		
			super();
			this.effectDefID=effectDefID;
			this.castRangeModifier=castRangeModifier;
			this.effectNameResID=effectNameStringID;
			this.propertyChangerUnitID=propertyChangerUnitID;
			this.propertyChangerUnitIDForCaster=propertyChangerUnitIDForCaster; 
			this.setIndicatorTextureID(indicatorTextureID);
			this.buttonTextureID=buttonTextureID;
			this.projectileSpriteID=projectileSpriteID;
			this.actionTextureID=actionTextureID;
			this.chancePercent=chancePercent;
			this.lastsTurnNr=lastsTurnNr;
			this.effectBehaviour=effectBehaviours;
			this.effectTargets=effectTargets;
			init(effectDefID, true);
		}
		/**
		 * Full constructor: a null systemSpecialEffectID keeps SYSTEM_SPECIAL_EFFECT_DEFAULT,
		 * non-null effectTriggers require behaviour TRIGGERED_EFFECT, and an aura cannot be built
		 * here because effectDefIDRelated stays 0 and initChecks throws.
		 */
		public EffectDef(int effectDefID,int effectNameStringID, int propertyChangerUnitID,int propertyChangerUnitIDForCaster, int indicatorTextureID,int buttonTextureID,  int projectileSpriteID,  int actionTextureID,float chancePercent,int lastsTurnNr,EeffectBehaviours effectBehaviours, EeffectTargets effectTargets,   Integer systemSpecialEffectID,int auraRadius,boolean isMultipliableEffect,boolean isOneTimeSpell,EEffectTriggers[] effectTriggers,int[] removingWeaponSlots,int castRangeModifier) {
			super();
			this.castRangeModifier=castRangeModifier;
			
			this.effectDefID=effectDefID;
			this.effectNameResID=effectNameStringID;
			this.propertyChangerUnitID=propertyChangerUnitID;
			this.propertyChangerUnitIDForCaster=propertyChangerUnitIDForCaster; 
			this.setIndicatorTextureID(indicatorTextureID);
			this.buttonTextureID=buttonTextureID;
			this.auraRadius=auraRadius;
			this.projectileSpriteID=projectileSpriteID;
			this.actionTextureID=actionTextureID;
			this.chancePercent=chancePercent;
			this.lastsTurnNr=lastsTurnNr;
			this.effectBehaviour=effectBehaviours;
			this.effectTargets=effectTargets;
			if(systemSpecialEffectID!=null)this.systemSpecialEffectID=systemSpecialEffectID;
			this.isMultipliableEffect=isMultipliableEffect;
			this.isOneTimeSpell=isOneTimeSpell;
			this.effectTriggers=effectTriggers;
			this.removingWeaponSlots=removingWeaponSlots;
			init(effectDefID, true);
		}
		/**
		 * Like the property-changer constructor but with a related effect and no indicator
		 * texture, which stays 0.
		 */
		public EffectDef(int effectDefID,int effectNameStringID,  int propertyChangerUnitID,int propertyChangerUnitIDForCaster, int buttonTextureID,  int projectileSpriteID,  int actionTextureID,float chancePercent,int lastsTurnNr,EeffectBehaviours effectBehaviours, EeffectTargets effectTargets,int effectDefIDRelated,int castRangeModifier) {
			super();
			this.castRangeModifier=castRangeModifier;
			this.effectDefID=effectDefID;
			this.effectDefIDRelated=effectDefIDRelated;
			this.effectNameResID=effectNameStringID;
			this.propertyChangerUnitID=propertyChangerUnitID;
			this.propertyChangerUnitIDForCaster=propertyChangerUnitIDForCaster;
			this.buttonTextureID=buttonTextureID;
			this.projectileSpriteID=projectileSpriteID;
			this.actionTextureID=actionTextureID;
			this.chancePercent=chancePercent;
			this.lastsTurnNr=lastsTurnNr;
			this.effectBehaviour=effectBehaviours;
			this.effectTargets=effectTargets;
			init(effectDefID, true);
		}
		/**
		 * Environmental constructor: forces SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL and a chance of 1
		 * and stores timeoutTurnNr as the cooldown; environmentalDef must be non-null or
		 * initChecks throws.
		 */
		public EffectDef(int effectDefID,int effectNameStringID,  int buttonTextureID,  int projectileSpriteID,int spotAnimationSpriteID,  int actionTextureID, EeffectBehaviours effectBehaviours, EeffectTargets effectTargets,int effectDefIDRelated,int castRangeModifier,EffectDefEnvironmental environmentalDef,int timeoutTurnNr) {
			super();
			
			this.effectNameResID=effectNameStringID;
			this.effectDefID=effectDefID;
			this.effectDefIDRelated=effectDefIDRelated;
			this.buttonTextureID=buttonTextureID;
			this.projectileSpriteID=projectileSpriteID;
			this.spotAnimationSpriteID=spotAnimationSpriteID;
			this.actionTextureID=actionTextureID;
			
			this.castRangeModifier=castRangeModifier;
			
			this.effectBehaviour=effectBehaviours;
			this.effectTargets=effectTargets;
			this.environmentalDef=environmentalDef;
			this.systemSpecialEffectID=SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL;
			this.chancePercent=1f;
			this.cooldownTurnNr=timeoutTurnNr;
			init(effectDefID, true);
		}
		
		/**
		 * Both overloads return false while affectedEffectDefs is null; the second one reads the
		 * id from a non-null def.
		 */
		public boolean isEffectInAffectedEffectsList(int effectDefID){
			return affectedEffectDefs!=null && ArrayUtils.contains(affectedEffectDefs, effectDefID);
		}
		public boolean isEffectInAffectedEffectsList(EffectDef effectDef){
			return affectedEffectDefs!=null && ArrayUtils.contains(affectedEffectDefs, effectDef.effectDefID);
		}
		/**
		 * Registration comes before the checks, so a def that fails initChecks is already in
		 * effectDefs when the exception propagates. The name is resolved through the application
		 * context, so that context must be available whenever an EffectDef is built; a resource id
		 * of 0 or below leaves effectNameString as it was.
		 */
		public void init(int effectDefID, boolean runChecks){
			
			if(effectDefs==null)effectDefs=new SparseArrayToGson<>();
			effectDefs.put(effectDefID, this );
			if(runChecks)initChecks();
			
			if(effectNameResID>0){
				this.effectNameString=ZTSApplication.getContext().getResources().getResourceEntryName(effectNameResID);
			}
			
		}
		public String getDescription(String targetUnitName){
			return Unit.getDescriptiveTXT(effectNameString, targetUnitName);
		}


		
		public boolean isSticky(){
			return true;
		}
		
		/**
		 * Always false here, so the last clause of needsImmediateExecution never decides the
		 * result.
		 */
		public boolean isTriggeredInstantRunnable(){
			return false;
			
		}
		
		public boolean hasEffectOnFail(){
			return effectDefIDOnFail!=0;
		}

		public EeffectRemovesEnchants getRemovesBuffs() {
			if(removesBuffs==null) return EeffectRemovesEnchants.NONE;
			return removesBuffs;
		}

		public void setRemovesBuffs(EeffectRemovesEnchants removesEnchants) {
			this.removesBuffs = removesEnchants;
		}
		public Unit.EWeaponSlotType[] removingWeaponSlotTypes;
		public int[] removingWeaponSlots;

		public EEffectTriggers[] effectTriggers;
		public ArrayList<String> removesEffectGroups;
		/**
		 * -1 from arrayFind means the slot is not listed.
		 */
		public boolean hasSlotAsRemovingWeaponSlot(Integer carrierItemWeaponSlot) {
			return ZTSPacket.arrayFind(removingWeaponSlots, carrierItemWeaponSlot)!=-1;
			
		}

		public ArrayList<String> getRemovesEffectGroups() {
			return removesEffectGroups;
		}
		
		public boolean hasRemovesEffectGroups() {
			return removesEffectGroups!=null && removesEffectGroups.size()>0;
		}

		public boolean hasSpecCost() {
			return specCost!=null;
		}

		/**
		 * ACTION_POINT costs do not count as consuming, so such effects can still pass
		 * isInstinctAiCanUseMe.
		 */
		public boolean hasSpecCostConsumingSomething() {
			return hasSpecCost() && specCost!=ECost.ACTION_POINT;
		}
		/**
		 * Only reanimation consumes the environment, which also keeps it from instinct AI use.
		 */
		public boolean isConsumesEnviroment(){
			return isReanimation();
		}
		public boolean isReanimation(){
			return systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD;
		}

		public boolean isSpecCostSacrificeType() {
			return specCost!=null && (
					   specCost==ECost.SACRIFICE_UNIT_COST_SUM
					|| specCost==ECost.SACRIFICE_UNIT
					|| specCost==ECost.SACRIFICE_HP_AMOUNT
					|| specCost==ECost.SACRIFICE_POWER_AMOUNT );
		}

		/**
		 * Linear scan of the specs array; null specs means no flag is set.
		 */
		public boolean hasSpec(ESpec check) {
			if(specs==null)return false;
			for(ESpec spec:specs)if(spec==check)return true;
			return false;
		}

		/**
		 * True only with BYPASS_SPELL_RESISTANCE and none of the four RESISTED_BY_ flags; BYPASS
		 * plus RESISTED_BY_HP gives false.
		 */
		public boolean isBypassesAllResistances() {
			
			return hasSpec(ESpec.BYPASS_SPELL_RESISTANCE)
				&&!hasSpec(ESpec.RESISTED_BY_DODGE_MELEE)
				&&!hasSpec(ESpec.RESISTED_BY_DODGE_RANGED)
				&&!hasSpec(ESpec.RESISTED_BY_HP)
				&&!hasSpec(ESpec.RESISTED_BY_POWER)
				;
		}

		public boolean isAmountType() {
			return hasSpec(ESpec.AMOUNT_BY_ABILITY) || hasSpec(ESpec.AMOUNT_BY_HP) || hasSpec(ESpec.AMOUNT_BY_STRENGTH);
		}


		public String getName(){
			return Tools.getTextFromStringID(effectNameString,effectNameString);
			
		}
		public Integer getPriority() {
			return priority;
		}
		public void setPriority(Integer priority) {
			this.priority = priority;
		}
		public int getIndicatorTextureID() {
			return indicatorTextureID;
		}
		public void setIndicatorTextureID(int indicatorTextureID) {
			this.indicatorTextureID = indicatorTextureID;
		}
		
		/**
		 * Turns of cooldown: above 0 counts as a cooldown, above 1 keeps instinct AI from using
		 * it, and 99 marks a one-time spell.
		 */
		public int cooldownTurnNr; 
		
		
		/**
		 * Rejects inconsistent configuration with a RuntimeException: an aura without a related
		 * effect, triggers on a non-triggered behaviour, a summon not targeting HIMSELF, and
		 * environmental or target-and-area effects without environmentalDef.
		 */
		public void initChecks() {
			// init resolves the name only after these checks, so effectNameString can still be
			// null here and the prefix then reads null followed by a colon.
			String effectName=this.effectNameString+":";
			
			if(isAura() && !hasRelatedEff()) throw new RuntimeException(effectName+"CONFIG ERROR! effectBehaviour == EeffectBehaviours.AURA_EFFECT && effectDefIDRelated == 0");
			if(effectBehaviour!=EeffectBehaviours.TRIGGERED_EFFECT) if(effectTriggers!=null)throw new RuntimeException(effectName+"CONFIG ERROR! effectBehaviour != EeffectBehaviours.TRIGGERED_EFFECT && effectTriggers != null");
			if(isSummon()) if(effectTargets!=EeffectTargets.HIMSELF)throw new RuntimeException(effectName+"CONFIG ERROR! systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_SUMMON && effectTargets != EeffectTargets.HIMSELF");
			
			if(systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL) if(environmentalDef==null)throw new RuntimeException(effectName+"CONFIG ERROR! INSTANT_ENVIRONMENTAL but no environmentalDef!");
			
			if(systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA){
				if(environmentalDef==null)throw new RuntimeException(effectName+"CONFIG ERROR! INSTANT_TARGET_AND_AREA but no environmentalDef!");
				
			}
			
		}
		
		/**
		 * null means no override of the background flag in getSmartImageOfEffect.
		 */
		public Boolean buttonTextureWithBackground=null;
		/** The effect's amount or power follows the caster's ability power. */
		public boolean isAbilityPowerRelated() {
			return hasSpec(ESpec.AMOUNT_BY_ABILITY) || hasSpec(ESpec.CHG_POWER_BY_ABILITY_MULTIPLY) || hasSpec(ESpec.CHG_POWER_BY_ABILITY_ADD);
		}
		public boolean isWeaponEffectPlacer() {
			return placedAsWeaponEffectEffectDefID!=0;
		}
		/**
		 * Summons keep the unit type to spawn in propertyChangerUnitID.
		 */
		public int getSummonedUnitType() {
			return propertyChangerUnitID;
		}
		public boolean isRangedSpell() {
			return isRangedSpellGetRangeModifier()!=null; 
			
		}
		/**
		 * Returns null for non-ranged effects, otherwise castRangeModifier. Self-targeted effects
		 * count as ranged only when they animate the dead, summons never do, and an absolute-range
		 * effect with modifier 0 does not. Example: ENEMY target, no specs, modifier 0 returns 0,
		 * which isRangedSpell still counts as ranged.
		 */
		public Integer isRangedSpellGetRangeModifier() {
			if(effectTargets==EeffectTargets.HIMSELF ){ 
				if(systemSpecialEffectID!=SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD) return null;
			}
			if(isSummon()) return null;
			if(hasSpec(ESpec.IS_EFFECT_RANGE_ABSOLUTE) && this.castRangeModifier==0) return null;
			return this.castRangeModifier; 
		}

		public boolean hasRelatedEff() {
			return effectDefIDRelated>0;
		}

		/**
		 * Needs player.hasTechToRequirement to return null for requires and hasRevokersAll to be
		 * false.
		 */
		public boolean hasRequirements(Player player) {
			return player.hasTechToRequirement(requires,false,false) ==null
			&& !hasRevokersAll(player);
		}
		/**
		 * A non-empty list revokes when hasTechToRequirement returns null for it, the same test
		 * hasRequirements applies to requires.
		 */
		public boolean hasRevokersAll(Player player) {
			if(revokers!=null && revokers.size()!=0)
				return player.hasTechToRequirement (revokers,false,false) ==null;
			else return false;
		}

		/**
		 * Excludes SUSPENDED, TRIGGERED_EFFECT, REPETITIVE_VANISHING and
		 * REPETITIVE_VANISHING_ENCHANTMENT.
		 */
		public boolean needsImmediateExecution() {
			return effectBehaviour==EeffectBehaviours.INSTANT
				|| effectBehaviour==EeffectBehaviours.ENCHANTMENT
				|| effectBehaviour==EeffectBehaviours.ENCHANTMENT_VANISHING
				|| effectBehaviour==EeffectBehaviours.EFFECT_SPELL
				|| isAura()
				|| effectBehaviour==EeffectBehaviours.INSTANT_REPETITIVE_VANISHING
				|| isTriggeredInstantRunnable()
				;
		}

		public boolean isAura() {
			return effectBehaviour==EeffectBehaviours.AURA_EFFECT;
		}

		/**
		 * A lastsTurnNr of 0 already counts as a timeout; only negative values mean none.
		 */
		public boolean hasTimeout() {
			return lastsTurnNr>-1;
		}
		public boolean hasCooldown() {
			return cooldownTurnNr>0 ;
		}
		/**a cooldown of 99 turns marks a one time spell*/
		public boolean isOneTimeSpellByCooldownSetting() {
			return cooldownTurnNr==99;
		}
		public boolean hasCooldownGreaterThan1() {
			return cooldownTurnNr>1;
		}
		
		/**
		 * Looks at the effect that actually hits the target, the related one for spells, auras and
		 * some area effects, and asks Unit whether its property change lowers HP.
		 */
		public boolean isDamagingTargetHp() {
			EffectDef def=getEffectingEffectOnTargetUnit();
			if(def==null || !def.hasPropertyChangerUnitID() ) return false;
			return Unit.isApplyPropChangeDecreasesHP(def.propertyChangerUnitID,def);
		}
		
		public boolean hasPropertyChangerUnitIDForCaster() {
			return propertyChangerUnitIDForCaster!=0 && propertyChangerUnitIDForCaster!=-1;
		}
		
		/**
		 * For transforms a set id counts only when that unit carries IS_EFFECT_AFFECT; for summons
		 * it never counts, because there the id names the unit to spawn.
		 */
		public boolean hasPropertyChangerUnitID() {
			boolean result=propertyChangerUnitID!=0 && propertyChangerUnitID!=-1;
			if(isTransform() && result){
				return Unit.hasSpecUnitAction(propertyChangerUnitID, Unit.ESpecUnitAction.IS_EFFECT_AFFECT, new Unit.ESpecUnitAction[0]);
			}
			return !isSummon() && ! isTransform() && result;
		}
		
		public boolean hasTargetFilterSet() {
			return hasPropertyChangerUnitID() ;
		}
		public boolean isSummon() {
			return systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_SUMMON
					||systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE;
		}
		public boolean isUnitSpawnerEffect() {
			return isSummon() 
					|| systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD;
		}
		public boolean isEffectDraggedToLocationType() {
			return systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_RELOCATE
					||systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_REVEAL;
		}
		public boolean isEnvironmental(){
			return systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL;
		}
		public boolean isInflictsArea() {
			return systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA;
		}
		public boolean isTransform(){
			return systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TRANSFORM1
					||systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TRANSFORM2
					||systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP;
		}
		/**
		 * Returns propertyChangerUnitID when hasPropertyChangerUnitID rejects it and it is not -1.
		 * Example: a TRANSFORM1 def with id 42 and no IS_EFFECT_AFFECT gives 42, a summon with id
		 * 7 gives 7, and an id of 0 is returned as 0.
		 */
		public Integer getForcedTransformUnitType(){
			if(!hasPropertyChangerUnitID() && propertyChangerUnitID!=-1){
				return propertyChangerUnitID;
			}else return null;
		}
		public boolean isEnchantment() {
			return effectBehaviour==EeffectBehaviours.ENCHANTMENT
					|| effectBehaviour==EeffectBehaviours.ENCHANTMENT_VANISHING;
		}
		public boolean isSummonOrEnvironmental() {
			return isEnvironmental()||isSummon();
		}
		/**
		 * Summon and environmental effects qualify unless they are triggered or immediate summons.
		 */
		public boolean isCastedWithFloating(){
			return isSummonOrEnvironmental() 
					&& effectBehaviour!= EeffectBehaviours.TRIGGERED_EFFECT
					&& systemSpecialEffectID!=SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE;
		}

		public boolean onEnemy(Unit target) {
			return onAllyOrEnemy(target, true);
		}
		public boolean onAlly(Unit target) {
			return onAllyOrEnemy(target, false);
		}
		/**
		 * Reads the actionType of the related effect when there is one, otherwise its own, and a
		 * null actionType never matches. A non-null target also requires this effect not to be in
		 * cooldown on it; a null target skips that test.
		 */
		public boolean onAllyOrEnemy(Unit target,boolean enemy) {
			EffectDef af;
			if(hasRelatedEff()){
				af=EffectManager.getEffectDefSafe(effectDefIDRelated);
			}else af=this;
				
			return (af.actionType !=null 
					&& 
						((!enemy && af.actionType.onAlly()) 
						|| 
						(enemy && af.actionType.onEnemy()))
			  ) && (target==null || !EffectManager.isEffectInCooldown(target, this.effectDefID)); 
		}


		/**return which effect deals the direct unittype dmg*/
		public EffectDef getEffectingEffectOnTargetUnit() {
			if(effectBehaviour==EeffectBehaviours.EFFECT_SPELL || isAura() ){
				return EffectManager.getEffectDefSafe(effectDefIDRelated);
			}
			// Area effects without their own property change (-1) also delegate to the related
			// effect; all other effects hit with themselves.
			if(	systemSpecialEffectID==Const.SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA && 
				propertyChangerUnitID==-1 &&
				hasRelatedEff()	){
				
				return EffectManager.getEffectDefSafe(effectDefIDRelated);
			}
			return this;
		}
		
		/**
		 * Prefers the forced unit type, then the first target of the resolved transform, and gives
		 * 0 when neither exists.
		 */
		public int getTransformToUnitType(int unitType,Player masterPlayer) {
			Transform trans=getTransformTo( unitType,masterPlayer); 
			
			
			Integer ftut=getForcedTransformUnitType();
			int result = ftut!=null?ftut: 
				trans!=null && trans.targetUnitTypes!=null ? trans.targetUnitTypes[0] : 0;
			return result;
		}
		/**
		 * List form: a forced type gives one entry, otherwise every target of the transform in
		 * order, otherwise an empty list.
		 */
		public ArrayList<Integer> getTransformToUnitTypes(int unitType, Player masterPlayer) {
			ArrayList<Integer> list=new ArrayList<Integer>();
			Transform trans=getTransformTo( unitType,masterPlayer);
			Integer ftut=getForcedTransformUnitType();
			if(ftut!=null)list.add(ftut);
			else if(trans!=null && trans.targetUnitTypes!=null)for(int i:trans.targetUnitTypes)list.add(i);
			return list;
		}
		/**
		 * Resolution order: the def's own transformTo, then by special effect id the sample unit's
		 * second transform or its group transform keyed by dataString, with its first transform as
		 * the default.
		 */
		public Transform getTransformTo(int unitType, Player player) {
			if(Defines.isL())Defines.logv("getTransformTo", "unit type: "+unitType + "effect level: "+transformTo);
			if(transformTo!=null)return transformTo.getTransform(player);
			else  if(systemSpecialEffectID==SYSTEM_SPECIAL_EFFECT_TRANSFORM2) return UnitSamples.getSample(unitType).getTransformTo2(player);
			else if(systemSpecialEffectID == SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP) return UnitSamples.getSample(unitType).getTransformToTheseItem(player,this.dataString);
			else return UnitSamples.getSample(unitType).getTransformTo1(player);
		}
		/**
		 * False whenever either list is null; otherwise true when they share any element.
		 */
		public boolean isInGroup(ArrayList<String> searchedGroups) {
			if(searchedGroups!=null && groups!=null)return Tools.arraysHaveCommonElement(searchedGroups, groups);
			else return false;
		}

		/**
		 * Instinct AI skips effects with a cooldown over 1 turn, environmental and transform
		 * effects, any that consume a cost or the environment, and those flagged NO_AUTOCAST.
		 */
		public boolean isInstinctAiCanUseMe() {
			return !hasCooldownGreaterThan1() 
				&&systemSpecialEffectID!=SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL
				&&!isTransform()
				&&! hasSpecCostConsumingSomething()
				&&! isConsumesEnviroment()
				&&!hasSpec(ESpec.NO_AUTOCAST);
		}
		public boolean isHitsInattackables() {
			return hasSpec(ESpec.CAN_TARGET_INATTACKABLES);
		}
		public boolean isTargetsFriendly() {
			return this.effectTargets==EeffectTargets.FRIENDLY ||
				   this.effectTargets==EeffectTargets.FRIENDLY_BUT_NOT_ME ||
				   this.effectTargets==EeffectTargets.ENEMY_OR_FRIENDLY ||
				   this.effectTargets==EeffectTargets.ENEMY_OR_FRIENDLY_BUT_NOT_ME   ||
				   this.effectTargets==EeffectTargets.HIMSELF;
		}
		public int getSmartButtonTextureID() {
			return buttonTextureID==0
					?getSmartActionTextureID()
					:buttonTextureID;
		
		}
		/**
		 * When projectileSpriteID is non-zero it must have a prepared holder, whose texture then
		 * stands in for the action texture.
		 */
		public int getSmartActionTextureID() {
			return actionTextureID==0 
					? (projectileSpriteID!=0 ?PreparedSprites.getHolder(projectileSpriteID).textureID:0)
					:actionTextureID;
		}
		
		/**uses the own projectile sprite if given, otherwise the caster's convert feature sprite, otherwise the starting sprite*/
		public SpriteAndHolder getSmartProjectileSprite(GameForm context,Ui.UiUnit attacking,int startx,int starty,AnimatedSprite startingSprite) {
			
			AnimatedSprite sprite;
			PreparedSprites.PreparedSpriteHolder spriteHolder;
			float rotation=0f;
			
			PreparedSprites.PreparedSpriteHolder attackingHolder = attacking.getFeatureSprite(Ui.UiUnit.EUnitSpriteFeatureTypes.CONVERT); 
			if(projectileSpriteID!=0){
				spriteHolder = PreparedSprites.getHolder(projectileSpriteID); 
				if(Defines.isL())Log.e("postBasicTask", "TASK COONVERT/spellcast sprite found: sprite:"+projectileSpriteID);
				sprite=spriteHolder.getSprite(context);
				// Only direction-dependent sprites are rotated, and the angle is returned so the
				// caller knows what was applied.
				if(spriteHolder.needsRotationAlterWithDirection()){
					rotation=Ui.getProjectileRotation(attacking,startx,starty,spriteHolder);
					sprite.setRotation(rotation);
				}
				
			}else{
				spriteHolder=attackingHolder;
				if(spriteHolder!=null){
					sprite=spriteHolder.getSprite(context);
				}else{
					// No feature sprite either: the caller's starting sprite is reused with a null
					// holder.
					sprite=startingSprite;
				}
			}
			return new SpriteAndHolder(sprite, spriteHolder,rotation);
		}

		
	}
	
	
	/**
	 * Walks predefMessages by index and keeps the messages accepting targetType; predefMessages
	 * must exist. Messages registered with an empty target array never appear.
	 */
	public ArrayList<PredefMessage> predefMessagesGetFilteredList(GameMessages.EMessageTargetType targetType) {
		ArrayList<PredefMessage> result=new ArrayList<PredefMessage>();
		for(int i=0;i<predefMessages.size();i++){
			int key=predefMessages.keyAt(i);
			PredefMessage message=predefMessages.get(key);
			if(message.hasTargetType(targetType)) result.add(message);
		}
		return result;
	}
	
	
	
	/**
	 * Builds the system messages and the two system effect defs; each constructor registers its
	 * own object, so the results need not be stored. Both defs are INSTANT, which passes
	 * initChecks without a related effect.
	 */
	public void initSystemValues(){
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_ALLY_RESIGNED, 0,R.string.PREDEF_SYSTEM_MESSAGE_ALLY_RESIGNED, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_ALLY_KILLED, 0,R.string.PREDEF_SYSTEM_MESSAGE_ALLY_KILLED, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_KILLED, 0,R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_KILLED, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_RESIGNED, 0,R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_RESIGNED, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_ASSASSIN_REVEALED, 0,R.string.PREDEF_SYSTEM_MESSAGE_ASSASSIN_REVEALED, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_ASSASSIN_KILLED, 0,R.string.PREDEF_SYSTEM_MESSAGE_ASSASSIN_KILLED, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_ASSASSINATED, 0,R.string.PREDEF_SYSTEM_MESSAGE_ASSASSINATED, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_SKIPPED, 0,R.string.PREDEF_SYSTEM_MESSAGE_SKIPPED, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_STOLE_TECH, 0,R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_STOLE_TECH, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE, 0,R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_REACHED_AGE, new GameMessages.EMessageTargetType[]{});
		new Const.PredefMessage(PREDEF_SYSTEM_MESSAGE_PLAYER_SABOTAGED_PROD, 0,R.string.PREDEF_SYSTEM_MESSAGE_PLAYER_SABOTAGED_PROD, new GameMessages.EMessageTargetType[]{});
			 
		new Const.EffectDef(0, 0, -1, -1, PreparedTextures.TEXTURE_MULTIPLE_EFFECTS, 0, 0, 0, 1, 0, EeffectBehaviours.INSTANT, EeffectTargets.FRIENDLY, 0);
		new Const.EffectDef(-1, 0, -1, -1, PreparedTextures.TEXTURE_MULTIPLE_AURAS, 0, 0, 0, 1, 0, EeffectBehaviours.INSTANT, EeffectTargets.FRIENDLY, 0);
		// setPri looks the defs up through EffectManager, so it works only after the constructors
		// above registered them; priority 0 lets ListEffectDefComparator accept both.
		Const.setPri(0, 0);
		Const.setPri(-1, 0);
		
		
			Log.e("Load Time", "loadEffectsFromJsons start");
			Log.e("Load Time", "loadEffectsFromJsons end");
	}
	
	LoadInitialSetup li;
	
	/**
	 * Does nothing when no def with that id can be found.
	 */
	public static void setPri(int effectDefID, int pri) {
		
		EffectDef def=EffectManager.getEffectDefSafe(effectDefID);
		if(def==null)return;
		def.setPriority(pri);
	}

		
	private void loadEffectsFromJsonsNOTUSED_ONLY_MODDED(){
		AssetManager assets = ZTSApplication.getContext().getAssets();
		LoadEffectDefs.throwLoadEffectDefinitionException.clear();
		for(String fileName:FileManager.listAssetFileNames(assets, "effects")){
			if(!fileName.contains("zip"))LoadEffectDefs.loadEffectDefinition(assets,fileName,null);
		}
		
	}
	
	
	
	
}
