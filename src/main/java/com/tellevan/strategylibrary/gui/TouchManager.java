/*
 * Turns touches on the map scene into camera panning, pinch zoom, unit selection, a drag-out
 * multiselect box, clicks on highlighted cells and dragging of the build-confirmation floater.
 * onSceneTouchEvent handles scene touches: it feeds each one to the pinch-zoom detector and,
 * unless a zoom is running or has just ended, to the scroll detector, whose callbacks pan the
 * camera through scenePan. onAreaClick handles touches on individual shapes and picks the action
 * from the shape's user data. Both paths share the scrolling-pointer state, the last touch
 * position and the multiselect flag, so a drag that scrolled the map suppresses the tap on
 * release. Press-and-hold is delegated to a TouchHoldManager, which is shown down, move and up
 * events and can claim an up so no tap action runs.
 */
package com.tellevan.strategylibrary.gui;

import android.util.Log;
import android.view.MotionEvent;

import com.library.zts.Prefs;
import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.BuildConfirmationHandler;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.IMapUiConnector;
import com.tellevan.strategylibrary.Sounds;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.UiDialogs;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WaypointModeHandler;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Lang;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.core.settings.Settings;
import com.tellevan.strategylibrary.gui.highlight.HighLightAttack;
import com.tellevan.strategylibrary.gui.highlight.HighLightBuild;
import com.tellevan.strategylibrary.gui.highlight.HighLightCellDataPack;
import com.tellevan.strategylibrary.gui.highlight.HighLightConfirmMove;
import com.tellevan.strategylibrary.gui.highlight.HighLightConvert;
import com.tellevan.strategylibrary.gui.highlight.HighLightHeal;
import com.tellevan.strategylibrary.gui.highlight.HighLightMend;

import org.andengine.entity.primitive.Line;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.entity.shape.Shape;
import org.andengine.input.touch.TouchEvent;
import org.andengine.input.touch.detector.PinchZoomDetector;
import org.andengine.input.touch.detector.ScrollDetector;

public class TouchManager implements PinchZoomDetector.IPinchZoomDetectorListener, ScrollDetector.IScrollDetectorListener
{
	/**
	 * True from onScrollStarted until onScrollFinished.
	 */
	public boolean isMapMovingByScrollManager = false;
	/**
	 * Set together with mapMovingPointer once a move passes both tolerances in getWasMove. It is
	 * cleared on every down and up, and onAreaClick reads it to decide whether a drag from the
	 * selected unit may open the multiselect box.
	 */
	public boolean isMapMovingReally = false;
	public boolean isBuildhighlightMoving = false;
	
	
	public boolean isPinchZooming = false;
	/**
	 * Time the last pinch ended, or 0. For 140 ms after that, isPichZoomingIsh still reports
	 * zooming, so fingers lifting off after a pinch neither scroll nor tap.
	 */
	public long wasPinchZoomingRightBeforeTS = 0;
	/**
	 * Time of the last down on the build floater. On the matching up, isOnClick uses it together
	 * with mTouchBX/mTouchBY to tell a tap from a drag.
	 */
	public long lastDownOnBuildHighlight = 0;
	/**
	 * Raw screen position of the last processed touch. Each move delta is measured from it, so it
	 * is reset on down, on every move and during pinch zoom.
	 */
	public float mTouchX = 0;
	public float mTouchY = 0;
	public float mTouchBX = 0;
	public float mTouchBY = 0;

	/**
	 * Turned on when a finger drags away from the only highlighted unit. While it is on, moves
	 * draw the selection rectangle instead of scrolling the map.
	 */
	public boolean multiselectBoxOn = false;
	public Line[] multiSelectorRect;
	
	/**
	 * Minimum per-event finger movement, in pixels on at least one axis, before a move can count
	 * as scrolling.
	 */
	public int scrollTouchToleranceValue = Defines.ENGINE_SCREEN_SCROLL_TOUCH_TOLERANCE; 
	
	static final int C_BUILD_CONFIRMATION_HAND_SHAKE_TOLERANCE = 100;

	static final boolean SWITCH_SCROLL_BY_SCROLLMANAGER = false;
	static final boolean IS_ZOOM_IMMEDIATE = true;
	static final float MAX_SCROLL_VALUE = Defines.MAP_TILE_PIXELS * 8;
	
	GameForm gameForm;
	Ui ui;
	TouchHoldManager touchHoldManager;
	/**
	 * Reads the tolerance preference, which is stored as a string. A value that Integer.valueOf
	 * rejects, such as "abc", falls back to the engine default.
	 */
	public TouchManager(GameForm gameForm)
	{
		this.gameForm = gameForm;
		this.ui = gameForm.ui;
		String scrollTV = Prefs.getString(ZTSApplication.getContext(), "PREF_KEY_SCROLL_TOUCH", String.valueOf(Defines.ENGINE_SCREEN_SCROLL_TOUCH_TOLERANCE));
		try{
			scrollTouchToleranceValue = Integer.valueOf(scrollTV);
		}catch(Exception e)
		{
			scrollTouchToleranceValue = Defines.ENGINE_SCREEN_SCROLL_TOUCH_TOLERANCE;
		}
		touchHoldManager = new TouchHoldManager(this);
	}
	/**
	 * Pointer ID of the finger currently scrolling the map, or -1 when none is.
	 */
	private int mapMovingPointer = -1;
	/**
	 * Returns true while a pinch is active or within 140 ms of its end. For example, if the pinch
	 * ended at t=1000, a touch at 1100 gives true. A touch at 1200 gives 200 ms, so the timestamp
	 * is cleared and the saved isPinchZooming value is returned, which spares later calls the time
	 * check.
	 */
	public boolean isPichZoomingIsh()
	{
		boolean pzt = isPinchZooming;
			if (wasPinchZoomingRightBeforeTS>0)
				if (System.currentTimeMillis()-wasPinchZoomingRightBeforeTS<140L)
					return true;
				else
					wasPinchZoomingRightBeforeTS=0;
		return pzt;
	}

	
	private boolean isMapMoving()
	{
		return mapMovingPointer!=-1;
	}
	/**
	 * Clears both movement markers. On up, isMapMovingReally is also cleared on its own while the
	 * pointer stays recorded until the next down.
	 */
	private void setMapNotMoving()
	{
		mapMovingPointer=-1;
		isMapMovingReally=false;
	}
	
	public boolean isMapMoving2byFlag()
	{
		return isMapMovingReally;
	}
	
	///main scene touch handling
	
	public boolean onSceneTouchEvent(final TouchEvent pSceneTouchEvent)
	{
		
		// Returning false leaves the touch unhandled while the game area loads.
		if (gameForm.isLoadingGameArea)
			return false;

		Tools.hideSystemUI(gameForm);

		// The pinch detector must see every event to track two fingers. During a zoom, or just
		// after it, the scroll detector and all tap logic are skipped.
		gameForm.pinchZoomDetector.onTouchEvent(pSceneTouchEvent);
		if(isPichZoomingIsh())
				return false;
		
		
		// Scrolling of the camera happens in the scroll callbacks. The code below only tracks
		// whether the finger moved enough to cancel taps and holds.
		gameForm.mScrollDetector.onTouchEvent(pSceneTouchEvent);

		///downE			
		if(pSceneTouchEvent.getAction() == MotionEvent.ACTION_DOWN)
		{
			// The hold manager sees the down first. The movement state is then cleared and the
			// reference point moved to this finger, so the first move delta starts here.
			touchHoldManager.onManagedTouchEvent(pSceneTouchEvent);
			setMapNotMoving();
			onSceneTouchResetXY(pSceneTouchEvent);
		
		}
		///moveE
		else if(pSceneTouchEvent.getAction() == MotionEvent.ACTION_MOVE){



			///real move - not multiselect
			touchHoldManager.onManagedTouchEvent(pSceneTouchEvent);

			///keep map scrolling - one finger only!
			if (isMapMoving())
			{
				// Another finger moved while one is scrolling. Its position becomes the new
				// reference and it takes over as the scrolling pointer, so the delta does not jump
				// between fingers.
				if(!isValidMove(pSceneTouchEvent))
				{
					//if one finger jumps to another - reset start move "condition" to this second finger
					onSceneTouchResetXY(pSceneTouchEvent);
					setMapMoving(pSceneTouchEvent);
					isBuildhighlightMoving = false;
					return true;
				}
			}
			float sx = pSceneTouchEvent.getMotionEvent().getX();
			float sy = pSceneTouchEvent.getMotionEvent().getY();
			if (!multiselectBoxOn)
			{
				// smx/smy is the movement since the last event, and cx/cy is where the camera
				// centre would be if it followed the finger. For example, a 30 px move right gives
				// smx=30 and cx=centre-30. These values only feed the movement test; the camera
				// itself is moved by scenePan.
				float smx = sx - mTouchX;
				float smy = sy - mTouchY;
				float cx = gameForm.mCamera.getCenterX()-smx;
				float cy = gameForm.mCamera.getCenterY()-smy;
				getWasMove(pSceneTouchEvent,cx,cy,smx,smy);
	            // Because the reference resets on every move, the tolerances in getWasMove apply
	            // to each event's motion, not to the whole gesture.
	            onSceneTouchResetXY(sx, sy);
				mapeditorMassPlaceWhileScrollLocked(pSceneTouchEvent);
				// A grabbed floater follows the finger here and in onAreaClick, and scenePan stays
				// still meanwhile.
				if (gameForm.buildConfirmationHandler.isFloaterGrabbedAtm)
					gameForm.buildConfirmationHandler.moveToPosition(pSceneTouchEvent.getX(),pSceneTouchEvent.getY());
	            
			}
			else
				moveMultiselectTo(pSceneTouchEvent.getX(),pSceneTouchEvent.getY());
	            		
		}
		else if(pSceneTouchEvent.getAction() == MotionEvent.ACTION_UP)
		{
			///should be always reset on finger UP
			gameForm.undoSavepointIsMultiStarted = false;
			// Any lift of a finger releases the floater grab.
			if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
				gameForm.buildConfirmationHandler.unGrabbed();
			
			// If the box produced a multi-unit highlight, the release counts as consumed and no
			// tap handling follows.
			boolean wsm = stopMultiselectMode(pSceneTouchEvent.getX(),pSceneTouchEvent.getY());
			
			///unit or move highlight will be released only when no finger is moving
			if(!wsm)
				 if (!isMapMoving())
					{
						// Only a release without scrolling counts as a tap. The order is: undo
						// savepoint, then waypoint placement, then cancelling a floating build,
						// and otherwise the hold manager. If the hold manager does not claim the
						// release, the highlight and path are hidden.
						mapeditSetSavepoint();
						if (!gameForm.waypointModeHandler.waypointClick(pSceneTouchEvent.getX(),pSceneTouchEvent.getY()))
							if (gameForm.buildConfirmationHandler.isBuildConfirmationMode)
								gameForm.buildConfirmationHandler.cancelFloatingByUser();
							else 
							{
								if(!touchHoldManager.onManagedTouchEvent(pSceneTouchEvent))
									ui.hideHightlightAndPath();

								setMapNotMoving();
							}
					}
			isMapMovingReally = false;

		}
		
		isBuildhighlightMoving = false;
		return true;
	}
	
	
    ///returns the offset unchanged
    public float getCameraOffsetToApply(float calcOffset)
    {
    		float zfDone = gameForm.mCamera.getZoomFactor();
    		float zfReq = GameForm.getInitialZoomFactor(gameForm);
    		return calcOffset;
    		
    }
	
	/**
	 * Called when a move passes the tolerances, and when a second finger takes over scrolling.
	 */
	public void setMapMoving(TouchEvent e)
	{
		mapMovingPointer =e.getPointerID();
		isMapMovingReally = true;
	}
	
	///valid only when two+ fingers
	public boolean isValidMove(TouchEvent e)
	{
		// With one finger, this is true as long as that finger started the scroll. It only becomes
		// false when a different pointer moves.
		return mapMovingPointer == e.getPointerID();
	}
	
	private void onSceneTouchResetXY(TouchEvent e)
	{
		this.onSceneTouchResetXY(e.getMotionEvent().getX(), e.getMotionEvent().getY());
	}
	public void onSceneTouchResetXY(float sx, float sy)
	{
		mTouchX = sx;
		mTouchY = sy; 
	}


	/**
	 * screenToTile converts each axis separately, y giving the row and x the column. The map then
	 * checks only that the pair lies inside its bounds.
	 */
	public boolean isScreenClickOnMap(TouchEvent pSceneTouchEvent)
	{
		int row = gameForm.ui.screenToTile(pSceneTouchEvent.getY());
		int col = gameForm.ui.screenToTile(pSceneTouchEvent.getX());
		return gameForm.game.mWorldMap.isTileInMapNoTileCheck(row, col);
	}

	
	/**
	 * Only in modify mode with the map-editor unit-put waypoint mode, so each placing tap can be
	 * undone on its own.
	 */
	public void mapeditSetSavepoint()
	{
		if ((GameForm.isModifyMode)&&
				(gameForm.waypointModeHandler!=null)&&
				(gameForm.waypointModeHandler.waypointMode==WaypointModeHandler.EWaypointModeHandlerModes.MAP_EDITOR_UNIT_PUT)){
			gameForm.gameManager.undoSavepointSet(gameForm.game);
		}
	}
	
	/**
	 * While scrolling is locked, every move places at the finger through waypointClick. A single
	 * undo savepoint covers the whole drag, because the multi-started flag is cleared only on up.
	 */
	public void mapeditorMassPlaceWhileScrollLocked(TouchEvent pSceneTouchEvent)
	{
		if (gameForm.isScrollLocked())
		{
			if (!gameForm.undoSavepointIsMultiStarted)
			{
				gameForm.gameManager.undoSavepointSet(gameForm.game);
				gameForm.undoSavepointIsMultiStarted = true;
			}
			gameForm.waypointModeHandler.waypointClick(pSceneTouchEvent.getX(),pSceneTouchEvent.getY());
		}

	}

	/**
	 * Both tests must pass: the finger moved at least scrollTouchToleranceValue on some axis, and
	 * the implied centre shift exceeds ENGINE_SCREEN_SCROLL_TOLERANCE. Since cx differs from the
	 * centre by exactly smx, with tolerances 10 and 5 a move of smx=12 passes and cancels any
	 * hold, while smx=8, smy=3 leaves the state untouched.
	 */
	public void getWasMove(TouchEvent pSceneTouchEvent,float cx,float cy,float smx,float smy)
	{

		if(
			(!((Math.abs(smx) < scrollTouchToleranceValue)&&
					(Math.abs(smy) < scrollTouchToleranceValue)))
					&&
				(	(Math.abs(gameForm.mCamera.getCenterX() - cx) > Defines.ENGINE_SCREEN_SCROLL_TOLERANCE)||
					(Math.abs(gameForm.mCamera.getCenterY() - cy) > Defines.ENGINE_SCREEN_SCROLL_TOLERANCE)
				)
		)    		
		{
			setMapMoving(pSceneTouchEvent);
			touchHoldManager.cancelHold();
		}
	
		
	}
	
	public boolean onAreaClick(final TouchEvent pSceneTouchEvent, final ITouchArea pTouchArea)
	{

		if (gameForm.isLoadingGameArea)
			return false;
		
		if(isPichZoomingIsh()) return false;
		
		///can be here if one finger zoom out - to do nothing
		
        

        Tools.hideSystemUI(gameForm);
        
		// On release, a running multiselect box is finished first, but only if the map did not
		// scroll.
		if(pSceneTouchEvent.isActionUp()) 
		{
			if(Defines.isL())
				Log.v("DEBUX","touch waypointmode?:"+gameForm.waypointModeHandler.isWayPointMode());
			
            if ((!isMapMoving())&&(stopMultiselectMode(pSceneTouchEvent.getX(),pSceneTouchEvent.getY())))
                return true;

			// A plain tap on a shape outside waypoint and build modes. If the hold manager does
			// not claim it, a unit shape selects that unit. Highlight data goes to
			// onHighlightedCellClick only when no unit animation runs and the game is neither in
			// modify nor read-only mode.
			if ((!isMapMoving())&&
					(!gameForm.isReadonlyModeButNotOtherHumanWaiting())&&
					(pTouchArea instanceof Shape)&&
					(!gameForm.waypointModeHandler.isWayPointMode())&&
					(!gameForm.buildConfirmationHandler.isBuildConfirmationMode))
			{

				if(!touchHoldManager.onManagedTouchEvent(pSceneTouchEvent))
				{
					Object data = ((Shape)pTouchArea).getUserData();
					if (data!=null)
					{
						if(data instanceof Ui.UiUnit)
							onUnitClick((Ui.UiUnit)data);
					}

					///single click on map should not do anything when animation is running or anything else is false
					if (!gameForm.ui.isUnitAnimationRunning)
					if(!GameForm.isModifyMode)
						if (!gameForm.isReadonlyMode())
							onHighlightedCellClick(data);
				}

		                
				return true;
			}
			// In build mode, a release on the floater builds only if it was a tap and the floater
			// is green. A release on any other shape cancels the floating build.
			if(gameForm.buildConfirmationHandler.isBuildConfirmationMode)
			{
				gameForm.buildConfirmationHandler.unGrabbed();
				
				if(Defines.isL())
					Log.e("sisOnClick", " up"+pSceneTouchEvent.getX()+"/"+pSceneTouchEvent.getY());
				
				Object data = ((Shape)pTouchArea).getUserData();
				if ((data!=null)&&(data instanceof BuildConfirmationHandler))
				{
					// For example, a down at (200,300) and an up 120 ms later at (250,300) gives
					// 120<140, 50<100 and 0<100, so it is a tap. The same up after 150 ms counts
					// as a drag.
					boolean isOnClick = isOnClick(lastDownOnBuildHighlight, mTouchBX, mTouchBY, pSceneTouchEvent.getX(), pSceneTouchEvent.getY());
					if (isOnClick)
						if (gameForm.buildConfirmationHandler.isGreen())
							gameForm.buildConfirmationHandler.doBuild();
				}
				else
					gameForm.buildConfirmationHandler.cancelFloatingByUser();
				isBuildhighlightMoving =false;
				return true;
			}
			return false;

		}
		else if (pSceneTouchEvent.isActionMove())
    	{
			
    		// Dragging from the unit that is the only highlighted one opens the multiselect box,
    		// unless the map is already scrolling. Once the box is on, later moves over that unit
    		// keep it on.
    		if ((!gameForm.isReadonlyMode())&&
    				(
    					((pTouchArea instanceof Shape)&&
    					(!gameForm.waypointModeHandler.isWayPointMode())&&
    					(!gameForm.buildConfirmationHandler.isBuildConfirmationMode)))
   					)

            {
    			Object data = ((Shape)pTouchArea).getUserData();
    			if (data!=null)
    			{
            		if(data instanceof Ui.UiUnit)
            		{
            			data.getClass().getName();
            			Ui.UiUnit uiUnit = (Ui.UiUnit)data;

            			if(gameForm.ui.highLight.getHighlightedOnlyUnit()==(uiUnit.unit))
            			{
            				if ((multiselectBoxOn)||(!isMapMoving2byFlag()))
            				{
                				multiselectBoxOn = true;
                                return true;
            				}
            			}
            			
            		}
    			}
            }
    		else if(gameForm.buildConfirmationHandler.isBuildConfirmationMode)
    		{
    			// A move over a shape returns true only while the floater is grabbed, after moving
    			// it to the finger.
    			if (gameForm.buildConfirmationHandler.isFloaterGrabbedAtm)
    			{
    				gameForm.buildConfirmationHandler.moveToPosition(pSceneTouchEvent.getX(),pSceneTouchEvent.getY());
    				return true;
    			}
    			else
    				return false;
    			
    		}

    		
			
    	}
		else if(pSceneTouchEvent.isActionDown())
    	{
    		// Any down in build mode is consumed. Only a down on the floater starts a grab.
    		if(gameForm.buildConfirmationHandler.isBuildConfirmationMode) 
    		{
    			///ok on down one time even if build is in small inner rect
    			
    			Object data = ((Shape)pTouchArea).getUserData();
    			if (data!=null)
    				if(data instanceof BuildConfirmationHandler)
    				{
    					///remember mouse position for move times build graphics (inner real valume capable)
    					mTouchBX = pSceneTouchEvent.getX();
    					mTouchBY = pSceneTouchEvent.getY();
    					BuildConfirmationHandler buildConfirmationHandler = (BuildConfirmationHandler)data;
    					
    					// The floater's position minus the touch point is the offset it keeps from
    					// the finger while dragged.
    					gameForm.buildConfirmationHandler.grabbedStart(buildConfirmationHandler.floatingSprite.getX()-mTouchBX,buildConfirmationHandler.floatingSprite.getY()-mTouchBY);
    					isBuildhighlightMoving =false;
    					lastDownOnBuildHighlight = System.currentTimeMillis();
    					
    					if(Defines.isL())
    						Defines.loge("sisOnClick", " down"+mTouchBX+"/"+mTouchBY);
    				}
    					
    			return true;
    		}
    		else return false;
    	}	

		return false;
	}
	
	/**
	 * The type checks are independent ifs, and each action requires it to be the highlighted
	 * unit's turn.
	 */
	public void onHighlightedCellClick(Object data)
	{

		if (data!=null)
		{

			if (data instanceof HighLightCellDataPack)	
			{
				HighLightCellDataPack clickedHighLightCellDataPack = (HighLightCellDataPack)data;


				// A movement cell only previews the path, plus the shoot range unless movement
				// auto-confirms. The unit is moved only from a HighLightConfirmMove click.
				if (gameForm.game.turnHandler.isUnitTurn(clickedHighLightCellDataPack.uiUnit.unit)&&(!clickedHighLightCellDataPack.uiUnit.unit.hasSpecUnitAction(Unit.ESpecUnitAction.NO_PLAYER_CONTROLLED)))
				{
					gameForm.ui.highLightPath.showPath(clickedHighLightCellDataPack.uiUnit, clickedHighLightCellDataPack.row, clickedHighLightCellDataPack.column, true);

					if(!Settings.isAutoConfirmMovement())
						gameForm.ui.highLight.showShootRange(clickedHighLightCellDataPack.uiUnit, gameForm.game.mWorldMap.getTileLocation(clickedHighLightCellDataPack.row, clickedHighLightCellDataPack.column));

					gameForm.waypointToConfirm.hideWayPointToConfirm();

				}
			}
		    
	        if (data instanceof HighLightConfirmMove)
	                clickMoveConfirm((HighLightConfirmMove)data);
	        
	        // An attack is posted only if the target is alive, it is the unit's turn and
	        // canAttackWithItems(false) holds. Otherwise the out-of-ammo text appears only when
	        // canAttackWithItems(true) is false, so a dead target with ammo left gives no message.
	        if (data instanceof HighLightAttack)
	        {
	        	HighLightAttack clickedHlAttack = (HighLightAttack)data;
	        	if ((isTargetStillAlive(clickedHlAttack.row, clickedHlAttack.column))
	        			&&(gameForm.game.turnHandler.isUnitTurn(clickedHlAttack.uiUnit.unit))
	        			&&(clickedHlAttack.uiUnit.unit.canAttackWithItems(false)))
	        	{
	        		gameForm.ui.postBasicTask(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_ATTACK,clickedHlAttack.uiUnit.unit, clickedHlAttack.row, clickedHlAttack.column,true),false,true);
	        	}
	        	else if (!clickedHlAttack.uiUnit.unit.canAttackWithItems(true))
	        	{
	        		ui.getMf().spotTextManager.showTextForLocation(IMapUiConnector.ETextType.MSG,Lang.getString("item_out_of_ammo"), clickedHlAttack.uiUnit.unit.getSafeLocation(),2);
	        	}
	        		
	        }
	        
	        // Heal and mend check only the turn, not whether a unit still stands on the cell.
	        if (data instanceof HighLightHeal)
	        {
	        	HighLightHeal clickedData = (HighLightHeal)data;
	        	if (gameForm.game.turnHandler.isUnitTurn(clickedData.uiUnit.unit))
	        	{
	        		gameForm.ui.postBasicTask(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_HEAL,clickedData.uiUnit.unit, clickedData.row, clickedData.column,true),false,true);
	        	}
	        }
	        if (data instanceof HighLightMend)
	        {
	        	HighLightMend clickedData = (HighLightMend)data;
	        	if (gameForm.game.turnHandler.isUnitTurn(clickedData.uiUnit.unit))
	        	{
	        		gameForm.ui.postBasicTask(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MEND,clickedData.uiUnit.unit, clickedData.row, clickedData.column,true),false,true);
	        	}
	        }
	        
	        
	        // Conversion, like attack, needs a living unit on the target cell.
	        if (data instanceof HighLightConvert)
	        {
	        	HighLightConvert clickedHlAttack = (HighLightConvert)data;
	        	if ((isTargetStillAlive(clickedHlAttack.row, clickedHlAttack.column))
	        			&&(gameForm.game.turnHandler.isUnitTurn(clickedHlAttack.uiUnit.unit)))
	        	{
	        		gameForm.ui.postBasicTask(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_SPELLCAST,clickedHlAttack.uiUnit.unit, clickedHlAttack.row, clickedHlAttack.column,true),false,true);
	        	}
	        }
	        if (data instanceof HighLightBuild)
	        {
	        	HighLightBuild clickedHlBuild = (HighLightBuild)data;
	        	if ((gameForm.game.turnHandler.isUnitTurn(clickedHlBuild.uiUnit.unit)))
	        	{
	        	
    				(new UiDialogs(gameForm)).showDialogBuild(clickedHlBuild.uiUnit.unit, false,clickedHlBuild.row, clickedHlBuild.column, null);
	        	}
	        }

		}

	}
	
	private boolean isTargetStillAlive(int row, int column)
	{
		Unit unit = gameForm.game.mWorldMap.getTileUnit(row, column);
		return (unit!=null)&&(unit.isAlive());
	}
	
	/**
	 * Moves only onto an empty tile or one holding a living unit, on the unit's turn and with
	 * movement left. The sound plays before the move task is posted with the highlighted path.
	 */
	public void clickMoveConfirm(HighLightConfirmMove data)
	{
	    	HighLightConfirmMove clickedHL = data;
	    	Ui.UiUnit uiUnit = clickedHL.uiUnit;
	        
            if (((gameForm.game.mWorldMap.getTileUnit(clickedHL.row, clickedHL.column)==null)||//clicked empty tile
            		(isTargetStillAlive(clickedHL.row, clickedHL.column)))&& ///clicked alive unit
    				gameForm.game.turnHandler.isUnitTurn(uiUnit.unit)&&
    				(uiUnit.unit.getRemainingMovement()>0))
    			{
    					Sounds.playSoundFor(gameForm,uiUnit, Ui.UiUnit.ESoundEvents.UNIT_AFFIRM_MOVE);
    					
    					//do movement
	        	        gameForm.ui.postBasicTask(new BasicTaskToPost(BasicTaskToPost.BASIC_TASK_MOVE,uiUnit.unit, clickedHL.row, clickedHL.column,clickedHL.hLightPath,true),false,true);
    					
    				}
	        
	        
	}
	
	
	
	/**
	 * While several units are highlighted and the tapped one can join, a tap toggles it in or out
	 * of the selection. Removing the last unit, where the count is r<=0, clears everything.
	 * Otherwise the tap starts a single selection if the user may see it, or hides the highlight.
	 */
	public void onUnitClick(Ui.UiUnit uiUnit)
	{
	    if (gameForm.ui.highLight.isHighlightedMultiUnit()&&(gameForm.ui.highLight.isUnitMultiselectCapable(uiUnit.unit)))
	    {
	        //highlight turned off if selected already!
	        if (gameForm.ui.highLight.isUnitSelected(uiUnit.unit))
	        {
	            int r = gameForm.ui.highLight.multiSelectRemoveUnit(uiUnit.unit);
	            if (r<=0)
	            {
	                gameForm.ui.highLight.clearHighLightedUnits();
	                ui.hideHightlightAndPath();
	            }
	        }
	        else
	            gameForm.ui.highLight.multiSelectAddUnit(uiUnit.unit);
	    }
	    else
	    {
	        if(gameForm.ui.isUnitHighlightShowableToCurrentUser(uiUnit))
	        {
	            if(gameForm.ui.highLight.isHighlightedMultiUnit() && (!gameForm.ui.highLight.isUnitMultiselectCapable(uiUnit.unit)))
	                ui.hideHightlightAndPath();
	            Sounds.playSoundFor(gameForm, uiUnit, Ui.UiUnit.ESoundEvents.UNIT_SELECTED);
	            gameForm.ui.highLight.showHighlightForUnit(uiUnit,false,0);
	        }
	        else
	            ui.hideHightlightAndPath();
	    }
	}
	
	///help to distinguish spurios clicks and drags with some tolerance 
	public boolean isOnClick(long tsDown, float sxDown, float syDown, float sxUp, float syUp)
	{
		// Both the time window and the distance limits are strict. A down and up exactly 100 px
		// apart on one axis counts as a drag.
		long shT = System.currentTimeMillis() - tsDown;
		float shX = Math.abs(sxDown-sxUp);
		float shY = Math.abs(syDown-syUp);
		boolean r = (shT<140)&&(shX<100)&&(shY<100);
		if(Defines.isL())
			Log.e("sisOnClick","result:"+r+" time:"+shT+"shX:"+shX+" shY:"+shY);
		///true if short time (ms) + small x & y
		return r;
	}
	
	///ends the multiselect box and builds the multi highlight up to the tile at x/y
	public boolean stopMultiselectMode(float x, float y)
	{
		// Returns false when the box is off or no rectangle was ever drawn. The box is always
		// switched off.
		boolean r = false;
		if (multiselectBoxOn)
		{
			Log.i("DEBUX","multi OFF at: x:"+x+" y:"+y);
			if (multiSelectorRect!=null)
			{
                for (Line l:multiSelectorRect)
                    l.setVisible(false);
				// The tile under the release point becomes the far corner of the multi highlight.
				int row = ui.screenToTile(y);
				int col = ui.screenToTile(x);
				r = gameForm.ui.highLight.generateMultiHighlight(gameForm.ui.highLight.getHighlightedOnlyUnit(), row, col);
			}
			multiselectBoxOn = false;
		}
		return r;
	}

	///called only in SINGLE MODE - finger grabed unit and moved it...
	public void moveMultiselectTo(float x, float y)
	{
		// The rectangle runs from the centre of the highlighted unit's tile to the finger. For
		// column 3 with 32 px tiles, that gives x = round(3.5*32) = 112. The previous Line array
		// is passed in and replaced by the returned one.
		if(multiselectBoxOn)
			if (gameForm.ui.highLight!=null)
				if (gameForm.ui.highLight.isHighlightedSingleUnit())
				{
					Unit unit =  gameForm.ui.highLight.getHighlightedOnlyUnit();
					multiSelectorRect = drawRect(Math.round((unit.getSafeColLATER()+0.5f)*Defines.MAP_TILE_PIXELS), Math.round((unit.getSafeRowLATER()+0.5f)*Defines.MAP_TILE_PIXELS), x , y, 2, 1f, 1f, 1f, multiSelectorRect);
				}
	}

	public Line[] drawRect(float x1, float y1, float x2, float y2, float size, float r, float g, float b, Line[] r0)
	{
		return GuiTools.drawRect(x1, y1, x2, y2, size, r, g, b, r0, gameForm.scene, gameForm.getVertexBufferObjectManager());
	}




    ///////////////////////////////////////////////////////
 	///IPinchZoomDetectorListener implementation
 	
 	@Override
	 public void onPinchZoomStarted(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent)
	 {
		 // The scroll detector is disabled so the pinch does not also pan. The grace timestamp is
		 // cleared, and the starting zoom is kept because the detector's factor is relative to the
		 // gesture start.
		 Log.e("ZOOM","pinch zoom start");
		 ///avoid zooming + scroll when gesturing for zoom gives scroll
		 gameForm.mScrollDetector.setEnabled(false);
         isPinchZooming = true;
         wasPinchZoomingRightBeforeTS = 0;
         this.mInitialTouchZoomFactor = gameForm.mCamera.getZoomFactor();
	 }
    
 public float mInitialTouchZoomFactor;
 
 
	@Override
	public void onPinchZoom(final PinchZoomDetector pPinchZoomDetector, final TouchEvent pTouchEvent,final float pZoomFactor)
 {
    Log.e("ZOOM","pinch zoom value:"+pZoomFactor);
	pinchZoomFire(pTouchEvent,pZoomFactor);
 }


	/**
	 * The target zoom is the start zoom times the gesture factor: 1.5 × 2 gives 3. The touch
	 * reference is reset so scrolling resumes from the finger's current position without a jump.
	 */
	public void pinchZoomFire(final TouchEvent pTouchEvent,final float pZoomFactor) 
	{
        float nextZoomFactor = this.mInitialTouchZoomFactor * pZoomFactor;
        gameForm.gameFormHud.zoomByFactor(nextZoomFactor, IS_ZOOM_IMMEDIATE);
        
        //consider first touch as new mTouch position
        onSceneTouchResetXY(pTouchEvent);
        
	}
	
	/**
	 * The final factor is applied, the 140 ms grace period starts and scrolling is re-enabled.
	 */
	@Override
	public void onPinchZoomFinished(final PinchZoomDetector pPinchZoomDetector, final TouchEvent pTouchEvent, final float pZoomFactor)
	{
        Log.e("ZOOM", "pinch zoom end, zoom factor:" + pZoomFactor);
        pinchZoomFire(pTouchEvent,pZoomFactor);
        onSceneTouchResetXY(pTouchEvent);
        isPinchZooming = false;
        wasPinchZoomingRightBeforeTS = System.currentTimeMillis();
 
        ///avoid zooming + scroll when gesturing for zoom gives scroll
        gameForm.mScrollDetector.setEnabled(true);
	}


	///end zoom

	private void scenePan(ScrollDetector pScollDetector, float pDistanceX,
			float pDistanceY) 
	{
		// No panning while scrolling is locked, while a multiselect box is open or while the
		// floater is grabbed.
		if((!(gameForm.isScrollLocked()))&&
				(!multiselectBoxOn)&&
				(!gameForm.buildConfirmationHandler.isFloaterGrabbedAtm))
		{
			float ZF = gameForm.mCamera.getZoomFactor();
			// The drag is scaled by camera bounds width / 2500, and the centre moves against the
			// finger. With a width of 5000, a drag of +10 px on x moves the centre by -20.
			float fxm = gameForm.mCamera.getBoundsWidth() / 2500.0F;
			
			float nextCenterX = gameForm.mCamera.getCenterX() + -pDistanceX * fxm;
	        float nextCenterY = gameForm.mCamera.getCenterY() + -pDistanceY * fxm;
	          
				gameForm.mCamera.setCenterDirect(nextCenterX, nextCenterY);

		}

	}
	

	

	/**
	 * The flag is raised before the first pan and lowered only after the last pan in
	 * onScrollFinished.
	 */
	@Override
	public void onScrollStarted(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) 
	{
		isMapMovingByScrollManager = true;
		this.scenePan(pScollDetector, pDistanceX, pDistanceY);
		
	}

	@Override
	public void onScroll(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) 
	{
		this.scenePan(pScollDetector, pDistanceX, pDistanceY);
		
	}

	@Override
	public void onScrollFinished(ScrollDetector pScollDetector, int pPointerID,
			float pDistanceX, float pDistanceY) 
	{
		this.scenePan(pScollDetector, pDistanceX, pDistanceY);
		isMapMovingByScrollManager = false;
		
	}

	public boolean isWaypointEntryNeeded(float x,float y)
	{
		return false;
	}


	


}
