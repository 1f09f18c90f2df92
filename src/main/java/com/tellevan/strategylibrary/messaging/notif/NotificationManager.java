/*
 * Asks the server for the logged-in player's games where it is their turn, and raises one system
 * notification when any is found. Without a logged-in global ID it does nothing. The request runs
 * asynchronously; its listener unzips the reply, parses it with Gson into notification data, and
 * stops at the first item flagged as the player's turn.
 */
package com.tellevan.strategylibrary.messaging.notif;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Game;
import com.tellevan.strategylibrary.ServiceNetRefreshGames;

public class NotificationManager extends Object
{
	
	public static void notifyIfYourTurn()
	{
		String gid = AccountDataHandler.getLoggedPlayerGlobalID();
		
		if ( ZTSPacket.isStrEmpty(gid) )
			return;
		
		// Defines are reinitialized first, since the URL and project prefix below are read from
		// them.
		Game.callReinitializer(ZTSApplication.getContext(), Game.EReinitializeType.DEFINES);

		// perform request of getting games with your turns
	    final Context context = ZTSApplication.getContext();
		Log.e("RefreshGamesBg", "Executing query for "+gid+" in "+Defines.APP_PREFIX);

		new ZTSHttp.httpGet(Defines.URL_GET_YOUR_TURN+"?project="+Defines.APP_PREFIX+"&us="+gid, new ZTSHttp.OnHttpFinishedListener()
			{
				@Override
				public void OnHttpFinished(ZTSHttp.ResponsePack pack)
				{	
					Log.e("RefreshGamesBg", "got result");
					// Only an OK result is parsed; anything else is only logged.
					if ( ZTSPacket.cmpString(pack.result, "OK") )
					{
						Log.e("RefreshGamesBg", "Result ok");
						try
						{
							// Unzip or parse failures land in the catch below and are logged, so
							// no notification appears.
							NotifData notifData = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData),NotifData.class);
							
							if ( notifData.notifItems != null && notifData.notifItems.size() > 0 )
							{
								
								// A single notification is shown however many items are flagged,
								// because the loop returns at the first one.
								for ( NotifItem notifItem : notifData.notifItems )
									if ( notifItem.isYourTurn )
									{
										Log.e("RefreshGamesBg", "Notifying");
										ServiceNetRefreshGames.showNotification(context, null);
										return;
									}
								
								Log.e("RefreshGamesBg", "list end");
							}
						} catch (Exception e)
						{
							Log.e("RefreshGamesBg","errored:" + Log.getStackTraceString(e));
						}
						Log.e("RefreshGamesBg","process end");
					}
					else
					{
						Log.e("RefreshGamesBg","result not ok:"+pack.result);
						Log.e("RefreshGamesBg","result not ok2:"+pack.result+" "+pack.resultInternal+" "+pack.resultData);
					}
				}
			}).execute("");	
	}

}
