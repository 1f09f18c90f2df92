/*
 * Pairs a player's global ID with a seconds count that StatusDialogManager checks against the
 * offline threshold.
 */
package com.tellevan.strategylibrary.server.ActionLog;

public class PlayerStatus
{
    public String globalID;
    public int lastSeenSecs;
}
