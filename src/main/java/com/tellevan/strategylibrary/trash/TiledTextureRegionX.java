/*
 * Holds an AndEngine TiledTextureRegion in a public field for callers.
 */
package com.tellevan.strategylibrary.trash;

import org.andengine.opengl.texture.region.TiledTextureRegion;

public class TiledTextureRegionX {
    public TiledTextureRegion tr;

    public TiledTextureRegionX(TiledTextureRegion tr) {
        this.tr = tr;
    }
}
