package com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

/**
 * Tiles are indexed [row][column]. The column count is taken from row 0, so every row is assumed
 * to have the same length.
 */
public class TerrainGrid {

    public API.TerrainTile[][] terrainTiles;
    public int rowCount;
    public int colCount;

    /**
     * @param rowCount number of rows in the grid
     * @param colCount number of columns in the grid
     * @param center the tile to get tiles around
     * @param rowRadius how far around to grab tiles as a "0 would exclude center" radius
     * @param colRadius how far around to grab tiles as a "0 would exclude center" radius
     * @return the in-grid tiles around center, excluding center itself
     */
    public static ArrayList<API.PTileLocation> getSurroundingTiles(int rowCount, int colCount, API.PTileLocation center,
                                                                   int rowRadius, int colRadius) {
        ArrayList<API.PTileLocation> results = new ArrayList<>((2 * rowRadius + 1) * (colRadius + 3) - 1);

        // Rows and columns outside the grid are skipped, so tiles near an edge get fewer results.
        // Example: radius 1,1 gives 8 tiles in the interior and 3 at corner (0,0), while radius
        // 0,0 gives an empty list.
        for (int r = center.row - rowRadius; r <= center.row + rowRadius; r++) {
            if (r < 0 || r >= rowCount) continue;

            for (int c = center.column - colRadius; c <= center.column + colRadius; c++) {
                if (c < 0 || c >= colCount) continue;

                if (r != center.row || c != center.column) {
                    results.add(new API.PTileLocation(r, c));
                }
            }
        }

        return results;
    }

    /**
     * Needs at least one row, because terrainTiles[0] is read. The array is kept rather than
     * copied, and its tiles are modified in place.
     */
    public TerrainGrid(API.TerrainTile[][] terrainTiles, TerrainTypeMap terrainTypeMap) {
        this.terrainTiles = terrainTiles;
        this.rowCount = terrainTiles.length;
        this.colCount = terrainTiles[0].length;

        //copy the water flag of each known terrain type onto its tiles
        for (API.TerrainTile[] row : terrainTiles) {
            for (API.TerrainTile terrainTile : row) {
                // Tiles whose type ID is not in the map keep whatever isWater value they already
                // had.
                if (terrainTypeMap.terrainTypes.containsKey(terrainTile.terrainTypeID)) {
                    terrainTile.isWater = terrainTypeMap.terrainTypes.get(terrainTile.terrainTypeID).isWater;
                }
            }
        }
    }

    /**
     * @param location the tile to get tiles around
     * @param rowRadius how far around to grab tiles as a "0 would exclude center" radius
     * @param colRadius how far around to grab tiles as a "0 would exclude center" radius
     */
    public ArrayList<API.PTileLocation> getSurroundingTiles(API.PTileLocation location, int rowRadius, int colRadius) {
        return getSurroundingTiles(this.rowCount, this.colCount, location, rowRadius, colRadius);
    }

    /**
     * @param location the tile to get tiles around
     */
    public ArrayList<API.PTileLocation> getSurroundingTiles(API.PTileLocation location) {
        return getSurroundingTiles(location, 1, 1);
    }

    /**
     * @param location the tile to get tiles around
     */
    public ArrayList<API.PTileLocation> getAdjacentTiles(API.PTileLocation location) {
        // Four-way neighbours only, in the order north, west, south, east. Corner tiles get two
        // and edge tiles get three.
        ArrayList<API.PTileLocation> results = new ArrayList<>(4);
        int r = location.row;
        int c = location.column;

        if (r > 0) {
            results.add(new API.PTileLocation(r - 1, c)); //north
        }
        if (c > 0) {
            results.add(new API.PTileLocation(r, c - 1)); //west
        }
        if (r < this.rowCount - 1) {
            results.add(new API.PTileLocation(r + 1, c)); //south
        }
        if (c < this.colCount - 1) {
            results.add(new API.PTileLocation(r, c + 1)); //east
        }

        return results;
    }

    /**
     * Returns the set of locations whose tiles are on land and adjacent to water tiles
     */
    public Set<API.PTileLocation> getShoreSideTiles() {
        //build shoreline
        Set<API.PTileLocation> shoreline = new HashSet<>();
        Set<API.PTileLocation> visited = new HashSet<>();

        for (int r = 0; r < terrainTiles.length; r++) {
            for (int c = 0; c < terrainTiles[r].length; c++) {
                API.TerrainTile terrainTile = terrainTiles[r][c];
                API.PTileLocation location = new API.PTileLocation(r, c);

                if (visited.contains(location)) {
                    continue;
                }
                // A fresh copy goes into visited because location itself is shifted below to probe
                // neighbours. Storing location would leave a set entry whose hash no longer
                // matches its contents.
                visited.add(new API.PTileLocation(location.row, location.column));

                // From here, location walks through the neighbours in place: row -1 for north, +2
                // for south, then row -1 and column -1 for west, and column +2 for east.
                if (terrainTile.isWater()) {
                    //north
                    location.row -= 1;
                    if (r > 0 && !terrainTiles[r - 1][c].isWater()) {
                        shoreline.add(new API.PTileLocation(location.row, location.column));
                    }

                    //south
                    location.row += 2;
                    if (r < terrainTiles.length - 1 && !visited.contains(location) && !terrainTiles[r + 1][c].isWater()) {
                        shoreline.add(new API.PTileLocation(location.row, location.column));
                    }

                    //west
                    location.row--;
                    location.column--;
                    if (c > 0 && !terrainTiles[r][c - 1].isWater()) {
                        shoreline.add(new API.PTileLocation(location.row, location.column));
                    }

                    //east
                    location.column += 2;
                    // The east bound uses row 0's length, which relies on a rectangular grid.
                    if (c < terrainTiles[0].length - 1 && !visited.contains(location) && !terrainTiles[r][c + 1].isWater()) {
                        shoreline.add(new API.PTileLocation(location.row, location.column));
                    }
                }
            }
        }

        return shoreline;
    }

    /**
     * Creates a grid-sized boolean map where the value is true at each of the given locations
     *
     * @param locations The locations to map; if locations contains invalid locations, they are not added to the map
     * @return the true/false map of the given locations
     */
    public boolean[][] generateBooleanMapOfLocations(Collection<API.PTileLocation> locations) {
        // The map always has the grid's dimensions, however many locations are given.
        boolean[][] booleanMap = new boolean[this.rowCount][this.colCount];

        //initializes all values to false first
        for (boolean[] row : booleanMap) {
            Arrays.fill(row, false);
        }

        //then sets each location tile to true
        for (API.PTileLocation location : locations) {
            // Out-of-range locations are dropped silently, and a repeated location just sets the
            // same cell again.
            if (location.row >= 0 && location.row < this.rowCount && location.column >= 0 && location.column < this.colCount) {
                booleanMap[location.row][location.column] = true;
            }
        }

        return booleanMap;
    }
}
