/*
 * Builds and runs scripted AI behaviour. At game setup, each non-neutral AI player gets one
 * weighted-random profile for every assignment that matches it. Each item of that profile is
 * queued on the player as a "profileName-itemId" string unless its map-condition specs rule it
 * out. On the player's turn, startCurrentPlayerExecuteAITasks resolves each queued string back to
 * its item, waits for the item's start turn, runs ProcessInvent and then ProcessSpawn, and drops
 * the entry once the combined result reports finished. Profiles, assignments and difficulty data
 * sit in static fields, and the profile tables are filled lazily by LoadAiProfiles on first use.
 */
package com.tellevan.strategylibrary.ai.difficulty;

import android.util.Log;

import com.library.zts.ZTSRandomize;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadAiProfiles;
import com.tellevan.strategylibrary.files.LoadBuilders;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.unit.UnitRelations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;

/*
  AI level manager, stores all data eg.: what are the AIs level/abilities what they have/can use 
 */
public class AiDifficultyManager
{

    /**
     * Answers true as soon as any difficulty entry has this controller type and lists the ability;
     * with no match, including an empty item list, the answer is false.
     */
    public static Boolean hasAbility(Defines.EController controllerType, AiDifficulty.EAblility ability)
    {
        for(AiDifficulty item : aiDifficulties.items)
        {
            if( item.controllerType  ==controllerType && (item.abilities.contains(ability)))
            {
                return true;
            }
        }

        return false;
    }

    /**
     * Shared difficulty table scanned by hasAbility; it starts empty and is filled elsewhere.
     */
    public static AiDifficulties aiDifficulties = new AiDifficulties();


    /**
     * Weighted profile assignments; stays null until getAiProfileAssignments calls
     * LoadAiProfiles.load(), which is expected to set this field.
     */
    static public ArrayList<AiProfileAssignment> aiProfileAssignments;
    /**
     * Reads go through here so the table is loaded on first use; whatever the field holds after
     * the load is returned as is.
     */
    static public ArrayList<AiProfileAssignment> getAiProfileAssignments()
    {
        if(aiProfileAssignments ==null)
            LoadAiProfiles.load(); //setup static array
        return aiProfileAssignments;
    }
    
    /**
     * Profiles keyed by profile name, the same name that queue entries carry before the dash.
     */
    static public HashMap<String, AiProfile> aiProfiles;
    /**
     * Triggers the shared load on the first call while this map is still null; later calls return
     * the cached map.
     */
    static public HashMap<String, AiProfile> getAiProfiles()
    {
        if(aiProfiles ==null)
            LoadAiProfiles.load(); //setup static array
    
        return aiProfiles;
    }

    /**
     * Keeps each unit type that fits the player's race or is raceless, passes the tech check when
     * checkTech is set, is not a fun unit unless the game allows fun upgrades, is not a draft, and
     * has at least one builder. With pickOneRandom the survivors shrink to one random entry, and
     * an empty result stays empty. Example: input [10, 11, 12] where only 11 has no builder gives
     * [10, 12], or one of those two when pickOneRandom is true.
     */
    public static ArrayList<Integer> getUnitTypesFiltered(Player player, boolean checkTech, ArrayList<Integer> unitTypes, boolean pickOneRandom)
    {
        ArrayList<Integer> ret = new ArrayList<>();

        for (Integer ut : unitTypes) //ut=unit type
        {
            if (FileHandling.isRaceInUnitOrRaceless(ut, player.raceOfPlayer)
                    && (!checkTech || player.hasTechToBuild(ut.intValue()))
                    && (player.map.game.canUseFunUpgradeUnits()
                        || !Unit.hasSpecUnitAction(ut.intValue(), Unit.ESpecUnitAction.IS_FUN_UNIT, new Unit.ESpecUnitAction[0]))
                    && !Unit.isUnitDraft(ut.intValue()))
            {
                //must have at least one builder
                HashSet<Integer> builders = LoadBuilders.getBuildersOfUnitType(ut);
                // A null builder set is treated like an empty one, so such types are dropped.
                if (builders != null && builders.size() > 0)
                    ret.add(ut);
            }
        }

        if (pickOneRandom && ret.size() > 0)
        {
            ArrayList<Integer> single = new ArrayList<>();
            single.add(ret.get(Tools.getRandomItemOfSize0Based(ret.size())));
            return single;
        }

        return ret;
    }
    
    
    /**
     * One step of a profile: an INVENT or SPAWN task gated by turn, with the unit or tech types it
     * uses and spec flags that change where, when and how many.
     */
    public static class AiProfileItem
    {
    
        
        /**
         * Set only by the single-argument constructor; with that constructor every other field
         * keeps its default of 0 or null.
         */
        public String otherProfileToUseAsTemplate = null;
        
        public AiProfileItem(int id, EProfileTaskType profileTaskType, int turnFrom, int turnFromRandomTo, int amount, ArrayList<Integer> unitTypes, ArrayList<EProfileSpec> specs)
        {
            this.id = id;
            this.profileName = profileName;
            this.profileTaskType = profileTaskType;
            this.turnFrom = turnFrom;
            this.turnFromRandomTo = turnFromRandomTo;
            this.amount = amount;
            this.unitTypes = unitTypes;
            this.specs = specs;
        }

        public AiProfileItem(String aOtherProfileToUseAsTemplate)
        {
            this.otherProfileToUseAsTemplate = aOtherProfileToUseAsTemplate;
        }

        /**
         * Matched against the number after the dash in a queue entry; if several items share an
         * id, the lookup keeps the last one.
         */
        public int id;
        public String profileName;
        public EProfileTaskType profileTaskType;
        /**
         * First turn the item may run. When turnFromRandomTo is greater, the two form a window,
         * and a random start turn inside it is drawn each time the queue is processed.
         */
        public int turnFrom;
        public int turnFromRandomTo;
        /**
         * Number of random picks made when TECH_OR_UNITS_RANDOM is set; 0 is read as 1 by
         * getAmount.
         */
        public int amount;
        public ArrayList<Integer> unitTypes;
        public ArrayList<EProfileSpec> specs;



        /**
         * Writes 1 back into amount when it is 0, so later reads of the field also see 1. Negative
         * values are returned unchanged, which makes the pick loops run zero times.
         */
        public int getAmount()
        {
            if(amount==0)
                amount=1;
    
            return amount;
        }

        /**
         * With TECH_OR_UNITS_RANDOM and at least one type passing the filter, returns getAmount()
         * random picks from the filtered list, so repeats are possible. Otherwise it falls back to
         * the static filter, which in the random case is asked for a single random type.
         */
        public ArrayList<Integer> getUnitTypesFilteredOLD(Player player, boolean checkTech)
        {
            ArrayList<Integer> ret = unitTypes;
    
            Boolean usingTechs = hasSpec(EProfileSpec.TECH_OR_UNITS_RANDOM);
            
            if(usingTechs)
            {
                ArrayList<Integer> newRet = new ArrayList<>();
                ArrayList<Integer> techUnits = AiDifficultyManager.getUnitTypesFiltered(player, checkTech, ret, false);

                //if we have techs, pick random ones and return
                if (techUnits.size()>0)
                {
                    for (int i = 0; i < getAmount();i++) // amount -> add random techs...
                    {
                        //get random from : techUnits ->into newRet!
                        int selected = techUnits.get(Tools.getRandomItemOfSize0Based(techUnits.size()));
                        newRet.add(selected);
                    }

                    return newRet;
                }

                //...else go on with the regular filter procedure (we have no techs to choose from)
            }

            //just an ordinary filtering 
            ret = AiDifficultyManager.getUnitTypesFiltered(player, checkTech, ret, usingTechs);

            return ret;
        }

        /**
         * Filters unitTypes through the static filter, then with ONLY_IF_OWNS_ITS_FACTORY keeps
         * only types that some owned unit can build. With TECH_OR_UNITS_RANDOM it returns
         * getAmount() random picks from what remains, so a type may repeat and an empty filter
         * result gives an empty list. Without it, the filtered list itself is returned. Example:
         * filtered [5, 8] with amount 3 might give [8, 5, 8].
         */
        public ArrayList<Integer> getUnitTypesFiltered(Player player, boolean checkTech)
        {
            ArrayList<Integer> ret = unitTypes;
    
            Boolean isOnlyInFactoryMustHave = hasSpec(EProfileSpec.ONLY_IF_OWNS_ITS_FACTORY);
            Boolean usingTechs = hasSpec(EProfileSpec.TECH_OR_UNITS_RANDOM);
            
            ArrayList<Integer> newRet = new ArrayList<>();
            // pickOneRandom is false so that the random step below draws from the whole filtered
            // set.
            ArrayList<Integer> techUnits = AiDifficultyManager.getUnitTypesFiltered(player, checkTech, ret, false); //filter first (these are tech or units)
            
    

            if(isOnlyInFactoryMustHave)
            {
                ArrayList<Integer> ret2=new ArrayList<>();
                
                
                // Player units are fetched once and reused for every candidate type.
                ArrayList<Unit> playerUnits = player.map.getAllPlayerUnits(player, 3);

                for(Integer ut : techUnits)
                {
                    
                    //if player has any building what produces it allowed
                    for(Unit unit : playerUnits)
                    {
                        if (unit.isFactoryCanBuildUnitType(ut))
                        {
                            ret2.add(ut);
                            // One capable factory is enough, so the search for this type stops.
                            break;
                        }
                    }
                }
                
                techUnits=ret2;
            }
            
            if(usingTechs)
            {
                // Each pass draws independently, so duplicates are allowed; spawning later removes
                // one occurrence for each unit spawned.
                for(int i=0;i<getAmount();i++) // amount -> add random techs...
                {
                    //get random from : techUnits ->into newRet!
                    if(techUnits.size()>0)
                    {
                         
                        int selected = techUnits.get(Tools.getRandomItemOfSize0Based(techUnits.size()));
                        newRet.add(selected);
                    }
                }
            }
            else
                newRet  = techUnits; //just copy
            
   
            return newRet;
        }
    
    
    
    
        /**
         * True if any stored spec equals spec or any of the extra args; null specs give false.
         * Example: with specs [SPAWN_TC_AROUND], hasSpec(SPAWN_TC_ADJACENT, SPAWN_TC_AROUND)
         * returns true through the varargs.
         */
        public boolean hasSpec(EProfileSpec spec, EProfileSpec... args)
        {
            if (specs != null)
                for (EProfileSpec prSpec : specs)
                {
                    if (prSpec == spec)
                        return true;
                    
                    if (args != null && args.length > 0)
                        for (EProfileSpec arr : args) //if prSpec is equal to a param...
                            if (prSpec == arr)
                                return true;
                }
            return false;
        }
    }
    
    /**
     * A named list of items; queue entries refer back to it by profileName and item id.
     */
    public static class AiProfile
    {
        public String profileName;
        public ArrayList<AiProfileItem> items;
    }
    
    /**
     * FIX maps use FOR_RANDOM assignments and every other map type uses FOR_CAMPAIGN. Every player
     * is passed on, and the per-player method skips those that should get nothing.
     */
    public static void storeAiProfiles(Game game, MapIdent mapIdent)
    {
        
  
        EMapTypeForProfile type =EMapTypeForProfile.FOR_CAMPAIGN;
        
        if(mapIdent.mapType== Maps.EMapTypes.FIX)
            type =EMapTypeForProfile.FOR_RANDOM;
        
        for(Player player : game.players)
        {
            storeAiProfilesForPlayer(type,player);
        }
    }


    /**
     * Every assignment that matches the map type, the controller and, in multi-race games, the
     * race adds one profile, so several matching assignments stack profiles on one player. The
     * profile is picked by weight: running totals accumulate until one exceeds the random key.
     * Example: weights A=2 and B=5 sum to 7; a key below 2 selects A, and a key from 2 to 6
     * selects B.
     */
    public static void storeAiProfilesForPlayer(EMapTypeForProfile type,Player player)
    {
        if(player.isAiControlled() && ! player.isNeutral()) //only non-neutral AI players
        {
            ArrayList<AiProfileAssignment> assignments =  getAiProfileAssignments();
    
            for (AiProfileAssignment asiign : assignments)
            {
                if (asiign.mapType == type) //must match EG: random
                {
                    if (asiign.controllerType == player.controller) // controller type must match
                    {
                        // In single-race games raceID is not compared, so the assignment applies
                        // to any race.
                        if( ! Races.isMultiRaceGame() || asiign.raceID == player.raceOfPlayer) // race must match too
                        {
                    
                            //get a random profile by weight (first get weight sum)
                            int sumOfWeight = 0;
                    
                            for (AiProfileWeight weight : asiign.aiProfileWeights)
                                sumOfWeight += weight.weight;
                    
                            //get random weight key
                            int randomKey = ZTSRandomize.getRandomItemOfSize0Based(sumOfWeight);
                    
                            //now iterate over items and find the random
                            int keys = 0;
                    
                            // A weight of 0 leaves the running total unchanged, so that profile
                            // can never be the first to exceed the key.
                            for (AiProfileWeight weight : asiign.aiProfileWeights)
                            {
                                keys = keys + weight.weight;
                        
                                if (keys > randomKey)
                                {
                                    //the randomly chosen profile
                                    String aiProfileName = weight.profileName;
                            
                                    //get the profile contents
                                    AiProfile profile = getAiProfiles().get(aiProfileName);
                            
                                    // now add every item
                                    storeAiProfileItems(player, aiProfileName, profile);
                            
                            
                                    // Only one profile is taken per assignment.
                                    break;
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Queues each non-null item of the profile; a null profile adds nothing.
     */
    private static void storeAiProfileItems(Player player, String aiProfileName, AiProfile profile)
    {

        
        if(profile!=null)
        for(AiProfileItem item : profile.items) //add entries into queue
        {
            if(item!=null)
                storeAiProfileItem(player, aiProfileName, item);
        }
        
    }
    
    /**
     * Drops the item when a map-condition spec does not match the tech or TC settings chosen at
     * map creation; if several such specs are set, all must match. Surviving items are appended to
     * player.aiProfilesToHandle, and the list is created on first use.
     */
    private static void storeAiProfileItem(Player player, String aiProfileName, AiProfileItem item)
    {
         
        if(item.hasSpec(EProfileSpec.ONLY_ON_ALL_TECH) && ! Tools.cmpString(player.map.game.onCreateMapTechs,Game.TECHS_ALL))
            return; //skip item

        
        if(item.hasSpec(EProfileSpec.ONLY_ON_NO_TECH) && ! Tools.cmpString(player.map.game.onCreateMapTechs,Game.TECHS_NONE))
            return; //skip item

        if(item.hasSpec(EProfileSpec.ONLY_ON_FEW_TC) && player.map.game.onCreateNumberOfTCs != WorldMap.EMapTCs.FEW)
            return; //skip item

        if(item.hasSpec(EProfileSpec.ONLY_ON_NORMAL_TC) && player.map.game.onCreateNumberOfTCs != WorldMap.EMapTCs.NORMAL)
            return; //skip item

        if(item.hasSpec(EProfileSpec.ONLY_ON_MANY_TC) && player.map.game.onCreateNumberOfTCs != WorldMap.EMapTCs.MANY)
            return; //skip item

        
        //add it
        if (player.aiProfilesToHandle == null)
            player.aiProfilesToHandle = new ArrayList<>();
    
        // This string is the only link back to the item; startCurrentPlayerExecuteAITasks splits
        // it on the dash, so the format must stay name, dash, number.
        player.aiProfilesToHandle.add(aiProfileName + "-" + item.id); //aiProfileName-id
    
    
        Log.e("AIProfile", "Profile to handle added :" + aiProfileName + "-" + item.id+" player:"+player.name);
    }
    
    /**
     * Runs queued profile items for the player whose turn it is, and does nothing while another
     * lock is held. Entries that do not split into exactly two parts, have a non-numeric id, or
     * name an unknown profile or item stay in the queue untouched. Finished entries are collected
     * first and removed after the loop, because removing from the list being iterated would break
     * the iteration.
     */
    public static void startCurrentPlayerExecuteAITasks(Game game,Player currentPlayer, boolean lockedByOtherLock)
    {
        Log.e("AIProfile","need starting profile processing?");
        if (lockedByOtherLock)
            return;
    

        if (currentPlayer.hasAiProfilesToHandle())
        {
            ArrayList<String> removable=new ArrayList<>();


            
            for(String aiProfileName : currentPlayer.aiProfilesToHandle)
            {
                // A profile name that itself contains a dash splits into more than two parts and
                // fails the check below.
                String[] explode = aiProfileName.split("-");
    
                if(explode.length == 2)// entry is: profile name + "-" + item id
                {
                    if (Tools.isNumeric(explode[1]))
                    {
                        String profilenameOnly = explode[0];
                        int profileItemIndex = Integer.parseInt(explode[1]);
        
                        AiProfile profile=  getAiProfiles().get(profilenameOnly);
        
    
                        if(profile ==null)
                            continue;

    
                        AiProfileItem foundItem=null;
                        
                        // No break here, so the last item with this id wins.
                        for(AiProfileItem item : profile.items) 
                        {
                            if(item.id  == profileItemIndex)
                            {
                                foundItem=item;
                            }
                        }
                        
                        
                        if(foundItem!=null)
                        {
                            // Before turnFrom the item waits. From then on it runs at once when
                            // the window is empty or reversed, or when the turn equals
                            // turnFromRandomTo; otherwise a random start turn is drawn anew on
                            // every call.
                            if(currentPlayer.getPlayerIsInTurn()>=foundItem.turnFrom)
                            {
                                if (currentPlayer.getPlayerIsInTurn() == foundItem.turnFromRandomTo  || foundItem.turnFromRandomTo == foundItem.turnFrom || foundItem.turnFromRandomTo < foundItem.turnFrom)
                                    ; // its safe to execute
                                else
                                {
                                    //random turn between turnFrom and turnFromRandomTo
                                    int turnFromRandomTo = ZTSRandomize.getRandomItemOfSize0Based(foundItem.turnFromRandomTo - foundItem.turnFrom) + foundItem.turnFrom;

                                    if (currentPlayer.getPlayerIsInTurn() >= turnFromRandomTo)
                                        ; // its safe to execute
                                    else
                                        continue;
                                }
                            }
                            else
                                continue;
                            
                            Log.e("AIProfile","starting processings, item:"+foundItem.id);


                            AiProfileItem item = foundItem;


                            // Passing true makes a non-INVENT item start out finished.
                            // ProcessSpawn forwards its input for non-SPAWN items, so an INVENT
                            // item's removal depends only on whether every required tech could be
                            // added.
                            boolean inventsFinished = ProcessInvent(game, currentPlayer, item, true);
                            boolean spawningFinished = ProcessSpawn(game, currentPlayer, item,  inventsFinished);

                            if(spawningFinished)
                            {
                                // was done this one must be removed
                                removable.add(aiProfileName);
                            }
                        }
                    }
                }
            }
            
            // Each collected string removes one matching entry from the queue.
            for(String remove :removable)
            {
    
                Log.e("AIProfile", "Removing task as being ready:" + remove);
                currentPlayer.aiProfilesToHandle.remove(remove);
            }
        }

        Log.e("AIProfile","Profile processings finished");
        
    }

    /**
     * For INVENT items, either grants the default tech set through addDefaultTechsExecute or walks
     * the filtered types and adds each technology the player lacks. A missing tech that may not be
     * added yet clears the finished flag, so the entry stays queued and is retried on a later
     * call. Techs already owned and non-technology types leave the flag as it is. Other task types
     * return previouslyFinished.
     */
    public static boolean ProcessInvent(Game game, Player currentPlayer, AiProfileItem item, boolean previouslyFinished)
    {
        boolean finished = previouslyFinished;
        
        if (item.profileTaskType == EProfileTaskType.INVENT)
        {
            if (item.hasSpec(EProfileSpec.TECH_ADD_ALL_TECHS))
            {
                currentPlayer.addDefaultTechsExecute();
            }
            else // per case
            {
                // checkTech is false so that types the player cannot yet research are kept and,
                // below, produce an unfinished result instead of being dropped silently.
                ArrayList<Integer> unitTypes = item.getUnitTypesFiltered(currentPlayer, false);
        
                for (Integer ut : unitTypes) //ut=unit type
                {
                
                    FileHandling.FileIdentificationUnit uF = FileHandling.getFileDataOfUnit(ut);
                
                
                    if(uF!=null && uF.isTechnology)
                    {
                
                        boolean allowedToAddTech=true;

                        // With this spec the AI waits until a human player owns the same tech.
                        if(item.hasSpec(EProfileSpec.ONLY_AFTER_ANY_ENEMY_OWNS_IT_TOO))
                             allowedToAddTech = isTechOwnedByHuman(game, ut);
                        
                        
                        if(  !currentPlayer.hasTechToBuild(ut.intValue()))
                            allowedToAddTech=false;

                
                        if (!currentPlayer.hasTech(ut))
                        {
                            if (allowedToAddTech)
                            {
                                currentPlayer.addTech(ut.intValue());
                                Log.e("AIProfile","Tech added :" + uF.idString);
                            }
                            else
                            {
                                //it missed something
                                finished = false;
                            }
                        }
                
                
                    }
                
                }
            }
        }
        
        return finished;
    }

    /**
     * Only players that are not AI controlled are scanned. With no such player the tech counts as
     * owned, so ONLY_AFTER_ANY_ENEMY_OWNS_IT_TOO never holds back a game that has only AI players.
     */
    public static boolean isTechOwnedByHuman(Game game,Integer techType)
    {
        boolean existsHuman = false;
        boolean isTechOwnedByHuman = false;

        for(Player player : game.players)
        {
            if(!player.isAiControlled()) //if human
            {
                existsHuman=true;

                if(player.hasTech(techType))
                    isTechOwnedByHuman=true;
            }
        }
        
        
        if(existsHuman==false)//no human in the game: treat it as owned
        {
            isTechOwnedByHuman=true;
        }
        return isTechOwnedByHuman;
    }


    /**
     * For SPAWN items, finds enemy targets and own spawn places, orders the places by distance to
     * the nearest enemy, and tries them in that order until one place gets at least one unit.
     * After that the ternary short-circuits to true, so later places are skipped. Finished is true
     * only when something spawned; missing enemies, places or trainable types keep the entry
     * queued. Other task types pass previouslyFinished through.
     */
    public static boolean ProcessSpawn(Game game, Player currentPlayer, AiProfileItem item, boolean previouslyFinished)
    {
        boolean finished = previouslyFinished;

        if(item.profileTaskType == EProfileTaskType.SPAWN)
        {
            ArrayList<Unit> playerUnits = getEnemyTCOrUnits(game, currentPlayer);
            

            ArrayList<Unit> spawnPlaceUnits = getSpawnPointUnits(game, currentPlayer, item);

            boolean wasAddedAnything=false;
            
            if(spawnPlaceUnits.size() > 0 && playerUnits.size()>0)
            {

                ArrayList<Unit> fallbackUnits = getClosestOrFarthestSpawnPlaces(item, playerUnits, spawnPlaceUnits);
    
    
                if (fallbackUnits.size() > 0)
                { 
                    //units what can be produced now
                    ArrayList<Integer> unitTypesToTrain = item.getUnitTypesFiltered(currentPlayer, true);

                    for(Unit spawnUnit : fallbackUnits)
                    {
                        if(unitTypesToTrain.size()>0)//still got something to spawn 
                        {
                            if (!wasAddedAnything ? processSpawnSub(game, currentPlayer, item, previouslyFinished, spawnUnit, unitTypesToTrain) : true)
                                wasAddedAnything=true;
                            else // was added nothing
                                wasAddedAnything=false;

                            Log.e("AIProfile","wasAddedAnything? :"+wasAddedAnything+" :"+ item.profileName + item.id);
                        }
                    }

                    if(!wasAddedAnything)
                    {
                        //was not.. task cannot finish
                        Log.e("AIProfile","No unit type to train ATM (eg. tech missing) :"+ item.profileName + item.id);

                        finished = false;
                    }
                    else
                    {
                        Log.e("AIProfile","we added something and unittypelis is empty -> ready :"+ item.profileName + item.id);

                        finished =true;
                    }
                }
                else  // no spawn place found
                {
                    Log.e("AIProfile","No spawnplace close or far :"+ item.profileName + item.id);

                    finished = false;
                }
            }
            else
            {
                Log.e("AIProfile","No spawnplace :"+ item.profileName + item.id);

                finished = false;
            }
        }
        
        return finished;

        
    }

    /**
     * Tries every non-technology type in the list at one spawn place. A type must pass the
     * producibility check after production overrides, and is then spawned howMany times. Each copy
     * goes inside the place when SPAWN_TC_INSIDE is set and there is room, and otherwise onto a
     * tile nearby when an adjacent or around spec is set. Each spawned unit queues one removal of
     * its type, applied after the loop so the list is not changed while it is iterated.
     */
    private static boolean processSpawnSub(Game game, Player currentPlayer, AiProfileItem item, boolean spawnedLater, Unit fallbackUnit, ArrayList<Integer> unitTypes)
    {
        boolean didSpawn = false;
        ArrayList<Integer> removeLater = new ArrayList<>();

        for (Integer ut : unitTypes) //ut=unit type
        {

            FileHandling.FileIdentificationUnit uF = FileHandling.getFileDataOfUnit(ut);
            
            if(uF!=null && !uF.isTechnology)
            {
                Unit sampleUnit = UnitSamples.getSample(ut);

                //sample of the unit type after production overrides
                sampleUnit = UnitSamples.getSample(Unit.getProductionOverride(sampleUnit, null, currentPlayer, UnitRelations.ERndProdScope.PRODUCTION, Unit.EOvr.ALL));

                if(Unit.checkProducability(currentPlayer, sampleUnit).isAllOk())
                {
                    int howMany = ProcessSpawnGetHowMany(game, item);
                    
                    for (int i = 0; i < howMany; i++)
                    {
                        boolean wasSpawnedAlready=false;
                        // where(built in TC?)
                        if (item.hasSpec(EProfileSpec.SPAWN_TC_INSIDE))
                        {
                            // Room is checked per copy. With howMany 3 and room for only one more,
                            // the first copy goes inside and the rest fall through to adjacent or
                            // around placement if such a spec is set.
                            if (fallbackUnit.canCarryOneMore(true))
                            {
                                wasSpawnedAlready=true;
                                
                                //spawn it in the TC
                                Unit.produceNewUnit(game.mWorldMap, currentPlayer, fallbackUnit, null, sampleUnit, UnitRelations.ERndProdScope.ALL, 1.0 / 2.0);

                                removeLater.add(sampleUnit.type);
                                    
                                didSpawn = true;
                                
                                Log.e("AIProfile","Unit added :"+uF.idString);
                            }
                        }


                        //if not yet spawned 
                        if (!wasSpawnedAlready && (item.hasSpec(EProfileSpec.SPAWN_TC_ADJACENT) || item.hasSpec(EProfileSpec.SPAWN_WORKER_ADJACENT) || item.hasSpec(EProfileSpec.SPAWN_TC_AROUND)))
                        {
                            if (ProcessSpawnAdjacentOrAround(game, currentPlayer, item, fallbackUnit, sampleUnit))
                            {
                                wasSpawnedAlready=true;
                                
                                didSpawn = true;
                                
                                removeLater.add(sampleUnit.type);
                                
                                Log.e("AIProfile","Unit added around somewhere :"+ uF.idString);
                            }
                            else
                            {
                                Log.e("AIProfile","(ProcessSpawnAdjacentOrAround)No unit were added for some reason :"+ uF.idString);
                            }

                        }
                        else if (! wasSpawnedAlready) //no adjacency is set
                        {
                            Log.e("AIProfile","Error no adjacency is set SPAWN_TC_ADJACENT/SPAWN_WORKER_ADJACENT/SPAWN_TC_AROUND:"+uF.idString);

                        }
                    }
                }
                else
                {
                    Log.e("AIProfile","Producability check failed (eg. pop limit) on :"+ uF.idString);
                }
            }
        }

        for(Integer rm : removeLater)
        {
            unitTypes.remove(rm);
        }
        
        
        return didSpawn;
    }

    /**
     * Copies per type: 1 by default; with SPAWN_MULTIPLY_TC_AMOUNT, 2, 3 or 4 for the FEW, NORMAL
     * or MANY TC setting, and 1 for any other setting.
     */
    private static int ProcessSpawnGetHowMany(Game game, AiProfileItem item)
    {
        int howMany = 1;
        if (item.hasSpec(EProfileSpec.SPAWN_MULTIPLY_TC_AMOUNT))
        {
            if (game.onCreateNumberOfTCs == WorldMap.EMapTCs.FEW)
                howMany = 2;
            else if (game.onCreateNumberOfTCs == WorldMap.EMapTCs.NORMAL)
                howMany = 3;
            else if (game.onCreateNumberOfTCs == WorldMap.EMapTCs.MANY)
                howMany = 4;
        }
        return howMany;
    }

    /**
     * Finds a tile and spawns there. When the sample passes canBeMended(null) and SPAWN_AS_UC is
     * set, the unit goes through buildStructureCore and counts only if a unit comes back. Every
     * other case uses produceNewUnit and counts as spawned. Without a tile nothing spawns.
     */
    private static boolean ProcessSpawnAdjacentOrAround(Game game, Player currentPlayer, AiProfileItem item, Unit fallbackUnit, Unit sampleUnit)
    {
        boolean isBuildable = sampleUnit.canBeMended(null);
        boolean didSpawn = false;
        
        //range ->free place-> terrainaffinity? ->spawn there
        WorldMap.TileLocation tile = ProcessSpawnGetLocation(game, item, fallbackUnit, sampleUnit);

        

        if (tile != null)
        {


            if (isBuildable)
            {

                if (item.hasSpec(EProfileSpec.SPAWN_AS_UC))
                {
                    Unit spawnedBuilding = game.mWorldMap.mapUiConnector.buildStructureCore(sampleUnit.type, currentPlayer, tile.row, tile.column);

                    if (spawnedBuilding != null){
                        // ok
                        didSpawn=true;
                    
                    }
                    

                }


                else
                {
                    Unit.produceNewUnit(game.mWorldMap, currentPlayer, null, tile, sampleUnit, UnitRelations.ERndProdScope.ALL, 1.0 / 2.0);
                    
                    didSpawn=true;
                }
                

            }
            else
            {
                Unit.produceNewUnit(game.mWorldMap, currentPlayer, null, tile, sampleUnit, UnitRelations.ERndProdScope.ALL, 1.0 / 2.0);

                didSpawn=true;
            }
             
        }
        else
        {
            Log.e("AIProfile","(ProcessSpawnGetLocation)Location not found:"+  item.id);
        }

        return didSpawn;
    }

    /**
     * Collects tiles in a spiral of radius 1, or 3 with SPAWN_TC_AROUND, around the spawn place.
     * It then drops tiles the sample cannot step on, tiles off the shore for immobile water
     * factories, and tiles whose factory fails the surrounding-terrain check for this type. A
     * random remaining tile is returned, or null if none is left.
     */
    private static WorldMap.TileLocation ProcessSpawnGetLocation(Game game, AiProfileItem item, Unit fallbackUnit, Unit sampleUnit)
    {
        WorldMap.TileLocation ret = null;


        int range = 1; //adjacent
        if (item.hasSpec(EProfileSpec.SPAWN_TC_AROUND))
            range = 3;


        ArrayList<WorldMap.TileLocation> circleSpiral = game.mWorldMap.getTilesAroundInCircleSpiral(fallbackUnit.getSafeLocation(), range);

        // This is the same list object, not a copy, so the removals below shrink the list returned
        // by getTilesAroundInCircleSpiral.
        ArrayList<WorldMap.TileLocation> circleSpiral2 = circleSpiral;
        //filter availability
        ArrayList<WorldMap.TileLocation> removables=new ArrayList<>();
        for(WorldMap.TileLocation tile : circleSpiral2)
        {
            
            //the unit must be able to step on the tile
            if(sampleUnit.canStepOnTile(game.mWorldMap, tile.row, tile.column, 0, null, true,false,false) != 2)
            {
                removables.add(tile);
                continue;
            }


            boolean isOk=true;

            // Only immobile factories with water affinity, meaning rangeWalk 0, need a shore tile.
            if(sampleUnit.rangeWalk==0 && sampleUnit.isFactory() && sampleUnit.hasTerrainAffinityWater(false)) //only need check terrain for immobile water buildings
            {
                if (false == game.mWorldMap.isTileWaterShore(tile.row,tile.column)) //is not adjacent to water
                {
                    isOk=false;
                }
            }

            Unit tileUnit = game.mWorldMap.getTileUnit(tile);

            boolean checkProd=true;
            if(tileUnit!=null && tileUnit.isFactory())
                checkProd = tileUnit.isFactoryCanBuildUnitTypeSurroundingTerrainCheck(sampleUnit.type,null);


            if(isOk==false || checkProd==false) //not free =remove
                removables.add(tile);
            
        }

        for (WorldMap.TileLocation rem : removables)
        {
            circleSpiral2.remove(rem);
        }
        
        
        if (circleSpiral2.size() > 0)
        {
            int index=Tools.getRandomItemOfSize0Based(circleSpiral2.size());
            
            ret=circleSpiral2.get(index);
        }
 

        return ret;
    }

    /**
     * Single-place variant; SPAWN_TO_FRONTLINE sets the flag that selects the nearest place.
     */
    private static Unit getClosestOrFarthestSpawnPlace(AiProfileItem profileItem, ArrayList<Unit> enemies, ArrayList<Unit> enemyTCplaces)
    {
        return getClosestOrFarthestSpawnPlace(enemies, enemyTCplaces, profileItem.hasSpec(EProfileSpec.SPAWN_TO_FRONTLINE));
    }

    /**
     * With farthestSwitch true, returns the place with the smallest distance to any enemy; with
     * false, the place with the largest distance to any single enemy. Empty lists give null. The
     * break at distance 1 ends only the inner loop, so later places are still scanned.
     */
    private static Unit getClosestOrFarthestSpawnPlace(ArrayList<Unit> enemies, ArrayList<Unit> enemyTCplaces, boolean farthestSwitch)
    {
        
        Unit closest = null;
        
        
        if (farthestSwitch )  //closest place
        {
            int shortestDist = Integer.MAX_VALUE; //close is best

            
            
            for (Unit spawnFrom : enemyTCplaces)
            {
                for (Unit enemy : enemies)
                {
                    int dist = WorldMap.getUnitDistance(spawnFrom, enemy);
                    
                    if (dist < shortestDist){
                        shortestDist = dist;
                        closest = spawnFrom;
                    }
                    if(shortestDist==1) //adjacent to an enemy, good enough
                        break;
                }
            }
        }
        else
        {
            int longestDist = 0; //far is best

            
            
            for (Unit spawnFrom : enemyTCplaces)
            {
                for (Unit enemy : enemies)
                {

                    int dist = WorldMap.getUnitDistance(spawnFrom, enemy);

                    if (dist > longestDist){
                        longestDist = dist;
                        closest = spawnFrom;
                    }
                }
            }
        }
        return closest;
    }
    
    
    /**
     * Scores each place by its distance to the nearest enemy, sorts the scores in descending
     * order, and returns the places farthest first, or nearest first with SPAWN_TO_FRONTLINE.
     * Example: place A at 5 and place B at 2 sort to [A, B], and the frontline order is [B, A].
     */
    private static ArrayList<Unit> getClosestOrFarthestSpawnPlaces(AiProfileItem profileItem, ArrayList<Unit> enemies, ArrayList<Unit> enemyTCplaces)
    {
        ArrayList<Unit> ret=new ArrayList<Unit>();

        //spawn places with their distance to the closest enemy
        ArrayList< UnitAndDistance > units=new ArrayList<>();

        for(Unit ec : enemyTCplaces)
        {
            // With an empty enemy list the score stays at Integer.MAX_VALUE.
            int max=Integer.MAX_VALUE;
            
            for(Unit enemy : enemies)
            {
                int tmpD = WorldMap.getUnitDistance(ec, enemy);
                if(tmpD<max)
                    max=tmpD;
            }
            
            units.add(new UnitAndDistance(ec,max));
            
        }
        
        Collections.sort(units, new Comparator<UnitAndDistance>() 
                {
            @Override
            public int compare(UnitAndDistance p1, UnitAndDistance p2)
            {
                // The arguments are reversed so that larger distances come first.
                return p2.distance.compareTo(p1.distance);
            }
        
    
                });
        
       
       if(!profileItem.hasSpec(EProfileSpec.SPAWN_TO_FRONTLINE)) // from most far 
            for(UnitAndDistance item : units)
                ret.add(item.unit);
        else
            for(int i=units.size()-1;i>=0;i--)//from most close
                ret.add(units.get(i).unit);
        

        return ret;
  
        
    }

    /**
     * Pairs a spawn place with its nearest-enemy distance; the boxed Integer provides compareTo
     * for the sort.
     */
    static class UnitAndDistance
    {
        public Unit unit;
        public Integer distance;

        public UnitAndDistance(Unit un, int dist)
        {
            unit = un;
            distance = dist;
        }
    }
    
    
    /**
     * Without SPAWN_WORKER_ADJACENT, returns the player's units from getAllPlayerUnits with filter
     * 2. With it, takes the filter 1 result and keeps only units that can build, removing the
     * others in a second pass so the list is not changed during iteration.
     */
    private static ArrayList<Unit> getSpawnPointUnits(Game game, Player currentPlayer, AiProfileItem item)
    {
        ArrayList<Unit> spawnPlaceUnit
                = null;

        if(!item.hasSpec(EProfileSpec.SPAWN_WORKER_ADJACENT))
        {
            spawnPlaceUnit = game.mWorldMap.getAllPlayerUnits(currentPlayer, 2);
        }
        else
        {
            spawnPlaceUnit = game.mWorldMap.getAllPlayerUnits(currentPlayer, 1);

            ArrayList<Unit> nonbuilders = new ArrayList<Unit>();

            for(Unit unit: spawnPlaceUnit)
            {
                if(!unit.canBuild())
                {
                    nonbuilders.add(unit);
                }
            }

            for(Unit nb :nonbuilders)
            {
                spawnPlaceUnit.remove(nb);
            }
        }
        return spawnPlaceUnit;
    }

    /**
     * Queries units of every player (null) with filter 2 and keeps only those of non-allied,
     * non-neutral players; if none remain, it repeats the query with filter 0. The returned list
     * is the query result itself, trimmed in place.
     */
    private static ArrayList<Unit> getEnemyTCOrUnits(Game game, Player currentPlayer)
    {

        ArrayList<Unit> enemyUnits = game.mWorldMap.getAllPlayerUnits(null, 2);


        ArrayList<Unit> playerUnits = enemyUnits;


        //purge all except enemies
        processSpawnGetOnlyEnemyies(currentPlayer, playerUnits);


        //fall back to any enemy unit if no enemy TC
        if(playerUnits.size()==0)
        {
            enemyUnits = game.mWorldMap.getAllPlayerUnits(null, 0);

            //purge all except enemies
            playerUnits=enemyUnits;
            processSpawnGetOnlyEnemyies(currentPlayer, playerUnits);
        }
        return playerUnits;
    }

    /**
     * Changes the given list in place; removals are deferred so the for-each loop never sees the
     * list change under it.
     */
    private static void processSpawnGetOnlyEnemyies(Player currentPlayer, ArrayList<Unit> enemyUnits)
    {
        ArrayList<Unit> removables = new ArrayList<>();

        for (Unit en : enemyUnits)
        {
            //must be removed, is ally or neutral
            if (en.getPlayer().isAlly(currentPlayer) || en.getPlayer().isNeutral())
            {
                removables.add(en);
            }
        }
        for (Unit remUn : removables)
        {
            enemyUnits.remove(remUn);
        }
        
        
    }

    /**
     * True only when the controller's difficulty grants all techs and no profile entries are
     * pending.
     */
    public static boolean needAddAllTechs(Player player)
    {
        return hasAbility(player.controller, AiDifficulty.EAblility.GRANT_THE_ALL_TECHS) && !player.hasAiProfilesToHandle();
    }

    /**
     * Decides which of ProcessInvent or ProcessSpawn acts on an item; the other returns its input
     * unchanged.
     */
    public enum EProfileTaskType
    {
        INVENT,
        SPAWN
    }

    /**
     * Flags read through AiProfileItem.hasSpec. The ONLY_ON flags filter items when they are
     * queued, and the SPAWN flags steer placement and count.
     */
    public enum EProfileSpec
    {
        TECH_ADD_ALL_TECHS,
        ONLY_AFTER_ANY_ENEMY_OWNS_IT_TOO,


        ONLY_ON_FEW_TC, // for TC count
        ONLY_ON_NORMAL_TC, // for TC count
        ONLY_ON_MANY_TC, // for TC count

        ONLY_ON_NO_TECH, // for map techs
        ONLY_ON_ALL_TECH, // for map techs
        
         ONLY_IF_OWNS_ITS_FACTORY,
        TECH_OR_UNITS_RANDOM,
        TECH_OR_UNITS_AS_CATEGORIES,


        SPAWN_TC_INSIDE,

        SPAWN_TC_ADJACENT,

        SPAWN_TC_AROUND,
        SPAWN_WORKER_ADJACENT,
        SPAWN_TO_FRONTLINE, //produce at the place closest to the enemy
        SPAWN_AS_UC,
        
        SPAWN_MULTIPLY_TC_AMOUNT,

    }

    /**
     * Map category an assignment applies to, chosen in storeAiProfiles from the map type.
     */
    public enum EMapTypeForProfile
    {
        FOR_RANDOM,
        FOR_CAMPAIGN
    }


    /**
     * One weighted choice; a larger weight gives a proportionally wider key range in the weighted
     * pick.
     */
    static public class AiProfileWeight
    {
        public String profileName;
        public int weight;

        public AiProfileWeight(String _profileName, int _weight){
            this.profileName = _profileName;
            this.weight = _weight;

        }
    }

    /**
     * Rule linking map category, controller type and race to weighted profiles; raceID is compared
     * only in multi-race games.
     */
    static public class AiProfileAssignment
    {
        public EMapTypeForProfile mapType;
        public Defines.EController controllerType;
        public int raceID;

        public ArrayList<AiProfileWeight> aiProfileWeights;

        public AiProfileAssignment(EMapTypeForProfile _mapType, Defines.EController _controlledType, int _raceID, ArrayList<AiProfileWeight> _aiProfileWeights){
            this.mapType = _mapType;
            this.controllerType = _controlledType;
            this.raceID = _raceID;
            this.aiProfileWeights = _aiProfileWeights;

        }
    }
}
