/*
 * Static helpers for changing how the logged-in player relates to another player. askAction
 * queries that player's info, reads the current relation and shows a menu of two actions for it.
 * Each action calls netFriendIDU, which sends an insert or delete request for the FRIEND or BAN
 * list. On success it calls FriendsListFragment.refreshListsWithBroadcast so that open lists
 * reload. getNiceEListTypeName supplies the relation label, and setupFriendsButton opens the
 * friends screen.
 */
package com.tellevan.strategylibrary.account.friends;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;

import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.player.PlayerInfo;

import java.util.ArrayList;

public class FriendsManager {

    /**
     * Maps a relation to its localized label; null yields the empty string.
     */
    public static String getNiceEListTypeName(EListType reliability)
    {
		if (reliability==EListType.BAN) return Tools.getTextFromStringID("player_info_friends_status_banned");
		if (reliability==EListType.FRIEND) return Tools.getTextFromStringID("player_info_friends_status_friend");
		if (reliability==EListType.TOBEFRIEND) return  Tools.getTextFromStringID("player_info_friends_status_asktobe");
		if (reliability==EListType.NONE) return  Tools.getTextFromStringID("player_info_friends_status_none");
		return "";
    	}

    public static void setupFriendsButton(final Activity activity, ImageButton btFriend)
	{
		// Loads the icon from app assets under Defines.basePath and makes the button open the
		// friends list screen for this activity.
		Tools.setButtonImage(btFriend, FileManager.getDrawable(activity.getAssets(), Defines.basePath+Defines.IMG_IC_FRIENDS));
		btFriend.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendsListActivity.showFriendsForm(activity);
			}
		});		
		}
    
    public static void askAction(final Activity activity, final String	playerToAction,final boolean	needconfirmMsg)
    {
   	
    	// A name with the (AI) prefix gets no query and no menu.
    	if (playerToAction.startsWith("(AI)")) return;
		PlayerInfo.getPlayerInfoPack(activity, playerToAction, new PlayerInfo.OnPlayerInfoQueryListener() {
			
			@Override
			public void onPlayerInfoQuery(final PlayerInfo.PlayerInfoPack playerInfoPack, boolean success) {
				
			   // A failed player-info query ends here without showing anything.
			   if (success==false) return;
			   // Shown under the player name as the current relation. A null relation matches none
			   // of the branches below, which gives an empty label and a menu with no buttons.
			   final String	cReliablity = getNiceEListTypeName(playerInfoPack.friendlyToAsker);
			   ArrayList<VisualPack.GeneralMenuItem> 	listButtons = new ArrayList<VisualPack.GeneralMenuItem>();
    	   
			   // Flag pairs used below: (true,true) inserts into the FRIEND list, (false,true)
			   // inserts into the BAN list, (true,false) deletes from the FRIEND list, and
			   // (false,false) deletes from the BAN list, which unbanning sends.
			   if (playerInfoPack.friendlyToAsker == EListType.FRIEND) {
				   listButtons.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("friends_friend_remove"), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						netFriendIDU(activity,playerToAction,true,false,needconfirmMsg); 
						}
				   	}));
				   listButtons.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("friends_ban"), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							netFriendIDU(activity,playerToAction,false,true,needconfirmMsg); 
							}
					   	}));

				   }

			   if (playerInfoPack.friendlyToAsker == EListType.BAN) {
				   listButtons.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("account_user_status_unban"), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						netFriendIDU(activity,playerToAction,false,false,needconfirmMsg); 
						}
				   	}));
				   listButtons.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("friends_friend_ask_to"), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							netFriendIDU(activity,playerToAction,true,true,needconfirmMsg); 
							}
					   	}));

				   }
			   
			   // A pending request is accepted with the same insert into the FRIEND list that
			   // sending a request uses.
			   if (playerInfoPack.friendlyToAsker == EListType.TOBEFRIEND) {
				   listButtons.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("friends_friend_accept"), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						netFriendIDU(activity,playerToAction,true,true,needconfirmMsg); 
						}
				   	}));
				   listButtons.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("friends_ban"), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							netFriendIDU(activity,playerToAction,false,true,needconfirmMsg); 
							}
					   	}));

				   }

			   if (playerInfoPack.friendlyToAsker==EListType.NONE) {
				   listButtons.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("friends_friend_ask_to"), new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						netFriendIDU(activity,playerToAction,true,true,needconfirmMsg); 
						}
				   	}));
				   listButtons.add(new VisualPack.GeneralMenuItem(Tools.getTextFromStringID("friends_ban"), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							netFriendIDU(activity,playerToAction,false,true,needconfirmMsg); 
							}
					   	}));
				   }

			   // Each non-null relation adds exactly two buttons before this point.
			   VisualPack.showGeneralMenu(activity, playerToAction, cReliablity, listButtons);	   
				}
			});
    
    	}
    
    /**
     * Sends one insert or delete for the FRIEND or BAN list, and sends nothing for an empty player
     * name. For example, toFriendList=false and add=false for player P build
     * ftype=BAN&op=D&rel_user_name=P, with rel_us left empty.
     */
    public static void netFriendIDU(final Activity activity, final String	playerToAction,final boolean	toFriendList, final boolean	add,final boolean	needconfirmMsg)
    {
   	 	
    	if (ZTSPacket.isStrEmpty(playerToAction)) return;
    	   	
	   	String	cploID = AccountDataHandler.getLoggedPlayerGlobalID();
		
		ZTSHttp.httpGet	getForm  = new ZTSHttp.httpGet(Defines.URL_USER_FRIEND_IDU+"?project="+Defines.APP_PREFIX+"&us="+cploID+"&ftype="+(toFriendList?"FRIEND":"BAN")+
				"&op="+(add?"I":"D")+"&rel_user_name="+playerToAction+"&rel_us=", new ZTSHttp.OnHttpFinishedListener() {
			
			@Override
			public void OnHttpFinished(ZTSHttp.ResponsePack pack) {
				if (Tools.handleNetTechnicalError(activity,pack)) return;

				// The default text carries the raw result code. OK replaces it with the updated
				// message, and INVALID_PARAM replaces it with the server's own text from
				// resultData.
				String msg = "Friend handling : unknown error code:"+pack.result;
				boolean	ok = ZTSPacket.cmpString(pack.result,"OK"); if (ok) msg = Lang.getString(R.string.friends_friend_updated);
				else if (ZTSPacket.cmpString(pack.result,"INVALID_PARAM")) msg = pack.resultData;

                // Success is shown only when confirmation was requested, while any failure that
                // reaches this point is always shown.
                if (needconfirmMsg || ok==false) {
                    VisualPack.ArtDialog d = VisualPack.ArtDialog.makeArtDialog(activity);
                    d.txtTitle.setText(R.string.ZTS_Information);
                    d.txtMsg.setText(msg);
                    d.btCancel.setVisibility(View.GONE);
                    d.setCancelable(false);
                    d.btOK.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            d.cancel();

                        }
                    });
                    d.show();
                }


				// Only a successful change refreshes open lists; the receiver only logs the empty
				// player ID.
				if (ok) FriendsListFragment.refreshListsWithBroadcast(activity, "");
			}
		});
		getForm.execute("");
   	 	
    	}
    
	/**
	 * Through toString, FRIEND, BAN and TOBEFRIEND become the ftype value that refreshList sends.
	 * NONE means there is no relation, and askAction offers a friend request or a ban for it.
	 */
	public enum EListType { FRIEND,BAN,TOBEFRIEND,NONE };


}
