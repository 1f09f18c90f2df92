/*
 * Builds a screen that works in one of two modes, chosen by the static isChatModeOnly flag, which
 * starts as true. With the flag off it offers radio buttons for a list type and opens
 * NetworkGamesActivity with that type; with it on, it shows a global chat panel. The flag is read
 * in onCreateView, so it must be set before the view is created, and each mode hides the other
 * mode's views. In chat mode, one PlayersData holding only the logged player is shared by the
 * first chat load, the refresh button and the send dialog. When the fragment is recreated from
 * saved state, the activity is finished rather than restored.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.GameSetupFragment.PlayerData;
import com.tellevan.strategylibrary.GameSetupFragment.PlayersData;
import com.tellevan.strategylibrary.PredefMapsFragment.EListType;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.account.friends.FriendsManager;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.messaging.Chat;

import java.util.HashMap;

public class NetworkGamesSelectorFragment extends Fragment {
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Static, so the mode is shared by every instance and outlives any one fragment.
	 */
	static boolean isChatModeOnly = true ;
	/**
	 * Passed on to Chat.sendChatMessageListBased when a message is sent.
	 */
	static boolean showModeration = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A non-null bundle means the fragment is being recreated, and the activity is closed
		// instead of rebuilding the screen.
		if (savedInstanceState != null)
		{
			Tools.finishActivity(getActivity());
			return;
		}
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
 
		 
		final View rootView = 	inflater.inflate(R.layout.network_games_selector, container, false);
		rootView.setBackgroundColor(getResources().getColor(android.R.color.black));

		final LinearLayout mainView  = (LinearLayout)
				rootView .findViewById(R.id.llNetGameSelector); 

		Button btClose = (Button) rootView.findViewById(R.id.btClose);
		
		if (btClose != null)
			btClose.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getActivity().finish();
				}
			});
		
		// Chat mode hides the radio group and the search button instead of wiring them.
		if (!isChatModeOnly)
			onCreateJoinPart(rootView);
		else
		{
			rootView.findViewById(R.id.rgRadioGroup).setVisibility(View.GONE);
			rootView.findViewById(R.id.btSearch).setVisibility(View.GONE);
		}
		
		rootView.setBackgroundColor(getActivity().getResources().getColor(android.R.color.black));
		
		if (isChatModeOnly)
			onCreateChatPart(rootView);
		else
			rootView.findViewById(R.id.llChat).setVisibility(View.GONE);
			
		
	 		return rootView;
	}
		private void onCreateJoinPart(final View rootView) {
			final RadioButton rbSelectOthersGames = (RadioButton) rootView.findViewById(R.id.rbSelectOthersGames);  
			final RadioButton rbAdminSelectAll = (RadioButton) rootView.findViewById(R.id.rbAdminSelectAll);
			final RadioButton rbAdminSelectLongWaiting = (RadioButton) rootView.findViewById(R.id.rbAdminSelectLongWaiting);
			final RadioButton rbSelectOwnGamesActive = (RadioButton) rootView.findViewById(R.id.rbSelectOwnGamesActive);
			  
			// The two admin list types are made visible here only for admin users.
			if (AccountFragment.isUserAdmin(getActivity())) {
					rbAdminSelectAll.setVisibility(View.VISIBLE);
					rbAdminSelectLongWaiting.setVisibility(View.VISIBLE);
			}
			
			Button btSearch = (Button) rootView.findViewById(R.id.btSearch);
			
				btSearch.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						// The buttons are checked in order and the first one checked wins; if none
						// is checked, the list type falls back to NETWORK_OWN.
						EListType listType = EListType.NETWORK_OWN; //default value
							
						if(rbSelectOthersGames.isChecked()) 
							listType = EListType.NETWORK_JOIN; 
						else if(rbAdminSelectAll.isChecked()) 
								listType = EListType.ADMIN_NETWORK_RUNNING;
						else if(rbAdminSelectLongWaiting.isChecked())
								listType = EListType.ADMIN_NETWORK_LONG_WAITING;
						else if(rbSelectOwnGamesActive.isChecked())
									listType = EListType.NETWORK_OWN_ACTIVE;
						else  listType = EListType.NETWORK_OWN;
								
							
 						
						launchNetworkGamesFragment(getActivity(), listType );
					}
				});
		}
		
		/**
		 * The list type goes both into the intent extra and into the static
		 * NetworkGamesFragment.listType. FLAG_ACTIVITY_CLEAR_TOP reuses a running
		 * NetworkGamesActivity and closes any activities above it, instead of stacking a new one
		 * on top.
		 */
		public static void launchNetworkGamesFragment(Activity context, EListType listType ) {
			
			Intent intent = new Intent(context,NetworkGamesActivity.class);
			intent.putExtra("list_type", listType);
			NetworkGamesFragment.listType = listType;
			
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			context.startActivity(intent );
		}

		private void onCreateChatPart(final View rootView) {
			final ListView lvChat = (ListView) rootView.findViewById(R.id.lvChat);
			ImageButton btRefreshView = (ImageButton)rootView.findViewById(R.id.btRefreshView);
			ImageButton btAddChat = (ImageButton)rootView.findViewById(R.id.btAddChat);
			ImageButton btModerate = (ImageButton)rootView.findViewById(R.id.btModerate);
			ImageButton btChatDiscord = (ImageButton)rootView.findViewById(R.id.btChatDiscord);
			TextView txTitle = (TextView) rootView.findViewById(R.id.txTitle);
			ImageButton btChatFriends = (ImageButton)rootView.findViewById(R.id.btChatFriends);
			
			Tools.setButtonOrTextFontAndColor(txTitle);
			
			
			final String loggedUser = AccountFragment.getLoggedPlayerGlobalID(ZTSApplication.getContext());
			
			
			// The chat needs player data to draw its entries, and here it holds only the logged
			// user, keyed by that user's global id.
			final PlayersData players = new PlayersData();
			players.playerDataMap = new HashMap<String, PlayerData>();
			final PlayerData loggedPlayerData = new PlayerData(loggedUser, AccountFragment.getLoggedPlayerName(getActivity()), 1,Defines.EColors.BLUE); 
			players.playerDataMap.put(loggedUser, loggedPlayerData);
		
 			// Loads the chat once at creation; the refresh button repeats the same call with the
 			// same players and list view.
 			Chat.loadChatToListView(getActivity(), null, lvChat, players,true,AccountFragment.isUserChatModerator());
			
			btRefreshView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Chat.loadChatToListView(getActivity(), null, lvChat, players,true,AccountFragment.isUserChatModerator());
				}
			});
			
			
			Tools.setButtonImage(btChatDiscord, FileManager.getDrawable(getActivity().getAssets(),Defines.basePath + Defines.IMG_IC_DISCORD));
			btChatDiscord.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						ZTSPacket.showWebUrl(getActivity(), Defines.URL_DISCORD_LINK);
					}
				});
			
            FriendsManager.setupFriendsButton(getActivity(), btChatFriends);
            btAddChat.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					// A fresh dialog is built on each tap, and its own chat list is hidden so that
					// only the input shows.
					final ArtDialog dialog = ArtDialog.makeArtDialog(getActivity(), R.layout.dialog_dialog_chat_global);
 					
					final EditText input = (EditText) dialog.visibleLayout.findViewById(R.id.edMessage);
					final LinearLayout llChat = (LinearLayout) dialog.visibleLayout.findViewById(R.id.llChat);
					llChat.setVisibility(View.GONE);
					final TextView chrLeft = (TextView) dialog.visibleLayout.findViewById(R.id.chrLeft); 
					
					input.addTextChangedListener(new TextWatcher() {
						
						@Override
						public void onTextChanged(CharSequence s, int start, int before, int count) {   }
						
						@Override
						public void beforeTextChanged(CharSequence s, int start, int count, int after) {  }
						
						@Override
						public void afterTextChanged(Editable s) {
							// The counter appears past 220 trimmed characters and shows 250 minus
							// the length. For example, 235 characters show 15, and the count goes
							// negative past 250.
							if (s.toString().trim().length() > 220)
							{
								chrLeft.setVisibility(View.VISIBLE);
								chrLeft.setText(String.valueOf(250 - s.toString().trim().length()));
							}
							else chrLeft.setVisibility(View.GONE);
						}
					});
					
					dialog.txtTitle.setText(R.string.dialog_game_setup_chat_new_title);
					dialog.txtMsg.setVisibility(View.GONE);
					
					dialog.btOK.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							String msg = input.getText().toString();
							
							// The message is sent and the dialog closed only when the profanity
							// check returns false; otherwise the dialog stays open with the text.
							if (Defines.isProfaneTextAndWarn(getActivity(), msg) == false)
							{
								Chat.sendChatMessageListBased(getActivity(), null, msg, Chat.ETargetType.ALL_PLAYERS, lvChat, players, loggedUser,true,showModeration);
								dialog.cancel();
							}
						}
					});
					
					   // Copies the dialog window's attributes with the width set to MATCH_PARENT,
					   // and applies them once the dialog is shown.
					   WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
			            lp.copyFrom(dialog.getWindow().getAttributes());
			            lp.width = WindowManager.LayoutParams.MATCH_PARENT;
			        	dialog.show();
			        	dialog.getWindow().setAttributes(lp);
					
				}
			});
		}  

}
