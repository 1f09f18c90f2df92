/*
 * Pops one queued notification message from the account data, picks a title, text and icon for it
 * by its type, and shows it in an art dialog. While more messages remain queued, the dialog's OK
 * button turns into a next button that shows the following message and then dismisses the current
 * one, so messages chain one dialog at a time. When asked to, the account data is saved right
 * after each removal.
 */
package com.tellevan.strategylibrary.messaging;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.achievements.AchievementHandler;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadAchievements;

public class NotifMessageHandler 
{
 	/**
 	 * Shortcut that passes null as the message type.
 	 */
 	public static boolean showNextMessage(final Activity act, AccountDataHandler personalData, boolean savingData)
 	{
 		return showNextMessage(act, personalData, savingData, null);
 	}
 	public static void showNextAndAllMessageOfType(final Activity act, final AccountDataHandler personalData, final boolean savingData, final NotifMessage.ENotifMessageType showMessageType)
		{
			// Repeats until the call reports that nothing is left; each call that finds a message
			// removes it and opens a dialog for it.
			while(showNextMessage(act, personalData, savingData, showMessageType)){}
		}


 	/**
 	 * Returns true if any message is left to show.
 	 */
 	public static boolean showNextMessage(final Activity act, AccountDataHandler personalData, final boolean savingData, final NotifMessage.ENotifMessageType showMessageType)
 	{
 		// A null handler is replaced by one built from the activity, so callers may pass null.
 		if ( personalData == null )
 			personalData = new AccountDataHandler(act);
 		
 		// Final copy for the click listener below, because the parameter itself may be reassigned
 		// above.
 		final AccountDataHandler personalData_=personalData;
 		// Removal comes before the dialog is built, so the message has left the queue once this
 		// returns; with nothing removed, the remaining queue state is still reported.
 		final NotifMessage msg = personalData.getAccountData().removeNotifMessage();
 		
 		if ( msg == null )
 			return personalData.getAccountData().hasNotifMessageToShow();
 		
 		// Saving here persists the removal at once.
 		if ( savingData )
			personalData.saveAccountData();
 		
 		// The defaults describe a lost net game; the branches below overwrite them, and a type
 		// that matches no branch keeps the lost-game text with no icon.
 		Drawable msgIcon = null;
 		String msgTitle = Lang.getString(R.string.msg_title_netgame_lose);
 		String msgStr = Tools.stringFormat(Lang.getString(R.string.msg_netgame_lose), msg.gameName); 
 		
 		String iconNetLost = Defines.IMG_ART_GAME_LOSE;
		String iconNetWon = Defines.IMG_ART_GAME_WIN;
		String iconAchievementReached = Defines.IMG_ART_ACHIEVEMENT_DEFAULT; // default
		
 		if (msg.type == NotifMessage.ENotifMessageType.NETGAME_LOST)
 		{
 			msgIcon = FileManager.getDrawable(act.getAssets(), Defines.basePath+iconNetLost);
 		}
 		else if ((msg.type == NotifMessage.ENotifMessageType.NETGAME_WON || msg.type == NotifMessage.ENotifMessageType.NETGAME_WON_INV_BET) && msg.gemsToCollect == null )
 		{
 			// Won with no gems to collect, for either won type: plain won text.
 			msgTitle = Lang.getString(R.string.msg_title_netgame_won);
 			msgStr = Tools.stringFormat(Lang.getString(R.string.msg_netgame_won), msg.gameName);
 			msgIcon = FileManager.getDrawable(act.getAssets(), Defines.basePath+iconNetWon);
  		}
 		else if (msg.type == NotifMessage.ENotifMessageType.NETGAME_WON && msg.gemsToCollect != null )
 		{
 			msgTitle = Lang.getString(R.string.msg_title_netgame_won);
 			// The gems to collect fill the second placeholder of the won-with-bet text.
 			msgStr = Tools.stringFormat(Lang.getString(R.string.msg_netgame_won_with_bet), msg.gameName, msg.gemsToCollect);
 			msgIcon = FileManager.getDrawable(act.getAssets(), Defines.basePath+iconNetWon);
  		}
 		else if (msg.type == NotifMessage.ENotifMessageType.NETGAME_WON_INV_BET && msg.gemsToCollect != null )
 		{
 			msgTitle = Lang.getString(R.string.msg_title_netgame_won);
 			// Same title and icon as a normal win, but with the separate text for this bet
 			// variant.
 			msgStr = Tools.stringFormat(Lang.getString(R.string.msg_netgame_won_with_bet_illegimite), msg.gameName, msg.gemsToCollect);
 			msgIcon = FileManager.getDrawable(act.getAssets(), Defines.basePath+iconNetWon);
  		}
 		else if (msg.type == NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED)
		{
 			// A lookup that returns null falls back to the default achievement image and a fixed
 			// English text.
 			AchievementHandler.AchievementDefinition achievemenetDef = LoadAchievements.loadedAchievements.get(msg.achID);
 			msgTitle = Lang.getString(R.string.msg_title_achievement_reached);
 			
 			if ( achievemenetDef != null )
 			{
 				msgStr = Tools.stringFormat(Lang.getString(R.string.msg_achievement_reached), achievemenetDef.niceName);
 				msgIcon = FileManager.getDrawable(act.getAssets(), Defines.gfxAchievementPath+achievemenetDef.imgName);
 			}
 			else
 			{
 				msgIcon = FileManager.getDrawable(act.getAssets(), Defines.gfxAchievementPath+iconAchievementReached);
 				msgStr = "Achievement was removed";
 			}
		}
	
 		final VisualPack.ArtDialog diag = VisualPack.ArtDialog.makeArtDialog(act);
		
 		diag.txtTitle.setText(msgTitle);
 		diag.txtMsg.setText(msgStr);
		
 		// The next button appears only while further messages wait; pressing it opens the next
 		// dialog before dismissing this one.
 		if ( personalData.getAccountData().hasNotifMessageToShow() )
 		{
 			diag.btOK.setVisibility(View.VISIBLE);
 			diag.btOK.setText(R.string.msg_next_button);
 			diag.btOK.setOnClickListener(new View.OnClickListener()
	        {
	            public void onClick(View v) 
	            {
	            	showNextMessage(act, personalData_, savingData, showMessageType);
	            	diag.dismiss();
	            }
	 
	        });
 		}
 		else
 			diag.btOK.setVisibility(View.GONE);

 		// The cancel button is relabelled OK in every case.
 		diag.btCancel.setText(R.string.ZTS_Ok);
 		
 		// The icon view is added only when an asset was loaded; 200 is the minimum height in
 		// pixels.
 		if ( msgIcon != null )
 		{
 			ImageView img = new ImageView(act);
 			diag.llInject.addView(img);
 			img.setImageDrawable(msgIcon);
 			img.setMinimumHeight(200);
 		}
 		
 		diag.show();
 		
 		
 		
 		// Checked after showing, so the result reflects messages still queued beyond this one.
 		return personalData.getAccountData().hasNotifMessageToShow();
 	}
 	
}
