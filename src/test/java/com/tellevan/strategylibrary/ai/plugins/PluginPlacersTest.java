/*
 * Runs the town-centre and bridge placer plugins on small hand-built maps and checks where they
 * put things. Helpers build unit records, a grid with one band of water and an optional ford row,
 * and the two terrain types. The town-centre test fills PluginTcPlacer's parameters directly.
 * placeBridges resets the bridge placer's static storage before each run and varies only the
 * river, the factory allowance and any extra units.
 */
package com.tellevan.strategylibrary.ai.plugins;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** The town-centre and bridge placer plugins on small maps of land (terrain 1) and water (terrain 2). */
@RunWith(RobolectricTestRunner.class)
public class PluginPlacersTest
{
    private static final int LAND = 1, WATER = 2, TC_TYPE = 10, WALKER_TYPE = 20, BRIDGE_TYPE = 30;

    /**
     * A row below zero gives a unit with no location, used for type templates and starting units;
     * every unit gets an empty affinity list that callers may fill.
     */
    private static API.UnitData unit(int type, int player, int row, int column, API.ESpecs... specs)
    {
        API.UnitData u = new API.UnitData();
        u.unitType = type;
        u.playerID = player;
        u.loc = row < 0 ? null : new API.PTileLocation(row, column);
        for (API.ESpecs s : specs) u.addSpec(s);
        u.terrainAff = new ArrayList<>();
        return u;
    }

    private static API.TerrainTile[][] riverMap(int rows, int columns, int riverFrom, int riverTo, int fordRow)
    {
        API.TerrainTile[][] map = new API.TerrainTile[rows][columns];
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < columns; c++)
                map[r][c] = new API.TerrainTile(c >= riverFrom && c <= riverTo && r != fordRow ? WATER : LAND);
        return map;
    }

    private static ArrayList<API.TerrainType> terrainTypes()
    {
        return new ArrayList<>(Arrays.asList(new API.TerrainType(false, LAND, "GRASS", null), new API.TerrainType(true, WATER, "WATER", null)));
    }

    @Test
    public void townCentresGoOnFreeLandOneStartPerPlayerAndTheirShareNearby()
    {
        PluginTcPlacer.ParamsInClass p = new PluginTcPlacer.ParamsInClass();
        // A 20 by 20 map split by water in column 10, crossable on land at row 10.
        p.terrain = riverMap(20, 20, 10, 10, 10);
        p.waterTypes = new ArrayList<>(Arrays.asList(WATER));
        p.terrainTypes = terrainTypes();
        p.players = Arrays.asList(new API.PlayerData(0, 0, true, API.EController.AI1),
                new API.PlayerData(1, 1, false, API.EController.AI1), new API.PlayerData(2, 2, false, API.EController.AI1));
        // walkers of the neutral player stand on the bottom rows, where the best start tiles of this map are otherwise
        p.units = new ArrayList<>();
        // Column 10 is skipped because it is water on these rows.
        for (int r = 16; r < 20; r++)
            for (int c = 0; c < 20; c++)
                if (c != 10) {
                    API.UnitData u = unit(WALKER_TYPE, 0, r, c);
                    u.rangeWalk = 3;
                    p.units.add(u);
                }
        // Templates for the town-centre and walker types, both with land affinity.
        API.UnitData tc = unit(TC_TYPE, 0, -1, 0, API.ESpecs.IS_TC);
        tc.terrainAff.add(new API.PTerrainAffinity(LAND, 1f));
        API.UnitData walker = unit(WALKER_TYPE, 0, -1, 0);
        walker.rangeWalk = 3;
        walker.terrainAff.add(new API.PTerrainAffinity(LAND, 1f));
        p.unitTypes = new ArrayList<>(Arrays.asList(tc, walker));
        p.unitTypesWalker = Arrays.asList(WALKER_TYPE);
        // Only players 1 and 2 receive starting units.
        p.startingUnits = new ArrayList<>(Arrays.asList(unit(WALKER_TYPE, 1, -1, 0), unit(WALKER_TYPE, 2, -1, 0)));
        p.townAmountConfig = API.EMapTCs.NORMAL;
        p.neutralTerritorialTcCountRatio = 1f;
        p.territorySizeMultiplier = 1f;
        List<API.PTerrainAffinity> walking = Arrays.asList(new API.PTerrainAffinity(LAND, 1f));
        p.nearbyReferenceMovement = walking;
        p.nearbyUnitReferenceMovement = walking;
        p.unitReferenceMovement = walking;

        PluginTcPlacer.TCGenerationResult result = PluginTcPlacer.run(p);

        // The status message is the assertion's text, so a failed run shows why it failed.
        assertEquals(result.statusMessage, PluginTcPlacer.TCGenerationResult.ResultStatus.OK, result.resultStatus);
        Set<Integer> startedPlayers = new HashSet<>();
        for (API.PlayerData pd : result.startingTCs.keySet()) startedPlayers.add(pd.index);
        // Player 0 gets no start, and players 1 and 2 get exactly one each, being keys of the map.
        assertEquals(new HashSet<>(Arrays.asList(1, 2)), startedPlayers);
        // 400 tiles / 60 on NORMAL: round(sqrt(6.67)) = 3 nearby town centres for each player
        assertEquals(6, result.otherTCs.size());
        List<API.PTileLocation> all = new ArrayList<>(result.startingTCs.values());
        all.addAll(result.otherTCs);
        Set<API.PTileLocation> distinct = new HashSet<>(all);
        // No two placements share a tile, whether they are starts or extra town centres.
        assertEquals(all.size(), distinct.size());
        for (API.PTileLocation l : all) {
            assertEquals(l.toString(), LAND, p.terrain[l.row][l.column].terrainTypeID);
            // Every placement is on land and above row 16, clear of the units on the bottom rows.
            assertTrue("on a unit: " + l, l.row < 16);
        }
    }

    private static PluginBridgePlacer.BuildSuggestions placeBridges(int riverFrom, int riverTo, int moreFactoriesCanBeBuilt, API.UnitData... more)
    {
        // The storage is static, so a fresh one per call keeps one run's data out of the next.
        PluginBridgePlacer.persistStorage = new PluginBridgePlacer.PersistStorage();
        PluginBridgePlacer.PersistStorage s = PluginBridgePlacer.persistStorage;
        s.terrainTypes = terrainTypes();
        s.terrainsToStartBridgeFrom = new ArrayList<>(Arrays.asList(new API.PTerrainAffinity(LAND, 1f)));
        API.UnitData bridge = unit(BRIDGE_TYPE, 0, -1, 0, API.ESpecs.IS_BRIDGE);
        bridge.terrainAff.add(new API.PTerrainAffinity(WATER, 1f));
        s.unitTypes = new ArrayList<>(Arrays.asList(bridge));
        // Player 0 is neutral, 1 is the ally the suggestions are for (forPlayerID), and 2 is the
        // enemy.
        s.players = new ArrayList<>(Arrays.asList(new API.PPlayer(0, API.PPlayer.EPlayerType.NEUTRAL),
                new API.PPlayer(1, API.PPlayer.EPlayerType.ALLY), new API.PPlayer(2, API.PPlayer.EPlayerType.ENEMY)));
        PluginBridgePlacer.ParamsInClass p = new PluginBridgePlacer.ParamsInClass();
        p.terrain = riverMap(9, 14, riverFrom, riverTo, -1);
        p.forPlayerID = 1;
        p.moreFactoriesCanBeBuilt = moreFactoriesCanBeBuilt;
        // The two town centres stand on row 4 at columns 2 and 12, on opposite banks of the river.
        p.units = new ArrayList<>(Arrays.asList(unit(TC_TYPE, 1, 4, 2, API.ESpecs.IS_TC), unit(TC_TYPE, 2, 4, 12, API.ESpecs.IS_TC)));
        p.units.addAll(Arrays.asList(more));
        return PluginBridgePlacer.run(p);
    }

    @Test
    public void aLongCrossingGetsAShipyardWhileAFactoryCanStillBeBuilt()
    {
        // With columns 4 to 8 as water and one more factory allowed, the five-tile crossing is
        // offered as a shipyard instead of a bridge.
        PluginBridgePlacer.BuildSuggestions withFactory = placeBridges(4, 8, 1);
        assertTrue(withFactory.bridges.isEmpty());
        assertEquals(1, withFactory.shipyards.size());
        // At (4, 4), the first water tile on the towns' row on player 1's side.
        assertEquals(new API.PTileLocation(4, 4), withFactory.shipyards.get(0).shipyardLocation);

        // With no factory allowed, the same river gets a bridge and no shipyard.
        PluginBridgePlacer.BuildSuggestions noFactory = placeBridges(4, 8, 0);
        assertTrue(noFactory.shipyards.isEmpty());
        assertEquals(1, noFactory.bridges.size());
        // 100 / the distance of 10 tiles between the town centres
        assertEquals(10f, noFactory.bridges.get(0).score, 0.001f);
        // five water tiles, numbered from both banks towards the middle one
        int[] orderOfColumn = new int[14];
        for (API.BridgeTile t : noFactory.bridges.get(0).bridgeTiles) orderOfColumn[t.column] = t.order;
        // Columns 4 and 8 get order 1, columns 5 and 7 order 2, and the middle column 6 order 3;
        // land columns stay 0.
        assertEquals(Arrays.toString(new int[]{0, 0, 0, 0, 1, 2, 3, 2, 1, 0, 0, 0, 0, 0}), Arrays.toString(orderOfColumn));
    }

    @Test
    public void anOwnBuildingOnTheShoreBeforeTheRiverTurnsTheBridgeAside()
    {
        // the building (it doesn't walk) stands on the land tile left of the river, on the towns' row
        PluginBridgePlacer.BuildSuggestions s = placeBridges(4, 8, 0, unit(WALKER_TYPE, 1, 4, 3));
        assertEquals(1, s.bridges.size());
        // The extra unit at (4, 3) blocks the straight crossing on row 4, so the bridge is laid on
        // another row.
        for (API.BridgeTile t : s.bridges.get(0).bridgeTiles) assertTrue("bridge tile on row " + t.row, t.row != 4);
    }
}
