/*
 * Decides what a computer-controlled player does in a turn on the strategy map. generateTasksInit
 * sorts the visible units into a per-run InfoLists and stamps every enemy's reach into a per-tile
 * EWarTile grid. gatherTasks then builds candidate AiTasks such as attack, occupy, heal, build,
 * bridge and carry. Each task is paired with every unit or factory that isTaskSuitable accepts,
 * AiScoring scores those AiPossAssign pairs, and tasks are handed out greedily from the highest
 * score down. generateTasks runs this for the whole player and, on the last AI run, also sets
 * factory production; generateTaskForUnit runs one unit's instinct pass and returns only its best
 * task. The instance fields player, map, tileVisibleUnits and the army counters are set by
 * generateTasksInit and read by every later step, so it must run first in each pass.
 */
package com.tellevan.strategylibrary.ai;

import android.graphics.Color;
import android.util.Log;

import com.tellevan.strategylibrary.AccountFragment;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.ai.plugins.BuildSuggestionCall;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.PluginBridgePlacer;
import com.tellevan.strategylibrary.ai.plugins.bridgePlacer.TileConnection;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

public class Ai
{
	//region Fields

	public static long lastBridgePluginTime;
	/**
	 * Reset to 0 at the start of every generateTasksInit.
	 */
	public int currentExecutionPhase = 0;
	/**
	 * Gates most verbose logging and the per-type task counting in AiTask.onTaskCreate.
	 */
	public static boolean doLog = Defines.isL();
	/**
	 * Enemy units still waiting to be put into a UnitGroup, keyed by unit id. It is filled and
	 * emptied within a single fitAllToUnitListsGrouping call.
	 */
	private HashMap<Integer, Unit> unitBoxingWork = new HashMap<>();
	/**
	 * Groups built by grouping(). Set back to null when the grouping pass ends.
	 */
	private ArrayList<UnitGroup> groups;

	// region Constants
	public static final int TASK_TC_GO_DEFEND = 0;
	/**
	 * Task type ids also serve as base priority: getPri returns the id unchanged, and
	 * getTaskRealBasePriority turns it into 19 minus the id, so lower ids rank higher.
	 */
	public static final int TASK_TC_ATTACK = 1;
	public static final int TASK_TC_OCCUPY_ENEMY = 2;
	public static final int TASK_TC_OCCUPY_NEUTRAL = 3;
	public static final int TASK_ATTACK_ENEMY_UNIT = 4;
	public static final int TASK_SUMMON_NEW_UNIT = 5;
	public static final int TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT = 6;
	public static final int TASK_ATTACK_ENEMY_BUILDING = 7;
	public static final int TASK_SAVE_OWN_ASS = 8;
	public static final int TASK_HEAL_UNIT = 9;
	public static final int TASK_MEND_UNIT = 10;
	public static final int TASK_SPELL_ON_FRIENDLY_UNIT = 11;
	public static final int TASK_TC_BUILD_DEFENSE = 12;
	public static final int TASK_BUILD_FACTORY = 13;
	public static final int TASK_TC_BUILD_DEFENSE_WALL = 14;
	public static final int TASK_BUILD_BRIDGE = 15;
	public static final int TASK_BUILD_CASTLE = 16;
	public static final int TASK_BUILD_TECH_CENTER = 17;
	public static final int TASK_EXPLORING = 18;
	public static final int TASK_WANDERING_AROUND = 19;
	/**
	 * Lies outside 0..19, so its real base priority works out to 20.
	 */
	public static final int TASK_DO_WATER_CARRY = -1;
	/**
	 * Highest task id in the list.
	 */
	public static final int TASK_LAST_TASK_TYPE_IN_LIST = TASK_WANDERING_AROUND;

	public static final int AI_UNIT_GROUPING_START_BOX = 1;
	/**
	 * Limit on a group box, compared in isSizeFit against row span times column span. A span of 9
	 * by 9 gives 81 and still fits.
	 */
	public static final int AI_UNIT_GROUPING_BOX_MAX_SIZE = 9 * 9;
	/**
	 * Enables enemy grouping on full runs. Instinct runs and single-unit runs never group.
	 */
	public static final boolean SWITCH_IS_AI_UNIT_GROUPING = true;
	public static final boolean SWITCH_DEBUG_IS_AI_UNIT_GROUPING = false;

	/**
	 * returnUnitsToExecuteTheirTasks emits units bucket by bucket from 0 up to EXEC_OTHERS. Tasks
	 * start at EXEC_OTHERS, and setExecOrder only moves them earlier.
	 */
	public static final int EXEC_START_WITH_ME = 0;
	public static final int EXEC_OCCUPY_TC = 1;
	public static final int EXEC_SPELL_ON_ENEMY_OR_CONVERT = 2;
	public static final int EXEC_ATTACK_ONE_SHOT_KILL = 3;
	public static final int EXEC_HEALING = 4;
	public static final int EXEC_MENDING = 5;
	public static final int EXEC_ATTACK_OTHERS = 6;
	public static final int EXEC_OTHERS = 7;

	/**
	 * Shares the value 0 with EXEC_START_WITH_ME.
	 */
	public static final int EXEC_WATER_CARRY = 0;
	// endregion Constants
	public static HashMap<Integer, Integer> dictionaryTaskTypeStat;
	/**
	 * Run index used by generateTasks and generateAssignments. RUN_FACTORIES pairs tasks with
	 * factories for production rather than with units.
	 */
	final int RUN_UNITS = 0;
	final int RUN_FACTORIES = 1;
	Player player;
	WorldMap map;
	/**
	 * Unit grid that the AI may see. It is the map's full unit array, or a copy holding only the
	 * tiles visible to the player during instinct runs on an unrevealed map.
	 */
	Unit[][] tileVisibleUnits;
	WorldMap.Tile[][] tileVisibleTerrain;
	/**
	 * Number of the player's non-stationary units, recounted by fillPlayerArmyTypesArray. It is
	 * the denominator of the army-ratio check.
	 */
	int playerMobileUnitsCounter;
	/**
	 * Per army class, how many of the player's non-stationary units belong to it.
	 */
	HashMap<Unit.EUnitArmyType, Integer> playerArmyTypes;
	/**
	 * 1 marks tiles that some own unit can reach with walk plus attack or spell range; 0 means out
	 * of reach. Exists only during the grouping pass.
	 */
	int[][] tileGroupables;
	//endregion Fields

	//region Constructors
	public Ai()
	{
		// Each new Ai replaces the static bridge-placer storage, so the tile connections kept by
		// the plugin start empty again.
		PluginBridgePlacer.persistStorage = new PluginBridgePlacer.PersistStorage();
	}
	//endregion Constructors

	//region Accessors
	public static String getTaskTypeName(int taskType)
	{
		// Fixed-width labels, mainly for logs. Returns null for any id not listed.
		switch (taskType)
		{
			case TASK_TC_GO_DEFEND:
				return "GO____DEFEND";
			case TASK_TC_ATTACK:
				return "TC____ATTACK";
			case TASK_TC_OCCUPY_ENEMY:
				return "ENEMY_OCCUPY";
			case TASK_TC_OCCUPY_NEUTRAL:
				return "NEUTR_OCCUPY";
			case TASK_ATTACK_ENEMY_UNIT:
				return "ENEMY_ATTACK";
			case TASK_SUMMON_NEW_UNIT:
				return "SUMMON_UNIT ";
			case TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
				return "SPELL_ENEMY_";
			case TASK_ATTACK_ENEMY_BUILDING:
				return "BUILD_ATTACK";
			case TASK_SAVE_OWN_ASS:
				return "SAVE_MY_ASS_";
			case TASK_HEAL_UNIT:
				return "HEAL_UNIT___";
			case TASK_MEND_UNIT:
				return "MEND_UNIT   ";
			case TASK_SPELL_ON_FRIENDLY_UNIT:
				return "ENCHANT_ALLY";
			case TASK_TC_BUILD_DEFENSE:
				return "BUILD TC DEF";
			case TASK_BUILD_FACTORY:
				return "BUILDFACTORY";
			case TASK_TC_BUILD_DEFENSE_WALL:
				return "BUILD_WALL__";
			case TASK_BUILD_BRIDGE:
				return "BUILD_BRIDGE";
			case TASK_BUILD_CASTLE:
				return "BUILD_CASTLE";
			case TASK_BUILD_TECH_CENTER:
				return "BUILD_TECH__";
			case TASK_EXPLORING:
				return "EXPLORATION_";
			case TASK_WANDERING_AROUND:
				return "WANDERING___";
			case TASK_DO_WATER_CARRY:
				return "DO_CARRY    ";
		}
		return null;
	}

	public static String getTaskTypeNameShort(int taskType)
	{
		// Compact labels for the level-1 debug overlay. Returns null for unknown ids.
		switch (taskType)
		{
			case TASK_TC_GO_DEFEND:
				return "DEFEND";
			case TASK_TC_ATTACK:
				return "TC_ATTACK";
			case TASK_TC_OCCUPY_ENEMY:
				return "OCCUPY";
			case TASK_TC_OCCUPY_NEUTRAL:
				return "OCCUPY_NEUTR";
			case TASK_ATTACK_ENEMY_UNIT:
				return "ATTACK";
			case TASK_SUMMON_NEW_UNIT:
				return "SUMMON";
			case TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
				return "SPELL_ENEMY";
			case TASK_ATTACK_ENEMY_BUILDING:
				return "ATTACK_BLD";
			case TASK_SAVE_OWN_ASS:
				return "FLEE";
			case TASK_HEAL_UNIT:
				return "HEAL";
			case TASK_MEND_UNIT:
				return "MEND";
			case TASK_SPELL_ON_FRIENDLY_UNIT:
				return "SPELL_ALLY";
			case TASK_TC_BUILD_DEFENSE:
				return "BUILD_DEF";
			case TASK_BUILD_FACTORY:
				return "BUILD_FACT";
			case TASK_TC_BUILD_DEFENSE_WALL:
				return "BUILD_WALL";
			case TASK_BUILD_BRIDGE:
				return "BUILD_BRIDGE";
			case TASK_BUILD_CASTLE:
				return "BUILD_CASTLE";
			case TASK_BUILD_TECH_CENTER:
				return "BUILD_TECH";
			case TASK_EXPLORING:
				return "EXPLORE";
			case TASK_WANDERING_AROUND:
				return "WANDER";
			case TASK_DO_WATER_CARRY:
				return "CARRY";
		}
		return null;
	}

	/**
	 * Lower bound of the healthy share, as a percentage of mobile units, for each army class.
	 * Classes not listed get 0.
	 */
	public int getHealthyArmyRatioMinValue(Unit.EUnitArmyType armytype)
	{
		switch (armytype)
		{
			case ARMY:
				return 70;
			case SIEGE:
				return 0;
			case MENDER:
				return 5;
			case HEALER:
				return 5;
			case CARRIER:
				return 2;
		}
		return 0;
	}

	/**
	 * Upper bound of the healthy share, in percent. Classes not listed get 0, so any positive
	 * ratio for them is above the band.
	 */
	public int getHealthyArmyRatioMaxValue(Unit.EUnitArmyType armytype)
	{
		switch (armytype)
		{
			case ARMY:
				return 120;
			case SIEGE:
				return 30;
			case MENDER:
				return 10;
			case HEALER:
				return 10;
			case CARRIER:
				return 10;
		}
		return 0;
	}
	//endregion Accessors

	public float genPossibleScoreForFactoryProduction(InfoLists lists, Unit factory, AiTask aiTask, float score)
	{
		if (factory.isFactory())
		{
			// Runs with buildIt false, so no random water choice and no upgrade or tech
			// substitution. A value of -1 means this task needs nothing built.
			int toBuild = Ai.this.getTypeTobuildIfGivenTaskNeeded(factory, aiTask, false, lists);
			if (toBuild != -1)
			{
				Unit unitg = UnitSamples.getSample(toBuild);
				if (unitg != null)
				{
					Unit.EUnitArmyType uat = unitg.getUnitArmyClass();
					Integer cntOfArmyClass = playerArmyTypes.get(uat);
					if (cntOfArmyClass == null) cntOfArmyClass = 0;
					float ratio = 0;
					// A player with no mobile units keeps ratio 0 rather than dividing by zero.
					if (playerMobileUnitsCounter != 0)
					{
						// Integer percentage. For example, 7 ARMY units out of 10 mobile gives 70;
						// 1 healer out of 30 gives 3, because the fraction is dropped before the
						// float assignment.
						ratio = (cntOfArmyClass * 100 / playerMobileUnitsCounter);
					}
					// Above the band gives -100, strictly inside gives 0, and below gives 10. A
					// ratio equal to either bound matches no branch and keeps the incoming score:
					// ARMY at exactly 70 or 120 passes through unchanged.
					if (ratio > getHealthyArmyRatioMaxValue(uat))
					{
						score = -100;
					}
					else if (ratio < getHealthyArmyRatioMaxValue(uat) && ratio > getHealthyArmyRatioMinValue(uat))
					{
						score = 0;
					}
					else if (ratio < getHealthyArmyRatioMinValue(uat))
					{
						score = 10;
					}
					// An age-advancing technology overrides the ratio result with a fixed 100.
					if (FileHandling.isTechnology(toBuild) && Unit.hasSpecUnitAction(toBuild, Unit.ESpecUnitAction.TECH_AGE))
					{
						score = 100f;
					}
				}
				else
				{
					// A type id missing from the samples is treated as a hard error, not skipped.
					throw new RuntimeException("Default production for factory: Unit type not in sampleAllUnitTypes:" + toBuild);
				}
			}
		}
		// Non-factories, and tasks for which nothing would be built, return the score unchanged.
		return score;
	}

	public void fitUnitToLists(Unit u, InfoLists lists)
	{
		// Sorts one visible unit into the InfoLists buckets by owner. A null unit is ignored.
		if (u != null)
		{
			// TCs are kept out of the unit buckets. An occupiable non-TC unit can land both in a
			// unit bucket here and in a building bucket below.
			if (!u.isTC())
			{
				if (u.getPlayer() == player)
				{
					// Units standing guard never become doers in the unit lists, but they still
					// have their task cleared below.
					if (!u.isStance(Unit.EUnitStance.STAND_GUARD))
					{
						lists.playerUnits.add(u);
						if (u.canHeal()) lists.playerHasHealer = true;
						if (u.canMend()) lists.playerHasMender = true;
					}
				}
				else if (player.isAlly(u.getPlayer()))
				{
					lists.visibleAllyUnits.add(u);
				}
				else if (isAttackableEnemyForAi1(u) && isAttackableEnemyForAi2(u))
				{
					lists.visibleEnemyUnits.add(u);
					// Only enemy units, and below enemy TCs, feed the war-distance grid.
					updateTileInfo(lists, u);
				}
			}
			// Occupiable buildings are bucketed by owner. For the player's own buildings this also
			// sets the healer and mender flags.
			if (u.isOccupiable())
			{
				if (u.getPlayer() == player)
				{
					lists.playerTC.add(new TCInfoKeeper(u));
					if (u.canHeal()) lists.playerHasHealer = true;
					if (u.canMend()) lists.playerHasMender = true;
				}
				else if (player.isAlly(u.getPlayer()))
				{
					lists.visibleAllyTC.add(u);
				}
				else if (u.getPlayer().isNeutral())
				{
					lists.visibleNeutralTC.add(u);
				}
				else
				{
					lists.visibleEnemyTC.add(u);
					updateTileInfo(lists, u);
				}
			}
			// Every fitted unit, enemies included, loses its previous AI task and its spellcast
			// weapon effect before tasks are handed out again.
			u.clearAiTask();
			EffectManager.clearWeaponEffect(u, Unit.WEAPON_EFFECT_SLOT_SPELLCAST);
		}
	}

	private boolean isAttackableEnemyForAi2(Unit u)
	{
		// A null stealth list counts as hiding nothing.
		return player.getUnitsStealthOnFieldIDontSee() == null || !player.getUnitsStealthOnFieldIDontSee().contains(u);
	}

	private boolean isAttackableEnemyForAi1(Unit u)
	{
		// True unless the unit is neutral and steppable, or has the inattackable action.
		return !((u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_STEPPABLE) && u.getPlayer().isNeutral())
				|| u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE));
	}

	private void updateTileInfo(InfoLists lists, Unit u)
	{
		// Passive units and units with no power do not count as threats for the war grid.
		if (!u.isPassiveUnitForAiTargeting())
		{
			if (u.power > 0)
			{
				// The square spans attack range plus movement times the few-turns setting on each
				// side. With attack 2, movement 3 and a setting of 2, that is 8 tiles each way,
				// clamped to the map; the upper bounds are exclusive.
				int ustep = Unit.otherSettings.enemyDistanceCalculationFewTurnsFar;
				int bfrom = safeFrom(u.getSafeRow() - u.rangeAttack - (u.getMovementRange() * ustep));
				int bto = safeTo(u.getSafeRow() + u.rangeAttack + (u.getMovementRange() * ustep), map.mapSizeRows);
				int lfrom = safeFrom(u.getSafeCol() - u.rangeAttack - (u.getMovementRange() * ustep));
				int lto = safeTo(u.getSafeCol() + u.rangeAttack + (u.getMovementRange() * ustep), map.mapSizeColumns);
				for (int b = bfrom; b < bto; b++)
				{
					for (int l = lfrom; l < lto; l++)
					{
						updateTileInfoSetValue(lists, u, b, l);
					}
				}
			}
		}
	}

	private void updateTileInfoSetValue(InfoLists lists, Unit u, int row, int col)
	{
		// Distance is measured from each tile of the square to the enemy's location.
		int dist = WorldMap.getTileDistance(row, col, u.getSafeLocation());
		// PEACE is default init val, so could overwrite this
		if (lists.tileInfo[row][col].distanceFromWar.ordinal() > EWarTile.IN_RANGE.ordinal() && dist <= u.rangeAttack)
		{
			lists.tileInfo[row][col].distanceFromWar = EWarTile.IN_RANGE;
		}
		else if (lists.tileInfo[row][col].distanceFromWar.ordinal() > EWarTile.ONE_TURN.ordinal() && dist <= u.rangeAttack + u.getMovementRange())
		{
			lists.tileInfo[row][col].distanceFromWar = EWarTile.ONE_TURN;
		}
		else if (lists.tileInfo[row][col].distanceFromWar.ordinal() > EWarTile.FEW_TURNS.ordinal() && dist <= u.rangeAttack + (u.getMovementRange() * Unit.otherSettings.enemyDistanceCalculationFewTurnsFar))
		{
			// For the few-turns level, a tile holding an own unit that is not listed among the
			// best counters to this enemy type on ground or water needs a tighter distance before
			// it is marked.
			Unit tileMineOrAlly = player.map.getTileUnit(row, col);
			if (tileMineOrAlly != null && tileMineOrAlly.getPlayer() == player && !tileMineOrAlly.bestAgainstMeGroundGetSafe().contains(u.type) && !tileMineOrAlly.bestAgainstMeWaterGetSafe().contains(u.type))
			{
				float onehalf = Unit.otherSettings.enemyDistanceCalculationFewTurnsFar / 2.0f;
				// Tighter limit: 30% of attack range plus half the few-turns setting times
				// movement. With attack 4, movement 2 and a setting of 4, that gives 1.2 + 4 = 5.2
				// tiles.
				if (dist <= (u.rangeAttack * 0.3f) + (u.getMovementRange() * onehalf)) lists.tileInfo[row][col].distanceFromWar = EWarTile.FEW_TURNS;
			}
			else lists.tileInfo[row][col].distanceFromWar = EWarTile.FEW_TURNS;
		}
	}

	public Unit[] generateTasks(Player player, Game g, WorldMap worldMap)
	{
		// Full AI pass for one player: init, gather, one or two assignment runs, then production
		// on the last AI run. Returns the units that hold tasks, in execution order.
		long wholestartt = System.currentTimeMillis();
		Log.e("AIT", "--------------------------------------- Generate tasks Starting (" + player.name + ") ----------------------------------------");
		if (player.isAiControlled())
		{
			// Human-controlled players used through this path keep their current visibility state.
			player.refreshVisibility(false, false);
		}

		ArrayList<AiPossAssign> listCostedAssignments = new ArrayList<>();
		InfoLists lists = new InfoLists(worldMap);
		// A fresh cache id keeps highlight results from an earlier pass from being reused. The
		// cache is switched off again before the results are built.
		WorldMap.setEnableHighlightCacheID(WorldMap.getEnableHighlightCacheID() + 1);
		WorldMap.setEnableHighlightCache(true);

		if (doLog) Log.e("AIT", "--------------------------------------- Init Starting ----------------------------------------");
		generateTasksInit(player, worldMap, lists, null, false);
		Log.e("AIT", "--------------------------------------- Init finished ----------------------------------------");
		ArrayList<AiTask> listTasksCollected = gatherTasks(null, lists, false, g);
		Log.e("AIT", "--------------------------------------- gather finished " + listTasksCollected.size() + " ----------------------------------------");

		// the factory run is only done on the last AI run
		boolean isLastAiRun = worldMap.mapUiConnector.isLastAIRun();
		// With isLastAiRun false the loop body runs only once, for units.
		int lastRun = isLastAiRun ? RUN_FACTORIES : RUN_UNITS;
		int run = RUN_UNITS;
		while (run <= lastRun)
		{
			ArrayList<AiTask> runTasks;
			if (run == RUN_FACTORIES)
			{
				runTasks = new ArrayList<>();
				for (AiTask aiTask : listTasksCollected)
				{
					// The factory run only takes tasks no unit picked up and that production can
					// serve.
					if (aiTask.countAssignments == 0 && aiTask.isTaskRelevantForProduction()) runTasks.add(aiTask);
				}
				// With nothing left for factories, the unit-run assignments stay in
				// listCostedAssignments for the production step below.
				if (runTasks.size() == 0) break;
			}
			else
			{
				runTasks = listTasksCollected;
			}
			listCostedAssignments = generateAssignments(null, runTasks, lists, false, run);
			Log.e("AIT", "run: " + run + "--------------------------------------- possass finished " + listCostedAssignments.size() + " ----------------------------------------");
			generateAssignmentScores(listCostedAssignments, lists, false);
			Log.e("AIT", "--------------------------------------- scores finished ----------------------------------------");
			assignTasksToDoers(listCostedAssignments, false);
			assignTasksToDoersNotAssignedDoers(listCostedAssignments, false);
			// Neutral players stop after the unit run.
			if (this.player.isNeutral()) break;
			run++;
			listTasksCollected = runTasks;
		}
		Log.e("AIT", "--------------------------------------- assign finished ----------------------------------------");

		// assignTasksToFactories2 reads the list from the final run; only entries marked
		// forProduction, which come from the factory run, are used.
		if (isLastAiRun)
		{
			if (!this.player.isNeutral())
			{
				// Lets exactly one factory per pass take the age technology in
				// getUnitUpgradeOrTechToBuildInstedOfUnit.
				lists.globalQuery_AgeTechToBuildAssigned = false;
				assignTasksToFactories2(listCostedAssignments, lists);
			}
			if (doLog) Log.e("AIT", "--------------------------------------- factories1 finished ----------------------------------------");
			if (!this.player.isNeutral())
			{
				// Factories still idle after task-driven production get a default build.
				assignTasksToNotWorkingFactories();
			}
			if (doLog) Log.e("AIT", "--------------------------------------- factories2 finished ----------------------------------------");
		}
		WorldMap.setEnableHighlightCache(false);
		Unit[] oute = returnUnitsToExecuteTheirTasks(lists);
		Log.e("AIT", "--------------------------------------- resultgen finished ----------------------------------------");
		if (AccountFragment.isUserAskedAiDebugLv1())
		{
			for (Unit e : oute)
			{
				int color;
				AiTask t = e.getAiTask();
				if (t != null)
				{
					// Overlay colour by task family: attacks red, heals and mends green, spells
					// magenta, factory building and occupying white, and two fixed ARGB values for
					// carry and defend.
					if (t.taskType == TASK_ATTACK_ENEMY_UNIT || t.taskType == TASK_ATTACK_ENEMY_BUILDING || t.taskType == TASK_TC_ATTACK) color = Color.RED;
					else color = Color.GREEN;
					if (t.taskType == TASK_HEAL_UNIT || t.taskType == TASK_MEND_UNIT) color = Color.GREEN;
					if (t.taskType == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT || t.taskType == TASK_SPELL_ON_FRIENDLY_UNIT) color = Color.MAGENTA;
					if (t.taskType == TASK_BUILD_FACTORY || t.taskType == TASK_TC_OCCUPY_ENEMY || t.taskType == TASK_TC_OCCUPY_NEUTRAL) color = Color.WHITE;
					if (t.taskType == TASK_DO_WATER_CARRY) color = -2560;
					if (t.taskType == TASK_TC_GO_DEFEND) color = -6914823;
					e.map.mapUiConnector.unitSpotDebug(IMapUiConnector.ETextType.MSG, DocHandler.fmt(e.getAiTaskScore()) + "(" + e.getAiTask().priorityModifier + ")" + ":" + getTaskTypeNameShort(t.taskType) + ":" + t.getLocationOfAnyTarget().logMe(), e, t.getLocationOfAnyTarget(), color);
				}

			}
			// Elapsed time for the whole pass, shown together with the bridge plugin time.
			long cost = System.currentTimeMillis() - wholestartt;
			worldMap.mapUiConnector.spotShowTextBottomRight("Ai Cost: " + cost + " ms" + "(" + lastBridgePluginTime + "ms)");
		}
		return oute;
	}

	public AiTask generateTaskForUnit(Player player, Game g, WorldMap worldMap, Unit u, boolean instinct)
	{
		// Instinct or single-unit pass: same init, gather, assign and score steps, but restricted
		// to unit u and returning only its top task.
		InfoLists lists = new InfoLists(worldMap);
		WorldMap.setEnableHighlightCacheID(WorldMap.getEnableHighlightCacheID() + 1);
		WorldMap.setEnableHighlightCache(true);
		if (Ai.doLog)
			Log.e("AIT", "--------------------------------------- unit Init Starting (" + Unit.logMeSafe(u) + ")-------");
		generateTasksInit(player, worldMap, lists, u, instinct);
		if (Ai.doLog)
			Log.e("AIT", "--------------------------------------- unit Init finished ----------------------------------------");
		ArrayList<AiTask> listTasksCollected = gatherTasks(u, lists, instinct, g);
		if (Ai.doLog)
			Log.e("AIT", "--------------------------------------- unit gather finished, listTasksCollected size:" + listTasksCollected.size() + " -----------");
		// Run 0 is RUN_UNITS, so no factory pairs are produced here.
		ArrayList<AiPossAssign> listPossAssignCollected = generateAssignments(u, listTasksCollected, lists, instinct, 0);
		if (Ai.doLog)
			Log.e("AIT", "--------------------------------------- unit possass finished, listPossAssignCollected size:" + listPossAssignCollected.size() + " ----------------------------------------");
		generateAssignmentScores(listPossAssignCollected, lists, instinct);
		if (Ai.doLog)
			Log.e("AIT", "--------------------------------------- unit scores finished ----------------------------------------");
		WorldMap.setEnableHighlightCache(false);
		// Picks the highest scored pair and sets its spell. The task is not assigned to the unit
		// here.
		AiTask taskBest = this.getBestAssignmentAndActivateSpells(listPossAssignCollected, instinct);
		if (Ai.doLog)
			Log.e("AIT", "--------------------------------------- unit getbestassign AND spell activations finished ----------------------------------------");
		return taskBest;
	}

	public void generateTasksInit(Player player, WorldMap worldMap, InfoLists lists, Unit justAddedInstinct, boolean isInstinct)
	{
		// Sets the shared instance state that every later step of the pass reads, so it must
		// precede gatherTasks and generateAssignments.
		currentExecutionPhase = 0;
		this.player = player;
		this.map = worldMap;
		// Units are read while multi-tile units are in their singular form; they are expanded
		// again after the lists are filled.
		map.generateMegaUnitsToSingular();
		tileVisibleTerrain = map.getTileTerrain();
		// Full runs and revealed maps see every unit; instinct runs on a hidden map see only units
		// on tiles visible to the player.
		if (!isInstinct || map.isRevealedMap())
		{
			tileVisibleUnits = map.getTileUnits();
		}
		else
		{
			int rows = map.mapSizeRows;
			int cols = map.mapSizeColumns;
			tileVisibleUnits = new Unit[rows][cols];
			for (int row = 0; row < map.mapSizeRows; row++)
			{
				for (int col = 0; col < map.mapSizeColumns; col++)
				{
					if (player.isTileVisibleToPlayer(row, col))
					{
						// An index outside the live unit array leaves the tile empty instead of
						// failing.
						try
						{
							tileVisibleUnits[row][col] = map.getTileUnits()[row][col];
						}
						catch (ArrayIndexOutOfBoundsException ignored)
						{

						}
					}
				}
			}
		}
		// Also builds the war-distance grid through updateTileInfo.
		fitAllToUnitLists(lists, isInstinct, justAddedInstinct);
		infoListFingNeededAgeTech(player, lists, isInstinct);
		map.generateMegaUnitsToExpanded();
		boolean needsPack = fillPlayerArmyTypesArray(lists);
		// Null entries found while counting are removed by rebuilding the list, so later loops
		// over playerUnits can assume non-null units.
		if (needsPack)
		{
			ArrayList<Unit> newUnits = new ArrayList<>();
			for (Unit unit : lists.playerUnits)
			{
				if (unit != null) newUnits.add(unit);
			}
			lists.playerUnits = newUnits;
		}
	}

	/**
	 * Finds the first age technology in the loaded build order that the player lacks and whose
	 * missing-prerequisite list is null or empty. 0 means none; instinct runs never look.
	 */
	private void infoListFingNeededAgeTech(Player player, InfoLists lists, boolean isInstinct)
	{
		lists.globalQuery_AgeTechToBuild = 0;
		if (!isInstinct)
		{
			for (int u : Unit.buildOrderTechsLoaded)
			{
				if (FileHandling.isTechnology(u))
				{
					if (Unit.hasSpecUnitAction(u, Unit.ESpecUnitAction.TECH_AGE) && !player.hasTech(u))
					{
						ArrayList<Integer> techs = player.hasTechToBuild(u, false, false);
						if (techs == null || techs.size() == 0)
						{
							lists.globalQuery_AgeTechToBuild = u;
							break;
						}
					}
				}
			}
		}
	}

	/**
	 * Recounts mobile units per army class from scratch. Returns true when playerUnits holds
	 * nulls.
	 */
	private boolean fillPlayerArmyTypesArray(InfoLists lists)
	{
		boolean needsPack = false;
		playerMobileUnitsCounter = 0;
		playerArmyTypes = new HashMap<>();
		Unit unit;
		for (int i = 0; i < lists.playerUnits.size(); i++)
		{
			unit = lists.playerUnits.get(i);
			if (unit != null)
			{
				// Stationary units count neither toward their class nor toward the total.
				if (!unit.isStationary())
				{
					Unit.EUnitArmyType armyType = unit.getUnitArmyClass();
					Integer cnt = playerArmyTypes.get(armyType);
					if (cnt == null) cnt = 0;
					cnt++;
					playerArmyTypes.put(armyType, cnt);
					playerMobileUnitsCounter++;
				}
			}
			else
			{
				needsPack = true;
			}
		}
		return needsPack;
	}

	public ArrayList<AiTask> gatherTasks(Unit unitFor, InfoLists lists, boolean instinct, Game g)
	{
		// Instinct runs restrict ranged tasks to what unitFor can reach; full runs also gather
		// bridges, occupation, ally spells and TC defense or factory tasks.
		UnitInstinctInfo unitInstinctInfo = new UnitInstinctInfo(unitFor, instinct);
		dictionaryTaskTypeStat = null;
		// Stays 0 on instinct and neutral runs, since the plugin is not called then.
		lastBridgePluginTime = 0;
		ArrayList<AiTask> listTasksCollected = new ArrayList<>();
		if (!player.isNeutral())
		{
			Log.e("AI", "Gathering for normal player:" + player.name + " for instinct?" + instinct);
			if (!instinct)
			{
				long stated = System.currentTimeMillis();
				gatherBuildBridgeAndShipyards(lists, listTasksCollected, g, player);
				long currt = System.currentTimeMillis();
				lastBridgePluginTime = currt - stated;
			}
			gatherTaskAttackUnit(lists, listTasksCollected, unitInstinctInfo);
			if (!instinct)
			{
				gatherTaskAttackTCOrOccupy(lists, listTasksCollected);
			}
			gatherTaskMendHealCarryAndSpell(lists, instinct, listTasksCollected, unitInstinctInfo);
			if (!instinct)
			{
				gatherTaskSpellOnAllyTasksFullRunCase(lists, listTasksCollected);
			}
			gatherTaskHealOrMendAllies(lists, listTasksCollected, unitInstinctInfo);
			if (!instinct)
			{
				gatherTaskBuildDefenseFactory(lists, listTasksCollected);
			}
		}
		else
		{
			Log.e("AI", "Gathering for neutral player:" + player.name + " for instinct?" + instinct);
			// Neutral players only get wandering for their animals and attacks on visible enemies.
			gatherTasksForNeutral(lists, listTasksCollected);
		}
		if (doLog)
		{
			String iszt = "FULL_AI ";
			if (instinct) iszt = "INSTINCT ";
			Log.e("AI", iszt + "gatherTasks stats Number of TASKS:" + listTasksCollected.size() + " for " + player.name);
			if (dictionaryTaskTypeStat != null)
			{
				for (Integer tasktype : dictionaryTaskTypeStat.keySet())
				{
					Log.e("AI", iszt + "gatherTasks stats:" + getTaskTypeName(tasktype) + " : " + String.valueOf(dictionaryTaskTypeStat.get(tasktype)));
				}
			}
		}
		return listTasksCollected;
	}

	private void fitAllToUnitLists(InfoLists lists, boolean instint, Unit instintFor)
	{
		// Grouping applies only to full runs without a focus unit.
		boolean grouping = !instint && instintFor == null;
		if (grouping && SWITCH_IS_AI_UNIT_GROUPING) fitAllToUnitListsGrouping(lists);

		if (!grouping)
		{
			for (int row = 0; row < tileVisibleUnits.length; row++)
			{
				for (int col = 0; col < tileVisibleUnits[row].length; col++)
				{
					Unit unit = getTileVisibleUnitSafe(row, col);
					fitUnitToLists(unit, lists);
					// Units carried by an own carrier or by a bridge-like unit are listed as well,
					// since they are not on the tile grid.
					if (unit != null && unit.canCarry() && unit.isCarryingCurrently() && (unit.getPlayer() == player || unit.isBridgeLike()))
					{
						ArrayList<Unit> carried = unit.getCarriedUnitsForReading();
						for (Unit u : carried)
						{
							fitUnitToLists(u, lists);
						}
					}
				}
			}
		}
	}

	private void fitAllToUnitListsGrouping(InfoLists lists)
	{
		// Enemy units beyond own reach are boxed into groups and only one representative per group
		// is listed, so fewer targets reach task gathering.
		unitBoxingWork.clear();
		Log.e("AI", "Grouping: getGroupableTiles() start, player:" + player.name);
		getGroupableTiles();

		Log.e("AI", "Grouping: boxing prepare start");
		for (int row = 0; row < map.mapSizeRows; row++)
		{
			for (int col = 0; col < map.mapSizeColumns; col++)
			{
				Unit unit = getTileVisibleUnitSafe(row, col);
				if (unit != null)
				{
					// units out of reach of own units are grouped
					if (isUnitGroupablePlayer(unit) && tileGroupables[row][col] == 0)
					{
						unitBoxingWork.put(unit.getId(), unit);
					}
					else
					{
						// Own units, allies and enemies inside own reach are listed directly. Here
						// carried units are listed for any carrier, whoever owns it.
						fitUnitToLists(unit, lists);
						if (unit.canCarry() && unit.isCarryingCurrently())
						{
							ArrayList<Unit> carried = unit.getCarriedUnitsForReading();
							for (Unit u : carried)
							{
								fitUnitToLists(u, lists);
							}
						}
					}
				}
			}
		}
		Log.e("AI", "Grouping: grouping start, unitBoxingWork:" + unitBoxingWork.size());
		grouping();

		Log.e("AI", "Grouping: mergeGroupsIfPossible start, groups: " + groups.size() + " unitBoxingWork" + unitBoxingWork.size());
		mergeGroupsIfPossible();

		Log.e("AI", "Grouping: fitToUnitListsByResultingGroups start, groups:" + groups.size());
		fitToUnitListsByResultingGroups(lists);

		//region Clear
		unitBoxingWork.clear();
		tileGroupables = null;
		groups = null;
		//endregion Clear
	}

	private void fitToUnitListsByResultingGroups(InfoLists lists)
	{
		// Group members other than the chosen unit never enter the lists, so they get no tasks as
		// targets and add nothing to the war grid.
		for (UnitGroup ug : groups)
		{
			Unit middle;
			if (ug.units.size() == 1)
			{
				fitUnitToLists(ug.units.get(0), lists);
				Log.e("AI", "Grouping: only one unit:" + Unit.logMeSafe(ug.units.get(0)));
				continue;
			}

			// Middle of the box, using integer halving. A box from row 3 to row 8 gives 3 + 5/2 =
			// 5.
			int middletlRow = ug.tl1.row + Math.round((ug.tl2.row - ug.tl1.row) / 2);
			int middletlCol = ug.tl1.column + Math.round((ug.tl2.column - ug.tl1.column) / 2);
			WorldMap.TileLocation middleTl = map.getTileLocation(middletlRow, middletlCol);
			middle = null;
			int mindistance = Integer.MAX_VALUE;
			for (Unit u : ug.units)
			{
				int computeTargeted = WorldMap.getTileDistance(u.getSafeLocation(), middleTl);
				// Only attackable units can represent a group; a tie keeps the earlier unit.
				if (mindistance > computeTargeted && isAttackableEnemyForAi1(u) && isAttackableEnemyForAi2(u))
				{
					mindistance = computeTargeted;
					middle = u;
				}
			}
			// When no member is attackable, the first member still represents the group.
			if (middle == null)
			{
				middle = ug.units.size() > 0 ? ug.units.get(0) : null;
				Log.e("AI", "Grouping: all was inattackable, than get first, unit:" + Unit.logMeSafe(middle));
			}
			else
			{
				Log.e("AI", "Grouping: middlest unit:" + Unit.logMeSafe(middle) + " from:" + ug.units.size());
			}
			fitUnitToLists(middle, lists);
		}
	}

	private void mergeGroupsIfPossible()
	{
		// Each overlapping pair is collected twice, once in each order; the toBeDiscarded flag
		// stops a group from being merged twice.
		ArrayList<UnitGroupMergeCandidates> grcan = new ArrayList<>();
		for (UnitGroup gr1 : groups)
		{
			for (UnitGroup gr2 : groups)
			{
				if (gr1 == gr2) continue;
				if (gr1.isOverlapAndCouldMerge(gr2))
				{
					grcan.add(new UnitGroupMergeCandidates(gr1, gr2));
				}
			}
		}
		for (UnitGroupMergeCandidates ugm : grcan)
		{
			if (!ugm.g1.toBeDiscarded && !ugm.g2.toBeDiscarded)
			{
				UnitGroup mainGroup;
				UnitGroup mergedToMain;
				//the bigger group is the main one
				if (ugm.g1.units.size() > ugm.g2.units.size())
				{
					mainGroup = ugm.g1;
					mergedToMain = ugm.g2;
				}
				else
				{
					mainGroup = ugm.g2;
					mergedToMain = ugm.g1;
				}
				if (mainGroup.mergeIfPossible(mergedToMain))
				{
					// Removing from groups is safe here because the loop walks grcan, not groups.
					groups.remove(mergedToMain);
				}
			}
		}
	}

	private void grouping()
	{
		// Seeds a new group from an arbitrary remaining unit in HashMap order, then grows it until
		// no more units fit, then repeats.
		groups = new ArrayList<>();
		int everylooper = 0;
		while (!unitBoxingWork.isEmpty())
		{
			everylooper++;
			// Each loop stops after 1000 rounds, leaving the rest ungrouped.
			if (everylooper > 1000)
			{
				Log.e("AI", "Grouping: ERROR NEVERENDING LOOP on grouping!");
				return;
			}
			Integer unitId = unitBoxingWork.keySet().iterator().next();
			Unit u = unitBoxingWork.get(unitId);
			// Removing the seed first means the work set shrinks every outer round.
			UnitGroup newGr = new UnitGroup(u.getSafeLocation(), u);
			unitBoxingWork.remove(unitId);
			groups.add(newGr);
			int everylooper2 = 0;
			// Every growth step may enlarge the box, so the box is scanned again until a scan adds
			// nothing.
			while (groupingAddingUnitsInRange(newGr))
			{
				everylooper2++;
				if (everylooper2 > 1000)
				{
					Log.e("AI", "Grouping: ERROR NEVERENDING LOOP on groupingAddingUnitsInRange!");
					return;
				}
			} // try to add slowly  all possible unit to grouping until not possible then group next unit from boxing work and create a new group
		}
	}

	private boolean groupingAddingUnitsInRange(UnitGroup ugr)
	{
		boolean outdec = false;
		ArrayList<Unit> unitsForAdd = new ArrayList<>();
		// Both box corners are inclusive here.
		for (int row = ugr.tl1.row; row <= ugr.tl2.row; row++)
		{
			for (int col = ugr.tl1.column; col <= ugr.tl2.column; col++)
			{
				Unit unit = getTileVisibleUnitSafe(row, col);
				if (unit != null && tileGroupables[row][col] == 0 && unitBoxingWork.containsKey(unit.getId()))
				{
					unitsForAdd.add(unit);
				}
			}
		}
		if (unitsForAdd.size() > 0)
		{
			for (Unit u : unitsForAdd)
			{
				// A unit that would push the box past the size limit stays in the work set and can
				// seed a later group.
				boolean added = ugr.addUnitAndExtendRange(u);
				if (added)
				{
					unitBoxingWork.remove(u.getId());
					outdec = true;
				}
			}
		}
		return outdec;
	}

	private boolean isUnitGroupablePlayer(Unit u)
	{
		// Allies of the player are never grouped.
		return !u.getPlayer().isAlly(player);
	}

	private void getGroupableTiles()
	{
		// marks with 1 the tiles that own units can reach
		tileGroupables = new int[map.mapSizeRows][map.mapSizeColumns];
		// Reach of each own unit is walk range plus the larger of attack range and spell range;
		// for example attack 2, spell 3 and walk 4 give 7.
		for (int row = 0; row < map.mapSizeRows; row++)
		{
			for (int col = 0; col < map.mapSizeColumns; col++)
			{
				Unit unit = getTileVisibleUnitSafe(row, col);
				if (unit != null)
				{
					if (unit.getPlayer() == player)
					{
						int range = unit.rangeAttack;
						int spellrange = unit.getMaxSpellRange(false);
						if (spellrange > range) range = spellrange;
						range += unit.rangeWalk;
						for (int r = row - range; r < row + range; r++)
						{
							for (int c = col - range; c < col + range; c++)
							{
								// isTileInMap guards the square at map edges, and the distance
								// test trims it to the real reach.
								if (map.isTileInMap(r, c) && tileGroupables[r][c] == 0 && WorldMap.getTileDistance(row, col, r, c) <= range)
								{
									tileGroupables[r][c] = 1;
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Tile visibility-aware handler of unit position array
	 *
	 * @param r y coord
	 * @param c x coord
	 * @return the unit, or null, if the unit can't be seen
	 */
	private Unit getTileVisibleUnitSafe(int r, int c)
	{
		Unit outdec = null;
		// Indexes outside tileVisibleUnits yield null rather than an exception.
		try
		{
			outdec = tileVisibleUnits[r][c];
		}
		catch (ArrayIndexOutOfBoundsException ignored)
		{
		}
		return outdec;
	}

	private void gatherTasksForNeutral(InfoLists lists, ArrayList<AiTask> listTasksCollected)
	{
		// Only animals flagged peaceful, hostile or hostile-if-wounded get a wandering task.
		for (int i = 0; i < lists.playerUnits.size(); i++)
		{
			Unit u = lists.playerUnits.get(i);
			addTaskNeutralAnimalTasks(listTasksCollected, u);
		}
		for (int i = 0; i < lists.visibleEnemyUnits.size(); i++)
		{
			Unit u = lists.visibleEnemyUnits.get(i);
			// Every visible enemy gets an attack task; isNeutralWantsToAttack later decides which
			// animals actually take one.
			listTasksCollected.add(new AiTask(TASK_ATTACK_ENEMY_UNIT, 0, u));
		}
	}

	public void gatherTaskBuildDefenseFactory(InfoLists lists, ArrayList<AiTask> listTasksCollected)
	{
		Unit uu;
		// Passing null asks the player about factories in general; the result gates both defense
		// building and factory tasks below.
		boolean isNoFactoryFound = player.canBuildThisFactory(null);
		boolean taskDefAdded;
		// Indexed like Unit.getAllUnitTypes(). Created once, so counts keep accumulating over the
		// TCs visited in this loop.
		int[] cntAttackers = new int[Unit.getAllUnitTypes().length];
		int[] cntAttackersFromBuild = new int[Unit.getAllUnitTypes().length];
		for (int i = 0; i < lists.playerTC.size(); i++)
		{
			TCInfoKeeper tc = lists.playerTC.get(i);
			uu = tc.unitTC;
			// Other occupiable buildings in playerTC are handled by
			// gatherTaskMendHealCarryAndSpell.
			if (uu.isTC())
			{
				TaskPriorResult checkResult = checkIfTCUnderThreat(lists, uu, cntAttackers, cntAttackersFromBuild);
				taskDefAdded = addTaskDefendTC(listTasksCollected, isNoFactoryFound, uu, checkResult);
				if (doLog) Log.v("AI", "TASK_TC_BUILD_DEFENSE collect end:");
				// The suggestion is stored on the TC and read back by
				// getTypeTobuildIfGivenTaskNeeded for defend tasks.
				suggestUnitToBuild(tc, cntAttackers, cntAttackersFromBuild);
				addTaskBuildFactory(uu, isNoFactoryFound, taskDefAdded, listTasksCollected);
			}
		}
	}

	public void gatherTaskMendHealCarryAndSpell(InfoLists lists, boolean instinct, ArrayList<AiTask> listTasksCollected, UnitInstinctInfo unitInstinctInfo)
	{
		//occupiable buildings that are not TCs
		for (int i = 0; i < lists.playerTC.size(); i++)
		{
			// Non-TC own buildings get heal or mend tasks, and on instinct runs a friendly spell
			// task when in spell range.
			TCInfoKeeper tc = lists.playerTC.get(i);
			Unit uu = tc.unitTC;
			if (!uu.isTC())
			{
				addTaskHealOrMend(listTasksCollected, uu, unitInstinctInfo, 0);
				if (instinct)
				{
					if (unitInstinctInfo.isTaskAddable(TaskAddType.SPELL, uu)) listTasksCollected.add(new AiTask(TASK_SPELL_ON_FRIENDLY_UNIT, 0, uu));
				}
			}
		}

		//units all type
		for (int i = 0; i < lists.playerUnits.size(); i++)
		{
			Unit uu = lists.playerUnits.get(i);
			// Full-run units also get flee, summon and water-carry tasks where they qualify.
			addTaskSaveAss(lists, instinct, listTasksCollected, uu);
			addTaskHealOrMend(listTasksCollected, uu, unitInstinctInfo, 0);
			if (instinct)
			{
				if (unitInstinctInfo.isTaskAddable(TaskAddType.SPELL, uu)) listTasksCollected.add(new AiTask(TASK_SPELL_ON_FRIENDLY_UNIT, 0, uu));
			}
			if (EffectManager.hasWeaponEffectSummon(uu))
			{
				listTasksCollected.add(new AiTask(TASK_SUMMON_NEW_UNIT, 0, uu));
			}
			addTaskDoWaterCarry(instinct, listTasksCollected, uu);
		}
	}

	public void gatherTaskSpellOnAllyTasksFullRunCase(InfoLists lists, ArrayList<AiTask> listTasksCollected)
	{
		// Each enchanter's reach is its largest ally-enchant range plus its walk range.
		HashMap<Unit, Integer> enchanters = new HashMap<>();
		for (int i = 0; i < lists.playerUnits.size(); i++)
		{
			Unit uu = lists.playerUnits.get(i);
			if (EffectManager.hasWeaponEffectAllyEnchant(uu))
			{
				int spellrange = EffectManager.getWeaponEffectAllyEnchantMaxRange(uu) + uu.rangeWalk;
				enchanters.put(uu, spellrange);
			}
		}
		for (Unit uFrom : lists.playerUnits)
		{
			for (Unit enchanter : enchanters.keySet())
			{
				int spellrange = enchanters.get(enchanter);
				int distance = WorldMap.getUnitDistance(uFrom, enchanter);
				// One task is added per pair of unit and enchanter in reach, so a unit near two
				// enchanters gets two tasks. The distance must be strictly less than the reach.
				if (distance < spellrange)
				{
					listTasksCollected.add(new AiTask(TASK_SPELL_ON_FRIENDLY_UNIT, 0, uFrom));
				}
			}
		}
	}

	private void addTaskBuildFactory(Unit uu, boolean isNoFactoryFound, boolean taskDefAdded, ArrayList<AiTask> listTasksCollected)
	{
		// A factory task is added only when factories are possible, no defense task was added for
		// this TC, and there is room to build around it.
		if (isNoFactoryFound && !taskDefAdded && uu.findBuildablePlaceAroundMe(null) != null)
		{
			listTasksCollected.add(new AiTask(TASK_BUILD_FACTORY, 0, uu));
			if (doLog)
			{
				Log.v("AI", "COLLECTED:TASK_BUILD_FACTORY : target:(" + uu.getSafeRow() + "/" + uu.getSafeCol() + ")");
			}
		}
	}

	private void suggestUnitToBuild(TCInfoKeeper tc, int[] cntAttackers, int[] cntAttackersFromBuild)
	{
		// Prefers the type that best counters attackers able to reach the TC this turn; otherwise
		// the counter to attackers within two turns.
		int max = getPositionOfMaxValueOfArray(cntAttackers);
		if (max == -1) max = getPositionOfMaxValueOfArray(cntAttackersFromBuild);
		if (max > -1)
		{
			// The winning index maps back to a unit type id through the same array order used when
			// counting.
			tc.unitTypeToBuildForDefense = Unit.getAllUnitTypes()[max];
		}
	}

	private boolean addTaskDefendTC(ArrayList<AiTask> listTasksCollected, boolean isNoFactoryFound, Unit uu, TaskPriorResult checkResult)
	{
		// Returns true only when a threatened TC also gets a build-defense task, which suppresses
		// the factory task.
		boolean outdec = false;
		if (checkResult.putTaskWithPrior != Integer.MIN_VALUE)
		{
			// Priority modifier is the strongest threat level found; extraData carries the count
			// of immediate attackers, which caps how many defenders isAssigned accepts.
			listTasksCollected.add(new AiTask(TASK_TC_GO_DEFEND, checkResult.putTaskWithPrior, uu, checkResult.countFirstPriorAttackers));
			if (uu.findBuildablePlaceAroundMe(null) != null)
			{
				listTasksCollected.add(new AiTask(TASK_TC_BUILD_DEFENSE, checkResult.putTaskWithPrior, uu));
				if (doLog)
				{
					Log.v("AI", "COLLECTED:TASK_TC_BUILD_DEFENSE : target:(" + uu.getSafeRow() + "/" + uu.getSafeCol() + ")");
				}
				outdec = true;
			}
		}
		else if (!isNoFactoryFound && uu.findBuildablePlaceAroundMe(null) != null)
		{
			listTasksCollected.add(new AiTask(TASK_TC_BUILD_DEFENSE, 0, uu));
			if (doLog)
			{
				Log.v("AI", "COLLECTED:TASK_TC_BUILD_DEFENSE 2 : target:(" + uu.getSafeRow() + "/" + uu.getSafeCol() + ")");
			}
		}
		// Returns false in both the unthreatened case and the case where a threatened TC has no
		// room to build.
		return outdec;
	}

	@Deprecated
	private TaskPriorResult checkIfTCUnderThreat(InfoLists lists, Unit uu, int[] cntAttackers, int[] cntAttackersFromBuild)
	{
		// Marked deprecated but still used by gatherTaskBuildDefenseFactory.
		TaskPriorResult outdec = new TaskPriorResult();
		for (int j = 0; j < lists.visibleEnemyUnits.size(); j++)
		{
			Unit e = lists.visibleEnemyUnits.get(j);
			if (e != null && !e.getPlayer().isAlly(player))
			{
				if (e.canOccupyBuildingOrCanTransformToOne())
				{
					int distToTC = WorldMap.getUnitDistance(e, uu);
					int priorityOfUnit = Integer.MIN_VALUE;
					// Non-carrier priority: 0 within two moves, raised to 20 when within one move
					// and able to reach the TC. Otherwise it stays at Integer.MIN_VALUE.
					if (!e.canCarry())
					{
						if (distToTC <= e.getMovementRange() * 2)
						{
							priorityOfUnit = 0;
						}
						if (distToTC <= e.getMovementRange())
						{
							if (e.canMoveAdjacentOrToTile(uu, true, true, true))
							{
								outdec.countFirstPriorAttackers++;
								priorityOfUnit = 20;
							}
						}
						if (priorityOfUnit > Integer.MIN_VALUE)
						{
							// The predicted best counter type is tallied under immediate attackers
							// or later attackers.
							int preddo = e.getBestAgainstMeForProduction(player.controller, false, uu, true);
							// Arrays.binarySearch needs the type array sorted. A negative result
							// means the type is absent and nothing is counted.
							int read = Arrays.binarySearch(Unit.getAllUnitTypes(), preddo);
							if (read > -1)
							{
								if (priorityOfUnit == 20)
								{
									cntAttackers[read]++;
								}
								else
								{
									cntAttackersFromBuild[read]++;
								}
							}
						}
					}
					else
					{
						// Carriers get priority 5 when the fastest occupier they could bring, plus
						// their own movement, reaches the TC.
						if (AiProduction.getFastestUnitRangeThatCanOccupy(uu, e) + e.getMovementRange() >= distToTC)
						{
							priorityOfUnit = 5;
						}
					}
					// Keeps the highest priority over all enemies.
					if (outdec.putTaskWithPrior < priorityOfUnit) outdec.putTaskWithPrior = priorityOfUnit;
				}
			}
		}
		return outdec;
	}

	private void addTaskNeutralAnimalTasks(ArrayList<AiTask> listTasksCollected, Unit u)
	{
		// Only animal-flagged neutral units wander.
		if ((u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_PEACEFUL)
				|| u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE)
				|| u.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED)))
		{
			listTasksCollected.add(new AiTask(TASK_WANDERING_AROUND, 0, u));
		}
	}

	private void gatherTaskHealOrMendAllies(InfoLists lists, ArrayList<AiTask> listTasksCollected, UnitInstinctInfo unitInstinctInfo)
	{
		// Allied buildings and units get heal and mend tasks at priority modifier -1, below the
		// player's own.
		for (int j = 0; j < lists.visibleAllyTC.size(); j++)
		{
			Unit uu = lists.visibleAllyTC.get(j);
			if (!uu.isTC())
			{
				addTaskHealOrMend(listTasksCollected, uu, unitInstinctInfo, -1);
			}
		}

		for (int j = 0; j < lists.visibleAllyUnits.size(); j++)
		{
			Unit uu = lists.visibleAllyUnits.get(j);
			addTaskHealOrMend(listTasksCollected, uu, unitInstinctInfo, -1);
		}
	}

	private void addTaskDoWaterCarry(boolean instinct, ArrayList<AiTask> listTasksCollected, Unit u)
	{
		// Only full runs, and only for units whose carrier call is set.
		if (!instinct)
		{
			if (u.getAiCallCarrier() != null)
			{
				listTasksCollected.add(new AiTask(TASK_DO_WATER_CARRY, 0, u));
			}
		}
	}

	private void addTaskHealOrMend(ArrayList<AiTask> listTasksCollected, Unit u, UnitInstinctInfo unitInstinctInfo, int priM)
	{
		// One injured unit can yield both a heal and a mend task.
		if (u.isUnitInjured())
		{
			if (u.canBeHealed(null) && unitInstinctInfo.isTaskAddable(TaskAddType.HEAL, u))
			{
				listTasksCollected.add(new AiTask(TASK_HEAL_UNIT, priM, u));
			}
			if (u.canBeMended(null))
			{
				if (u.isUnderConstruction)
				{
					if (unitInstinctInfo.isTaskAddable(TaskAddType.MEND, u)) listTasksCollected.add(new AiTask(TASK_MEND_UNIT, priM, u));
				}
				else
				{
					if (unitInstinctInfo.isTaskAddable(TaskAddType.MEND, u)) listTasksCollected.add(new AiTask(TASK_MEND_UNIT, priM, u));
				}
			}
		}
	}

	private void addTaskSaveAss(InfoLists lists, boolean instinct, ArrayList<AiTask> listTasksCollected, Unit uu)
	{
		// Flee needs a healer or mender able to treat it, bad injuries, a mobile unit that is not
		// flagged to skip healing, and a full run.
		if (((lists.playerHasHealer && uu.canBeHealed(null)) || (lists.playerHasMender && uu.canBeMended(null))) && uu.isUnitBadlyInjured() && !instinct && !uu.isStationary() && !uu.hasSpecUnitAction(Unit.ESpecUnitAction.NO_LOOK_FOR_HEAL))
		{
			listTasksCollected.add(new AiTask(TASK_SAVE_OWN_ASS, 0, uu));
		}
	}

	private void gatherTaskAttackTCOrOccupy(InfoLists lists, ArrayList<AiTask> listTasksCollected)
	{
		// Enemy TCs get occupy-enemy tasks, neutral TCs occupy-neutral tasks.
		for (int j = 0; j < lists.visibleEnemyTC.size(); j++)
		{
			Unit e = lists.visibleEnemyTC.get(j);
			gatherTaskAttackTCOrOccupySub(e, listTasksCollected, TASK_TC_OCCUPY_ENEMY);
		}
		for (int j = 0; j < lists.visibleNeutralTC.size(); j++)
		{
			Unit e = lists.visibleNeutralTC.get(j);
			gatherTaskAttackTCOrOccupySub(e, listTasksCollected, TASK_TC_OCCUPY_NEUTRAL);
		}
	}

	private void gatherTaskAttackTCOrOccupySub(Unit e, ArrayList<AiTask> listTasksCollected, int taskToAdd)
	{
		// A TC that is carrying units is attacked or converted instead of occupied.
		if (!e.isCarryingCurrently())
		{
			listTasksCollected.add(new AiTask(taskToAdd, 0, e));
		}
		else
		{
			listTasksCollected.add(new AiTask(TASK_TC_ATTACK, 0, e));
			listTasksCollected.add(new AiTask(TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT, 0, e));
		}
	}

	private void gatherTaskAttackUnit(InfoLists lists, ArrayList<AiTask> listTasksCollected, UnitInstinctInfo unitInstinctInfo)
	{
		for (int i = 0; i < lists.visibleEnemyUnits.size(); i++)
		{
			Unit e = lists.visibleEnemyUnits.get(i);
			if (unitInstinctInfo.isTaskAddable(TaskAddType.ATTACK, e)) listTasksCollected.add(new AiTask(TASK_ATTACK_ENEMY_UNIT, 0, e));
			if (unitInstinctInfo.isTaskAddable(TaskAddType.SPELL, e)) listTasksCollected.add(new AiTask(TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT, 0, e));
		}
	}

	private void gatherBuildBridgeAndShipyards(InfoLists lists, ArrayList<AiTask> listTasksCollected, Game g, Player player)
	{
		// A null suggestion result gathers no bridge tasks.
		PluginBridgePlacer.BuildSuggestions bridgeAndShipyardsData = BuildSuggestionCall.callIt(g, player);
		if (bridgeAndShipyardsData != null)
		{
			// Starting at 1 keeps the divisor in boundarize nonzero and stops low scores from
			// being stretched upward.
			float maxScore = 1;
			for (API.Bridge bridge : bridgeAndShipyardsData.bridges)
			{
				if (bridge.score > maxScore) maxScore = bridge.score;
			}
			// Level-2 debug draws every stored tile-connection path as yellow lines.
			if (AccountFragment.isUserAskedAiDebugLv2())
			{
				for (TileConnection pair : PluginBridgePlacer.persistStorage.tileConnectionsGetForPlayer(player.playerIndex).keySet())
				{
					API.PTileLocation pfrom = null;
					for (API.PTileLocation next : pair.path)
					{
						if (pfrom != null)
							g.mWorldMap.mapUiConnector.tileSpotLineDebug(IMapUiConnector.ETextType.MSG, null, pfrom, next, Color.YELLOW, 4);
						pfrom = next;
					}
				}
			}

			for (API.Bridge target : bridgeAndShipyardsData.bridges)
			{
				//region test if all is free
				boolean bridgeToBeBuild = true;
				for (API.BridgeTile bt : target.bridgeTiles)
				{
					Unit u = g.mWorldMap.getTileUnits()[bt.row][bt.column];
					if (u != null && u.isUnderConstruction)
					{
						bridgeToBeBuild = false;
					}
				}
				//endregion test if all is free
				if (bridgeToBeBuild)
				{
					for (API.BridgeTile bt : target.bridgeTiles)
					{
						Unit u = g.mWorldMap.getTileUnits()[bt.row][bt.column];
						// Only empty tiles of a bridge become tasks, each targeting a tile
						// location with a null unit target.
						if (u == null)
						{
							// Maps the plugin score onto a 0–15 priority modifier. A score of 30
							// with max 60 gives 7.5, rounded to 8.
							int score = Math.round(boundarize(target.score, 0, maxScore, 0, 15));
							listTasksCollected.add(new AiTask(TASK_BUILD_BRIDGE, score, null, bt));
							if (AccountFragment.isUserAskedAiDebugLv1())
							{
								g.mWorldMap.mapUiConnector.tileSpotBoxDebug(IMapUiConnector.ETextType.MSG, String.valueOf(score), bt, Color.GREEN, 7);
							}
						}
					}
				}
			}
		}
	}

	public int getPositionOfMaxValueOfArray(int[] is)
	{
		// Returns the first index of the largest positive value, or -1 when no value is above 0.
		// For example [0,3,3] gives 1.
		int outdec = -1;
		int currMax = 0;
		for (int i = 0; i < is.length; i++)
		{
			if (currMax < is[i])
			{
				currMax = is[i];
				outdec = i;
			}
		}
		return outdec;
	}

	/**
	 * Checks whether the unit could take the task
	 *
	 * @param u               unit
	 * @param task            task
	 * @param repate          false when checking for an instinct run
	 * @param forFactoryCheck check the unit as a factory producing for the task
	 * @return true if the task is suitable for the unit
	 */
	public boolean isTaskSuitable(Unit u, AiTask task, boolean repate, boolean forFactoryCheck, InfoLists lists)
	{
		boolean outdec = false;
		// generateAssignments already negates its flag before calling, so after this second
		// negation repate holds the caller's instinct value: true on instinct runs.
		repate = !repate;
		if (forFactoryCheck)
		{
			outdec = isTaskSuitableToFactory(u, task);
		}
		else
		{
			int movInLeft = u.getRemainingMovement();
			// Units with no movement and no action left, disabled units and units under
			// construction take no task.
			if ((movInLeft == 0 && !u.isRemainingAction()) || u.isDisabled() || u.isUnderConstruction) return false;
			Unit mainTarget = task.getTarget();
			// When a carrier's cargo takes the damage, attack checks look at the first damageable
			// carried unit.
			if (mainTarget != null && mainTarget.isCarryingCurrently() && mainTarget.isCarriedDamagable(null))
			{
				// the carried unit takes the damage instead of the carrier
				mainTarget = mainTarget.getFirstCarriedUnitToDamage();
			}
			boolean isNoSeaCarry;
			// False only for a water transport that is currently carrying; that unit is then
			// barred from most tasks.
			if (!u.isTransportWater() || !u.isCarryingCurrently()) isNoSeaCarry = true;
			else isNoSeaCarry = false;
			switch (task.getTaskType())
			{
				case TASK_DO_WATER_CARRY:
					// The carrier must be an empty, mobile swimmer on the same water body as the
					// rendezvous tile; bodies are compared by absolute water id.
					if (u.canSwim() && u.getMovementRange() > 0 && u.canCarry() && !u.isCarryingCurrently() && u.getSafeRowColValid()
							&& Math.abs(map.getTileWaters()[task.getTarget().getAiCallCarrier().getTileRendezvous().row][task.getTarget().getAiCallCarrier().getTileRendezvous().column])
							== Math.abs(map.getTileWaters()[u.getSafeRow()][u.getSafeCol()]))
					{
						outdec = true;
					}
					break;
				case TASK_TC_GO_DEFEND:
					if (!u.hasSpecUnitAction(Unit.ESpecUnitAction.AI_NO_DEFEND_TC))
					{
						// Defenders need movement left, or must be carried by the very TC they
						// defend while having no movement left.
						if ((isNoSeaCarry && (movInLeft > 0 && u.getMovementRange() > 0)) || (isNoSeaCarry && (movInLeft == 0 && u.getMovementRange() > 0 && u.carriedBy != null && u.carriedBy == task.getTarget())))
						{
							outdec = true;
						}
					}
					break;
				case TASK_TC_OCCUPY_ENEMY:
				case TASK_TC_OCCUPY_NEUTRAL:
					// Occupying needs movement left and a unit that can occupy or transform into
					// an occupier.
					if (isNoSeaCarry && movInLeft > 0 && u.canOccupyBuildingOrCanTransformToOne() && task.getTarget().isOccupiable())
					{
						outdec = true;
					}
					break;
				case TASK_ATTACK_ENEMY_UNIT:
				case TASK_TC_ATTACK:
				case TASK_ATTACK_ENEMY_BUILDING:
				{
					// Starts true and is cleared by any of these: on instinct, no action left or a
					// target that can counter; no target; a neutral unwilling to attack; an attack
					// made impossible by the unit's transform state; or being unable to shoot the
					// target right now when that is required.
					boolean attackdata = isNeutralWantsToAttack(u, mainTarget, task);
					outdec = true;
					if ((repate && (!u.isRemainingAction() || task.getTarget().canCounterAttack(u)))
							|| mainTarget == null
							|| (player.isNeutral() && !attackdata)
							|| !u.canAttackWithTransform()
							|| ((repate || !isNoSeaCarry || movInLeft <= 0) && (!isNoSeaCarry || !u.isRemainingAction() || !u.canShootToTile(map, task.getTarget()))))
					{
						outdec = false;
					}
					logger("AI", "Is SUITABLE? :" + outdec, u, task);
				}
				break;
				case TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
					// Converting goes through the engine's convert check or the general spell
					// check, depending on the converting switch.
					if (Defines.ENGINE_BASED_CONVERTING_FOR_AOS && u.canConvert() && task.getTarget().canBeConverted()
							&& u.canConvertToTile(map, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER(), 0, null))
					{
						outdec = true;
					}
					if (!Defines.ENGINE_BASED_CONVERTING_FOR_AOS && u.canCastAnythingOnUnit(task.getTarget(), repate))
					{
						outdec = true;
					}
					break;
				case TASK_TC_BUILD_DEFENSE:
				case TASK_BUILD_FACTORY:
				case TASK_TC_BUILD_DEFENSE_WALL:
				case TASK_BUILD_TECH_CENTER:
				case TASK_BUILD_CASTLE:
				{
					// Units flagged not to build factories are rejected only for factory tasks.
					boolean couldNotBuildThisFactoryButOthers = (task.getTaskType() == TASK_BUILD_FACTORY) && u.hasSpecUnitAction(Unit.ESpecUnitAction.AI_NOT_TO_BUILD_FACTORY);
					if (u.canBuild() && !couldNotBuildThisFactoryButOthers && canBuildReally(u, task))
					{
						// Needs movement left, or an action left plus a buildable spot next to the
						// target for this unit.
						boolean isSquarenessCase = (isNoSeaCarry && movInLeft > 0) || (isNoSeaCarry && u.isRemainingAction() && task.getTarget().findBuildablePlaceAroundMe(u) != null);
						// Targets in space require a space flyer, and targets at sub-space require
						// a walker.
						if ((!u.map.isLocationOutInSpace(task.getLocationOfAnyTarget()) || u.canFlySpace())
								&& (!u.map.isLocationAtSubSpace(task.getLocationOfAnyTarget()) || u.canWalk()))
						{
							outdec = isSquarenessCase;
						}
					}
				}
				break;
				case TASK_BUILD_BRIDGE:
					if (u.canBuild())
					{
						// Suitability checks also record every bridge-capable unit.
						// theBridgeWorker ends as the one with the lowest id.
						if (AiProduction.getBridge(u) != -1)
						{
							if (!lists.playerBridgeWorkers.contains(u))
							{
								lists.playerBridgeWorkers.add(u);
								if (lists.theBridgeWorker == null || lists.theBridgeWorker.getId() > u.getId())
								{
									lists.theBridgeWorker = u;
								}
							}
							if ((isNoSeaCarry && movInLeft > 0) || (isNoSeaCarry && u.isRemainingAction()))
							{
								outdec = true;
							}
						}
					}
					break;
				case TASK_EXPLORING:
					// Exploring needs only movement left.
					if (isNoSeaCarry) if (movInLeft > 0 && u.getMovementRange() > 0) outdec = true;
					break;
				case TASK_WANDERING_AROUND:
					// Wandering is only ever suitable for the target unit itself.
					if (isNoSeaCarry) if (movInLeft > 0 && u.getMovementRange() > 0 && u == task.getTarget()) outdec = true;
					break;
				case TASK_SUMMON_NEW_UNIT:
					if (isNoSeaCarry && u.canSummon(repate)) outdec = true;
					break;
				case TASK_SAVE_OWN_ASS:
					// Fleeing needs movement left and bad injuries, whatever the sea-carry state.
					if (movInLeft > 0 && u.isUnitBadlyInjured()) outdec = true;
					break;
				case TASK_HEAL_UNIT:
					logger("AI", "TASK_HEAL_UNIT?:", u, task);
					// Healers need an action on instinct runs, a target they can heal, the ability
					// to move and an injured target.
					if ((repate && !u.isRemainingAction()) || !u.canHeal() || (!task.getTarget().canBeHealed(u))) break;
					if (!u.canMove()) break;
					if (!task.getTarget().isUnitInjured()) break;
					logger("AI", "TASK_HEAL_UNIT!:", u, task);
					// Healing possible right now moves the task into the early healing execution
					// bucket.
					if (isNoSeaCarry && u.isRemainingAction() && u.canHealToTile(map, task.getTarget().getSafeRowLATER(), task.getTarget().getSafeColLATER()))
					{
						task.setExecOrder(EXEC_HEALING);
						outdec = true;
					}
					else if (!repate && isNoSeaCarry && movInLeft > 0)
					{
						outdec = true;
					}
					break;
				case TASK_MEND_UNIT:
					// Mending follows the heal rules, but requires a positive movement range
					// rather than the ability to move.
					if ((repate && !u.isRemainingAction()) || !u.canMend() || !task.getTarget().canBeMended(u)) break;
					if (!task.getTarget().isUnitInjured()) break;
					if (u.getMovementRange() <= 0) break;
					if (isNoSeaCarry && u.isRemainingAction() && u.canMendToTile(map, task.getTarget()))
					{
						task.setExecOrder(EXEC_MENDING);
						outdec = true;
					}
					else if (!repate && isNoSeaCarry && movInLeft > 0)
					{
						outdec = true;
					}
					break;
				case TASK_SPELL_ON_FRIENDLY_UNIT:
					if (isNoSeaCarry && u.canCastAnythingOnUnit(task.getTarget(), repate))
					{
						logger("AI", "SCORED Is SUITABLE? YES:", u, task);
						outdec = true;
					}
					else
					{
						logger("AI", "SCORED Is SUITABLE? NO:", u, task);
					}
					break;
			}
		}
		return outdec;
	}

	public boolean canBuildReally(Unit u, AiTask task)
	{
		// Looks up the unit type for the task on the builder's terrain, discards it, and returns
		// true for every input.
		WorldMap.TileLocation loc = u.getSafeLocation();
		if (loc != null)
		{
			WorldMap.Tile tTerr = u.map.getTileTerrain()[loc.row][loc.column];
			AiProduction.getUnitTypeForBasicTask(u, task.getTaskType(), tTerr);
		}
		return true;
	}

	/**
	 * @param u unit
	 * @return true if the unit is a factory that can't attack now
	 */
	public boolean handleUnitAsFactoryOnly(Unit u)
	{
		return u.isFactory() && (!u.canAttack() || !u.isRemainingAction());
	}

	public boolean isTaskSuitableToFactory(Unit u, AiTask task)
	{
		// Factories accept any task unless under construction, engine-based converting is on for
		// convert tasks, or a water-carry rendezvous lies on another water body than the factory,
		// or the factory is not by the shore.
		boolean outdec = true;
		if (u.isUnderConstruction)
		{
			outdec = false;
		}
		else if (task.getTaskType() == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT && Defines.ENGINE_BASED_CONVERTING_FOR_AOS)
		{
			outdec = false;
		}
		else if (task.getTaskType() == TASK_DO_WATER_CARRY)
		{
			if (!u.isFactoryByTheShore()) outdec = false;
			else
			{
				outdec = Math.abs(map.getTileWaters()[task.getTarget().getAiCallCarrier().getTileRendezvous().row][task.getTarget().getAiCallCarrier().getTileRendezvous().column])
						== Math.abs(map.getTileWaters()[u.getSafeRowLATER()][u.getSafeColLATER()]);
			}
		}
		return outdec;
	}

	private boolean isNeutralWantsToAttack(Unit myNeutralUnit, Unit enemy, AiTask task)
	{
		// Only attack-unit tasks qualify: hostile animals, or wounded-hostile animals while
		// injured, that can see the enemy.
		boolean attackdata = false;
		int type = task.getTaskType();
		if (type == TASK_ATTACK_ENEMY_UNIT)
		{
			if (myNeutralUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE) || ((myNeutralUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED)) && myNeutralUnit.isUnitInjured()))
			{
				if (myNeutralUnit.canSeeUnit(enemy) != null) attackdata = true;
			}
		}
		return attackdata;
	}

	public ArrayList<AiPossAssign> generateAssignments(Unit sourceInstinct, ArrayList<AiTask> listTasksCollected, InfoLists lists, boolean instinct, int run)
	{
		ArrayList<AiPossAssign> listCostedAssignments = new ArrayList<>();
		// Negated before passing on; isTaskSuitable negates it back.
		instinct = !instinct;
		for (AiTask task : listTasksCollected)
		{
			if (run == RUN_UNITS)
			{
				generateAssignmentItem(sourceInstinct, lists, instinct, listCostedAssignments, task);
			}
			else
			{
				generateAssignmentItemFactory(sourceInstinct, lists, listCostedAssignments, instinct, task);
			}
		}
		return listCostedAssignments;
	}

	private void generateAssignmentItemFactory(Unit sourceInstinct, InfoLists lists, ArrayList<AiPossAssign> listCostedAssignments, boolean instinct, AiTask task)
	{
		if (task.isTaskRelevantForProduction() && !player.isNeutral())
		{
			// Factories are looked for among own buildings and among own units, and must be able
			// to switch production.
			for (TCInfoKeeper tc : lists.playerTC)
			{
				Unit extendedturnUnit = tc.unitTC;
				if (extendedturnUnit.isFactory())
				{
					if (isTaskSuitable(extendedturnUnit, task, instinct, true, lists))
					{
						if (isFactoryCanChangeProduction(extendedturnUnit))
						{
							listCostedAssignments.add(new AiPossAssign(task, extendedturnUnit, true));
							task.hasPossibleAssignmentNOTUSED = true;
						}
					}
				}
			}
			for (Unit u : lists.playerUnits)
			{
				if (u.isFactory())
				{
					if (isTaskSuitable(u, task, instinct, true, lists))
					{
						if (isFactoryCanChangeProduction(u))
						{
							listCostedAssignments.add(new AiPossAssign(task, u, true));
							task.hasPossibleAssignmentNOTUSED = true;
						}
					}
				}
			}
		}
	}

	private void generateAssignmentItem(Unit sourceInstinct, InfoLists lists, boolean instinct, ArrayList<AiPossAssign> listCostedAssignments, AiTask task)
	{
		// Full runs try every own unit; instinct runs try only the source unit.
		if (sourceInstinct == null)
		{
			for (Unit u : lists.playerUnits)
			{
				if (isTaskSuitable(u, task, instinct, false, lists))
				{
					listCostedAssignments.add(new AiPossAssign(task, u, false));
					task.hasPossibleAssignmentNOTUSED = true;
				}
			}
		}
		else
		{
			if (isTaskSuitable(sourceInstinct, task, instinct, false, lists))
			{
				listCostedAssignments.add(new AiPossAssign(task, sourceInstinct, false));
				task.hasPossibleAssignmentNOTUSED = true;
			}
		}
	}

	public void generateAssignmentScores(ArrayList<AiPossAssign> listCostedAssignments, InfoLists lists, boolean instinct)
	{
		//first score the unit assignments
		for (int i = 0; i < listCostedAssignments.size(); i++)
		{
			AiPossAssign pt = listCostedAssignments.get(i);
			if (!pt.forProduction)
			{
				AiScoring.genPossibleAssignmentScore(Ai.this, pt, lists, instinct);
			}
		}
		//then the production assignments
		for (int i = 0; i < listCostedAssignments.size(); i++)
		{
			AiPossAssign pt = listCostedAssignments.get(i);
			if (pt.forProduction)
			{
				AiScoring.genPossibleAssignmentScore(Ai.this, pt, lists, instinct);
			}
		}
	}

	public boolean assignTasksToDoers(ArrayList<AiPossAssign> listCostedAssignments, boolean instinct)
	{
		boolean outdec = false;
		if (doLog) Log.v("AI", "assignTasksToDoers sort start");
		if (this.player.isNeutral())
		{
			Log.v("AI", "neutral scores");
		}
		// Sorted ascending by score, so the loop below walks from the highest score down.
		Collections.sort(listCostedAssignments, new ListPossAssignCollectedComparator());
		if (doLog) Log.v("AI", "assignTasksToDoers sort end");
		for (int i = listCostedAssignments.size() - 1; i >= 0; i--)
		{
			AiPossAssign pt = listCostedAssignments.get(i);
			String stype = getTaskTypeName(pt.task.getTaskType());
			if (doLog)
			{
				Log.v("AI", "SCORED :" + stype + " score:" + pt.score + " target:" + Unit.logMeSafe(pt.task.getTarget()) + " actor:" + Unit.logMeSafe(pt.possibleTaskDoer));
			}
			if (!pt.forProduction)
			{
				// assign refuses doers that already hold a task and tasks already at their doer
				// limit, so each unit gets at most one task, the best one still open.
				if (pt.task.assign(pt.possibleTaskDoer, pt.score, false))
				{
					outdec = true;
					generateBestSpellcastOnTarget(pt.task, pt.possibleTaskDoer, pt, instinct);
				}
			}
		}
		return outdec;
	}

	public boolean assignTasksToDoersNotAssignedDoers(ArrayList<AiPossAssign> listCostedAssignments, boolean instinct)
	{
		boolean outdec = false;
		if (doLog) Log.v("AI", "assignTasksToDoersNotAssignedDoers sort start");
		if (this.player.isNeutral())
		{
			Log.v("AI", "neutral scores");
		}
		// Second pass over the same sorted list for units still idle after the first pass.
		for (int i = listCostedAssignments.size() - 1; i >= 0; i--)
		{
			AiPossAssign pt = listCostedAssignments.get(i);
			if (pt.possibleTaskDoer.getAiTask() == null)
			{
				if (!pt.forProduction)
				{
					// Only attack tasks accept extra doers beyond the isAssigned limit.
					if (pt.task.overAssign(pt.possibleTaskDoer, pt.score))
					{
						outdec = true;
						generateBestSpellcastOnTarget(pt.task, pt.possibleTaskDoer, pt, instinct);
					}
				}
			}
		}
		return outdec;
	}

	public void generateBestSpellcastOnTarget(AiTask task, Unit taskdoer, AiPossAssign pt, boolean instinct)
	{
		// Summon tasks pick the best castable summoning; other tasks use the spell chosen during
		// scoring, if any.
		if (task.getTaskType() == TASK_SUMMON_NEW_UNIT)
		{
			Const.EffectDef tosum = taskdoer.getBestCastableSummoning(instinct);
			if (tosum != null)
			{
				// Slot -3 is where the chosen spell is stored on the doer.
				EffectManager.setWeaponEffect(taskdoer, -3, tosum.effectDefID);
			}
		}
		else
		{
			Integer weaponEffect = pt.usableWeaponEffectAsSpell;
			if (weaponEffect != null)
			{
				EffectManager.setWeaponEffect(taskdoer, -3, weaponEffect);
			}
		}
	}

	public AiTask getBestAssignmentAndActivateSpells(ArrayList<AiPossAssign> listCostedAssignments, boolean instinct)
	{
		Collections.sort(listCostedAssignments, new ListPossAssignCollectedComparator());
		for (int i = listCostedAssignments.size() - 1; i >= 0; i--)
		{
			AiPossAssign pt = listCostedAssignments.get(i);
			String stype = getTaskTypeName(pt.task.getTaskType());
			if (doLog)
			{
				Log.v("AI", "BEST_TASK! :" + stype + " score:" + pt.score + " target:" + Unit.logMeSafe(pt.task.getTarget()) + " actor:" + Unit.logMeSafe(pt.possibleTaskDoer) + "spell to be activated:" + pt.usableWeaponEffectAsSpell);
			}
			generateBestSpellcastOnTarget(pt.task, pt.possibleTaskDoer, pt, instinct);
			// Returns the top-scored task without assigning it; null when no pair exists.
			return pt.task;
		}
		return null;
	}

	public int getTypeTobuildIfGivenTaskNeeded(Unit builder, AiTask taskForBuilding, boolean buildIt, InfoLists lists)
	{
		// Returns the unit type a factory should make for the task, or -1 when the task needs
		// nothing built. With buildIt true, water output may be chosen at random and the result
		// may be swapped for an upgrade or technology.
		TCInfoKeeper tcTmp = null;
		int toBuild = -1;
		boolean isWater = false;
		if (buildIt)
		{
			isWater = builder.getRandomIsWaterToBeManufactured(null);
		}
		int t = taskForBuilding.getTaskType();
		switch (t)
		{
			case TASK_TC_GO_DEFEND:
				// Defend tasks use the counter type suggested for this TC, else a cheap field
				// attacker.
				for (TCInfoKeeper tmpTC : lists.playerTC)
				{
					if (tmpTC.unitTC == builder)
					{
						tcTmp = tmpTC;
					}
				}
				if (tcTmp != null && tcTmp.unitTypeToBuildForDefense != Game.units.getNoUnitTypeID())
				{
					toBuild = tcTmp.unitTypeToBuildForDefense;
				}
				else
				{
					toBuild = AiProduction.getFieldAttackerCheap(builder);
				}
				break;
			case TASK_TC_ATTACK:
			case TASK_ATTACK_ENEMY_BUILDING:
				toBuild = AiProduction.getSiegeRangeAttacker(builder, isWater);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_ATTACK_ENEMY_UNIT:
				// Tries one counter query first and, when it finds nothing, repeats it with the
				// flag switched to true.
				toBuild = taskForBuilding.getTarget().getBestAgainstMeForProduction(player.controller, false, builder, false);
				if (toBuild == -1)
				{
					toBuild = taskForBuilding.getTarget().getBestAgainstMeForProduction(player.controller, true, builder, false);
				}
				if (doLog) Log.v("AI", "TCPROD: start based on this:" + Unit.logMeSafe(toBuild) + " <- " + toBuild);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_TC_OCCUPY_ENEMY:
			case TASK_TC_OCCUPY_NEUTRAL:
				toBuild = AiProduction.getFastTCOccupier(builder);
				break;
			// Flee, friendly spells and summons leave -1.
			case TASK_SAVE_OWN_ASS:
				break;
			case TASK_HEAL_UNIT:
				toBuild = AiProduction.getHealer(builder);
				break;
			case TASK_MEND_UNIT:
				toBuild = AiProduction.getMender(builder);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_SPELL_ON_FRIENDLY_UNIT:
				break;
			case TASK_TC_BUILD_DEFENSE:
				toBuild = AiProduction.getBuilder(builder);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_BUILD_FACTORY:
				toBuild = AiProduction.getBuilder(builder);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_TC_BUILD_DEFENSE_WALL:
				toBuild = AiProduction.getBuilder(builder);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_BUILD_BRIDGE:
				toBuild = AiProduction.getBuilder(builder);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_BUILD_CASTLE:
				toBuild = AiProduction.getBuilder(builder);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_BUILD_TECH_CENTER:
				toBuild = AiProduction.getBuilder(builder);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
			case TASK_EXPLORING:
				toBuild = AiProduction.getExplorer(builder);
				break;
			case TASK_SUMMON_NEW_UNIT:
				break;
			case TASK_DO_WATER_CARRY:
				toBuild = AiProduction.getWaterCarrier(builder);
				break;
			case TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
				toBuild = AiProduction.getConverter(builder);
				if (buildIt)
				{
					toBuild = getUnitUpgradeOrTechToBuildInstedOfUnit(builder, lists, toBuild);
				}
				break;
		}
		if (doLog) Log.v("AI", "TCPROD: finally suggested, building: task type:" + getTaskTypeName(t) + " builder:" + Unit.logMeSafe(builder) + " tobuild:" + Unit.logMeSafe(toBuild) + " <- " + toBuild);
		Log.e("AI_Prod", "(getTypeTobuildIfGivenTaskNeeded) task: " + getTaskTypeName(t) + " tobuild:" + Unit.logMeSafe(toBuild) + " building:" + builder.logMe());
		return toBuild;
	}

	private int getUnitUpgradeOrTechToBuildInstedOfUnit(Unit builder, InfoLists lists, int toBuild)
	{
		// Both abilities depend on the player's difficulty.
		boolean canUpgrade = AiDifficultyManager.hasAbility(this.player.controller, AiDifficulty.EAblility.UPGRADE_TECHS);
		boolean canProp = AiDifficultyManager.hasAbility(this.player.controller, AiDifficulty.EAblility.PROP_CHG_TECHS);
		Ai.EWarTile wartile = lists.getUnitDistanceOfWar(builder);
		builder.logDebugProductionLog("AI_Prod", player.name + " Can invent? uopgr:" + canUpgrade + " prop:" + canProp + "tobuild:" + Unit.logMeSafe(toBuild));
		// The age technology is taken by the first peaceful factory that can build it and is not
		// already researching it elsewhere; the flag stops other factories in the same pass.
		if (lists.isAgeTechNeedState() && wartile == EWarTile.PEACE && !lists.globalQuery_AgeTechToBuildAssigned && builder.isFactoryCanBuildUnitType(lists.globalQuery_AgeTechToBuild) && !builder.isTechAlreadyRunningInOtherFactory(lists.globalQuery_AgeTechToBuild))
		{
			builder.logDebugProductionLog("AI_Prod", "PEACE tile found for AGE: " + builder.logMe());
			toBuild = lists.globalQuery_AgeTechToBuild;
			lists.globalQuery_AgeTechToBuildAssigned = true;
			builder.logDebugProductionLog("AI_Prod", "PEACE tile found for AGE AND ASSIGNED!: " + builder.logMe());
		}
		else if (canUpgrade || canProp)
		{
			// Otherwise upgrades and property changers are considered only in peace and only when
			// a unit type was chosen.
			if (toBuild != -1)
			{
				if (wartile == EWarTile.PEACE)
				{
					builder.logDebugProductionLog("AI_Prod", "PEACE tile found for upgrade: " + builder.logMe());
					if (canUpgrade)
					{
						toBuild = getTypeToBuildUpgradeTech(builder, toBuild);
						builder.logDebugProductionLog("AI_Prod", "second idea unit:" + toBuild + " " + FileHandling.getUnitNiceName(toBuild));
						if (doLog) Log.v("AI", "TCPROD: changed to getTypeToBuildUpgradeTech:" + Unit.logMeSafe(toBuild) + " <- " + toBuild);
					}
					// The property changer check runs on the result of the upgrade step, so a
					// technology chosen there is kept.
					if (canProp)
					{
						toBuild = getTypeToBuildOrItsPropertyChangerTechMaybe(builder, toBuild, lists);
						builder.logDebugProductionLog("AI_Prod", "third idea unit:" + toBuild + " " + FileHandling.getUnitNiceName(toBuild));
						if (doLog) Log.v("AI", "TCPROD: changed to getTypeToBuildPropertyChangerTech:" + Unit.logMeSafe(toBuild) + " <- " + toBuild);
					}
				}
			}
		}
		return toBuild;
	}

	private int getTypeToBuildOrItsPropertyChangerTechMaybe(Unit builder, int suggested2, InfoLists lists)
	{
		// Keeps the suggestion while any own building is researching a technology. Otherwise it
		// returns the first buildable property changer this factory can make that targets the unit
		// type.
		Unit toBuild = UnitSamples.getSample(suggested2);
		for (TCInfoKeeper tc : lists.playerTC)
		{
			Unit.ParamToBuild buildingParams = tc.unitTC.currentlyBuilding;
			if (buildingParams != null && UnitSamples.getSample(buildingParams.getCreateUnitType()).isTechnology)
			{
				return suggested2;
			}
		}
		if (!toBuild.isTechnology)
		{
			int[] buildable = Game.getBuildableTechnologies();
			if (buildable != null)
			{
				for (int tech : buildable)
				{
					Unit utech = UnitSamples.getSample(tech);
					if (utech.isPropChanger() && utech.isValidTarget(toBuild.type) && builder.isFactoryCanBuildUnitType(tech, true))
					{
						return tech;
					}
				}
			}
		}
		return suggested2;
	}

	public boolean isFactoryCanChangeProduction(Unit factory)
	{
		Unit extendedturnUnit = factory;
		// A factory is locked when switching would cost turns, when under construction, or when
		// researching a technology.
		if ((extendedturnUnit.isProducingCurrently() && extendedturnUnit.currentlyBuilding.getTurnsLossIfBuildChanging() > 0)
				|| extendedturnUnit.isUnderConstruction)
		{
			extendedturnUnit = null;
		}
		else if (extendedturnUnit.isProducingCurrently())
		{
			Unit building = UnitSamples.getSample(extendedturnUnit.currentlyBuilding.getCreateUnitType());
			if (building.isTechnology)
			{
				extendedturnUnit = null;
			}
		}
		return (extendedturnUnit != null);
	}

	private int getTypeToBuildUpgradeTech(Unit builder, int suggested)
	{
		// Looks only at the unit's first upgrade. Among its granting techs this factory can build
		// and no other building is researching, the last one in the list wins.
		Unit nextTurnUnit = UnitSamples.getSample(suggested);
		builder.logDebugProductionLog("AI_Prod", "getTypeToBuildUpgradeTech 1:" + suggested + " " + FileHandling.getUnitNiceName(suggested));
		if (nextTurnUnit.isUnitUpgradable())
		{
			builder.logDebugProductionLog("AI_Prod", "getTypeToBuildUpgradeTech 2:" + suggested + " " + FileHandling.getUnitNiceName(suggested));
			Unit.UnitUpgradeDef upgrade = nextTurnUnit.getUpgradeFirst();
			if (upgrade.getGrantorTech() != null)
			{
				builder.logDebugProductionLog("AI_Prod", "getTypeToBuildUpgradeTech 3:" + suggested + " " + FileHandling.getUnitNiceName(suggested));
				for (Integer techId : upgrade.getGrantorTech())
				{
					int tech = techId;
					builder.logDebugProductionLog("AI_Prod", "getTypeToBuildUpgradeTech 3: tech:" + tech + " " + FileHandling.getUnitNiceName(suggested));
					if (builder.isFactoryCanBuildUnitType(tech))
					{
						builder.logDebugProductionLog("AI_Prod", "getTypeToBuildUpgradeTech 4: tech:" + tech + " " + FileHandling.getUnitNiceName(suggested));
						Unit anotherBuilderBuildsIt = player.findBuildingThatIsBuildingThis(tech);
						if (anotherBuilderBuildsIt == null || anotherBuilderBuildsIt == builder)
						{
							builder.logDebugProductionLog("AI_Prod", "getTypeToBuildUpgradeTech 4: WIIIN tech:" + tech + " " + FileHandling.getUnitNiceName(suggested));
							if (doLog) Log.v("AI", "TCPROD: suggested:" + Unit.logMeSafe(tech) + " <- " + upgrade.getGrantorTech());
							suggested = tech;
						}
					}
				}
			}
		}
		return suggested;
	}

	public Unit assignTasksToFactoriesSub2(AiTask taskTo, Unit factory, ArrayList<Unit> alreadyUsedFactories, InfoLists lists, AiPossAssign pt)
	{
		// Factories take a task only while no unit or factory took it, and each factory is used
		// once per pass.
		Unit outdec = null;
		String tName;
		Unit tttarget = pt.task.getTarget();
		if (doLog && tttarget != null) tName = Unit.logMeSafe(tttarget);
		else tName = "-";
		if (taskTo.countAssignments == 0 && !alreadyUsedFactories.contains(factory))
		{
			String WHYALLOWED = "?";
			outdec = factory;
			// Attack-like tasks on passive targets never drive production.
			if (taskTo.isAttackLikeTask() && taskTo.getTarget().isPassiveUnitForAiTargeting())
			{
				outdec = null;
				WHYALLOWED = "passive not attacked";
			}
			if (doLog) Log.e("AI_Prod", "ass RESULT:" + getTaskTypeName(pt.task.taskType) + " prod?:" + pt.forProduction + " score:" + pt.score + " doerCount:" + pt.task.countAssignments + " pri+mod+extra" + pt.task.getTaskRealBasePriority() + "/" + pt.task.priorityModifier + "/" + pt.task.extraData + " fact:" + Unit.logMeSafe(factory) + " target:" + tName + " fail:" + WHYALLOWED);
			if (outdec != null)
			{
				int tobuild = getTypeTobuildIfGivenTaskNeeded(outdec, taskTo, true, lists);
				// Nothing to build leaves the factory free for a later pair.
				if (tobuild == -1)
				{
					return null;
				}
				// Counts the factory as a doer so that no other factory takes the same task.
				taskTo.assign(outdec, pt.score, true);
				Log.e("AI_Prod", "(assignTasksToFactoriesSub2)ASSIGNED TC type:" + getTaskTypeName(taskTo.getTaskType()) + " TAskTarget:" + Unit.logMeSafe(taskTo.getTarget()) + " Tc:" + Unit.logMeSafe(outdec) + " toBuild:" + Unit.logMeSafe(tobuild));
				if (AccountFragment.isUserAskedAiDebugLv3())
				{
					String turn = "(" + outdec.getPlayer().cntNextTurnPresses + ")";
					outdec.debugProduction = turn + " " + getTaskTypeName(taskTo.getTaskType()) + " :" + Unit.logMeSafe(tobuild) + " on:" + Unit.logMeSafe(taskTo.getTarget()) + "(pri:" + taskTo.getTaskRealBasePriority() + "+" + taskTo.priorityModifier + ")" + "(attackers:" + taskTo.extraData + ")" + "<br>\n" + outdec.debugProduction;
					outdec.debugProductionTargetLocation = taskTo.getLocationOfAnyTarget();
				}
				setFactoryToBuildThis(outdec, tobuild);
			}
		}
		return outdec;
	}

	public void setFactoryToBuildThis(Unit factoryToAssign, int unitTypeToBuild)
	{
		// Builds the production order at the factory's own tile and hands it to the factory.
		Unit.ParamToBuildClassInfoGrabber buildpars = Unit.getBuildInfoUnitNoUi(unitTypeToBuild);
		Unit.ParamToBuild toBuild = new Unit.ParamToBuild(factoryToAssign.getSafeRow(), factoryToAssign.getSafeCol(), factoryToAssign, null, unitTypeToBuild, true, buildpars);
		factoryToAssign.currentlyBuildingSet(toBuild, Defines.DEV_DEBUG);
	}

	/**
	 * effect: setup factories to build something
	 *
	 * @param listCostedAssignments the scored assignments
	 * @param lists                 the info lists of the run
	 */
	public void assignTasksToFactories2(ArrayList<AiPossAssign> listCostedAssignments, InfoLists lists)
	{
		Log.e("AI_Prod", "Ass to factories START prod?:true -----------------------------------------------");
		ArrayList<Unit> notAllowedFactoriesAlreadyUsed = new ArrayList<>();
		HashMap<EWarTile, Integer> stats = new HashMap<>();
		// Walks the assignments from the end, which after sorting in assignTasksToDoers is the
		// highest score.
		for (int iAP = listCostedAssignments.size() - 1; iAP >= 0; iAP--)
		{
			AiPossAssign pt = listCostedAssignments.get(iAP);
			if (pt.forProduction)
			{
				Unit factAssigned = assignTasksToFactoriesSub2(pt.task, pt.possibleTaskDoer, notAllowedFactoriesAlreadyUsed, lists, pt);
				if (factAssigned != null)
				{
					// Per-war-level tally of assigned factories, used only for the summary log.
					notAllowedFactoriesAlreadyUsed.add(factAssigned);
					EWarTile wartile = lists.getUnitDistanceOfWar(factAssigned);
					Integer wartileCount = stats.get(wartile);
					if (wartileCount == null) wartileCount = 0;
					stats.put(wartile, wartileCount + 1);
				}
			}
		}
		StringBuilder keysSummary = new StringBuilder("EWarTile Summary: ");
		for (Map.Entry<EWarTile, Integer> entry : stats.entrySet())
		{
			keysSummary.append(entry.getKey()).append(": ").append(entry.getValue()).append(", ");
		}
		Log.e("AI_Prod", keysSummary.toString());
	}

	public void assignTasksToNotWorkingFactories()
	{
		// Scans the whole map for the player's finished, idle factories.
		for (int row = 0; row < map.getTileUnits().length; row++)
		{
			for (int col = 0; col < map.getTileUnits()[row].length; col++)
			{
				Unit uukl = map.getTileUnits()[row][col];
				if (uukl != null)
				{
					if (uukl.isFactory() && !uukl.isUnderConstruction && uukl.getPlayer() == player)
					{
						if (uukl.currentlyBuilding == null)
						{
							String method = "From buildlist";
							// Fallback chain: build list, then army balance, then a random
							// possible type; -1 at the end leaves the factory idle.
							int bestToBuildDefaultNewProduction = AiProduction.getDefaultProduction(uukl);
							if (bestToBuildDefaultNewProduction == -1)
							{
								bestToBuildDefaultNewProduction = AiProduction.getProductionBestForArmy(uukl);
								method = "For Army";
							}
							if (bestToBuildDefaultNewProduction == -1)
							{
								bestToBuildDefaultNewProduction = AiProduction.getProductionPossibleRandom(uukl, bestToBuildDefaultNewProduction, false);
								method = "Last chance random";
							}
							if (bestToBuildDefaultNewProduction != -1)
							{
								setFactoryToBuildThis(uukl, bestToBuildDefaultNewProduction);
								if (doLog) Log.e("AI", "NONWORKING: ASSIGNED TC type:" + "!DEFAULT!" + " Tc:" + Unit.logMeSafe(uukl) + " tobuild:" + Unit.logMeSafe(bestToBuildDefaultNewProduction));
								if (AccountFragment.isUserAskedAiDebugLv3())
								{
									String turn = "(" + uukl.getPlayer().cntNextTurnPresses + ")";
									uukl.debugProduction = turn + "Def:" + method + ":" + Unit.logMeSafe(bestToBuildDefaultNewProduction) + "<br>\n" + uukl.debugProduction;
									uukl.debugProductionTargetLocation = null;
								}
							}
							else
							{
								if (doLog)
									Log.e("AI", "NONWORKING: ASSIGNED TC type:" + "!DEFAULT!" + " Tc:" + Unit.logMeSafe(uukl) + " tobuild:" + Unit.logMeSafe(bestToBuildDefaultNewProduction));
							}
						}

					}
				}
			}
		}
	}

	/**
	 * create executor units list with playerUnits and sorting them by tasks
	 *
	 * @param lists fill these info lists in caller
	 * @return the units with a task, ordered by execution order
	 */
	public Unit[] returnUnitsToExecuteTheirTasks(InfoLists lists)
	{
		// Sized for every unit; the empty tail is trimmed at return.
		Unit[] outdec = new Unit[lists.playerUnits.size()];
		int cntWrite = 0;
		// Units are emitted grouped by execution order, lowest first, keeping playerUnits order
		// within a group.
		for (int execorder = 0; execorder <= EXEC_OTHERS; execorder++)
		{
			for (int i = 0; i < lists.playerUnits.size(); i++)
			{
				Unit nextTurnUnit = lists.playerUnits.get(i);
				if (nextTurnUnit.getAiTask() != null && nextTurnUnit.getAiTask().execOrder == execorder)
				{
					outdec[cntWrite] = nextTurnUnit;
					cntWrite++;
					String stype = getTaskTypeName(nextTurnUnit.getAiTask().getTaskType());
					if (doLog) Log.e("AI", "EXEC : unit:" + Unit.logMeSafe(nextTurnUnit) + " order:" + nextTurnUnit.getAiTask().execOrder + " task:" + stype);
				}
			}
		}
		return Defines.unitArrayShrink(outdec);
	}

	public void logger(String type, String log, Unit u, AiTask task)
	{
		// Appends task, target and executor details to the message, only when logging is on.
		if (!doLog) return;
		if (task != null)
		{
			log += "task:" + getTaskTypeName(task.getTaskType());
			if (task.getTarget() != null)
			{
				log += " target:" + task.getTarget().logMe();
			}
		}
		if (u != null)
		{
			log += " executor:" + u.logMe();
		}
		Log.v(type, log);
	}

	/**
	 * Linear map from one range to another without clamping. Mapping 30 from 0–60 onto 0–15 gives
	 * 7.5; equal source bounds divide by zero and give an infinite or NaN result.
	 */
	public static float boundarize(float input, float frombound0, float frombound1, float tobound0, float tobound1)
	{
		//values beyond bounds are not clamped!
		float iput = input - frombound0;
		float bnd = frombound1 - frombound0;
		float output = iput / bnd;
		float outbnd = tobound1 - tobound0;
		float op = output * outbnd + tobound0;
		return op;
	}

	private int safeFrom(int input)
	{
		// Clamps a lower loop bound to 0.
		int outdec = input;
		if (input < 0) outdec = 0;
		return outdec;
	}

	private int safeTo(int input, int containerBoxMax)
	{
		// Clamps an exclusive upper loop bound to the map size.
		int outdec = input;
		if (input >= containerBoxMax) outdec = containerBoxMax;
		return outdec;
	}

	public int getPri(int taskTypes)
	{
		// Priority equals the task id; see getTaskRealBasePriority.
		return taskTypes;
	}

	/**
	 * Declaration order matters: updateTileInfoSetValue compares ordinals, IN_RANGE being closest
	 * to war.
	 */
	enum EWarTile
	{
		IN_RANGE, ONE_TURN, FEW_TURNS, PEACE;
	}

	/**
	 * Selects which instinct range UnitInstinctInfo.isTaskAddable uses.
	 */
	public enum TaskAddType
	{
		SPELL, HEAL, MEND, ATTACK
	}

	/**
	 * Filters gathered tasks during instinct runs to targets inside the focus unit's reach; on
	 * full runs it accepts every task.
	 */
	public class UnitInstinctInfo
	{
		public Unit unitFor;
		public boolean onlyForMyInstinct;
		int maxRangeOfAttack = 0;
		int maxRangeOfSpell = 0;
		int maxRangeOfMend = 0;
		int maxRangeOfHeal = 0;

		public UnitInstinctInfo(Unit u, boolean forThis)
		{
			this.unitFor = u;
			this.onlyForMyInstinct = forThis;
			if (forThis)
			{
				maxRangeOfAttack = u.rangeAttack;
				maxRangeOfHeal = u.rangeHeal;
				// Mend reach is one tile for units that can mend, otherwise 0.
				if (u.canMend()) maxRangeOfMend = 1;
				maxRangeOfSpell = u.getMaxSpellRange(true);
			}
		}

		public boolean isTaskAddable(TaskAddType add, Unit target)
		{
			// Full runs accept every task.
			if (!onlyForMyInstinct) return true;
			int range = 0;
			if (add == TaskAddType.SPELL)
			{
				range = maxRangeOfSpell;
			}
			else if (add == TaskAddType.ATTACK)
			{
				range = maxRangeOfAttack;
			}
			else if (add == TaskAddType.HEAL)
			{
				range = maxRangeOfHeal;
			}
			else if (add == TaskAddType.MEND)
			{
				range = maxRangeOfMend;
			}
			// The target must be within range; a range of 0 accepts only distance 0.
			int dist = WorldMap.getUnitDistance(target, unitFor);
			return dist <= range;
		}

	}

	/**
	 * A job to do on a target unit or tile, with the doers assigned to it so far.
	 */
	public class AiTask
	{
		private Unit target;
		/**
		 * The first doer assigned; overAssign keeps it and only counts later doers.
		 */
		Unit taskDoer;
		private WorldMap.TileLocation targetLocation;
		boolean hasPossibleAssignmentNOTUSED = false;
		int priority;
		int priorityModifier;
		int extraData = 0; //count of attackers for the defend task
		private int taskType;
		public int countAssignments;
		/**
		 * Defaults to the last bucket; setExecOrder can only move it earlier.
		 */
		private int execOrder = Ai.EXEC_OTHERS;

		/**
		 * Tasks with no extra data get 0 there, which for defend tasks means isAssigned is already
		 * true.
		 */
		public AiTask(int taskType, int priorityModifier, Unit target)
		{
			this.setTaskType(taskType);
			this.priority = getPri(taskType);
			this.priorityModifier = priorityModifier;
			setTarget(target);
			this.countAssignments = 0;
			onTaskCreate();
		}

		public AiTask(int taskType, int priorityModifier, Unit target, int additionalInfo)
		{
			this.setTaskType(taskType);
			this.priority = getPri(taskType);
			this.priorityModifier = priorityModifier;
			setTarget(target);
			this.countAssignments = 0;
			this.extraData = additionalInfo;
			onTaskCreate();
		}

		/**
		 * Used for bridge tasks, where the target is a tile location and the unit target can be
		 * null.
		 */
		public AiTask(int taskType, int priorityModifier, Unit target, WorldMap.TileLocation tarLoc)
		{
			this.setTaskType(taskType);
			this.priority = getPri(taskType);
			this.priorityModifier = priorityModifier;
			setTarget(target);
			setTargetLocation(tarLoc);
			this.countAssignments = 0;
			this.extraData = 0;
			onTaskCreate();
		}

		public boolean isAttackLikeTask()
		{
			// Tasks whose production is refused in assignTasksToFactoriesSub2 when the target is
			// passive.
			return taskType == TASK_TC_ATTACK || taskType == TASK_TC_OCCUPY_ENEMY || taskType == TASK_TC_OCCUPY_NEUTRAL || taskType == TASK_ATTACK_ENEMY_UNIT || taskType == TASK_SUMMON_NEW_UNIT || taskType == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT;
		}

		public boolean isTaskRelevantForProduction()
		{
			// Summons, fleeing and friendly spells cannot be served by production.
			return (taskType != TASK_SUMMON_NEW_UNIT && taskType != TASK_SAVE_OWN_ASS && taskType != TASK_SPELL_ON_FRIENDLY_UNIT);
		}

		public int getTaskRealBasePriority()
		{
			// Turns the id into a rank: defend (0) gives 19, wandering (19) gives 0, water carry
			// (-1) gives 20.
			int outdec = 19 - priority;
			return outdec;
		}

		public int getExecOrder()
		{
			return execOrder;
		}

		public void setExecOrder(int execOrder)
		{
			// Only lowers the order, so the earliest bucket requested wins.
			if (execOrder < this.execOrder)
			{
				this.execOrder = execOrder;
			}
		}

		public void onTaskCreate()
		{
			// Counts creations per type for the gather statistics; the map is created lazily.
			if (doLog)
			{
				if (dictionaryTaskTypeStat == null) dictionaryTaskTypeStat = new HashMap<>();
				Integer ins = dictionaryTaskTypeStat.get(this.taskType);
				if (ins == null) ins = 0;
				ins++;
				dictionaryTaskTypeStat.put(this.taskType, ins);
			}
		}

		public boolean overAssign(Unit taskDoer, float score)
		{
			// Second-pass assignment for idle doers; skips the isAssigned limit, but only for unit
			// or building attacks.
			if (taskDoer.getAiTask() != null) return false;
			String stype = getTaskTypeName(getTaskType());
			if (doLog)
			{
				Log.v("AI", "OVER ASSIGN :" + stype + " score:" + score + " target:" + Unit.logMeSafe(getTarget()) + " TO:" + Unit.logMeSafe(taskDoer));
			}
			// Task types other than these two are never over-assigned.
			boolean isOverAssignableAttackLts = getTaskType() == TASK_ATTACK_ENEMY_UNIT || getTaskType() == TASK_ATTACK_ENEMY_BUILDING;
			if (isOverAssignableAttackLts)
			{
				taskDoer.setAiTask(this, score);
				if (this.taskDoer == null) this.taskDoer = taskDoer;
				countAssignments++;
				if (doLog) Log.e("AI", "OVER ASSIGN SUCCESS");
				return true;
			}
			return false;
		}

		public boolean assign(Unit taskDoer, float score, boolean isForFactory)
		{
			// Fails when the doer already has a task or the task is full. Factory assignments only
			// count toward the limit and do not set the doer's task.
			if (taskDoer.getAiTask() != null) return false;
			String stype = getTaskTypeName(getTaskType());
			if (doLog)
			{
				Log.v("AI", "ASSIGN :" + stype + " score:" + score + " target:" + Unit.logMeSafe(getTarget()) + " TO:" + Unit.logMeSafe(taskDoer));
			}
			if (!isAssigned())
			{
				// A water-carry task also needs the target to accept this doer as its carrier.
				if (!(getTaskType() == TASK_DO_WATER_CARRY && !getTarget().assignCalledCarrier(taskDoer)))
				{
					if (!isForFactory)
					{
						taskDoer.setAiTask(this, score);
						this.taskDoer = taskDoer;
					}
					countAssignments++;
					if (doLog) Log.e("AI", "ASSIGN SUCCESS");
					return true;
				}
			}
			return false;
		}

		public boolean isAssigned()
		{
			// Occupy, carry and spell tasks take one doer.
			boolean attacklike = getTaskType() == TASK_TC_OCCUPY_ENEMY || getTaskType() == TASK_TC_OCCUPY_NEUTRAL || getTaskType() == TASK_DO_WATER_CARRY || getTaskType() == TASK_SPELL_ON_FRIENDLY_UNIT || getTaskType() == TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT;
			if (attacklike && countAssignments > 0)
			{
				return true;
			}
			// Defend tasks take as many doers as the counted attackers; with extraData 0 the task
			// counts as assigned from the start.
			if (getTaskType() == TASK_TC_GO_DEFEND && extraData <= countAssignments)
			{
				return true;
			}
			// All other tasks take up to three doers.
			return countAssignments > 2;
		}

		public int getTaskType()
		{
			return taskType;
		}

		public String getTaskTypeText()
		{
			return getTaskTypeName(taskType);
		}

		public String logMe()
		{
			String log = "";
			log += " target loc:" + getLocationOfAnyTarget().logMe();
			if (getTarget() != null) log += " target:" + getTarget().logMe();
			log = "ttype:" + getTaskTypeText() + log;
			return log;
		}

		public void setTaskType(int taskType)
		{
			this.taskType = taskType;
		}

		public Unit getTarget()
		{
			return target;
		}

		public void setTarget(Unit target)
		{
			this.target = target;
		}

		public WorldMap.TileLocation getLocationOfAnyTarget()
		{
			// An explicit tile location takes precedence over the target unit's location.
			if (getTargetLocation() != null) return getTargetLocation();
			return getTarget().getSafeLocation();
		}

		public WorldMap.TileLocation getTargetLocation()
		{
			return targetLocation;
		}

		public void setTargetLocation(WorldMap.TileLocation targetLocation)
		{
			this.targetLocation = targetLocation;
		}
	}

	/**
	 * Orders pairs by ascending score; equal scores compare as 0.
	 */
	public class ListPossAssignCollectedComparator implements Comparator<AiPossAssign>
	{
		@Override
		public int compare(AiPossAssign lhs, AiPossAssign rhs)
		{
			try
			{
				// A pair whose score is still null throws on unboxing; the catch treats it as
				// equal.
				float lscore = lhs.score;
				float rscore = rhs.score;
				if (lscore > rscore) return 1;
				if (rscore > lscore) return -1;
			}
			catch (Exception ignored)
			{
			}
			return 0;
		}
	}

	/**
	 * One candidate pairing of a task with a unit, or with a factory when forProduction is set.
	 */
	public class AiPossAssign
	{
		AiTask task;
		Unit possibleTaskDoer;
		/**
		 * Null until AiScoring fills it.
		 */
		Float score;
		/**
		 * Spell chosen by scoring for this pairing; applied by generateBestSpellcastOnTarget.
		 */
		Integer usableWeaponEffectAsSpell;
		boolean forProduction;

		public AiPossAssign(AiTask task, Unit possibleTaskDoer, boolean forProduction)
		{
			this.task = task;
			this.possibleTaskDoer = possibleTaskDoer;
			this.forProduction = forProduction;
		}
	}

	/**
	 * An own occupiable building plus the unit type suggested to defend it.
	 */
	class TCInfoKeeper
	{
		Unit unitTC;
		public int unitTypeToBuildForDefense;

		public TCInfoKeeper(Unit unitTC)
		{
			this.unitTC = unitTC;
			// Starts as the no-unit id, which makes defend production fall back to a cheap
			// attacker.
			this.unitTypeToBuildForDefense = Game.units.getNoUnitTypeID();
		}
	}

	/**
	 * Per-pass snapshot of visible units grouped by relation to the player, plus the war grid and
	 * production flags; a new one is built for each pass.
	 */
	class InfoLists
	{
		boolean playerHasMender = false;
		boolean playerHasHealer = false;
		/**
		 * Id of the age technology to research this pass; 0 means none is needed.
		 */
		int globalQuery_AgeTechToBuild = 0;
		/**
		 * Set once a factory has taken the age technology in this pass.
		 */
		boolean globalQuery_AgeTechToBuildAssigned = false;
		ArrayList<Unit> visibleEnemyUnits = new ArrayList<>();
		ArrayList<Unit> visibleEnemyTC = new ArrayList<>();
		ArrayList<TCInfoKeeper> playerTC = new ArrayList<>();
		ArrayList<Unit> visibleNeutralTC = new ArrayList<>();
		ArrayList<Unit> playerUnits = new ArrayList<>();
		/**
		 * Every unit found able to build bridges during suitability checks.
		 */
		ArrayList<Unit> playerBridgeWorkers = new ArrayList<>();
		TileInfo[][] tileInfo;
		/**
		 * The bridge-capable unit with the lowest id seen so far.
		 */
		Unit theBridgeWorker;
		ArrayList<Unit> visibleAllyUnits = new ArrayList<>();
		ArrayList<Unit> visibleAllyTC = new ArrayList<>();

		public InfoLists(WorldMap worldMap)
		{
			initTileInfoArray(worldMap);
		}

		public boolean isAgeTechNeedState()
		{
			// True when infoListFingNeededAgeTech found a positive type id.
			return (globalQuery_AgeTechToBuild > 0);
		}

		private void initTileInfoArray(WorldMap worldMap)
		{
			tileInfo = new TileInfo[worldMap.mapSizeRows][worldMap.mapSizeColumns];
			for (int r = 0; r < tileInfo.length; r++)
			{
				for (int c = 0; c < tileInfo[r].length; c++)
				{
					tileInfo[r][c] = new TileInfo(EWarTile.PEACE);
				}
			}
		}

		public TileInfo getTileInfo(WorldMap.TileLocation tl)
		{
			TileInfo outdec = null;
			// Negative rows or columns give null; only the lower bound is checked.
			if (tl.row >= 0 && tl.column >= 0)
			{
				outdec = tileInfo[tl.row][tl.column];
			}
			return outdec;
		}

		/**
		 * Units without a valid tile are treated as at peace.
		 */
		EWarTile getUnitDistanceOfWar(Unit u)
		{
			TileInfo inf = getTileInfo(u.getSafeLocation());
			EWarTile outdec = EWarTile.PEACE;
			if (inf != null) outdec = inf.distanceFromWar;
			return outdec;
		}

	}

	/**
	 * War distance for one tile, starting at PEACE.
	 */
	class TileInfo
	{
		EWarTile distanceFromWar = EWarTile.PEACE;

		public TileInfo(EWarTile distanceFromWar)
		{
			this.distanceFromWar = distanceFromWar;
		}

	}

	/**
	 * Result of the threat check: the highest threat priority, or Integer.MIN_VALUE when none, and
	 * the count of attackers that can reach the TC this turn.
	 */
	class TaskPriorResult
	{
		int putTaskWithPrior = Integer.MIN_VALUE;
		int countFirstPriorAttackers = 0;
	}

	/**
	 * A rectangle of tiles from tl1 (smaller row and column) to tl2 (larger) holding grouped enemy
	 * units.
	 */
	private class UnitGroup
	{
		public WorldMap.TileLocation tl1;
		public WorldMap.TileLocation tl2;
		public ArrayList<Unit> units;
		public boolean toBeDiscarded = false;

		public UnitGroup(WorldMap.TileLocation tl, Unit u)
		{
			// The starting box is the 3×3 square around the unit, clamped to the map.
			this.tl1 = getSafeTl1(tl);
			this.tl2 = getSafeTl2(tl);
			if (this.units == null) this.units = new ArrayList<>();
			units.add(u);
		}

		private WorldMap.TileLocation getSafeTl2(WorldMap.TileLocation tl)
		{
			// Grows one tile down and right, capped at the last row and column.
			int row = tl.row + 1;
			int col = tl.column + 1;
			if (row > (map.mapSizeRows - 1)) row = (map.mapSizeRows - 1);
			if (col > (map.mapSizeColumns - 1)) col = (map.mapSizeColumns - 1);
			return map.getTileLocation(row, col);
		}

		private WorldMap.TileLocation getSafeTl1(WorldMap.TileLocation tl)
		{
			// Grows one tile up and left, floored at 0.
			int row = tl.row - 1;
			int col = tl.column - 1;
			if (row < 0) row = 0;
			if (col < 0) col = 0;
			return map.getTileLocation(row, col);
		}

		/**
		 * Adds the unit only when the union of the current box and the unit's 3×3 square still
		 * fits the size limit; otherwise nothing changes.
		 */
		public boolean addUnitAndExtendRange(Unit u)
		{
			boolean outdec = false;
			WorldMap.TileLocation ntl1 = getSafeTl1(u.getSafeLocation());
			WorldMap.TileLocation ntl2 = getSafeTl2(u.getSafeLocation());
			ntl1 = getBestTl1FromCorners(ntl1);
			ntl2 = getBestTL2FromCorners(ntl2);

			if (isSizeFit(ntl1, ntl2))
			{
				units.add(u);
				this.tl1 = ntl1;
				this.tl2 = ntl2;
				outdec = true;
			}
			return outdec;
		}

		private boolean isSizeFit(WorldMap.TileLocation ntl1, WorldMap.TileLocation ntl2)
		{
			// Area is counted as row span times column span, not tile count; a box from (0,0) to
			// (9,9) gives 81 and fits, while (0,0) to (9,10) gives 90 and does not.
			int boxsize = (ntl2.row - ntl1.row) * (ntl2.column - ntl1.column);
			return (Ai.AI_UNIT_GROUPING_BOX_MAX_SIZE >= boxsize);
		}

		private WorldMap.TileLocation getBestTL2FromCorners(WorldMap.TileLocation ntl2)
		{
			int bestrow, bestcol;
			WorldMap.TileLocation besttl;
			// Keeps the larger row and column of the two bottom-right corners.
			if (this.tl2.row < ntl2.row)
			{
				bestrow = ntl2.row;
			}
			else
			{
				bestrow = this.tl2.row;
			}
			if (this.tl2.column < ntl2.column)
			{
				bestcol = ntl2.column;
			}
			else
			{
				bestcol = this.tl2.column;
			}
			besttl = map.getTileLocation(bestrow, bestcol);
			return besttl;
		}

		private WorldMap.TileLocation getBestTl1FromCorners(WorldMap.TileLocation ntl1)
		{
			int bestrow, bestcol;
			WorldMap.TileLocation besttl;
			// Keeps the smaller row and column of the two top-left corners.
			if (this.tl1.row > ntl1.row)
			{
				bestrow = ntl1.row;
			}
			else
			{
				bestrow = this.tl1.row;
			}
			if (this.tl1.column > ntl1.column)
			{
				bestcol = ntl1.column;
			}
			else
			{
				bestcol = this.tl1.column;
			}
			besttl = map.getTileLocation(bestrow, bestcol);
			return besttl;
		}

		private boolean isTileInGroupBox(WorldMap.TileLocation tl)
		{
			// Inclusive on both corners.
			return tl.row >= this.tl1.row && tl.row <= this.tl2.row
					&& tl.column >= this.tl1.column && tl.column <= this.tl2.column;
		}

		public boolean isOverlapAndCouldMerge(UnitGroup gr2)
		{
			// Tests whether any corner of this box lies in gr2; since pairs are tried in both
			// orders, a box fully inside the other is caught from the other side.
			boolean outdec = (gr2.isTileInGroupBox(this.tl1) || gr2.isTileInGroupBox(this.tl2))
					|| (gr2.isTileInGroupBox(map.getTileLocation(this.tl2.row, this.tl1.column))
					|| gr2.isTileInGroupBox(map.getTileLocation(this.tl1.row, this.tl2.column)));
			if (outdec)
			{
				// Overlapping boxes are merge candidates only when their union still fits the size
				// limit.
				outdec = isSizeFit(getBestTl1FromCorners(gr2.tl1), getBestTL2FromCorners(gr2.tl2));
			}
			return outdec;
		}

		/**
		 * Moves all units of the other group into this one and widens the box to the union,
		 * provided it fits.
		 */
		public boolean mergeIfPossible(UnitGroup discarded)
		{
			boolean outdec = false;
			WorldMap.TileLocation ntl1 = getBestTl1FromCorners(discarded.tl1);
			WorldMap.TileLocation ntl2 = getBestTL2FromCorners(discarded.tl2);
			if (isSizeFit(ntl1, ntl2))
			{
				for (Unit u : discarded.units)
				{
					units.add(u);
				}
				this.tl1 = ntl1;
				this.tl2 = ntl2;
				outdec = true;
				// Flagged so mergeGroupsIfPossible skips any later pair that involves it.
				discarded.toBeDiscarded = true;
			}
			return outdec;
		}
	}

	/**
	 * One pair of overlapping groups found in mergeGroupsIfPossible.
	 */
	private class UnitGroupMergeCandidates
	{
		public UnitGroup g1;
		public UnitGroup g2;

		public UnitGroupMergeCandidates(UnitGroup g1, UnitGroup g22)
		{
			this.g1 = g1;
			this.g2 = g22;
		}
	}

}
