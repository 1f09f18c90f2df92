/*
 * Reads semicolon-separated asset text files into static lookup tables for unit types, effects and
 * unit categories, then merges locally stored unit drafts into them. loadAssetFileNamesForUnits
 * fills fileIdentificationsUnit and the name-to-ID map fileIdentificationsUnitID, then calls
 * addUnitDraftsToFileIdents to add valid drafts and drop invalid ones.
 * loadAssetFileNamesForEffects fills fileIdentificationsEffects and stores the effect IDs, sorted
 * by EffectManager, in Const.effectDefIDInPriorOrder. loadCategoriesFile only stores raw rows;
 * processCategoriesList later resolves them into CategoryHandler assignments and
 * fileCategoriesMap, then applies the drafts' categories. The lookup methods read these static
 * maps, so the matching loader must have run before them.
 */
package com.tellevan.strategylibrary.files;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.CategoryHandler;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class FileHandling {

    /**
     * Raw rows stored by loadCategoriesFile; null until that runs, so processCategoriesList called
     * earlier throws NullPointerException on the loop.
     */
    public static ArrayList<CategoryRow> fileCategories;

    /**
     * One unit type, built either from a row of gen_unit_id.txt or from a local unit draft.
     */
    public static class FileIdentificationUnit {
        public int id;
        public String idString;
        public String filenameWithExtension;
        public ArrayList<Unit.ESpecUnitAction> specUnitActions;
        public boolean isTechnology;
        public boolean isFactory;
        public ArrayList<Integer> races;
        public String defaultImageFilenameAndPath;
        public int imgColumns = 1;
        public int costTurn = 0;

        public String getFileNameUnity(){
            // Removes ".txt" and ".json" wherever they appear, e.g. "tank.json" gives "tank";
            // draft entries have an empty filename and give "", and a null filename throws.
            return filenameWithExtension.replace(".txt","").replace(".json","");
        }

        public String getImageFileNameWithoutPath(){
            if(defaultImageFilenameAndPath==null) return "";
            // Returns the last path segment, e.g. "img/units/tank.png" gives "tank.png";
            // String.split drops trailing empty strings, so "img/" gives "img" and "/" gives an
            // empty array and so "".
            if(defaultImageFilenameAndPath.contains("/")){
                String[] parts = defaultImageFilenameAndPath.split("/");
                if(parts.length>0){
                    //last one is filename
                    return parts[parts.length-1];
                }else{
                    return "";
                }
            }else{
                return defaultImageFilenameAndPath;
            }
        }

        public boolean isAnimation() {
            // With the default of 1 column a unit is not an animation; any count above 1 is.
            return imgColumns>1;
        }

        /**
         * The constructor leaves the image path null, imgColumns 1 and costTurn 0; the file loader
         * sets those three afterwards, while draft entries keep the defaults.
         */
        public FileIdentificationUnit(int id, String idString, String file, boolean isTechnology, boolean isFactory,
                                      ArrayList<Unit.ESpecUnitAction> specUnitActions,
                                      ArrayList<Integer> races) {
            this.id = id;
            this.idString = idString;
            this.filenameWithExtension = file;
            this.isTechnology = isTechnology;
            this.isFactory = isFactory;
            this.specUnitActions = specUnitActions;
            this.races = races;
        }
    }

    /**
     * translateUnitTypeIDToName gives "" for an ID missing from fileIdentificationsUnit, so only
     * loaded IDs with a non-empty name count as existing.
     */
    public static boolean isUnitExistsInGame(int unitTypeID) {
        String name = translateUnitTypeIDToName(unitTypeID);
        if (ZTSPacket.isStrEmpty(name)) return false;
        else return true;
    }

    public static class CategoryRow {
        public String[] categories;
        /**
         * Set by loadCategoriesFile or addUnitDrafts; processCategoriesList resolves it to a unit
         * type.
         */
        String idString;

    }

    public enum EFileNameListType {
        LIST_FILE_UNITS,
        LIST_FILE_EFFECTS
    }

    /**
     * Keyed by numeric unit type; the file loader replaces the whole map, while drafts are put
     * into and removed from the current one.
     */
    public static HashMap<Integer, FileIdentificationUnit> fileIdentificationsUnit;
    /**
     * Name-to-ID inverse of fileIdentificationsUnit; created once and only added to or removed
     * from, so a reload keeps names put by earlier loads.
     */
    public static HashMap<String, Integer> fileIdentificationsUnitID= new HashMap<>();
    public static boolean fileIdentificationsEffectFullLoaded = false;


    /**
     * Loads the unit identifications from the asset file, then adds the dynamic draft units.
     */
    public static void loadAssetFileNamesForUnits(String fileNamesRootPath) {
        // Rows go into a local map that is published only after every row has parsed, so a thrown
        // error leaves the previous unit table in place.
        HashMap<Integer, FileHandling.FileIdentificationUnit> identifierList = new HashMap<>();
        String list = FileManager.readAssetTextFile(ZTSApplication.getContext(), fileNamesRootPath + "/gen_unit_id.txt");
        if (list == null)
            throw new RuntimeException("File not found:" + fileNamesRootPath + "/gen_unit_id.txt");
        // Newlines are dropped because rows end at ';', so one row may span several lines; the
        // per-row whitespace removal below also means no field can contain spaces.
        list = list.replace("\n", "");

        int lineCount =0;
        // Row layout:
        // id|idString|file|costTurn|image|imageColumns|specActions|races|isTechnology|isFactory;
        // for example "5|TANK|tank.txt|2|img/tank.png|4|||Y|N" gives ID 5, cost 2, 4 columns, no
        // actions, no races, technology yes, factory no.
        for (String rawRow : list.split(";")) {
            try {
                String row = rawRow.replaceAll("\\s+", "");
                if (ZTSPacket.isStrEmpty(row)) continue;
                // String.split keeps empty fields in the middle but drops trailing ones, so a row
                // ending in empty fields has fewer than ten parts and the index access throws,
                // which is rewrapped below.
                String parts[] = row.split("\\|");
                Integer unitID = 0;
                try {
                    unitID = Integer.valueOf(parts[0]);
                } catch (Exception e) {
                    throw new RuntimeException("id is not integer:" + row);
                }
                String idString = parts[1];
                String fnameAndExtension = parts[2];
                int costTurn = 0;
                // A non-numeric cost quietly stays 0, and a non-numeric column count below quietly
                // stays 1, unlike the ID, which must parse.
                try {
                    costTurn = Integer.valueOf(parts[3]);
                }catch(Exception e){};
                String defaultImagePathAndFileName = parts[4];
                int imageColumns = 1;
                try {
                    imageColumns = Integer.valueOf(parts[5]);
                }catch (Exception e){};
                String specUnitActionsInStr = parts[6];
                ArrayList<ESpecUnitAction> specUnitActions = new ArrayList<>();
                //spec actions
                if (!ZTSPacket.isStrEmpty(specUnitActionsInStr)) {
                    // Each comma-separated name must match an ESpecUnitAction constant exactly,
                    // since Enum.valueOf is case-sensitive; an unknown one fails the whole load.
                    String specsSplitted[] = specUnitActionsInStr.split(",");
                    for (String spec : specsSplitted) {
                        ESpecUnitAction sp = null;
                        try {
                            sp = ESpecUnitAction.valueOf(spec);
                        } catch (Exception e) {
                            throw new RuntimeException("Invalid spec in unit:" + idString + " spec:" + spec);
                        }
                        specUnitActions.add(sp);
                    }
                }
                //races
                ArrayList<Integer> races = new ArrayList<>();
                String raceStr = parts[7];
                if (!ZTSPacket.isStrEmpty(raceStr)) {
                    String raceSplitted[] = raceStr.split(",");
                    for (String race : raceSplitted) {
                        // Unknown race names come back as -1 and abort the load; an empty race
                        // field leaves the list empty, which isRaceInUnitOrRaceless treats as
                        // belonging to every race.
                        Integer raceID = Races.translateRaceIDString(race);
                        if (raceID == -1) {
                            throw new RuntimeException("Invalid race:" + idString + ":" + race);
                        }
                        races.add(raceID);}
                }

                FileIdentificationUnit data = new FileIdentificationUnit(unitID, idString, fnameAndExtension
                ,  ZTSPacket.cmpString("Y", parts[8]), ZTSPacket.cmpString("Y", parts[9]), specUnitActions, races);
                data.defaultImageFilenameAndPath =defaultImagePathAndFileName;
                data.costTurn = costTurn;
                data.imgColumns = imageColumns;
                // A repeated ID replaces the earlier row here, while the name map keeps both names
                // pointing to that ID.
                identifierList.put(unitID, data);
                fileIdentificationsUnitID.put(idString, unitID);
                lineCount++;

            } catch (Exception e) {
                // Every row error, including the specific messages thrown above, is rewrapped with
                // the raw row and the stack trace text.
                throw new RuntimeException("File load error: gen_unit_id.txt row:" + rawRow + Log.getStackTraceString(e));
            }
        }
        fileIdentificationsUnit = identifierList;
        Log.e("LOAD","Fileidentification units loaded:"+lineCount);

        //dynamic draft units:
        addUnitDraftsToFileIdents();
    }

    /**
     * Adds the valid local unit drafts to the unit identifications and removes the invalid ones.
     */
    public static void addUnitDraftsToFileIdents() {
        Log.e("DYNAMIC","LoadBuildlist: have dynamic units?");
        ArrayList<LocalUnitDrafts.UnitDraft> unitDrafts = LocalUnitDrafts.getListDrafts();
        for (LocalUnitDrafts.UnitDraft draft : unitDrafts) {
            // A draft whose definition cannot be found is skipped, so it is neither added nor
            // removed.
            Ui.UiUnit.UnitDefinition md = LocalUnitDrafts.getUdCloneOfType(draft.localUnitTypeID);
            if(md==null) {
                Log.e("DYNAMIC","Error: local loaded uit def not found:"+draft.localUnitTypeID);
                continue;

            }
            Log.e("DYNAMIC","Processing:"+draft.localUnitTypeID);
            if(draft.isDraftInvalid){
                // Removal goes by the definition's type and name, so an invalid draft that shares
                // an ID or name with a file unit removes that unit's entries too.
                removeUnitDraftFromFileIdents(md);
            }else {

                Log.e("DYNAMIC","specunitactions result:"+md.unitStatSheet.unit.translateSpecUnitActions().toString());
                Log.e("DYNAMIC","races result:"+md.unitStatSheet.unit.translateRaces().toString());

                // Actions and races stay null when the definition has none; getFileDataSpecActions
                // and both race checks handle a null list.
                ArrayList<ESpecUnitAction> specUnitActions = null;
                if(md.unitStatSheet.unit.specUnitActions!=null){
                    List<ESpecUnitAction> l= Arrays.asList(md.unitStatSheet.unit.specUnitActions);
                    specUnitActions = new ArrayList<ESpecUnitAction> (l);
                }
                ArrayList<Integer> races = null;
                if(md.unitStatSheet.unit.races!=null) {
                    races = Tools.arrayToArrayList(md.unitStatSheet.unit.races);
                }
                // Draft entries get an empty filename and keep the default image path, column
                // count and cost.
                FileHandling.FileIdentificationUnit data = new FileHandling.FileIdentificationUnit(md.unitType, md.unitTypeName, "",
                        md.unitStatSheet.unit.isTechnology, md.unitStatSheet.unit.isFactory,
                        specUnitActions, races);
                Log.e("DYNAMIC","LoadUnitsFilelist: Adding dynamic unit:"+md.unitTypeName+" : "+md.unitType);
                // put overwrites any file row with the same unit type, so a valid draft replaces
                // it.
                fileIdentificationsUnit.put(md.unitType, data);
                fileIdentificationsUnitID.put(md.unitTypeName, md.unitType);
            }
        }
    }

    private static void removeUnitDraftFromFileIdents(Ui.UiUnit.UnitDefinition md) {
        fileIdentificationsUnit.remove(md.unitType);
        fileIdentificationsUnitID.remove(md.unitTypeName);
    }


    public static class FileIdentificationEffect {
        public int id;
        public String idString;
        public String filenameWithExtension;
        public int priority;
        public String groupsCommaSeparated;
        public String requiresCommaSeparated;


        public FileIdentificationEffect(int id, String idString, String file, int priority,
                                        String groupsCommaSeparated, String requires) {
            this.id = id;
            this.idString = idString;
            this.filenameWithExtension = file;
            this.priority = priority;
            this.groupsCommaSeparated = groupsCommaSeparated;
            this.requiresCommaSeparated = requires;
        }

        public String getEffectNiceName(){
            return Tools.getTextFromStringID(idString, idString);
        }

        public String getFileNameUnity() {
            return filenameWithExtension.replace(".txt","").replace(".json","");
        }

    }

    public static HashMap<Integer, FileIdentificationEffect> fileIdentificationsEffects;
    public static HashMap<Integer, CategoryRow> fileCategoriesMap = new HashMap<>();

    /**
     * Order follows the HashMap, not effect priority; Const.effectDefIDInPriorOrder holds the
     * sorted IDs. Throws NullPointerException before the effects are loaded.
     */
    public static ArrayList<FileIdentificationEffect> getAllEffectFileIdent() {
        ArrayList<FileIdentificationEffect> list = new ArrayList<>();
        Iterator<Integer> it = fileIdentificationsEffects.keySet().iterator();
        while (it.hasNext()) {
            list.add(fileIdentificationsEffects.get(it.next()));
        }
        return list;
    }

    /**
     * Row layout: id|idString|file|groups|requires|priority, with groups and requires kept as raw
     * comma-separated strings; the same newline, whitespace and trailing-field rules apply as for
     * units.
     */
    public static void loadAssetFileNamesForEffects(String filepath) {
        HashMap<Integer, FileIdentificationEffect> identifierList = new HashMap<>();
        String list = FileManager.readAssetTextFile(ZTSApplication.getContext(), filepath+"/gen_effect_id.txt");
        if (list == null)
            throw new RuntimeException("File not found:"+filepath+"/gen_effect_id.txt");
        list = list.replace("\n", "");
        for (String row : list.split(";")) {
            row = row.replaceAll("\\s+", "");
            if (ZTSPacket.isStrEmpty(row)) continue;
            String parts[] = row.split("\\|");
            Integer unitID = 0;
            try {
                unitID = Integer.valueOf(parts[0]);
            } catch (Exception e) {
                throw new RuntimeException("id is not integer:" + row);
            }
            String idString = parts[1];
            String file = parts[2];
            String groups = parts[3];
            String requires= parts[4];
            int priority = 0;
            // A missing or non-numeric priority leaves 0 instead of failing the load.
            if (Tools.isNumeric(parts[5])) {
                priority = Integer.valueOf(parts[5]);
            }
            identifierList.put(unitID, new FileIdentificationEffect(unitID, idString, file, priority,groups,requires));
        }
        fileIdentificationsEffects = identifierList;
        // The key set is copied into an int array, then EffectManager.sortByPriority orders that
        // array.
        com.tellevan.strategylibrary.Const.effectDefIDInPriorOrder = ZTSPacket.arrayToIntArray(new ArrayList<>(identifierList.keySet()));
        com.tellevan.strategylibrary.unit.EffectManager.sortByPriority(com.tellevan.strategylibrary.Const.effectDefIDInPriorOrder, true);
    }

    /**
     * Returns -1 for unknown names; stored names had all whitespace removed, so lookups must use
     * that same form.
     */
    public static int translateUnitTypeNameToId(String idString) {
        Integer unitTypeID = fileIdentificationsUnitID.get(idString);
        if (unitTypeID == null) return -1;
        else return unitTypeID;
    }

    public static String getUnitNiceName(int type) {
        // For an unknown type the string ID passed on is "" with an empty default.
        return Tools.getTextFromStringID(translateUnitTypeIDToName(type),"");
    }

    /**
     * Returns a new list copied from the map's CategoryRow, so callers may change it freely;
     * unknown types give an empty list.
     */
    public static ArrayList<String> getUnitCategoriesShallow(int unitType) {
        ArrayList<String> l= new ArrayList<>();
        if(!fileCategoriesMap.containsKey(unitType)) return l;

        if (fileCategoriesMap.containsKey(unitType)) {
            String[]c = fileCategoriesMap.get(unitType).categories ;
            for(String cc:c) {
                l.add(cc);
            }
        }
        return l;
    }

    public static String translateUnitTypeIDToName(int unitTypeID) {
        FileIdentificationUnit d = fileIdentificationsUnit.get(unitTypeID);
        if (d == null) return "";
        else return d.idString;
    }

    public static String getFileNameOfUnitTypeID(int unitTypeID) {
        FileIdentificationUnit d = fileIdentificationsUnit.get(unitTypeID);
        if (d == null) return "";
        else return d.filenameWithExtension;
    }

    public static FileIdentificationUnit getFileDataOfUnit(int unitTypeID) {
        FileIdentificationUnit d = fileIdentificationsUnit.get(unitTypeID);
        if (d == null) {
            return null;
        }
        else return d;
    }

    /**
     * Unknown types give a new empty list, but known ones return the stored list itself, so
     * changing the result changes the table.
     */
    public static ArrayList<ESpecUnitAction> getFileDataSpecActions(int unitTypeID) {
         FileIdentificationUnit d = fileIdentificationsUnit.get(unitTypeID);
        if (d == null || d.specUnitActions == null) {
            return new ArrayList<>();
        }
        else return d.specUnitActions;
    }
    /**
     * Units without races count as belonging to every race.
     */
    public static boolean isRaceInUnitOrRaceless(int unitTypeID, int raceID) {
        // Example: races [2] with raceID 3 gives false, an empty or null list gives true, and an
        // unknown unit gives false.
        FileIdentificationUnit flu = fileIdentificationsUnit.get(unitTypeID);
        if (flu == null) { return false; }
        if (flu.races == null || flu.races.size() == 0) { return true; }
        if (flu.races.contains(raceID)) { return true; }
        return false;
    }

    /**
     * Only true if the race is listed explicitly for the unit.
     */
    public static boolean isRaceInUnitSurely(int unitTypeID,int raceID){
        FileIdentificationUnit flu = fileIdentificationsUnit.get(unitTypeID);
        if (flu == null) { return false; }
        if (flu.races == null || flu.races.size() == 0) { return false; }
        if (flu.races.contains(raceID)) { return true; }
        return false;
    }

    /**
     * The type must be in the unit table; otherwise getFileDataOfUnit returns null and this
     * dereference, like the one in isFactory, throws NullPointerException.
     */
    public static boolean isTechnology(int unitType) {
        return getFileDataOfUnit(unitType).isTechnology;
    }

    public static boolean isFactory(int unitType) {
        return getFileDataOfUnit(unitType).isFactory;
    }

    /**
     * Unlike the other loaders, the path is fixed. Row layout: name:[cats], with brackets and
     * single quotes stripped, e.g. "TANK:['armor','ground']" gives name "TANK" and categories
     * "armor" and "ground"; a row without ':' throws.
     */
    public static void loadCategoriesFile() {
        ArrayList<CategoryRow> cats = new ArrayList<>();
        String p = "id/gen_unit_categories.txt";
        String filestr = FileManager.readAssetTextFile(ZTSApplication.getContext(), p);
        if (filestr == null)
            throw new RuntimeException("File not found:"+p);
        filestr = filestr.replace("\n", "");
        for (String row : filestr.split(";")) {
            row = row.replaceAll("\\s+", "");
            if (ZTSPacket.isStrEmpty(row)) continue;
            String a[] = row.split(":");
            CategoryRow cr = new CategoryRow();
            cr.idString = a[0];
            cr.categories = a[1].replace("]","").replace("[","").replace("'","").split(",");
            cats.add(cr);
        }
        fileCategories = cats;
    }

    public static void processCategoriesList() {
        for (CategoryRow c : fileCategories) {
            // Each row must resolve to a known unit and each of its categories to a known
            // category, otherwise the load throws; assignments made for earlier rows stay in
            // place.
            int unitType = Unit.translateUnit(c.idString);
            if (unitType == -1)
                throw new RuntimeException("Categories file load problem: unit not found:"+c.idString);
            for (String category : c.categories) {
                int catNo = CategoryHandler.getCat(category);
                if (catNo <= -1)
                    throw new RuntimeException("Categories file load problem: category not found:"+category);
                CategoryHandler.addCatAss(catNo, unitType);
            }
            fileCategoriesMap.put(unitType, c);
        }
        // Draft categories are applied after the file rows so that a draft's row in
        // fileCategoriesMap replaces a file row with the same unit type.
        addUnitDrafts();
    }

    /**
     * Adds the categories of the valid local unit drafts and removes the invalid drafts.
     */
    public static void addUnitDrafts() {
        //dynamic draft units:

        ArrayList<LocalUnitDrafts.UnitDraft> unitDrafts = LocalUnitDrafts.getListDrafts();
        for (LocalUnitDrafts.UnitDraft draft : unitDrafts) {
            // Invalid drafts are removed from the category map and from every category's unit
            // list.
            if (draft.isDraftInvalid) {
                removeUnitDraft(draft);
                continue;
            }
            CategoryRow cr = new CategoryRow();
            cr.idString = draft.ud.unitTypeName;
            int unitType = draft.localUnitTypeID;
            ArrayList<String> categories = new ArrayList<>();
            // Drafts without categories get no row and no assignments; unknown categories are
            // dropped here instead of failing the load as in processCategoriesList.
            if (draft.ud.unitStatSheet.unit.trnCategories != null) {
                for (String category : draft.ud.unitStatSheet.unit.trnCategories) {
                    int catNo = CategoryHandler.getCat(category);
                    if ( catNo!= -1)
                        categories.add(category);
                }
                cr.categories = categories.toArray(new String[0]);

                for (String category : cr.categories) {
                    int catNo = CategoryHandler.getCat(category);
                    if (catNo > -1)
                        CategoryHandler.addCatAss(catNo, unitType);
                }
                fileCategoriesMap.put(unitType, cr);
            }
        }
    }

    /**
     * Removes the draft unit from the category map and from all category assignments.
     */
    private static void removeUnitDraft(LocalUnitDrafts.UnitDraft draft) {
        fileCategoriesMap.remove(draft.localUnitTypeID);
        ArrayList<CategoryHandler.Category> allc = CategoryHandler.getAllCategories();
        for (CategoryHandler.Category c : allc) {
            // Each category is looked up by name to find its assignment in categoryAsses;
            // remove(Integer.valueOf(...)) removes the first matching value, whereas remove(int)
            // would remove by position.
            int cat = CategoryHandler.getCat(c.categoryName);
            CategoryHandler.CategoryAss ass = CategoryHandler.categoryAsses.get(cat);
            if (ass != null) {
                if (ass.units != null) {
                    if (ass.units.contains(draft.localUnitTypeID)) {
                        ass.units.remove(Integer.valueOf(draft.localUnitTypeID));
                    }
                }
            }
        }
    }
}
