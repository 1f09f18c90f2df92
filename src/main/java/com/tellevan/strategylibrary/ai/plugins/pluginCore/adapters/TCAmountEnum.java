/*
 * Mirrors the three API.EMapTCs values as a local enum and converts one to the other with a
 * name-for-name switch.
 */
package com.tellevan.strategylibrary.ai.plugins.pluginCore.adapters;

import com.tellevan.strategylibrary.ai.plugins.pluginCore.API;

public enum TCAmountEnum {

    FEW,

    NORMAL,

    MANY;

    public static TCAmountEnum getFromEMapTCs(API.EMapTCs eMapTCs) {
        // Rejecting null here gives a clear message before the switch is reached.
        if (eMapTCs == null) {
            throw new NullPointerException("eMapTCs cannot be null");
        }

        switch (eMapTCs) {
            case FEW:
                return FEW;
            case NORMAL:
                return NORMAL;
            case MANY:
                return MANY;
            // Reached for any API.EMapTCs constant other than the three handled above.
            default:
                throw new IllegalArgumentException("Invalid argument: " + eMapTCs);
        }
    }
}
