package com.tellevan.strategylibrary;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.unit.EffectManager;

import java.io.Serializable;
import java.util.ArrayList;

public class Unit extends Buildable implements Serializable
{
    public static class Bonus {
        public String copyFromUnitBonus;
        public float modifier;
        public float modifierValue;
        public UnitList unitList;

        public Bonus(){}

        public Bonus(float modifier, float modifierValue, UnitList unitList) {
            this.modifier = modifier;
            this.modifierValue = modifierValue;
            this.unitList = unitList;
        }
    }

    public static class BonusValues{
        public float bonusPercent,bonusValue;

        /**
         * This is true when either part is positive, even if the other part is negative.
         */
        public boolean isPositiveBonus(){
            return(bonusPercent>0 || bonusValue>0);
        }

        public BonusValues(float bonusPercent, float bonusValue) {
            this.bonusPercent = bonusPercent;
            this.bonusValue = bonusValue;
        }

        /**
         * Each part takes its maximum separately, so the result can combine the percent of one
         * source with the value of another.
         */
        public void mergeBiggestValues(float bonusPercent,float bonusValue){
            if(bonusPercent>this.bonusPercent) this.bonusPercent=bonusPercent;
            if(bonusValue>this.bonusValue) this.bonusValue=bonusValue;
        }
    }

    /**
     * This is a non-static inner class, so every instance is tied to an enclosing Unit.
     */
    public class CallCarrier{

        public static final int CALL_WATER_CARRIER = 1, CALL_LAND_CARRIER = 2;
        WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed;
        Unit assignedCarrier;
        int callType;

        //The tile where the carrier and the calling unit meet
        private WorldMap.TileLocation tileRendezvous;

        public CallCarrier(int callType,
            WorldMap.TileLocation tileToFinallyArriveAsTheTaskInstructed,
            WorldMap.TileLocation tileRendezvous) {
            this.callType=callType;
            this.tileToFinallyArriveAsTheTaskInstructed = tileToFinallyArriveAsTheTaskInstructed;
            setTileRendezvous(tileRendezvous);
        }

        public Unit getAssignedCarrier() {
            return assignedCarrier;
        }

        public WorldMap.TileLocation getTileRendezvous() {
            return tileRendezvous;
        }

        public void setTileRendezvous(WorldMap.TileLocation tileRendezvous) {
            this.tileRendezvous = tileRendezvous;
        }
    }

    public static class CheckResultProducability{
        public boolean isFactoryLimitsReached;
        public boolean isMaxPopReached;
        public boolean isLegendaryOrUniqueProblem;

        /**
         * This is true only when none of the three problem flags is set.
         */
        public boolean isAllOk(){return !(isLegendaryOrUniqueProblem||isFactoryLimitsReached||isMaxPopReached);}
    }

    public static class TrnWeaponEffect{
        public String effDefault;
        public String[] effOptions;
        public String weaponSlot;

        public TrnWeaponEffect(){}

        public TrnWeaponEffect(String weaponSlot, String[] effOptions,String effDefault) {
            this.weaponSlot = weaponSlot;
            this.effDefault = effDefault;
            this.effOptions = effOptions;
        }
    }

    public enum EFacingDirection{
        LEFT,RIGHT,NOFLIP;
    }

    public enum EUnitStance {
        NORMAL, AI_CONTROL, WAYPOINT_GO, WAYPOINT_ATTACK,
        STAND_GROUND,STAND_GROUND_TILL_HEALED,STAND_GROUND_NO_ATTACK
    }

    public static enum EActionTarget{
        MEND,HEAL,CAST
    }

    public enum ECarrierType{
        ANY,TRANSPORTER,WAYPOINTED_TRANSPORTER
    }

    public class EffectAffect{
        private int effectDefID;

        public String effectCasterPlayerGlobalID;

        /**
         * The unit who cast the effect. May be null.
         */
        public transient Unit effectCasterUnit;
        /**
         * This is null when no caster unit was given. The transient caster unit reference is not
         * serialized, but this id is.
         */
        public Integer effectCasterUnitID=null;

        public int turnsLeft;

        public PropChgModifiers efAlter=null;

        public int origin=0;
        public Integer dataUnitType;

        public EffectAffect(int effectDefID, int turnsLeft, Unit effectCasterUnit,int origin) {
            resetAllData(null,effectDefID,turnsLeft,
                effectCasterUnit,null,origin,null,new PropChgModifiers(1,1));
        }

        public EffectAffect(int effectDefID, int turnsLeft, Unit effectCasterUnit,int origin,Integer dataUnitType) {
            resetAllData(null,effectDefID,turnsLeft,
                effectCasterUnit,null,origin,dataUnitType,new PropChgModifiers(1,1));
        }

        @Override
        public EffectAffect clone(){
            // The caster is passed as null so the constructor neither fills the caster player id
            // nor updates any UI. The caster fields are copied one by one below.
            EffectAffect cl = new EffectAffect(getEffectDefID(),turnsLeft,null,origin);
            cl.origin=this.origin;
            cl.effectCasterPlayerGlobalID=this.effectCasterPlayerGlobalID;
            cl.effectCasterUnitID=this.effectCasterUnitID;
            cl.effectCasterUnit=this.effectCasterUnit;
            cl.dataUnitType=this.dataUnitType;
            // cloneMe keeps only density and thisManyTimes. The caster unit, caster player and
            // effect def of the alteration are not carried over.
            cl.efAlter=this.efAlter.cloneMe();
            return cl;
        }

        /**
         * An affect without an alteration counts as applied once.
         */
        public int getAmount(){
            if(efAlter==null){
                return 1;
            }
            else return efAlter.thisManyTimes;
        }

        /**
         * Returns null when no caster player id is stored. It can also return null when the game
         * has no player with that id.
         */
        public Player getCasterPlayer(Game game) {
            //the caster player is looked up by its global id
            if(!ZTSPacket.isStrEmpty(effectCasterPlayerGlobalID)){
                Player pl = game.getPlayerByID(effectCasterPlayerGlobalID);
                if(Defines.isL())Defines.logv("getCasterPlayer","(v2) player global id:" + effectCasterPlayerGlobalID
                        + " player found:" + pl);
                return pl;
            }
            return null;
        }

        public Const.EffectDef getEffectDef(){
            return Const.effectDefs.get(getEffectDefID());
        }

        public int getEffectDefID() {
            return effectDefID;
        }

        /**
         * A unit type stored on the affect overrides the one in the effect definition.
         */
        public Integer getForcedTransformUnitType() {
            if(dataUnitType!=null){
                return dataUnitType;
            }
            return getEffectDef().getForcedTransformUnitType();
        }

        public boolean hasAliveCaster(){
            return effectCasterUnit!=null && effectCasterUnit.isAlive();
        }

        public boolean isInCooldown(Unit unit){
            return EffectManager.isEffectInCooldown(unit,this.effectDefID);
        }

        public String logAura(){
            return " aura:"+ getEffectDef().effectNameString+" radius:"+ getEffectDef().auraRadius;
        }

        /**
         * Sets all the data of this affect.
         */
        public void resetAllData(Unit unit, int effectDefID,int turnsLeft, Unit effectCasterUnit, String effectCasterPlayerGlobalID,
                int origin, Integer dataUnitType,PropChgModifiers alteration) {
            setEffectDefID(effectDefID);
            setTurnsLeft(unit,turnsLeft);
            this.origin=origin;
            this.dataUnitType=dataUnitType;
            this.efAlter=alteration;
            // A player id passed in takes priority. The caster unit's player is used only when no
            // id is set yet. A null caster unit leaves the previous caster fields unchanged.
            if(effectCasterPlayerGlobalID!=null) this.effectCasterPlayerGlobalID=effectCasterPlayerGlobalID;
            if(effectCasterUnit!=null) {
                if(this.effectCasterPlayerGlobalID==null)this.effectCasterPlayerGlobalID=effectCasterUnit.getPlayer().globalID;
                this.effectCasterUnitID= effectCasterUnit.getId();
                this.effectCasterUnit = effectCasterUnit;
            }
        }

        public void setEffectDefID(int effectDefID) {
            this.effectDefID = effectDefID;
        }

        public void setTurnsLeft(Unit unit,int turnsLeft) {
            boolean change = (turnsLeft != this.turnsLeft);
            this.turnsLeft = turnsLeft;
            // The effect indicator is redrawn only when the count actually changes and a unit is
            // given. Constructors pass a null unit, so they never touch the UI.
            if(change && unit!=null) unit.map.mapUiConnector.updateUiUnitEffectIndicator(unit);
        }
    }

    public static class WalkTerrain{
        public String copyFromUnitTerrain;
        public String terrainType;
        public float modifier;

        public WalkTerrain(){}

        public WalkTerrain(String terrainType, float modifier) {
            this.terrainType = terrainType;
            this.modifier = modifier;
        }
    }

    public enum EUnitArmyType {SIEGE,ARMY,CARRIER,MENDER,HEALER}

    public static enum EIsUnitVisibile{
        YES,
        NO,YES_FOR_STATIC_UNIT
    }

    public interface IUiUnitReference {
    }

    public enum EWeaponSlotType{
        HEAL,MEND,SPELLCAST,WP1,WP2;
    }

    public Boolean isSetDisabled = null;
    public int carryCapacity =0;

    public float abilityPower =0;

    public boolean isCarriedButRevealed =false;

    public boolean isUnderConstruction =false;

    public transient WorldMap map;
    public float hpMax;
    public float hp =0;


    public int remainingMovement =0;

    /**
     * An hp change of zero shows nothing.
     */
    public void unitSpotOnHpChange(float hp) {
        //Shows the hp change as a positive or negative number on the map
        if(hp>0) {
            String s = "+" + DocHandler.fmt(hp);
            map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.HEAL, s,this);
        }
        if(hp<0) {
            String s = DocHandler.fmt(hp);
            map.mapUiConnector.unitSpot(IMapUiConnector.ETextType.DAMAGE_TARGET, s,this);
        }
    }

    public void unitStartNewTurn(boolean isMyTurn, boolean isGameJustStarted,WorldMap map) {
        // Unit-level caches are cleared first, before factory production runs on the new turn.
        removeUnitLevelCaches();
        this.unitStartNewTurnFactoryProduction( isMyTurn,isGameJustStarted);

        checkMapReferenceExistance(map);

        //a carried but revealed unit gets its icon shown again
        if(isMyTurn && isCarriedButRevealed)map.mapUiConnector.showUiUnit(this);
        map.mapUiConnector.updateUiUnitRemainingToDo(this);

        // Effect cooldowns count down and effects on the unit run only at the start of other
        // players' turns.
        if(!isMyTurn) {
            EffectManager.decreaseEffectCooldownCounters(this);
            EffectManager.unitStartNewTurnRunEffectsOnUnit(this,false);
        }
    }

    public void upgradeUnit(UnitUpgradeDef unitUpgrade) {
        //values of the old unit type, kept before the type changes
        final float TOTAL_HP=this.hpMax;
        // This is checked against the old type's movement range. A unit that had not moved gets
        // the new type's full range below instead of its old count.
        boolean isMovementFull=remainingMovement==getMovementRange();
        float hpLeft=-1;
        if(isUnitInjured()){
            hpLeft=hp;
        }
        // The unit's auras are removed while it still has the old type and added again at the end
        // with the new type. Both calls must stay around the type change.
        map.auras.auraUnitSpawnedOrMovedOrDies(this,null,true);
        type=unitUpgrade.grantedUnitType;
        boolean wasUnderConst=isUnderConstruction;
        // These values are read before initUnitProperties runs and written back after it, so the
        // upgrade keeps its construction, disabled, movement and action state.
        Boolean setDisabled = isSetDisabled;
        int remainingMovementBefore = this.getRemainingMovement(false);
        int prevRemainingActionCount = this.getRemainingActionCount();

        this.initUnitProperties(false,false);
        applyPropChange(null,true,false);
        EffectManager.applyEnchantmentEffects(this);
        if(hpLeft>-1){
            //the hp left is scaled to the new max hp
            this.hp = hpLeft  / TOTAL_HP * this.hpMax;
            //rounded up unless under construction
            if( !isUnderConstruction)this.hp=Math.round(Math.ceil(this.hp));
        }
        map.auras.auraUnitSpawnedOrMovedOrDies(this,null,false);

        //the saved values are restored directly
        this.isSetDisabled=setDisabled;
        this.isUnderConstruction=wasUnderConst;

        setRemainingMovement(remainingMovementBefore);
        if(isMovementFull)setRemainingMovement(getMovementRange());
        setRemainingActionCount(prevRemainingActionCount);

        map.mapUiConnector.refreshUnitUi(this);
    }

    public static class PropChgModifiers{
        public transient Unit casterUnit;
        public transient Player casterPlayer;
        public float density;

        /**
         * If =1 then the density applies once, if it is =2 then it applies twice...
         */
        public int thisManyTimes=1;
        public transient Const.EffectDef ef;

        public PropChgModifiers(float density,int thisManyTimes,Unit casterUnit, Const.EffectDef ef) {
            this.thisManyTimes=thisManyTimes;
            this.casterUnit=casterUnit;
            this.ef=ef;
            this.density = density;
        }

        public PropChgModifiers(float density,int thisManyTimes) {
            this.thisManyTimes=thisManyTimes;
            this.density = density;
        }

        public PropChgModifiers(float density){
            this.density=density;
        }

        public PropChgModifiers cloneMe(){
            return new PropChgModifiers(this.density,this.thisManyTimes);
        }

        /**
         * This needs both an effect def and a caster unit. Both are transient, so it is false
         * after deserialization.
         */
        public boolean hasCasterBasedAltering(){
            return ef!=null && casterUnit!=null;
        }

        public String logMe(){
            return "density:" +density + " thisManyTimes:"+thisManyTimes+
                    ((ef!=null)?" ef:"+ef.effectNameString:"")+
                    ((casterUnit!=null)?" caster:"+casterUnit.name()+" abilitypower:"+casterUnit.abilityPower:"")
                    ;
        }
    }

    public static class ParamToBuildClassInfoGrabber{
        int costTurn;
        String uiUnitImgTexture;
        boolean uiUnitIsOnlyWaterUnit;
    }

    public static class ParamToBuild{
        private int createUnitClass;
        float nextTurnsPressed=0;
        int toRow;
        int toColumn;
        transient Unit unitBuilder;
        boolean intoBuilderUnit;
        ParamToBuildClassInfoGrabber paramToBuildClassInfoGrabber;

        public ParamToBuild(int toRow, int toColumn, Unit unitBuilder, Class unitClass, int createUnitClass,
                boolean intoBuilderUnit, ParamToBuildClassInfoGrabber paramToBuildClassInfoGrabber) {
            this.toRow=toRow;
            this.toColumn=toColumn;
            setCreateUnitClass(createUnitClass);
            this.unitBuilder=unitBuilder;
            this.intoBuilderUnit=intoBuilderUnit;
            this.paramToBuildClassInfoGrabber=paramToBuildClassInfoGrabber;
        }

        public int getCreateUnitType() {
            return createUnitClass;
        }

        /**
         * A partial turn counts as a full one. For example, a cost of 5 with 2.5 turns pressed
         * gives 2.5, which is shown as 3.
         */
        public int getTurnsLeftRounded(){
            return (int)Math.round(Math.ceil(getTurnsLeftValue()));
        }

        public float getTurnsLeftValue(){
            return paramToBuildClassInfoGrabber.costTurn-nextTurnsPressed;
        }

        /**
         * The turns already pressed into this build are what would be lost if the build changed.
         */
        public float getTurnsLossIfBuildChanging(){
            return nextTurnsPressed;
        }

        //the production waits while the builder is full
        public boolean isOnHold(){
            // The builder must have a nonzero carry capacity. A capacity of 0 never puts
            // production on hold. With a capacity of 2 and 2 carried units it is on hold.
            return unitBuilder!=null && unitBuilder.getCarriedUnits().size()>=unitBuilder.carryCapacity
                    && unitBuilder.carryCapacity!=0;
        }

        public void setCreateUnitClass(int createUnitClass) {
            this.createUnitClass = createUnitClass;
        }
    }

    public enum EOvr{
        RND_PROD,TOP_UPGRADE,ALL
    }

    public enum EQueryIndicators{
        ONLY_AURA,ONLY_NON_AURA,BOTH
    }

    public enum ESpecUnitAction{
        IS_FUN_UNIT,
        TECH_IS_PROP_CHANGER,
        TECH_AGE,
        TECH_LEVEL_UP,
        TECH_STEALING,
        TECH_STEALING_DEFENSE,
        TECH_LOYALTY,
        TECH_SEE_ALLY_LOS,
        TECH_BONE_SIGHT,
        TECH_NATURE_CALL,
        IS_TOJAS,
        IS_LEGENDARY,
        IS_UNIQUE,
        IS_ALL_TECH_MEMBER,
        IS_NOT_ALL_TECH_MEMBER,
        IS_REANIMATABLE,
        IS_TERRAIN_ENTITY,
        IS_TC,
        IS_PASSIVE_UNIT,
        PROD_SPEEDUP,
        IS_TECH_DEFAULT_FOR_AI,
        IS_EFFECT_AFFECT,
        IS_EFFECT_NOT_FOR_UNDERCONSTR,
        CAN_BE_FLOWN_TRU,
        CAN_BE_PASSED_BY_ENEMY,
        NO_WALKABLE_TROUGH,
        IS_OCCUPIABLE,
        IS_STEALABLE,
        IS_CARRIED_DAMAGABLE,
        IS_CARRIED_SURVIVES_INTACT,
        NO_CONSTRUCT,
        NO_MEND_HIMSELF,
        NO_MEND_HEAL_FROM_UNITS,
        CAN_MEND_IT_CAN_CONSTRUCT,
        CAN_FLY,
        CAN_FLY_HIGH,
        CAN_HIT_FLYING,
        CAN_NOT_LOAD_UNLOAD,
        CAN_LOAD_UNLOAD,
        IS_LOAD_UNLOAD_COST_MOVEMENT,
        CAN_NOT_COUNTERATTACK,
        NO_PLAYER_CONTROLLED,
        IS_BUILD_IMMEDIATE,
        CAN_GO_TRU_ENEMY_OBJECTS,
        IS_STEPPABLE,
        IS_INATTACKABLE,
        IS_MIRROR_UNIT,
        IS_INCONVERTIBLE,
        IS_FACTORY_NOT_COUNTED,
        IS_FACTORY_COUNTED_AS_MEGA,
        IS_FACTORY_COUNTED_AS_NORMAL,
        IS_DECREASE_COUNT_FACTORY,
        IS_DECREASE_COUNT_MEGA,
        IS_DIE_HARD,
        IS_MOVEMENT_COSTS_ACTION,
        IS_MOVEMENT_COSTS_ALL_ACTION,
        IS_BLOCKING_TERRAIN_AFFECTS,
        IS_INFINITE_TALL,
        IS_INFINITE_TALL_FOR_MOVE,
        IS_TELEPORT,
        POP_NOT_CONSUMER,
        POP_CONSUMER,
        STEALTH_UNIT,
        STEALTH_ONLY_UNIT,
        STEALTH_EXPLODES_ON_STEP,
        STEALTH_FORCES_STEP_ON,
        STEALTH_FORCES_STEP_BLOCKED,
        STEALTH_CAN_SEE_STEALTH,
        CAN_STEAL_TECH_FROM_TC,
        CAN_SPY_ENEMY_CARRIER,
        BYPASS_ARMOR,
        BYPASS_PARMOR,
        IS_EFFECT_REDUCED_BY_ARMOR,
        IS_EFFECT_REDUCED_BY_PARMOR,
        ATTACK_FIRST_STRIKE,
        ATTACK_FULL_COUNTER,
        ATTACK_FULL_COUNTER_IF_BONUS,
        ATTACK_COUNTER_DOUBLE,
        ATTACK_COUNTER_QUARTERED,
        ATTACK_COUNTER_NO_BONUS_VS_BONUS,
        ATTACK_COUNTER_NO_BONUS,
        ATTACK_NO_COUNTER_BONUS_AGAINST_ME,
        ATTACK_COUNTER_QUARTERED_AGAINST_ME,
        CAN_NOT_ATTACK_WHEN_GARRISONED,
        ATTACK_NO_COUNTER_AGAINST_ME,
        ATTACK_NEEDS_OPERATOR,
        ATTACK_ACCURACY_DECR_BY_SPEED,
        ATTACK_ACCURACY_MISS_TO_ADJACENT,
        ATTACK_NOT_RANGED,
        NO_LOOK_FOR_HEAL,
        AI_NO_DEFEND_TC,
        AI_FACTORY_SINGLE,
        AI_NOT_TO_BUILD_FACTORY,
        AI_USE_AS_OCCUPIER,
        IS_GAIA_ANIMAL,
        IS_GAIA_AI_ANIMAL_PEACEFUL,
        IS_GAIA_AI_ANIMAL_HOSTILE,
        IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED,
        TRANSPORTING_VEIN,
        SPAWNPOINT_2_PLAYER,
        SPAWNPOINT_4_PLAYER,
        SPAWNPOINT_6_PLAYER,
        MAP_RULE_2P,
        MAP_RULE_4P,
        MAP_RULE_MAX_4P,
        MAP_RULE_TC_ON_SHORE
    }

    public static class UnitList {
        public String copyFromUnit;

        /**
         * Both units and categories can be on the list
         */

        public String[] unitTypes;
        public String[] categories;
        public String[] excludeUnitTypes;

        /**
         * This is transient, so it is null again after deserialization and the list reads as
         * untranslated.
         */
        public transient ArrayList<Integer> translatedList;

        public boolean isTranslated(){
            return translatedList!=null;
        }

        public String logMe(){
            String rs = ("copyfromuunit:" +copyFromUnit + ";");
            rs+="unit types:";
            if(unitTypes!=null)for(String ut:unitTypes){
                rs+=(ut+",");
            }
            rs+=";";
            rs+="categories:";
            if(categories!=null)for(String ut:categories){
                rs+=(ut+",");
            }
            rs+=";";
            rs+="translatedList:";
            if(translatedList!=null)for(Integer ut:translatedList){
                rs+=(ut+",");
            }
            rs+=";";
            return rs;
        }
    }

    public static class UnitUpgradeDef {
        private ArrayList<Integer> grantorTech;
        public int grantedUnitType,revokedUnitType;

        public UnitUpgradeDef(int revokedUnitType, int grantedUnitType, ArrayList<Integer> grantorTech) {
            this.revokedUnitType = revokedUnitType;
            this.grantedUnitType = grantedUnitType;
            this.setGrantorTech(grantorTech);
        }

        @Override
        public boolean equals(Object obj) {
            boolean eql=false;
            if(obj instanceof UnitUpgradeDef){
                UnitUpgradeDef oth = (UnitUpgradeDef)obj;
                if(revokedUnitType == oth.revokedUnitType && grantedUnitType==oth.grantedUnitType
                        && getGrantorTech()==oth.getGrantorTech()) {
                    eql = true;
                }
            }

            return eql;
        }

        public ArrayList<Integer> getGrantorTech() {
            return grantorTech;
        }

        boolean isValid(){
            // Only the first grantor tech id is checked for being positive.
            return revokedUnitType>0 && grantedUnitType>0 && getGrantorTech()!=null && getGrantorTech().get(0)>0;

        }

        public void setGrantorTech(ArrayList<Integer> grantorTech) {
            this.grantorTech = grantorTech;
        }
    }

}
