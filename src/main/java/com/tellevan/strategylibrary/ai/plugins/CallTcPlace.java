/*
 * Gathers players, terrain, units, unit types and movement references into a TC placer params
 * object and runs the plugin. It reuses the terrain, terrain type and unit builders from
 * BuildSuggestionCall, but builds everything fresh on each call without the shared persistStorage.
 * The movement references come from samples of the builder and fast occupier of the first player,
 * player index 0. The params of the most recent call are kept for debugging.
 */
package com.tellevan.strategylibrary.ai.plugins;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer;

import java.util.ArrayList;
import java.util.List;

/** Help populating parameters for plugin call */
public class CallTcPlace {
    public static PluginTcPlacer.ParamsInClass DEBUG_TCPlacerLastParams;

    /**
     * Builds the params and runs the placer, logging at error level on every call.
     */
    public static PluginTcPlacer.TCGenerationResult callIt(Game theGame, WorldMap.EMapStartingUnits startingUnits, WorldMap.EMapTCs townAmountConfig) {
        Log.e("TC", "calling NG TC generation");
        return PluginTcPlacer.run(getParamsInClass(theGame, startingUnits, townAmountConfig));
    }

    public static PluginTcPlacer.ParamsInClass getParamsInClass(Game theGame, WorldMap.EMapStartingUnits startingUnits, WorldMap.EMapTCs townAmountConfig) {
        PluginTcPlacer.ParamsInClass paramsInClass = new PluginTcPlacer.ParamsInClass();
        paramsInClass.players = new ArrayList<>();
        for (Player player : theGame.players)
            paramsInClass.players.add(new API.PlayerData(player.playerIndex, player.getTeamNumber(), player.isNeutral(), API.EController.AI1));
        paramsInClass.waterTypes = new ArrayList<>();
        // Also fills waterTypes with each distinct water terrain ID on the map.
        paramsInClass.terrain = BuildSuggestionCall.getParamTerrain(theGame, paramsInClass.waterTypes);
        paramsInClass.terrainTypes = BuildSuggestionCall.getParamTerrainTypes();
        paramsInClass.units = BuildSuggestionCall.getParamUnits(theGame, null);
        // Uses race 0's walker types. These must be set before getParamsInClassUnitTypes, which
        // filters against them.
        paramsInClass.unitTypesWalker = AiProduction.getProducableUnitTypesUnfiltered(0, "TASK_TC_OCCUPY_ENEMY");
        // Maps by constant name, so valueOf throws IllegalArgumentException if API.EMapTCs has no
        // constant with the same name.
        paramsInClass.townAmountConfig = API.EMapTCs.valueOf(townAmountConfig.name());
        getParamsInClassStartingUnits(theGame, startingUnits, paramsInClass);
        paramsInClass.neutralTerritorialTcCountRatio = 1f;
        paramsInClass.territorySizeMultiplier = 1f;
        // nearbyReferenceMovement and unitReferenceMovement are both built from player 0's
        // builder, and nearbyUnitReferenceMovement from player 0's fast occupier.
        paramsInClass.nearbyReferenceMovement = getMovementReferenceList(theGame, AiProduction.getBuilder(theGame.players[0]));
        paramsInClass.nearbyUnitReferenceMovement = getMovementReferenceList(theGame, AiProduction.getFastTCOccupier(theGame.players[0]));
        paramsInClass.unitReferenceMovement = getMovementReferenceList(theGame, AiProduction.getBuilder(theGame.players[0]));
        getParamsInClassUnitTypes(paramsInClass);
        DEBUG_TCPlacerLastParams = paramsInClass; // keep reference for debugging
        return paramsInClass;
    }

    /**
     * Produces one entry per defined terrain type, holding the unit sample's movement modifier on
     * that terrain.
     */
    private static List<API.PTerrainAffinity> getMovementReferenceList(Game theGame, int unitType) {
        List<API.PTerrainAffinity> moveReference = new ArrayList<>();
        Unit unitSample = UnitSamples.getSample(unitType);
        for (int i = 0; i < Const.terrainTypes.size(); i++) {
            int terrainTypeID = Const.terrainTypes.keyAt(i);
            float movementModifier = unitSample.getTerrainMovementModifier(terrainTypeID);
            moveReference.add(new API.PTerrainAffinity(terrainTypeID, movementModifier));
        }
        return moveReference;
    }

    /**
     * Keeps every unit type that is a TC, a 2, 4 or 6 player spawn point, or a walker type, each
     * converted through its sample.
     */
    private static void getParamsInClassUnitTypes(PluginTcPlacer.ParamsInClass paramsInClass) {
        ArrayList<API.UnitData> unitTypes = new ArrayList<>();
        for (int unitType : Unit.getAllUnitTypes())
            if (Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.IS_TC)
                    || Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER)
                    || Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER)
                    || Unit.hasSpecUnitAction(unitType, Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER)
                    || paramsInClass.unitTypesWalker.contains(unitType))
                unitTypes.add(BuildSuggestionCall.makeUnitDataFromSample(UnitSamples.getSample(unitType), null));
        paramsInClass.unitTypes = unitTypes;
    }

    /** Starting units of each player whose race is already decided */
    private static void getParamsInClassStartingUnits(Game theGame, WorldMap.EMapStartingUnits startingUnits, PluginTcPlacer.ParamsInClass paramsInClass) {
        paramsInClass.startingUnits = new ArrayList<>();
        for (Player player : theGame.players) {
            if (Races.isRaceRandomOrSelect(player.raceOfPlayer))
                continue; // random or not yet selected races are skipped
            // The setup is looked up by the starting-units option name together with the player's
            // race.
            Defines.InitialUnitSetup useSetup = Defines.getInitialUnitSetupByKey(startingUnits.name(), player.raceOfPlayer);
            // A built-in category setup adds one entry per listed type. Any other case, including
            // no setup found, adds a single builder. Only the owner and type are set, with no
            // location.
            if (useSetup != null
                    && useSetup.type == Defines.EInitialUnitSetupType.BUILTIN_CATEGORY_UNITS) {
                for (int startUnitType : useSetup.unitTypesToPlace) {
                    API.UnitData unitData = new API.UnitData();
                    unitData.playerID = player.playerIndex;
                    unitData.unitType = startUnitType;
                    paramsInClass.startingUnits.add(unitData);
                }
            } else {
                API.UnitData unitData = new API.UnitData();
                unitData.playerID = player.playerIndex;
                unitData.unitType = AiProduction.getBuilder(player);
                paramsInClass.startingUnits.add(unitData);
            }
        }
    }
}
