/*
 * Holds one side of a match on a WorldMap: its identity, controller, race, alliance list, owned
 * technologies, per-tile fog-of-war grid, stealth-detection lists, scores and upgrade-consumable
 * counters. Technologies come in through addTech, which stores the id, applies it to the player's
 * units, retargets matching units and production, pulls in related techs and then rebuilds
 * visibility. Visibility lives in tileVisible and is rebuilt by refreshVisibility, which demotes
 * visible tiles to known, re-reveals around every unit that gives sight and can ask allied players
 * to refresh as well. Requirement checks in hasTechToBuild are cached per unit type until the next
 * tech is added, and most unit queries ask the map instead of the lists kept here.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.account.xp.XpPlayerMapData;
import com.tellevan.strategylibrary.achievements.CounterValues;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

public class Player {

    /**
     * Global ID that marks the neutral side; isNeutral compares against it, and neutral players
     * are skipped for default techs, tech stealing, enemy lists and allied sight inheritance.
     */
    public static final String PLAYER_NEUTRAL = "NEUTRAL";
    /**
     * Prepended to the display name by migratePlayerToAI.
     */
    public static final String CONST_AI_PLAYER_PREFIX = "(AI)";
    /**
     * Per-tile states stored in tileVisible: 0 never seen, 1 seen now by a unit, -1 seen before
     * but not now. unRevealAll relies on these signs, turning every 1 into -1 while leaving 0 and
     * -1 unchanged.
     */
    public static final int VIS_HIDDEN = 0;
    public static final int VIS_VISIBLE = 1;
    public static final int VIS_KNOWN = -1;
    /**
     * Pop-limit unit count from the last getUnitCountForPopLimit call; null means not computed,
     * and startNewTurn resets it to null.
     */
    transient Integer cachePopCounter = null;
    public String globalID;
    /**
     * Optional whitelist of unit type ids; when non-null, canBuildUnitType rejects every type
     * outside it, and when null only the race rule applies.
     */
    public HashSet<Integer> buildableUnits;
    /**
     * Race id; 0 lets canBuildUnitType accept units of any race.
     */
    public int raceOfPlayer;
    public int playerIndex;
    public String name;
    private int teamNumber;
    public Defines.EController controller;
    /**
     * Non-allied stealth units that this player's units detected in the last visibility pass;
     * rebuilt by refreshVisibilityInitUnitsStealthOnFieldArrays and filled by revealTilesSub.
     */
    transient ArrayList<Unit> unitsStealthOnFieldISee;
    /**
     * Non-allied stealth units still undetected; null until the first visibility pass, and
     * isStealthUnitVisibleToMe treats that null as everything visible.
     */
    private transient ArrayList<Unit> unitsStealthOnFieldIDontSee;
    public ArrayList<String> aiProfilesToHandle;
    public HashSet<Integer> techs;
    /**
     * Maps a unit type to the missing-requirement list from hasTechToBuild, where a stored null
     * means nothing is missing; cleared whenever a new tech is added.
     */
    public transient SparseArrayToGson<ArrayList<Integer>> hasTechToBuildCache;
    public transient WorldMap map;
    /**
     * Count of ended turns, increased by playerTurnEnds and read by getPlayerIsInTurn and
     * getScoreElapsedTurnBonus.
     */
    public int cntNextTurnPresses = 0;
    public static final int C_REVEAL_DISTANCE = 5;
    private Defines.EColors color;
    int cntNextTurnSkipped = 0;
    /**
     * Fog-of-war grid indexed [row][column], sized from the map in the constructor and holding
     * VIS_HIDDEN, VIS_VISIBLE or VIS_KNOWN per tile.
     */
    int[][] tileVisible;
    /**
     * Unit lists keyed by WorldMap.LIST_ALL and each key of filteredListOptions, all created
     * together by initUnitList so every key always has a list.
     */
    private transient SparseArrayToGson<ArrayList<Unit>> unitLists;
    /**
     * Set only through setUnitListUpToDate; until it is true, getUnitList returns null even though
     * the lists exist.
     */
    private transient boolean isUnitListUpToDate = false;
    /**
     * Filtered list keys maintained next to LIST_ALL by addUnitToUnitList and
     * removeUnitFromUnitList.
     */
    private static final int[] filteredListOptions = new int[]{WorldMap.LIST_UNITS, WorldMap.LIST_TC, WorldMap.LIST_FACTORY, WorldMap.LIST_POP_UNITS};
    /**
     * usedUpgradeCount counts consumables used over the whole game and is compared with the game's
     * maxUsableUpgrades; usedUpgradeCountThisTurn allows one per turn and is reset by
     * startNewTurn.
     */
    int usedUpgradeCount;
    int usedUpgradeCountThisTurn;
    XpPlayerMapData xpPlayerMapData;

    /**
     * Global IDs of this player's alliance; getAllies treats a list with one entry or none as
     * having no allies.
     */
    ArrayList<String> allyGlobalIDs;
    String gcmRegID;

    /**
     * Values of status; only a change from STATUS_PLAYING to STATUS_WON or STATUS_LOST raises an
     * event in setStatus.
     */
    public static final int STATUS_WAIT_TO_JOIN = -1;
    public static final int STATUS_PLAYING = 0;
    public static final int STATUS_WON = 1;
    public static final int STATUS_LOST = 2;

    CounterValues counterValues;

    /**
     * Drops the requirement cache so the next hasTechToBuild call recomputes; addTech calls it
     * before storing a new tech, because owning one can change what is missing for any unit type.
     */
    public void removePlayerLevelCaches() {
        hasTechToBuildCache = null;
    }


    int status = STATUS_PLAYING;

    boolean autoNextTillEvent = false;


    /**
     * Score parts summed into getScore together with the owned-occupiable, owned-unit and
     * owned-tech totals.
     */
    int scoreKills = 0;
    int scoreOccupiesEnemy = 0;
    int scoreOccupiesNeutral = 0;

    /**
     * Returns the constant's own name for logs; any value other than the four status constants
     * gives Unknown.
     */
    public String getStatusText() {
        switch (status) {
            case STATUS_WAIT_TO_JOIN:
                return "STATUS_WAIT_TO_JOIN";
            case STATUS_PLAYING:
                return "STATUS_PLAYING";
            case STATUS_WON:
                return "STATUS_WON";
            case STATUS_LOST:
                return "STATUS_LOST";
            default:
                return "Unknown";
        }
    }



    /**
     * Needs a non-null map, because the grid is sized from its rows and columns. unRevealAll(true)
     * then leaves every tile hidden, or marks all tiles known on TERRAIN-visibility maps; on
     * revealed maps it returns at once and the zeros stay.
     */
    public Player(String globalID, WorldMap map,
                  String name, Defines.EColors color,
                  Defines.EController controller,
                  int raceOfPlayer,
                  int teamNumber,
                  String gcmRegID,
                  int playerIndex) {
        this.globalID = globalID;
        this.map = map;
        this.name = name;
        setColor(color);
        this.controller = controller;
        this.raceOfPlayer = raceOfPlayer;
        setTeamNumber(teamNumber);
        this.gcmRegID = gcmRegID;
        this.playerIndex = playerIndex;
        int r = this.map.mapSizeRows;
        int c = this.map.mapSizeColumns;
        tileVisible = new int[r][c];
        unRevealAll(true);
    }


    /**
     * Null-tolerant log helper: a fixed text for null, otherwise the name followed by the status
     * text.
     */
    public static String logMeSafe(Player player) {
        if (player == null) return "player is null";

        return player.name +
                " :" + player.getStatusText();
    }

    /**
     * Grants starting technologies in three separately guarded stages: the default full set, AI
     * default techs, and the rules of the chosen tech-level option. Stages may target the same
     * tech, which is harmless because addTech returns false for a tech already stored.
     */
    void addDefaultTechs(String techLevelOption) {


        // Stage one: non-neutral players get the default full set when the option equals
        // Game.TECHS_ALL or the AI difficulty requires it.
        if (!isNeutral())
            if (Tools.cmpString(techLevelOption, Game.TECHS_ALL) || AiDifficultyManager.needAddAllTechs(this)) {
                addDefaultTechsExecute();
            }

        // Stage two: only AI players without AI profiles receive each buildable tech flagged
        // IS_TECH_DEFAULT_FOR_AI that they do not own yet.
        if (!hasAiProfilesToHandle() && !isNeutral() && isAiControlled()) {
            for (int unitType : Game.getBuildableTechnologies()) {
                if (Unit.hasSpecUnitAction(unitType, ESpecUnitAction.IS_TECH_DEFAULT_FOR_AI, new ESpecUnitAction[0])
                        && !hasTech(unitType)) {
                    addTech(unitType);
                    Log.e("DEFAULT_TECH_TO_AI", "ai:" + name + " techid:" + unitType);
                }
            }
        }

        // Stage three: a null option from getGameTechLevelOption means the name matched no option,
        // and nothing further is granted.
        if (!isNeutral() && Game.hasGameTechLevelOptions()) {

            Game.GameTechLevelOption gameTechLevelOption =
                    Game.getGameTechLevelOption(techLevelOption);

            if (gameTechLevelOption != null) {

                // With NO_RELATED_TECHS on the option, each named tech is granted without its
                // related techs.
                boolean related = !gameTechLevelOption.hasSpec(Game.ETechLevelSpec.NO_RELATED_TECHS);

                if (gameTechLevelOption.techsToGrant != null && gameTechLevelOption.techsToGrant.size() > 0) {
                    int cnt = 0;
                    for (String granting : gameTechLevelOption.techsToGrant) {

                        //before the last granted tech, add all reachable techs automatically
                        boolean addMoreTechs = false;
                        // Runs only while handling the last name of techsToGrant. Example: with
                        // three names, counts 0 and 1 are granted directly, and at count 2 this
                        // loop first fills in reachable techs, then the third name is granted.
                        if (gameTechLevelOption.hasSpec(Game.ETechLevelSpec.ALL_TECHS_BEFORE) &&
                                gameTechLevelOption.techsToGrant.size() - 1 == cnt) {

                            // Repeats full passes until one adds nothing, since each added tech
                            // can satisfy the requirements of others. A tech qualifies when it is
                            // a technology this player may build, hasTechToBuild reports nothing
                            // missing, and isAutoAddableTech accepts it.
                            do {
                                addMoreTechs = false;
                                for (int unitType : Unit.getAllUnitTypes()) {
                                    if (FileHandling.isTechnology(unitType) && canBuildUnitType(unitType)
                                            && hasTechToBuild(unitType)
                                            && isAutoAddableTech(unitType)) {

                                        // Names listed in techsToGrant are left to the grant loop,
                                        // so they arrive in listed order and with the related-tech
                                        // setting chosen above.
                                        if (!gameTechLevelOption.techsToGrant.contains(FileHandling.translateUnitTypeIDToName(unitType))) {
                                            // The hasTech test comes first so owned techs never
                                            // count as progress, which lets the do-while end once
                                            // a pass adds nothing new.
                                            boolean added = !hasTech(unitType) &&
                                                    addTech(unitType);
                                            if (added) addMoreTechs = true;
                                        }
                                    }
                                }

                            } while (addMoreTechs);
                        }

                        // A name that does not translate gives -1 and is skipped.
                        int unitType = FileHandling.translateUnitTypeNameToId(granting);
                        if (unitType != -1) {
                            addTech(unitType, related, null);
                        }

                        cnt++;
                    }
                }
            }

            // Unlike the ALL_TECHS_BEFORE pass, this does not check hasTechToBuild, so
            // reachability is ignored. A null techsToGrant excludes nothing.
            if (gameTechLevelOption != null && gameTechLevelOption.hasSpec(Game.ETechLevelSpec.TOTALLY_ALL_TECHS)) {

                for (int unitType : Unit.getAllUnitTypes()) {
                    if (FileHandling.isTechnology(unitType) && canBuildUnitType(unitType)
                            && isAutoAddableTech(unitType)) {

                        if (gameTechLevelOption.techsToGrant == null || !gameTechLevelOption.techsToGrant.contains(FileHandling.translateUnitTypeIDToName(unitType))) {
                            addTech(unitType);
                        }
                    }
                }
            }
        }
    }


    /**
     * Accepts a tech for automatic granting only when it has none of the five listed spec flags
     * and at least one builder type; a null or empty builder set rejects it.
     */
    private boolean isAutoAddableTech(int unitType) {

        boolean addable = !Unit.hasSpecUnitAction(unitType, ESpecUnitAction.TECH_REPEATABLE, new ESpecUnitAction[0]) &&
                !Unit.hasSpecUnitAction(unitType, ESpecUnitAction.TECH_AFFECTS_WHEN_RESEARCHED, new ESpecUnitAction[0]) &&
                !Unit.hasSpecUnitAction(unitType, ESpecUnitAction.TECH_LEVEL_UP, new ESpecUnitAction[0]) &&
                !Unit.hasSpecUnitAction(unitType, ESpecUnitAction.EXECUTE_EFFECTS_ON_SPAWN, new ESpecUnitAction[0]) &&
                !Unit.hasSpecUnitAction(unitType, ESpecUnitAction.IS_EFFECT_AFFECT, new ESpecUnitAction[0]);

        if (addable) {

            HashSet<Integer> reqs = LoadBuilders.getBuildersOfUnitType(unitType);

            if (reqs == null || reqs.size() == 0) addable = false;
        }


        return addable;
    }

    /**
     * Adds every buildable technology that passes either rule: flagged IS_ALL_TECH_MEMBER, or not
     * flagged IS_NOT_ALL_TECH_MEMBER while being neither a shop technology nor a unit-upgrade
     * tech. Both rules also need the race check, which passes for every tech in a single-race
     * game.
     */
    public void addDefaultTechsExecute() {

        for (int unitType : Game.getBuildableTechnologies()) {

            boolean isBuildingTech = !Buildable.isShopTechnology(unitType);
            boolean isNotTCUpgrade = !Unit.isTechUnitUpgradeTech(unitType);

            boolean raceIsRight = true;

            // In multi-race games the tech must match this player's race through
            // isRaceInUnitOrRaceless.
            if (Races.isMultiRaceGame()) {
                raceIsRight = FileHandling.isRaceInUnitOrRaceless(unitType, raceOfPlayer);
            }


            boolean addTechToAll = Unit.hasSpecUnitAction(unitType, ESpecUnitAction.IS_ALL_TECH_MEMBER, new ESpecUnitAction[0]) && raceIsRight;
            boolean addTechByRule = !Unit.hasSpecUnitAction(unitType, ESpecUnitAction.IS_NOT_ALL_TECH_MEMBER, new ESpecUnitAction[0]) && isBuildingTech &&
                    isNotTCUpgrade && raceIsRight;

            if (addTechToAll || addTechByRule) {

                addTech(unitType);
            }
        }
    }

    /**
     * Returns the requirements of unitTypeToBuild still missing, or null when all are met. Only
     * the combination strikeWith1 false with counteUpgradesAsGranted true is cached, which is the
     * one hasTechToBuild(int) uses; other combinations are recomputed every time.
     */
    public ArrayList<Integer> hasTechToBuild(int unitTypeToBuild, boolean strikeWith1, boolean counteUpgradesAsGranted) {

        boolean makeCache = !strikeWith1 && counteUpgradesAsGranted;
        if (makeCache) {
            // Presence is tested with indexOfKey rather than by a null get, because a cached null
            // is a real answer meaning nothing is missing.
            if (hasTechToBuildCache != null && hasTechToBuildCache.indexOfKey(unitTypeToBuild) >= 0) {
                return hasTechToBuildCache.get(unitTypeToBuild);
            }
        }

        ArrayList<Integer> res = hasTechToRequirement(unitTypeToBuild,
                UnitRelations.getRequiresForUnitType(unitTypeToBuild),
                strikeWith1, counteUpgradesAsGranted);

        if (makeCache) {
            if (hasTechToBuildCache == null) {
                hasTechToBuildCache = new SparseArrayToGson<>();
            }

            // Null results are stored too, so a fully satisfied type is not recomputed until
            // removePlayerLevelCaches clears the cache.
            hasTechToBuildCache.append(unitTypeToBuild, res);
        }

        return res;


    }


    /**
     * Checks a requirement set with no target unit; passing 0 disables the self-requirement
     * shortcut and the per-unit upgrade-tech check below.
     */
    public ArrayList<Integer> hasTechToRequirement(Collection<Integer> unitTypeToBuild, boolean strikeWith1, boolean counteUpgradesAsGranted) {
        return hasTechToRequirement(0, unitTypeToBuild, strikeWith1, counteUpgradesAsGranted);
    }

    /**
     * Walks the requirement ids and returns null when each is satisfied, otherwise a list of
     * missing ids. With strikeWith1 false it returns at the first missing id, so the list holds
     * one entry; with it true it gathers them all. A null requirement collection also returns
     * null, the same answer as nothing missing.
     */
    public ArrayList<Integer> hasTechToRequirement(int unitTypeToBuild, Collection<Integer> unitTypeToBuild2, boolean strikeWith1, boolean counteUpgradesAsGranted) {

        ArrayList<Integer> returnValue = null;

        if (unitTypeToBuild2 == null) return returnValue;
        for (Integer neededType : unitTypeToBuild2) {
            boolean grantedYet = false;


            boolean couldUpgradeThatItCantBuildCurrently = false;
            // An unowned technology is marked missing when counteUpgradesAsGranted is true or it
            // is not a unit-upgrade tech. An unowned unit-upgrade tech with
            // counteUpgradesAsGranted false is missing only when it is not an upgrade tech for
            // unitTypeToBuild itself, and with target 0 it is never missing.
            if (Unit.isTechnology(neededType.intValue())
                    && !hasTech(neededType.intValue())) {
                if (counteUpgradesAsGranted || !Unit.isTechUnitUpgradeTech(neededType.intValue())) {
                    //missing.  as it is needed to build unitTypeToBuild
                    couldUpgradeThatItCantBuildCurrently = true;
                } else {
                    if (unitTypeToBuild > 0) {
                        couldUpgradeThatItCantBuildCurrently = !Unit.isTechUnitUpgradeTechForThisUnit(neededType.intValue(), unitTypeToBuild);
                    }
                }
            }


            // A non-technology requirement is met when it does not concern this player's race, or
            // when the map holds at least one unit of that type belonging to this player.
            if (!Unit.isTechnology(neededType.intValue())) {
                if (Unit.isRaceRelevant(neededType.intValue(), raceOfPlayer)) {
                    if (map.getFirstUnitOnMap(neededType.intValue(), this, false, WorldMap.LIST_ALL) != null) {
                        grantedYet = true;
                    }
                } else {
                    grantedYet = true;
                }
            }

            // A technology is met when it was not marked missing above, which includes every owned
            // one.
            if (Unit.isTechnology(neededType.intValue()) && !couldUpgradeThatItCantBuildCurrently) grantedYet = true;

            // A type listed among its own requirements never blocks itself.
            if (unitTypeToBuild > 0 && unitTypeToBuild == neededType) grantedYet = true;

            // Example: requirements [T, B] with tech T owned and no building B of this player on
            // the map: T passes, B is added, and with strikeWith1 false the method returns [B]
            // immediately.
            if (grantedYet == false) {
                if (returnValue == null) returnValue = new ArrayList<>();
                returnValue.add(neededType.intValue());

                if (!strikeWith1) {
                    return returnValue;
                }
            }
        }
        return returnValue;
    }


    /**
     * Created on first use from the game reached through the map's UI connector, so the map must
     * be set by then.
     */
    public CounterValues getCounterValues() {

        if (counterValues == null) {
            counterValues = new CounterValues(map.mapUiConnector.getGame());
        }
        return counterValues;
    }


    public int getStatus() {
        return status;
    }

    /**
     * eventRequired is computed before the assignment because isPlaying reads the old status.
     * Setting WON or LOST on a player that is not playing, or setting it a second time, stores the
     * value without raising an event.
     */
    public void setStatus(int status) {

        boolean eventRequired = isPlaying() &&
                (status == STATUS_LOST ||
                        status == STATUS_WON
                );


        this.status = status;

        if (eventRequired)
            EventHandler.eventPlayerStatusChanged(map.game, this, status);

    }


    public boolean isPlaying() {
        return getStatus() == STATUS_PLAYING;
    }

    public boolean isDefeated() {
        return getStatus() == STATUS_LOST;
    }

    /**
     * Creates the lists if needed but hands them out only after setUnitListUpToDate(true); before
     * that it returns null.
     */
    public ArrayList<Unit> getUnitList(int listOption) {

        initUnitList();

        if (isUnitListUpToDate()) {
            return unitLists.get(listOption);
        }


        return null;
    }

    /**
     * Adds the unit to LIST_ALL and, for each filtered key, the unit that
     * WorldMap.getAllPlayerUnitsSubNeedUnit returns for that key; a null from it means nothing
     * belongs in that list. Contains checks keep the lists free of duplicates, so adding twice is
     * harmless.
     */
    public void addUnitToUnitList(Unit unit) {

        if (unit == null) return;

        initUnitList();

        ArrayList<Unit> locUnitList = unitLists.get(WorldMap.LIST_ALL);
        if (!locUnitList.contains(unit)) {
            locUnitList.add(unit);
        }

        for (int filt : filteredListOptions) {
            Unit sub = WorldMap.getAllPlayerUnitsSubNeedUnit(unit, filt);
            ArrayList<Unit> loc2 = unitLists.get(filt);
            if (sub != null && !loc2.contains(sub)) {
                loc2.add(sub);
            }
        }
    }

    /**
     * Mirror of addUnitToUnitList: removes the unit from LIST_ALL and the per-key unit from each
     * filtered list; removing something absent changes nothing.
     */
    public void removeUnitFromUnitList(Unit unit) {
        if (unit == null) return;

        initUnitList();

        ArrayList<Unit> locUnitList = unitLists.get(WorldMap.LIST_ALL);

        locUnitList.remove(unit);


        for (int filt : filteredListOptions) {
            Unit sub = WorldMap.getAllPlayerUnitsSubNeedUnit(unit, filt);
            ArrayList<Unit> loc2 = unitLists.get(filt);

            if (sub != null) {
                loc2.remove(sub);
            }
        }

    }

    /**
     * Builds every list at once on first use, so later gets for LIST_ALL or any filtered key never
     * return null.
     */
    private void initUnitList() {


        if (unitLists == null) {
            unitLists = new SparseArrayToGson<>();
            unitLists.put(WorldMap.LIST_ALL, new ArrayList<>());
            for (int i : filteredListOptions) {
                unitLists.put(i, new ArrayList<>());
            }
        }
    }


    /**
     * Passing true keeps the per-turn upgrade counter, so a second consumable stays blocked; the
     * pop cache is cleared in both cases.
     */
    public void startNewTurn(boolean keepSomeTurnExpiredSettings) {

        if (!keepSomeTurnExpiredSettings) {
            usedUpgradeCountThisTurn = 0;
        }
        cachePopCounter = null;
    }


    /**
     * Created empty on first request and kept afterwards.
     */
    public XpPlayerMapData getXpPlayerMapData() {

        if (xpPlayerMapData == null) {
            xpPlayerMapData = new XpPlayerMapData();
        }

        return xpPlayerMapData;
    }


    /**
     * Allowed when the game enables upgrades, the total used is below maxUsableUpgrades and none
     * was used this turn; admins pass regardless. Example: maximum 3, used 2, none this turn gives
     * true; after useUpgradeConsumable the turn count is 1, so it stays false until
     * startNewTurn(false).
     */
    public boolean canUseUpgradeConsumable() {
        boolean can = map.game.canUseUpgrades() &&
                usedUpgradeCount < map.game.maxUsableUpgrades &&
                usedUpgradeCountThisTurn == 0;

        if (!can && AccountFragment.isUserAdmin()) {
            can = true;
        }

        return can;
    }

    /**
     * Increases both counters; it does not check canUseUpgradeConsumable itself.
     */
    public void useUpgradeConsumable() {
        usedUpgradeCount++;
        usedUpgradeCountThisTurn++;
    }


    /**
     * Adds the tech together with its related techs, fetching the unit list from the map.
     */
    public boolean addTech(int unitTypeToBuild) {
        return addTech(unitTypeToBuild, true, null);
    }

    /**
     * Returns false with no effect when the tech is already stored. Otherwise it clears the
     * requirement cache, stores the tech unless repeatable, applies it to playerUnitList, adds
     * related techs when asked and rebuilds visibility. Repeatable techs are never stored, so
     * adding one again repeats its whole effect and returns true each time.
     */
    public boolean addTech(int unitTypeToBuild, boolean relatedTechs, ArrayList<Unit> playerUnitList) {

        if (techs == null) {
            techs = new HashSet<>();
        }

        if (!techs.contains(unitTypeToBuild)) {
            removePlayerLevelCaches();
        } else {
            return false;
        }

        // A null list is replaced by the player's LIST_UNITS units; addRelatedTechs passes its
        // list down so nested additions reuse one fetch.
        if (playerUnitList == null) {
            playerUnitList = map.getAllPlayerUnits(this, WorldMap.LIST_UNITS);
        }

        addTechInner(unitTypeToBuild, playerUnitList);

        Unit sample = UnitSamples.getSample(unitTypeToBuild);

        if (relatedTechs) {
            addRelatedTechs(sample, playerUnitList);
        }


        // A tech granting shared ally sight first copies allies' seen tiles as known and then
        // refreshes without asking allies back; any other tech triggers a full refresh that also
        // asks allies holding that sight tech to refresh.
        boolean refrehAlliesToo = isTechSeeAllyLOS(unitTypeToBuild);

        if (refrehAlliesToo) {
            refreshVisibilityInheritFromAllies();
        } else {
            refreshVisibility(true, true);
        }

        return true;
    }

    /**
     * Uses the player's LIST_UNITS units when the caller has no list.
     */
    public void addRelatedTechs(Unit sample) {
        addRelatedTechs(sample, map.getAllPlayerUnits(this, WorldMap.LIST_UNITS));
    }

    /**
     * Adds each related tech of sample that is not stored yet and is buildable in this game
     * through addTech, so their own related techs follow in turn. The flag becomes true on the
     * first such addition, so the event fires whenever at least one related tech was added.
     */
    public void addRelatedTechs(Unit sample, ArrayList<Unit> playerUnitList) {
        if (sample.hasRelateds()) {

            boolean multiple = false;
            for (Integer autoInv : sample.getRelateds()) {
                if ((techs == null || !techs.contains(autoInv)) &&
                        Unit.isBuildableInThisGame(autoInv, map.game, this)) {
                    if (techs == null) {
                        techs = new HashSet<>();
                    }
                    addTech(autoInv, true, playerUnitList);
                    multiple = true;
                }
            }

            if (multiple && map != null && map.game != null) {
                EventHandler.eventMultipleAutoTechsInvented(map.game, this);
            }
        }
    }

    /**
     * Applies the tech to the units in playerUnitList only; units created later are not in that
     * list and are not touched here.
     */
    private void addTechInner(int unitTypeToBuild, ArrayList<Unit> playerUnitList) {

        if (!Unit.hasSpecUnitAction(unitTypeToBuild, ESpecUnitAction.TECH_REPEATABLE, new ESpecUnitAction[0])) {
            //repeatable technologies are not stored as owned
            techs.add(unitTypeToBuild);
        }

        for (Unit u : playerUnitList) {

            u.applyPropChange(Integer.valueOf(unitTypeToBuild), true, false);
        }

        addTechDoUnitUpgrade(unitTypeToBuild, playerUnitList);

    }

    /**
     * Only unit-upgrade techs do anything. For each upgrade definition of the tech, every other
     * grantor tech must already be owned, and the current tech is skipped in that check. Example:
     * a definition granted by X and Y; adding X while Y is missing skips it, and adding Y later
     * finds X owned and performs the upgrade, retargeting production and upgrading each unit of
     * the revoked type.
     */
    private void addTechDoUnitUpgrade(int techID, ArrayList<Unit> playerUnitList) {
        if (UnitSamples.getSample(techID).isTechUnitUpgradeTech()) {

            for (Unit.UnitUpgradeDef def : UnitRelations.upgradeDefs.get(UnitSamples.getSample(techID).type)) {

                // Null entries in the definitions list are skipped.
                if (def == null) {
                    continue;
                }

                if (def.getGrantorTech() != null && def.getGrantorTech().size() > 1) {
                    //upgrade scenario has multiple technologies to be granted
                    //wait until all those technologies are granted

                    boolean upgradeable = true;
                    for (int allTech : def.getGrantorTech()) {
                        if (allTech != techID) {
                            if (!hasTech(allTech)) {
                                upgradeable = false;
                                break;
                            }
                        }
                    }

                    if (!upgradeable) continue;

                }


                addTechUpgradeProducions(def);


                for (Unit u : playerUnitList) {
                    if (u.type == def.revokedUnitType) {
                        u.upgradeUnit(def);
                    }
                }


            }
        }
    }

    /**
     * For every factory, clears its unit-level caches and retargets both the current build and the
     * queued next product from the revoked type to the granted type, so buildings already
     * producing the old type deliver the upgraded one.
     */
    public void addTechUpgradeProducions(Unit.UnitUpgradeDef def) {
        //now change producing units, buildings
        ArrayList<Unit> fac = map.getAllPlayerUnits(Player.this, WorldMap.LIST_FACTORY);
        for (Unit buildUnit : fac) {
            buildUnit.removeUnitLevelCaches();
            if (buildUnit.isProducingCurrently() && buildUnit.currentlyBuilding.getCreateUnitType() == def.revokedUnitType) {
                //producing this currently upgardeable unit

                //set production target to the upgraded unit type
                buildUnit.currentlyBuilding.setCreateUnitClass(def.grantedUnitType);
                // The current build is set again on the factory after its type changes; the queued
                // next product is only relabeled, without this call.
                buildUnit.currentlyBuildingSet(buildUnit.currentlyBuilding, Defines.DEV_DEBUG);

            }
            if (buildUnit.currentlyBuildingNextProduct != null &&
                    buildUnit.currentlyBuildingNextProduct.getCreateUnitType() == def.revokedUnitType) {
                buildUnit.currentlyBuildingNextProduct.setCreateUnitClass(def.grantedUnitType);

            }
        }
    }

    /**
     * Repeatable techs are never stored, so this stays false for them even after research.
     */
    public boolean hasTech(int unitTypeToBuild) {
        if (techs == null) return false;
        return techs.contains(unitTypeToBuild);
    }

    /**
     * True when any stored tech carries the flag; a player with no tech set has none.
     */
    public boolean hasTechWithSpec(ESpecUnitAction action) {
        if (techs == null) return false;
        for (Integer id : techs) {

            if (Unit.hasSpecUnitAction(id, action, new ESpecUnitAction[0])) {
                return true;
            }
        }

        return false;
    }


    /**
     * Called on the player being stolen from, with the thief as orPlayer. Returns the ids the
     * thief lacks, checking each candidate tech together with its equivalents, skipping age
     * technologies and ones flagged not stealable, and keeping only those that fit the thief's
     * race. A null techsToSteal means all of this player's techs; a neutral victim yields an empty
     * list.
     */
    public ArrayList<Integer> techsThatPlayerCanStealFromYou(Player orPlayer, Collection<Integer> techsToSteal) {
        if (techsToSteal == null && techs != null) {
            techsToSteal = new ArrayList<Integer>(techs);
        }

        ArrayList<Integer> canStealTheseTechs = new ArrayList<Integer>();

        if (isNeutral()) {
            // you can not steal from neutrals
            return canStealTheseTechs;
        }

        if (Defines.isL()) {
            Log.v("canStealTheseTechs", "tech is null?:" + (techsToSteal == null) + " player:" + name);
        }

        if (techsToSteal != null) {

            if (Defines.isL()) {
                Defines.logv("applySteal", "have techs");
            }
            for (Integer techType : techsToSteal) {
                Unit tech = UnitSamples.getSample(techType);

                if (!(tech.isAgeTechnology())
                        &&
                        !Unit.hasSpecUnitAction(techType, ESpecUnitAction.IS_TECH_NOT_STEALABLE, new ESpecUnitAction[0])
                        ) {

                    ArrayList<Integer> alsoCheckResearched = getTechAndEquivalentsToCheck(tech);

                    for (Integer equivalent : alsoCheckResearched) {
                        if (orPlayer.techs == null || !orPlayer.techs.contains(equivalent)) {
                            if (orPlayer.isRaceOfBuildableFitToMe(equivalent)) {
                                // An equivalent shared by several candidate techs is added once.
                                if (!canStealTheseTechs.contains(equivalent)) {
                                    canStealTheseTechs.add(equivalent);
                                }

                            }
                        }
                    }


                }
            }
        }
        return canStealTheseTechs;
    }

    /**
     * Accepts any tech in a single-race game; otherwise the tech's races must contain this
     * player's race, and a tech with a null race list is rejected.
     */
    private boolean isRaceOfBuildableFitToMe(Integer techType) {
        if (!Races.isMultiRaceGame()) return true;

        Unit tech = UnitSamples.getSample(techType);


        if (tech.races != null) {
            for (int r : tech.races) {
                if (r == raceOfPlayer) {
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Returns a fresh list holding the tech's equivalents with the tech's own id last, so callers
     * can extend it without touching the sample's data.
     */
    private ArrayList<Integer> getTechAndEquivalentsToCheck(Unit tech) {

        ArrayList<Integer> alsoCheckResearched;

        if (tech.equivalentsGet() != null) {
            alsoCheckResearched = new ArrayList<>(tech.equivalentsGet());
        } else {
            alsoCheckResearched = new ArrayList<>();
        }

        alsoCheckResearched.add(tech.type);
        return alsoCheckResearched;
    }


    /**
     * Null on revealed maps, where no tile state is kept; callers must handle that null.
     */
    public int[][] getTileVisible() {
        if (map.isRevealedMap()) return null;
        return tileVisible;
    }


    /**
     * Requires globalID to be non-null.
     */
    public boolean isNeutral() {
        return globalID.equals(PLAYER_NEUTRAL);
    }

    public boolean isAiControlled() {
        return Defines.isControllerAi(controller);
    }

    public boolean isHumanControlled() {
        return controller == Defines.EController.HUMAN ||
                controller == Defines.EController.MULTIPLAYER;
    }

    public boolean hasAiProfilesToHandle() {
        return aiProfilesToHandle != null && aiProfilesToHandle.size() > 0;
    }

    /**
     * Detects kicked players by whether the ID contains the kicked prefix anywhere, not only at
     * its start.
     */
    public static boolean isKickedHumanGlobalID(String globalID) {
        return globalID.contains(Defines.PLAYER_NAME_PREFIX_WHEN_KICKED);
    }

    public boolean isAiControlledButWasHumanBefore() {
        return isAiControlled() && isKickedHumanGlobalID(globalID);
    }

    /**
     * Hands this player's possessions to the ally chosen by migratePlayerToWho: first each tech of
     * this player the ally lacks and may use, then every unit. After each granted tech, an ally
     * factory producing that tech has its build cancelled unless currentlyBuildingNext returns
     * true. Nothing happens when no playing ally exists.
     */
    public void migratePlayerPosessionsToAnAlly() {
        Player secondPlayer = migratePlayerToWho();

        if (secondPlayer != null) {

            var stealTechs = techsThatPlayerCanStealFromYou(secondPlayer, null);

            for (var techType : stealTechs) {
                secondPlayer.addTech(techType);

                Unit buildung = secondPlayer.findBuildingThatIsBuildingThis(techType);
                if (buildung != null) {
                    if (!buildung.currentlyBuildingNext()) {
                        buildung.currentlyBuildingCancel(false);
                    }
                }
            }

            for (Unit u : map.getAllPlayerUnits(this, WorldMap.LIST_ALL)) {
                u.setPlayer(secondPlayer);
            }

        }

    }

    /**
     * Prefers a playing human ally, otherwise a playing AI ally. The loops never break, so among
     * several matches the last in ally-list order wins; this player is excluded because
     * getAllies(false) drops it.
     */
    public Player migratePlayerToWho() {
        Player secondPlayer = null;

        var allies = getAllies(false);

        for (var ally : allies) {
            if (ally.isPlaying()) {

                if (ally.isHumanControlled()) {
                    secondPlayer = ally;
                }
            }
        }

        if (secondPlayer == null) {
            for (var ally : allies) {
                if (ally.isPlaying()) {
                    if (ally.isAiControlled()) {
                        secondPlayer = ally;
                    }
                }
            }
        }
        return secondPlayer;
    }

    /**
     * Turns this seat over to the AI: switches the controller, prefixes the name, clears gcmRegID,
     * and changes the global ID to its kicked form through the game rather than by assigning the
     * field directly.
     */
    public void migratePlayerToAI() {
        controller = Defines.EController.AI1;
        name = CONST_AI_PLAYER_PREFIX + name;
        gcmRegID = "";   //no more ... no human logged in
        String newID = globalIdToKicked(this.globalID);
        map.mapUiConnector.getGame().changePlayerGlobalID(this, newID);
    }

    /**
     * Example: an ID g becomes the kicked prefix followed by g, which isKickedHumanGlobalID then
     * detects.
     */
    public static String globalIdToKicked(String globalID) {
        return Defines.PLAYER_NAME_PREFIX_WHEN_KICKED + globalID;
    }

    /**
     * A player is always its own ally; another counts only when its globalID appears in this
     * player's own allyGlobalIDs, so the answer is read from this side's list alone.
     */
    public boolean isAlly(Player player) {

        if (player == this) {
            return true;
        }

        if (allyGlobalIDs != null) {
            for (String allyGlobal : allyGlobalIDs) {
                if (ZTSPacket.cmpString(player.globalID, allyGlobal)) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Resolves each listed ID through the game. A list with one ID or none is treated as no
     * alliance: the result is empty, or just this player when includeMe is true.
     */
    public ArrayList<Player> getAllies(boolean includeMe) {

        ArrayList<Player> players = new ArrayList<>();

        if (allyGlobalIDs != null && allyGlobalIDs.size() > 1) {

            for (String gid : allyGlobalIDs) {
                Player p = map.game.getPlayerByID(gid);

                // This empty branch is the skip of this player when includeMe is false.
                if (!includeMe && p == this) {

                } else {
                    players.add(p);
                }
            }
        } else if (includeMe) {
            players.add(this);
        }
        return players;
    }

    /**
     * Every non-neutral player outside this player's alliance; this player itself is left out
     * because isAlly is true for itself.
     */
    public ArrayList<Player> getEnemies() {

        ArrayList<Player> players = new ArrayList<>();

        for (Player p : map.game.players) {
            if (!isAlly(p) && !p.isNeutral()) {
                players.add(p);
            }
        }
        return players;
    }

    /**
     * Sum of stored tech cost and non-TC unit cost, both taken from costTurn.
     */
    public int getOwnedThingsCost() {
        return getOwnedTechCost() + getOwnedUnitsCost();
    }

    /**
     * Counts LIST_ALL units whose isTC is false.
     */
    public int getOwnedUnitsCount() {
        ArrayList<Unit> ownedUnits = map.getAllPlayerUnits(this, WorldMap.LIST_ALL);
        int count = 0;
        for (Unit u : ownedUnits) {
            if (!u.isTC()) count++;
        }
        return count;
    }

    /**
     * Same filter as getOwnedUnitsCount, summing costTurn instead of counting.
     */
    public int getOwnedUnitsCost() {
        ArrayList<Unit> ownedUnits = map.getAllPlayerUnits(this, WorldMap.LIST_ALL);
        int summ = 0;
        for (Unit u : ownedUnits) {
            if (!u.isTC()) summ += u.costTurn;
        }
        return summ;
    }

    /**
     * Sums costTurn over stored techs; repeatable techs are never stored and add nothing, and ids
     * without a sample are skipped.
     */
    public int getOwnedTechCost() {
        int techCost = 0;
        if (techs != null) {

            for (Integer techID : techs) {
                Unit tech = UnitSamples.getSample(techID);


                if (tech != null) {
                    techCost += tech.costTurn;
                }
            }
        }
        return techCost;
    }

    /**
     * Also true when there are no allies, since the loop then never clears the flag.
     */
    public boolean isAllAllyAI() {
        boolean isAllAiControlled = true;
        for (Player p : getAllies(false)) {
            if (!p.isAiControlled()) {
                isAllAiControlled = false;
                break;
            }
        }
        return isAllAiControlled;
    }


    /**
     * Demotes tiles before a new pass: each value becomes minus its absolute value, so visible 1
     * turns into known -1 while hidden 0 and known -1 keep their value. With keepObservers on a
     * TERRAIN-visibility map, hidden tiles become known too. Does nothing on revealed maps.
     */
    private void unRevealAll(boolean keepObservers) {
        if (map.isRevealedMap()) return;

        //save observer tiles
        for (int r = 0; r < tileVisible.length; r++) {
            for (int c = 0; c < tileVisible[r].length; c++) {
                tileVisible[r][c] = Math.abs(tileVisible[r][c]) * -1;
                if (keepObservers && tileVisible[r][c] == 0 && map.getMapVisiblity() == WorldMap.EMapVisibility.TERRAIN) {
                    tileVisible[r][c] = VIS_KNOWN;
                }
            }
        }
    }

    /**
     * Marks hidden tiles as known when any non-neutral ally has them visible or known. Example: a
     * tile at 0 here and 1 for an ally becomes -1. The following refreshVisibility(true, false)
     * demotes only visible tiles, so these inherited known tiles survive, and its false flag keeps
     * allies from being asked back.
     */
    public void refreshVisibilityInheritFromAllies() {
        for (int r = 0; r < tileVisible.length; r++) {
            for (int c = 0; c < tileVisible[r].length; c++) {
                if (tileVisible[r][c] == Player.VIS_HIDDEN) {

                    boolean alliedVisible = false;
                    for (int pi = 0; pi < map.mapUiConnector.getGame().players.length; pi++) {
                        Player pp = map.mapUiConnector.getGame().players[pi];
                        int val = pp.tileVisible[r][c];

                        if (!pp.isNeutral() && pp.isAlly(this) && val != Player.VIS_HIDDEN) {
                            alliedVisible = true;
                            break;
                        }
                    }

                    if (alliedVisible) {
                        tileVisible[r][c] = Player.VIS_KNOWN;
                        if (Defines.isL()) {
                            Log.v("VISIBILITY", "INHERITED:! :" + r + "/" + c);
                        }
                    }
                }
            }
        }
        refreshVisibility(true, false);
    }


    /**
     * Before the first visibility pass the list is null and every stealth unit counts as seen; an
     * ally's units are always seen; any other unit is seen unless still in the undetected list.
     */
    public boolean isStealthUnitVisibleToMe(Unit stealthUnit) {

        if (unitsStealthOnFieldIDontSee == null) {
            return true;
        }

        if (isAlly(stealthUnit.getPlayer())) return true;

        if (unitsStealthOnFieldIDontSee.contains(stealthUnit)) {
            return false;
        }

        return true;
    }

    /**
     * Resets both stealth lists and puts every non-allied stealth unit on the map in the
     * undetected list; revealTiles then moves detected ones across. Units with a null player are
     * logged and skipped.
     */
    public void refreshVisibilityInitUnitsStealthOnFieldArrays() {

        if (unitsStealthOnFieldISee == null) {
            unitsStealthOnFieldISee = new ArrayList<>();
        } else {
            unitsStealthOnFieldISee.clear();
        }

        if (getUnitsStealthOnFieldIDontSee() == null) {
            setUnitsStealthOnFieldIDontSee(new ArrayList<>());
        } else {
            getUnitsStealthOnFieldIDontSee().clear();
        }

        //any stealth units
        for (Unit u : map.getAllPlayerUnits(null, WorldMap.LIST_ALL)) {
            Player player = u.getPlayer();

            if (player == null) {
                Log.e("UNITPLAYER", "is NULL: " + Unit.logMeSafe(u) + " carriedby:" + Unit.logMeSafe(u.carriedBy));
                continue;
            }
            if (!player.isAlly(this) &&
                    u.isStealthUnit()) {
                getUnitsStealthOnFieldIDontSee().add(u);
            }
        }
    }

    /**
     * Full refresh that demotes existing sight before re-revealing.
     */
    public void refreshVisibility(boolean refreshUI, boolean inheritAlliedVisibility) {
        refreshVisibility(refreshUI, inheritAlliedVisibility, true);
    }

    /**
     * Rebuilds this player's sight and stealth detection. It returns early when the UI needs no
     * animations, for AI players, and on revealed maps with no hidden stealth unit outside hotseat
     * games. refreshExisting false keeps current tiles instead of demoting visible ones first,
     * which shopItemRevealerExecute relies on.
     */
    public void refreshVisibility(boolean refreshUI, boolean inheritAlliedVisibility, boolean refreshExisting) {
        if (Defines.isL()) {
            Log.v("PLAYER_REFR_VISIBILITY", "player :" + name + " type" + controller);
        }

        if (!map.mapUiConnector.isUserNeedsAnimations()) return;

        if (!Defines.DEV_DEBUG && map == null) return;

        if (isAiControlled()) {
            return;
        }

        refreshVisibilityInitUnitsStealthOnFieldArrays();
        if (Defines.isL()) {
            Log.v("PLAYER_REFR_VISIBILITY", "refreshVisibilityInitUnitsStealthOnFieldArrays:" + getUnitsStealthOnFieldIDontSee().size());
        }

        boolean revealGame = map.isRevealedMap();
        // On a revealed map tiles are not tracked, but the pass still runs when non-allied stealth
        // units need detection or in hotseat games.
        if (revealGame && getUnitsStealthOnFieldIDontSee().size() == 0 && !map.game.isHotseatGame()) {

            return;
        }


        if (refreshExisting && !revealGame) {
            unRevealAll(false);
        }

        //here your units observe
        ArrayList<WorldMap.EGetUnitsExtras> extras = new ArrayList<>();

        // Extras widen the set of units that give sight: all allies' units, animals or corpses,
        // depending on the player's techs.
        if (hasTechSeeAllyLOS()) {
            extras.add(WorldMap.EGetUnitsExtras.WITH_ALL_ALLIES);
        }

        if (hasTechNatureCall()) {
            extras.add(WorldMap.EGetUnitsExtras.WITH_ANIMALS);
        }

        if (hasTechBoneSight()) {
            extras.add(WorldMap.EGetUnitsExtras.WITH_CORPSES);
        }

        if (Defines.isL()) {
            Defines.logv("PLAYER_REFR_VISIBILITY", "start cycle");
        }

        ArrayList<Unit> yourUnits = map.getAllPlayerUnits(this, WorldMap.LIST_ALL, WorldMap.EUnitListOrderBy.DEFAULT, extras);


        for (Unit u : yourUnits) {
            revealTiles(revealGame, u);
        }

        if (Defines.isL()) {
            Defines.logv("PLAYER_REFR_VISIBILITY", "cycle end");
        }


        //your (other)allies can ask infiltrated unit using your alily tech
        if (inheritAlliedVisibility) {

            // Allies holding shared ally sight are asked to refresh with inheritance off, so the
            // request does not bounce back and recurse.
            for (int pi = 0; pi < map.mapUiConnector.getGame().players.length; pi++) {
                Player pp = map.mapUiConnector.getGame().players[pi];
                if (!pp.isNeutral()) {
                    if (pp != this && pp.isAlly(this)) {
                        if (pp.hasTechSeeAllyLOS()) {
                            //just inform the other player -----------------> no other inheritance he will do with his allies
                            pp.refreshVisibility(refreshUI, false);
                        }
                    }
                }
            }
        }


        EventHandler.eventPlayerVisibilityRefreshed(map.game, this, inheritAlliedVisibility);


        if (refreshUI) {
            if (Defines.isL()) {
                Defines.logv("PLAYER_REFR_VISIBILITY", "ui refresh");
            }
            map.mapUiConnector.refreshVisibility(this);
        }
        if (Defines.isL()) {
            Defines.logv("PLAYER_REFR_VISIBILITY", "end");
        }
    }

    /**
     * True when a stored tech carries the flag or Game.units.hasTechStealing returns true for this
     * player; the next four checks follow the same two-source pattern.
     */
    public boolean hasTechStealing() {

        if (hasTechWithSpec(ESpecUnitAction.TECH_STEALING)) {
            return true;
        }

        if (Game.units.hasTechStealing(this)) {
            return true;
        }

        return false;
    }

    public boolean hasTechStealingDefense() {

        if (hasTechWithSpec(ESpecUnitAction.TECH_STEALING_DEFENSE)) {
            return true;
        }

        if (Game.units.hasTechStealingDefense(this)) {
            return true;
        }

        return false;
    }

    public boolean hasTechLoyalty() {
        if (hasTechWithSpec(ESpecUnitAction.TECH_LOYALTY)) {
            return true;
        }

        if (Game.units.hasTechLoyalty(this)) {
            return true;
        }

        return false;
    }

    /**
     * Tests a tech id rather than the player's techs; addTech uses it to choose how to refresh
     * visibility.
     */
    private boolean isTechSeeAllyLOS(int techType) {

        if (Unit.hasSpecUnitAction(techType, ESpecUnitAction.TECH_SEE_ALLY_LOS, new ESpecUnitAction[0])) {
            return true;
        }
        if (Game.units.isTechSeeAllyLOS(techType)) {
            return true;
        }
        return false;
    }

    /**
     * Defeated players count as having shared ally sight, so refreshVisibility includes their
     * allies' units as sight sources for them.
     */
    public boolean hasTechSeeAllyLOS() {

        if (isDefeated()) {
            return true;
        }

        if (hasTechWithSpec(ESpecUnitAction.TECH_SEE_ALLY_LOS)) {
            return true;
        }
        if (Game.units.hasTechSeeAllyLOS(this)) {
            return true;
        }
        return false;
    }

    public boolean hasTechBoneSight() {

        if (hasTechWithSpec(ESpecUnitAction.TECH_BONE_SIGHT)) {
            return true;
        }
        if (Game.units.hasTechBoneSight(this)) {
            return true;
        }
        return false;
    }

    public boolean hasTechNatureCall() {

        if (hasTechWithSpec(ESpecUnitAction.TECH_NATURE_CALL)) {
            return true;
        }
        if (Game.units.hasTechNatureCall(this)) {
            return true;
        }
        return false;
    }


    /**
     * Incremental update for one unit: reveals around u without demoting other tiles. Does nothing
     * before the first full pass has created the stealth lists, when the UI needs no animations,
     * or on a revealed map with nothing hidden outside hotseat games.
     */
    public void refreshVisibilityAddUnit(boolean refreshUI, boolean inheritAlliedVisibility,
                                         Unit u) {

        if (getUnitsStealthOnFieldIDontSee() == null) return;

        if (!map.mapUiConnector.isUserNeedsAnimations()) return;


        boolean revealGame = map.isRevealedMap();
        if (revealGame && getUnitsStealthOnFieldIDontSee().size() == 0 && !map.game.isHotseatGame()) {
            return;
        }

        revealTiles(revealGame, u);

        if (refreshUI) {
            if (Defines.isL()) {
                Defines.logv("PLAYER_REFR_VISIB ADD", "ui refresh");
            }
            map.mapUiConnector.refreshVisibility(this);
        }
    }

    /**
     * Marks tiles within the unit's sight as visible unless the map is revealed, and tests each
     * tile's unit for stealth detection. Units under construction or disabled get sight 0, so only
     * tiles at distance 0 pass the filter.
     */
    private void revealTiles(boolean revealGame, Unit u) {
        int sight = u.sight;

        if (u.isUnderConstruction || u.isDisabled()) {
            sight = 0;
        }

        int colOfUnit = u.getSafeCol();
        int rowOfUnit = u.getSafeRow();
        // Square scan box around the unit, later filtered by distance. Example: sight 2 at row 5,
        // column 5 scans rows 3 to 7 and columns 3 to 7, keeping tiles whose getTileDistance is at
        // most 2.
        int firstRow = (rowOfUnit - sight);
        int lastRow = (rowOfUnit + sight);
        int firstCol = colOfUnit - sight;
        int lastCol = colOfUnit + sight;

        // Multi-tiled units widen the box by their size, upward in rows and rightward in columns,
        // before the distance filter.
        if (!u.isSingleTiled()) {
            firstRow -= u.unitSizeRow;
            lastCol += u.unitSizeCol;
        }

        for (int ri = firstRow; ri <= lastRow; ri++) {
            for (int rj = firstCol; rj <= lastCol; rj++) {
                if (WorldMap.getTileDistance(u, ri, rj) <= sight) {
                    if (map.isTileInMap(ri, rj)) {
                        if (!revealGame) {
                            tileVisible[ri][rj] = VIS_VISIBLE;
                        }

                        //stealth unit detction
                        Unit isStealthSpotted = map.getTileUnits()[ri][rj];


                        revealTilesSub(u, isStealthSpotted);

                        // A bridge-like unit on the tile may carry another unit; its first carried
                        // unit to damage is tested for detection as well.
                        if (isStealthSpotted != null && isStealthSpotted.isBridgeLike()) {
                            if (isStealthSpotted.isCarryingCurrently()) {

                                Unit carriedStealthSpotted = isStealthSpotted.getFirstCarriedUnitToDamage();
                                if (carriedStealthSpotted != null){
                                    revealTilesSub(u, carriedStealthSpotted);
                                }
                            }
                        }
                    } else {
                        //tile is out of the map
                    }
                }
            }
        }
    }

    /**
     * canSeeStealthUnit gives back the unit when the observer detects it, else null. remove
     * returns true only for a unit still in the undetected list, so non-stealth units, allied
     * units and units already detected never enter the seen list twice.
     */
    private void revealTilesSub(Unit u, Unit spotted) {
        if (spotted != null) {
            spotted = u.canSeeStealthUnit(spotted);
        }

        if (spotted != null) {

            if (getUnitsStealthOnFieldIDontSee().remove(spotted)) {
                unitsStealthOnFieldISee.add(spotted);
            }
        }
    }

    /**
     * A multi-tiled unit counts as visible when any of its tiles is; while carried, the carrier's
     * visibility decides. A tile with row or column -1 throws with position details.
     */
    public boolean isTileVisibleToPlayer(Unit u) {

        if (u.isSingleTiled()) {
            return isTileVisibleToPlayer(u.getSafeRow(), u.getSafeCol());
        } else {
            boolean result = false;

            if (u.isCarriedCurrently()) {
                return isTileVisibleToPlayer(u.carriedBy);
            }

            var unitTiles = u.getUnitTiles();
            for (WorldMap.TileLocation loc : unitTiles) {
                if (loc.row == -1 || loc.column == -1) {
                    String dbg = "not carried";
                    if (u.isCarriedCurrently()) {
                        Unit carrier = u.carriedBy;
                        dbg = "DEBUG INFO: carr locrowcol:" + carrier.getSafeRow() + "/" + carrier.getSafeCol() + " unit:" + carrier.name();

                        dbg += "2 tiles:";
                        int cnt = 0;
                        for (WorldMap.TileLocation l : unitTiles) {
                            dbg += "cnt:" + cnt + " r:" + l.row + "c:" + l.column;
                            cnt++;
                        }
                    }
                    throw new RuntimeException("unit position error: row:" + loc.row + " col:" + loc.column +
                            " rows:" + u.getSafeRow() + " cols:" + u.getSafeCol() + " unit:" + u.name() + " carrierinfo:" + dbg);
                }

                result = isTileVisibleToPlayer(loc.row, loc.column);
                if (result) break;
            }

            return result;
        }
    }


    /**
     * Only VIS_VISIBLE counts, so known tiles return false. Revealed maps, a null grid, or a
     * negative row or column return true.
     */
    public boolean isTileVisibleToPlayer(int r, int c) {
        if (map != null && map.isRevealedMap()) return true;
        if (tileVisible != null && (r > -1 && c > -1) && (tileVisible[r][c] != VIS_VISIBLE)) {
            return false;
        }
        return true;
    }

    /**
     * Tests only the two corner tiles, not the tiles between them.
     */
    public boolean isTilesVisibleToPlayer(int firstRow, int firstCol, int lastRow, int lastCol) {
        return isTileVisibleToPlayer(lastRow, lastCol) ||
                isTileVisibleToPlayer(firstRow, firstCol);
    }

    public boolean isTileKnownToPlayer(Unit u) {
        if (u.isSingleTiled()) {
            return isTileKnownToPlayer(u.getSafeRow(), u.getSafeCol());
        } else {
            boolean result = false;
            var unitTiles = u.getUnitTiles();
            for (WorldMap.TileLocation loc : unitTiles) {
                result = isTileKnownToPlayer(loc.row, loc.column);
                if (result) break;
            }
            return result;
        }
    }

    /**
     * Known means anything but VIS_HIDDEN, so both visible and remembered tiles pass; row and
     * column must lie inside the grid.
     */
    public boolean isTileKnownToPlayer(int r, int c) {
        if (map != null && map.isRevealedMap()) return true;
        if (tileVisible != null && tileVisible[r][c] == VIS_HIDDEN) {
            return false;
        }
        return true;
    }

    public void shopItemRevealerExecute(int startRow, int startCol) {
        shopItemRevealerExecute(startRow, startCol, C_REVEAL_DISTANCE);
    }

    /**
     * Demotes current sight to known, reveals the area, then refreshes with refreshExisting false
     * so the revealed area is not demoted again while units re-reveal their own tiles.
     */
    public void shopItemRevealerExecute(int startRow, int startCol, int sight) {
        unRevealAll(false);
        shopItemRevealerExecureCore(startRow, startCol, sight);
        refreshVisibility(true, false, false);
    }

    /**
     * Marks in-map tiles within sight of the start as visible; tiles outside the map are skipped.
     */
    public void shopItemRevealerExecureCore(int startRow, int startCol, int sight) {

        for (int ri = startRow - sight; ri <= startRow + sight; ri++) {
            for (int rj = -sight; rj <= startCol + sight; rj++) {
                if (WorldMap.getTileDistance(startRow, startCol, ri, rj) <= sight) {
                    if (map.isTileInMap(ri, rj)) {
                        tileVisible[ri][rj] = VIS_VISIBLE;
                    } else {
                        //tile is out of the map
                    }
                }
            }
        }

    }

    /**
     * Collects every unit type passing canBuildUnitType; techs and requirements are not checked.
     */
    public HashSet<Integer> getPlayerBuildableUnitTypes() {
        HashSet<Integer> ret = new HashSet<>();
        for (int t : Unit.getAllUnitTypes()) {
            if (canBuildUnitType(t)) {
                ret.add(t);
            }
        }
        return ret;
    }

    /**
     * True when nothing is missing, using the cached combination of hasTechToBuild.
     */
    public boolean hasTechToBuild(int tid) {

        return hasTechToBuild(tid, false, true) == null;
    }

    /**
     * Example: with A upgrading to B and B to C, a player whose requirements are met for B but not
     * C gets B. A type without revoker techs, or whose first upgrade is not buildable, returns
     * itself, and the chain also ends at a non-positive upgrade id.
     */
    public int getTopLevelOwnedUpgradeOfUnit(int unitType) {
        //here you are looking for the upgrade of the SEED unitType, if any, you got here

        Unit u = UnitSamples.getSample(unitType);

        //do not find upgrades 4 non-upgradable unitypes
        if (!u.hasRevokerTechs()) return unitType;

        int lastId = unitType;
        int current = u.getUnitUpgrade();
        while (current > 0 && hasTechToBuild(current)) {
            lastId = current;

            u = UnitSamples.getSample(current);
            current = u.getUnitUpgrade();
        }

        return lastId;
    }

    /**
     * The whitelist, when set, is checked first; then the type must pass the race rule, and race 0
     * accepts every type.
     */
    public boolean canBuildUnitType(int unitType) {
        if (buildableUnits != null && !buildableUnits.contains(unitType)) {
            return false;
        }

        return FileHandling.isRaceInUnitOrRaceless(unitType, raceOfPlayer) ||
                raceOfPlayer == 0;
    }

    /**
     * Recounts LIST_POP_UNITS on every call and stores the result in cachePopCounter; an earlier
     * cached value is never returned here.
     */
    public int getUnitCountForPopLimit(WorldMap map) {
        if (map == null) {
            Tools.killApplicationAndRestart();
        } else {

            cachePopCounter = map.getAllPlayerUnits(this, WorldMap.LIST_POP_UNITS).size();
        }

        return cachePopCounter;
    }

    /**
     * Positive when over the limit and 0 exactly at it. Example: 20 pop units and maxPop 20 give
     * 0, which isPopLimitReached treats as reached.
     */
    public int getPopOverPopLimit() {
        return getUnitCountForPopLimit(map) - map.game.maxPop;
    }

    public boolean isPopLimitReached() {
        return getPopOverPopLimit() >= 0;
    }

    /**
     * Starts from the list Game.units.hasTechPropertyChange returns for this player, which may be
     * null, then appends stored property-changer techs not flagged TECH_AFFECTS_WHEN_RESEARCHED,
     * without duplicates. Returns null when neither source yields any; a stored id without a
     * sample throws.
     */
    public ArrayList<Integer> getPropertyChangerTechs() {

        ArrayList<Integer> techListToFilter = Game.units.hasTechPropertyChange(this);


        if (techs != null) {
            for (Integer techType : techs) {

                Unit tech = UnitSamples.getSample(techType);

                if (tech == null) {
                    throw new RuntimeException("isOnlyKnownUnits - Unknown tech type:  " + techType);
                }

                if (tech.isPropChanger() && !tech.hasSpecUnitAction(ESpecUnitAction.TECH_AFFECTS_WHEN_RESEARCHED)) {

                    if (techListToFilter == null) {
                        techListToFilter = new ArrayList<>();

                    }
                    if (!techListToFilter.contains(techType)) {
                        techListToFilter.add(techType);
                    }
                }


            }
        }

        return techListToFilter;
    }

    /**
     * Gives each LIST_UNITS unit the cosmetic the account selected for its unit type.
     */
    public void SetSkinForAllUnits() {

        AccountDataHandler accountFragment = new AccountDataHandler();

        for (Unit u : map.getAllPlayerUnits(this, WorldMap.LIST_UNITS)) {
            u.SetSkinUnsafe(accountFragment.getAccountData().getSelectedCosmeticForUnit(u.type));
        }
    }


    /**
     * Counts this player's buildings and derives limits. Each unit counts in the first matching
     * class only: TC, then normal factory, then mega. Completed units flagged as negative
     * factories or megas subtract one, apart from that class. additional adds hypothetical TCs,
     * floored at 0. Limits are the per-TC factor times TCs rounded down but never below the base;
     * a factor of 1.5 with 3 TCs gives floor(4.5) = 4.
     */
    public BuildingsStats countBuildings(int additional) {

        BuildingsStats result = new BuildingsStats();


        result.TCs = 0;
        result.factories = 0;
        result.megas = 0;

        // With no map, counts and limits all stay 0.
        if (map != null) {

            for (Unit u : map.getAllPlayerUnits(this, WorldMap.LIST_ALL)) {

                if (u != null) {

                    if (u.isTC()) {
                        result.TCs++;
                    } else if (u.isUnitCountedAsNormalFactory()) {
                        result.factories++;
                    } else if (u.isUnitCountedAsMega()) {
                        result.megas++;
                    }


                    if (u.isUnitCountedAsNormalFactoryNegative() && !u.isUnderConstruction) {
                        result.factories--;
                    }

                    if (u.isUnitCountedAsMegaNegative() && !u.isUnderConstruction) {
                        result.megas--;
                    }

                }
            }

            result.TCs += additional;
            if (result.TCs < 0) result.TCs = 0;

            result.totalBuildableMegas = (int) Math.floor(Defines.DEFINE_LIMIT_MEGAS_PER_TC * result.TCs);
            result.totalBuildableFactories = (int) Math.floor(Defines.DEFINE_LIMIT_FACTORIES_PER_TC * result.TCs);

            result.totalBuildableMegas = Math.max(Defines.DEFINE_LIMIT_BASE_MEGAS, result.totalBuildableMegas);
            result.totalBuildableFactories = Math.max(Defines.DEFINE_LIMIT_BASE_FACTORIES, result.totalBuildableFactories);
        }

        return result;
    }


    public Unit findBuildingThatIsBuildingThis(int newUnit) {
        return findBuildingThatIsBuildingThis(newUnit, true);
    }

    /**
     * Returns the first factory whose current build, or with alsoCheckNext its queued next
     * product, creates newUnit; null when none does.
     */
    public Unit findBuildingThatIsBuildingThis(int newUnit, boolean alsoCheckNext) {
        for (Unit u : map.getAllPlayerUnits(this, WorldMap.LIST_FACTORY)) {
            if (u.isFactory() && u.isProducingCurrently() &&
                    u.currentlyBuilding.getCreateUnitType() == newUnit) {

                //possibility 1. building currentlz
                return u;

            } else if (alsoCheckNext && u.isFactory() && u.currentlyBuildingNextProduct != null &&
                    u.currentlyBuildingNextProduct.getCreateUnitType() == newUnit) {


                //possibility 2. next building
                return u;
            }
        }
        return null;
    }

    /**
     * Same search as findBuildingThatIsBuildingThis, matching a spec flag on the produced type
     * instead of a type id.
     */
    public Unit findBuildingThatIsBuildingSuch(ESpecUnitAction spec, boolean alsoCheckNext) {
        for (Unit u : map.getAllPlayerUnits(this, WorldMap.LIST_FACTORY)) {
            if (u.isFactory() && u.isProducingCurrently() &&
                    Unit.hasSpecUnitAction(u.currentlyBuilding.getCreateUnitType(), spec, new ESpecUnitAction[0])

            ) {

                //possibility 1. building currentlz
                return u;

            } else if (alsoCheckNext && u.isFactory() && u.currentlyBuildingNextProduct != null

                    && Unit.hasSpecUnitAction(u.currentlyBuildingNextProduct.getCreateUnitType(), spec, new ESpecUnitAction[0])

            ) {


                //possibility 2. next building
                return u;
            }
        }
        return null;
    }


    /**
     * Types flagged IS_FACTORY_NOT_COUNTED always pass, as do non-factory types without a
     * counted-as flag. Others are checked against countBuildings(0): megas against the mega limit,
     * everything else including a null type against the factory limit. Building is refused when
     * the limit is not above the current count; for example, limit 4 with 4 factories refuses.
     */
    public boolean canBuildThisFactory(Integer unitType) {
        if (unitType != null && Unit.hasSpecUnitAction(unitType, ESpecUnitAction.IS_FACTORY_NOT_COUNTED, new ESpecUnitAction[0])) {
            return true;
        }

        if (!(unitType == null) && !Unit.isFactory(unitType) &&
                !Unit.hasSpecUnitAction(unitType, ESpecUnitAction.IS_FACTORY_COUNTED_AS_MEGA, new ESpecUnitAction[0])&&
                !Unit.hasSpecUnitAction(unitType, ESpecUnitAction.IS_FACTORY_COUNTED_AS_NORMAL, new ESpecUnitAction[0])){
            return true;
        }


        boolean countAsMega = unitType == null ? false : Unit.isUnitCountedAsMega(unitType);


        BuildingsStats stats = countBuildings(0);

        if (countAsMega) {
            if (stats.totalBuildableMegas <= stats.megas) {
                return false;
            }
        } else {
            if (stats.totalBuildableFactories <= stats.factories) {
                return false;
            }
        }

        return true;
    }

    /**
     * One-based: before any turn ends this is 1.
     */
    public int getPlayerIsInTurn() {
        return cntNextTurnPresses + 1;
    }

    /**
     * 100 points per unit in this player's LIST_TC list.
     */
    public int getScoreOccupiableOwned() {
        return map.getAllPlayerUnits(this, WorldMap.LIST_TC).size() * 100;
    }

    public int getScoreUnitOwned() {
        int sum = 0;
        for (Unit u : map.getAllPlayerUnits(this, WorldMap.LIST_UNITS)) {
            sum += Scores.getUnitScoreOwned(u.costTurn);
        }
        return sum;
    }

    public int getScoreTechOwned() {
        int sum = 0;
        if (techs != null) {
            for (Integer t : techs) {
                Unit u = UnitSamples.getSample(t);
                if (u == null) continue;
                sum += Scores.getTechScoreOwned(u.costTurn);
            }
        }
        return sum;
    }


    /**
     * Zero when the map name has no MapIdent; otherwise Scores.getElapsedTurnBonus decides from
     * the map's turn threshold and the turns ended so far.
     */
    public int getScoreElapsedTurnBonus() {
        int returnVal = 0;
        MapIdent mapIdent = Maps.getMap(map.mapName);
        if (mapIdent == null) return returnVal;

        returnVal = Scores.getElapsedTurnBonus(mapIdent.maxTurnsFor3Star, mapIdent.maxTurnsFor3Star, cntNextTurnPresses);
        return returnVal;
    }

    public int getScoreEndGame() {
        return getScore() + getScoreElapsedTurnBonus();
    }

    /**
     * Recomputed on every call from the live map and tech set plus the stored score fields.
     */
    public int getScore() {
        return getScoreOccupiableOwned() + getScoreUnitOwned() +
                getScoreTechOwned() + scoreKills + scoreOccupiesEnemy + scoreOccupiesNeutral;
    }


    public void addScoreKillOrConvert(Unit unit) {
        scoreKills += Scores.getUnitScoreKilledOrConverted(unit.costTurn);
    }

    public void addScoreOccupyEnemy(Unit unit) {
        scoreKills += 30;
    }

    public void addScoreOccupyNeutral(Unit unit) {
        scoreKills += 10;
    }

    /**
     * Notifies the UI of the score before the turn counter advances.
     */
    public void playerTurnEnds() {

        map.mapUiConnector.onScoreChanged(this);
        cntNextTurnPresses += 1;
    }

    /**
     * Building counts and limits from countBuildings. Exceeded means strictly above a limit, so a
     * count equal to its limit is not exceeded, although canBuildThisFactory already refuses
     * another building at that point.
     */
    public class BuildingsStats {
        public int TCs;
        public int totalBuildableFactories;
        public int totalBuildableMegas;
        public int megas;
        public int factories;

        public boolean isFactoriesExceeded() {
            return totalBuildableFactories < this.factories;
        }

        public boolean isMegasExceeded() {
            return totalBuildableMegas < this.megas;
        }

        public boolean isAnyExceeded() {
            return isMegasExceeded() || isFactoriesExceeded();
        }

    }


    /**
     * Rolls a new race only when Races reports raceOfPlayer as a random or select value.
     */
    public void randomizeRaceIfSelectOrRandomType(boolean chooseMultiraceOnly) {
        if (Races.isRaceRandomOrSelect(raceOfPlayer)) {
            randomizeRace(chooseMultiraceOnly);
        }
    }

    /**
     * Picks uniformly among all active races when isMultiRace is true, otherwise among those open
     * at the account's XP level; Math.random times the size truncates to an index from 0 to size
     * minus 1.
     */
    public void randomizeRace(boolean isMultiRace) {
        ArrayList<Races.RaceHolder> x = Races.getActiveRaces();

        if (!isMultiRace) {
            x = Races.getActiveRacesForLevel(new AccountDataHandler().getAccountData().getXp().getLevel());
        }

        int index = (int) (Math.random() * x.size());
        Races.RaceHolder ran = x.get(index);
        this.raceOfPlayer = ran.raceID;
    }

    public ArrayList<Unit> getUnitsStealthOnFieldIDontSee() {
        return unitsStealthOnFieldIDontSee;
    }

    public void setUnitsStealthOnFieldIDontSee(ArrayList<Unit> unitsStealthOnFieldIDontSee) {
        this.unitsStealthOnFieldIDontSee = unitsStealthOnFieldIDontSee;
    }

    public Defines.EColors getColor() {
        return color;
    }

    public void setColor(Defines.EColors color) {
        this.color = color;
    }

    /**
     * Only callers of setUnitListUpToDate change this flag; no method shown sets it.
     */
    public boolean isUnitListUpToDate() {
        return isUnitListUpToDate;
    }

    public void setUnitListUpToDate(boolean unitListUpToDate) {
        isUnitListUpToDate = unitListUpToDate;
    }

    public int getTeamNumber() {
        return teamNumber;
    }

    public void setTeamNumber(int teamNumber) {
        this.teamNumber = teamNumber;
    }

    /**
     * Always returns 1, independent of the player's state.
     */
    public int getXp() {
        return 1;
    }
}
