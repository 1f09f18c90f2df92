/*
 * Gson target for the invite-list server response, holding the invite slots.
 */
package com.tellevan.strategylibrary.account.invites;

import java.util.ArrayList;

// Responses from server
public class InviteList {
    int noUsersWaitingToFulfil;
    ArrayList<Invite> list;
}
