/*
 * Shared data types for the plugins: enums for controllers, map settings and unit specs, tile
 * locations ordered by row and then column, unit records that carry specs and a location, terrain
 * tiles and terrain types, player records, and scored shipyard and bridge holders. Units compare
 * by their location, so code that sorts or searches units (such as the UnitList searches) groups
 * units on the same tile together. isShipyard reads both a unit's spec set and the water flag of
 * the tile under it.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import com.tellevan.strategylibrary.WorldMap;

import java.util.ArrayList;
import java.util.HashSet;

public class API {

    public enum EController {
        AI1, AI2, HUMAN, MULTIPLAYER
    }

    public enum EMapTCs {
        FEW, NORMAL, MANY
    }

    public enum ESpecs {
        CARRIED_UNIT_CAN_BUILD,
        IS_FACTORY,
        IS_BRIDGE,
        IS_TC,
        IS_SPAWNER2,
        IS_SPAWNER4,
        IS_SPAWNER6,
        IS_INATTACKABLE,
        IS_OCCUPIABLE
    }

    /**
     * order takes no part in equals or hashCode, which come from PTileLocation, so two bridge
     * tiles on the same spot with different orders are equal.
     */
    public static class BridgeTile extends PTileLocation {

        public int order;

        public BridgeTile(int row, int column, int order) {
            super(row, column);
            this.order = order;
        }
    }

    public static class PTileLocation extends WorldMap.TileLocation implements Comparable<PTileLocation> {

        public PTileLocation(int row, int column) {
            super(row, column);
            this.row = row;
            this.column = column;
        }

        /**
         * Row decides first and column only breaks ties, so (2,9) sorts before (3,0); sorted unit
         * lists depend on this order.
         */
        @Override
        public int compareTo(PTileLocation o) {
            if (this.row > o.row) {
                return 1;
            } else if (this.row < o.row) {
                return -1;
            } else if (this.column > o.column) {
                return 1;
            } else if (this.column < o.column) {
                return -1;
            } else {
                return 0;
            }
        }

        @Override
        public boolean equals(Object obj) {
            // The instanceof test lets a BridgeTile equal a plain PTileLocation with the same row
            // and column.
            if (!(obj instanceof PTileLocation)) {
                return false;
            }
            PTileLocation o = (PTileLocation) obj;
            return (o.row == this.row && o.column == this.column);
        }

        @Override
        public int hashCode() {

            // Row 5, column 3 gives 5 + 3 * 1000 = 3005; the values stay distinct only while rows
            // are below 1000.
            return this.row + this.column * 1000;
        }

        @Override
        public String toString() {
            return "PTileLocation{" +
                    "row=" + row +
                    ", column=" + column +
                    '}';
        }
    }

    /**
     * Compares only by loc, so two different units on the same tile compare as 0; object identity
     * has to be checked separately with ==.
     */
    public static class UnitData implements Comparable<Object> {

        public int unitType, playerID, rangeWalk;
        public String unitName;
        public int unitSizeRow = 1;
        public int unitSizeCol = 1;
        public PTileLocation loc;
        public ArrayList<ESpecs> specs = new ArrayList<>();
        /**
         * A lazily filled copy of specs used by hashHasSpec for set lookups; it is not kept in
         * step with specs by addSpec.
         */
        public HashSet<ESpecs> specsHash = new HashSet<>();

        public ArrayList<PTerrainAffinity> terrainAff;

        public int getPlayerID() {

            return this.playerID;
        }

        // convenience method
        public boolean hasSpec(ESpecs... specs) {
            // True when any of the given specs appears in the list; a null list or a null argument
            // array gives false.
            if (this.specs != null) {
                for (ESpecs spec : this.specs) {
                    if (specs != null) {
                        for (ESpecs spec2 : specs) {
                            if (spec == spec2) {
                                return true;
                            }
                        }
                    }
                }
            }
            return false;
        }

        public boolean hashHasSpec(ESpecs spec) {
            if (specsHash != null && specs != null && spec != null) {
                // The set is filled from the list only while it is empty, so after the first call
                // that sees a non-empty list, specs added later are not seen here.
                if (specsHash.isEmpty()) {
                    specsHash.addAll(specs);
                }
                return specsHash.contains(spec);
            }
            return false;
        }


        // convenience method
        public void addSpec(ESpecs spec) {

            // Creates the list when it is null; specsHash is left untouched.
            if (this.specs == null) {
                this.specs = new ArrayList<ESpecs>();
            }

            this.specs.add(spec);
        }


        @Override
        public int compareTo(Object o) {
            // Makes a null argument throw NullPointerException before the type checks run.
            o.getClass();
            if (o instanceof UnitData) {
                return this.loc.compareTo(((UnitData) o).loc);
            } else if (o instanceof PTileLocation) {
                return this.loc.compareTo((PTileLocation)o);
            } else {
                throw new IllegalArgumentException("UnitData comparison is only defined for another UnitData and PTileLocation");
            }
        }
    }

    public static class PTerrainAffinity {
        public float movementModifier;
        public int terrainTypeID;

        public PTerrainAffinity(int terrainTypeID, float movementModifier) {
            this.terrainTypeID = terrainTypeID;
            this.movementModifier = movementModifier;
        }
    }

    public static class PPlayer {

        public int playerID;
        public EPlayerType playerType;

        public PPlayer(int playerID, EPlayerType playerType) {
            this.playerID = playerID;
            this.playerType = playerType;
        }

        public enum EPlayerType {
            ALLY, ENEMY, NEUTRAL
        }
    }

    public static class PlayerData {

        public int index = 0;
        public int team = 0;
        public boolean isPlayerNeutral;
        public EController controllerType;

        public PlayerData(int index, int team, boolean isPlayerNeutral, EController controllerType) {
            this.index = index;
            this.team = team;
            this.isPlayerNeutral = isPlayerNeutral;
            this.controllerType = controllerType;
        }
    }

    public static class Shipyard {

        public PTileLocation shipyardLocation;
        public float score;
    }

    public static class Bridge {

        public ArrayList<BridgeTile> bridgeTiles;
        public float score;
    }

    /**
     * useful for recording terrain types in map
     */
    public static class TerrainTile {

        /**
         * Stays false until TerrainGrid copies the flag from the matching TerrainType.
         */
        public boolean isWater;
        public int terrainTypeID;

        public TerrainTile(int terrainTypeID) {
            this.terrainTypeID = terrainTypeID;
        }

        public boolean isWater() {
            return isWater;
        }
    }

    public static boolean isShipyard(API.UnitData unitData, TerrainTile terrainTile) {
        // A shipyard is a factory unit that stands on a water tile.
        return unitData.hashHasSpec(ESpecs.IS_FACTORY) && terrainTile.isWater();
    }

    /**
     * useful for terrain data
     */
    public static class TerrainType {

        public int[] groupedTerrainTypes;
        public HashSet<Integer> groupedTerrainTypesHash;
        public boolean isWater;
        public int terrainTypeID;
        public String terrainTypeIdString;

        public TerrainType(boolean isWater, int terrainTypeID, String terrainTypeIdString, int[] groupedTerrainTypes) {
            this.isWater = isWater;
            this.terrainTypeID = terrainTypeID;
            this.terrainTypeIdString = terrainTypeIdString;
            this.groupedTerrainTypes = groupedTerrainTypes;

            groupedTerrainTypesHash = new HashSet<>();
            // A null grouped array leaves an empty set, so callers can test the set without a null
            // check.
            if (groupedTerrainTypes != null) {
                for (int terrainID : groupedTerrainTypes) {
                    groupedTerrainTypesHash.add(terrainID);
                }
            }
        }
    }

}
