/*
 * Numbers the unit-atlas textures: large two-part units and buildings, projectiles, status
 * indicators, neutral scenery, a spell and special actions. The values fill 104 to 148 and 250 to
 * 292 with no gaps and no number used twice. load only points PreparedTextures at the "UNITS"
 * atlas; the numbers themselves are set when the class initializes. The projectile, spell and
 * action ids repeat the values of the matching SPRITE_ fields in PreparedSpritesLoader.
 */
package com.tellevan.ageofstrategy;

import com.tellevan.strategylibrary.PreparedTextures;

public class PreparedTexturesLoader {
	
	/**
	 * Each two-part unit has a TOP and a BOTTOM texture on consecutive numbers, top first, for
	 * example outpost 122 and 123 or trebuchet 267 and 268; keep that pairing when adding one.
	 */
	public static int TEXTURE_MEGA_OUTPOST_TOP 						= 122;
	public static int TEXTURE_MEGA_OUTPOST_BOTTOM 					= 123;
	public static int TEXTURE_MEGA_CHARIOT_TOP						= 124;
	public static int TEXTURE_MEGA_CHARIOT_BOTTOM					= 125;
	public static int TEXTURE_MEGA_HALBERDIER_TOP					= 126;
	public static int TEXTURE_MEGA_HALBERDIER_BOTTOM				= 127;
	public static int TEXTURE_MEGA_ELEPHANT_ARCHER_TOP				= 128;
	public static int TEXTURE_MEGA_ELEPHANT_ARCHER_BOTTOM			= 129;
	public static int TEXTURE_MEGA_CHARIOT_ARCHER_TOP				= 130;
	public static int TEXTURE_MEGA_CHARIOT_ARCHER_BOTTOM			= 131;		
	/**
	 * Numbers 132 and 133 sit between the chariot archer and boss pairs because the ballista and
	 * small stone arrows use them.
	 */
	public static int TEXTURE_MEGA_BOSS1_TOP						= 134;
	public static int TEXTURE_MEGA_BOSS1_BOTTOM						= 135;
	public static int TEXTURE_MEGA_BOSS2_TOP						= 136;
	public static int TEXTURE_MEGA_BOSS2_BOTTOM						= 137;
	public static int TEXTURE_MEGA_BOSS3_TOP						= 138;
	public static int TEXTURE_MEGA_BOSS3_BOTTOM						= 139;
	public static int TEXTURE_MEGA_HUSSAR_TOP						= 140;
	public static int TEXTURE_MEGA_HUSSAR_BOTTOM					= 141;
	public static int TEXTURE_MEGA_BUNNY_TOP						= 145;
	public static int TEXTURE_MEGA_BUNNY_BOTTOM						= 146;
	public static int TEXTURE_MEGA_CATAPULT_TOP						= 147;
	public static int TEXTURE_MEGA_CATAPULT_BOTTOM					= 148;	
	public static int TEXTURE_MEGA_TREBUCHET_TOP					= 267;
	public static int TEXTURE_MEGA_TREBUCHET_BOTTOM					= 268;
	public static int TEXTURE_MEGA_LORD_CHAMPION_TOP				= 269;
	public static int TEXTURE_MEGA_LORD_CHAMPION_BOTTOM				= 270;
	public static int TEXTURE_MEGA_GATE_TOP							= 271;
	public static int TEXTURE_MEGA_GATE_BOTTOM						= 272;
	/**
	 * The pairs are not listed in numeric order: the hun hussar takes 143 and 144, between the
	 * santa arrow at 142 and the bunny at 145.
	 */
	public static int TEXTURE_MEGA_HUN_HUSSAR_TOP					= 143;
	public static int TEXTURE_MEGA_HUN_HUSSAR_BOTTOM				= 144;
	public static int TEXTURE_MEGA_H_LANCER_TOP						= 265;
	public static int TEXTURE_MEGA_H_LANCER_BOTTOM					= 266;
	public static int TEXTURE_MEGA_H_CATAPULT_TOP					= 263;
	public static int TEXTURE_MEGA_H_CATAPULT_BOTTOM				= 264;
	/**
	 * The castle has a plain texture at 113 besides its top 114 and bottom 115, while tower and
	 * fortress have only the pair.
	 */
	public static int TEXTURE_ARROW_MEGA_CASTLE						= 113;
	public static int TEXTURE_ARROW_MEGA_CASTLE_TOP					= 114;
	public static int TEXTURE_ARROW_MEGA_CASTLE_BOTTOM				= 115;
	public static int TEXTURE_ARROW_MEGA_TOWER_TOP					= 116;
	public static int TEXTURE_ARROW_MEGA_TOWER_BOTTOM				= 117;
	public static int TEXTURE_ARROW_MEGA_FORTRESS_TOP				= 118;
	public static int TEXTURE_ARROW_MEGA_FORTRESS_BOTTOM			= 119;	
	public static int TEXTURE_MEGA_VIKING_TOP						= 120;
	public static int TEXTURE_MEGA_VIKING_BOTTOM					= 121;
	
	/**
	 * These projectile numbers match the SPRITE_ fields of the same names; 111 is skipped here
	 * because the poisoned indicator below uses it.
	 */
	public static int TEXTURE_LASERBEAM_2GREEN 						= 104;
	public static int TEXTURE_ARROW_JAVELIN 						= 105;
	public static int TEXTURE_ARROW_HEAL 							= 106;
	public static int TEXTURE_ARROW_CONVERT 						= 107;
	public static int TEXTURE_ARROW_MEND 							= 108;
	public static int TEXTURE_ARROW_STONE 							= 109;
	public static int TEXTURE_ARROW_FIRE 							= 110;
	public static int TEXTURE_ARROW_AXE 							= 112;
	public static int TEXTURE_ARROW_BALLISTA 						= 132;
	public static int TEXTURE_ARROW_SMALL_STONE 					= 133;
	public static int TEXTURE_ARROW_CONVERT_SANTA 					= 142;
	public static int TEXTURE_ARROW_FIREWORKS 						= 273;	
	public static int TEXTURE_ARROW_CANNON_BALL 					= 282;
	public static int TEXTURE_ARROW_LIKE 							= 285;
	/**
	 * Dagger takes 292 and taiaha 291, the reverse of their listing order.
	 */
	public static int TEXTURE_ARROW_DAGGER 							= 292;
	public static int TEXTURE_ARROW_TAIAHA 							= 291;
	
	public static int TEXTURE_INDICATOR_POISONED 					= 111;
	public static int TEXTURE_INDICATOR_HIGH_MORALE					= 283;
	public static int TEXTURE_INDICATOR_LEGION						= 284;
	public static int TEXTURE_INDICATOR_BURNING						= 262;
	public static int TEXTURE_INDICATOR_FERVOR						= 286;
	
	/**
	 * The neutral scenery pairs span 250 to 261, but their listing order of light, left and right
	 * differs from numeric order.
	 */
	public static int TEXTURE_UNIT_NEUTRAL_FIRE_TOP					= 250;
	public static int TEXTURE_UNIT_NEUTRAL_FIRE_BOTTOM				= 251;	
	public static int TEXTURE_UNIT_NEUTRAL_STONES_LIGHT_TOP			= 256;
	public static int TEXTURE_UNIT_NEUTRAL_STONES_LIGHT_BOTTOM		= 257;
	public static int TEXTURE_UNIT_NEUTRAL_STONES_LEFT_TOP			= 252;
	public static int TEXTURE_UNIT_NEUTRAL_STONES_LEFT_BOTTOM		= 253;	
	public static int TEXTURE_UNIT_NEUTRAL_STONES_RIGHT_TOP			= 254;
	public static int TEXTURE_UNIT_NEUTRAL_STONES_RIGHT_BOTTOM		= 255;
	public static int TEXTURE_UNIT_NEUTRAL_STONES_DARK_TOP			= 258;
	public static int TEXTURE_UNIT_NEUTRAL_STONES_DARK_BOTTOM		= 259;
	public static int TEXTURE_UNIT_NEUTRAL_STONES_STATUE_TOP		= 260;
	public static int TEXTURE_UNIT_NEUTRAL_STONES_STATUE_BOTTOM		= 261;
	
	public static int TEXTURE_INDICATOR_CAMEL_FEAR					= 287;
	public static int TEXTURE_INDICATOR_VANISHING					= 289;
	
	// spell
	public static int TEXTURE_SPELL_ACTION_TRANSFORM 				= 288;
	
	public static int TEXTURE_ACTION_US_SNIPER_ROCKET 				= 274;
	public static int TEXTURE_ACTION_US_FIRE_ROCKET 				= 275;
	public static int TEXTURE_ACTION_US_STINK_BOMB 					= 276;
	public static int TEXTURE_ACTION_ANIM_US_SNIPER_ROCKET 			= 277;
	public static int TEXTURE_ACTION_ANIM_US_FIRE_ROCKET 			= 278;
	public static int TEXTURE_ACTION_ANIM_US_SNIPER_ROCKET_EXPLOSION= 279;
	public static int TEXTURE_ACTION_ANIM_US_FIRE_ROCKET_EXPLOSION 	= 280;	
	public static int TEXTURE_ACTION_ANIM_US_STINK_BOMB_EXPLOSION 	= 281;
	
	public static int TEXTURE_ACTION_PAY 							= 290;
	
	/**
	 * Calling load first triggers class initialization, which assigns every field above, and then
	 * sets the atlas name; it changes no other PreparedTextures field.
	 */
	public static void load() {
		
		PreparedTextures.loadToAtlas = "UNITS";

	}

}
