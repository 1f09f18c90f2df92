/*
 * Gson target for the your-turn reply: a list of game items.
 */
package com.tellevan.strategylibrary.messaging.notif;

import java.util.ArrayList;

public class NotifData extends Object
{
	ArrayList<NotifItem> notifItems;
}
