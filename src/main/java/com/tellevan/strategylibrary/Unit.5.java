package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable {

	transient Unit aiAssignedCarrierForThisUnit;

	public int rangeAttack = 1, rangeAttackMin = 0;
	public float hpMaxPercent = 0, power, hpMax;
	public int armorPierce = 0, armorNormal = 0, maxActionCount = 1,
			powerBaseModifier = 0, powerRange = 0, powerRangePenaltyPercent = 0;
	public float powerRangePowerDrop = 0, powerAccuracyPenalty = 0,
			dodgeRanged = 0, dodgeClose = 0, dodgeCounter = 0;
	public transient ArrayList<Integer> bestAgainstMeGround, bestAgainstMeWater;
	public UnitList trnBestAgainstMeGround, trnBestAgainstMeWater;

	@Deprecated
	public int rangeSwim = 0, rangeFly = 0;
	public int rangeWalk = 0, sight;
	public int mendRate = 0, healRate = 0, rangeHeal = 0, rangeMend = 0,
			carryCapacity = 0;
	public boolean canBuild = false, isCarrierHidesCarriedUnits = true, isCarrierCanCarryUnderConstruction = false;
	public float bonusHealing = 0, bonusMending = 0, bonusMendingWhenConstructing = 0;
	public int convertRange = 0;
	public float convertPossibility = 0, convertResistance = 0,
			abilityPower = 0;
	public boolean isUnderConstruction = false;
	public float hp = 0, hpPercent = 0;

	public int remainingMovement = 0;

	public transient WorldMap map;

	String playerGlobalIDCreator;


	public float applyPropChange(Integer propertyChangerId, boolean checkValidTarget, boolean undo) {
		return applyPropChange(propertyChangerId, checkValidTarget, undo, null, null);
	}

	public float applyPropChange(Integer propertyChangerId, boolean checkValidTarget, boolean undo, Player player, PropChgModifiers changer) {
		// Every property is added as sample value times m, so an undo with the same inputs
		// subtracts what the apply added.
		float m = 1; //means multiplier for magnitude
		if (undo)
			m = -1;

		ArrayList<Integer> ch = null;

		// A null id means all property-changer techs of the player, taking the unit's own player
		// when none is given.
		if (propertyChangerId == null) {
			if (player == null)
				player = getPlayer();
			ch = player.getPropertyChangerTechs();
		} else {
			ch = new ArrayList<Integer>();
			ch.add(propertyChangerId);
		}

		if (Defines.isL())
			Defines.logv("AOS-runEffectAffects", "propr tech:" + propertyChangerId + " ch:" + ch);

		float sumHpChange =0;

		if (ch != null) {

			if (Defines.isL())
				Defines.logv("AOS-runEffectAffects", "propr chg111");

			for (Integer modificator : ch) {

				ZTSPacket.isStrEmpty(playerGlobalIDCreator);
				if (Defines.isL())
					Defines.logv("AOS-runEffectAffects", "propr chg2");

				if (Defines.isL())
					Defines.logv("applyEffectsByThisSlot", "bef propr change");

				Unit unit = null;

				if (checkValidTarget)
					unit = UnitSamples.getSample(modificator);

				if (!checkValidTarget || Unit.isValidTargetNullSafe(unit, this.type)) {

					if (Defines.isL())
						Defines.logv("applyEffectsByThisSlot",
								"running prop change for:" + this.name()
										+ " isUndo:" + undo
										+ " this modificator:" + modificator
										+ " hp now:" + hp);

					// Without the target check the sample is only fetched here.
					if (unit == null)
						unit = UnitSamples.getSample(modificator);

					float bonusPercent = 0;
					float bonusPower = 0;
					BonusValues bv = unit.getBonusAgainst(type);
					if (bv != null) {
						bonusPercent = bv.bonusPercent;
						bonusPower = bv.bonusValue;
					}

					float addendum = 0;

					if (bonusPercent != 0)
						m = m * (1 + bonusPercent);

					if (changer != null) {
						if (changer.hasCasterBasedAltering()) {
							Unit caster = changer.casterUnit;
							Const.EffectDef ef = changer.ef;
							EffectManager.Modifiers modifiers = new EffectManager.Modifiers(addendum, m);
							// magnitude in effects, combined with direction factor for undo
							EffectManager.getFieldModifiers(modifiers, caster, ef);
							if (Defines.isL())
								Log.e("applyEffectsByThisSlot", "changer:" + changer.logMe() + " m:" + m + " modifiers.m:" + modifiers.m + " modifiers.addendum:" + modifiers.addendum);
							m = modifiers.m;
							addendum = modifiers.addendum + bonusPower;
							// The rounded caster multiplier becomes the repeat count used by
							// applyPropChangeDoMulti.
							changer.thisManyTimes = Math.round(m);
						}
						m = m * changer.density;
					}

					this.sight += addMagnitude(unit.sight * m, addendum);
					this.rangeAttack += addMagnitude(unit.rangeAttack * m, addendum);
					this.rangeAttackMin += addMagnitude(unit.rangeAttackMin * m, addendum);

					sumHpChange = applyPropChangeHpMaxHandler(changer, m, this, unit, addendum);

					this.armorPierce += addMagnitude(unit.armorPierce * m, addendum);
					this.armorNormal += addMagnitude(unit.armorNormal * m, addendum);
					this.power += addMagnitude(unit.power * m, addendum);
					this.powerBaseModifier += unit.powerBaseModifier;
					this.powerRange += addMagnitude(unit.powerRange * m, addendum);
					this.powerRangePenaltyPercent += addMagnitude(unit.powerRangePenaltyPercent * m, addendum);
					this.powerRangePowerDrop += addMagnitude(unit.powerRangePowerDrop * m, addendum);
					this.powerAccuracyPenalty += addMagnitude(unit.powerAccuracyPenalty * m, addendum);
					this.dodgeRanged += addMagnitude(unit.dodgeRanged * m, addendum);
					this.dodgeClose += addMagnitude(unit.dodgeClose * m, addendum);
					this.dodgeCounter += addMagnitude(unit.dodgeCounter * m, addendum);

					this.rangeSwim += addMagnitude(unit.rangeSwim * m, addendum);
					this.rangeFly += addMagnitude(unit.rangeFly * m, addendum);

					// check for new remaining movement
					int origRangeWalk = this.rangeWalk;
					// True when the unit has used up its movement although it has a movement
					// range.
					boolean wasThereMovementLeft = getRemainingMovement(false
					) == 0 && getMovementRange() > 0;
					this.rangeWalk += addMagnitude(unit.rangeWalk * m, addendum);
					int changeDelta = this.rangeWalk - origRangeWalk;
					// Lower range always cuts remaining movement. Higher range adds to it only if
					// movement is not already used up, so a unit that has finished moving does not
					// move again. The result is clamped to 0..movement range.
					if (changeDelta != 0
							&& (changeDelta < 0 || !wasThereMovementLeft)) {
						int newRem = getRemainingMovement(false) + changeDelta;
						if (newRem < 0)
							newRem = 0;
						if (newRem > getMovementRange())
							newRem = getMovementRange();
						if (newRem != getRemainingMovement(false))
							setRemainingMovement(newRem, false);
					}
					// A direct remaining-movement change, clamped to the same 0..movement range.
					if (unit.remainingMovement != 0) {
						this.remainingMovement += addMagnitude(unit.remainingMovement * m, addendum);
						if (this.remainingMovement < 0)
							this.remainingMovement = 0;
						if (this.remainingMovement > getMovementRange())
							this.remainingMovement = getMovementRange();
					}

					this.mendRate += addMagnitude(unit.mendRate * m, addendum);
					this.healRate += addMagnitude(unit.healRate * m, addendum);
					this.rangeHeal += addMagnitude(unit.rangeHeal * m, addendum);
					this.rangeMend += addMagnitude(unit.rangeMend * m, addendum);

					this.carryCapacity += addMagnitude(unit.carryCapacity * m, addendum);

					// Before its first change the constructing bonus starts from the plain mending
					// bonus.
					if (this.bonusMendingWhenConstructing == 0)
						this.bonusMendingWhenConstructing = this.bonusMending;

					this.bonusHealing = getNewAlteredHealingMendingValue(bonusHealing, m, unit.bonusHealing);
					this.bonusMending = getNewAlteredHealingMendingValue(bonusMending, m, unit.bonusMending);
					this.bonusMendingWhenConstructing = getNewAlteredHealingMendingValue(bonusMendingWhenConstructing, m, unit.bonusMendingWhenConstructing);



					applyPropChangeSpecUnitActions(undo, this, unit);

					this.convertPossibility += addMagnitude(unit.convertPossibility * m, addendum);
					this.convertRange += addMagnitude(unit.convertRange * m, addendum);
					this.convertResistance += addMagnitude(unit.convertResistance * m, addendum);
					this.abilityPower += addMagnitude(unit.abilityPower * m, addendum);

					this.maxActionCount += addMagnitude(unit.maxActionCount * m, addendum);
					// Remaining actions move by the same rounded amount as the action cap.
					remainingActionModify(Math.round(unit.maxActionCount * m), false);

					EffectManager.applyPropChangeEffectAffects(this, unit);
					EffectManager.applyPropChangeWeaponEffects(undo, this, unit);
				}
			}
		}

		// Property changes can drop hp to 0, so the unit is removed here.
		if (!isAlive())
			killMe();

		return sumHpChange;
	}

	public float applyPropChangeCalcHpChg(Unit changer, float hpChange) {
		if (hpChange == 0)
			return hpChange;
		
		// The sign is kept apart so armor only shrinks the magnitude. Example: -5 against armor 3
		// gives -2; against armor 7 it gives -1, never 0.
		int dirMul = 1;
		if (hpChange < 0)
			dirMul = -1;
		hpChange = Math.abs(hpChange);

		if (hpChange > 0) {
			int armorReducedValue = 0;

			if (changer.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_ARMOR)) {
				int armor = armorNormal;
				// TODO dodge?

				if (armor < 0)
					armor = 0;

				armorReducedValue = armor;
				hpChange -= armorReducedValue;
			} else if (changer.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR)) {
				int armorPierceValue = armorPierce;
				// TODO dodge?
				if (armorPierceValue < 0)
					armorPierceValue = 0;

				armorReducedValue = armorPierceValue;
				hpChange -= armorReducedValue;
			}

			if (hpChange < 1)
				hpChange = 1;
		}

		return (dirMul * hpChange);
	}

	/**
	 * Applies the property changer as many times as the modifiers ask for,
	 * stopping once this unit is no longer alive.
	 * @return the summed hp change
	 */
	public float applyPropChangeDoMulti(Integer modificator, PropChgModifiers changer) {
		int howManyTimes = changer.thisManyTimes;

		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot",
					"starting applyPropChangeDoMulti changer:" + changer.logMe());

		float sumHpChange = 0;
		// Stops on death, so the sum counts only iterations that actually ran.
		for (int iAll = 0; iAll < howManyTimes; iAll++) {
			if (!this.isAlive())
				break; //remaining effect iterations do not work on units that no longer exist
			sumHpChange += applyPropChange(modificator, true, false, null,
					changer);
		}

		if (Defines.isL())
			Defines.logv("applyEffectsByThisSlot", 
					"applyPropChangeDoMulti sumHpChange:" + sumHpChange);

		return sumHpChange;

	}

	public float applyPropChangeHp(float m, float addendum, Unit unit, float changeFactorHpChange, Unit.PropChgModifiers changer) {
		float origHp = hp;
		// A construction with at most 1 hp does not take the hpMax-driven change.
		if (!isUnderConstruction || origHp > 1)
			origHp += changeFactorHpChange;

		// From here the parameter holds the flat change from the sample's hp plus addendum, scaled
		// by m.
		changeFactorHpChange = addMagnitude(unit.hp, addendum) * m;

		// Flat and percentage-of-hpMax changes are each reduced by armor separately, so each
		// nonzero part moves hp by at least 1.
		float numberToApplyHp = origHp + applyPropChangeCalcHpChg(unit, changeFactorHpChange)
				+ applyPropChangeCalcHpChg(unit, hpMax * unit.hpPercent);

		if (numberToApplyHp > this.hpMax) // don't want hp > max!
			numberToApplyHp = this.hpMax;

		if (!this.isUnderConstruction) {
			// Only finished units get whole hp; constructions keep fractional hp.
			numberToApplyHp = Math.round(Math.floor(numberToApplyHp));
		}

		boolean nonVolatileHp = isTC();

		if(!nonVolatileHp) {
			nonVolatileHp = isInattackableByThisEffect(this, changer != null ? changer.ef : null);
		}

		// Units with non-volatile hp keep their current hp; every other property change still
		// applies.
		if (nonVolatileHp)
			numberToApplyHp = hp;

		// Measured before applyHp so it compares against the old hp.
		float hpChange = getEffectiveHpChange(numberToApplyHp);

		applyHp(numberToApplyHp);

		return hpChange;
	}

	public float applyPropChangeHpMaxHandler(Unit.PropChgModifiers changer, float m, Unit unitTarget, Unit unit, float addendum) {
		float changeFactorHpMaxVal;
		if (unit.hasHpMaxPercent()) {
			final float origHpMax = unitTarget.hpMax;
			// With hpMaxPercent the change is hpMax - hpMax * (p*|m|)^sign(m), signed by m, so an
			// undo divides where the apply multiplied. Example: 100 with p 1.2 and m 1 gains 20;
			// undo on 120 gives 120 - 120/1.2 = 20, signed -20, back to 100.
			changeFactorHpMaxVal = (float) Math.abs(origHpMax - origHpMax * Math.pow(
					unit.hpMaxPercent * Math.abs(m), Math.signum(m)));
			changeFactorHpMaxVal *= Math.signum(m);
		} else {
			changeFactorHpMaxVal = 0;
			if (unit.hpMax != 0) {
				changeFactorHpMaxVal = unit.hpMax * m;
			}
		}

		// Captured before hpMax changes so hp can be rescaled to the same ratio afterwards.
		float relativeHpPercent = unitTarget.hp / unitTarget.hpMax;
		unitTarget.hpMax += addMagnitude(changeFactorHpMaxVal, addendum);
		// Max hp is always floored to a whole number, even for constructions.
		unitTarget.hpMax = Math.round(Math.floor(unitTarget.hpMax));
		float changeFactorHpChange = changeFactorHpMaxVal;

		// A growing hpMax keeps the hp ratio. Example: 50/100 rising to 120 gives floor(60) - 50 =
		// +10. A shrinking hpMax passes its own (negative) change through as the hp change.
		if (changeFactorHpMaxVal > 0) {
			// the hpMax (health) of the construction is
			// relative and
			// percentage dependent
			if (unitTarget.isUnderConstruction) {
				changeFactorHpChange = relativeHpPercent * unitTarget.hpMax - unitTarget.hp;
			}else {
				// Rounding follows the direction of m: ceil for undo, floor for apply.
				if (m < 0)
					changeFactorHpChange = (float) (Math
							.ceil(unitTarget.hpMax * relativeHpPercent) - unitTarget.hp);
				else
					changeFactorHpChange = (float) (Math
							.floor(unitTarget.hpMax * relativeHpPercent) - unitTarget.hp);
			}
			if (unitTarget.hp + changeFactorHpChange <= 0) {
				// keep at least 1 hp
				changeFactorHpChange = 1 - unitTarget.hp;
			}
		}

		return unitTarget.applyPropChangeHp(m, addendum, unit, changeFactorHpChange, changer);

	}

	public void applyPropChangeUndo(Integer propertyChangerId, int howManyTimes) {
		// The count has to match the number of applications being undone, or properties stay
		// shifted.
		for (int iAll = 0; iAll < howManyTimes; iAll++) {
			if (!this.isAlive())
				break; //remaining effect iterations do not work on units that no longer exist
			applyPropChange(propertyChangerId, true, true);
		}
	}

	public void applyShopCure() {
		applyHp(hpMax, true);
	}

	public void applyShopIncinerate() {
		applyHp(0);
		map.deleteUnit(this, null);
	}

	public void applyShopStrengthen() {
		power *= 2;
	}

	public void applyShopStuffy() {
		// Halves and rounds up. Example: hpMax 7 becomes 4.
		hpMax = (int) Math.round(Math.ceil(hpMax / 2.0F));
		power = (int) Math.round(Math.ceil(power / 2.0F));
		applyHp((int) Math.round(Math.ceil(hp / 2.0F)), true);
	}

	/**
	 * The thief tries to steal a tech from the owner of this unit.
	 * @return true if a tech was stolen
	 */
	public boolean applySteal(Unit thief, boolean forceSuccess, ArrayList<Integer> techsToSteal) {
		Player thiefPlayer = thief.getPlayer();
		// Neutral players never lose techs. Other units must be a TC or be marked stealable.
		if (getPlayer().isNeutral())
			return false;

		if (!isTC() && !hasSpecUnitAction(ESpecUnitAction.IS_STEALABLE))
			return false;

		// Base 10%, 40% with tech stealing, minus 30% against defense, never below 0. Example: 0.1
		// - 0.3 clamps to 0.
		float chance = 0.1f;
		if (thiefPlayer.hasTechStealing())
			chance = 0.4f;
		if (getPlayer().hasTechStealingDefense())
			chance -= 0.3f;
		if (chance < 0)
			chance = 0;
		if (forceSuccess)
			chance = 1;

		if (thief.nextRandomGet(chance) <= chance) {
			if (Defines.isL())
				Defines.logv("applySteal", " percen ok:");

			ArrayList<Integer> techs = getPlayer().techs;
			if (techsToSteal != null)
				techs = techsToSteal;

			if (Defines.isL())
				Defines.logv("applySteal", "tech is null?:" + (techs == null) + " player:" + getPlayer().name);

			if (techs != null) {
				ArrayList<Integer> stealable = getPlayer().techsThatPlayerCanStealFromYou(thiefPlayer, techsToSteal);
				if (stealable.size() > 0) {
					if (Defines.isL())
						Defines.logv("applySteal", "we can steal");

					// The random draw scaled by the list size picks the index.
					int stolenTech = stealable.get((int) (stealable.size() * thief.nextRandomGet()));
					thiefPlayer.addTech(stolenTech);

					map.game.getGameMessages().new MessageLogItem(map.game, GameMessages.EMessageTargetType.ALL_PLAYERS,
							null, null, -108,
							new String[] { thiefPlayer.name,
									GameMessages.getReplaceStrForUnitType(UnitSamples.getSample(stolenTech)) });

					// Only the observing player's UI is told about the new tech.
					if (thiefPlayer == map.turnHandler.currentObservingPlayer)
						map.mapUiConnector.notifyNewTech(stolenTech, true, this);

					return true;
				}
			}
		}
		return false;
	}

	public boolean assignCalledCarrier(Unit assignedCarrier) {
		// Only a unit with a pending carrier call can take a carrier.
		if (getAiCallCarrier() == null)
			return false;

		// the carrier may already be reserved for another unit
		Unit alreadyAssigned = assignedCarrier.aiAssignedCarrierForThisUnit;
		if (alreadyAssigned != null && alreadyAssigned != this)
			return false;

		// The link is set both ways, so the carrier stays reserved for this unit until it is
		// released.
		getAiCallCarrier().assignedCarrier = assignedCarrier;
		assignedCarrier.aiAssignedCarrierForThisUnit = this;
		return true;
	}

	public ArrayList<Integer> bestAgainstMeGroundGet() {
		return LoadUnitDefinitions.translateUnitlistRuntimeArraylist(this, bestAgainstMeGround, trnBestAgainstMeGround,
				"trnBestAgainstMeGround", unitTypeName);
	}

	public ArrayList<Integer> bestAgainstMeWaterGet() {
		return LoadUnitDefinitions.translateUnitlistRuntimeArraylist(this, bestAgainstMeWater, trnBestAgainstMeWater,
				"trnBestAgainstMeWater", unitTypeName);
	}

	public boolean canAttack() {
		if (rangeAttack == 0)
			return false;
		else {
			return canAttackOrCastByStatus();
		}
	}

	public boolean canAttackOrCastByStatus() {
		// An operator-needing unit can act only while it carries someone.
		return !isUnderConstruction
				&& (!hasSpecUnitAction(ESpecUnitAction.ATTACK_NEEDS_OPERATOR) || 
				isCarryingCurrently());
	}

	public boolean canAttackWithTransform() {
		if (canAttack())
			return true;
		else {
			if (getTransfomFormThatCanAttack() != null)
				return true;
			else
				return false;
		}
	}

	public boolean canBeConverted() {
		return this.convertResistance < 1
				&& !hasSpecUnitAction(ESpecUnitAction.IS_INCONVERTIBLE);
	}

	public boolean canBeHealed(Unit healer) {
		return checkNoMendHealFromUnits(healer, bonusHealing != 0);
	}

	public boolean canBeMended(Unit mendHealer) {

		boolean ruleToReturn;
		// Mending is possible if this unit or its type sample has a mending bonus. Self-mending
		// with NO_MEND_HIMSELF is blocked, and so is a NO_CONSTRUCT mender on a construction.
		boolean rule = bonusMending != 0 || UnitSamples.getSample(type).bonusMending != 0;

		if (rule)
			if (mendHealer != null && mendHealer == this
					&& mendHealer.hasSpecUnitAction(ESpecUnitAction.NO_MEND_HIMSELF)) {
				rule = false;
			} else {
				rule = true;
			}

		if (rule)
			if (mendHealer != null && isUnderConstruction
					&& mendHealer.hasSpecUnitAction(ESpecUnitAction.NO_CONSTRUCT)) {
				rule = false;
			} else {
				rule = true;
			}

		ruleToReturn = checkNoMendHealFromUnits(mendHealer, rule);

		ruleToReturn = checkCanMendThatType(mendHealer, ruleToReturn);

		return ruleToReturn;
	}

	public boolean canBuild() {
		return canBuild && !hasSpecUnitAction(ESpecUnitAction.NO_CONSTRUCT);
	}

	public boolean canBuildCurrently() {
		if (!canBuild()) {
			return false;
		}
		// Building also needs the unit to be able to mend at this moment.
		return canMendCurrently();
	}

	public boolean canCarriedUnitsMendFromMe() {
		return isTC() || !isCarrierHidesCarriedUnits;
	}

	public boolean canCarry() {
		// A construction can carry only if its type allows carrying while under construction.
		return carryCapacity != 0
				&& (!isUnderConstruction || isCarrierCanCarryUnderConstruction);
	}
	public boolean canCarryIfConstructionReady() {
		return carryCapacity != 0;
	}

	public Unit canCarryMe(final Unit mover, boolean dimensionalPortal) {
		return canCarryMe(mover, true, dimensionalPortal);
	}

	/**
	 * @param doCheckCarried
	 *            also look for a carried unit that can take the mover
	 *
	 * @return the unit that can carry the mover, null in case none can
	 */
	public Unit canCarryMe(final Unit mover, boolean doCheckCarried, boolean dimensionalPortal) {

		boolean canCarry = false;
		// A unit never carries itself.
		if (mover != this && canCarryMeNoCapacityChecked(mover) && canCarryOneMore(dimensionalPortal))
			canCarry = true;

		// Only one level of carried units is searched: the recursive call passes false, so their
		// own cargo is not searched.
		if (doCheckCarried && !canCarry && canCarry()) {
			ArrayList<Unit> carried = getCarriedUnitsForReading();

			for (Unit unitPortal : carried) {
				Unit canCarry_ = unitPortal.canCarryMe(mover, false, dimensionalPortal);
				if (canCarry_ != null)
					return canCarry_;
			}
		}

		if (canCarry)
			return this;
		else {
			return null;
		}
	}

	public Unit canCarryMeAfterMovingIn(final Unit mover, boolean dimensionalPortal) {
		return canCarryMeAfterMovingIn(mover, dimensionalPortal, true);
	}

	/**
	 * @return the unit that can carry the mover, null in case none can
	 */
	public Unit canCarryMeAfterMovingIn(final Unit mover, boolean dimensionalPortal, boolean canLoadUnloadWhileHere) {
		Unit canCarryMe = canCarryMe(mover, dimensionalPortal);
		boolean resultLoadUnload = true;
		if(canLoadUnloadWhileHere) {
			resultLoadUnload = canLoadUnload();
		}
		// Unless the caller skips it, the tile must also allow loading and unloading.
		if (canCarryMe != null && resultLoadUnload)
			return canCarryMe;
		else
			return null;
	}

	public static class BonusValues {
		public float bonusPercent = 0, bonusValue = 0;

		public BonusValues(float bonusPercent, float bonusValue) {
			this.bonusPercent = bonusPercent;
			this.bonusValue = bonusValue;
		}
		
		public boolean isPositiveBonus() {
			return bonusPercent>0 || bonusValue>0;
		}

		/**
		 * Each field keeps its own maximum, so the result can mix values from different sources.
		 */
		public void mergeBiggestValues(float bonusPercent, float bonusValue) {
			if (bonusPercent > this.bonusPercent)
				this.bonusPercent = bonusPercent;

			if (bonusValue > this.bonusValue) {
				this.bonusValue = bonusValue;
			}

		}
	}

}
