/*
 * Describes a multi-tile block as a master tile plus items placed at row and column offsets from
 * it, and maps those offsets into a bounding box. The box size comes from the most negative and
 * most positive offsets, each clamped to include zero for the master. The master's box position is
 * the magnitude of the most negative offset, and lookups shift each item's offsets by that
 * position.
 */
package com.tellevan.strategylibrary.map.terrain;

/**A group of more than 1 tile+/or node, defined in Json
 * Json definition taken */
public class Block {
    public String comment;
    public String[] blockItemDefs;
    public BlockItem[] blockItems;
    public int master;

    /**
     * Row deltas -1, 0 and 2 give negDelta -1 and posDelta 2, so 1+1+2 = 4 rows; an empty
     * blockItems array gives 1, the master alone.
     */
    public int getBoundingBoxTileRows(){
        int negDelta = 0;
        int posDelta = 0;
        for (BlockItem bItem : blockItems) {
            if(negDelta>bItem.rowDelta){
                negDelta = bItem.rowDelta;
            }
            if(posDelta<bItem.rowDelta){
                posDelta = bItem.rowDelta ;
            }
        }
        return Math.abs(negDelta) +1+ posDelta;
    }

    public int getBoundingBoxTileCols(){
        int negDelta = 0;
        int posDelta = 0;
        for (BlockItem bItem : blockItems) {
            if(negDelta>bItem.colDelta){
                negDelta = bItem.colDelta;
            }
            if(posDelta<bItem.colDelta){
                posDelta = bItem.colDelta ;
            }
        }
        return Math.abs(negDelta) +1+ posDelta;
    }

    /**
     * With row deltas -1 and 2, the master sits at box row 1; when all deltas are zero or
     * positive, it sits at row 0.
     */
    public int getBoundingBoxMasterPositionRow(){
        int negDelta = 0;
        for (BlockItem bItem : blockItems) {
            if(negDelta>bItem.rowDelta){
                negDelta = bItem.rowDelta;
            }
        }
        return Math.abs(negDelta);
    }

    public int getBoundingBoxMasterPositionCol(){
        int negDelta = 0;
        for (BlockItem bItem : blockItems) {
            if(negDelta>bItem.colDelta){
                negDelta = bItem.colDelta;
            }
        }
        return Math.abs(negDelta);
    }

    /**
     * Gives the master's tile id at the master cell, otherwise the tile id of the first item whose
     * shifted offsets land on the cell, and null for an empty cell.
     */
    public Integer getItemInBoundingBoxPosition(int row, int col){
        Integer res = null;

        if (getBoundingBoxMasterPositionRow() == row && getBoundingBoxMasterPositionCol() == col) {
            res = master;
        }else {
            for (BlockItem bItem : blockItems) {
                if (bItem.rowDelta + getBoundingBoxMasterPositionRow() == row && bItem.colDelta + getBoundingBoxMasterPositionCol() == col) {
                    res = bItem.tileId;
                    break;
                }
            }
        }
        return res;
    }
}
