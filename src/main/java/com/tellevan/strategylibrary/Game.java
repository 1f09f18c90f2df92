/*
 * Holds the whole state of one match (map, players, turn counters, pending unit-deletion tasks,
 * action logs and creation settings) together with process-wide static definitions such as the
 * unit, UI and shop interfaces and the tech-level options. Static loading goes through
 * callReinitializer, which resolves an IReinitialize implementation by reflection and then loads
 * definitions, maps or both. During play, units are deleted through queued GameTasks, turn and
 * action sequence numbers advance under the instance lock, and gameOverCheck runs the loss
 * marking, turn-limit scoring, winner fixing and observer notification in a fixed order. Saving
 * and uploading are handed to LocalSaveManager, with progress shown through the map's UI
 * connector.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseIntArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadShopItems;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.server.ActionLog.Action;
import com.tellevan.strategylibrary.server.ActionLog.ActionList;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;

import java.util.ArrayList;

public class Game {

    /**
     * Static, so shared by every Game in the process; Gson skips static and transient fields by
     * default, so none of these are written into a saved game and must be filled again through
     * callReinitializer.
     */
    public transient static       Const                        consts;
    public transient static IUnits units;
    public transient static IUiUnits uiUnits;
    public transient static IShopItems shopItems;
    public transient static IReinitialize reinitializer;

    /**
     * Filled by cacheLoggedUser and read by getLoggedPlayer; while it is null, getLoggedPlayer
     * returns null even when the account has a logged-in player.
     */
    public transient static String               staticPlayerGlobalID;

    public String globalGameID = "FIRSTGAME3";
    public static String TECHS_NONE = "NO";
    public static String TECHS_ALL  = "ALL";

    /**
     * Looked up by optionCode in getGameTechLevelOption; null or empty means that lookup and the
     * default-campaign code both find nothing.
     */
    public static ArrayList<GameTechLevelOption> gameTechLevelOptions;

    /**
     * Pre-incremented by idNextval, so the first ID handed out is 1 and 0 is never produced by
     * this counter.
     */
    int idSequence     = 0;

    public WorldMap mWorldMap;
    public TurnHandler turnHandler;
    /**
     * Advanced only by turnGlobalCounterIncrement, which also resets turnActionSeq to 0;
     * isLatestTurnWasLogged compares it against actionListLatestLoggedTurn.
     */
    public int turnGlobalCounter = 0;
    /**
     * Per-turn action counter: getTurnActionNextSeq pre-increments it, so after a turn change the
     * first action gets 1.
     */
    public int turnActionSeq     = 0;

    public String extraMessage = ":";

    public Player[] players;
    public Player playerNeutral;

    public GameMessages gameMessages ;

    public boolean isNoWinOnEnemyDeath = false;

    public Defines.EController difficulty;

    /**
     * The transient fields below are runtime-only and are not restored when a saved game is loaded
     * through Gson.
     */
    public transient Boolean isAutoNextTurnEnabledGame = null;
    public transient boolean isMapdesignDraftRunningCurrently = false;

    /**
     * -1 means not yet read; isAppVersionNewerThanServer fills both version fields on its first
     * call.
     */
    public transient int  currentAppversionNrByManifest = -1;
    public transient int  currentServerRequiredVersionNr = -1;

    public transient EAnimSkip userAskedForSkippingAnimations = EAnimSkip.ANIM;

    public MapIdent modifiedMapIdent = null;
    public ArrayList<ActionList> actionListsArr = new ArrayList<>();
    /**
     * Last turn written to the action log; null means no turn has been logged, which makes
     * isLatestTurnWasLogged false.
     */
    public Integer actionListLatestLoggedTurn = null;

    /**
     * Checked only in gameOverCheck, and only when Defines.DEV_DEBUG is set and the game is local;
     * then the observer is reported as the winner.
     */
    public transient boolean USER_WIN_GAME_ON_NEXT_CHECK = false;

    public String gameName = null;

    public boolean isNetworkGame = false;

    public String                    onCreateGameMode = "";
    public String                    password;
    public String                    pgSkirmish;
    WorldMap.EMapStartingUnits onCreateMapStartingUnits = WorldMap.EMapStartingUnits.FEW;
    public WorldMap.EMapTCs           onCreateNumberOfTCs      = WorldMap.EMapTCs.FEW;
    public String onCreateMapTechs = TECHS_NONE;
    WorldMap.EMapUpgrades onCreateMapUpgrades = WorldMap.EMapUpgrades.NO;
    public int                       maxWaitMinutesToTakeTurn = Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_TO_TAKE_TURN;
    /**
     * 0 disables upgrades; any nonzero value enables them in canUseUpgrades, but only a positive
     * value enables the fun upgrades.
     */
    public int                       maxUsableUpgrades        = 0;
    public int                       maxPop                   = Defines.DEFAULT_MAX_POP;
    /**
     * 0 or less disables the turn limit; gameOverCheckTimedOut only acts once getTurnNumber
     * exceeds this value.
     */
    public int                       maxTurnLimit = 0;
    public EGameStatus status                 = EGameStatus.WAIT_PLAYER_TURN;
    /**
     * Created lazily by addTask; executeTask removes finished tasks from it.
     */
    ArrayList<GameTask> pendingTasks;
    public ArrayList<EGameSpecOption> gameSpecOptions;
    public Integer                   bet;
    public Integer                   reliabilityFilter;
    public boolean                   isMapDesignDraft         = false;

    public static boolean hasGameTechLevelOptions() {
        return gameTechLevelOptions != null && gameTechLevelOptions.size() > 0;
    }

    /**
     * Linear search, skipping null entries; returns the first option whose code matches, or null
     * when nothing matches or no options are loaded.
     */
    public static GameTechLevelOption getGameTechLevelOption(final String                                                         optionCode) {
        if (hasGameTechLevelOptions()) {
            for (GameTechLevelOption i : gameTechLevelOptions) {
                if (i != null && Tools.cmpString(i.optionCode, optionCode)) {
                    return i;
                }
            }
        }
        return null;
    }

    /**
     * Returns the code of the first option carrying IS_DEFAULT_CAMP, or an empty string (not null)
     * when none is found.
     */
    public static String getGameTechLevelOptionCodeForDefaultCampaign() {
        if (hasGameTechLevelOptions()) {
            for (GameTechLevelOption i : gameTechLevelOptions) {
                if (i != null && i.hasSpec(ETechLevelSpec.IS_DEFAULT_CAMP)) {
                    return i.optionCode;
                }
            }
        }
        return "";
    }


    /**
     * Synchronized together with the turnActionSeq accessors, so a turn change and action
     * numbering on the same game cannot interleave.
     */
    public synchronized void turnGlobalCounterIncrement(){
        turnGlobalCounter++;
        turnActionSeq = 0;
    }


    public int idNextval(){
        return ++idSequence;
    }

    /** Loads the version numbers on first call, then tells whether the app is newer than the version known for the server. */
    public boolean isAppVersionNewerThanServer() {
        // Both values are cached on the first call; if the manifest lookup itself returns -1, the
        // check repeats on every call and the method keeps returning false.
        if(currentAppversionNrByManifest ==-1){
            currentServerRequiredVersionNr = Prefs.getInt(ZTSApplication.getContext(),SettingsFragment.LAST_KNOWN_PREFERRED_APP_VERSION, 0);
            currentAppversionNrByManifest = com.tellevan.strategylibrary.Application.getCurrentAppVersionCodeFromManifest();
        }

        if(currentAppversionNrByManifest >-1){
            // Example: manifest version 57 against a stored server version 55 gives true; when no
            // server version was ever stored the preference default is 0, so any app version 0 or
            // higher counts as newer.
            if(currentAppversionNrByManifest > currentServerRequiredVersionNr){
                return true;
            }
        }
        return false;
    }

    /**
     * Returns false only when every gate below passes: a network game, both version defines
     * nonzero, the app newer than the last known server version, that version above 0, the unit
     * type in the half-open range from versionCheckStartUnitTypeNr to versionCheckMaxUnitTypeNr,
     * and the stored server version still below versionRequiredOnServer.
     */
    public boolean isAppVersionLetBuildUnitType(int unitType) {

        if(!isNetworkGame) return true;

        if(Defines.versionRequiredOnServer==0 || Defines.versionCheckStartUnitTypeNr==0) return true;


        if(isAppVersionNewerThanServer()){
            if(currentServerRequiredVersionNr>0){
                if(unitType>=Defines.versionCheckStartUnitTypeNr && unitType<Defines.versionCheckMaxUnitTypeNr){
                    if(currentServerRequiredVersionNr<Defines.versionRequiredOnServer){
                        return false;
                    }
                }
            }
        }
        return true;

    }

    /**
     * True when the current turn counter equals the logged turn or is one ahead of it. Example:
     * logged 7 gives true for counters 7 and 8 and false for 9.
     */
    public boolean isLatestTurnWasLogged() {
        if(actionListLatestLoggedTurn!=null && (turnGlobalCounter == actionListLatestLoggedTurn ||
                turnGlobalCounter== actionListLatestLoggedTurn+1)
                ){
            return true;
        }
        return false;
    }

    public MapIdent getMapIdent(){
        return Maps.getMap(mWorldMap.mapName);
    }

    public boolean hasSpecOption(EGameSpecOption needed) {
        return gameSpecOptions != null && gameSpecOptions.contains(needed);
    }

    public boolean isFriendsOnlyGame() {
        return hasSpecOption(EGameSpecOption.ONLY_FRIENDS);
    }

    public boolean isPrivateGame() {
        return !ZTSPacket.isStrEmpty(password);
    }
    /**
     * Returns true only when the map resolved from mWorldMap.mapName exists and has map type FIX;
     * an unknown map name gives false.
     */
    public boolean isRandomMap(){
        MapIdent mi = getMapIdent();
        if(mi ==null){
            return false;
        }else{
            return mi.mapType == Maps.EMapTypes.FIX;
        }
    }
    /**
     * A missing filter is reported as Defines.PlayerFilterType.NO_FILTER, so callers never see
     * null.
     */
    public int getReliabilityFilter(){
        if(reliabilityFilter == null){
            return Defines.PlayerFilterType.NO_FILTER;
        }else{
            return reliabilityFilter;
        }
    }


    public boolean isBetGame() {
        return (bet != null && bet > 0);
    }

    /**
     * Lazily creates the message container, because a game loaded from storage may have none.
     */
    public GameMessages getGameMessages() {
        if (gameMessages == null) {
            gameMessages = new GameMessages();
        }
        return gameMessages;
    }

    /**
     * Builds a fresh AccountDataHandler on each call and checks the account's own designed maps by
     * key; an unresolvable map gives false.
     */
    public boolean isMapDesignRunnedMap() {
        AccountDataHandler ah = new AccountDataHandler();
        MapIdent migMI = getMapIdent();
        if(migMI==null){
            return false;
        }else{
            return ah.getAccountData().isUserDesignedMap(migMI.mapKey);
        }
    }


    public boolean canUseUpgrades() {
        return maxUsableUpgrades!=0;
    }
    public boolean canUseFunUpgrades() {
        return maxUsableUpgrades > 0;
    }

    /**
     * In a multi-race game, true as soon as any AI-controlled player's race holder exists but
     * reports itself inactive; null players and unknown races are skipped.
     */
    public boolean haveUCRaceOnAIPossession(){
        if(!Races.isMultiRaceGame()){
            return false;
        }else{
            if(players!=null){
                for(Player migPlayer : players){
                    if(migPlayer != null && migPlayer.isAiControlled()){
                        Races.RaceHolder migHolder = Races.get(migPlayer.raceOfPlayer);
                        if(migHolder!= null && !migHolder.isActive()){
                            return true;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Needs positive maxUsableUpgrades and either a network game or a map for which isRandomMap
     * returns true.
     */
    public boolean canUseFunUpgradeUnits(){
        return canUseFunUpgrades() && (isNetworkGame || isRandomMap());
    }

    /**
     * Pre-increment: returns the new value, so successive calls within a turn give 1, 2, 3 and so
     * on.
     */
    public synchronized int getTurnActionNextSeq() {
        return ++turnActionSeq;
    }
    public synchronized int getTurnActionSeq() {
        return turnActionSeq;
    }
    public synchronized void setTurnActionSeq(int set) {
        turnActionSeq = set;
    }

    /**
     * Selects what callReinitializer loads; FULL and MAPS may be downgraded there when the data is
     * already present.
     */
    public enum EReinitializeType{
        FULL,
        MAPS,
        MAPS_FLUSH,
        DEFINES,
        NONE
    }


    public static void callReinitializer(Context context,EReinitializeType maps){
        callReinitializer(context,maps,false);
    }


    /**
     * Steps run in order: create the reinitializer if missing, downgrade the request when the data
     * is already loaded, run the matching loader, and finally give the units interface the context
     * after a full load.
     */
    public static void callReinitializer(Context context,EReinitializeType maps,boolean isMustExist){
        if(Defines.isL()) Defines.logv("callReinitializer","start, only maps?: "+maps.toString()+" stack to know from:"+ Log.getStackTraceString(new RuntimeException("text exception to know from where")));

        if(reinitializer == null){
            try {
                // The class is looked up by name as the application package plus
                // Defines.REINITIALIZER_CLASS and must have a public no-arg constructor; any
                // lookup or construction failure is rethrown as a RuntimeException carrying the
                // stack trace.
                reinitializer = (IReinitialize)Class.forName(context.getPackageName() + "." + Defines.REINITIALIZER_CLASS).getConstructor().newInstance();
            }catch(Exception e){
                e.printStackTrace();
                throw new RuntimeException("There is no proper REINITIALIZER CLASS:"+ Log.getStackTraceString(e));
            }
        }

        if(Defines.isL()) Defines.logv("callReinitializer","class ready");

        // everything is already loaded, only the defines are needed
        if(maps == Game.EReinitializeType.FULL && Ui.unitDefinitions!=null && units!=null && uiUnits!=null && shopItems!=null){
            maps = Game.EReinitializeType.DEFINES;
        }

        // maps are already loaded
        if(maps == Game.EReinitializeType.MAPS && Maps.maps != null && Maps.mapLists != null){
            maps = Game.EReinitializeType.NONE;
        }

        if(maps== EReinitializeType.FULL) {
            Log.e("Load Time","reinitializer.initGame");
            reinitializer.initGame(context);
            // The shop configuration is loaded only on a FULL load, after initGame.
            LoadShopItems.loadShopConfig();
            Log.e("Load Time","reinitializer.initGame end");
        } else if (maps== EReinitializeType.DEFINES){
            reinitializer.initGameOnlyDefines(context);
        } else if(maps==EReinitializeType.MAPS || maps == EReinitializeType.MAPS_FLUSH){
            // Map loading here requires isMustExist to be true; the two-argument overload passes
            // false, so a MAPS or MAPS_FLUSH request through it that is not downgraded to NONE
            // throws.
            if(!isMustExist){
                throw new RuntimeException("Game.callReinitializer detected null MapIdent");
            }
            if(maps == EReinitializeType.MAPS_FLUSH){
                Maps.flushMaps();
            }

            reinitializer.initGameOnlyTheMaps(context);
            LoadMaps.loadMapsFromJson(); // list -100 first: the user's FIX maps go there
            LoadMaps.loadMapsUserCreated(context,null);
        }
        if(Defines.isL()) Defines.logv("callReinitializer","ended");

        // Uses the FULL value after any downgrade; when definitions were already present, this
        // step is skipped.
        if(maps== Game.EReinitializeType.FULL) {
            units.setContextIfNull(context);
        }

    }

    /**
     * Tasks move from WAIT to RUNNING to DONE; a task not in WAIT is ignored, so a task cannot run
     * twice or re-enter itself.
     */
    public synchronized void executeTask(GameTask task,ArrayList<Unit> alawanted,boolean isAllowAnimations){
        if(task.state!=GameTaskState.WAIT){
            return;
        }
        task.state = GameTaskState.RUNNING;
        Unit migUnit;
        Player migOwner;
        switch(task.type){
            case DELETE_UNIT_CALLER:
                // The unit is searched in the supplied list, which lets executeAllPendingTasks
                // fetch all units once for the whole batch.
                migUnit = mWorldMap.getUnitByID(task.unitId1,alawanted);
                migOwner = getPlayerByID(task.playerId);
                boolean isRunAnims = task.flags.contains(GameTaskFlag.RUN_DIE_ANIMATIONS);
                // Animations run only when the task requested them and the caller allows them.
                if(!isAllowAnimations){
                    isRunAnims = false;
                }
                if(migUnit!=null) {
                    mWorldMap.deleteUnitCaller(migUnit,migOwner,
                            task.flags.contains(GameTaskFlag.RUN_TRANSFORM_ON_DIE),
                            isRunAnims);
                }else{
                    Log.e("GAMETASK","Not executed, missing unit or player");
                }
                // The task is marked DONE even when the unit was not found, so a missing unit
                // drops the task instead of retrying it.
                task.state = GameTaskState.DONE;
                break;
        }
        // Task types without a case stay RUNNING and are reset to WAIT for a later attempt;
        // anything else is removed from pendingTasks.
        if(task.state == GameTaskState.RUNNING){
            task.state=GameTaskState.WAIT;
        }else{
            pendingTasks.remove(task);
        }
    }

    /**
     * Runs every task not yet DONE without animations, passing the same unit list to each.
     */
    public void executeAllPendingTasks(){
        if(pendingTasks == null || pendingTasks.size()==0) return;
        ArrayList<Unit> units = mWorldMap.getAllPlayerUnits(null,0);

        // Iterates from the end because executeTask removes finished tasks from pendingTasks;
        // walking forward would skip the entry after each removal.
        for (int i = pendingTasks.size() - 1; i >= 0; i--) {
            GameTask gt = pendingTasks.get(i);
            if(gt.state!=GameTaskState.DONE) {
                executeTask(gt, units, false); //executeTask also removes the finished task
            }
        }
    }

    /**
     * Builds a task without queueing it; the caller must pass it to addTask. A null owner leaves
     * playerId null, and getPlayerByID then returns null for it.
     */
    public GameTask getTaskDeleteUnitCaller(Unit migUnit,Player owner,boolean isRunTransformOnDie, boolean isRunAnims){
        GameTask task = new GameTask();
        task.type = GameTaskType.DELETE_UNIT_CALLER;
        task.unitId1 = migUnit.getId();
        if(owner!=null){
            task.playerId = owner.globalID;
        }else{
            task.playerId = null;
        }

        task.flags = new ArrayList<>();
        if(isRunTransformOnDie){
            task.flags.add(GameTaskFlag.RUN_TRANSFORM_ON_DIE);
        }
        if(isRunAnims){
            task.flags.add(GameTaskFlag.RUN_DIE_ANIMATIONS);
        }
        return task;
    }

    /**
     * Inner (non-static) class, so each task is tied to a Game instance; unitId2 is not read by
     * the code shown.
     */
    public class GameTask{
        public GameTaskState state = GameTaskState.WAIT;
        public GameTaskType type;
        public int unitId1;
        public int unitId2;
        public String playerId;
        public ArrayList<GameTaskFlag> flags;
    }

    enum GameTaskState{
        WAIT,
        RUNNING,
        DONE
    }

    enum GameTaskType{
        DELETE_UNIT_CALLER
    }

    enum GameTaskFlag{
        RUN_TRANSFORM_ON_DIE,
        RUN_DIE_ANIMATIONS
    }

    public void addTask(GameTask task) {
        if(pendingTasks == null){
            pendingTasks = new ArrayList<>();
        }
        pendingTasks.add(task);
    }


    /**
     * Fills Ui.sampleBuildables with one UiUnit per unit type, keeping any entry already present,
     * so repeated calls only add missing types.
     */
    public static void initSampleBuildables(){
        Ui.UiUnit temp;
        for(int i : Unit.getAllUnitTypes()){
            if (!Ui.sampleBuildables.containsKey(i)) {
                temp = new Ui.UiUnit();
                temp.unit = UnitSamples.getSample(i);
                Ui.sampleBuildables.put(i, temp);
            }
        }
    }

    /**
     * Arrays loaded into Unit take priority; otherwise the static units interface supplies the
     * defaults, so units must already be set by callReinitializer.
     */
    public static int[] getBuildableUnits() {
        return Unit.buildOrderUnitsLoaded == null ? units.getBuildOrderUnits() : Unit.buildOrderUnitsLoaded;
    }

    public static ArrayList<Integer> getBuildableTechnologiesArrayList() {
        return Tools.arrayToArrayList(getBuildableTechnologies());
    }

    public static ArrayList<Integer> getBuildableUnitsArrayList() {
        return Tools.arrayToArrayList(getBuildableUnits());
    }

    public static ArrayList<Integer> getNonBuildableUnitsArrayList() {
        return Tools.arrayToArrayList(getNonBuildableUnits());
    }

    public static int[] getBuildableTechnologies() {
        return Unit.buildOrderTechsLoaded == null ? units.getBuildOrderTechs() : Unit.buildOrderTechsLoaded;
    }

    public static int[] getNonBuildableUnits() {
        return Unit.buildNotOrderUnitsLoaded == null ? units.getBuildOrderNotListeds() : Unit.buildNotOrderUnitsLoaded;
    }

    /**
     * The highest next-turn press count among non-neutral players, plus 1. Example: counts 3 and 5
     * give turn 6; with only neutral players the result is Integer.MIN_VALUE + 1.
     */
    public int getTurnNumber(){
        int ret = Integer.MIN_VALUE;
        for(int i = 0; i< players.length;i++){
            if(!players[i].isNeutral() && players[i].cntNextTurnPresses > ret) ret = players[i].cntNextTurnPresses;
        }
        ret++;
        return ret;
    }

    /**
     * True only while the game waits for a player turn, the ending player's controller is null,
     * HUMAN or MULTIPLAYER, and the given ID matches the account's logged player.
     */
    public static boolean isLoggedPlayerTurn(String startPlayerGlobalID,EGameStatus endTurnGameStatus,Defines.EController endTurnPlayerController){
        Log.w("GAME_STATUS_LOG", "status:"+endTurnGameStatus+" logg:"+startPlayerGlobalID);
        if(endTurnGameStatus==EGameStatus.WAIT_PLAYER_TURN && (
                (endTurnPlayerController==null) ||
                        endTurnPlayerController==Defines.EController.HUMAN || endTurnPlayerController== Defines.EController.MULTIPLAYER
        )
                && ZTSPacket.cmpString(startPlayerGlobalID,AccountDataHandler.getLoggedPlayerGlobalID())
                ){
            return true;
        }else{
            return false;
        }

    }

    /**
     * Like isLoggedPlayerTurn, but checks the logged player's own controller and requires status 0
     * (alive); no logged player gives false.
     */
    public static boolean isLoggedPlayerAlive(Game migGame){
        Player migPlayer = migGame.getLoggedPlayer();
        if(migPlayer==null) return false;
        Log.w("GAME_STATUS_LOG", "alive player? status:"+migGame.status+" logged:"+migPlayer.name);
        if(migGame.status==EGameStatus.WAIT_PLAYER_TURN
                && (
                 (migPlayer.controller==null) ||
                migPlayer.controller==Defines.EController.HUMAN || migPlayer.controller== Defines.EController.MULTIPLAYER
                   )
                && migPlayer.status==0){
            return true;
        }else{
            return false;
        }
    }

    public boolean isLoggedPlayerTurn(){
        return isLoggedPlayerTurn(turnHandler.currentPlayer.globalID,status,turnHandler.currentPlayer.controller);
    }

    /**
     * The ID is changed first, so the later lookups see the new value.
     */
    public void changePlayerGlobalID(Player migPlayerToHijack,String newID){
        String oldID = migPlayerToHijack.globalID;
        migPlayerToHijack.globalID = newID;
        ArrayList<Unit> migUnits = mWorldMap.getAllPlayerUnits(null,0);
        Unit migUnit;
        for(int i = 0;i<migUnits.size();i++){
            migUnit = migUnits.get(i);
            // Each unit owned by this player object is handed to setPlayer again after the ID
            // change.
            if(migUnit.getPlayer()==migPlayerToHijack){
                migUnit.setPlayer(migPlayerToHijack);
            }
        }

        // Ally lists hold IDs, so every list containing the old ID has it swapped for the new one;
        // the order within the list changes because the new ID is appended.
        for(int i = 0; i < players.length;i++){
            if(players[i].allyGlobalIDs!=null){
                if(players[i].allyGlobalIDs.remove(oldID)){
                    players[i].allyGlobalIDs.add(newID);
                }
            }
        }

        // Trigger references are rebuilt last so they pick up the renamed player.
        TriggerManager.fillTriggerReferences(this,true);

    }

    /**
     * The literal "NEUTRAL" maps to playerNeutral without searching the array; players with a null
     * globalID are skipped, and an unknown ID gives null.
     */
    public Player getPlayerByID(String globalPlayerID){
        if(globalPlayerID==null) return null;
        if(globalPlayerID.equals("NEUTRAL")){
            return playerNeutral;
        }else {
            if (players != null) {
                for (int i = 0; i < players.length; i++) {
                    if (players[i].globalID != null && players[i].globalID.equals(globalPlayerID)) {
                        return players[i];
                    }
                }
            }
            return null;
        }
    }

    public Player getPlayerByPlayerIndex(int playerIndex) {
        for(int i = 0; i< players.length; i++){
            if(players[i].playerIndex == playerIndex) return players[i];
        }
        return null;
    }

    /**
     * Status -1 marks an open multiplayer seat; the first such player is returned, or null when
     * every seat is taken.
     */
    public Player getPlayerNextJoinableMultiplayer() {
        for(int i = 0;i<players.length;i++){
            if(players[i].getStatus()==-1){
                return players[i];
            }
        }
        return null;
    }

    public int getPlayerNextJoinableMultiplayerIndex() {
        for(int i = 0;i<players.length;i++){
            if(players[i].getStatus()==-1){
                return i;
            }
        }
        return -1;
    }

    public int getPlayerMultiplayerCountJoinables() {
        int ret = 0;
        for(int i = 0;i<players.length;i++){
            if(players[i].getStatus()==-1){
               ret++;
            }
        }
        return ret;
    }

    /**
     * Compares by reference and returns 0 when the player is not found, which cannot be told apart
     * from the player at index 0.
     */
    public int getPlayerIndex(Player migPlayer) {
        for(int i = 0;i<players.length;i++){
            if(players[i]==migPlayer){
                return i;
            }
        }
        return 0;
    }

    /**
     * Only the last array slot is checked for the neutral player.
     */
    public int getNonNeutralPlayerCount(){
        int ret = players.length;
        if(players[players.length-1].isNeutral()){
            ret--;
        } //assume that the neutral player is at the end
        return ret;
    }

    /**
     * Every list is rebuilt from scratch, so earlier ally entries are dropped; team numbers run
     * from 1 to Defines.MAX_TEAMS, so a player with team 0 ends up with an empty list.
     */
    public void setPlayerAllyRelationsBasedOnTeamNr(){
        for (int i = 0; i < players.length; i++) {
            players[i].allyGlobalIDs = new ArrayList<String>();
            for(int j = 1; j < Defines.MAX_TEAMS+1; j++ ){
                setPlayerAllyRelationsBasedOnTeamNrFitTeams(j,i);
            }
        }
    }
    /**
     * For player i, only the pass whose team number equals i's team adds anything, and it adds
     * every player with the same team, including i itself.
     */
    private void setPlayerAllyRelationsBasedOnTeamNrFitTeams(int teamNr,int i){
        for (int j = 0; j < players.length; j++) {
            if(players[i].getTeamNumber()==teamNr) {
                setPlayerAllyRelationsBasedOnTeamNrFitTeam(i,j);
            }
        }
    }
    private void setPlayerAllyRelationsBasedOnTeamNrFitTeam(int i,int j) {
        if(players[i].getTeamNumber()==players[j].getTeamNumber()) {
            players[i].allyGlobalIDs.add(players[j].globalID);
        }
    }

    /**
     * Device ID plus the database sysdate string, joined by a hyphen.
     */
    public void generateGameID(Context con) {
        globalGameID = ZTSPacket.getDeviceID(con) + "-" + ZTSPacket.dbGetSysdate();
    }
    /**
     * True only for a local game with more than one living, non-neutral player whose controller is
     * HUMAN; MULTIPLAYER-controlled players are not counted.
     */
    public boolean isHotseatGame(){
      Player[] migPlayers = players;
      boolean isMoreThanOneLivingHBefore = false;
        int seged = 0;
      for(Player miChild : migPlayers){
          if(!miChild.isNeutral() && miChild.getStatus()==0 && miChild.controller==Defines.EController.HUMAN){
           seged++;
          }
      }
        if(!isNetworkGame && seged>1){
            isMoreThanOneLivingHBefore = true;
        }
      return isMoreThanOneLivingHBefore;
    }

    public boolean isUnitExistanceCheckFailed(int unitType){
        if(!FileHandling.isUnitExistsInGame(unitType)){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Stops at the first unknown type and returns false. Checked for every unit: its own type, its
     * current and next production, and each weapon effect's definition; then every tech owned by
     * every player.
     */
    public boolean isGameContainsOnlyKnownUnitsAndTechs(){
        ArrayList<Unit> migAllMyUnits = mWorldMap.getAllPlayerUnits(null,0);
        for(Unit migU : migAllMyUnits){
            if(isUnitExistanceCheckFailed(migU.type)) {
                    Log.e("isOnlyKnownUnits", "isGameContainsOnlyKnownUnitsAndTechs:  all units unit type not found: " + migU.type);
                    return false;
            }

            if(migU.isProducingCurrently()){
                if(isUnitExistanceCheckFailed(migU.currentlyBuilding.getCreateUnitType())) {
                    Log.e("isOnlyKnownUnits", "isGameContainsOnlyKnownUnitsAndTechs:  curr productions - unit type not found: " + migU.logMe()+" type:"+ migU.currentlyBuilding.getCreateUnitType());
                    return false;
                }
            }

            if(migU.currentlyBuildingNextProduct!=null) {
                if(isUnitExistanceCheckFailed(migU.currentlyBuildingNextProduct.getCreateUnitType())) {
                    Log.e("isOnlyKnownUnits", "isGameContainsOnlyKnownUnitsAndTechs:  curr NEXT productions - unit type not found: " + migU.logMe()+" type:"+ migU.currentlyBuildingNextProduct.getCreateUnitType());
                    return false;
                }
            }




            if(migU.weaponEffectAffects!=null){
                for(Unit.EffectAffect migEA : migU.weaponEffectAffects){

                    if(migEA.getEffectDef()==null){
                        Log.e("isOnlyKnownUnits","isGameContainsOnlyKnownUnitsAndTechs:  weaponeffectaffect - effect type not found: "+ migU.logMe()+" effectdefid:"+migEA.getEffectDefID());
                        return false;
                    }
                }
            }
        }

        // Techs are checked through the same unit-existence lookup as unit types, so tech IDs
        // share that lookup; a player with no tech list is skipped.
        for(Player migPlayers : players){
            if(migPlayers.techs==null) continue;
            for(Integer migTechId : migPlayers.techs){
                if(isUnitExistanceCheckFailed(migTechId)){
                    Log.e("isOnlyKnownUnits","isGameContainsOnlyKnownUnitsAndTechs:  owned tech not found : player:"+migPlayers.name+" tech:"+migTechId);
                    return false;
                }
            }
        }


        return true;
    }

    /**
     * Counts non-neutral players with status 0 and a HUMAN or MULTIPLAYER controller;
     * saveAndSendGame uses more than one such player to decide the multiplayer behaviour.
     */
    public int getLivingHumanPlayerCount() {
        int ret=0;
        for(Player migPlayer : players){
            if(!migPlayer.isNeutral() && migPlayer.getStatus()==0 &&
                    (migPlayer.controller==Defines.EController.HUMAN || migPlayer.controller==Defines.EController.MULTIPLAYER)){
                ret++;
            }
        }
        return ret;
    }

    public enum EGameSpecOption{
        ONLY_FRIENDS
    }

    /**
     * Uses the cached static ID; when no player has that ID, the kicked form of the same ID is
     * tried.
     */
    public Player getLoggedPlayer(){
        if(staticPlayerGlobalID==null) return null;
        Player ret = getPlayerByID(staticPlayerGlobalID);
        if(ret==null){
            //check as if it was kicked
            ret = getPlayerByID(Player.globalIdToKicked(staticPlayerGlobalID));
        }
        return ret;
    }

    public static String getLoggedPlayerGlobalID(){
        return staticPlayerGlobalID;
    }

    public static void cacheLoggedUser(Context context){
        staticPlayerGlobalID = AccountDataHandler.getLoggedPlayerGlobalID();
    }

    /**
     * Reads the account's ID directly instead of the cache and has no kicked-player fallback; the
     * context argument is not used.
     */
    public Player getLoggedPlayer(Context context){
        return getPlayerByID(AccountDataHandler.getLoggedPlayerGlobalID());
    }

    /** Player status values: 0 alive, 1 won, 2 lost. */
    public boolean isPlayerAWinner(Player migPlayer){
        // Stored statuses decide first; otherwise the player wins only if every non-neutral player
        // who is neither an ally nor the player itself has status 2.
        if(migPlayer.getStatus() == 2) return false;
        if(migPlayer.getStatus() == 1) return true;

        Player nextPlayer;
        for(int i = 0;i<players.length;i++){
            nextPlayer = players[i];
            if(!nextPlayer.isNeutral()){
                // A player counts as allied only through isAlly; if nobody is allied and all
                // rivals have lost, the player still wins.
                if(!nextPlayer.isAlly(migPlayer)){
                    if(migPlayer!=nextPlayer){
                        if(nextPlayer.getStatus()==2) continue;

                        return false;
                    }
                }
            }
        }

        return true;
    }


    /**
     * Marks winners with status 1, may crown a lone living AI, then sets every other non-neutral
     * player to lost and ends the game; nothing changes when no winner is found.
     */
    public void gameOverStatusFix(){

        boolean isAWinnerFound = false;
        boolean isAliveHumanFound = false;
        boolean isNonAliveHumanFound = false;
        Player migAliveHumanForSingleWinnerFind = null;
        Player[] migPlayers = players;
        Player migPlayer;
        for(int i = 0;i<migPlayers.length;i++) {
            migPlayer = migPlayers[i];
            if (!migPlayer.isNeutral()) {

                // Uses isPlayerAWinner, which reads statuses that earlier players in this loop may
                // already have changed.
                if(isPlayerAWinner(migPlayer)){
                    if(Defines.isL()){Defines.logv("AOS-gameOverStatusFix","found winner:"+migPlayer.name);}
                    migPlayer.setStatus(1);
                    isAWinnerFound = true;
                }

                // Human-side flags track whether any non-AI player is alive or not; among AI
                // players, the last one still alive in array order is remembered.
                if(!migPlayer.isAiControlled()){
                    if(migPlayer.getStatus() == 0){
                        isAliveHumanFound = true;
                    }else if(migPlayer.getStatus() != 0){
                        isNonAliveHumanFound = true;
                    }
                }else{
                    if(migPlayer.getStatus() == 0){
                        migAliveHumanForSingleWinnerFind = migPlayer;
                    }
                }
            }
        }

        if(!isAWinnerFound){
            // no human is alive any more, so a living AI wins
            if(!isAliveHumanFound && isNonAliveHumanFound && migAliveHumanForSingleWinnerFind!= null){
                migAliveHumanForSingleWinnerFind.setStatus(1);
                isAWinnerFound = true;
            }
        }

        // Any non-neutral player not already at status 1 is set to lost, including players still
        // alive, and the whole game switches to GAME_OVER.
        if(isAWinnerFound){
            for(int i = 0;i<migPlayers.length;i++) {
                migPlayer = migPlayers[i];
                if (migPlayer.isNeutral()) {
                    continue;
                }
                if(migPlayer.getStatus() == 1){
                    continue;
                }
                if(Defines.isL()){Defines.logv("AOS-gameOverStatusFix","so he is loser:"+migPlayer.name);}

                setPlayerStatusLost(migPlayer);
            }
            status = EGameStatus.GAME_OVER;
        }

    }

    /**
     * Counts every human or formerly human player as a participant and the ones with status 1 as
     * winners; only a winner gets a reward, so cntAll is at least 1 when the division runs.
     */
    public Integer getBetReward(String playerGlobalID) {
        Integer ret = 0;
        Player[] migPlayers = players;
        boolean isWinner = false;
        int cntAllForBet = 0;
        int cntAll = 0;
        for(Player player : migPlayers){


            //human players, or AI players that were human before
            if(!player.isAiControlled() || player.isAiControlledButWasHumanBefore() ) {

                cntAllForBet++;


                int status = player.getStatus();
                if (status == 1) {
                    cntAll++;
                    if (ZTSPacket.cmpString(player.globalID, playerGlobalID)) {
                        isWinner = true;
                    }
                }

            }
        }
        if(isWinner){
            // Integer division happens before Math.round. Example: bet 100 with 4 participants and
            // 3 winners gives 400 / 3 = 133.
            ret = Math.round((bet*cntAllForBet)/cntAll);
        }

        return ret;
    }

    public boolean isBetGameValid(String playerGlobalID) {
        return isBetGameValidText(playerGlobalID)==null;
    }

    /**
     * Returns null when valid, otherwise a localized reason. The game must be past turn 10 and the
     * player needs at least 50 scoreKills; an unknown player ID is treated as valid.
     */
    public String isBetGameValidText(String playerGlobalID) {
        int cntTurns = getTurnNumber();
        if(cntTurns<=10){return Lang.getString(R.string.msg_bet_invalid_turn_nr);};
        Player migPlayer = getPlayerByID(playerGlobalID);
        if(migPlayer!=null){
            if(migPlayer.scoreKills<50){
                return Lang.getString(R.string.msg_bet_low_damage,migPlayer.scoreKills+"");
            }else{
                return null; //ok, valid
            }
        }else{
            return null;
        }
    }

    /**
     * Marks the victor's allies as winners (getAllies is called with true) before the normal
     * check, so gameOverStatusFix then sees winners and ends the game.
     */
    public void gameOverPlayerVictor(Player victor, String okayIfLossReason){
        ArrayList<Player> allies = victor.getAllies(true);
        for(Player ally : allies) {
            ally.setStatus(1);
        }
        gameOverCheck(victor,okayIfLossReason);
    }

    /** return "is game over"  */
    public boolean gameOverCheck(Player playerWhoLostSomething,String okayIfLossReason) {

        // No game-over handling in map edit mode; in a network game it also waits until the
        // current player has pressed next turn at least twice.
        if(mWorldMap.mapUiConnector.isMapEditMode()){
            return false;
        }
        if(isNetworkGame){
            if(turnHandler.getCurrentPlayer().cntNextTurnPresses<2) {
                return false;
            }
        }
        Player observerPlayer = turnHandler.currentObservingPlayer;


        if(Defines.isL()){Defines.logv("AOS-GameOverCheck", "playerwholostsomething: "+playerWhoLostSomething.name+" currplayer: "+turnHandler.currentObservingPlayer.name);}

        boolean isGameOverNowCall = false;

        // With isNoWinOnEnemyDeath set, nobody is marked lost here for lacking units, but the turn
        // limit and status fix below still run.
        if(!isNoWinOnEnemyDeath) {

            Player[] all = players;
            Player migNextPlayer;
            for (int i = 0; i<all.length;i++) {
                migNextPlayer = all[i];
                if (!migNextPlayer.isNeutral()) {
                    if(mWorldMap.isPlayerHasActiveUnits(migNextPlayer)){
                        //OK alive, don't touch
                    }else{
                        // Any non-neutral player without active units is marked lost, not only
                        // playerWhoLostSomething.
                        setPlayerStatusLost(migNextPlayer);
                    }
                }
            }

            // This repeats the check for the named player, because that player may be neutral and
            // skipped by the loop above.
            if (mWorldMap.isPlayerHasActiveUnits(playerWhoLostSomething)) {
                //ok alive
            }else{
                if(Defines.isL()){Defines.logv("AOS-GameOverCheck", "playerWhoLostSomething has no units");}
                setPlayerStatusLost(playerWhoLostSomething);
                // Only a loss by the observing player triggers the call; a network game is saved
                // and uploaded first so the other side sees the final state.
                if(observerPlayer == playerWhoLostSomething) {

                    if(isNetworkGame){
                        saveAndSendGame(false);
                    }
                    gameOverCall(true,0,okayIfLossReason); //I LOST!!!
                    isGameOverNowCall = true;


                }
            }
        }

        if(Defines.isL()){Defines.logv("AOS-GameOverCheck", "bef gameover statusfix");}

        // The timeout check runs before the status fix, so winners it picks end the game. The
        // observer's win test comes only after both.
        gameOverCheckTimedOut();
        gameOverStatusFix();

        if (Defines.DEV_DEBUG && !isNetworkGame && (USER_WIN_GAME_ON_NEXT_CHECK)) {
            if(Defines.isL()){Defines.logv("AOS-GameOverCheck", "ONLY DEBUG MODE ACTION: you win option turned on!"); }
            gameOverCall(false,0, okayIfLossReason);
            isGameOverNowCall = true;
        } else {
            if(Defines.isL()){Defines.logv("AOS-GameOverCheck", "is observer a winner?"+observerPlayer.name); }
            // Skipped when the observer's loss has already been reported, so gameOverCall runs at
            // most once for the observer along this path.
            if(!isGameOverNowCall) {




                if (isPlayerAWinner(observerPlayer)) {


                    if(Defines.isL()){Defines.logv("AOS-GameOverCheck", "observer is a winner: observer:"+observerPlayer.name); }

                    if(isNetworkGame){
                        saveAndSendGame(false);
                    }
                    gameOverCall(false,observerPlayer.getScoreEndGame(),okayIfLossReason); //I WON!!!
                    isGameOverNowCall = true;
                }
            }
        }

        // Catches an observer marked lost by the timeout or status fix, which the earlier branch
        // did not report.
        if (!isGameOverNowCall) {
            if(observerPlayer.getStatus()== 2 ){
                if(isNetworkGame){
                    saveAndSendGame(false);
                }
                gameOverCall(true,0, okayIfLossReason); //I LOST!!!
            }
        }


        // Returns true only when the status fix or turn-limit path set GAME_OVER; an observer-only
        // loss report can return false while other players continue.
        return status == EGameStatus.GAME_OVER;
    }

    /**
     * The GAME_OVER action is logged only for network games already in GAME_OVER; the UI
     * notification is sent in every case.
     */
    public void gameOverCall(boolean isObserverLostToCall,int score,String okayIfLossReason) {
        Log.e("ActionListManager", "game over?");
        if (isNetworkGame && status== EGameStatus.GAME_OVER) {
            Log.e("ActionListManager", "game over!");
            ActionListManager.addAction(this, Action.EActionTypes.GAME_OVER);
        }
        mWorldMap.mapUiConnector.gameOverForObservingPlayer(isObserverLostToCall,getTurnNumber(),score, okayIfLossReason);
    }

    public void setPlayerStatusLost(Player migPlayer){
        migPlayer.setStatus(2);
    }

    /**
     * Only in local games: an AI player with status 2 is set back to 0; humans and network games
     * are never revived here.
     */
    public void setPlayerStatusRevivePlayerIfNeeded(Player migPlayer){
        if(!isNetworkGame){
            if(migPlayer.isAiControlled() && migPlayer.getStatus()==2) {
                migPlayer.setStatus(0);
            }
        }
    }

    /**
     * Runs only when a positive turn limit has been passed. Each player or team gets one score,
     * and the single best strictly positive score wins while all others lose.
     */
    public void gameOverCheckTimedOut() {
        if(maxTurnLimit>0 && maxTurnLimit < getTurnNumber()){
            // key: player index, or team number * 1000 for team players
            SparseIntArrayToGson teamScores = new SparseIntArrayToGson();
            Integer bestScoredKey = null;
            int bestScore = 0;

            Player[] allPlayers = players;
            for (int i = 0; i < allPlayers.length; i++) {
                Player migCurrPlayer = allPlayers[i];
                if (!migCurrPlayer.isNeutral()) {

                    int k = migCurrPlayer.playerIndex;
                    // Team keys are multiples of 1000 and solo keys are player indexes, so the
                    // later test against 900 tells them apart as long as indexes stay below 900.
                    if (migCurrPlayer.getTeamNumber() > 0) {
                        k = 1000 * migCurrPlayer.getTeamNumber();
                    }

                    //aggregate
                    if (teamScores.get(k, -1) == -1) {
                        // The first team member reached computes the team score and later members
                        // are skipped by the -1 test, so each team is scored once.
                        int val = migCurrPlayer.getScore();
                        if (migCurrPlayer.getTeamNumber() > 0) {
                            ArrayList<Player> allies = migCurrPlayer.getAllies(false);
                            for (Player ally : allies) {
                                val += ally.getScore();
                            }
                            // Integer average. Example: scores 30 and 51 give (30 + 51) / 2 = 40.
                            val = Math.round(val / (allies.size() + 1));
                        }
                        teamScores.put(k, val);
                        // Strict comparison: a tie keeps the key found first, and when all scores
                        // are 0 no winner is chosen and nobody's status changes.
                        if (bestScore < val) {
                            bestScoredKey = k;
                            bestScore = val;
                        }
                    }

                }
            }
            if (bestScoredKey != null) {
                //congratulate victors
                for (int i = 0; i < allPlayers.length; i++) {
                    Player migCurrPlayer = allPlayers[i];
                    if (!migCurrPlayer.isNeutral()) {
                        // All members of a winning team get status 1; in a solo win only the
                        // matching player index wins.
                        if ((bestScoredKey > 900 && 1000 * migCurrPlayer.getTeamNumber() == bestScoredKey)
                                || (bestScoredKey < 900 && migCurrPlayer.playerIndex == bestScoredKey)
                        ) {
                            migCurrPlayer.setStatus(1);
                        } else
                            setPlayerStatusLost(migCurrPlayer);
                    }

                }
            }

        }
    }

    /**
     * Saves locally in sync first, then shows the upload state and sends to the server; with
     * isQuitAfter, the game screen closes in the send callback whatever its result.
     */
    public void saveAndSendGame(final boolean isQuitAfter) {
        mWorldMap.mapUiConnector.showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions.SAVE);
        LocalSaveManager.saveGameSyncedWithOptions(mWorldMap.context,
				LocalSaveManager.ESaveGameOptions.SAVE, LocalSaveManager.ESaveGameOptions.SYNC_STATUS, this, globalGameID, true,0);

        mWorldMap.mapUiConnector.showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions.UPLOAD);

        // Without online save-and-poll and with several living humans, the user is told the turn
        // was sent, and its button closes the game; with polling on, the UI switches to waiting
        // instead.
        if(getLivingHumanPlayerCount() >1 && !Defines.IS_ACTION_ONLINE_SAVE_AND_POLL_ON) {
			mWorldMap.mapUiConnector.showMessageEx(
					R.string.ZTS_Information,
					R.string.network_game_next_turn_sendgame,
					R.string.network_game_next_turn_sendgame_button,
					new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mWorldMap.mapUiConnector.finishGame();
				}
			});
        }

        if(getLivingHumanPlayerCount() >1 && Defines.IS_ACTION_ONLINE_SAVE_AND_POLL_ON){
            mWorldMap.mapUiConnector.setPlayerEmulationToWaiting();
        }

        LocalSaveManager.getLs(mWorldMap.context).netSendGameToServerIfNeeded(mWorldMap.context, globalGameID, new LocalSaveManager.OnNetSendGameToServerAttemptListener(){
            @Override
            public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt result) {
                if(isQuitAfter) {
                    mWorldMap.mapUiConnector.finishGame();
                }
            }
        },false,true);
    }

    /**
     * Reloads the saved game by ID from the device, serializes it with Gson, and mails it as the
     * attachment sndgame.txt to Defines.EMAIL_ZTS.
     */
    public static void sendGameEmailRunningGame(Context con,String globalGameID) {
        String fname = "sndgame.txt";

        Gson gson = new Gson();

        Game game = LocalSaveManager.getLs(con).loadGameFromPhone(globalGameID, null);

        String gameStr = gson.toJson(game);

        String subject = Defines.APP_PREFIX + ":MAP_DEBUG:" + globalGameID;

        ZTSPacket.sendAnyEmail(con,new String[]{Defines.EMAIL_ZTS}, subject, "Attached"+globalGameID, new ZTSPacket.EmailAttachments(fname,gameStr), ZTSPacket.ESendAnyEmailTypes.Message);
    }

    /**
     * Per-session choice of how much animation to show; transient on the instance, so it is reset
     * to ANIM on load.
     */
    enum EAnimSkip {
        ANIM,
        NO_ANIM,
        NO_VISIBILITY
    }

    /**
     * WAIT_JOINER applies while seats are still open; gameOverStatusFix and gameOverCheck compare
     * against GAME_OVER.
     */
    public enum EGameStatus {
        WAIT_JOINER,
        WAIT_PLAYER_TURN,
        GAME_OVER
    }

    /**
     * Set and read only through the accessors below; TriggerManager.fillTriggerReferences is run
     * after a player ID change so references stay current.
     */
    private ArrayList<TriggerManager.Trigger> triggers;

    public ArrayList<TriggerManager.Trigger> getTriggers() {
        return triggers;
    }

    public void setTriggers(ArrayList<TriggerManager.Trigger> triggers) {
        this.triggers = triggers;
    }

    public enum ETechLevelSpec{

        NO_RELATED_TECHS,
        IS_DEFAULT_CAMP,
        IS_DEFAULT_RANDOM,
        ALL_TECHS_BEFORE,
        TOTALLY_ALL_TECHS
    }

    /**
     * Inner class of Game; hasSpec returns false for a null or empty spec list and otherwise
     * compares entries by identity.
     */
    public class GameTechLevelOption{
        public String optionCode;
        public String optionLabel;
        public String optionDescription;
        public ArrayList<ETechLevelSpec> specs;
        public ArrayList<String> techsToGrant;
        public boolean hasSpec(ETechLevelSpec givenETechLevelSpec){
            if(specs!=null && !specs.isEmpty()){
                for(ETechLevelSpec curr : specs){
                    if(curr==givenETechLevelSpec){
                        return true;
                    }
                }
            }
            return false;
        }
    }
}
