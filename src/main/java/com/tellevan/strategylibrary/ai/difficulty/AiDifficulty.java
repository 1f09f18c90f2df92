/*
 * Pairs a controller type with the abilities that difficulty may use; the constructor stores the
 * given list reference as is, without copying or checking it.
 */
package com.tellevan.strategylibrary.ai.difficulty;

import com.tellevan.strategylibrary.Defines;

import java.util.ArrayList;

public class AiDifficulty {
    public enum EAblility {
        UPGRADE_TECHS,
        PROP_CHG_TECHS,
        GRANT_THE_ALL_TECHS,
        USE_UPGRADE_UNITS,

        AI_SILLY_MOVEMENT,
    }

    Defines.EController controllerType;
    ArrayList<EAblility> abilities;

    public AiDifficulty(Defines.EController controllerType, ArrayList<EAblility> abilities) {
        this.controllerType = controllerType;
        this.abilities = abilities;
    }
}
