package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

/** alternative tiles for a source tile, with target tile percents */
public class AlternativeTiles {
    int sourceTileID;
    /**
     * Keyed by target tile id, valued by percent; nothing here checks that the percents add up.
     */
    public SparseArrayToGson<Float> targetTilePercents;

    public AlternativeTiles(int sourceTileID, SparseArrayToGson<Float> targetTilePercents) {
        this.sourceTileID = sourceTileID;
        this.targetTilePercents = targetTilePercents;
    }
}
