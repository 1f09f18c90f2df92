/*
 * Keeps a unit's terrain-driven effects in step with the tile it stands on. applyToUnit strips
 * every effect whose origin is Unit.AFFECT_TERRAIN, then attaches the effects of each configured
 * affect that matches the tile's terrain type, the unit's type and the player's tech requirements.
 * Because removal always comes first, repeated calls don't stack effects.
 */
package com.tellevan.strategylibrary.map.terrain

import com.tellevan.strategylibrary.Const
import com.tellevan.strategylibrary.Unit
import com.tellevan.strategylibrary.unit.EffectManager
import java.util.stream.Collectors

object TerrainAffectHandler {

    fun applyToUnit(unit: Unit) {
        // With no terrain affects configured, it returns before removal, so any terrain effects
        // already on the unit stay.
        if (!Const.terrainAffects.hasTerrainAffects()) {
            return
        }
        removeAffects(unit)
        val tile = unit.map.tileTerrain[unit.safeRow][unit.safeCol]
        // A tile without a terrain type ID leaves the unit with no terrain effects once the
        // removal above has run.
        if (tile.hasTerrainTypeID()) {
            addAffects(unit, tile.terrainTypeID)
        }
    }

    private fun addAffects(unit: Unit, terrainTypeID: Int) {
        val affectList = Const.terrainAffects.affectList
        // An affect is kept only when hasTechToRequirement returns null. A null terrainTypeIds
        // list never matches, because null == true is false.
        val matchingAffects = affectList.stream()
            .filter {affect -> affect.terrainTypeIds?.contains(terrainTypeID) == true &&
                    affect.affectedUnits.contains(unit.type) &&
                    unit.player.hasTechToRequirement(affect.requires, false, true) == null}
            .collect(Collectors.toList())
        for (affect in matchingAffects) {
            // origin 3 marks effects attached by terrain
            affect.effects.forEach { EffectManager.applyEffectAttachAndRunFORKOTLIN(unit, null,
                Unit.AFFECT_TERRAIN, Const.effectDefs.get(it), false, null, 1f)
            }
        }
    }

    private fun removeAffects(unit: Unit) {
        val weaponEffectAffects = unit.weaponEffectAffects
        if (weaponEffectAffects == null) {
            return
        }
        // The matches are copied into a separate list first, so removeEffect never runs while
        // weaponEffectAffects is being iterated.
        val terrainAffects = weaponEffectAffects.stream()
            .filter {it.origin == Unit.AFFECT_TERRAIN}
            .collect(Collectors.toList())
        for (affect in terrainAffects) {
            EffectManager.removeEffect(unit, affect, true)
        }
    }
}
