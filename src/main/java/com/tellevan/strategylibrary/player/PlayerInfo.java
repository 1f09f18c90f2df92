/*
 * Fetches and posts player profile data over HTTP. A query sends the logged-in player's ID and the
 * queried ID, then unzips and parses the reply into a player info pack for the listener, with
 * failures ending in an information dialog. An update turns its pack into JSON, zips it and posts
 * it as a file attachment, and reports the outcome to the listener. The info pack adds helpers for
 * avatar, rating, online time and XP display.
 */
package com.tellevan.strategylibrary.player;

import android.app.Activity;
import android.view.View;

import com.google.gson.Gson;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.friends.FriendsManager;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.server.GameUploadManager;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public class PlayerInfo 
{
	public static void getPlayerInfoPack(final Activity activity, final String queryPlayerIDUrl, final OnPlayerInfoQueryListener listener)
	{
		// The queried ID is URL-encoded; the own ID is sent as is, and as an empty string when
		// nobody is logged in.
		final String fqueryPlayerIDUrl = Tools.getURLEncodedString(queryPlayerIDUrl);
		String playerID = AccountDataHandler.getLoggedPlayerGlobalID();
		
		if ( playerID == null )
			playerID = "";
		
		ZTSHttp.httpGet ack = new ZTSHttp.httpGet(Defines.URL_GET_PLAYER_INFO_PACK+"?project="+Defines.APP_PREFIX+"&us="+playerID+"&queryus="+fqueryPlayerIDUrl, new ZTSHttp.OnHttpFinishedListener()
		{

			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack pack)
			{
				// The shared helper handles technical network errors, and the callback then ends
				// without calling the listener.
				if (Tools.handleNetTechnicalError(activity, pack))
					return;
				
				String errorMsg = null;
				
				if ( Tools.cmpString(pack.result, "OK") )
				{
					try 
					{
						// On a parsing exception the error text is set and the dialog below is
						// shown instead.
						PlayerInfoPack infoPack = new Gson().fromJson(ZTSPacket.Serializing.getStringUnzipped(pack.resultData), PlayerInfoPack.class);
						if ( listener != null )
							listener.onPlayerInfoQuery(infoPack, true);
					}
					catch (Exception e) 
					{
						errorMsg = "Error parsing player info pack";
					}
	
				}
				else  // request of remote server has failed. 
				{
					// Any result other than OK tells the listener of failure and is then shown as
					// a missing player.
					if ( listener != null )
						listener.onPlayerInfoQuery(null, false);
			
					errorMsg = Lang.getString(R.string.friends_friend_error_no_such_player);
				}	
				
				
				if ( errorMsg != null )
				{
					// The dialog has only an OK button, cannot be cancelled with back, and is
					// cancelled by pressing OK.
					final VisualPack.ArtDialog diag2 = VisualPack.ArtDialog.makeArtDialog(activity);

				    diag2.txtTitle.setText(R.string.ZTS_Information);
				    diag2.txtMsg.setText(errorMsg);
					diag2.btCancel.setVisibility(View.GONE);
					diag2.setCancelable(false);
					
					diag2.btOK.setOnClickListener(new View.OnClickListener()
			        {
			            public void onClick(View v) 
			            {
			            	diag2.cancel();
			            }
			 
			        });
			        
				    ////////////////
				    //	Dlg Show  //
				    ////////////////
			        diag2.show();
				}
			}}
		);

		
		ack.execute("");		
	}
	
	/**
	 * Reports the outcome of a profile update.
	 */
	public static interface OnPlayerInfoUpdateListener
	{
		public void onPlayerInfoUpdate(boolean success);
	}
	public static interface OnPlayerInfoQueryListener
	{
		/**
		 * infoPack is null when success is false.
		 */
		public void onPlayerInfoQuery(PlayerInfoPack infoPack, boolean success);
	}
	public static void postPlayerInfoUpdate(final Activity activity, PlayerInfoUpdatePack updatePack, final OnPlayerInfoUpdateListener listener)
	{
		String zippedContent = ZTSPacket.Serializing.getStringZipped(new Gson().toJson(updatePack));
		
		// A null zipped result ends the call without calling the listener.
		if ( zippedContent == null )
			return;

		String playerID = AccountDataHandler.getLoggedPlayerGlobalID();
		
		if ( playerID == null )
			playerID = "";
		
		// The zipped JSON is sent as raw bytes; the h parameter comes from the upload manager.
		ZTSHttp.httpPostFileAttachment ack = new ZTSHttp.httpPostFileAttachment(zippedContent.getBytes(), Defines.URL_USER_POST_PROFILE_CHANGE+"?project="+Defines.APP_PREFIX+"&us="+playerID+"&h="+GameUploadManager.getH(), new ZTSHttp.OnHttpFinishedListener() 
		{
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack pack) 
			{		
				if (Tools.handleNetTechnicalError(activity, pack))
				{
					// A technical error reports false to the listener.
					if ( listener != null )
						listener.onPlayerInfoUpdate(false);
					return;
				}
	
				// Success is reported only when the response data equals OK; other replies call no
				// listener.
				if ( Tools.cmpString(pack.resultData, "OK") )
				{
					if ( listener != null )
						listener.onPlayerInfoUpdate(true);
				}
			}
		});
		ack.execute("");
	}	
	
	/**
	 * JSON body for a profile update; updateWhat lists field names, and the note constructor lists
	 * only playerSelfNote.
	 */
	public static class PlayerInfoUpdatePack
	{
		public String playerSelfNote;
		public String avatar;
		public ArrayList<String> updateWhat;
		public EAvatarType avatarType;
		
		public PlayerInfoUpdatePack(String playerSelfNote)
		{
			this.playerSelfNote = playerSelfNote;	
			updateWhat = new ArrayList<String>();
			updateWhat.add("playerSelfNote");
		}

		/**
		 * Leaves every field null, updateWhat included.
		 */
		public PlayerInfoUpdatePack() 
		{
		
		}
	}
	
	public static enum EAvatarType
	{
		COSMETIC,
		CUSTOM,
	}
	
	/**
	 * Gson target for the player info reply; timestamps stay strings and are parsed on demand.
	 */
	public class PlayerInfoPack
	{
		public int playerGlobalID;
		public String playerName;
		public String playerNamesEarlier;
		public String playerSelfNote; // self note / comment
		public String avatar;
		public String playerStatus; // optional additional status / comment
		public String tsLastOnline; // last time being online
		public float eloRating;
		public int statMultiplayerWins;
		public int statMultiplayerLoses;
		public FriendsManager.EListType friendlyToAsker;
		public int statOrderOnMultiplayerWins; 
		public int nrOfFriends;
		public String tsAccountCreated; // account creation time
		
		public int xpLevel;
		public int xpLevelXp; // experience on current level
		public int xpTotalXp; // overall experience
		
		public String activityBadge; // activity level badge, if any
		
		public PlayerInfoPack()
		{
						
		}
		
		public boolean hasAvatar()
		{
			// True only for a non-empty, numeric avatar string.
			return (!Tools.isStrEmpty(avatar) && Tools.isNumeric(avatar));
		}
		
		public int getAvatarID()
		{
			// A non-numeric avatar gives 0.
			return Tools.isNumeric(avatar)?Integer.valueOf(avatar).intValue():0;
		}
		
		public float getEloRating()
		{
			// A zero rating counts as unset and is shown as 1200.
			if ( eloRating == 0 )
				return 1200;
			
			return eloRating;
		}
		
		// returns: seconds elapsed since the last time being online
		public long getTsLastOnlineElapsedSeconds()
		{
			// 1000 stays as the result when the timestamp cannot be parsed.
			long timeElapsedSeconds = 1000;
			
			SimpleDateFormat formatterIn = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

			try 
			{
				Date dateIn = formatterIn.parse(tsLastOnline);
				
				// Parsed in the device's default time zone; integer division drops partial
				// seconds, so 90500 ms gives 90.
				timeElapsedSeconds = (System.currentTimeMillis() - dateIn.getTime())/1000;

			} catch (ParseException e) {
			}
			
			return timeElapsedSeconds;

		}
		
		public String getTsDate(String dateTime)
		{
			// Returns the text before the first space, the date half of a date-time string; with
			// no space, the whole string.
			return dateTime.split(" ")[0];
		}
		
		public String getLevelXpPerTotalXP()
		{
			// player level xp / total needed to next level
			return xpLevelXp+"/"+Xp.getXPNeedForNextLevel(xpLevel);
		}
		/**
		 * Example: level 3 with 40 XP gives "Lv 3 (40/N)", where N is what the helper returns for
		 * level 3.
		 */
		public String getLevelAndLevelXpPerTotalXP()
		{
			// player level and player level xp / total needed to next level
			return "Lv "+xpLevel+" ("+xpLevelXp+"/"+Xp.getXPNeedForNextLevel(xpLevel)+")";
		}
	}
	
}
