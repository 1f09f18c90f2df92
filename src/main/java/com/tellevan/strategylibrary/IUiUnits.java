/*
 * Declares loading of unit sounds and textures from a Context and an EngineX template map, plus
 * three deprecated getters that return Class arrays.
 */
package com.tellevan.strategylibrary;

import android.content.Context;

import com.tellevan.strategylibrary.trash.EngineX;

public interface IUiUnits {

	public void initUiUnitSounds(Context context, EngineX templateMap);

	public void initUiUnitTextures(Context context, EngineX templateMap);

	@Deprecated
	public Class[] getBuildableUnits();
	
	@Deprecated
	public Class[] getBuildableTechnologies();
	
	@Deprecated
	public Class[] getNonBuildableUnits();
	
}
