/*
 * Loads a unit relations asset file of four sections and exposes the result as static lookup
 * tables keyed by unit type: upgrade lines, techs that unlock a unit, techs that revoke it, and
 * weighted replacement units. loadRelationsFile must run first; it hands each section to one
 * section parser, and those parsers share getUnitListArray and isRowNeedsToBeSkipped. The query
 * methods then merge these tables with upgradeDefs to fill a Unit's requirements, revokers and
 * ancestor. All tables are static and only ever appended to, so loading twice adds rows again
 * instead of replacing them.
 */
package com.tellevan.strategylibrary.unit;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public class UnitRelations {

	// unitType , techType with upgrades
	public static HashMap<Integer, ArrayList<Unit.UnitUpgradeDef>> upgradeDefs = new HashMap<Integer, ArrayList<Unit.UnitUpgradeDef>>();
	/**
	 * Keyed by unit type. Built by loadRelationsFileTechLine, where a unit that appears in any
	 * upgrade chain gets an item that records its neighbours in that chain.
	 */
	public static HashMap<Integer, UnitTechLineItem> techLines = new HashMap<Integer, UnitRelations.UnitTechLineItem>(); // value:UnitTechLineItem
	// unitType, arrayIds of techs which revoke it
	public static HashMap<Integer, ArrayList<Integer>> techsRevoking = new HashMap<Integer, ArrayList<Integer>>();
	// just all absolute requiremetns of regular building etc (X technology
	// allows to create unit Y)
	public static HashMap<Integer, ArrayList<Integer>> techsRequiring = new HashMap<Integer, ArrayList<Integer>>();
	// <int unitFrom, <ArrayList<X>> it is key unitType:unitDataX>
	public static HashMap<Integer, ArrayList<InsteadOfUnit>> unitsInsteadOf = new HashMap<Integer, ArrayList<InsteadOfUnit>>();

	public static class UnitTechLineItem {
		public int unitType;
		// rem: ancester & successor at the same time are possible (~X
		// ancient..renaissance..modern..) unit is retrained
		// shiloutwise
		public int ancestor; // unit type, predecessor which have to be revoked
								// by this unit, parsed from file
		public int successor; // unit type, upgrade which can be old unit
								// upgraded to
		public ArrayList<Integer> techsToUpgradeFurther = new ArrayList<Integer>(); // which techs unlocks upgrade of me
		public ArrayList<Integer> techsToUpgradeToMe = new ArrayList<Integer>(); // techs which has to be unlocked to be able to upgrade to this unit

		public String logMe() {
			return unitType + " anc:" + ancestor + " wit techs:" + Tools.logArray(techsToUpgradeToMe) + " suc:" + successor + " with techs:"
					+ Tools.logArray(techsToUpgradeFurther);
		}

	}

	/**
	 * Tells which kind of random production an InsteadOfUnit applies to. ALL matches every kind.
	 */
	public static enum ERndProdScope {
		PRODUCTION, SUMMON, ALL
	}

	public static class InsteadOfUnit {
		public ERndProdScope scope = ERndProdScope.ALL;
		public int unitTypeTo;
		public int weight;

		public InsteadOfUnit(ERndProdScope scopeP, int unitTypeToP, int weightP) {
			unitTypeTo = unitTypeToP;
			weight = weightP;
			scope = scopeP;
		}

		/**
		 * The check only matches one way. An entry scoped PRODUCTION matches PRODUCTION but fails
		 * a query for SUMMON or ALL. An entry scoped ALL or null matches every query.
		 */
		public boolean isInScope(ERndProdScope tScope) {
			return scope == null || scope == ERndProdScope.ALL || scope == tScope;
		}

	}

	/**
	 * Overwrites the unit's requires, revokerTechs and upgradeAncestor. The values come from the
	 * current tables, so the file must be loaded before this is called.
	 */
	public static void fillRequiresRevokerAncestorForUnit(Unit tUnit) {
		tUnit.requires = UnitRelations.getRequiresForUnitType(tUnit.type);
		HashSet<Integer> tRevokerTechs = getRevokerTechsForUnitType(tUnit.type);
		if (tRevokerTechs != null) {
			tUnit.revokerTechs = tRevokerTechs;
		} else {
			tUnit.revokerTechs = null;
		}
		tUnit.upgradeAncestor = getAncestorForUnitType(tUnit.type);

	}

	// result, techs required for the unit type (direct requirements and techs granting it by upgrade)
	public static HashSet<Integer> getRequiresForUnitType(int type) {
		// The result is the union of the direct requirements and the grantor techs of every
		// upgrade def whose granted type is this unit. Because it is a set, a tech listed in both
		// places appears once. An unknown type gives an empty set, not null.
		HashSet<Integer> tTechs = new HashSet<Integer>();
		ArrayList<Integer> reqs = techsRequiring.get(type);
		if (reqs != null) {
			tTechs.addAll(reqs);
		}
		ArrayList<Unit.UnitUpgradeDef> defs = upgradeDefs.get(type);
		if (defs != null) {
			for (Unit.UnitUpgradeDef tDef : defs) {
				if (tDef.grantedUnitType == type) {
					tTechs.addAll(tDef.getGrantorTech());
				}
			}
		}
		return tTechs;
	}

	// result, techs revoking the unit type (direct revokers and techs upgrading it further)
	public static HashSet<Integer> getRevokerTechsForUnitType(int type) {
		// Works like getRequiresForUnitType, but matches defs where this unit is the one revoked.
		// Researching an upgrade tech therefore also counts as revoking the older unit.
		HashSet<Integer> tTechs = new HashSet<Integer>();
		ArrayList<Integer> reqs = techsRevoking.get(type);
		if (reqs != null) {
			tTechs.addAll(reqs);
		}
		ArrayList<Unit.UnitUpgradeDef> defs = upgradeDefs.get(type);
		if (defs != null) {
			for (Unit.UnitUpgradeDef tDef : defs) {
				if (tDef.revokedUnitType == type) {
					tTechs.addAll(tDef.getGrantorTech());
				}
			}
		}
		return tTechs;
	}

	/**
	 * Returns the list stored in techLines itself. The ancestor's techsToUpgradeFurther shares
	 * that same list, so a caller that changes it alters both entries. A unit with no tech line
	 * gets a fresh empty list.
	 */
	public static ArrayList<Integer> getAllUpgradeTechsForUnitType(int unitType) {
		ArrayList<Integer> tList = new ArrayList<Integer>();
		if (techLines.containsKey(unitType)) {
			tList = techLines.get(unitType).techsToUpgradeToMe;
		}
		return tList;
	}

	// returns unitType of the first ancestor found, 0 when there is none
	public static int getAncestorForUnitType(int type) {
		// Only the first matching def in list order is used. If a unit can be granted by several
		// defs, the later ones are ignored.
		ArrayList<Unit.UnitUpgradeDef> defs = upgradeDefs.get(type);
		if (defs != null) {
			for (Unit.UnitUpgradeDef tDef : defs) {
				if (tDef.grantedUnitType == type) {
					return tDef.revokedUnitType;
				}
			}
		}
		return 0;
	}

	// returns unitType of the first successor found, 0 when there is none
	public static int getSuccessorForUnitType(int type) {
		ArrayList<Unit.UnitUpgradeDef> defs = upgradeDefs.get(type);
		if (defs != null) {
			for (Unit.UnitUpgradeDef tDef : defs) {
				if (tDef.revokedUnitType == type) {
					return tDef.grantedUnitType;
				}
			}
		}
		return 0;
	}

	public static void loadRelationsFile() {
		String tLocation = Defines.fileUnitRelations;
		String tText = FileManager.readAssetTextFile(ZTSApplication.getContext(), tLocation);
		if (tText == null) {
			throw new RuntimeException("File not found:" + tLocation);
		}
		// Newlines are stripped, so a row ends only at ";". Each section header becomes the shared
		// "##;" separator, which lets a single split cut the text into its sections.
		tText = tText.replace("\n", "");
		tText = tText.replace("#TECH LINES#;", "##;");
		tText = tText.replace("#UNLOCKING TECHS#;", "##;");
		tText = tText.replace("#OBSOLETIZER TECHS#;", "##;");
		String[] tSeparateSections = tText.split("##;");
		// Four or more parts are accepted. Only the first four are parsed, in the fixed order tech
		// lines, unlocking techs, obsoletizer techs, replacement settings.
		if (tSeparateSections.length < 4) {
			throw new RuntimeException("File " + tLocation + " has no exactly 4 sections, size:" + tSeparateSections.length);
		}
		loadRelationsFileTechLine(tSeparateSections[0]);
		loadRelationsFileUnitTechRelation(tSeparateSections[1], techsRequiring);
		loadRelationsFileUnitTechRelation(tSeparateSections[2], techsRevoking);
		loadRelationsFileInsteadOfSetting(tSeparateSections[3], unitsInsteadOf);
	}

	/**
	 * First section in the file, tech lines
	 */
	public static void loadRelationsFileTechLine(String tText) {
		int tRow = 0;
		String[] tRowsSeparatedByTechs = tText.split(";");
		for (String STR : tRowsSeparatedByTechs) {
			// Whitespace is removed only for this skip test. The text that gets parsed keeps its
			// spaces.
			if (isRowNeedsToBeSkipped(STR.replaceAll("\\s+", ""))) {
				continue;
			}
			String[] tHalfs = STR.split("->");
			// A row is a chain that alternates unit, techs, unit. For "A->T1+T2->B->T3->C", the
			// split gives 5 parts and (5-1)/2 = 2 links: A to B needing T1 and T2, then B to C
			// needing T3. With an even count, the last part is left out.
			int tQuantity = (tHalfs.length - 1) / 2;
			for (int i = 0; i < tQuantity; i++) {
				String tUnitTypeSTRFrom = tHalfs[i * 2];
				String tUnitTechSTRFrom = tHalfs[i * 2 + 1];
				String tUnitTypeSTRTo = tHalfs[i * 2 + 2];
				int tUTypeFrom = Unit.translateUnit(tUnitTypeSTRFrom);
				if (tUTypeFrom == -1) {
					throw new RuntimeException("File relations file techline row has unknown unit type:" + tUnitTypeSTRFrom + " in row:" + tRow);
				}
				int tUTypeTo = Unit.translateUnit(tUnitTypeSTRTo);
				if (tUTypeTo == -1) {
					throw new RuntimeException("File relations file techline row has unknown unit type:" + tUnitTypeSTRTo + " in row:" + tRow);
				}
				// Tech names are joined by "+" and are translated with Unit.translateUnit, the
				// same way as unit names.
				ArrayList<Integer> tTechsLnk = getUnitListArray(tUnitTechSTRFrom, "\\+");
				// from
				UnitTechLineItem tItemFrom = techLines.get(tUTypeFrom);
				if (tItemFrom == null) {
					tItemFrom = new UnitTechLineItem();
					tItemFrom.unitType = tUTypeFrom;
					tItemFrom.ancestor = -1;
					techLines.put(tUTypeFrom, tItemFrom);
				}
				// A later row that names the same unit overwrites its successor and its tech list,
				// so the last link in the file wins.
				tItemFrom.successor = tUTypeTo;
				tItemFrom.techsToUpgradeFurther = tTechsLnk;
				// to
				UnitTechLineItem tItemTo = techLines.get(tUTypeTo);
				if (tItemTo == null) {
					tItemTo = new UnitTechLineItem();
					tItemTo.unitType = tUTypeTo;
					tItemTo.successor = -1;
					techLines.put(tUTypeTo, tItemTo);
				}
				tItemTo.ancestor = tUTypeFrom;
				// This list instance is shared with the ancestor's techsToUpgradeFurther.
				tItemTo.techsToUpgradeToMe = tTechsLnk;
				// register the upgrade def for both units and for each tech involved
				Unit.UnitUpgradeDef tDef = new Unit.UnitUpgradeDef(tUTypeFrom, tUTypeTo, new HashSet<Integer>(tTechsLnk));
				// The same def is cached under the old unit, the new unit and each tech key, so it
				// can be found from any of them.
				UnitSamples.cacheUnitUpgradeDefAdd(tUTypeFrom, tDef);
				UnitSamples.cacheUnitUpgradeDefAdd(tUTypeTo, tDef);
				for (Integer IV : tTechsLnk) {
					UnitSamples.cacheUnitUpgradeDefAdd(IV, tDef);
				}
			}
			// Counts only rows that were not skipped, so the row number in error messages is not a
			// line number in the file.
			tRow++;
		}
	}

	/**
	 * 2. and 3. section of file; Converts for each unit to which techs do have to be researched to upgrade|produce him and which techs does it revoke
	 */
	public static void loadRelationsFileUnitTechRelation(String tText, HashMap<Integer, ArrayList<Integer>> tMapToFill) {
		int line = 0;
		String[] div = tText.split(";");
		for (String STR : div) {
			// is line of txt useful?
			if (isRowNeedsToBeSkipped(STR.replaceAll("\\s+", ""))) {
				continue;
			}
			String[] halfs = STR.split("->");
			if (halfs.length != 2) {
				throw new RuntimeException("File relations file row has no exactly 2 halves, line:" + line + " text:" + STR);
			}
			// A row reads "T1,T2->U1,U2" and means the techs on the left are linked to each unit
			// on the right. After this row, U1 and U2 each map to [T1, T2]. The contains check
			// stops duplicates when several rows name the same tech and unit.
			ArrayList<Integer> tTechRequirers = getUnitListArray(halfs[0], ",");
			ArrayList<Integer> tUnitRequired = getUnitListArray(halfs[1], ",");
			for (Integer reqUnit : tUnitRequired) {
				if (!tMapToFill.containsKey(reqUnit)) {
					tMapToFill.put(reqUnit, new ArrayList<Integer>());
				}
				for (Integer addedTech : tTechRequirers) { // from all groups cross multiplication each requirer on each required
					ArrayList<Integer> storerForRequirers = tMapToFill.get(reqUnit);
					if (!storerForRequirers.contains(addedTech)) {
						storerForRequirers.add(addedTech);
					}
				}
			}
			line++;
		}
	}

	/**
	 * Loads rnd prod specific data pairs
	 */

	public static void loadRelationsFileInsteadOfSetting(String tText, HashMap<Integer, ArrayList<InsteadOfUnit>> tMapToFill) {
		int line = 0;
		String[] div = tText.split(";");
		for (String STR : div) {
			// is line of txt useful?
			if (isRowNeedsToBeSkipped(STR.replaceAll("\\s+", ""))) {
				continue;
			}
			// A row reads "SCOPE:A,B->C(3),D(1)". The text before ":" must be a constant of
			// ERndProdScope, otherwise loading fails.
			String[] tHalfsScope = STR.split(":");
			ERndProdScope tScope = ERndProdScope.ALL;
			try {
				tScope = ERndProdScope.valueOf(tHalfsScope[0]);
			} catch (Exception e) {
				throw new RuntimeException("File relations file (RND_PROD) row invalid scope, line:" + line + " text:" + STR);
			}
			String[] halfs = tHalfsScope[1].split("->");
			if (halfs.length != 2) {
				throw new RuntimeException("File relations file (RND_PROD) row has no exactly 2 halves, line:" + line + " text:" + STR);
			}
			ArrayList<Integer> tFromArray = getUnitListArray(halfs[0], ",");
			ArrayList<InsteadOfUnit> tPairArray = getInsteadOfListArray(halfs[1], ",", tScope);
			for (Integer reqUnit : tFromArray) {
				if (!tMapToFill.containsKey(reqUnit)) {
					tMapToFill.put(reqUnit, new ArrayList<InsteadOfUnit>());
				}
				ArrayList<InsteadOfUnit> storer = tMapToFill.get(reqUnit);
				// The same InsteadOfUnit objects are added under every source unit. Unlike the
				// tech sections, nothing removes duplicates, so repeated rows add entries again.
				for (InsteadOfUnit addedPair : tPairArray) { // from all groups cross multiplication each requirer on each required
					storer.add(addedPair);
				}
			}
			line++;
		}
	}

	/**
	 * Square brackets are dropped anywhere in the text. REGEX is a regular expression, which is
	 * why callers pass "\\+" for the plus sign. An unknown name stops loading with an exception
	 * instead of being skipped.
	 */
	public static ArrayList<Integer> getUnitListArray(String tText, String REGEX) {
		ArrayList<Integer> tUnitArray = new ArrayList<Integer>();
		tText = tText.replace("[", "");
		tText = tText.replace("]", "");
		String[] divided = tText.split(REGEX);
		for (String STR : divided) {
			int tUType = Unit.translateUnit(STR);
			if (tUType == -1) {
				throw new RuntimeException("File relations file row has unknown unit type:" + STR);
			}
			tUnitArray.add(tUType);
		}
		return tUnitArray;
	}

	public static ArrayList<InsteadOfUnit> getInsteadOfListArray(String tText, String REGEX, ERndProdScope pScope) {
		ArrayList<InsteadOfUnit> tDataPairArray = new ArrayList<InsteadOfUnit>();
		tText = tText.replace("[", "");
		tText = tText.replace("]", "");
		String[] divided = tText.split(REGEX);
		for (String STR : divided) {
			// For "C(3)", removing ")" gives "C(3", and splitting on "(" gives the unit name "C"
			// and the weight "3".
			STR = STR.replace(")", "");
			String[] rndProdDataPair = STR.split("\\(");
			if (rndProdDataPair.length != 2) {
				throw new RuntimeException("File relations file (RND_PROD) rndProdDataPair row has no exactly 2 halves, text:" + STR);
			}
			String tUType = rndProdDataPair[0];
			int tUTypeInt = Unit.translateUnit(tUType);
			if (tUTypeInt == -1) {
				throw new RuntimeException("File relations file (RND_PROD) row has unknown unit type:" + tUType + " in:" + STR);
			}
			int tWeightInt;
			try {
				tWeightInt = Integer.parseInt(rndProdDataPair[1]);
			} catch (Exception e) {
				throw new RuntimeException("File relations file (RND_PROD) row has wrong weight:" + STR);
			}
			InsteadOfUnit tInsteadOf = new InsteadOfUnit(pScope, tUTypeInt, tWeightInt);
			tDataPairArray.add(tInsteadOf);
		}
		return tDataPairArray;
	}

	public static boolean isRowNeedsToBeSkipped(String STR) {
		// Callers pass the row with all whitespace removed, so a row that holds only spaces is
		// skipped. Rows that start with "#REM" are comments.
		return ZTSPacket.isStrEmpty(STR) || STR.startsWith("#REM");
	}

}
