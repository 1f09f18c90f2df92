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
import java.util.Map;
import java.util.Set;

public class Unit extends Buildable implements Serializable {

	/**
	 * A non-static inner class, so each request holds a reference to the Unit that created it.
	 */
	public class CallCarrier {
		public static final int CALL_WATER_CARRIER = 1;
		public static final int CALL_LAND_CARRIER = 2;
		int callType;
		//Where do i want to go after pickup
		WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed;
		//where i actually need to get near first
		private WorldMap.TileLocation tileRendezvous;
		Unit assignedCarrier;

		/**
		 * The final destination is where the task leads after pickup. The rendezvous is the place
		 * to get near first.
		 */
		public CallCarrier(int callType, WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed, WorldMap.TileLocation tileRendezvous) {
			this.callType = callType;
			this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
			setTileRendezvous(tileRendezvous);
		}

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

	public transient IUiUnitReference uiReference;

	public interface IUiUnitReference {

	}

	transient WorldMap.TileLocation[] unitTiles;

	/**
	 * Changing this value makes previously serialized units unreadable. Transient fields are not
	 * serialized and must be rebuilt after loading.
	 */
	private static final long serialVersionUID = 6923299089011476046L;

	public enum EUnitStance {
		NORMAL,
		AI_CONTROL,
		WAYPOINT_GO,
		WAYPOINT_ATTACK,
		STAND_GROUND,
		STAND_GROUND_TILL_HEALED,
		STAND_GROUND_NO_ATTACK,
	}


	public static ArrayList<ESpecUnitAction> notAddableESpecUnitAction; //spec unit actions that are never copied over by applyPropChangeSpecUnitActions

	static ThrowedExceptions translateAllJsonNamingsErrors = new ThrowedExceptions();

	public transient String debugProduction=null;
	public transient WorldMap.TileLocation debugProductionTargetLocation=null;

	public transient WorldMap map;
	private int id;

	public Boolean isSetDisabled = null;
	public float power;
	public int powerBaseModifier = 0;
	public int powerRange = 0;
	public int powerRangePenaltyPercent = 0;
	public float powerRangePowerDrop = 0.0F;
	public float powerAccuracyPenalty = 0.0F;
	public float dodgeRanged = 0.0F;
	public float dodgeClose = 0.0F;
	public float dodgeCounter = 0.0F;
	public float hp = 0.0F; // current health points
	public float hpPercent = 0.0F;
	public float hpMax;
	public float hpMaxPercent = 0.0F;
	public int armorPierce = 0;
	public int armorNormal = 0;
	public int rangeAttack = 1;
	public int rangeAttackMin = 0;
	public int maxActionCount = 1;
	public int sight;
	public boolean attackTypeArrow = false;
	public boolean attackTypeBurningRock = false;

	public String trnUpgradeAncestor;
	public UnitList trnEquivalents;
	public UnitList trnRequires;
	public UnitList trnModifiers;
	public String[] trnEffectAffectTurnsLeft;
	public Bonus[] trnBonusList;
	public UnitList trnValidTargets;
	public UnitList trnInValidTargets;
	public WalkTerrain[] trnWalkTerrain;
	public String[] trnSpecUnitActions;
	public String[] trnEmulatesTerrains;

	public int cosmeticID = 0;
	/**
	 * volatile makes a newly assigned build reference visible to other threads. It does not guard
	 * changes made inside the object.
	 */
	public volatile ParamToBuild currentlyBuilding = null;
	public ParamToBuild currentlyBuildingNextProduct = null;
	public boolean isCarriedButRevealed = false;
	public boolean isStealthUnit = false;
	public boolean canSeeStealthUnits = false;
	public transient int[] detectedStealthUnits;
	public transient int[] canCarryThese;
	public UnitList trnCanCarryThese;


	public int[] canNotCarryMe ;

	public transient int[] canNotCarryThese;
	public UnitList trnCanNotCarryThese;
	public UnitList trnCanNotCarryMe;

	public int carryCapacity = 0;
	public boolean canBeCarried = false; // a unit is carry-able
	public boolean isCarriedUnitSurvivesIfIDie = false;
	@Deprecated
	public boolean isWalkableThrough = true;
	public boolean isFactory = false; // If true, this is a factory building
	public boolean isFactoryThatNotAffectsFactoryLimits = false;
	public boolean canBuild = false;
	public boolean isCarrierRemovesTerrainDrawbacks = false;
	public boolean isCarrierHidesCarriedUnits = true;
	public boolean isCarrierCanCarryUnderConstruction = false;
	public boolean isCarrierLetCarriedUnitsToShoot = false;
	public float bonusHealing = 0.0F;
	public float bonusMending = 0.0F;
	public float bonusMendingWhenConstructing = 0.0F;

	public int unitSizeRow = 1;
	public int unitSizeCol = 1;

	public float abilityPower = 0.0F;
	public transient ArrayList<TerrainAffinity> terrainAff;

	public boolean needOccupacyDisplay = false;
	public boolean isOccupiableBuilding = false;

	public transient Unit carriedBy = null;
	private ArrayList<Unit> carriedUnits = null;

	public String[] trnRaces;
	public String[] trnCategories;
	public String[] trnRelated;

	public int remainingMovement = 0;
	public int rangeWalk = 0;
	@Deprecated
	public int rangeSwim = 0;
	@Deprecated
	public int rangeFly = 0;
	@Deprecated
	public int rangeFlySpace = 0;
	public int mendRate = 0;
	public int healRate = 0;
	public int rangeHeal = 0;
	public int rangeMend = 0;
	public int convertRange = 0;
	public float convertPossibility = 0.0F;
	public float convertResistance = 0.0F;
	public UnitList trnBuilders;
	transient private TaskManager taskManager = new TaskManager();
	public String[] trnTransformToGroups;
	public UnitList trnDetectedStealthUnits;

	public String trnTransformOnDie;
	public String trnTransformOnRevive;
	public String trnTransformTo1;
	public String trnTransformTo2;
	public transient Transform transformOnDie;
	public transient Transform transformOnRevive;
	public transient Transform transformTo1;
	public transient Transform transformTo2;

	@Deprecated
	public transient int[] haveBonusAgainst;
	@Deprecated
	public transient float[] haveBonusValueAgainst;
	public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;

	public UnitList trnRevokerTechs;
	public TrnWeaponEffect[] trnWeaponEffects;
	public ArrayList<EffectAffect> weaponEffectAffects=null;
	public SparseIntArrayToGson weaponEffects = null;

	// can walk conditions
	public boolean canWalkWater = false;
	public boolean canWalkGround = true;
	public boolean canWalkHill = false;
	public boolean canWalkForest = false;
	public boolean canWalkSpace = false;
	public boolean canFlyAsteroid = false;
	public boolean canKillForest = false;
	public boolean canOccupyBuilding = false;

	private boolean remainingAction = true;
	private int remainingActionCount = 0;

	private int row;
	private int column;
	transient long cachedHighlightID=0;
	transient int[][] cachedHighlight;
	public transient int[] invalidTargets;
	public transient int[] validTargets;
	public transient ArrayList<Integer> bestAgainstMeGround;
	public UnitList trnBestAgainstMeGround;
	public transient ArrayList<Integer> bestAgainstMeWater;
	public UnitList trnBestAgainstMeWater;
	ArrayList<Double> nextRandom;
	public int playerIndex;

	private EUnitStance unitStance = EUnitStance.NORMAL;
	public WorldMap.TileLocation wayPoint;

	String playerGlobalID;
	String playerGlobalIDCreator;

	public boolean isUnderConstruction = false;

	public Unit.EFacingDirection facingDirection = Unit.EFacingDirection.RIGHT;

	public enum EFacingDirection {
		LEFT,
		RIGHT,
		NOFLIP
	}
	public ESpecUnitAction[] specUnitActions = null;

	private transient Player player;

	transient Unit aiAssignedCarrierForThisUnit;
	private transient CallCarrier aiCallCarrier;


	private transient Ai.AiTask aiTask;
	private transient float aiTaskScore;

	public ArrayList<Integer> emulatesTerrains;
	transient ArrayList<Integer> getFactoryBuildableUnitTypesCache;
	public transient ArrayList<Integer> unitCanBuildTheseTypes;
	public transient int infoFactoryAffinityToWaterUnits = 0;
	public transient Set<Unit> infoCommonLakeTCs = null;

	public SparseIntArrayToGson weaponEffectOptionCooldown;
	public transient SparseArrayToGson<int[]> weaponEffectOptions = null;
	public transient int[] cacheSpellWeaponOptionsSorted;
	public transient HashMap<Integer,Float> cacheUnitSampleTerrainModifier;

	public static LoadBuildables.BuildTarget[] buildTargets;
	public static int[] buildNotOrderUnitsLoaded;
	public static int[] buildOrderUnitsLoaded;
	public static int[] buildOrderTechsLoaded;
	public static LoadBuildables.OtherSettings otherSettings;

	static {
		(notAddableESpecUnitAction = new ArrayList<>()).add(ESpecUnitAction.TECH_IS_PROP_CHANGER);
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
	 * Overrides the field initializers, so a unit built this way starts from zero size, no attack
	 * range, no actions, no turn cost and no ground walking, not from the 1x1 defaults.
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


	public Unit(WorldMap map, int unitTypeID, boolean loadimagesTrue ) {
		// The type is set first because the init calls below receive only the map and flags, so
		// they work from this field.
		this.type= unitTypeID; 	//unitSample has not null id/type

		initUnit(map);
		initUnitProperties(false,loadimagesTrue);
	}

	public Unit(WorldMap map, int unitTypeID) {
		this(map,unitTypeID,false);
	}

	private static boolean TEMP_MegaByCategoryName(int type) {
		// True if the type is in either of the two mega building categories.
		return Unit.isInCategoryShallow(type, "U_MEGA_BUILDINGS")||Unit.isInCategoryShallow(type, "U_GROUND_BUILDING_MEGA");
	}

	/**
	 * Adds the penalty to the magnitude and keeps the sign, so negative ranges grow more negative.
	 * For example, (4, 2) gives 6, (-3, 2) gives -5, and (0, 2) stays 0.
	 */
	private float addMagnitude(float valueRange, float valueRangePenaltyPercent) {
		//to have range minus too
		return (float) (Math.copySign(Math.abs(valueRange)+(valueRange==0?0:valueRangePenaltyPercent),valueRange));
	}

	/**
	 * Copies the revoker's spec unit actions onto unitFinal, or removes them when isNegative is
	 * true. Actions listed in notAddableESpecUnitAction are never copied or removed this way. The
	 * revoker's own array is never modified.
	 */
	public static void applyPropChangeSpecUnitActions(boolean isNegative, Unit unitFinal, Unit unitRevoker) {
		if(unitRevoker.specUnitActions!=null) {
			// Work on a clone, because the filter below writes nulls into it and must not blank
			// the revoker's own actions.
			ESpecUnitAction[] specUnitActionsCopyClone = unitRevoker.specUnitActions.clone();
			boolean notAddableShrinkChanged = false;
			int writeIndex = 0;
			for (ESpecUnitAction specUnitAction : specUnitActionsCopyClone) {

				for (ESpecUnitAction notAddableSpecUnitAction : notAddableESpecUnitAction) {
					if (specUnitAction == notAddableSpecUnitAction) {
						notAddableShrinkChanged = true;
						// writeIndex always equals the position of the current element, so the
						// match is nulled in place.
						specUnitActionsCopyClone[writeIndex] = null; // write null to compress later
					}
				}
				writeIndex++;
			}
			if (notAddableShrinkChanged) {
				specUnitActionsCopyClone= ZTSPacket.arrayAnyShrink(ESpecUnitAction.class,specUnitActionsCopyClone);
			}
			// If every action was filtered out, unitFinal is left untouched in both directions.
			if (specUnitActionsCopyClone.length > 0) {
				if (!isNegative) {
					unitFinal.addSpecUnitActions(specUnitActionsCopyClone);
				}
				if (isNegative && unitFinal.specUnitActions != null && unitFinal.specUnitActions.length > 0) {
					boolean shrinkChanged = false;
					// Each revoker action removes at most one matching entry (see the break), so
					// an action present twice on unitFinal keeps one copy.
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
						unitFinal.specUnitActions = ZTSPacket.arrayAnyShrink(ESpecUnitAction.class,unitFinal.specUnitActions);
						// An empty result becomes null, so "no actions" is always null here and
						// never a zero-length array.
						if (unitFinal.specUnitActions.length == 0) {
							unitFinal.specUnitActions = null;
						}
					}
				}
			}
		}
	}


	private boolean canCarryMeNoCapacityChecked(Unit carrierCandidate) {
		return carrierCandidate.canBeCarried&&canCarry()&&carrierCandidate.canCarryMeCheck(type);
	}

	public static EFacingDirection faceToDirectionFlip(EFacingDirection direction) {
		// Anything other than LEFT, including NOFLIP, becomes LEFT.
		return direction==Unit.EFacingDirection.LEFT?Unit.EFacingDirection.RIGHT: Unit.EFacingDirection.LEFT;
	}

	public static boolean canStepOnTileTerrainCheckWaterFree(Unit carrier,WorldMap map, WorldMap.TileLocation waterTileWithHandler) {

		// The bounds check must come first, because the terrain array is indexed directly. Off-map
		// tiles always return false.
		if(map.isTileInMap(waterTileWithHandler.row, waterTileWithHandler.column)){
			return carrier.canStepTileSafe(map.getTileTerrain()[waterTileWithHandler.row][waterTileWithHandler.column]);
		}
		return false;
	}

	//if the map reference is lost, logs the unit and restores the given map
	private void checkMapReferenceExistance(WorldMap map) {
		if (this.map == null || this.map.mapUiConnector == null) {
			String logText = "nope";
			// Gathering the details is wrapped so that an exception while describing the unit
			// still lets the error be logged and the map restored.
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
	 * Built lazily once and then cached in a static field. Later changes to
	 * fileIdentificationsUnit or Game.units are not picked up unless allUnitTypes is reset to
	 * null.
	 */
	public static int[] getAllUnitTypes(){
		if(allUnitTypes ==null){
			// Sized to the map's entry count and filled in the map's iteration order, so every
			// slot is written before the merge.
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
		int loopCount = 0;
		// upgradeAncestor > 0 means there is another sample to try. The walk ends at the first
		// unit that has the text or doc, or at the root. The root is returned even when nothing
		// was found, so callers must check again.
		while (!getAncestorDescriptiveTextSmartIsFound(unit, searchDoc) && unit.upgradeAncestor > 0) {
			// Caps the walk at 20 steps, so a cyclic or overly deep ancestor chain throws instead
			// of looping forever.
			if (++loopCount > 20) {
				throw new RuntimeException("Never ending loop(getAncestorDescriptiveTextSmart): Wrong unit ancestor definition in:"
						+ unit.upgradeAncestor);
			}
			unit = UnitSamples.getSample(unit.upgradeAncestor);
		}
		return unit;
	}

	/**
	 * Search order is the unit, then its ancestor chain, then each transform form followed by that
	 * form's chain. If none has it, the unit itself is returned.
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
		// With searchDoc true, only a non-empty urlDoc counts. The descriptive text is not used as
		// a fallback.
		if (searchDoc && !ZTSPacket.isStrEmpty(unit.urlDoc)) {
			return true;
		}
		return !searchDoc && Tools.getTextFromStringID(getDescriptiveTextFormat(unit.unitTypeName), null) != null;
	}


	public static class Bonus {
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

	public static class BonusValues {
		public float bonusPercent;
		public float bonusValue;

		public BonusValues(float bonusPercent, float bonusValue) {
			this.bonusPercent = bonusPercent;
			this.bonusValue = bonusValue;
		}

		/**
		 * True if either part is positive, even when the other part is negative.
		 */
		public boolean isPositiveBonus() {
			return bonusPercent > 0.0F || bonusValue > 0.0F;
		}

		//keeps the bigger of the current and the given values
		public void mergeBiggestValues(float bonusPercent, float bonusValue) {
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
	public static final int CAN_STEP_IF_GREATER = 1;
	public static final int CAN_STEP = 2;
	public static final int CAN_STEP_INTO = 3;
	public static final int CAN_GO_TRU = 4;
	public static final int NO_STEP = -1;
	public static final int NO_STEP_BUT_AIM = 1;
	public static final int NO_STEP_BUT_HEAL = -2;
	public static final int NO_STEP_BUT_MEND = -3;
	public static final transient int NO_UNIT = -1;
	public static final transient int WEAPON_EFFECT_SLOT_HEAL = -1;
	public static final transient int WEAPON_EFFECT_SLOT_MEND = -2;
	public static final transient int WEAPON_EFFECT_SLOT_SPELLCAST = -3;
	public static final transient int WEAPON_EFFECT_SLOT_WP_1 = 1;
	public static final transient int WEAPON_EFFECT_SLOT_WP_2 = 2;




	public static class CheckResultProducability {
		public boolean isLegendaryOrUniqueProblem;
		public boolean isFactoryLimitsReached;
		public boolean isMaxPopReached;

		/**
		 * True only when none of the three problems was flagged.
		 */
		public boolean isAllOk() {
			return  !isLegendaryOrUniqueProblem && !isFactoryLimitsReached && !isMaxPopReached;
		}
	}

	/**
	 * All three checks are always evaluated, so the result reports every problem at once, not just
	 * the first.
	 */
	public static CheckResultProducability checkProducability(Player player, Unit buildable){
		CheckResultProducability checkResultProducability=new CheckResultProducability();


		// This is only a problem when the unit is legendary or unique and such a unit is already
		// on the map for this player.
		checkResultProducability.isLegendaryOrUniqueProblem=
				buildable.hasSpecUnitAction(ESpecUnitAction.IS_LEGENDARY, ESpecUnitAction.IS_UNIQUE) &&
						player.map.getUniqueOrLegendaryUnitOnMap(buildable.type, player) !=null;

		checkResultProducability.isFactoryLimitsReached=!player.canBuildThisFactory(buildable.type);
		checkResultProducability.isMaxPopReached=player.isPopLimitReached();


		return checkResultProducability;
	}






}
