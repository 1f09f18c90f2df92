/*
 * Holds the serializable definition shared by buildable units and techs: display strings, type id,
 * sets of required, modifying and builder types, allowed races, cost in turns and shop links. The
 * instance checks read static tables in UnitRelations, Races and FileHandling, so those tables
 * must be loaded before they are called. Transient fields are not serialized and start empty or
 * zero after deserialization. The static helpers test list membership, pick a random type weighted
 * by inverse cost turn, and clamp cost turns to at least 1.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.andengine.util.adt.array.ArrayUtils;

public class Buildable implements java.io.Serializable {
	public enum ESubType {
		TECH,
		TECH_LEVEL_UP
	}
	public String className;
	public String name;
	public String urlImage;
	public String urlDoc;
	public int type;
	public HashSet<Integer> requires;
	public HashSet<Integer> modifiers;
	public HashSet<Integer> builders;
	public transient HashSet<Integer> equivalents;
	public transient HashSet<Integer> revokerTechs;
	public transient String unitTypeName;
	public boolean isNeedMapGrant = false;
	public transient int descriptiveTextResID = 0;
	public int[] races;
	public int costTurn = 1;
	public boolean isTechnology = false;
	
	public int[] grantorShopItems;
	public int upgradeAncestor;
	
	public ESubType buildableSubType = null; 
	/**
	 * This buildable is freely built in "fun mode" games.
	 */
	public boolean isFunModeBuildable = false;
	
	public Buildable() {
		// getClass() gives the runtime subclass, so a subclass instance stores its own simple name
		// here, not "Buildable".
		className = this.getClass().getSimpleName();
	}
	
	public boolean isRndProd() {
		return UnitRelations.unitsInsteadOf.containsKey(type);
	}
	
	public static boolean isRndProdType(int unitType) {
		return UnitRelations.unitsInsteadOf.containsKey(unitType);
	}

	/**
	 * True if this type has replacement units and none of them points back to this type.
	 */
	public boolean isRndProdReal() {
		// A type with no entry in unitsInsteadOf is not random-produced at all, so the loop is
		// skipped.
		boolean res = UnitRelations.unitsInsteadOf.containsKey(type);
		if (res) {
			// The loop does not break, so a single replacement whose target equals this type makes
			// the result false, whatever the other entries are.
			for(UnitRelations.InsteadOfUnit iou : UnitRelations.unitsInsteadOf.get(type)) {
				if (iou.unitTypeTo == type) {
					res = false;
				}
			}
		}
		
		return res;
	}

	public boolean hasRequires() {
		return requires != null && requires.size() > 0;
	}
	
	public boolean hasRequires(int type) {
		return hasRequires() && requires.contains(type);
	}
	
	public boolean hasRevokerTechs() {
		return revokerTechs != null && revokerTechs.size() > 0;
	}

	public boolean hasRevokerTech(int type) {
		return hasRevokerTechs() && revokerTechs.contains(type);
	}
	
	/**
	 * This also checks if game is multi-race or not
	 * @param race
	 */
	protected boolean isRaceRelevant(int race) {
		if (Races.isMultiRaceGame()) {
			// In a multi-race game the type is relevant only when the race appears in its own
			// races array; in a single-race game every race counts.
			return ArrayUtils.contains(races, race);
		} else {
			return true;
		}
	}
	
	/**
	 * This also checks if game is multi-race or not
	 * @param race
	 */
	protected static boolean isRaceRelevant(int unitOrBuildableType, int race) {
		if (Races.isMultiRaceGame()) {
			// Same rule as the instance version, but looks the races up by type id through
			// FileHandling, so no instance is needed.
			return FileHandling.isRaceInUnitOrRaceless(unitOrBuildableType, race);
		} else {
			return true;
		}
	}
	
	public static boolean isShopTechnology(int forUnit) {
		ArrayList<Integer> forUnits = ShopItems.shopUnitShopitemRelation.get(forUnit);
		// A missing entry and an empty list both give false.
		if (forUnits != null && forUnits.size() > 0) {
			return true;
		} else {
			return false;
		}
	}

	public static boolean isListContains(Collection<Integer> listAll, int type) {
		if (listAll != null) {
			for(int listItem: listAll) {
				if (listItem == type) {	return true; }
			}
		}
		
		return false;
	}

	/**
	 * Picks a random item, weighted by the inverse of its cost turn (not-set cost turns count as 1).
	 * @param listAll
	 */
	public static int getRandomFromList(Collection<Integer> listAll) {
		// First pass sums the weights 1/costTurn over all items so that the second pass can
		// normalize each weight to a share of 1.
		double chanceSumm = 0;
		for(int listItem: listAll) {
			FileHandling.FileIdentificationUnit itemUnit = FileHandling.getFileDataOfUnit(listItem);
			int costTurnSafe = getSafeCostTurn(itemUnit.costTurn);
			chanceSumm += 1f / (float)costTurnSafe;
		}

		double chanceRandom = Math.random();
		double summ = 0;
		// Defaults to the first item, both as a fallback when float rounding leaves the running
		// sum just under the random value and as the precondition check: an empty collection
		// throws here.
		int res = listAll.iterator().next();
		for(int listItem: listAll) {
			FileHandling.FileIdentificationUnit itemUnit = FileHandling.getFileDataOfUnit(listItem);
			int costTurnSafe = getSafeCostTurn(itemUnit.costTurn);
			// Example: cost turns 1, 2, 4 give weights 1, 0.5, 0.25 and a sum of 1.75, so the
			// shares are 0.571, 0.286 and 0.143; a random value of 0.7 passes the first running
			// sum (0.571) and stops at the second (0.857), picking the middle item.
			double chance = 1f / (float)costTurnSafe / chanceSumm;
			summ += chance;
			if (summ > chanceRandom) {
				res = listItem;
				break;
			}
		}
		
		return res;
	}

	/**
	 * Cost turn of the unit, with non-positive values replaced by 1.
	 * @param unit
	 */
	public static int getSafeCostTurn(Unit unit) {
		int costTurnSafe = unit.costTurn; 
		// Zero or negative cost turns become 1, so the 1/costTurn weights never divide by zero;
		// for example -3 becomes 1 and 5 stays 5.
		costTurnSafe = costTurnSafe <= 0 ? 1 : costTurnSafe;
		return costTurnSafe;
	}

	/**
	 * Zero costturn issue mitigate
	 * @param changedNonZeroCostTurn
	 */
	public static int getSafeCostTurn(int changedNonZeroCostTurn) {
		// Same clamp on a raw value: 0 becomes 1, 4 stays 4.
		int costTurnSafe = changedNonZeroCostTurn <= 0 ? 1 : changedNonZeroCostTurn;
		return costTurnSafe;
	}

	public HashSet<Integer> equivalentsGet() {
		// The cast throws ClassCastException when this instance is not a Unit, so only call this
		// on units.
		Unit unit = ((Unit)this);
		HashSet<Integer> equivalentsChecked = 
				LoadUnitDefinitions.translateUnitlistRuntimeArraylist(unit, this.equivalents, unit.trnEquivalents, "trnEquivalents", unit.unitTypeName);
		return equivalentsChecked;
	}
}
