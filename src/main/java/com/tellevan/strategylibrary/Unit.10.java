package com.tellevan.strategylibrary;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable
{
	public static class BonusValues
	{
		public BonusValues(float bonusPercent, float bonusValue)
		{
			this.bonusPercent = bonusPercent;
			this.bonusValue = bonusValue;
		}
		
		public void mergeBiggestValues(float _bonusPercent, float _bonusValue)
		{
			// Each field keeps its own maximum, so the two values may come from different sources.
			if (_bonusPercent > bonusPercent)
			bonusPercent = _bonusPercent;
			
			if (_bonusValue > bonusValue)
			bonusValue = _bonusValue;
		}
		
		public boolean isPositiveBonus()
		{
			// Positive when either the percent or the flat value is above zero.
			return(bonusPercent>0 || bonusValue>0);
		}
		
		public float bonusPercent;
		public float bonusValue;
	}
	
	public String isListableToBuild(AccountDataHandler mumia, MapIdent mau, int thisChecktype)
	{
		return isListableToBuild(mumia, mau, thisChecktype, false);
	}
	
	// null when the unit type can be listed to build, else the reason why not
	public String isListableToBuild(AccountDataHandler mumia, MapIdent mau, int thisChecktype, boolean isSkipFactoryControl)
	{
		Unit toTest = this;
		Player player = toTest.getPlayer();
		boolean useShop = map.game.canUseUpgrades(), allowFunUnits = map.game.canUseFunUpgradeUnits();
		boolean isFunBuildable = isFunUnit(thisChecktype);
		// Checks run in order and the first failing reason is returned.
		if (isTechnology(thisChecktype) && player.hasTech(thisChecktype))
		return("Technology already owned");
		if (! player.canBuildUnitType(thisChecktype))
		return("player can not build it");
		if (! isSkipFactoryControl)
		{
			String isFactoryCanBuildFailReason = isFactoryCanBuildUnitTypeEx(thisChecktype, false);
			if (isFactoryCanBuildFailReason !=  null)
			return("Factory can not build me:"+isFactoryCanBuildFailReason);
		}
		// A type that needs a shop item requires both that upgrades are enabled in the game and
		// that the item is granted to the account.
		if (Unit.needShopItemToBuild(thisChecktype) && ! (useShop && Unit.hasShopItemToBuild(thisChecktype, mumia)))
		return("hasNoShopItemGrant");
		if (! allowFunUnits && isFunBuildable)
		return("Fun buildable not allowed");
		// Runs only when this unit is a factory, with the sample of the checked type.
		if (this.isFactory() && ! (this.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(thisChecktype, null)))
		return("Surrounding terrain check");
		// A null map ident skips the map grant check.
		if (mau !=  null && ! mau.hasGrantToBuildable(thisChecktype))
		return("Map Grant missing to build this unit");
		return null; // all ok
	}
	
	public Boolean isSetDisabled = null;
	public boolean attackTypeArrow = false, attackTypeBurningRock = false;
	public boolean isOccupiableBuilding = false;
	public int unitSizeRow = 1, unitSizeCol = 1;
	public int rangeHeal = 0, rangeMend = 0;
	public float hpMax;
	public int carryCapacity = 0;
	@Deprecated
	public boolean isWalkableThrough = true;
	public boolean isFactory = false, canBuild = false;
	public boolean isCarrierHidesCarriedUnits = true, isCarrierLetCarriedUnitsToShoot = false, isStealthUnit = false;
	public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;
	public transient Unit carriedBy = null;
	transient public WorldMap map;
	public volatile ParamToBuild currentlyBuilding = null;
	public boolean isUnderConstruction = false;
	/** current health points */
	public float hp = (float)0.0;

	public enum EUnitStance
	{
		NORMAL, AI_CONTROL,
		WAYPOINT_GO, WAYPOINT_ATTACK, STAND_GROUND,
		/** unit stands still until healed */ STAND_GROUND_TILL_HEALED,
		STAND_GROUND_NO_ATTACK}
	
	private EUnitStance unitStance = EUnitStance.NORMAL;
	
	public boolean isAttackHitsFlyers()
	{
		// CAN_HIT_FLYING alone is enough; an arrow attack reaches flyers only when
		// ATTACK_NOT_RANGED is absent.
		return this.hasSpecUnitAction(ESpecUnitAction.CAN_HIT_FLYING)
		|| this.attackTypeArrow && ! this.hasSpecUnitAction(ESpecUnitAction.ATTACK_NOT_RANGED);
	}
	
	public boolean isAttackHitsPArmor()
	{
		// && binds tighter than ||, so BYPASS_PARMOR only cancels IS_EFFECT_REDUCED_BY_PARMOR; an
		// arrow attack hits PArmor whatever spec actions the unit has.
		return this.attackTypeArrow || this.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_REDUCED_BY_PARMOR)
		&& ! this.hasSpecUnitAction(ESpecUnitAction.BYPASS_PARMOR);
	}
	
	public boolean isAttackRanged()
	{
		return (this.attackTypeArrow || this.attackTypeBurningRock) && ! this.hasSpecUnitAction(ESpecUnitAction.ATTACK_NOT_RANGED);
	}
	
	public boolean isBridgeLike()
	{
		return !this.isCarrierHidesCarriedUnits && this.canCarry();
	}
	
	public boolean isBridgeLikeUnitType()
	{
		// Unlike isBridgeLike, this uses the type's capacity, so it also works on sample units.
		return ! this.isCarrierHidesCarriedUnits && this.carryCapacity !=  0;
	}
	
	public boolean isCarryingCurrently()
	{
		return getCarriedUnits().size() > 0;
	}
	
	/** carried somewhere */
	public boolean isCarriedCurrently()
	{
		return carriedBy !=  null;
	}
	
	// carried, but not by a bridge like carrier
	public boolean isCarriedCurrentlyByNonBridgeCarrier()
	{
		// Short-circuit makes sure carriedBy is non-null here.
		return isCarriedCurrently() && ! carriedBy.isBridgeLike();
	}
	
	public boolean isCarriedByThisCarrier(Unit carrier)
	{
		for (Unit fooCarrier : this.getCarriers())
		if (fooCarrier == carrier)
		return true;
		return false;
	}
	
	public boolean isCarriedDamagable(Const.EffectDef casterUnitsEff) {
		// Parsed as (effect non-null and CAN_CAST_INTO_CARRIER) or TC or IS_CARRIED_DAMAGABLE, so
		// a null effect still passes for a TC.
		return casterUnitsEff != null && casterUnitsEff.hasSpec(Const.ESpec.CAN_CAST_INTO_CARRIER) || isTC() || hasSpecUnitAction(ESpecUnitAction.IS_CARRIED_DAMAGABLE);
	}
	
	/** carrier tower bridge etc
	 * @param carried the carried unit that casts */
	public boolean isCarrierLetsCastThis(Unit carried, Const.EffectDef incomingEff)
	{
		// incomingEff is read with no null check, so it must not be null. Transforms are allowed
		// here before the garrison restriction in isCarrierLetsShoot.
		if (incomingEff.isTransform())
		return true;
		return this.isCarrierLetsShoot(carried, incomingEff);
	}
	
	/** carrier tower bridge etc
	 * @param me the carried unit that shoots */
	public boolean isCarrierLetsShoot(Unit me, Const.EffectDef incoEff)
	{
		// A bridge-like carrier is tested before CAN_NOT_ATTACK_WHEN_GARRISONED, so it lets even
		// those units shoot.
		if (this.isBridgeLike())
		return true;
		// This comes before the effect checks, so it blocks transform and CAN_CAST_FROM_CARRIER
		// effects as well.
		if (me.hasSpecUnitAction(ESpecUnitAction.CAN_NOT_ATTACK_WHEN_GARRISONED))
		return false;
		if (incoEff !=  null)
		{ // EFFECT
			if (incoEff.isTransform())
			return true;
			if (incoEff.hasSpec(Const.ESpec.CAN_CAST_FROM_CARRIER))
			return true;
		}// END EFFECT
		// Every carrier of the shooter must allow it, and then this carrier's own flag decides.
		for (Unit pu : me.getCarriers())
		if (! pu.isCarrierLetCarriedUnitsToShoot)
		return false;
		return isCarrierLetCarriedUnitsToShoot;
	}
	
	public boolean isChanceSuccessful(float chancePercent)
	{
		double rndNum = nextRandomGet(chancePercent);
		if (Defines.isL())
		Log.e("isChanceSuccessful", "chancePercent:" + chancePercent + " rndNum:" + rndNum);
		// A roll equal to chancePercent counts as a success.
		return rndNum <= chancePercent;
	}
	
	public boolean isCurrentlyBuilding()
	{
		return isProducingCurrently();
	}
	
	public boolean isDeathTouch()
	{
		return this.isStealthDeathTouchUnit();
	}
	
	public boolean isDisabled()
	{
		// 115: system effect that disables the unit
		return isSetDisabled !=  null && this.isSetDisabled || 
		EffectManager.hasSpecSystemEffect(this, 115);
	}
	
	/** special effect, not inherent value of unit values class */
	public boolean isEffectAffect()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.IS_EFFECT_AFFECT);
	}
	
	public boolean isEffectInCooldown(int unitTypeId)
	{
		return EffectManager.isEffectInCooldown(this, unitTypeId);
	}
	
	/** falls back to the unit type when the flag is not set on this unit */
	public boolean isFactory()
	{
		// The instance flag can only force true; when it is false the answer comes from the unit
		// type data.
		return ! this.isFactory ? FileHandling.isFactory(this.type) : this.isFactory;
	}
	
	public boolean isFactoryBuildingNoTC()
	{
		return this.isFactory() && ! this.isOccupiable();
	}
	
	public boolean isFactoryByTheShore()
	{
		return isFactoryByTheShore(this.map);
	}
	
	public boolean isFactoryByTheShore(WorldMap toCheckMap)
	{
		if (! this.isFactory())
		return false;
		ArrayList<WorldMap.TileLocation> clockTiles = toCheckMap.getValidAdjacentTiles(this);
		for (int i = 0; i < clockTiles.size(); i++)
		{
			WorldMap.TileLocation cucc = clockTiles.get(i);
			// The map bounds are checked again before indexing the terrain array.
			if (toCheckMap.isTileInMap(cucc.row, cucc.column)
			&& toCheckMap.getTileTerrain()[cucc.row][cucc.column].isWater())
			return true;
		}
		return false;
	}
	
	public boolean isFactoryCanBuildUnitType(int theUni)
	{
		return isFactoryCanBuildUnitType(theUni, true);
	}
	
	public boolean isFactoryCanBuildUnitType(int theUni, boolean checkTechDependency)
	{
		return isFactoryCanBuildUnitTypeEx(theUni, checkTechDependency) ==  null;
	}
	
	// null means factory can build it
	public String isFactoryCanBuildUnitTypeEx(int theUni, boolean checkTechDependency)
	{
		String nullRep = "null";
		if (! FileHandling.isUnitExistsInGame(theUni))
		{
			return "Unknown unit type: " + nullRep;
		}
		if (isTechnology(theUni) && this.getPlayer().hasTech(theUni))
		return"Tech already owned";
		if (isFunUnit(theUni) && !this.getGame().canUseFunUpgradeUnits())
		return "Fun unit not buidable on this map";
		ArrayList<Integer> revokers = UnitRelations.getRevokerTechsForUnitType(theUni);
		if (revokers.size() > 0)
		{
			// revoked when the player owns all revoker techs
			boolean revokedUnit = true;
			for (int availableTechId : revokers)
			if (! this.getPlayer().hasTech(availableTechId))
			revokedUnit = false;
			if (revokedUnit)
			{
				if (Defines.isL())
				Defines.logv("SHOW_UNIT_IN_LIST", "REVOKED!");
				return"Revoked untit type";
			}
		}
		ArrayList<Integer> factoryBuildable = LoadBuilders.getBuildablesThisUnitTypeCanBuild(this.type);
		// The builder list is checked before the player checks, so a wrong factory reports this
		// reason even when the player could not build the type either.
		if (!factoryBuildable.contains(theUni))
		return ("I am not a builder of this, me:" + this.unitTypeName + " this:"+ theUni);
		if (!this.getPlayer().canBuildUnitType(theUni))
		return("Player can not build me");
		// optionally check the tech requirements
		if (checkTechDependency && !this.getPlayer().hasTechToBuild(theUni))
		return("Tech is missing to build this");
		return null;
	}
	
	// unitSample may be null, then the sample of the unit type is used
	public boolean isFactoryCanBuildUnitTypeSurroundingTerrainCheck(int theUni, Unit unitSample)
	{
		if (unitSample ==  null)
		unitSample = UnitSamples.getSample(theUni);
		boolean unitHasAffinity = unitSample.hasTerrainAffinity(), factoryHasAffinity = this.hasTerrainAffinity();
		if (unitHasAffinity && factoryHasAffinity)
		{// check own tile, then the adjacent tiles when the carrier emulates good terrain
		// A technology sample with terrain affinity passes without any tile check.
		if (unitSample.isTechnology)
		return true;
		WorldMap.TileLocation myTile = this.getSafeLocation();
		if (canStepOnTileTerrainCheckWaterFree(unitSample, map, myTile))
		return true;
		if (this.isCarrierEmulatesGoodTerrainForMe(unitSample))
		{
			ArrayList<WorldMap.TileLocation> fringTiles = this.map.getValidAdjacentTiles(this);
			for (int i = 0; i < fringTiles.size(); i++)
			{
				WorldMap.TileLocation cucc = fringTiles.get(i);
				if (canStepOnTileTerrainCheckWaterFree(unitSample, map, cucc))
				return true;
			}
		}
		return false;
		}else
		{ // swimming only units need a factory by the shore
		// Reached when either side lacks terrain affinity. Units that can walk, or cannot swim,
		// always pass; only swim-only units need water next to the factory.
		return !unitSample.canSwim() || unitSample.canWalk() || this.isFactoryByTheShore() && unitSample.canSwim();
		}
	}
	
	public boolean isHaveBonusAgainst(int unitTypeIdMypets)
	{
		BonusValues answ = this.getBonusAgainst(unitTypeIdMypets);
		return answ !=  null ? answ.isPositiveBonus() : false;
	}
	
	public boolean isInArea(int row1, int col1, int row2, int col2)
	{
		return (this.getSafeRow() >= row1 && this.getSafeRow() <= row2
		&& this.getSafeCol() >= col1 && this.getSafeCol() <= col2);
	}
	
	public boolean isInattackable()
	{
		return isTC() || this.hasSpecUnitAction(ESpecUnitAction.IS_INATTACKABLE);
	}
	
	/** @param casterUnitsEff the effect of the caster, may be null */
	public boolean isInattackableNow(Const.EffectDef casterUnitsEff) {
		// Inattackable units become attackable only while they can carry, are carrying, and the
		// carried units can be damaged by this effect.
		return this.isInattackable() && (! this.canCarry() || ! this.isCarryingCurrently() || ! this.isCarriedDamagable(casterUnitsEff));
	}
	
	public boolean isKillingMeDeathTouch()
	{
		return this.isStealthDeathTouchUnit();
	}
	
	public boolean isKillingMeSabotage()
	{
		return this.isStealthDeathTouchUnit();
	}
	
	public boolean isKillingMeSteal()
	{
		return this.isStealthDeathTouchUnit();
	}
	
	/** true when an idle factory has something listable to build */
	public boolean isLazyFactory()
	{
		boolean answer = this.isFactory() && !this.isCurrentlyBuilding() && !this.isUnderConstruction && !this.isDisabled();
		if (answer)
		{
			ArrayList<Integer> buildableTypes = this.getFactoryBuildableUnitTypes();
			// A new handler is built on every call that gets past the idle-factory test.
			AccountDataHandler acuDat = new AccountDataHandler(ZTSApplication.getContext());
			MapIdent mapIDent = map.game.getMapIdent();
			for (int theUnitint : buildableTypes)
			{
				// Passes true to skip the factory check, because the candidates already come from
				// this factory's own buildable list. Player, shop, fun-unit, terrain and map grant
				// checks still apply.
				boolean buildableShows = this.isListableToBuild(acuDat, mapIDent, theUnitint, true) ==  null;
				if (buildableShows)
				return true;
			}
			return false;
		}
		else
		return answer;
	}
	
	public boolean isLevelUpTechnology()
	{
		return this.buildableSubType == ESubType.TECH_LEVEL_UP || this.hasSpecUnitAction(ESpecUnitAction.TECH_LEVEL_UP);
	}
	
	public boolean isModifierTechOrEffect()
	{
		return isEffectAffect() || this.isPropChanger();
	}
	
	public boolean isMultipleActionUnit()
	{
		return this.canBuild() || this.canConvert() && Defines.ENGINE_BASED_CONVERTING_FOR_AOS;
	}
	
	public boolean isOccupiable()
	{
		return this.isOccupiableBuilding || this.hasSpecUnitAction(ESpecUnitAction.IS_OCCUPIABLE);
	}
	
	public boolean isPassiveUnitForAiTargeting()
	{
		// Passive for victory and walkable-through still counts as active here.
		boolean isActive = !isPassiveUnitForVictory();
		if (!isActive)
		{
			isActive = isWalkableThrough();
		}
		
		return !isActive;
	}
	
	public boolean isPassiveUnitForRemainingToDoIndication()
	{
		return !(canBuild() || canAttack() || rangeHeal > 0 || rangeMend > 0 || this.canMove());
	}
	
	public boolean isPassiveUnitForVictory()
	{
		boolean hasActionNormalSense = this.canBuild() || this.canAttack() || this.rangeHeal > 0 || this.rangeMend > 0 || this.canMove();
		boolean isBridgeOrTC = this.isFactory() || this.isTC();
		// Factories and TCs count as active even with no action. IS_PASSIVE_UNIT is consulted only
		// for units that would otherwise be active.
		boolean isActive = hasActionNormalSense || isBridgeOrTC;
		if (isActive)
		{
			isActive = !this.hasSpecUnitAction(ESpecUnitAction.IS_PASSIVE_UNIT);
		}
		
		return !isActive;
	}
	
	public boolean isProducingCurrently()
	{
		return currentlyBuilding !=  null;
	}
	
	public boolean isProducingProdSpeedupUnit()
	{
		// currentlyBuilding is read with no null check, so call this only while
		// isProducingCurrently() is true.
		int uni = currentlyBuilding.getCreateUnitType();
		Unit sample = UnitSamples.getSample(uni);
		if (sample !=  null)
		return sample.hasSpecUnitAction(ESpecUnitAction.PROD_SPEEDUP);
		else
		throw new RuntimeException("Dev version Unknown unit type (?): " + uni + " player: " + this.getPlayer().name);
	}
	
	public boolean isPropChanger()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.TECH_IS_PROP_CHANGER);
	}
	
	public boolean isRaceAssigned(int gid)
	{
		if (races !=  null)
		for (int fooGid : races)
		if (gid == fooGid)
		return true;
		return false;
	}
	
	/** true when the unit has actions left */
	public boolean isRemainingAction()
	{
		return getRemainingActionCount() > 0;
	}
	
	public boolean isRequirementTechOnly(int theTech, boolean justELSEOnly)
	{
		if (requires ==  null || !requires.contains(theTech))
		return false;
		// With no upgrade ancestor there is no revoker list to consult, so the caller's flag
		// decides.
		if (upgradeAncestor <= 0)
		return justELSEOnly;
		Unit realAncestor = UnitSamples.getSample(upgradeAncestor);
		if (realAncestor.revokerTechs !=  null && ZTSPacket.arrayFind(realAncestor.revokerTechs, theTech) !=  -1)
		return false;
		// Logging only; the result is true either way.
		if (ZTSPacket.cmpString(this.unitTypeName, "UNIT_CROSSBOWMAN"))
		Log.e("TECHPRINT", "RETURNING TRUE crossbow isReq tech " + theTech + " where ancestor " + upgradeAncestor + " revoker list:" + Tools.logIntArray(realAncestor.revokerTechs));
		return true;
	}
	
	public boolean isRevokerTechOnly(int theTech, boolean toJustRequirementTechOnly)
	{
		if (revokerTechs ==  null || ZTSPacket.arrayFind(revokerTechs, theTech) ==  -1)
		return false;
		int unitUpgradeType = this.getUnitUpgrade();
		// Only a positive upgrade type id has a sample to compare against.
		if (unitUpgradeType > 0)
		{
		Unit sampleOfMyUpgrade = UnitSamples.getSample(unitUpgradeType);
		return sampleOfMyUpgrade.requires ==  null || !sampleOfMyUpgrade.requires.contains(theTech);
		}else
		return toJustRequirementTechOnly;
	}
	
	/** sample units are not placed on a map */
	public boolean isSampleUnit()
	{
		// Units placed on a map always have a map, so a null map marks a sample.
		return this.map ==  null;
	}
	
	public boolean isSingleTiled()
	{
		// A 0 by 0 size is treated the same as 1 by 1.
		return (unitSizeRow == 1 && unitSizeCol == 1) || (unitSizeRow == 0 && unitSizeCol == 0);
	}
	
	public boolean isStance(EUnitStance tested)
	{
		// A null stance counts as NORMAL.
		if (unitStance !=  null && unitStance == tested)
		return true;
		if (unitStance ==  null && tested == EUnitStance.NORMAL)
		return true;
		return false;
	}
	
	public boolean isStationary()
	{
		return getMovementRange() ==  0;
	}
	
	public boolean isStealthDeathTouchUnit()
	{
		return this.isStealthUnit || this.hasSpecUnitAction(ESpecUnitAction.STEALTH_UNIT);
	}
	
	public boolean isStealthUnit()
	{
		return isStealthDeathTouchUnit() || this.hasSpecUnitAction(ESpecUnitAction.STEALTH_ONLY_UNIT);
	}
	
	public boolean isSteppable()
	{
		return isStealthDeathTouchUnit() || this.hasSpecUnitAction(ESpecUnitAction.IS_STEPPABLE) || hasSpecUnitAction(ESpecUnitAction.STEALTH_FORCES_STEP_ON);
	}
	
	public boolean isTC()
	{
		return this.isOccupiableBuilding || this.hasSpecUnitAction(ESpecUnitAction.IS_TC);
	}
	
	public boolean isTechAlreadyRunningInOtherFactory(int techId, ArrayList<Unit> theBuildings)
	{
		if (isTechnology(techId))
		for (Unit inspiedFactory : theBuildings)
		{
			ParamToBuild inspiedBuilding = inspiedFactory.currentlyBuilding;
			// Reference comparison, so only other factories count. A non-technology id always
			// gives false.
			if (inspiedFactory !=  this // do not test same factory
			&& inspiedBuilding !=  null && inspiedBuilding.getCreateUnitType() == techId)
			return true;
		}
		return false;
	}
	
	public boolean isTechUnitUpgradeTech()
	{
		return hasUnitUpgradeCache(false);
	}
	
	public boolean isTileInsideUnitTiles(WorldMap.TileLocation cucc)
	{
		return WorldMap.isTileInArray(getUnitTiles(), cucc);
	}
	
	public boolean isTransportWater()
	{
		return canCarry() && canSwim() && hasSpecUnitAction(ESpecUnitAction.TRANSPORTING_VEIN);
	}
	
	public boolean isTrnBonusListTranslated()
	{
		return haveBonusAgainstMapped !=  null;
	}
	
	public boolean isUnitBadlyInjured()
	{
		// With hpMax 100 this is true below about 71.4 hp (100 / 1.4).
		return this.hp * 1.4 < this.hpMax;
	}
	
	public boolean isUnitCarriedByItsBuilder()
	{
		return isUnitCarriedByOneOfThese(builders);
	}
	
	public boolean isUnitCarriedByOneOfThese(int[] buildersOfBridge)
	{
		for (Unit tCarrier : this.getCarriers())
		{
			if (isListContains(buildersOfBridge, tCarrier.type))
			return true;
		}
		
		return false;
	}
	
	public boolean isUnitCountedAsMega()
	{
		return isUnitCountedAsMega(this.type);
	}
	
	public boolean isUnitCountedAsMegaNegative()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.IS_DECREASE_COUNT_MEGA);
	}
	
	public boolean isUnitCountedAsNormalFactory()
	{
		boolean normalUnit = ! this.isTC() && this.isFactory()
		&& ! this.hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_NOT_COUNTED) && ! this.hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_COUNTED_AS_MEGA) && !TEMP_MegaByCategoryName(this.type);
		// The override is consulted only when the normal rules say no; it never turns a counted
		// factory off.
		if (!normalUnit)
		return this.hasSpecUnitAction(ESpecUnitAction.IS_FACTORY_COUNTED_AS_NORMAL);// explicit override
		return normalUnit;
	}
	
	public boolean isUnitCountedAsNormalFactoryNegative()
	{
		return this.hasSpecUnitAction(ESpecUnitAction.IS_DECREASE_COUNT_FACTORY);
	}
	
	public boolean isUnitFatallyInjured()
	{
		// With hpMax 100 this is true below about 83.3 hp (100 / 1.2). That is a higher threshold
		// than isUnitBadlyInjured, so at 80 hp this is true and that one is false.
		return this.hp * 1.2 < this.hpMax;
	}
	
	/**
	 * @return true when the unit is hidden by its carrier
	 */
	public boolean isUnitHiddenInBuildingOrTemporaryInvisible()
	{
		if (this.isCarriedCurrently() && this.carriedBy.isCarrierHidesCarriedUnits)
		{
			return true;
		}
		
		return false;
	}
	
	public boolean isUnitInjured()
	{
		return this.hp < this.hpMax;
	}
	
	public boolean isUnitPopConsuming()
	{
		// POP_CONSUMER forces consumption even for TCs, factories or stationary units.
		return (! this.isTC() && ! this.isFactory() && this.getMovementRange() > 0 && ! this.hasSpecUnitAction(ESpecUnitAction.POP_NOT_CONSUMER))
		|| this.hasSpecUnitAction(ESpecUnitAction.POP_CONSUMER);
	}
	
	public boolean isUnitSkinnableToObserver()
	{
		return map.mapUiConnector.isMapEditMode() || this.getPlayer().isAiControlled() || this.getPlayer().isNeutral() || this.getPlayer() == map.turnHandler.currentObservingPlayer;
	}
	
	@Deprecated
	public boolean isUnitTypeBuildableInThisFactory(int mise)
	{
		for (int fooType : getFactoryBuildableUnitTypes())
		if (fooType == mise)
		return true;
		return false;
	}
}
