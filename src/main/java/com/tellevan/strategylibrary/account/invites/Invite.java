/*
 * Plain data for one invite slot as parsed from the server response: who was invited, the slot's
 * order, its status and the prize it grants.
 */
package com.tellevan.strategylibrary.account.invites;

import com.tellevan.strategylibrary.account.Gifts;

public class Invite {

    Integer inviteID;
    Integer invitedPlayerId;
    String invitedPlayerName;
    int orderSeq;
    EInviteStatus status;
    Gifts.EPrizeType prizeType;
    int prizeCount;

    public enum EInviteStatus {
        TO_FULFIL, TO_COLLECT, COLLECTED, EMPTY
    }

    boolean isShopItem() {
        return Gifts.isItemShopitem(prizeType);
    }

}
