/*
 * Reads the AI profile text asset, removes newlines and turns both section markers into one
 * delimiter so a single split yields the assignment section and the definition section. The first
 * piece goes to processProfiles, which appends weighted plan assignments to
 * AiDifficultyManager.aiProfileAssignments; the second is cut on "#X#;" into chunks, and each
 * chunk that parses without error is stored by name in the profile map. unpackProfileTemplates
 * runs last because COPY_TEMPLATE items are resolved by looking up other profiles by name. load()
 * empties both collections first.
 */
package com.tellevan.strategylibrary.files;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;

public class LoadAiProfiles {

	public static void load(){
		// Fresh collections on every load, so a reload does not add to the profiles of an earlier
		// one.
		AiDifficultyManager.aiProfileAssignments = new ArrayList<>();
		AiDifficultyManager.aiProfiles = new HashMap<>();
		loadAiProfilesFile();
	}
	public static void loadAiProfilesFile() {

		String filename = Defines.fileAiProfiles;
		String contents = FileManager.readAssetTextFile(ZTSApplication.getContext().getAssets(),filename,true);
		// A missing asset leaves both collections empty, since load() has already reset them.
		if (contents == null) return;
		// With newlines gone, rows are separated only by ";", so one row may span several text
		// lines.
		contents = contents.replace("\n","");
		contents = contents.replace("#PROFILES#;", "##;");
		contents = contents.replace("#AI DEFINITIONS#;", "##;");
		String[] rows = contents.split("##;");

		// Fewer than two pieces means no marker was found. Extra pieces beyond the second are
		// ignored, although the message speaks of exactly two.
		if (rows.length<2) {
			throw new RuntimeException("File "+filename + " has no exactly 2 sections, size:"+rows.length);
		}

		processProfiles(rows[0]);
		String[] items = rows[1].split("#X#;");
		for (String item : items) {
			processProfileItem(item);
		}
		// Runs after every chunk is parsed, so a template may name a profile defined later in the
		// file.
		unpackProfileTemplates();
	}

	/**
	 * Replaces the template items of the profiles with copies of the items of the referenced profiles
	 */
	private static void unpackProfileTemplates() {
		// Passes over all profiles repeat until one pass expands nothing. Each pass expands at
		// most one template item per profile. Nested templates found in the source profile are
		// re-added as template items for a later pass. Example: A copies B and B copies C; A gets
		// B's plain items plus a new template item for C, which a later pass expands. Circular
		// references keep producing template items, so the pass counter ends the loop.
		boolean isAnyItemReplaced = false;
		int endlessLoopDetector = 0;
		do {
			isAnyItemReplaced = false;

			//This loops the cloning over and over - maybe not the best solution...
			for (Map.Entry<String, AiDifficultyManager.AiProfile> pair: AiDifficultyManager.aiProfiles.entrySet()) {
				AiDifficultyManager.AiProfile profile = pair.getValue();
				AiDifficultyManager.AiProfileItem itemTemplate = getProfileItemToUnpack(profile);
				// Expanded items are appended at the end of the list, not where the template item
				// stood. Template items found in the source profile are added again as template
				// items and are picked up by a later pass.
				if (itemTemplate!=null){
					// Removed before copying, so the template item itself is never copied back
					// into the profile.
					profile.items.remove(itemTemplate);
					AiDifficultyManager.AiProfile templateFrom = AiDifficultyManager.getAiProfiles().get(itemTemplate.otherProfileToUseAsTemplate);
					if (templateFrom==null) {
						FileManager.logOrThrow("AIProfile", "template profile not found :"+itemTemplate.otherProfileToUseAsTemplate);
					} else {
						// A copy of the list is iterated because templateFrom can be the same
						// profile being filled. Adding to a list while iterating over it would
						// throw ConcurrentModificationException.
						for (AiDifficultyManager.AiProfileItem itemFrom : new ArrayList<>(templateFrom.items)) {
							if (itemFrom.otherProfileToUseAsTemplate==null) {
								// Plain items are recreated as new AiProfileItem objects with the
								// same field values, so the profiles do not share item instances.
								AiDifficultyManager.AiProfileItem aiProfileItemClone = new AiDifficultyManager.AiProfileItem(itemFrom.id, itemFrom.profileTaskType,
										itemFrom.turnFrom, itemFrom.turnFromRandomTo,
										itemFrom.getAmount(),
										itemFrom.unitTypes,
										itemFrom.specs);
								profile.items.add(aiProfileItemClone);
							} else {
								profile.items.add(new AiDifficultyManager.AiProfileItem(itemFrom.otherProfileToUseAsTemplate));
							}
						}
					}
					itemTemplate = getProfileItemToUnpack(profile);
					// Forces another pass, since the added items may contain further templates.
					isAnyItemReplaced = true;
				}
			}
			endlessLoopDetector++;
			// After 1001 passes the method logs or throws and returns. Any template items still
			// unexpanded stay in their profiles.
			if (endlessLoopDetector>1000) {
				FileManager.logOrThrow("AIProfile", "Endless loop detected - check for circular references");
				return;
			}
		}	while (isAnyItemReplaced);

	}

	/**
	 * Returns the first item in list order that refers to another profile, or null once the
	 * profile has no templates left.
	 */
	private static AiDifficultyManager.AiProfileItem getProfileItemToUnpack(AiDifficultyManager.AiProfile profile) {
		for (AiDifficultyManager.AiProfileItem item : profile.items) {
			if (item.otherProfileToUseAsTemplate!=null) return item;
		}
		return null;
	}

	/**
	 * Parses one chunk split on ";". A PROFILE: row sets the name, and every later row needs that
	 * name. Any invalid row returns before the put, which drops the whole profile. A repeated name
	 * replaces the earlier profile in the map.
	 */
	private static void processProfileItem(String item) {
		AiDifficultyManager.AiProfile profile = new AiDifficultyManager.AiProfile();
		profile.items = new ArrayList<>();
		String[] itemrows = item.split(";");
		profile.profileName = "";
		for (String row : itemrows) {
			// Whitespace is stripped only for the skip test. The row itself keeps its spaces, so
			// "PROFILE: X" yields the name " X".
			if (isRowNeedsToBeSkipped(row.replaceAll("\\s+",""))) continue;//whitespace only rows are skipped

			if (row.startsWith("PROFILE:")) {
				profile.profileName = "";
				// "PROFILE:Easy" splits into two parts. "PROFILE:" gives one part, because split
				// drops trailing empty strings, so it is rejected.
				String[] itemsInRowOfProfileName = row.split(":");
				if (itemsInRowOfProfileName.length!=2) {
					FileManager.logOrThrow("AIProfile", "loadAiProfilesFile profilename :"+row);
					return;
				}
				profile.profileName = itemsInRowOfProfileName[1];
			} else {
				if (profile.profileName==null || profile.profileName=="") {
					FileManager.logOrThrow("AIProfile", "loadAiProfilesFile row without profile:"+row);
					return;
				}
				boolean endLoop = processProfileItemSub(profile, row);
				if(endLoop) return;

			}

		}
		AiDifficultyManager.getAiProfiles().put(profile.profileName,profile);
		Log.e("AIProfile","Profile added :"+profile.profileName);
	}

	/**
	 *
	 * @param profile Ai profile the item is added to
	 * @param row one item row of the profile
	 * @return true if the row is invalid and the profile has to be dropped
	 */
	private static boolean processProfileItemSub(AiDifficultyManager.AiProfile profile, String row) {
		// Builds one item from a row and appends it to profile.items. A true result tells
		// processProfileItem to drop the profile.
		if (row.startsWith("COPY_TEMPLATE:")) {
			String receivedTemplateProfile = row.replace("COPY_TEMPLATE:","");
			AiDifficultyManager.AiProfileItem aiProfileItemTemplate = new AiDifficultyManager.AiProfileItem(receivedTemplateProfile);
			Log.e("AIProfile","Template added:"+receivedTemplateProfile);
			profile.items.add(aiProfileItemTemplate);
		} else {
			// Expected forms are id:from-to:TASK:lists or id:from-to:TASK:amount:lists. Example:
			// "3:5-10:SPAWN:2:[Archer],[SPAWN_TC_ADJACENT]" splits into five fields with amount 2.
			// Neither list may contain ":".
			String[] settings = row.split(":");
			if (settings.length!=4 && settings.length!=5) {
				FileManager.logOrThrow("AIProfile", "loadAiProfilesFile invalid itemrow :"+row);
				return true;
			}
			String taskId = settings[0];
			String fromTo = settings[1];
			String taskName = settings[2];
			String amountOrLists = settings[3];

			String listsOnly="";
			int amount=1;

			// A numeric fourth field is the amount and needs a fifth field holding the lists.
			// Otherwise the fourth field is the lists and amount stays 1. In that case a fifth
			// field is ignored.
			if (Tools.isNumeric(amountOrLists)) {
				amount = Tools.stringToInt(amountOrLists,1);
				if (settings.length!=5) {
					FileManager.logOrThrow("AIProfile", "loadAiProfilesFile invalid itemrow :"+row);
					return true;
				}
				listsOnly = settings[4];
			} else {
				amount = 1;
				listsOnly=amountOrLists;
			}
			if (!Tools.isNumeric(taskId)) {
				FileManager.logOrThrow("AIProfile", "loadAiProfilesFile invalid itemid :"+row);
				return true;
			}
			Integer id = Integer.valueOf(taskId);
			// "5-10" gives fromTurn 5 and toTurn 10. These become turnFrom and turnFromRandomTo,
			// and their order is not checked.
			String[] fromToSplit = fromTo.split("-");
			if (fromToSplit.length!=2 || !Tools.isNumeric(fromToSplit[0]) || !Tools.isNumeric(fromToSplit[1])) {
				FileManager.logOrThrow("AIProfile", "loadAiProfilesFile invalid itemrow fromto :"+fromTo);
				return true;
			}
			int fromTurn = Integer.parseInt(fromToSplit[0]);
			int toTurn = Integer.parseInt(fromToSplit[1]);

			AiDifficultyManager.EProfileTaskType taskType = null;
			String[] listsOnlySplit;
			try {
				taskType = AiDifficultyManager.EProfileTaskType.valueOf(taskName);
			} catch (IllegalArgumentException x) {
				FileManager.logOrThrow("AIProfile", "loadAiProfilesFile invalid task type :"+row);
				return true;
			}
			// "[A,B],[X]" splits into "[A,B" and "X]". Each piece keeps a bracket at one end only.
			// An empty spec list "[A],[]" still gives two pieces.
			listsOnlySplit = listsOnly.split("],\\[");

			if (listsOnlySplit.length!=2) {
				FileManager.logOrThrow("AIProfile", "loadAiProfilesFile invalid lists :"+row);
				return true;
			}

			String spectxt = listsOnlySplit[1];
			String unitstxt = listsOnlySplit[0];

			//only one side occures with the above split - get rid of brackets

			spectxt = spectxt.replace("]", "");
			unitstxt = unitstxt.replace("]","");
			unitstxt = unitstxt.replace("[","");
			spectxt = spectxt.replace("[","");

			boolean isTechOrUnitByCategory = false;
			ArrayList<AiDifficultyManager.EProfileSpec> receivedSpecs = new ArrayList<>();
			if (spectxt != null && !spectxt.isEmpty()) {
				String[] specs = spectxt.split(",");
				for (String itemAsStr : specs) {
					AiDifficultyManager.EProfileSpec spec = null;
					try {
						spec = AiDifficultyManager.EProfileSpec.valueOf(itemAsStr);
					} catch (IllegalArgumentException x) {
						FileManager.logOrThrow("AIProfile", "loadAiProfilesFile invalid spec  :" + itemAsStr+" - "+row);
						return true;
					}
					// Specs are parsed before units because this spec decides how the unit list is
					// read.
					if (spec == AiDifficultyManager.EProfileSpec.TECH_OR_UNITS_AS_CATEGORIES) isTechOrUnitByCategory = true;
					receivedSpecs.add(spec);
				}
			}
			ArrayList<Integer> unitTypes = new ArrayList<>();
			String[] units = unitstxt.split(",");
			if (!isTechOrUnitByCategory) {
				for (String unit : units) {
					int unitType = FileHandling.translateUnitTypeNameToId(unit);
					if (unitType==-1) {
						FileManager.logOrThrow("AIProfile", "loadAiProfilesFile invalid unit type :"+unit+"-"+row);
						return true;
					}
					unitTypes.add(unitType);
				}
			} else {
				//the unit list holds categories
				Unit.UnitList unitCategory = new Unit.UnitList();
				unitCategory.categories = units;
				HashSet<Integer> validTechsCategory = LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(unitCategory, "trnAiProfilesByCategory",row);
				if (validTechsCategory!=null) {
					unitTypes = new ArrayList<Integer>(validTechsCategory);
				}
				if (unitTypes.size()==0) Log.e("AIProfile","Category input resulted no unit types:"+row);
			}

			AiDifficultyManager.AiProfileItem aiProfileItem = new AiDifficultyManager.AiProfileItem(id, taskType,fromTurn,toTurn,amount,
					unitTypes,
					receivedSpecs);
			profile.items.add(aiProfileItem);

			// The item has already been added and the method still returns false, so a SPAWN
			// without a placement spec is only reported.
			if (taskType==AiDifficultyManager.EProfileTaskType.SPAWN) {
				if (!aiProfileItem.hasSpec(AiDifficultyManager.EProfileSpec.SPAWN_TC_ADJACENT)
						&& !aiProfileItem.hasSpec(AiDifficultyManager.EProfileSpec.SPAWN_TC_AROUND)
						&& !aiProfileItem.hasSpec(AiDifficultyManager.EProfileSpec.SPAWN_TC_INSIDE)
						&& !aiProfileItem.hasSpec(AiDifficultyManager.EProfileSpec.SPAWN_WORKER_ADJACENT)
						) {
					FileManager.logOrThrow("AIProfile", "ERROR: SPAWN has no where-to spec!  :"+row);
				}
			}

		}
		return false;
	}

	/**
	 * Each row has the form map-controller-race:planA(3),planB(1), where the weights become planA
	 * 3 and planB 1. Dash parts beyond the third are ignored. The race is resolved only in
	 * multi-race games and is 0 otherwise. A bad row is skipped, and the rows after it are still
	 * read.
	 */
	private static void processProfiles(String section) {
		String[] profilesAsRows = section.split(";");
		for (String row : profilesAsRows) {
			if  (isRowNeedsToBeSkipped(row.replaceAll("\\s+",""))) continue;//whitespace only rows are skipped
			String[] settings = row.split(":");
			if (settings.length!=2) {
				FileManager.logOrThrow("AIProfile", "loadAiProfilesFile wrong format (not exactly one colon):"+row);
				continue;
			}
			String plan = settings[0];
			String weightsAsStr = settings[1];
			String[] mapTypeControllerRace = plan.split("-");
			if (mapTypeControllerRace.length<3) {
				FileManager.logOrThrow("AIProfile", "loadAiProfilesFile wrong format (3 tags in header):"+row);
				continue;
			}
			String mapTypeStr = mapTypeControllerRace[0];
			String controllerStr = mapTypeControllerRace[1];
			String raceStr = mapTypeControllerRace[2];
			AiDifficultyManager.EMapTypeForProfile mapType = null;
			Defines.EController controller = null;
			try {
				mapType = AiDifficultyManager.EMapTypeForProfile.valueOf(mapTypeStr);
				controller = Defines.EController.valueOf(controllerStr);
			} catch (IllegalArgumentException x) {
				// The message carries the whole section rather than the failing row.
				FileManager.logOrThrow("AIProfile", "loadAiProfilesFile illegal argument in line:"+section);
				continue;
			}
			int raceId = 0;
			if (Races.isMultiRaceGame()) {
				raceId = Races.translateRaceIDString(raceStr);
				if (raceId==-1) {
					FileManager.logOrThrow("AIProfile", "loadAiProfilesFile illegal race in line:"+section);
					continue;
				}
			}


			String[] engineerPlans = weightsAsStr.split(",");
			ArrayList<AiDifficultyManager.AiProfileWeight> weights = new ArrayList<>();
			for (String currentWeight : engineerPlans) {
				// "planA(3)" becomes "planA(3" and then splits on "(" into the name and "3".
				currentWeight = currentWeight.replace(")","");
				String[] nameOfPlan = currentWeight.split("\\(");
				if (nameOfPlan.length<2) {
					FileManager.logOrThrow("AIProfile", "loadAiProfilesFile illegal weight item:"+section+" - "+currentWeight);
					continue;
				}
				String engineerPlanName = nameOfPlan[0];
				String weight = nameOfPlan[1];
				// A non-numeric weight is skipped silently. A row whose weights are all invalid
				// still adds an assignment with an empty weight list.
				if (!Tools.isNumeric(weight)) continue;
				weights.add(new AiDifficultyManager.AiProfileWeight(engineerPlanName,Integer.parseInt(weight)));
			}
			AiDifficultyManager.AiProfileAssignment profile = new AiDifficultyManager.AiProfileAssignment(mapType,controller,raceId, weights);
			AiDifficultyManager.aiProfileAssignments.add(profile);
		}
	}

	/**
	 * Callers pass a copy with all whitespace removed, so "  #REM note" is also treated as a
	 * comment.
	 */
	public static boolean isRowNeedsToBeSkipped(String row) {
		return ZTSPacket.isStrEmpty(row) || row.startsWith("#REM");
	}

}
