/*
 * Turns image files from the game data into bitmaps and engine textures. getUiUnitBitmapInternal
 * is the common path: decode, then for a prepared texture crop and cut to the first column, then
 * colour, then cache in an LRU keyed by every input. The unit methods pick a definition (sample,
 * skin or default look) and go through the private getUiUnitBitmap; the texture methods build on
 * those bitmaps. Both caches are static and shared by all callers.
 */
package com.tellevan.strategylibrary.ui;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.LruCache;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gfx.BitmapSizesCache;

import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.texture.region.TiledTextureRegion;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * Images of units and of the user interface as Android bitmaps and drawables, in a player's colour
 * (Defines.toColoredBitmap), and unit images as engine textures. Images are read from the game
 * data (FileManager.getFileGfxInputStream).
 */
public class BitmapHandler {
	/**
	 * sizeOf is not overridden, so the limit counts bitmaps, not bytes; the least recently used
	 * key is dropped first.
	 */
	private static final LruCache<String, Bitmap> bitmaps = new LruCache<>(Defines.CACHE_MAX_IMAGE_COUNT_IN_CACHE);
	/**
	 * Never evicted: one region per image name and colour for the life of the process.
	 */
	private static final HashMap<String, TiledTextureRegion> textures = new HashMap<>();

	/**
	 * The image in the colour (none: as it is). With a prepared texture, its crop and first column
	 * are taken, and it is coloured only when the texture is.
	 */
	public static Bitmap getUiUnitBitmapInternal(String imgName, Defines.EColors color, AssetManager assets, boolean useCache,
			PreparedTextures.PreparedTextureHolder pth) {
		// Every input that changes the result goes into the key, so two crops of one file never
		// share an entry; a null colour is written as "null".
		String key = imgName + "|" + color + "|" + (pth == null ? "" : pth.imgColumns + "|" + pth.cropToRect + "|" + pth.needCropFistTile + "|" + pth.needCropLastTile);
		if (useCache) {
			Bitmap cached = bitmaps.get(key);
			// A recycled bitmap cannot be drawn, so it is decoded again and replaces the entry.
			if (cached != null && !cached.isRecycled()) return cached;
		}
		Bitmap b = decode(imgName, assets);
		if (pth != null) {
			Rect crop = pth.cropToRect;
			// The tile numbers are 1-based rows of MAP_TILE_PIXELS height and override cropToRect:
			// first 2 and last 3 give top at one tile height and bottom at three, so rows 2 and 3.
			if (pth.needCropFistTile != null && pth.needCropLastTile != null) {
				crop = new Rect(0, Defines.MAP_TILE_PIXELS * (pth.needCropFistTile - 1), b.getWidth(), Defines.MAP_TILE_PIXELS * pth.needCropLastTile);
			}
			// A crop reaching past the image is skipped and the whole image kept.
			if (crop != null && crop.right <= b.getWidth() && crop.bottom <= b.getHeight()) {
				b = Bitmap.createBitmap(b, crop.left, crop.top, crop.width(), crop.height());
			}
			b = firstColumn(b, pth.imgColumns);
			// The key still holds the colour, so an uncoloured result is cached once per requested
			// colour.
			if (!pth.withColoring) color = null;
		}
		if (color != null) b = Defines.toColoredBitmap(b, color);
		if (useCache) bitmaps.put(key, b);
		return b;
	}

	/** The unit's first image (its skin included) in the colour. */
	public static Bitmap getUiUnitBitmap(Unit u, Defines.EColors color, AssetManager assets, boolean useCache) {
		return getUiUnitBitmap(Ui.getUnitDefinitionWithCosmetics(u), color, assets, useCache);
	}

	public static Bitmap getUiUnitBitmap(int unitType, Defines.EColors color, AssetManager assets, boolean useCache) {
		return getUiUnitBitmap(UnitSamples.getSample(unitType), color, assets, useCache);
	}

	/** The unit's image from the app's own data; with ignoreCosmetics its default look, not its skin. */
	public static Bitmap getUiUnitBitmap(Unit u, Defines.EColors color, boolean useCache, boolean ignoreCosmetics) {
		Ui.UiUnit.UnitDefinition def = ignoreCosmetics ? Ui.getUnitDefinitionDefault(u) : Ui.getUnitDefinitionWithCosmetics(u);
		return getUiUnitBitmap(def, color, ZTSApplication.getContext().getAssets(), useCache);
	}

	private static Bitmap getUiUnitBitmap(Ui.UiUnit.UnitDefinition def, Defines.EColors color, AssetManager assets, boolean useCache) {
		Ui.UiUnit.UiUnitMultiTiled imgData = def.getImgDataFirst();
		// For a plain image the first column of the first visual is cut out afterwards; multi-tile
		// data is returned as getUnitBitmapFirst gives it.
		Bitmap b = def.getUnitBitmapFirst(color, assets, useCache, def.getImgNameFirst(), imgData);
		// a plain image holds the unit's frames side by side
		return imgData == null ? firstColumn(b, def.uiDefinition.visuals[0].imgColumns) : b;
	}

	/** A new, drawable copy of the unit's image without the empty rows above the unit. */
	public static Bitmap getUiUnitBitmapShrink(int unitType, Bitmap source) {
		int top = BitmapSizesCache.getBitmapFirstVisiblePixel(unitType, source);
		// Example: a 64×96 source whose first visible pixel is at row 10 gives 64×86 from row 10
		// down; the copy is always new and mutable, so drawing on it leaves the cached source
		// untouched.
		Bitmap b = top > 0 ? Bitmap.createBitmap(source, 0, top, source.getWidth(), source.getHeight() - top) : source;
		return b.copy(Bitmap.Config.ARGB_8888, true);
	}

	/** The image file as it is, or in the colour. */
	public static Bitmap getColoredBitmapFromFile(String imgName, Defines.EColors color) {
		return getUiUnitBitmapInternal(imgName, color, ZTSApplication.getContext().getAssets(), true, null);
	}

	public static boolean isBitmapFileExists(String imgName, AssetManager assets) {
		// A stream that fails to open, is null or fails to close all count as missing.
		try (InputStream in = FileManager.getFileGfxInputStream(imgName, assets)) {
			return in != null;
		} catch (Exception e) {
			return false;
		}
	}

	/** The team colour chooser image in the colour; a plain box of the colour when the image is missing. */
	public static Drawable getPlayerColorChooserDrawable(Defines.EColors color) {
		Context context = ZTSApplication.getContext();
		try {
			return new BitmapDrawable(context.getResources(), getColoredBitmapFromFile(Defines.IMG_UI_TEAMCOLOR_CHOOSER, color));
		} catch (Exception e) {
			Log.e("BitmapHandler", "no " + Defines.IMG_UI_TEAMCOLOR_CHOOSER + ": " + e);
			ColorDrawable box = new ColorDrawable(Defines.getIntColor(color));
			int size = Defines.MAP_TILE_PIXELS;
			box.setBounds(0, 0, size, size);
			return box;
		}
	}

	/** The unit's image in the colour as a texture of the game screen (for units without multi-tile images). */
	public static TiledTextureRegion getColoredImgTexture(TextureManager tm, Unit u, Defines.EColors color) {
		String key = Ui.getImgName(u) + "|" + color;
		TiledTextureRegion region = textures.get(key);
		if (region == null) {
			Context context = ZTSApplication.getContext();
			Bitmap b = getUiUnitBitmap(u, color, context.getAssets(), true);
			// For a plain image the bitmap is already cut to its first column, hence one column
			// here.
			region = PreparedTextures.getTiledTextureRegion(context, tm, Ui.getImgName(u), 1, b);
			textures.put(key, region);
		}
		return region;
	}

	/** The texture of the unit type's image in the colour: its prepared bottom part, or its plain image. */
	public static TiledTextureRegion getUnitImageTextureRuntime(TextureManager tm, int unitType, Defines.EColors color) {
		Unit u = UnitSamples.getSample(unitType);
		Ui.UiUnit.UiUnitMultiTiled img = Ui.getImgData(u);
		// Multi-tile units take the prepared texture of their bottom image part in the colour;
		// others get a region built from the coloured bitmap and kept in textures.
		if (img != null) {
			return PreparedTextures.get(ZTSApplication.getContext(), tm, img.getBottomImagePart().getPreparedTextureID(), color);
		}
		return getColoredImgTexture(tm, u, color);
	}

	private static Bitmap decode(String imgName, AssetManager assets) {
		try (InputStream in = FileManager.getFileGfxInputStream(imgName, assets)) {
			Bitmap b = BitmapFactory.decodeStream(in);
			// decodeStream returns null rather than throwing for data it cannot read, so that case
			// becomes an exception too; I/O errors are wrapped as unchecked.
			if (b == null) throw new RuntimeException("not an image: " + imgName);
			return b;
		} catch (IOException e) {
			throw new RuntimeException("image: " + imgName, e);
		}
	}

	private static Bitmap firstColumn(Bitmap b, int columns) {
		// Keeps the leftmost of equal-width frames: 192 wide with 3 columns gives 64; 0 or 1
		// column returns the bitmap itself.
		return columns > 1 ? Bitmap.createBitmap(b, 0, 0, b.getWidth() / columns, b.getHeight()) : b;
	}
}
