/*
 * Builds the input for the bridge placer plugin from the live game and runs it. Each call fills a
 * fresh params object with the calling player's ID, spare factory count, every unit and the
 * terrain grid. Data shared across calls lives in the plugin's static persistStorage: terrain
 * types and start terrains are filled once, the player list is rebuilt when the caller changes,
 * and the unit type list is rebuilt on each call. All unit conversion goes through
 * makeUnitDataFromSample, which CallTcPlace also uses.
 */
package com.tellevan.strategylibrary.ai.plugins;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.unit.TerrainAffinity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/** Help populating parameters for plugin call */
public class BuildSuggestionCall {
    /** Debug info. Will only be set if code was never hit before, it's just stored once */
    public static PluginBridgePlacer.ParamsInClass DEBUGPluginBridgePlacerParams;
    /** The player whose ally and enemy labels the persisted player list holds */
    private static int playersListForPlayerID;

    /**
     * Returns null without running the plugin when no occupying unit type is found. Only the first
     * found type is used, and only as a hint for the start terrains.
     */
    public static PluginBridgePlacer.BuildSuggestions callIt(Game mTheGame, Player fromPlayer) {
        ArrayList<Integer> occupyingUnitType = getAnOccupyingUnit(fromPlayer);
        if (occupyingUnitType == null || occupyingUnitType.size() == 0)
            return null;
        Unit startingUnitHint = UnitSamples.getSample(occupyingUnitType.get(0));
        PluginBridgePlacer.ParamsInClass pluginParams = new PluginBridgePlacer.ParamsInClass(); // call-specific parameters, to be populated
        Player.BuildingsStats stats = fromPlayer.countBuildings(0);
        // Spare factory slots, for example 5 buildable minus 3 built gives 2.
        pluginParams.moreFactoriesCanBeBuilt = stats.totalBuildableFactories - stats.factories;
        addParamPlayerData(mTheGame, fromPlayer, pluginParams);
        // Fetched once so the same list feeds both the unit params and the factory scan below.
        ArrayList<Unit> allPlayerUnits = mTheGame.mWorldMap.getAllPlayerUnits(null, 0);
        pluginParams.units = getParamUnits(mTheGame, allPlayerUnits); // no limit, consider all units
        pluginParams.terrain = getParamTerrain(mTheGame);
        addParamTerrainsToStartFrom(startingUnitHint);
        addParamTerrainTypes();
        // Replaced on every call, unlike the terrain lists, so it always reflects the caller's
        // race and the factories currently on the map.
        PluginBridgePlacer.persistStorage.unitTypes = new ArrayList<>();
        HashSet<Integer> addedTypes = new HashSet<>(); // avoid duplicates of types
        // The set removes repeats, so a type listed twice for the race is added once, and factory
        // types added here are not added again by the scan below.
        for (Integer type : AiProduction.getProducableUnitTypesUnfiltered(fromPlayer.raceOfPlayer, "BASIC_TASK_BUILD_BRIDGE")) {
            if (!addedTypes.contains(type)) {
                Unit unit = UnitSamples.getSample(type);
                PluginBridgePlacer.persistStorage.unitTypes.add(makeUnitDataFromSample(unit, null));
                addedTypes.add(type);
            }
        }
        // Adds each factory type found among the fetched units that the race list did not already
        // include, one entry per type.
        for (Unit unit : allPlayerUnits)
            if (FileHandling.isFactory(unit.type) && !addedTypes.contains(unit.type)) {
                Unit sample = UnitSamples.getSample(unit.type);
                PluginBridgePlacer.persistStorage.unitTypes.add(makeUnitDataFromSample(sample, null));
                addedTypes.add(unit.type);
            }
        // Only the params of the first call are kept, and later calls never overwrite them.
        if (DEBUGPluginBridgePlacerParams == null)
            DEBUGPluginBridgePlacerParams = pluginParams;
        return PluginBridgePlacer.run(pluginParams);
    }

    /**
     * Tries the player's race first. Other active races are tried only when that lookup returns
     * null, not when it returns an empty list, and the search stops at the first non-empty result.
     * The result can still be null or empty, which callIt treats as "nothing to do".
     */
    public static ArrayList<Integer> getAnOccupyingUnit(Player fromPlayer) {
        ArrayList<Integer> types = AiProduction.getProducableUnitTypesUnfiltered(fromPlayer.raceOfPlayer, "TASK_TC_OCCUPY_ENEMY");
        if (types == null) {
            ArrayList<Races.RaceHolder> anyRace = Races.getActiveRaces();
            for (int i = 0; i < anyRace.size(); i++) {
                types = AiProduction.getProducableUnitTypesUnfiltered(anyRace.get(i).raceID, "TASK_TC_OCCUPY_ENEMY");
                if (types != null && types.size() > 0)
                    break;
            }
        }
        return types;
    }

    /** Stores the terrain types, ONLY ON FIRST CALL */
    public static void addParamTerrainTypes() {
        // Once set, it is never refreshed here, so later changes to Const.terrainTypes do not
        // reach the plugin.
        if (PluginBridgePlacer.persistStorage.terrainTypes == null)
            PluginBridgePlacer.persistStorage.terrainTypes = getParamTerrainTypes();
    }

    /** Used to populate terrain type data to be sent to the AI */
    public static ArrayList<API.TerrainType> getParamTerrainTypes() {
        ArrayList<API.TerrainType> paramTerrainTypes = new ArrayList<>();
        // Walks the keyed collection by position, reading each key and then looking up its value,
        // so every defined terrain type is sent.
        for (int i = 0; i < Const.terrainTypes.size(); i++) {
            int key = Const.terrainTypes.keyAt(i);
            Const.TerrainType terrainType = Const.terrainTypes.get(key);
            paramTerrainTypes.add(new API.TerrainType(terrainType.isWater, terrainType.id, terrainType.idString, terrainType.groupedTerrainTypes));
        }
        return paramTerrainTypes;
    }

    /** Used to populate the terrains to start bridges from, by the unit's terrain affinities, ONLY ON FIRST CALL */
    public static void addParamTerrainsToStartFrom(Unit startingUnitHint) {
        // Filled only on the first call, so the first hint unit's affinities apply to every later
        // call, whoever the caller is. If that unit has no affinities, the list stays empty but
        // non-null and is never retried.
        if (PluginBridgePlacer.persistStorage.terrainsToStartBridgeFrom == null) {
            PluginBridgePlacer.persistStorage.terrainsToStartBridgeFrom = new ArrayList<>();
            if (startingUnitHint.terrainAffGet() != null)
                for (TerrainAffinity unitTerrainAffinity : startingUnitHint.terrainAffGet())
                    PluginBridgePlacer.persistStorage.terrainsToStartBridgeFrom.add(new API.PTerrainAffinity(unitTerrainAffinity.terrainTypeID, unitTerrainAffinity.movementModifier));
        }
    }

    /** Used to populate terrain data to be sent to the AI */
    public static API.TerrainTile[][] getParamTerrain(Game game) {
        // Convenience form for callers that do not need the water type IDs.
        return getParamTerrain(game, new ArrayList<Integer>());
    }

    public static API.TerrainTile[][] getParamTerrain(Game game, List<Integer> outWaterTypes) {
        // Indexed [row][column] and sized from the map, so a tile at r=2, c=5 lands in
        // tiles[2][5].
        API.TerrainTile[][] tiles = new API.TerrainTile[game.mWorldMap.mapSizeRows][game.mWorldMap.mapSizeColumns]; // terrain as simple data array
        for (int r = 0; r < game.mWorldMap.mapSizeRows; r++) {
            for (int c = 0; c < game.mWorldMap.mapSizeColumns; c++) {
                WorldMap.Tile tile = game.mWorldMap.getTileTerrain()[r][c];
                // A missing tile leaves a null entry in the returned grid and only logs the error.
                if (tile != null) {
                    tiles[r][c] = new API.TerrainTile(tile.terrainTypeID);
                    if (tile.isWater()) {
                        // Collects each water terrain ID once, in the order first seen on the map.
                        if (!outWaterTypes.contains(tile.terrainTypeID))
                            outWaterTypes.add(tile.terrainTypeID);
                    }
                } else
                    Log.e("MAP_ERROR", "Tile object not found, wrong tilesize vs map size? map: " + game.mWorldMap.mapName + " r:" + r + " c:" + c);
            }
        }
        return tiles;
    }

    /** Used to populate unit data to be sent to the AI */
    public static ArrayList<API.UnitData> getParamUnits(Game game, ArrayList<Unit> allPlayerUnits) {
        ArrayList<API.UnitData> paramUnits = new ArrayList<>();
        // A null list means "fetch all units from the map".
        if (allPlayerUnits == null)
            allPlayerUnits = game.mWorldMap.getAllPlayerUnits(null, 0);
        for (Unit unit : allPlayerUnits) {
            API.UnitData paramUnit = makeUnitData(unit);
            paramUnits.add(paramUnit);
        }
        return paramUnits;
    }

    /**
     * Only the position and owner come from the live unit. Everything else comes from the type's
     * sample, so per-instance state is not sent.
     */
    public static API.UnitData makeUnitData(Unit unit) {
        Unit sample = UnitSamples.getSample(unit.type);
        API.UnitData paramUnit = new API.UnitData();
        paramUnit.loc = new API.PTileLocation(unit.getSafeLocation().row, unit.getSafeLocation().column);
        paramUnit.playerID = unit.playerIndex;
        makeUnitDataFromSample(sample, paramUnit);
        return paramUnit;
    }

    /**
     * Fills the given object, or a new one when it is null. The specs and terrainAff lists are
     * replaced, so flags left over from a previous fill do not carry over.
     */
    public static API.UnitData makeUnitDataFromSample(Unit sample, API.UnitData paramUnit) {
        if (paramUnit == null)
            paramUnit = new API.UnitData();
        paramUnit.unitType = sample.type;
        paramUnit.unitName = sample.name();
        paramUnit.rangeWalk = sample.rangeWalk;
        paramUnit.specs = new ArrayList<>();
        if (sample.isBridgeLikeUnitType())
            paramUnit.specs.add(API.ESpecs.IS_BRIDGE);
        if (sample.isFactory())
            paramUnit.specs.add(API.ESpecs.IS_FACTORY);
        if (sample.isTC())
            paramUnit.specs.add(API.ESpecs.IS_TC);
        if (sample.isOccupiable())
            paramUnit.specs.add(API.ESpecs.IS_OCCUPIABLE);
        if (sample.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE))
            paramUnit.specs.add(API.ESpecs.IS_INATTACKABLE);
        if (sample.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER))
            paramUnit.specs.add(API.ESpecs.IS_SPAWNER2);
        if (sample.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER))
            paramUnit.specs.add(API.ESpecs.IS_SPAWNER4);
        if (sample.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER))
            paramUnit.specs.add(API.ESpecs.IS_SPAWNER6);
        if (sample.canCarriedUnitsMendFromMe())
            paramUnit.addSpec(API.ESpecs.CARRIED_UNIT_CAN_BUILD);
        if (sample.isFactory())
            paramUnit.addSpec(API.ESpecs.IS_FACTORY);
        if (sample.isTC())
            paramUnit.addSpec(API.ESpecs.IS_TC);
        if (sample.isBridgeLike())
            paramUnit.addSpec(API.ESpecs.IS_BRIDGE);
        if (sample.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE))
            paramUnit.addSpec(API.ESpecs.IS_INATTACKABLE);
        if (sample.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER))
            paramUnit.addSpec(API.ESpecs.IS_SPAWNER2);
        if (sample.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER))
            paramUnit.addSpec(API.ESpecs.IS_SPAWNER4);
        if (sample.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER))
            paramUnit.addSpec(API.ESpecs.IS_SPAWNER6);
        // An empty list, not null, is sent when the sample has no affinities.
        paramUnit.terrainAff = new ArrayList<>();
        if (sample.terrainAffGet() != null)
            for (TerrainAffinity unitTerrainAffinity : sample.terrainAffGet())
                paramUnit.terrainAff.add(new API.PTerrainAffinity(unitTerrainAffinity.terrainTypeID, unitTerrainAffinity.movementModifier));
        return paramUnit;
    }

    /** Used to populate player specific data to be sent to the AI, player list only when empty or built for another player */
    public static void addParamPlayerData(Game game, Player fromPlayer, PluginBridgePlacer.ParamsInClass pluginParams) {
        // The player ID is set on every call. The player list is rebuilt when another player
        // calls, so ally and enemy are always relative to the calling player.
        pluginParams.forPlayerID = fromPlayer.playerIndex;
        if (PluginBridgePlacer.persistStorage.players == null || playersListForPlayerID != fromPlayer.playerIndex) {
            playersListForPlayerID = fromPlayer.playerIndex;
            PluginBridgePlacer.persistStorage.players = new ArrayList<>();
            for (Player player : game.players) {
                // Neutral is checked first, so a neutral player is labelled NEUTRAL even if isAlly
                // would also be true.
                API.PPlayer.EPlayerType playerTeam = player.isNeutral() ? API.PPlayer.EPlayerType.NEUTRAL
                        : player.isAlly(fromPlayer) ? API.PPlayer.EPlayerType.ALLY : API.PPlayer.EPlayerType.ENEMY;
                PluginBridgePlacer.persistStorage.players.add(new API.PPlayer(player.playerIndex, playerTeam));
            }
        }
    }
}
