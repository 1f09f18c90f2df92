/*
 * Writes this game's settings into the static fields of Defines: debug and feature flags,
 * version-check bounds, store and social links, ad and store ids, sibling apps that count as gem
 * sources, map tileset files, obsolete unit types, credits and the ordered in-app purchase
 * catalogue. Defines.appStartPointEvent(context) is the last step, so it runs only after every
 * field here is set. Reinitializer calls load in a full init and also alone through
 * initGameOnlyDefines, so each run overwrites the same shared static state.
 */
package com.tellevan.ageofstrategy;

import android.content.Context;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Defines.CreditExtra;
import com.tellevan.strategylibrary.Defines.EIAPConditionType;
import com.tellevan.strategylibrary.Defines.EIAPLabelType;
import com.tellevan.strategylibrary.Defines.GemSourceMyApp;
import com.tellevan.strategylibrary.Defines.IAPBaseData;
import com.tellevan.strategylibrary.Defines.IAPCondition;
import com.tellevan.strategylibrary.Defines.MapTilesetDefinition;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;

public class DefinesLoader {
	
	public static void load(Context context){
		
		// output configurations
		Defines.DEV_DEBUG				= false;
		Defines.FORUM_VERSION 			= false;
		Defines.setL(false);
		
		Defines.versionCheckStartUnitTypeNr = 4019;
		Defines.versionCheckMaxUnitTypeNr 	= 4999;
		Defines.versionRequiredOnServer = 360;       
		
		Defines.CACHE_GENERATE_INCODE_SCRIPTS = false;
		Defines.CACHE_ALL_CACHE_VALID	= false;				  // disable ALL cache
		
		Defines.IS_MARKET_ENABLED		= true;
		Defines.IS_MAPSEND_CAMPAIGN_ENABLED = true;
		Defines.IS_SKIRMISH_MAP_GIVE_GEMS = true; // gems to ppl for difficult skirmish maps
		Defines.MAX_GEMS_FOR_MAPS = 4;
		Defines.DEFAULT_GEM_COUNT 	= 60;
		
		Defines.splashScreenClass	= SplashScreenLocal.class;
		
		Defines.URL_DONATELINK		= "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=PAYPAL_BUTTON_ID";
		Defines.URL_FACEBOOK_LINK 	= "https://www.facebook.com/example-game-page";
		Defines.IS_BONUS_NEGLECTS_EACH_OTHER = false;	
		Defines.URL_MARKET_LINK = "market://details?id=com.tellevan.ageofstrategy";
		
		Defines.URL_FORUM_HALL_OF_FAMES_LINK = "http://forum.example/viewtopic.php?f=103&t=2690";
		Defines.IS_CAT_TREE_AVAILABLE	= false;
		Defines.IS_TECH_TREE_AVAILABLE	= true;
		Defines.APP_PREFIX = "AOS";
		/* ID's */
		// Google Play
		Defines.APP_GOOGLE_PLAY_PROJECT_NUMBER = "GOOGLE_PLAY_PROJECT_NUMBER";
		
		// AppLovin
		Defines.APP_AD_APPLOVIN_PRODUCT_KEY = "APPLOVIN_PRODUCT_KEY";
		
		// PollFish
		Defines.APP_AD_POLLFISH_PRODUCT_KEY = "POLLFISH_PRODUCT_KEY";
		
		Defines.DONATE_GP_IN_APP = true;
		
		Defines.MAPEDITOR_DEFAULT_UNIT_ID = 411;
		
		Defines.NOTIF_ID = 1000;
		Defines.NOTIF_BET_ID = 1001;
		
		// Both music lists are empty arrays rather than null, so a loop over them simply finds
		// zero tracks.
		Defines.MUSIC_IN_GAME	= new int[]{};
		Defines.MUSIC_MENU		= new int[]{};
		
		// Five sibling apps, each given as a short prefix, a display name and an Android package
		// id; the array is rebuilt on every load.
		Defines.gemSourceMyApps = new GemSourceMyApp[] { 
				new GemSourceMyApp("AOF", "Age Of Fantasy", "com.tellevan.ageoffantasy"), 
				new GemSourceMyApp("AOW", "Age Of World Wars", "com.tellevan.ageofworldwars"), 
				new GemSourceMyApp("AOG", "Age Of Galaxy", "com.tellevan.ageofgalaxy"), 
				new GemSourceMyApp("AOMW", "Age Of Modern Wars", "com.tellevan.ageofmodernwars"),
				new GemSourceMyApp("AOA", "Age Of Alder", "com.tellevan.ageofalder") };
		
		Defines.mapTilesetDefinitions = new MapTilesetDefinition[]{
				new MapTilesetDefinition("tileset_body_terrain_v689.tsd", "<!-- terrain_v689 -->"),
				new MapTilesetDefinition("tileset_body_units_v689.tsd", "<!-- units_v689 -->") };
		
		// A new set replaces the old one on each load, so afterwards only unit type 44 is listed,
		// whatever was added before.
		Defines.obsoleteUnitTypes = new HashSet<Integer>();
		Defines.obsoleteUnitTypes.add(44);
		
		// creditExtras is not created here, so it must already exist in Defines; a second entry is
		// added further down.
		Defines.creditExtras.put("contributor1", new CreditExtra("X/@contributor1"));
		
		Defines.ENGINE_BASED_CONVERTING_FOR_AOS = false;
		
		Defines.IS_HELP_FILE_GENERATED_TYPE			= false;
		Defines.IS_ACTION_SAVE_ON					= false;
		Defines.IS_ACTION_ONLINE_SAVE_AND_POLL_ON	= false;
		
		Defines.PAYMENT_IN_APP_STARTER = "pack1otm";
		Defines.PAYMENT_IN_APP_500_BUYER = "pack2otm";
		Defines.PAYMENT_IN_APP_1600_BUYER = "pack3otm";
		
		// The catalogue list is created fresh before it is filled, so repeated loads don't stack
		// duplicate products, and ArrayList keeps the array's order.
		Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER = new ArrayList<>();
		
		// Each entry takes a product id, two numbers, an image key and optionally a condition or a
		// label. Three packs are gated: the starter pack by TILL_NR_HOURS_AFTER_INSTALL with 72,
		// and the 500 and 1600 buyer packs by AFTER_NR_GEMS_PURCHASED with 500 and 1600. Only the
		// DONATE_GP_IN_APP_800_GEMS entry carries the POPULAR label.
		Defines.PAYMENT_IAP_BASE_DATA_AND_ORDER.addAll(Arrays.asList(new IAPBaseData[]{
				new IAPBaseData(Defines.PAYMENT_IN_APP_STARTER, 375, 5, "shop_gems_3", 
						new IAPCondition(EIAPConditionType.TILL_NR_HOURS_AFTER_INSTALL, 72)),
				new IAPBaseData(Defines.DONATE_GP_IN_APP_50_GEMS, 50, 2, "shop_gems_1"),
				new IAPBaseData(Defines.DONATE_GP_IN_APP_120_GEMS, 130, 5, "shop_gems_2"),
				new IAPBaseData(Defines.PAYMENT_IN_APP_500_BUYER, 800, 10, "shop_gems_4", 
						new IAPCondition(EIAPConditionType.AFTER_NR_GEMS_PURCHASED, 500)),
				new IAPBaseData(Defines.DONATE_GP_IN_APP_400_GEMS, 280, 10, "shop_gems_3"),
				new IAPBaseData(Defines.DONATE_GP_IN_APP_800_GEMS, 650, 20, "shop_gems_4", EIAPLabelType.POPULAR),
				new IAPBaseData(Defines.PAYMENT_IN_APP_1600_BUYER, 1800, 30, "shop_gems_5", 
						new IAPCondition(EIAPConditionType.AFTER_NR_GEMS_PURCHASED, 1600)),
				new IAPBaseData(Defines.DONATE_GP_IN_APP_1600_GEMS, 1750, 50, "shop_gems_5"),
				new IAPBaseData(Defines.DONATE_GP_IN_APP_3200_GEMS, 4000, 100, "shop_gems_6")
				}));
		
		// Added before appStartPointEvent, like every other setting, so that event sees both
		// credit entries.
		Defines.creditExtras.put("contributor2", new CreditExtra("deviantart.com/contributor2"));
		
		// end output configurations
		
		Defines.appStartPointEvent(context);

	}

}
