// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.input.touch.detector;

import android.view.MotionEvent;

import org.andengine.input.touch.TouchEvent;

/**
 * Watches the first two pointers of the MotionEvent: when both are down it reports the start,
 * then the zoom factor (their distance now over their distance at the start), and the finish
 * when one goes up.
 */
public class PinchZoomDetector {
	private final IPinchZoomDetectorListener mListener;
	private boolean mEnabled = true;
	private boolean mZooming;
	private float mInitialDistance, mZoomFactor = 1;

	public PinchZoomDetector(final IPinchZoomDetectorListener pListener) {
		this.mListener = pListener;
	}

	public void setEnabled(final boolean pEnabled) {
		this.mEnabled = pEnabled;
	}

	private static float distance(final MotionEvent pEvent) {
		return (float) Math.hypot(pEvent.getX(0) - pEvent.getX(1), pEvent.getY(0) - pEvent.getY(1));
	}

	public boolean onTouchEvent(final TouchEvent pTouchEvent) {
		final MotionEvent e = pTouchEvent.getMotionEvent();
		if (!this.mEnabled || e == null) {
			return false;
		}
		final int action = e.getActionMasked();
		if (!this.mZooming) {
			// In this stub, a move with two pointers down also starts a pinch; AndEngine's
			// detector starts one only when the second pointer goes down.
			if (e.getPointerCount() >= 2 && (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_MOVE)) {
				this.mInitialDistance = Math.max(1, distance(e));
				this.mZoomFactor = 1;
				this.mZooming = true;
				this.mListener.onPinchZoomStarted(this, pTouchEvent);
			}
		} else if (action == MotionEvent.ACTION_POINTER_UP || action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL || e.getPointerCount() < 2) {
			this.mZooming = false;
			this.mListener.onPinchZoomFinished(this, pTouchEvent, this.mZoomFactor);
		} else if (action == MotionEvent.ACTION_MOVE) {
			this.mZoomFactor = distance(e) / this.mInitialDistance;
			this.mListener.onPinchZoom(this, pTouchEvent, this.mZoomFactor);
		}
		return this.mZooming;
	}

	public interface IPinchZoomDetectorListener {
		void onPinchZoomStarted(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent);

		void onPinchZoom(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, float pZoomFactor);

		void onPinchZoomFinished(PinchZoomDetector pPinchZoomDetector, TouchEvent pTouchEvent, float pZoomFactor);
	}
}
