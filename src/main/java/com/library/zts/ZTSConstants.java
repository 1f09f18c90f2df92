/*
 * Holds library-wide settings as public static fields that are not final, so any code can
 * overwrite them at runtime and every reader sees the last value assigned. They cover link texts,
 * feature switches, int menu label fields and a few numeric limits.
 */
package com.library.zts;

/**
 * összes android library-nak a konstansai..
 * 
 */
public class ZTSConstants {

	
	public static String LICENCE_PROJECT_NAME = "AAO";

	public static String URL_WEBPAGE = "http://www.apputils.example/";
	public static String URL_DONATELINK = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_HOSTED_BUTTON_ID";
	
	public static String TEXT_MARKET_OWN = "market://search?q=pub:SampleDeveloper";
	public static String TEXT_APP_NAME = "-";

	/**
	 * Starts as a zero-length array rather than null, so a loop over it does nothing until code
	 * assigns a real array.
	 */
	public static ZTSPacket.BufferedMessage[] arrBufferedMessages = new ZTSPacket.BufferedMessage[0];
	
	public static boolean PACKET_FC_REPORT = true;
	public static boolean PACKET_CHEAT_ON = false;
	
	/**
	 * Both asset fields stay null until they are assigned.
	 */
	public static String ASSET_FILE_HELP;
	public static String ASSET_FILE_NEWS;
	
	public static boolean IS_FREE = true;
	public static boolean IS_FULL_AVAILABLE = true;
	
	/**
	 * Both arrays start empty and stay that way until they are replaced.
	 */
	public static String[] arrAcceptingPacks = new String[]{};
	public static String[] arrAcceptingPacksNames = new String[]{};
	
	public static boolean PACKET_MAIN_MENU_VERSION_INFO = true;
	public static boolean PACKET_MAIN_MENU_WEB_PAGE = true;
	public static boolean PACKET_MAIN_MENU_HELP = true;
	public static boolean PACKET_MAIN_MENU_OTHER_APP = true;
	public static boolean PACKET_MAIN_MENU_THIS_APP = true;
	public static boolean PACKET_MAIN_MENU_FULL_APP = true;
	public static boolean PACKET_MAIN_MENU_EMAIL_DEV = true;
	
	public static boolean PACKET_HELP = true;
	public static boolean PACKET_EMAIL_DEV = true;
	
	
	public static boolean PACKET_TICKET_SEARCH = false;
	public static boolean PACKET_DEBUG_MODE = true;
	public static boolean PACKET_ONLY_CHEAT_INPUT_ON = true;
	
	public static String TEXT_MARKET_PAYED_FIX_APP_PACK = "zts.ticket.autoapporganizer";
	public static String TEXT_MARKET_PAYED_POSTFIX = "_p";
	
	/**
	 * Each label field stays 0, the default for int, until code assigns it.
	 */
	public static int TEXT_MENU_LABEL_VERSION;
	public static int TEXT_MENU_LABEL_WEB_PAGE;
	public static int TEXT_MENU_LABEL_HELP;
	public static int TEXT_MENU_LABEL_OTH;
	public static int TEXT_MENU_LABEL_PAID;
	public static int TEXT_MENU_LABEL_PAID_FOR_FREE;
	public static int TEXT_MENU_LABEL_PAID_FOR_DONATE;
	public static int TEXT_MENU_LABEL_EMAIL_DEV;
	public static int TEXT_MENU_LABEL_RATE;
	public static int TEXT_MENU_LABEL_MOBILEFIRST;
	
	public static int TEXT_MENU_LABEL_INFO_CENTER;
	
	public static String CHEAT_LEVEL1 = "unleash";
	public static String CHEAT_LEVEL2 = "suspend";
	public static String CHEAT_LEVEL3 = "art"; 
	public static String CHEAT_LEVEL10 = "examplename";
	
	/**
	 * Defaults to 10.
	 */
	public static int BANNER_HIDE_MINUTES = 10;
	
}
