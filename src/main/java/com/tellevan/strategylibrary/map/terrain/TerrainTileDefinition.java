/*
 * Plain data holder for one terrain tile: its id, source image and tileset placement, animation
 * timing, target layer, terrain class and flags for skipping or obsolescence. It has no behaviour
 * and validates nothing.
 */
package com.tellevan.strategylibrary.map.terrain;

import android.graphics.Rect;

import com.tellevan.strategylibrary.PreparedSprites;

public class TerrainTileDefinition 
{
	public Integer animFrameDuration;
	public long[] animFrameDurations;
	public Integer animLoopCount;
	public int id;
	public int imgColumns;
	public Rect imgCropToRect;
	public String imgName;
	public int imgPrepTextureID;
	public int imgTilesetColumnCount;
	public Integer imgTilesetPosition;
	public String imgTilesetPositionRange;
	public int imgTilesetTileSize; //tile size of the source image
	public boolean isDefault;
	public PreparedSprites.ETargetedLayers layer;
	public boolean obsolete;
	public boolean skipMe;
	public boolean skipMeWhenPublic;
	public int terrainClassID;
	public String terrainClassName;
	public int[] animFramePreDelayRandom=null;
}
