/*
 * Shows a player's profile in a transparent dialog: name, level and XP, earlier names, self note,
 * account dates, friend count, win/lose stats and a friendship icon. showMe puts the profile data
 * into a static field, fetching it first when none is passed, and only then creates the fragment.
 * onCreateView reads that static pack to fill the layout. When the shown player is the logged-in
 * one, tapping the self note opens an edit dialog and tapping the banner opens an avatar picker.
 * updateBanner runs on every resume and reloads the avatar only when its ID differs from the last
 * one shown, then notifies the listener.
 */
package com.tellevan.strategylibrary.player;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.R;
import com.tellevan.strategylibrary.VisualPack;
import com.tellevan.strategylibrary.account.friends.FriendsManager;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.cosmetics.CosmeticsFragment;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.gui.AnyCosmeticHandler;

public class PlayerProfileFragment extends DialogFragment {
	/**
	 * Called by updateBanner after a different avatar ID has been applied to the banner.
	 */
	public OnCosmeticChangedListener onCosmeticChangedListener;
	/**
	 * ID of the avatar last put on the banner, null until the first one is applied; it lets
	 * updateBanner skip reloading the same image and firing the listener again.
	 */
	public Integer lastActivatedAvatarID;
	/**
	 * Static, so every instance shares it: showMe sets it before any fragment is created, and a
	 * later showMe call replaces the data that an already open fragment reads.
	 */
	public static PlayerInfo.PlayerInfoPack playerInfoPack;
	/**
	 * Assigned only in onCreateView when profile data exists; updateBanner returns before touching
	 * it when the pack is null.
	 */
	ImageView imgBanner;
	
	public static void showMe(final Activity activity,String playerName, 
			final PlayerInfo.PlayerInfoPack playerInfoPackP,
			final OnCosmeticChangedListener onCosmeticChangedListenerToUse)
	{
		playerInfoPack=playerInfoPackP;
		// With no pack passed, the profile is fetched asynchronously and the dialog opens only if
		// the fetch succeeds; on failure nothing is shown.
		if (playerInfoPack == null)
		{
			/**try to fetch*/
			PlayerInfo.getPlayerInfoPack(activity, playerName,new PlayerInfo.OnPlayerInfoQueryListener() {
				
				@Override
				public void onPlayerInfoQuery(PlayerInfo.PlayerInfoPack playerInfoPackDownloaded,boolean isSuccess) {
					if (isSuccess)
					{
						playerInfoPack=playerInfoPackDownloaded;
						PlayerProfileFragment fragment = new PlayerProfileFragment();
						fragment.onCosmeticChangedListener = onCosmeticChangedListenerToUse;
						// Retaining the instance keeps fields such as lastActivatedAvatarID across
						// configuration changes.
						fragment.setRetainInstance(true);
						fragment.show(activity.getFragmentManager(), "tag");
					}
					
				}
			});
		}else
		{
			PlayerProfileFragment fragment = new PlayerProfileFragment();
			fragment.onCosmeticChangedListener = onCosmeticChangedListenerToUse;
			fragment.setRetainInstance(true);
			fragment.show(activity.getFragmentManager(), "tag");
		}
		
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
	    Dialog dialog = new Dialog(getActivity(),
	    			R.style.Theme_Transparent_Light
	    			);
	  View view=getActivity().getLayoutInflater().inflate(R.layout.player_profile, null);
	    dialog.getWindow().setContentView(view);
	 
	    dialog.setCanceledOnTouchOutside(true);      
	    return dialog;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so an avatar picked in the picker appears when this dialog returns
		// to the foreground.
		updateBanner();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.player_profile, container);
		
		view.findViewById(R.id.btClose).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				getDialog().cancel();
			}
		});
		
		// Without profile data only the close button is wired, and every other view keeps its
		// layout defaults.
		if (playerInfoPack == null)
		{
			return view;
		}
		initSectionStats(view);
		
		TextView txProfileTitle=(TextView) view.findViewById(R.id.txProfileTitle);
		
		final TextView txPlayerSelfNote=(TextView) view.findViewById(R.id.txPlayerSelfNote);
		TextView txPlayerNames=(TextView) view.findViewById(R.id.txPlayerPlayerNames);
		TextView txAccountCreated=(TextView) view.findViewById(R.id.txTsAccountCreated);
		TextView txLastOnline=(TextView) view.findViewById(R.id.txTsLastOnline);
		TextView txFriends=(TextView) view.findViewById(R.id.txFriends);
		TextView txWins=(TextView) view.findViewById(R.id.txWins);
		TextView txKD=(TextView) view.findViewById(R.id.txKD);
		TextView txLoses=(TextView) view.findViewById(R.id.txLoses);
		
		ImageButton btChatFriends=(ImageButton) view.findViewById(R.id.btChatFriends);
		ImageButton btFriendship=(ImageButton) view.findViewById(R.id.btFriendship);
		 
		ProgressBar pbWinLose=(ProgressBar) view.findViewById(R.id.pbWinLose);
		
		final String playerNames=playerInfoPack.playerNamesEarlier;
		// The earlier-names line is hidden entirely when there is nothing to list.
		if (Tools.isStrEmpty(playerNames))
		{
			txPlayerNames.setVisibility(View.GONE);
		}else
		{
			txPlayerNames.setText(Tools.tx("player_info_earlier_names")+" "+playerNames);
		}
		
		imgBanner=(ImageView)view.findViewById(R.id.imgBanner);
		Tools.setButtonOrTextFontAndColor(txProfileTitle);
		
		/**empty self note*/
		if (Tools.isStrEmpty(playerInfoPack.playerSelfNote))
		{
			txPlayerSelfNote.setText(Tools.tx("player_info_self_note_default"));
		} else{
			txPlayerSelfNote.setText(playerInfoPack.playerSelfNote);
		}
		// The edit hooks for the self note and the banner are attached only when the profile's
		// name matches the logged-in player's name.
		if (Tools.cmpString(AccountDataHandler.getLoggedPlayerName(),playerInfoPack.playerName))
		{
			/**if player is myself*/
			txPlayerSelfNote.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					selfNoteDialogs(txPlayerSelfNote);
					
				}
			});
			imgBanner.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					/**user wants to change avatar*/
					CosmCommon.showAvatarList(getActivity(),new CosmeticsFragment.OnCosmeticChangedListener() {
						
						@Override
						public void onCosmeticChanged() {
							updateBanner();
							
						}
					});
					
				}
			});
		}

		txAccountCreated.setText(playerInfoPack.getTsDate(playerInfoPack.tsAccountCreated));
		txLastOnline.setText(Defines.getTimeDiffString(playerInfoPack.getTsLastOnlineElapsedSeconds()));
		txFriends.setText(Tools.tx("player_info_friends_button")+"\n"+playerInfoPack.nrOfFriends);
		txWins.setText(Tools.tx("player_info_game_stats_wins")+" "+playerInfoPack.statMultiplayerWins);
		txLoses.setText(Tools.tx("player_info_game_stats_loses")+" "+playerInfoPack.statMultiplayerLoses);
		
		
		// The chat button is set up by FriendsManager and then hidden, so it never shows on this
		// screen.
		FriendsManager.setupFriendsButton(getActivity(), btChatFriends);
		btChatFriends.setVisibility(View.GONE);
		
		((Button) view.findViewById(R.id.btFriendBan)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				FriendsManager.askAction(getActivity(),playerInfoPack.playerName, true);
			}
		});
		
		// The plain friends icon is the default; each check below overrides it for BAN, FRIEND or
		// TOBEFRIEND, and any other relation keeps the default.
		String imgFriendship=Defines.IMG_IC_FRIENDS;
		if (playerInfoPack.friendlyToAsker==FriendsManager.EListType.BAN)
			imgFriendship=Defines.IMG_IC_FRIENDS_BAN;
		if (playerInfoPack.friendlyToAsker==FriendsManager.EListType.FRIEND)
			imgFriendship=Defines.IMG_IC_FRIENDS_FRIEND;
		if (playerInfoPack.friendlyToAsker==FriendsManager.EListType.TOBEFRIEND)
			imgFriendship=Defines.IMG_IC_FRIENDS_ASK;
		
		Drawable dwFriendship = FileManager.getDrawable(getActivity().getAssets(),Defines.basePath + imgFriendship);
		btFriendship.setBackground(dwFriendship);
		
		btFriendship.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				FriendsManager.askAction(getActivity(),playerInfoPack.playerName, true);
			}
		});
		
		// Example: 3 wins and 1 loss give 3*100/4 = 75, shown as "75%", with the bar at 3 of 4.
		// With no games played, the text is "-" and the bar is full at 100 of 100.
		if ((playerInfoPack.statMultiplayerWins+playerInfoPack.statMultiplayerLoses)>0)
		{
			float winPercent=(playerInfoPack.statMultiplayerWins!=0)?((float)playerInfoPack.statMultiplayerWins*100f/(float)(playerInfoPack.statMultiplayerWins+playerInfoPack.statMultiplayerLoses)):0f;
			txKD.setText(DocHandler.fmt(winPercent)+"%");
			pbWinLose.setMax(playerInfoPack.statMultiplayerWins+playerInfoPack.statMultiplayerLoses);
			pbWinLose.setProgress(playerInfoPack.statMultiplayerWins);
		}else
		{
			txKD.setText("-");
			pbWinLose.setMax(100);
			pbWinLose.setProgress(100);
		}
		// Disabling the bar makes it display-only.
		pbWinLose.setEnabled(false);
		return view;
	}
	private void updateBanner() {
		 
		// Nothing changes unless a pack exists, it has an avatar, and the avatar ID is positive.
		if (playerInfoPack==null) return;
		if (playerInfoPack.hasAvatar()==false) return;//nothing to do
		
		int avatarID=playerInfoPack.getAvatarID();
		if (avatarID<=0) return;//no real avatar to show
		
		// The Integer is unboxed for the comparison, which is safe because the null check comes
		// first.
		boolean bDontUpdate=lastActivatedAvatarID!=null && lastActivatedAvatarID==avatarID;
		if (!bDontUpdate)
		{
			ImageView imgBannerToUpdate=imgBanner;
			Activity activity=getActivity();
			 
			// The ID is recorded before the image loads, so a later resume with the same ID is
			// skipped even if loading found no drawable.
			lastActivatedAvatarID=avatarID;
			updateBannerImage(activity, avatarID, imgBannerToUpdate);
			/**execute an event*/
			if (onCosmeticChangedListener!=null)
			{
				// On the first display lastActivatedAvatarID is null, so opening a profile that
				// has an avatar fires this listener once.
				onCosmeticChangedListener.onCosmeticChanged();
			}
		} 
	}
	/**set the avatar image*/
	 
	public static void updateBannerImage(Activity activity,int avatarID, ImageView imgBannerToUpdate) {
			  
				// Looks up the avatar cosmetic by ID and loads its file from the assets under
				// Defines.basePath; if either step yields null, the ImageView is left unchanged.
				AnyCosmeticHandler.AnyCosmetic avatar=AnyCosmeticHandler.getAnyCosmeticById(
					CosmCommon.ECosmeticType.AVATAR, avatarID,true);
				if (avatar!=null)
				{
					String absoluteFileNamePath = avatar.getAbsoluteFileNamePath();
					Drawable drawable = FileManager.getDrawable(activity.getAssets(), Defines.basePath+absoluteFileNamePath);
					  
					
					if (drawable!=null)
					{
						imgBannerToUpdate.setImageDrawable(drawable);
					}
				}
		
	}
	private void selfNoteDialogs(final TextView txPlayerSelfNote) 
	{
		// Builds an edit dialog with a text field holding the current note, or showing a hint when
		// the note is empty.
		final VisualPack.ArtDialog aSelfNoteMainDlg = VisualPack.ArtDialog.makeArtDialog(getActivity());
		aSelfNoteMainDlg.txtTitle.setText(R.string.ZTS_Information);
		aSelfNoteMainDlg.txtMsg.setText(Tools.getTextFromStringID("player_info_self_note_chg"));
		final EditText ed=new EditText(getActivity());
		aSelfNoteMainDlg.llInject.addView(ed);
		
		if (Tools.isStrEmpty(playerInfoPack.playerSelfNote))
		{
			ed.setHint(Tools.getTextFromStringID("player_info_self_note_chg"));
		}else
		{
			ed.setText(playerInfoPack.playerSelfNote);
		}
	
		aSelfNoteMainDlg.btOK.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				final String newSelfNote=ed.getText().toString();
				Log.e("Profile", "selfnote:"+newSelfNote);
				// The profanity check runs first and the length check may then overwrite its
				// message, so a note over 250 characters reports only "too long" even if it is
				// also profane.
				String errorText=getSelfNoteCheckError(newSelfNote,"");
				/*length limit*/
				if (newSelfNote.length()>250)
				{
					errorText=Tools.tx("player_info_self_note_error_too_long");
				}
				// The error is shown in a one-button dialog, and returning here keeps the edit
				// dialog open so the text can be corrected.
				if (!Tools.isStrEmpty(errorText))
				{
					/**show error*/
					final VisualPack.ArtDialog errDlg = VisualPack.ArtDialog.makeArtDialog(getActivity());
					errDlg.txtTitle.setText(R.string.ZTS_Information);
					errDlg.txtMsg.setText(errorText);
					errDlg.btCancel.setVisibility(View.GONE);
					errDlg.setCancelable(false);
					errDlg.btOK.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							errDlg.cancel();
						}
					});
					errDlg.show();
					return;
				}
				
				// The update is posted asynchronously; the shown note and the cached pack change
				// only on success. The edit dialog is closed right away whether or not the post
				// succeeds.
				PlayerInfo.postPlayerInfoUpdate(
						getActivity(), 
						new PlayerInfo.PlayerInfoUpdatePack(
								newSelfNote), 
						new PlayerInfo.OnPlayerInfoUpdateListener() {
							
							@Override
							public void onPlayerInfoUpdate(boolean isSuccess) {
								/**set my self note*/
								if (isSuccess)
								{
									txPlayerSelfNote.setText(newSelfNote);
									playerInfoPack.playerSelfNote=newSelfNote;
								}
								
							}
						});
				
				
				aSelfNoteMainDlg.cancel();
			}
		});
		aSelfNoteMainDlg.show();
		
				
	}
	/**
	 * Returns the profanity message with the offending text inserted in single quotes, or
	 * defString when nothing is found; the caller passes "", which counts as no error.
	 */
	private static String getSelfNoteCheckError(String strToCheck,
			String defString) {
		String strProfanityWard=Defines.isProfaneText(strToCheck);
		
		return (strProfanityWard!=null)?ZTSPacket.repStr(
				Lang.getString(R.string.profane_filter_profane_text_found),
				"'"+strProfanityWard+"'"
				):defString;
	}
	/**
	 * Requires playerInfoPack to be non-null. The XP bar's maximum is the XP needed for the next
	 * level and its progress is the XP gained within the current level, while the text shows the
	 * value from getLevelXpPerTotalXP.
	 */
	public void initSectionStats(View view)
	{
		((TextView)view.findViewById(R.id.txPlayerName)).setText(playerInfoPack.playerName);
		((TextView)view.findViewById(R.id.txLevel)).setText(String.valueOf(playerInfoPack.xpLevel));
		((TextView)view.findViewById(R.id.txXp)).setText(
				String.valueOf(playerInfoPack.getLevelXpPerTotalXP()));
		ProgressBar pbXp=((ProgressBar)view.findViewById(R.id.pbXp));
		pbXp.setMax(Xp.getXPNeedForNextLevel(playerInfoPack.xpLevel));
		pbXp.setProgress(playerInfoPack.xpLevelXp);


	}
	/**
	 * Notifies the caller of showMe that a new avatar ID has been put on the banner.
	 */
	public interface OnCosmeticChangedListener
	{
		public void onCosmeticChanged();
	}
}
