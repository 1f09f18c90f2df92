/*
 * Holds integer codes for terrains, groups and predefined messages, and load() rebuilds the shared
 * Game.consts from them. load() first puts a fresh Const in Game.consts, then creates
 * PredefMessage and Group inner instances bound to that object. Each message code is paired with
 * two string resources and its allowed target types, and each group code with an array of numeric
 * IDs. None of the created objects is stored in a variable here. initSystemValues runs last, after
 * all of them are constructed.
 */
package com.tellevan.ageofstrategy;

import com.tellevan.strategylibrary.Const;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.messaging.GameMessages;

public class ConstLoader {
	/**
	 * The TERRAINS_ codes sit at 10000 and above, while the TERRAIN_ codes run from 100 to 210 in
	 * steps of ten plus 215, so the two families never share a value.
	 */
	public static final int TERRAINS_PLAINSWALKABLE
	 = 10000;
	public static final int TERRAINS_FORESTWALKABLE
	 = 10010;
	public static final int TERRAINS_MOUNTAINWALKABLE
	 = 10031;
	public static final int TERRAINS_SAILABLE
	 = 10020;
	public static final int TERRAINS_FLYABLE
	 = 10030;
	public static final int TERRAIN_WATER
	 = 100;
	public static final int TERRAIN_DEEP_WATER
	 = 110;
	public static final int TERRAIN_WOOD
	 = 120;
	public static final int TERRAIN_CLEARGROUND
	 = 130;
	public static final int TERRAIN_HILL
	 = 140;
	public static final int TERRAIN_OBSTACLE
	 = 150;
	public static final int TERRAIN_ROCK
	 = 160;
	public static final int TERRAIN_DESERT
	 = 170;
	public static final int TERRAIN_SNOW
	 = 180;
	public static final int TERRAIN_ROAD
	 = 190;
	public static final int TERRAIN_BRIDGE
	 = 200;
	public static final int TERRAIN_HILL_CLIFF
	 = 210;
	public static final int TERRAIN_HILL_CLIFF_SNOW
	 = 215;
	/**
	 * Belongs with the TERRAINS_ family above, next to 10031, not with the single TERRAIN_ codes
	 * just before it.
	 */
	public static final int TERRAINS_FOREST_ONLY_WALKABLE
	 = 10032;
	
	/**
	 * Group codes start at 100, as do TERRAIN_WATER and PREDEF_MESSAGE_GG, so a bare value does
	 * not tell which family it comes from; callers must know the family from context.
	 */
	public static final int G_KIRK_ADDITIONS								= 100;
	public static final int G_KIRK_TECHS_FROM_CARNAGE_4						= 101;
	public static final int G_NYADHOS_EARLY_MAPS							= 102;
	public static final int G_NYADHOS_LATER_MAPS_BANLIST					= 103;
	public static final int G_NYADHOS_EARLY_MAPS_BANLIST					= 104;
	public static final int G_LANCE_ADDITION								= 105;
	public static final int G_HUNGARY_MAPS_GRANTLIST						= 106;
	public static final int G_NYADHOS2_LATER_MAPS_BANLIST					= 107;
	public static final int G_NYADHOS2_EARLY_MAPS_BANLIST					= 108;
	public static final int G_CANNAE_BANLIST								= 109;

	public static final int PREDEF_MESSAGE_GG								=100;
	public static final int PREDEF_MESSAGE_HERE								=101;
	public static final int PREDEF_MESSAGE_HELP								=102;
	public static final int PREDEF_MESSAGE_ENEMY							=103;
	public static final int PREDEF_MESSAGE_LAUGH							=104;
	public static final int PREDEF_MESSAGE_CAPTURE							=105;
	public static final int PREDEF_MESSAGE_ATTACK							=106;
	public static final int PREDEF_MESSAGE_RETREAT							=107;
	public static final int PREDEF_MESSAGE_BUILD_WALL						=108;
	public static final int PREDEF_MESSAGE_I_AM_HERE						=109;

	/**
	 * Each call assigns a brand-new Const to Game.consts, so nothing held by the previous instance
	 * is reached through Game.consts any more.
	 */
	public static void load() {
		// Must come first: each Game.consts.new expression below binds its inner instance to
		// whatever Game.consts holds at that moment, so creating them earlier would attach them to
		// the old instance, or throw NullPointerException if it were null.
		Game.consts = new Const();
		// Only this message allows ALL_PLAYERS; the nine after it allow only ALL_ALLIES and
		// SINGLE_PLAYER. The second resource of each message has the same name as the first with
		// an _s suffix.
		Game.consts.new PredefMessage(PREDEF_MESSAGE_GG							,R.string.PREDEF_MESSAGE_GG							,R.string.PREDEF_MESSAGE_GG_s							,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_PLAYERS	,GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_HERE						,R.string.PREDEF_MESSAGE_HERE						,R.string.PREDEF_MESSAGE_HERE_s							,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_HELP						,R.string.PREDEF_MESSAGE_HELP						,R.string.PREDEF_MESSAGE_HELP_s							,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_ENEMY						,R.string.PREDEF_MESSAGE_ENEMY						,R.string.PREDEF_MESSAGE_ENEMY_s						,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_LAUGH						,R.string.PREDEF_MESSAGE_LAUGH						,R.string.PREDEF_MESSAGE_LAUGH_s						,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_CAPTURE					,R.string.PREDEF_MESSAGE_CAPTURE					,R.string.PREDEF_MESSAGE_CAPTURE_s						,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_ATTACK						,R.string.PREDEF_MESSAGE_ATTACK						,R.string.PREDEF_MESSAGE_ATTACK_s						,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_RETREAT					,R.string.PREDEF_MESSAGE_RETREAT					,R.string.PREDEF_MESSAGE_RETREAT_s						,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_BUILD_WALL					,R.string.PREDEF_MESSAGE_BUILD_WALL					,R.string.PREDEF_MESSAGE_BUILD_WALL_s					,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});
		Game.consts.new PredefMessage(PREDEF_MESSAGE_I_AM_HERE					,R.string.PREDEF_MESSAGE_I_AM_HERE					,R.string.PREDEF_MESSAGE_I_AM_HERE_s					,new GameMessages.EMessageTargetType[] {GameMessages.EMessageTargetType.ALL_ALLIES	,GameMessages.EMessageTargetType.SINGLE_PLAYER});

		// Each group pairs a code with an int array of IDs, and one ID may sit in several groups:
		// 2003 appears in the next list, in the single-ID group after it and in the long list
		// below that.
		Game.consts.new Group(G_KIRK_ADDITIONS				, new int[] {54,55,56,3002});
		Game.consts.new Group(G_KIRK_TECHS_FROM_CARNAGE_4	, new int[] {2002,3000,2003,3001});
		Game.consts.new Group(G_LANCE_ADDITION, new int[] {2003});
		Game.consts.new Group(G_HUNGARY_MAPS_GRANTLIST, new int[] {24,94,14,11,29,1,40,28,6,2,37});
		// Like the lists after it, this one mixes IDs below 200 with IDs from 1000 upward in one
		// array.
		Game.consts.new Group(G_CANNAE_BANLIST, new int[] {3,13,115,16,17,18,19,20,21,22,23,24,25,27,29,30,31,32,34,36,38,39,49,50,51,52
				,68,57,53,59,69,70,54,55,56,60,62,63,95,96,3000,3001,2003,2004,2005,2007,1001,3002	
				,3003,3004	,3009, 3011, 3012});
		// The longest list; unlike the three after it, it leaves out 1000 and 1001 and includes
		// 3003 to 3007.
		Game.consts.new Group(G_NYADHOS_EARLY_MAPS_BANLIST	, new int[] {5,6,2,16,17,18,19,20,21,22,23,24,25,27,30,34,38,39,41,46
			,47,49,50,51,52,68,57,53
			, 58, 59,
			54,55,56,
			62,63,64
			,65,66,67		
			,3001, 2000, 2004, 3003
			,3004,3005,3006,3007
			, 115
			,69,70	,86
			,90,91,92,	95,96,97,98,	99,100,109, 101, 102, 103, 104, 105
			,106,107,	108,	110,	112,113,114,	71,	72,73,74,75
			,76,77,78,	79,	80,	81,82,83,84,85,	87,	88,	89,	93,	400,401
			,402,403,404,405,406,407, 408, 409, 410
			,411, 412, 413
	});
		// The next two lists build on this one: the first of them drops only 97, and the second
		// drops 58, 92, 97 and 98.
		Game.consts.new Group(G_NYADHOS_LATER_MAPS_BANLIST	, new int[] {58,34,5,30,17,18,19,21,22,50,51,52,68,57,6,2,25,32
				,41
			, 1000, 3001, 2000, 2004
			, 1001
			,115
			,90,	92,95,96,97,	98,	100,	109,101,102,103
			,104,105,106,	107,108,	110,	112,	113,114,71,	72
			,73,74,75,	76,77,	78,79,80,	81,82,83,84
			,85,87,	88,	89,	93,			400,401	,402,403,404,405, 406, 407, 408, 409, 410
	, 411, 412, 413});
		// Same IDs as the list above, except 97.
		Game.consts.new Group(G_NYADHOS2_EARLY_MAPS_BANLIST	, new int[] {58,34,5,30,17,18,19,21,22,50,51,52,68,57,6,2,25,32
				,41
			, 1000, 3001, 2000, 2004
			, 1001
			, 115
			,90,	92,95,96,	98,	100,	109,101,102,103
			,104,105,106,	107,108,	110,	112,	113,114,71,	72
			,73,74,75,	76,77,	78,79,80,	81,82,83,84
			,85,87,	88,	89,	93,			400,401	,402,403,404,405, 406, 407, 408, 409, 410
	, 411, 412, 413});
		// Same IDs as the list two above, minus 58, 92, 97 and 98.
		Game.consts.new Group(G_NYADHOS2_LATER_MAPS_BANLIST	, new int[] {34,5,30,17,18,19,21,22,50,51,52,68,57,6,2,25,32
				,41
			, 1000, 3001, 2000, 2004
			, 1001
			, 115
			,90,95,96,	 100,	109,101,102,103
			,104,105,106,	107,108,	110,	112,	113,114,71,	72
			,73,74,75,	76,77,	78,79,80,	81,82,83,84
			,85,87,	88,	89,	93,			400,401	,402,403,404,405, 406, 407, 408, 409, 410
	, 411, 412, 413});		
		loadCategorizations();
		// Runs only after every PredefMessage and Group above has been constructed on this Const.
		Game.consts.initSystemValues();
	}
	public static void loadCategorizations() {
	}
}
