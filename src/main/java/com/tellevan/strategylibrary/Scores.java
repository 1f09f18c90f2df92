/*
 * Score constants and formulas for occupying, owning units and techs, and for turns played past
 * the game's turn limit.
 */
package com.tellevan.strategylibrary;

public class Scores {

    //Constants
    public static final int SCORE_OCCUPIABLE_OCCUPY_ENEMY = 30;
    public static final int SCORE_OCCUPIABLE_OWNED = 100;

    public static final int SCORE_OCCUPIABLE_OCCUPY_NEUTRAL = 10;

    public static int getUnitScoreKilledOrConverted(int numUnits) {

        // Ten points per unit are scaled by 0.3 and rounded, for example 5 units give 50 times
        // 0.3, which is 15.
        return Math.round((float)(10 * numUnits) * 0.3f);
    }

    public static int getUnitScoreOwned(int numUnits) {
        return Math.round((float)(10 * numUnits) * 0.3f);
    }

    public static int getTechScoreOwned(int numTechs) {
        return  Math.round((float)(10 * numTechs) * 0.3f);
    }

    public static int getElapsedTurnBonus(int beginTurn, int endTurn, int gameTurns) {

        int exceededTurns = beginTurn - gameTurns;
        if(exceededTurns > 0) {
            // This is a triangular sum. With beginTurn 12 and gameTurns 10, the excess is 2, so
            // the result is 500 × 2 × 3 / 2 = 1500.
            return 500 * exceededTurns * (exceededTurns + 1) / 2;
        }
        return 0;
    }

}
