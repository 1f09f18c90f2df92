package com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The searches below require the list to be sorted by UnitData.compareTo. The location searches
 * also need that order to agree with loc.compareTo, so units on the same tile sit next to each
 * other. Plain add calls do not keep this order; insertSorted does.
 */
public class UnitList extends ArrayList<API.UnitData> {
    /**
     * @return -2 if found and exitEarlyIfFound, -1 if not found and no insertion point is wanted
     */
    public int binaryIndexSearchDown(API.UnitData key, int fromIndex, int toIndex, boolean returnInsertionPoint,
                                     boolean exitEarlyIfFound) {
        // Looks for this exact instance. An element that compares equal but is a different object
        // sends the search down, so on a miss low ends at the first element comparing equal or
        // greater. Example: [1, 2, 2, 3] searched with a new 2 gives 1.
        int low = fromIndex;
        int high = toIndex;

        //this hinges on the assumption that the List has been sorted
        while (low <= high) {
            // The unsigned shift keeps the midpoint correct even if low + high overflows int.
            int mid = (low + high) >>> 1;
            API.UnitData midVal = get(mid);
            // A match needs identity, not just a zero compare: another instance with the same sort
            // key does not count as found.
            int cmp = midVal.compareTo(key);

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp == 0 && key == midVal) {
                if (exitEarlyIfFound) {
                    return -2;
                }
                return mid;
            } else {
                high = mid - 1;
            }
        }

        return returnInsertionPoint ? low : -1;
    }

    /**
     * @return -2 if found and exitEarlyIfFound, -1 if not found and no insertion point is wanted
     */
    public int binaryIndexSearchDown(API.UnitData key, boolean returnInsertionPoint, boolean exitEarlyIfFound) {
        // An empty list gives the range 0..-1, so the loop never runs and the result is 0 or -1.
        return binaryIndexSearchDown(key, 0, size() - 1, returnInsertionPoint, exitEarlyIfFound);
    }

    /**
     * @return -2 if found and exitEarlyIfFound, -1 if not found and no insertion point is wanted
     */
    public int binaryIndexSearchDown(API.PTileLocation key, int fromIndex, int toIndex, boolean returnInsertionPoint,
                                     boolean exitEarlyIfFound) {
        int low = fromIndex;
        int high = toIndex;
        boolean exists = false;

        //this hinges on the assumption that the List has been sorted
        while (low <= high) {
            int mid = (low + high) >>> 1;
            API.UnitData midVal = get(mid);
            // Any probe that lands on the key's tile marks the tile present, but the loop keeps
            // going. It ends with low at the first unit whose loc is not less than key. Example:
            // locs [(0,0), (1,2), (1,2), (3,0)] with key (1,2) give 1.
            if (midVal.loc.equals(key)) {
                exists = true;
            }
            int cmp = midVal.loc.compareTo(key);

            if (cmp < 0) {
                low = mid + 1;
            } else {
                //same or greater; keep going down
                high = mid - 1;
            }
        }

        if (exists) {
            if (exitEarlyIfFound) {
                return -2;
            }
            return low;
        }

        return returnInsertionPoint ? low : -1;
    }

    /**
     * @return -2 if found and exitEarlyIfFound, -1 if not found and no insertion point is wanted
     */
    public int binaryIndexSearchDown(API.PTileLocation key, boolean returnInsertionPoint, boolean exitEarlyIfFound) {
        return binaryIndexSearchDown(key, 0, size() - 1, returnInsertionPoint, exitEarlyIfFound);
    }

    /**
     * @return -2 if found and exitEarlyIfFound, -1 if not found and no insertion point is wanted
     */
    public int binaryIndexSearchUp(API.UnitData key, int fromIndex, int toIndex, boolean returnInsertionPoint,
                                   boolean exitEarlyIfFound) {
        // Mirror of the downward search: an equal, non-identical element sends it up. High ends at
        // the last element comparing equal or less, or at fromIndex - 1 if the key is smaller than
        // all of them. That -1 is the same value as not-found.
        int low = fromIndex;
        int high = toIndex;

        //this hinges on the assumption that the List has been sorted
        while (low <= high) {
            int mid = (low + high) >>> 1;
            API.UnitData midVal = get(mid);
            int cmp = midVal.compareTo(key);

            if (cmp > 0) {
                high = mid - 1;
            } else if (cmp == 0 && key == midVal) {
                if (exitEarlyIfFound) {
                    return -2;
                }
                return mid;
            } else {
                low = mid + 1;
            }
        }

        return returnInsertionPoint ? high : -1;
    }

    /**
     * @return -2 if found and exitEarlyIfFound, -1 if not found and no insertion point is wanted
     */
    public int binaryIndexSearchUp(API.UnitData key, boolean returnInsertionPoint, boolean exitEarlyIfFound) {
        return binaryIndexSearchUp(key, 0, size() - 1, returnInsertionPoint, exitEarlyIfFound);
    }

    /**
     * @return -2 if found and exitEarlyIfFound, -1 if not found and no insertion point is wanted
     */
    public int binaryIndexSearchUp(API.PTileLocation key, int fromIndex, int toIndex, boolean returnInsertionPoint,
                                   boolean exitEarlyIfFound) {
        int low = fromIndex;
        int high = toIndex;
        boolean exists = false;

        //this hinges on the assumption that the List has been sorted
        while (low <= high) {
            int mid = (low + high) >>> 1;
            API.UnitData midVal = get(mid);
            if (midVal.loc.equals(key)) {
                exists = true;
            }
            int cmp = midVal.loc.compareTo(key);

            if (cmp > 0) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        if (exists) {
            if (exitEarlyIfFound) {
                return -2;
            }
            // Here high is the last unit on the key's tile.
            return high;
        }

        return returnInsertionPoint ? high : -1;
    }

    /**
     * @return -2 if found and exitEarlyIfFound, -1 if not found and no insertion point is wanted
     */
    public int binaryIndexSearchUp(API.PTileLocation key, boolean returnInsertionPoint, boolean exitEarlyIfFound) {
        return binaryIndexSearchUp(key, 0, size() - 1, returnInsertionPoint, exitEarlyIfFound);
    }

    /**
     * @param from The starting index to down search from
     * @param to The end index to down search to
     * @return null if not found
     */
    public API.UnitData binarySearchDown(API.UnitData key, int from, int to) {
        int low = from;
        int high = to;

        //this hinges on the assumption that the List has been sorted
        while (low <= high) {
            int mid = (low + high) >>> 1;
            API.UnitData midVal = get(mid);
            int cmp = midVal.compareTo(key);

            if (cmp < 0) {
                low = mid + 1;
            } else if (cmp == 0 && key == midVal) {
                return midVal;
            } else {
                high = mid - 1;
            }
        }

        return null;
    }

    /**
     * @return null if not found
     */
    public API.UnitData binarySearchDown(API.UnitData key) {
        return binarySearchDown(key, 0, size() - 1);
    }

    public API.UnitData binarySearchDown(API.PTileLocation key, int from, int to) {
        int low = from;
        int high = to;
        boolean exists = false;

        //this hinges on the assumption that the List has been sorted
        while (low <= high) {
            int mid = (low + high) >>> 1;
            API.UnitData midVal = get(mid);
            if (midVal.loc.equals(key)) {
                exists = true;
            }
            int cmp = midVal.loc.compareTo(key);

            if (cmp < 0) {
                low = mid + 1;
            } else {
                //same or greater; keep going down
                high = mid - 1;
            }
        }

        // When the tile is present, low is the first unit on it.
        return exists ? get(low) : null;
    }

    /**
     * @return null if not found
     */
    public API.UnitData binarySearchDown(API.PTileLocation key) {
        return binarySearchDown(key, 0, size() - 1);
    }

    /**
     * @param from The starting index to up search from
     * @param to The end index to up search to
     * @return null if not found
     */
    public API.UnitData binarySearchUp(API.UnitData key, int from, int to) {
        int low = from;
        int high = to;

        //this hinges on the assumption that the List has been sorted
        while (low <= high) {
            int mid = (low + high) >>> 1;
            API.UnitData midVal = get(mid);
            int cmp = midVal.compareTo(key);

            if (cmp > 0) {
                high = mid - 1;
            } else if (cmp == 0 && key == midVal) {
                return midVal;
            } else {
                low = mid + 1;
            }
        }

        return null;
    }

    /**
     * @return null if not found
     */
    public API.UnitData binarySearchUp(API.UnitData key) {
        return binarySearchUp(key, 0, size() - 1);
    }

    public API.UnitData binarySearchUp(API.PTileLocation key, int from, int to) {
        int low = from;
        int high = to;
        boolean exists = false;

        //this hinges on the assumption that the List has been sorted
        while (low <= high) {
            int mid = (low + high) >>> 1;
            API.UnitData midVal = get(mid);
            if (midVal.loc.equals(key)) {
                exists = true;
            }
            int cmp = midVal.loc.compareTo(key);

            if (cmp > 0) {
                high = mid - 1;
            } else {
                low = mid + 1;
            }
        }

        // When the tile is present, high is the last unit on it.
        return exists ? get(high) : null;
    }

    /**
     * @return null if not found
     */
    public API.UnitData binarySearchUp(API.PTileLocation key) {
        return binarySearchUp(key, 0, size() - 1);
    }

    /**
     * Each element costs one binary search plus an array shift.
     */
    public void insertAllSorted(Collection<API.UnitData> toInsert) {
        for (API.UnitData elt : toInsert) {
            insertSorted(elt);
        }
    }

    public void insertSorted(API.UnitData toInsert) {
        // Adding at high + 1 puts the new unit after every element comparing equal, so equal units
        // keep their insertion order. A returned -1 puts it at index 0.
        int insPoint = binaryIndexSearchUp(toInsert, true, false);
        add(insPoint + 1, toInsert);
    }

    /**
     * Adds toInsert unless it already exists in this list
     *
     * @param toInsert The element to insert if it is not already present in the list
     */
    public void insertSortedIfNotContains(API.UnitData toInsert) {
        // Returns early if this exact instance is already present. The downward search supplies a
        // lower bound, so the upward search only covers the equal run and the elements above it.
        int high = size() - 1;
        int low = 0;
        //find lower bound on the element
        int insPoint = binaryIndexSearchDown(toInsert, low, high, true, true);
        if (insPoint == -2 || contains(toInsert)) {
            return;
        }

        //find upper bound on the element
        insPoint = binaryIndexSearchUp(toInsert, insPoint, high, true, true);
        if (insPoint == -2) {
            return;
        }

        add(insPoint + 1, toInsert);
    }

    @Override
    public boolean contains(Object o) {
        return false;
    }

    /**
     * Returns true if toFind exists in the list or false if it should have been added in the list
     *
     * @param toFind The element to check if it exists in the list already
     */
    public boolean contains(API.UnitData toFind) {
        return indexOf(toFind) != -1;
    }

    public boolean contains(API.PTileLocation tileLocation) {
        int high = size() - 1;
        int low = 0;
        // True if any unit stands on the tile.
        int lower = binaryIndexSearchDown(tileLocation, low, high, true, true);
        if (lower == -2) {
            return true;
        }

        API.UnitData result = binarySearchUp(tileLocation, lower, high);
        return result != null;
    }

    @Override
    public int indexOf(Object o) {
        return -1;
    }

    public int indexOf(API.UnitData elt) {
        int high = size() - 1;
        int low = 0;
        // The downward search returns the match or the insertion point. The scan from there
        // covers the run of equal elements that the search went past.
        int lower = binaryIndexSearchDown(elt, low, high, true, false);
        for (int i = lower; i <= high && get(i).compareTo(elt) == 0; i++) {
            if (get(i) == elt) {
                return i;
            }
        }
        return -1;
    }

    public int indexOf(API.PTileLocation tileLocation) {
        int high = size() - 1;
        int low = 0;
        // If any unit is on the tile, the downward search returns the first of them, so the upward
        // pass only runs when the tile is empty.
        int lower = binaryIndexSearchDown(tileLocation, low, high, false, false);
        if (lower != -1) {
            return lower;
        }

        int upper = binaryIndexSearchUp(tileLocation, low, high, false, false);
        if (upper != -1) {
            return upper;
        }
        return -1;
    }

    /**
     * Units on one tile are contiguous, so the scan starts at the first of them and stops at the
     * first different loc. An empty tile yields an empty list, because the insertion point holds
     * another tile's unit or equals size.
     */
    public ArrayList<API.UnitData> findAllInTile(API.PTileLocation tileLocation) {
        ArrayList<API.UnitData> tileUnits = new ArrayList<>();

        int high = size() - 1;
        int low = 0;
        int listSize = size();
        int lower = binaryIndexSearchDown(tileLocation, low, high, true, false);
        if (lower > -1) {
            for (int i = lower; i < listSize; i++) {
                API.UnitData unitData = get(i);
                if (unitData.loc.equals(tileLocation)) {
                    tileUnits.add(unitData);
                } else {
                    //early break out of the for loop
                    break;
                }
            }
        }

        return tileUnits;
    }
}
