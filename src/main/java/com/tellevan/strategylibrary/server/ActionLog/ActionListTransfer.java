/*
 * Packs an ActionList for sending by copying its turn number and turning each action into JSON
 * with the given Gson, then into a zipped string through ZTSPacket. The zipped strings keep the
 * order of the source list.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import com.google.gson.Gson;
import com.library.zts.ZTSPacket;

import java.util.ArrayList;

public class ActionListTransfer
{
    int turnNr;
    ArrayList<String> actionsZipped = new ArrayList<>();
    ArrayList<PlayerStatus> playerStatuses;

    public ActionListTransfer(Gson gson, ActionList actionList)
    {
        turnNr = actionList.turnNr;
        for(Action action : actionList.actions)
        {
            String actionString = gson.toJson(action);
            String actionZipped = ZTSPacket.Serializing.getStringZipped(actionString);
            actionsZipped.add(actionZipped);
        }
    }
}
