/*
 * Holds the tuning constants of the XP formula, builds the text that reports a player's XP for a
 * finished map, and loads the per-player XP data at game start. loadAllMapAndPlayerData must run
 * before the report is useful, because the text comes back as just the prefix while the player's
 * data is uninitialized. The report reads the launch values, the counts collected in play and the
 * derived factors from XpPlayerMapData, and it uses the constants here, which that class also
 * reads for its formula. The useHTML flag only switches the line break and bold markers between
 * HTML tags and plain text.
 */
package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;

/**
 * XP constants, XP text generation and loading of the per player XP map data.
 */
public class XpHandler {

    /**
     * Appends to xpPrefix an optional debug block with the modifiers, launch values, team sums and
     * intermediate factors, then four summary lines for the turn, training and kill parts and
     * their total, each rounded to whole XP.
     */
    public static String getXPText(String xpPrefix, Player player, boolean isLose, boolean useHTML, boolean withDebugInfo){


        String nl;
        String b0;
        String b1;

        if (useHTML){
            nl = "<br>";
            b0 = "<strong>";
            b1 = "</strong>";
        } else{
            nl = "\n";
            b0 = "";
            b1 = "";
        }

        XpPlayerMapData data = player.getXpPlayerMapData();

        // The factors would divide by unset team data, so nothing is appended before loading.
        if (!data.isInitialized()) return xpPrefix;

        String result = xpPrefix;

        if (withDebugInfo){

            //First for the preset values
                result+=(b0+"Modifiers:"+b1+nl);
                result+=("xp_destruct_mod: "+XP_DESTRUCT_MOD+nl);
                result+=("xp_efficiency_mod: "+XP_EFFICIENCY_MOD+nl);
                result+=("xp_builder_mod: "+XP_BUILDER_MOD+nl);
                result+=("xp_game_won_mod: "+XP_GAME_WON_MOD+nl);
                result+=("xp_game_lost_mod: "+XP_GAME_LOST_MOD+nl);
                result+=("xp_game_lost_single_mod: "+XP_GAME_LOST_SINGLE_MOD+nl);

            //Values as they come directly on launch:
                result+=(b0+"Values on Launch:"+b1+nl);
                result+=("maptiles:" + data.nrMapTiles + " turnsFor3:" + data.nrTurnsFor3Star + " turnsFor2:" + data.nrTurnsFor2Star + nl);
                result+=("startCostplayer:" + data.startingCostPlayer + " xpPlayer:" + data.xpPlayer + nl);

            //Collected values
                result+=(b0+"Collected values:"+b1+nl);
                result+=("#turns:" + data.getTurnsTakenToCalcWith() +nl);
                result+=("killNr:" + data.numberOfUnitsDestroyed + " killCost:" + data.costUnitsDestroyed + nl);
                result+=("trainNr:"+ data.numberOfUnitsProduced +" trainCost:" + data.costUnitsProduced + nl);


            //Allies and enemies internally:
                result+=(b0+"Allies:"+b1+nl);
                // The helper takes the text built so far and returns it extended, so its result
                // must be assigned back.
                result = getEnemyAlliedText(data.allies, result,nl);
                result+=(b0+"Enemies:"+b1+nl);
                result = getEnemyAlliedText(data.enemies, result,nl);

            //Making the final result, step by step

                result+=(b0+"Pre-caluculations:"+b1+nl);

                result+=("getModTiles on " + data.nrMapTiles + " tiles:"+data.getModTiles()+" XP" +nl);
                result+=("getModParticipants:"+data.getModParticipants()+" XP"+nl);
                result+=("getModXp:"+data.getModXp()+" XP getXpTurns:"+data.getXpTurns()+nl);
                result+=("getXpUnitsKilled:"+data.getXpUnitsKilled()+"(all internal values above)"+nl);
                result+=("getModUnits:"+data.getModUnits()+" XP"+nl);
                result+=("getArmySizer:"+data.getArmySizer()+nl);

            //The really displayed numerical part per part
                result+=(b0+"Displayed final lines:"+b1+nl);
                result+=("(getXPTurnsPart/getXPKillsPart/"+nl);
                result+=("getXPTrainPart/getXpFinal)"+nl);


        }

        // The turn count shown is turnsTaken plus one, the same value the formula uses.
        result+=("for "+ (isLose ? "losing" : "winning") + " in " + Math.round(data.getTurnsTakenToCalcWith())+" turns:"+Math.round(data.getXPTurnsPart())+ " XP" + nl);
        result+=("for training " + data.numberOfUnitsProduced + " units:" + Math.round(data.getXPTrainPart()) + " XP"+ nl);
        result+=("for killing " + data.numberOfUnitsDestroyed + " units:" + Math.round(data.getXPKillsPart()) + " XP"+ nl);
        result+=("Total:" + Math.round(data.getXpFinal()) + " XP "+ nl);

        return result;

    }

    /**
     * Appends two lines for one team: the human and AI counts, then the summed starting cost and
     * summed XP of its players.
     */
    private static String getEnemyAlliedText(XpPlayerMapData.XpTeamData data, String previous, String nl){
        String result = previous;

        result+=("human cnt:" + data.getNrOfHumanPlayers() + " ai cnt:" + data.nrAi + nl);
        result+=("Sum startCost:" + data.startingCost + " Sum xp:" + data.xpPlayersTotal + nl);

        return result;
    }

/**
 * Used in getXpUnitsKilled: destroyed cost raised to XP_DESTRUCT_EXP (about 2/3) times this
 * factor.
 */
static final float XP_DESTRUCT_MOD = 3;
static final float XP_DESTRUCT_EXP = 0.666667f;

/**
 * Efficiency term: destroyed cost over own unit cost, cube-rooted, times 5.
 */
static final float XP_EFFICIENCY_MOD = 5;
static final float XP_EFFICIENCY_EXP= 0.333334f;

/**
 * Builder term in getXpProduced: produced cost cube-rooted times 5, so a cost of 8 gives about 10.
 */
static final float XP_BUILDER_MOD = 5;
static final float XP_BUILDER_EXP = 0.333334f;

static final float XP_MOD = 2;
/**
 * Turn-term base for a win; a loss uses 25 on non-campaign maps and 12 on campaign maps.
 */
static final float XP_GAME_WON_MOD = 50;
static final float XP_GAME_LOST_MOD = 25;
static final float XP_GAME_LOST_SINGLE_MOD = 12;

/**
 * Final multiplier of getXpTurns.
 */
static final float XP_PER_TURNS = 1;

// Exponents of factors/parameters
static final float XP_UNIT_DIFF_EXP = 0.3f;
/**
 * Exponent of the player's XP against the mean of both teams' average XP in getModXp.
 */
static final float XP_XP_DIFF_EXP = 0.75f;
/**
 * Exponent of the enemy-to-ally average XP ratio in getModXp.
 */
static final float XP_XP_TEAM_EXP = 0.6f;
static final float XP_PLAYER_NUMBER_EXP = 1;

/**
 * AI ratio exponent on campaign maps; non-campaign maps use the exponent of 1 below.
 */
static final float XP_AI_NUMBER_EXP = 0.6f;
static final float XP_AI_NUMBER_EXP_SKIRMISH = 1;

// Weight of each AI participant per difficulty
static final float XP_AI_EASY_AI2 = 0.6f;
/**
 * Weights summed per AI opponent or ally when weighted AI values are on; controllers not listed
 * count as 1.
 */
static final float XP_AI_HARD_AI1 = 1;
static final float XP_AI_DEADLY_AI3 = 1.15f;
static final float XP_AI_IMPOSSIBLE_AI4 = 1.3f;

/**
 * getModTiles takes the square root of map tiles over this, so a 900-tile map gives about 1.41.
 */
static final int XP_NOMINAL_TILES = 450;

/**
 * Added to both sides of the starting-cost ratio in getModUnits, which keeps it defined when a
 * side has no cost; also scales getArmySizer.
 */
static final float XP_NOMINAL_STARTING_UNITS_COST = 5;
static final float XP_TURNS_EXP = 0.667f;

static final float XP_MAP_TILES_EXP = 0.5f;

/**
 * Neutral players are skipped, so their XP data stays uninitialized and reports only the prefix.
 */
public static void loadAllMapAndPlayerData(Game game){

    for (Player player : game.players){
        if (player.isNeutral()) continue;
        player.getXpPlayerMapData().loadMapAndPlayerData(game,player);
    }
}



}
