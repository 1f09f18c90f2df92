/*
 * Holds the game's global settings as mutable statics that every part of the library reads.
 * Defaults come from the field initializers, the app's loaders overwrite many of them at start,
 * and a few values live in the preferences. appStartPointEvent is the start hook: on the first
 * call of a process it reloads the settings through the reinitializer when the app's values are
 * missing, and every call rebuilds the product-to-gems map that getGemForPack reads. Shop packs
 * time their offers from the first-start timestamp kept in the preferences. The remaining methods
 * are helpers over these values: player colours, recoloured images, time texts, language choice,
 * the profanity check and town names.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.util.SparseArray;
import android.widget.Toast;

import com.library.zts.Prefs;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.files.FileHandling;

import org.andengine.util.color.Color;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Random;

/**
 * The game's settings. The library reads them; the app's loaders (DefinesLoader, LoadInitialSetup)
 * set the app's own values, so those fields have no value here.
 */
public class Defines {

	// ---------------------------------------------------------------------------------------------
	// set by the app's DefinesLoader
	// ---------------------------------------------------------------------------------------------
	public static boolean DEV_DEBUG;
	public static boolean FORUM_VERSION;
	public static int versionCheckStartUnitTypeNr;
	public static int versionCheckMaxUnitTypeNr;
	public static int versionRequiredOnServer;
	public static boolean CACHE_GENERATE_INCODE_SCRIPTS;
	public static boolean CACHE_ALL_CACHE_VALID;
	public static boolean IS_MARKET_ENABLED;
	public static boolean IS_MAPSEND_CAMPAIGN_ENABLED;
	public static boolean IS_SKIRMISH_MAP_GIVE_GEMS;
	public static int MAX_GEMS_FOR_MAPS;
	public static int DEFAULT_GEM_COUNT;
	/**
	 * The screen class opened as the launcher; the app sets it to its own SplashScreen subclass.
	 */
	public static Class<?> splashScreenClass;
	public static String URL_DONATELINK;
	public static String URL_FACEBOOK_LINK;
	public static boolean IS_BONUS_NEGLECTS_EACH_OTHER;
	public static String URL_MARKET_LINK;
	public static String URL_FORUM_HALL_OF_FAMES_LINK;
	public static boolean IS_CAT_TREE_AVAILABLE;
	/**
	 * Stays null until the app's loader runs; on its first call, appStartPointEvent takes a null
	 * here as the sign that the process started without the settings, and reloads them.
	 */
	public static String APP_PREFIX;
	/**
	 * A project number that Tools.isStrEmpty counts as empty turns cloud messaging off
	 * (needGoogleCloudMessaging).
	 */
	public static String APP_GOOGLE_PLAY_PROJECT_NUMBER;
	/**
	 * A key that Tools.isStrEmpty counts as empty leaves that ad network out; the need checks at
	 * the end of the class test these keys.
	 */
	public static String APP_AD_APPLOVIN_PRODUCT_KEY;
	public static String APP_AD_POLLFISH_PRODUCT_KEY;
	public static String APP_AD_BUDDIZ_PRODUCT_KEY;
	public static boolean DONATE_GP_IN_APP;
	public static int MAPEDITOR_DEFAULT_UNIT_ID;
	public static int NOTIF_ID;
	public static int NOTIF_BET_ID;
	public static int[] MUSIC_IN_GAME;
	public static int[] MUSIC_MENU;
	/**
	 * Null and an empty array both mean no rewarded installs, as hasGemSourceMyApps tests both.
	 */
	public static GemSourceMyApp[] gemSourceMyApps;
	public static MapTilesetDefinition[] mapTilesetDefinitions;
	public static HashSet<Integer> obsoleteUnitTypes;
	public static HashMap<String, CreditExtra> creditExtras = new HashMap<>();
	public static boolean ENGINE_BASED_CONVERTING_FOR_AOS;
	public static boolean IS_HELP_FILE_GENERATED_TYPE;
	public static boolean IS_ACTION_SAVE_ON;
	public static boolean IS_ACTION_ONLINE_SAVE_AND_POLL_ON;
	/**
	 * Product IDs of the one-time packs; isConsumable keeps purchases of exactly these three IDs
	 * from being consumed.
	 */
	public static String PAYMENT_IN_APP_STARTER;
	public static String PAYMENT_IN_APP_500_BUYER;
	public static String PAYMENT_IN_APP_1600_BUYER;
	/**
	 * Order of the shop's gem packs. appStartPointEvent copies each productID and gemsToGive into
	 * DONATE_GP_IN_APP_GEMS, so a change here reaches getGemForPack only at the next start point.
	 */
	public static ArrayList<IAPBaseData> PAYMENT_IAP_BASE_DATA_AND_ORDER = new ArrayList<>();

	// ---------------------------------------------------------------------------------------------
	// set from the game data by LoadInitialSetup (these values stand until then)
	// ---------------------------------------------------------------------------------------------
	public static int DEFINE_UNIT_BIG_HP_VALUE = 100;
	public static int DEFINE_UNIT_BIG_POWER_VALUE = 100;
	public static int DEFINE_UNIT_SMALL_HP_VALUE = 10;
	public static int DEFINE_UNIT_SMALL_POWER_VALUE = 10;
	public static boolean GRAPHICS_MOSTLY_RIGHT;
	public static boolean ENABLE_BUILDING_OCCUPACY_BY_2_FRAME_ANIM;
	public static String IMG_CROSSHAIR = "ui/crosshair.png";
	public static String IMG_BALL = "ui/ball.png";
	public static String IMG_SELECTION = "ui/selection.png";
	public static String IMG_HUD_MAPEDIT_RANGED = "ui/hud_mapedit_ranged.png";
	public static String IMG_HUD_MAPEDIT_BUILDING = "ui/hud_mapedit_building.png";
	public static String IMG_HUD_MAPEDIT_CLOSECOMBAT = "ui/hud_mapedit_closecombat.png";
	public static String IMG_HUD_MAPEDIT_SHIPS = "ui/hud_mapedit_ships.png";
	public static String IMG_UI_TEAMCOLOR_CHOOSER = "ui/teamcolor_chooser.png";
	public static String IMG_RACE_SELECT = "ui/race_select.png";
	public static String IMG_RACE_RANDOM = "ui/race_random.png";
	public static String IMG_DEFAULT_LOADING_WALLPAPER = "wallpapers/loading.png";
	/** Folder of the wallpapers, under basePath. */
	public static String FOLDER_WALLPAPERS = "wallpapers";
	/** Trigger template maps of the game modes; empty: no game mode choice. */
	public static ArrayList<String> gameModeTriggerTemplateMaps = new ArrayList<>();
	public static int[] dailyGiftUnitTypes;
	/**
	 * Null until the game data is loaded; while it is null, getInitialUnitSetupByKey finds
	 * nothing.
	 */
	public static InitialUnitSetup[] initialUnitSetups;

	// ---------------------------------------------------------------------------------------------
	// asset paths and files
	// ---------------------------------------------------------------------------------------------
	/** The app's IReinitialize class, in the app's package; it loads the app's settings and data. */
	public static String REINITIALIZER_CLASS = "Reinitializer";
	/** Folder of all images; image names elsewhere are relative to it. */
	public static String basePath = "gfx/";
	/**
	 * These folder names end in a slash, so a file name can be appended directly;
	 * cosmeticsUnitsPath, cosmeticsPackImagesPath and the FOLDER_ names have no trailing slash.
	 */
	public static String pathTmx = "tmx/";
	public static String unitsPath = "units/";
	public static String effectsPath = "effects/";
	public static String soundPath = "sounds/";
	public static String terrainPath = "terrain/";
	/** Folder of the unit cosmetics json files. */
	public static String cosmeticsUnitsPath = "cosmetics";
	/** Folder of the skin packs, under basePath. */
	public static String cosmeticsPackImagesPath = "skinpacks";
	public static String gfxAchievementPath = "gfx/achievements/";
	public static String FOLDER_AVATARS = "avatars";
	public static String FOLDER_MUSIC_INGAME = "music_ingame";
	public static String FOLDER_MUSIC_MENU = "music_menu";
	/** Root of the text files: core/values/strings.xml, values/strings.xml, … */
	public static String fileTexts = "texts/";
	public static String fileAchDef = "data/achievements.json";
	public static String fileAiProfiles = "data/ai_profiles.txt";
	public static String fileBuildLists = "data/build_lists.json";
	public static String fileBuilders = "data/builders.json";
	public static String fileConstsDef = "data/consts.json";
	public static String fileGfx = "data/gfx.json";
	public static String fileInitialUnitSetup = "data/initial_setup.json";
	public static String fileItemsBin = "data/items.bin";
	public static String fileManualStrings = "data/manual_strings.xml";
	public static String fileMaps = "data/maps.json";
	public static String fileRaces = "data/races.json";
	public static String fileShopConfig = "data/shop.json";
	public static String fileSoundsDef = "data/sounds.json";
	public static String fileTerrainExtraDef = "data/terrain_extra.json";
	public static String fileTransformTypes = "data/transform_types.json";
	public static String fileUnitRelations = "data/unit_relations.txt";
	public static String TEMPLATE_GAME_STAT_FILENAME = "tmpl/game_stats.tmpl";
	public static String TMPL_SPELL_STAT_TEMPLATE_FILENAME = "tmpl/spell_stats.tmpl";
	public static String UNITS_STATSHEET_EXAMPLE_TEMPLATE_FILENAME = "tmpl/unit_statsheet_example.json";
	public static String UNITS_STATS_TEMPLATE_FILENAME = "tmpl/units_stats.tmpl";
	public static String UNIT_STAT_TEMPLATE_FILENAME = "tmpl/unit_stats.tmpl";
	public static String TEXT_WEB_CREDITS = "permission_evidences/web_credits.txt";
	public static String MAPEDITOR_HELP = "help/mapeditor_help.htm";
	public static String FILE_TECH_TREE = "help/tech_tree.htm";
	public static String FILE_CAT_TREE = "help/cat_tree.htm";
	/**
	 * The Android asset folder written as a URL, as a base for pages read from the assets, such as
	 * MAPEDITOR_HELP, FILE_TECH_TREE and FILE_CAT_TREE.
	 */
	public static String HTML_BASE_URL_TO_ASSETS = "file:///android_asset/";
	public static String FONT_MENU = "fonts/menu.ttf";

	// images, relative to basePath (IMG_ART_ACHIEVEMENT_DEFAULT: to gfxAchievementPath)
	public static String IMG_ARROW = "ui/arrow.png";
	public static String IMG_ARROW_BURN = "ui/arrow_burn.png";
	public static String IMG_ARROW_HEAL = "ui/arrow_heal.png";
	public static String IMG_ARROW_SWORD = "ui/arrow_sword.png";
	public static String IMG_ART_ACHIEVEMENT_DEFAULT = "achievement_default.png";
	public static String IMG_ART_GAME_LOSE = "ui/art_game_lose.png";
	public static String IMG_ART_GAME_WIN = "ui/art_game_win.png";
	public static String IMG_BUILD = "ui/build.png";
	public static String IMG_CONVERT = "ui/convert.png";
	public static String IMG_DIALOG_CARRIER_ANC_CARRIER_ARROW = "ui/dialog_carrier_arrow.png";
	public static String IMG_DIALOG_CARRIER_CANCEL = "ui/dialog_carrier_cancel.png";
	public static String IMG_HEAL = "ui/heal.png";
	/** Four frames side by side. */
	public static String IMG_HOURGLASS = "ui/hourglass.png";
	public static String IMG_HOURGLASS_SAVE = "ui/hourglass_save.png";
	public static String IMG_HOURGLASS_UPLOAD = "ui/hourglass_upload.png";
	public static String IMG_HUD_CURRENT_ACTION = "ui/hud_current_action.png";
	public static String IMG_HUD_EMPTY_BUTTON = "ui/hud_empty_button.png";
	public static String IMG_HUD_FFW = "ui/hud_ffw.png";
	public static String IMG_HUD_FFWWWW = "ui/hud_ffwwww.png";
	public static String IMG_HUD_KILL_UNIT = "ui/hud_kill_unit.png";
	public static String IMG_HUD_MAPEDIT_AUTODECOR = "ui/hud_mapedit_autodecor.png";
	public static String IMG_HUD_MAPEDIT_AUTOTILEING = "ui/hud_mapedit_autotileing.png";
	public static String IMG_HUD_MAPEDIT_ERASE_DECOR = "ui/hud_mapedit_erase_decor.png";
	public static String IMG_HUD_MAPEDIT_ERASE_UNIT = "ui/hud_mapedit_erase_unit.png";
	public static String IMG_HUD_MAPEDIT_FILL = "ui/hud_mapedit_fill.png";
	public static String IMG_HUD_MAPEDIT_PICK = "ui/hud_mapedit_pick.png";
	public static String IMG_HUD_MAPEDIT_SCROLL_LOCK = "ui/hud_mapedit_scroll_lock.png";
	public static String IMG_HUD_MAPEDIT_STAMP = "ui/hud_mapedit_stamp.png";
	public static String IMG_HUD_MAPEDIT_UNDO = "ui/hud_mapedit_undo.png";
	public static String IMG_HUD_MAPEDIT_UNIT_DEL = "ui/hud_mapedit_unit_del.png";
	public static String IMG_HUD_MAPEDIT_UNIT_PLAYER = "ui/hud_mapedit_unit_player.png";
	public static String IMG_HUD_MESSAGES = "ui/hud_messages.png";
	public static String IMG_HUD_NEXT_HIGHLIGHT = "ui/hud_next_highlight.png";
	public static String IMG_HUD_NEXT_TURN = "ui/hud_next_turn.png";
	public static String IMG_HUD_SHOP_CLONE = "ui/hud_shop_clone.png";
	public static String IMG_HUD_SHOP_CONVERT = "ui/hud_shop_convert.png";
	public static String IMG_HUD_SHOP_CURE = "ui/hud_shop_cure.png";
	public static String IMG_HUD_SHOP_INCINERATE = "ui/hud_shop_incinerate.png";
	public static String IMG_HUD_SHOP_REVEAL = "ui/hud_shop_reveal.png";
	public static String IMG_HUD_SHOP_STRENGHTEN = "ui/hud_shop_strenghten.png";
	public static String IMG_HUD_SHOP_STUFFY = "ui/hud_shop_stuffy.png";
	public static String IMG_HUD_STAND_GROUND = "ui/hud_stand_ground.png";
	public static String IMG_HUD_UNIT_INFO = "ui/hud_unit_info.png";
	public static String IMG_HUD_WAYPOINT = "ui/hud_waypoint.png";
	public static String IMG_HUD_ZOOM_IN = "ui/hud_zoom_in.png";
	public static String IMG_HUD_ZOOM_OUT = "ui/hud_zoom_out.png";
	public static String IMG_IC_CHAT = "ui/ic_chat.png";
	public static String IMG_IC_CHAT_RED = "ui/ic_chat_red.png";
	public static String IMG_IC_DISCORD = "ui/ic_discord.png";
	public static String IMG_IC_FRIENDS = "ui/ic_friends.png";
	public static String IMG_IC_FRIENDS_ASK = "ui/ic_friends_ask.png";
	public static String IMG_IC_FRIENDS_BAN = "ui/ic_friends_ban.png";
	public static String IMG_IC_FRIENDS_FRIEND = "ui/ic_friends_friend.png";
	public static String IMG_IC_SELECT_ALL_RACE = "ui/ic_select_all_race.png";
	public static String IMG_IC_SELECT_ALL_UNIT_TYPE = "ui/ic_select_all_unit_type.png";
	/** !REPLACE_ME! stands for the slot type. */
	public static String IMG_INVENTORY_DEFAULT_SLOT = "ui/inventory_slot_!REPLACE_ME!.png";
	public static String IMG_MEND = "ui/mend.png";
	public static String IMG_SHOP_CHECKMARK = "ui/shop_checkmark.png";
	public static String IMG_STEAL = "ui/steal.png";
	public static String IMG_WAYPOINT = "ui/waypoint.png";

	// sound packs of the system sounds, by their sound pack name
	public static String SOUND_PACK_DEFAULT_ARRIVE_TO_SLOT = "SOUND_PACK_DEFAULT_ARRIVE_TO_SLOT";
	public static String SOUND_PACK_DEFAULT_CRAFTING = "SOUND_PACK_DEFAULT_CRAFTING";
	public static String SOUND_PACK_DEFAULT_EMPTY_GUN = "SOUND_PACK_DEFAULT_EMPTY_GUN";
	public static String SOUND_PACK_DEFAULT_PICKUP = "SOUND_PACK_DEFAULT_PICKUP";
	public static String SOUND_PACK_DEFAULT_PURCHASE = "SOUND_PACK_DEFAULT_PURCHASE";
	public static String SOUND_PACK_DEFAULT_TRASH = "SOUND_PACK_DEFAULT_TRASH";

	// ---------------------------------------------------------------------------------------------
	// the game's server: this machine, unless the system property game.server.url names another
	// ---------------------------------------------------------------------------------------------
	private static final String SERVER = System.getProperty("game.server.url", "http://127.0.0.1:8080/");

	/**
	 * Every endpoint URL is built once, when the class loads, from the server base. Setting the
	 * system property later leaves these fields as they are. Endpoint names are appended with no
	 * separator, so the base must end with a slash.
	 */
	public static String URL_ACC_CHANGE_EMAIL = SERVER + "acc_change_email";
	public static String URL_ACC_CREATE_LOGIN = SERVER + "acc_create_login";
	public static String URL_ACC_FORGOT_PASS_ASK_FOR = SERVER + "acc_forgot_pass_ask_for";
	public static String URL_ACC_VALIDATE_EMAIL = SERVER + "acc_validate_email";
	public static String URL_ACTION_LOG_GET = SERVER + "action_log_get";
	public static String URL_ACTION_LOG_POST = SERVER + "action_log_post";
	public static String URL_APP_INFORMATIONS = SERVER + "app_informations";
	public static String URL_CHAT_POST_MESSAGES = SERVER + "chat_post_messages";
	public static String URL_CHAT_POST_MODERATED_MESSAGES = SERVER + "chat_post_moderated_messages";
	public static String URL_CHAT_READ_MESSAGES = SERVER + "chat_read_messages";
	public static String URL_DAILY_COLLECT = SERVER + "daily_collect";
	public static String URL_DAILY_LOAD_PACKS = SERVER + "daily_load_packs";
	public static String URL_DAILY_WAS_NOT_COLLECT_TODAY = SERVER + "daily_was_not_collect_today";
	public static String URL_GCM_SEND_MESSAGE = SERVER + "gcm_send_message";
	public static String URL_GET_NETWORK_GAME = SERVER + "get_network_game";
	public static String URL_GET_NETWORK_GAME_LIST = SERVER + "get_network_game_list";
	public static String URL_GET_PLAYER_FILTER_RANK = SERVER + "get_player_filter_rank";
	public static String URL_GET_PLAYER_INFO_PACK = SERVER + "get_player_info_pack";
	public static String URL_GET_QUESTIONNAIRES = SERVER + "get_questionnaires";
	public static String URL_GET_YOUR_TURN = SERVER + "get_your_turn";
	public static String URL_LOAD_ACC = SERVER + "load_acc";
	public static String URL_MARKET_GET_COMMENTS = SERVER + "market_get_comments";
	public static String URL_MARKET_GET_MAP = SERVER + "market_get_map";
	public static String URL_MARKET_GET_MAP_LIST = SERVER + "market_get_map_list";
	public static String URL_MARKET_MAP_DOWNLOAD = SERVER + "market_map_download";
	public static String URL_MARKET_POST_MAP = SERVER + "market_post_map";
	public static String URL_MARKET_REVISE_OR_COMMENT = SERVER + "market_revise_or_comment";
	public static String URL_PROMOTION_COLLECT = SERVER + "promotion_collect";
	public static String URL_QUESTIONNAIRES_COLLECT = SERVER + "questionnaires_collect";
	public static String URL_QUESTIONNAIRES_ONLINE = SERVER + "questionnaires_online";
	public static String URL_SAVE_ACC = SERVER + "save_acc";
	public static String URL_SAVE_GAME = SERVER + "save_game";
	public static String URL_SAVE_GAME_PRECHECK = SERVER + "save_game_precheck";
	public static String URL_SEND_FOR_EMAIL_ATTACHMENT = SERVER + "send_for_email_attachment";
	public static String URL_SEND_FOR_EMAIL_ATTACHMENT_LOGGED = SERVER + "send_for_email_attachment_logged";
	public static String URL_USER_BAN_OR_UNBAN = SERVER + "user_ban_or_unban";
	public static String URL_USER_FRIEND_GET_LIST = SERVER + "user_friend_get_list";
	public static String URL_USER_FRIEND_IDU = SERVER + "user_friend_idu";
	public static String URL_USER_GET_PASS = SERVER + "user_get_pass";
	public static String URL_USER_INVITES_COLLECT = SERVER + "user_invites_collect";
	public static String URL_USER_INVITES_GET_LIST = SERVER + "user_invites_get_list";
	public static String URL_USER_POST_FCM_TOKEN = SERVER + "user_post_fcm_token";
	public static String URL_USER_POST_PROFILE_CHANGE = SERVER + "user_post_profile_change";
	public static String URL_USER_RENAME = SERVER + "user_rename";
	/** The project prefix is appended. */
	public static String URL_LEADERBOARD_LEVEL = SERVER + "leaderboard_level?project=";
	/**
	 * Used like URL_LEADERBOARD_LEVEL: the query's project value stays empty until the prefix is
	 * appended.
	 */
	public static String URL_LEADERBOARD_MP_WINS = SERVER + "leaderboard_mp_wins?project=";
	public static String URL_LEADERBOARD_STARS = SERVER + "leaderboard_stars?project=";
	// pages shown in the browser
	public static String URL_DONATE_GP_LINK = SERVER + "donate_gp";
	public static String URL_FACEBOOK_IMAGE_LINK = SERVER + "facebook_image.png";
	public static String URL_INVITE_LINK = SERVER + "invite";
	public static String URL_PROMO_FORUM1_LINK = SERVER + "promo_forum1";
	public static String URL_PROMO_FORUM2_LINK = SERVER + "promo_forum2";
	public static String URL_PROMO_FORUM3_LINK = SERVER + "promo_forum3";
	public static String URL_PROMO_FORUM4_LINK = SERVER + "promo_forum4";
	public static String URL_PROMO_FORUM5_LINK = SERVER + "promo_forum5";
	public static String URL_PROMO_FORUM6_LINK = SERVER + "promo_forum6";
	/** Empty: no such link, its button is hidden. */
	public static String URL_INVITE_LINK_IOS;
	/**
	 * These two also start null until a loader sets them.
	 */
	public static String URL_DISCORD_LINK;
	public static String URL_YOUTUBE_LINK;
	/** Minutes between two background asks for the player's turn. */
	public static long URL_GET_YOUR_TURN_INTERVAL_MINUTES = 15;
	/**
	 * 15000 ms, that is 15 seconds, for each network call.
	 */
	public static int MAX_TIMEOUT_MS_ON_NET_CALLS = 15000;
	/** The developer's address for mails from the game; none set. */
	public static String EMAIL_ZTS = "";

	// ---------------------------------------------------------------------------------------------
	// game rules and look
	// ---------------------------------------------------------------------------------------------
	public static int MAX_PLAYERS = 6;
	/**
	 * As many teams as players (six); getPlayerColors likewise returns six player colours.
	 */
	public static int MAX_TEAMS = 6;
	/**
	 * Edge of one map tile in pixels; a map of getMaxMapSize tiles per side, 80, is therefore 80 ×
	 * 64 = 5120 pixels wide.
	 */
	public static int MAP_TILE_PIXELS = 64;
	public static int DEFAULT_MAX_POP = 200;
	public static int AI_RETRY_COUNT = 3;
	public static boolean IS_AI_HAS_ULTRA_HARD = true;
	public static boolean IS_AI_HAS_IMPOSSIBLE = true;
	public static boolean IS_AI_HAS_DEAD_PLAYER;
	public static boolean IS_GAME_ARROW_HITS_FLYING = true;
	/** Units carry inventories (items, effects, transforms): the inventory is offered in game and in the map editor. */
	public static boolean IS_RPG_ON = true;
	public static boolean IS_TECH_TREE_AVAILABLE;
	/** Limits of megas and factories: per town centre, and at least the base count. */
	public static double DEFINE_LIMIT_MEGAS_PER_TC = 0.5;
	public static double DEFINE_LIMIT_FACTORIES_PER_TC = 1.5;
	public static int DEFINE_LIMIT_BASE_MEGAS = 1;
	public static int DEFINE_LIMIT_BASE_FACTORIES = 2;
	/** Heal and mend multiplier of each garrisoned healer or mender. */
	public static float UNIT_HEALER_MENDER_BONUS_WHEN_GARRISONED = 1.5f;
	/** Tiles around a town centre that count as its lake. */
	public static int MAP_TC_LAKE_VINCINITY = 3;
	/** Upgrades per game: negative allows upgrades of units only. */
	public static int MAP_CNT_UPGRADES_ONLY_UNITS = -1;
	public static int MAP_CNT_UPGRADES_FEW = 3;
	public static int MAP_CNT_UPGRADES_MANY = 10;
	/**
	 * Integer.MAX_VALUE stands for no limit, since no count of upgrades in a game reaches it.
	 */
	public static int MAP_CNT_UPGRADES_UNLIMITED = Integer.MAX_VALUE;
	/** Transformation of a dying unit that carries an inventory; none: no corpse is left. */
	public static String DEFAULT_CORPSE_TRANSFORM_FOR_INVENTORY;
	/**
	 * 3 × 24 × 60 = 4320 minutes, three days, for a player to take a turn; the line below gives 24
	 * × 60 = 1440 minutes, one day.
	 */
	public static int DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN = 3 * 24 * 60;
	public static int DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_FOR_BEING_PASSWORDED = 24 * 60;
	public static String PLAYER_NAME_PREFIX_WHEN_KICKED = "KICKED_";
	public static int MAX_BET = 100;
	public static int MIN_LEVEL_TO_PLAY_BET = 5;
	/** Seconds of one step of a unit's move. */
	public static float MOVE_SPEED = 0.3f;
	/** Milliseconds of one frame of the indicators' animations. */
	public static int ANIMATION_SPEED_INDICATORS = 150;
	public static int HIGHLIGHT_BORDERLINE_WIDTH = 2;
	public static int INDICATOR_HEIGHT = 4;
	public static int INDICATOR_LPAD = 2;
	/** Pixels a finger or the camera must move before the map scrolls. */
	public static int ENGINE_SCREEN_SCROLL_TOUCH_TOLERANCE = 10;
	public static int ENGINE_SCREEN_SCROLL_TOLERANCE = 5;
	public static int CACHE_MAX_IMAGE_COUNT_IN_CACHE = 50;
	public static boolean SWITCH_ENABLE_ACCOUNT_EMAIL_MODULE = true;
	/** Options typed in the docs' runtime parameter dialog, such as HTML_OVERVIEW=ON. */
	public static String RuntimeParameters = "";
	/** XP level needed to build a unit type, by the unit type's name; a type not listed needs none. */
	public static HashMap<String, Integer> unitLevelReqs = new HashMap<>();
	/** Hints shown on the splash screen while loading. */
	public static ArrayList<Hint> hints = new ArrayList<>();
	/** Badges of the players' reliability, by their number; 0 is none. */
	public static SparseArray<PlayerFilterType> playerFilterTypes = new SparseArray<>();
	static {
		// Registers badges 1 to 3, each with image ui/badge_<number>.png. Number 0
		// (PlayerFilterType.NO_FILTER) gets no entry, so looking it up in the SparseArray returns
		// null.
		for (int id = 1; id <= 3; id++) {
			playerFilterTypes.put(id, new PlayerFilterType(id, "ui/badge_" + id + ".png"));
		}
	}

	// ---------------------------------------------------------------------------------------------
	// gems and shop
	// ---------------------------------------------------------------------------------------------
	public static int GEM_REWARD_FACEBOOK_SHARE = 10;
	public static int GEM_REWARD_GOOGLE_PLAY = 20;
	public static int GEM_REWARD_MY_APP_INSTALL = 30;
	public static int GEM_REWARD_PROMORE_ON_WEB = 30;
	public static int DEFAULT_RENAME_GEM_COST = 100;
	public static boolean DONATE_SHOW_STARTER_PACK = true;
	public static boolean HAS_SHOP_XP = true;
	/**
	 * The number in each ID is only part of its name; getGemForPack reads the gems from
	 * DONATE_GP_IN_APP_GEMS.
	 */
	public static String DONATE_GP_IN_APP_10_GEMS = "gems_10";
	public static String DONATE_GP_IN_APP_50_GEMS = "gems_50";
	public static String DONATE_GP_IN_APP_120_GEMS = "gems_120";
	public static String DONATE_GP_IN_APP_400_GEMS = "gems_400";
	public static String DONATE_GP_IN_APP_800_GEMS = "gems_800";
	public static String DONATE_GP_IN_APP_1600_GEMS = "gems_1600";
	public static String DONATE_GP_IN_APP_3200_GEMS = "gems_3200";
	/** Gems of each product, from PAYMENT_IAP_BASE_DATA_AND_ORDER (see appStartPointEvent). */
	public static HashMap<String, Integer> DONATE_GP_IN_APP_GEMS = new HashMap<>();

	/**
	 * Preference key of the first-start time in milliseconds; 0, the default, means nothing is
	 * stored yet.
	 */
	private static final String PREF_KEY_FIRST_GAME_START_TS = "PREF_KEY_FIRST_GAME_START_TS";

	/**
	 * Switch behind setL and isL; false until setL is called.
	 */
	private static boolean L;
	/**
	 * Set by the first appStartPointEvent of the process and never cleared, so it lasts as long as
	 * the process.
	 */
	private static boolean appStartPointReached;

	// ---------------------------------------------------------------------------------------------
	// types
	// ---------------------------------------------------------------------------------------------
	public enum EController {
		/**
		 * isControllerAi counts every value other than HUMAN and MULTIPLAYER as AI, DEAD_PLAYER
		 * included.
		 */
		HUMAN, MULTIPLAYER, AI1, AI2, AI3, AI4, DEAD_PLAYER
	}

	/** Player colours; the name is also the colour's HTML name in the chat. */
	public enum EColors {
		RED(0xFFDC1E1E), BLUE(0xFF1E50DC), GREEN(0xFF28AA28), YELLOW(0xFFE6D21E), ORANGE(0xFFF08C14),
		PURPLE(0xFF9632BE), NO_PLAYER(0xFF969696);

		/**
		 * The full ARGB value with its alpha byte, returned by getIntColor; the getAndengine
		 * helpers split it into channels.
		 */
		final int argb;

		EColors(int argb) {
			this.argb = argb;
		}
	}

	public enum EIAPConditionType {
		TILL_NR_HOURS_AFTER_INSTALL, AFTER_NR_GEMS_PURCHASED
	}

	public enum EIAPLabelType {
		POPULAR
	}

	public enum EInitialUnitSetupType {
		BUILTIN_CATEGORY_UNITS
	}

	public static class CreditExtra {
		public String link;

		public CreditExtra(String link) {
			this.link = link;
		}
	}

	/** Another app of the maker whose install is rewarded with gems. */
	public static class GemSourceMyApp {
		public String id;
		public String name;
		public String apk;

		public GemSourceMyApp(String id, String name, String apk) {
			this.id = id;
			this.name = name;
			this.apk = apk;
		}
	}

	public static class IAPCondition {
		public EIAPConditionType conditionType;
		/**
		 * For TILL_NR_HOURS_AFTER_INSTALL this is a count of hours, as getSecondsLeft reads it.
		 */
		public int valueNr;

		public IAPCondition(EIAPConditionType conditionType, int valueNr) {
			this.conditionType = conditionType;
			this.valueNr = valueNr;
		}
	}

	/** A gem pack of the shop. */
	public static class IAPBaseData {
		public String productID;
		public int gemsToGive;
		public int basePrizeUSD;
		public String decorImageFileName;
		public IAPCondition condition;
		public EIAPLabelType labelType;

		/**
		 * A pack with neither a condition nor a label is never a starter and is always in time.
		 */
		public IAPBaseData(String productID, int gemsToGive, int basePrizeUSD, String decorImageFileName) {
			this.productID = productID;
			this.gemsToGive = gemsToGive;
			this.basePrizeUSD = basePrizeUSD;
			this.decorImageFileName = decorImageFileName;
		}

		/**
		 * Each constructor sets either a condition or a label, never both; the other field stays
		 * null.
		 */
		public IAPBaseData(String productID, int gemsToGive, int basePrizeUSD, String decorImageFileName, IAPCondition condition) {
			this(productID, gemsToGive, basePrizeUSD, decorImageFileName);
			this.condition = condition;
		}

		public IAPBaseData(String productID, int gemsToGive, int basePrizeUSD, String decorImageFileName, EIAPLabelType labelType) {
			this(productID, gemsToGive, basePrizeUSD, decorImageFileName);
			this.labelType = labelType;
		}

		/** A starter pack: offered for some hours after the first start. */
		public boolean isStarter() {
			// True only for a TILL_NR_HOURS_AFTER_INSTALL condition; a null condition or
			// AFTER_NR_GEMS_PURCHASED gives false.
			return condition != null && condition.conditionType == EIAPConditionType.TILL_NR_HOURS_AFTER_INSTALL;
		}

		/** Seconds left of a starter pack's offer, 0 once over. */
		long getSecondsLeft() {
			// Needs a non-null condition, which isInTime and getTimeLeftString ensure by testing
			// isStarter first. The L suffix keeps the product a long: 48 hours gives 172,800,000
			// ms, while an int product would overflow above 596 hours.
			long end = getFirstGameStartTs() + condition.valueNr * 3600000L;
			// Clamps at 0 once the end has passed; integer division drops the leftover
			// milliseconds, so 90,500 ms left gives 90 seconds.
			return Math.max(0, (end - System.currentTimeMillis()) / 1000);
		}

		/** False only for a starter pack whose hours are over. */
		public boolean isInTime() {
			// A pack that is not a starter is always in time.
			return !isStarter() || getSecondsLeft() > 0;
		}

		public String getTimeLeftString() {
			// Empty text for the other packs; a starter with 5,400 seconds left shows 1 plus the
			// hour suffix, through getTimeDiffString.
			return isStarter() ? getTimeDiffString(getSecondsLeft()) : "";
		}
	}

	/** The units a player of a race starts with, for a choice of starting units. */
	public static class InitialUnitSetup {
		public int raceID;
		public EInitialUnitSetupType type;
		public WorldMap.EMapStartingUnits mapStartingUnits;
		public int[] unitTypesToPlace;

		public InitialUnitSetup(int raceID, EInitialUnitSetupType type, WorldMap.EMapStartingUnits mapStartingUnits, int[] unitTypesToPlace) {
			this.raceID = raceID;
			this.type = type;
			this.mapStartingUnits = mapStartingUnits;
			this.unitTypesToPlace = unitTypesToPlace;
		}
	}

	/** A tileset body that replaces its search string in the text of a map before it is read. */
	public static class MapTilesetDefinition {
		public String tilesetBodyFileName;
		public String tilesetSearchString;

		public MapTilesetDefinition(String tilesetBodyFileName, String tilesetSearchString) {
			this.tilesetBodyFileName = tilesetBodyFileName;
			this.tilesetSearchString = tilesetSearchString;
		}
	}

	public static class PlayerFilterType {
		public static final int NO_FILTER = 0;

		public int id;
		public String assetImageName;

		public PlayerFilterType(int id, String assetImageName) {
			this.id = id;
			this.assetImageName = assetImageName;
		}
	}

	public static class Hint {
		public int textID;

		public Hint(int textID) {
			this.textID = textID;
		}
	}

	// ---------------------------------------------------------------------------------------------
	// methods
	// ---------------------------------------------------------------------------------------------

	/**
	 * Called where the app starts or comes back: at the end of DefinesLoader.load, by MainMenu and
	 * GameForm. When Android brings the app back straight into one of these screens after its
	 * process was ended, the settings are loaded again first. The gems of each product are rebuilt
	 * from PAYMENT_IAP_BASE_DATA_AND_ORDER.
	 */
	public static void appStartPointEvent(Context context) {
		// The flag is set before any reload, so a call to this method made during the reload is
		// not treated as the first and cannot start a second reload.
		boolean first = !appStartPointReached;
		appStartPointReached = true;
		// A null APP_PREFIX on the first call means the app's loader has not run in this process,
		// as when Android restarts the process directly into a screen.
		if (first && APP_PREFIX == null) {
			Game.callReinitializer(context, Game.EReinitializeType.DEFINES);
		}
		// Filled in a new map that replaces the old one in a single step, so getGemForPack never
		// sees a half-filled map. A productID listed twice keeps the later pack's gems.
		HashMap<String, Integer> gems = new HashMap<>();
		for (IAPBaseData data : PAYMENT_IAP_BASE_DATA_AND_ORDER) {
			gems.put(data.productID, data.gemsToGive);
		}
		DONATE_GP_IN_APP_GEMS = gems;
	}

	/** Stores the time of the first start, once. */
	public static void ensureFirstGameStartStored() {
		// The getter stores the current time when nothing is stored yet. Calling it early
		// therefore starts a starter pack's hours at the first start, not at the first visit to
		// the shop.
		getFirstGameStartTs();
	}

	static long getFirstGameStartTs() {
		// 0 doubles as "not stored": it is the default returned when the key is absent.
		long ts = Prefs.get(PREF_KEY_FIRST_GAME_START_TS, 0L);
		if (ts == 0) {
			// Stored only once; later calls, even after restarts, read this value back from the
			// preferences.
			ts = System.currentTimeMillis();
			Prefs.set(PREF_KEY_FIRST_GAME_START_TS, ts);
		}
		return ts;
	}

	public static void setL(boolean l) {
		L = l;
	}

	/** Whether the detailed log is on. */
	public static boolean isL() {
		return L;
	}

	public static void logv(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void loge(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static boolean isControllerAi(EController controller) {
		// Null is not AI.
		return controller != null && controller != EController.HUMAN && controller != EController.MULTIPLAYER;
	}

	/** The first setup for these starting units (their name) and race, or null. */
	public static InitialUnitSetup getInitialUnitSetupByKey(String key, int race) {
		// Null before the game data is loaded: no setup.
		if (initialUnitSetups == null) return null;
		for (InitialUnitSetup setup : initialUnitSetups) {
			// Null entries and setups without starting units are skipped. The key is compared with
			// the enum constant's name, case included, and the first match in array order wins.
			if (setup != null && setup.raceID == race && setup.mapStartingUnits != null
					&& setup.mapStartingUnits.name().equals(key)) {
				return setup;
			}
		}
		return null;
	}

	/** XP level needed to build the unit type, 0 for none. */
	public static int getLevelReqOfUnitType(int unitType) {
		// The level table is keyed by unit type name, so the ID is translated first; a type absent
		// from the table needs level 0.
		Integer level = unitLevelReqs.get(FileHandling.translateUnitTypeIDToName(unitType));
		return level == null ? 0 : level;
	}

	/** The units before the first empty slot. */
	public static Unit[] unitArrayShrink(Unit[] units) {
		// Counts only up to the first null: for [a, b, null, c] the count is 2 and c is dropped.
		// The result is a new array and the input is left as it was; an array with no null is
		// copied whole.
		int count = 0;
		while (count < units.length && units[count] != null) count++;
		return Arrays.copyOf(units, count);
	}

	/** Largest number of rows or columns of a map. */
	public static int getMaxMapSize() {
		// A fixed limit; getMaxMapSizePreferred gives the lower value, 60.
		return 80;
	}

	/** Number of rows or columns above which a map may play slowly. */
	public static int getMaxMapSizePreferred() {
		return 60;
	}

	public static EColors[] getPlayerColors(boolean withNeutral) {
		// A new array on each call, so callers may change it.
		EColors[] players = {EColors.RED, EColors.BLUE, EColors.GREEN, EColors.YELLOW, EColors.ORANGE, EColors.PURPLE};
		if (!withNeutral) return players;
		// With the neutral colour, NO_PLAYER is appended as the seventh entry, at index 6.
		EColors[] all = Arrays.copyOf(players, players.length + 1);
		all[players.length] = EColors.NO_PLAYER;
		return all;
	}

	public static int getIntColor(EColors color) {
		// A null colour falls back to the neutral grey.
		return (color == null ? EColors.NO_PLAYER : color).argb;
	}

	public static int getIntNeutralGreyColor() {
		return EColors.NO_PLAYER.argb;
	}

	public static Color getColor(EColors color) {
		int c = getIntColor(color);
		// Alpha is always 1, whatever the colour's alpha byte.
		return new Color(getAndengineRed(c), getAndengineGreen(c), getAndengineBlue(c), 1f);
	}

	public static float getAndengineRed(int color) {
		// Each channel is returned as a fraction of 255. For 0xFF804020, red is 0x80 = 128, giving
		// about 0.502; green and blue below take bits 8–15 and 0–7 in the same way.
		return ((color >> 16) & 0xFF) / 255f;
	}

	public static float getAndengineGreen(int color) {
		return ((color >> 8) & 0xFF) / 255f;
	}

	public static float getAndengineBlue(int color) {
		return (color & 0xFF) / 255f;
	}

	/**
	 * A copy of the image in the player's colour: the parts drawn in red (red well above green and
	 * blue) take the colour, keeping their shade and alpha; the rest stays.
	 */
	public static Bitmap toColoredBitmap(Bitmap source, EColors color) {
		int w = source.getWidth();
		int h = source.getHeight();
		// One int per pixel, so a 1024 by 1024 image needs about 4 MB of ints.
		int[] px = new int[w * h];
		// Copies the source's ARGB values into the array row by row, with stride w; the source
		// bitmap is left unchanged.
		source.getPixels(px, 0, w, 0, 0, w, h);
		int target = getIntColor(color);
		for (int i = 0; i < px.length; i++) {
			int p = px[i];
			int r = (p >> 16) & 0xFF, g = (p >> 8) & 0xFF, b = p & 0xFF;
			// Skips fully transparent pixels and any pixel whose red is not more than twice its
			// green and twice its blue. For example, r=200, g=50, b=40 is recoloured (200 > 100
			// and 200 > 80), while r=100, g=60 is kept (100 ≤ 120).
			if ((p >>> 24) == 0 || r <= 2 * g || r <= 2 * b) continue;
			// Red serves as the shade: each target channel is scaled by r/255, so a target channel
			// of 255 with r=200 gives 200. Integer division rounds down.
			int nr = ((target >> 16) & 0xFF) * r / 255;
			int ng = ((target >> 8) & 0xFF) * r / 255;
			int nb = (target & 0xFF) * r / 255;
			// The source pixel's alpha byte is kept as it is.
			px[i] = (p & 0xFF000000) | (nr << 16) | (ng << 8) | nb;
		}
		// The result is always a new ARGB_8888 bitmap, whatever the source's config.
		Bitmap result = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		result.setPixels(px, 0, w, 0, 0, w, h);
		return result;
	}

	/** Time of a message, in seconds since 1970: the hour today, else the date too. */
	public static String getTimeString(long unixTs, long nowUnixTs) {
		Calendar then = Calendar.getInstance();
		// Seconds become milliseconds; both calendars use the device's default time zone, so
		// "today" means the local day.
		then.setTimeInMillis(unixTs * 1000);
		Calendar now = Calendar.getInstance();
		now.setTimeInMillis(nowUnixTs * 1000);
		// Same day means same year and same day of year. A message sent at 23:59 and read at 00:01
		// therefore shows its date.
		boolean sameDay = then.get(Calendar.YEAR) == now.get(Calendar.YEAR)
				&& then.get(Calendar.DAY_OF_YEAR) == now.get(Calendar.DAY_OF_YEAR);
		// Locale.US keeps Western digits whatever the device's language.
		return new SimpleDateFormat(sameDay ? "HH:mm" : "yyyy-MM-dd HH:mm", Locale.US).format(new Date(unixTs * 1000));
	}

	/** A span of seconds in minutes, or in hours from one hour on. */
	public static String getTimeDiffString(long seconds) {
		// Integer division truncates: 59 seconds shows 0 minutes, 3599 shows 59 minutes, and every
		// value from 3600 to 7199 shows 1 hour.
		if (seconds < 3600) {
			return (seconds / 60) + Lang.getString(R.string.running_games_list_txt_postfix_minute);
		}
		return (seconds / 3600) + Lang.getString(R.string.running_games_list_txt_postfix_hour);
	}

	/** The language the player chose in the settings, or null to follow the device. */
	public static String getTargetLocale() {
		// A stored empty string counts as no choice, the same as no stored value.
		String lang = Prefs.get(SettingsFragment.PREF_KEY_LANGUAGE, (String) null);
		return Tools.isStrEmpty(lang) ? null : lang;
	}

	/** Language of the texts to load over the default (English) ones; empty for English. */
	public static String getLocaleToUse() {
		String lang = getTargetLocale();
		// Without a choice in the settings, the device's language is used.
		if (lang == null) lang = Locale.getDefault().getLanguage();
		return Tools.cmpString(lang, Tools.DEFAULT_LANGUAGE) ? "" : lang;
	}

	/**
	 * Checked in this order; isProfaneText returns the first entry that matches a token.
	 */
	private static final String[] PROFANE_WORDS = {"fuck", "shit", "cunt", "bitch", "asshole", "bastard", "dick",
			"cock", "pussy", "whore", "slut", "fag", "nigger", "wanker", "twat", "motherfucker"};

	/** The first profane word in the text, or null. */
	public static String isProfaneText(String text) {
		if (text == null) return null;
		// Lower-casing with Locale.ROOT keeps the device language from changing letters, as a
		// Turkish locale would for I. Every run of non-letters, digits included, separates tokens.
		// A text that starts with a separator gives an empty first token, which matches nothing.
		for (String token : text.toLowerCase(Locale.ROOT).split("[^\\p{L}]+")) {
			for (String word : PROFANE_WORDS) {
				// Entries of four letters or more also match as the start of a longer token;
				// shorter entries must equal the whole token, so they do not match inside longer
				// words.
				if (token.equals(word) || word.length() >= 4 && token.startsWith(word)) {
					// Returns the list entry, not the token found in the text.
					return word;
				}
			}
		}
		return null;
	}

	/** Whether the text is profane; if it is, the player is told which word. */
	public static boolean isProfaneTextAndWarn(Context context, String text) {
		String word = isProfaneText(text);
		if (word == null) return false;
		// The quoted word and the localized warning go through ZTSPacket.repStr. Toast needs a
		// thread with a Looper, so call this from the UI thread.
		Toast.makeText(context, ZTSPacket.repStr(Lang.getString(R.string.profane_filter_profane_text_found), "'" + word + "'"),
				Toast.LENGTH_LONG).show();
		return true;
	}

	private static final String[] TC_NAME_PARTS = {"Ash", "Bel", "Cor", "Dun", "El", "Fal", "Gar", "Hal", "Ir", "Kel",
			"Lor", "Mar", "Nor", "Or", "Pen", "Ros", "Stan", "Tor", "Ul", "Wen"};
	private static final String[] TC_NAME_ENDS = {"ford", "ham", "ton", "wick", "by", "dale", "mere", "stead", "burg", "field"};
	private static final Random random = new Random();

	/** A made-up town name for a town centre. */
	public static String genTcName() {
		// 20 beginnings times 10 endings give 200 possible names. The same name can come up again,
		// since earlier results are not checked.
		return TC_NAME_PARTS[random.nextInt(TC_NAME_PARTS.length)] + TC_NAME_ENDS[random.nextInt(TC_NAME_ENDS.length)];
	}

	/** Gems a cosmetic of this rarity costs. */
	public static int getCosmeticPrice(CosmCommon.ECosmeticType type, CosmCommon.ECosmeticRarity rarity) {
		// Indexed by the rarity's ordinal, so the first rarity costs 20 and the fifth 300. The
		// type does not enter the price, and the rarity enum must have at most five values. A null
		// rarity is priced as COMMON.
		int[] byRarity = {20, 40, 80, 150, 300};
		return byRarity[(rarity == null ? CosmCommon.ECosmeticRarity.COMMON : rarity).ordinal()];
	}

	/** The packs bought once (starter and buyer packs) are not consumed; all others are. */
	public static boolean isConsumable(String productID) {
		// Any ID that is not one of the three one-time IDs, an unknown one included, counts as
		// consumable.
		return !Tools.cmpString(productID, PAYMENT_IN_APP_STARTER) && !Tools.cmpString(productID, PAYMENT_IN_APP_500_BUYER)
				&& !Tools.cmpString(productID, PAYMENT_IN_APP_1600_BUYER);
	}

	/** Gems of a product, or null for an unknown one. */
	public static Integer getGemForPack(String productID) {
		// Before the first appStartPointEvent the map is empty, so every ID gives null.
		return DONATE_GP_IN_APP_GEMS.get(productID);
	}

	public static boolean hasGemSourceMyApps() {
		return gemSourceMyApps != null && gemSourceMyApps.length > 0;
	}

	public static boolean needAdAppLovin() {
		// A key that Tools.isStrEmpty counts as empty turns the feature off; the two checks below
		// work the same way on their own fields.
		return !Tools.isStrEmpty(APP_AD_APPLOVIN_PRODUCT_KEY);
	}

	public static boolean needAdBuddyz() {
		return !Tools.isStrEmpty(APP_AD_BUDDIZ_PRODUCT_KEY);
	}

	public static boolean needGoogleCloudMessaging() {
		return !Tools.isStrEmpty(APP_GOOGLE_PLAY_PROJECT_NUMBER);
	}
}
