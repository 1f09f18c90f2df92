/*
 * Assigns a fixed integer id to each purchasable unit, building, technology and power-up, and to
 * twenty shop lists, then exposes nine of the power-up ids to the strategy library through the
 * IShopItems getters. load() sets the library's page count to zero, creates four ShopItemLists and
 * only then reads the shop configuration, so the configuration is loaded into pages that already
 * exist. Nothing here reads these values back; the ids are used by callers and by the library
 * through the getters.
 */
package com.tellevan.ageofstrategy;

import com.tellevan.strategylibrary.IShopItems;
import com.tellevan.strategylibrary.ShopItems;
import com.tellevan.strategylibrary.files.LoadShopItems;

/**
 * Keeps all item ids as compile-time constants and carries no instance state, so every instance
 * returns the same values from its getters.
 */
public class ShopItemLoader implements IShopItems {
    /**
     * Ids for early units, ships and buildings. Apart from the ITEM_LIST_ group, no two item
     * constants in this class share a value, though they are not declared in numeric order.
     */
    final public static int ITEM_HOPLITE	=10		;
    final public static int ITEM_HORSE_ARCHER		=30			;
    final public static int ITEM_MAGE		=40			;	//mage
	final public static int ITEM_MISSIONARY		=44		;
	final public static int ITEM_TEMPLAR		=47		;

	final public static int ITEM_GREAT_TRANSPORT	=50			;

    final public static int ITEM_CATAPULT_SHIP		=70			;
	final public static int ITEM_LONGBOWMAN			=20			;
	final public static int ITEM_BUILDING_CHURCH	=203		;
	final public static int ITEM_BUILDING_ARCHERY	=65			;
	final public static int ITEM_BUILDING_SIEGE		=67			;
	final public static int ITEM_BUILDING_STABLE	=204		;
	final public static int ITEM_BLACK_KNIGHT2		=80			;
	final public static int ITEM_MAGE2				=90			;
	final public static int ITEM_FORTRESS			=60			;
	final public static int ITEM_SW_SPACESHIP		=95			;
	
    /**
     * List ids run from 1 to 20 and overlap the item ids, for example 10 is both ITEM_LIST_J and
     * ITEM_HOPLITE, so a value is only meaningful together with the kind of id the caller expects.
     */
    final public static int ITEM_LIST_A	=1		;
    final public static int ITEM_LIST_B	=2		;
	final public static int ITEM_LIST_C	=3		;
	final public static int ITEM_LIST_D	=4		;
	final public static int ITEM_LIST_E	=5		;
	final public static int ITEM_LIST_F	=6		;
	final public static int ITEM_LIST_G	=7		;
	final public static int ITEM_LIST_H	=8		;
	final public static int ITEM_LIST_I	=9		;
	final public static int ITEM_LIST_J	=10		;
	final public static int ITEM_LIST_K	=11		;
	final public static int ITEM_LIST_L	=12		;
	final public static int ITEM_LIST_M	=13		;
	final public static int ITEM_LIST_N	=14		;
	final public static int ITEM_LIST_O	=15		;
	final public static int ITEM_LIST_P	=16		;
	final public static int ITEM_LIST_Q	=17		;
	final public static int ITEM_LIST_R	=18		;
	final public static int ITEM_LIST_S		=19			;
	final public static int ITEM_LIST_T		=20			;

	/**
	 * Power-up ids in the 100 to 160 range; each of these except ITEM_PROD_COIN is returned by one
	 * of the overridden getters below.
	 */
	final public static int ITEM_PROD_TRANSFER		=120	;
	final public static int ITEM_REVEAL				=100	;
	final public static int ITEM_CURE				=110	;
	final public static int ITEM_CLONE				=155	;
	final public static int ITEM_CONVERT			=160	;
	final public static int ITEM_PROD_COIN			=130	;
	final public static int ITEM_INCINERATE			=140	;

	final public static int ITEM_STRENGTH			=145	;
	final public static int ITEM_STUFFY_DOLL		=150	;

	/**
	 * Ids from 200 upward cover the unlock item, later units, buildings and technologies;
	 * declaration order does not follow the numbers, for example 227 is declared after 228.
	 */
	final public static int ITEM_UNLOCK		=200	;
	final public static int ITEM_WAR_ELEPHANT		=201		;
	final public static int ITEM_BATTERING_RAM		=202		;
	final public static int ITEM_BUILDING_BLACKSMITH		=205		;
	final public static int ITEM_BUILDING_DOCK		=206		;
	final public static int ITEM_BUILDING_ADVANCEMENTS	=207	;
	final public static int ITEM_BUILDING_GREAT_CASTLE		=208		;
	final public static int ITEM_BRIDGE_STONE		=210		;
	final public static int ITEM_TECH_MASSIVE_WALLS		=211		;
	final public static int ITEM_TECH_ARCHERY		=212		;
	final public static int ITEM_TECH_ARCHERY_LV2		=213		;
	final public static int ITEM_TECH_ARMOR_ARCHER_LV1		=214		;
	final public static int ITEM_TECH_ARMOR_ARCHER_LV2		=215		;
	final public static int ITEM_TECH_ARMOR_CAVALRY_LV1		=216		;
	final public static int ITEM_TECH_ARMOR_CAVALRY_LV2		=217		;
	final public static int ITEM_TECH_ARMOR_INFANTRY_LV1		=218		;
	final public static int ITEM_TECH_ARMOR_INFANTRY_LV2		=219		;
	final public static int ITEM_TECH_SWORD_LV1		=220		;
	final public static int ITEM_TECH_SWORD_LV2		=221		;

	final public static int ITEM_SAMURAI		=223		;

	final public static int ITEM_ELEPHANT_ARCHER		=226		;
	final public static int ITEM_AXE_THROWER		=228			;
	final public static int ITEM_ARCHER_POISON		=227			;

	final public static int ITEM_TREBUCHET		=225			;

	final public static int ITEM_TECH_LOYALTY		=224			;
								

	final public static int ITEM_CHARIOT		=234			;
	final public static int ITEM_CHARIOT_ARCHER		=235		;
	final public static int ITEM_SHIELDER			=236				;
	final public static int ITEM_BALLISTA			=237				;

	final public static int ITEM_TURTLE_SHIP		=259	;
	final public static int ITEM_MEND_SHIP		=258	;



	final public static int ITEM_BUILDING_CANNON_TOWER			=254	;

	final public static int ITEM_CENTURION		=255	;
	final public static int ITEM_CANNON_SHIP		=256	;

	final public static int ITEM_SLINGER		=238	;
	final public static int ITEM_LANCER		=239	;

	final public static int ITEM_HUSSAR		=240	;
	final public static int ITEM_LIGHT_CAVALRY		=242	;
	final public static int ITEM_HUN_HUSSAR		=243	;
	final public static int ITEM_FIRE_ARCHER		=244	;
	final public static int ITEM_ROMAN_LEGION	=245	;

	final public static int ITEM_TEMPLAR_KNIGHT		=248	;

	final public static int ITEM_GATE		=249	;
	final public static int ITEM_TANEGASHIMA_ASHIGARU		=250	;


	final public static int ITEM_MACE			=264		;
	final public static int ITEM_SPY			=265		;

	final public static int ITEM_TECH_QUADRIREME			=267	;

	final public static int ITEM_UNIT_BANNER			=268	;
	final public static int ITEM_UNIT_ROMAN_ARCHER			=269	;

	final public static int ITEM_UNIT_CELT			=270	;
	final public static int ITEM_UNIT_TEUTON			=271	;
	final public static int ITEM_UNIT_MAMELUK			=272	;
	final public static int ITEM_UNIT_MONGOL			=273	;
	final public static int ITEM_UNIT_AXE_KNIGHT			=274	;
	final public static int ITEM_UNIT_RANGER			=275	;
	final public static int ITEM_UNIT_LABORER			=276	;
	final public static int ITEM_UNIT_DISBAND_KNIGHT			=277	;
	final public static int ITEM_TECH_ANTI_STEALING			=278	;


	final public static int ITEM_UNIT_FOREST_SENTRY			=279	;
	final public static int ITEM_UNIT_BUILDING_ROMAN_GARRISON			=280	;

	/**
	 * Unit-upgrade technologies fill gaps in the same numbering, such as 229 to 233, between the
	 * ids of ordinary units.
	 */
	final public static int ITEM_TECH_UPGRADE_UNIT_ELITE_SKIRMISHER	=230	;

	final public static int ITEM_TECH_UPGRADE_UNIT_CROSSBOWMAN	=229	;

	final public static int ITEM_TECH_UPGRADE_UNIT_BROAD_SWORDMAN	=232	;
	final public static int ITEM_TECH_UPGRADE_UNIT_HEAVY_KNIGHT	=233	;
	final public static int ITEM_TECH_UPGRADE_UNIT_HALBERDIER	=231	;

	final public static int ITEM_TECH_UPGRADE_UNIT_MAN_AT_ARMS	=241	;
	final public static int ITEM_TECH_UPGRADE_UNIT_LIGHT_CAVALRY_ELITE	=283	;

	final public static int ITEM_TECH_UPGRADE_UNIT_HIGH_PRIEST	=253	;
	final public static int ITEM_TECH_UPGRADE_UNIT_HEAVY_CATAPULT	=246	;

	final public static int ITEM_TECH_UPGRADE_UNIT_HEAVY_LANCER	=247	;

	final public static int ITEM_UNIT_CANNONEER	=252	;

	final public static int ITEM_MANTLET	=260	;

	final public static int ITEM_TECH_UPGRADE_UNIT_ADV_WARSHIP	=251	;
	final public static int ITEM_UNIT_PALISADE	=282	;
	final public static int ITEM_UNIT_MAORI	=281	;

	final public static int ITEM_TECH_UPGRADE_UNIT_BLD_CATHEDRAL	=261	;
	final public static int ITEM_TECH_UPGRADE_TEMPLAR_UPGRADE	=262	;

	final public static int ITEM_UNIT_GENOESE_CROSSBOWMAN	=291	;
	final public static int ITEM_UNIT_FLAIL	=292	;

	final public static int ITEM_TECH_SLINGER_MASTER	=266	;

	final public static int ITEM_TECH_UPGRADE_DEFENDER	=263	;

	final public static int ITEM_TECH_REACH	=284	;
	final public static int ITEM_TECH_UPGRADE_UNIT_HATAMOTO	=285	;

	final public static int ITEM_UNIT_DRUMMER	=287	;

	final public static int ITEM_UNIT_ROMAN_AUX_SKIRMISHER		=288;
	final public static int ITEM_UNIT_ROMAN_AUX_SWORD	=289;
	final public static int ITEM_UNIT_ROMAN_AUX_KNIGHT	=290;
	final public static int ITEM_UNIT_ROMAN_AUX_ARCHER	=286;

	final public static int ITEM_TECH_UPGRADE_UNIT_HEAVY_HORSE_ARCHER	=257;

	/**
	 * Rebuilds the shop pages and reloads their contents; it reads no arguments and uses only the
	 * static state of ShopItems and LoadShopItems.
	 */
	public static void load(){
		// Given that each new list registers itself as a page, zeroing the count first makes the
		// count match only the four lists created below.
		ShopItems.numberOfPages=0;
		// creating a list registers it as a shop page
		new ShopItems.ShopItemList(1,true,"a");
		new ShopItems.ShopItemList(2,true,"b");
		new ShopItems.ShopItemList(3,true,"c");
		new ShopItems.ShopItemList(4,true,"d");

		// Runs after the four lists are created, so the configuration it reads has pages 1 to 4 to
		// fill.
		LoadShopItems.loadShopConfig();
	}

	/**
	 * Each getter returns one fixed constant, for example getItemClone gives 155 and getItemUnlock
	 * gives 200, which is how the library learns which ids carry these special effects.
	 */
	@Override
	public int getItemIncinerate() { return ITEM_INCINERATE; }

	@Override
	public int getItemClone() { return ITEM_CLONE; }

	@Override
	public int getItemConvert() { return ITEM_CONVERT; }

	@Override
	public int getItemReveal() { return ITEM_REVEAL; }

	@Override
	public int getItemUnlock() { return ITEM_UNLOCK; }

	@Override
	public int getItemProdTransfer() { return ITEM_PROD_TRANSFER; }

	@Override
	public int getItemCure() { return ITEM_CURE; }

	@Override
	public int getItemStrength() { return ITEM_STRENGTH; }

	@Override
	public int getItemStuffyDoll() { return ITEM_STUFFY_DOLL; }
}
