/*
 * Reads transform types from a JSON asset array and registers them in two passes, selected by the
 * boolean argument. The LOAD_NAMES pass creates a Const.TransformType for each entry, with its
 * needs and a zero-filled unit array. The other pass resolves unit names into that array and links
 * tech-dependent transforms, fetching transforms by name through Const.getTransformation, so it
 * relies on the names pass having run over the whole file. Errors are appended to
 * throwLoadTransformTypesException instead of being thrown.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.Transform;

public class LoadTransformTypes
{
	public final static boolean LOAD_NAMES = true;
	/**
	 * Always false; the value to pass to loadTransformTypesFromJson for the unit and
	 * tech-dependency pass.
	 */
	public final static boolean LOAD_UNITS_TECH_DEPS = !LOAD_NAMES;

    public static ThrowedExceptions throwLoadTransformTypesException = new ThrowedExceptions();
	 	
	public static void loadTransformTypesFromJson(boolean loadFirstTrnPassNames)
	{
		// Errors left from a previous pass are discarded at the start of each call.
		throwLoadTransformTypesException.clear();
		
        AssetManager assetManager = ZTSApplication.getContext().getAssets();
        Gson gson = new Gson();
    	String json = FileManager.readAssetTextFile(assetManager, Defines.fileTransformTypes);
    	
    	if (json != null)
    	{
    		TransformTypeLoad[] tts;
    		try
    		{ 
    			tts = gson.fromJson(json, TransformTypeLoad[].class);
    			// A null JSON result ends the load with no error recorded.
    			if (tts == null) return;  
    		} 
    		catch (Exception x)
    		{
    			throwLoadTransformTypesException.append("TransformTypes Json ERROR:" + Defines.fileTransformTypes + " x:" + Log.getStackTraceString(x) + ":" + json);
    			return;
    		}
    		
    		//check
    		for (TransformTypeLoad tt : tts)
    		{
        		loadTransform(loadFirstTrnPassNames, tt);
    		}
    		
     	}
 	}

	 public static class TransformTypeLoad
	 {
		 String	name;
		 String[] units;
		 Transform.ESpec[] needs;

		 public String[] trnTechDepTrn;

		 public TransformTypeLoad(String name, String[] units, Transform.ESpec[] needs)
		 {
			 this.name = name;
			 this.units = units;
			 this.needs = needs;
		 }
	 }

	public static void loadTransform(boolean loadFirstTrnPassNames, TransformTypeLoad tt)
	{
		if (tt != null)
		{
			//collect units
			int[] units = new int[tt.units.length];

			if (!loadFirstTrnPassNames) loadTransformOnlyUnitTypes(tt, units);
			else loadTransformOnlyNames(tt, units);
		}
	}

	public static void loadTransformOnlyNames(TransformTypeLoad tt, int[] units)
	{
		Transform t = new Transform(units, tt.needs);

		new Const.TransformType(tt.name, t);
	}

	public static void loadTransformOnlyUnitTypes(TransformTypeLoad tt, int[] units)
	{
		int i = 0;
		for (String s : tt.units)
		{
			if (s == null)
			{
				// A null entry stops reading, and the remaining slots stay 0.
				throwLoadTransformTypesException.append("transformTypes.units Empty row - CHECK COMMAS!: ");
				break;
			}
			int u = Unit.translateUnit(s);
			units[i] = u;
			// Unknown names are stored as -1 and reported, and reading continues.
			if (u == -1) throwLoadTransformTypesException.append("transformTypes.units Unit name not found: " + s);
			i++;
		}
		
		//and add it to the transformation
		Transform t = Const.getTransformation(tt.name);
		// Replaces the zero-filled array that the transform got in the names pass.
		t.targetUnitTypes = units;

		//load dependent trns
		loadTechDependencies(tt, t);
	}

	public static void loadTechDependencies(TransformTypeLoad tt, Transform t)
	{
		if (tt.trnTechDepTrn != null)
		{
			if (tt.trnTechDepTrn.length > 0)
			{
				for (String s : tt.trnTechDepTrn)
				{
					if (s != null)
					{
						// Each entry must be "TECH:TRN". The tech part is resolved through
						// Unit.translateUnit and the transform by name; any failure is reported
						// and that entry is skipped.
						String[] toks = s.split(":");
						if (toks != null && toks.length == 2)
						{
							String techName = toks[0];
							String trnName = toks[1];

							int techType = Unit.translateUnit(techName);
							if (techType == -1)
								throwLoadTransformTypesException.append("transformTypes.trnTechDepTrn Tech name not found: " + techName);
							else
							{
								Transform dependentTrnMapTo = Const.getTransformation(trnName);
								if (dependentTrnMapTo == null)
									throwLoadTransformTypesException.append("transformTypes.trnTechDepTrn transformation name not found: " + trnName);
								else t.addTechDependent(techType, dependentTrnMapTo);
							}
						} else throwLoadTransformTypesException.append("transformTypes.trnTechDepTrn wrong format, use this: TECH_XXX:TRN_YYY wrong: " + s);
					}
				}
			}
		}
	}
}
