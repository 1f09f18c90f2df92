package com.tellevan.strategylibrary.unit;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.EventHandler;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.messaging.GameMessages;

/**
 * Handles damage calculation and application.<br>
 * Damage means that one unit attacks another.
 */
public class DamageManager {

	/**
	 * Compute hit, without modifying unit at all.
	 * 
	 * @param attacker
	 * @param defender
	 * @param isCounter
	 * @param extraMultiplier multiplies the attack power before the bonus value is added. 1 = no multiply, 2=double hp damage
	 * @return
	 */
	public static float applyDamageCalculationGetHitRounded(Unit attacker, Unit defender, boolean isCounter, float extraMultiplier) {
				// Order matters: bonus, counter divider, armor, flying rule, construction
				// multiplier, clamp at 0, base-damage floor, then die-hard. The defender is not
				// modified.
				float mdamage_hitf;
				float mdamage_cur = attacker.power;
				float mbonus = 0;
				float mbonusValue = 0;
				

				{
					Unit.BonusValues quickBonusTe = attacker.getBonusAgainst(defender.type);
					if (quickBonusTe != null) {
						mbonusValue = quickBonusTe.bonusValue;
						mbonus = quickBonusTe.bonusPercent;
					}
				}
				
				float bonusModifier = 1;
				 if (enableBonusMultiplication(isCounter, attacker, defender)) {
					 //e.g mbonusPercent = 0.3, bm = 1.3
					 bonusModifier = mbonus + 1;
					 // A bonus percent of -1 would give a multiplier of 0; it is replaced by 1.3
					 // instead.
					 if (bonusModifier == 0)
						 bonusModifier = 1.3f;
				 } 
				 
				 // The flat bonus value is added even when multiplication is disabled. Example:
				 // power 10, percent 0.3, value 2, extra 1 gives 10 * 1.3 + 2 = 15.
				 mdamage_hitf = mdamage_cur * (bonusModifier * extraMultiplier) + mbonusValue;

				 
				 // Counter division happens before armor, so armor is subtracted from the reduced
				 // value. Example: 15 / 2 = 7.5, armor 3 leaves 4.5.
				 if (isCounter)
					mdamage_hitf /= getCounterDivider(attacker, defender);
				float mdamage_hitf_pos = mdamage_hitf;
				
				mdamage_hitf = applyDamageCalculationDoArmor(attacker, defender, mdamage_hitf_pos);
				
				mdamage_hitf = applyDamageCalculationHandleFlying(attacker, defender, mdamage_hitf);
				
				// Applied after the flying rule, so a zeroed hit stays zero here. Only factors
				// above 1 count.
				if (defender.isUnderConstruction && defender.bonusMendingWhenConstructing > 1)
					mdamage_hitf *= defender.bonusMendingWhenConstructing;
				// Negative post-armor damage is clamped before the base-damage floor is applied.
				float tempDD = mdamage_hitf;
				if (tempDD < 0)
					tempDD = 0;
				float mdamage_hitf_AfterBD = alterDamageByBaseDamage(attacker, tempDD);
				boolean is_die_hard = defender.hasSpecUnitAction(Unit.ESpecUnitAction.IS_DIE_HARD);
				// Fractions are dropped, so 4.5 becomes 4. The result is always a whole number.
				float hit = Math.round(Math.floor(mdamage_hitf_AfterBD));
				// Die-hard leaves the defender at 1 HP. It gives no protection when HP is already
				// 1 or less.
				if (is_die_hard && defender.hp > 1 && hit >= defender.hp)
					hit = defender.hp - 1;
				return hit;
		
	}
	
	
	private static float alterDamageByBaseDamage(Unit attacker, float damageResult) {
		/**Take care of base damage. */
		int baseDamage = attacker.powerBaseModifier;
		// Any attacker with power above 0 deals at least baseDamage + 1. This holds even when
		// armor or the flying rule brought the hit to 0. Example: base 0 gives a minimum of 1.
		if (damageResult < baseDamage + 1 && attacker.power > 0)
			damageResult = baseDamage + 1;
		return damageResult;
	}
	

	
	/**
	 * Check whether bonus multiplication is enabled, 
	 * that does not apply for example when the defender has the counter damage bonus, 
	 * but the attacker has as well, and the {@link Defines#IS_BONUS_NEGLECTS_EACH_OTHER} is activated 
	 * therefore the bonus multiplication is not in effect.
	 * 
	 * @param isCounter
	 * @return true if the attacker has a bonus against the defender and it is not disabled.
	 */
	private static boolean enableBonusMultiplication(boolean isCounter, Unit attacker, Unit defender) {
		// Only counter attacks can switch multiplication off. A normal attack is multiplied
		// whenever the attacker has a bonus.
		boolean result = true;
		boolean haveBonusAgainst = attacker.isHaveBonusAgainst(defender.type);
		boolean defenderCounterHasBonus = defender.isHaveBonusAgainst(attacker.type);
		
		if (isCounter) {
			/** Defines Section.
			 * The bonus is not acting, 
			 * if the defender has a counter bonus against the attacker unit, 
			 * and both of them cannot get bonuses
			 * when they hit each other (they execute each other).
			 * */
			if ((attacker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_NO_BONUS_VS_BONUS) || Defines.IS_BONUS_NEGLECTS_EACH_OTHER) && defenderCounterHasBonus) {
				result = false;
			} else if (attacker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_NO_BONUS))
				result = false;
			// This defender flag disables the bonus regardless of the attacker-side checks above.
			if (defender.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_NO_COUNTER_BONUS_AGAINST_ME))
				result = false;
		}
		return result && haveBonusAgainst;
	}
	
	private static float getCounterDivider(Unit attacker, Unit defender) {
		 float fDivider = 1;
		
		 {
			boolean haveBonusAgainst = attacker.isHaveBonusAgainst(defender.type);
			boolean defenderCounterHasBonus = defender.isHaveBonusAgainst(attacker.type);
			 /*divider is 2 by default, unless:
			 1. IS_BONUS_NEGLECTS_EACH_OTHER => only the attacker has a bonus and no counter bonus restriction applies
			 2. otherwise => the attacker has ATTACK_FULL_COUNTER_IF_BONUS and a bonus
*/
			if (Defines.IS_BONUS_NEGLECTS_EACH_OTHER
					? haveBonusAgainst && !defenderCounterHasBonus
					&& !attacker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_NO_BONUS)
					&& !defender.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_NO_COUNTER_BONUS_AGAINST_ME)
					: attacker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_FULL_COUNTER_IF_BONUS) && haveBonusAgainst)
				fDivider = 1;
			else
				fDivider = 2;
		 }
			// Full counter resets the divider to 1 before the multipliers below, so it must stay
			// first. Example: default 2, quartered-against-me and quartered gives 8; adding double
			// gives 4.
			if (attacker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_FULL_COUNTER))
				fDivider = 1;
			/** The Defender's piercing counter , which divides counter damage */
			if (defender.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_QUARTERED_AGAINST_ME))
				fDivider *= 2;
			/** The Attacker's own counter damage is halved: 
			 * a divider of 2 becomes 4, a divider of 1 becomes 2. */
			if (attacker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_QUARTERED))
				fDivider *= 2;
			/** The Attacker's own counter damage is doubled. */
			if (attacker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_COUNTER_DOUBLE))
				fDivider *= 0.5f;
			 
			return fDivider;
	}


	/**
	 * Take account on the armors of the target and reduce 
	 * the attacker's its damage if it should be reduced.
	 * @param myT the attacker
	 * @param mAttack the target
	 * @param probability the damage before armor
	 * @return
	 */
	public static float applyDamageCalculationDoArmor(Unit myT, Unit mAttack, float probability) {
		/**
		 * Take account on pierce or normal armor, depending on the attack type.
		 */
		float damagePostArmor = probability;
		float armorConsideration = 0;
		
		// Pierce is checked first, so an attack flagged for both uses only pierce armor. With
		// neither flag, no armor applies.
		if (myT.isAttackHitsPArmor()) {
			armorConsideration = mAttack.armorPierce;
		} else if (myT.isAttackHitsArmor()) {
			armorConsideration = mAttack.armorNormal;
		}
		// Negative armor is ignored and never raises damage. The result may go below 0; the caller
		// clamps it.
		if (myT.isAttackHitsPArmor())
			damagePostArmor -= armorConsideration >= 0 ? armorConsideration : 0;
		else if (myT.isAttackHitsArmor())
			damagePostArmor -= armorConsideration >= 0 ? armorConsideration : 0;
		
		return damagePostArmor;
	}


	/**Take care of how to calculate fly damage with respect to bonuses and normal damage.
	 * @param myT the attacker
	 * @param mAttack the target
	 * @param damagePostArmor
	 * @return
	 */
	public static float applyDamageCalculationHandleFlying(Unit myT, Unit mAttack, float damagePostArmor) {
		/** take care of flying unit handling */
		float damageFly = damagePostArmor;
		// Zeroing needs all of these: no CAN_HIT_FLYING, no bonus against the target, and a flying
		// target.
		if (!myT.hasSpecUnitAction(Unit.ESpecUnitAction.CAN_HIT_FLYING) && !myT.isHaveBonusAgainst(mAttack.type) && mAttack.canFly()) {
			// && binds tighter than ||. With the arrow rule on, a non-flyer that hits flyers still
			// deals damage; with it off, only flyers do.
			if (Defines.IS_GAME_ARROW_HITS_FLYING && !myT.canFly() && !myT.isAttackHitsFlyers() || !Defines.IS_GAME_ARROW_HITS_FLYING && !myT.canFly())
				damageFly = 0f;
		}
		return damageFly;
	}

	

	
	/***
	 * Calculate and return the new HP of a unit. Also shows the damage text.<br>
	 * For death-touch: when the attacker has death touch, 0f is returned.
	 * 
	 * @param attacker
	 * @param defender
	 * @param isCounterAtk
	 * @param extraMultiplier almost always use 1f!
	 * @param mDebug
	 * @return
	 */
	public static float applyDamageCalculationGetNewHP(Unit attacker, Unit defender, boolean isCounterAtk, float extraMultiplier, boolean mDebug) {
		
		float mdamage_hitf = applyDamageCalculationGetHitRounded(attacker, defender, isCounterAtk, extraMultiplier);
		
		// With mDebug set, no floating text or message log entry is produced, so the result can be
		// used as a preview.
		if (!mDebug) {
			if (mdamage_hitf > 0) {
				String txt = "-" + DocHandler.fmt(mdamage_hitf);
				defender.map.mapUiConnector.unitSpot(isCounterAtk ? IMapUiConnector.ETextType.DAMAGE_COUNTER : IMapUiConnector.ETextType.DAMAGE_TARGET , txt, defender);
			}
		}
		float mnew_hp = defender.hp - mdamage_hitf;
		
		if (mnew_hp < 0)
			mnew_hp = 0;
		// Death touch forces 0 HP whatever hit was computed, including a hit of 0.
		if (attacker.isDeathTouch()) {
			if (!mDebug)
				defender.map.game.getGameMessages().new MessageLogItem(defender.map.game, 
						GameMessages.EMessageTargetType.SINGLE_PLAYER, 
						defender.getPlayer(),
						new WorldMap.TileLocation(defender.getSafeRow(), defender.getSafeCol()),
						-106,
						null);

			// INSTANT KILL
			mnew_hp = 0; 
		}
		return mnew_hp;
	}
	
	
	/**Apply the damage and execute "the user was taking damage" related effects.<br>
	 * 
	 * @param attacker
	 * @param defender
	 * @param isCounter
	 * @return true if the defender is still alive. 
	 */
	public static boolean applyDamageCalculation(Unit attacker, Unit defender, boolean isCounter) {
		return applyDamageCalculation(attacker, defender, isCounter, 1f);
	}


	public static boolean applyDamageCalculation(Unit attacker, Unit defender, boolean isCounter,
			float extraMultiplier) {
		boolean alive = true;

		float hpOld = defender.hp;
		float mnew_hp = applyDamageCalculationGetNewHP(attacker, defender, isCounter, extraMultiplier, false);
		// ON_DIED runs on the computed result, before the new HP is written to the defender.
		if (mnew_hp == 0) {
			if (Defines.isL())
				Defines.logv("applyDamageCalculation", "runEffectAffectsOnTrigger ON_DIED: " + defender.name());
			EffectManager.runEffectAffectsOnTrigger(defender, Const.EEffectTriggers.ON_DIED, 0);
		}
		
		
		// main part start
				
		alive = defender.isAlive();
		// HP is written only if the defender is still alive after the ON_DIED effects.
		if(defender.isAlive()) {
			/** unit is at least 1 hp alive*/
			defender.applyHp(mnew_hp);
			// hpOld now holds the damage actually taken. If the branch was skipped, it keeps the
			// full previous HP for the triggers below.
			hpOld -= defender.hp;
			alive = defender.isAlive();
			
			if(!alive) {
				defender.killMe();
			}
		}
		if (alive) {
			//defender is still alive
			/**Run onDamages trigger effect*/
			EffectManager.runEffectAffectsOnTrigger(defender, Const.EEffectTriggers.ON_DAMAGED, (int)Math.floor(hpOld));
			InventoryHandler.runItemWearingOnTrigger(defender, Const.EEffectTriggers.ON_DAMAGED, (int)Math.floor(hpOld));
		} else {
			//defender dead
			if (Defines.isL())
				Defines.logv("applyDamageCalculation", "eventUnitDestroyedByUnit arracker: " + Unit.logMeSafe(attacker) + " victim:" + Unit.logMeSafe(defender));
			EventHandler.eventUnitDestroyedByUnit(defender.getGame(), defender.getPlayer(), defender.type, attacker, attacker.getPlayer());
		}
		
		// The damage source's ON_DAMAGES trigger runs whether or not the defender survived.
		EffectManager.runEffectAffectsOnTrigger(attacker, Const.EEffectTriggers.ON_DAMAGES, (int)Math.floor(hpOld));

		// Map removal or the UI refresh comes last, after all triggers have run on the unit.
		applyDamageCalculationUpdateUI(alive, attacker.getPlayer(), new WorldMap.CausingUnitInfoPack(attacker.type), defender);

		// main part end
		return alive;
		
	}	

	
	/**Run the final after-actions on UI level. Note, in case of death, the defender
	 * might be still in the map as an enclosed unit.
	 * 
	 * @param alive
	 * @param attackerPlayer
	 * @param cuip
	 * @param defender can be dead but 'defender' must be the right unit.
	 */
	public static void applyDamageCalculationUpdateUI(boolean alive, Player attackerPlayer, WorldMap.CausingUnitInfoPack cuip, Unit defender) {
		if (!alive) {
			defender.map.deleteUnit(defender, attackerPlayer, cuip, true, !defender.isCarriedCurrentlyByNonBridgeCarrier());
		} else
			defender.map.mapUiConnector.updateUiUnitStatusIndicators(defender, null, false);
	}


	/**Check whether the unit on the tile is the attacker itself exploding when stepped on:
	 * necessary to handle landmine behavior.
	 * 
	 * @param attacker
	 * @param defender
	 * @return
	 */
	public static boolean applyDamageIsLandMineCaseCheck(Unit attacker, Unit defender) {
		return defender != null && defender == attacker && attacker.hasSpecUnitAction(Unit.ESpecUnitAction.STEALTH_EXPLODES_ON_STEP);
	}
	
	

	/**
	 * Here `defender` deals the damage; its range and power are used. The return value tracks only
	 * whether `attacker` survived, and it stays true if `attacker` was never hit.
	 */
	public static boolean applyDamageOnUnitAndNeighbouringCells(Unit attacker, Unit defender, int centeredRow,
			int centeredCol) {
		boolean alive = true;
		WorldMap map = attacker.map;

		//Loop through area of affect to hit surrounding unit or structure.
				for (int row=centeredRow - defender.powerRange; row <= centeredRow + defender.powerRange; row++) {
					for (int col=centeredCol - defender.powerRange; col <= centeredCol + defender.powerRange; col++) {
						WorldMap.getTileDistance(defender, row, col);
						boolean isTargetInskirmishRadius = defender.canShootOrConvertToTile(map, row, col, 0, true, false, true, null);
						// A tile that cannot be shot still counts when the unit standing on it is
						// the damage source itself with STEALTH_EXPLODES_ON_STEP.
						isTargetInskirmishRadius = applyDamageIsLandMineCase(defender, row, col, isTargetInskirmishRadius);
						
						if (!isTargetInskirmishRadius)
								continue;

						int distance = WorldMap.getTileDistance(row, col, centeredRow, centeredCol);
						if (distance <= defender.powerRange) {
							/** Area attack reduction
							 * Check the distance from the center, and if it is not an absolute hit, then
							 * decrease the power by the unit's range penalty */
							float probability = 1;
							// The center tile always gets the full multiplier of 1.
							if (distance > 0) {
								float percent = defender.getPowerRangePenaltyPercent();
								probability = getPowerModifier(distance, percent, defender.powerRangePowerDrop);
								if (Defines.isL())
									Log.v("RangeDamage", "percent: " + percent + " drop:" + defender.powerRangePowerDrop + " dist:" + distance + " modifier:" + probability);
							}
							
							Unit msDamageTarget = map.getTileUnits()[row][col];
							
							if (msDamageTarget != null) {
								/** landmine attitude */
								msDamageTarget = applyDamageGetLandMineTarget(attacker, defender,
										msDamageTarget);
								// A carrier that passes damage to its carried units sends the hit
								// to the first carried unit.
								if (msDamageTarget.isCarriedDamagable(null)) {
									msDamageTarget = msDamageTarget.getFirstCarriedUnitToDamage();
								}
									
								
								if (applyDamageHandleDodge(attacker, defender, msDamageTarget)) {
									//Deal damage
									boolean targetAlive = applyDamageCalculation(defender, msDamageTarget, false, probability);
									if (targetAlive)
										EffectManager.applyEffectsByThisSlot(msDamageTarget, 1/*1 for attack*/, defender, true);
									if (msDamageTarget == attacker)
										alive = targetAlive;
								} else {

									/** Inform user that the attack hit was missed. */
									map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MISS, null, attacker);
								}
							}
						}
					}
				}
		
		if (defender != null && defender.isAlive())
			InventoryHandler.runItemWearingOnTrigger(defender, Const.EEffectTriggers.ON_DAMAGES, 1);
		return alive;
	}


	public static float getPowerModifier(int distance, float percent, float powerRangePowerDrop) {
		float modifier;
		float fdrop = Math.min(powerRangePowerDrop, 1f/*drop is capped at 100%*/);	
		// Distance 1 keeps `percent` unchanged. Example: percent 0.8, drop 0.25, distance 3 gives
		// 0.8 - 0.25 * 2 = 0.3; the result never goes below 0.
		modifier = percent - fdrop * ((float)distance - 1f);
		modifier = Math.max(modifier, 0);
		return modifier;
	}

	/** Apply dodge related logic*/
	public static boolean applyDamageHandleDodge(Unit attacker, Unit defender, Unit msDamageTarget) {
		/**
		 * Handle the dodge functions: actually the target unit might dodge
		 * the attack.
		 * 
		 * The rule is that only range attacks calculate ranged dodge, and only
		 * non-range attacks calculate melee dodge, and both of them cannot be
		 * combined.
		 * 
		 * You can have 10% (0.1) range dodge and 20% (0.2) melee dodge, if
		 * your opponent attacks from range, 10% is calculated, and if your
		 * opponent attacks from near, 20% is calculated.
		 */

		/**If the attack is ranged attack.*/
		boolean isRangeAttack = defender.isAttackRanged();
		/**
		 * If the attack is range attack, then calculate dodge for range. If not
		 * then calculate for melee.
		 * 
		 */
		boolean doDodge = true;
		// The return value is true when the hit lands and false when it is dodged. A dodge value
		// of 0 or less always lands. Whether the attack counts as ranged depends on the unit
		// dealing damage.
		if (isRangeAttack && msDamageTarget.dodgeRanged > 0)
			doDodge = Unit.isDodgeProbabilitySuccess(defender, msDamageTarget, msDamageTarget.dodgeRanged);
		else if (!isRangeAttack && msDamageTarget.dodgeClose > 0)
			doDodge = Unit.isDodgeProbabilitySuccess(defender, msDamageTarget, msDamageTarget.dodgeClose);
		return doDodge;
	}


	public static boolean applyDamageIsLandMineCase(Unit attacker, int row, int col, boolean isTargetInskirmishRadius) {
		if (!isTargetInskirmishRadius && applyDamageIsLandMineCaseCheck(attacker, attacker.map.getTileUnit(row, col))) {
			isTargetInskirmishRadius = true;
		}
		return isTargetInskirmishRadius;
	}


	/**Calculate which target is getting the damage based on whether the landmine
	 * stealth skill triggers.
	 * @param attacker
	 * @param defender
	 * @param msDamageTarget
	 * @return
	 */
	public static Unit applyDamageGetLandMineTarget(Unit attacker, Unit defender,
			Unit msDamageTarget) {
		/**
		 * If landmine is on the tile of the target, return the landmine
		 * otherwise return the original target
		 */
		Unit result = msDamageTarget;
		if (applyDamageIsLandMineCaseCheck(defender, msDamageTarget)) {
			result = attacker;
		}
		return result;
	}

/***
 * Apply damage on a unit, that runs:
 * 1. first-strike
 * 2. first-strike counter 
 * 3. {@link #applyDamageOnUnitAndNeighbouringCells(Unit, Unit, int, int)}
 * 4. counter 
 * 
 * @param target is already counted as carry-take care unit!
 */
	public static boolean applyDamage(Unit attacker, Unit target,
			int targetRow, int targetCol) {
		
		boolean isCounter = false;
		boolean isFirstStrike = false;
		boolean isKillCounter = false;
		
		boolean enCounter = false;
		
		// Here `attacker` is the unit being struck and `target` is the striker. First strike
		// applies only when the struck unit has it and the striker does not.
		if (attacker.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_FIRST_STRIKE) && !target.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_FIRST_STRIKE)) {
			isFirstStrike = true;
			enCounter = applyCounterAttack(attacker, target);
			isKillCounter = enCounter;
		}
		
		// If the first-strike counter killed the striker, the main strike never happens.
		if (!enCounter) {
			isCounter = applyDamageOnUnitAndNeighbouringCells(attacker, target, targetRow, targetCol);
			if (!target.isDeathTouch()) {
				// The struck unit counters only if it survived, and never a second time after a
				// first strike.
				if (isCounter && !isFirstStrike)
					isKillCounter = applyCounterAttack(attacker, target);
			} else
			if (target.isKillingMeDeathTouch()) {
				// In this death-touch case the striker dies and is removed from the map.
				target.killMe();
				applyDamageCalculationUpdateUI(false, attacker.getPlayer(), new WorldMap.CausingUnitInfoPack(attacker.type), target);
				isKillCounter = true;
			}
		}
		
		return isKillCounter;
	}


	public static boolean applyCounterAttack(Unit attacker, Unit target) {
		boolean isKillCounter;
		
		// No counter when the unit cannot counter this striker, or when the striker forbids
		// counters. No counter either when the striker has counter-dodge and the roll fails.
		boolean enNoCounter = !attacker.canCounterAttack(target);
		
		enNoCounter = enNoCounter || target.hasSpecUnitAction(Unit.ESpecUnitAction.ATTACK_NO_COUNTER_AGAINST_ME);
		
		enNoCounter = enNoCounter || (target.dodgeCounter > 0 &&
				!Unit.isDodgeProbabilitySuccess(target, attacker, target.dodgeCounter));
		
		isKillCounter = !enNoCounter;
		if (!enNoCounter) {
			// Returns true only when the counter killed the striker.
			isKillCounter = !applyDamageCalculation(attacker, target, true);
			if(!isKillCounter)
				EffectManager.applyEffectsByThisSlot(target, 1/*is attack*/, attacker, true);
		}
		return isKillCounter;
	}
	

	
	public static boolean actionDamage(Unit target, Unit actor, int row, int col)
	{
			/** Return if the attacker has no remaining action*/
		    if(!actor.hasRemainingAction())
			      return false;
			boolean isKillCounter = false;
			// The firing visual is shown before any damage is computed.
			target.map.mapUiConnector.fireFromTo(actor, target);
			
				// Note: each unit calculates damage separately, because of FirstStrike
			
			if (target.isCarriedDamagable(null) && (target.isCarryingCurrently() || target.isInattackable())) {
				//Carrier means the carrier building. Current carrier means if it has carried unit
				if (target.isCarryingCurrently()) {
					Unit cuip2 = target.getFirstCarriedUnitToDamage();
					isKillCounter = applyDamage(cuip2, actor, row, col);
					target.map.mapUiConnector.showUiUnitWhichIsAttackedInATownCenter(cuip2);
				}
			} else
				isKillCounter = applyDamage(target, actor, row, col);

			// The action is consumed only if the actor survived the counter.
			if (!isKillCounter) {
				// if it is not dead it will do the resets
				actor.remainingActionConsume(false);
				if (EffectManager.wearingOffEffects(actor, Const.ESpec.WEARS_OFF_AFTER_ATTACK))
					actor.map.mapUiConnector.updateUiUnitEffectIndicator(actor);
			}
				
			return isKillCounter;//killed counter
	}

}
