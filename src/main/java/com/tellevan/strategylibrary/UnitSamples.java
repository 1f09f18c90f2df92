/*
 * Builds and caches one Unit sample per unit type, loaded on demand from an asset file or a local
 * draft when getSample first asks for that type. getSampleOnDemandLoad creates the Unit and stores
 * it in samples first, then translates its JSON namings, fills references, shop items and
 * buildables, and removes the entry again if any step throws. The bulk path (initSamplesNOT_USED)
 * fills every type, translates in two passes and then builds the upgrade cache.
 * fillUnitUpgradeCache pairs units that require a tech with units that list that tech in
 * revokerTechs and records each pair in UnitRelations.upgradeDefs.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.files.LocalUnitDrafts;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.HashSet;

import org.andengine.util.adt.array.ArrayUtils;

public class UnitSamples {
    /**
     * Loaded samples keyed by unit type; each entry is put before its load has finished and is
     * removed if the load throws.
     */
    public static transient SparseArrayToGson<Unit> samples = new SparseArrayToGson<>();
    /**
     * Unit types, as decimal strings, whose on-demand load is still running; a second request for
     * one of them returns at once instead of loading again.
     */
    public static transient ArrayList<String> samplesBeingProcessed = new ArrayList<>();

    public static void clearMemory(){
        // Swaps in an empty map, so every later getSample reloads from file; samplesBeingProcessed
        // is left as it is.
        samples = new SparseArrayToGson<>();
    }

    public static void clearSample(int sampleType){
        Log.e("DYNAMIC","Clearing sample:"+sampleType);
        samples.remove(sampleType);
    }

    /**
     * Not anymore used
     */
    public static void setFactoryBuildablesNOT_USED() {
        // For every sample taken as a possible factory, the buildable set is rebuilt from scratch
        // from all other samples that name it in builders. For example, unit 30 with builders {4},
        // not in the non-buildable list, ends up in sample 4's set.
        SparseArrayToGson<Unit> allSamples = samples;
        int[] nonBuildables = Game.getNonBuildableUnits();
        for (int i = 0; i < allSamples.size(); i++) {
            int factoryType = allSamples.keyAt(i);
            Unit factoryUnit = allSamples.get(factoryType);
            factoryUnit.unitCanBuildTheseTypes = new HashSet<>();
            for (int j = 0; j < allSamples.size(); j++) {
                int unitType = allSamples.keyAt(j);
                Unit unit = allSamples.get(unitType);
                if (unitType != factoryType && unit.builders != null && unit.builders.contains(factoryType) && !factoryUnit.unitCanBuildTheseTypes.contains(unitType))
                    if (!ArrayUtils.contains(nonBuildables, unitType))//this means not non buildable(like terrain/corpse) & not led buildable either
                        factoryUnit.unitCanBuildTheseTypes.add(unitType);
                else Log.e("Wrong json config", "ot buildable but factory is assigned:" + unit.unitTypeName);
            }
        }
    }

    /**
    load a sample in memory
     on demand, go with this, instead of initALlUnitsMappings
    * @param unitType
     */
    public static Unit getSample(int unitType) {
        // Types -1 and 0 never load and give null.
        if(unitType==-1||unitType==0)return null;
        // The load runs under the class lock, but the read below does not, so the result is
        // whatever samples holds once the lock is released.
        getSampleOnDemandSyncronized(unitType);
        return samples.get(unitType);
    }

    /**
     * synchronized because samples can be requested from multiple threads
     * @param unitType
     */
    public static synchronized void getSampleOnDemandSyncronized(int unitType) {
        // Only a missing entry triggers a load; a partly built entry already counts as present.
        if (samples.get(unitType) == null) {
            getSampleOnDemandLoad(unitType);
        }
    }

    /**
     * loads a unit definition but returns it so it can be edited in unit editor
     * load it without signature key, preserve the signature behaviour, as this will be called from editopr
     * @param unitType
     * @return
     */
    public static Ui.UiUnit.UnitDefinition getSampleOnDemandLoadForUnitEdit(int unitType) {
        if (!Unit.isUnitDraft(unitType)) {
            String fileName = FileHandling.getFileNameOfUnitTypeID(unitType);
            // A type with no mapped file gives null rather than an exception, unlike the on-demand
            // load. Nothing here touches samples.
            if (fileName == null) return null;
            Ui.UiUnit.UnitDefinition ud = LoadUnitDefinitions.loadUnitDefinitionInner(ZTSApplication.getContext().getAssets(), fileName, null, true);
            return ud;
        }else return LocalUnitDrafts.getUdCloneOfType(unitType);
    }

    /**
    on demand unit load, partial
    features: -can be used by edit local unit
    -loads one file only (not all json units )
     */
    public static void getSampleOnDemandLoad(int unitType) {
        // A nested request for a type that is still loading returns at once. Because
        // fillUnitObject has already stored the unit, getSample then hands back that partly filled
        // sample.
        if(samplesBeingProcessed.contains(""+unitType))
            return;
        samplesBeingProcessed.add(""+unitType);
        try {
            boolean isUnitDraft=Unit.isUnitDraft(unitType);
            if(isUnitDraft){
                Log.e("DYNAMIC","loading unitsample of unit draft:"+unitType);
                LoadUnitDefinitions.loadUnitDefinition(LocalUnitDrafts.getUdCloneOfType(unitType));
            }else{
                String fileName = FileHandling.getFileNameOfUnitTypeID(unitType);
                // Non-draft types must map to an asset file; an empty name fails the whole load
                // through the catch below.
                if(Tools.isStrEmpty(fileName)){throw new RuntimeException("Unit type not loaded from unit types file:"+unitType);}
                boolean isLoadSignatureRequired=false;
                LoadUnitDefinitions.loadUnitDefinition(ZTSApplication.getContext().getAssets(), fileName, null,isLoadSignatureRequired);
            }
            // The sample is stored here, before translation and reference filling, so it is
            // visible to nested loads from this point on.
            Unit unit = fillUnitObject(null, unitType);
            boolean preserveEmptyArrays=false;
            LoadUnitDefinitions.translateAllJsonNamings(unit,preserveEmptyArrays);
            clearTrnArraysAfterTranslate(unit);
            setModifierRelationByValidTargets(unit);

            // Load errors from a draft are tolerated: the sample stays in memory, but references,
            // shop items, buildables and ancestors are not filled. For a non-draft type the same
            // errors abort the load.
            boolean hasLoadExceptions=LoadUnitDefinitions.throwLoadUnitDefinitionException.isSet();
            if(hasLoadExceptions&&!isUnitDraft){//dont through exceptions when editing own units in game, not necessarry
                throw new RuntimeException("throwLoadUnitDefinitionException:"+LoadUnitDefinitions.throwLoadUnitDefinitionException.get());
            }
            if(!hasLoadExceptions) {
                LoadUnitDefinitions.loadUnitDefinitionFillReferencesItem(unitType);
                LoadShopItems.loadShopConfigJoinToUnitType(unit);
                // Buildables are looked up only for units that are factories or can build; others
                // keep whatever the constructor set.
                if(unit.isFactory()||unit.canBuild()){
                    unit.unitCanBuildTheseTypes= LoadBuilders.getBuildablesThisUnitTypeCanBuild(unit.type);
                }
                UnitRelations.fillRequiresRevokerAncestorForUnit(unit);
                Log.e("UNIT_RUNTIME_LOAD","Runtime loaded Ready1:"+unit.unitTypeName);
            }else{
                Log.e("UNIT_RUNTIME_LOAD","unit load skipped as had error on custom made own unit"+unit.unitTypeName);
            }
        }catch(Exception e){
            // Both the stored sample and the in-progress mark are removed, so a later request
            // retries the whole load instead of getting a half-filled unit.
            samples.remove(unitType);
            samplesBeingProcessed.remove(""+unitType);
            throw new RuntimeException("Unit " + unitType + " ondemand load:" + Log.getStackTraceString(e));
        }
        samplesBeingProcessed.remove(""+unitType);
    }

    /**
     * The version argument is ignored; the answer depends only on whether the type exists in the
     * game.
     */
    public static boolean unitVersionCheck(int type, String version){
        //legacy call
        return FileHandling.isUnitExistsInGame(type);
    }

    public static boolean hasSamples() {
        // samples is only assigned new maps here, so this is false only if other code sets the
        // field to null.
        return samples !=null;
    }


    /**
    initSamples of all units and translate
    normally should of course use ondemand load with getSampleOnDemandLoad
     */
    public static void initSamplesNOT_USED(WorldMap wm, boolean force) {
        initSamplesNOT_USED(wm,force,true,null);}

    public static void initSamplesNOT_USED(WorldMap wm, boolean force,boolean saveCache, GameForm.OnLoadProgressListener progressListener) {
        if (Defines.isL())
            Defines.logv("translateAllJsonNamingsInAnUnitlist", "initsampleallunits start");
        // isSamplesUnInitialized always returns false, so this body runs only when force is true.
        if(force||isSamplesUnInitialized()) {
            String loadText = Lang.getString(R.string.splash_game_loading_units);
            if (progressListener != null) progressListener.onLoadProgress(loadText + " 10%");

            Unit.translateAllJsonNamingsErrors.clear();
            if (progressListener != null) progressListener.onLoadProgress(loadText + " 20%");
            fillUnitObjects(wm);
            if (progressListener != null) progressListener.onLoadProgress(loadText + " 30%");

            // Translation runs twice over all samples, first with true and then with false; the
            // trn arrays are cleared only after the second pass, so the first pass leaves them in
            // place.
            translateJsonNamingsNOT_USED(true);
            if (progressListener != null) progressListener.onLoadProgress(loadText + " 40%");

            if (progressListener != null) progressListener.onLoadProgress(loadText + " 50%");

            translateJsonNamingsNOT_USED(false);
            if (progressListener != null) progressListener.onLoadProgress(loadText + " 60%");
            Game.units.finalizeArrays();
            if (progressListener != null) progressListener.onLoadProgress(loadText + " 70%");

            setModifierRelationsByValidTargetsNOT_USED();
            if (progressListener != null) progressListener.onLoadProgress(loadText + " 80%");

            if (saveCache) {
                // Builds the upgrade cache last, after every sample has been translated and
                // modifiers have been set.
                fillUnitUpgradeCache();
            }
        }
    }

    /**
     * creates a sample for every known unit type
     */
    static void fillUnitObjects(WorldMap wm) {
        // A null type list leaves samples unchanged.
        if(Unit.getAllUnitTypes()!=null)
        for (int unitType : Unit.getAllUnitTypes()) {
            fillUnitObject(wm, unitType);
        }
    }

    /**
     * creates a sample and stores it
     * @param wm
     * @param unitType
     * @return
     */
    private static Unit fillUnitObject(WorldMap wm, int unitType) {
        // The constructor's third argument is true for every sample created here. Any earlier
        // sample of the same type is replaced.
        Unit unit = new Unit(wm, unitType,true);
        samples.put(unitType, unit);
        return unit;
    }

    public static boolean isSamplesUnInitialized() {
        return false;
    }


    /**
     * Modifiers cannot be filled at fillsampleallunits, as it needs effects already filled also
     */
    static void setModifierRelationsByValidTargetsNOT_USED() {
        for (int i = 0; i < samples.size(); i++) {
            int listType = samples.keyAt(i);
            // Goes through getSample, so each key already present is returned without reloading.
            setModifierRelationByValidTargets(getSample(listType));
        }
    }

    /**
     * currently does nothing
     * @param unit
     */
    private static void setModifierRelationByValidTargets(Unit unit) {

    }


    static void translateJsonNamingsNOT_USED(boolean firstTime) {
        for (int i = 0; i < samples.size(); i++) {
            int listType = samples.keyAt(i);
            LoadUnitDefinitions.translateAllJsonNamings(getSample(listType),firstTime);
        }
        if (!firstTime) {
            for (int i = 0; i < samples.size(); i++) {
                int listType = samples.keyAt(i);
                clearTrnArraysAfterTranslate(getSample(listType));
            }
        }
    }

    private static void clearTrnArraysAfterTranslate(Unit unit) {
        // Drops the trn arrays once translation has consumed them; the translated values stay on
        // the unit.
        unit.trnRevokerTechs=null;
        unit.trnRequires=null;
        unit.trnBuilders=null;
        unit.trnModifiers=null;
    }

    public static void fillUnitUpgradeCache() {
        int[] unitTypes = Unit.getAllUnitTypes();
        // First pass removes the cached upgrade defs of every type, loading each sample on the
        // way; types -1 and 0 give null and are skipped.
        for(int among:unitTypes){
            Unit amongUnit=getSample(among);
            if(amongUnit!=null) {
                UnitRelations.upgradeDefs.remove(amongUnit.type);
            }
        }
        for(int unit:unitTypes){
            Unit furtherUnit=getSample(unit);
            if(furtherUnit==null)throw new RuntimeException("This tech/unit is not in sampleallunits:"+unit);
            // Technologies and units without requires cannot be upgrades, so they are skipped.
            if(furtherUnit.isTechnology||furtherUnit.hasRequires()==false)continue;
            HashSet<Integer> requires=furtherUnit.requires;
            for(Integer require:requires){
                int requiredType=require;
                Unit requiredUnit=getSample(requiredType);
                boolean found=false;
                int[] betweenTechs;
                // A unit with a positive upgradeAncestor is only checked against that ancestor;
                // otherwise every unit type is a candidate.
                if(furtherUnit.upgradeAncestor>0){
                    betweenTechs=new int[]{furtherUnit.upgradeAncestor};
                }else betweenTechs=unitTypes;
                for(int among:betweenTechs){
                    Unit amongUnit=getSample(among);
                    if(amongUnit==null)throw new RuntimeException("This tech/unit is not in sampleallunits(2):"+among);
                    // A candidate counts only if it is not a technology and its revokerTechs
                    // contains the required type. For example, unit 12 requiring tech 5 and unit 7
                    // revoking 5 give one def built from 7, 12 and 12's requires, stored under
                    // keys 12, 5 and 7.
                    if(amongUnit.isTechnology==false&&amongUnit.hasRevokerTechs()) {
                        for (Integer canRevoke : amongUnit.revokerTechs) {
                            if (canRevoke == requiredType) {
                                // the revoked unit is replaced by this unit when the required tech is present
                                Unit.UnitUpgradeDef newDef = new Unit.UnitUpgradeDef(among, unit, requires);
                                cacheUnitUpgradeDefAdd(furtherUnit.type, newDef);
                                cacheUnitUpgradeDefAdd(requiredUnit.type,newDef);
                                cacheUnitUpgradeDefAdd(amongUnit.type, newDef);
                                found = true;
                                break;
                            }
                        }
                    }
                    // Only the first matching candidate is used for each required type; later
                    // candidates that revoke the same tech are ignored.
                    if(found)break;
                }
            }
        }
    }

    /**
     * adds the upgrade def to the list of the given unit type, unless an equal one is already there
     * @param unitTypeThatIsGranted
     * @param newDef
     */
    public static void cacheUnitUpgradeDefAdd(int unitTypeThatIsGranted, Unit.UnitUpgradeDef newDef){
        // Creates the list for a type on its first def.
        if(UnitRelations.upgradeDefs.get(unitTypeThatIsGranted)==null){
            UnitRelations.upgradeDefs.put(unitTypeThatIsGranted,new ArrayList<>());
        }
        ArrayList<Unit.UnitUpgradeDef> oldDefs=UnitRelations.upgradeDefs.get(unitTypeThatIsGranted);
        boolean equals=false;
        for(Unit.UnitUpgradeDef oldDef:oldDefs){
            // Defs are equal when granted type, revoked type and grantor tech all match. This also
            // stops the same def going into one list twice when two of the three keys passed by
            // fillUnitUpgradeCache are the same type.
            if(oldDef.grantedUnitType==newDef.grantedUnitType&&oldDef.revokedUnitType==newDef.revokedUnitType&&oldDef.getGrantorTech()==newDef.getGrantorTech()) {
                equals = true;
                break;
            }
        }
        if(equals==false) {
            oldDefs.add(newDef);
        }
    }



}
