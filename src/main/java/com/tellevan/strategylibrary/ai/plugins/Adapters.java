package com.tellevan.strategylibrary.ai.plugins;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Groups the adapter types the AI plugins use: a sorted unit list, lookup maps built from terrain
 * and affinity lists, and a grid that copies water flags onto its tiles.
 */
public class Adapters {
    /**
     * Membership here is by identity. A UnitData search succeeds only when a probe lands on the
     * very same object, not on one that merely compares equal.
     */
    public static class UnitList extends ArrayList<API.UnitData> {
        //ASSUMPTIONS:
        //1)The ordering of the ArrayList is determined, in descending order, by the loc's of the UnitData objects in the list
        //2)There are no duplicate UnitData objects in the list, regardless of whether or not there are duplicate contents
        //All underlying specifications are based on this implementation


        //INDEX/INSERTION BINARY SEARCHES
        //UnitData binary searches check UnitData objects. PTileLocation binary searches check UnitData.loc parameters
        //If the target object does not appear exactly once in the range between indices l and h:
            //Insert specifies the index to insert at if the object cannot be found
            //If insert is true, the index returned will be located exactly where the insertion should take place
        //If the target object appears exactly once:
            //If matchReject is true, return -2
            //Otherwise, return the index
        //If the target object appears more than once:
            //If matchReject is true, return -2
            //Otherwise, the index returned is implementation-specific as long as it is in a valid range (>= l if searching down ; <= h if searching up)
        //Return the index (positive numbers and zero from l to h) or -2 for success
        //If insert is false and the object cannot be found, return -1

        //Finds the exact index of a target UnitData object, or determines where to insert it if it doesn't exist
        //Starting from the top of the list and searching towards the end, between indices l and h
        //By default, h = size - 1
        //Returns the appropriate index
        //NOTE: this binary search is NOT optimized for searching for a PTileLocation!
        public int binaryIndexSearchDown(API.UnitData target, int l, int h, boolean insert, boolean matchReject) {
            // The loop ends with l at the first index whose item does not compare below target.
            // That index is the insertion point returned when insert is true. An empty range (l =
            // 0, h = -1) returns 0 or -1 without calling get.
            while(l <= h) {
                // The unsigned shift halves the sum correctly even when l + h overflows int.
                int mid = (l + h) >>> 1;
                API.UnitData item = get(mid);
                int compare = item.compareTo(target);
                //The compared object appears earlier in the list, so skip to the lower part of the searchable list
                if(compare > 0) {
                    h = mid - 1;
                }
                //The compared object appears later in the list, so skip to the higher part of the searchable list
                else if(compare < 0) {
                    l = mid + 1;
                }
                else {
                    if(target == item) {
                        return matchReject ? -2 : mid;
                    }
                    //Same position in the ordering but a different object
                    else {
                        // Heading left through a run of equal-comparing items means the object is
                        // only found if a later probe lands on it. The up searches cover the run
                        // from the other side.
                        h = mid - 1;
                    }
                }
            }
            return insert ? l : -1;
        }
        public int binaryIndexSearchDown(API.UnitData target, boolean insert, boolean matchReject) {
            return binaryIndexSearchDown(target, 0, size() - 1, insert, matchReject);
        }
        public int binaryIndexSearchDown(API.PTileLocation target, int l, int h, boolean insert, boolean matchReject) {
            // match records whether any probe hit an equal loc. Equal locs send the search left,
            // so l ends on the first unit at that tile. With locs ordered A, B, B, B, C and target
            // B, the result is 1.
            boolean match = false;
            while(l <= h) {
                int mid = (l + h) >>> 1;
                API.UnitData item = get(mid);
                if(item.loc.equals(target)) {
                    match = true;
                }
                int compare = item.loc.compareTo(target);
                //The compared object appears earlier in the list, so skip to the lower part of the searchable list
                if(compare > 0) {
                    h = mid - 1;
                }
                //The compared object appears later in the list, so skip to the higher part of the searchable list
                else if(compare < 0) {
                    l = mid + 1;
                }
                else {
                    h = mid - 1;
                }
            }
            if(match) {
                return matchReject ? -2 : l;
            }
            return insert ? l : -1;
        }
        public int binaryIndexSearchDown(API.PTileLocation target, boolean insert, boolean matchReject) {
            return binaryIndexSearchDown(target, 0, size() - 1, insert, matchReject);
        }

        //Finds the exact index of a target UnitData object, or determines where to insert it if it doesn't exist
        //Starting from the end of the list and searching towards the beginning, between indices l and h
        //By default, h = size - 1
        //Returns the appropriate index
        //NOTE: this binary search is NOT optimized for searching for a PTileLocation!
        public int binaryIndexSearchUp(API.UnitData target, int l, int h, boolean insert, boolean matchReject) {
            while(l <= h) {
                int mid = (l + h) >>> 1;
                API.UnitData item = get(mid);
                int compare = item.compareTo(target);
                //The compared object appears earlier in the list, so skip to the lower part of the searchable list
                if(compare > 0) {
                    h = mid - 1;
                }
                //The compared object appears later in the list, so skip to the higher part of the searchable list
                else if(compare < 0) {
                    l = mid + 1;
                }
                else {
                    if(target == item) {
                        return matchReject ? -2 : mid;
                    }
                    //Same position in the ordering but a different object
                    else {
                        l = mid + 1;
                    }
                }
            }
            // h ends at the last index whose item does not compare above target, so the returned
            // index is the slot before the insertion point, and insertSorted adds 1. If the items
            // compare -1, 0, 0, 1 against target, the result is 2 and the insert goes at 3.
            return insert ? h : -1;
        }
        public int binaryIndexSearchUp(API.UnitData target, boolean insert, boolean matchReject) {
            return binaryIndexSearchUp(target, 0, size() - 1, insert, matchReject);
        }
        public int binaryIndexSearchUp(API.PTileLocation target, int l, int h, boolean insert, boolean matchReject) {
            // This mirrors the down search: equal locs send it right, so h ends on the last unit
            // at that tile. For A, B, B, B, C and target B, the result is 3.
            boolean match = false;
            while(l <= h) {
                int mid = (l + h) >>> 1;
                API.UnitData item = get(mid);
                if(item.loc.equals(target)) {
                    match = true;
                }
                int compare = item.loc.compareTo(target);
                //The compared object appears earlier in the list, so skip to the lower part of the searchable list
                if(compare > 0) {
                    h = mid - 1;
                }
                //The compared object appears later in the list, so skip to the higher part of the searchable list
                else if(compare < 0) {
                    l = mid + 1;
                }
                else {
                    l = mid + 1;
                }
            }
            if(match) {
                return matchReject ? -2 : h;
            }
            return insert ? h : -1;
        }
        public int binaryIndexSearchUp(API.PTileLocation target, boolean insert, boolean matchReject) {
            return binaryIndexSearchUp(target, 0, size() - 1, insert, matchReject);
        }

        //BASIC BINARY SEARCHES
        //UnitData binary searches check UnitData objects. PTileLocation binary searches check UnitData.loc parameters
        //Searches for the exact UnitData value passed in through a binary searching technique
        //If it cannot be found, null is returned automatically
        //Every search has a set starting point
        //The second overload sets the ending point to size - 1. This allows for search criteria to be maintained, while only searching part of the list

        //Basic binary search that iterates down the list
        //NOTE: this binary search is NOT optimized for searching for a PTileLocation!
        public API.UnitData binarySearchDown(API.UnitData target, int l, int h) {
            while(l <= h) {
                int mid = (l + h) >>> 1;
                API.UnitData item = get(mid);
                int compare = item.compareTo(target);
                //The compared object appears earlier in the list, so skip to the lower part of the searchable list
                if(compare > 0) {
                    h = mid - 1;
                }
                //The compared object appears later in the list, so skip to the higher part of the searchable list
                else if(compare < 0) {
                    l = mid + 1;
                }
                else {
                    if(target == item) {
                        return item;
                    }
                    //Same position in the ordering but a different object
                    else {
                        h = mid - 1;
                    }
                }
            }
            return null;
        }
        public API.UnitData binarySearchDown(API.UnitData target) {
            return binarySearchDown(target, 0, size() - 1);
        }
        public API.UnitData binarySearchDown(API.PTileLocation target, int l, int h) {
            boolean match = false;
            while(l <= h) {
                int mid = (l + h) >>> 1;
                API.UnitData item = get(mid);
                if(item.loc.equals(target)) {
                    match = true;
                }
                int compare = item.loc.compareTo(target);
                //The compared object appears earlier in the list, so skip to the lower part of the searchable list
                if(compare > 0) {
                    h = mid - 1;
                }
                //The compared object appears later in the list, so skip to the higher part of the searchable list
                else if(compare < 0) {
                    l = mid + 1;
                }
                else {
                    h = mid - 1;
                }
            }
            // When match is set, l is the first of possibly several units on the tile, and that
            // one is returned.
            return match ? get(l) : null;
        }
        public API.UnitData binarySearchDown(API.PTileLocation target) {
            return binarySearchDown(target, 0, size() - 1);
        }

        //Basic binary search that iterates up the list
        //NOTE: this binary search is NOT optimized for searching for a PTileLocation!
        public API.UnitData binarySearchUp(API.UnitData target, int l, int h) {
            while(l <= h) {
                int mid = (l + h) >>> 1;
                API.UnitData item = get(mid);
                int compare = item.compareTo(target);
                //The compared object appears earlier in the list, so skip to the lower part of the searchable list
                if(compare > 0) {
                    h = mid - 1;
                }
                //The compared object appears later in the list, so skip to the higher part of the searchable list
                else if(compare < 0) {
                    l = mid + 1;
                }
                else {
                    if(target == item) {
                        return item;
                    }
                    //Same position in the ordering but a different object
                    else {
                        l = mid + 1;
                    }
                }
            }
            return null;
        }
        public API.UnitData binarySearchUp(API.UnitData target) {
            return binarySearchUp(target, 0, size() - 1);
        }
        public API.UnitData binarySearchUp(API.PTileLocation target, int l, int h) {
            boolean match = false;
            while(l <= h) {
                int mid = (l + h) >>> 1;
                API.UnitData item = get(mid);
                if(item.loc.equals(target)) {
                    match = true;
                }
                int compare = item.loc.compareTo(target);
                //The compared object appears earlier in the list, so skip to the lower part of the searchable list
                if(compare > 0) {
                    h = mid - 1;
                }
                //The compared object appears later in the list, so skip to the higher part of the searchable list
                else if(compare < 0) {
                    l = mid + 1;
                }
                else {
                    l = mid + 1;
                }
            }
            // When match is set, h is the last unit on the tile.
            return match ? get(h) : null;
        }
        public API.UnitData binarySearchUp(API.PTileLocation target) {
            return binarySearchUp(target, 0, size() - 1);
        }

        //ACTION METHODS
        //Unlike the inherited add(), contains() and indexOf() methods, these methods specifically utilize the binary searches above for sorted insertion and other specialized functions

        //Inserts the value into the list at an index specified by binary search
        public void insertSorted(API.UnitData val) {
            // Inserting after every entry that compares equal keeps equal entries in insertion
            // order.
            add(binaryIndexSearchUp(val, true, false) + 1, val);
        }

        //Inserts the value into the list at an index specified by binary search, provided it is not already present
        //The value is considered to be present if the specified binary search doesn't return matchReject
        public void insertSortedIfNotContains(API.UnitData val) {
            int lh = size() - 1;
            // Each search only detects the same object when one of its probes lands on it. So the
            // run of equal entries is probed from the left first, then, starting at downIndex,
            // from the right.
            int downIndex = binaryIndexSearchDown(val, 0, lh, true, true);
            if(downIndex == -2) return;
            int upIndex = binaryIndexSearchUp(val, downIndex, lh, true, true);
            if(upIndex == -2) return;
            add(upIndex + 1, val);
        }

        //Specifies whether the list contains a UnitData equivalent to the passed in object
        //The value is considered to be present if the specified binary search doesn't return matchReject
        public boolean contains(API.UnitData val) {
            int lh = size() - 1;
            // Only this exact object counts as present; an equal but distinct UnitData is never
            // reported as contained.
            int downIndex = binaryIndexSearchDown(val, 0, lh, true, true);
            if(downIndex == -2) return true;
            return binarySearchUp(val, downIndex, lh) != null;
        }
        @Override
        public boolean contains(Object val) {
            //Untyped lookups are not supported; use the typed overloads
            return false;
        }
        public boolean contains(API.PTileLocation val) {
            int lh = size() - 1;
            // Here any probe whose loc equals val counts, so this tells whether some unit stands
            // on that tile.
            int downIndex = binaryIndexSearchDown(val, 0, lh, true, true);
            if(downIndex == -2) return true;
            return binarySearchUp(val, downIndex, lh) != null;
        }

        //Specifies the index of the first occurrence of a given UnitData equivalent to the passed in object
        //It is considered to be present if the specified binary search doesn't return either of the match/reject indexes
        public int indexOf(API.UnitData val) {
            int lh = size() - 1;
            // Both passes run with insert false, so -1 from both means neither probed the object.
            // When the down pass finds it, its index wins.
            int downIndex = binaryIndexSearchDown(val, 0, lh, false, false);
            if(downIndex != -1) return downIndex;
            int upIndex = binaryIndexSearchUp(val, 0, lh, false, false);
            return upIndex != -1 ? upIndex : -1;
        }
        @Override
        public int indexOf(Object val) {
            // The untyped override always returns -1; only the typed overloads search.
            return -1;
        }
        public int indexOf(API.PTileLocation val) {
            int lh = size() - 1;
            int downIndex = binaryIndexSearchDown(val, 0, lh, false, false);
            if(downIndex != -1) return downIndex;
            int upIndex = binaryIndexSearchUp(val, 0, lh, false, false);
            return upIndex != -1 ? upIndex : -1;
        }

        //Finds all UnitData objects that are located in the given location
        public ArrayList<API.UnitData> findAllInTile(API.PTileLocation loc) {
            ArrayList<API.UnitData> output = new ArrayList<>();
            int lh = size() - 1;
            int h = size();
            // With insert true the start index is never negative, but it can equal size(), and
            // then the loop adds nothing. The loop stops at the first unit on another tile, so
            // units of one tile must sit next to each other.
            int startingIndex = binaryIndexSearchDown(loc, 0, lh, true, false);
            if(startingIndex > -1) {
                for(int index = startingIndex; index < h; index++) {
                    API.UnitData temp = get(index);
                    if(!temp.loc.equals(loc)) {
                        break;
                    }
                    output.add(temp);
                }
            }
            return output;
        }
    }

    public static class TerrainTypeMap {
        public HashMap<Integer, API.TerrainType> terrainTypes;

        public TerrainTypeMap(ArrayList<API.TerrainType> terrainList) {
            super();
            terrainTypes = new HashMap<>();

            for (API.TerrainType tt : terrainList) {
                //The first entry for an ID wins
                if (!terrainTypes.containsKey(tt.terrainTypeID))
                    terrainTypes.put(tt.terrainTypeID, tt);
            }
        }
    }

    public static class TerrainGrid {
        public API.TerrainTile[][] terrainTiles;

        public TerrainGrid(API.TerrainTile[][] terrain, TerrainTypeMap tMap) {
            super();
            // The array is kept by reference and the loop writes isWater into its tiles, so the
            // caller's tiles change too.
            terrainTiles = terrain;
            // Rows are walked by their own lengths. Tiles whose type ID is absent from tMap keep
            // their current isWater.
            final int grCnt = terrainTiles.length;
            for (int gr = 0; gr < grCnt; gr++) {
                for (API.TerrainTile tt : terrainTiles[gr]) {
                    if (tMap.terrainTypes.containsKey(tt.terrainTypeID))
                        tt.isWater = tMap.terrainTypes.get(tt.terrainTypeID).isWater;
                }
            }
        }
    }

    public static class PTerrainAffinityMap {
        public HashMap<Integer, Float> terrainAffinities;

        public PTerrainAffinityMap(ArrayList<API.PTerrainAffinity> tAffs) {
            super();
            terrainAffinities = new HashMap<>();

            for (API.PTerrainAffinity ta : tAffs) {
                //The first entry for an ID wins
                if (!terrainAffinities.containsKey(ta.terrainTypeID))
                    terrainAffinities.put(ta.terrainTypeID, ta.movementModifier);
            }
        }

        /**
         * An ID counts if it has its own affinity, or if some terrain type with an affinity lists
         * it in groupedTerrainTypesHash.
         */
        public boolean containsID(int terrainTypeID, TerrainTypeMap tMap) {
             if (terrainAffinities.containsKey(terrainTypeID))
                 return true;

            for (API.TerrainType tt : tMap.terrainTypes.values()) {
                if (terrainAffinities.containsKey(tt.terrainTypeID)
                        && tt.groupedTerrainTypesHash.contains(terrainTypeID))
                        return true;
            }

            return false;
        }

        /**
         * -1 is the "no affinity" sentinel. Pathfinder turns it into a cost of 1 / -1 = -1 and
         * treats that as impassable.
         */
        public float getMovementModifier(int terrainTypeID, TerrainTypeMap tMap) {
            if (terrainAffinities.containsKey(terrainTypeID))
                return terrainAffinities.get(terrainTypeID);
            else {
                // HashMap iteration order is unspecified. If several affinity-bearing groups list
                // the ID, which group's modifier comes back is not fixed.
                for (API.TerrainType tt : tMap.terrainTypes.values()) {
                    if (terrainAffinities.containsKey(tt.terrainTypeID)
                            && tt.groupedTerrainTypesHash.contains(terrainTypeID))
                        return terrainAffinities.get(tt.terrainTypeID);
                }
            }
            //No affinity for this terrain type, directly or through a group
            return -1;
        }
    }

    /**
     * Both the IS_FACTORY spec and a water tile are required; either alone gives false.
     */
    public static boolean isShipyard(API.UnitData unit, API.TerrainTile tile) {
        return unit.hasSpec(API.ESpecs.IS_FACTORY) && tile.isWater();
    }
}
