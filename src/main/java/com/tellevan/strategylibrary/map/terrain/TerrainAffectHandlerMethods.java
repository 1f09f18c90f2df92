/*
 * Re-applies terrain-dependent effects to a unit. When terrain affects are configured, it removes
 * every effect the unit carries with terrain origin. It then reads the tile under the unit and
 * attaches the effects of each affect whose terrain ids, unit types and tech requirement all
 * match. applyToUnitIfNeeded wraps this with null checks and the map's own need check.
 */
package com.tellevan.strategylibrary.map.terrain;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.files.LoadConsts;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;

public class TerrainAffectHandlerMethods {

    public static void applyToUnit(Unit ut){

        if(Const.terrainAffects.hasTerrainAffects()) {
            // Old terrain effects are removed first, so effects from a previous tile do not stack
            // with those of the current one.
            removeAffects(ut);
            WorldMap.Tile tileTerrain = ut.map.getTileTerrain()[ut.getSafeRow()][ut.getSafeCol()];
            if (tileTerrain.hasTerrainTypeID()) {
                addAffects(ut, tileTerrain.terrainTypeID);
            }
        }
    }

    public static void applyToUnitIfNeeded(Unit ut){
        if(ut!=null && ut.map!=null && ut.map.isNeedTerrainAffectsApply(ut)){
            applyToUnit(ut);
        }
    }


    private static void addAffects(Unit ut, int terrain){
        ArrayList<LoadConsts.TerrainAffect> eaffectAffect = new ArrayList<>();
        if(Const.terrainAffects.affectList!=null) {
            for (LoadConsts.TerrainAffect affect : Const.terrainAffects.affectList) {
                // Affects with no terrain ids are skipped before any matching is tried.
                if(affect.terrainTypeIds==null) continue;
                boolean b1 = affect.hasTerrainTypeID(terrain);
                boolean b2 = affect.hasAffectedUnitType(ut.type);
                // A null result from the tech check is read as the requirement being met.
                boolean b3 = ut.getPlayer().hasTechToRequirement(affect.requires, false, true)==null;
                if(b3 && b1 && b2) {
                    eaffectAffect.add(affect);
                }
            }
            //apply affects to unit now, origin 3 marks terrain effects
            for (LoadConsts.TerrainAffect terrainAffect : eaffectAffect) {
                for (int effectIndex : terrainAffect.effects) {
                    EffectManager.applyEffectAttachAndRun(ut, null, Unit.AFFECT_TERRAIN, EffectManager.getEffectDefSafe(effectIndex), false, null, new Unit.PropChgModifiers(1f));
                }
            }
        }
    }
    private static void removeAffects(Unit ut){
        if(ut.weaponEffectAffects!=null) {
            for (Unit.EffectAffect effectAffect : ut.getWeaponEffectsListClone()) {//avoid ConcurrentModificationException...
                if (effectAffect.origin == Unit.AFFECT_TERRAIN) {
                    EffectManager.removeEffect(ut, effectAffect, true);
                }
            }
        }

    }

}
