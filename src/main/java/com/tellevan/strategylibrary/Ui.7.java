package com.tellevan.strategylibrary;
import com.tellevan.strategylibrary.ai.AiProduction;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightPath;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;
import com.tellevan.strategylibrary.unit.EffectManager;
import java.util.ArrayList;
import org.andengine.engine.Engine;
import org.andengine.entity.sprite.AnimatedSprite;

/**
 * Bridges the map and the turn handler to the HUD, and holds the state of the running AI phase:
 * the current task list and how often it has been regenerated.
 */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    /**
     * Units from the latest generateTasks call. Each task is cleared before it is posted, so a
     * later pass over the same array skips work already handed out.
     */
    Unit[] unitList;

    boolean isShowingAIProgress = false;
    IMapUiConnector.EShowAiIsPlayingOptions isShowingAIProgressOption = IMapUiConnector.EShowAiIsPlayingOptions.NORMAL;

    public HudButton hudHourGlass;
    public HudButton hudButtonFFW;
    public HudButton hudButtonFFWWWWWW;
    public HudButton hudButtonNextTurn;

    private GameForm mf;
    /**
     * Counts regenerations after the list ran dry. It is reset in startAiTaskExecutions, and the
     * phase ends once it reaches AI_RETRY_COUNT. If that were 3, the list is generated 4 times in
     * all.
     */
    int restartedCountAfterFinish = 0;
    public HighLight highLight;
    public HighLightPath highLightPath;
    public AccountDataHandler adh;
    public ProgressBarManager progressBarManager;

    @Override
    public void showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions mode) {
        if (getMf() == null) {
            return;
        }
        if (getMf().getEngine() == null) {
            return;
        }

        // HUD state is changed under the engine lock so the update thread never draws a
        // half-switched HUD.
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();

        lock.lock();
        try {
            isShowingAIProgress = true;
            isShowingAIProgressOption = mode;
            // Ignores player input while the AI plays.
            getMf().setReadonlyModeTemporary(true);
            hudButtonNextTurn.setVisible(false);
            // The fast-forward buttons appear only when animations are shown.
            if (isUserNeedsAnimations()) {
                if (!isUserNeedsNoAnimationsButNeedsVisibility()) {
                    hudButtonFFW.setVisible(true);
                }
                hudButtonFFWWWWWW.setVisible(true);
            }
            PreparedTextures.PreparedTextureHolder h = hudHourGlass.bd.loadedTextureHolder;
            // The hourglass is tinted with the current player's colour. The texture is loaded on
            // first use.
            hudHourGlass.overTexture.setTextureRegion(h.getTextureAndLoadIfNecessary(getMf().getTextureManager(), getMf().game.turnHandler.currentPlayer.getColor()));
            hudHourGlass.setVisible(true);
            hudHourGlass.overTexture.animate(200L);

        } finally {
            lock.unlock();
        }

    }

    @Override
    public void showAiIsNotPlaying() {
        // Unlike showAiIsPlaying, this expects getMf() and its engine to be present.
        Engine.EngineLock lock = getMf().getEngineCustom().getEngineLock();

        try {
            lock.lock();

            isShowingAIProgress = false;
            hudButtonNextTurn.setVisible(true);
            hudButtonFFW.setVisible(false);
            hudButtonFFWWWWWW.setVisible(false);
            hudHourGlass.setVisible(false);
            progressBarManager.release();
            getMf().setReadonlyModeTemporary(false);
        } finally {
            lock.unlock();
        }
    }

    @Override
    public boolean isLastAIRun() {
        // True only during the final allowed pass, when the counter equals AI_RETRY_COUNT.
        return restartedCountAfterFinish == Defines.AI_RETRY_COUNT;
    }

    /**
     * Entry point of an AI phase: reset the counter, show the AI HUD, generate tasks, then consume
     * them without regenerating.
     */
    public void startAiTaskExecutions() {
        if (Defines.isL()) {
            Defines.logv(
                    "AIR", "STARTING AI!");
        }
        restartedCountAfterFinish = 0;
        showAiIsPlaying(IMapUiConnector.EShowAiIsPlayingOptions.NORMAL);
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game,
                getMf().game.mWorldMap);
        if (Defines.isL()) {
            Defines.logv(
                    "AIR", "First gen is done");
        }
        nextAiTaskExecution(false);
    }

    public void finishAITaskExecutions() {
        if (Defines.isL()) {
            Defines.loge("postBasicTask", ("finishAITaskExecutions"));
        }
        // The turn is passed on only if the current player is still AI or neutral, so a human's
        // turn is never ended from here.
        showAiIsNotPlaying();
        if (getMf().game.turnHandler.currentPlayer.isAiControlled()
                || getMf().game.turnHandler.currentPlayer.isNeutral()) {
            if (Defines.isL()) {
                Defines.logv(
                        "AIR",
                        "ENDING AI NEW or OLD WAY: next turn");
            }
            getMf().game.turnHandler.playerSaidNextTurn(getMf(), false, false);
        }
    }

    /**
     * Runs every task of one generation at once, with no animation step and no sounds. It calls
     * postBasicTaskEffectiveExecutions directly, so no task pauses the loop.
     */
    public void nextAITaskUltraHidden() {
        if (Defines.isL()) {
            Defines.logv("AIR", "unit tasks gather");
        }
        unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game,
                getMf().game.mWorldMap);
        if (unitList != null) {

            if (Defines.isL()) {
                Defines.logv("AIR", "unit tasks got:" + unitList.length);
            }

            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null) {

                    BasicTaskToPost bt = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(),
                            unitList[i]);

                    // Cleared before posting so the task cannot be picked up twice.
                    unitList[i].clearAiTask();

                    if (bt != null) {
                        WorldMap.TileLocation tl = this.getGame().mWorldMap.getTileLocation(bt.getRow(), bt.getColumn());

                        // attack tasks (type 2) aim at a point based on the attacker's accuracy
                        if (bt.getTaskType() == 2) {
                            Unit attacked = getMf().game.mWorldMap.getTileUnits()[bt.getRow()][bt.getColumn()];

                            if (attacked != null) {
                                // An attack may land off the target tile. The point depends on the
                                // executor's accuracy.
                                tl = attacked.getCenterOfAttackBasedOnAccuracy(bt.getUnitExecutor(), tl);
                            }
                        }

                        // Assumes every executor has a UiUnit as its uiReference.
                        this.postBasicTaskEffectiveExecutions((UiUnit) bt.getUnitExecutor().uiReference, tl.row,
                                tl.column, bt, false);

                    }
                }
            }

            if (Defines.isL()) {
                Defines.logv("AIR", "unit tasks ready");
            }

        }
    }

    /**
     * Same loop as nextAiTaskExecution, but with no progress bar, no animation shortcut and no
     * engine check. It ends through finishAITaskExecutions.
     */
    public synchronized void nextAiTaskExecution_SPEEDUP_FUCKED(boolean isRestart) {
        if (Defines.isL()) {
            Defines.logv(
                    "AIR",
                    "BAD VERSION RESTARTING AI? next ai task exec");
        }
        if (isRestart) {
            if (Defines.isL()) {
                Defines.logv(
                        "AIR", "RESTARTING AI!");
            }
            unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game,
                    getMf().game.mWorldMap);
        }
        if (Defines.isL()) {
            Defines.logv(
                    "AIR", "BAD VERSION RESTARTING : unitlist start");
        }
        if (unitList != null) {

            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null) {

                    BasicTaskToPost bt = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(),
                            unitList[i]);

                    unitList[i].clearAiTask();

                    if (bt != null) {

                        // True means a task is now playing out. The remaining tasks keep their
                        // aiTask and are resumed by a later non-restart call.
                        if (postBasicTask(bt, true, false, false)) {
                            return;
                        }
                    }
                }
            }
        }
        if (Defines.isL()) {
            Defines.logv("AIR",
                    "BAD VERSION RESTARTING : unitlist end");
        }
        if (getMf() == null) {
            return;
        }
        if (Defines.isL()) {
            Defines.logv(
                    "AIR", "BAD VERSION RESTARTING AI AT END OF CYCLE!");
        }
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            restartedCountAfterFinish++;
            nextAiTaskExecution(true);
        } else {
            finishAITaskExecutions();
        }
    }

    /**
     * Synchronized because unitList and the retry counter are shared by every call that resumes
     * the loop.
     */
    public synchronized void nextAiTaskExecution(boolean isRestart) {

        // Without animations, a restart is handed to startAiTaskExecutions2 instead of
        // regenerating here.
        if (!isUserNeedsAnimations()) {
            if (isRestart) {
                startAiTaskExecutions2(false);
                return;
            }
        }

        if (Defines.isL()) {
            Defines.logv("AIR", "RESTARTING AI? next ai task exec, recalculate need?:" + isRestart);
        }

        if (isRestart) {
            if (Defines.isL()) {
                Defines.logv("AIR", "RESTARTING AI! recalculating...");
            }

            unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game,
                    getMf().game.mWorldMap);
        }
        if (unitList != null) {

            if (Defines.isL()) {
                Defines.logv("AIR", "RESTARTING : unitlist start, size:" + unitList.length);
            }

            for (int i = 0; i < unitList.length; i++) {
                if (unitList[i].getAiTask() != null) {

                    progressBarCheck(i);

                    BasicTaskToPost bt = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(),
                            unitList[i]);

                    unitList[i].clearAiTask();

                    if (bt != null) {

                        // Stops here while a task plays out. Units after index i still hold their
                        // tasks for the next call.
                        if (postBasicTask(bt, true, false, false)) {
                            return;
                        }
                    }
                }
            }
        }
        if (Defines.isL()) {
            Defines.logv("AIR", "RESTARTING : unitlist end");
        }
        if (getMf() == null) {
            return;
        }
        // No engine means no game to continue, so the phase is dropped silently.
        if (getMf().getEngine() == null) {
            return;
        }
        // The list ran dry: regenerate, because posted actions may have opened new tasks, until
        // the retry limit is reached.
        if (restartedCountAfterFinish < Defines.AI_RETRY_COUNT) {
            if (Defines.isL()) {
                Defines.logv("AIR",
                        "RESTARTING AI AT END OF CYCLE! restartedCountAfterFinish:" + restartedCountAfterFinish);
            }
            restartedCountAfterFinish++;
            nextAiTaskExecution(true);
        } else {
            if (Defines.isL()) {
                Defines.logv("AIR",
                        "RESTARTING AI AT END OF CYCLE? NOOOO more! restartedCountAfterFinish:"
                                + restartedCountAfterFinish);
            }
            // Same ending as finishAITaskExecutions.
            showAiIsNotPlaying();
            if (getMf().game.turnHandler.currentPlayer.isAiControlled()
                    || getMf().game.turnHandler.currentPlayer.isNeutral()) {
                getMf().game.turnHandler.playerSaidNextTurn(getMf(), false, false);
            }
        }
    }

    @Override
    public void showSelfExplodeAnimationOnUnit(Unit u) {
        // The sound and explosion are skipped entirely when animations are off.
        if (isUserNeedsAnimations()) {

            UiUnit theUiUnit = (UiUnit) u.uiReference;

            if (theUiUnit != null) {
                PreparedSprites.PreparedSpriteHolder bd = theUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.EXPLOSION);
                if (bd != null) {

                    if (bd.getSoundPack() != null) {
                        Sounds.playSoundFromList(getMf(), bd.getSoundPack(), true);
                    }

                    final AnimatedSprite animSpot = bd.getSprite(mf);

                    animSpot.setPosition(toSceneTileCenter(u.getSafeCol()) - animSpot.getWidth() / 2,
                            toSceneTileCenter(u.getSafeRow()) - animSpot.getWidth() / 2);
                    animSpot.setVisible(true);
                    // 50 ms per frame. The sprite is hidden when it finishes so it can be reused.
                    bd.animate(mf, 50, 0, new AnimatedSprite.IAnimationListener() {

                        @Override
                        public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
                        }

                        @Override
                        public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount,
                                int pInitialLoopCount) {
                        }

                        @Override
                        public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex,
                                int pNewFrameIndex) {
                        }

                        @Override
                        public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {

                            animSpot.setVisible(false);
                        }
                    });
                }
            }
        }
    }

    /**
     * Applies one task to the map and records it. Returns false when the target is off the map, a
     * move fails, or the task ends the executor's chain. Only an off-map target skips recording.
     */
    public boolean postBasicTaskEffectiveExecutions(UiUnit unitThatDoes, int newRow, int newColumn, BasicTaskToPost bt,
                                                    boolean playSounds) {

        boolean returnBoolean = true;
        boolean isAutoNextTurn = false;
        int canSayManualEffect = 0;

        WorldMap wm = getMf().game.mWorldMap;

        if (!wm.isTileInMap(newRow, newColumn)) {
            return false;
        }

        // Occupancy and terrain come from the task's own tile. The centre uses newRow/newColumn,
        // which may differ after an accuracy shift.
        boolean isNewTileOccupied = wm.getTileUnits()[bt.getRow()][bt.getColumn()] != null;

        Unit newTileUnit = isNewTileOccupied ? wm.getTileUnits()[bt.getRow()][bt.getColumn()] : null;
        WorldMap.Tile newTileTerrain = wm.getTileTerrain()[bt.getRow()][bt.getColumn()];
        WorldMap.TileLocation newTileCenter = wm.getTileLocation(newRow, newColumn);

        // task types 5 and 7 to 11 are build orders
        boolean isBuilding = bt.getTaskType() == 5 || bt.getTaskType() == 7
                || bt.getTaskType() == 8 || bt.getTaskType() == 9
                || bt.getTaskType() == 10 || bt.getTaskType() == 11;

        // On an empty tile only moves, casts and builds do anything. Other types skip the switch
        // yet are still recorded and return true.
        if (isNewTileOccupied || bt.getTaskType() == 1 || bt.getTaskType() == 6
                || isBuilding) {

            UiUnit uiOpponent = null;

            // Moves and builds never get an opponent, even on an occupied tile.
            if (bt.getTaskType() != 1 && !isBuilding && isNewTileOccupied) {
                uiOpponent = (UiUnit) newTileUnit.uiReference;
            }

            switch (bt.getTaskType()) {
                case 1: {
                    if (moveUnit(unitThatDoes, newRow, newColumn, bt.movementToGiveBack)) {
                        if (playSounds) {
                            Sounds.playGlobalSound(getMf(), UiUnit.ESoundEvents.GLOBAL_TC_OCCUPY);
                        }
                    } else {
                        returnBoolean = false;
                    }

                    // Checked whether or not the move succeeded.
                    isAutoNextTurn = isAutoNextTurnPossible(unitThatDoes, bt);
                }
                break;

                case 2: {
                    if (uiOpponent != null) {

                        // the damage sound belongs to the carried unit that takes the hit
                        UiUnit soundTarget = uiOpponent.unit.isCarriedDamagable(null)
                                && uiOpponent.unit.isCarryingCurrently()
                                ? (UiUnit) uiOpponent.unit.getFirstCarriedUnitToDamage().uiReference : uiOpponent;

                        if (playSounds) {
                            Sounds.playSoundFor(getMf(), soundTarget, UiUnit.ESoundEvents.UNIT_DAMAGE);
                        }

                        attackUnit(unitThatDoes, uiOpponent, newRow, newColumn);

                        // Stays true only if the tile held an occupiable unit that carries
                        // nothing, as captured before the attack.
                        if (newTileUnit == null || !newTileUnit.isOccupiable() || newTileUnit.isCarryingCurrently()) {
                            returnBoolean = false;
                        }
                    } else {
                        returnBoolean = false;
                    }
                }
                break;
                case 3: {
                    returnBoolean = false;
                    // Type 3, like type 4, reaches the switch only on an occupied tile, so
                    // uiOpponent is set.
                    HealUnit(unitThatDoes, uiOpponent);
                }
                break;
                case 4: {
                    returnBoolean = false;
                    MendUnit(unitThatDoes, uiOpponent);
                }
                break;
                case 6: {

                    // May set bt.effectDefID, so the lookup must come after it.
                    postBasicTaskEffectiveExecutionsSelectWeapon(unitThatDoes, bt, uiOpponent);

                    Const.EffectDef selectedDef = EffectManager.getEffectDefSafe(bt.effectDefID);

                    if (bt.effectDefID != null && selectedDef != null) {

                        // Self-targeting effects are cast on the executor, whatever the tile
                        // holds.
                        if (selectedDef.effectTargets == Const.EeffectTargets.HIMSELF) {
                            uiOpponent = unitThatDoes;
                        }

                        // Environmental effects fire the ON_ABILITY_USE trigger, then act around
                        // the tile centre rather than on a unit.
                        if (selectedDef.isEnvironmental()) {

                            EffectManager.runEffectAffectsOnTrigger(unitThatDoes.unit,
                                    Const.EEffectTriggers.ON_ABILITY_USE, 0);
                            EffectManager.runEffectAffectEnvironmental(newTileCenter, selectedDef, unitThatDoes.unit);

                        } else if (uiOpponent != null) {
                            bt.wasActionSuccessful = uiOpponent.unit
                                    .getActionTarget(Unit.EActionTarget.CAST, selectedDef, unitThatDoes.unit)
                                    .actionSpellCast(unitThatDoes.unit, bt.wasActionSuccessful);
                        } else {
                            bt.wasActionSuccessful = false;
                        }

                        // Passed to the highlight so a manual repeat can offer this effect again.
                        canSayManualEffect = selectedDef.effectDefID;

                        if (unitThatDoes.unit != null && unitThatDoes.unit.isAlive()) {
                            // drop the weapon effect of slot -3 once the unit no longer has that ability
                            Const.EffectDef weaponEffectDef = EffectManager.getWeaponEffect(unitThatDoes.unit, -3);

                            if (weaponEffectDef != null && !EffectManager.isUnitHaveThisAbility(unitThatDoes.unit,
                                    weaponEffectDef.effectDefID)) {
                                EffectManager.clearWeaponEffect(unitThatDoes.unit, -3);
                                canSayManualEffect = 0;
                            }
                        }

                    } else {// uses normal casting

                        if (uiOpponent != null) {
                            bt.wasActionSuccessful = uiOpponent.unit.actionSpellCast(unitThatDoes.unit,
                                    bt.wasActionSuccessful);
                        }
                    }

                    returnBoolean = false;

                }
                break;
                case 5: {
                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build tower");
                    }
                    // Tower type is always recomputed from the terrain. A value of -1 means
                    // nothing fits and nothing is built.
                    bt.unitToBuild = AiProduction.getTowerType(unitThatDoes.unit.getPlayer(), newTileTerrain,
                            unitThatDoes.unit);
                    aiDebugBuild(unitThatDoes, newRow, newColumn, bt);

                    if (bt.unitToBuild != -1) {
                        buildStructure(bt.unitToBuild, unitThatDoes.unit, newRow, newColumn);
                    }

                    returnBoolean = false;
                }
                break;
                case 7:
                case 8:
                case 10:
                case 11:

                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build factory");
                    }

                    // A preset unitToBuild is kept. Only a missing one is chosen from the task
                    // type and terrain.
                    if (bt.unitToBuild == null) {
                        bt.unitToBuild = AiProduction.getUnitTypeForBasicTask(unitThatDoes.unit, bt.getTaskType(),
                                newTileTerrain);
                    }
                    aiDebugBuild(unitThatDoes, newRow, newColumn, bt);

                    if (bt.unitToBuild != -1) {
                        buildStructure(bt.unitToBuild, unitThatDoes.unit, newRow, newColumn);
                    }

                    returnBoolean = false;
                    break;
                case 9: {
                    if (Defines.isL()) {
                        Defines.logv("postEffectiveExecutions", "build BRIDGE");
                    }

                    // Bridge type is always recomputed, like the tower.
                    bt.unitToBuild = AiProduction.getUnitTypeForBasicTask(unitThatDoes.unit, bt.getTaskType(),
                            newTileTerrain);
                    aiDebugBuild(unitThatDoes, newRow, newColumn, bt);

                    if (bt.unitToBuild != -1) {
                        buildStructure(bt.unitToBuild, unitThatDoes.unit, newRow, newColumn);
                    }

                    returnBoolean = false;
                }
                break;
                default:
                    returnBoolean = false;
                    break;
            }

            // For a manual action whose executor is alive with actions left, highlight again so
            // the player can continue with that unit.
            if (bt.isManualAction() && bt.getUnitExecutor() != null && bt.getUnitExecutor().isAlive()
                    && bt.getUnitExecutor().hasRemainingToDo()) {
                highLight.showHighlightForUnitCarrierSafe(unitThatDoes, false, canSayManualEffect);
            }

        }

        getMf().actionListManager.addAction(getGame(), bt);

        if (isAutoNextTurn) {
            AutoNextTurnExecute();
        }

        return returnBoolean;
    }

    /**
     * Clears the selection UI, shows every pending achievement message, then ends the turn on a
     * new thread so this call returns first.
     */
    private void AutoNextTurnExecute() {
        highLight.hideHighlight();
        highLightPath.hidePath();
        showMessageFadingFrontal("Waiting next turn...");
        this.mf.gameFormHud.unusedUnitManager.setButtonsVisibile(false);
        hudButtonNextTurn.enablePress = true;
        EventHandler.eventPlayerPressesNextTurn(this.mf.adh, this.mf.game);
        // show every pending achievement message
        while (NotifMessageHandler.showNextMessage(this.mf, this.mf.adh, true,
                NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED)) {
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                Ui.this.mf.game.turnHandler.playerSaidNextTurn(Ui.this.mf, true, false);
            }
        }).start();
    }

    /**
     * Auto next turn needs a game with isNoWinOnEnemyDeath, a manual action, and a live executor.
     */
    private boolean isAutoNextTurnPossible(UiUnit unitThatDoes, BasicTaskToPost bt) {
        if (!getGame().isNoWinOnEnemyDeath || !bt.isManualAction() || unitThatDoes == null
                || unitThatDoes.unit == null || !unitThatDoes.unit.isAlive()) {
            return false;
        }

        // decided once per game: only enabled if the player owns a unit with an inventory
        if (getGame().isAutoNextTurnEnabledGame == null) {
            getGame().isAutoNextTurnEnabledGame = false;
            for (Unit ownUnit : getGame().mWorldMap.getAllPlayerUnits(unitThatDoes.unit.getPlayer(), 1)) {
                if (ownUnit.hasInventory()) {
                    getGame().isAutoNextTurnEnabledGame = true;
                    break;
                }
            }
        }

        boolean haveNotMovedOwnUnit = false;
        boolean isEnemyDangerous = false;
        if (getGame().isAutoNextTurnEnabledGame) {
            Player player = unitThatDoes.unit.getPlayer();
            ArrayList<Unit> ownUnits = getGame().mWorldMap.getAllPlayerUnits(player, 1);
            // Any own unit that has not moved blocks auto next turn, and then enemies are not
            // checked.
            haveNotMovedOwnUnit = getIfHaveNotMovedOwnUnit(ownUnits, false);
            if (!haveNotMovedOwnUnit) {
                for (Player otherPlayer : getGame().players) {
                    // Only players that are neither the owner nor its allies count as enemies.
                    if (otherPlayer != unitThatDoes.unit.getPlayer()
                            && !otherPlayer.isAlly(unitThatDoes.unit.getPlayer())) {
                        for (Unit enemyUnit : getGame().mWorldMap.getAllPlayerUnits(otherPlayer, 1)) {
                            if (isDangorousUnit(unitThatDoes, enemyUnit, ownUnits)) {
                                isEnemyDangerous = true;
                                break;
                            }
                        }
                        if (isEnemyDangerous) {
                            break;
                        }
                    }
                }
            }
        }

        // Auto next turn happens only when it is enabled for the game, every own unit has moved,
        // and no enemy unit counts as dangerous.
        return getGame().isAutoNextTurnEnabledGame && !isEnemyDangerous && !haveNotMovedOwnUnit;
    }

}
