/*
 * Holds one block member's row and column offset from the block's master tile and its tile id,
 * read through getters.
 */
package com.tellevan.strategylibrary.map.terrain;

/** stored in json */
public class BlockItem {
    int rowDelta;
    int colDelta;
    int tileId;

    public int getRowDelta() {
        return rowDelta;
    }
    public int getColDelta() {
        return colDelta;
    }
    public int getTileId() {
        return tileId;
    }

    public BlockItem(int rowDelta, int colDelta, int tileId) {
        this.rowDelta = rowDelta;
        this.colDelta = colDelta;
        this.tileId = tileId;
    }
}
