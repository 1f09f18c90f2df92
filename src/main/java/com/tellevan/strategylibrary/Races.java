/*
 * Keeps a static registry of races, held in a sparse array keyed by integer, and answers which of
 * them a player may pick. Each RaceHolder decides its own availability from its status, the tester
 * flag and, for pro-only races, the player's level. The list helpers walk the registry and filter
 * with those checks. Negative IDs mark the special select and random choices, ID 0 means no race,
 * and translateRaceIDString turns a stored string ID back into a numeric one.
 */
package com.tellevan.strategylibrary;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;

import java.util.ArrayList;

public class Races {

	// special race selections, kept below 0 so they never collide with a regular race ID
	public static final int RACE_SELECT = -100;
	public static final int RACE_RANDOM = -101;

	public static final String RACE_NO_RACE_NAME = "RACE_NO_RACE";
	public static final int RACE_NO_RACE = 0;
	//---------------------------------------------------------------------------------------------------------------------
	public static class RaceHolder {
		public int raceID;
		public String raceIDString;

		public String name;
		public String assetIconName;
		/**
		 * Minimum player level for an ACTIVE_FOR_PROS race to count in isActive(int); it is
		 * ignored for every other status.
		 */
		public int activeAboveLevel;
		public enum ERaceStatus { ACTIVE, UNFINISHED, ACTIVE_FOR_PROS, MAPEDITOR_ONLY }
		/**
		 * Defaults to ACTIVE, and isActive() also treats a null status as ACTIVE.
		 */
		public ERaceStatus raceStatus = ERaceStatus.ACTIVE;

		public RaceHolder(String name_in, int raceID_in, String raceIDString_in, String assetIconName_in)
		{
			name = name_in;
			raceID = raceID_in;
			assetIconName = assetIconName_in;

			raceIDString = raceIDString_in;
		}

		/**
		 * Level-independent check: tester accounts see every race. Otherwise ACTIVE, null and
		 * ACTIVE_FOR_PROS pass, while UNFINISHED and MAPEDITOR_ONLY do not.
		 */
		public boolean isActive() {
			if (AccountFragment.isUserTesterSemi()) { // tester accounts always see all races
				return true;
			} else {
				if (raceStatus == null || raceStatus == ERaceStatus.ACTIVE) {
					return true;
				} else if (raceStatus == ERaceStatus.ACTIVE_FOR_PROS) {
					return true;
				}
				return false;
			}
		}
		/**
		 * Level-aware check, where -1 means the level is unknown and defers to isActive(). A race
		 * must first pass isActive(), and an ACTIVE_FOR_PROS race also needs player_levels_in of
		 * at least activeAboveLevel. With a limit of 5, level 3 gives false and level 5 gives
		 * true. The level gate applies to testers too, because only the status decides it.
		 */
		public boolean isActive(int player_levels_in)
		{
			// Holds the result; true means the race is offered.
			boolean should_limit_this_selection = false;
			Log.e("racestatus", "start");
			if (player_levels_in == -1) {
				// levels are unknown, fall back to the level-independent check
				return isActive();
			} else {
				Log.e("racestatus", "start 1");
				if (isActive()) {
					if (raceStatus == ERaceStatus.ACTIVE_FOR_PROS) {
						// now do we have enough levels to enable this? if not, leave it inactive
						if (player_levels_in >= activeAboveLevel) {
							should_limit_this_selection = true;
							Log.e("racestatus", "signalled inactive:" + raceStatus + " levels player/limit:" + player_levels_in + "/" + activeAboveLevel );
						} else {
							should_limit_this_selection = false;
						}
					} else {
						should_limit_this_selection = true;
					}
				} else {
					Log.e("racestatus", "start x");
					should_limit_this_selection = false;
				}
			}
			return should_limit_this_selection;
		}
	}

	//---------------------------------------------------------------------------------------------------------------------
	public static SparseArrayToGson<RaceHolder> races = new SparseArrayToGson<>();

	//---------------------------------------------------------------------------------------------------------------------
	public static void loadAll(GameForm gf_in) {
	}

	public static boolean isRaceRandomOrSelect(int selected_race_id) {
		if (selected_race_id == RACE_SELECT || selected_race_id == RACE_RANDOM) {
			return true;
		} else {
			return false;
		}
	}
	public static boolean isRaceSelect(int selected_race_id) {
		if (selected_race_id == RACE_SELECT) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds a new list on each call, filtered by the level-independent isActive(); the registry
	 * itself is left untouched.
	 */
	public static ArrayList<RaceHolder> getActiveRaces() {
		ArrayList<RaceHolder> rv = new ArrayList<>();
		for (int idx = 0; idx < races.size(); idx++) {
			int key = races.keyAt(idx);
			RaceHolder rh = races.get(key);
			if (rh.isActive()) {
				rv.add(rh);
			}
		}
		return rv;
	}
	/**
	 * Same walk as above but using isActive(int); pass -1 when the player's level is unknown.
	 */
	public static ArrayList<RaceHolder> getActiveRacesForLevel(int player_levels_in) {
		ArrayList<RaceHolder> rv = new ArrayList<>();
		for (int idx = 0; idx < races.size(); idx++) {
			int key = races.keyAt(idx);
			RaceHolder rh = races.get(key);
			if (rh.isActive(player_levels_in)) {
				rv.add(rh);
			}
		}
		return rv;
	}
	public static ArrayList<RaceHolder> getAllRaces() {
		ArrayList<RaceHolder> rv = new ArrayList<>();
		for (int idx = 0; idx < races.size(); idx++) {
			int key = races.keyAt(idx);
			RaceHolder rh = races.get(key);
			rv.add(rh);
		}
		return rv;
	}

	/**
	 * The argument is a registry key, not a list position.
	 */
	public static RaceHolder get(int idx_in) {
		return races.get(idx_in);
	}

	/**
	 * True once at least one race is registered; an empty or null registry means races are not in
	 * use.
	 */
	public static boolean isMultiRaceGame() {
		if (races != null && races.size() > 0) { return true; } else { return false; }
	}


	/**
	 * The no-race name maps to 0 without consulting the registry. Otherwise a linear scan returns
	 * the raceID of the first holder whose raceIDString matches. -1 means no match or no registry,
	 * and it is distinct from the select and random sentinels.
	 */
	public static int translateRaceIDString(String raceIDString_in) {
		if (ZTSPacket.cmpString(raceIDString_in, RACE_NO_RACE_NAME)) {
			return 0;
		}
		//race ID 0 is No Race, else look up into the list
		if (races == null) {

			return -1;
		} else {
			for (int i = 0; i < races.size(); i++) {
				 RaceHolder rh = races.valueAt(i);
				 if (ZTSPacket.cmpString(rh.raceIDString, raceIDString_in)) {
					 return rh.raceID;
				 }
			}
		}
		return -1;
	}
}
