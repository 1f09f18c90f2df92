/*
 * Turns effect definitions from JSON, taken either from a supplied string or from an asset text
 * file, into Const.EffectDef objects, and then resolves their string-named references into numeric
 * IDs or objects stored on the same definition. Parsing goes through Gson, then init, then a fixed
 * chain of translators that handle unit types, effect IDs, transforms, textures, sprites, spec
 * enums, cost lists, weapon slots and special-effect codes. Only an unreadable file or unparsable
 * JSON throws. A name that can't be resolved is appended to the shared static collector
 * throwLoadEffectDefinitionException, the field gets a fallback value, and loading goes on.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;
import com.tellevan.strategylibrary.unit.Transform;

import java.util.ArrayList;
import java.util.Arrays;

public class LoadEffectDefs {

    /**
     * Shared by every translator in this class and never reset here, so messages from many
     * definitions build up in one collector until some other code reads it.
     */
    public static ThrowedExceptions throwLoadEffectDefinitionException = new ThrowedExceptions();


    /**
     * Returns the raw JSON text of one effect asset. A null result from the reader becomes a
     * RuntimeException that names the file, so callers never receive null.
     */
    public static String getEffectDefinitionJson(AssetManager am, String filename)
    {
        if (Defines.isL())
            Defines.loge("EFFECT ADDED", "adding");

        // The path is built by plain string concatenation with no separator added, so filename
        // must fit directly after Defines.effectsPath.
        String json_ret = FileManager.readAssetTextFile(am, Defines.effectsPath+filename);
        if (json_ret==null){
            throw new RuntimeException("EFFECT load IO problem!:"+filename);
        }
        return json_ret;
    }

    //Loads the definition from the given json, or from the file if the json is empty
    public static void loadEffectDefinition(AssetManager am, String filename, String ifItIsJsonTheJsonIfNullFileWillBeLoaded){
        // Only one of the two inputs is used: a non-empty JSON string wins, and the filename is
        // then used only in error messages.
        Gson gson =  new Gson();


        Const.EffectDef effectDef = null;
        String json = ifItIsJsonTheJsonIfNullFileWillBeLoaded;

        // A json argument that ZTSPacket.isStrEmpty reports as empty makes the method read the
        // asset file named by filename.
        if (ZTSPacket.isStrEmpty(json))
            json = getEffectDefinitionJson(am, filename);

        try{
            // Parse errors of any kind are wrapped below with the file name, the full stack trace
            // and the whole JSON text, so the bad entry can be found from the message alone.
            effectDef =gson.fromJson(json, Const.EffectDef.class);
        } catch (Exception x){
            throw new  RuntimeException("Effect Json ERROR:"+filename+" x:"+ Log.getStackTraceString(x)+":"+json);
        }

        // Parsing is finished at this point; init and name translation are handed to the overload
        // that takes the parsed object.
        loadEffectDefinition(am, effectDef);
    }

    //Inits an already parsed definition and translates its string namings
    public static void loadEffectDefinition(AssetManager am, Const.EffectDef effectDef){
        // The name resource ID is zeroed before init, so any value for it that came from the JSON
        // is discarded.
        effectDef.effectNameResID = 0;

        // Init runs before the translation chain, so the translators below work on the already
        // initialised object.
        effectDef.init(effectDef.effectDefID,false);

        // Translation failures don't throw; after this call the definition may hold fallback
        // values, and the reasons are only in throwLoadEffectDefinitionException.
        loadEffectDefinitionTranslationSingle(effectDef);

        if (Defines.isL())
            Defines.loge("EFFECT ADDED", "added:"+effectDef.effectNameString);
    }

    /**
     * Goes over every entry in Const.effectDefs in two separate passes: all translations finish
     * before any initChecks runs, so checks never see a half-translated definition. Only
     * initChecks is wrapped in try/catch; an exception from a translator still propagates and
     * stops the loop.
     */
    public static void loadEffectDefinitionTranslationsNOTUSED_ONLY_MODDED(){

        //Preloading:
        for (int i=0; i<Const.effectDefs.size(); i++){
            // Position-based walk: keyAt(i) gives the key at position i, and get(key) then fetches
            // that definition.
            int key = Const.effectDefs.keyAt(i);
            Const.EffectDef effectDef = Const.effectDefs.get(key);
            loadEffectDefinitionTranslationSingle(effectDef);
        }

        //Loading, inits
        for (int i=0; i<Const.effectDefs.size(); i++){
            int key = Const.effectDefs.keyAt(i);
            Const.EffectDef effectDef = Const.effectDefs.get(key);
            try{
                effectDef.initChecks();
            } catch (Exception x){
                // A failing check is recorded with its stack trace, and the loop goes on to the
                // next definition instead of aborting.
                throwLoadEffectDefinitionException.append("Effect initChecks:: "+ Log.getStackTraceString(x));
            }
        }
    }

    /**
     * Runs the translators in a fixed order on one definition. A translator whose trn input is
     * null leaves its output untouched, so values that are already set survive a repeated call.
     */
    private static void loadEffectDefinitionTranslationSingle(Const.EffectDef effectDef)
    {
        transformTrnActionUnitID(effectDef);
        transformTrnEffectDefIDRelated(effectDef);
        transformTrnEffectDefIDOnFail(effectDef);
        translateActionUnitIDForCaster(effectDef);
        translateTrnTransformTo(effectDef);
        translateGraphics(effectDef);
        translateTrnSpecs(effectDef);
        translateTrnAffectedEffects(effectDef);
        translateTrnRequires(effectDef);
        translateTrnRevokers(effectDef);
        translateTrnSpecCostTypeList(effectDef);
        translateTrnRemovingWeaponSlots(effectDef);
        translateTrnSystemSpecialEffectID(effectDef);
    }

    //The effect defs has preloaded the actionUnitID into this string
    //And needs to be transformed
    public static void transformTrnActionUnitID(Const.EffectDef effectDef) {
        // A null name means no change at all. Any non-null name first resets the target to -1,
        // which is also the value left for "NO_UNIT" and for unknown names.
        if (effectDef.trnActionUnitID ==null) return;

        effectDef.propertyChangerUnitID =-1;

        // "NO_UNIT" is the explicit way to say there is no unit: it gives -1 with no error,
        // whereas a misspelled name gives -1 plus a message. For example, "NO_UNIT" yields
        // propertyChangerUnitID = -1 and nothing is logged.
        if (!ZTSPacket.cmpString("NO_UNIT", effectDef.trnActionUnitID)) {
            int translated = Unit.translateUnit(effectDef.trnActionUnitID);
            if (translated==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" the action Unit type name string not found: "+ effectDef.trnActionUnitID);
            }else{
                effectDef.propertyChangerUnitID = translated;
            }
        }
    }

    /**
     * Same rules as transformTrnActionUnitID, but it reads trnActionUnitIDForCaster and writes
     * propertyChangerUnitIDForCaster.
     */
    public static void translateActionUnitIDForCaster(Const.EffectDef effectDef) {
        if (effectDef.trnActionUnitIDForCaster ==null) return;

        effectDef.propertyChangerUnitIDForCaster =-1;

        if (!ZTSPacket.cmpString("NO_UNIT", effectDef.trnActionUnitIDForCaster) ){
            int translated = Unit.translateUnit(effectDef.trnActionUnitIDForCaster);
            if (translated==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" the action for caster Unit type name string not found: "+ effectDef.trnActionUnitIDForCaster);
            }else{
                effectDef.propertyChangerUnitIDForCaster = translated;
            }
        }
    }

    /**
     * Unlike the unit IDs, the fallback here is 0, not -1. An empty string silently leaves 0, and
     * an unknown name logs a message and also leaves 0.
     */
    public static void transformTrnEffectDefIDRelated(Const.EffectDef effectDef) {
        if (effectDef.trnEffectDefIDRelated ==null) return;

        effectDef.effectDefIDRelated =0;

        // Only a non-empty name is looked up. Because the default was set just above, an empty
        // string in the JSON clears any earlier related ID.
        if (!ZTSPacket.isStrEmpty(effectDef.trnEffectDefIDRelated)){
            int translated = Const.translateEffectDefIDString(effectDef.trnEffectDefIDRelated);
            if (translated==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" trnEffectDefIDRelated name string can not be identified by translateEffectDefIDString: "+ effectDef.trnEffectDefIDRelated);
            }else{
                effectDef.effectDefIDRelated = translated;
            }
        }
    }

    /**
     * Same pattern as transformTrnEffectDefIDRelated: the fallback is 0, an empty string stays
     * silent, and an unresolved name is logged.
     */
    public static void transformTrnEffectDefIDOnFail(Const.EffectDef effectDef) {
        if (effectDef.trnEffectDefIDOnFail ==null) return;

        effectDef.effectDefIDOnFail =0;

        if (!ZTSPacket.isStrEmpty(effectDef.trnEffectDefIDOnFail)){
            int translated = Const.translateEffectDefIDString(effectDef.trnEffectDefIDOnFail);
            if (translated==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" trnEffectDefIDOnFail name string can not be identified by trnEffectDefIDOnFail: "+ effectDef.trnEffectDefIDOnFail);
            }else{
                effectDef.effectDefIDOnFail = translated;
            }
        }
    }

    public static void translateTrnTransformTo(Const.EffectDef effectDef) {
        if (effectDef.trnTransformTo ==null) return;
        // A failed lookup is logged, but transformTo is still assigned, so it becomes null and any
        // earlier transform is overwritten.
        Transform find = Const.getTransformation(effectDef.trnTransformTo);
        if (find==null){
            throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" the transform name string not found: "+ effectDef.trnTransformTo);
        }
        effectDef.transformTo = find;
    }


    /**
     * Maps a fixed set of names to numeric codes by checking them one after another. DEFAULT gives
     * 0, and each other known name gives one fixed code between 100 and 125. For example,
     * "SYSTEM_SPECIAL_EFFECT_HEAL" sets 101.
     */
    public static void translateTrnSystemSpecialEffectID(Const.EffectDef effectDef) {
        if (effectDef.trnSystemSpecialEffectID ==null) return;

        // Each matching branch returns at once, so only one code is ever written for a given name.
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_DEFAULT")){
            effectDef.systemSpecialEffectID =0;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_CONVERT")){
            effectDef.systemSpecialEffectID =100;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_HEAL")){
            effectDef.systemSpecialEffectID =101;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_DISENCHANT")){
            effectDef.systemSpecialEffectID =102;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_SUMMON")){
            effectDef.systemSpecialEffectID =103;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_SUMMON_IMMEDIATE")){
            effectDef.systemSpecialEffectID =117;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_REGENERATION")){
            effectDef.systemSpecialEffectID =104;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_FORESTWALK")){
            effectDef.systemSpecialEffectID =108;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_MOUNTAINWALK")){
            effectDef.systemSpecialEffectID =109;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_WATERWALK")){
            effectDef.systemSpecialEffectID =110;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_AIRWALK")){
            effectDef.systemSpecialEffectID =111;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_TRANSFORM1")){
            effectDef.systemSpecialEffectID =112;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_TRANSFORM2")){
            effectDef.systemSpecialEffectID =124;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_TRANSFORM_BY_GROUP")){
            effectDef.systemSpecialEffectID =125;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_REVEAL")){
            effectDef.systemSpecialEffectID =119;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_RELOCATE")){
            effectDef.systemSpecialEffectID =118;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_ANIMATE_DEAD")){
            effectDef.systemSpecialEffectID =113;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_ENVIRONMENTAL")){
            effectDef.systemSpecialEffectID =114;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_TARGET_AND_AREA")){
            effectDef.systemSpecialEffectID =123;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_DISABLE")){
            effectDef.systemSpecialEffectID =115;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_LASTSTURN_MODIFIER")){
            effectDef.systemSpecialEffectID =116;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_PROD_SPEEDUP")){
            effectDef.systemSpecialEffectID =120;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_COOLDOWN_MODIFIER")){
            effectDef.systemSpecialEffectID =121;
            return;
        }
        if (ZTSPacket.cmpString(effectDef.trnSystemSpecialEffectID,"SYSTEM_SPECIAL_EFFECT_TERRAIN_DECORATION_SET")){
            effectDef.systemSpecialEffectID =122;
            return;
        }

        // Reached only when no branch matched. systemSpecialEffectID then keeps its previous
        // value, and a new name needs its own branch above this line.
        throwLoadEffectDefinitionException.append("Speceffect string unknown: "+ effectDef.trnSystemSpecialEffectID);
    }

    /**
     * Handles six independent optional references, three textures and three sprites. A null name
     * skips that field. A lookup result of -1 is logged and replaced by 0, so later code sees 0
     * for a missing graphic and never -1.
     */
    public static void translateGraphics(Const.EffectDef effectDef) {
        if (effectDef.trnIndicatorTextureID !=null){
            // The indicator texture goes through a setter and getter, while the other five fields
            // are assigned directly.
            effectDef.setIndicatorTextureID(PreparedTextures.translateTextureIDString(effectDef.trnIndicatorTextureID));
            if (effectDef.getIndicatorTextureID()==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" TrnIndicatorTextureID load: texture not found: "+effectDef.trnIndicatorTextureID);
                effectDef.setIndicatorTextureID(0);
            }
        }
        if (effectDef.trnButtonTextureID !=null) {
            effectDef.buttonTextureID = PreparedTextures.translateTextureIDString(effectDef.trnButtonTextureID);
            if (effectDef.buttonTextureID==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" TrnButtonTextureID load: texture not found: "+effectDef.trnButtonTextureID);
                effectDef.buttonTextureID=0;
            }
        }
        if (effectDef.trnActionTextureID !=null) {
            effectDef.actionTextureID = PreparedTextures.translateTextureIDString(effectDef.trnActionTextureID);
            if (effectDef.actionTextureID==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" TrnActionTextureID load: texture not found: "+effectDef.trnActionTextureID);
                effectDef.actionTextureID=0;
            }
        }

        if (effectDef.trnProjectileSpriteID !=null) {
            effectDef.projectileSpriteID = PreparedSprites.translateSpriteIDString(effectDef.trnProjectileSpriteID);
            if (effectDef.projectileSpriteID==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" TrnProjectileSpriteID load: sprite not found: "+effectDef.trnProjectileSpriteID);
                effectDef.projectileSpriteID=0;
            }
        }
        if (effectDef.trnDecorSpellcastSpriteID !=null) {
            effectDef.decorSpellcastSpriteID = PreparedSprites.translateSpriteIDString(effectDef.trnDecorSpellcastSpriteID);
            if (effectDef.decorSpellcastSpriteID==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" trnDecorSpellcastSpriteID load: sprite not found: "+effectDef.trnDecorSpellcastSpriteID);
                effectDef.decorSpellcastSpriteID=0;
            }
        }
        if (effectDef.trnSpotAnimationSpriteID !=null) {
            effectDef.spotAnimationSpriteID = PreparedSprites.translateSpriteIDString(effectDef.trnSpotAnimationSpriteID);
            if (effectDef.spotAnimationSpriteID==-1){
                throwLoadEffectDefinitionException.append("effect load:"+effectDef.effectNameString+" trnSpotAnimationSpriteID load: sprite not found: "+effectDef.trnSpotAnimationSpriteID);
                effectDef.spotAnimationSpriteID=0;
            }
        }
    }



    /**
     * A null trnSpecs leaves specs unchanged. Otherwise specs is cleared first, and it stays null
     * unless at least one name resolves.
     */
    public static void translateTrnSpecs(Const.EffectDef effectDef) {
        if (effectDef.trnSpecs ==null) return;

        effectDef.specs = null;

        ArrayList<Const.ESpec> specs = new ArrayList<>();



        for (String name : effectDef.trnSpecs) {
            Const.ESpec type;
            try {
                // valueOf needs the exact enum constant name, case included. A null element throws
                // NullPointerException and is handled the same way as an unknown name.
                type = Const.ESpec.valueOf(name);
            } catch (IllegalArgumentException | NullPointerException x) {
                //unknown names are reported below
                type = null;
            }

            if (Defines.isL()) Log.v("Effectdef specs list :"," type?"+name+" -> "+type);

            // Unknown names are logged and dropped, so the output can be shorter than the input.
            // For example, ["A", "bogus"], with A a valid constant, gives a one-element array.
            if (type !=null){
                specs.add(type);
            }else{
                throwLoadEffectDefinitionException.append("Effect load:"+effectDef.effectNameString+" specs name string not found: "+name);
            }
        }




        // An empty input list, or one where every name is invalid, leaves specs null rather than a
        // zero-length array.
        if (specs.size()>0){
            effectDef.specs = new Const.ESpec[specs.size()];
            for (int i=0; i<specs.size(); i++) {
                effectDef.specs[i]=specs.get(i);
            }
        }
    }

    /**
     * Collects target effect names from two sources: first every known effect file whose groups
     * include a requested group, in keySet order, and then the explicit trnAffectedEffectDefs
     * names. The combined list is then resolved to IDs.
     */
    public static void translateTrnAffectedEffects(Const.EffectDef effectDef) {
        String[] tempAffects =effectDef.trnAffectedEffectDefs;
        ArrayList<String> list = new ArrayList<>();

        if (effectDef.affectedEffectGroups!=null) {
            if (effectDef.affectedEffectGroups.size()>0) {
                for (Integer key : FileHandling.fileIdentificationsEffects.keySet()) {
                    String effectName = FileHandling.fileIdentificationsEffects.get(key).idString;

                    // The stored group list and each wanted group are both wrapped in commas, so
                    // the substring test only matches whole entries. For example, with "fire,ice"
                    // and group "ice", ",fire,ice," contains ",ice,", while group "ic" does not
                    // match.
                    String path = ","+FileHandling.fileIdentificationsEffects.get(key).groupsCommaSeparated+",";
                    for (String group: effectDef.affectedEffectGroups){
                        String groupWithComma = ","+group+",";
                        // An effect that belongs to two requested groups is added once per group,
                        // so its ID can appear more than once in the result.
                        if (path.contains(groupWithComma)){
                            list.add(effectName);
                        }
                    }
                }
            }
        }

        if (tempAffects!=null) list.addAll(Arrays.asList(tempAffects));

        // If neither source gives any names, affectedEffectDefs is not touched. If names are given
        // but none resolve, the helper returns null and affectedEffectDefs becomes null.
        if (list.size()>0) effectDef.affectedEffectDefs = translateTrnEffectsToArray(list,"Effect load: affectedEffectDefs ");
    }


    public static void translateTrnSpecCostTypeList(Const.EffectDef effectDef) {
        if (effectDef.trnSpecCostTypeList !=null) {
            // The unit-list translation is delegated to LoadUnitDefinitions. The field label and
            // the effect name are passed along only to identify the source in its messages.
            effectDef.specCostTypeList = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(effectDef.trnSpecCostTypeList,"trnSpecCostTypeList",effectDef.effectNameString);
        }
    }

    /**
     * Builds an int array with the same length and order as removingWeaponSlotTypes, mapping each
     * enum value to its Unit slot constant.
     */
    public static void translateTrnRemovingWeaponSlots(Const.EffectDef effectDef) {
        if (effectDef.removingWeaponSlotTypes==null) return;

        effectDef.removingWeaponSlots = new int[effectDef.removingWeaponSlotTypes.length];

        // i counts every position, including failed ones, so output index i always matches input
        // index i.
        int i=0;
        for (Unit.EWeaponSlotType slotType : effectDef.removingWeaponSlotTypes) {
            if (slotType!=null) {
                switch (slotType) {
                    case WP1:
                        effectDef.removingWeaponSlots[i]=Unit.WEAPON_EFFECT_SLOT_WP_1;
                        break;
                    case WP2:
                        effectDef.removingWeaponSlots[i]=Unit.WEAPON_EFFECT_SLOT_WP_2;
                        break;
                    case HEAL:
                        effectDef.removingWeaponSlots[i]=Unit.WEAPON_EFFECT_SLOT_HEAL;
                        break;
                    case SPELLCAST:
                        effectDef.removingWeaponSlots[i]=Unit.WEAPON_EFFECT_SLOT_SPELLCAST;
                        break;
                    case MEND:
                        effectDef.removingWeaponSlots[i]=Unit.WEAPON_EFFECT_SLOT_MEND;
                        break;
                    default:
                        // Any enum constant without a case here is logged and leaves 0, the
                        // default of a new int array. For example, [WP1, null] gives
                        // [WEAPON_EFFECT_SLOT_WP_1, 0] and reports index 1.
                        throwLoadEffectDefinitionException.append("Effect load: "+effectDef.effectNameString+"  removingWeaponSlotTypes unknown: "+slotType.name());
                }
            }else{
                throwLoadEffectDefinitionException.append("Effect load: "+effectDef.effectNameString+"  removingWeaponSlotTypes unknown on index: "+i);
            }
            i++;
        }
    }

    /**
     * Resolves the required unit type names. Any negative result counts as not found and is
     * skipped. requires is cleared first and stays null unless at least one name resolves.
     */
    public static void translateTrnRequires(Const.EffectDef effectDef) {
        if (effectDef.trnRequires==null) return;

        effectDef.requires = null;

        ArrayList<Integer> list = new ArrayList<>();

        for (String item: effectDef.trnRequires) {
            int unitTypeID = Unit.translateUnit(item);
            if (Defines.isL()) Log.v("Effectdef requireslist:", " type?"+item+" -> "+unitTypeID);

            if (unitTypeID>-1){
                list.add(unitTypeID);
            }else{
                throwLoadEffectDefinitionException.append("Effect load: "+effectDef.effectNameString+"  requires name string not found: "+item);
            }
        }

        if (list.size()>0) effectDef.requires = list;
    }

    //blockers
    public static void translateTrnRevokers(Const.EffectDef effectDef) {
        // Same logic as translateTrnRequires, but it fills revokers from trnRevokers.
        if (effectDef.trnRevokers ==null) return;

        effectDef.revokers = null;

        ArrayList<Integer> list = new ArrayList<>();

        for (String item: effectDef.trnRevokers) {
            int unitTypeID = Unit.translateUnit(item);
            if (Defines.isL()) Log.v("Effectdef revokerslist:", " type?"+item+" -> "+unitTypeID);

            if (unitTypeID>-1){
                list.add(unitTypeID);
            }else{
                throwLoadEffectDefinitionException.append("Effect load: "+effectDef.effectNameString+"  revokers name string not found: "+item);
            }
        }

        if (list.size()>0) effectDef.revokers = list;
    }

    /**
     * Resolves effect names to IDs and skips the unresolved ones. It returns null, not an empty
     * array, when nothing resolves. isFailDetail is joined directly to the message text, so
     * callers include their own trailing space.
     */
    public static int[] translateTrnEffectsToArray(String[] strings, String isFailDetail)
    {
        ArrayList<Integer> summonEffectListTemp = new ArrayList<>();

        for (String item: strings) {
            int unitTypeID = Const.translateEffectDefIDString(item);
            // The log tag says affectedEffectDefs whichever caller uses this helper.
            if (Defines.isL()) Log.v("Effectdef translation:","affectedEffectDefs type?"+item+" -> "+unitTypeID);

            if (unitTypeID>-1){
                summonEffectListTemp.add(unitTypeID);
            }else{
                throwLoadEffectDefinitionException.append(isFailDetail+"name string not found: "+item);
            }
        }


        int[] ret_list = null;
        if (summonEffectListTemp.size()>0){
            ret_list = ZTSPacket.arrayToIntArray(summonEffectListTemp);
        }
        return ret_list;
    }

    /**
     * Same behaviour as the array overload, for list input. translateTrnAffectedEffects uses this
     * one because it builds its names in an ArrayList.
     */
    public static int[] translateTrnEffectsToArray(ArrayList<String> strings, String isFailDetail)
    {
        ArrayList<Integer> summonEffectListTemp = new ArrayList<>();

        for (String item: strings) {
            int unitTypeID = Const.translateEffectDefIDString(item);
            if (Defines.isL()) Log.v("Effectdef translation:","affectedEffectDefs type?"+item+" -> "+unitTypeID);

            if (unitTypeID>-1){
                summonEffectListTemp.add(unitTypeID);
            }else{
                throwLoadEffectDefinitionException.append(isFailDetail+"name string not found: "+item);
            }
        }


        // Null is returned when nothing resolves, which is how translateTrnAffectedEffects ends up
        // storing null.
        int[] ret_list = null;
        if (summonEffectListTemp.size()>0){
            ret_list = ZTSPacket.arrayToIntArray(summonEffectListTemp);
        }
        return ret_list;
    }
}
