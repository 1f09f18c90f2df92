package com.tellevan.strategylibrary;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.ai.TaskManager;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.TerrainAffinity;
import com.tellevan.strategylibrary.unit.Transform;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public class Unit extends Buildable implements Serializable {

    public transient HashMap<Integer, Float> cacheUnitSampleTerrainModifier;
    private int column;
    public transient SparseArrayToGson<BonusValues> haveBonusAgainstMapped;
    public float hpMax;
    public transient WorldMap map;
    public float power;
    private int row;
    public transient Transform transformOnDie;
    public transient Transform transformOnRevive;
    public transient Transform transformTo1;
    public transient Transform transformTo2;
    public String[] trnRelated;
    public String[] trnTransformToGroups;
    public WorldMap.TileLocation wayPoint;

    private transient TaskManager taskManager = new TaskManager();

    public int unitSizeRow = 1;
    public int unitSizeCol = 1;
    public float hpMaxPercent = 0f;
    public int maxActionCount = 1;
    public int rangeHeal = 0;
    public int rangeMend = 0;
    public boolean canOccupyBuilding = false;
    public boolean canBuild = false;
    public float abilityPower = 0f;
    public transient Unit carriedBy = null;
    public boolean isUnderConstruction = false;
    public float hp = 0f;
    public ESpecUnitAction[] specUnitActions = null;
    public transient SparseArrayToGson<int[]> weaponEffectOptions = null;
    public ArrayList<EffectAffect> weaponEffectAffects = null;
    private int remainingActionCount = 0;

    public enum EUnitArmyType {
        SIEGE,
        ARMY,
        CARRIER,
        MENDER,
        HEALER
    }


    public EUnitArmyType getUnitArmyClass() {
        EUnitArmyType rc = EUnitArmyType.ARMY;

        // Order sets priority: mender over healer over carrier. A carrier that cannot move counts
        // as ARMY. SIEGE is never returned here.
        if (canMend()) {
            rc = EUnitArmyType.MENDER;
        } else if (canHeal()) {
            rc = EUnitArmyType.HEALER;
        } else if (this.canCarry() && this.getMovementRange()> 0) {
            rc = EUnitArmyType.CARRIER;
        }

        return rc;
    }


    public int getUnitTypeToUseAsOccupier() {
        int rc = 0;

        Unit sample = UnitSamples.getSample(type);

        // 0 when no action remains or no listed transform effect gives a positive unit type.
        // Otherwise the first such type wins.
        if (this.hasRemainingAction()) {
            if (sample.weaponEffectOptions != null) {

                int[] k = sample.weaponEffectOptions.get(-3);

                for (int effectDefIndex : k) {

                    Const.EffectDef effectDef = Const.effectDefs.get(effectDefIndex);

                    if (effectDef.isTransform()) {
                        int ut = getUnitTypeToUseAsOccupier(effectDef);

                        if (ut > 0) {
                            rc = ut;
                            break;
                        }
                    }

                }

            }
        }

        return rc;
    }


    public static class BonusValues {

        public BonusValues(float bonusPercent, float bonusField) {
            this.bonusPercent = bonusPercent;
            this.bonusValue = bonusField;
        }

        public float bonusPercent; //bonus as a percentage
        public float bonusValue;  //bonus as a flat value

        public boolean isPositiveBonus() { return (bonusPercent > 0 || bonusValue > 0 ); }

        public void mergeBiggestValues( float field1,  float field2) {

            // Each field keeps its own maximum independently. (10, 5) merged with (20, 2) becomes
            // (20, 5).
            if (field1 > this.bonusPercent) {
                this.bonusPercent =  field1;
            }
            if (field2 > this.bonusValue) {
                this.bonusValue =  field2;
            }

        }
    }



    public int getSafeRow() {
        try {
            // This recurses through the carriedBy chain. A cycle in that chain overflows the
            // stack, so the error is rethrown with the unit's stored position and type.
            return isCarriedCurrently() ? carriedBy.getSafeRow() : row;
        } catch (StackOverflowError e)  {
            throw new RuntimeException("StackOverflowError on getsaferow: row" + row + " col:" + column + " type:" + type + "/" + unitTypeName);
        }
    }


    public int getSafeRowLATER() {

        return  getSafeRow();

    }

    @Deprecated
    public int getSafeMendRange() {
        int rangeMend = this.rangeMend;
        // Builders other than a TC with a mend range of 0 are treated as range 1.
        return canBuild() && !isTC() && rangeMend == 0 ? 1 : rangeMend;
    }


    public TaskManager getTaskManager() {

        if (taskManager == null) { //transient, so null after deserialization
            taskManager = new TaskManager();
        }
        return taskManager;
    }


    transient WorldMap.TileLocation[] unitTiles; //this unit occupies these tiles

    /**
     * Computed lazily and kept until initUnitTiles is called again, so a moved unit keeps its old
     * tiles until then. The field is transient, so it is rebuilt after deserialization.
     */
    public WorldMap.TileLocation[] getUnitTiles() {

        if (unitTiles == null) {
            initUnitTiles();
        }

        return unitTiles;
    }


    public WorldMap.TileLocation[] getUnitTilesWithStartTile(int startRow, int startColumn) {

        WorldMap.TileLocation[] rc = new WorldMap.TileLocation[unitSizeRow * unitSizeCol];

        int i = 0;

        // Tiles run row by row, going up in rows (startRow - k) and right in columns. A 2x2 unit
        // at (5,3) gives (5,3), (5,4), (4,3), (4,4).
        for (int k = 0; k < unitSizeRow; k++) {
            for (int l = 0; l < unitSizeCol; l++) {

                // Without a map, new TileLocation objects are built instead of the map's own
                // instances.
                if (map != null) {
                    rc[i] = map.getTileLocation(startRow - k, startColumn + l);
                } else {
                    rc[i] = new WorldMap.TileLocation(startRow - k, startColumn + l);
                }
                i++;
            }
        }

        return rc;
    }


    public void initUnitTiles() {
        unitTiles = getUnitTilesWithStartTile(getSafeRow(), getSafeCol());
    }


    public boolean hasTerrainAffinity() {
        Unit sample = UnitSamples.getSample(type);
        return sample.terrainAffGet() != null && sample.terrainAffGet().size() > 0;
    }

    public boolean hasTerrainAffinityWater(boolean water) {
        Unit sample = UnitSamples.getSample(type);

        boolean water2 = false;
        boolean water3 = false;

        if (sample.terrainAffGet() != null) {
            for (TerrainAffinity ta : sample.terrainAffGet()) {

                if (Const.terrainTypes.get(ta.terrainTypeID).isWater) {
                    water2 = true;
                    if (!water) {
                        return true;
                    }
                } else {
                    water3 = true;
                }

            }
        }

        // With water=true, the result is true only if there is at least one water affinity and no
        // non-water one. With water=false, any water affinity is enough. No affinities gives false
        // in both cases.
        if (water) {
            return water2 && !water3;
        } else {
            return water2;
        }
    }


    public int incrementAmountByCasterProperties(Const.EffectDef fx, int amount) { //the effect enhanced by caster
        return EffectManager.getFieldAmountModifierByCaster(this, fx, amount);
    }


    public float getTerrainMovementModifierX(int terrainId) {

        // -1 means no affinity matches. Unlike getTerrainMovementModifier, this version does not
        // cache.
        float rc = -1f;

        ArrayList<TerrainAffinity> affinities = UnitSamples.getSample(type).terrainAffGet();

        if (affinities == null) {
            return rc;
        }

        for (TerrainAffinity ta : UnitSamples.getSample(type).terrainAffGet()) {

            if (Const.terrainTypes.get(ta.terrainTypeID).isMeOrMyGroupMember(terrainId)) {
                if (rc < ta.movementModifier) {
                    rc = ta.movementModifier;
                }
            }
        }

        return rc;
    }

    // returns the outermost carrier, or with ignoreBridgeLike the outermost one that is not bridge-like
    public Unit getTopmostCarrier(boolean ignoreBridgeLike) {
        if (!isCarriedCurrently()) {
            return null;
        }

        // lastNotBridgeLike starts as this unit. If every carrier is bridge-like, the
        // ignoreBridgeLike result is this unit itself, not null.
        Unit carrier = this;
        Unit lastNotBridgeLike = this;

        while (carrier.isCarriedCurrently()) {
            carrier = carrier.carriedBy;
            if (!carrier.isBridgeLike()) {
                lastNotBridgeLike = carrier;
            }
        }

        return ignoreBridgeLike ? lastNotBridgeLike : carrier;
    }

    public Unit getTransfomFormThatCanAttack() {
        Unit rc = null;
        // No break, so the last form that can attack is returned, not the first.
        for (Unit f : getTransformForms()) {
            if (f.canAttack()) {
                rc = f;
            }
        }
        return rc;
    }


    public Transform getTransformOnRevive(Player player) {
        return transformOnRevive != null ? transformOnRevive.getTransform(player) : transformOnRevive;

    }

    public Transform getTransformOnDie(Player player) {
        return transformOnDie != null ? transformOnDie.getTransform(player) : transformOnDie;
    }

    public Transform getTransformToTheseItem(Player player, String name) {

        if (trnTransformToGroups == null || trnTransformToGroups.length <= 0) {
            return null;
        }

        for (String trn : trnTransformToGroups) {

            // Entries must be "group:transform" with exactly one colon, or they are skipped. An
            // entry whose transform name is not found does not stop the search.
            String[] trnSplit = trn.split(":");

            if (trnSplit.length != 2) {
                continue;
            }
            String trnForGroup = trnSplit[0]; //transform title for the group

            String trnTo = trnSplit[1];

            if (!ZTSPacket.cmpString(name, trnForGroup)) {
                continue;
            }

            Transform transform = Const.getTransformation(trnTo);

            if (transform != null) {
                return transform.getTransform(player);
            }

        }

        return null;

    }

    public Transform getTransformTo2(Player player) {
        return transformTo2 != null ? transformTo2.getTransform(player) : transformTo2;
    }

    public Transform getTransformTo1(Player player) {
        if (Defines.isL()) Defines.logv("getTransformTo1", "unit type: " + unitTypeName + " unit level: " + transformTo1);
        return transformTo1 != null ? transformTo1.getTransform(player) : transformTo1;
    }

    public int getTurnsToBuildThis(int unitTypeFor) {

        ArrayList<Integer> techsNeeded = new ArrayList<>(); //techs that change the properties of the built unit

        Unit sample = UnitSamples.getSample(unitTypeFor);

        ArrayList<Integer> baseTechs = getPlayer().getPropertyChangerTechs();

        if (baseTechs != null) {
            for (int probablePropChanger : baseTechs) {

                Unit unitProp = UnitSamples.getSample(probablePropChanger);

                if (unitProp.isValidTarget(sample.type)) {
                    techsNeeded.add(probablePropChanger);
                }

            }
        }

        boolean expRates = false;

        if (techsNeeded.size() > 0) {
            expRates = true;
        }


        Unit realUnit = sample;

        // Techs that change the built type's properties are applied to a fresh unit of that type.
        // Without such techs, the shared sample's base values are used directly.
        if (expRates) {
            realUnit = new Unit(map, unitTypeFor, false);
            realUnit.setPlayer(getPlayer(), false);

            for (int techId : techsNeeded) {
                realUnit.applyPropChange(techId, true, false);
            }
        }

        float buildPoints = realUnit.applyMendGetAdditionalHP(this, true);

        float hpRecoveryChunk = 1;

        if (realUnit.hasSpecUnitAction(Unit.ESpecUnitAction.IS_BUILD_IMMEDIATE)) {
            hpRecoveryChunk = 0;
        }

        float hpMax = realUnit.hpMax - hpRecoveryChunk;


        // Turns = ceil((hpMax - chunk) / buildPoints + chunk). With hpMax 10 and buildPoints 4,
        // the normal chunk of 1 gives ceil(9/4 + 1) = 4 turns, while IS_BUILD_IMMEDIATE (chunk 0)
        // gives ceil(10/4) = 3. If buildPoints is 0 and the numerator is positive, the float
        // result is Infinity and the int cast yields Integer.MAX_VALUE.
        int turns = (int) Math.ceil(hpMax / buildPoints + hpRecoveryChunk);

        return turns;
    }



    public WorldMap.TileLocation getTileClosestUnitTileHandleMegaBuilding(int row, int column) {
        Unit unit = getMegaBuildingIAmIn();
        return map.getTileClosestUnitTile(unit, row, column);
    }

    public WorldMap.TileLocation getTileFarestUnitTileHandleMegaBuilding(int row, int column) {
        Unit unit = getMegaBuildingIAmIn();
        return map.getTileFarestUnitTile(unit, row, column);
    }


    public int getUnitUpgrade() {
        if (hasUpgradeCacheItem()) {
            // Returns the granted type of the first definition that revokes this unit's own type.
            // Returns 0 if there is none.
            for (UnitUpgradeDef upgDef : UnitRelations.upgradeDefs.get(type)) {
                if (upgDef.revokedUnitType == type) {
                    return upgDef.grantedUnitType;
                }
            }
        }
        return 0;
    }

    public UnitUpgradeDef getUnitUpgradeDef() {
        if (hasUpgradeCacheItem()) {
            for (UnitUpgradeDef upgDef : UnitRelations.upgradeDefs.get(type)) {
                if (upgDef.revokedUnitType == type) {
                    return upgDef;
                }
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public ArrayList<EffectAffect> getWeaponEffectsListClone() {
        // ArrayList.clone is shallow: the list is new but the EffectAffect elements are shared.
        return (ArrayList<EffectAffect>) weaponEffectAffects.clone();
    }


    public BasicTaskToPost goToWayPoint(boolean execute) {

        if (hasSpecUnitAction(ESpecUnitAction.NO_PLAYER_CONTROLLED)) {
            return null;
        }

        // Reaching the waypoint clears it.
        if (wayPoint != null && getSafeRow() == wayPoint.row && getSafeCol() == wayPoint.column) {
            setWayPoint(null);
            return null;
        }

        // No need to get more closer if
        // it has no moves left, or it is disabled.
        if (isDisabled() ||  getRemainingMovement() <= 0) {
            return null;
        }

        boolean allowReVisiting = false;

        // Skips the move when the waypoint or current tile is off the map, or when both tiles hold
        // the same unit object, since there is nothing to get closer to.
        if (wayPoint != null && map.isTileInMap(wayPoint.row, wayPoint.column) && (wayPoint.row != getSafeRow() || wayPoint.column != getSafeCol()) && map.isTileInMap(getSafeRow(), getSafeCol()) && map.getTileUnits()[wayPoint.row][wayPoint.column] != map.getTileUnits()[getSafeRow()][getSafeCol()]) {

            BasicTaskToPost bt = getTaskManager().evaluateGetCloserToBeInRange(wayPoint.row, wayPoint.column, allowReVisiting, TaskManager.EGetCloser.FOR_WAYPOINT, this);

            // When executed, the task runs here and null is returned. A task is returned only for
            // the caller to run itself.
            if (execute && bt != null) {
                map.mapUiConnector.basicTaskExecution(bt);
                return null;
            }

            return bt;
        }


        return null;

    }


    public Unit hasSpyTechStealerNearby(Player spyingPlayer) {

        // Returns the first matching unit found on an adjacent tile, or null.
        for (WorldMap.TileLocation tl : map.getValidAdjacentTiles(this)) {

            Unit tileUnit = map.getTileUnits()[tl.row][tl.column];

            if (tileUnit == null) { continue;}

            Unit stealer = tileUnit.findUnitMultilevel(spyingPlayer, ESpecUnitAction.CAN_STEAL_TECH_FROM_TC, true);

            if (stealer != null) {
                return stealer;
            }
        }

        return null;
    }

    public Unit hasSpyNearby(Player spyingPlayer) {

        for (WorldMap.TileLocation tl : map.getValidAdjacentTiles(this)) {

            Unit tileUnit = map.getTileUnits()[tl.row][tl.column];

            if (tileUnit == null) { continue;}

            Unit spy = tileUnit.findUnitMultilevel(spyingPlayer, ESpecUnitAction.CAN_SPY_ENEMY_CARRIER, false);

            if (spy != null) {
                return spy;
            }
        }

        return null;
    }

    public boolean hasSpaceNearByToSpawnUnit(Const.EffectDef ef) {

        // True at the first tile in cast range for which canStepOnTile returns 2.
        for (WorldMap.TileLocation tl : map.getTilesInRange(this, getCastRange(ef))) {
            if (canStepOnTile(map, tl.row, tl.column, true, false) == 2) {
                return true;
            }
        }

        return false;
    }


    public boolean hasSpecUnitAction(ESpecUnitAction action, ESpecUnitAction... actions) {

        ESpecUnitAction[] specUnitActions = this.specUnitActions;

        // Without a per-unit list, the type-based lookup is used. Otherwise a match with action or
        // any of the extra actions is enough.
        if (specUnitActions == null) {
            return hasSpecUnitActionOnDemandOnly(type, action, actions);
        }

        for (ESpecUnitAction own : specUnitActions) {
            if (own == action) {
                return true;
            }
            if (actions != null && actions.length > 0) {
                for (ESpecUnitAction other : actions) {
                    if (own == other) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    public boolean hasSpecUnitActionInAnyCarrier(ESpecUnitAction action, ESpecUnitAction... actions) {

        if (hasSpecUnitAction(action, actions)) {
            return true;
        }

        // Every carrier in the chain is checked, after the unit itself.
        for (Unit carrier : getCarriers()) {
            if (carrier.hasSpecUnitAction(action, actions)) {
                return true;
            }
        }

        return false;
    }


    public boolean hasUpgradeCacheItem() {
        ArrayList<UnitUpgradeDef> upgDef = UnitRelations.upgradeDefs.get(type);
        return (upgDef != null && upgDef.size() > 0);
    }

    public boolean hasExactlyOneUpgraderCacheItem() {
        ArrayList<UnitUpgradeDef> upgDef = UnitRelations.upgradeDefs.get(type);
        return (upgDef != null && upgDef.size() == 1);
    }

    public UnitUpgradeDef getUpgradeFirst() {
        ArrayList<UnitUpgradeDef> upgDef = UnitRelations.upgradeDefs.get(type);
        return upgDef != null ? upgDef.get(0) : null;
    }


    public boolean hasAbilityPower() {
        return this.abilityPower > 0f;
    }

    public boolean hasAbilityPowerInUse() {
        Unit sample = UnitSamples.getSample(this.type);

        if (sample.weaponEffectOptions != null) {
            int[] selfCastEffects = sample.weaponEffectOptions.get(-3);

            for (int rDef: selfCastEffects) {
                if (Const.effectDefs.get(rDef).isAbilityPowerRelated()) {
                    return true;
                }
            }
        }

        return false;
    }

    public boolean hasHpMaxPercent() {
        return hpMaxPercent != 0f;
    }


    public void initFinalize() {
        // Technologies get neither hp nor movement. Every unit gets its action count reset.
        if (!isTechnology) {
            applyHp(hpMax);
        }


        if (!isTechnology) {
            setRemainingMovement(getMovementRange());
        }

        setRemainingActionCount(maxActionCount);
        nextRandomFill();

        // A TC keeps an existing name and gets a generated one only when it has none.
        if (isTC() && name == null) {
            name = Defines.genTcName();
        }

    }

    public void initUnit(WorldMap map) {
        this.map = map;
    }

    public void initUnitProperties(boolean resetProperties, boolean fromUiDefinition) {

        // Order matters: reset, then global defaults, then the overlay from the UI definition or
        // the sample, and finalize last so hp and movement use the overlaid hpMax and range.
        if (resetProperties) {
            resetUnitProperties();
        }

        Game.units.initUnitProperties(this);

        if (Defines.isL()) {Defines.logv("initUnitProperties", "on unit:" + name() + " type:" + type);}

        if (fromUiDefinition) {
            if (Ui.isUnitDefinitionExists(type)) {
                Ui.UiUnit.UnitDefinition definition = Ui.unitDefinitions.get(type);

                if (definition.unitStatSheet != null && definition.unitStatSheet.unit != null) {
                    alterUnitProperties(definition.unitStatSheet.unit, definition.unitType, definition.unitTypeName, fromUiDefinition);
                }
            }
        } else {
            Unit sample = null;

            if (UnitSamples.hasSamples()) {
                sample = UnitSamples.getSample(type);
            }

            // A non-UI init with no sample for the type fails here.
            if (sample == null) {
                throw new RuntimeException("Unit type not found in sampleallunits!:" + unitTypeName + "typeid:" + type);
            }

            alterUnitProperties(sample, sample.type, sample.unitTypeName, fromUiDefinition);

            if (Defines.isL()) {Defines.logv("alterUnitProperties", "INIT REAL UNIT from sample on unit:" + name());}
        }

        initFinalize();
    }

    public boolean isAgeTechnology() {
        return this.hasSpecUnitAction(ESpecUnitAction.TECH_AGE);
    }

    public boolean isAlive() {
        return hp > 0f;
    }

    public boolean isAnyOfTheRacesAssigned(int[] races) {
        if (races != null) {
            for (int race : races) {
                if (isRaceAssigned(race)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean hasRemainingToDoForUnusedUnits() {

        if (getRemainingMovement() > 0) {
            return true;
        }

        if (isRemainingAction()) {


            // Healing counts only with a positive heal range. A builder with an action left always
            // counts.
            return canAttack() && map.hasEnemyInRange(this) ||
                    canMend() && map.hasMendableInRange(this) ||
                    canBuild() ||
                    (canHeal() && map.hasHealableInRange(this) && rangeHeal > 0) ||
                    EffectManager.hasUsableEffectToCast(this, -3);


        }

        return false;

    }


    public boolean hasAura() {
        return EffectManager.hasEffectAura(this) != null;
    }


    public boolean hasRemainingActionAll() {
        // True only with every action unused and construction finished.
        return this.getRemainingActionCount() == this.maxActionCount &&
                !this.isUnderConstruction;
    }

    public boolean hasRemainingAction(Const.EffectDef ef) {
        // Effects costing action points need specCostNr points left. Construction state is not
        // checked on this path.
        if (ef.hasSpecCost() && ef.specCost == Const.ECost.ACTION_POINT) {
            return ef.specCostNr <= remainingActionCount;
        } else {
            return hasRemainingAction();
        }
    }

    public boolean hasRemainingAction() {
        return isRemainingAction() && !isUnderConstruction;
    }


    public boolean hasRemainingToDo() {

       // Passive units, units under construction and any non-zero remaining movement always count
       // as having something to do.
       return isPassiveUnitForRemainingToDoIndication() ||
                ( isUnderConstruction) ||
                ((getRemainingMovement() != 0)) ||
                 (isRemainingAction() && ((canAttack() && map.hasEnemyInRange(this)) || (canMend() && map.hasMendableInRange(this)) || (canHeal() && map.hasHealableInRange(this)))) ||
                (this.isRemainingAction() && (EffectManager.hasUsableEffectToCast(this, -3)));

    }


    public boolean isAttackHitsArmor() {
        return !isAttackHitsPArmor() && !hasSpecUnitAction(Unit.ESpecUnitAction.BYPASS_ARMOR);
    }


    public SparseArrayToGson<BonusValues> haveBonusAgainstMappedGet() {
        Unit sample = UnitSamples.getSample(type);
        translateBonusListIfNeeded(sample);
        return sample.haveBonusAgainstMapped;
    }


    public boolean hasRelateds() {
        return trnRelated != null && trnRelated.length > 0;
    }

    public float getUnitValue() {

        float divider;
        // Base value is (hpMax + power + hp * 0.1) / max unit value. For example, hpMax 100, power
        // 20 and hp 50 give 125 divided by that maximum.
        float rescount = (float) (hpMax + power + hp * 0.1f) / (float) Game.units.getMaxUnitValue();

        // Mobile attackers that can occupy buildings keep the full value. Static attackers divide
        // by 3 and other mobile attackers by 2. Non-attackers divide by 8, or 10 if they cannot
        // occupy buildings.
        if (canAttack()) {

            if (!canMove()) {
                divider = 3;
            } else {
                if (canOccupyBuilding) {
                    return rescount;
                } else divider = 2;
            }

        } else {

            if (canOccupyBuilding) {
                divider = 8;
            } else divider = 10;

        }

        return rescount / (float) divider;
    }


    public float getTerrainMovementModifier(int terrainId) {

        Unit sample = UnitSamples.getSample(type);

        // The result is cached on the type's sample, keyed by terrain id, so all units of a type
        // share it. The -1 "no matching affinity" result is cached too. Affinities changed after
        // the first lookup are not seen until the transient cache is lost.
        if (sample.cacheUnitSampleTerrainModifier == null || !sample.cacheUnitSampleTerrainModifier.containsKey(terrainId)) {

            float rc = -1f;

            if (sample.terrainAffGet() != null) {
                for (TerrainAffinity ta : sample.terrainAffGet()) {

                    // When several affinities match, the highest movementModifier wins.
                    if (Const.terrainTypes.get(ta.terrainTypeID).isMeOrMyGroupMember(terrainId)) {
                        if (rc < ta.movementModifier) {
                            rc = ta.movementModifier;
                        }
                    }
                }
            }

            if (sample.cacheUnitSampleTerrainModifier == null) {
                sample.cacheUnitSampleTerrainModifier = new HashMap<>();
            }

            sample.cacheUnitSampleTerrainModifier.put(terrainId, rc);
        }

        return sample.cacheUnitSampleTerrainModifier.get(terrainId);


    }

}
