package com.tellevan.ageofstrategy;

public final class R {

    public static final class drawable {
        public static int aos_waypoint = 2131230849;
        public static int bg_shop_card = 2131230911;
        public static int ic_action_search = 2131231038;
        public static int logo = 2131231077;
        public static int logo_christmas = 2131231078;
        public static int splash = 2131231183;
        public static int splasho = 2131231184;

        private drawable() {
        }
    }

    public static final class id {
        public static int btAcrossWorlds = 2131361998;
        public static int btAnocobra = 2131362004;
        public static int btCampaignBeginnersManual = 2131362012;
        public static int btCampaignCustom = 2131362013;
        public static int btCampaignFictive = 2131362014;
        public static int btCampaignHeirToTheThrone = 2131362015;
        public static int btCampaignHistorical = 2131362016;
        public static int btCampaignHungary = 2131362017;
        public static int btCampaignMarket = 2131362018;
        public static int btCampaignMultiplayerMissions = 2131362019;
        public static int btCampaignPowerCreep = 2131362020;
        public static int btCampaignRebelKing = 2131362021;
        public static int btCampaignStory = 2131362022;
        public static int btCampaignStoryAmbition = 2131362023;
        public static int btCampaignStoryAquarias = 2131362024;
        public static int btCampaignStoryAsgeirCampaign = 2131362025;
        public static int btCampaignStoryBattleheart = 2131362026;
        public static int btCampaignStoryBrothersWar = 2131362027;
        public static int btCampaignStoryCarnage = 2131362028;
        public static int btCampaignStoryChallenge = 2131362029;
        public static int btCampaignStoryContainer = 2131362030;
        public static int btCampaignStoryDescent = 2131362031;
        public static int btCampaignStoryExiled = 2131362032;
        public static int btCampaignStoryFirstCrusade = 2131362033;
        public static int btCampaignStoryGrave = 2131362034;
        public static int btCampaignStoryGreatArena = 2131362035;
        public static int btCampaignStoryGrimCompany = 2131362036;
        public static int btCampaignStoryHornburghs = 2131362037;
        public static int btCampaignStoryInquisition = 2131362038;
        public static int btCampaignStoryJapanRuler = 2131362039;
        public static int btCampaignStoryKingdomCome = 2131362040;
        public static int btCampaignStoryMaximus = 2131362041;
        public static int btCampaignStoryMazeRunner = 2131362042;
        public static int btCampaignStoryMercenaries = 2131362043;
        public static int btCampaignStoryNewLand = 2131362044;
        public static int btCampaignStoryNewbieChallenges = 2131362045;
        public static int btCampaignStoryNobunaga = 2131362046;
        public static int btCampaignStoryNyadhos = 2131362047;
        public static int btCampaignStoryNyadhos2 = 2131362048;
        public static int btCampaignStoryOwaguchuk = 2131362049;
        public static int btCampaignStoryPathsOfRome = 2131362050;
        public static int btCampaignStoryPuzzles = 2131362051;
        public static int btCampaignStoryRebelPlanet = 2131362052;
        public static int btCampaignStoryRevolution = 2131362053;
        public static int btCampaignStoryRiseOfAllara = 2131362054;
        public static int btCampaignStoryRiseOfJihoo = 2131362055;
        public static int btCampaignStoryRiseOfNamu = 2131362056;
        public static int btCampaignStorySavageStory = 2131362057;
        public static int btCampaignStorySnowyCampaign = 2131362058;
        public static int btCampaignStoryTerrorOfTheSeas = 2131362059;
        public static int btCampaignStoryTwoKingdoms = 2131362060;
        public static int btCampaignStoryVengefulThrone = 2131362061;
        public static int btCampaignStoryVikingAge = 2131362062;
        public static int btCampaignStoryWarOfDarkians = 2131362063;
        public static int btCampaignStoryWarOfFactions = 2131362064;
        public static int btCampaignStoryYaren = 2131362065;
        public static int btCampaignSuhariKingdom = 2131362066;
        public static int btCampaignUser = 2131362068;
        public static int btCampaignalmostGotIt = 2131362069;
        public static int btChroniclesOfSirHaric = 2131362074;
        public static int btClose = 2131362076;
        public static int btCrusadeReborn = 2131362104;
        public static int btDonateEmail = 2131362119;
        public static int btDonateGift = 2131362120;
        public static int btFb = 2131362126;
        public static int btForum1 = 2131362130;
        public static int btForum2 = 2131362131;
        public static int btForum3 = 2131362132;
        public static int btForum4 = 2131362133;
        public static int btForum5 = 2131362134;
        public static int btForum6 = 2131362135;
        public static int btHistoryOfHunter = 2131362148;
        public static int btInvadersCampaign = 2131362155;
        public static int btMarket = 2131362174;
        public static int btTheSeaPeople = 2131362252;
        public static int btValdoria = 2131362266;
        public static int btWildlands = 2131362270;
        public static int imageView1 = 2131362691;
        public static int imgBackground = 2131362700;
        public static int imgLogo = 2131362710;
        public static int scrollView1 = 2131363175;
        public static int textView1 = 2131363309;
        public static int textView1e = 2131363312;
        public static int textView1h = 2131363313;
        public static int textView1m = 2131363314;
        public static int textView2 = 2131363315;
        public static int textView3 = 2131363323;
        public static int textView4 = 2131363324;
        public static int textViewHist = 2131363332;
        public static int txHint = 2131363387;
        public static int txPromote_txt1 = 2131363413;
        public static int txtLoadProgress = 2131363443;

        private id() {
        }
    }

    public static final class layout {
        public static int activity_splash = 2131558448;
        public static int campaign_sub_menu = 2131558457;
        public static int campaign_sub_menu_storylines = 2131558458;
        public static int delme_promote = 2131558476;

        private layout() {
        }
    }

    public static final class mipmap {
        public static int ic_launcher = 2131755008;
        public static int ic_launcher_background = 2131755009;
        public static int ic_launcher_foreground = 2131755010;
        public static int ic_launcher_round = 2131755011;

        private mipmap() {
        }
    }

    public static final class raw {
        public static int camp_historical_cannae = 2131886081;
        public static int camp_story_ambition_14 = 2131886082;
        public static int camp_story_ambition_15 = 2131886083;
        public static int camp_story_ambition_16 = 2131886084;
        public static int camp_story_ambition_17 = 2131886085;
        public static int camp_story_ambition_18 = 2131886086;
        public static int camp_story_ambition_19 = 2131886087;
        public static int camp_story_ambition_20 = 2131886088;
        public static int camp_story_ambition_21 = 2131886089;
        public static int camp_story_crusade_01 = 2131886090;
        public static int camp_story_crusader_01 = 2131886091;
        public static int camp_story_grim_company_01 = 2131886092;
        public static int camp_story_grim_company_02 = 2131886093;
        public static int camp_story_grim_company_03 = 2131886094;
        public static int camp_story_hornburghs_dominion_7 = 2131886095;
        public static int camp_story_mercenaries_1 = 2131886096;
        public static int camp_story_mercenaries_2 = 2131886097;
        public static int camp_story_mercenaries_3 = 2131886098;
        public static int camp_story_mercenaries_4 = 2131886099;
        public static int camp_story_mercenaries_5 = 2131886100;
        public static int camp_story_mercenaries_6 = 2131886101;
        public static int camp_story_mercenaries_7 = 2131886102;
        public static int camp_story_mercenaries_8 = 2131886103;
        public static int camp_story_mercenaries_9 = 2131886104;
        public static int camp_story_owaguchuk_1 = 2131886105;
        public static int camp_story_tds_01 = 2131886106;
        public static int camp_story_tds_02 = 2131886107;
        public static int camp_story_tds_03 = 2131886108;
        public static int camp_user_2015_easter = 2131886109;
        public static int camp_user_dylan_map_strategic_2 = 2131886110;
        public static int camp_user_jasen_futile_defence = 2131886111;
        public static int camp_user_jasen_island_overlords = 2131886112;
        public static int camp_user_usa = 2131886113;
        public static int camp_user_v2_2014_christmas = 2131886114;
        public static int camp_user_v2_rpg_boot_camp = 2131886115;
        public static int campaign_300 = 2131886116;
        public static int campaign_battle_trebia = 2131886117;
        public static int campaign_genghis_khan_great_wall = 2131886118;
        public static int campaign_hastings = 2131886119;
        public static int campaign_hun_955_ausburg = 2131886120;
        public static int campaign_hun_conquer = 2131886121;
        public static int campaign_hun_invasions_1 = 2131886122;
        public static int campaign_hun_kaland2_morva_902 = 2131886123;
        public static int campaign_hun_kaland3_with_italy_905 = 2131886124;
        public static int campaign_hun_kaland4_saxonia_906 = 2131886125;
        public static int campaign_hun_kaland5_pozsonyi_907 = 2131886126;
        public static int campaign_jeanne_d_arc = 2131886127;
        public static int campaign_marathon = 2131886128;
        public static int campaign_stamfordbridge = 2131886129;
        public static int campaign_story_ambition_1 = 2131886130;
        public static int campaign_story_ambition_10 = 2131886131;
        public static int campaign_story_ambition_11 = 2131886132;
        public static int campaign_story_ambition_12 = 2131886133;
        public static int campaign_story_ambition_13 = 2131886134;
        public static int campaign_story_ambition_2 = 2131886135;
        public static int campaign_story_ambition_3 = 2131886136;
        public static int campaign_story_ambition_4 = 2131886137;
        public static int campaign_story_ambition_5 = 2131886138;
        public static int campaign_story_ambition_6 = 2131886139;
        public static int campaign_story_ambition_7 = 2131886140;
        public static int campaign_story_ambition_8 = 2131886141;
        public static int campaign_story_ambition_9 = 2131886142;
        public static int campaign_story_carnage_1 = 2131886143;
        public static int campaign_story_carnage_2 = 2131886144;
        public static int campaign_story_carnage_3 = 2131886145;
        public static int campaign_story_carnage_4 = 2131886146;
        public static int campaign_story_carnage_5 = 2131886147;
        public static int campaign_story_carnage_6 = 2131886148;
        public static int campaign_story_fightforwater = 2131886149;
        public static int campaign_story_gorgon_delight_1 = 2131886150;
        public static int campaign_story_gorgon_delight_2 = 2131886151;
        public static int campaign_story_gorgon_delight_3 = 2131886152;
        public static int campaign_story_gorgon_delight_4 = 2131886153;
        public static int campaign_story_hornburghs_dominion_08 = 2131886154;
        public static int campaign_story_hornburghs_dominion_1 = 2131886155;
        public static int campaign_story_hornburghs_dominion_2 = 2131886156;
        public static int campaign_story_hornburghs_dominion_3 = 2131886157;
        public static int campaign_story_hornburghs_dominion_4 = 2131886158;
        public static int campaign_story_hornburghs_dominion_5 = 2131886159;
        public static int campaign_story_hornburghs_dominion_6 = 2131886160;
        public static int campaign_story_maximus_1 = 2131886161;
        public static int campaign_story_maximus_2 = 2131886162;
        public static int campaign_story_maximus_3 = 2131886163;
        public static int campaign_story_maximus_4 = 2131886164;
        public static int campaign_story_new_land_1 = 2131886165;
        public static int campaign_story_new_land_2 = 2131886166;
        public static int campaign_story_new_land_3 = 2131886167;
        public static int campaign_story_new_land_4 = 2131886168;
        public static int campaign_story_nyadhos2_01 = 2131886169;
        public static int campaign_story_nyadhos2_02 = 2131886170;
        public static int campaign_story_nyadhos2_03 = 2131886171;
        public static int campaign_story_nyadhos2_04 = 2131886172;
        public static int campaign_story_nyadhos2_05 = 2131886173;
        public static int campaign_story_nyadhos2_06 = 2131886174;
        public static int campaign_story_nyadhos2_07 = 2131886175;
        public static int campaign_story_nyadhos2_08 = 2131886176;
        public static int campaign_story_nyadhos2_09 = 2131886177;
        public static int campaign_story_nyadhos2_10 = 2131886178;
        public static int campaign_story_nyadhos2_11 = 2131886179;
        public static int campaign_story_nyadhos2_12 = 2131886180;
        public static int campaign_story_nyadhos_01 = 2131886181;
        public static int campaign_story_nyadhos_02 = 2131886182;
        public static int campaign_story_nyadhos_03 = 2131886183;
        public static int campaign_story_nyadhos_04 = 2131886184;
        public static int campaign_story_nyadhos_05 = 2131886185;
        public static int campaign_story_nyadhos_06 = 2131886186;
        public static int campaign_story_nyadhos_07 = 2131886187;
        public static int campaign_story_nyadhos_08 = 2131886188;
        public static int campaign_story_nyadhos_09 = 2131886189;
        public static int campaign_story_nyadhos_10 = 2131886190;
        public static int campaign_story_nyadhos_11 = 2131886191;
        public static int campaign_story_nyadhos_12 = 2131886192;
        public static int campaign_story_revolution_1 = 2131886193;
        public static int campaign_story_revolution_10 = 2131886194;
        public static int campaign_story_revolution_11 = 2131886195;
        public static int campaign_story_revolution_12 = 2131886196;
        public static int campaign_story_revolution_13 = 2131886197;
        public static int campaign_story_revolution_14 = 2131886198;
        public static int campaign_story_revolution_2 = 2131886199;
        public static int campaign_story_revolution_3 = 2131886200;
        public static int campaign_story_revolution_4 = 2131886201;
        public static int campaign_story_revolution_5 = 2131886202;
        public static int campaign_story_revolution_6 = 2131886203;
        public static int campaign_story_revolution_7 = 2131886204;
        public static int campaign_story_revolution_8 = 2131886205;
        public static int campaign_story_revolution_9 = 2131886206;
        public static int campaign_story_stolenkingdom_1 = 2131886207;
        public static int campaign_troy_40 = 2131886208;
        public static int campaign_ww_falkirk = 2131886209;
        public static int campaign_ww_stirling = 2131886210;
        public static int fiction_tutorial_bridge = 2131886213;
        public static int fiction_tutorial_convert = 2131886214;
        public static int fiction_tutorial_move_explore = 2131886215;
        public static int fiction_tutorial_move_explore2 = 2131886216;
        public static int fiction_tutorial_occupy = 2131886217;
        public static int fiction_tutorial_produce = 2131886218;
        public static int fiction_tutorial_waypoint = 2131886219;
        public static int preset_mutilplayer_single_guadalcanal = 2131886225;
        public static int preset_mutilplayer_single_pirate_strategy = 2131886226;
        public static int preset_mutilplayer_single_port = 2131886227;
        public static int tutorial_school_attack = 2131886228;
        public static int tutorial_school_conserve = 2131886229;
        public static int tutorial_school_noflank = 2131886230;

        private raw() {
        }
    }

    public static final class string {
        public static int ACH_50_UPGRADES = 2131951616;
        public static int ACH_5_UPGRADES = 2131951617;
        public static int ACH_BUILD_20_GATES = 2131951618;
        public static int ACH_BUILD_4_MEGA_BLD_IN_ONE_GAME = 2131951619;
        public static int ACH_CONVERT_20_IN_ONE_GAME = 2131951620;
        public static int ACH_CONVERT_5_IN_ONE_TURN = 2131951621;
        public static int ACH_DONATE_FOR_10_GEMS = 2131951622;
        public static int ACH_DONATE_FOR_400_GEMS = 2131951623;
        public static int ACH_DONATE_FOR_600_GEMS = 2131951624;
        public static int ACH_IN_GAME_CHAT_10_TIMES_IN_ONE_GAME = 2131951625;
        public static int ACH_KILL_1000 = 2131951626;
        public static int ACH_KILL_10000 = 2131951627;
        public static int ACH_KILL_500 = 2131951628;
        public static int ACH_KILL_5000 = 2131951629;
        public static int ACH_USED_10_UPGRADE_EFFECTS = 2131951630;
        public static int ALTERNATIVES2__S = 2131951631;
        public static int ALTERNATIVES__S = 2131951632;
        public static int ANIM__S = 2131951633;
        public static int BOARDING_HOOKS_ATTACK_BASED = 2131951635;
        public static int BOARDING_HOOKS_CONST = 2131951636;
        public static int BOARDING_HOOKS_CONST_SPEED_SELF = 2131951637;
        public static int BOARDING_HOOKS_SPEED = 2131951638;
        public static int BOARDING_HOOKS_SPEED_ATTACK_BASED = 2131951639;
        public static int BOARDING_HOOKS_SPEED_SELF = 2131951640;
        public static int BYZANTINE__S = 2131951641;
        public static int CAT_ARCHER = 2131951642;
        public static int CAT_BUILDING = 2131951643;
        public static int CAT_INFANTRY = 2131951644;
        public static int CAT_SHIP = 2131951645;
        public static int COHORT_69TH__S = 2131951646;
        public static int COHORT_70TH__S = 2131951647;
        public static int CRIMSON__S = 2131951648;
        public static int DARK_AGES__S = 2131951649;
        public static int DOC_ANIMALS = 2131951650;
        public static int DOC_BUILDINGS = 2131951651;
        public static int DOC_MAP_UNITS = 2131951652;
        public static int DOC_MELEE_FOOT = 2131951653;
        public static int DOC_MISC_SUPPORT = 2131951654;
        public static int DOC_MOUNTED = 2131951655;
        public static int DOC_OTHERS = 2131951656;
        public static int DOC_RANGED_FLESH_AND_BLOOD = 2131951657;
        public static int DOC_SHIPS = 2131951658;
        public static int DOC_SIEGE = 2131951659;
        public static int DRAXOLAN_GUARDIANS__S = 2131951660;
        public static int DRAXOLAN_MARAUDERS__S = 2131951661;
        public static int DREWN_BUILDINGS__S = 2131951662;
        public static int DREWN_CRUSADERS__S = 2131951663;
        public static int D_ARMY__S = 2131951664;
        public static int EFFECT_5_ARMORS = 2131951675;
        public static int EFFECT_ADDED_DAMAGE_ANTI_MOUNTED = 2131951676;
        public static int EFFECT_ADDED_DAMAGE_ANTI_MOUNTED_WEAKER = 2131951677;
        public static int EFFECT_AFFECT_MINUS_20_SIEGE = 2131951678;
        public static int EFFECT_AFFECT_MINUS_8_ARROW = 2131951679;
        public static int EFFECT_AFFECT_MINUS_8_TREBUCHET_SHOT = 2131951680;
        public static int EFFECT_AFFECT_SHURIKEN_DAMAGE = 2131951681;
        public static int EFFECT_ALL_TO_ROWS = 2131951682;
        public static int EFFECT_ALL_TO_ROWS_SPEED_BOOST = 2131951683;
        public static int EFFECT_ARMOR_BREAK = 2131951684;
        public static int EFFECT_ARMOR_PIERCING_DAMAGE_1HP = 2131951685;
        public static int EFFECT_ARMOR_PIERCING_DAMAGE_2HP = 2131951686;
        public static int EFFECT_ARMOR_PIERCING_DAMAGE_4HP = 2131951687;
        public static int EFFECT_ARROW_5HP = 2131951688;
        public static int EFFECT_ARROW_DAMAGE = 2131951689;
        public static int EFFECT_ARROW_DEFENCE_BOOST_GREAT = 2131951690;
        public static int EFFECT_ASSASINATE = 2131951691;
        public static int EFFECT_ASSASINATE_EFFECT = 2131951692;
        public static int EFFECT_ASSASINATION = 2131951693;
        public static int EFFECT_ASSASINATION_DAMAGE = 2131951694;
        public static int EFFECT_ASSASINATION_SWEEP_INSIDE = 2131951695;
        public static int EFFECT_ASSASINATION_SWEEP_INSIDE_REAL = 2131951696;
        public static int EFFECT_ASSASINATION_SWEEP_INSIDE_USELESS_FILTER = 2131951697;
        public static int EFFECT_ASSASIN_DAGGER_THROW = 2131951698;
        public static int EFFECT_ASSASIN_DAGGER_THROW_DAMAGE = 2131951699;
        public static int EFFECT_ASSASIN_INSIDE_AURA = 2131951700;
        public static int EFFECT_ASSASIN_INSIDE_DAMAGE = 2131951701;
        public static int EFFECT_AURA_BUSHIDO = 2131951702;
        public static int EFFECT_AURA_CAMEL_FEAR = 2131951703;
        public static int EFFECT_AURA_CARRIED_ARROW_DEFENCE_GREAT = 2131951704;
        public static int EFFECT_AURA_CARRIED_DEFENCE = 2131951705;
        public static int EFFECT_AURA_COMPANION_TRAINING = 2131951706;
        public static int EFFECT_AURA_DIVINE_RIGHT = 2131951707;
        public static int EFFECT_AURA_DRUM_BEAT_UNLIMITED = 2131951708;
        public static int EFFECT_AURA_FERVOR = 2131951709;
        public static int EFFECT_AURA_FLYING_UNLIMITED = 2131951710;
        public static int EFFECT_AURA_HIGH_MORALE_ULIMITED = 2131951711;
        public static int EFFECT_AURA_HOLY_MISSION = 2131951712;
        public static int EFFECT_AURA_LEGION_MISSILE_TACTICS = 2131951713;
        public static int EFFECT_AURA_LEGION_TRAINING = 2131951714;
        public static int EFFECT_AURA_LEGION_ULIMITED = 0x7f130063;
        public static int EFFECT_AURA_LOW_MORALE_CLOSE_RANGE = 0x7f130064;
        public static int EFFECT_AURA_LOW_MORALE_ULIMITED = 0x7f130065;
        public static int EFFECT_AURA_MANDATE_OF_HEAVEN = 0x7f130066;
        public static int EFFECT_AURA_REAL_DRUM_BEAT_UNLIMITED = 0x7f130067;
        public static int EFFECT_AURA_SIEGE_BONUS = 0x7f130068;
        public static int EFFECT_AURA_SIEGE_MELEE_BONUS = 0x7f130069;
        public static int EFFECT_BASTION_OF_FAITH = 0x7f13006A;
        public static int EFFECT_BASTION_OF_FAITH_ADDED = 0x7f13006B;
        public static int EFFECT_BLACKSMITH_ARMORS = 0x7f13006C;
        public static int EFFECT_BLACKSMITH_TOOLS = 0x7f13006D;
        public static int EFFECT_BLACKSMITH_WEAPONS = 0x7f13006E;
        public static int EFFECT_BLESSING_OF_THE_HUNT = 0x7f13006F;
        public static int EFFECT_BLESSING_OF_THE_HUNT_ENCHANTMENT = 0x7f130070;
        public static int EFFECT_BLESSING_OF_THE_WAR = 0x7f130071;
        public static int EFFECT_BLESSING_OF_THE_WAR_ENCHANTMENT = 0x7f130072;
        public static int EFFECT_BOARDING_ATTEMPT_CONVERSION = 0x7f130073;
        public static int EFFECT_BOARDING_HOOKS = 0x7f130074;
        public static int EFFECT_BOARDING_HOOKS_CONST = 0x7f130075;
        public static int EFFECT_BOARDING_HOOKS_SPEED_DECREASE = 0x7f130076;
        public static int EFFECT_BOARDING_HOOKS_SPEED_DECREASE_CONST = 0x7f130077;
        public static int EFFECT_BOLT_HEAVY_ARROW_DAMAGE = 0x7f130078;
        public static int EFFECT_BOMBARD_PREPARATION = 0x7f130079;
        public static int EFFECT_BROKEN_ARMOR = 0x7f13007A;
        public static int EFFECT_BUILD_ROAD_OVER_BUILDING = 0x7f13007B;
        public static int EFFECT_BURN_IT_ALL_MELEE = 0x7f13007C;
        public static int EFFECT_BURN_IT_ALL_MELEE_AURA = 0x7f13007D;
        public static int EFFECT_BURN_IT_ALL_MELEE_EFFECT = 0x7f13007E;
        public static int EFFECT_BURN_IT_ALL_MELEE_WEAPON_EFFECT = 0x7f13007F;
        public static int EFFECT_BURN_IT_ALL_RANGED = 0x7f130080;
        public static int EFFECT_BURN_IT_ALL_RANGED_AURA = 0x7f130081;
        public static int EFFECT_BURN_IT_ALL_RANGED_EFFECT = 0x7f130082;
        public static int EFFECT_BURN_IT_ALL_RANGED_WEAPON_EFFECT = 0x7f130083;
        public static int EFFECT_BUSHIDO = 0x7f130084;
        public static int EFFECT_CAMEL_FEAR = 0x7f130085;
        public static int EFFECT_CANNONBALL_DAMAGE = 0x7f130086;
        public static int EFFECT_CARRIED_ARROW_DEFENCE_GREAT = 0x7f130087;
        public static int EFFECT_CARRIED_DEFENCE = 0x7f130088;
        public static int EFFECT_CHAINED = 0x7f130089;
        public static int EFFECT_CHAINED_SPEED_DECREASE1 = 0x7f13008A;
        public static int EFFECT_CHAINED_SPEED_DECREASE2 = 0x7f13008B;
        public static int EFFECT_CHAINED_SPEED_DECREASE3 = 0x7f13008C;
        public static int EFFECT_CHAKRAM_DAMAGE = 0x7f13008D;
        public static int EFFECT_CHANTS = 0x7f13008E;
        public static int EFFECT_CHANTS_CONVINCER = 0x7f13008F;
        public static int EFFECT_CHANTS_HEALER = 0x7f130090;
        public static int EFFECT_COMPANION_TRAINING = 0x7f130091;
        public static int EFFECT_CONSTRUCTION_MATERIALS = 0x7f130092;
        public static int EFFECT_CONVERSION = 0x7f130093;
        public static int EFFECT_CONVERSION_SHIPS = 0x7f130094;
        public static int EFFECT_CONVERTED_RESISTANCE_LOWERING = 0x7f130095;
        public static int EFFECT_CONVERT_FILTERING = 0x7f130096;
        public static int EFFECT_CORE_HEAL = 0x7f130097;
        public static int EFFECT_CORE_HEAL_SELF = 0x7f130098;
        public static int EFFECT_CORSAIR_GET_SHIP = 0x7f130099;
        public static int EFFECT_CORSAIR_LEAVE_SHIP = 0x7f13009A;
        public static int EFFECT_DAMAGE_ANTI_MOUNTED = 0x7f13009B;
        public static int EFFECT_DAMAGE_ANTI_MOUNTED_WEAKER = 0x7f13009C;
        public static int EFFECT_DAMAGE_ARMOR_PIERCING_1HP = 0x7f13009D;
        public static int EFFECT_DAMAGE_ARMOR_PIERCING_2HP = 0x7f13009E;
        public static int EFFECT_DAMAGE_ARMOR_PIERCING_4HP = 0x7f13009F;
        public static int EFFECT_DAMAGE_RAM = 0x7f1300A0;
        public static int EFFECT_DAMAGE_RAM_AREA = 0x7f1300A1;
        public static int EFFECT_DAMAGE_RAM_AREA_WEAKER = 0x7f1300A2;
        public static int EFFECT_DAMAGE_RAM_WEAKER = 0x7f1300A3;
        public static int EFFECT_DECLARE_ONI = 0x7f1300A4;
        public static int EFFECT_DEDICATED_REPAIR = 0x7f1300A5;
        public static int EFFECT_DEFENCE_BOOST = 0x7f1300A6;
        public static int EFFECT_DELAY_LEAVING = 0x7f1300A7;
        public static int EFFECT_DELAY_LEAVING_APPLY = 0x7f1300A8;
        public static int EFFECT_DELAY_LEAVING_APPLY_EFFECT = 0x7f1300A9;
        public static int EFFECT_DELAY_LEAVING_AURA = 0x7f1300AA;
        public static int EFFECT_DEMORALISE = 0x7f1300AB;
        public static int EFFECT_DEPTH_SOUNDING = 0x7f1300AC;
        public static int EFFECT_DEPTH_SOUNDING_SIGHT = 0x7f1300AD;
        public static int EFFECT_DISABLED = 0x7f1300AE;
        public static int EFFECT_DISMISS_PROPAGANDA = 0x7f1300AF;
        public static int EFFECT_DISMISS_PROPAGANDA_ADDED = 0x7f1300B0;
        public static int EFFECT_DISMISS_PROPAGANDA_ENEMIES = 0x7f1300B1;
        public static int EFFECT_DISMISS_PROPAGANDA_ENEMIES_ADDED = 0x7f1300B2;
        public static int EFFECT_DISPELLING = 0x7f1300B3;
        public static int EFFECT_DIVINE_RIGHT = 0x7f1300B4;
        public static int EFFECT_DOUBLE_FIRE = 0x7f1300B5;
        public static int EFFECT_DOUBLE_STRIKE = 0x7f1300B6;
        public static int EFFECT_DRUM_BEAT = 0x7f1300B7;
        public static int EFFECT_EE_MELEE_SIEGE_BONUS = 0x7f1300B8;
        public static int EFFECT_ELEPHANT_RUN = 0x7f1300B9;
        public static int EFFECT_ELEPHANT_RUN_SPEED = 0x7f1300BA;
        public static int EFFECT_ELEPHANT_TRAMPLE = 0x7f1300BB;
        public static int EFFECT_ELEPHANT_TRAMPLE_ATTACK_BASED = 0x7f1300BC;
        public static int EFFECT_ELEPHANT_TRAMPLE_DAMAGE = 0x7f1300BD;
        public static int EFFECT_ENCHANTMENT_ARMOR_REINFORCE = 0x7f1300BE;
        public static int EFFECT_ENCHANTMENT_BERZERK = 0x7f1300BF;
        public static int EFFECT_ENCHANTMENT_CHANTS = 0x7f1300C0;
        public static int EFFECT_ENCHANTMENT_CHANTS_CONVINCERS = 0x7f1300C1;
        public static int EFFECT_ENCHANTMENT_CHANTS_HEALERS = 0x7f1300C2;
        public static int EFFECT_ENCHANTMENT_CONSTRUCTION_MATERIALS = 0x7f1300C3;
        public static int EFFECT_ENCHANTMENT_DECLARE_ONI = 0x7f1300C4;
        public static int EFFECT_ENCHANTMENT_DEDICATED_REPAIR = 0x7f1300C5;
        public static int EFFECT_ENCHANTMENT_DEMORALISE = 0x7f1300C6;
        public static int EFFECT_ENCHANTMENT_DISPELLING = 0x7f1300C7;
        public static int EFFECT_ENCHANTMENT_DIVINE_RIGHT = 0x7f1300C8;
        public static int EFFECT_ENCHANTMENT_DOUBLE_STRIKE = 0x7f1300C9;
        public static int EFFECT_ENCHANTMENT_EXCOMMUNICATIO = 0x7f1300CA;
        public static int EFFECT_ENCHANTMENT_GEASS_ATTACK = 0x7f1300CB;
        public static int EFFECT_ENCHANTMENT_GEASS_MOVE = 0x7f1300CC;
        public static int EFFECT_ENCHANTMENT_GEASS_SURVIVE = 0x7f1300CD;
        public static int EFFECT_ENCHANTMENT_HERB_PROTECTION = 0x7f1300CE;
        public static int EFFECT_ENCHANTMENT_HOLY_MISSION = 0x7f1300CF;
        public static int EFFECT_ENCHANTMENT_HYGIENE_RECOMMENDATION = 0x7f1300D0;
        public static int EFFECT_ENCHANTMENT_POISONED_WEAPON = 0x7f1300D1;
        public static int EFFECT_ENCHANTMENT_POISSLOW_WEAPON = 0x7f1300D2;
        public static int EFFECT_ENCHANTMENT_POISWEAK_WEAPON = 0x7f1300D3;
        public static int EFFECT_ENCHANTMENT_PROMOTE_LOYALTY = 0x7f1300D4;
        public static int EFFECT_ENCHANTMENT_PROMOTE_LOYALTY_60 = 0x7f1300D5;
        public static int EFFECT_ENCHANTMENT_QUETZALCOATL_BLESSING = 0x7f1300D6;
        public static int EFFECT_ENCHANTMENT_SONG_ADVENTURE = 0x7f1300D7;
        public static int EFFECT_ENCHANTMENT_SONG_BATTLE = 0x7f1300D8;
        public static int EFFECT_ENCHANTMENT_SONG_HERO = 0x7f1300D9;
        public static int EFFECT_ENCHANTMENT_SPEEDUP_WAGON = 0x7f1300DA;
        public static int EFFECT_ENCHANTMENT_SPIRIT_BANNER = 0x7f1300DB;
        public static int EFFECT_ENCHANTMENT_STRENGHTENING_HERBS = 0x7f1300DC;
        public static int EFFECT_ENCHANTMENT_TELL_FORTUNE = 0x7f1300DD;
        public static int EFFECT_ENCHANTMENT_TENGRI_BLESSING = 0x7f1300DE;
        public static int EFFECT_ENCHANTMENT_TOOLS_UPGRADE = 0x7f1300DF;
        public static int EFFECT_ENCHANTMENT_WEAPON_SHARPEN = 0x7f1300E0;
        public static int EFFECT_ENCHANTMENT_WINGED_HUSSAR_LANCE = 0x7f1300E1;
        public static int EFFECT_ENCHANTMENT_WOLF_RAGE = 0x7f1300E2;
        public static int EFFECT_ENCHANT_LIFELINK = 0x7f1300E3;
        public static int EFFECT_ENCHANT_VANISHING = 0x7f1300E4;
        public static int EFFECT_ENCHANT_VANISHING_ON_SPAWN = 0x7f1300E5;
        public static int EFFECT_ENCHANT_VETERANING_POWER = 0x7f1300E6;
        public static int EFFECT_EXCOMMUNICATIO = 0x7f1300E7;
        public static int EFFECT_EXPLOSION = 0x7f1300E8;
        public static int EFFECT_EXPLOSION_DAMAGE = 0x7f1300E9;
        public static int EFFECT_FEAR_OF_ONI = 0x7f1300EA;
        public static int EFFECT_FERVOR = 0x7f1300EB;
        public static int EFFECT_FILTER_ALIVE = 0x7f1300EC;
        public static int EFFECT_FILTER_CONSTRUCT = 0x7f1300ED;
        public static int EFFECT_FILTER_CONSTRUCT_CARRIER = 0x7f1300EE;
        public static int EFFECT_FILTER_UTILISES_ROADS = 0x7f1300EF;
        public static int EFFECT_FIRE_ARROWS = 0x7f1300F0;
        public static int EFFECT_FIRE_ARROWS_ON_EVERYONE = 0x7f1300F1;
        public static int EFFECT_FIRE_ARROWS_WEAKER = 0x7f1300F2;
        public static int EFFECT_FIRE_ARROW_DAMAGE = 0x7f1300F3;
        public static int EFFECT_FIRE_ARROW_SHOT = 0x7f1300F4;
        public static int EFFECT_FIRE_ROCKET_EXPLOSION_DAMAGE = 0x7f1300F5;
        public static int EFFECT_FIRST_AID_AURA = 0x7f1300F6;
        public static int EFFECT_FIRST_AID_EFFECT = 0x7f1300F7;
        public static int EFFECT_FLYING = 0x7f1300F8;
        public static int EFFECT_FRESH_HORSES = 0x7f1300F9;
        public static int EFFECT_FRESH_HORSES_AURA = 0x7f1300FA;
        public static int EFFECT_FRESH_HORSES_EFFECT = 0x7f1300FB;
        public static int EFFECT_GEASS_ATTACK = 0x7f1300FC;
        public static int EFFECT_GEASS_MOVE = 0x7f1300FD;
        public static int EFFECT_GEASS_SURVIVE = 0x7f1300FE;
        public static int EFFECT_GROUP_HEAL = 0x7f1300FF;
        public static int EFFECT_GUN_SHOT_DAMAGE = 0x7f130100;
        public static int EFFECT_HEAL_10_HP = 0x7f130101;
        public static int EFFECT_HEAL_ALIVE = 0x7f130102;
        public static int EFFECT_HEAL_FIRST_AID = 0x7f130103;
        public static int EFFECT_HEAVY_ARROW_SHOT = 0x7f130104;
        public static int EFFECT_HERB_PROTECTION = 0x7f130105;
        public static int EFFECT_HIGH_MORALE = 0x7f130106;
        public static int EFFECT_HIRE_BILLMAN = 0x7f130107;
        public static int EFFECT_HIRE_CRUSADER = 0x7f130108;
        public static int EFFECT_HIRE_CRUSADE_ARCHER = 0x7f130109;
        public static int EFFECT_HIRE_CRUSADE_CAVALRY = 0x7f13010A;
        public static int EFFECT_HIRE_CRUSADE_SPEARMAN = 0x7f13010B;
        public static int EFFECT_HIRE_CRUSADE_SWORDSMAN = 0x7f13010C;
        public static int EFFECT_HIRE_LONGBOWMAN = 0x7f13010D;
        public static int EFFECT_HIRE_ROUTIER = 0x7f13010E;
        public static int EFFECT_HIRE_VARANGIAN = 0x7f13010F;
        public static int EFFECT_HOLY_MISSION = 0x7f130110;
        public static int EFFECT_HOLY_SCRIPTURE = 0x7f130111;
        public static int EFFECT_HWACHA_ARROW_DAMAGE = 0x7f130112;
        public static int EFFECT_INCREASED_HYGIENE = 0x7f130113;
        public static int EFFECT_INSTANT_BALLISTA_AREA_SHOT = 0x7f130114;
        public static int EFFECT_INSTANT_BALLISTA_SHOT = 0x7f130115;
        public static int EFFECT_INSTANT_CANNONBALL = 0x7f130116;
        public static int EFFECT_INSTANT_CATAPULT_SHOT = 0x7f130117;
        public static int EFFECT_INSTANT_CHARKAM = 0x7f130118;
        public static int EFFECT_INSTANT_ELEPHANT_TRAMPLE_EFFECT = 0x7f130119;
        public static int EFFECT_INSTANT_ELEPHANT_TRAMPLE_EFFECT_ATTACK_BASED = 0x7f13011A;
        public static int EFFECT_INSTANT_EXPLODE = 0x7f13011B;
        public static int EFFECT_INSTANT_EXPLODE_EFFECT = 0x7f13011C;
        public static int EFFECT_INSTANT_FREE_ACTION_ARROW = 0x7f13011D;
        public static int EFFECT_INSTANT_HANDGONNE_SHOT = 0x7f13011E;
        public static int EFFECT_INSTANT_HEAL = 0x7f13011F;
        public static int EFFECT_INSTANT_HEAL_10HP_ONLY = 0x7f130120;
        public static int EFFECT_INSTANT_HWACHA_ATTACK = 0x7f130121;
        public static int EFFECT_INSTANT_HWACHA_ATTACK_EFFECT = 0x7f130122;
        public static int EFFECT_INSTANT_LIGHT_CAV_MELEE_ATTACK = 0x7f130123;
        public static int EFFECT_INSTANT_LIGHT_CAV_MELEE_ATTACK_THREE_ACTIONS = 0x7f130124;
        public static int EFFECT_INSTANT_LIGHT_CAV_MELEE_ATTACK_TWO_ACTIONS = 0x7f130125;
        public static int EFFECT_INSTANT_LIGHT_CAV_MELEE_JAVELIN = 0x7f130126;
        public static int EFFECT_INSTANT_LIGHT_CAV_MELEE_POISONED_ATTACK = 0x7f130127;
        public static int EFFECT_INSTANT_PAY_FACTORY = 0x7f130128;
        public static int EFFECT_INSTANT_PAY_FACTORY_X2 = 0x7f130129;
        public static int EFFECT_INSTANT_PAY_FACTORY_X3 = 0x7f13012A;
        public static int EFFECT_INSTANT_PAY_MERCENARY = 0x7f13012B;
        public static int EFFECT_INSTANT_PAY_MERCENARY_GEMS = 0x7f13012C;
        public static int EFFECT_INSTANT_PAY_MERCENARY_GOLD = 0x7f13012D;
        public static int EFFECT_INSTANT_PAY_MERCENARY_SALT = 0x7f13012E;
        public static int EFFECT_INSTANT_PISTOL_SHOT = 0x7f13012F;
        public static int EFFECT_INSTANT_REGULAR_ARROW = 0x7f130130;
        public static int EFFECT_INSTANT_SHURIKEN = 0x7f130131;
        public static int EFFECT_INSTANT_SLING_LONGSHOT = 0x7f130132;
        public static int EFFECT_INSTANT_SMALL_TREBUCHET_SHOT = 0x7f130133;
        public static int EFFECT_INSTANT_THROW_PILUM = 0x7f130134;
        public static int EFFECT_INSTANT_THROW_TAIAHA = 0x7f130135;
        public static int EFFECT_INSTANT_WHEEL_BLADES = 0x7f130136;
        public static int EFFECT_INSTANT_WHEEL_BLADES_EFFECT = 0x7f130137;
        public static int EFFECT_KAMA_MELEE = 0x7f130138;
        public static int EFFECT_KILL = 0x7f130139;
        public static int EFFECT_KUSARI = 0x7f13013A;
        public static int EFFECT_KUSARI_SPEED_DECREASE1 = 0x7f13013B;
        public static int EFFECT_KUSARI_SPEED_DECREASE2 = 0x7f13013C;
        public static int EFFECT_KUSARI_SPEED_DECREASE3 = 0x7f13013D;
        public static int EFFECT_LEGION = 0x7f13013E;
        public static int EFFECT_LEGION_MISSILE_TACTICS = 0x7f13013F;
        public static int EFFECT_LEGION_MISSILE_TACTICS_EFFECT = 0x7f130140;
        public static int EFFECT_LEGION_MISSILE_TACTICS_UPG = 0x7f130141;
        public static int EFFECT_LEGION_MISSILE_TACTICS_UPG_AURA = 0x7f130142;
        public static int EFFECT_LEGION_MISSILE_TACTICS_UPG_EFFECT = 0x7f130143;
        public static int EFFECT_LEGION_TRAINING = 0x7f130144;
        public static int EFFECT_LEGION_UPG = 0x7f130145;
        public static int EFFECT_LEGION_UPG_AURA = 0x7f130146;
        public static int EFFECT_LEGION_UPG_EFFECT = 0x7f130147;
        public static int EFFECT_LIFELINK = 0x7f130148;
        public static int EFFECT_LIGHT_CAVALRY_DAMAGE = 0x7f130149;
        public static int EFFECT_LOWER_RESIST = 0x7f13014A;
        public static int EFFECT_LOW_MORALE = 0x7f13014B;
        public static int EFFECT_MANDATE_OF_HEAVEN = 0x7f13014C;
        public static int EFFECT_MELEE_CAVALRY_TACTICS = 0x7f13014D;
        public static int EFFECT_MELEE_INFANTRY_TACTICS = 0x7f13014E;
        public static int EFFECT_MERCHANT_GET_SHIP = 0x7f13014F;
        public static int EFFECT_MERCHANT_LEAVE_SHIP = 0x7f130150;
        public static int EFFECT_MEZOAM_AMBUSH = 0x7f130151;
        public static int EFFECT_MEZOAM_AMBUSH_AURA = 0x7f130152;
        public static int EFFECT_MEZOAM_AMBUSH_EFFECT = 0x7f130153;
        public static int EFFECT_MIDDLEEAST_ASSASIN_DEPLOY = 0x7f130154;
        public static int EFFECT_MINE_NEEDS_MINER_CAST = 0x7f130155;
        public static int EFFECT_MINE_NEEDS_MINER_ENCHANTMENT = 0x7f130156;
        public static int EFFECT_MINE_NEEDS_MINER_ENCHANTMENT_PLACEMENT = 0x7f130157;
        public static int EFFECT_MINE_NEEDS_MINER_REMOVAL = 0x7f130158;
        public static int EFFECT_MINE_TUNNELS_AURA = 0x7f130159;
        public static int EFFECT_MINE_TUNNELS_DAMAGE = 0x7f13015A;
        public static int EFFECT_MINE_TUNNELS_EFFECT = 0x7f13015B;
        public static int EFFECT_MINUS_5_HP_ARROW = 0x7f13015C;
			public static int EFFECT_TXT_MERCHANT_GET_SHIP=0x7f13024f;
			public static int EFFECT_TXT_MERCHANT_LEAVE_SHIP=0x7f130250;
			public static int EFFECT_TXT_MINUS_65_HP=0x7f130251;
			public static int EFFECT_TXT_MINUS_6_HP=0x7f130252;
			public static int EFFECT_TXT_MISTAKEN_GEASS=0x7f130253;
			public static int EFFECT_TXT_NET_ENTANGLED=0x7f130254;
			public static int EFFECT_TXT_NET_THROW=0x7f130255;
			public static int EFFECT_TXT_NINJA_BACKSTAB_TRANSFORM=0x7f130256;
			public static int EFFECT_TXT_NINJA_KUSARIGAMA_TRANSFORM=0x7f130257;
			public static int EFFECT_TXT_NINJA_SAI_TRANSFORM=0x7f130258;
			public static int EFFECT_TXT_ORACLE_ENCHANTMENT=0x7f130259;
			public static int EFFECT_TXT_PLACE_ONI_MASK_FILTER_TAGET=0x7f13025a;
			public static int EFFECT_TXT_PLACE_SEA_MINE=0x7f13025b;
			public static int EFFECT_TXT_POISONED_ARROWS=0x7f13025c;
			public static int EFFECT_TXT_POISON_SLOWING=0x7f13025d;
			public static int EFFECT_TXT_POISON_WEAK2=0x7f13025e;
			public static int EFFECT_TXT_POISON_WEAK3=0x7f13025f;
			public static int EFFECT_TXT_POISON_WEAKENING=0x7f130260;
			public static int EFFECT_TXT_POISON_WEAPON=0x7f130261;
			public static int EFFECT_TXT_POISSLOW_WEAPON=0x7f130262;
			public static int EFFECT_TXT_POISWEAK_WEAPON=0x7f130263;
			public static int EFFECT_TXT_REAL_DRUM_BEAT=0x7f130264;
			public static int EFFECT_TXT_SACRIFICAL_ALTAR=0x7f130265;
			public static int EFFECT_TXT_SACRIFICE_ENEMY=0x7f130266;
			public static int EFFECT_TXT_SACRIFICE_ENEMY_AURA=0x7f130267;
			public static int EFFECT_TXT_SACRIFICE_ENEMY_SOCIAL_BOOST=0x7f130268;
			public static int EFFECT_TXT_SAC_ME_ON_ATTACK=0x7f130269;
			public static int EFFECT_TXT_SELL_OTHER_SHIP=0x7f13026a;
			public static int EFFECT_TXT_SIEGE_BONUS=0x7f13026b;
			public static int EFFECT_TXT_SONG_ADVENTURE=0x7f13026c;
			public static int EFFECT_TXT_SONG_BATTLE=0x7f13026d;
			public static int EFFECT_TXT_SONG_HERO=0x7f13026e;
			public static int EFFECT_TXT_SUMMON_SEND_MONEY_COURIER=0x7f13026f;
			public static int EFFECT_TXT_TELL_FORTUNE=0x7f130270;
			public static int EFFECT_TXT_TERRAIN_FOREST=0x7f130271;
			public static int EFFECT_TXT_TERRAIN_HILL=0x7f130272;
			public static int EFFECT_TXT_TRANSFORM1=0x7f130273;
			public static int EFFECT_TXT_VETERANING_POWER=0x7f130274;
			public static int EFFECT_TXT_WHEEL_BLADES=0x7f130275;
			public static int EFFECT_UNKNOWN_FEAR=0x7f130276;
			public static int EFFECT_UNKNOWN_FEAR_AURA=0x7f130277;
			public static int EFFECT_UNKNOWN_FEAR_EFFECT=0x7f130278;
			public static int EFFECT_US_FIRE_ROCKET=0x7f130279;
			public static int EFFECT_US_FIRE_ROCKET_EFFECT=0x7f13027a;
			public static int EFFECT_US_SNIPER_ROCKET=0x7f13027b;
			public static int EFFECT_US_STINK_BOMB=0x7f13027c;
			public static int EFFECT_US_STINK_BOMB_EFFECT=0x7f13027d;
			public static int EFFECT_VETERANING_POWER=0x7f13027e;
			public static int EFFECT_WHEEL_BLADES=0x7f13027f;
			public static int EFFECT_WINGED_HUSSAR_LANCE=0x7f130280;
			public static int EFFECT_WOLF_RAGE_CHANGES=0x7f130281;
			public static int ETRUSCAN__S=0x7f1302a2;
			public static int EVERGREEN__S=0x7f1302a3;
			public static int FEUDAL__S=0x7f1302a4;
			public static int FORBIDDEN_ARMY__S=0x7f1302a5;
			public static int GREEK__S=0x7f1302a6;
			public static int GUARDSMEN__S=0x7f1302a7;
			public static int HIDDEN_CANNON_ABILITY=0x7f1302a8;
			public static int HIDDEN_CANNON_ATTACK=0x7f1302a9;
			public static int HIDDEN_CHEAP=0x7f1302aa;
			public static int HIDDEN_CONVINCER=0x7f1302ab;
			public static int HIDDEN_FAST_TC_OCCUPIER=0x7f1302ac;
			public static int HIDDEN_GUNMAN_ABILITY=0x7f1302ad;
			public static int HIDDEN_LEADER=0x7f1302ae;
			public static int HIDDEN_MINING=0x7f1302af;
			public static int HIDDEN_NOT_CARRIED_AS_FOOT=0x7f1302b0;
			public static int HIDDEN_SIEGE_ABILITY=0x7f1302b1;
			public static int HIDDEN_SIEGE_ATTACK=0x7f1302b2;
			public static int HIDDEN_TRAINING_BASE_HEALERS=0x7f1302b3;
			public static int HIDDEN_TRAINING_BASE_INFANTRY=0x7f1302b4;
			public static int HIDDEN_TRAINING_BASE_MISC=0x7f1302b5;
			public static int HIDDEN_TRAINING_BASE_MOUNTED=0x7f1302b6;
			public static int HIDDEN_TRAINING_BASE_RANGED=0x7f1302b7;
			public static int HIDDEN_TRAINING_BASE_SHIPS=0x7f1302b8;
			public static int HIDDEN_TRAINING_BASE_SIEGE=0x7f1302b9;
			public static int HIDDEN_TRAINING_BASE_TECH=0x7f1302ba;
			public static int HIDDEN_TRAINING_CULTURAL=0x7f1302bb;
			public static int HIDDEN_TRAINING_FUN=0x7f1302bc;
			public static int HIDDEN_TRAINING_INFANTRY=0x7f1302bd;
			public static int HIDDEN_TRAINING_MEGA=0x7f1302be;
			public static int HIDDEN_TRAINING_MOUNTED=0x7f1302bf;
			public static int HIDDEN_TRAINING_RANGED=0x7f1302c0;
			public static int HIDDEN_TRAINING_RELIGIOUS=0x7f1302c1;
			public static int HIDDEN_TRAINING_SCOUTS=0x7f1302c2;
			public static int HIDDEN_TRAINING_SHIPS=0x7f1302c3;
			public static int HIDDEN_TRAINING_SIEGE=0x7f1302c4;
			public static int HIDDEN_TRAINING_STEALTH=0x7f1302c5;
			public static int HIDDEN_TRAINING_TECH_ADVANCE=0x7f1302c6;
			public static int HIDDEN_TRAINING_TECH_SMITH=0x7f1302c7;
			public static int HIDDEN_TRAINING_UNIVERSAL=0x7f1302c8;
			public static int HIDDEN_TRAINING_WORKERS=0x7f1302c9;
			public static int HIGH_MIDDLE_AGES__S=0x7f1302ca;
			public static int HOLY__S=0x7f1302dd;
			public static int JAPANESE__S=0x7f1302df;
			public static int MATATAG_ARMY__S=0x7f1302e0;
			public static int MEDIEVAL__S=0x7f1302e1;
			public static int MIDEAST__S=0x7f1302e2;
			public static int M_AFFECT_ALIVE=0x7f1302e3;
			public static int M_AFFECT_ALL=0x7f1302e4;
			public static int M_AFFECT_BOARDING_SHIPS=0x7f1302e5;
			public static int M_AFFECT_BUILDERS=0x7f1302e6;
			public static int M_AFFECT_BUILDINGS=0x7f1302e7;
			public static int M_AFFECT_BURNABLE=0x7f1302e8;
			public static int M_AFFECT_CELTIC=0x7f1302e9;
			public static int M_AFFECT_CHARIOT=0x7f1302ea;
			public static int M_AFFECT_CONSTRUCTS=0x7f1302eb;
			public static int M_AFFECT_CONVINCERS=0x7f1302ec;
			public static int M_AFFECT_CONV_RANGED=0x7f1302ed;
			public static int M_AFFECT_CRUSADER=0x7f1302ee;
			public static int M_AFFECT_FOOT_UNITS=0x7f1302ef;
			public static int M_AFFECT_GROUNDWORKS=0x7f1302f0;
			public static int M_AFFECT_HEALER=0x7f1302f1;
			public static int M_AFFECT_HORSES=0x7f1302f2;
			public static int M_AFFECT_HUMAN=0x7f1302f3;
			public static int M_AFFECT_JAPANESE=0x7f1302f4;
			public static int M_AFFECT_LEADERS=0x7f1302f5;
			public static int M_AFFECT_LEGIONARIES=0x7f1302f6;
			public static int M_AFFECT_MELEE=0x7f1302f7;
			public static int M_AFFECT_MERCENARY=0x7f1302f8;
			public static int M_AFFECT_MERCENARY_NO_LEADERS=0x7f1302f9;
			public static int M_AFFECT_MORALE=0x7f1302fa;
			public static int M_AFFECT_PASSION=0x7f1302fb;
			public static int M_AFFECT_POLEARM=0x7f1302fc;
			public static int M_AFFECT_PRIMITIVE=0x7f1302fd;
			public static int M_AFFECT_RANGED=0x7f1302fe;
			public static int M_AFFECT_RELIGIOUS=0x7f1302ff;
			public static int M_AFFECT_ROMAN_ARMY=0x7f130300;
			public static int M_AFFECT_SHIPS=0x7f130301;
			public static int M_AFFECT_SIEGE=0x7f130302;
			public static int M_ALL=0x7f130303;
			public static int M_BURNING=0x7f130304;
			public static int M_EFFECT_CAMEL_FEAR=0x7f130305;
			public static int M_EFFECT_DRUM_BEAT=0x7f130306;
			public static int M_EFFECT_FERVOR=0x7f130307;
			public static int M_EFFECT_HIGH_MORALE=0x7f130308;
			public static int M_EFFECT_JAPANESE=0x7f130309;
			public static int M_EFFECT_LEGION_TRAINING=0x7f13030a;
			public static int M_EFFECT_ROMAN_ARMY=0x7f13030b;
			public static int M_EFFECT_SIEGE=0x7f13030c;
			public static int NORDIC__S=0x7f13030d;
			public static int PREDEF_MESSAGE_ATTACK=0x7f13030e;
			public static int PREDEF_MESSAGE_ATTACK_s=0x7f13030f;
			public static int PREDEF_MESSAGE_BUILD_WALL=0x7f130310;
			public static int PREDEF_MESSAGE_BUILD_WALL_s=0x7f130311;
			public static int PREDEF_MESSAGE_CAPTURE=0x7f130312;
			public static int PREDEF_MESSAGE_CAPTURE_s=0x7f130313;
			public static int PREDEF_MESSAGE_ENEMY=0x7f130314;
			public static int PREDEF_MESSAGE_ENEMY_s=0x7f130315;
			public static int PREDEF_MESSAGE_GG=0x7f130316;
			public static int PREDEF_MESSAGE_GG_s=0x7f130317;
			public static int PREDEF_MESSAGE_HELP=0x7f130318;
			public static int PREDEF_MESSAGE_HELP_s=0x7f130319;
			public static int PREDEF_MESSAGE_HERE=0x7f13031a;
			public static int PREDEF_MESSAGE_HERE_s=0x7f13031b;
			public static int PREDEF_MESSAGE_I_AM_HERE=0x7f13031c;
			public static int PREDEF_MESSAGE_I_AM_HERE_s=0x7f13031d;
			public static int PREDEF_MESSAGE_LAUGH=0x7f13031e;
			public static int PREDEF_MESSAGE_LAUGH_s=0x7f13031f;
			public static int PREDEF_MESSAGE_RETREAT=0x7f130320;
			public static int PREDEF_MESSAGE_RETREAT_s=0x7f130321;
			public static int RENAISSANCE__S=0x7f130330;
			public static int RETRO2__S=0x7f130331;
			public static int RETRO__S=0x7f130332;
			public static int SHOP_ARCHER_POISON=0x7f130333;
			public static int SHOP_AXE_THROWER=0x7f130334;
			public static int SHOP_BALLISTA=0x7f130335;
			public static int SHOP_BANNER=0x7f130336;
			public static int SHOP_BATTERING_RAM=0x7f130337;
			public static int SHOP_BRIDGE_STONE=0x7f130338;
			public static int SHOP_BUILDING_ADVANCEMENTS=0x7f130339;
			public static int SHOP_BUILDING_ARCHERY=0x7f13033a;
			public static int SHOP_BUILDING_BLACKSMITH=0x7f13033b;
			public static int SHOP_BUILDING_CANNON_TOWER=0x7f13033c;
			public static int SHOP_BUILDING_CHURCH=0x7f13033d;
			public static int SHOP_BUILDING_DOCK=0x7f13033e;
			public static int SHOP_BUILDING_GREAT_CASTLE=0x7f13033f;
			public static int SHOP_BUILDING_SIEGE=0x7f130340;
			public static int SHOP_BUILDING_STABLE=0x7f130341;
			public static int SHOP_CANNONEER=0x7f130342;
			public static int SHOP_CANNON_SHIP=0x7f130343;
			public static int SHOP_CATAPULT_SHIP=0x7f130344;
			public static int SHOP_CENTURION=0x7f130345;
			public static int SHOP_CHARIOT=0x7f130346;
			public static int SHOP_CHARIOT_ARCHER=0x7f130347;
			public static int SHOP_CLONE=0x7f130348;
			public static int SHOP_CLONE_NAME=0x7f130349;
			public static int SHOP_CONVERT=0x7f13034a;
			public static int SHOP_CONVERT_NAME=0x7f13034b;
			public static int SHOP_CURE=0x7f13034c;
			public static int SHOP_CURE_NAME=0x7f13034d;
			public static int SHOP_ELEPHANT_ARCHER=0x7f13034e;
			public static int SHOP_FIRE_ARCHER=0x7f13034f;
			public static int SHOP_FORTRESS=0x7f130350;
			public static int SHOP_GATE=0x7f130351;
			public static int SHOP_GREAT_TRANSPORT=0x7f130352;
			public static int SHOP_HOPLITE=0x7f130353;
			public static int SHOP_HORSE_ARCHER=0x7f130354;
			public static int SHOP_HUN_HUSSAR=0x7f130355;
			public static int SHOP_HUSSAR=0x7f130356;
			public static int SHOP_INCINERATE=0x7f130357;
			public static int SHOP_INCINERATE_NAME=0x7f130358;
			public static int SHOP_LANCER=0x7f130359;
			public static int SHOP_LIGHT_CAVALRY=0x7f13035a;
			public static int SHOP_LONGBOWMAN=0x7f13035b;
			public static int SHOP_MACE=0x7f13035c;
			public static int SHOP_MANTLET=0x7f13035d;
			public static int SHOP_MEND_SHIP=0x7f13035e;
			public static int SHOP_MISSIONARY=0x7f13035f;
			public static int SHOP_PROD_COIN=0x7f130360;
			public static int SHOP_PROD_COIN_NAME=0x7f130361;
			public static int SHOP_PROD_TRN=0x7f130362;
			public static int SHOP_PROD_TRN_NAME=0x7f130363;
			public static int SHOP_REVEAL=0x7f130364;
			public static int SHOP_REVEAL_NAME=0x7f130365;
			public static int SHOP_ROMAN_LEGION=0x7f130366;
			public static int SHOP_SAMURAI=0x7f130367;
			public static int SHOP_SHIELDER=0x7f130368;
			public static int SHOP_SKIRMISHER=0x7f130369;
			public static int SHOP_SLINGER=0x7f13036a;
			public static int SHOP_SPY=0x7f13036b;
			public static int SHOP_STRENGTH=0x7f13036c;
			public static int SHOP_STRENGTH_NAME=0x7f13036d;
			public static int SHOP_STUFFY_DOLL=0x7f13036e;
			public static int SHOP_STUFFY_DOLL_NAME=0x7f13036f;
			public static int SHOP_SW_SPACESHIP=0x7f130370;
			public static int SHOP_TANEGASHIMA_ASHIGARU=0x7f130371;
			public static int SHOP_TECH_ANTI_STEALING=0x7f130372;
			public static int SHOP_TECH_ARCHERY=0x7f130373;
			public static int SHOP_TECH_ARCHERY_LV2=0x7f130374;
			public static int SHOP_TECH_ARMOR_ARCHER_LV1=0x7f130375;
			public static int SHOP_TECH_ARMOR_ARCHER_LV2=0x7f130376;
			public static int SHOP_TECH_ARMOR_CAVALRY_LV1=0x7f130377;
			public static int SHOP_TECH_ARMOR_CAVALRY_LV2=0x7f130378;
			public static int SHOP_TECH_ARMOR_INFANTRY_LV1=0x7f130379;
			public static int SHOP_TECH_ARMOR_INFANTRY_LV2=0x7f13037a;
			public static int SHOP_TECH_LOYALTY=0x7f13037b;
			public static int SHOP_TECH_MASSIVE_WALLS=0x7f13037c;
			public static int SHOP_TECH_QUADRIREME=0x7f13037d;
			public static int SHOP_TECH_REACH=0x7f13037e;
			public static int SHOP_TECH_SLINGER_MASTER=0x7f13037f;
			public static int SHOP_TECH_SWORD_LV1=0x7f130380;
			public static int SHOP_TECH_SWORD_LV2=0x7f130381;
			public static int SHOP_TECH_UPGRADE_DEFENDER=0x7f130382;
			public static int SHOP_TECH_UPGRADE_TEMPLAR_UPGRADE=0x7f130383;
			public static int SHOP_TECH_UPGRADE_UNIT_ADV_WARSHIP=0x7f130384;
			public static int SHOP_TECH_UPGRADE_UNIT_BLD_CATHEDRAL=0x7f130385;
			public static int SHOP_TECH_UPGRADE_UNIT_BROAD_SWORDSMAN=0x7f130386;
			public static int SHOP_TECH_UPGRADE_UNIT_CROSSBOWMAN=0x7f130387;
			public static int SHOP_TECH_UPGRADE_UNIT_ELITE_SKIRMISHER=0x7f130388;
			public static int SHOP_TECH_UPGRADE_UNIT_HALBERDIER=0x7f130389;
			public static int SHOP_TECH_UPGRADE_UNIT_HATAMOTO=0x7f13038a;
			public static int SHOP_TECH_UPGRADE_UNIT_HEAVY_CATAPULT=0x7f13038b;
			public static int SHOP_TECH_UPGRADE_UNIT_HEAVY_HORSE_ARCHER=0x7f13038c;
			public static int SHOP_TECH_UPGRADE_UNIT_HEAVY_KNIGHT=0x7f13038d;
			public static int SHOP_TECH_UPGRADE_UNIT_HEAVY_LANCER=0x7f13038e;
			public static int SHOP_TECH_UPGRADE_UNIT_HIGH_PRIEST=0x7f13038f;
			public static int SHOP_TECH_UPGRADE_UNIT_LIGHT_CAVALRY_ELITE=0x7f130390;
			public static int SHOP_TECH_UPGRADE_UNIT_MAN_AT_ARMS=0x7f130391;
			public static int SHOP_TEMPLAR=0x7f130392;
			public static int SHOP_TEMPLAR_KNIGHT=0x7f130393;
			public static int SHOP_TREBUCHET=0x7f130394;
			public static int SHOP_TURTLE_SHIP=0x7f130395;
			public static int SHOP_UNIT_AXE_KNIGHT=0x7f130396;
			public static int SHOP_UNIT_BUILDING_ROMAN_GARRISON=0x7f130397;
			public static int SHOP_UNIT_CELT=0x7f130398;
			public static int SHOP_UNIT_DISBAND_KNIGHT=0x7f130399;
			public static int SHOP_UNIT_FOREST_SENTRY=0x7f13039a;
			public static int SHOP_UNIT_GENOESE_CROSSBOWMAN=0x7f13039b;
			public static int SHOP_UNIT_LABORER=0x7f13039c;
			public static int SHOP_UNIT_MAMELUK=0x7f13039d;
			public static int SHOP_UNIT_MAORI=0x7f13039e;
			public static int SHOP_UNIT_MONGOL=0x7f13039f;
			public static int SHOP_UNIT_PALISADE=0x7f1303a0;
			public static int SHOP_UNIT_RANGER=0x7f1303a1;
			public static int SHOP_UNIT_ROMAN_ARCHER=0x7f1303a2;
			public static int SHOP_UNIT_ROMAN_SENATOR=0x7f1303a3;
			public static int SHOP_UNIT_TEUTON=0x7f1303a4;
			public static int SHOP_UNLOCK=0x7f1303a5;
			public static int SHOP_UNLOCK_NAME=0x7f1303a6;
			public static int SHOP_WAR_ELEPHANT=0x7f1303a7;
			public static int SOLDIERS__S=0x7f1303ad;
			public static int TECH_ABILITY_RANGE_1=0x7f130422;
			public static int TECH_ABILITY_RANGE_2=0x7f130423;
			public static int TECH_ABILITY_RANGE_3=0x7f130424;
			public static int TECH_ADDITIONAL_DEFENDERS=0x7f130425;
			public static int TECH_ADVANCED_BALLISTICS=0x7f130426;
			public static int TECH_ADVANCED_BALLISTICS_ABILITY=0x7f130427;
			public static int TECH_ADVANCED_SIEGE_LOGISTICS=0x7f130428;
			public static int TECH_ADVANCED_WHEELWRIGHTING=0x7f130429;
			public static int TECH_AGE_1=0x7f13042a;
			public static int TECH_AGE_1_REQ_DEVELOPMENT_FOCUS=0x7f13042b;
			public static int TECH_AGE_1_REQ_MILITARY_ORGANIZATION=0x7f13042c;
        public static int UNIT_BUILDING_SIEGE_UPG=0x7f13063f;
        public static int UNIT_BUILDING_SLAVIC_VECHE_IZBA=0x7f130640;
        public static int UNIT_BUILDING_STABLE=0x7f130641;
        public static int UNIT_BUILDING_STABLE_UPG=0x7f130642;
        public static int UNIT_BUNNY=0x7f130643;
        public static int UNIT_BYZANTINE_SPEARMAN=0x7f130644;
        public static int UNIT_CAESAR=0x7f130645;
        public static int UNIT_CAMEL_ARCHER=0x7f130646;
        public static int UNIT_CANNONEER=0x7f130647;
        public static int UNIT_CANNONEER_1=0x7f130648;
        public static int UNIT_CANNONEER_1_UNLIGHT=0x7f130649;
        public static int UNIT_CANNONEER_UNLIGHT=0x7f13064a;
        public static int UNIT_CANNON_SHIP=0x7f13064b;
        public static int UNIT_CANNON_SHIP_1=0x7f13064c;
        public static int UNIT_CANNON_SHIP_2=0x7f13064d;
        public static int UNIT_CART_GEMS=0x7f13064e;
        public static int UNIT_CART_GEMS_ONE_THIRD=0x7f13064f;
        public static int UNIT_CART_GEMS_TWO_THIRDS=0x7f130650;
        public static int UNIT_CART_GOLD=0x7f130651;
        public static int UNIT_CART_GOLD_HALF=0x7f130652;
        public static int UNIT_CART_MINERAL=0x7f130653;
        public static int UNIT_CART_SALT=0x7f130654;
        public static int UNIT_CART_SILVER=0x7f130655;
        public static int UNIT_CATAPHRACT=0x7f130656;
        public static int UNIT_CATAPULT=0x7f130657;
        public static int UNIT_CATAPULT_PACKED=0x7f130658;
        public static int UNIT_CATAPULT_PACKED_UPG1=0x7f130659;
        public static int UNIT_CATAPULT_SHIP=0x7f13065a;
        public static int UNIT_CATAPULT_SHIP_FIRE=0x7f13065b;
        public static int UNIT_CATAPULT_SHIP_FIRE_UPG1=0x7f13065c;
        public static int UNIT_CATAPULT_SHIP_UPG1=0x7f13065d;
        public static int UNIT_CATAPULT_STAND=0x7f13065e;
        public static int UNIT_CATAPULT_STAND_UPG1=0x7f13065f;
        public static int UNIT_CATAPULT_TOWER=0x7f130660;
        public static int UNIT_CATAPULT_TOWER_UPG1=0x7f130661;
        public static int UNIT_CELT=0x7f130662;
        public static int UNIT_CELTIC_ARCHER_SAETHWR=0x7f130663;
        public static int UNIT_CELTIC_CHARIOT=0x7f130664;
        public static int UNIT_CELTIC_CHIEFTAIN=0x7f130665;
        public static int UNIT_CELTIC_KERN=0x7f130666;
        public static int UNIT_CELTIC_WOAD_SPEARMAN=0x7f130667;
        public static int UNIT_CELT_UPG1=0x7f130668;
        public static int UNIT_CENTURION=0x7f130669;
        public static int UNIT_CHARIOT=0x7f13066a;
        public static int UNIT_CHARIOT_ARCHER=0x7f13066b;
        public static int UNIT_CHARIOT_ARCHER_H=0x7f13066c;
        public static int UNIT_CHARIOT_UPGRADE=0x7f13066d;
        public static int UNIT_CHINESE_COMMANDER=0x7f13066e;
        public static int UNIT_CHUKONU=0x7f13066f;
        public static int UNIT_CITIZEN_HOPLITE=0x7f130670;
        public static int UNIT_CLUBMAN=0x7f130671;
        public static int UNIT_COMMON_YARI_ASHIGARU=0x7f130672;
        public static int UNIT_COMPANION_CAVALRY=0x7f130673;
        public static int UNIT_CONDOTIERO=0x7f130674;
        public static int UNIT_COOKIE=0x7f130675;
        public static int UNIT_CORSAIR_CAPTAIN=0x7f130676;
        public static int UNIT_CORSAIR_SHIP=0x7f130677;
        public static int UNIT_CRETAN_ARCHER=0x7f130678;
        public static int UNIT_CROSSBOWMAN=0x7f130679;
        public static int UNIT_CROUCHING_TIGER_CANNON=0x7f13067a;
        public static int UNIT_CRUSADER=0x7f13067b;
        public static int UNIT_CRUSADER_ARCHER=0x7f13067c;
        public static int UNIT_CRUSADER_HORSEMAN=0x7f13067d;
        public static int UNIT_CRUSADER_LORD=0x7f13067e;
        public static int UNIT_CRUSADE_ARCHER=0x7f13067f;
        public static int UNIT_CRUSADE_CALL=0x7f130680;
        public static int UNIT_CRUSADE_CALL_PRICIER=0x7f130681;
        public static int UNIT_CRUSADE_CAVALRY=0x7f130682;
        public static int UNIT_CRUSADE_CROSSBOWMAN=0x7f130683;
        public static int UNIT_CRUSADE_HALBELDIER=0x7f130684;
        public static int UNIT_CRUSADE_KNIGHT=0x7f130685;
        public static int UNIT_CRUSADE_LEADER=0x7f130686;
        public static int UNIT_CRUSADE_LEADER__S1=0x7f130687;
        public static int UNIT_CRUSADE_SPEARMAN=0x7f130688;
        public static int UNIT_CRUSADE_SWORDSMAN=0x7f130689;
        public static int UNIT_CRUSADE_SWORDSMAN_ELITE=0x7f13068a;
        public static int UNIT_CUMAN_HORSE_ARCHER=0x7f13068b;
        public static int UNIT_DAGGER_MASTER=0x7f13068c;
        public static int UNIT_DAIMYO=0x7f13068d;
        public static int UNIT_DASHING_ASSASIN=0x7f13068e;
        public static int UNIT_DEAD_SHIP=0x7f13068f;
        public static int UNIT_DEFENDER=0x7f130690;
        public static int UNIT_DEMOLITION_SHIP=0x7f130691;
        public static int UNIT_DEMOLITION_SHIP_E=0x7f130692;
        public static int UNIT_DISBAND_KNIGHT=0x7f130693;
        public static int UNIT_DOGMATIX=0x7f130694;
        public static int UNIT_DROMEDARII=0x7f130695;
        public static int UNIT_DRUID=0x7f130696;
        public static int UNIT_DRUMMER=0x7f130697;
        public static int UNIT_DRUMMER_REAL=0x7f130698;
        public static int UNIT_EAGLE_WARRIOR=0x7f130699;
        public static int UNIT_EGYPT_CHARIOT=0x7f13069a;
        public static int UNIT_EGYPT_PELTAST=0x7f13069b;
        public static int UNIT_EGYPT_SPEAR_NILE=0x7f13069c;
        public static int UNIT_EGYPT_SWORD=0x7f13069d;
        public static int UNIT_EGYPT_SWORD_HERO=0x7f13069e;
        public static int UNIT_ELEPHANT_ARCHER=0x7f13069f;
        public static int UNIT_ELEPHANT_ARCHER_H=0x7f1306a0;
        public static int UNIT_ELEPHANT_CANNON=0x7f1306a1;
        public static int UNIT_ELEPHANT_HANDGONNE=0x7f1306a2;
        public static int UNIT_ELITE_SKIRMISHER=0x7f1306a3;
        public static int UNIT_ENGLISH_LONGBOW=0x7f1306a4;
        public static int UNIT_ESTR_COOL=0x7f1306a5;
        public static int UNIT_ETRUSCIAN1=0x7f1306a6;
        public static int UNIT_ETRUSCIAN2=0x7f1306a7;
        public static int UNIT_FACEBOOKIA=0x7f1306a8;
        public static int UNIT_FIRESHIP=0x7f1306a9;
        public static int UNIT_FIRE_ARCHER=0x7f1306aa;
        public static int UNIT_FIRE_MASTER=0x7f1306ab;
        public static int UNIT_FLAIL=0x7f1306ac;
        public static int UNIT_FLAIL_UPG1=0x7f1306ad;
        public static int UNIT_FLYING_SCOUT=0x7f1306ae;
        public static int UNIT_FOREST_SENTRY=0x7f1306af;
        public static int UNIT_FOREST_SENTRY_UPG=0x7f1306b0;
        public static int UNIT_FORTRESS=0x7f1306b1;
        public static int UNIT_GAELIC_FIGHTER=0x7f1306b2;
        public static int UNIT_GALLOWGLASS=0x7f1306b3;
        public static int UNIT_GATE=0x7f1306b4;
        public static int UNIT_GAUL_CHIEF=0x7f1306b5;
        public static int UNIT_GAUL_VILLAGER=0x7f1306b6;
        public static int UNIT_GAUL_VILLAGER1=0x7f1306b7;
        public static int UNIT_GAUL_VILLAGER2=0x7f1306b8;
        public static int UNIT_GENOESE_CROSSBOWMAN=0x7f1306b9;
        public static int UNIT_GER_TANK_TIGER_I=0x7f1306ba;
        public static int UNIT_GETAFIX=0x7f1306bb;
        public static int UNIT_GISARMEMAN=0x7f1306bc;
        public static int UNIT_GREAT_GENERAL_CANNON=0x7f1306bd;
        public static int UNIT_GREAT_TRANSPORT=0x7f1306be;
        public static int UNIT_GREAT_TRANSPORT_UPG1=0x7f1306bf;
        public static int UNIT_GUARDIAN=0x7f1306c0;
        public static int UNIT_GUERILLA=0x7f1306c1;
        public static int UNIT_GUERILLA_UPG1=0x7f1306c2;
        public static int UNIT_GUERILLA_UPG2=0x7f1306c3;
        public static int UNIT_HALBERDIER=0x7f1306c4;
        public static int UNIT_HARNESSED_KNIGHT=0x7f1306c5;
        public static int UNIT_HATAMOTO=0x7f1306c6;
        public static int UNIT_HEAVY_BALLISTA=0x7f1306c7;
        public static int UNIT_HEAVY_CATAPULT=0x7f1306c8;
        public static int UNIT_HEAVY_HORSE_ARCHER=0x7f1306c9;
        public static int UNIT_HEAVY_HORSE_ARCHER_UPG=0x7f1306ca;
        public static int UNIT_HEAVY_KNIGHT=0x7f1306cb;
        public static int UNIT_HEAVY_KNIGHT_CAVALIER=0x7f1306cc;
        public static int UNIT_HEAVY_LANCER=0x7f1306cd;
        public static int UNIT_HEAVY_WAR_ELEPHANT=0x7f1306ce;
        public static int UNIT_HELLENIC_LEADER_TAXIARCHOS=0x7f1306cf;
        public static int UNIT_HELLENIC_PELTAST=0x7f1306d0;
        public static int UNIT_HELLENIC_PRIESTESS_HIEREIA=0x7f1306d1;
        public static int UNIT_HELLENIC_TOXOTAI=0x7f1306d2;
        public static int UNIT_HERBALIST=0x7f1306d3;
        public static int UNIT_HERO_CENTURION=0x7f1306d4;
        public static int UNIT_HIGHLANDER=0x7f1306d5;
        public static int UNIT_HIGH_PRIEST=0x7f1306d6;
        public static int UNIT_HOPLITE=0x7f1306d7;
        public static int UNIT_HOPLITE_EKRDROMOI=0x7f1306d8;
        public static int UNIT_HORSE_ARCHER=0x7f1306d9;
        public static int UNIT_HORSE_ARCHER_CHINESE=0x7f1306da;
        public static int UNIT_HORSE_ARCHER_CHINESE_UPG1=0x7f1306db;
        public static int UNIT_HORSE_ARCHER_CHINESE_UPG2=0x7f1306dc;
        public static int UNIT_HORSE_ARCHER_POISON=0x7f1306dd;
        public static int UNIT_HORSE_CROSSBOWMAN=0x7f1306de;
        public static int UNIT_HORSE_CROSSBOWMAN_UPG=0x7f1306df;
        public static int UNIT_HORSE_HANDGONNE=0x7f1306e0;
        public static int UNIT_HOSPITALLER=0x7f1306e1;
        public static int UNIT_HOSPITALLER_HALBERD=0x7f1306e2;
        public static int UNIT_HOSPITALLER_HALBERD_UPG1=0x7f1306e3;
        public static int UNIT_HOSPITALLER_UPG=0x7f1306e4;
        public static int UNIT_HOUSE_OF_WARRIORS=0x7f1306e5;
        public static int UNIT_HUMAN_DENNIS=0x7f1306e6;
        public static int UNIT_HUMAN_MASSACRE=0x7f1306e7;
        public static int UNIT_HUN_HUSSAR=0x7f1306e8;
        public static int UNIT_HUN_HUSSAR_UPG1=0x7f1306e9;
        public static int UNIT_HUSSAR=0x7f1306ea;
        public static int UNIT_HUSSAR_UPG1=0x7f1306eb;
        public static int UNIT_HWACHA=0x7f1306ec;
        public static int UNIT_HWACHA_UNLIGHT=0x7f1306ed;
        public static int UNIT_IMAM_KHATIB=0x7f1306ee;
        public static int UNIT_IMMORTAL_MELEE=0x7f1306ef;
        public static int UNIT_IMMORTAL_RANGED=0x7f1306f0;
        public static int UNIT_INDIAN_RAJPUT=0x7f1306f1;
        public static int UNIT_INF_ASSIST_CHINESE_BANNER=0x7f1306f2;
        public static int UNIT_INF_POLE_CHINESE_GE=0x7f1306f3;
        public static int UNIT_INF_POLE_CHINESE_SPEAR=0x7f1306f4;
        public static int UNIT_INF_POLE_CHINESE_SPEAR_UPG1=0x7f1306f5;
        public static int UNIT_INF_POLE_CHINESE_SPEAR_UPG2=0x7f1306f6;
        public static int UNIT_INQUISITOR=0x7f1306f7;
        public static int UNIT_JAGUAR_WARRIOR=0x7f1306f8;
        public static int UNIT_JANISSARY=0x7f1306f9;
        public static int UNIT_JANISSARY_RIFLEMAN=0x7f1306fa;
        public static int UNIT_JAPANESE_NODACHI_SAMURAI=0x7f1306fb;
        public static int UNIT_JEANNE_D_ARC=0x7f1306fc;
        public static int UNIT_KNIGHT=0x7f1306fd;
        public static int UNIT_KNIGHT_FOOT=0x7f1306fe;
        public static int UNIT_KNIGHT_FOOT_UPG1=0x7f1306ff;
        public static int UNIT_KNIGHT_FOOT_UPG2=0x7f130700;
        public static int UNIT_KNIGHT_HERO=0x7f130701;
        public static int UNIT_LABORER=0x7f130702;
        public static int UNIT_LANCER=0x7f130703;
        public static int UNIT_LANCER_UPG=0x7f130704;
        public static int UNIT_LAZARUS_SHIELD_KNIGHT=0x7f130705;
        public static int UNIT_LAZARUS_SHIELD_KNIGHT_UPG1=0x7f130706;
        public static int UNIT_LAZARUS_ZWEIHANDER=0x7f130707;
        public static int UNIT_LAZARUS_ZWEIHANDER_UPG1=0x7f130708;
        public static int UNIT_LIGHT_CAVALRY=0x7f130709;
        public static int UNIT_LIGHT_CAVALRY_ELITE=0x7f13070a;
        public static int UNIT_LIGHT_CAVALRY_UPG2=0x7f13070b;
        public static int UNIT_LIGHT_HOPLITE=0x7f13070c;
        public static int UNIT_LONGBOWMAN=0x7f13070d;
        public static int UNIT_LONGBOWMAN_UPG=0x7f13070e;
        public static int UNIT_LONGBOWMAN__S1=0x7f13070f;
        public static int UNIT_LORD=0x7f130710;
        public static int UNIT_LORD_CHAMPION=0x7f130711;
        public static int UNIT_LORD_HUNTRESS=0x7f130712;
        public static int UNIT_LORD_KING=0x7f130713;
        public static int UNIT_LORD_KNIGHT=0x7f130714;
        public static int UNIT_LORD_PALADIN=0x7f130715;
        public static int UNIT_LORD_PRIESTESS=0x7f130716;
        public static int UNIT_LORD_QUEEN=0x7f130717;
        public static int UNIT_MACE=0x7f130718;
        public static int UNIT_MACEDONIAN_PHALANGITE=0x7f130719;
        public static int UNIT_MACE_UPG=0x7f13071a;
        public static int UNIT_MAHOUT=0x7f13071b;
        public static int UNIT_MAMELUK=0x7f13071c;
        public static int UNIT_MANTLET=0x7f13071d;
        public static int UNIT_MANTLET_UPG1=0x7f13071e;
        public static int UNIT_MAN_AT_ARMS=0x7f13071f;
        public static int UNIT_MAORI=0x7f130720;
        public static int UNIT_MARAUDER_CROSSBOWMAN=0x7f130721;
        public static int UNIT_MARAUDER_LEADER=0x7f130722;
        public static int UNIT_MARKAZ_ASKARI=0x7f130723;
        public static int UNIT_MEGA_BUILDING_CASTLE=0x7f130724;
        public static int UNIT_MEGA_BUILDING_CASTLE_UPG=0x7f130725;
        public static int UNIT_MEGA_BUILDING_MONASTERY=0x7f130726;
        public static int UNIT_MEND_SHIP=0x7f130727;
        public static int UNIT_MEND_SHIP_UPG1=0x7f130728;
        public static int UNIT_MERCENARY_BILLMAN=0x7f130729;
        public static int UNIT_MERCENARY_FOOT_KNIGHT=0x7f13072a;
        public static int UNIT_MERCENARY_GALLIC_CAVALRY=0x7f13072b;
        public static int UNIT_MERCENARY_HORSE_ARCHER=0x7f13072c;
        public static int UNIT_MERCENARY_NUMIDIAN_CAVALRY=0x7f13072d;
        public static int UNIT_MERCENARY_RONIN=0x7f13072e;
        public static int UNIT_MERCHANT=0x7f13072f;
        public static int UNIT_MERCHANT_SHIP=0x7f130730;
        public static int UNIT_MERC_SHIELDER=0x7f130731;
        public static int UNIT_MEZOAM_LEADER_TLACOCHACALTL=0x7f130732;
        public static int UNIT_MEZOAM_LEADER_TLATOANI=0x7f130733;
        public static int UNIT_MIDDLEEAST_LEADER_AMIR=0x7f130734;
        public static int UNIT_MINER=0x7f130735;
        public static int UNIT_MINING=0x7f130736;
        public static int UNIT_MISSIONARY=0x7f130737;
        public static int UNIT_MISSIONARY_UPG=0x7f130738;
        public static int UNIT_MISSIONARY_UPG__S1=0x7f130739;
        public static int UNIT_MONEYMAN=0x7f13073a;
        public static int UNIT_MONGOL=0x7f13073b;
        public static int UNIT_MONGOL_LANCER=0x7f13073c;
        public static int UNIT_MONK=0x7f13073d;
        public static int UNIT_MOUNT_CHINESE_CAVALRY=0x7f13073e;
        public static int UNIT_MOUNT_CHINESE_CAVALRY_UPG1=0x7f13073f;
        public static int UNIT_MOUNT_CHINESE_CAVALRY_UPG2=0x7f130740;
        public static int UNIT_MUSKETEER=0x7f130741;
        public static int UNIT_MUSKETEER__S1=0x7f130742;
        public static int UNIT_MUSKETEER__S2=0x7f130743;
        public static int UNIT_MUSKETEER__S3=0x7f130744;
        public static int UNIT_MUSKETEER__S4=0x7f130745;
        public static int UNIT_MUSKETEER__S5=0x7f130746;
        public static int UNIT_MUSLIM_ARCHER=0x7f130747;
        public static int UNIT_MUSLIM_PIKER=0x7f130748;
        public static int UNIT_MUSLIM_RIDER=0x7f130749;
        public static int UNIT_MUSLIM_WARRIOR=0x7f13074a;
        public static int UNIT_NET_THROWER=0x7f13074b;
        public static int UNIT_NEUTRAL_ANIMAL_ANACONDA=0x7f13074c;
        public static int UNIT_NEUTRAL_ANIMAL_BEAR=0x7f13074d;
        public static int UNIT_NEUTRAL_ANIMAL_BEAR2=0x7f13074e;
        public static int UNIT_NEUTRAL_ANIMAL_BEAR3=0x7f13074f;
        public static int UNIT_NEUTRAL_ANIMAL_BEAR4_POLAR=0x7f130750;
        public static int UNIT_NEUTRAL_ANIMAL_CAMEL=0x7f130751;
        public static int UNIT_NEUTRAL_ANIMAL_COW=0x7f130752;
        public static int UNIT_NEUTRAL_ANIMAL_CROC=0x7f130753;
        public static int UNIT_NEUTRAL_ANIMAL_DEER=0x7f130754;
        public static int UNIT_NEUTRAL_ANIMAL_DOLPHIN=0x7f130755;
        public static int UNIT_NEUTRAL_ANIMAL_HEN=0x7f130756;
        public static int UNIT_NEUTRAL_ANIMAL_HORSE=0x7f130757;
        public static int UNIT_NEUTRAL_ANIMAL_HORSE_SADD_BROWN=0x7f130758;
        public static int UNIT_NEUTRAL_ANIMAL_HORSE_SPOTTY=0x7f130759;
        public static int UNIT_NEUTRAL_ANIMAL_HORSE_WHITE=0x7f13075a;
        public static int UNIT_NEUTRAL_ANIMAL_PIG=0x7f13075b;
        public static int UNIT_NEUTRAL_ANIMAL_PIGGY=0x7f13075c;
        public static int UNIT_NEUTRAL_ANIMAL_SHEEP=0x7f13075d;
        public static int UNIT_NEUTRAL_ANIMAL_SHEEP2=0x7f13075e;
        public static int UNIT_NEUTRAL_ANIMAL_SNAKE_BROWN=0x7f13075f;
        public static int UNIT_NEUTRAL_ANIMAL_SNAKE_GREEN=0x7f130760;
        public static int UNIT_NEUTRAL_ANIMAL_WOLF=0x7f130761;
        public static int UNIT_NEUTRAL_BABY=0x7f130762;
        public static int UNIT_NEUTRAL_BARREL1=0x7f130763;

        public static int UNIT_NEUTRAL_BARREL2 =0x7f130764;
        public static int UNIT_NEUTRAL_BARREL3 =0x7f130765;
        public static int UNIT_NEUTRAL_COLUMN1 =0x7f130766;
        public static int UNIT_NEUTRAL_COLUMN2 =0x7f130767;
        public static int UNIT_NEUTRAL_COLUMN3 =0x7f130768;
        public static int UNIT_NEUTRAL_COLUMN4 =0x7f130769;
        public static int UNIT_NEUTRAL_CRYSTAL =0x7f13076a;
        public static int UNIT_NEUTRAL_DOCKS =0x7f13076b;
        public static int UNIT_NEUTRAL_FIRE =0x7f13076c;
        public static int UNIT_NEUTRAL_GIRL =0x7f13076d;
        public static int UNIT_NEUTRAL_GIRL2 =0x7f13076e;
        public static int UNIT_NEUTRAL_HALLOWEEN_KID_GHOST =0x7f13076f;
        public static int UNIT_NEUTRAL_HALLOWEEN_KID_VAMPIRE =0x7f130770;
        public static int UNIT_NEUTRAL_HOUSE1 =0x7f130771;
        public static int UNIT_NEUTRAL_HOUSE2 =0x7f130772;
        public static int UNIT_NEUTRAL_HOUSE3 =0x7f130773;
        public static int UNIT_NEUTRAL_HOUSE4 =0x7f130774;
        public static int UNIT_NEUTRAL_HOUSE5 =0x7f130775;
        public static int UNIT_NEUTRAL_HOUSE6 =0x7f130776;
        public static int UNIT_NEUTRAL_HOUSE7 =0x7f130777;
        public static int UNIT_NEUTRAL_HOUSE_SNOW1 =0x7f130778;
        public static int UNIT_NEUTRAL_HOUSE_SNOW2 =0x7f130779;
        public static int UNIT_NEUTRAL_KID =0x7f13077a;
        public static int UNIT_NEUTRAL_KID2 =0x7f13077b;
        public static int UNIT_NEUTRAL_KID_GIRL =0x7f13077c;
        public static int UNIT_NEUTRAL_LAMP =0x7f13077d;
        public static int UNIT_NEUTRAL_MAN =0x7f13077e;
        public static int UNIT_NEUTRAL_MAN2 =0x7f13077f;
        public static int UNIT_NEUTRAL_MAN3 =0x7f130780;
        public static int UNIT_NEUTRAL_MAN4 =0x7f130781;
        public static int UNIT_NEUTRAL_MAP_RULE_2P =0x7f130782;
        public static int UNIT_NEUTRAL_MAP_RULE_4P =0x7f130783;
        public static int UNIT_NEUTRAL_MAP_RULE_MAX_4P =0x7f130784;
        public static int UNIT_NEUTRAL_MAP_RULE_TC_ON_SHORE =0x7f130785;
        public static int UNIT_NEUTRAL_OLD_LADY =0x7f130786;
        public static int UNIT_NEUTRAL_PUMPKIN1 =0x7f130787;
        public static int UNIT_NEUTRAL_PUMPKIN2 =0x7f130788;
        public static int UNIT_NEUTRAL_PUMPKIN3 =0x7f130789;
        public static int UNIT_NEUTRAL_PUMPKIN_BIG =0x7f13078a;
        public static int UNIT_NEUTRAL_SMALL_FORT =0x7f13078b;
        public static int UNIT_NEUTRAL_STONES_DARK =0x7f13078c;
        public static int UNIT_NEUTRAL_STONES_LEFT =0x7f13078d;
        public static int UNIT_NEUTRAL_STONES_LIGHT =0x7f13078e;
        public static int UNIT_NEUTRAL_STONES_RIGHT =0x7f13078f;
        public static int UNIT_NEUTRAL_STONES_STATUE =0x7f130790;
        public static int UNIT_NEUTRAL_STONE_FIREALTAR1 =0x7f130791;
        public static int UNIT_NEUTRAL_STONE_FIREALTAR2 =0x7f130792;
        public static int UNIT_NEUTRAL_STONE_OBELISK =0x7f130793;
        public static int UNIT_NEUTRAL_STONE_STATUE =0x7f130794;
        public static int UNIT_NEUTRAL_STONE_TOMB1 =0x7f130795;
        public static int UNIT_NEUTRAL_STONE_TOMB2 =0x7f130796;
        public static int UNIT_NEUTRAL_TC_SPAWN_2P =0x7f130797;
        public static int UNIT_NEUTRAL_TC_SPAWN_4P =0x7f130798;
        public static int UNIT_NEUTRAL_TC_SPAWN_6P =0x7f130799;
        public static int UNIT_NEUTRAL_TORCH1 =0x7f13079a;
        public static int UNIT_NEUTRAL_TORCH2 =0x7f13079b;
        public static int UNIT_NEUTRAL_TRANSPORT =0x7f13079c;
        public static int UNIT_NEUTRAL_TRAP_REEFS =0x7f13079d;
        public static int UNIT_NEUTRAL_TREE_BAMBOO1 =0x7f13079e;
        public static int UNIT_NEUTRAL_TREE_BAMBOO2 =0x7f13079f;
        public static int UNIT_NEUTRAL_TREE_BAMBOO_BIG1 =0x7f1307a0;
        public static int UNIT_NEUTRAL_TREE_DEAD1 =0x7f1307a1;
        public static int UNIT_NEUTRAL_TREE_DEAD2 =0x7f1307a2;
        public static int UNIT_NEUTRAL_TREE_DEAD3 =0x7f1307a3;
        public static int UNIT_NEUTRAL_TREE_DEAD4 =0x7f1307a4;
        public static int UNIT_NEUTRAL_TREE_DEAD5 =0x7f1307a5;
        public static int UNIT_NEUTRAL_TREE_DEAD6 =0x7f1307a6;
        public static int UNIT_NEUTRAL_TREE_DEAD7 =0x7f1307a7;
        public static int UNIT_NEUTRAL_TREE_DEAD8 =0x7f1307a8;
        public static int UNIT_NEUTRAL_TREE_MAPLE1 =0x7f1307a9;
        public static int UNIT_NEUTRAL_TREE_MAPLE_BIG1 =0x7f1307aa;
        public static int UNIT_NEUTRAL_TREE_PINE1 =0x7f1307ab;
        public static int UNIT_NEUTRAL_TREE_PINE2 =0x7f1307ac;
        public static int UNIT_NEUTRAL_TREE_PINE3 =0x7f1307ad;
        public static int UNIT_NEUTRAL_TREE_PINE_BIG1 =0x7f1307ae;
        public static int UNIT_NEUTRAL_TREE_SNOWPINE1 =0x7f1307af;
        public static int UNIT_NEUTRAL_TREE_SNOWPINE2 =0x7f1307b0;
        public static int UNIT_NEUTRAL_TREE_SNOWPINE3 =0x7f1307b1;
        public static int UNIT_NEUTRAL_TREE_SNOWPINE_BIG1 =0x7f1307b2;
        public static int UNIT_NEUTRAL_TREE_TROPICAL_BIG1 =0x7f1307b3;
        public static int UNIT_NEUTRAL_VILLAGE =0x7f1307b4;
        public static int UNIT_NEUTRAL_WALL =0x7f1307b5;
        public static int UNIT_NEUTRAL_WALL_CAVE =0x7f1307b6;
        public static int UNIT_NEUTRAL_WALL_CAVE_BIG =0x7f1307b7;
        public static int UNIT_NEUTRAL_WALL_CAVE_BIG_GREY =0x7f1307b8;
        public static int UNIT_NEUTRAL_WALL_CAVE_GREY =0x7f1307b9;
        public static int UNIT_NINJA =0x7f1307ba;
        public static int UNIT_NINJA_BACKSTAB =0x7f1307bb;
        public static int UNIT_NINJA_KUSARIGAMA =0x7f1307bc;
        public static int UNIT_NINJA_SAI =0x7f1307bd;
        public static int UNIT_NORDIC_HUSKARL =0x7f1307be;
        public static int UNIT_NORDIC_WARLORD =0x7f1307bf;
        public static int UNIT_NORMAN_LANCER =0x7f1307c0;
        public static int UNIT_NORSE_RAIDER_ARCHER =0x7f1307c1;
        public static int UNIT_NORSE_RAIDER_ARCHER_UPG1 =0x7f1307c2;
        public static int UNIT_NORTHERN_AXE_THROWER =0x7f1307c3;
        public static int UNIT_OBELIX =0x7f1307c4;
        public static int UNIT_OBJ_CHEST =0x7f1307c5;
        public static int UNIT_OBJ_CHEST2 =0x7f1307c6;
        public static int UNIT_OBJ_CHEST_BIG =0x7f1307c7;
        public static int UNIT_OBJ_CHEST_BIG2 =0x7f1307c8;
        public static int UNIT_ONMYOJI =0x7f1307c9;
        public static int UNIT_ORC_URUK_PIKE =0x7f1307ca;
        public static int UNIT_ORNITHOPTER =0x7f1307cb;
        public static int UNIT_OUTPOST =0x7f1307cc;
        public static int UNIT_OUTPOST_UPG =0x7f1307cd;
        public static int UNIT_PALISADE =0x7f1307ce;
        public static int UNIT_PALISADE_GATE =0x7f1307cf;
        public static int UNIT_PANORAMIX =0x7f1307d0;
        public static int UNIT_PAVAISE_CROSSBOW =0x7f1307d1;
        public static int UNIT_PAVAISE_CROSSBOW_DEPLOYED =0x7f1307d2;
        public static int UNIT_PEASANT =0x7f1307d3;
        public static int UNIT_PEASANT_AXE =0x7f1307d4;
        public static int UNIT_PEASANT_BOW =0x7f1307d5;
        public static int UNIT_PEASANT_GRAIN_FLAIL =0x7f1307d6;
        public static int UNIT_PEASANT_HOE =0x7f1307d7;
        public static int UNIT_PEASANT_MORNINGSTAR =0x7f1307d8;
        public static int UNIT_PEASANT_PITCHFORK =0x7f1307d9;
        public static int UNIT_PEASANT_SCYTHE =0x7f1307da;
        public static int UNIT_PEASANT_SHOVEL =0x7f1307db;
        public static int UNIT_PEASANT_SPEAR =0x7f1307dc;
        public static int UNIT_PEASANT_STONE =0x7f1307dd;
        public static int UNIT_PEASANT_TORCH =0x7f1307de;
        public static int UNIT_PEASANT_WARSCYTHE =0x7f1307df;
        public static int UNIT_PERSIAN_ARCHER =0x7f1307e0;
        public static int UNIT_PERSIAN_WAR_ELEPHANT =0x7f1307e1;
        public static int UNIT_PETARDIER =0x7f1307e2;
        public static int UNIT_PIKEMAN =0x7f1307e3;
        public static int UNIT_PIKEMAN_REAL =0x7f1307e4;
        public static int UNIT_PIKEMAN_REAL_UPG1 =0x7f1307e5;
        public static int UNIT_PILLAGER =0x7f1307e6;
        public static int UNIT_PRIEST =0x7f1307e7;
        public static int UNIT_PRIMITIVE_HUT =0x7f1307e8;
        public static int UNIT_QUADRIREME =0x7f1307e9;
        public static int UNIT_QUADRIREME_E =0x7f1307ea;
        public static int UNIT_RAIDER =0x7f1307eb;
        public static int UNIT_RAIDER_UPG1 =0x7f1307ec;
        public static int UNIT_RANGER =0x7f1307ed;
        public static int UNIT_RANGER_HIDE =0x7f1307ee;
        public static int UNIT_REITER =0x7f1307ef;
        public static int UNIT_RELIGIOUS_SERGEANT_ARM_SPEAR =0x7f1307f0;
        public static int UNIT_RELIGIOUS_SERGEANT_LIGHT_CAV =0x7f1307f1;
        public static int UNIT_ROAD_FOREST =0x7f1307f2;
        public static int UNIT_ROCKS =0x7f1307f3;
        public static int UNIT_ROMAN_ARCHER =0x7f1307f4;
        public static int UNIT_ROMAN_AUX =0x7f1307f5;
        public static int UNIT_ROMAN_AUX_ARCHER =0x7f1307f6;
        public static int UNIT_ROMAN_AUX_KNIGHT =0x7f1307f7;
        public static int UNIT_ROMAN_AUX_SKIRMISHER =0x7f1307f8;
        public static int UNIT_ROMAN_AUX_SPEAR =0x7f1307f9;
        public static int UNIT_ROMAN_AUX_SWORD =0x7f1307fa;
        public static int UNIT_ROMAN_CASTRUM =0x7f1307fb;
        public static int UNIT_ROMAN_EQUITES =0x7f1307fc;
        public static int UNIT_ROMAN_HASTATI =0x7f1307fd;
        public static int UNIT_ROMAN_HASTATI__S1 =0x7f1307fe;
        public static int UNIT_ROMAN_LEGION =0x7f1307ff;
        public static int UNIT_ROMAN_PHYSICIAN =0x7f130800;
        public static int UNIT_ROMAN_PRETORIAN =0x7f130801;
        public static int UNIT_ROMAN_PRINCIPES =0x7f130802;
        public static int UNIT_ROMAN_SCORPIO =0x7f130803;
        public static int UNIT_ROMAN_SENATOR =0x7f130804;
        public static int UNIT_ROMAN_TRIARII =0x7f130805;
        public static int UNIT_ROMAN_VELITES =0x7f130806;
        public static int UNIT_ROMAN_VEXILARIUS =0x7f130807;
        public static int UNIT_ROUTIER =0x7f130808;
        public static int UNIT_SAINT_JOHN_HALBERDIER =0x7f130809;
        public static int UNIT_SAINT_JOHN_KNIGHT =0x7f13080a;
        public static int UNIT_SAINT_JOHN_SOLDIER =0x7f13080b;
        public static int UNIT_SAMURAI =0x7f13080c;
        public static int UNIT_SAMURAI_CAVALRY =0x7f13080d;
        public static int UNIT_SANTA =0x7f13080e;
        public static int UNIT_SCHOOL_SIGN =0x7f13080f;
        public static int UNIT_SCOUT =0x7f130810;
        public static int UNIT_SCOUT_H =0x7f130811;
        public static int UNIT_SCOUT_UPG1 =0x7f130812;
        public static int UNIT_SHIELDED_SPEARMAN =0x7f130813;
        public static int UNIT_SHIELDER =0x7f130814;
        public static int UNIT_SHIELD_KNIGHT =0x7f130815;
        public static int UNIT_SHIELD_KNIGHT_H =0x7f130816;
        public static int UNIT_SHIELD_KNIGHT_V =0x7f130817;
        public static int UNIT_SHIP_BALLISTA =0x7f130818;
        public static int UNIT_SHIP_BALLISTA_AREA =0x7f130819;
        public static int UNIT_SHIP_BALLISTA_AREA_UPG1 =0x7f13081a;
        public static int UNIT_SHIP_BALLISTA_UPG1 =0x7f13081b;
        public static int UNIT_SHIP_BATTLESHIP =0x7f13081c;
        public static int UNIT_SHIP_BATTLESHIP_E =0x7f13081d;
        public static int UNIT_SHIP_BOARDING_SHIP =0x7f13081e;
        public static int UNIT_SHIP_CARAVEL =0x7f13081f;
        public static int UNIT_SHIP_DROMON_SCOUT =0x7f130820;
        public static int UNIT_SHIP_FISHING_SHIP =0x7f130821;
        public static int UNIT_SHIP_GREEKFIRE =0x7f130822;
        public static int UNIT_SHIP_GREEKFIRE_UPG1 =0x7f130823;
        public static int UNIT_SHIP_PRE_CARAVEL_BARCHA_LONGA =0x7f130824;
        public static int UNIT_SHIP_ROW_BOAT =0x7f130825;
        public static int UNIT_SHIP_WAR_CARAVEL =0x7f130826;
        public static int UNIT_SIEGE_ORGAN_GUN =0x7f130827;
        public static int UNIT_SIEGE_TOWER =0x7f130828;
        public static int UNIT_SIEGE_TOWER_PACKED =0x7f130829;
        public static int UNIT_SIEGE_TOWER_PACKED_UPG1 =0x7f13082a;
        public static int UNIT_SIEGE_TOWER_UPG1 =0x7f13082b;
        public static int UNIT_SKIRMISHER =0x7f13082c;
        public static int UNIT_SKIRMISHER_HORSEMAN =0x7f13082d;
        public static int UNIT_SKIRMISHER_HORSE_UPG1 =0x7f13082e;
        public static int UNIT_SKIRMISHER_MASTER =0x7f13082f;
        public static int UNIT_SLAVIC_BOYAR =0x7f130830;
        public static int UNIT_SLAVIC_DRUZHINNIK =0x7f130831;
        public static int UNIT_SLAVIC_TOPORNIK =0x7f130832;
        public static int UNIT_SLAVIC_TOPORNIK_UPG1 =0x7f130833;
        public static int UNIT_SLAVIC_TOPORNIK_UPG2 =0x7f130834;
        public static int UNIT_SLAVIC_VOIVODE =0x7f130835;
        public static int UNIT_SLINGER =0x7f130836;
        public static int UNIT_SLINGER_MASTER =0x7f130837;
        public static int UNIT_SPAHI =0x7f130838;
        public static int UNIT_SPANISH_ARQUEBUSIER =0x7f130839;
        public static int UNIT_SPANISH_CROSSBOWMAN =0x7f13083a;
        public static int UNIT_SPANISH_RIDER =0x7f13083b;
        public static int UNIT_SPANISH_RODELERO =0x7f13083c;
        public static int UNIT_SPY =0x7f13083d;
        public static int UNIT_STEPPE_ARCHER_CHUKCHA =0x7f13083e;
        public static int UNIT_STEPPE_LEADER_NOYAN =0x7f13083f;
        public static int UNIT_STRADIOT =0x7f130840;
        public static int UNIT_STRELET =0x7f130841;
        public static int UNIT_STRELET_SHOOTING =0x7f130842;
        public static int UNIT_ST_STEPHEN =0x7f130843;
        public static int UNIT_SWORDMAN =0x7f130844;
        public static int UNIT_SW_SPACESHIP =0x7f130845;
        public static int UNIT_TADAKATSU_HONDA =0x7f130846;
        public static int UNIT_TANEGASHIMA_ASHIGARU =0x7f130847;
        public static int UNIT_TATE_ASHIGARU =0x7f130848;
        public static int UNIT_TC =0x7f130849;
        public static int UNIT_TC_SETTLER =0x7f13084a;
        public static int UNIT_TC_UPG1 =0x7f13084b;
        public static int UNIT_TDS_TOWER1 =0x7f13084c;
        public static int UNIT_TDS_TOWER2 =0x7f13084d;
        public static int UNIT_TDS_TOWER3 =0x7f13084e;
        public static int UNIT_TDS_TOWER4 =0x7f13084f;
        public static int UNIT_TDS_TOWER4_UPG1_BALLISTA =0x7f130850;
        public static int UNIT_TDS_TOWER5 =0x7f130851;
        public static int UNIT_TDS_TOWER6 =0x7f130852;
        public static int UNIT_TDS_TOWER7 =0x7f130853;
        public static int UNIT_TDS_TOWER8 =0x7f130854;
        public static int UNIT_TDS_WORKER =0x7f130855;
        public static int UNIT_TEMPLAR =0x7f130856;
        public static int UNIT_TEMPLAR_KNIGHT =0x7f130857;
        public static int UNIT_TEMPLAR_KNIGHT_UPGRADE =0x7f130858;
        public static int UNIT_TEMPLAR_UPGRADE =0x7f130859;
        public static int UNIT_TENGRI_SHAMAN =0x7f13085a;
        public static int UNIT_TENT_PROTECTOR =0x7f13085b;
        public static int UNIT_TERRAIN_CANAL =0x7f13085c;
        public static int UNIT_TERRAIN_CLEARING =0x7f13085d;
        public static int UNIT_TERRAIN_MOAT =0x7f13085e;
        public static int UNIT_TERRAIN_ROAD =0x7f13085f;
        public static int UNIT_TERRAIN_STONE_ROAD =0x7f130860;
        public static int UNIT_TERRAIN_TRENCH =0x7f130861;
        public static int UNIT_TEUTON =0x7f130862;
        public static int UNIT_TEUTON_FOOT_KNIGHT =0x7f130863;
        public static int UNIT_TEUTON_FOOT_KNIGHT_UPG =0x7f130864;
        public static int UNIT_TEUTON_KNIGHT =0x7f130865;
        public static int UNIT_TEUTON_KNIGHT_PRE =0x7f130866;
        public static int UNIT_TEUTON_KOMTUR =0x7f130867;
        public static int UNIT_TEUTON_LANCER =0x7f130868;
        public static int UNIT_TEUTON_LANCER_PRE =0x7f130869;
        public static int UNIT_TEUTON_PRE =0x7f13086a;
        public static int UNIT_THAQLAH_AXEMAN =0x7f13086b;
        public static int UNIT_TOWER =0x7f13086c;
        public static int UNIT_TOWER_BARRAGE =0x7f13086d;
        public static int UNIT_TOWER_FLAME =0x7f13086e;
        public static int UNIT_TOWER_GATLING =0x7f13086f;
        public static int UNIT_TOWER_SHOOTING =0x7f130870;
        public static int UNIT_TOWER_SLING =0x7f130871;
        public static int UNIT_TOWER_UPG =0x7f130872;
        public static int UNIT_TRACIAN_FALX =0x7f130873;
        public static int UNIT_TRACTION_TREBUCHET_MANGONEL =0x7f130874;
        public static int UNIT_TRACTION_TREBUCHET_MANGONEL_UPG1 =0x7f130875;
        public static int UNIT_TRAINEE000 =0x7f130876;
        public static int UNIT_TRAINEE001 =0x7f130877;
        public static int UNIT_TRAINEE002 =0x7f130878;
        public static int UNIT_TRAINEE003 =0x7f130879;
        public static int UNIT_TRAINEE011 =0x7f13087a;
        public static int UNIT_TRAINEE012 =0x7f13087b;
        public static int UNIT_TRAINEE013 =0x7f13087c;
        public static int UNIT_TRAINEE021 =0x7f13087d;
        public static int UNIT_TRAINEE022 =0x7f13087e;
        public static int UNIT_TRAINEE023 =0x7f13087f;
        public static int UNIT_TRAINEE111 =0x7f130880;
        public static int UNIT_TRAINEE112 =0x7f130881;

        public static int UNIT_TRAINEE113=0x7f130882;

        public static int UNIT_TRAINEE121=0x7f130883;
        public static int UNIT_TRAINEE122=0x7f130884;
        public static int UNIT_TRAINEE123=0x7f130885;
        public static int UNIT_TRAINEE211=0x7f130886;
        public static int UNIT_TRAINEE212=0x7f130887;
        public static int UNIT_TRAINEE221=0x7f130888;
        public static int UNIT_TRAINEE222=0x7f130889;
        public static int UNIT_TRAINEE223=0x7f13088a;
        public static int UNIT_TRAINEE_EPIC=0x7f13088b;
        public static int UNIT_TRANSPORTSHIP=0x7f13088c;
        public static int UNIT_TRANSPORTSHIP_E=0x7f13088d;
        public static int UNIT_TREBUCHET=0x7f13088e;
        public static int UNIT_TREBUCHET_E=0x7f13088f;
        public static int UNIT_TREBUCHET_PACKED=0x7f130890;
        public static int UNIT_TREBUCHET_PACKED_UPG1=0x7f130891;
        public static int UNIT_TREBUCHET_STAND=0x7f130892;
        public static int UNIT_TREBUCHET_STAND_E=0x7f130893;
        public static int UNIT_TROJAN_HORSE=0x7f130894;
        public static int UNIT_TURTLE_MACHINE=0x7f130895;
        public static int UNIT_TURTLE_SHIP=0x7f130896;
        public static int UNIT_TURTLE_SHIP_UPG1=0x7f130897;
        public static int UNIT_TXT_ADV_WARSHIP=0x7f130898;
        public static int UNIT_TXT_AMAZON_BLOWDART=0x7f130899;
        public static int UNIT_TXT_ARCHER_E=0x7f13089a;
        public static int UNIT_TXT_ARCHER_HERO=0x7f13089b;
        public static int UNIT_TXT_ARCHER_POISON=0x7f13089c;
        public static int UNIT_TXT_ARCH_CHINESE_UPG1=0x7f13089d;
        public static int UNIT_TXT_ARCH_CHINESE_UPG2=0x7f13089e;
        public static int UNIT_TXT_ARMORED_SPEARMAN=0x7f13089f;
        public static int UNIT_TXT_ARTIFACT_WAGON=0x7f1308a0;
        public static int UNIT_TXT_ASTERIX=0x7f1308a1;
        public static int UNIT_TXT_ATLATL=0x7f1308a2;
        public static int UNIT_TXT_AXE_KNIGHT_UPG1=0x7f1308a3;
        public static int UNIT_TXT_AXE_THROWER=0x7f1308a4;
        public static int UNIT_TXT_AXE_THROWER_UPG=0x7f1308a5;
        public static int UNIT_TXT_AZTEC_ARCHER=0x7f1308a6;
        public static int UNIT_TXT_AZTEC_PRIEST=0x7f1308a7;
        public static int UNIT_TXT_AZTEC_SLINGER=0x7f1308a8;
        public static int UNIT_TXT_AZTEC_SPEAR=0x7f1308a9;
        public static int UNIT_TXT_AZTEC_SWORD=0x7f1308aa;
        public static int UNIT_TXT_AZTEC_SWORD_UPG1=0x7f1308ab;
        public static int UNIT_TXT_BALEARIC_SLINGER=0x7f1308ac;
        public static int UNIT_TXT_BALLISTA=0x7f1308ad;
        public static int UNIT_TXT_BANNER=0x7f1308ae;
        public static int UNIT_TXT_BARD=0x7f1308af;
        public static int UNIT_TXT_BATTERING_RAM_H=0x7f1308b0;
        public static int UNIT_TXT_BATTLE_BLACKSMITH=0x7f1308b1;
        public static int UNIT_TXT_BISHOP=0x7f1308b2;
        public static int UNIT_TXT_BLD_FRISIAN_HORSE=0x7f1308b3;
        public static int UNIT_TXT_BLD_GER_TERGEN_YURT=0x7f1308b4;
        public static int UNIT_TXT_BLD_GER_TERGEN_YURT_MOBILE=0x7f1308b5;
        public static int UNIT_TXT_BLD_MEGA_CELTIC_OPPIDIUM=0x7f1308b6;
        public static int UNIT_TXT_BLD_MEGA_HARBOR=0x7f1308b7;
        public static int UNIT_TXT_BLD_MEGA_HELLENIC_ACROPOLIS=0x7f1308b8;
        public static int UNIT_TXT_BLD_MEGA_JAPANESE_SHIRO=0x7f1308b9;
        public static int UNIT_TXT_BLD_MEGA_MIDDLEEAST_RIBAT=0x7f1308ba;
        public static int UNIT_TXT_BLD_MEGA_SLAVIC_DYTYNETS=0x7f1308bb;
        public static int UNIT_TXT_BLD_NEUTRAL_PADDY=0x7f1308bc;
        public static int UNIT_TXT_BLD_NEUTRAL_RESTAURANT=0x7f1308bd;
        public static int UNIT_TXT_BLD_NEUTRAL_SHOP=0x7f1308be;
        public static int UNIT_TXT_BLD_NEUTRAL_TAVERN=0x7f1308bf;
        public static int UNIT_TXT_BLD_NEUTRAL_TEMPLE=0x7f1308c0;
        public static int UNIT_TXT_BLD_NEUTRAL_WAREHOUSE=0x7f1308c1;
        public static int UNIT_TXT_BLD_SHIP_SEA_MINE=0x7f1308c2;
        public static int UNIT_TXT_BLD_TRAP_CALTROPS=0x7f1308c3;
        public static int UNIT_TXT_BLD_TRAP_WOLF_HOLE=0x7f1308c4;
        public static int UNIT_TXT_BOMBARD=0x7f1308c5;
        public static int UNIT_TXT_BRIDGE_CHEAP=0x7f1308c6;
        public static int UNIT_TXT_BRIGAND=0x7f1308c7;
        public static int UNIT_TXT_BUILDING_ARCHERY_UPG=0x7f1308c8;
        public static int UNIT_TXT_BUILDING_BARRACKS_UPG=0x7f1308c9;
        public static int UNIT_TXT_BUILDING_CELTIC_ROUNDHOUSE=0x7f1308ca;
        public static int UNIT_TXT_BUILDING_CHAPEL=0x7f1308cb;
        public static int UNIT_TXT_BUILDING_CHURCH_CATHEDRAL=0x7f1308cc;
        public static int UNIT_TXT_BUILDING_COLOSSEUM=0x7f1308cd;
        public static int UNIT_TXT_BUILDING_COLOSSEUM_FULL=0x7f1308ce;
        public static int UNIT_TXT_BUILDING_DOCK_UPG=0x7f1308cf;
        public static int UNIT_TXT_BUILDING_DOJO=0x7f1308d0;
        public static int UNIT_TXT_BUILDING_FLAG=0x7f1308d1;
        public static int UNIT_TXT_BUILDING_MINE=0x7f1308d2;
        public static int UNIT_TXT_BUILDING_NORDIC_HALL=0x7f1308d3;
        public static int UNIT_TXT_BUILDING_PIER=0x7f1308d4;
        public static int UNIT_TXT_BUILDING_POSTHOUSE=0x7f1308d5;
        public static int UNIT_TXT_BUILDING_PRIORY=0x7f1308d6;
        public static int UNIT_TXT_BUILDING_PYRAMID_BIG=0x7f1308d7;
        public static int UNIT_TXT_BUILDING_PYRAMID_SMALL=0x7f1308d8;
        public static int UNIT_TXT_BUILDING_ROMAN_GARRISON=0x7f1308d9;
        public static int UNIT_TXT_BUILDING_SHRINE=0x7f1308da;
        public static int UNIT_TXT_BUILDING_SHRINE2=0x7f1308db;
        public static int UNIT_TXT_BUILDING_SIEGE_UPG=0x7f1308dc;
        public static int UNIT_TXT_BUILDING_SLAVIC_VECHE_IZBA=0x7f1308dd;
        public static int UNIT_TXT_BUILDING_STABLE_UPG=0x7f1308de;
        public static int UNIT_TXT_BYZANTINE_SPEARMAN=0x7f1308df;
        public static int UNIT_TXT_CAESAR=0x7f1308e0;
        public static int UNIT_TXT_CAMEL_ARCHER=0x7f1308e1;
        public static int UNIT_TXT_CANNONEER=0x7f1308e2;
        public static int UNIT_TXT_CANNONEER_1=0x7f1308e3;
        public static int UNIT_TXT_CANNON_SHIP_1=0x7f1308e4;
        public static int UNIT_TXT_CANNON_SHIP_2=0x7f1308e5;
        public static int UNIT_TXT_CART_GEMS=0x7f1308e6;
        public static int UNIT_TXT_CART_GEMS_ONE_THIRD=0x7f1308e7;
        public static int UNIT_TXT_CART_GEMS_TWO_THIRDS=0x7f1308e8;
        public static int UNIT_TXT_CART_GOLD=0x7f1308e9;
        public static int UNIT_TXT_CART_GOLD_HALF=0x7f1308ea;
        public static int UNIT_TXT_CART_MINERAL=0x7f1308eb;
        public static int UNIT_TXT_CART_SALT=0x7f1308ec;
        public static int UNIT_TXT_CART_SILVER=0x7f1308ed;
        public static int UNIT_TXT_CATAPHRACT=0x7f1308ee;
        public static int UNIT_TXT_CATAPULT_TOWER=0x7f1308ef;
        public static int UNIT_TXT_CELT=0x7f1308f0;
        public static int UNIT_TXT_CELTIC_ARCHER_SAETHWR=0x7f1308f1;
        public static int UNIT_TXT_CELTIC_CHARIOT=0x7f1308f2;
        public static int UNIT_TXT_CELTIC_CHIEFTAIN=0x7f1308f3;
        public static int UNIT_TXT_CELTIC_KERN=0x7f1308f4;
        public static int UNIT_TXT_CELTIC_WOAD_SPEARMAN=0x7f1308f5;
        public static int UNIT_TXT_CHARIOT=0x7f1308f6;
        public static int UNIT_TXT_CHARIOT_ARCHER=0x7f1308f7;
        public static int UNIT_TXT_CHARIOT_ARCHER_H=0x7f1308f8;
        public static int UNIT_TXT_CHARIOT_UPGRADE=0x7f1308f9;
        public static int UNIT_TXT_CHUKONU=0x7f1308fa;
        public static int UNIT_TXT_CITIZEN_HOPLITE=0x7f1308fb;
        public static int UNIT_TXT_CLUBMAN=0x7f1308fc;
        public static int UNIT_TXT_COMMON_YARI_ASHIGARU=0x7f1308fd;
        public static int UNIT_TXT_COMPANION_CAVALRY=0x7f1308fe;
        public static int UNIT_TXT_CONDOTIERO=0x7f1308ff;
        public static int UNIT_TXT_CORSAIR_CAPTAIN=0x7f130900;
        public static int UNIT_TXT_CORSAIR_SHIP=0x7f130901;
        public static int UNIT_TXT_CRETAN_ARCHER=0x7f130902;
        public static int UNIT_TXT_CRUSADER=0x7f130903;
        public static int UNIT_TXT_CRUSADER_ARCHER=0x7f130904;
        public static int UNIT_TXT_CRUSADER_HORSEMAN=0x7f130905;
        public static int UNIT_TXT_CRUSADER_LORD=0x7f130906;
        public static int UNIT_TXT_CRUSADE_ARCHER=0x7f130907;
        public static int UNIT_TXT_CRUSADE_CALL=0x7f130908;
        public static int UNIT_TXT_CRUSADE_CAVALRY=0x7f130909;
        public static int UNIT_TXT_CRUSADE_CROSSBOWMAN=0x7f13090a;
        public static int UNIT_TXT_CRUSADE_HALBELDIER=0x7f13090b;
        public static int UNIT_TXT_CRUSADE_KNIGHT=0x7f13090c;
        public static int UNIT_TXT_CRUSADE_LEADER=0x7f13090d;
        public static int UNIT_TXT_CRUSADE_SPEARMAN=0x7f13090e;
        public static int UNIT_TXT_CRUSADE_SWORDSMAN=0x7f13090f;
        public static int UNIT_TXT_CRUSADE_SWORDSMAN_ELITE=0x7f130910;
        public static int UNIT_TXT_CUMAN_HORSE_ARCHER=0x7f130911;
        public static int UNIT_TXT_DAGGER_MASTER=0x7f130912;
        public static int UNIT_TXT_DAIMYO=0x7f130913;
        public static int UNIT_TXT_DASHING_ASSASIN=0x7f130914;
        public static int UNIT_TXT_DOGMATIX=0x7f130915;
        public static int UNIT_TXT_DRUID=0x7f130916;
        public static int UNIT_TXT_DRUMMER=0x7f130917;
        public static int UNIT_TXT_DRUMMER_REAL=0x7f130918;
        public static int UNIT_TXT_EAGLE_WARRIOR=0x7f130919;
        public static int UNIT_TXT_ELEPHANT_ARCHER=0x7f13091a;
        public static int UNIT_TXT_ELEPHANT_CANNON=0x7f13091b;
        public static int UNIT_TXT_ELEPHANT_HANDGONNE=0x7f13091c;
        public static int UNIT_TXT_ENGLISH_LONGBOW=0x7f13091d;
        public static int UNIT_TXT_ESTR_COOL=0x7f13091e;
        public static int UNIT_TXT_ETRUSCIAN1=0x7f13091f;
        public static int UNIT_TXT_ETRUSCIAN2=0x7f130920;
        public static int UNIT_TXT_FACEBOOKIA=0x7f130921;
        public static int UNIT_TXT_FIRE_ARCHER=0x7f130922;
        public static int UNIT_TXT_FIRE_MASTER=0x7f130923;
        public static int UNIT_TXT_FLAIL=0x7f130924;
        public static int UNIT_TXT_FLYING_SCOUT=0x7f130925;
        public static int UNIT_TXT_FOREST_SENTRY_UPG=0x7f130926;
        public static int UNIT_TXT_GAELIC_FIGHTER=0x7f130927;
        public static int UNIT_TXT_GALLOWGLASS=0x7f130928;
        public static int UNIT_TXT_GATE=0x7f130929;
        public static int UNIT_TXT_GAUL_CHIEF=0x7f13092a;
        public static int UNIT_TXT_GAUL_VILLAGER=0x7f13092b;
        public static int UNIT_TXT_GAUL_VILLAGER1=0x7f13092c;
        public static int UNIT_TXT_GAUL_VILLAGER2=0x7f13092d;
        public static int UNIT_TXT_GENOESE_CROSSBOWMAN=0x7f13092e;
        public static int UNIT_TXT_GER_TANK_TIGER_I=0x7f13092f;
        public static int UNIT_TXT_GETAFIX=0x7f130930;
        public static int UNIT_TXT_GUARDIAN=0x7f130931;
        public static int UNIT_TXT_GUERILLA=0x7f130932;
        public static int UNIT_TXT_HATAMOTO=0x7f130933;
        public static int UNIT_TXT_HEAVY_BALLISTA=0x7f130934;
        public static int UNIT_TXT_HEAVY_CATAPULT=0x7f130935;
        public static int UNIT_TXT_HEAVY_HORSE_ARCHER_UPG=0x7f130936;
        public static int UNIT_TXT_HEAVY_KNIGHT_CAVALIER=0x7f130937;
        public static int UNIT_TXT_HEAVY_LANCER=0x7f130938;
        public static int UNIT_TXT_HEAVY_WAR_ELEPHANT=0x7f130939;
        public static int UNIT_TXT_HELLENIC_LEADER_TAXIARCHOS=0x7f13093a;
        public static int UNIT_TXT_HELLENIC_PELTAST=0x7f13093b;
        public static int UNIT_TXT_HELLENIC_PRIESTESS_HIEREIA=0x7f13093c;
        public static int UNIT_TXT_HELLENIC_TOXOTAI=0x7f13093d;
        public static int UNIT_TXT_HERBALIST=0x7f13093e;
        public static int UNIT_TXT_HERO_CENTURION=0x7f13093f;
        public static int UNIT_TXT_HIGHLANDER=0x7f130940;
        public static int UNIT_TXT_HOPLITE_EKRDROMOI=0x7f130941;
        public static int UNIT_TXT_HORSE_ARCHER=0x7f130942;
        public static int UNIT_TXT_HORSE_CROSSBOWMAN=0x7f130943;
        public static int UNIT_TXT_HORSE_CROSSBOWMAN_UPG=0x7f130944;
        public static int UNIT_TXT_HORSE_HANDGONNE=0x7f130945;
        public static int UNIT_TXT_HOSPITALLER=0x7f130946;
        public static int UNIT_TXT_HOSPITALLER_HALBERD=0x7f130947;
        public static int UNIT_TXT_HOSPITALLER_HALBERD_UPG1=0x7f130948;
        public static int UNIT_TXT_HOSPITALLER_UPG=0x7f130949;
        public static int UNIT_TXT_HUN_HUSSAR=0x7f13094a;
        public static int UNIT_TXT_HUN_HUSSAR_UPG1=0x7f13094b;
        public static int UNIT_TXT_HUSSAR=0x7f13094c;
        public static int UNIT_TXT_HUSSAR_UPG1=0x7f13094d;
        public static int UNIT_TXT_HWACHA=0x7f13094e;
        public static int UNIT_TXT_IMMORTAL_MELEE=0x7f13094f;
        public static int UNIT_TXT_IMMORTAL_RANGED=0x7f130950;
        public static int UNIT_TXT_INDIAN_RAJPUT=0x7f130951;
        public static int UNIT_TXT_INF_ASSIST_CHINESE_BANNER=0x7f130952;
        public static int UNIT_TXT_INF_POLE_CHINESE_SPEAR_UPG1=0x7f130953;
        public static int UNIT_TXT_INF_POLE_CHINESE_SPEAR_UPG2=0x7f130954;
        public static int UNIT_TXT_INQUISITOR=0x7f130955;
        public static int UNIT_TXT_JAGUAR_WARRIOR=0x7f130956;
        public static int UNIT_TXT_JAPANESE_NODACHI_SAMURAI=0x7f130957;
        public static int UNIT_TXT_LABORER=0x7f130958;
        public static int UNIT_TXT_LANCER=0x7f130959;
        public static int UNIT_TXT_LAZARUS_SHIELD_KNIGHT=0x7f13095a;
        public static int UNIT_TXT_LAZARUS_ZWEIHANDER=0x7f13095b;
        public static int UNIT_TXT_LIGHT_CAVALRY=0x7f13095c;
        public static int UNIT_TXT_LIGHT_CAVALRY_ELITE=0x7f13095d;
        public static int UNIT_TXT_LONGBOWMAN_UPG=0x7f13095e;
        public static int UNIT_TXT_LORD_KING=0x7f13095f;
        public static int UNIT_TXT_LORD_KNIGHT=0x7f130960;
        public static int UNIT_TXT_LORD_PRIESTESS=0x7f130961;
        public static int UNIT_TXT_LORD_QUEEN=0x7f130962;
        public static int UNIT_TXT_MACE=0x7f130963;
        public static int UNIT_TXT_MACEDONIAN_PHALANGITE=0x7f130964;
        public static int UNIT_TXT_MACE_UPG=0x7f130965;
        public static int UNIT_TXT_MAHOUT=0x7f130966;
        public static int UNIT_TXT_MAMELUK=0x7f130967;
        public static int UNIT_TXT_MANTLET=0x7f130968;
        public static int UNIT_TXT_MAN_AT_ARMS=0x7f130969;
        public static int UNIT_TXT_MAORI=0x7f13096a;
        public static int UNIT_TXT_MARAUDER_CROSSBOWMAN=0x7f13096b;
        public static int UNIT_TXT_MARAUDER_LEADER=0x7f13096c;
        public static int UNIT_TXT_MEGA_BUILDING_MONASTERY=0x7f13096d;
        public static int UNIT_TXT_MEND_SHIP=0x7f13096e;
        public static int UNIT_TXT_MERCENARY_BILLMAN=0x7f13096f;
        public static int UNIT_TXT_MERCENARY_FOOT_KNIGHT=0x7f130970;
        public static int UNIT_TXT_MERCENARY_GALLIC_CAVALRY=0x7f130971;
        public static int UNIT_TXT_MERCENARY_HORSE_ARCHER=0x7f130972;
        public static int UNIT_TXT_MERCENARY_NUMIDIAN_CAVALRY=0x7f130973;
        public static int UNIT_TXT_MERCENARY_RONIN=0x7f130974;
        public static int UNIT_TXT_MERCHANT=0x7f130975;
        public static int UNIT_TXT_MERCHANT_SHIP=0x7f130976;
        public static int UNIT_TXT_MERC_SHIELDER=0x7f130977;
        public static int UNIT_TXT_MEZOAM_LEADER_TLACOCHACALTL=0x7f130978;
        public static int UNIT_TXT_MEZOAM_LEADER_TLATOANI=0x7f130979;
        public static int UNIT_TXT_MINER=0x7f13097a;
        public static int UNIT_TXT_MINING=0x7f13097b;
        public static int UNIT_TXT_MISSIONARY_UPG=0x7f13097c;
        public static int UNIT_TXT_MONGOL=0x7f13097d;
        public static int UNIT_TXT_MONGOL_LANCER=0x7f13097e;
        public static int UNIT_TXT_MONK=0x7f13097f;
        public static int UNIT_TXT_MUSKETEER=0x7f130980;
        public static int UNIT_TXT_MUSLIM_ARCHER=0x7f130981;
        public static int UNIT_TXT_MUSLIM_PIKER=0x7f130982;
        public static int UNIT_TXT_MUSLIM_RIDER=0x7f130983;
        public static int UNIT_TXT_MUSLIM_WARRIOR=0x7f130984;
        public static int UNIT_TXT_NET_THROWER=0x7f130985;
        public static int UNIT_TXT_NEUTRAL_ANIMAL_BEAR=0x7f130986;
        public static int UNIT_TXT_NEUTRAL_ANIMAL_BEAR2=0x7f130987;
        public static int UNIT_TXT_NEUTRAL_ANIMAL_BEAR3=0x7f130988;
        public static int UNIT_TXT_NEUTRAL_ANIMAL_COW=0x7f130989;
        public static int UNIT_TXT_NEUTRAL_ANIMAL_HEN=0x7f13098a;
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

    private R() {
    }
}
