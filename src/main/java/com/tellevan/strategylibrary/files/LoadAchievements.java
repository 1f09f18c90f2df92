/*
 * Loads achievement definitions from JSON text that FileManager reads from the mod directory, the
 * mod URI folder or the assets. Each definition gets its translated what and with sets, its
 * anyWhats flag and its texts, and is stored under its id. Parse failures and invalid scope
 * choices are appended to throwLoadAchException instead of being thrown, so callers must check it
 * after loading.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.achievements.AchievementHandler;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;

public class LoadAchievements {

    public static ThrowedExceptions throwLoadAchException = new ThrowedExceptions();
    public static HashMap<String, AchievementHandler.AchievementDefinition> loadedAchievements;

    static public void loadAchDefFromJson() {


        throwLoadAchException.clear();
        // Replaced on every call, so any early return below leaves an empty map rather than null
        // or stale entries.
        loadedAchievements = new HashMap<>();

        AssetManager am = ZTSApplication.getContext().getAssets();

        Gson gson = new Gson();

        AchievementHandler.AchievementDefinitions listAchievs = null;

        String rawFile = FileManager.readAssetTextFile(am, Defines.fileAchDef);
        // A null text means the read failed; the map stays empty and no message is appended here.
        if(rawFile == null) return;
        try {
            listAchievs = gson.fromJson(rawFile, AchievementHandler.AchievementDefinitions.class);
        } catch (Exception e) {
            throwLoadAchException.append("Achievements  Json ERROR:" + Defines.fileAchDef + " x:" + Log.getStackTraceString(e) + ":"+rawFile);
            return;
        }

        if(listAchievs != null && listAchievs.achievementDefinitions != null){


            for(AchievementHandler.AchievementDefinition ad : listAchievs.achievementDefinitions){
                ad.whats = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(ad.trnWhat, "ach.whats"    , ad.id);
                ad.withs = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(ad.trnWith, "ach.withs"    , ad.id);
                if(ad.whats==null) ad.whats = new HashSet<>();
                if(ad.withs==null) ad.withs = new HashSet<>();
                // False only for the three ALL types; e.g. KILL_ALL_OF_WHATS gives false, and a
                // null cntType gives true because EnumSet.contains(null) is false.
                ad.anyWhats = !EnumSet.of(AchievementHandler.EAchievementType.KILL_ALL_OF_WHATS, AchievementHandler.EAchievementType.CONVERT_ALL_OF_WHATS, AchievementHandler.EAchievementType.PRODUCE_ALL_WHATS).contains(ad.cntType);
                ad.fillTexts();

                // A repeated id overwrites the earlier definition.
                loadedAchievements.put(ad.id, ad);

                // Reported but still kept in the map.
                if(!ad.anyWhats){
                    if(ad.scope == AchievementHandler.EAchievementScope.GLOBAL || ad.scope == AchievementHandler.EAchievementScope.IN_ONE_DAY) {
                        //has to be in one turn or in one game...
                        throwLoadAchException.append("Achievements - " + ad.id + " is ALL WHATS type, so please set its scope to IN_ONE_TURN, or IN_ONE_GAME.");

                    }
                }

                if(ad.scope == AchievementHandler.EAchievementScope.IN_ONE_DAY){
                    throwLoadAchException.append("Achievements - " + ad.id + " IN_ONE_DAY is not yet implemented");

                }
            }

        }
    }

}
