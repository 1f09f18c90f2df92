package com.tellevan.strategylibrary;
import android.util.Log;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable {
	public static class ParamToBuildClassInfoGrabber{
		String uiUnitImgTexture; boolean uiUnitIsOnlyWaterUnit; int costTurn;
	}

	public enum EOvr{ RND_PROD,TOP_UPGRADE, ALL };

	public boolean isFactory; public boolean isCarrierRemovesTerrainDrawbacks; public boolean isStealthUnit;
	public float hp,hpMax,hpPercent, hpMaxPercent, powerAccuracyPenalty;

	public static int[] allUnitTypes;
	public transient SparseArrayToGson<int[]> weaponEffectOptions;

	public ArrayList<Integer> emulatesTerrains;

	public enum ECarrierType {ANY, TRANSPORTER, WAYPOINTED_TRANSPORTER}

	public enum EUnitStance {NORMAL, AI_CONTROL, WAYPOINT_GO, WAYPOINT_ATTACK, STAND_GROUND, STAND_GROUND_TILL_HEALED, STAND_GROUND_NO_ATTACK}

	public WorldMap.TileLocation wayPoint;

	{
		hpMaxPercent = 0f;
		powerAccuracyPenalty = 0f;
		isFactory = false;
		isCarrierRemovesTerrainDrawbacks = false;
		isStealthUnit = false;
		hp=0; hpPercent = 0;
		weaponEffectOptions = null;
	}

	private static ArrayList<Integer> getAncestorShopRequirementToCheck(int unitType) {
		int ancestor = UnitRelations.getAncestorForUnitType(unitType);
		ArrayList<Integer> shopIds = ShopItems.shopUnitShopitemRelation.get(unitType);
		int safety = 0;

		// walk up the ancestors until one of them has a shop requirement
		while ((shopIds == null || shopIds.size() == 0) && ancestor > 0) {
			// Guards against a cyclic ancestor chain: more than 20 steps up throws instead of
			// looping forever.
			if (++safety > 20)
				throw new RuntimeException("Never ending loop: Wrong unit ancestor definition in:" + ancestor);
			shopIds = ShopItems.shopUnitShopitemRelation.get(ancestor);
			ancestor = UnitRelations.getAncestorForUnitType(ancestor);
		}

		// Null or empty when no type in the chain has a shop requirement.
		return shopIds;
	}

	public static int getApplyPropChangeHPDecrement(Integer type) {
		Unit sample = UnitSamples.getSample(type);
		float hpToAdd;
		// Negative hp takes priority, then negative hpPercent, then hpMax. An hp of -12.7 gives
		// floor(12.7) = 12.
		if (sample.hp<0) hpToAdd = (float) Math.floor(-1*sample.hp);
		else if (sample.hpPercent<0) hpToAdd = Math.round( (sample.hpMax) * sample.hpPercent);
		else hpToAdd = (float) Math.floor(-1*sample.hpMax);

		return (int)hpToAdd;
	}

	public static ParamToBuildClassInfoGrabber getBuildInfoUnitNoUi(int unitType) {
		Unit u = UnitSamples.getSample(unitType);

		ParamToBuildClassInfoGrabber ret = new ParamToBuildClassInfoGrabber();

		ret.uiUnitIsOnlyWaterUnit = u.canSwimOnly();
		ret.uiUnitImgTexture = null;
		ret.costTurn = u.costTurn;

		return ret;
	}

	public static String getDescriptiveTXT(String baseTextID, String uniqueName) {
		return Tools.getTextFromStringID(getDescriptiveTextFormat(baseTextID),uniqueName);
	}

	public static int getDescriptiveTXTid(String translationingText) {
		// Null gives 0, the same as a missing text.
		if (translationingText==null) return 0;
		return Tools.getTextID(getDescriptiveTextFormat(translationingText));
	}

	public static String getDescriptiveTextFormat(String translationingText) {
		// A null name is swapped for a placeholder so the replace chain below does not throw.
		if (translationingText==null) translationingText = "(missing_for_name)";

		// Each "_UNIT_", "_TECH_" and "_EFFECT_" is first parked behind a placeholder so the
		// middle replacements only rewrite a prefix, then restored. "UNIT_ARCHER" becomes
		// "UNIT_TXT_ARCHER", while "X_UNIT_Y" comes back unchanged. Keep the three stages in this
		// order.
		return translationingText.replace("_UNIT_","_UNIT"+"QQQQQQQQ").replace("_TECH_","_TECH"+"QQQQQQQQ").replace("_EFFECT_","_EFFECT"+"QQQQQQQQ")
				.replace("UNIT_","UNIT_TXT_").replace("TECH_","TECH_TXT_").replace("EFFECT_","EFFECT_TXT_")
				.replace("_UNIT"+"QQQQQQQQ","_UNIT_").replace("_TECH"+"QQQQQQQQ","_TECH_").replace("_EFFECT"+"QQQQQQQQ","_EFFECT_");


	}

	private float getFactoryProductionRatePerTurn() {
		return 1;
	}

	public static ArrayList<ESpecUnitAction> getMapRuleSpecs() {
		ArrayList<ESpecUnitAction> ret = new ArrayList<>();

		for (MapIdent.EMapSpecs mapSpecs : MapIdent.EMapSpecs.values()) {
			try {
				// Map specs whose name has no matching ESpecUnitAction are logged and skipped
				// rather than failing the whole list.
				ret.add(ESpecUnitAction.valueOf(mapSpecs.name()));
			}catch (IllegalArgumentException ill) {
				Log.e("ERROR","Specified mapSpec not exist in Specunitactions: "+mapSpecs.name());
			}
		}

		return ret;
	}

	private float getNewAlteredHealingMendingValue(float previousValue, float recalcOperator, float affectBonusRaw) {
		float affectBonus = affectBonusRaw;
		// A zero bonus leaves the value untouched, even when it is zero.
		if (affectBonus==0) return previousValue;

		// The bonus is applied as a factor of 1 plus the bonus, inverted when recalcOperator is
		// -1. A previous value of 10 with bonus 0.5 gives 15, or about 6.67 inverted.
		affectBonus += 1;

		if (recalcOperator == -1) {
			affectBonus = 1f / affectBonus;
		}
		// A zero previous value is treated as 1 so the factor still has an effect.
		if (previousValue==0) previousValue=1;
		return previousValue * affectBonus;
	}

	public static ArrayList<String> getNonDescriptiveTextedOnes() {
		ArrayList<String> all = new ArrayList<>();
		ArrayList<String> all2 = new ArrayList<>();

		int[] keys = Unit.getAllUnitTypes();

		for (int i = 0; i < keys.length; i++) {
			int value = keys[i];
			String uname = FileHandling.translateUnitTypeIDToName(value);
			if (uname.startsWith("UNIT")) {
				getNonDescriptiveTextedOnesSub(all, all2, value, uname);
			}
		}
		// Separate passes keep unit names first, then technologies, then everything else in the
		// report.
		for (int i = 0; i < keys.length; i++) {
			int value = keys[i];
			String uname = FileHandling.translateUnitTypeIDToName(value);
			if (uname.startsWith("TECH")) {
				getNonDescriptiveTextedOnesSub(all, all2, value, uname);
			}
		}
		for (int i = 0; i < keys.length; i++) {
			int value = keys[i];
			String uname = FileHandling.translateUnitTypeIDToName(value);
			if (uname.startsWith("TECH") || uname.startsWith("UNIT")) {
				continue;
			}
			getNonDescriptiveTextedOnesSub(all, all2, value, uname);
		}

		for (int i = 0; i < Const.effectDefs.size(); i++) {
			int key = Const.effectDefs.keyAt(i);
			Const.EffectDef eff = Const.effectDefs.get(key);
			if (eff.effectNameString == null)
				all.add("missing effect name: key: " + key);
			else {
				if (Tools.getTextID(eff.effectNameString) == 0)
					all.add(eff.effectNameString);
				if (getDescriptiveTXTid(eff.effectNameString) == 0)
					all2.add(getDescriptiveTextFormat(eff.effectNameString));
			}
		}

		for (int i = 0; i < CategoryHandler.categories.size(); i++) {
			int key = CategoryHandler.categories.keyAt(i);
			String categoryName = CategoryHandler.categories.get(key).categoryName;
			if (Tools.getTextID(categoryName) == 0)
				all.add(categoryName);
		}

		all.addAll(all2); // non-descriptive texts are reported at the end
		return all;
	}

	public static void getNonDescriptiveTextedOnesSub(ArrayList<String> all, ArrayList<String> all2, int value, String uname) {
		if (value == 1001) return;

		Unit u = UnitSamples.getSample(value);

		if (uname == null) {
			all.add("missing unit name: key: " + value);
		} else {
			if (u.isPropChanger()) return; // skip the texts of prop changers
			if (Tools.getTextID(uname) == 0)
				all.add(uname);
			// A descriptive text counts as present if either the unit's own or its ancestor's
			// descriptive text exists.
			if (getDescriptiveTXTid(uname) == 0 &&
					getDescriptiveTXTid(Unit.getAncestorDescriptiveTextSmart(u, false).unitTypeName) == 0)
			{
				// missing texts are put in data format
				all2.add(getDescriptiveTextFormat(uname));
			}
		}
	}

	public static float getPowerRangePenaltyPercent(float movementRangeCurUnit) {
		float percent = 100f;
		float movementRangePercent = movementRangeCurUnit;
		// Range is capped at 100 and scaled to a fraction: 40 gives 0.4, 250 gives 1.0.
		if (movementRangeCurUnit > 100) movementRangePercent = 100f;
		percent = movementRangePercent / percent;
		return percent;
	}

	private float getProbabilityOfAttack(Unit defender) {
		// power range penalty
		float dist;
		// Immobile attackers suffer no penalty. Otherwise the distance is the movement range only
		// for ATTACK_ACCURACY_DECR_BY_SPEED units, else 1.
		if (getMovementRange() <= 0) {
			dist = 0;
		} else {
			if (hasSpecUnitAction(ESpecUnitAction.ATTACK_ACCURACY_DECR_BY_SPEED))
				dist = getMovementRange();
			else
				dist = 1;
		}
		// Not clamped: a penalty of 0.1 with range 3 gives 0.7, while 0.3 with range 5 gives -0.5.
		float probOfAttack = 1 - defender.powerAccuracyPenalty * dist;

		if (defender.isHaveBonusAgainst(type)) // bonus against this type means no power range penalty
			probOfAttack = 1;
		return probOfAttack;
	}

	public static int getProductionOverride(Unit chosenUnit, Double rndValue, Player player, UnitRelations.ERndProdScope mustBeInScope, EOvr... overrides) {
		int ret = chosenUnit.type;

		// Null or empty overrides mean ALL.
		if (overrides==null || overrides.length==0) {
			overrides = new EOvr[1];
			overrides[0] = EOvr.ALL;
		}

		// Overrides run in the given order and each sees the previous result, but RND_PROD always
		// raffles from chosenUnit again. TOP_UPGRADE followed by RND_PROD therefore drops the
		// upgrade, while ALL raffles first and then upgrades the raffled type.
		for(EOvr ovr : overrides) {
			if (ovr==EOvr.RND_PROD || ovr==EOvr.ALL)
				ret = getRandomTypeForProduction(chosenUnit, rndValue, mustBeInScope);
			if (ovr==EOvr.TOP_UPGRADE || ovr==EOvr.ALL)
				ret = player.getTopLevelOwnedUpgradeOfUnit(ret);
		}

		return ret;
	}

	private static int getRandomTypeForProduction(Unit chosenUnit, Double rndPreSet, UnitRelations.ERndProdScope mustBeInScope) {
		int ret = chosenUnit.type;
		if (!chosenUnit.isRndProd()) return ret;

		float totalWeight = 0;
		int randomIdx = -1;
		ArrayList<UnitRelations.InsteadOfUnit> inScope = new ArrayList<>();

		ArrayList<UnitRelations.InsteadOfUnit> ins = UnitRelations.unitsInsteadOf.get(chosenUnit.type);
		if (ins != null && ins.size()>0) {
			for(UnitRelations.InsteadOfUnit inst : ins) {
				if (inst.isInScope(mustBeInScope)) {
					inScope.add(inst);
					totalWeight += (float) inst.weight;
				}
			}
		}

		double random;

		// A preset value replaces Math.random so the same raffle outcome can be reproduced.
		if (rndPreSet==null)
			random = Math.random();
		else
			random = rndPreSet;

		// Weighted raffle: the draw in [0,1) is scaled by the total in-scope weight, then each
		// weight is subtracted in list order until it reaches zero. With weights 1 and 3 and a
		// draw of 0.5, 2 minus 1 leaves 1 and minus 3 leaves -2, so the second entry wins.
		random *= totalWeight;

		// returns the raffled unit ( take the index)
		for (int i = 0; i < inScope.size(); i++) {
			random -= inScope.get(i).weight;
			if (random <= 0d) {
				randomIdx = i;
				break;
			}
		}

		// With no in-scope entries, or none reached, the chosen type is kept.
		int candidate = (randomIdx>-1? inScope.get(randomIdx).unitTypeTo:chosenUnit.type);

		ret = candidate;

		return ret;
	}

	public static ArrayList<Integer> getRandomTypeForProductionAllPossibles(int producable, UnitRelations.ERndProdScope mustBeInScope) {
		ArrayList<Integer> ret = new ArrayList<>();

		// A type without random production yields only itself. A random type with nothing in scope
		// yields an empty list.
		if (!isRndProdType(producable)) {
			ret.add(producable);
			return ret;
		}

		ArrayList<UnitRelations.InsteadOfUnit> ins = UnitRelations.unitsInsteadOf.get(producable);
		if (ins != null && ins.size()>0) {
			for(UnitRelations.InsteadOfUnit inst : ins) {
				if (inst.isInScope(mustBeInScope)) {
					ret.add(inst.unitTypeTo);
				}
			}
		}
		return ret;
	}

	/**
	 * Negative slots are heal, mend and spellcast, positive ones are weapon slots.
	 * Integer.MIN_VALUE marks an unknown name.
	 */
	public static int getSlotByName(String weaponEffectDefSlotType) {
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_HEAL", weaponEffectDefSlotType))
			return -1;
		else
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_MEND", weaponEffectDefSlotType))
			return -2;
		else
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_SPELLCAST", weaponEffectDefSlotType))
			return -3;
		else
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_WP_1", weaponEffectDefSlotType))
			return 1;
		else
		if (ZTSPacket.cmpString("WEAPON_EFFECT_SLOT_WP_2", weaponEffectDefSlotType))
			return 2;
		else return Integer.MIN_VALUE;
	}

	public static String getSpecUnitActionNameString(ESpecUnitAction value) {
		return Tools.getTextFromStringID("SPEC_"+value.name(),null);
	}

	public static String getStepTypeName(int type) {
		if (type==-3) return "NO_STEP_BUT_MEND";
		else if (type==-2) return "NO_STEP_BUT_HEAL";
		else if (type==-1) return "NO_STEP";
		else if (type==1) return "NO_STEP_BUT_AIM";
		else if (type==1) return "CAN_STEP_IF_GREATER";
		else if (type==2) return "CAN_STEP";
		else if (type==3) return "CAN_STEP_INTO";
		else if (type==4) return "CAN_GO_TRU";
		else return "unknown step:"+type;
	}

	private ArrayList<Unit> getTransformForms() {
		ArrayList<Unit> ret = new ArrayList<>();

		Unit tmpUOwner = UnitSamples.getSample(type);
		if (tmpUOwner.weaponEffectOptions!=null) {
			// Slot -3 is the spellcast slot. Options come from the type's sample, since
			// weaponEffectOptions is transient and not kept by Java serialization.
			for(int spellId : tmpUOwner.weaponEffectOptions.get(-3)) {
				Const.EffectDef ef  = Const.effectDefs.get(spellId);
				if (ef.isTransform()) {
					int forTransform = ef.getTransformToUnitType(type, getPlayer());
					Unit noclick = UnitSamples.getSample(forTransform);
					// Transform targets without a sample are skipped.
					if (noclick!=null)
						ret.add(noclick);
				}
			}
		}

		return ret;
	}

	private int getUnitTypeToUseAsOccupier(Const.EffectDef ef) {
		if (ef.isTransform()) return ef.getTransformToUnitType(this.type, this.getPlayer());
		return 0;
	}

	public static ArrayList<Integer> getUpgradeRequiredTechs(Unit u, Player upgrader) {
		ArrayList<Integer> requiredTechs = new ArrayList<>();

		return getUpgradeRequiredTechs(u,upgrader,requiredTechs);
	}

	public static ArrayList<Integer> getUpgradeRequiredTechs(Unit u, Player upgrader, ArrayList<Integer> accumulator) {
		if (accumulator==null) {
			accumulator = new ArrayList<>();
		}

		// Only the direct successor's requirements are collected. A successor of 0 or less adds
		// nothing.
		Integer unitUpgradeThatRequiresTech = UnitRelations.getSuccessorForUnitType(u.type);

		if (unitUpgradeThatRequiresTech>0) {

			ArrayList<Integer> requirement = UnitRelations.getRequiresForUnitType(unitUpgradeThatRequiresTech);
			for(Integer req : requirement) {
				// Techs the upgrader already has, or already collected, are skipped. A null
				// upgrader gets every requirement.
				if ((upgrader!=null && upgrader.hasTech(req)) || accumulator.contains(req)) continue;
				accumulator.add(req);
			}
		}

		return accumulator;
	}

	public static boolean hasShopItemToBuild(int unitType, AccountDataHandler ac) {
		ArrayList<Integer> shopId = getAncestorShopRequirementToCheck(unitType);

		// No shop requirement anywhere up the ancestor chain means buildable. Otherwise owning any
		// single listed item is enough.
		if (shopId==null || shopId.size()==0) return true;

		// Without account data, a fresh handler is asked.
		if (ac==null) {
			ac = new AccountDataHandler();
		}

		for(int i=0;i<shopId.size();i++) {
			Integer shid = shopId.get(i);
			if (ac.hasShopItem(shid)) return true;
		}

		return false;
	}

	public static boolean hasSpecUnitAction(int type, ESpecUnitAction whatToSearch, ESpecUnitAction... mapSpecsAnyOneToo) {
		return hasSpecUnitActionOnDemandOnly(type, whatToSearch, mapSpecsAnyOneToo);
	}

	public static boolean hasSpecUnitActionOnDemandOnly(int type, ESpecUnitAction whatToSearch, ESpecUnitAction[] mapSpecsAnyOneToo) {
		ArrayList<ESpecUnitAction> spActions = FileHandling.getFileDataSpecActions(type);

		// True when the type has whatToSearch or any one of the extra actions.
		for (ESpecUnitAction sp: spActions) {
			if (sp == whatToSearch) return true;
			if (mapSpecsAnyOneToo!=null && mapSpecsAnyOneToo.length>0) {
				for (ESpecUnitAction msp : mapSpecsAnyOneToo) {
					if (sp==msp) return true;
				}
			}
		}

		return false;
	}

	private static boolean hasUnitUpgradeCache(int techType, boolean ensureOnlyTopBonus) {
		ArrayList<UnitUpgradeDef> uds = UnitRelations.upgradeDefs.get(techType);
		if (ensureOnlyTopBonus) {
			// Counts as upgradable only with exactly one valid upgrade definition.
			return uds != null && uds.size() == 1 && uds.get(0).isValid();
		}
		return uds != null;
	}

	private boolean hasUnitUpgradeCache(boolean ensureOnlyTopBonus) {
		return hasUnitUpgradeCache(this.type, ensureOnlyTopBonus);
	}

	public static boolean isAgeTechnology(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.TECH_AGE);
	}

	public static boolean isApplyPropChangeDecreasesHP(Integer type, Const.EffectDef ef) {
		Unit sample = UnitSamples.getSample(type);
		if (sample==null) {
			throw new RuntimeException("Error: isApplyPropChangeDecreasesHP: unit sample not found:"+type+" ef:"+ef.effectNameString);
		}
		return sample.hp < 0 || sample.hpMax < 0 || (sample.hasHpMaxPercent() && sample.hpMaxPercent < 1) || sample.hpPercent < 0;
	}

	private boolean isCarrierEmulatesGoodTerrainForMe(Unit passenger) {
		// The drawback-removal flag wins before any terrain check. Otherwise one emulated terrain
		// the passenger can step on is enough.
		if (isCarrierRemovesTerrainDrawbacks) return true;
		if (this.emulatesTerrains==null) return false; // no emulation to do
		if (!passenger.hasTerrainAffinity()) return false; // nothing to handle on terrain as no terrain drawbacks

		ArrayList<Integer> getCarrierGoodTerrain = getEmulatesTerrainsUngrouped();
		for (int terrain : getCarrierGoodTerrain) {
			if (passenger.canStepTerrain(terrain)) return true; // passenger is ok with him on carrier
		}

		return false;
	}

	public static boolean isDefaultUnitNonShopUnit(int unitType) {
		return !needShopItemToBuild(unitType);
	}

	public static boolean isDodgeProbabilitySuccess(Unit defender, Unit attacker, float possible) {
		// The threshold is halved when the defender has a bonus against the attacker's type, so
		// 0.4 becomes 0.2.
		if (defender.isHaveBonusAgainst(attacker.type)) {
			possible /= 2;
		}

		return isProbabilitySuccess(attacker, possible);
	}

	public static boolean isFactory(int unitType) {
		return FileHandling.isFactory(unitType);
	}

	public static boolean isFunUnit(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.IS_FUN_UNIT);
	}

	public static boolean isInCategoryShallow(int tunit, String category) {
		if (!FileHandling.fileCategoriesMap.containsKey(tunit)) return false;
		String[] categories = FileHandling.fileCategoriesMap.get(tunit).categories;
		for(String cat : categories)
			if (ZTSPacket.cmpString(cat,category))
				return true;
		return false;
	}

	private boolean isInattackableByThisEffect(Unit defender, Const.EffectDef ef) {
		if (ef!=null) {
			return defender.isInattackable() && !ef.isHitsInattackables();
		}
		return defender.isInattackable();
	}

	private boolean isInstinctAiCanHandleMe() {
		return !isDisabled() && (hasRemainingAction() || getRemainingMovement() > 0) && !isStance(EUnitStance.STAND_GROUND);
	}

	public static boolean isLevelUpTechnology(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.TECH_LEVEL_UP);
	}

	public static boolean isProbabilitySuccess(Unit attacker, float possible) {
		double random = attacker.nextRandomGet(possible);

		// Success needs the draw to exceed the threshold, so a larger possible makes success less
		// likely.
		return random > possible;
	}

	public static boolean isRaceAssigned(int type, int race) {
		return FileHandling.isRaceInUnitSurely(type, race);
	}

	public static boolean isStealthUnit(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.STEALTH_UNIT, ESpecUnitAction.STEALTH_ONLY_UNIT);
	}

	public static boolean isTC(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.IS_TC);
	}

	public static boolean isTargetingBlocked(WorldMap sMap, WorldMap.TileLocation sourceFireLocation, WorldMap.TileLocation targetLocation) {
		ArrayList<WorldMap.TileLocation> fireTrajectory = sMap.findBresenhamLine(sourceFireLocation, targetLocation);
		for (WorldMap.TileLocation loc: fireTrajectory ) {
			Unit possibleTarget = sMap.getTileUnit(loc);
			// Any unit with IS_INFINITE_TALL on the traced line blocks the shot.
			if (possibleTarget !=null && possibleTarget.hasSpecUnitAction(ESpecUnitAction.IS_INFINITE_TALL)) {
				return true;
			}
		}
		return false;
	}

	public static boolean isTechUnitUpgradeTech(int upgTech) {
		return hasUnitUpgradeCache(upgTech, false);
	}

	public static boolean isTechUnitUpgradeTechForThisUnit(int upgTech, int forThisMuch) {
		if (hasUnitUpgradeCache(upgTech, false)) {
			boolean isFine = false;
			ArrayList<Integer> down = UnitRelations.getAllUpgradeTechsForUnitType(forThisMuch);
			for(Integer techs: down) {
				if (upgTech == techs) {
					isFine = true;
					break;
				}
			}
			return isFine;
		}
		return false;
	}

	public static boolean isTechnology(int type) {
		return FileHandling.isTechnology(type);
	}

	public static boolean isUnitCountedAsMega(int type) {
		return hasSpecUnitAction(type, ESpecUnitAction.IS_FACTORY_COUNTED_AS_MEGA) || TEMP_MegaByCategoryName(type);
	}

	private boolean isUnitFitsCarrierType(Unit passenger, ECarrierType enforceCarrier) {
		boolean ok = true;

		switch(enforceCarrier) {
			case ANY:
				break;
			case TRANSPORTER:
				// Checks accumulate with &=. A passenger with no movement range is refused by both
				// transporter kinds.
				ok &= passenger.getMovementRange()>0; // no tourists
				break;
			case WAYPOINTED_TRANSPORTER:
				ok &= passenger.getMovementRange()>0; // no tourists
				ok &= passenger.wayPoint!=null;
				break;
			default:
				// Carrier types not listed above refuse every passenger.
				ok = false;
				break;
		}

		return ok;
	}

	public static boolean isUnitUpgradable(int id) {
		return hasUnitUpgradeCache(id, true);
	}
}
