package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.Const.EeffectBehaviours;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Unit.EffectAffect;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Keeps two views of aura state: aura to units it affects, and tile to auras covering it. Both are
 * transient, so they must be rebuilt after load with generateAurasOnGameLoadOrGenerate.
 */
public class AuraHandler {

	/** List of auras used with list of units affected by them. */
	transient HashMap<EffectAffect, ArrayList<Unit> > auraAffectedUnits; 
	/**  - used only by aura system, contains tile -> aura effects covering it with their owner units */
	transient ListOfAuraOwnerRelation[][] auraTiles;
	WorldMap map;
	public AuraHandler(WorldMap map) {
		this.map = map;
		//create missing transient fields
		if (auraTiles == null) auraTiles = new ListOfAuraOwnerRelation[map.mapSizeRows][map.mapSizeColumns];
		if (auraAffectedUnits == null) auraAffectedUnits = new HashMap<EffectAffect, ArrayList<Unit>>();

	}
	
	public void generateAurasOnGameLoadOrGenerate(boolean isCalledFromGameGeneration){
		
		// Units under construction emit no aura here, matching the early return in
		// auraUnitSpawnedOrMovedOrDies.
		for (Unit unit : map.getAllPlayerUnits(null, 0)) {
			if (unit.isUnderConstruction) continue;
			if (unit.weaponEffectAffects != null && unit.weaponEffectAffects.size() > 0) {
				for(EffectAffect ea : unit.weaponEffectAffects){ 
					if (ea.getEffectDef().effectBehaviour == EeffectBehaviours.AURA_EFFECT) {
						auraCreated(ea, unit, isCalledFromGameGeneration);
					}
				}
			}
		} 
	}
	
	
	
	
	
	
	
	
	/**
	 * Applies the aura's related effect (effectDefIDRelated) to one unit and records the unit only
	 * if the apply succeeded.
	 */
	private void auraUnitAdd(EffectAffect parentAuraEffect, Unit unit, Unit effectOwnerUnit, boolean isCalledFromGameGeneration) {
		if (unit == effectOwnerUnit) return; //skip evaulating the aura owner unit itself
		ArrayList<Unit> uList = auraAffectedUnits.get(parentAuraEffect);
		// A new list is stored only after a successful apply, so auras that affected nothing leave
		// no entry.
		if (uList == null) uList = new ArrayList<Unit>();
		
		if (!uList.contains(unit)) {
			EffectDef consEffectDef = parentAuraEffect.getEffectDef();
			if (consEffectDef.effectBehaviour != EeffectBehaviours.AURA_EFFECT) throw new RuntimeException("PROGRAMMING or CONFIG ERROR!: aura put called on a non aura effect");
			if (EffectManager.applyEffect(unit, consEffectDef.effectDefIDRelated, effectOwnerUnit, 0, isCalledFromGameGeneration, new Unit.PropChgModifiers(1f))) { //only track units the related effect was actually applied to
				uList.add(unit);
				auraAffectedUnits.put(parentAuraEffect, uList);
			}
			
		}
	}
	
	/** True when the effect on the unit is the related effect of an aura that covers the unit. */
	public boolean isEffectFromAuraOnUnit(Unit unit, EffectAffect effectAffect) {
		for (EffectAffect aura : getAurasAffectingMe(unit)) {
			if (aura.getEffectDef().effectDefIDRelated == effectAffect.getEffectDefID()) return true;
		}
		return false;
	}

	private ArrayList<EffectAffect> getAurasAffectingMe(Unit unit) {
		ArrayList<EffectAffect> result = new ArrayList<EffectAffect>();
		// Linear scan over every active aura; the result can include the aura currently being
		// removed.
		for(EffectAffect key : auraAffectedUnits.keySet()){
			ArrayList<Unit> unitList = auraAffectedUnits.get(key);
			if (unitList.contains(unit)) {
				result.add(key);
			}
		}
		return result;
	}
	
	private void auraUnitAddHierarchical(EffectAffect parentAuraEffect, Unit unit, Unit effectOwnerUnit, boolean isCalledFromGameGeneration, int recursionDepth) {
		auraUnitAdd(parentAuraEffect, unit, effectOwnerUnit, isCalledFromGameGeneration);
		
		if (unit.canCarry() && unit.isCarryingCurrently()) {
			for(Unit carriedUnit : unit.getCarriedUnitsForReading()) {
				// Past depth 50 the carried unit still gets the aura, but its own cargo is not
				// visited, which bounds recursion.
				if (recursionDepth > 50) {
					//stop descending into carried units beyond this depth
					auraUnitAdd(parentAuraEffect, carriedUnit, effectOwnerUnit, isCalledFromGameGeneration);
				}else {
					auraUnitAddHierarchical(parentAuraEffect, carriedUnit, effectOwnerUnit, isCalledFromGameGeneration, recursionDepth + 1);
				}
			}
		}
	}
	
	private void auraUnitRemove(EffectAffect parentAuraEffect, Unit unit) {
		ArrayList<Unit> uList = auraAffectedUnits.get(parentAuraEffect);
		if (uList != null && uList.contains(unit)) {
			if (unit.weaponEffectAffects != null) {
				EffectDef consEffectDef = parentAuraEffect.getEffectDef();
				EffectAffect consEffect = null;
				// Only the first effect whose ID matches the related effect is removed.
				for (EffectAffect ef : unit.weaponEffectAffects) {
					if (ef == null || consEffectDef == null) continue;
					if (ef.getEffectDefID() == consEffectDef.effectDefIDRelated) {
						consEffect = ef; break;
					}
				} 
				if (consEffect != null) {
					removeAuraEffectIfNeeded(unit, consEffect, parentAuraEffect);
				}
			}
			// The unit leaves the list even when no matching effect was found on it.
			uList.remove(unit);
		}
		
	}

	// removes the consequential effect unless another aura still provides it
	private void removeAuraEffectIfNeeded(Unit unit, Unit.EffectAffect consEffect, EffectAffect parentAuraEffect) {
		if (!hasOtherAuraWithSameEffect(unit, consEffect, parentAuraEffect)) {
			EffectManager.removeEffect(unit, consEffect, true);
		}
	}

	private boolean hasOtherAuraWithSameEffect(Unit unit, Unit.EffectAffect consEffect, Unit.EffectAffect parentAuraEffect) {
		// Each aura applies its own copy of a multipliable effect, so that copy is always removed.
		// A non-multipliable effect is shared and kept while another aura still grants it.
		if (consEffect.getEffectDef().isMultipliableEffect) {
			return false;
		}else {
			for (Unit.EffectAffect otherAura : getAurasAffectingMe(unit)) {
				// The excluding check is needed because the unit is still listed under
				// parentAuraEffect at this point.
				if (otherAura != parentAuraEffect && otherAura.getEffectDef().effectDefIDRelated == consEffect.getEffectDefID()) {
					return true;
				}
			}
		}
		return false;
	}

	private void auraUnitRemoveHierarchical(EffectAffect parentAuraEffect, Unit unit, int recursionDepth) {
		auraUnitRemove(parentAuraEffect, unit);
		
		if (unit.canCarry() && unit.isCarryingCurrently()) {
			for(Unit carriedUnit : unit.getCarriedUnitsForReading()) {
				 
				if (recursionDepth > 50) {
					//stop descending into carried units beyond this depth
					auraUnitRemove(parentAuraEffect, carriedUnit);
					
				}else {
					auraUnitRemoveHierarchical(parentAuraEffect, carriedUnit, recursionDepth + 1);
				}
			}
		}
	}
	
	public void auraBeforeVanish(EffectAffect parentAuraEffect) { //aura effect owner will removed ie.: dies
		ArrayList<Unit> uList = auraAffectedUnits.get(parentAuraEffect);
		if (uList != null) {
			for(Unit unit: (ArrayList<Unit>) uList.clone()) { //iterate a copy since removal modifies the list
				auraUnitRemove(parentAuraEffect, unit);
			}
		}
		// Drops the entry even if the list was empty or missing.
		auraAffectedUnits.remove(parentAuraEffect);
		
		// Scans the whole map; emptied tile entries stay allocated rather than being set to null.
		for(int r = 0; r < auraTiles.length; r++) { //remove the aura from the tiles too
			for(int c = 0; c < auraTiles[r].length; c++) {
				ListOfAuraOwnerRelation rowCol = auraTiles[r][c];
				if (rowCol != null)  {
					rowCol.effectOwnerUnit.remove(parentAuraEffect);
				}
			}
		}
		
	}
	
	
	private void auraCreated(EffectAffect parentAuraEffect, Unit unit, boolean isCalledFromGameGeneration) {  
		//register the aura on every tile within its radius and apply it to the units there
		int unitRow = unit.getSafeRowLATER(); int unitCol  = unit.getSafeColLATER();
		int aR = parentAuraEffect.getEffectDef().auraRadius;
		// Scans the square bounding box, then keeps tiles within tile distance. For example,
		// radius 2 at (5,5) checks rows and columns 3 to 7.
		for (int r = unitRow - aR; r <= unitRow + aR; r++) {
			for (int c = unitCol - aR; c <= unitCol + aR; c++) {
				// The in-map check keeps auras near edges from indexing outside auraTiles.
				if (map.isTileInMap(r, c) && WorldMap.getTileDistance(unitRow, unitCol, r, c) <= aR) {
					auraCreatedDoAffectThisTile(parentAuraEffect, unit, isCalledFromGameGeneration, r, c);
				}	
			} //for c
		} //for r
	}

	private void auraCreatedDoAffectThisTile(EffectAffect parentAuraEffect, Unit unit, boolean isCalledFromGameGeneration, int r, int c) {
		//put unit and its effectaffect owner to the aura tiles list
		ListOfAuraOwnerRelation rowCol = auraTiles[r][c];
		if (rowCol == null) {
			rowCol = new ListOfAuraOwnerRelation();
			rowCol.effectOwnerUnit = new HashMap<EffectAffect, Unit>();
			auraTiles[r][c] = rowCol;
		}
		rowCol.effectOwnerUnit.put(parentAuraEffect, unit);
		
		// Only one unit is held per tile; units carried by it are reached through the hierarchical
		// add.
		Unit containedUnit = map.getTileUnits()[r][c];
		if (containedUnit != null) { //there is a unit within aura affecting range
 			auraUnitAddHierarchical(parentAuraEffect, containedUnit, unit, isCalledFromGameGeneration, 0);
		}
	}
	
	
	
	private void auraMovedTo(EffectAffect parentAuraEffect, Unit movedAuraSourceUnit) {
		//remove the aura and recreate it around the new position
		auraBeforeVanish(parentAuraEffect);
		auraCreated(parentAuraEffect, movedAuraSourceUnit, false);
	}
	
	/**
	 * 
	 * @param unit can be also an aura source unit
	 * @param fromTile can nullable when unit just spawned
	 * @param spawnedOrRemoving it is removing from tile
	 */
	public void auraUnitSpawnedOrMovedOrDies(Unit unit, WorldMap.TileLocation fromTile, boolean spawnedOrRemoving) {
		if (unit.isUnderConstruction) return;
		ListOfAuraOwnerRelation fromTileLO = null;
		if (fromTile != null) fromTileLO = auraTiles[fromTile.row][fromTile.column];

		int unitRow = unit.getSafeRowLATER();
		int unitCol = unit.getSafeColLATER();

		ListOfAuraOwnerRelation toTile = null;
		// A negative row or column means the unit has no tile, so no current tile is read.
		if (unitRow > -1 && unitCol > -1) {
			if (! spawnedOrRemoving) {
				toTile = auraTiles[unitRow][unitCol];
			}else {
				//removing: the current tile is the one being left
				fromTileLO = auraTiles[unitRow][unitCol];
			}
		}
		HashMap<EffectAffect, Unit> leaveAffectOwner = null;
		HashMap<EffectAffect, Unit> arriveAffectOwner = null;
		// When both tiles carry auras, only the differences change. From {A,B} to {B,C} gives
		// leave {A} and arrive {C}, and B is left untouched.
		if (fromTileLO != null && fromTileLO.effectOwnerUnit.size() > 0 && toTile != null && toTile.effectOwnerUnit.size() > 0) { 
			// Copies are made here because entries are removed; the other branches only read the
			// live maps.
			leaveAffectOwner = ((HashMap<EffectAffect, Unit>) fromTileLO.effectOwnerUnit.clone());
			arriveAffectOwner = ((HashMap<EffectAffect, Unit>) toTile.effectOwnerUnit.clone());
			for(EffectAffect aura : fromTileLO.effectOwnerUnit.keySet()){
				arriveAffectOwner.remove(aura);
			}
			for(EffectAffect aura : toTile.effectOwnerUnit.keySet()){
				leaveAffectOwner.remove(aura);
			}
		}else if (fromTileLO != null && fromTileLO.effectOwnerUnit.size() > 0){
			leaveAffectOwner = fromTileLO.effectOwnerUnit;
			//no arriveAffectOwner;
		}else if (toTile != null && toTile.effectOwnerUnit.size() > 0){
			arriveAffectOwner = toTile.effectOwnerUnit;
			//no leaveAffectOwner
		}
		
		if (leaveAffectOwner != null) {
			for(EffectAffect effectAffect : leaveAffectOwner.keySet()) {
				auraUnitRemoveHierarchical(effectAffect, unit, 0);   
			}
		}
		if (arriveAffectOwner != null) {
			for(EffectAffect effectAffect : arriveAffectOwner.keySet()) {
				// The owner stored on the tile is the aura's source unit.
				auraUnitAddHierarchical(effectAffect, unit, arriveAffectOwner.get(effectAffect), false, 0); //not called from game generation
			}
		}
		
		if (EffectManager.hasEffectAura(unit) != null) {
			// Iterates over a copy so effect changes made while creating, moving or removing auras
			// cannot disturb the loop.
			for (EffectAffect auraEffect : ((ArrayList<EffectAffect>) unit.weaponEffectAffects.clone())) {   //the unit emits aura(s) itself: create, move or remove them
				if (auraEffect.getEffectDef().effectBehaviour == EeffectBehaviours.AURA_EFFECT) {
					if (! spawnedOrRemoving) {
						// A null fromTile means the unit just spawned, so its auras are created
						// rather than moved.
						if (fromTile == null) {
							auraCreated(auraEffect, unit, false);
						}else {
							auraMovedTo(auraEffect, unit);
						}
					}else {
						auraBeforeVanish(auraEffect);
					}
				}
			}
		}
	}
	/**
	 * Per-tile map from each covering aura to the unit that emits it.
	 */
	class ListOfAuraOwnerRelation {
		HashMap<EffectAffect, Unit> effectOwnerUnit;
	}
	
}
