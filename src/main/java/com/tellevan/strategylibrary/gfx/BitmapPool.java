/*
 * Caches at most one unused Bitmap per width, height, config and mutability, keyed by strings such
 * as "32x64_ARGB_8888_mutable". getBitmap removes and hands out a cached bitmap or creates a new
 * one, and returnBitmap puts it back. When ten bitmaps are held, returnBitmap first evicts and
 * recycles a non-favorite entry. Four favorite keys, for tile-sized and double-height ARGB_8888
 * bitmaps, are never chosen for eviction and can be created ahead of time by prefillFavoriteSizes.
 * Every public method is synchronized on the class.
 */
package com.tellevan.strategylibrary.gfx;

import android.graphics.Bitmap;
import android.util.Log;

import com.tellevan.strategylibrary.Defines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Spoločný register pre opakované použitie bitmap rovnakých rozmerov
 */
public class BitmapPool {
    
/**
 * Each key holds one bitmap, so storing under a key that is already present replaces the earlier
 * entry.
 */
private static final Map<String, Bitmap> pool = new HashMap<>();
/**
 * Only returnBitmap checks this limit; prefillFavoriteSizes adds entries without checking it.
 */
private static final int MAX_POOL_SIZE = 10;
    
// Obľúbené rozmery určené pre prefilling
private static final List<String> favoriteKeys = new ArrayList<>();

// Inicializačný blok pre nastavenie obľúbených kľúčov
static {
   
favoriteKeys.add(getPoolKey(Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS, Bitmap.Config.ARGB_8888, true));
favoriteKeys.add(getPoolKey(Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS * 2, Bitmap.Config.ARGB_8888, true));
favoriteKeys.add(getPoolKey(Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS, Bitmap.Config.ARGB_8888, false));
favoriteKeys.add(getPoolKey(Defines.MAP_TILE_PIXELS, Defines.MAP_TILE_PIXELS * 2, Bitmap.Config.ARGB_8888, false));
}

/**
 * A cached bitmap is removed when handed out, so the caller owns it until it is returned; a
 * recycled entry stays in the map and a fresh bitmap is created instead.
 */
public static synchronized Bitmap getBitmap(int width, int height, Bitmap.Config config, boolean mutable) {
   
String key = getPoolKey(width, height, config, mutable);
Bitmap bitmap = pool.get(key);
if (bitmap != null && !bitmap.isRecycled()) {
pool.remove(key);
Log.v("BitmapPool", "Reusing bitmap: " + key);
return bitmap;
}
// Vytvor nový podľa potreby mutable alebo immutable
Bitmap newBitmap = mutable ? Bitmap.createBitmap(width, height, config).copy(config, true) : Bitmap.createBitmap(width, height, config);
Log.v("BitmapPool", "Created new " + (mutable ? "mutable" : "immutable") + " bitmap: " + key);
return newBitmap;
}

/**
 * The config's enum name sits between height and suffix and contains '_' itself, as in ARGB_8888.
 */
private static String getPoolKey(int width, int height, Bitmap.Config config, boolean mutable) {
return width + "x" + height + "_" + config + "_" + (mutable ? "mutable" : "immutable");
}

/**
 * The caller's mutable flag only selects the key, so it must match the flag used in getBitmap for
 * the bitmap to be found again.
 */
public static synchronized void returnBitmap(Bitmap bitmap, boolean mutable) {
if (bitmap == null || bitmap.isRecycled()) return;
String key = getPoolKey(bitmap.getWidth(), bitmap.getHeight(), bitmap.getConfig(), mutable);

// Only a non-favorite key arriving at a full pool triggers eviction; a pool of ten distinct keys
// holds at most four favorites, so a candidate always exists.
if (pool.size() >= MAX_POOL_SIZE && !favoriteKeys.contains(key)) {
String keyToRemove = null;
// HashMap iteration order is unspecified, so which non-favorite bitmap gets recycled is arbitrary.
for (String existingKey : pool.keySet()) {
if (!favoriteKeys.contains(existingKey)) {
keyToRemove = existingKey;
break;
}
}
if (keyToRemove != null) {
Bitmap oldBitmap = pool.remove(keyToRemove);
if (oldBitmap != null && !oldBitmap.isRecycled()) {
oldBitmap.recycle();
Log.v("BitmapPool", "Recycled non-favorite bitmap: " + keyToRemove);
}
}
}

// A favorite key returned to a full pool skips eviction and is recycled here instead of being
// stored.
if (pool.size() < MAX_POOL_SIZE) {
pool.put(key, bitmap);
Log.v("BitmapPool", "Returned bitmap to pool: " + key);
} else {
bitmap.recycle();
Log.v("BitmapPool", "Pool full, recycled bitmap: " + key);
}
}
// Metóda na vyčistenie celého poolu a uvoľnenie všetkých bitmap
public static synchronized void clear() {
// Only bitmaps still in the map are recycled; those already handed out are untouched.
for (Bitmap bitmap : pool.values()) {
if (!bitmap.isRecycled()) {
bitmap.recycle();
}
}
pool.clear();
Log.v("BitmapPool", "Pool cleared");
}
    
// Metóda na predvyplnenie poolu obľúbenými bitmapami podľa favoriteKeys
public static synchronized void prefillFavoriteSizes() {

    // Keys already present are skipped, so only missing favorites are created.
    for (String key : favoriteKeys) {
        //check pool contains key
        if(pool.containsKey(key)) {
            continue;
        }
        // Rozdelenie kľúča poolu na komponenty
        String[] parts = key.split("[x_]");
        // Splitting on 'x' and '_' leaves width and height in the first two parts, so
        // "32x64_ARGB_8888_mutable" gives 32 and 64.
        int width = Integer.parseInt(parts[0]);
        int height = Integer.parseInt(parts[1]);
        // názov configu sám obsahuje '_', leží medzi výškou a príponou mutable/immutable
        Bitmap.Config config = Bitmap.Config.valueOf(key.substring(key.indexOf('_') + 1, key.lastIndexOf('_')));
        // Vytvorenie novej bitmapy a jej priradenie do poolu
        Bitmap bitmap = Bitmap.createBitmap(width, height, config);
        pool.put(key, bitmap);
        Log.v("BitmapPool", "Prefilled favorite bitmap: " + key);
    }
}
}
