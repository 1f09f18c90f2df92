/*
 * Converts progress already stored in the account data into an XP amount, for example when
 * crediting players for maps finished before XP was tracked. It walks every stored map entry. It
 * counts completed and incomplete maps and credits each completed map with a capped amount per
 * turn plus a bonus for the stars earned. Where no turn count was stored, turns are estimated from
 * the map's star turn limits, or set to 100 when the map is no longer found.
 */
package com.tellevan.strategylibrary.account.xp;

import android.util.Log;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

/**
 * Class to calculate a corresponding xp for the progress already stored in the account data.
 */
public class XpHandlerExistingProgress {

    /**
     * At 2 XP per turn, the 100 XP cap is reached at 50 turns.
     */
    static final int XP_PER_CAMP_MAP_TURNS = 2;
    static final int XP_PER_CAMP_MAP_TURNS_MAX = 100;
    static final int XP_PER_CAMP_MAP_2STAR = 100;
    static final int XP_PER_CAMP_MAP_3STAR = 250;
    static final int XP_PER_MULTIPLAYER_TURNS = 4;
    static final int XP_PER_MULTIPLAYER_TURNS_MAX = 200;
    static final int XP_PER_MULTIPLAYER_WIN = 150;


    /**
     * Only completed maps add XP; incomplete ones only raise nrOfMapsInComplete.
     */
    public static XpHandlerExistingProgress.XPData getXpForExistingStuff(AccountDataHandler.AccountData accountData){

        XpHandlerExistingProgress.XPData result = new XpHandlerExistingProgress.XPData();

        for (String key : accountData.accountMapData.keySet()){

            AccountDataHandler.AccountMapData data = accountData.accountMapData.get(key);

            if (data.isMapCompleted()){

                result.nrOfMapsCompleted ++;

                int turns = data.turns;

                // No turns stored in the account data: estimate them from the map's star limits
                if (turns==0){

                    // An exception while looking up the map is only logged, so that map is
                    // credited with turns left at 0, which gives star XP only.
                    try {

                        MapIdent mapIdent = Maps.getMap(key);

                        if (mapIdent!=null){

                            // One- and two-star results both use the two-star turn limit.
                            if (data.stars==1) turns = mapIdent.maxTurnsFor2Star;
                            if (data.stars==2) turns = mapIdent.maxTurnsFor2Star;
                            if (data.stars==3) turns = mapIdent.maxTurnsFor3Star;

                        } else {
                            // map no longer exists
                            turns = 100;
                        }

                    } catch (Exception e) {
                        Log.e("Generate XP","Error on map adding:"+key+" error:"+ Log.getStackTraceString(e));
                    }

                }

                // Always credited as a single-player win; e.g. 30 turns gives 60 XP, and 60 turns
                // hits the cap of 100.
                result.xpSum += getXpForPlaying(turns,true,false);
                // Counted from zero stars, so 3 stars gives 250, 2 stars gives 100 and 1 star
                // gives 0.
                result.xpSum += getXpForMapStarChange(0,data.stars);

            } else {

                result.nrOfMapsInComplete ++;

            }

        }

        return result;

    }

    /**
     * Only an increase pays. Going from 2 to 3 pays the difference, 250 - 100 = 150, so the total
     * for three stars stays 250. Other rises pay the full value of the new star level.
     */
    private static int getXpForMapStarChange(int oldStar, int newStar){

        int result = 0;

        if (oldStar<newStar){
            if (oldStar==2 && newStar==3){
                result+=XP_PER_CAMP_MAP_3STAR;
                result-=XP_PER_CAMP_MAP_2STAR;
            } else if (newStar==3){
                result+=XP_PER_CAMP_MAP_3STAR;
            } else if (newStar==2){
                result+=XP_PER_CAMP_MAP_2STAR;
            }
        }

        return result;
    }

    /**
     * Multiplayer gives 4 XP per turn, capped at 200, with 150 added for a win after the cap;
     * single player gives 2 XP per turn, capped at 100, and ignores win.
     */
    private static int getXpForPlaying(int turns, boolean win, boolean multiplayer){

        int result = 0;

        if (multiplayer){

            result+= turns* XP_PER_MULTIPLAYER_TURNS;
            if (result>XP_PER_MULTIPLAYER_TURNS_MAX) result = XP_PER_MULTIPLAYER_TURNS_MAX;
            if (win) result+=XP_PER_MULTIPLAYER_WIN;

        } else {

            result += turns* XP_PER_CAMP_MAP_TURNS;
            if (result>XP_PER_CAMP_MAP_TURNS_MAX) result = XP_PER_CAMP_MAP_TURNS_MAX;

        }

        return result;

    }



    /**
     * Filled in by getXpForExistingStuff.
     */
    public static class XPData {

        public int xpSum = 0;
        public int nrOfMapsCompleted = 0;
        public int nrOfMapsInComplete = 0;

    }

}
