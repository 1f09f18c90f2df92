/*
 * Models every unit, building and technology on the map, and keeps each instance in step with a
 * per-type sample from UnitSamples. Construction copies stats from that sample through
 * alterUnitProperties. Property changers and effects then add to them through applyPropChange, and
 * the same call undoes a change by reversing the sign of the multiplier. Movement and targeting
 * come from canStepOnTile, which turns the unit on a tile, carrier rules and terrain into a step
 * status, and from canShootOrConvertToTile. Carrying links a passenger and its carrier through
 * carriedBy and carriedUnits, and position, movement and visibility of a passenger are read
 * through that chain. Factory orders in currentlyBuilding advance once per turn in
 * unitStartNewTurn, and every random roll is taken from a per-unit queue of numbers drawn in
 * advance.
 */
package com.tellevan.strategylibrary;
import android.util.Log;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.ai.TaskManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.Transform;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.UnitRelations;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.library.zts.ZTSApplication;
import android.content.Context;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import java.util.Iterator;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;
import com.tellevan.strategylibrary.unit.InventoryHandler;
import com.tellevan.strategylibrary.docs.DocHandler;
/**
 * Class for every unit, factory and building in the game.
 */
public class Unit extends Buildable implements Serializable {

	/**
	 * A request of a unit for a carrier to transport it.
	 */
	public class CallCarrier {
		/**
		 * Call kinds stored in callType, one for a carrier on water and one on land. Nothing in
		 * this class branches on them.
		 */
		public static final int CALL_WATER_CARRIER = 1;
		public static final int CALL_LAND_CARRIER = 2;
		int callType;
		//Where do i want to go after pickup
		/**
		 * The tile the task finally instructs the unit to reach.
		 */
		WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed;
		//where i actually need to get near first
        //The tile where the carrier and the calling unit meet
		private WorldMap.TileLocation tileRendezvous;
		/**
		 * The carrier assigned to answer this call.
		 */
		Unit assignedCarrier;

		/**
		 * Stores where the unit must finally arrive and where it meets the carrier.
		 * assignedCarrier stays null until Unit.assignCalledCarrier fills it.
		 */
		public CallCarrier(int callType, WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed, WorldMap.TileLocation tileRendezvous) {
			this.callType = callType;
			this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
			setTileRendezvous(tileRendezvous);
		}

		/**
		 * Null until assignCalledCarrier succeeds for the owning unit, and null again after
		 * deassignCalledCarrier.
		 */
		public Unit getAssignedCarrier() {
			return assignedCarrier;
		}

		public WorldMap.TileLocation getTileRendezvous() {
			return tileRendezvous;
		}

		public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
			this.tileRendezvous = tileRendezvous;
		}
	}

	/**
	 * Transient handle the UI layer may attach. The interface has no members, so this class only
	 * stores the handle and makes no calls through it.
	 */
	public transient IUiUnitReference uiReference;

	public interface IUiUnitReference {

	}

	/**
	 * Lazily built by getUnitTiles from the unit's current safe position. initUnitTiles rebuilds
	 * it and setRowColumn does not touch it. Being transient, it is null again after
	 * deserialization.
	 */
	transient WorldMap.TileLocation[] unitTiles;

	private static final long serialVersionUID = 6923299089011476046L;

	/**
	 * setWayPoint switches the stance between WAYPOINT_GO and NORMAL, and isStance treats a null
	 * stance as NORMAL.
	 */
	public enum EUnitStance {
		NORMAL,
		AI_CONTROL,
		WAYPOINT_GO,
		WAYPOINT_ATTACK,
		STAND_GROUND,
		STAND_GROUND_TILL_HEALED,
		STAND_GROUND_NO_ATTACK,
		STAND_GUARD,
	}


	/**
	 * Filled in the static initializer. applyPropChangeSpecUnitActions compares with ==, so the
	 * order and any repeat in this list make no difference.
	 */
	public static ArrayList<ESpecUnitAction> notAddableESpecUnitAction; //spec unit actions that are never copied over by applyPropChangeSpecUnitActions

	/**
	 * Shared by all units. translateBonusListIfNeeded clears it after each bonus-list translation,
	 * so entries only last until the next translation.
	 */
	public static ThrowedExceptions translateAllJsonNamingsErrors = new ThrowedExceptions();

	public transient String debugProduction=null;
	public transient WorldMap.TileLocation debugProductionTargetLocation=null;

	/**
	 * A null map marks a sample unit (isSampleUnit). Because the field is transient it is lost on
	 * deserialization, and unitStartNewTurn repairs it through checkMapReferenceExistance.
	 */
	public transient WorldMap map;
	private int id;

	/**
	 * Tri-state flag. When it is null, only system effect 115 can disable the unit (see
	 * isDisabled). upgradeUnit saves it and restores it around the re-read of stats.
	 */
	public Boolean isSetDisabled = null;
	// stat members

	public float power;
	/**
	 * Unlike the other stats, applyPropChange adds this one as changer value times m without
	 * passing it through addMagnitude, so no addendum widens it.
	 */
	public int powerBaseModifier = 0;
	public int powerRange = 0;
	public int powerRangePenaltyPercent = 0;
	public float powerRangePowerDrop = 0.0F;
	/**
	 * Accuracy lost per unit of distance in getProbabilityOfAttack. With a penalty of 0.1 and a
	 * distance factor of 3, the chance of hitting where aimed is 1 - 0.3 = 0.7.
	 */
	public float powerAccuracyPenalty = 0.0F;
	/**
	 * dodgeClose and dodgeRanged are the resistances that actionSpellcastDetermineProbability uses
	 * for effects with RESISTED_BY_DODGE_MELEE and RESISTED_BY_DODGE_RANGED.
	 */
	public float dodgeRanged = 0.0F;
	public float dodgeClose = 0.0F;
	public float dodgeCounter = 0.0F;
	/** current health points */
	public float hp = 0.0F; // current health points
	/**
	 * On a property changer this is a fraction of the target's hpMax. applyPropChangeHp adds hpMax
	 * times this value to hp, so -0.25 on a 40 hp target takes 10 before armor.
	 */
	public float hpPercent = 0.0F;
	public float hpMax;
	/**
	 * Multiplier for the target's hpMax when this unit acts as a property changer. Zero means
	 * unset (hasHpMaxPercent), and a value below 1 makes isApplyPropChangeDecreasesHP true.
	 */
	public float hpMaxPercent = 0.0F;
	public int armorPierce = 0;
	public int armorNormal = 0;
	/**
	 * Maximum attack distance in tiles. At zero, canAttack is false whatever else the unit can do.
	 */
	public int rangeAttack = 1;
	/**
	 * Minimum attack distance. canShootFromToRangeCheck tests it against the farthest tile of the
	 * target, and zero turns the check off.
	 */
	public int rangeAttackMin = 0;
	/**
	 * This is the maximum actions we can do per turn.
	 */
	public int maxActionCount = 1;
	/**
	 * Seeing distance in tiles. canSeeUnit returns null for any unit of another owner that is
	 * farther away than this.
	 */
	public int sight;
	/**
	 * An arrow attack hits pierce armor (isAttackHitsPArmor). It counts as ranged and hits flyers
	 * only when ATTACK_NOT_RANGED is absent (isAttackRanged, isAttackHitsFlyers).
	 */
	public boolean attackTypeArrow = false;
	public boolean attackTypeBurningRock = false;

	/**
	 * The trn* fields hold names as read from definitions. The runtime sets beside them, such as
	 * canCarryThese from trnCanCarryThese, are filled from these names by the LoadUnitDefinitions
	 * translators called in the *Get methods.
	 */
	public String trnUpgradeAncestor;
	public UnitList trnEquivalents;
	public UnitList trnRequires;
	public UnitList trnModifiers;
	public String[] trnEffectAffectTurnsLeft;
	public Bonus[] trnBonusList;
	public UnitList trnValidTargets;
	public UnitList trnInValidTargets;
	public WalkTerrain[] trnWalkTerrain;
	public ArrayList<String> trnSpecUnitActions;
	public String[] trnEmulatesTerrains;

	/**
	 * primarily for the purpose of skinning
	 */
	public int cosmeticID = 0;
	/**
	 * What we are currently procucing in the queue. If stays null, we dont
	 * produce.
	 */
	public volatile ParamToBuild currentlyBuilding = null;
	/**
	 * The product queued to be built after the current one.
	 */
	public ParamToBuild currentlyBuildingNextProduct = null;
	/**
	 * With this variable I can tell if I am currently revealed while carried.
	 */
	public boolean isCarriedButRevealed = false;
	/**
	 * Flag from the definition. isStealthUnit() and isStealthDeathTouchUnit() also accept the
	 * STEALTH_UNIT action, and isStealthUnit() accepts STEALTH_ONLY_UNIT too.
	 */
	public boolean isStealthUnit = false;
	/**
	 * canSeeStealthUnits() also returns true for the STEALTH_CAN_SEE_STEALTH action.
	 */
	public boolean canSeeStealthUnits = false;
	/**
	 * Runtime list of the unit types whose stealth this unit detects.
	 */
	public transient HashSet<Integer> detectedStealthUnits;
	/**
	 * On a carrier: the passenger types it accepts. When the list is set, canCarryMeCheck lets
	 * only these types in. Read it through canCarryTheseGet, which translates trnCanCarryThese
	 * when the set is missing.
	 */
	public transient HashSet<Integer> canCarryThese;
	public UnitList trnCanCarryThese;


	/**
	 * On a passenger: the carrier types it refuses. canCarryMeCheck looks at it only when the
	 * carrier has neither canCarryThese nor canNotCarryThese.
	 */
	public HashSet<Integer> canNotCarryMe ;

	/**
	 * On a carrier: the passenger types it refuses. It is consulted only when the carrier has no
	 * canCarryThese whitelist.
	 */
	public transient HashSet<Integer> canNotCarryThese;
	public UnitList trnCanNotCarryThese;
	public UnitList trnCanNotCarryMe;

	/**
	 * Number of units that can be carried by this unit (zero,if not a carrier).
	 */
	public int carryCapacity = 0;
	/**
	 * Unit can be carried by a proper carrier.
	 */
	public boolean canBeCarried = false; // a unit is carry-able
	public boolean isCarriedUnitSurvivesIfIDie = false;
	@Deprecated
	public boolean isWalkableThrough = true;
	/**
	 * Unit can produce units
	 */
	public boolean isFactory = false; // If true, this is a factory building
	public boolean isFactoryThatNotAffectsFactoryLimits = false;
	public boolean canBuild = false;
	/**
	 * Lets passengers ignore terrain. canStepOnTile accepts a tile whose terrain fails when the
	 * unit standing there has this flag, and isCarrierEmulatesGoodTerrainForMe returns true at
	 * once.
	 */
	public boolean isCarrierRemovesTerrainDrawbacks = false;
	/**
	 * When false, the carrier is bridge-like (isBridgeLike). Its passengers stay targetable and
	 * may shoot without further carrier checks (isCarrierLetsShoot).
	 */
	public boolean isCarrierHidesCarriedUnits = true;
	/**
	 * Lets canCarry, and with it isWalkableThrough, stay true while the carrier is still under
	 * construction.
	 */
	public boolean isCarrierCanCarryUnderConstruction = false;
	/**
	 * isCarrierLetsShoot requires this flag on the carrier and on every carrier above the shooter,
	 * unless the carrier is bridge-like or the effect is a transform or has CAN_CAST_FROM_CARRIER.
	 */
	public boolean isCarrierLetCarriedUnitsToShoot = false;
	/**
	 * Multipliers for what this unit gains when healed or mended. A bonusHealing of 0 makes
	 * canBeHealed false. bonusMendingWhenConstructing replaces bonusMending while under
	 * construction whenever it is non-zero.
	 */
	public float bonusHealing = 0.0F;
	public float bonusMending = 0.0F;
	public float bonusMendingWhenConstructing = 0.0F;

	/**
	 * Footprint in tiles, counted from the anchor tile upward in rows and rightward in columns
	 * (getUnitTilesWithStartTile). A 0x0 footprint, as set by the no-argument constructor, also
	 * counts as single-tiled.
	 */
	public int unitSizeRow = 1;
	public int unitSizeCol = 1;

	/**
	 * Caster strength, copied and changed like the other stats. hasAbilityPower is true when it is
	 * above zero.
	 */
	public float abilityPower = 0.0F;
	/**
	 * Per-type lookups read this field on the sample through terrainAffGet, which translates the
	 * definition first when called on a sample unit.
	 */
	public transient ArrayList<TerrainAffinity> terrainAff;

	/**
	 * needOccupacyDisplay() falls back to the sample's value when this copy is false.
	 */
	public boolean needOccupacyDisplay = false;
	/**
	 * Makes isTC() and isOccupiable() true on its own, without any special action.
	 */
	public boolean isOccupiableBuilding = false;

	/**
	 * The unit that loads this unit.
	 */
	public transient Unit carriedBy = null;
	/**
	 * If we can carry units, then we have a list of units to carry.
	 */
	private ArrayList<Unit> carriedUnits = null;

	public String[] trnRaces;
	public String[] trnCategories;
	public String[] trnRelated;

	/**
	 * Movement points left this turn. Read it through getRemainingMovement, which can report less
	 * because of action-cost specs and carriers. The two-argument setter forces it to 0 while
	 * under construction.
	 */
	public int remainingMovement = 0;
	/**
	 * Move of walking unit per turn.
	 */
	public int rangeWalk = 0;
	@Deprecated
	public int rangeSwim = 0;
	@Deprecated
	public int rangeFly = 0;
	@Deprecated
	public int rangeFlySpace = 0;
	/**
	 * Hit points added per mend before bonuses. Any non-zero value makes canMend true once
	 * construction is done.
	 */
	public int mendRate = 0;
	/**
	 * Hit points added per heal before bonuses. Any non-zero value makes canHeal true once
	 * construction is done.
	 */
	public int healRate = 0;
	/**
	 * Maximum tile distance that canHealToTile allows between this unit and its target.
	 */
	public int rangeHeal = 0;
	/**
	 * Mend distance. getSafeMendRange treats 0 as 1 for builders that are not town centres, so
	 * such builders mend adjacent tiles.
	 */
	public int rangeMend = 0;
	/**
	 * Base range of spells and converts. getCastRange adjusts it per effect.
	 */
	public int convertRange = 0;
	/**	0	 - 0 %
	 * 	1.00 - 100 % */
	public float convertPossibility = 0.0F;
	/**	0 - 0 %
	 * 	1.00 = 100 % */
	public float convertResistance = 0.0F;
	//endregion

	// raw data for trn compiling
	public UnitList trnBuilders;
	/**
	 * Transient, so getTaskManager recreates it when it is null after deserialization.
	 */
	transient private TaskManager taskManager = new TaskManager();
	/**
	 * Entries of the form group:transformName. getTransformToTheseItem splits them at the colon
	 * and skips malformed ones.
	 */
	public String[] trnTransformToGroups;
	/**
	 * Stored list the runtime list of detected stealth units is translated
	 * from.
	 */
	public UnitList trnDetectedStealthUnits;

	public String trnTransformOnDie;
	public String trnTransformOnRevive;
	public String trnTransformTo1;
	public String trnTransformTo2;
	/**
	 * Resolved transforms. The get… accessors ask them for the player-specific variant and return
	 * null when they are unset.
	 */
	public transient Transform transformOnDie;
	public transient Transform transformOnRevive;
	//region unit-data
	public transient Transform transformTo1;
	public transient Transform transformTo2;

	@Deprecated
	public transient int[] haveBonusAgainst;
	@Deprecated
	public transient float[] haveBonusValueAgainst;
	/**
	 * Bonus values per target type id. translateBonusListIfNeeded fills the table on the sample,
	 * and getBonusAgainst reads it there, so lookups do not use a per-unit copy.
	 */
	public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;

	public UnitList trnRevokerTechs;
	public TrnWeaponEffect[] trnWeaponEffects;
	/**
	 * Capacities of the unit that affect others (attack, spell, auto-effect).
	 */
	public ArrayList<EffectAffect> weaponEffectAffects=null;
	/**
	 * The effect placed on each weapon slot, keyed by slot. getAllWeaponEffectOptions treats a
	 * value of 0 as no effect placed.
	 */
	public SparseIntArrayToGson weaponEffects = null;

	// can walk conditions
	public boolean canWalkWater = false;
	/**
	 * These terrain flags matter only to units without terrain affinities. For units with
	 * affinities, canStepOnTile hands the decision to canStepOnTileTerrainCheck.
	 */
	public boolean canWalkGround = true;
	public boolean canWalkHill = false;
	public boolean canWalkForest = false;
	public boolean canWalkSpace = false;
	public boolean canFlyAsteroid = false;
	public boolean canKillForest = false;
	/**
	 * Lets the unit step into an empty occupiable building of another owner, which gives step
	 * status 3 in canStepOnTile.
	 */
	public boolean canOccupyBuilding = false;

	/**
	 * Mirrors remainingActionCount > 0. setRemainingActionCount keeps the two in step.
	 */
	private boolean remainingAction = true;
	/**
	 * Actions left this turn. revokeUnitOnNextTurn resets it to maxActionCount, or to 0 when the
	 * unit is disabled.
	 */
	private int remainingActionCount = 0;

	/**
	 * This is the position of the unit on the matrix. Set to -1,-1 if unit
	 * handled being carried by some carrier.
	 */
	private int row;
	/**
	 * Own tile. getSafeRow and getSafeCol replace row and column with the carrier's position while
	 * the unit is carried.
	 */
	private int column;
	transient long cachedHighlightID=0;
	transient int[][] cachedHighlight;
	/**
	 * isValidTarget reads both sets on the sample. A non-null invalidTargets wins over
	 * validTargets, and an empty or null validTargets allows every target.
	 */
	public transient HashSet<Integer> invalidTargets;
	public transient HashSet<Integer> validTargets;
	/**
	 * Unit types that counter this one on land. Read through bestAgainstMeGroundGet, which
	 * translates trnBestAgainstMeGround when needed.
	 */
	public transient HashSet<Integer> bestAgainstMeGround;
	public UnitList trnBestAgainstMeGround;
	public transient HashSet<Integer> bestAgainstMeWater;
	public UnitList trnBestAgainstMeWater;
	/**
	 * Queue of random numbers drawn in advance. nextRandomGet takes from the front and refills it.
	 * The field is not transient, so the queue is saved with the unit.
	 */
	ArrayList<Double> nextRandom;
	/**
	 * Copy of player.playerIndex, refreshed by setPlayer.
	 */
	public int playerIndex;

	/**
	 * A null stance is treated as NORMAL by isStance.
	 */
	private EUnitStance unitStance = EUnitStance.NORMAL;
	/**
	 * setWayPoint keeps the stance in step with this field. Writing the field directly leaves the
	 * stance unchanged.
	 */
	public WorldMap.TileLocation wayPoint;

	/**
	 * Global id of the current owner, refreshed by setPlayer. playerGlobalIDCreator keeps the
	 * first owner's id.
	 */
	String playerGlobalID;
	String playerGlobalIDCreator;

	/**
	 * While true, hp climbs toward hpMax through mending, remaining movement is forced to 0, and
	 * actions, attacks, heals and mends are off. applyHp clears the flag once hp reaches hpMax.
	 */
	public boolean isUnderConstruction = false;

	public Unit.EFacingDirection facingDirection = Unit.EFacingDirection.RIGHT;

	public enum EFacingDirection {
		LEFT,
		RIGHT,
		NOFLIP
	}
	/**
	 * Per-unit list of special actions. Null makes hasSpecUnitAction fall back to the type's file
	 * data, while an empty array simply finds nothing, so null and empty behave differently.
	 */
	public ESpecUnitAction[] specUnitActions = null;

	/**
	 * Changed only in setPlayer, which also keeps the players' unit lists and the cached ids
	 * current.
	 */
	private transient Player player;

	/**
	 * On a carrier: the unit that assignCalledCarrier reserved it for. This stops a second unit
	 * from claiming the same carrier.
	 */
	transient Unit aiAssignedCarrierForThisUnit;
	/**
	 * This unit's pending request for a carrier. registerCallCarrier creates one only when none is
	 * pending.
	 */
	private transient CallCarrier aiCallCarrier;


	/**
	 * Task chosen for this unit by the AI. setAiTask sets it together with its score.
	 */
	private transient Ai.AiTask aiTask;
	private transient float aiTaskScore;

	/**
	 * Terrain type ids, possibly groups, that this carrier offers its passengers.
	 * getEmulatesTerrainsUngrouped expands the groups.
	 */
	public ArrayList<Integer> emulatesTerrains;
	/**
	 * Cache for getFactoryBuildableUnitTypes. removeUnitLevelCaches clears it at each turn start
	 * and on every owner change.
	 */
	transient ArrayList<Integer> getFactoryBuildableUnitTypesCache;
	public transient HashSet<Integer> unitCanBuildTheseTypes;
	/**
	 * Percent default for getRandomIsWaterToBeManufactured when no value is passed.
	 */
	public transient int infoFactoryAffinityToWaterUnits = 0;
	public transient Set<Unit> infoCommonLakeTCs = null;

	public SparseIntArrayToGson weaponEffectOptionCooldown;
	/**
	 * Effect def ids each weapon slot may use, keyed by slot. Slot -3 lists the spells. Lookups
	 * read this field on the sample, not on the unit.
	 */
	public transient SparseArrayToGson<int[]> weaponEffectOptions = null;
	/**
	 * Spell list as ordered by sortWeaponOptions. It is built once per unit, and upgradeUnit
	 * resets it when the type changes.
	 */
	public transient int[] cacheSpellWeaponOptionsSorted;
	/**
	 * Lives on the sample. getTerrainMovementModifier fills one entry per terrain id it is asked
	 * about.
	 */
	public transient HashMap<Integer,Float> cacheUnitSampleTerrainModifier;

	public static LoadBuildables.BuildTarget[] buildTargets;
	public static int[] buildNotOrderUnitsLoaded;
	public static int[] buildOrderUnitsLoaded;
	public static int[] buildOrderTechsLoaded;
	public static LoadBuildables.OtherSettings otherSettings;

	static {
		(notAddableESpecUnitAction = new ArrayList<>()).add(ESpecUnitAction.TECH_IS_PROP_CHANGER);
		// The remaining entries of the list. Each of these actions is dropped from a changer's
		// actions before the rest are added to or removed from a target.
		notAddableESpecUnitAction.add(ESpecUnitAction.TECH_AGE);
		notAddableESpecUnitAction.add(ESpecUnitAction.TECH_LEVEL_UP);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_ALL_TECH_MEMBER);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_NOT_ALL_TECH_MEMBER);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_TECH_DEFAULT_FOR_AI);
		notAddableESpecUnitAction.add(ESpecUnitAction.PROD_SPEEDUP);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_AFFECT);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_NOT_FOR_UNDERCONSTR);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_REDUCED_BY_ARMOR);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR);
		notAddableESpecUnitAction.add(ESpecUnitAction.IS_EFFECT_NOT_FOR_UNDERCONSTR);
	}

	/**
	 * Empty value holder, for example the copy made in
	 * initUnitPropertiesSaveMapeditorSetAttributes. The instance initializer has already run, and
	 * these lines then zero the size, attack range, action count and turn cost and turn walking
	 * off.
	 */
	public Unit() {
		unitSizeRow = 0;
		unitSizeCol = 0;
		rangeAttack = 0;
		maxActionCount = 0;
		costTurn = 0;
		canWalkGround = false;
		isWalkableThrough = false;
		isCarrierHidesCarriedUnits = false;
	}


	/**
	 * The type must be set before initUnitProperties runs, because the stats are copied from that
	 * type's sample, or from its UI definition when loadimagesTrue is set. initFinalize then fills
	 * hp, movement and actions.
	 */
	public Unit(WorldMap map, int unitTypeID, boolean loadimagesTrue ) {
		this.type= unitTypeID; 	//unitSample has not null id/type

		initUnit(map);
		initUnitProperties(false,loadimagesTrue);
	}

	/**
	 * Real unit built from the sample, not from a UI definition.
	 */
	public Unit(WorldMap map, int unitTypeID) {
		this(map,unitTypeID,false);
	}

	/**
	 * A category-name test used next to the IS_FACTORY_COUNTED_AS_MEGA action when counting mega
	 * buildings.
	 */
	private static boolean TEMP_MegaByCategoryName(int type) {
		return Unit.isInCategoryShallow(type, "U_MEGA_BUILDINGS")||Unit.isInCategoryShallow(type, "U_GROUND_BUILDING_MEGA");
	}

	/**
	 * Adds the second value to the size of the first while keeping the first's sign, so an
	 * addendum strengthens bonuses and penalties alike. (5, 2) gives 7, (-5, 2) gives -7, and (0,
	 * 2) stays 0.
	 */
	private float addMagnitude(float valueRange, float valueRangePenaltyPercent) {
		//to have range minus too
		return Math.copySign(Math.abs(valueRange)+(valueRange==0?0:valueRangePenaltyPercent),valueRange);
	}

	/**
	 * Adds the revoker's special actions to unitFinal, or removes them when isNegative is set,
	 * skipping those in notAddableESpecUnitAction. The work is done on a clone, so nulling entries
	 * leaves the revoker's own array intact.
	 */
	public static void applyPropChangeSpecUnitActions(boolean isNegative, Unit unitFinal, Unit unitRevoker) {
		if(unitRevoker.specUnitActions!=null) {
			ESpecUnitAction[] specUnitActionsCopyClone = unitRevoker.specUnitActions.clone();
			boolean notAddableShrinkChanged = false;
			int writeIndex = 0;
			// Excluded entries are nulled in place. writeIndex keeps pace with the loop, so it
			// always points at the current entry.
			for (ESpecUnitAction specUnitAction : specUnitActionsCopyClone) {

				for (ESpecUnitAction notAddableSpecUnitAction : notAddableESpecUnitAction) {
					if (specUnitAction == notAddableSpecUnitAction) {
						notAddableShrinkChanged = true;
						specUnitActionsCopyClone[writeIndex] = null; // write null to compress later
					}
				}
				writeIndex++;
			}
			// Only a copy that had entries nulled is passed to arrayAnyShrink for compacting.
			if (notAddableShrinkChanged) {
				specUnitActionsCopyClone= ZTSPacket.arrayAnyShrink(ESpecUnitAction.class,specUnitActionsCopyClone);
			}
			if (specUnitActionsCopyClone.length > 0) {
				// Adding goes through addSpecUnitActions, which clones or joins the arrays.
				if (!isNegative) {
					unitFinal.addSpecUnitActions(specUnitActionsCopyClone);
				}
				if (isNegative && unitFinal.specUnitActions != null && unitFinal.specUnitActions.length > 0) {
					boolean shrinkChanged = false;
					// Each revoker entry removes at most one match, because of the break. An
					// action added twice by two changers therefore survives a single undo.
					for (ESpecUnitAction specUnitAction : specUnitActionsCopyClone) {
						int activeIndex = 0;
						for (ESpecUnitAction specUnitActionActiveOnFinalThingy : unitFinal.specUnitActions) {
							if (specUnitAction == specUnitActionActiveOnFinalThingy) {
								unitFinal.specUnitActions[activeIndex] = null;
								shrinkChanged = true;
								break;
							}
							activeIndex++;
						}
					}
					//shrink if changed
					if (shrinkChanged) {
						// Nulled entries are compacted away, and an emptied array goes back to
						// null, so hasSpecUnitAction then falls back to the type's file data.
						unitFinal.specUnitActions = ZTSPacket.arrayAnyShrink(ESpecUnitAction.class,unitFinal.specUnitActions);
						if (unitFinal.specUnitActions.length == 0) {
							unitFinal.specUnitActions = null;
						}
					}
				}
			}
		}
	}


	/**
	 * carrierCandidate is checked as the unit to be carried: it must be carriable, this unit must
	 * be able to carry right now, and canCarryMeCheck must accept this unit's type. Capacity is
	 * not checked here.
	 */
	private boolean canCarryMeNoCapacityChecked(Unit carrierCandidate) {
		return carrierCandidate.canBeCarried&&canCarry()&&carrierCandidate.canCarryMeCheck(type);
	}

	/**
	 * LEFT becomes RIGHT, and both RIGHT and NOFLIP become LEFT.
	 */
	public static EFacingDirection faceToDirectionFlip(EFacingDirection direction) {
		return direction==Unit.EFacingDirection.LEFT?Unit.EFacingDirection.RIGHT: Unit.EFacingDirection.LEFT;
	}

	/**
	 * Checks only the terrain of the tile, not any unit on it. Returns false for a tile outside
	 * the map.
	 */
	public static boolean canStepOnTileTerrainCheckWaterFree(Unit carrier,WorldMap map, WorldMap.TileLocation waterTileWithHandler) {

		if(map.isTileInMap(waterTileWithHandler.row, waterTileWithHandler.column)){
			return carrier.canStepTileSafe(map.getTileTerrain()[waterTileWithHandler.row][waterTileWithHandler.column]);
		}
		return false;
	}

	//if the map reference is lost, logs the unit and restores the given map
	private void checkMapReferenceExistance(WorldMap map) {
		// Runs when either the map or its UI connector is missing, and then replaces this.map with
		// the argument. The try block protects only the log text, because name(), logLocation()
		// and getPlayer() are called on a unit that may be broken.
		if (this.map == null || this.map.mapUiConnector == null) {
			String logText = "nope";
			try {
				logText = "nope" + " mapnull?:" + (this.map == null);
				if (this.map != null) {
					logText = logText + " mapuinull?:" + (this.map.mapUiConnector == null);
				}
				logText = logText + " name:" + name();
				logText = logText + " type:" + unitTypeName;
				logText = logText + " typeid:" + type;
				logText = logText + " pos:" + logLocation();
				logText = logText + " hp:" + hp;
				if (getPlayer() != null) {
					logText = logText + " player:" + getPlayer().name;
				}
			} catch (Exception e) {
				Log.e("Mapref error (fixed)", "checkMapReferenceExistance Check failed with exception: " + Log.getStackTraceString(e));
			}
			Log.e("Mapref error (fixed)", "checkMapReferenceExistance Check failed: " + logText);
			this.map = map;
		}
	}

	public static int[] allUnitTypes;

	/**
	 * Built on first call and cached for the whole program: ids from FileHandling merged with
	 * those from Game.units. Later calls return the cache, so types known only afterwards are left
	 * out.
	 */
	public static int[] getAllUnitTypes(){
		if(allUnitTypes ==null){
			allUnitTypes =new int[FileHandling.fileIdentificationsUnit.size()];

			int i=0;
			for (Map.Entry<Integer, FileHandling.FileIdentificationUnit> unitByID : FileHandling.fileIdentificationsUnit.entrySet()) {
				Integer unitId = unitByID.getKey();
				FileHandling.FileIdentificationUnit fileIdentificationUnit=unitByID.getValue();
				allUnitTypes[i]= fileIdentificationUnit.id;
				i++;
			}
			allUnitTypes= ZTSPacket.arrayMergeSafe(allUnitTypes,Game.units.getAllUnitTypes());

		}
		return allUnitTypes;
	}

	//walks the upgrade ancestors until one has the searched text/doc
	private static Unit getAncestorDescriptiveTaxtSmartAncestorPart(Unit unit, boolean searchDoc) {
		// Follows upgradeAncestor through the samples until a unit has what is searched for or no
		// ancestor is left. More than 20 steps is treated as a cyclic definition and throws. The
		// last unit reached may still lack the text.
		int loopCount = 0;
		while (!getAncestorDescriptiveTextSmartIsFound(unit, searchDoc) && unit.upgradeAncestor > 0) {
			if (++loopCount > 20) {
				throw new RuntimeException("Never ending loop(getAncestorDescriptiveTextSmart): Wrong unit ancestor definition in:"
						+ unit.upgradeAncestor);
			}
			unit = UnitSamples.getSample(unit.upgradeAncestor);
		}
		return unit;
	}

	/**
	 * Search order: the unit itself, its ancestor chain, then each transform form and that form's
	 * ancestors. When nothing is found, the unit itself is returned.
	 */
	public static Unit getAncestorDescriptiveTextSmart(Unit unit, boolean searchDoc) {
		if (getAncestorDescriptiveTextSmartIsFound(unit, searchDoc)) {
			return unit;
		}
		Unit ancestor = getAncestorDescriptiveTaxtSmartAncestorPart(unit, searchDoc);
		if (getAncestorDescriptiveTextSmartIsFound(ancestor, searchDoc)) {
			return ancestor;
		}
		for (Unit transformForm : unit.getTransformForms()) {
			if (getAncestorDescriptiveTextSmartIsFound(transformForm, searchDoc)) {
				return transformForm;
			}
			Unit transformFormAncestor = getAncestorDescriptiveTaxtSmartAncestorPart(transformForm, searchDoc);
			if (getAncestorDescriptiveTextSmartIsFound(transformFormAncestor, searchDoc)) {
				return transformFormAncestor;
			}
		}
		return unit;
	}

	//searchDoc: looks for a doc url, otherwise for a descriptive text
	private static boolean getAncestorDescriptiveTextSmartIsFound(Unit unit, boolean searchDoc) {
		// With searchDoc, success means a non-empty urlDoc. Without it, success means a text
		// exists for the id built by getDescriptiveTextFormat.
		if (searchDoc && !ZTSPacket.isStrEmpty(unit.urlDoc)) {
			return true;
		}
		return !searchDoc && Tools.getTextFromStringID(getDescriptiveTextFormat(unit.unitTypeName), null) != null;
	}


	public static class Bonus {
		/**
		 * Bonus as read from a definition: modifier and modifierValue apply against the units
		 * named in unitList.
		 */
		public UnitList unitList;
		public String copyFromUnitBonus;
		public float modifier;
		public float modifierValue;

		public Bonus() {
		}

		public Bonus(float modifier, float modifierValue, UnitList unitList) {
			super();
			this.modifier = modifier;
			this.modifierValue = modifierValue;
			this.unitList = unitList;
		}

	}
	/**
	 * Terrain name and movement modifier as read from a definition.
	 */
	public static class WalkTerrain {
		public float modifier;
		public String terrainType;
		public String copyFromUnitTerrain;

		public WalkTerrain() {
		}

		public WalkTerrain(String terrainType, float modifier) {
			this.terrainType = terrainType;
			this.modifier = modifier;
		}

	}


	/**
	 * Weapon slot name, the allowed effect names and the default one, as read from a definition.
	 */
	public static class TrnWeaponEffect {

		public String[] effOptions;
		public String effDefault;
		public String weaponSlot;

		public TrnWeaponEffect() {
		}

		public TrnWeaponEffect(String weaponSlot, String[] effOptions, String effDefault) {
			this.weaponSlot = weaponSlot;
			this.effDefault = effDefault;
			this.effOptions = effOptions;
		}

	}

	/**
	 * bonusPercent scales the multiplier in applyPropChange (m times 1 + bonusPercent). bonusValue
	 * is added to the addendum only when the change is caster-based.
	 */
	public static class BonusValues {
		public float bonusPercent;
		public float bonusValue;

		public BonusValues(float bonusPercent, float bonusValue) {
			this.bonusPercent = bonusPercent;
			this.bonusValue = bonusValue;
		}

		/**
		 * Positive if either part is above zero, so +10% paired with a -5 flat value still counts
		 * as a bonus.
		 */
		public boolean isPositiveBonus() {
			return bonusPercent > 0.0F || bonusValue > 0.0F;
		}

		//keeps the bigger of the current and the given values
		public void mergeBiggestValues(float bonusPercent, float bonusValue) {
			// Each part is kept independently: merging (0.2, 3) into (0.5, 1) gives (0.5, 3).
			if (bonusPercent > this.bonusPercent) {
				this.bonusPercent = bonusPercent;
			}
			if (bonusValue > this.bonusValue) {
				this.bonusValue = bonusValue;
			}
		}
	}

	public static final int AFFECT_CASTED=0;
	public static final int AFFECT_BORN_WITH=1;
	public static final int AFFECT_AURA=2;
	public static final int AFFECT_TERRAIN=3;

	public static final int BLOCKING_TYPE_NORMAL = 0;
	public static final int BLOCKING_TYPE_ENEMY_NOT = 1;
	public static final int BLOCKING_TYPE_NOBODY = 2;
	public static final int BLOCKING_TYPE_NOBODY_AND_NO_WATER = 3;
	/**
	 * Step status codes. canStepOnTile returns -1, 2, 3 and 4 as literals. CAN_STEP_IF_GREATER and
	 * NO_STEP_BUT_AIM share the value 1, so getStepTypeName reports 1 as NO_STEP_BUT_AIM.
	 */
	public static final int CAN_STEP_IF_GREATER = 1;
	public static final int CAN_STEP = 2;
	public static final int CAN_STEP_INTO = 3;
	public static final int CAN_GO_TRU = 4;
	public static final int NO_STEP = -1;
	public static final int NO_STEP_BUT_AIM = 1;
	public static final int NO_STEP_BUT_HEAL = -2;
	public static final int NO_STEP_BUT_MEND = -3;
	public static final transient int NO_UNIT = -1;
	/**
	 * Keys of weaponEffectOptions and weaponEffects. Much of the code uses the literals -1 (heal),
	 * -2 (mend) and -3 (spells) instead of these names.
	 */
	public static final transient int WEAPON_EFFECT_SLOT_HEAL = -1;
	public static final transient int WEAPON_EFFECT_SLOT_MEND = -2;
	public static final transient int WEAPON_EFFECT_SLOT_SPELLCAST = -3;
	public static final transient int WEAPON_EFFECT_SLOT_WP_1 = 1;
	public static final transient int WEAPON_EFFECT_SLOT_WP_2 = 2;




	/**
	 * Three independent reasons a product cannot come out. isAllOk is true only when none of them
	 * holds.
	 */
	public static class CheckResultProducability {
		public boolean isLegendaryOrUniqueProblem;
		public boolean isFactoryLimitsReached;
		public boolean isMaxPopReached;

		public boolean isAllOk() {
			return  !isLegendaryOrUniqueProblem && !isFactoryLimitsReached && !isMaxPopReached;
		}
	}

	/**
	 * Fills all three flags without stopping at the first one found. The unique flag needs both
	 * the spec and such a unit of the player already on the map. The factory flag comes from
	 * canBuildThisFactory and the pop flag from isPopLimitReached.
	 */
	public static CheckResultProducability checkProducability(Player player, Unit buildable){
		CheckResultProducability checkResultProducability=new CheckResultProducability();


		checkResultProducability.isLegendaryOrUniqueProblem=
				buildable.hasSpecUnitAction(ESpecUnitAction.IS_LEGENDARY, ESpecUnitAction.IS_UNIQUE) &&
						player.map.getUniqueOrLegendaryUnitOnMap(buildable.type, player) !=null;

		checkResultProducability.isFactoryLimitsReached=!player.canBuildThisFactory(buildable.type);
		checkResultProducability.isMaxPopReached=player.isPopLimitReached();


		return checkResultProducability;
	}
	/**
	 * Per-order product data. currentlyBuildingNext refreshes costTurn from the sample, and
	 * productionNeedsMoreTurns and the speed-up thresholds read it.
	 */
	public static class ParamToBuildClassInfoGrabber{
		String uiUnitImgTexture; boolean uiUnitIsOnlyWaterUnit; int costTurn;
	}

	/**
	 * getProductionOverride applies the random replacement, the owner's top owned upgrade, or both
	 * in that order.
	 */
	public enum EOvr{ RND_PROD,TOP_UPGRADE, ALL }

	/**
	 * Filter that getCarrier passes to isUnitFitsCarrierType.
	 */
	public enum ECarrierType {ANY, TRANSPORTER, WAYPOINTED_TRANSPORTER}

	{
		// The instance initializer runs before every constructor body, so the no-argument and map
		// constructors both start from these zeros and nulls.
		hpMaxPercent = 0f;
		powerAccuracyPenalty = 0f;
		isFactory = false;
		isCarrierRemovesTerrainDrawbacks = false;
		isStealthUnit = false;
		hp=0; hpPercent = 0;
		weaponEffectOptions = null;
	}

	/**
	 * When the type has no shop items, they are taken from the nearest ancestor that has some.
	 * Type 5 without items and ancestor 4 with items returns 4's list. A null or empty result
	 * means no item is needed. More than 20 steps throws.
	 */
	private static ArrayList<Integer> getAncestorShopRequirementToCheck(int unitType) {
		int ancestor = UnitRelations.getAncestorForUnitType(unitType);
		ArrayList<Integer> shopIds = ShopItems.shopUnitShopitemRelation.get(unitType);
		int safety = 0;

		// walk up the ancestors until one of them has a shop requirement
		while ((shopIds == null || shopIds.size() == 0) && ancestor > 0) {
			if (++safety > 20)
				throw new RuntimeException("Never ending loop: Wrong unit ancestor definition in:" + ancestor);
			shopIds = ShopItems.shopUnitShopitemRelation.get(ancestor);
			ancestor = UnitRelations.getAncestorForUnitType(ancestor);
		}

		return shopIds;
	}

	/**
	 * Traces the three cases. A changer hp of -30 gives 30. With hp 0 or more, hpPercent -0.5 and
	 * hpMax 40, it gives round(-20) = -20. Otherwise hpMax 40 gives -40. The float result is
	 * truncated to int.
	 */
	public static int getApplyPropChangeHPDecrement(Integer type) {
		Unit sample = UnitSamples.getSample(type);
		float hpToAdd;
		if (sample.hp<0) hpToAdd = (float) Math.floor(-1*sample.hp);
		else if (sample.hpPercent<0) hpToAdd = Math.round( (sample.hpMax) * sample.hpPercent);
		else hpToAdd = (float) Math.floor(-1*sample.hpMax);

		return (int)hpToAdd;
	}

	/**
	 * Product data for a ParamToBuild taken from the sample with no UI work, so the texture stays
	 * null.
	 */
	public static ParamToBuildClassInfoGrabber getBuildInfoUnitNoUi(int unitType) {
		Unit u = UnitSamples.getSample(unitType);

		ParamToBuildClassInfoGrabber ret = new ParamToBuildClassInfoGrabber();

		ret.uiUnitIsOnlyWaterUnit = u.canSwimOnly();
		ret.uiUnitImgTexture = null;
		ret.costTurn = u.costTurn;

		return ret;
	}

	public static String getDescriptiveTXT(String baseTextID, String uniqueName) {
		return Tools.getTextFromStringID(getDescriptiveTextFormat(baseTextID),uniqueName);
	}

	/**
	 * Returns 0 for null input. Otherwise returns the text id of the descriptive form of the name.
	 */
	public static int getDescriptiveTXTid(String translationingText) {
		if (translationingText==null) return 0;
		return Tools.getTextID(getDescriptiveTextFormat(translationingText));
	}

	/**
	 * Inserts TXT_ after the leading prefix, so UNIT_ARCHER becomes UNIT_TXT_ARCHER. Inner _UNIT_,
	 * _TECH_ and _EFFECT_ are masked with a marker first and restored afterward, so UNIT_MY_UNIT_X
	 * becomes UNIT_TXT_MY_UNIT_X rather than gaining a second TXT_.
	 */
	public static String getDescriptiveTextFormat(String translationingText) {
		if (translationingText==null) translationingText = "(missing_for_name)";

		return translationingText.replace("_UNIT_","_UNIT"+"QQQQQQQQ").replace("_TECH_","_TECH"+"QQQQQQQQ").replace("_EFFECT_","_EFFECT"+"QQQQQQQQ")
				.replace("UNIT_","UNIT_TXT_").replace("TECH_","TECH_TXT_").replace("EFFECT_","EFFECT_TXT_")
				.replace("_UNIT"+"QQQQQQQQ","_UNIT_").replace("_TECH"+"QQQQQQQQ","_TECH_").replace("_EFFECT"+"QQQQQQQQ","_EFFECT_");


	}

	/**
	 * One turn of progress per call. productionNeedsMoreTurns and the speed-up thresholds are
	 * written in terms of this value.
	 */
	private float getFactoryProductionRatePerTurn() {
		return 1;
	}

	/**
	 * Map spec names that also exist as special actions. A name with no matching action is logged
	 * and skipped.
	 */
	public static ArrayList<ESpecUnitAction> getMapRuleSpecs() {
		ArrayList<ESpecUnitAction> ret = new ArrayList<>();

		for (MapIdent.EMapSpecs mapSpecs : MapIdent.EMapSpecs.values()) {
			try {
				ret.add(ESpecUnitAction.valueOf(mapSpecs.name()));
			}catch (IllegalArgumentException ill) {
				Log.e("ERROR","Specified mapSpec not exist in Specunitactions: "+mapSpecs.name());
			}
		}

		return ret;
	}

	/**
	 * Multiplies the previous value by (1 + bonus), or divides by it when the multiplier is
	 * exactly -1. A previous value of 0 is taken as 1. Previous 0 with bonus 0.5 gives 1.5, and
	 * undoing that gives 1.5 / 1.5 = 1. Any other m, such as -1.5, multiplies.
	 */
	private float getNewAlteredHealingMendingValue(float previousValue, float recalcOperator, float affectBonusRaw) {
		float affectBonus = affectBonusRaw;
		if (affectBonus==0) return previousValue;

		affectBonus += 1;

		if (recalcOperator == -1) {
			affectBonus = 1f / affectBonus;
		}
		if (previousValue==0) previousValue=1;
		return previousValue * affectBonus;
	}

	/**
	 * Report of missing translations. Names without text come first (units, then techs, then other
	 * types, then effects and categories), followed by the missing descriptive text ids gathered
	 * in all2.
	 */
	public static ArrayList<String> getNonDescriptiveTextedOnes() {
		ArrayList<String> all = new ArrayList<>();
		ArrayList<String> all2 = new ArrayList<>();

		int[] keys = Unit.getAllUnitTypes();

		for (int i = 0; i < keys.length; i++) {
			int value = keys[i];
			String uname = FileHandling.translateUnitTypeIDToName(value);
			if (uname.startsWith("UNIT")) {
				getNonDescriptiveTextedOnesSub(all, all2, value, uname);
			}
		}
		for (int i = 0; i < keys.length; i++) {
			int value = keys[i];
			String uname = FileHandling.translateUnitTypeIDToName(value);
			if (uname.startsWith("TECH")) {
				getNonDescriptiveTextedOnesSub(all, all2, value, uname);
			}
		}
		for (int i = 0; i < keys.length; i++) {
			int value = keys[i];
			String uname = FileHandling.translateUnitTypeIDToName(value);
			if (uname.startsWith("TECH") || uname.startsWith("UNIT")) {
				continue;
			}
			getNonDescriptiveTextedOnesSub(all, all2, value, uname);
		}

		for (int i = 0; i < Const.effectDefs.size(); i++) {
			int key = Const.effectDefs.keyAt(i);
			Const.EffectDef eff = Const.effectDefs.get(key);
			if (eff.effectNameString == null)
				all.add("missing effect name: key: " + key);
			else {
				if (Tools.getTextID(eff.effectNameString) == 0)
					all.add(eff.effectNameString);
				if (getDescriptiveTXTid(eff.effectNameString) == 0)
					all2.add(getDescriptiveTextFormat(eff.effectNameString));
			}
		}

		for (int i = 0; i < CategoryHandler.categories.size(); i++) {
			int key = CategoryHandler.categories.keyAt(i);
			String categoryName = CategoryHandler.categories.get(key).categoryName;
			if (Tools.getTextID(categoryName) == 0)
				all.add(categoryName);
		}

		all.addAll(all2); // non-descriptive texts are reported at the end
		return all;
	}

	/**
	 * Type 1001 and property changers are skipped. A descriptive text counts as present if the
	 * type, or the unit chosen by getAncestorDescriptiveTextSmart, has one.
	 */
	public static void getNonDescriptiveTextedOnesSub(ArrayList<String> all, ArrayList<String> all2, int value, String uname) {
		if (value == 1001) return;

		Unit u = UnitSamples.getSample(value);

		if (uname == null) {
			all.add("missing unit name: key: " + value);
		} else {
			if (u.isPropChanger()) return; // skip the texts of prop changers
			if (Tools.getTextID(uname) == 0)
				all.add(uname);
			if (getDescriptiveTXTid(uname) == 0 &&
					getDescriptiveTXTid(Unit.getAncestorDescriptiveTextSmart(u, false).unitTypeName) == 0)
			{
				// missing texts are put in data format
				all2.add(getDescriptiveTextFormat(uname));
			}
		}
	}

	/**
	 * Turns a percent into a fraction capped at 1: 40 gives 0.4 and 150 gives 1. Negative input is
	 * not capped, so -20 gives -0.2.
	 */
	public static float getPowerRangePenaltyPercent(float movementRangeCurUnit) {
		float percent = 100f;
		float movementRangePercent = movementRangeCurUnit;
		if (movementRangeCurUnit > 100) movementRangePercent = 100f;
		percent = movementRangePercent / percent;
		return percent;
	}

	/**
	 * 1 minus defender.powerAccuracyPenalty times a distance factor. The factor is 0 for a unit
	 * that cannot move, its movement range with ATTACK_ACCURACY_DECR_BY_SPEED, and 1 otherwise. A
	 * defender with a positive bonus against this type sets the result to 1.
	 */
	private float getProbabilityOfAttack(Unit defender) {
		// power range penalty
		float dist;
		if (getMovementRange() <= 0) {
			dist = 0;
		} else {
			if (hasSpecUnitAction(ESpecUnitAction.ATTACK_ACCURACY_DECR_BY_SPEED))
				dist = getMovementRange();
			else
				dist = 1;
		}
		float probOfAttack = 1 - defender.powerAccuracyPenalty * dist;

		if (defender.isHaveBonusAgainst(type)) // bonus against this type means no power range penalty
			probOfAttack = 1;
		return probOfAttack;
	}

	/**
	 * Null or empty overrides mean ALL. Each override runs in the given order on the running
	 * result, so with ALL the random pick is made from chosenUnit and the owner's top upgrade of
	 * that pick replaces it.
	 */
	public static int getProductionOverride(Unit chosenUnit, Double rndValue, Player player, UnitRelations.ERndProdScope mustBeInScope, EOvr... overrides) {
		int ret = chosenUnit.type;

		if (overrides==null || overrides.length==0) {
			overrides = new EOvr[1];
			overrides[0] = EOvr.ALL;
		}

		for(EOvr ovr : overrides) {
			if (ovr==EOvr.RND_PROD || ovr==EOvr.ALL)
				ret = getRandomTypeForProduction(chosenUnit, rndValue, mustBeInScope);
			if (ovr==EOvr.TOP_UPGRADE || ovr==EOvr.ALL)
				ret = player.getTopLevelOwnedUpgradeOfUnit(ret);
		}

		return ret;
	}

	/**
	 * Weighted draw among the in-scope replacements. The draw is scaled by the total weight, then
	 * weights are subtracted until it reaches zero. Weights 1 and 3 with a draw of 0.5: 0.5 × 4 =
	 * 2, minus 1 is 1, minus 3 is -2, so the second wins. With nothing in scope the chosen type
	 * stays.
	 */
	private static int getRandomTypeForProduction(Unit chosenUnit, Double rndPreSet, UnitRelations.ERndProdScope mustBeInScope) {
		int ret = chosenUnit.type;
		if (!chosenUnit.isRndProd()) return ret;

		float totalWeight = 0;
		int randomIdx = -1;
		ArrayList<UnitRelations.InsteadOfUnit> inScope = new ArrayList<>();

		ArrayList<UnitRelations.InsteadOfUnit> ins = UnitRelations.unitsInsteadOf.get(chosenUnit.type);
		if (ins != null && ins.size()>0) {
			for(UnitRelations.InsteadOfUnit inst : ins) {
				if (inst.isInScope(mustBeInScope)) {
					inScope.add(inst);
					totalWeight += (float) inst.weight;
				}
			}
		}

		double random;

		if (rndPreSet==null)
			random = Math.random();
		else
			random = rndPreSet;

		random *= totalWeight;

		// returns the raffled unit ( take the index)
		for (int i = 0; i < inScope.size(); i++) {
			random -= inScope.get(i).weight;
			if (random <= 0d) {
				randomIdx = i;
				break;
			}
		}

		int candidate = (randomIdx>-1? inScope.get(randomIdx).unitTypeTo:chosenUnit.type);

		ret = candidate;

		return ret;
	}

	/**
	 * Every type the draw could yield, or just the type itself when it has no random production.
	 * The list is empty when nothing is in scope.
	 */
	public static ArrayList<Integer> getRandomTypeForProductionAllPossibles(int producable, UnitRelations.ERndProdScope mustBeInScope) {
		ArrayList<Integer> ret = new ArrayList<>();

		if (!isRndProdType(producable)) {
			ret.add(producable);
			return ret;
		}

		ArrayList<UnitRelations.InsteadOfUnit> ins = UnitRelations.unitsInsteadOf.get(producable);
		if (ins != null && ins.size()>0) {
			for(UnitRelations.InsteadOfUnit inst : ins) {
				if (inst.isInScope(mustBeInScope)) {
					ret.add(inst.unitTypeTo);
				}
			}
		}
		return ret;
	}

	/**
	 * Maps a slot name to its slot constant. Any other name gives Integer.MIN_VALUE.
	 */
	public static int getSlotByName(String weaponEffectDefSlotType) {
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_HEAL", weaponEffectDefSlotType))
			return WEAPON_EFFECT_SLOT_HEAL;
		else
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_MEND", weaponEffectDefSlotType))
			return WEAPON_EFFECT_SLOT_MEND;
		else
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_SPELLCAST", weaponEffectDefSlotType))
			return WEAPON_EFFECT_SLOT_SPELLCAST;
		else
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_WP_1", weaponEffectDefSlotType))
			return WEAPON_EFFECT_SLOT_WP_1;
		else
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_WP_2", weaponEffectDefSlotType))
			return WEAPON_EFFECT_SLOT_WP_2;
		else return Integer.MIN_VALUE;
	}

	/**
	 * Looks up the text for the id SPEC_ followed by the action name.
	 */
	public static String getSpecUnitActionNameString(ESpecUnitAction value) {
		return Tools.getTextFromStringID("SPEC_"+value.name(),null);
	}

	public static String getStepTypeName(int type) {
		if (type==NO_STEP_BUT_MEND) return "NO_STEP_BUT_MEND";
		else if (type==NO_STEP_BUT_HEAL) return "NO_STEP_BUT_HEAL";
		else if (type==NO_STEP) return "NO_STEP";
		else if (type==NO_STEP_BUT_AIM) return "NO_STEP_BUT_AIM";
		else if (type==CAN_STEP_IF_GREATER) return "CAN_STEP_IF_GREATER";
		else if (type==CAN_STEP) return "CAN_STEP";
		else if (type==CAN_STEP_INTO) return "CAN_STEP_INTO";
		else if (type==CAN_GO_TRU) return "CAN_GO_TRU";
		else return "unknown step:"+type;
	}

	/**
	 * Samples this type can turn into through its spell slot (-3). Each transform effect is
	 * resolved for this unit's owner, and target types without a sample are skipped.
	 */
	private ArrayList<Unit> getTransformForms() {
		ArrayList<Unit> ret = new ArrayList<>();

		Unit tmpUOwner = UnitSamples.getSample(type);
		if (tmpUOwner.weaponEffectOptions!=null) {
			for(int spellId : tmpUOwner.weaponEffectOptions.get(-3)) {
				Const.EffectDef ef  = Const.effectDefs.get(spellId);
				if (ef.isTransform()) {
					int forTransform = ef.getTransformToUnitType(type, getPlayer());
					Unit noclick = UnitSamples.getSample(forTransform);
					if (noclick!=null)
						ret.add(noclick);
				}
			}
		}

		return ret;
	}

	/**
	 * Returns 0 when the effect is not a transform. Otherwise returns the target type for this
	 * unit's owner.
	 */
	private int getUnitTypeToUseAsOccupier(Const.EffectDef ef) {
		if (ef.isTransform()) return ef.getTransformToUnitType(this.type, this.getPlayer());
		return 0;
	}

	/**
	 * Techs that upgrader lacks for the next upgrade of u, without duplicates. A null upgrader
	 * lists all of them.
	 */
	public static ArrayList<Integer> getUpgradeRequiredTechs(Unit u, Player upgrader) {
		ArrayList<Integer> requiredTechs = new ArrayList<>();

		return getUpgradeRequiredTechs(u,upgrader,requiredTechs);
	}

	/**
	 * The accumulator can be shared across calls to gather the needs of several units. Only the
	 * immediate successor is looked at, not later upgrades.
	 */
	public static ArrayList<Integer> getUpgradeRequiredTechs(Unit u, Player upgrader, ArrayList<Integer> accumulator) {
		if (accumulator==null) {
			accumulator = new ArrayList<>();
		}

		Integer unitUpgradeThatRequiresTech = UnitRelations.getSuccessorForUnitType(u.type);

		if (unitUpgradeThatRequiresTech>0) {

			HashSet<Integer> requirement = UnitRelations.getRequiresForUnitType(unitUpgradeThatRequiresTech);
			for(Integer req : requirement) {
				if ((upgrader!=null && upgrader.hasTech(req)) || accumulator.contains(req)) continue;
				accumulator.add(req);
			}
		}

		return accumulator;
	}

	/**
	 * True when no item is needed, or when the account owns any of the items found for the type or
	 * its nearest ancestor. A null handler is replaced by a new AccountDataHandler.
	 */
	public static boolean hasShopItemToBuild(int unitType, AccountDataHandler ac) {
		ArrayList<Integer> shopId = getAncestorShopRequirementToCheck(unitType);

		if (shopId==null || shopId.size()==0) return true;

		if (ac==null) {
			ac = new AccountDataHandler();
		}

		for(int i=0;i<shopId.size();i++) {
			Integer shid = shopId.get(i);
			if (ac.hasShopItem(shid)) return true;
		}

		return false;
	}

	/**
	 * Reads only the type's file data, so per-unit changes to specUnitActions are not seen. True
	 * when whatToSearch or any of the extra actions is present.
	 */
	public static boolean hasSpecUnitAction(int type, ESpecUnitAction whatToSearch, ESpecUnitAction... mapSpecsAnyOneToo) {
		return hasSpecUnitActionOnDemandOnly(type, whatToSearch, mapSpecsAnyOneToo);
	}

	public static boolean hasSpecUnitActionOnDemandOnly(int type, ESpecUnitAction whatToSearch, ESpecUnitAction[] mapSpecsAnyOneToo) {
		ArrayList<ESpecUnitAction> spActions = FileHandling.getFileDataSpecActions(type);

		for (ESpecUnitAction sp: spActions) {
			if (sp == whatToSearch) return true;
			if (mapSpecsAnyOneToo!=null && mapSpecsAnyOneToo.length>0) {
				for (ESpecUnitAction msp : mapSpecsAnyOneToo) {
					if (sp==msp) return true;
				}
			}
		}

		return false;
	}

	/**
	 * With ensureOnlyTopBonus, exactly one valid upgrade definition is needed. Without it, any
	 * entry counts, even an empty list.
	 */
	private static boolean hasUnitUpgradeCache(int techType, boolean ensureOnlyTopBonus) {
		ArrayList<UnitUpgradeDef> uds = UnitRelations.upgradeDefs.get(techType);
		if (ensureOnlyTopBonus) {
			return uds != null && uds.size() == 1 && uds.get(0).isValid();
		}
		return uds != null;
	}

	private boolean hasUnitUpgradeCache(boolean ensureOnlyTopBonus) {
		return hasUnitUpgradeCache(this.type, ensureOnlyTopBonus);
	}

	public static boolean isAgeTechnology(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.TECH_AGE);
	}

	/**
	 * A changer lowers hp when its hp, hpMax or hpPercent is negative, or when its hpMaxPercent is
	 * set below 1. Throws when the type has no sample.
	 */
	public static boolean isApplyPropChangeDecreasesHP(Integer type, Const.EffectDef ef) {
		Unit sample = UnitSamples.getSample(type);
		if (sample==null) {
			throw new RuntimeException("Error: isApplyPropChangeDecreasesHP: unit sample not found:"+type+" ef:"+ef.effectNameString);
		}
		return sample.hp < 0 || sample.hpMax < 0 || (sample.hasHpMaxPercent() && sample.hpMaxPercent < 1) || sample.hpPercent < 0;
	}

	/**
	 * True when this carrier removes terrain drawbacks outright, or when the passenger has
	 * affinities and can step on at least one terrain this carrier emulates, with groups expanded.
	 * A passenger without affinities gets false.
	 */
	private boolean isCarrierEmulatesGoodTerrainForMe(Unit passenger) {
		if (isCarrierRemovesTerrainDrawbacks) return true;
		if (this.emulatesTerrains==null) return false; // no emulation to do
		if (!passenger.hasTerrainAffinity()) return false; // nothing to handle on terrain as no terrain drawbacks

		ArrayList<Integer> getCarrierGoodTerrain = getEmulatesTerrainsUngrouped();
		for (int terrain : getCarrierGoodTerrain) {
			if (passenger.canStepTerrain(terrain)) return true; // passenger is ok with him on carrier
		}

		return false;
	}

	public static boolean isDefaultUnitNonShopUnit(int unitType) {
		return !needShopItemToBuild(unitType);
	}

	/**
	 * A defender with a bonus against the attacker halves the value. isProbabilitySuccess then
	 * needs a draw above it, so 0.3 succeeds on draws over 0.3. A value of 1 or more always fails,
	 * since nextRandomGet then returns 0.
	 */
	public static boolean isDodgeProbabilitySuccess(Unit defender, Unit attacker, float possible) {
		if (defender.isHaveBonusAgainst(attacker.type)) {
			possible /= 2;
		}

		return isProbabilitySuccess(attacker, possible);
	}

	public static boolean isFactory(int unitType) {
		return FileHandling.isFactory(unitType);
	}

	public static boolean isFunUnit(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.IS_FUN_UNIT);
	}

	/**
	 * Looks only at the category names listed for the type in FileHandling.fileCategoriesMap.
	 * Types missing from that map give false.
	 */
	public static boolean isInCategoryShallow(int tunit, String category) {
		if (!FileHandling.fileCategoriesMap.containsKey(tunit)) return false;
		String[] categories = FileHandling.fileCategoriesMap.get(tunit).categories;
		for(String cat : categories)
			if (ZTSPacket.cmpString(cat,category))
				return true;
		return false;
	}

	/**
	 * With an effect, an inattackable unit can still be hit if the effect has HitsInattackables.
	 */
	private boolean isInattackableByThisEffect(Unit defender, Const.EffectDef ef) {
		if (ef!=null) {
			return defender.isInattackable() && !ef.isHitsInattackables();
		}
		return defender.isInattackable();
	}

	/**
	 * The instinct loop continues while the unit is enabled, has an action or movement left, and
	 * is not in STAND_GROUND.
	 */
	private boolean isInstinctAiCanHandleMe() {
		return !isDisabled() && (hasRemainingAction() || getRemainingMovement() > 0) && !isStance(EUnitStance.STAND_GROUND);
	}

	public static boolean isLevelUpTechnology(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.TECH_LEVEL_UP);
	}

	public static boolean isProbabilitySuccess(Unit attacker, float possible) {
		double random = attacker.nextRandomGet(possible);

		return random > possible;
	}

	public static boolean isRaceAssigned(int type, int race) {
		return FileHandling.isRaceInUnitSurely(type, race);
	}

	public static boolean isStealthUnit(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.STEALTH_UNIT, ESpecUnitAction.STEALTH_ONLY_UNIT);
	}

	public static boolean isTC(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.IS_TC);
	}

	/**
	 * For an effect: as the three-argument form, but the caster's own unit, when given, does not
	 * block. The effect def is not looked at.
	 */
	public static boolean isTargetingBlocked(WorldMap sMap, WorldMap.TileLocation sourceFireLocation, WorldMap.TileLocation targetLocation, Const.EffectDef effectDef, Unit caster) {
		// Excluding the caster matters when the caster itself is IS_INFINITE_TALL and lies on the
		// line, since it would otherwise block its own effect.
		for (WorldMap.TileLocation loc : sMap.findBresenhamLine(sourceFireLocation, targetLocation)) {
			Unit possibleTarget = sMap.getTileUnit(loc);
			if (possibleTarget != null && possibleTarget != caster && possibleTarget.hasSpecUnitAction(ESpecUnitAction.IS_INFINITE_TALL)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Used by canShootOrConvertToTile. Any IS_INFINITE_TALL unit found on the line blocks, and
	 * this form makes no exception for the shooter.
	 */
	public static boolean isTargetingBlocked(WorldMap sMap, WorldMap.TileLocation sourceFireLocation, WorldMap.TileLocation targetLocation) {
		List<WorldMap.TileLocation> fireTrajectory = sMap.findBresenhamLine(sourceFireLocation, targetLocation);
		for (WorldMap.TileLocation loc: fireTrajectory ) {
			Unit possibleTarget = sMap.getTileUnit(loc);
			if (possibleTarget !=null && possibleTarget.hasSpecUnitAction(ESpecUnitAction.IS_INFINITE_TALL)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTechUnitUpgradeTech(int upgTech) {
		return hasUnitUpgradeCache(upgTech, false);
	}

	/**
	 * True only when upgTech is an upgrade tech and is also among the upgrade techs listed for the
	 * type forThisMuch.
	 */
	public static boolean isTechUnitUpgradeTechForThisUnit(int upgTech, int forThisMuch) {
		if (hasUnitUpgradeCache(upgTech, false)) {
			boolean isFine = false;
			ArrayList<Integer> down = UnitRelations.getAllUpgradeTechsForUnitType(forThisMuch);
			for(Integer techs: down) {
				if (upgTech == techs) {
					isFine = true;
					break;
				}
			}
			return isFine;
		}
		return false;
	}

	public static boolean isTechnology(int type) {
		return FileHandling.isTechnology(type);
	}

	/**
	 * Counted as mega through the IS_FACTORY_COUNTED_AS_MEGA action or through the mega building
	 * categories.
	 */
	public static boolean isUnitCountedAsMega(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.IS_FACTORY_COUNTED_AS_MEGA) || TEMP_MegaByCategoryName(type);
	}

	/**
	 * The argument is the carrier under test, since getCarrier passes carriedBy. ANY accepts every
	 * carrier, TRANSPORTER needs one that can move, and WAYPOINTED_TRANSPORTER also needs a
	 * waypoint on it.
	 */
	private boolean isUnitFitsCarrierType(Unit passenger, ECarrierType enforceCarrier) {
		boolean ok = true;

		switch(enforceCarrier) {
			case ANY:
				break;
			case TRANSPORTER:
				ok &= passenger.getMovementRange()>0; // no tourists
				break;
			case WAYPOINTED_TRANSPORTER:
				ok &= passenger.getMovementRange()>0; // no tourists
				ok &= passenger.wayPoint!=null;
				break;
			default:
				ok = false;
				break;
		}

		return ok;
	}

	/**
	 * Needs exactly one valid upgrade definition for the type.
	 */
	public static boolean isUnitUpgradable(int id) {
		return hasUnitUpgradeCache(id, true);
	}

	/**
	 * The first addition clones pList, so the caller's array is not shared. Later additions are
	 * joined onto the existing array.
	 */
	public void addSpecUnitActions(ESpecUnitAction[] pList) {
		if (specUnitActions == null)
			specUnitActions = pList.clone();
		else
			specUnitActions = ZTSPacket.arrayJoin(ESpecUnitAction.class, specUnitActions, pList);
	}

	/**
	 * False for a null unit. Otherwise asks whether pUnit may target the id passed in.
	 */
	public static boolean isValidTargetNullSafe(Unit pUnit, int slotId) {
		if (pUnit == null) return false;
		return pUnit.isValidTarget(slotId);
	}

	public static String logMeSafe(int pType) {
		Unit lUnit = UnitSamples.getSample(pType);
		return logMeSafe(lUnit);
	}

	public static String logMeSafe(Unit pUnit) {
		return pUnit != null ? pUnit.logMe() : "(no unit to log)";
	}

	/**
	 * Concatenates the sample names with no separator between them.
	 */
	public static String logUnitList(ArrayList<Integer> lNeedCorrectList) {
		String lOut = "";
		for (int lNeedCorrect : lNeedCorrectList)
			lOut += UnitSamples.getSample(lNeedCorrect).name();
		return lOut;
	}

	/**
	 * True when the type, or its nearest ancestor that has entries, lists any shop item.
	 */
	public static boolean needShopItemToBuild(int pI) {
	ArrayList<Integer> lNeedCorrect = getAncestorShopRequirementToCheck(pI);
	return lNeedCorrect != null && lNeedCorrect.size() > 0;
	}

	/**
	 * Adds the produced unit (possibly replaced by a production override) to the game;
	 * if there is a producer, the new unit is marked as carried but revealed.
	 */
	public static Unit produceNewUnit(
			WorldMap pMap, Player player, Unit pProducer, WorldMap.TileLocation movePos,
			Unit pUnitProto, UnitRelations.ERndProdScope pProdScope, double pRnd
	) {
		// Only the random replacement is applied here (EOvr.RND_PROD), not the owner's top-upgrade
		// override.
		int lSelectedUnit = Unit.getProductionOverride(pUnitProto, pRnd, player, pProdScope, EOvr.RND_PROD);
		// The UI connector creates and places the unit. The producer and movePos are passed
		// through as given.
		Unit lNewUnit = pMap.mapUiConnector.addUnitToGameCall(lSelectedUnit, player, pProducer, movePos);
		if (pProducer != null)
			lNewUnit.isCarriedButRevealed = true;
		return lNewUnit;
	}

	public static int translateUnit(String pName) {
		return FileHandling.translateUnitTypeNameToId(pName);
	}

	/**
	 * Spends carried PROD_SPEEDUP units to skip turns, largest first. A 3 or 2 is used only while
	 * progress is below costTurn minus 2, otherwise a 1. costTurn 10 with progress 0 takes a 3 (0
	 * < 8). Nothing is spent when the product itself is a speed-up.
	 */
	private void unitStartNewTurnFactoryMoneyCourier() {
		int lProductionTurns = currentlyBuilding.paramToBuildClassInfoGrabber.costTurn;
		boolean lAllowed = !isProducingProdSpeedupUnit();
		while (lAllowed && productionNeedsMoreTurns()) {
			// The threshold test comes first, so a consumable is only killed when the skip is
			// allowed. The loop ends when nothing matches or no more turns are needed.
			if (currentlyBuilding.nextTurnsPressed < (lProductionTurns - getFactoryProductionRatePerTurn() * 2) &&
					consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 3))
				decreaseTurnsLeftOnBuild(3);
			else if (currentlyBuilding.nextTurnsPressed < (lProductionTurns - getFactoryProductionRatePerTurn() * 2) &&
					consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 2))
				decreaseTurnsLeftOnBuild(2);
			else if (consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 1))
				decreaseTurnsLeftOnBuild(1);
			else
				break;
		}
	}

	/**
	 * Finishes a tech order. A normal tech is added to the owner, and an age tech is announced to
	 * all. A level-up tech upgrades this unit only when its first upgrade definition revokes this
	 * type. The next queued order starts or production stops, and the produced event fires either
	 * way.
	 */
	private void unitStartNewTurnFactoryProdTech(Unit pProducedUnit) {
		boolean lWasActionSuccess;
		if (!pProducedUnit.isLevelUpTechnology()) {
			lWasActionSuccess = getPlayer().addTech(pProducedUnit.type);
			if (lWasActionSuccess && pProducedUnit.isAgeTechnology()) {
				String lOut = GameMessages.getReplaceStrForUnitType(pProducedUnit);
				map.game.getGameMessages().new MessageLogItem(
						map.game, GameMessages.EMessageTargetType.ALL_PLAYERS,
						null, null, -109, new String[]{getPlayer().name, lOut});
				// Players other than the observer get notifyAgeReached. The observer is told
				// through notifyNewTech below.
				if (map.turnHandler.currentObservingPlayer != getPlayer())
					map.mapUiConnector.notifyAgeReached(pProducedUnit, getPlayer());
			}
		}
		else if (pProducedUnit.isLevelUpTechnology()) {
			UnitUpgradeDef lUpgrade = UnitSamples.getSample(pProducedUnit.type).getUpgradeFirst();
			if (type == lUpgrade.revokedUnitType) {
				upgradeUnit(lUpgrade);
				lWasActionSuccess = true;
			}
			else
				lWasActionSuccess = false;
		}
		else
			lWasActionSuccess = false;
		if (!currentlyBuildingNext())
			currentlyBuildingCancel(false);
		if (lWasActionSuccess && map.turnHandler.currentObservingPlayer == getPlayer())
			map.mapUiConnector.notifyNewTech(pProducedUnit.type, false, this);
		EventHandler.eventUnitOrTechProduced(map.mapUiConnector.getGame(), getPlayer(), pProducedUnit, this);
	}

	/**
	 * Delivers a unit only if all three producability checks pass. Otherwise it just notifies, and
	 * the order and its progress stay as they are. The pop-limit notice appears only when
	 * pNotifyPopLimit is set.
	 */
	private void unitStartNewTurnFactoryProdUnit(boolean pNotifyPopLimit) {
		Unit lProtoType = UnitSamples.getSample(currentlyBuilding.getCreateUnitType());
		CheckResultProducability lCheck = Unit.checkProducability(getPlayer(), lProtoType);
		if (lCheck.isMaxPopReached) {
			if (pNotifyPopLimit) {
				int lDifference = getPlayer().getPopOverPopLimit() * -1;
				map.mapUiConnector.notifyPopLimitReached(this, lDifference);
			}
		}
		else if (lCheck.isFactoryLimitsReached)
			map.mapUiConnector.notifyUserAndCenterView(
					getSafeLocation(),
					Tools.getTextFromStringID("ZTS_Confirmation"),
					Tools.getTextFromStringID("dialog_buildables_warn_cannot_build_factory"));
		else if (lCheck.isLegendaryOrUniqueProblem)
			map.mapUiConnector.notifyUniqueOrLegendaryStoppedProduction(this, lProtoType);
		else {
			// The unit goes to the builder's owner with the builder as producer. The random draw
			// comes from this unit's queue.
			Unit lNewUnit = produceNewUnit(map, currentlyBuilding.unitBuilder.getPlayer(), currentlyBuilding.unitBuilder, null,
					lProtoType, UnitRelations.ERndProdScope.PRODUCTION, nextRandomGet());
			EventHandler.eventUnitOrTechProduced(getGame(), lNewUnit.getPlayer(), lNewUnit, currentlyBuilding.unitBuilder);
			boolean lShouldCancelProduction;
			if (isFactory(lNewUnit.type))
				lShouldCancelProduction =
						!currentlyBuilding.unitBuilder.player.canBuildThisFactory(lNewUnit.type);
			else
				lShouldCancelProduction = false;
			// With nothing queued, currentlyBuildingNext keeps the same order and progress
			// restarts at 0, so the factory repeats the product. A factory product that uses up
			// the owner's allowance stops instead, unless something is queued.
			if (lCheck.isLegendaryOrUniqueProblem || lShouldCancelProduction) {
				if (!currentlyBuildingNext())
					currentlyBuildingCancel(false);
			}
			else {
				currentlyBuildingNext();
				currentlyBuilding.nextTurnsPressed = 0;
			}
		}
	}

	/**
	 * unitStartNewTurn passes isMyTurn and isGameJustStarted as the two flags. Speed-ups are spent
	 * first, and a builder full of passengers holds the order (isOnHold). With costTurn 3, two
	 * calls add progress and the third delivers.
	 */
	private void unitStartNewTurnFactoryProduction(boolean pAlreadyProducedTechnology, boolean pNotifyPopLimit) {
		if (!pAlreadyProducedTechnology && !isDisabled() && !isUnderConstruction &&
				isFactory() && isProducingCurrently()) {
			unitStartNewTurnFactoryMoneyCourier();
			if (!currentlyBuilding.isOnHold()) {
				boolean lProductionNeedsMoreTurns = productionNeedsMoreTurns();
				if (lProductionNeedsMoreTurns)
					this.decreaseTurnsLeftOnBuild();
				else {
					Unit lProdUnit = UnitSamples.getSample(currentlyBuilding.getCreateUnitType());
					if (lProdUnit.isTechnology)
						unitStartNewTurnFactoryProdTech(lProdUnit);
					else
						unitStartNewTurnFactoryProdUnit(pNotifyPopLimit);
				}
			}
		}
	}

	/**
	 * Sets the skin id and refreshes the unit's UI. Needs map and connector to be present.
	 */
	public void SetSkinUnsafe(int pColorID) {
		cosmeticID = pColorID;
		map.mapUiConnector.refreshUnitUiSkin(this);
	}

	/** Heal a fellow source unit.
	 * @param pR - the healing unit
	 */
	public void actionHeal(Unit pR) {
		// this is the unit being healed and pR the healer. A heal-slot effect replaces the plain
		// heal, and the healer uses one action either way.
		if (!pR.hasRemainingAction())
			return;
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "HEAL has effect?");
		if (EffectManager.hasWeaponEffect(pR, -1)) {
			if (Defines.isL())
				Defines.logv("applyEffectsByThisSlot", "HEAL has effect!");
			EffectManager.applyEffectsByThisSlot(this, -1, pR, true);
		}
		else
			applyHeal(pR, false);

		pR.remainingActionConsume(false);
	}

	/** @param pR - the mending unit */
	public void actionMend(Unit pR) {
		// this is the unit being mended and pR the mender. The mender needs an action left and
		// uses one.
		if (!pR.hasRemainingAction())
			return;
		applyMend(pR);
		pR.remainingActionConsume(false);
	}

	/**	@param pR - the occupying unit, its player becomes the new owner */
	public void actionOccupy(Unit pR) {
		// The owner changes only when the occupier belongs to another player. The steal attempt
		// runs first, while getPlayer is still the old owner. The unit is shown again in every
		// case.
		Player lNewOwner = pR.getPlayer();
		if (getPlayer() != lNewOwner) {
			Player lOldOwner = getPlayer();
			applySteal(pR, false, null);
			actionOccupyInner(pR, lNewOwner, lOldOwner);

		}
		map.mapUiConnector.showUiUnit(this);
	}

	/**
	 * setPlayer also updates both players' unit lists. The whole production queue, including the
	 * next product, is dropped.
	 */
	public void actionOccupyInner(Unit pFromCall, Player pNewOwner, Player pOldOwner) {
		setPlayer(pNewOwner);
		currentlyBuildingCancel(false);

		EventHandler.eventUnitChangedOwner(map.game, pOldOwner, this, pFromCall);
	}

	/** @return false if the caster had no action left or the spell failed
	 * @param pCaster - the caster
	 * @param pForcedResult - if not null, it decides the result instead of the chance check
	 */
	public boolean actionSpellCast(Unit pCaster, Boolean pForcedResult) {
		// this is the target. Without a spell effect the caster pays one action and the chance is
		// convertPossibility reduced by this unit's resistance: 0.8 with resistance 0.25 gives
		// 0.6. pForcedResult decides the outcome instead of the roll. On a failed spell a miss is
		// shown and the effect's on-fail effect may apply.
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "spellcast?");

		float lProbability = pCaster.convertPossibility;
		float lWeaponLessProb = lProbability - (this.convertResistance*lProbability);
		Const.EeffectRemovesEnchants lRemovesBuff = Const.EeffectRemovesEnchants.NONE;
		Const.EffectDef lRemainingActionConsumeDef = null;
		boolean lWeaponWasUsed = false;
		if (EffectManager.hasWeaponEffect(pCaster, -3)) {
			Integer lRawEffectNumberForSpell = EffectManager.getWeaponEffectID(pCaster, -3);
			// A missing id or effect table falls back to the plain path below.
			if (lRawEffectNumberForSpell != null && Const.effectDefs != null) {
				Const.EffectDef lEffectDefForSpell = Const.effectDefs.get(lRawEffectNumberForSpell.intValue());
				lRemovesBuff = lEffectDefForSpell.getRemovesBuffs();
				// This return comes before any cost is paid, so nothing is spent.
				if (!pCaster.hasRemainingAction(lEffectDefForSpell))
					return false;
				lRemainingActionConsumeDef = lEffectDefForSpell;
				pCaster.remainingActionConsume(lRemainingActionConsumeDef);
				EffectManager.startCooldownIfAny(pCaster, lRemainingActionConsumeDef);
				lProbability = actionSpellcastDetermineProbability(pCaster, lEffectDefForSpell);
				lWeaponLessProb = lProbability;
				lWeaponWasUsed = true;
			}
		}
		if (!lWeaponWasUsed) {
			if (!pCaster.hasRemainingAction())
				return false;
			pCaster.remainingActionConsume(false);
		}
		boolean lIsPassed = actionSpellCastIsPassed(pCaster, lWeaponLessProb, lRemainingActionConsumeDef);
		if (pForcedResult != null ? pForcedResult : lIsPassed) {
			if (actionSpellcastExecute(pCaster, lRemovesBuff, EffectManager.wearingOffEffects(pCaster, Const.ESpec.WEARS_OFF_AFTER_ABILITY_USE)))
				map.mapUiConnector.updateUiUnitEffectIndicator(this);
			return true;
		}
		else {
			if (Defines.isL()) {
				Defines.logv("applyEffectsByThisSlot", "SPELL UNSUCCESS, target: " + name() + " caster:" + pCaster.name());
			}
			map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MISS, null, this);

			if (lRemainingActionConsumeDef != null && lRemainingActionConsumeDef.hasEffectOnFail())
				EffectManager.applyEffect(this, lRemainingActionConsumeDef.effectDefIDOnFail, pCaster, 0, new PropChgModifiers(1.f));

			return false;
		}
	}

	/**
	 * Passes when the draw is at or below the probability. Against an ally of the caster the draw
	 * counts as 0. A number is still taken from the caster's queue unless the probability is 1 or
	 * more.
	 */
	public boolean actionSpellCastIsPassed(Unit pCaster, float pProbability, Const.EffectDef pCasterRelated) {
		double lPassRate = pCaster.nextRandomGet(pProbability);
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "probability: " + pProbability);
		return (getPlayer().isAlly(pCaster.getPlayer()) ? 0 : lPassRate) <= pProbability;
	}

	/**
	 * Default exponent of 1.
	 */
	public float actionSpellCastProbabilityCalc(Unit pCaster, Const.EffectDef pCasterRelated, float pInValue) {
		return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, pInValue, 1);
	}
	/**
	 * (1 - resistance) times the caster's chance sum raised to pPowerTo. Resistance 0.2, chance
	 * 0.9 and power 2 give 0.8 × 0.81 = 0.648. A resistance of 1 or more gives 0.
	 */
	public float actionSpellCastProbabilityCalc(Unit pCaster, Const.EffectDef pCasterRelated, float pInValue, int pPowerTo) {
		float lOut = (1 - pInValue) * (float)Math.pow(pCaster.getChancePercentSum(pCasterRelated), pPowerTo);
		if (pInValue >= 1)
			return 0;
		return lOut;
	}

	/**
	 * Only the first matching spec counts: close dodge, ranged dodge, hp or power scaled between
	 * the small and big thresholds, none for BYPASS_SPELL_RESISTANCE, and otherwise
	 * convertResistance.
	 */
	public float actionSpellcastDetermineProbability(Unit pCaster, Const.EffectDef pCasterRelated) {
		if (pCasterRelated.hasSpec(Const.ESpec.RESISTED_BY_DODGE_MELEE))
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, dodgeClose);
		else if (pCasterRelated.hasSpec(Const.ESpec.RESISTED_BY_DODGE_RANGED))
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, dodgeRanged);
		else if (pCasterRelated.hasSpec(Const.ESpec.RESISTED_BY_HP)) {
			float lResist = actionSpellcastGetSmallBigDiffResistance(hp,
					Float.valueOf(Defines.DEFINE_UNIT_BIG_HP_VALUE),
					Float.valueOf(Defines.DEFINE_UNIT_SMALL_HP_VALUE));
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, lResist);
		}
		else if (pCasterRelated.hasSpec(Const.ESpec.RESISTED_BY_POWER)) {
			float lResist = actionSpellcastGetSmallBigDiffResistance(power,
					Float.valueOf(Defines.DEFINE_UNIT_BIG_POWER_VALUE),
					Float.valueOf(Defines.DEFINE_UNIT_SMALL_POWER_VALUE));
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, lResist);
		}
		else if (pCasterRelated.hasSpec(Const.ESpec.BYPASS_SPELL_RESISTANCE)) {
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, 0);
		}
		else {
			float lResistThis = convertResistance;
			float lPossThat = pCaster.convertPossibility;
			int lPowerTo = 1;
			// system special effect 100: resistance includes the carried units
			if (pCasterRelated.systemSpecialEffectID == 100) {
				// For system effect 100 the resistance covers all passengers, and the exponent
				// becomes 1 plus their count. With a chance sum below 1, each passenger lowers the
				// result.
				lResistThis = getConvertResistanceWithCarrieds();
				if (isCarryingCurrently())
					lPowerTo += getCarriedUnitsHierarchical().size();
			}
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, lResistThis, lPowerTo);
		}
	}

	/**
	 * With a spell effect, enchantments are removed as the effect says and the slot's effects are
	 * applied. Without one, enemy spells are removed and the unit is converted to the caster's
	 * owner. The result is true when something was removed or pAlwaysCountAsUsedAction is set.
	 */
	public boolean actionSpellcastExecute(Unit pCaster, Const.EeffectRemovesEnchants pEnchantRemovesEnchant, boolean pAlwaysCountAsUsedAction) {
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "has effect?");
		boolean lUsed;
		if (EffectManager.hasWeaponEffect(pCaster, -3)) {
			lUsed = EffectManager.disenchantBySlot(this, -3, pEnchantRemovesEnchant);
			if (Defines.isL())
				Defines.logv("applyEffectsByThisSlot", "has effect!");
			EffectManager.applyEffectsByThisSlot(this, -3, pCaster, false);
		} else {
			lUsed = EffectManager.disenchantBySlot(this, -3, Const.EeffectRemovesEnchants.ENEMYSPELLS);
			applyConvert(pCaster.getPlayer(), true, pCaster);
		}
		if (pAlwaysCountAsUsedAction || lUsed)
			return true;
		return false;
	}

	/**
	 * 0 below the small value, 1 above the big one, linear in between. Small 10, big 50 and value
	 * 30 give 20 / 40 = 0.5.
	 */
	public float actionSpellcastGetSmallBigDiffResistance(float pHpOrPower, float pBigValue, float pSmallValue) {
		if (pHpOrPower < pSmallValue)
			return 0;
		else if (pHpOrPower > pBigValue)
			return 1;
		else
			return (pHpOrPower - pSmallValue) / (pBigValue - pSmallValue);
	}

	/**
	 * With checkLoyalty and an owner holding the loyalty tech, conversion fails and the unit drops
	 * to 1 hp. Otherwise the unit and every unit it carries, at any depth, changes owner.
	 */
	public void applyConvert(Player playerTarget,boolean checkLoyalty, Unit converterUnit) {
		if(checkLoyalty&& getPlayer().hasTechLoyalty()) {
			applyHp(1,true);
		}
		else {
			applyConvertExecute(playerTarget,converterUnit);

			// convert the carried units too
			if(isCarryingCurrently())
				for (Unit carr:getCarriedUnitsHierarchical())
					carr.applyConvertExecute(playerTarget,converterUnit);
		}
	}

	/**
	 * If the type requires techs, the converter first tries to steal one of them. Auras are
	 * removed, the owner changes and auras are added again, in that order, so aura effects follow
	 * the new owner.
	 */
	public void applyConvertExecute(Player playerTarget, Unit converterUnit) {
		Player playerSource=getPlayer();
		if (converterUnit!=null) {
			HashSet<Integer> requirement = UnitSamples.getSample(type).requires;
			if (requirement != null && requirement.size() > 0)
				applySteal(converterUnit, false, requirement);
		}

		map.auras.auraUnitSpawnedOrMovedOrDies(this,null, true); // remove auras of the previous owner
		setPlayer(playerTarget); 							// change ownership
		map.auras.auraUnitSpawnedOrMovedOrDies(this,null,false); // add auras of the new owner

		map.mapUiConnector.updateUiUnitStatusIndicators(this, null,true);
		playerTarget.refreshVisibility(true,true);
		EventHandler.eventUnitChangedOwner(map.game,playerSource,this,converterUnit);
	}

	/**
	 * A plain heal adds healRate × bonusHealing × a garrison bonus, rounded down: 10 × 1.5 × 1 =
	 * 15. With carried healers the bonus is their count ×
	 * UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED. A full heal sets hp to hpMax. Enemy spells on the
	 * heal slot are removed.
	 */
	public void applyHeal(Unit healer, boolean fullHeal){
		if(!fullHeal) {
			float bonus=1;
			if(healer.canCarry()) { // carried healers give an extra bonus
				int countCarriedHealers = healer.getCarriedHealerUnits(null).size();
				if(countCarriedHealers>0) {
					bonus=countCarriedHealers*Defines.UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED;
				}
			}
			float usableRatio = healer.healRate * bonusHealing*bonus;
			usableRatio=(float) Math.round(Math.floor(usableRatio));
			float newHp=hp+usableRatio;
			unitSpotOnHpChange(getEffectiveHpChange(newHp));
			applyHp(newHp);
		}
		else { // heal completely
			unitSpotOnHpChange(getEffectiveHpChange(hpMax));
			applyHp(hpMax);
		}

		if(EffectManager.disenchantBySlot(this,-1,Const.EeffectRemovesEnchants.ENEMYSPELLS)) {
			map.mapUiConnector.updateUiUnitEffectIndicator(this);
		}

		map.mapUiConnector.updateUiUnitStatusIndicators(this, null,false);
	}

	/**
	 * Same as the two-argument form without the extra status refresh.
	 */
	public void applyHp(float newHp) {applyHp(newHp,false);}
	/**
	 * Does nothing when hp already equals the value. Otherwise clamps to 0..hpMax. Reaching hpMax
	 * under construction finishes the building and runs the spawn hook. UI and the hp event need a
	 * map and connector, so a sample unit changes silently.
	 */
	public void applyHp(float newHp, boolean isPow) {
		if(hp!=newHp) {
			// keep hp within 0..hpMax
			if (newHp > hpMax)
				newHp = hpMax;
			if (newHp < 0)
				newHp = 0;
			// Compared before the assignment, so the image reason can tell gain from loss.
			boolean hpChanging = newHp > hp;
			hp = newHp;
			boolean hasFinishedBuilding=false;
			if (isUnderConstruction) {
				if (this.hp == hpMax) { // if the construction is done
					isUnderConstruction = false;
					hasFinishedBuilding=true;
				}
			}

			if (map != null && map.mapUiConnector != null) {
				if (hasFinishedBuilding) {
					this.onCreateUnitOnSpawned();
					map.mapUiConnector.updateUiUnitImage(this,IMapUiConnector.EUnitImageChangeReason.OBJ_CREATED,true);
				}
				else
					map.mapUiConnector.updateUiUnitImage(this,hpChanging ? IMapUiConnector.EUnitImageChangeReason.HP_GAIN : IMapUiConnector.EUnitImageChangeReason.HP_LOSS,true);

				EventHandler.eventUnitHpChanged(map.game,this);
				if(isPow)
					map.mapUiConnector.updateUiUnitStatusIndicators(this, null,false);
			}
		}

	}

	/**
	 * mendRate × bonus × garrison bonus. During construction a non-zero construction multiplier
	 * replaces bonusMending. mendRate 10 with bonus 0.5 gives 5. Construction keeps fractions,
	 * while repairs are rounded down.
	 */
	public float applyMendGetAdditionalHP(Unit mender, boolean willCompleteConstruction) {
		if(Defines.isL()) Defines.logv("MEND","mender:"+ mender.name()+" construction bonus:"+this.bonusMendingWhenConstructing +" is under construction?"+willCompleteConstruction);
		float bonusToUse= this.bonusMending;
		if(willCompleteConstruction) {
			if (this.bonusMendingWhenConstructing != 0)
				bonusToUse = this.bonusMendingWhenConstructing;
		}

		float bonusToUseCompanied = 1;

		if(mender .canCarry()) { // carried menders give an extra bonus
			int countCarriedMenders = mender.getCarriedMenderUnits(null).size();
			if(countCarriedMenders >0) {
				bonusToUseCompanied=countCarriedMenders*Defines.UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED;
			}
		}
		float additionalHP = Float.valueOf(mender.mendRate) * bonusToUse*bonusToUseCompanied;
		if(Defines.isL())  Defines.logv("MEND","addition hp:"+ additionalHP+" mendrate:"+mender.mendRate+" bonusToUse:"+bonusToUse+" bonusToUseCompanied:"+bonusToUseCompanied);

		if(!willCompleteConstruction)
			additionalHP=(float)Math.round(Math.floor(additionalHP));
		return additionalHP;
	}


	/**
	 * When this call finishes construction, the unit gets full movement, its owner's visibility is
	 * refreshed, and the produced event fires with the mender.
	 */
	public void applyMend(Unit mender) {
		boolean wasUnderConstruction=isUnderConstruction;
		float additionalHP=applyMendGetAdditionalHP(mender, wasUnderConstruction);
		applyHp(hp+additionalHP);
		if(wasUnderConstruction&&!isUnderConstruction) { // construction has just been finished
			setRemainingMovement(getMovementRange(), true);
			getPlayer().refreshVisibility(true,true);
			EventHandler.eventUnitOrTechProduced(map.mapUiConnector.getGame(),getPlayer(),this,mender);
		}

 		if(EffectManager.disenchantBySlot(this,-2,Const.EeffectRemovesEnchants.ENEMYSPELLS)) {
 			map.mapUiConnector.updateUiUnitEffectIndicator(this);
 		}

		map.mapUiConnector.updateUiUnitStatusIndicators(this, null,false);
		}


	/**
	 * Advances this unit's production by effect.dataInt turns, making one decreaseTurnsLeftOnBuild
	 * call per turn.
	 */
	public void applyProductionSpeedupEffect(Unit victim, Const.EffectDef effect) {
		decreaseTurnsLeftOnBuild(effect.dataInt);
	}

	/**
	 * Overwrites stats from a sample or UI stat sheet and takes the type and name given. Techs
	 * take the template's hp, while other units start at its hpMax. Scalars are copied, most sets
	 * and arrays cloned, and transforms, races, emulated terrains and trn* data shared by
	 * reference.
	 */
	public void alterUnitProperties(Unit sourceTemplate, int type, String itemName, boolean updateTrnArray) {
		this.type=type;
		this.unitTypeName=itemName;
		if(unitTypeName!=null)
			fillTexts(ZTSApplication.getContext(),unitTypeName);
		this.isNeedMapGrant=sourceTemplate.isNeedMapGrant;
		this.isTechnology=sourceTemplate.isTechnology;
		this.isFunModeBuildable=sourceTemplate.isFunModeBuildable;
		costTurn=sourceTemplate.costTurn;
		needOccupacyDisplay=sourceTemplate.needOccupacyDisplay;
		sight=sourceTemplate.sight;
		rangeAttack=sourceTemplate.rangeAttack;
		rangeAttackMin=sourceTemplate.rangeAttackMin;
		hpMax=sourceTemplate.hpMax;
		hpMaxPercent=sourceTemplate.hpMaxPercent;

		if(this.isTechnology)
			this.hp=sourceTemplate.hp;
		else
			this.hp=sourceTemplate.hpMax;
		hpPercent=sourceTemplate.hpPercent;
		armorPierce=sourceTemplate.armorPierce;
		armorNormal=sourceTemplate.armorNormal;
		power=sourceTemplate.power;
		powerBaseModifier=sourceTemplate.powerBaseModifier;
		powerRange=sourceTemplate.powerRange;
		powerRangePenaltyPercent=sourceTemplate.powerRangePenaltyPercent;
		powerRangePowerDrop=sourceTemplate.powerRangePowerDrop;
		dodgeRanged=sourceTemplate.dodgeRanged;
		dodgeClose=sourceTemplate.dodgeClose;
		dodgeCounter=sourceTemplate.dodgeCounter;
		this.maxActionCount=sourceTemplate.maxActionCount;

		this.rangeSwim=sourceTemplate.rangeSwim;
		this.rangeWalk=sourceTemplate.rangeWalk;
		this.remainingMovement=sourceTemplate.remainingMovement;
		// facingDirection is taken from the template only when unset, so a unit that has turned
		// keeps its facing.
		if(facingDirection==null)
			facingDirection=sourceTemplate.facingDirection;
		this.rangeFly=sourceTemplate.rangeFly;
		this.rangeFlySpace=sourceTemplate.rangeFlySpace;
		this.mendRate=sourceTemplate.mendRate;
		this.rangeHeal=sourceTemplate.rangeHeal;
		this.healRate=sourceTemplate.healRate;
		this.invSlots=sourceTemplate.invSlots;
		this.invBackpackSize=sourceTemplate.invBackpackSize;
		this.invBackpackCols=sourceTemplate.invBackpackCols;
		this.canWalkHill=sourceTemplate.canWalkHill;
		this.canWalkForest=sourceTemplate.canWalkForest;
		this.canKillForest=sourceTemplate.canKillForest;
		this.canOccupyBuilding=sourceTemplate.canOccupyBuilding;
		this.carryCapacity=sourceTemplate.carryCapacity;
		this.canBeCarried=sourceTemplate.canBeCarried;
		bonusHealing=sourceTemplate.bonusHealing;
		this.bonusMending=sourceTemplate.bonusMending;
		this.convertRange=sourceTemplate.convertRange;
		this.convertPossibility=sourceTemplate.convertPossibility;
		this.convertResistance=sourceTemplate.convertResistance;
		this.abilityPower=sourceTemplate.abilityPower;

		this.haveBonusAgainst=sourceTemplate.haveBonusAgainst;
		if (sourceTemplate.haveBonusAgainstMapped!=null) {
			this.haveBonusAgainstMapped = sourceTemplate.haveBonusAgainstMapped.clone();
		}

		if(sourceTemplate.builders!=null)
			this.builders=(HashSet<Integer>) sourceTemplate.builders.clone();
		if(sourceTemplate.grantorShopItems !=null)
			this.grantorShopItems =sourceTemplate.grantorShopItems.clone();

		// With updateTrnArray (a UI definition) the raw fields are cloned. Otherwise the getters
		// run first, so the sets are translated from trn* before cloning.
		if(updateTrnArray) {
			// clone the fields as they are
			if (sourceTemplate.bestAgainstMeGround != null) {
				this.bestAgainstMeGround = (HashSet) sourceTemplate.bestAgainstMeGround.clone();
			}
			if (sourceTemplate.bestAgainstMeWater != null) {
				this.bestAgainstMeWater = (HashSet) sourceTemplate.bestAgainstMeWater.clone();
			}

			if (sourceTemplate.canNotCarryMe != null) {
				this.canNotCarryMe = (HashSet) sourceTemplate.canNotCarryMe.clone();
			}
			if (sourceTemplate.canNotCarryThese != null) {
				this.canNotCarryThese = (HashSet) sourceTemplate.canNotCarryThese.clone();
			}
			if (sourceTemplate.canCarryThese != null) {
				this.canCarryThese = (HashSet) sourceTemplate.canCarryThese.clone();
			}
				}
		else {
			// clone the data returned by the getters

			if (sourceTemplate.bestAgainstMeGroundGet() != null) {
				this.bestAgainstMeGround = (HashSet) sourceTemplate.bestAgainstMeGroundGet().clone();
			}
			if (sourceTemplate.bestAgainstMeWaterGet() != null) {
				this.bestAgainstMeWater = (HashSet) sourceTemplate.bestAgainstMeWaterGet().clone();
			}

			if (sourceTemplate.canNotCarryMeGet() != null) {
				this.canNotCarryMe = (HashSet) sourceTemplate.canNotCarryMeGet().clone();
			}

			if (sourceTemplate.canNotCarryTheseGet() != null) {
				this.canNotCarryThese = (HashSet) sourceTemplate.canNotCarryTheseGet().clone();
			}

			if (sourceTemplate.canCarryTheseGet() != null) {
				this.canCarryThese = (HashSet) sourceTemplate.canCarryTheseGet().clone();
			}
		}
		this.isCarriedButRevealed=sourceTemplate.isCarriedButRevealed;
		this.isCarriedUnitSurvivesIfIDie=sourceTemplate.isCarriedUnitSurvivesIfIDie;
		this.isCarrierRemovesTerrainDrawbacks=sourceTemplate.isCarrierRemovesTerrainDrawbacks;
		this.isCarrierHidesCarriedUnits=sourceTemplate.isCarrierHidesCarriedUnits;
		this.isCarrierCanCarryUnderConstruction=sourceTemplate.isCarrierCanCarryUnderConstruction;
		this.isCarrierLetCarriedUnitsToShoot=sourceTemplate.isCarrierLetCarriedUnitsToShoot;
		this.unitSizeRow=sourceTemplate.unitSizeRow;
		this.unitSizeCol=sourceTemplate.unitSizeCol;
		this.isSetDisabled=sourceTemplate.isSetDisabled;
		this.attackTypeArrow=sourceTemplate.attackTypeArrow;
		this.attackTypeBurningRock=sourceTemplate.attackTypeBurningRock;
		this.isOccupiableBuilding=sourceTemplate.isOccupiableBuilding;
		this.powerAccuracyPenalty=sourceTemplate.powerAccuracyPenalty;
		this.rangeMend=sourceTemplate.rangeMend;
		this.canWalkWater=sourceTemplate.canWalkWater;
		this.canWalkGround=sourceTemplate.canWalkGround;
		this.canWalkHill=sourceTemplate.canWalkHill;
		this.canWalkForest=sourceTemplate.canWalkForest;
		this.canWalkSpace=sourceTemplate.canWalkSpace;
		this.canFlyAsteroid=sourceTemplate.canFlyAsteroid;
		this.canKillForest=sourceTemplate.canKillForest;
		this.canOccupyBuilding=sourceTemplate.canOccupyBuilding;
		this.carryCapacity=sourceTemplate.carryCapacity;
		this.canBeCarried=sourceTemplate.canBeCarried;
		this.isCarriedUnitSurvivesIfIDie=sourceTemplate.isCarriedUnitSurvivesIfIDie;
		this.isWalkableThrough=sourceTemplate.isWalkableThrough;
		this.isFactory=sourceTemplate.isFactory;
		this.isFactoryThatNotAffectsFactoryLimits=sourceTemplate.isFactoryThatNotAffectsFactoryLimits;
		this.canBuild=sourceTemplate.canBuild;
		this.bonusHealing=sourceTemplate.bonusHealing;
		this.bonusMending =sourceTemplate.bonusMending;
		this.bonusMendingWhenConstructing
		=sourceTemplate.bonusMendingWhenConstructing;
		this.convertRange=sourceTemplate.convertRange;
		this.convertPossibility=sourceTemplate.convertPossibility;
		this.convertResistance=sourceTemplate.convertResistance;
		this.abilityPower=sourceTemplate.abilityPower;
		this.isStealthUnit=sourceTemplate.isStealthUnit;
		this.canSeeStealthUnits=sourceTemplate.canSeeStealthUnits;
		this.isUnderConstruction=sourceTemplate.isUnderConstruction;
		

		this.emulatesTerrains =sourceTemplate.emulatesTerrains;

		this.urlDoc=sourceTemplate.urlDoc;
		this.urlImage=sourceTemplate.urlImage;

		// objects here are cloned:
		if (sourceTemplate.specUnitActions!=null) {
			// Cloned so that later property changes on this unit do not write into the template's
			// array.
			specUnitActions=sourceTemplate.specUnitActions.clone();
		}
		if (sourceTemplate.weaponEffects!=null) {
			weaponEffects =sourceTemplate.weaponEffects.clone();
		}
		// The list and each EffectAffect in it are cloned, so every unit counts its effects' turns
		// on its own.
		if (sourceTemplate.weaponEffectAffects!=null) {
			weaponEffectAffects =(ArrayList) sourceTemplate.weaponEffectAffects.clone();
			for (int i=0;i<weaponEffectAffects.size();i++) {
				EffectAffect e =  weaponEffectAffects.get(i);
				weaponEffectAffects.set(i,e.clone());
			}
		}


		// these are copied by reference
		this.transformTo1=sourceTemplate.transformTo1;
		this.transformTo2=sourceTemplate.transformTo2;
		this.transformOnDie=sourceTemplate.transformOnDie;
		this.transformOnRevive=sourceTemplate.transformOnRevive;

		this.races = sourceTemplate.races;
		this.buildableSubType = sourceTemplate.buildableSubType;

		this.trnTransformOnDie=sourceTemplate.trnTransformOnDie;
		this.trnTransformOnRevive=sourceTemplate.trnTransformOnRevive;
		this.trnTransformTo1=sourceTemplate.trnTransformTo1;
		this.trnTransformTo2=sourceTemplate.trnTransformTo2;
		this.trnTransformToGroups=sourceTemplate.trnTransformToGroups;
		this.trnEffectAffectTurnsLeft = sourceTemplate.trnEffectAffectTurnsLeft;

		this.trnWeaponEffects = sourceTemplate.trnWeaponEffects;
		this.trnRaces = sourceTemplate.trnRaces;
		this.trnSpecUnitActions= sourceTemplate.trnSpecUnitActions;
		this.trnRelated= sourceTemplate.trnRelated;
		this.trnCategories= sourceTemplate.trnCategories;
		this.trnWalkTerrain =sourceTemplate.trnWalkTerrain;
		this.trnBonusList=sourceTemplate.trnBonusList;

		this.trnBestAgainstMeWater=sourceTemplate.trnBestAgainstMeWater;
		this.trnBestAgainstMeGround=sourceTemplate.trnBestAgainstMeGround;
		this.trnBuilders=sourceTemplate.trnBuilders;
		this.trnModifiers=sourceTemplate.trnModifiers;
		this.trnInValidTargets=sourceTemplate.trnInValidTargets;
		this.trnValidTargets=sourceTemplate.trnValidTargets;
		this.trnDetectedStealthUnits=sourceTemplate.trnDetectedStealthUnits;
		this.trnCanNotCarryMe=sourceTemplate.trnCanNotCarryMe;
		this.trnCanCarryThese=sourceTemplate.trnCanCarryThese;
		this.trnCanNotCarryThese=sourceTemplate.trnCanNotCarryThese;
		this.trnRevokerTechs =sourceTemplate.trnRevokerTechs;
		this.trnEquivalents=sourceTemplate.trnEquivalents;
		this.trnRequires=sourceTemplate.trnRequires;
		this.trnUpgradeAncestor=sourceTemplate.trnUpgradeAncestor;

		this.trnEmulatesTerrains =sourceTemplate.trnEmulatesTerrains;
	}

	/**
	 * Spawns one more unit of this type for the same owner, for single-tile non-factories only. A
	 * carried unit clones into its carrier if there is room, and otherwise fails without trying
	 * adjacent tiles.
	 */
	public boolean applyCloneYourself() {

		if(isSingleTiled() && !isFactory()) {
			Unit proprietorFactory=null;
			WorldMap.TileLocation bestSlotFactory = null;

			if (isCarriedCurrently()) {	// clone into the carrier if it has room
				if (carriedBy.canCarryOneMore(true)) {
					proprietorFactory=carriedBy;
				}
			}
			if (!isCarriedCurrently()) {
				for (WorldMap.TileLocation target : map.getValidAdjacentTiles(this)) {
					// 2: the clone can be placed on the tile, 3: it goes into the unit standing there
					int canStepOnTile = canStepOnTile(map, target.row, target.column, true, false);
					if (canStepOnTile == 2) {
						bestSlotFactory = target;
						break;
					}
					else if (canStepOnTile == 3) {
						proprietorFactory = map.getTileUnits()[target.row][target.column];
						break;
					}
				}
			}

			if (proprietorFactory == null && bestSlotFactory == null)
				return false;

			map.mapUiConnector.addUnitToGameCall(type,getPlayer(),proprietorFactory,bestSlotFactory);
			return true;
		}
		else
			return false;
	}


	/**
	 * Checks targets and applies the change without a player or modifiers.
	 */
	public float applyPropChange(Integer propertyChangerId, boolean checkValidTarget, boolean undo) {
		return applyPropChange(propertyChangerId, checkValidTarget, undo, null, null);
	}

	/**
	 * A null propertyChangerId means all of the owner's changer techs. With checkValidTarget, a
	 * changer applies only if it accepts this type as a target. The returned hp change is that of
	 * the last changer applied, and the unit is killed if hp ends at 0.
	 */
	public float applyPropChange(Integer propertyChangerId, boolean checkValidTarget, boolean undo, Player player, PropChgModifiers changer) {
		float m = 1; //means multiplier for magnitude
		if (undo)
			m = -1;

		ArrayList<Integer> ch = null;

		if (propertyChangerId == null) {
			if (player == null)
				player = getPlayer();
			ch = player.getPropertyChangerTechs();
		} else {
			ch = new ArrayList<Integer>();
			ch.add(propertyChangerId);
		}

		if (Defines.isL())
			Defines.logv("AOS-runEffectAffects", "propr tech:" + propertyChangerId + " ch:" + ch);

		float sumHpChange =0;

		if (ch != null) {

			if (Defines.isL())
				Defines.logv("AOS-runEffectAffects", "propr chg111");

			for (Integer modificator : ch) {

				ZTSPacket.isStrEmpty(playerGlobalIDCreator);
				if (Defines.isL())
					Defines.logv("AOS-runEffectAffects", "propr chg2");

				if (Defines.isL())
					Defines.logv("applyEffectsByThisSlot", "bef propr change");

				Unit unit = null;

				if (checkValidTarget)
					unit = UnitSamples.getSample(modificator);

				if (!checkValidTarget || Unit.isValidTargetNullSafe(unit, this.type)) {

					if (Defines.isL())
						Defines.logv("applyEffectsByThisSlot",
								"running prop change for:" + this.name()
										+ " isUndo:" + undo
										+ " this modificator:" + modificator
										+ " hp now:" + hp);

					if (unit == null)
						unit = UnitSamples.getSample(modificator);

					float bonusPercent = 0;
					float bonusPower = 0;
					BonusValues bv = unit.getBonusAgainst(type);
					if (bv != null) {
						bonusPercent = bv.bonusPercent;
						bonusPower = bv.bonusValue;
					}

					float addendum = 0;

					// m restarts at ±1 for each changer. The changer's bonus against this type
					// scales it: bonusPercent 0.5 gives 1.5, or -1.5 on undo.
					m = undo ? -1 : 1;

					if (bonusPercent != 0)
						m = m * (1 + bonusPercent);

					// For a caster-based change, EffectManager sets m and the addendum, and
					// round(m) is written back as thisManyTimes. density then scales m for any
					// changer.
					if (changer != null) {
						if (changer.hasCasterBasedAltering()) {
							Unit caster = changer.casterUnit;
							Const.EffectDef ef = changer.ef;
							EffectManager.Modifiers modifiers = new EffectManager.Modifiers(addendum, m);
							// magnitude in effects, combined with direction factor for undo
							EffectManager.getFieldModifiers(modifiers, caster, ef);
							if (Defines.isL())
								Log.e("applyEffectsByThisSlot", "changer:" + changer.logMe() + " m:" + m + " modifiers.m:" + modifiers.m + " modifiers.addendum:" + modifiers.addendum);
							m = modifiers.m;
							addendum = modifiers.addendum + bonusPower;
							changer.thisManyTimes = Math.round(m);
						}
						m = m * changer.density;
					}

					// Each stat gains changer value × m, widened by addMagnitude, and the compound
					// assignment narrows int fields. Sight 5 plus 3 × 1.5 is 9.5, stored as 9.
					this.sight += addMagnitude(unit.sight * m, addendum);
					this.rangeAttack += addMagnitude(unit.rangeAttack * m, addendum);
					this.rangeAttackMin += addMagnitude(unit.rangeAttackMin * m, addendum);

					// hpMax and hp are handled together, so current hp keeps its share of the new
					// maximum.
					sumHpChange = applyPropChangeHpMaxHandler(changer, m, this, unit, addendum);

					this.armorPierce += addMagnitude(unit.armorPierce * m, addendum);
					this.armorNormal += addMagnitude(unit.armorNormal * m, addendum);
					this.power += addMagnitude(unit.power * m, addendum);
					this.powerBaseModifier += unit.powerBaseModifier * m;
					this.powerRange += addMagnitude(unit.powerRange * m, addendum);
					this.powerRangePenaltyPercent += addMagnitude(unit.powerRangePenaltyPercent * m, addendum);
					this.powerRangePowerDrop += addMagnitude(unit.powerRangePowerDrop * m, addendum);
					this.powerAccuracyPenalty += addMagnitude(unit.powerAccuracyPenalty * m, addendum);
					this.dodgeRanged += addMagnitude(unit.dodgeRanged * m, addendum);
					this.dodgeClose += addMagnitude(unit.dodgeClose * m, addendum);
					this.dodgeCounter += addMagnitude(unit.dodgeCounter * m, addendum);

					this.rangeSwim += addMagnitude(unit.rangeSwim * m, addendum);
					this.rangeFly += addMagnitude(unit.rangeFly * m, addendum);

					// check for new remaining movement
					int origRangeWalk = this.rangeWalk;
					// True when the unit could move but has spent all its movement. A higher
					// rangeWalk then refunds nothing this turn, while a lower one still takes
					// points away. 2 of 4 left plus 1 gives 3, while 0 of 4 plus 1 stays 0.
					boolean wasThereMovementLeft = getRemainingMovement(false
					) == 0 && getMovementRange() > 0;
					this.rangeWalk += addMagnitude(unit.rangeWalk * m, addendum);
					int changeDelta = this.rangeWalk - origRangeWalk;
					if (changeDelta != 0
							&& (changeDelta < 0 || !wasThereMovementLeft)) {
						int newRem = getRemainingMovement(false) + changeDelta;
						if (newRem < 0)
							newRem = 0;
						if (newRem > getMovementRange())
							newRem = getMovementRange();
						if (newRem != getRemainingMovement(false))
							setRemainingMovement(newRem, false);
					}
					// A changer with its own remainingMovement adds it directly, clamped to
					// 0..movement range.
					if (unit.remainingMovement != 0) {
						this.remainingMovement += addMagnitude(unit.remainingMovement * m, addendum);
						if (this.remainingMovement < 0)
							this.remainingMovement = 0;
						if (this.remainingMovement > getMovementRange())
							this.remainingMovement = getMovementRange();
					}

					this.mendRate += addMagnitude(unit.mendRate * m, addendum);
					this.healRate += addMagnitude(unit.healRate * m, addendum);
					this.rangeHeal += addMagnitude(unit.rangeHeal * m, addendum);
					this.rangeMend += addMagnitude(unit.rangeMend * m, addendum);

					this.carryCapacity += addMagnitude(unit.carryCapacity * m, addendum);

					if (this.bonusMendingWhenConstructing == 0)
						this.bonusMendingWhenConstructing = this.bonusMending;

					// When no construction multiplier was set, it is first seeded from
					// bonusMending. All three multipliers then change by the ratio rule of
					// getNewAlteredHealingMendingValue.
					this.bonusHealing = getNewAlteredHealingMendingValue(bonusHealing, m, unit.bonusHealing);
					this.bonusMending = getNewAlteredHealingMendingValue(bonusMending, m, unit.bonusMending);
					this.bonusMendingWhenConstructing = getNewAlteredHealingMendingValue(bonusMendingWhenConstructing, m, unit.bonusMendingWhenConstructing);



					// Special actions follow the same undo flag. Excluded actions never transfer.
					applyPropChangeSpecUnitActions(undo, this, unit);

					this.convertPossibility += addMagnitude(unit.convertPossibility * m, addendum);
					this.convertRange += addMagnitude(unit.convertRange * m, addendum);
					this.convertResistance += addMagnitude(unit.convertResistance * m, addendum);
					this.abilityPower += addMagnitude(unit.abilityPower * m, addendum);

					// maxActionCount and the actions left move together, so a +1 changer also
					// grants an action this turn. The count is not clamped.
					this.maxActionCount += addMagnitude(unit.maxActionCount * m, addendum);
					remainingActionModify(Math.round(unit.maxActionCount * m), false);

					EffectManager.applyPropChangeEffectAffects(this, unit);
					EffectManager.applyPropChangeWeaponEffects(undo, this, unit);
				}
			}
		}

		// Any unit left with no hp after all changers goes through killMe.
		if (!isAlive())
			killMe();

		return sumHpChange;
	}

	/**
	 * Armor reduces the size of the change, with IS_EFFECT_REDUCED_BY_ARMOR or _PARMOR on the
	 * changer. The sign is kept and the size stays at least 1. -10 with armor 3 gives -7, and -2
	 * with armor 5 gives -1. Gains are reduced too, and negative armor counts as 0.
	 */
	public float applyPropChangeCalcHpChg(Unit changer, float hpChange) {
		if (hpChange == 0)
			return hpChange;
		
		int dirMul = 1;
		if (hpChange < 0)
			dirMul = -1;
		hpChange = Math.abs(hpChange);

		if (hpChange > 0) {
			int armorReducedValue = 0;

			if (changer.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_ARMOR)) {
				int armor = armorNormal;
				// TODO dodge?

				if (armor < 0)
					armor = 0;

				armorReducedValue = armor;
				hpChange -= armorReducedValue;
			} else if (changer.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR)) {
				int armorPierceValue = armorPierce;
				// TODO dodge?
				if (armorPierceValue < 0)
					armorPierceValue = 0;

				armorReducedValue = armorPierceValue;
				hpChange -= armorReducedValue;
			}

			if (hpChange < 1)
				hpChange = 1;
		}

		return (dirMul * hpChange);
	}

	/**
	 * Applies the property changer as many times as the modifiers ask for,
	 * stopping once this unit is no longer alive.
	 * @return the summed hp change
	 */
	public float applyPropChangeDoMulti(Integer modificator, PropChgModifiers changer) {
		// The count is read once. applyPropChange may rewrite thisManyTimes during the loop
		// without changing how often it runs here.
		int howManyTimes = changer.thisManyTimes;

		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot",
					"starting applyPropChangeDoMulti changer:" + changer.logMe());

		float sumHpChange = 0;
		for (int iAll = 0; iAll < howManyTimes; iAll++) {
			if (!this.isAlive())
				break; //remaining effect iterations do not work on units that no longer exist
			sumHpChange += applyPropChange(modificator, true, false, null,
					changer);
		}

		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", 
					"applyPropChangeDoMulti sumHpChange:" + sumHpChange);

		return sumHpChange;

	}

	/**
	 * Starts from hp plus the share coming from the hpMax change, which is skipped for a
	 * construction at 1 hp or less. Adds the changer's flat hp and hpMax × hpPercent, both cut by
	 * armor. Caps at hpMax and rounds down unless under construction. Town centres and units the
	 * effect cannot hit keep their hp.
	 */
	public float applyPropChangeHp(float m, float addendum, Unit unit, float changeFactorHpChange, Unit.PropChgModifiers changer) {
		float origHp = hp;
		if (!isUnderConstruction || origHp > 1)
			origHp += changeFactorHpChange;

		changeFactorHpChange = addMagnitude(unit.hp, addendum) * m;

		float numberToApplyHp = origHp + applyPropChangeCalcHpChg(unit, changeFactorHpChange)
				+ applyPropChangeCalcHpChg(unit, hpMax * unit.hpPercent);

		if (numberToApplyHp > this.hpMax) // don't want hp > max!
			numberToApplyHp = this.hpMax;

		if (!this.isUnderConstruction) {
			numberToApplyHp = Math.round(Math.floor(numberToApplyHp));
		}

		boolean nonVolatileHp = isTC();

		if(!nonVolatileHp) {
			nonVolatileHp = isInattackableByThisEffect(this, changer != null ? changer.ef : null);
		}

		if (nonVolatileHp)
			numberToApplyHp = hp;

		float hpChange = getEffectiveHpChange(numberToApplyHp);

		applyHp(numberToApplyHp);

		return hpChange;
	}

	/**
	 * hpMaxPercent 1.2 on hpMax 100 with m 1 gives |100 - 120| = 20, so the new max is 120.
	 * Undoing with m -1 gives |120 - 100| × -1 = -20. A flat changer adds hpMax × m. The addendum
	 * widens it and the result is rounded down.
	 */
	public float applyPropChangeHpMaxHandler(Unit.PropChgModifiers changer, float m, Unit unitTarget, Unit unit, float addendum) {
		float changeFactorHpMaxVal;
		if (unit.hasHpMaxPercent()) {
			final float origHpMax = unitTarget.hpMax;
			changeFactorHpMaxVal = (float) Math.abs(origHpMax - origHpMax * Math.pow(
					unit.hpMaxPercent * Math.abs(m), Math.signum(m)));
			changeFactorHpMaxVal *= Math.signum(m);
		} else {
			changeFactorHpMaxVal = 0;
			if (unit.hpMax != 0) {
				changeFactorHpMaxVal = unit.hpMax * m;
			}
		}

		float relativeHpPercent = unitTarget.hp / unitTarget.hpMax;
		unitTarget.hpMax += addMagnitude(changeFactorHpMaxVal, addendum);
		unitTarget.hpMax = Math.round(Math.floor(unitTarget.hpMax));
		float changeFactorHpChange = changeFactorHpMaxVal;

		// For a growing hpMax, hp keeps its ratio: 50/100 growing to 120 gives floor(60) - 50 =
		// 10, rounded up when undoing and not rounded under construction. A shrinking hpMax takes
		// the same amount off hp.
		if (changeFactorHpMaxVal > 0) {
			// the hpMax (health) of the construction is
			// relative and
			// percentage dependent
			if (unitTarget.isUnderConstruction) {
				changeFactorHpChange = relativeHpPercent * unitTarget.hpMax - unitTarget.hp;
			}else {
				if (m < 0)
					changeFactorHpChange = (float) (Math
							.ceil(unitTarget.hpMax * relativeHpPercent) - unitTarget.hp);
				else
					changeFactorHpChange = (float) (Math
							.floor(unitTarget.hpMax * relativeHpPercent) - unitTarget.hp);
			}
			// This part never leaves the unit below 1 hp.
			if (unitTarget.hp + changeFactorHpChange <= 0) {
				// keep at least 1 hp
				changeFactorHpChange = 1 - unitTarget.hp;
			}
		}

		return unitTarget.applyPropChangeHp(m, addendum, unit, changeFactorHpChange, changer);

	}

	/**
	 * Undoes a changer howManyTimes, stopping once the unit is dead.
	 */
	public void applyPropChangeUndo(Integer propertyChangerId, int howManyTimes) {
		for (int iAll = 0; iAll < howManyTimes; iAll++) {
			if (!this.isAlive())
				break; //remaining effect iterations do not work on units that no longer exist
			applyPropChange(propertyChangerId, true, true);
		}
	}

	public void applyShopCure() {
		applyHp(hpMax, true);
	}

	public void applyShopIncinerate() {
		// hp goes to 0 first, then the unit is removed from the map.
		applyHp(0);
		map.deleteUnit(this, null);
	}

	public void applyShopStrengthen() {
		power *= 2;
	}

	public void applyShopStuffy() {
		// Each value is halved and rounded up: 45 becomes 23.
		hpMax = (int) Math.round(Math.ceil(hpMax / 2.0F));
		power = (int) Math.round(Math.ceil(power / 2.0F));
		applyHp((int) Math.round(Math.ceil(hp / 2.0F)), true);
	}

	/**
	 * The thief tries to steal a tech from the owner of this unit.
	 * @return true if a tech was stolen
	 */
	public boolean applySteal(Unit thief, boolean forceSuccess, HashSet<Integer> techsToSteal) {
		Player thiefPlayer = thief.getPlayer();
		// Neutral owners cannot be stolen from, and neither can units that are neither town
		// centres nor IS_STEALABLE.
		if (getPlayer().isNeutral())
			return false;

		if (!isTC() && !hasSpecUnitAction(ESpecUnitAction.IS_STEALABLE))
			return false;

		// Base 0.1, or 0.4 when the thief's owner has the stealing tech. Minus 0.3 when the
		// victim's owner has the defense, floored at 0: 0.4 - 0.3 = 0.1. forceSuccess sets 1,
		// which always passes.
		float chance = 0.1f;
		if (thiefPlayer.hasTechStealing())
			chance = 0.4f;
		if (getPlayer().hasTechStealingDefense())
			chance -= 0.3f;
		if (chance < 0)
			chance = 0;
		if (forceSuccess)
			chance = 1;

		if (thief.nextRandomGet(chance) <= chance) {
			if (Defines.isL())
				Defines.logv("applySteal", " percen ok:");

			// techsToSteal narrows the pick to those techs. Candidates come from
			// techsThatPlayerCanStealFromYou.
			HashSet<Integer> techs = getPlayer().techs;
			if (techsToSteal != null)
				techs = techsToSteal;

			if (Defines.isL())
				Defines.logv("applySteal", "tech is null?:" + (techs == null) + " player:" + getPlayer().name);

			if (techs != null) {
				ArrayList<Integer> stealable = getPlayer().techsThatPlayerCanStealFromYou(thiefPlayer, techsToSteal);
				if (stealable.size() > 0) {
					if (Defines.isL())
						Defines.logv("applySteal", "we can steal");

					// The size times a draw in [0,1), truncated, picks one candidate uniformly
					// from the thief's queue.
					int stolenTech = stealable.get((int) (stealable.size() * thief.nextRandomGet()));
					thiefPlayer.addTech(stolenTech);

					map.game.getGameMessages().new MessageLogItem(map.game, GameMessages.EMessageTargetType.ALL_PLAYERS,
							null, null, -108,
							new String[] { thiefPlayer.name,
									GameMessages.getReplaceStrForUnitType(UnitSamples.getSample(stolenTech)) });

					if (thiefPlayer == map.turnHandler.currentObservingPlayer)
						map.mapUiConnector.notifyNewTech(stolenTech, true, this);

					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Links the call and the carrier both ways. Fails when no call is pending or the carrier is
	 * already reserved for another unit. Assigning the same pair again succeeds.
	 */
	public boolean assignCalledCarrier(Unit assignedCarrier) {
		if (getAiCallCarrier() == null)
			return false;

		// the carrier may already be reserved for another unit
		Unit alreadyAssigned = assignedCarrier.aiAssignedCarrierForThisUnit;
		if (alreadyAssigned != null && alreadyAssigned != this)
			return false;

		getAiCallCarrier().assignedCarrier = assignedCarrier;
		assignedCarrier.aiAssignedCarrierForThisUnit = this;
		return true;
	}

	public HashSet<Integer> bestAgainstMeGroundGet() {
		return LoadUnitDefinitions.translateUnitlistRuntimeArraylist(this, bestAgainstMeGround, trnBestAgainstMeGround,
				"trnBestAgainstMeGround", unitTypeName);
	}

	public HashSet<Integer> bestAgainstMeWaterGet() {
		return LoadUnitDefinitions.translateUnitlistRuntimeArraylist(this, bestAgainstMeWater, trnBestAgainstMeWater,
				"trnBestAgainstMeWater", unitTypeName);
	}

	/**
	 * Needs a non-zero attack range and canAttackOrCastByStatus.
	 */
	public boolean canAttack() {
		if (rangeAttack == 0)
			return false;
		else {
			return canAttackOrCastByStatus();
		}
	}

	/**
	 * Not under construction, and a unit with ATTACK_NEEDS_OPERATOR must be carrying someone.
	 */
	public boolean canAttackOrCastByStatus() {
		return !isUnderConstruction
				&& (!hasSpecUnitAction(ESpecUnitAction.ATTACK_NEEDS_OPERATOR) || 
				isCarryingCurrently());
	}

	/**
	 * Also true when some transform form of the type could attack.
	 */
	public boolean canAttackWithTransform() {
		if (canAttack())
			return true;
		else {
			if (getTransfomFormThatCanAttack() != null)
				return true;
			else
				return false;
		}
	}

	/**
	 * Convertible while resistance is below 1 and the unit is not IS_INCONVERTIBLE.
	 */
	public boolean canBeConverted() {
		return this.convertResistance < 1
				&& !hasSpecUnitAction(ESpecUnitAction.IS_INCONVERTIBLE);
	}

	/**
	 * A bonusHealing of 0 means never healable. Otherwise the NO_MEND_HEAL_FROM_UNITS rule
	 * decides.
	 */
	public boolean canBeHealed(Unit healer) {
		return checkNoMendHealFromUnits(healer, bonusHealing != 0);
	}

	/**
	 * Mendable when this unit or its sample has a mending multiplier. Not by itself with
	 * NO_MEND_HIMSELF, and not by a NO_CONSTRUCT mender while under construction. The carrier-only
	 * and builder-type rules are then applied.
	 */
	public boolean canBeMended(Unit mendHealer) {

		boolean ruleToReturn;
		boolean rule = bonusMending != 0 || UnitSamples.getSample(type).bonusMending != 0;

		if (rule)
			if (mendHealer != null && mendHealer == this
					&& mendHealer.hasSpecUnitAction(ESpecUnitAction.NO_MEND_HIMSELF)) {
				rule = false;
			} else {
				rule = true;
			}

		if (rule)
			if (mendHealer != null && isUnderConstruction
					&& mendHealer.hasSpecUnitAction(ESpecUnitAction.NO_CONSTRUCT)) {
				rule = false;
			} else {
				rule = true;
			}

		ruleToReturn = checkNoMendHealFromUnits(mendHealer, rule);

		ruleToReturn = checkCanMendThatType(mendHealer, ruleToReturn);

		return ruleToReturn;
	}

	/**
	 * The NO_CONSTRUCT action overrides the canBuild flag.
	 */
	public boolean canBuild() {
		return canBuild && !hasSpecUnitAction(ESpecUnitAction.NO_CONSTRUCT);
	}

	/**
	 * Building also needs canMendCurrently, so a builder carried where it may not mend cannot
	 * build either.
	 */
	public boolean canBuildCurrently() {
		if (!canBuild()) {
			return false;
		}
		return canMendCurrently();
	}

	/**
	 * Passengers may mend from inside a town centre or a carrier that does not hide them.
	 */
	public boolean canCarriedUnitsMendFromMe() {
		return isTC() || !isCarrierHidesCarriedUnits;
	}

	/**
	 * Non-zero capacity, and not under construction unless the carrier is allowed to carry then.
	 */
	public boolean canCarry() {
		return carryCapacity != 0
				&& (!isUnderConstruction || isCarrierCanCarryUnderConstruction);
	}
	public boolean canCarryIfConstructionReady() {
		return carryCapacity != 0;
	}

	/**
	 * Also asks this unit's direct passengers whether one of them can take the mover.
	 */
	public Unit canCarryMe(final Unit mover, boolean dimensionalPortal) {
		return canCarryMe(mover, true, dimensionalPortal);
	}

	/**
	 * @param doCheckCarried
	 *            also look for a carried unit that can take the mover
	 *
	 * @return the unit that can carry the mover, null in case none can
	 */
	public Unit canCarryMe(final Unit mover, boolean doCheckCarried, boolean dimensionalPortal) {

		boolean canCarry = false;
		// This unit takes the mover itself if it is not the mover, the type rules allow it and it
		// has room.
		if (mover != this && canCarryMeNoCapacityChecked(mover) && canCarryOneMore(dimensionalPortal))
			canCarry = true;

		// Otherwise each direct passenger is asked, one level deep only (doCheckCarried false),
		// and the first match wins.
		if (doCheckCarried && !canCarry && canCarry()) {
			ArrayList<Unit> carried = getCarriedUnitsForReading();

			for (Unit unitPortal : carried) {
				Unit canCarry_ = unitPortal.canCarryMe(mover, false, dimensionalPortal);
				if (canCarry_ != null)
					return canCarry_;
			}
		}

		if (canCarry)
			return this;
		else {
			return null;
		}
	}

	public Unit canCarryMeAfterMovingIn(final Unit mover, boolean dimensionalPortal) {
		return canCarryMeAfterMovingIn(mover, dimensionalPortal, true);
	}

	/**
	 * @return the unit that can carry the mover, null in case none can
	 */
	public Unit canCarryMeAfterMovingIn(final Unit mover, boolean dimensionalPortal, boolean canLoadUnloadWhileHere) {
		// Also needs canLoadUnload on this unit, unless canLoadUnloadWhileHere is false.
		Unit canCarryMe = canCarryMe(mover, dimensionalPortal);
		boolean resultLoadUnload = true;
		if(canLoadUnloadWhileHere) {
			resultLoadUnload = canLoadUnload();
		}
		if (canCarryMe != null && resultLoadUnload)
			return canCarryMe;
		else
			return null;
	}

	public boolean canCarryMeCheck(int type) {
		// this is the passenger and type the carrier type. With no lists on the carrier, only the
		// passenger's canNotCarryMe can refuse. A canCarryThese list lets only listed types in.
		// With only canNotCarryThese, types not on it pass.
		Unit victomUnit = UnitSamples.getSample(type);
		if (	victomUnit.canNotCarryTheseGet() == null 
				&&
				victomUnit.canCarryTheseGet() == null	) {
			//group is free
			Unit carrier = UnitSamples.getSample(this.type);
			if (	carrier.canNotCarryMeGet() == null
					||
					!carrier.canNotCarryMeGet().contains(type)	) {
				return true;
			}
		} else {
			boolean notForbidden =	victomUnit.canNotCarryTheseGet() != null
					&&
					!victomUnit.canNotCarryTheseGet().contains(this.type);
			if (	victomUnit.canCarryTheseGet() == null	) {
				return notForbidden;
			}
			if (	victomUnit.canCarryTheseGet().contains(this.type)	) {
				return true;
			}
		}
		return false;
	}

	public boolean canCarryOneMore(boolean fSkipFactoryOption) {
		final int buildingOpt 
			= (	fSkipFactoryOption 
					||
					!isFactory()		)
				?
					0
				:
					1
		;

		// A factory keeps one slot free unless fSkipFactoryOption is set. A factory with capacity
		// 3 and 2 aboard gives 2 < 3 - 1, which is false.
		return canCarry() && getCarriedUnits().size() < carryCapacity - buildingOpt;
	}

	public HashSet<Integer> canCarryTheseGet() {
		return
				LoadUnitDefinitions.translateUnitlistRuntimeArray(
					this
					,
					canCarryThese
					,
					trnCanCarryThese
					,
					"trnCanCarryThese"
					,
					unitTypeName
				)
		;
	}

	public boolean canCastAnythingOnUnit(Unit unit, boolean bFriendly) {
		return getBestSpellOnUnit(unit, false, bFriendly) != null;
	}

	public boolean canConvert() {
		return convertPossibility > 0;
	}

	@Deprecated
	public boolean canConvertToRangeCheck(int targetRow, int targetColumn, int moveRange) {
		// Distance plus the extra movement must fit within the plain convert range.
		int distanceFromMe = WorldMap.getTileDistance(this, targetRow, targetColumn);

		return 	distanceFromMe
				+
				moveRange
				<=
				getCastRangePLAIN(null)
			;
	}

	@Deprecated
	public boolean canConvertToTile(WorldMap map, int targetRow, int targetColumn, int movementRange, Const.EffectDef cast) {
		return  canShootOrConvertToTile(map, targetRow, targetColumn, movementRange, false, true, false, cast);
	}

	/**
	 * Only against an adjacent, valid, non-IS_INATTACKABLE enemy, and only when this unit is
	 * built, enabled and allowed to counter.
	 */
	public boolean canCounterAttack(Unit enemy) {
		if (	isUnderConstruction		)
			return false;
		if (	WorldMap.getUnitDistance(this, enemy) != 1	) {
			return false;
		} else if (	isDisabled()	) {
			return false;
		} else if (	hasSpecUnitAction(ESpecUnitAction.CAN_NOT_COUNTERATTACK)	) {
			return false;
		} else if (	enemy.hasSpecUnitAction
				(ESpecUnitAction.IS_INATTACKABLE)) {
			return false;
		} else if (	isValidTarget(enemy.type)	) {
			return true;
		}
		return false;
	}

	/**
	 * rangeFly above zero, or either fly action.
	 */
	public boolean canFly() {
		return	(	rangeFly > 0
				||
				hasSpecUnitAction(ESpecUnitAction.CAN_FLY)
				||
				hasSpecUnitAction(ESpecUnitAction.CAN_FLY_HIGH)
			)
				?
					true
					:
					false
			;
	}

	public boolean canFlySpace() {
		return rangeFlySpace > 0;
	}

	public boolean canHeal() {
		if (	isUnderConstruction		)
			return false;
		if (	healRate != 0	)
			return true;
		else
			return false;
	}

	public boolean canHealCarriedUnits() {
		if (	isUnderConstruction		)
			return false;
		return canHeal();
	}

	/**
	 * Checks in order: tile on the map with terrain, an action left, a unit there, heal ability, a
	 * healable target (any unit when a heal-slot effect exists, or the first passenger of a
	 * bridge-like carrier), distance within rangeHeal, and same or allied owner.
	 */
	public boolean canHealToTile(WorldMap map, int tileRow, int tileColumn) {
		if (map.isTileInMap(tileRow, tileColumn)==false) {
			return false;
		}
		if (map.getTileTerrain()[tileRow][tileColumn] == null) {
			return false;
		}
		if (	!isRemainingAction()	)
			return false;
		Unit targetUnit = map.getTileUnits()[tileRow][tileColumn];
		if (	targetUnit == null	)
			return false;
		if (	!canHeal()	)
			return false;
		if (	EffectManager.hasWeaponEffect(this, -1)	) {
			//no need to prove healability if this unit healing thru a weapon like spell
		}else if (	canHealUnit(targetUnit)	) {
			//try the main selected tile
		} else if (	targetUnit.canCarry()	) {
			//if the heal fails on the carrier, look for a carried unit
			boolean foundOne = false;
			if (	targetUnit.isCarryingCurrently() && targetUnit.isBridgeLike()	) {
				targetUnit = targetUnit.getFirstCarriedUnitToDamage();
				if (	canHealUnit(targetUnit)	)
					foundOne = true;
			}
			if (	!foundOne	)
				return false;
		} else {
			return false;
		}

		if (	WorldMap.getTileDistance(getSafeRow(), getSafeCol(), tileRow, tileColumn)
				>
				rangeHeal	) {
			return false;
		}

		boolean canHealToTile = true;
		if (	targetUnit.player != player	) {
			if (	player.isAlly(targetUnit.player)	)
				canHealToTile = true;
			else
				canHealToTile = false;
		}

		return canHealToTile;
	}

	public boolean canHealUnit(Unit u) {
		if (	!u.isUnitInjured()	) {
			return false;
		} else if (	!u.canBeHealed(this)	){
			return false;
		}
		return true;
	}

	/**
	 * CAN_LOAD_UNLOAD wins over CAN_NOT_LOAD_UNLOAD. With neither, loading is allowed.
	 */
	public boolean canLoadUnload() {
		if (	hasSpecUnitAction(ESpecUnitAction.CAN_LOAD_UNLOAD)	)
			return true;
		else if (	hasSpecUnitAction(ESpecUnitAction.CAN_NOT_LOAD_UNLOAD)	)
			return false;
		else
			return true;
	}

	public boolean canMend() {
		if (	isUnderConstruction		)
			return false;
		if (	mendRate != 0	)
			return true;
		else
			return false;
	}

	public boolean canMendCarriedUnits() {
		if (	isUnderConstruction		)
			return false;
		return canMend() && getSafeMendRange() == 0/*only menders without range mend the units they carry*/;
	}

	/**
	 * A unit that is not carried may mend. A carried one may only when its carrier lets passengers
	 * mend.
	 */
	public boolean canMendCurrently() {
		if (	!isCarriedCurrently()	)
			return true;
		return carriedBy.canCarriedUnitsMendFromMe();
	}

	/**
	 * Same order as canHealToTile, using mend checks. The distance uses getSafeMendRange, so a
	 * builder with range 0 mends adjacent tiles.
	 */
	public boolean canMendToTile(WorldMap map, int tileRow, int tileColumn) {
		if (map.isTileInMap(tileRow, tileColumn)==false) {
			return false;
		}
		if (map.getTileTerrain()[tileRow][tileColumn] == null) {
			return false;
		}
		if (	!isRemainingAction()	)
			return false;
		if (	!canMendCurrently()	)
			return false;
		Unit targetUnit = map.getTileUnits()[tileRow][tileColumn];
		if (	targetUnit == null	)
			return false;
		if (	!canMend()	)
			return false;
		if (	!targetUnit.isUnitInjured()	)
			return false;
		if (	!targetUnit.canBeMended(this)	)
			return false;
		if (	WorldMap.getTileDistance(this, tileRow, tileColumn)
					>
					getSafeMendRange()	) {
			return false;
		}
		boolean canMendToTile = true;
		if (	targetUnit.player != player	) {
			if (	player.isAlly(targetUnit.player)	)
				canMendToTile = true;
			else
				canMendToTile = false;
		}

		return canMendToTile;
	}

	public boolean canMendToTile(WorldMap map, Unit u) {
		// Aims at the tile of u closest to this unit, which matters for multi-tile targets.
		WorldMap.TileLocation closestTile = map.getTileClosestUnitTile(u, getSafeRow(), getSafeCol());
		return canMendToTile(map, closestTile.row, closestTile.column);
	}

	public boolean canMove() {
		return getMovementRange() > 0;
	}

	/**
	 * Highlight codes 2 and 3 mark reachable tiles. The target tile counts when includeThisTile is
	 * set. With includeIntersects, the four orthogonal neighbours are tried if that failed.
	 */
	public boolean canMoveAdjacentOrToTile(
			int tileRow, int tileColumn, boolean includeIntersects, boolean includeThisTile, boolean isFinishTile
	) {
		boolean canMove =false;
		int[][] highLight = this.map.highlightForUnit(this, 0, isFinishTile, false);

		if (includeThisTile	)
			canMove
				=
				!canMove
					&&
					canMoveToTile(this.map, tileRow, tileColumn, highLight, isFinishTile)
			;
		if (	!canMove &&	includeIntersects	) {
			canMove =		canMove
							||
							(
								canMoveToTile(
										this.map, tileRow + 1, tileColumn, highLight, isFinishTile
								)
								||
								canMoveToTile(
									this.map, tileRow - 1, tileColumn, highLight, isFinishTile
								)
								||
								canMoveToTile(
										this.map, tileRow, tileColumn - 1, highLight, isFinishTile
								)
								||
								canMoveToTile(
										this.map, tileRow, tileColumn + 1, highLight, isFinishTile
								)
							)
					;
		}
		return canMove;
	}

	public boolean canMoveAdjacentOrToTile(
			Unit u, boolean includeIntersects, boolean includeThisTile, boolean isFinishTile
	) {
		return canMoveAdjacentOrToTile(
				u.getSafeRowLATER()
				,
				u.getSafeColLATER()
				,
				includeIntersects
				,
				includeThisTile
				,
				isFinishTile
		);
	}

	/**
	 * True when any tile other than the current one is marked 2 or 3. A null highlight is computed
	 * here.
	 */
	public boolean canMoveSomeWhere(WorldMap map, int[][] highLight, boolean isFinishTile) {
		if (highLight == null) {
			highLight = map.highlightForUnit(this, 0, isFinishTile, false);
		}
		for (int tileRow=0; tileRow<highLight.length; tileRow++) {
			for (int tileColumn=0; tileColumn<highLight[tileRow].length; tileColumn++) {
				int tileHighLightType = highLight[tileRow][tileColumn];
				if (		tileRow != getSafeRow()
						||
						tileColumn != getSafeCol()	) {
					if (		tileHighLightType == 3
							||
							tileHighLightType == 2	) {
						return true;
					}
				}
			}
		}
		return false;
	}

	/**
	 * Tiles outside the map give false. A null highlight is computed here.
	 */
	public boolean canMoveToTile(WorldMap map, int tileRow, int tileColumn, int[][] highLight, boolean isFinishTile) {
		boolean canMove = false;
		if (!map.isTileInMap(tileRow, tileColumn)) {
			return canMove;
		}
		if (highLight == null) {
			highLight = map.highlightForUnit(this, 0, isFinishTile, false);
		}
		int tileHighLightType = highLight[tileRow][tileColumn];
		if (		tileHighLightType == 3
				||
				tileHighLightType == 2
				) {
			canMove = true;
		}

		return canMove;
	}
	
	/**
	 * A multi-tile unit counts as reachable when any of its tiles is.
	 */
	public boolean canMoveToTile(WorldMap map, Unit u, int[][] highlight, boolean isFinishTile) {
		if (	u.isSingleTiled()	) {
			return canMoveToTile(map, u.getSafeRow(), u.getSafeCol(), highlight, isFinishTile);
		} else {
			boolean is = false;
			if (	highlight == null	)
				highlight = map.highlightForUnit(this, 0, isFinishTile, false);
			for (WorldMap.TileLocation tl: u.getUnitTiles()) {
				int tt = highlight[tl.row][tl.column];
				if (	tt == 3
						||	
						tt == 2) {
					is = true;
					break;
				}
			}
			return is;
		}
	}

	public HashSet<Integer> canNotCarryMeGet() {
		return	LoadUnitDefinitions.translateUnitlistRuntimeArray(
				this, canNotCarryMe, trnCanNotCarryMe, "trnCanNotCarryMe", unitTypeName
		);
	}

	public HashSet<Integer> canNotCarryTheseGet() {
		return	LoadUnitDefinitions.translateUnitlistRuntimeArray(
				this, canNotCarryThese, trnCanNotCarryThese, "trnCanNotCarryThese", unitTypeName
		);
	}

	public boolean canOccupyBuildingOrCanTransformToOne() {
		return	(	canOccupyBuilding
				||
				hasSpecUnitAction(ESpecUnitAction.AI_USE_AS_OCCUPIER));
	}

	/**
	 * Returns enemy when visible and null when hidden. Hidden means a non-allied stealth unit more
	 * than one tile away that this unit cannot detect. Detection needs the ability and, when the
	 * sample lists types, the enemy's type among them. Sample units treat no one as an enemy.
	 */
	public Unit canSeeStealthUnit(Unit enemy) {
		boolean thisItSampleUnit = isSampleUnit();
		boolean otherUnitIsEnemy = false;
		if (	!thisItSampleUnit	) {
			otherUnitIsEnemy = enemy != null && enemy.getPlayer() != getPlayer();
			if (	enemy != null
					&&
					enemy.getPlayer() != null
					&&
					getPlayer() != null	) {
				otherUnitIsEnemy = !enemy.getPlayer().isAlly(getPlayer());
			}
		}
		HashSet<Integer> defineDetectedStealthedUnitTypes = UnitSamples.getSample(this.type).detectedStealthUnitsGet();
		boolean canSeeStealthUnits = canSeeStealthUnits();

		boolean visible = (enemy != null)
				?
				(	canSeeStealthUnits
						&&
					(	defineDetectedStealthedUnitTypes == null
							||
							defineDetectedStealthedUnitTypes.contains(enemy.type)
					)	)
				:
					canSeeStealthUnits
		;

		return
				enemy != null
				&&
				otherUnitIsEnemy
				&&
				!visible
				&&
				enemy.isStealthUnit()
				&&
				WorldMap.getUnitDistance(this, enemy) > 1
						?
								null
								:
								enemy
				;
	}

	public boolean canSeeStealthUnits() {
		return	canSeeStealthUnits
				||
				hasSpecUnitAction(ESpecUnitAction.STEALTH_CAN_SEE_STEALTH);
	}

	/**
	 * Units of the same owner are always returned. Others are returned only within sight. Null in
	 * gives null out.
	 */
	public Unit canSeeUnit(Unit enemy) {
		return	enemy != null
				&&
				enemy.getPlayer() != getPlayer()
				&&
				WorldMap.getUnitDistance(this, enemy) > sight
						?
								null
								:
								enemy
				;
	}

	/**
	 * With an enemyUnit, the from arguments are replaced by this unit's (or its mega carrier's)
	 * tile closest to the target for the maximum and farthest for the minimum. Movement adds to
	 * the distance: 3 + 1 must be ≤ rangeAttack and ≥ rangeAttackMin.
	 */
	public boolean canShootFromToRangeCheck(Unit enemyUnit, int fromTileRow, int fromTileColumn, int targetRow, int targetColumn, int movementRange) {
		if (enemyUnit != null) {
			WorldMap.TileLocation enemyClosestTile = getTileClosestUnitTileHandleMegaBuilding(targetRow, targetColumn);
			fromTileRow = enemyClosestTile.row;
			fromTileColumn = enemyClosestTile.column;
		}

		boolean inMaxRange = 	WorldMap.getTileDistance(fromTileRow, fromTileColumn, targetRow, targetColumn)
								+
								movementRange
								<=
								rangeAttack;
		boolean inMinRange = true;
		if (inMaxRange) {
			if (rangeAttackMin > 0) {
				if (enemyUnit != null) {
					WorldMap.TileLocation enemyFarestTile = getTileFarestUnitTileHandleMegaBuilding(targetRow, targetColumn);
					fromTileRow = enemyFarestTile.row;
					fromTileColumn = enemyFarestTile.column;
				}
				inMinRange =	WorldMap.getTileDistance(fromTileRow, fromTileColumn, targetRow, targetColumn)
								+
								movementRange
								>=
								rangeAttackMin;
			}
		}
		return	inMaxRange
				&&
				inMinRange;
	}

	/**
	 * Checks in order: on the map, an action left, status, range unless skipped, carrier
	 * permission. The target is resolved next, then tested for inattackability and validity.
	 * Converts may not aim at carriers. Only non-allied owners pass, and a tall unit on the line
	 * blocks.
	 */
	public boolean canShootOrConvertToTile(WorldMap map, int targetRow, int targetColumn, int movementRange, boolean shoot, boolean fhandleStealth, boolean skipRangeCheck, Const.EffectDef cast) {
		if (map.isTileInMap(targetRow, targetColumn)==false) {
			return false;
		}
		if (	!hasRemainingAction()	)
			return false;
		if (	!canAttackOrCastByStatus() ) {
			return	false;
		}
		if (shoot && !skipRangeCheck && !canShootFromToRangeCheck(this, 0, 0, targetRow, targetColumn, movementRange))
			return false;
		else if (!shoot && !skipRangeCheck && !canConvertToRangeCheck(targetRow, targetColumn, movementRange))
			return false;

		if (isCarriedCurrently() && !carriedBy.isCarrierLetsShoot(this, null)
				)
			return false;	

		Unit targetUnit, carriedTarget;
		targetUnit = map.getTileUnits()[targetRow][targetColumn];
		// Passengers replace the carrier as target when they can be hit. A carrier that hides them
		// yields only non-stealth passengers. A bridge-like one also yields stealth passengers
		// that the shooter's owner sees.
		if (	targetUnit != null && targetUnit.isCarryingCurrently() && targetUnit.isCarriedDamagable(cast)
				) {
			carriedTarget = targetUnit.getFirstCarriedUnitToDamage();
			if (!targetUnit.isBridgeLike()) {
				if (	!carriedTarget.isStealthUnit()	)
					targetUnit = carriedTarget;
			} else if (	!carriedTarget.isStealthUnit() || getPlayer().isStealthUnitVisibleToMe(carriedTarget)	) {
				//on a bridge a visible stealth unit can be targeted too
				targetUnit = carriedTarget;
			}
		}

		if (fhandleStealth) {
			targetUnit = canShootOrConvertToUnitStealthCheck(targetUnit);
		}
		if (	targetUnit == null	) {
			return false;	//nothing there or hidden by stealth
		} else if (	targetUnit.isInattackableNow(cast)
				) {
			return false;
		} else if (	!isValidTarget(targetUnit.type)	) {
			return false;
		} else if (	targetUnit.isCarriedDamagable(cast)
				&&
				!targetUnit.isCarryingCurrently()
				&&
				targetUnit.isInattackable()	) {
			return false;
		} else if (	targetUnit.canCarry()
				&&
				!shoot	) {
			return false;
		}
		if ( targetUnit.player != player	) {
			if ( player.isAlly(targetUnit.player)	)
				return false;
			else if (	!shoot
					&&
					!targetUnit.canBeConverted()	) {
				return false;
			}
			if (	isTargetingBlocked(this.map, getSafeLocation(), this.map.getTileLocation(targetRow, targetColumn))	)
				return false;
			return true;
		}
		return false;
	}

	/**
	 * Hides a stealth enemy that this unit's owner does not see.
	 */
	public Unit canShootOrConvertToUnitStealthCheck(Unit enemy) {
		return	enemy != null
				&&
				enemy.isStealthUnit()
				&&
				!getPlayer().isStealthUnitVisibleToMe(enemy)
						?
								null
								:
								enemy
				;
	}

	public boolean canShootToTile(WorldMap map, int targetRow, int targetColumn, int movementRange) {
		return  canShootOrConvertToTile(map, targetRow, targetColumn, movementRange, true, true, false, null);
	}

	/**
	 * Aims at the hovered unit's tile closest to this unit, with no extra movement.
	 */
	public boolean canShootToTile(WorldMap map, Unit unitHoveredOnTile) {
		WorldMap.TileLocation closestTile = map.getTileClosestUnitTile(unitHoveredOnTile, getSafeRow(), getSafeCol());
		return  canShootOrConvertToTile(map, closestTile.row, closestTile.column, 0, true, true, false, null);
	}

	public boolean canSpyCarrier() {
		return (hasSpecUnitAction(ESpecUnitAction.CAN_SPY_ENEMY_CARRIER)?true:false);
	}

	public boolean canSteal() {
		return (hasSpecUnitAction(ESpecUnitAction.CAN_STEAL_TECH_FROM_TC)?true:false);
	}

	/**
	 * Step status for one tile: -1 forbidden, 2 free, 3 moves into the unit there, 4 passes
	 * through it. direclyTargeted replaces row and column. When the AI acts on a hidden map and
	 * the observer cannot see the tile, 2 is returned without further checks.
	 */
	public int canStepOnTile(WorldMap map, int targetRow, int targetColumn, int moveMode, WorldMap.TileLocation direclyTargeted, boolean fStopEnemy, boolean fInitMove, boolean fAIAct) {
		if ( direclyTargeted != null ) {
			targetRow = direclyTargeted.row;
			targetColumn = direclyTargeted.column;
		}

		if (map.isTileInMap(targetRow, targetColumn)==false) {
			return -1;
		}
		WorldMap.Tile terrainTile = map.getTileTerrain()[targetRow][targetColumn];
		if (terrainTile == null) {
			return -1;
		} else if (fAIAct && !map.isRevealedMap() && !map.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(targetRow, targetColumn)) {
			return 2;
		}

		Unit unitEffectedByTerrain = null;
		// Units on the tile count only with fStopEnemy. Ignored are the unit itself, enemy stealth
		// units the owner cannot see or that are steppable, and IS_STEPPABLE units. For AI moves,
		// stealth units the current player cannot see are ignored too.
		if ( fStopEnemy ) {
			Unit tileObstacles = map.getTileUnits()[targetRow][targetColumn];
			if ( tileObstacles == this ) {
				tileObstacles = null;	//myself doesn't stop me...
			}
			if ( !isSampleUnit() && tileObstacles != null && tileObstacles.isStealthUnit() && !tileObstacles.getPlayer().isAlly(getPlayer())	) {
				if ( !getPlayer().isStealthUnitVisibleToMe(tileObstacles) || tileObstacles.isSteppable() ) {
					tileObstacles = null;
				}
			}
			if ( tileObstacles != null && tileObstacles.hasSpecUnitAction(ESpecUnitAction.IS_STEPPABLE) ) {
				tileObstacles = null;
			}
			if ( !fAIAct || tileObstacles == null || !tileObstacles.isStealthUnit() || map.turnHandler.getCurrentPlayer().isStealthUnitVisibleToMe(tileObstacles)	) {
				unitEffectedByTerrain = tileObstacles;
			}
		}

		// -1: forbidden, 2: allowed, 3: moves into the unit on the tile, 4: passes through the unit on the tile
		int stepStatus = 2;
		// Set from the unit on the tile. It later lets that unit override a failed terrain test.
		boolean bCarrierIgnoresTerrainDrawbacks = false;
		// Sample units treat any occupied tile as forbidden.
		if ( unitEffectedByTerrain != null ) {
			if ( !isSampleUnit() ) {
				// tile drawbacks
				bCarrierIgnoresTerrainDrawbacks = unitEffectedByTerrain.isCarrierRemovesTerrainDrawbacks;
				// Own units, and allied bridge-like ones: in move modes 0 and 1 the unit may enter
				// (3) or pass (4). In other modes the unit there only has to be walkable-through.
				if ( unitEffectedByTerrain.player == player || ( unitEffectedByTerrain.getPlayer().isAlly(getPlayer()) && unitEffectedByTerrain.isBridgeLike() ) ) {
					if ( moveMode == 0 || moveMode == 1 ) {
						if ( unitEffectedByTerrain.canCarryMeAfterMovingIn(this, fInitMove) != null )	{
							stepStatus = 3;
						} else if ( unitEffectedByTerrain.isWalkableThrough() || unitEffectedByTerrain.canThisGoTruMe(this) ) {
							stepStatus = 4;
						} else {
							stepStatus = -1;
						}
					} else {
						if ( !unitEffectedByTerrain.isWalkableThrough() ) {
							stepStatus = -1;
						}
					}
				} else if ( moveMode == 0 && !hasSpecUnitAction(ESpecUnitAction.CAN_GO_TRU_ENEMY_OBJECTS) ) {
					// Mode 0 without CAN_GO_TRU_ENEMY_OBJECTS: allies may be passed. Enemies may
					// be entered only when empty, occupiable and willing to take this occupier,
					// and otherwise passed only through canThisGoTruMe.
					if ( player.isAlly(unitEffectedByTerrain.player) ) {
						stepStatus = 
								(	unitEffectedByTerrain.isWalkableThrough() || unitEffectedByTerrain.canThisGoTruMe(this)	)
								?
										4
										:
											-1
						;
					} else {
						stepStatus =	(	
								(	unitEffectedByTerrain.isWalkableThrough()	)
									&& unitEffectedByTerrain.canCarry() && unitEffectedByTerrain.isOccupiable()
									&& !unitEffectedByTerrain.isCarryingCurrently()
									&&
									canOccupyBuilding
									&&
									unitEffectedByTerrain.canCarryMeAfterMovingIn(this, fInitMove) != null
							)
							?
									3
									:
										(
												unitEffectedByTerrain.canThisGoTruMe(this)
												?
														4
														:
															-1
										)
								;
					}
				} else {
					// Other modes, or with CAN_GO_TRU_ENEMY_OBJECTS: enter an empty occupiable
					// building if possible, otherwise pass through (4).
					stepStatus =	(	
							(	unitEffectedByTerrain.isWalkableThrough()	)
								&& unitEffectedByTerrain.canCarry() && unitEffectedByTerrain.isOccupiable()
								&& !unitEffectedByTerrain.isCarryingCurrently()
								&&
								canOccupyBuilding
								&&
								unitEffectedByTerrain.canCarryMeAfterMovingIn(this, fInitMove) != null
						)
						?
								3
								:
									4
							;
				}
			} else {
				stepStatus = -1;
			}
		}
		// Move mode 3 lets affinity units onto water tiles without the terrain test.
		boolean canEnterTilewithWater = terrainTile.hasTerrainTypeID()
				&&
				hasTerrainAffinity()
				&&
				terrainTile.isTerrainWater()
				&&
				moveMode == 3		
		;
		// Units with terrain affinities are decided by the affinity table. The flag logic below is
		// for units without them.
		if ( hasTerrainAffinity() ) {
			//terrain affinity
			return canStepOnTileTerrainCheck(stepStatus, terrainTile, unitEffectedByTerrain, canEnterTilewithWater);
		}
		//normal logic, for all kinds of terrain
		boolean canEnterTile = 
							(	!terrainTile.isWater()															//is not water
									||
									terrainTile.isLand()												//is land
									||
									canSwim()																//can swim
									||
									canFly()																//can fly
									||
									canWalkWater															//can walk water
									||
									moveMode == 3												//move mode 3 ignores water
							)
								&&
									(	!terrainTile.isHill()											//is not hill
											||
											canWalkHill																//can walk hill
											||
											canFly()															//can fly
									)
								&&
									(	!terrainTile.isWood()											//is not wood tile
											||
											canWalkForest()															//can walk forest
											||
											canFly()															//can fly
									)
								&&
									(	!terrainTile.isClearGround()											//is not ground tile
											||
											terrainTile.isWater()															//is water
											||
											canWalk()																//can walk
											||
											canFly()															//can fly
											||
											canWalkGround														//can walk ground
									)
								&&
									(	!terrainTile.isSpace()											//is not space tile
											||
											canFlySpace()															//can fly space
											||
											canWalkSpace																//can walk space
									)
								&&
									(	!terrainTile.isSpaceAsteroid()											//is not asteroid tile
											||
											canFlyAsteroid															//can fly asteroids
									)
		;
		// A carrier on the tile that removes terrain drawbacks overrides a failed terrain result.
		return 
				(	canEnterTile
						||
						bCarrierIgnoresTerrainDrawbacks	)
						?
								stepStatus
								:
									-1
				;
	}

	/**
	 * Multi-tile units with fStopEnemy check every tile of the footprint anchored at the target.
	 * Any -1 forbids, otherwise the highest status wins, so 2, 2, 3 gives 3. Other cases check one
	 * tile, with fStopEnemy forced to true.
	 */
	public int canStepOnTile(WorldMap map, int targetRow, int targetColumn, int moveMode, boolean fStopEnemy, boolean fInitMove, boolean fAIAct) {
		if ( !isSingleTiled()
				&&
				fStopEnemy
				) {
			WorldMap.TileLocation[] tls = getUnitTilesWithStartTile(targetRow, targetColumn);
			int[] moveStatus = new int[tls.length];
			for (int index=0; index < tls.length; index++) {
				moveStatus[index] = canStepOnTile(map, targetRow, targetColumn, moveMode, tls[index], true, fInitMove, fAIAct);
			}
			int bestCheck = 0;
			for (int index=0; index < moveStatus.length; index++) {
				if (	moveStatus[index] == -1	) {
					return -1;
				}
			}
			for (int index=0; index < moveStatus.length; index++) {
				if (	moveStatus[index] > bestCheck	)		bestCheck = moveStatus[index];
			}
			return bestCheck;
		} else {
			return canStepOnTile( map,  targetRow,  targetColumn, moveMode, null,  true,  fInitMove, fAIAct);
		}
	}

	/**
	 * Can Step On Tile
	 * @param map mission map
	 * @param targetRow targeted row
	 * @param targetColumn targeted column
	 * @param fInitMove initial move
	 * @param fAIAct AI is acting
	 * @return -1 if the tile can not be stepped on, otherwise the step status
	 */
	public int canStepOnTile(WorldMap map, int targetRow, int targetColumn, boolean fInitMove, boolean fAIAct) {
		// Move mode 0, with units on the tile taken into account.
		return canStepOnTile(map, targetRow, targetColumn, 0, true, fInitMove, fAIAct);
	}

	public enum EActionTarget {
		MEND, HEAL, CAST
	}

	/**
	 * @return true if we stand on the carrier's tile or the carrier can carry
	 *         us.
	 */
	public boolean canStepOnTileCarrierCanHoldMe(Unit carrier) {
		/**
		 * Sample units have no real position, so the same tile check only
		 * applies to real units.
		 */
		if ((isSampleUnit() || carrier.isSampleUnit()
				|| carrier.getSafeLocation() != getSafeLocation())
				&& !carrier.canCarryMeNoCapacityChecked(this)) {
			return false;
		}
		return true;
	}

	/**
	 * Whether we can really step on the given tile.
	 * 
	 * @return true if the step check gives 2 or 3.
	 */
	public boolean canStepOnTileReally(WorldMap map, int row, int column,
			boolean doTerrainCheck, boolean doCarrierCheck) {
		// doTerrainCheck goes to fInitMove and doCarrierCheck to fAIAct in the step check.
		int canStepOnTileResult = canStepOnTile(map, row, column, 0, true, doTerrainCheck, doCarrierCheck);
		return canStepOnTileResult == 2 || canStepOnTileResult == 3;
	}

	/**
	 * Applies the terrain check on a step result: -1 if the terrain can't be
	 * stepped, unless the carrier emulates good terrain for us and can hold
	 * us.
	 */
	public int canStepOnTileTerrainCheck(int canStepResult, WorldMap.Tile tile,
			Unit carrier, boolean skipTerrainCheck) {
		// When a carrier on the tile emulates good terrain and could hold this unit, the incoming
		// status stands even if the terrain fails.
		int result = canStepResult;
		if (!skipTerrainCheck && !canStepTileSafe(tile)) {
			result = -1;
		}
		if (carrier != null && carrier.isCarrierEmulatesGoodTerrainForMe(this)
				&& canStepOnTileCarrierCanHoldMe(carrier)) {
			return canStepResult;
		}
		return result;
	}

	public boolean canStepOnTileTerrainCheck(WorldMap.TileLocation location) {
		return canStepOnTileTerrainCheckOnSample(map, location);
	}

	/**
	 * Terrain only check of a tile on the given map.
	 */
	public boolean canStepOnTileTerrainCheckOnSample(WorldMap map,
			WorldMap.TileLocation location) {
		// Starts from status 2, so a result above 1 means the terrain alone allows stepping.
		if (!map.isTileInMap(location.row, location.column)) {
			return false;
		}
		return canStepOnTileTerrainCheck(2,
				map.getTileTerrain()[location.row][location.column], null, false) > 1;
	}

	/**
	 * A modifier of -1 means impassable.
	 */
	public boolean canStepTerrain(int terrainType) {
		return getTerrainMovementModifier(terrainType) > -1;
	}

	/**
	 * A tile without terrain type can't be stepped.
	 */
	public boolean canStepTileSafe(WorldMap.Tile tile) {
		// Needs a terrain type on the tile, affinities on this unit, and a passable modifier.
		return tile.hasTerrainTypeID()
				&& hasTerrainAffinity() && canStepTerrain(tile.terrainTypeID);
	}

	/**
	 * This check is prior to a spawn effect, to determine if we can cast the
	 * spawn: because that is based on whether some unit could be spawned near to
	 * us also
	 * 
	 * @param includingNonInstantCast
	 *            Passed on to the search of the best castable summoning.
	 * @return
	 */
	public boolean canSummon(boolean includingNonInstantCast) {
		// Needs an action left, a castable summoning, and room for the summoned unit within cast
		// range. A carried caster also needs its carrier's permission.
		if (!isRemainingAction()) {
			return false;
		}
		Const.EffectDef bestCastableSummoning = getBestCastableSummoning(includingNonInstantCast);
		/**
		 * There has to be a summoning and place for the spawn around me.
		 */
		boolean canSpawn = bestCastableSummoning != null && hasSpaceNearByToSpawnUnit(bestCastableSummoning);
		/**
		 * If we are carried, the carrier must let us shoot.
		 */
		return (!isCarriedCurrently()
				|| carriedBy.isCarrierLetsShoot(this, bestCastableSummoning))
				&& canSpawn;
	}

	/**
	 * 
	 * @return True if can step on water
	 */
	public boolean canSwim() {
		// Any water affinity counts, even for a unit that also has land affinities.
		return rangeSwim > 0 || hasTerrainAffinityWater(false);
	}

	/**
	 * Can travel on water but not walk nor fly.
	 */
	public boolean canSwimOnly() {
		// Water only: swims, but can neither walk nor fly.
		return canSwim() && !canWalk() && !canFly();
	}

	/**
	 * Whether the given unit can pass through the tile of this unit.
	 * 
	 * @param threatUnit
	 * @return
	 */
	public boolean canThisGoTruMe(Unit threatUnit) {
		// Pass-through when threatUnit flies over this unit (CAN_FLY over a CAN_BE_FLOWN_TRU unit,
		// or CAN_FLY_HIGH over any) and this unit is not IS_INFINITE_TALL_FOR_MOVE, or when this
		// unit is CAN_BE_PASSED_BY_ENEMY.
		return (threatUnit.hasSpecUnitAction(ESpecUnitAction.CAN_FLY) && hasSpecUnitAction(ESpecUnitAction.CAN_BE_FLOWN_TRU)
				|| threatUnit.hasSpecUnitAction(ESpecUnitAction.CAN_FLY_HIGH))
				&& !hasSpecUnitAction(ESpecUnitAction.IS_INFINITE_TALL_FOR_MOVE)
				|| hasSpecUnitAction(ESpecUnitAction.CAN_BE_PASSED_BY_ENEMY);
	}

	/**
	 * Checks if the transformation of the effect can be done here.
	 */
	public boolean canTransformUnitHere(Const.EffectDef def) {
		// The transform is resolved for this unit's owner. Its forced target type, if any, is the
		// one checked.
		Transform transformTo = def.getTransformTo(type, getPlayer());
		if (Defines.isL()) {
			if (transformTo == null) {
				Defines.logv("canTransformUnitHere", "has transform?  no, trn is null");
			} else {
				Defines.logv("canTransformUnitHere",
						"has transform?  yes:" + Tools.logIntArray(transformTo.targetUnitTypes));
			}
		}
		return transformTo != null
				&& canTransformUnitHere(transformTo, def.getForcedTransformUnitType());
	}

	/**
	 * Checks if this unit can transform into the target type where it is now,
	 * regarding its carrier and its carried units.
	 * 
	 * @return
	 */
	public boolean canTransformUnitHere(Transform trn, Integer forceCheckTarget) {
		if (trn == null) {
			throw new RuntimeException(
					"WARNING: (Units.canTransformUnitHere) Transformation effect but no transformation definition given:"
							+ name());
		}
		int tType;
		// A forced target type wins. Otherwise the first target type is checked.
		if (forceCheckTarget != null) {
			tType = forceCheckTarget;
		} else {
			tType = trn.targetUnitTypes[0];
		}
		/**
		 * Can I transform into that unit sample on the place where I am?
		 */
		Unit targetUnitSample = UnitSamples.getSample(tType);
		/**
		 * If not carried, the target type must be able to stand on my tile.
		 */
		if (!isCarriedCurrently()
				&& !map.isTileSteppableByBuildableNoOccupacyCheck(
						getSafeLocation(), tType)) {
			if (Defines.isL()) {
				Defines.logv(
						"applyEffectsByThisSlot",
						"transformation location check fail! : targettype:"
								+ tType);
			}

			return false;
		}
		/**
		 * If we are currently carried and we can't be carried...
		 */
		if (isCarriedCurrently() && !targetUnitSample.canBeCarried) {
			if (Defines.isL()) {
				Defines.logv("applyEffectsByThisSlot", "carrier check fail!");
			}
			return false;
		}

		/**
		 * But if we are carried and the target sample cannot be carried by the
		 * carrier we are here in!
		 */
		if (isCarriedCurrently()
				&& !targetUnitSample.canCarryMeCheck(carriedBy.type)) {
			if (Defines.isL()) {
				Defines.logv("applyEffectsByThisSlot", "carrier check fail 2!");
			}
			return false;
		}
		/**
		 * If we have a carried unit...
		 */
		if (isCarryingCurrently() && !targetUnitSample.canCarry()) {
			return false;
		}
		/**
		 * If we have more than the target can...
		 */
		if (isCarryingCurrently()
				&& targetUnitSample.carryCapacity < getCarriedUnits().size()) {
			return false;
		}
		/**
		 * Every carried unit must be carriable by the target type.
		 */
		if (isCarryingCurrently()) {
			for (Unit cu : getCarriedUnits()) {
				if (!cu.canCarryMeCheck(targetUnitSample.type)) {
					return false;
				}
			}
		}
		/**
		 * We can apply the effect in here!!
		 */
		return true;
	}

	/**
	 * 
	 * @return True if can walk on land
	 */
	public boolean canWalk() {
		// Walking range, and the affinities must not be water-only.
		return rangeWalk > 0 && !hasTerrainAffinityWater(true);
	}

	/**
	 * System effect 108 grants forest walking on top of the flag.
	 */
	public boolean canWalkForest() {
		return canWalkForest
				|| EffectManager.hasSpecSystemEffect(this, 108);
	}

	/**
	 * Commit the carry: you already checked it can be done.
	 * 
	 * @param unit
	 * @param carryWayPoint
	 *            The carried unit gets our waypoint and the load movement cost
	 *            is not subtracted.
	 */
	public void carryMe(Unit unit, boolean carryWayPoint) {
		/**
		 * A mega unit is made singular before it is carried.
		 */
		if (!unit.isSingleTiled()) {
			// A multi-tile passenger is made single-tile before it is loaded.
			map.generateMegaUnitToSingular(unit);
		}
		getCarriedUnits().add(unit);
		unit.carriedBy = this;
		// A carrier that can't move keeps the carried unit on its own tile.
		if (getMovementRange() == 0) {
			unit.setRowColumn(getSafeRow(), getSafeCol());
		} else {
			// -1,-1 marks a passenger whose position comes from its carrier through getSafeRow and
			// getSafeCol.
			unit.setRowColumn(-1, -1);
		}
		// Loading costs the passenger one movement point on IS_LOAD_UNLOAD_COST_MOVEMENT carriers,
		// unless the carrier's waypoint is handed over.
		if (!carryWayPoint
				&& hasSpecUnitAction(ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT)) {
			unit.decRemainingMovement();
		}

		if (carryWayPoint) {
			unit.setWayPoint(wayPoint);
		}

		map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	}

	/**
	 * When we can no more carry a unit.
	 */
	public void carryMeNoMore(Unit carriedUnitToRemove, boolean doNotRemove) {
		/**
		 * The unit may already be gone from the list.
		 */
		if (!doNotRemove) {
			// doNotRemove lets a caller that already took the unit off the list skip the removal.
			// The unlink and the movement cost still happen.
			getCarriedUnits().remove(carriedUnitToRemove);
		}
		carriedUnitToRemove.carriedBy = null;
		/**
		 * Unloading costs movement of the unloaded unit for such carriers.
		 */
		if (hasSpecUnitAction(ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT)) {
			carriedUnitToRemove.decRemainingMovement();
		}
		map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
	}

	/**
	 * A unit that can mend only what it can construct mends only types it is
	 * a builder of.
	 * 
	 * @return
	 */
	public boolean checkCanMendThatType(Unit threatUnit, boolean canMend) {
		// For a mender with CAN_MEND_IT_CAN_CONSTRUCT, this unit's builders must include the
		// mender's type. An empty or null builders set refuses.
		if (canMend
				&& threatUnit != null
				&& threatUnit
						.hasSpecUnitAction(ESpecUnitAction.CAN_MEND_IT_CAN_CONSTRUCT)) {
			if (builders != null && builders.size() > 0) {
				canMend = false;
				for (int i : builders) {
					if (threatUnit.type == i) {
						canMend = true;
						break;
					}
				}
			} else {
				canMend = false;
			}
		}
		return canMend;
	}

	/**
	 * Units with NO_MEND_HEAL_FROM_UNITS can only be mended or healed by their
	 * own carrier.
	 */
	public boolean checkNoMendHealFromUnits(Unit threatUnit, boolean canHeal) {
		// For units with NO_MEND_HEAL_FROM_UNITS, only the unit's own direct carrier may heal or
		// mend it.
		if (threatUnit != null
				&& canHeal
				&& hasSpecUnitAction(ESpecUnitAction.NO_MEND_HEAL_FROM_UNITS)) {
			if (!isCarriedCurrently() || carriedBy != threatUnit) {
				canHeal = false;
			}
		}
		return canHeal;
	}

	/**
	 * Using up the consumable: only the very first matching carried unit in
	 * NORMAL stance is killed.
	 * 
	 * @return
	 */
	public boolean consumeConsumableUnit(ESpecUnitAction ConsumableTypes,
			int amount) {
		// Iterates a copy because the consumed unit is deleted from the map inside the loop. The
		// value is round(costTurn / 2), so costTurn 6 gives 3 and costTurn 5 gives 3.
		for (Unit carriedUnit : getCarriedUnitsClone()) {
			int consumableValue = carriedUnit.getConsumableValue();
			if (carriedUnit.hasSpecUnitAction(ConsumableTypes)
					&& carriedUnit.isStance(EUnitStance.NORMAL)
					&& consumableValue == amount) {
				carriedUnit.killMe();
				map.deleteUnit(carriedUnit, null);
				return true;
			}
		}
		return false;
	}

	/**
	 * This basically also forces a UI update.
	 * 
	 * @param keepNextBuildIfSo
	 *            : If set, the queued next product is kept.
	 */
	public void currentlyBuildingCancel(boolean keepNextBuildIfSo) {
		// keepNextBuildIfSo keeps the queued product. The status refresh needs the map's UI
		// connector.
		currentlyBuilding = null;
		if (!keepNextBuildIfSo) {
			currentlyBuildingNextProduct = null;
		}

		map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);

	}

	/**
	 * Moves the queued next product into the production.
	 * 
	 * @return true if there was a next product
	 */
	public boolean currentlyBuildingNext() {
		// currentlyBuilding must be non-null whenever a next product is queued. With nothing
		// queued, the current order stays. Either way costTurn is refreshed from the sample and
		// the queue emptied.
		boolean stillHasSome = false;
		if (currentlyBuildingNextProduct != null) {
			// We detect changing of production.
			if (currentlyBuilding.getCreateUnitType() != currentlyBuildingNextProduct
					.getCreateUnitType()) {
				EventHandler.eventPlayerProductionChanged(getGame(),
						getPlayer(), currentlyBuildingNextProduct
								.getCreateUnitType());
			}
			currentlyBuilding = currentlyBuildingNextProduct;
			stillHasSome = true;
		}

		if (isProducingCurrently()) {// We refresh the turn cost from the sample
			Unit buildableTemplate = UnitSamples
					.getSample(currentlyBuilding.getCreateUnitType());
			if (buildableTemplate != null) {
				currentlyBuilding.paramToBuildClassInfoGrabber.costTurn = buildableTemplate.costTurn;
			}
		}

		currentlyBuildingNextProduct = null;
		return stillHasSome;
	}

	/**
	 * This sets the current building, which starts production.
	 */
	public void currentlyBuildingSet(ParamToBuild productionOrder,
			boolean doUiUpdate) {
		// Replacing the order keeps the queued next product.
		currentlyBuilding = productionOrder;
		if (doUiUpdate) {
			map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
		}
	}

	/**
	 * Releases the carrier assigned to the carrier call of this unit.
	 */
	public void deassignCalledCarrier() {
		/**
		 * If this is already not assigned, it means its not called and we dont
		 * bother.
		 */
		if (getAiCallCarrier() != null
				&& getAiCallCarrier().assignedCarrier != null) {
			// Clears both ends of the link, so the carrier can be reserved again.
			getAiCallCarrier().assignedCarrier.aiAssignedCarrierForThisUnit = null;
			getAiCallCarrier().assignedCarrier = null;
		}
	}

	/**
	 * Decrease remaining movement by one, this is for the special case of load
	 * unload the carried entities.
	 */
	public void decRemainingMovement() {
		// Uses the raw value, without carrier adjustments, floored at 0.
		int newRem = getRemainingMovementRaw() - 1;
		if (newRem < 0)
			newRem = 0;
		setRemainingMovement(newRem);
	}

	/**
	 * Return value indicates turn processed or not.
	 */
	public boolean decreaseTurnsLeftOnBuild() {
		// Adds one turn of progress while more turns are needed. False when idle, under
		// construction, not a factory or already ready.
		if (!isProducingCurrently() || isUnderConstruction) {
			return false;
		}
		if (!isFactory()) {
			return false;
		}

		if (productionNeedsMoreTurns()) {
			currentlyBuilding.nextTurnsPressed += getFactoryProductionRatePerTurn();
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Processes the given number of turns; returns the result of the last.
	 */
	public boolean decreaseTurnsLeftOnBuild(int nTurns) {
		// Keeps calling past readiness, and those extra calls return false, so the result is that
		// of the last call.
		boolean ret = false;
		for (int i = 0; i < nTurns; i++) {
			ret = decreaseTurnsLeftOnBuild();
		}
		return ret;
	}

	/**
	 * Getter for the detected stealth units, translated to the runtime list.
	 * 
	 * @return
	 */
	public HashSet<Integer> detectedStealthUnitsGet() {
		// Reads the unit's own set, translated from trnDetectedStealthUnits when missing.
		// canSeeStealthUnit calls it on the sample.
		return LoadUnitDefinitions.translateUnitlistRuntimeArray(this,
				detectedStealthUnits, trnDetectedStealthUnits,
				"trnDetectedStealthUnits", unitTypeName);
	}

	/**
	 * With multiple action the fist action instinct action might be followed by
	 * other.
	 */
	public void doInstinctActionsAutomatically() {
		// Units controlled by the AI are skipped. NO_PLAYER_CONTROLLED units run AI tasks up to
		// maxActionCount + 1 times. Others first walk toward the waypoint, then run instinct tasks
		// up to maxActionCount times.
		if (getPlayer().isAiControlled()) {
			return;
		}

		if (hasSpecUnitAction(ESpecUnitAction.NO_PLAYER_CONTROLLED)) {
			int cnt = maxActionCount + 1;
			while ((hasRemainingAction() || getRemainingMovement() > 0)
					&& cnt > 0) {
				Ai.AiTask nextNoPlayerAction = getNoPlayerControlledAction();
				if (Defines.isL()) {
					Defines.loge(
							"DEBUG_AI_TASK",
							"(NoplayerCtR)NoPlayerControlledd action?: null?"
									+ (nextNoPlayerAction == null) + " for unit:"
									+ logMe() + " player:" + getPlayer().name
									+ " cnt:" + cnt);
				}
				cnt--;
				if (nextNoPlayerAction != null) {
					BasicTaskToPost bat = getTaskManager()
							.getBasicTaskToPost(nextNoPlayerAction, this);
					if (Defines.isL()) {
						Defines.loge(
								"DEBUG_AI_TASK CHOSEN:",
								"(NoplayerCtR)task:"
										+ Ai.getTaskTypeName(nextNoPlayerAction
												.getTaskType()) + "unit:" + name()
										+ " basicTaskGot:" + (bat != null));
					}
					if (bat != null) {
						if (Defines.isL()) {
							Defines.loge(
									"DEBUG_AI_TASK EXEC:",
									"(NoplayerCtR)EXECUTING: task:"
											+ Ai.getTaskTypeName(nextNoPlayerAction
													.getTaskType()) + "unit:"
											+ name());
						}
						map.mapUiConnector.basicTaskExecution(bat);
					}
				} else {
					/**
					 * We have found no action, so we stop.
					 */
					cnt = 0;
				}
			}
			return;
		} else {
			/**
			 * First the unit goes on toward its waypoint.
			 */
			goToWayPoint(true);
			int cnt = maxActionCount;
			while (isInstinctAiCanHandleMe() && cnt > 0) {
				Ai.AiTask nextInstinctAction = null;
				boolean wasNextInstinctActionForeseenByInstinct = false;
				// An instinct task is asked for only when actions remain. Otherwise the task stays
				// null and the loop ends.
				if (isRemainingAction()) {
					if (Defines.isL()) {
						Defines.loge(
								"DEBUG_AI_TASK",
								"--------------- INSTINCT ACTION GETTING: for unit:"
										+ logMe() + " ---------------------");
					}
					nextInstinctAction = getInstinctAction();
					wasNextInstinctActionForeseenByInstinct = true;
				}
				if (Defines.isL()) {
					Defines.loge("DEBUG_AI_TASK",
							"Instinct action? null?" + (nextInstinctAction == null)
									+ " for unit:" + logMe());
				}

				cnt--;
				if (nextInstinctAction != null) {
					BasicTaskToPost bat = getTaskManager()
							.getBasicTaskToPost(nextInstinctAction, this);
					if (Defines.isL()) {
						Defines.loge(
								"DEBUG_AI_TASK CHOSEN:",
								"task:"
										+ Ai.getTaskTypeName(nextInstinctAction
												.getTaskType()) + "unit:" + name()
										+ " basicTaskGot:" + (bat != null));
					}
					// An instinct action is only executed for the task types
					// 2, 3, 6, 4 and 5.
					if (bat != null
							&& (!wasNextInstinctActionForeseenByInstinct
									|| bat.getTaskType() == BasicTaskToPost.BASIC_TASK_ATTACK
									|| bat.getTaskType() == BasicTaskToPost.BASIC_TASK_HEAL
									|| bat.getTaskType() == BasicTaskToPost.BASIC_TASK_SPELLCAST
									|| bat.getTaskType() == BasicTaskToPost.BASIC_TASK_MEND || bat
									.getTaskType() == BasicTaskToPost.BASIC_TASK_BUILD_TOWER)) {
						if (Defines.isL()) {
							Defines.loge(
									"DEBUG_AI_TASK EXEC:",
									"EXECUTING: task:"
											+ Ai.getTaskTypeName(nextInstinctAction
													.getTaskType()) + "unit:"
											+ name());
						}
						map.mapUiConnector.basicTaskExecution(bat);
					}
				} else {
					cnt = 0;
				}
			}
			// The carried-but-revealed state lasts only until this automatic turn step.
			this.isCarriedButRevealed = false;
		}
	}

	/**
	 * Sets the type name, display name and descriptive text id together.
	 */
	public void fillTexts(Context context, String resName) {
		unitTypeName = resName;
		name = Tools.getTextFromStringID(unitTypeName, resName);
		descriptiveTextResID = getDescriptiveTXTid(unitTypeName);
	}

	/**
	 * Get the first place around me for building, not on water.
	 * 
	 * @return
	 */
	public WorldMap.TileLocation findBuildablePlaceAroundMe(Unit forBuilding) {
		// Land or space tiles only, adjacent to forBuilding when one is given.
		return findBuildablePlaceAroundMe(forBuilding, false);
	}

	/**
	 * Get the first adjacent tile that is a valid place for building.
	 * 
	 * @param ourBuildableID
	 *            If set, the place must be at distance 1 from this unit.
	 * @param queryCanBuildOnWater
	 *            Allow build on water
	 * @return
	 */
	public WorldMap.TileLocation findBuildablePlaceAroundMe(Unit ourBuildableID,
			boolean queryCanBuildOnWater) {
		// Returns the first adjacent tile that passes findBuildablePlaceAroundMeSub, or null.
		ArrayList<WorldMap.TileLocation> tls = map.getValidAdjacentTiles(this);
		WorldMap.TileLocation ret = null;
		for (WorldMap.TileLocation tl : tls) {
			ret = findBuildablePlaceAroundMeSub(ourBuildableID, tl,
					queryCanBuildOnWater);
			if (ret != null) {
				break;
			}
		}
		return ret;
	}

	/**
	 * Check if the tile is buildable on land, in space or, if allowed, on
	 * water.
	 * 
	 * @param tl
	 * @param ourBuildableID
	 * @param isBuilder
	 * @return the tile, or null if not valid
	 */
	public WorldMap.TileLocation findBuildablePlaceAroundMeSub(Unit ourBuildableID,
			WorldMap.TileLocation tl, boolean isBuilder) {
		// Land and space tiles are accepted. Water is accepted only when the third argument is
		// set. A given unit needs the tile at distance 1 from itself.
		boolean isValidPlace = map.isTileBuildableOnLand(tl.row, tl.column)
				|| map.isTileBuildableOnSpace(tl.row, tl.column)
				|| isBuilder && map.isTileBuildableOnWater(tl.row, tl.column);

		return isValidPlace
				&& (ourBuildableID == null || WorldMap.getTileDistance(
						ourBuildableID, tl.row, tl.column) == 1) ? tl : null;
	}

	/**
	 * Determine the closest factory that belongs to a player.
	 * 
	 * @param player
	 * @param ourUnit
	 *            this unit is not accepted.
	 * @return
	 */
	public Unit findClosestTcOfPlayerToMe(Player player, Unit ourUnit) {
		// Scans the whole map for factories of player other than ourUnit and returns the nearest.
		// Ties keep the first one found in row order. Null when none exists.
		Unit closest = null;
		int minPoint = Integer.MAX_VALUE;
		int nearestRow = -1;
		for (int row = 0; row < map.getTileUnits().length; row++) {
			for (int col = 0; col < map.getTileUnits()[row].length; col++) {
				Unit owner = map.getTileUnits()[row][col];
				if (owner != null && owner.isFactory() && owner.player == player
						&& owner != ourUnit) {
					int dist = WorldMap.getTileDistance(this, row, col);
					if (minPoint > dist) {
						nearestRow = row;
						closest = owner;
						minPoint = dist;
					}

				}
			}
		}
		if (nearestRow >= 0 && closest != null) {
			return closest;
		} else {
			return null;
		}
	}

	/**
	 * Finds a random nearby position around ourself where a unit can go.
	 * 
	 * @param forCarrySlot
	 *            : Passed on to the step check.
	 * @return
	 */
	public WorldMap.TileLocation findSteppablePlaceAroundMe(Unit unitToCreate,
			boolean forCarrySlot) {
		// Picks at random among adjacent tiles where unitToCreate gets status 2 or 3. Null when
		// there are none.
		ArrayList<WorldMap.TileLocation> tls = map.getValidAdjacentTiles(this);
		ArrayList<WorldMap.TileLocation> nms = new ArrayList<WorldMap.TileLocation>();
		for (WorldMap.TileLocation tl : tls) {
			boolean canStepOnTileReally = unitToCreate.canStepOnTileReally(map,
					tl.row, tl.column, forCarrySlot, false);
			if (canStepOnTileReally) {
				nms.add(tl);
			}
		}
		return nms.size() > 0 ? WorldMap.getRandomTileLocation(nms) : null;
	}

	/**
	 * Finds this unit or a unit carried at any level with the given action.
	 * 
	 * @param threatPlayer
	 * @param action
	 * @param noConsumable
	 * @return
	 */
	public Unit findUnitMultilevel(Player threatPlayer,
			ESpecUnitAction action, boolean noConsumable) {
		// Depth-first search: this unit, then each passenger's tree in order. noConsumable also
		// requires an action left.
		if (getPlayer() == threatPlayer && hasSpecUnitAction(action)
				&& (!noConsumable || hasRemainingAction())) {
			return this;
		} else if (isCarryingCurrently()) {
			for (Unit cu : carriedUnits) {
				Unit res = cu.findUnitMultilevel(threatPlayer, action, noConsumable);
				if (res != null) {
					return res;
				}
			}
		}
		return null;
	}

	/**
	 * The target of an action on this unit, without an effect.
	 * 
	 * @return
	 */
	public Unit getActionTarget(EActionTarget actionType,
			Unit consumingUnitOrEffect) {
		// Same as the three-argument form with no effect.
		return getActionTarget(actionType, null, consumingUnitOrEffect);
	}

	/**
	 * The target of an action on this unit: this unit or one it carries.
	 * 
	 * @param actionType
	 * @param effectUsed
	 * @param targetableUnit
	 * @return
	 */
	public Unit getActionTarget(EActionTarget actionType, Const.EffectDef effectUsed,
			Unit targetableUnit) {
		// Heals and mends go to this unit when it needs them and may take them. Otherwise a
		// bridge-like carrier yields its first passenger, and a carrier whose passengers can be
		// hit lets getActionTargetInCarrier choose.
		if (actionType == EActionTarget.HEAL && isUnitInjured()
				&& canBeHealed(targetableUnit)) {
			return this;
		} else if (actionType == EActionTarget.MEND && isUnitInjured()
				&& canBeMended(targetableUnit)) {
			return this;
		}

		boolean carriesMulti = (this.canCarry() && isCarryingCurrently());
		if (carriesMulti && isBridgeLike()) {
			Unit firstBrdgedUnit = getFirstCarriedUnitToDamage();
			return firstBrdgedUnit;
		} else if (carriesMulti && isCarriedDamagable(effectUsed)) {
			return getActionTargetInCarrier(effectUsed, targetableUnit, this);
		} else {
			return this;
		}
	}

	/**
	 * Selects the carried unit to affect, if the effect can target it, else
	 * atUnit.
	 * 
	 * @param damageEffect
	 * @param effectTarget
	 * @return
	 */
	public Unit getActionTargetInCarrier(Const.EffectDef damageEffect,
			Unit effectTarget, Unit atUnit) {
		// A passenger is chosen with CAN_TARGET_TC_FIRST_TARGETABLE (the first the effect applies
		// to), or with CAN_TARGET_TC_FIRST when that passenger is also the first one. Otherwise
		// atUnit.
		Unit selectedTarget = atUnit;
		Unit top = getFirstCarriedUnitToDamage();
		Unit aUniT2 = getFirstCarriedUnitToAffect(damageEffect,
				effectTarget, false);
		if ((aUniT2 != null && damageEffect
				.hasSpec(Const.ESpec.CAN_TARGET_TC_FIRST_TARGETABLE))
				|| (aUniT2 != null
						&& damageEffect.hasSpec(Const.ESpec.CAN_TARGET_TC_FIRST) && top == aUniT2)) {
			selectedTarget = aUniT2;
		}
		return selectedTarget;
	}

	public CallCarrier getAiCallCarrier() {
		return aiCallCarrier;
	}

	public Ai.AiTask getAiTask() {
		return aiTask;
	}

	public float getAiTaskScore() {
		return aiTaskScore;
	}

	/**
	 * Weaponlike capabilities.
	 * 
	 * @return
	 */
	public ArrayList<EffectAffect> getAttachedEffects() {
		return weaponEffectAffects;
	}

	public ArrayList<EffectAffect> getAttachedEffectsClone() {
		return getWeaponEffectsListClone();
	}

	public void clearAiTask() {
		aiTask = null;
	}

    /**
     * Takes this type's counter list (water or ground), keeps what the factory can produce now,
     * filters it through AiProduction as the difficulty allows, and picks at random. With nothing
     * left, returns the default production or -1.
     */
    public int getBestAgainstMeForProduction(Defines.EController controller, boolean isAttackerWater, Unit factory, boolean useDefaultIfEmpty) {
        Unit sample = UnitSamples.getSample(type);
        ArrayList<Integer> bestUnits = new ArrayList<>();
        if (isAttackerWater) {
            if (sample.bestAgainstMeWaterGet() != null && sample.bestAgainstMeWaterGet().size() > 0)
                bestUnits.addAll(sample.bestAgainstMeWaterGet());
        } else if (sample.bestAgainstMeGroundGet() != null && sample.bestAgainstMeGroundGet().size() > 0)
            bestUnits.addAll(sample.bestAgainstMeGroundGet());

        boolean useUpgradeUnits = AiDifficultyManager.hasAbility(controller, AiDifficulty.EAblility.USE_UPGRADE_UNITS);
        HashSet<Integer> playerProducableUnitTypes = factory.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
        ArrayList<Integer> fromBestAvailable = Tools.filterArrayListByArrayList(bestUnits, playerProducableUnitTypes);
        AiProduction.removeTojasAndUpgradeUnits(fromBestAvailable, !useUpgradeUnits);
        AiProduction.removeMapRestrictedUnits(fromBestAvailable, factory);

        if (fromBestAvailable.size() > 0) {
            return getRandomFromList(fromBestAvailable); //Primary through fixed best units
        } else if (useDefaultIfEmpty) {
            return AiProduction.getDefaultProduction(factory);
        }
        return -1;
    }

    /**
     * First spell in slot order that is a summon, AI-castable, usable by instinct if asked, off
     * cooldown, and with its requirements met.
     */
    public Const.EffectDef getBestCastableSummoning(boolean withInstinctFlag) {
        SparseArrayToGson<int[]> effectOptions = UnitSamples.getSample(type).weaponEffectOptions;
        if (effectOptions != null) {
            int[] castableSummonEffects = effectOptions.get(-3);
            for (int summonID : castableSummonEffects) {
                Const.EffectDef def = Const.effectDefs.get(summonID);
                if (!def.isSummon() || def.hasSpec(Const.ESpec.NO_AI_CAST) || (withInstinctFlag && !def.isInstinctAiCanUseMe()) || isEffectInCooldown(def.effectDefID) || !def.hasRequirements(getPlayer())) {
                    continue;
                }
                return def;
            }
        }
        return null;
    }

    /**
     * Returns the first spell rated worthy (1) on the target, otherwise the first rated 0,
     * otherwise null. An AI_USE_AS_OCCUPIER caster skips transforms whose result could not reach a
     * non-allied occupiable unit within its walk range + 1.
     */
    public Integer getBestSpellOnUnit(Unit targetUnit, boolean requireFriendly, boolean withInstinctFlag) {
        Unit sample = UnitSamples.getSample(type);
        if (hasRemainingAction() && sample.weaponEffectOptions != null) {
            int[] castableSpells = sortWeaponOptionsForSpellsAndUseCache(sample.weaponEffectOptions.get(-3));
            Integer possibleEffect = null;
            for (int effectID : castableSpells) {
                Const.EffectDef effectDef = Const.effectDefs.get(effectID);
                // An occupier summon is only worth it when a non-allied occupiable unit is within reach
                boolean isOccupierTargetReachable = true;
                if (hasSpecUnitAction(ESpecUnitAction.AI_USE_AS_OCCUPIER)) {
                    int unitTypeID = getUnitTypeToUseAsOccupier(effectDef);
                    if (unitTypeID > 0) {
                        Unit summonedUnit = UnitSamples.getSample(unitTypeID);
                        if (map.getTilesInRange(this, summonedUnit.rangeWalk + 1).stream().noneMatch(loc -> {
                            Unit tileUnit = map.getTileUnit(loc);
                            return tileUnit != null && tileUnit.isOccupiable() && !tileUnit.getPlayer().isAlly(this.getPlayer());
                        })) {
                            isOccupierTargetReachable = false;
                        }
                    }
                }

                if (!isEffectInCooldown(effectDef.effectDefID) && !effectDef.hasSpec(Const.ESpec.NO_AI_CAST) &&
                        (!withInstinctFlag || effectDef.isInstinctAiCanUseMe()) && isOccupierTargetReachable &&
                        EffectManager.canEffectToUnit(this, targetUnit, effectDef, -3, true)) {
                    int isWorthy = EffectManager.isEffectWorthyOnUnit(targetUnit, effectDef, this);
                    if (isWorthy == 1) {
                        if (Defines.isL()) Defines.loge("DEBUG_AI_TASK", "selecting best to cast: " + effectDef.getName());
                        return effectID;
                    } else if (isWorthy == 0 && possibleEffect == null) {
                        possibleEffect = effectID;
                    }
                }
            }
            return possibleEffect;
        }
        return null;
    }

    /**
     * Largest footprint among the carriers up the chain. Ties keep the lower carrier. Null when
     * not carried.
     */
    public Unit getBiggestCarrier() {
        if (!isCarriedCurrently()) return null;
        int currentInterestingCarrierSize = 0;
        Unit interestingCarrier = this, iteratedUnit = this;
        while (iteratedUnit.isCarriedCurrently()) {
            iteratedUnit = iteratedUnit.carriedBy;
            if (currentInterestingCarrierSize < iteratedUnit.unitSizeCol * iteratedUnit.unitSizeRow) {
                interestingCarrier = iteratedUnit;
                currentInterestingCarrierSize = iteratedUnit.unitSizeCol * iteratedUnit.unitSizeRow;
            }
        }
        return interestingCarrier;
    }

    /**
     * Reads the sample's bonus table. Null when no table or no entry exists.
     */
    public Unit.BonusValues getBonusAgainst(int unitTypeID) {
        SparseArrayToGson<Unit.BonusValues> bonusAgainstMappedGet = haveBonusAgainstMappedGet();
        if (bonusAgainstMappedGet != null) return bonusAgainstMappedGet.get(unitTypeID);
        return null;
    }

    public float getBonusMendingNormalized() {
        return getBonusNormalized(bonusMending);
    }

    public float getBonusMendingWhenConstructingNormalized() {
        return getBonusNormalized(bonusMendingWhenConstructing);
    }

    /**
     * Turns a multiplier into bonus form: 1.5 gives 0.5 and 0 stays 0.
     */
    public float getBonusNormalized(float bonusValue) {
        if (bonusValue != 0) return bonusValue - 1;
        return bonusValue;
    }

    /**
     * Carried healers other than excludingUnit, taken from a copy of the list.
     */
    public ArrayList<Unit> getCarriedHealerUnits(Unit excludingUnit) {
        ArrayList<Unit> carriedUnits = getCarriedUnitsClone();
        ArrayList<Unit> carriedHealerUnits = new ArrayList<>();
        for (Unit carriedUnit : carriedUnits) {
            if (carriedUnit.canHeal() && (excludingUnit == null || carriedUnit != excludingUnit))
                carriedHealerUnits.add(carriedUnit);
        }
        return carriedHealerUnits;
    }

    public ArrayList<Unit> getCarriedMenderUnits(Unit excludingUnit) {
        ArrayList<Unit> carriedUnits = getCarriedUnitsClone();
        ArrayList<Unit> carriedMenderUnits = new ArrayList<>();
        for (Unit carriedUnit : carriedUnits) {
            if (carriedUnit.canMend() && (excludingUnit == null || carriedUnit != excludingUnit))
                carriedMenderUnits.add(carriedUnit);
        }
        return carriedMenderUnits;
    }

    /**
     * Creates the list on first use, so this getter never returns null.
     */
    public ArrayList<Unit> getCarriedUnits() {
        if (carriedUnits == null) carriedUnits = new ArrayList<>();
        return carriedUnits;
    }

    public ArrayList<Unit> getCarriedUnitsClone() {
        return (ArrayList<Unit>) getCarriedUnits().clone();
    }

    public ArrayList<Unit> getCarriedUnitsForReading() {
        return (ArrayList<Unit>) getCarriedUnits().clone();
    }

    /**
     * Passengers at every depth: the direct ones first, then each carrying passenger's own tree.
     */
    public ArrayList<Unit> getCarriedUnitsHierarchical() {
        ArrayList<Unit> manyCarriedUnits = new ArrayList<>();
        if (!canCarry() || !isCarryingCurrently()) return manyCarriedUnits;
        manyCarriedUnits.addAll(getCarriedUnits());
        for (Unit carriedUnit : getCarriedUnits()) {
            if (carriedUnit.canCarry() && carriedUnit.isCarryingCurrently()) {
                manyCarriedUnits.addAll(carriedUnit.getCarriedUnitsHierarchical());
            }
        }
        return manyCarriedUnits;
    }

    /**
     * Walks up the chain and returns the first carrier that fits the type. Null when none does.
     */
    public Unit getCarrier(ECarrierType carrierType) {
        Unit carrierUnit = null;
        Unit iteratedUnit = this;
        while (iteratedUnit.isCarriedCurrently() && carrierUnit == null) {
            if (iteratedUnit.isUnitFitsCarrierType(iteratedUnit.carriedBy, carrierType))
                carrierUnit = iteratedUnit.carriedBy;
            iteratedUnit = iteratedUnit.carriedBy;
        }
        return carrierUnit;
    }

    /**
     * Innermost carrier first, topmost last.
     */
    public ArrayList<Unit> getCarriers() {
        ArrayList<Unit> carriers = new ArrayList<>();
        if (!isCarriedCurrently()) return carriers;
        Unit carrier = this;
        while (carrier.isCarriedCurrently()) {
            carriers.add(carrier.carriedBy);
            carrier = carrier.carriedBy;
        }
        return carriers;
    }

    /**
     * convertRange, replaced by 0 for absolute-range effects or by rangeAttack, plus the effect's
     * own modifier.
     */
    public int getCastRange(Const.EffectDef effect) {
        int originalRange = convertRange;
        if (effect.hasSpec(Const.ESpec.IS_EFFECT_RANGE_ABSOLUTE))
            originalRange = 0;
        else if (effect.hasSpec(Const.ESpec.IS_EFFECT_RANGE_IS_RANGE_ATTACK))
            originalRange = rangeAttack;
        return originalRange + effect.castRangeModifier;
    }

    public int getCastRangePLAIN(Const.EffectDef effect) {
        return convertRange;
    }

    /**
     * On a miss, moves the hit to an adjacent tile. Each step a coin flip may stop the walk, so
     * tile 0 has half the chance, tile 1 a quarter, and the last tile takes what is left.
     */
    public WorldMap.TileLocation getCenterOfAttackBasedOnAccuracy(Unit attackerUnit, WorldMap.TileLocation defaultLocation) {
        float accuracyPercent = getProbabilityOfAttack(attackerUnit);
        double accuracyRnd = attackerUnit.nextRandomGet(accuracyPercent);
        if (Defines.isL()) Defines.logv("applyDamageNeighbouring", "Accuracy calc: rnd:" + accuracyRnd + " prob:" + accuracyPercent);
        if (accuracyRnd > accuracyPercent) {
            // Switching location with adjacent
            ArrayList<WorldMap.TileLocation> adjacentLocations = map.getValidAdjacentTiles(defaultLocation.row, defaultLocation.column);
            int goodLuckFactor=0;
            for (; goodLuckFactor < adjacentLocations.size(); goodLuckFactor++) {
                if (Math.random() > .5d) // 50%
                    break;
            }
            WorldMap.TileLocation newLocation = adjacentLocations.get(goodLuckFactor >= adjacentLocations.size() ? adjacentLocations.size()-1 : goodLuckFactor);
            if (Defines.isL()) Defines.logv("applyDamageNeighbouring", "Accuracy changed location: "+defaultLocation.row+"/"+defaultLocation.column+" to:"+newLocation.row+"/"+newLocation.column);
            return newLocation;
        }
        return defaultLocation;
    }

    /**
     * convertPossibility plus the effect's chancePercent.
     */
    public float getChancePercentSum(Const.EffectDef effectDef) {
        return convertPossibility + effectDef.chancePercent;
    }

    /**
     * Share of hpMax reached, so 30 of 60 is 0.5.
     */
    public float getConstructionPercent() {
        return hp / hpMax;
    }

    /**
     * round(costTurn / 2): costTurn 5 gives 3.
     */
    public int getConsumableValue() {
        return Math.round(costTurn / 2.0F);
    }

    /**
     * Sum of the resistances of this unit and all its passengers, so 0.2 + 0.3 gives 0.5. If any
     * of them is IS_INCONVERTIBLE, the result is 1.
     */
    public float getConvertResistanceWithCarrieds() {
        float resistanceSummary = convertResistance;
        boolean cantBeConverted = hasSpecUnitAction(ESpecUnitAction.IS_INCONVERTIBLE);
        if (!cantBeConverted && isCarryingCurrently()) {
            ArrayList<Unit> hierarchicalCarrieds = getCarriedUnitsHierarchical();
            for (Unit carriedUnit : hierarchicalCarrieds) {
                resistanceSummary += carriedUnit.convertResistance;
                if (carriedUnit.hasSpecUnitAction(ESpecUnitAction.IS_INCONVERTIBLE)) {
                    cantBeConverted = true;
                }
            }
        }
        return cantBeConverted ? 1f : resistanceSummary;
    }

    /**
     * The change applyHp would make after clamping: below 0 gives -hp, above hpMax gives hpMax -
     * hp.
     */
    public float getEffectiveHpChange(float healValue) {
        return healValue < 0f ? hp * -1f : healValue > hpMax ? hpMax - hp : healValue - hp;
    }

    /**
     * Expands each emulated terrain group into its member terrain ids.
     */
    public ArrayList<Integer> getEmulatesTerrainsUngrouped() {
        ArrayList<Integer> emTerrainsUngrouped = new ArrayList<>();
        if (emulatesTerrains != null)
            for (int terrainTypeID : emulatesTerrains) {
                emTerrainsUngrouped.addAll(Const.terrainTypes.get(terrainTypeID).getUnpackedList());
            }
        return emTerrainsUngrouped;
    }

    /**
     * Types from the sample's buildable set that pass isFactoryCanBuildUnitType now, tech check
     * included. Cached until removeUnitLevelCaches runs.
     */
    public ArrayList<Integer> getFactoryBuildableUnitTypes() {
        if (getFactoryBuildableUnitTypesCache != null) return getFactoryBuildableUnitTypesCache;
        HashSet<Integer> myBuildables = UnitSamples.getSample(type).unitCanBuildTheseTypes;
        ArrayList<Integer> factoryBuildableUnitTypes = new ArrayList<>();
        if (myBuildables != null) {
            for (Integer buildable : myBuildables) {
                if (isFactoryCanBuildUnitType(buildable))
                    factoryBuildableUnitTypes.add(buildable);
            }
        }
        getFactoryBuildableUnitTypesCache = factoryBuildableUnitTypes;
        return getFactoryBuildableUnitTypesCache;
    }

    /**
     * First passenger the effect of casterUnit applies to. Null when there is none.
     */
    public Unit getFirstCarriedUnitToAffect(Const.EffectDef efectDef, Unit casterUnit, boolean levelOnSameHeightMatters) {
        Unit iteratedCarried = null;
        ArrayList<Unit> carriedUnitsClone = this.getCarriedUnitsForReading();
        for (Unit carriedUnit : carriedUnitsClone) {
            if (EffectManager.isEffectOfCasterApplicableOnMe(carriedUnit, efectDef, casterUnit, levelOnSameHeightMatters, false)) {
                iteratedCarried = carriedUnit;
                break;
            }
        }
        return iteratedCarried;
    }

    /**
     * The first passenger, or this unit when empty and attackable, otherwise null.
     */
    public Unit getFirstCarriedUnitToDamage() {
        Unit firstCarried = null;
        Iterator<Unit> unitIterator = this.getCarriedUnitsForReading().iterator();
        if (unitIterator.hasNext()) {
            firstCarried = unitIterator.next();
        } else if (!this.isInattackable()) {
            firstCarried = this;
        }
        return firstCarried;
    }

    public Game getGame() {
        return map.mapUiConnector.getGame();
    }

    public float getHpPercent() {
        return hpMaxPercent;
    }

    /**
     * hp as a rounded percent: 33 of 40 gives 83. Returns 0 when hpMax is 0 or less.
     */
    public int getHpPercentStatus() {
        final int hp100percent = 100;
        if (hpMax > 0) return Math.round((hp100percent * hp) / hpMax);
        return 0;
    }

    public int getId() {
        return id;
    }

    public Ai.AiTask getInstinctAction() {
        return map.ai.generateTaskForUnit(player, map.game, map, this, true);
    }

    /**
     * Largest cast range among the spells that are usable now.
     */
    public int getMaxSpellRange(Boolean withInstinct) {
        int maxRange = 0;
        Unit sample = UnitSamples.getSample(type);
        if (sample.weaponEffectOptions != null) {
            int[] castableSpells = sortWeaponOptionsForSpellsAndUseCache(sample.weaponEffectOptions.get(-3));
            for (int sampleSpellOption : castableSpells) {
                Const.EffectDef effectDef = Const.effectDefs.get(sampleSpellOption);
                if (effectDef == null) {
                    int[] b = sample.weaponEffectOptions.get(-3);
                    continue;
                }
                if (EffectManager.isEffectInCooldown(this, effectDef.effectDefID) ||
                        effectDef.hasSpec(Const.ESpec.NO_AI_CAST) || (withInstinct && !effectDef.isInstinctAiCanUseMe()))
                    continue;
                int castRange = getCastRange(effectDef);
                if (maxRange < castRange) maxRange = castRange;
            }
        }
        return maxRange;
    }

    /**
     * The multi-tile carrier this unit sits in, or the unit itself.
     */
    public Unit getMegaBuildingIAmIn() {
        return isCarriedCurrently() && !carriedBy.isSingleTiled() ? carriedBy : this;
    }

    /**
     * Largest of the four ranges, never below 0.
     */
    public int getMovementRange() {
        int maxRange = rangeFly > rangeSwim ? rangeFly : rangeSwim;
        maxRange = maxRange > rangeWalk ? maxRange : rangeWalk;
        maxRange = maxRange > rangeFlySpace ? maxRange : rangeFlySpace;
        return maxRange < 0 ? 0 : maxRange;
    }

    /**
     * Absolute id of the water body under the unit's position.
     */
    public int getMyLakeID() {
        return Math.abs(map.getTileWaters()[getSafeRow()][getSafeCol()]);
    }

    /**
     * Absolute id of the land area under the unit's position.
     */
    public int getMyLandID() {
        return Math.abs(map.tileLands[getSafeRow()][getSafeCol()]);
    }

    public Ai.AiTask getNoPlayerControlledAction() {
        return hasSpecUnitAction(ESpecUnitAction.NO_PLAYER_CONTROLLED) ?
                map.ai.generateTaskForUnit(player, map.game, map, this, false) : null;
    }

    public Player getPlayer() {
        return player;
    }

    public int getPlayerIndex() {
        return playerIndex;
    }

    public float getPowerRangePenaltyPercent() {
        return getPowerRangePenaltyPercent(powerRangePenaltyPercent);
    }

    /**
     * The factory's buildables minus IS_TOJAS types and techs already being researched in another
     * factory of the owner. A fresh set is returned each time.
     */
    public HashSet<Integer> getProducableUnitTypesFilteredByRunningTechsAndEasterEggs() {
        ArrayList<Integer> factoryBuildables = getFactoryBuildableUnitTypes();
        HashSet<Integer> filteredUnitTypes = null;
        ArrayList<Unit> playerUnits = map.getAllPlayerUnits(this.getPlayer(), WorldMap.LIST_FACTORY);
        for (Integer factoryBuildable : factoryBuildables) {
            boolean isTechnology = isTechnology(factoryBuildable);
            if (isTechnology || hasSpecUnitAction(factoryBuildable, ESpecUnitAction.IS_TOJAS)) {
                if (filteredUnitTypes == null) filteredUnitTypes = new HashSet<>(factoryBuildables);
                if (isTechnology && isTechAlreadyRunningInOtherFactory(factoryBuildable, playerUnits) || hasSpecUnitAction(factoryBuildable, ESpecUnitAction.IS_TOJAS)) {
                    if (!filteredUnitTypes.remove(factoryBuildable))
                        throw new RuntimeException("Wrong removing from array, notfound");
                }
            }
        }
        return filteredUnitTypes != null ? filteredUnitTypes : new HashSet<>(factoryBuildables);
    }

    public int getRace() {
        return getPlayer().raceOfPlayer;
    }

    /**
     * A value of 30 gives true about 30% of the time, since Math.random() × 99 < 30.
     */
    public boolean getRandomIsWaterToBeManufactured(Integer percentValue) {
        if (percentValue == null) percentValue = infoFactoryAffinityToWaterUnits;
        return Math.random() * 99 < percentValue;
    }

    /**
     * Names in trnRelated that do not translate are logged and left out.
     */
    public ArrayList<Integer> getRelateds() {
        ArrayList<Integer> relatedIds = new ArrayList<>();
        if (hasRelateds()) for (String relatedName : trnRelated) {
            int relatedId = FileHandling.translateUnitTypeNameToId(relatedName);
            if (relatedId != -1)
                relatedIds.add(relatedId);
            else
                Defines.loge("Wrong type", "wrong type added as related:" + relatedName);
        }
        return relatedIds;
    }

    public int getRemainingActionCount() {
        return remainingActionCount;
    }

    public int getRemainingMovement() {
        return getRemainingMovement(true);
    }

    /**
     * 0 when moving costs an action and none is left, or costs all actions and one is used. A
     * carried unit gets 0 when its biggest carrier forbids loading, and one less when a carrier
     * charges for unloading and the check is on.
     */
    public int getRemainingMovement(boolean checkCarriersMovementSpec) {
        if (!hasRemainingAction() && hasSpecUnitAction(ESpecUnitAction.IS_MOVEMENT_COSTS_ACTION)) {
            return 0;
        }
        if (!hasRemainingActionAll() && hasSpecUnitAction(ESpecUnitAction.IS_MOVEMENT_COSTS_ALL_ACTION)) {
            return 0;
        }
        if (isCarriedCurrently()) {
            int remainingMovement = this.remainingMovement;
            Unit biggestCarrier = getBiggestCarrier();
            if (biggestCarrier != null) {
                if (!biggestCarrier.canLoadUnload()) return 0;
            }
            if (checkCarriersMovementSpec && carriedBy.hasSpecUnitActionInAnyCarrier(ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT)) {
                remainingMovement--;
                if (remainingMovement < 0) remainingMovement = 0;
            }
            return remainingMovement;
        }
        return remainingMovement;
    }

    public int getRemainingMovementRaw() {
        return remainingMovement;
    }

    /**
     * A carried unit reports its topmost carrier's column by recursion. A carrier loop overflows
     * the stack and is rethrown with details.
     */
    public int getSafeCol() {
        try {
            int safeCol = column;
            if (isCarriedCurrently()) safeCol = carriedBy.getSafeCol();
            return safeCol;
        } catch (StackOverflowError ex) {
            throw new RuntimeException("StackOverflowError on getsafecol: row" + row + " col:" + column + " type:" + type + "/" + unitTypeName);
        }

    }

    public int getSafeColLATER() {
        return getSafeCol();
    }

    public WorldMap.TileLocation getSafeLocation() {
        return map.getTileLocation(getSafeRow(), getSafeCol());
    }

    public enum EUnitArmyType {
        SIEGE,
        ARMY,
        CARRIER,
        MENDER,
        HEALER
    }


    /**
     * Mending ranks over healing, and healing over carrying. The default is ARMY.
     */
    public EUnitArmyType getUnitArmyClass() {
        EUnitArmyType rc = EUnitArmyType.ARMY;

        if (canMend()) {
            rc = EUnitArmyType.MENDER;
        } else if (canHeal()) {
            rc = EUnitArmyType.HEALER;
        } else if (this.canCarry() && this.getMovementRange()> 0) {
            rc = EUnitArmyType.CARRIER;
        }

        return rc;
    }


    /**
     * Target type of the first transform spell whose target is above 0, only while the unit has an
     * action. Otherwise 0.
     */
    public int getUnitTypeToUseAsOccupier() {
        int rc = 0;

        Unit sample = UnitSamples.getSample(type);

        if (this.hasRemainingAction()) {
            if (sample.weaponEffectOptions != null) {

                int[] k = sample.weaponEffectOptions.get(-3);

                for (int effectDefIndex : k) {

                    Const.EffectDef effectDef = Const.effectDefs.get(effectDefIndex);

                    if (effectDef.isTransform()) {
                        int ut = getUnitTypeToUseAsOccupier(effectDef);

                        if (ut > 0) {
                            rc = ut;
                            break;
                        }
                    }

                }

            }
        }

        return rc;
    }



    /**
     * Same rule as getSafeCol, applied to the row.
     */
    public int getSafeRow() {
        try {
            return isCarriedCurrently() ? carriedBy.getSafeRow() : row;
        } catch (StackOverflowError e)  {
            throw new RuntimeException("StackOverflowError on getsaferow: row" + row + " col:" + column + " type:" + type + "/" + unitTypeName);
        }
    }


    public int getSafeRowLATER() {

        return  getSafeRow();

    }

    /**
     * Builders that are not town centres and have no mend range get 1, so they mend adjacent
     * tiles.
     */
    @Deprecated
    public int getSafeMendRange() {
        int rangeMend = this.rangeMend;
        return canBuild() && !isTC() && rangeMend == 0 ? 1 : rangeMend;
    }


    public TaskManager getTaskManager() {

        if (taskManager == null) { //transient, so null after deserialization
            taskManager = new TaskManager();
        }
        return taskManager;
    }

    public WorldMap.TileLocation[] getUnitTiles() {

        if (unitTiles == null) {
            initUnitTiles();
        }

        return unitTiles;
    }


    /**
     * The anchor is the bottom-left tile. A 2x2 unit at (5,3) covers (5,3), (5,4), (4,3) and
     * (4,4). Without a map, new TileLocations are created.
     */
    public WorldMap.TileLocation[] getUnitTilesWithStartTile(int startRow, int startColumn) {

        WorldMap.TileLocation[] rc = new WorldMap.TileLocation[unitSizeRow * unitSizeCol];

        int i = 0;

        for (int k = 0; k < unitSizeRow; k++) {
            for (int l = 0; l < unitSizeCol; l++) {

                if (map != null) {
                    rc[i] = map.getTileLocation(startRow - k, startColumn + l);
                } else {
                    rc[i] = new WorldMap.TileLocation(startRow - k, startColumn + l);
                }
                i++;
            }
        }

        return rc;
    }


    public void initUnitTiles() {
        unitTiles = getUnitTilesWithStartTile(getSafeRow(), getSafeCol());
    }


    /**
     * Reads the sample's affinities.
     */
    public boolean hasTerrainAffinity() {
        Unit sample = UnitSamples.getSample(type);
        return sample.terrainAffGet() != null && sample.terrainAffGet().size() > 0;
    }

    /**
     * With water false: true for any water affinity. With water true: only when the affinities are
     * water and none is land.
     */
    public boolean hasTerrainAffinityWater(boolean water) {
        Unit sample = UnitSamples.getSample(type);

        boolean water2 = false;
        boolean water3 = false;

        if (sample.terrainAffGet() != null) {
            for (TerrainAffinity ta : sample.terrainAffGet()) {

                if (Const.terrainTypes.get(ta.terrainTypeID).isWater) {
                    water2 = true;
                    if (!water) {
                        return true;
                    }
                } else {
                    water3 = true;
                }

            }
        }

        if (water) {
            return water2 && !water3;
        } else {
            return water2;
        }
    }


    public int incrementAmountByCasterProperties(Const.EffectDef fx, int amount) { //the effect enhanced by caster
        return EffectManager.getFieldAmountModifierByCaster(this, fx, amount);
    }


    /**
     * Best modifier among the affinities that cover the terrain directly or through a group. -1
     * when none does. This variant does not use the cache.
     */
    public float getTerrainMovementModifierX(int terrainId) {

        float rc = -1f;

        ArrayList<TerrainAffinity> affinities = UnitSamples.getSample(type).terrainAffGet();

        if (affinities == null) {
            return rc;
        }

        for (TerrainAffinity ta : UnitSamples.getSample(type).terrainAffGet()) {

            if (Const.terrainTypes.get(ta.terrainTypeID).isMeOrMyGroupMember(terrainId)) {
                if (rc < ta.movementModifier) {
                    rc = ta.movementModifier;
                }
            }
        }

        return rc;
    }

    // returns the outermost carrier, or with ignoreBridgeLike the outermost one that is not bridge-like
    public Unit getTopmostCarrier(boolean ignoreBridgeLike) {
        // lastNotBridgeLike starts at this unit, so with only bridge-like carriers the unit itself
        // comes back.
        if (!isCarriedCurrently()) {
            return null;
        }

        Unit carrier = this;
        Unit lastNotBridgeLike = this;

        while (carrier.isCarriedCurrently()) {
            carrier = carrier.carriedBy;
            if (!carrier.isBridgeLike()) {
                lastNotBridgeLike = carrier;
            }
        }

        return ignoreBridgeLike ? lastNotBridgeLike : carrier;
    }

    /**
     * The last form in the list that can attack.
     */
    public Unit getTransfomFormThatCanAttack() {
        Unit rc = null;
        for (Unit f : getTransformForms()) {
            if (f.canAttack()) {
                rc = f;
            }
        }
        return rc;
    }


    public Transform getTransformOnRevive(Player player) {
        return transformOnRevive != null ? transformOnRevive.getTransform(player) : transformOnRevive;

    }

    public Transform getTransformOnDie(Player player) {
        return transformOnDie != null ? transformOnDie.getTransform(player) : transformOnDie;
    }

    /**
     * The first group named name whose transformation exists wins, resolved for player.
     */
    public Transform getTransformToTheseItem(Player player, String name) {

        if (trnTransformToGroups == null || trnTransformToGroups.length <= 0) {
            return null;
        }

        for (String trn : trnTransformToGroups) {

            String[] trnSplit = trn.split(":");

            if (trnSplit.length != 2) {
                continue;
            }
            String trnForGroup = trnSplit[0]; //transform title for the group

            String trnTo = trnSplit[1];

            if (!ZTSPacket.cmpString(name, trnForGroup)) {
                continue;
            }

            Transform transform = Const.getTransformation(trnTo);

            if (transform != null) {
                return transform.getTransform(player);
            }

        }

        return null;

    }

    public Transform getTransformTo2(Player player) {
        return transformTo2 != null ? transformTo2.getTransform(player) : transformTo2;
    }

    public Transform getTransformTo1(Player player) {
        if (Defines.isL()) Defines.logv("getTransformTo1", "unit type: " + unitTypeName + " unit level: " + transformTo1);
        return transformTo1 != null ? transformTo1.getTransform(player) : transformTo1;
    }

    /**
     * Build points per turn come from applyMendGetAdditionalHP. Owner changers that target the
     * type are applied to a temporary unit first. hpMax 100 at 10 points gives ceil(99 / 10 + 1) =
     * 11 turns, and with IS_BUILD_IMMEDIATE ceil(100 / 10) = 10.
     */
    public int getTurnsToBuildThis(int unitTypeFor) {

        ArrayList<Integer> techsNeeded = new ArrayList<>(); //techs that change the properties of the built unit

        Unit sample = UnitSamples.getSample(unitTypeFor);

        ArrayList<Integer> baseTechs = getPlayer().getPropertyChangerTechs();

        if (baseTechs != null) {
            for (int probablePropChanger : baseTechs) {

                Unit unitProp = UnitSamples.getSample(probablePropChanger);

                if (unitProp.isValidTarget(sample.type)) {
                    techsNeeded.add(probablePropChanger);
                }

            }
        }

        boolean expRates = false;

        if (techsNeeded.size() > 0) {
            expRates = true;
        }


        Unit realUnit = sample;

        if (expRates) {
            // The temporary unit gets its owner without joining the owner's unit list.
            realUnit = new Unit(map, unitTypeFor, false);
            realUnit.setPlayer(getPlayer(), false);

            for (int techId : techsNeeded) {
                realUnit.applyPropChange(techId, true, false);
            }
        }

        float buildPoints = realUnit.applyMendGetAdditionalHP(this, true);

        float hpRecoveryChunk = 1;

        if (realUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_BUILD_IMMEDIATE)) {
            hpRecoveryChunk = 0;
        }

        float hpMax = realUnit.hpMax - hpRecoveryChunk;


        int turns = (int) Math.ceil(hpMax / buildPoints + hpRecoveryChunk);

        return turns;
    }



    public WorldMap.TileLocation getTileClosestUnitTileHandleMegaBuilding(int row, int column) {
        Unit unit = getMegaBuildingIAmIn();
        return map.getTileClosestUnitTile(unit, row, column);
    }

    public WorldMap.TileLocation getTileFarestUnitTileHandleMegaBuilding(int row, int column) {
        Unit unit = getMegaBuildingIAmIn();
        return map.getTileFarestUnitTile(unit, row, column);
    }


    /**
     * grantedUnitType of the first definition that revokes this type. 0 when none does.
     */
    public int getUnitUpgrade() {
        if (hasUpgradeCacheItem()) {
            for (UnitUpgradeDef upgDef : UnitRelations.upgradeDefs.get(type)) {
                if (upgDef.revokedUnitType == type) {
                    return upgDef.grantedUnitType;
                }
            }
        }
        return 0;
    }

    public UnitUpgradeDef getUnitUpgradeDef() {
        if (hasUpgradeCacheItem()) {
            for (UnitUpgradeDef upgDef : UnitRelations.upgradeDefs.get(type)) {
                if (upgDef.revokedUnitType == type) {
                    return upgDef;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<EffectAffect> getWeaponEffectsListClone() {
        return (ArrayList<EffectAffect>) weaponEffectAffects.clone();
    }


    /**
     * Clears a waypoint once it is reached. Otherwise, while the unit can move and the waypoint
     * lies under another unit, asks for a step closer. With execute, the step runs and null is
     * returned.
     */
    public BasicTaskToPost goToWayPoint(boolean execute) {

        if (hasSpecUnitAction(ESpecUnitAction.NO_PLAYER_CONTROLLED)) {
            return null;
        }

        if (wayPoint != null && getSafeRow() == wayPoint.row && getSafeCol() == wayPoint.column) {
            setWayPoint(null);
            return null;
        }

        // No need to get more closer if
        // it has no moves left, or it is disabled.
        if (isDisabled() ||  getRemainingMovement() <= 0) {
            return null;
        }

        boolean allowReVisiting = false;

        if (wayPoint != null && map.isTileInMap(wayPoint.row, wayPoint.column) && (wayPoint.row != getSafeRow() || wayPoint.column != getSafeCol()) && map.isTileInMap(getSafeRow(), getSafeCol()) && map.getTileUnits()[wayPoint.row][wayPoint.column] != map.getTileUnits()[getSafeRow()][getSafeCol()]) {

            BasicTaskToPost bt = getTaskManager().evaluateGetCloserToBeInRange(wayPoint.row, wayPoint.column, allowReVisiting, TaskManager.EGetCloser.FOR_WAYPOINT, this);

            if (execute && bt != null) {
                map.mapUiConnector.basicTaskExecution(bt);
                return null;
            }

            return bt;
        }


        return null;

    }


    /**
     * Adjacent units, and what they carry, of spyingPlayer that have the steal action and an
     * action left.
     */
    public Unit hasSpyTechStealerNearby(Player spyingPlayer) {

        for (WorldMap.TileLocation tl : map.getValidAdjacentTiles(this)) {

            Unit tileUnit = map.getTileUnits()[tl.row][tl.column];

            if (tileUnit == null) { continue;}

            Unit stealer = tileUnit.findUnitMultilevel(spyingPlayer, ESpecUnitAction.CAN_STEAL_TECH_FROM_TC, true);

            if (stealer != null) {
                return stealer;
            }
        }

        return null;
    }

    /**
     * Same search for the spy action, with no action left needed.
     */
    public Unit hasSpyNearby(Player spyingPlayer) {

        for (WorldMap.TileLocation tl : map.getValidAdjacentTiles(this)) {

            Unit tileUnit = map.getTileUnits()[tl.row][tl.column];

            if (tileUnit == null) { continue;}

            Unit spy = tileUnit.findUnitMultilevel(spyingPlayer, ESpecUnitAction.CAN_SPY_ENEMY_CARRIER, false);

            if (spy != null) {
                return spy;
            }
        }

        return null;
    }

    /**
     * Any tile within the effect's cast range where this unit itself would get status 2.
     */
    public boolean hasSpaceNearByToSpawnUnit(Const.EffectDef ef) {

        for (WorldMap.TileLocation tl : map.getTilesInRange(this, getCastRange(ef))) {
            if (canStepOnTile(map, tl.row, tl.column, true, false) == 2) {
                return true;
            }
        }

        return false;
    }


    /**
     * Per-unit list when present. A null list falls back to the type's file data.
     */
    public boolean hasSpecUnitAction(ESpecUnitAction action, ESpecUnitAction... actions) {

        ESpecUnitAction[] specUnitActions = this.specUnitActions;

        if (specUnitActions == null) {
            return hasSpecUnitActionOnDemandOnly(type, action, actions);
        }

        for (ESpecUnitAction own : specUnitActions) {
            if (own == action) {
                return true;
            }
            if (actions != null && actions.length > 0) {
                for (ESpecUnitAction other : actions) {
                    if (own == other) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Also true when any carrier up the chain has the action.
     */
    public boolean hasSpecUnitActionInAnyCarrier(ESpecUnitAction action, ESpecUnitAction... actions) {

        if (hasSpecUnitAction(action, actions)) {
            return true;
        }

        for (Unit carrier : getCarriers()) {
            if (carrier.hasSpecUnitAction(action, actions)) {
                return true;
            }
        }

        return false;
    }


    public boolean hasUpgradeCacheItem() {
        ArrayList<UnitUpgradeDef> upgDef = UnitRelations.upgradeDefs.get(type);
        return (upgDef != null && upgDef.size() > 0);
    }

    public boolean hasExactlyOneUpgraderCacheItem() {
        ArrayList<UnitUpgradeDef> upgDef = UnitRelations.upgradeDefs.get(type);
        return (upgDef != null && upgDef.size() == 1);
    }

    /**
     * First upgrade definition of the type, or null.
     */
    public UnitUpgradeDef getUpgradeFirst() {
        ArrayList<UnitUpgradeDef> upgDef = UnitRelations.upgradeDefs.get(type);
        return upgDef != null ? upgDef.get(0) : null;
    }


    public boolean hasAbilityPower() {
        return this.abilityPower > 0f;
    }

    /**
     * True when any spell of the type depends on ability power.
     */
    public boolean hasAbilityPowerInUse() {
        Unit sample = UnitSamples.getSample(this.type);

        if (sample.weaponEffectOptions != null) {
            int[] selfCastEffects = sample.weaponEffectOptions.get(-3);

            for (int rDef: selfCastEffects) {
                if (Const.effectDefs.get(rDef).isAbilityPowerRelated()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasHpMaxPercent() {
        return hpMaxPercent != 0f;
    }


    /**
     * Technologies keep their hp and movement. Other units start with full hp and movement.
     * Actions are reset, the random queue filled, and an unnamed town centre gets a generated
     * name.
     */
    public void initFinalize() {
        if (!isTechnology) {
            applyHp(hpMax);
        }


        if (!isTechnology) {
            setRemainingMovement(getMovementRange());
        }

        setRemainingActionCount(maxActionCount);
        nextRandomFill();

        if (isTC() && name == null) {
            name = Defines.genTcName();
        }

    }

    public void initUnit(WorldMap map) {
        this.map = map;
    }

    /**
     * Optionally resets, lets Game.units initialise, then copies from the UI definition or from
     * the sample, which must exist, and finalizes.
     */
    public void initUnitProperties(boolean resetProperties, boolean fromUiDefinition) {

        if (resetProperties) {
            resetUnitProperties();
        }

        Game.units.initUnitProperties(this);

        if (Defines.isL()) {Defines.logv("initUnitProperties", "on unit:" + name() + " type:" + type);}

        if (fromUiDefinition) {
            if (Ui.isUnitDefinitionExists(type)) {
                Ui.UiUnit.UnitDefinition definition = Ui.unitDefinitions.get(type);

                if (definition.unitStatSheet != null && definition.unitStatSheet.unit != null) {
                    alterUnitProperties(definition.unitStatSheet.unit, definition.unitType, definition.unitTypeName, fromUiDefinition);
                }
            }
        } else {
            Unit sample = null;

            if (UnitSamples.hasSamples()) {
                sample = UnitSamples.getSample(type);
            }

            if (sample == null) {
                throw new RuntimeException("Unit type not found in sampleallunits!:" + unitTypeName + "typeid:" + type);
            }

            alterUnitProperties(sample, sample.type, sample.unitTypeName, fromUiDefinition);

            if (Defines.isL()) {Defines.logv("alterUnitProperties", "INIT REAL UNIT from sample on unit:" + name());}
        }

        initFinalize();
    }

    public boolean isAgeTechnology() {
        return this.hasSpecUnitAction(ESpecUnitAction.TECH_AGE);
    }

    public boolean isAlive() {
        return hp > 0f;
    }

    /**
     * True when any of the given races is among this unit's races.
     */
    public boolean isAnyOfTheRacesAssigned(int[] races) {
        if (races != null) {
            for (int race : races) {
                if (isRaceAssigned(race)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Movement left counts. So does an action left that has a use: an enemy, mend or heal target
     * in range, the ability to build, or a castable spell.
     */
    public boolean hasRemainingToDoForUnusedUnits() {

        if (getRemainingMovement() > 0) {
            return true;
        }

        if (isRemainingAction()) {


            return canAttack() && map.hasEnemyInRange(this) ||
                    canMend() && map.hasMendableInRange(this) ||
                    canBuild() ||
                    (canHeal() && map.hasHealableInRange(this) && rangeHeal > 0) ||
                    EffectManager.hasUsableEffectToCast(this, -3);


        }

        return false;

    }


    public boolean hasAura() {
        return EffectManager.hasEffectAura(this) != null;
    }


    /**
     * All actions left and not under construction.
     */
    public boolean hasRemainingActionAll() {
        return this.getRemainingActionCount() == this.maxActionCount &&
                !this.isUnderConstruction;
    }

    /**
     * Effects that cost action points need that many points. Others need one action.
     */
    public boolean hasRemainingAction(Const.EffectDef ef) {
        if (ef.hasSpecCost() && ef.specCost == Const.ECost.ACTION_POINT) {
            return ef.specCostNr <= remainingActionCount;
        } else {
            return hasRemainingAction();
        }
    }

    public boolean hasRemainingAction() {
        return isRemainingAction() && !isUnderConstruction;
    }


    /**
     * Passive units and constructions always count as having something left to do.
     */
    public boolean hasRemainingToDo() {

       return isPassiveUnitForRemainingToDoIndication() ||
                ( isUnderConstruction) ||
                ((getRemainingMovement() != 0)) ||
                 (isRemainingAction() && ((canAttack() && map.hasEnemyInRange(this)) || (canMend() && map.hasMendableInRange(this)) || (canHeal() && map.hasHealableInRange(this)))) ||
                (this.isRemainingAction() && (EffectManager.hasUsableEffectToCast(this, -3)));

    }


    /**
     * Normal armor is hit unless the attack hits pierce armor or bypasses armor.
     */
    public boolean isAttackHitsArmor() {
        return !isAttackHitsPArmor() && !hasSpecUnitAction(Unit.ESpecUnitAction.BYPASS_ARMOR);
    }


    /**
     * Always reads the sample's table, translated on first use.
     */
    public SparseArrayToGson<BonusValues> haveBonusAgainstMappedGet() {
        Unit sample = UnitSamples.getSample(type);
        translateBonusListIfNeeded(sample);
        return sample.haveBonusAgainstMapped;
    }

    /** The bonus list of the given unit itself, e.g. a definition that has no sample yet. */
    public SparseArrayToGson<BonusValues> haveBonusAgainstMappedGet(Unit source) {
        // Translates the given unit's own list when needed.
        translateBonusListIfNeeded(source);
        return source.haveBonusAgainstMapped;
    }


    public boolean hasRelateds() {
        return trnRelated != null && trnRelated.length > 0;
    }

    /**
     * (hpMax + power + hp / 10) over the game's maximum, divided by 3 for a static attacker, 2 for
     * a mobile one, 8 or 10 for non-attackers. Mobile occupying attackers keep the full share. 130
     * over 260 for a static attacker gives 0.1667.
     */
    public float getUnitValue() {

        float divider;
        float rescount = (hpMax + power + hp * 0.1f) / Game.units.getMaxUnitValue();

        if (canAttack()) {

            if (!canMove()) {
                divider = 3;
            } else {
                if (canOccupyBuilding) {
                    return rescount;
                } else divider = 2;
            }

        } else {

            if (canOccupyBuilding) {
                divider = 8;
            } else divider = 10;

        }

        return rescount / divider;
    }


    /**
     * Cached on the sample per terrain id, including -1 results.
     */
    public float getTerrainMovementModifier(int terrainId) {

        Unit sample = UnitSamples.getSample(type);

        if (sample.cacheUnitSampleTerrainModifier == null || !sample.cacheUnitSampleTerrainModifier.containsKey(terrainId)) {

            float rc = -1f;

            if (sample.terrainAffGet() != null) {
                for (TerrainAffinity ta : sample.terrainAffGet()) {

                    if (Const.terrainTypes.get(ta.terrainTypeID).isMeOrMyGroupMember(terrainId)) {
                        if (rc < ta.movementModifier) {
                            rc = ta.movementModifier;
                        }
                    }
                }
            }

            if (sample.cacheUnitSampleTerrainModifier == null) {
                sample.cacheUnitSampleTerrainModifier = new HashMap<>();
            }

            sample.cacheUnitSampleTerrainModifier.put(terrainId, rc);
        }

        return sample.cacheUnitSampleTerrainModifier.get(terrainId);


    }
	
	/**
	 * Checks the factory too.
	 */
	public String isListableToBuild(AccountDataHandler adh, MapIdent mapIdent, int thisChecktype)
	{
		return isListableToBuild(adh, mapIdent, thisChecktype, false);
	}
	
	// null when the unit type can be listed to build, else the reason why not
	public String isListableToBuild(AccountDataHandler adh, MapIdent mapIdent, int thisChecktype, boolean isSkipFactoryControl)
	{
		// Checked in order: tech already owned, player allowed, factory able unless skipped, shop
		// item, fun unit, surrounding terrain for factories, map grant. The first failure is
		// returned as its reason.
		Unit toTest = this;
		Player player = toTest.getPlayer();
		boolean useShop = map.game.canUseUpgrades(), allowFunUnits = map.game.canUseFunUpgradeUnits();
		boolean isFunBuildable = isFunUnit(thisChecktype);
		if (isTechnology(thisChecktype) && player.hasTech(thisChecktype))
		return("Technology already owned");
		if (! player.canBuildUnitType(thisChecktype))
		return("player can not build it");
		if (! isSkipFactoryControl)
		{
			String isFactoryCanBuildFailReason = isFactoryCanBuildUnitTypeEx(thisChecktype, false);
			if (isFactoryCanBuildFailReason !=  null)
			return("Factory can not build me:"+isFactoryCanBuildFailReason);
		}
		if (Unit.needShopItemToBuild(thisChecktype) && ! (useShop && Unit.hasShopItemToBuild(thisChecktype, adh)))
		return("hasNoShopItemGrant");
		if (! allowFunUnits && isFunBuildable)
		return("Fun buildable not allowed");
		if (this.isFactory() && ! (this.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(thisChecktype, null)))
		return("Surrounding terrain check");
		if (mapIdent !=  null && ! mapIdent.hasGrantToBuildable(thisChecktype))
		return("Map Grant missing to build this unit");
		return null; // all ok
	}
	
	/**
	 * CAN_HIT_FLYING, or an arrow attack that is still ranged.
	 */
	public boolean isAttackHitsFlyers()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.CAN_HIT_FLYING)
		|| this.attackTypeArrow && ! this.hasSpecUnitAction(ESpecUnitAction.ATTACK_NOT_RANGED);
	}
	
	public boolean isAttackHitsPArmor()
	{
		return this.attackTypeArrow || this.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR)
		&& ! this.hasSpecUnitAction(ESpecUnitAction.BYPASS_PARMOR);
	}
	
	/**
	 * Arrow or burning-rock attacks, unless ATTACK_NOT_RANGED.
	 */
	public boolean isAttackRanged()
	{
		return (this.attackTypeArrow || this.attackTypeBurningRock) && ! this.hasSpecUnitAction(ESpecUnitAction.ATTACK_NOT_RANGED);
	}
	
	/**
	 * Passengers are visible and the unit can carry now.
	 */
	public boolean isBridgeLike()
	{
		return !this.isCarrierHidesCarriedUnits && this.canCarry();
	}
	
	/**
	 * Same as isBridgeLike, judged by the type without the construction state.
	 */
	public boolean isBridgeLikeUnitType()
	{
		return ! this.isCarrierHidesCarriedUnits && this.carryCapacity !=  0;
	}
	
	public boolean isCarryingCurrently()
	{
		return getCarriedUnits().size() > 0;
	}
	
	/** carried somewhere */
	public boolean isCarriedCurrently()
	{
		return carriedBy !=  null;
	}
	
	// carried, but not by a bridge like carrier
	public boolean isCarriedCurrentlyByNonBridgeCarrier()
	{
		return isCarriedCurrently() && ! carriedBy.isBridgeLike();
	}
	
	public boolean isCarriedByThisCarrier(Unit carrier)
	{
		for (Unit fooCarrier : this.getCarriers())
		if (fooCarrier == carrier)
		return true;
		return false;
	}
	
	/**
	 * Passengers can be hit when the effect can cast into carriers, the carrier is a town centre,
	 * or it has IS_CARRIED_DAMAGABLE.
	 */
	public boolean isCarriedDamagable(Const.EffectDef casterUnitsEff) {
		return casterUnitsEff != null && casterUnitsEff.hasSpec(Const.ESpec.CAN_CAST_INTO_CARRIER) || isTC() || hasSpecUnitAction(ESpecUnitAction.IS_CARRIED_DAMAGABLE);
	}
	
	/** carrier tower bridge etc
	 * @param carried the carried unit that casts */
	public boolean isCarrierLetsCastThis(Unit carried, Const.EffectDef incomingEff)
	{
		// Transform effects are always allowed from inside a carrier.
		if (incomingEff.isTransform())
		return true;
		return this.isCarrierLetsShoot(carried, incomingEff);
	}
	
	/** carrier tower bridge etc
	 * @param me the carried unit that shoots */
	public boolean isCarrierLetsShoot(Unit me, Const.EffectDef incoEff)
	{
		// Bridge-like carriers always allow it. A shooter with CAN_NOT_ATTACK_WHEN_GARRISONED
		// never shoots. Otherwise every carrier of the shooter must allow it.
		if (this.isBridgeLike())
		return true;
		if (me.hasSpecUnitAction(ESpecUnitAction.CAN_NOT_ATTACK_WHEN_GARRISONED))
		return false;
		if (incoEff !=  null)
		{ // EFFECT
			if (incoEff.isTransform())
			return true;
			if (incoEff.hasSpec(Const.ESpec.CAN_CAST_FROM_CARRIER))
			return true;
		}// END EFFECT
		for (Unit pu : me.getCarriers())
		if (! pu.isCarrierLetCarriedUnitsToShoot)
		return false;
		return isCarrierLetCarriedUnitsToShoot;
	}
	
	/**
	 * Succeeds when the draw is at or below the chance. A chance of 1 or more succeeds without a
	 * draw.
	 */
	public boolean isChanceSuccessful(float chancePercent)
	{
		double rndNum = nextRandomGet(chancePercent);
		if (Defines.isL())
		Log.e("isChanceSuccessful", "chancePercent:" + chancePercent + " rndNum:" + rndNum);
		return rndNum <= chancePercent;
	}
	
	public boolean isCurrentlyBuilding()
	{
		return isProducingCurrently();
	}
	
	public boolean isDeathTouch()
	{
		return this.isStealthDeathTouchUnit();
	}
	
	public boolean isDisabled()
	{
		// 115: system effect that disables the unit
		return isSetDisabled !=  null && this.isSetDisabled || 
		EffectManager.hasSpecSystemEffect(this, 115);
	}
	
	/** special effect, not inherent value of unit values class */
	public boolean isEffectAffect()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_AFFECT);
	}
	
	public boolean isEffectInCooldown(int unitTypeId)
	{
		return EffectManager.isEffectInCooldown(this, unitTypeId);
	}
	
	/** falls back to the unit type when the flag is not set on this unit */
	public boolean isFactory()
	{
		// Falls back to the type's file data when the flag is false.
		return ! this.isFactory ? FileHandling.isFactory(this.type) : this.isFactory;
	}
	
	public boolean isFactoryBuildingNoTC()
	{
		return this.isFactory() && ! this.isOccupiable();
	}
	
	public boolean isFactoryByTheShore()
	{
		return isFactoryByTheShore(this.map);
	}
	
	/**
	 * A factory with at least one adjacent water tile.
	 */
	public boolean isFactoryByTheShore(WorldMap toCheckMap)
	{
		if (! this.isFactory())
		return false;
		ArrayList<WorldMap.TileLocation> clockTiles = toCheckMap.getValidAdjacentTiles(this);
		for (int i = 0; i < clockTiles.size(); i++)
		{
			WorldMap.TileLocation cucc = clockTiles.get(i);
			if (toCheckMap.isTileInMap(cucc.row, cucc.column)
			&& toCheckMap.getTileTerrain()[cucc.row][cucc.column].isWater())
			return true;
		}
		return false;
	}
	
	public boolean isFactoryCanBuildUnitType(int theUni)
	{
		return isFactoryCanBuildUnitType(theUni, true);
	}
	
	public boolean isFactoryCanBuildUnitType(int theUni, boolean checkTechDependency)
	{
		// Null means the factory can build the type.
		return isFactoryCanBuildUnitTypeEx(theUni, checkTechDependency) ==  null;
	}
	
	// null means factory can build it
	public String isFactoryCanBuildUnitTypeEx(int theUni, boolean checkTechDependency)
	{
		// A type is revoked only when the owner has every revoker tech, so one missing tech keeps
		// it buildable. Tech requirements are checked only with checkTechDependency.
		String nullRep = "null";
		if (! FileHandling.isUnitExistsInGame(theUni))
		{
			return "Unknown unit type: " + nullRep;
		}
		if (isTechnology(theUni) && this.getPlayer().hasTech(theUni))
		return"Tech already owned";
		if (isFunUnit(theUni) && !this.getGame().canUseFunUpgradeUnits())
		return "Fun unit not buidable on this map";
		HashSet<Integer> revokers = UnitRelations.getRevokerTechsForUnitType(theUni);
		if (revokers.size() > 0)
		{
			// revoked when the player owns all revoker techs
			boolean revokedUnit = true;
			for (int availableTechId : revokers)
			if (! this.getPlayer().hasTech(availableTechId))
			revokedUnit = false;
			if (revokedUnit)
			{
				if (Defines.isL())
				Defines.logv("SHOW_UNIT_IN_LIST", "REVOKED!");
				return"Revoked untit type";
			}
		}
		HashSet<Integer> factoryBuildable = LoadBuilders.getBuildablesThisUnitTypeCanBuild(this.type);
		if (!factoryBuildable.contains(theUni))
		return ("I am not a builder of this, me:" + this.unitTypeName + " this:"+ theUni);
		if (!this.getPlayer().canBuildUnitType(theUni))
		return("Player can not build me");
		// optionally check the tech requirements
		if (checkTechDependency && !this.getPlayer().hasTechToBuild(theUni))
		return("Tech is missing to build this");
		return null;
	}
	
	// unitSample may be null, then the sample of the unit type is used
	public boolean isFactoryCanBuildUnitTypeSurroundingTerrainCheck(int theUni, Unit unitSample)
	{
		// A technology always passes. Otherwise the factory's own tile must suit the unit's
		// terrain, or an adjacent tile must when the factory emulates good terrain for it.
		if (unitSample ==  null)
		unitSample = UnitSamples.getSample(theUni);
		boolean unitHasAffinity = unitSample.hasTerrainAffinity(), factoryHasAffinity = this.hasTerrainAffinity();
		if (unitHasAffinity && factoryHasAffinity)
		{// check own tile, then the adjacent tiles when the carrier emulates good terrain
		if (unitSample.isTechnology)
		return true;
		WorldMap.TileLocation myTile = this.getSafeLocation();
		if (canStepOnTileTerrainCheckWaterFree(unitSample, map, myTile))
		return true;
		if (this.isCarrierEmulatesGoodTerrainForMe(unitSample))
		{
			ArrayList<WorldMap.TileLocation> fringTiles = this.map.getValidAdjacentTiles(this);
			for (int i = 0; i < fringTiles.size(); i++)
			{
				WorldMap.TileLocation cucc = fringTiles.get(i);
				if (canStepOnTileTerrainCheckWaterFree(unitSample, map, cucc))
				return true;
			}
		}
		return false;
		}else
		{ // swimming only units need a factory by the shore
		// Without affinities on both sides, a unit that swims but cannot walk needs a factory by
		// the shore. A boat from an inland factory fails.
		return !unitSample.canSwim() || unitSample.canWalk() || this.isFactoryByTheShore() && unitSample.canSwim();
		}
	}
	
	/**
	 * Positive bonus against the type.
	 */
	public boolean isHaveBonusAgainst(int unitTypeIdMypets)
	{
		BonusValues answ = this.getBonusAgainst(unitTypeIdMypets);
		return answ !=  null ? answ.isPositiveBonus() : false;
	}
	
	/**
	 * Inclusive rectangle test on the safe position.
	 */
	public boolean isInArea(int row1, int col1, int row2, int col2)
	{
		return (this.getSafeRow() >= row1 && this.getSafeRow() <= row2
		&& this.getSafeCol() >= col1 && this.getSafeCol() <= col2);
	}
	
	public boolean isInattackable()
	{
		return isTC() || this.hasSpecUnitAction(ESpecUnitAction.IS_INATTACKABLE);
	}
	
	/** @param casterUnitsEff the effect of the caster, may be null */
	public boolean isInattackableNow(Const.EffectDef casterUnitsEff) {
		// An inattackable unit becomes hittable while carrying passengers that the effect may
		// damage.
		return this.isInattackable() && (! this.canCarry() || ! this.isCarryingCurrently() || ! this.isCarriedDamagable(casterUnitsEff));
	}
	
	public boolean isKillingMeDeathTouch()
	{
		return this.isStealthDeathTouchUnit();
	}
	
	public boolean isKillingMeSabotage()
	{
		return this.isStealthDeathTouchUnit();
	}
	
	public boolean isKillingMeSteal()
	{
		return this.isStealthDeathTouchUnit();
	}
	
	/** true when an idle factory has something listable to build */
	public boolean isLazyFactory()
	{
		// True when an idle, finished, enabled factory has at least one type it could list to
		// build. Factory checks are skipped.
		boolean answer = this.isFactory() && !this.isCurrentlyBuilding() && !this.isUnderConstruction && !this.isDisabled();
		if (answer)
		{
			ArrayList<Integer> buildableTypes = this.getFactoryBuildableUnitTypes();
			AccountDataHandler acuDat = new AccountDataHandler(ZTSApplication.getContext());
			MapIdent mapIDent = map.game.getMapIdent();
			for (int theUnitint : buildableTypes)
			{
				boolean buildableShows = this.isListableToBuild(acuDat, mapIDent, theUnitint, true) ==  null;
				if (buildableShows)
				return true;
			}
			return false;
		}
		else
		return answer;
	}
	
	/**
	 * By subtype or by the TECH_LEVEL_UP action.
	 */
	public boolean isLevelUpTechnology()
	{
		return this.buildableSubType == ESubType.TECH_LEVEL_UP || this.hasSpecUnitAction(ESpecUnitAction.TECH_LEVEL_UP);
	}
	
	public boolean isModifierTechOrEffect()
	{
		return isEffectAffect() || this.isPropChanger();
	}
	
	public boolean isMultipleActionUnit()
	{
		return this.canBuild() || this.canConvert() && Defines.ENGINE_BASED_CONVERTING_FOR_AOS;
	}
	
	public boolean isOccupiable()
	{
		return this.isOccupiableBuilding || this.hasSpecUnitAction(ESpecUnitAction.IS_OCCUPIABLE);
	}
	
	/**
	 * Non-passive units are targets. Passive ones are targets only if walkable-through.
	 */
	public boolean isPassiveUnitForAiTargeting()
	{
		boolean isActive = !isPassiveUnitForVictory();
		if (!isActive)
		{
			isActive = isWalkableThrough();
		}
		
		return !isActive;
	}
	
	/**
	 * Passive when it can neither build, attack, heal or mend at range, nor move.
	 */
	public boolean isPassiveUnitForRemainingToDoIndication()
	{
		return !(canBuild() || canAttack() || rangeHeal > 0 || rangeMend > 0 || this.canMove());
	}
	
	public boolean isPassiveUnitForVictory()
	{
		// Active when it can act or is a factory or town centre. IS_PASSIVE_UNIT overrides both.
		boolean hasActionNormalSense = this.canBuild() || this.canAttack() || this.rangeHeal > 0 || this.rangeMend > 0 || this.canMove();
		boolean isBridgeOrTC = this.isFactory() || this.isTC();
		boolean isActive = hasActionNormalSense || isBridgeOrTC;
		if (isActive)
		{
			isActive = !this.hasSpecUnitAction(ESpecUnitAction.IS_PASSIVE_UNIT);
		}
		
		return !isActive;
	}
	
	public boolean isProducingCurrently()
	{
		return currentlyBuilding !=  null;
	}
	
	public boolean isProducingProdSpeedupUnit()
	{
		// Throws when the product type has no sample. Call only while producing.
		int uni = currentlyBuilding.getCreateUnitType();
		Unit sample = UnitSamples.getSample(uni);
		if (sample !=  null)
		return sample.hasSpecUnitAction(ESpecUnitAction.PROD_SPEEDUP);
		else
		throw new RuntimeException("Dev version Unknown unit type (?): " + uni + " player: " + this.getPlayer().name);
	}
	
	public boolean isPropChanger()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.TECH_IS_PROP_CHANGER);
	}
	
	public boolean isRaceAssigned(int gid)
	{
		if (races !=  null)
		for (int fooGid : races)
		if (gid == fooGid)
		return true;
		return false;
	}
	
	/** true when the unit has actions left */
	public boolean isRemainingAction()
	{
		// True while the action count is above zero.
		return getRemainingActionCount() > 0;
	}
	
	public boolean isRequirementTechOnly(int theTech, boolean justELSEOnly)
	{
		// theTech must be required. With no ancestor, the answer is justELSEOnly. It is false when
		// the ancestor is revoked by that tech.
		if (requires ==  null || !requires.contains(theTech))
		return false;
		if (upgradeAncestor <= 0)
		return justELSEOnly;
		Unit realAncestor = UnitSamples.getSample(upgradeAncestor);
		if (realAncestor.revokerTechs !=  null && ZTSPacket.arrayFind(realAncestor.revokerTechs, theTech) !=  -1)
		return false;
		if (ZTSPacket.cmpString(this.unitTypeName, "UNIT_CROSSBOWMAN"))
		Log.e("TECHPRINT", "RETURNING TRUE crossbow isReq tech " + theTech + " where ancestor " + upgradeAncestor + " revoker list:" + realAncestor.revokerTechs);
		return true;
	}
	
	public boolean isRevokerTechOnly(int theTech, boolean toJustRequirementTechOnly)
	{
		// theTech must revoke this type. With an upgrade, the answer is true unless the upgrade
		// requires it. Otherwise it is toJustRequirementTechOnly.
		if (revokerTechs ==  null || ZTSPacket.arrayFind(revokerTechs, theTech) ==  -1)
		return false;
		int unitUpgradeType = this.getUnitUpgrade();
		if (unitUpgradeType > 0)
		{
		Unit sampleOfMyUpgrade = UnitSamples.getSample(unitUpgradeType);
		return sampleOfMyUpgrade.requires ==  null || !sampleOfMyUpgrade.requires.contains(theTech);
		}else
		return toJustRequirementTechOnly;
	}
	
	/** sample units are not placed on a map */
	public boolean isSampleUnit()
	{
		// A unit with no map counts as a sample.
		return this.map ==  null;
	}
	
	public boolean isSingleTiled()
	{
		// 1x1, or 0x0 as left by the no-argument constructor.
		return (unitSizeRow == 1 && unitSizeCol == 1) || (unitSizeRow == 0 && unitSizeCol == 0);
	}
	
	public boolean isStance(EUnitStance tested)
	{
		if (unitStance !=  null && unitStance == tested)
		return true;
		if (unitStance ==  null && tested == EUnitStance.NORMAL)
		return true;
		return false;
	}
	
	public boolean isStationary()
	{
		return getMovementRange() ==  0;
	}
	
	public boolean isStealthDeathTouchUnit()
	{
		return this.isStealthUnit || this.hasSpecUnitAction(ESpecUnitAction.STEALTH_UNIT);
	}
	
	public boolean isStealthUnit()
	{
		return isStealthDeathTouchUnit() || this.hasSpecUnitAction(ESpecUnitAction.STEALTH_ONLY_UNIT);
	}
	
	public boolean isSteppable()
	{
		return isStealthDeathTouchUnit() || this.hasSpecUnitAction(ESpecUnitAction.IS_STEPPABLE) || hasSpecUnitAction(ESpecUnitAction.STEALTH_FORCES_STEP_ON);
	}
	
	public boolean isTC()
	{
		return this.isOccupiableBuilding || this.hasSpecUnitAction(ESpecUnitAction.IS_TC);
	}
	
	/**
	 * Checks all of the owner's factories.
	 */
	public boolean isTechAlreadyRunningInOtherFactory(int techId)
	{
		return isTechAlreadyRunningInOtherFactory(techId, map.getAllPlayerUnits(this.getPlayer(), WorldMap.LIST_FACTORY));
	}

	/**
	 * True when another factory is researching that tech. Always false for non-technologies.
	 */
	public boolean isTechAlreadyRunningInOtherFactory(int techId, ArrayList<Unit> theBuildings)
	{
		if (isTechnology(techId))
		for (Unit inspiedFactory : theBuildings)
		{
			ParamToBuild inspiedBuilding = inspiedFactory.currentlyBuilding;
			if (inspiedFactory !=  this // do not test same factory
			&& inspiedBuilding !=  null && inspiedBuilding.getCreateUnitType() == techId)
			return true;
		}
		return false;
	}
	
	public boolean isTechUnitUpgradeTech()
	{
		return hasUnitUpgradeCache(false);
	}
	
	public boolean isTileInsideUnitTiles(WorldMap.TileLocation cucc)
	{
		// Whether the tile is among this unit's cached footprint.
		return WorldMap.isTileInArray(getUnitTiles(), cucc);
	}
	
	/**
	 * A carrier that swims and has TRANSPORTING_VEIN.
	 */
	public boolean isTransportWater()
	{
		return canCarry() && canSwim() && hasSpecUnitAction(ESpecUnitAction.TRANSPORTING_VEIN);
	}
	
	public boolean isTrnBonusListTranslated()
	{
		return haveBonusAgainstMapped !=  null;
	}
	
	/**
	 * hp × 1.4 below hpMax: 70/100 counts, 72/100 does not.
	 */
	public boolean isUnitBadlyInjured()
	{
		return this.hp * 1.4 < this.hpMax;
	}
	
	public boolean isUnitCarriedByItsBuilder()
	{
		return isUnitCarriedByOneOfThese(builders);
	}
	
	/**
	 * True when any carrier up the chain has a type from the given set.
	 */
	public boolean isUnitCarriedByOneOfThese(HashSet<Integer> buildersOfBridge)
	{
		for (Unit tCarrier : this.getCarriers())
		{
			if (isListContains(buildersOfBridge, tCarrier.type))
			return true;
		}
		
		return false;
	}
	
	public boolean isUnitCountedAsMega()
	{
		return isUnitCountedAsMega(this.type);
	}
	
	public boolean isUnitCountedAsMegaNegative()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.IS_DECREASE_COUNT_MEGA);
	}
	
	/**
	 * A factory that is not a town centre and not marked uncounted or mega counts as normal.
	 * IS_FACTORY_COUNTED_AS_NORMAL makes any unit count.
	 */
	public boolean isUnitCountedAsNormalFactory()
	{
		boolean normalUnit = ! this.isTC() && this.isFactory()
		&& ! this.hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_NOT_COUNTED) && ! this.hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_COUNTED_AS_MEGA) && !TEMP_MegaByCategoryName(this.type);
		if (!normalUnit)
		return this.hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_COUNTED_AS_NORMAL);// explicit override
		return normalUnit;
	}
	
	public boolean isUnitCountedAsNormalFactoryNegative()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.IS_DECREASE_COUNT_FACTORY);
	}
	
	/**
	 * hp × 1.2 below hpMax: 80/100 counts, 84/100 does not.
	 */
	public boolean isUnitFatallyInjured()
	{
		return this.hp * 1.2 < this.hpMax;
	}
	
	/**
	 * @return true when the unit is hidden by its carrier
	 */
	public boolean isUnitHiddenInBuildingOrTemporaryInvisible()
	{
		// Only a carrier that hides its passengers hides this unit.
		if (this.isCarriedCurrently() && this.carriedBy.isCarrierHidesCarriedUnits)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isUnitInjured()
	{
		return this.hp < this.hpMax;
	}
	
	/**
	 * Mobile units that are not factories or town centres consume population unless
	 * POP_NOT_CONSUMER. POP_CONSUMER forces it.
	 */
	public boolean isUnitPopConsuming()
	{
		return (! this.isTC() && ! this.isFactory() && this.getMovementRange() > 0 && ! this.hasSpecUnitAction(ESpecUnitAction.POP_NOT_CONSUMER))
		|| this.hasSpecUnitAction(ESpecUnitAction.POP_CONSUMER);
	}
	
	/**
	 * In the map editor, for AI or neutral owners, and for the observer's own units.
	 */
	public boolean isUnitSkinnableToObserver()
	{
		return map.mapUiConnector.isMapEditMode() || this.getPlayer().isAiControlled() || this.getPlayer().isNeutral() || this.getPlayer() == map.turnHandler.currentObservingPlayer;
	}
	
	@Deprecated
	public boolean isUnitTypeBuildableInThisFactory(int unitType)
	{
		for (int buildableType : getFactoryBuildableUnitTypes())
		if (buildableType == unitType)
		return true;
		return false;
	}

    public boolean isUnitUpgradable() {
        return hasUnitUpgradeCache(true);
    }

    /**
     * Reads the target lists on the sample.
     */
    public boolean isValidTarget(int targetOfUnit) {
        Unit sample = UnitSamples.getSample(type);
        if (sample.invalidTargets != null) {
            return (!sample.invalidTargets.contains(targetOfUnit));
        }
        if (sample.validTargets != null && sample.validTargets.size() > 0) {
            if (sample.validTargets.contains(targetOfUnit)) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * Hidden units are NO, except a town centre on a tile the observer knows, which is
     * YES_FOR_STATIC_UNIT.
     */
    public EIsUnitVisibile isVisibleToObserver() {
        EIsUnitVisibile visibility = EIsUnitVisibile.YES;
        if (!map.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(this)) {
            visibility = EIsUnitVisibile.NO;
            if (isTC() && map.turnHandler.currentObservingPlayer.isTileKnownToPlayer(this)) {
                visibility = EIsUnitVisibile.YES_FOR_STATIC_UNIT;
            }
        }
        return visibility;
    }

    /**
     * The flag, minus NO_WALKABLE_TROUGH and IS_INFINITE_TALL_FOR_MOVE. Not under construction
     * unless the carrier may carry then.
     */
    public boolean isWalkableThrough() {
        return this.isWalkableThrough &&
                !hasSpecUnitAction(ESpecUnitAction.NO_WALKABLE_TROUGH) &&
                (!this.isUnderConstruction || this.isCarrierCanCarryUnderConstruction) &&
                !hasSpecUnitAction(ESpecUnitAction.IS_INFINITE_TALL_FOR_MOVE);
    }

    /**
     * Only sets hp to 0. Removing the unit from the map is left to the caller.
     */
    public void killMe() {
        applyHp(0);
    }



    public String logLocation() {
        return "r:" + getSafeRow() +
                " c:" + getSafeCol();
    }

    public String logMe() {
        if (isSampleUnit()) {
            return "name:" + name();
        }
        return "name:" + name() +
                " " + logLocation();
    }

    /**
     * Town centres use only their own name. Others fall back to the sample's name.
     */
    public String name() {
        String name = this.name;
        if (!isTC() && this.name == null && UnitSamples.hasSamples()) {
            Unit sample = UnitSamples.getSample(type);
            if (sample != null && sample.name != null) {
                name = sample.name;
            }
        }
        if (name == null) {
            return "(MISSING NAME)";
        }
        return name;
    }

    public boolean needOccupacyDisplay() {
        return this.needOccupacyDisplay ? this.needOccupacyDisplay : UnitSamples.getSample(type).needOccupacyDisplay;
    }

    /**
     * Tops the queue up to maxActionCount + 2 entries, at least 2, alternating max-of-two and
     * min-of-two draws. The phase follows the queue length. A shortfall of exactly 1 is left
     * unfilled.
     */
    synchronized void nextRandomFill() {
        if (nextRandom == null) nextRandom = new ArrayList<Double>();

        int nrToProcess = maxActionCount + 2;
        if (nrToProcess <= 2) nrToProcess = 2;
        if (nextRandom.size() < nrToProcess) {
            nrToProcess -= nextRandom.size();
            if (nrToProcess == 1) {
                return;
            }
            boolean flip = nextRandom.size() % 2 == 0;
            for (int i = 0; i < nrToProcess; i++) {
                if (flip) {
                    if (i % 2 == 0) {
                        nextRandom.add(Math.max(Math.random(), Math.random()));
                    } else {
                        nextRandom.add(Math.min(Math.random(), Math.random()));
                    }
                } else {
                    if (i % 2 == 0) {
                        nextRandom.add(Math.min(Math.random(), Math.random()));
                    } else {
                        nextRandom.add(Math.max(Math.random(), Math.random()));
                    }
                }
            }
        }
    }

    /**
     * Takes the front value and refills the queue. All rolls of the unit share the queue, so the
     * order of calls decides which value each roll gets.
     */
    public synchronized double nextRandomGet() {
        if (nextRandom == null || nextRandom.size() == 0) {
            nextRandomFill();
        }
        double val = nextRandom.remove(0);
        nextRandomFill();
        return val;
    }

    /**
     * A probability of 1 or more returns 0 without taking a value.
     */
    synchronized double nextRandomGet(float minval) {
        if (minval < 1) return nextRandomGet();
        return 0;
    }

    /**
     * Peeks at the next value without removing it.
     */
    public synchronized double nextRandomRead() {
        if (nextRandom == null || nextRandom.size() == 0) {
            nextRandomFill();
        }
        double val = nextRandom.get(0);
        return val;
    }

    public void onCreateUnitBeforeAuras() {
        if (Defines.isL())
            Defines.logv("addUnit", "started applying techs on brand new unit:" + name());
        // Applies all the owner's changer techs that target this type.
        applyPropChange(null, true, false);
    }

    /**
     * Auras are added at once. Cooldowns and spawn countdowns start only for finished units, and
     * applyHp calls this again when construction ends.
     */
    public void onCreateUnitOnSpawned() {
        map.auras.auraUnitSpawnedOrMovedOrDies(this, null, false);
        if (!isUnderConstruction) {
            startCooldownOnSpawn();
            startCountdownOnSpawn();
        }
    }

    /**
     * True while progress is below costTurn - 1. With costTurn 3, progress 0 and 1 need more and 2
     * does not.
     */
    public boolean productionNeedsMoreTurns() {
        if (isProducingCurrently()) {
            float timeNeeded = this.currentlyBuilding.paramToBuildClassInfoGrabber.costTurn;
            if (this.currentlyBuilding.nextTurnsPressed < timeNeeded - getFactoryProductionRatePerTurn()) {
                return true;
            }
        }
        return false;
    }

    public void registerCallCarrier(int callType, int posMyX, int posMyY, int posEnemyX, int posEnemyY) {
        // Ignored while a call is pending. The first coordinate pair becomes the final destination
        // and the second the rendezvous.
        if (getAiCallCarrier() != null) return;
        setAiCallCarrier(new CallCarrier(callType, map.getTileLocation(posMyX, posMyY), map.getTileLocation(posEnemyX, posEnemyY)));
    }

    public void remainingActionConsume(Const.EffectDef effectUsed) {
        // Effects priced in action points take that many, floored at 0. Others take one.
        if (effectUsed.hasSpecCost() && effectUsed.specCost == Const.ECost.ACTION_POINT) {
            setRemainingActionCount(getRemainingActionCount() - effectUsed.specCostNr);
            if (getRemainingActionCount() < 0) setRemainingActionCount(0);
            map.mapUiConnector.updateUiUnitRemainingToDo(Unit.this);
            EventHandler.eventUnitRemainActionChanged(map.game, this);
        } else {
            remainingActionConsume(false);
        }
    }

    /**
     * One action, floored at 0, or all of them when remainingActionSet0 is set.
     */
    public void remainingActionConsume(boolean remainingActionSet0) {
        if (!remainingActionSet0) {
            setRemainingActionCount(getRemainingActionCount() - 1);
            if (getRemainingActionCount() < 0) setRemainingActionCount(0);
        } else {
            setRemainingActionCount(0);
        }
        map.mapUiConnector.updateUiUnitRemainingToDo(this);
        EventHandler.eventUnitRemainActionChanged(map.game, this);
    }

    public void remainingActionModify(int modifyWith, boolean updateUiConnector) {
        // Adds without clamping. The event fires even when the UI update is skipped.
        setRemainingActionCount(getRemainingActionCount() + modifyWith);
        if (updateUiConnector) map.mapUiConnector.updateUiUnitRemainingToDo(this);
        EventHandler.eventUnitRemainActionChanged(map.game, this);
    }

    public void remainingActionUnConsume() {
        setRemainingActionCount(this.maxActionCount);
        map.mapUiConnector.updateUiUnitRemainingToDo(this);
        EventHandler.eventUnitRemainActionChanged(map.game, this);
    }

    public void removeUnitLevelCaches() {
        this.getFactoryBuildableUnitTypesCache = null;
    }

    public void resetUnitProperties() {
        // Later assignments win: canWalkForest, canOccupyBuilding and canBeCarried end false, and
        // bonusHealing ends 0.
        this.costTurn = 1;
        this.sight = 0;
        this.needOccupacyDisplay = false;
        this.rangeAttack = 1;
        this.rangeAttackMin = 0;
        this.hpMax = 0;
        this.hpMaxPercent = 0;
        this.armorPierce = 0;
        this.armorNormal = 0;
        this.power = 0;
        this.powerBaseModifier = 0;
        this.powerRange = 0;
        this.powerRangePenaltyPercent = 0;
        this.powerRangePowerDrop = 0;
        this.maxActionCount = 1;
        this.dodgeRanged = 0;
        this.dodgeClose = 0;
        this.dodgeCounter = 0;
        this.rangeSwim = 0;
        this.rangeWalk = 0;
        this.rangeFly = 0;
        this.rangeFlySpace = 0;
        this.mendRate = 0;
        this.rangeHeal = 0;
        this.healRate = 0;
        this.canWalkHill = false;
        this.canWalkForest = true;
        this.canKillForest = false;
        this.canOccupyBuilding = true;
        this.carryCapacity = 0;
        this.canBeCarried = true;
        this.bonusHealing = 1;
        this.bonusMending = 0;
        this.convertRange = 0;
        this.convertPossibility = 0;
        this.convertResistance = 0;
        this.abilityPower = 0;
        this.haveBonusAgainst = null;
        this.haveBonusAgainstMapped = null;
        this.bestAgainstMeGround = null;
        this.bestAgainstMeWater = null;
        this.builders = null;
        this.grantorShopItems = null;
        this.canNotCarryMe = null;
        this.canCarryThese = null;
        this.canNotCarryThese = null;
        this.isCarriedButRevealed = false;
        this.isCarriedUnitSurvivesIfIDie = false;
        this.isCarrierRemovesTerrainDrawbacks = false;
        this.isCarrierHidesCarriedUnits = true;
        this.isCarrierCanCarryUnderConstruction = false;
        this.isCarrierLetCarriedUnitsToShoot = false;
        this.unitSizeRow = 1;
        this.unitSizeCol = 1;
        this.attackTypeArrow = false;
        this.attackTypeBurningRock = false;
        this.isOccupiableBuilding = false;
        this.powerAccuracyPenalty = 0;
        this.rangeMend = 0;
        this.canWalkWater = false;
        this.canWalkGround = true;
        this.canWalkHill = false;
        this.canWalkForest = false;
        this.canWalkSpace = false;
        this.canFlyAsteroid = false;
        this.canKillForest = false;
        this.canOccupyBuilding = false;
        this.carryCapacity = 0;
        this.canBeCarried = false;
        this.isCarriedUnitSurvivesIfIDie = false;
        this.isWalkableThrough = true;
        this.isFactory = false;
        this.isFactoryThatNotAffectsFactoryLimits = false;
        this.canBuild = false;
        this.bonusHealing = 0;
        this.bonusMending = 0;
        this.bonusMendingWhenConstructing = 0;
        this.convertRange = 0;
        this.convertPossibility =0;
        this.convertResistance = 0;
        this.currentlyBuilding = null;
        this.isCarriedButRevealed = false;
        this.isStealthUnit = false;
        this.canSeeStealthUnits = false;
        this.isUnderConstruction = false;
        this.hp = 0;
        this.hpPercent = 0;
        this.carriedUnits = null;
        this.specUnitActions = null;
        this.emulatesTerrains = null;
        this.weaponEffects = null;

        setRemainingMovement( 0);
        setRemainingActionCount(1);
    }

    /**
     * Refills actions and movement, or sets both to 0 while disabled.
     */
    public void revokeUnitOnNextTurn() {
        if (!isDisabled()) {
            remainingActionUnConsume();
            setRemainingMovement(getMovementRange(), true);
        } else {
            remainingActionConsume(true);
            setRemainingMovement( 0, true);
        }
    }

    public void setAiCallCarrier(CallCarrier aiCallCarrier) {
        this.aiCallCarrier = aiCallCarrier;
    }

    public void setAiTask(Ai.AiTask aiTask, float aiTaskScore) {
        this.aiTask = aiTask;
        this.aiTaskScore = aiTaskScore;
    }

    public void setCarriedUnits(ArrayList<Unit> carriedUnits) {
        // Unlinks the old passengers and links the new ones to this carrier.
        if (this.carriedUnits != null) for (Unit carriedUnit : this.carriedUnits) carriedUnit.carriedBy = null;
        this.carriedUnits = carriedUnits;
        if (this.carriedUnits != null) for (Unit carriedUnit : this.carriedUnits) carriedUnit.carriedBy = this;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setPlayer(Player player) {
        setPlayer(player, true);
    }

    /**
     * With updateUnitList false the players' lists stay untouched, as for temporary units. The
     * first owner's id stays in playerGlobalIDCreator. Caches are dropped since buildables depend
     * on the owner.
     */
    public void setPlayer(Player player, boolean updateUnitList) {
        Player oldPlayer = this.player;
        if (updateUnitList && oldPlayer != null && oldPlayer != player) {
            //remove unit from player
            oldPlayer.removeUnitFromUnitList(this);
        }

        this.player = player;
        if (updateUnitList && (oldPlayer == null || oldPlayer != player)) player.addUnitToUnitList(this);

        removeUnitLevelCaches();
        this.playerGlobalID = this.player.globalID;
        if (ZTSPacket.isStrEmpty(this.playerGlobalIDCreator))
            this.playerGlobalIDCreator = this.playerGlobalID;

        this.playerIndex = player.playerIndex;
    }


    public void setRemainingActionCount(int remainingActionCount) {
        this.remainingActionCount = remainingActionCount;
        // Keeps remainingAction in step with the count.
        remainingAction = remainingActionCount > 0;
    }

    public void setRemainingMovement(int remainingMovement) {
        this.remainingMovement = remainingMovement;
    }

    public void setRemainingMovement( int remainingMovement, boolean updateUiConnector) {
        // Forced to 0 under construction. The movement event fires even without the UI update.
        this.remainingMovement = isUnderConstruction ? 0 : remainingMovement;
        if (updateUiConnector)
            map.mapUiConnector.updateUiUnitRemainingToDo(this);
        EventHandler.eventUnitRemainMovementChanged(map.game, this);
    }

    /**
     * Also refreshes the unit's draw order from the new row.
     */
    public void setRowColumn(int row, int column) {
        this.row = row;
        this.column = column;
        setUnitZIndex();
    }

    public void setUnitZIndex() {
        if (map != null && map.mapUiConnector != null)
            map.mapUiConnector.setUnitZIndex(this, row);
    }

    /**
     * A waypoint sets WAYPOINT_GO, and clearing it sets NORMAL. The status refresh needs the map's
     * UI connector.
     */
    public void setWayPoint(WorldMap.TileLocation wayPoint) {
        this.wayPoint = wayPoint;
        if (this.wayPoint != null) {
            this.unitStance = EUnitStance.WAYPOINT_GO;
        } else {
            this.unitStance = EUnitStance.NORMAL;
        }
        this.map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
    }

    /**
     * Reorders by Const.effectDefIDInPriorOrder. Ids missing from that order are left out, and
     * their positions stay 0 at the end.
     */
    public int[] sortWeaponOptions(int[] prepareWeaponList) {
        int[] result = new int[prepareWeaponList.length];
        int[] effectDefIDInPriorOrder = Const.effectDefIDInPriorOrder;
        int c = 0;
        for (int effectID : effectDefIDInPriorOrder) {
            if (ZTSPacket.arrayFind(prepareWeaponList, effectID) != -1) {
                result[c] = effectID;
                c++;
            }
        }
        return result;
    }

    /**
     * After the first call the argument is ignored, so the cache belongs to one type. upgradeUnit
     * resets it.
     */
    public int[] sortWeaponOptionsForSpellsAndUseCache(int[] prepareWeaponList) {
        int[] options;
        if (cacheSpellWeaponOptionsSorted == null) {
            options = sortWeaponOptions(prepareWeaponList);
            cacheSpellWeaponOptionsSorted = options;
        } else {
            options = cacheSpellWeaponOptionsSorted;
        }
        return options;
    }

    public void stanceToNormal() {
        // The waypoint is cleared first, because setWayPoint(null) itself sets NORMAL.
        setWayPoint(null);
        this.unitStance = EUnitStance.NORMAL;
    }

    public void stanceToStandGround() {
        // Cleared first, since setWayPoint(null) would otherwise overwrite STAND_GROUND with
        // NORMAL.
        setWayPoint(null);
        this.unitStance = EUnitStance.STAND_GROUND;
        map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
    }

    public void startCooldownOnSpawn() {
        // Starts the cooldown of every spell marked IS_COOLDOWN_ON_SPAWN.
        SparseArrayToGson optionsAll = UnitSamples.getSample(type).weaponEffectOptions;
        if (optionsAll != null) {
            int[] options = (int[]) optionsAll.get(-3);
            options = sortWeaponOptionsForSpellsAndUseCache(options);
            for (int effectDefID : options) {
                Const.EffectDef effectDef = Const.effectDefs.get(effectDefID);
                if (effectDef.hasSpec(Const.ESpec.IS_COOLDOWN_ON_SPAWN)) {
                    EffectManager.startCooldownIfAny(this, effectDef);
                }
            }
        }
    }

    public void startCountdownOnSpawn() {
        EffectManager.unitStartNewTurnRunEffectsOnUnit(this, true);
    }

    public ArrayList<TerrainAffinity> terrainAffGet() {
        // Sample units translate their affinities on each call.
        if (isSampleUnit()) {
            LoadUnitDefinitions.translateAllJsonNamingsTerrainAff(this, 1);
        }
        return this.terrainAff;
    }

    /**
     * Translates the sample's trnBonusList only when the table is empty and a list exists.
     */
    public void translateBonusListIfNeeded(Unit sample) {
        boolean needTranslating;
        if (sample.haveBonusAgainstMapped == null || sample.haveBonusAgainstMapped.size() <= 0) {
            needTranslating = sample.trnBonusList != null && sample.trnBonusList.length != 0 && !sample.isTrnBonusListTranslated();
        } else {
            needTranslating = false;
        }
        if (needTranslating) {
            LoadUnitDefinitions.translateAllJsonNamingsBonuslist(sample);
            translateAllJsonNamingsErrors.clear();
        }
    }

    public Bonus[] trnBonuslistGet() {
        translateBonusListIfNeeded(this);
        return trnBonusList;
    }

    public void unRegisterCallCarrier() {
        // Releases the assigned carrier before dropping the call.
        if (getAiCallCarrier() == null) return;
        deassignCalledCarrier();
        setAiCallCarrier(null);
    }

    public void unitNextTurn() {
        // Carriers heal and mend each passenger first, when enabled and able. Then the passenger's
        // own next turn runs. Finally this unit refills.
        if (canCarry()) {
            for (Unit carried : getCarriedUnitsForReading()) {
                if (!isDisabled() && canHealCarriedUnits()) {
                    carried.applyHeal(this, false);
                }
                if (!isDisabled() && canMendCarriedUnits()) {
                    carried.applyMend(this);
                }
                carried.unitNextTurn();
            }
        }
        revokeUnitOnNextTurn();
        if (isUnitHiddenInBuildingOrTemporaryInvisible()) map.mapUiConnector.hideUiUnit(this);


    }

    public void unitPreNextTurn() {
        doInstinctActionsAutomatically();
    }


    public enum EIsUnitVisibile {YES, NO, YES_FOR_STATIC_UNIT}

    /**
     * A running effect on a unit. A caster given at construction sets the caster id and owner id.
     */
    public class EffectAffect{
        private int effectDefID;

        public String effectCasterPlayerGlobalID;

        /**
         * The unit who cast the effect. May be null.
         */
        public transient Unit effectCasterUnit;
        public Integer effectCasterUnitID=null;

        /**
         * Turns the effect has left. setTurnsLeft refreshes the UI when a unit is passed.
         */
        public int turnsLeft;

        /**
         * Holds thisManyTimes, which getAmount reads. Null counts as 1.
         */
        public PropChgModifiers efAlter=null;

        public int origin=0;
        public Integer dataUnitType;

        public EffectAffect(int effectDefID, int turnsLeft, Unit effectCasterUnit,int origin) {
            resetAllData(null,effectDefID,turnsLeft,
                effectCasterUnit,null,origin,null,new PropChgModifiers(1,1));
        }

        public EffectAffect(int effectDefID, int turnsLeft, Unit effectCasterUnit,int origin,Integer dataUnitType) {
            resetAllData(null,effectDefID,turnsLeft,
                effectCasterUnit,null,origin,dataUnitType,new PropChgModifiers(1,1));
        }

        @Override
        public EffectAffect clone(){
            // The caster reference is shared. efAlter is copied through cloneMe, which keeps only
            // density and count.
            EffectAffect cl = new EffectAffect(getEffectDefID(),turnsLeft,null,origin);
            cl.origin=this.origin;
            cl.effectCasterPlayerGlobalID=this.effectCasterPlayerGlobalID;
            cl.effectCasterUnitID=this.effectCasterUnitID;
            cl.effectCasterUnit=this.effectCasterUnit;
            cl.dataUnitType=this.dataUnitType;
            cl.efAlter=this.efAlter.cloneMe();
            return cl;
        }

        public int getAmount(){
            if(efAlter==null){
                return 1;
            }
            else return efAlter.thisManyTimes;
        }

        public Player getCasterPlayer(Game game) {
            //the caster player is looked up by its global id
            if(!ZTSPacket.isStrEmpty(effectCasterPlayerGlobalID)){
                Player pl = game.getPlayerByID(effectCasterPlayerGlobalID);
                if(Defines.isL())Defines.logv("getCasterPlayer","(v2) player global id:" + effectCasterPlayerGlobalID
                        + " player found:" + pl);
                return pl;
            }
            return null;
        }

        public Const.EffectDef getEffectDef(){
            return EffectManager.getEffectDefSafe(getEffectDefID());
        }

        public int getEffectDefID() {
            return effectDefID;
        }

        public Integer getForcedTransformUnitType() {
            if(dataUnitType!=null){
                return dataUnitType;
            }
            return getEffectDef().getForcedTransformUnitType();
        }

        public boolean hasAliveCaster(){
            return effectCasterUnit!=null && effectCasterUnit.isAlive();
        }

        public boolean isInCooldown(Unit unit){
            return EffectManager.isEffectInCooldown(unit,this.effectDefID);
        }

        public String logAura(){
            return " aura:"+ getEffectDef().effectNameString+" radius:"+ getEffectDef().auraRadius;
        }

        /**
         * Sets all the data of this affect.
         */
        public void resetAllData(Unit unit, int effectDefID,int turnsLeft, Unit effectCasterUnit, String effectCasterPlayerGlobalID,
                int origin, Integer dataUnitType,PropChgModifiers alteration) {
            // With a null unit, setting the turns causes no UI update.
            setEffectDefID(effectDefID);
            setTurnsLeft(unit,turnsLeft);
            this.origin=origin;
            this.dataUnitType=dataUnitType;
            this.efAlter=alteration;
            // A given player id wins. Otherwise the caster's owner's id is used.
            if(effectCasterPlayerGlobalID!=null) this.effectCasterPlayerGlobalID=effectCasterPlayerGlobalID;
            if(effectCasterUnit!=null) {
                if(this.effectCasterPlayerGlobalID==null)this.effectCasterPlayerGlobalID=effectCasterUnit.getPlayer().globalID;
                this.effectCasterUnitID= effectCasterUnit.getId();
                this.effectCasterUnit = effectCasterUnit;
            }
        }

        public void setEffectDefID(int effectDefID) {
            this.effectDefID = effectDefID;
        }

        public void setTurnsLeft(Unit unit,int turnsLeft) {
            // The UI is refreshed only on a real change with a unit given.
            boolean change = (turnsLeft != this.turnsLeft);
            this.turnsLeft = turnsLeft;
            if(change && unit!=null) unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
        }
    }

    public enum EWeaponSlotType{
        HEAL,MEND,SPELLCAST,WP1,WP2;
    }

    public void unitSpotOnHpChange(float hp) {
        //Shows the hp change as a positive or negative number on the map
        if(hp>0) {
            String s = "+" + DocHandler.fmt(hp);
            map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.HEAL, s,this);
        }
        if(hp<0) {
            String s = DocHandler.fmt(hp);
            map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.DAMAGE_TARGET, s,this);
        }
    }

    /**
     * Clears caches, repairs a lost map reference, and runs production with isMyTurn as the skip
     * flag. Revealed passengers are shown again. On other players' turns, cooldowns and effects
     * run.
     */
    public void unitStartNewTurn(boolean isMyTurn, boolean isGameJustStarted,WorldMap map) {
        removeUnitLevelCaches();
        checkMapReferenceExistance(map);

        this.unitStartNewTurnFactoryProduction( isMyTurn,isGameJustStarted);

        //a carried but revealed unit gets its icon shown again
        if(isMyTurn && isCarriedButRevealed)map.mapUiConnector.showUiUnit(this);
        map.mapUiConnector.updateUiUnitRemainingToDo(this);

        if(!isMyTurn) {
            EffectManager.decreaseEffectCooldownCounters(this);
            EffectManager.unitStartNewTurnRunEffectsOnUnit(this,false);
        }
    }

    public void upgradeUnit(UnitUpgradeDef unitUpgrade) {
        //values of the old unit type, kept before the type changes
        final float TOTAL_HP=this.hpMax;
        boolean isMovementFull=remainingMovement==getMovementRange();
        float hpLeft=-1;
        if(isUnitInjured()){
            hpLeft=hp;
        }
        map.auras.auraUnitSpawnedOrMovedOrDies(this,null,true);
        type=unitUpgrade.grantedUnitType;
        cacheSpellWeaponOptionsSorted = null;
        boolean wasUnderConst=isUnderConstruction;
        Boolean setDisabled = isSetDisabled;
        int remainingMovementBefore = this.getRemainingMovement(false);
        int prevRemainingActionCount = this.getRemainingActionCount();

        // Stats are re-read from the new sample, then owner changers and enchantments are applied
        // again.
        this.initUnitProperties(false,false);
        applyPropChange(null,true,false);
        EffectManager.applyEnchantmentEffects(this);
        if(hpLeft>-1){
            //the hp left is scaled to the new max hp
            this.hp = hpLeft  / TOTAL_HP * this.hpMax;
            //rounded up unless under construction
            if( !isUnderConstruction)this.hp=Math.round(Math.ceil(this.hp));
        }
        map.auras.auraUnitSpawnedOrMovedOrDies(this,null,false);

        //the saved values are restored directly
        this.isSetDisabled=setDisabled;
        this.isUnderConstruction=wasUnderConst;

        setRemainingMovement(remainingMovementBefore);
        if(isMovementFull)setRemainingMovement(getMovementRange());
        setRemainingActionCount(prevRemainingActionCount);

        map.mapUiConnector.refreshUnitUi(this);
    }

    public static class PropChgModifiers{
        public transient Unit casterUnit;
        public transient Player casterPlayer;
        /**
         * Scales m in applyPropChange for any changer.
         */
        public float density;

        /**
         * If =1 then the density applies once, if it is =2 then it applies twice...
         */
        public int thisManyTimes=1;
        public transient Const.EffectDef ef;

        public PropChgModifiers(float density,int thisManyTimes,Unit casterUnit, Const.EffectDef ef) {
            this.thisManyTimes=thisManyTimes;
            this.casterUnit=casterUnit;
            this.ef=ef;
            this.density = density;
        }

        public PropChgModifiers(float density,int thisManyTimes) {
            this.thisManyTimes=thisManyTimes;
            this.density = density;
        }

        public PropChgModifiers(float density){
            this.density=density;
        }

        public PropChgModifiers cloneMe(){
            return new PropChgModifiers(this.density,this.thisManyTimes);
        }

        public boolean hasCasterBasedAltering(){
            return ef!=null && casterUnit!=null;
        }

        public String logMe(){
            return "density:" +density + " thisManyTimes:"+thisManyTimes+
                    ((ef!=null)?" ef:"+ef.effectNameString:"")+
                    ((casterUnit!=null)?" caster:"+casterUnit.name()+" abilitypower:"+casterUnit.abilityPower:"")
                    ;
        }
    }

    public static class ParamToBuild{
        private int createUnitClass;
        /**
         * Turns of progress so far, compared against costTurn.
         */
        float nextTurnsPressed=0;
        int toRow;
        int toColumn;
        /**
         * Transient builder whose passengers can put the order on hold. It is lost on save.
         */
        transient Unit unitBuilder;
        boolean intoBuilderUnit;
        ParamToBuildClassInfoGrabber paramToBuildClassInfoGrabber;

        public ParamToBuild(int toRow, int toColumn, Unit unitBuilder, Class unitClass, int createUnitClass,
                boolean intoBuilderUnit, ParamToBuildClassInfoGrabber paramToBuildClassInfoGrabber) {
            this.toRow=toRow;
            this.toColumn=toColumn;
            setCreateUnitClass(createUnitClass);
            this.unitBuilder=unitBuilder;
            this.intoBuilderUnit=intoBuilderUnit;
            this.paramToBuildClassInfoGrabber=paramToBuildClassInfoGrabber;
        }

        public int getCreateUnitType() {
            return createUnitClass;
        }

        public int getTurnsLeftRounded(){
            // Rounded up: 2.5 turns left shows as 3.
            return (int)Math.round(Math.ceil(getTurnsLeftValue()));
        }

        public float getTurnsLeftValue(){
            return paramToBuildClassInfoGrabber.costTurn-nextTurnsPressed;
        }

        public float getTurnsLossIfBuildChanging(){
            return nextTurnsPressed;
        }

        //the production waits while the builder is full
        public boolean isOnHold(){
            // Builders with capacity 0 never hold.
            return unitBuilder!=null && unitBuilder.getCarriedUnits().size()>=unitBuilder.carryCapacity
                    && unitBuilder.carryCapacity!=0;
        }

        public void setCreateUnitClass(int createUnitClass) {
            this.createUnitClass = createUnitClass;
        }

        /**
         * Why the production can not come out now, for the carrier dialog: the builder is full
         * (isOnHold), or checkProducability finds the pop limit, the factory limit or a unique or
         * legendary unit already there. errorMsg stays null when all is well.
         */
        public ProductionLocationAndResult isOnHoldEx(Unit builder) {
            // A missing sample skips the producability checks. The first problem found sets
            // errorMsg.
            ProductionLocationAndResult result = new ProductionLocationAndResult();
            Unit product = UnitSamples.getSample(getCreateUnitType());
            CheckResultProducability check = product == null ? null : checkProducability(builder.getPlayer(), product);
            if (isOnHold())
                result.errorMsg = Tools.getTextFromStringID("dialog_buildables_warn_no_space_for_building");
            else if (check != null && check.isMaxPopReached)
                result.errorMsg = Tools.getTextFromStringID("game_u_have_reached_pop_limit");
            else if (check != null && check.isFactoryLimitsReached)
                result.errorMsg = Tools.getTextFromStringID("dialog_buildables_warn_cannot_build_factory");
            else if (check != null && check.isLegendaryOrUniqueProblem)
                result.errorMsg = Tools.getTextFromStringID("game_u_have_unique_already");
            return result;
        }

        public static class ProductionLocationAndResult {
            public String errorMsg = null;

            public boolean allOK() {
                return errorMsg == null;
            }
        }
    }

    public enum EQueryIndicators{
        ONLY_AURA,ONLY_NON_AURA,BOTH
    }

    public enum ESpecUnitAction{
        IS_FUN_UNIT,
        TECH_IS_PROP_CHANGER,
        TECH_AGE,
        TECH_LEVEL_UP,
        TECH_STEALING,
        TECH_STEALING_DEFENSE,
        TECH_LOYALTY,
        TECH_SEE_ALLY_LOS,
        TECH_BONE_SIGHT,
        TECH_NATURE_CALL,
        IS_TOJAS,
        IS_LEGENDARY,
        IS_UNIQUE,
        IS_ALL_TECH_MEMBER,
        IS_NOT_ALL_TECH_MEMBER,
        IS_REANIMATABLE,
        IS_TERRAIN_ENTITY,
        IS_TC,
        IS_PASSIVE_UNIT,
        PROD_SPEEDUP,
        IS_TECH_DEFAULT_FOR_AI,
        IS_EFFECT_AFFECT,
        IS_EFFECT_NOT_FOR_UNDERCONSTR,
        CAN_BE_FLOWN_TRU,
        CAN_BE_PASSED_BY_ENEMY,
        NO_WALKABLE_TROUGH,
        IS_OCCUPIABLE,
        IS_STEALABLE,
        IS_CARRIED_DAMAGABLE,
        IS_CARRIED_SURVIVES_INTACT,
        NO_CONSTRUCT,
        NO_MEND_HIMSELF,
        NO_MEND_HEAL_FROM_UNITS,
        CAN_MEND_IT_CAN_CONSTRUCT,
        CAN_FLY,
        CAN_FLY_HIGH,
        CAN_HIT_FLYING,
        CAN_NOT_LOAD_UNLOAD,
        CAN_LOAD_UNLOAD,
        IS_LOAD_UNLOAD_COST_MOVEMENT,
        CAN_NOT_COUNTERATTACK,
        NO_PLAYER_CONTROLLED,
        IS_BUILD_IMMEDIATE,
        CAN_GO_TRU_ENEMY_OBJECTS,
        IS_STEPPABLE,
        IS_INATTACKABLE,
        IS_MIRROR_UNIT,
        IS_INCONVERTIBLE,
        IS_FACTORY_NOT_COUNTED,
        IS_FACTORY_COUNTED_AS_MEGA,
        IS_FACTORY_COUNTED_AS_NORMAL,
        IS_DECREASE_COUNT_FACTORY,
        IS_DECREASE_COUNT_MEGA,
        IS_DIE_HARD,
        IS_MOVEMENT_COSTS_ACTION,
        IS_MOVEMENT_COSTS_ALL_ACTION,
        IS_BLOCKING_TERRAIN_AFFECTS,
        IS_INFINITE_TALL,
        IS_INFINITE_TALL_FOR_MOVE,
        IS_TELEPORT,
        POP_NOT_CONSUMER,
        POP_CONSUMER,
        STEALTH_UNIT,
        STEALTH_ONLY_UNIT,
        STEALTH_EXPLODES_ON_STEP,
        STEALTH_FORCES_STEP_ON,
        STEALTH_FORCES_STEP_BLOCKED,
        STEALTH_CAN_SEE_STEALTH,
        CAN_STEAL_TECH_FROM_TC,
        CAN_SPY_ENEMY_CARRIER,
        BYPASS_ARMOR,
        BYPASS_PARMOR,
        IS_EFFECT_REDUCED_BY_ARMOR,
        IS_EFFECT_REDUCED_BY_PARMOR,
        ATTACK_FIRST_STRIKE,
        ATTACK_FULL_COUNTER,
        ATTACK_FULL_COUNTER_IF_BONUS,
        ATTACK_COUNTER_DOUBLE,
        ATTACK_COUNTER_QUARTERED,
        ATTACK_COUNTER_NO_BONUS_VS_BONUS,
        ATTACK_COUNTER_NO_BONUS,
        ATTACK_NO_COUNTER_BONUS_AGAINST_ME,
        ATTACK_COUNTER_QUARTERED_AGAINST_ME,
        CAN_NOT_ATTACK_WHEN_GARRISONED,
        ATTACK_NO_COUNTER_AGAINST_ME,
        ATTACK_NEEDS_OPERATOR,
        ATTACK_ACCURACY_DECR_BY_SPEED,
        ATTACK_ACCURACY_MISS_TO_ADJACENT,
        ATTACK_NOT_RANGED,
        NO_LOOK_FOR_HEAL,
        AI_NO_DEFEND_TC,
        AI_FACTORY_SINGLE,
        AI_NOT_TO_BUILD_FACTORY,
        AI_USE_AS_OCCUPIER,
        IS_GAIA_ANIMAL,
        IS_GAIA_AI_ANIMAL_PEACEFUL,
        IS_GAIA_AI_ANIMAL_HOSTILE,
        IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED,
        TRANSPORTING_VEIN,
        SPAWNPOINT_2_PLAYER,
        SPAWNPOINT_4_PLAYER,
        SPAWNPOINT_6_PLAYER,
        MAP_RULE_2P,
        MAP_RULE_4P,
        MAP_RULE_MAX_4P,
        MAP_RULE_TC_ON_SHORE,
        IS_INV_SHOP,
        IS_UNIQUE_PRODUCING,
        IS_INDESTRUCTABLE,
        TECH_REPEATABLE,
        TECH_AFFECTS_WHEN_RESEARCHED,
        CAN_MOVE_MULTI,
        EXECUTE_EFFECTS_ON_SPAWN,
        IS_TECH_NOT_STEALABLE,
        NO_PLAYER_SKINNABLE,
        AI_NOT_OCCUPIES,
        NO_PROD_SPEEDUP
    }

    public static class UnitList {
        public String copyFromUnit;

        /**
         * Both units and categories can be on the list
         */

        public String[] unitTypes;
        public String[] categories;
        public String[] excludeUnitTypes;

        /**
         * Translated type ids, null until translation.
         */
        public transient HashSet<Integer> translatedList;

        public boolean isTranslated(){
            return translatedList!=null;
        }

        public String logMe(){
            String rs = ("copyfromuunit:" +copyFromUnit + ";");
            rs+="unit types:";
            if(unitTypes!=null)for(String ut:unitTypes){
                rs+=(ut+",");
            }
            rs+=";";
            rs+="categories:";
            if(categories!=null)for(String ut:categories){
                rs+=(ut+",");
            }
            rs+=";";
            rs+="translatedList:";
            if(translatedList!=null)for(Integer ut:translatedList){
                rs+=(ut+",");
            }
            rs+=";";
            return rs;
        }
    }

    public static class UnitUpgradeDef {
        private HashSet<Integer> grantorTech;
        public int grantedUnitType,revokedUnitType;

        public UnitUpgradeDef(int revokedUnitType, int grantedUnitType, HashSet<Integer> grantorTech) {
            this.revokedUnitType = revokedUnitType;
            this.grantedUnitType = grantedUnitType;
            this.setGrantorTech(grantorTech);
        }

        @Override
        public boolean equals(Object obj) {
            boolean eql=false;
            if(obj instanceof UnitUpgradeDef){
                UnitUpgradeDef oth = (UnitUpgradeDef)obj;
                if(revokedUnitType == oth.revokedUnitType && grantedUnitType==oth.grantedUnitType
                        && getGrantorTech()==oth.getGrantorTech()) {
                    eql = true;
                }
            }

            return eql;
        }

        public HashSet<Integer> getGrantorTech() {
            return grantorTech;
        }

        boolean isValid(){
            // Needs positive types and a first grantor tech above 0, in iteration order.
            return revokedUnitType>0 && grantedUnitType>0 && getGrantorTech()!=null && getGrantorTech().iterator().next()>0;

        }

        public void setGrantorTech(HashSet<Integer> grantorTech) {
            this.grantorTech = grantorTech;
        }
    }

    /**
     * The unit's inventory, saved with the unit. Units whose type defines inventory slots or a
     * backpack get it on first use (getInventory).
     */
    public InventoryHandler.Inventory inventory = null;
    /** Slot names of the inventory, from the unit definition or the map editor. */
    public ArrayList<String> invSlots = null;
    public int invBackpackSize = 0;
    public int invBackpackCols = 0;

    /** Names of the fields the map editor changed on this unit; they are saved with the map. */
    public ArrayList<String> mapeditStatsModified = null;

    /** The AI's production reasoning for this factory, newest line first, shown by the debug dialog. */
    public transient String debugProductionLog = null;

    public boolean hasInventory() {
        // Has items, named slots or a backpack.
        return inventory != null || invSlots != null || invBackpackSize > 0;
    }

    /**
     * Null for a unit without inventory. A unit whose type defines slots or a backpack gets an
     * empty inventory of that shape on the first call.
     */
    public InventoryHandler.Inventory getInventory() {
        // Created on first call with the type's shape.
        if (inventory == null && hasInventory()) {
            inventory = new InventoryHandler.Inventory(this, invSlots, invBackpackSize, invBackpackCols);
        }
        return inventory;
    }

    /**
     * A shop, or an inventory that holds at least one item, can be bought or looted from.
     */
    public boolean hasInventoryToLootFrom() {
        // A shop, or an inventory with at least one item.
        return hasInventory() && (hasSpecUnitAction(ESpecUnitAction.IS_INV_SHOP) || !getInventory().getAllItems(true).isEmpty());
    }

    /**
     * False when an equipped weapon item that uses ammo has no ammo left to shoot. The flag only
     * tells whether the caller asks before posting the attack (false) or to show why it failed
     * (true); the check is the same.
     */
    public boolean canAttackWithItems(boolean forMessage) {
        // A unit without inventory or slots can always attack.
        if (!hasInventory() || getInventory().slots == null) return true;
        for (InventoryHandler.Slot s : getInventory().getAllSlots(true)) {
            if (s.hasItem() && s.item.isInActivatingSlot(s) && s.item.getItemType().isWeaponUsingAmmo()
                    && getInventory().getItemAmmoToShoot(s) == null) {
                return false;
            }
        }
        return true;
    }

    /**
     * The unit belongs to the player watching this device and it is that player's turn.
     */
    public boolean isObserverControlledAndPlaying() {
        // Owned by the observer, on its turn.
        return getPlayer() != null && getPlayer() == map.turnHandler.currentObservingPlayer && map.turnHandler.isUnitTurn(this);
    }

    public void addMapeditStatsModified(String fieldName) {
        // No duplicates.
        if (mapeditStatsModified == null) mapeditStatsModified = new ArrayList<>();
        if (!mapeditStatsModified.contains(fieldName)) mapeditStatsModified.add(fieldName);
    }

    public void removeMapeditStatsModified(String fieldName) {
        // An emptied list goes back to null.
        if (mapeditStatsModified == null) return;
        mapeditStatsModified.remove(fieldName);
        if (mapeditStatsModified.isEmpty()) mapeditStatsModified = null;
    }

    /**
     * Before initUnitProperties resets the unit from its sample: a unit holding the values of the
     * fields named in mapeditStatsModified, and that list; null when the editor changed nothing.
     */
    public Unit initUnitPropertiesSaveMapeditorSetAttributes() {
        // Null when nothing was changed in the editor.
        if (mapeditStatsModified == null || mapeditStatsModified.isEmpty()) return null;
        Unit copy = new Unit();
        copy.mapeditStatsModified = new ArrayList<>(mapeditStatsModified);
        copyMapeditFields(this, copy, copy.mapeditStatsModified);
        return copy;
    }

    /** Drafts: the saved editor values come back and stay marked as editor changes. */
    public void initUnitPropertiesReaddAttributeChanges(Unit saved) {
        // The editor values return and stay marked.
        if (saved == null) return;
        copyMapeditFields(saved, this, saved.mapeditStatsModified);
        mapeditStatsModified = new ArrayList<>(saved.mapeditStatsModified);
    }

    /** Launched games: the saved editor values become the unit's own, no longer marked. */
    public void initUnitPropertiesApplyMapeditorSetAttributes(Unit saved) {
        // The editor values become the unit's own and are no longer marked.
        if (saved == null) return;
        copyMapeditFields(saved, this, saved.mapeditStatsModified);
        mapeditStatsModified = null;
    }

    public void initUnitPropertiesInheritMapeditStatsModified(Unit saved) {
        mapeditStatsModified = saved.mapeditStatsModified == null ? null : new ArrayList<>(saved.mapeditStatsModified);
    }

    /**
     * Copies the named fields by reflection, searching Unit first and then its superclasses. Names
     * found nowhere are skipped silently.
     */
    private static void copyMapeditFields(Unit from, Unit to, ArrayList<String> fieldNames) {
        for (String name : fieldNames) {
            for (Class<?> c = Unit.class; c != null; c = c.getSuperclass()) {
                try {
                    java.lang.reflect.Field f = c.getDeclaredField(name);
                    f.setAccessible(true);
                    f.set(to, f.get(from));
                    break;
                } catch (NoSuchFieldException e) {
                    // look in the superclass
                } catch (IllegalAccessException e) {
                    throw new RuntimeException("copyMapeditFields: " + name, e);
                }
            }
        }
    }

    /**
     * Newest message first, lines separated by a br tag and a newline.
     */
    public void logDebugProductionLog(String tag, String msg) {
        if (Defines.isL()) Defines.logv(tag, msg);
        debugProductionLog = msg + "<br>\n" + (debugProductionLog == null ? "" : debugProductionLog);
    }

    /**
     * The effect def ids the weapon slot offers: the type's options for the slot, then the one an
     * effect placed on the slot (weaponEffects) when it is not among them.
     */
    public ArrayList<Integer> getAllWeaponEffectOptions(int slot) {
        // The type's options for the slot, then the placed effect when it is not already listed.
        ArrayList<Integer> ret = new ArrayList<>();
        Unit sample = UnitSamples.getSample(type);
        if (sample != null && sample.weaponEffectOptions != null && sample.weaponEffectOptions.get(slot) != null) {
            for (int effectDefID : sample.weaponEffectOptions.get(slot)) ret.add(effectDefID);
        }
        if (weaponEffects != null) {
            int placed = weaponEffects.get(slot);
            if (placed != 0 && !ret.contains(placed)) ret.add(placed);
        }
        return ret;
    }

    /** Attached effects that put an effect on one of the unit's weapon slots. */
    public ArrayList<EffectAffect> getAttachedEffectsThatAreWeaponModifiers() {
        // Only affects whose effect def places a weapon effect.
        ArrayList<EffectAffect> ret = new ArrayList<>();
        if (weaponEffectAffects != null) {
            for (EffectAffect ea : weaponEffectAffects) {
                if (ea.getEffectDef() != null && ea.getEffectDef().isWeaponEffectPlacer()) ret.add(ea);
            }
        }
        return ret;
    }

    public int getHealRateToUse() {
        return healRate;
    }

    public int getMendRateToUse() {
        return mendRate;
    }

    /**
     * Whether other stands in this unit's way: an empty tile or the unit itself never does, nor a
     * unit it may walk or fly through or move into (step status 3). An enemy stealth unit it can
     * not see blocks only when hiddenStealthBlocks is set; otherwise the unit walks into it.
     */
    public boolean isUnitBlocksMovement(Unit other, boolean hiddenStealthBlocks) {
        // Passable: an ally that is walkable-through, a unit this one may pass, or one it may move
        // into (status 3).
        if (other == null || other == this) return false;
        if (!hiddenStealthBlocks && canSeeStealthUnit(other) == null) return false;
        boolean passable = (other.getPlayer() != null && other.getPlayer().isAlly(getPlayer()) && other.isWalkableThrough())
                || other.canThisGoTruMe(this) || canStepOnTile(map, other.getSafeRow(), other.getSafeCol(), true, false) == 3;
        return !passable;
    }

    /**
     * IS_INDESTRUCTABLE units are never deleted by hand. The owner (byOwner) may not delete a town
     * centre either; the incinerate shop item may.
     */
    public boolean isUnitDeletableManually(boolean byOwner) {
        // IS_INDESTRUCTABLE units are never deletable. Owners may not delete town centres.
        if (hasSpecUnitAction(ESpecUnitAction.IS_INDESTRUCTABLE)) return false;
        return !byOwner || !isTC();
    }

    public static boolean isUnitDraft(int unitType) {
        // Ids in the local draft range, with the end excluded.
        return unitType >= LocalUnitDrafts.LOCAL_UNIT_TYPE_ID_START && unitType < LocalUnitDrafts.LOCAL_UNIT_TYPE_ID_END;
    }

    public boolean isUnitDraft() {
        return isUnitDraft(type);
    }

    /** For definitions not yet translated: whether trnSpecUnitActions names the action. */
    public boolean hasSpecUnitActionByTrn(ESpecUnitAction action) {
        // Checks the names before translation.
        return trnSpecUnitActions != null && trnSpecUnitActions.contains(action.name());
    }

    /**
     * Translates trnSpecUnitActions into specUnitActions, keeping the names (drafts keep them).
     * Unknown names are left out.
     */
    public ArrayList<ESpecUnitAction> translateSpecUnitActions() {
        // Without names, the current array is listed with nulls skipped.
        ArrayList<ESpecUnitAction> ret = new ArrayList<>();
        if (trnSpecUnitActions == null) {
            if (specUnitActions != null) for (ESpecUnitAction a : specUnitActions) if (a != null) ret.add(a);
            return ret;
        }
        for (String name : trnSpecUnitActions) {
            ESpecUnitAction a = LoadUnitDefinitions.getESpecUnitActionFromString(name);
            if (a != null) ret.add(a);
        }
        specUnitActions = ret.toArray(new ESpecUnitAction[0]);
        return ret;
    }

    /** Translates trnRaces into races, keeping the names. Unknown races are left out. */
    public ArrayList<Integer> translateRaces() {
        // Without names, the current races are listed.
        ArrayList<Integer> ret = new ArrayList<>();
        if (trnRaces == null) {
            if (races != null) for (int r : races) ret.add(r);
            return ret;
        }
        for (String name : trnRaces) {
            int raceID = Races.translateRaceIDString(name);
            if (raceID != -1) ret.add(raceID);
        }
        races = ZTSPacket.arrayToIntArray(ret);
        return ret;
    }

    public static ArrayList<Integer> getRandomTypeForProductionPossibilities(Unit producable, UnitRelations.ERndProdScope mustBeInScope) {
        return getRandomTypeForProductionAllPossibles(producable.type, mustBeInScope);
    }

    public HashSet<Integer> bestAgainstMeGroundGetSafe() {
        // Never null. An empty set replaces null.
        HashSet<Integer> ret = bestAgainstMeGroundGet();
        return ret != null ? ret : new HashSet<>();
    }

    public HashSet<Integer> bestAgainstMeWaterGetSafe() {
        HashSet<Integer> ret = bestAgainstMeWaterGet();
        return ret != null ? ret : new HashSet<>();
    }

    /** Whether the unit's position, through its carriers, is a tile of the map. */
    public boolean getSafeRowColValid() {
        // Needs a map and a position on it, through the carriers.
        return map != null && map.isTileInMap(getSafeRow(), getSafeCol());
    }

    /**
     * Related techs are granted only where the game allows the type: fun units and shop-item
     * types need the game's permission, and the player's race and build list must allow it.
     */
    public static boolean isBuildableInThisGame(Integer type, Game game, Player player) {
        // Fun units and shop-item types need the game's permission, and then the player must be
        // allowed the type.
        if (isFunUnit(type) && !game.canUseFunUpgradeUnits()) return false;
        if (needShopItemToBuild(type) && !game.canUseUpgrades()) return false;
        return player.canBuildUnitType(type);
    }

    /** The product can not be sped up (NO_PROD_SPEEDUP). Call only while producing. */
    public boolean isProducingNonProdSpeedupable() {
        // Call only while producing.
        Unit sample = UnitSamples.getSample(currentlyBuilding.getCreateUnitType());
        return sample != null && sample.hasSpecUnitAction(ESpecUnitAction.NO_PROD_SPEEDUP);
    }

    /**
     * Age technologies are not listed with the buildables, so what needs an age not yet reached
     * is hidden, not shown disabled.
     */
    public static boolean isDependentUnitNotListed(Integer type) {
        // Age technologies are the dependent types left out of the list.
        return isAgeTechnology(type);
    }

    public void stanceTo(EUnitStance stance) {
        // The waypoint is cleared before the stance is set, since clearing it resets the stance to
        // NORMAL.
        setWayPoint(null);
        this.unitStance = stance;
        map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
    }

    public static boolean checkProducabilityLegendaryOrUniqueCollision(Player player, Unit buildable) {
        // Runs all three producability checks and keeps only the unique or legendary result.
        return checkProducability(player, buildable).isLegendaryOrUniqueProblem;
    }
}
