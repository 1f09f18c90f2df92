/*
 * Shows a dialog where the user names a new map, enters its row and column counts and picks a
 * kind, then starts GameForm in modify mode with a draft map design. Pressing Create runs
 * checkSettings, which parses the two size fields and either shows a warning dialog or reports
 * success plus whether the size exceeds the preferred limit. In that case a second dialog asks for
 * confirmation before the start runs. The two start methods and the static
 * startRandomGameBasedOnRandomMap hand their parameters to GameForm through its static fields,
 * which are filled before startActivity. onCreateDialog gives the window a dimmed, centered look.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;

public class MapEditTypeSetupFragment extends DialogFragment {
	
    @Override
	public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    }
    
    /**
     * The view fields are bound in onCreateView and read by checkSettings and the start methods,
     * so they stay null until onCreateView has run.
     */
    Button btCreate;
    
    RadioButton rbRandom;
    RadioButton rbSkirmish;
    RadioButton rbRPG;
    EditText edMapName;
    EditText edSizeRow;
    EditText edSizeColumn;
    
    /**
     * Returns (valid, warn). The first value is false when a message dialog was shown. The second
     * is true only for valid input where a side exceeds the preferred size.
     */
    private Pair<Boolean, Boolean> checkSettings() {
    	String msgShow = null;
    	// The sizes start at Integer.MAX_VALUE so that text which fails to parse ends up counted
    	// as too big and not as zero.
    	int rrR = Integer.MAX_VALUE;
    	int rrC = Integer.MAX_VALUE;
    	try {
			// If the row parses but the column does not, rrR keeps the parsed value while rrC
			// stays at MAX_VALUE.
			rrR = Integer.valueOf(edSizeRow.getText().toString());
			rrC = Integer.valueOf(edSizeColumn.getText().toString());
		} catch (Exception e) {}

    	// The emptiness check comes first, so blank fields get the missing-size message rather
    	// than the too-big one. Only one message is chosen, in the order missing size, too large,
    	// missing name.
    	if (ZTSPacket.isStrEmpty(edSizeRow.getText().toString()) ||
		   ZTSPacket.isStrEmpty(edSizeColumn.getText().toString())) {
    		msgShow = Lang.getString(R.string.map_edit_type_err_no_map_size);
    	} else {
    		// Non-numeric text also lands here, because its size is still MAX_VALUE.
    		if (rrR > Defines.getMaxMapSize() || rrC > Defines.getMaxMapSize()) {
    			msgShow = Lang.getString(R.string.map_edit_type_err_big_map_size1, String.valueOf(Defines.getMaxMapSize()));
    		} else {
    			if (ZTSPacket.isStrEmpty(edMapName.getText().toString())) {
    				msgShow = Lang.getString(R.string.map_edit_type_err_no_map_name);
    			}
    		}    		
    	}
    	
    	if (msgShow != null) {
    		final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
		 	dialog.txtTitle.setText(R.string.ZTS_Warning);
		 	dialog.txtMsg.setText(msgShow);
		 	dialog.btOK.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.cancel();
				}
			});
		 	dialog.show();
    		return new Pair<Boolean, Boolean>(false, false);
    		
    	} else {
    		// This compares against the preferred limit, which is separate from the hard limit
    		// above. For example, a row count of 40 that is within the maximum but above the
    		// preferred limit returns (true, true).
    		boolean canDisplayMapSizeWarning = rrR > Defines.getMaxMapSizePreferred() || rrC > Defines.getMaxMapSizePreferred();
    		return new Pair<Boolean, Boolean>(true, canDisplayMapSizeWarning);
    	}    	
    }
    
    /**
     * Builds a FIX-type map with no players. The sizes are parsed again here, which relies on
     * checkSettings having parsed them successfully first.
     */
    private void startRandomGame() {
    	String mapKey = Maps.getCustomMapID();
    	MapIdent mapIdent = new MapIdent(mapKey,
    			Maps.EMapTypes.FIX,
    			mapKey, edMapName.getText().toString(), Integer.valueOf(edSizeRow.getText().toString()).intValue(), Integer.valueOf(edSizeColumn.getText().toString()).intValue(), null);
		// A fresh MapCreateParam replaces any left from an earlier launch, so no settings carry
		// over.
		GameForm.createThisGame = new GameForm.MapCreateParam();
		
		GameForm.isModifyMode = true;
		// Units modify mode mirrors the map modify mode, so both are on.
		GameForm.isModifyUnitsMode = GameForm.isModifyMode;
		GameForm.createThisGameModifyMapIdent = mapIdent;
		
		GameForm.createThisGame.isMapDesignDraft = true;
		// The generated custom ID serves as both map key and file name and is also used as the
		// create param's map name.
		GameForm.createThisGame.mapName = mapKey;
	
		GameForm.createThisGame.gameName = null;
		GameForm.createThisGame.password = null;
		GameForm.createThisGame.bet = null;
		
		GameForm.createThisGame.mapSizeRow = mapIdent.sizeRows;
		GameForm.createThisGame.mapSizeColumn = mapIdent.sizeColumns;
		GameForm.createThisGame.mapStartingUnits = WorldMap.EMapStartingUnits.FEW;
		GameForm.createThisGame.mapVisibility = WorldMap.EMapVisibility.REVEALED;
		GameForm.createThisGame.numberOfTCs = WorldMap.EMapTCs.FEW;
		GameForm.createThisGame.mapTechs = Game.TECHS_NONE;
		GameForm.createThisGame.gameMode = "";
		
		GameForm.createThisGame.mapUpgrades = WorldMap.EMapUpgrades.ONLY_UNITS;
		GameForm.createThisGame.tileTerrain = null;
		// An empty array is used rather than null, so the random map starts with zero players.
		GameForm.createThisGame.players = new GameForm.MapCreateParamPlayer[0];
			
		Intent intent = new Intent(getActivity(), GameForm.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		// befLaunch is called before startActivity so that it runs before GameForm is started.
		GameSetupFragment.befLaunch(getActivity());
		startActivity(intent);
    }
    
    /**
     * Starts a draft copy of an existing map from outside this dialog, with the same GameForm
     * settings as startRandomGame but sizes taken from the given map.
     */
    public static void startRandomGameBasedOnRandomMap(Activity activity, MapIdent mapIdent) {
    	// All of the following assignments go to the object returned by cloneMe, under a fresh
    	// custom ID that is set as both fileName and mapKey.
    	MapIdent mi = mapIdent.cloneMe();
    	mi.fileName = mi.mapKey = Maps.getCustomMapID();
    	mi.mapType = Maps.EMapTypes.FIX; 
    	// The publishing flag, starter player, star-turn limits, flavour text and triggers are
    	// reset, so the copy carries none of the source map's campaign data.
    	mi.isPublishedOnDeviceDesignedMap = false; 
    	mi.starterPlayer = null;
    	mi.maxTurnsFor2Star = 0;
    	mi.maxTurnsFor3Star = 0;
    	mi.flavourHtmlText = null;
		mi.triggers = null;
    	
    	GameForm.createThisGame = new GameForm.MapCreateParam();
			
		GameForm.isModifyMode = true;
		GameForm.isModifyUnitsMode = GameForm.isModifyMode;
		GameForm.createThisGameModifyMapIdent = mi;
		
		GameForm.createThisGame.isMapDesignDraft = true;
		GameForm.createThisGame.mapName = mi.mapKey;
	
		GameForm.createThisGame.gameName = null;
		GameForm.createThisGame.password = null;
		GameForm.createThisGame.bet = null;
		
		GameForm.createThisGame.mapSizeRow = mi.sizeRows;
		GameForm.createThisGame.mapSizeColumn = mi.sizeColumns;
		GameForm.createThisGame.mapStartingUnits = WorldMap.EMapStartingUnits.FEW;
		GameForm.createThisGame.mapVisibility = WorldMap.EMapVisibility.REVEALED;
		GameForm.createThisGame.numberOfTCs = WorldMap.EMapTCs.FEW;
		GameForm.createThisGame.mapTechs = Game.TECHS_NONE;
		GameForm.createThisGame.gameMode = "";
		
		GameForm.createThisGame.mapUpgrades = WorldMap.EMapUpgrades.ONLY_UNITS;
		GameForm.createThisGame.tileTerrain = null;
		GameForm.createThisGame.players = new GameForm.MapCreateParamPlayer[0];
			
		Intent intent = new Intent(activity, GameForm.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		GameSetupFragment.befLaunch(activity);
		activity.startActivity(intent);
    }
        
    /**
     * Builds a TUTO-type map with two players: P1, a human in blue, and P2, AI1 in green. Both
     * start at 0,0.
     */
    private void startSkirmishGame() {
    	String mapKey = Maps.getCustomMapID();
    	MapIdent mapIdent = new MapIdent(mapKey,
    			 Maps.EMapTypes.TUTO, 
    			 mapKey, edMapName.getText().toString(), Integer.valueOf(edSizeRow.getText().toString()).intValue(), Integer.valueOf(edSizeColumn.getText().toString()).intValue(), null);
		GameForm.createThisGame = new GameForm.MapCreateParam();
		
		GameForm.isModifyMode = true;
		GameForm.isModifyUnitsMode = GameForm.isModifyMode;
		GameForm.createThisGameModifyMapIdent = mapIdent;
		
		GameForm.createThisGame.isMapDesignDraft = true;
		GameForm.createThisGame.mapName = mapKey;
	
		GameForm.createThisGame.gameName = null;
		GameForm.createThisGame.password = null;
		GameForm.createThisGame.bet = null;
		
		GameForm.createThisGame.mapSizeRow = mapIdent.sizeRows;
		GameForm.createThisGame.mapSizeColumn = mapIdent.sizeColumns;
		GameForm.createThisGame.mapStartingUnits = WorldMap.EMapStartingUnits.FEW;
		GameForm.createThisGame.mapVisibility = WorldMap.EMapVisibility.REVEALED;
		GameForm.createThisGame.numberOfTCs = WorldMap.EMapTCs.FEW;
		GameForm.createThisGame.mapTechs = Game.TECHS_NONE;
		GameForm.createThisGame.gameMode = "";
		
		GameForm.createThisGame.mapUpgrades = WorldMap.EMapUpgrades.ONLY_UNITS;
		GameForm.createThisGame.tileTerrain = null;
		// The array length must match the two entries filled below, or GameForm would receive a
		// null player slot.
		GameForm.createThisGame.players = new GameForm.MapCreateParamPlayer[2];
		GameForm.MapCreateParamPlayer temp = new GameForm.MapCreateParamPlayer("P1", 0, 0, Defines.EController.HUMAN, Defines.EColors.BLUE, "GlobalID1", null);
		GameForm.createThisGame.players[0] = temp;
		temp = new GameForm.MapCreateParamPlayer("P2", 0, 0, Defines.EController.AI1, Defines.EColors.GREEN, "GlobalID2", null);
		GameForm.createThisGame.players[1] = temp;
			
		Intent intent = new Intent(getActivity(), GameForm.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		GameSetupFragment.befLaunch(getActivity());
		startActivity(intent);
    }
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View layout = inflater.inflate(R.layout.map_edit_type_setup_fragment, container);
		
		btCreate = (Button)layout.findViewById(R.id.btCreate);
		btCreate.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// checkSettings already shows its own error dialog, so a failed validation only
				// needs to skip the start here.
				Pair<Boolean, Boolean> tmp = checkSettings();
				boolean validation = tmp.first;
				boolean warnMapSize = tmp.second;
				
				if (validation) {
					// The random radio button selects startRandomGame. Any other checked button,
					// rbRPG included, runs startSkirmishGame. The dialog is dismissed after
					// launching.
					final Runnable startGame = () -> {
						if (rbRandom.isChecked()) {
							startRandomGame();
						} else {
							startSkirmishGame();
						}
						dismiss();
					};
					// For oversized but allowed maps, the start waits for OK in a warning dialog.
					// The Cancel button is made visible there, and no start is tied to it.
					if (warnMapSize) {
						final VisualPack.ArtDialog dialog = VisualPack.ArtDialog.makeArtDialog(getActivity());
					 	dialog.txtTitle.setText(R.string.ZTS_Warning);
					 	dialog.txtMsg.setText(Tools.getTextID("mapedit_game_warn_mapsize"));
					 	dialog.btOK.setOnClickListener(new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								startGame.run();
								dialog.cancel();
							}
						});
					 	dialog.btCancel.setVisibility(View.VISIBLE);
					 	dialog.show();					 	
					} else {
						startGame.run();
					}
				}
			}
		});
		
		edMapName = (EditText)layout.findViewById(R.id.edMapName);
	    edSizeRow = (EditText)layout.findViewById(R.id.edSizeRow);
	    edSizeColumn = (EditText)layout.findViewById(R.id.edSizeColumn);
	    
	    rbSkirmish = (RadioButton)layout.findViewById(R.id.rbSkirmish);
	    rbRandom = (RadioButton)layout.findViewById(R.id.rbRandom);
	    rbRPG = (RadioButton)layout.findViewById(R.id.rbRPG);
	    
	    RadioGroup rgRadioGroup = (RadioGroup)layout.findViewById(R.id.rgRadioGroup);
	    TextView txSkirmish = (TextView)layout.findViewById(R.id.txSkirmish);
	    TextView txRandom = (TextView)layout.findViewById(R.id.txRandom); 
	    TextView txRPG = (TextView)layout.findViewById(R.id.txRPG); 
	    
	    // The RPG option is hidden entirely unless the Defines flag enables it.
	    if (!Defines.IS_RPG_ON) {
	    	rbRPG.setVisibility(View.GONE);
	    }
		    
	    // Only the skirmish description keeps its layout visibility at first; the other two stay
	    // hidden until their button is checked.
	    txRandom.setVisibility(View.GONE);
	    txRPG.setVisibility(View.GONE);
	    // Every selection hides all three descriptions first and then shows the one matching the
	    // checked id, so only one is ever visible.
	    rgRadioGroup.setOnCheckedChangeListener((RadioGroup group, int checkedId) -> {
	    	txSkirmish.setVisibility(View.GONE);
	    	txRandom.setVisibility(View.GONE);
	    	txRPG.setVisibility(View.GONE);
	    	
	    	if (checkedId == R.id.rbSkirmish) {
	    		txSkirmish.setVisibility(View.VISIBLE);
	    	} else if (checkedId == R.id.rbRandom) {
	    		txRandom.setVisibility(View.VISIBLE);
	    	} else if (checkedId == R.id.rbRPG) {
	    		txRPG.setVisibility(View.VISIBLE);
	    	}
	    });
	    	    
		return layout;
	}
	
    public void switchMode() {

	}

	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // This inflates the same layout as onCreateView and sets it as the window's content.
        Dialog dialog = new Dialog(getActivity(), R.style.Theme_Transparent_Light);
		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.map_edit_type_setup_fragment , null);
		
		// set background transparency
		ColorDrawable colorDrawable = new ColorDrawable(Color.BLACK);
		// An alpha of 130 out of 255 makes the black background about half opaque, which dims what
		// lies behind the dialog.
		colorDrawable.setAlpha(130);
		
		dialog.getWindow().setBackgroundDrawable(colorDrawable);
		dialog.getWindow().setContentView(view);
		
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();

		// Wrap-content size plus centered gravity keeps the dialog sized to its layout in the
		// middle of the screen.
		lp.width = WindowManager.LayoutParams.WRAP_CONTENT;
		lp.height = WindowManager.LayoutParams.WRAP_CONTENT;

		lp.gravity = Gravity.CENTER;
		
		// A tap outside the window cancels the dialog.
		dialog.setCanceledOnTouchOutside(true);		
        
        return dialog;
    }
}
