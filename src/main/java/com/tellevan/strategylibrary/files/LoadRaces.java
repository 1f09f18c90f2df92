/*
 * Loads race definitions from a JSON asset array into the shared Races.races table, keyed by
 * raceID. A parse error is recorded in throwLoadRacesException and stops the load; a null read
 * result loads nothing.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

public class LoadRaces {

	public static ThrowedExceptions throwLoadRacesException = new ThrowedExceptions();

	public static void loadRacesFromJson() {
		throwLoadRacesException.clear();

		AssetManager assetManager = ZTSApplication.getContext().getAssets();
		Gson gson = new Gson();

		String json = FileManager.readAssetTextFile(assetManager,
				Defines.fileRaces);
		if (json != null) {
            Races.RaceHolder[] raceHolders = null;
            try {
                raceHolders = gson.fromJson(json, Races.RaceHolder[].class);
            }catch(Exception ex){
                    throwLoadRacesException.append("Races Json ERROR:"
                            + Defines.fileRaces + " x:" + Log.getStackTraceString(ex) + ":"
                            + json);
                    return;
            }

			// Null entries are skipped, and an existing raceID keeps the holder it already has, so
			// neither a duplicate later in the file nor a repeated call replaces an entry.
			for (Races.RaceHolder raceHolder : raceHolders) {
				if (raceHolder != null && Races.races.get(raceHolder.raceID) == null)
					Races.races.append(raceHolder.raceID,raceHolder);
			}
		}
	}



}
