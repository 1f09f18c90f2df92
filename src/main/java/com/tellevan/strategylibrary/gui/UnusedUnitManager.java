/*
 * Steps the HUD previous/next unit buttons through the current player's units that still have
 * something worth doing this turn. The candidate list is queried lazily on first lookup and cached
 * along with a cursor index. invalidateList drops both, so the next lookup rebuilds them. Each
 * step re-checks the cached units, so a unit that has been used since the query is skipped. When
 * no candidate remains, both buttons are hidden.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;

public class UnusedUnitManager{
    Ui ui;
    ArrayList<Unit> list;
    /**
     * The value -1 means no unit has been chosen yet, so a NEXT step lands on index 0;
     * invalidateList and every rebuild reset the cursor to -1.
     */
    int lastUnusedIndex=0;
    public void buttonPressedPrev(){
    }
    public enum EPrevNext{
        PREV, NEXT
    }

    public UnusedUnitManager(Ui ui){
        this.ui= ui;
    }

    //returns true if it is (still) possible to press the next button.  will return false and
    //set buttons invisible if no units are available pressing next button.
    public boolean setButtonsVisibile(boolean visible){
        boolean ret = false;
        if(visible){
            invalidateList();
            if(buttonPressed(EPrevNext.NEXT, false))ret =true;
        }
        if(!visible){
            invalidateList();
        }
        // Both buttons always share one visibility.
        ui.hudButtonUnitPrev.setVisible(ret);
        ui.hudButtonUnitNext.setVisible(ret);
        return ret;
    }

    public void invalidateList(){
        lastUnusedIndex=-1;
        list=null;
    }

    /**
     * Returns true when a unit was found, highlighting it if asked; a concurrent change to the
     * unit collection counts as success.
     */
    public boolean buttonPressed(EPrevNext next, boolean highlightUnit){
        Unit unit=null;
        try{
            unit= getUnusedUnit(next);
        }catch(ConcurrentModificationException e){
            // if this exception ever gets thrown, the buttons should really still be visible...
            // so return true here
            return true;
        }

        if(unit!=null){
            if(highlightUnit) {
                ui.highLight.showHighlightForUnitCarrierSafe((Ui.UiUnit) unit.uiReference, true, 0);
            }
            return true;
        }

        // With no candidate left, the buttons are hidden and the cached list is dropped.
        setButtonsVisibile(false);
        return false;
    }

    private Unit getUnusedUnit(EPrevNext next){
        if(list==null) {
            list = queryUnusedList();
            lastUnusedIndex = -1;
        }
        Unit unit=null;
        if(list.size()>0) {
            int nextIndex = getNextIndex(lastUnusedIndex, next);
            while(!isUnitUnused(list.get(nextIndex)) && nextIndex!=lastUnusedIndex) { nextIndex = getNextIndex(nextIndex, next);}
            if(isUnitUnused(list.get(nextIndex))){
                lastUnusedIndex = nextIndex;
                unit = list.get(lastUnusedIndex);
            }
        }
        return unit;
    }

    /**
     * Fetches all of the turn-holding player's units from the world map and keeps those that pass
     * isUnitUnused.
     */
    private ArrayList<Unit> queryUnusedList(){
        Player player= ui.getGame().turnHandler.getCurrentPlayer();
        ArrayList<Unit> allUnits = ui.getGame().mWorldMap.getAllPlayerUnits(player, 0);
        ArrayList<Unit> unusedList = new ArrayList<Unit>();
        for(Unit unit:allUnits){
            if(isUnitUnused(unit))unusedList.add(unit);
        }
        return unusedList;
    }

    private boolean isUnitUnused(Unit unit){
        if(unit==null)return false;
        if(!unit.isAlive())return false;//does this actually ever happen where the unit is still in allPlayerUnits?
        if(!unit.isStance(Unit.EUnitStance.NORMAL))return false;
        if(unit.hasSpecUnitAction(Unit.ESpecUnitAction.NO_PLAYER_CONTROLLED)) return false;
        if(isWaypointedUnit(unit))return false;
        if(isCarriedByWaypointedCarrier(unit))return false;
        // For a lazy factory the seed is true, so the movement and action checks are skipped;
        // otherwise the seed is false and becomes true only if neither has been spent.
        boolean hasnt_yet_done_what_is_really_important =  isNoActionNorMovementUsed(unit, unit.isLazyFactory());

        // Each later check can only turn true into false, never back.
        hasnt_yet_done_what_is_really_important = isUnitCanReallyMove(unit, hasnt_yet_done_what_is_really_important);
        hasnt_yet_done_what_is_really_important = isUnitCanConstructMend(unit, hasnt_yet_done_what_is_really_important);
        if(!hasnt_yet_done_what_is_really_important)return false;

        return true;
    }

    private boolean isUnitCanConstructMend(Unit unit, boolean should_be_used_still) {
        if(should_be_used_still){
            //a unit that can mend an adjacent construction is not treated as unused
            boolean canconstruct=false;
            if ((unit.canMend()  && ((unit.map.getValidAdjacentMendableConstruction(unit)!= null))))canconstruct=true;

            if(canconstruct){
                should_be_used_still = false;
            }
        }
        return should_be_used_still;
    }

    private  boolean isUnitCanReallyMove(Unit unit, boolean should_be_used_still) {
        if(should_be_used_still){
            boolean blocked=false;
            if(unit.canMove()){
                // A movable unit counts as unused only if this reports at least one reachable
                // destination.
                boolean t = unit.canMoveSomeWhere(unit.map, null, true);
                if(!t) {
                    //a movable unit that has nowhere to go is not treated as unused
                    blocked=true;
                }
            }

            if(blocked){
                should_be_used_still = false;
            }
        }
        return should_be_used_still;
    }

    private boolean isCarriedByWaypointedCarrier(Unit unit) {
        if(unit.getCarrier(Unit.ECarrierType.WAYPOINTED_TRANSPORTER)!=null) return true;
        return false;
    }

    private boolean isWaypointedUnit(Unit unit) {
        // Factories with a waypoint are not excluded by this rule.
        if(!unit.isFactory && unit.wayPoint!=null)return true;
        return false;
    }

    /**
     * Only evaluated when the seed is false. It excludes factories that cannot attack, units under
     * construction and units with nothing left to do. Movement counts as spent when it is below
     * the range, for example range 4 with 2 remaining. A zero range or zero maxActionCount never
     * counts as spent.
     */
    private  boolean isNoActionNorMovementUsed(Unit unit, boolean should_be_used_still) {
        if(!should_be_used_still){
            if(
                    !(unit.isFactory && !unit.canAttack()) && !unit.isUnderConstruction && unit.hasRemainingToDoForUnusedUnits()){
                boolean movementUsed = unit.getMovementRange() > 0 && unit.getRemainingMovement() < unit.getMovementRange();
                boolean actionUsed = unit.maxActionCount > 0 && unit.getRemainingActionCount() < unit.maxActionCount;
                if(!movementUsed && !actionUsed){
                    should_be_used_still = true;
                }
            }
        }
        return should_be_used_still;
    }


    /**
     * The parameter shadows the field. The index wraps around the list ends. Example with size 3:
     * NEXT from 2 gives 0, NEXT from -1 gives 0, and PREV from 0 or -1 gives 2.
     */
    private int getNextIndex(int lastUnusedIndex, EPrevNext next) {
        int nextFTW=lastUnusedIndex;
        if(next==EPrevNext.NEXT){
            nextFTW++;
            if(list.size()-1<nextFTW) nextFTW=0;
        }
        if(next==EPrevNext.PREV){
            nextFTW--;
            if(0>nextFTW) nextFTW=list.size()-1;
        }
        return nextFTW;
    }



}
