/*
 * Hosts the map editor's trigger-editing dialog fragment and builds the in-game map editor menu
 * dialog through static helpers. getMenuDialog inflates the menu layout and hands it to one
 * addMenuButton helper per button. Each helper wires a click handler and enables or hides its
 * button based on the map type, user permissions and feature flags in Defines. The
 * send-to-developers path runs checkMapBeforeSendingToDev and then askDetailsAndSend. Its
 * questionnaire is filled by the lookup helpers and parsed back into the modified map ident by
 * askDetailsAndSendCheckErrors before an email is sent. The static lookup lists and cached answers
 * are shared across those helpers, and the static game form is stored before this activity is
 * started.
 */
package com.tellevan.strategylibrary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.library.zts.ZTSPacket;
import com.library.zts.ZTSPacket.CustomDialogParams;
import com.tellevan.strategylibrary.LocalSaveManager.ESaveGameOptions;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.account.UserPermissions;
import com.tellevan.strategylibrary.core.FragmentActivityLocalized;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.files.LoadMaps;
import com.tellevan.strategylibrary.files.LoadMaps.MapListHolderCategory;
import com.tellevan.strategylibrary.files.LoadMaps.MapsListLoadGroup;
import com.tellevan.strategylibrary.files.LoadMaps.MapsListLoadItem;
import com.tellevan.strategylibrary.map.MapIdent;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.Maps.EMapTypes;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;
import com.tellevan.strategylibrary.unit.UnitEditActivity;

import java.util.ArrayList;

/**
 * Map editor activity (full screen map)
 * This one is actually just a container to pop up MapEditTriggersFragment view
 */
public class MapEditActivity extends FragmentActivityLocalized {

    // game form the editor works on (set before this view is opened)
    private static GameForm mf;

    // cached lookups and answers of the send questionnaire
	public static ArrayList<MapListHolderCategory> leaves;
	/**
	 * Campaign and tutorial groups shown in the existing-campaign spinner; element i matches
	 * spinner position i+1 because position 0 is the prompt. It is rebuilt only when the map list
	 * and leaves are both present, otherwise the previous list stays.
	 */
	public static ArrayList<MapsListLoadGroup> campaignNameIds;
	/**
	 * Last accepted new-campaign name, used to prefill the name field when the questionnaire opens
	 * again.
	 */
	public static String cacheLocatorNewCampName;
	/**
	 * Holder category ID of the last accepted new-campaign section, used to preselect the matching
	 * spinner entry next time.
	 */
	public static String cacheLocatorNewCampSection;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ToolsForAndroid.onCreateMenuActivity(this);
        
        setContentView(R.layout.map_edit_container);
        
        // Only on first creation: after a recreation the fragment manager restores the shown
        // dialog fragment itself, so creating another one here would stack a duplicate.
        if (savedInstanceState == null) {
        	MapEditTriggersFragment meFrag = new MapEditTriggersFragment();
            meFrag.show(getSupportFragmentManager(), "map_edit");
            
        }
    }

    /**
	 * Map tools (edit + tutorial editor) - top menu.
	 * @param mf
	 * @param game
	 * @return
	 */
	public static Dialog getMenuDialog(final GameForm mf, final Game game) {
		 
		 
		// Each helper below looks up its own button in vMapMenu, so the inflated layout must
		// contain every referenced ID. The dialog is passed only to helpers whose action closes
		// the menu.
		LayoutInflater controls = mf.getLayoutInflater();
    	
		View vMapMenu = controls.inflate(R.layout.dialog_mapedit_menu, null);
		final Dialog dialog = new Dialog(mf, R.style.Theme_Transparent_Light);
		
		//1.) help
		addMenuButtonHelp(mf, vMapMenu);
		
		//2.) save
		addMenuButtonSave(mf, game, vMapMenu);

		//3.) load (hidden)
		addMenuButtonLoad(vMapMenu);
		
		//4.) send map to Market
		addMenuButtonSendToMarket(mf, game, vMapMenu);
		
		//5.) old send button (hidden)
		addMenuButtonSend(game, mf, vMapMenu);
		
		//5.1.) ask details, then send map to dev team
		addMenuButtonSend2(game, mf, vMapMenu);
		
		//6.) map setup
		addMenuButtonMapSetup(mf, game, vMapMenu, dialog);
		
		//7.) open trigger editor again
		addMenuButtonTriggerEditor(game, mf, vMapMenu, dialog);
		
		//8.) zoom to unit editor
		addMenuButtonUnitEditor(game, mf, vMapMenu, dialog);
		
		//9.) rename map , choose title to display
		addMenuButtonRename(mf, game, vMapMenu);
		
		//10.) resize map
		addMenuButtonReSize(mf, game, vMapMenu);
		
		//11.) quit without saving
		addMenuButtonQuitNoSave(mf, vMapMenu);
		
		//12.) quit, back to game options view
		addMenuButtonQuit(mf, vMapMenu);
		
		//13.) ok / back to map
		addMenuButtonOk(vMapMenu, dialog);
		
		// Content is set after all handlers are wired; the caller is responsible for showing the
		// returned dialog.
		dialog.setContentView(vMapMenu);
		return dialog;
	}
    
	private static void addMenuButtonReSize(final GameForm mf, final Game game, View vMapMenu) {
		final Button btResize = (Button) vMapMenu.findViewById(R.id.btResize);
		
		// Resizing is offered only while the map is a design draft; otherwise the button stays
		// visible but disabled and has no handler.
		if (!game.isMapDesignDraft) {
			btResize.setEnabled(false);
		}else {
			btResize.setOnClickListener(new OnClickListener() {
	    		
	    		// Each call appends one field to the dialog's inject area, so fields appear in
	    		// call order: top, left, bottom, right. The phone input type brings up a numeric
	    		// keypad; non-digit text is still possible and is caught when parsing.
	    		private EditText injectEdit(GameForm mf, ArtDialog alert) {
	    			EditText edName = new EditText(mf);
	    			alert.llInject.addView(edName);
	    			edName.setInputType(InputType.TYPE_CLASS_PHONE);
	    			return edName;
	    		}
	    		
				@Override
				public void onClick(View v) {
					
					final ArtDialog alert = ArtDialog.makeArtDialog(mf);
					alert.txtTitle.setText(R.string.mapedit_game_resize_title);
					alert.txtMsg.setText(R.string.mapedit_game_resize_msg);
					final EditText edTop = injectEdit(mf, alert);
					// Defaults cover the whole current map, from 0,0 to the last row and column
					// index. For example, a map of 40 rows and 30 columns prefills 0, 0, 39, 29.
					edTop.setText("0");
					final EditText edLeft = injectEdit(mf, alert);
					edLeft.setText("0");
					final EditText edBottom = injectEdit(mf, alert);
					edBottom.setText(String.valueOf( (game.mWorldMap.mapSizeRows - 1)  ));
					final EditText edRight = injectEdit(mf, alert);
					edRight.setText(String.valueOf( (game.mWorldMap.mapSizeColumns - 1) ));
					
					alert.btOK.setOnClickListener(new OnClickListener() {

						@Override
						public void onClick(View v) {
							
							// Fallback values used when parsing fails part way; the format error
							// is recorded regardless.
							int errIdxTop = 0;
							int errIdxleft = 0;
							int errIdxBott = 10;
							int errIdxRight = 10;
							String errTxt = "";
							boolean warn = false;
							
							// Each check below may overwrite errTxt, so when several fail the last
							// one decides the message. For example, a parse failure followed by a
							// too small area reports the size error.
							try{
								errIdxTop = Integer.valueOf(edTop.getText().toString());
								errIdxleft = Integer.valueOf(edLeft.getText().toString());
								errIdxBott = Integer.valueOf(edBottom.getText().toString());
								errIdxRight = Integer.valueOf(edRight.getText().toString());
							}catch(NumberFormatException ne){
								errTxt = "mapedit_game_resize_err_format";
							}
							
							if(errIdxTop > errIdxBott || errIdxleft > errIdxRight) {
								errTxt = "mapedit_game_resize_err_range";
							}
							// Spans are differences of inclusive indices, one less than the kept
							// count: xDiff measures rows and yDiff columns, so rows 0 to 39 give
							// xDiff 39, i.e. 40 rows. Both spans must be at least 5 and at most
							// the Defines maximum.
							int xDiff = errIdxBott - errIdxTop;
							int yDiff = errIdxRight - errIdxleft;
							int mapLimit = Defines.getMaxMapSize();
							if(xDiff<5 || yDiff<5 || xDiff>mapLimit || yDiff>mapLimit) {
								errTxt = "mapedit_game_resize_err_size80"; 
							}
							// A span above the preferred size but within the hard limit passes
							// validation and only raises the confirmation warning. Spans under 5
							// have already set an error above, so the warn flag matters only when
							// errTxt is empty.
							int mapLimitPref = Defines.getMaxMapSizePreferred();
							if(xDiff<5 || yDiff<5 || xDiff>mapLimitPref || yDiff>mapLimitPref) {
								//treat this as warning
								warn = true; 
							}
							// On any error the map is left unchanged and only the warning is
							// shown.
							if(!Tools.isStrEmpty(errTxt)) {
								final ArtDialog alertWarn = ArtDialog.makeArtDialog(mf);
								alertWarn.txtTitle.setText(R.string.ZTS_Warning);
								// errTxt holds a string resource name, which Tools.getTextID
								// resolves to an ID.
								alertWarn.txtMsg.setText(Tools.getTextID(errTxt));
								alertWarn.btOK.setOnClickListener(new OnClickListener() {

									@Override
									public void onClick(View v) {
										alertWarn.cancel();
									}
								});
								alertWarn.show();
							}else {
								// With valid input and warn set, the resize waits for the user to
								// confirm. Otherwise the map is resized and the game form finished
								// at once.
								if(warn) {
									//warning + resize
									final ArtDialog alertWarn = ArtDialog.makeArtDialog(mf);
									alertWarn.txtTitle.setText(R.string.ZTS_Warning);
									alertWarn.txtMsg.setText(Tools.getTextID("mapedit_game_warn_mapsize"));
									
									// Copies into final locals so the nested listener can capture
									// the values parsed in this click.
									final int top = errIdxTop;final int left = errIdxleft;
									final int bottom = errIdxBott;final int right = errIdxRight;
									alertWarn.btOK.setOnClickListener(new OnClickListener() {

										@Override
										public void onClick(View v) {
											// Runs only after the user confirms the warning. The
											// modified map ident's terrain is passed along, then
											// the game form is finished.
											game.mWorldMap.resizeMap(game.modifiedMapIdent.terrain, top, left, bottom, right);
											mf.finish();
											alertWarn.cancel();
										}
									});
									alertWarn.show();
								}else {
									
									//just resize
									game.mWorldMap.resizeMap(game.modifiedMapIdent.terrain, errIdxTop, errIdxleft, errIdxBott, errIdxRight);
									mf.finish();
								}
								
							}
							
						}
					});
					alert.show();
				}
			});
		}
	}

	/**
	 * ONLY OK button which does cancel the menu
	 * @param vMapMenu
	 * @param dialog
	 */
	private static void addMenuButtonOk(View vMapMenu, final Dialog dialog) {
		Button btOk = (Button) vMapMenu.findViewById(R.id.btOk);
		btOk.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
	}


	/** 
	 * EXIT map editor, asking the quit questions first
	 * @param vMapMenu
	 */
	private static void addMenuButtonQuit(final GameForm mf, View vMapMenu) {
		Button btQuit = (Button) vMapMenu.findViewById(R.id.btQuit);
		btQuit.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				mf.quitWithQuestions();
			}
		});
	}

	/** 
	 * no save, and close
	 * @param mf
	 * @param vMapMenu
	 */
	private static void addMenuButtonQuitNoSave(final GameForm mf, View vMapMenu) {
		
		Button btQuitNoSave = (Button) vMapMenu.findViewById(R.id.btQuitNoSave);
		
		btQuitNoSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final ArtDialog alert = ArtDialog.makeArtDialog(mf);
				alert.txtTitle.setText(R.string.ZTS_Confirmation);
				alert.txtMsg.setText(R.string.mapedit_game_menu_b_quit_nosave_ask);
				alert.btOK.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						//this will avoid saving on finish
						mf.saveOnQuit = false;
						
						// Order matters: saveOnQuit must already be false when finish runs.
						mf.finish();
						alert.cancel();
					}
				});
				alert.show();
				
			}
		});
	}

	/**
	 * change map name (the title to display)
	 * @param mf
	 * @param game
	 * @param vMapMenu
	 */
	private static void addMenuButtonRename(final GameForm mf, final Game game, View vMapMenu) {
		Button btRename = (Button) vMapMenu.findViewById(R.id.btRename);
		btRename.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				final ArtDialog alert = ArtDialog.makeArtDialog(mf);
				alert.txtTitle.setText(R.string.ZTS_Confirmation);
				alert.txtMsg.setText(R.string.mapedit_rename_map_texting);
				final EditText edName = injectEdit(mf, game, alert);
				alert.btOK.setOnClickListener(new OnClickListener() {
					
					@Override
					public void onClick(View v) {
						
						String mapName = edName.getText().toString();
						// An empty entry keeps the current name; only niceName of the modified map
						// ident is changed.
						if(mapName!=null && mapName.length() > 0) {
							game.modifiedMapIdent.niceName = mapName;
						}
						
						alert.cancel();
					}
				});
				alert.show();
				
			}

    		// Prefills the field with the current display name, so confirming without edits keeps
    		// it.
    		private EditText injectEdit(GameForm mf, Game game, ArtDialog alert) {
    			EditText edName = new EditText(mf);
    			alert.llInject.addView(edName);
    			edName.setText(game.modifiedMapIdent.niceName);
    			return edName;
    		}
			
		});
	}


	/**
	 * open the trigger editor again
	 * @param game
	 * @param mf
	 * @param vMapMenu
	 * @param dialog
	 */
	private static void addMenuButtonTriggerEditor(final Game game, final GameForm mf, View vMapMenu, final Dialog dialog) {
		Button btChangeMode = (Button) vMapMenu.findViewById(R.id.btTriggerEditor);
		
		btChangeMode.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Stores the game form statically before the start, so getMf returns it once the
				// activity runs.
				setMf(mf);
				Intent intent = new Intent(mf, MapEditActivity.class);
				// With CLEAR_TOP, an editor instance already in the task is brought forward with
				// the activities above it cleared, instead of a new one being stacked.
				intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				mf.startActivity(intent);
				dialog.cancel();
				
			}
		});
		
		// FIX maps keep the button visible but disabled; the attached handler then cannot receive
		// clicks.
		if(game.modifiedMapIdent.mapType == EMapTypes.FIX) {
			btChangeMode.setEnabled(false);
		}
	}

	/**
	 * unit editor, only for users allowed to edit units
	 */
	private static void addMenuButtonUnitEditor(final Game game, final GameForm mf, View vMapMenu, final Dialog dialog) {
		Button btUnitEditor = (Button) vMapMenu.findViewById(R.id.btUnitEditor);
		
		// Users without the permission get a disabled button with no handler; the null check there
		// covers a layout without this button.
		if(UserPermissions.isUserAbleToEditUnit()) {
			btUnitEditor.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(mf, UnitEditActivity.class);
					mf.startActivity(intent);
					dialog.cancel();
				}
			});
			if(game.modifiedMapIdent.mapType == EMapTypes.FIX) {
				btUnitEditor.setEnabled(false);
			}
		}else {
			if(btUnitEditor!=null)btUnitEditor.setEnabled(false);
		}
		
		
	}

	
	/**
	 * open map setup (players and their controllers)
	 */
	private static void addMenuButtonMapSetup(final GameForm mf, final Game game, View vMapMenu, final Dialog dialog) {
		Button btMapSetup = (Button) vMapMenu.findViewById(R.id.btMapSetup);
		
		btMapSetup.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {

				//convert the game players back to starter players of the map ident
				game.modifiedMapIdent.starterPlayer = GameSetupFragment.convertGamePlayersToStarterPlayers(game);
				
				//init map ident to edit with initial map
				MapEditMapSetupFragment.initialMapIdent = game.modifiedMapIdent;
				// The setup fragment receives its input through these static fields, so both must
				// be assigned before show. The starter players were just rebuilt from the current
				// game players, so the setup starts from the live player state.
				MapEditMapSetupFragment.initialGame = game;
				
				MapEditMapSetupFragment ns = new MapEditMapSetupFragment();
				// A retained instance survives activity recreation, keeping the setup fragment
				// across configuration changes.
				ns.setRetainInstance(true);
				Log.e("ANR","Starting map setup view");
				ns.show(mf.getFragmentManager(), "tag");
				
				// The menu is dismissed after the setup dialog is shown, leaving only the setup
				// dialog on screen.
				dialog.dismiss();
			}
		});
		
		if(game.modifiedMapIdent.mapType == EMapTypes.FIX) {
			btMapSetup.setEnabled(false);
		}
	}
		
	
	/**
	 * old send button, kept hidden
	 * @param game
	 * @param mf
	 * @param vMapMenu
	 */
	private static void addMenuButtonSend(final Game game, final GameForm mf, View vMapMenu) {
		Button btSend = (Button) vMapMenu.findViewById(R.id.btSend);
		btSend.setVisibility(View.GONE);
	}
	
	/**
	 * ASK details before sending (plus parse to MapIdent from question window)
	 * FIX maps and maps with multiplayer players are sent without questions
	 * @param mf
	 * @param includeFiles if files will be included or not
	 */
	private static void askDetailsAndSend(final GameForm mf, final boolean includeFiles) {
		
		boolean excusedQuestions = mf.game.modifiedMapIdent.mapType == EMapTypes.FIX;
		
		boolean hasMultiplayers = false;
		// A single starter player with a MULTIPLAYER controller is enough to skip the
		// questionnaire; a null starter list counts as none.
		if(mf.game.modifiedMapIdent.mapType != EMapTypes.FIX && mf.game.modifiedMapIdent.starterPlayer != null) {
			for (Maps.StarterPlayer sp : mf.game.modifiedMapIdent.starterPlayer) {
				if(sp.controllerType == Defines.EController.MULTIPLAYER) {
					hasMultiplayers = true;
				}
			}
		}
		
		if(!excusedQuestions && !hasMultiplayers) {
			final ArtDialog alert = ArtDialog.makeArtDialog(mf);
			alert.txtTitle.setText("Questionnaire");
			alert.txtMsg.setText("");
			final View inflatedLayout = mf.getLayoutInflater().inflate(R.layout.include_map_send_query, null, false);
			// Order matters: the sections filler rebuilds leaves, which the campaigns filler reads
			// to keep only groups in those sections. Swapping these calls would filter with stale
			// or null leaves.
			askDetailsAndSendFillCampSectionsLookup(mf, inflatedLayout);
			askDetailsAndSendFillCampaignsLookup(mf, inflatedLayout);
			askDetailsAndSendFindExistingMap(mf, inflatedLayout);
			
			RadioGroup rgCampGroup = (RadioGroup) inflatedLayout.findViewById(R.id.rbGroup);
			rgCampGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(RadioGroup group, int checkedId) {
					askDetailsAndSendUpdateVisibility(inflatedLayout, checkedId);
				}
			});
			// Passing -1 matches no radio ID, so all detail panes start hidden until an option is
			// picked.
			askDetailsAndSendUpdateVisibility(inflatedLayout, -1);
			
			if(cacheLocatorNewCampName != null) {
				((EditText) inflatedLayout.findViewById(R.id.edCampName)).setText(cacheLocatorNewCampName);
			}
	    	
			
			alert.llInject.addView(inflatedLayout);
			alert.btOK.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					//parse the answers into MapIdent fields, or get the error
					String error = askDetailsAndSendCheckErrors(mf, inflatedLayout);
					
					// An empty error means the answers were already written into the modified map
					// ident, so the email built next carries the locator fields. includeFiles
					// picks the with-files or without-files variant.
					if(Tools.isStrEmpty(error)) {
						alert.cancel();
						if(includeFiles)mf.gameUtils.sendGameEmailMapEditDraftWithFiles();
						else mf.gameUtils.sendGameEmailMapEditDraftWithoutFiles();
						
					}else {

						// The error text is shown as plain text in a separate warning that has
						// only an OK button.
						final ArtDialog alert = ArtDialog.makeArtDialog(mf);
						alert.txtTitle.setText(R.string.ZTS_Warning);
						alert.txtMsg.setText(error);
						alert.btCancel.setVisibility(View.GONE);
						alert.btOK.setOnClickListener(new OnClickListener() {
							
							@Override
							public void onClick(View v) {
								alert.cancel();
							}
						});
						alert.show();
					}
					
				}
			});
			alert.show();
		}else {
				
			//just send
			if(includeFiles)mf.gameUtils.sendGameEmailMapEditDraftWithFiles();
			else mf.gameUtils.sendGameEmailMapEditDraftWithoutFiles();
		}
		
	}

	/**
	 * send email (check what user answered)
	 * @param mf
	 * @param inflatedLayout
	 * @return
	 */
	private static String askDetailsAndSendCheckErrors(GameForm mf, View inflatedLayout) {

		
		RadioGroup rg = (RadioGroup) inflatedLayout.findViewById(R.id.rbGroup);
		
		String error = "";
		// RadioGroup reports -1 when nothing is checked.
		if(rg.getCheckedRadioButtonId() == -1) {
			error = "Select one option";
		}
		
		// mi may be null; validation still runs, but locator fields are written only when it
		// exists.
		MapIdent mi = mf.game.modifiedMapIdent;
		
		
		//1.) new camp
		if(Tools.isStrEmpty(error) && rg.getCheckedRadioButtonId() == R.id.rbCampaign) {
			// New-campaign branch: name, section and order are each checked, and a later failure
			// overwrites an earlier message, so the order check's text wins when several fail.
			EditText edCampName = (EditText) inflatedLayout.findViewById(R.id.edCampName);
			EditText edNewCampMapOrder = (EditText) inflatedLayout.findViewById(R.id.edNewCampMapOrder);
			Spinner spSection = (Spinner) inflatedLayout.findViewById(R.id.spCampSection);
			String campName = edCampName.getText().toString();
			if(Tools.isStrEmpty(campName)) {
				error = "Please suggest a campaign name";
			}
			// Position 0 is the prompt entry, so any position below 1 means no section was chosen.
			if(spSection.getSelectedItemPosition() < 1) {
				error = "Please suggest a section/difficulty for the new campaign";
			}
			String mapOrder = edNewCampMapOrder.getText().toString();
			// isNumeric is tested first, so Integer.valueOf only runs on numeric text; zero and
			// negatives are rejected.
			if(!Tools.isNumeric(mapOrder) ||  Integer.valueOf(mapOrder) <= 0) {
				error = "Please set proper map order nr";
			}
			
			
			if(Tools.isStrEmpty(error) && mi!=null) {
				// Locator values are cleared before the type is set, so fields from an earlier
				// answer of another kind don't remain.
				mi.clearMapLocatorValues();
				mi.locatorType = MapIdent.C_LOCATOR_TYPE_NEW_MAP_TO_NEW_CAMP;
				mi.locatorNewCampName = campName;
				mi.locatorMapOrderNr = Integer.valueOf(mapOrder);
				cacheLocatorNewCampName = mi.locatorNewCampName;
				//string id
				try {
					// Spinner position minus one indexes leaves because of the prompt entry:
					// position 2 gives leaves.get(1). When the spinner shows the fallback
					// difficulty names because no leaves were found, the lookup throws and the
					// catch stores an "Error getting section:" message as the section.
					mi.locatorNewCampSection = leaves.get(spSection.getSelectedItemPosition()-1).holderCategoryID;
					cacheLocatorNewCampSection = mi.locatorNewCampSection;
				}catch (Exception e) {
					mi.locatorNewCampSection = "Error getting section:" + e.getMessage();
				}
			}
		}
		
		//2.) add to existing
		if(Tools.isStrEmpty(error) && rg.getCheckedRadioButtonId() == R.id.rbCampaignAdd) {
			
			Spinner spCampNames = (Spinner) inflatedLayout.findViewById(R.id.spCampNames);
			EditText edCampMapOrder = (EditText) inflatedLayout.findViewById(R.id.edCampMapOrder);
			// Same prompt offset as the section spinner. Map order here may be any numeric value,
			// including zero.
			if(spCampNames.getSelectedItemPosition() < 1) {
				error = "Please set which campaign/list the new map should go into";
			}else {
				String mapOrder = edCampMapOrder.getText().toString();
				if(!Tools.isNumeric(mapOrder)) {
					error = "Please set numerical map order";
				}else {
					
					if(mi!=null) {
						mi.clearMapLocatorValues();
						mi.locatorType = MapIdent.C_LOCATOR_TYPE_NEW_MAP_TO_LIST;
						try {
							mi.locatorMapOrderNr = Integer.valueOf(mapOrder);
							// Position minus one indexes campaignNameIds, which was filled in the
							// same order as the spinner entries after the prompt.
							mi.locatorTargetCampaignTxID = campaignNameIds.get(spCampNames.getSelectedItemPosition()-1).listNameTxtID;
						}catch (Exception e) {
							mi.locatorTargetCampaignTxID = "Error getting section:" + e.getMessage();
						}
					}
				}
				
			}
		}
		
		//3.) update existing
		if(Tools.isStrEmpty(error) && rg.getCheckedRadioButtonId() == R.id.rbCampaignUpdate) {
			
			CheckBox cb = (CheckBox) inflatedLayout.findViewById(R.id.cbExisting);
			EditText edNewName = (EditText) inflatedLayout.findViewById(R.id.edMapNameToUpdate);
			String mapName = edNewName.getText().toString();
			// With the checkbox checked, the name field already holds the matched file name set by
			// askDetailsAndSendFindExistingMap. When it is unchecked, the user must type the old
			// name.
			if(!cb.isChecked() && Tools.isStrEmpty(mapName)) {
				error = "You probably renamed the map you wanted to update, please provide old map name";
			}else {
				if(mi!=null) {
					mi.clearMapLocatorValues();
					mi.locatorType = MapIdent.C_LOCATOR_TYPE_UPDATE_MAP;
					mi.locatorUpdateMapName = mapName;
				}
			}
		}
		
		// An empty string means success; any other text is a message for the user.
		return error;
	}

	/**
	 * send email (set question window to correct state)
	 * @param inflatedLayout
	 * @param checkedId
	 */
	private static void askDetailsAndSendUpdateVisibility(View inflatedLayout, int checkedId) {
		LinearLayout llNewCampDetails = (LinearLayout) inflatedLayout.findViewById(R.id.llNewCampDetails);
		LinearLayout llAddToCampDetails = (LinearLayout) inflatedLayout.findViewById(R.id.llAddToCampDetails);
		LinearLayout llExistingMap = (LinearLayout) inflatedLayout.findViewById(R.id.llExistingMap);
		TextView txNewCampDetails = (TextView) inflatedLayout.findViewById(R.id.txNewCampDetails);
		TextView txAddToCampDetails = (TextView) inflatedLayout.findViewById(R.id.txAddToCampDetails);
		TextView txExistingMap = (TextView) inflatedLayout.findViewById(R.id.txExistingMap);
		
		// All panes and their captions are hidden first and then at most one pair is shown, so
		// switching options never leaves two panes visible.
		llNewCampDetails.setVisibility(View.GONE);
		llAddToCampDetails.setVisibility(View.GONE);
		llExistingMap.setVisibility(View.GONE);
		txNewCampDetails.setVisibility(View.GONE);
		txAddToCampDetails.setVisibility(View.GONE);
		txExistingMap.setVisibility(View.GONE);
		
		if(checkedId == R.id.rbCampaign) {
			llNewCampDetails.setVisibility(View.VISIBLE);
			txNewCampDetails.setVisibility(View.VISIBLE);
		}
		if(checkedId == R.id.rbCampaignAdd) {
			llAddToCampDetails.setVisibility(View.VISIBLE);
			txAddToCampDetails.setVisibility(View.VISIBLE);
		}
		if(checkedId == R.id.rbCampaignUpdate) {
			llExistingMap.setVisibility(View.VISIBLE);
			txExistingMap.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * send email (fill the section lookup of a new campaign)
	 * sections are the leaf holder categories (no other category has them as ancestor)
	 * @param mf
	 * @param inflatedLayout
	 */
	private static void askDetailsAndSendFillCampSectionsLookup(GameForm mf, View inflatedLayout) {
		Spinner spSection = (Spinner) inflatedLayout.findViewById(R.id.spCampSection);
		
		ArrayList<String> sectionNames = new ArrayList<String>();
		// Fallback entries, shown when no map list is loaded or no leaf sections are found; their
		// positions have no matching element in leaves.
		sectionNames.add("Select section...");
		sectionNames.add("Easy");
		sectionNames.add("Medium");
		sectionNames.add("Hard");
		sectionNames.add("Historical map");
		int selectedIdx = -1;
		
		if(LoadMaps.mapsListLoad != null) {
			// Reassigned only when the map list is loaded; otherwise leaves keeps whatever an
			// earlier call stored.
			leaves = new ArrayList<MapListHolderCategory>();
			for (MapListHolderCategory cat : LoadMaps.mapsListLoad.holderCategories) {
				// Top-level categories, those with an empty ancestor, are never sections. Example:
				// A without an ancestor, B under A and C under B give only C, since B is C's
				// ancestor and A has no ancestor.
				if(!Tools.isStrEmpty(cat.ancHolderCategoryID)) {
					boolean hasChild = false;
					for (MapListHolderCategory other : LoadMaps.mapsListLoad.holderCategories) {
						if(other != null && Tools.cmpString(other.ancHolderCategoryID, cat.holderCategoryID)) {
							hasChild = true;
							break;
						}
					}
					if(!hasChild) {
						leaves.add(cat);
					}
				}
			}
			
			if(leaves.size() > 0) {
				sectionNames = new ArrayList<String>();
				sectionNames.add("Select...");
				// idx starts at 1 because the prompt occupies position 0, keeping spinner position
				// equal to leaves index plus one.
				int idx = 1;
				for (MapListHolderCategory cat : leaves) {
					sectionNames.add(Tools.tx(cat.holderCategoryTxtID));
					// Preselects the section cached from the last accepted answer; if none
					// matches, the prompt stays selected.
					if(Tools.cmpString(cacheLocatorNewCampSection, cat.holderCategoryID)) {
						selectedIdx = idx;
					}
					idx++;
				}
			}
		}
		
		spSection.setAdapter(new ArrayAdapter<String>(mf, android.R.layout.simple_list_item_1, sectionNames));
		if(selectedIdx > -1) {
			spSection.setSelection(selectedIdx);
		}
	}

	/**
	 * send email (fill the lookup of existing campaigns/lists)
	 * @param mf
	 * @param inflatedLayout
	 */
	private static void askDetailsAndSendFillCampaignsLookup(GameForm mf, View inflatedLayout) {
		Spinner spCampNames = (Spinner) inflatedLayout.findViewById(R.id.spCampNames);
		
		ArrayList<String> campNames = new ArrayList<String>();
		campNames.add("Select...");
		
		// Depends on leaves from the sections filler. If either the map list or leaves is missing,
		// campaignNameIds is not rebuilt and only the prompt is shown.
		if(LoadMaps.mapsListLoad != null && leaves != null) {
			campaignNameIds = new ArrayList<MapsListLoadGroup>();
			for (MapsListLoadGroup grp : LoadMaps.mapsListLoad.groups) {
				// Only CAMPAIGN and TUTO groups qualify. A group without a holder category is
				// always included, and one with a category only if it sits in a leaf section.
				if(grp != null && (grp.type == EMapTypes.CAMPAIGN || grp.type == EMapTypes.TUTO)) {
					if(grp.holderCategoryID != null) {
						//only groups placed in one of the sections
						for (MapListHolderCategory cat : leaves) {
							if(Tools.cmpString(cat.holderCategoryID, grp.holderCategoryID)) {
								campaignNameIds.add(grp);
								break;
							}
						}
					}else {
						campaignNameIds.add(grp);
					}
				}
			}
			
			if(campaignNameIds.size() > 0) {
				for (MapsListLoadGroup grp : campaignNameIds) {
					campNames.add(Tools.tx(grp.listNameTxtID));
				}
			}
		}
		
		spCampNames.setAdapter(new ArrayAdapter<String>(mf, android.R.layout.simple_list_item_1, campNames));
	}

	/**
	 * send email (find in existing maps)
	 * @param mf
	 * @param inflatedLayout
	 */
	private static void askDetailsAndSendFindExistingMap(GameForm mf, View inflatedLayout) {
		EditText edMapNameToUpdate = (EditText) inflatedLayout.findViewById(R.id.edMapNameToUpdate);
		CheckBox cbExisting = (CheckBox) inflatedLayout.findViewById(R.id.cbExisting);
		
		//find similar by "map file name"
		String mapZipName  = GameUtils.getMapSendEmailFilename(mf.game);
		// foundMapZipName doubles as the stop flag: once it is set, the remaining groups are
		// skipped.
		String foundMapZipName = null;
		
		// A missing map list is treated as an empty group array, so the loop simply finds nothing.
		MapsListLoadGroup[] groups = LoadMaps.mapsListLoad != null ? LoadMaps.mapsListLoad.groups : new MapsListLoadGroup[0];
		for (MapsListLoadGroup grp : groups) {
			
			if(foundMapZipName==null && grp!=null && grp.items!=null) {
				for (MapsListLoadItem mi : grp.items) {
					// Matching uses the file name computed for the send email, not the display
					// name.
					if(mi!=null && Tools.cmpString(mi.mapFileName, mapZipName)) {
						foundMapZipName = mi.mapFileName;
						break;
					}
				}
			}
		}
		
		// A match checks the box and locks the name field to the found file name, which
		// askDetailsAndSendCheckErrors then stores as the map to update.
		if(foundMapZipName != null) {
			cbExisting.setText("Map found");
			cbExisting.setChecked(true);
			edMapNameToUpdate.setText(foundMapZipName);
			edMapNameToUpdate.setEnabled(false);
		}else {
			edMapNameToUpdate.setEnabled(true);
			cbExisting.setChecked(false);
		}
	}
	
	/**
	 * send map to DEVELOPERS for inclusion into CAMPAIGN
	 * ask user about details (new campaign or update version) 
	 * @param mf
	 * @param vMapMenu
	 */
	private static void addMenuButtonSend2(final Game game, final GameForm mf, View vMapMenu) {
		Button btSend2 = (Button) vMapMenu.findViewById(R.id.btSend2);
		btSend2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Validation errors stop the flow here, before the questionnaire; this button
				// always sends without files.
				if(!checkMapBeforeSendingToDev(mf, mf.game))return;
				askDetailsAndSend(mf, false);
				
			}
		});
		// Enablement is decided once, when the menu is built.
		btSend2.setEnabled(isSendMapEnabled(game));
	}
	
	/**
	 * check the map before sending it, show the errors if any
	 * @param a
	 * @param game
	 */
	private static boolean checkMapBeforeSendingToDev(final Activity a, final Game game) {
		
		boolean result = true;
		
		// An empty result from getMapSendEmailErrors means the map may be sent.
		final String errors = GameUtils.getMapSendEmailErrors(game);
		
		
		if(!ZTSPacket.isStrEmpty(errors)) {
			result = false;
			
			// The result is returned immediately; the warning is posted to the UI thread and
			// appears after this method has already returned false.
			a.runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					
					final ArtDialog alert = ArtDialog.makeArtDialog(a);
					alert.txtTitle.setText(R.string.ZTS_Warning);
					alert.txtMsg.setText(errors);
					alert.btCancel.setVisibility(View.GONE);
					alert.btOK.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							alert.cancel();
						}
					});
					alert.show();
					
				}
			});
			
		}
		
		return result;
	}

	/**
	 * FIX maps are always enabled, others only if sending is enabled or the user is a tester / allowed to send
	 * @param game
	 * @return
	 */
	private static boolean isSendMapEnabled(Game game) {
		// A FIX map, the global flag, tester status or the send permission each enables the
		// button; it is disabled only when all four fail.
		boolean result = Defines.IS_MAPSEND_CAMPAIGN_ENABLED;
		if (game.modifiedMapIdent.mapType == EMapTypes.FIX
				|| result || AccountFragment.isUserTester() || AccountFragment.isUserAbleToSendMapToDev()) {
			result = true;
		}else {
			result =false;
		}
		return result;
	}

	private static void addMenuButtonSendToMarket(final GameForm mf, final Game game, View vMapMenu) {
		Button btSendToMarket = (Button) vMapMenu.findViewById(R.id.btSendToMarket);
		btSendToMarket.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// null means the map is postable; otherwise the Integer is a string resource ID,
				// which TextView.setText resolves below.
				Integer error = Marketplace.checkMapMarketPostable(game);
				if(error==null) {
					
					final ArtDialog alert = ArtDialog.makeArtDialog(mf);
					alert.txtTitle.setText(R.string.ZTS_Confirmation);
					alert.txtMsg.setText(R.string.mapedit_send_market_confirm);
					alert.btOK.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View arg0) {
							
							Marketplace.sendMap(game, mf, 2, null, 0);
							
							alert.cancel();
							
						}
					});
					alert.show();
				}else {
					
					final ArtDialog alert = ArtDialog.makeArtDialog(mf);
					alert.txtTitle.setText(R.string.ZTS_Warning);
					alert.txtMsg.setText(error);
					alert.btCancel.setVisibility(View.GONE);
					alert.btOK.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							alert.cancel();
						}
					});
					alert.show();
				}
			}
		});
		
		// Market posting is never available for FIX maps; for other maps it follows
		// Defines.IS_MARKET_ENABLED.
		if(game.modifiedMapIdent.mapType == EMapTypes.FIX) {
			btSendToMarket.setEnabled(false);
		}else {
			btSendToMarket.setEnabled(Defines.IS_MARKET_ENABLED);
		}
	}


	/**
	 * load button, kept hidden
	 * @param vMapMenu
	 */
	private static void addMenuButtonLoad(View vMapMenu) {
		Button btLoad = (Button) vMapMenu.findViewById(R.id.btLoad);
		btLoad.setVisibility(View.GONE);
	}

	private static void addMenuButtonSave(final GameForm mf, final Game game, View vMapMenu) {
		Button btSave = (Button) vMapMenu.findViewById(R.id.btSave);
		btSave.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				saveCurrentlyOpenMapDraft(mf, game);
			}
		});
	}
	
	/**
	 * save the map draft and show the "saved" toast
	 * @param mf
	 * @param game
	 */
	public static void saveCurrentlyOpenMapDraft(GameForm mf, Game game) {
		// This default variant always shows the toast.
		saveCurrentlyOpenMapDraft(mf, game, true);
	}
	
	/**
	 * save the map draft
	 * @param mf
	 * @param game
	 * @param showToast
	 */
	public static void saveCurrentlyOpenMapDraft(GameForm mf, Game game, boolean showToast) {
		
		// Calls the synced SAVE through LocalSaveManager, so the toast below appears only after
		// that call returns.
		LocalSaveManager.saveGameSyncedWithOptions(mf, ESaveGameOptions.SAVE, null, game, null, false, 0);

		//visible feedback that the map was saved
		if(showToast) {
			Toast toast = Toast.makeText(mf, R.string.game_game_saved, Toast.LENGTH_SHORT);
			toast.show();
		}

	}


	private static void addMenuButtonHelp(final GameForm mf, View vMapMenu) {

		Button btHelp = (Button) vMapMenu.findViewById(R.id.btHelp);
		btHelp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens the help content from Defines.MAPEDITOR_HELP in a help dialog with the
				// transparent theme and the help layout.
				ZTSPacket.showHelpDialog(mf,
							0,	
							Defines.MAPEDITOR_HELP,
							new CustomDialogParams(R.style.Theme_Transparent_Light, R.layout.dialog_help_news)
				);
			}
		});

	}



	/////////////////////////
	//  SIMPLE methods
	/////////////////////////

	public static GameForm getMf() {
		// Returns the form stored by setMf; it stays null until setMf has been called, for example
		// from the trigger editor button.
		return mf;
	}

	public static void setMf(GameForm mf) {
		MapEditActivity.mf = mf;
	}

}
