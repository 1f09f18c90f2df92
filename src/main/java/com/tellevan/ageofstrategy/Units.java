/*
 * Supplies this game's catalogue of numeric identifiers and the helpers the strategy library
 * reaches through IUnits: effect IDs from 10000 up, technology IDs in the 1000s, 2000s and 3000s,
 * and unit or building IDs below 1000. Static state is built once, in textual order, when the
 * class loads: the map-keyword table, the empty build-order arrays, the sorted allUnitTypes list
 * and the public unit groups, where each combined group is assembled from groups declared above
 * it. bonus and bonusG fill a unit's bonus tables from these groups. The instance methods answer
 * technology queries against a Player's tech collection and return fixed army-ratio bounds, and
 * one static field holds the Context shared by every instance.
 */
package com.tellevan.ageofstrategy;

import android.content.Context;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.IUnits;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;

public class Units implements IUnits {

    /**
     * Effect IDs start at 10000, clear of the technology range (1000 to 3999) and the unit range
     * (below 1000), so one int can be tested against all three kinds without a clash. Ten of these
     * are gathered into allUnitTypes and three into M_ALL further down.
     */
    public static final int EFFECT_POISONED_ARROWS = 10000;
    public static final int EFFECT_FIRE_ARROWS = 10001;
    public static final int EFFECT_KILL = 10002;
    public static final int EFFECT_MINUS_65_HP = 10003;
    public static final int EFFECT_HIGH_MORALE = 10004;
    public static final int EFFECT_LEGION = 10005;
    public static final int EFFECT_FERVOR = 10006;
    public static final int EFFECT_CAMEL_FEAR = 10007;
    public static final int EFFECT_LIFELINK = 10008;
    public static final int EFFECT_MINUS_6_HP = 10009;
    public static final int EFFECT_DRUM_BEAT = 10010;
    public static final int EFFECT_LEGION_TRAINING = 10012;

    /**
     * isTechSeeAllyLOS and hasTechSeeAllyLOS test for TECH_WRITING, and hasTechLoyalty tests for
     * TECH_LOYALTY. Both lie outside the 2000 to 2999 range, so hasTechPropertyChange never
     * reports them.
     */
    public static final int TECH_WRITING = 1000;
    public static final int TECH_LOYALTY = 1001;

    /**
     * Inclusive bounds read by hasTechPropertyChange. Any owned tech from 2000 through 2999 is
     * reported as a property change, so a tech of some other kind given an ID here would be
     * reported too.
     */
    public static final int TECH_PROPERTY_CHANGE_FIRST = 2000;
    public static final int TECH_PROPERTY_CHANGE_LAST = 2999;
    /**
     * Shares the value 2000 with TECH_PROPERTY_CHANGE_FIRST. A switch cannot hold two case labels
     * of equal value, so getTypeText lists only this name for 2000.
     */
    public static final int TECH_TOWN_PATROL = 2000;
    public static final int TECH_MASONRY = 2001;
    public static final int TECH_AMBIDEXTRIA = 2002;
    public static final int TECH_AREA_DAMAGE = 2003;
    public static final int TECH_PERSUASION = 2004;
    public static final int TECH_STEAL = 2005;
    public static final int TECH_ARCHERY = 2006;
    public static final int TECH_MASSIVE_WALLS = 2007;
    public static final int TECH_ARCHERY_LV2 = 2008;
    public static final int TECH_ARMOR_ARCHER_LV1 = 2009;
    public static final int TECH_ARMOR_ARCHER_LV2 = 2010;
    public static final int TECH_ARMOR_CAVALRY_LV1 = 2011;
    public static final int TECH_ARMOR_CAVALRY_LV2 = 2012;
    public static final int TECH_ARMOR_INFANTRY_LV1 = 2013;
    public static final int TECH_ARMOR_INFANTRY_LV2 = 2014;
    public static final int TECH_SWORD_LV1 = 2015;
    public static final int TECH_SWORD_LV2 = 2016;
    public static final int TECH_REACH = 2017;
    public static final int TECH_FABRIC = 2018;

    /**
     * Inclusive range for build-requirement techs, laid out like the 2000 range. TECH_BALLISTICS
     * below takes the first value, 3000, so getTypeText names 3000 as TECH_BALLISTICS.
     */
    public static final int TECH_BUILD_REQUIREMENT_FIRST = 3000;
    public static final int TECH_BUILD_REQUIREMENT_LAST = 3999;
    public static final int TECH_BALLISTICS = 3000;
    public static final int TECH_FLIGHT = 3001;
    public static final int TECH_MACHINERY = 3002;
    public static final int TECH_UPGRADE_UNIT_CROSSBOWMAN = 3003;
    public static final int TECH_UPGRADE_UNIT_ELITE_SKIRMISHER = 3004;
    public static final int TECH_UPGRADE_UNIT_HALBERDIER = 3005;
    public static final int TECH_UPGRADE_UNIT_BROAD_SWORDSMAN = 3006;
    public static final int TECH_UPGRADE_UNIT_HEAVY_KNIGHT = 3007;
    public static final int TECH_UPGRADE_UNIT_MAN_AT_ARMS = 3008;
    public static final int TECH_UPGRADE_UNIT_HEAVY_CATAPULT = 3009;
    public static final int TECH_UPGRADE_UNIT_HEAVY_LANCER = 3010;
    public static final int TECH_UPGRADE_UNIT_ADV_WARSHIP = 3011;
    public static final int TECH_GUNPOWDER = 3012;
    public static final int TECH_UPGRADE_UNIT_HIGH_PRIEST = 3013;
    public static final int TECH_UPGRADE_UNIT_HEAVY_HORSE_ARCHER = 3014;
    public static final int TECH_FERVOR = 3015;
    public static final int TECH_UPGRADE_UNIT_BLD_CATHEDRAL = 3016;
    public static final int TECH_UPGRADE_TEMPLAR_UPGRADE = 3017;
    public static final int TECH_UPGRADE_DEFENDER = 3018;
    public static final int TECH_QUADRIREME = 3019;
    public static final int TECH_SLINGER_MASTER = 3020;
    public static final int TECH_ANTI_STEALING = 3021;
    public static final int TECH_UPGRADE_UNIT_LIGHT_CAVALRY_ELITE = 3022;
    public static final int TECH_UPGRADE_UNIT_HATAMOTO = 3023;
    public static final int TECH_LEGION_TRAINING = 3024;
    public static final int TECH_UPGRADE_UNIT_CHARIOT_UPGRADE = 3027;

    /**
     * Unit and building type IDs. The numbering has gaps and does not follow declaration order
     * (UNIT_ADV_WARSHIP is 115 and sits after 116; UNIT_GENOESE_CROSSBOWMAN is 193 and sits after
     * 195). A new ID must therefore be checked against every existing value, not just the last one
     * declared.
     */
    public static final int UNIT_ARCHER = 1;
    public static final int UNIT_BIRD = 2;
    public static final int UNIT_CATAPULT = 3;
    public static final int UNIT_KNIGHT = 4;
    public static final int UNIT_PRIEST = 5;
    public static final int UNIT_SCOUT = 6;
    public static final int UNIT_SWORDMAN = 7;
    public static final int UNIT_TC =8;
    public static final int UNIT_TOWER = 9;
    public static final int UNIT_TRANSPORTSHIP = 10;
    public static final int UNIT_WAGON = 11;
    public static final int UNIT_WALL = 12;
    public static final int UNIT_WARSHIP = 13;
    public static final int UNIT_WORKER = 14;
    public static final int UNIT_BRIDGE = 15;
    public static final int UNIT_FIRESHIP = 16;
    public static final int UNIT_ORNITHOPTER = 17;
    public static final int UNIT_TROJAN_HORSE = 18;
    public static final int UNIT_JEANNE_D_ARC = 19;
    public static final int UNIT_HOPLITE = 20;
    public static final int UNIT_VIKING = 21;
    public static final int UNIT_WILLIAM_WALLACE = 22;
    public static final int UNIT_LONGBOWMAN = 23;
    public static final int UNIT_HORSE_ARCHER = 24;
    public static final int UNIT_SW_SPACESHIP = 25;
    public static final int UNIT_FORTRESS = 26;
    public static final int UNIT_CATAPULT_SHIP = 27;
    public static final int UNIT_BUILDING_ARCHERY = 28;
    public static final int UNIT_SKIRMISHER = 29;
    public static final int UNIT_MISSIONARY = 30;
    public static final int UNIT_BUILDING_SIEGE = 31;
    public static final int UNIT_MONEYMAN = 32;
    public static final int UNIT_BUILDING_BARRACKS = 33;
    public static final int UNIT_ASSASSIN = 34;
    public static final int UNIT_OUTPOST = 36;
    public static final int UNIT_PIKEMAN = 37;
    public static final int UNIT_WAR_ELEPHANT = 38;
    public static final int UNIT_BATTERING_RAM = 39;
    public static final int UNIT_BUILDING_STABLE = 40;
    public static final int UNIT_BUILDING_CHURCH = 41;
    public static final int UNIT_BUILDING_DOCK = 42;
    public static final int UNIT_BUILDING_ADVANCEMENTS = 43;
    public static final int UNIT_BUILDING_BLACKSMITH = 45;
    public static final int UNIT_GREAT_TRANSPORT = 46;
    public static final int UNIT_BRIDGE_STONE = 47;
    public static final int UNIT_TREBUCHET = 49;
    public static final int UNIT_LORD = 50;
    public static final int UNIT_LORD_HUNTRESS = 51;
    public static final int UNIT_LORD_PALADIN = 52;
    public static final int UNIT_ELEPHANT_ARCHER = 53;
    public static final int UNIT_TOWER_GATLING = 54;
    public static final int UNIT_TOWER_BARRAGE = 55;
    public static final int UNIT_TOWER_FLAME = 56;
    public static final int UNIT_KNIGHT_HERO = 57;
    public static final int UNIT_ARCHER_POISON = 58;
    public static final int UNIT_AXE_THROWER = 59;
    public static final int UNIT_MEGA_BUILDING_CASTLE = 60;
    public static final int UNIT_CHARIOT_ARCHER = 62;
    public static final int UNIT_CROSSBOWMAN = 63;
    public static final int UNIT_ELITE_SKIRMISHER = 64;
    public static final int UNIT_HALBERDIER = 65;
    public static final int UNIT_BROAD_SWORDMAN = 66;
    public static final int UNIT_HEAVY_KNIGHT = 67;
    public static final int UNIT_LORD_CHAMPION = 68;
    public static final int UNIT_SHIELDER = 69;
    public static final int UNIT_BALLISTA = 70;
    public static final int UNIT_TRAINEE000 = 71;
    public static final int UNIT_TRAINEE001 = 72;
    public static final int UNIT_TRAINEE002 = 73;
    public static final int UNIT_TRAINEE011 = 74;
    public static final int UNIT_TRAINEE012 = 75;
    public static final int UNIT_TRAINEE021 = 76;
    public static final int UNIT_TRAINEE022 = 77;
    public static final int UNIT_TRAINEE111 = 78;
    public static final int UNIT_TRAINEE112 = 79;
    public static final int UNIT_TRAINEE121 = 80;
    public static final int UNIT_TRAINEE122 = 81;
    public static final int UNIT_TRAINEE211 = 82;
    public static final int UNIT_TRAINEE212 = 83;
    public static final int UNIT_TRAINEE221 = 84;
    public static final int UNIT_TRAINEE222 = 85;
    public static final int UNIT_SLINGER = 86;
    public static final int UNIT_BOSS1 = 87;
    public static final int UNIT_BOSS2 = 88;
    public static final int UNIT_BOSS3 = 89;
    public static final int UNIT_HUSSAR = 90;
    public static final int UNIT_LANCER = 91;
    public static final int UNIT_MAN_AT_ARMS = 92;
    public static final int UNIT_SANTA = 93;
    public static final int UNIT_LIGHT_CAVALRY = 94;
    public static final int UNIT_HUN_HUSSAR = 95;
    public static final int UNIT_HEAVY_CATAPULT = 96;
    public static final int UNIT_HEAVY_LANCER = 97;
    public static final int UNIT_FIRE_ARCHER = 98;
    public static final int UNIT_ROMAN_LEGION = 99;
    public static final int UNIT_MUSLIM_WARRIOR = 100;
    public static final int UNIT_MUSLIM_RIDER = 101;
    public static final int UNIT_MUSLIM_ARCHER = 102;
    public static final int UNIT_CRUSADER_ARCHER = 103;
    public static final int UNIT_CRUSADER = 104;
    public static final int UNIT_VETERAN_CRUSADER = 105;
    public static final int UNIT_CRUSADER_HORSEMAN = 106;
    public static final int UNIT_VETERAN_CRUSADER_HORSEMAN = 107;
    public static final int UNIT_CRUSADER_LORD = 108;
    public static final int UNIT_MUSLIM_PIKER = 109;
    public static final int UNIT_TEMPLAR_KNIGHT = 110;
    public static final int UNIT_GATE =111;
    public static final int UNIT_LORD_PRIESTESS = 112;
    public static final int UNIT_YARI_ASHIGARU = 113;
    public static final int UNIT_TANEGASHIMA_ASHIGARU = 114;
    public static final int UNIT_US = 116;
    public static final int UNIT_CANNONEER = 117;
    public static final int UNIT_ADV_WARSHIP = 115;
    public static final int UNIT_TDS_WORKER = 118;
    public static final int UNIT_TDS_TOWER1 = 119;
    public static final int UNIT_TDS_TOWER2 = 120;
    public static final int UNIT_TDS_TOWER3 = 121;
    public static final int UNIT_TDS_TOWER4 = 122;
    public static final int UNIT_TDS_TOWER5 = 123;
    public static final int UNIT_TDS_TOWER6 = 124;
    public static final int UNIT_TDS_TOWER7 = 125;
    public static final int UNIT_TDS_TOWER8 = 126;
    public static final int UNIT_ST_STEPHEN = 127;
    public static final int UNIT_HIGH_PRIEST = 128;
    public static final int UNIT_BUILDING_CANNON_TOWER = 129;
    public static final int UNIT_CENTURION = 130;
    public static final int UNIT_CANNON_SHIP = 131;
    public static final int UNIT_BRITISH_FIREWORKSHIP = 132;
    public static final int UNIT_HEAVY_HORSE_ARCHER = 133;
    public static final int UNIT_MEND_SHIP = 134;
    public static final int UNIT_TURTLE_SHIP = 135;
    public static final int UNIT_ASTERIX = 136;
    public static final int UNIT_OBELIX = 137;
    public static final int UNIT_GETAFIX = 138;
    public static final int UNIT_DOGMATIX = 139;
    public static final int UNIT_CAESAR = 141;
    public static final int UNIT_MANTLET = 142;
    public static final int UNIT_BUILDING_CHURCH_CATHEDRAL = 143;
    public static final int UNIT_FACEBOOKIA = 144;
    public static final int UNIT_BUILDING_COLOSSEUM = 145;
    public static final int UNIT_BUILDING_COLOSSEUM_FULL = 146;
    public static final int UNIT_BUILDING_PYRAMID_BIG = 147;
    public static final int UNIT_BUILDING_PYRAMID_SMALL = 148;
    public static final int UNIT_TEMPLAR_UPGRADE = 149;
    public static final int UNIT_DEFENDER = 150;
    public static final int UNIT_EGYPT_PELTAST = 151;
    public static final int UNIT_EGYPT_CHARIOT = 152;
    public static final int UNIT_EGYPT_SWORD = 153;
    public static final int UNIT_EGYPT_SWORD_HERO = 154;
    public static final int UNIT_EGYPT_SPEAR_NILE = 155;
    public static final int UNIT_MACE = 156;
    public static final int UNIT_SPY = 157;
    public static final int UNIT_PALISADE = 158;
    public static final int UNIT_QUADRIREME = 159;
    public static final int UNIT_SLINGER_MASTER = 160;
    public static final int UNIT_GAUL_VILLAGER = 161;
    public static final int UNIT_GAUL_CHIEF = 162;
    public static final int UNIT_GAUL_VILLAGER1 = 163;
    public static final int UNIT_GAUL_VILLAGER2 = 164;
    public static final int UNIT_ROMAN_ARCHER = 165;
    public static final int UNIT_CELT = 166;
    public static final int UNIT_BANNER = 167;
    public static final int UNIT_MONGOL = 168;
    public static final int UNIT_TEUTON = 169;
    public static final int UNIT_MAMELUK = 170;
    public static final int UNIT_AXE_KNIGHT = 171;
    public static final int UNIT_RANGER = 172;
    public static final int UNIT_RANGER_HIDE = 173;
    public static final int UNIT_ROMAN_HASTATI = 174;
    public static final int UNIT_ROMAN_VELITES = 175;
    public static final int UNIT_ETRUSCIAN1 = 176;
    public static final int UNIT_ETRUSCIAN2 = 177;
    public static final int UNIT_ROMAN_TRIARII = 178;
    public static final int UNIT_ROMAN_PRINCIPES = 179;
    public static final int UNIT_LABORER = 180;

    public static final int UNIT_DISBAND_KNIGHT = 181;
    public static final int UNIT_FOREST_SENTRY = 182;
    public static final int UNIT_BUILDING_ROMAN_GARRISON = 183;
    public static final int UNIT_MAORI = 184;
    public static final int UNIT_LIGHT_CAVALRY_ELITE = 185;
    public static final int UNIT_HATAMOTO = 186;
    public static final int UNIT_ROMAN_AUX_ARCHER = 187;
    public static final int UNIT_ROMAN_AUX_SKIRMISHER = 188;
    public static final int UNIT_ROMAN_AUX_SWORD = 189;
    public static final int UNIT_ROMAN_AUX_KNIGHT = 190;
    public static final int UNIT_DRUMMER = 191;
    public static final int UNIT_FLAIL = 194;
    public static final int UNIT_DAGGER_MASTER = 195;
    public static final int UNIT_GENOESE_CROSSBOWMAN = 193;

    public static final int UNIT_HEAVY_WAR_ELEPHANT = 203;
    public static final int UNIT_NINJA = 208;
    public static final int UNIT_NINJA_BACKSTAB = 209;

    public static final int UNIT_BUILDING_DOJO = 200;
    public static final int UNIT_BUILDING_FORT = 222;

    public static final int UNIT_IMMORTAL_MELEE = 248;
    public static final int UNIT_IMMORTAL_RANGED = 249;

    public static final int UNIT_PAVAISE_CROSSBOW = 252;
    public static final int UNIT_PAVAISE_CROSSBOW_DEPLOYED = 253;

    public static final int UNIT_DEMOLITION_SHIP = 258;
    public static final int UNIT_DEMOLITION_SHIP_E = 259;

    public static final int UNIT_DEAD_SHIP = 461;


    /**
     * Map objects, animals, people and chests take IDs in the 400s. UNIT_ROCKS can also be reached
     * from map files through the "rocks" keyword, and getTypeText names it.
     */
    public static final int UNIT_ROCKS = 400;

    public static final int UNIT_NEUTRAL_WALL = 401;
    public static final int UNIT_NEUTRAL_STONES_LEFT = 406;
    public static final int UNIT_NEUTRAL_STONES_RIGHT = 407;
    public static final int UNIT_NEUTRAL_STONES_LIGHT = 408;
    public static final int UNIT_NEUTRAL_STONES_DARK = 409;
    public static final int UNIT_NEUTRAL_STONES_STATUE = 410;

    public static final int UNIT_COOKIE = 402;
    public static final int UNIT_BUNNY = 404;

    public static final int UNIT_SCHOOL_SIGN = 403;
    public static final int UNIT_NEUTRAL_FIRE = 405;
    public static final int UNIT_NEUTRAL_ANIMAL_DEER = 411;
    public static final int UNIT_NEUTRAL_ANIMAL_BEAR = 412;
    public static final int UNIT_NEUTRAL_ANIMAL_DOLPHIN = 413;
    public static final int UNIT_NEUTRAL_ANIMAL_BEAR2 = 418;
    public static final int UNIT_NEUTRAL_ANIMAL_BEAR3 = 419;
    public static final int UNIT_NEUTRAL_ANIMAL_COW = 420;
    public static final int UNIT_NEUTRAL_ANIMAL_HEN = 421;
    public static final int UNIT_NEUTRAL_ANIMAL_PIG = 422;
    public static final int UNIT_NEUTRAL_ANIMAL_PIGGY = 423;
    public static final int UNIT_NEUTRAL_ANIMAL_SHEEP = 424;
    public static final int UNIT_NEUTRAL_ANIMAL_SHEEP2 = 425;
    public static final int UNIT_NEUTRAL_ANIMAL_WOLF = 437;
    public static final int UNIT_NEUTRAL_ANIMAL_HORSE = 438;
    public static final int UNIT_NEUTRAL_ANIMAL_HORSE_SADD_BROWN = 457;
    public static final int UNIT_NEUTRAL_ANIMAL_HORSE_WHITE = 456;
    public static final int UNIT_NEUTRAL_ANIMAL_HORSE_SPOTTY = 458;
    public static final int UNIT_NEUTRAL_ANIMAL_SNAKE_BROWN = 440;
    public static final int UNIT_NEUTRAL_ANIMAL_SNAKE_GREEN = 439;
    public static final int UNIT_NEUTRAL_ANIMAL_CROC = 436;
    public static final int UNIT_NEUTRAL_HOUSE1 = 414;
    public static final int UNIT_NEUTRAL_HOUSE2 = 415;
    public static final int UNIT_NEUTRAL_HOUSE3 = 416;
    public static final int UNIT_NEUTRAL_HOUSE4 = 417;
    public static final int UNIT_NEUTRAL_HOUSE5 = 462;
    public static final int UNIT_NEUTRAL_HOUSE6 = 463;
    public static final int UNIT_NEUTRAL_HOUSE7 = 464;
    public static final int UNIT_NEUTRAL_HOUSE_SNOW1 = 441;
    public static final int UNIT_NEUTRAL_HOUSE_SNOW2 = 442;
    public static final int UNIT_NEUTRAL_BABY = 426;
    public static final int UNIT_NEUTRAL_OLD_LADY = 460;
    public static final int UNIT_NEUTRAL_GIRL = 433;
    public static final int UNIT_NEUTRAL_GIRL2 = 434;
    public static final int UNIT_NEUTRAL_MAN = 435;
    public static final int UNIT_NEUTRAL_MAN2 = 453;
    public static final int UNIT_NEUTRAL_MAN3 = 454;
    public static final int UNIT_NEUTRAL_MAN4 = 455;
    public static final int UNIT_NEUTRAL_KID = 427;
    public static final int UNIT_NEUTRAL_KID2 = 432;
    public static final int UNIT_NEUTRAL_KID_GIRL = 459;
    public static final int UNIT_OBJ_CHEST = 428;
    public static final int UNIT_OBJ_CHEST_BIG = 430;
    public static final int UNIT_OBJ_CHEST2 = 429;
    public static final int UNIT_OBJ_CHEST_BIG2 = 431;

    public static final int UNIT_BLD_NEUTRAL_PADDY = 465;
    public static final int UNIT_BLD_NEUTRAL_RESTAURANT = 466;
    public static final int UNIT_BLD_NEUTRAL_SHOP = 467;
    public static final int UNIT_BLD_NEUTRAL_TAVERN = 468;
    public static final int UNIT_BLD_NEUTRAL_TEMPLE = 469;
    public static final int UNIT_BLD_NEUTRAL_WAREHOUSE = 470;

    public static final int UNIT_ALASTAR000 = 300;
    public static final int UNIT_ALASTAR001 = 301;
    public static final int UNIT_ALASTAR002 = 302;
    public static final int UNIT_ALASTAR011 = 303;
    public static final int UNIT_ALASTAR012 = 304;
    public static final int UNIT_ALASTAR022 = 305;
    public static final int UNIT_ALASTAR111 = 306;
    public static final int UNIT_ALASTAR112 = 307;
    public static final int UNIT_ALASTAR212 = 308;
    public static final int UNIT_ALASTAR_EPIC = 309;

    public static final int UNIT_TRAINEE_EPIC = 310;

    /**
     * Build-order lists returned as-is by the three getters below; all start empty. They are
     * declared above allUnitTypes because static fields initialise in textual order and the
     * merging static block runs after allUnitTypes. Declared later, these arrays would still be
     * null when merged.
     */
    private static int[] buildOrderUnits = new int[0];;
    private static int[] buildOrderTechs = new int[0];;
    private static int[] buildOrderNotListeds = new int[0];;


    /**
     * Upper limit on a unit's value, returned unchanged by getMaxUnitValue.
     */
    public static final float MAXIMAL_UNIT_VALUE = 60;

    /**
     * Maps the type keywords found in TMX map properties to unit IDs. HashMap lookups on String
     * are exact and case-sensitive, so "Archer" finds nothing. The map is public, static and
     * mutable, and getArrTMXPropertyUnitTypeRelation returns this same instance.
     */
    public static HashMap<String, Integer> arrTMXPropertyUnitTypeRelation = new HashMap<String, Integer>();

    static {
        // Each keyword is added once; a second put with the same key would silently replace the
        // first ID. Several keywords differ from the constant names, e.g. "watchtower" gives
        // UNIT_OUTPOST (36) and "trebu" gives UNIT_TREBUCHET (49). This table is the reference for
        // what a map file must say.
        arrTMXPropertyUnitTypeRelation.put("archer", UNIT_ARCHER);
        arrTMXPropertyUnitTypeRelation.put("catapult", UNIT_CATAPULT);
        arrTMXPropertyUnitTypeRelation.put("knight", UNIT_KNIGHT);
        arrTMXPropertyUnitTypeRelation.put("swordsman", UNIT_SWORDMAN);
        arrTMXPropertyUnitTypeRelation.put("wall", UNIT_WALL);
        arrTMXPropertyUnitTypeRelation.put("tower", UNIT_TOWER);
        arrTMXPropertyUnitTypeRelation.put("tc", UNIT_TC);
        arrTMXPropertyUnitTypeRelation.put("bird", UNIT_BIRD);
        arrTMXPropertyUnitTypeRelation.put("priest", UNIT_PRIEST);
        arrTMXPropertyUnitTypeRelation.put("bridge", UNIT_BRIDGE);
        arrTMXPropertyUnitTypeRelation.put("fireship", UNIT_FIRESHIP);
        arrTMXPropertyUnitTypeRelation.put("warship", UNIT_WARSHIP);
        arrTMXPropertyUnitTypeRelation.put("ornithopter", UNIT_ORNITHOPTER);
        arrTMXPropertyUnitTypeRelation.put("scout", UNIT_SCOUT);
        arrTMXPropertyUnitTypeRelation.put("transport", UNIT_TRANSPORTSHIP);
        arrTMXPropertyUnitTypeRelation.put("wagon", UNIT_WAGON);
        arrTMXPropertyUnitTypeRelation.put("worker", UNIT_WORKER);
        arrTMXPropertyUnitTypeRelation.put("rocks", UNIT_ROCKS);


        arrTMXPropertyUnitTypeRelation.put("trojanhorse", UNIT_TROJAN_HORSE);
        arrTMXPropertyUnitTypeRelation.put("jeanne", UNIT_JEANNE_D_ARC);
        arrTMXPropertyUnitTypeRelation.put("hoplite", UNIT_HOPLITE);
        arrTMXPropertyUnitTypeRelation.put("viking", UNIT_VIKING);
        arrTMXPropertyUnitTypeRelation.put("williamwallas", UNIT_WILLIAM_WALLACE);
        arrTMXPropertyUnitTypeRelation.put("horsearcher", UNIT_HORSE_ARCHER);
        arrTMXPropertyUnitTypeRelation.put("fortress", UNIT_FORTRESS);

        arrTMXPropertyUnitTypeRelation.put("assassin", UNIT_ASSASSIN);
        arrTMXPropertyUnitTypeRelation.put("pike", UNIT_PIKEMAN);
        arrTMXPropertyUnitTypeRelation.put("skirmisher", UNIT_SKIRMISHER);
        arrTMXPropertyUnitTypeRelation.put("barracks", UNIT_BUILDING_BARRACKS);
        arrTMXPropertyUnitTypeRelation.put("church", UNIT_BUILDING_CHURCH);

        arrTMXPropertyUnitTypeRelation.put("longbow", UNIT_LONGBOWMAN);
        arrTMXPropertyUnitTypeRelation.put("missionary", UNIT_MISSIONARY);
        arrTMXPropertyUnitTypeRelation.put("ram", UNIT_BATTERING_RAM);
        arrTMXPropertyUnitTypeRelation.put("elephant", UNIT_WAR_ELEPHANT);
        arrTMXPropertyUnitTypeRelation.put("bld_siege", UNIT_BUILDING_SIEGE);
        arrTMXPropertyUnitTypeRelation.put("bld_archery", UNIT_BUILDING_ARCHERY);
        arrTMXPropertyUnitTypeRelation.put("sbridge", UNIT_BRIDGE_STONE);
        arrTMXPropertyUnitTypeRelation.put("gtransport", UNIT_GREAT_TRANSPORT);
        arrTMXPropertyUnitTypeRelation.put("bld_stable", UNIT_BUILDING_STABLE);

        arrTMXPropertyUnitTypeRelation.put("lord", UNIT_LORD);
        arrTMXPropertyUnitTypeRelation.put("bld_dock", UNIT_BUILDING_DOCK);
        arrTMXPropertyUnitTypeRelation.put("catapultship", UNIT_CATAPULT_SHIP);
        arrTMXPropertyUnitTypeRelation.put("lord_huntress", UNIT_LORD_HUNTRESS);
        arrTMXPropertyUnitTypeRelation.put("trebu", UNIT_TREBUCHET);
        arrTMXPropertyUnitTypeRelation.put("lord_paladin", UNIT_LORD_PALADIN);
        arrTMXPropertyUnitTypeRelation.put("tower_gatling", UNIT_TOWER_GATLING);
        arrTMXPropertyUnitTypeRelation.put("tower_flame", UNIT_TOWER_FLAME);
        arrTMXPropertyUnitTypeRelation.put("tower_barrage", UNIT_TOWER_BARRAGE);
        arrTMXPropertyUnitTypeRelation.put("hero_knight", UNIT_KNIGHT_HERO);


        arrTMXPropertyUnitTypeRelation.put("neuwall", UNIT_NEUTRAL_WALL);
        arrTMXPropertyUnitTypeRelation.put("axethrower", UNIT_AXE_THROWER);
        arrTMXPropertyUnitTypeRelation.put("mega_castle", UNIT_MEGA_BUILDING_CASTLE);
        arrTMXPropertyUnitTypeRelation.put("crossbow", UNIT_CROSSBOWMAN);
        arrTMXPropertyUnitTypeRelation.put("hknight", UNIT_HEAVY_KNIGHT);
        arrTMXPropertyUnitTypeRelation.put("broadsword", UNIT_BROAD_SWORDMAN);

        arrTMXPropertyUnitTypeRelation.put("watchtower", UNIT_OUTPOST);
        arrTMXPropertyUnitTypeRelation.put("halberd", UNIT_HALBERDIER);



        arrTMXPropertyUnitTypeRelation.put("elephant_archer", UNIT_ELEPHANT_ARCHER);
        arrTMXPropertyUnitTypeRelation.put("master_skirmi", UNIT_ELITE_SKIRMISHER);
        arrTMXPropertyUnitTypeRelation.put("poison_archer", UNIT_ARCHER_POISON);
        arrTMXPropertyUnitTypeRelation.put("lord_champion", UNIT_LORD_CHAMPION);



        arrTMXPropertyUnitTypeRelation.put("ballista", UNIT_BALLISTA);


        arrTMXPropertyUnitTypeRelation.put("chariotarcher", UNIT_CHARIOT_ARCHER);


        arrTMXPropertyUnitTypeRelation.put("shielder", UNIT_SHIELDER);
    }

    /**
     * Writes the static field, so the latest call on any instance replaces the Context for all
     * instances.
     */
    @Override
    public void setContext(Context ctx) {
        this.context = ctx;
    }
    /**
     * Sets the shared Context only while none is held, so a value already stored by setContext is
     * kept.
     */
    @Override
    public void setContextIfNull(Context icon) {
        if(this.context == null) this.context = icon;
    }
    /**
     * Static, so a single Context is shared by every Units instance. Java serialization skips
     * static fields, so transient changes nothing here.
     */
    public static transient Context context;

    /**
     * Turns an ID into its constant name for a subset of units and techs, all in one switch. This
     * compiles only because unit IDs (below 1000) and tech IDs (1000 to 3999) never share a value.
     * No effect IDs have a case.
     */
    @Override
    public String getTypeText(int unitType) {
        switch(unitType)
        {
            case UNIT_ROCKS : return "UNIT_ROCKS";
            case UNIT_SLINGER : return "UNIT_SLINGER";
            case UNIT_LIGHT_CAVALRY : return "UNIT_LIGHT_CAVALRY";

            case UNIT_SHIELDER : return "UNIT_SHIELDER";
            case UNIT_BALLISTA: return "UNIT_BALLISTA";
            case UNIT_ARCHER: return "UNIT_ARCHER";
            case UNIT_BIRD: return "UNIT_BIRD";
            case UNIT_CATAPULT: return "UNIT_CATAPULT";
            case UNIT_KNIGHT: return "UNIT_KNIGHT";
            case UNIT_PRIEST: return "UNIT_PRIEST";
            case UNIT_SCOUT: return "UNIT_SCOUT";
            case UNIT_SWORDMAN: return "UNIT_SWORDMAN";
            case UNIT_TC: return "UNIT_TC";
            case UNIT_TOWER: return "UNIT_TOWER";
            case UNIT_TRANSPORTSHIP: return "UNIT_TRANSPORTSHIP";
            case UNIT_WAGON: return "UNIT_WAGON";
            case UNIT_WALL: return "UNIT_WALL";

            case UNIT_WARSHIP: return "UNIT_WARSHIP";
            case UNIT_WORKER: return "UNIT_WORKER";

            case UNIT_BRIDGE: return "UNIT_BRIDGE";
            case UNIT_FIRESHIP: return "UNIT_FIRESHIP";
            case UNIT_ORNITHOPTER: return "UNIT_ORNITHOPTER";
            case UNIT_TROJAN_HORSE: return "UNIT_TROJAN_HORSE";
            case UNIT_JEANNE_D_ARC: return "UNIT_JEANNE_D_ARC";
            case UNIT_HOPLITE: return "UNIT_HOPLITE";
            case UNIT_VIKING: return "UNIT_VIKING";
            case UNIT_WILLIAM_WALLACE: return "UNIT_WILLIAM_WALLACE";
            case UNIT_LONGBOWMAN: return "UNIT_LONGBOWMAN";
            case UNIT_HORSE_ARCHER: return "UNIT_HORSE_ARCHER";
            case UNIT_SW_SPACESHIP: return "UNIT_SW_SPACESHIP";
            case UNIT_CATAPULT_SHIP: return "UNIT_CATAPULT_SHIP";
            case UNIT_BUILDING_ARCHERY: return "UNIT_BUILDING_ARCHERY";



            case UNIT_SKIRMISHER: return "UNIT_SKIRMISHER";
            case UNIT_MISSIONARY: return "UNIT_MISSIONARY";
            case UNIT_BUILDING_SIEGE: return "UNIT_BUILDING_SIEGE";

            case UNIT_MONEYMAN: return "UNIT_MONEYMAN";
            case UNIT_BUILDING_BARRACKS: return "UNIT_BUILDING_BARRACKS";
            case UNIT_ASSASSIN: return "UNIT_ASSASSIN";
            case UNIT_OUTPOST: return "UNIT_OUTPOST";

            case UNIT_PIKEMAN: return "UNIT_PIKEMAN";
            case UNIT_WAR_ELEPHANT: return "UNIT_WAR_ELEPHANT";
            case UNIT_BATTERING_RAM: return "UNIT_BATTERING_RAM";
            case UNIT_BUILDING_STABLE: return "UNIT_BUILDING_STABLE";
            case UNIT_BUILDING_CHURCH: return "UNIT_BUILDING_CHURCH";
            case UNIT_BUILDING_DOCK: return "UNIT_BUILDING_DOCK";
            case UNIT_BUILDING_ADVANCEMENTS: return "UNIT_BUILDING_ADVANCEMENTS";


            case UNIT_BUILDING_BLACKSMITH: return "UNIT_BUILDING_BLACKSMITH";
            case UNIT_GREAT_TRANSPORT: return "UNIT_GREAT_TRANSPORT";
            case UNIT_BRIDGE_STONE: return "UNIT_BRIDGE_STONE";
            case UNIT_TREBUCHET: return "UNIT_TREBUCHET";
            case UNIT_LORD: return "UNIT_LORD";
            case UNIT_LORD_HUNTRESS: return "UNIT_LORD_HUNTRESS";
            case UNIT_LORD_PALADIN: return "UNIT_LORD_PALADIN";
            case UNIT_ELEPHANT_ARCHER: return "UNIT_ELEPHANT_ARCHER";
            case UNIT_TOWER_GATLING: return "UNIT_TOWER_GATLING";
            case UNIT_TOWER_BARRAGE: return "UNIT_TOWER_BARRAGE";
            case UNIT_TOWER_FLAME: return "UNIT_TOWER_FLAME";
            case UNIT_KNIGHT_HERO: return "UNIT_KNIGHT_HERO";
            case UNIT_ARCHER_POISON: return "UNIT_ARCHER_POISON";
            case UNIT_AXE_THROWER: return "UNIT_AXE_THROWER";
            case UNIT_MEGA_BUILDING_CASTLE: return "UNIT_MEGA_BUILDING_CASTLE";
            case UNIT_NEUTRAL_WALL: return "UNIT_NEUTRAL_WALL";


            case UNIT_CHARIOT_ARCHER : return "UNIT_CHARIOT_ARCHER";
            case UNIT_CROSSBOWMAN: return "UNIT_CROSSBOWMAN";
                
            case UNIT_ELITE_SKIRMISHER: return "UNIT_ELITE_SKIRMISHER";
                



            case UNIT_BROAD_SWORDMAN : return "UNIT_BROAD_SWORDMAN";
            case UNIT_HEAVY_KNIGHT : return "UNIT_HEAVY_KNIGHT";
            case UNIT_HALBERDIER : return "UNIT_HALBERDIER";

            case TECH_TOWN_PATROL  : return "TECH_TOWN_PATROL";
            case TECH_MASONRY  : return "TECH_MASONRY";
            case TECH_AMBIDEXTRIA  : return "TECH_AMBIDEXTRIA";
            case TECH_AREA_DAMAGE  : return "TECH_AREA_DAMAGE";
            case TECH_PERSUASION  : return "TECH_PERSUASION";
            case TECH_STEAL  : return "TECH_STEAL";


            case TECH_UPGRADE_UNIT_CROSSBOWMAN  : return "TECH_UPGRADE_UNIT_CROSSBOWMAN";
            case TECH_UPGRADE_UNIT_ELITE_SKIRMISHER  : return "TECH_UPGRADE_UNIT_ELITE_SKIRMISHER";
            case TECH_UPGRADE_UNIT_HALBERDIER  : return "TECH_UPGRADE_UNIT_HALBERDIER";

            case TECH_UPGRADE_UNIT_HEAVY_KNIGHT  : return "TECH_UPGRADE_UNIT_HEAVY_KNIGHT";



            case TECH_BALLISTICS  : return "TECH_BALLISTICS";
            case TECH_FLIGHT  : return "TECH_FLIGHT";





            case TECH_WRITING  : return "TECH_WRITING";
            case TECH_LOYALTY  : return "TECH_LOYALTY";
        }
        // Any ID without a case falls through to a marker carrying the raw number, e.g. 10000
        // gives "TYPE? :10000".
        return"TYPE? :"+unitType;
    }

    /**
     * Returns the shared static map itself, so a caller's put or remove changes the lookup for
     * every user.
     */
    @Override
    public HashMap<String, Integer> getArrTMXPropertyUnitTypeRelation() {
        return arrTMXPropertyUnitTypeRelation;
    }

    /**
     * Returns the array itself, not a copy; the other two build-order getters do the same. All
     * three arrays are zero-length as declared.
     */
    @Override
    public int[] getBuildOrderUnits() {
        return buildOrderUnits;

    }

    @Override
    public int[] getBuildOrderTechs() {
        return buildOrderTechs;
    }

    @Override
    public int[] getBuildOrderNotListeds() {
        return buildOrderNotListeds;

    }


    /**
     * Every listed effect or type ID, in ascending order. It starts as ten effect IDs, and the
     * static block below appends the build-order arrays. With those arrays empty, the sorted
     * result is 10000, 10002, 10003, and so on through 10010.
     */
    private static int[] allUnitTypes = new int[]{EFFECT_POISONED_ARROWS,
        EFFECT_HIGH_MORALE,
        EFFECT_LEGION,
        EFFECT_FERVOR,
        EFFECT_KILL,
        EFFECT_MINUS_65_HP,
        EFFECT_MINUS_6_HP,
        EFFECT_CAMEL_FEAR,
        EFFECT_LIFELINK,
        EFFECT_DRUM_BEAT
    };

    static{
        // The three arrays are merged one at a time through ZTSPacket.arrayMergeSafe, and each
        // call's result replaces allUnitTypes.
        allUnitTypes = ZTSPacket.arrayMergeSafe(allUnitTypes, buildOrderUnits);
        allUnitTypes = ZTSPacket.arrayMergeSafe(allUnitTypes, buildOrderTechs);
        allUnitTypes = ZTSPacket.arrayMergeSafe(allUnitTypes, buildOrderNotListeds);
        
        // Sorted in place after merging, so callers see ascending order whatever order the effect
        // list and build orders were written in. This also lets Arrays.binarySearch be used on it.
        Arrays.sort(allUnitTypes);
    }
    /**
     * Returns the sorted array itself, so writing into it from outside changes it for every
     * caller.
     */
    @Override
    public int[] getAllUnitTypes() {
        return allUnitTypes;
    }


    /**
     * Prepares one unit in a fixed order: the per-unit finalizeArrays hook runs first, then the
     * Unit's own initFinalize. Whatever the hook places in the unit's arrays is therefore in place
     * before initFinalize runs.
     */
    @Override
    public void initUnitProperties(Unit unit)
    {
        ZTSApplication.getContext();
        finalizeArrays(unit);
        unit.initFinalize();
    }
    
    /**
     * Sets the types a unit has a bonus against, plus one bonus value per entry. Every entry first
     * gets defV, then each Ub overrides the entry for its type. For example, haveBonusAgainst =
     * {39, 11}, defV 1f and new Ub(39, 2f) leave the values {2f, 1f}.
     */
    public static void bonus(Unit unit, int[] haveBonusAgainst, float defV, Ub... bonusParams)
    {
        // The unit keeps the passed array by reference, so a shared group such as U_BURNABLE
        // becomes the same object in every unit given it. The values go into a new array of
        // matching length, index for index.
        unit.haveBonusAgainst = haveBonusAgainst;
        unit.haveBonusValueAgainst = new float[unit.haveBonusAgainst.length];
        Arrays.fill(unit.haveBonusValueAgainst, defV);
        
        // With no Ub arguments the method stops here and every entry keeps defV. A call with no Ub
        // arguments passes an empty array through varargs; null arrives only when passed
        // explicitly.
        if(bonusParams == null || bonusParams.length == 0)
            return;
        for(int i = 0; i<bonusParams.length; i++)
        {
            Ub bonusParam = bonusParams[i];
            // Each Ub must name a type present in haveBonusAgainst. When arrayFind reports -1 the
            // setup throws, so a wrong ID in unit setup fails at once instead of being ignored. If
            // two Ub name the same type, the later one wins.
            int index = ZTSPacket.arrayFind(unit.haveBonusAgainst, bonusParam.unitType);
            if(index != -1)
            unit.haveBonusValueAgainst[index] = bonusParam.bonusValue;
            else
                throw new RuntimeException("Unit bonus setup error: NOTFOUND: unit type:"+unit.type+" bonustype:"+bonusParam.unitType);
        }
    }
    
    /**
     * Works like bonus, but each Gb carries a whole group of types that share one value. Groups
     * apply in argument order, so a type in two groups ends with the later group's value. Example:
     * default 1f with new Gb(U_GROUND_TRANSPORTS, 3f) sets the UNIT_WAGON entry to 3f and leaves
     * the rest at 1f.
     */
    public static void bonusG(Unit unit, int[] haveBonusAgainst, float defaultBonusValue, Gb... bonusParams)
    {
        unit.haveBonusAgainst = haveBonusAgainst;
        unit.haveBonusValueAgainst = new float[unit.haveBonusAgainst.length];
        Arrays.fill(unit.haveBonusValueAgainst, defaultBonusValue);
        
        if(bonusParams == null || bonusParams.length == 0)
            return;
        for(int i = 0; i<bonusParams.length; i++)
        {
            Gb bonusParam = bonusParams[i];
            // Every member of the group must be in haveBonusAgainst. A missing member throws,
            // naming the unit's type and the missing ID; entries for earlier members of the same
            // call have already been written by then.
            for(int ut : bonusParam.unitGroup)
            {
                int index = ZTSPacket.arrayFind(unit.haveBonusAgainst, ut);
                if(index != -1)
                    unit.haveBonusValueAgainst[index] = bonusParam.bonusValue;
                else
                    throw new RuntimeException("Unit bonus setup error: NOTFOUND: unit type:"+unit.type+" bonustype:"+ut);
            }
        }
    }

    /**
     * Concatenates groups in argument order into a new array, keeping duplicates and skipping null
     * groups. For example, am(ar(1, 2), null, ar(3)) gives {1, 2, 3}, and am() gives a zero-length
     * array.
     */
    public static int[] am(int[]... unitGroups)
    {
        // The first pass only sums lengths, so the result can be allocated once at its final size.
        // Both passes skip null groups the same way, which keeps the number of copied IDs equal to
        // size.
        int size = 0;
        for(int[] ug:unitGroups)
        {
            if(ug != null)
            size += ug.length;
        }
        
        int[] rv = new int[size];
        int appendIndex = 0;
        for(int[] ug:unitGroups)
        {
            if(ug == null) continue;
            for(int i=0;i<ug.length;i++)
            {
                rv[appendIndex] = ug[i];
                appendIndex++;
            }
        }
        return rv;
    }

    /**
     * Appends single IDs to an existing group. a(U_GROUND_ONLY_INFANTRY_TRANSPORTS,
     * U_GROUND_TRANSPORTS) also works, because an int[] passed in the varargs position is taken as
     * the whole element list.
     */
    public static int[] a(int[] array1, int... elementUnitTypes)
    {
        return am(array1, elementUnitTypes);
    }



    /**
     * Pairs a group of unit types with one bonus value for bonusG; the group array is held by
     * reference.
     */
    static class Gb
    {
        /**
         * For e.g: new Gb(U_MOUNTED_OTHERS, 2f),
         */
        int[] unitGroup;
        float bonusValue;
        public Gb(int[] unitGroup, float bonusValue) {
            super();
            this.unitGroup = unitGroup;
            this.bonusValue = bonusValue;
        }    
    }
    
    /**
     * Pairs one unit type with one bonus value for bonus.
     */
    static class Ub
    {
        /**
         * For e.g: new Ub(UNIT_BATTERING_RAM, 2f),
         */
        int unitType;
        float bonusValue;
        public Ub(int unitType, float bonusValue) {
            super();
            this.unitType = unitType;
            this.bonusValue = bonusValue;
        }
        
        
    }
    

    /**
     * Public unit groups fed to bonus and bonusG. Static fields initialise top to bottom, so a
     * combined group must come after every group it is built from. A part that is still null at
     * that moment is dropped by am without any error.
     */
    public static int[] U_GROUND_ONLY_INFANTRY_TRANSPORTS =ar(UNIT_BATTERING_RAM);
    public static int[] U_GROUND_TRANSPORTS =ar(UNIT_WAGON);




    /**
     * Holds {39, 11}: the ram followed by the wagon.
     */
    public static int[] UDEEP_GROUND_TRANSPORTS = a(U_GROUND_ONLY_INFANTRY_TRANSPORTS, U_GROUND_TRANSPORTS);
 


    public static int[] U_WORKERS = ar(UNIT_WORKER);
    public static int[] U_WORKERS_AND_TDS = ar(UNIT_WORKER, UNIT_TDS_WORKER);

    public static int[] U_CHEAP_ARCHERS = ar(UNIT_ARCHER, UNIT_CROSSBOWMAN, UNIT_ARCHER_POISON, UNIT_LONGBOWMAN, UNIT_SLINGER);
    public static int[] U_FOOT_ARCHERS = ar(UNIT_LORD_HUNTRESS, UNIT_FIRE_ARCHER, UNIT_MUSLIM_ARCHER, UNIT_CRUSADER_ARCHER, UNIT_TANEGASHIMA_ASHIGARU, UNIT_ROMAN_ARCHER);

    public static int[] U_ARCHERS = ar(UNIT_HORSE_ARCHER, UNIT_HEAVY_HORSE_ARCHER, UNIT_ELEPHANT_ARCHER, UNIT_CHARIOT_ARCHER, UNIT_MONGOL);

    /**
     * Cheap archers (5), then the U_ARCHERS group (5), then foot archers (6), in that order: 16
     * IDs in all.
     */
    public static int[] UDEEP_ARCHERS = am(U_CHEAP_ARCHERS, U_ARCHERS, U_FOOT_ARCHERS);

    public static int[] U_MELEE= ar(UNIT_SHIELDER, UNIT_DEFENDER, UNIT_BANNER, UNIT_TEMPLAR_UPGRADE, UNIT_HOPLITE, UNIT_MUSLIM_WARRIOR, UNIT_CRUSADER, UNIT_VETERAN_CRUSADER, UNIT_YARI_ASHIGARU, UNIT_ROMAN_LEGION,  UNIT_MACE, UNIT_TEUTON, UNIT_TRAINEE000, UNIT_TRAINEE001, UNIT_TRAINEE002, UNIT_TRAINEE011, UNIT_TRAINEE012, UNIT_TRAINEE021, UNIT_TRAINEE022, UNIT_TRAINEE111, UNIT_TRAINEE112, UNIT_TRAINEE121, UNIT_TRAINEE122, UNIT_TRAINEE211, UNIT_TRAINEE212, UNIT_TRAINEE221, UNIT_TRAINEE222);
    public static int[] U_ROMAN_ARMY= ar(UNIT_ROMAN_LEGION, UNIT_ROMAN_ARCHER);
    public static int[] U_CHEAP_MELEE= ar(UNIT_SWORDMAN, UNIT_BROAD_SWORDMAN, UNIT_MAN_AT_ARMS, UNIT_FLAIL, UNIT_HATAMOTO, UNIT_AXE_THROWER, UNIT_CELT);

    /**
     * Cheap melee first, then the rest: 7 + 27 = 34 IDs.
     */
    public static int[] UDEEP_MELEE = am(U_CHEAP_MELEE, U_MELEE);


    public static int[] U_SHIP_ATTACK= ar(UNIT_WARSHIP, UNIT_ADV_WARSHIP);


    public static int[] U_SHIP_SIEGE_RANGE= ar(UNIT_CANNON_SHIP, UNIT_CATAPULT_SHIP, UNIT_BRITISH_FIREWORKSHIP);
    public static int[] U_ANTI_SHIP_SHIP= ar(UNIT_FIRESHIP, UNIT_DEMOLITION_SHIP, UNIT_DEMOLITION_SHIP_E);
    
    public static int[] U_ANTI_SHIP_GROUND= ar(UNIT_CATAPULT, UNIT_HEAVY_CATAPULT, UNIT_FIRE_ARCHER);
    public static int[] U_ANTI_BUILDING_INFANTRY = ar(UNIT_SWORDMAN, UNIT_BROAD_SWORDMAN, UNIT_AXE_THROWER, UNIT_HATAMOTO, UNIT_SHIELDER, UNIT_ROMAN_LEGION, UNIT_FIRE_ARCHER);

    public static int[] U_ANTI_BUILDING_MACHINE = ar(UNIT_TREBUCHET, UNIT_CATAPULT, UNIT_CANNONEER, UNIT_HEAVY_CATAPULT, UNIT_BATTERING_RAM);


    public static int[] U_SHIP_TRANSPORT = ar(UNIT_TRANSPORTSHIP, UNIT_GREAT_TRANSPORT);

    /**
     * Attack, siege-range, anti-ship and transport ships: 2 + 3 + 3 + 2 = 10 IDs.
     */
    public static int[] U_SHIPS = am(U_SHIP_ATTACK, U_SHIP_SIEGE_RANGE, U_ANTI_SHIP_SHIP, U_SHIP_TRANSPORT);



    public static int[] U_MOUNTED_KNIGTS = ar(UNIT_KNIGHT, UNIT_HEAVY_KNIGHT, UNIT_CENTURION, UNIT_ST_STEPHEN, UNIT_AXE_KNIGHT, UNIT_DISBAND_KNIGHT, UNIT_ROMAN_AUX_KNIGHT);
    public static int[] U_MOUNTED_BIG_HP = ar(UNIT_WAR_ELEPHANT, UNIT_HEAVY_WAR_ELEPHANT, UNIT_ELEPHANT_ARCHER, UNIT_BOSS1);

    public static int[] U_MOUNTED_OTHERS= ar(UNIT_LIGHT_CAVALRY, UNIT_LIGHT_CAVALRY_ELITE, UNIT_HUN_HUSSAR, UNIT_HUSSAR, UNIT_LANCER, UNIT_HEAVY_LANCER, UNIT_MISSIONARY, UNIT_CHARIOT_ARCHER, UNIT_HORSE_ARCHER, UNIT_HEAVY_HORSE_ARCHER, UNIT_JEANNE_D_ARC, UNIT_MUSLIM_RIDER, UNIT_CRUSADER_HORSEMAN, UNIT_VETERAN_CRUSADER_HORSEMAN, UNIT_CRUSADER_LORD, UNIT_TEMPLAR_KNIGHT, UNIT_MAMELUK, UNIT_MONGOL);

    /**
     * Knights (7), large-HP mounts (4) and other riders (18): 29 IDs. Some riders, such as
     * UNIT_HORSE_ARCHER and UNIT_MONGOL, are also in U_ARCHERS, so joining both groups with am
     * keeps those IDs twice.
     */
    public static int[] U_MOUNTED= am(U_MOUNTED_KNIGTS, U_MOUNTED_BIG_HP, U_MOUNTED_OTHERS);

    public static int[] U_ANTI_ARCHER_FOOT = ar(UNIT_SKIRMISHER, UNIT_ELITE_SKIRMISHER);

    public static int[] U_ANTI_MOUNTED = ar(UNIT_HALBERDIER, UNIT_PIKEMAN, UNIT_MUSLIM_PIKER, UNIT_YARI_ASHIGARU);



    public static int[] U_ANTI_INFANTRY = ar(UNIT_LIGHT_CAVALRY, UNIT_LIGHT_CAVALRY_ELITE, UNIT_HUN_HUSSAR, UNIT_KNIGHT, UNIT_HEAVY_KNIGHT, UNIT_CENTURION, UNIT_ARCHER, UNIT_CROSSBOWMAN, UNIT_LONGBOWMAN, UNIT_ARCHER_POISON, UNIT_HORSE_ARCHER, UNIT_WAR_ELEPHANT, UNIT_ELEPHANT_ARCHER, UNIT_TEMPLAR_KNIGHT, UNIT_CRUSADER_HORSEMAN, UNIT_VETERAN_CRUSADER_HORSEMAN, UNIT_ST_STEPHEN);

    public static int[] U_BUILDING_SIZED_UNITS = ar(UNIT_TREBUCHET);


    public static int[] U_MEGA_BUILDINGS = ar(UNIT_MEGA_BUILDING_CASTLE);
    public static int[] U_FORTIFIED_BUILDINGS = ar(UNIT_WALL, UNIT_GATE, UNIT_TOWER, UNIT_FORTRESS, UNIT_BUILDING_FORT, UNIT_BUILDING_CANNON_TOWER, UNIT_TDS_TOWER1, UNIT_TDS_TOWER2, UNIT_TDS_TOWER3, UNIT_TDS_TOWER4, UNIT_TDS_TOWER5, UNIT_TDS_TOWER6, UNIT_TDS_TOWER7, UNIT_TDS_TOWER8);



    public static int[] U_OTHER_BUILDINGS = ar(UNIT_BUILDING_ARCHERY, UNIT_BUILDING_BARRACKS, UNIT_BUILDING_SIEGE, UNIT_BUILDING_CHURCH, UNIT_BUILDING_CHURCH_CATHEDRAL, UNIT_BUILDING_STABLE, UNIT_BUILDING_DOCK, UNIT_BUILDING_BLACKSMITH, UNIT_BUILDING_ADVANCEMENTS, UNIT_OUTPOST, UNIT_PALISADE);
    /**
     * Other buildings (11), the mega castle (1) and fortified buildings (14): 26 IDs.
     */
    public static int[] U_BUILDINGS = am(U_OTHER_BUILDINGS, U_MEGA_BUILDINGS, U_FORTIFIED_BUILDINGS);

    public static int[] U_OTHER_BURNABLE = ar(UNIT_ORNITHOPTER, UNIT_CATAPULT, UNIT_HEAVY_CATAPULT, UNIT_TREBUCHET, UNIT_BALLISTA);
    /**
     * Buildings (26), ships (10), ground transports (2) and other burnable types (5): 43 IDs, with
     * no ID repeated across the parts.
     */
    public static int[] U_BURNABLE = am(U_BUILDINGS, U_SHIPS, UDEEP_GROUND_TRANSPORTS, U_OTHER_BURNABLE);




    /**
     * ar() with no arguments gives a zero-length array, so this group matches nothing.
     */
    public static int[] M_BURNING = ar();
    /**
     * These groups hold effect IDs rather than unit IDs, built the same way.
     */
    public static int[] M_ALL = ar(EFFECT_MINUS_65_HP, EFFECT_MINUS_6_HP, EFFECT_KILL);
    public static int[] M_EFFECT_HIGH_MORALE = ar(EFFECT_HIGH_MORALE);
    public static int[] M_EFFECT_ROMAN_ARMY = ar(EFFECT_LEGION);

    

    /**
     * -1 stands for no type; every unit, tech and effect ID declared here is positive, so it
     * cannot collide with one.
     */
    @Override
    public int getNoUnitTypeID() {
        return -1;
    }

    /**
     * Checks a bare ID, while hasTechSeeAllyLOS checks ownership on a Player; both depend on
     * TECH_WRITING alone.
     */
    @Override
    public boolean isTechSeeAllyLOS(int id) {
        return id == TECH_WRITING;
    }

    @Override
    public boolean hasTechSeeAllyLOS(Player player) {
        return player.hasTech(TECH_WRITING);
    }

    /**
     * This ownership check and the loyalty and anti-stealing checks that follow are each one
     * Player.hasTech call on a fixed tech ID.
     */
    @Override
    public boolean hasTechStealing(Player player){
        return player.hasTech(TECH_STEAL);
    }
    @Override
    public boolean hasTechStealingDefense(Player player) {
        return player.hasTech(TECH_ANTI_STEALING);
    }

    @Override
    public boolean hasTechLoyalty(Player player) {
        return player.hasTech(TECH_LOYALTY);
    }
    
    /**
     * Always false here, whatever the player; hasTechNatureCall below likewise.
     */
    @Override
    public boolean hasTechBoneSight(Player player) {
        return false;
    }

    @Override
    public boolean hasTechNatureCall(Player player) {
        return false;
    }
    /**
     * Collects the player's owned techs whose IDs fall between 2000 and 2999, in the order
     * player.techs iterates. For techs {1001, 2006, 3000}, the result is [2006].
     */
    @Override
    public ArrayList<Integer> hasTechPropertyChange(Player player) {
        // Stays null when player.techs is null or holds no matching ID, so callers must test for
        // null rather than for an empty list. The list is created only on the first match.
        ArrayList<Integer> rv = null;//null if none found
        if(player.techs != null)
        {
            Iterator<Integer> iter = player.techs.iterator();
            while(iter.hasNext())
            {
                Integer tech = iter.next();
                // Both bounds are inclusive: 2000 (TECH_TOWN_PATROL) and 2999 count, 3000 does
                // not.
                if(tech >= Units.TECH_PROPERTY_CHANGE_FIRST && tech <= Units.TECH_PROPERTY_CHANGE_LAST)
                {
                    if(rv == null){rv = new ArrayList<>();}
                    rv.add(tech);
                }
            }
        }
        return rv;
    }

    /**
     * Returns the varargs array itself. Each call site builds a fresh array, so two groups written
     * with ar never share storage, though bonus later shares a group with the units it is given
     * to.
     */
    public static int[] ar(int... integers) {
        return integers;
    }

    @Override
    public float getMaxUnitValue() {
        return MAXIMAL_UNIT_VALUE;
    }
    
    /**
     * Per-unit hook called by initUnitProperties and by the sample pass below. Its body is empty
     * in this class, so both callers leave units unchanged here.
     */
    public void finalizeArrays(Unit thisUnit) { }

    /**
     * Walks every stored sample by index, turns each index into its key with keyAt, fetches the
     * Unit for that key and runs the per-unit hook on it.
     */
    @Override
    public void finalizeArrays() {
        for(int i = 0; i< UnitSamples.samples.size(); i++)
        {
            int key = UnitSamples.samples.keyAt(i);
            Unit u = UnitSamples.samples.get(key);
            finalizeArrays(UnitSamples.samples.get(key));
        }
    }

    /**
     * Lower bound of the healthy share for each army role. Together with the maximum below it
     * brackets a band, e.g. ARMY 70 to 90 and CARRIER 2 to 10.
     */
    @Override
    public int getHealthyArmyRatioMinValue(Unit.EUnitArmyType ARMY_UNIT_TYPE)
    {
        switch(ARMY_UNIT_TYPE)
        {
            case ARMY: return 70;
            case MENDER: return 5;
            case HEALER: return 5;
            case CARRIER: return 2;
        }
        // Roles without a case, SIEGE included, get 0, so the SIEGE band runs from 0 to 30.
        return 0;
    }

    /**
     * Upper bound matching the minimum above; unlike the minimum, it has a case for SIEGE.
     */
    @Override
    public int getHealthyArmyRatioMaxValue(Unit.EUnitArmyType ARMY_UNIT_TYPE)
    {
        switch(ARMY_UNIT_TYPE)
        {
            case ARMY: return 90;
            case MENDER: return 10;
            case HEALER: return 10;
            case CARRIER: return 10;
            case SIEGE: return 30;
        }
        // A role with no case in either switch gets 0 from both, a band of 0 to 0.
        return 0;
    }

    
        
}
