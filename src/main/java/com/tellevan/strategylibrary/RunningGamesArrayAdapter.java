/*
 * Shows saved games in a RecyclerView, one row per game ID, and fills each row from the summary
 * data that LocalSaveManager stores for that ID. Each row's intro image goes through a
 * ZTSDrawableManager. Its action listener either decodes a stored image or loads the full game,
 * draws the image and saves the game. Its show listener then sets the image and fills the row
 * again. A PassDataToDrawableManager carries the holder, key and summary data from the bind step
 * to those callbacks. Row buttons open dialogs that either re-download a stalled network game or
 * collect XP after a game is over.
 */
package com.tellevan.strategylibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSDrawableManager;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.xp.Xp;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapViewImageFactory;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.ui.AnyImageViewer;

import java.util.HashMap;
import java.util.List;

public class RunningGamesArrayAdapter extends RecyclerView.Adapter<RunningGamesArrayAdapter.ViewHolder> {

    public FragmentActivity context;
    public List<String> gameIDList = null;
    public HashMap<String,Game> gameList = new HashMap<>();

    public ZTSDrawableManager dm;

    /**
     * Per-item click callback interface
     */
    public interface OnItemClickListener {
        void onItemClick(String key, LocalSaveManager.GameListData item, int position);
    }
    public interface OnItemLongClickListener {
        void onItemLongClick(String key, LocalSaveManager.GameListData item, int position);
    }

    /**
     * Constructor
     */
    public RunningGamesArrayAdapter(FragmentActivity context, List<String> gameIDList) {
        super();
        this.context = context;
        this.gameIDList = gameIDList;

        dm = new ZTSDrawableManager();
        dm.doNotCacheImage = true;
        // Runs for rows that have no image ready. It reads fresh summary data for the key and
        // writes it into the shared PassDataToDrawableManager, so the show listener fills the row
        // from this newer data rather than the snapshot taken at bind time.
        dm.setOnPerformActionListener(new ZTSDrawableManager.OnPerformActionListener() {
             @Override
             public Drawable onPerformAction(Context context, String equivalentKey, Object data) {
                 Drawable dd = null;
                 LocalSaveManager.GameListData gd = LocalSaveManager.getLs(context).getGameListData(equivalentKey);
                 ((PassDataToDrawableManager)data).gd = gd;
                 // With no stored intro image, the whole game is loaded so the image can be drawn
                 // from its world map. The game is then saved so the image is kept with the game
                 // on the device.
                 if(gd.introImageB64PNG == null) {
                     try {
                         Game game = LocalSaveManager.getLs(context).loadGameFromPhone(equivalentKey, null);
                         gameList.put(equivalentKey, null);
                         dd = game.mWorldMap.generateIntroImage(game);
                         //Intro image must be saved with game history on device
                         LocalSaveManager.saveGameSyncedWithOptions(context, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
                     } catch (Exception e) {
                         // Any failure while loading, drawing or saving leaves dd null, and that
                         // null is what gets returned.
                         e.printStackTrace();
                     }
                 }else{
                     dd = gd.getIntroImageDrawable();
                 }
                 return dd;
             }
        });

        dm.setOnShowImageListener(new ZTSDrawableManager.OnShowImageListener() {
            @Override
            public Drawable onShowImage(Context context, Drawable drawable, View remoteImageView, Object data) {
                PassDataToDrawableManager pd = (PassDataToDrawableManager)data;
                ImageView vwMap = (ImageView) remoteImageView;
                vwMap.setImageDrawable(drawable);
                // false is passed so that fillItemData does not replace the drawable set just
                // above with the stored default image.
                fillItemData(pd, false);
                return null;
            }
        });
    }

    /**
     * The click listeners for the items
     */
    private OnItemClickListener     itemClickListener;
    private OnItemLongClickListener itemLongClickListener;

    /**
     * Registers a callback to be invoked when an item in this adapter has
     * been clicked.
     *
     * @param itemClickListener
     *            The callback that will be invoked.
     */
    public void setOnItemClickListener(OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }

    public void setOnItemLongClickListener(OnItemLongClickListener itemLongClickListener) {
        this.itemLongClickListener = itemLongClickListener;
    }

    /**
     * Try to get a position of an item already in the list
     * @return the position, or -1 if not found
     */
    public int findPositionByGameId(String gameIDLogged) {
        // Scans the rows in order and returns the first whose ID matches by ZTSPacket.cmpString.
        for(int i = 0; i < getItemCount(); i++) {
            if(ZTSPacket.cmpString(gameIDLogged, getItem(i))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Retrieve an item by array position
     * @return the game id, or null if the position is out of range
     */
    public String getItem(int position) {
        // The bounds check makes an out-of-range position, or any position in an empty list,
        // return null instead of throwing.
        if(position>=0 && position < gameIDList.size()) {
            return gameIDList.get(position);
        }else{
            return null;
        }
    }

    /**
     * Custom View Holder class holding the item views
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        TextView txt1;
        TextView txt2;
        TextView txt3;
        TextView txtBet;
        LinearLayout llBet;
        ImageView img1;
        ImageView imgBadge;
        Button btSpec;

        /**
         * Every view is looked up by ID in the running_games_item layout, so that layout must
         * contain all eight IDs.
         */
        ViewHolder(View itemView) {
            super(itemView);
            txt1 = (TextView) itemView.findViewById(R.id.text1);
            txt2 = (TextView) itemView.findViewById(R.id.text2);
            txt3 = (TextView) itemView.findViewById(R.id.text3);
            txtBet = (TextView) itemView.findViewById(R.id.txtBet);
            llBet = (LinearLayout) itemView.findViewById(R.id.llBet);
            img1 = (ImageView) itemView.findViewById(R.id.image1);
            imgBadge = (ImageView) itemView.findViewById(R.id.imgBadge);
            btSpec = (Button) itemView.findViewById(R.id.btSpec);
        }
    }


    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView adds the row view to the parent itself.
        View view = LayoutInflater.from(context).inflate(R.layout.running_games_item, parent, false);
        // create ViewHolder
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        final String gameID = gameIDList.get(position);

        // A new carrier is made on each bind, so callbacks from an earlier bind of a recycled
        // holder still refer to their own key and data.
        final PassDataToDrawableManager pd = new PassDataToDrawableManager();
        pd.holder = holder;
        pd.key = gameID;
        pd.gd = LocalSaveManager.getLs(context).getGameListData(gameID);
        holder.itemView.setTag(position);
        holder.img1.setTag(position);

        // Item click handlers
        holder.itemView.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (itemClickListener != null) {
                    // Both position and pd.gd are the values captured when this row was bound. The
                    // drawable callback may later replace pd.gd with fresher data.
                    itemClickListener.onItemClick(pd.key, pd.gd, position);
                }
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (itemLongClickListener != null) {
                    itemLongClickListener.onItemLongClick(pd.key, pd.gd, position);
                    // Returning true consumes the long press. Returning false when no listener is
                    // set lets the normal click handling go ahead.
                    return true;
                } else {
                    return false;
                }
            }
        });

        // noIntroImage is true when the fetch call returns false. In that case fillItemData below
        // puts the stored intro image into the row straight away.
        boolean noIntroImage = dm.fetchDrawableOnThreadForAnyView (gameID , holder.img1, position, pd) == false;
        //setData remoteimages and ui

        fillItemData(pd, noIntroImage);

        holder.img1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This work runs inside a loading dialog. It loads the game again and renders a
                // map bitmap, and it throws if either step returns null, so the viewer is only
                // shown once a bitmap exists. The last lambda shows a short error toast.
                VisualPack.showGeneralBackgroundLoadingDialog(context, "", Tools.tx("dialog_msg_generating_image"), () -> {
                    Game g = LocalSaveManager.getLs().loadGameFromPhone(pd.gd.globalID, null);
                    if (g == null) throw new RuntimeException("Game load failed");
                    final Bitmap finalBmp = MapViewImageFactory.genMapImage(g, false);
                    if (finalBmp == null)
                        throw new RuntimeException("Image generation returned null");

                    // Showing the dialog fragment is posted to the UI thread through the activity.
                    context.runOnUiThread(() -> {
                        AnyImageViewer.newInstance(finalBmp).show(context.getSupportFragmentManager(), "image_viewer");
                    });

                }, null, () -> {
                    Toast.makeText(context, "Something went wrong", Toast.LENGTH_SHORT).show();
                });

            }
        });
    }

    @Override
    public int getItemCount() {
        return gameIDList.size();
    }
    /**
     * Carries one row's holder, game key and summary data between onBindViewHolder, the drawable
     * manager callbacks and fillItemData.
     */
    static class PassDataToDrawableManager {
        ViewHolder holder;
        LocalSaveManager.GameListData gd;
        String key;
    }

    /**
     * The title is chosen in order: the raw map name, then the map's nice name if Maps knows it,
     * then a non-empty game name, and finally the draft label, which overrides all the others.
     * btSpec is hidden first so a recycled row never keeps the button of the game it showed
     * before. Network games show status text in txt2, while local games show a turn count.
     */
    private void fillItemData(final PassDataToDrawableManager pd, boolean showDefaultMapImage) {
        final ViewHolder holder = pd.holder;
        final LocalSaveManager.GameListData gd = pd.gd;
        holder.btSpec.setVisibility(View.GONE);
        String txt1 = gd.mapName;
        MapIdent map = Maps.getMap(gd.mapName);
        if(map != null)
            txt1 = map.niceName;

        if(gd.gameName != null && gd.gameName.length() > 0){
            txt1 = gd.gameName;
        }

        if(gd.isMapDesignDraft){
            txt1 = Lang.getString(R.string.map_edit_draft) + gd.mapDesignDraftNiceName;
        }
        String txt2 = "";

        if(gd.isNetworkGame) {

            holder.txt1.setText(txt1);
            if (gd.gameStatus == Game.EGameStatus.WAIT_PLAYER_TURN) {
                // Status 2 is the case the inline comment calls lost. Here it only takes this
                // branch when someone else is the current player. When it is the logged player's
                // turn, it falls through to the starred your-turn text below.
                if(gd.loggedPlayerStatus != null && gd.loggedPlayerStatus == 2
                        && !ZTSPacket.cmpString(gd.currentPlayerGlobalID, gd.loggedPlayerGlobalID)){ //You lost but did not end the game
                    String txtT = Lang.getString(R.string.running_games_list_txt_game_not_over_but_you_lost);
                    txt2 = txtT;
                }else {
                    txt2 = ZTSPacket.repStr(context, R.string.running_games_list_txt_s_turn, gd.currentPlayerName);
                    if (Game.isLoggedPlayerTurn(gd.currentPlayerGlobalID, gd.gameStatus, gd.currentPlayerController) || gd.showAsItWereCurrentPlayerTurn) {
                        if (gd.loggedPlayerStatus != null && gd.loggedPlayerStatus == 2) {
                            txt2 = Lang.getString(R.string.running_games_list_txt_your_turn) + "*"; //used for: You lost but you did not quit the game
                        } else if (gd.showAsItWereCurrentPlayerTurn) {
                            txt2 = "..." + Lang.getString(R.string.running_games_list_txt_your_turn);
                            setupSpecButtonToFFW(pd);
                        } else {
                            txt2 = Lang.getString(R.string.running_games_list_txt_your_turn);
                        }
                    }
                    // The remaining wait time is appended to whatever turn text was chosen above.
                    final String turnsRemaining = gd.getWaitTimeRemainingString(context);
                    txt2 = txt2 + turnsRemaining;
                }
            } else if (gd.gameStatus == Game.EGameStatus.WAIT_JOINER) {
                txt2 = Lang.getString(R.string.running_games_list_txt_waiting_joiners);
            }else if(gd.gameStatus == Game.EGameStatus.GAME_OVER){
                txt2 = Lang.getString(R.string.running_games_list_txt_gameover);
                if (gd.loggedPlayerStatus != null) {
                    if (gd.loggedPlayerStatus == 2) {
                        txt2 = Lang.getString(R.string.running_games_list_txt_gameover_lost);
                    } else if (gd.loggedPlayerStatus == 1) {
                        txt2 = Lang.getString(R.string.running_games_list_txt_gameover_won);
                    }
                }
                // The collect button appears only for finished games whose summary sets
                // needsCollectButton.
                setupSpecButtonToCollect(pd);
            }

            //Department to show icon for specified player
            if(gd.reliabilityFilter != null && gd.reliabilityFilter != Defines.PlayerFilterType.NO_FILTER) {
                holder.imgBadge.setVisibility(View.VISIBLE);
                // If the filter has no entry in Defines.playerFilterTypes, the badge stays visible
                // but keeps its previous drawable.
                Defines.PlayerFilterType filterType = Defines.playerFilterTypes.get(gd.reliabilityFilter);
                if (filterType != null) {
                    final String DEFAULT_SUB_PATH = Defines.basePath;
                    Drawable d = FileManager.getDrawable(ZTSApplication.getContext().getAssets(), DEFAULT_SUB_PATH + filterType.assetImageName);
                    holder.imgBadge.setImageDrawable(d);
                }
            }else{
                holder.imgBadge.setVisibility(View.GONE);
            }

            // txt1 is reused here for the map size as rows over columns, for example 20/30.
            txt1 = gd.mapSizeRows + "/" + gd.mapSizeColumns;
            holder.txt3.setText(txt1);
            holder.txt2.setText(txt2);
        }else{
            holder.txt1.setText(txt1);
            txt1 = gd.mapSizeRows + "/" + gd.mapSizeColumns;
            holder.txt3.setText(txt1);
            // Local games show a formatted turn count in place of a status line.
            txt1 = ZTSPacket.repStr(context, R.string.running_games_list_txt_turns, gd.turnCount);
            holder.txt2.setText(txt1);
        }
        // This only runs when the drawable manager did not take the image. See onBindViewHolder.
        if(showDefaultMapImage) {
            Drawable d = gd.getIntroImageDrawable();
            holder.img1.setImageDrawable(d);
        }

        // This comes after the default image, so a network game still being downloaded always
        // shows the sync icon.
        if(gd.isNetworkGame && gd.isUnderDownload){
            pd.holder.img1.setImageResource(android.R.drawable.ic_popup_sync);
        }

        // The bet row is shown with the bet amount only for bet games, and hidden otherwise so
        // recycled rows clear it.
        if(gd.isBetGame()){
            holder.llBet.setVisibility(View.VISIBLE);
            holder.txtBet.setText(String.valueOf(gd.bet));
        }else{
            holder.llBet.setVisibility(View.GONE);
        }
    }
    /**
     * Shows btSpec as the fast-forward button. It captures the game ID now, so the click opens the
     * refresh dialog for this game even if the holder is rebound later.
     */
    private void setupSpecButtonToFFW(final PassDataToDrawableManager pd){
        final String globalID = pd.gd.globalID;
        pd.holder.btSpec.setVisibility(View.VISIBLE);
        pd.holder.btSpec.setText(R.string.running_games_list_butt_ffw);
        pd.holder.btSpec.setOnClickListener(new View.OnClickListener() {
            @Override
             public void onClick(View view) {
                dialogNeedRefreshGame(globalID);
            }
        });
    }
    /**
     * On click, the game is loaded and checked with Xp.needsXpCollect. Then the game-over layout
     * is built and the game is saved, and this save happens even when no layout comes back. The XP
     * dialog opens only if a layout exists.
     */
    private void setupSpecButtonToCollect(final PassDataToDrawableManager pd){
        if (pd.gd.needsCollectButton) {
            Log.e("XP", "Showing collect button for game:" + pd.gd.gameName);
            final String globalID = pd.gd.globalID;
            pd.holder.btSpec.setVisibility(View.VISIBLE);
            pd.holder.btSpec.setText(R.string.running_games_list_butt_collect);
            pd.holder.btSpec.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Game game = LocalSaveManager.getLs().loadGameFromPhone(pd.gd.globalID, null);
                    Player loggedPlayer = game.getLoggedPlayer();
                    if (loggedPlayer != null && Xp.needsXpCollect(loggedPlayer, game)) {
                        final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(context);
                        final Ui.GameOverData gameOverData = Ui.gameOverForObservingPlayerGetLayout(game, context, true, artDialog.txtTitle );
                        final View gameOverLayout = gameOverData.layout;
                        LocalSaveManager.saveGameSyncedWithOptions(context, LocalSaveManager.ESaveGameOptions.SAVE, null, game, null, false, 0);
                        if (gameOverLayout != null) {
                            artDialog.llInject.addView(gameOverLayout);
                            artDialog.txtMsg.setText("");
                            // The neutral XP button appears only when there is XP text, and it
                            // shows that text in a simple message dialog.
                            if( ! Tools.isStrEmpty(gameOverData.XPText)){

                                artDialog.btNeutral.setVisibility(View.VISIBLE);
                                artDialog.btNeutral.setText("XP");
                                artDialog.btNeutral.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        VisualPack.showArtDialogSimpleMessage(context, Tools.tx("ZTS_Information"), gameOverData.XPText);
                                    }
                                });
                            }
                            artDialog.btCancel.setVisibility(View.GONE);
                            // With Cancel hidden and the dialog not cancellable, OK is the only
                            // way to close it.
                            artDialog.setCancelable(false);
                            artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    artDialog.cancel();
                                }
                            });
                            artDialog.show();
                            // A level-up dialog is checked for right after the game-over dialog is
                            // shown.
                            Ui.showXpLevelUpDialogIfNeeded(context);
                        }
                    }
                }
            });
        }
    }
    //This is called when You click on a game, which did not refresh at a while
    private void dialogNeedRefreshGame(final String globalID){
        // Asks for confirmation. On OK it starts a download of this one game if the internet is
        // connected. Otherwise it shows an error dialog whose only button is Cancel, labelled OK.
        // The confirmation dialog is closed in both cases.
        final VisualPack.ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(context);
        artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
        artDialog.txtMsg.setText(R.string.running_games_list_butt_ffw_confirm);
        artDialog.btOK.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(ZTSPacket.isInternetConnected(false)){
                    ServiceNetRefreshGames.downloadOneGame (globalID, null);
                }else{
                    VisualPack.ArtDialog artDialog2 = VisualPack.ArtDialog.makeArtDialog(context);
                    artDialog2.txtTitle.setText(R.string.ZTS_Confirmation);
                    artDialog2.txtMsg.setText(R.string.account_fail_net_precheck_error);
                    artDialog2.btOK.setVisibility(View.GONE);
                    artDialog2.btCancel.setText(R.string.ZTS_Ok);
                    artDialog2.show();
                }
                artDialog.cancel();
            }
        });
        artDialog.show();
    }

}
