package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.ai.Ai;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;

public class Unit extends Buildable implements Serializable {

    private int id;
    public int playerIndex;

    private int row, column;
    public int unitSizeRow = 1, unitSizeCol = 1;

    public int remainingMovement = 0;
    private int remainingActionCount = 0;
    public float hpMax;
    public int rangeAttack = 1;
    public float hpMaxPercent = 0f;
    public int powerRangePenaltyPercent = 0;

    @Deprecated public int rangeSwim = 0, rangeFly = 0, rangeFlySpace = 0;
    public int rangeWalk = 0;

    public float bonusMending = 0, bonusMendingWhenConstructing = 0;
    public int convertRange = 0;
    public float convertPossibility = 0; //add this to all spells
    public float convertResistance = 0;  //>=1 spellProofness
    /**
     * carriedBy is transient while carriedUnits is serialized, so only the link from carrier to
     * cargo survives serialization.
     */
    public transient Unit carriedBy = null;

    public float hp = 0;

    public ArrayList<Integer> emulatesTerrains;
    transient ArrayList<Integer> getFactoryBuildableUnitTypesCache;
    public transient ArrayList<Integer> unitCanBuildTheseTypes;
    public String[] trnRelated;

    private transient Player player;
    public transient WorldMap map;
    private ArrayList<Unit> carriedUnits = null; //Keeping track of what is carried in itself

    public transient int infoFactoryAffinityToWaterUnits = 0;
    public transient SparseArrayToGson<int[]> weaponEffectOptions = null;

    public enum ECarrierType {ANY, TRANSPORTER, WAYPOINTED_TRANSPORTER}

    public static class BonusValues {
        public float bonusPercent, bonusValue;

        public BonusValues(float bonusPercent, float bonusValue) {
            this.bonusPercent = bonusPercent;
            this.bonusValue = bonusValue;
        }

        public boolean isPositiveBonus() {
            return bonusPercent > 0 || bonusValue > 0;
        }

        /**
         * Each field keeps its own maximum, so the result can combine the percent from one source
         * with the value from another.
         */
        public void mergeBiggestValues(float bonusPercent, float bonusValue) {
            if (bonusPercent > this.bonusPercent) this.bonusPercent = bonusPercent;
            if (bonusValue > this.bonusValue) this.bonusValue = bonusValue;
        }
    }

    public int getBestAgainstMeForProduction(Defines.EController controller, boolean isAttackerWater, Unit factory, boolean useDefaultIfEmpty) {
        Unit sample = UnitSamples.getSample(type);
        ArrayList<Integer> bestUnits = new ArrayList<>();
        if (isAttackerWater) {
            if (sample.bestAgainstMeWaterGet() != null && sample.bestAgainstMeWaterGet().size() > 0)
                bestUnits.addAll(sample.bestAgainstMeWaterGet());
        } else if (sample.bestAgainstMeGroundGet() != null && sample.bestAgainstMeGroundGet().size() > 0)
            bestUnits.addAll(sample.bestAgainstMeGroundGet());

        boolean useUpgradeUnits = AiDifficultyManager.hasAbility(controller, AiDifficulty.EAblility.USE_UPGRADE_UNITS);
        ArrayList<Integer> playerProducableUnitTypes = factory.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
        ArrayList<Integer> fromBestAvailable = Tools.filterArrayListByArrayList(bestUnits, playerProducableUnitTypes);
        AiProduction.removeTojasAndUpgradeUnits(fromBestAvailable, !useUpgradeUnits);
        AiProduction.removeMapRestrictedUnits(fromBestAvailable, factory);

        // The choice is made from the type sample's best-against lists, limited to what this
        // factory can produce. -1 means nothing qualified and no default was requested.
        if (fromBestAvailable.size() > 0) {
            return getRandomFromList(fromBestAvailable); //Primary through fixed best units
        } else if (useDefaultIfEmpty) {
            return AiProduction.getDefaultProduction(factory);
        }
        return -1;
    }

    public Const.EffectDef getBestCastableSummoning(boolean withInstinctFlag) {
        SparseArrayToGson<int[]> effectOptions = UnitSamples.getSample(type).weaponEffectOptions;
        if (effectOptions != null) {
            int[] castableSummonEffects = effectOptions.get(-3);
            // The first summon in stored order that passes every check is returned. There is no
            // ranking.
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
                        // The search reaches one tile beyond the summoned unit's walk range, so an
                        // occupiable unit standing next to its farthest reachable tile still
                        // counts.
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
                    // A result of 1 is returned at once, so the first fully worthy spell in the
                    // sorted order wins. Only the first spell that scores 0 is kept as a fallback.
                    // Other results are ignored.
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

    public Unit getBiggestCarrier() {
        if (!isCarriedCurrently()) return null;
        int currentInterestingCarrierSize = 0;
        Unit interestingCarrier = this, iteratedUnit = this;
        while (iteratedUnit.isCarriedCurrently()) {
            iteratedUnit = iteratedUnit.carriedBy;
            // The whole carrier chain is walked, keeping the carrier with the largest rows*cols
            // footprint. Because the comparison is strict, a tie keeps the inner carrier. A 1x1
            // unit inside a 3x3 inside a 2x2 gets the 3x3.
            if (currentInterestingCarrierSize < iteratedUnit.unitSizeCol * iteratedUnit.unitSizeRow) {
                interestingCarrier = iteratedUnit;
                currentInterestingCarrierSize = iteratedUnit.unitSizeCol * iteratedUnit.unitSizeRow;
            }
        }
        return interestingCarrier;
    }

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

    public float getBonusNormalized(float bonusValue) {
        // A non-zero bonus is stored as a multiplier and returned as the extra over 1, so 1.25
        // becomes 0.25. Zero means no bonus and stays 0.
        if (bonusValue != 0) return bonusValue - 1;
        return bonusValue;
    }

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

    public ArrayList<Unit> getCarriedUnits() {
        if (carriedUnits == null) carriedUnits = new ArrayList<>();
        return carriedUnits;
    }

    public ArrayList<Unit> getCarriedUnitsClone() {
        // ArrayList.clone is shallow. The list is separate, so cargo changes don't disturb
        // iteration, but the Unit objects are shared.
        return (ArrayList<Unit>) getCarriedUnits().clone();
    }

    public ArrayList<Unit> getCarriedUnitsForReading() {
        return (ArrayList<Unit>) getCarriedUnits().clone();
    }

    public ArrayList<Unit> getCarriedUnitsHierarchical() {
        ArrayList<Unit> manyCarriedUnits = new ArrayList<>();
        if (!canCarry() || !isCarryingCurrently()) return manyCarriedUnits;
        manyCarriedUnits.addAll(getCarriedUnits());
        // Direct cargo is listed first, followed by each nested carrier's cargo, gathered
        // recursively.
        for (Unit carriedUnit : getCarriedUnits()) {
            if (carriedUnit.canCarry() && carriedUnit.isCarryingCurrently()) {
                manyCarriedUnits.addAll(carriedUnit.getCarriedUnitsHierarchical());
            }
        }
        return manyCarriedUnits;
    }

    public Unit getCarrier(ECarrierType carrierType) {
        Unit carrierUnit = null;
        Unit iteratedUnit = this;
        // The chain is walked outward, and the nearest carrier that fits carrierType is returned,
        // or null if none fits.
        while (iteratedUnit.isCarriedCurrently() && carrierUnit == null) {
            if (iteratedUnit.isUnitFitsCarrierType(iteratedUnit.carriedBy, carrierType))
                carrierUnit = iteratedUnit.carriedBy;
            iteratedUnit = iteratedUnit.carriedBy;
        }
        return carrierUnit;
    }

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

    public int getCastRange(Const.EffectDef effect) {
        int originalRange = convertRange;
        if (effect.hasSpec(Const.ESpec.IS_EFFECT_RANGE_ABSOLUTE))
            originalRange = 0;
        else if (effect.hasSpec(Const.ESpec.IS_EFFECT_RANGE_IS_RANGE_ATTACK))
            originalRange = rangeAttack;
        // Cast range is the unit's convert range, or zero for absolute-range effects, or the
        // attack range when the effect says so, plus the effect's modifier. With convertRange 3
        // and a modifier of 1 the result is 4, and an absolute effect gives 1.
        return originalRange + effect.castRangeModifier;
    }

    public int getCastRangePLAIN(Const.EffectDef effect) {
        return convertRange;
    }

    public WorldMap.TileLocation getCenterOfAttackBasedOnAccuracy(Unit attackerUnit, WorldMap.TileLocation defaultLocation) {
        float accuracyPercent = getProbabilityOfAttack(attackerUnit);
        double accuracyRnd = attackerUnit.nextRandomGet(accuracyPercent);
        if (Defines.isL()) Defines.logv("applyDamageNeighbouring", "Accuracy calc: rnd:" + accuracyRnd + " prob:" + accuracyPercent);
        // The shot misses its tile when the roll exceeds the accuracy, and it then lands on a
        // neighbouring tile.
        if (accuracyRnd > accuracyPercent) {
            // Switching location with adjacent
            ArrayList<WorldMap.TileLocation> adjacentLocations = map.getValidAdjacentTiles(defaultLocation.row, defaultLocation.column);
            int goodLuckFactor=0;
            // Each adjacent tile in turn has a 50% chance to be chosen. Index 0 is picked half the
            // time, index 1 a quarter of the time, and so on. If no break happens, the index runs
            // past the end and the last tile takes the rest.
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

    public float getChancePercentSum(Const.EffectDef effectDef) {
        return convertPossibility + effectDef.chancePercent;
    }

    public float getConstructionPercent() {
        return hp / hpMax;
    }

    public int getConsumableValue() {
        // Half the turn cost, rounded half up, so 5 gives 3 and 4 gives 2.
        return Math.round(costTurn / 2.0F);
    }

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
        // One inconvertible unit anywhere in the carrier or its nested cargo makes the whole group
        // return 1, which is the spell-proof level. Otherwise the resistances add up: 0.3 on the
        // carrier plus 0.4 in cargo gives 0.7.
        return cantBeConverted ? 1f : resistanceSummary;
    }

    public float getEffectiveHpChange(float healValue) {
        // healValue is treated as the target hp, not as an amount to add, and the result is the
        // change needed to reach it. A negative target drains all hp, and a target above hpMax is
        // capped at hpMax. With hp 30 and hpMax 50, a value of 40 gives 10, 80 gives 20, and -5
        // gives -30.
        return healValue < 0f ? hp * -1f : healValue > hpMax ? hpMax - hp : healValue - hp;
    }

    public ArrayList<Integer> getEmulatesTerrainsUngrouped() {
        ArrayList<Integer> emTerrainsUngrouped = new ArrayList<>();
        if (emulatesTerrains != null)
            for (int terrainTypeID : emulatesTerrains) {
                emTerrainsUngrouped.addAll(Const.terrainTypes.get(terrainTypeID).getUnpackedList());
            }
        return emTerrainsUngrouped;
    }

    public ArrayList<Integer> getFactoryBuildableUnitTypes() {
        // The first result is kept for the life of this instance, and nothing in this class clears
        // it. Because the field is transient, it is rebuilt after deserialization.
        if (getFactoryBuildableUnitTypesCache != null) return getFactoryBuildableUnitTypesCache;
        ArrayList<Integer> myBuildables = UnitSamples.getSample(type).unitCanBuildTheseTypes;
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

    /**
     * This returns the stored hpMaxPercent field, not the live hp ratio. For that, use
     * getHpPercentStatus.
     */
    public float getHpPercent() {
        return hpMaxPercent;
    }

    public int getHpPercentStatus() {
        final int hp100percent = 100;
        // hp as a whole percent of hpMax, so 37 of 50 gives 74. An hpMax of 0 or less gives 0
        // instead of dividing.
        if (hpMax > 0) return Math.round((hp100percent * hp) / hpMax);
        return 0;
    }

    public int getId() {
        return id;
    }

    public Ai.AiTask getInstinctAction() {
        return map.ai.generateTaskForUnit(player, map.game, map, this, true);
    }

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

    public Unit getMegaBuildingIAmIn() {
        // The carrier is returned only when it spans more than one tile. Otherwise the unit itself
        // is returned.
        return isCarriedCurrently() && !carriedBy.isSingleTiled() ? carriedBy : this;
    }

    public int getMovementRange() {
        int maxRange = rangeFly > rangeSwim ? rangeFly : rangeSwim;
        maxRange = maxRange > rangeWalk ? maxRange : rangeWalk;
        maxRange = maxRange > rangeFlySpace ? maxRange : rangeFlySpace;
        // This is the largest of the four movement ranges, with a negative result clamped to 0.
        return maxRange < 0 ? 0 : maxRange;
    }

    public int getMyLakeID() {
        // The sign in the water table is dropped, so only the lake ID itself is returned.
        return Math.abs(map.getTileWaters()[getSafeRow()][getSafeCol()]);
    }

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

    public ArrayList<Integer> getProducableUnitTypesFilteredByRunningTechsAndEasterEggs() {
        ArrayList<Integer> factoryBuildables = getFactoryBuildableUnitTypes();
        ArrayList<Integer> filteredUnitTypes = null;
        ArrayList<Unit> playerUnits = map.getAllPlayerUnits(this.getPlayer(), 3);
        for (Integer factoryBuildable : factoryBuildables) {
            boolean isTechnology = isTechnology(factoryBuildable);
            if (isTechnology || hasSpecUnitAction(factoryBuildable, ESpecUnitAction.IS_TOJAS)) {
                if (filteredUnitTypes == null) filteredUnitTypes = new ArrayList<>(factoryBuildables);
                // && binds tighter than ||, so a technology is dropped only when it is already
                // running in another factory, but a tojas entry is always dropped.
                if (isTechnology && isTechAlreadyRunningInOtherFactory(factoryBuildable, playerUnits) || hasSpecUnitAction(factoryBuildable, ESpecUnitAction.IS_TOJAS)) {
                    int indexOfResearch = filteredUnitTypes.indexOf(factoryBuildable);
                    if (indexOfResearch >= 0)
                        filteredUnitTypes.remove(indexOfResearch);
                    else throw new RuntimeException("Wrong removing from array, notfound");
                }
            }
        }
        // The copy is made only once a technology or tojas entry shows up. This is needed because
        // factoryBuildables is the list cached by getFactoryBuildableUnitTypes, and removing from
        // it directly would change the cache for every later caller.
        return filteredUnitTypes != null ? filteredUnitTypes : factoryBuildables;
    }

    public int getRace() {
        return getPlayer().raceOfPlayer;
    }

    public boolean getRandomIsWaterToBeManufactured(Integer percentValue) {
        if (percentValue == null) percentValue = infoFactoryAffinityToWaterUnits;
        // Math.random() * 99 lies in [0, 99). A percentValue of 99 or more therefore always gives
        // true, and 0 or less never does.
        return Math.random() * 99 < percentValue;
    }

    public ArrayList<Integer> getRelateds() {
        ArrayList<Integer> relatedIds = new ArrayList<>();
        if (hasRelateds()) for (String relatedName : trnRelated) {
            int relatedId = FileHandling.translateUnitTypeNameToId(relatedName);
            // Names that do not translate to a type ID are logged and skipped.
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

    public int getRemainingMovement(boolean checkCarriersMovementSpec) {
        // The action-cost specs are checked first and override everything below them. A unit whose
        // movement costs an action has no movement once its actions are gone.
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
                // A carried unit cannot move at all if its largest carrier does not allow loading
                // or unloading.
                if (!biggestCarrier.canLoadUnload()) return 0;
            }
            // Leaving the carrier costs one movement point, floored at 0, so 3 becomes 2 and 0
            // stays 0. Passing false returns the value without this deduction.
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
     * A carried unit's own row and column are not used. Its position is resolved through the
     * carrier chain, one recursive call per level. If the chain is deep enough or loops enough to
     * overflow the stack, the error is turned into a RuntimeException that carries the position
     * and type for diagnosis.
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

}
