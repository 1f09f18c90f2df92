/*
 * Implements IReinitialize with one full startup sequence and two partial reloads, one for maps
 * and one for defines.
 */
package com.tellevan.ageofstrategy;

import android.content.Context;
import android.util.Log;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.IReinitialize;

public class Reinitializer implements IReinitialize {
	
    // generate the cached unit data once when this class is loaded
    static{
        CacheUnits.gen();
    }
	
    @Override
    public void initGame(Context context) {
        Log.e("INIT", "start 1");
        
        Log.e("INIT", "start 2");
        
        // Defines come first, ending in Defines.appStartPointEvent. After them, units, constants,
        // sounds, maps, textures, sprites and the shop are set up in that order.
        DefinesLoader.load(context);
        
        Game.units = new Units();
        Game.uiUnits = new UiUnits();
        
        Log.v("INIT", "conts");
        ConstLoader.load();
        
        Log.v("INIT", "sounds");
        SoundsDefLoader.load();
        
        Log.v("INIT", "unit maps");
        MapsLoader.load(context);
        
        Log.v("INIT", "unit textures");
        PreparedTexturesLoader.load();
        
        Log.v("INIT", "unit sprites");
        PreparedSpritesLoader.load();
        
        Log.v("INIT", "unit shop");
        Game.shopItems = new ShopItemLoader();
    }

	@Override
	public void initGameOnlyTheMaps(Context context) {
		// Reloads only Maps; the unit, sound and shop objects in Game stay as they were.
		MapsLoader.load(context);
	}


    @Override
    public void initGameOnlyDefines(Context context) {
        DefinesLoader.load(context);
    }
}
