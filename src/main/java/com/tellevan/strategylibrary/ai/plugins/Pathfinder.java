package com.tellevan.strategylibrary.ai.plugins;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.PriorityQueue;

//A* pathfinding over the terrain grid

public class Pathfinder {
    /**
     * These are fallback costs for tiles the unit has no affinity for. A tile infantry can cross
     * costs 5, and water nobody can cross costs 10, so paths favour the cheaper crossing. The
     * short aStarPath overloads pass these defaults.
     */
    public final static float UNBRIDGEABLE_WATER_COST = 10.0f;
    public final static float WATER_COST = 5.0f;

    /**
     * Equality and hash use only row and column. A fresh node for a tile therefore matches the
     * stored one in nodeHash, openNodes and closedNodes.
     */
    public static class PathNode implements Comparable<PathNode> {
        public final int currentRow;
        public final int currentCol;
        public PathNode previous;
        public float gCost;
        public float hCost;
        public float fCost;

        public PathNode(int currentRow, int currentCol, PathNode previous, float gCost, float hCost) {
            super();
            this.currentRow = currentRow;
            this.currentCol = currentCol;
            this.previous = previous;
            this.gCost = gCost;
            this.hCost = hCost;
            fCost = gCost + hCost;
        }

        public PathNode(int currentRow, int currentCol) {
            this(currentRow, currentCol, null, 0, 0);
        }

        /**
         * Taking signum before the int cast keeps small float differences such as 0.3 from
         * truncating to 0.
         */
        public int compareTo(PathNode other) {
            //Order by total cost, then by the heuristic
            int tempFVal = (int) Math.signum(fCost - other.fCost);
            if (tempFVal == 0) {
                return (int) Math.signum(hCost - other.hCost);
            } else {
                return tempFVal;
            }
        }

        public static float calculateIndividualCost(API.TerrainTile subRoute,
                                                    Adapters.PTerrainAffinityMap myTerrainAffinities,
                                                    Adapters.PTerrainAffinityMap infantryTerrainAffinities,
                                                    Adapters.TerrainTypeMap ttMap,
                                                    float waterCost, float unbridgeableWaterCost) {
            // Cost is the reciprocal of the modifier, so 0.5 gives 2.0 and 2.0 gives 0.5. The -1
            // sentinel gives exactly -1.
            float movementCost = 1.0f / myTerrainAffinities.getMovementModifier(subRoute.terrainTypeID, ttMap);
            if (movementCost == -1f) {
                //Not passable for this unit: bridgeable if infantry can cross it, otherwise unbridgeable water
                if (infantryTerrainAffinities.getMovementModifier(subRoute.terrainTypeID, ttMap) != -1f)
                    movementCost = waterCost;
                else if (subRoute.isWater()) {
                    movementCost = unbridgeableWaterCost;
                }
            }
            // Land this unit has no affinity for and infantry cannot cross stays at -1, which
            // callers treat as impassable.
            return movementCost;
        }

        public static float calculateIndividualCost(API.TerrainTile subRoute,
                                                    Adapters.PTerrainAffinityMap myTerrainAffinities,
                                                    Adapters.PTerrainAffinityMap infantryTerrainAffinities,
                                                    Adapters.TerrainTypeMap ttMap,
                                                    float waterCost, float unbridgeableWaterCost,
                                                    API.PTileLocation tileLoc,
                                                    Adapters.UnitList aUnits,
                                                    HashSet<API.PTileLocation> borderSet,
                                                    int playerID, HashMap<Integer, API.PPlayer.EPlayerType> playerEnemies) {
            float movementCost = 1.0f / myTerrainAffinities.getMovementModifier(subRoute.terrainTypeID, ttMap);
            if (movementCost == -1f) {
                //Not passable for this unit: bridgeable if infantry can cross it, otherwise unbridgeable water
                if (infantryTerrainAffinities.getMovementModifier(subRoute.terrainTypeID, ttMap) != -1f)
                    movementCost = waterCost;
                else if (subRoute.isWater()) {
                    movementCost = unbridgeableWaterCost;
                }
            } else {
                // Only tiles in borderSet look at the units standing there; every other tile is
                // costed by terrain alone.
                if (borderSet.contains(tileLoc)) {
                    //Tiles held by stationary units of the player, of neutrals or of allies are impassable
                    ArrayList<API.UnitData> tileStack = aUnits.findAllInTile(tileLoc);
                    for (API.UnitData ud : tileStack) {
                        // In the else-if, && binds tighter than ||. Another player's unit is
                        // skipped if it can walk or is neither neutral nor ally. A player absent
                        // from playerEnemies gets null, which matches neither type and so never
                        // blocks.
                        if (ud.playerID == playerID) {
                            //Own units only block if they cannot move
                            if (ud.rangeWalk > 0 || ud.hasSpec(API.ESpecs.CARRIED_UNIT_CAN_BUILD)) {
                                continue;
                            }
                        } else if (playerEnemies.get(ud.playerID) != API.PPlayer.EPlayerType.NEUTRAL && playerEnemies.get(ud.playerID) != API.PPlayer.EPlayerType.ALLY || ud.rangeWalk > 0) {
                            //Other units do not block, except stationary neutrals and allies
                            continue;
                        }
                        // The first blocking unit makes the whole tile cost -1.
                        return -1f;
                    }
                }
            }
            return movementCost;
        }

        @Override
        public boolean equals(Object other) {
            if (this == other) return true;
            if (other == null || getClass() != other.getClass()) return false;

            PathNode pathNode = (PathNode) other;

            return currentRow == pathNode.currentRow
                    && currentCol == pathNode.currentCol;
        }

        @Override
        public int hashCode() {
            // The hash is unique per tile while columns stay below 1000000; (2, 5) gives 2000005.
            return currentRow * 1000000 + currentCol;
        }
    }

    /**
     * Returns the traced path as tile to infantry-passable flag. It throws
     * IndexOutOfBoundsException if either endpoint is off the map. Costs are charged for entering
     * a tile, so the start tile's own cost is never counted.
     */
    public static LinkedHashMap<API.PTileLocation, Boolean> aStarPath(Adapters.TerrainGrid terrain, int destinationRow, int destinationCol, int startingRow, int startingCol, Adapters.PTerrainAffinityMap myTerrainAffinities, Adapters.PTerrainAffinityMap infantryTerrainAffinities, Adapters.TerrainTypeMap ttMap, float waterCost, float unbridgeableWaterCost) {
        // Column bounds use row 0's length, so the grid is taken to be rectangular.
        if (terrain.terrainTiles.length < 1 || destinationRow < 0 || destinationRow >= terrain.terrainTiles.length || destinationCol < 0 || destinationCol >= terrain.terrainTiles[0].length || startingRow < 0 || startingRow >= terrain.terrainTiles.length || startingCol < 0 || startingCol >= terrain.terrainTiles[0].length) {
            throw new IndexOutOfBoundsException("At least one of the specified tiles is not in the map");
        }
        //We use a hash to get exact node copies if possible
        HashMap<PathNode, PathNode> nodeHash = new HashMap<>();
        // PriorityQueue orders by compareTo but matches by equals, so contains and remove find
        // nodes by tile.
        PriorityQueue<PathNode> openNodes = new PriorityQueue<>();
        ArrayList<PathNode> closedNodes = new ArrayList<>();

        PathNode currentNode, tempNode, neighbouringNode;
        PathNode startingNode = new PathNode(startingRow, startingCol);

        //Keep track of all the nodes we know about
        nodeHash.put(startingNode, startingNode);
        openNodes.add(startingNode);

        while (!openNodes.isEmpty()) {
            //get the node from the list of open nodes with the lowest cost
            currentNode = openNodes.poll();
            //Remove it from the open list and add it to the closed list
            openNodes.remove(currentNode);
            closedNodes.add(currentNode);

            //Stop searching once we've found the node we want
            if (currentNode.currentRow == destinationRow && currentNode.currentCol == destinationCol) {
                // If the destination is never polled, the queue empties and the trace below starts
                // from whatever node was closed last.
                break;
            }

            //Consider each of the neighouring nodes
            ArrayList<PathNode> neighbouringNodes = new ArrayList<>();
            int cr = currentNode.currentRow;
            int cc = currentNode.currentCol;
            if (cr > 0) {
                tempNode = new PathNode(cr-1, cc);
                neighbouringNodes.add(tempNode);
            }
            if (cc > 0) {
                tempNode = new PathNode(cr, cc-1);
                neighbouringNodes.add(tempNode);
            }
            if (cr < terrain.terrainTiles.length-1) {
                tempNode = new PathNode(cr+1, cc);
                neighbouringNodes.add(tempNode);
            }
            if (cc < terrain.terrainTiles[0].length-1) {
                tempNode = new PathNode(cr, cc+1);
                neighbouringNodes.add(tempNode);
            }

            final int neighbouringNodesCount = neighbouringNodes.size();
            for (int i = 0; i < neighbouringNodesCount; i++) {
                //Process each neighboring node
                neighbouringNode = neighbouringNodes.get(i);

                //We are following a chain. If some other chain uses this square, ...
                //it doesn't mean this chain will ALSO use this square.
                //Use a hashmap instead to just grab the appropriate instance in case they do.
                float movementCost = PathNode.calculateIndividualCost(terrain.terrainTiles[neighbouringNode.currentRow][neighbouringNode.currentCol], myTerrainAffinities, infantryTerrainAffinities, ttMap, waterCost, unbridgeableWaterCost);

                // Only -1 marks a tile as impassable; any other cost, including the water
                // fallbacks, is accepted.
                if (movementCost > -1) {
                    //We passed all tests, so let's start to consider it a candidate
                    if (openNodes.contains(neighbouringNode)) {
                        // The neighbour is a fresh node. The stored instance is swapped in so the
                        // update below changes the node already in the queue.
                        neighbouringNode = nodeHash.get(neighbouringNode);

                        //Compare the G score for this route with that for the candidate
                        if (neighbouringNode.gCost > currentNode.gCost + movementCost) {
                            //We've found a better way to the node, so update the path
                            neighbouringNode.previous = currentNode;
                            neighbouringNode.gCost = currentNode.gCost + movementCost;
                            neighbouringNode.fCost = neighbouringNode.hCost + neighbouringNode.gCost;

                            //Update the queue so that everything is still orderd correctly
                            openNodes.remove(neighbouringNode);
                            openNodes.add(neighbouringNode);
                        }
                    } else {
                        //It isn't in the queue yet, so let's start considering it
                        if (!closedNodes.contains(neighbouringNode)) {
                            //We passed all test, so let's start to consider it a candidate
                            neighbouringNode.previous = currentNode;
                            neighbouringNode.gCost = currentNode.gCost + movementCost;
                            // This is the Manhattan distance, matching the four-way moves. From
                            // (2,3) to (5,1) it is 3 + 2 = 5.
                            neighbouringNode.hCost = Math.abs(destinationRow - neighbouringNode.currentRow) + Math.abs(destinationCol - neighbouringNode.currentCol);
                            neighbouringNode.fCost = neighbouringNode.gCost + neighbouringNode.hCost;

                            nodeHash.put(neighbouringNode, neighbouringNode);
                            //Add it to the search queue
                            openNodes.add(neighbouringNode);
                        }
                    }
                }
            }
        }

        //Trace through the list of searched nodes and store a map of the points visited
        LinkedHashMap<API.PTileLocation, Boolean> locMap = new LinkedHashMap<>();
        // closedNodes is never empty here because the start node is closed first. The last closed
        // node is the destination whenever it was reached.
        currentNode = closedNodes.get(closedNodes.size()-1);
        do {
            // Entries run from the end node back to the start. Each value tells whether infantry
            // has an affinity for that tile.
            locMap.put(new API.PTileLocation(currentNode.currentRow, currentNode.currentCol), infantryTerrainAffinities.getMovementModifier(terrain.terrainTiles[currentNode.currentRow][currentNode.currentCol].terrainTypeID, ttMap) != -1f);
            currentNode = currentNode.previous;
        } while (currentNode != null);

        return locMap;
    }

    /**
     * Uses the default WATER_COST and UNBRIDGEABLE_WATER_COST.
     */
    public static LinkedHashMap<API.PTileLocation, Boolean> aStarPath(Adapters.TerrainGrid terrain, int destinationRow, int destinationCol, int startingRow, int startingCol, Adapters.PTerrainAffinityMap myTerrainAffinities, Adapters.PTerrainAffinityMap infantryTerrainAffinities, Adapters.TerrainTypeMap ttMap) {
        return aStarPath(terrain, destinationRow, destinationCol, startingRow, startingCol, myTerrainAffinities, infantryTerrainAffinities, ttMap, WATER_COST, UNBRIDGEABLE_WATER_COST);
    }

    /**
     * Works like the first overload, except tile costs also account for units on border tiles and
     * are cached per tile.
     */
    public static LinkedHashMap<API.PTileLocation, Boolean> aStarPath(Adapters.TerrainGrid terrain, int destinationRow, int destinationCol, int startingRow, int startingCol, Adapters.PTerrainAffinityMap myTerrainAffinities, Adapters.PTerrainAffinityMap infantryTerrainAffinities, Adapters.TerrainTypeMap ttMap, Adapters.UnitList aUnits, HashSet<API.PTileLocation> borderSet, int playerID, HashMap<Integer, API.PPlayer.EPlayerType> playerEnemies, float waterCost, float unbridgeableWaterCost) {
        if (terrain.terrainTiles.length < 1 || destinationRow < 0 || destinationRow >= terrain.terrainTiles.length || destinationCol < 0 || destinationCol >= terrain.terrainTiles[0].length || startingRow < 0 || startingRow >= terrain.terrainTiles.length || startingCol < 0 || startingCol >= terrain.terrainTiles[0].length) {
            throw new IndexOutOfBoundsException("At least one of the specified tiles is not in the map");
        }
        //We use a hash to get exact node copies if possible
        HashMap<PathNode, PathNode> nodeHash = new HashMap<>();
        PriorityQueue<PathNode> openNodes = new PriorityQueue<>();
        ArrayList<PathNode> closedNodes = new ArrayList<>();
        //Caches the movement cost computed for each tile
        HashMap<PathNode, Float> costHash = new HashMap<>();

        PathNode currentNode, tempNode, neighbouringNode;
        float movementCost;
        PathNode startingNode = new PathNode(startingRow, startingCol);

        //Keep track of all the nodes we know about
        nodeHash.put(startingNode, startingNode);
        openNodes.add(startingNode);

        while (!openNodes.isEmpty()) {
            //get the node from the list of open nodes with the lowest cost
            currentNode = openNodes.poll();
            //Remove it from the open list and add it to the closed list
            openNodes.remove(currentNode);
            closedNodes.add(currentNode);

            //Stop searching once we've found the node we want
            if (currentNode.currentRow == destinationRow && currentNode.currentCol == destinationCol) {
                break;
            }

            //Consider each of the neighouring nodes
            ArrayList<PathNode> neighbouringNodes = new ArrayList<>();
            int cr = currentNode.currentRow;
            int cc = currentNode.currentCol;
            if (cr > 0) {
                tempNode = new PathNode(cr-1, cc);
                neighbouringNodes.add(tempNode);
            }
            if (cc > 0) {
                tempNode = new PathNode(cr, cc-1);
                neighbouringNodes.add(tempNode);
            }
            if (cr < terrain.terrainTiles.length-1) {
                tempNode = new PathNode(cr+1, cc);
                neighbouringNodes.add(tempNode);
            }
            if (cc < terrain.terrainTiles[0].length-1) {
                tempNode = new PathNode(cr, cc+1);
                neighbouringNodes.add(tempNode);
            }

            final int neighbouringNodesCount = neighbouringNodes.size();
            for (int i = 0; i < neighbouringNodesCount; i++) {
                //Process each neighboring node
                neighbouringNode = neighbouringNodes.get(i);

                //We are following a chain. If some other chain uses this square, ...
                //it doesn't mean this chain will ALSO use this square.
                //Use a hashmap instead to just grab the appropriate instance in case they do.
                if (costHash.containsKey(neighbouringNode)) {
                    // costHash is keyed by tile, so each tile's cost, including its findAllInTile
                    // lookup, is computed once per search, whichever neighbour reaches it first.
                    movementCost = costHash.get(neighbouringNode);
                }
                else {
                    movementCost = PathNode.calculateIndividualCost(terrain.terrainTiles[neighbouringNode.currentRow][neighbouringNode.currentCol], myTerrainAffinities, infantryTerrainAffinities, ttMap, waterCost, unbridgeableWaterCost, new API.PTileLocation(neighbouringNode.currentRow, neighbouringNode.currentCol), aUnits, borderSet, playerID, playerEnemies);
                    costHash.put(neighbouringNode, movementCost);
                }

                if (movementCost > -1) {
                    //We passed all tests, so let's start to consider it a candidate
                    if (openNodes.contains(neighbouringNode)) {
                        neighbouringNode = nodeHash.get(neighbouringNode);

                        //Compare the G score for this route with that for the candidate
                        if (neighbouringNode.gCost > currentNode.gCost + movementCost) {
                            //We've found a better way to the node, so update the path
                            neighbouringNode.previous = currentNode;
                            neighbouringNode.gCost = currentNode.gCost + movementCost;
                            neighbouringNode.fCost = neighbouringNode.hCost + neighbouringNode.gCost;

                            //Update the queue so that everything is still orderd correctly
                            openNodes.remove(neighbouringNode);
                            openNodes.add(neighbouringNode);
                        }
                    } else {
                        //It isn't in the queue yet, so let's start considering it
                        if (!closedNodes.contains(neighbouringNode)) {
                            //We passed all test, so let's start to consider it a candidate
                            neighbouringNode.previous = currentNode;
                            neighbouringNode.gCost = currentNode.gCost + movementCost;
                            neighbouringNode.hCost = Math.abs(destinationRow - neighbouringNode.currentRow) + Math.abs(destinationCol - neighbouringNode.currentCol);
                            neighbouringNode.fCost = neighbouringNode.gCost + neighbouringNode.hCost;

                            nodeHash.put(neighbouringNode, neighbouringNode);
                            //Add it to the search queue
                            openNodes.add(neighbouringNode);
                        }
                    }
                }
            }
        }

        //Trace through the list of searched nodes and store a map of the points visited
        LinkedHashMap<API.PTileLocation, Boolean> locMap = new LinkedHashMap<>();
        currentNode = closedNodes.get(closedNodes.size()-1);
        do {
            locMap.put(new API.PTileLocation(currentNode.currentRow, currentNode.currentCol), infantryTerrainAffinities.getMovementModifier(terrain.terrainTiles[currentNode.currentRow][currentNode.currentCol].terrainTypeID, ttMap) != -1f);
            currentNode = currentNode.previous;
        } while (currentNode != null);

        return locMap;
    }

    public static LinkedHashMap<API.PTileLocation, Boolean> aStarPath(Adapters.TerrainGrid terrain, int destinationRow, int destinationCol, int startingRow, int startingCol, Adapters.PTerrainAffinityMap myTerrainAffinities, Adapters.PTerrainAffinityMap infantryTerrainAffinities, Adapters.TerrainTypeMap ttMap, Adapters.UnitList aUnits, HashSet<API.PTileLocation> borderSet, int playerID, HashMap<Integer, API.PPlayer.EPlayerType> playerEnemies) {
        return aStarPath(terrain, destinationRow, destinationCol, startingRow, startingCol, myTerrainAffinities, infantryTerrainAffinities, ttMap, aUnits, borderSet, playerID, playerEnemies, WATER_COST, UNBRIDGEABLE_WATER_COST);
    }
}
