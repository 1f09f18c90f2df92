/*
 * Implements the library's unit UI hooks with empty unit and technology lists. Texture setup only
 * sets PreparedTextures.loadToAtlas to "UNITS" and logs progress, and sound setup does nothing.
 */
package com.tellevan.ageofstrategy;

import android.content.Context;
import android.util.Log;

import com.tellevan.strategylibrary.IUiUnits;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.trash.EngineX;

public class UiUnits implements IUiUnits {

	/**
	 * All three arrays are empty and mutable static fields; the getters return these same array
	 * objects, so reassigning a field elsewhere changes what the library receives.
	 */
	public static Class[] buildableUnits = new Class[] {
	};

	public static Class[] buildableTechnologies = new Class[] {
	};

	public static Class[] nonBuildableUnits = new Class[] {
	};

	@Override
	public Class[] getBuildableUnits() {
		return buildableUnits;
	}

	@Override
	public Class[] getBuildableTechnologies() {
		return buildableTechnologies;
	}

	@Override
	public Class[] getNonBuildableUnits() {
		return nonBuildableUnits;
	}

	@Override
	public void initUiUnitTextures(Context applicationContext,EngineX engineX) {
		engineX.engine.getTextureManager();
		applicationContext.getAssets();

	        Log.v("setOnBuildableCLis","onCreateResources 2.11");

	        // Sets the target atlas name in shared library state; it is assigned before later
	        // texture loading reads it.
	        PreparedTextures.loadToAtlas ="UNITS";

	        Log.v("setOnBuildableClr","onCreateResources 2.2");

	        Log.v("setOnBuildableClr","onCreateResources 2.3");

	        Log.v("setOnBuildListener","onCreateResources 2.4");
	}

	@Override
	public void initUiUnitSounds(Context applicationContext,EngineX engineX) {
	}
}
