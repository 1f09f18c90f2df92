/*
 * Defines the trigger system of a map scenario: a registry of condition and effect types keyed by
 * numeric ID, the serializable Trigger and ConditionOrEffect data, and the logic that evaluates
 * conditions and runs effects against a Game. Game code reports that a condition type may have
 * changed through conditionMayChangeRunAppropriateTriggers, which checks each active trigger
 * containing that type and, when all its conditions hold, switches it off, runs its effects in
 * list order and switches it back on if it loops. Before play, preserveTriggerConsistency expands
 * all-player triggers and drops unusable ones, and fillTriggerReferences turns stored player
 * numbers and tile positions into live Player and Unit objects. The static COE_TYPES table also
 * drives the editor side, listing which inputs each type offers and which must be filled.
 */
package com.tellevan.strategylibrary.map.triggers;

import android.util.Log;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.GameUtils;
import com.tellevan.strategylibrary.LocalSaveManager;
import com.tellevan.strategylibrary.Player;
import com.tellevan.strategylibrary.Races;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.UnitSamples;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.ai.difficulty.AiDifficultyManager;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmUnit;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.files.FileHandling;
import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.messaging.GameMessages;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.InventoryHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Every member is static or a static nested type, so the COE_TYPES table, the knownCommands list
 * and the screen-centre flag are shared by all Game instances in the process, while per-game state
 * lives only inside the Trigger and ConditionOrEffect objects each Game holds.
 */
public class TriggerManager {
    /**
     * Condition type IDs occupy the 100s and effect IDs the 1000s, but the constants are not
     * declared in numeric order; whether an ID is a condition is decided by the explicit list in
     * isCondCOE, not by its range, so a new condition constant must be added there as well as to
     * COE_TYPES.
     */
    public static final transient int TRIGGER_COND_OBJ_TO_AREA = 100;
    public static final transient int TRIGGER_COND_OBJ_TO_OBJ = 102;
    public static final transient int TRIGGER_COND_OBJ_HP_IS_BETW_NR = 113;
    public static final transient int TRIGGER_COND_OBJ_DESTROYED = 106;
    public static final transient int TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT = 107;
    public static final transient int TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION = 108;
    public static final transient int TRIGGER_COND_OBJ_OWNED = 109;
    public static final transient int TRIGGER_COND_PLAYER_TURN_NR_STARTED = 110;
    public static final transient int TRIGGER_COND_PLAYER_TURN_COUNTDOWN = 111;
    public static final transient int TRIGGER_COND_OBJS_IN_AREA = 112;
    public static final transient int TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER = 114;
    public static final transient int TRIGGER_COND_TECH_INVENTED = 115;
    public static final transient int TRIGGER_COND_TECH_IN_PROGRESS = 116;
    public static final transient int TRIGGER_COND_PLAYER_DEFEATED = 117;
    public static final transient int TRIGGER_COND_GAME_DIFFICULTY = 118;
    public static final transient int TRIGGER_COND_OBJ_SELECTED = 119;
    public static final transient int TRIGGER_COND_GAME_STARTED = 120;
    public static final transient int TRIGGER_COND_IS_ITEM_TYPE_ON_OBJS = 121;
    public static final transient int TRIGGER_COND_IS_ITEM_ID_ON_OBJS = 122;

    /**
     * Effect IDs begin at 1000 and are scattered through this block (1057 sits between 1024 and
     * 1025, for example), so scan the whole block for the highest value before choosing a new one;
     * a reused value would overwrite the earlier COE_TYPES entry in the static initializer.
     */
    public static final transient int TRIGGER_EFF_ACTIVATE_TRIGGER = 1000;
    public static final transient int TRIGGER_EFF_DEACTIVATE_TRIGGER = 1001;
    public static final transient int TRIGGER_EFF_CREATE_OBJ = 1002;
    public static final transient int TRIGGER_EFF_CREATE_OBJS = 1013;
    public static final transient int TRIGGER_EFF_DECLARE_VICTORY = 1003;
    public static final transient int TRIGGER_EFF_PUT_MESSAGE_TOAST = 1004;
    public static final transient int TRIGGER_EFF_PUT_MESSAGE_CHAT = 1005;
    public static final transient int TRIGGER_EFF_PUT_MESSAGE_DIALOG = 1006;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_OWNER = 1007;
    public static final transient int TRIGGER_EFF_DELETE_OBJ = 1008;
    public static final transient int TRIGGER_EFF_REVEAL_SPOT = 1009;
    public static final transient int TRIGGER_EFF_DISABLE_OBJ = 1010;
    public static final transient int TRIGGER_EFF_ENABLE_OBJ = 1011;
    public static final transient int TRIGGER_EFF_CHANGE_VIEW = 1012;
    public static final transient int TRIGGER_EFF_CHANGE_OBJS_OWNER = 1014;
    public static final transient int TRIGGER_EFF_DELETE_OBJS = 1015;
    public static final transient int TRIGGER_EFF_DISABLE_OBJS = 1016;
    public static final transient int TRIGGER_EFF_ENABLE_OBJS = 1017;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_NAME = 1018;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_HP = 1019;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_HP_MAX = 1031;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_ATTACK = 1020;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_POSITION = 1021;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_TYPE = 1022;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_MOVEMENT = 1023;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_ACTIONS = 1024;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_STANCE = 1057;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_RANGE = 1025;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT = 1026;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_SIGHT = 1027;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_ARMOR = 1028;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_PARMOR = 1029;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_ABILITY_POWER = 1054;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_ABILITY_RANGE = 1053;
    public static final transient int TRIGGER_EFF_CHANGE_OBJ_CARRY_CAPACITY = 1061;
    public static final transient int TRIGGER_EFF_ADD_SPEC_FLAG = 1063;
    public static final transient int TRIGGER_EFF_MOVE_OBJ_ITEM_TO_OBJ2 = 1062;
    public static final transient int TRIGGER_EFF_OBJ_IS_SHOP = 1059;
    public static final transient int TRIGGER_EFF_REMOVE_ITEM_FROM_OBJS = 1058;
    public static final transient int TRIGGER_EFF_OBJ_IS_INATTACKABLE = 1060;
    public static final transient int TRIGGER_EFF_CHANGE_PLAYER_TEAM_NUMBER = 1030;
    public static final transient int TRIGGER_EFF_SET_PLAYER_BUILDABLE_CLEAR = 1032;
    public static final transient int TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD = 1033;
    public static final transient int TRIGGER_EFF_SET_PLAYER_BUILDABLE_REMOVE = 1034;
    public static final transient int TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD_DEFAULTS = 1035;
    public static final transient int TRIGGER_EFF_RESTORE_OBJ_MOVEMENT = 1036;
    public static final transient int TRIGGER_EFF_REMOVE_OBJ_EFFECTS = 1037;
    public static final transient int TRIGGER_EFF_RESEARCH_TECH = 1038;
    public static final transient int TRIGGER_EFF_COMMAND = 1039;
    public static final transient int TRIGGER_EFF_PUT_MESSAGE_FADING_ANNOUNCE = 1040;
    public static final transient int TRIGGER_EFF_PUT_MESSAGE_FADING_FLAVOUR = 1041;
    public static final transient int TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_OBJ = 1042;
    public static final transient int TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_LOC = 1043;
    public static final transient int TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_HUD = 1044;
    public static final transient int TRIGGER_EFF_CHANGE_SKIN = 1045;
    public static final transient int TRIGGER_EFF_REMOVE_DECOR = 1046;
    public static final transient int TRIGGER_EFF_SET_DECOR = 1047;
    public static final transient int TRIGGER_EFF_PLAYER_LOSES = 1048;
    public static final transient int TRIGGER_EFF_CREATE_OBJS_IN_OR_NEAR_OBJECT = 1049;
    /**
     * Handled in the spawn branch of execEffectSub together with the in-or-near and mid-map
     * spawns, but it has no COE_TYPES entry, so GetCOEList never lists it and the registry getters
     * return null for it.
     */
    public static final transient int TRIGGER_EFF_CREATE_OBJS_NEAR_TC_________NOTUSED = 1050;
    public static final transient int TRIGGER_EFF_CREATE_OBJS_MID_MAP = 1051;
    public static final transient int TRIGGER_EFF_BRING_UNITS_FROM_PREV_MAP = 1052;
    public static final transient int TRIGGER_EFF_SET_GAME_NEVER_ENDS = 1056;
    public static final transient int TRIGGER_EFF_ADD_ITEM_TO_OBJS = 1055;

    /**
     * Set to true by every CHANGE_VIEW effect and reset only by
     * wasScreenCenterExecutedSinceLastQueryOfThisFlag; being static, one flag covers all games, so
     * a query reports a camera move made by any trigger since the previous query.
     */
    static boolean wasScreenCenterExecutedSinceLast = false;
    /**
     * Filled once by the static initializer below, keyed by the same ID stored in each entry's
     * coeTypeID; HashMap iteration order is unspecified, which is why GetCOEList sorts before
     * returning.
     */
    public static final transient HashMap<Integer, CondEffTypeEntry> COE_TYPES = new HashMap<Integer, CondEffTypeEntry>();
    /**
     * Input keys that appear in each entry's input and mandatory lists and are matched by string
     * equality in getInputFilled and isEffectHaveInputType. These fields are not final, yet the
     * static initializer copies their current values into the lists, so reassigning one later
     * would not update entries already built.
     */
    public static transient String C_OBJ_XY = "btObjXY";
    public static transient String C_OBJ_XY2 = "btObj2XY";
    public static transient String C_AREA_XY = "btAreaXY";
    public static transient String C_AREA_XY1 = "btAreaXY1";
    public static transient String C_MESSAGE = "edMessage";
    public static transient String C_PLAYER1 = "edPlayer1";
    public static transient String C_PLAYER2 = "edPlayer2";
    public static transient String C_OBJ_TYPE = "spObjType";
    public static transient String C_OBJ_TYPE_MORE = "spObjTypeMore";
    public static transient String C_TRIGGER = "edTrigger";
    public static transient String C_NR1 = "edNr1";
    public static transient String C_NR2 = "edNr2";
    /**
     * Every input key in one array; only the Exec Command effect uses it, so that effect offers
     * all inputs while requiring only the message.
     */
    public static transient String[] allInputNames = new String[]{
            C_OBJ_TYPE, C_OBJ_TYPE_MORE, C_OBJ_XY, C_OBJ_XY2, C_AREA_XY, C_AREA_XY1, C_MESSAGE, C_PLAYER1, C_PLAYER2, C_NR1, C_NR2, C_TRIGGER};
    /**
     * Sentinel for the second area corner meaning the far edge of the map; only getAreaRow2Safe
     * and getAreaCol2Safe translate it, into the map's row or column count, so code reading
     * getAreaRow2 or getAreaCol2 directly sees the raw 10000.
     */
    public static int C_VALUE_AREA_BOTTOM_RIGHT_OF_MAP = 10000;
    /**
     * Stored player number that getPlayerSafe resolves to game.playerNeutral instead of indexing
     * game.players.
     */
    public static int C_PLAYER_NR_NEUTRAL = -1;
    /**
     * Marker for every player; triggerUnpackAllPlayerSigneds replaces it with concrete 1-based
     * numbers, duplicating the trigger once per extra non-neutral player, before references are
     * filled.
     */
    public static int C_PLAYER_NR_ALL_PLAYERS = -2;

    /**
     * Per-call scratch space: conditionMayChangeRunAppropriateTriggers creates one and hands it to
     * every effect it runs, so several bring-from-previous-map effects in the same pass share one
     * loaded save.
     */
    public static class DataHolderForACall {
        /**
         * Filled by getPreviousGameCached; null means either not yet looked up or not found, and
         * both cases start a new search on the next request.
         */
        public Game previousGame;
    }

    /**
     * Registry record for one condition or effect type: the short label used by getSummary, the
     * longer type name, the inputs offered, the subset that must be filled, the specs allowed, and
     * an optional description of how the message value is chosen.
     */
    public static class CondEffTypeEntry {
        public int coeTypeID;
        public String shortText;
        public String coeType;
        public List<String> coeInputs;
        public List<String> coeMandatoryInputs;
        public List<ConditionOrEffect.ECondEffSpec> coePossibleSpecs;
        public CoeTypeDef coeData;

        /**
         * Copies each collection into a new ArrayList, so the fixed-size lists from Arrays.asList
         * become growable and null arguments become empty lists; every list getter on a registered
         * entry therefore returns a non-null list, and an entry built without mandatories treats
         * nothing as mandatory.
         */
        public CondEffTypeEntry(int i, String short_text, String coe_type, Collection<String> inputs, Collection<String> mandatories, Collection<ConditionOrEffect.ECondEffSpec> possibleSpecs, TriggerManager.CoeTypeDef coeData) {
            this.coeTypeID = i;
            this.shortText = short_text;
            this.coeType = coe_type;
            this.coeInputs = (inputs != null ? new ArrayList<String>(inputs) : new ArrayList<String>());
            this.coeMandatoryInputs = (mandatories != null ? new ArrayList<String>(mandatories) : new ArrayList<String>());
            this.coePossibleSpecs = (possibleSpecs != null ? new ArrayList<ConditionOrEffect.ECondEffSpec>(possibleSpecs) : new ArrayList<ConditionOrEffect.ECondEffSpec>());
            this.coeData = coeData;
        }

        /**
         * The shorter overloads pass null for each omitted trailing argument, which the full
         * constructor turns into empty lists and a null coeData.
         */
        public CondEffTypeEntry(int i, String short_text, String coe_type) {
            this(i, short_text, coe_type, null, null, null, null);
        }

        public CondEffTypeEntry(int i, String short_text, String coe_type, Collection<String> inputs) {
            this(i, short_text, coe_type, inputs, null, null, null);
        }

        public CondEffTypeEntry(int i, String short_text, String coe_type, Collection<String> inputs, Collection<String> mandatories) {
            this(i, short_text, coe_type, inputs, mandatories, null, null);
        }

        public CondEffTypeEntry(int i, String short_text, String coe_type, Collection<String> inputs, Collection<String> mandatories, Collection<ConditionOrEffect.ECondEffSpec> possibleSpecs) {
            this(i, short_text, coe_type, inputs, mandatories, possibleSpecs, null);
        }

        /**
         * Classifies by ID through isCondCOE, so the coeType text, including its "Cond:" or "Eff:"
         * prefix, has no effect on how the entry is sorted or evaluated.
         */
        public boolean isCond() {
            return isCondCOE(this.coeTypeID);
        }
    }

    /**
     * Describes how the message input of a type is chosen: either from a fixed list of strings
     * (messageSpec FIXED) or from a category named by ESpecParams, with label as the caption and
     * isMultiChoice saying whether more than one value may be picked.
     */
    public static class CoeTypeDef {
        ArrayList<String> fixedMessageParams;
        String label;
        ESpecParams messageSpec;
        boolean isMultiChoice;

        /**
         * Category-based choice that defaults to allowing several values; the item and item-ID
         * entries in the registry use this form.
         */
        public CoeTypeDef(String label, ESpecParams messageSpec) {
            this.fixedMessageParams = null;
            this.label = label;
            this.messageSpec = messageSpec;
            this.isMultiChoice = true;
        }

        public CoeTypeDef(String label, ESpecParams messageSpec, boolean isMultiChoice) {
            this.fixedMessageParams = null;
            this.label = label;
            this.messageSpec = messageSpec;
            this.isMultiChoice = isMultiChoice;
        }

        /**
         * Fixed-list form: the given strings are the only choices, exactly one may be picked, and
         * messageSpec is forced to FIXED so readers can tell the two forms apart.
         */
        public CoeTypeDef(String label, ArrayList<String> fixedMessageParams) {
            this.label = label;
            this.fixedMessageParams = fixedMessageParams;
            this.isMultiChoice = false;
            this.messageSpec = ESpecParams.FIXED;
        }
    }

    /**
     * The registry getters below all look the ID up in COE_TYPES and return null for an ID without
     * an entry, so callers must handle null for unregistered type IDs.
     */
    public static String getCOETypeName(int i) {
        TriggerManager.CondEffTypeEntry coe = COE_TYPES.get(i);
        return coe != null ? coe.coeType : null;
    }

    public static String getCOEShortName(int i) {
        TriggerManager.CondEffTypeEntry coe = COE_TYPES.get(i);
        return coe != null ? coe.shortText : null;
    }

    /**
     * Returns the entry's own list rather than a copy; modifying it changes the registry seen by
     * every later caller.
     */
    public static List<String> getCOEInputs(int i) {
        TriggerManager.CondEffTypeEntry coe = COE_TYPES.get(i);
        return coe != null ? coe.coeInputs : null;
    }

    public static CoeTypeDef getCOEData(int i) {
        TriggerManager.CondEffTypeEntry coe = COE_TYPES.get(i);
        return coe != null ? coe.coeData : null;
    }

    public static List<String> getCOEMandatoryInputs(int i) {
        TriggerManager.CondEffTypeEntry coe = COE_TYPES.get(i);
        return coe != null ? coe.coeMandatoryInputs : null;
    }

    public static List<ConditionOrEffect.ECondEffSpec> getCOEPossibleSpecs(int i) {
        TriggerManager.CondEffTypeEntry coe = COE_TYPES.get(i);
        return coe != null ? coe.coePossibleSpecs : null;
    }

    /**
     * Position of the ID within the ordering of GetCOEList, or -1 when absent. With the nineteen
     * registered conditions listed first, the lowest effect ID 1000 lands at index 19. The loop
     * keeps scanning after a match, but keys are unique so at most one position is found.
     */
    public static int getCOEIndexInList(int coeTypeID) {
        int r = -1;
        int i = 0;
        for (Integer item : GetCOEList()) {
            if (coeTypeID == item) {
                r = i;
            }
            i++;
        }
        return r;
    }

    /**
     * Rebuilds the list on every call, so the result is a fresh list the caller may change freely,
     * and its order is stable regardless of HashMap iteration order.
     */
    public static List<Integer> GetCOEList() {
        // conditions first, then effects, each sorted by ID
        List<Integer> rConds = new ArrayList<Integer>();
        List<Integer> rEffs = new ArrayList<Integer>();
        for (Map.Entry<Integer, TriggerManager.CondEffTypeEntry> entry : COE_TYPES.entrySet()) {
            if (entry.getValue().isCond()) {
                rConds.add(entry.getKey());
            } else {
                rEffs.add(entry.getKey());
            }
        }
        Collections.sort(rConds);
        Collections.sort(rEffs);
        // The condition list itself becomes the result and receives the effects, avoiding a third
        // list.
        List<Integer> r = rConds;
        r.addAll(rEffs);
        return r;
    }

    static {
        // COE types (the ID number is stored in serialized triggers and must be unique)
        COE_TYPES.put(TRIGGER_COND_OBJ_TO_AREA, new CondEffTypeEntry(TRIGGER_COND_OBJ_TO_AREA, "Obj in area", "Cond: Obj in area", Arrays.asList(C_OBJ_XY, C_AREA_XY, C_AREA_XY1)));
        // Nr1 is the minimum count; because the evaluator also requires Nr1 above zero, the count
        // is mandatory together with both area corners, while type and player stay optional
        // filters.
        COE_TYPES.put(TRIGGER_COND_OBJS_IN_AREA, new CondEffTypeEntry(TRIGGER_COND_OBJS_IN_AREA, "Objs in area", "Cond: Objs in area", Arrays.asList(C_NR1, C_OBJ_TYPE, C_PLAYER1, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1, C_AREA_XY, C_AREA_XY1)));
        // Only the second object is mandatory because the condition has two forms: a specific
        // first object near the second, or, when that object is absent or dead, any unit of
        // Player1 (of ObjType when set) on a tile adjacent to the second.
        COE_TYPES.put(TRIGGER_COND_OBJ_TO_OBJ, new CondEffTypeEntry(TRIGGER_COND_OBJ_TO_OBJ, "Obj beside", "Cond: Obj1 or player1 unit beside/in Obj2", Arrays.asList(C_OBJ_XY, C_OBJ_TYPE, C_PLAYER1, C_OBJ_XY2), Arrays.asList(C_OBJ_XY2)));
        // Nr2 of zero stands for the unit's hpMax, so setting only Nr1 checks that HP is at least
        // Nr1.
        COE_TYPES.put(TRIGGER_COND_OBJ_HP_IS_BETW_NR, new CondEffTypeEntry(TRIGGER_COND_OBJ_HP_IS_BETW_NR, "Obj HP", "Cond: Obj HP betw Nr1-Nr2", Arrays.asList(C_OBJ_XY, C_NR1, C_NR2)));
        COE_TYPES.put(TRIGGER_COND_OBJ_DESTROYED, new CondEffTypeEntry(TRIGGER_COND_OBJ_DESTROYED, "Obj dead", "Cond: Obj destroyed", Arrays.asList(C_OBJ_XY)));
        COE_TYPES.put(TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT, new CondEffTypeEntry(TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT, "Obj moved", "Cond: Obj no movement remained", Arrays.asList(C_OBJ_XY)));
        COE_TYPES.put(TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION, new CondEffTypeEntry(TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION, "Obj no action", "Cond: Obj no action remained", Arrays.asList(C_OBJ_XY)));
        COE_TYPES.put(TRIGGER_COND_OBJ_OWNED, new CondEffTypeEntry(TRIGGER_COND_OBJ_OWNED, "Obj owned", "Cond: Obj owned by Player1", Arrays.asList(C_OBJ_XY, C_PLAYER1)));
        COE_TYPES.put(TRIGGER_COND_PLAYER_TURN_NR_STARTED, new CondEffTypeEntry(TRIGGER_COND_PLAYER_TURN_NR_STARTED, "Player turn", "Cond: Player1's turn nr1 has started", Arrays.asList(C_PLAYER1, C_NR1)));
        // Has no inputs and always evaluates true, so it never blocks a trigger; on its own it
        // lets the trigger fire on the first check reported for this type while the trigger is on.
        COE_TYPES.put(TRIGGER_COND_GAME_STARTED, new CondEffTypeEntry(TRIGGER_COND_GAME_STARTED, "Game started", "Cond: Game has started"));
        // Nr1 is the number of Player1 turns to wait; fillTriggerReferences and the activate
        // effect load it into internalCounter, which the evaluator counts down.
        COE_TYPES.put(TRIGGER_COND_PLAYER_TURN_COUNTDOWN, new CondEffTypeEntry(TRIGGER_COND_PLAYER_TURN_COUNTDOWN, "Countdown", "Cond: Countdown per turn in Nr1 for Player1", Arrays.asList(C_PLAYER1, C_NR1)));
        COE_TYPES.put(TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER, new CondEffTypeEntry(TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER, "Obj visible", "Cond: Obj visible to Player1", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_PLAYER1, C_OBJ_XY)));
        COE_TYPES.put(TRIGGER_COND_TECH_INVENTED, new CondEffTypeEntry(TRIGGER_COND_TECH_INVENTED, "Tech invented", "Cond: Player1 has Tech", Arrays.asList(C_PLAYER1, C_OBJ_TYPE, C_OBJ_TYPE_MORE), Arrays.asList(C_OBJ_TYPE)));
        COE_TYPES.put(TRIGGER_COND_TECH_IN_PROGRESS, new CondEffTypeEntry(TRIGGER_COND_TECH_IN_PROGRESS, "Produces", "Cond: Player1 producing Tech/Unit", Arrays.asList(C_PLAYER1, C_OBJ_TYPE), Arrays.asList(C_OBJ_TYPE)));
        COE_TYPES.put(TRIGGER_COND_PLAYER_DEFEATED, new CondEffTypeEntry(TRIGGER_COND_PLAYER_DEFEATED, "Player lost", "Cond: Player1 is defeated", Arrays.asList(C_PLAYER1)));
        // The fixed choices offered are EASY and HARD, while the evaluator also accepts the texts
        // ULTRA HARD and IMPOSSIBLE when they are stored in the message.
        COE_TYPES.put(TRIGGER_COND_GAME_DIFFICULTY, new CondEffTypeEntry(TRIGGER_COND_GAME_DIFFICULTY, "Difficulty", "Cond: Game Difficulty is EASY/HARD", Arrays.asList(C_MESSAGE), null, null, new CoeTypeDef("Difficulty", new ArrayList<String>(Arrays.asList("EASY", "HARD")))));
        COE_TYPES.put(TRIGGER_COND_OBJ_SELECTED, new CondEffTypeEntry(TRIGGER_COND_OBJ_SELECTED, "Obj selected", "Cond: Obj selected by player", Arrays.asList(C_OBJ_XY, C_PLAYER1)));
        // The message is matched through findItemGroupOrType on each unit's inventory; Nr1 is how
        // many units must carry a match and, when zero, any non-empty message passes.
        COE_TYPES.put(TRIGGER_COND_IS_ITEM_TYPE_ON_OBJS, new CondEffTypeEntry(TRIGGER_COND_IS_ITEM_TYPE_ON_OBJS, "Item type on objs", "Cond:RPG:Item type(s) are on Obj or in Area", Arrays.asList(C_MESSAGE, C_NR1, C_OBJ_TYPE, C_PLAYER1, C_OBJ_XY, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_MESSAGE), null, new CoeTypeDef("item/group", ESpecParams.ITEM_OR_GROUPS)));
        COE_TYPES.put(TRIGGER_COND_IS_ITEM_ID_ON_OBJS, new CondEffTypeEntry(TRIGGER_COND_IS_ITEM_ID_ON_OBJS, "Item ID on objs", "Cond:RPG:Item ID is on Obj or in Area", Arrays.asList(C_MESSAGE, C_NR1, C_OBJ_TYPE, C_PLAYER1, C_OBJ_XY, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_MESSAGE), null, new CoeTypeDef("item ID", ESpecParams.TEXT)));
        // effects:
        COE_TYPES.put(TRIGGER_EFF_ACTIVATE_TRIGGER, new CondEffTypeEntry(TRIGGER_EFF_ACTIVATE_TRIGGER, "Tr. activate", "Eff: Trigger activate", Arrays.asList(C_NR1)));
        // The trigger to switch is matched by Nr1 or by triggerID, which fillTriggerReferences
        // copies from Nr1.
        COE_TYPES.put(TRIGGER_EFF_DEACTIVATE_TRIGGER, new CondEffTypeEntry(TRIGGER_EFF_DEACTIVATE_TRIGGER, "Tr. deactivate", "Eff: Trigger deactivate", Arrays.asList(C_NR1)));
        // Places exactly one object on the first area corner; nothing happens if that tile is
        // occupied or building there is not possible.
        COE_TYPES.put(TRIGGER_EFF_CREATE_OBJ, new CondEffTypeEntry(TRIGGER_EFF_CREATE_OBJ, "Spawn", "Eff: Create ObjType at AreaXY to PlayerNr1", Arrays.asList(C_OBJ_TYPE, C_AREA_XY, C_PLAYER1), null, Arrays.asList(ConditionOrEffect.ECondEffSpec.SPAWN_AS_UC)));
        // Nr1 is the count per listed type (zero fills every feasible tile of the rectangle);
        // ObjTypeMore adds types, and the random spec picks one of them instead of all.
        COE_TYPES.put(TRIGGER_EFF_CREATE_OBJS, new CondEffTypeEntry(TRIGGER_EFF_CREATE_OBJS, "Spawn", "Eff: Create Objects of type at RectArea for PlayerNr1", Arrays.asList(C_OBJ_TYPE, C_OBJ_TYPE_MORE, C_AREA_XY, C_AREA_XY1, C_PLAYER1, C_NR1), Arrays.asList(C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1, C_PLAYER1), Arrays.asList(ConditionOrEffect.ECondEffSpec.SPAWN_AS_UC, ConditionOrEffect.ECondEffSpec.SPAWN_MULTIPLY_TC_AMOUNT, ConditionOrEffect.ECondEffSpec.TECH_OR_UNITS_RANDOM)));
        // Here Nr1 is the player number in the previous map whose units are brought over, not a
        // count.
        COE_TYPES.put(TRIGGER_EFF_BRING_UNITS_FROM_PREV_MAP, new CondEffTypeEntry(TRIGGER_EFF_BRING_UNITS_FROM_PREV_MAP, "Pull from map", "Eff: Bring Objects of Nr1 player from prev map to RectArea for PlayerNr1", Arrays.asList(C_OBJ_TYPE, C_OBJ_TYPE_MORE, C_AREA_XY, C_AREA_XY1, C_PLAYER1, C_NR1), Arrays.asList(C_NR1, C_AREA_XY, C_AREA_XY1, C_PLAYER1), Arrays.asList(ConditionOrEffect.ECondEffSpec.SPAWN_AS_UC)));
        // Spawn positions come from existing units of Player1 (of the ObjTypeMore types when
        // given) and Nr2 is a radius around each; the specs choose between spawning inside,
        // replacing, or converting the unit found there.
        COE_TYPES.put(TRIGGER_EFF_CREATE_OBJS_IN_OR_NEAR_OBJECT, new CondEffTypeEntry(TRIGGER_EFF_CREATE_OBJS_IN_OR_NEAR_OBJECT, "Spawn near", "Eff: Create Nr1 Objects of type ObjType in or near Objtypes for PlayerNr1", Arrays.asList(C_OBJ_TYPE, C_OBJ_TYPE_MORE, C_PLAYER1, C_NR1, C_NR2), Arrays.asList(C_OBJ_TYPE, C_OBJ_TYPE_MORE, C_PLAYER1, C_NR1), Arrays.asList(ConditionOrEffect.ECondEffSpec.SPAWN_INSIDE, ConditionOrEffect.ECondEffSpec.SPAWN_TO_REPLACE, ConditionOrEffect.ECondEffSpec.SPAWN_BY_TYPE_CHANGE, ConditionOrEffect.ECondEffSpec.SPAWN_AS_UC, ConditionOrEffect.ECondEffSpec.SPAWN_MULTIPLY_TC_AMOUNT)));
        // Nr2 is the radius around the map centre and Nr1 the count before any town-centre
        // multiplier.
        COE_TYPES.put(TRIGGER_EFF_CREATE_OBJS_MID_MAP, new CondEffTypeEntry(TRIGGER_EFF_CREATE_OBJS_MID_MAP, "Spawn on middle", "Eff: Create Nr1 Objects Mid-map for PlayerNr1, Nr2 far", Arrays.asList(C_OBJ_TYPE, C_PLAYER1, C_NR1, C_NR2), Arrays.asList(C_OBJ_TYPE, C_PLAYER1), Arrays.asList(ConditionOrEffect.ECondEffSpec.SPAWN_AS_UC, ConditionOrEffect.ECondEffSpec.SPAWN_MULTIPLY_TC_AMOUNT)));
        COE_TYPES.put(TRIGGER_EFF_DECLARE_VICTORY, new CondEffTypeEntry(TRIGGER_EFF_DECLARE_VICTORY, "Win", "Eff: Declare victory", Arrays.asList(C_PLAYER1, C_MESSAGE), Arrays.asList(C_PLAYER1)));
        COE_TYPES.put(TRIGGER_EFF_PLAYER_LOSES, new CondEffTypeEntry(TRIGGER_EFF_PLAYER_LOSES, "Lose", "Eff: Player loses", Arrays.asList(C_PLAYER1, C_MESSAGE), Arrays.asList(C_PLAYER1)));
        COE_TYPES.put(TRIGGER_EFF_PUT_MESSAGE_TOAST, new CondEffTypeEntry(TRIGGER_EFF_PUT_MESSAGE_TOAST, "Msg toast", "Eff: Message toast", Arrays.asList(C_PLAYER1, C_MESSAGE)));
        COE_TYPES.put(TRIGGER_EFF_PUT_MESSAGE_CHAT, new CondEffTypeEntry(TRIGGER_EFF_PUT_MESSAGE_CHAT, "Msg chat", "Eff: Message chat", Arrays.asList(C_PLAYER1, C_MESSAGE)));
        COE_TYPES.put(TRIGGER_EFF_PUT_MESSAGE_DIALOG, new CondEffTypeEntry(TRIGGER_EFF_PUT_MESSAGE_DIALOG, "Msg", "Eff: Message dialog", Arrays.asList(C_PLAYER1, C_MESSAGE)));
        COE_TYPES.put(TRIGGER_EFF_PUT_MESSAGE_FADING_ANNOUNCE, new CondEffTypeEntry(TRIGGER_EFF_PUT_MESSAGE_FADING_ANNOUNCE, "Msg announce", "Eff: Message announce fading", Arrays.asList(C_PLAYER1, C_MESSAGE)));
        COE_TYPES.put(TRIGGER_EFF_PUT_MESSAGE_FADING_FLAVOUR, new CondEffTypeEntry(TRIGGER_EFF_PUT_MESSAGE_FADING_FLAVOUR, "Msg flavour", "Eff: Message flavour fading", Arrays.asList(C_PLAYER1, C_MESSAGE)));
        // Unlike the area effects further down, this one targets its own object reference; the
        // area inputs only add more targets through the area pass in execEffect.
        COE_TYPES.put(TRIGGER_EFF_DELETE_OBJ, new CondEffTypeEntry(TRIGGER_EFF_DELETE_OBJ, "Delete", "Eff: Delete obj", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_OBJ_XY)));
        COE_TYPES.put(TRIGGER_EFF_REVEAL_SPOT, new CondEffTypeEntry(TRIGGER_EFF_REVEAL_SPOT, "Reveal", "Eff: Reveal spot", Arrays.asList(C_AREA_XY)));
        COE_TYPES.put(TRIGGER_EFF_DISABLE_OBJ, new CondEffTypeEntry(TRIGGER_EFF_DISABLE_OBJ, "Disable", "Eff: Obj disable", Arrays.asList(C_OBJ_XY, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_ENABLE_OBJ, new CondEffTypeEntry(TRIGGER_EFF_ENABLE_OBJ, "Enable", "Eff: Obj enable", Arrays.asList(C_OBJ_XY, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_VIEW, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_VIEW, "Camera move", "Eff: Change view to AreaXY position", Arrays.asList(C_AREA_XY)));
        // Player1 here is the new owner, not a filter on the current owner.
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_OWNER, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_OWNER, "Convert", "Eff: Obj change owner", Arrays.asList(C_PLAYER1, C_OBJ_XY, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_PLAYER1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_NAME, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_NAME, "Set name", "Eff: Change Obj Name", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_MESSAGE, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_MESSAGE)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_HP, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_HP, "Set hp", "Eff: Change Obj HP", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_HP_MAX, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_HP_MAX, "Set Hpmax", "Eff: Change Obj HPMax", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_ATTACK, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_ATTACK, "Set power", "Eff: Change Obj Attack", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        // The stance is picked from a single-choice list and matched to Unit.EUnitStance by
        // upper-cased name when the effect runs.
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_STANCE, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_STANCE, "Set stance", "Eff: Change Obj Stance", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_MESSAGE, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_MESSAGE), null, new CoeTypeDef("Stance", ESpecParams.UNIT_STANCES, false)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_POSITION, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_POSITION, "Teleport", "Eff: Change Obj position to AreaXY", Arrays.asList(C_OBJ_XY, C_AREA_XY)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_TYPE, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_TYPE, "Set type", "Eff: Change Obj type", Arrays.asList(C_OBJ_TYPE, C_PLAYER1, C_OBJ_XY, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_OBJ_TYPE)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_MOVEMENT, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_MOVEMENT, "Set speed", "Eff: Change Obj Movement", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_RESTORE_OBJ_MOVEMENT, new CondEffTypeEntry(TRIGGER_EFF_RESTORE_OBJ_MOVEMENT, "Set unmoved", "Eff: Restore Obj Movement", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_ACTIONS, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_ACTIONS, "Set actions", "Eff: Change Obj Actions", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_RANGE, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_RANGE, "Set range", "Eff: Change Obj Range", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT, "Set splash damage", "Eff: Change Obj Area Effect", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_SIGHT, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_SIGHT, "Set sight", "Eff: Change Obj sight", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_ARMOR, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_ARMOR, "Set armor", "Eff: Change Obj armor", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_PARMOR, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_PARMOR, "Set armor2", "Eff: Change Obj p.armor", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_ABILITY_POWER, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_ABILITY_POWER, "Set ability power", "Eff: Change Obj ability power", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_ABILITY_RANGE, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_ABILITY_RANGE, "Set ability range", "Eff: Change Obj ability range", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJ_CARRY_CAPACITY, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJ_CARRY_CAPACITY, "Set carry cap", "Eff: Change Obj carry capacity", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_NR1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_NR1)));
        COE_TYPES.put(TRIGGER_EFF_ADD_SPEC_FLAG, new CondEffTypeEntry(TRIGGER_EFF_ADD_SPEC_FLAG, "Add spec-flag", "Eff: Add special flag", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_MESSAGE, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_MESSAGE), null, new CoeTypeDef("flag", ESpecParams.SPECS, false)));
        COE_TYPES.put(TRIGGER_EFF_OBJ_IS_SHOP, new CondEffTypeEntry(TRIGGER_EFF_OBJ_IS_SHOP, "Set shop trait", "Eff:RPG:Shop trait to object(s)", Arrays.asList(C_PLAYER1, C_OBJ_TYPE, C_OBJ_XY, C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_OBJ_IS_INATTACKABLE, new CondEffTypeEntry(TRIGGER_EFF_OBJ_IS_INATTACKABLE, "Set inattackable trait", "Eff:RPG:Inattackable trait to object(s)", Arrays.asList(C_PLAYER1, C_OBJ_TYPE, C_OBJ_XY, C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_PLAYER_TEAM_NUMBER, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_PLAYER_TEAM_NUMBER, "Set team", "Eff: Change player1 team number to Nr1", Arrays.asList(C_PLAYER1, C_NR1)));
        // The fixed choice " - " is neither POS nor NEG, which makes the effect remove negative,
        // positive and timed born-with effects alike.
        COE_TYPES.put(TRIGGER_EFF_REMOVE_OBJ_EFFECTS, new CondEffTypeEntry(TRIGGER_EFF_REMOVE_OBJ_EFFECTS, "Remove effect", "Eff: Remove Obj Effect", Arrays.asList(C_OBJ_XY, C_PLAYER1, C_OBJ_TYPE, C_AREA_XY, C_AREA_XY1, C_MESSAGE), Arrays.asList(C_OBJ_XY), null, new CoeTypeDef("POSitive/NEGative/None", new ArrayList<String>(Arrays.asList(" - ", "POS", "NEG")))));
        COE_TYPES.put(TRIGGER_EFF_CHANGE_SKIN, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_SKIN, "Set skin", "Eff: Change obj to skin packID", Arrays.asList(C_OBJ_XY, C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE, C_PLAYER1, C_MESSAGE), Arrays.asList(C_MESSAGE), null, new CoeTypeDef("SkinPackID", ESpecParams.SKIN_PACK_IDS, false)));
        COE_TYPES.put(TRIGGER_EFF_REMOVE_DECOR, new CondEffTypeEntry(TRIGGER_EFF_REMOVE_DECOR, "Remove decor", "Eff: Remove decoration", Arrays.asList(C_AREA_XY, C_AREA_XY1), Arrays.asList(C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_SET_DECOR, new CondEffTypeEntry(TRIGGER_EFF_SET_DECOR, "Set decor", "Eff: Set decoration", Arrays.asList(C_AREA_XY, C_AREA_XY1, C_MESSAGE), Arrays.asList(C_AREA_XY, C_AREA_XY1, C_MESSAGE), null, new CoeTypeDef("DecorID", ESpecParams.DECOR_ID, false)));
        // Player1 filters which units in the area are converted and Player2 is the new owner, so
        // only Player2 and the rectangle are mandatory.
        COE_TYPES.put(TRIGGER_EFF_CHANGE_OBJS_OWNER, new CondEffTypeEntry(TRIGGER_EFF_CHANGE_OBJS_OWNER, "Convert", "Eff: Objs change owner in area", Arrays.asList(C_PLAYER1, C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE, C_PLAYER2), Arrays.asList(C_PLAYER2, C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_DELETE_OBJS, new CondEffTypeEntry(TRIGGER_EFF_DELETE_OBJS, "Destroy", "Eff: Delete objs in area", Arrays.asList(C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE, C_PLAYER1), Arrays.asList(C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_DISABLE_OBJS, new CondEffTypeEntry(TRIGGER_EFF_DISABLE_OBJS, "Disable", "Eff: Objs disable in area", Arrays.asList(C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE, C_PLAYER1), Arrays.asList(C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_ENABLE_OBJS, new CondEffTypeEntry(TRIGGER_EFF_ENABLE_OBJS, "Enable", "Eff: Objs enable in area", Arrays.asList(C_AREA_XY, C_AREA_XY1, C_OBJ_TYPE, C_PLAYER1), Arrays.asList(C_AREA_XY, C_AREA_XY1)));
        COE_TYPES.put(TRIGGER_EFF_SET_PLAYER_BUILDABLE_REMOVE, new CondEffTypeEntry(TRIGGER_EFF_SET_PLAYER_BUILDABLE_REMOVE, "Not buildable", "Eff: Remove ObjType from buildables for Player1", Arrays.asList(C_OBJ_TYPE, C_OBJ_TYPE_MORE, C_PLAYER1), Arrays.asList(C_OBJ_TYPE, C_PLAYER1)));
        COE_TYPES.put(TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD, new CondEffTypeEntry(TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD, "Set buildable", "Eff: Add ObjType to buildables for Player1", Arrays.asList(C_OBJ_TYPE, C_OBJ_TYPE_MORE, C_PLAYER1), Arrays.asList(C_OBJ_TYPE, C_PLAYER1)));
        COE_TYPES.put(TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD_DEFAULTS, new CondEffTypeEntry(TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD_DEFAULTS, "Add def. buildables", "Eff: Add all default buildables for Player1", Arrays.asList(C_PLAYER1)));
        COE_TYPES.put(TRIGGER_EFF_SET_PLAYER_BUILDABLE_CLEAR, new CondEffTypeEntry(TRIGGER_EFF_SET_PLAYER_BUILDABLE_CLEAR, "Clear buildables", "Eff: Clear all buildables for Player1", Arrays.asList(C_PLAYER1)));
        COE_TYPES.put(TRIGGER_EFF_RESEARCH_TECH, new CondEffTypeEntry(TRIGGER_EFF_RESEARCH_TECH, "Invent", "Eff: Research tech (ObjType) for Player1", Arrays.asList(C_OBJ_TYPE, C_OBJ_TYPE_MORE, C_PLAYER1), Arrays.asList(C_OBJ_TYPE, C_PLAYER1), Arrays.asList(ConditionOrEffect.ECondEffSpec.ONLY_IF_ANY_ENEMY_HUMAN_OWNS_IT_TOO, ConditionOrEffect.ECondEffSpec.TECH_OR_UNITS_RANDOM)));
        // Offers every input so a command can read any field of the effect, but only the message,
        // which names the command, is required.
        COE_TYPES.put(TRIGGER_EFF_COMMAND, new CondEffTypeEntry(TRIGGER_EFF_COMMAND, "Exec cmd", "Eff: Exec Command", Arrays.asList(allInputNames), Arrays.asList(C_MESSAGE)));
        COE_TYPES.put(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_OBJ, new CondEffTypeEntry(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_OBJ, "Tooltip Obj", "Eff: Tooltip on Obj", Arrays.asList(C_PLAYER1, C_OBJ_XY, C_MESSAGE)));
        COE_TYPES.put(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_LOC, new CondEffTypeEntry(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_LOC, "Tooltip Area", "Eff: Tooltip on AreaXY", Arrays.asList(C_PLAYER1, C_AREA_XY, C_MESSAGE)));
        COE_TYPES.put(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_HUD, new CondEffTypeEntry(TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_HUD, "Tooltip Button", "Eff: Tooltip HUD button", Arrays.asList(C_PLAYER1, C_MESSAGE)));
        // Nr1 is the amount and Nr2 a chance in thousandths (zero meaning always); the message is
        // an item filter expression handled by filterItemTypes.
        COE_TYPES.put(TRIGGER_EFF_ADD_ITEM_TO_OBJS, new CondEffTypeEntry(TRIGGER_EFF_ADD_ITEM_TO_OBJS, "Add item", "Eff:RPG:Item add Nr1 number of Item(s)/group(s) to objs", Arrays.asList(C_MESSAGE, C_PLAYER1, C_OBJ_TYPE, C_OBJ_XY, C_NR1, C_NR2, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_MESSAGE, C_NR1), null, new CoeTypeDef("item/group", ESpecParams.ITEM_OR_GROUPS)));
        // Only the exact text ON switches the never-ends mode on; any other message switches it
        // off.
        COE_TYPES.put(TRIGGER_EFF_SET_GAME_NEVER_ENDS, new CondEffTypeEntry(TRIGGER_EFF_SET_GAME_NEVER_ENDS, "Game never ends", "Eff: Game never ends", Arrays.asList(C_MESSAGE), Arrays.asList(C_MESSAGE), null, new CoeTypeDef("ON/OFF", new ArrayList<String>(Arrays.asList("ON", "OFF")))));
        COE_TYPES.put(TRIGGER_EFF_REMOVE_ITEM_FROM_OBJS, new CondEffTypeEntry(TRIGGER_EFF_REMOVE_ITEM_FROM_OBJS, "Remove item", "Eff:RPG:remove Items Nr1 items/item group(s)/ALL from objs", Arrays.asList(C_MESSAGE, C_PLAYER1, C_OBJ_TYPE, C_OBJ_XY, C_NR1, C_AREA_XY, C_AREA_XY1), Arrays.asList(C_MESSAGE), null, new CoeTypeDef("item/group", ESpecParams.ITEM_OR_GROUPS)));
        COE_TYPES.put(TRIGGER_EFF_MOVE_OBJ_ITEM_TO_OBJ2, new CondEffTypeEntry(TRIGGER_EFF_MOVE_OBJ_ITEM_TO_OBJ2, "Move item", "Eff:RPG:Move Item from Obj1 to Obj2", Arrays.asList(C_NR1, C_MESSAGE, C_OBJ_XY, C_OBJ_XY2), Arrays.asList(C_MESSAGE, C_OBJ_XY, C_OBJ_XY2), null, new CoeTypeDef("item/group", ESpecParams.ITEM_OR_GROUPS)));
    }

    /**
     * Commands are tried in list order and the first whose isCommand accepts the text handles it,
     * so overlapping command names resolve to the earlier entry.
     */
    public static final ArrayList<ICommand> knownCommands = new ArrayList<ICommand>() {{
        add(new CommandOpenShopitem());
        add(new CommandAddSpecUnitAction());
    }};

    /**
     * Read-and-clear: returns true at most once per CHANGE_VIEW execution and then resets, so only
     * the first caller after a camera move sees it.
     */
    public static boolean wasScreenCenterExecutedSinceLastQueryOfThisFlag() {
        if (wasScreenCenterExecutedSinceLast) {
            wasScreenCenterExecutedSinceLast = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The authoritative split between conditions and effects: GetCOEList, CondEffTypeEntry.isCond
     * and ConditionOrEffect.setIsCondition all rely on it, so a condition ID missing here would be
     * listed and handled as an effect.
     */
    public static boolean isCondCOE(int coe_id) {
        return coe_id == TRIGGER_COND_OBJ_TO_AREA ||
                coe_id == TRIGGER_COND_OBJ_TO_OBJ ||
                coe_id == TRIGGER_COND_OBJ_DESTROYED ||
                coe_id == TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT ||
                coe_id == TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION ||
                coe_id == TRIGGER_COND_OBJ_OWNED ||
                coe_id == TRIGGER_COND_PLAYER_TURN_NR_STARTED ||
                coe_id == TRIGGER_COND_PLAYER_TURN_COUNTDOWN ||
                coe_id == TRIGGER_COND_OBJS_IN_AREA ||
                coe_id == TRIGGER_COND_OBJ_HP_IS_BETW_NR ||
                coe_id == TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER ||
                coe_id == TRIGGER_COND_TECH_INVENTED ||
                coe_id == TRIGGER_COND_TECH_IN_PROGRESS ||
                coe_id == TRIGGER_COND_PLAYER_DEFEATED ||
                coe_id == TRIGGER_COND_GAME_DIFFICULTY ||
                coe_id == TRIGGER_COND_OBJ_SELECTED ||
                coe_id == TRIGGER_COND_GAME_STARTED ||
                coe_id == TRIGGER_COND_IS_ITEM_TYPE_ON_OBJS ||
                coe_id == TRIGGER_COND_IS_ITEM_ID_ON_OBJS;
    }

    /**
     * Loads the running save of the map at the given distance in the map list from the current
     * one, at most once per DataHolderForACall when it is found. If no map or no save global ID is
     * found, null is stored and the next request searches again.
     */
    private static Game getPreviousGameCached(DataHolderForACall dataForCall, String mapKey, String fileName, int distance) {
        if (dataForCall.previousGame == null) {
            // The distance comes from the caller; the bring-units effect passes -1 for the
            // previous map in the list.
            MapIdent prevMap = Maps.getMapIdentOfDistanceInList(mapKey, fileName, distance);
            Game r = null;
            if (prevMap != null) {
                String globalID = LocalSaveManager.getLs().getGlobalIDForMapName(prevMap.mapKey, false);
                if (!Tools.isStrEmpty(globalID)) {
                    r = LocalSaveManager.getLs().loadGameFromPhone(globalID, null);
                    Log.e("TRIGGER", "Prev map by searching");
                } else {
                    Log.e("TRIGGER", "Can not find referenced previous map running save");
                }
            }
            dataForCall.previousGame = r;
        } else {
            Log.e("TRIGGER", "Prev map from cache");
        }
        return dataForCall.previousGame;
    }

    /**
     * Builds a condition that becomes true once the unit on the given tile is gone; the tile is
     * turned into a Unit reference later by fillTriggerReferences.
     */
    public static ConditionOrEffect genCondObjDestroyed(int retID, int orderNr, int unit1Row, int unit1Col) {
        ConditionOrEffect r = new ConditionOrEffect(retID);
        r.id = retID;
        r.isCond = true;
        r.typeID = TRIGGER_COND_OBJ_DESTROYED;
        r.orderNr = orderNr;
        r.unit1Row = unit1Row;
        r.unit1Col = unit1Col;
        return r;
    }

    /**
     * Names a unit type instead of a tile; fillTriggerReferences binds unit1 to the first unit of
     * that type when no tile is set.
     */
    public static ConditionOrEffect genCondUniqueObjTypeDestroyed(int retID, int orderNr, int unitTypeID) {
        ConditionOrEffect r = new ConditionOrEffect(retID);
        r.id = retID;
        r.isCond = true;
        r.typeID = TRIGGER_COND_OBJ_DESTROYED;
        r.orderNr = orderNr;
        r.unitTypeID = unitTypeID;
        return r;
    }

    /**
     * The evaluator checks row and column inclusively between corner 1 and corner 2, so corner 1
     * must hold the smaller row and column or the condition can never hold.
     */
    public static ConditionOrEffect genCondObjToArea(int retID, int orderNr, int unit1Row, int unit1Col, int area1Row, int area1Col, int area2Row, int area2Col) {
        ConditionOrEffect r = new ConditionOrEffect(retID);
        r.isCond = true;
        r.typeID = TRIGGER_COND_OBJ_TO_AREA;
        r.orderNr = orderNr;
        r.unit1Row = unit1Row;
        r.unit1Col = unit1Col;
        r.areaRow1 = area1Row;
        r.areaCol1 = area1Col;
        r.areaRow2 = area2Row;
        r.areaCol2 = area2Col;
        return r;
    }

    public static ConditionOrEffect genEffDeclareVictory(int retID, int orderNr, int player1Nr) {
        ConditionOrEffect r = new ConditionOrEffect(retID);
        r.isCond = false;
        r.typeID = TRIGGER_EFF_DECLARE_VICTORY;
        r.orderNr = orderNr;
        r.player1Nr = player1Nr;
        return r;
    }

    public static ConditionOrEffect genEffDeleteObj(int retID, int orderNr, int unit1Row, int unit1Col) {
        ConditionOrEffect r = new ConditionOrEffect(retID);
        r.isCond = false;
        r.typeID = TRIGGER_EFF_DELETE_OBJ;
        r.orderNr = orderNr;
        r.unit1Row = unit1Row;
        r.unit1Col = unit1Col;
        return r;
    }

    /**
     * One factory for both directions; the flag chooses the enable or disable effect type and
     * everything else is identical.
     */
    public static ConditionOrEffect genEffEnableDisableFactory(int retID, int orderNr, int unitRow, int unitCol, boolean enableElseDisable) {
        ConditionOrEffect r = new ConditionOrEffect(retID);
        r.isCond = false;
        if (enableElseDisable) {
            r.typeID = TRIGGER_EFF_ENABLE_OBJ;
        } else {
            r.typeID = TRIGGER_EFF_DISABLE_OBJ;
        }
        r.orderNr = orderNr;
        r.unit1Row = unitRow;
        r.unit1Col = unitCol;
        return r;
    }

    public enum EMsgType {TOAST, DLG, CHAT}

    /**
     * A null message type leaves typeID at its default of zero, which matches no branch in
     * isConditionTrueInternal or execEffectSub, so such an effect does nothing.
     */
    public static ConditionOrEffect genEffPutMessage(int retID, int orderNr, int player1Nr, String message, EMsgType messageType) {
        ConditionOrEffect r = new ConditionOrEffect(retID);
        r.isCond = false;
        if (messageType == EMsgType.CHAT) r.typeID = TRIGGER_EFF_PUT_MESSAGE_CHAT;
        else if (messageType == EMsgType.DLG) r.typeID = TRIGGER_EFF_PUT_MESSAGE_DIALOG;
        else if (messageType == EMsgType.TOAST) r.typeID = TRIGGER_EFF_PUT_MESSAGE_TOAST;
        r.orderNr = orderNr;
        r.player1Nr = player1Nr;
        r.message = message;
        return r;
    }

    /**
     * Player and Unit fields of a condition are transient and come back null after
     * deserialization; this rebinds them from the stored global player IDs and unit IDs rather
     * than from tile positions, so units that moved are still found.
     */
    public static void updateTriggerReferences(Game game, ArrayList<Unit> units) {
        // With no unit list given, all units on the map are collected once and reused for every
        // lookup.
        if (units == null) units = game.mWorldMap.getAllPlayerUnits(null, 0);
        if (game.getTriggers() != null) {
            for (Trigger t : game.getTriggers()) {
                if (t.getConditionsOrEffects() != null) {
                    for (ConditionOrEffect x : t.getConditionsOrEffects()) {
                        if (x.getPlayerGID1() != null) {
                            x.setPlayer1(game.getPlayerByID(x.getPlayerGID1()));
                        }
                        if (x.getPlayerGID2() != null) {
                            x.setPlayer2(game.getPlayerByID(x.getPlayerGID2()));
                        }
                        if (x.getUnitID1() != null) x.setUnit1(game.mWorldMap.getUnitByID(x.getUnitID1(), units));
                        if (x.getUnitID2() != null) x.setUnit2(game.mWorldMap.getUnitByID(x.getUnitID2(), units));
                    }
                }
            }
        }
    }

    /**
     * Rebinds only the references whose stored unit ID equals this unit's ID, leaving every other
     * reference untouched.
     */
    public static void updateTriggerToUnitReferences(Game game, Unit u) {
        if (game.getTriggers() != null) {
            for (Trigger t : game.getTriggers()) {
                if (t.getConditionsOrEffects() != null) {
                    for (ConditionOrEffect x : t.getConditionsOrEffects()) {
                        if (x.getUnitID1() != null) if (u.getId() == x.getUnitID1()) x.setUnit1(u);
                        if (x.getUnitID2() != null) if (u.getId() == x.getUnitID2()) x.setUnit2(u);
                    }
                }
            }
        }
    }

    public static final String ITEM_EXCLUDE = "[EXCLUDE]";
    public static final String ITEM_AND = "[AND]";
    public static final String ITEM_NOT = "[ANDNOT]";

    // item filter: [AND] the next term must also match, [ANDNOT] the next term must not match,
    // [EXCLUDE] every following term is removed from the result

    public static int getNextTriggerID(ArrayList<Trigger> triggers) {
        // The next ID is the highest existing ID plus one; a null or empty list gives 1, and IDs 3
        // and 7 give 8, so gaps left by deleted triggers are never reused below the maximum.
        int r = 0;
        if (triggers != null) {
            for (Trigger t : triggers) {
                if (r < t.getId()) {
                    r = t.getId();
                }
            }
        }
        r++;
        return r;
    }

    /**
     * Categories of message values offered by a CoeTypeDef; FIXED means the value comes from its
     * fixedMessageParams list.
     */
    public enum ESpecParams {FIXED, SPECS, ITEM_OR_GROUPS, EFFECT_TYPES, SKIN_PACK_IDS, UNIT_STANCES, DECOR_ID, TEXT}

    /**
     * Converts an exact enum constant name to a Unit.ESpecUnitAction and returns null for unknown
     * text; null input also ends in null because the exception from valueOf is caught.
     */
    public static Unit.ESpecUnitAction isValidSpecUnitAction(String s) {
        Unit.ESpecUnitAction r = null;
        try {
            r = Unit.ESpecUnitAction.valueOf(s);
        } catch (Exception e) {
            // s is not ESpecUnitAction
        }
        return r;
    }

    /**
     * One condition or effect of a trigger. Serializable fields store what the editor set (tile
     * positions, player numbers, area, numbers, message, specs); the transient player and unit
     * fields are live references resolved by fillTriggerReferences or updateTriggerReferences and
     * stay null until then.
     */
    static public class ConditionOrEffect implements Serializable {
        private static final long serialVersionUID = -3362533592841356037L;
        private int id;
        /**
         * Tile position of the second object as chosen in the editor; null means no object was
         * set, which getInputFilled and fillTriggerReferences both test.
         */
        private Integer unit2Col = null;
        private Integer unit2Row = null;
        private Integer unit1Col = null;
        private Integer unit1Row = null;
        /**
         * Area corners: corner 1 is the top-left and corner 2 the bottom-right of an inclusive
         * rectangle, and corner 2 may hold C_VALUE_AREA_BOTTOM_RIGHT_OF_MAP.
         */
        private int areaRow2;
        private int areaRow1;
        private int areaCol1;
        private int areaCol2;
        /**
         * Free text whose meaning depends on the type: a message, a command, an item filter, a
         * stance name, a decor ID, or one of the fixed choices.
         */
        private String message;
        /**
         * Stored player number: a 1-based index into game.players, C_PLAYER_NR_NEUTRAL,
         * C_PLAYER_NR_ALL_PLAYERS, or null for unset.
         */
        private Integer player1Nr = null;
        private transient Player player1;
        private Integer player2Nr = null;
        private transient Player player2;
        /**
         * Target trigger of the activate and deactivate effects; fillTriggerReferences overwrites
         * it with int1 for every condition or effect.
         */
        private int triggerID;
        /**
         * General number input Nr1; by type it is a count, a turn number, a countdown length, a
         * stat delta, an amount or a player number in the previous map.
         */
        private int int1;
        /**
         * General number input Nr2; by type it is an HP upper bound, a spawn radius or a chance in
         * thousandths.
         */
        private int int2;
        private int typeID;
        Defines.EController controller;
        /**
         * Marks a condition; Trigger.getSummary, the trigger runner and preserveTriggerConsistency
         * read this field directly, so it must agree with typeID, which setIsCondition restores.
         */
        boolean isCond;
        int orderNr;
        private int unitTypeID;
        /**
         * Extra unit types from ObjTypeMore; they widen area filters, tech checks, spawns and
         * buildable lists beyond the single unitTypeID.
         */
        public ArrayList<Integer> unitTypeIDs;
        int locCol;
        int locRow;
        int valueID;
        int techTypeID;
        /**
         * Negates the result in isConditionTrue; side effects inside the evaluation, such as the
         * countdown decrement, happen whether or not the result is inverted.
         */
        boolean isInverted = false;
        /**
         * Optional flags from ECondEffSpec; null and empty both mean no flags.
         */
        public ArrayList<ECondEffSpec> specs;
        int raceID; // only checked in multi-race games
        int internalCounter; // countdown state of TRIGGER_COND_PLAYER_TURN_COUNTDOWN
        /**
         * Live unit references, rebuilt after loading; effects use unit1 as their default target.
         */
        private transient Unit unit1 = null;
        private transient Unit unit2 = null;
        /**
         * Stable unit IDs recorded when references are filled, used to find the same units again
         * after a save is loaded.
         */
        private Integer unitID1 = null;
        private Integer unitID2 = null;
        /**
         * Global IDs of the referenced players, recorded by fillTriggerReferences and used by
         * updateTriggerReferences.
         */
        private String playerGID1 = null;
        private String playerGID2 = null;

        /**
         * Only the ID is set; type, condition flag and inputs keep their defaults of zero, false
         * and null until assigned.
         */
        public ConditionOrEffect(int retID) {
            id = retID;
        }

        /**
         * ONLY_ON_ values are map-setup filters applied by preserveTriggerConsistency; the others
         * change how effects choose types or spawn units.
         */
        public enum ECondEffSpec {
            ONLY_IF_ANY_ENEMY_HUMAN_OWNS_IT_TOO,
            ONLY_ON_FEW_TC,
            ONLY_ON_NORMAL_TC,
            ONLY_ON_MANY_TC,
            ONLY_ON_NO_TECH,
            ONLY_ON_ALL_TECH,
            TECH_OR_UNITS_RANDOM,
            SPAWN_INSIDE,
            SPAWN_TO_REPLACE,
            SPAWN_BY_TYPE_CHANGE,
            SPAWN_AS_UC,
            SPAWN_MULTIPLY_TC_AMOUNT
        }

        public boolean getIsCondition() {
            return isCond;
        }

        /**
         * Identifies the effect that loads a previous map's save, so it can be recognised without
         * repeating the ID comparison.
         */
        public boolean isEffectBringerFromPrevMap() {
            return typeID == TriggerManager.TRIGGER_EFF_BRING_UNITS_FROM_PREV_MAP;
        }

        /**
         * Selects specs purely by the ONLY_ON_ name prefix, so renaming one of them changes
         * whether it counts as a global filter.
         */
        public static ArrayList<ECondEffSpec> getGlobalSpecs() {
            ArrayList<ECondEffSpec> r = new ArrayList<>();
            for (ECondEffSpec x : ECondEffSpec.values()) {
                if (x.name().startsWith("ONLY_ON_")) r.add(x);
            }
            return r;
        }

        /**
         * Recomputes isCond from typeID, used after typeID changes so the flag and the registry
         * agree.
         */
        public void setIsCondition() {
            isCond = isCondCOE(getTypeID());
        }

        /**
         * Conditions of every type are evaluated through here so that isInverted applies
         * uniformly.
         */
        public boolean isConditionTrue(Game game) {
            if (isInverted) {
                return !isConditionTrueInternal(game);
            } else {
                return isConditionTrueInternal(game);
            }
        }

        /**
         * Linear search in the spec list; a null list means no specs.
         */
        public boolean hasSpec(ECondEffSpec findWhat) {
            if (specs == null) return false;
            for (ECondEffSpec x : specs) {
                if (x == findWhat) return true;
            }
            return false;
        }

        /**
         * Creates the list on first use and ignores duplicates, so each spec appears at most once.
         */
        public void addSpec(ECondEffSpec toAdd) {
            if (specs == null) specs = new ArrayList<>();
            if (!specs.contains(toAdd)) {
                specs.add(toAdd);
            }
        }

        public void removeSpec(ECondEffSpec toRemove) {
            if (specs == null) return;
            if (specs.contains(toRemove)) specs.remove(toRemove);
        }

        /**
         * Keeps the extra type list free of duplicates when adding; removal uses Integer.valueOf
         * so ArrayList removes the matching value instead of treating the number as an index.
         */
        public void addRemoveUnitType(int unitType, boolean isAdd) {
            if (isAdd) {
                if (unitTypeIDs == null) unitTypeIDs = new ArrayList<>();
                if (!unitTypeIDs.contains(unitType)) {
                    unitTypeIDs.add(unitType);
                }
            } else {
                if (unitTypeIDs == null) return;
                if (unitTypeIDs.contains(unitType)) {
                    unitTypeIDs.remove(Integer.valueOf(unitType));
                }
            }
        }

        /**
         * Short debug text with type name, raw message and both player numbers.
         */
        public String logMe() {
            return TriggerManager.getCOETypeName(getTypeID()) + " " + getMessage() + " players:" + getPlayer1Nr() + "/" + getPlayer2Nr() + ",";
        }

        /**
         * Builds a one-line description from the short type name plus each filled input the type
         * uses, in a fixed order: player, number, object name, object type, message. For example a
         * toast for player 2 with message "Hello" gives "Msg toast P2:Hello".
         */
        public String getSummary(Game game) {
            isAllMandatoryGiven(game.mWorldMap);
            final int STR_MAX = 12;
            String r = TriggerManager.getCOEShortName(typeID);

            List<String> inputs = TriggerManager.getCOEInputs(typeID);
            if (inputs != null) {
                if (inputs.contains(C_PLAYER1)) {
                    if (getPlayer1Nr() != null) {
                        r += " P" + getPlayer1Nr();
                    }
                }
                if (inputs.contains(C_NR1)) {
                    // Zero counts as unset, so a Nr1 of zero is left out of the summary.
                    if (getInt1() != 0) {
                        r += " N" + getInt1();
                    }
                }
                if (inputs.contains(C_OBJ_XY)) {
                    if (getUnit1Row() != null && getUnit1Col() != null) {
                        Unit u = game.mWorldMap.getTileUnit(getUnit1Row().intValue(), getUnit1Col().intValue());
                        if (u != null) {
                            r += " " + Tools.strToLength(u.name(), STR_MAX);
                        }
                    }
                }
                if (inputs.contains(C_OBJ_TYPE)) {
                    if (getUnitTypeID() != 0) {
                        r += " " + Tools.strToLength(FileHandling.getUnitNiceName(getUnitTypeID()), STR_MAX);
                    }
                }
                if (inputs.contains(C_MESSAGE)) {
                    if (!Tools.isStrEmpty(getMessage())) {
                        r += ":" + Tools.strToLength(getMessage(), 40);
                    }
                }
            }
            return r;
        }

        /**
         * Evaluates by type in one chain of branches, each returning its own result; an unknown
         * type falls through to false. Some branches change state, so a call is not free of side
         * effects.
         */
        public boolean isConditionTrueInternal(Game game) {
            if (Defines.isL()) Defines.logv("AOS-TRIGGER", "cond check: " + getTypeID() + "");
            boolean r = false;

            if (getTypeID() == TRIGGER_COND_OBJ_TO_AREA) {
                if (getUnit1() != null && getUnit1().isAlive()) {
                    // Inclusive rectangle test: a unit at row 5, column 3 is inside corners
                    // (4,2)-(6,3) but not inside (4,4)-(6,6).
                    r = (getUnit1().getSafeColLATER() >= getAreaCol1() && getUnit1().getSafeColLATER() <= getAreaCol2()
                            && getUnit1().getSafeRowLATER() >= getAreaRow1() && getUnit1().getSafeRowLATER() <= getAreaRow2());
                }
                return r;
            } else if (getTypeID() == TRIGGER_COND_OBJS_IN_AREA) {
                // Needs at least Nr1 matching units in the area, filtered by type and player; with
                // Nr1 of 3 and four matching units it is true, while Nr1 of zero is always false.
                return getInt1() > 0 && effectGetUnitsInArea(game).size() >= getInt1();

            } else if (getTypeID() == TRIGGER_COND_OBJ_TO_OBJ) {
                // First form: both specific objects alive and closer than distance 2.
                if (getUnit1() != null && getUnit1().isAlive() && getUnit2() != null && getUnit2().isAlive()) {
                    if (WorldMap.getUnitDistance(getUnit1(), getUnit2()) < 2) {
                        r = true;
                    }
                } else {
                    // Second form, used when either object is missing or dead: any adjacent unit
                    // owned by Player1, of ObjType when one is set, satisfies the condition; the
                    // loop stops at the first match.
                    if (getUnit2() != null && getUnit2().isAlive() && getPlayer1() != null) {
                        for (WorldMap.TileLocation loc : game.mWorldMap.getValidAdjacentTiles(getUnit2())) {
                            Unit u = game.mWorldMap.getTileUnit(loc);
                            if (u != null && u.getPlayer() == getPlayer1()) {
                                if (getUnitTypeID() == 0 || u.type == getUnitTypeID()) {
                                    r = true;
                                    break;
                                }
                            }
                        }
                    }
                }
                return r;
            } else if (getTypeID() == TRIGGER_COND_OBJ_HP_IS_BETW_NR) {
                boolean unitFound = getUnit1() != null && getUnit1().isAlive();
                float rangeMin = getInt1();
                float rangeMax = getInt2();
                if (unitFound) {
                    // Nr2 of zero means no upper limit other than the unit's own hpMax.
                    if (rangeMax == 0) {
                        rangeMax = getUnit1().hpMax;
                    }
                    r = (getUnit1().hp >= rangeMin && getUnit1().hp <= rangeMax);
                } else {
                    // A missing or dead unit counts as HP zero, so the condition holds for it only
                    // when the lower bound is zero.
                    r = (rangeMin == 0);
                }
                return r;
            } else if (getTypeID() == TRIGGER_COND_OBJ_DESTROYED) {
                // Once unit1 is found missing or dead, both the reference and the stored ID are
                // cleared, so later rebinding by ID cannot attach it to another unit and the
                // condition keeps reporting destroyed.
                r = (getUnit1() != null && getUnit1().isAlive());
                if (!r) {
                    setUnit1(null);
                    setUnitID1(null);
                }
                return !r;
            } else if (getTypeID() == TRIGGER_COND_OBJ_HAS_NO_REMAIN_MOVEMENT) {
                // Alive and with zero remaining movement; a dead unit never satisfies it.
                r = (getUnit1() != null && getUnit1().isAlive() && getUnit1().getRemainingMovement() == 0);
                return r;
            } else if (getTypeID() == TRIGGER_COND_OBJ_HAS_NO_REMAIN_ACTION) {
                r = (getUnit1() != null && getUnit1().isAlive() && !getUnit1().isRemainingAction());
                return r;
            } else if (getTypeID() == TRIGGER_COND_OBJ_OWNED) {
                r = (getPlayer1() != null && getUnit1() != null && getUnit1().isAlive() && getUnit1().getPlayer() == getPlayer1());
                return r;
            } else if (getTypeID() == TRIGGER_COND_TECH_INVENTED) {
                // True when at least one candidate player owns every required tech, meaning
                // ObjType plus all of ObjTypeMore. Without Player1 the candidates are all
                // non-neutral players; with types 10 and 11, a player owning only 10 does not
                // count. An ObjType of zero makes it false.
                if (getUnitTypeID() != 0) {
                    ArrayList<Player> players = new ArrayList<>();
                    if (getPlayer1() != null) {
                        players.add(getPlayer1());
                    } else {
                        for (Player player : game.players) {
                            if (!player.isNeutral()) {
                                players.add(player);
                            }
                        }
                    }
                    ArrayList<Integer> checkVersusNeeds = new ArrayList<>();
                    checkVersusNeeds.add(getUnitTypeID());
                    if (unitTypeIDs != null) checkVersusNeeds.addAll(unitTypeIDs);

                    // The inner loop keeps checking after a missing tech; only allFound matters,
                    // so the outcome is the same.
                    for (Player player : players) {
                        boolean allFound = true;
                        for (Integer need : checkVersusNeeds) {
                            if (!player.hasTech(need)) {
                                allFound = false;
                            }
                        }
                        if (allFound) return true;
                    }
                }

                return false;
            } else if (getTypeID() == TRIGGER_COND_TECH_IN_PROGRESS) {
                // Asks whether a building of Player1, or of any player when Player1 is unset, is
                // currently producing ObjType.
                if (getUnitTypeID() != 0) {
                    if (getPlayer1() != null) {
                        return getPlayer1().findBuildingThatIsBuildingThis(getUnitTypeID(), false) != null;
                    } else {
                        for (Player player : game.players) {
                            if (player.findBuildingThatIsBuildingThis(getUnitTypeID(), false) != null) return true;
                        }
                        return false;
                    }
                }
                return false;
            } else if (getTypeID() == TRIGGER_COND_PLAYER_DEFEATED) {

                if (getPlayer1() != null) {
                    r = getPlayer1().isDefeated();
                }
                if (Defines.isL()) Log.v("AOS-TRIGGER", "TRIGGER_COND_PLAYER_DEFEATED?: " + r + " player:" + Player.logMeSafe(getPlayer1()));
                return r;
            } else if (getTypeID() == TRIGGER_COND_OBJ_VISIBLE_TO_PLAYER) {
                // Only true during Player1's own turn, so visibility is sampled from that player's
                // point of view at turn time.
                r = (getPlayer1() != null && game.turnHandler.getCurrentPlayer() == getPlayer1() && getUnit1() != null && getUnit1().isAlive()
                        && getPlayer1().isTileVisibleToPlayer(getUnit1()));
                return r;
            } else if (getTypeID() == TRIGGER_COND_PLAYER_TURN_NR_STARTED) {
                // True during Player1's turn once that player's turn count has reached Nr1, so
                // every later turn also satisfies it.
                r = (getPlayer1() != null && game.turnHandler.getCurrentPlayer() == getPlayer1() && getPlayer1().getPlayerIsInTurn() >= getInt1());
                return r;
            } else if (getTypeID() == TRIGGER_COND_GAME_STARTED) {
                return true;
            } else if (getTypeID() == TRIGGER_COND_PLAYER_TURN_COUNTDOWN) {
                // counts down once per turn of player1, true when the counter is used up
                if (getPlayer1() != null && game.turnHandler.getCurrentPlayer() == getPlayer1()) {
                    // Each evaluation on Player1's turn spends one unit: with Nr1 of 2 the first
                    // two checks return false and leave zero, the third returns true. The counter
                    // is not reset on success, so it stays true until an activate effect or
                    // fillTriggerReferences reloads it from Nr1.
                    if (internalCounter > 0) {
                        internalCounter--;
                    } else return true;
                }
                return false;

            } else if (TRIGGER_COND_GAME_DIFFICULTY == getTypeID()) {
                // Each accepted text maps to one controller value compared with game.difficulty:
                // EASY to AI2, HARD to AI1, ULTRA HARD to AI3 and IMPOSSIBLE to AI4; other text or
                // an empty message yields false.
                if (!ZTSPacket.isStrEmpty(getMessage())) {
                    if (ZTSPacket.cmpString(getMessage(), "EASY")) {
                        if (game.difficulty == Defines.EController.AI2) {
                            return true;
                        }
                    } else if (ZTSPacket.cmpString(getMessage(), "HARD")) {
                        if (game.difficulty == Defines.EController.AI1) {
                            return true;
                        }
                    } else if (ZTSPacket.cmpString(getMessage(), "ULTRA HARD")) {
                        if (game.difficulty == Defines.EController.AI3) {
                            return true;
                        }
                    } else if (ZTSPacket.cmpString(getMessage(), "IMPOSSIBLE")) {
                        if (game.difficulty == Defines.EController.AI4) {
                            return true;
                        }
                    }
                }
                return false;
            } else if (TRIGGER_COND_OBJ_SELECTED == getTypeID()) {
                if (getUnit1() != null) {
                    // Selected means the map UI highlights this exact unit; with Player1 unset any
                    // current player counts, otherwise it must be Player1's turn.
                    boolean unitIsSelected = (getUnit1().map.mapUiConnector.getHighLightedUnit() == getUnit1());
                    boolean playerCorrect = (getPlayer1() == null || getPlayer1() == getUnit1().map.turnHandler.getCurrentPlayer());
                    return (unitIsSelected && playerCorrect);
                }
                return false;
            } else if (TRIGGER_COND_IS_ITEM_TYPE_ON_OBJS == getTypeID()) {
                // Counts live units carrying a matching item group or type among the filtered area
                // units plus unit1, stopping as soon as Nr1 is reached. With Nr1 of zero a
                // non-empty message is enough, since any count is at least zero.
                if (!Tools.isStrEmpty(getMessage())) {
                    ArrayList<Unit> units = effectGetUnitsInArea(game);
                    if (getUnit1() != null) units.add(getUnit1());
                    int found = 0;
                    for (Unit u : units) {
                        if (u.isAlive() && u.hasInventory() && u.getInventory().findItemGroupOrType(getMessage()) != null) {
                            found++;
                            if (found >= getInt1()) break;
                        }
                    }
                    r = found >= getInt1();
                }
                return r;
            } else if (TRIGGER_COND_IS_ITEM_ID_ON_OBJS == getTypeID()) {
                if (!Tools.isStrEmpty(getMessage())) {
                    ArrayList<Unit> units = effectGetUnitsInArea(game);
                    if (getUnit1() != null) units.add(getUnit1());
                    int found = 0;
                    for (Unit u : units) {
                        if (u.isAlive() && u.hasInventory() && u.getInventory().findItem(getMessage()) != null) {
                            found++;
                            if (found >= getInt1()) break;
                        }
                    }
                    r = found >= getInt1();
                }
                return r;
            }
            // Reached only for effect IDs or unregistered types.
            return false;
        }

        private int effectPutObjInTile(Game game, int row, int col) {
            int i = 0;
            if (getPlayer1() != null && getUnitTypeID() != 0) {
                i = effectPutObjInTileSub(game, row, col, getUnitTypeID(), getPlayer1());
            }
            return i;
        }

        private int effectPutObjInTileSub(Game game, int row, int col, int type, Player p) {
            return effectPutObjInTileSub(game, row, col, type, null, p);
        }

        /**
         * Returns 1 when the tile is empty and building the type there is possible, otherwise 0;
         * the count reflects that check, so it is 1 even if the unit creation call returns null.
         * sourceUnit, when given, passes on its inventory.
         */
        private int effectPutObjInTileSub(Game game, int row, int col, int type, Unit sourceUnit, Player p) {
            int i = 0;
            Unit uNew = null;
            if (game.mWorldMap.isTileEmpty(row, col)) {
                WorldMap.TileLocation loc = game.mWorldMap.getTileLocation(row, col);
                i += game.mWorldMap.getBuildIsPossibleWithBasepoint(type, loc) ? 1 : 0;
                if (i > 0) {
                    boolean spawnedOn = false;
                    // With SPAWN_AS_UC, types whose sample can be mended are started as a
                    // structure core; if that is not possible or returns null, the ordinary spawn
                    // below runs instead.
                    if (hasSpec(ECondEffSpec.SPAWN_AS_UC)) {
                        Unit ucs = UnitSamples.getSample(type);
                        if (ucs.canBeMended(null)) {
                            uNew = game.mWorldMap.mapUiConnector.buildStructureCore(ucs.type, p, loc.row, loc.column);
                            if (uNew != null) spawnedOn = true;
                        }
                    }
                    if (!spawnedOn) {
                        // The owner is revived before the ordinary spawn, so spawning for a player
                        // whose status has ended brings that player back.
                        game.setPlayerStatusRevivePlayerIfNeeded(p);
                        uNew = game.mWorldMap.mapUiConnector.addUnitToGameCall(type, p, null, loc);
                    }
                }
            }
            // the new unit takes over the inventory of the source unit
            if (i > 0 && sourceUnit != null && uNew != null && sourceUnit.hasInventory()) {
                // The same inventory object is assigned to the new unit, not a copy; its owner is
                // then switched and its item effects recomputed for the new unit.
                uNew.inventory = sourceUnit.inventory;
                uNew.getInventory().setNewOwnerUnit(uNew);
                uNew.getInventory().reInitializeAllItemEffects(false);
            }
            return i;
        }

        /**
         * Spawns for Player1 only when the tile's current unit is exactly
         * destroyedUnitForTransfer, so passing null restricts spawning to tiles with no unit.
         * Returns 1 whenever that match and the build check pass, regardless of the creation
         * result.
         */
        private int effectPutObjInTileOrInBuilding(Game game, Unit destroyedUnitForTransfer, int row, int col) {
            int i = 0;
            if (getPlayer1() != null && getUnitTypeID() != 0) {
                WorldMap.TileLocation loc = game.mWorldMap.getTileLocation(row, col);
                if (game.mWorldMap.getBuildOrSpawnIsPossibleWithBasepoint(getUnitTypeID(), loc)) {
                    // The revive call comes before the tile check, so it runs even when no unit
                    // ends up being spawned.
                    game.setPlayerStatusRevivePlayerIfNeeded(getPlayer1());
                    Unit existingUnit = game.mWorldMap.getTileUnit(loc);
                    if (destroyedUnitForTransfer == existingUnit) {
                        boolean spawnedOn = false;
                        if (hasSpec(ECondEffSpec.SPAWN_AS_UC)) {
                            Unit ucs = UnitSamples.getSample(getUnitTypeID());
                            if (ucs.canBeMended(null)) {
                                Unit uNew = game.mWorldMap.mapUiConnector.buildStructureCore(ucs.type, getPlayer1(), loc.row, loc.column);
                                if (uNew != null) spawnedOn = true;
                            }
                        }
                        if (!spawnedOn) {
                            // The existing unit is handed to the spawn call, which is how spawning
                            // into the unit already on the tile is requested.
                            game.mWorldMap.mapUiConnector.addUnitToGameCall(getUnitTypeID(), getPlayer1(), existingUnit, loc);
                        }
                        i += 1;
                    }
                }
            }
            return i;
        }

        /**
         * Returns units of the given player inside the stored rectangle whose type is the single
         * type or in the optional list; with no types given every type matches. The player
         * argument is passed straight to getAllPlayerUnits.
         */
        private ArrayList<Unit> effectGetUnitsInArea(Game game, int singleTypeIDOrZero, ArrayList<Integer> typeIDsOptional, Player player) {
            ArrayList<Integer> typesFromInput = new ArrayList<>();
            if (typeIDsOptional != null && typeIDsOptional.size() > 0) {
                typesFromInput.addAll(typeIDsOptional);
            }
            if (singleTypeIDOrZero > 0) {
                typesFromInput.add(singleTypeIDOrZero);
            }
            ArrayList<Unit> rMatchedObj = new ArrayList<>();
            ArrayList<Unit> a = game.mWorldMap.getAllPlayerUnits(player, 0);
            for (Unit u : a) {
                if (u.isInArea(getAreaRow1(), getAreaCol1(), getAreaRow2(), getAreaCol2())) {
                    if (typesFromInput.size() == 0 || typesFromInput.contains(u.type)) {
                        rMatchedObj.add(u);
                    }
                }
            }
            return rMatchedObj;
        }

        /**
         * Applies the condition's own ObjType, ObjTypeMore and Player1 filters.
         */
        ArrayList<Unit> effectGetUnitsInArea(Game game) {
            return effectGetUnitsInArea(game, getUnitTypeID(), unitTypeIDs, getPlayer1());
        }

        /**
         * Checks whether the registry lists the input name for this type; execEffect uses it to
         * decide whether the area pass applies.
         */
        private boolean isEffectHaveInputType(String inputName) {
            List<String> inputs = TriggerManager.getCOEInputs(typeID);
            if (inputs != null) {
                for (String x : inputs) {
                    if (ZTSPacket.cmpString(x, inputName)) return true;
                }
            }
            return false;
        }

        public enum EExecAfterTaskNOTUSED_NOT_ON_UNITY {NONE, REFRESH_PLAYER_VISIBILITY}

        /**
         * Runs this effect for all its targets; results from execEffectSub are collected without
         * duplicates, so a requested visibility refresh runs once at the end rather than once per
         * unit.
         */
        public void execEffect(Trigger trig, Game game, DataHolderForACall dataForCall) {
            ConditionOrEffect x = this;
            // unit1 as resolved for this effect; the area pass skips it so that the final call
            // handles it exactly once, even when it stands inside the area.
            Unit z = x.getUnit1();
            ArrayList<EExecAfterTaskNOTUSED_NOT_ON_UNITY> afterTasksToExec = new ArrayList<ConditionOrEffect.EExecAfterTaskNOTUSED_NOT_ON_UNITY>();

            // Every effect whose inputs include C_AREA_XY1 takes this path once the second corner
            // is non-zero, and that includes whole-area effects such as DELETE_OBJS or SET_DECOR.
            // The body of execEffectSub then runs once for each live unit in the rectangle and
            // once more for unit1. The area scan here has no type or player filter; each branch
            // applies its own. CHANGE_OBJ_POSITION, CREATE_OBJS and BRING_UNITS_FROM_PREV_MAP are
            // left out because their area is a target location, not a selection.
            if (!isCond && getTypeID() != TRIGGER_EFF_CHANGE_OBJ_POSITION && getTypeID() != TRIGGER_EFF_CREATE_OBJS && getTypeID() != TRIGGER_EFF_BRING_UNITS_FROM_PREV_MAP && (getAreaRow2() + getAreaCol2() > 0) && isEffectHaveInputType(C_AREA_XY1)) {
                ArrayList<Unit> units = effectGetUnitsInArea(game, 0, null, null);
                for (Unit u : units) {
                    if (u != z && u.isAlive()) { // "z" is defacto getUnit1()
                        EExecAfterTaskNOTUSED_NOT_ON_UNITY afterTask = execEffectSub(trig, game, u, dataForCall);
                        if (!afterTasksToExec.contains(afterTask)) afterTasksToExec.add(afterTask);
                    }
                }
            }

            {
                // Runs even when unit1 is null; branches that need a unit check for null
                // themselves, and branches that ignore the unit act globally.
                EExecAfterTaskNOTUSED_NOT_ON_UNITY afterTask = execEffectSub(trig, game, z, dataForCall);
                if (!afterTasksToExec.contains(afterTask)) afterTasksToExec.add(afterTask);
            }

            // NONE is dropped so only real follow-up tasks remain.
            afterTasksToExec.remove(EExecAfterTaskNOTUSED_NOT_ON_UNITY.NONE);
            if (afterTasksToExec.size() > 0) {
                for (EExecAfterTaskNOTUSED_NOT_ON_UNITY task : afterTasksToExec) {
                    if (task == EExecAfterTaskNOTUSED_NOT_ON_UNITY.REFRESH_PLAYER_VISIBILITY) {
                        for (Player player : game.players) {
                            player.refreshVisibility(true, false);
                        }
                    }
                }
            }
        }

        /**
         * Single dispatch on typeID for one target unit z. Branches that act on a unit use z and
         * check it; the others act on players, the map or triggers and ignore z, so calling this
         * once per area unit repeats them.
         */
        private EExecAfterTaskNOTUSED_NOT_ON_UNITY execEffectSub(Trigger trig, Game game, Unit z, DataHolderForACall dataForCall) {
            EExecAfterTaskNOTUSED_NOT_ON_UNITY afterTaskToExec = EExecAfterTaskNOTUSED_NOT_ON_UNITY.NONE;
            if (Defines.isL()) Defines.logv("AOS-TRIGGER", "effext exec:" + getTypeID() + "");
            int i;
            if (getTypeID() == TRIGGER_EFF_ACTIVATE_TRIGGER) {
                if (game.getTriggers() != null) {
                    for (Trigger tr : game.getTriggers()) {
                        // A trigger is switched on when its ID matches either triggerID or Nr1;
                        // since fillTriggerReferences copies Nr1 into triggerID, both normally
                        // hold the same value.
                        if (tr.getId() == getTriggerID() || tr.getId() == getInt1()) {
                            Log.e("TRIGGER", "TRIGGER_EFF_ACTIVATE_TRIGGER:" + tr.getId() + "");
                            tr.setOn(true);
                            // Reactivating restarts every countdown condition of the target
                            // trigger from its Nr1, so the countdown waits the full number of
                            // turns again.
                            for (ConditionOrEffect coe : tr.getConditionsOrEffects()) {
                                if (coe != null && coe.typeID == TRIGGER_COND_PLAYER_TURN_COUNTDOWN) {
                                    coe.internalCounter = coe.getInt1();
                                }
                            }
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_DEACTIVATE_TRIGGER) {
                if (game.getTriggers() != null) {
                    for (Trigger tr : game.getTriggers()) {
                        if (tr.getId() == getTriggerID() || tr.getId() == getInt1()) {
                            Log.e("TRIGGER", "TRIGGER_EFF_DEACTIVATE_TRIGGER:" + tr.getId() + "");
                            // Deactivating leaves countdown counters as they are.
                            tr.setOn(false);
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CREATE_OBJ) {
                // Uses only the first area corner and places a single object.
                if (getPlayer1() != null && getUnitTypeID() != 0) {
                    effectPutObjInTileSub(game, getAreaRow1(), getAreaCol1(), getUnitTypeID(), getPlayer1());
                }
            } else if (getTypeID() == TRIGGER_EFF_DECLARE_VICTORY) {
                if (getPlayer1() != null) {
                    game.gameOverPlayerVictor(getPlayer1(), getMessageTranslated());
                }
            } else if (getTypeID() == TRIGGER_EFF_PUT_MESSAGE_TOAST) {
                // Message effects show only when Player1 is the player currently observing, so for
                // everyone else they are silent.
                if (getPlayer1() != null && getPlayer1() == game.turnHandler.getCurrentObservingPlayerStealthsSafe()) {
                    game.mWorldMap.mapUiConnector.showMessage(null, getMessageTranslated(), true);
                }
            } else if (getTypeID() == TRIGGER_EFF_PUT_MESSAGE_CHAT) {
                if (getPlayer1() != null && getPlayer1() == game.turnHandler.getCurrentObservingPlayerStealthsSafe()) {
                    game.getGameMessages().new MessageLogItem(game, getPlayer1(), GameMessages.EMessageTargetType.SINGLE_PLAYER, getPlayer1(), null, getMessageTranslated(), 0, 0);
                }
                // The messages screen is opened even when the chat line was not added for the
                // observing player.
                game.mWorldMap.mapUiConnector.showMessagesActivity();
            } else if (getTypeID() == TRIGGER_EFF_PUT_MESSAGE_DIALOG) {
                if (getPlayer1() != null && getPlayer1() == game.turnHandler.getCurrentObservingPlayerStealthsSafe()) {
                    game.mWorldMap.mapUiConnector.showMessage(null, getMessageTranslated(), false);
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_OWNER) {
                // Player1 is the new owner, so only the type filter decides which unit is
                // converted.
                if (getPlayer1() != null && isTypeFittingAliveUnit(z)) {
                    game.setPlayerStatusRevivePlayerIfNeeded(getPlayer1());
                    z.applyConvert(getPlayer1(), false, null);
                }
            } else if (getTypeID() == TRIGGER_EFF_DELETE_OBJ) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    game.mWorldMap.deleteUnit(z, null);
                }
            } else if (getTypeID() == TRIGGER_EFF_REVEAL_SPOT) {
                // Reveals for the player whose turn it is, regardless of Player1.
                game.turnHandler.getCurrentPlayer().shopItemRevealerExecute(getAreaRow1(), getAreaCol1());
            } else if (getTypeID() == TRIGGER_EFF_DISABLE_OBJS || getTypeID() == TRIGGER_EFF_ENABLE_OBJS) {
                // Uses the area with the effect's type and player filters, then sets the disabled
                // flag on each live unit in it.
                ArrayList<Unit> units = effectGetUnitsInArea(game);
                for (Unit u : units) {
                    if (u.isAlive()) {
                        u.isSetDisabled = getTypeID() == TRIGGER_EFF_DISABLE_OBJS;
                        // Called for enable and disable alike; in the single-unit branches it is
                        // followed by a status indicator update and a visibility refresh.
                        u.revokeUnitOnNextTurn();
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_DISABLE_OBJ) {
                if (isTypeFittingAliveUnit(z)) {
                    z.isSetDisabled = true;
                    z.revokeUnitOnNextTurn();
                    z.map.mapUiConnector.updateUiUnitStatusIndicators(z, null, false);
                    z.getPlayer().refreshVisibility(true, true, true);
                }
            } else if (getTypeID() == TRIGGER_EFF_ENABLE_OBJ) {
                if (isTypeFittingAliveUnit(z)) {
                    z.isSetDisabled = false;
                    z.revokeUnitOnNextTurn();
                    z.map.mapUiConnector.updateUiUnitStatusIndicators(z, null, false);
                    z.getPlayer().refreshVisibility(true, true, false);
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_VIEW) {
                // Raises the screen-centre flag before moving the camera, so a query made
                // afterwards reports the move.
                wasScreenCenterExecutedSinceLast = true;
                game.mWorldMap.mapUiConnector.centerOnTile(getAreaRow1(), getAreaCol1());
            } else if (getTypeID() == TRIGGER_EFF_CREATE_OBJS) {
                if (getPlayer1() != null && getUnitTypeID() != 0) {
                    // Target per type: Nr1 times the town-centre multiplier. Nr1 of 3 with
                    // SPAWN_MULTIPLY_TC_AMOUNT on a NORMAL map gives 6 for each listed type; Nr1
                    // of zero means fill every feasible tile.
                    int objects = getInt1() * getMulTCAmountMultiplier(game);
                    ArrayList<Integer> typesFromInput = new ArrayList<>();
                    typesFromInput.add(getUnitTypeID());
                    if (unitTypeIDs != null) typesFromInput.addAll(unitTypeIDs);
                    Log.e("SPAWN", "is random:" + hasSpec(ECondEffSpec.TECH_OR_UNITS_RANDOM) + " types:" + Tools.logArray(typesFromInput));
                    // Without race filtering, keeps all listed types or, with the random spec, one
                    // chosen at random.
                    typesFromInput = getUnitTypesFiltered(getPlayer1(), typesFromInput, hasSpec(ECondEffSpec.TECH_OR_UNITS_RANDOM), false);
                    Log.e("SPAWN", "filtered types:" + Tools.logArray(typesFromInput));
                    // Tiles of the rectangle in spiral order; the Safe getters replace the
                    // far-edge sentinel with the map size.
                    ArrayList<WorldMap.TileLocation> spiral = game.mWorldMap.getTilesInSpiral(getAreaRow1(), getAreaCol1(), getAreaRow2Safe(game), getAreaCol2Safe(game));
                    Player p = getPlayer1();
                    // The counter restarts per type and the same tiles are reused, so a tile
                    // filled by one type simply fails the empty check for the next.
                    for (Integer type : typesFromInput) {
                        int i2 = 0;
                        for (WorldMap.TileLocation loc : spiral) {
                            if (objects == 0 || objects > i2) {
                                i2 += effectPutObjInTileSub(game, loc.row, loc.column, type, p);
                            } else break;
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJS_OWNER) {
                ArrayList<Unit> units = effectGetUnitsInArea(game);
                // Player2 is the new owner; without it nothing changes, while Player1 only filters
                // which units are selected.
                if (getPlayer2() != null) {
                    for (Unit u : units) {
                        if (u.isAlive()) {
                            game.setPlayerStatusRevivePlayerIfNeeded(getPlayer2());
                            u.applyConvert(getPlayer2(), false, null);
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_DELETE_OBJS) {
                ArrayList<Unit> units = effectGetUnitsInArea(game);
                for (Unit u : units) {
                    if (u.isAlive()) {
                        game.mWorldMap.deleteUnit(u, null);
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_NAME) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.name = getMessage();
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_HP) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    // Nr1 is added as a delta, not set: hp 30 with Nr1 -40 drops to zero and the
                    // unit is deleted, while Nr1 40 with hpMax 50 is capped at 50.
                    z.hp += getInt1();
                    if (z.hp <= 0) {
                        z.hp = 0;
                        game.mWorldMap.deleteUnit(z, null);
                    } else {
                        if (z.hp > z.hpMax) {
                            z.hp = z.hpMax;
                        }
                        if (z.isAlive()) {
                            z.map.mapUiConnector.updateUiUnitStatusIndicators(z, null, false);
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_HP_MAX) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    // Also a delta; when the new maximum falls below current HP, HP is lowered to
                    // it, and a maximum of zero or less deletes the unit.
                    z.hpMax += getInt1();
                    if (z.hpMax <= 0) {
                        z.hpMax = 0;
                        game.mWorldMap.deleteUnit(z, null);
                    } else {
                        if (z.hp > z.hpMax) {
                            z.hp = z.hpMax;
                        }
                        if (z.isAlive()) {
                            z.map.mapUiConnector.updateUiUnitStatusIndicators(z, null, false);
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_ATTACK) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    // This and the stat changes that follow add Nr1 as a delta and clamp the
                    // result at zero, so a negative Nr1 larger than the stat leaves it at zero
                    // rather than negative.
                    z.power += getInt1();
                    if (z.power <= 0.0f) {
                        z.power = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_POSITION) {
                if (z != null && z.isAlive()) {
                    // Moves unit1 to the first area corner if it can step there, or if the unit
                    // already on that tile can carry it; otherwise nothing happens.
                    boolean isMovementValid = z.canStepOnTileReally(game.mWorldMap, getAreaRow1(), getAreaCol1(), true, false);
                    Unit obstacle = game.mWorldMap.getTileUnits()[getAreaRow1()][getAreaCol1()];
                    // the target tile may also hold a unit that can carry this one
                    if (isMovementValid || (obstacle != null && obstacle.canCarryMe(z, true, true) != null)) {
                        game.mWorldMap.moveUnitToLoc(z, getAreaRow1(), getAreaCol1(), false);
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_TYPE) {
                // ObjType here is the new type, not a filter, so only the player filter decides
                // which unit changes. Clearing the cached spell and weapon options before
                // reinitialising makes them be rebuilt for the new type.
                if (z != null && z.isAlive() && getUnitTypeID() != 0) {
                    if (isPlayerFitting(z)) {
                        z.type = getUnitTypeID();
                        z.cacheSpellWeaponOptionsSorted = null;
                        z.initUnitProperties(true, false);
                        game.mWorldMap.mapUiConnector.refreshUnitUi(z);
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_MOVEMENT) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.rangeWalk += getInt1();
                    if (z.rangeWalk <= 0) {
                        z.rangeWalk = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_ACTIONS) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.maxActionCount += getInt1();
                    if (z.maxActionCount <= 0) {
                        z.maxActionCount = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_RANGE) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.rangeAttack += getInt1();
                    if (z.rangeAttack <= 0) {
                        z.rangeAttack = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_AREA_EFFECT) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.powerRange += getInt1();
                    if (z.powerRange <= 0) {
                        z.powerRange = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_SIGHT) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.sight += getInt1();
                    if (z.sight <= 0) {
                        z.sight = 0;
                        z.getPlayer().refreshVisibility(true, false);
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_ARMOR) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.armorNormal += getInt1();
                    if (z.armorNormal <= 0) {
                        z.armorNormal = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_PARMOR) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.armorPierce += getInt1();
                    if (z.armorPierce <= 0) {
                        z.armorPierce = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_ABILITY_POWER) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.abilityPower += getInt1();
                    if (z.abilityPower <= 0) {
                        z.abilityPower = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_ABILITY_RANGE) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.convertRange += getInt1();
                    if (z.convertRange <= 0) {
                        z.convertRange = 0;
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_CARRY_CAPACITY) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    // A unit that is carrying something keeps a capacity of at least 1: capacity 2
                    // with Nr1 -5 becomes 1 while carrying and 0 otherwise.
                    boolean previouslyCarried = z.isCarryingCurrently();
                    z.carryCapacity += getInt1();
                    z.carryCapacity = Math.max(z.carryCapacity, previouslyCarried ? 1 : 0);
                }
            } else if (getTypeID() == TRIGGER_EFF_ADD_SPEC_FLAG) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    if (!Tools.isStrEmpty(getMessage())) {
                        // Accepts only an exact ESpecUnitAction constant name; anything else is
                        // ignored.
                        Unit.ESpecUnitAction action = TriggerManager.isValidSpecUnitAction(getMessage());
                        if (action != null) z.addSpecUnitActions(new Unit.ESpecUnitAction[]{action});
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_MOVE_OBJ_ITEM_TO_OBJ2) {
                // Uses unit1 and unit2 directly, not z; moving needs both inventories and a
                // non-empty item text, with Nr1 as the amount.
                boolean success = getUnit1() != null && getUnit2() != null && getUnit1().hasInventory()
                        && getUnit2().hasInventory() && !Tools.isStrEmpty(getMessage());
                if (success) {
                    success = InventoryHandler.Inventory.moveItemsToUnit(getUnit1(), getUnit2(), getMessage(), getInt1(), InventoryHandler.EItemAction.TRIGGER);
                }
                // On failure the trigger is switched back on, so even a non-looping trigger tries
                // the move again at its next check instead of staying off.
                if (!success) {
                    trig.setOn(true);
                }
            } else if (getTypeID() == TRIGGER_EFF_OBJ_IS_SHOP) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.addSpecUnitActions(new Unit.ESpecUnitAction[]{Unit.ESpecUnitAction.IS_INV_SHOP});
                }
            } else if (getTypeID() == TRIGGER_EFF_OBJ_IS_INATTACKABLE) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    z.addSpecUnitActions(new Unit.ESpecUnitAction[]{Unit.ESpecUnitAction.IS_INATTACKABLE});
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_PLAYER_TEAM_NUMBER) {
                if (getPlayer1() != null) {
                    // A changed team number is followed by recomputing every ally relation from
                    // team numbers.
                    getPlayer1().setTeamNumber(getInt1());
                    game.setPlayerAllyRelationsBasedOnTeamNr();
                }
            } else if (getTypeID() == TRIGGER_EFF_SET_PLAYER_BUILDABLE_CLEAR) {
                if (getPlayer1() != null) {
                    // Replaces the set with a new empty one rather than clearing it, so any other
                    // holder of the old set keeps its contents.
                    getPlayer1().buildableUnits = new HashSet<>();
                }
            } else if (getTypeID() == TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD) {
                if (getPlayer1() != null && getUnitTypeID() != 0) {
                    // Adds ObjType and every ObjTypeMore entry, creating the set if the player has
                    // none.
                    if (getPlayer1().buildableUnits == null) getPlayer1().buildableUnits = new HashSet<>();
                    getPlayer1().buildableUnits.add(getUnitTypeID());
                    if (unitTypeIDs != null) {
                        for (Integer x : unitTypeIDs) {
                            getPlayer1().buildableUnits.add(x);
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_SET_PLAYER_BUILDABLE_REMOVE) {
                if (getPlayer1() != null && getUnitTypeID() != 0) {
                    if (getPlayer1().buildableUnits == null) getPlayer1().buildableUnits = new HashSet<>();
                    getPlayer1().buildableUnits.remove(getUnitTypeID());
                    if (unitTypeIDs != null) {
                        for (Integer x : unitTypeIDs) {
                            getPlayer1().buildableUnits.remove(x);
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_SET_PLAYER_BUILDABLE_ADD_DEFAULTS) {
                if (getPlayer1() != null) {
                    // Replaces the buildable set with the player's default buildable types.
                    getPlayer1().buildableUnits = getPlayer1().getPlayerBuildableUnitTypes();
                }
            } else if (getTypeID() == TRIGGER_EFF_RESTORE_OBJ_MOVEMENT) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    // Resets movement range to the type sample's value, undoing any earlier
                    // movement change.
                    z.rangeWalk = UnitSamples.getSample(z.type).getMovementRange();
                }
            } else if (getTypeID() == TRIGGER_EFF_REMOVE_OBJ_EFFECTS) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    // POS removes positive effects, NEG negative ones, and any other text,
                    // including the " - " choice, removes positive, negative and timed born-with
                    // effects.
                    boolean pos = Tools.cmpString(getMessage(), "POS");
                    boolean neg = Tools.cmpString(getMessage(), "NEG");
                    boolean other = !pos && !neg;
                    if (neg || other) {
                        Unit.EffectAffect ef = EffectManager.hasEffectNegativeCasted(z);
                        // Each loop asks again after removing; it ends only because removeEffect
                        // takes the found effect off the unit.
                        while (ef != null) {
                            EffectManager.removeEffect(z, ef, true);
                            ef = EffectManager.hasEffectNegativeCasted(z);
                        }
                    }
                    if (pos || other) {
                        Unit.EffectAffect ef = EffectManager.hasEffectPositiveCasted(z);
                        while (ef != null) {
                            EffectManager.removeEffect(z, ef, true);
                            ef = EffectManager.hasEffectPositiveCasted(z);
                        }
                    }
                    if (other) {
                        Unit.EffectAffect ef = EffectManager.hasEffectBornWithAndTimer(z);
                        while (ef != null) {
                            EffectManager.removeEffect(z, ef, true);
                            ef = EffectManager.hasEffectBornWithAndTimer(z);
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_RESEARCH_TECH) {
                if (getPlayer1() != null && getUnitTypeID() != 0) {
                    ArrayList<Integer> typesFromInput = new ArrayList<>();
                    typesFromInput.add(getUnitTypeID());
                    if (unitTypeIDs != null) typesFromInput.addAll(unitTypeIDs);
                    // Types are filtered to the player's race, or raceless, before the random
                    // pick, so the random choice is always one the race can have.
                    typesFromInput = getUnitTypesFiltered(getPlayer1(), typesFromInput, hasSpec(ECondEffSpec.TECH_OR_UNITS_RANDOM), true);
                    for (Integer type : typesFromInput) {
                        // With this spec a tech is granted only if some human player already owns
                        // it.
                        if (hasSpec(ECondEffSpec.ONLY_IF_ANY_ENEMY_HUMAN_OWNS_IT_TOO)) {
                            if (!AiDifficultyManager.isTechOwnedByHuman(game, type)) {
                                continue;
                            }
                        }
                        // Types in the list that are not technologies are skipped.
                        if (FileHandling.isTechnology(type)) {
                            getPlayer1().addTech(type.intValue());
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_COMMAND) {
                // The message names the command; any text it returns, including the not-found
                // error, is shown in a dialog.
                String res = effectCommandCall(getMessage(), game);
                if (res != null) game.mWorldMap.mapUiConnector.showMessage(null, res, false);
            } else if (getTypeID() == TRIGGER_EFF_PUT_MESSAGE_FADING_ANNOUNCE) {
                // Fading announcements have no player check and show for whoever is viewing.
                game.mWorldMap.mapUiConnector.showMessageFadingFrontal(getMessageTranslated());
            } else if (getTypeID() == TRIGGER_EFF_PUT_MESSAGE_FADING_FLAVOUR) {
                game.mWorldMap.mapUiConnector.showMessageFadingStatus(getMessageTranslated());
            } else if (getTypeID() == TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_OBJ) {
                if (getPlayer1() != null && z != null) {
                    if (getPlayer1() == game.turnHandler.getCurrentObservingPlayerStealthsSafe()) {
                        WorldMap.TileLocation loc = z.getSafeLocation();
                        // All three tooltip effects pass the same constant after the text.
                        game.mWorldMap.mapUiConnector.showMessageTooltip(loc, null, getMessageTranslated(), -856961380, null);
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_LOC) {
                if (getPlayer1() != null && getPlayer1() == game.turnHandler.getCurrentObservingPlayerStealthsSafe()) {
                    WorldMap.TileLocation loc = new WorldMap.TileLocation(getAreaRow1(), getAreaCol1());
                    game.mWorldMap.mapUiConnector.showMessageTooltip(loc, null, getMessageTranslated(), -856961380, null);
                }
            } else if (getTypeID() == TRIGGER_EFF_PUT_MESSAGE_TOOLTIP_HUD) {
                if (getPlayer1() != null && getPlayer1() == game.turnHandler.getCurrentObservingPlayerStealthsSafe()) {
                    // The message may carry HUDBUTTON:name and the text separated by semicolons;
                    // "HUDBUTTON:menu;Tap here" targets button "menu" with text "Tap here".
                    ParamsFromMessage params = getMessageParams();
                    String text = params.messageTranslated;
                    String hudButt = params.hudbuttonName;
                    // Without a button name, the tooltip text is replaced by an error naming the
                    // raw message.
                    if (ZTSPacket.isStrEmpty(hudButt)) text = "HUDBUTT parameter not found:" + getMessage();
                    game.mWorldMap.mapUiConnector.showMessageTooltip(null, hudButt, text, -856961380, null);
                }
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_SKIN) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    CosmUnit cosmUnit = CosmUnitHandler.getCosmeticUnit(z.type);
                    if (cosmUnit != null) {
                        // Chooses the cosmetic definition whose skinPackID equals the message;
                        // with no match the unit keeps its look.
                        for (Ui.UiUnit.UnitDefinition ud : cosmUnit.defs) {
                            if (ZTSPacket.cmpString(getMessage(), ud.skinPackID)) {
                                z.cosmeticID = ud.cosmeticID;
                                z.map.mapUiConnector.refreshUnitUiSkin(z);
                                break;
                            }
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_REMOVE_DECOR) {
                // Clears decoration on every tile of the inclusive rectangle by setting decor 0.
                int toRow = getAreaRow2Safe(game);
                int toCol = getAreaCol2Safe(game);
                for (int row = getAreaRow1(); row <= toRow; row++) {
                    for (int col = getAreaCol1(); col <= toCol; col++) {
                        game.mWorldMap.mapUiConnector.terrainDecorSet(0, row, col);

                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_SET_DECOR) {
                String message = getMessage();
                // The message must be numeric and name a known terrain tile definition; otherwise
                // nothing is painted.
                if (Tools.isNumeric(message)) {
                    int decorID = Integer.parseInt(message);
                    if (Maps.terrainTileDefinitions.get(decorID) != null) {
                        for (int row = getAreaRow1(); row <= getAreaRow2Safe(game); row++) {
                            for (int col = getAreaCol1(); col <= getAreaCol2Safe(game); col++) {
                                game.mWorldMap.mapUiConnector.terrainDecorSet(decorID, row, col);
                            }
                        }
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_PLAYER_LOSES) {
                if (getPlayer1() != null) {
                    // Sets Player1's status code and asks the game to check whether it is over.
                    getPlayer1().setStatus(2);
                    game.gameOverCheck(getPlayer1(), "");
                }
            } else if (getTypeID() == TRIGGER_EFF_ADD_ITEM_TO_OBJS) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    int amount = getInt1();
                    int percentile = getInt2();
                    // Nr2 is a chance in thousandths: 250 gives 0.25 and 0 means always.
                    // Math.random() is in [0,1), so 1000 or more always passes.
                    float probablilty = percentile / 1000.0f;
                    if (probablilty == 0) probablilty = 1.0f;
                    boolean passed = Math.random() <= probablilty;
                    Log.e("ITEM", "Spawn item isPassedRandom:" + passed + " prob:" + probablilty + " perm:" + percentile + " message:" + getMessage());
                    if (passed) {
                        String itemTypeOrGroup = getMessage();
                        if (itemTypeOrGroup != null && itemTypeOrGroup.length() > 0 && amount > 0) {
                            // The message is an item filter; filterItemTypes describes its syntax.
                            ArrayList<InventoryHandler.ItemType> itemTypesFiltered = filterItemTypes(itemTypeOrGroup);
                            // Starts true so that an empty list also counts as an ammo group; any
                            // non-ammo type ends it.
                            boolean isAmmoGroup = true;
                            for (InventoryHandler.ItemType x : itemTypesFiltered) {
                                if (!x.isAmmo()) {
                                    isAmmoGroup = false;
                                    break;
                                }
                            }

                            String typesLog = "";
                            for (InventoryHandler.ItemType x : itemTypesFiltered) {
                                typesLog = typesLog + "," + x.typeName;
                            }
                            Log.e("ITEM", "Filterted items :" + typesLog);

                            // for ammo prefer the types usable by the unit's weapons
                            if (isAmmoGroup) {
                                // For ammo, types usable by weapons already in the unit's
                                // inventory are preferred. A type accepted by two weapons is added
                                // twice, doubling its chance in the random pick; if no weapon
                                // matches, the whole filtered list is kept.
                                ArrayList<InventoryHandler.ItemType> itemTypesFilteredAttemptAmmo = new ArrayList<>();
                                for (InventoryHandler.Item x : z.getInventory().getAllItems(false)) {
                                    if (x.getItemType().isWeaponUsingAmmo()) {
                                        for (InventoryHandler.ItemType y : itemTypesFiltered) {
                                            if (InventoryHandler.isAmmoTypeGoodForWeaponType(y, x.getItemType())) {
                                                itemTypesFilteredAttemptAmmo.add(y);
                                            }
                                        }
                                    }
                                }
                                if (itemTypesFilteredAttemptAmmo.size() > 0) {
                                    itemTypesFiltered = itemTypesFilteredAttemptAmmo;
                                }
                            }

                            if (itemTypesFiltered.size() > 0) {
                                // One type is chosen at random from the final list.
                                InventoryHandler.ItemType it = itemTypesFiltered.get(Tools.getRandomItemOfSize0Based(itemTypesFiltered.size()));
                                // Stackable items are added as one stack of Nr1; others are added
                                // one by one, each with an empty magazine attached.
                                if (it.isStackable()) {
                                    InventoryHandler.Item x = new InventoryHandler.Item(it.typeName);
                                    z.getInventory().addToBackPack(x, amount, true, InventoryHandler.EItemAction.TRIGGER);
                                } else {
                                    for (i = 0; i < amount; i++) {
                                        InventoryHandler.Item x = new InventoryHandler.Item(it.typeName);
                                        x.addEmptyMagToWeapon(z);
                                        z.getInventory().addToBackPack(x, 1, true, InventoryHandler.EItemAction.TRIGGER);
                                    }
                                }
                            }
                        }
                    }

                }
            } else if (getTypeID() == TRIGGER_EFF_REMOVE_ITEM_FROM_OBJS) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    int amount = getInt1();
                    String typeOrGroup = getMessage();
                    if (typeOrGroup != null && typeOrGroup.length() > 0 && amount > 0) {
                        boolean isAll = false;
                        // The literal term ALL anywhere in the list switches to removing
                        // regardless of type; the list and Nr1 are passed on.
                        ArrayList<String> typeOrGroups = getItemTypeOrGroupListFromInput(typeOrGroup);
                        for (String x : typeOrGroups) {
                            if (Tools.cmpString("ALL", x)) {
                                isAll = true;
                            }
                        }
                        if (z.hasInventory()) z.getInventory().removeFromItems(typeOrGroups, amount, isAll);
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_SET_GAME_NEVER_ENDS) {
                // Game-wide flag: ON stops a win when enemies die, and any other text turns it
                // off.
                game.isNoWinOnEnemyDeath = Tools.cmpString(getMessage(), "ON");
                Log.e("Trigger", "Set game TRIGGER_EFF_SET_GAME_NEVER_ENDS:" + getMessage());
            } else if (getTypeID() == TRIGGER_EFF_CREATE_OBJS_IN_OR_NEAR_OBJECT || getTypeID() == TRIGGER_EFF_CREATE_OBJS_NEAR_TC_________NOTUSED || getTypeID() == TRIGGER_EFF_CREATE_OBJS_MID_MAP) {
                Log.e("RAIL", "spawning start p:" + getPlayer1Nr() + " t:" + Unit.logMeSafe(getUnitTypeID()));
                // AS_UC holds the SPAWN_INSIDE spec, not SPAWN_AS_UC.
                boolean AS_UC = hasSpec(ECondEffSpec.SPAWN_INSIDE);
                ELocationDesignator locDesignator = ELocationDesignator.UNIT;
                if (getTypeID() == TRIGGER_EFF_CREATE_OBJS_MID_MAP) locDesignator = ELocationDesignator.MID_MAP;
                // Needs a non-zero Nr1 and Player1; Nr2, when positive, is the radius around each
                // location.
                if (getInt1() != 0 && getPlayer1() != null) {
                    int radius = 0;
                    if (getInt2() > 0) {
                        radius = getInt2();
                    }
                    // Total target across all locations; Nr1 4 on a MANY map with the multiplier
                    // spec gives 12.
                    int targetCount = getInt1() * getMulTCAmountMultiplier(game);
                    ArrayList<WorldMap.TileLocation> candidateLocations = new ArrayList<>();
                    if (locDesignator == ELocationDesignator.UNIT) {
                        if (unitTypeIDs == null) {
                            // Without a type list, locations come from Player1's units as returned
                            // by getAllPlayerUnits with argument 2; with one, from every unit of
                            // Player1 whose type is listed. ObjType itself is the type spawned,
                            // not a location filter.
                            for (Unit b : game.mWorldMap.getAllPlayerUnits(getPlayer1(), 2)) {
                                candidateLocations.add(b.getSafeLocation());
                            }
                        } else {
                            for (Unit b : game.mWorldMap.getAllPlayerUnits(getPlayer1(), 0)) {
                                if (unitTypeIDs.contains(b.type)) {
                                    candidateLocations.add(b.getSafeLocation());
                                }
                            }
                        }
                    } else if (locDesignator == ELocationDesignator.MID_MAP) {
                        // A single location at half the map's rows and columns.
                        int row = Math.round(game.mWorldMap.mapSizeRows / 2);
                        int col = Math.round(game.mWorldMap.mapSizeColumns / 2);
                        candidateLocations.add(game.mWorldMap.getTileLocation(row, col));
                    }
                    // One counter for all locations, so once the target is met the remaining
                    // locations are skipped.
                    int finalCount = 0;
                    for (WorldMap.TileLocation loc : candidateLocations) {
                        if (targetCount > finalCount) {
                        } else {
                            break;
                        }
                        if (AS_UC) {
                            // bounded number of attempts to spawn into the unit on this location
                            int spawnedInside = finalCount;
                            // Tries at most as many times as units are still to be placed,
                            // stopping early when spawnedInside reaches the target, and then
                            // finalCount takes the number actually spawned so failed attempts do
                            // not count. With a target of 3, two successes and one failure leave
                            // finalCount at 2.
                            for (; finalCount < targetCount && targetCount > spawnedInside; finalCount++) {
                                Unit destroyedUnitForTransfer = game.mWorldMap.getTileUnit(loc);
                                if (destroyedUnitForTransfer != null) {
                                    spawnedInside += effectPutObjInTileOrInBuilding(game, destroyedUnitForTransfer, loc.row, loc.column);
                                }
                            }
                            finalCount = spawnedInside;
                        }
                        // Converts the unit on the location in place to ObjType; its carried units
                        // are read before reinitialising and given back if the new type can carry.
                        if (hasSpec(ECondEffSpec.SPAWN_BY_TYPE_CHANGE)) {
                            Unit u_old = game.mWorldMap.getTileUnit(loc);
                            if (u_old != null) {
                                u_old.type = getUnitTypeID();
                                u_old.cacheSpellWeaponOptionsSorted = null;
                                ArrayList<Unit> carriedUnit = u_old.getCarriedUnits();
                                u_old.initUnitProperties(true, false);
                                if (u_old.canCarry()) u_old.setCarriedUnits(carriedUnit);
                                game.mWorldMap.mapUiConnector.refreshUnitUi(u_old);
                                finalCount++;
                                Log.e("TRIGGER", "SPAWN_BY_TYPE_CHANGE: done");
                            }
                        }
                        // Stops before replacing or spawning around once the target is met.
                        if (targetCount > finalCount) {
                        } else {
                            break;
                        }
                        // Deletes the unit on the location, then looks again and deletes a second
                        // unit if the tile still holds one, so the tile is free for spawning.
                        if (hasSpec(ECondEffSpec.SPAWN_TO_REPLACE)) {
                            Unit u_old = game.mWorldMap.getTileUnit(loc);
                            if (u_old != null) {
                                game.mWorldMap.deleteUnitInternal(u_old, false, null, false);
                                u_old = game.mWorldMap.getTileUnit(loc);
                                if (u_old != null) {
                                    game.mWorldMap.deleteUnitInternal(u_old, false, null, false);
                                }
                            }
                        }
                        // Spawning around a location only happens with a radius or the replace
                        // spec; otherwise the next location is taken.
                        if (radius > 0 || hasSpec(ECondEffSpec.SPAWN_TO_REPLACE)) {
                        } else {
                            continue;
                        }
                        for (WorldMap.TileLocation loc2 : game.mWorldMap.getTilesAroundInCircleSpiral(loc, radius)) {
                            if (targetCount > finalCount) {
                            } else {
                                break;
                            }
                            // Passing null allows only tiles with no unit.
                            finalCount += effectPutObjInTileOrInBuilding(game, null, loc2.row, loc2.column);
                        }
                    }
                }
                Log.e("RAIL", "spawning ENDs " + Unit.logMeSafe(getUnitTypeID()));
            } else if (getTypeID() == TRIGGER_EFF_CHANGE_OBJ_STANCE) {
                if (isTypeAndPlayer1FittingAliveUnit(z)) {
                    String stanceName = getMessage();
                    try {
                        // Accepts stance names in any case and with surrounding spaces; unknown
                        // names are ignored.
                        Unit.EUnitStance stance = Unit.EUnitStance.valueOf(stanceName.trim().toUpperCase());
                        z.stanceTo(stance);
                    } catch (IllegalArgumentException ex) {
                        // ignore silently
                    }
                }
            } else if (getTypeID() == TRIGGER_EFF_BRING_UNITS_FROM_PREV_MAP) {
                // Not done on random maps. The previous game is used only if its status is
                // GAME_OVER and, when Nr1 is below its player count, that player's status equals
                // 1.
                if (!game.isRandomMap() && getPlayer1() != null) {
                    MapIdent mapRef = game.getMapIdent();
                    Game game_prev = getPreviousGameCached(dataForCall, mapRef.mapKey, mapRef.fileName, -1);
                    if (game_prev != null && game_prev.status != Game.EGameStatus.GAME_OVER) {
                        Log.e("TRIGGER", "Prev map by searching NOT GAME OVER!");
                        game_prev = null;
                    }
                    if (game_prev != null) {
                        if (getInt1() < game_prev.players.length) {
                            if (game_prev.players[getInt1() - 1].getStatus() != 1) {
                                Log.e("TRIGGER", "Prev map by searching  PLAYERS IS NOT WINNER!");
                                game_prev = null;
                            }
                        }
                    }
                    if (game_prev != null) {
                        // All checks passed; units are copied onto the target area.
                        bringUnitsFromPrevGame(game, game_prev);
                    } else {
                        String txt = Tools.tx("mapeditor_trigger_error_no_prev_map");
                        game.mWorldMap.mapUiConnector.showMessage(null, txt, false);
                        // When no suitable previous game exists, an error message is shown and
                        // Player1's status code is set.
                        getPlayer1().setStatus(2);
                    }
                }
            }
            return afterTaskToExec;
        }

        /**
         * Parses a comma-separated filter into item types. "sword, [AND], rare, [EXCLUDE], cursed"
         * keeps types in group or named sword that are also rare, then drops any cursed one.
         * Separate plain terms form separate chains whose results are merged, so "sword, bow"
         * yields both. The result comes from a HashSet, so its order is unspecified.
         */
        public ArrayList<InventoryHandler.ItemType> filterItemTypes(String groupOrTypeCombinationLine) {
            ArrayList<InventoryHandler.ItemType> r = new ArrayList<>();
            ArrayList<String> groupsOrTypes = getItemTypeOrGroupListFromInput(groupOrTypeCombinationLine);

            ArrayList<String> excludeGroupOrTypes = new ArrayList<>();
            Log.e("ITEM", "groupsOrTypes: " + groupsOrTypes.toString());
            // terms after [EXCLUDE] are collected separately
            ArrayList<String> groupsOrTypesWithoutExclusions = new ArrayList<>();
            // contains is case-sensitive here, while parseAndChains matches its operators ignoring
            // case.
            if (groupsOrTypes.contains(ITEM_EXCLUDE)) {
                boolean isExclude = false;
                for (String x : groupsOrTypes) {
                    if (Tools.cmpString(x, ITEM_EXCLUDE)) {
                        isExclude = true;
                    } else {
                        if (!isExclude) {
                            groupsOrTypesWithoutExclusions.add(x);
                        } else {
                            excludeGroupOrTypes.add(x);
                        }
                    }
                }
                groupsOrTypes = groupsOrTypesWithoutExclusions;
            }
            Log.e("ITEM", "groupsOrTypesWithoutExclusions: " + groupsOrTypes.toString());
            Log.e("ITEM", "excludeGroupOrTypes: " + excludeGroupOrTypes.toString());
            // Every known item type is the starting point for each chain.
            ArrayList<InventoryHandler.ItemType> itemTypes = LoadItems.getItemTypesAsList();
            HashSet<InventoryHandler.ItemType> filteredItemTypes = new HashSet<>();
            List<ItemTypeFilterNode> itemTypeFilterNodes = parseAndChains(groupsOrTypes);

            // Each chain starts from the full list and narrows it; the union of all chains gathers
            // in the set, removing duplicates.
            for (ItemTypeFilterNode node : itemTypeFilterNodes) {
                ArrayList<InventoryHandler.ItemType> itemTypesForAndChain = new ArrayList<>(itemTypes);
                for (ItemTypeFilterNodeItem nodeItem : node.groupsOrTypesHolders) {
                    Iterator<InventoryHandler.ItemType> it = itemTypesForAndChain.iterator();
                    while (it.hasNext()) {
                        InventoryHandler.ItemType itemType = it.next();
                        // A term matches a type by group membership or by its type name.
                        boolean isFull = itemType.itemGroups.contains(nodeItem.groupsOrType) || Tools.cmpString(itemType.typeName, nodeItem.groupsOrType);
                        if (nodeItem.isAND) {
                            // AND
                            if (!isFull) { // KEEP MATCHES
                                it.remove();
                            }
                        } else {
                            // AND NOT
                            if (isFull) { // REMOVE MATCHES
                                it.remove();
                            }
                        }
                    }
                }
                filteredItemTypes.addAll(itemTypesForAndChain);
            }
            Log.e("ITEM", "filteredItemTypes: " + filteredItemTypes.toString());
            // FILTER OUT EXCLUDED THINGS
            if (excludeGroupOrTypes.size() > 0) {
                // Exclusions remove any type matching at least one excluded term by group or name.
                Iterator<InventoryHandler.ItemType> it = filteredItemTypes.iterator();
                while (it.hasNext()) {
                    InventoryHandler.ItemType itemType = it.next();
                    for (String exclude : excludeGroupOrTypes) {
                        boolean isFull = itemType.itemGroups.contains(exclude) || Tools.cmpString(itemType.typeName, exclude);
                        if (isFull) {
                            it.remove();
                            break;
                        }
                    }
                }
            }
            Log.e("ITEM", "filteredItemTypes (after exclude): " + filteredItemTypes.toString());
            r.addAll(filteredItemTypes);
            return r;
        }

        class ItemTypeFilterNode {
            ArrayList<ItemTypeFilterNodeItem> groupsOrTypesHolders;
        }

        class ItemTypeFilterNodeItem {
            String groupsOrType;
            boolean isAND;

            public ItemTypeFilterNodeItem(String groupsOrType, boolean isAND) {
                this.groupsOrType = groupsOrType;
                this.isAND = isAND;
            }
        }

        /**
         * Splits tokens into chains: a plain token starts a new chain as its first required term,
         * and [AND] or [ANDNOT] attaches the following token as required or forbidden. "a,
         * [ANDNOT], b, c" gives chains {a, not b} and {c}. A trailing operator without a term is
         * logged and dropped.
         */
        public List<ItemTypeFilterNode> parseAndChains(ArrayList<String> input) {
            List<ItemTypeFilterNode> isoAndChains = new ArrayList<>();
            if (input == null || input.isEmpty()) {
                return isoAndChains;
            }
            ItemTypeFilterNode currentNode = new ItemTypeFilterNode();
            currentNode.groupsOrTypesHolders = new ArrayList<>();

            for (int i = 0; i < input.size(); i++) {
                String s = input.get(i);

                // Check for AND/ANDNOT operators
                if (s.equalsIgnoreCase(ITEM_AND) || s.equalsIgnoreCase(ITEM_NOT)) {
                    boolean isAndOperator = s.equalsIgnoreCase(ITEM_AND);

                    if (i + 1 < input.size()) {
                        String nextElement = input.get(i + 1);
                        ItemTypeFilterNodeItem opHolder = new ItemTypeFilterNodeItem(nextElement, isAndOperator);
                        currentNode.groupsOrTypesHolders.add(opHolder);
                        // The operand was consumed here, so the loop must skip it or it would also
                        // start a new chain.
                        i++; // Skip the next element as we've processed it
                    } else {
                        Log.e("ITEM", "Missing term after " + s + " in filter");
                    }
                } else {
                    // This is a new group, start a new AND chain
                    if (!currentNode.groupsOrTypesHolders.isEmpty()) {
                        isoAndChains.add(currentNode);
                        currentNode = new ItemTypeFilterNode();
                        currentNode.groupsOrTypesHolders = new ArrayList<>();
                    }
                    ItemTypeFilterNodeItem itemTypeFilterNodeItemPrime = new ItemTypeFilterNodeItem(s, true);
                    currentNode.groupsOrTypesHolders.add(itemTypeFilterNodeItemPrime);
                }
            }

            // Add the last AND chain if not empty
            if (!currentNode.groupsOrTypesHolders.isEmpty()) {
                isoAndChains.add(currentNode);
            }
            return isoAndChains;
        }

        /**
         * Splits on commas, trims, and drops blank parts, so "a, ,b" gives [a, b]; a name
         * containing a comma cannot be expressed.
         */
        private ArrayList<String> getItemTypeOrGroupListFromInput(String input) {
            String[] x = input.split(",");
            ArrayList<String> r = new ArrayList<>();
            for (int i = 0; i < x.length; i++) {
                if (x[i].trim().length() > 0) r.add(x[i].trim());
            }
            return r;
        }

        /**
         * First optionally keeps only types available to the player's race or raceless, then
         * optionally picks one at random. An empty list stays empty, and without either option the
         * same list object passed in is returned.
         */
        public static ArrayList<Integer> getUnitTypesFiltered(Player p, ArrayList<Integer> unitTypeIDs, boolean selectRandomOne, boolean filterByTypeIsAvailableForRace) {
            ArrayList<Integer> r = new ArrayList<>();
            ArrayList<Integer> typesFromInput = unitTypeIDs;
            if (filterByTypeIsAvailableForRace) {
                r = new ArrayList<>();
                for (Integer id : unitTypeIDs) {
                    if (FileHandling.isRaceInUnitOrRaceless(id, p.raceOfPlayer)) {
                        r.add(id);
                    }
                }
                typesFromInput = r;
            }
            if (selectRandomOne && typesFromInput.size() > 0) {
                r = new ArrayList<>();
                int indexRandomOne = Tools.getRandomItemOfSize0Based(typesFromInput.size());
                r.add(typesFromInput.get(indexRandomOne));
            } else {
                r = typesFromInput;
            }
            return r;
        }

        /**
         * Multiplier for spawn counts with SPAWN_MULTIPLY_TC_AMOUNT: 2 on NORMAL, 3 on MANY, and 1
         * otherwise or without the spec.
         */
        private int getMulTCAmountMultiplier(Game game) {
            int objects = 1;
            if (hasSpec(ECondEffSpec.SPAWN_MULTIPLY_TC_AMOUNT)) {
                if (game.onCreateNumberOfTCs == WorldMap.EMapTCs.NORMAL) {
                    objects *= 2;
                }
                if (game.onCreateNumberOfTCs == WorldMap.EMapTCs.MANY) {
                    objects *= 3;
                }
            }
            return objects;
        }

        private void bringUnitsFromPrevGame(Game game, Game game_prev) {
            Log.e("TRIGGER", "prev GAme found!");
            // Nr1 is a 1-based player number of the previous game.
            if (getInt1() < game_prev.players.length) {
                Player p_prev = game_prev.players[getInt1() - 1];
                ArrayList<Unit> prevUnits = game_prev.mWorldMap.getAllPlayerUnits(p_prev, 0);
                // Target tiles in spiral order over the rectangle, with the far-edge sentinel
                // resolved.
                ArrayList<WorldMap.TileLocation> spiral = game.mWorldMap.getTilesInSpiral(getAreaRow1(), getAreaCol1(), getAreaRow2Safe(game), getAreaCol2Safe(game));
                ArrayList<Integer> typeIDsToBring = new ArrayList<>();
                if (getUnitTypeID() > 0) {
                    typeIDsToBring.add(getUnitTypeID());
                }
                if (unitTypeIDs != null) {
                    for (Integer x : unitTypeIDs) {
                        typeIDsToBring.add(x);
                    }
                }
                // For each tile the first previous-game unit that fits and can be placed is moved
                // over; a unit that cannot be placed stays in the list for later tiles. Units are
                // taken out of the local list only, not from the previous game's map.
                for (WorldMap.TileLocation loc : spiral) {
                    Unit toRemove = null;
                    for (Unit u : prevUnits) {
                        // factories, stationary units and, with a type filter, all units must match the listed types
                        if (!(u.isFactory() || u.isStationary() || getUnitTypeID() != 0) || typeIDsToBring.contains(u.type)) {
                            // The previous unit is passed as source, so its inventory moves to the
                            // new unit.
                            int i = effectPutObjInTileSub(game, loc.row, loc.column, u.type, u, getPlayer1());
                            if (i > 0) {
                                toRemove = u;
                                break; // one unit per location
                            }
                        }
                    }
                    if (toRemove != null) prevUnits.remove(toRemove);
                }
            }
        }

        public static class ParamsFromMessage {
            String messageTranslated = null;
            String hudbuttonName = null;
        }

        /**
         * Splits the message on semicolons: a MSGID: part is looked up through Lang, a HUDBUTTON:
         * part gives the button name, and any other part is taken as text. The last text-like part
         * wins, so "Hi;Bye" gives "Bye"; a null message leaves both fields null.
         */
        public ParamsFromMessage getMessageParams() {
            ParamsFromMessage rpar = new ParamsFromMessage();
            if (getMessage() != null) {
                String params[] = getMessage().split(";");
                for (String x : params) {
                    if (x.startsWith("MSGID:")) {
                        // The whole part, prefix included, is handed to the lookup.
                        rpar.messageTranslated = Lang.getStringFromMSGID(x);
                    } else if (x.startsWith("HUDBUTTON:")) {
                        rpar.hudbuttonName = x.substring(x.indexOf(':') + 1);
                    } else {
                        rpar.messageTranslated = x;
                    }
                }
            }
            return rpar;
        }

        public enum ELocationDesignator {UNIT, MID_MAP}

        /**
         * Only the exact sentinel is replaced: 10000 becomes the map's column count, and any other
         * value is returned unchanged.
         */
        private int getAreaCol2Safe(Game game) {
            int r = getAreaCol2();
            if (r == C_VALUE_AREA_BOTTOM_RIGHT_OF_MAP) r = game.mWorldMap.mapSizeColumns;
            return r;
        }

        private int getAreaRow2Safe(Game game) {
            int r = getAreaRow2();
            if (r == C_VALUE_AREA_BOTTOM_RIGHT_OF_MAP) r = game.mWorldMap.mapSizeRows;
            return r;
        }

        /**
         * Asks each known command whether it accepts the text; the first match answers.
         */
        public boolean isKnownCommand(String commandName) {
            for (ICommand cmd : TriggerManager.knownCommands) {
                if (cmd.isCommand(commandName)) return true;
            }
            return false;
        }

        /**
         * Validation is delegated to the first command accepting the text; unknown text is
         * invalid.
         */
        public boolean isValidValue(String subCommand) {
            for (ICommand cmd : TriggerManager.knownCommands) {
                if (cmd.isCommand(subCommand)) return cmd.isValidValue(subCommand);
            }
            return false;
        }

        private String effectCommandCall(String subCommand, Game game) {
            for (ICommand cmd : TriggerManager.knownCommands) {
                if (cmd.isCommand(subCommand)) return cmd.execute(this, game, subCommand);
            }
            // Unknown commands return an error text rather than null, so the caller always shows
            // something.
            return "ERROR: Command not found:" + subCommand;
        }

        /**
         * The first argument is one of the C_ input keys. Zero counts as unfilled for numbers,
         * type and trigger, so zero can never satisfy a mandatory number; object inputs also need
         * a unit standing on the stored tile of the given map right now.
         */
        public boolean getInputFilled(String player1, WorldMap currentMap) {
            boolean r = false;
            if (ZTSPacket.cmpString(player1, C_OBJ_TYPE)) {
                r = (getUnitTypeID() != 0);
            } else if (ZTSPacket.cmpString(player1, C_OBJ_TYPE_MORE)) {
                // never counts as filled
            } else if (ZTSPacket.cmpString(player1, C_OBJ_XY)) {
                r = getUnit1Row() != null && getUnit1Col() != null && currentMap.getTileUnit(getUnit1Row(), getUnit1Col()) != null;
            } else if (ZTSPacket.cmpString(player1, C_OBJ_XY2)) {
                r = getUnit2Row() != null && getUnit2Col() != null && currentMap.getTileUnit(getUnit2Row(), getUnit2Col()) != null;
            } else if (ZTSPacket.cmpString(player1, C_PLAYER1)) {
                r = getPlayer1Nr() != null;
            } else if (ZTSPacket.cmpString(player1, C_PLAYER2)) {
                r = getPlayer2Nr() != null;
            } else if (ZTSPacket.cmpString(player1, C_AREA_XY)) {
                // Both area keys test all four coordinates, so an area from (0,0) to (0,0) counts
                // as empty.
                r = getAreaCol1() != 0 || getAreaRow1() != 0 || getAreaCol2() != 0 || getAreaRow2() != 0;
            } else if (ZTSPacket.cmpString(player1, C_AREA_XY1)) {
                r = getAreaCol1() != 0 || getAreaRow1() != 0 || getAreaCol2() != 0 || getAreaRow2() != 0;
            } else if (ZTSPacket.cmpString(player1, C_MESSAGE)) {
                r = !ZTSPacket.isStrEmpty(getMessage());
            } else if (ZTSPacket.cmpString(player1, C_NR1)) {
                r = getInt1() != 0;
            } else if (ZTSPacket.cmpString(player1, C_NR2)) {
                r = getInt2() != 0;
            } else if (ZTSPacket.cmpString(player1, C_TRIGGER)) {
                r = getTriggerID() != 0;
            }
            return r;
        }

        /**
         * True when every mandatory input of the type is filled; an unregistered type has no
         * inputs and passes.
         */
        public boolean isAllMandatoryGiven(WorldMap currentMap) {
            List<String> inputs = TriggerManager.getCOEMandatoryInputs(getTypeID());
            if (inputs == null) {
                inputs = TriggerManager.getCOEInputs(getTypeID());
            }
            if (inputs != null) {
                for (String x : inputs) {
                    if (!getInputFilled(x, currentMap)) {
                        return false;
                    }
                }
            }
            return true;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public int getTypeID() {
            return typeID;
        }

        public void setTypeID(int typeID) {
            this.typeID = typeID;
        }

        public int getUnitTypeID() {
            return unitTypeID;
        }

        /**
         * A unitTypeID of zero means no type filter.
         */
        public boolean isTypeFit(int type) {
            return (unitTypeID == 0 || unitTypeID == type);
        }

        private boolean isTypeFittingAliveUnit(Unit z) {
            return z != null && z.isAlive() && isTypeFit(z.type);
        }

        /**
         * Type filter first, then player filter; each passes when its field is unset.
         */
        private boolean isTypeAndPlayer1FittingAliveUnit(Unit z) {
            if (!isTypeFittingAliveUnit(z)) return false;
            return isPlayerFitting(z);
        }

        private boolean isPlayerFitting(Unit z) {
            return (getPlayer1() == null || z.getPlayer() == getPlayer1());
        }

        public void setUnitTypeID(int unitType) {
            this.unitTypeID = unitType;
        }

        public int getInt2() {
            return int2;
        }

        public void setInt2(int int2) {
            this.int2 = int2;
        }

        public Integer getUnit2Row() {
            return unit2Row;
        }

        public void setUnit2Row(Integer unit2Row) {
            this.unit2Row = unit2Row;
        }

        public Integer getUnit2Col() {
            return unit2Col;
        }

        public void setUnit2Col(Integer unit2Col) {
            this.unit2Col = unit2Col;
        }

        public int getInt1() {
            return int1;
        }

        public void setInt1(int int1) {
            this.int1 = int1;
        }

        public int getTriggerID() {
            return triggerID;
        }

        public void setTriggerID(int trigger) {
            this.triggerID = trigger;
        }

        public Integer getPlayer1Nr() {
            return player1Nr;
        }

        public void setPlayer1Nr(Integer player1Nr) {
            this.player1Nr = player1Nr;
        }

        public Integer getPlayer2Nr() {
            return player2Nr;
        }

        public void setPlayer2Nr(Integer player2Nr) {
            this.player2Nr = player2Nr;
        }

        public String getMessage() {
            return message;
        }

        /**
         * Null when the message is null or has only a HUDBUTTON part.
         */
        public String getMessageTranslated() {
            return getMessageParams().messageTranslated;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public int getAreaCol1() {
            return areaCol1;
        }

        public void setAreaCol1(int areaCol1) {
            this.areaCol1 = areaCol1;
        }

        public int getAreaCol2() {
            return areaCol2;
        }

        public void setAreaCol2(int areaCol2) {
            this.areaCol2 = areaCol2;
        }

        public int getAreaRow1() {
            return areaRow1;
        }

        public void setAreaRow1(int areaRow1) {
            this.areaRow1 = areaRow1;
        }

        public int getAreaRow2() {
            return areaRow2;
        }

        public void setAreaRow2(int areaRow2) {
            this.areaRow2 = areaRow2;
        }

        public Integer getUnit1Row() {
            return unit1Row;
        }

        public void setUnit1Row(Integer unit1Row) {
            this.unit1Row = unit1Row;
        }

        public Integer getUnit1Col() {
            return unit1Col;
        }

        public void setUnit1Col(Integer unit1Col) {
            this.unit1Col = unit1Col;
        }

        public Integer getUnitID2() {
            return unitID2;
        }

        public void setUnitID2(Integer unitID2) {
            this.unitID2 = unitID2;
        }

        public Integer getUnitID1() {
            return unitID1;
        }

        public void setUnitID1(Integer unitID1) {
            this.unitID1 = unitID1;
        }

        public Unit getUnit2() {
            return unit2;
        }

        public void setUnit2(Unit unit2) {
            this.unit2 = unit2;
        }

        public Unit getUnit1() {
            return unit1;
        }

        public void setUnit1(Unit unit1) {
            this.unit1 = unit1;
        }

        public Player getPlayer2() {
            return player2;
        }

        public void setPlayer2(Player player2) {
            this.player2 = player2;
        }

        public String getPlayerGID2() {
            return playerGID2;
        }

        public void setPlayerGID2(String playerGID2) {
            this.playerGID2 = playerGID2;
        }

        public Player getPlayer1() {
            return player1;
        }

        public void setPlayer1(Player player1) {
            this.player1 = player1;
        }

        public String getPlayerGID1() {
            return playerGID1;
        }

        public void setPlayerGID1(String playerGID1) {
            this.playerGID1 = playerGID1;
        }
    }

    /**
     * A named group of conditions and effects that fires when all its conditions hold; isOn gates
     * checking, and isLooping decides whether it is switched back on after firing.
     */
    public static class Trigger implements Serializable {
        private static final long serialVersionUID = 2496275498531723512L;
        private int id;
        private ArrayList<ConditionOrEffect> conditionsOrEffects;
        private boolean isLooping;
        private boolean isOn;
        public String name;
        public String description;
        public int descriptionOrder;
        /**
         * Marks triggers listed as objectives, ordered by descriptionOrder.
         */
        boolean isObjective;
        public int playerNrCopiedFor; // player number this copy of an all-players trigger belongs to, 0 if not copied

        /**
         * A null or empty name, or one equal to "trigger", falls back to "Trigger" plus the ID.
         */
        public String getName() {
            if (name == null || ZTSPacket.isStrEmpty(name) || ZTSPacket.cmpString(name, "trigger")) {
                return "Trigger " + id;
            } else return name;
        }

        /**
         * Starts on and not looping; the given list is stored as is.
         */
        public Trigger(int id, ArrayList<ConditionOrEffect> conditionsOrEffects) {
            this.setId(id);
            this.name = "Trigger " + id;
            this.description = "";
            this.descriptionOrder = 0;
            this.isObjective = false;
            this.setOn(true);
            this.setLooping(false);
            this.setConditionsOrEffects(conditionsOrEffects);
        }

        /**
         * True when any condition or effect uses the all-players marker for either player.
         */
        public boolean isTriggerNeedsDuplicating() {
            if (getConditionsOrEffects() != null) {
                for (ConditionOrEffect coe : getConditionsOrEffects()) {
                    if ((coe.getPlayer1Nr() != null && coe.getPlayer1Nr() == C_PLAYER_NR_ALL_PLAYERS) || (coe.getPlayer2Nr() != null && coe.getPlayer2Nr() == C_PLAYER_NR_ALL_PLAYERS)) {
                        return true;
                    }
                }
            }
            return false;
        }

        public boolean isAllCondOrEffMandatoryGiven(WorldMap currentMap) {
            if (getConditionsOrEffects() != null) {
                for (ConditionOrEffect coe : getConditionsOrEffects()) {
                    if (!coe.isAllMandatoryGiven(currentMap)) {
                        return false;
                    }
                }
            }
            return true;
        }

        /**
         * Highest condition or effect ID plus one, or 1 for an empty list.
         */
        public int getNextCondEffID() {
            int r = 0;
            if (getConditionsOrEffects() != null) {
                for (ConditionOrEffect item : getConditionsOrEffects()) {
                    if (item.getId() > r) {
                        r = item.getId();
                    }
                }
            }
            r++;
            return r;
        }

        public ArrayList<ConditionOrEffect> getConditionsOrEffects() {
            return conditionsOrEffects;
        }

        public void setConditionsOrEffects(ArrayList<ConditionOrEffect> conditionsOrEffects) {
            this.conditionsOrEffects = conditionsOrEffects;
        }

        public boolean isLooping() {
            return isLooping;
        }

        public void setLooping(boolean isLooping) {
            this.isLooping = isLooping;
        }

        public int getId() {
            return id;
        }

        public void setId(int id) {
            this.id = id;
        }

        public boolean isOn() {
            return isOn;
        }

        public void setOn(boolean isOn) {
            this.isOn = isOn;
        }

        /**
         * Formats conditions joined by " & ", then "?: ", then effects joined by ", "; two
         * conditions and one effect give "A & B?: C". Because "?: " is always appended, the
         * fallback text appears only for a null list.
         */
        public String getSummary(Game game) {
            List<ConditionOrEffect> coes = getConditionsOrEffects();
            if (coes != null) {

                String r = "";
                for (ConditionOrEffect coe : coes) {
                    if (coe.isCond) {
                        r += coe.getSummary(game) + " & ";
                    }
                }
                if (r.endsWith(" & ")) {
                    r = r.substring(0, r.length() - 3);
                }
                r += "?: ";
                for (ConditionOrEffect coe : coes) {
                    if (!coe.isCond) {
                        r += coe.getSummary(game) + ", ";
                    }
                }
                if (r.endsWith(", ")) {
                    r = r.substring(0, r.length() - 2);
                }
                if (r.trim() != null && r.trim().length() > 0) {
                    return r;
                }
            }
            return "(missing conditions/effects)";
        }
    }

    /**
     * Finds the objectives relevant to the viewer. With live players, the logged account's 1-based
     * position selects triggers copied for it or not copied at all; otherwise the first HUMAN
     * starter player's position is used and duplicating triggers count only when copied for it. If
     * no position is found, all objectives are returned unfiltered.
     */
    public static ArrayList<Trigger> getObjectivesForLoggedPlayer(ArrayList<Trigger> triggers, Player[] players, Maps.StarterPlayer[] starterPlayers) {
        boolean isAllPlayerType = true;
        int playerNr = 0;
        if (players != null) {
            String PID = AccountDataHandler.getLoggedPlayerGlobalID();
            int index = 1;
            playerNr = 0;
            for (Player p : players) {
                if (Tools.cmpString(p.globalID, PID)) {
                    playerNr = index;
                    break;
                }
                index++;
            }
            isAllPlayerType = false;
        } else if (starterPlayers != null) {
            int index = 1;
            playerNr = 0;
            for (Maps.StarterPlayer p : starterPlayers) {
                if (p.controllerType == Defines.EController.HUMAN) {
                    playerNr = index;
                    break;
                }
                index++;
            }
        }
        ArrayList<Trigger> r = getObjectives(triggers);
        if (r != null && playerNr > 0) {
            ArrayList<Trigger> rIsoUser = new ArrayList<>();
            for (Trigger x : r) {
                if (!isAllPlayerType) {
                    if (x.playerNrCopiedFor == 0 || x.playerNrCopiedFor == playerNr) {
                        rIsoUser.add(x);
                    }
                } else {
                    if (x.isTriggerNeedsDuplicating()) {
                        if (x.playerNrCopiedFor == playerNr) {
                            rIsoUser.add(x);
                        }
                    } else {
                        rIsoUser.add(x);
                    }
                }
            }
            r = rIsoUser;
        }
        return r;
    }

    /**
     * Objective triggers in ascending descriptionOrder; the sort is stable, so equal orders keep
     * list order.
     */
    public static ArrayList<Trigger> getObjectives(ArrayList<Trigger> triggers) {
        ArrayList<Trigger> r = new ArrayList<>();
        if (triggers != null) {
            for (Trigger x : triggers) {
                if (x.isObjective) {
                    r.add(x);
                }
            }
        }
        if (r.size() > 0) {
            Collections.sort(r, new Comparator<Trigger>() {
                @Override
                public int compare(Trigger o1, Trigger o2) {
                    return o1.descriptionOrder - o2.descriptionOrder;
                }
            });
        }
        return r;
    }

    public static boolean hasObjectives(ArrayList<Trigger> triggers) {
        return getObjectives(triggers).size() > 0;
    }

    /**
     * Only when the game has no triggers yet, loads the campaign map named by onCreateGameMode and
     * takes a clone of its triggers, so the template map's objects are not shared with the game.
     */
    public static void triggerTemplateLoading(GameForm activity, Game game) {
        if (game.getTriggers() == null) { // loaded game would have some triggers
            if (!Tools.isStrEmpty(game.onCreateGameMode)) {
                MapIdentLazy mapLazy = MapIdent.getMapIdentFromFileForCampaignMap(activity.getAssets(), game.onCreateGameMode, "", false, false);
                if (mapLazy != null && mapLazy.getMapIdent().triggers != null) {
                    game.setTriggers(mapLazy.getMapIdent().cloneMe().triggers);
                }
            }
        }
    }

    /**
     * Turns every all-players trigger into one trigger per non-neutral player, each with its
     * marker replaced by that player's number.
     */
    private static void triggerUnpackAllPlayerSigneds(Game game) {
        ArrayList<TriggerManager.Trigger> trigList = new ArrayList<>();
        for (TriggerManager.Trigger t : game.getTriggers()) {
            if (t.isTriggerNeedsDuplicating()) {
                trigList.add(t);
            }
        }
        // the last non-neutral player keeps the original trigger, the others get copies
        Player pUser = null;
        // Because this player is the last one reached in the loop below, every copy is cloned
        // while the original still holds the all-players marker.
        for (Player x : game.players) {
            if (!x.isNeutral()) {
                pUser = x;
            }
        }
        for (TriggerManager.Trigger triggerByAll : trigList) {
            // nr counts all players, neutral ones included, so each number is the player's 1-based
            // index in game.players, which getPlayerSafe expects.
            int nr = 0;
            for (Player player : game.players) {
                if (!player.isNeutral()) {
                    if (player == pUser) {
                        triggerUpdateMarkerToPlayerNr(triggerByAll, nr + 1);
                        triggerByAll.playerNrCopiedFor = nr + 1;
                    } else {
                        // duplicateTrigger gives each copy the next free ID of the current game
                        // list and replaces that list with a new one, so the trigList being
                        // iterated is unaffected.
                        TriggerManager.Trigger t2 = duplicateTrigger(game, triggerByAll, false);
                        if (t2 != null) {
                            triggerUpdateMarkerToPlayerNr(t2, nr + 1);
                            t2.playerNrCopiedFor = nr + 1;
                        }
                    }
                }
                nr++;
            }
        }
    }

    private static void triggerUpdateMarkerToPlayerNr(TriggerManager.Trigger triggerByAll, int playerNr) {
        // replaces the all-players marker with the given player number
        if (triggerByAll.getConditionsOrEffects() != null) {
            for (TriggerManager.ConditionOrEffect coeByAll : triggerByAll.getConditionsOrEffects()) {
                if (coeByAll.getPlayer1Nr() != null) {
                    if (coeByAll.getPlayer1Nr() == C_PLAYER_NR_ALL_PLAYERS) coeByAll.player1Nr = playerNr;
                }
                if (coeByAll.getPlayer2Nr() != null) {
                    if (coeByAll.getPlayer2Nr() == C_PLAYER_NR_ALL_PLAYERS) coeByAll.player2Nr = playerNr;
                }
            }
        }
    }

    /**
     * Prepares loaded triggers for play in a fixed order: unpack all-player triggers, drop
     * triggers naming a player number above the player count, drop conditions and effects filtered
     * out by race, town-centre amount or tech setting, and finally drop triggers left without a
     * condition or an effect. Triggers with a null list are kept.
     */
    public static void preserveTriggerConsistency(Game game) {
        if (game.getTriggers() != null) {
            Log.e("TRIGGERS", "bef unpack" + GameUtils.getTriggersAsText(game));
            triggerUnpackAllPlayerSigneds(game); // unpacks and fixes player numbers in all triggers.
            Log.e("TRIGGERS", "aft unpack" + GameUtils.getTriggersAsText(game));
            ArrayList<Trigger> removeTriggers = new ArrayList<>();
            for (Trigger t : game.getTriggers()) {
                // drop triggers referencing a player number above the player count
                if (t.getConditionsOrEffects() != null) {
                    for (ConditionOrEffect c : t.getConditionsOrEffects()) {
                        List<String> coeInputs = getCOEInputs(c.typeID);
                        if (coeInputs != null && coeInputs.size() > 0) {
                            if (coeInputs.contains(C_PLAYER1) && c.getPlayer1Nr() != null) {
                                // With 4 players a number of 5 removes the whole trigger; negative
                                // numbers such as neutral pass.
                                if (game.players.length < c.getPlayer1Nr()) {
                                    removeTriggers.add(t);
                                    break;
                                }
                            }
                            if (coeInputs.contains(C_PLAYER2) && c.getPlayer2Nr() != null) {
                                if (game.players.length < c.getPlayer2Nr()) {
                                    removeTriggers.add(t);
                                    break;
                                }
                            }
                        }
                    }
                }
            }
            for (Trigger tr : removeTriggers) {
                game.getTriggers().remove(tr);
            }
            Log.e("TRIGGER", "condition cleanup");
            ArrayList<Trigger> triggersToRemove = new ArrayList<>();
            for (Trigger t : game.getTriggers()) {
                if (t.getConditionsOrEffects() != null) {
                    ArrayList<TriggerManager.ConditionOrEffect> condEffsToRemove = new ArrayList<>();
                    for (TriggerManager.ConditionOrEffect c : t.getConditionsOrEffects()) {
                        // RACE FILTER
                        if (Races.isMultiRaceGame()) {
                            List<String> coeInputs = getCOEInputs(c.typeID);
                            if (coeInputs != null && coeInputs.size() > 0) {
                                if (coeInputs.contains(C_PLAYER1)) {
                                    if (c.getPlayer1Nr() != null && c.getPlayer1Nr() > 0 && game.players.length >= c.getPlayer1Nr()) {
                                        // A raceID of zero means no race restriction; otherwise
                                        // the condition or effect is kept only when Player1's race
                                        // matches.
                                        if (c.raceID > 0) {
                                            if (c.raceID != game.players[c.getPlayer1Nr() - 1].raceOfPlayer) {
                                                condEffsToRemove.add(c);
                                            }
                                        }
                                    }
                                }
                            }
                        }
                        // TOWN CENTER AMOUNT FILTER
                        if (c.hasSpec(ConditionOrEffect.ECondEffSpec.ONLY_ON_FEW_TC) && game.onCreateNumberOfTCs != WorldMap.EMapTCs.FEW) {
                            condEffsToRemove.add(c);
                        }
                        if (c.hasSpec(ConditionOrEffect.ECondEffSpec.ONLY_ON_NORMAL_TC) && game.onCreateNumberOfTCs != WorldMap.EMapTCs.NORMAL) {
                            condEffsToRemove.add(c);
                        }
                        if (c.hasSpec(ConditionOrEffect.ECondEffSpec.ONLY_ON_MANY_TC) && game.onCreateNumberOfTCs != WorldMap.EMapTCs.MANY) {
                            condEffsToRemove.add(c);
                        }
                        // RESEARCH FILTER
                        if (c.hasSpec(ConditionOrEffect.ECondEffSpec.ONLY_ON_ALL_TECH) && !Tools.cmpString(game.onCreateMapTechs, Game.TECHS_ALL)) {
                            condEffsToRemove.add(c);
                        }
                        if (c.hasSpec(ConditionOrEffect.ECondEffSpec.ONLY_ON_NO_TECH) && !Tools.cmpString(game.onCreateMapTechs, Game.TECHS_NONE)) {
                            condEffsToRemove.add(c);
                        }
                    }
                    // An entry may be listed more than once; removing it again after the first
                    // time has no effect.
                    for (TriggerManager.ConditionOrEffect x : condEffsToRemove) {
                        t.getConditionsOrEffects().remove(x);
                    }
                    // TRIGGER VALIDITY CHECKS. if no cond or no eff then no reason for existence
                    boolean cond = false;
                    boolean eff = false;
                    for (TriggerManager.ConditionOrEffect x : t.getConditionsOrEffects()) {
                        if (x.isCond) cond = true;
                        if (!x.isCond) eff = true;
                        if (cond && eff) break;
                    }
                    // A trigger without a condition could never fire, and one without an effect
                    // would do nothing.
                    if (!eff || !cond) {
                        triggersToRemove.add(t);
                    }
                }
            }
            // delete "incomplete trigger" (no conditions/effects)
            for (Trigger x : triggersToRemove) {
                game.getTriggers().remove(x);
            }
            Log.e("TRIGGERS", "aft cleanup" + GameUtils.getTriggersAsText(game));
        }
    }

    public static String fillTriggerReferences(Game game) {
        return fillTriggerReferences(game, false);
    }

    /**
     * Resolves stored player numbers into players and, outside battle test, tile positions into
     * units, switches every trigger on and loads countdown counters. Returns null on success or an
     * error text at the first exception, leaving later triggers unprocessed.
     */
    public static String fillTriggerReferences(Game game, boolean isBattleTestNeeded) {
        // fills player and unit references from the stored numbers and positions
        if (game.getTriggers() != null) {
            ArrayList<Unit> allPlayersUnits = game.mWorldMap.getAllPlayerUnits(null, 0);
            for (Trigger t : game.getTriggers()) {
                // Outside battle test every trigger starts on, whatever its saved state.
                if (!isBattleTestNeeded) {
                    t.setOn(true); // ingame set trigger to ON
                }
                if (t.getConditionsOrEffects() != null) {
                    for (ConditionOrEffect coe : t.getConditionsOrEffects()) {
                        try {
                            // REFERENCES
                            if (coe.getPlayer1Nr() != null && game.players.length >= coe.getPlayer1Nr()) {
                                // getPlayerSafe gives null for 0 and for negatives other than
                                // neutral, in which case nothing is set.
                                Player p1 = getPlayerSafe(game, coe.getPlayer1Nr());
                                if (p1 != null) {
                                    coe.setPlayer1(p1);
                                    coe.setPlayerGID1(coe.getPlayer1().globalID);
                                }
                            }
                            if (coe.getPlayer2Nr() != null && game.players.length >= coe.getPlayer2Nr()) {
                                Player p2 = getPlayerSafe(game, coe.getPlayer2Nr());
                                if (p2 != null) {
                                    coe.setPlayer2(p2);
                                    coe.setPlayerGID2(coe.getPlayer2().globalID);
                                }
                            }
                            // IF BATTLE TEST, NO UNIT RESET
                            if (!isBattleTestNeeded) {
                                if (coe.getUnit1Row() != null) {
                                    // Reads the unit directly from the tile array; an empty tile
                                    // sets a null reference and leaves the stored unit ID as it
                                    // was.
                                    Unit u = game.mWorldMap.getTileUnits()[coe.getUnit1Row()][coe.getUnit1Col()];
                                    coe.setUnit1(u);
                                    if (u != null) {
                                        coe.setUnitID1(coe.getUnit1().getId());
                                    }
                                }
                                if (coe.getUnit2Row() != null) {
                                    Unit u = game.mWorldMap.getTileUnits()[coe.getUnit2Row()][coe.getUnit2Col()];
                                    coe.setUnit2(u);
                                    if (u != null) {
                                        coe.setUnitID2(coe.getUnit2().getId());
                                    }
                                }
                                // first unit of the given type becomes unit1
                                if (coe.getUnitTypeID() > 0 && coe.getUnit1Row() == null) {
                                    // Only when no tile is given: the first unit of that type in
                                    // the collected list becomes unit1.
                                    for (Unit z : allPlayersUnits) {
                                        if (z.type == coe.getUnitTypeID()) {
                                            coe.setUnit1(z);
                                            coe.setUnitID1(coe.getUnit1().getId());
                                            break;
                                        }
                                    }
                                }
                                // trigger 2 trigger
                                coe.setTriggerID(coe.getInt1());
                                coe.internalCounter = coe.getInt1(); // used with COND_PLAYER_TURN_COUNTDOWN
                            }
                        } catch (Exception e) {
                            // The first failure aborts the whole fill and reports which trigger
                            // and entry failed with the stack trace.
                            return "TRIGGER ERROR: trigger:" + t.getId() + "(" + t.name + ") cond/eff:" + coe.getId() + "\n\n" + Log.getStackTraceString(e);
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * -1 gives the neutral player, other negatives and 0 give null, and n gives game.players[n-1];
     * callers check n against the player count first.
     */
    private static Player getPlayerSafe(Game game, Integer playerNrForCondition) {
        Player r = null;
        if (playerNrForCondition < 0) {
            if (playerNrForCondition == C_PLAYER_NR_NEUTRAL) {
                r = game.playerNeutral;
            }
        } else {
            if (playerNrForCondition == 0) {
                r = null;
            } else {
                r = game.players[playerNrForCondition - 1];
            }
        }
        return r;
    }

    /**
     * Creates a trigger with the next free ID of the list but does not add it; the caller must add
     * it. A null list gives null.
     */
    public static Trigger makeTrigger(Game game, ArrayList<Trigger> triggersToAddTo) {
        Trigger r = null;
        if (triggersToAddTo != null) {
            r = new Trigger(TriggerManager.getNextTriggerID(triggersToAddTo), new ArrayList<ConditionOrEffect>());
            r.setOn(true);
            r.setLooping(false);
        }
        return r;
    }

    /**
     * Converters between arrays and lists, copying element references in order.
     */
    public static ArrayList<Trigger> toArrayList(Trigger[] t) {
        ArrayList<Trigger> r = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            r.add(t[i]);
        }
        return r;
    }

    public static Trigger[] toTriggerArray(ArrayList<Trigger> t) {
        Trigger[] r = new Trigger[t.size()];
        int i = 0;
        for (Trigger x : t) {
            r[i] = x;
            i++;
        }
        return r;
    }

    public static ArrayList<ConditionOrEffect> toArrayList(ConditionOrEffect[] t) {
        ArrayList<ConditionOrEffect> r = new ArrayList<>();
        for (int i = 0; i < t.length; i++) {
            r.add(t[i]);
        }
        return r;
    }

    public static ConditionOrEffect[] toCondOrEffArray(ArrayList<ConditionOrEffect> t) {
        ConditionOrEffect[] r = new ConditionOrEffect[t.size()];
        int i = 0;
        for (ConditionOrEffect x : t) {
            r[i] = x;
            i++;
        }
        return r;
    }

    /**
     * Copies a trigger into either the map editor's list or the game's list. The copy gets a new
     * ID, a copy-marked name and new condition or effect objects; live references, unit IDs and
     * player global IDs are not copied and must be filled again. The list is replaced by a new one
     * containing the copy rather than changed in place.
     */
    public static Trigger duplicateTrigger(Game game, Trigger triggerToClone, boolean addToMapEditorNotGame) {
        ArrayList<Trigger> triggers = game.modifiedMapIdent.triggers;
        if (!addToMapEditorNotGame) {
            triggers = game.getTriggers();
        }
        Trigger r = null;
        if (triggers != null && triggerToClone != null) {
            r = makeTrigger(game, triggers);
            copyTriggerValues(triggerToClone, r, "(copy)");
            ArrayList<ConditionOrEffect> clone = new ArrayList<>(triggerToClone.getConditionsOrEffects());
            ArrayList<ConditionOrEffect> clone2 = new ArrayList<>();
            for (ConditionOrEffect coe : clone) {
                ConditionOrEffect dupe = new ConditionOrEffect(coe.getId());
                copyCondOrEffectValues(coe, dupe);
                clone2.add(dupe);
            }
            r.setConditionsOrEffects(clone2);
            ArrayList<Trigger> triggers2 = new ArrayList<>(triggers);
            triggers2.add(r);
            if (addToMapEditorNotGame) {
                game.modifiedMapIdent.triggers = triggers2;
            } else {
                game.setTriggers(triggers2);
            }
        }
        return r;
    }

    /**
     * Copies stored settings field by field and gives the specs and type lists their own
     * ArrayLists; triggerID, unit IDs, global player IDs and live references stay unset on the
     * target.
     */
    public static void copyCondOrEffectValues(ConditionOrEffect coeToClone, ConditionOrEffect r) {
        r.setId(coeToClone.getId());
        r.controller = coeToClone.controller;
        r.internalCounter = coeToClone.internalCounter;
        r.isCond = coeToClone.isCond;
        r.locCol = coeToClone.locCol;
        r.locRow = coeToClone.locRow;
        r.orderNr = coeToClone.orderNr;
        r.techTypeID = coeToClone.techTypeID;
        r.valueID = coeToClone.valueID;
        r.setAreaCol1(coeToClone.getAreaCol1());
        r.setAreaCol2(coeToClone.getAreaCol2());
        r.setAreaRow1(coeToClone.getAreaRow1());
        r.setAreaRow2(coeToClone.getAreaRow2());
        r.setInt1(coeToClone.getInt1());
        r.setInt2(coeToClone.getInt2());
        r.setMessage(coeToClone.getMessage());
        r.setPlayer1Nr(coeToClone.getPlayer1Nr());
        r.setPlayer2Nr(coeToClone.getPlayer2Nr());
        r.setTypeID(coeToClone.getTypeID());
        r.setUnit1Col(coeToClone.getUnit1Col());
        r.setUnit2Col(coeToClone.getUnit2Col());
        r.setUnit1Row(coeToClone.getUnit1Row());
        r.setUnit2Row(coeToClone.getUnit2Row());
        r.setUnitTypeID(coeToClone.getUnitTypeID());
        r.isInverted = coeToClone.isInverted;
        r.raceID = coeToClone.raceID;
        if (coeToClone.unitTypeIDs != null) {
            r.unitTypeIDs = new ArrayList<>(coeToClone.unitTypeIDs);
        } else {
            r.unitTypeIDs = null;
        }
        if (coeToClone.specs != null) {
            r.specs = new ArrayList<>(coeToClone.specs);
        } else {
            r.specs = null;
        }
    }

    /**
     * "Trigger 3" with "(copy)" becomes "Trigger 3(copy)"; copying that gives "Trigger 3 (copy2)",
     * and copying again gives "Trigger 3 (copy3)".
     */
    public static String generateCopyName(String originalName, String defaultCopySuffix) {
        // Create a regex pattern for " (copyN)" with a number
        Pattern pattern = Pattern.compile("\\s*\\(copy(\\d+)\\)$");
        // Only a number directly inside a final "(copyN)" counts.
        Matcher matcher = pattern.matcher(originalName);

        if (matcher.find()) {
            // Name already has a copy number
            int copyNum = Integer.parseInt(matcher.group(1));
            return originalName.replaceAll("\\s*\\(copy(\\d+)\\)$", " (copy" + (copyNum + 1) + ")");
        } else if (originalName.trim().endsWith(defaultCopySuffix.trim())) {
            // Name has basic copy marker
            return originalName.replaceAll("\\s*\\(copy\\)$", " (copy2)");
        } else {
            // First copy
            return originalName + defaultCopySuffix;
        }
    }

    public static void copyTriggerValues(Trigger triggerToClone, Trigger r, String copyText) {
        // retain new ID and new ConditionOrEffect array, everything else is given copy of old trigger
        r.isObjective = triggerToClone.isObjective;
        // The ID and the condition list stay those of the new trigger.
        r.name = generateCopyName(triggerToClone.name, copyText);
        r.setLooping(triggerToClone.isLooping());
        r.setOn(triggerToClone.isOn());
        r.description = triggerToClone.description;
        r.descriptionOrder = triggerToClone.descriptionOrder;
    }

    /**
     * Entry point after an event that may change conditions of the given type. Only triggers that
     * are on and have a condition of that type evaluating true are checked fully; if all their
     * conditions hold, they are switched off, their effects run in list order, and looping ones
     * are switched back on.
     */
    public static void conditionMayChangeRunAppropriateTriggers(Game game, int conditionTypeID) {
        // Nothing runs in the map editor.
        if (game.mWorldMap.mapUiConnector.isMapEditMode()) return;
        // One cache for all effects in this pass, so a previous map's save is loaded at most once.
        DataHolderForACall dataForCall = new DataHolderForACall();
        boolean isNeeded = false;
        if (Defines.isL()) Log.v("AOS-TRIGGER", "conditionMayChangeRunAppropriateTriggers: " + conditionTypeID);
        if (game.getTriggers() != null) {
            for (Trigger t : game.getTriggers()) {
                if (Defines.isL()) Defines.logv("AOS-TRIGGER", "trigger id: " + t.getId());
                if (t.isOn()) {
                    if (t.getConditionsOrEffects() != null) {
                        isNeeded = false;
                        // Conditions of the reported type are evaluated here and again in the full
                        // check, so stateful ones such as an inverted countdown can count down
                        // twice in one call.
                        for (ConditionOrEffect x : t.getConditionsOrEffects()) {
                            if (x.getTypeID() == conditionTypeID) {
                                if (x.isConditionTrue(game)) {
                                    isNeeded = true;
                                    break;
                                }
                            }
                        }
                        if (Defines.isL()) Log.v("AOS-TRIGGER", "all conditions check?: " + isNeeded);
                        if (isNeeded) {
                            isNeeded = true;
                            for (ConditionOrEffect x : t.getConditionsOrEffects()) {
                                if (x.isCond) {
                                    if (!x.isConditionTrue(game)) {
                                        isNeeded = false;
                                        break;
                                    }
                                }
                            }
                            if (Defines.isL()) Defines.logv("AOS-TRIGGER", "all true?: " + isNeeded);
                            if (isNeeded) {
                                // Switching the trigger off before its effects means a nested
                                // check started by an effect cannot run it again; effects that
                                // switch it back on, such as a failed item move or an activate
                                // naming itself, leave it on afterwards.
                                t.setOn(false); // fight recursion
                                for (ConditionOrEffect x : t.getConditionsOrEffects()) {
                                    if (!x.isCond) {
                                        // Effects run in list order, so one may rely on an earlier
                                        // effect's result, such as a spawned unit or an activated
                                        // trigger.
                                        x.execEffect(t, game, dataForCall);
                                    }
                                }
                                // Looping triggers are switched back on only after all their
                                // effects have run.
                                if (t.isLooping()) {
                                    t.setOn(true);
                                }
                            }
                        }
                    }
                }
            }
        } else {
            if (Defines.isL()) Log.v("AOS-TRIGGER", "conditionMayChangeRunAppropriateTriggers: no triggers");
        }
    }

}
