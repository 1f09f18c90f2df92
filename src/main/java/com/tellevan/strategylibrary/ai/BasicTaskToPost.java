/*
 * Describes one concrete unit action (move, attack, heal, mend, build or spellcast) aimed at a
 * tile, ready to be posted for execution. The constructor that takes a unit and a path trims that
 * path in two passes. The first pass keeps tiles up to a blocking unit, a stealth unit that forces
 * a stop, or a random cutoff for silly-movement AIs. The second pass drops trailing tiles the unit
 * can't really stand on. Both passes keep row and column at the last kept tile and work out
 * movement to give back. The executor is held as a transient reference and as an ID, so
 * reassignUnitExecutorByID can restore the reference when serialization skipped it.
 */
package com.tellevan.strategylibrary.ai;

import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficulty;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;

import java.util.ArrayList;

public class BasicTaskToPost {

        /**
         * Type codes 1 to 11; getTaskTypeName maps each one to its name for logging.
         */
        public static final int BASIC_TASK_MOVE = 1;
        public static final int BASIC_TASK_ATTACK = 2;
        public static final int BASIC_TASK_HEAL = 3;
        public static final int BASIC_TASK_MEND = 4;
        public static final int BASIC_TASK_BUILD_TOWER= 5;
        public static final int BASIC_TASK_SPELLCAST = 6;
        public static final int BASIC_TASK_BUILD_FACTORY = 7;
        public static final int BASIC_TASK_BUILD_WALL = 8;
        public static final int BASIC_TASK_BUILD_BRIDGE = 9;
        public static final int BASIC_TASK_BUILD_CASTLE = 10;
        public static final int BASIC_TASK_BUILD_TECH_CENTER = 11;

        /**
         * Fixed by the caller in most constructors; the path-trimming constructor rewrites row and
         * column to the last tile kept.
         */
        int taskType;
        int row;
        int column;
        boolean isManualAction;

        /**
         * Stays 0 when the first constructor gets a null executor.
         */
        public int unitExecutorID;
        transient Unit unitExecutor;
        WorldMap.TileLocation[] hLightPath;
        /**
         * Movement the unit keeps after walking the trimmed path; it is set only by the
         * constructor that trims paths.
         */
        public transient int movementToGiveBack;

        public Integer unitToBuild; // may be a custom id or a def type id
        public Integer effectDefID;
        public Boolean wasActionSuccessful;

        /**
         * Only a positive id counts as set.
         */
        public boolean hasEffectDefIDSet() {return effectDefID != null && effectDefID > 0;}

        public BasicTaskToPost(int taskType, Unit unitExecutor, int row, int col) {
            isManualAction = false;
            this.taskType = taskType;
            this.unitExecutor = unitExecutor;
            this.row = row;
            this.column = col;
            if(unitExecutor != null)
                this.unitExecutorID = unitExecutor.getId();
        }

    public int getTaskType() {
        return taskType;
    }

    public static String logMe(BasicTaskToPost t) {
            if(t == null)
                return "No Task(null)";
            return t.getTaskTypeName() + " exec:" +Unit.logMeSafe(t.unitExecutor) +" loc:"+t.getRow()+"/"+t.getColumn();
    }

    public String getTaskTypeName() {

        if (getTaskType() == BASIC_TASK_MOVE)
            return  "BASIC_TASK_MOVE";
        if (getTaskType() == BASIC_TASK_ATTACK)
            return "BASIC_TASK_ATTACK";
        if (getTaskType() == BASIC_TASK_HEAL)
            return "BASIC_TASK_HEAL";
        else if (getTaskType() == BASIC_TASK_MEND)
            return "BASIC_TASK_MEND";
        else if (getTaskType() == BASIC_TASK_BUILD_TOWER)
            return "BASIC_TASK_BUILD_TOWER";
        else if (getTaskType() == BASIC_TASK_SPELLCAST)
            return "BASIC_TASK_SPELLCAST";
        else if (getTaskType() == BASIC_TASK_BUILD_FACTORY)
            return "BASIC_TASK_BUILD_FACTORY";
        else if (getTaskType() == BASIC_TASK_BUILD_WALL)
            return "BASIC_TASK_BUILD_WALL";
        else if (getTaskType() == BASIC_TASK_BUILD_BRIDGE)
            return "BASIC_TASK_BUILD_BRIDGE";
            else if (getTaskType() == BASIC_TASK_BUILD_CASTLE)
                return "BASIC_TASK_BUILD_CASTLE";
        else if (getTaskType() == BASIC_TASK_BUILD_TECH_CENTER)
            return "BASIC_TASK_BUILD_TECH_CENTER";

        else
            return "non-translated task:"+getTaskType();
    }

    public Unit getUnitExecutor() {
        return unitExecutor;
    }

    /**
     * On a failed lookup the old reference is left as it is and false is returned.
     */
    public boolean reassignUnitExecutorByID(WorldMap map) {
        Unit tryfindexid = map.getUnitByID(unitExecutorID, null);
        if(tryfindexid != null) {
            this.unitExecutor = tryfindexid;
            return true;
        }
        return false;
    }

    public int getRow() {
        return row;
    }

    public int getColumn() {
        return column;
    }


    public WorldMap.TileLocation[] gethLightPath() {
        return hLightPath;
    }

    public boolean isManualAction() {
        return isManualAction;
    }



    public void setIsManualAction(boolean manualAction) {
        isManualAction = manualAction;
    }

    /**
     * Takes only the id, so unitExecutor stays null until reassigned, and the path is stored
     * untrimmed.
     */
    public BasicTaskToPost(int taskType, int unitExecId, int endRow, int endCol, WorldMap.TileLocation[] hLightPath, boolean isManualAction) {
        this.taskType = taskType;
        this.row = endRow;
        this.column = endCol;
        this.unitExecutorID = unitExecId;
        this.isManualAction = isManualAction;
        this.hLightPath = hLightPath;
    }

    public BasicTaskToPost(int taskType, Unit unitExec, int endRow, int endCol, boolean isManualAction) {
        this(taskType, unitExec, endRow, endCol);
        this.isManualAction = isManualAction;
    }

    /**
     * Row and column start at the unit's own tile, so a path that is trimmed to nothing targets
     * the unit where it stands. For example, in a 5-tile path whose third tile holds a blocker, 2
     * tiles are kept and the movement given back is remaining - 2.
     */
    public BasicTaskToPost(int taskType, Unit unitExec, int endRow, int endCol, WorldMap.TileLocation[] hLightPath, boolean isManualAction) {
        this(taskType, unitExec, endRow, endCol, isManualAction);
        this.hLightPath = hLightPath;
        if(this.hLightPath != null && unitExec != null) {
            this.row = unitExec.getSafeRow();
            this.column = unitExec.getSafeCol();
            ArrayList<WorldMap.TileLocation> finalPath = new ArrayList<>();
            pathChopTillBlockingUnits(unitExec, hLightPath, finalPath);
            int originalPathLength = hLightPath.length;


            pathTrimNonSteppableTiles(unitExec, isManualAction, finalPath);

            int postPathTrimLength = finalPath.size();
            this.movementToGiveBack = 0;
            if(postPathTrimLength < originalPathLength) // the path got cut somewhere
                calcMovementToGiveBack(unitExec, finalPath.size());

            if(finalPath.size() > 0) {
                this.hLightPath = new WorldMap.TileLocation[finalPath.size()];
                this.hLightPath = finalPath.toArray(this.hLightPath);
            } else
                this.hLightPath = null;

            // Here hLightPath is the parameter, not the field, so units that can move more than
            // once give back remaining movement minus the untrimmed path length.
            if(this.movementToGiveBack == 0 && unitExec.hasSpecUnitAction(Unit.ESpecUnitAction.CAN_MOVE_MULTI))
                calcMovementToGiveBack(unitExec,hLightPath.length);
        }
    }

    /**
     * The result is floored at zero; 6 remaining minus 4 walked gives 2.
     */
    private void calcMovementToGiveBack(Unit pi, int wAmount) {
        this.movementToGiveBack = pi.getRemainingMovement() - wAmount;
        if(this.movementToGiveBack < 0)
            this.movementToGiveBack = 0;
    }

    /**
     * Walks backward and stops at the first good tile. A stealth, non-steppable unit also ends a
     * tile unless it is an allied carrier.
     */
    public void pathTrimNonSteppableTiles(Unit pi, boolean pIsManualAction, ArrayList<WorldMap.TileLocation> finalPath) {
        // trims the end of the path until a tile can really be stepped on
        for(int iX = finalPath.size() -1; iX >= 0; iX--) {
            WorldMap.TileLocation tC = finalPath.get(iX);
            Unit myt = pi.map.getTileUnits()[tC.row][tC.column];
            boolean unitFast = (myt != null && myt.isStealthUnit() && !myt.isSteppable());
            if(unitFast && myt != null && myt.canCarry() && myt.getPlayer().isAlly(pi.getPlayer()))
                unitFast = false;
            if(!pi.canStepOnTileReally(pi.map, tC.row, tC.column, pIsManualAction, false)
                    || unitFast) {
                // Moves the end to the tile before the one being removed; once the list empties,
                // the unit's own tile is used instead.
                if(finalPath.size() > 1) {
                    this.row = finalPath.get(iX - 1).row;
                    this.column = finalPath.get(iX - 1).column;
                }
                finalPath.remove(iX);
                if(finalPath.size() == 0) {
                    this.row = pi.getSafeRow();
                    this.column =  pi.getSafeCol();
                }
            } else
                break;
        }
    }

    /**
     * lastIsForced records whether the final tile holds a unit that blocks movement, and it is
     * passed as the second argument to every isUnitBlocksMovement check.
     */
    public void pathChopTillBlockingUnits(Unit pi, WorldMap.TileLocation[] path,
                                          ArrayList<WorldMap.TileLocation> finalPath) {
        boolean imAi = pi.getPlayer().isAiControlled();
        boolean randomAi = imAi && AiDifficultyManager.hasAbility(pi.getPlayer().controller, AiDifficulty.EAblility.AI_SILLY_MOVEMENT);
        boolean lastIsForced = true;
        if (path.length > 0) {
            Unit lastUnit = pi.map.getTileUnits()[path[path.length-1].row][path[path.length-1].column];
            lastIsForced = (lastUnit != null && pi.isUnitBlocksMovement(lastUnit, lastIsForced));
        }
        int xt = 0;
        for (WorldMap.TileLocation tC : path) {
            Unit myt = pi.map.getTileUnits()[tC.row][tC.column];
            // The silly-movement cutoff only fires on an empty tile past half the path; with 6
            // tiles it can stop at the fifth.
            if (pi.isUnitBlocksMovement(myt, lastIsForced)
                    || (randomAi && xt > path.length/2 && myt == null)) // silly ai stops somewhere after half of the path
                break;
            this.row = tC.row;
            this.column = tC.column;
            finalPath.add(tC);
            // The stealth tile is kept and the walk stops there.
            if(isUnitStealthToStepOn(pi, myt))
                break;
            xt++;
        }
    }

    /**
     * True only for a non-allied unit that forces a step-on and can't be passed through.
     */
    public boolean isUnitStealthToStepOn(Unit pi, Unit myt) {
        return myt != null && !myt.getPlayer().isAlly(pi.getPlayer())
                && myt.hasSpecUnitAction(Unit.ESpecUnitAction.STEALTH_FORCES_STEP_ON) && !myt.canThisGoTruMe(pi);
    }

}
