/*
 * Renders a whole map into one new ARGB_8888 bitmap from a list of per-tile paint instructions.
 * TileInfo holds one tile's layers, frame counts and visibility. renderFullMap draws the list in
 * separate passes: terrain, decor, unit, mega unit, then fog. Each layer therefore covers every
 * tile of the layer before it. getBitmapFirstFrame cuts the first frame out of horizontal sprite
 * strips so animated art is drawn as a still.
 */
package com.tellevan.strategylibrary.ui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

import com.tellevan.strategylibrary.WorldMap;

import java.util.List;

public class MapRenderer {

	/**
	 * Drawing instructions for one tile, in tile coordinates. Null layers are skipped. A new
	 * instance starts REVEALED, with every layer treated as a single frame.
	 */
	public static class TileInfo {

		public int x, y;

		public Bitmap terrain;
		public Bitmap decor;
		public Bitmap unit;
		public Bitmap megaUnit;
		public WorldMap.EMapVisibility fogType;
		/**
		 * The mega unit pass also uses this count to slice its strip.
		 */
		public int unitFramesCount;
		public int terrainFramesCount;
		public int decorFramesCount;

		public TileInfo(int x, int y) {
			this.x = x;
			this.y = y;
			this.fogType = WorldMap.EMapVisibility.REVEALED;
			this.unitFramesCount = 1;
			this.terrainFramesCount = 1;
			this.decorFramesCount = 1;
		}

		public enum FogType {
			NO_FOG, EXPLORED, FOGGED,
		};
	}

	/**
	 * Returns null when any size argument is zero or less, or when the bitmap cannot be allocated.
	 * Tiles are placed at x*tileSize and y*tileSize, so with tileSize 32 a tile at (3,2) starts at
	 * pixel (96,64).
	 */
	public static Bitmap renderFullMap( int tileSize, int xTiles, int yTiles, List<TileInfo> paintInstructions) {
		if (xTiles > 0 && yTiles > 0 && tileSize > 0) {
			Bitmap internalBitmap;
			try {
				internalBitmap = Bitmap.createBitmap(xTiles * tileSize, yTiles * tileSize, Bitmap.Config.ARGB_8888);
			} catch (java.lang.OutOfMemoryError e) {
				return null;
			}
			Canvas c = new Canvas(internalBitmap);

			Paint entityPaint = new Paint();
			entityPaint.setFilterBitmap(true);

			for (TileInfo tileInfo : paintInstructions) {
				if (tileInfo.terrain == null) {
					continue;
				}
				c.drawBitmap(getBitmapFirstFrame(tileInfo.terrain, tileInfo.terrainFramesCount), tileInfo.x * tileSize,
					tileInfo.y * tileSize, entityPaint);
			}
			for (TileInfo tileInfo : paintInstructions) {
				if (tileInfo.decor == null) {
					continue;
				}
				c.drawBitmap(getBitmapFirstFrame(tileInfo.decor, tileInfo.decorFramesCount), tileInfo.x * tileSize, tileInfo.y * tileSize,
					entityPaint);
			}
			for (TileInfo tileInfo : paintInstructions) {
				if (tileInfo.unit == null) {
					continue;
				}
				c.drawBitmap(getBitmapFirstFrame(tileInfo.unit, tileInfo.unitFramesCount), tileInfo.x * tileSize, tileInfo.y * tileSize, entityPaint);
			}
			for (TileInfo tileInfo : paintInstructions) {
				if (tileInfo.megaUnit == null) {
					continue;
				}
				// mega units are taller than a tile, so they are drawn upwards from the tile's bottom
				Bitmap b = getBitmapFirstFrame(tileInfo.megaUnit, tileInfo.unitFramesCount);
				// Example: with tileSize 32, a 64-pixel-tall mega unit at y=3 is drawn from y
				// 96-32=64, so its bottom edge meets the tile's bottom at 128.
				c.drawBitmap(b, tileInfo.x * tileSize,
					tileInfo.y * tileSize - (b.getHeight() - tileSize), entityPaint);
			}

			Paint fogPaint = new Paint();
			fogPaint.setAlpha(255);
			// Fog is drawn last and over every listed tile, including tiles without terrain.
			// TERRAIN gets a translucent dark tint and FOG an opaque dark fill. Any other
			// visibility, such as the default REVEALED, stays uncovered.
			for (TileInfo tileInfo : paintInstructions) {
				int tileImgX = tileInfo.x * tileSize;
				int tileImgY = tileInfo.y * tileSize;
				switch (tileInfo.fogType) {
					case TERRAIN:
						fogPaint.setColor(0x88000000);
						c.drawRect(tileImgX, tileImgY, tileImgX + tileSize, tileImgY + tileSize, fogPaint);
						break;
					case FOG:
						fogPaint.setColor(0xFF111122);
						c.drawRect(tileImgX, tileImgY, tileImgX + tileSize, tileImgY + tileSize, fogPaint);
						break;
					default:
						break;
				}
			}

			return internalBitmap;
		} else {
			return null;
		}
	}

	/**
	 * Treats b as a horizontal strip of equal-width frames. With frames 4 and a 128-pixel-wide
	 * strip, it returns the left 32 pixels. With one frame or fewer, it returns b itself.
	 */
	private static Bitmap getBitmapFirstFrame(Bitmap b, int frames) {
		if (frames > 1) {
			return Bitmap.createBitmap(b, 0, 0, b.getWidth() / frames, b.getHeight());
		} else {
			return b;
		}
	}
}
