package com.tellevan.strategylibrary;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.TerrainAffinity;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable {
    /**
     * Transient, so Java serialization does not write it and it is null after deserializing until
     * set again.
     */
    public transient WorldMap map;
    public boolean isUnderConstruction = false;
    public boolean needOccupacyDisplay = false;
    public int unitSizeRow = 1;
    public int unitSizeCol = 1;
    public int rangeAttack = 1;
    public int rangeAttackMin = 0;
    public boolean attackTypeArrow = false;
    public boolean attackTypeBurningRock = false;
    public float hpMax;
    public float hpMaxPercent = 0f;
    public int armorPierce = 0;
    public int armorNormal = 0;
    public boolean isOccupiableBuilding = false;
    public int maxActionCount = 1;
    public float power;
    public int powerBaseModifier = 0;
    public int powerRange = 0;
    public int powerRangePenaltyPercent = 0;
    public float powerRangePowerDrop = 0f;
    public float powerAccuracyPenalty = 0;
    public float dodgeRanged = 0f;
    public float dodgeClose = 0f;
    public float dodgeCounter = 0f;
    @Deprecated
    public int rangeSwim = 0;
    public int rangeWalk = 0;
    @Deprecated
    public int rangeFly = 0;
    @Deprecated
    public int rangeFlySpace = 0;
    public int mendRate = 0;
    public int healRate = 0;
    public int rangeHeal = 0;
    public int rangeMend = 0;
    public int sight;
    public boolean canWalkWater = false;
    public boolean canWalkGround = true;
    public boolean canWalkHill = false;
    public boolean canWalkForest = false;
    public boolean canWalkSpace = false;
    public boolean canFlyAsteroid = false;
    public boolean canKillForest = false;
    public boolean canOccupyBuilding = false;
    public int carryCapacity = 0;
    public boolean canBeCarried = false;
    public boolean isCarriedUnitSurvivesIfIDie = false;
    @Deprecated
    public boolean isWalkableThrough = true;
    public boolean isFactory = false;
    public boolean isFactoryThatNotAffectsFactoryLimits = false;
    public boolean canBuild = false;
    public boolean isCarrierRemovesTerrainDrawbacks = false;
    public boolean isCarrierHidesCarriedUnits = true;
    public boolean isCarrierCanCarryUnderConstruction = false;
    public boolean isCarrierLetCarriedUnitsToShoot = false;
    public float bonusHealing = 0f;
    public float bonusMending = 0f;
    public float bonusMendingWhenConstructing = 0f;
    public int convertRange = 0;
    public float convertPossibility = 0f;
    public float convertResistance = 0f;
    public float abilityPower = 0f;
    public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;
    public SparseIntArrayToGson weaponEffects = null;
    public transient int[] canCarryThese;
    public transient int[] canNotCarryThese;
    public int[] canNotCarryMe;
    /**
     * Not transient, so the pre-drawn pool is saved with the unit.
     */
    ArrayList<Double> nextRandom;
    public transient Unit carriedBy = null;
    private transient Ai.AiTask aiTask;
    private transient float aiTaskScore;
    public volatile ParamToBuild currentlyBuilding = null;
    public transient ArrayList<Integer> bestAgainstMeGround;
    public transient ArrayList<Integer> bestAgainstMeWater;
    public boolean isCarriedButRevealed = false;
    public boolean isStealthUnit = false;
    public boolean canSeeStealthUnits = false;
    public float hp = 0;
    public float hpPercent = 0;
    public ESpecUnitAction[] specUnitActions = null;
    public transient int[] validTargets;
    public transient int[] invalidTargets;
    @Deprecated
    public transient int[] haveBonusAgainst;
    public ArrayList<Integer> emulatesTerrains;
    private int id;
    transient ArrayList<Integer> getFactoryBuildableUnitTypesCache;
    private ArrayList<Unit> carriedUnits = null;
    private transient CallCarrier aiCallCarrier;
    private transient Player player;
    String playerGlobalID;
    String playerGlobalIDCreator;

    public boolean isUnitUpgradable() {
        return hasUnitUpgradeCache(true);
    }

    /**
     * Uses the type sample's lists, not this instance's. A non-null invalidTargets list, even an
     * empty one, decides alone and validTargets is ignored. An empty validTargets list means no
     * restriction.
     */
    public boolean isValidTarget(int targetOfUnit) {
        Unit sample = UnitSamples.getSample(type);
        if (sample.invalidTargets != null) {
            return (ZTSPacket.arrayFind(sample.invalidTargets, targetOfUnit) == -1);
        }
        if (sample.validTargets != null && sample.validTargets.length > 0) {
            if (ZTSPacket.arrayFind(sample.validTargets, targetOfUnit) > -1) {
                return true;
            } else {
                return false;
            }
        }
        return true;
    }

    /**
     * A unit on a tile the observer cannot see right now is hidden. The exception is an isTC unit
     * on a tile the observer already knows, which is still reported as YES_FOR_STATIC_UNIT.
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
     * Units under construction block movement unless they can carry units while under
     * construction.
     */
    public boolean isWalkableThrough() {
        return this.isWalkableThrough &&
                !hasSpecUnitAction(ESpecUnitAction.NO_WALKABLE_TROUGH) &&
                (!this.isUnderConstruction || this.isCarrierCanCarryUnderConstruction) &&
                !hasSpecUnitAction(ESpecUnitAction.IS_INFINITE_TALL_FOR_MOVE);
    }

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

    public String name() {
        String name = this.name;
        // isTC units never fall back to the sample's name.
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
        // A true value on the instance wins; otherwise the type sample decides.
        return this.needOccupacyDisplay ? this.needOccupacyDisplay : UnitSamples.getSample(type).needOccupacyDisplay;
    }

    /**
     * Keeps a pool of maxActionCount + 2 pre-drawn values, never fewer than 2. A value at an even
     * index is the larger of two uniform draws and leans high; a value at an odd index is the
     * smaller and leans low. If only one slot is missing, nothing is added until two are missing.
     * For example, with maxActionCount 1 the target is 3: an empty pool gets max, min, max; after
     * one take it holds 2 and stays; after the next take it holds 1 and gets two more.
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

    public synchronized double nextRandomGet() {
        if (nextRandom == null || nextRandom.size() == 0) {
            nextRandomFill();
        }
        // The pool is never empty here, because an empty pool is always at least 2 short, so the
        // fill above always adds.
        double val = nextRandom.remove(0);
        nextRandomFill();
        return val;
    }

    synchronized double nextRandomGet(float minval) {
        // A minval of 1 or more returns 0 without using a pooled value.
        if (minval < 1) return nextRandomGet();
        return 0;
    }

    /**
     * Peeks at the next value without using it, so the next nextRandomGet returns the same number.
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
        applyPropChange(null, true, false);
    }

    public void onCreateUnitOnSpawned() {
        map.auras.auraUnitSpawnedOrMovedOrDies(this, null, false);
        // Cooldowns and countdowns start only for finished units.
        if (!isUnderConstruction) {
            startCooldownOnSpawn();
            startCountdownOnSpawn();
        }
    }

    public boolean productionNeedsMoreTurns() {
        if (isProducingCurrently()) {
            float timeNeeded = this.currentlyBuilding.paramToBuildClassInfoGrabber.costTurn;
            // True when this turn's rate will not finish the job. For example, with costTurn 5 and
            // rate 1, nextTurnsPressed 3 gives 3 < 4, so more turns are needed; at 4 it is false.
            if (this.currentlyBuilding.nextTurnsPressed < timeNeeded - getFactoryProductionRatePerTurn()) {
                return true;
            }
        }
        return false;
    }

    public void registerCallCarrier(int callType, int posMyX, int posMyY, int posEnemyX, int posEnemyY) {
        // Only one carrier call at a time; a new call is ignored while one is registered.
        if (getAiCallCarrier() != null) return;
        setAiCallCarrier(new CallCarrier(callType, map.getTileLocation(posMyX, posMyY), map.getTileLocation(posEnemyX, posEnemyY)));
    }

    public void remainingActionConsume(Const.EffectDef effectUsed) {
        // Effects that cost action points take specCostNr actions. Any other effect takes one
        // action. The count is clamped at 0.
        if (effectUsed.hasSpecCost() && effectUsed.specCost == Const.ECost.ACTION_POINT) {
            setRemainingActionCount(getRemainingActionCount() - effectUsed.specCostNr);
            if (getRemainingActionCount() < 0) setRemainingActionCount(0);
            map.mapUiConnector.updateUiUnitRemainingToDo(Unit.this);
            EventHandler.eventUnitRemainActionChanged(map.game, this);
        } else {
            remainingActionConsume(false);
        }
    }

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

    /**
     * Not clamped, so the count can go below 0 or above maxActionCount. The event fires even when
     * the UI is not updated.
     */
    public void remainingActionModify(int modifyWith, boolean updateUiConnector) {
        setRemainingActionCount(getRemainingActionCount() + modifyWith);
        if (updateUiConnector) map.mapUiConnector.updateUiUnitRemainingToDo(this);
        EventHandler.eventUnitRemainActionChanged(map.game, this);
    }

    public void remainingActionUnConsume() {
        setRemainingActionCount(this.maxActionCount);
        map.mapUiConnector.updateUiUnitRemainingToDo(this);
        EventHandler.eventUnitRemainActionChanged(map.game, this);
    }

    /**
     * Cleared on owner change so the buildable-type list is rebuilt for the new player.
     */
    public void removeUnitLevelCaches() {
        this.getFactoryBuildableUnitTypesCache = null;
    }

    /**
     * Where a field is set twice below, the later value is kept. For example, canBeCarried ends
     * false, bonusHealing ends 0, and canWalkForest ends false.
     */
    public void resetUnitProperties() {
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
        // Goes through the setter so the remainingAction flag ends true.
        setRemainingActionCount(1);
    }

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
        // Clears the back-link on the old list before replacing it, so no unit keeps pointing at
        // this carrier after leaving it. Passing null detaches them all.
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
     * player must not be null: it is dereferenced below even when updateUnitList is false.
     */
    public void setPlayer(Player player, boolean updateUnitList) {
        Player oldPlayer = this.player;
        if (updateUnitList && oldPlayer != null && oldPlayer != player) {
            //remove unit from player
            oldPlayer.removeUnitFromUnitList(this);
        }

        this.player = player;
        // A unit is added only when its owner actually changes, so repeated calls do not list it
        // twice.
        if (updateUnitList && (oldPlayer == null || oldPlayer != player)) player.addUnitToUnitList(this);

        removeUnitLevelCaches();
        this.playerGlobalID = this.player.globalID;
        // The creator is set only the first time, so it keeps the first owner through later
        // ownership changes.
        if (ZTSPacket.isStrEmpty(this.playerGlobalIDCreator))
            this.playerGlobalIDCreator = this.playerGlobalID;

        this.playerIndex = player.playerIndex;
    }


    /**
     * remainingAction must follow the count, so set the count only through this method.
     */
    public void setRemainingActionCount(int remainingActionCount) {
        this.remainingActionCount = remainingActionCount;
        remainingAction = remainingActionCount > 0;
    }

    public void setRemainingMovement(int remainingMovement) {
        this.remainingMovement = remainingMovement;
    }

    public void setRemainingMovement( int remainingMovement, boolean updateUiConnector) {
        // Units under construction always get 0 movement, whatever is passed.
        this.remainingMovement = isUnderConstruction ? 0 : remainingMovement;
        if (updateUiConnector)
            map.mapUiConnector.updateUiUnitRemainingToDo(this);
        EventHandler.eventUnitRemainMovementChanged(map.game, this);
    }

    public void setRowColumn(int row, int column) {
        this.row = row;
        this.column = column;
        // The z-index depends on the row, so it is refreshed after every move.
        setUnitZIndex();
    }

    public void setUnitZIndex() {
        if (map != null && map.mapUiConnector != null)
            map.mapUiConnector.setUnitZIndex(this, row);
    }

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
     * The result has the input's length. Options are ordered by Const.effectDefIDInPriorOrder. IDs
     * missing from that order leave trailing zeros, and duplicate inputs appear once. For example,
     * input {9,3} with order {3,5,7} gives {3,0}.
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

    public int[] sortWeaponOptionsForSpellsAndUseCache(int[] prepareWeaponList) {
        int[] options;
        // After the first call the cached array is returned and the argument is ignored.
        if (cacheSpellWeaponOptionsSorted == null) {
            options = sortWeaponOptions(prepareWeaponList);
            cacheSpellWeaponOptionsSorted = options;
        } else {
            options = cacheSpellWeaponOptionsSorted;
        }
        return options;
    }

    public void stanceToNormal() {
        // setWayPoint(null) already sets NORMAL and refreshes the indicators.
        setWayPoint(null);
        this.unitStance = EUnitStance.NORMAL;
    }

    public void stanceToStandGround() {
        setWayPoint(null);
        // Overwrites the NORMAL stance that setWayPoint just set, so the indicators are refreshed
        // again below.
        this.unitStance = EUnitStance.STAND_GROUND;
        map.mapUiConnector.updateUiUnitStatusIndicators(this, null, false);
    }

    public void startCooldownOnSpawn() {
        SparseArrayToGson optionsAll = UnitSamples.getSample(type).weaponEffectOptions;
        if (optionsAll != null) {
            // Key -3 of the type sample's options is the list scanned for cooldown-on-spawn
            // effects.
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
        // Sample units have their terrain affinities translated on every call.
        if (isSampleUnit()) {
            LoadUnitDefinitions.translateAllJsonNamingsTerrainAff(this, 1);
        }
        return this.terrainAff;
    }

    public void translateBonusListIfNeeded(Unit sample) {
        boolean needTranslating;
        // Translate only when no mapped bonuses exist yet and a raw list is present and not yet
        // translated.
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
        if (getAiCallCarrier() == null) return;
        // The assigned carrier is released before the call is dropped.
        deassignCalledCarrier();
        setAiCallCarrier(null);
    }

    public void unitNextTurn() {
        if (canCarry()) {
            // Carried units are healed and mended before their own turn advances, and nested
            // carriers recurse through unitNextTurn. A disabled carrier neither heals nor mends.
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
        // Units hidden in buildings or temporarily invisible are hidden again after the reset.
        if (isUnitHiddenInBuildingOrTemporaryInvisible()) map.mapUiConnector.hideUiUnit(this);


    }

    public void unitPreNextTurn() {
        doInstinctActionsAutomatically();
    }


    public enum EIsUnitVisibile {YES, NO, YES_FOR_STATIC_UNIT}

    /**
     * Inner (non-static) class, so each instance holds a reference to the calling unit.
     */
    public class CallCarrier {//our carrier
        public static final int CALL_WATER_CARRIER = 1;
        public static final int CALL_LAND_CARRIER = 2;
        int callType;
        Unit assignedCarrier;
        WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed; // if the task said the unit has to go to here
        private WorldMap.TileLocation tileRendezvous;

        public CallCarrier(int callType, WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed, WorldMap.TileLocation tileRendezvous) {
            this.callType = callType;
            this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
            setTileRendezvous(tileRendezvous);
        }

        public Unit getAssignedCarrier() {
            return assignedCarrier;
        }

        public WorldMap.TileLocation getTileRendezvous() {
            return this.tileRendezvous;
        }

        public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
            this.tileRendezvous = tileRendezvous;
        }
    }
}
