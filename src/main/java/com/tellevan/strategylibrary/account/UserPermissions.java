/*
 * Keeps one static permissions string, set through setOnlinePermissionsText, and answers each
 * capability check by looking for a fixed token in it. Every check is a plain substring test, so
 * the separators between tokens do not matter. Until the text is set, every check except the
 * unit-edit override returns false.
 */
package com.tellevan.strategylibrary.account;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.core.Tools;

public class UserPermissions {
    /**
     * Starts empty and is never null, since the setter maps null to empty. This keeps the contains
     * calls below from throwing.
     */
    private static String onlinePermissionsText = "";

    public static void setOnlinePermissionsText(String onlinePermissionsText) {
        UserPermissions.onlinePermissionsText = (onlinePermissionsText == null ? "" : onlinePermissionsText);
    }

    public static boolean isUserAbleToSendMapToDev() {
        // A token counts wherever it occurs in the text, including inside a longer word.
        return onlinePermissionsText.contains("MAP_SEND");
    }

    public static boolean isUserAbleToSendContent() {
        return onlinePermissionsText.contains("CONTENT_SEND");
    }

    public static boolean isUserAbleToEditUnit() {
        // When Tools.cmpString matches Defines.APP_PREFIX against "AOMW", unit editing is allowed
        // whatever the permission text holds.
        if (Tools.cmpString(Defines.APP_PREFIX, "AOMW")) return true;

        return onlinePermissionsText.contains("UNIT_EDIT");
    }

    public static boolean isUserMarketModerator() {
        return onlinePermissionsText.contains("MARKET_MOD");
    }

    public static boolean isUserChatModerator() {
        return onlinePermissionsText.contains("CHAT_MOD");
    }

    public static boolean isUserCanDeleteMultiplayerGames() {
        return onlinePermissionsText.contains("DEL_MULTIGAME");
    }

    public static boolean isUserModder() {
        return onlinePermissionsText.contains("MODDER");
    }

    public static boolean isUserTester() {
        return onlinePermissionsText.contains("TESTER");
    }

    public static boolean isUserAiDebugger() {
        return onlinePermissionsText.contains("AI_DEBUG");
    }

    public static boolean isUserAbleToModifMaps() {
        return onlinePermissionsText.contains("MAP_MOD");
    }

    public static boolean isUserAbleToMakeBigMap() {
        return onlinePermissionsText.contains("MAP_BIG");
    }

    public static boolean isUserHaveDEVButtons() {
        return onlinePermissionsText.contains("DEV_BTN");
    }

    public static boolean isUserSeeMapsUnlocked() {
        return onlinePermissionsText.contains("UNLOCK_MAPS");
    }

    public static boolean isUserAutoResetsXPIfWrong() {
        return onlinePermissionsText.contains("WRONG_XP_RESET");
    }
}
