/*
 * Tracks which player is on turn and drives the end-of-turn to start-of-turn sequence for a Game
 * and its WorldMap. initTurnHandler binds the game, derives currentPlayer from currentPlayerIndex
 * and chooses currentObservingPlayer, the player whose viewpoint this device shows.
 * playerSaidNextTurn checks for game over and saves, runs the outgoing player's unit hooks, then
 * playerSaidNextTurnCore advances the index through setNextPlayer. After that,
 * startCurrentPlayerTurn refreshes visibility, starts every living unit's turn and launches the AI
 * or the hotseat message. currentPlayer and currentObservingPlayer are shared state, and every
 * setCurrentPlayer call may also move the observer.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.view.View;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.server.ActionLog.Action;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

/**
 * this class aims to handle the turns, from unit turn to player turn.
 */
public class TurnHandler {
	interface ITurnUiConnector {
	}

	/**
	 * Index into game.players that stays in step with currentPlayer; unlike the transient fields
	 * below it survives Java serialization, and initTurnHandler rebuilds the player references
	 * from it.
	 */
	public int currentPlayerIndex = 0;

	public transient Player currentPlayer;
	public transient Player currentObservingPlayer;

	private transient Game game;
	private transient WorldMap mWorldMap;

	/**
	 * Set by setNextPlayer and cleared by the next startCurrentPlayerTurn, so only the first start
	 * after a hand-over has doNotHideGameOverPopUps forced to false.
	 */
	boolean nextStartGameIgnoreLoadedGame = false;

	public TurnHandler(Game game, WorldMap worldMap, Context context) {
		initTurnHandler(game, worldMap, context);
	}

	public void initTurnHandler(Game game, WorldMap worldMap, Context context) {
		this.mWorldMap = worldMap;
		this.game = game;
		// game must be assigned before this call, because setCurrentPlayer reads
		// game.isNetworkGame and may already pick the observer.
		setCurrentPlayer(game.players[currentPlayerIndex]);

		if (!game.isNetworkGame) {
			// In a local game the last HUMAN player in array order wins, replacing anything
			// setCurrentPlayer chose; for example with HUMAN, AI, HUMAN the player at index 2
			// observes.
			for (int i = 0; i < game.players.length; i++) {
				Player player = game.players[i];
				if (player.controller == Defines.EController.HUMAN) {
					currentObservingPlayer = player;
				}
			}
		} else {
			// networkgame
			String loggedPlayerGlobalID = AccountDataHandler.getLoggedPlayerGlobalID();
			for (int i = 0; i < game.players.length; i++) {
				Player player = game.players[i];
				if (Defines.isL())
					Defines.logv("AOS-GameOverCheck",
							"players check (plyer/account):" + player.globalID + " vs "
									+ loggedPlayerGlobalID);
				// In a network game the observer is the player whose globalID matches the logged
				// account.
				if (ZTSPacket.cmpString(player.globalID, loggedPlayerGlobalID)) {
					currentObservingPlayer = player;
				}
			}
		}
		// If no player matched, the player on turn becomes the observer so later code never reads
		// a null observer.
		if (currentObservingPlayer == null) {
			currentObservingPlayer = getCurrentPlayer();
			if (Defines.isL())
				Defines.logv("AOS-GameOverCheck",
						"ERRO HIBA: currrentobserving is the current player!");
		}
	}

	public Player getCurrentPlayer() {
		return currentPlayer;
	}

	public void setCurrentPlayer(Player currentPlayer) {
		this.currentPlayer = currentPlayer;

		// In local games every HUMAN or MULTIPLAYER current player becomes the observer, which
		// passes the viewpoint between seats; in network games only the logged account's player
		// can take it.
		boolean isCurrentPlayerHumanPlayable = false;
		// in a network game only the logged player is playable on this device
		if (game.isNetworkGame) {
			String loggedPayerGlobalID = Game.getLoggedPlayerGlobalID();
			if (ZTSPacket.cmpString(currentPlayer.globalID, loggedPayerGlobalID)) {
				isCurrentPlayerHumanPlayable = true;
				if (Defines.isL())
					Defines.logv("AOS-GameOverCheck",
							"Player is the logged!: " + currentPlayer.name);
			}
		} else {
			isCurrentPlayerHumanPlayable = true;
			if (Defines.isL())
				Defines.logv("AOS-GameOverCheck", "not network game");
		}
		if ((currentPlayer.controller == Defines.EController.HUMAN || currentPlayer.controller == Defines.EController.MULTIPLAYER)
				&& isCurrentPlayerHumanPlayable) {
			currentObservingPlayer = currentPlayer;
			if (Defines.isL())
				Defines.logv("AOS-GameOverCheck",
						"ERRO?: becomes observer:" + currentPlayer.name);
		}
	}

	public void setCurrentPlayerIndex(int newIndex) {
		// should only used in load or when new game started! (nextplayer should
		// be used instead)
		game.turnHandler.currentPlayerIndex = newIndex;
		// Re-derives currentPlayer from the new index, which can also reassign the observer.
		game.turnHandler.setCurrentPlayer(game.players[currentPlayerIndex]);

	}

	/**
	 * Identity comparison: true only when this device's viewpoint player is the one on turn.
	 */
	public boolean isCurrentObservingPlayerPlaying() {
		return currentPlayer == currentObservingPlayer;
	}

	/**
	 * Hotseat games use the player on turn as the viewpoint; other games keep the fixed observer.
	 */
	public Player getCurrentObservingPlayerStealthsSafe() {
		if (game.isHotseatGame()) {
			return getCurrentPlayer();
		} else {
			return currentObservingPlayer;
		}
	}

	/**
	 * Advances with wrap-around, so with three players index 2 becomes 0, then skips players with
	 * status 1 or 2. The loop stops once it is back at the old index or reaches a neutral player,
	 * so it ends even when everyone else is out. For example, from index 0 with players 1 and 2 at
	 * status 2 and player 3 at status 0, it steps 1, 2, 3 and stops.
	 */
	private synchronized Player setNextPlayer() {
		int oldplayer = currentPlayerIndex;
		this.currentPlayerIndex++;
		if (currentPlayerIndex >= game.players.length) {
			this.currentPlayerIndex = 0;
		}
		setCurrentPlayer(game.players[this.currentPlayerIndex]);
		// skip players with status 2 or 1 (out of the game)
		while ((currentPlayer.getStatus() == 2 || currentPlayer
				.getStatus() == 1)
				&& this.currentPlayerIndex != oldplayer && !currentPlayer.isNeutral()) {
			this.currentPlayerIndex += 1;
			if (currentPlayerIndex >= game.players.length) {
				this.currentPlayerIndex = 0;
			}
			if (Defines.isL())
				Defines.logv("unitStartNewTurn", "OUT OF Game player - fetching new players. old: "
						+ currentPlayer.name + "(" + currentPlayer.getStatus() + ") new:"
						+ game.players[this.currentPlayerIndex].name);
			setCurrentPlayer(game.players[this.currentPlayerIndex]);
		}
		nextStartGameIgnoreLoadedGame = true;
		if (Defines.isL())
			Defines.logv("unitStartNewTurn", "old player:" + game.players[oldplayer].name + "("
					+ game.players[oldplayer].getStatus() + ") next player:" + currentPlayer.name
					+ "(" + currentPlayer.getStatus() + ")");
		return currentPlayer;
	}

	/**
	 * 
	 * @param useNgAi
	 *            start the NG AI instead of the normal one
	 * @return true if an AI started to work
	 */
	public boolean startCurrentPlayerTurn(boolean doNotHideGameOverPopUps, boolean useNgAi) {
		// In hotseat games this re-runs setCurrentPlayer on the same player so the observer is
		// moved to this seat.
		if (doNotHideGameOverPopUps
				&& game.isHotseatGame()) {
			setCurrentPlayer(currentPlayer);
		}
		if (currentPlayer.controller == Defines.EController.HUMAN
				|| currentPlayer.controller == Defines.EController.MULTIPLAYER) {
			mWorldMap.mapUiConnector.startStopUserNoNeedsAnimations(Game.EAnimSkip.ANIM);
		}
		// A finished game returns false here, before any visibility or unit state changes.
		if (game.status == Game.EGameStatus.GAME_OVER) {
			return false;
		}

		if (this.nextStartGameIgnoreLoadedGame) {
			doNotHideGameOverPopUps = false;
			this.nextStartGameIgnoreLoadedGame = false;
		}
		// Hotseat games rebuild the player's own visibility; other games refresh it through the UI
		// connector.
		if (game.isHotseatGame()) {
			if (Defines.isL())
				Defines.logv("unitStartNewTurn", "Hotset refresh:" + currentPlayer.name);
			currentPlayer.refreshVisibility(true, true, true);
		} else {
			mWorldMap.mapUiConnector.refreshVisibility(currentPlayer);
		}
		currentPlayer.startNewTurn(doNotHideGameOverPopUps);
		currentPlayer.removePlayerLevelCaches();
		if (Defines.isL())
			Defines.logv("unitStartNewTurn", "all units for player:"
					+ currentPlayer.name);

		// Passes true so that only the first living unit is started with the isSrpg flag.
		startCurrentPlayerTurnCore(doNotHideGameOverPopUps, true);

		boolean aiStarted = false;

		// The two branches differ only in which AI entry point they call; neutral players are
		// driven by the AI too, and only these cases return true.
		if (useNgAi) {
			if (currentPlayer.isAiControlled() || currentPlayer.isNeutral()) {
				mWorldMap.mapUiConnector.startAiForCurrentPlayerNG();
				aiStarted = true;
			} else if (currentPlayer.controller == Defines.EController.HUMAN
					&& game.isHotseatGame()) {
				mWorldMap.mapUiConnector.showMsgHotseatPlayer(currentPlayer);
			}
		}
		else {
			if (currentPlayer.isAiControlled() || currentPlayer.isNeutral()) {
				mWorldMap.mapUiConnector.startAiForCurrentPlayer();

				aiStarted = true;
			} else if (currentPlayer.controller == Defines.EController.HUMAN
					&& game.isHotseatGame()) {
				mWorldMap.mapUiConnector.showMsgHotseatPlayer(currentPlayer);

			}
		}

		showQuestionIfMultiplayerMapGotDeserted();

		return aiStarted;
	}

	/**
	 * Runs only in live network games. It looks for a formerly human player now under AI control
	 * while no other human and no originally AI enemy of the observer is still playing. For
	 * example, in a two-seat game whose opponent was switched to AI, needToCheck is true and both
	 * other flags stay false, so the question is shown if the local player is still playing.
	 */
	private void showQuestionIfMultiplayerMapGotDeserted() {

		if (!game.isNetworkGame) {
			return;
		}

		if (game.status == Game.EGameStatus.GAME_OVER || game.status == Game.EGameStatus.WAIT_JOINER) {
			return;
		}

		boolean needToCheck = false;
		boolean foundSomeoneToYouCanStillPlayWith = false;
		boolean foundAnotherPlayerToKill = false;

		final Player myHumanPlayer = currentObservingPlayer;
		for (Player player : game.players) {
			if (!player.isNeutral() && player.isPlaying() && player.isAiControlledButWasHumanBefore()) {
				needToCheck=true;
			}
			if (!player.isNeutral() && player.isPlaying() && !player.isAiControlledButWasHumanBefore() && player.isAiControlled()
					&& !player.isAlly(myHumanPlayer)) {
				// an originally computer controlled enemy is still playing
				foundSomeoneToYouCanStillPlayWith = true;
			}
			if (!player.isNeutral() && player.isPlaying() && player.isHumanControlled() && myHumanPlayer != player) {
				// another human player is still playing
				foundAnotherPlayerToKill = true;
			}

		}
		
		if (needToCheck && !foundAnotherPlayerToKill && !foundSomeoneToYouCanStillPlayWith && myHumanPlayer.isPlaying()) {
			mWorldMap.mapUiConnector.showMessageExStr(
					Tools.tx("ZTS_Confirmation"),
					Tools.tx("multiplayer_player_check_q"),
					Tools.tx("multiplayer_player_check_q_butt"), 
					Tools.tx("multiplayer_player_check_q_butt_cancel"), 
					new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// On confirm, each formerly human AI player other than the local one gets
					// status 2, which setNextPlayer skips. gameOverCheck then runs with the last
					// one marked.
					Player player=null;
					for (Player player2 : game.players) {
						if (!player2.isNeutral() && player2.isPlaying() && player2.isAiControlledButWasHumanBefore() && player2!=myHumanPlayer) {
							player2.setStatus(2);
							player=player2;
						}
					}
					if(player!=null) {
						mWorldMap.mapUiConnector.showMessage("", "Game Over checking starts",true);
						game.gameOverCheck(player,null);
					}else {
						mWorldMap.mapUiConnector.showMessage("", "No player found to kick",true);
					}
				}
				

			}, 
					null);
		
		}
		
	}

	/**
	 * Runs the AI difficulty tasks and then each living unit's unitStartNewTurn. When
	 * isNoWinOnEnemyDeath is set, the returned focus unit is the last unit still alive after its
	 * start; otherwise it is null.
	 */
	public Unit startCurrentPlayerTurnCore(boolean doNotHideGameOverPopUps, boolean isSrpg) {
		AiDifficultyManager.startCurrentPlayerExecuteAITasks(game, currentPlayer, doNotHideGameOverPopUps);
		Unit rpgFocusUnit = null;
		for (Unit unit : mWorldMap.getAllPlayerUnits(currentPlayer, WorldMap.LIST_ALL)) {
			if (unit != null && unit.isAlive()) {
				unit.unitStartNewTurn(doNotHideGameOverPopUps, isSrpg, mWorldMap);
				if (game.isNoWinOnEnemyDeath && unit != null && unit.isAlive()) {
					rpgFocusUnit = unit;
				}
				// only the first living unit gets the flag
				isSrpg = false;
			}
		}
		// The turn-started event fires on a fresh start, or when the player reports
		// getPlayerIsInTurn() == 1. The START_TURN action below is logged on every call.
		if (!doNotHideGameOverPopUps || currentPlayer.getPlayerIsInTurn() == 1) {
			EventHandler.eventPlayerTurnStarted(game, currentPlayer);
		}
		ActionListManager.addAction(game, Action.EActionTypes.START_TURN);

		return rpgFocusUnit;
	}

	/**
	 * Hands the player's possessions to an ally and converts the player to AI, then ends the turn
	 * as a human turn with the game-over check enabled.
	 */
	public void kickCurrentPlayer() {
		currentPlayer.migratePlayerPosessionsToAnAlly();
		currentPlayer.migratePlayerToAI();
		playerSaidNextTurn(ZTSApplication.getContext(), true, false);
	}

	public void playerSaidNextTurn(Context context, boolean isHuman, boolean ignoreGameOver) {
		if (Defines.isL())
			Defines.logv("playerSaidNextTurn", "start ishuman:" + isHuman + " isa game over:"
					+ (game.status == Game.EGameStatus.GAME_OVER));
		// If the game is already over, or gameOverCheck reports it over unless ignoreGameOver is
		// set, the game is saved or sent and the turn is not advanced.
		if (game.status == Game.EGameStatus.GAME_OVER || (!ignoreGameOver && game.gameOverCheck(currentPlayer, null))) {
			if (Defines.isL())
				Defines.logv("playerSaidNextTurn", "start ishuman:" + isHuman + " isa game over:"
						+ (game.status == Game.EGameStatus.GAME_OVER));
			if (game.isNetworkGame) {
				game.saveAndSendGame(true);
			} else {
				LocalSaveManager.saveGameSyncedWithOptions(mWorldMap.context, LocalSaveManager.ESaveGameOptions.SAVE,
						LocalSaveManager.ESaveGameOptions.SYNC_STATUS, game, game.globalGameID, true, 0);
			}
			return;
		} else {
			// Order matters here: the outgoing player's turn ends and its units get their
			// pre-next-turn hooks before the core call switches currentPlayer.
			currentPlayer.playerTurnEnds();
			if (Defines.isL())
				Defines.logv("playerSaidNextTurn", "showing AI playing");
			mWorldMap.mapUiConnector.showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions.NORMAL);
			if (isHuman) {
				LocalSaveManager.saveGameSyncedWithOptions(context, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
			}

			callUnitsPreNextTurn();
			playerSaidNextTurnCore();

			if (Defines.isL())
				Defines.logv("playerSaidNextTurn", "setnextplayer ready "
						+ currentPlayer.name);

			// From here on currentPlayer is the incoming player.
			boolean isNetHumanControlledTurn = game.isNetworkGame
					&& (currentPlayer.controller == Defines.EController.HUMAN || currentPlayer.controller == Defines.EController.MULTIPLAYER);

			boolean isHumanTheObserver = isLoggedPlayerPlaying();

			// Another account's human turn: the game is sent and this device switches to
			// read-only, without starting the turn locally.
			if (isNetHumanControlledTurn && !isHumanTheObserver) {
				if (Defines.isL())
					Defines.logv("playerSaidNextTurn", "START isNetHumanControlledTurn && !isHumanTheObserver");
				game.saveAndSendGame(!Defines.IS_ACTION_ONLINE_SAVE_AND_POLL_ON);
				mWorldMap.mapUiConnector.setReadonlyEmulateOtherPalyer();
			} else if (isNetHumanControlledTurn && isHumanTheObserver) {
				game.saveAndSendGame(false);
				mWorldMap.mapUiConnector.refreshAllUnitsPositionAndVisibility();

				if (!startCurrentPlayerTurn(false, false)) {
					mWorldMap.mapUiConnector.showAiIsNotPlaying();
				}

				if (Defines.isL())
					Defines.logv("playerSaidNextTurn", "isNetHumanControlledTurn && isHumanTheObserver");
			} else {
				// Local and AI turns start at once; the "not playing" indicator is hidden only
				// when no AI started.
				if (isHumanTheObserver) {
					mWorldMap.mapUiConnector.refreshAllUnitsPositionAndVisibility();
				}

				if (!startCurrentPlayerTurn(false, false)) {
					mWorldMap.mapUiConnector.showAiIsNotPlaying();
				}
				if (Defines.isL())
					Defines.logv("playerSaidNextTurn", "else branch");
			}

			// With action saving on, the indicator is hidden only for a non-AI player who is also
			// the logged player.
			if (Defines.IS_ACTION_SAVE_ON) {
				if (!currentPlayer.isAiControlled() && isHumanTheObserver) {
					mWorldMap.mapUiConnector.showAiIsNotPlaying();
				}
			} else {
				if (!currentPlayer.isAiControlled()) {
					mWorldMap.mapUiConnector.showAiIsNotPlaying();
				}
			}
			playerSaidNextTurnRPGReHighlight(isHumanTheObserver);

			if (Defines.isL())
				Defines.logv("playerSaidNextTurn", "end");
		}
	}

	private void playerSaidNextTurnRPGReHighlight(boolean isHumanTheObserver) {
		// selects the first unit of the human player that can still move
		if (game.isNoWinOnEnemyDeath && currentPlayer.isHumanControlled() && isHumanTheObserver) {
			// The search stops at the first unit with movement left. Nothing is selected if no
			// unit can move or if the chosen unit is dead.
			Unit focusUnit = null;
			for (Unit unit : game.mWorldMap.getAllPlayerUnits(currentPlayer, WorldMap.LIST_UNITS)) {
				int left = unit.getRemainingMovement();
				if (left > 0) {
					if (unit.isCarriedCurrently()) {
						// the last carrier that can move gets selected
						for (Unit unit2 : unit.getCarriers()) {
							if (unit2 != unit && unit2.canMove()) {
								unit = unit2;
							}
						}
					}
					focusUnit = unit;
					break;
				}
			}

			if (focusUnit != null && focusUnit.isAlive()) {
				focusUnit.map.mapUiConnector.setUnitSelected(focusUnit);
			}
		}
	}

	public boolean isLoggedPlayerPlaying() {
		// Identity comparison with the logged player that game.getLoggedPlayer returns for the
		// application context.
		return currentPlayer == game.getLoggedPlayer(ZTSApplication.getContext());
	}

	public void playerSaidNextTurnCore() {

		// callUnitsNextTurn runs before setNextPlayer, so it still processes the outgoing player's
		// units; swapping the two would update the wrong player.
		ActionListManager.addAction(game, Action.EActionTypes.END_TURN);
		callUnitsNextTurn();
		game.turnGlobalCounterIncrement();
		this.setNextPlayer();
	}

	public void callUnitsPreNextTurn() {
		// Visits the current player's units in WAYPOINT_ORIENTED order.
		for (Unit unit : mWorldMap.getAllPlayerUnits(currentPlayer, WorldMap.LIST_ALL, WorldMap.EUnitListOrderBy.WAYPOINT_ORIENTED)) {
			unit.unitPreNextTurn();
		}
		
	}
	public void callUnitsNextTurn() {
		// Scans the whole tile grid and passes false, so units flagged NO_PLAYER_CONTROLLED still
		// get unitNextTurn.
		for (int x = 0; x < mWorldMap.getTileUnits().length; x++) {
			for (int y = 0; y < mWorldMap.getTileUnits()[x].length; y++) {

				Unit unit = mWorldMap.getTileUnits()[x][y];
				if (unit != null && isUnitTurn(unit, false)) {
					// units without ui reference are removed from the map
					if (unit.uiReference == null) {
						mWorldMap.getTileUnits()[x][y] = null;
					} else {
						unit.unitNextTurn();
					}
				}
			}
		}
	}

	public boolean isUnitTurn(Unit unit) {
		return isUnitTurn(unit, true);
	}

	/**
	 * A unit is on turn only if owned by currentPlayer; with checkNoPlayerControlled set,
	 * NO_PLAYER_CONTROLLED units are never on turn.
	 */
	public boolean isUnitTurn(Unit unit, boolean checkNoPlayerControlled) {
		boolean ret = false;
		if (checkNoPlayerControlled
				&& unit.hasSpecUnitAction(Unit.ESpecUnitAction.NO_PLAYER_CONTROLLED)) {
			return false;
		}
		if (unit.getPlayer() == currentPlayer) {
			ret = true;
		}
		return ret;
	}
}
