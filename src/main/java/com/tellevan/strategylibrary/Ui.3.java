package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.account.xp.XpHandler;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Sparse.SparseArrayToGson;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.Terrain;
import java.util.ArrayList;
import org.andengine.engine.Engine;
import org.andengine.entity.sprite.Sprite;
import org.andengine.extension.tmx.TMXLayer;
import org.andengine.extension.tmx.TMXTiledMap;

/**
 * Bridges the map and turn logic to the GameForm screen: fog of war, stealth unit visibility, AI
 * task hand-off and the end-of-game dialogs.
 */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector{

    private GameForm mf;
    public TMXTiledMap mTMXTiledMap;
    boolean isGameOverDialogAlreadyShown=false;
    boolean isShowingAIProgress=false;
    IMapUiConnector.EShowAiIsPlayingOptions isShowingAIProgressOption= IMapUiConnector.EShowAiIsPlayingOptions.NORMAL;
    int restartedCountAfterFinish=0;
    SparseArrayToGson<Sprite> terrainDecoration;  //we need this when hiding a tiles on fog
    Sprite[][] terrainTiles;

    @Override
    public void refreshAllUnitsPositionAndVisibility() {
        if (Defines.isL()) {
            Defines.loge("refreshAllVisibility", "needs?");
        }
        if (isUserNeedsAnimations()) return;
        startStopUserNoNeedsAnimations(Game.EAnimSkip.ANIM);
        getGame().turnHandler.currentPlayer.refreshVisibility(true, true);
    }

    @Override
    public void refreshVisibility(Player playerVisibilityTakenFrom) {
        if (GameForm.isModifyMode) return;   //we don't hide anything on the map when map modyfing
        Player currentObservingPlayer = getMf().game.turnHandler.currentObservingPlayer;
        boolean isTeamLOS = currentObservingPlayer.hasTechSeeAllyLOS() && currentObservingPlayer.isAlly(playerVisibilityTakenFrom);
        // Only the observing player's view is drawn. Other players are ignored unless the observer
        // has the ally LOS tech and is allied with them, or the game is hotseat.
        if (playerVisibilityTakenFrom != currentObservingPlayer && !isTeamLOS && !getGame().isHotseatGame()) {
            if (Defines.isL()) {
                Defines.logv("RefreshVisibilty", "Quitting:" + playerVisibilityTakenFrom.name);
            }
            return;  //non allied players shouldn't change the visisblity
        }
        // Under shared LOS the observer's tileVisible and stealth lists are drawn, not the ally's.
        if (isTeamLOS) { //allies share line of sight: use the observer's view
            playerVisibilityTakenFrom = currentObservingPlayer;
        }
        if (Defines.isL()) {
            Defines.loge("RefreshVisibilty", "Doing:" + playerVisibilityTakenFrom.name + "stack:" + Log.getStackTraceString(new RuntimeException("X: No error, just need stack")));
        }
        refreshVisibilityOfEntities(playerVisibilityTakenFrom);
        ArrayList<Unit> playerUnits = null;
        if (getGame().isHotseatGame()) {
            ArrayList<WorldMap.EGetUnitsExtras> extra = new ArrayList<>();
            extra.add(WorldMap.EGetUnitsExtras.WITH_ALL_ALLIES);
            playerUnits = getGame().mWorldMap.getAllPlayerUnits(playerVisibilityTakenFrom, 0, WorldMap.EUnitListOrderBy.DEFAULT, extra);
        }
        refreshVisibilityStealthUnits(playerVisibilityTakenFrom, playerUnits);
    }

    /**
     * playerVisibilityTakenFrom : we get this user's stuff only
     * allUserUnits: units of the player and all allies, only used in hotseat games
     * */
    public void refreshVisibilityStealthUnits(Player playerVisibilityTakenFrom, ArrayList<Unit> allUserUnits) {
        // The engine lock is held for the whole pass so the AndEngine update and draw never see a
        // half-applied set of sprite changes; finally releases it even on exceptions.
        Engine.EngineLock el=getMf().getEngineCustom().getEngineLock();
        el.lock();
        try {
            // Unseen stealth units are hidden before seen ones are shown, so a unit in both lists
            // ends up visible.
            if (playerVisibilityTakenFrom.getUnitsStealthOnFieldIDontSee() != null) {
                for (Unit unit : playerVisibilityTakenFrom.getUnitsStealthOnFieldIDontSee()) {
                    UiUnit uiUnit = (UiUnit) unit.uiReference;
                    if (uiUnit == null) continue;
                    // Carried units are left alone unless their carrier is bridge-like;
                    // refreshVisibilitySubSetVisibilityOfUnit handles units on bridges.
                    if (unit.isAlive() && unit.isStealthUnit() && !unit.isCarriedCurrentlyByNonBridgeCarrier()) {
                        uiUnit.sprites.setVisible(false);
                        uiUnit.sprites.sceneRegisterTouchArea(getMf(), false);
                    }
                }
            }
            if (playerVisibilityTakenFrom.unitsStealthOnFieldISee != null) {
                for (Unit unit : playerVisibilityTakenFrom.unitsStealthOnFieldISee) {
                    UiUnit uiUnit = (UiUnit) unit.uiReference;
                    if (uiUnit == null) continue;
                    if (unit.isAlive() && unit.isStealthUnit() && !unit.isCarriedCurrentlyByNonBridgeCarrier()) {
                        setSpriteVisibleVisuallyStealthSafe(uiUnit);
                        uiUnit.sprites.sceneRegisterTouchArea(getMf(), true);
                    }
                }
            }
            if (getGame().isHotseatGame()) {//in hotseat games the own and allied stealth units are always shown
                // allUserUnits is only filled by refreshVisibility under the same hotseat check;
                // any other caller must pass a list in hotseat games.
                for (Unit unit : allUserUnits) {
                    if (unit == null) continue;
                    if (unit.isStealthUnit()) {
                        UiUnit uiUnit = (UiUnit) unit.uiReference;
                        setSpriteVisibleVisuallyStealthSafe(uiUnit);
                        uiUnit.sprites.sceneRegisterTouchArea(getMf(), true);
                    }
                }
            }
        }
        finally{
            el.unlock();
        }
    }

    /***
     * Refresh visibility of all units (set the sprites on the map) + refreshes the black fog on the TMX map
     * Does not handle stealth units.
     * tileVisible: 0 = not visible, -1 = half visible, 1 = visible
     * */
    public void refreshVisibilityOfEntities(Player playerVisibilityTakenFrom) {
        // A revealed map needs no fog or unit hiding, so the whole pass and the engine lock are
        // skipped.
        if (getMf().game.mWorldMap.getMapVisiblity()==WorldMap.EMapVisibility.REVEALED) return; //everything on the map is visible for all players

        Engine.EngineLock el=getMf().getEngineCustom().getEngineLock();
        el.lock();
        try {
            TMXLayer layerR = null;
            // layerR stays null on TMX-free maps; the same check before setFogMapTile prevents a
            // null dereference.
            if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName)) {
                layerR = mTMXTiledMap.getTMXLayers().get(0);
            }
            for (int rowM = 0; rowM < playerVisibilityTakenFrom.tileVisible.length; rowM++) {
                for (int colM = 0; colM < playerVisibilityTakenFrom.tileVisible[rowM].length; colM++) {
                    Unit unit = getMf().game.mWorldMap.getTileUnits()[rowM][colM];
                    if (unit != null) {
                        UiUnit uiUnit = (UiUnit) unit.uiReference;
                        if (uiUnit != null) {
                            // Only 1 shows the unit. Any other value besides 0 and -1 falls
                            // through with no change to the unit.
                            if (playerVisibilityTakenFrom.tileVisible[rowM][colM] != 0 && playerVisibilityTakenFrom.tileVisible[rowM][colM] != -1) {
                                if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 1) {
                                    refreshVisibilitySubSetVisibilityOfUnit(unit, uiUnit, true);
                                    if (Defines.isL()) Defines.logv("VVV", "VISR/C:" + rowM + "/" + colM);
                                }
                            } else if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 0 || !unit.isTC()) {//tile not visible, or half visible without a tc
                                refreshVisibilitySubSetVisibilityOfUnit(unit, uiUnit, false);
                                if (Defines.isL()) Defines.logv("VVV", "HIDDENR/C:" + rowM + "/" + colM);
                            } else {
                                //half visible tile holding a tc: the tc is kept visible
                                uiUnit.sprites.setVisible(true);
                                if (Defines.isL()) Defines.logv("VVV", "OCCUPR/C:" + rowM + "/" + colM);
                            }
                            if (uiUnit.needOccupacyDisplay()) {
                                updateUiUnitStatusIndicators(unit, null, false);
                            }
                        }
                    }
                    // Fog strength for the TMX layer: 0 gives 0, -1 gives 50, anything else gives
                    // 100.
                    int colorI = (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 0 ? 0 : (playerVisibilityTakenFrom.tileVisible[rowM][colM] == -1 ? 50 : 100));
                    if (!Maps.isTMXFreeMapID(getGame().mWorldMap.mapName)) {//free map has no tmx stuff
                        layerR.setFogMapTile(colorI, rowM, colM);//set the color on TMX map
                    }
                    // Terrain tiles follow the fog: hidden at 0, alpha 0.3 at -1, fully opaque
                    // otherwise. Decorations below use the same rule.
                    if (terrainTiles != null && terrainTiles[rowM][colM] != null) {
                        if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 0) {
                            terrainTiles[rowM][colM].setVisible(false);
                        } else if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == -1) {
                            terrainTiles[rowM][colM].setVisible(true);
                            terrainTiles[rowM][colM].setAlpha(.3f);
                        } else {
                            terrainTiles[rowM][colM].setVisible(true);
                            terrainTiles[rowM][colM].setAlpha(1f);
                        }
                    }

                    if (terrainDecoration != null && getGame().modifiedMapIdent != null && getGame().modifiedMapIdent.terrain != null) {
                        // Decoration sprites are keyed by a single index derived from row, column
                        // and the map column count, not by row and column.
                        Sprite s = terrainDecoration.get(Terrain.getMixedFromRowCol(rowM, colM, getGame().mWorldMap.mapSizeColumns));
                        if (s != null) {
                            if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == 0) {
                                s.setVisible(false);
                            } else if (playerVisibilityTakenFrom.tileVisible[rowM][colM] == -1) {
                                s.setVisible(true);
                                s.setAlpha(.3f);
                            } else {
                                s.setVisible(true);
                                s.setAlpha(1f);
                            }
                        }
                    }
                }
            }
        }
        finally{
            el.unlock();
        }
    }

    public void refreshVisibilitySubSetVisibilityOfUnit(Unit unit,UiUnit uiUnit,boolean val){
        // Units carried by a bridge-like carrier share its visibility; units in other carriers are
        // not touched here.
        if (uiUnit.sprites!=null) uiUnit.sprites.setVisible(val);
        if (unit.canCarry()&&unit.isCarryingCurrently()&&unit.isBridgeLike()){
            for (Unit uCarried:unit.getCarriedUnitsClone()){
                UiUnit uiCarried=(UiUnit)uCarried.uiReference;
                if (uiCarried!=null&&uiCarried.sprites!=null)
                    uiCarried.sprites.setVisible(val);
            }
        }
    }

    @Override
    public void startAiForCurrentPlayer() {
        startAiTaskExecutions();
    }

    @Override
    public void startAiForCurrentPlayerNG() {
        if (Defines.isL()) Defines.logv("AIR", "STARTING NG AI!");
        // The counter is reset first, so the check below passes whenever AI_RETRY_COUNT is above
        // zero.
        restartedCountAfterFinish=0;
        showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions.NORMAL);
        if (Defines.isL()) Defines.logv("AIR", "NG First gen is done");
        if (restartedCountAfterFinish<Defines.AI_RETRY_COUNT) {
            restartedCountAfterFinish++;
            nextAITaskUltraHidden();
        }
        if (Defines.isL()) Defines.logv("AIR", "NG nextAiTask ready");
    }

    /**
     * While a game is loading the task is only posted, otherwise it is executed waiting for its end
     * */
    @Override
    public void basicTaskExecutionNoSyncLock(final BasicTaskToPost bt){
        // While a load is running the task is posted with no waiting, so this call never blocks
        // then.
        if (mf.gameManager.loadGameIsRunning) {
            postBasicTask(bt, /*continueAiSequence*/false, false);
        } else {
            basicTaskExecution(bt);
        }
    }

    /***
     * Posts the task and waits until it is released
     *  */
    @Override
    public void basicTaskExecution(final BasicTaskToPost bt) {
        // Returns only after notify or notifyAll is called on this Ui instance, or on
        // interruption. An interruption is only logged, and the method then returns before the
        // task has been released.
        synchronized(this) {
            postBasicTask(bt, /*continueAiSequence*/false, false, true);
            try {
                wait();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean isGameAreaLoaded() {
        return !mf.isLoadingGameArea;
    }

    @Override
    public void gameOverForObservingPlayer(boolean isDefeat,int elapsedTurns,int points,String messageExtra) {
        // One game-over dialog per Ui instance. The flag is never reset here, so later calls do
        // nothing.
        if (isGameOverDialogAlreadyShown) return;
        isGameOverDialogAlreadyShown=true;
        GameForm activity= getMf();
        Game game=getGame();
        activity.handler.post(new Runnable(){
            @Override
            public void run(){
                VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
                VisualPack.ArtDialog finalArtDialog = artDialog;
                GameOverData god = gameOverForObservingPlayerGetLayout(messageExtra, game, isDefeat, elapsedTurns, points, activity, true, artDialog.txtTitle);

                View layout=god.layout;
                // The game is saved before the dialog is shown, so the result persists even if the
                // activity is then finished.
                LocalSaveManager.saveGameSyncedWithOptions(activity, LocalSaveManager.ESaveGameOptions.SAVE,null,game,null,false,0);
                finalArtDialog.llInject.addView(layout);
                finalArtDialog.txtMsg.setText("");
                if (!Tools.isStrEmpty(god.XPText)) {
                    artDialog.btNeutral.setVisibility(View.VISIBLE);
                    artDialog.btNeutral.setText("XP");
                    artDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            VisualPack.showArtDialogSimpleMessage(activity, Tools.tx("ZTS_Information"),god.XPText);
                        }
                    });
                }
                // Back cannot dismiss the dialog; it closes only through OK, and cancel then
                // finishes the activity.
                artDialog.setCancelable(false);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // While the AI progress display is still up, and not in upload mode, OK
                        // only shows a wait notice and the game-over dialog stays open.
                        if (isShowingAIProgress && isShowingAIProgressOption != IMapUiConnector.EShowAiIsPlayingOptions.UPLOAD){
                            VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
                            artDialog.txtTitle.setText(R.string.ZTS_Information);
                            artDialog.txtMsg.setText(R.string.game_game_over_please_wait_ai);
                            artDialog.btCancel.setVisibility(View.GONE);
                            VisualPack.ArtDialog finalArtDialog1 = artDialog;
                            artDialog.btOK.setOnClickListener(new View.OnClickListener(){
                                @Override
                                public void onClick(View v) {
                                    finalArtDialog1.cancel();
                                }
                            });
                            artDialog.show();
                        } else if (isShowingAIProgressOption == IMapUiConnector.EShowAiIsPlayingOptions.UPLOAD){
                            activity.finish();
                        } else{
                            finalArtDialog.cancel();
                        }
                    }
                });
                artDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface arg0) {
                        activity.finish();
                    }
                });
                artDialog.show();
            // Shown after the game-over dialog so the level-up notice is on top.
            showXpLevelUpDialogIfNeeded(activity);
            }
        });
        // Runs at once on the calling thread, before the posted dialog is shown.
        activity.setReadonlyModePermanent(false);
    }

    /**
     * Result of the game-over layout build. XPText is empty when no XP was collected.
     */
    public static class GameOverData{
        String XPText;
        View layout;
    }

    public static GameOverData gameOverForObservingPlayerGetLayout(Game game, Activity activity, boolean isArtDialog,TextView externalTitleView){
        Player p=game.getLoggedPlayer();
        if (p!=null){
            // A player status of 2 is treated as a defeat; score is passed as 0. Returns null when
            // there is no logged player.
            return gameOverForObservingPlayerGetLayout(null,game,p.getStatus()== 2,game.getTurnNumber(),0,activity,isArtDialog,externalTitleView);
        }
        return null;
    }

    public static GameOverData gameOverForObservingPlayerGetLayout(String extraMessage,Game game,boolean isDefeat,int elapsedTurns,int points,Activity activity, boolean isArtDialog,TextView externalTitleView){
        GameOverData ret=new GameOverData();
        String s=Lang.getString(R.string.game_game_over_you_lost);
        int stars = 1;
        Maps.EarnedAwards awards =new Maps.EarnedAwards();
        AccountDataHandler.gemEarningInfo gei = new AccountDataHandler.gemEarningInfo();
        gei.wasGemEarn=false;
        boolean isUserFixMap=false;
        String betMessage="";
        ret.XPText="";

        Player observingPlayer=game.turnHandler.currentObservingPlayer;
        if (observingPlayer==null){
            observingPlayer=game.getLoggedPlayer();
        }

        Player playerForMaths=observingPlayer;
        if (playerForMaths!=null) {
            // A null message becomes empty. A given message gets a newline so the XP text starts
            // on its own line.
            if (extraMessage==null){extraMessage="";}
            else{ extraMessage+="\n";}
            if (Xp.needsXpCollect(playerForMaths, game)){
                extraMessage = XpHandler.getXPText(extraMessage, playerForMaths, isDefeat, false, false);
                // XPText is built separately for the XP button and may hold development-build
                // detail.
                ret.XPText = XpHandler.getXPText("", playerForMaths, isDefeat, false, ToolsForAndroid.isDEVVersion(ZTSApplication.getContext()));
            }
        }
        if (!isDefeat){
            if (!game.isNetworkGame) {
                MapIdent mi = Maps.getMap(game.mWorldMap.mapName);
                isUserFixMap = !game.isMapDesignRunnedMap();//we are running a real fixmap from list
                // A skirmish flag of "Y" makes the run count as not a user fix map when awards are
                // computed.
                if (isUserFixMap && Tools.cmpString(game.pgSkirmish,"Y")) isUserFixMap=false;
                AccountDataHandler.EGameTypes et = AccountDataHandler.EGameTypes.HIST;
                if (mi.mapType == Maps.EMapTypes.TUTO) {
                    et = AccountDataHandler.EGameTypes.TUTO;
                }
                if (mi.mapType == Maps.EMapTypes.FIX || mi.mapType == Maps.EMapTypes.MP_SCENARIO) {
                    et = AccountDataHandler.EGameTypes.FIX;
                }
                // Fix and MP scenario maps show no stars; the layout hides them below.
                if (mi.mapType == Maps.EMapTypes.FIX || mi.mapType == Maps.EMapTypes.MP_SCENARIO) {
                    stars = 0;
                } //do not show stars for fix and mpscenario
                awards = Maps.getEarnedAwards(game, playerForMaths, et, mi.mapKey, elapsedTurns, points, game.difficulty, isUserFixMap);
                AccountDataHandler ad = new AccountDataHandler();
                gei = ad.onGameOver(et, mi.mapKey, /*userWinner*/true, elapsedTurns, points, awards.stars, awards.gems);
                // Marks the game after the first non-network win, so a later evaluation of the
                // same game goes through the skirmish rule above.
                game.pgSkirmish="Y";
                s=Lang.getString(R.string.game_game_over_you_won);
            }
            else{//network games
                stars = 1;
                s=Lang.getString(R.string.game_game_over_you_won);
            }
        }
        // Runs for wins and defeats alike; a null player is handled inside.
        gameOverXpCalc(game,playerForMaths);
        LayoutInflater li = activity.getLayoutInflater();
        View layout;
        if (isArtDialog){
            layout = li.inflate(R.layout.dialog_you_win_for_art_dialog,null);
        }
        else{
            layout = li.inflate(R.layout.dialog_you_win,null);
        }
        TextView textMessage = ((TextView)layout.findViewById(R.id.textMessage));
        TextView textExtraMessage = (TextView)layout.findViewById(R.id.textExternalMessage);
        if (!ZTSPacket.isStrEmpty(extraMessage)) {
            textExtraMessage.setText(extraMessage);
            textExtraMessage.setVisibility(View.VISIBLE);
        }
        ((TextView)layout.findViewById(R.id.textTurns)).setText(ZTSPacket.repStr(Lang.getString(R.string.game_game_over_turns),elapsedTurns));
        ((TextView)layout.findViewById(R.id.textScore)).setText(ZTSPacket.repStr(Lang.getString(R.string.game_game_over_score),ZTSPacket.strFormat("%,d",points)));
        if (externalTitleView==null) {
            textMessage.setText(s);
        }
        else{
            textMessage.setVisibility(View.GONE);
            externalTitleView.setText(s);
        }
        if (stars!=0) {
            VisualPack.setStarStates(null,layout, awards.stars);
        }
        else{
            VisualPack.hideStars(layout);
        }
        // A bet message replaces any extra message in the same view and is shown in red.
        betMessage=gameOverForObserverBet(game, gei);
        if (!ZTSPacket.isStrEmpty(betMessage)) {
            textExtraMessage.setText(betMessage);
            textExtraMessage.setTextColor(Color.RED);
        }
        if (Defines.isL()) Defines.logv("gameOverForPlayer","gems now:"+gei.gemsGivenNow+" earlier:"+gei.gemsWasGivenEarlier);
        // On defeats and network games gei keeps its defaults, unless a bet payout above set them.
        VisualPack.setGemStates(null,layout, gei.gemsGivenNow, gei.gemsWasGivenEarlier,false);
        ret.layout=layout;
        return ret;
    }

    public static void gameOverXpCalc(Game game,Player playerForMaths) {
        if (playerForMaths!=null && Xp.needsXpCollect(playerForMaths, game)) {
            AccountDataHandler ad = new AccountDataHandler();
            // XP is added at most once per globalGameID.
            if (!ad.getAccountData().getXp().isGameAlreadyCollected(game.globalGameID)) {
                // The final XP is rounded to a whole number, e.g. 1234.5 becomes 1235.
                long XPC=Math.round(playerForMaths.getXpPlayerMapData().getXpFinal());
                // Values of 4000 or more are logged and dropped. The game is then not registered
                // as collected, so a later call checks it again.
                if (XPC<4000) {//to make some control, max accepted value is 4000
                    playerForMaths.getXpPlayerMapData().xpAlreadyCollected = true;
                    Log.e("XP", "Adding XP on map finished:" + Math.round(XPC));
                    ad.getAccountData().getXp().addXp(Math.round(XPC));
                    ad.getAccountData().getXp().registerGameAsCollected(game);
                    ad.saveAccountData();
                }
                else{
                    Log.e("XP","Too big XPcalculated:"+XPC);
                }
            }
        }
    }

    public static void showXpLevelUpDialogIfNeeded(final Activity activity){
        AccountDataHandler ad = new AccountDataHandler();
        if (ad.getAccountData().getXp().levelUpNeedsNotify) {
            // The flag is cleared and saved before the dialog is built, so the notice appears only
            // once.
            ad.getAccountData().getXp().levelUpNeedsNotify = false;
            ad.saveAccountData();
            final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(activity);
            artDialog.txtTitle.setText(R.string.ZTS_Information);
            artDialog.txtMsg.setText(Lang.getString(R.string.account_xp_level_up_msg)+" "+ad.getAccountData().getXp().getLevelAndLevelXpPerTotalXP());
            artDialog.btCancel.setVisibility(View.GONE);
            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    artDialog.cancel();
                }
            });
            artDialog.show();
        }
    }

    public static String gameOverForObserverBet(Game game,AccountDataHandler.gemEarningInfo gei){
        String betMessage="";
        // Only finished bet games pay out.
        if (game.isBetGame() && game.status== Game.EGameStatus.GAME_OVER){
            AccountDataHandler ad=new AccountDataHandler();
            String PCname= AccountDataHandler.getLoggedPlayerGlobalID();
            int gemsToPlayer = game.getBetReward(PCname);
            // A reward of zero or less skips validation but is still passed to removePaidBet.
            if (gemsToPlayer>0) {
                String errTxt=game.isBetGameValidText(PCname);
                if (errTxt!=null){
                    // A failed validity check refunds only the stake, and the error is appended to
                    // the game's extraMessage.
                    gemsToPlayer=game.bet; //on error only the bet is given back
                    game.extraMessage+="BET_ERR:"+errTxt;
                    betMessage=errTxt;
                } else{
                    game.extraMessage+="BET_OK:";
                }
            }
            // gei is overwritten only when removePaidBet reports success, so the gem display shows
            // the bet payout as new gems.
            if (ad.getAccountData().removePaidBet(game.globalGameID,gemsToPlayer)){
                ad.saveAccountData();
                gei.gemsGivenNow=gemsToPlayer;
                gei.gemsWasGivenEarlier=0;
            }
        }
        return betMessage;
    }

    @Override
    public Game getGame() {
        return getMf().game;
    }

    @Override
    public void notifyNewTech(final int eu,final boolean isStealing,final Unit relatedTC) {
        // Stolen techs are always announced. Researched ones are announced only when the TC
        // belongs to the observing player.
        if (!isStealing&&relatedTC.getPlayer()!=getGame().turnHandler.getCurrentObservingPlayerStealthsSafe()){
            return; //only the observing player is notified about own new techs
        }
        getMf().handler.post(new Runnable(){
            @Override
            public void run(){
                String s=Lang.getString(R.string.game_u_have_new_tech)+  UnitSamples.getSample(eu).name();
                if (isStealing) s=Lang.getString(R.string.game_u_have_stolen_new_tech)+  UnitSamples.getSample(eu).name();
                final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(getMf());
                artDialog.txtTitle.setText(R.string.ZTS_Information);
                artDialog.txtMsg.setText(s);
                artDialog.btCancel.setVisibility(View.GONE);
                artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Only a researched tech centers the camera on its TC.
                        if (!isStealing) getMf().gameFormHud.cameraCenterOnUnit(relatedTC); //center on the tc that gained the tech
                        artDialog.cancel();
                    }
                });
                artDialog.show();
            }
        });

    }




}
