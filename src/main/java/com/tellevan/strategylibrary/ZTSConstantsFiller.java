/*
 * Fills the shared static configuration fields of ZTSConstants in one pass: library feature flags,
 * main menu switches, menu label resource ids, store and web text, help asset names, buffered
 * message entries and the accepted package list. init keeps no state of its own and writes only
 * into those static fields, so it must run before any code reads them; calling it again just
 * rewrites the same values.
 */
package com.tellevan.strategylibrary;

import com.library.zts.ZTSConstants;
import com.library.zts.ZTSPacket;

/**
 * Has no fields; its one static method is the only entry point.
 */
public class ZTSConstantsFiller
{
  /**
   * The groups can be set in any order, but each array must be created before its slots are
   * filled.
   */
  public static void init()
  {
    //----------------------------------------------------------------------------------------------
    //-------- init ZTS packet variables ----------------------------------------------------
    //----------------------------------------------------------------------------------------------
    ZTSConstants.IS_FREE = true;
    ZTSConstants.IS_FULL_AVAILABLE = true;

    ZTSConstants.PACKET_DEBUG_MODE = true;

    //main menu options
    ZTSConstants.PACKET_MAIN_MENU_OTHER_APP = true;
    ZTSConstants.PACKET_MAIN_MENU_THIS_APP = true;
    ZTSConstants.PACKET_MAIN_MENU_FULL_APP = true;
    ZTSConstants.PACKET_MAIN_MENU_HELP = true;
    ZTSConstants.PACKET_MAIN_MENU_VERSION_INFO = true;
    ZTSConstants.PACKET_MAIN_MENU_WEB_PAGE = true;
    ZTSConstants.PACKET_MAIN_MENU_EMAIL_DEV = true;

    ZTSConstants.PACKET_HELP = true;
    // Cheat handling is switched off while the separate cheat input flag stays on; the two are
    // independent switches.
    ZTSConstants.PACKET_CHEAT_ON = false;
    ZTSConstants.PACKET_ONLY_CHEAT_INPUT_ON = true;
    ZTSConstants.PACKET_EMAIL_DEV = true;
    ZTSConstants.PACKET_TICKET_SEARCH = false;
    ZTSConstants.PACKET_FC_REPORT = true;

    ZTSConstants.CHEAT_LEVEL1 = "unleash";
    ZTSConstants.CHEAT_LEVEL2 = "suspend";
    ZTSConstants.CHEAT_LEVEL3 = "art";
    ZTSConstants.CHEAT_LEVEL10 = "palpusztai";

    ZTSConstants.LICENCE_PROJECT_NAME = "AAO";

    ZTSConstants.BANNER_HIDE_MINUTES = 10;

    ZTSConstants.TEXT_MARKET_OWN = "market://search?q=pub:SampleStudio";
    ZTSConstants.TEXT_MARKET_PAYED_POSTFIX = "_p";
    ZTSConstants.TEXT_MARKET_PAYED_FIX_APP_PACK = "zts.ticket.autoapporganizer";

    //---- menu labels
    ZTSConstants.TEXT_MENU_LABEL_HELP = R.string.TEXT_MENU_LABEL_HELP;
    // Menu labels are stored as integer resource ids from R.string, not as literal text.
    ZTSConstants.TEXT_MENU_LABEL_RATE = R.string.TEXT_MENU_LABEL_RATE;
    ZTSConstants.TEXT_MENU_LABEL_PAID = R.string.TEXT_MENU_LABEL_PAID;
    ZTSConstants.TEXT_MENU_LABEL_PAID_FOR_FREE = R.string.TEXT_MENU_LABEL_PAID_FOR_FREE;
    ZTSConstants.TEXT_MENU_LABEL_PAID_FOR_DONATE = R.string.TEXT_MENU_LABEL_PAID_FOR_DONATE;
    ZTSConstants.TEXT_MENU_LABEL_VERSION = R.string.TEXT_MENU_LABEL_VERSION;
    ZTSConstants.TEXT_MENU_LABEL_MOBILEFIRST = R.string.TEXT_MENU_LABEL_MOBILEFIRST;
    ZTSConstants.TEXT_MENU_LABEL_OTH = R.string.TEXT_MENU_LABEL_OTH;
    ZTSConstants.TEXT_MENU_LABEL_EMAIL_DEV = R.string.TEXT_MENU_LABEL_EMAIL_DEV;
    ZTSConstants.TEXT_MENU_LABEL_WEB_PAGE = R.string.TEXT_MENU_LABEL_WEB_PAGE;
    ZTSConstants.TEXT_MENU_LABEL_INFO_CENTER = R.string.TEXT_MENU_LABEL_INFO_CENTER;

    // Plain text and address values, used as given with no resource lookup.
    ZTSConstants.TEXT_APP_NAME = "Age of Strategy";
    ZTSConstants.URL_WEBPAGE = "http://www.app-site.example/";
    ZTSConstants.URL_DONATELINK = "https://www.paypal.com/cgi-bin/webscr?cmd=_s-xclick&hosted_button_id=YOUR_BUTTON_ID";

    ZTSConstants.ASSET_FILE_NEWS = "zts_version_html.htm";
    ZTSConstants.ASSET_FILE_HELP = "zts_help_html.htm";

    //buffered messages
    ZTSConstants.arrBufferedMessages = new ZTSPacket.BufferedMessage[2];
    // The array length must match the number of entries created here, or the unfilled slot stays
    // null; each entry gets its own first argument with zeros for the other two.
    ZTSConstants.arrBufferedMessages[0] = new ZTSPacket.BufferedMessage(1, 0, 0);
    ZTSConstants.arrBufferedMessages[1] = new ZTSPacket.BufferedMessage(2, 0, 0);

    //packets
    ZTSConstants.arrAcceptingPacks = new String[1];
    // A package and its display name share the same index in two parallel arrays, so adding a
    // package means growing both arrays and filling the same slot in each.
    ZTSConstants.arrAcceptingPacks[0] = "com.utility.autoapporganizer";
    ZTSConstants.arrAcceptingPacksNames = new String[1];
    ZTSConstants.arrAcceptingPacksNames[0] = "AutoAppOrganizer Free";
  }
}
