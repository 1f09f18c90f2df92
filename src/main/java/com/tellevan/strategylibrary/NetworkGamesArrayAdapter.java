/*
 * Fills the rows of the network-games list, one per ArrayItem, in three states. An item with no
 * downloaded game yet shows a loading placeholder and starts a download. A downloaded game shows
 * its title, intro image, reliability badge, player line, bet and a background tint. A template
 * shows its map image and a waiting line. The download callback writes its result into the
 * ArrayItem itself and repaints the row only if the recycled holder still shows that position,
 * which it checks through the position tag on img1. Tapping the image renders a map bitmap and
 * opens it in an AnyImageViewer dialog.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentManager;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines.PlayerFilterType;
import com.tellevan.strategylibrary.Game.EGameStatus;
import com.tellevan.strategylibrary.LocalSaveManager.ENetGameListResult;
import com.tellevan.strategylibrary.LocalSaveManager.GameListData;
import com.tellevan.strategylibrary.LocalSaveManager.NetGameResult;
import com.tellevan.strategylibrary.NetworkGamesFragment.ArrayItem;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapViewImageFactory;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.ui.AnyImageViewer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

public class NetworkGamesArrayAdapter extends ArrayAdapter<ArrayItem> {
	NetworkGamesFragment networkGamesFragment;
	/**
	 * The same list handed to the superclass, so positions index both; getView reads items from it
	 * directly.
	 */
	List<ArrayItem> dataList;
	/**
	 * The fragment's activity, captured once and used for inflation, intro images, toasts and the
	 * refresh broadcast.
	 */
	Context context;
	
	public NetworkGamesArrayAdapter(NetworkGamesFragment networkGamesFragment, int resource, int textViewResourceId, List<ArrayItem> dataList)
    {
        super(networkGamesFragment.getActivity(), resource, textViewResourceId, dataList);
        this.networkGamesFragment = networkGamesFragment;
        this.dataList = dataList;
        this.context = networkGamesFragment.getActivity();
    }

	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	 LayoutInflater inflater = LayoutInflater.from(context);
	         ViewHolder holder;
	         // A new row inflates the layout and stores its ViewHolder as the view tag; a recycled
	         // row reuses that holder and skips the findViewById lookups.
	         if (convertView == null) {
	             convertView = inflater.inflate(R.layout.network_games_item, null,false);
	             holder = new ViewHolder(convertView);
	             convertView.setTag(holder);
	          } else {
	            holder = (ViewHolder) convertView.getTag();
	         } 
	        holder.img1.setTag(Integer.valueOf(position)); //need for checking to whom thread result belongs 
			final ArrayItem item = dataList.get(position);
			// A network item whose game has not arrived yet: it gets a placeholder, and a download
			// if none is running.
			if (item.isTemplate == false && item.game == null)
				{
					String glGameID = null;
					
					String tempUserID = null;
					// The ids are URL-encoded for the query string; every Java platform must
					// support UTF-8, so the catch is not expected to run.
					try {
						glGameID = URLEncoder.encode(item.gameGlobalID, "UTF-8");
						tempUserID = URLEncoder.encode(AccountDataHandler.getLoggedPlayerGlobalID(), "UTF-8");
					} catch (UnsupportedEncodingException e) {
						e.printStackTrace();
					} 
					final String userID = tempUserID;
					
					// getView runs again on every scroll or list refresh, and this flag keeps a
					// second download from starting while the first is still running.
					if (item.isThreadRunningForIt == false)
						loadInThread(position, item, glGameID, userID, holder);
					
					// Resets every view that fillViewHolderFromGame fills, and removes the click
					// listener, so a recycled row shows only the placeholder and cannot be tapped.
					holder.img1.setImageResource(android.R.drawable.ic_popup_sync);
					holder.txt1.setText(R.string.network_list_loading_item);
					holder.txt2.setText("...");
					holder.txtBet.setText("");
					holder.img1.setOnClickListener(null);
					holder.getConvertView().setBackgroundColor(0x0);
					holder.imgBadge.setVisibility(View.GONE);
					holder.llBet.setVisibility(View.GONE);
					
				}
			else if (item.isTemplate == false)
			{
					// item.game is set only after a successful download, so the row is painted
					// from the cached item fields with OK as the result.
					fillViewHolderFromGame(holder, 
  												item.game, 
  												item.drawableIntroImage, 
  												item.netGameResult, 
  												ENetGameListResult.OK,
  												item);
  					
  					holder.img1.setOnClickListener(new OnClickListener() {
  						
  						@Override
  						public void onClick(View v) {
  							// Image generation runs behind a loading dialog. The first lambda
  							// renders the game map and shows it, and the last shows a short error
  							// toast.
  							VisualPack.
  					 					showGeneralBackgroundLoadingDialog(networkGamesFragment.getActivity(),
  					 														"", 
  					 														Tools.tx("dialog_msg_generating_image"), 
  					 														() -> { 
  					 															  Bitmap bmp = MapViewImageFactory.genMapImage(item.game,false);
  					 															  // No viewer opens when genMapImage returns null.
  					 															  if (bmp == null || networkGamesFragment == null)
  					 																	  return;
  					 															  FragmentManager fm = 
  					 															  networkGamesFragment.getChildFragmentManager();
  					 															  
		  					 														  AnyImageViewer imgViewer;
		  					 														  imgViewer = AnyImageViewer.newInstance(
		  					 																bmp
		  					 																);
		  					 														  imgViewer.show(fm, "image_viewer");
  					 															},
  					 														  null,
  					 														  	() -> Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show()
  					 												);
  								
  						}
  					});
  					
			}
	 		else if (item.isTemplate)			
	 		{
	 			// Template rows look the map up by name; an unknown map yields a null MapIdent, so
	 			// no intro image is set.
	 			final MapIdent mi = Maps.getMap(item.templatePack.mapName);
	 			Drawable introImg = mi != null ? Maps.getMapIntroImage(context, mi.mapKey) : null; 
		 		holder.img1.setImageDrawable(introImg);
		 		holder.getConvertView().setBackgroundColor(0x4f000066);
		 		holder.imgBadge.setVisibility(View.GONE);
		 		holder.llBet.setVisibility(View.GONE);
		 		if (mi != null)
		 		{
		 			// For example, a template named "Duel" on a map of 10 rows and 12 columns
		 			// shows "Duel 10/12".
		 			holder.txt1.setText(item.templatePack.gameName	+ " " + mi.sizeRows + "/" + mi.sizeColumns);
		 			holder.txt2.setText(item.templatePack.players.length + " " + 
		 								Lang.getString(R.string.network_list_players) +
		 								Lang.getString(R.string.network_list_wait_create));
		 		}
		 		holder.img1.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
							// For a template there is only a map, not a game, so the image is
							// built from the MapIdent, directly in the click handler and without a
							// loading dialog.
							Bitmap bmp = MapViewImageFactory.genMapImage(mi,true);
							if (bmp == null || networkGamesFragment == null)
								  return;
							
							FragmentManager fm = networkGamesFragment.getChildFragmentManager();
															  
							AnyImageViewer imgViewer;
								imgViewer = AnyImageViewer.newInstance(bmp );
								imgViewer.show(fm, "image_viewer");
					}
				} );
	 		}
					
        return convertView;
    }
	/**
	 * Marks the item busy and starts the download. The result is written into that item and
	 * shown only if the item and the holder still belong to that position.
	 */
	public void loadInThread(final int position, final ArrayItem item,  final String glGameID, final String userID, ViewHolder fHolder)
	{
					final ViewHolder fholder=fHolder;
					// Set before the request starts, so calls to getView made during the download
					// see it and skip starting another one.
					item.isThreadRunningForIt = true;
					// The query carries the project prefix, the game id and the user id, which the
					// caller has already encoded.
					LocalSaveManager.getLs(networkGamesFragment.getActivity()).startNetDownloadGame(
								networkGamesFragment.getActivity(),
								  item.gameGlobalID, 
								  Defines.URL_GET_NETWORK_GAME + "?project=" + Defines.APP_PREFIX + "&id=" + glGameID+"&user="+userID, 
								  null, 
								  null, 
								  new LocalSaveManager.OnNetDownloadGameAsyncTaskFinishedListener() {
											
											@Override
											public void OnNetDownloadGameAsyncTaskFinished(NetGameResult result) {
													// If the list has shrunk so that the position no
													// longer exists, the result is dropped.
													if (dataList.size() <= position)
														return;
													// The result is stored on the item that started this
													// download, wherever it now sits in the list.

														if (result.result == ENetGameListResult.OK && result.game != null )
														{
															item.game = result.game;
															item.downloadedGameVersion = result.newVersion;
															item.status = item.game.status; 
															item.drawableIntroImage = result.drawableIntroImage;
															item.waitForNextTurnInMinutes = result.waitForNextTurnInMinutes;
															item.netGameResult = result;
															NetworkGamesFragment.refreshListsWithBroadcast(context,item.game.globalGameID);
														}
														else
														{
															// Any other outcome clears the item, so the next
															// getView shows the placeholder again and, once the
															// flag below is cleared, starts a new download.
															item.game = null;
															item.downloadedGameVersion = 0;
															item.status = null;
															item.drawableIntroImage = null;
															item.waitForNextTurnInMinutes = 0;
															item.netGameResult = null;
															
														}
														// The row is repainted only if the list still holds
														// this same item at this position and the holder
														// still shows this position. For example, if a
														// download starts for position 3 and the holder is
														// later rebound to position 9, its tag reads 9 and
														// the view is left alone.
														if ( item.game  != null && dataList.get(position) == item && ((Integer)fholder.img1.getTag()).intValue() == position)
															fillViewHolderFromGame(fholder,
																					item.game, 
														  							result.drawableIntroImage, 
																					result,
																					result.result,
																					item
																					);
													
														// Cleared last, after the item is updated, so a
														// later getView can retry an item that failed.
														item.isThreadRunningForIt = false;	
											}
							 
							  },
							   null 
				);
	} 

	/**
	 * On OK the fill helpers run in turn; they read game, result and item. For any other result,
	 * the first line shows an error title and the second a text for that result code.
	 */
	private void fillViewHolderFromGame(final ViewHolder holder,
										 final Game game, 
										 Drawable drawable, 
										 NetGameResult result,
										 ENetGameListResult enetGameListResult, 
										 ArrayItem item){
		
		if (enetGameListResult == ENetGameListResult.OK) {
			fillViewText1(holder, game, result, item);
			fillViewImg1(holder, game, drawable);
			fillViewBadge(holder, game);
			fillViewText2(holder, game);
			fillViewBet(holder, game);
 			fillViewColoring(holder, game, result);
		} else {
			holder.txt1.setText(R.string.network_list_result_Error);
			holder.txt2.setText(LocalSaveManager.getNiceTextForENetGameListResult(enetGameListResult));
		}
	}

	/**
	 * The title is the game name if it is non-empty, otherwise the map's nice name, or the raw map
	 * name if the map is unknown. For example, an unnamed game on a known map of 8 by 8 shows
	 * "<nice name> 8/8" after any prefix.
	 */
	private void fillViewText1(final ViewHolder holder, final Game game, NetGameResult result, ArrayItem item) {
		
		String mapName = game.mWorldMap.mapName;
		MapIdent map = Maps.getMap(game.mWorldMap.mapName);
		String mapNiceName = map != null ? map.niceName : mapName;
		String gameTitle = game.gameName != null && game.gameName.length() > 0 ? game.gameName : mapNiceName;
		
		String prefix = getPrefix(game, result,item);
		
		holder.txt1.setText(prefix + gameTitle	+ " " + game.mWorldMap.mapSizeRows + "/" + game.mWorldMap.mapSizeColumns );
	}

	private void fillViewImg1(final ViewHolder holder, final Game game, Drawable drawable) {
		// The downloaded intro image is preferred; when it is null, one is generated from the
		// game's world map.
		Drawable introImage = drawable == null ? game.mWorldMap.generateIntroImage(game) : drawable;
		
		holder.img1.setImageDrawable(introImage);
		
	}

	private void fillViewText2(final ViewHolder holder, final Game game) {
		// By default the line ends with the count of joinable slots; for a finished game, or one
		// waiting for a player's turn, that ending is replaced. For example, 3 non-neutral players
		// and 1 free slot give "3 <players> (<free slots>1)".
		String txt = " (" + Lang.getString(R.string.network_list_free_slots) + game.getPlayerMultiplayerCountJoinables() + ")";
		
		if (game.status == EGameStatus.GAME_OVER)
			txt = " " + Lang.getString(R.string.network_list_gameover);
		else if (game.status == EGameStatus.WAIT_PLAYER_TURN)
			txt = " " + Lang.getString(R.string.network_list_playing);
		
		holder.txt2.setText(game.getNonNeutralPlayerCount() + " " + Lang.getString(R.string.network_list_players) + txt );
	}
	
	private void fillViewBet(final ViewHolder holder, final Game game) {
		// The bet row is shown only for bet games and is hidden otherwise, so a recycled row does
		// not keep another game's bet.
		if (game.isBetGame())
		{
			holder.llBet.setVisibility(View.VISIBLE);
			holder.txtBet.setText(String.valueOf(game.bet));
		}
		else holder.llBet.setVisibility(View.GONE);
	}

	private void fillViewColoring(final ViewHolder holder, final Game game, NetGameResult result) {
		
		// Green covers every game that is not friends-only, and friends-only games where the user
		// is a friend. Dark red covers friends-only games where the user is banned, and every
		// other case has no tint.
		if (!game.isFriendsOnlyGame() || (game.isFriendsOnlyGame() && result.isFriend()) )
			holder.getConvertView().setBackgroundColor(0x3f006600); // green
		else if (game.isFriendsOnlyGame() && result.isBanned() )
			holder.getConvertView().setBackgroundColor(0x3f660000); // dark red
		else holder.getConvertView().setBackgroundColor(0x0);
	}
	
	private void fillViewBadge(final ViewHolder holder, final Game game) {
		// No badge when the game has no reliability filter. Otherwise the filter type is looked up
		// by its int value and its asset image is loaded; an unknown value leaves a visible but
		// empty badge.
		if (game.reliabilityFilter == null || game.reliabilityFilter == PlayerFilterType.NO_FILTER)
		{
			holder.imgBadge.setVisibility(View.GONE);
			return;
		}
		
		holder.imgBadge.setVisibility(View.VISIBLE);
		PlayerFilterType pft = Defines.playerFilterTypes.get(game.reliabilityFilter.intValue()); 
		if(pft != null)
		{
			Drawable introImage = FileManager.getDrawable(ZTSApplication.getContext().getAssets(), Defines.basePath + pft.assetImageName);
			holder.imgBadge.setImageDrawable(introImage);
		}
		else 
			holder.imgBadge.setImageDrawable(null);
		
	}

	/**
	 * The friends-only check runs first and the private check second, so a game that is both gets
	 * the private prefix. GameListData.isOpened on the item's wait time chooses between the open
	 * and closed labels. For a closed friends-only game, a friend gets no prefix, a banned user
	 * gets the banned label and anyone else gets the friends label.
	 */
	private String getPrefix(final Game game, final NetGameResult result, ArrayItem item) {
		String prefix = "";
		Log.e("prefixing", String.valueOf(game.gameName));
		 
		if (game.isFriendsOnlyGame() ) 
		{
			Log.e("prefixing", game.gameName + " friendOnly time:" + item.waitForNextTurnInMinutes +  "define:" + Defines.DEFAULT_MAX_MULTIPLAYER_WAIT_MINUTES_FOR_BEING_PASSWORDED);
			if ( GameListData.isOpened(item.waitForNextTurnInMinutes) == false)
			{
				if (result.isFriend() )
					Log.e("prefixing", game.gameName + " friend"); 
				else if( result.isBanned() )
				{
					prefix = Lang.getString(R.string.network_list_you_are_banned) + " ";
					Log.e("prefixing", game.gameName + " banned"); 
				}
				else
				{
					prefix = Lang.getString(R.string.network_list_friends) + " ";
					Log.e("prefixing", game.gameName + " no friend no banned"); 
				}
			}
			else prefix = Lang.getString(R.string.network_list_friend_game_opened) + " ";
		}
			
			
		if (game.isPrivateGame()) 
		{
			if ( GameListData.isOpened(item.waitForNextTurnInMinutes) == false)
					prefix = Lang.getString(R.string.network_list_private) + " ";
			else prefix = Lang.getString(R.string.network_list_opened) + " ";
		}
		
		return prefix;
	}

	/**
	 * Holds one row's child views, looked up once at inflation and kept as the row's tag.
	 */
	class ViewHolder {
        View convertView;
        TextView txt1;
        TextView txt2;
        ImageView img1;
        ImageView imgBadge;
        
        LinearLayout llBet;
        TextView txtBet;
        
        public ViewHolder(final View convertView) {
            this.convertView = convertView;
            txt1 = (TextView) convertView.findViewById(R.id.text1);
            txt2 = (TextView) convertView.findViewById(R.id.text2);
            img1 = (ImageView) convertView.findViewById(R.id.image1);
            imgBadge = (ImageView) convertView.findViewById(R.id.imgBadge);
            
            txtBet = (TextView) convertView.findViewById(R.id.txtBet);
            llBet = (LinearLayout) convertView.findViewById(R.id.llBet);
        }
		public View getConvertView() {
			return convertView;
		}

    }
}
