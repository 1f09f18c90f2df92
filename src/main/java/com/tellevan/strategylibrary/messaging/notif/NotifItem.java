/*
 * Gson target for one game entry: turn flag, ids and gems won.
 */
package com.tellevan.strategylibrary.messaging.notif;

public class NotifItem extends Object
{
	boolean isYourTurn;
	String gameGlobalID;
	Integer gameID;
	Integer gemsWon;
}
