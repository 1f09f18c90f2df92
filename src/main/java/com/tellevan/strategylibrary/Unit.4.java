package com.tellevan.strategylibrary;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.Transform;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Transient fields are not serialized and come back null after deserialization. map must be set
 * again before methods that use it without a null check, such as applyHeal, applyMend,
 * applyConvertExecute and applyCloneYourself.
 */
public class Unit extends Buildable implements Serializable {

	public transient WorldMap map;
	private int row;
	private int column;

	//region unit-data
	public transient Transform transformTo1;
	public transient Transform transformTo2;
	public transient Transform transformOnDie;
	public transient Transform transformOnRevive;
	//endregion

	// raw data for trn compiling
	public UnitList trnBuilders;
	public UnitList trnModifiers;
	public UnitList trnInValidTargets;
	public UnitList trnValidTargets;
	public UnitList trnDetectedStealthUnits;
	public UnitList trnCanNotCarryMe;
	public UnitList trnCanCarryThese;
	public UnitList trnCanNotCarryThese;
	public UnitList trnRevokerTechs;
	public UnitList trnEquivalents;
	public UnitList trnRequires;
	public WalkTerrain[] trnWalkTerrain;

	public String trnTransformTo1;
	public String trnTransformTo2;
	public String trnTransformOnDie;
	public String trnTransformOnRevive;

	public String trnUpgradeAncestor;
	public String []trnRaces;
	public String []trnSpecUnitActions;
	public String []trnEffectAffectTurnsLeft;
	public TrnWeaponEffect[] trnWeaponEffects;

	public String []trnRelated;
	public String []trnCategories;
	public String []trnTransformToGroups;
	public String []trnEmulatesTerrains;
	public Bonus[] trnBonusList;
	public UnitList trnBestAgainstMeWater;
	public UnitList trnBestAgainstMeGround;

	public transient ArrayList<Integer> bestAgainstMeGround;
	public transient ArrayList<Integer> bestAgainstMeWater;
	public int [] canNotCarryMe;

	public transient int [] canNotCarryThese;
	public transient int [] canCarryThese;
	/**
	 * Null until assigned; alterUnitProperties clones it from the template.
	 */
	public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped; // key is the unit type
	@Deprecated
	public transient int [] haveBonusAgainst;

	public ArrayList<Integer> emulatesTerrains;

	// stat members

	public float power;
	public int powerBaseModifier = 0;
	public int powerRange = 0;
	public int powerRangePenaltyPercent = 0;
	public float powerRangePowerDrop = 0;
	public float powerAccuracyPenalty = 0;

	public float dodgeRanged = 0;
	public float dodgeClose = 0;
	public float dodgeCounter = 0;
	
	public float hpMax;     
	public float hpMaxPercent=0;
	public float hp; 		// current hitpoint
	public float hpPercent = 0;
	public int armorPierce = 0;
	public int armorNormal = 0;
	public int rangeAttack=1;
	public int rangeAttackMin=0;   // min range for attacking
	public boolean attackTypeArrow = false;
	public boolean attackTypeBurningRock = false; 
	public int sight; 

	public int maxActionCount = 1;

	@Deprecated
	public int rangeSwim = 0;
	public int rangeWalk = 0;
	@Deprecated
	public int rangeFly = 0;
	@Deprecated
	public int rangeFlySpace = 0;
	public int remainingMovement = 0; // how many tiles are left till end of move
	public EFacingDirection facingDirection = EFacingDirection.RIGHT;

	public boolean isUnderConstruction = false; // building is under construction

	public int mendRate = 0;
	public int healRate = 0;
	public int rangeHeal = 0; 	// how far the medics can reach for healing
	public int rangeMend = 0;

	public boolean canWalkWater = false;
	public boolean canWalkGround = true;
	public boolean canWalkHill = false;
	public boolean canWalkForest = false;
	public boolean canWalkSpace = false;
	public boolean canFlyAsteroid = false;
	public boolean canKillForest = false;
	public boolean canOccupyBuilding = false;

	public boolean needOccupacyDisplay = false;
	public boolean isOccupiableBuilding = false;
	public int carryCapacity = 0;
	public boolean canBeCarried = false;

	public transient Unit carriedBy = null;
	public boolean isCarriedButRevealed = false;
	public boolean isCarriedUnitSurvivesIfIDie = false;

	@Deprecated
	public boolean isWalkableThrough = true;
	public boolean isFactory = false;
	public boolean isFactoryThatNotAffectsFactoryLimits = false;
	public boolean canBuild = false;
	public boolean isCarrierRemovesTerrainDrawbacks = false;
	public boolean isCarrierHidesCarriedUnits = true;
	public boolean isCarrierCanCarryUnderConstruction = false; // carrier can carry units, that are under construction too
	public boolean isCarrierLetCarriedUnitsToShoot = false;

	public float bonusHealing = 0;
	public float bonusMending = 0;
	public float bonusMendingWhenConstructing = 0;

	public int convertRange = 0;
	public float convertPossibility = 0;
	public float convertResistance = 0;
	public float abilityPower = 0;

	public boolean isStealthUnit = false;
	public boolean canSeeStealthUnits = false;

	public ESpecUnitAction[] specUnitActions = null;
	public SparseIntArrayToGson weaponEffects = null;  
	public ArrayList<EffectAffect> weaponEffectAffects = null;
	public int unitSizeRow = 1;         // the size of the unit on the map row wise
	public int unitSizeCol = 1;         // the size of the unit on the map column wise

	/**
	 * A nullable Boolean, so null is a third state distinct from false; it is copied as is from
	 * templates.
	 */
	public Boolean isSetDisabled= null ;

	/**
	 * Loyalty belongs to the current owner. When it blocks conversion, hp is set to 1 instead,
	 * since applyHp clamps it into 0..hpMax. Otherwise the carrier converts first, then every unit
	 * in its carried hierarchy.
	 */
	public void applyConvert(Player playerTarget,boolean checkLoyalty, Unit converterUnit) {
		if(checkLoyalty&& getPlayer().hasTechLoyalty()) {
			applyHp(1,true);
		}
		else {
			applyConvertExecute(playerTarget,converterUnit);

			// convert the carried units too
			if(isCarryingCurrently())
				for (Unit carr:getCarriedUnitsHierarchical())
					carr.applyConvertExecute(playerTarget,converterUnit);
		}
	}

	public void applyConvertExecute(Player playerTarget, Unit converterUnit) {
		// The source player is read before ownership changes, so the event gets the previous
		// owner.
		Player playerSource=getPlayer();
		if (converterUnit!=null) {
			// The requirement list comes from the type's sample, not from this instance. Stealing
			// happens only when a converter unit is given.
			ArrayList<Integer> requirement = UnitSamples.getSample(type).requires;
			if (requirement != null && requirement.size() > 0)
				applySteal(converterUnit, false, requirement);
		}

		// Auras are removed while the old owner is still set and re-added after setPlayer.
		// Swapping these calls would strip or grant auras for the wrong player.
		map.auras.auraUnitSpawnedOrMovedOrDies(this,null, true); // remove auras of the previous owner
		setPlayer(playerTarget); 							// change ownership
		map.auras.auraUnitSpawnedOrMovedOrDies(this,null,false); // add auras of the new owner

		map.mapUiConnector.updateUiUnitStatusIndicators(this, null,true);
		// Only the new owner's visibility is refreshed here.
		playerTarget.refreshVisibility(true,true);
		EventHandler.eventUnitChangedOwner(map.game,playerSource,this,converterUnit);
	}

	/**
	 * healer is dereferenced only when fullHeal is false. A full heal jumps straight to hpMax.
	 */
	public void applyHeal(Unit healer, boolean fullHeal){
		if(!fullHeal) {
			float bonus=1;
			if(healer.canCarry()) { // carried healers give an extra bonus
				int countCarriedHealers = healer.getCarriedHealerUnits(null).size();
				if(countCarriedHealers>0) {
					// With carried healers the multiplier replaces 1 rather than scaling it. For
					// example, 2 carried healers give 2 × the garrison constant.
					bonus=countCarriedHealers*Defines.UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED;
				}
			}
			float usableRatio = healer.healRate * bonusHealing*bonus;
			// The result is floored, so healRate 10 × bonusHealing 1.45 = 14.5 heals 14.
			usableRatio=(float) Math.round(Math.floor(usableRatio));
			float newHp=hp+usableRatio;
			// The spot value is computed before applyHp, while hp still holds the old value.
			unitSpotOnHpChange(getEffectiveHpChange(newHp));
			applyHp(newHp);
		}
		else { // heal completely
			unitSpotOnHpChange(getEffectiveHpChange(hpMax));
			applyHp(hpMax);
		}

		if(EffectManager.disenchantBySlot(this,-1,Const.EeffectRemovesEnchants.ENEMYSPELLS)) {
			map.mapUiConnector.updateUiUnitEffectIndicator(this);
		}

		map.mapUiConnector.updateUiUnitStatusIndicators(this, null,false);
	}

	public void applyHp(float newHp) {applyHp(newHp,false);}
	public void applyHp(float newHp, boolean isPow) {
		// The equality test uses the unclamped value, so a call with the current hp does nothing
		// at all: no UI update and no event.
		if(hp!=newHp) {
			// keep hp within 0..hpMax
			if (newHp > hpMax)
				newHp = hpMax;
			if (newHp < 0)
				newHp = 0;
			boolean hpChanging = newHp > hp;
			hp = newHp;
			boolean hasFinishedBuilding=false;
			if (isUnderConstruction) {
				// Construction ends only when hp equals hpMax exactly. Overshooting still
				// finishes, because the value was clamped to hpMax above.
				if (this.hp == hpMax) { // if the construction is done
					isUnderConstruction = false;
					hasFinishedBuilding=true;
				}
			}

			// Units without a map or UI connector, such as templates, change hp silently. A
			// finished building then also skips onCreateUnitOnSpawned.
			if (map != null && map.mapUiConnector != null) {
				if (hasFinishedBuilding) {
					this.onCreateUnitOnSpawned();
					map.mapUiConnector.updateUiUnitImage(this,IMapUiConnector.EUnitImageChangeReason.OBJ_CREATED,true);
				}
				else
					map.mapUiConnector.updateUiUnitImage(this,hpChanging ? IMapUiConnector.EUnitImageChangeReason.HP_GAIN : IMapUiConnector.EUnitImageChangeReason.HP_LOSS,true);

				EventHandler.eventUnitHpChanged(map.game,this);
				if(isPow)
					map.mapUiConnector.updateUiUnitStatusIndicators(this, null,false);
			}
		}

	}

	/**
	 * The willCompleteConstruction argument receives whether the target is under construction, not
	 * whether this mend will finish it. A zero bonusMendingWhenConstructing falls back to
	 * bonusMending. Example: mendRate 5 and bonus 1.5 give 7.5, which becomes 7 outside
	 * construction but stays 7.5 during construction.
	 */
	public float applyMendGetAdditionalHP(Unit mender, boolean willCompleteConstruction) {
		if(Defines.isL()) Defines.logv("MEND","mender:"+ mender.name()+" construction bonus:"+this.bonusMendingWhenConstructing +" is under construction?"+willCompleteConstruction);
		float bonusToUse= this.bonusMending;
		if(willCompleteConstruction) {
			if (this.bonusMendingWhenConstructing != 0)
				bonusToUse = this.bonusMendingWhenConstructing;
		}

		float bonusToUseCompanied = 1;

		if(mender .canCarry()) { // carried menders give an extra bonus
			int countCarriedMenders = mender.getCarriedMenderUnits(null).size();
			if(countCarriedMenders >0) {
				bonusToUseCompanied=countCarriedMenders*Defines.UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED;
			}
		}
		float additionalHP = Float.valueOf(mender.mendRate) * bonusToUse*bonusToUseCompanied;
		if(Defines.isL())  Defines.logv("MEND","addition hp:"+ additionalHP+" mendrate:"+mender.mendRate+" bonusToUse:"+bonusToUse+" bonusToUseCompanied:"+bonusToUseCompanied);

		// Fractional HP is kept only for constructions, so repeated mends can add up to exactly
		// hpMax.
		if(!willCompleteConstruction)
			additionalHP=(float)Math.round(Math.floor(additionalHP));
		return additionalHP;
	}


	public void applyMend(Unit mender) {
		boolean wasUnderConstruction=isUnderConstruction;
		float additionalHP=applyMendGetAdditionalHP(mender, wasUnderConstruction);
		applyHp(hp+additionalHP);
		// wasUnderConstruction is captured before applyHp, because applyHp clears
		// isUnderConstruction once hp reaches hpMax. This check is the only place a mended
		// building is seen as just finished: it gets full movement, a visibility refresh and the
		// produced event.
		if(wasUnderConstruction&&!isUnderConstruction) { // construction has just been finished
			setRemainingMovement(getMovementRange(), true);
			getPlayer().refreshVisibility(true,true);
			EventHandler.eventUnitOrTechProduced(map.mapUiConnector.getGame(),getPlayer(),this,mender);
		}

 		if(EffectManager.disenchantBySlot(this,-2,Const.EeffectRemovesEnchants.ENEMYSPELLS)) {
 			map.mapUiConnector.updateUiUnitEffectIndicator(this);
 		}

		map.mapUiConnector.updateUiUnitStatusIndicators(this, null,false);
		}


	public void applyProductionSpeedupEffect(Unit victim, Const.EffectDef effect) {
		decreaseTurnsLeftOnBuild(effect.dataInt);
	}

	/**
	 * Copies a template's stats onto this unit. Cloned fields (bonus map, builders, shop items,
	 * carry lists, actions, effects) keep their old value when the template's field is null. Deep
	 * copies are made only of weaponEffectAffects elements. Every other object field is shared
	 * with the template, so mutating it here changes the template.
	 */
	public void alterUnitProperties(Unit sourceTemplate, int type, String itemName, boolean updateTrnArray) {
		this.type=type;
		this.unitTypeName=itemName;
		if(unitTypeName!=null)
			fillTexts(ZTSApplication.getContext(),unitTypeName);
		this.isNeedMapGrant=sourceTemplate.isNeedMapGrant;
		this.isTechnology=sourceTemplate.isTechnology;
		this.isFunModeBuildable=sourceTemplate.isFunModeBuildable;
		costTurn=sourceTemplate.costTurn;
		needOccupacyDisplay=sourceTemplate.needOccupacyDisplay;
		sight=sourceTemplate.sight;
		rangeAttack=sourceTemplate.rangeAttack;
		rangeAttackMin=sourceTemplate.rangeAttackMin;
		hpMax=sourceTemplate.hpMax;
		hpMaxPercent=sourceTemplate.hpMaxPercent;

		// Technologies take the template's current hp; other units start at full hpMax.
		if(this.isTechnology)
			this.hp=sourceTemplate.hp;
		else
			this.hp=sourceTemplate.hpMax;
		hpPercent=sourceTemplate.hpPercent;
		armorPierce=sourceTemplate.armorPierce;
		armorNormal=sourceTemplate.armorNormal;
		power=sourceTemplate.power;
		powerBaseModifier=sourceTemplate.powerBaseModifier;
		powerRange=sourceTemplate.powerRange;
		powerRangePenaltyPercent=sourceTemplate.powerRangePenaltyPercent;
		powerRangePowerDrop=sourceTemplate.powerRangePowerDrop;
		dodgeRanged=sourceTemplate.dodgeRanged;
		dodgeClose=sourceTemplate.dodgeClose;
		dodgeCounter=sourceTemplate.dodgeCounter;
		this.maxActionCount=sourceTemplate.maxActionCount;

		this.rangeSwim=sourceTemplate.rangeSwim;
		this.rangeWalk=sourceTemplate.rangeWalk;
		this.remainingMovement=sourceTemplate.remainingMovement;
		// An existing facing is kept; the template's facing is used only when none is set.
		if(facingDirection==null)
			facingDirection=sourceTemplate.facingDirection;
		this.rangeFly=sourceTemplate.rangeFly;
		this.rangeFlySpace=sourceTemplate.rangeFlySpace;
		this.mendRate=sourceTemplate.mendRate;
		this.rangeHeal=sourceTemplate.rangeHeal;
		this.healRate=sourceTemplate.healRate;
		this.canWalkHill=sourceTemplate.canWalkHill;
		this.canWalkForest=sourceTemplate.canWalkForest;
		this.canKillForest=sourceTemplate.canKillForest;
		this.canOccupyBuilding=sourceTemplate.canOccupyBuilding;
		this.carryCapacity=sourceTemplate.carryCapacity;
		this.canBeCarried=sourceTemplate.canBeCarried;
		bonusHealing=sourceTemplate.bonusHealing;
		this.bonusMending=sourceTemplate.bonusMending;
		this.convertRange=sourceTemplate.convertRange;
		this.convertPossibility=sourceTemplate.convertPossibility;
		this.convertResistance=sourceTemplate.convertResistance;
		this.abilityPower=sourceTemplate.abilityPower;

		// Shared by reference, not cloned.
		this.haveBonusAgainst=sourceTemplate.haveBonusAgainst;
		if (sourceTemplate.haveBonusAgainstMapped!=null) {
			this.haveBonusAgainstMapped = sourceTemplate.haveBonusAgainstMapped.clone();
		}

		if(sourceTemplate.builders!=null)
			this.builders=sourceTemplate.builders.clone();
		if(sourceTemplate.grantorShopItems !=null)
			this.grantorShopItems =sourceTemplate.grantorShopItems.clone();

		// True copies the raw fields. False copies what the template's getters return.
		if(updateTrnArray) {
			// clone the fields as they are
			if (sourceTemplate.bestAgainstMeGround != null) {
				this.bestAgainstMeGround = (ArrayList) sourceTemplate.bestAgainstMeGround.clone();
			}
			if (sourceTemplate.bestAgainstMeWater != null) {
				this.bestAgainstMeWater = (ArrayList) sourceTemplate.bestAgainstMeWater.clone();
			}

			if (sourceTemplate.canNotCarryMe != null) {
				this.canNotCarryMe = (int[]) sourceTemplate.canNotCarryMe.clone();
			}
			if (sourceTemplate.canNotCarryThese != null) {
				this.canNotCarryThese = (int[]) sourceTemplate.canNotCarryThese.clone();
			}
			if (sourceTemplate.canCarryThese != null) {
				this.canCarryThese = (int[]) sourceTemplate.canCarryThese.clone();
			}
				}
		else {
			// clone the data returned by the getters

			if (sourceTemplate.bestAgainstMeGroundGet() != null) {
				this.bestAgainstMeGround = (ArrayList) sourceTemplate.bestAgainstMeGroundGet().clone();
			}
			if (sourceTemplate.bestAgainstMeWaterGet() != null) {
				this.bestAgainstMeWater = (ArrayList) sourceTemplate.bestAgainstMeWaterGet().clone();
			}

			if (sourceTemplate.canNotCarryMeGet() != null) {
				this.canNotCarryMe = (int[]) sourceTemplate.canNotCarryMeGet().clone();
			}

			if (sourceTemplate.canNotCarryTheseGet() != null) {
				this.canNotCarryThese = (int[]) sourceTemplate.canNotCarryTheseGet().clone();
			}

			if (sourceTemplate.canCarryTheseGet() != null) {
				this.canCarryThese = (int[]) sourceTemplate.canCarryTheseGet().clone();
			}
		}
		this.isCarriedButRevealed=sourceTemplate.isCarriedButRevealed;
		this.isCarriedUnitSurvivesIfIDie=sourceTemplate.isCarriedUnitSurvivesIfIDie;
		this.isCarrierRemovesTerrainDrawbacks=sourceTemplate.isCarrierRemovesTerrainDrawbacks;
		this.isCarrierHidesCarriedUnits=sourceTemplate.isCarrierHidesCarriedUnits;
		this.isCarrierCanCarryUnderConstruction=sourceTemplate.isCarrierCanCarryUnderConstruction;
		this.isCarrierLetCarriedUnitsToShoot=sourceTemplate.isCarrierLetCarriedUnitsToShoot;
		this.unitSizeRow=sourceTemplate.unitSizeRow;
		this.unitSizeCol=sourceTemplate.unitSizeCol;
		this.isSetDisabled=sourceTemplate.isSetDisabled;
		this.attackTypeArrow=sourceTemplate.attackTypeArrow;
		this.attackTypeBurningRock=sourceTemplate.attackTypeBurningRock;
		this.isOccupiableBuilding=sourceTemplate.isOccupiableBuilding;
		this.powerAccuracyPenalty=sourceTemplate.powerAccuracyPenalty;
		this.rangeMend=sourceTemplate.rangeMend;
		this.canWalkWater=sourceTemplate.canWalkWater;
		this.canWalkGround=sourceTemplate.canWalkGround;
		this.canWalkHill=sourceTemplate.canWalkHill;
		this.canWalkForest=sourceTemplate.canWalkForest;
		this.canWalkSpace=sourceTemplate.canWalkSpace;
		this.canFlyAsteroid=sourceTemplate.canFlyAsteroid;
		this.canKillForest=sourceTemplate.canKillForest;
		this.canOccupyBuilding=sourceTemplate.canOccupyBuilding;
		this.carryCapacity=sourceTemplate.carryCapacity;
		this.canBeCarried=sourceTemplate.canBeCarried;
		this.isCarriedUnitSurvivesIfIDie=sourceTemplate.isCarriedUnitSurvivesIfIDie;
		this.isWalkableThrough=sourceTemplate.isWalkableThrough;
		this.isFactory=sourceTemplate.isFactory;
		this.isFactoryThatNotAffectsFactoryLimits=sourceTemplate.isFactoryThatNotAffectsFactoryLimits;
		this.canBuild=sourceTemplate.canBuild;
		this.bonusHealing=sourceTemplate.bonusHealing;
		this.bonusMending =sourceTemplate.bonusMending;
		this.bonusMendingWhenConstructing
		=sourceTemplate.bonusMendingWhenConstructing;
		this.convertRange=sourceTemplate.convertRange;
		this.convertPossibility=sourceTemplate.convertPossibility;
		this.convertResistance=sourceTemplate.convertResistance;
		this.abilityPower=sourceTemplate.abilityPower;
		this.isStealthUnit=sourceTemplate.isStealthUnit;
		this.canSeeStealthUnits=sourceTemplate.canSeeStealthUnits;
		this.isUnderConstruction=sourceTemplate.isUnderConstruction;
		

		// Shared by reference with the template.
		this.emulatesTerrains =sourceTemplate.emulatesTerrains;

		this.urlDoc=sourceTemplate.urlDoc;
		this.urlImage=sourceTemplate.urlImage;

		// objects here are cloned:
		if (sourceTemplate.specUnitActions!=null) {
			specUnitActions=sourceTemplate.specUnitActions.clone();
		}
		if (sourceTemplate.weaponEffects!=null) {
			weaponEffects =sourceTemplate.weaponEffects.clone();
		}
		if (sourceTemplate.weaponEffectAffects!=null) {
			weaponEffectAffects =(ArrayList) sourceTemplate.weaponEffectAffects.clone();
			// ArrayList.clone is shallow, so each EffectAffect is cloned in place to avoid sharing
			// effect state with the template.
			for (int i=0;i<weaponEffectAffects.size();i++) {
				EffectAffect e =  weaponEffectAffects.get(i);
				weaponEffectAffects.set(i,e.clone());
			}
		}


		// these are copied by reference
		this.transformTo1=sourceTemplate.transformTo1;
		this.transformTo2=sourceTemplate.transformTo2;
		this.transformOnDie=sourceTemplate.transformOnDie;
		this.transformOnRevive=sourceTemplate.transformOnRevive;

		this.races = sourceTemplate.races;
		this.buildableSubType = sourceTemplate.buildableSubType;

		this.trnTransformOnDie=sourceTemplate.trnTransformOnDie;
		this.trnTransformOnRevive=sourceTemplate.trnTransformOnRevive;
		this.trnTransformTo1=sourceTemplate.trnTransformTo1;
		this.trnTransformTo2=sourceTemplate.trnTransformTo2;
		this.trnTransformToGroups=sourceTemplate.trnTransformToGroups;
		this.trnEffectAffectTurnsLeft = sourceTemplate.trnEffectAffectTurnsLeft;

		this.trnWeaponEffects = sourceTemplate.trnWeaponEffects;
		this.trnRaces = sourceTemplate.trnRaces;
		this.trnSpecUnitActions= sourceTemplate.trnSpecUnitActions;
		this.trnRelated= sourceTemplate.trnRelated;
		this.trnCategories= sourceTemplate.trnCategories;
		this.trnWalkTerrain =sourceTemplate.trnWalkTerrain;
		this.trnBonusList=sourceTemplate.trnBonusList;

		this.trnBestAgainstMeWater=sourceTemplate.trnBestAgainstMeWater;
		this.trnBestAgainstMeGround=sourceTemplate.trnBestAgainstMeGround;
		this.trnBuilders=sourceTemplate.trnBuilders;
		this.trnModifiers=sourceTemplate.trnModifiers;
		this.trnInValidTargets=sourceTemplate.trnInValidTargets;
		this.trnValidTargets=sourceTemplate.trnValidTargets;
		this.trnDetectedStealthUnits=sourceTemplate.trnDetectedStealthUnits;
		this.trnCanNotCarryMe=sourceTemplate.trnCanNotCarryMe;
		this.trnCanCarryThese=sourceTemplate.trnCanCarryThese;
		this.trnCanNotCarryThese=sourceTemplate.trnCanNotCarryThese;
		this.trnRevokerTechs =sourceTemplate.trnRevokerTechs;
		this.trnEquivalents=sourceTemplate.trnEquivalents;
		this.trnRequires=sourceTemplate.trnRequires;
		this.trnUpgradeAncestor=sourceTemplate.trnUpgradeAncestor;

		this.trnEmulatesTerrains =sourceTemplate.trnEmulatesTerrains;
	}

	/**
	 * Only single-tiled non-factory units can clone. A carried unit clones only into its carrier,
	 * never onto adjacent tiles, and fails if the carrier is full. Otherwise the first adjacent
	 * tile returning 2 or 3 wins, in getValidAdjacentTiles order. Returns true once the spawn is
	 * requested.
	 */
	public boolean applyCloneYourself() {

		if(isSingleTiled() && !isFactory()) {
			Unit proprietorFactory=null;
			WorldMap.TileLocation bestSlotFactory = null;

			if (isCarriedCurrently()) {	// clone into the carrier if it has room
				if (carriedBy.canCarryOneMore(true)) {
					proprietorFactory=carriedBy;
				}
			}
			if (!isCarriedCurrently()) {
				for (WorldMap.TileLocation target : map.getValidAdjacentTiles(this)) {
					// 2: the clone can be placed on the tile, 3: it goes into the unit standing there
					int canStepOnTile = canStepOnTile(map, target.row, target.column, true, false);
					if (canStepOnTile == 2) {
						bestSlotFactory = target;
						break;
					}
					else if (canStepOnTile == 3) {
						proprietorFactory = map.getTileUnits()[target.row][target.column];
						break;
					}
				}
			}

			if (proprietorFactory == null && bestSlotFactory == null)
				return false;

			map.mapUiConnector.addUnitToGameCall(type,getPlayer(),proprietorFactory,bestSlotFactory);
			return true;
		}
		else
			return false;
	}
}
