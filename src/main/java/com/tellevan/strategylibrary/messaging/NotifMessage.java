/*
 * Holds data for one notification: its type plus either a game's global ID and name (with an
 * optional gem count) or an achievement ID. Fields that the chosen constructor does not set stay
 * null.
 */
package com.tellevan.strategylibrary.messaging;

public class NotifMessage {
    public enum ENotifMessageType {
        NETGAME_LOST,
        NETGAME_WON,
        NETGAME_WON_INV_BET,
        ACHIEVEMENT_REACHED,
    }
    String gameGlobalID;
    String gameName;
    String achID;
    ENotifMessageType type;
    /**
     * Boxed, so it is null when the three-argument or two-argument constructor is used.
     */
    Integer gemsToCollect;

    public NotifMessage(ENotifMessageType type, String gameGlobalID, String gameName) {
        this.type = type;
        this.gameGlobalID = gameGlobalID;
        this.gameName = gameName;
    }

    public NotifMessage(ENotifMessageType type, String gameGlobalID, String gameName, Integer gemsToCollect) {
        this.type = type;
        this.gameGlobalID = gameGlobalID;
        this.gameName = gameName;
        this.gemsToCollect = gemsToCollect;
    }

    public NotifMessage(ENotifMessageType type, String achID) {
        this.type = type;
        this.achID = achID;
    }
}
