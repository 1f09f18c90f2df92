/*
 * Holds the skin definitions loaded for one unit type and answers queries over defs. The three
 * lookups scan linearly and return the first match, or null when defs is null or nothing matches.
 * getMaxRarity and getAllCosmeticIDs iterate defs directly, so defs must be set before they are
 * called.
 */
package com.tellevan.strategylibrary.cosmetics;

import com.tellevan.strategylibrary.Ui.UiUnit.UnitDefinition;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticRarity;
import com.tellevan.strategylibrary.cosmetics.CosmCommon.ECosmeticType;

import java.util.ArrayList;

public class CosmUnit {

	public int unitType;
	
	public String unitTypeName;
	
	/**
	 * skin definitions of the unit
	 */
	public ArrayList<UnitDefinition> defs;

	public UnitDefinition getDefBySkinID(int cosmeticID) {
		if (defs==null) return null;
		for (int jx=0;jx<defs.size();jx++) {
			UnitDefinition unitDefinition = defs.get(jx);
			if (unitDefinition.cosmeticID==cosmeticID) return unitDefinition;
		}
		return null;
	}
	
	public UnitDefinition getDefBySkinSeq(int skinSeq) {
		if (defs==null) return null;
		for (int jx=0;jx<defs.size();jx++) {
			UnitDefinition unitDefinition = defs.get(jx);
			if (unitDefinition.skinSeq==skinSeq) return unitDefinition;
		}
		return null;
	}

	public UnitDefinition getDefBySkinPack(String packKey) {
		if (defs==null) return null;
		for (int jx=0;jx<defs.size();jx++) {
			UnitDefinition unitDefinition = defs.get(jx);
			if (Tools.cmpString(unitDefinition.skinPackID, packKey)) return unitDefinition;
		}
		return null;
	}
	
	//strongest rarity among the skin definitions
	public ECosmeticRarity getMaxRarity() {
		// Because priceDef starts at 0, only rarities above COMMON replace ret; empty defs gives
		// COMMON, and the loop stops at LEGENDARY because nothing is stronger. Example: COMMON,
		// EPIC, RARE yields EPIC.
		ECosmeticRarity ret=ECosmeticRarity.COMMON;
		int priceDef=0;
		for (UnitDefinition unitDefinition : defs) {
			if (priceDef<unitDefinition.cosmeticRarity.ordinal()) {
				priceDef=unitDefinition.cosmeticRarity.ordinal();
				ret=unitDefinition.cosmeticRarity;
				if (ret==ECosmeticRarity.LEGENDARY) break;
			}
		}
		return ret;		
	}


	/**
	 * Produces one UNIT_SKIN CosmID per definition, in defs order, each carrying the skin's rarity
	 * for later filtering.
	 */
	public ArrayList<CosmID> getAllCosmeticIDs() {
		ArrayList<CosmID> ret = new ArrayList<>();
		for (UnitDefinition unitDefinition : defs) {
			ret.add(new CosmID(ECosmeticType.UNIT_SKIN, unitDefinition.cosmeticID, unitDefinition.cosmeticRarity));
		}
		return ret;
	}

}
