/*
 * Rebuilds the shared map tables in Maps from bundled assets by caching the campaign and random
 * map folders, then resetting the map lists.
 */
package com.tellevan.ageofstrategy;

import android.content.Context;
import android.content.res.AssetManager;
import android.util.Log;

import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.map.Maps;

import java.util.HashMap;

public class MapsLoader {
	
	public static void fillMapLists(Context context, AssetManager am){
		Maps.mapLists = new SparseArrayToGson<>();
		
	}
	
	public static void load(Context context){
		// Locking Maps.class covers the whole rebuild, so other code that locks the same class
		// never sees a half-filled maps table.
		synchronized(Maps.class){
			Maps.maps = new HashMap<>();
			
			Log.e("MAPLOAD", "start caching fix maps");
			
			AssetManager am = context.getAssets();
			Maps.cacheMapsDirectory(am, "tmx_free_campaign_maps/");
			Maps.cacheMapsDirectory(am, "tmx_free_random_maps/");
			
			Log.e("MAPLOAD", "end caching fix maps");
			
			fillMapLists(context, am);
			
			Log.e("MAPLOAD", "end fillmaplist");
		}
	}
}
