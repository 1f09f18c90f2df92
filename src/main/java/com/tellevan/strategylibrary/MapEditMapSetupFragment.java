/*
 * Builds a dialog for editing a scenario map's setup: intro HTML preview, map visibility,
 * upgrades, technology level, turn limits for the 2- and 3-gem rewards, and one row of controls
 * per player. All controls start from the MapIdent and Game passed through static fields before
 * the fragment is created. genPlayers rebuilds the player rows whenever the player-count toggle
 * changes. On launch, updateMapIdentAndGame reads every row, validates through checksOK, and only
 * on success writes the settings into the MapIdent and replaces the Game's player array, keeping
 * the neutral player last; Cancel closes without writing anything.
 */
package com.tellevan.strategylibrary;

import android.app.Dialog;
import android.app.DialogFragment;
import android.content.res.AssetManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines.EColors;
import com.tellevan.strategylibrary.Defines.EController;
import com.tellevan.strategylibrary.Game.GameTechLevelOption;
import com.tellevan.strategylibrary.GameForm.MapCreateParam;
import com.tellevan.strategylibrary.GameForm.MapCreateParamPlayer;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.WorldMap.EMapUpgrades;
import com.tellevan.strategylibrary.WorldMap.EMapVisibility;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton;
import com.tellevan.strategylibrary.core.ZTS.ZTSMultiToggleButton.StateItem;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.ui.BitmapHandler;

import java.util.ArrayList;

public class MapEditMapSetupFragment extends DialogFragment {

    EditText edPassword, edBet, edGameName;
    EditText edTurns2Star, edTurns3Star;
    CheckBox cbPassw, cbBet;
    ImageView imgBet;
    TextView txBet;
    LinearLayout llPlayers;
    ZTSMultiToggleButton btTechs, btUpgrades, btUnits, btTowns, btRevealed, btPlayerCnt;
    public static MapIdent initialMapIdent;	//using static var for params passing while creating fragment. Constructor with params will not help as the Android system also uses constructor without params when re-creating activity
    /**
     * Set together with initialMapIdent before the fragment is created; on a successful launch
     * this Game's player array is replaced.
     */
    public static Game initialGame;
    MapIdent mapIdent;
    Game game;
    /**
     * Stays null until the preview button is pressed with non-empty text; only then does launch
     * overwrite the map's flavour HTML.
     */
    String introToSave;
    WebView webView;
    ProgressBar progressBar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Back press and outside touches do not close the dialog, so only Cancel or a successful
        // launch dismisses it.
        setCancelable(false);
        // The static hand-off values are kept in this instance, which the caller retains, so the
        // view built again for a recreated activity finds them; the statics are cleared, so a
        // later fragment cannot pick up this map or game.
        mapIdent = initialMapIdent;
        initialMapIdent = null;
        game = initialGame;
        initialGame = null;
    }

    /**
     * Shows the web view and the spinner, then loads the HTML as inline data with no base URL; the
     * client hides the spinner when the page finishes.
     */
    public void loadWebView(String htmlPage) {
    	webView.setVisibility(View.VISIBLE);
    	progressBar.setVisibility(View.VISIBLE);
		webView.loadDataWithBaseURL(null, htmlPage, "text/html", "utf-8", null);
        WebViewClient viewClient = new WebViewClient(){
            @Override
            public void onPageFinished(WebView view, String url) {
            	progressBar.setVisibility(View.GONE);
            }
        };
        webView.setWebViewClient(viewClient);
	}
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.map_edit_map_setup, container);
        Log.e("ANR","Starting map setup view 1.");
        
		edTurns2Star = (EditText)v.findViewById(R.id.edTurns2Star);
		edTurns3Star = (EditText)v.findViewById(R.id.edTurns3Star);
		//hiding the gems, reward, towns and units for edit mode
        ((ImageView)v.findViewById(R.id.gem11)).setVisibility(View.GONE);
        ((ImageView)v.findViewById(R.id.gem21)).setVisibility(View.GONE);
        ((ImageView)v.findViewById(R.id.gem22)).setVisibility(View.GONE);
        ((ImageView)v.findViewById(R.id.gem31)).setVisibility(View.GONE);
        ((ImageView)v.findViewById(R.id.gem32)).setVisibility(View.GONE);
		((ImageView)v.findViewById(R.id.gem33)).setVisibility(View.GONE);
		((ImageView)v.findViewById(R.id.gem34)).setVisibility(View.GONE);
		((TextView)v.findViewById(R.id.txtReward)).setVisibility(View.GONE);
    	v.findViewById(R.id.llTowns).setVisibility(View.GONE);
		v.findViewById(R.id.llUnits).setVisibility(View.GONE);
		
		webView = ((WebView)v.findViewById(R.id.webViewDescription));
		webView.setBackgroundColor(Color.TRANSPARENT);
		progressBar = (ProgressBar)v.findViewById(R.id.progressBar);
		// Without intro text, both the web view and the spinner are hidden, so no empty preview
		// area remains.
		if (mapIdent.hasIntroText()) {
			loadWebView(mapIdent.getIntroTextToDisplay());	//load the intro html page into the webview
		} else {
			webView.setVisibility(View.GONE);
			progressBar.setVisibility(View.GONE);
		}
        ((TextView)v.findViewById(R.id.txtMap1)).setText("");
        ((TextView)v.findViewById(R.id.txtMap2)).setText(mapIdent.sizeRows+"x"+mapIdent.sizeColumns);
        final EditText edIntro = ((EditText)v.findViewById(R.id.edIntro));
        ((Button)v.findViewById(R.id.btIntro)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Empty editor text is ignored, so the preview and the value to save are not
				// cleared by accident.
				if (!ZTSPacket.isStrEmpty(edIntro.getText().toString())) {
					introToSave = edIntro.getText().toString();
					loadWebView(introToSave);
				}
			}
        });
        ((Button)v.findViewById(R.id.btIntroLoad)).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				if (mapIdent.hasIntroText()) {
					// Copies the stored intro into the editor for editing, unlike the preview,
					// which uses the display form of the text.
					edIntro.setText(mapIdent.getIntroText());
				}
			}
        });
        StateItem[] mapVisibilityItems = new StateItem[] {
        		new StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_fog), null, EMapVisibility.FOG.name()),
        		new StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_reveal), null, EMapVisibility.REVEALED.name()),
        		new StateItem(Lang.getString(R.string.dialog_game_setup_no_map_vis_terrain), null, EMapVisibility.TERRAIN.name()),
        };
		// The indexes follow the array order FOG=0, REVEALED=1, TERRAIN=2; any other visibility
		// value keeps the default REVEALED.
		int mapVisiblityIndex = 1;
		btRevealed = (ZTSMultiToggleButton)v.findViewById(R.id.btRevealed);
		switch (mapIdent.mapVisiblity) {
		case REVEALED:
			mapVisiblityIndex = 1;
			break;
		case FOG:
			mapVisiblityIndex = 0;
			break;
		case TERRAIN:
			mapVisiblityIndex = 2;
			break;
		}
		btRevealed.initButton(mapVisibilityItems, mapVisiblityIndex);
		//for scenario maps units should not be available
		((ZTSMultiToggleButton)v.findViewById(R.id.btUnits)).setVisibility(View.GONE);
        
        llPlayers = (LinearLayout)v.findViewById(R.id.llPlayers);
        // Options run from 1 to MAX_PLAYERS, and each key equals its label, so genPlayers can
        // parse the key as the row count.
        StateItem[] playerCnt = new StateItem[Defines.MAX_PLAYERS];
		for (int i=0; i<Defines.MAX_PLAYERS; i++) {
			playerCnt[i] = new StateItem(String.valueOf((i+1)), null, String.valueOf((i+1)));
		}
		btPlayerCnt = (ZTSMultiToggleButton)v.findViewById(R.id.btPlayerCnt);
		// Index is count minus one, e.g. three starter players select index 2, whose key is "3".
		btPlayerCnt.initButton(playerCnt, mapIdent.starterPlayer.length-1);
		btPlayerCnt.setOnClickListener(new View.OnClickListener() { //we need to set the listener AFTER the button init is done, then only the position will be updated and if we run the generate players now, the old position of ZTSSwitchButton will still be 0 for several ms!!!!!!!!!

			@Override
            public void onClick(View v) {		//using listener to catch changes from the ZTSSwitchButton
				// Rows are rebuilt from the MapIdent, so unsaved edits in the existing rows are
				// lost when the count changes.
				genPlayers(mapIdent);
            }
		});
        
 		StateItem[] upgrades = new StateItem[] {
 				new StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_no), null, EMapUpgrades.NO.name()),
 				new StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_only_units), null, EMapUpgrades.ONLY_UNITS.name()),
 				new StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_few), null, EMapUpgrades.FEW.name()),
 				new StateItem(Lang.getString(R.string.dialog_game_setup_upgrades_many), null, EMapUpgrades.MANY.name()),
 				};
 		btUpgrades = (ZTSMultiToggleButton)v.findViewById(R.id.btUpgrades);
        // Selected by the enum name as key rather than by position.
        btUpgrades.initButton(upgrades, mapIdent.mapUpgrades.name());
		//for scenario maps towns should not be available
		((ZTSMultiToggleButton)v.findViewById(R.id.btTowns)).setVisibility(View.GONE);
        
		// Getting and initializing the technologies option
 		ArrayList<StateItem> techsItemsLst = new ArrayList<StateItem>();
 		// Uses the game's configured tech options, skipping null entries; otherwise it offers just
 		// "all" and "none". The initial choice matches mapIdent.mapTechs by key.
 		if (Game.hasGameTechLevelOptions()) {
	    	for (GameTechLevelOption gtlo : Game.gameTechLevelOptions) {
	    		if (gtlo != null) {
	    			techsItemsLst.add(new StateItem(Lang.getString(gtlo.optionLabel), null, gtlo.optionCode));
	    		}
			}
 		} else {
 			techsItemsLst.add(new StateItem(Lang.getString(R.string.dialog_game_setup_techs_all), null, Game.TECHS_ALL));
 			techsItemsLst.add(new StateItem(Lang.getString(R.string.dialog_game_setup_techs_no), null, Game.TECHS_NONE));
 		}
 		btTechs = (ZTSMultiToggleButton)v.findViewById(R.id.btTechs);
 		btTechs.initButton(techsItemsLst, mapIdent.mapTechs);
         
		// Shown as plain numbers; checksOK parses them again on launch and rejects non-numeric
		// text.
		edTurns2Star.setText(String.valueOf(mapIdent.maxTurnsFor2Star));
		edTurns3Star.setText(String.valueOf(mapIdent.maxTurnsFor3Star));

        // Must run after btPlayerCnt is initialised, because genPlayers reads the row count from
        // its current key.
        genPlayers(mapIdent);
        
        ((Button)v.findViewById(R.id.btLaunch)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
					// Dismisses only when validation passes and the write-back is done; otherwise
					// the warning dialog appears and this dialog stays open.
					if (updateMapIdentAndGame(mapIdent, game)) {
	                	dismiss();
					}
                }
         });
        
        ((Button)v.findViewById(R.id.btCancel)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        // Leaves the MapIdent and the Game untouched, including any intro that was
                        // previewed.
                        dismiss();
                }
         });

        Log.e("ANR","Starting map setup view 2.");
        return v;
    }
    
 
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		// The window gets a black background at alpha 130 of 255 (about half opaque) and is sized
		// to its content, centred.
		Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
		LayoutInflater layoutInflater = getActivity().getLayoutInflater();
		View view = layoutInflater.inflate(R.layout.map_edit_map_setup, null);

		ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
		colorDrawable.setAlpha(130);
		dialog.getWindow().setBackgroundDrawable(colorDrawable);
		dialog.getWindow().setContentView(view);
		
		WindowManager.LayoutParams params = dialog.getWindow().getAttributes();
		params.width = WindowManager.LayoutParams.WRAP_CONTENT;
		params.height = WindowManager.LayoutParams.WRAP_CONTENT;
		params.gravity = Gravity.CENTER;
		
		return dialog;
	}
	
	/**
	 * Holds one player row's view and controls; a row's position in playerList is the player index
	 * used at launch.
	 */
	class PlayerRow {
		View rowView;
		EditText edPlayerName;
		ZTSMultiToggleButton btTeam, btPlayerType;
		ZTSMultiToggleButton btColor, btRace;
	}
	
	ArrayList<PlayerRow> playerList;
	/**
	 * Discards every existing row and builds PLAYER_CNT new ones. Row i takes its values from
	 * starterPlayer[i] when that exists; otherwise it uses defaults: human for row 0 and hard AI
	 * after that, no team, the i-th colour, and a numbered default name.
	 */
	public void genPlayers(MapIdent mapIdent) {
		final int PLAYER_CNT = Integer.valueOf(btPlayerCnt.getCurrentStateKey());
		llPlayers.removeAllViews();
		playerList = new ArrayList<MapEditMapSetupFragment.PlayerRow>();
		AssetManager assetManager = getActivity().getAssets();
		for (int i=0; i<PLAYER_CNT; i++) {
			boolean isHuman = (i==0);
			PlayerRow pr = new PlayerRow();
			pr.rowView = getActivity().getLayoutInflater().inflate(R.layout.fragment_game_setup_player, llPlayers, false);
			pr.edPlayerName = (EditText)pr.rowView.findViewById(R.id.edPlayerName);
			pr.btColor = (ZTSMultiToggleButton)pr.rowView.findViewById(R.id.btColor);
			pr.btTeam = (ZTSMultiToggleButton)pr.rowView.findViewById(R.id.btTeam);
			pr.btPlayerType = (ZTSMultiToggleButton)pr.rowView.findViewById(R.id.btPlayerType);
			pr.btRace = (ZTSMultiToggleButton)pr.rowView.findViewById(R.id.btRace);
			
			//TEAM
			StateItem[] teams = new StateItem[Defines.MAX_TEAMS+1];
			for (int t=0; t<Defines.MAX_TEAMS+1; t++) {
				String teamName = String.valueOf(t);
				if (t==0) teamName = "-";
				teams[t] = new StateItem(teamName, null, String.valueOf(t));
			}
			int teamIndex = 0;
			if (mapIdent.starterPlayer.length > i) {
				teamIndex = mapIdent.starterPlayer[i].team;
			}
			// The flag is always true, so the team toggle is always enabled here.
			boolean instantTeaming = true;
			if (instantTeaming) {
				pr.btTeam.setEnabled(instantTeaming);//we use instant teaming even for map setup
			}
			pr.btTeam.initButton(teams, teamIndex);
			
			//PLAYER TYPE
			
			// Multi-player is only available for multi-scenario makers
			boolean showMultiPlayerOption = AccountFragment.isUserMultiScenarioMaker(ZTSApplication.getContext());
			StateItem[] playerTypes;
			if (showMultiPlayerOption) {
				playerTypes = new StateItem[] {
						new StateItem(Lang.getString(R.string.player_type_human), null, Defines.EController.HUMAN.name()),
						new StateItem(Lang.getString(R.string.player_type_ai_hard), null, Defines.EController.AI1.name()),
						new StateItem(Lang.getString(R.string.player_type_ai_easy), null, EController.AI2.name()),
						new StateItem(Lang.getString(R.string.player_type_multiplayer), null, Defines.EController.MULTIPLAYER.name())
						};
			} else {
				playerTypes = new StateItem[] {
						new StateItem(Lang.getString(R.string.player_type_human), null, Defines.EController.HUMAN.name()),
						new StateItem(Lang.getString(R.string.player_type_ai_hard), null, Defines.EController.AI1.name()),
						new StateItem(Lang.getString(R.string.player_type_ai_easy), null, EController.AI2.name())
						};
			}

			// Rows beyond the starter players default to human for the first row and hard AI for
			// the others. Stored HUMAN selects 0, AI2 (easy) selects 2, and MULTIPLAYER selects 3
			// only when that option is offered. Any other controller selects index 1.
			int playerTypeIndex = isHuman?0:1;
			if (mapIdent.starterPlayer.length > i) {
				playerTypeIndex = 1;
				if (mapIdent.starterPlayer[i].controllerType == Defines.EController.HUMAN) {
					playerTypeIndex = 0;
				} else if (mapIdent.starterPlayer[i].controllerType == Defines.EController.AI2) {
					playerTypeIndex = 2;
				} else if (showMultiPlayerOption && mapIdent.starterPlayer[i].controllerType == Defines.EController.MULTIPLAYER) {
					playerTypeIndex = 3;
				}
			}
			pr.btPlayerType.setEnabled(true);
			pr.btPlayerType.initButton(playerTypes, playerTypeIndex);
			
			//RACE
			if (!Races.isMultiRaceGame()) {
				pr.btRace.setVisibility(View.GONE);
			} else {
				ArrayList<StateItem> racesLst = new ArrayList<StateItem>();
				// The race list comes from the game-setup helper; new rows pass key "-100", and
				// existing rows pass the stored race code, selected by key.
				GameSetupFragment.makeRaceStatesList(assetManager, racesLst, true, true);
				pr.btRace.setShowToastOnClick(true);
				StateItem[] races = racesLst.toArray(new StateItem[racesLst.size()]);
				int raceCode = -100;
				if (mapIdent.starterPlayer.length > i) {
					raceCode = mapIdent.starterPlayer[i].race;
				}
				pr.btRace.setEnabled(true);
				pr.btRace.initButton(races, String.valueOf(raceCode));
			}
			
			//COLOR
			EColors imgPlayerColors[] = Defines.getPlayerColors(false);
	        StateItem[] colors = new StateItem[imgPlayerColors.length];
			for (int c=0; c<imgPlayerColors.length; c++) {
	        	Drawable dr = BitmapHandler.getPlayerColorChooserDrawable(imgPlayerColors[c]);
	        	colors[c] = new StateItem("", dr, imgPlayerColors[c].name());
	        }
			// New rows default to the colour at their own position, and existing rows keep this
			// index when their stored colour is null or not among the offered colours.
			int colorIndex = i;
			if (mapIdent.starterPlayer.length > i) {
				EColors playerColor = mapIdent.starterPlayer[i].color;
				if (playerColor != null) {
					for (int k=0; k<imgPlayerColors.length; k++) {
						if (playerColor == imgPlayerColors[k]) {
							colorIndex = k;
						}
					}
				}
			}
			pr.btColor.setEnabled(true);
			pr.btColor.initButton(colors, colorIndex);
			
			// Default names append the 1-based row number, e.g. the third row gets the default
			// label followed by "3".
			String playerName = Lang.getString(R.string.dialog_game_setup_playername_default) + (i+1);
			if (mapIdent.starterPlayer.length > i) {
				playerName = mapIdent.starterPlayer[i].name;
			}
			pr.edPlayerName.setText(playerName);
			
			// Adding to the layout and to playerList in the same order keeps list index equal to
			// row position.
			llPlayers.addView(pr.rowView);
			playerList.add(pr);
		}
	}

	/**
	 * Returns true when every check passes; otherwise it shows one warning and returns false
	 * without waiting for the user.
	 */
	private boolean checksOK(boolean playersAllOnSameTeam, int humanCount, boolean multiPlayer, MapIdent mapIdent) {
		Integer error = null;
		boolean turnSettingOK = false;
		//check the turns for 2 gems are not fewer than the turns for 3 gems
		try {
			int firstStarTurns = Integer.valueOf(edTurns2Star.getText().toString());
			int secondStarTurns = Integer.valueOf(edTurns3Star.getText().toString());
			if (firstStarTurns >= secondStarTurns) {
				turnSettingOK = true;
			}
		} catch (Exception e) {
			turnSettingOK = false;
		}
		//first do checks user-selections
		if (multiPlayer && humanCount > 1) {
			error = R.string.dialog_game_setup_launch_one_human_while_multi;
		} else if (playerList.size()==1) {
			error = R.string.dialog_game_setup_launch_stupid_playernumber;
		} else if (playersAllOnSameTeam) {
			error = R.string.dialog_game_setup_launch_stupid_teaming;
		} else if (!turnSettingOK) {
			error = R.string.dialog_map_setup_check_bad_turnnumbers;
		}
		if (error!=null) {
			// The warning has only an OK button, which just closes the warning; this dialog stays
			// open for corrections.
			final ArtDialog artDialog = ArtDialog.makeArtDialog(getActivity());
			artDialog.txtTitle.setText(R.string.ZTS_Warning);
			artDialog.txtMsg.setText(error.intValue());
			artDialog.btCancel.setVisibility(View.GONE);
			artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                        artDialog.cancel();
                }
         	});
			artDialog.show();
			return false;
		}
		return true;
	}
	
	public void switchMode() {
		
	}

	public boolean updateMapIdentAndGame(MapIdent mapIdent, Game game) {
		boolean multiPlayer = false;
		// A single multiplayer row marks the whole map as multiplayer, which checksOK and the map
		// type below depend on.
		for (int i=0; i<playerList.size(); i++) {
			if (Defines.EController.valueOf(playerList.get(i).btPlayerType.getCurrentStateKey()) == Defines.EController.MULTIPLAYER) {
				multiPlayer = true;
			}
		}
		String globalID;
		int teamNr, raceCfg, firstPlayerTeamNr;
		EController pt;
		EColors pc;
		// Row 0's team is the reference for the all-on-one-team check.
		firstPlayerTeamNr = Integer.valueOf(playerList.get(0).btTeam.getCurrentStateKey());
		MapCreateParam mcp = new MapCreateParam();
		mcp.players = new MapCreateParamPlayer[playerList.size()];
		boolean playersAllOnSameTeam = true;
		int humanCount = 0;
		//create all player info based on player edit panels
		for (int i=0; i<playerList.size(); i++) {
			String playerGCMRegId = "";
			PlayerRow player = playerList.get(i);
			pt = EController.valueOf(player.btPlayerType.getCurrentStateKey());
			String playerName = player.edPlayerName.getText().toString();
			if (pt == Defines.EController.HUMAN) {
				humanCount++;
				// Human players get an ID built from their index, e.g. "RNDPLAYER2"; other players
				// start with null, which is filled in later for newly created players.
				globalID = "RNDPLAYER" + String.valueOf(i);
			} else {
				globalID = null;
			}
			raceCfg = 0;
			if (Races.isMultiRaceGame()) {
				raceCfg = Integer.valueOf(player.btRace.getCurrentStateKey());
			}
			teamNr = Integer.valueOf(player.btTeam.getCurrentStateKey());
			// The flag stays true only if every row has the same nonzero team as row 0; e.g. teams
			// 2,2,2 stay true and fail validation, while 1,1,2 or any "-" clear it.
			if (teamNr != firstPlayerTeamNr || teamNr == 0) {
				playersAllOnSameTeam = false;
			}
			pc = Defines.EColors.valueOf(player.btColor.getCurrentStateKey());
			mcp.players[i] = new MapCreateParamPlayer(playerName, raceCfg, teamNr, pt, pc, globalID, playerGCMRegId);
		}
		boolean itsTimeToLaunch = checksOK(playersAllOnSameTeam, humanCount, multiPlayer, mapIdent);

		//if all data is OK, fill the map param into the map ident and the game
		if (itsTimeToLaunch) {
			//set the map specifications into mapIdent
			mapIdent.mapVisiblity = EMapVisibility.valueOf(btRevealed.getCurrentStateKey());
			mapIdent.mapTechs = btTechs.getCurrentStateKey();
			mapIdent.mapUpgrades = EMapUpgrades.valueOf(btUpgrades.getCurrentStateKey());
			if (introToSave != null) {
				mapIdent.flavourHtmlText = introToSave;		//setting the intro text
			}
			// These parses cannot fail here, because checksOK has already parsed the same text.
			mapIdent.maxTurnsFor2Star = Integer.valueOf(edTurns2Star.getText().toString());
			mapIdent.maxTurnsFor3Star = Integer.valueOf(edTurns3Star.getText().toString());
			//remove the units of the players that were dropped
			if (mapIdent.starterPlayer.length > mcp.players.length) {
				for (int k=mcp.players.length; k<mapIdent.starterPlayer.length; k++) {
					game.mWorldMap.deleteAllPlayerUnits(game.getPlayerByPlayerIndex(mapIdent.starterPlayer[k].playerNr));
				}
			}
			// One extra slot holds the neutral player, which stays last.
			Player[] players = new Player[mcp.players.length+1];
			for(int i=0; i<mcp.players.length; i++) {
				String gcmid = null;
				// game.players.length-1 leaves out the trailing neutral player, so existing player
				// objects are reused by index. E.g. three players plus neutral and a new count of
				// five: indexes 0 to 2 are reused, and 3 and 4 are created.
				if (i<(game.players.length-1)) {
					players[i] = game.players[i];
				} else {
					// New players without a global ID get "MULTI_i" for multiplayer or "AI_i" for
					// AI controllers.
					gcmid = mcp.players[i].playerGlobalID;
					if (gcmid == null) {
						if (mcp.players[i].controllerType == Defines.EController.MULTIPLAYER) {
							gcmid = "MULTI_" + i;
						} else if (mcp.players[i].isAiPlayer()) {
							gcmid = "AI_" + i;
						}
					}
					players[i] = new Player(gcmid, game.mWorldMap, mcp.players[i].name, mcp.players[i].color, mcp.players[i].controllerType, mcp.players[i].race, mcp.players[i].team, mcp.players[i].playerGcmRegID, i);
				}
				// Applied to reused and new players alike, so every player matches its row's
				// current selections.
				players[i].name = mcp.players[i].name;
				players[i].raceOfPlayer = mcp.players[i].race;
				players[i].controller = mcp.players[i].controllerType;
				players[i].setColor(mcp.players[i].color);		//reset the colors, so that even already defined players are always correct
				players[i].setTeamNumber(mcp.players[i].team);
			}
			players[mcp.players.length] = game.playerNeutral;	//adding another players for the neutral buildings and units
			game.players = players;
			// Must follow the array replacement so alliances are computed from the new team
			// numbers.
			game.setPlayerAllyRelationsBasedOnTeamNr();

			// Any multiplayer row makes this a multiplayer scenario; otherwise the map type is set
			// to TUTO.
			if (multiPlayer) {
				mapIdent.mapType = Maps.EMapTypes.MP_SCENARIO;
			} else {
				mapIdent.mapType = Maps.EMapTypes.TUTO;
			}
		}
		return itsTimeToLaunch;
	}
    
}
