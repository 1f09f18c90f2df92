// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.extension.tmx;

import java.util.ArrayList;

public class TMXTiledMap {
	private final ArrayList<TMXLayer> mTMXLayers = new ArrayList<>();
	private final TMXProperties<TMXProperty> mTMXTiledMapProperties = new TMXProperties<>();

	public ArrayList<TMXLayer> getTMXLayers() {
		return this.mTMXLayers;
	}

	public TMXProperties<TMXProperty> getTMXTiledMapProperties() {
		return this.mTMXTiledMapProperties;
	}
}
