/*
 * Stores a map's tiles in two layers: a dense grid for the TERRAIN layer and a sparse decoration
 * store keyed by one combined row/column index. Each store is created only on its first put, so
 * reads before then give null from get or 0 from getNotNull. A stored 0 also counts as no tile.
 * Static helpers convert between row/column pairs and the combined index, and getDefaultTile scans
 * the tile definitions loaded in Maps.
 */
package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.map.Maps;

import java.io.Serializable;

public class Terrain implements Serializable {

    private static final long serialVersionUID = -3247255296073312197L;
    public int[][] tileTerrainBase;
    public SparseIntArrayToGson tileTerrainDecoration;
    int sizeColumns;
    int sizeRows;

    public Terrain(int sizeRows, int sizeColumns) {
        this.sizeColumns = sizeColumns;
        this.sizeRows = sizeRows;
    }

    /** the tile definition marked as default */
    public static int getDefaultTile(){
        // Picks the first definition flagged default in key-index order and throws if none is
        // flagged, so the loaded definitions must mark at least one default.
        int res = 0;
        boolean found = false;
        for (int i = 0; i < Maps.terrainTileDefinitions.size(); i++) {
            TerrainTileDefinition ttd = Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(i));

            if(ttd.isDefault){
                res = ttd.id;
                found = true;
                break;
            }
        }
        if(!found){
            throw new RuntimeException("NO DEFAULT TILE deifined in terrain json!");
        }
        return res;
    }

    public Integer get(int row, int col, PreparedSprites.ETargetedLayers layer){
        Integer res;
        if(layer == PreparedSprites.ETargetedLayers.TERRAIN){
            res = tileTerrainBase!=null?tileTerrainBase[row][col]:0;
        }else {
            // Every layer other than TERRAIN reads the decoration store, using the combined index
            // built with this terrain's column count.
            res = tileTerrainDecoration!=null?(tileTerrainDecoration.get(getMixedFromRowCol(row, col, this.sizeColumns))):0;
        }
        //0 means no tile
        if(res==0){
            res = null;
        }
        return res;
    }

    public int getNotNull(int row, int col, PreparedSprites.ETargetedLayers layer){
        Integer r = get(row, col, layer);
        return r==null?0:r;
    }

    public void put(int row, int col, PreparedSprites.ETargetedLayers layer, int value){
        if(layer == PreparedSprites.ETargetedLayers.TERRAIN){
            if(tileTerrainBase==null){
                // The grid is sized from the constructor's row and column counts, so row and col
                // must stay below them.
                tileTerrainBase = new int[sizeRows][sizeColumns];
            }
            tileTerrainBase[row][col] = value;
        }else {
            if (tileTerrainDecoration == null) {
                tileTerrainDecoration = new SparseIntArrayToGson();
            }
            int mix = getMixedFromRowCol(row, col, this.sizeColumns);
            tileTerrainDecoration.append(mix, value);
        }
    }

    public void del(int row, int col, PreparedSprites.ETargetedLayers layer){
        if(layer == PreparedSprites.ETargetedLayers.TERRAIN){
            if (tileTerrainBase != null) {
                tileTerrainBase[row][col] = 0;
            }
        }else {
            if (tileTerrainDecoration != null) {
                int mix = getMixedFromRowCol(row, col, this.sizeColumns);
                tileTerrainDecoration.delete(mix);
            }
        }
    }

    public static int getRowFromMixed(int mix, int cols){
        // mix/cols is integer division, so with 10 columns index 23 gives row 2, and
        // getColFromMixed gives 23-20 = 3.
        return (int)Math.floor(mix/cols);
    }
    public static int getColFromMixed(int mix, int cols){
        return mix-(getRowFromMixed(mix, cols)*cols);
    }

    public int getRow(int mix){
        return (int)Math.floor(mix/sizeColumns);
    }
    public int getCol(int mix){
        return mix-(getRow(mix)*sizeColumns);
    }

    public boolean isNonTMXBased() {
        // True exactly when the dense base grid exists.
        return tileTerrainBase!=null;
    }

    public static int getMixedFromRowCol(int row, int col, int cols){
        // Row-major layout: row 2, col 3 with 10 columns gives 23; col must stay below cols or
        // different cells would share an index.
        return cols*row+col;
    }
}
