package com.tellevan.strategylibrary.unit;

import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;

/**
 * 
 * This class stores complex data on transformation:
 * which unit-types the original will transform into, and
 * how the target will transform (see {@link ESpec}), for example:
 * <br>- keep name
 * <br>- keep enchants
 * <br>- reset or clear action and movement
 * <br>- keep HP
 * <br>
 */

public class Transform {

	/**It can be the original type or several codes of units to transform into.
	 * If more than one code is added, one will be chosen randomly.*/
	public int[] targetUnitTypes;
	
	public enum ESpec {
		KEEP_HP,
		KEEP_HP_VALUE,
		KEEP_NAME,
		KEEP_ENCHANTS,
		TO_GAIA,
		TO_EFFECT_CASTER_PLAYER,
		RESET_ACTION,
		RESET_MOVEMENT,
		RESET_ACTION_MOVEMENT,
		CLEAR_ACTION,
		CLEAR_MOVEMENT,
		CLEAR_ACTION_MOVEMENT,
		DROP_ID,
		/**Replaces the chosen unit type with the player's production override*/
		TO_LATEST_TYPE,
		}
	private ESpec [] specs;
	
	public Transform(int[] unitTypes, ESpec[] list) {
		this.targetUnitTypes = unitTypes;
		this.specs = list;
	}
	
	/**
	 * Null specs means no spec applies, so the result is always false.
	 */
	public boolean hasSpec(ESpec what) {
		if (specs == null)
			return false;
		for(ESpec item : specs) {
			if (item == what) {
				return true;
			}
		}
		return false;
	}
	
	public ArrayList<TechAndTransform> techDependentTransform;
	
	public void addTechDependent(int techReq, Transform trn) {
		if (this.techDependentTransform == null) {
			techDependentTransform = new ArrayList<>();
		}
		techDependentTransform.add(new TechAndTransform(techReq, trn));
	}
	
	
	/**
	 * Return which transform config to use based on the given technologies.
	 * @param techAvailable can be null
	 */
	public Transform getTransform(Player techAvailable) {
		Transform trn = this;
		if (this.techDependentTransform != null && this.techDependentTransform.size() > 0) {
			// Entries are scanned from the last added backwards. The most recently added entry
			// whose tech the player owns wins. A null player picks the last entry. With no match,
			// this transform is used.
			for (int i = techDependentTransform.size() - 1; i >= 0; i--) {
				if (techAvailable == null || techAvailable.hasTech(techDependentTransform.get(i).tech)) {
					trn =  techDependentTransform.get(i).trn; 
					break;
				}
			}
		}
		return trn;
	}
	
	/**
	 * Returns the selected unit-type, or randomly one unit-type from the transform set.
	 * 
	 * @param player
	 * @param selectedUnitType
	 * @return
	 */
	public int getTransformTargetUnitType(Player player, Integer selectedUnitType) {
		int result;
		// An explicit selection takes the place of the random pick. TO_LATEST_TYPE is still
		// applied to it when a player is given.
		if (selectedUnitType != null) {
			result = selectedUnitType;
		} else{
			result = ZTSRandomize.arrayGetRandom(this.targetUnitTypes);
		}
		if (player != null && hasSpec(ESpec.TO_LATEST_TYPE))
			result = Unit.getProductionOverride(
					UnitSamples.getSample(result), 
					null, 
					player, 
					UnitRelations.ERndProdScope.PRODUCTION, 
					Unit.EOvr.ALL);
		return result;
	}
	
	public class TechAndTransform{
		int tech;
		Transform trn;
		public TechAndTransform(int tech, Transform trn) {
			this.tech = tech;
			this.trn = trn;
		}
	}

	public static String logMeSafe(Transform trn) {
		String result = "no transform asked";
		if(trn != null)
			result = "to_types:" + Tools.logIntArray(trn.targetUnitTypes);
		return result;
	}
	
}
