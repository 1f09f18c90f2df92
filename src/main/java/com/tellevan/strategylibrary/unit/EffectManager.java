/*
 * Attaches, runs, counts down and removes effects on units, and answers whether a unit can use or
 * target an effect. `applyEffect` is the entry point. It limits nested calls with a per-thread
 * depth counter, resolves the definition, and then either runs the effect over an area or attaches
 * an `EffectAffect` to the unit and runs it. Running applies property changes to the target and
 * caster, consumes sacrifices, performs special actions and drops non-sticky or instant affects.
 * The shared state lives on each `Unit`: the `weaponEffectAffects` list, the `weaponEffects`
 * slot-to-definition array and the `weaponEffectOptionCooldown` map from definition ID to
 * remaining turns.
 */
package com.tellevan.strategylibrary.unit;

import android.util.Log;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Const.ECost;
import com.tellevan.strategylibrary.Const.EEffectTriggers;
import com.tellevan.strategylibrary.Const.ESpec;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Const.EeffectBehaviours;
import com.tellevan.strategylibrary.Const.EeffectRemovesEnchants;
import com.tellevan.strategylibrary.Const.EeffectTargets;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.Unit.EActionTarget;
import com.tellevan.strategylibrary.Unit.EQueryIndicators;
import com.tellevan.strategylibrary.Unit.ESpecUnitAction;
import com.tellevan.strategylibrary.Unit.EffectAffect;
import com.tellevan.strategylibrary.Unit.PropChgModifiers;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.WorldMap.CausingUnitInfoPack;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadEffectDefs;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

import org.andengine.util.adt.array.ArrayUtils;

public class EffectManager {
	/**
	 * Upper bound on nested `applyEffect` calls on one thread. It also caps the recursion depth of
	 * `isUnitNotTransformableHere`.
	 */
	private static final int MAX_SAFE_DEPTH=20;
	/**
	 * Each thread has its own nesting count. The value is created on the first `applyEffect` call
	 * and removed again when the outermost call returns, so an idle thread holds no value.
	 */
	private static final ThreadLocal<Integer> depthCounter=new ThreadLocal<Integer> ();

	/**
	 * Results of `getEffectUnUsableReason`. The checks run in a fixed order and the first failing
	 * one is reported. `USABLE` means every check passed.
	 */
	public enum EEffectUnUsableReason {
		COOLDOWN,REQUIREMENT,SHOPITEM,POPLIMIT,NEED_UN_GARRISON,NEED_ITS_BUILDER_GARRISON,NO_ACTION_REMAINED,
		NEED_SPEC_COST_UNIT,NEED_SPEC_COST_CORPSE,CAN_NOT_TRANSFORM_THERE,USABLE
	};
	
	
	/**
	 * Slot mode: removes affects whose definitions list this weapon slot among their removing
	 * slots.
	 */
	public static boolean disenchantBySlot(Unit unit, int slot,EeffectRemovesEnchants disenchantWhichEnchantment) {
		return disenchantBySlotOrGroup(unit,slot,disenchantWhichEnchantment,null);
	}	
	/**
	 * Group mode: removes affects whose definitions belong to one of `ef`'s removable groups,
	 * using `ef`'s own choice of which enchantments to remove.
	 */
	public static boolean disenchantByGroup(Unit unit,EffectDef ef) {
		return disenchantBySlotOrGroup(unit,null,ef.getRemovesBuffs(),ef);
	}
	
	/**
	 * Slot mode applies when `slot` is non-null. Group mode applies only when there is no slot and
	 * `ef` has removable groups. With neither, nothing is touched and false is returned. Returns
	 * true if at least one affect was removed.
	 */
	private static boolean disenchantBySlotOrGroup(Unit unit, Integer slot,EeffectRemovesEnchants disenchantWhichEnchantment,EffectDef ef) {
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","disenchantBySlot 1");
		boolean isItSlot=slot!=null;
		boolean isItGroup=!isItSlot && ef!=null && ef.hasRemovesEffectGroups();
		boolean hasRemoves=false;
		// A null choice is treated as `NONE`. In slot mode this removes nothing, because the inner
		// check needs `ALL` or a non-allied caster with a choice other than `NONE`.
		if (disenchantWhichEnchantment==null) {
			disenchantWhichEnchantment=EeffectRemovesEnchants.NONE;
		}
		// Group removal with no explicit choice is raised to `ALL`, so it strips affects cast by
		// allies and by enemies alike.
		if (disenchantWhichEnchantment==EeffectRemovesEnchants.NONE && isItGroup) disenchantWhichEnchantment=EeffectRemovesEnchants.ALL;
		if ((isItSlot || isItGroup) && unit.weaponEffectAffects!=null) {
			// The loop walks a clone because `removeEffect` takes entries out of the live list
			// while it runs.
			for (EffectAffect effectAffect:unit.getWeaponEffectsListClone()) {
				EffectDef effectAffectDef=effectAffect.getEffectDef();
				// `&&` binds tighter than `||`, so in group mode every affect is a candidate here.
				// In slot mode the definition must carry removing slots that include this slot.
				if (isItGroup || isItSlot && (effectAffectDef.removingWeaponSlots!=null) && effectAffectDef.hasSlotAsRemovingWeaponSlot(slot) ) {
					// The live list is checked again because a removal made earlier in this loop
					// may already have taken this affect off the unit.
					if (unit.weaponEffectAffects.contains(effectAffect)) {
						hasRemoves=disenchantBySlotInner(unit,disenchantWhichEnchantment,ef,isItGroup,hasRemoves,effectAffect,effectAffectDef);
					}
				}
			}
		}
		return hasRemoves;
	}
	/**
	 * Returns `hasRemoves` unchanged unless it removes this affect. An allied caster's affect is
	 * removed only with `ALL`. A non-allied caster's affect is removed with any choice except
	 * `NONE`. An affect whose caster player cannot be found is never removed here.
	 */
	private static boolean disenchantBySlotInner(Unit unit,
			EeffectRemovesEnchants disenchantWhichEnchantment, EffectDef ef,
			boolean isItGroup, boolean hasRemoves, EffectAffect effectAffect,
			EffectDef effectAffectDef) {
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","disenchantBySlot 2");
		Player casterOfEffect=effectAffect.getCasterPlayer(unit.map.game);
		if (casterOfEffect!=null && ((casterOfEffect.isAlly(unit.getPlayer()) && disenchantWhichEnchantment==EeffectRemovesEnchants.ALL) || (!casterOfEffect.isAlly(unit.getPlayer()) && disenchantWhichEnchantment!=EeffectRemovesEnchants.NONE)) ) {
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","disenchantBySlot 3");
			// In group mode `ef` is non-null, which `disenchantBySlotOrGroup` guarantees. The
			// affect must belong to one of `ef`'s removable groups.
			if (!isItGroup || effectAffectDef.isInGroup(ef.getRemovesEffectGroups())) {
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","disenchantBySlot 4");
				// Affects supplied to the unit by an aura are left in place.
				if (!unit.map.auras.isEffectFromAuraOnUnit(unit,effectAffect)) {
					removeEffect(unit, effectAffect,false);
					hasRemoves=true;
				}
			}
		}
		return hasRemoves;
	}
	
	/**
	 * Removing the EA from the units EA list. and adjust SparseArray (weapon effect)
	 * @param isDestroyAll If true, the instance is left in the list, only the weapon effect slot is adjusted
	 */
	public static void removeWeaponEffectAffect(Unit unit,EffectAffect effectAffectToRemove,boolean isDestroyAll) {
		if (!isDestroyAll && unit.weaponEffectAffects!=null) {
			unit.weaponEffectAffects.remove(effectAffectToRemove);
		}
		EffectDef effectDefOfEffect=effectAffectToRemove.getEffectDef();
		if (effectDefOfEffect.isWeaponEffectPlacer() && unit.weaponEffects!=null) {
			// The slot is cleared only while it still holds exactly the definition this placer put
			// there. A slot later overwritten by a different definition stays untouched.
			if (unit.weaponEffects.get(effectDefOfEffect.placedAsWeaponEffectSlot)==effectDefOfEffect.placedAsWeaponEffectEffectDefID) {
				unit.weaponEffects.delete(effectDefOfEffect.placedAsWeaponEffectSlot);
			}
		}
	}
	/**
	 * Normal application: the effect is attached and run, not just checked as a born-with effect.
	 */
	public static boolean applyEffect(Unit unit,int effectDefID,Unit caster,int origin,PropChgModifiers alter){
		return applyEffect(unit,effectDefID,caster,origin,false,alter);
	}
	/**
	 * 
	 * @param origin 0=from unit or spell, 1 from map
	 */
	public static boolean applyEffect(Unit unit,int effectDefID,Unit caster,int origin,boolean isBornWith,PropChgModifiers alter){
		if (EffectManager.depthCounter.get()==null) {
			EffectManager.depthCounter.set(0);
		}
		if (EffectManager.depthCounter.get()>=MAX_SAFE_DEPTH) {
			String message="Looping effect:"+getEffectDefSafe(effectDefID).effectNameString+" from:"+caster.name();
			unit.map.mapUiConnector.showMessage(null,message,true);
			Log.e("LOOP", message);
			return false;
		}
		boolean ret=true;
		try{
			// The counter is raised inside the `try` so the `finally` block balances it even if
			// applying throws.
			EffectManager.depthCounter.set(EffectManager.depthCounter.get()+1);
			EffectDef ef=getEffectDefSafe(effectDefID);
			// Area-inflicting definitions are centred on the target unit's location and run with
			// the caster as origin, instead of being attached to the target.
			if (ef.isInflictsArea()) {
				runEffectAffectEnvironmental(unit.getSafeLocation(), ef, caster);
			} else {
				ret=applyEffectOnUnit(unit, caster, origin, isBornWith, ef,alter);
			}
		} finally {
			EffectManager.depthCounter.set(EffectManager.depthCounter.get()-1);
			// Removing the value at zero leaves the thread clean for the next top-level call.
			if (EffectManager.depthCounter.get()==0) {
				EffectManager.depthCounter.remove();
			}
		}
		return ret;
	}
	
	/**
	 * Loads every definition known from the file index once through `getEffectDefSafe`. It then
	 * sets the flag, so later calls return the cache straight away.
	 */
	public static SparseArrayToGson<EffectDef> getEffectDefsFullLoaded(){
		if (!FileHandling.fileIdentificationsEffectFullLoaded) {
			for (Integer effectDefID:FileHandling.fileIdentificationsEffects.keySet()) {
				getEffectDefSafe(effectDefID);
			}
			FileHandling.fileIdentificationsEffectFullLoaded=true;
		}
		return Const.effectDefs;
	}
	/**
	 * Definitions are loaded lazily. On a cache miss with a known file entry, the definition file
	 * is read from the app assets before the cache is read again. A null ID returns null. An ID
	 * without a file entry falls through to the plain cache lookup.
	 */
	public static EffectDef getEffectDefSafe(Integer effectDefID) {
		if (effectDefID!=null) {
			if (!Const.effectDefs.contains(effectDefID)) {
				if (FileHandling.fileIdentificationsEffects.containsKey(effectDefID)) {
		        	LoadEffectDefs.loadEffectDefinition(ZTSApplication.getContext().getAssets(), FileHandling.fileIdentificationsEffects.get(effectDefID).filenameWithExtension, null);
		        	Log.e("LOADEFFECT","Dynamic load:"+effectDefID+" "+FileHandling.fileIdentificationsEffects.get(effectDefID).idString);
				}
			}
	        return Const.effectDefs.get(effectDefID);
		}
		return null;
	}
	/**
	 * Bubble sorts effect def IDs by their file priority, unknown IDs count as the lowest priority.
	 * @param ascending True for ascending priority order, false for descending
	 */
	public static void sortByPriority(int[] effectDefIDs,boolean ascending) {
		HashMap<Integer,FileHandling.FileIdentificationEffect> fileIdentifications=FileHandling.fileIdentificationsEffects;
		int len=effectDefIDs.length;
		for (int i=0;i<len-1;i++) {
			for (int j=0;j<len-i-1;j++) {
				int priority=fileIdentifications.containsKey(effectDefIDs[j])?fileIdentifications.get(effectDefIDs[j]).priority:Integer.MAX_VALUE;
				int priorityNext=fileIdentifications.containsKey(effectDefIDs[j+1])?fileIdentifications.get(effectDefIDs[j+1]).priority:Integer.MAX_VALUE;
				if ((ascending && priority>priorityNext) || (!ascending && priority<priorityNext)) {
					int swap=effectDefIDs[j];
					effectDefIDs[j]=effectDefIDs[j+1];
					effectDefIDs[j+1]=swap;
				}
			}
		}
	}
	/**
	 * Returns true when the effect is applicable to the unit, or to at least one unit in its
	 * carrier. With `isBornWith` the applicability is only checked and nothing is attached or run.
	 * Origin 1 (map) skips the applicability check entirely. Any exception is rethrown with the
	 * definition IDs, caster, target and stack trace in the message.
	 */
	private static boolean applyEffectOnUnit(Unit unit,Unit caster,
			int origin, boolean isBornWith, EffectDef ef,PropChgModifiers alter) {
		// The definition's related ID is captured before the spell swap below so the log can show
		// both steps of the chain.
		int origEffectDefID=ef.effectDefIDRelated;
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","applyEffect start, ef:"+ef.effectNameString);
		boolean ret=false;
		boolean isAppliedFromMap=origin==1;
		try {
			// An `EFFECT_SPELL` with a related effect acts through that related definition. The
			// swap happens only once; a further related effect is reached later through
			// `applyEffectAttachAndRunRelated`.
			if (ef.hasRelatedEff() && ef.effectBehaviour==EeffectBehaviours.EFFECT_SPELL) {
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","applyEffect changed spell from "+ef.effectNameString);
				ef=getEffectDefSafe(ef.effectDefIDRelated);
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","applyEffect changed spell to spell:"+ef.effectNameString);
			}
			int finalEffectDefID=ef.effectDefIDRelated;
			// With `CAN_AFFECT_ALL_IN_CARRIER`, a carried target spreads the effect to every unit
			// in the same carrier, each checked on its own.
			if (unit.isCarriedCurrently()&& ef.hasSpec(ESpec.CAN_AFFECT_ALL_IN_CARRIER)) {
				Unit carrier=unit.carriedBy;
				// A copy is iterated so changes to the carrier's list during application do not
				// disturb the loop.
				ArrayList<Unit> carriedUnits=new ArrayList<Unit>(carrier.getCarriedUnits());
				for (Unit unitInCarrier:carriedUnits) {
					if (isAppliedFromMap || isEffectOfCasterApplicableOnMe(unitInCarrier,ef,caster,false,true)) {
						if (!isBornWith) applyEffectAttachAndRun(unitInCarrier, caster, origin, ef,isAppliedFromMap,null,alter);
						ret=true;
					}
				}
			} else {
				if (isAppliedFromMap || isEffectOfCasterApplicableOnMe(unit,ef,caster,false,true)) {
					if (!isBornWith) applyEffectAttachAndRun(unit, caster, origin, ef,isAppliedFromMap,null,alter);
					ret=true;
				} else {
					if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","not applicable effect def_id:"+ef.effectDefID+" related:"+origEffectDefID+" 2xrelated:"+finalEffectDefID);
				}
			}
		} catch (Exception e) {
			String casterName=caster!=null?caster.name():"caster is null!";
			throw new RuntimeException("Effect apply error: efdef:"+ef.effectDefID+" rel:"+origEffectDefID +" caster:"+casterName+" this:"+unit.name()+ Log.getStackTraceString(e));
		}
		return ret;
	}

	/**
	 * Convenience wrapper that builds the modifiers from a single float multiplier.
	 */
	public static void applyEffectAttachAndRunFORKOTLIN(Unit unit,Unit attacker,int origin, EffectDef ef,boolean isAppliedFromMap,EffectAffect existingEffectAffect,float multiHP) {
		applyEffectAttachAndRun(unit, attacker, origin, ef, isAppliedFromMap, existingEffectAffect,new PropChgModifiers(multiHP));
	}
	/**
	 * Without a supplied `existingEffectAffect`, an effect already on the unit is removed first,
	 * so reapplying it gives a fresh affect with undone property changes and new turns. With a
	 * supplied affect, the affect already present is reset from it instead. New affects are
	 * appended only after the group-uniqueness sweep, so that sweep never removes the affect just
	 * created.
	 */
	public static void applyEffectAttachAndRun(Unit unit,Unit caster,int origin, EffectDef ef,boolean isAppliedFromMap,EffectAffect existingEffectAffect,PropChgModifiers alter) {
		if (unit.weaponEffectAffects==null) unit.weaponEffectAffects=new ArrayList<EffectAffect>();
		EffectAffect effectAlreadyHere=isEffectAlreadyOnUnit(unit,ef);
		//Without a given existing affect, the same effect already on the unit is removed and applied again
		if (existingEffectAffect==null && effectAlreadyHere!=null) {
			removeEffect(unit,effectAlreadyHere,false);
			// The lookup is repeated because `removeEffect` takes off only the one affect it was
			// given.
			effectAlreadyHere=isEffectAlreadyOnUnit(unit,ef);
		}
		EffectAffect effectToUse=effectAlreadyHere!=null?effectAlreadyHere:null;
		effectAlreadyHere=applyEffectGetEffectAffect(unit, caster, origin, ef,isAppliedFromMap,effectToUse,existingEffectAffect,alter);
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+" is triggered?:"+ef.effectBehaviour.name());
		// True when no affect was reused, which means `applyEffectGetEffectAffect` built a new
		// one.
		boolean isNew=effectToUse==null;
		if (ef.hasSpec(ESpec.UNIQUE_WITHIN_GROUP) && ef.groups!=null) {
			// `UNIQUE_WITHIN_GROUP` removes other affects sharing a group with this definition.
			// Affects of the same definition object are kept, since they are compared by identity.
			for (EffectAffect curEffectAffect:unit.getAttachedEffectsClone()) {
				Const.EffectDef curEffectDef=curEffectAffect.getEffectDef();
				if (curEffectDef.isInGroup(ef.groups) && ef!=curEffectDef) {
					removeEffect(unit, curEffectAffect,false);
				}
			}
		}
		
		if (isNew) {
			EffectManager.addWeaponEffectAffect(unit, effectAlreadyHere);
			unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
		}
		// A `TRIGGERED_EFFECT` is only attached here and waits for its trigger, unless its
		// definition allows an instant run.
		if (ef.effectBehaviour!=EeffectBehaviours.TRIGGERED_EFFECT || ef.isTriggeredInstantRunnable()) {
			applyEffectRun(unit, caster, effectAlreadyHere,isNew, alter, false);
		}
	}
	/**
	 *
	 * @param isTriggeredRun True IFF caused by a trigger (eg. player starts turn, enemy moves, etc.)
	 */
	public static void applyEffectRun(Unit unit, Unit caster,EffectAffect effectAlreadyHere,boolean isNew,PropChgModifiers alter,boolean isTriggeredRun) {
		EffectDef ef=effectAlreadyHere.getEffectDef();
			
		if (alter.casterPlayer==null) {
			alter.casterPlayer=effectAlreadyHere.getCasterPlayer(unit.map.game);
		}
		Unit casterOfEffect;
		if (alter.casterUnit!=null) {
			casterOfEffect=alter.casterUnit;
		} else {
			casterOfEffect=effectAlreadyHere.effectCasterUnit;
		}
		if (Defines.isL()) Defines.logv("applyEffectRun","SAVING to effectAlternators.casterPlayer adding effect affect, casting player:"+effectAlreadyHere.effectCasterPlayerGlobalID);
		if (ef.hasSpec(ESpec.RUN_RELATED_EFFECT_FIRST)) {
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+"Checking related first in order?");
			applyEffectAttachAndRunRelated(unit, casterOfEffect, ef,alter);
		}
		
		//only a newly attached affect runs here
		if (isNew) {
			if (ef.needsImmediateExecution() || isTriggeredRun){
				// `runEffectAffect` may return a different unit after a transformation. The later
				// removal and the related effect then work on that unit.
				unit=runEffectAffect(unit,effectAlreadyHere,true,alter);
			} else {
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+"not immediate");
			}
			if (!ef.isSticky()){
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+"not sticky");
				removeWeaponEffectAffect(unit, effectAlreadyHere,false);
			}

		}
		if (!ef.hasSpec(ESpec.RUN_RELATED_EFFECT_FIRST)) {
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+"Checking related last in order:");
			applyEffectAttachAndRunRelated(unit, casterOfEffect, ef,alter);
		}
		
	}

	/**
	 * Aura definitions never apply their related effect here. A missing caster falls back to the
	 * unit itself. The related effect goes through `applyEffect` with origin 0, so it is checked
	 * for applicability and counts towards the nesting limit.
	 */
	public static void applyEffectAttachAndRunRelated(Unit unit, Unit casterOfEffect,EffectDef ef,PropChgModifiers alter) {
		if (ef.hasRelatedEff()) {
			if (!ef.isAura()) {
				EffectDef efRelated=EffectManager.getEffectDefSafe(ef.effectDefIDRelated);
				if (casterOfEffect==null) casterOfEffect=unit;
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","have related effect! YES!:"+efRelated.effectNameString);
				applyEffect(unit,efRelated.effectDefID, casterOfEffect,0,alter);
			} else {
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+"  related effect SHOULD NOT run as it is an AURA casted");
			}
		} else {
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+" have NO related effect");
		}
	}
	
	/**
	 * 
	 * @param unit Unit to receive the effect
	 * @param slot Slot of the weapon
	 * @param attacker
	 * @param chanceCheck If required then it check the chance to be able to receive the effect.
	 */
	public static void applyEffectsByThisSlot(Unit unit,int slot,Unit attacker,boolean chanceCheck){
		if (Defines.isL()) Log.e("applyEffectsByThisSlot","POISON like: applying SLOT:"+slot+" to:"+unit.logMe()+" chancechek:"+chanceCheck+" attacker:"+attacker);
		//First handle and yield the melee weapon type of effects for melee.
		if (slot==1 && attacker!=null) {
			// Passing true also collects slot-1 effects of the unit samples behind the attacker's
			// attached property-changing effects.
			java.util.ArrayList<EffectDef> allWeaponEffect=getWeaponEffectsList(attacker,true);
			if (Defines.isL()) {
				String str="list_start:";
				for (EffectDef ef:allWeaponEffect) str+=ef.getName()+", ";
			}
			for (EffectDef ef:allWeaponEffect) {
				if (!chanceCheck || isChanceSuccessfulUnitSafe(attacker,ef)) {
					if (Defines.isL()) Log.e("applyEffectsByThisSlot","Real apply start(weapon):"+slot+" to:"+unit.logMe());
					applyEffect(unit,ef.effectDefID, attacker,0, new PropChgModifiers(1f));
				}
			}
		} else {
			Integer id=getWeaponEffectID(attacker, slot);
			if (id!=null) {
				EffectDef ef=getEffectDefSafe(id);
				if (ef!=null && (!chanceCheck || isChanceSuccessfulUnitSafe(attacker,ef))) {
					if (Defines.isL()) Log.e("applyEffectsByThisSlot","Real apply start(spell):"+slot+" to:"+unit.logMe());
					boolean isCountered=false;
					boolean doApply=false;
					// Example: the target has first strike and the attacker does not. The counter
					// attack runs first and `doApply` stays false, so no second counter attack
					// follows the effect.
					if (ef.hasSpec(ESpec.CAN_BE_COUNTER_ATTACKED) && unit.hasSpecUnitAction(ESpecUnitAction.ATTACK_FIRST_STRIKE)
							&& !attacker.hasSpecUnitAction(ESpecUnitAction.ATTACK_FIRST_STRIKE)) {
						isCountered=DamageManager.applyCounterAttack(unit, attacker);
					} else {
						doApply=true;
					}
					if (!isCountered) {
						applyEffect(unit,id, attacker, 0,new PropChgModifiers(1f));
						// The trailing counter attack runs only when the first-strike path was not
						// taken, the attacker is not death touch and the target survived the
						// effect.
						if (ef.hasSpec(ESpec.CAN_BE_COUNTER_ATTACKED) && !attacker.isDeathTouch() && unit.isAlive() && doApply) {
							// No counter attack on a death touch attacker
							DamageManager.applyCounterAttack(unit, attacker);
						}
					}
				}
			}
		}
	}
	
	/**
	 * Collects distinct slot-1 effect definitions from the unit itself and, optionally, from
	 * samples of its attached property-changing effects. It also adds the player's techs whose
	 * samples accept the unit's type as a target.
	 */
	public static java.util.ArrayList<EffectDef> getWeaponEffectsList(Unit j,boolean canBeTheUnitItself){
		java.util.ArrayList<EffectDef> efDefList=new java.util.ArrayList<EffectDef>();
		getWeaponEffectsListInner(efDefList, j);
		if (canBeTheUnitItself) {
			ArrayList<EffectAffect> attachedEffects=j.getAttachedEffects();
			if (attachedEffects!=null) {
				for (EffectAffect effectAffect:attachedEffects) {
					EffectDef effectDef=effectAffect.getEffectDef();
					if (effectDef.hasPropertyChangerUnitID()) {
						Unit sample=UnitSamples.getSample(effectDef.propertyChangerUnitID);
						getWeaponEffectsListInner(efDefList, sample);
					}
				}
			}
		}
		if (j.getPlayer()!=null && j.getPlayer().techs!=null) {
			for (Integer techID:j.getPlayer().techs) {
				Unit tech=UnitSamples.getSample(techID);
				if (tech.isValidTarget(j.type)) {
					getWeaponEffectsListInner(efDefList, tech);
				}
			}
		}
		return efDefList;
	}

	/**
	 * Reads slot 1 only. It skips definitions without a name and definitions already in the list,
	 * so every entry appears once.
	 */
	private static void getWeaponEffectsListInner(java.util.ArrayList<EffectDef> efDefList,Unit j) {
		if (j.weaponEffects!=null){
			EffectDef ef=getEffectDefSafe(j.weaponEffects.get(1));
			if (ef!=null && ef.effectNameString!=null && !efDefList.contains(ef)){
				efDefList.add(ef);
			}
		}
	}
	
	/**
	 * Chance check of the unit, succeeds when there is no unit.
	 */
	public static boolean isChanceSuccessfulUnitSafe(Unit unit,EffectDef efDef) {
		if (unit!=null) {
			return unit.isChanceSuccessful(efDef.chancePercent);
		}
		return true;
	}
	
	/**
	 * Remove effect itself and directly too.
	 */
	public static void removeEffect(Unit unit,EffectAffect effect,boolean requestUiUpdate) {
		// Life is sampled before the undo so that only a death caused by this removal triggers
		// deletion of the unit below.
		boolean isAlive=unit.isAlive();
		EffectDef def=effect.getEffectDef();
		// Repetitive enchantments applied once per elapsed turn. For example, `lastsTurnNr` 5,
		// `turnsLeft` 2 and amount 3 undo a count of (5-2)*3=9.
		if (def.effectBehaviour==EeffectBehaviours.REPETITIVE_VANISHING_ENCHANTMENT) {
			unit.applyPropChangeUndo(def.propertyChangerUnitID,(def.lastsTurnNr-effect.turnsLeft) * effect.getAmount());
		}
		// Plain and vanishing enchantments applied once, so they are undone once with the affect's
		// amount.
		if (def.effectBehaviour==EeffectBehaviours.ENCHANTMENT || def.effectBehaviour==EeffectBehaviours.ENCHANTMENT_VANISHING) {
			unit.applyPropChangeUndo(def.propertyChangerUnitID,effect.getAmount());
		}
		if (def.effectBehaviour==EeffectBehaviours.AURA_EFFECT) {
			unit.map.auras.auraBeforeVanish(effect);
		}
		// Special effect 115 is reverted by giving the unit its action back and refilling movement
		// to its full range.
		if (def.systemSpecialEffectID==115) {
			unit.remainingActionUnConsume();
			unit.setRemainingMovement(unit.getMovementRange());
		}
		// Cooldowns of ability buttons granted by this definition are cleared, so they do not
		// linger after the ability is gone.
		for (int buttonEffectID:def.getAddedAbilityButtonsEffIDs()) {
			clearCooldown(unit,buttonEffectID);
		}
		// The caster player is read before the affect is detached, because it is needed to credit
		// the kill.
		Player casterPlayer=effect.getCasterPlayer(unit.getGame());
		removeWeaponEffectAffect(unit, effect,false);
		if (!unit.isAlive()) {
			if (isAlive) {
				// A kill is credited to the caster's player unless that player is allied with the
				// unit, in which case no player is credited.
				unit.map.deleteUnit(unit,casterPlayer!=null && casterPlayer.isAlly(unit.getPlayer())?null:casterPlayer,true,true);
			}
		} else {
			if (requestUiUpdate) {
				unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
			}
		}
	}
	
	/**
	 * Runs the affects of the unit having the given trigger (eg. damaged, damages).
	 * @param trigType
	 */
	public static void runEffectAffectsOnTrigger(Unit unit, EEffectTriggers trigType,int incomingTriggeredDamageNr) {
		if (unit.weaponEffectAffects!=null && unit.weaponEffectAffects.size()>0) {
			for (EffectAffect effectAffect:unit.getWeaponEffectsListClone()) {
				EffectDef effectDef=effectAffect.getEffectDef();
				if (Defines.isL()) Defines.logv("runEffectAffectsOnTrigger","triggering effect?:"+effectDef.getName());
				if (effectDef.effectTriggers!=null) {
					for (EEffectTriggers effectTrigger:effectDef.effectTriggers) {
						if (Defines.isL()) Defines.logv("runEffectAffectsOnTrigger","yes, trigger:"+effectTrigger.name());
						EEffectTriggers additionalTrigger=null;
						if (trigType==EEffectTriggers.ON_DAMAGED) {
							additionalTrigger=EEffectTriggers.ON_DAMAGED_AMOUNT;
						}
						if (trigType==EEffectTriggers.ON_DAMAGES) {
							additionalTrigger=EEffectTriggers.ON_DAMAGES_AMOUNT;
						}
						if (effectTrigger==trigType) {
							EffectManager.applyEffectRun(unit,null,effectAffect,true,new PropChgModifiers(1f,0), true);
						} else if (effectTrigger==additionalTrigger ) {
							EffectManager.applyEffectRun(unit,null,effectAffect,true,new PropChgModifiers(1f,incomingTriggeredDamageNr), true);
						}
					}
				}
			}
		}
	}
	/**
	 * 
	 * @param effectAffectToRemove
	 * @param unit
	 * @return true If it was removed
	 */
	public static boolean countDownEffectAffect(Unit unit,EffectAffect effectAffectToRemove){
		EffectDef effectDef=effectAffectToRemove.getEffectDef();
		if (Defines.isL()) Defines.logv("countDownEffectAffect","countdown?:"+effectDef.effectDefID);
		if (effectDef.hasTimeout()){
			if (Defines.isL()) Defines.logv("countDownEffectAffect","countdown!:"+effectDef.effectDefID);
			effectAffectToRemove.setTurnsLeft(unit,effectAffectToRemove.turnsLeft-1);
			if (effectAffectToRemove.turnsLeft<=0 || effectDef.effectBehaviour==EeffectBehaviours.INSTANT || effectDef.effectBehaviour==EeffectBehaviours.EFFECT_SPELL) {
				try {
					EffectManager.removeEffect(unit, effectAffectToRemove,false);
					return true;
				} catch (Exception e) {
					throw new RuntimeException("countDownEffectAffect: effect:"+effectAffectToRemove.getEffectDefID()+" -"+e.getMessage() + Log.getStackTraceString(e));
				}
			}
		}
		return false;
	}
	/**
	 * Changes the remaining turns of the listed effects, an effect reaching 0 is set to 1 and triggered
	 * @param effectDefIDs
	 * @param incSum
	 */
	public static void countDownTimerModification(Unit unit,int[] effectDefIDs,int incSum) {
		if (unit.weaponEffectAffects!=null) {
			int len = unit.weaponEffectAffects.size();
			EffectAffect[] affects=new EffectAffect[len];
			unit.weaponEffectAffects.toArray(affects);
			for (int i=0;i<len;i++) {
				EffectAffect affect=affects[i];
				if (ArrayUtils.contains(effectDefIDs, affect.getEffectDefID())) {
					EffectDef effectDef=affect.getEffectDef();
					if (effectDef.hasTimeout()) {
						affect.setTurnsLeft(unit, affect.turnsLeft+incSum);
						if (affect.turnsLeft<=0) {
							affect.setTurnsLeft(unit, 1);
							runEffectAffectTriggering(unit,affect);
						}
					}
				}
			}
		}
	}
	
	/**
	 *
	 * @param unit
	 * @param ef
	 * @param incSum Positive or negative number, adds or subtracts.
	 */
	public static void cooldownModification(Unit unit,EffectDef ef,int incSum) {
		UnitSamples.getSample(unit.type);
		for (Integer efID:unit.getAllWeaponEffectOptions(-3)) {
			EffectDef effectDef=getEffectDef(efID);
			if (!ef.isEffectInAffectedEffectsList(effectDef)) {
				continue;
			}
			if (!effectDef.hasCooldown())continue;
			//a decrease only touches effects being in cooldown
			if (incSum<=0 && !EffectManager.isEffectInCooldown(unit,efID)) continue;
			if (EffectManager.changeCooldownBy(unit, efID, incSum)) {
				unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
			}
			
		}
	}
	/**
	 * Runs the area part on each target, then the part that applies to the caster once.
	 */
	public static void runEffectAffectEnvironmental(TileLocation env_start_center,EffectDef ef,Unit unit) {
		runEffectAffectOnArea(env_start_center, ef,unit);
		runEffectAffectEnvSummonCommon(unit, ef);
	}

	/**
	 * Sacrifices are consumed once and the resulting amount is reused for every target. The
	 * strength per target falls off as `density` raised to the tile distance. For example, density
	 * 0.5 gives 1 at the centre, 0.5 at distance 1 and 0.25 at distance 2. A unit covering several
	 * tiles gets the highest strength among its tiles.
	 */
	private static void runEffectAffectOnArea(TileLocation env_start_center, EffectDef ef,Unit unit) {
		ArrayList<Integer> processedUnitIDs=new ArrayList<Integer>();
		WorldMap map=unit.map;
		int range=ef.environmentalDef.range;
		final float density=ef.environmentalDef.density;
		PropChgModifiers alter=new PropChgModifiers(density);
		runEffectAffectConsumeSacrifices(unit.map, ef, unit,alter,false);
		// Saved because nested applications modify the shared `alter`. The loop below restores it
		// for each target.
		int amount=alter.thisManyTimes;
		EffectDef efDefBase=getEffectDefSafe(ef.effectDefIDRelated);
		// Definitions dragged to a location act on the location itself, not on the units in range.
		if (efDefBase!=null && efDefBase.isEffectDraggedToLocationType()) {
			runEffectEnvironmentalOnLocation(efDefBase,unit,env_start_center,range);
		} else {
			//each unit in range with the highest density of its tiles
			final HashMap<Unit,Float> unitFields=new HashMap<Unit,Float>();
			for (int i=env_start_center.row-range;i<=env_start_center.row+range;i++) {
				for (int j=env_start_center.column-range;j<=env_start_center.column+range;j++) {
					int distance=WorldMap.getTileDistance(env_start_center.row, env_start_center.column, i, j);
					if (map.isTileInMap(i, j)) {
						if (distance<=range) {
							final Float densityOnTile=new Float(Math.pow(density, distance));
							Unit targetUnit=map.getTileUnits()[i][j];
							if (targetUnit!=null && (!unitFields.containsKey(targetUnit) || unitFields.get(targetUnit)<densityOnTile)) {
								unitFields.put(targetUnit,densityOnTile);
							}							
						}
					}
				}
			}
			for (Unit targetUnit:unitFields.keySet()) {
				alter.density=unitFields.get(targetUnit);
				alter.thisManyTimes=amount;
				
				// The unit is hit through its tile closest to the centre, because
				// `runEffectEnvironmentalOnUnit` looks units up by tile.
				TileLocation loc=map.getTileClosestUnitTile(targetUnit,env_start_center.row, env_start_center.column);
				runEffectEnvironmentalOnUnit(ef,unit,processedUnitIDs,loc.row,loc.column,alter);
			}
		}
		// Affects flagged to wear off after ability use are removed once the area has been
		// processed.
		if (wearingOffEffects(unit,ESpec.WEARS_OFF_AFTER_ABILITY_USE)) {
			if (unit!=null) unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
		}
	}

	/**
	 * Runs an effect dragged to a location directly on that location.
	 * @param effectdef
	 * @param unit
	 * @param env_start_center
	 * @param range
	 */
	private static void runEffectEnvironmentalOnLocation(final EffectDef effectdef, final Unit unit,
			TileLocation env_start_center, int range) {
		if (effectdef.systemSpecialEffectID==118) {
			if (unit.canStepOnTileReally(unit.map, env_start_center.row, env_start_center.column,true,false)) {
				unit.map.moveUnitToLoc(unit, env_start_center.row, env_start_center.column);
			}
		} else if (effectdef.systemSpecialEffectID==119) {
			unit.getPlayer().shopItemRevealerExecute(env_start_center.row, env_start_center.column, range);
		}
	}
    /**
     * Applies the related definition, not `ef`, to the unit on tile (i, j). The receiver may be
     * swapped or dropped by the unit's cast action target. `processedUnitIDs` is shared across
     * calls for one area.
     */
    public static void runEffectEnvironmentalOnUnit(EffectDef ef,Unit unit,ArrayList<Integer> processedUnitIDs,int i,int j,PropChgModifiers alter){
        Unit targetUnit=unit.map.getTileUnits()[i][j];
        if (targetUnit!=null) {
        	if (!processedUnitIDs.contains(targetUnit.getId())){
        		//a multi-tiled unit is affected only once, unless the effect affects each tile
        		if (!targetUnit.isSingleTiled() && !ef.hasSpec(ESpec.ENV_AFFECT_EACH_TILE)) {
        			// Multi-tile units are recorded so later tiles skip them. Single-tile units
        			// are never recorded, since only one tile reaches them.
        			processedUnitIDs.add(targetUnit.getId());
        		}

	        	Unit targetUnitActioned=targetUnit.getActionTarget(EActionTarget.CAST, ef, unit);
	        	
	        	if (targetUnitActioned!=null) {
		        	applyEffect(targetUnitActioned, ef.effectDefIDRelated, unit,0,alter);
	        	}
	        }
        }
	}

	/**
	 * Caster-side part shared by area effects and summons, run with density 0 and amount 1. The
	 * affect is created or reset only for the caster property change; it is not added to the
	 * unit's list here. The cooldown starts afterwards, and then the wear-off-after-use affects
	 * are removed.
	 */
	public static void runEffectAffectEnvSummonCommon(Unit unit,EffectDef ef) {
		PropChgModifiers alter=new PropChgModifiers(0f, 1);
		PropChgModifiers alter2=alter;
		Unit casterOfEffect=unit;
		EffectAffect effectAffect2=applyEffectGetEffectAffect(unit, casterOfEffect, 0, ef,false, alter);
		runEffectAffectOnCaster(unit, effectAffect2, alter2, ef);
		startCooldownIfAny(unit,ef);
		if (wearingOffEffects(unit,ESpec.WEARS_OFF_AFTER_ABILITY_USE)) {
			if (unit!=null) unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
		}
	}
	/**
	 * Executes one attached affect and returns the unit that exists afterwards, which differs
	 * after a transformation. Nothing happens if the unit has no affects. If the unit dies during
	 * the property changes, the method returns early and skips the removal steps. Instant affects
	 * are removed first, then a special-102 disenchant runs, then group disenchanting.
	 */
	public static Unit runEffectAffect(Unit unit,EffectAffect ea,boolean applyAndRun,PropChgModifiers alter) {
		Unit ret=unit;
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","start runEffectAffect");
		if (unit.weaponEffectAffects!=null && unit.weaponEffectAffects.size()!=0) {
			EffectDef ef=ea.getEffectDef();
			// Whether the behaviour acts on this run. Enchantments act only on first application
			// (`applyAndRun`). `SUSPENDED` acts only when one turn is left, on the run before its
			// countdown reaches zero.
			boolean doAction=	ef.effectBehaviour==EeffectBehaviours.INSTANT || 
							ef.effectBehaviour==EeffectBehaviours.REPETITIVE_VANISHING ||
							ef.effectBehaviour==EeffectBehaviours.INSTANT_REPETITIVE_VANISHING||
							ef.effectBehaviour==EeffectBehaviours.REPETITIVE_VANISHING_ENCHANTMENT||
							(ef.effectBehaviour==EeffectBehaviours.SUSPENDED && (ea.turnsLeft-1==0)) ||
							(ef.effectBehaviour==EeffectBehaviours.ENCHANTMENT && applyAndRun) ||
							(ef.effectBehaviour==EeffectBehaviours.ENCHANTMENT_VANISHING && applyAndRun) ||
							(ef.effectBehaviour==EeffectBehaviours.TRIGGERED_EFFECT)
							;
			//caster of a disenchant, set only when this effect disenchants
			Unit effectCasterUnit=null;
			// Consumes sacrifices using the affect's caster. Summons pass true so sacrificed units
			// are not deleted yet; they are consumed when the summoned unit is placed. If
			// sacrifices are missing, the whole action and special dispatch are skipped, but the
			// removal steps still run.
			if (!runEffectAffectConsumeSacrifices(unit.map, ef, ea.effectCasterUnit,alter,ef.isSummon())) {
				if (doAction && !ef.isSummonOrEnvironmental()){
					runEffectAffectOnCaster(unit, ea, alter, ef);
					runEffectAffectOnTarget(unit, ea, ef,alter);
					runEffectsOnCaster(ea, ef);
				}
				if (!unit.isAlive())return unit;
				
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","convert?");
				if (doAction) {
					if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","can do action");
					if (ef.systemSpecialEffectID==100) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","convert!");
						unit.applyConvert(ea.effectCasterUnit.getPlayer(), true,ea.effectCasterUnit);
					} else if (ef.systemSpecialEffectID==101) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","heal!");
						unit.applyHeal(ea.effectCasterUnit, false);
					} else if (ef.systemSpecialEffectID==120) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","SYSTEM_SPECIAL_EFFECT_PROD_SPEEDUP!");
						unit.applyProductionSpeedupEffect(ea.effectCasterUnit,ef);
					} else if (ef.systemSpecialEffectID==104) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","heal!");
						unit.applyHeal(ea.effectCasterUnit, true);
					} else if (ef.systemSpecialEffectID==116) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","laststurn modif! by:"+ef.dataInt);
						if (ef.dataInt!=null) {
							countDownTimerModification(unit,ef.affectedEffectDefs,ef.dataInt);
						}
					} else if (ef.systemSpecialEffectID==121) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","cooldown modif! by:"+ef.dataInt);
						if (ef.dataInt!=null) {
							cooldownModification(unit,ef,ef.dataInt);
						}
					} else if (ef.systemSpecialEffectID==102) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","disenchant!");
						// Special effect 102 only records the caster here. The actual removal of
						// casted affects happens after the instant removal, in
						// `runEffectAffectDisenchant`.
						effectCasterUnit=ea.effectCasterUnit;
					} else if (ef.systemSpecialEffectID==115) {
						unit.remainingActionConsume(true);
						unit.setRemainingMovement(0);
					} else if (ef.isTransform()) {
						// A transformation replaces `ret`, so the aura start and the removal steps
						// below apply to the new unit.
						ret=runEffectAffectTransform(unit, ea, alter, ef);
					} else if (ef.systemSpecialEffectID==122) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","terrain decor set terrain_id:"+ef.dataInt);
						unit.map.mapUiConnector.terrainDecorSet(ef.dataInt, unit.getSafeRow(), unit.getSafeCol());
					} else if (ef.isEffectDraggedToLocationType()) {
						;//nothing to do here for an effect dragged to a location
					} else if (ef.systemSpecialEffectID==113) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","animate all deads!");
						unit.map.animateAllDead(unit.getPlayer(), unit.getSafeLocation(),unit.getCastRange(ef),0,false);
					} else if (ef.isSummon()) {
						runEffectAffectSummon(unit, alter, ef);
					} else if (ef.isEnvironmental()){
						;
					}
				}
			
				// An aura starts only when the affect is first applied, not on each turn's rerun.
				if (ef.effectBehaviour==EeffectBehaviours.AURA_EFFECT && applyAndRun) {
					if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","AURA ADDED (START), handling aura spwning, unit:"+Unit.logMeSafe(ret));
					ret.map.auras.auraUnitSpawnedOrMovedOrDies(ret, null, false);
					if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","AURA ADDED (END), handling aura spwning, unit:"+Unit.logMeSafe(ret));
				}
			}
		
			// Each step keeps the flag true once any step removed something. The indicator is then
			// refreshed only if the unit survived.
			boolean isEffectRemoved=removeEffectIfNotToStick(ret, ea, false, ef);
			isEffectRemoved=runEffectAffectDisenchant(ret, isEffectRemoved, effectCasterUnit);
			isEffectRemoved=disenchantByGroup(ret, ef)?true:isEffectRemoved;
			if (isEffectRemoved && ret.isAlive()) {
				ret.map.mapUiConnector.updateUiUnitEffectIndicator(ret);	
			}
		}
		return ret;
	}

	/**
	 * Requires a live caster. String IDs are translated, and a negative translation is skipped.
	 * Each effect is applied to the caster with the caster as its own caster.
	 */
	private static void runEffectsOnCaster(EffectAffect effectAffect,
			EffectDef ef) {
		if (ef.trnEffectDefIDsOnCaster!=null && ef.trnEffectDefIDsOnCaster.size()>0 && effectAffect.hasAliveCaster()) {
			Log.e("EFFECT", "on caster adding");
			Unit unitOnCaster=effectAffect.effectCasterUnit;
			for (String trnOnCasterEfIDStr:ef.trnEffectDefIDsOnCaster) {
				int efDefID=Const.translateEffectDefIDString(trnOnCasterEfIDStr);
				if (efDefID>-1) {
					applyEffect(unitOnCaster, efDefID, unitOnCaster,0,new PropChgModifiers(1f));
				}
			}
		}
	}

	/**
	 * The new owner is set only when the transform has `TO_EFFECT_CASTER_PLAYER`, taken from
	 * `alter.casterPlayer`. Otherwise null is passed. The original unit is returned when
	 * `transformUnit` gives null or no transform is defined.
	 */
	public static Unit runEffectAffectTransform(Unit unit, EffectAffect ea,
			PropChgModifiers alter, EffectDef ef) {
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","transform 1!");
		Transform transTo=ef.getTransformTo(unit.type,unit.getPlayer());
		if (transTo!=null){
			Integer forcedUnitType=ea.getForcedTransformUnitType();
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","transform forcerd unit type? : "+forcedUnitType);
			Player transformTargetPlayer=null;
			
			if (transTo.hasSpec(Transform.ESpec.TO_EFFECT_CASTER_PLAYER)) {
				transformTargetPlayer=alter.casterPlayer;
			}
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","transform player:"+transformTargetPlayer);
			Unit unitNew=unit.map.transformUnit(unit, transTo,transformTargetPlayer,forcedUnitType, ea);
			if (unitNew!=null) {
				unit=unitNew;
			}
		} else {
			Log.e("applyEffectsByThisSlot","Transformation effect (ef.getTransformTo) but no transformation definition given"+unit.name());
		}
		if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","transform finished");
		return unit;
	}


	/**
	 * @return true if the effect is blocked by missing sacrifices
	 */
	private static boolean runEffectAffectConsumeSacrifices(WorldMap map,EffectDef ef,Unit unit,PropChgModifiers alter,boolean isSummon) {
		boolean isSacrificeMissing=false;
		alter.thisManyTimes=runEffectAffectGetAmount(map, unit, alter.thisManyTimes, ef, isSummon);
		if (alter.thisManyTimes==-1) {
			isSacrificeMissing=true;
		}
		if (!isSacrificeMissing) {
			if (unit!=null && unit.isAlive()) {
				alter.thisManyTimes=EffectManager.getFieldAmountModifier(unit,alter.thisManyTimes,ef);
			}
			if (!runEffectAffectSacCorpse(map,unit,ef,isSummon)) {
				return true;
			}
		}
		return isSacrificeMissing;
	}

	/**
	 * Instant and `EFFECT_SPELL` affects never stay after running. Other behaviours keep the
	 * incoming flag.
	 */
	public static boolean removeEffectIfNotToStick(Unit unit,EffectAffect effectAffectToRemove,boolean isEffectRemoved,EffectDef ef) {
		if (ef.effectBehaviour==EeffectBehaviours.INSTANT || ef.effectBehaviour==EeffectBehaviours.EFFECT_SPELL){
			EffectManager.removeEffect(unit, effectAffectToRemove,false);
			isEffectRemoved=true;
		}
		return isEffectRemoved;
	}

	/**
	 * A base of 0 counts as 1. HP and power sacrifices add the floored stats of the sacrificed
	 * units, and unit sacrifices add 0. For example, base 0 with HP sacrifices of 3.7 and 2.2
	 * gives 1+3+2=6 before caster increments. Any sacrifice cost with nothing to sacrifice returns
	 * -1, which stays -1.
	 */
	public static int runEffectAffectGetAmount(WorldMap map, Unit unit,
			int base_amount, EffectDef ef,boolean isEnvironmentalSummon) {
		int amount=base_amount;
		if (amount==0) amount=1;
		// sacrifice costs add to the amount, -1 when nothing can be sacrificed
		if (ef.specCost!=null && (ef.specCost==ECost.SACRIFICE_HP_AMOUNT || ef.specCost==ECost.SACRIFICE_POWER_AMOUNT || ef.specCost==ECost.SACRIFICE_UNIT || ef.specCost==ECost.SACRIFICE_UNIT_COST_SUM)) { 
			int currentAddition=runEffectAffectSpecCost(map, unit, ef,isEnvironmentalSummon); 
			if (currentAddition==-1) {
				amount=-1;
			} else {
				amount+=currentAddition;
			}
		}
		
		if (amount!=-1 && unit!=null) {
			amount=unit.incrementAmountByCasterProperties(ef, amount);
		}
		return amount;
	}
/**
 * Remove CASTED effect affects.
 * @param isEffectRemoved
 * @param unit
 * @param casterOfEffect
 * @return
 */
	public static boolean runEffectAffectDisenchant(Unit unit,boolean isEffectRemoved, Unit casterOfEffect) {
		if (casterOfEffect!=null) {
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","disenchant!");
			if (!casterOfEffect.getPlayer().isAlly(unit.getPlayer())) {
				while (hasEffectPositiveCasted(unit)!=null) {
					EffectAffect enchantmentCasted=hasEffectPositiveCasted(unit);
					if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","removing positive enchant!"+enchantmentCasted.getEffectDefID());
					removeEffect(unit, enchantmentCasted,false); 
					isEffectRemoved=true;
				}
			} else {
				while (hasEffectNegativeCasted(unit)!=null) {
					EffectAffect enchantmentCasted=hasEffectNegativeCasted(unit);
					if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","removing negative enchant!"+enchantmentCasted.getEffectDefID());
					removeEffect(unit, enchantmentCasted,false);
					isEffectRemoved=true;
				}
			}
		}
		return isEffectRemoved;
	}	
	/**
	 * Only definitions with a property-changer unit act here. The affect's caster is passed only
	 * while alive. For an HP-lowering change on a surviving unit, the damaged trigger receives
	 * decrement times amount; for example, decrement 2 and amount 3 give 6. The damage UI is
	 * updated with the caster's player.
	 */
	public static void runEffectAffectOnTarget(Unit unit,EffectAffect effectAffect,EffectDef ef,PropChgModifiers alter) {
		if (ef.hasPropertyChangerUnitID()) {
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","prop chg based on: "+ef.propertyChangerUnitID+" thisManyTimes:"+alter.thisManyTimes);
			if (effectAffect.hasAliveCaster()) {
				alter.casterUnit=effectAffect.effectCasterUnit;
			} else {
				alter.casterUnit=null;
			}
			alter.ef=ef;
			float multize=unit.applyPropChangeDoMulti(ef.propertyChangerUnitID,alter);
			unit.unitSpotOnHpChange(multize);
			if (Unit.isApplyPropChangeDecreasesHP(ef.propertyChangerUnitID,ef) && unit.isAlive()) {
				int decrement=Unit.getApplyPropChangeHPDecrement(ef.propertyChangerUnitID);
				runEffectAffectsOnTrigger(unit,EEffectTriggers.ON_DAMAGED,decrement*alter.thisManyTimes);
			}
			CausingUnitInfoPack causingUnitInfoPack=new CausingUnitInfoPack(ef.propertyChangerUnitID);
			DamageManager.applyDamageCalculationUpdateUI(unit.isAlive(), effectAffect.getCasterPlayer(unit.map.game),causingUnitInfoPack,unit);
		}
	}
	/**
	 * Applies the definition's caster-side property change to the affect's live caster, using its
	 * own modifiers with multiplier 1 and the same amount. It fires that unit's damaged trigger
	 * and damage UI just as the target side does.
	 */
	public static void runEffectAffectOnCaster(Unit unit,EffectAffect effectAffect, PropChgModifiers alter,EffectDef ef) {
		if (ef.hasPropertyChangerUnitIDForCaster()) {
			if (effectAffect.hasAliveCaster()) {
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","CASTER prop chg based on: "+ef.propertyChangerUnitIDForCaster);
				PropChgModifiers alterPropHack=new PropChgModifiers(1f,alter.thisManyTimes,effectAffect.effectCasterUnit, ef);
				float multize=effectAffect.effectCasterUnit.applyPropChangeDoMulti(ef.propertyChangerUnitIDForCaster,alterPropHack);
				effectAffect.effectCasterUnit.unitSpotOnHpChange(multize);
				if (Unit.isApplyPropChangeDecreasesHP(ef.propertyChangerUnitIDForCaster,ef) && effectAffect.effectCasterUnit.isAlive()) {
					int decrement=Unit.getApplyPropChangeHPDecrement(ef.propertyChangerUnitIDForCaster);
					runEffectAffectsOnTrigger(effectAffect.effectCasterUnit,EEffectTriggers.ON_DAMAGED,decrement);
				}
				DamageManager.applyDamageCalculationUpdateUI(effectAffect.effectCasterUnit.isAlive(), null,null,effectAffect.effectCasterUnit);
			}
		}
	}

	/**
	 * Reruns the property change of every enchantment once with amount 1, over a copy of the list.
	 */
	public static void applyEnchantmentEffects(Unit unit) {
		if (unit.weaponEffectAffects!=null) {
			ArrayList<EffectAffect> weaponEffectAffects=new ArrayList<EffectAffect>(unit.weaponEffectAffects);
	        for (EffectAffect effectAffect:weaponEffectAffects) {
	        	EffectDef ef=effectAffect.getEffectDef();
	        	if (ef.isEnchantment()) {
	        		runEffectAffectOnTarget(unit,effectAffect,ef,new PropChgModifiers(1f,1));
	        	}
			}
		}
	}

	/**
	 * Units under construction never offer weapon effects.
	 */
	public static boolean hasWeaponEffects(Unit unit,int onWhom){
		if (unit.isUnderConstruction) return false;
		return unit.getAllWeaponEffectOptions(onWhom).size()>0;
	}
		
	/**
	 * The checks run in a fixed order and the first failure wins. For example, an effect that is
	 * both cooling down and missing requirements reports `COOLDOWN`.
	 */
	public static EEffectUnUsableReason getEffectUnUsableReason(Unit unit, EffectDef effectDef) {
		if (EffectManager.isEffectInCooldown(unit, effectDef.effectDefID)) {
			return EEffectUnUsableReason.COOLDOWN;
		}
		if (!effectDef.hasRequirements(unit.getPlayer())) {
			return EEffectUnUsableReason.REQUIREMENT;
		}
		if (effectDef.isSummon() && !Unit.hasShopItemToBuild(effectDef.getSummonedUnitType(),null)) {
			return EEffectUnUsableReason.SHOPITEM;
		}
		if (effectDef.isUnitSpawnerEffect() && unit.getPlayer().isPopLimitReached()){
			return EEffectUnUsableReason.POPLIMIT;
		}
		// A garrisoned unit needs its carrier's permission for summons and for any effect not
		// aimed at itself.
		if ((effectDef.effectTargets!=Const.EeffectTargets.HIMSELF || effectDef.isSummon()) && unit.isCarriedCurrently()) {
        	if (!unit.carriedBy.isCarrierLetsShoot(unit,effectDef)) {
        		return EEffectUnUsableReason.NEED_UN_GARRISON;
        	}
		}
		if (effectDef.hasSpec(ESpec.CAN_CAST_FROM_ITS_BUILDER) && !unit.isUnitCarriedByItsBuilder()) {
			return EEffectUnUsableReason.NEED_ITS_BUILDER_GARRISON;
        }
		if (effectDef.hasSpec(ESpec.CAN_CAST_FROM_ITS_TRANSFORM_BUILDER) && !isTransformTargetIsInItsBuilder(unit,effectDef)) {
			return EEffectUnUsableReason.NEED_ITS_BUILDER_GARRISON;
        }
		if (!unit.hasRemainingAction(effectDef)) {
			return EEffectUnUsableReason.NO_ACTION_REMAINED;
		}
		if (isMissingSacrificableUnits(unit, effectDef)){
			return EEffectUnUsableReason.NEED_SPEC_COST_UNIT;
		}
		if (isMissingSacrificableCorpses(unit, effectDef)){
			return EEffectUnUsableReason.NEED_SPEC_COST_CORPSE;
		}
		if (isUnitNotTransformableHere(unit, effectDef,1)){
			return EEffectUnUsableReason.CAN_NOT_TRANSFORM_THERE;
		}
		return EEffectUnUsableReason.USABLE;
	}

	/**
	 * Follows a chain of self-targeted related definitions down to a transform and checks that
	 * transform's placement. Past `MAX_SAFE_DEPTH` levels the chain is treated as transformable.
	 */
	private static boolean isUnitNotTransformableHere(Unit unit, EffectDef effectDef,int level) {
		if (level>MAX_SAFE_DEPTH) return false;
		boolean b=false;
		if (effectDef.isTransform() && !unit.canTransformUnitHere(effectDef)) {
			b=true;
		}
		if (!b && !effectDef.isTransform() && effectDef.hasRelatedEff() && effectDef.effectTargets==EeffectTargets.HIMSELF) {
			EffectDef efDefRelated=getEffectDef(effectDef.effectDefIDRelated);
			if (efDefRelated!=null && efDefRelated.isTransform()) {
				return isUnitNotTransformableHere(unit, efDefRelated,level+1);
			}
		}
		return b;
	}

	/**
	 * True only for a transform whose resulting unit type (above 0) lists among its builders a
	 * unit currently carrying this unit.
	 */
	public static boolean isTransformTargetIsInItsBuilder(Unit unit,
			EffectDef ef) {
		if (!ef.isTransform()) return false;
		int nextUnitType=ef.getTransformToUnitType(unit.type,unit.getPlayer());
		if (nextUnitType>0) {
			Unit unitSample=UnitSamples.getSample(nextUnitType);
			if (unit.isUnitCarriedByOneOfThese(unitSample.builders)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isEffectUsable(Unit unit, EffectDef effectDef) {
		return getEffectUnUsableReason(unit, effectDef)==EEffectUnUsableReason.USABLE;
	}

	/**
	 * Needs a cast option that is both usable and has at least one valid target tile in range.
	 */
	public static boolean hasUsableEffectToCast(Unit unit, int onWhom){
		if (!hasWeaponEffects(unit,onWhom)) {
			return false;
		}
		UnitSamples.getSample(unit.type);
		for (Integer effectDefID:unit.getAllWeaponEffectOptions(onWhom)) {
			EffectDef efToUse=EffectManager.getEffectDefSafe(effectDefID);
			if (isEffectUsable(unit,efToUse)) {
				if (isEffectHasTarget(unit,onWhom,efToUse)) {
					return true;
				} 
			}
		}
		return false;
	}


	/**
	 * Scans the square around the unit and keeps only tiles within tile distance of the cast
	 * range. Returns true on the first tile that `canEffectToTile` accepts.
	 */
	public static boolean isEffectHasTarget(Unit unit,int onWhom,EffectDef effectDef) {
		WorldMap map=unit.map;
		int effectRange=0;
		effectRange=unit.getCastRange(effectDef);
		int originX=unit.getSafeRow();
		int originY=unit.getSafeCol();
		for (int i=originX-effectRange; i<=originX+effectRange;i++) {
			for (int j=originY-effectRange; j<=originY+effectRange;j++) {
				if (map.isTileInMap(i, j)) {
					int dist=WorldMap.getTileDistance(unit,i, j);
					if (dist<=effectRange) {
						if (canEffectToTile(unit,map, i, j, effectDef,onWhom)) {
							return true;
						}
					}
				}
			}
		}
		return false;
	}
	

	/**
	 * One-time spells use their cooldown entry as a used marker. `decreaseEffectCooldownCounters`
	 * never decreases such entries.
	 */
	public static boolean isEffectOneTimeAlreadyUsed(Unit unit, EffectDef effectDef) {
		return  getEffectInCooldown(unit,effectDef.effectDefID)>0 &&
				effectDef.isOneTimeSpellByCooldownSetting();
	}

	public static boolean isEffectInCooldown(Unit unit, int effectDefID) {
		return getEffectInCooldown(unit,effectDefID)>0;
	}
	public static int getEffectInCooldown(Unit unit, int effectDefID) {
		if (unit.weaponEffectOptionCooldown!=null) {
			return unit.weaponEffectOptionCooldown.get(effectDefID);
		}
		return 0;
	}

	/**
	 * Starts only for definitions with a positive cooldown, and never restarts an entry that is
	 * already present.
	 */
	public static void startCooldownIfAny(Unit unit,EffectDef effectDef) {
		if (effectDef.cooldownTurnNr>0) {
			if (unit.weaponEffectOptionCooldown==null) {
				unit.weaponEffectOptionCooldown=new SparseIntArrayToGson();
			}
			if (unit.weaponEffectOptionCooldown.indexOfKey(effectDef.effectDefID)<0) {
				unit.weaponEffectOptionCooldown.append(effectDef.effectDefID, effectDef.cooldownTurnNr);
			}
		}		
	}

	/**
	 * An attached affect whose definition cannot be resolved throws instead of being skipped.
	 */
	public static boolean hasSpecSystemEffect(Unit unit, int systemEffectID) {
		if (unit.weaponEffectAffects!=null) {
			for (EffectAffect effectAffect:unit.weaponEffectAffects) {
				EffectDef efDef=effectAffect.getEffectDef();
				if (efDef==null) throw new RuntimeException("Weird, this EFFECT (on unit "+Unit.logMeSafe(unit)+") is non existing:"+effectAffect.getEffectDefID());
				if (efDef.systemSpecialEffectID==systemEffectID) {
					return true;
				}
			}
		}
		return false;
	}

	
	/**
	 * Only the undo case acts. It removes slot 1 from the new unit when that slot holds the same
	 * effect ID as the old unit's slot 1.
	 */
	public static void applyPropChangeWeaponEffects(boolean undo, Unit new_unit, Unit old_unit) {
		if (old_unit.weaponEffects!=null && old_unit.weaponEffects.size()>0){
			Integer weaponID=getWeaponEffectID(old_unit,1);
			if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","WE have weapon/spell effect apply! and this effect:"+weaponID);
			if (weaponID!=null) {
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","Now we have weapon effect apply!");
				if (undo) {
						if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","WE have weapon effect apply - but on undo");
					Integer newWeaponID=getWeaponEffectID(new_unit,1);
					if (newWeaponID!=null && weaponID.equals(newWeaponID)) {
						if (new_unit.weaponEffects!=null) {
							new_unit.weaponEffects.delete(1);
							if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","WE have weapon effect apply - UNDOED:"+weaponID);
						}
					}
				}
			}
		}
	}
	/**
	 * Reapplies each of the old unit's affects to the new unit with map origin (1), so the
	 * applicability checks are skipped and the new unit is its own caster.
	 */
	public static void applyPropChangeEffectAffects(Unit new_unit, Unit old_unit) {
		if (old_unit.weaponEffectAffects!=null) {
			for (int i=0;i<old_unit.weaponEffectAffects.size();i++) {
				EffectAffect effectAffect = old_unit.weaponEffectAffects.get(i);
				applyEffect(new_unit, effectAffect.getEffectDefID(), new_unit,1, new PropChgModifiers(1f));
			}
		}
		
	}

	/**
	 * Non-environmental effects always pass. Environmental ones pass only if some non-allied unit
	 * and no allied unit sit within range of the tested tile. The `break` ends only the inner
	 * loop, so an ally found in a later row still returns false.
	 */
	public static boolean isEffectEnvAffectsRightWay(Unit unit,EffectDef ef,TileLocation possibleTileUnderTest) {
		if (!ef.isEnvironmental()) return true;
		int range=ef.environmentalDef.range;
		boolean isAffectsEnemy=false;
		for (int i=possibleTileUnderTest.row-range;i<=possibleTileUnderTest.row+range;i++) {
			for (int j=possibleTileUnderTest.column-range;j<=possibleTileUnderTest.column+range;j++) {
				if (unit.map.isTileInMap(i, j)) {
					Unit tileUnit=unit.map.getTileUnits()[i][j];
					if (tileUnit!=null) {
						if (WorldMap.getTileDistance(tileUnit.getSafeRow(),tileUnit.getSafeCol(), possibleTileUnderTest)<=range) {
							if (unit.getPlayer().isAlly(tileUnit.getPlayer())) {
								return false;
							} else {
								isAffectsEnemy=true;
								break;
							}
						}
					}
				}
			}
		}
		return isAffectsEnemy;
	}
	
	/**
	 * 1: not on the unit yet. 0: already on it with a running timer. -1: otherwise.
	 * @param aiActorUnit
	 * @param efDef
	 * @param nearbyUnit
	 * @return
	 */
	public static int isEffectWorthyOnUnit(Unit aiActorUnit,EffectDef efDef,Unit nearbyUnit){
		// The definition that actually lands on the target is checked. The area-ally check uses
		// `nearbyUnit`'s side around the actor's location. For example, with `lastsTurnNr` 3,
		// `turnsLeft` 2 gives 0, while a full 3 (or no timeout) gives -1.
		EffectDef checkAgainstEffectDef = efDef.getEffectingEffectOnTargetUnit();
		
		boolean isEffectCanApplyHackForEnvEf=EffectManager.isEffectEnvAffectsRightWay(nearbyUnit, checkAgainstEffectDef, aiActorUnit.getSafeLocation());
		int ret=-1;
		if (isEffectCanApplyHackForEnvEf) {
			EffectAffect effectInAffect=EffectManager.findEffectAffect(aiActorUnit, checkAgainstEffectDef.effectDefID);
			if (effectInAffect!=null) {
				if (checkAgainstEffectDef.hasTimeout() && effectInAffect.turnsLeft!=checkAgainstEffectDef.lastsTurnNr) {
					ret=0;
				}
			} else {
				ret=1;
			}
		}
		return ret;
	}

	public static boolean canCastSelectedEffectToUnit(Unit aiActorUnit,Unit target) {
		// Looks at whatever definition currently sits in the actor's cast slot (-3).
		EffectDef ef=getWeaponEffect(aiActorUnit, -3);
		if (Defines.isL()) {Defines.loge("DEBUG_AI_TASK", "loaded effect null?:"+(ef==null) );}
		if (ef!=null) {
			if (Defines.isL()) {Defines.loge("DEBUG_AI_TASK", "loaded effect:"+ef.getName());}
			return EffectManager.canEffectToUnit(aiActorUnit, target, ef, -3,true);
		}
		return false;
	}
	/**
	 *
	 * @param unit
	 * @param target
	 * @param effectDef
	 * @param onWhom Weapon slot selecting the range: -3 cast, 1 attack, -1 heal, -2 mend
	 * @return
	 */
	public static boolean canEffectToUnit(Unit unit,Unit target,EffectDef effectDef,int onWhom,boolean checkSummonSpaceToo) {
		// The action check applies only to effects the unit owns as options. Effects from other
		// sources skip it.
		if (isUnitHaveThisAbility(unit, effectDef.effectDefID) && !unit.hasRemainingAction(effectDef)) return false;
		if (isEffectInCooldown(unit, effectDef.effectDefID)) {
			return false;
		}
		if (!effectDef.hasRequirements(unit.getPlayer())) {
			return false;
		}
		// An unlisted `onWhom` value keeps the attack range.
		int effectRange=unit.rangeAttack;
		if (onWhom==-3) {
			effectRange=unit.getCastRange(effectDef);
		} else if (onWhom==1) {
			effectRange=unit.rangeAttack;
		} else if (onWhom==-1) {
			effectRange=unit.rangeHeal;
		} else if (onWhom==-2) {
			effectRange=unit.rangeMend;
		}
		//are we in range?
		if (WorldMap.getUnitDistance(unit, target)>effectRange) return false;
		if (unit.canShootOrConvertToUnitStealthCheck(target)==null) {
			return false;
		}
		// When a carrier hides its passengers, another unit can target one of them only if the
		// carrier itself picks that exact unit as the action target.
		if (target!=unit && target.isCarriedCurrently() && target.carriedBy.isCarrierHidesCarriedUnits) {
			Unit carrierTarget=target.carriedBy.getActionTargetInCarrier(effectDef, unit, null);
			if (carrierTarget==null || carrierTarget!=target) {
				return false;
			}
		}
		if (unit.isCarriedCurrently()&& !unit.carriedBy.isCarrierLetsShoot(unit,effectDef)) {
			return false;
		}
		if (!isEffectOfCasterApplicableOnMe(target, effectDef, unit,checkSummonSpaceToo,false)) return false;
		if (effectDef.isReanimation()) {
			// Reanimation is allowed only if `animateAllDead`, called with its last flag true,
			// returns true for the caster's cast range.
			if (!unit.map.animateAllDead(unit.getPlayer(), unit.getSafeLocation(),unit.getCastRange(effectDef),0,true)) {
				return false;
			}
		}
		return true;
	}
	/**
	 * True if one of the unit's weapon effect options has this effect
	 * @param effectDefID
	 * @return
	 */
	public static boolean isUnitHaveThisAbility(Unit unit,int effectDefID) {
		return getWeaponEffectWeapon(unit, effectDefID)!=null;
	}
	/**
	 * Tiles outside the map, tiles without terrain and tiles without a unit fail. If the unit on
	 * the tile is rejected, its cast action target is tried instead. A line-of-targeting block
	 * then overrides any success.
	 */
	public static boolean canEffectToTile(Unit unit,WorldMap map,int px,int py,EffectDef effectDef,int onWhom) {
		if (!map.isTileInMap(px, py)) return false;
		
		if (map.getTileTerrain()[px][py]==null) {
			return false;
		}
		Unit m=map.getTileUnits()[px][py];
		if (m==null) {
			return false;
		}
		boolean ret=canEffectToUnit(unit, m, effectDef,onWhom,false);
		if (!ret) {
			Unit m2ActionUnit=m.getActionTarget(EActionTarget.CAST,effectDef,unit);
			if (m2ActionUnit!=m) {
				ret=canEffectToUnit(unit, m2ActionUnit, effectDef, onWhom,false);
			}
		}
		if (ret && Unit.isTargetingBlocked(unit.map,unit.getSafeLocation(),unit.map.getTileLocation(px, py),effectDef,unit)) {
			ret=false;
		}
		return ret;
	}


	/**
	 * IDs are collected first because `changeCooldownBy` deletes entries that reach zero, which
	 * would shift the indexes of a live loop. One-time spells are never decreased.
	 */
	public static void decreaseEffectCooldownCounters(Unit unit) {
		if (unit.weaponEffectOptionCooldown!=null) {
			ArrayList<Integer> toBeDecreased=new ArrayList<Integer> ();
			for (int i=0; i<unit.weaponEffectOptionCooldown.size();i++) {
				int effectDefID=unit.weaponEffectOptionCooldown.keyAt(i);
				EffectDef effectDef=EffectManager.getEffectDefSafe(effectDefID);
				if (!effectDef.isOneTimeSpellByCooldownSetting()) {
					toBeDecreased.add(effectDefID);
				}
			}
			for (Integer effectDefIDToBeDecreased:toBeDecreased) {
				EffectManager.changeCooldownBy(unit, effectDefIDToBeDecreased, -1);
			}
		}
	}
	public static void clearCooldown(Unit unit,int effectDefID) {
		if (unit.weaponEffectOptionCooldown!=null) {
			unit.weaponEffectOptionCooldown.delete(effectDefID);
		}		
	}
	/**
	 * Absent entries are never created. For example, a cooldown of 2 with diff -1 becomes 1 and
	 * returns false; with diff -2 it is deleted and returns true.
	 */
	public static boolean changeCooldownBy(Unit unit,int effectDefID,int diff) {
		if (unit.weaponEffectOptionCooldown!=null && unit.weaponEffectOptionCooldown.indexOfKey(effectDefID)>=0) {
			int newVal=(unit.weaponEffectOptionCooldown.get(effectDefID)+diff);
			if (newVal<=0) {
				unit.weaponEffectOptionCooldown.delete(effectDefID);
				return true;
			} else {
				unit.weaponEffectOptionCooldown.put(effectDefID, newVal);
			}
		}
		return false;
	}
	/**
	 * Runs over a snapshot so removals during the loop are tolerated. It stops acting on further
	 * affects once the unit is dead. With `onlyOnSpawnEffects`, only affects flagged
	 * `IS_COUNTDOWN_ON_SPAWN` are processed.
	 */
	public static void unitStartNewTurnRunEffectsOnUnit(Unit unit,boolean onlyOnSpawnEffects) {
		Log.e("RAIL","is it rail? and starting new turn?"+Unit.logMeSafe(unit));
		if (unit.weaponEffectAffects!=null) {
			int len = unit.weaponEffectAffects.size();
			EffectAffect[] affects=new EffectAffect[len];
			unit.weaponEffectAffects.toArray(affects);
			for (int i=0;i<len;i++) {
		        EffectAffect affect=affects[i];
		        if (onlyOnSpawnEffects && !affect.getEffectDef().hasSpec(Const.ESpec.IS_COUNTDOWN_ON_SPAWN)) {
		        	continue;
		        }
		        if (unit!=null && unit.isAlive()) {
		        	runEffectAffectTriggering(unit, affect);
		        }
			}
		}
	}
	public static void runEffectAffectTriggering(Unit unit, EffectAffect effect) {
		// While a unit is under construction, its map-origin affects neither run nor count down.
		if (unit.isUnderConstruction && effect.origin==1) return;
		EffectDef ef_to_use=EffectManager.getEffectDefSafe(effect.getEffectDefID());
		// Triggered effects only run through their triggers, but they still count down here every
		// turn.
		if (ef_to_use.effectBehaviour!=EeffectBehaviours.TRIGGERED_EFFECT) {
			EffectManager.runEffectAffect(unit, effect, false,new PropChgModifiers(1f,0));
		}
		if (EffectManager.countDownEffectAffect(unit,effect)) {
			unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
		}
	}
	
	public static Integer getWeaponEffectID(Unit j,int attackSlot) {
		if (j.weaponEffects==null || j.weaponEffects.size()==0)return null;
		Integer ret=j.weaponEffects.get(attackSlot);
		// A stored 0 counts as no effect.
		if (ret==null || ret==0) return null;
		return ret;
	}
	public static EffectDef getWeaponEffect(Unit j,int attackSlot) {
		if (j.weaponEffects==null || j.weaponEffects.size()==0)return null;
		EffectDef efDef=getEffectDefSafe(j.weaponEffects.get(attackSlot));
		return efDef;
	}
	
	/**
	 * Returns -3 when the ID is among the cast, attack or heal options, and null otherwise.
	 * Callers here only compare the result with null.
	 */
	public static Integer getWeaponEffectWeapon(Unit j,int effectDefID) {
		if (j.getAllWeaponEffectOptions(-3).contains(effectDefID)) {
			return -3;
		}
		if (j.getAllWeaponEffectOptions(1).contains(effectDefID)) {
			return -3;
		}
		if (j.getAllWeaponEffectOptions(-1).contains(effectDefID)) {
			return -3;
		}
		return null;
	}
	public static boolean hasWeaponEffect(Unit j,int attackSlot) {
		Integer weaponID=getWeaponEffectID(j,attackSlot);
		if (weaponID==null || weaponID<=0) return false;
		return true;
	}
	public static boolean hasWeaponEffectSummon(Unit j) {
		ArrayList<Integer> options=j.getAllWeaponEffectOptions(-3);
		if (options!=null) {
			for (Integer option:options) {
				EffectDef ef=EffectManager.getEffectDefSafe(option);
				if (ef.isSummon()) {
					return true;
				}
			}
		}
		return false;
	}
	/**
	 * True when at least two of slots 1, -1 and -3 hold an effect.
	 */
	public static boolean hasWeaponEffectMulti(Unit j) {
		int count=0;
		Integer weaponID=getWeaponEffectID(j,1);
		if (weaponID!=null && weaponID>0) count++;
		weaponID=getWeaponEffectID(j,-1);
		if (weaponID!=null && weaponID>0) count++;
		weaponID=getWeaponEffectID(j,-3);
		if (weaponID!=null && weaponID>0) count++;
		if (count<=1) return false;
		return true;
	}
	/**
	 * Counts affects with an indicator texture, either auras (`hasAura`) or non-auras. It returns
	 * as soon as the count passes one.
	 */
	public static boolean hasMultiEffectThatHasIndicator(Unit unit,boolean hasAura) {
		if (unit.weaponEffectAffects!=null) {
			int indicatorTextureCount=0;
			for (EffectAffect effectAffect:unit.weaponEffectAffects) {
				EffectDef ef=effectAffect.getEffectDef();
				if (hasAura && ef.getIndicatorTextureID()!=0) {
					if (ef.effectBehaviour==EeffectBehaviours.AURA_EFFECT) {
						indicatorTextureCount++;
					}
				}

				if (!hasAura && ef.getIndicatorTextureID()!=0) {
					if (ef.effectBehaviour!=EeffectBehaviours.AURA_EFFECT) {
						indicatorTextureCount++;
					}
				}
				if (indicatorTextureCount>1) return true;
			}
		}
		return false;
	}
	
	/**
	 * Affects with one turn left are moved to the front, so the returned affect is one about to
	 * expire if there is one. With `hasAura`, aura affects with map origin (1) are left out.
	 */
	public static EffectAffect hasEffectThatHasIndicator(Unit unit,boolean hasAura) {
		if (unit.weaponEffectAffects!=null) {
			java.util.ArrayList<EffectAffect> list = new java.util.ArrayList<EffectAffect>();
			for (EffectAffect effectAffect:unit.weaponEffectAffects) {
				EffectDef ef=effectAffect.getEffectDef();
				boolean hasIndicator=false;
				if (hasAura && ef.getIndicatorTextureID()!=0) {
					if (ef.effectBehaviour==EeffectBehaviours.AURA_EFFECT && effectAffect.origin!=1) {
						hasIndicator=true;
					}
				}

				if (!hasAura && ef.getIndicatorTextureID()!=0) {
					if (ef.effectBehaviour!=EeffectBehaviours.AURA_EFFECT) {
						hasIndicator=true;
					}
				}
				if (hasIndicator) {
					if (effectAffect.turnsLeft==1) {
						list.add(0, effectAffect);
					} else {
						list.add(effectAffect);
					}
				}
			}
			if (list.size()>0) return list.get(0);
		}
		return null;
	}
	/**
	 * `ONLY_AURA` returns aura affects not of map origin, `BOTH` returns those plus non-aura
	 * affects, and any other mode returns non-aura affects only. With `firstMightOnly`, the method
	 * returns right after the first match. An empty result is returned as null.
	 */
	public static java.util.ArrayList<EffectAffect> hasEffectThatHasIndicatorList(Unit unit,EQueryIndicators queryMode,boolean firstMightOnly) {
		if (unit.weaponEffectAffects!=null) {
			java.util.ArrayList<EffectAffect> list = new java.util.ArrayList<EffectAffect>();
			for (EffectAffect effectAffect:unit.weaponEffectAffects) {
				EffectDef ef=effectAffect.getEffectDef();
				if ((queryMode==EQueryIndicators.ONLY_AURA || queryMode==EQueryIndicators.BOTH) && ef.getIndicatorTextureID()!=0) {
					if (ef.effectBehaviour==EeffectBehaviours.AURA_EFFECT && effectAffect.origin!=1) {
						list.add(effectAffect);
					}
				}

				if (queryMode!=EQueryIndicators.ONLY_AURA && ef.getIndicatorTextureID()!=0) {
					if (ef.effectBehaviour!=EeffectBehaviours.AURA_EFFECT) {
						list.add(effectAffect);
					}
				}
				if (firstMightOnly && list.size()>0) return list;
			}
			if (list.size()==0) list=null;
			return list;
		}
		return null;
	}

	/**
	 * Returns the first affect of caster origin (0) that is marked negative.
	 */
	public static EffectAffect hasEffectNegativeCasted(Unit unit) {
		if (unit.weaponEffectAffects!=null) {
			for (EffectAffect effectAffect:unit.weaponEffectAffects) {
				EffectDef ef=effectAffect.getEffectDef();
				if (effectAffect.origin==0 && ef.hasSpec(ESpec.IS_NEGATIVE_EFFECT)) {
					return effectAffect;
				}
			}
		}
		return null;
	}	
	/**
	 * Returns the first affect of caster origin (0) that is not marked negative.
	 */
	public static EffectAffect hasEffectPositiveCasted(Unit unit) {
		if (unit.weaponEffectAffects!=null) {
			for (EffectAffect effectAffect:unit.weaponEffectAffects) {
				EffectDef ef=effectAffect.getEffectDef();
				if (effectAffect.origin==0 && !ef.hasSpec(ESpec.IS_NEGATIVE_EFFECT)) {
					return effectAffect;
				}
			}
		}
		return null;
	}
	/**
	 * Returns the first affect of map origin (1) that has a timeout.
	 */
	public static EffectAffect hasEffectBornWithAndTimer(Unit unit) {
		if (unit.weaponEffectAffects!=null) {
			for (EffectAffect effectAffect:unit.weaponEffectAffects) {
				EffectDef ef=effectAffect.getEffectDef();
				if (effectAffect.origin==1 && ef.hasTimeout()) {
					return effectAffect;
				}
			}
		}
		return null;
	}
	public static EffectDef hasEffectAura(Unit unit) {
		if (unit.weaponEffectAffects!=null) {
			for (EffectAffect effectAffect:unit.weaponEffectAffects) {
				EffectDef ef=effectAffect.getEffectDef();
				if (ef.effectBehaviour==EeffectBehaviours.AURA_EFFECT) {
					return ef;
				}
			}
		}
		return null;
	}
	public static void clearWeaponEffect(Unit j,int attackSlot) {
		if (j.weaponEffects==null) return;
		// Reads with default -1, so a missing entry returns early without deleting.
		Integer efDef=j.weaponEffects.get(attackSlot,-1);
		if (efDef==null || efDef==-1) return;
		j.weaponEffects.delete(attackSlot);
	}
	public static void setWeaponEffect(Unit unit,int attackSlot,int effectDefID) {
		isUnitHaveThisAbility(unit, effectDefID);
		if (unit.weaponEffects==null) {
			unit.weaponEffects=new SparseIntArrayToGson();
		}
		// Creates the slot array on demand and overwrites any previous definition in the slot.
		unit.weaponEffects.put(attackSlot, effectDefID);
	}

	/**
	 * @param unit
	 * @param effectDef
	 * @param unitCaster
	 * @return
	 */
	public static boolean isEffectOfCasterApplicableOnMe(Unit unit, EffectDef effectDef,
			Unit unitCaster,boolean checkSummonSpaceToo,boolean doPosLog) {
		WorldMap map=unit.map;
		boolean betweenFriendlinessMatching=isFriendlinessOk(unit, effectDef, unitCaster);
		boolean conversionCondOK=true;
		if (effectDef.systemSpecialEffectID==100 && unit.hasSpecUnitAction(ESpecUnitAction.IS_INCONVERTIBLE)) {
			conversionCondOK=false;
		}
		if (effectDef.systemSpecialEffectID==101 && (!unit.canBeHealed(null) || !unit.isUnitInjured())) {
			return false;
		}
		if (effectDef.systemSpecialEffectID==120 && (!unit.isCurrentlyBuilding() || unit.isProducingProdSpeedupUnit() ||
			  unit.isProducingNonProdSpeedupable() || !unit.productionNeedsMoreTurns())) {
				return false;
		}
		if (effectDef.systemSpecialEffectID==104 && (!unit.canBeHealed(null) || !unit.isUnitInjured())) {
			return false;
		}
		if (isMissingSacrificableUnits(unitCaster, effectDef)){
			if (doPosLog) {
				messageMissingSacrificableUnit(effectDef, unitCaster);
			}
			return false;
		}
		if (isMissingSacrificableCorpses(unitCaster, effectDef)){
			if (doPosLog) {
				messageMissingSacrificableCorpse(effectDef, unitCaster);
			}
			return false;
		}
		if (effectDef.systemSpecialEffectID==102) {
			if (unitCaster.getPlayer().isAlly(unit.getPlayer()) && hasEffectNegativeCasted(unit)==null) {
				return false;
			} else if (!unitCaster.getPlayer().isAlly(unit.getPlayer()) && hasEffectPositiveCasted(unit)==null) {
				return false;
			}
		} else if (effectDef.isSummon()) {
			if (unitCaster!=unit || !unitCaster.hasSpaceNearByToSpawnUnit(effectDef)) {
				if (doPosLog) {
					map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MSG,Lang.getString(R.string.cast_spell_no_space_to_summon), unitCaster);
				}
				return false;
			}
		} else if (effectDef.isEnvironmental()) {
			// An environmental effect targets only its caster unless `checkSummonSpaceToo` is set.
			if (unitCaster!=unit && !checkSummonSpaceToo) return false;
		} else if (effectDef.isTransform()) {
			boolean canTransformHere=unit.canTransformUnitHere(effectDef);
			if (Defines.isL()) Defines.logv("isEffectOfCasterApplicableOnMe", "can transform here?:"+canTransformHere);
			if (!canTransformHere) return false;
		} else if (effectDef.isEffectDraggedToLocationType()) {
			// Definitions dragged to a location are never applicable to a unit.
			return false;
		} else if (effectDef.systemSpecialEffectID==113) {
			;//no further condition
		} else if (effectDef.systemSpecialEffectID==116) {
			boolean hasAffectedEffect=false;
			if (unit.weaponEffectAffects!=null) {
				int len = unit.weaponEffectAffects.size();
				EffectAffect[] affects=new EffectAffect[len];
				unit.weaponEffectAffects.toArray(affects);
				for (int i=0;i<len;i++) {
					if (effectDef.isEffectInAffectedEffectsList(affects[i].getEffectDefID())) {
						hasAffectedEffect=true;
						break;
					}
				}
			}
			if (!hasAffectedEffect) return false;
		} else if (effectDef.systemSpecialEffectID==121) {
			boolean hasAffectedEffect=false;
			for (Integer efID:unit.getAllWeaponEffectOptions(-3)) {
				EffectDef effectDef2=getEffectDef(efID);
				if (!effectDef.isEffectInAffectedEffectsList(effectDef2)) {
					continue;
				}
				if (!effectDef2.hasCooldown()) continue;
				// Cooldown modification qualifies when it raises cooldowns (`dataInt` above 0) or
				// when a listed option is currently cooling down, which matches
				// `cooldownModification`.
				if (effectDef.dataInt>0 || isEffectInCooldown(unit,efID)) {
					hasAffectedEffect=true;
					break;
				}
				
			}
			if (!hasAffectedEffect) return false;
		}
		EffectDef efDefRelated=null;
		if (effectDef.effectBehaviour==Const.EeffectBehaviours.EFFECT_SPELL) {
			efDefRelated=EffectManager.getEffectDefSafe(effectDef.effectDefIDRelated);
		}
		boolean isStealthedButEffIsNotArea=true;
		// An HP-damaging effect cannot reach a unit that is currently unattackable for that
		// effect.
		if (unit.isInattackable() && unit.isInattackableNow(effectDef) && effectDef.isDamagingTargetHp()) isStealthedButEffIsNotArea=false;
		// Property changes whose sample is flagged `IS_EFFECT_NOT_FOR_UNDERCONSTR` skip units
		// under construction.
		if (effectDef.hasPropertyChangerUnitID() && unit.isUnderConstruction) {
			Unit sample=UnitSamples.getSample(effectDef.propertyChangerUnitID);
			if (sample!=null && sample.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_NOT_FOR_UNDERCONSTR)) {
				return false;
			}
		}
		boolean ret=(
				betweenFriendlinessMatching && 
				conversionCondOK &&
				(isStealthedButEffIsNotArea) &&
				(
						(
								effectDef.hasPropertyChangerUnitID() && UnitSamples.getSample(effectDef.propertyChangerUnitID).isValidTarget(unit.type)
						) || isNonDefaultEffectTargetingOk(effectDef,unit) ||
						(!effectDef.hasTargetFilterSet() && effectDef.effectBehaviour==EeffectBehaviours.AURA_EFFECT) ||
						(efDefRelated!=null && isEffectOfCasterApplicableOnMe(unit,efDefRelated,unitCaster, checkSummonSpaceToo,doPosLog)) ||
						(effectDef.systemSpecialEffectID!=0 && effectDef.isSummonOrEnvironmental()) ||
						effectDef.isWeaponEffectPlacer()
				)
			);
		if (Defines.isL()) Defines.logv("isEffectOfCasterApplicableOnMe", "resultingBool:"+ret+" friendlinessOk:"+betweenFriendlinessMatching+" carrierCheckOK:"+conversionCondOK+" tcCheckOK:"+isStealthedButEffIsNotArea);
		return ret;
	}
	
	/**
	 * True for a system special effect without a property changer unit, unless its related effect
	 * changes properties of unit types this unit is not a valid target of.
	 * @param effectDef
	 * @param unit
	 * @return
	 */
	private static boolean isNonDefaultEffectTargetingOk(EffectDef effectDef,
			Unit unit) {
		boolean ret=false;
		if (effectDef.systemSpecialEffectID!=0 && !effectDef.hasPropertyChangerUnitID()) {
			ret=true;
		}
		if (ret && !effectDef.isTransform() && !effectDef.isSummon()) {
			EffectDef efDefRelated=EffectManager.getEffectDefSafe(effectDef.effectDefIDRelated);
			if (efDefRelated!=null && efDefRelated.hasPropertyChangerUnitID()) {
				if (!UnitSamples.getSample(efDefRelated.propertyChangerUnitID).isValidTarget(unit.type)) {
					ret=false;
				}
			}
		}
		return ret;
	}

	/**
	 * `ENEMY_OR_FRIENDLY` accepts any pair. For example, an allied caster targeting itself with
	 * `FRIENDLY_BUT_NOT_ME` fails every clause, while `FRIENDLY` accepts it.
	 */
	public static boolean isFriendlinessOk(Unit unit, EffectDef effectDef,
			Unit unitCaster) {
		return (
				(!unitCaster.getPlayer().isAlly(unit.getPlayer()) && effectDef.effectTargets==EeffectTargets.ENEMY) || 
				(unitCaster.getPlayer().isAlly(unit.getPlayer()) && 
					(effectDef.effectTargets==EeffectTargets.FRIENDLY || 
					((effectDef.effectTargets==EeffectTargets.ENEMY_OR_FRIENDLY_BUT_NOT_ME || effectDef.effectTargets==EeffectTargets.FRIENDLY_BUT_NOT_ME) && unitCaster!=unit) 
					)
				) ||
				(unitCaster==unit && effectDef.effectTargets==EeffectTargets.HIMSELF) ||
				(effectDef.effectTargets==EeffectTargets.ENEMY_OR_FRIENDLY) ||
				(effectDef.effectTargets==EeffectTargets.ENEMY_OR_FRIENDLY_BUT_NOT_ME && unitCaster!=unit)
				);
	}

	public static void messageMissingSacrificableCorpse(EffectDef effectDef,
			Unit unit) {
		// The message shows the required corpse count from `specCostNr`.
		unit.map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MSG,Lang.getString(R.string.cast_spell_spec_cost_missing_corpse, String.valueOf(effectDef.specCostNr)), unit);
	}	
	public static void messageMissingSacrificableUnit(EffectDef effectDef,
			Unit unit) {
		String message=Lang.getString(R.string.cast_spell_spec_cost_missing_unit, String.valueOf(effectDef.specCostNr));
		// For cost-sum sacrifices, `specCostNr` is a total cost rather than a unit count, so a
		// different message is used.
		if (effectDef.specCost==ECost.SACRIFICE_UNIT_COST_SUM) {
			message=Lang.getString(R.string.cast_spell_spec_cost_missing_unit_cost, String.valueOf(effectDef.specCostNr));
		}
		unit.map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.MSG, message, unit);
	}
	public static boolean isMissingSacrificableCorpses(Unit casterUnit,EffectDef effectDef) {
		if (effectDef.specCost==ECost.NEARBY_CORPSE && 
			(!casterUnit.map.hasValidSacrificableUnitForMe(casterUnit, effectDef, WorldMap.ENearbyUnitType.CORPSE))) {
			return true;
		}
		return false;
	}
	public static boolean isMissingSacrificableUnits(Unit casterUnit,EffectDef effectDef) {
		if (effectDef.isSpecCostSacrificeType() && 
	    	(!casterUnit.map.hasValidSacrificableUnitForMe(casterUnit, effectDef, WorldMap.ENearbyUnitType.UNIT)) ) {
			return true;
		}
		return false;
	}
	public static void addWeaponEffectAffect(Unit unit,EffectAffect effectAffect) {
		EffectDef effectDefOfEffect=effectAffect.getEffectDef();
		// The list must already exist. `applyEffectAttachAndRun` creates it before calling here.
		unit.weaponEffectAffects.add(effectAffect);
		if (effectDefOfEffect.isWeaponEffectPlacer()) {
			if (unit.weaponEffects==null) {
				unit.weaponEffects=new SparseIntArrayToGson();
			}
			// Placer definitions also write their definition into the configured weapon slot.
			// `removeWeaponEffectAffect` reverses this.
			unit.weaponEffects.put(effectDefOfEffect.placedAsWeaponEffectSlot, effectDefOfEffect.placedAsWeaponEffectEffectDefID);
		}
	}
	public static EffectAffect applyEffectGetEffectAffect(Unit unit, Unit caster, int origin, EffectDef ef, boolean isAppliedFromMap,PropChgModifiers alter) {
		// Reuses the affect already on the unit if there is one; otherwise a new one is built.
		return applyEffectGetEffectAffect(unit, caster, origin, ef, isAppliedFromMap, isEffectAlreadyOnUnit(unit, ef), null, alter);
	}
	/*
	 * 
	 * @param previousAffect For instance if it is a transformation that runs the base effect based on previous effect.
	 * @return
	 */
	public static EffectAffect applyEffectGetEffectAffect(Unit unit,
			Unit caster, int origin, EffectDef ef,boolean isAppliedFromMap,EffectAffect effectAffect,EffectAffect previousAffect,PropChgModifiers effectAlterators) {
			// Without an affect, one is built by copying `previousAffect` (turns, caster and
			// cloned modifiers) or from scratch with full turns. A map-applied affect has no
			// caster unit. An existing affect is reset from `previousAffect`, or just given full
			// turns again. The new affect is returned but not attached.
			EffectAffect returnAffect=effectAffect;
		if (effectAffect==null) {
			if (previousAffect!=null) {
				returnAffect=unit.new EffectAffect(ef.effectDefID, previousAffect.turnsLeft, previousAffect.effectCasterUnit,previousAffect.origin,previousAffect.dataUnitType);
				returnAffect.effectCasterPlayerGlobalID=previousAffect.effectCasterPlayerGlobalID;
				returnAffect.effectCasterUnitID=previousAffect.effectCasterUnitID;
				returnAffect.efAlter=null;
				if (previousAffect.efAlter!=null) {
					returnAffect.efAlter=previousAffect.efAlter.cloneMe();
				}
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+"Transform case: cloning previous effect affect, datatype:"+returnAffect.dataUnitType+" turnsleft:"+returnAffect.turnsLeft);
			} else {
				Integer dataUnitType=null;
				
				// With `SET_TARGETED_UNIT_TYPE_ON_EFFECT_AFFECT`, the affect remembers the
				// target's type.
				if (ef.hasSpec(ESpec.SET_TARGETED_UNIT_TYPE_ON_EFFECT_AFFECT)) {
					dataUnitType=unit.type;
					if (Defines.isL()) Defines.logv("applyEffectsByThisSlot",ef.effectNameString+" Altering transform target type to targeted unit type:"+dataUnitType);
				}
				
				if (Defines.isL()) Defines.logv("applyEffectsByThisSlot","adding effect affect, casting unit:"+Unit.logMeSafe(caster)+" isBornWith:"+isAppliedFromMap);
				returnAffect=unit.new EffectAffect(ef.effectDefID, ef.lastsTurnNr, isAppliedFromMap?null:caster,origin,dataUnitType);
				returnAffect.efAlter=effectAlterators;
			}
		} else {
			if (previousAffect!=null) {
				effectAffect.resetAllData(unit, previousAffect.getEffectDefID(), previousAffect.turnsLeft, previousAffect.effectCasterUnit,previousAffect.effectCasterPlayerGlobalID,previousAffect.origin,previousAffect.dataUnitType,previousAffect.efAlter==null?null:previousAffect.efAlter.cloneMe());
			} else {
				effectAffect.setTurnsLeft(unit, ef.lastsTurnNr);
			}
		}
		return returnAffect;
	}

	public static EffectAffect isEffectAlreadyOnUnit(Unit unit,
			EffectDef ef) {
		EffectAffect curOne=null;
		// Multipliable definitions always return null, so every application adds another affect.
		// Otherwise the last matching affect is returned.
		if (!ef.isMultipliableEffect) {
			if (unit.weaponEffectAffects!=null) {
				for (EffectAffect candidate:unit.weaponEffectAffects) {
					if (candidate.getEffectDefID()==ef.effectDefID) {
						curOne=candidate;
					}
				}
			}
		}
		return curOne;
	}

	/**
	 * Returns the first affect with the ID, whether or not the definition is multipliable.
	 */
	public static EffectAffect findEffectAffect(Unit nearbyUnit,int effectDefID) {
		if (nearbyUnit.weaponEffectAffects!=null && nearbyUnit.weaponEffectAffects.size()>0) {
			for (EffectAffect candidate:nearbyUnit.weaponEffectAffects) {
				if (candidate.getEffectDefID()==effectDefID) {
					return candidate;
				}
			}
		}
		return null;
	}
	/**
	 * 
	 * @param map
	 * @param unit
	 * @param ef
	 * @param isEnvSummon If true, the sacrificed units are not deleted
	 * @return Positive value means sum of sacrificed units. Negative means no sacrification at all, overriding whole effect to fail to run.
	 */
	public static int runEffectAffectSpecCost(WorldMap map, Unit unit, EffectDef ef,boolean isEnvSummon) {
		ArrayList<Unit> units=new ArrayList<Unit>();
		int sum=0;
		units=getValidSacrificables(map,unit,ef,ef.specCostNr);
		if (units.size()>0) {
			for (Unit unitToBeSacrificed:units) {
				double sumAdd=0;
				switch (ef.specCost) {
				case SACRIFICE_HP_AMOUNT:
					sumAdd=Math.floor(unitToBeSacrificed.hp);
					sum+=sumAdd;
					break;
				case SACRIFICE_POWER_AMOUNT:
					sumAdd=Math.floor(unitToBeSacrificed.power);
					sum+=sumAdd;
					break;
				default:
					break;
				}
				if (!isEnvSummon) map.deleteUnit(unitToBeSacrificed, null, false, false);
			}
		} else {
			sum=-1;
		}
		return sum;
	}
	public static ArrayList<Unit> getValidSacrificables(WorldMap map, Unit unit, EffectDef ef,int costTarget) {
		ArrayList<Unit> units=new ArrayList<Unit>();
		// Cost-sum sacrifices pick adjacent units by total production cost. Every other cost kind
		// asks the map, looking for corpses when the cost is `NEARBY_CORPSE` and for units
		// otherwise.
		if (ef.specCost==ECost.SACRIFICE_UNIT_COST_SUM) {
			units=getValidSacrificableUnitsByCostSum(unit, costTarget, ef.specCostTypeList);
		} else {
			units=map.getValidSacrificableUnitsForMe(unit,
				   ef.specCost==ECost.NEARBY_CORPSE?WorldMap.ENearbyUnitType.CORPSE:WorldMap.ENearbyUnitType.UNIT, ef.specCostTypeList,costTarget);
		}
		return units;
	}
	
	/**
	 * Greedy by descending cost first, accepted only on an exact total. Otherwise cheaper units
	 * are added to reach the target, and the cheapest single unit or pair reaching it replaces the
	 * selection if its total is lower. Example, target 5 with costs 4, 3 and 2: the greedy pass
	 * reaches 4, the ascending pass reaches 9, and the pair 2+3=5 wins. Totals of 999 or more are
	 * never picked by the pair search.
	 */
	private static ArrayList<Unit> getValidSacrificableUnitsByCostSum(Unit unit, final int costTarget,Collection<Integer> unitTypesToSacrificeList) {
		WorldMap map=unit.map;
		TileLocation fromLocs[]=unit.getUnitTiles();	
		int costSum=0;
		ArrayList<TileLocation> targetlocs=map.getValidAdjacentTiles(fromLocs, 1, true, false);
		ArrayList<Unit> sacrificables=new ArrayList<Unit> (); 
		for (TileLocation loc:targetlocs) {
			Unit targetUnit=unit.map.getTileUnits()[loc.row][loc.column];
        	if (targetUnit!=null && WorldMap.isUnitGoodForSacrifice(unit,targetUnit,unitTypesToSacrificeList)) {
        		sacrificables.add(targetUnit);
        	}
		}
		Comparator<Unit> costAsc=new Comparator<Unit>() {
			@Override
			public int compare(Unit lhs, Unit rhs) {
				return lhs.costTurn - rhs.costTurn;
			}
		};
		Collections.sort(sacrificables, new Comparator<Unit>() {
			@Override
			   public int compare(Unit lhs, Unit rhs) {
				   return rhs.costTurn - lhs.costTurn;
				}
			});
		java.util.ArrayList<Unit> sacrifices=new java.util.ArrayList<Unit>();
		for (Unit sacrificingUnit:sacrificables) {
        		if (sacrificingUnit.costTurn<=costTarget-costSum) {
        			sacrifices.add(sacrificingUnit);
        			costSum+=sacrificingUnit.costTurn;
        		}
		}
        if (costSum==costTarget) {
        	return sacrifices;
        }
        Collections.sort(sacrificables, costAsc);
        for (Unit sacrificingUnit:sacrificables) {
        	// Ascending pass: any unit costing at least the remainder is added. This can
        	// overshoot, and the pair search below trims that.
        	if (sacrificingUnit.costTurn>=costTarget-costSum && !sacrifices.contains(sacrificingUnit)) {
	        	sacrifices.add(sacrificingUnit);
				costSum+=sacrificingUnit.costTurn;
        	}
		}
		//cheapest single unit or pair reaching the cost target
		Unit selectedUnit1=null;
		Unit selectedUnit2=null;
		int minScore=999;
		for (Unit sacrificingUnitLHS:sacrificables) {
			for (Unit sacrificingUnitRHS:sacrificables) {
				if (sacrificingUnitLHS.equals(sacrificingUnitRHS)) {
					if (sacrificingUnitLHS.costTurn<minScore && sacrificingUnitLHS.costTurn>=costTarget) {
						minScore=sacrificingUnitLHS.costTurn;
						selectedUnit2=null;
						selectedUnit1=sacrificingUnitLHS;
					}
				} else {
					if (sacrificingUnitLHS.costTurn+sacrificingUnitRHS.costTurn<minScore && sacrificingUnitLHS.costTurn+sacrificingUnitRHS.costTurn>=costTarget) {
						minScore=sacrificingUnitLHS.costTurn+sacrificingUnitRHS.costTurn;
						selectedUnit1=sacrificingUnitLHS;
						selectedUnit2=sacrificingUnitRHS;
					}
				}
			}
		}
		
		// Only a strictly cheaper single or pair replaces the selection. The final check returns
		// an empty list if the target is still not reached.
		if (minScore<costSum && selectedUnit1!=null) {
			sacrifices.clear();
			sacrifices.add(selectedUnit1);
			if (selectedUnit2!=null) {
				sacrifices.add(selectedUnit2);
			}
            costSum=minScore;
		} 
		if (costSum>=costTarget) {
			return sacrifices;
		}
		return new ArrayList<Unit> ();
	}

	/**
	 * Also sacrifieses (eg. deletes) if count>0 <BR>
	 * @param map
	 * @param unit
	 * @param ef
	 * @param isEnvSummon If true, the corpses are not deleted
	 * @return true if there was sacrificable unit, false if not.
	 */
	public static boolean runEffectAffectSacCorpse(WorldMap map, Unit unit, EffectDef ef,boolean isEnvSummon) {
		// Cost kinds other than nearby corpses always succeed here.
		if (ef.specCost==ECost.NEARBY_CORPSE) {
			ArrayList<Unit> units;
			units=map.getValidSacrificableUnitsForMe(unit,
					WorldMap.ENearbyUnitType.CORPSE, ef.specCostTypeList,ef.specCostNr);
			if (units.size()>0) {
				if (!isEnvSummon) {
					for (Unit unitToBeSacrificed:units) {
						map.deleteUnit(unitToBeSacrificed, null, false, false);
					}
				}
			} else {
				return false;
			}
		}
		return true;
	}
		
	/**
	 * A single chance roll covers every unit to summon. An amount of zero or less still summons
	 * one. Each unit opens its own placement. The sacrifices, action, caster part, spawn and log
	 * happen only when the player places it. A failed roll consumes the action and shows a
	 * message, unless the effect is triggered.
	 */
	public static void runEffectAffectSummon(final Unit unit, final PropChgModifiers alter,final EffectDef ef) {
		final int amount=alter.thisManyTimes;
		if (Defines.isL()) Defines.logv("runEffectAffectSummon","Summon eg. goblins?:   amount:"+amount);
		boolean requiresUnitBuildSpace=true;
		requiresUnitBuildSpace=!ef.isCastedWithFloating();
		if (unit.isChanceSuccessful(ef.chancePercent)) {
			//at least one unit is summoned
			final int createdAmount=(amount<=0)?1:amount;
			if (Defines.isL()) Defines.loge("applyEffectsByThisSlot","Summon eg. goblins?: "+createdAmount+" thisManyTimes:"+amount);
			for (int i=0;i<createdAmount;i++) {
				Unit unitToPut=UnitSamples.getSample(ef.getSummonedUnitType());
				
				// The override reads `unit.nextRandomRead()`. `onBuild` calls
				// `unit.nextRandomGet()` only when the summoned sample is random production.
				int overrideID=Unit.getProductionOverride(unitToPut, unit.nextRandomRead(),unit.getPlayer(),UnitRelations.ERndProdScope.SUMMON,Unit.EOvr.RND_PROD,Unit.EOvr.TOP_UPGRADE);
				Unit overriddenUnit=UnitSamples.getSample(overrideID);
				// An override the player cannot produce stops the loop, so no further placements
				// are opened.
				if (!Unit.checkProducability(unit.getPlayer(), overriddenUnit).isAllOk()) return;
				unit.map.mapUiConnector.startFloating(unitToPut.type,overrideID,null, unit, null,unit.getSafeLocation(),unit.getCastRange(ef),new GameForm.OnBuildListener() {
						@Override
						public void onBuild(TileLocation location) {
							// Here the sacrifices are actually deleted, since the flag is false. A
							// block cancels this placement.
							final boolean isBlocked=EffectManager.runEffectAffectConsumeSacrifices(unit.map, ef, unit,alter,false);
							if (isBlocked) return;
							if (ef.effectBehaviour!=EeffectBehaviours.TRIGGERED_EFFECT)unit.remainingActionConsume(ef);
							if (unitToPut.isRndProd()) unit.nextRandomGet();
							EffectManager.runEffectAffectEnvSummonCommon(unit, ef);
							unit.map.mapUiConnector.addUnitToGameCall(overrideID, unit.getPlayer(),null, location);
							if (unit.hasInventory() && ef!=null) {
								unit.getInventory().effectUsedConsumeItemIfNeeded(ef);
							}
							ActionListManager.addActionBuildStructureOrSummon(overrideID,location,unit,unit.map.game);
						}
					},requiresUnitBuildSpace);
			}
		} else {
			if (ef.effectBehaviour!=EeffectBehaviours.TRIGGERED_EFFECT){
				unit.remainingActionConsume(ef);
				unit.map.mapUiConnector.showMessage(null,R.string.game_spell_unsuccessful,true);
			}
		}
	}
	

	/**
	 * Removes every attached affect whose definition has `spec`, walking a clone and rechecking
	 * that each affect is still present. Returns true if any was removed.
	 */
	public static boolean wearingOffEffects(Unit unit,ESpec spec) {
		boolean ret=false;
		if (unit.weaponEffectAffects!=null) {
			for (EffectAffect effectAffect:unit.getWeaponEffectsListClone()) {
				EffectDef ef=effectAffect.getEffectDef();
				if (ef.hasSpec(spec) && unit.weaponEffectAffects.contains(effectAffect)) {
					EffectManager.removeEffect(unit, effectAffect,false);
					ret=true;
				}
			}
		}
		return ret;
	}
	/**
	 * True for the two reasons caused by missing sacrifices.
	 */
	public static boolean isEffectUnUsableReasonSpecCoster(EEffectUnUsableReason effectUnusability) {
		return (effectUnusability == EEffectUnUsableReason.NEED_SPEC_COST_UNIT || effectUnusability == EEffectUnUsableReason.NEED_SPEC_COST_CORPSE); 
	}
	
	/**
	 * Increases the amount by the caster's power and hp, as the effect specs tell.<BR>
	 * @param unit
	 * @param ef
	 * @param thisManyTimes
	 * @return
	 */
	public static int getFieldAmountModifierByCaster(Unit unit,EffectDef ef,int thisManyTimes) {
		if (ef.hasSpec(Const.ESpec.AMOUNT_BY_STRENGTH)) {
			thisManyTimes+=(int)Math.floor(unit.power);
		}
		if (ef.hasSpec(Const.ESpec.AMOUNT_BY_HP)) {
			thisManyTimes+=(int)Math.floor(unit.hp);
		}
		return thisManyTimes;
	}
	
	/**
	 * Increases the amount by the unit's power, hp and ability power, as the effect specs tell.<BR>
	 * @param unit
	 * @param ef
	 * @param thisManyTimes
	 * @return
	 */
	public static int getFieldAmountModifiers(Unit unit,EffectDef ef,int thisManyTimes) {
		if (ef.hasSpec(Const.ESpec.AMOUNT_BY_STRENGTH)) {
			thisManyTimes+=(int)Math.floor(unit.power);
		}
		if (ef.hasSpec(Const.ESpec.AMOUNT_BY_HP)) {
			thisManyTimes+=(int)Math.floor(unit.hp);
		}
		if (ef.hasSpec(Const.ESpec.AMOUNT_BY_ABILITY)) {
			thisManyTimes+=(int)Math.floor(unit.abilityPower);
		}
		return thisManyTimes;
	}
	/**
	 * Multiplies the amount by the unit's ability power, as the effect specs tell.<BR>
	 * @param unit
	 * @param thisManyTimes
	 * @param ef
	 * @return
	 */
	public static int getFieldAmountModifier(Unit unit, int thisManyTimes,EffectDef ef) {
		if (ef.hasSpec(Const.ESpec.AMOUNT_BY_ABILITY) && unit.hasAbilityPower()) {
			Float unitAbility=unit.abilityPower;
			thisManyTimes=(int)Math.floor(Math.abs(thisManyTimes*unitAbility));
		}
		return thisManyTimes;
	}
	
	/**
	 * Multipliers stack onto `init_output.m`. The ability addendum overwrites any previous
	 * addendum instead of adding to it. Mend and heal rates apply only if the unit can mend or
	 * heal.
	 */
	public static void getFieldModifiers(Modifiers init_output, Unit unit,EffectDef ef) {
		if (unit.hasAbilityPower()) {
			final float ability=unit.abilityPower;
			if (ef.hasSpec(Const.ESpec.CHG_POWER_BY_ABILITY_MULTIPLY)) {
				init_output.m*=ability;
			}
			if (ef.hasSpec(Const.ESpec.CHG_POWER_BY_ABILITY_ADD)) {
				init_output.addendum=(int)Math.floor(ability);
			}
		}
		if (ef.hasSpec(Const.ESpec.CHG_POWER_BY_ATTACK_MULTIPLY)) {
			init_output.m*=unit.power;
		}
		if (ef.hasSpec(Const.ESpec.CHG_POWER_BY_MEND_RATE_MULTIPLY) && unit.canMend()) {
			init_output.m*=unit.mendRate;
		}
		if (ef.hasSpec(Const.ESpec.CHG_POWER_BY_HEAL_RATE_MULTIPLY) && unit.canHeal()) {
			init_output.m*=unit.healRate;
		}
	}	

	/**
	 * Additive and multiplicative adjustments filled by `getFieldModifiers`.
	 */
	public static class Modifiers {
		public Modifiers(float addendum,float m) {
			this.addendum=addendum;
			this.m=m;
		}
		public float addendum;
		public float m;
		
		/**
		 * 
		 * @return If it contains instruction
		 */
		public boolean hasChange() {
			// Only a positive addendum counts, so a negative one alone reports no change.
			return (addendum>0f) || (m!=1f);
		} 
		
	}
	public static EffectDef getEffectDef(int i) {
		return getEffectDefSafe(i);
	}
	/**
	 * Is there any allied ETarget effect (usable) that we can cast later 
	 * @param j
	 * @return
	 */
	public static boolean hasWeaponEffectAllyEnchant(Unit j) {
		ArrayList<Integer> list=j.getAllWeaponEffectOptions(-3);
		if (list!=null) {
			for (Integer ef:list) {
				EffectDef efDef=EffectManager.getEffectDef(ef);
				if (efDef.isTargetsFriendly() && EffectManager.isEffectUsable(j, efDef)) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Returns the largest range modifier among friendly-targeting cast options, counting a missing
	 * modifier as 0. Usability is not checked, and the result is never below 0.
	 */
	public static int getWeaponEffectAllyEnchantMaxRange(Unit j) {
		ArrayList<Integer> list=j.getAllWeaponEffectOptions(-3);
		int tile=0;
		if (list!=null) {
			for (Integer ef:list) {
				EffectDef efDef=EffectManager.getEffectDef(ef);
				if (efDef.isTargetsFriendly()) {
					Integer mod=efDef.isRangedSpellGetRangeModifier();
					if (mod==null) mod=0;
					if (tile<mod) tile=mod;
				}
			}
		}
		return tile;
	}		
}
