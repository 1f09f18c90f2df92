/*
 * Reads the initial-setup JSON asset into an InitialSetups object with Gson and copies its
 * contents into static fields of Defines, Game, AnimationTagManager and AiDifficultyManager. The
 * caller picks a phase with ELoadScope. PRE applies the string, integer and bool overrides and
 * registers animations. AFTERUNITS turns race and unit names into ids, so it must run once those
 * names can be translated. Problems are appended to the shared throwLoadInitialSetupException
 * instead of being thrown, and the AI difficulty table is rebuilt on every call unless JSON
 * parsing fails.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulties;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.gui.animations.AnimationTagManager;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;

public class LoadInitialSetup {
    /**
     * Holds the error text from the current load only, because loadInitialSetupFromJson clears it
     * first; read it after a call and before the next one.
     */
    public static ThrowedExceptions throwLoadInitialSetupException = new ThrowedExceptions();


    /**
     * Both phases parse the same file, but each phase applies only its own sections of it.
     */
    public enum ELoadScope
    {
        PRE,
        AFTERUNITS,

    }
    public static void loadInitialSetupFromJson(ELoadScope loadScope) {

        // Clearing first means the errors seen after this call belong to this phase alone.
        throwLoadInitialSetupException.clear();
        AssetManager assetManager =  ZTSApplication.getContext().getAssets();
        final Gson gson = new Gson();
        String info = FileManager.readAssetTextFile(assetManager,  Defines.fileInitialUnitSetup);
        // When the asset text is null, parsing is skipped but the AI difficulty table below is
        // still built.
        if (info != null)
        {
            InitialSetups tmpInitialSetups = null;
            try {
                tmpInitialSetups = gson.fromJson(info, InitialSetups.class);
            }
            catch (Exception e)
            {
                // The entry carries the stack trace and the whole raw text; returning here also
                // skips the AI difficulty setup.
                throwLoadInitialSetupException.append("fileInitialSetup json Error: " + Log.getStackTraceString(e) +":"+ info);
                return;
            }
            if (tmpInitialSetups != null) {

                // Plain key/value overrides need no unit or race lookup, so they can run in the
                // early phase.
                if (loadScope == ELoadScope.PRE)
                    {


                    translateStrings(tmpInitialSetups);
                    translateIntegers(tmpInitialSetups);
                    translateBools(tmpInitialSetups);
                }



                // These translations rely on Races.translateRaceIDString and Unit.translateUnit,
                // so this phase belongs after those tables are loaded.
                if (loadScope == ELoadScope.AFTERUNITS)
                {
                    translateInitialUnitSetup(tmpInitialSetups);
                    translateDailyGiftUnitTypes(tmpInitialSetups);


                }

                // This is assigned in both phases, so the latest call wins; if the JSON lacks
                // gameTechLevelOptions, Gson leaves it null and that null is stored.
                Game.gameTechLevelOptions = tmpInitialSetups.gameTechLevelOptions;

                Log.e("ANIM", "loading params start");
                // Registering only in PRE keeps each entry from being registered a second time
                // when both phases run.
                if (loadScope == ELoadScope.PRE &&
                        tmpInitialSetups.animationEntries != null &&
                        tmpInitialSetups.animationEntries.isEmpty() == false) {
                    Log.e("ANIM", "loading params start inner");
                    for (AnimationTagManager.AnimationEntry animationEntry : tmpInitialSetups.animationEntries) {
                        AnimationTagManager.registerAnimation(animationEntry);
                    }
                }

            }
        }

        {
            // Builds four entries in the order AI1, AI3, AI4, AI2. The first three share the same
            // upgrade-related abilities, while AI2 gets only AI_SILLY_MOVEMENT.
            AiDifficulties tmpDiffs = new AiDifficulties();
            tmpDiffs.items = new ArrayList<>();
            {
                ArrayList<AiDifficulty.EAblility> abilities = new ArrayList<>();
                abilities.add(AiDifficulty.EAblility.UPGRADE_TECHS);
                if (Defines.APP_PREFIX != "AOF")
                    abilities.add(AiDifficulty.EAblility.GRANT_THE_ALL_TECHS);
                abilities.add(AiDifficulty.EAblility.PROP_CHG_TECHS);
                abilities.add(AiDifficulty.EAblility.USE_UPGRADE_UNITS);
                tmpDiffs.items.add(new AiDifficulty( Defines.EController.AI1, abilities));
            }
            {
                ArrayList<AiDifficulty.EAblility> abilities = new ArrayList<>();
                abilities.add(AiDifficulty.EAblility.UPGRADE_TECHS);
                if (Defines.APP_PREFIX != "AOF")
                    abilities.add(AiDifficulty.EAblility.GRANT_THE_ALL_TECHS);
                abilities.add(AiDifficulty.EAblility.PROP_CHG_TECHS);
                abilities.add(AiDifficulty.EAblility.USE_UPGRADE_UNITS);
                tmpDiffs.items.add(new AiDifficulty( Defines.EController.AI3, abilities));
            }
            {
                ArrayList<AiDifficulty.EAblility> abilities = new ArrayList<>();
                abilities.add(AiDifficulty.EAblility.UPGRADE_TECHS);
                if (Defines.APP_PREFIX != "AOF")
                    abilities.add(AiDifficulty.EAblility.GRANT_THE_ALL_TECHS);
                abilities.add(AiDifficulty.EAblility.PROP_CHG_TECHS);
                abilities.add(AiDifficulty.EAblility.USE_UPGRADE_UNITS);


                tmpDiffs.items.add(new AiDifficulty( Defines.EController.AI4, abilities));
            }
            {
                ArrayList<AiDifficulty.EAblility> abilities = new ArrayList<>();
                abilities.add(AiDifficulty.EAblility.AI_SILLY_MOVEMENT);
                tmpDiffs.items.add(new AiDifficulty( Defines.EController.AI2, abilities));
            }

            // This replaces the whole table, so any table from an earlier call is dropped.
            AiDifficultyManager.aiDifficulties = tmpDiffs;

        }

    }

    /**
     * Gson fills this by matching field names to JSON keys. Any section missing from the file
     * stays null, and each translate method checks for that before looping.
     */
    public static class InitialSetups
    {
        InitialUnitSpawning[] initialUnitSpawning;
        String[] trnDailyGiftUnitTypes;
        ArrayList<DefString> defStrings;
        ArrayList<DefInteger> defIntegers;
        ArrayList<DefBool> defBools;

        ArrayList<AnimationTagManager.AnimationEntry> animationEntries;
        ArrayList<Game.GameTechLevelOption> gameTechLevelOptions;
    }

    /**
     * One entry from defStrings, in which the key picks the Defines field that receives val.
     */
    public class DefString
    {
        String key;
        String val;
    }
    /**
     * Here val is boxed, so an entry that has no val in the JSON holds null.
     */
    public class DefInteger
    {
        String key;
        Integer val;
    }
    /**
     * Here val is primitive, so an entry that has no val in the JSON reads as false.
     */
    public class DefBool
    {
        String key;
        boolean val;
    }


    /**
     * One race's starting units, given by name and turned into ids in translateInitialUnitSetup.
     */
    public static class InitialUnitSpawning
    {
        String trnRaceID;
        String[] trnUnitTypesToPlace;
        /**
         * Gson matches this by enum constant name; a name it does not know leaves the field null,
         * and translateInitialUnitSetup reports that.
         */
        WorldMap.EMapStartingUnits mapStartingUnits;
    }

    /**
     * Walks defIntegers in list order and copies each val into the Defines field whose name
     * matches the key, so with a duplicate key the last value stays. Keys that match nothing are
     * reported unless ZTSPacket.isStrEmpty treats them as empty, in which case they are silently
     * skipped.
     */
    private static void translateIntegers(InitialSetups tmpInitialSetups)
    {
        if (tmpInitialSetups.defIntegers == null)
            return;

        // Each entry is handled on its own, so an unknown key is reported and the loop goes on.
        for (DefInteger inte : tmpInitialSetups.defIntegers)
        {
            String key = inte.key;
            if (ZTSPacket.cmpString(key, "MAPEDITOR_DEFAULT_UNIT_ID"))
                Defines.MAPEDITOR_DEFAULT_UNIT_ID = inte.val;

            else if (ZTSPacket.cmpString(key, "DEFINE_UNIT_BIG_HP_VALUE"))
                Defines.DEFINE_UNIT_BIG_HP_VALUE = inte.val;
            else if (ZTSPacket.cmpString(key, "DEFINE_UNIT_BIG_POWER_VALUE"))
                Defines.DEFINE_UNIT_BIG_POWER_VALUE = inte.val;
            else if (ZTSPacket.cmpString(key, "DEFINE_UNIT_SMALL_HP_VALUE"))
                Defines.DEFINE_UNIT_SMALL_HP_VALUE = inte.val;
            else if (ZTSPacket.cmpString(key, "DEFINE_UNIT_SMALL_POWER_VALUE"))
                Defines.DEFINE_UNIT_SMALL_POWER_VALUE = inte.val;

            else if (ZTSPacket.isStrEmpty(key) == false)
                throwLoadInitialSetupException.append("fileInitialSetup json Error: String key is not recognized for integer:"+ key);
        }

    }

    /**
     * Walks defBools the same way as translateIntegers: a matching key sets its Defines flag,
     * later duplicates override earlier ones, unknown non-empty keys are reported, and the loop
     * continues.
     */
    private static void translateBools(InitialSetups tmpInitialSetups)
    {
        if (tmpInitialSetups.defBools == null)
            return;

        for (DefBool aboo : tmpInitialSetups.defBools)
        {
            String key = aboo.key;
            if (ZTSPacket.cmpString(key, "GRAPHICS_MOSTLY_RIGHT"))
                Defines.GRAPHICS_MOSTLY_RIGHT = aboo.val;

            else if (ZTSPacket.cmpString(key, "IS_BONUS_NEGLECTS_EACH_OTHER"))
                Defines.IS_BONUS_NEGLECTS_EACH_OTHER = aboo.val;

            else if (ZTSPacket.cmpString(key, "ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM"))
                Defines.ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM = aboo.val;





            else if (ZTSPacket.isStrEmpty(key) == false)
                throwLoadInitialSetupException.append("fileInitialSetup json Error: String key is not recognized foor bool:"+ key);
        }

    }


    /**
     * Walks defStrings and copies each val into the matching Defines image or folder field.
     * URL_STORE_LINK and APP_PREFIX are accepted and dropped so they are not reported. Any key
     * that starts with GAME_MODE_ appends its val to Defines.gameModeTriggerTemplateMaps, which is
     * added to rather than replaced; for example, GAME_MODE_A and GAME_MODE_B add two entries.
     */
    private static void translateStrings(InitialSetups tmpInitialSetups)
    {
        if (tmpInitialSetups.defStrings == null)
            return;

        for (DefString aval : tmpInitialSetups.defStrings)
        {
            String key = aval.key;
            // Exact keys are tested first, and the GAME_MODE_ prefix test comes after them, so a
            // fixed key is never taken as a game mode.
            if (ZTSPacket.cmpString(key, "IMG_CROSSHAIR"))
                    Defines.IMG_CROSSHAIR = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_BALL"))
                    Defines.IMG_BALL = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_SELECTION"))
                    Defines.IMG_SELECTION = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_HUD_MAPEDIT_RANGED"))
                    Defines.IMG_HUD_MAPEDIT_RANGED = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_HUD_MAPEDIT_BUILDING"))
                    Defines.IMG_HUD_MAPEDIT_BUILDING = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_HUD_MAPEDIT_CLOSECOMBAT"))
                    Defines.IMG_HUD_MAPEDIT_CLOSECOMBAT = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_HUD_MAPEDIT_SHIPS"))
                    Defines.IMG_HUD_MAPEDIT_SHIPS = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_UI_TEAMCOLOR_CHOOSER"))
                    Defines.IMG_UI_TEAMCOLOR_CHOOSER = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_RACE_SELECT"))
                    Defines.IMG_RACE_SELECT = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_RACE_RANDOM"))
                    Defines.IMG_RACE_RANDOM = aval.val;
            else if (ZTSPacket.cmpString(key, "IMG_DEFAULT_LOADING_WALLPAPER"))
                    Defines.IMG_DEFAULT_LOADING_WALLPAPER = aval.val;
            else if (ZTSPacket.cmpString(key, "FOLDER_WALLPAPERS"))
                Defines.FOLDER_WALLPAPERS = aval.val;
            else if (ZTSPacket.cmpString(key, "URL_STORE_LINK")) {
                // recognized, but not applied here
            }
            else if (ZTSPacket.cmpString(key, "APP_PREFIX")) {
                // recognized, but not applied here
            }
            else if (aval.key != null && aval.key.startsWith("GAME_MODE_"))
                Defines.gameModeTriggerTemplateMaps.add(aval.val);

            else if (ZTSPacket.isStrEmpty(key) == false)
                throwLoadInitialSetupException.append("fileInitialSetup json Error: String key is not recognized for string:"+ key);

        }
    }




    /**
     * Turns each name in trnDailyGiftUnitTypes into a unit id with Unit.translateUnit and stores
     * the resulting array in Defines.dailyGiftUnitTypes. A result of -1 means the name is unknown;
     * it is reported and ends the loop. A null or empty list returns early and leaves the earlier
     * value in place.
     */
    private static void translateDailyGiftUnitTypes(InitialSetups tmpInitialSetups) {
        if (tmpInitialSetups.trnDailyGiftUnitTypes == null || tmpInitialSetups.trnDailyGiftUnitTypes.length <= 0)
            return;

        // The array gets one slot per JSON name, and index fills the slots in the same order as
        // the names.
        int []dailyGiftUnitTypes = new int[tmpInitialSetups.trnDailyGiftUnitTypes.length];

        String foo;
        int unitId;
        int index = 0;
        for (String trnDailyGiftUnitType : tmpInitialSetups.trnDailyGiftUnitTypes) {
            foo = trnDailyGiftUnitType;
            unitId = Unit.translateUnit(foo);
            if (unitId == -1) {
                throwLoadInitialSetupException.append("trnDailyGiftUnitTypes json no unit type found: " + foo);
                break;
            }
            dailyGiftUnitTypes[index] = unitId;
            index++;
        }
        // This replaces any earlier array.
        Defines.dailyGiftUnitTypes = dailyGiftUnitTypes;

    }

        /**
         * Builds one Defines.InitialUnitSetup per race entry from the resolved race id, the unit
         * ids, the starting-units option and BUILTIN_CATEGORY_UNITS, then stores them in
         * Defines.initialUnitSetups. Null entries are skipped without using a slot, so index
         * counts only the setups that were built. A missing race, unit list or starting-units
         * value is reported and ends the whole loop.
         */
        private static void translateInitialUnitSetup(InitialSetups tmpInitialSetups) {
        if (tmpInitialSetups.initialUnitSpawning == null || tmpInitialSetups.initialUnitSpawning.length <= 0)
            return;

        int raceId;
        Defines.InitialUnitSetup initialUnitSetups[] = null;

        try {
            // The array is sized to the full JSON array, one slot for each entry including null
            // ones.
            initialUnitSetups = new Defines.InitialUnitSetup[tmpInitialSetups.initialUnitSpawning.length];
        } catch (Exception e) {
            throwLoadInitialSetupException.append("fileInitialSetup json malformed json array maybe: initialUnitSpawning?: ");
        }


        int index = 0;

        for (InitialUnitSpawning initialUnitSpawning : tmpInitialSetups.initialUnitSpawning) {
            if (initialUnitSpawning == null)
                continue;
            String foo;
            int unitId;
            // A result of -1 from the race lookup means the name is not known.
            raceId = Races.translateRaceIDString(initialUnitSpawning.trnRaceID);
            if (raceId == -1) {
                throwLoadInitialSetupException.append("fileInitialSetup json no race found: " + initialUnitSpawning.trnRaceID);
                break;
            }

            if (initialUnitSpawning.trnUnitTypesToPlace == null) {
                throwLoadInitialSetupException.append("fileInitialSetup json no trnUnitTypesToPlace for race: " + initialUnitSpawning.trnRaceID);
                break;
            }
            // The array matches the name list; for example, two unit names give int[2], filled
            // through index1.
            int[] unitTypesToPlace = new int[initialUnitSpawning.trnUnitTypesToPlace.length];
            int index1 = 0;
            for (String trnUnitTypesToPlace : initialUnitSpawning.trnUnitTypesToPlace) {
                foo = trnUnitTypesToPlace;
                unitId = Unit.translateUnit(foo);
                // An unknown unit name ends only this inner loop, and the race's setup is still
                // built with the ids found before it.
                if (unitId == -1) {
                    throwLoadInitialSetupException.append("fileInitialSetup json no unit type found: " + foo);
                    break;
                }
                unitTypesToPlace[index1] = unitId;
                index1++;
            }
            // Gson leaves this null when the JSON omits the value or names an enum constant that
            // does not exist.
            if (initialUnitSpawning.mapStartingUnits == null) {
                throwLoadInitialSetupException.append("fileInitialSetup json unknown EMapStartingUnits: " + initialUnitSpawning.mapStartingUnits);
                break;
            }

            initialUnitSetups[index] = new Defines.InitialUnitSetup(raceId,
                    Defines.EInitialUnitSetupType.BUILTIN_CATEGORY_UNITS,
                    initialUnitSpawning.mapStartingUnits,
                    unitTypesToPlace);
            index++;

        }
        // The array is stored even when the loop ended early.
        Defines.initialUnitSetups = initialUnitSetups;
    }

}
