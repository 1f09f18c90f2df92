/*
 * Helpers that work on plugin data: a unit list kept sorted by tile location (row, then column)
 * with binary searches over it, maps of unit types and terrain types keyed by ID, a terrain
 * affinity map that spreads movement modifiers to grouped terrain types, and a terrain grid that
 * stamps water flags onto its tiles. "Down" searches move left on equal locations and land on the
 * first unit of a tile; "Up" searches move right and land on the last. Units are compared by
 * location, and the same object is recognised only by ==. Every search assumes the list is sorted,
 * which insertSorted and insertSortedIfNotContains keep but plain add does not.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class Adapters {

    public static boolean isShipyard(API.UnitData unitData, API.TerrainTile terrainTile) {
        return unitData.hashHasSpec(API.ESpecs.IS_FACTORY) && terrainTile.isWater();
    }

    /**
     * Invariant: elements sorted by loc in PTileLocation order, with units that share a tile kept
     * next to each other.
     */
    public static class UnitList extends ArrayList<API.UnitData> {

        /**
         * Lower-bound search: smaller locations move l right, while equal but different objects
         * and larger locations move r left. It returns m at once only if a probe lands on this
         * same object (or -2 when rejectSameObject is set); otherwise returnCorrectTarget gives l,
         * the first index whose location is not less than the unit's. For locations
         * [(0,0),(1,2),(1,2),(3,0)] and a new unit at (1,2): m=1 is equal but different, so r=0;
         * m=0 is smaller, so l=1; the result is 1.
         */
        public int binaryIndexSearchDown(API.UnitData unitData, int leftLimit, int rightLimit, boolean returnCorrectTarget, boolean rejectSameObject) {
            int l = leftLimit;
            int r = rightLimit;
            int m;

            while (l <= r) {

                m = (l + r) >>> 1;

                API.UnitData elem = this.get(m);
                int compareResult = elem.compareTo(unitData);
                if (compareResult <= 0) {
                    if (compareResult < 0) {
                        l = m + 1;
                    } else if (unitData == elem) {
                        // Identical object & location
                        if (rejectSameObject) {
                            return -2;
                        }
                        return m;
                    } else {
                        // Ignore non-identical objects which have equal locations
                        r = m - 1;
                    }
                } else {
                    // Rightward shift
                    r = m - 1;
                }
            }

            if (returnCorrectTarget) {
                return l;
            }

            return -1;
        }

        public int binaryIndexSearchDown(API.UnitData unitData, boolean returnCorrectTarget, boolean rejectSameObject) {
            int start = 0;
            int end = this.size() - 1;
            return binaryIndexSearchDown(unitData, start, end, returnCorrectTarget, rejectSameObject);
        }

        /**
         * Lower-bound search by location alone; correctLoc is set to 0 when any probe sits on the
         * tile.
         */
        public int binaryIndexSearchDown(API.PTileLocation loc, int leftLimit, int rightLimit, boolean returnCorrectTarget, boolean rejectSameObject) {
            int l = leftLimit;
            int r = rightLimit;
            int correctLoc = -1;
            while (l <= r) {
                int mid = l + r >>> 1;
                if (this.get(mid).loc.equals(loc)) {
                    // We record this fact throughout the iteration, in the case some locations are stacked onto each other
                    correctLoc = 0;
                }
                // Both tests together mean "strictly less", so equal locations move r left and the
                // search settles on the first unit of the tile.
                if (this.get(mid).loc.compareTo(loc) <= 0 &&
                        this.get(mid).loc.compareTo(loc) != 0) {
                    l = mid + 1;
                } else {
                    // Equal locations also shift towards the left
                    r = mid - 1;
                }
            }
            // When the tile was hit, -2 is returned if rejecting, or else l, the index of its
            // first unit; a miss gives l only with returnCorrectTarget, otherwise -1.
            if (correctLoc == 0) {
                if (rejectSameObject) {
                    return -2;
                }
                return l;
            } else if (returnCorrectTarget) {
                return l;
            }
            return -1;
        }

        public int binaryIndexSearchDown(API.PTileLocation loc, boolean returnCorrectTarget, boolean rejectSameObject) {
            int start = 0;
            int end = this.size() - 1;
            return binaryIndexSearchDown(loc, start, end, returnCorrectTarget, rejectSameObject);
        }

        /**
         * Upper-bound search: larger locations move left, and equal-but-different or smaller ones
         * move right. A probe on this same object returns mid (or -2 when rejecting); otherwise
         * returnCorrectTarget gives r, the last index whose location is not greater than the
         * unit's, which is -1 when every element is larger or the list is empty.
         */
        public int binaryIndexSearchUp(API.UnitData urProduct, int leftLimit, int rightLimit, boolean returnCorrectTarget, boolean rejectSameObject) {
            int l = leftLimit;
            int r = rightLimit;
            while (l <= r) {
                int mid = l + r >>> 1;
                API.UnitData elem = this.get(mid);
                int compareResult = elem.compareTo(urProduct);
                // If larger than key, search left, else right
                if (compareResult > 0) {
                    // Leftward shift
                    r = mid - 1;
                } else if (compareResult == 0 && urProduct == elem) {
                    // Identical object & location!
                    if (rejectSameObject) {
                        return -2;
                    }
                    return mid;
                } else {
                    l = mid + 1;
                }
            }
            if (returnCorrectTarget) {
                return r;
                // If the return value is to be used as a checker and its finds no index, we return -1
            } else {
                return -1;
            }
        }

        public int binaryIndexSearchUp(API.UnitData urDepot, boolean returnCorrectTarget, boolean excludeIdenticals) {
            return binaryIndexSearchUp(urDepot, 0, this.size() - 1, returnCorrectTarget, excludeIdenticals);
        }

        /**
         * Upper-bound search by location; when the tile was hit, r is the index of its last unit.
         */
        public int binaryIndexSearchUp(API.PTileLocation loc, int leftLimit, int rightLimit, boolean returnCorrectTarget, boolean rejectIdenticalObjects) {
            int l = leftLimit;
            int r = rightLimit;
            int correctLoc = -1;
            while (l <= r) {
                int mid = l + r >>> 1;
                if (this.get(mid).loc.equals(loc)) {
                    // We record this fact throughout the iteration, in the case some locations are stacked onto each other
                    correctLoc = 0;
                }
                if (this.get(mid).loc.compareTo(loc) > 0) {
                    // Leftward shift
                    r = mid - 1;
                } else {
                    l = mid + 1;
                }
            }
            if (correctLoc == 0) {
                if (rejectIdenticalObjects) {
                    return -2;
                }
                return r;
            } else if (returnCorrectTarget) {
                return r;
            }

            return -1;
        }

        public int binaryIndexSearchUp(API.PTileLocation loc, boolean returnCorrectTarget, boolean rejectIdenticalObjects) {
            return binaryIndexSearchUp(loc, 0, this.size() - 1, returnCorrectTarget, rejectIdenticalObjects);
        }

        /**
         * Returns the element only when a probe lands on this same object, else null; another unit
         * on the same tile is never returned.
         */
        public API.UnitData binarySearchDown(API.UnitData unitData, int leftLimit, int rightLimit) {
            int l = leftLimit;
            int r = rightLimit;
            API.UnitData foundUnit = null;
            while (l <= r) {
                int mid = l + r >>> 1;
                API.UnitData elem = this.get(mid);
                int compareResult = elem.compareTo(unitData);
                if (compareResult < 0) {
                    l = mid + 1;
                } else if (compareResult == 0 && unitData == elem) {
                    foundUnit = elem;
                    break;
                } else {
                    // Ignore non-identical objects which have equal locations
                    r = mid - 1;
                }
            }
            return foundUnit;
        }

        public API.UnitData binarySearchDown(API.UnitData unitData) {
            int start = 0;
            int end = this.size() - 1;
            return binarySearchDown(unitData, start, end);
        }

        /**
         * Returns the first unit on the tile (index l after the lower-bound loop) when any probe
         * matched the tile, else null.
         */
        public API.UnitData binarySearchDown(API.PTileLocation loc, int leftLimit, int rightLimit) {
            int l = leftLimit;
            int r = rightLimit;
            API.UnitData foundUnit = null;
            boolean shouldBreak = false;
            while (l <= r) {
                int mid = l + r >>> 1;
                if (this.get(mid).loc.equals(loc)) {
                    // We record this fact throughout the iteration, in the case some locations are stacked onto each other
                    shouldBreak = true;
                }

                if (this.get(mid).loc.compareTo(loc) <= 0 &&
                        this.get(mid).loc.compareTo(loc) != 0) {
                    l = mid + 1;
                } else {
                    // Equal locations also shift towards the left
                    r = mid - 1;
                }
            }
            if (shouldBreak) {
                foundUnit = this.get(l);
            }
            return foundUnit;
        }

        public API.UnitData binarySearchDown(API.PTileLocation loc) {
            int start = 0;
            int end = this.size() - 1;
            return binarySearchDown(loc, start, end);
        }

        /**
         * Mirror of binarySearchDown for units: a result only when a probe meets this same object,
         * else null.
         */
        public API.UnitData binarySearchUp(API.UnitData unitData, int leftLimit, int rightLimit) {
            int l = leftLimit;
            int r = rightLimit;
            API.UnitData foundUnit = null;
            while (l <= r) {
                int mid = l + r >>> 1;
                API.UnitData elem = this.get(mid);
                // If larger than key, search left, else right
                int compareResult = elem.compareTo(unitData);
                if (compareResult > 0) {
                    // Leftward shift
                    r = mid - 1;
                } else if (compareResult == 0 && unitData == elem) {
                    // Identical object & location!
                    foundUnit = elem;
                    break;
                } else {
                    l = mid + 1;
                }
            }
            return foundUnit;
        }

        public API.UnitData binarySearchUp(API.UnitData unitData) {
            int start = 0;
            int end = this.size() - 1;
            return binarySearchUp(unitData, start, end);
        }

        /**
         * Returns the last unit on the tile (index r after the upper-bound loop) when any probe
         * matched, else null.
         */
        public API.UnitData binarySearchUp(API.PTileLocation loc, int leftLimit, int rightLimit) {
            int l = leftLimit;
            int r = rightLimit;
            API.UnitData foundUnit = null;
            boolean shouldBreak = false;
            while (l <= r) {
                int mid = l + r >>> 1;
                if (this.get(mid).loc.equals(loc)) {
                    // We record this fact throughout the iteration, in the case some locations are stacked onto each other
                    shouldBreak = true;
                }
                if (this.get(mid).loc.compareTo(loc) > 0) {
                    // Leftward shift
                    r = mid - 1;
                } else {
                    l = mid + 1;
                }
            }
            if (shouldBreak) {
                foundUnit = this.get(r);
            }

            return foundUnit;
        }

        public API.UnitData binarySearchUp(API.PTileLocation loc) {
            return binarySearchUp(loc, 0, this.size() - 1);
        }

        public void insertAllSorted(Collection<API.UnitData> unitList) {
            // Each insert is a binary search plus an ArrayList shift, so the list stays sorted
            // after every step.
            for (API.UnitData unitData : unitList) {
                insertSorted(unitData);
            }
        }

        public void insertSorted(API.UnitData unitData) {
            // Inserts after the last unit whose location is not greater, so units on one tile keep
            // insertion order; with locations [(0,0),(1,2),(1,2),(3,0)] a new (1,2) unit gets r=2
            // and goes in at 3, and an empty list gives -1 + 1 = 0. If a probe lands on this same
            // object, its index is used and the unit is added again right after it.
            int index = binaryIndexSearchUp(unitData, true, false) + 1;
            add(index, unitData);
        }

        /**
         * Index of this same object, found by scanning the units on its tile, or -1.
         */
        private int identityIndex(API.UnitData unitData) {
            // Starts at the first unit of the tile (returnCorrectTarget with no rejection always
            // gives l, never -1 or -2) and compares each unit on that tile by reference.
            int i = binaryIndexSearchDown(unitData.loc, true, false);
            for (; i < size() && get(i).loc.equals(unitData.loc); i++) {
                if (get(i) == unitData) {
                    return i;
                }
            }
            return -1;
        }

        public void insertSortedIfNotContains(API.UnitData unitData) {
            int start = 0;
            int end = this.size() - 1;
            int size = this.size();
            // A unit already in the list by reference yields -2 and nothing is inserted; otherwise
            // the lower bound of its location is found.
            int findIndex = identityIndex(unitData) != -1 ? -2 : binaryIndexSearchDown(unitData, start, end, true, true);
            if (findIndex != -2) {
                // The upper-bound search runs only from that lower bound to the end; when the
                // lower bound is past the end the loop does not run and r = size - 1, so the unit
                // is appended.
                findIndex = binaryIndexSearchUp(unitData, findIndex, end, true, true);
                if (findIndex != -2) {
                    // The search returns the last index not greater than the unit; insert right after it
                    add(findIndex + 1, unitData);
                }
            }
        }

        /**
         * Calls whose argument's static type is neither UnitData nor PTileLocation resolve to this
         * overload and always get false.
         */
        @Override
        public boolean contains(Object o) {
            return false;
        }

        /**
         * True only when this same object is in the list; a different unit on the same tile does
         * not count.
         */
        public boolean contains(API.UnitData pTileLocation) {

            int start = 0;
            int end = this.size() - 1;

            int findIndex = binaryIndexSearchDown(pTileLocation, start, end, true, true);
            if (findIndex == -2 || identityIndex(pTileLocation) != -1) {
                return true;
            }

            API.UnitData foundUnit = binarySearchUp(pTileLocation, findIndex, end);
            return foundUnit != null;
        }

        /**
         * True when any unit stands on the tile: the lower-bound search returns -2 as soon as a
         * probe matches it, and the upper-bound search from that point covers the rest.
         */
        public boolean contains(API.PTileLocation pTileLocation) {

            int start = 0;
            int end = this.size() - 1;

            int findIndex = binaryIndexSearchDown(pTileLocation, start, end, true, true);
            if (findIndex == -2) {
                return true;
            }

            API.UnitData foundUnit = binarySearchUp(pTileLocation, findIndex, end);
            return foundUnit != null;
        }

        /**
         * As with contains(Object), only arguments typed as UnitData or PTileLocation reach the
         * searching overloads; others get -1.
         */
        @Override
        public int indexOf(Object o) {
            return -1;
        }

        /**
         * Scans the units on the object's tile, then tries the rightward identity search, and
         * gives -1 when neither meets this object.
         */
        public int indexOf(API.UnitData tileLocation) {
            int end = this.size() - 1;
            int resultIndexLeftmostSearch;
            // Find leftmost index available
            resultIndexLeftmostSearch = identityIndex(tileLocation);
            if (resultIndexLeftmostSearch != -1) {
                return resultIndexLeftmostSearch;
            }
            // Find rightmost index available
            int resultIndexRightmostSearch = binaryIndexSearchUp(tileLocation, 0, end, false, false);
            if (resultIndexRightmostSearch != -1) {
                return resultIndexRightmostSearch;
            }
            return -1;
        }

        /**
         * The lower-bound search without returnCorrectTarget gives the index of the first unit on
         * the tile or -1; the upper-bound fallback would give the last unit's index.
         */
        public int indexOf(API.PTileLocation tileLocation) {
            int start = 0;
            int end = this.size() - 1;
            int resultIndexLeftmostSearch;
            // Find leftmost index available
            resultIndexLeftmostSearch = binaryIndexSearchDown(tileLocation, start, end, false, false);
            if (resultIndexLeftmostSearch != -1) {
                return resultIndexLeftmostSearch;
            }
            // Find rightmost index available
            int resultIndexRightmostSearch = binaryIndexSearchUp(tileLocation, 0, end, false, false);
            if (resultIndexRightmostSearch != -1) {
                return resultIndexRightmostSearch;
            }
            return -1;
        }

        /**
         * With locations [(0,0),(1,2),(1,2),(3,0)] and tile (1,2), the lower bound is 1 and the
         * scan collects indices 1 and 2, stopping at (3,0); an empty list or an empty tile gives
         * an empty result.
         */
        public ArrayList<API.UnitData> findAllInTile(API.PTileLocation pTileLocation) {
            ArrayList<API.UnitData> units = new ArrayList<>();

            int start = 0;
            int end = this.size() - 1;
            int listSize = this.size();

            int findLeftmostIndex = binaryIndexSearchDown(pTileLocation, start, end, true, false);
            if (findLeftmostIndex > -1) {
                for (int i = findLeftmostIndex; i < listSize; i++) {
                    API.UnitData unitData1 = this.get(i);
                    if (unitData1.loc.equals(pTileLocation)) {
                        units.add(unitData1);
                    } else {
                        break;
                    }
                }
            }
            return units;
        }

    }

    public static class UnitMap {

        public HashMap<Integer, API.UnitData> unitDataMap = new HashMap<>();

        public UnitMap(ArrayList<API.UnitData> extData) {
            for (API.UnitData unitData : extData) {
                // The first unit seen for each unitType is kept; later ones with the same type are
                // ignored.
                if (!unitDataMap.containsKey(unitData.unitType)) {
                    this.unitDataMap.put(unitData.unitType, unitData);
                }
            }
        }
    }

    public static class TerrainTypeMap {

        public HashMap<Integer, API.TerrainType> terrainTypes = new HashMap<>();

        public TerrainTypeMap(ArrayList<API.TerrainType> extData) {
            for (API.TerrainType terrainType : extData) {
                // The first terrain type seen for each ID is kept; later duplicates are ignored.
                if (!terrainTypes.containsKey(terrainType.terrainTypeID)) {
                    this.terrainTypes.put(terrainType.terrainTypeID, terrainType);
                }
            }
        }
    }

    public static class PTerrainAffinityMap {

        public HashMap<Integer, Float> terrainAffinities = new HashMap<>();

        // use the TerrainTypeMap to add terrain Types
        public PTerrainAffinityMap(ArrayList<API.PTerrainAffinity> terrainAffinities, TerrainTypeMap terrainTypeMap) {
            // A direct affinity is stored only if its ID is not present yet, but the grouped pass
            // below overwrites entries. Example: affinities (1, 0.5) then (2, 0.8), with type 1
            // grouping {7}: after the first pass {1:0.5, 7:0.5}; after the second, type 1 still
            // has an affinity, so 7 is rewritten to 0.8.
            for (API.PTerrainAffinity terrainAff : terrainAffinities) {
                // Add affinity of [id, moveModifier] pair in-place
                if (!this.terrainAffinities.containsKey(terrainAff.terrainTypeID)) {
                    this.terrainAffinities.put(terrainAff.terrainTypeID, terrainAff.movementModifier);
                }

                // Also add the grouped terrains of every terrain type that already has an affinity
                for (API.TerrainType terrainType : terrainTypeMap.terrainTypes.values()) {
                    // If the terrain type's ID is in the affinities
                    if (this.terrainAffinities.containsKey(terrainType.terrainTypeID) &&
                            // And has a groupedTerrain list
                            terrainType.groupedTerrainTypesHash != null &&
                            !terrainType.groupedTerrainTypesHash.isEmpty()) {

                        for (int groupedTypeID : terrainType.groupedTerrainTypesHash) {
                            // Uses the modifier of the affinity currently being processed, not the
                            // one stored for terrainType.
                            this.terrainAffinities.put(groupedTypeID, terrainAff.movementModifier);
                        }
                    }
                }
            }
        }

        public boolean containsID(int terrainID) {
            return terrainAffinities.containsKey(terrainID);
        }

        public float getMovementModifier(int terrainID) {
            Float temp = terrainAffinities.get(terrainID);
            if (temp != null) {
                return temp;
            } else {
                // -1 means the terrain ID has no affinity; containsID answers the same question
                // directly.
                return -1;
            }
        }

    }

    /**
     * kind of a 2d array of tiles
     */
    public static class TerrainGrid {

        public API.TerrainTile[][] terrainTiles;
        public int rowCount, colCount;

        public TerrainGrid(API.TerrainTile[][] terrainTiles, TerrainTypeMap terrainTypeMap) {
            // Keeps the given array and writes each tile's isWater in place from its type; tiles
            // whose ID is missing from the type map keep their current flag.
            this.terrainTiles = terrainTiles;
            this.rowCount = terrainTiles.length;
            // Column count comes from the first row, so the grid must have at least one row and is
            // treated as rectangular.
            colCount = terrainTiles[0].length;
            for (API.TerrainTile[] row : terrainTiles) {
                for (API.TerrainTile col : row) {
                    if (terrainTypeMap.terrainTypes.containsKey(col.terrainTypeID)) {
                        col.isWater = terrainTypeMap.terrainTypes.get(col.terrainTypeID).isWater;
                    }
                }
            }
        }
    }
}
