/*
 * Keeps one UnitData per unitType, keyed by that type, taken from the list of available units.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

import java.util.ArrayList;
import java.util.HashMap;

public class UnitMap {
    public HashMap<Integer, API.UnitData> unitDataMap;

    public UnitMap(ArrayList<API.UnitData> availableUnits) {
        this.unitDataMap = new HashMap<>();
        for (API.UnitData unitData : availableUnits) {
            // When several units share a unitType, only the first in list order is stored and the
            // rest are ignored.
            if (!this.unitDataMap.containsKey(unitData.unitType)) {
                this.unitDataMap.put(unitData.unitType, unitData);
            }
        }
    }
}
