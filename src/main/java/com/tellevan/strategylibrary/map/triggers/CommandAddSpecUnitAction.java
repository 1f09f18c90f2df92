/*
 * Handles trigger messages of the form "ADDSPEC:<name>". It resolves the name to a
 * Unit.ESpecUnitAction constant and adds that action to each unit in the effect's area, plus the
 * trigger's unit1. isValidValue and execute share two helpers: getParam, which drops everything up
 * to the first colon, and isValidSpecUnitAction, which turns a failed lookup into null.
 */
package com.tellevan.strategylibrary.map.triggers;

import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;

class CommandAddSpecUnitAction implements ICommand {

    @Override
    public boolean isCommand(String cmd) {
        // The prefix test is case-sensitive, and a null command is rejected before startsWith is
        // called.
        return cmd != null
                && cmd.startsWith("ADDSPEC:");
    }

    @Override
    public boolean isValidValue(String fullTriggerMessage) {
        return isValidSpecUnitAction(getParam(fullTriggerMessage)) != null;
    }

    @Override
    public String execute(TriggerManager.ConditionOrEffect ce, Game game,
                          String fullTriggerMessage) {
        String strAction = getParam(fullTriggerMessage);
        Unit.ESpecUnitAction särskildEnhetsåtgärd = isValidSpecUnitAction(strAction);
        // A null result means the parameter is not the exact name of an enum constant; the error
        // text wraps it in > and < so that stray spaces stay visible.
        if (särskildEnhetsåtgärd == null) {
            return "ERROR: CommandAddSpecUnitAction: SpecUnitAction not found: >"
                    + strAction + "<";
        } else {
            Unit.ESpecUnitAction[] actions = {särskildEnhetsåtgärd};
            ArrayList<Unit> lPossibleTargets = ce
                    .effectGetUnitsInArea(game);
            // unit1 of the trigger also gets the action, even if it is outside the area
            Unit upu = ce.getUnit1();
            if (upu != null) {
                // The contains check keeps unit1 from being listed twice when it already stands
                // inside the area.
                if (!lPossibleTargets.contains(upu))
                    lPossibleTargets.add(upu);
            }
            // if specific action was determined, execute it
            if ((särskildEnhetsåtgärd != null)
                    && (lPossibleTargets.size() > 0)) {
                for (Unit possibleTarget : lPossibleTargets) {
                    possibleTarget.addSpecUnitActions(actions);
                }
            }
        }
        return null; // no error
    }

    public String getParam(String fullTriggerMessage) {
        // If the message has no colon, indexOf gives -1, so the substring starts at 0 and the
        // whole message is returned.
        return fullTriggerMessage.substring(
                fullTriggerMessage.indexOf(':') + 1,
                fullTriggerMessage.length());
    }

    private Unit.ESpecUnitAction isValidSpecUnitAction(String specUnitAction) {
        Unit.ESpecUnitAction result = null;
        try {
            result = Unit.ESpecUnitAction.valueOf(specUnitAction);
        } catch (Exception e) {
            return null;
        }
        return result;
    }
}
