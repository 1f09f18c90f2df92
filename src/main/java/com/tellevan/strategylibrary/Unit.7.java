package com.tellevan.strategylibrary;

import android.content.Context;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.Transform;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Class for every unit, factory and building in the game.
 */
public class Unit extends Buildable implements Serializable {
	/**
	 * A request of a unit for a carrier to transport it.
	 */
	public class CallCarrier {
		/**
		 * The call type tells which kind of carrier is being requested.
		 */
		final public static int CALL_WATER_CARRIER = 1;
		final public static int CALL_LAND_CARRIER = 2;
		int callType;
		/**
		 * The carrier assigned to answer this call.
		 */
		Unit assignedCarrier;
		private WorldMap.TileLocation tileRendezvous;

		public WorldMap.TileLocation getTileRendezvous() {
			return tileRendezvous;
		}

		public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
			this.tileRendezvous = tileRendezvous;
		}

		/**
		 * The tile the task finally instructs the unit to reach.
		 */
		WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed;

		public CallCarrier(int callType,
				WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed,
				WorldMap.TileLocation tileRendezvous) {
			super();
			this.callType = callType;
			this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
			setTileRendezvous(tileRendezvous);
		}

		public Unit getAssignedCarrier() {
			return assignedCarrier;
		}

	}

	public enum EUnitStance {
		NORMAL, AI_CONTROL, WAYPOINT_GO, WAYPOINT_ATTACK, STAND_GROUND, STAND_GROUND_TILL_HEALED, STAND_GROUND_NO_ATTACK
	}

	/**
	 * This is the maximum actions we can do per turn.
	 */
	public int maxActionCount = 1;
	@Deprecated
	public int rangeSwim = 0;
	/**
	 * Move of walking unit per turn.
	 */
	public int rangeWalk = 0;
	public boolean canWalkForest = false;
	/**
	 * Number of units that can be carried by this unit (zero,if not a carrier).
	 */
	public int carryCapacity = 0;
	/**
	 * Unit can be carried by a proper carrier.
	 */
	public boolean canBeCarried = false;
	/**
	 * Unit can produce units
	 */
	public boolean isFactory = false;

	public enum EActionTarget {
		MEND, HEAL, CAST
	}

	/**
	 * The unit that loads this unit.
	 */
	public transient Unit carriedBy = null;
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
	 * If we can carry units, then we have a list of units to carry.
	 */
	private ArrayList<Unit> carriedUnits = null;
	/**
	 * With this variable I can tell if I am currently revealed while carried.
	 */
	public boolean isCarriedButRevealed = false;
	/**
	 * This is the position of the unit on the matrix. Set to -1,-1 if unit
	 * handled being carried by some carrier.
	 */
	private int row;
	private int column;

	public boolean isUnderConstruction = false;
	/**
	 * Transient fields are not serialized, so the map, the player and the AI state are null after
	 * deserialization until they are set again.
	 */
	public transient WorldMap map;
	/**
	 * Capacities of the unit that affect others (attack, spell, auto-effect).
	 */
	public ArrayList<EffectAffect> weaponEffectAffects = null;

	private transient Player player;
	private transient CallCarrier aiCallCarrier;
	private transient Ai.AiTask aiTask;
	private transient float aiTaskScore;

	public WorldMap.TileLocation wayPoint;

	/**
	 * Runtime list of the unit types whose stealth this unit detects.
	 */
	public transient int[] detectedStealthUnits;

	/**
	 * Stored list the runtime list of detected stealth units is translated
	 * from.
	 */
	public UnitList trnDetectedStealthUnits;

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
		// Any result other than 2 or 3 counts as not steppable, so callers get a plain yes or no
		// and lose the reason for a refusal.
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
		int result = canStepResult;
		if (!skipTerrainCheck && !canStepTileSafe(tile)) {
			result = -1;
		}
		// A carrier that emulates good terrain and can hold us gives back the original result,
		// even after the terrain check above set -1.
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
		if (!map.isTileInMap(location.row, location.column)) {
			return false;
		}
		// The check is seeded with 2 so that a pass stays above 1 and only the terrain failure
		// (-1) fails it. No carrier is given, so a carrier can't override the terrain here.
		return canStepOnTileTerrainCheck(2,
				map.getTileTerrain()[location.row][location.column], null, false) > 1;
	}

	public boolean canStepTerrain(int terrainType) {
		return getTerrainMovementModifier(terrainType) > -1;
	}

	/**
	 * A tile without terrain type can't be stepped.
	 */
	public boolean canStepTileSafe(WorldMap.Tile tile) {
		// The terrain type is read only after hasTerrainTypeID() is true. A unit without terrain
		// affinity can step on no tile at all.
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
		// Summoning always needs a remaining action, before any search for a summoning.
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
		// The deprecated rangeSwim is still read here, so a value above zero still makes a unit a
		// swimmer.
		return rangeSwim > 0 || hasTerrainAffinityWater(false);
	}

	/**
	 * Can travel on water but not walk nor fly.
	 */
	public boolean canSwimOnly() {
		return canSwim() && !canWalk() && !canFly();
	}

	/**
	 * Whether the given unit can pass through the tile of this unit.
	 * 
	 * @param threatUnit
	 * @return
	 */
	public boolean canThisGoTruMe(Unit threatUnit) {
		// && binds tighter than ||, so CAN_BE_PASSED_BY_ENEMY lets any unit through, even past
		// IS_INFINITE_TALL_FOR_MOVE. Otherwise a CAN_FLY_HIGH unit passes without
		// CAN_BE_FLOWN_TRU, a CAN_FLY unit needs it, and an infinitely tall unit blocks both.
		return (threatUnit.hasSpecUnitAction(ESpecUnitAction.CAN_FLY) && hasSpecUnitAction(ESpecUnitAction.CAN_BE_FLOWN_TRU)
				|| threatUnit.hasSpecUnitAction(ESpecUnitAction.CAN_FLY_HIGH))
				&& !hasSpecUnitAction(ESpecUnitAction.IS_INFINITE_TALL_FOR_MOVE)
				|| hasSpecUnitAction(ESpecUnitAction.CAN_BE_PASSED_BY_ENEMY);
	}

	/**
	 * Checks if the transformation of the effect can be done here.
	 */
	public boolean canTransformUnitHere(Const.EffectDef def) {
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
			// A transformation effect with no transformation definition is treated as a definition
			// error and throws instead of returning false.
			throw new RuntimeException(
					"WARNING: (Units.canTransformUnitHere) Transformation effect but no transformation definition given:"
							+ name());
		}
		int tType;
		if (forceCheckTarget != null) {
			tType = forceCheckTarget;
		} else {
			// Without a forced target, only the first target type of the transformation is
			// checked.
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
			// Every carried unit must accept the target type as a carrier, or the transformation
			// is refused.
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
		// Water terrain affinity rules out walking even when rangeWalk is above zero.
		return rangeWalk > 0 && !hasTerrainAffinityWater(true);
	}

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
			// A multi-tile unit is made singular before it enters the carried list, so the list
			// only ever holds single-tiled units.
			map.generateMegaUnitToSingular(unit);
		}
		getCarriedUnits().add(unit);
		unit.carriedBy = this;
		// A carrier that can't move keeps the carried unit on its own tile.
		if (getMovementRange() == 0) {
			unit.setRowColumn(getSafeRow(), getSafeCol());
		} else {
			unit.setRowColumn(-1, -1);
		}
		// Loading costs movement only without waypoint carrying. Unloading below always costs for
		// such carriers.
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
			getCarriedUnits().remove(carriedUnitToRemove);
		}
		// The carrier link is cleared even when the list is left as it is.
		carriedUnitToRemove.carriedBy = null;
		/**
		 * Unloading costs movement of the unloaded unit for such carriers.
		 */
		if (hasSpecUnitAction(ESpecUnitAction.IS_LOAD_UNLOAD_COST_MOVEMENT)) {
			// The movement cost is taken even when doNotRemove is set.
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
		if (canMend
				&& threatUnit != null
				&& threatUnit
						.hasSpecUnitAction(ESpecUnitAction.CAN_MEND_IT_CAN_CONSTRUCT)) {
			// A mender with this restriction can mend nothing when this unit has no builders list.
			if (builders != null && builders.length > 0) {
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
		if (threatUnit != null
				&& canHeal
				&& hasSpecUnitAction(ESpecUnitAction.NO_MEND_HEAL_FROM_UNITS)) {
			// Only the direct carrier may mend or heal; any other unit is refused, and so is every
			// unit when this one isn't carried.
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
		// A clone is iterated because a match is killed and deleted inside the loop. The match
		// must be in NORMAL stance and have a consumable value exactly equal to amount, not just
		// at least amount.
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

		// The turn cost is copied from the current sample, so a product taken from the queue uses
		// the sample's cost at the time it starts.
		if (isProducingCurrently()) {// We refresh the turn cost from the sample
			Unit buildableTemplate = UnitSamples
					.getSample(currentlyBuilding.getCreateUnitType());
			if (buildableTemplate != null) {
				currentlyBuilding.paramToBuildClassInfoGrabber.costTurn = buildableTemplate.costTurn;
			}
		}

		// The queue slot is always emptied, whether or not a next product existed.
		currentlyBuildingNextProduct = null;
		return stillHasSome;
	}

	/**
	 * This sets the current building, which starts production.
	 */
	public void currentlyBuildingSet(ParamToBuild productionOrder,
			boolean doUiUpdate) {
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
			// Both sides of the carrier assignment are cleared, so neither the carrier nor the
			// call keeps pointing at the other.
			getAiCallCarrier().assignedCarrier.aiAssignedCarrierForThisUnit = null;
			getAiCallCarrier().assignedCarrier = null;
		}
	}

	/**
	 * Decrease remaining movement by one, this is for the special case of load
	 * unload the carried entities.
	 */
	public void decRemainingMovement() {
		// The raw value is decreased and clamped at zero, so 0 stays 0 and 3 becomes 2.
		int newRem = getRemainingMovementRaw() - 1;
		if (newRem < 0)
			newRem = 0;
		setRemainingMovement(newRem);
	}

	/**
	 * Return value indicates turn processed or not.
	 */
	public boolean decreaseTurnsLeftOnBuild() {
		if (!isProducingCurrently() || isUnderConstruction) {
			return false;
		}
		if (!isFactory()) {
			return false;
		}

		// Progress is added only while more turns are needed. For example, a rate of 2 adds 2 to
		// nextTurnsPressed per processed turn. A finished product returns false and is left
		// untouched.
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
		// With nTurns of 0 this returns false. Only the last call's result is kept, so an earlier
		// true followed by a finished product gives false.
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
	public int[] detectedStealthUnitsGet() {
		return LoadUnitDefinitions.translateUnitlistRuntimeArray(this,
				detectedStealthUnits, trnDetectedStealthUnits,
				"trnDetectedStealthUnits", unitTypeName);
	}

	/**
	 * With multiple action the fist action instinct action might be followed by
	 * other.
	 */
	public void doInstinctActionsAutomatically() {
		// AI-controlled players' units take no automatic instinct actions here.
		if (getPlayer().isAiControlled()) {
			return;
		}

		if (hasSpecUnitAction(ESpecUnitAction.NO_PLAYER_CONTROLLED)) {
			// The loop is bounded to maxActionCount + 1 rounds, for example 2 rounds when
			// maxActionCount is 1. This stops it even if an executed task leaves action or
			// movement unused.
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
			// Each instinct round uses one of maxActionCount tries, even when no task gets
			// executed.
			int cnt = maxActionCount;
			while (isInstinctAiCanHandleMe() && cnt > 0) {
				Ai.AiTask nextInstinctAction = null;
				boolean wasNextInstinctActionForeseenByInstinct = false;
				// Without a remaining action no instinct action is asked for, so the loop ends in
				// this round.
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
									|| bat.getTaskType() == 2
									|| bat.getTaskType() == 3
									|| bat.getTaskType() == 6
									|| bat.getTaskType() == 4 || bat
									.getTaskType() == 5)) {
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
			// The carried-but-revealed flag is reset only on this branch. The NO_PLAYER_CONTROLLED
			// branch returns earlier and keeps it.
			this.isCarriedButRevealed = false;
		}
	}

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
		// Adjacent tiles are tried in the order the map returns them, and the first valid one
		// wins. The result is null when none qualifies.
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
		// && binds tighter than ||, so water counts only when the flag is set. Land or space tiles
		// are always accepted.
		boolean isValidPlace = map.isTileBuildableOnLand(tl.row, tl.column)
				|| map.isTileBuildableOnSpace(tl.row, tl.column)
				|| isBuilder && map.isTileBuildableOnWater(tl.row, tl.column);

		// The whole condition decides the ternary. With a reference unit given, only tiles at
		// distance exactly 1 from it qualify.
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
		Unit closest = null;
		int minPoint = Integer.MAX_VALUE;
		int nearestRow = -1;
		// The whole map is scanned. The strict comparison keeps the first unit found on equal
		// distances, in row-major order.
		for (int row = 0; row < map.getTileUnits().length; row++) {
			for (int col = 0; col < map.getTileUnits()[row].length; col++) {
				Unit owner = map.getTileUnits()[row][col];
				if (owner != null && owner.isFactory() && owner.player == player
						&& owner != ourUnit) {
					int dist = WorldMap.getTileDistance(owner, row, col);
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
		ArrayList<WorldMap.TileLocation> tls = map.getValidAdjacentTiles(this);
		ArrayList<WorldMap.TileLocation> nms = new ArrayList<WorldMap.TileLocation>();
		for (WorldMap.TileLocation tl : tls) {
			boolean canStepOnTileReally = unitToCreate.canStepOnTileReally(map,
					tl.row, tl.column, forCarrySlot, false);
			if (canStepOnTileReally) {
				nms.add(tl);
			}
		}
		// One of the steppable adjacent tiles is picked at random, or null when there is none.
		return nms.size() > 0 ? WorldMap.getRandomTileLocation(nms) : null;
	}

	/**
	 * Finds this unit or a unit carried at any level with the given action.
	 * 
	 * @param threatPlayer
	 * @param gapte
	 * @param noConsumable
	 * @return
	 */
	public Unit findUnitMultilevel(Player threatPlayer,
			ESpecUnitAction gapte, boolean noConsumable) {
		// The unit itself is checked before its cargo, and carried units are then searched depth
		// first. With noConsumable set, a match also needs a remaining action.
		if (getPlayer() == threatPlayer && hasSpecUnitAction(gapte)
				&& (!noConsumable || hasRemainingAction())) {
			return this;
		} else if (isCarryingCurrently()) {
			for (Unit cu : carriedUnits) {
				Unit res = cu.findUnitMultilevel(threatPlayer, gapte, noConsumable);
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
		// Self-healing or self-mending comes first, and only when this unit is injured. Otherwise
		// the target may be a carried unit.
		if (actionType == EActionTarget.HEAL && isUnitInjured()
				&& canBeHealed(targetableUnit)) {
			return this;
		} else if (actionType == EActionTarget.MEND && isUnitInjured()
				&& canBeMended(targetableUnit)) {
			return this;
		}

		boolean carriesMulti = (this.canCarry() && isCarryingCurrently());
		// Bridge-like carriers always pass the action to the first carried unit to damage,
		// whatever effect is used.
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
		Unit selectedTarget = atUnit;
		Unit top = getFirstCarriedUnitToDamage();
		Unit aUniT2 = getFirstCarriedUnitToAffect(damageEffect,
				effectTarget, false);
		// CAN_TARGET_TC_FIRST_TARGETABLE takes any affectable carried unit. CAN_TARGET_TC_FIRST
		// takes it only when it is also the first unit to damage. Otherwise atUnit stays the
		// target.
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
}
