/*
 * Places player and neutral TCs on a freshly generated world map and gives each player its
 * starting units. generateTCs first works out from the map size how many neutral TCs are wanted.
 * It then tries the CallTcPlace plugin when no matching player units exist yet. If the plugin does
 * not report OK, a territory-based placer walks the players: it reuses an existing TC or a
 * spawn-point unit, or otherwise picks a random tile in a corner or middle territory. When the map
 * held no TC beforehand, neutral TCs are then added in equal-distance rings around every player TC
 * and padded fake centre, and any remainder goes on random free tiles. The usedTerritories list
 * and the generatedTCs holders are shared mutable state passed through these steps, and failures
 * return as ERRCODE strings rather than exceptions, except for unsupported generation modes.
 */
package com.tellevan.strategylibrary;

import static com.tellevan.strategylibrary.Defines.getInitialUnitSetupByKey;
import static com.tellevan.strategylibrary.Defines.isL;

import android.util.Log;

import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.Defines.EInitialUnitSetupType;
import com.tellevan.strategylibrary.Defines.InitialUnitSetup;
import com.tellevan.strategylibrary.Ui.UiUnit;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.WorldMap.EMapStartingUnits;
import com.tellevan.strategylibrary.WorldMap.EMapTCs;
import com.tellevan.strategylibrary.WorldMap.Tile;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.plugins.CallTcPlace;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PTileLocation;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.API.PlayerData;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer.TCGenerationResult;
import com.tellevan.strategylibrary.ai.plugins.tcPlacer.PluginTcPlacer.TCGenerationResult.ResultStatus;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdent.EMapSpecs;

import java.util.ArrayList;
import java.util.Map;

public class GenerateTCHandler {


	/**
	 * Highest territory index considered when more than four non-neutral players play;
	 * getPossibleTerritories iterates from 0 through this value inclusive.
	 */
	public static final int TERRITORY_UP_TO_MAX_PLAYERS = Defines.MAX_PLAYERS - 1;
	/**
	 * Highest territory index for games of up to four players, so only the four corner territories
	 * 0 to 3 are candidates; getAllTilesOfTerritory also uses it to tell corner territories from
	 * middle ones.
	 */
	public static final int TERRITORY_UP_TO_4_PLAYERS = 3;

	// territories for up to 4 players
	public static final int TERRITORY_TOP_LEFT = 0;
	/**
	 * Corner indices drive getRotatedTileLocation's row and column mirroring and
	 * getTerritoryNeighbors' adjacency; 1 lies diagonally from 0, and 3 diagonally from 2.
	 */
	public static final int TERRITORY_BOTTOM_RIGHT = 1;
	public static final int TERRITORY_TOP_RIGHT = 2;
	public static final int TERRITORY_BOTTOM_LEFT = 3;
	// additional territories for more than 4 players
	public static final int TERRITORY_MIDDLE_TOP = 4;
	/**
	 * The middle territories are built directly in getAllTilesOfTerritory rather than by rotation:
	 * MIDDLE_TOP grows upward from 5/12 of the map height and MIDDLE_BOTTOM downward from 7/12.
	 */
	public static final int TERRITORY_MIDDLE_BOTTOM = 5;



	/**
	 * Stores the game and the UI; the ui performs every unit creation and deletion in this class.
	 */
	public GenerateTCHandler(Game gameParam, Ui uiParam) {
		game = gameParam;
		ui = uiParam;
	}

	/**
	 * Number of rejected random picks addNeutralTCsAroundPlayer tolerates for each neutral TC
	 * before it accepts a tile regardless of distance.
	 */
	final int C_SMART_TC_MAX_TRIALS = 500;
	/**
	 * Maximum tile distance from a player TC for neutral TCs placed by addNeutralTCsAroundPlayer,
	 * and the default inner radius of the distance rings in generateTCNeutrals.
	 */
	final int C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC = 4;

	/**
	 * Should be the same game that is passed to the public methods. findSpawner, findNeutralTC,
	 * addPlayerTCAutomatically and the ring loop read this field, while other methods use their
	 * Game argument.
	 */
	Game game;
	Ui ui;


	/**
	 * Derives the map-wide neutral TC total from map area, and the per-player count from its
	 * square root. Area is divided by 40 for MANY, 60 for NORMAL and 80 otherwise, using integer
	 * division before the float conversion. For a 64x64 NORMAL map, 4096/60 = 68 neutral TCs, and
	 * sqrt(68)/2 ≈ 4.12 rounds to 4 per player.
	 */
	public static TcAmounts generateTCsGetTCAmounts(
			EMapTCs mapTCsOption, int colCount, int rowCount) {
		TcAmounts ret = new TcAmounts();
		int multiplier = 80;
		if(mapTCsOption == EMapTCs.MANY) multiplier = 40;
		else if(mapTCsOption == EMapTCs.NORMAL) multiplier = 60;
		float neutralTCCountFloat = (colCount * rowCount) / multiplier;
		ret.countNeutralTCs = Math.round(neutralTCCountFloat);
		double neutralTCCountByEachPlayer1 = Math.sqrt(neutralTCCountFloat);
		double neutralTCCountByEachPlayer2 = neutralTCCountByEachPlayer1 / 2;

		ret.countNeutralTCByEachPlayer = (int)(Math.round(neutralTCCountByEachPlayer2));
		return ret;
	}

	/**
	 * Runs the whole placement and returns null on success or an ERRCODE message. Waters and lands
	 * are generated before any territory or shore lookup. needGenerate is the total minus the
	 * per-player amount times (players.length - 1): with 68 total, 4 per player and five entries
	 * in players, 68 - 16 = 52 are left for the ring pass.
	 */
	public String generateTCs(Game game, EMapTCs mapTCsOption, EMapStartingUnits mapStartingUnits, ETCGenMode genMode) {
		game.mWorldMap.generateTileWaters();
		game.mWorldMap.generateTileLands();

		ArrayList<Unit> unitSpawners = new ArrayList<Unit>();

		TcAmounts tcAmounts = generateTCsGetTCAmounts(mapTCsOption, game.mWorldMap.mapSizeColumns, game.mWorldMap.mapSizeRows);
		int neutralTCCount = tcAmounts.countNeutralTCs;
		int neutralTCCountByEachPlayerInt = tcAmounts.countNeutralTCByEachPlayer;


		int needGenerate = neutralTCCount - (neutralTCCountByEachPlayerInt * (game.players.length - 1));
		boolean needTCByTheShore = getNeedTCByTheShore(game);

		ArrayList<Integer> usedTerritories = new ArrayList<Integer>();

		ArrayList<TCGenTcHolder> generatedTCs = new ArrayList<TCGenTcHolder>();

		// Checked before any placement. If the map already carries a TC of any owner, the fallback
		// placer gets isToPlaceNeutralTCs false and generateTCNeutrals is skipped.
		boolean isAlreadyTCsExist = findNeutralTC() != null;

		String errorMsg = addPlayerTCAutomaticallySorted2025(game, mapStartingUnits,
				neutralTCCountByEachPlayerInt, needTCByTheShore, usedTerritories,
				generatedTCs, !isAlreadyTCsExist, mapTCsOption);

		if (errorMsg != null)
			return errorMsg;

		if (isAlreadyTCsExist == false) {
			errorMsg = generateTCNeutrals(
					game, genMode, needGenerate, needTCByTheShore, usedTerritories, generatedTCs);
			if (errorMsg != null)
				return errorMsg;
		}

		return null;
	}

	/**
	 * Spreads the remaining neutral TCs around every holder in generatedTCs. Fake centres are
	 * added first, so corner mode has four holders; then the free placeable tiles outside all used
	 * territories become the pool. Only CORNER_SURROUNDING reaches the ring pass, and the other
	 * two modes throw.
	 */
	public String generateTCNeutrals(Game game,
											ETCGenMode genMode, int needGenerate, boolean needTCByTheShore,
											ArrayList<Integer> usedTerritories,
											ArrayList<TCGenTcHolder> generatedTCs) {
		String errorMsg;

		// --- fake TC places, if needed
		errorMsg = addFakeTCs(game, genMode, needTCByTheShore, usedTerritories,
				generatedTCs);

		if (errorMsg != null)
			return errorMsg;

		// --- neutral place
		ArrayList<TileLocation> neutralPlacesLeftOnMap = getAllNeutralTCPlaces(game);

		// Each call with isAdd false strips that territory's tiles from the pool. Player starting
		// areas, fake-centre territories and territories marked used on two-player maps therefore
		// get no neutral TC from this pass.
		for (int alreadyUsedTeritoryIndex : usedTerritories) {
			neutralPlacesLeftOnMap = getTCPlacesByGivenTerritory(game,
					alreadyUsedTeritoryIndex, neutralPlacesLeftOnMap, false, false);
		}

		// This first check uses the raw count; the check below uses the count rounded up to a
		// multiple of the holder count.
		if (neutralPlacesLeftOnMap.size() < needGenerate)
			return "ERRCODE:04: This map is not ok: there is not enough ground for the neutral TC-s (far from player): "+needGenerate+
					" but array:"+neutralPlacesLeftOnMap.size();


		if (genMode == ETCGenMode.OLD_RANDOM) {
			throw new RuntimeException("ERRCODE:0X1: OLD_RANDOM mode not supported");
		}
		
		if (genMode == ETCGenMode.PLAYER_SURROUNDING) {
			throw new RuntimeException("ERRCODE:0X1: PLAYER_SURROUNDING mode not supported");
		}

		// --- rotated
		// compute generateTCLoop variables
		int needGenerateForEacPlayer = (int) Math
				.round(Math.ceil(((float) needGenerate) / ((float) generatedTCs.size())));
		// needGenerate is rounded up to a multiple of the holder count because each successful
		// ring places exactly one TC per holder; 10 needed across 4 holders gives ceil(2.5) = 3
		// each, 12 in all.
		int needGenerateFull = 0;
		needGenerateFull = needGenerateForEacPlayer * generatedTCs.size();

		// Rings run from distanceFrom up to a quarter of the summed map sides; a 64x64 map gives
		// 32, so distances 4 through 32. On maps too small for 4 to stay below that bound, the
		// inner radius drops to 1.
		int distanceTo = Math.round((game.mWorldMap.mapSizeColumns + game.mWorldMap.mapSizeRows) / 4);
		int distanceFrom = C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC;
		if (distanceFrom >= distanceTo)
			distanceFrom = 1;

		if (neutralPlacesLeftOnMap.size() < needGenerateFull)
			return "ERRCODE:05: This map is not ok: there is not enough ground for the neutral TC-s (far from player):"+needGenerateFull+
					" but array:"+neutralPlacesLeftOnMap.size();
		
		// generateTCLoop
		int placeCntNeutral = placeNerutralTCsRandomly(neutralPlacesLeftOnMap,
				needGenerateFull, generatedTCs, generatedTCs.size(), distanceFrom, distanceTo);
		// placeNerutralTCsRandomly returns how many TCs it could not place symmetrically, and
		// these go on random pool tiles. The pool started with at least needGenerateFull tiles and
		// each placement removes one, so it still holds at least that many.
		placeNeutralTCsRandomly(game, neutralPlacesLeftOnMap, placeCntNeutral);
		return null;
	}

	/**
	 * Shore placement is required when the map identity has MAP_RULE_TC_ON_SHORE or, failing that,
	 * when the map name contains "ocean" or "rocky". The test is case-sensitive because matches
	 * compares the whole name against .*x.*; a null name means no.
	 */
	public boolean getNeedTCByTheShore(Game game) {
		MapIdent tmpIdent = game.getMapIdent();
		if (tmpIdent != null) {
			if (tmpIdent.hasSpec(EMapSpecs.MAP_RULE_TC_ON_SHORE)) {
				return true; 
			}
		}
		return game.mWorldMap.mapName != null ? (
				game.mWorldMap.mapName.matches(".*ocean.*") || game.mWorldMap.mapName.matches(".*rocky.*")

		) : false;
	}

	/**
	 * Tries the plugin placer first and falls back to addPlayerTCAutomaticallySorted. The plugin
	 * runs only when getAllPlayerUnits(null, 2) returns an empty, non-null list; a non-OK status
	 * is only logged before falling through. On OK it creates a neutral TC at each otherTCs tile
	 * and a player TC at each startingTCs entry, then records holders, territories and starting
	 * units and deletes all spawn points.
	 */
	public String addPlayerTCAutomaticallySorted2025(Game game, EMapStartingUnits mapStartingUnits,
										   int neutralTCCountByEachPlayerInt, boolean needTCByTheShore,
										   ArrayList<Integer> usedTerritories, ArrayList<TCGenTcHolder> generatedTCs,
										   boolean isToPlaceNeutralTCs, EMapTCs mapTCsOption)
	{
		ArrayList<Unit> list = game.mWorldMap.getAllPlayerUnits(null, 2);

		if(list!=null && list.size()==0) {
			TCGenerationResult tcGenerationResult = CallTcPlace.callIt(game, mapStartingUnits, mapTCsOption);
			Log.e("TC", "New way ok?");
			if(tcGenerationResult.resultStatus == ResultStatus.OK) {
				Log.e("TC",  "New way ok! "+ tcGenerationResult.resultStatus+" msg:" + tcGenerationResult.statusMessage);
				for(TileLocation otherTc: tcGenerationResult.otherTCs) {
					int row = otherTc.row;
					int col = otherTc.column;
					ui.addUnit(AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[row][col]),
							game.playerNeutral, row,col);
				}
				// Each starting TC is added to generatedTCs so later ring placement centres on it.
				// Its territory is marked used, so generateTCNeutrals excludes that area from the
				// pool.
				for(Map.Entry<PlayerData, PTileLocation> e: tcGenerationResult.startingTCs.entrySet()) {
					PlayerData playerData = e.getKey();
					TileLocation tileLocation = e.getValue();
					Player p = game.getPlayerByPlayerIndex(playerData.index);
					int row = tileLocation.row;
					int col = tileLocation.column;
					UiUnit uiUnit = ui.addUnit(AiProduction.getTCType(p, game.mWorldMap.getTileTerrain()[row][col]),
							p, row,col);
					generatedTCs.add(new TCGenTcHolder(uiUnit.unit));
					// getPlayerTerritoryIfExists does not record the territory itself, so it is
					// added here; a TC outside every free territory is only logged.
					Integer finalTerritory = getPlayerTerritoryIfExists(usedTerritories,
							uiUnit.unit, game.getNonNeutralPlayerCount());
					if(finalTerritory==null) {
						Log.e("TC", "Territory not found for player!: " + uiUnit.unit.getPlayer().name);
					} else {
						usedTerritories.add(finalTerritory);
					}
					generateInitialUnits(ui, mapStartingUnits, uiUnit.unit);
				}
				// Leftover spawn-point units are deleted here, as in the fallback path.
				clearSpawnPoints();
				return null;
			} else {
				Log.e("TC", "New way not ok:" + tcGenerationResult.resultStatus +" msg:"+tcGenerationResult.statusMessage);
			}

		}
		return addPlayerTCAutomaticallySorted(game, mapStartingUnits, neutralTCCountByEachPlayerInt, needTCByTheShore, usedTerritories, generatedTCs, isToPlaceNeutralTCs, mapTCsOption);
	}


	/**
	 * Places one TC per non-neutral player, in game.players order. Each player reuses an existing
	 * TC or else takes a random spawn point. Its territory is then the one under the TC, else a
	 * free neighbour of an ally's territory, else any free territory. That territory's candidate
	 * tiles feed a random TC placement when no TC exists yet and, when isToPlaceNeutralTCs is set,
	 * the neutral TCs around it. Returns the first ERRCODE hit, or null.
	 */
	public String addPlayerTCAutomaticallySorted(Game game, EMapStartingUnits mapStartingUnits,
			int neutralTCCountByEachPlayerInt, boolean needTCByTheShore,
			ArrayList<Integer> usedTerritories, ArrayList<TCGenTcHolder> generatedTCs,
			boolean isToPlaceNeutralTCs, EMapTCs mapTCsOption) {

		// add player TC automatically
		int playerIndex = 0;
		ArrayList<Unit> unitSpawners = findSpawnersOfTypes(game.getNonNeutralPlayerCount());
		
		// Indexed by position in game.players, and neutral entries keep -1;
		// getRandomTerritoryNeigboringToTeammate reads it by each ally's playerIndex field.
		int[] playerTerritoriesByPlayerIndex = new int[ game.players.length];
		for(int i = 0; i < playerTerritoriesByPlayerIndex.length; i++) {
			playerTerritoriesByPlayerIndex[i]=-1; // -1: no territory picked yet
		}
		
		// 2 player maps: territories without enough TC places count as used
		if(isToPlaceNeutralTCs && game.getMapIdent() != null && game.getMapIdent().hasSpec(EMapSpecs.MAP_RULE_2P)) {
			// All six territory indices are probed regardless of player count. Any territory with
			// fewer placeable empty tiles than the per-player neutral amount plus one, the extra
			// one being for the player's TC, is marked used; with 4 per player, a territory
			// offering 4 tiles is excluded.
			for(int i = 0; i < 6; i++) {
				ArrayList<TileLocation> tmpTerrLocs = new ArrayList<TileLocation>();
				tmpTerrLocs = getTCPlacesByGivenTerritory(game, i, tmpTerrLocs, false, true);
				if(tmpTerrLocs.size() < neutralTCCountByEachPlayerInt + 1) {
					Log.e("TCGEN", "removing territory:"+getTerritoryName(i)+" locs"+tmpTerrLocs.size()+" cntneu"+neutralTCCountByEachPlayerInt);
					if(usedTerritories.contains(i) == false) {
						usedTerritories.add(i);
					}
				}
			}
		}
		
		for (Player player : game.players) {
			
			// Neutral players still advance playerIndex, so it keeps matching array positions.
			if (player.isNeutral()) {
				playerIndex++;
				continue;
			}

			ArrayList<TileLocation> currentPlayerTCPlaces = new ArrayList<TileLocation>();
			
			Log.e("TCGEN", "proecssing:"+player.name);

			// 0. check if already placed -> use that then!
			Unit playerTc = getAlreadyPlacedPlayerTC(player);
			
			// 1. place the TC on a spawn point
			if(playerTc == null) {
				playerTc = playerTCSpawnOnSpawnPoint(player, unitSpawners);
			}
			
			// 2. if the TC already exists, use the territory it stands on
			Integer finalTerritory = getPlayerTerritoryIfExists(usedTerritories, playerTc, game.getNonNeutralPlayerCount());
			// Only this branch adds to usedTerritories here; the neighbour and random pickers add
			// their choice themselves through getRandomTerritoryFromThese.
			if(finalTerritory != null) {
				usedTerritories.add(finalTerritory);
			}
			
			//3. if has team and ally already did a TC+territory select -> use that! for the neighborhood
			if(finalTerritory == null) {
				finalTerritory = getRandomTerritoryNeigboringToTeammate(player, usedTerritories, game, playerTerritoriesByPlayerIndex );
			}
			
			
			// 4. otherwise -> random
			if(finalTerritory == null) {
				finalTerritory = getRandomTerritory(usedTerritories, game.getNonNeutralPlayerCount());
			}

			if(finalTerritory != null) {
				// Builds a fresh candidate list, filtered by the shore rule when needTCByTheShore
				// is set; a null territory leaves it empty and ends in ERRCODE:01.
				currentPlayerTCPlaces = getTCPlacesByGivenTerritory(game, 
						finalTerritory,
					currentPlayerTCPlaces, needTCByTheShore, true);
			}
			if (currentPlayerTCPlaces.size() == 0) {
				return "ERRCODE:01: This map is not ok, there is no any grounds to place any TCs -> territory: "
			+getTerritoryName(finalTerritory);
			}
			if(finalTerritory != null) {
				playerTerritoriesByPlayerIndex[playerIndex] = finalTerritory;
			}

			// ---------------------------
			
			if (playerTc == null) {
				// automatic way
				
				playerTc = addPlayerTCAutomatically(
					currentPlayerTCPlaces, player);
			}
			
			// Existing or spawned TCs skip the random pick but, like new ones, become ring centres
			// and get starting units.
			generatedTCs.add(new TCGenTcHolder(playerTc));
	    	
	    	/// -- default starting units --
	    	generateInitialUnits(ui, mapStartingUnits, playerTc);

	    	// AUTOMATIC NEUTRAL TC choice around
			if(isToPlaceNeutralTCs) {
				// Neutral TCs are not bound to the shore, so the candidate list is rebuilt without
				// that filter; the player's own tile now holds a unit and drops out.
				if(needTCByTheShore) {
					currentPlayerTCPlaces = new ArrayList<TileLocation>();
					currentPlayerTCPlaces = getTCPlacesByGivenTerritory(game, 
							finalTerritory,
						currentPlayerTCPlaces, false, true);
				}		
		    	
				// addNeutralTCsAroundPlayer consumes one candidate per neutral TC, so it needs at
				// least neutralTCCountByEachPlayerInt of them.
				if(currentPlayerTCPlaces.size() < neutralTCCountByEachPlayerInt) {
					return "ERRCODE:02: This map is not ok, there is not enough ground around the player for the neutral TC-s:"+neutralTCCountByEachPlayerInt+" have:"+currentPlayerTCPlaces.size()+
							" territory: "+getTerritoryName(finalTerritory);
				}
		    	
		    	addNeutralTCsAroundPlayer(game, C_SMART_TC_MAX_TRIALS, 
		    			C_SMART_TC_MAX_DISTANCE_TO_PLAYER_TC, currentPlayerTCPlaces,
		    			neutralTCCountByEachPlayerInt, playerTc);
			}
			
			playerIndex++;
		}
		// Deletes the spawn points no player used, so they do not stay on the map.
		clearSpawnPoints();


		return null;
	}

	/**
	 * Returns null when the player's team number is 0 or less, or when it has no allies. Otherwise
	 * it walks the allies in order, skips those without a recorded territory, and collects the
	 * free neighbours of the first ally that has any; one of them is picked at random and marked
	 * used. The player count is passed as getTerritoryNeighbors' second argument, which switches
	 * on the six-territory layout above four players.
	 */
	private Integer getRandomTerritoryNeigboringToTeammate(Player fromPlayer,
			ArrayList<Integer> usedTerritories, Game game, int[] playerTerritoriesByPlayerIndex) {

		int finalPlayerCount = game.getNonNeutralPlayerCount();

		ArrayList<Integer> possibleTerritories = getPossibleTerritories(usedTerritories, game.getNonNeutralPlayerCount());
		ArrayList<Player> allies = fromPlayer.getAllies(false);
		
		if(fromPlayer.getTeamNumber() <= 0 || allies.size()<= 0) {
			return null;
		} else {
			ArrayList<Integer> possiblesByExisting = new ArrayList<Integer>();
			for (Player ally : allies) {
				int allyPlayerIndex = ally.playerIndex;
				// An out-of-range ally index is logged and skipped rather than used to index the
				// array.
				if(allyPlayerIndex >= game.players.length) {
					Log.e("ERROR", "TC-gen, a player have invalid playerindex set:"+fromPlayer.playerIndex+" players count:"+game.players.length);
					continue;
				}
				int allyTerritory = playerTerritoriesByPlayerIndex[allyPlayerIndex];
				if(allyTerritory==-1) {
					continue;
				}
				
				ArrayList<Integer> possibleNeigborTerritories2 = getTerritoryNeighbors(
						allyTerritory, finalPlayerCount);
				for (Integer integer : possibleNeigborTerritories2) {
					if(possibleTerritories.contains(integer)) {
						possiblesByExisting.add(integer);
					}
				}
				if(possiblesByExisting.size()>0) {
					break;
				}
			}
			
			if(possiblesByExisting.size()>0) {
				return getRandomTerritoryFromThese(usedTerritories, possiblesByExisting);
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns the first unit that getAllPlayerUnits(player, 2) lists for this player, or null when
	 * the list is empty; it reads the map through ui.getGame().
	 */
	private Unit getAlreadyPlacedPlayerTC(Player player) {

		ArrayList<Unit> playerUnits = ui.getGame().mWorldMap.getAllPlayerUnits(player, 2);
		if(playerUnits.size()>0) {
			return playerUnits.get(0);
		}

		return null;
	}

	/**
	 * Removes a random spawner from the supplied list, so no two players share one, and falls back
	 * to any spawn point still on the map. The spawner's location is read before it is deleted,
	 * and a TC of the player's type for that terrain replaces it; if the terrain yields -1, the
	 * null-terrain TC type is used. Returns null when no spawner exists.
	 */
	private Unit playerTCSpawnOnSpawnPoint(Player player,
			ArrayList<Unit> unitSpawners) {
		Unit spawnUnit = null;
		
		Unit tmpSpawn = null;
		if(unitSpawners.size()>0) {
			int randomItemOfSize0Based = Tools.getRandomItemOfSize0Based(unitSpawners.size());
			tmpSpawn = unitSpawners.get(randomItemOfSize0Based);
			unitSpawners.remove(randomItemOfSize0Based);
		}
		
		if(tmpSpawn == null) {
			tmpSpawn = findAnySpawner();
		}
		if(tmpSpawn != null) {
			TileLocation tlSpawn = tmpSpawn.getSafeLocation();
			
			ui.getGame().mWorldMap.deleteUnitInternalSub(tmpSpawn, tmpSpawn.getPlayer(), false);
			
			int type = AiProduction.getTCType(player, game.mWorldMap.getTileTerrain()[tlSpawn.row][tlSpawn.column]);
			if(type==-1) {
				type =  AiProduction.getTCType(player, null);
			}
			spawnUnit = ui.addUnit(type,
					player, tlSpawn.row,tlSpawn.column).unit;
		}
		

		
		return spawnUnit;
	}
	/**
	 * Deletes spawn points one at a time and rescans the whole map after each deletion until
	 * findAnySpawner finds none, so the cost is the tile count times the number of spawners.
	 */
	public void clearSpawnPoints() {
		Unit tmpSpawn = findAnySpawner();
		while(tmpSpawn!=null) {
			if(tmpSpawn != null) {
				ui.getGame().mWorldMap.deleteUnitInternalSub(tmpSpawn, tmpSpawn.getPlayer(), false);
			}
			tmpSpawn = findAnySpawner();
		}
	}

	/**
	 * Prefers 2-player spawn points, then 4-player, then 6-player, and returns the first match of
	 * the first type present.
	 */
	private Unit findAnySpawner() {
		Unit tmpSpawn = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER);
		if(tmpSpawn == null) {
			tmpSpawn = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER);
		}
		if(tmpSpawn == null) {
			tmpSpawn = findSpawner(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER);
		}
		return tmpSpawn;
	}

	/**
	 * Scans rows then columns and returns the first unit carrying the given action, or null. The
	 * bounds come from the terrain grid and the lookup from the unit grid, so both must share
	 * dimensions.
	 */
	private Unit findSpawner(ESpecUnitAction s) {

		for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
			for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
				Unit unit = game.mWorldMap.getTileUnits()[i][j];
				if (unit != null) {
					if(unit.hasSpecUnitAction(s)) {
						return unit;
					}
				}
			}
		}
		return null;
	}
	/**
	 * Collects the spawn points that match the player count: 2-player points always, 4-player
	 * points above two players and 6-player points above four. With three players, both 2- and
	 * 4-player points are returned.
	 */
	private ArrayList<Unit> findSpawnersOfTypes(int playerCount) {
		boolean useFour=playerCount > 2;
		boolean useSix=playerCount > 4;
		ArrayList<Unit> retVal = new ArrayList<Unit>();
		for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
			for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
				Unit unit = game.mWorldMap.getTileUnits()[i][j];
				if (unit != null) {
					if( unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_2_PLAYER)
							|| 
						(useFour && unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_4_PLAYER))
						||
						(useSix && unit.hasSpecUnitAction(Unit.ESpecUnitAction.SPAWNPOINT_6_PLAYER))){
						retVal.add(unit);
					}
				}
			}
		}
		
		return retVal;
	}

	/**
	 * Returns the first unit whose isTC() is true, whatever its owner, scanning rows then columns;
	 * null means the map has no TC.
	 */
	private Unit findNeutralTC() {
		for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
			for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
				Unit unit = game.mWorldMap.getTileUnits()[i][j];
				if (unit != null) {
					if(unit.isTC()) {
						return unit;
					}
				}
			}
		}
		return null;
	}

	/**
	 * Finds which free territory contains the TC's tile by listing every tile of each territory in
	 * index order. The first hit wins, and nothing is added to usedTerritories. A null TC, or a TC
	 * in an already used territory, gives null.
	 */
	private Integer getPlayerTerritoryIfExists(ArrayList<Integer> usedTerritories, Unit playerTc, int playerCount) {
		if(playerTc == null) {
			return null;
		}


		ArrayList<Integer> allPossibleTs = getPossibleTerritories(usedTerritories, playerCount);
		
		for (Integer t : allPossibleTs) {
			
			ArrayList<TileLocation> currentTPlaces = getAllTilesOfTerritory(game, t);
			
			for (TileLocation tl : currentTPlaces) {
				if(tl.column==playerTc.getSafeCol() && tl.row==playerTc.getSafeRow()) {
					return t;
				}
			}
		}
		return null;
	}

	/**
	 * Runs the symmetric ring placement twice and returns how many TCs are still unplaced. The
	 * first run needs a free tile at exactly the rolled distance from every holder; the second
	 * widens each ring to the band from distanceFrom up to that distance. tooPaced only appears in
	 * the log.
	 */
	public int placeNerutralTCsRandomly(ArrayList<TileLocation> neutralTcPlacesLeftOnMap, int needGenerate,
			ArrayList<TCGenTcHolder> generatedTCs, int tooPaced, int distanceFrom, int distanceTo) {
		if(isL()) Log.v("generateTCs","needgenerate:"+needGenerate+" players:"+tooPaced);
		int placedFirst = generateTCLoopUseShadowPlayers(neutralTcPlacesLeftOnMap, distanceFrom, distanceTo,
				generatedTCs, needGenerate, false);
		
		if(isL()) Defines.logv("generateTCs","firstRun:"+placedFirst);

		int cntLeft = needGenerate - placedFirst;
		if(cntLeft>0) 
		{
			int placedSecond = generateTCLoopUseShadowPlayers(neutralTcPlacesLeftOnMap,
					distanceFrom, distanceTo,
					generatedTCs, cntLeft, true);
			cntLeft -= placedSecond;
			if(isL()) Defines.logv("generateTCs","secondRun:"+placedSecond);
		}
		
		return cntLeft;
		
	}
	
	/**
	 * Places needGenerate neutral TCs on random pool tiles and removes each used tile; zero or a
	 * negative count does nothing. The index is round(random * (size - 1)), so with 3 tiles,
	 * indices 0 and 2 come from half-wide ranges and index 1 from the middle half.
	 */
	public void placeNeutralTCsRandomly(Game game, ArrayList<TileLocation> neutralTcPlacesLeftOnMap, int needGenerate) {
		if(needGenerate>0) {
			if(isL()) Log.v("generateTCs","last chance: old way:"+needGenerate);
			for (int n = 0; n < needGenerate; n++) {
				int tcPlacingRandom = (int) Math.round((Math.random() * (neutralTcPlacesLeftOnMap.size() - 1)));
				
				int row = neutralTcPlacesLeftOnMap.get(tcPlacingRandom).row;
				int col = neutralTcPlacesLeftOnMap.get(tcPlacingRandom).column;
				
				ui.addUnit(AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[row][col]),
						game.playerNeutral, row,col);
				neutralTcPlacesLeftOnMap.remove(tcPlacingRandom);
			}
		}
	}

	/**
	 * Builds the pool of every tile where the neutral player has a buildable TC type and no unit
	 * stands yet.
	 */
	public ArrayList<TileLocation> getAllNeutralTCPlaces(Game game) {
		ArrayList<TileLocation> neutralTcPlacesLeftOnMap = new ArrayList<TileLocation>();
		for (int i = 0; i < game.mWorldMap.getTileTerrain().length; i++) {
			for (int j = 0; j < game.mWorldMap.getTileTerrain()[i].length; j++) {
				if (isTCPlacable(game, game.mWorldMap.getTileLocation(i, j))) {
					Unit unit = game.mWorldMap.getTileUnits()[i][j];
					if (unit == null) {
						neutralTcPlacesLeftOnMap.add(game.mWorldMap.getTileLocation(i, j));
					}
				}
			}
		}
		return neutralTcPlacesLeftOnMap;
	}
	
	/**
	 * In CORNER_SURROUNDING mode, pads generatedTCs to four holders with fake centres in random
	 * free territories; two players, for example, get two fake centres. Each chosen territory is
	 * marked used even when it has no candidate tile, and in that case no fake centre is added for
	 * it. Always returns null.
	 */
	public String addFakeTCs(Game game, ETCGenMode genMode, boolean needTCByTheShore, 
			ArrayList<Integer> usedTerritories, ArrayList<TCGenTcHolder> generatedTCs) {
		if(genMode == ETCGenMode.CORNER_SURROUNDING && generatedTCs.size() < 4) {
			if(isL()) Defines.logv("generateTCs","adding fake TCz cnt:"+generatedTCs.size() );
			
			ArrayList<TCGenTcHolder> fakeTCs = new ArrayList<TCGenTcHolder>();
			
			// The loop bound is read once; fakes are collected separately and appended after the
			// loop.
			for (int i = generatedTCs.size()+1; i <= 4; i++) {
				TileLocation el = null;
					
				ArrayList<TileLocation> currentPlayerTCPlaces = new ArrayList<TileLocation>();

				Integer finalTerritory = getRandomTerritory(usedTerritories, game.getNonNeutralPlayerCount());
				if(finalTerritory != null) { 
						currentPlayerTCPlaces = getTCPlacesByGivenTerritory(game, 
								finalTerritory,
								currentPlayerTCPlaces, needTCByTheShore, true);
				}
				
				// ROLL
				if(currentPlayerTCPlaces.size()>0) {
					int tcPlacingRandom = (int) Math.round((Math.random() * (currentPlayerTCPlaces.size() - 1)));
					el = currentPlayerTCPlaces.get(tcPlacingRandom);
					if(isL()) Log.v("generateTCs","adding to territory:"+getTerritoryName(finalTerritory)+" pos:"+el);
					currentPlayerTCPlaces.remove(tcPlacingRandom);
				}
				
				// ADD
				if (el != null) {
					fakeTCs.add(new TCGenTcHolder(el));
				}
			}

			for (TCGenTcHolder fakeTc : fakeTCs) {
				generatedTCs.add(fakeTc);
			}
		}
		return null;
	}

	/**
	 * Places the player's TC on a random candidate and removes that tile from the list, which the
	 * caller then reuses for neutral TCs. The caller's ERRCODE:01 check keeps the list non-empty.
	 */
	@SuppressWarnings("null")
	public Unit addPlayerTCAutomatically(ArrayList<TileLocation> currentPlayerTCPlaces, Player player) {
		int tcPlacingRandom = (int) Math.round((Math.random() * (currentPlayerTCPlaces.size() - 1)));
		TileLocation tl = currentPlayerTCPlaces.get(tcPlacingRandom);
		
		UiUnit addUnit = ui.addUnit(AiProduction.getTCType(player, game.mWorldMap.getTileTerrain()[tl.row][tl.column]),
				player, tl.row,tl.column);
		currentPlayerTCPlaces.remove(tcPlacingRandom);
		
		
		

		return addUnit.unit;
	}

	/**
	 * For each neutral TC, draws random candidates until one lies within distance of the player
	 * TC; after maxTrials rejections it takes the next draw regardless. With maxTrials 500, the
	 * 501st draw is placed even if it is far away. Only accepted tiles are removed, so a rejected
	 * tile can be drawn again.
	 */
	public void addNeutralTCsAroundPlayer(Game game, int maxTrials, int distance,
			ArrayList<TileLocation> playerAroundTcList, int neutralCount, Unit playerTc) {
		
		for (int n = 0; n < neutralCount; n++) {
			int ip = 0;
			boolean fit4Added = false;

			do {

				int tcPlacingRandom = (int) Math.round((Math.random() * (playerAroundTcList.size() - 1)));
				// The local named col holds the tile's row and row holds its column; they are
				// passed in that order, so the terrain lookup and addUnit still receive row then
				// column.
				int col = playerAroundTcList.get(tcPlacingRandom).row;
				int row = playerAroundTcList.get(tcPlacingRandom).column;

				if(ip<maxTrials && WorldMap.getTileDistance(playerTc, col, row) > distance) {
					ip++;
					continue;
				}

				fit4Added = true;
				if(isL()) Log.v("generateTCs","place smart:"+(ip < maxTrials));
				ui.addUnit(AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[col][row]),
						game.playerNeutral, col,row);
				playerAroundTcList.remove(tcPlacingRandom);
			} while (fit4Added == false);
		}
	}
	
	/**
	 * Adds starting units beside a TC unless the player's race is still random or select. A
	 * BUILTIN_CATEGORY_UNITS setup for the starting-units option name and race adds each listed
	 * type whose sample can step on the TC's tile; any other or missing setup adds a single
	 * builder. Positions are passed as -1, with the TC given instead.
	 */
	public static void generateInitialUnits(Ui ui, EMapStartingUnits mapStartingUnits, Unit playerTc) {
    	Player player = playerTc.getPlayer();

		if(!Races.isRaceRandomOrSelect(player.raceOfPlayer)) {
			InitialUnitSetup setup = getInitialUnitSetupByKey(mapStartingUnits.name(), player.raceOfPlayer);
			if(setup != null && setup.type== EInitialUnitSetupType.BUILTIN_CATEGORY_UNITS) {
				for (int type : setup.unitTypesToPlace) {
					if(checkTerrainUnitFitting(playerTc.map.getTileTerrain()[playerTc.getSafeRow()][playerTc.getSafeCol()], type))
						ui.addUnit(type, player, -1, -1, -1.0F,null, playerTc, false, false);
				}
			} else {
				ui.addUnit(AiProduction.getBuilder(player), player, -1, -1, -1.0F,null, playerTc, false, false);
			}
		}

	}

	/**
	 * Uses the unit type's sample to test the terrain, so no unit has to exist yet.
	 */
	private static boolean checkTerrainUnitFitting(Tile tile, int type) {
		return UnitSamples.getSample(type).canStepTileSafe(tile);
	}
	
	
	/**
	 * A ring centre for neutral placement: either a real player TC or a fake location, told apart
	 * by isFaceTC. tlNextTcPlace is scratch space holding the tile reserved in the current ring,
	 * and it is cleared after each ring.
	 */
	class TCGenTcHolder {
		Unit playerTc = null;
		TileLocation fakeTcPlace = null;
		TileLocation tlNextTcPlace = null;

		public TCGenTcHolder(Unit playerTcParam) {
			playerTc = playerTcParam;
		}

		public TCGenTcHolder(TileLocation el) {
			fakeTcPlace = el;
		}
		public boolean isFaceTC() {
			return fakeTcPlace != null;
		}
		/**
		 * Fake centres return their stored tile; real ones return the unit's getSafeLocation().
		 */
		public TileLocation getLocation() {
			if(isFaceTC()) {
				return fakeTcPlace;
			} else {
				return playerTc.getSafeLocation();
			}
		}

	}


	// GENERATE: stuff
	private int generateTCLoopUseShadowPlayers(ArrayList<TileLocation> neutralPlacesLeftOnMap,
			int distanceFrom, int distanceTo,
			ArrayList<TCGenTcHolder> playerOrAllyTCs, int needGenerate, boolean isPlayerTCAll) {
		
		// cntRollFailed is true while the last sweep placed something, and it starts true so the
		// loop runs at least once. The outer loop stops once a full sweep over all distances
		// places nothing, or once nothing remains.
		boolean cntRollFailed=true;

		int remainingCount = needGenerate;

		while (cntRollFailed == true && remainingCount > 0) {
			if(isL()) Log.v("generateTCs", "DistanceRun:"+distanceFrom+" to:"+distanceTo);
			cntRollFailed = false;

			// Distances are drawn in random order without repeats, so each sweep visits every ring
			// exactly once.
			ArrayList<Integer> distances = new ArrayList<Integer>();
			for (int i = distanceFrom; i <= distanceTo; i++) {
				distances.add(i);
			}

			for (int dist = distanceFrom; dist <= distanceTo; dist++) {
				int currentDistance = distances.remove(ZTSRandomize.getRandomItemOfSize0Based(distances.size()));
				boolean wasNotFound = false;

				// Every holder reserves one free tile at the current distance, and the tile is
				// removed from the pool so a later holder cannot take it. A single holder without
				// a tile marks the whole ring as failed.
				for (TCGenTcHolder tcHolder : playerOrAllyTCs) {

					ArrayList<TileLocation> aroundPlayerTcList = null;
					if(isPlayerTCAll == false) {
						if(isL()) Log.v("generateTCs","getTCPlacesWithinRange az distance:"+currentDistance);
						aroundPlayerTcList = getTCPlacesWithinRange(neutralPlacesLeftOnMap, currentDistance, tcHolder.getLocation(), null);
					}else {
						if(isL()) Log.v("generateTCs","getTCPlacesWithinRange az distance:"+currentDistance+" from:"+distanceFrom);
						aroundPlayerTcList = getTCPlacesWithinRange(neutralPlacesLeftOnMap, currentDistance, tcHolder.getLocation(), distanceFrom);
					}

					if(aroundPlayerTcList.size()>0) {
						int tcPlacingRandom = (int) Math.round((Math.random() * (aroundPlayerTcList.size() - 1)));
						tcHolder.tlNextTcPlace =  aroundPlayerTcList.get(tcPlacingRandom);
						neutralPlacesLeftOnMap.remove(tcHolder.tlNextTcPlace);
					} else {
						if(isL()) Defines.logv("generateTCs","wasNotfound at distance:"+currentDistance);
						wasNotFound=true;
					}
				}

				// All-or-nothing: a ring succeeds only when every holder found a tile, and then
				// each reserved tile gets a neutral TC; otherwise the reserved tiles return to the
				// pool. Each success lowers remainingCount by the holder count, so when called
				// from generateTCNeutrals it stays a multiple of that count and never drops below
				// zero.
				for (TCGenTcHolder tcHolder : playerOrAllyTCs) {
					// place now, or give the reserved places back

					if(wasNotFound == false) {

						if(tcHolder.tlNextTcPlace==null) {
							throw new RuntimeException("Check3: The impossible 1");
						}
						int row = tcHolder.tlNextTcPlace.row;
						int col = tcHolder.tlNextTcPlace.column;
						
						ui.addUnit(AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[row][col]),
								game.playerNeutral, row,col);
	
						remainingCount--;
						cntRollFailed = true;
					} else {
						
						if(tcHolder.tlNextTcPlace != null) {
							neutralPlacesLeftOnMap.add(tcHolder.tlNextTcPlace);
						}
					}
					// Cleared for both outcomes, so the next ring starts with no reservations.
					tcHolder.tlNextTcPlace=null;
				}

				if (remainingCount <= 0) {
					cntRollFailed=false;
					break;
				}
			}
		}
		// Returns the number placed; for example, 12 requested with 4 holders and two successful
		// rings returns 8.
		return needGenerate - remainingCount;
	}

	/**
	 * Returns the territories adjacent to the given one; the second argument acts as a player
	 * count and adds middle territories above four. Each corner neighbours the two corners sharing
	 * a map edge, plus the middle territory on its side in the six layout; the middle territories
	 * always list their two corners. Unknown indices give an empty list.
	 */
	public static ArrayList<Integer> getTerritoryNeighbors(int teruletIndex, int neutralTCCountByEachPlayerInt) {
		boolean useSix = neutralTCCountByEachPlayerInt > 4;

		ArrayList<Integer> possibleNeigborTerritories = new ArrayList<Integer>();
		
		// 0
		if(teruletIndex == TERRITORY_TOP_LEFT) {
			possibleNeigborTerritories.add(TERRITORY_TOP_RIGHT);
			possibleNeigborTerritories.add(TERRITORY_BOTTOM_LEFT);
			if(useSix) {
				possibleNeigborTerritories.add(TERRITORY_MIDDLE_TOP);
			}
		}
		// 1
		if(teruletIndex == TERRITORY_BOTTOM_RIGHT) {
			possibleNeigborTerritories.add(TERRITORY_TOP_RIGHT);
			possibleNeigborTerritories.add(TERRITORY_BOTTOM_LEFT);
			if(useSix) {
				possibleNeigborTerritories.add(TERRITORY_MIDDLE_BOTTOM);
			}
		}
		// 2
		if(teruletIndex == TERRITORY_TOP_RIGHT) {
			possibleNeigborTerritories.add(TERRITORY_TOP_LEFT);
			possibleNeigborTerritories.add(TERRITORY_BOTTOM_RIGHT);
			if(useSix) {
				possibleNeigborTerritories.add(TERRITORY_MIDDLE_TOP);
			}
		}
		// 3
		if(teruletIndex == TERRITORY_BOTTOM_LEFT) {
			possibleNeigborTerritories.add(TERRITORY_TOP_LEFT);
			possibleNeigborTerritories.add(TERRITORY_BOTTOM_RIGHT);
			if(useSix) {
				possibleNeigborTerritories.add(TERRITORY_MIDDLE_BOTTOM);
			}
		}
		// 4
		if(teruletIndex == TERRITORY_MIDDLE_TOP) {
			possibleNeigborTerritories.add(TERRITORY_TOP_LEFT);
			possibleNeigborTerritories.add(TERRITORY_TOP_RIGHT);
		}
		// 5
		if(teruletIndex == TERRITORY_MIDDLE_BOTTOM) {
			possibleNeigborTerritories.add(TERRITORY_BOTTOM_LEFT);
			possibleNeigborTerritories.add(TERRITORY_BOTTOM_RIGHT);
		}
		
		return possibleNeigborTerritories;
	}

	/**
	 * Lists the indices from 0 through 3, or through TERRITORY_UP_TO_MAX_PLAYERS above four
	 * players, that are not yet in usedTerritories; the second argument is compared as a player
	 * count.
	 */
	private ArrayList<Integer> getPossibleTerritories(ArrayList<Integer> usedTerritories, int neutralTCCountByEachPlayerInt) {
		boolean useSix = neutralTCCountByEachPlayerInt > 4;
		int maxCount = useSix==false ? TERRITORY_UP_TO_4_PLAYERS : TERRITORY_UP_TO_MAX_PLAYERS;
		ArrayList<Integer> possibleTerritories = new ArrayList<Integer>();
		for (int i = 0; i <= maxCount; i++) {
			if (usedTerritories.contains(i) == false) {
				possibleTerritories.add(i);
			}
		}
		return possibleTerritories;
	}
	/**
	 * Picks a random free territory and marks it used through getRandomTerritoryFromThese; returns
	 * null when all are used.
	 */
	private Integer getRandomTerritory(ArrayList<Integer> usedTerritories, int neutralTCCountByEachPlayerInt) {
		ArrayList<Integer> possibleTerritories = getPossibleTerritories(usedTerritories, neutralTCCountByEachPlayerInt);
		Log.e("TCGEN", "getRandomTerritory possibles::"+possibleTerritories.size()+" used:"+usedTerritories.size());
		return getRandomTerritoryFromThese(usedTerritories, possibleTerritories);
	}

	/**
	 * Returns null on an empty list, where size - 1 is -1 and the index comes out 0 or -1.
	 * Otherwise the chosen index is appended to usedTerritories, so callers must not add it again.
	 */
	private Integer getRandomTerritoryFromThese(ArrayList<Integer> usedTerritories, ArrayList<Integer> possibleTerritories) {
		int teruletIndex;
		int tcPlacingRandom = (int) Math.round((Math.random() * (possibleTerritories.size() - 1)));
		if(tcPlacingRandom >= 0 && possibleTerritories.size() != 0) {
			teruletIndex = possibleTerritories.get(tcPlacingRandom);
		}else {
			return null;
		}

		usedTerritories.add(teruletIndex);
		return teruletIndex;
	}

	/**
	 * Used only in log and error messages; null gives "(null)" and indices outside 0 to 5 give
	 * "UNKNOWN".
	 */
	public static String getTerritoryName(Integer teruletIndex) {
		if(teruletIndex == null) {
			return "(null)";
		}
		switch (teruletIndex) {
		case  TERRITORY_TOP_LEFT:
			return "TERRITORY_TOP_LEFT";
		case  TERRITORY_BOTTOM_RIGHT:
			return "TERRITORY_BOTTOM_RIGHT";
		case  TERRITORY_TOP_RIGHT:
			return "TERRITORY_TOP_RIGHT";
		case  TERRITORY_BOTTOM_LEFT:
			return "TERRITORY_BOTTOM_LEFT";
		case  TERRITORY_MIDDLE_TOP:
			return "TERRITORY_MIDDLE_TOP";
		case  TERRITORY_MIDDLE_BOTTOM:
			return "TERRITORY_MIDDLE_BOTTOM";
		}
		return "UNKNOWN";
	}

	/**
	 * With a null distanceFrom, keeps tiles at exactly iXTileDistance from location; otherwise
	 * keeps those from distanceFrom to iXTileDistance inclusive. The input list is not changed.
	 */
	private ArrayList<TileLocation> getTCPlacesWithinRange(ArrayList<TileLocation> playerTCPlacesLoc, int iXTileDistance, TileLocation location, Integer distanceFrom) {
		ArrayList<TileLocation> ret = new ArrayList<TileLocation>();
		for (TileLocation tileLocation : playerTCPlacesLoc) {
			if(distanceFrom==null) {
				if(WorldMap.getTileDistance(location.row, location.column, tileLocation.row, tileLocation.column)==iXTileDistance) {
					ret.add(tileLocation);
				}
			}else {
				if(WorldMap.getTileDistance(location.row, location.column, tileLocation.row, tileLocation.column)<=iXTileDistance &&
						WorldMap.getTileDistance(location.row, location.column, tileLocation.row, tileLocation.column)>=distanceFrom) {
					ret.add(tileLocation);
				}
			}
		}
		return ret;
	}
	

	public void DEBUG_showGeneratedTerritories(int neutralTCCountByEachPlayerInt, ArrayList<TileLocation> placeArray) {
	}
	
	/**
	 * Adds or removes a territory's tiles on the given list and returns that same list. With isAdd
	 * true, it appends tiles that are placeable, empty and, when needTCByTheShore is set, have a
	 * negative tileLands value, without checking for duplicates. With isAdd false, it removes one
	 * matching entry per territory tile and ignores the filters.
	 */
	public static ArrayList<TileLocation> getTCPlacesByGivenTerritory(Game game, int teruletIndex,	
			ArrayList<TileLocation> currentPlayerTCPlaces, boolean needTCByTheShore, boolean isAdd) {

		ArrayList<TileLocation> currentTPlaces = getAllTilesOfTerritory(game, teruletIndex);

		for (TileLocation tl : currentTPlaces) {
			if(isAdd) {
				boolean isT = isTCPlacable(game, tl);
				boolean isL = true;
				isL = !(game.mWorldMap.tileLands[tl.row][tl.column]>=0 && needTCByTheShore);
				boolean isU = game.mWorldMap.getTileUnits()[tl.row][tl.column]==null;
				if(isU && isL && isT) {
					currentPlayerTCPlaces.add(tl);
				}
			}else {
				tCPlacesArrayRemoveTile(currentPlayerTCPlaces, tl);
			}
		}
		return currentPlayerTCPlaces;
	}
	/**
	 * A tile qualifies when the neutral player has a TC type for its terrain (not -1) and that
	 * type is buildable there.
	 */
	public static boolean isTCPlacable(Game game,TileLocation tl) {
    	int type = AiProduction.getTCType(game.playerNeutral, game.mWorldMap.getTileTerrain()[tl.row][tl.column]);
    	return type!=-1 ? game.mWorldMap.isTileSteppableByBuildable(tl.row, tl.column, type) : false;
    }
	/**
	 * Corner territories are staircase triangles: row r of the first third of rows spans columns 0
	 * to cols/3 - 1 - r, mirrored into the corner. A 30x30 map gives rows of 10, 9, ... 1 tiles,
	 * 55 in all. Middle territories are horizontally centred bands that narrow by one column on
	 * each side per row.
	 */
	public static ArrayList<TileLocation> getAllTilesOfTerritory(Game game, int i) {
		
		ArrayList<TileLocation> currentTPlaces = new ArrayList<WorldMap.TileLocation>();
		
		if(i<=TERRITORY_UP_TO_4_PLAYERS) {
			// The integer division happens before Math.round, so the border is rows / 3 truncated.
			int rowProgressBorder = Math.round(game.mWorldMap.mapSizeRows/3);
			int columnProgressBorder = Math.round(game.mWorldMap.mapSizeColumns/3);
			for (int rowProgress = 0; rowProgress < rowProgressBorder; rowProgress++) {
				for (int colProgress = 0; colProgress < columnProgressBorder; colProgress++) {
					TileLocation tl = getRotatedTileLocation(game, i, rowProgress, colProgress);
					currentTPlaces.add(tl);
				}
				columnProgressBorder--;
			}
		}
		else {
			// On a 30-column, 36-row map the first row covers columns 10 to 19, the next 11 to 18,
			// down to 14 to 15: five rows and 30 tiles, after which the loop stops because the
			// edges meet. MIDDLE_TOP starts at row 15 and climbs; MIDDLE_BOTTOM starts at row 21
			// and descends.
			int distFromField = Math.round(game.mWorldMap.mapSizeColumns/3);
			int midstart = distFromField;
			int midstop = game.mWorldMap.mapSizeColumns - distFromField;

			int rowProgressBorder = Math.round(game.mWorldMap.mapSizeRows/3);
			for (int rowProgressI = 0; rowProgressI < rowProgressBorder; rowProgressI++) {
				for (int rowProgress = midstart; rowProgress < midstop; rowProgress++) {
					int row = rowProgressI;
					if(i == TERRITORY_MIDDLE_BOTTOM)
						row = Math.round(game.mWorldMap.mapSizeRows*7/12)+rowProgressI;
					if(i == TERRITORY_MIDDLE_TOP)
						row = Math.round(game.mWorldMap.mapSizeRows*5/12)+(rowProgressI*(-1));
					TileLocation tl = game.mWorldMap.getTileLocation(row, rowProgress);
					currentTPlaces.add(tl);
				}
				midstart++;
				midstop--;
				
				if(midstart == midstop)
					break;
			}
		}
		return currentTPlaces;
	}
	/**
	 * Removes the first entry with the same row and column. It breaks right after remove, so the
	 * for-each iterator is not advanced past a structural change, which would throw
	 * ConcurrentModificationException.
	 */
	public static void tCPlacesArrayRemoveTile(ArrayList<TileLocation> currentPlayerTCPlaces, TileLocation tl) {
		int cnt=0;
		for (TileLocation el : currentPlayerTCPlaces) {
			if(el.row==tl.row && el.column==tl.column) {
				currentPlayerTCPlaces.remove(cnt);
				break;
			}
			cnt++;
		}
	}
	/**
	 * Mirrors a top-left offset into the requested corner: a positive sign keeps progress as the
	 * index, and a negative one counts from the far edge as size - progress - 1. On a 30-column
	 * map, BOTTOM_RIGHT turns colProgress 0 into column 29; indices other than 0 to 3 stay
	 * top-left.
	 */
	public static TileLocation getRotatedTileLocation(Game game, int i,
			int rowProgress, int colProgress) {
		int plusorminus1 = 1; // 1 for +
		int plusorminus2 = 1; // 1 for +
		
		if(i == TERRITORY_TOP_LEFT) {
			plusorminus1 = 1;
			plusorminus2 = 1;
		} else if(i == TERRITORY_BOTTOM_RIGHT) {
			plusorminus1 = -1;
			plusorminus2 = -1;
		} else if(i == TERRITORY_TOP_RIGHT) {
			plusorminus1 = 1;
			plusorminus2 = -1;
		} else if(i == TERRITORY_BOTTOM_LEFT) {
			plusorminus1 = -1;
			plusorminus2 = 1;
		}
		
		int newCol = (colProgress+1)*plusorminus2;
		int newRow = (rowProgress+1)*plusorminus1;
		
		newCol = newCol < 0 ? game.mWorldMap.mapSizeColumns+newCol: newCol-1;
		newRow = newRow < 0 ? game.mWorldMap.mapSizeRows+newRow: newRow-1;
		
		return new TileLocation(newRow, newCol);
	}

	/**
	 * Only CORNER_SURROUNDING is accepted by generateTCNeutrals, and the other two modes throw
	 * RuntimeException there; addFakeTCs pads centres only in this mode.
	 */
	enum ETCGenMode {
		OLD_RANDOM,
		PLAYER_SURROUNDING,

		CORNER_SURROUNDING
	}

	/**
	 * Result of generateTCsGetTCAmounts: the map-wide neutral total and the per-player amount
	 * placed near each player.
	 */
	static class TcAmounts {
		int countNeutralTCs;
		int countNeutralTCByEachPlayer;
	}

}
