// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.input.touch.detector;

import org.andengine.input.touch.TouchEvent;

/**
 * Follows one pointer: once it has moved past the trigger distance it reports scroll start, each
 * further move, and the finish on up or cancel, with the distance since the last report.
 */
public class ScrollDetector {
	private final IScrollDetectorListener mListener;
	private float mTriggerScrollMinimumDistance = 10;
	private boolean mEnabled = true;
	private int mPointerID = TouchEvent.INVALID_POINTER_ID;
	private float mLastX, mLastY, mDownX, mDownY;
	private boolean mTriggered;

	public ScrollDetector(final IScrollDetectorListener pListener) {
		this.mListener = pListener;
	}

	public void setEnabled(final boolean pEnabled) {
		this.mEnabled = pEnabled;
	}

	public void setTriggerScrollMinimumDistance(final float pDistance) {
		this.mTriggerScrollMinimumDistance = pDistance;
	}

	protected float getX(final TouchEvent pTouchEvent) {
		return pTouchEvent.getX();
	}

	protected float getY(final TouchEvent pTouchEvent) {
		return pTouchEvent.getY();
	}

	public boolean onTouchEvent(final TouchEvent pTouchEvent) {
		if (!this.mEnabled) {
			return false;
		}
		final float x = this.getX(pTouchEvent), y = this.getY(pTouchEvent);
		switch (pTouchEvent.getAction()) {
			case TouchEvent.ACTION_DOWN:
				if (this.mPointerID == TouchEvent.INVALID_POINTER_ID) {
					this.mPointerID = pTouchEvent.getPointerID();
					this.mDownX = this.mLastX = x;
					this.mDownY = this.mLastY = y;
					this.mTriggered = false;
				}
				return true;
			case TouchEvent.ACTION_MOVE:
				if (pTouchEvent.getPointerID() != this.mPointerID) {
					return false;
				}
				final float dx = x - this.mLastX, dy = y - this.mLastY;
				if (!this.mTriggered) {
					// This stub triggers on the straight-line distance from the down point, so a
					// move of 8 by 8 (about 11.3) starts a scroll at the default 10; AndEngine
					// compares each axis on its own and would not start one.
					if (Math.hypot(x - this.mDownX, y - this.mDownY) < this.mTriggerScrollMinimumDistance) {
						return true;
					}
					this.mTriggered = true;
					this.mListener.onScrollStarted(this, this.mPointerID, dx, dy);
				} else {
					this.mListener.onScroll(this, this.mPointerID, dx, dy);
				}
				this.mLastX = x;
				this.mLastY = y;
				return true;
			case TouchEvent.ACTION_UP:
			case TouchEvent.ACTION_CANCEL:
				if (pTouchEvent.getPointerID() != this.mPointerID) {
					return false;
				}
				if (this.mTriggered) {
					this.mListener.onScrollFinished(this, this.mPointerID, x - this.mLastX, y - this.mLastY);
				}
				this.mPointerID = TouchEvent.INVALID_POINTER_ID;
				this.mTriggered = false;
				return true;
			default:
				return false;
		}
	}

	public interface IScrollDetectorListener {
		void onScrollStarted(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY);

		void onScroll(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY);

		void onScrollFinished(ScrollDetector pScollDetector, int pPointerID, float pDistanceX, float pDistanceY);
	}
}
