/*
 * Tracks an account's experience points as a running total, a current level and the progress
 * within that level. addXp spends the in-level points against the per-level thresholds from the
 * static table. It also remembers the global IDs of network games whose XP has already been
 * credited. The static needsXpCollect first asks the player's per-map XP data whether a collect is
 * due, and only then reads the stored account data to check that the game was not credited before.
 */
package com.tellevan.strategylibrary.account.xp;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;

import java.util.ArrayList;

public class Xp {

    int total=0;
    int level=1;
    int levelXp=0;
    public boolean levelUpNeedsNotify = false;
    /**
     * Created on first use by getAlreadyCollectedGames; holds global game IDs, and
     * registerGameAsCollected adds an ID only if it is not already listed.
     */
    private ArrayList<String> alreadyCollectedGames;

    /**
     * Adds the amount to both counters, then spends levelXp on as many levels as it covers; e.g.
     * from level 1 with 0 levelXp, adding 900 spends 200 (level 2, 700 left) and 600 (level 3, 100
     * left), then stops at 100 < 1200 and returns true. The level is only ever raised here.
     */
    public boolean addXp(int xpAddition){

        //returns true if a level-up is added
        boolean result = false;

        levelXp+=xpAddition;
        total+=xpAddition;

        // A negative total can only come from a negative addition; it aborts with all counters
        // already changed.
        if (total<0) throw new RuntimeException("XP fail: XP under 0 after adding: add value:"+xpAddition+" new total:"+total+" new levelXP:"+levelXp+" curr/prev level:"+level);

        while (levelXp>=getXPNeedForNextLevel()){
            levelXp-=getXPNeedForNextLevel();
            level ++;
            result = true;
        }

        // Overwritten on every call, so a later call with no level-up clears a pending
        // notification.
        levelUpNeedsNotify = result;

        return result;

    }

    public int getTotal(){
        return total;
    }

    public void reset(){
        total=0;
        level=1;
        levelXp=0;
    }

    public int getLevel(){
        return level;
    }

    public int getLevelXp(){
        return levelXp;
    }

    public int getXPNeedForNextLevel(){
        return getXPNeedForNextLevel(level);
    }

    public String getLevelXpPerTotalXP(){
        String levelXp = ""+getLevelXp();
        String totalXP = ""+getXPNeedForNextLevel();

        return levelXp + "/" + totalXP;
    }

    public String getLevelAndLevelXpPerTotalXP(){
        return "Lv "+getLevel()+" ("+getLevelXpPerTotalXP()+")";
    }

    /**
     * Levels 1 to 8 use the table; from level 9 on it is 5000 plus 500 per level above 8, so level
     * 9 needs 5500 and level 18 and above needs the cap of 10000.
     */
    public static int getXPNeedForNextLevel(int levelNr){
        switch (levelNr){
            case 1: return 200;
            case 2: return 600;
            case 3: return 1200;
            case 4: return 2000;
            case 5: return 2800;
            case 6: return 3600;
            case 7: return 4300;
            case 8: return 5000;
            default:
                int result = 5000+(levelNr-8)*500;
                if (result>10000) result = 10000;
                return result;
        }
    }

    public void registerGameAsCollected(Game game){
        // Only network games carry a global ID worth recording, so other games are ignored.
        if (!game.isNetworkGame) return;
        if (!isGameAlreadyCollected(game.globalGameID)) getAlreadyCollectedGames().add(game.globalGameID);
    }

    private ArrayList<String> getAlreadyCollectedGames(){
        if (alreadyCollectedGames==null) alreadyCollectedGames = new ArrayList<>();
        return alreadyCollectedGames;
    }

    public boolean isGameAlreadyCollected(String gameGlobalID){
        return getAlreadyCollectedGames().contains(gameGlobalID);
    }

    public boolean isGameAlreadyCollected(Game game){
        // Non-network games are never treated as collected, whatever the list holds.
        if (!game.isNetworkGame) return false;
        return getAlreadyCollectedGames().contains(game.globalGameID);
    }

    public boolean unregisterGameAsCollected(String gameGlobalID){
        if (isGameAlreadyCollected(gameGlobalID)){
            getAlreadyCollectedGames().remove(gameGlobalID);
            return true;
        } else {
            return false;
        }
    }

    /**
     * The account check builds a new AccountDataHandler and loads its data, so it runs only after
     * the cheaper per-player check says a collect is still due.
     */
    public static boolean needsXpCollect(Player player, Game game){
        //First check the xp data of the player:
        boolean needsXpCollect = player.getXpPlayerMapData().needsXpCollect(game);
        if (!needsXpCollect) return false;

        //And only then check the xp related to the account...
        AccountDataHandler accountDataHandler = new AccountDataHandler();
        AccountDataHandler.AccountData accountData = accountDataHandler.getAccountData();
        return needsXpCollect && !accountData.getXp().isGameAlreadyCollected(game);

    }

}
