/*
 * Broadcast receiver that starts an immediate light background refresh of games whenever the
 * screen turns on or off. initReceiver registers a single instance for both actions. The caller
 * keeps the returned receiver and passes it back, so later calls reuse it instead of registering a
 * duplicate.
 */
package com.tellevan.strategylibrary;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

import com.tellevan.strategylibrary.background.RefreshGamesManager;
import com.tellevan.strategylibrary.core.ToolsForAndroid;

public class ReceiverScreenONOFF extends BroadcastReceiver
{
	//---------------------------------------------------------------------------------------------------------------------------
	public static BroadcastReceiver initReceiver(Context applContext_in, BroadcastReceiver playing_receiver) {

		// A non-null argument is returned unchanged and nothing new is registered.
		BroadcastReceiver rv = playing_receiver;

		if (playing_receiver == null) {

			// Screen on/off broadcasts reach only receivers registered at runtime, hence the
			// registration in code with a filter.
			IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
			filter.addAction(Intent.ACTION_SCREEN_OFF);

			rv = new ReceiverScreenONOFF();
			ToolsForAndroid.registerReceiverExternal(applContext_in, rv, filter);
			Log.v("AOS-ReceiverScreenONOFF", "receiver registered");

		} else {
			Log.v("AOS-ReceiverScreenONOFF",  "receiver already registered, no need to do it again");
		}

        return rv;
	}
	//---------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onReceive(final Context context, final Intent intent)
	{
		Log.v("AOS-ReceiverScreenONOFF", "arrived here");
		// Both transitions trigger the same LIGHT_NOW refresh; other actions are ignored.
		if (intent.getAction().equals(Intent.ACTION_SCREEN_OFF)) {
			Log.v("AOS-ReceiverScreenONOFF", "OFF: start service");
			RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);

		} else if (intent.getAction().equals(Intent.ACTION_SCREEN_ON)) {
			Log.v("AOS-ReceiverScreenONOFF", "ON: start");
			RefreshGamesManager.startBgRefreshGames(RefreshGamesManager.ERefreshMode.LIGHT_NOW);
		}
	}
}
