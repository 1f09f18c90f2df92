/*
 * Drives the pre-game setup screen. It takes its configuration from fragment arguments and from
 * static fields the caller sets just before opening it: paramPass, parameterPassMapIdent,
 * gameToShow and related fields. It inflates the detail layout and fills each option toggle from
 * one of three sources, chosen by the list type: the map definition, a stored game shown
 * read-only, or defaults. The list type also decides which controls stay editable. After optional
 * badge and gem checks, pressing launch creates a local or network game through GameForm's static
 * create parameters, joins or downloads a network game, reopens a saved game, or buys a
 * marketplace map. Validation and parameter building read the chosen values back from the player
 * rows in playerList.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.AssetManager;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.gson.GsonBuilder;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSHttp;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.account.BadgeHandler;
import com.tellevan.strategylibrary.account.shop.GemSpend;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.FileManager;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.gui.documents.ObjectivesManager;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.MapIdentLazy;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.persist.MapPersistHandler;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.Chat;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;
import com.tellevan.strategylibrary.player.PlayerProfileFragment;
import com.tellevan.strategylibrary.server.GameUploadManager;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;
import java.util.HashMap;

public class GameSetupFragment extends Fragment {
    /**
     * Bundle of options a caller stores in the static paramPass before opening the screen. The
     * market-map getters fall back to a per-instance copy when the static has been cleared.
     */
    public static class ParamPass{
        /**
         * When true, needResetMapident reports a reset even if the reset checkbox is unchecked, so
         * a stored modified map definition is dropped at launch.
         */
        public boolean forceMapidentReset;
        /**
         * When non-null, initFromTemplate loads these settings with the only-friends option, the
         * bet and the stored player names kept.
         */
        GameForm.MapCreateParam fromTemplate;
        /**
         * Previous setup restored once by initFromTemplate, which then sets it back to null so it
         * is not applied again.
         */
        GameForm.MapCreateParam mapSetupToUse= null;
        boolean isMarketMapIntroBeforeDownload;
        boolean isMarketMapDownloaded;
        boolean isFromReviseList;//if we came from the marketmap revise list
        Integer mupID; //marketmap upload id
        Integer gemCost;

        public ParamPass(boolean isMarketMapIntroBeforeDownload, boolean isMarketMapDownloaded, Integer mupID, Integer gemCost) {
            this.isMarketMapIntroBeforeDownload = isMarketMapIntroBeforeDownload;
            this.isMarketMapDownloaded = isMarketMapDownloaded;
            this.isFromReviseList = false; //by default we dont know this
            this.mupID = mupID;
            this.gemCost = gemCost;
        }
        public ParamPass(boolean isMarketMapIntroBeforeDownload, boolean isMarketMapDownloaded, Integer mupID, Integer gemCost, boolean isFromReviseList) {
            this.isMarketMapIntroBeforeDownload = isMarketMapIntroBeforeDownload;
            this.isMarketMapDownloaded = isMarketMapDownloaded;
            this.isFromReviseList=isFromReviseList;
            this.mupID = mupID;
            this.gemCost = gemCost;
        }
        /**
         * Looks at the static paramPass, not the instance it is called on. Its only caller invokes
         * it on that same static object, so both agree.
         */
        boolean isFromTemplate(){
            return GameSetupFragment.paramPass.fromTemplate!=null;
        }
    }

    /**
     * Set by the caller before the fragment is shown. initFromTemplate and needResetMapident read
     * it directly, and the market-map getters copy it into mParamPass. launchLocalSavedGame
     * replaces it with a default instance.
     */
    public static ParamPass paramPass;
    /**
     * One-shot hand-over. onCreateHandleParamters copies it into mapIdent and clears it, so a
     * later screen cannot pick up a stale map.
     */
    public static MapIdent parameterPassMapIdent = null;

    public static final String EXTRA_MAP_NAME="map_name";
    public static final String EXTRA_MAP_SIZE_ROW="map_s_row";
    public static final String EXTRA_MAP_SIZE_COL="map_s_col";
    public static final String EXTRA_MAP_PACKET="map_packet";
    /**
     * Full game shown in the network list types. Its name, players and onCreate* settings fill the
     * controls, and a join mutates and saves it.
     */
    public static Game gameToShow;
    /**
     * Version sent with the game ID to the join precheck in
     * checksOnInitLaunchButtonClickNetworkJoin.
     */
    public static int gameToShowVersion;
    /**
     * Summary of a locally saved game, loaded by onCreateLocalSavedGame for
     * LAUNCH_LOCAL_SAVED_RUNNING_GAME. Every "ListBased" branch reads this instead of gameToShow.
     */
    public static LocalSaveManager.GameListData gameToShowSmallData;
    /**
     * Passed to the GameListData helpers that decide whether a joinable game is opened or still
     * waiting for a password.
     */
    public static int gameToShowWaitMinutesInfo;
    /**
     * Copied into the create parameters only for real launches, never for templates.
     */
    public static WorldMap.Tile[][] tileTerrain;

    /**
     * Set by initMapDesignerOptions for campaign maps when the account is a tester or may modify
     * maps. It decides whether a stored modified map survives a launch and whether the first human
     * row keeps its typed name.
     */
    boolean isMapEditingEnabled=false;


    AccountDataHandler adh;
    /**
     * Option toggles. Each stores its selection as a string key that fillMapCreateParam parses
     * back into enum or integer values.
     */
    ZTSMultiToggleButton                    btSpeed, btSpells, btUpgrades, btTechs, btGameMode,btUnits, btPlayerCnt, btPop, btTowns, btTurnLimit, btPlayerFilter, btOnlyFriends, btRevealed;
    ZTSMultiToggleButton btDifficulty;
    LinearLayout llPlayers, llDifficulty, llDetail;
    /**
     * One row per player, in on-screen order. genPlayers rebuilds it, and PlayerInfo, the launch
     * checks and the join flow read it by index.
     */
    ArrayList<PlayerRow> playerList;
    private String mapName;
    private String gameIDToLoad;
    private int mapSizeRow;
    private int mapSizeColumn;
    private MapIdent mapIdent;
    EditText edGameName, edPassword, edBet;
    CheckBox cbPassw, cbModify, cbResetGameDefinition,cbBet;
    TextView txBet;
    ImageView imgBet;
    ViewGroup rootView;
    private PredefMapsFragment.EListType listType=PredefMapsFragment.EListType.MAPS;//default value, actual should be given with parameters
    private int listID=0;//default value, actual should be given with parameters
    private ArrayList<Unit> mapRuleUnits;

    /**
     * Only the MAPS listing counts as creating a game; network mode then decides between
     * multiplayer and local.
     */
    private boolean isListTypeCreatingRandomOrMultiplayer(){
        return listType== PredefMapsFragment.EListType.MAPS;
    }
    private boolean isListTypeCreatingMultiplayer(){
        return isListTypeCreatingRandomOrMultiplayer() &&  RunningGamesFragment.isNetworkMode;
    }

    /** For these types player can select race / random and create a network game**/
    private boolean isListTypeEnableRandomOrSelectRace(){
        // Network list types, read-only views, campaigns and multiplayer scenarios all offer the
        // select and random race entries. Only a plain MAPS creation outside network mode does
        // not.
        return isListTypeNetworkJoin() || isListTypeNetworkOwn() || RunningGamesFragment.isNetworkMode || isListTypeReadonly() || isListTypeCampaign() || isCreatingMultipScenario();
    }

    /** For these types the settings come from gameToShow or gameToShowSmallData **/
    private boolean isListTypeReadonly(){
        // Covers both the full-game and the summary-based views; isListTypeReadonlyListBased
        // separates the summary case.
        return listType== PredefMapsFragment.EListType.NETWORK_JOIN || listType== PredefMapsFragment.EListType.NETWORK_OWN
                || listType== PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE || listType== PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME;
    }
    private boolean isListTypeReadonlyListBased(){
       return listType== PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME;
    }

    /**
     * A market map shown before download counts as a campaign, so it uses the map's own settings
     * and hides the free options.
     */
    private boolean isListTypeCampaign(){
        return (listType == PredefMapsFragment.EListType.CAMPAIGN) || isMarketMapIntroBeforeDownload();
    }
    private boolean isListTypeNetworkJoin(){
        return listType== PredefMapsFragment.EListType.NETWORK_JOIN;
    }
    private boolean isListTypeNetworkOwn(){
        return listType== PredefMapsFragment.EListType.NETWORK_OWN || listType== PredefMapsFragment.EListType.NETWORK_OWN_ACTIVE;
    }
    private boolean isListTypeLaunchLocalSaved(){
        return listType== PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME;
    }
    private boolean isListTypeMarketMapOrCustom() {
        return PredefMapsFragment.isMarketMapOrCustomListing();
    }
    /**
     * A campaign listing with listID -101 counts as the map editor's own maps. fillMapCreateParam
     * then marks real launches from it as design drafts.
     */
    private boolean isListTypeOwnMapsFromMapeditor() {
        return listType== PredefMapsFragment.EListType.CAMPAIGN && listID== -101;
    }

    /**
     * Each market-map getter first refreshes mParamPass from the static paramPass when that is
     * set, so later reads still work after the static is cleared. With no ParamPass at all, or a
     * null gemCost, this returns 0. Example: gemCost 12 returns 12.
     */
    public int getMarketMapGemCost(){
        if(paramPass !=null){
            mParamPass =paramPass;
        }
        if(mParamPass !=null &&  mParamPass.gemCost !=null){
            return  mParamPass.gemCost;
        }
        return 0;
    }
    /**
     * Returns 0 only when no ParamPass exists. A ParamPass built with a null upload ID returns
     * null.
     */
    public Integer getMarketMapMupID(){
        if(paramPass !=null){
            mParamPass =paramPass;
        }
        if(mParamPass ==null){
            return 0;
        }
        return  mParamPass.mupID;
    }
    public boolean isMarketMapIntroBeforeDownload(){
        if(paramPass !=null){
            mParamPass =paramPass;
        }
        if(mParamPass ==null){
            return false;
        }
        return mParamPass.isMarketMapIntroBeforeDownload;
    }
    public boolean isMarketMapDownloaded(){
        if(paramPass !=null){
            mParamPass =paramPass;
        }
        if(mParamPass ==null){
            return false;
        }
        return mParamPass.isMarketMapDownloaded;
    }
    public boolean isFromReviseList(){
        if(paramPass !=null){
            mParamPass =paramPass;
        }
        if(mParamPass ==null){
            return false;
        }
        return mParamPass.isFromReviseList;
    }
    /**
     * Initial fallback so the getters always have a non-null object, even if paramPass was never
     * set.
     */
    private ParamPass mParamPass =new ParamPass(false, false, null,0); //just to set any value

    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);//we finish before doing anything on a restored instance
        // Setup depends on static fields filled by the caller just before opening, and these are
        // not in the saved state. A recreated instance therefore closes the activity instead of
        // rebuilding from incomplete data.
        if (savedInstanceState!=null) Tools.finishActivity(getActivity());
    }

	/**
	 * The order of steps matters. Arguments and the one-shot map ident are read before anything
	 * else. A local saved game is loaded before mapIdent is looked up for read-only views. The
	 * player-count toggle must exist before genPlayers and every later initialiser that indexes
	 * playerList. Each early exit finishes the activity but still returns the inflated view.
	 */
	@Override
    synchronized public View onCreateView(LayoutInflater inflater, ViewGroup container,  Bundle savedInstanceState) {
        GameForm.quitIfNoResources(getActivity());
        getActivity().setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Must run first. It sets mapName, sizes, listType, listID and gameIDToLoad and takes over
        // parameterPassMapIdent, and all the list-type helpers below depend on these.
        onCreateHandleParamters();
        rootView = (ViewGroup) inflater.inflate(R.layout.fragment_game_setup_detail, container, false);

        rootView.setBackgroundColor(getResources().getColor(android.R.color.black));

        // A saved local game supplies its map, size and summary through gameToShowSmallData, which
        // later list-based branches require to be non-null.
        if (listType== PredefMapsFragment.EListType.LAUNCH_LOCAL_SAVED_RUNNING_GAME) {
            onCreateLocalSavedGame();
        }
        // For full read-only games the map definition is looked up by the stored map name. It
        // stays null if the map is not known locally.
        if(isListTypeReadonly() && !isListTypeReadonlyListBased()){
            mapIdent= Maps.getMap(gameToShow.mWorldMap.mapName);
        }

        // When a read-only game's map is unknown, this also shows a warning dialog. The returned
        // flag only limits whether the intro text is loaded.
        final boolean isMapKnownToPlayerIfNetRelated=isMapDefinitionKnownToPlayer();
		adh=new AccountDataHandler(getActivity());
		final String loggedPlayerID=AccountFragment.getLoggedPlayerGlobalID(ZTSApplication.getContext());

		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
		
		onCreateInitWebView(isMapKnownToPlayerIfNetRelated);
		initHeader();
        initFindViews();

        final TextView txChat=(TextView)rootView.findViewById(R.id.txChat);
        txChat.setMovementMethod(new ScrollingMovementMethod());
        final LinearLayout llChat=(LinearLayout)rootView.findViewById(R.id.llChat);

        // Chat participants are collected only when chat is possible at all. initChat then hides
        // the chat unless the logged player is among them.
        final boolean noChat=isNoChat();
        final PlayersData playersData=initPlayersData(noChat);
        initChat(loggedPlayerID, txChat, llChat, noChat, playersData);

        initControlsEnableDisable();
        initControlsPassNBet();


        // A campaign without a map definition cannot fill its stars, difficulty or player rows, so
        // the activity is closed.
        if(isListTypeCampaign() && mapIdent==null){
            Log.e("GameSetupfragment", "Campaign map but there is no mapident (null), so exiting");
            finishActivity();
            return rootView;
        }

        initMapInformations();
        initButtonRevealed();
        initButtonPop();
        initButtonUnits();
        // Operator precedence makes this "(not campaign and not multiplayer scenario) or
        // starterPlayer present". Free setups always proceed. Map-driven setups need starter
        // players, because the team, type, race and colour rows index starterPlayer.
        if(!isListTypeCampaign() && !isCreatingMultipScenario()  || mapIdent.starterPlayer!=null){
            String err=initButtonPlayers();//nonull if error
            if(err!=null){
                Log.e("GameSetupfragment", "Msg:"+ err);
                finishActivity();
                return rootView;
            }
            // btGameMode is looked up here because initButtonShowHide and loadMapCreateParam touch
            // it even when initButtonGameModes is skipped.
            btGameMode=(ZTSMultiToggleButton)rootView.findViewById(R.id.btGameMode);
            initButtonUpgrades();
            initButtonTowns();
            initButtonTechs();
            initButtonTurnLimit();
            initButtonSpeed();
            initButtonFilter();
            initButtonOnlyFriends();
            initButtonShowHide();
            // For campaigns, initButtonShowHide has already hidden the mode toggle. The mode list
            // is then never built and fillMapCreateParam stores an empty mode.
            if(btGameMode.getVisibility()==LinearLayout.VISIBLE) {
                initButtonGameModes(getActivity());
            }
            initComments();
            // First build of the player rows from the current count. Later rebuilds come from the
            // count toggle or from a template.
            genPlayers(null,false);
            // The lock state goes to refreshLaunchButton, so a locked campaign map shows a
            // disabled launch button with the locked text.
            boolean isLockedMap= initButtonUnlockMap();

            initDialogSkip();
            refreshLaunchButton(isLockedMap);

            initTemplateButton();

            // Looks up the designer checkboxes. resetMapeditFlags then clears any of GameForm's
            // static modify state left from an earlier screen before a launch can read it.
            initMapDesignerOptions();
            resetMapeditFlags();
            // The runnable holds the per-type launch logic. The click wrapper adds interaction
            // gating, the market purchase and the badge filter check around it.
            initLaunchButtonClickUse(initLaunchButtonClick());
            // Runs last, so template or previous values overwrite the defaults just set on every
            // toggle and player row.
            initFromTemplate();

            initDialogCanNotOpenWaitingGame();

        } else {
            Log.e("GameSetupfragment", "Campaign map but there is no starterplayer (null), so exiting (in mapeditor go into player setup, set stars and players)");
            finishActivity();
        }
		return rootView;
	}

    /**
     * Only locally listed saved games are checked. A summary status of WAIT_JOINER keeps launch
     * disabled, and an information dialog explains why.
     */
    private void initDialogCanNotOpenWaitingGame() {
        if(isListTypeReadonlyListBased() && gameToShowSmallData.gameStatus == Game.EGameStatus.WAIT_JOINER){
            //a game still waiting for joiners can not be launched
            final Button button = (Button) rootView.findViewById(R.id.btLaunch);
            button.setEnabled(false);

            final VisualPack.ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
            aWarn.txtTitle.setText(R.string.ZTS_Information);
            aWarn.txtMsg.setText(R.string.dialog_game_setup_waiting_joiners);
            aWarn.btOK.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) {
                    aWarn.dismiss();
                }});
            aWarn.show();
        }
    }

    /** fills the controls from a template or from a previously used setup ***/
    private void initFromTemplate() {
        if(paramPass.isFromTemplate()){ //if from template then dont restore
            // false keeps the template's only-friends option, its bet and its stored player names.
            loadMapCreateParam(paramPass.fromTemplate, false); //from template
        } else {
            if (paramPass.mapSetupToUse != null) {
                // true forces only-friends to N, leaves the bet field untouched and regenerates
                // player names from defaults.
                loadMapCreateParam(paramPass.mapSetupToUse, true); //from previous setup
                paramPass.mapSetupToUse = null;
            }
        }

    }

    /**
     * Visible only to modders creating a multiplayer game. It validates the current settings with
     * the same checks as a launch and sends them as pretty-printed Gson JSON through
     * ZTSPacket.sendAnyEmail. Template mode leaves the password and terrain out.
     */
    private void initTemplateButton() {
        Button btTemplate = (Button) rootView.findViewById(R.id.btTemplate);
        if(isListTypeCreatingMultiplayer() && AccountFragment.isUserModder()){ //only for multiplayer
            btTemplate.setVisibility(View.VISIBLE);
        }
        btTemplate.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                GameForm.MapCreateParam param=new GameForm.MapCreateParam();
                PlayerInfo playerInfo=fillMapCreateParam(param, true);
                if(checksOK(param, mapIdent,playerInfo)){
                    String json = new GsonBuilder().setPrettyPrinting().create().toJson(param);
                    String subject="Map template sending";
                    String[] addressSendTo =new String[]{Defines.EMAIL_ZTS};
                    ZTSPacket.sendAnyEmail(getActivity(), addressSendTo, subject, json);
                }
            }});
    }

    /**
     * The close control is optional in the layout; when present it finishes the hosting activity.
     */
    private void addCloseButton(View rootView) {
        View btClose = rootView.findViewById(R.id.btClose);
        if(btClose!=null){
            btClose.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finishActivity();
                }});
        }
    }

    /**
     * Only read-only views are checked. Saved local games are looked up by the summary's map name,
     * others by the full game's map name. A missing map shows a warning with a marketplace link.
     * Every other list type reports true.
     */
    private boolean isMapDefinitionKnownToPlayer(){//the definition exists in the marketplace or somewhere
        if((isListTypeReadonly())) { // if multiplayer (network join) and no map definition
            MapIdent map = Maps.getMap(isListTypeReadonlyListBased() ? gameToShowSmallData.mapName : gameToShow.mWorldMap.mapName);
           if (map == null) {
               final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
               a.txtTitle.setText(R.string.ZTS_Warning);
               a.txtMsg.setText(R.string.dialog_game_setup_warn_map_error);
               a.btCancel.setVisibility(View.GONE);
               MainMenuFragment.addDialogMarketLinkButton(getActivity(),a);
               a.btOK.setOnClickListener(new View.OnClickListener() {
                   @Override
                   public void onClick(View view) {
                       a.cancel();
                   }
               });

               a.show();
               return false;
           }
        }
        return true;
    }

    /**
     * Password and bet checkboxes start visible. initControlsEnableDisable and betVisible hide
     * them again depending on the list type.
     */
    private void initFindViews() {

        cbPassw = (CheckBox) rootView.findViewById(R.id.cbPassw);
        edPassword = (EditText) rootView.findViewById(R.id.edPassword);
        cbPassw.setVisibility(View.VISIBLE);
        cbBet = (CheckBox) rootView.findViewById(R.id.cbBet);
        edBet=(EditText) rootView.findViewById(R.id.edBet);
        txBet = (TextView) rootView.findViewById(R.id.txBet);
        imgBet = (ImageView) rootView.findViewById(R.id.gemBet);
        cbBet.setVisibility(View.VISIBLE);

    }

    /**
     * Long-pressing the filter toggle or tapping its label opens the badge info dialog, leaving a
     * short tap free to cycle the filter.
     */
    private void initHeader() {
		addCloseButton(rootView);
        edGameName=(EditText)rootView.findViewById(R.id.edGameName);
		btPlayerFilter=(ZTSMultiToggleButton)rootView.findViewById(R.id.btPlayerFilter);
		btOnlyFriends=(ZTSMultiToggleButton)rootView.findViewById(R.id.btOnlyFriends);
		llDetail=(LinearLayout)rootView.findViewById(R.id.detail_ll);
        TextView txtPlayerFilter= (TextView) rootView.findViewById(R.id.txtPlayerFilter);
        txtPlayerFilter.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                BadgeHandler.showBadgeInfoDialog(getActivity());
            }
        });
        btPlayerFilter.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                BadgeHandler.showBadgeInfoDialog(getActivity());
                return true;
            }
        });
	}

	private boolean isNoChat(){//no chat in the following cases:
        final boolean noChat;
        // Chat exists only for own network games and saved local games; every other list type
        // returns true at once. For those two it depends on isNetworkGame. Example: NETWORK_JOIN
        // returns true, while LAUNCH_LOCAL_SAVED_RUNNING_GAME with isNetworkGame true on its
        // summary returns false.
        noChat= !isListTypeNetworkOwn() && !isListTypeLaunchLocalSaved() ? true://networkgames are exceptions which need chat
                isListTypeReadonlyListBased() ? !gameToShowSmallData.isNetworkGame : !gameToShow.isNetworkGame;
        return noChat;
    }

    /**
     * With chat enabled, it maps each player's global ID to name, team and colour. The summary's
     * create-time players or the full game's players are the source. With chat off the map stays
     * null and must not be queried.
     */
    private PlayersData initPlayersData(boolean noChat) {
        final PlayersData playersData;
        playersData = new PlayersData();
		if(!noChat){
            playersData.playerDataMap=new HashMap<String, PlayerData>();
            if(isListTypeReadonlyListBased()){
                for (GameForm.MapCreateParamPlayer player : gameToShowSmallData.onCreatePlayers) {
                    PlayerData playerData = new PlayerData(player.playerGlobalID, player.name, player.team, player.color);
                    playersData.playerDataMap.put(player.playerGlobalID,playerData);
                }
            } else {
                for (Player player : gameToShow.players) {
                    PlayerData playerData = new PlayerData(player.globalID, player.name,player.getTeamNumber(),player.getColor());
                    playersData.playerDataMap.put(player.globalID,playerData);
                }
        	}
		}
        return playersData;
    }

    /**
     * Unchecking clears the field, so fillMapCreateParam later sees an empty password or no bet.
     * Checking enables the field and explains the option in a dialog.
     */
    private void initControlsPassNBet(){
        cbPassw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edPassword.setEnabled(isChecked);
                if(isChecked){
                    final VisualPack.ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    aWarn.txtTitle.setText(R.string.ZTS_Information);
                    aWarn.txtMsg.setText(R.string.dialog_game_setup_cb_pass);
                    aWarn.btCancel.setVisibility(View.GONE);
                    aWarn.btOK.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View view) {
                            aWarn.dismiss();
                        }});
                    aWarn.show();

                } else {
                    edPassword.setText("");
                }
            }});

        cbBet.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                edBet.setEnabled(isChecked);
                if(isChecked){
                    final VisualPack.ArtDialog aWarn = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    aWarn.txtTitle.setText(R.string.ZTS_Information);
                    aWarn.txtMsg.setText(R.string.dialog_game_setup_cb_bet);
                    aWarn.btCancel.setVisibility(View.GONE);
                    aWarn.btOK.setOnClickListener(new OnClickListener() {
                        @Override public void onClick(View view) {
                            aWarn.dismiss();
                        }});
                    aWarn.show();

                } else {
                    edBet.setText("");
                }
            }});
    }
    /**
     * The sections apply in order, and later ones override earlier ones. Read-only views copy
     * name, password and bet, shown disabled. Campaigns hide password and bet. Joins keep a
     * password field only while the game waits for one. Local creation starts both fields locked
     * until their checkbox is ticked.
     */
    private void initControlsEnableDisable() {

		if(isListTypeReadonly()){
            String gameName=isListTypeReadonlyListBased() ? gameToShowSmallData.gameName: gameToShow.gameName;
            String password=isListTypeReadonlyListBased() ? gameToShowSmallData.password: gameToShow.password;
            Integer bet = isListTypeReadonlyListBased() ? gameToShowSmallData.bet : gameToShow.bet;
            if(gameName==null || gameName.length()==0) edGameName.setVisibility(View.GONE);
            else {  edGameName.setText(gameName); }
            if(password==null || password.length()==0) {
                edPassword.setVisibility(View.GONE);
                cbPassw.setVisibility(View.GONE);
            } else {
                // Saved local games show the stored password locked and without a checkbox.
                // Network views keep the checkbox visible with the field disabled.
                if (isListTypeLaunchLocalSaved()){
                    edPassword.setText(password);
                    edPassword.setEnabled(false);
                    cbPassw.setVisibility(View.GONE);
                } else {
                    edPassword.setVisibility(View.VISIBLE);
                    edPassword.setEnabled(false);
                    cbPassw.setVisibility(View.VISIBLE);
                }
            }
            // A bet of null or 0 means no bet game, so the whole bet row is hidden.
            if(bet==null || bet==0) {
                betVisible(false);
            } else {
                if(isListTypeLaunchLocalSaved()) {
                    edBet.setText(String.valueOf(bet));
                    betVisible(true);
                    betEnabled(false);
                } else {
                    edBet.setText(String.valueOf(bet));
                    betVisible(true);
                    betEnabled(true);
                    edBet.setEnabled(false);//just information
                }
            }
        }
        if(isListTypeCampaign()) {
            edPassword.setVisibility(View.GONE);
            cbPassw.setVisibility(View.GONE);
            betVisible(false);
        }
        // The password row stays only while gameToShowWaitMinutesInfo says the game is waiting to
        // be passworded.
        if(isListTypeNetworkJoin()) {
            if (!LocalSaveManager.GameListData.isWaitingForBeingPassworded(gameToShowWaitMinutesInfo)) {
                edPassword.setVisibility(View.GONE);
                cbPassw.setVisibility(View.GONE);
            }
        }
        // Any remaining password field becomes editable, so the joiner can type the password
        // checked at join time. The bet stays visible but cannot be changed.
        if(isListTypeNetworkJoin()) {
            cbPassw.setVisibility(View.GONE);
            edPassword.setEnabled(true);
            betEnabled(false);
        }
        // Creating a game: password and bet start locked, and the checkboxes wired in
        // initControlsPassNBet unlock them.
        if(isListTypeCreatingRandomOrMultiplayer()) {
            edPassword.setEnabled(false);
            cbPassw.setVisibility(View.VISIBLE);
            betVisible(true);
            betEnabled(true);
            edBet.setEnabled(false);
        }
    }
    /**
     * Loads the stored conversation into the inline view. A tap opens a full-width dialog for
     * sending to all players or only to allies. Both sends use the same gameIDToLoad and player
     * map, so team membership can be resolved.
     */
    private void initChat(final String loggedPlayerID, final TextView txChat, LinearLayout llChat, final boolean noChat, final PlayersData playersData) {
        if(noChat || !playersData.hasThisPlayerAmongPlayers(loggedPlayerID)){
            llChat.setVisibility(View.GONE);
        } else {
            Chat.loadChatToTextView(getActivity(), gameIDToLoad, txChat, playersData,false,false);
            txChat.setOnClickListener(new View.OnClickListener() {@Override public void onClick(View view) {
                final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity(),R.layout.dialog_dialog_chat);
                final EditText input=(EditText) a.visibleLayout.findViewById(R.id.edMessage);
                final TextView logView=(TextView) a.visibleLayout.findViewById(R.id.txChat);
                logView.setMovementMethod(new ScrollingMovementMethod());
                a.btOK.setText(R.string.dialog_game_setup_chat_new_to_all);
                a.btNeutral.setText(R.string.dialog_game_setup_chat_new_to_allies);
                a.btNeutral.setVisibility(View.VISIBLE);
                a.txtTitle.setText(R.string.dialog_game_setup_chat_new_title);
                a.txtMsg.setVisibility(View.GONE);
                a.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Chat.sendChatMessage(getActivity(), gameIDToLoad, input.getText().toString(), Chat.ETargetType.ALL_PLAYERS,txChat, playersData, loggedPlayerID,false,false);
                        a.cancel();
                    }});
                a.btNeutral.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View view) {
                        Chat.sendChatMessage(getActivity(), gameIDToLoad, input.getText().toString(), Chat.ETargetType.ALL_ALLIES, txChat, playersData, loggedPlayerID,false,false);
                        a.cancel();
                    }});
                // The copied attributes with MATCH_PARENT width are applied after show, so the
                // shown dialog spans the screen width.
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(a.getWindow().getAttributes());
                lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                a.show();
                a.getWindow().setAttributes(lp);
                Chat.loadChatToTextViewLocal(getActivity(),gameIDToLoad,logView, playersData, R.string.dialog_game_setup_chat_default_text2,false,false);
            }});
        }
    }

    /**
     * Wraps the launch runnable. Every press switches interaction off, using llDetail's enabled
     * flag as a busy marker. Repeated taps are then ignored until a dialog cancel or an async
     * result switches it back on.
     */
    private void initLaunchButtonClickUse(final Runnable launchButtonClick) {
        final Button btLaunch=(Button)rootView.findViewById(R.id.btLaunch);
        btLaunch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(!isUserInteractionEnabled()) return; //block usage when not enabled
                setUserInteractionEnabled(false);
                // A market map not yet downloaded is bought instead of launched.
                if(isMarketMapIntroBeforeDownload()){
                    lauchButtonMarketMap();
                } else {
                    final String playerFilter = btPlayerFilter.getCurrentStateKey();
                    final String loggedPlayerID = AccountDataHandler.getLoggedPlayerGlobalID(getActivity());
                    // A real player filter while creating or joining requires fetching the
                    // player's badge value first. The launch then continues in the background
                    // callback.
                    if (!ZTSPacket.cmpString(String.valueOf(Defines.PlayerFilterType.NO_FILTER), playerFilter) && (isListTypeCreatingRandomOrMultiplayer() || isListTypeNetworkJoin())) { //a player filter is chosen when creating or joining a game
                        // Without a logged player the filter cannot be checked, and interaction is
                        // left disabled.
                        if (loggedPlayerID == null) {
                            setUserInteractionEnabled(false);//dont allow any game launch
                        } else {
                            setUserInteractionEnabled(false);
                            getBadgeInfoInBackground(launchButtonClick, playerFilter, loggedPlayerID);
                        }
                    } else {
                        setUserInteractionEnabled(false);//just to be on the safe side
                        launchButtonClick.run();
                    }
                }
            }

            // Compares the account's gems with the map's cost, so a cost of 0 always passes. On
            // confirmation the runnable records the purchase, spends the gems, saves the account,
            // persists the map as a market map and refreshes the map lists. From the revise list
            // the download already happened, so the runnable runs at once and also launches.
            // Otherwise it runs after the download callback and the activity closes without
            // launching. Example: 10 gems against a cost of 12 shows the no-funds dialog.
            public void lauchButtonMarketMap() {
                final int gems2=getMarketMapGemCost();
                final AccountDataHandler adh=new AccountDataHandler(getActivity());
                if(adh.getAccountData().gemCount>=gems2) {
                    final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    a.txtTitle.setText(R.string.ZTS_Information);
                    a.txtMsg.setText(ZTSPacket.repStr(getActivity(), R.string.game_setup_market_map_ask_sure_purchase_map,gems2));
                    a.btOK.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            final Runnable r = new Runnable() {
                                @Override
                                public void run() {
                                    adh.getAccountData().addMarketBoughtSkirmishMap(mapIdent);
                                    adh.getAccountData().gemSpendNow(gems2, GemSpend.EGemSpendTargets.MARKETMAP);
                                    adh.saveAccountData();
                                    MapPersistHandler.saveMapIdent(MapPersistHandler.EMapidentType.MARKET, mapIdent.mapKey, mapIdent);
                                    LoadMaps.loadMapsUserCreated(getActivity(),null);
                                    PredefMapsFragment.refreshListsWithBroadcast();
                                    if(isFromReviseList()){ //then we can launch after download, otherwise not
                                        launchButtonClick.run();
                                    }
                                }
                            };
                            if(isFromReviseList()){ //the download already happened
                                r.run();
                                finishActivity();
                            } else {
                                Marketplace.marketMapDownload(getActivity(), mapIdent.mapKey, getMarketMapMupID(), AccountFragment.getLoggedPlayerGlobalID(getActivity()),getMarketMapGemCost(),
                                        new Marketplace.OnMarketMapDownloadFinishedListener() {
                                            @Override
                                            public void onMarketMapDownloadFinished() {
                                                r.run();
                                                finishActivity();
                                            }
                                        });
                            }
                        }
                    });
                    cancellingDialog(a);
                    a.show();
                } else {
                    final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
                    a.txtTitle.setText(R.string.ZTS_Information);
                    a.txtMsg.setText(R.string.game_setup_market_map_purchase_map_no_funds);
                    a.btCancel.setVisibility(View.GONE);
                    a.btOK.setOnClickListener(new OnClickListener() {@Override public void onClick(View view) {a.cancel();} });
                    cancellingDialog(a);
                    a.show();
                }
            }

            // Either callback ends by re-enabling interaction or launching. A failure shows the
            // server's result codes.
            private void getBadgeInfoInBackground(Runnable launchButtonClick, String playerFilter, String loggedPlayerID) {
                BadgeHandler.getBadgeInfoInBackground(new BadgeHandler.OnBadgeInfoArrivedListener() {
                    @Override
                    public void onBadgeInfoArrived(BadgeHandler.ResponsePackPlayerStats responsePack) {
                        doWhenBadgeDataArrived(launchButtonClick, playerFilter, responsePack);
                    }

                    @Override
                    public void onBadgeInfoFail(ZTSHttp.ResponsePack responsePack) {
                        // A null response is replaced by an empty one so the error message can
                        // still be built.
                        if (responsePack == null) responsePack = new ZTSHttp.ResponsePack();
                        final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
                        a.txtTitle.setText(R.string.ZTS_Information);

                        a.txtMsg.setText(Lang.getString(R.string.dialog_game_setup_player_filter_load_error) + responsePack.resultInternal + "\n" + responsePack.result + "-" + responsePack.resultData);
                        a.btCancel.setVisibility(View.GONE);
                        a.btOK.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                a.cancel();
                            }
                        });
                        a.show();
                        setUserInteractionEnabled(true);
                    }

                    private void doWhenBadgeDataArrived(Runnable launchButtonClick, String playerFilter, BadgeHandler.ResponsePackPlayerStats responsePack) {
                        Integer playerFilterValue=null;
                        Integer myCurrentValueReal=null;
                        try {
                            myCurrentValueReal = Integer.valueOf(responsePack.analyzedValue);
                        } catch (Exception e){
                            //unparsable value stays null
                        }
                        try {
                            playerFilterValue = Integer.valueOf(playerFilter);
                        } catch (Exception e){
                        }
                        // Passes only when both values parse and the player's value is at least
                        // the filter. Example: analyzedValue "3" with filter "5" fails and shows
                        // (3<5), while "7" with "5" launches. A missing value fails and prints
                        // null.
                        if(myCurrentValueReal==null || playerFilterValue==null || myCurrentValueReal<playerFilterValue){ //missing values fail the check
                            final int dialogID;
                            if(isListTypeNetworkJoin()) dialogID=R.string.dialog_game_setup_player_filter_load_join_check_fail;
                            else dialogID=R.string.dialog_game_setup_player_filter_load_check_fail;
                            final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
                            a.txtTitle.setText(R.string.ZTS_Information);
                            a.txtMsg.setText(Lang.getString(dialogID) +"("+myCurrentValueReal+"<"+playerFilterValue+")");

                            a.btCancel.setVisibility(View.GONE);
                            a.btOK.setOnClickListener(new OnClickListener() {
                                @Override public void onClick(View view) {
                                    a.cancel();
                                }});
                            a.show();
                            setUserInteractionEnabled(true);
                        } else {
                            launchButtonClick.run();
                            setUserInteractionEnabled(true);
                        }
                    }
                }, false);
            }
        });
    }

    /**
     * Finishes only a live activity, so calls after detachment do nothing.
     */
    public void finishActivity(){
        FragmentActivity activity = getActivity();
        if(Tools.isActivityAlive(activity)) {
            activity.finish();
        }
    }

    /**
     * llDetail's enabled flag doubles as the busy lock that the launch button checks and sets.
     */
    public boolean isUserInteractionEnabled(){
        return llDetail.isEnabled();
    }
    public void setUserInteractionEnabled(boolean value){
        llDetail.setEnabled(value);
    }

    /**
     * Loads the map file's triggers and units, clears GameForm's modify flags, then picks the
     * launch path by list type. A missing map definition only logs and returns, which leaves
     * interaction disabled.
     */
    private Runnable initLaunchButtonClick() {
		return new Runnable() {

			@Override public void run() {
                if (mapIdent == null) {
                    Log.e("GamesetupFr", "initLaunchButtonClick:missing mapident:"+
                                    (gameToShow == null || gameToShow.mWorldMap == null ? "unknown map" : " gameToShow:"+gameToShow.mWorldMap.mapName)
                                    + (gameToShowSmallData == null ? "" : " gameToShowSmallData:"+gameToShowSmallData.mapName)
                    );
                    return;
                }
				// Triggers and units are loaded into mapIdent from its file before any launch path
				// uses the map.
				mapIdent.loadTriggersAndUnitsFromMapFile(getActivity(),mapIdent.fileName);
                // Cleared again so that only initLaunchButtonClickMapedit, on the normal path, can
                // switch modify mode back on.
                resetMapeditFlags(); //we reset any modification flags
                Log.v("AOS-GameSetupFragment", "decide save type: isnetown:" + isListTypeNetworkOwn()+" isnet:"+ isListTypeNetworkJoin()+" launch saved:"+isListTypeLaunchLocalSaved());
                if(isListTypeNetworkOwn() || isListTypeNetworkJoin() || isListTypeLaunchLocalSaved()){
                    if(isListTypeNetworkOwn()) {
                        initLaunchButtonClickNetworkOwn();
                    } else if (isListTypeLaunchLocalSaved()){
                        initLaunchButtonClickLocalSaved();
                    } else {
                        checksOnInitLaunchButtonClickNetworkJoin();
                    }
                }
                else {
                    initLaunchButtonClickNormalGame();
                }
            }
        };
    }

    /**
     * The checks run in order and only the first failure is reported. The race, colour and XP
     * checks read the player row at the next joinable index, which holds what the joiner picked on
     * screen. If every check passes, launch is disabled and the server precheck runs. Only an OK
     * result continues to the confirmation in performJoinNetworkGame.
     */
    public void checksOnInitLaunchButtonClickNetworkJoin(){
        Log.v("AOS-GameSetupFragment", "decided: network join");
        Integer errorCode=null;
        String extra="";
        final String loggedPlayerID=AccountDataHandler.getLoggedPlayerGlobalID();
        if(ZTSPacket.isStrEmpty(loggedPlayerID)) {
            errorCode = R.string.dialog_game_setup_launch_not_logged_in;
        } else if(gameToShow.getPlayerByID(loggedPlayerID)!=null){
            errorCode = R.string.dialog_game_setup_launch_already_joined;
        } else if(gameToShow.getPlayerNextJoinableMultiplayer()==null){
            errorCode = R.string.dialog_game_setup_launch_no_place_to_join;
        } else if(getGonnaBeRaceForPlayer(gameToShow.getPlayerNextJoinableMultiplayerIndex()) == -100){ //race still to be selected
            errorCode = R.string.dialog_game_setup_launch_join_no_race_selected;
        } else if(!isUniquePlayerColor(gameToShow.getPlayerNextJoinableMultiplayerIndex(),gameToShow.players)){
            errorCode = R.string.dialog_game_setup_launch_join_no_uniquecolor;
        } else if(gameToShow.isPrivateGame() && !ZTSPacket.cmpString(gameToShow.password,edPassword.getText().toString()) && !LocalSaveManager.GameListData.isOpened(gameToShowWaitMinutesInfo)){
            errorCode = R.string.dialog_game_setup_launch_invalid_password;
        } else if(gameToShow.isBetGame() && adh.getAccountData().gemCount<gameToShow.bet){
            errorCode = R.string.dialog_game_setup_launch_not_enough_gems_to_pay_bet;
        } else if(!isMultiplayerAllRaceActive()){
            errorCode = R.string.dialog_game_setup_launch_multi_uc_race;
        } else if(!isXPRaceMatch(gameToShow.getPlayerNextJoinableMultiplayerIndex(),adh.getAccountData().getXp().getLevel())){
            // extra carries the level the race needs, appended to the message text.
            extra = "" + getRaceLevelLimit(gameToShow.getPlayerNextJoinableMultiplayerIndex());
            errorCode = R.string.dialog_game_setup_launch_multi_uc_race_not_for_noob;
        } else if (gameToShow.isBetGame() && adh.getAccountData().getXp().getLevel()< Defines.MIN_LEVEL_TO_PLAY_BET){
            errorCode = R.string.dialog_game_setup_launch_bet_game_needs_xp_limit10;
        }

        // Closing the warning re-enables interaction so the user can correct the setting.
        if(errorCode!=null){
            final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
            a.txtTitle.setText(R.string.ZTS_Warning);
            a.txtMsg.setText(Lang.getString(errorCode) + extra);
            a.btCancel.setVisibility(View.GONE);
            a.btOK.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) {
                    setUserInteractionEnabled(true);
                    a.cancel();
                }});
            cancellingDialog(a);
            a.show();
        } else {
            // Disabled so a second join cannot start while the precheck runs; this method does not
            // re-enable it.
            Button btLaunch = (Button) rootView.findViewById(R.id.btLaunch);
            if(btLaunch!=null) btLaunch.setEnabled(false);
            final boolean hasSpecOption = gameToShow.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS);
            final GameUploadManager.EMode mode = GameUploadManager.EMode.JOIN;
            // Private joining is disallowed for only-friends games unless the game is opened.
            final boolean isPrivateDiallowed=hasSpecOption && !LocalSaveManager.GameListData.isOpened(gameToShowWaitMinutesInfo);
            final String loggedPlayerIDFinal = loggedPlayerID;
            GameUploadManager.netGameUploadPrecheck(getActivity(), gameToShow.globalGameID, mode, gameToShowVersion, isPrivateDiallowed, true, new GameUploadManager.OnPrecheckArrivedListener() {

                @Override
                public void onPrecheckArrived(GameUploadManager.EResult result) {
                    if(result== GameUploadManager.EResult.OK) {
                        performJoinNetworkGame(loggedPlayerIDFinal);
                    }
                }});
        }

    }

    /**
     * Counts players in the stored game, other than the given index, who already use the colour
     * chosen in that row. Any match makes the choice non-unique. Example: row 2 picks the same
     * colour as players[0], so the result is false.
     */
    private boolean isUniquePlayerColor(int playerIndex, Player[] players){
        Defines.EColors myColor=Defines.EColors.valueOf(playerList.get(playerIndex).btColor.getCurrentStateKey());
        int sameColorCount=0;
        for (int i =0; i< players.length; i++){
            if(i!=playerIndex && players[i].getColor()==myColor) sameColorCount++;
        }
        return sameColorCount==0;
    }

    /**
     * Passes the saved game ID to launchLocalSavedGame. The activity closes only if an ID was
     * present.
     */
    public void initLaunchButtonClickLocalSaved(){
        Log.v("AOS-GameSetupFragment", "decided: launch local");
        if(launchLocalSavedGame(getActivity(), gameIDToLoad, false)){
            finishActivity();
        }
    }

    /**
     * Downloading an own network game means saving it locally with the sync-status and wait-minute
     * options. A notification is shown if it is now the logged player's turn.
     */
    public void initLaunchButtonClickNetworkOwn(){
        Log.v("AOS-GameSetupFragment", "decided: network own");
        LocalSaveManager.saveGameSyncedWithOptions(getActivity(), gameToShow, gameToShow.globalGameID, false, 0, LocalSaveManager.ESaveGameOptions.SAVE, LocalSaveManager.ESaveGameOptions.SYNC_STATUS, LocalSaveManager.ESaveGameOptions.MULTI_WAIT_MINUTES);
        if(gameToShow.isLoggedPlayerTurn()) {
            ServiceNetRefreshGames.showNotification(getActivity(), null);
        }
        finishActivity();
    }

    /**
     * Builds the static GameForm.createThisGame from the controls, applying map-edit decisions
     * first, and validates it. It then does one of three things: asks to restart an existing
     * campaign save, runs the multiplayer create precheck followed by a confirmation, or starts
     * GameForm directly for a local game.
     */
    public void initLaunchButtonClickNormalGame(){
        Log.v("AOS-GameSetupFragment", "decided: normal");
        GameForm.createThisGame=new GameForm.MapCreateParam();
        // Sets GameForm's static modify flags and createThisGameModifyMapIdent before the
        // parameters are filled.
        initLaunchButtonClickMapedit();
        final PlayerInfo playerInfo=fillMapCreateParam(GameForm.createThisGame, false);
        if(checksOK(GameForm.createThisGame, mapIdent, playerInfo)){
            final boolean isMuliplayerGame=GameForm.createThisGame.isMuliplayerGame;

            // Only campaigns can have a running save; its existence turns launch into a restart.
            String alreadyRunningGameIDToContinue = getAlreadyRunningGameIDToContinue();
            if(alreadyRunningGameIDToContinue!=null) {

                final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
                a.txtTitle.setText(R.string.ZTS_Confirmation);
                a.txtMsg.setText(R.string.dialog_game_setup_restart_confirmation);
                a.btOK.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        //restart the map
                        int cnt=LocalSaveManager.getLs(getActivity()).delGamesOfThisMapName(mapName);
                        Log.e("MAPLOAD", "restarting: " + mapName + ", Nr of deleted maps on restart:" + cnt);
                        // Deleting all saves of this map name and dropping the modified map means
                        // the restart begins from the plain map definition.
                        GameForm.createThisGameModifyMapIdent = null;
                        launchGameForm();
                    }
                });
                cancellingDialog(a);
                a.show();
            } else {
                if (isMuliplayerGame) {
                    final boolean hasSpecOption = GameForm.createThisGame.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS);
                    final GameUploadManager.EMode mode = GameUploadManager.EMode.CREATE;
                    // When creating, the only-friends option alone decides whether private play is
                    // disallowed.
                    final boolean isPrivateDiallowed = hasSpecOption;
                    GameUploadManager.netGameUploadPrecheck(getActivity(), null, mode, 0, isPrivateDiallowed, true, new GameUploadManager.OnPrecheckArrivedListener() {
                        @Override
                        public void onPrecheckArrived(GameUploadManager.EResult result) {
                            if (result == GameUploadManager.EResult.OK) {
                                int askSureCreateDialogCode = R.string.dialog_game_setup_ask_sure_create;
                                if(GameForm.createThisGame.isBetGame()) askSureCreateDialogCode = R.string.dialog_game_setup_ask_sure_create_with_bet;
                                // The precheck answers asynchronously, so the dialog is built only
                                // if the activity is still alive.
                                FragmentActivity a = getActivity();
                                if(Tools.isActivityAlive(a)) {
                                    final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(a);
                                    ad.txtTitle.setText(R.string.ZTS_Warning);
                                    ad.txtMsg.setText(askSureCreateDialogCode);
                                    ad.btOK.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View view) {
                                            launchGameForm();
                                            ad.cancel();
                                        }
                                    });
                                    cancellingDialog(ad);
                                    ad.show();
                                }
                            }
                        }
                    });
                } else {
                    launchGameForm();
                }
            }
        }
    }

    /**
     * Attaches a cancel listener that re-enables interaction. Dialogs closed through cancel() or
     * the back key unlock the launch button; dismiss() does not fire this listener.
     */
    public void cancellingDialog(VisualPack.ArtDialog a){
        a.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                setUserInteractionEnabled(true);
            }
        });
    }

    /**
     * Applies stored parameters to the toggles and rebuilds the player rows from them. With
     * isResetAllForMapeditor true, only-friends is forced to N, the bet field is left untouched
     * and genPlayers regenerates names. The player count is set before genPlayers because
     * genPlayers sizes the rows from that toggle.
     */
    public void loadMapCreateParam(GameForm.MapCreateParam mapCreateParam, boolean isResetAllForMapeditor){
		if(!isResetAllForMapeditor) btOnlyFriends.toStateByKey(mapCreateParam.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS)?"Y":"N");
        else btOnlyFriends.toStateByKey("N");
		edGameName.setText(mapCreateParam.gameName);
		if(!isResetAllForMapeditor && mapCreateParam.bet!=null)edBet.setText(String.valueOf(mapCreateParam.bet));
		btUnits.toStateByKey(mapCreateParam.mapStartingUnits.toString());
		btRevealed.toStateByKey(mapCreateParam.mapVisibility.toString());
        btPop.toStateByKey(String.valueOf(mapCreateParam.maxPop));
		btTowns.toStateByKey(String.valueOf(mapCreateParam.numberOfTCs));
		btTechs.toStateByKey(mapCreateParam.mapTechs.toString());
		if(btGameMode.getVisibility()==LinearLayout.VISIBLE) btGameMode.toStateByKey(mapCreateParam.gameMode);
        btTurnLimit.toStateByKey(String.valueOf(mapCreateParam.maxTurnLimit));
		btSpeed.toStateByKey(String.valueOf(mapCreateParam.maxWaitMinutesToTakeTurn));
        //hack start
        switch (mapCreateParam.mapUpgrades){
            // One stored upgrade level is split across two toggles, the reverse of
            // fillMapCreateParam. NO sets both toggles to NO. ONLY_UNITS sets upgrades only. FEW
            // and MANY set spells to that level and upgrades to ONLY_UNITS. Example: MANY gives
            // upgrades ONLY_UNITS and spells MANY.
            case NO:
                btUpgrades.toStateByKey(mapCreateParam.mapUpgrades.toString());
                btSpells.toStateByKey(mapCreateParam.mapUpgrades.toString());
                break;
            case ONLY_UNITS:
                btUpgrades.toStateByKey(mapCreateParam.mapUpgrades.toString());
                btSpells.toStateByKey(WorldMap.EMapUpgrades.NO.toString());
                break;
            case FEW:
                btSpells.toStateByKey(String.valueOf(mapCreateParam.mapUpgrades));
                btUpgrades.toStateByKey(WorldMap.EMapUpgrades.ONLY_UNITS.toString());
                break;
            case MANY:
                btSpells.toStateByKey(String.valueOf(mapCreateParam.mapUpgrades));
                btUpgrades.toStateByKey(WorldMap.EMapUpgrades.ONLY_UNITS.toString());
                break;
        }//hack end
        btPlayerFilter.toStateByKey(mapCreateParam.reliabilityFilter.toString());
        // The count toggle must match the stored array before genPlayers reads paramPlayers by
        // index.
        btPlayerCnt.toStateByKey(String.valueOf(mapCreateParam.players.length));
        Log.e("PLAYER","from template now");
		genPlayers(mapCreateParam.players,isResetAllForMapeditor);
	}
	/**
	 * Reads every control back into mapCreateParam, then builds a PlayerInfo, which also fills
	 * mapCreateParam.players from the rows. Template mode leaves out password and terrain and
	 * never marks a design draft. Difficulty is read only for campaigns, the only case where its
	 * toggle is initialised.
	 */
	public PlayerInfo fillMapCreateParam(GameForm.MapCreateParam mapCreateParam, boolean isParametersMadeForTemplate){
        if(isListTypeCampaign()){
            mapCreateParam.difficulty=Defines.EController.valueOf(btDifficulty.getCurrentStateKey());
        }

		mapCreateParam.mapName=mapName;
        // The only-friends option is added when the toggle is Y but never removed, so a reused
        // parameter object keeps an earlier option.
        if (ZTSPacket.cmpString(btOnlyFriends.getCurrentStateKey(),"Y")) mapCreateParam.addSpecOption(Game.EGameSpecOption.ONLY_FRIENDS);
		mapCreateParam.gameName=edGameName.getText().toString().trim();
		if(!isParametersMadeForTemplate) mapCreateParam.password=edPassword.getText().toString();
        // The bet stays null unless the field holds a parseable non-zero integer. Example: "" or
        // "abc" gives null, "0" gives null, "15" gives 15.
        mapCreateParam.bet=null;
		if(!ZTSPacket.isStrEmpty(edBet.getText().toString())){
            try{mapCreateParam.bet=Integer.valueOf(edBet.getText().toString());}catch(Exception e){}
		}
        if(mapCreateParam.bet!=null && mapCreateParam.bet==0){
            mapCreateParam.bet=null;
        }
		mapCreateParam.mapSizeRow = mapSizeRow;
		mapCreateParam.mapSizeColumn = mapSizeColumn;
		mapCreateParam.mapStartingUnits=WorldMap.EMapStartingUnits.valueOf(btUnits.getCurrentStateKey());
		mapCreateParam.mapVisibility=WorldMap.EMapVisibility.valueOf(btRevealed.getCurrentStateKey());
		mapCreateParam.maxPop= Integer.valueOf(btPop.getCurrentStateKey());
		mapCreateParam.numberOfTCs=WorldMap.EMapTCs.valueOf(btTowns.getCurrentStateKey());
		mapCreateParam.mapTechs=btTechs.getCurrentStateKey();
        // A hidden mode toggle means no game mode, stored as an empty string.
        if(btGameMode.getVisibility()==LinearLayout.VISIBLE) mapCreateParam.gameMode=btGameMode.getCurrentStateKey();
        else mapCreateParam.gameMode="";
        mapCreateParam.maxTurnLimit= Integer.valueOf(btTurnLimit.getCurrentStateKey());
		mapCreateParam.maxWaitMinutesToTakeTurn= Integer.valueOf(btSpeed.getCurrentStateKey());
        // Example: upgrades ONLY_UNITS with spells FEW gives FEW. Spells NO keeps whatever the
        // upgrades toggle holds, ONLY_UNITS or NO.
        mapCreateParam.mapUpgrades=WorldMap.EMapUpgrades.valueOf(btUpgrades.getCurrentStateKey());
        if(WorldMap.EMapUpgrades.valueOf(btSpells.getCurrentStateKey())!= WorldMap.EMapUpgrades.NO){//spell button differs from upgrade button - so the most advanced setting wins
            mapCreateParam.mapUpgrades=WorldMap.EMapUpgrades.valueOf(btSpells.getCurrentStateKey());
        }
		if(!isParametersMadeForTemplate) mapCreateParam.tileTerrain=tileTerrain;
		// Sized here; PlayerInfo.make fills one entry per row.
		mapCreateParam.players=new GameForm.MapCreateParamPlayer[playerList.size()];
        mapCreateParam.reliabilityFilter= Integer.valueOf(btPlayerFilter.getCurrentStateKey());
        if(!isParametersMadeForTemplate && isListTypeOwnMapsFromMapeditor()){
            mapCreateParam.isMapDesignDraftBeingLaunched=true;
        }
		boolean isMultiplayerGame = isMultiplayerSelected();
		// Creating in network mode is always multiplayer. Otherwise the game is multiplayer only
		// when some row has the MULTIPLAYER type.
		mapCreateParam.isMuliplayerGame = isListTypeCreatingMultiplayer() ? true:isMultiplayerGame;
		return new PlayerInfo().make(mapCreateParam);
	}

	/**
	 * Decides which modified map definition GameForm receives. When no ID was passed, it looks up
	 * the saved game for this map key. That game's modified map is dropped when a reset is
	 * requested or map editing is off. In modify mode a surviving modified map is kept; otherwise
	 * mapIdent is used and maps are reinitialised. Outside modify mode it passes the saved game's
	 * modified map, or null when there is no save.
	 */
	public void initLaunchButtonClickMapedit() {
        String gameIDToLoad=this.gameIDToLoad;
            if(gameIDToLoad==null){
                Log.e("MAPEDIT"," gameIDToLoad not existed - so we load one for us");
                gameIDToLoad= LocalSaveManager.getLs(getActivity()).getGlobalIDForMapName(mapIdent.mapKey,false);
             }
        Log.e("MAPEDIT"," gameIDToLoad exists?:"+(gameIDToLoad!=null));

        Game gameLoaded=null;
        if(gameIDToLoad!=null){
            gameLoaded = LocalSaveManager.getLs(getActivity()).loadGameFromPhone(gameIDToLoad, null);
        }
        Log.e("MAPEDIT"," gameLoaded exists?:"+(gameLoaded!=null));
        if((needResetMapident() || !isMapEditingEnabled) && gameLoaded!=null){ //we need to reset if cbReset was checked or if map editing is not enabled
            Log.e("MAPEDIT"," modifMapident reseted 1");
            gameLoaded.modifiedMapIdent=null;
        }
        GameForm.isModifyMode = cbModify.isChecked();
        GameForm.isModifyModeByCheckboxForModifyMap = cbModify.isChecked();
        GameForm.isModifyUnitsMode=GameForm.isModifyMode;
        if(GameForm.isModifyMode){
            if(!needResetMapident() && gameLoaded!=null && gameLoaded.modifiedMapIdent!=null) {
                Log.e("MAPEDIT"," kept");
                GameForm.createThisGameModifyMapIdent = gameLoaded.modifiedMapIdent;
            } else {
                Log.e("MAPEDIT"," reseted");
                GameForm.createThisGameModifyMapIdent = mapIdent;
                Game.callReinitializer(getActivity(), Game.EReinitializeType.MAPS,true);
            }
        } else {
            if(gameLoaded!=null){
                GameForm.createThisGameModifyMapIdent=gameLoaded.modifiedMapIdent;
            } else {
                GameForm.createThisGameModifyMapIdent=null;
            }
        }
	}

    /**
     * True when the reset checkbox is ticked or the caller forced a reset through paramPass. The
     * checkbox is read even while hidden.
     */
    public boolean needResetMapident(){
        return cbResetGameDefinition.isChecked() || (paramPass!=null && paramPass.forceMapidentReset);
    }

    /**
     * CLEAR_TOP removes activities above an existing GameForm instance. The loading toast is shown
     * before the start, and this screen then closes.
     */
    public void launchGameForm() {
		Intent gameIntent = new Intent(getActivity(),GameForm.class);
		gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		GameSetupFragment.befLaunch(getActivity());//shows a loading toast
		startActivity(gameIntent);
		finishActivity();
	}

    /**
     * Only campaign maps show the modify and reset checkboxes and enable map editing, and only for
     * testers or accounts that may modify maps.
     */
    private void initMapDesignerOptions() {
        cbModify = (CheckBox) rootView.findViewById(R.id.cbModify);
        cbResetGameDefinition = (CheckBox) rootView.findViewById(R.id.cbResetGameDefinition);
        if(isListTypeCampaign() && (AccountFragment.isUserTester() || AccountFragment.isUserAbleToModifMaps())){
            cbModify.setVisibility(View.VISIBLE);
            cbResetGameDefinition.setVisibility(View.VISIBLE);
            isMapEditingEnabled=true;
        }
    }
    private void initDialogSkip() {
        // For saved local games whose turn has timed out, this tells every player except the
        // current one that the turn can be skipped.
        if(isListTypeReadonlyListBased() && gameToShowSmallData.isTimeoutedToBeSkippable() && !ZTSPacket.cmpString(gameToShowSmallData.currentPlayerGlobalID, AccountFragment.getLoggedPlayerGlobalID(getActivity()))) { //if timeouted but you are the currentplayer, you do not get information that you can skip
            final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
            a.txtTitle.setText(R.string.ZTS_Information);
            a.txtMsg.setText(R.string.dialog_game_setup_you_can_skip_turn);
            a.btCancel.setVisibility(View.GONE);
            a.btOK.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    a.dismiss();
                }
            });
            a.show();
        }
    }

    /**
     * A campaign map counts as locked only when it is not a market or custom listing and the
     * account marks it locked. The unlock button appears when the map is locked and an unlock shop
     * item is owned. Pressing it clears the lock, consumes the item, shows pending achievement
     * messages and refreshes launch with a recomputed lock state.
     */
    private boolean initButtonUnlockMap() {
        final boolean isLockedMap= isListTypeCampaign() && !isMarketMapIntroBeforeDownload() && !isListTypeMarketMapOrCustom() && adh.getAccountData().getIsLockedMap(mapIdent.mapKey, getActivity());
        boolean isCanBeUnlocked=adh.hasShopItem(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_UNLOCK));
        final Button btUnlock=(Button)rootView.findViewById(R.id.btUnlock);
        if(!isCanBeUnlocked || !isLockedMap) {
            btUnlock.setVisibility(View.GONE);
        } else btUnlock.setVisibility(View.VISIBLE);

        btUnlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adh.getAccountData().getMapDataForWriting(mapIdent.mapKey).isLocked = false;
                adh.consumeShopItemOutGame(ShopItems.getSpecShopItem(ShopItems.ShopItem.ESpec.SHOP_UNLOCK).id);
                NotifMessageHandler.showNextAndAllMessageOfType(getActivity(), adh, false, NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED);
                btUnlock.setVisibility(View.GONE);
                refreshLaunchButton(null);
            }
        });
        return isLockedMap;
    }

    /**
     * Comments appear only for market maps, before or after download. Refresh reloads them, and
     * the add button opens the market chat for this upload.
     */
    private void initComments(){
        if(isMarketMapIntroBeforeDownload() || isMarketMapDownloaded()){
            rootView.findViewById(R.id.llComments).setVisibility(View.VISIBLE);
            final TextView txComments = (TextView) rootView.findViewById(R.id.txComments);
            txComments.setMovementMethod(new ScrollingMovementMethod());
            ImageButton btRefreshView = (ImageButton) rootView.findViewById(R.id.btRefreshView);
            ImageButton btAddChat = (ImageButton) rootView.findViewById(R.id.btAddChat);
            Marketplace.loadCommentsToTextView(getActivity(),mapIdent.mapKey,txComments,null);
            txComments.setOnClickListener(new View.OnClickListener() {
                // Per-listener state that starts collapsed. Example: the first tap expands to 50
                // lines, the second collapses back to 6.
                int maxLines=6;
                @Override
                public void onClick(View view) {
                    if(maxLines<50){
                        maxLines=50; //expanded
                    } else maxLines=6; //collapsed
                    txComments.setMaxLines(maxLines);
                }
            });
            btRefreshView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Marketplace.loadCommentsToTextView(getActivity(),mapIdent.mapKey,txComments,null);
                }
            });
            btAddChat.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Marketplace.marketChatClick(getActivity(),getMarketMapMupID(), mapIdent.mapKey, txComments);
                }
            });

        }

    }

    /**
     * Animates the visibility change of the advanced option rows and swaps the more and less
     * labels. The bet and password rows join the group only when creating a game.
     */
    private void showMoreOptions(boolean isMore){
        TransitionManager.beginDelayedTransition(rootView);
        int visibility;

        if(isMore){
            rootView.findViewById(R.id.txMoreOptions).setVisibility(View.GONE);
            rootView.findViewById(R.id.txMoreOptionsLess).setVisibility(View.VISIBLE);
            visibility=View.VISIBLE;
        } else {
            rootView.findViewById(R.id.txMoreOptions).setVisibility(View.VISIBLE);
            rootView.findViewById(R.id.txMoreOptionsLess).setVisibility(View.GONE);
            visibility=View.GONE;
        }

        showMoreOptionsItem(rootView.findViewById(R.id.llPop),visibility);
        showMoreOptionsItem(rootView.findViewById(R.id.llTurnLimit),visibility);
        showMoreOptionsItem(rootView.findViewById(R.id.llSpells),visibility);
        showMoreOptionsItem(rootView.findViewById(R.id.llUpgrades),visibility);
        showMoreOptionsItem(rootView.findViewById(R.id.llPlayerFilter),visibility);
        showMoreOptionsItem(rootView.findViewById(R.id.llOnlyFriends),visibility);
        showMoreOptionsItem(rootView.findViewById(R.id.llSpeed),visibility);
        if(isListTypeCreatingRandomOrMultiplayer()){
            showMoreOptionsItem(rootView.findViewById(R.id.llBet),visibility);
            showMoreOptionsItem(rootView.findViewById(R.id.llPassw),visibility);
        }
    }
    private void showMoreOptionsItem(View view, int visibility){
        view.setVisibility(visibility);
        view.setBackgroundColor( 0x10000000);
    }
    /**
     * Non-campaign setups start collapsed, with a tap-to-expand label. Campaigns, except market
     * maps shown before download, hide every free option. Read-only views and pre-download market
     * maps keep their options visible but disabled. Campaigns also hide the name, filter, friends,
     * speed and turn-limit controls.
     */
    private void initButtonShowHide(){
        if(!isListTypeCampaign()) {
            showMoreOptions(false);
            TextView txMoreOtions = (TextView) rootView.findViewById(R.id.txMoreOptions);
            txMoreOtions.setVisibility(View.VISIBLE);
            txMoreOtions.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreOptions(true);
                }
            });
            TextView txMoreOtionsLess = (TextView) rootView.findViewById(R.id.txMoreOptionsLess);
            txMoreOtionsLess.setVisibility(View.GONE);
            txMoreOtionsLess.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    showMoreOptions(false);
                }
            });
        }
        if (isListTypeCampaign() && !isMarketMapIntroBeforeDownload()) {
            rootView.findViewById(R.id.llPlayerCounter).setVisibility(View.GONE);
            rootView.findViewById(R.id.llTowns).setVisibility(View.GONE);
            rootView.findViewById(R.id.llUnits).setVisibility(View.GONE);
            rootView.findViewById(R.id.llVisibility).setVisibility(View.GONE);

            rootView.findViewById(R.id.llGameMode).setVisibility(View.GONE);
            btGameMode.setVisibility(View.GONE);
            rootView.findViewById(R.id.llPop).setVisibility(View.GONE);
            rootView.findViewById(R.id.llTurnLimit).setVisibility(View.GONE);
            rootView.findViewById(R.id.llSpells).setVisibility(View.GONE);
            rootView.findViewById(R.id.llTechs).setVisibility(View.GONE);
            rootView.findViewById(R.id.llUpgrades).setVisibility(View.GONE);
            rootView.findViewById(R.id.llPlayerFilter).setVisibility(View.GONE);
            rootView.findViewById(R.id.llOnlyFriends).setVisibility(View.GONE);
            rootView.findViewById(R.id.llSpeed).setVisibility(View.GONE);
        }
        if(isListTypeReadonly()|| isMarketMapIntroBeforeDownload()){
            edGameName.setEnabled(false);
            btPlayerFilter.setEnabled(false);
            btOnlyFriends.setEnabled(false);
            btSpeed.setEnabled(false);
            btTurnLimit.setEnabled(false);
            btRevealed.setEnabled(false);
            btPop.setEnabled(false);
            btUnits.setEnabled(false);
            btPlayerCnt.setEnabled(false);
            btTowns.setEnabled(false);
            btTechs.setEnabled(false);
            btUpgrades.setEnabled(false);
            btGameMode.setEnabled(false);
            btSpells.setEnabled(false);
        }
        if(isListTypeCampaign()){
            btGameMode.setVisibility(View.GONE);
            edGameName.setVisibility(View.GONE);
            btPlayerFilter.setVisibility(View.GONE);
            btOnlyFriends.setVisibility(View.GONE);
            btSpeed.setVisibility(View.GONE);
            btTurnLimit.setVisibility(View.GONE);
        }
    }

    /**
     * Builds count states 1..MAX_PLAYERS, each keyed by the number itself, and picks the initial
     * count. Campaigns and scenarios use their starter players, read-only views the stored
     * players, and other setups the map rules, defaulting to 2. An error text is returned only
     * when a full stored game has more than 6 non-neutral players.
     */
    private String initButtonPlayers() {
        llPlayers=(LinearLayout)rootView.findViewById(R.id.llPlayers);
        ZTSMultiToggleButton.StateItem[] items=new ZTSMultiToggleButton.StateItem[Defines.MAX_PLAYERS];
        for (int i=0; i< Defines.MAX_PLAYERS; i++){
            String playerCnt=String.valueOf(i+1);
            items[i]=new ZTSMultiToggleButton.StateItem(playerCnt, null, playerCnt);
        }
        btPlayerCnt=(ZTSMultiToggleButton)rootView.findViewById(R.id.btPlayerCnt);
        if(isListTypeCampaign() || isCreatingMultipScenario()){
            Log.v("MAPIDENT", "mapident null?:"+(mapIdent==null));
            Log.v("MAPIDENT", "mapident.starterPlayer null?:"+(mapIdent.starterPlayer==null));
            // The index is the count minus one because item i has key i+1. Example: 3 starter
            // players select index 2, key "3".
            btPlayerCnt.initButton(items, mapIdent.starterPlayer.length-1);
            btPlayerCnt.setEnabled(false);
        } else if (isListTypeReadonly()){
            if(isListTypeReadonlyListBased()) {
                btPlayerCnt.initButton(items, gameToShowSmallData.onCreatePlayers.length - 1);
            } else {
                if (gameToShow.getNonNeutralPlayerCount() > 6)
                    return "Invalid player count: " + gameToShow.getNonNeutralPlayerCount();
                btPlayerCnt.initButton(items, gameToShow.getNonNeutralPlayerCount() - 1);
            }
        } else if(mapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_MAX_4P)) {
            ZTSMultiToggleButton.StateItem[] items4=new ZTSMultiToggleButton.StateItem[4];
            for (int i=0; i< 4; i++){
                String playerCnt=String.valueOf(i+1);
                items4[i]=new ZTSMultiToggleButton.StateItem(playerCnt, null, playerCnt);
            }
            btPlayerCnt.initButton(items4, 1);
        } else if(mapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_2P)) {
            ZTSMultiToggleButton.StateItem[] items2=new ZTSMultiToggleButton.StateItem[1];
            for (int i=0; i< 1; i++){
                String playerCnt=String.valueOf(i+2);
                items2[i]=new ZTSMultiToggleButton.StateItem(playerCnt, null, playerCnt);
            }
            btPlayerCnt.initButton(items2, 0);
            btPlayerCnt.setEnabled(false);
        } else if(mapIdent.hasSpec(MapIdent.EMapSpecs.MAP_RULE_4P)) {
            ZTSMultiToggleButton.StateItem[] items4=new ZTSMultiToggleButton.StateItem[1];
            for (int i=0; i< 1; i++){
                String playerCnt=String.valueOf(i+4);
                items4[i]=new ZTSMultiToggleButton.StateItem(playerCnt, null, playerCnt);
            }
            btPlayerCnt.initButton(items4, 0);
            btPlayerCnt.setEnabled(false);
        } else {
            btPlayerCnt.initButton(items, 1);
        }
        // Changing the count rebuilds the rows. genPlayers returns early if the count did not
        // actually change.
        btPlayerCnt.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
                genPlayers(null,false);
            }});
        return null;
    }

    /**
     * The first state is the no-filter entry; the rest come from the filter types, each with its
     * icon and numeric ID as key. Read-only views preselect the stored filter, others start at no
     * filter.
     */
    private void initButtonFilter() {
        ArrayList<ZTSMultiToggleButton.StateItem> itemsList=new ArrayList<ZTSMultiToggleButton.StateItem>();
        itemsList.add(new ZTSMultiToggleButton.StateItem("-",null,String.valueOf(Defines.PlayerFilterType.NO_FILTER)));
        AssetManager aMgr = getActivity().getAssets();
        for (int i = 0; i < Defines.playerFilterTypes.size(); i++) {
            int id = Defines.playerFilterTypes.keyAt(i);
            Defines.PlayerFilterType pft = Defines.playerFilterTypes.get(id);
            addMultiToggleOption(aMgr, itemsList, pft.assetImageName, pft.id);
        }
        ZTSMultiToggleButton.StateItem[] items=itemsList.toArray(new ZTSMultiToggleButton.StateItem[itemsList.size()]);

        final Integer playerFilter;
        if(isListTypeReadonly()){
            if(isListTypeReadonlyListBased()) {
                playerFilter = gameToShowSmallData.reliabilityFilter;
            } else {
                playerFilter = gameToShow.reliabilityFilter;
            }
        } else {
            playerFilter=null;
        }
        if(playerFilter!=null) btPlayerFilter.initButton(items, String.valueOf(playerFilter));
        else btPlayerFilter.initButton(items, 0);

        btPlayerFilter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ZTSMultiToggleButton btfilter = (ZTSMultiToggleButton) view;
                int index=btfilter.getStateIndexByKey(btfilter.getCurrentStateKey());
                // Index 1 is the first real filter after the no-filter entry, and selecting it
                // shows a hint toast.
                if(index==1) {
                    Toast.makeText(getActivity(),Lang.getString(R.string.dialog_game_setup_player_filter_toast),Toast.LENGTH_SHORT).show();
                }
            }
        });
    }
    private void initButtonOnlyFriends() {
        final ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_only_friends_no), null, "N"),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_only_friends_yes), null, "Y")
        };
        btOnlyFriends = (ZTSMultiToggleButton)rootView.findViewById(R.id.btOnlyFriends);
        // Nested ternary: only non-campaign read-only views take the stored only-friends option,
        // from the summary or the full game. Everything else starts at N.
        final String onlyFriends = !isListTypeCampaign() && isListTypeReadonly() ? (isListTypeReadonlyListBased() ? gameToShowSmallData.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS) :
                gameToShow.hasSpecOption(Game.EGameSpecOption.ONLY_FRIENDS)) ? "Y" :"N" : "N";
        btOnlyFriends.initButton(items, onlyFriends);
    }

    /**
     * Labels are hours, keys are minutes per turn. Example: label 24 has key 1440, the default for
     * new games. Read-only views preselect their stored minutes.
     */
    private void initButtonSpeed() {
        final ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem("1/2", null, "30"),
                new ZTSMultiToggleButton.StateItem("1", null, "60"),
                new ZTSMultiToggleButton.StateItem("2", null, "120"),
                new ZTSMultiToggleButton.StateItem("6", null, "360"),
                new ZTSMultiToggleButton.StateItem("12", null, "720"),
                new ZTSMultiToggleButton.StateItem("24", null, "1440"),
                new ZTSMultiToggleButton.StateItem("36", null, "2160"),
                new ZTSMultiToggleButton.StateItem("48", null, "2880"),
                new ZTSMultiToggleButton.StateItem("72", null, "4320")
        };
        btSpeed = (ZTSMultiToggleButton)rootView.findViewById(R.id.btSpeed);
        final Integer wait = isListTypeReadonly() ? (isListTypeReadonlyListBased() ? Integer.valueOf(gameToShowSmallData.maxWaitMinutesToTakeTurn):
                Integer.valueOf(gameToShow.maxWaitMinutesToTakeTurn))
                : Integer.valueOf(1440);
        btSpeed.initButton(items, String.valueOf(wait));
    }

    /**
     * Key 0 means no turn limit and is the default for new games. Read-only views select their
     * stored limit.
     */
    private void initButtonTurnLimit() {
        final ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_turn_limit_unlimited), null, "0"),
                new ZTSMultiToggleButton.StateItem("30", null, "30"),
                new ZTSMultiToggleButton.StateItem("50", null, "50"),
                new ZTSMultiToggleButton.StateItem("100", null, "100"),
                new ZTSMultiToggleButton.StateItem("150", null, "150"),
        };
        btTurnLimit = (ZTSMultiToggleButton)rootView.findViewById(R.id.btTurnLimit);
        final Integer turnLimit = isListTypeReadonly() ? (isListTypeReadonlyListBased() ? Integer.valueOf(gameToShowSmallData.maxTurnLimit):
                Integer.valueOf(gameToShow.maxTurnLimit))
                : 0;
        btTurnLimit.initButton(items, String.valueOf(turnLimit));
    }

    /**
     * Uses the game's tech options when there are any, and index i tracks the default positions. i
     * counts every option in the list, null ones included. Campaigns select the map's techs by
     * key, read-only views the stored techs, and others the default position.
     */
    private void initButtonTechs(){
        final ArrayList<ZTSMultiToggleButton.StateItem>items= new ArrayList<ZTSMultiToggleButton.StateItem>();
        int pos=1; //when no explicit default option matches, the 2nd element is the default
        if(Game.hasGameTechLevelOptions()) {
            int i=0;
            for(Game.GameTechLevelOption o:Game.gameTechLevelOptions){
                if (o != null) {
                    items.add(new ZTSMultiToggleButton.StateItem(Lang.getString(o.optionLabel), null, o.optionCode));
                    if(o.hasSpec(Game.ETechLevelSpec.IS_DEFAULT_CAMP) && isListTypeCampaign()) pos=i;
                    if(o.hasSpec(Game.ETechLevelSpec.IS_DEFAULT_RANDOM) && !isListTypeCampaign()) pos=i;
                }
                i++;
            }
        } else {
            items.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_techs_all), null, Game.TECHS_ALL));
            items.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_techs_no), null, Game.TECHS_NONE));
        }
        btTechs = (ZTSMultiToggleButton)rootView.findViewById(R.id.btTechs);
        if(isListTypeCampaign()){
            btTechs.initButton(items, mapIdent.mapTechs);
        } else if (isListTypeReadonly()) {
            if(isListTypeReadonlyListBased()) {
                btTechs.initButton(items, gameToShowSmallData.mapTechs);
            } else {
                btTechs.initButton(items, gameToShow.onCreateMapTechs);
            }
        } else {
            btTechs.initButton(items, pos);
        }
    }
    /**
     * Keys are the enum names. New games start at FEW; read-only views use their stored value.
     */
    private void initButtonTowns() {
        final ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_towns_few), null, WorldMap.EMapTCs.FEW.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_towns_normal), null, WorldMap.EMapTCs.NORMAL.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_towns_many), null, WorldMap.EMapTCs.MANY.name()),
        };
        btTowns = (ZTSMultiToggleButton)rootView.findViewById(R.id.btTowns);
        if (isListTypeReadonly()) {
            if(isListTypeReadonlyListBased()) {
                btTowns.initButton(items, gameToShowSmallData.numberOfTCs.name());
            } else {
                btTowns.initButton(items, gameToShow.onCreateNumberOfTCs.name());
            }
        } else {
            btTowns.initButton(items, 0);
        }
    }

    /**
     * Each game-mode state is keyed by its template map file and listed only if that map loads and
     * has triggers. The empty key is the default mode. Tapping the enabled toggle shows the
     * selected template's intro text, but nothing for the default.
     */
    private void initButtonGameModes(final Activity activity) {
        if(Defines.gameModeTriggerTemplateMaps.size()==0){
            rootView.findViewById(R.id.llGameMode).setVisibility(View.GONE);
            btGameMode.setVisibility(View.GONE);
            return;
        }
        ArrayList<ZTSMultiToggleButton.StateItem>items= new ArrayList<ZTSMultiToggleButton.StateItem>();
        items.add(new ZTSMultiToggleButton.StateItem(Tools.tx("dialog_game_setup_game_mode_default"),null,""));
        final HashMap<String, MapIdent> mapmodemaps=new HashMap<String, MapIdent>();
        for (String gmm : Defines.gameModeTriggerTemplateMaps){
            MapIdentLazy mapIdentLazy=MapIdent.getMapIdentFromFileForCampaignMap(activity.getAssets(),gmm, "", false,false);
            if(mapIdentLazy==null) continue;
            MapIdent mapIdent1=mapIdentLazy.getMapIdent();
            if(mapIdent1.triggers==null) continue;
            mapmodemaps.put(gmm,mapIdent1);
            String name=mapIdentLazy.getMapIdent().niceName;
            items.add(new ZTSMultiToggleButton.StateItem(name, null, gmm));
        }

        ZTSMultiToggleButton.StateItem[] sitems = new ZTSMultiToggleButton.StateItem[items.size()];
        int i=0; for(ZTSMultiToggleButton.StateItem si:items){ sitems[i]=si; i++;}
        if (isListTypeReadonly()) {
            if(isListTypeReadonlyListBased()) {
                btGameMode.initButton(sitems, gameToShowSmallData.gameMode);
            } else {
                btGameMode.initButton(sitems, gameToShow.onCreateGameMode);
            }
        } else {
            btGameMode.initButton(sitems, "");
        }
        btGameMode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(btGameMode.isEnabled()){
                    final MapIdent mapIdent=mapmodemaps.get(btGameMode.getCurrentStateKey());
                    if(mapIdent!=null) {
                        final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(activity);
                        a.txtTitle.setText(R.string.ZTS_Information);
                        a.txtMsg.setText(mapIdent.getIntroTextToDisplayNonHtml());
                        a.btCancel.setVisibility(View.GONE);
                        a.btOK.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                a.cancel();
                            }});
                        cancellingDialog(a);
                        a.show();
                    }
                }
            }
        });
    }

    /**
     * The stored upgrade level is split into two toggles. Upgrades offers NO or ONLY_UNITS, so any
     * non-NO value maps to ONLY_UNITS. Spells offers NO, FEW or MANY, so ONLY_UNITS maps to NO.
     * Example: a stored FEW gives upgrades ONLY_UNITS and spells FEW. New games start with
     * upgrades ONLY_UNITS and spells NO.
     */
    private void initButtonUpgrades() {
        final ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_no), null, WorldMap.EMapUpgrades.NO.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_yes), null, WorldMap.EMapUpgrades.ONLY_UNITS.name())
        };
        btUpgrades = (ZTSMultiToggleButton)rootView.findViewById(R.id.btUpgrades);
        final WorldMap.EMapUpgrades mapUpgrade;
        if(isListTypeCampaign()){
            mapUpgrade = mapIdent.mapUpgrades;
        } else if (isListTypeReadonly()) {
            if(isListTypeReadonlyListBased()) {
                mapUpgrade = gameToShowSmallData.mapUpgrades;
            } else {
                mapUpgrade = gameToShow.onCreateMapUpgrades;
            }
        } else {
            mapUpgrade= WorldMap.EMapUpgrades.ONLY_UNITS;
        }
        WorldMap.EMapUpgrades mapUpgradeSanitized= mapUpgrade!= WorldMap.EMapUpgrades.NO ? WorldMap.EMapUpgrades.ONLY_UNITS : mapUpgrade;
        btUpgrades.initButton(items, mapUpgradeSanitized.name());

        final ZTSMultiToggleButton.StateItem[] items2= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_no), null, WorldMap.EMapUpgrades.NO.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_few), null, WorldMap.EMapUpgrades.FEW.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_many), null, WorldMap.EMapUpgrades.MANY.name())
        };
        btSpells = (ZTSMultiToggleButton)rootView.findViewById(R.id.btSpells);
        final WorldMap.EMapUpgrades mapSpells;
        if(isListTypeCampaign()){
            mapSpells = mapIdent.mapUpgrades;
        } else if (isListTypeReadonly()) {
            if(isListTypeReadonlyListBased()) {
                mapSpells = gameToShowSmallData.mapUpgrades;
            } else {
                mapSpells = gameToShow.onCreateMapUpgrades;
            }
        } else {
            mapSpells= WorldMap.EMapUpgrades.NO;
        }
        WorldMap.EMapUpgrades mapSpellSanitized= mapSpells== WorldMap.EMapUpgrades.ONLY_UNITS ? WorldMap.EMapUpgrades.NO : mapSpells;
        btSpells.initButton(items2, mapSpellSanitized.name());
    }

    /**
     * New games start at MINIMAL; read-only views select the stored enum name.
     */
    private void initButtonUnits() {
        final ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_starters_min), null, WorldMap.EMapStartingUnits.MINIMAL.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_starters_few), null, WorldMap.EMapStartingUnits.FEW.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_starters_many), null, WorldMap.EMapStartingUnits.MANY.name())
        };
        btUnits = (ZTSMultiToggleButton)rootView.findViewById(R.id.btUnits);
        if (isListTypeReadonly()) {
            if(isListTypeReadonlyListBased()) {
                btUnits.initButton(items, gameToShowSmallData.mapStartingUnits.name());
            } else {
                btUnits.initButton(items, gameToShow.onCreateMapStartingUnits.name());
            }
        } else {
            btUnits.initButton(items, 0);
        }
    }

    /**
     * Picks the index from the population value. A value of 0, or any value not in the list, falls
     * back to index 2, the default population. Example: a stored 800 selects index 3, a stored 0
     * selects index 2.
     */
    private void initButtonPop() {
        ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem("50", null, "50"),
                new ZTSMultiToggleButton.StateItem("100", null, "100"),
                new ZTSMultiToggleButton.StateItem(String.valueOf(Defines.DEFAULT_MAX_POP), null, String.valueOf(Defines.DEFAULT_MAX_POP)),
                new ZTSMultiToggleButton.StateItem("800", null, "800"),
        };
        btPop = (ZTSMultiToggleButton)rootView.findViewById(R.id.btPop);
        final int pop;
        if(isListTypeCampaign()){
            pop = mapIdent.maxPop;
        } else if (isListTypeReadonly()) {
            if(isListTypeReadonlyListBased()) {
                pop = gameToShowSmallData.maxPop;
            } else {
                pop = gameToShow.maxPop;
            }
        } else {
            pop = Defines.DEFAULT_MAX_POP;
        }
        if(pop==50) btPop.initButton(items, 0);
        else if (pop==100) btPop.initButton(items, 1);
        else if (pop==Defines.DEFAULT_MAX_POP || pop==0) btPop.initButton(items, 2);
        else if (pop==800) btPop.initButton(items, 3);
        else btPop.initButton(items, 2); //default
    }

    /**
     * The index follows the item order: FOG 0, REVEALED 1, TERRAIN 2. New games start at REVEALED.
     */
    private void initButtonRevealed(){
        ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_fog), null, WorldMap.EMapVisibility.FOG.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_reveal), null, WorldMap.EMapVisibility.REVEALED.name()),
                new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_terrain), null, WorldMap.EMapVisibility.TERRAIN.name())
        };
        btRevealed = (ZTSMultiToggleButton)rootView.findViewById(R.id.btRevealed);
        int revealed=1; //default
        if(isListTypeCampaign()) {
            WorldMap.EMapVisibility mapVisibility=mapIdent.mapVisiblity;
                final WorldMap.EMapVisibility mapVisibilityFinal = mapVisibility;
                switch (mapVisibilityFinal) {
                    case FOG:
                        revealed = 0;
                        break;
                    case REVEALED:
                        revealed = 1;
                        break;
                    case TERRAIN:
                        revealed = 2;
                        break;
                }
        } else if (isListTypeReadonly()){
            WorldMap.EMapVisibility mapVisibility=isListTypeReadonlyListBased() ? gameToShowSmallData.mapVisibility : gameToShow.mWorldMap.mapVisiblity;
            switch (mapVisibility){
                case FOG:
                    revealed=0;
                    break;
                case REVEALED:
                    revealed=1;
                    break;
                case TERRAIN:
                    revealed=2;
                    break;
            }
        } else {
            revealed=1;
        }
        btRevealed.initButton(items, revealed);
    }
	/**
	 * Shows the map's display name, or the raw map name when there is no definition, and its size
	 * as columns x rows.
	 */
	private void initMapInformations() {
        final String mapNameReal=mapName;
		String niceName=mapIdent!=null ? mapIdent.niceName:mapNameReal;
		TextView txtMap = (TextView) rootView.findViewById(R.id.txtMap1);
		txtMap.setText(niceName);
		txtMap = (TextView) rootView.findViewById(R.id.txtMap2);
		txtMap.setText(mapSizeColumn+"x"+mapSizeRow);

        initMapInformationsStars();
        initMapInformationsObjectives();

	}
    private void initMapInformationsObjectives(){
        ArrayList<TriggerManager.Trigger> objectiveTriggers = getObjectiveTriggers();
        ObjectivesManager.displayObjectives(getActivity(), rootView, objectiveTriggers);
    }

    /**
     * A campaign with a running save shows objectives from that save's triggers and players.
     * Otherwise they come from the map definition's triggers and starter players. Without either
     * source the list is empty.
     */
    private ArrayList<TriggerManager.Trigger> getObjectiveTriggers() {
        ArrayList<TriggerManager.Trigger> objectiveTriggers;
        String gameIDCampaign = getAlreadyRunningGameIDToContinue();
        if(gameIDCampaign!=null){
            Game gameCampaigntoShow = LocalSaveManager.getLs().loadGameFromPhone(gameIDCampaign, null);
            if(gameCampaigntoShow!=null){
                objectiveTriggers=TriggerManager.getObjectivesForLoggedPlayer(gameCampaigntoShow.getTriggers(), gameCampaigntoShow.players, null);
            } else objectiveTriggers= TriggerManager.getObjectives(null); //trigger list will be empty
        } else {
            if(mapIdent!=null){
                objectiveTriggers=TriggerManager.getObjectivesForLoggedPlayer(mapIdent.triggers, null , mapIdent.starterPlayer);
            } else {
                objectiveTriggers= TriggerManager.getObjectives(null); //trigger list will be empty
            }
        }
        return objectiveTriggers;
    }

    /**
     * Campaign only. Shows the turn thresholds for the 2- and 3-star rewards and offers two
     * difficulty levels, preselected from any running save. The gem icons follow the chosen
     * difficulty for payable maps. All other list types hide the whole section.
     */
    private void initMapInformationsStars(){
        llDifficulty = (LinearLayout) rootView.findViewById(R.id.llDifficulty);
        btDifficulty = (ZTSMultiToggleButton)rootView.findViewById(R.id.btDifficulty);
        LinearLayout llReward0 = (LinearLayout) rootView.findViewById(R.id.llReward0);
        LinearLayout llReward1 = (LinearLayout) rootView.findViewById(R.id.llReward1);
        LinearLayout llReward2 = (LinearLayout) rootView.findViewById(R.id.llReward2);

        if(isListTypeCampaign()) {
            String text=ZTSPacket.repStr(getActivity(), R.string.dialog_game_setup_reward0,mapIdent.maxTurnsFor2Star);
            String textBasic1=ZTSPacket.repStr(getActivity(), R.string.dialog_game_setup_reward,mapIdent.maxTurnsFor2Star);
            String textBasic2=ZTSPacket.repStr(getActivity(), R.string.dialog_game_setup_reward,mapIdent.maxTurnsFor3Star);
            TextView  txtMap = (TextView)rootView.findViewById(R.id.txtMapReward0);
            txtMap.setText(text);
            txtMap = (TextView)rootView.findViewById(R.id.txtMapReward1);
            txtMap.setText(textBasic1);
            txtMap = (TextView)rootView.findViewById(R.id.txtMapReward2);
            txtMap.setText(textBasic2);
            ZTSMultiToggleButton.StateItem[] items= new ZTSMultiToggleButton.StateItem[]{
                    new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_difficulty_AI1), null, Defines.EController.AI1.name()),
                    new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.dialog_game_setup_difficulty_AI2), null, Defines.EController.AI2.name())
            };
            String running=getDifficultyOfRunningGame();
            btDifficulty.initButton(items, running); //difficulty of the already running game, if any

            final boolean isPayableMap=mapIdent.isPayable();
            btDifficulty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    refreshGems(isPayableMap);
                }});
            refreshGems(isPayableMap);
        } else {
            llDifficulty.setVisibility(View.GONE);
            llReward0.setVisibility(View.GONE);
            llReward1.setVisibility(View.GONE);
            llReward2.setVisibility(View.GONE);
            rootView.findViewById(R.id.txtReward).setVisibility(View.GONE);
        }
    }

    /**
     * Returns AI1 unless a running campaign save has a stored difficulty. Any exception while
     * loading, a null game included, shows a warning and falls back to AI1.
     */
    private String getDifficultyOfRunningGame(){
        String difficulty=Defines.EController.AI1.name();
        String gameID=getAlreadyRunningGameIDToContinue();
        if(gameID!=null) {
            try {
                Game running = LocalSaveManager.getLs(getActivity()).loadGameFromPhone(gameID,null);
                if(running.difficulty!=null) difficulty=running.difficulty.name();
            } catch (Exception e){
                final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
                a.txtTitle.setText(R.string.ZTS_Warning);
                a.txtMsg.setText("Missing stored game data:\n" + e.getMessage());
                a.btCancel.setVisibility(View.GONE);
                a.btOK.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { a.cancel(); }});
                cancellingDialog(a);
                a.show();
            }
        }
        return difficulty;
    }

    /**
     * Payable maps show every gem icon, with gem35 shown only when MAX_GEMS_FOR_MAPS is at least
     * 5. Selecting AI2 hides gem11, gem22, gem34 and gem35, leaving gem21, gem31, gem32 and gem33.
     */
    private void refreshGems(boolean isVisible){
        if(!isVisible){
            findGemImage(R.id.gem11).setVisibility(View.GONE);
            findGemImage(R.id.gem21).setVisibility(View.GONE);
            findGemImage(R.id.gem22).setVisibility(View.GONE);
            findGemImage(R.id.gem31).setVisibility(View.GONE);
            findGemImage(R.id.gem32).setVisibility(View.GONE);
            findGemImage(R.id.gem33).setVisibility(View.GONE);
            findGemImage(R.id.gem34).setVisibility(View.GONE);
            findGemImage(R.id.gem35).setVisibility(View.GONE);
        } else {
            findGemImage(R.id.gem11).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem21).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem22).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem31).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem32).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem33).setVisibility(View.VISIBLE);
            findGemImage(R.id.gem34).setVisibility(View.VISIBLE);
            if(Defines.MAX_GEMS_FOR_MAPS >=5) findGemImage(R.id.gem35).setVisibility(View.VISIBLE);
            else findGemImage(R.id.gem35).setVisibility(View.GONE);
            if(ZTSPacket.cmpString(btDifficulty.getCurrentStateKey(), Defines.EController.AI2.name())){
                findGemImage(R.id.gem11).setVisibility(View.GONE);
                findGemImage(R.id.gem22).setVisibility(View.GONE);
                findGemImage(R.id.gem34).setVisibility(View.GONE);
                findGemImage(R.id.gem35).setVisibility(View.GONE);
            }
        }
    }

    private ImageView findGemImage(int resourceID){
        return (ImageView) rootView.findViewById(resourceID);
    }

    /**
     * Configures the description web view for zoom, images, JavaScript and DOM storage, and
     * schedules a reload after 300 ms. Campaigns, and known multiplayer scenarios with intro text,
     * load the intro HTML with the asset or mod directory as base URL. Links open inside the same
     * view, and the progress bar hides when a page finishes. In every other case both views are
     * hidden.
     */
    private void onCreateInitWebView(boolean isMapKnownToPlayerIfNetRelated) {
        final WebView webViewDescription = ((WebView) rootView.findViewById(R.id.webViewDescription));
        webViewDescription.setBackgroundColor(0x00000000);
        WebSettings webSettings = webViewDescription.getSettings();
        webSettings.setBuiltInZoomControls(true);
        webSettings.setDisplayZoomControls(false);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setUserAgentString(webSettings.getUserAgentString()+" Mozilla/5.0");

        webViewDescription.postDelayed(() -> webViewDescription.reload(), 300);

        final ProgressBar progressBar = (ProgressBar) rootView.findViewById(R.id.progressBar);
        if(mapIdent!=null && (
                isListTypeCampaign() ||(
                        isMapKnownToPlayerIfNetRelated //known to player
                        && mapIdent.mapType== Maps.EMapTypes.MP_SCENARIO
                        && mapIdent.hasIntroText()
                )
        )
        ) {
            String introTextToDisplay = mapIdent.getIntroTextToDisplay();
            String assetPath= Defines.HTML_BASE_URL_TO_ASSETS;
            if(FileManager.isModdedByPath()) assetPath=FileManager.getModDir()+"/";
            int wikiImageDimension=330;
            // Image sizing, CSS injection and removal of surrounding line breaks are applied in
            // that order before the HTML is loaded.
            introTextToDisplay= DocHandler.fixWikimediaImages(introTextToDisplay, wikiImageDimension);
            String css=DocHandler.injectCss(introTextToDisplay);
            String fullhmtl=DocHandler.cleanUnnecessaryBrAroundBlocks(css);
            Log.e("WIKI", "fullhtml:"+fullhmtl);
            webViewDescription.loadDataWithBaseURL(assetPath,fullhmtl,"text/html", "utf-8",null);
            webViewDescription.setWebViewClient(new WebViewClient() {
                @Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
                    webViewDescription.loadUrl(url);
                    return true;
                }
                @Override
                public void onPageFinished(WebView view, String url) {
                    progressBar.setVisibility(View.GONE);
                }
            });
        } else {
            Log.e("MAPTEXT", "not camp, mapidentnull:"+(mapIdent==null)+"is camp:"+isListTypeCampaign());
            webViewDescription.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * Loads the summary for the saved game ID and copies its map name and size into the fields
     * normal setup uses. A missing ID or summary throws, since nothing could be shown. Missing
     * stored settings get defaults so the read-only toggles have a value. A missing player list
     * becomes one placeholder human row.
     */
    private void onCreateLocalSavedGame() {
        final String createThisGameKeepThisGameID = gameIDToLoad;
        if(createThisGameKeepThisGameID==null) throw new RuntimeException("Almost Launching game - but no game id given");
        gameToShowSmallData = LocalSaveManager.getLs(getActivity()).getGameListData(createThisGameKeepThisGameID);
        if(gameToShowSmallData==null) throw new RuntimeException("Almost Launching game - but no gameToShowSmallData found:"+createThisGameKeepThisGameID);
        mapSizeColumn = gameToShowSmallData.mapSizeColumns;
        mapSizeRow = gameToShowSmallData.mapSizeRows;
        mapName= gameToShowSmallData.mapName;
        mapIdent=Maps.getMap(gameToShowSmallData.mapName);
        if(gameToShowSmallData.mapVisibility==null){//defaults for missing values
            gameToShowSmallData.mapVisibility= WorldMap.EMapVisibility.REVEALED;
        }
        if(gameToShowSmallData.mapStartingUnits==null){
            gameToShowSmallData.mapStartingUnits= WorldMap.EMapStartingUnits.FEW;
        }
        if(gameToShowSmallData.numberOfTCs==null){
            gameToShowSmallData.numberOfTCs= WorldMap.EMapTCs.FEW;
        }
        if(gameToShowSmallData.mapTechs==null){
            gameToShowSmallData.mapTechs="NO";
        }
        if(gameToShowSmallData.mapUpgrades==null){
            gameToShowSmallData.mapUpgrades= WorldMap.EMapUpgrades.FEW;
        }
        if(gameToShowSmallData.maxPop==0){
            gameToShowSmallData.maxPop= Defines.DEFAULT_MAX_POP;
        }
        if(gameToShowSmallData.onCreatePlayers==null){
            gameToShowSmallData.onCreatePlayers=new GameForm.MapCreateParamPlayer[1];
            gameToShowSmallData.onCreatePlayers[0]=new GameForm.MapCreateParamPlayer("(Fake data)",0,0,Defines.EController.HUMAN, Defines.EColors.GREEN,"-","");
        }
    }

    /**
     * Reads the optional arguments; absent keys keep the field defaults. It expects arguments to
     * have been set.
     */
    private void onCreateHandleParamters() {
		Bundle arguments = getArguments();

        if (arguments.containsKey(EXTRA_MAP_NAME)) {
            mapName = arguments.getString(EXTRA_MAP_NAME);
        }
        if (arguments.containsKey(EXTRA_MAP_SIZE_COL)) {
            mapSizeColumn = arguments.getInt(EXTRA_MAP_SIZE_COL);
        }
        if (arguments.containsKey(EXTRA_MAP_SIZE_ROW)) {
            mapSizeRow = arguments.getInt(EXTRA_MAP_SIZE_ROW);
        }
        this.mapIdent=parameterPassMapIdent;
        parameterPassMapIdent=null;
        if (arguments.containsKey("list_type")) {
            listType = (PredefMapsFragment.EListType)arguments.getSerializable("list_type");
        }
        if (arguments.containsKey("list_id")) {
            listID = arguments.getInt("list_id");
        }

        if (arguments.containsKey("ld_game")) {//gonna LoaD a saved GAME
            this.gameIDToLoad = arguments.getString("ld_game");
        }
	}

    /**
     * Creating from a multiplayer scenario map. Read-only views of such games do not count.
     */
    public boolean isCreatingMultipScenario(){
        return (mapIdent!=null && mapIdent.mapType == Maps.EMapTypes.MP_SCENARIO) && !isListTypeReadonly();
    }

    /**
     * True if any row has the MULTIPLAYER type.
     */
    public boolean isMultiplayerSelected() {
		boolean rez=false;
		for (int i=0; i<playerList.size(); i++){
            Defines.EController playable=Defines.EController.valueOf(playerList.get(i).btPlayerType.getCurrentStateKey());
            if (playable == Defines.EController.MULTIPLAYER) {
                rez=true;
			} 	
		}
		return rez;
	}
	/**
	 * Only row 0 is checked, because multiplayer creation requires the creator in the first row.
	 */
	public boolean isMultiplayerFirstPlayerIsHuman(){
        Defines.EController playable=Defines.EController.valueOf(playerList.get(0).btPlayerType.getCurrentStateKey());
        boolean rez = playable == Defines.EController.HUMAN;
		return rez;
	}
	
	/**
	 * Fails in a multi-race game when row 0 still holds the select-race entry.
	 */
	public boolean isMultiplayerFirstPlayerRaceCheckOk(){
	    if(Races.isMultiRaceGame() && Races.isRaceSelect(Integer.valueOf(playerList.get(0).btRace.getCurrentStateKey()))){
            return false;
        }
		return true;
	}
	/**
	 * The random and select entries are skipped. Any concrete race that is not active fails the
	 * check.
	 */
	public boolean isMultiplayerAllRaceActive(){
        if(Races.isMultiRaceGame()){
            for (PlayerRow playRow:playerList){
                int race=Integer.valueOf(playRow.btRace.getCurrentStateKey());
                if(Races.isRaceRandomOrSelect(race)) continue;
                Races.RaceHolder holder = Races.get(race);
                if(holder!=null && !holder.isActive()) return false;
            }
        }
        return true;
    }

    /**
     * Clears GameForm's static modify state; called during setup and before each launch.
     */
    public void resetMapeditFlags(){
        GameForm.isModifyMode=false;
        GameForm.isModifyModeByCheckboxForModifyMap=false;
        GameForm.isModifyUnitsMode = false;
        GameForm.createThisGameModifyMapIdent=null;
    }

    private void  betVisible(boolean isVisible){
        if (!isVisible) {
            edBet.setVisibility(View.GONE);
            cbBet.setVisibility(View.GONE);
            txBet.setVisibility(View.GONE);
            imgBet.setVisibility(View.GONE);
        } else {
            edBet.setVisibility(View.VISIBLE);
            cbBet.setVisibility(View.VISIBLE);
            txBet.setVisibility(View.VISIBLE);
            imgBet.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Disabling hides the checkbox but leaves the row visible. Callers that want the field locked
     * until the box is ticked disable it right after enabling.
     */
    private void betEnabled(boolean isEnabled){
        if (!isEnabled){
            edBet.setEnabled(false);
            cbBet.setVisibility(View.GONE);
            txBet.setEnabled(false);
        } else {
            edBet.setEnabled(true);
            cbBet.setVisibility(View.VISIBLE);
            txBet.setEnabled(true);
        }
    }

    /**
     * A null lock state is recomputed from the account, except for market or custom listings,
     * which are never locked. The button text follows the list type: download, join, or unchanged
     * for saved games. For creation it reads locked, restart (with a continue button) or launch.
     */
    private synchronized void refreshLaunchButton(Boolean isLockedMap){
        if(isLockedMap==null) if (!isListTypeMarketMapOrCustom()) isLockedMap= adh.getAccountData().getIsLockedMap(mapIdent.mapKey, getActivity());
                                  else isLockedMap=false;
		Button btLaunch=(Button)rootView.findViewById(R.id.btLaunch);
        if(isListTypeNetworkOwn() || isMarketMapIntroBeforeDownload()){
            btLaunch.setText(R.string.dialog_game_setup_bt_download_own_game);
        } else if(isListTypeNetworkJoin()) {
			btLaunch.setText(R.string.dialog_game_setup_bt_join);
		} else if (isListTypeLaunchLocalSaved()){
            //the button is left as it is for local saved games
        } else {
            if(isLockedMap) {
                btLaunch.setText(R.string.dialog_game_setup_bt_launch_locked);
                btLaunch.setEnabled(false);
            } else {
                String continueGameID = getAlreadyRunningGameIDToContinue();
                if(continueGameID!=null) {
                    refreshContinueButton(btLaunch, continueGameID);
                } else {
                    btLaunch.setText(R.string.dialog_game_setup_bt_launch);
                }
                btLaunch.setEnabled(true);
            }
        }

	}

    /**
     * Only campaigns look up an existing save, by map key; every other type returns null.
     */
    private String getAlreadyRunningGameIDToContinue() {
        if(isListTypeCampaign()){
            return LocalSaveManager.getLs(getActivity()).getGlobalIDForMapName(mapIdent.mapKey,false);
        }
        return null;
    }

    /**
     * With a save present, launch turns into restart, and a continue button opens GameForm with
     * the saved ID.
     */
    private void refreshContinueButton(Button btLaunch, final String continueGameID) {
        Button btContinue=(Button)rootView.findViewById(R.id.btContinue);
        btLaunch.setText(R.string.dialog_game_setup_bt_launch_restart);
        btContinue.setVisibility(View.VISIBLE);
        btContinue.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {if(continueGameID!=null) {
                Intent gameIntent = new Intent(getActivity(),GameForm.class);
                gameIntent.putExtra("ld_game", continueGameID);
                gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                GameSetupFragment.befLaunch(getActivity());
                startActivity(gameIntent);
                finishActivity();
            }
            }});
    }

    /**
     * Routes the toast through runOnUiThread, so background callbacks can call it too.
     */
    public static void befLaunch(final Activity context){
        context.runOnUiThread(new Runnable() { @Override public void run() {
            Toast.makeText(context, "Loading...", Toast.LENGTH_LONG).show();
        }});
    }
	/**
	 * Rebuilds every player row from the count toggle. Without parameters or reinit it returns
	 * early when the count matches the existing rows, so user edits survive. paramPlayers must
	 * have at least as many entries as the count. Team, type, race and colour are set before the
	 * name, and reinit regenerates names instead of using the stored ones.
	 */
	public void genPlayers(GameForm.MapCreateParamPlayer[] paramPlayers, boolean reinit){
        boolean paramplayerses = paramPlayers !=null;
        int    playerCnt=Integer.valueOf(btPlayerCnt.getCurrentStateKey());

        if(!reinit && !paramplayerses && playerList!=null && playerList.size()==playerCnt) return;
        llPlayers.removeAllViews();
        playerList=new ArrayList<PlayerRow>();
        final AssetManager aMgr = getActivity().getAssets();
        for (int i=0; i<playerCnt; i++){
            if(paramplayerses) {
                Log.e("PLAYER", "processing playeR rowindex:"+i+" team:"+paramPlayers[i].team);
            } else {
                Log.e("PLAYER", "not paramplyaerses");
            }
            boolean first = i == 0;
            PlayerRow row=new PlayerRow();
            row.rowView=getLayoutInflater().inflate(R.layout.fragment_game_setup_player, llPlayers, false);
            row.edPlayerName = (EditText)row.rowView.findViewById(R.id.edPlayerName);
            row.btColor = (ZTSMultiToggleButton)row.rowView.findViewById(R.id.btColor);
            row.btTeam = (ZTSMultiToggleButton)row.rowView.findViewById(R.id.btTeam);
            row.btPlayerType = (ZTSMultiToggleButton)row.rowView.findViewById(R.id.btPlayerType);
            row.btRace = (ZTSMultiToggleButton)row.rowView.findViewById(R.id.btRace);
            genPlayersTeam(paramPlayers, paramplayerses, i, row);
            genPlayersType(paramPlayers, paramplayerses, first, i, row);
            genPlayersRace(aMgr, i, row, paramPlayers);
            genPlayersColors(paramPlayers, paramplayerses,i,row);
            // Reinit passes false so the default name is computed rather than the stored one.
            if (!reinit) genPlayersNameAndController(paramPlayers, paramplayerses, first, i,row);
            else genPlayersNameAndController(paramPlayers, false, first, i,row); //regenerate name
            llPlayers.addView(row.rowView);
            playerList.add(row);
        }
	}

    /**
     * Team states run 0..MAX_TEAMS, where 0 shows as - and means no team. Campaigns and scenarios
     * take and lock the starter player's team, and read-only views the stored team. New games
     * start at 0 or the passed player's team.
     */
    public void genPlayersTeam(GameForm.MapCreateParamPlayer[] paramPlayers, boolean isParamPlayers, int i, PlayerRow row){
        ZTSMultiToggleButton.StateItem[] items=new ZTSMultiToggleButton.StateItem[Defines.MAX_TEAMS+1];//0 means no team
        for (int j=0; j<Defines.MAX_TEAMS+1; j++){
            String teamS=String.valueOf(j);
            if(j==0) teamS="-";
            items[j] = new ZTSMultiToggleButton.StateItem(teamS, null, String.valueOf(j));
        }
        int pos=0;
        if (!isListTypeCampaign() && !isCreatingMultipScenario()) {
            if(isListTypeReadonly()){
                pos=isListTypeReadonlyListBased()?gameToShowSmallData.onCreatePlayers[i].team:gameToShow.players[i].getTeamNumber();
                row.btTeam.setEnabled(false);
            } else {
                if (isParamPlayers){
                    pos=paramPlayers[i].team;
                }
            }
        } else {
            pos=mapIdent.starterPlayer[i].team;
            row.btTeam.setEnabled(false);
        }
        row.btTeam.initButton(items, pos);
    }

    /**
     * State order is HUMAN 0, AI1 1, AI2 2, MULTIPLAYER 3, then the optional AI3, AI4 and
     * DEAD_PLAYER entries enabled in Defines. The first row defaults to HUMAN, the others to AI1.
     * Read-only views map HUMAN and MULTIPLAYER to 3 in network games and 0 otherwise. A position
     * past the end of the list falls back to AI1. Passed players override the type by key.
     */
    public void genPlayersType(GameForm.MapCreateParamPlayer[] paramPlayers, boolean isParamPlayers, boolean first, int i, final PlayerRow row) {
        ArrayList<ZTSMultiToggleButton.StateItem> list = new ArrayList<ZTSMultiToggleButton.StateItem>();
        list.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_human), null, Defines.EController.HUMAN.name()));
        list.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_hard), null, Defines.EController.AI1.name()));
        list.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_easy), null, Defines.EController.AI2.name()));
        list.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_multiplayer), null, Defines.EController.MULTIPLAYER.name()));
        if(Defines.IS_AI_HAS_ULTRA_HARD) list.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_ultra_hard), null, Defines.EController.AI3.name()));
        if(Defines.IS_AI_HAS_IMPOSSIBLE) list.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_impossible), null, Defines.EController.AI4.name()));
        if(Defines.IS_AI_HAS_DEAD_PLAYER) list.add(new ZTSMultiToggleButton.StateItem(Lang.getString(R.string.player_type_ai_dead), null, Defines.EController.DEAD_PLAYER.name()));

        ZTSMultiToggleButton.StateItem[] items = list.toArray(new ZTSMultiToggleButton.StateItem[]{});
        int pos=0;
        if(!first){
            pos=1;
        }
        if (isListTypeCampaign() || isCreatingMultipScenario()) {
            // A HUMAN starter selects 0, MULTIPLAYER selects 3, any other controller 1. Scenarios
            // let non-AI starters change type; campaigns lock it.
            pos = mapIdent.starterPlayer[i].controllerType == Defines.EController.HUMAN ? 0 : mapIdent.starterPlayer[i].controllerType == Defines.EController.MULTIPLAYER ? 3 : 1;
            if(isCreatingMultipScenario()) {
                row.btPlayerType.setEnabled(!mapIdent.starterPlayer[i].isAiPlayer());
            } else {
                row.btPlayerType.setEnabled(false);
            }
        } else if(isListTypeReadonly()){
            Defines.EController controllerType = isListTypeReadonlyListBased()?gameToShowSmallData.onCreatePlayers[i].controllerType:gameToShow.players[i].controller;
            if(controllerType == Defines.EController.HUMAN || controllerType == Defines.EController.MULTIPLAYER){
                if(gameToShowSmallData!=null && gameToShowSmallData.isNetworkGame ||
                        (gameToShow != null && gameToShow.isNetworkGame)){
                    pos=3;
                } else {
                    pos=0;
                }
            } else if(controllerType == Defines.EController.AI1){
                pos=1;
            } else if (controllerType == Defines.EController.AI3){
                pos=4;
            } else if (controllerType == Defines.EController.AI4){
                pos=5;
            } else if (controllerType == Defines.EController.DEAD_PLAYER){
                pos=6;
            } else {
                pos=2;
            }
            if(pos>=items.length) pos=1;
            row.btPlayerType.setEnabled(false);
        }
        row.btPlayerType.initButton(items, pos);
        if(isParamPlayers){
            row.btPlayerType.toStateByKey(paramPlayers[i].controllerType.toString());
        }
    }

    /**
     * The default name is the localized prefix plus the row number, and the first row uses the
     * account name when set. Map-driven and read-only types take name and controller from their
     * source, and read-only rows are locked. Human and multiplayer rows open the player profile on
     * tap. Passed players override the name.
     */
    public void genPlayersNameAndController(GameForm.MapCreateParamPlayer[] paramPlayers, boolean isParamPlayers, boolean first, int i, PlayerRow row) {
        String name=Lang.getString(R.string.dialog_game_setup_playername_default)+(i+1);
        {
            String lpName= Prefs.getString(getActivity(),"acc_name", null);
            name=lpName!=null && first ? lpName : name;
        }
        Defines.EController pos = Defines.EController.AI1;
        if (isListTypeCampaign() || isCreatingMultipScenario()) {
            name=mapIdent.starterPlayer[i].name;
            pos=mapIdent.starterPlayer[i].controllerType;
        }
        if(isListTypeReadonly()){
            name=isListTypeReadonlyListBased()?gameToShowSmallData.onCreatePlayers[i].name:gameToShow.players[i].name;
            pos=isListTypeReadonlyListBased()?gameToShowSmallData.onCreatePlayers[i].controllerType:gameToShow.players[i].controller;
            row.edPlayerName.setFocusable(false);
            row.edPlayerName.setLongClickable(false);
        }

        if( pos == Defines.EController.MULTIPLAYER || pos==Defines.EController.HUMAN){
            row.edPlayerName.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    String name = row.edPlayerName.getText().toString();
                    PlayerProfileFragment.showMe(getActivity(), name, null, null);
                }
            });
        }

        row.edPlayerName.setText(name);
        if(isParamPlayers){
            row.edPlayerName.setText(paramPlayers[i].name);
        }

    }
   /**
    * Colour states come from the player colour list, each with a drawable and keyed by enum name.
    * The default is the row index, replaced by the index of the source colour for campaigns and
    * read-only views. Read-only colours are locked, except the next joinable slot in a join, where
    * the joiner picks.
    */
   public void genPlayersColors(GameForm.MapCreateParamPlayer[] paramPlayers, boolean isParamPlayers,int i, PlayerRow row){

       Defines.EColors[] colorValues = Defines.getPlayerColors(false);
       int listSize=colorValues.length;
       ZTSMultiToggleButton.StateItem[] items=new ZTSMultiToggleButton.StateItem[listSize];
       for (int j = 0; j<listSize; j++){
            Drawable drawable = BitmapHandler.getPlayerColorChooserDrawable(colorValues[j]);
            items[j] = new ZTSMultiToggleButton.StateItem("", drawable, colorValues[j].name());
       }
       int defPos=i; //the player's index unless a matching color is found
       boolean isEnabled=true;
       if(isListTypeCampaign()){
           Defines.EColors color = mapIdent.starterPlayer[i].color;
           if(color!=null) for (int j = 0; j<colorValues.length; j++) {
               if (color == colorValues[j]){
                   defPos=j;
               }
           }
       } else if(isListTypeReadonly()){
           Defines.EColors color = isListTypeReadonlyListBased()?gameToShowSmallData.onCreatePlayers[i].color:gameToShow.players[i].getColor();
           for (int j = 0; j<colorValues.length; j++) {
               if (color == colorValues[j]){
                   defPos=j;
               }
           }
           isEnabled=false;
       }
       if (isListTypeNetworkJoin() && isPlayerTheNextJoinable(gameToShow.players[i])) {
           isEnabled=true;
       }
       row.btColor.setEnabled(isEnabled);
       row.btColor.initButton(items, defPos);
       if(isParamPlayers){
           row.btColor.toStateByKey(paramPlayers[i].color.toString());
       }
    }

    /**
     * Only multi-race games show the race toggle. Campaign and scenario rows use the starter race
     * and stay selectable only for a human whose race is -100. Read-only rows use the stored race;
     * for full games only the next joinable slot still at -100 is selectable. New games are fully
     * selectable and start at -100.
     */
    public void genPlayersRace(AssetManager aMgr, int i, PlayerRow row, GameForm.MapCreateParamPlayer[] paramPlayers) {
        boolean isParamPlayers = paramPlayers !=null;
        if(Races.isMultiRaceGame()) {
            row.btRace.setShowToastOnClick(true);
            boolean isEnabled=false;
            int pos=-100; //race to be selected
            if (isListTypeCampaign() || isCreatingMultipScenario()) {
                pos = mapIdent.starterPlayer[i].race;
                if(pos==-100 && mapIdent.starterPlayer[i].controllerType== Defines.EController.HUMAN){
                    isEnabled=true;
                }
                row.btRace.setEnabled(isEnabled);
            } else if(isListTypeReadonly()){
                if(isListTypeReadonlyListBased()){
                    pos=gameToShowSmallData.onCreatePlayers[i].race;
                } else {
                    pos=gameToShow.players[i].raceOfPlayer;
                    isEnabled = isNextJoinableRaceIsSelectType(gameToShow.players[i]);
                }
                row.btRace.setEnabled(isEnabled);
            } else {
                isEnabled=true;
            }
            ArrayList<ZTSMultiToggleButton.StateItem> list = new ArrayList<ZTSMultiToggleButton.StateItem>();
            makeRaceStatesList(aMgr, list, isListTypeEnableRandomOrSelectRace(),!isEnabled); //a non selectable button also lists the mapeditor only races
            ZTSMultiToggleButton.StateItem[] items = list.toArray(new ZTSMultiToggleButton.StateItem[list.size()]);
            row.btRace.initButton(items, String.valueOf(pos));
            if(isParamPlayers){
                row.btRace.toStateByKey(String.valueOf(paramPlayers[i].race));
            }
        } else {
            row.btRace.setVisibility(View.GONE);
        }
    }

    /**
     * Order: the optional select entry (key -100), then each race by ID, then the optional random
     * entry (key -101). Map-editor-only races are listed only when the toggle is display-only.
     */
    public static void makeRaceStatesList(AssetManager aMgr, ArrayList<ZTSMultiToggleButton.StateItem> list, boolean isListTypeEnableRandomOrSelectRace, boolean onlyDescriptionNoSelectable) {
        if(isListTypeEnableRandomOrSelectRace){
            addMultiToggleOption(aMgr, list, Defines.IMG_RACE_SELECT, -100).setText(Lang.getString(R.string.race_select));
        }
        for (int i = 0; i < Races.races.size(); i++) {
            int id = Races.races.keyAt(i);
            Races.RaceHolder raceHolder = Races.races.get(id);
            String imageName=raceHolder.assetIconName;
            int raceID=raceHolder.raceID;
            if(onlyDescriptionNoSelectable || raceHolder.raceStatus != Races.RaceHolder.ERaceStatus.MAPEDITOR_ONLY){
                addMultiToggleOption(aMgr, list, imageName, raceID).setText(Races.get(raceID).name);
            }
        }
        if(isListTypeEnableRandomOrSelectRace){
            addMultiToggleOption(aMgr, list, Defines.IMG_RACE_RANDOM, -101).setText(Lang.getString(R.string.race_random));
        }
    }

    /**
     * A race can be picked while joining only for the next joinable slot whose race is still -100.
     */
    public boolean isNextJoinableRaceIsSelectType(Player player){
        return player.raceOfPlayer==-100 &&  isPlayerTheNextJoinable(player);
    }

    /**
     * Reference equality with the game's next joinable player; false for every player once all
     * slots are filled.
     */
    public boolean isPlayerTheNextJoinable(Player player){
        return player==gameToShow.getPlayerNextJoinableMultiplayer();
    }

    /**
     * Adds a state with no text, the image from basePath and the ID as its string key. Callers may
     * set text on the returned item.
     */
    public static ZTSMultiToggleButton.StateItem addMultiToggleOption(AssetManager aMgr, ArrayList<ZTSMultiToggleButton.StateItem> list, String imageName, int raceID) {
        Drawable drawable = FileManager.getDrawable(aMgr,Defines.basePath + imageName);
        ZTSMultiToggleButton.StateItem itemRace = new ZTSMultiToggleButton.StateItem("", drawable, String.valueOf(raceID));
        list.add(itemRace);
        return itemRace;
    }

    /**
     * Rejects 60, 120 and 360 minutes for multiplayer; 30 and every other key pass. Example: key
     * 1440 is valid, key 120 is not.
     */
    private boolean isValidSpeedSetting(String currentSpeedSetting){
        if(ZTSPacket.cmpString(currentSpeedSetting, "30")) return true;
        if(ZTSPacket.cmpString(currentSpeedSetting, "60")) return false;
        if(ZTSPacket.cmpString(currentSpeedSetting, "120")) return false;
        if(ZTSPacket.cmpString(currentSpeedSetting, "360")) return false;
        return true;
    }

    /**
     * The checks run in order; the first failure shows its message with extra appended and returns
     * false, and cancelling the dialog re-enables interaction. Multiplayer first: a multiplayer
     * row, one identified human, a publishable custom map, a 5 to 25 character name, a human with
     * a chosen race in row 0, active and level-appropriate races, and an allowed speed. Then
     * general rules: more than one player, not everyone in one team, equal bet teams, no password
     * or bet locally, and a bet within the limit and the funds.
     */
    private boolean checksOK(GameForm.MapCreateParam mapCreateParam, MapIdent mapIdent, PlayerInfo playerInfo) {
		Integer errorCodeToJust=null;
		String extra = "";

		if(mapCreateParam.isMuliplayerGame && !isMultiplayerSelected()) {
            errorCodeToJust = R.string.dialog_game_setup_launch_no_multi_player;
        } else if(mapCreateParam.isMuliplayerGame && !playerInfo.isHumanAlreadyIdentified) {
            errorCodeToJust = R.string.dialog_game_setup_launch_no_human_player;
        } else if(mapCreateParam.isMuliplayerGame && mapIdent!=null && !mapIdent.canBeMultiplayerMapIfCustomMap()) {
            errorCodeToJust = R.string.dialog_game_setup_launch_not_published_custom_map;
        }else if( mapCreateParam.isMuliplayerGame && (mapCreateParam.gameName==null ||  mapCreateParam.gameName.length()<5  || mapCreateParam.gameName.length()>25)) {
            errorCodeToJust = R.string.dialog_game_setup_launch_no_game_name2;
        } else if( mapCreateParam.isMuliplayerGame && playerInfo.countHumans>1) {
            errorCodeToJust = R.string.dialog_game_setup_launch_one_human_while_multi;
        } else if( mapCreateParam.isMuliplayerGame && !isMultiplayerFirstPlayerIsHuman() ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_multi_first_should_be_human;
        } else if( mapCreateParam.isMuliplayerGame && !isMultiplayerFirstPlayerRaceCheckOk() ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_multi_first_should_be_race_selected;
        } else if(mapCreateParam.isMuliplayerGame && !isMultiplayerAllRaceActive() ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_multi_uc_race;
        } else if(mapCreateParam.isMuliplayerGame && !isXPRaceMatch(0,adh.getAccountData().getXp().getLevel()) ) {
            extra=""+getRaceLevelLimit(0);
            errorCodeToJust = R.string.dialog_game_setup_launch_multi_uc_race_not_for_noob;
        } else if( mapCreateParam.isMuliplayerGame && !isValidSpeedSetting(btSpeed.getCurrentStateKey()) ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_multi_invalid_speed_setting;
        } else if( playerList.size()==1 ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_stupid_playernumber;
        } else if( playerInfo.stupidTeaming ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_stupid_teaming;
        } else if( playerInfo.isErrorBetTeamsShouldBeEqual() ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_stupid_bet_teaming;
        } else if( !mapCreateParam.isMuliplayerGame && !ZTSPacket.isStrEmpty(mapCreateParam.password) ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_stupid_pwd_in_local_game;
        } else if( !mapCreateParam.isMuliplayerGame && mapCreateParam.isBetGame() ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_stupid_bet_in_local_game;
        } else if( mapCreateParam.isMuliplayerGame && mapCreateParam.isBetGame() && mapCreateParam.bet>Defines.MAX_BET ) {
            errorCodeToJust = R.string.dialog_game_setup_launch_too_big_bet10;
        } else if(mapCreateParam.isBetGame() && adh.getAccountData().gemCount<mapCreateParam.bet) { //check against gem bets
            errorCodeToJust = R.string.dialog_game_setup_launch_not_enough_gems_to_pay_bet;
        } else if(mapCreateParam.isBetGame() && adh.getAccountData().getXp().getLevel()< 4){
            errorCodeToJust = R.string.dialog_game_setup_launch_bet_game_needs_xp_limit;
        } else if(mapCreateParam.isMuliplayerGame && cbBet.isChecked() && (mapCreateParam.bet==null || mapCreateParam.bet<1)){
            errorCodeToJust = R.string.dialog_game_setup_launch_bet_is_zero;
        } else if(mapCreateParam.isMuliplayerGame && !isPlayerColorUnique()){
            errorCodeToJust = R.string.dialog_game_setup_launch_colliding_colors;
        }

        if(errorCodeToJust!=null) {
            final VisualPack.ArtDialog a = VisualPack.ArtDialog.makeArtDialog(getActivity());
            a.txtTitle.setText(R.string.ZTS_Warning);
            a.txtMsg.setText(Lang.getString(errorCodeToJust)+extra);
            a.btCancel.setVisibility(View.GONE);
            a.btOK.setOnClickListener(new OnClickListener() {
                @Override public void onClick(View view) { a.cancel(); }});
            cancellingDialog(a);
            a.show();
            return false;
        }

		return true;
	}

    /**
     * Compares every pair in GameForm.createThisGame.players by identity. Any two distinct players
     * sharing a colour make the result false.
     */
    private boolean isPlayerColorUnique(){
        boolean uni=true;
        for(GameForm.MapCreateParamPlayer p1:GameForm.createThisGame.players){
            for(GameForm.MapCreateParamPlayer p2:GameForm.createThisGame.players){
                if(p1.color==p2.color){
                    if(p2!=p1) uni=false;
                }
            }

        }
        return uni;
    }

    /**
     * After confirmation, the logged player takes the next joinable slot with the chosen colour,
     * status 0, the account name and a resolved race. If no slot remains, the game becomes
     * WAIT_PLAYER_TURN with the joiner as current player. The game is saved and any bet paid. The
     * upload result then decides whether to open the game, close the screen, or delete the local
     * copy and ask for a refresh.
     */
    private void performJoinNetworkGame(final String loggedPlayerID) {

		int stringID = R.string.dialog_game_setup_ask_sure_join;
		if (gameToShow.isBetGame()) stringID = R.string.dialog_game_setup_ask_sure_join_with_bet;
		final FragmentActivity a = getActivity();
        // The async precheck may finish after the activity started finishing; nothing is shown in
        // that case.
        if (a == null || a.isFinishing()) return;
		final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(a);
		ad.txtTitle.setText(R.string.ZTS_Warning);
		ad.txtMsg.setText(stringID);
        cancellingDialog(ad);
		ad.btOK.setOnClickListener(new OnClickListener() {

            @Override public void onClick(View view) {
                Player playerNextJoinableMultiplayer = gameToShow.getPlayerNextJoinableMultiplayer();
                int playerNextJoinableMultiplayerIndex = gameToShow.getPlayerNextJoinableMultiplayerIndex();
                gameToShow.changePlayerGlobalID(playerNextJoinableMultiplayer,loggedPlayerID);
                // The colour comes from the row at the joinable index, where genPlayersColors
                // enabled the toggle.
                playerNextJoinableMultiplayer.setColor(Defines.EColors.valueOf(playerList.get(playerNextJoinableMultiplayerIndex).btColor.getCurrentStateKey()));
                playerNextJoinableMultiplayer.setStatus(0);
                playerNextJoinableMultiplayer.name=Prefs.getString(a,"acc_name",playerNextJoinableMultiplayer.name);
                // Random and to-be-selected races are replaced before saving, so the stored game
                // holds a concrete race.
                randomizeRaceForPlayer(playerNextJoinableMultiplayer, playerNextJoinableMultiplayerIndex);

                // Queried again after the slot was taken: null means this joiner filled the last
                // slot.
                if(gameToShow.getPlayerNextJoinableMultiplayer()==null) { //all player in
                    gameToShow.turnHandler.currentPlayer=playerNextJoinableMultiplayer;
                    gameToShow.turnHandler.currentPlayerIndex=gameToShow.getPlayerIndex(playerNextJoinableMultiplayer);
                    gameToShow.status= Game.EGameStatus.WAIT_PLAYER_TURN;
                }
                Log.w("GAME_STATUS_LOG", "status:"+gameToShow.status+" gameid:"+gameToShow.globalGameID);
                LocalSaveManager.saveGameSyncedWithOptions(a,LocalSaveManager.ESaveGameOptions.SAVE, LocalSaveManager.ESaveGameOptions.SYNC_STATUS, gameToShow, gameToShow.globalGameID, true, 0);
                if(gameToShow.isBetGame()) {
                    adh.getAccountData().payBet(gameToShow.globalGameID,gameToShow.bet);
                    adh.saveAccountData();
                }

                final String globalIDFinal=gameToShow.globalGameID;
                // Captured before the asynchronous send. The game is opened only when it is the
                // joiner's turn.
                final boolean     launchFromListFinal=gameToShow.isLoggedPlayerTurn();

                LocalSaveManager.getLs(a).netSendGameToServerIfNeeded(a, globalIDFinal, new LocalSaveManager.OnNetSendGameToServerAttemptListener() {

                    @Override public void OnNetSendGameToServerAttempt(LocalSaveManager.ENetSendGameToServerAttempt eNetSendGameToServerAttempt) {
                        if (eNetSendGameToServerAttempt== LocalSaveManager.ENetSendGameToServerAttempt.OK || eNetSendGameToServerAttempt== LocalSaveManager.ENetSendGameToServerAttempt.NULLRESULT) {
                            if (launchFromListFinal && a!=null) {
                                Intent gameIntent = new Intent(a, GameForm.class);
                                gameIntent.putExtra("ld_game", globalIDFinal);
                                gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                GameSetupFragment.befLaunch(a);
                                a.startActivity(gameIntent);
                            }
                            try{finishActivity();}catch (Exception e){} //e.g. the fragment may be no longer attached
                        }
                        // A version conflict deletes the local copy and asks the user to refresh
                        // the list.
                        if(eNetSendGameToServerAttempt== LocalSaveManager.ENetSendGameToServerAttempt.VERSION_DIFF_DO_REFRESH){
                            LocalSaveManager.getLs(a).delGame(gameToShow.globalGameID);
                            final VisualPack.ArtDialog ad = VisualPack.ArtDialog.makeArtDialog(a);
                            ad.txtTitle.setText(R.string.ZTS_Information);
                            ad.txtMsg.setText(R.string.dialog_game_setup_launch_cannot_save_refresh);
                            ad.btCancel.setVisibility(View.GONE);
                            ad.btOK.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    ad.cancel();
                                }
                            });
                            ad.show();
                        }
                    }}, false, false);
                ad.cancel();
			}});
		ad.show();
	}

    /**
     * Race -101 is randomised by the player itself; -100 takes the race chosen on the row at
     * index.
     */
    public void randomizeRaceForPlayer(Player playerToCheck, int index) {
        if(Races.isMultiRaceGame()) {
            if(playerToCheck.raceOfPlayer==-101) playerToCheck.randomizeRaceIfSelectOrRandomType(false); //random race
            if(playerToCheck.raceOfPlayer == -100) playerToCheck.raceOfPlayer = getGonnaBeRaceForPlayer(index); //race to be selected
        }
    }
	
	/**
	 * Static entry point for reopening a saved game; it clears the hand-over statics first. Direct
	 * modify mode loads the game, sets GameForm's modify flags, modified map, kept game ID and
	 * create parameters, and starts GameForm without the load extra. Otherwise GameForm receives
	 * the ID as ld_game. Returns false only for a null ID.
	 */
	public static boolean launchLocalSavedGame(Activity activity, String createThisGameKeepThisGameID, boolean directmodifyMode) {
		if(createThisGameKeepThisGameID!=null) {
            parameterPassMapIdent=null;
            paramPass=new ParamPass(false, false,null,0);
            if(directmodifyMode) {
                GameForm.isModifyMode=true;
                GameForm.isModifyUnitsMode = true;
                Game game = LocalSaveManager.getLs(activity).loadGameFromPhone(createThisGameKeepThisGameID,null);
                GameForm.createThisGameModifyMapIdent = game.modifiedMapIdent;
                GameForm.createThisGameKeepThisGameID = createThisGameKeepThisGameID;
                GameForm.createThisGame = getMapCreateParamFromGame(game,false);
            }
            Intent gameIntent = new Intent(activity, GameForm.class);
            if(!directmodifyMode)gameIntent.putExtra("ld_game", createThisGameKeepThisGameID);
            gameIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            GameSetupFragment.befLaunch(activity);
            activity.startActivity(gameIntent);
            return true;
        }
		return false;
	}
    /**
     * Rebuilds create parameters from a game's modified map definition, which must be set. With
     * onCreate false it is a design draft with MINIMAL units, FEW towns and no mode. With onCreate
     * true, the game's create-time settings, population, speed and turn limit replace those
     * values, and password and bet are cleared.
     */
    public static GameForm.MapCreateParam getMapCreateParamFromGame(Game game, boolean onCreate) {
        GameForm.MapCreateParam mapCreateParam=new GameForm.MapCreateParam();
        mapCreateParam.mapName=game.modifiedMapIdent.mapKey;
        mapCreateParam.gameName=game.gameName;
        mapCreateParam.password=game.password;
        if(!onCreate) mapCreateParam.isMapDesignDraft=true;
        else mapCreateParam.isMapDesignDraft=false;
        mapCreateParam.bet=game.bet;
        mapCreateParam.reliabilityFilter=game.reliabilityFilter;
        mapCreateParam.mapSizeRow= game.modifiedMapIdent.sizeRows;
        mapCreateParam.mapSizeColumn= game.modifiedMapIdent.sizeColumns;
        mapCreateParam.mapStartingUnits= WorldMap.EMapStartingUnits.MINIMAL;
        mapCreateParam.mapVisibility=game.modifiedMapIdent.mapVisiblity;
        mapCreateParam.numberOfTCs= WorldMap.EMapTCs.FEW;
        mapCreateParam.gameMode="";
        mapCreateParam.mapTechs=game.modifiedMapIdent.mapTechs;
        mapCreateParam.mapUpgrades=game.modifiedMapIdent.mapUpgrades;
        mapCreateParam.tileTerrain=game.modifiedMapIdent.tileTerrain;
        mapCreateParam.players=new GameForm.MapCreateParamPlayer[game.players.length-1];
        // The converted players replace the array allocated on the previous line.
        mapCreateParam.players=convertGamePlayersToMapCreateParamPlayer(game);
        if(onCreate){
            mapCreateParam.mapTechs=game.onCreateMapTechs;
            mapCreateParam.mapUpgrades=game.onCreateMapUpgrades;
            mapCreateParam.mapStartingUnits=game.onCreateMapStartingUnits;
            mapCreateParam.numberOfTCs=game.onCreateNumberOfTCs;
            mapCreateParam.gameMode=game.onCreateGameMode;
            mapCreateParam.isMapDesignDraft=false;
            mapCreateParam.password=null;
            mapCreateParam.bet=0;
        }
        if(onCreate) {
            mapCreateParam.maxPop = game.maxPop;
            mapCreateParam.maxWaitMinutesToTakeTurn = game.maxWaitMinutesToTakeTurn;
            mapCreateParam.maxTurnLimit=game.maxTurnLimit;
        }
        return mapCreateParam;
    }

    /**
     * Converts every player except the last entry of game.players, keeping name, race, team,
     * controller, colour, global ID and registration ID. Example: 5 game players give 4 entries.
     */
    public static GameForm.MapCreateParamPlayer[] convertGamePlayersToMapCreateParamPlayer(Game game) {
        GameForm.MapCreateParamPlayer[] players=new GameForm.MapCreateParamPlayer[game.players.length-1];
        for (int i=0; i<players.length; i++){
            Log.v("convertGamePlayers","ToMapCreateParamPlayer i:"+i+" idx:"+game.players[i].playerIndex+" name:"+game.players[i].name);
            players[i]=new GameForm.MapCreateParamPlayer(game.players[i].name, game.players[i].raceOfPlayer, game.players[i].getTeamNumber(), game.players[i].controller,game.players[i].getColor(),game.players[i].globalID,game.players[i].gcmRegID);
        }
        return players;
    }
    /**
     * Uses the same selection as above but produces starter players that also carry their player
     * index.
     */
    public static Maps.StarterPlayer[] convertGamePlayersToStarterPlayers(Game game) {
        Maps.StarterPlayer[] players=new Maps.StarterPlayer[game.players.length-1];
        for (int i=0; i<players.length; i++){
            Log.v("convertGamePlayers","ToStarterPlayers i:"+i+" idx:"+game.players[i].playerIndex+" name:"+game.players[i].name);
            players[i]=new Maps.StarterPlayer(game.players[i].playerIndex, game.players[i].name, game.players[i].controller,game.players[i].getTeamNumber(), game.players[i].raceOfPlayer,game.players[i].getColor());
        }
        return players;
    }

    /**
     * Returns the race key chosen on the row, which may be -100 or -101. Single-race games and a
     * negative index give 0.
     */
    public int getGonnaBeRaceForPlayer(int playerIndex){
        int returnVal=0;
        if(Races.isMultiRaceGame() && playerIndex>=0) {
            String playerRace = playerList.get(playerIndex).btRace.getCurrentStateKey();
            returnVal=Integer.valueOf(playerRace);
        }
        return returnVal;
    }

    /**
     * Only concrete races are checked against the account level; 0, -100 and -101 always pass.
     */
    public boolean isXPRaceMatch(int playerIndex, int xpLevel){
        if(!Races.isMultiRaceGame()) return true;
        int gonnaBeRace=getGonnaBeRaceForPlayer(playerIndex);
        if(gonnaBeRace!=0 && gonnaBeRace!=-100 && gonnaBeRace!=-101) { //a concrete race
            Races.RaceHolder holder = Races.races.get(gonnaBeRace);
            if(holder!=null && !holder.isActive(xpLevel)) return false;
        }
        return true;
    }
    /**
     * Level above which the chosen concrete race becomes active, shown in the error message; 0 for
     * non-concrete races.
     */
    public int getRaceLevelLimit(int playerPosition){
        int gonnaBeRace=getGonnaBeRaceForPlayer(playerPosition);
        if(gonnaBeRace!=0 && gonnaBeRace!=-100 && gonnaBeRace!=-101){
            return Races.races.get(gonnaBeRace).activeAboveLevel;
        }
        return 0;
    }

    /**
     * Result of reading the player rows in make, used by checksOK.
     */
    private class PlayerInfo{
        private int countHumans;
        private boolean errorBetTeamsShouldBeEqual;

        public boolean isErrorBetTeamsShouldBeEqual() {
            return errorBetTeamsShouldBeEqual;
        }

        private boolean isHumanAlreadyIdentified;
        public boolean isHumanAlreadyIdentified() {return isHumanAlreadyIdentified;}
        public int getCountHumans() {return countHumans;}
        public boolean isStupidTeaming() {return stupidTeaming;}

        private boolean stupidTeaming;

        /**
         * Fills mapCreateParam.players row by row and counts humans. The first human row with a
         * logged account gets the global ID, the registration ID and, unless map editing is on,
         * the account name. Later human rows, or any without a login, get RNDPLAYER plus the row
         * index. stupidTeaming stays true only if every row shares the first row's nonzero team.
         * Example: teams 2,2,2 give true; 2,2,0 or 1,2 give false.
         */
        public PlayerInfo make(GameForm.MapCreateParam mapCreateParam) { //it also fills the players from the UI
            isHumanAlreadyIdentified=false;
            countHumans = 0;
            // Runs before the rows are filled and reads the bet that fillMapCreateParam has
            // already set.
            checkAndSetErrorBetTeamsShouldBeEqual(mapCreateParam);
            int previousTeam = Integer.valueOf(playerList.get(0).btTeam.getCurrentStateKey());
            stupidTeaming = true;
            for (int i=0; i<playerList.size(); i++){
                PlayerRow row=playerList.get(i);
                Defines.EController  playable=Defines.EController.valueOf(row.btPlayerType.getCurrentStateKey());
                String name = row.edPlayerName.getText().toString();
                String globalID = null;
                String gcmRegID = "";
                if( playable== Defines.EController.HUMAN){
                    ++countHumans;
                    globalID=AccountDataHandler.getLoggedPlayerGlobalID();
                    if(ZTSPacket.isStrEmpty(globalID) || isHumanAlreadyIdentified){
                        globalID="RNDPLAYER"+String.valueOf(i);
                    } else {
                        if(!isMapEditingEnabled){//with map editing the name can be kept
                            name=Prefs.getString(getActivity(), "acc_name", null);
                        }
                        gcmRegID=Prefs.getString(getActivity(), "gcm_reg_id", "");
                        isHumanAlreadyIdentified=true;
                    }
                }
                int race=0;
                if(Races.isMultiRaceGame()){
                    race=Integer.valueOf(row.btRace.getCurrentStateKey());
                }
                int currentTeamNumber=Integer.valueOf(row.btTeam.getCurrentStateKey());
                if(currentTeamNumber!=previousTeam || currentTeamNumber==0) stupidTeaming=false;

                mapCreateParam.players[i]=new GameForm.MapCreateParamPlayer(name, race,currentTeamNumber, playable, Defines.EColors.valueOf(row.btColor.getCurrentStateKey()),globalID,gcmRegID);
            }
            return this;
        }

        public void checkAndSetErrorBetTeamsShouldBeEqual(GameForm.MapCreateParam mapCreateParam) {//check that all teams have the same player count
            // Compares the size of each row's team with that of the first row's team. Example:
            // teams 1,1,2 give sizes 2,2,1, so the error is set, while teams 1,1,2,2 pass. A row
            // with team 0 counts as size 1.
            errorBetTeamsShouldBeEqual=false;
            if(mapCreateParam.isBetGame()) {
                int commonSize=-1;
                for (int i = 0; i < playerList.size(); i++) {
                    int currentTeamNumber = Integer.valueOf(playerList.get(i).btTeam.getCurrentStateKey());
                    if(commonSize==-1) commonSize=countPlayersOfTeam(currentTeamNumber);
                    else if(commonSize!=countPlayersOfTeam(currentTeamNumber)) {
                        errorBetTeamsShouldBeEqual=true;
                        break;
                    }
                }

            }
        }

        public int countPlayersOfTeam(int teamNumber){
            if(teamNumber==0){
                return 1; //players without team are each on their own
            }
            int rez=0;
            for (int i = 0; i < playerList.size(); i++) {
                int currentTeamNumber = Integer.valueOf(playerList.get(i).btTeam.getCurrentStateKey());
                if (currentTeamNumber==teamNumber) rez++;
            }
            return rez;
        }
    }

    /**
     * Chat participant lookup keyed by global ID. The map is null when chat is off.
     */
    public static class PlayersData{
        public HashMap<String,PlayerData> playerDataMap;

        public boolean hasThisPlayerAmongPlayers(String playerID) {
            return playerDataMap.containsKey(playerID);
        }

        /**
         * A player is always in team with itself. Otherwise both must be known and share a nonzero
         * team. Example: teams 3 and 3 give true, teams 0 and 0 give false.
         */
        public boolean isPlayerInTeamWithPlayer(String playerID, String counterParty) {
            if(ZTSPacket.cmpString(playerID,counterParty)) return true;
            if(hasThisPlayerAmongPlayers(playerID) && hasThisPlayerAmongPlayers(counterParty)) {
                return (playerDataMap.get(playerID).team==playerDataMap.get(counterParty).team) && playerDataMap.get(playerID).team!=0;
            }
            return false;
        }
    }

    public static class PlayerData {
        public String globalID;
        public String name;
        int team;
        public Defines.EColors color;
        public PlayerData(String globalID, String name, int team, Defines.EColors color) {
            this.globalID=globalID;
            this.name=name;
            this.team=team;
            this.color=color;
        }

        /**
         * Parses the global ID as a number; a non-numeric or null ID gives 0.
         */
        public int getSafePlayerGlobalID() {
            try {
                return Integer.valueOf(globalID);
            } catch (Exception e){
                return 0;
            }

        }
    }

    /**
     * Views of one player row. The toggles' current keys are what validation and parameter
     * building read.
     */
    class PlayerRow {
        View rowView;
        EditText edPlayerName;
        ZTSMultiToggleButton btColor, btPlayerType, btRace,btTeam;
    }


}
