/*
 * Chooses which unit or technology type an AI-controlled producer or player should build next.
 * Most public getters pass a race, a production role string and an optional producing unit to the
 * private getProducableUnitType. That method walks the static Unit.buildTargets list and keeps
 * targets that match the race, the role and the water/land flag. It narrows each weighted build
 * prior by the producer's filtered producable set and by an optional tile, then picks a prior at
 * weighted random and a unit from it, mapped to the player's top owned upgrade. Separate methods
 * choose technologies, either first, at random, or by counting the player's units a tech would
 * affect; the remove* helpers shrink a passed collection in place.
 */
package com.tellevan.strategylibrary.ai;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuildables;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AiProduction {
    /**
     * Asks for a land unit with role FASTEST_UNIT_THAT_CAN_OCCUPY for the race of the given town
     * center and returns that sample's movement range, or 5 when no type is found.
     */
    public static int getFastestUnitRangeThatCanOccupy(Unit unit, Unit uninhabitedTc) {
        // No producer is passed, so the per-factory filters are skipped and the result is not
        // mapped to an owned upgrade.
        int unitType = getProducableUnitType(uninhabitedTc.getRace(), false, "FASTEST_UNIT_THAT_CAN_OCCUPY", null);
        Log.e("PRODUNITS", "getFastestUnitRangeThatCanOccupy: " + unitType);
        if (unitType != -1) {
            return UnitSamples.getSample(unitType).getMovementRange();
        } else {
            return 5;
        }
    }

    /**
     * Land lookup under role TASK_DO_WATER_CARRY with the unit as producer, so its producable set,
     * the AI filters and upgrade mapping apply.
     */
    public static int getWaterCarrier(Unit unit) {
        return getProducableUnitType(unit.getRace(), false, "TASK_DO_WATER_CARRY", unit);
    }

    /**
     * Same lookup as getWaterCarrier, under role TASK_EXPLORING.
     */
    public static int getExplorer(Unit unit) {
        return getProducableUnitType(unit.getRace(), false, "TASK_EXPLORING", unit);
    }

    /**
     * Returns the first acceptable type in the iteration order of the producer's filtered set, or
     * defaultValue if none is acceptable. Any non-technology is acceptable. A technology is
     * acceptable if it is a property changer and the controller has PROP_CHG_TECHS, or if it is a
     * unit upgrade tech and the controller has UPGRADE_TECHS.
     */
    public static int getProductionFirstPossible(Unit unit, int defaultValue) {
        boolean hasUpdateTechsAbility = AiDifficultyManager.hasAbility(unit.getPlayer().controller, AiDifficulty.EAblility.UPGRADE_TECHS);
        boolean hasPropChangerAbility = AiDifficultyManager.hasAbility(unit.getPlayer().controller, AiDifficulty.EAblility.PROP_CHG_TECHS);

        int returnValue = defaultValue;
        for (int unitTypeId : unit.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs()) {
            boolean isProductable = false;
            if (!FileHandling.isTechnology(unitTypeId)) {
                isProductable = true;
            } else {
                Unit unitSample = UnitSamples.getSample(unitTypeId);
                // A tech that is both kinds passes when either matching ability is present,
                // because the second check can only turn the flag on.
                isProductable = unitSample.isPropChanger() && hasPropChangerAbility;

                if (unitSample.isTechUnitUpgradeTech() && hasUpdateTechsAbility) {
                    isProductable = true;
                }
            }
            if (isProductable) {
                returnValue = unitTypeId;
                break;
            }
        }
        return returnValue;
    }

    /**
     * Uses the same acceptance test as getProductionFirstPossible. With firstOrRandom true it
     * stops at the first accepted type and returns it. With false it collects every accepted type
     * and returns one at random, keeping the last accepted type, or defaultValue, as the fallback.
     */
    public static int getProductionPossibleRandom(Unit unit, int defaultValue, boolean firstOrRandom) {
        boolean hasUpdateTechsAbility = AiDifficultyManager.hasAbility(unit.getPlayer().controller, AiDifficulty.EAblility.UPGRADE_TECHS);
        boolean hasPropChangerAbility = AiDifficultyManager.hasAbility(unit.getPlayer().controller, AiDifficulty.EAblility.PROP_CHG_TECHS);

        int returnValue = defaultValue;
        Set<Integer> filteredUnitTypeIds = unit.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
        ArrayList<Integer> unitTypeIds = new ArrayList<>();
        for (int unitTypeId : filteredUnitTypeIds) {
            boolean isProductable = false;
            if (!FileHandling.isTechnology(unitTypeId)) {
                isProductable = true;
            } else {
                Unit unitSample = UnitSamples.getSample(unitTypeId);
                isProductable = unitSample.isPropChanger() && hasPropChangerAbility;

                if (unitSample.isTechUnitUpgradeTech() && hasUpdateTechsAbility) {
                    isProductable = true;
                }
            }

            if (isProductable) {
                returnValue = unitTypeId;
                unitTypeIds.add(unitTypeId);
            } else {
                // Rejected types skip the break below, so the first-only mode stops on an accepted
                // type, not on the first type seen.
                continue;
            }

            if (firstOrRandom) {
                break;
            }
        }

        //return best match
        if (firstOrRandom) {
            return returnValue;
        }

        //return random match
        int randomValue = Tools.getRandomItemOfSize0Based(unitTypeIds.size());
        // The bound check keeps get() in range. When nothing was accepted the list is empty, so
        // any index of 0 or more lands here and defaultValue is returned.
        if (randomValue >= unitTypeIds.size()) {
            return returnValue;
        } else {
            return unitTypeIds.get(randomValue);
        }
    }

    /**
     * returns the upper most producable tech (property changer or tech unit upgrade)
     * production unit type depending on the current army composition
     */
    public static int getProductionBestForArmy(Unit unit) {
        // Maps each unit type the player owns to how many units of that type exist. For example,
        // two units of type 10 and one of type 12 give {10:2, 12:1}.
        SparseIntArrayToGson playerUnitTypesWithRequestCount = new SparseIntArrayToGson();
        List<Unit> playerUnits = unit.map.getAllPlayerUnits(unit.getPlayer(), 1);
        for (Unit playerUnit : playerUnits) {
            Integer currentUnitValue = playerUnitTypesWithRequestCount.get(playerUnit.type, 0);
            // The pre-increment stores the old count plus one, so a first sighting stores 1.
            playerUnitTypesWithRequestCount.put(playerUnit.type, ++currentUnitValue);
        }
        int bestTechUnitType = getTechsAndTheirRequestCountMax(unit, playerUnitTypesWithRequestCount);
        return bestTechUnitType;
    }

    /**
     * Scores every producable technology that is an upgrade tech or a property changer. Each one
     * gains the unit count of every owned type it would help, and the method returns the type with
     * the highest total, or -1. Example with counts {10:2, 12:1}: if upgrade tech T is required by
     * the successors of both 10 and 12, T reaches 2, then 3. A property changer targeting only 12
     * scores 1, so T is returned.
     */
    private static int getTechsAndTheirRequestCountMax(Unit unit, SparseIntArrayToGson playerUnitTypesWithRequestCount) {
        boolean hasUpdateTechsAbility = AiDifficultyManager.hasAbility(unit.getPlayer().controller, AiDifficulty.EAblility.UPGRADE_TECHS);
        boolean hasPropChangerAbility = AiDifficultyManager.hasAbility(unit.getPlayer().controller, AiDifficulty.EAblility.PROP_CHG_TECHS);
        SparseIntArrayToGson techsAndTheirRequestCount = new SparseIntArrayToGson();
        // Stays -1 when no tech earns a count above 0, which is what getProductionBestForArmy then
        // returns.
        int bestUnitTypeSoFar = -1;
        int bestUnitCountSoFar = 0;

        Set<Integer> filteredUnitTypesWithRequestCount = unit.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
        for (Integer unitType : filteredUnitTypesWithRequestCount) {
            if (FileHandling.isTechnology(unitType)) {
                Unit techUnit = UnitSamples.getSample(unitType);
                boolean isTechUnitUpgradeTech = techUnit.isTechUnitUpgradeTech();
                boolean isPropChanger = techUnit.isPropChanger();
                if (!isTechUnitUpgradeTech && !isPropChanger) {
                    // Other technologies cannot earn a count and are never returned.
                    continue;
                }

                //run through the requested unit list
                for (int playerUnitTypeIndex = 0; playerUnitTypeIndex < playerUnitTypesWithRequestCount.size(); playerUnitTypeIndex++) {
                    // Walks the counts by index because the sparse array is keyed by unit type,
                    // not by position.
                    int playerUnitType = playerUnitTypesWithRequestCount.keyAt(playerUnitTypeIndex);
                    Integer playerUnitTypeRequestCount = playerUnitTypesWithRequestCount.get(playerUnitType);

                    //check if the player unit can be upgraded through the tech unit
                    //TODO also check if the upgrade is a big enough jump to the current player unit
                    if (isTechUnitUpgradeTech && hasUpdateTechsAbility) {
                        // A successor above 0 means the owned type has an upgrade; otherwise the
                        // upgrade branch adds nothing for it.
                        int upgradeUnitType = UnitRelations.getSuccessorForUnitType(playerUnitType);
                        if (upgradeUnitType > 0) {
                            // The tech is credited only when the upgraded type lists it among its
                            // requirements.
                            HashSet<Integer> requiredTechs = UnitRelations.getRequiresForUnitType(upgradeUnitType);

                            //if the upgrade unit needs the tech -> add it for counting
                            if (requiredTechs.contains(unitType)) {
                                //add the count of this player unit type to the tech's request count
                                int updatedTechRequestCount = techsAndTheirRequestCount.get(unitType, 0) + playerUnitTypeRequestCount;
                                techsAndTheirRequestCount.put(unitType, updatedTechRequestCount);

                                // The strict comparison keeps the tech that reached a total first
                                // when a later tech only ties it.
                                if (updatedTechRequestCount > bestUnitCountSoFar) {
                                    bestUnitCountSoFar = updatedTechRequestCount;
                                    bestUnitTypeSoFar = unitType;
                                }
                            }
                        }
                    }

                    //check if the player unit can be converted by the property changer
                    if (isPropChanger && hasPropChangerAbility) {
                        //if there are no targets -> prop changer can not be determined
                        if (techUnit.validTargets != null && techUnit.validTargets.size() > 0) {
                            //check if the player unit is in the list to be converted with the current property changer
                            boolean isPlayerUnitInPropChangerList = false;
                            // Linear scan of the changer's target list for the owned unit type; it
                            // stops at the first match.
                            for (Integer effectAfflictUnitType : techUnit.validTargets) {
                                if (playerUnitType == effectAfflictUnitType) {
                                    isPlayerUnitInPropChangerList = true;
                                    break;
                                }
                            }

                            if (isPlayerUnitInPropChangerList) {
                                //add the count of this player unit type to the tech's request count
                                int updatedTechRequestCount = techsAndTheirRequestCount.get(unitType, 0) + playerUnitTypeRequestCount;
                                // A tech that is both kinds can gain a type's count once in each
                                // branch, since both branches add to the same running total.
                                techsAndTheirRequestCount.put(unitType, updatedTechRequestCount);

                                if (updatedTechRequestCount > bestUnitCountSoFar) {
                                    bestUnitCountSoFar = updatedTechRequestCount;
                                    bestUnitTypeSoFar = unitType;
                                }
                            }
                        }
                    }
                }
            }
        }
        // Totals grow as types are processed, so the best tech is the one holding the highest
        // total at any point in the scan.
        return bestUnitTypeSoFar;
    }

    /**
     * Tries land build targets for role DEFAULT_PRODUCTION first and falls back to water targets
     * only when the land lookup yields -1.
     */
    public static int getDefaultProduction(Unit unit) {
        int returnValue = -1;
        int race = unit.getRace();
        returnValue = getProducableUnitType(race, false, "DEFAULT_PRODUCTION", unit);
        if (returnValue == -1) {
            returnValue = getProducableUnitType(race, true, "DEFAULT_PRODUCTION", unit);
        }
        return returnValue;
    }

    /**
     * Uses role FIELD_ATTACKER_CHEAP with the given water flag, so it differs from
     * getFieldAttackerCheap only in allowing water targets.
     */
    public static int getSiegeRangeAttacker(Unit servantUnit, boolean isWater) {
        return getProducableUnitType(servantUnit.getRace(), isWater, "FIELD_ATTACKER_CHEAP", servantUnit);
    }

    public static int getFieldAttackerCheap(Unit servantUnit) {
        return getProducableUnitType(servantUnit.getRace(), false, "FIELD_ATTACKER_CHEAP", servantUnit);
    }

    /**
     * Role lookups on land with the servant as producer, so its producable set, the AI filters and
     * upgrade mapping all apply.
     */
    public static int getHealer(Unit servantUnit) {
        return getProducableUnitType(servantUnit.getRace(), false, "TASK_HEAL_UNIT", servantUnit);
    }

    public static int getConverter(Unit servantUnit) {
        return getProducableUnitType(servantUnit.getRace(), false, "TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT", servantUnit);
    }

    public static int getFastTCOccupier(Unit servantUnit) {
        return getProducableUnitType(servantUnit.getRace(), false, "TASK_TC_OCCUPY_ENEMY", servantUnit);
    }

    /**
     * Player overload with no producer: the per-factory and AI filters are skipped and no upgrade
     * mapping is applied.
     */
    public static int getFastTCOccupier(Player player) {
        return getProducableUnitType(player.raceOfPlayer, false, "TASK_TC_OCCUPY_ENEMY", null);
    }

    public static int getMender(Unit servantUnit) {
        return getProducableUnitType(servantUnit.getRace(), false, "TASK_MEND_UNIT", servantUnit);
    }

    /**
     * Land lookup for role GET_BUILDER; the town center's own producable set restricts which
     * builders qualify.
     */
    public static int getBuilder(Unit tc) {
        int returnValue = -1;
        returnValue = getProducableUnitType(tc.getRace(), false, "GET_BUILDER", tc);
        return returnValue;
    }

    /**
     * Land lookup for role BASIC_TASK_BUILD_BRIDGE with the town center as producer.
     */
    public static int getBridge(Unit tc) {
        int returnValue = -1;
        returnValue = getProducableUnitType(tc.getRace(), false, "BASIC_TASK_BUILD_BRIDGE", tc);
        return returnValue;
    }

    /**
     * With no producer the lookup does not map the builder to an owned upgrade, so this method
     * maps it to the player's top-level owned upgrade after a successful lookup.
     */
    public static int getBuilder(Player aiPlayer) {
        int returnValue = -1;
        returnValue = getProducableUnitType(aiPlayer.raceOfPlayer, false, "GET_BUILDER", null);
        if (returnValue != -1) {
            returnValue = aiPlayer.getTopLevelOwnedUpgradeOfUnit(returnValue);
        }

        return returnValue;
    }

    /**
     * Passing the tile makes each prior keep only unit types whose sample can safely step onto it.
     * Without a producer, every unit of a prior is tested against the tile.
     */
    public static int getTCType(Player aiPlayer, WorldMap.Tile maxWaterTilePositionWithDistancePulseSafety) {
        int returnValue = -1;
        returnValue = getProducableUnitType(aiPlayer.raceOfPlayer, false, maxWaterTilePositionWithDistancePulseSafety, "GET_TC", null);
        return returnValue;
    }

    /**
     * The result is mapped to the player's top-level owned upgrade after the lookup, which also
     * covers a call with a null buildUnit.
     */
    public static int getTowerType(Player player, WorldMap.Tile position, Unit buildUnit) {
        int returnValue = -1;
        returnValue = getProducableUnitType(player.raceOfPlayer, false, "TASK_TC_BUILD_DEFENSE", buildUnit);
        if (returnValue != -1) {
            returnValue = player.getTopLevelOwnedUpgradeOfUnit(returnValue);
        }
        return returnValue;
    }

    /**
     * Maps a basic task type to a production role and looks up a unit for it, asking for water
     * build targets when the target tile is not land. Factory, wall, castle and tech center tasks
     * all share role BASIC_TASK_BUILD_FACTORY; other task types keep the initial role string.
     * Returns -1 when no build list is loaded.
     */
    public static int getUnitTypeForBasicTask(Unit unit, int basicTaskType, WorldMap.Tile target) {
        int producableUnitType = -1;
        //if build targets are missing -> app ressources corrupted
        if (Unit.buildTargets != null) {
            String productionRole = "";
            switch (basicTaskType) {
                case BasicTaskToPost.BASIC_TASK_BUILD_FACTORY:
                case BasicTaskToPost.BASIC_TASK_BUILD_WALL:
                case BasicTaskToPost.BASIC_TASK_BUILD_CASTLE:
                case BasicTaskToPost.BASIC_TASK_BUILD_TECH_CENTER:
                    productionRole = "BASIC_TASK_BUILD_FACTORY";
                    break;
                case BasicTaskToPost.BASIC_TASK_BUILD_BRIDGE:
                    productionRole = "BASIC_TASK_BUILD_BRIDGE";
                    break;
            }

            int race = unit.getRace();
            boolean isWaterUnitRequired = !target.isLand();
            producableUnitType = getProducableUnitType(race, isWaterUnitRequired, productionRole, unit);
        }

        return producableUnitType;
    }

    /**
     * Overload without a tile, so no terrain-step filter is applied to the priors.
     */
    private static int getProducableUnitType(int race, boolean isWater, String productionRoleId, Unit progenitor) {
        return getProducableUnitType(race, isWater, null, productionRoleId, progenitor);
    }

    /**
     * Collects every unit of every prior of each target that fits the race and role. It ignores
     * terrain, weights and all filters, and keeps duplicates because it fills a list.
     */
    public static ArrayList<Integer> getProducableUnitTypesUnfiltered(int race, String productionRoleId) {
        ArrayList<Integer> returnValue = new ArrayList<>();
        for (LoadBuildables.BuildTarget buildTarget : Unit.buildTargets) {
            boolean isRaceFit = buildTarget.isRaceFit(race);
            boolean isProductionRole = buildTarget.isProductionRole(productionRoleId);

            if (isRaceFit
                    && isProductionRole) {
                for (LoadBuildables.BuildPrior buildPrior : buildTarget.getBuildPriors()) {
                    returnValue.addAll(buildPrior.getUnits());
                }
            }
        }
        return returnValue;
    }


    /**
     * Finds the build targets for race, role and water flag, narrows each prior to the units the
     * producer may build now, and picks one type by weighted random. A non-null targetUnit enables
     * the producer filters and upgrade mapping; a non-null tile enables the step filter. Returns
     * -1 when no build list is loaded or no prior survives.
     */
    private static int getProducableUnitType(int race, boolean isWater, WorldMap.Tile tile, String productionRole, Unit targetUnit) {
        if (Unit.buildTargets == null) {
            return -1;
        }

        // Null means no restriction from a producer. A non-null set limits which units of each
        // prior may be chosen.
        HashSet<Integer> singleFactoryProducableUnitTypes = null;
        if (targetUnit != null) {
            // Only factories and units that can build supply a producable set; any other producer
            // leaves the restriction null.
            if (targetUnit.isFactory || targetUnit.canBuild()) {
                //remove factory units that are already build
                HashSet<Integer> producableUnitTypes = targetUnit.getProducableUnitTypesFilteredByRunningTechsAndEasterEggs();
                singleFactoryProducableUnitTypes = getProducableUnitTypesFilteredBySingleFactoryRestriction(targetUnit, producableUnitTypes);
            }
        }

        boolean mapIdentBuildableFilter = false;
        if (targetUnit != null) {
            // Only AI-controlled owners get the map grant filter, the legendary/unique filter and,
            // when the controller lacks USE_UPGRADE_UNITS, the shop-item filter inside
            // removeTojasAndUpgradeUnits.
            if (targetUnit.getPlayer().isAiControlled()) {
                removeMapRestrictedUnits(singleFactoryProducableUnitTypes, targetUnit);
                mapIdentBuildableFilter = !AiDifficultyManager.hasAbility(targetUnit.getPlayer().controller, AiDifficulty.EAblility.USE_UPGRADE_UNITS);

                //remove legendary and unique colliding units
                Player player = targetUnit.getPlayer();
                removeLegendaryUniqueCollidingUnits(player, singleFactoryProducableUnitTypes);
            }
        }

        // Every remove* step edits the same set in place and returns at once when it is null, so
        // they run in sequence without extra null checks.
        removeTojasAndUpgradeUnits(singleFactoryProducableUnitTypes, mapIdentBuildableFilter);
        removeFactoryAdjacentToShoreNotFittingUnits(targetUnit, singleFactoryProducableUnitTypes);

        Game game = null;
        if (targetUnit != null) {
            game = targetUnit.map.game;
        }
        // With no producer the game is null and the app-version filter is skipped.
        removeVersionCollidingUnits(singleFactoryProducableUnitTypes, game);

        // Sums the weights of the priors that pass, giving the range for the weighted pick.
        float totalPriorWeight = 0;
        ArrayList<LoadBuildables.BuildPrior> filteredBuildPriors = new ArrayList<>();
        for (LoadBuildables.BuildTarget buildTarget : Unit.buildTargets) {
            boolean isRaceFit = buildTarget.isRaceFit(race);
            boolean isProductionRole = buildTarget.isProductionRole(productionRole);

            // A target matches when its race and role fit and it either has no terrain or its
            // terrain's water flag equals isWater.
            if (isRaceFit
                    && isProductionRole
                    && (buildTarget.getTerrain() == null
                    || Const.terrainTypes.get(buildTarget.getTerrain()).isWater == isWater)) {

                for (LoadBuildables.BuildPrior buildPrior : buildTarget.getBuildPriors()) {
                    if (buildPrior.getUnits() == null) {
                        // Each prior in the build list must list units; a missing list aborts with
                        // the race, water flag and role in the message.
                        throw new RuntimeException("BuildPrior setting missing from buildlist.json: raceID:" + race + " isWater:" + isWater + " target: " + productionRole);
                    }
                    boolean isTerrainOk = true;
                    HashSet<Integer> unitTypesFilteredByGoThere = new HashSet<>();

                    // With a restriction set, a prior passes only if at least one of its units is
                    // still in the set, and only those units are kept.
                    if (singleFactoryProducableUnitTypes != null) {
                        isTerrainOk = false;
                        for (Integer unitType : buildPrior.getUnits()) {
                            if (singleFactoryProducableUnitTypes.contains(unitType)) {
                                isTerrainOk = true;
                                unitTypesFilteredByGoThere.add(unitType);
                            }
                        }

                        // Fallback when no base unit survived: each unit is replaced by the
                        // player's top owned upgrade. For example, base 5 upgraded to 7 with 7 in
                        // the set lets the prior pass with {7}.
                        if (!isTerrainOk) {
                            //check if a upgraded unit is only producable
                            for (Integer unitType : buildPrior.getUnits()) {
                                int unitTypeTmp = unitType;
                                int unitTypeUpgraded = targetUnit.getPlayer().getTopLevelOwnedUpgradeOfUnit(unitTypeTmp);
                                if (unitTypeTmp != unitTypeUpgraded) {
                                    if (singleFactoryProducableUnitTypes.contains(unitTypeUpgraded)) {
                                        isTerrainOk = true;
                                        unitTypesFilteredByGoThere.add(unitTypeUpgraded);
                                    }
                                }
                            }
                        }
                    }

                    // The tile filter runs only for priors that are still acceptable and only when
                    // a tile was given.
                    if (isTerrainOk && tile != null) {

                        //add all if emty
                        if (unitTypesFilteredByGoThere.size() == 0) {
                            for (Integer unitType : buildPrior.getUnits()) {
                                int unitTypeTmp = unitType;
                                unitTypesFilteredByGoThere.add(unitTypeTmp);
                            }
                        }


                        HashSet<Integer> unitTypesMatchingCheck = new HashSet<>();
                        for (Integer unitType : unitTypesFilteredByGoThere) {
                            // Keeps types whose sample can safely step onto the tile; the prior
                            // fails when none can.
                            if (UnitSamples.getSample(unitType).canStepTileSafe(tile)) {
                                unitTypesMatchingCheck.add(unitType);
                            }
                        }
                        isTerrainOk = unitTypesMatchingCheck.size() > 0;
                        unitTypesFilteredByGoThere = unitTypesMatchingCheck;
                    }

                    if (isTerrainOk) {
                        // The weight is added for every passing prior, whether it is stored as a
                        // narrowed copy or as the original.
                        totalPriorWeight += buildPrior.getWeight();
                        // A narrowed prior is copied with the same weight so the shared build list
                        // is not changed.
                        if (unitTypesFilteredByGoThere.size() > 0) {
                            LoadBuildables.BuildPrior buildPriorFiltered = new LoadBuildables.BuildPrior();
                            buildPriorFiltered.setWeight(buildPrior.getWeight());
                            buildPriorFiltered.setUnits(unitTypesFilteredByGoThere);
                            filteredBuildPriors.add(buildPriorFiltered);
                        } else {
                            // With no restriction set and no tile nothing was narrowed, so the
                            // original prior with all its units is used.
                            filteredBuildPriors.add(buildPrior);
                        }
                    }
                }
            }
        }

        //select a random prior
        int groupIndex = getWightedRandomGroupIndex(filteredBuildPriors, totalPriorWeight);

        //select a random item of group
        return getRandomFromGroupList(targetUnit, filteredBuildPriors, groupIndex);

    }

    /**
     * For a factory, drops types that fail the factory's surrounding-terrain check, called with a
     * null second argument. Non-factories and a null collection are left untouched.
     */
    public static void removeFactoryAdjacentToShoreNotFittingUnits(Unit unit, Collection<Integer> unittypes) {

        if (unit == null) {
            return;
        }

        if (!unit.isFactory()) {
            return;
        }

        if (unittypes == null) {
            return;
        }

        // Types to drop are gathered first and removed after the loop, because removing from a
        // standard collection during for-each iteration throws ConcurrentModificationException.
        ArrayList<Integer> tojaUnitsToRemove = new ArrayList<>();
        for (Integer unitType : unittypes) {
            boolean canBuild = unit.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(unitType, null);
            if (!canBuild) {
                tojaUnitsToRemove.add(unitType);
            }
        }

        for (Integer unitType : tojaUnitsToRemove) {
            // unittypes is a Collection, so remove takes the Integer as an element value, never as
            // an index.
            unittypes.remove(unitType);
        }
    }

    /**
     * Drops types the game reports as not buildable under the app version. Nothing changes when
     * either argument is null.
     */
    public static void removeVersionCollidingUnits(Collection<Integer> unittypes, Game game) {

        if (unittypes == null) {
            return;
        }

        if (game == null) {
            return;
        }

        ArrayList<Integer> tojaUnitsToRemove = new ArrayList<>();
        for (Integer unitType : unittypes) {
            boolean canBuild = game.isAppVersionLetBuildUnitType(unitType);
            if (!canBuild) {
                tojaUnitsToRemove.add(unitType);
            }
        }

        for (Integer unitType : tojaUnitsToRemove) {
            unittypes.remove(unitType);
        }
    }


    /**
     * Drops every type whose sample has the IS_TOJAS action. When the flag is set it also drops
     * types that need a shop item to build.
     */
    public static void removeTojasAndUpgradeUnits(Collection<Integer> unittypes, boolean mapIdentBuildableFilter) {
        if (unittypes == null) {
            return;
        }

        ArrayList<Integer> tojaUnitsToRemove = new ArrayList<>();
        for (Integer unitType : unittypes) {
            if (UnitSamples.getSample(unitType).hasSpecUnitAction(Unit.ESpecUnitAction.IS_TOJAS)) {
                tojaUnitsToRemove.add(unitType);
            } else {
                if (mapIdentBuildableFilter && Unit.needShopItemToBuild(unitType)) {
                    tojaUnitsToRemove.add(unitType);
                }
            }
        }

        for (Integer unitType : tojaUnitsToRemove) {
            unittypes.remove(unitType);
        }
    }

    /**
     * Drops types whose sample collides with the player's legendary or unique units, as reported
     * by Unit.checkProducabilityLegendaryOrUniqueCollision.
     */
    public static void removeLegendaryUniqueCollidingUnits(Player player, Collection<Integer> unittypes) {
        if (unittypes == null) {
            return;
        }

        ArrayList<Integer> unitsToRemove = new ArrayList<>();
        for (Integer unitType : unittypes) {
            Unit techUnit = UnitSamples.getSample(unitType);
            if(Unit.checkProducabilityLegendaryOrUniqueCollision(player, techUnit)){
                unitsToRemove.add(unitType);
            }
        }

        for (Integer unitType : unitsToRemove) {
            unittypes.remove(unitType);
        }
    }

    /**
     * Keeps only types the map's identity grants as buildable, and does nothing when the game has
     * no map identity. The identity is read before the null check on unittypes, so refUnit, its
     * map and its game must exist even for a null collection.
     */
    public static void removeMapRestrictedUnits(Collection<Integer> unittypes, Unit refUnit) {
        MapIdent mapIdent = refUnit.map.game.getMapIdent();
        if (mapIdent == null) {
            return;
        }

        if (unittypes == null) {
            return;
        }
        ArrayList<Integer> tojaUnitsToRemove = new ArrayList<>();
        for (Integer unitType : unittypes) {
            if (!mapIdent.hasGrantToBuildable(unitType)) {
                tojaUnitsToRemove.add(unitType);
            }
        }

        for (Integer unitType : tojaUnitsToRemove) {
            unittypes.remove(unitType);
        }
    }

    /**
     * Removes each type marked AI_FACTORY_SINGLE of which the producer's player already owns a
     * unit. The copy is made lazily on the first marked type, so the input set itself is never
     * changed. With no marked types the input set is returned as is.
     */
    private static HashSet<Integer> getProducableUnitTypesFilteredBySingleFactoryRestriction(Unit facilityUnit, HashSet<Integer> producableUnitTypes) {
        HashSet<Integer> singleFactoryProducableUnitTypes = null;
        for (Integer producableUnitType : producableUnitTypes) {
            Unit producableUnit = UnitSamples.getSample(producableUnitType);
            if (producableUnit.hasSpecUnitAction(Unit.ESpecUnitAction.AI_FACTORY_SINGLE)) {
                if (singleFactoryProducableUnitTypes == null) {
                    singleFactoryProducableUnitTypes = new HashSet<Integer>(producableUnitTypes);
                }

                // Player units are fetched again for every marked type, with the argument 3 here
                // against 1 in getProductionBestForArmy.
                List<Unit> playerUnits = facilityUnit.map.getAllPlayerUnits(facilityUnit.getPlayer(), 3);
                for (Unit playerUnit : playerUnits) {
                    // The int field is compared with the unboxed Integer, so the comparison is
                    // numeric.
                    if (playerUnit.type == producableUnitType) {
                        singleFactoryProducableUnitTypes.remove(producableUnitType);
                        break;
                    }
                }
            }
        }

        if (singleFactoryProducableUnitTypes == null) {
            return producableUnitTypes;
        } else {
            return singleFactoryProducableUnitTypes;
        }
    }


    /**
     * we have a group of items (like marine 0 - 3, truppler 4 - 5 , knight 6 - 8 )
     * each item group has its own tile match probailty.
     * we now randomly pick one item of the group list weighed as probability
     *
     * @param filteredBuildPriors - can contain one empty group (ex: soldier, vehicle, builder, knight -> soldier empty)
     */
    private static int getRandomFromGroupList(Unit targetUnit, ArrayList<LoadBuildables.BuildPrior> filteredBuildPriors, int groupIndex) {
        // A group index of -1 means no prior passed, so -1 is returned.
        int returnValue = -1;
        if (groupIndex > -1) {
            returnValue = Unit.getRandomFromList(filteredBuildPriors.get(groupIndex).getUnits());
        }

        //check if a upgrade is available
        if (targetUnit != null && returnValue > 0) {
            // Only a real result from a call with a producer is mapped to the player's highest
            // owned upgrade of that type.
            returnValue = targetUnit.getPlayer().getTopLevelOwnedUpgradeOfUnit(returnValue);
        }

        return returnValue;
    }

    /**
     * Draws a value in [0, total) and subtracts prior weights in list order, returning the first
     * index where the remainder falls to 0 or below. Example with weights 3, 1 and 2 (total 6) and
     * a draw of 3.5: the remainder goes 0.5, then -0.5, so index 1 is returned. An empty list
     * gives -1.
     */
    private static int getWightedRandomGroupIndex(ArrayList<LoadBuildables.BuildPrior> filteredBuildPriors, float totalPriorWeight) {
        double randomValue = Math.random() * totalPriorWeight;
        int groupIndex = -1;
        for (int index = 0; index < filteredBuildPriors.size(); index++) {
            LoadBuildables.BuildPrior buildPrior = filteredBuildPriors.get(index);
            randomValue -= buildPrior.getWeight();
            if (randomValue <= 0) {
                groupIndex = index;
                break;
            }
        }
        return groupIndex;
    }
}
