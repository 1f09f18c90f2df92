/*
 * Defines numeric ids for sound packs, grouped by hundreds: unit selection in the tens,
 * affirmation from 110, attacks from 210, heal, convert and mend from 320, and damage from 410.
 * The fields are public static and not final, so other code can reassign them. load() replaces the
 * library's pack container with an empty one and then registers a single sound file.
 */
package com.tellevan.ageofstrategy;

import com.tellevan.strategylibrary.SoundsDef;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

public class SoundsDefLoader {
    /**
     * Selection ids; the building and US ids have no affirmation counterpart.
     */
    public static int SOUND_PACK_UNIT_SELECT_LAND_UNIT=10;
    public static int SOUND_PACK_UNIT_SELECT_WATER_UNIT=15;
    public static int SOUND_PACK_UNIT_SELECT_LAND_NON_WAR_UNIT=20;
    public static int SOUND_PACK_UNIT_SELECT_LAND_CATAPULT=25;
    public static int SOUND_PACK_UNIT_SELECT_LAND_MOUNTED_HORSE=35;
    public static int SOUND_PACK_UNIT_SELECT_LAND_SCOUT=30;
    public static int SOUND_PACK_UNIT_SELECT_LAND_MOUNTED_ELEPHANT=37;
    public static int SOUND_PACK_UNIT_SELECT_LAND_PRIEST=50;
    public static int SOUND_PACK_UNIT_SELECT_AIR_HAWK=40;
    public static int SOUND_PACK_UNIT_SELECT_BUILDING=45;
    public static int SOUND_PACK_UNIT_SELECT_TIE=55;
    public static int SOUND_PACK_UNIT_SELECT_US=60;

    /**
     * Each affirmation id is its selection id plus 100, for example land unit 10 becomes 110 and
     * mounted elephant 37 becomes 137.
     */
    public static int SOUND_PACK_UNIT_AFFIRM_LAND_UNIT=110;
    public static int SOUND_PACK_UNIT_AFFIRM_WATER_UNIT=115;
    public static int SOUND_PACK_UNIT_AFFIRM_LAND_NON_WAR_UNIT=120;
    public static int SOUND_PACK_UNIT_AFFIRM_LAND_CATAPULT=125;
    public static int SOUND_PACK_UNIT_AFFIRM_LAND_MOUNTED_HORSE=135;
    public static int SOUND_PACK_UNIT_AFFIRM_LAND_MOUNTED_ELEPHANT=137;
    public static int SOUND_PACK_UNIT_AFFIRM_LAND_SCOUT=130;
    public static int SOUND_PACK_UNIT_AFFIRM_LAND_PRIEST=150;
    public static int SOUND_PACK_UNIT_AFFIRM_TIE=155;

    public static int SOUND_PACK_UNIT_AFFIRM_AIR_HAWK=140;

    /**
     * Attack ids share the 200 range with the rocket and explosion ids from 235 to 239 placed
     * between the older ones.
     */
    public static int SOUND_PACK_UNIT_ATTACK_ROCKET=235;
    public static int SOUND_PACK_UNIT_ATTACK_SNIPER_ROCKET=236;
    public static int SOUND_PACK_UNIT_ATTACK_SNIPER_ROCKET_EXPLOSION=237;
    public static int SOUND_PACK_UNIT_ATTACK_STINK_BOMB_EXPLOSION=238;
    public static int SOUND_PACK_UNIT_ATTACK_FIRE_ROCKET_EXPLOSION=239;

    public static int SOUND_PACK_UNIT_ATTACK_SWING=210;
    public static int SOUND_PACK_UNIT_ATTACK_RAM=222;
    public static int SOUND_PACK_UNIT_ATTACK_ARROW=215;
    public static int SOUND_PACK_UNIT_ATTACK_CANNON=250;
    public static int SOUND_PACK_UNIT_ATTACK_CATAPULT=220;
    public static int SOUND_PACK_UNIT_ATTACK_NON_WAR_UNIT=225;
    public static int SOUND_PACK_UNIT_ATTACK_TIE=230;
    public static int SOUND_PACK_UNIT_ATTACK_ELEPHANT=240;

    public static int SOUND_PACK_UNIT_HEAL=320;
    public static int SOUND_PACK_UNIT_CONVERT=330;
    public static int SOUND_PACK_UNIT_MEND_BUILD=340;


    /**
     * Damage ids step by ten from 410, except the human female id 461, which sits just after the
     * elephant id 460.
     */
    public static int SOUND_PACK_UNIT_DAMAGED_HUMAN=410;
    public static int SOUND_PACK_UNIT_DAMAGED_HUMAN_FEMALE=461;
    public static int SOUND_PACK_UNIT_DAMAGED_BUILDING=420;
    public static int SOUND_PACK_UNIT_DAMAGED_VEHICLE=430;
    public static int SOUND_PACK_UNIT_DAMAGED_SCOUT=440;
    public static int SOUND_PACK_UNIT_DAMAGED_HAWK=450;
    public static int SOUND_PACK_UNIT_DAMAGED_ELEPHANT=460;

    /**
     * Resets and refills the sound registry, so any packs registered before this call are dropped.
     */
    public static void load(){
        // The reset must precede addSound, otherwise the sound just added would be discarded with
        // the old container.
        SoundsDef.packs = new SparseArrayToGson<>();
        SoundsDef.addSound("unit_selected_small4.ogg");

    }
}
