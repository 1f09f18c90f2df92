/*
 * Suggests bridges and shipyards that would join one player's town centres to each other and to
 * neutral and enemy town centres. run refreshes the static persistStorage caches and unit list,
 * groups town centres by owner, and picks the best-scoring town pairs with resolveScores. It
 * merges those pairs with the per-player connections kept from earlier calls, builds a passability
 * mask and a cost grid, and checks each connection. resolveConnections then turns the water
 * stretches on each path into bridge or shipyard suggestions. The caller must fill terrainTypes,
 * terrainsToStartBridgeFrom, unitTypes and players in persistStorage before the first run.
 */
package com.tellevan.strategylibrary.ai.plugins.bridgePlacer;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainAffinityMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainGrid;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.TerrainTypeMap;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.UnitList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.PriorityQueue;
import java.util.Set;

public class PluginBridgePlacer {

    /**
     * Static, so it is shared by every call to run and by every player; the lazily built maps stay
     * fixed once set, while connections and relations are kept per player id.
     */
    public static PersistStorage persistStorage = new PersistStorage();
    /**
     * Manhattan distances below this make calculateScore return -1, so a town paired with itself
     * (distance 0) or with an adjacent tile (distance 1) is never kept.
     */
    public static final int MINIMUM_DISTANCE_FOR_CONNECTION = 2;
    /**
     * Only matters while moreFactoriesCanBeBuilt is positive; a water run longer than this then
     * becomes a shipyard suggestion instead of a bridge.
     */
    public static final int IDEAL_MAXIMUM_BRIDGE_LENGTH = 4;
    /**
     * Cap on same-player connections kept per own town in the own-connection map.
     */
    public static final int MAX_OWN_TOWN_CONNECTIONS = 2;
    /**
     * Cap per own town for the neutral and enemy connections together, because both go into one
     * shared map.
     */
    public static final int MAX_OTHER_TOWN_CONNECTIONS = 2;
    /**
     * Cost-grid value for a tile the land units cannot use but a bridge unit can.
     */
    public static final float WATER_COST = 5;
    /**
     * Cost-grid value for a water tile that neither land units nor any bridge unit can use.
     */
    public static final float UNBRIDGEABLE_WATER_COST = 10;
    /**
     * Neutral targets start from 100 * 1.2 = 120 instead of 100, so a neutral town outscores an
     * ally or enemy town at the same distance.
     */
    public static final float NEUTRAL_ENEMY_SCORE_RATIO = 1.2f;


    /**
     * Per-call input to run; terrain is rebuilt into a TerrainGrid on each call, and a positive
     * moreFactoriesCanBeBuilt lets long water runs become shipyards.
     */
    @SuppressWarnings("WeakerAccess")
    public static class ParamsInClass {
        public API.TerrainTile[][] terrain;
        public ArrayList<API.UnitData> units;
        public int forPlayerID;
        public int moreFactoriesCanBeBuilt;
    }

    /**
     * Holds state that survives between calls to run.
     */
    @SuppressWarnings("WeakerAccess")
    public static class PersistStorage {
        /**
         * Built once from terrainTypes on the first run and reused while it is non-null.
         */
        public TerrainTypeMap terrainTypeMap;
        /**
         * For each terrain type, the fastest affinity offered by any IS_BRIDGE unit type, built on
         * the first run.
         */
        public TerrainAffinityMap bridgeAffinities;
        /**
         * Built from terrainsToStartBridgeFrom; terrain listed here is treated as normal ground in
         * the path and cost grid.
         */
        public TerrainAffinityMap unitAffinities;
        /**
         * Filled from unitTypes only while empty, so it is computed once.
         */
        public ArrayList<Integer> unitIDsWithCarriedUnitCanBuild = new ArrayList<>();
        /**
         * Kept sorted; after the first call it is updated in place rather than rebuilt.
         */
        public UnitList units = new UnitList();

        /**
         * Like the three fields below, it must be assigned before the first run, which reads them
         * with no null check.
         */
        public ArrayList<API.TerrainType> terrainTypes;
        public ArrayList<API.PTerrainAffinity> terrainsToStartBridgeFrom;
        public ArrayList<API.UnitData> unitTypes;
        public ArrayList<API.PPlayer> players;

        /**
         * Per player, each connection maps to itself, so a lookup with an equal new connection
         * returns the stored instance and its computed path.
         */
        public HashMap<Integer, HashMap<TileConnection, TileConnection>> tileConnections = new HashMap<>();
        /**
         * Per player, the relation to every other player id, recorded on the first run for that
         * player.
         */
        public HashMap<Integer, HashMap<Integer, API.PPlayer.EPlayerType>> playerRelations = new HashMap<>();

        /**
         * Get-or-create, so callers always receive a map they can write into.
         */
        public HashMap<TileConnection, TileConnection> tileConnectionsGetForPlayer(Integer playerId) {
            if (!tileConnections.containsKey(playerId)) {
                tileConnections.put(playerId, new HashMap<>());
            }
            return tileConnections.get(playerId);
        }
        /**
         * Get-or-create, so the first call for a player yields an empty map, which run uses as its
         * "not yet set up" signal.
         */
        public HashMap<Integer, API.PPlayer.EPlayerType> playerRelationsGetForPlayer(Integer playerId) {
            if (!playerRelations.containsKey(playerId)) {
                playerRelations.put(playerId, new HashMap<>());
            }
            return playerRelations.get(playerId);
        }
    }

    /**
     * Score falls with Manhattan distance; for (2,3) and (5,7) the distance is 3 + 4 = 7, so an
     * ally or enemy scores 100 / 7 ≈ 14.29 and a neutral 120 / 7 ≈ 17.14.
     */
    public static float calculateScore(API.PTileLocation tileA, API.PTileLocation tileB, API.PPlayer.EPlayerType playerType) {
        float distance = (float)(Math.abs(tileB.row - tileA.row) + Math.abs(tileB.column - tileA.column));

        if (distance < MINIMUM_DISTANCE_FOR_CONNECTION) {
            return -1;
        }

        float baseScore = 100;
        if (playerType == API.PPlayer.EPlayerType.NEUTRAL) {
            baseScore *= NEUTRAL_ENEMY_SCORE_RATIO;
        }

        float score = baseScore / distance;
        return score;
    }

    /**
     * Keeps up to maxTownConnections connections for townLocation in tileConnections; once that
     * list is full, a new score must beat the lowest score in townsScores, and the connection of
     * this town holding exactly that score is replaced. The caller reuses one queue across several
     * towns, so if the lowest score belongs to another town, no entry matches and nothing is
     * inserted. The method returns the highest score inserted by this call, and for ALLY it locks
     * every connection of the town.
     */
    public static float resolveScores(API.PTileLocation townLocation, ArrayList<API.PTileLocation> otherTowns,
                                       HashMap<API.PTileLocation, ArrayList<TileConnection>> tileConnections,
                                       HashMap<TileConnection, Float> connectionsScores,
                                       PriorityQueue<Float> townsScores,
                                       API.PPlayer.EPlayerType playerType, int maxTownConnections,
                                       HashMap<TileConnection, TileConnection> unchangeableTileConnections) {
        // Stays 0 if no connection is inserted, which is what the caller sees for a town with no
        // valid targets.
        float maxScore = 0;
        for (API.PTileLocation otherPlayerTown : otherTowns) {
            float score = calculateScore(townLocation, otherPlayerTown, playerType);
            TileConnection connection = new TileConnection(townLocation, otherPlayerTown);

            // Locked connections are never re-scored, and non-positive scores (too close, or the
            // town itself) are dropped before any list is created.
            if (unchangeableTileConnections.containsKey(connection) || score <= 0) {
                continue;
            }

            if (!tileConnections.containsKey(townLocation)) {
                tileConnections.put(townLocation, new ArrayList<>());
            }

            boolean nextInsert = false;
            // Check to see if we need to replace the minimum score within the current "tileConnections" and if so, what
            if (tileConnections.get(townLocation).size() < maxTownConnections) {
                nextInsert = true;
            } else {
                // With an empty queue -1 stays, so any positive score passes the comparison below.
                float peekMinScore = -1;
                if (townsScores.size() > 0) {
                    peekMinScore = townsScores.peek();
                }

                // If the score being inserted is higher than the current minimum score, replace the connection
                // holding that minimum score
                if (peekMinScore < score) {
                    //noinspection ConstantConditions
                    for (int counter = 0; counter < tileConnections.get(townLocation).size(); counter++) {
                        TileConnection comparingConnection = tileConnections.get(townLocation).get(counter);
                        // Exact Float equality; only the connection whose stored score is
                        // identical to the queue minimum is replaced.
                        if (connectionsScores.get(comparingConnection).equals(townsScores.peek())) {
                            tileConnections.get(townLocation).remove(counter);
                            // PriorityQueue.remove drops one occurrence of that value, which keeps
                            // the queue in step with the connection list.
                            townsScores.remove(connectionsScores.get(comparingConnection));
                            // A locked connection keeps its score entry, since it may still be
                            // looked up later.
                            if (!unchangeableTileConnections.containsKey(comparingConnection)) {
                                connectionsScores.remove(comparingConnection);
                            }
                            nextInsert = true;
                            break;
                        }
                    }
                }
            }
            // Every insertion writes all three structures, keeping the list, the score map and the
            // queue consistent.
            if (nextInsert) {
                tileConnections.get(townLocation).add(connection);
                connectionsScores.put(connection, score);
                townsScores.add(score);

                if (score > maxScore) {
                    maxScore = score;
                }
            }
        }

        // Add all ally connections to the unchangeable connections
        if (playerType == API.PPlayer.EPlayerType.ALLY) {
            // Null when no connection was ever stored for this town.
            ArrayList<TileConnection> friendlyTileConnections = tileConnections.get(townLocation);
            if (friendlyTileConnections != null) {
                for (TileConnection friendlyConnection : friendlyTileConnections) {
                    unchangeableTileConnections.put(friendlyConnection, friendlyConnection);
                }
            }
        }

        return maxScore;
    }

    /**
     * Uses a fresh empty lock map, so nothing counts as locked and an ALLY call here would lock
     * only into a map that is then discarded.
     */
    public static float resolveScores(API.PTileLocation townLocation, ArrayList<API.PTileLocation> otherTowns,
                                       HashMap<API.PTileLocation, ArrayList<TileConnection>> tileConnections,
                                       HashMap<TileConnection, Float> connectionsScores,
                                       PriorityQueue<Float> townsScores,
                                       API.PPlayer.EPlayerType playerType, int maxTownConnections) {

        HashMap<TileConnection, TileConnection> emptyHash = new HashMap<>();
        return resolveScores(townLocation, otherTowns, tileConnections, connectionsScores, townsScores,
                playerType, maxTownConnections, emptyHash);
    }


    /**
     * Walks the connection's path and groups consecutive tiles that appear in bridgeAffinities but
     * not in unitAffinities into water runs, each keyed by its first tile. A buildable run becomes
     * a bridge whose tiles are numbered from both ends toward the middle. A run of 5 loops
     * ceil(5/2) = 3 times: tiles 0 and 4 get 1, tiles 1 and 3 get 2, and tile 2 gets 3 and is
     * added twice. A run not marked buildable becomes a shipyard at its first tile.
     */
    public static void resolveConnections(TileConnection tileConnection, TerrainGrid terrainGrid,
                                           int moreFactoriesCanBeBuilt, float score, BuildSuggestions buildSuggestions) {
        HashMap<API.PTileLocation, ArrayList<API.PTileLocation>> waterRunsWithTile = new HashMap<>();
        HashMap<API.PTileLocation, Boolean> waterRunBuildable = new HashMap<>();
        // Placeholder only; a runCount above 1 always follows a runCount of 1, which has already
        // set the real start.
        API.PTileLocation waterRunStart = new API.PTileLocation(-1, -1);

        int runCount = 0;
        for (API.PTileLocation currentTileLocation : tileConnection.path) {
            API.TerrainTile currentTile = terrainGrid.terrainTiles[currentTileLocation.row][currentTileLocation.column];
            if (persistStorage.bridgeAffinities.containsID(currentTile.terrainTypeID)
                    && !persistStorage.unitAffinities.containsID(currentTile.terrainTypeID)) {
                runCount++;
            } else {
                runCount = 0;
            }

            // A count of 1 means this tile begins a new run, even right after a previous run
            // ended.
            if (runCount == 1) {
                ArrayList<API.PTileLocation> newRunStartingPath = new ArrayList<>();
                newRunStartingPath.add(currentTileLocation);
                waterRunsWithTile.put(currentTileLocation, newRunStartingPath);
                waterRunBuildable.put(currentTileLocation, true);
                waterRunStart = currentTileLocation;
            } else if (runCount > 1) {
                // Runs longer than the ideal bridge length get a shipyard instead while factories can still be built
                if (moreFactoriesCanBeBuilt > 0) {
                    // With the limit of 4, the fifth consecutive tile marks the whole run as a
                    // shipyard; without factories, runs of any length stay bridges.
                    if (runCount > IDEAL_MAXIMUM_BRIDGE_LENGTH) {
                        waterRunBuildable.put(waterRunStart, false);
                    }
                }
                waterRunsWithTile.get(waterRunStart).add(currentTileLocation);
            }
        }

        // Iterates in HashMap order, so suggestions are not added in path order.
        for (API.PTileLocation waterStartLocation : waterRunsWithTile.keySet()) {
            if (waterRunBuildable.get(waterStartLocation)) {
                // Build Bridge
                API.Bridge newBridge = new API.Bridge();
                newBridge.bridgeTiles = new ArrayList<>();
                newBridge.score = score;


                // A run of 4 loops ceil(4/2) = 2 times: indices 0 and 3 get count 1, indices 1 and
                // 2 get count 2.
                int tileCountInWaterRun = waterRunsWithTile.get(waterStartLocation).size();
                // Note: tempIterator is zero based while tile counts are one based
                for (int tempIterator = 0; tempIterator < Math.ceil(((double)tileCountInWaterRun / 2)); tempIterator++) {
                    int absoluteTileCount = tempIterator + 1;
                    API.BridgeTile bridgeAsTile1 = new API.BridgeTile(
                            waterRunsWithTile.get(waterStartLocation).get(tempIterator).row,
                            waterRunsWithTile.get(waterStartLocation).get(tempIterator).column,
                            absoluteTileCount);
                    int sameTileInverseCount = (tileCountInWaterRun - 1) - tempIterator;
                    API.BridgeTile bridgeAsTile2 = new API.BridgeTile(
                            waterRunsWithTile.get(waterStartLocation).get(sameTileInverseCount).row,
                            waterRunsWithTile.get(waterStartLocation).get(sameTileInverseCount).column,
                            absoluteTileCount);

                    newBridge.bridgeTiles.add(bridgeAsTile1);
                    newBridge.bridgeTiles.add(bridgeAsTile2);
                }

                // Check to see if a bridge with the same tiles already exists
                boolean duplicateBridge = false;
                // An existing bridge counts as the same if it has as many tiles and holds every
                // new tile's row and column; scores and tile counts are not compared.
                for (API.Bridge existingBridge : buildSuggestions.bridges) {
                    if (existingBridge.bridgeTiles.size() != newBridge.bridgeTiles.size()) {
                        continue;
                    }
                    boolean goodTile = true;
                    for (API.BridgeTile newBridgeTile : newBridge.bridgeTiles) {
                        boolean goodCurrentTile = false;
                        for (API.BridgeTile currentBridgeTile : existingBridge.bridgeTiles) {
                            if (currentBridgeTile.row == newBridgeTile.row && currentBridgeTile.column == newBridgeTile.column) {
                                goodCurrentTile = true;
                                break;
                            }
                        }
                        if (!goodCurrentTile) {
                            goodTile = false;
                            break;
                        }
                    }
                    if (goodTile) {
                        duplicateBridge = true;
                        break;
                    }
                }
                if (!duplicateBridge) {
                    buildSuggestions.bridges.add(newBridge);
                }
            } else {
                // Build Shipyard
                API.Shipyard newShipyard = new API.Shipyard();
                newShipyard.shipyardLocation = waterStartLocation;
                // Shipyard scores are truncated to int, so 14.29 becomes 14.
                newShipyard.score = (int)score;
                boolean duplicate = false;
                // No break, so every shipyard already at this location takes the lower of the two
                // scores.
                for (API.Shipyard existingShipyard : buildSuggestions.shipyards) {
                    if (existingShipyard.shipyardLocation.equals(newShipyard.shipyardLocation)) {
                        existingShipyard.score = Math.min(existingShipyard.score, newShipyard.score);
                        duplicate = true;
                    }
                }
                if (!duplicate) {
                    buildSuggestions.shipyards.add(newShipyard);
                }
            }
        }
    }


    /**
     * Output of run, filled by resolveConnections across all connections of the call.
     */
    @SuppressWarnings("WeakerAccess")
    public static class BuildSuggestions {
        public ArrayList<API.Bridge> bridges = new ArrayList<>();
        public ArrayList<API.Shipyard> shipyards = new ArrayList<>();
    }

    /**
     * Stages run in a fixed order: caches, then unit sync, then town grouping and scoring, then
     * merging with stored connections, then the masks and grids, and last validation into
     * suggestions.
     */
    public static BuildSuggestions run(ParamsInClass params) {
        BuildSuggestions buildSuggestions = new BuildSuggestions();

        // Load Param Data In To Persistent Storage
        if (persistStorage.terrainTypeMap == null) {
            persistStorage.terrainTypeMap = new TerrainTypeMap(persistStorage.terrainTypes);
        }
        TerrainGrid terrainGrid = new TerrainGrid(params.terrain, persistStorage.terrainTypeMap);
        if (persistStorage.unitAffinities == null) {
            persistStorage.unitAffinities = new TerrainAffinityMap(persistStorage.terrainsToStartBridgeFrom, persistStorage.terrainTypeMap);
        }
        if (persistStorage.bridgeAffinities == null) {
            // For each terrain type, keeps the highest movementModifier among all bridge unit
            // types; if one offers 0.5 and another 0.8 on the same terrain, 0.8 is kept.
            HashMap<Integer, API.PTerrainAffinity> fastestBridgeMovement = new HashMap<>();
            for (API.UnitData temp : persistStorage.unitTypes) {
                if (temp.hashHasSpec(API.ESpecs.IS_BRIDGE)) {
                    for (API.PTerrainAffinity subTemp : temp.terrainAff) {
                        if (!fastestBridgeMovement.containsKey(subTemp.terrainTypeID) || fastestBridgeMovement.get(subTemp.terrainTypeID).movementModifier < subTemp.movementModifier) {
                            fastestBridgeMovement.put(subTemp.terrainTypeID, subTemp);
                        }
                    }
                }
            }
            ArrayList<API.PTerrainAffinity> bridges = new ArrayList<>(fastestBridgeMovement.values());
            persistStorage.bridgeAffinities = new TerrainAffinityMap(bridges, persistStorage.terrainTypeMap);
        }
        // Skipped once any unit type has matched, so it runs only until a match is stored.
        if (persistStorage.unitIDsWithCarriedUnitCanBuild.isEmpty()) {
            for(API.UnitData unit : persistStorage.unitTypes) {
                if (unit.hashHasSpec(API.ESpecs.CARRIED_UNIT_CAN_BUILD)) {
                    persistStorage.unitIDsWithCarriedUnitCanBuild.add(unit.unitType);
                }
            }
        }


        // The first call copies and sorts the incoming units; later calls update the stored list
        // in place.
        if (persistStorage.units.isEmpty()) {
            persistStorage.units.addAll(params.units);
            Collections.sort(persistStorage.units);
        } else {
            // Remove units that are gone or have moved
            HashMap<API.UnitData, API.PTileLocation> unitLocation = new HashMap<>();
            HashMap<API.UnitData, API.UnitData> tempHashMap = new HashMap<>();
            for (API.UnitData unit : params.units) {
                unitLocation.put(unit, unit.loc);
                tempHashMap.put(unit, unit);
            }
            // Iterates backwards so removing an entry never shifts an index not yet visited.
            for (int counter = persistStorage.units.size() - 1; counter >= 0; counter--) {
                if (!unitLocation.containsKey(persistStorage.units.get(counter)) || !unitLocation.get(persistStorage.units.get(counter)).equals(persistStorage.units.get(counter).loc)) {
                    persistStorage.units.remove(counter);
                }
            }

            // Add new units
            for (API.UnitData unit : params.units) {
                // Inserts in sorted position to keep the list ordered for later calls.
                if (!persistStorage.units.contains(unit)) {
                    persistStorage.units.insertSorted(unit);
                }
            }

            // Replace stored units with the incoming unit data
            for(int counter = 0; counter < persistStorage.units.size(); counter++) {
                persistStorage.units.set(counter, tempHashMap.get(persistStorage.units.get(counter)));
            }
        }


        // Town locations grouped by owner key
        HashMap<Integer, ArrayList<API.PTileLocation>> towns = new HashMap<>();

        // Own towns go under -1 and all neutral towns are pooled under -2, while each enemy gets
        // its own player-id key; allies get no group, so their towns are ignored.
        final int OWN_TOWN_KEY = -1;
        final int OTHER_TOWN_KEY = -2; // Player IDs are non-negative, so negative keys don't collide with them
        // Scores of the connections, compared against the peek of the priority queues
        HashMap<TileConnection, Float> connectionsScores = new HashMap<>();
        // Own-town scores only; the next queue is shared by the neutral group and every enemy
        // group, so replacements compare scores across all of them.
        PriorityQueue<Float> ownTownsScores = new PriorityQueue<>();
        PriorityQueue<Float> otherTownsScores = new PriorityQueue<>();

        // Keyed by own town, holding its chosen connections to other own towns.
        HashMap<API.PTileLocation, ArrayList<TileConnection>> ownConnections = new HashMap<>();
        // Own connections that must not be replaced
        HashMap<TileConnection, TileConnection> unchangeableConnections = new HashMap<>();
        // Neutral and enemy connections share this map, so they compete for the same
        // MAX_OTHER_TOWN_CONNECTIONS slots per town.
        HashMap<API.PTileLocation, ArrayList<TileConnection>> otherConnections = new HashMap<>();

        // True only when this player has no recorded relations yet, so relations are captured once
        // and later player-type changes are not picked up.
        boolean updatePlayerGlobalRelationSetup = persistStorage.playerRelationsGetForPlayer(params.forPlayerID).size() == 0;

        for (API.PPlayer player : persistStorage.players) {
            if (updatePlayerGlobalRelationSetup) {
                // The call above has just created this player's map, so get returns it.
                persistStorage.playerRelations.get(params.forPlayerID).put(player.playerID, player.playerType);
            }
            // Create initial collections for own, neutral and enemy towns
            if (player.playerID == params.forPlayerID) {
                towns.put(OWN_TOWN_KEY, new ArrayList<>());
            } else {
                switch (player.playerType) {
                    case NEUTRAL:
                        towns.put(OTHER_TOWN_KEY, new ArrayList<>());
                        break;
                    case ENEMY:
                        towns.put(player.playerID, new ArrayList<>());
                        break;
                }
            }
        }

        // Only IS_TC units count as towns; a town whose owner is an ally, or is not in players, is
        // skipped.
        for (API.UnitData unit : persistStorage.units) {
            if (unit.hashHasSpec(API.ESpecs.IS_TC)) {
                if (unit.playerID == params.forPlayerID) {
                    towns.get(OWN_TOWN_KEY).add(unit.loc);
                } else {
                    for (API.PPlayer player : persistStorage.players) {
                        if (unit.playerID == player.playerID) {
                            switch (player.playerType) {
                                case NEUTRAL:
                                    towns.get(OTHER_TOWN_KEY).add(unit.loc);
                                    break;
                                case ENEMY:
                                    towns.get(player.playerID).add(unit.loc);
                                    break;
                            }
                        }
                    }
                }
            }
        }

        // Create And Update Connections (Local), iterating over own towns to be targeted
        float lowestBestScore = 0;
        // Each own town is scored against every group; own pairs use ALLY so they are locked once
        // chosen and skipped when later towns are processed.
        for(API.PTileLocation currentOwnTown : towns.get(OWN_TOWN_KEY)) {
            // Iterate Through All KEYS
            for (Integer otherPlayerOrOther : towns.keySet()) {
                float score;
                if (otherPlayerOrOther.equals(OWN_TOWN_KEY)) {
                    score = resolveScores(currentOwnTown, towns.get(OWN_TOWN_KEY), ownConnections,
                            connectionsScores, ownTownsScores, API.PPlayer.EPlayerType.ALLY,
                            MAX_OWN_TOWN_CONNECTIONS, unchangeableConnections);
                } else if (otherPlayerOrOther.equals(OTHER_TOWN_KEY)){
                    score = resolveScores(currentOwnTown, towns.get(OTHER_TOWN_KEY), otherConnections,
                            connectionsScores, otherTownsScores, API.PPlayer.EPlayerType.NEUTRAL,
                            MAX_OTHER_TOWN_CONNECTIONS);
                } else {
                    score = resolveScores(currentOwnTown, towns.get(otherPlayerOrOther), otherConnections,
                            connectionsScores, otherTownsScores, API.PPlayer.EPlayerType.ENEMY,
                            MAX_OTHER_TOWN_CONNECTIONS);
                }
                if (score > lowestBestScore) {
                    lowestBestScore = score;
                }
            }
        }

        // Verify And Update Path's Data To Be Useful (Global)
        for (API.PTileLocation currentKey : ownConnections.keySet()) {
            ArrayList<TileConnection> currentTileConnections = ownConnections.get(currentKey);
            for (int counter = 0; counter < currentTileConnections.size(); counter++) {
                TileConnection updatedTileConnection = currentTileConnections.get(counter);

                HashMap<TileConnection, TileConnection> temp = persistStorage.tileConnectionsGetForPlayer(params.forPlayerID);
                if (temp.containsKey(updatedTileConnection)) {
                    updatedTileConnection.path = temp.get(updatedTileConnection).path;
                    updatedTileConnection.storedTerrainIDs = temp.get(updatedTileConnection).storedTerrainIDs;
                }
                // Update/Add to Global
                temp.put(updatedTileConnection, updatedTileConnection);
            }
        }

        for (API.PTileLocation currentKey : otherConnections.keySet()) {
            ArrayList<TileConnection> currentTileConnections = otherConnections.get(currentKey);
            for (TileConnection updatedTileConnection : currentTileConnections) {
                HashMap<TileConnection, TileConnection> temp = persistStorage.tileConnectionsGetForPlayer(params.forPlayerID);
                if (temp.containsKey(updatedTileConnection)) {
                    updatedTileConnection.path = temp.get(updatedTileConnection).path;
                    updatedTileConnection.storedTerrainIDs = temp.get(updatedTileConnection).storedTerrainIDs;
                }
                // Update/Add to Global
                temp.put(updatedTileConnection, updatedTileConnection);
            }
        }

        // Used below to decide whether a unit standing on land can block or free the path.
        Set<API.PTileLocation> shoreSidePathables = terrainGrid.getShoreSideTiles();

        // Create pathing array
        boolean[][] pathable = new boolean[terrainGrid.rowCount][terrainGrid.colCount];
        for(int counter = 0; counter < terrainGrid.rowCount; counter++) {
            Arrays.fill(pathable[counter], true);
        }

        // Add zero range units and non-bridges to the pathable
        for (API.UnitData unit : persistStorage.units) {
            // A footprint spans upward in rows and rightward in columns from loc: a 2x3 unit at
            // (10,4) covers rows 10 and 9 and columns 4 to 6.
            for (int tempRow = unit.loc.row, rowCounter = 0; rowCounter < unit.unitSizeRow; rowCounter++, tempRow--) {
                for (int tempCol = unit.loc.column, colCounter = 0; colCounter < unit.unitSizeCol; colCounter++, tempCol++) {
                    // Only units with zero walk range change tiles; once a tile is false, later
                    // units skip it, so it stays blocked.
                    if (pathable[tempRow][tempCol] && unit.rangeWalk == 0) {
                        boolean isEnemy = persistStorage.playerRelations.get(params.forPlayerID).get(unit.playerID) == API.PPlayer.EPlayerType.ENEMY;
                        boolean isControlled = params.forPlayerID == unit.playerID;

                        if (terrainGrid.terrainTiles[tempRow][tempCol].isWater()) {
                            // Water under a static unit stays passable only if this player owns
                            // the unit or the unit is occupiable.
                            pathable[tempRow][tempCol] = isControlled || unit.hashHasSpec(API.ESpecs.IS_OCCUPIABLE);
                        } else {
                            // Land is decided only when the unit's anchor tile is on the shore; it
                            // stays passable for enemy units and for own town centres or units
                            // whose carried unit can build, and is blocked otherwise.
                            if (shoreSidePathables.contains(unit.loc)) {
                                pathable[tempRow][tempCol] = isEnemy || (isControlled && (unit.hashHasSpec(API.ESpecs.CARRIED_UNIT_CAN_BUILD) || unit.hashHasSpec(API.ESpecs.IS_TC)));
                            }
                        }
                    }
                }
            }
        }

        // Create a cost grid
        float[][] grid = new float[terrainGrid.rowCount][terrainGrid.colCount];
        for (int counterRow = 0; counterRow < terrainGrid.rowCount; counterRow++) {
            for (int counterCol = 0; counterCol < terrainGrid.colCount; counterCol++) {
                if (pathable[counterRow][counterCol]) {
                    API.TerrainTile currentTerrainTile = terrainGrid.terrainTiles[counterRow][counterCol];
                    float movementModifier = persistStorage.unitAffinities.getMovementModifier(currentTerrainTile.terrainTypeID);
                    // Place Neutrality Into Movement Modifier Via (1 / modifier)
                    movementModifier = 1 / movementModifier;
                    if (movementModifier == -1) {
                        // If a bridge unit can cross the tile it costs WATER_COST. If not, a water
                        // tile costs UNBRIDGEABLE_WATER_COST and any other tile keeps -1, the same
                        // value as a blocked tile.
                        if (persistStorage.bridgeAffinities.getMovementModifier(currentTerrainTile.terrainTypeID) == -1) {
                            if (currentTerrainTile.isWater()) {
                                movementModifier = UNBRIDGEABLE_WATER_COST;
                            }
                        } else {
                            movementModifier = WATER_COST;
                        }
                    }
                    grid[counterRow][counterCol] = movementModifier;
                } else {
                    grid[counterRow][counterCol] = -1;
                }
            }
        }

        // Validate Own Connections
        for (API.PTileLocation currentKey : ownConnections.keySet()) {
            ArrayList<TileConnection> currentTileConnections = ownConnections.get(currentKey);
            for (TileConnection tileConnection : currentTileConnections) {
                // ValidateOverlap
                switch (tileConnection.checkIntegrity(terrainGrid, persistStorage.bridgeAffinities, persistStorage.units)) {
                    case NEEDS_BUILDING:
                        resolveConnections(tileConnection, terrainGrid, params.moreFactoriesCanBeBuilt,
                                connectionsScores.get(tileConnection), buildSuggestions);
                        break;
                    case NEEDS_RECALCULATION:
                        tileConnection.calculatePath(terrainGrid, grid);
                        resolveConnections(tileConnection, terrainGrid, params.moreFactoriesCanBeBuilt,
                                connectionsScores.get(tileConnection), buildSuggestions);
                        break;
                    default:
                        break;
                }
                // Stored again so a path recomputed here is reused by the next call for this
                // player.
                persistStorage.tileConnectionsGetForPlayer(params.forPlayerID).put(tileConnection, tileConnection);
            }
        }


        // Validate Other Connections
        for (API.PTileLocation currentKey : otherConnections.keySet()) {
            ArrayList<TileConnection> tileConnections = otherConnections.get(currentKey);
            for (TileConnection currentConnection : tileConnections) {
                // ValidateOverlap
                switch (currentConnection.checkIntegrity(terrainGrid, persistStorage.bridgeAffinities, persistStorage.units)) {
                    case NEEDS_BUILDING:
                        resolveConnections(currentConnection, terrainGrid, params.moreFactoriesCanBeBuilt,
                                connectionsScores.get(currentConnection), buildSuggestions);
                        break;
                    case NEEDS_RECALCULATION:
                        currentConnection.calculatePath(terrainGrid, grid);
                        resolveConnections(currentConnection, terrainGrid, params.moreFactoriesCanBeBuilt,
                                connectionsScores.get(currentConnection), buildSuggestions);
                        break;
                    default:
                        break;
                }
                // Keeps any recalculated path for the next call, as for own connections.
                persistStorage.tileConnectionsGetForPlayer(params.forPlayerID).put(currentConnection, currentConnection);
            }
        }


        // Holds only this call's suggestions, since a new BuildSuggestions is created each run.
        return buildSuggestions;
    }
}
