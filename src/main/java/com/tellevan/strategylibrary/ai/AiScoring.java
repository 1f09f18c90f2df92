/*
 * Scores how well one unit fits one AI task and stores the result in the pairing's score field.
 * genPossibleAssignmentScore picks a raw score by task type. Production pairings start from the Ai
 * instance's factory score instead. Along the way it may set the task's execution order or the
 * pairing's chosen spell. alterScoreOnDistance then adds the task's base priority and modifier,
 * and divides positive totals by an adjusted distance, so nearer tasks rank higher. The distance
 * starts as the tile distance from the doer to the task location, but branches that find the
 * target hittable from the current spot reset it to 1.
 */
package com.tellevan.strategylibrary.ai;

import android.util.Log;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.unit.DamageManager;
import com.tellevan.strategylibrary.unit.EffectManager;

class AiScoring {

    /**
     * Writes pair.score and may also write pair.usableWeaponEffectAsSpell and the task's exec
     * order. Because the order is stored on the task, each call that reaches a setExecOrder branch
     * overwrites whatever an earlier call left there.
     */
    public static void genPossibleAssignmentScore(Ai ai, final Ai.AiPossAssign pair, final Ai.InfoLists infoLists, boolean hasUsableSpell) {
        Unit possibleTaskDoer = pair.possibleTaskDoer;
        Ai.AiTask task = pair.task;
        float finalScore = 0.0f;
        // An int tile count; it is widened to float only when it is passed to alterScoreOnDistance
        // at the end.
        int distanceOfTask = WorldMap.getTileDistance(possibleTaskDoer, task.getLocationOfAnyTarget()); // beeline distance to the position before moving
        Unit theTargetRaw = task.getTarget();
        // Defaults to the raw target; the friendly-spell branch still falls back to the raw target
        // when this ends up null.
        Unit targetForScoreAndMend = theTargetRaw;
        if (theTargetRaw != null && theTargetRaw.isCarriedDamagable(null)) { // score the carried unit as if it was the main target
            targetForScoreAndMend = theTargetRaw.getFirstCarriedUnitToDamage();
        }
        Unit theBridgeWorker = infoLists.theBridgeWorker;
        // Identity check against the one bridge worker; the bridge-mending and bridge-building
        // branches multiply its raw score by 100.
        final boolean isBridgeWorker = (theBridgeWorker != null && theBridgeWorker == possibleTaskDoer);
        // The production branch only nudges the factory score: +10 for attack, spell and occupy
        // tasks, -20 for defending, and penalties of 40 and 60 for peaceful neutral or passive
        // targets.
        if (pair.forProduction) {
            finalScore = ai.genPossibleScoreForFactoryProduction(infoLists, possibleTaskDoer, task, finalScore);
            switch (task.getTaskType()) {
                case Ai.TASK_TC_ATTACK:
                case Ai.TASK_ATTACK_ENEMY_UNIT:
                case Ai.TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
                case Ai.TASK_ATTACK_ENEMY_BUILDING:
                case Ai.TASK_SPELL_ON_FRIENDLY_UNIT:
                    finalScore += 10;
                    if (targetForScoreAndMend != null) {
                        if (targetForScoreAndMend.getPlayer().isNeutral() && (!targetForScoreAndMend.canAttack() || targetForScoreAndMend.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_PEACEFUL)))
                            finalScore -= 40;   // don't go for peaceful neutral units
                        if (targetForScoreAndMend.isPassiveUnitForAiTargeting())
                            finalScore -= 60;
                    }
                    break;
                case Ai.TASK_TC_OCCUPY_ENEMY:
                case Ai.TASK_TC_OCCUPY_NEUTRAL:
                    finalScore += 10;
                    break;
                case Ai.TASK_TC_GO_DEFEND:
                    finalScore -= 20;
                    break;
            }
        } else {
            switch (task.getTaskType()) {
                case Ai.TASK_DO_WATER_CARRY:
                    task.setExecOrder(Ai.EXEC_WATER_CARRY);
                    finalScore = 20.0f;
                    break;
                // The base is -2 for menders and healers, 0 for non-carriers, and -1 for the
                // remaining carriers, plus 1 if the unit can attack. For example, an attacking
                // non-carrier already on the tile gets 0+1+10 = 11.
                case Ai.TASK_TC_GO_DEFEND: {
                    float baseScore = -1.0f;
                    if (possibleTaskDoer.canMend() || possibleTaskDoer.canHeal())
                        baseScore = -2.0f;
                    else if (!possibleTaskDoer.canCarry())
                        baseScore = 0.0f;
                    if (possibleTaskDoer.canAttack())
                        baseScore += 1.0f;
                    // A distance of 0 means the doer already stands on the target location;
                    // alterScoreOnDistance later treats that as 1.
                    if (distanceOfTask == 0)
                        finalScore = baseScore + 10.0f;
                    else if (possibleTaskDoer.canMoveToTile(ai.map, task.getTarget(), null, true))
                        finalScore = baseScore + 5.0f;
                    else if (distanceOfTask < possibleTaskDoer.getMovementRange() * 1.5)
                        finalScore = baseScore + 1.0f;
                    else
                        finalScore = baseScore;
                    break;
                }
                case Ai.TASK_TC_OCCUPY_ENEMY:
                case Ai.TASK_TC_OCCUPY_NEUTRAL: {
                    int mvRange = possibleTaskDoer.getMovementRange();
                    // Clamped so the integer division at the second tier never divides by zero.
                    // For example, distance 5 with range 2 gives 5/2 = 2, which scores 19.
                    if (mvRange <= 0)
                        mvRange = 1;
                    if (possibleTaskDoer.canOccupyBuildingOrCanTransformToOne() && task.getTarget().isOccupiable()) {
                        if (task.getTaskType() == Ai.TASK_TC_OCCUPY_NEUTRAL && task.getTarget() != null
                                && task.getTarget().isOccupiable() && task.getTarget().hasSpecUnitAction(Unit.ESpecUnitAction.AI_NOT_OCCUPIES)) {
                            finalScore = 1; // target is not to be occupied by the ai
                        } else {
                            // Multiplying by the distance cancels the later division. With
                            // distance 3, 60*3 = 180, so the final score is (priority + 180)/3 =
                            // 60 + priority/3.
                            if (possibleTaskDoer.getMovementRange() >= distanceOfTask) {
                                finalScore = (15 + 45);
                                task.setExecOrder(Ai.EXEC_OCCUPY_TC);
                                finalScore *= distanceOfTask;
                            } else if ((distanceOfTask / mvRange) <= 2) {
                                finalScore = 19;
                            } else if (possibleTaskDoer.canHeal() || possibleTaskDoer.canMend())
                                finalScore = -1;
                            else
                                finalScore = 10;
                        }
                    } else
                        finalScore = 0;
                    // The +10 for neutral buildings applies in every sub-branch, including the one
                    // that set the score to 0.
                    if (task.getTaskType() == Ai.TASK_TC_OCCUPY_NEUTRAL) {
                        finalScore += 10;
                    }
                    break;
                }
                case Ai.TASK_TC_ATTACK:
                case Ai.TASK_ATTACK_ENEMY_UNIT:
                case Ai.TASK_ATTACK_ENEMY_BUILDING:
                {
                    boolean canAttack = possibleTaskDoer.canAttackWithTransform() && targetForScoreAndMend != null;
                    if (canAttack) {
                        // If the target can be shot from where the doer stands, the distance
                        // becomes 1, which lets the first tier's kill check apply and removes the
                        // distance penalty.
                        boolean canshootImmediate = possibleTaskDoer.canShootToTile(ai.map, targetForScoreAndMend);
                        if (canshootImmediate)
                            distanceOfTask = 1;
                        // Simulates one attack. damageOfAttack is the HP lost in that simulation.
                        float hpAfterAttack = DamageManager.applyDamageCalculationGetNewHP(possibleTaskDoer, targetForScoreAndMend, false, 1f, true);
                        float damageOfAttack = targetForScoreAndMend.hp - hpAfterAttack;
                        float valueOfTarget = targetForScoreAndMend.getUnitValue();
                        // The tiers run in this order: an adjacent or immediate kill
                        // (value*10+10), out-ranging the target's movement (value*2+3), a kill
                        // reachable by moving then attacking (value*1.5+2), and finally a
                        // fallback. For example, a value-5 target killed in one shot scores 60
                        // here and 70 after the kill bonus below.
                        if (distanceOfTask == 1 && hpAfterAttack == 0.0f) {
                            finalScore = ((valueOfTarget * 10.0f) + 10);
                            task.setExecOrder(Ai.EXEC_ATTACK_ONE_SHOT_KILL);
                        } else if (canshootImmediate && possibleTaskDoer.rangeAttack > targetForScoreAndMend.getMovementRange()) {
                            finalScore = ((valueOfTarget * 2.0f) + 3);
                            task.setExecOrder(Ai.EXEC_ATTACK_OTHERS);
                        } else if ((possibleTaskDoer.rangeAttack + possibleTaskDoer.getMovementRange()) >= distanceOfTask && hpAfterAttack == 0.0f) {
                            finalScore = ((valueOfTarget * 1.5f) + 2);
                            task.setExecOrder(Ai.EXEC_ATTACK_ONE_SHOT_KILL);
                        } else {
                            // The fallback gives -10 to healers and menders and -100 to vein
                            // transporters, which lose a further 30 below; other units get 0.
                            if (possibleTaskDoer.canMend() || possibleTaskDoer.canHeal()) {
                                finalScore = -10.0f;
                            } else {
                                if (possibleTaskDoer.canCarry() && possibleTaskDoer.hasSpecUnitAction(Unit.ESpecUnitAction.TRANSPORTING_VEIN))
                                    finalScore = -100;
                                else {
                                    task.setExecOrder(Ai.EXEC_ATTACK_OTHERS);
                                    finalScore = 0;
                                }
                            }
                        }
                        // The damage bonus is 2*value for a kill, otherwise the share of max HP
                        // removed times 2*value. For example, 3 damage on hpMax 10 with value 4
                        // adds 3*2/10*4 = 2.4. Hits under 5% instead add 1.5*value-2.
                        if (hpAfterAttack == 0) {
                            finalScore += (valueOfTarget * 2.0f);  // a kill gets the full value
                        } else {
                            float hpPercAttacked = (damageOfAttack / targetForScoreAndMend.hpMax);
                            if (hpPercAttacked < 0.05) {
                                finalScore -= 2;
                                finalScore += (valueOfTarget * 1.5f);
                            } else {
                                finalScore += damageOfAttack * 2.0f / targetForScoreAndMend.hpMax * valueOfTarget;
                            }
                        }
                        if (targetForScoreAndMend.isFactory())
                            finalScore += ((2.5f));
                        if (possibleTaskDoer.isHaveBonusAgainst(targetForScoreAndMend.type))
                            finalScore += (2.0f);
                        if (targetForScoreAndMend.hasSpecUnitAction(Unit.ESpecUnitAction.CAN_NOT_COUNTERATTACK))
                            finalScore += (0.5f);
                        if(possibleTaskDoer.hasSpecUnitAction(Unit.ESpecUnitAction.TRANSPORTING_VEIN))
                            finalScore -= 30.0f;
                        if (targetForScoreAndMend.getPlayer().isNeutral())
                            finalScore -= 15;
                        if (targetForScoreAndMend.isPassiveUnitForAiTargeting())
                            finalScore -= 20;
                    } else
                        finalScore = 0;
                }
                break;
                case Ai.TASK_SPELL_ON_ENEMY_UNIT_OR_CONVERT:
                case Ai.TASK_SPELL_ON_FRIENDLY_UNIT: {
                    // If no carried unit was found for a friendly spell, the spell targets the raw
                    // target.
                    Unit targetUnit = targetForScoreAndMend;
                    if (task.getTaskType() == Ai.TASK_SPELL_ON_FRIENDLY_UNIT && targetUnit == null)
                        targetUnit = theTargetRaw;
                    if (targetUnit != null) {
                        // hasUsableSpell is passed straight to the spell lookup. For friendly
                        // spells a second lookup on the raw target runs when the first finds
                        // nothing.
                        pair.usableWeaponEffectAsSpell = possibleTaskDoer.getBestSpellOnUnit(targetUnit, true, hasUsableSpell);
                        if (task.getTaskType() == Ai.TASK_SPELL_ON_FRIENDLY_UNIT && pair.usableWeaponEffectAsSpell == null)
                            pair.usableWeaponEffectAsSpell = possibleTaskDoer.getBestSpellOnUnit(theTargetRaw, true, hasUsableSpell);

                        Const.EffectDef effDef = pair.usableWeaponEffectAsSpell != null ? EffectManager.getEffectDefSafe(pair.usableWeaponEffectAsSpell) : null;
                        // If the doer can apply the effect at the target's tile from where it
                        // stands, the distance becomes 1 below.
                        boolean selfEffectCanUse = possibleTaskDoer.canConvertToTile(ai.map, targetUnit.getSafeRow(), targetUnit.getSafeCol(), 0, effDef);
                        float effTypeScore = 0.0f;
                        if (effDef != null)
                            effTypeScore = effDef.getPriority().intValue() / 100.0f;
                        if (targetUnit.getPlayer().isNeutral())
                            effTypeScore -= 15;
                        if (targetUnit.isPassiveUnitForAiTargeting())
                            effTypeScore -= 20;
                        finalScore = effTypeScore;
                        if (selfEffectCanUse)
                            distanceOfTask = 1;
                        // The exec order is set even when no spell was found and effDef is null.
                        task.setExecOrder(Ai.EXEC_SPELL_ON_ENEMY_OR_CONVERT);
                    } else
                        finalScore = 0;
                    break;
                }
                // Only the raw score changes here; alterScoreOnDistance fixes this task's distance
                // at 2.
                case Ai.TASK_SAVE_OWN_ASS:
                    if (possibleTaskDoer.isUnitFatallyInjured())
                        finalScore = 3;
                    else
                        finalScore = 1;
                    break;
                // Unfinished buildings rank highest: adjacent with an action left, bridges score
                // 100, factories 94 and others 87. Only TASK_MEND_UNIT gets the square-root
                // distance later; TASK_HEAL_UNIT is divided by the plain distance.
                case Ai.TASK_HEAL_UNIT:
                case Ai.TASK_MEND_UNIT: {
                    if (distanceOfTask <= 1 && task.getTarget().isUnderConstruction && possibleTaskDoer.isRemainingAction()) {
                        if (task.getTarget().isFactory())
                            finalScore = 94;
                        else if (task.getTarget().isBridgeLikeUnitType())
                            finalScore = 100;
                        else
                            finalScore = 87;
                    } else {
                        // Linear in distance so the later division flattens it. For example, a
                        // factory at distance 4 gives 16*4+43 = 107, and mending then divides by
                        // sqrt(4) = 2.
                        if (task.getTarget().isUnderConstruction && (possibleTaskDoer.getMovementRange() + 1) >= distanceOfTask && possibleTaskDoer.isRemainingAction()) {
                            if (task.getTarget().isFactory())
                                finalScore = ((16 * distanceOfTask) + 43);
                            else if (task.getTarget().isBridgeLikeUnitType())
                                finalScore = ((17 * distanceOfTask) + 55);
                            else
                                finalScore = ((13 * distanceOfTask) + 38); // the score gets divided by the distance later
                        } else {
                            if (task.getTarget().isUnderConstruction) {
                                if (task.getTarget().isFactory())
                                    finalScore = 34;
                                else if (task.getTarget().isBridgeLikeUnitType())
                                    finalScore = 85;
                                else
                                    finalScore = 7;
                            } else if (distanceOfTask <= 1 && possibleTaskDoer.isRemainingAction())
                                finalScore = 86;
                            else if (distanceOfTask <= possibleTaskDoer.getMovementRange() + 1 && possibleTaskDoer.isRemainingAction()) {
                                finalScore = ((12 * distanceOfTask) + 32);
                            } else
                                finalScore = 0;
                        }
                    }
                    // The ×100 is applied before the priority is added, so it dominates the
                    // priority. This also logs at error level on every call that matches.
                    if(task.getTarget().isBridgeLikeUnitType() && isBridgeWorker) {
                        Log.e("Bridge", "Master Bridge mender! :" + possibleTaskDoer.logMe());
                        finalScore *= 100.0f;
                    }
                    break;
                }
                case Ai.TASK_TC_BUILD_DEFENSE:
                case Ai.TASK_TC_BUILD_DEFENSE_WALL:
                // An adjacent doer with an action left gets 50.5, a doer reachable this turn gets
                // 12*distance+38, and every other doer gets 11.
                case Ai.TASK_BUILD_CASTLE: {
                    if (distanceOfTask <= 1 && possibleTaskDoer.isRemainingAction())
                        finalScore = ((38 * 1.0f) + 12 + 0.5f);
                    else if (distanceOfTask <= possibleTaskDoer.getMovementRange() + 1 && possibleTaskDoer.isRemainingAction()) {
                        finalScore = ((12 * distanceOfTask) + 38);
                    } else
                        finalScore = 11.0f;
                    break;
                }
                case Ai.TASK_BUILD_FACTORY:
                case Ai.TASK_BUILD_TECH_CENTER: {
                    if (distanceOfTask <= 1 && possibleTaskDoer.isRemainingAction())
                        finalScore = 88;
                    else if (distanceOfTask <= possibleTaskDoer.getMovementRange() + 1 && possibleTaskDoer.isRemainingAction()) {
                        finalScore = ((16 * distanceOfTask) + 43);
                    } else
                        finalScore = 11.0f;
                    break;
                }
                // A bridge-builder that is out of reach still gets 38, higher than the 11 other
                // out-of-reach build tasks get; the bridge worker's score is multiplied by 100.
                case Ai.TASK_BUILD_BRIDGE:
                    if (distanceOfTask <= 1 && possibleTaskDoer.isRemainingAction())
                        finalScore = 85;
                    else if (distanceOfTask <= possibleTaskDoer.getMovementRange() + 1 && possibleTaskDoer.isRemainingAction()) {
                        finalScore = ((13 * distanceOfTask) + 48);
                    } else
                        finalScore = 38;
                    if (isBridgeWorker)
                        finalScore *= 100.0f;
                    break;
                // Combined with the distance of 100 set later, a positive total after the priority
                // is added shrinks a hundredfold.
                case Ai.TASK_WANDERING_AROUND:
                    finalScore = -1.0f;
                    break;
                // Task types with no case, exploring among them, get a raw 0 and rely on their
                // priority alone.
                default:
                    finalScore = 0;
                    break;
            }
        }
        pair.score = alterScoreOnDistance(task, finalScore, distanceOfTask);
    }

    /**
     * Exploring and self-saving use a fixed distance of 2 and wandering uses 100. Mend and build
     * tasks use the square root of the distance, with a floor of 1, so distance 9 counts as 3.
     * Every other type uses the distance as given.
     */
    public static float alterScoreOnDistance(Ai.AiTask task, float finalScore, float distanceOfTask) {
        if (task.getTaskType() == Ai.TASK_EXPLORING || task.getTaskType() == Ai.TASK_SAVE_OWN_ASS)
            distanceOfTask = 2;
        else if (task.getTaskType() == Ai.TASK_WANDERING_AROUND)
            distanceOfTask = 100;
        else if (task.getTaskType() == Ai.TASK_MEND_UNIT || task.getTaskType() == Ai.TASK_BUILD_FACTORY || task.getTaskType() == Ai.TASK_BUILD_TECH_CENTER
                || task.getTaskType() == Ai.TASK_BUILD_BRIDGE || task.getTaskType() == Ai.TASK_TC_BUILD_DEFENSE_WALL || task.getTaskType() == Ai.TASK_BUILD_CASTLE
                || task.getTaskType() == Ai.TASK_TC_BUILD_DEFENSE)
            distanceOfTask = (float) Math.sqrt(Math.max(distanceOfTask, 1.0f));

        if (distanceOfTask <= 0.0f)
            distanceOfTask = 1.0f; // avoid dividing by zero or a negative distance
        finalScore = task.getTaskRealBasePriority() + task.priorityModifier + finalScore;
        // Only positive totals are divided, so a negative total keeps its full size at any
        // distance.
        if (finalScore > 0)
            finalScore = finalScore / distanceOfTask;
        return finalScore;
    }

}
