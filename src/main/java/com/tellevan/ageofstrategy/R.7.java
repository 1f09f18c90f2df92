package com.tellevan.ageofstrategy;

public final class R {
    public static final class string {
        private string() {}

        public static int U_MOUNTED = 2131954356;

        public static int U_MOUNTED_BIG_HP = 2131954357;

        public static int U_MOUNTED_INFANTRY = 2131954358;

        public static int U_MOUNTED_KNIGTHS = 2131954359;

        public static int U_MOUNTED_OTHERS = 2131954360;

        public static int U_NEUTRAL = 2131954361;

        public static int U_NON_BRIDGE_CARRIERS = 2131954362;

        public static int U_NORDIC = 2131954363;

        public static int U_NOT_CARRIED_AS_FOOT = 2131954364;

        public static int U_NO_UPGRADES = 2131954365;

        public static int U_NO_WEAPON_UPGRADE = 2131954366;

        public static int U_OBJECT = 2131954367;

        public static int U_OBSTACLE = 2131954368;

        public static int U_OTHER_BUILDINGS = 2131954369;

        public static int U_OTHER_BURNABLE = 2131954370;

        public static int U_OUTLAW = 2131954371;

        public static int U_PATROLLED = 2131954372;

        public static int U_PLANT = 2131954373;

        public static int U_POLEARM = 2131954374;

        public static int U_PRIMITIVE = 2131954375;

        public static int U_RANGED = 2131954376;

        public static int U_RELIGIOUS = 2131954377;

        public static int U_REMOTE_SUPPORT_ABILITY = 2131954378;

        public static int U_REPAIRER = 2131954379;

        public static int U_REPAIRING_INSIDE = 2131954380;

        public static int U_ROCKET = 2131954381;

        public static int U_ROMAN = 2131954382;

        public static int U_ROMAN_ARMY = 2131954383;

        public static int U_SCOUT = 2131954384;

        public static int U_SHIELD = 2131954385;

        public static int U_SHIELD_BIG = 2131954386;

        public static int U_SHIPS = 2131954387;

        public static int U_SHIP_ATTACK = 2131954388;

        public static int U_SHIP_BOARDING = 2131954389;

        public static int U_SHIP_LIGHT = 2131954390;

        public static int U_SHIP_LINE = 2131954391;

        public static int U_SHIP_NON_WAR = 2131954392;

        public static int U_SHIP_SIEGE_RANGE = 2131954393;

        public static int U_SHIP_TRANSPORT = 2131954394;

        public static int U_SIEGE_LIGHT = 2131954395;

        public static int U_SIEGE_MACHINE = 2131954396;

        public static int U_SIEGE_MACHINE_ARMORED = 2131954397;

        public static int U_SIMPLE = 2131954398;

        public static int U_SINIC = 2131954399;

        public static int U_SLAVIC = 2131954400;

        public static int U_SLING = 2131954401;

        public static int U_SLOW_CHARGE = 2131954402;

        public static int U_STEPPE = 2131954403;

        public static int U_STRUCTURE = 2131954404;

        public static int U_SUPPORT = 2131954405;

        public static int U_THROWING = 2131954406;

        public static int U_THROW_ABILITY = 2131954407;

        public static int U_TRAINING = 2131954408;

        public static int U_TRAINING_BASE_HEALERS = 2131954409;

        public static int U_TRAINING_BASE_INFANTRY = 2131954410;

        public static int U_TRAINING_BASE_MISC = 2131954411;

        public static int U_TRAINING_BASE_MOUNTED = 2131954412;

        public static int U_TRAINING_BASE_RANGED = 2131954413;

        public static int U_TRAINING_BASE_SHIPS = 2131954414;

        public static int U_TRAINING_BASE_SIEGE = 2131954415;

        public static int U_TRAINING_BASE_TECH = 2131954416;

        public static int U_TRAINING_CULTURAL = 2131954417;

        public static int U_TRAINING_FUN = 2131954418;

        public static int U_TRAINING_INFANTRY = 2131954419;

        public static int U_TRAINING_MEGA = 2131954420;

        public static int U_TRAINING_MOUNTED = 2131954421;

        public static int U_TRAINING_RANGED = 2131954422;

        public static int U_TRAINING_RELIGIOUS = 2131954423;

        public static int U_TRAINING_SCOUTS = 2131954424;

        public static int U_TRAINING_SHIPS = 2131954425;

        public static int U_TRAINING_SIEGE = 2131954426;

        public static int U_TRAINING_STEALTH = 2131954427;

        public static int U_TRAINING_TECH_ADVANCE = 2131954428;

        public static int U_TRAINING_TECH_SMITH = 2131954429;

        public static int U_TRAINING_UNIVERSAL = 2131954430;

        public static int U_TRAINING_WORKERS = 2131954431;

        public static int U_TRAP = 2131954432;

        public static int U_UNARMORED = 2131954433;

        public static int U_UNDERWATER = 2131954434;

        public static int U_UNKNOWN_MACHINE = 2131954435;

        public static int U_UTILISE_ROAD = 2131954436;

        public static int U_WAR_UNITS_GROUND = 2131954437;

        public static int U_WATER_TRANSPORTS = 2131954438;

        public static int U_WHEELS = 2131954439;

        public static int U_WORKERS = 2131954440;

        public static int XALEXCED_CHANGED__S = 2131954441;

        public static int app_name = 2131954569;

        public static int camp_easy = 2131954600;

        public static int camp_hard = 2131954601;

        public static int camp_hist = 2131954602;

        public static int camp_moderate = 2131954603;

        public static int campaign_menu_almost_got_it = 2131954604;

        public static int campaign_menu_battleheart = 2131954605;

        public static int campaign_menu_heir_to_the_throne = 2131954608;

        public static int campaign_menu_multiplayer_missions = 2131954613;

        public static int campaign_menu_puzzles = 2131954614;

        public static int campaign_menu_rebelking = 2131954615;

        public static int campaign_menu_story = 2131954616;

        public static int campaign_menu_story_across_worlds = 2131954617;

        public static int campaign_menu_story_ambition = 2131954618;

        public static int campaign_menu_story_anocobra = 2131954619;

        public static int campaign_menu_story_aquarias = 2131954620;

        public static int campaign_menu_story_arena_of_heroes = 2131954621;

        public static int campaign_menu_story_asgeir = 2131954622;

        public static int campaign_menu_story_beginners_manual = 2131954623;

        public static int campaign_menu_story_brodhers_war = 2131954624;

        public static int campaign_menu_story_camp_by = 2131954625;

        public static int campaign_menu_story_carnage = 2131954626;

        public static int campaign_menu_story_challenge = 2131954627;

        public static int campaign_menu_story_chronicles_of_sir_haric = 2131954628;

        public static int campaign_menu_story_crusade_reborn = 2131954630;

        public static int campaign_menu_story_deptusi = 2131954631;

        public static int campaign_menu_story_descent = 2131954632;

        public static int campaign_menu_story_exile = 2131954633;

        public static int campaign_menu_story_first_crusade = 2131954634;

        public static int campaign_menu_story_grave = 2131954635;

        public static int campaign_menu_story_great_arena = 2131954636;

        public static int campaign_menu_story_grim_company = 2131954637;

        public static int campaign_menu_story_hardeep = 2131954638;

        public static int campaign_menu_story_history_of_hunter = 2131954639;

        public static int campaign_menu_story_hornburghs = 2131954640;

        public static int campaign_menu_story_inquisition = 2131954641;

        public static int campaign_menu_story_invaders_campaign = 2131954642;

        public static int campaign_menu_story_japan_ruler = 2131954643;

        public static int campaign_menu_story_kingdom_come = 2131954644;

        public static int campaign_menu_story_kirk = 2131954645;

        public static int campaign_menu_story_lotr = 2131954646;

        public static int campaign_menu_story_maximus = 2131954647;

        public static int campaign_menu_story_maze_runner = 2131954648;

        public static int campaign_menu_story_mercenaries = 2131954649;

        public static int campaign_menu_story_mike = 2131954650;

        public static int campaign_menu_story_new_land = 2131954651;

        public static int campaign_menu_story_newby_challenges = 2131954652;

        public static int campaign_menu_story_nobunaga = 2131954653;

        public static int campaign_menu_story_nyadhos = 2131954654;

        public static int campaign_menu_story_nyadhos2 = 2131954655;

        public static int campaign_menu_story_others = 2131954656;

        public static int campaign_menu_story_owaguchuk = 2131954657;

        public static int campaign_menu_story_paths_of_rome = 2131954658;

        public static int campaign_menu_story_power_creep = 2131954659;

        public static int campaign_menu_story_rebel_planet = 2131954660;

        public static int campaign_menu_story_revolution = 2131954661;

        public static int campaign_menu_story_rise_of_allara = 2131954662;

        public static int campaign_menu_story_rise_of_jihoo = 2131954663;

        public static int campaign_menu_story_riseofnamu = 2131954664;

        public static int campaign_menu_story_savage_story = 2131954665;

        public static int campaign_menu_story_snowy_campaign = 2131954666;

        public static int campaign_menu_story_terror_of_the_seas = 2131954667;

        public static int campaign_menu_story_the_sea_people = 2131954668;

        public static int campaign_menu_story_two_kingdoms = 2131954669;

        public static int campaign_menu_story_valdoria = 2131954670;

        public static int campaign_menu_story_vengeful_throne = 2131954671;

        public static int campaign_menu_story_vikingage = 2131954672;

        public static int campaign_menu_story_wildlands = 2131954673;

        public static int campaign_menu_story_yaren = 2131954674;

        public static int campaign_menu_suharikingdom = 2131954675;

        public static int campaign_menu_war_of_darkians = 2131954678;

        public static int campaign_menu_war_of_factions = 2131954679;

        public static int ee_cool = 2131955054;

        public static int facebook_app_id = 2131955060;

        public static int facebook_authorities = 2131955061;

        public static int facebook_client_token = 2131955062;

        public static int game_tech_level_age_1 = 2131955179;

        public static int game_tech_level_age_2 = 2131955180;

        public static int game_tech_level_age_3 = 2131955181;

        public static int game_tech_level_ageless = 2131955182;

        public static int game_tech_level_full_tech = 2131955183;

        public static int game_tech_level_till_age_1 = 2131955186;

        public static int game_tech_level_till_age_2 = 2131955187;

        public static int game_tech_level_till_age_3 = 2131955188;

        public static int game_txt_tech_level_age_1 = 2131955195;

        public static int game_txt_tech_level_age_2 = 2131955196;

        public static int game_txt_tech_level_age_3 = 2131955197;

        public static int game_txt_tech_level_ageless = 2131955198;

        public static int game_txt_tech_level_full_tech = 2131955199;

        public static int game_txt_tech_level_till_age_1 = 2131955202;

        public static int game_txt_tech_level_till_age_2 = 2131955203;

        public static int game_txt_tech_level_till_age_3 = 2131955204;

        public static int gamemode_artifact_desc = 2131955220;

        public static int gamemode_last_town_desc = 2131955221;

        public static int gamemode_nomad_desc = 2131955222;

        public static int gamemode_regicide_desc = 2131955223;

        public static int gcm_defaultSenderId = 2131955224;

        public static int google_api_key = 2131955338;

        public static int google_app_id = 2131955339;

        public static int google_crash_reporting_api_key = 2131955340;

        public static int google_storage_bucket = 2131955341;

        public static int project_id = 2131955903;

        public static int shop_page_title_advancements = 2131956069;

        public static int shop_page_title_advancements_core = 2131956070;

        public static int shop_page_title_basic_and_blacksmith = 2131956071;

        public static int shop_page_title_basic_and_usables = 2131956072;

        public static int shop_page_title_basic_upgrades = 2131956073;

        public static int shop_page_title_celtic = 2131956074;

        public static int shop_page_title_chariot_and_elephants = 2131956075;

        public static int shop_page_title_exotic_tactics = 2131956076;

        public static int shop_page_title_hellenic = 2131956077;

        public static int shop_page_title_japanese = 2131956078;

        public static int shop_page_title_mercenaries = 2131956079;

        public static int shop_page_title_middleeast = 2131956080;

        public static int shop_page_title_nordic = 2131956081;

        public static int shop_page_title_primitive = 2131956082;

        public static int shop_page_title_religious = 2131956083;

        public static int shop_page_title_roman = 2131956084;

        public static int shop_page_title_ships_and_trade = 2131956085;

        public static int shop_page_title_slavic = 2131956086;

        public static int shop_page_title_steppe = 2131956087;

        public static int shop_page_title_tricks_and_traps = 2131956088;

        public static int tech_txt_quadrireme = 2131956113;

        public static int tech_txt_upgrade_unit_adv_warship = 2131956114;

        public static int tech_txt_upgrade_unit_heavy_catapult = 2131956115;

        public static int tech_txt_upgrade_unit_heavy_lancer = 2131956116;

        public static int tech_txt_upgrade_unit_man_at_arms = 2131956117;

        public static int unit_txt_advancementscenter = 2131956162;

        public static int unit_txt_alastar000 = 2131956163;

        public static int unit_txt_alastar001 = 2131956164;

        public static int unit_txt_alastar002 = 2131956165;

        public static int unit_txt_alastar011 = 2131956166;

        public static int unit_txt_alastar012 = 2131956167;

        public static int unit_txt_alastar022 = 2131956168;

        public static int unit_txt_alastar111 = 2131956169;

        public static int unit_txt_alastar112 = 2131956170;

        public static int unit_txt_alastar212 = 2131956171;

        public static int unit_txt_alastar222 = 2131956172;

        public static int unit_txt_alastar_epic = 2131956173;

        public static int unit_txt_archer = 2131956174;

        public static int unit_txt_archeryrange = 2131956175;

        public static int unit_txt_assassin = 2131956176;

        public static int unit_txt_axe_knight = 2131956177;

        public static int unit_txt_barracks = 2131956178;

        public static int unit_txt_battering_ram = 2131956179;

        public static int unit_txt_bird = 2131956180;

        public static int unit_txt_blacksmith = 2131956181;

        public static int unit_txt_boss1 = 2131956182;

        public static int unit_txt_boss2 = 2131956183;

        public static int unit_txt_boss3 = 2131956184;

        public static int unit_txt_bridge = 2131956185;

        public static int unit_txt_bridge_stone = 2131956186;

        public static int unit_txt_british_fireworkship = 2131956187;

        public static int unit_txt_broad_swordman = 2131956188;

        public static int unit_txt_broadswordsman = 2131956189;

        public static int unit_txt_building_advancements = 2131956190;

        public static int unit_txt_building_archery = 2131956191;

        public static int unit_txt_building_barracks = 2131956192;

        public static int unit_txt_building_blacksmith = 2131956193;

        public static int unit_txt_building_cannon_tower = 2131956194;

        public static int unit_txt_building_church = 2131956195;

        public static int unit_txt_building_dock = 2131956196;

        public static int unit_txt_building_siege = 2131956197;

        public static int unit_txt_building_stable = 2131956198;

        public static int unit_txt_bunny = 2131956199;

        public static int unit_txt_cannon_ship = 2131956200;

        public static int unit_txt_castle = 2131956201;

        public static int unit_txt_catapult = 2131956202;

        public static int unit_txt_catapult_ship = 2131956203;

        public static int unit_txt_centurion = 2131956204;

        public static int unit_txt_church = 2131956205;

        public static int unit_txt_cookie = 2131956206;

        public static int unit_txt_crossbowman = 2131956207;

        public static int unit_txt_defender = 2131956208;

        public static int unit_txt_destroyer = 2131956209;

        public static int unit_txt_disband_knight = 2131956210;

        public static int unit_txt_dock = 2131956211;

        public static int unit_txt_egypt_chariot = 2131956212;

        public static int unit_txt_egypt_peltast_upgrade = 2131956213;

        public static int unit_txt_egypt_spear_nile = 2131956214;

        public static int unit_txt_egypt_sword = 2131956215;

        public static int unit_txt_egypt_sword_hero = 2131956216;

        public static int unit_txt_elite_skirmisher = 2131956217;

        public static int unit_txt_fireship = 2131956218;

        public static int unit_txt_fortress = 2131956219;

        public static int unit_txt_great_transport = 2131956220;

        public static int unit_txt_greattransport = 2131956221;

        public static int unit_txt_halberdier = 2131956222;

        public static int unit_txt_heavy_horse_archer = 2131956223;

        public static int unit_txt_heavy_knight = 2131956224;

        public static int unit_txt_heavyknight = 2131956225;

        public static int unit_txt_high_priest = 2131956226;

        public static int unit_txt_hoplite = 2131956227;

        public static int unit_txt_jeanne_d_arc = 2131956228;

        public static int unit_txt_knight = 2131956229;

        public static int unit_txt_knight_hero = 2131956230;

        public static int unit_txt_longbowman = 2131956231;

        public static int unit_txt_lord = 2131956232;

        public static int unit_txt_lord_champion = 2131956233;

        public static int unit_txt_lord_huntress = 2131956234;

        public static int unit_txt_lord_paladin = 2131956235;

        public static int unit_txt_mega_building_castle = 2131956236;

        public static int unit_txt_missionary = 2131956237;

        public static int unit_txt_moneyman = 2131956238;

        public static int unit_txt_neutral_fire = 2131956239;

        public static int unit_txt_neutral_stones_dark = 2131956240;

        public static int unit_txt_neutral_stones_left = 2131956241;

        public static int unit_txt_neutral_stones_light = 2131956242;

        public static int unit_txt_neutral_stones_right = 2131956243;

        public static int unit_txt_neutral_stones_statue = 2131956244;

        public static int unit_txt_neutral_wall = 2131956245;

        public static int unit_txt_ornithopter = 2131956246;

        public static int unit_txt_palisade = 2131956247;

        public static int unit_txt_pikeman = 2131956248;

        public static int unit_txt_priest = 2131956249;

        public static int unit_txt_quadrireme = 2131956250;

        public static int unit_txt_ranger = 2131956251;

        public static int unit_txt_rocks = 2131956252;

        public static int unit_txt_samurai = 2131956253;

        public static int unit_txt_scout = 2131956254;

        public static int unit_txt_siegeworkshop = 2131956255;

        public static int unit_txt_skirmisher = 2131956256;

        public static int unit_txt_skirmishermaster = 2131956257;

        public static int unit_txt_slinger_master = 2131956258;

        public static int unit_txt_st_stephen = 2131956259;

        public static int unit_txt_stables = 2131956260;

        public static int unit_txt_sw_spaceship = 2131956261;

        public static int unit_txt_swordman = 2131956262;

        public static int unit_txt_tds_tower1 = 2131956263;

        public static int unit_txt_tds_tower2 = 2131956264;

        public static int unit_txt_tds_tower3 = 2131956265;

        public static int unit_txt_tds_tower4 = 2131956266;

        public static int unit_txt_tds_tower5 = 2131956267;

        public static int unit_txt_tds_tower6 = 2131956268;

        public static int unit_txt_tds_tower7 = 2131956269;

        public static int unit_txt_tds_tower8 = 2131956270;

        public static int unit_txt_tds_worker = 2131956271;

        public static int unit_txt_tech_upgrade_templar_upgrade = 2131956272;

        public static int unit_txt_templar = 2131956273;

        public static int unit_txt_templar_upgrade = 2131956274;

        public static int unit_txt_tower = 2131956275;

        public static int unit_txt_trainee000 = 2131956276;

        public static int unit_txt_trainee001 = 2131956277;

        public static int unit_txt_trainee002 = 2131956278;

        public static int unit_txt_trainee003 = 2131956279;

        public static int unit_txt_trainee011 = 2131956280;

        public static int unit_txt_trainee012 = 2131956281;

        public static int unit_txt_trainee013 = 2131956282;

        public static int unit_txt_trainee021 = 2131956283;

        public static int unit_txt_trainee022 = 2131956284;

        public static int unit_txt_trainee023 = 2131956285;

        public static int unit_txt_trainee111 = 2131956286;

        public static int unit_txt_trainee112 = 2131956287;

        public static int unit_txt_trainee113 = 2131956288;

        public static int unit_txt_trainee121 = 2131956289;

        public static int unit_txt_trainee122 = 2131956290;

        public static int unit_txt_trainee123 = 2131956291;

        public static int unit_txt_trainee211 = 2131956292;

        public static int unit_txt_trainee212 = 2131956293;

        public static int unit_txt_trainee221 = 2131956294;

        public static int unit_txt_trainee222 = 2131956295;

        public static int unit_txt_trainee223 = 2131956296;

        public static int unit_txt_trainee_epic = 2131956297;

        public static int unit_txt_transport = 2131956298;

        public static int unit_txt_transportship = 2131956299;

        public static int unit_txt_trebuchet = 2131956300;

        public static int unit_txt_trojan_horse = 2131956301;

        public static int unit_txt_turtle_ship = 2131956302;

        public static int unit_txt_unit_celt = 2131956303;

        public static int unit_txt_unit_forest_sentry = 2131956304;

        public static int unit_txt_unit_mace = 2131956305;

        public static int unit_txt_unit_mongol = 2131956306;

        public static int unit_txt_us = 2131956307;

        public static int unit_txt_viking = 2131956308;

        public static int unit_txt_wagon = 2131956309;

        public static int unit_txt_wall = 2131956310;

        public static int unit_txt_warship = 2131956311;

        public static int unit_txt_william_wallace = 2131956312;

        public static int unit_txt_worker = 2131956313;
    }
}
