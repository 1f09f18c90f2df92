/*
 * Provides static hooks that game code calls when something happens in a match or on the account,
 * and passes each event on to the systems that react to it. Most hooks send numeric condition
 * codes to TriggerManager so that map triggers tied to that kind of condition are evaluated again.
 * Several hooks also raise achievement counters on the player or on the account data, update
 * per-map XP data, add score, or tell the map UI to refresh its labels. The two hooks that call
 * Game.gameOverCheck do so last, after scores and counters are updated. The only state written
 * here is the next-turn timestamp on AccountDataHandler.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.tellevan.strategylibrary.achievements.AchievementHandler;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.unit.EffectManager;

public class EventHandler {

	/**
	 * eventGameLoaded repeats these five codes after its own 120, so the triggers checked on
	 * movement are also evaluated once when a game loads; fromHex and toHex are not passed on.
	 */
	public static void eventUnitMoved(Game game, Unit unit, int fromHex, int toHex) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 100);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 112);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 121);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 122);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 102);
	}
	
	public static void eventUnitSelected(Game game,Unit justSelected){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 119);
	}
	
	public static void eventGameLoaded(Game game){
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 120);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 100);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 112);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 121);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 122);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 102);
	}

	public static void eventPlayerVisibilityRefreshed(Game game, Player player, boolean currentPlayerCalledRefresh) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 114);
	}
	
	public static void eventPlayerProductionChanged(Game game, Player player, int sourceHexId) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 116);
	}
	
	/**
	 * Status 2 marks the player as lost in the XP map data and status 1 clears that mark; any
	 * other status leaves it unchanged, but the trigger code is sent in every case.
	 */
	public static void eventPlayerStatusChanged(Game game, Player player,int newStatus) {
		if (newStatus == 2){
			player.getXpPlayerMapData().setIsLose(true);
		}else if (newStatus == 1)
			player.getXpPlayerMapData().setIsLose(false);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 117);
	}

	public static void eventMultipleAutoTechsInvented(Game game, Player player) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 115);
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
	}

	/**
	 * Besides the three trigger codes, each turn start adds one to the player's turn-count
	 * achievement counter before the labels refresh.
	 */
	public static void eventPlayerTurnStarted(Game game, Player player) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 110);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 111);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 115);
		player.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.PLAY_AMOUNT_NUMBER_OF_TURNS, 1);
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
	}
	
	/**
	 * Only runs the killer's ON_KILL_ENEMY effects; when killerUnit is null nothing happens here.
	 */
	public static void eventUnitDestroyedByUnit(Game game,Player player,int typeofdestroyedunit,Unit killerUnit,Player killerPlayer) {
		if (killerUnit!=null)
			EffectManager.runEffectAffectsOnTrigger(killerUnit,Const.EEffectTriggers.ON_KILL_ENEMY, 0);
	}
	/**
	 * Score and kill achievements go to the killer only when one is known, and the game-over check
	 * for the player who lost the unit runs last, after all counters and XP data are updated.
	 */
	public static void eventUnitDestroyed(Game game,Player player,int typeofdestroyedunit,Player killerPlayer){
		Log.e("EVENT", "Unit destroyed called:"+typeofdestroyedunit);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 106);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 112);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 121);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 122);
		if (killerPlayer != null){
			killerPlayer.addScoreKillOrConvert(UnitSamples.getSample(typeofdestroyedunit));
			killerPlayer.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.KILL_ANY_OF_WHATS_AMOUNT_TIMES, typeofdestroyedunit, null);
			killerPlayer.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.KILL_ALL_OF_WHATS, typeofdestroyedunit, null);
		}
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
		if (killerPlayer != null){
			killerPlayer.getXpPlayerMapData().unitDestroyed(typeofdestroyedunit);
		}
		game.gameOverCheck(player, null); // local gameover if it's needed
	}
	public static void eventUnitTransformedToNewId(Game game, Unit unit) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 106);
	}
	

	/**
	 * Both counters receive the produced type together with the producer's type, so an achievement
	 * can depend on what made the unit; both units must be non-null because their type fields are
	 * read.
	 */
	public static void eventUnitOrTechProduced(Game game,Player player,Unit unitInProduce,Unit unitWhichProduces) {
		player.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.PRODUCE_ANY_OF_WHATS_AMOUNT_TIMES, unitInProduce.type, unitWhichProduces.type);
		player.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.PRODUCE_ALL_WHATS, unitInProduce.type, unitWhichProduces.type);
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
		player.getXpPlayerMapData().thingProduced(unitInProduce.type);
	}

	/** Called when unit changes the owner
	 * @param player - old player of the unit 
	 * @param unit - unit whose owner was changed - current unit
	 * @param otherUnit - if captured in combat, than this is it - else null */
	public static void eventUnitChangedOwner(Game game, Player player, Unit unit,Unit otherUnit) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 109);
		// Conversion achievements count only for units that cannot be occupied and were taken in
		// combat (otherUnit non-null), and they are credited to the new owner returned by
		// unit.getPlayer().
		if (!unit.isOccupiable())
			if (otherUnit!=null){
				Integer otherType = null;
				if (otherUnit!=null) otherType = otherUnit.type;
				unit.getPlayer().getCounterValues().eventOccurs(AchievementHandler.EAchievementType.CONVERT_ANY_OF_WHATS_AMOUNT_TIMES, unit.type, otherType);
				unit.getPlayer().getCounterValues().eventOccurs(AchievementHandler.EAchievementType.CONVERT_ALL_OF_WHATS, unit.type, otherType);
			}
		// The first else pairs with the neutral check and the second with the outer test: a town
		// center or an occupiable factory scores as an occupation, neutral or enemy depending on
		// the old owner, while any other unit scores as a kill or conversion for the new owner.
		if (unit.isTC()||(unit.isOccupiable()&&unit.isFactory()))
			if (player.isNeutral()) unit.getPlayer().addScoreOccupyNeutral(unit);else unit.getPlayer().addScoreOccupyEnemy(unit);
		else unit.getPlayer().addScoreKillOrConvert(unit);
		game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
		game.gameOverCheck(player, null);
		
		
	}

	public static void eventUnitHpChanged(Game game, Unit unit) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 113);
	}

	public static void eventUnitRemainActionChanged(Game game, Unit unit) {
		// Sends code 108 only on the change to having no remaining action; a unit regaining its
		// action sends nothing.
		if (!unit.isRemainingAction()) // changed from remain action to not remain action
			TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 108);
	}
	public static void eventUnitRemainMovementChanged(Game game, Unit unit) {
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 107);
	}

	/**
	 * Counts one chat use per post; the alliance and whisper flags do not change the count.
	 */
	public static void eventChatPosted(Game game, Player player,boolean isAlliance,boolean isWhisper) {
		player.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.CHAT_USED_AMOUNT_TIMES, 1);
	}
	public static void eventUpgradeEffectUsedOutGame(AccountDataHandler accountDataHandler){
		eventUpgradeEffectUsed(accountDataHandler, false, null, null);
	}
	/**
	 * In a match the use is counted on the player, keyed by the upgrade sample id with null mapped
	 * to 0, and nothing is counted when player is null. Outside a match one use is added to the
	 * account, and in that branch the ternary always yields the out-of-game type.
	 */
	public static void eventUpgradeEffectUsed(AccountDataHandler accountDataHandler, boolean inGame,Player player,Integer upgradeSampleToUse) {
		AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
		if (inGame){
			if (player!=null){
				if (upgradeSampleToUse==null)upgradeSampleToUse=0;
				player.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.UPGRADE_EFFECT_USED_AMOUNT_TIMES_IN_GAME, upgradeSampleToUse,null);
			}
		}
		if (!inGame){
			accountData.getCounterValues().eventOccurs(accountData, inGame?AchievementHandler.EAchievementType.UPGRADE_EFFECT_USED_AMOUNT_TIMES_IN_GAME:AchievementHandler.EAchievementType.UPGRADE_EFFECT_USED_AMOUNT_TIMES_OUT_GAME, 1);
		}
	}
	/**
	 * Purchases made inside a match are not counted; outside a match one purchase is added to the
	 * purchase counter and gemsUsed to the gem-cost counter, e.g. a 30-gem upgrade adds 1 and 30.
	 */
	public static void eventBuyUpgrade(AccountDataHandler accountDataHandler,int gemsUsed,boolean inMatch) {
		if (!inMatch){
			AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
			accountData.getCounterValues().eventOccurs(accountData, AchievementHandler.EAchievementType.BUY_AMOUNT_OF_UPGRADE, 1);
			accountData.getCounterValues().eventOccurs(accountData, AchievementHandler.EAchievementType.BUY_AMOUNT_GEMCOST_OF_UPGRADE, gemsUsed);
		}
	}
	/**
	 * Adds the donated amount directly to the account's gem counter.
	 */
	public static void eventGemGetDonate(AccountDataHandler.AccountData accountData,int amount) {
		accountData.getCounterValues().eventOccurs(accountData, AchievementHandler.EAchievementType.GET_AMOUNT_GEMS_BY_DONATE, amount);
	}

	/** Called when unit is added (first time on map)
	 * @param unitAdded - the unit placed on the map
	 * @param unitNull - unused */
	public static void eventUnitAdded(Game game, Player player, Unit unitAdded, Unit unitNull) {
		
		// Labels refresh only for units placed under construction, while the three trigger codes
		// are sent for every added unit.
		if (unitAdded.isUnderConstruction){
			game.mWorldMap.mapUiConnector.labelRelevantStateChanged();
		}
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 112);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 121);
		TriggerManager.conditionMayChangeRunAppropriateTriggers(game, 122);
	}
	
	/**
	 * Order matters: the IN_ONE_TURN scope is closed before the current player's counters are
	 * merged into the account, and the account is saved only when merge reports a change; the
	 * press time is recorded afterwards in every case.
	 */
	public static void eventPlayerPressesNextTurn(AccountDataHandler accountDataHandler,Game game) {
		game.turnHandler.currentPlayer.getXpPlayerMapData().playerTakesTurnNow();
		
		game.turnHandler.currentPlayer.getCounterValues().scopeEnded(AchievementHandler.EAchievementScope.IN_ONE_TURN);
		AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
		
		if (AchievementHandler.merge(accountData,accountData.getCounterValues(),game.turnHandler.currentPlayer.getCounterValues(),accountData.getAchievements()))
			accountDataHandler.saveAccountData();
		
		AccountDataHandler.lastNextTurnPressTSms = System.currentTimeMillis();
	}
	
	public static void gameFinished(EMapClass emapclass,boolean won,int rounds,int score,AccountDataHandler accountDataHandler)
	{
		AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
		
		// RND and MULTI raise their own win counters, while CAMP and any other class count as a
		// campaign win.
		if (emapclass == EMapClass.RND)
			accountData.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.WON_RANDOM_MAP, 1);
		else if (emapclass == EMapClass.MULTI)
			accountData.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.WON_MULTIPLAYER_MAP, 1);
		else
			accountData.getCounterValues().eventOccurs(AchievementHandler.EAchievementType.WON_CAMPAINGN_MAP, 1);
	}
	
	/**
	 * Map kinds that gameFinished uses to pick which win counter to raise.
	 */
	public enum EMapClass{
		CAMP,RND,MULTI
	}
	public static void eventBuyCosmetic(AccountDataHandler accountDataHandler,int cosmeticId){
		
	}
}
