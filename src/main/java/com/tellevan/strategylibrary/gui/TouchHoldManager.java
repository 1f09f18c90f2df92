/*
 * Detects a long press on a single pointer and drives the waypoint UI from it. Touch events update
 * the tracked pointer, its start position and time, and whether it moved beyond half a tile. A 0.1
 * s timer, fed by the scene's update loop, checks the elapsed time. After 2000 ms without too much
 * movement the hold starts, and each later tick shows the waypoint entry with a progress value.
 * Releasing a started hold that lasted at least 800 ms shows the waypoint to confirm and reports
 * true. A second pointer, pinch zooming or excess movement cancels the hold.
 */
package com.tellevan.strategylibrary.gui;

import android.view.MotionEvent;

import com.tellevan.strategylibrary.Defines;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.input.touch.TouchEvent;

public class TouchHoldManager  implements IUpdateHandler {
         protected static final long TRIGGER_HOLD_MINIMUM_MILLISECONDS_DEFAULT = 2000L;

         /**
          * A hold is only started if the finger stays within half a map tile of the down point on
          * each axis.
          */
         protected static final float TRIGGER_HOLD_MAXIMUM_DISTANCE_DEFAULT = Defines.MAP_TILE_PIXELS/2;
         /**
          * Interval in seconds between hold checks.
          */
         private static final float TIME_BETWEEN_UPDATES_DEFAULT = 0.1f;
         

         /**
          * Milliseconds against which hold time is turned into entry progress and a waypoint is
          * accepted.
          */
         public static final float THRESOLD_MS_LONGTAPPED_TO_WAYPOINT = 800;

 		protected float mDownX;
        protected float mDownY;

        protected float mHoldX;
        protected float mHoldY;

        /**
         * Long.MIN_VALUE marks that no touch-down has been recorded.
         */
        protected long mDownTimeMilliseconds = Long.MIN_VALUE;

        /**
         * -1 means no pointer is tracked; ACTION_DOWN only starts a hold in that state.
         */
        protected int mPointerID = -1;

        /**
         * Sticky once set; it is cleared only by prepareHold and reset.
         */
        protected boolean mMaximumDistanceExceeded;

        protected boolean mTriggering;

         private TimerHandler mTimerHandler;

         final long mTriggerHoldMinimumMilliseconds = TRIGGER_HOLD_MINIMUM_MILLISECONDS_DEFAULT;
         final float mTriggerHoldMaximumDistance = TRIGGER_HOLD_MAXIMUM_DISTANCE_DEFAULT;
         final float mTimeBetweenUpdates = TIME_BETWEEN_UPDATES_DEFAULT;

         TouchManager touchManager;

         private static final boolean IS_TOUCH_HOLD_WORKING = true;
         
         public TouchHoldManager (TouchManager touchManager) {
        	 this.touchManager = touchManager;
         	// Registering with the scene makes onUpdate, and so the timer, run every frame.
         	touchManager.gameForm.scene.registerUpdateHandler(this);
        	 // The repeating timer calls fireListener every 0.1 s; it has no other trigger.
        	 mTimerHandler = new TimerHandler(this.mTimeBetweenUpdates, true, new ITimerCallback() {
        	     @Override
        	     public void onTimePassed(final TimerHandler pTimerHandler) {
        	         TouchHoldManager.this.fireListener();
        	     }
        	 });

         }
         
         /**
          * @return
          *      true if this code should be terminated.
          */
     	public boolean onManagedTouchEvent(final TouchEvent e) {
     		if (!IS_TOUCH_HOLD_WORKING)
     			return false;
     		
     		MotionEvent motionEvent = e.getMotionEvent();
     		final int action = e.getAction();
     		switch (action) {
     		case TouchEvent.ACTION_DOWN:
     			// A down while another pointer is tracked cancels the current hold, so multi-touch
     			// never starts a waypoint.
     			if ( this.mPointerID == -1) {
     				if (this.isHoldManagingNeeded(e.getX(), e.getY())) {
     					this.prepareHold(e);
     					// Returning true tells the caller that this touch was taken for hold
     					// tracking.
     					return true;
     				} else {
     					this.cancelHold();
     				}
     			} else {
     				this.cancelHold();
     			}
     			break;
     		case TouchEvent.ACTION_MOVE:
     			if ( this.mPointerID == e.getPointerID()) {
     				this.mHoldX = e.getX();
     				this.mHoldY = e.getY();
     				// Distance is measured on MotionEvent coordinates, the same source as mDownX
     				// and mDownY. Each axis is checked on its own against the half-tile limit.
     				this.mMaximumDistanceExceeded |= (Math.abs(this.mDownX - motionEvent.getX()) > this.mTriggerHoldMaximumDistance);
     				this.mMaximumDistanceExceeded |= (Math.abs(this.mDownY - motionEvent.getY()) > this.mTriggerHoldMaximumDistance);
     			}
     			break;
     		case TouchEvent.ACTION_CANCEL:
     		case TouchEvent.ACTION_UP:
     			if(this.mPointerID == e.getPointerID()){
     				this.mHoldX = e.getX();
     				this.mHoldY = e.getY();
     				final long now = System.currentTimeMillis();
     				final long durationMilliseconds = now - this.mDownTimeMilliseconds;
     				// Up and cancel report true only when a started hold ended long enough to
     				// place a waypoint.
     				return this.finishHold(durationMilliseconds);
     			}
     			break;
     		}


     		return false;
     	}


         public void cancelHold() {
             this.mTriggering = false;
             this.mPointerID = TouchEvent.INVALID_POINTER_ID;
             
             // Cancelling always hides the waypoint entry, even if no hold had started.
             touchManager.gameForm.waypointEntry.hideWaypointEntry();
         }

         public boolean finishHold(final long pDurationMilliseconds) {
             boolean finished = false;
             
             if(this.mTriggering) {
                 // A release before the hold has started (under 2000 ms) finishes nothing and
                 // returns false.
                 finished = this.triggerOnHoldFinished(pDurationMilliseconds);
             }

             this.mPointerID = TouchEvent.INVALID_POINTER_ID;

             return finished;
         }

         protected void triggerOnHoldStarted() {
         	this.mTriggering = true;
         	if(this.mPointerID != TouchEvent.INVALID_POINTER_ID){
         		this.onHoldStarted(this.mPointerID, this.mHoldX, this.mHoldY);
         	}
         }

         protected void triggerOnHold(final long pDurationMilliseconds) {
         	if(this.mPointerID != TouchEvent.INVALID_POINTER_ID){
         		this.onHold(pDurationMilliseconds, this.mPointerID, this.mHoldX, this.mHoldY);
         	}
         }


         protected boolean triggerOnHoldFinished(final long pDurationMilliseconds) {
         	this.mTriggering = false;
         	
         	if(this.mPointerID != TouchEvent.INVALID_POINTER_ID){
         		return this.onHoldFinished(pDurationMilliseconds, this.mPointerID, this.mHoldX, this.mHoldY);
         	}else{
         		return false;
         	}
         }

         protected void prepareHold(TouchEvent e) {
         	MotionEvent motionEvent = e.getMotionEvent();
             this.mDownTimeMilliseconds = System.currentTimeMillis();
             this.mDownX = motionEvent.getX();
             this.mDownY = motionEvent.getY();

             this.mMaximumDistanceExceeded = false;

             this.mPointerID = e.getPointerID();

         	this.mHoldX = e.getX();
         	this.mHoldY = e.getY();

             // Restarts the timer interval from the touch-down.
             this.mTimerHandler.reset();
         }

         // ===========================================================
         // Methods for/from SuperClass/Interfaces
         // ===========================================================

         @Override
         public void reset() {
             // If a hold is running when the handler is reset, it is finished with the elapsed
             // time, which can still show a waypoint to confirm.
             if (this.mTriggering) {
                 final long durationMilliseconds = System.currentTimeMillis() - this.mDownTimeMilliseconds;
                 this.triggerOnHoldFinished(durationMilliseconds);
             }

             this.mTriggering = false;

             this.mMaximumDistanceExceeded = false;

             this.mDownTimeMilliseconds = Long.MIN_VALUE;
             this.mPointerID = TouchEvent.INVALID_POINTER_ID;

             this.mTimerHandler.reset();
         }

         @Override
         public void onUpdate(final float pSecondsElapsed) {
             this.mTimerHandler.onUpdate(pSecondsElapsed);
         }

         // ===========================================================
         // Methods
         // ===========================================================

         void fireListener() {
         	if(this.mPointerID != TouchEvent.INVALID_POINTER_ID){
         		// Time comes from the wall clock since the down, not from the frame time passed to
         		// onUpdate.
         		final long durationMilliseconds = System.currentTimeMillis() - this.mDownTimeMilliseconds;
         		if (durationMilliseconds >= this.mTriggerHoldMinimumMilliseconds) {
         			// Once started, later ticks report progress. If the pointer moved too far
         			// before 2000 ms, the hold never starts and ticks do nothing until release.
         			if (this.mTriggering) {
         				this.triggerOnHold(durationMilliseconds);
         			} else if (!this.mMaximumDistanceExceeded) {
         				this.triggerOnHoldStarted();
         			}
         		}
         	}
         }
         
         public boolean isHoldManagingNeeded(float x, float y) {
         	return touchManager.isWaypointEntryNeeded(x, y);
         }
         
         /**
          * A hold that starts while pinch zooming is cancelled at once.
          */
         public void onHoldStarted(final int pPointerID, final float pX, final float pY) {
         	if ( touchManager.isPinchZooming ) 
         		cancelHold();
         }
         
         public void onHold(final long pDurationMilliseconds, final int pPointerID, final float pX, final float pY) {
         	if (mMaximumDistanceExceeded || touchManager.isPinchZooming) {
         		cancelHold();
         	} else {
     			// Both axes go through the same screenToTile conversion, and the results are
     			// passed row first, column second.
     			int destinationYTile = touchManager.gameForm.ui.screenToTile(pY);
     			int destinationXTile = touchManager.gameForm.ui.screenToTile(pX);
     			// Progress is duration divided by 800. Since ticks only come after 2000 ms, the
     			// first value is at least 2000 / 800 = 2.5.
     			touchManager.gameForm.waypointEntry.showWaypointEntryPercent( destinationYTile, destinationXTile, ((float)pDurationMilliseconds) / THRESOLD_MS_LONGTAPPED_TO_WAYPOINT);
         	}
         }

         public boolean onHoldFinished(final long pDurationMilliseconds, final int pPointerID, final float pX, final float pY) {
         	boolean needToCheckOnWaypoint = false;
         	if (touchManager.isPinchZooming)
         		cancelHold();
         	else {
         		touchManager.gameForm.waypointEntry.hideWaypointEntry();
         		
         		// A started hold is always at least 2000 ms, so this check passes on every release
         		// that reaches here.
         		if (pDurationMilliseconds >= THRESOLD_MS_LONGTAPPED_TO_WAYPOINT) {
         			int destinationYTile = touchManager.gameForm.ui.screenToTile(pY);
         			int destinationXTile = touchManager.gameForm.ui.screenToTile(pX);

         			touchManager.gameForm.waypointToConfirm.showWayPointToConfirm(destinationYTile, destinationXTile);
     				needToCheckOnWaypoint = true;
         		}
         	}
         	
         	return needToCheckOnWaypoint;
         }

     }
