/*
 * Parses the build-list JSON asset with Gson into BuildLists and publishes its parts as static
 * fields on Unit. The build, not-build and tech name lists become unit type id arrays, with local
 * unit drafts merged in. Build targets get their race, terrain and unit list names turned into
 * ids. Problems are gathered in throwLoadBuildListException, which is cleared at the start of each
 * load instead of being thrown.
 */
package com.tellevan.strategylibrary.files;

import android.content.res.AssetManager;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.LoadUnitDefinitions;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.messaging.ThrowedExceptions;

import java.util.ArrayList;
import java.util.HashSet;

public class LoadBuildables {
	/**
	 * Collects error text across one loadBuildList run, as appended messages.
	 */
	public static ThrowedExceptions throwLoadBuildListException = new ThrowedExceptions();

	public static class TechLine {
		ArrayList<String> line;
	}

	/**
	 * Gson fills productionRole, trnRace, trnTerrain and buildPriors by field name. race and
	 * terrain are set later by loadBuildTargets from the trn names.
	 */
	public class BuildTarget {
		String productionRole;
		String trnRace;
		private Integer race;
		private Integer terrain;
		String trnTerrain;

		private BuildPrior[] buildPriors;
		public boolean isRaceFit(int myRace) {
			// A target with no race fits every race.
			return (this.getRace()==null || this.getRace()==myRace);
		}
		public boolean isProductionRole(String itemRow) {
			return ZTSPacket.cmpString(productionRole, itemRow);
		}
		public Integer getTerrain() {
			return terrain;
		}
		public void setTerrain(Integer terrain) {
			this.terrain = terrain;
		}
		public Integer getRace() {
			return race;
		}
		public void setRace(Integer race) {
			this.race = race;
		}
		public BuildPrior[] getBuildPriors() {
			return buildPriors;
		}
		public void setBuildPriors(BuildPrior[] buildPriors) {
			this.buildPriors = buildPriors;
		}

	}
	public class OtherSettings {						//Other properties
		public int enemyDistanceCalculationFewTurnsFar = 3;//EnemyDistanceCalculationFewTurnsFar: the distance measured in AI flood fill steps within the ArmyCellToThreatsFound  is a few turns too far for an enemy to do any harm
		public int maxExplorers = 4;					//MaxExplorers: the maximum number of explorers to be produced
	}

	/**
	 * Mirrors the JSON root. Gson matches JSON keys to these field names, so renaming a field
	 * changes the expected key.
	 */
	public class BuildLists {
		String   listBuild[];				//allowed build list for first computer player
		String   listNotBuild[];			//not allowed build list for first computer player
		ArrayList<TechLine> techLines;
		String[] listTech;
		BuildTarget buildTargets[];
		OtherSettings otherSettings;
	}

	public static void loadBuildList() {
		throwLoadBuildListException.clear();
		AssetManager assetManager = ZTSApplication.getContext().getAssets();

		Gson json = new Gson();

		String content = FileManager.readAssetTextFile(assetManager,Defines.fileBuildLists);
		// Without the asset nothing is published, and the Unit statics keep their earlier values.
		if (content==null) return;

		BuildLists buildListFromJson;
		try {
			buildListFromJson = json.fromJson(content,BuildLists.class);
		} catch (Exception x) {
			// On a parse failure nothing is published. The stack trace and the raw content are
			// recorded instead.
			throwLoadBuildListException.append("fileBuildLists Json ERROR:" + Defines.fileBuildLists + " x:"+Log.getStackTraceString(x) +":"+content);
			return;
		}

		// loadAllBuildLists reads the lengths of listBuild, listTech and listNotBuild, so the JSON
		// must contain all three arrays.
		loadAllBuildLists(buildListFromJson);
		loadOtherSettings(buildListFromJson);
		loadBuildTargets(buildListFromJson);

	}

	/**
	 * A line reads parent, toolspawn, item, toolspawn, item, and so on. Example [P,T1,I1,T2,I2]: P
	 * gets revokerTechs {T1}, I1 gets upgradeAncestor P and requires T1. I1 then acts as parent
	 * for T2 and I2, and T2 also requires T1. Items are consumed with remove(0), which empties the
	 * list.
	 */
	private static void loadTechLines(BuildLists buildList) {
		if (buildList.techLines==null || buildList.techLines.size()<=0) {
			return;
		}
		for (TechLine techLine : buildList.techLines) {
			if (techLine==null) continue;
			ArrayList<String> techLineStrs = techLine.line;
			if (techLineStrs==null || techLineStrs.size()<=2) {
				throwLoadBuildListException.append("fileBuildLists Json ERROR: TechLine is minimum 3 items long");
				continue;
			}
			try {
				int previousToolspawn = 0;
				int parent = 0;
				int toolspawn = 0;
				int techitem = 0;
				// An even-length line runs out of items partway through a step. The
				// IndexOutOfBoundsException that follows is caught below, and it ends the
				// processing of every remaining line.
				while(techLineStrs.size()>0) {
					if (previousToolspawn==0) {
						String parentStr = techLineStrs.remove(0);
						parent = loadTechLinesSafeGetUnitId(parentStr);
						if (parent==-1) {
							throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + parentStr + " is not an existing unitTypeId");
							return;
						}
					}
					String toolspawnstr = techLineStrs.remove(0);
					toolspawn = loadTechLinesSafeGetUnitId(toolspawnstr);
					if (toolspawn==-1) {
						throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + toolspawnstr + " is not an existing unitTypeId");
						return;
					}
					String techitemstr = techLineStrs.remove(0);
					techitem = loadTechLinesSafeGetUnitId(techitemstr);
					if (techitem==-1) {
						throwLoadBuildListException.append("fileBuildLists Json ERROR: in TechLine " + techitemstr + " is not an existing unitTypeId");
						return;
					}
					Unit parentUnit = UnitSamples.getSample(parent);
					Unit techitemUnit = UnitSamples.getSample(techitem);
					// The set is replaced on every step, so a parent keeps only the toolspawn of
					// its latest step as a revoker.
					parentUnit.revokerTechs = new HashSet<>();
					parentUnit.revokerTechs.add(toolspawn);
					techitemUnit .upgradeAncestor = parent;

					loadTechLinesSafeAddRequirement(techitemUnit,toolspawn);
					//the tool spawn of the previous step is required for this tool spawn
					if (previousToolspawn>0) loadTechLinesSafeAddRequirement(UnitSamples.getSample(toolspawn), previousToolspawn);

					previousToolspawn = toolspawn;
					parent = techitem;
				}
			} catch(IndexOutOfBoundsException x) {
				throwLoadBuildListException.append(("fileBuildLists Json ERROR: in TechLine invalid number of items 1 + n * 2 items needed"));
				return;
			}
		}
	}

	private static void loadTechLinesSafeAddRequirement(Unit unit,int mainItem) {
		// A null or empty set is replaced by a new one before the id is added.
		if (unit.requires==null || unit.requires.size()==0) unit.requires = new HashSet<Integer>();
		if (!unit.requires.contains(mainItem)) {
			unit.requires.add(mainItem);	
		}	
	}
	private static int loadTechLinesSafeGetUnitId(String unitStringId) {
		// Unknown names give -1 and are logged here. Callers add their own message and stop.
		int unitTypeId = Unit.translateUnit(unitStringId);
		if (unitTypeId==-1) {
			throwLoadBuildListException.append("loadBuildList load: TechLine name string not found: "+unitStringId+ "\n");
		}
		return unitTypeId;
	}


	public static void loadOtherSettings(BuildLists buildList) {
		// If the section is missing, Unit.otherSettings keeps its previous value.
		if (buildList.otherSettings==null) {
			throwLoadBuildListException.append("fileBuildLists Json ERROR: there is no otherSettings set");
			return;
		}
		Unit.otherSettings = buildList.otherSettings;
	}

	public static void loadBuildTargets(BuildLists buildList) {
		BuildTarget[] buildTargets = buildList.buildTargets;
		if (buildTargets!=null) {
			for (BuildTarget target : buildTargets) {
				// A failed translation still stores -1. isRaceFit then matches only -1, and the
				// error is only recorded.
				if (target.trnRace!=null) {
					target.setRace(Races.translateRaceIDString(target.trnRace));
					if (target.getRace()==-1) {
						throwLoadBuildListException.append("loadBuildList load:"+ target.productionRole+ " buildtarget: race notfound: "+target.trnRace+ "\n");
					}
				}
				if (target.trnTerrain!=null) {
					target.setTerrain(Const.translateTerrainTypeIDString(target.trnTerrain));
					if (target.getTerrain()==-1) {
						throwLoadBuildListException.append("loadBuildList load:"+ target.productionRole+ " buildtarget: terrain notfound: "+target.trnTerrain+ "\n");
					}
				}
				// A target without priors is skipped here but still published in
				// Unit.buildTargets.
				if (target.getBuildPriors()==null) {
					throwLoadBuildListException.append("loadBuildList load:"+ target.productionRole+ " NO BUILDPRIOR list? \n");
					continue; 
				}
				for (BuildPrior item : target.getBuildPriors()) {
					if (item.unitList==null) {
						throwLoadBuildListException.append("loadBuildList load:"+ target.productionRole+ " NO UNIT list? \n");
						continue;
					} 
					// Converts the prior's named unit list into an id set. A prior without a unit
					// list keeps units null.
					item.setUnits(LoadUnitDefinitions.translateAllJsonNamingsInAnUnitlist(item.unitList,"loadBuildList load:"+ target.productionRole,"unitlist"));
				}
			}
		}
		Unit.buildTargets = buildList.buildTargets;
	}
	public static class BuildPrior {
		/**
		 * Filled by loadBuildTargets from unitList. weight comes straight from the JSON.
		 */
		private HashSet<Integer> units;//All except the category is needed as ids
		private float weight;
		Unit.UnitList unitList;
		public HashSet<Integer> getUnits() {
			return units;
		}
		public void setUnits(HashSet<Integer> units) {
			this.units = units;
		}
		public float getWeight() {
			return weight;
		}
		public void setWeight(float weight) {
			this.weight = weight;
		}
	}

	public static BuildLists loadAllBuildLists(BuildLists totalBuildlists) {
		// Unknown names leave 0 in their slot, because count still advances. Example:
		// ["A","X","B"] with X unknown gives [idA,0,idB].
		int[] intunits = new int[totalBuildlists.listBuild.length];
		int count = 0;
		for (String row : totalBuildlists.listBuild) {
			int unitTypeId = Unit.translateUnit(row);
			if (unitTypeId>-1) {
				intunits[count] = unitTypeId;
			} else {
				throwLoadBuildListException.append("loadBuildList load: BUILD requires name string not found: "+row+ " row:"+count+ "\n");
			}
			count++;
		}

		int[] inttechs = new int[totalBuildlists.listTech.length];
		count = 0;
		for (String row : totalBuildlists.listTech) {
			int unitTypeId = Unit.translateUnit(row);
			if (unitTypeId>-1) {
				inttechs[count] = unitTypeId;
			} else {
				throwLoadBuildListException.append("loadBuildList load: TECH requires name string not found: "+row+ " row:"+count+ "\n");
			}
			count++;
		}

		int[] intnotbuild = new int[totalBuildlists.listNotBuild.length];
		count = 0;
		for (String row : totalBuildlists.listNotBuild) {
			int unitTypeId = Unit.translateUnit(row);
			if (unitTypeId>-1) {
				intnotbuild[count] = unitTypeId;
			} else {
				throwLoadBuildListException.append("loadBuildList load: NOT BUILD requires: unit type not found: "+row+ " row:"+count+ "\n");
			}
			count++;
		}


		Unit.buildOrderUnitsLoaded = intunits;
		Unit.buildOrderTechsLoaded = inttechs;
		Unit.buildNotOrderUnitsLoaded = intnotbuild;

		// Drafts are merged only after the arrays are assigned, because the merge reads and
		// replaces those static arrays.
		addUnitDraftsToBuildOrderlists();

		return totalBuildlists;

	}

	/**
	 * Adds the local unit drafts to the build order lists and removes the invalid ones
	 */
	 public static void addUnitDraftsToBuildOrderlists() {
		Log.e("DYNAMIC","LoadBuildlist: have dynamic units?");
		for (LocalUnitDrafts.UnitDraft ud : LocalUnitDrafts.getListDrafts()) {
			if (ud.isDraftInvalid) {
				removeUnitDraftFromBuildOrderList(ud);
				continue;
			}

			if (ud.ud.unitStatSheet.unit.isTechnology) {
				if (ud.ud.unitTypeName.startsWith("EFFECT")) continue;
				Log.e("DYNAMIC","LoadBuildlist: Adding dynamic tech:"+ud.ud.unitTypeName);

				if (ZTSPacket.arrayFind(Unit.buildOrderTechsLoaded,ud.localUnitTypeID)==-1) {
					Unit.buildOrderTechsLoaded = ZTSPacket.arrayMergeSafe(Unit.buildOrderTechsLoaded,new int[]{ud.localUnitTypeID});
				}
			} else {
				Log.e("DYNAMIC","LoadBuildlist: Adding dynamic unit:"+ud.ud.unitTypeName);
				if (ZTSPacket.arrayFind(Unit.buildOrderUnitsLoaded,ud.localUnitTypeID)==-1) {
					Unit.buildOrderUnitsLoaded = ZTSPacket.arrayMergeSafe(Unit.buildOrderUnitsLoaded, new int[]{ud.localUnitTypeID});
				}
			}
		}
	}

	/**
	 * Removes the id from both arrays because an invalid draft may have been added to either one.
	 */
	private static void removeUnitDraftFromBuildOrderList(LocalUnitDrafts.UnitDraft ud) {
		Unit.buildOrderTechsLoaded = Tools.arrayRemoveItem(Unit.buildOrderTechsLoaded,ud.localUnitTypeID);
		Unit.buildOrderUnitsLoaded = Tools.arrayRemoveItem(Unit.buildOrderUnitsLoaded,ud.localUnitTypeID);


	}

}
