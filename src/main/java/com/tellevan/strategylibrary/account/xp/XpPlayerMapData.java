/*
 * Holds one player's XP inputs for the current map and turns them into an XP amount.
 * loadMapAndPlayerData must run first; it records map size, star turn limits, summed ally and
 * enemy data, the player's starting cost, unit count and XP, and it sets the initialized flag.
 * During play, unitDestroyed, thingProduced, playerTakesTurnNow and setIsLose add to the counters.
 * The final XP is the sum of three parts: turns, kills and training. Each part multiplies a base
 * term by ratio factors for map size, team sizes, starting army cost and XP levels.
 */
package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.map.MapIdent;

import java.util.ArrayList;

/**
 * Map and player specific data set on game launch and collected during game play,
 * used to calculate the XP of the player for the current map.
 */
public class XpPlayerMapData{

    /**
     * When false, AI players count 1 each regardless of difficulty.
     */
    static public boolean SWITCH_USE_WEIGHTED_AI_VALUES = true;

    //Data set on game launch:
    float nrMapTiles = 0;
    /**
     * A value above zero marks a campaign map, which changes the turn and participant formulas.
     */
    float nrTurnsFor3Star = 0;
    float nrTurnsFor2Star = 0;
    XpTeamData allies;
    XpTeamData enemies;
    float startingCostPlayer = 0;
    Integer startingNrOfUnitsPlayer = null;
    /**
     * Read from the player once at load, so XP gained during the game does not change the
     * modifier.
     */
    float xpPlayer;
    boolean isNetworkGame;
    public boolean xpAlreadyCollected = false;

    private boolean isInitialized = false;

    public boolean isInitialized(){
        return isInitialized;
    }

    public boolean isCampaignMap(){
        return nrTurnsFor3Star>0;
    }

    //Data collected in game play:
    float costUnitsDestroyed = 0;
    public int numberOfUnitsDestroyed = 0;
    float costUnitsProduced = 0;
    public int numberOfUnitsProduced = 0;
    public float turnsTaken = 0;
    boolean isLose = false;
    /**
     * Adds one so a game finished with no counted turns still divides by 1; e.g. 9 counted turns
     * give 10.
     */
    public float getTurnsTakenToCalcWith(){
        return turnsTaken+1;
    }
    private boolean isWon(){
        return !isLose;
    }

    public boolean needsXpCollect(Game game){

        if (game.isMapDesignRunnedMap()) return false;

        if (!isInitialized()) return false;

        // Returns false when every player on both sides is AI controlled.
        if (enemies.nrPlayers+allies.nrPlayers==enemies.nrAi+allies.nrAi) return false;

        return !xpAlreadyCollected;

    }

    public void loadMapAndPlayerData(Game game, Player player){

        if (game==null || game.mWorldMap==null) throw new RuntimeException("Wrong call on loadMapAndPlayerData, no game or worldmap");

        nrMapTiles = game.mWorldMap.mapSizeRows * game.mWorldMap.mapSizeColumns;

        MapIdent mapIdent = game.getMapIdent();

        nrTurnsFor3Star = mapIdent==null ? 0 : mapIdent.maxTurnsFor3Star;
        nrTurnsFor2Star = mapIdent==null ? 0 : mapIdent.maxTurnsFor2Star;

        allies = getXpTeamData(player.getAllies(true));
        enemies = getXpTeamData(player.getEnemies());

        startingCostPlayer = player.getOwnedThingsCost();
        startingNrOfUnitsPlayer = player.getOwnedUnitsCount();
        xpPlayer = player.getXp();

        isNetworkGame = game.isNetworkGame;

        isInitialized = true;

    }

    public void unitDestroyed(int unitSampleId){
        costUnitsDestroyed += UnitSamples.getSample(unitSampleId).costTurn;
        numberOfUnitsDestroyed ++;
    }
    public void thingProduced(int unitSampleId){
        costUnitsProduced += UnitSamples.getSample(unitSampleId).costTurn;
        numberOfUnitsProduced ++;
    }

    public void playerTakesTurnNow(){
        turnsTaken += 1;
    }

    public void setIsLose(boolean isLose){
        this.isLose = isLose;
    }

    /**
     * Sums player count, AI count, difficulty-weighted AI count, starting cost and XP over the
     * given players; an empty list gives all zeros.
     */
    public XpTeamData getXpTeamData(ArrayList<Player> players){

        XpTeamData result = new XpTeamData();

        result.nrPlayers = players.size();
        result.nrAi = 0;
        result.nrAiWeighted = 0;
        result.startingCost = 0;
        result.xpPlayersTotal = 0;

        for (Player player : players){

            if (player.isAiControlled()){
                result.nrAi++;
                float aiWeight = 1;
                if (player.controller == Defines.EController.AI1) aiWeight = XpHandler.XP_AI_HARD_AI1;
                if (player.controller == Defines.EController.AI2) aiWeight = XpHandler.XP_AI_EASY_AI2;
                if (player.controller == Defines.EController.AI3) aiWeight = XpHandler.XP_AI_DEADLY_AI3;
                if (player.controller == Defines.EController.AI4) aiWeight = XpHandler.XP_AI_IMPOSSIBLE_AI4;
                result.nrAiWeighted += aiWeight;
            }
            result.startingCost += player.getOwnedThingsCost();
            result.xpPlayersTotal += player.getXp();

        }


        return result;

    }

    public class XpTeamData{

        public float nrPlayers;
        public float nrAi;
        public float nrAiWeighted;
        public float startingCost;
        public float xpPlayersTotal;

        /**
         * Falls back to the plain AI count when no weight was summed or weighting is switched off;
         * e.g. two AI3 players give 2.3 weighted.
         */
        public float getNrAiWeighted(){

            if (nrAiWeighted==0 || !XpPlayerMapData.SWITCH_USE_WEIGHTED_AI_VALUES){
                return nrAi;
            } else {
                return nrAiWeighted;
            }
        }

        public float getNrOfHumanPlayers(){
            return nrPlayers - nrAi;
        }

    }

    /**
     * Both branches use the same human ratio, enemy humans plus one over ally humans; they differ
     * only in the AI exponent, 0.6 on campaign maps and 1 elsewhere.
     */
    public double getModParticipants(){

        if (isCampaignMap()){

            //Enemies divided through allies
            double human = Math.pow((double)((enemies.getNrOfHumanPlayers()+1)/(allies.getNrOfHumanPlayers())),XpHandler.XP_PLAYER_NUMBER_EXP);
            double computer = Math.pow((double)((enemies.getNrAiWeighted()+1)/(allies.getNrAiWeighted()+1)),XpHandler.XP_AI_NUMBER_EXP);

            return human*computer;

        } else {

            //Enemies divided through allies
            double human = Math.pow((double)((enemies.getNrOfHumanPlayers()+1)/(allies.getNrOfHumanPlayers())),XpHandler.XP_PLAYER_NUMBER_EXP);
            double computer = Math.pow((double)((enemies.getNrAiWeighted()+1)/(allies.getNrAiWeighted()+1)),XpHandler.XP_AI_NUMBER_EXP_SKIRMISH);

            return human*computer;

        }

    }

    public double getModTiles(){
        return Math.pow(((nrMapTiles)/ XpHandler.XP_NOMINAL_TILES),XpHandler.XP_MAP_TILES_EXP);
    }

    public double getModUnits(){

        // With enemies at 45, the player at 20 and allies at 25, the ratio is 50/50, so the factor
        // is 1; a stronger enemy raises it with a 0.3 exponent.
        return Math.pow(((enemies.startingCost+ XpHandler.XP_NOMINAL_STARTING_UNITS_COST)/(startingCostPlayer + XpHandler.XP_NOMINAL_STARTING_UNITS_COST + allies.startingCost)),XpHandler.XP_UNIT_DIFF_EXP);

    }

    public double getModXp(){

        // Ratio of the enemy to ally average XP; equal averages give 1.
        double part1 = Math.pow(((enemies.xpPlayersTotal/enemies.nrPlayers) / (allies.xpPlayersTotal/allies.nrPlayers)),XpHandler.XP_XP_TEAM_EXP);
        // The player's XP against the mean of both team averages; e.g. 500 against averages of
        // 1000 gives 0.5^0.75, about 0.59.
        double part2 = Math.pow((xpPlayer/((allies.xpPlayersTotal/allies.nrPlayers + enemies.xpPlayersTotal/enemies.nrPlayers)/2)),XpHandler.XP_XP_DIFF_EXP);

        return part1*part2;

    }

    public double getXpUnitsKilled(){

        // Base for the efficiency ratio; zero is replaced by 1 so the division stays defined.
        float costUnitsBase = costUnitsProduced+startingCostPlayer;
        if (costUnitsBase==0) costUnitsBase=1;

        // E.g. destroyed cost 27 with a base of 27 gives 27^(2/3)*3 = 27 plus 1*5 = 5, about 32.
        return 
                Math.pow(costUnitsDestroyed,XpHandler.XP_DESTRUCT_EXP)*XpHandler.XP_DESTRUCT_MOD
                +
                Math.pow((costUnitsDestroyed/costUnitsBase),XpHandler.XP_EFFICIENCY_EXP)*XpHandler.XP_EFFICIENCY_MOD;
    }

    private double getXpProduced(){

        return
                Math.pow(costUnitsProduced,XpHandler.XP_BUILDER_EXP)*XpHandler.XP_BUILDER_MOD;

    }

    public double getXpTurns(){

        double part1;
        double part2;
        double part3 = XpHandler.XP_PER_TURNS;

        // A win rewards speed by raising the limit over turns taken, while a loss raises turns
        // over the limit, so a longer loss earns more. E.g. a won campaign map with a 3-star limit
        // of 10 and 10 counted turns gives 50.
        if (nrTurnsFor3Star>0){

            if (isWon()){
                part1 = XpHandler.XP_GAME_WON_MOD;
                part2 = Math.pow(nrTurnsFor3Star/getTurnsTakenToCalcWith(),XpHandler.XP_TURNS_EXP);
            } else {
                part1 = XpHandler.XP_GAME_LOST_SINGLE_MOD;
                part2 = Math.pow(getTurnsTakenToCalcWith()/nrTurnsFor3Star,XpHandler.XP_TURNS_EXP);
            }

        } else {

            if (isWon()){
                part1 = XpHandler.XP_GAME_WON_MOD;
                // Non-campaign maps compare against a fixed 30-turn equivalent.
                part2 = Math.pow(getModMultipalyer3StarEquivalent()/getTurnsTakenToCalcWith(),XpHandler.XP_TURNS_EXP);
            } else {
                part1 = XpHandler.XP_GAME_LOST_MOD;
                part2 = Math.pow(getTurnsTakenToCalcWith()/getModMultipalyer3StarEquivalent(),XpHandler.XP_TURNS_EXP);
            }

        }

        return  part1*part2*part3;

    }

    public double getArmySizer(){

        double result =  (getStartingNrUnitsOfPlayer() + numberOfUnitsProduced) / (getTurnsTakenToCalcWith()* XpHandler.XP_NOMINAL_STARTING_UNITS_COST);

        return result;

    }

    /**
     * A null count is estimated from starting cost at 3 per unit, or at the average production
     * cost once more than 10 units were produced.
     */
    private double getStartingNrUnitsOfPlayer(){

        if (startingNrOfUnitsPlayer==null){
            double startingUnitCost = 3; //default cost per starting unit

            if (numberOfUnitsProduced>10 && costUnitsProduced>0){
                startingUnitCost = costUnitsProduced/numberOfUnitsProduced;
            }

            return startingCostPlayer/startingUnitCost;

        } else {
            return (double) startingNrOfUnitsPlayer;
        }

    }

    //To make short games less rewarding
    public double modAntiShortMaps(){

        if (isCampaignMap()){

            // Reaches the cap of 1 at 22 counted turns; at 10 it is about 0.32.
            return Math.min(Math.pow(getTurnsTakenToCalcWith()+0.09,1.5)*0.01f,1);

        } else {

            // Reaches the cap of 1 at 31 counted turns; at 10 it is 0.11.
            return Math.min(Math.pow(getTurnsTakenToCalcWith(),2)*.0011f,1);

        }
    }

    public double getXPTurnsPart(){
        return getModParticipants() * 2 * getModTiles() * getModUnits() * getModXp() * getXpTurns() * modAntiShortMaps();
    }

    public double getXPKillsPart(){
        return getModXp() * 2 * getXpUnitsKilled();
    }

    public double getXPTrainPart(){
        // Divides by the tile factor, so on larger maps training earns less.
        return getModUnits()*2*getXpProduced()/getModTiles();
    }

    public double getXpFinal(){

        if (!isInitialized()) return 0;

        double result =
                        getXPTrainPart()
                        +
                        getXPKillsPart()
                        +
                        getXPTurnsPart();

        // All parts come from powers of non-negative ratios, and a negative sum is clamped to 0.
        if (result < 0){
            return 0;
        } else {
            return result;
        }
    }

    public double getModMultipalyer3StarEquivalent(){
        return 30;
    }


}
