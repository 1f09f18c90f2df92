/*
 * Contract for trigger commands: recognise a message, check its value, and execute it against a
 * game.
 */
package com.tellevan.strategylibrary.map.triggers;

import com.tellevan.strategylibrary.Game;

interface ICommand {
    boolean isCommand(String txtOrCmd);

    boolean isValidValue(String txtOrCmd);

    String execute(TriggerManager.ConditionOrEffect ce, Game game, String txtOrCmd);
}
