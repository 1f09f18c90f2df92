/*
 * Broadcast receiver that starts an immediate light background refresh of games whenever it fires.
 */
package com.tellevan.strategylibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.tellevan.strategylibrary.background.RefreshGamesManager;

public class ReceiverUserPresent extends BroadcastReceiver
{
	@Override
	public void onReceive(final Context context, final Intent intent)
	{

		Log.v("AOS-ReceiverUserPresent", "Here you are");
		// The intent's action is not checked, so any broadcast routed here triggers the refresh.
		RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);
		Log.v("AOS-ReceiverUserPresent", "and there");
	}
}
