/*
 * Sorts existing units into starting-TC locations and other-TC locations. Which spawner specs
 * count as starting TCs depends on how many non-neutral players there are. Both lists are rebuilt
 * on each run and are null before it.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;
import com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters.UnitList;

import java.util.ArrayList;
import java.util.List;

public class ExistingGenerationData implements TcPlacerStep {

    private final UnitList unitList;
    private final List<API.PlayerData> nonNeutralPlayers;

    public ExistingGenerationData(UnitList unitList, List<API.PlayerData> nonNeutralPlayers){
        this.unitList = unitList;
        this.nonNeutralPlayers = nonNeutralPlayers;
    }

    //region Output
    public ArrayList<API.PTileLocation> existingStartingTCs;
    public ArrayList<API.PTileLocation> existingOtherTCs;
    //endregion

    @Override
    public void run() {
        existingStartingTCs = new ArrayList<>();
        existingOtherTCs = new ArrayList<>();

        for (API.UnitData ud : unitList){
            // SPAWNER2 units always count; SPAWNER4 units need at least 4 non-neutral players and
            // SPAWNER6 units at least 6. With 4 players, a SPAWNER6 unit falls through to the
            // IS_TC check: it is listed among the other TCs only if it also has IS_TC, and is
            // skipped otherwise.
            if (ud.hashHasSpec(API.ESpecs.IS_SPAWNER2) ||
                    (nonNeutralPlayers.size() >=4 && ud.hashHasSpec(API.ESpecs.IS_SPAWNER4)) ||
                    (nonNeutralPlayers.size() >=6 && ud.hashHasSpec(API.ESpecs.IS_SPAWNER6))){
                // Stores the unit's own loc object.
                existingStartingTCs.add(ud.loc);
            }
            else if (ud.hashHasSpec(API.ESpecs.IS_TC)){
                existingOtherTCs.add(ud.loc);
            }
        }

    }
}
