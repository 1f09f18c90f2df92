/*
 * Keeps a per-turn log of the local player's actions inside the Game, uploads it to a server as
 * zipped JSON, and, when the map is in read-only emulation mode, downloads other players' actions
 * and replays them one at a time. Static addAction methods append Actions with increasing seq
 * numbers to the ActionList for the current turnGlobalCounter. serverPostTheseActions sends the
 * oldest non-empty list, and its HTTP callback removes the uploaded actions, matched by seq. A
 * background loop in threadBody, started through startThread, repeats upload, download or replay,
 * game resend and turn checks, then sleeps for getSleepMillis. The synchronized instance methods
 * lock on this object, while the synchronized static log methods lock on the class.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.LocalSaveManager;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.ServiceNetRefreshGames;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Iterator;

public class ActionListManager {

    public static boolean IS_ACTION_SAVE_ON_AND_HACK_GAME_DL = true; 

    /**
     * Sleep durations in milliseconds that getSleepMillis picks between for each pass of
     * threadBody.
     */
    public static int C_THREAD_SLEEP_MILLIS=4000;
    public static int C_THREAD_SLEEP_MILLIS_FAST=2000;
    public static int C_THREAD_SLEEP_MILLIS_IF_MANY_ACTIONS_TO_EMULATE=300;
    /**
     * Seconds since the last received data after which an empty download re-shows the status
     * dialog, provided enableAutoDialogPopup is set.
     */
    public static int C_RE_POPUP_DIALOG=12;
    public static int C_TURN_TO_OFFLINE_AFTER=30;
    /**
     * Seconds without received data, while nothing is left to upload, after which
     * checkForTooLongWaiting stops the loop and asks the player whether to keep waiting.
     */
    private static final int C_TOO_LONG_WAIT = 60;

    /**
     * Downloaded actions waiting to be replayed: initEmulationList replaces the whole list and
     * popNextActionToEmulate takes from its front, both under this object's monitor.
     */
    ActionList listToEmulate;

    boolean threadIsRunning=false; //Please query only via isThreadRunning
    /**
     * Turn and seq last sent to the server; serverGetActions copies them from the game just before
     * each request.
     */
    private int lastDownloadedTurn=0;
    private int lastDownloadedSeq=0;
    /**
     * WAIT_OTHERS turns on download, replay, turn-switch and long-wait checks in threadBody;
     * MY_TURN skips them.
     */
    public EStates state=EStates.MY_TURN;
    /**
     * Time in epoch milliseconds when non-empty data last arrived; 0 means not yet known, and
     * getDeltaSecs then reports 0 seconds.
     */
    long lastDataReceived=0;

    /**
     * Three-valued flag: null and false both read as not requested through getThreadStopRequested,
     * stopThread sets true, and threadBody resets it to null when the loop exits.
     */
    public Boolean threadStopRequested=null;
    /**
     * Checked by the download callback before re-showing the status dialog; setState sets it back
     * to true on every call.
     */
    boolean enableAutoDialogPopup=true;
    public StatusDialogManager statusDialogManager=new StatusDialogManager();
    GameForm gameForm;

    /**
     * Needs a GameForm that already holds a game, since almost every method goes through
     * gameForm.game; otherwise a RuntimeException is thrown.
     */
    public ActionListManager(GameForm gameForm) {
        if (gameForm.game == null) {
            throw new RuntimeException("Wrong place to call ActionListManager constructor - you have no game yet");
        }

        this.gameForm = gameForm;
    }

    public enum EStates {
        WAIT_OTHERS, MY_TURN
    }

    /**
     * The comparison uses the old state before it is overwritten, so only a switch from MY_TURN to
     * WAIT_OTHERS tries to show the player dialog; setting the same state again does not.
     */
    public void setState(EStates state) {
        Log.e("ActionListManager", "state to:" + this.state.name() + "->" + state.name());
        if (this.state == EStates.MY_TURN && state==EStates.WAIT_OTHERS) {
            statusDialogManager.playerDialogTryToShow(this);
        }

        this.state = state;
        this.enableAutoDialogPopup = true;
    }

    public synchronized void stopThread() {
        Log.e("ActionListManager", "thread stop requested at:");
        this.threadStopRequested=true;
    }

    /**
     * Folds the null case into false so callers can test the result directly.
     */
    public synchronized Boolean getThreadStopRequested() {
        if (this.threadStopRequested==null) return false;
        return this.threadStopRequested;
    }

    public synchronized boolean isThreadRunning() {
        return this.threadIsRunning;
    }

    /**
     * Linear scan of the game's lists that returns the first one with a matching turnNr, or null
     * when none matches.
     */
    public static ActionList getActionListByTurn(Game g, int turnNr)
    {
        //Check if exists list by turn
        for (ActionList actionList: g.actionListsArr)
        {
            if (actionList.turnNr == turnNr)
            {
                return actionList;
            }
        }
        return null;
    }

    /**
     * Example: with 3 actions queued the result is 300 ms; with none queued and data received 5 s
     * ago it is 2000 ms; after 15 s it is 4000 ms. When lastDataReceived is 0, getDeltaSecs is 0,
     * so the fast 2000 ms value is used.
     */
    public int getSleepMillis() {
        if (this.listToEmulate!=null && this.listToEmulate.actions!=null && this.listToEmulate.actions.size()>0) {
            return C_THREAD_SLEEP_MILLIS_IF_MANY_ACTIONS_TO_EMULATE;
        }
        if (getDeltaSecs() < 10) {
            return C_THREAD_SLEEP_MILLIS_FAST;
        }
        return C_THREAD_SLEEP_MILLIS;
    }

    public static void addAction(Game g, Action.EActionTypes actionType)
    {
        // Passes no task, so it is meant for non-task action types.
        addAction(g, actionType, null);
    }

    /**
     * The unit ID is set on the returned Action after it is logged; nothing is set when logging is
     * skipped and null comes back.
     */
    public static void addAction(Game g, Action.EActionTypes actionType, int unitID)
    {
        Action action = addAction(g, actionType, null);
        if (action!=null) {
            action.unitID = unitID;
        }
    }

    public static void addAction(Game g, BasicTaskToPost bt)
    {
        addAction(g, Action.EActionTypes.BASIC_TASK, bt);
    }

    /**
     * The tile's row becomes y and its column x; the task is built with the parent unit and the
     * unit to build, then logged as a BASIC_TASK through addAction.
     */
    public static void addActionBuildStructureOrSummon(Integer unitToBuild, WorldMap.TileLocation buildAtThisLocation, Unit unitOptionParentUnit, Game g) {
        int y = buildAtThisLocation.row;
        int x = buildAtThisLocation.column;

        BasicTaskToPost basicTaskToPost = new BasicTaskToPost(7, unitOptionParentUnit, y, x, null, true);
        basicTaskToPost.unitToBuild = unitToBuild;

        ActionListManager.addAction(g, basicTaskToPost);
    }

    /**
     * Returns null without logging when action saving is off, the game is not networked, or the
     * map is in read-only emulation mode. Otherwise it finds or creates the list for
     * g.turnGlobalCounter, keeps actionListLatestLoggedTurn at the highest turn that got a list,
     * and stamps the action with g.getTurnActionNextSeq(). Being static synchronized, it locks on
     * the class, not on any manager instance.
     */
    public synchronized static Action addAction(Game g, Action.EActionTypes actionType, BasicTaskToPost bt)
    {
        Action action=null;
        if (!Defines.IS_ACTION_SAVE_ON) return null;

        if (!g.isNetworkGame) return null;

        if (g.mWorldMap.mapUiConnector.isReadonlyModeEmulateOtherMultiPlayer()) {
            Log.e("ActionListManager", "not adding action as it is readonlymode already:" + actionType);
            return null;
        }

        int turnToCheckFor = g.turnGlobalCounter;
        ActionList actionList = getActionListByTurn(g, turnToCheckFor);

        if (actionList==null) {
            actionList = new ActionList(turnToCheckFor);
            g.actionListsArr.add(actionList);

            // Example: logged turn 4, now turn 5 gets a new list, so the marker moves to 5; an
            // older turn never moves it back.
            if (g.actionListLatestLoggedTurn==null || turnToCheckFor > g.actionListLatestLoggedTurn) {
                g.actionListLatestLoggedTurn=turnToCheckFor;
            }
        }

        if (actionType==Action.EActionTypes.BASIC_TASK) {
            action = addActionSubBt(bt);
        }
        else {
            action = new Action(actionType);
        }
        action.seq=g.getTurnActionNextSeq();
        actionList.actions.add(action);

        Log.e("ActionListManager", "added action:"+actionType+" turn:"+turnToCheckFor+" seq:"+action.seq);
        return action;
    }

    /**
     * Copies the task's type, executor ID, row, column, path, manual flag, effect, unit to build
     * and success flag into a new BasicTaskToPost, so later changes to the caller's task object do
     * not alter the logged one.
     */
    public static Action addActionSubBt(BasicTaskToPost bt) {
        BasicTaskToPost bt2 = new BasicTaskToPost(bt.getTaskType(), bt.unitExecutorID, bt.getRow(), bt.getColumn(), bt.gethLightPath(), bt.isManualAction());
        bt2.effectDefID = bt.effectDefID;
        bt2.unitToBuild = bt.unitToBuild;
        bt2.wasActionSuccessful = bt.wasActionSuccessful;
        Action action = new Action(bt2);
        return action;
    }

    /**
     * Collects the actions of the first non-empty list in actionListsArr order into a new
     * ActionList carrying that list's turnNr. Example: lists for turn 3 (empty), turn 4 (2
     * actions) and turn 5 (1 action) give turn 4 with 2 actions. With nothing to upload the result
     * has turnNr -1 and an empty action list, never null.
     */
    public synchronized static ActionList getNotUploadedItems(Game g, boolean midAir)
    {
        ActionList nas = new ActionList(-1);
        nas.actions=new ArrayList();
        for (ActionList al: g.actionListsArr) {
            if (al.actions.size()<=0) continue;

            //You have the first turn that knows smth to upload - use it
            nas.turnNr=al.turnNr;
            boolean found =false;
            // The same Action objects are added, not copies; setItemsUploaded later matches them
            // back to the original list by seq.
            for (Action a: al.actions) {
                nas.actions.add(a);
                found=true;
            }
            if (found) {
                break;
            }

        }
        if (nas.actions.size()>0) {
            Log.e("ActionListManager","getNotUploadedItems:"+nas.actions.size());
        }
        return nas;
    }
    /**
     * Runs from the upload callback: each uploaded action is found in the turn's original list by
     * seq, marked isUploaded and removed. Actions logged for that turn after the snapshot was
     * taken keep their different seq and stay queued.
     */
    private synchronized static void setItemsUploaded(Game g, ActionList nas)
    {
        if (nas!=null && nas.actions.size() > 0) {
            //return a reference to original, this is not impacted by the delete items call
            ActionList al = getActionListByTurn(g, nas.turnNr);
            if (al != null) {
                for (Action a : nas.actions) {
                    Action a2 = null;
                    for (Action o : al.actions) {
                        if (a.seq != o.seq) continue;
                        a2 = o;
                        a2.isUploaded = true;
                        break;
                    }
                    al.actions.remove(a2);
                }
                if (al.actions.size() == 0) {
                    delListIfEmpty(g, al);
                }
            }
        }
        
        //Iterate over a copy as delListIfEmpty removes from the original list
        ArrayList<ActionList> copy1 = new ArrayList<>();
        copy1.addAll(g.actionListsArr);
        // Removes every list that is now empty, not only the one just uploaded.
        for (ActionList al2: copy1) {
            delListIfEmpty(g, al2);
        }
    }

    /**
     * Uploads only the oldest turn that has pending actions; later turns go out on later passes of
     * threadBody. A started request resets lastDataReceived to 0, so the wait counter starts over.
     */
    public synchronized void serverPostPendingActions() {
        if (!Defines.IS_ACTION_SAVE_ON) return;

        if (!gameForm.game.isNetworkGame) return;

        ActionList al = getNotUploadedItems(gameForm.game, true);

        boolean isOK = serverPostTheseActions(gameForm.game, al);
        if (isOK) {
            this.lastDataReceived=0;
        }
    }

    /**
     * Returns true as soon as the HTTP request is handed to the thread pool, not when the server
     * has accepted it; actions are only removed later in the callback. An empty list, a failed
     * zip, or an executor error returns false without removing anything.
     */
    public static boolean serverPostTheseActions(Game g, ActionList al) {
        String gameId = g.globalGameID;
        if (al.actions.size()>0) {
            Gson gson = new Gson();
            ActionListTransfer alTo = new ActionListTransfer(gson, al);
            String joson = gson.toJson(alTo);
            joson = ZTSPacket.Serializing.getStringZipped(joson);

            if (joson==null)
                return false;

            String userName = AccountDataHandler.getLoggedPlayerGlobalID();
            String gid2="";
            try {
                // If the game ID cannot be URL-encoded, a fixed marker string is sent in its place
                // so the request is still made.
                gid2 = URLEncoder.encode(gameId, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                gid2="FAILedgameidencode";
            }
            // The zipped JSON is sent as a file attachment; project, URL-encoded game ID and
            // logged player ID go in the query string.
            ZTSHttp.httpPostFileAttachment fpost = new ZTSHttp.httpPostFileAttachment(joson.getBytes(), Defines.URL_ACTION_LOG_POST+"?project="+Defines.APP_PREFIX + "&gameid="+gid2 + "&us=" + userName , new ZTSHttp.OnHttpFinishedListener() {
                @Override
                public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                    // A null result or a technical error is only logged; the actions stay in the
                    // game's lists and are sent again on a later pass.
                    if (pack==null) {
                        Log.e("ActionListManager","URL_ACTION_LOG_POST http finish technical error: result is null");
                    }

                    else if (pack.hasTechnicalError())
                        Log.e("ActionListManager","URL_ACTION_LOG_POST http finish technical error"+ pack.resultInternal+" extra:"+pack.resultData);
                    else {
                        Log.e("ActionListManager","URL_ACTION_LOG_POST http finish ok");
                        if (g!=null) {
                            ActionListManager.setItemsUploaded(g, al);
                        }

                    }
                }
            });

            try {
                fpost.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
            } catch (Exception e) {
                Log.e("ActionListManager", "Postpending failed:" + Log.getStackTraceString(e));
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Only acts in read-only emulation mode, after more than 60 seconds without data and with
     * nothing pending to upload. It stops the loop first, and the stop request makes threadBody
     * exit without finishing the activity; the dialog then either restarts waiting or closes the
     * game screen.
     */
    public void checkForTooLongWaiting() {
        if (gameForm.isReadonlyModeEmulateOtherMultiPlayer()) {

            if (getDeltaSecs() > C_TOO_LONG_WAIT && ! hasAnythingToUpload(gameForm.game, false)) {

                this.stopThread();

                gameForm.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
                        dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                        dialog.txtMsg.setText(R.string.player_emulation_ask_too_long_quit);
                        dialog.btNeutral.setText(R.string.player_emulation_ask_too_long_quit_wait);
                        dialog.btNeutral.setVisibility(View.VISIBLE);
                        dialog.btCancel.setVisibility(View.GONE);

                        dialog.setCancelable(false);

                        dialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                threadStopRequested=null; //because it was requested

                                lastDataReceived=System.currentTimeMillis(); //to prevent popup immediately

                                // Restarts the loop after the stop flag was cleared; if the old
                                // loop has not yet exited, startThread only logs that it is still
                                // running.
                                startThread(gameForm);
                                dialog.cancel();
                            }
                        });
                        dialog.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // The quit button finishes the activity, ending the emulated game
                                // view.
                                gameForm.finish();

                                dialog.cancel();
                            }
                        });
                        dialog.show();
                    }
                });

            }
        }
    }

    /**
     * True when any turn list still holds an action, since getNotUploadedItems returns the first
     * non-empty list.
     */
    public static boolean hasAnythingToUpload(Game game, boolean isAfterTurnOrYetDuringOne) {
        ActionList al = getNotUploadedItems(game, isAfterTurnOrYetDuringOne);

        if (al.actions.size() == 0) return false;
        return true;
    }

    /**
     * Runs in read-only emulation mode only when nothing is pending upload and nothing is queued
     * for replay, and the logged player is taking part. If the locally saved game list does not
     * yet show the logged player's turn, it requests a fresh download and waits. Otherwise it
     * stops the loop, clears all units, reloads the game synchronously, clears the stop flag and
     * restarts the loop.
     */
    public void yourTurnDownloadAndInitGame()
    {
        if (gameForm.isReadonlyModeEmulateOtherMultiPlayer()) {
            boolean hadPending=hasAnythingToUpload(gameForm.game, false);
            if (!hadPending && !hasListToEmulate()) {
                if (gameForm.game.turnHandler.isLoggedPlayerPlaying()) {
                    String gameId = gameForm.game.globalGameID;
                    if (!LocalSaveManager.getLs().getGameListData(gameId).isLoggedPlayerTurn()) {
                        putMsg(R.string.player_emulation_your_turn_init, false);
                        //Just download and wait.
                        ServiceNetRefreshGames.downloadOneGame(gameId, null);
                    }
                    else {
                        putMsg(R.string.player_emulation_your_turn_init2, false);

                        //Stop thread, get a brand new game
                        this.stopThread();

                        lastDataReceived=0;
                        gameForm.game.mWorldMap.deleteAllUnits();
                        gameForm.ui.showAiIsNotPlaying();

                        gameForm.gameIDToLoad = gameId;

                        gameForm.loadGameContents(true); //Sync

                        // Clearing the flag again means the loop that called this method does not
                        // exit on its next check; because that loop is still marked running,
                        // startThread below only logs and the same loop carries on with the
                        // reloaded game.
                        threadStopRequested=null;

                        this.startThread(gameForm);
                        this.statusDialogManager.playerDialogHide(this);
                        putMsg(R.string.player_emulation_your_turn, true);
                    }
                }
            }
        }
    }

    /**
     * Looks up this game's entry in the local game list and, while it is still marked as needing
     * to be sent, asks LocalSaveManager to send it again on every pass of the loop.
     */
    public void threadSendGameIfNotYetSent() {
        LocalSaveManager ls = LocalSaveManager.getLs(this.gameForm);
        if (ls.getGameList().gameListDataMap.get(gameForm.game.globalGameID).needSendToServer) {
            //Try to resend
            Log.e("ActionListManager", "resending game as first attempt was not successful");
            ls.netSendGameToServerIfNeeded(this.gameForm, gameForm.game.globalGameID, new LocalSaveManager.OnNetSendGameToServerAttemptListener() {
                @Override
                public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt result) {
                    //Result is ignored on purpose
                }
            }, false, true);
        }

    }

    /**
     * False when nothing was downloaded yet or every downloaded action has already been popped.
     */
    public synchronized boolean hasListToEmulate() {
        return this.listToEmulate!=null && this.listToEmulate.actions.size()!=0;
    }

    /**
     * A non-null activity means the thread-pool task is started from its UI thread; with null it
     * is started on the calling thread. Nothing is started when action saving is off, the game is
     * not networked, or a loop is already marked running.
     */
    public void startThread(Activity actToFinishOnError) {
        boolean isGUI=(actToFinishOnError!=null);

        if (!Defines.IS_ACTION_SAVE_ON) return;

        if (!gameForm.game.isNetworkGame) return;

        if (!isThreadRunning()) {
            if (isGUI) {
                actToFinishOnError.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        startThreadInner();

                    }
                });
            }
            else {
                startThreadInner();
            }
        }
        else {
            Log.e("ActionListManager","startThread, not starting since already running");
        }

    }

    /**
     * Starts a new task every time it is called, with no running check of its own; startThread is
     * the guarded entry point.
     */
    public void startThreadInner() {
        ThreadSendAndReceiveActions tt = new ThreadSendAndReceiveActions(this);
            tt.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new Void[] {});

    }

    /**
     * Only removes a list that has no actions left.
     */
    public static void delListIfEmpty(Game g, ActionList al) {
        if (al.actions.size()==0) {
            g.actionListsArr.remove(al);
        }
    }

    /**
     * Works only in read-only emulation mode. It snapshots the game's current turn and action seq,
     * asks the server for actions after that position, and in the callback either queues the
     * received actions for replay or updates the waiting message. Player statuses sent with the
     * response update the info dialog in both cases.
     */
    public void serverGetActions() {
        Log.e("ALMmany", "serverGetActions");
        if (gameForm.isReadonlyModeEmulateOtherMultiPlayer()) {
            this.lastDownloadedTurn = gameForm.game.turnGlobalCounter;
            this.lastDownloadedSeq = gameForm.game.getTurnActionSeq();
            // Final copies are what the callback compares with; the fields can be overwritten by a
            // later request before this response arrives.
            final int requestedTurn = this.lastDownloadedTurn;
            final int requestedSeq = this.lastDownloadedSeq;
            Log.e("ALMmany", "serverGetActions urn:" + lastDownloadedTurn + " seq:" + lastDownloadedSeq);
            String userName = AccountDataHandler.getLoggedPlayerGlobalID();
            String gid2 = "";
            try {
                gid2 = URLEncoder.encode(gameForm.game.globalGameID, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                gid2 = "FAILedgameidencode";
            }
            String url = Defines.URL_ACTION_LOG_GET + "?project=" + Defines.APP_PREFIX + "&gameid=" + gid2 + "&us=" + userName + "&turn=" + this.lastDownloadedTurn + "&seq=" + this.lastDownloadedSeq;

            ZTSHttp.httpGet fpost3 = new ZTSHttp.httpGet(url, new ZTSHttp.OnHttpFinishedListener() {
                @Override
                public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
                    if (pack.hasTechnicalError())
                        Log.e("ActionListManager","URL_ACTION_LOG_GET http finish technical error"+ pack.resultInternal+ pack.resultInternal+" extra:"+pack.resultData);
                    else {
                        // Only an OK result is parsed; other results are ignored, and any parsing
                        // error is caught and logged below.
                        if (ZTSPacket.cmpString(pack.result, "OK")) {
                            Log.e("ActionListManager","list received");
                            try {
                                Gson gson = new Gson();
                                String jsonUnzipped = ZTSPacket.Serializing.getStringUnzipped(pack.resultData);
                                ActionListTransfer al = gson.fromJson(jsonUnzipped, ActionListTransfer.class);

                                if (al.actionsZipped.size()>0) {
                                    // Non-empty data resets the waiting timer, so getDeltaSecs
                                    // starts from 0 again.
                                    lastDataReceived=System.currentTimeMillis();
                                    putMsg(R.string.player_emulation_received, false);
                                    Log.e("ActionListManager","list has value loading to emulation");
                                    // A response for a position that replay has already moved past is dropped.
                                    synchronized (ActionListManager.this) {
                                        // Example: the request asked for turn 5, seq 12; if replay
                                        // has moved the game to seq 13 by the time the reply
                                        // arrives, the reply is dropped and the next pass asks
                                        // again from 13.
                                        if (gameForm.game.turnGlobalCounter == requestedTurn && gameForm.game.getTurnActionSeq() == requestedSeq) {
                                            initEmulationList(gson, al);
                                        }
                                    }
                                } else {
                                    String msg = Lang.getString(R.string.player_emulation_looking);
                                    // Starts the timer on the first empty reply so the seconds
                                    // shown and the re-popup threshold have a base.
                                    if (lastDataReceived==0) { //to be able to calculate
                                        lastDataReceived=System.currentTimeMillis();
                                    }
                                    // The looking message is filled with the whole seconds waited
                                    // so far.
                                    putMsg(Tools.stringFormat(msg, String.valueOf(getDeltaSecs())), false);

                                    if (enableAutoDialogPopup && getDeltaSecs()>C_RE_POPUP_DIALOG) {
                                        statusDialogManager.playerDialogTryToShow(ActionListManager.this);
                                    }
                                }
                                if (al.playerStatuses!=null && al.playerStatuses.size()>0) {
                                    Log.e("ActionListManager","infobox");
                                    statusDialogManager.playerInfoDialogUpdate(al.playerStatuses, ActionListManager.this);

                                }


                            } catch (Exception e) {
                                Log.e("ActionListManager","serverGetActions Error loading message:" + Log.getStackTraceString(e));
                            }
                        }
                    }

                }
            });

            fpost3.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[]{""});
        }
    }

    /**
     * Truncates by integer division: 12,900 ms since the last data gives 12 seconds. Returns 0
     * while no timestamp is set.
     */
    public long getDeltaSecs() {
        if (this.lastDataReceived==0) {
            return 0;
        }
        long cur= System.currentTimeMillis();
        long delta=cur - this.lastDataReceived;
        long secs = delta/1000;
        return secs;
    }

    public void putMsg(int id, final boolean isFrontMessage) {
        putMsg(Lang.getString(id), isFrontMessage);
    }

    /**
     * Always switches to the UI thread; false shows the text as the emulation status line, true as
     * a front message.
     */
    public void putMsg(final String txt, final boolean isFrontMessage) {
        gameForm.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isFrontMessage) {
                    gameForm.spotTextManager.showTextForPlayerEmulationStatus(txt);
                } else {
                    gameForm.spotTextManager.showTextForPlayerEmulationFrontMessage(txt);
                }
            }
        });
    }

    /**
     * Each entry of the transfer is separately zipped JSON for one Action, so it is unzipped and
     * parsed one by one; any earlier queue is replaced, not extended.
     */
    public synchronized void initEmulationList(Gson gson, ActionListTransfer al) {
        listToEmulate = new ActionList(al.turnNr);
        for (String s : al.actionsZipped) {
            String jsonUnzipped= ZTSPacket.Serializing.getStringUnzipped(s);
            Action action = gson.fromJson(jsonUnzipped, Action.class);

            listToEmulate.actions.add(action);
        }
    }

    /**
     * Expects a non-empty queue: on an empty list get(0) throws IndexOutOfBoundsException, so
     * callers check hasListToEmulate first, as threadBody does.
     */
    public synchronized Action popNextActionToEmulate() {
        Action a = listToEmulate.actions.get(0);
        listToEmulate.actions.remove(0);
        return a;
    }

    /**
     * Replays a single downloaded action per call on the loop thread, holding this object's
     * monitor, so a download callback that wants to replace the queue waits until the step,
     * including any camera pause, has finished.
     */
    public synchronized void emulateDownloadedActions() {
        Log.e("ALMmany", "emulate download");
        if (gameForm.isReadonlyModeEmulateOtherMultiPlayer())
        {
            Action action = popNextActionToEmulate();
            if (action!=null) {
                if (action.isTypeBasicTask()) {

					Log.e("ActionListManager","emulaing task");
                    // The task's executor is looked up again by ID on the local map; if that fails
                    // the task is skipped but its seq still advances the position below.
                    boolean isOK = action.task.reassignUnitExecutorByID(gameForm.game.mWorldMap);
                    if (isOK) {
                        statusDialogManager.playerDialogHide(this);
                        // The count in brackets is how many actions remain after this one, e.g.
                        // "(3)".
                        String txt = Lang.getString(R.string.player_emulation_received) + "(" + listToEmulate.actions.size() + ")";
                        putMsg(txt, false);

                        centerCameraIfPossible(new WorldMap.TileLocation(action.task.getRow(), action.task.getColumn()));

                        // Replayed tasks are marked as not manual so the recorded target is used
                        // without redoing the path.
                        action.task.setIsManualAction(false); //Not manual action as there's no reason to redo the path
						 if (action.task.getTaskType()==BasicTaskToPost.BASIC_TASK_MOVE) {
							Unit unitExecutor = action.task.getUnitExecutor();
							 WorldMap.TileLocation location = new WorldMap.TileLocation(action.task.getRow(),action.task.getColumn());

							// A move is only shown when its executor exists, has a UI reference
							// and can really step on the target tile; stealth units are not moved
							// visibly.
							if (unitExecutor!=null && unitExecutor.uiReference!=null && unitExecutor.canStepOnTileReally(unitExecutor.map, location.row, location.column, true, false) ) {
								if (!unitExecutor.isStealthUnit()) {
									gameForm.ui.postBasicTask(action.task, false, false);
								}
							}

						} else {
							gameForm.ui.postBasicTask(action.task, false, false);
						}
                    }
                }
                // The unit is found by the logged ID; if it no longer exists on the local map the
                // action has no effect.
                if (action.isTypeDeleteUnit()) {
                    Unit unit = gameForm.game.mWorldMap.getUnitByID(action.unitID, null);
                    if (unit!=null) {
                        statusDialogManager.playerDialogHide(this);
                        centerCameraIfPossible(unit.getSafeLocation());
                        gameForm.game.mWorldMap.deleteUnit(unit, null);
                    }
                }


                // Start and end of turn are replayed through the turn handler's core methods with
                // the same arguments the local turn flow would get.
                if (action.isTypeStartTurn()) {
                    gameForm.game.turnHandler.startCurrentPlayerTurnCore(false, false);
                }
                if (action.isTypeEndTurn()) {
                    gameForm.game.turnHandler.playerSaidNextTurnCore();
                }

                // A game-over action shows a dialog that cannot be cancelled; its only button
                // finishes the activity.
                if (action.isTypeGameOver()) {
                    gameForm.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
                            dialog.txtTitle.setText(R.string.ZTS_Confirmation);
                            dialog.txtMsg.setText(R.string.player_emulation_dlg_game_over);

                            dialog.setCancelable(false);

                            dialog.btCancel.setVisibility(View.GONE);
                                    dialog.btOK.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            gameForm.finish();
                                            dialog.cancel();
                                        }
                                    });
                            dialog.show();
                        }
                    });
                }

                //Advance the sequence position unless the turn ended
                if (!action.isTypeEndTurn() && gameForm.game.getTurnActionSeq() < action.seq) {
                    // The position only moves forward: current seq 7 and action seq 9 give 9,
                    // while action seq 5 leaves 7, so the next download asks from the furthest
                    // replayed action.
                    gameForm.game.setTurnActionSeq(action.seq);
                }
            }
        }

    }

    /**
     * Moves the camera only to tiles the observing player can see; a hidden tile gets a front
     * message instead, so the replay does not show where the hidden action took place.
     */
    public void centerCameraIfPossible(WorldMap.TileLocation location) {
        if (gameForm.game.turnHandler.currentObservingPlayer.isTileVisibleToPlayer(location.row, location.column)) {
            centerCamera(location.row, location.column);
        }
        else
        {
            putMsg(R.string.player_emulation_hidden_movement, true);
        }
    }

    /**
     * Blocks the calling thread for 500 ms only when the HUD reports a far camera move;
     * emulateDownloadedActions calls it from the loop thread, not the UI thread.
     */
    public void centerCamera(int row, int column) {
        boolean isCenteringHappenened = gameForm.gameFormHud.cameraCenterOnTileWasFar(row, column);

        //Give the player a moment to see where the camera moved
        if (isCenteringHappenened) {
            try {
                Thread.sleep(500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Main loop of the background task. Each pass checks for a stop request or lost internet in
     * emulation mode, posts pending actions, then in WAIT_OTHERS either replays one queued action
     * or requests new ones, resends the game if needed, checks for a turn switch and a long wait,
     * and sleeps. A stop request leaves the activity open; losing the connection finishes it.
     */
    void threadBody() {
        threadIsRunning =true;
        boolean mustFinishActivity = true;
        while (true) {
            if (this.getThreadStopRequested())  {
                mustFinishActivity = false;
                break;
            }
            if (this.gameForm.isReadonlyModeEmulateOtherMultiPlayer() && !ZTSPacket.isInternetConnected(false)) {
                break;
            }


            // Posted to the UI thread instead of run inline; the HTTP work itself runs on the
            // thread pool and its callback removes the uploaded actions later.
            gameForm.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    serverPostPendingActions();
                }
            });


            if (state==EStates.WAIT_OTHERS) {
                if (hasListToEmulate()) {
                    // Replay runs on this thread one action per pass, and while actions remain
                    // queued getSleepMillis shortens the pause to 300 ms.
                    emulateDownloadedActions();
                } else {
                    gameForm.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            serverGetActions();
                        }
                    });
                }
            }
            this.threadSendGameIfNotYetSent();

            if (state==EStates.WAIT_OTHERS) {
                // These checks can stop the loop or reload the game, so they run after the
                // download step of the same pass.
                yourTurnDownloadAndInitGame();

                checkForTooLongWaiting();
            }

            try {
                // The pause is recomputed on every pass, so it changes as soon as a queue arrives
                // or data goes stale.
                Thread.sleep(this.getSleepMillis());
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        // Marks the loop as stopped and clears the stop flag so startThread can launch a fresh
        // loop later.
        threadIsRunning =false;
        this.threadStopRequested=null;
            if (mustFinishActivity) {
                gameForm.finish();
            }

    }

}
