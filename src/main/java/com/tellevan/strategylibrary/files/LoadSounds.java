/*
 * Loads sound pack definitions from a JSON asset. Each container registers its pack name under an
 * ID and registers its sound files, and its weighted int array of sound IDs is stored in
 * SoundsDef.packs. translateSoundPackIDString maps a pack name back to an ID by scanning
 * soundPacks.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.SoundsDef;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashMap;

public class LoadSounds {
	public static ThrowedExceptions throwLoadSoundsException = new ThrowedExceptions();

    public static HashMap<String,Integer> soundPackNameToID = new HashMap<String, Integer>();
    public static SparseArrayToGson<SoundsDef.SoundPack> soundPacks;

    public static void loadSoundsDefFromJson() {

		throwLoadSoundsException.clear();
		
		AssetManager assetManager = ZTSApplication.getContext().getAssets();
		Gson gson = new Gson();
		
		String json = FileManager.readAssetTextFile(assetManager, Defines.fileSoundsDef);
		if (json != null) {
			SoundsDefContainer[] soundsDefContainers = null;
			try {
				soundsDefContainers = gson.fromJson(json, SoundsDefContainer[].class);
			} catch (Exception ex) {
				// A parse error is recorded and ends the load before any pack is registered.
				throwLoadSoundsException.append("SoundsDefContainer Json ERROR:" + Defines.fileSoundsDef
								+ " x:" + Log.getStackTraceString(ex) + ":" + json);
				return;
			}
			
			    for (SoundsDefContainer soundsDefContainer: soundsDefContainers) {
                    // A systemId from the JSON is used as is; otherwise SoundsDef.nextID supplies
                    // one.
                    Integer soundPackId = soundsDefContainer.systemId != null ?soundsDefContainer.systemId : SoundsDef.nextID();
                    SoundsDef.addSoundPackName(soundsDefContainer.packIDString,soundPackId);

                    // a sound is added as many times as its weight
                    ArrayList<Integer> soundIndexes = new ArrayList<Integer>();
                    int soundID;
                    for (SoundsDefItem soundsDefItem : soundsDefContainer.items) {
                        if (soundsDefItem == null)
                            continue;
                        soundID = SoundsDef.addSound(soundsDefItem.fileName);
                        // weight is a float, so a positive value adds the ID ceiling(weight)
                        // times: 2 adds it twice and 2.5 three times. A weight of 0 or less adds
                        // none, though addSound has already registered the file.
                        for (int i = 0; i < soundsDefItem.weight; i++) {
                            soundIndexes.add(soundID);
                        }
                    }
                    int[] pack = new int[soundIndexes.size()];
                    int i = 0;
                    for (Integer soundIndex : soundIndexes) {
                        pack[i++] = soundIndex;
                    }
				    // The pack array is stored only when SoundsDef.packs exists; the name and
				    // sounds are registered either way.
				    if(SoundsDef.packs != null) {
                            SoundsDef.packs.append(soundPackId, pack);
                    }
                }
    	}
      }

    /**
     * Linear scan by pack name; returns -1 when soundPacks is null or no pack matches.
     */
    public static int translateSoundPackIDString(String soundPackIDString) {
        if(soundPacks == null)
            return -1;
        for (int i = 0; i < soundPacks.size(); i++) {
            SoundsDef.SoundPack soundPack = soundPacks.valueAt(i);
            if(ZTSPacket.cmpString(soundPack.soundPackName, soundPackIDString)){
                return soundPack.id;
            }
        }
        return -1;
    }


		public static class SoundsDefItem {
            String fileName;
            float weight;

		}
		
		public static class SoundsDefContainer{
            Integer systemId;
            String packIDString;

            SoundsDefItem[] items;

		}

}
