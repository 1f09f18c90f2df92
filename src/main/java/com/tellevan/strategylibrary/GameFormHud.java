/*
 * Builds and wires the heads-up display that sits over the map, for both normal play and the map
 * editor. initHudButtonsAndTexts runs once and creates every button as an anonymous HudButton
 * subclass, storing each in a field of gameForm.ui or adding it to the "more" list. Each touch
 * handler first passes a press gate, then uses runOnUiThread to hand dialogs and Android widgets
 * to the UI thread. State is shared through gameForm.ui and the static GameForm editor flags, such
 * as the selected tool, unit type, player and terrain. The class also owns zoom and camera
 * centring, the flood fill behind the editor's fill tool, the confirmation flow for ending a turn,
 * and the row of weapon-option buttons for a selected unit.
 */
package com.tellevan.strategylibrary;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.os.Handler;
import android.text.Editable;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.google.android.material.chip.ChipGroup;
import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const.ECost;
import com.tellevan.strategylibrary.Const.ESpec;
import com.tellevan.strategylibrary.Const.EeffectTargets;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.Defines.EColors;
import com.tellevan.strategylibrary.GameForm.EModifyMapTool;
import com.tellevan.strategylibrary.Player.BuildingsStats;
import com.tellevan.strategylibrary.ShopItems.ShopItem;
import com.tellevan.strategylibrary.Ui.UiUnit;
import com.tellevan.strategylibrary.VisualPack.ArtDialog;
import com.tellevan.strategylibrary.WorldMap.TileLocation;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.ToolsForAndroid;
import com.tellevan.strategylibrary.cosmetics.CosmCommon;
import com.tellevan.strategylibrary.docs.DocHandler;
import com.tellevan.strategylibrary.files.LoadItems;
import com.tellevan.strategylibrary.files.LoadTerrain;
import com.tellevan.strategylibrary.gfx.ProductionIndicator;
import com.tellevan.strategylibrary.gui.HudButton;
import com.tellevan.strategylibrary.gui.HudButtonList;
import com.tellevan.strategylibrary.gui.UnusedUnitManager;
import com.tellevan.strategylibrary.gui.documents.ObjectivesManager;
import com.tellevan.strategylibrary.gui.hud.ButtonDefinition;
import com.tellevan.strategylibrary.gui.hud.HudLabel;
import com.tellevan.strategylibrary.gui.hud.ImageDefinition;
import com.tellevan.strategylibrary.gui.spottext.SpotTextManager;
import com.tellevan.strategylibrary.map.Maps;
import com.tellevan.strategylibrary.map.terrain.TerrainTileDefinition;
import com.tellevan.strategylibrary.map.triggers.MapEditTriggersFragment;
import com.tellevan.strategylibrary.map.triggers.TriggerManager;
import com.tellevan.strategylibrary.messaging.GameMessages.EMessageTargetType;
import com.tellevan.strategylibrary.messaging.GameMessages.MessageLogItem;
import com.tellevan.strategylibrary.messaging.NotifMessage;
import com.tellevan.strategylibrary.messaging.NotifMessageHandler;
import com.tellevan.strategylibrary.server.ActionLog.Action;
import com.tellevan.strategylibrary.server.ActionLog.ActionListManager;
import com.tellevan.strategylibrary.ui.BitmapHandler;
import com.tellevan.strategylibrary.unit.EffectManager;
import com.tellevan.strategylibrary.unit.EffectManager.EEffectUnUsableReason;
import com.tellevan.strategylibrary.unit.InventoryHandler.Inventory;
import com.tellevan.strategylibrary.unit.InventoryHandler.Slot;

import java.util.ArrayList;
import java.util.Stack;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.andengine.engine.Engine.EngineLock;
import org.andengine.entity.Entity;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.AnimatedSprite.IAnimationListener;
import org.andengine.entity.sprite.Sprite;
import org.andengine.entity.text.Text;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TiledTextureRegion;

/**
 * The class keeps almost no state of its own. The buttons it makes live in gameForm.ui, so other
 * code finds them there, and the only working state here is the unused-unit manager, the
 * flood-fill visited grid and the single-thread executor used when ending a turn.
 */
public class GameFormHud {
     /**
      * Built from gameForm.ui in the constructor. It drives the previous and next unused-unit
      * buttons, and nextTurnButtonPressHandlerUnusedUnits asks it whether any unused units remain
      * before the end-turn confirmation.
      */
     final public UnusedUnitManager unusedUnitManager;
     final GameForm gameForm;
	/**
	 * Left offsets passed as pLeft to the shop button adders. Each value is shared by two buttons:
	 * 313 goes to strengthen and incinerate, 355 to cure and stuffy, and 397 to clone and convert.
	 */
	public final int C_SHOP_BUTTON_LEFT_1=397;
	public final int C_SHOP_BUTTON_LEFT_2=355;
	public final int C_SHOP_BUTTON_LEFT_3=313;
	Text txLoading;
	/**
	 * Chooses which prompt showHideHudCurrrentAction writes into the bottom action bar. NONE hides
	 * the bar and stops it from taking touches.
	 */
	enum EHudCurrrentAction{NONE,WAYPOINT,REVEAL,MESSAGESPOT,MAP_EDITOR_XY,MAP_EDITOR_UNIT_PUT};
	/**
	 * Static, so it is shared by all instances. runMeWithModifyMapTool allocates a fresh map-sized
	 * grid before each fill, and runMeWithModifyMapToolInternal depends on that: it indexes the
	 * array without creating it.
	 */
	static boolean[][] visitedTiles;
	private Button addSlotButton;
	private ChipGroup chipGroup;
	/**
	 * gameForm.ui must already exist when this runs, because the unused-unit manager is built from
	 * it right away. All the HUD objects themselves are created later by initHudButtonsAndTexts.
	 */
	public GameFormHud(GameForm aGameForm) {
		gameForm = aGameForm;
		unusedUnitManager = new UnusedUnitManager(gameForm.ui);
	}
	
	/**
	 * The order of calls matters. Bars and the spot text manager come first, then the
	 * gameplay-only or editor-only buttons, then the buttons both modes share. The editor setters
	 * at the end change the alpha of buttons, so they only work after those buttons have been
	 * created.
	 */
	public void initHudButtonsAndTexts() {
		// The placeholder text is replaced each time showHideHudCurrrentAction shows a prompt. The
		// text sits at (3,3) inside the background sprite, so it moves with that sprite.
		gameForm.ui.hudTextCurrentAction=new Text(3,3, gameForm.mFont, "Select any tile as WAYPOINT.",gameForm. getVertexBufferObjectManager());
		gameForm.ui.hudTextCurrentActionBgSprite=new Sprite( 30,200,100,Ui.hudTextCurrentActionBg.getHeight(), Ui.hudTextCurrentActionBg, gameForm.getVertexBufferObjectManager());
		// The background is pinned to the bottom edge: its y is CAMERA_HEIGHT minus the texture
		// height, and it is stretched to the full camera width. It stays hidden until an action is
		// shown.
		gameForm.ui.hudTextCurrentActionBgSprite.setPosition(0, GameForm.CAMERA_HEIGHT-Ui.hudTextCurrentActionBg.getHeight());
		gameForm.ui.hudTextCurrentActionBgSprite.setWidth(GameForm.CAMERA_WIDTH);
		gameForm.ui.hudTextCurrentActionBgSprite.setVisible(false);
		
		gameForm.hudContent.attachChild(gameForm.ui.hudTextCurrentActionBgSprite);
		gameForm.ui.hudTextCurrentActionBgSprite.attachChild(gameForm.ui.hudTextCurrentAction);
		
		
		// An empty container for the "waiting for AI turn" bar. The background and text are
		// attached to it as children, so setting this one entity's visibility shows or hides the
		// whole bar.
		gameForm.ui.hudItemAIWorking	   = new Entity(0,0);
		gameForm. ui.hudItemAIWorking.setVisible(false);
		gameForm.hudContent.attachChild(gameForm.ui.hudItemAIWorking);
		
		
		// The waiting bar copies the action bar's geometry: the same background texture, pinned to
		// the bottom and stretched to CAMERA_WIDTH, with the text at (3,3) inside it.
		Text fwText = new Text(3,3,gameForm.mFont,Lang.getString(R.string.hud_text_wait_ai_turn1), gameForm. getVertexBufferObjectManager());
		Sprite bgc = new Sprite(	30,200,
				100,
				Ui.hudTextCurrentActionBg.getHeight(),
				Ui.hudTextCurrentActionBg,
				gameForm.getVertexBufferObjectManager()
				);
		bgc. setPosition(0, GameForm.CAMERA_HEIGHT-Ui.hudTextCurrentActionBg.getHeight());
		bgc. setWidth(GameForm.CAMERA_WIDTH);
		gameForm. ui.hudItemAIWorking.attachChild(bgc);
		bgc.attachChild(fwText);
		
		fwText.setScaleCenter(0, 0);
		fwText.setScale(1);
		int textCordX = Math.round( bgc.getWidth() / 2);
		int textWidth= Math.round(fwText.getWidth());
		int textHeight=Math.round(Ui.hudTextCurrentActionBg.getHeight());	
		
		
		// Created before any button, because weapon-option handlers and other HUD code call
		// gameForm.spotTextManager to float messages over the map.
		gameForm. spotTextManager = new SpotTextManager(gameForm);
		
		// not in the map editor
		if (! GameForm.isModifyMode)
		{
			// The end-turn, delete, take-control and stats label controls are made only outside
			// the editor. setButtonsForMutilselectMode later reads hudButtonKillUnit, so it has to
			// exist in play mode.
			addButtonNextTurn();
			addButtonKillUnit();
			addButtonControlUnit();
			addLabelTabPopStats();
		}
		
		if (GameForm.isModifyUnitsMode)
		{
			// Tile-join definitions are loaded only for unit editing, before the editor buttons
			// that show terrain and unit previews are built.
			LoadTerrain.loadTileJoinDefinitions(gameForm, gameForm.getAssets());

			// Has to be set before addButtonChooseUnit, because that method calls
			// setHudButtonMapEditUnit, which reads this type to draw the preview. A value of 0
			// counts as "no default configured" and stops start-up.
			GameForm.modifyUnitsModeSelectedUnitType=  Defines.MAPEDITOR_DEFAULT_UNIT_ID;
            
            if (GameForm.modifyUnitsModeSelectedUnitType == 0)
            	throw new RuntimeException("Error: no DefinesLoader.MAPEDITOR_DEFAULT_UNIT_ID specified");
			
			
			addButtonChooseUnit();
			addButtonChooseTerrain();
			addButtonStamp();
			addButtonFill();
			addButtonEraseDecor();
			addButtonEraseUnit();
			addButtonPicker();
			addButtonScrollLock();
			addButtonAutoTile();
			addButtonAutoDecor();
			addButtonUndo();
			// The editing session starts with no undo savepoint. Undo loads a savepoint, and the
			// unit delete tool sets one before it deletes anything.
			gameForm.gameManager.undoSavepointClear();
			// Sets the editor's starting state: autotiling on, scrolling unlocked, stamp tool
			// chosen. Each setter also dims or lights the button it belongs to.
			gameForm.gameFormHud.setModifyMapAutotileing(true);
			gameForm.gameFormHud.setModifyMapScrollLock(false);
			gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);
			
		}
		
		// Moves the loading progress bar forward by 5 once the first group of HUD items exists.
		gameForm.ui.progressBarManager.addProgress(5);
	
		if (! GameForm.isModifyMode)
		{
			addButtonHourglass();
			addButtonFFWW();
			addButtonFFW();
			// The six shop buttons share three left offsets in pairs. All of them start hidden,
			// because each adder ends with setVisible(false).
			addButtonShopStrengthen(C_SHOP_BUTTON_LEFT_3);
			addButtonShopCure(C_SHOP_BUTTON_LEFT_2);
			addButtonShopClone(C_SHOP_BUTTON_LEFT_1);
			addButtonShopIncinerate(C_SHOP_BUTTON_LEFT_3);
			addButtonShopStuffy(C_SHOP_BUTTON_LEFT_2);
			addButtonShopConvert(C_SHOP_BUTTON_LEFT_1);
			addButtonWaypoint();
			addButtonUnitInfo();
			addButtonStandGround();
			addButtonMissionBriefing();
			addButtonNextHighlight();
			addButtonMessages();
			addButtonUnitPrev();
			addButtonUnitNext();
		}
		else
		{
			// The editor needs a game-creation object. Opening the editor on a continuing game,
			// with createThisGame null, stops here with an exception.
			if (GameForm.createThisGame == null)
				throw new RuntimeException("MODIFY mode and no game to create!!! (gameForm means do not call the game with continueing the map, reset it by making a create map object an launch that way");
		}
		
		// Zoom, the "more" menu, skin and main menu exist in both play and editor mode, so they
		// are added after the mode-specific branches.
		addButtonZoomIn();
		addButtonZoomOut();
		addButtonMoreAndContainedButtons();
		addButtonSetSkin();
		addButtonMenu();
	}


	/**
	 * The More button is made first. The list is created next, and the four following adders put
	 * their buttons into gameForm.ui.hudButtonListMore, so the list must exist before they run.
	 */
	public void addButtonMoreAndContainedButtons() {
		addButtonMore();
		gameForm.ui.hudButtonListMore = new HudButtonList();
		addButtonSelectWarFactories();
		addButtonShowProductions();
		addButtonLeaveTC();
		addButtonMakeInventory();
	}
	
	private void addLabelTabPopStats() {
		// Position, texture and scale come from the layout manager's image definition for
		// TEXTURE_HUD_IMG_LABEL1, so a layout change moves the label without touching this code.
		ImageDefinition fhqImgDef = gameForm. layoutManager.getImgDef("TEXTURE_HUD_IMG_LABEL1");
		gameForm. ui.hudImageLabel = new HudLabel(fhqImgDef.x,fhqImgDef.y, fhqImgDef.txHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(), null),gameForm)
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if(pSceneTouchEvent.isActionUp())
				{
					// The scroll gate is checked only when the finger lifts. A tap that ends a map
					// drag or pinch is ignored, and the event is passed on by returning false.
					if (! onHudButtonPressIsEnablePressByScrollings())
						return false;
					
					gameForm.runOnUiThread(new Runnable() {
						public void run() {

							// Picks whose stats to show. In hotseat games it uses the player whose
							// turn it is. Otherwise it uses the logged-in player, and if there is
							// none and the user is an admin, it falls back to the current turn
							// player so an observer still sees data.
							Player pl=gameForm.game.getLoggedPlayer();
							if (gameForm.game.isHotseatGame())
								pl=gameForm.game.turnHandler.getCurrentPlayer();
							//if admin is logged in we are simple an observer so show the visibile player's data
							else 
								if (pl==null)
							{
								boolean isAdmin = AccountFragment.isUserAdmin(ZTSApplication.getContext());
								if (isAdmin)
									{
									pl=gameForm.game.turnHandler.getCurrentPlayer();
									}
							}
							// With AI debug level 3 requested, a stats page opens for each
							// non-neutral player in turn, and the player chosen above is not used.
							if (AccountFragment.isUserAskedAiDebugLv3())
							for (Player pl2 : gameForm.game.players)
							{
								if(!pl2.isNeutral())
									DocHandler.showPlayerStatsHTML(gameForm,pl2);
							}
							else
							DocHandler.showPlayerStatsHTML(gameForm,pl);
						}
					});
				}				
				
				return true;
			}
		};
		// Attaching a child and registering a touch area change lists the engine thread walks
		// during update and touch handling. Holding the engine lock keeps those lists consistent,
		// and the finally block releases the lock even if attaching throws.
		EngineLock l = gameForm. getEngineCustom().getEngineLock();
		l.lock();
		try {
			gameForm. hudContent.attachChild(gameForm.ui.hudImageLabel);
			gameForm.hud.registerTouchArea(gameForm.ui.hudImageLabel);
		}
		finally {
			l.unlock();
		}
		
		// Scaling from the top-left corner keeps the label anchored at its layout position while
		// it grows or shrinks to fhqImgDef.scale.
		gameForm. ui.hudImageLabel.setScaleCenter(0, 0);
		gameForm. ui.hudImageLabel.setScale(fhqImgDef.scale);
		// The label's texts and decor images are created after scaling and attaching.
		gameForm. ui.hudImageLabel.createLabelTexts();
		gameForm. ui.hudImageLabel.createDecorImages();
	}
	


	public void addButtonMenu() {
		
		
		// Main menu button. Its visibility is set separately by initHudButtonMenu, based on a user
		// preference.
		gameForm. ui.hudButtonMenu = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_BUTTON_MENU"))
		{
            
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					if (! onHudButtonPressIsEnablePressByScrollings())
						return false;
					
					// The press animation runs on the touch thread. The dialog is built inside
					// runOnUiThread, because Android views can only be touched from the UI thread.
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							menuButtonClicked();
						}
					});
				}
				return true;
			}
		};
	
	}

	/**
	 * Lives in the "more" list. It toggles production indicators on the map and then closes the
	 * list.
	 */
	public void addButtonShowProductions() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_SHOW_PRODUCTIONS"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				// The common press gate and the editor check are both tested before the event
				// type. Any touch, including the down event, is rejected while they fail.
				if (!onHudButtonPressIsEnablePress())
					return false;

				if (gameForm. isMapEditMode())
					return false;

				
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								Toast.makeText(gameForm, R.string.hud_button_show_productions, Toast.LENGTH_SHORT).show(); 
								
								// Flips the flag and then redraws straight away, so a second press
								// turns the indicators off again.
								gameForm.ui.setNeedProductionIndicator(!gameForm.ui.isNeedProductionIndicator());
								ProductionIndicator.refreshProductionHighlights(gameForm);					
								gameForm.ui.hudButtonListMore.hideAll();
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonListMore.add(b);
	}

	/**
	 * Lives in the "more" list. It asks to give up the single selected town-centre unit after
	 * checking that the player may lose it.
	 */
	public void addButtonLeaveTC() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_PASS_OWNERSHIP"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				if (!onHudButtonPressIsEnablePress())
					return false;

				if (gameForm. isMapEditMode())
					return false;

				
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								// Works only with exactly one highlighted unit. With several or
								// none selected, nothing happens and no dialog appears.
								if (gameForm.ui.highLight.isHighlightedSingleUnit())
								{
									final Unit tc = gameForm.ui.highLight.getHighlightedOnlyUnit();
									// Counts the owner's buildings. The -1 argument is passed as
									// is. The result feeds both the factory-limit check and the
									// remaining town-centre count below.
									BuildingsStats totalBuiltCount=tc.getPlayer().countBuildings(-1);
									String errorText=null;
									if (tc!=null && 
											tc.isTC() && 
											tc.getPlayer()==gameForm.game.turnHandler.currentObservingPlayer) 
										{
										
										// The checks run in order and the first failure wins. For
										// example, a town centre that is both carrying and
										// producing reports only the carrying message.
										if (tc.isCarryingCurrently())
											errorText=Lang.getString(R.string.hud_button_pass_carrying);
										else if (tc.isProducingCurrently())
											errorText=Lang.getString(R.string.hud_button_pass_no_production);
										else if (totalBuiltCount.isAnyExceeded())
											errorText=Lang.getString(R.string.hud_button_pass_factory_exceeded);
										else if (totalBuiltCount.TCs==0)
											errorText=Lang.getString(R.string.hud_button_pass_last_tc);
											
									}
									else 
										errorText=Lang.getString(R.string.hud_button_pass_no_tc);
									
									
									// A null errorText means every check passed, so the user gets
									// a yes/no confirmation. Otherwise an OK-only dialog shows the
									// reason.
									if (errorText!=null)
									{
										final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
										artDialog. txtTitle.setText(R.string.hud_button_pass_title);
										artDialog. txtMsg.setText(errorText);
										artDialog.btCancel.setVisibility(View.GONE);
										
										artDialog.btOK.setOnClickListener(new View.OnClickListener(){
											@Override
											public void onClick(View v) 
											{
												artDialog.cancel();
											}											
										});
										
										artDialog. show();
									}
									else
									{
										final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
										artDialog. txtTitle.setText(R.string.hud_button_pass_title);
										artDialog. txtMsg.setText(R.string.hud_button_pass_ask_sure);
          	
										artDialog.btOK.setOnClickListener(new View.OnClickListener(){
											
												@Override
												public void onClick(View v) 
												{
													// On confirmation, actionOccupyInner is called with
													// no first argument, the game's neutral player and
													// the current owner, and then the dialog closes.
													tc.actionOccupyInner(null, tc.map.game.playerNeutral, tc.getPlayer());
          											
													artDialog.cancel();
												}
											
										});
          	
										artDialog. show();
									}
								}
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonListMore.add(b);
	}

	/*
	OUT: null: validation went all good, else validation issue descr (description) string resource
	 */
	public String validateInventorySetup(int columns, int size, ArrayList<String> slotTypes)
	{

		if (columns>=1 && columns<=9 ) {} else return "dialog_inventory_setup_chk_invalid_columns";
		if (size>=1 && size<=27 ) {} else return "dialog_inventory_setup_chk_invalid_size";
		// The float cast matters. Integer division would cut 10/3 down to 3 and let a fourth,
		// partial row through.
		if (((float) size / columns) > 3) return "dialog_inventory_setup_chk_too_many_rows";
		// A null slot list is allowed and counts as no slot types. More than five typed slots is
		// rejected.
		if (slotTypes != null && slotTypes.size() > 5) return "dialog_inventory_setup_chk_too_many_slots";

		return null;
	}
	

	/**
	 * Lives in the "more" list but works only in map edit mode. In play mode the touch returns
	 * false and the event is not consumed.
	 */
	public void addButtonMakeInventory() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_INVENTORY"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				if (!onHudButtonPressIsEnablePress())
					return false;

				if (! gameForm. isMapEditMode())
					return false;

				
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								// The real dialog appears only when the RPG feature is on or this
								// is a development build. Everyone else gets an under-construction
								// notice.
								if (Defines.IS_RPG_ON || ToolsForAndroid.isDEVVersion(gameForm))
								{

									if (gameForm.ui.highLight.isHighlightedSingleUnit())
									{
										final Unit unit = gameForm.ui.highLight.getHighlightedOnlyUnit();
										showInventoryCreateOrUpdate(unit);
									}
								}
								else
								{
									VisualPack.showArtDialogSimpleMessage(
											gameForm, "Under Costruction", "The inventory feature is under construction.");
								}
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonListMore.add(b);
	}
	
	/**
	 * Opens the inventory setup dialog for one unit, filled from its current inventory if it has
	 * one. On OK it checks the fields and either updates that inventory or gives the unit a new
	 * one. A null unit gets a warning dialog instead.
	 */
	public void showInventoryCreateOrUpdate(final Unit unit)
	{
						String wrongSelectErr=null;
					    if (unit == null)
					    	wrongSelectErr = Tools.tx("hud_button_inv_wrong_selection");
					    
					    if (wrongSelectErr == null)
					    {
							final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
					    	artDialog. txtTitle.setText(Tools.tx("hud_button_inv_make"));
							artDialog.txtMsg.setVisibility(View.GONE);
							
							// The full list of slot types is loaded once per dialog and handed to
							// the chip picker that the add-slot button opens.
							final ArrayList<String> chipOptions = LoadItems.getAllSlotTypes(true);

							View vInvDef = gameForm.getLayoutInflater().inflate(R.layout.dialog_inventory_setup, artDialog.llInject,false);
							artDialog.llInject.addView(vInvDef);
							final EditText edSlots  = (EditText)vInvDef.findViewById(R.id.edSlots);
							final Button btAddSlot = (Button)vInvDef.findViewById(R.id.btAddSlot);
							final EditText edSlotsColumns  = (EditText)vInvDef.findViewById(R.id.edColumns);
							final EditText edBackpackSize  = (EditText)vInvDef.findViewById(R.id.edBackpackSlots);
							
							if (unit.hasInventory())
							{
								// Builds a comma-separated slot list by putting ", " before each
								// slot type and then cutting off the first two characters. Slots A
								// and B become ", A, B" and then "A, B".
								String viewTxt="";
								if (unit.getInventory().slots!=null)
								{
									for (Slot slot:unit.getInventory().slots )
										viewTxt+=", "+slot.slotType;
									if (viewTxt.isEmpty()==false)
										viewTxt=viewTxt.substring(2);
								}
								edSlots.setText(viewTxt);
								// The backpack size and column count fields are filled only for
								// units that already have an inventory. A new inventory starts
								// with empty number fields, which fail to parse if the user leaves
								// them empty.
								edBackpackSize.setText("" + unit.getInventory().invBackpackSize);
								edSlotsColumns.setText("" + unit.getInventory().invBackpackCols);
							}
							else
								edSlots.setText("");

							btAddSlot.setOnClickListener(
									new View.OnClickListener()
									{
										@Override
										public void onClick(View view)
										{
											// The picker gets the edSlots field and the ", "
											// separator, the same format the OK handler splits on.
											VisualPack.makeArtDialogChipView(gameForm, chipOptions, edSlots, ", ");
										}
									});

							artDialog.btOK.setOnClickListener(new View.OnClickListener(){
																  @Override
																  public void onClick(View view)
																  {
																	  try
																	  {
																		  // parseInt throws on empty or non-numeric input. The
																		  // catch below turns that into an "Invalid input!"
																		  // toast and leaves the dialog open.
																		  int columns=Integer.parseInt(edSlotsColumns.getText().toString().trim());
																		  int size=Integer.parseInt(edBackpackSize.getText().toString().trim());
																		  ArrayList<String> slotTypes=new ArrayList<String>();
																		  Editable slots=edSlots.getText();

																		  if (slots!=null)
																		  {
																			  // Splitting on commas and trimming each piece makes
																			  // spacing not matter. Empty pieces are dropped, so
																			  // "A, , B" gives [A, B].
																			  for (String slot : slots.toString().split(","))
																			  {
																				  if (Tools.isStrEmpty(slot.trim())==false)
																					  slotTypes.add(slot.trim());
																			  }
																		  }
																		  String checkErr = validateInventorySetup(columns, size, slotTypes);
																		  // A failed check shows the warning and returns
																		  // before artDialog.cancel(), so the user can correct
																		  // the values in the same dialog.
																		  if (checkErr != null)
																		  {
																			  VisualPack.showArtDialogSimpleMessage(gameForm, "ZTS_Warning", Tools.tx(checkErr));
																			  return;
																		  }
																		  else
																		  {
																			  // An existing inventory is updated in place. A unit
																			  // without one gets a new Inventory from the same
																			  // slot types, size and column count.
																			  if (unit.hasInventory())
																				  unit.getInventory().inventoryUpdateSlotSetup(unit,slotTypes,size,columns);
																			  else
																				  unit.inventory = new Inventory(unit,slotTypes, size, columns);
																		  }
																	  }
																	  catch (Exception es)
																	  {
																		  Log.e("INVENTORY", "User can not make because:" + es);
																		  Toast.makeText(gameForm, "Invalid input!", Toast.LENGTH_SHORT).show();
																		  return;
																	  }
																	  artDialog.cancel();
																  }
					    	
					    });
					
					    	
					    	
					    	artDialog. show();
					    }
					    else
					    {
							final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
							artDialog. txtTitle.setText(Tools.tx("ZTS_Warning"));
							artDialog. txtMsg.setText(wrongSelectErr);
							artDialog.btCancel.setVisibility(View.GONE);

							artDialog.btOK.setOnClickListener(new View.OnClickListener(){

										 @Override
										 public void onClick(View v)
										 {
											 artDialog.cancel();
										 }

							});

							artDialog. show();
						}
					
	}

	/**
	 * Returns false as soon as a unit's type differs from the first type seen. Type 0 is used as
	 * the "not seen yet" marker, and an empty selection returns true.
	 */
	public boolean SelectedUnitsIsSelectedUnitsHomogenous()
	{
		int firstType=0;
		
		for(Unit unit: gameForm. ui.highLight.getHighlightedUnits())
		{
			if (firstType==0)
				firstType=unit.type;
			else if(firstType!=unit.type)
				return false;
		}
		
		return true;
		
	}
	
	public void addButtonSetSkin() {

		// The editor uses its own texture key for the skin button, chosen once when the button is
		// built.
		String btexture= "TEXTURE_HUD_SET_SKIN";
		if (gameForm. isMapEditMode())
			btexture= "TEXTURE_HUD_MAPEDIT_SET_SKIN";
		
		gameForm. ui.hudButtonSkin = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef(btexture))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				// In play mode the normal press gate applies. In the editor only the scroll gate
				// applies, because the play gate is tuned for turns and players.
				if (! gameForm. isMapEditMode()) 
				{
					if (!onHudButtonPressIsEnablePress())
						return false;

				}
				else if (! gameForm.gameFormHud.onHudButtonPressIsEnablePressByScrollings())
					return false;
					
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								
								ArrayList<Unit> units = gameForm. ui.highLight.getHighlightedUnits();
								// Three cases. A selection of one unit type opens that type's skin
								// list. A mixed selection gets an explanation. No selection offers
								// to reskin all units.
								if (units.size() > 0) {
									if (SelectedUnitsIsSelectedUnitsHomogenous()) {
                                        Unit unit = units.get(0);
                                        // Only the first unit is checked for NO_PLAYER_SKINNABLE.
                                        // Because the selection is all one type, that unit stands
                                        // for the rest.
                                        if (unit != null && !unit.hasSpecUnitAction(Unit.ESpecUnitAction.NO_PLAYER_SKINNABLE))
                                            CosmCommon.showUnitSkinList(gameForm, unit.type, true, gameForm.ui);
                                    }
									else
									{
										//User have selected units, but they are not homogenous! Ask the user!
										final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
								    	artDialog. txtTitle.setText(R.string.ZTS_Confirmation);
								    	artDialog. txtMsg.setText(Lang.getString("dialog_warn_no_homogenous_units"));
										artDialog.btCancel.setVisibility(View.GONE);
										
										artDialog.btOK.setOnClickListener(new View.OnClickListener(){
																			
												@Override
												public void onClick(View v) 
												{
											     artDialog.cancel();
												}
																			
										});
									
								
										artDialog. show();
									}
								}
								else
								{
									//User did not have any selected units!
	            					String msg = Lang.getString("dialog_confirm_reskin_all_units");
									final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
							    	artDialog. txtTitle.setText(R.string.ZTS_Confirmation);
							    	artDialog. txtMsg.setText(msg);
							    	
									// Only the editor offers the neutral button, which reskins
									// every player's units. In play, OK reskins just the current
									// observing player's units.
									if (gameForm. isMapEditMode())
									{
										artDialog.btNeutral.setVisibility(View.VISIBLE);
										artDialog.btNeutral.setText(Lang.getString("dialog_confirm_reskin_option_all_players"));
										artDialog.btNeutral.setOnClickListener(new View.OnClickListener(){															
		           									@Override
		           									public void onClick(View v) 
		           									{
		           										setAllUnitSkins(true);
		           										artDialog.cancel();
		           									}															
		           								}); 
									}
							    	
									artDialog.btOK.setText(Lang.getString("dialog_confirm_reskin_option_human_players"));
									artDialog.btOK.setOnClickListener(new View.OnClickListener(){															
       									@Override
       									public void onClick(View v) 
       									{
       										setAllUnitSkins(false);
       										artDialog.cancel();
       									}															
       								});
							    	
							    	
							    												 
									artDialog. show();
                                }
							}
							
						}
					});
				}
				return true;
			}
		};
	}


    /**
	 * IN: pAll: true - all players, false - the current observing player
	 */
	private void setAllUnitSkins(boolean pAll)
	{
		if (pAll==false)
		{
			Game g = gameForm.ui.getGame();
			if (g.turnHandler.isCurrentObservingPlayerPlaying())
			{
				Player pl = g.turnHandler.currentObservingPlayer;
				pl.SetSkinForAllUnits();
			}
		}
		else
		{
			Game g = gameForm.ui.getGame();
			for (Player pl:g.players)
			{
				pl.SetSkinForAllUnits();
			}			
		}
		
	}



	/**
	 * Opens the objectives dialog. The trigger list is filtered for the logged-in player, with
	 * null as the third argument.
	 */
	public void addButtonMissionBriefing() {
		gameForm.ui.hudButtonObjectives = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MISSION_BRIEFING"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
							ObjectivesManager.displayObjectivesDialog(gameForm,
																			TriggerManager.getObjectivesForLoggedPlayer(gameForm.game.getTriggers(),gameForm.game.players, null)
									);
								
							}
						}
					});
				}
				return true;
			}
		};
		// Starts visible. setButtonsForMutilselectMode hides it while a group is selected.
		gameForm.ui.hudButtonObjectives.setVisible(true);
	}



	/**
	 * Lives in the "more" list. It replaces the current selection with all of the current player's
	 * factories that are producing a unit with power.
	 */
	public void addButtonSelectWarFactories() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_SELECT_WAR_FACTORIES"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				if (!onHudButtonPressIsEnablePress())
					return false;

				if (gameForm. isMapEditMode())
					return false;

				
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								Toast.makeText(gameForm, R.string.hud_button_select_all_war_factories, Toast.LENGTH_SHORT).show(); 
								
								gameForm.ui.highLight.hideHighlight();
								// The argument 3 is passed to getAllPlayerUnits unchanged. The
								// same call with 3 is used when end-turn warnings are counted.
								for (Unit unit : gameForm.game.mWorldMap.getAllPlayerUnits(gameForm.game.turnHandler.getCurrentPlayer(), 3))
								{
									// A factory is picked only if it is producing and the sample
									// of what it builds has power above zero. A factory building a
									// unit with power 0 is left out.
									if (unit.isProducingCurrently() && UnitSamples.getSample(unit.currentlyBuilding.getCreateUnitType()).power>0)
										gameForm.ui.highLight.multiSelectAddUnit(unit);
								}
								
								// Outside the editor, selecting at least one factory switches the
								// HUD to group mode, so the waypoint and delete buttons appear for
								// the new selection.
								if (! GameForm.isModifyMode )
								if (gameForm.ui.highLight.isHighlightedAnyUnit())
									setButtonsForMutilselectMode(true);
								
								gameForm.ui.hudButtonListMore.hideAll();
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonListMore.add(b);
	}



	/**
	 * True shows the group tools, waypoint and delete, and hides the objectives button. False does
	 * the opposite. hudButtonKillUnit is made only outside the editor, which is where this is
	 * called.
	 */
	public void setButtonsForMutilselectMode(boolean pMode) {
		gameForm.ui.hudButtonObjectives.setVisible(!pMode);
		gameForm.ui.hudButtonSetWaypoint.setVisible(pMode);
		gameForm.ui.hudButtonKillUnit.setVisible(pMode);
	}



	/**
	 * The only job is to toggle the list's visibility. The contained buttons close the list again
	 * after they run.
	 */
	public void addButtonMore() {
		gameForm.ui.hudButtonMore = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MORE"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY)
			{
				if (pSceneTouchEvent.isActionUp())
				{
					if (! onHudButtonPressIsEnablePressByScrollings())
						return false;

					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								gameForm.ui.hudButtonListMore.invertVisible();
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonMore.setVisible(true);
	}



	public void addButtonUnitPrev() {
		// Hidden at creation. Both previous and next hand the press to unusedUnitManager, which
		// makes them visible when unused units exist.
		gameForm.ui.hudButtonUnitPrev = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_BUTT_UNIT_PREV"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								unusedUnitManager.buttonPressed(UnusedUnitManager.EPrevNext.PREV, true);
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonUnitPrev.setVisible(false);
	}



	public void addButtonUnitNext() {
		gameForm.ui.hudButtonUnitNext = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_BUTT_UNIT_NEXT"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (! onHudButtonPressIsEnablePress())
					return false;
					
					
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								unusedUnitManager.buttonPressed(UnusedUnitManager.EPrevNext.NEXT, true);
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonUnitNext.setVisible(false);
	}
	
	
	
	/**
	 * Zooms out one step with animation and without fitting the whole map. The step size and clamp
	 * are in zoomOut and normalizeZoomFactor.
	 */
	public void addButtonZoomOut() {
		
		
		gameForm. ui.hudButtonZoomOut = new HudButton(gameForm.ui,gameForm,gameForm. layoutManager.getBtnDef("imgHUDZoomOut") )
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp()) 
				{
					if (! onHudButtonPressIsEnablePressByScrollings())
						return false;
					onHudButtonPressed(true,false);
					gameForm.gameFormHud.zoomOut(false,false);
				}
				return true;
			}
		};
		gameForm. ui.hudButtonZoomOut.setVisible(true);
	}



	public void addButtonZoomIn() {
		gameForm. ui.hudButtonZoomIn = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDZoomIn") )
        {
			
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp()) 
				{
					if (! onHudButtonPressIsEnablePressByScrollings())
						return false;
					
					
           					onHudButtonPressed(true,false);

           					// Zooming in adds 0.2 to the camera factor and then clamps it. For
           					// example, 1.5 becomes 1.7, which is clamped to the 1.6 maximum, so
           					// repeated presses stop at 1.6.
           					float zoomVal = gameForm.mCamera.getZoomFactor()+0.2f;	
           					zoomVal=normalizeZoomFactor(zoomVal);
           					setZoomFactorAndVelocity(zoomVal,false);
           					
				}
				return true;
			}
		};
		gameForm. ui.hudButtonZoomIn.setVisible(true);
	}
	

	/**
	 * Applies a new camera zoom factor, optionally without animation. The ordering below depends
	 * on whether the factor is growing. Afterwards the camera's maximum scroll speed is reset to
	 * the normal value.
	 */
	public void setZoomFactorAndVelocity(float pVal, boolean pNoAnim) 
	{
		// The flag is true when the new factor is larger than the current one. That decides
		// whether the camera bounds are set before or after the zoom starts.
		boolean zoomOut = gameForm.mCamera.getZoomFactor() < pVal;
		
		// When the factor shrinks or stays the same, the bounds are set for the target factor
		// before the zoom starts.
		if (zoomOut==false)
		gameForm.setCameraBounds(pVal);

		if (pNoAnim)
			gameForm.mCamera.setZoomFactorDirect(pVal);
		else
			gameForm.mCamera.setZoomFactor(pVal);

		// for after the animation every border will be set up again
		if (zoomOut)
			gameForm.setCameraBounds(pVal);

		
		gameForm.mCamera.setMaxVelocity(GameForm.CAMERA_NORMAL_VELOCITY, GameForm.CAMERA_NORMAL_VELOCITY);
	}
	
	/**
	 * A factor is valid only if clamping leaves it unchanged. 1.0 passes, while 2.0 (clamped to
	 * 1.6) and 0.1 (clamped to 0.2) fail.
	 */
	public boolean isZoomFactorValid(float pVal) 
	{
		float normalVal = normalizeZoomFactor( pVal);
		
		return normalVal==pVal;
	}

	/**
	 * Out-of-range factors are ignored, not clamped, so a request for 2.0 leaves the zoom where it
	 * is.
	 */
	public void zoomByFactor(float pVal, boolean pNoAnim) 
	{
		if (isZoomFactorValid(pVal))
			setZoomFactorAndVelocity( pVal,  pNoAnim) ;
	
	}

	/**
	 * Returns false while the map is being dragged or pinch-zoomed, so a lifting finger does not
	 * trigger a button. If the game or its turn handler is missing, the activity is finished, but
	 * the method still returns true.
	 */
	@SuppressWarnings("unused")
	public boolean onHudButtonPressIsEnablePressByScrollings()
	{
		if (gameForm.touchManager.isMapMoving2byFlag() || gameForm.touchManager.isPichZoomingIsh())
		{
			return false;
		}
		else if (gameForm.game==null || gameForm.game.turnHandler==null)
			gameForm.finish();
		
		return true;
	}	
	
	
	public void addButtonMessages() {
		
		
		gameForm. ui.hudButtonMessages = new HudButton(gameForm.ui,gameForm,gameForm. layoutManager.getBtnDef("imgHUDMessages"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{								
				// Uses the messaging-specific gate on gameForm.adh instead of the common one, and
				// the messages screen opens directly from the touch handler.
				if (! gameForm.adh.onHudButtonPressIsEnablePressForMessaging(gameForm)) {
					return false;
				}
				
				if (pSceneTouchEvent.isActionUp()) 
				{
					onHudButtonPressed(true,false);
					gameForm.ui.showMessagesActivity();
				}
				
				return true;
			}
		};
		gameForm. ui.hudButtonMessages.setVisible(false);
	}
	

	/**
	 * Starts hidden. With one unit selected, it redraws that unit's highlight with false and
	 * effect id 0.
	 */
	public void addButtonNextHighlight() {
		
		
		gameForm. ui.hudButtonNextHighlight = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDNextHighlight"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp()) 
				{
					onHudButtonPressed(true,false);
					
					if (gameForm.ui.highLight.isHighlightedSingleUnit())
					{
						Unit owU=gameForm.ui.highLight.getHighlightedOnlyUnit();
						gameForm.ui.highLight.showHighlightForUnit((UiUnit) owU.uiReference, false, 0);
						
						
					}
				}
				return true;
			}
		};
		gameForm. ui.hudButtonNextHighlight.setVisible(false);
	}

	

    public void addButtonStandGround() {
        HudButton b = new HudButton(gameForm.ui, gameForm, gameForm.layoutManager.getBtnDef("imgHUDStandGround")) {
            @Override
            public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                if (!onHudButtonPressIsEnablePress())
                    return false;

                if (pSceneTouchEvent.isActionUp()) {
                    onHudButtonPressed(true, false);

                    if (gameForm.ui.highLight.isHighlightedSingleUnit()) {
                        // The unit is captured at press time. If the selection changes while the
                        // dialog is open, the captured unit is still the one acted on.
                        final Unit targetUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();

                        gameForm.runOnUiThread(new Runnable() {
                            public void run() {
                                {
                                    final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
                                    artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
                                    artDialog.txtMsg.setText(R.string.dialog_sure_stand_ground2);

                                    artDialog.btOK.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // The turn is checked again when OK is pressed,
                                            // because the turn may have moved on while the dialog
                                            // was open.
                                            if (targetUnit != null && targetUnit.map.turnHandler.isUnitTurn(targetUnit)) {
                                                targetUnit.stanceToStandGround();
                                                targetUnit.stanceToStandGround();
                                                gameForm.ui.highLight.hideHighlight();
                                            }
                                            artDialog.cancel();
                                        }
                                    });

                                    artDialog.show();
                                }

                            }
                        });

                    }
                }
                return true;
            }
        };
        gameForm.ui.hudButtonStandGround = b;
        gameForm.ui.hudButtonStandGround.setVisible(false);
    }
	
	public void addButtonUnitInfo() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDUnitInfo"))
        {
            
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				// Clears the game's win-on-next-check flag on every touch, before any gate or
				// event-type test, including down events and rejected presses.
				gameForm.game.USER_WIN_GAME_ON_NEXT_CHECK=false;

				if (! gameForm.adh.onHudButtonPressIsEnablePressForMessaging(gameForm)) {
					return false;
				}
					
				if (pSceneTouchEvent.isActionUp()) 
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							{
								
								if (gameForm.ui.highLight.isHighlightedSingleUnit())
								{
									// Sample units are set up here if they are missing, because
									// the stats page reads them. The unit container gets gameForm
									// as its context first.
									if (UnitSamples.isSamplesUnInitialized())
									{
										Game.units.setContext(gameForm);
										UnitSamples.initSamplesNOT_USED(null,false);
									}
									Unit owU=gameForm.ui.highLight.getHighlightedOnlyUnit();
									DocHandler.showUnitStatsHTML(gameForm, -1, owU);
									
									
								}
							}
						}
					});
				}
				return true;
			}
		};
		gameForm.ui.hudButtonUnitInfo = b;
		gameForm.ui.hudButtonUnitInfo.setVisible(false);
	}

	public void addButtonWaypoint() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDWaypoint"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					// With exactly one highlighted unit, that unit gets single waypoint mode.
					// Otherwise the current selection goes into group waypoint mode. The unit info
					// box is hidden either way.
					Unit selectedUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();
					if (selectedUnit != null){
						gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.SINGLE, selectedUnit);
					} else {
						gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MULTI, null);
						
					}
					gameForm. adh.hideUnitInfoBox(gameForm);
				}
				return true;
			}
		};
		gameForm.ui.hudButtonSetWaypoint = b;
		gameForm.ui.hudButtonSetWaypoint.setVisible(false);
	}

	public void addButtonShopConvert(int pLeft) {
		
		gameForm. ui.hudButtonShopConvert = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDShopConvert") )
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{ 
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp()) 
				{
					// Offensive shop items work only when canUseOffensiveShopEffects allows it.
					// Otherwise onHudButtonPressed(false, true) plays the refused press and no
					// dialog opens.
					if (gameForm.canUseOffensiveShopEffects())
					{
						onHudButtonPressed(true,true);

						gameForm.runOnUiThread(new Runnable() {
                            
							public void run() {
								{									
									final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
							    	artDialog. txtTitle.setText(R.string.hud_button_ask_sure_spell_title);
							    	artDialog. txtMsg.setText(R.string.hud_button_ask_sure_spell_question);

							    	 artDialog.btOK.setOnClickListener(new View.OnClickListener(){
      											 
							    		 @Override
      											 public void onClick(View v) 
      											 {
												// The target is read when OK is pressed, not when
												// the button was pressed, so it is whichever single
												// unit is highlighted at that moment.
												Unit owUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();
													// The type is saved before applyConvert, so the
													// consumed item is recorded with the type the unit
													// had when the item was used.
													int oldUnitId = owUnit.type;
													
													owUnit.applyConvert(gameForm.game.turnHandler.getCurrentPlayer() , true ,null);
													
													
													
													
													gameForm.consumeShopItemInGame(ShopItems.getSpecShopItem( ShopItem.ESpec.SHOP_CONVERT).id,gameForm.game.turnHandler.currentObservingPlayer,oldUnitId);
													
													
												
													gameForm.ui.highLight.hideHighlight();													
													gameForm.runOnUiThread(new Runnable() {														
														public void run() {
															Toast.makeText(gameForm, R.string.game_button_item_used, Toast.LENGTH_SHORT).show(); 
														}
													});
											    	 
											    	 
											    	 
											    	 
											    	 // Each item can be used once per press. The button
											    	 // hides itself after use, and other code decides
											    	 // when it reappears.
											    	 gameForm.ui.hudButtonShopConvert.setVisible(false);
											    	 artDialog.cancel();
      											 }
							    	 	});
      									
							    	artDialog. show();
								}
								 
							}
						});
						
						
					}
					else
					{
						onHudButtonPressed(false,true);
					}
				}
				return true;
			}
		};
		gameForm. ui.hudButtonShopConvert.setVisible(false);
	}


	/**
	 * Same flow as convert: an offensive-use check, a confirmation, and then the effect on the
	 * highlighted unit with its type saved before the change.
	 */
	public void addButtonShopStuffy(int pLeft) {
		
		gameForm. ui.hudButtonShopStuffy = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDShopStuffy") )
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{ 
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp()) 
				{
					
					if (gameForm.canUseOffensiveShopEffects())
					{
						onHudButtonPressed(true,true);

						gameForm.runOnUiThread(new Runnable() {
                            
							public void run() {
								{									
									final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
							    	artDialog. txtTitle.setText(R.string.hud_button_ask_sure_spell_title);
							    	artDialog. txtMsg.setText(R.string.hud_button_ask_sure_spell_question);

							    	 artDialog.btOK.setOnClickListener(new View.OnClickListener(){
      											 
							    		 @Override
      											 public void onClick(View v) 
      											 {
												Unit owUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();
													int type = owUnit.type;
													owUnit.applyShopStuffy();
													gameForm.consumeShopItemInGame(ShopItems.getSpecShopItem( ShopItem.ESpec.SHOP_STUFFY_DOLL).id,gameForm.game.turnHandler.currentObservingPlayer,type);
													
													gameForm.runOnUiThread(new Runnable() {														
														public void run() {
															Toast.makeText(gameForm, R.string.game_button_item_used, Toast.LENGTH_SHORT).show(); 
														}
													});

            	 
											    	
											    	
											    	gameForm.ui.hudButtonShopStuffy.setVisible(false);
											    	artDialog.cancel();
												
      											 }
											
							    	 	});
              	
							    	artDialog. show();
									
								}
 
							}
						});
											

						
					}
					else
					onHudButtonPressed(false,true);
				}
				return true;
			}
		};
		gameForm. ui.hudButtonShopStuffy.setVisible(false);
	}

	
	/**
	 * Same flow as stuffy, but the highlight is cleared after incinerating.
	 */
	public void addButtonShopIncinerate(int pLeft) {
		
		gameForm. ui.hudButtonShopIncinerate = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDShopIncinerate") )
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{ 
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp()) 
				{

					if (gameForm.canUseOffensiveShopEffects())
					{
						onHudButtonPressed(true,true);

						gameForm.runOnUiThread(new Runnable() {
                            
							public void run() {
								{									
									final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
							    	artDialog. txtTitle.setText(R.string.hud_button_ask_sure_spell_title);
							    	artDialog. txtMsg.setText(R.string.hud_button_ask_sure_spell_question);

							    	 artDialog.btOK.setOnClickListener(new View.OnClickListener(){
      											 
							    		 @Override
      											 public void onClick(View v) 
      											 {
												Unit owUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();
													int type = owUnit.type;
													owUnit.applyShopIncinerate();
													gameForm.consumeShopItemInGame(ShopItems.getSpecShopItem( ShopItem.ESpec.SHOP_INCINERATE).id,gameForm.game.turnHandler.currentObservingPlayer,type);
													gameForm.ui.highLight.hideHighlight();													
													gameForm.runOnUiThread(new Runnable() {														
														public void run() {
															Toast.makeText(gameForm, R.string.game_button_item_used, Toast.LENGTH_SHORT).show(); 
														}
													});
											    	
											    	
											    	gameForm.ui.hudButtonShopIncinerate.setVisible(false);
											    	artDialog.cancel();
      											 }
											
							    	 	});
              	
							    	artDialog. show();
									
								}
 
							}
						});
											

						
					}
					else
					onHudButtonPressed(false,true);
				}
				return true;
			}
		};
		gameForm. ui.hudButtonShopIncinerate.setVisible(false);
	}


	/**
	 * Clone skips the offensive-use check. It consumes the item only when applyCloneYourself
	 * succeeds.
	 */
	public void addButtonShopClone(int pLeft) {
		
		gameForm. ui.hudButtonShopClone = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDShopClone") )
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				
				if (! onHudButtonPressIsEnablePress())
					return false;
					

				
				if (pSceneTouchEvent.isActionUp()) 
				{
					 onHudButtonPressed(true,true );

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
					final ArtDialog artDialog =  VisualPack.ArtDialog.makeArtDialog(gameForm);
				    artDialog.txtTitle.setText(R.string.hud_button_ask_sure_spell_title);
				    artDialog.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);

					 artDialog.btOK.setOnClickListener(new View.OnClickListener(){
						 
  											 
  											 @Override
  											 public void onClick(View v) 
  											 {

 								    		
												// A one-element array, because the inner toast
												// Runnable needs an effectively final reference
												// whose content can still change. When the clone
												// fails, the message becomes "no room" and the item
												// and button stay.
												final int[] msg2Prompt={R.string.game_button_item_used};
												Unit owUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();

												int type = owUnit.type;
												boolean success = owUnit.applyCloneYourself();
												if (success)
												{
													gameForm.consumeShopItemInGame(ShopItems.getSpecShopItem( ShopItem.ESpec.SHOP_CLONE).id,gameForm.game.turnHandler.currentObservingPlayer,type);
													gameForm.ui.hudButtonShopClone.setVisible(false);
													gameForm.ui.highLight.hideHighlight();
												}
												else
												{
													msg2Prompt[0]=R.string.game_button_item_clone_no_room_for_it;
												}
												
												gameForm.runOnUiThread(new Runnable() {													
													public void run() {
														Toast.makeText(gameForm, msg2Prompt[0], Toast.LENGTH_SHORT).show(); 
													}
												});

										    	
										    	
										    
								    		 artDialog.cancel();
  											 }
  											     		  
  											     	});
       	 	  						  
									artDialog. show();
						}
					});
									 
								}

				return true;
			
								
								
								
							}
						
			

		};
		gameForm. ui.hudButtonShopClone.setVisible(false);
	}
	
	
	

	/**
	 * Cure and strengthen skip the offensive-use check and always consume the item after applying
	 * it.
	 */
	public void addButtonShopCure(int pLeft) {
		
		gameForm. ui.hudButtonShopCure = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDShopCure") )
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				
				if (! onHudButtonPressIsEnablePress())
					return false;
					

				
				if (pSceneTouchEvent.isActionUp()) 
				{
					 onHudButtonPressed(true,true );

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
					final ArtDialog artDialog =  VisualPack.ArtDialog.makeArtDialog(gameForm);
				    artDialog.txtTitle.setText(R.string.hud_button_ask_sure_spell_title);
				    artDialog.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);

					 artDialog.btOK.setOnClickListener(new View.OnClickListener(){
						 
  											 
  											 @Override
  											 public void onClick(View v) 
  											 {
												Unit owUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();
												int type = owUnit.type;
												owUnit.applyShopCure();
												gameForm.consumeShopItemInGame(ShopItems.getSpecShopItem( ShopItem.ESpec.SHOP_CURE).id,gameForm.game.turnHandler.currentObservingPlayer,type);
												gameForm.runOnUiThread(new Runnable() {														
													public void run() {
														Toast.makeText(gameForm, R.string.game_button_item_used, Toast.LENGTH_SHORT).show(); 
													}
												});

										    	
										    	
										    	gameForm.ui.hudButtonShopCure.setVisible(false);
								    		 artDialog.cancel();
  											 }
  											     		  
  											     	});
       	 	  						  
									artDialog. show();
						}
					});
									 
								}

				return true;
			
								
								
								
							}
						
			

		};
		gameForm. ui.hudButtonShopCure.setVisible(false);
		
	}
	
	

	/**
	 * Identical to cure except for the effect applied and the shop spec consumed.
	 */
	public void addButtonShopStrengthen(int pLeft) 
	{
		
		gameForm. ui.hudButtonShopStrengthen = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDShopStrengthen") )
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				
				if (! onHudButtonPressIsEnablePress())
					return false;
					

				
				if (pSceneTouchEvent.isActionUp()) 
				{
					 onHudButtonPressed(true,true );

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
					final ArtDialog artDialog =  VisualPack.ArtDialog.makeArtDialog(gameForm);
				    artDialog.txtTitle.setText(R.string.hud_button_ask_sure_spell_title);
				    artDialog.txtMsg.setText(R.string.hud_button_ask_sure_spell_question);

					 artDialog.btOK.setOnClickListener(new View.OnClickListener(){
						 
  											 
  											 @Override
  											 public void onClick(View v) 
  											 {
												Unit owUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();
												int type = owUnit.type;
												owUnit.applyShopStrengthen();
												gameForm.consumeShopItemInGame(ShopItems.getSpecShopItem( ShopItem.ESpec.SHOP_STRENGTH).id,gameForm.game.turnHandler.currentObservingPlayer,type);
												gameForm.runOnUiThread(new Runnable() {														
													public void run() {
														Toast.makeText(gameForm, R.string.game_button_item_used, Toast.LENGTH_SHORT).show(); 
													}
												});

        	 
								    	
								    	
								    	gameForm.ui.hudButtonShopStrengthen.setVisible(false);
								    	artDialog.cancel();
  											 }
  											     		  
  											     	});
       	 	  						  
									artDialog. show();
						}
					});
									 
								}

				return true;
			
								
								
								
							}
						
			

		};
		gameForm. ui.hudButtonShopStrengthen.setVisible(false);
	}

	
	

	/**
	 * Has no press gate. It turns off user-facing animations with NO_ANIM and then hides itself
	 * until other code shows it again.
	 */
	public void addButtonFFW() {
		
		gameForm.ui.hudButtonFFW = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_FFW"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								gameForm.ui.startStopUserNoNeedsAnimations(Game.EAnimSkip.NO_ANIM);								
								Toast.makeText(gameForm, R.string.game_button_ffw, Toast.LENGTH_SHORT).show(); 
								
								
								
								gameForm.ui.hudButtonFFW.setVisible(false);
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonFFW.setVisible(false);
	}



	/**
	 * The stronger fast-forward. It releases the progress bar, skips with NO_VISIBILITY, and hides
	 * itself.
	 */
	public void addButtonFFWW() {
		
		gameForm.ui.hudButtonFFWWWWWW = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_FFWWWW"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								gameForm.ui.progressBarManager.release();
								
								gameForm.ui.startStopUserNoNeedsAnimations(Game.EAnimSkip.NO_VISIBILITY);								
								Toast.makeText(gameForm, R.string.game_button_ultra_ffw, Toast.LENGTH_SHORT).show(); 
								
								
								gameForm.ui.hudButtonFFWWWWWW.setVisible(false);
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonFFWWWWWW.setVisible(false);
	}



	/**
	 * A display-only hourglass. It consumes every touch and does nothing, so taps on it do not
	 * reach the map underneath.
	 */
	public void addButtonHourglass() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_BUTT_NEXTTURN_ANIM"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				return true;
			}

			
		};
		gameForm.ui.hudHourGlass = b;
		gameForm.ui.hudHourGlass.setVisible(false);
	}
	

	/**
	 * Leaves any placement or waypoint mode first, so the restored map is not edited with a tool
	 * that was active beforehand, and then loads the savepoint.
	 */
	private void addButtonUndo() {
		
		
		gameForm. ui.hudButtonMapEditUndo = new HudButton(gameForm.ui,gameForm,gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_UNDO"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								if (gameForm.waypointModeHandler.isWayPointMode())
									gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
								
								gameForm.gameManager.undoSavepointLoad(gameForm. game);
								
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditUndo.setVisible(true);
	}



	/**
	 * Flips gameForm.modifyMapAutotileing through the setter, so the button's alpha changes along
	 * with the flag.
	 */
	private void addButtonAutoTile() {
		
		
		gameForm. ui.hudButtonMapEditAutotileing = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_AUTOTILEING"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								gameForm.gameFormHud.setModifyMapAutotileing(!gameForm.modifyMapAutotileing);
								
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditAutotileing.setVisible(true);
	}
	/**
	 * After confirmation, it calls terrainOverDecor with the world map and the edited map's
	 * terrain.
	 */
	private void addButtonAutoDecor() {
		
		
		gameForm. ui.hudButtonMapEditAutodecor = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_AUTODECOR"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							
								{
									final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
							    	artDialog. txtTitle.setText(R.string.ZTS_Confirmation);
							    	artDialog. txtMsg.setText(R.string.dialog_ask_mapedit_confirm_auto_decor);
              	
							    	artDialog.btOK.setOnClickListener(new View.OnClickListener(){
              											 
              											 @Override
              											 public void onClick(View v) 
              											 {
 
              												gameForm. ui.terrainOverDecor(gameForm.game.mWorldMap, gameForm. game.modifiedMapIdent.terrain);
        
              												artDialog.cancel();
              											 }
              											     		  
              											     	});
       	 	  						  
							    	artDialog. show();
       	 					
								
            	 				
								};
								
								
							
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditAutodecor.setVisible(true);
	}
	
	/**
	 * Flips the scroll-lock flag through its setter, with the same alpha feedback as autotiling.
	 */
	private void addButtonScrollLock() {
		
		
		gameForm. ui.hudButtonMapEditLockScroll = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_SCROLL_LOCK"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								gameForm.gameFormHud.setModifyMapScrollLock(!gameForm.modifyMapScrollLocked);
								
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditLockScroll.setVisible(true);
	}
	
	private void addButtonPicker() {
		
		
		gameForm. ui.hudButtonMapEditPicker = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_PICK"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								// Picker, erase-unit and erase-decor each choose a tool and a
								// terrain-or-unit mode. They enter tile placement mode only if it
								// is not already active, so a second press does not leave it.
								gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.PICK);

								// The picker and unit eraser work on units, so terrain mode is
								// switched off. The decor eraser switches it on.
								GameForm.modifyTerrainMode = false;		
								if (!gameForm.waypointModeHandler.isWayPointMode())
									gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditPicker.setVisible(true);
	}
	
	
	private void addButtonEraseUnit() {
		
		
		gameForm. ui.hudButtonMapEditEraseUnit = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_ERASE_UNIT"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						
						 public void run() {
							{
							
								gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.ERASE_UNIT);
								GameForm.modifyTerrainMode = false;		
								if (!gameForm.waypointModeHandler.isWayPointMode())
									gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
								
								
								
								
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditEraseUnit.setVisible(true);
	}
	
	
	private void addButtonEraseDecor() {
		
		
		gameForm. ui.hudButtonMapEditEraseDecor = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_ERASE_DECOR"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						
						 public void run() {
							{
								gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.ERASE_DECOR);
								GameForm.modifyTerrainMode = true;		
								if (!gameForm.waypointModeHandler.isWayPointMode())
									gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
								
								
								
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditEraseDecor.setVisible(true);
	}
	
	/**
	 * Fill and stamp only change the tool. They keep the current terrain-or-unit mode and
	 * placement state.
	 */
	private void addButtonFill() {
		
		
		gameForm. ui.hudButtonMapEditFill = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_FILL"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.FILL);
								
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditFill.setVisible(true);
	}
	
	
	
	private void addButtonStamp() {
		
		
		gameForm. ui.hudButtonMapEditStamp = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_STAMP"))
        {
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);
								
								
							}
							
						}
					});
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditStamp.setVisible(true);
	}
	
	private void addButtonChooseTerrain() 
	{
		// The button definition is looked up under the method's own name instead of a texture
		// constant.
		String btexture= "addButtonChooseTerrain";
	
		ButtonDefinition btnDef = gameForm. layoutManager.getBtnDef(btexture);
		gameForm. ui.hudButtonMapEditTerrain = new HudButton(gameForm. ui,gameForm, btnDef)
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					// The tool switches to stamp on the touch thread, before the UI work is
					// queued, so the stamp button lights up at once.
					gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								// Saved before the flag is set, so the code knows whether the user
								// is coming from unit mode.
								boolean cameFromTerrainMode = GameForm.modifyTerrainMode;		
								GameForm.modifyTerrainMode = true;
								
								// A second press while placement is active leaves placement and
								// opens the terrain list. A first press enters placement with the
								// currently selected terrain.
								if (gameForm.waypointModeHandler.isWayPointMode()){
									
									gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
									// Unused unit textures are freed only when switching over from
									// unit mode. The unit-button handler does the same for terrain
									// textures.
									if (! cameFromTerrainMode)
										gameForm.ui.cleanupUnusedUnitTextures();
									
									UiDialogs dialogManager = new UiDialogs(gameForm);
									dialogManager.showDialogBuildForMapEditingTerrain(GameForm.modifyTerrainModeSelectedTerrainDefinition.layer);
										
								}
								else
									gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
								
								
							}
							
						}
					});
				}
				else if (pSceneTouchEvent.isActionDown())
				{
					// The down event only shows a hint toast while placement is active, telling
					// the user that lifting the finger opens the list.
					if (gameForm.waypointModeHandler.isWayPointMode())
					{
						gameForm.runOnUiThread(new Runnable() {
							public void run() {
						
							Toast.makeText(gameForm, R.string.map_edit_button_show_terrainlist, Toast.LENGTH_SHORT).show(); 
						}});
					}
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditTerrain.setVisible(true);
		
		
		
		// The starting terrain is the second entry, keyAt(1), of the terrain definitions. It needs
		// at least two definitions. Its prepared texture is drawn over the button as the preview.
		GameForm.modifyTerrainModeSelectedTerrainDefinition =  Maps.terrainTileDefinitions.get(Maps.terrainTileDefinitions.keyAt(1));
		TerrainTileDefinition td =  GameForm.modifyTerrainModeSelectedTerrainDefinition;
		gameForm. ui.hudButtonMapEditTerrain.setOverTexture(PreparedTextures.get(gameForm, gameForm. getTextureManager(),
				td.imgPrepTextureID), btnDef);
	
	}
	
	/**
	 * Rebuilds the player-color button from scratch. The old button is detached first so repeated
	 * calls do not stack buttons, and the new one uses the selected player's color, or player 0's
	 * color if none is selected.
	 */
	public void addButtonChoosePlayerColor() 
	{
		if (gameForm. ui.hudButtonMapEditPlayerColor!=null)
			gameForm. detachAnything(gameForm. ui.hudButtonMapEditPlayerColor);
				
		EColors color = gameForm.game.players[0].getColor() ;
		if (GameForm.modifyUnitsModeSelectedPlayer!=null)
			color = GameForm.modifyUnitsModeSelectedPlayer.getColor();
		
		ButtonDefinition bfont = gameForm. layoutManager.getBtnDef("TEXTURE_HUD_MAPEDIT_PLAYER_COLOR");
		// The color-specific texture is loaded into the shared button definition before the button
		// is built from it.
		bfont.loadedTexture=bfont.loadedTextureHolder.getTextureAndLoadIfNecessary(gameForm.getTextureManager(),color);		
		
		gameForm.ui.hudButtonMapEditPlayerColor = new HudButton(gameForm.ui,gameForm, bfont,color) 
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);

						{
							{
								// The first press only selects player 0 and does not rebuild the
								// button. Later presses move to the next player and rebuild so the
								// new color appears.
								if (GameForm.modifyUnitsModeSelectedPlayer==null)
									GameForm.modifyUnitsModeSelectedPlayer = gameForm.game.players[0]; 
								else
								{
									int index=0;
									for (Player pl : gameForm.game.players)
									{
										if (pl==GameForm.modifyUnitsModeSelectedPlayer)
											break;
										index++;
									}
									index++;
									// Moves to the next player with wrap-around. With 4 players,
									// index 3 becomes 4, which is past the last index 3, so it
									// goes back to 0. If the selected player is not in the array,
									// the search ends at the length and wraps to 0 the same way.
									index=index<=(gameForm.game.players.length-1)?index : 0 ;
									GameForm.modifyUnitsModeSelectedPlayer = gameForm.game.players[index];
									addButtonChoosePlayerColor();
								}
								
								
							}
							
						}
				}
				else if (pSceneTouchEvent.isActionDown())
				{
					
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditPlayerColor.setVisible(true);
	}
	
	
	
	private void addButtonChooseUnit() 
	{
		String btexture= "addButtonChooseUnit";
	
		gameForm. ui.hudButtonMapEditUnit = new HudButton(gameForm. ui,gameForm, gameForm. layoutManager.getBtnDef(btexture))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					gameForm.gameFormHud.setModifyMapToolTo(GameForm.EModifyMapTool.STAMP);

					gameForm.runOnUiThread(new Runnable() {
						public void run() {
							{
								// Saved before unit mode is set, so terrain textures are freed
								// only when the user switches over from terrain mode.
								boolean justPushedTerrainMode = GameForm.modifyTerrainMode;
								GameForm.modifyTerrainMode = false;		
								if (gameForm.waypointModeHandler.isWayPointMode())
								{
									gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.NONE, null);
									if (justPushedTerrainMode)
									gameForm.ui.cleanupUnusedTerrainTextures();

									UiDialogs dialogManager = new UiDialogs(gameForm);
									// Opens the unit list for map editing with a null first
									// argument, false, and 1, 1 passed as is.
									dialogManager.showDialogBuildForMapEditing(null, false,1,1);
									
								}
								else
									gameForm.waypointModeHandler.setWaypointMode(WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT, null);
								
								
							}
							
						}
					});
				}
				else if (pSceneTouchEvent.isActionDown())
				{
					
					if (gameForm.waypointModeHandler.isWayPointMode())
					{
						gameForm.runOnUiThread(new Runnable() {
							public void run() {
						
							Toast.makeText(gameForm, R.string.map_edit_button_show_unitslist, Toast.LENGTH_SHORT).show(); 
						}});
					}
					
				}
				return true;
			}
		};
		gameForm. ui.hudButtonMapEditUnit.setVisible(true);
		
		
		
		// Draws the default unit's image over the button. This relies on
		// modifyUnitsModeSelectedUnitType having been set earlier in initHudButtonsAndTexts.
		setHudButtonMapEditUnit();

		
	}
	
	
	
	private void addButtonKillUnit() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDKillUnit"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					
					if (gameForm.ui.highLight.isHighlightedAnyUnit())
					{
   					 gameForm.runOnUiThread(new Runnable() {

   						 public void run() {
         							// In the unit editor, deletion is immediate with no dialog. A
         							// savepoint is taken first, so the undo button can bring the
         							// units back.
         							if ( GameForm.isModifyUnitsMode)
         							{
         								gameForm.gameManager.undoSavepointSet(gameForm. game);
          								  ArrayList<Unit> units = gameForm.ui.highLight.getHighlightedUnits();
          								  gameForm. ui.highLight.hideHighlight();
          								  gameForm. ui.highLightPath.hidePath();
          								  for (Unit unit:units)
          								  {
          									  gameForm.game.mWorldMap.deleteUnit(unit, null);
      	   	
          								  }
         								
         							}
									else if (gameForm. ui.getMf().game.turnHandler.isCurrentObservingPlayerPlaying())
									{

										final ArtDialog artDialog =  VisualPack.ArtDialog.makeArtDialog(gameForm);
										artDialog. txtTitle.setText(R.string.ZTS_Confirmation);
										artDialog. txtMsg.setText(R.string.dialog_ask_really_del_unit);

										artDialog.btOK.setOnClickListener(new View.OnClickListener() {

											@Override
											public void onClick(View v) {
												ArrayList<Unit> units = gameForm.ui.highLight.getHighlightedUnits();
												gameForm.ui.highLight.hideHighlight();
												gameForm.ui.highLightPath.hidePath();
												for (Unit unit : units) {
													// Only units that pass isUnitDeletableManually are
													// removed. Each deletion is written to the action
													// log before the unit is removed.
													if (unit.isUnitDeletableManually(true)) {
														ActionListManager.addAction(gameForm.game, Action.EActionTypes.DELETE_UNIT, unit.getId());
														gameForm.game.mWorldMap.deleteUnit(unit, null, true,true);
													}
												}
												artDialog.cancel();
												
											}
										});
										
										artDialog.btCancel.setOnClickListener(new OnClickListener() {										
											@Override
											public void onClick(View v) {
   										 artDialog.cancel();
												
											}
										});

										artDialog.show();
									}
   							 
         						
   						 }
   					 });
					
					}
					

				}
				return true;
			}
		};
		gameForm.ui.hudButtonKillUnit = b;
		gameForm.ui.hudButtonKillUnit.setVisible(false);
	}
	
	
	
	private void addButtonControlUnit() {
		HudButton b = new HudButton(gameForm.ui,gameForm, gameForm. layoutManager.getBtnDef("imgHUDControlUnit"))
		{
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				if (! onHudButtonPressIsEnablePress())
					return false;
					
				if (pSceneTouchEvent.isActionUp())
				{
					onHudButtonPressed(true,false);
					if (gameForm.ui.highLight.isHighlightedSingleUnit())
					{
                        // The target is captured at press time. OK converts that same unit to the
                        // current observing player, passing false and no third argument.
                        final Unit targetUnit = gameForm.ui.highLight.getHighlightedOnlyUnit();

   					 gameForm.runOnUiThread(new Runnable() {

   						 public void run() {
   							 {

								final ArtDialog artDialog = VisualPack.ArtDialog.makeArtDialog(gameForm);
								artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
								artDialog.txtMsg.setText(R.string.dialog_ask_really_control_unit);

								artDialog.btOK.setOnClickListener(new View.OnClickListener() {

									@Override
									public void onClick(View v) {
										gameForm.ui.highLight.hideHighlight();
										gameForm.ui.highLightPath.hidePath();
                                        targetUnit.applyConvert(gameForm.game.turnHandler.currentObservingPlayer, false, null);
										artDialog.cancel();

									}
								});

								artDialog.btCancel.setOnClickListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										artDialog.cancel();

									}
								});

								artDialog.show();
							 }

   						 }
   					 });
					
					}
					

				}
				return true;
			}
		};
		gameForm.ui.hudButtonControlUnit = b;
		gameForm.ui.hudButtonControlUnit.setVisible(false);
	}
	
	
	
	
	private void addButtonNextTurn() {
		gameForm.ui.hudButtonNextTurn = new HudButton(gameForm.ui,gameForm,gameForm. layoutManager.getBtnDef("imgHUDNextTurn") )
        {
			
			@Override
			public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) 
			{
				// In the editor this button opens the map edit activity. It reacts to any touch
				// event, not just the finger lifting, and CLEAR_TOP brings back an existing
				// instance instead of adding another.
				if (GameForm.isModifyMode ){
					MapEditActivity.setMf(gameForm);

					final Intent i = new Intent(gameForm,MapEditActivity.class);
					i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					gameForm.startActivity(i);
				}
				else
				{
					if (! gameForm.adh.onHudButtonPressIsEnablePress(gameForm,true)) {
						return false;
					}
					// enablePress is a latch against double presses. nextTurnPressExecute clears
					// it, and the confirmation flow sets it again when the dialog closes or the
					// request is turned down.
					if (! gameForm.ui.hudButtonNextTurn.enablePress)
					return false;
					
					
					
					if (pSceneTouchEvent.isActionUp())
					{
						nextTurnPressExecute();
					}
				}
				return true;
			}
		};
	}
	
	
	/**
	 * Clears the latch first, so more touches are refused while the confirmation is being
	 * prepared. Then it starts the handler on the UI thread and asks it to check for unused units.
	 */
	public void nextTurnPressExecute() {
		
		gameForm.ui.hudButtonNextTurn.enablePress=false;
		gameForm.ui.hudButtonNextTurn.onHudButtonPressed(true,false);
	gameForm.runOnUiThread(new Runnable() 
	{
		public void run() {
			{
        			 nextTurnButtonPressHandler(null,true);
        			 
        		 }}
	 } );
        
	}

	/**
	 * Zooms out by 0.2 and clamps the result. With fitToMap, the clamped value is replaced by a
	 * fit value that is not clamped. For example, a 720-pixel-high surface over 1440 pixels of map
	 * rows gives 0.5; if the width ratio is smaller it is used instead, and the result is divided
	 * by 3, so 0.5 becomes about 0.167.
	 */
	public void zoomOut(boolean pNoAnim, boolean fitToMap) 
	{
		float zoomVal = gameForm.mCamera.getZoomFactor()-0.2f;
		zoomVal=normalizeZoomFactor( zoomVal);
		
		if (fitToMap)
		{
			float z = gameForm.mCamera. getSurfaceHeight()/(float) (gameForm.game.mWorldMap.mapSizeRows*Defines.MAP_TILE_PIXELS);
			float zw = gameForm.mCamera. getSurfaceWidth()/(float) (gameForm.game.mWorldMap.mapSizeColumns*Defines.MAP_TILE_PIXELS);  
			Log.e("Zoom","z: "+z+" zw:"+zw + " surfH:"+gameForm.mCamera. getSurfaceHeight());
			// The smaller of the height and width ratios is taken, so the whole map fits in both
			// directions.
			z=zw<z?zw:z;
			z= zoomVal = z/3.0f;
		}
		
		Log.e("Zoom","final: z: "+zoomVal );
		setZoomFactorAndVelocity(zoomVal,pNoAnim);
	}

	/**
	 * Shows the menu button unless the user turned it off in settings. If the preference was never
	 * set, it counts as on.
	 */
	void initHudButtonMenu() {
		if (Prefs.getBool(gameForm, SettingsFragment.PREF_KEY_MENU_BUTT_ON, true))
			gameForm.ui.hudButtonMenu.setVisible(true);
		else
			gameForm.ui.hudButtonMenu.setVisible(false);
	}

	/**
	 * Unhooks and forgets every weapon-option button before a new set is shown. The list is
	 * created here if it does not exist yet, which makes this method the one that sets up
	 * showWeaponOptions.
	 */
	public void hideWeaponOptions() {

		if (gameForm.ui.hudButtonWeaponOptions==null)
			gameForm.ui.hudButtonWeaponOptions = new ArrayList<HudButton>();
		for (HudButton button  : gameForm.ui.hudButtonWeaponOptions)
			button.unHookBeforeDestroy();

		gameForm.ui.hudButtonWeaponOptions.clear();

	}
	

	/**
	 * Marks one weapon-option button as selected. If the theme has a selected-button texture,
	 * textures are swapped. Otherwise the other buttons fade to spellButtonFade. A null target
	 * leaves every button unselected.
	 */
	public void showWeaponOptionsButtonSelection(HudButton targetButton)
	{
		for (HudButton button  : gameForm.ui.hudButtonWeaponOptions)
		{
			if (gameForm.layoutManager.buttons.emptySelectedButton!=null)
			{
				if (button==targetButton)
					button.setTextureRegion(gameForm.layoutManager.buttons.emptySelectedButton.getTextureAndLoadIfNecessary(gameForm.getTextureManager(),null));
				else
					button.setTextureRegion(gameForm.layoutManager.buttons.emptyButton.getTextureAndLoadIfNecessary(gameForm.getTextureManager(),null));
			}
			else
			{
				if (button==targetButton)
					button.setAlpha(1.f);//Make the target button the most visible
				else
					button.setAlpha(gameForm.layoutManager.buttons.spellButtonFade);//Make all other buttons fade
			}
		}						
	}
	
	/**
	 * Draws the selected unit type as the unit button's preview, using the selected player's color
	 * or red if no player is chosen. Types without multi-tile image data get a colored bitmap.
	 * Others use the prepared texture of their bottom image part.
	 */
	public void setHudButtonMapEditUnit() 
	{
		if (Ui.IS_DEBUG_MINIMAL_TEXTURE_LOAD)
			return;
		
    	
    	Unit u = UnitSamples.getSample(GameForm.modifyUnitsModeSelectedUnitType);
    	
    	UiUnit.UiUnitMultiTiled tools = Ui.getImgData(u);
    	
		
		EColors col = EColors.RED;
		if (GameForm.modifyUnitsModeSelectedPlayer!=null)
			col=GameForm.modifyUnitsModeSelectedPlayer.getColor();
		
    
		if (tools==null)
		{
			gameForm. ui.hudButtonMapEditUnit.setOverTexture(BitmapHandler.getColoredImgTexture(gameForm.getTextureManager(), u,col),null);
    
		}
		else
		{
			gameForm. ui.hudButtonMapEditUnit.setOverTexture(PreparedTextures.get(gameForm, gameForm. getTextureManager(),
					tools.getBottomImagePart().getPreparedTextureID()),null);
 
		}
	}
	
	public void setHudButtonMapEditTerrain() 
	{
		if (Ui.IS_DEBUG_MINIMAL_TEXTURE_LOAD)
			return;

		gameForm. ui.hudButtonMapEditTerrain.setOverTexture(PreparedTextures.get(gameForm, gameForm. getTextureManager(),
				GameForm.modifyTerrainModeSelectedTerrainDefinition.imgPrepTextureID), null);

	}
	
	/**
	 * The common press gate used by most gameplay buttons. It passes false to the shared check,
	 * while the end-turn button calls the same check with true.
	 */
	public boolean onHudButtonPressIsEnablePress()
	{
		return gameForm.adh.onHudButtonPressIsEnablePress(gameForm,false);
	}
	
	
	/**
	 * Shows or hides the bottom prompt bar for tile-picking actions. Both paths hold the engine
	 * lock, because they add or remove the bar's touch area, which the engine thread reads.
	 */
	public void showHideHudCurrrentAction(EHudCurrrentAction pAction)
	{
		
		if (pAction==EHudCurrrentAction.NONE)
		{
			gameForm. ui.hudTextCurrentActionBgSprite.setVisible(false);
			EngineLock l = gameForm. getEngineCustom().getEngineLock();
			l.lock();
			try {
	        				gameForm. hud.unregisterTouchArea(gameForm. ui.hudTextCurrentActionBgSprite);
			}
			finally {
				l.unlock();
			}
		}
		else
		{
			EngineLock l = gameForm. getEngineCustom().getEngineLock();
			l.lock();
			try {
				String s="";
				try
				{
					// An exception while looking up the string is caught and a fixed marker is
					// shown in its place, so the bar always gets some text.
					if (pAction==EHudCurrrentAction.REVEAL) s=Lang.getString(R.string.game_tileclickers_revealer);
					else if (pAction==EHudCurrrentAction.WAYPOINT) s=Lang.getString(R.string.game_tileclickers_waypoint);
					else if (pAction==EHudCurrrentAction.MESSAGESPOT) s=Lang.getString(R.string.game_tileclickers_messagespot);
					else if (pAction==EHudCurrrentAction.MAP_EDITOR_XY) s=Lang.getString(R.string.game_tileclickers_messagespot);
					else if (pAction==EHudCurrrentAction.MAP_EDITOR_UNIT_PUT) s=Lang.getString(R.string.game_tileclickers_mapedit_put_unit);
				}
				catch (Exception e) 
				{
					s="==> x";
				}
				try
				{
					gameForm. ui.hudTextCurrentAction.setText(Tools.localeSafeText(s));
				}
				catch (Exception e) 
				{
					gameForm. ui.hudTextCurrentAction.setText("ERR_DICT:pls contact Dev");
				}
				gameForm. ui.hudTextCurrentAction.setScaleCenter(0, 0);
				gameForm. ui.hudTextCurrentAction.setScale(1);
				// Centres the text: half the camera width minus half the text width. With an
				// 800-pixel camera and a 200-pixel text, x is 400 - 100 = 300.
				float textCordX = Math.round(GameForm.CAMERA_WIDTH / 2) - gameForm. ui.hudTextCurrentAction.getWidth() / 2;
				// Vertical placement: 18 is subtracted from the background height, the result is
				// halved, and 3 is added. A 60-pixel background gives 21 + 3 = 24.
				float textHeight = (Ui.hudTextCurrentActionBg.getHeight() -18)/2 ;

				gameForm. ui.hudTextCurrentAction.setPosition(textCordX,textHeight + 3);
				
				gameForm. ui.hudTextCurrentActionBgSprite.setVisible(true);
				// Registering the visible bar as a touch area lets it take taps on its strip. The
				// NONE branch unregisters it.
				gameForm. hud.registerTouchArea(gameForm. ui.hudTextCurrentActionBgSprite);

				if (pAction==EHudCurrrentAction.MAP_EDITOR_XY)
				{

					// The spot is animated and the camera centred only when row plus column is
					// positive. A result at row 0, column 0 is not shown.
					if (MapEditTriggersFragment.queryXYResultRow+MapEditTriggersFragment.queryXYResultCol>0)
					{
						gameForm.gameFormHud.showMessageAnimation(MapEditTriggersFragment.queryXYResultRow, MapEditTriggersFragment.queryXYResultCol,null);
						gameForm.gameFormHud.cameraCenterOnTile(MapEditTriggersFragment.queryXYResultRow, MapEditTriggersFragment.queryXYResultCol);
					}
				}
	        				
			}
			finally {
				l.unlock();

			}
		}
	}
	
	/**
	 * In play it opens the in-game menu, but only once gameForm.ui exists. In the editor it opens
	 * the map edit activity's menu.
	 */
	public void menuButtonClicked()
	{
		if (! GameForm. isModifyMode )
		{
			if (gameForm.ui!= null)
			{
				UiDialogs dialogManager = new UiDialogs(gameForm);
				dialogManager.showDialogInGameMenu(gameForm, gameForm.adh, gameForm.game);
			}
		}
		else
		{
			MapEditActivity.getMenuDialog(gameForm,gameForm.game).show();
			
			
		}
	}

	/**
	 * Alpha 1 marks the option as on, 0.3 as off. The scroll-lock setter uses the same pair.
	 */
	void setModifyMapAutotileing(boolean pVal) {
		gameForm. modifyMapAutotileing = pVal;
		if (pVal)
			gameForm.  ui.hudButtonMapEditAutotileing.setAlpha(1.f);
		else
			gameForm.  ui.hudButtonMapEditAutotileing.setAlpha(0.3f);
	}

	void setModifyMapScrollLock(boolean pVal) {
		gameForm.  modifyMapScrollLocked = pVal;
		if (pVal)
			gameForm.  ui.hudButtonMapEditLockScroll.setAlpha(1.f);
		else
			gameForm.  ui.hudButtonMapEditLockScroll.setAlpha(0.3f);
	}

	
	/**
	 * All five tool buttons are dimmed first and then the chosen one is lit, so exactly one tool
	 * button shows at full alpha. The tool is stored last. All five editor buttons must already
	 * exist.
	 */
	void setModifyMapToolTo(EModifyMapTool pVal) {
		gameForm.ui.hudButtonMapEditStamp.setAlpha(0.3f);;
		gameForm.ui.hudButtonMapEditFill.setAlpha(0.3f);;
		gameForm.ui.hudButtonMapEditEraseDecor.setAlpha(0.3f);;
		gameForm.ui.hudButtonMapEditEraseUnit.setAlpha(0.3f);;
		gameForm.ui.hudButtonMapEditPicker.setAlpha(0.3f);
		
		switch (pVal) 
		{
		case STAMP: gameForm. ui.hudButtonMapEditStamp.setAlpha(1.f); break;
		case FILL: gameForm. ui.hudButtonMapEditFill.setAlpha(1.f); break;
		case ERASE_DECOR: gameForm. ui.hudButtonMapEditEraseDecor.setAlpha(1.f); break;
		case ERASE_UNIT: gameForm. ui.hudButtonMapEditEraseUnit.setAlpha(1.f); break;
		case PICK: gameForm. ui.hudButtonMapEditPicker.setAlpha(1.f); break;
		}
		gameForm.modifyMapTool = pVal;
	}	
	
	/**
	 * Flood fill with an explicit stack instead of recursion, so large areas cannot overflow the
	 * call stack. Tiles are marked visited when they are pushed, so each tile is pushed at most
	 * once. The runnable runs once for each popped tile, with row and column set first.
	 */
	public void runMeWithModifyMapToolInternal(ModifyMapToolRunnable pRunnableToRun, int locationRow, int locationColumn,boolean pFillUnits)
	{
		final int startRow = locationRow;
		final int startColumn = locationColumn;

		// The start tile is marked before the loop. Without this, a neighbour could push it back
		// and the runnable would run on it twice.
		visitedTiles[startRow][startColumn] = true;
		Stack<TileLocation> stack = new Stack<TileLocation>();
		TileLocation startLocation = gameForm.game.mWorldMap.getTileLocation(startRow, startColumn);
		stack.push(startLocation);

		while (!stack.isEmpty())
		{
			TileLocation location = stack.pop();
			
			// when filling units, only spread from tiles that hold a unit
			if (!pFillUnits || gameForm.game.mWorldMap.getTileUnits()[location.row][location.column]!=null)
			{
			// Neighbours are checked before the runnable changes the current tile, so matching
			// uses the tile's value before the fill. When filling units, a start tile with no unit
			// spreads nowhere and only that tile is processed.
			for (TileLocation adjacentLocation : gameForm.game.mWorldMap.getValidAdjacentTiles(location.row, location.column)){

				if (visitedTiles[adjacentLocation.row][adjacentLocation.column]){
					continue;
				}
				
				if (pFillUnits)
				{
					Unit unit = gameForm.game.mWorldMap.getTileUnits()[adjacentLocation.row][adjacentLocation.column];
					// In unit fill, a neighbour joins if it holds a unit of the same type as the
					// current tile's unit. Three adjacent infantry tiles are all filled, and a
					// tank next to them stops the spread.
					if (unit!=null && unit.type==gameForm.game.mWorldMap.getTileUnits()[location.row][location.column].type)
					{
						stack.push(adjacentLocation);
						visitedTiles[adjacentLocation.row][adjacentLocation.column] = true;
					}
				}
				
				// In terrain fill, a neighbour joins if its base terrain value equals the current
				// tile's. With no terrain data, nothing spreads and only the start tile is
				// processed.
				if (!pFillUnits && 
					gameForm.game.modifiedMapIdent.terrain!=null && 
					gameForm.game.modifiedMapIdent.terrain.tileTerrainBase!=null && 
					gameForm.game.modifiedMapIdent.terrain.tileTerrainBase[location.row][location.column] == 
					gameForm.game.modifiedMapIdent.terrain.tileTerrainBase[adjacentLocation.row][adjacentLocation.column])
				{
					stack.push(adjacentLocation);
					visitedTiles[adjacentLocation.row][adjacentLocation.column] = true;
				}

			}
			}
			
			// Callers read row and column on the runnable, so both are set before each run.
			pRunnableToRun.column=location.column;
			pRunnableToRun.row=location.row;
			pRunnableToRun.run();
		}						
	}
	
	/**
	 * Only the fill tool floods. Any other tool runs the runnable once on the touched tile.
	 */
	public void runMeWithModifyMapTool(ModifyMapToolRunnable pRunnableToRun, int locationRow, int locationColumn,boolean pFillUnits)
	{
		if (gameForm.modifyMapTool==EModifyMapTool.FILL)
		{
			final int mapRows = gameForm.game.mWorldMap.mapSizeRows;
			final int mapColumns = gameForm.game.mWorldMap.mapSizeColumns;
			// A new grid sized to the map for each fill, so marks from an earlier fill cannot
			// block this one.
			visitedTiles = new boolean[mapRows][mapColumns];
			
			runMeWithModifyMapToolInternal( pRunnableToRun,  locationRow,  locationColumn, pFillUnits);		
		
		}
		else
		{
			pRunnableToRun.column=locationColumn;
			pRunnableToRun.row=locationRow;
			
			pRunnableToRun.run();
		}
	}
	
	
	 /**
	  * Callers subclass this and put the per-tile edit in run(). Row and column are fields, so one
	  * instance is reused for every tile in a fill.
	  */
	 class ModifyMapToolRunnable implements Runnable
	{
		public int row,column;
		@Override
		public void run() {}
	}	

	/**
	 * The camera centre is set on the engine update thread instead of the calling thread, so it
	 * does not change in the middle of an engine update.
	 */
	public void cameraSetCenterSafe(final float pCenterX, final float pCenterY )
	{
		gameForm.runOnUpdateThread(new Runnable() {			
			@Override
			public void run() {
				gameForm.mCamera.setCenter(pCenterX, pCenterY);;
			}
		});
	}


	public void cameraCenterOnTile(int row, int col) 
	{
		// Tile indices are multiplied by the tile size. With 32-pixel tiles, row 5 and column 10
		// give (320, 160).
		int centerX=(col)*Defines.MAP_TILE_PIXELS ;
		int centerY=(row)*Defines.MAP_TILE_PIXELS ;
		
		cameraSetCenterSafe(centerX, centerY);
	}

	/**
	 * Recentres on a tile and reports whether the tile was outside the old view. For example, with
	 * an 800-wide camera (half is 400), a centre at x 1000 and a target at x 1500 differ by 500,
	 * so the result is true.
	 */
	public boolean cameraCenterOnTileWasFar(int row, int col) 
	{
		boolean retValFar=false;
		int centerX=(col)*Defines.MAP_TILE_PIXELS ;
		int centerY=(row)*Defines.MAP_TILE_PIXELS ;
	
		float currentX = gameForm. mCamera.getCenterX();
		float currentY = gameForm. mCamera.getCenterY();
		// Distance is measured before recentring. Either axis being more than half the view away
		// counts as far.
		if (Math.abs(currentX-centerX)>gameForm.mCamera.getWidth()/2)
			retValFar=true;
		else if (Math.abs(currentY-centerY)>gameForm.mCamera.getHeight()/2)
			retValFar=true;

		cameraSetCenterSafe(centerX, centerY);
		
		return retValFar;
	}

	/**
	 * Uses the unit's row and column from getSafeRowLATER and getSafeColLATER.
	 */
	public void cameraCenterOnUnit(Unit u)
	{
		cameraCenterOnTile(u.getSafeRowLATER(),u.getSafeColLATER());
	}


	/**
	 * A single thread, so unused-unit checks from repeated end-turn requests run one at a time, in
	 * the order they were requested.
	 */
	private ExecutorService turnExecutor = Executors.newSingleThreadExecutor();

	/**
	 * Decides whether ending the turn may go ahead. It builds the prompt and adds warnings, then
	 * either shows the confirmation at once or first checks for unused units in the background.
	 * Every early return except the no-internet case sets the end-turn latch again.
	 */
	public void nextTurnButtonPressHandler(Dialog dialog, boolean pAskUnusedUnits)
	{

		if (Defines.isL())
			Defines.logv("nextTurnHandler", "coming");
		String msg = Lang.getString(R.string.dialog_ask_next_turn);

		boolean skipOpponent=false;
		 // In a network game where the app is read-only because it is another player's turn but
		 // kicking is allowed, this flow skips that player, and the prompt names them.
		 if (gameForm.game.isNetworkGame && gameForm.readonlyMode==GameForm.EReadonlyModes.PERMANENT_OTHER_PLAYER_TURN_BUT_CAN_KICK)
         {
		 msg =Tools.stringFormat(Lang.getString(R.string.dialog_ask_next_turn_skip_player),gameForm.game.turnHandler.currentPlayer.name);
		 skipOpponent=true;
         }
		 
			 
		 boolean isAdmin = AccountFragment.isUserAdmin(ZTSApplication.getContext());
		// Continues only for admins, for skips, or when the observing player is the one playing.
		// Anyone else gets the latch back and no dialog.
		if (isAdmin || skipOpponent || gameForm.game.turnHandler.isCurrentObservingPlayerPlaying()) 
		{
		} else
		{
			gameForm.ui.hudButtonNextTurn.enablePress = true;
			return;
		}

		 
		// A skip goes ahead only when unused units are not being checked. The HUD button passes
		// true, so in skip mode a press from the button only sets the latch again.
		if (skipOpponent && pAskUnusedUnits==true)
		{
			gameForm.ui.hudButtonNextTurn.enablePress = true;
			return;
		}

		 // Skipping someone needs a connection. Without one, the user sees an explanation and the
		 // flow stops.
		 if (skipOpponent==true && ZTSPacket.isInternetConnected(ZTSApplication.getContext(),false)==false)
		 {
			 final ArtDialog artDialog= VisualPack.ArtDialog.makeArtDialog(gameForm);

			 artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
			 artDialog.txtMsg.setText(R.string.dialog_ask_next_turn_skip_player_no_internet_fail);

			 artDialog.btOK.setOnClickListener(new OnClickListener() {
				 @Override
				 public void onClick(View v) {
					 artDialog.cancel();
				 }
			 });

			 artDialog.show();
			 return;
		 }
		 
	

			
					if (Defines.isL())
						Defines.logv("nextTurnHandler", "skip?: "+skipOpponent);
					// Warnings are added only for the user's own turn. A skip keeps the plain skip
					// prompt.
					msg=nextTurnButtonPressHandlerWarnings(msg,skipOpponent);					
					


					if (pAskUnusedUnits==false)
					{
						nextTurnButtonHandlerConfirmDialog(dialog,null,msg,skipOpponent,false);
					}
					else
					{
						// While the background check runs, a prompt is shown with OK disabled and
						// cancel blocked, so the user cannot confirm too early. The same dialog is
						// then reused for the confirmation.
						final ArtDialog preWorkDialog = VisualPack.showArtDialogSimpleMessage(gameForm, 
								Tools.tx("dialog_ask_next_turn_prepare_title")
								,Tools.tx("dialog_ask_next_turn_prepare_msg"));
						preWorkDialog. btOK.setEnabled(false);
						preWorkDialog. setCancelable(false);
						final  String msgFinal = msg;
						final boolean skipOpponentFinal = skipOpponent;
						// The check for unused units runs on the executor. Its result comes back
						// to the UI thread, where the confirmation is built.
						turnExecutor.execute(new Runnable() {
							@Override
							public void run() {
								final boolean unusedUnitsFound= nextTurnButtonPressHandlerUnusedUnits();
								gameForm.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										nextTurnButtonHandlerConfirmDialog(dialog, preWorkDialog, msgFinal, skipOpponentFinal, unusedUnitsFound);
									}
								});

							}
						});
					}

		
	}

	/**
	 * Reuses the prepare dialog if there is one, or else makes a new dialog. It is shown only if
	 * it is not already showing, since the prepare dialog already is.
	 */
	private void nextTurnButtonHandlerConfirmDialog(Dialog dialogM,final ArtDialog preWorkDialog,  final String msgFinal,final boolean skipOpponent,
			boolean unusedUnitsFound) {
		final Dialog dialog =dialogM;
		final ArtDialog artDialog= preWorkDialog==null?VisualPack.ArtDialog.makeArtDialog(gameForm):preWorkDialog;
		if (unusedUnitsFound){
			// When unused units were found, filling and showing the dialog waits 500 ms. The
			// Handler is created on the UI thread here, so the delayed task also runs there.
			Handler handler = new Handler();
			handler.postDelayed(new Runnable() {
				@Override
				public void run() {
					nextTurnButtonHandlerConfirmDialogSetup(dialog, msgFinal, skipOpponent, artDialog);
					if (!artDialog.isShowing())
						artDialog.show();
				}
			}, 500);
		}
		else {
			nextTurnButtonHandlerConfirmDialogSetup(dialog, msgFinal, skipOpponent, artDialog);
			if (!artDialog.isShowing())
				artDialog.show();
		}
	}

	/**
	 * Turns the dialog into the end-turn confirmation. The first three calls undo the restrictions
	 * from the prepare step. OK runs the turn change in the background, and every way of closing
	 * the dialog sets the end-turn latch again.
	 */
	private void  nextTurnButtonHandlerConfirmDialogSetup(final Dialog dialog, final String msgFinal, final boolean skipOpponent, final ArtDialog artDialog)
	{
		artDialog.setCancelable(true);
		artDialog.btOK.setEnabled(true);
		artDialog.btCancel.setVisibility(View.VISIBLE);
		artDialog.txtTitle.setText(R.string.ZTS_Confirmation);
		artDialog.txtMsg.setText(msgFinal);

		artDialog.btOK.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gameForm.ui.highLight.hideHighlight();
				gameForm.ui.highLightPath.hidePath();
				// Hides the unused-unit buttons that the background check may have made visible.
				unusedUnitManager.setButtonsVisibile(false);

				gameForm.ui.hudButtonNextTurn.enablePress = true;

				// Only the user's own end of turn fires the next-turn event. The loop then shows
				// achievement messages until showNextMessage returns false.
				if (!skipOpponent) {
					EventHandler.eventPlayerPressesNextTurn(gameForm.adh, gameForm.game);

					while (NotifMessageHandler.showNextMessage(gameForm, gameForm.adh, true, NotifMessage.ENotifMessageType.ACHIEVEMENT_REACHED)) ;
				}


				// playerSaidNextTurn runs on a new thread, so the OK click returns at once. The
				// dialogs close on the UI thread while the turn advances.
				final Thread th2 = new Thread(new Runnable() {
					public void run() {

						if (skipOpponent) {

							// A skip adds one to the skipped player's count and creates a message
							// item for all players, with code -107 and the player's name, before
							// the same playerSaidNextTurn call.
							gameForm.game.turnHandler.currentPlayer.cntNextTurnSkipped++;

							final MessageLogItem notif = gameForm.game.getGameMessages().new MessageLogItem(
									gameForm.game,
									EMessageTargetType.ALL_PLAYERS,
									null, null, -107, new String[]{gameForm.game.turnHandler.currentPlayer.name});

							if (Defines.isL())
								Log.v("nextTurnHandler", "playerSaidNextTurn  SKIP call");
							gameForm.game.turnHandler.playerSaidNextTurn(gameForm, true, false);
						} else {
							if (Defines.isL())
								Defines.logv("nextTurnHandler", "playerSaidNextTurn  call");
							gameForm.game.turnHandler.playerSaidNextTurn(gameForm, true, false);
						}

					}

				});
				th2.start();


				artDialog.cancel();
				if (dialog != null)
					dialog.cancel();

			}
		});

		// Any way the dialog closes, whether by OK, cancel or back, sets the latch again, so the
		// end-turn button works again afterwards.
		artDialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				gameForm.ui.hudButtonNextTurn.enablePress = true;
			}
		});

		artDialog.btCancel.setOnClickListener(
				new OnClickListener() {
					@Override
					public void onClick(View v) {
						artDialog.cancel();
					}
				});
	}


	/**
	 * Runs on the executor thread. setButtonsVisibile(true) both shows the buttons and reports
	 * whether any unused units exist. When none exist the buttons are hidden again, and the result
	 * is returned.
	 */
	public boolean nextTurnButtonPressHandlerUnusedUnits()
	{
		boolean unUsedUnitsButtons = unusedUnitManager.setButtonsVisibile(true);
		if (!unUsedUnitsButtons)
			unusedUnitManager.setButtonsVisibile(false);
		return unUsedUnitsButtons;
	}

	/**
	 * Adds population and idle-factory warnings to the prompt, for the current player's own turn
	 * only. Units that are disabled or under construction are skipped.
	 */
	public String nextTurnButtonPressHandlerWarnings(String msg,boolean skipOpponent)
	{
		if (! skipOpponent)
		{
			int pop = gameForm.game.turnHandler.currentPlayer.getUnitCountForPopLimit(gameForm.game.mWorldMap);	
			String warnings="";
			
			int constructionUnits = 0;
			int lazyFactories=0;
			for (Unit unit:gameForm.game.mWorldMap.getAllPlayerUnits(gameForm.game.turnHandler.currentPlayer, 3))
			{
				if (unit.isDisabled() ||  unit.isUnderConstruction)
					continue;
				
				if (unit.isLazyFactory())
				{
					lazyFactories ++;
				}
				else if (unit.isCurrentlyBuilding())
				{
					// Only production that finishes next turn, with one turn left, is counted. It
					// counts as a new unit only when getAllPlayerUnitsSubNeedUnit with argument 4
					// returns something for the unit being built.
					if (unit.currentlyBuilding.getTurnsLeftValue()==1)
					{
						Unit u2build = UnitSamples.getSample(unit.currentlyBuilding.getCreateUnitType());
						if (u2build!=null)
						{
							if (WorldMap.getAllPlayerUnitsSubNeedUnit(u2build,  4 )!=null)
								constructionUnits++;
						}						
					}
				}
			}
			
			// Current units plus units about to be finished are compared with the limit. With a
			// limit of 50, 48 units and 3 finishing, 51 > 50, and the warning reports (50 - 51) *
			// -1 = 1.
			if (pop + constructionUnits > gameForm.game.maxPop)
				warnings+=ZTSPacket.repStr(Lang.getString(R.string.dialog_ask_next_turn_warn_pop), (gameForm.game.maxPop-(pop + constructionUnits)) *-1)+"\n";
			if (lazyFactories>0)
				warnings+=ZTSPacket.repStr(Lang.getString(R.string.dialog_ask_next_turn_warn_prod), lazyFactories )+"\n";
			
			// The warnings go after a blank line, and only when at least one exists, so a clean
			// turn keeps the plain prompt.
			if (ZTSPacket.isStrEmpty(warnings)==false)
			{
				msg+="\n\n"+warnings;
			}
		}
		return msg;
	}
	
	/**
	 * Rebuilds the weapon-option buttons for one slot of the single highlighted unit. Old buttons
	 * are removed first, any floating build placement is stopped, hidden options are filtered out,
	 * and the active option is marked.
	 */
	public void showWeaponOptions(int pSlot)
	{
		Unit unit = gameForm. ui.highLight.getHighlightedOnlyUnit();
		if (unit == null)
			return;
		
		if (Defines.isL())
			Defines.logv("showWeaponOptions", "slot:"+pSlot);

		hideWeaponOptions();
		
		if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
			gameForm.buildConfirmationHandler.stopFloating();
			
		if (EffectManager.hasWeaponEffects(unit,pSlot))
		{
			HudButton wpButton=null;
			// btnIndex counts only the buttons actually shown, so hidden options leave no gaps in
			// the row.
			int btnIndex=0;
			for (int effectDefID : unit.getAllWeaponEffectOptions(pSlot))
			{
				EffectDef effectDef = EffectManager.getEffectDefSafe(effectDefID);
				EEffectUnUsableReason unUsableReason = EffectManager.getEffectUnUsableReason(unit, effectDef);
				
				boolean show=true;
				
				// An option is hidden when its spec says to hide it without a special cost and the
				// reason it cannot be used is a special-cost reason.
				if (effectDef.hasSpec(ESpec.HIDE_BUTTON_IF_NO_SPEC_COST_AVAILABLE) &&  
						EffectManager.isEffectUnUsableReasonSpecCoster(unUsableReason))
					show=false;

				// hidden once the player has all of its revokers
				if (show && effectDef.revokers != null && effectDef.revokers.size() > 0) {
					// Options with revokers disappear once the owning player has every revoker.
					show = !effectDef.hasRevokersAll(unit.getPlayer());
				}

				if (show && effectDef.hasSpec(ESpec.HIDE_BUTTON_IF_REQUIREMENTS_MISSING) &&
						effectDef.hasRequirements(unit.getPlayer()) == false) {
					show = false;
				}
				
				if (show==false)
					continue;
				
				// Each call returns the button of the option currently selected, or passes the
				// previous value through. After the loop, wpButton is the selected option's
				// button, or null.
				wpButton = showWeaponOption(pSlot, unit,btnIndex,wpButton,effectDefID,unUsableReason);				
				btnIndex++;
			}
			showWeaponOptionsButtonSelection(wpButton);
		}
	}
	
	

	/*
	 * OUT: the button of the currently selected effect, or pCurrentlySelected if this one is not it
	 */
	private HudButton showWeaponOption(int pSlot, final Unit unit, int pBtnIndex, HudButton pCurrentlySelected,int effectDefID, final EEffectUnUsableReason unUsableReason)
	{
		// Builds one weapon-option button, placed according to its index, and returns the selected
		// option's button. Its touch handler either shows why the option cannot be used or applies
		// it. Options with no texture are logged and skipped.
		final EffectDef effectDef = EffectManager.getEffectDefSafe(effectDefID);
		
		EffectDef.TextureOrImageName  tex = effectDef.getSmartImageOfEffect(gameForm. getTextureManager(),unit.getPlayer().getColor(), unit);
		
		boolean bool_textureHasOverlay=tex.isOverTexturableImage;
		TiledTextureRegion texture = tex.tiledTextureRegion;       
		
		if (texture!=null)
		{
			// Buttons run right to left. x is the camera width minus (start + distance * (index +
			// 1)). With width 800, start 60 and distance 40, index 0 sits at 700 and index 1 at
			// 660. y is fixed at 38 pixels above the bottom.
			HudButton wpButton = new HudButton(gameForm.ui,gameForm, GameForm.CAMERA_WIDTH
					- (gameForm.layoutManager.buttons.getSpellButtonStartPx() + (gameForm.layoutManager.buttons.spellButtonDistPx * (pBtnIndex + 1))),
					GameForm.CAMERA_HEIGHT - 38, texture, gameForm.getVertexBufferObjectManager(),bool_textureHasOverlay, null, null)
            {

                @Override
                public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
                    if (! onHudButtonPressIsEnablePress())
                        return false;

                    if (pSceneTouchEvent.isActionUp()) {
                        onHudButtonPressed(true, false);

                        if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
                            gameForm.buildConfirmationHandler.stopFloating();

                        // The reason the option cannot be used is taken when the button is built.
                        // A press uses that saved reason, while the tint below is worked out again
                        // with a new call.
                        if (isWeaponOptionUnUsableAndShowSpotTexts()!=true) {
                        	showWeaponOptionClick(unit, effectDef, pSlot, effectDefID);
                        }
                    }
                    return true;
                }

                // Returns true, after scheduling a floating message, for each reason that has its
                // own text. Any other reason that is not USABLE also blocks the press, but with no
                // message.
                public boolean isWeaponOptionUnUsableAndShowSpotTexts() {

                    if (unUsableReason == EEffectUnUsableReason.COOLDOWN) {
                        gameForm.runOnUiThread(new Runnable() {

                            public void run() {
                                gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.gameform_cooldown) + EffectManager.getEffectInCooldown(unit, effectDef.effectDefID));
                            }
                        });

                        return true;
                    }
                    else if (unUsableReason == EEffectUnUsableReason.REQUIREMENT) {
                        gameForm.runOnUiThread(new Runnable() {

                            public void run() {
                                gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.gameform_no_tech_for_spell));
                            }
                        });

                        return true;
                    }
					else if (unUsableReason == EEffectUnUsableReason.NEED_SPEC_COST_UNIT) {
						gameForm.runOnUiThread(new Runnable() {

							public void run() {
								gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.cast_spell_spec_cost_missing_unit, String.valueOf(effectDef.specCostNr)));
							}
						});

						return true;
					}
					else if (unUsableReason == EEffectUnUsableReason.NEED_SPEC_COST_CORPSE) {
						gameForm.runOnUiThread(new Runnable() {

							public void run() {
								gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.cast_spell_spec_cost_missing_corpse, String.valueOf(effectDef.specCostNr)));
							}
						});

						return true;
					}
					else if (unUsableReason== EEffectUnUsableReason.CAN_NOT_TRANSFORM_THERE) {
						gameForm.runOnUiThread(new Runnable() {

							public void run() {
								gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.cast_spell_can_not_transform_there));
							}
						});

						return true;
					}
                    else if (unUsableReason == EEffectUnUsableReason.SHOPITEM) {
                        gameForm.runOnUiThread(new Runnable() {

                            public void run() {
                                gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.gameform_no_shopitem_for_spell));
                            }
                        });

                        return true;
                    }
                    else if (unUsableReason == EEffectUnUsableReason.POPLIMIT) {
                        gameForm.runOnUiThread(new Runnable() {

                            public void run() {
                                gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.gameform_poplimit_exceeded_for_spell));
                            }
                        });

                        return true;
                    }

                    else if (unUsableReason == EEffectUnUsableReason.NEED_UN_GARRISON) {
                        gameForm.runOnUiThread(new Runnable() {

                            public void run() {
                                gameForm.spotTextManager.showTextForAbilities(Lang.getString(R.string.gameform_unit_in_carrier_can_not_shoot));
                            }
                        });

                        return true;
                    }
                    else if (unUsableReason == EEffectUnUsableReason.NEED_ITS_BUILDER_GARRISON) {
                        gameForm.runOnUiThread(new Runnable() {

                            public void run() {
                                gameForm.spotTextManager.showTextForAbilities(Lang.getString("gameform_unit_requires_its_builder_carrier"));
                            }
                        });

                        return true;
                    }
					else if (unUsableReason == EEffectUnUsableReason.NO_ACTION_REMAINED) {
						gameForm.runOnUiThread(new Runnable() {

							public void run() {
								// When the unit has actions left, but not enough for an option
								// that costs action points, the message gives the cost. Otherwise
								// it shows the general no-action text.
								if (!unit.hasRemainingAction(effectDef) && unit.hasRemainingAction() && effectDef.specCost == ECost.ACTION_POINT)
									gameForm.spotTextManager.showTextForAbilities(effectDef.specCostNr + " " + Tools.tx("gameform_non_castable_no_action_amount"));
								else
									gameForm.spotTextManager.showTextForAbilities(Tools.tx("gameform_non_castable_no_action"));
							}
						});

                        return true;
                    }
                    return (unUsableReason!= EEffectUnUsableReason.USABLE);
                }
            };

			gameForm.ui.hudButtonWeaponOptions.add(wpButton);
			
			// The button becomes the selected one when its effect is the one currently set for
			// this slot.
			Integer selectedEffectID = EffectManager.getWeaponEffectID(unit,pSlot);
			if (selectedEffectID!=null && selectedEffectID==effectDefID)
				pCurrentlySelected = wpButton;
			
			// Usable options are drawn at full color. Others are darkened to 0.2 but still take
			// presses, so the user can see why.
			if (EffectManager.getEffectUnUsableReason(unit, effectDef)==EEffectUnUsableReason.USABLE)
				wpButton.setColor(1,1,1);
			else
				wpButton.setColor(0.2f,0.2f,0.2f);
		}
		else
		{
			Log.e("ACTION_LIST ERROR","No texture for the image: "+effectDef.effectNameString);
		}
		
		return pCurrentlySelected;
	}
	
	/**
	 * Selects an option and either casts it or prepares targeting. A second tap on an
	 * already-selected, non-floating self-target option casts it straight away. The first tap only
	 * selects it and shows its name.
	 */
	public void showWeaponOptionClick(Unit pUnit, EffectDef pEffectDef, int pSlot, int effectDefID)
	{
		
		Integer selectedEffectID = EffectManager.getWeaponEffectID(pUnit,pSlot);
		boolean castNow=false;
		// For example, a self-heal is tapped once to select it and show its name, and tapped again
		// to cast silently. Floating options never cast from here.
		if (pEffectDef.effectTargets == EeffectTargets.HIMSELF && selectedEffectID!=null && selectedEffectID==effectDefID && !pEffectDef.isCastedWithFloating())								
			castNow=true;
		
		showWeaponText(pEffectDef,castNow);
		EffectManager.setWeaponEffect(pUnit, pSlot, effectDefID);
		
		if (pEffectDef.isCastedWithFloating())
			showWeaponFloating(pUnit,pEffectDef);
		else
			gameForm.ui.highLight.showHighlightForUnit((UiUnit)pUnit.uiReference, true,effectDefID);
		
		// Casting needs the unit's turn, and either the unit is not carried or its carrier lets it
		// cast this effect.
		if (castNow && gameForm.game.turnHandler.isUnitTurn(pUnit) && ( !pUnit.isCarriedCurrently() || pUnit.carriedBy.isCarrierLetsCastThis(pUnit,pEffectDef)) )
		{	

			gameForm.ui.postBasicTask(new BasicTaskToPost(6, pUnit,pUnit.getSafeRow(),pUnit.getSafeCol(),true)
			,false,true);
		}
	}
	
	

	/**
	 * Clears the highlight and, on the unit's turn, rolls against the effect's chance. A success
	 * places an environmental effect or applies the effect by slot -3. A failure still uses up the
	 * action and reports failure.
	 */
	public void showWeaponFloating(final Unit u,final EffectDef pEffectDef)
	{
		gameForm.ui.highLight.hideHighlight();

		
		if ( gameForm.game.turnHandler.isUnitTurn(u))
		{
			// The roll succeeds when the value is at or below chancePercent.
			double unitRandom = u.nextRandomGet(pEffectDef.chancePercent);
			if (unitRandom<=pEffectDef.chancePercent )
			{

				if (pEffectDef.isEnvironmental()){
					showWeaponEnvironmental(u, pEffectDef);
				}
				else{
					EffectManager.applyEffectsByThisSlot(u, -3, u, false);
				}
			}
			else 
			{
				u.remainingActionConsume(pEffectDef);
				gameForm.ui.showMessage(null, R.string.game_spell_unsuccessful, true);
			
			}
							
			
		}
	}
	
	
	/**
	 * Starts floating placement limited to the unit's cast range, with the effect's
	 * property-changer unit. When the user places it, the action is used up and the effect runs at
	 * the chosen tile on the UI thread.
	 */
	public void showWeaponEnvironmental(final Unit pUnit, final EffectDef pEffectDef)
	{
		
		gameForm.ui.startFloating(pEffectDef.propertyChangerUnitID,pEffectDef.propertyChangerUnitID,pEffectDef, pUnit,pUnit.getSafeLocation() , pUnit.getSafeLocation() , pUnit.getCastRange(pEffectDef),
				new GameForm.OnBuildListener() {
					
				
					public void onBuild(final WorldMap.TileLocation pBuildBasePoint) {
						gameForm.runOnUiThread(new Runnable() {
							
							public void run() {
								
								pUnit.remainingActionConsume(pEffectDef);
								
								gameForm.ui.basicTaskExecution(
										new BasicTaskToPost( 6, pUnit, pBuildBasePoint.row,pBuildBasePoint.column));
							}
						
						});
					}
				},false);
		}
	
	

	/**
	 * Floats the effect's name over the map unless pSilent is set. A missing name string shows a
	 * fixed fallback text.
	 */
	public void showWeaponText(final EffectDef pEffectDef,boolean pSilent)
	{
		if (pSilent==false)
			gameForm.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					String name = Tools.getTextFromStringID(pEffectDef.effectNameString, "(missing name)");
					
                    gameForm.spotTextManager.showTextForAbilities(name );
                    
				}
			});
	}

	/**
	 * Plays the message-spot animation on a tile and optionally shows a long toast. The sprite is
	 * set up under the engine lock because it is shared and drawn by the engine thread.
	 */
	public void showMessageAnimation(int pRow, int pCol, String pString) 
	{
		EngineLock l = gameForm. getEngineCustom().getEngineLock();
		l.lock();
		try {
		
			final AnimatedSprite messageSpot = PreparedSprites.get(gameForm, PreparedSprites.SPRITE_MESSAGE_SPOT);
			messageSpot.setVisible(true);
			// Ten loops at 150 ms per frame. The sprite hides itself when the last loop ends and
			// the remaining count reaches 0.
			messageSpot.animate(150,10, new IAnimationListener() {
				
				@Override
				public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) 
				{}
				
				@Override
				public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite,int pRemainingLoopCount, int pInitialLoopCount) 
				{
					if (pRemainingLoopCount==0)
						messageSpot.setVisible(false);
				}
				
				@Override
				public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) 
				{}
				
				@Override
				public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {}
			});
			// Placed one row above the target, using the tile's column and row minus 1 turned into
			// scene coordinates.
			messageSpot.setPosition(Ui.toScene(pCol), Ui.toScene(pRow-1) );
		}
		finally {
			l.unlock();
		}
		
		if (pString!=null)
			Toast.makeText(gameForm,pString,Toast.LENGTH_LONG).show();
		
	}

	/**
	 * Clamps zoom factors to 0.2 through 1.6. Button zoom goes through here, and isZoomFactorValid
	 * uses it to reject values outside the range.
	 */
	public float normalizeZoomFactor(float pVal) 
	{
		if (pVal > 1.6f)
			pVal= 1.6f;

		if (pVal < 0.2f)
			pVal = 0.2f;
		
		return pVal;
	}

	
	
}
