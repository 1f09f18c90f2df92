package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * The player and map fields are transient, so they are not serialized and must be set again before
 * methods that use them run.
 */
public class Unit extends Buildable implements Serializable {
	private transient Player player;

	/**
	 * primarily for the purpose of skinning
	 */
	public int cosmeticID = 0;

	public float dodgeRanged = 0;
	public float dodgeClose = 0;


	public transient WorldMap map;

	public boolean isFactory = false;

	/**	0	 - 0 %
	 * 	1.00 - 100 % */
	public float convertPossibility = 0;
	/**	0 - 0 %
	 * 	1.00 = 100 % */
	public float convertResistance = 0;

	/**
	 * All three flags false means the unit can be produced.
	 */
	public static class CheckResultProducability {
		public boolean isLegendaryOrUniqueProblem;
		public boolean isMaxPopReached;
		public boolean isFactoryLimitsReached;

		public boolean isAllOk() {
			return !isLegendaryOrUniqueProblem && !isFactoryLimitsReached && !isMaxPopReached;
		}
	}

	public ESpecUnitAction[] specUnitActions = null;

	public enum EOvr {RND_PROD, TOP_UPGRADE, ALL}

	public float power;

	public volatile ParamToBuild currentlyBuilding = null;

	public boolean isCarriedButRevealed = false;

	public boolean isUnderConstruction = false;
	public float hp = 0;

	/**
	 * The first list is cloned, so later changes to the caller's array do not affect this unit. A
	 * null pList throws on the first call.
	 */
	public void addSpecUnitActions(ESpecUnitAction[] pList) {
		if (specUnitActions == null)
			specUnitActions = pList.clone();
		else
			specUnitActions = ZTSPacket.arrayJoin(ESpecUnitAction.class, specUnitActions, pList);
	}

	public static boolean isValidTargetNullSafe(Unit pUnit, int slotId) {
		if (pUnit == null) return false;
		return pUnit.isValidTarget(slotId);
	}

	public static String logMeSafe(int pType) {
		Unit lUnit = UnitSamples.getSample(pType);
		return logMeSafe(lUnit);
	}

	public static String logMeSafe(Unit pUnit) {
		return pUnit != null ? pUnit.logMe() : "(no unit to log)";
	}

	public static String logUnitList(ArrayList<Integer> lNeedCorrectList) {
		String lOut = "";
		for (int lNeedCorrect : lNeedCorrectList)
			lOut += UnitSamples.getSample(lNeedCorrect).name();
		return lOut;
	}

	/**
	 * A null or empty ancestor requirement list means no shop item is needed.
	 */
	public static boolean needShopItemToBuild(int pI) {
	ArrayList<Integer> lNeedCorrect = getAncestorShopRequirementToCheck(pI);
	return lNeedCorrect != null && lNeedCorrect.size() > 0;
	}

	/**
	 * Adds the produced unit (possibly replaced by a production override) to the game;
	 * if there is a producer, the new unit is marked as carried but revealed.
	 */
	public static Unit produceNewUnit(
			WorldMap pMap, Player player, Unit pProducer, WorldMap.TileLocation movePos,
			Unit pUnitProto, UnitRelations.ERndProdScope pProdScope, double pRnd
	) {
		int lSelectedUnit = Unit.getProductionOverride(pUnitProto, pRnd, player, pProdScope, EOvr.RND_PROD);
		Unit lNewUnit = pMap.mapUiConnector.addUnitToGameCall(lSelectedUnit, player, pProducer, movePos);
		if (pProducer != null)
			lNewUnit.isCarriedButRevealed = true;
		return lNewUnit;
	}

	public static int translateUnit(String pName) {
		return FileHandling.translateUnitTypeNameToId(pName);
	}

	/**
	 * Spends PROD_SPEEDUP consumables until production needs no more turns or none can be
	 * consumed. Bundles of 3 or 2 are tried only while nextTurnsPressed is below costTurn minus
	 * twice the per-turn rate; otherwise one at a time. Example: costTurn 10 and rate 2 give a
	 * threshold of 6, so with nextTurnsPressed 5 a bundle of 3 is tried first.
	 */
	private void unitStartNewTurnFactoryMoneyCourier() {
		int lProductionTurns = currentlyBuilding.paramToBuildClassInfoGrabber.costTurn;
		// Nothing is consumed while the factory is itself producing a speed-up unit.
		boolean lAllowed = !isProducingProdSpeedupUnit();
		while (lAllowed && productionNeedsMoreTurns()) {
			if (currentlyBuilding.nextTurnsPressed < (lProductionTurns - getFactoryProductionRatePerTurn() * 2) &&
					consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 3))
				decreaseTurnsLeftOnBuild(3);
			else if (currentlyBuilding.nextTurnsPressed < (lProductionTurns - getFactoryProductionRatePerTurn() * 2) &&
					consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 2))
				decreaseTurnsLeftOnBuild(2);
			else if (consumeConsumableUnit(ESpecUnitAction.PROD_SPEEDUP, 1))
				decreaseTurnsLeftOnBuild(1);
			else
				break;
		}
	}

	/**
	 * A plain technology is added to the player, and an age technology is also announced to all
	 * players. A level-up technology upgrades this factory only when its type equals the revoked
	 * type of the first upgrade.
	 */
	private void unitStartNewTurnFactoryProdTech(Unit pProducedUnit) {
		boolean lWasActionSuccess;
		if (!pProducedUnit.isLevelUpTechnology()) {
			lWasActionSuccess = getPlayer().addTech(pProducedUnit.type);
			if (lWasActionSuccess && pProducedUnit.isAgeTechnology()) {
				String lOut = GameMessages.getReplaceStrForUnitType(pProducedUnit);
				map.game.getGameMessages().new MessageLogItem(
						map.game, GameMessages.EMessageTargetType.ALL_PLAYERS,
						null, null, -109, new String[]{getPlayer().name, lOut});
				if (map.turnHandler.currentObservingPlayer != getPlayer())
					map.mapUiConnector.notifyAgeReached(pProducedUnit, getPlayer());
			}
		}
		else if (pProducedUnit.isLevelUpTechnology()) {
			UnitUpgradeDef lUpgrade = UnitSamples.getSample(pProducedUnit.type).getUpgradeFirst();
			if (type == lUpgrade.revokedUnitType) {
				upgradeUnit(lUpgrade);
				lWasActionSuccess = true;
			}
			else
				lWasActionSuccess = false;
		}
		else
			lWasActionSuccess = false;
		// The queue advances whether or not the tech succeeded, and production is cancelled if
		// nothing follows.
		if (!currentlyBuildingNext())
			currentlyBuildingCancel(false);
		if (lWasActionSuccess && map.turnHandler.currentObservingPlayer == getPlayer())
			map.mapUiConnector.notifyNewTech(pProducedUnit.type, false, this);
		EventHandler.eventUnitOrTechProduced(map.mapUiConnector.getGame(), getPlayer(), pProducedUnit, this);
	}

	/**
	 * Blocking checks are ordered pop limit, factory limit, then legendary or unique. When
	 * blocked, the queue is not advanced, so production is retried next turn.
	 */
	private void unitStartNewTurnFactoryProdUnit(boolean pNotifyPopLimit) {
		Unit lProtoType = UnitSamples.getSample(currentlyBuilding.getCreateUnitType());
		CheckResultProducability lCheck = Unit.checkProducability(getPlayer(), lProtoType);
		if (lCheck.isMaxPopReached) {
			if (pNotifyPopLimit) {
				int lDifference = getPlayer().getPopOverPopLimit() * -1;
				map.mapUiConnector.notifyPopLimitReached(this, lDifference);
			}
		}
		else if (lCheck.isFactoryLimitsReached)
			map.mapUiConnector.notifyUserAndCenterView(
					getSafeLocation(),
					Tools.getTextFromStringID("ZTS_Confirmation"),
					Tools.getTextFromStringID("dialog_buildables_warn_cannot_build_factory"));
		else if (lCheck.isLegendaryOrUniqueProblem)
			map.mapUiConnector.notifyUniqueOrLegendaryStoppedProduction(this, lProtoType);
		else {
			Unit lNewUnit = produceNewUnit(map, currentlyBuilding.unitBuilder.getPlayer(), currentlyBuilding.unitBuilder, null,
					lProtoType, UnitRelations.ERndProdScope.PRODUCTION, nextRandomGet());
			EventHandler.eventUnitOrTechProduced(getGame(), lNewUnit.getPlayer(), lNewUnit, currentlyBuilding.unitBuilder);
			boolean lShouldCancelProduction;
			// After a factory is produced, the queue moves on if the owner may not build another
			// of that type.
			if (isFactory(lNewUnit.type))
				lShouldCancelProduction =
						!currentlyBuilding.unitBuilder.player.canBuildThisFactory(lNewUnit.type);
			else
				lShouldCancelProduction = false;
			if (lCheck.isLegendaryOrUniqueProblem || lShouldCancelProduction) {
				if (!currentlyBuildingNext())
					currentlyBuildingCancel(false);
			}
			else {
				currentlyBuildingNext();
				// The turn counter restarts for the next queued item.
				currentlyBuilding.nextTurnsPressed = 0;
			}
		}
	}

	/**
	 * Runs only once per turn, on enabled, finished factories that are producing, and not after a
	 * technology was already produced this turn.
	 */
	private void unitStartNewTurnFactoryProduction(boolean pAlreadyProducedTechnology, boolean pNotifyPopLimit) {
		if (!pAlreadyProducedTechnology && !isDisabled() && !isUnderConstruction &&
				isFactory() && isProducingCurrently()) {
			// Speed-ups are consumed before the on-hold check, so they also apply to held
			// production.
			unitStartNewTurnFactoryMoneyCourier();
			if (!currentlyBuilding.isOnHold()) {
				boolean lProductionNeedsMoreTurns = productionNeedsMoreTurns();
				// The turn that removes the last remaining turn does not produce. Completion
				// happens on a later turn that finds no turns left.
				if (lProductionNeedsMoreTurns)
					this.decreaseTurnsLeftOnBuild();
				else {
					Unit lProdUnit = UnitSamples.getSample(currentlyBuilding.getCreateUnitType());
					if (lProdUnit.isTechnology)
						unitStartNewTurnFactoryProdTech(lProdUnit);
					else
						unitStartNewTurnFactoryProdUnit(pNotifyPopLimit);
				}
			}
		}
	}

	public void SetSkinUnsafe(int pColorID) {
		cosmeticID = pColorID;
		map.mapUiConnector.refreshUnitUiSkin(this);
	}

	/** Heal a fellow source unit.
	 * @param pR - the healing unit
	 */
	public void actionHeal(Unit pR) {
		// Without a remaining action nothing happens. A slot -1 weapon effect replaces the plain
		// heal, and one action is consumed either way.
		if (!pR.hasRemainingAction())
			return;
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "HEAL has effect?");
		if (EffectManager.hasWeaponEffect(pR, -1)) {
			if (Defines.isL())
				Defines.logv("applyEffectsByThisSlot", "HEAL has effect!");
			EffectManager.applyEffectsByThisSlot(this, -1, pR, true);
		}
		else
			applyHeal(pR, false);

		pR.remainingActionConsume(false);
	}

	/** @param pR - the mending unit */
	public void actionMend(Unit pR) {
		if (!pR.hasRemainingAction())
			return;
		applyMend(pR);
		pR.remainingActionConsume(false);
	}

	/**	@param pR - the occupying unit, its player becomes the new owner */
	public void actionOccupy(Unit pR) {
		Player lNewOwner = pR.getPlayer();
		// Stealing and the owner change happen only for a different owner, but the UI is refreshed
		// in every case.
		if (getPlayer() != lNewOwner) {
			// The old owner is captured before applySteal, so the event receives the previous
			// owner.
			Player lOldOwner = getPlayer();
			applySteal(pR, false, null);
			actionOccupyInner(pR, lNewOwner, lOldOwner);

		}
		map.mapUiConnector.showUiUnit(this);
	}

	public void actionOccupyInner(Unit pFromCall, Player pNewOwner, Player pOldOwner) {
		setPlayer(pNewOwner);
		// A captured unit loses its production queue.
		currentlyBuildingCancel(false);

		EventHandler.eventUnitChangedOwner(map.game, pOldOwner, this, pFromCall);
	}

	/** @return false if the caster had no action left or the spell failed
	 * @param pCaster - the caster
	 * @param pForcedResult - if not null, it decides the result instead of the chance check
	 */
	public boolean actionSpellCast(Unit pCaster, Boolean pForcedResult) {
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "spellcast?");

		float lProbability = pCaster.convertPossibility;
		// Resistance scales the chance down. Example: possibility 0.8 with resistance 0.25 gives
		// 0.6.
		float lWeaponLessProb = lProbability - (this.convertResistance*lProbability);
		Const.EeffectRemovesEnchants lRemovesBuff = Const.EeffectRemovesEnchants.NONE;
		Const.EffectDef lRemainingActionConsumeDef = null;
		boolean lWeaponWasUsed = false;
		// A slot -3 spell uses its own action cost and cooldown and replaces the probability. Both
		// are spent before the roll, so a failed cast still costs them.
		if (EffectManager.hasWeaponEffect(pCaster, -3)) {
			Integer lRawEffectNumberForSpell = EffectManager.getWeaponEffectID(pCaster, -3);
			// If the effect id or the definitions are missing, the plain action path is used
			// instead.
			if (lRawEffectNumberForSpell != null && Const.effectDefs != null) {
				Const.EffectDef lEffectDefForSpell = Const.effectDefs.get(lRawEffectNumberForSpell.intValue());
				lRemovesBuff = lEffectDefForSpell.getRemovesBuffs();
				if (!pCaster.hasRemainingAction(lEffectDefForSpell))
					return false;
				lRemainingActionConsumeDef = lEffectDefForSpell;
				pCaster.remainingActionConsume(lRemainingActionConsumeDef);
				EffectManager.startCooldownIfAny(pCaster, lRemainingActionConsumeDef);
				lProbability = actionSpellcastDetermineProbability(pCaster, lEffectDefForSpell);
				lWeaponLessProb = lProbability;
				lWeaponWasUsed = true;
			}
		}
		if (!lWeaponWasUsed) {
			if (!pCaster.hasRemainingAction())
				return false;
			pCaster.remainingActionConsume(false);
		}
		boolean lIsPassed = actionSpellCastIsPassed(pCaster, lWeaponLessProb, lRemainingActionConsumeDef);
		// A forced result overrides the roll, but the roll is still drawn.
		if (pForcedResult != null ? pForcedResult : lIsPassed) {
			if (actionSpellcastExecute(pCaster, lRemovesBuff, EffectManager.wearingOffEffects(pCaster, Const.ESpec.WEARS_OFF_AFTER_ABILITY_USE)))
				map.mapUiConnector.updateUiUnitEffectIndicator(this);
			return true;
		}
		else {
			if (Defines.isL()) {
				Defines.logv("applyEffectsByThisSlot", "SPELL UNSUCCESS, target: " + name() + " caster:" + pCaster.name());
			}
			map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MISS, null, this);

			// The on-fail effect exists only for weapon spells.
			if (lRemainingActionConsumeDef != null && lRemainingActionConsumeDef.hasEffectOnFail())
				EffectManager.applyEffect(this, lRemainingActionConsumeDef.effectDefIDOnFail, pCaster, 0, new PropChgModifiers(1.f));

			return false;
		}
	}

	public boolean actionSpellCastIsPassed(Unit pCaster, float pProbability, Const.EffectDef pCasterRelated) {
		double lPassRate = pCaster.nextRandomGet(pProbability);
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "probability: " + pProbability);
		// Against an ally the draw is treated as 0, so the cast passes for any non-negative
		// probability.
		return (getPlayer().isAlly(pCaster.getPlayer()) ? 0 : lPassRate) <= pProbability;
	}

	public float actionSpellCastProbabilityCalc(Unit pCaster, Const.EffectDef pCasterRelated, float pInValue) {
		return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, pInValue, 1);
	}
	public float actionSpellCastProbabilityCalc(Unit pCaster, Const.EffectDef pCasterRelated, float pInValue, int pPowerTo) {
		// Result is (1 - resist) * chance^pPowerTo. Example: resist 0.25, chance 0.8 and power 2
		// give 0.75 * 0.64 = 0.48. Any resist of 1 or more gives 0.
		float lOut = (1 - pInValue) * (float)Math.pow(pCaster.getChancePercentSum(pCasterRelated), pPowerTo);
		if (pInValue >= 1)
			return 0;
		return lOut;
	}

	public float actionSpellcastDetermineProbability(Unit pCaster, Const.EffectDef pCasterRelated) {
		// The first matching spec wins, in this order.
		if (pCasterRelated.hasSpec(Const.ESpec.RESISTED_BY_DODGE_MELEE))
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, dodgeClose);
		else if (pCasterRelated.hasSpec(Const.ESpec.RESISTED_BY_DODGE_RANGED))
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, dodgeRanged);
		else if (pCasterRelated.hasSpec(Const.ESpec.RESISTED_BY_HP)) {
			float lResist = actionSpellcastGetSmallBigDiffResistance(hp,
					Float.valueOf(Defines.DEFINE_UNIT_BIG_HP_VALUE),
					Float.valueOf(Defines.DEFINE_UNIT_SMALL_HP_VALUE));
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, lResist);
		}
		else if (pCasterRelated.hasSpec(Const.ESpec.RESISTED_BY_POWER)) {
			float lResist = actionSpellcastGetSmallBigDiffResistance(power,
					Float.valueOf(Defines.DEFINE_UNIT_BIG_POWER_VALUE),
					Float.valueOf(Defines.DEFINE_UNIT_SMALL_POWER_VALUE));
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, lResist);
		}
		else if (pCasterRelated.hasSpec(Const.ESpec.BYPASS_SPELL_RESISTANCE)) {
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, 0);
		}
		else {
			float lResistThis = convertResistance;
			float lPossThat = pCaster.convertPossibility;
			int lPowerTo = 1;
			// system special effect 100: resistance includes the carried units
			if (pCasterRelated.systemSpecialEffectID == 100) {
				lResistThis = getConvertResistanceWithCarrieds();
				// Each carried unit raises the exponent by one, so the chance is multiplied in
				// once more per unit.
				if (isCarryingCurrently())
					lPowerTo += getCarriedUnitsHierarchical().size();
			}
			return actionSpellCastProbabilityCalc(pCaster, pCasterRelated, lResistThis, lPowerTo);
		}
	}

	public boolean actionSpellcastExecute(Unit pCaster, Const.EeffectRemovesEnchants pEnchantRemovesEnchant, boolean pAlwaysCountAsUsedAction) {
		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", "has effect?");
		boolean lUsed;
		if (EffectManager.hasWeaponEffect(pCaster, -3)) {
			lUsed = EffectManager.disenchantBySlot(this, -3, pEnchantRemovesEnchant);
			if (Defines.isL())
				Defines.logv("applyEffectsByThisSlot", "has effect!");
			EffectManager.applyEffectsByThisSlot(this, -3, pCaster, false);
		} else {
			lUsed = EffectManager.disenchantBySlot(this, -3, Const.EeffectRemovesEnchants.ENEMYSPELLS);
			applyConvert(pCaster.getPlayer(), true, pCaster);
		}
		// Returns true when an enchantment was removed or when the ability always counts as a used
		// action.
		if (pAlwaysCountAsUsedAction || lUsed)
			return true;
		return false;
	}

	/**
	 * Maps the value linearly from 0 at pSmallValue to 1 at pBigValue, clamped outside that range.
	 * Example: small 10, big 50 and value 30 give 0.5.
	 */
	public float actionSpellcastGetSmallBigDiffResistance(float pHpOrPower, float pBigValue, float pSmallValue) {
		if (pHpOrPower < pSmallValue)
			return 0;
		else if (pHpOrPower > pBigValue)
			return 1;
		else
			return (pHpOrPower - pSmallValue) / (pBigValue - pSmallValue);
	}

}
