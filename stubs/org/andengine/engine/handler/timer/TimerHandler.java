// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.handler.timer;

import org.andengine.engine.handler.IUpdateHandler;

/** Calls its callback once the seconds have passed on the update steps; again each period if auto-reset. */
public class TimerHandler implements IUpdateHandler {
	private final float mTimerSeconds;
	private final boolean mAutoReset;
	private final ITimerCallback mCallback;
	private float mElapsed;
	private boolean mTriggered;

	public TimerHandler(final float pTimerSeconds, final ITimerCallback pCallback) {
		this(pTimerSeconds, false, pCallback);
	}

	public TimerHandler(final float pTimerSeconds, final boolean pAutoReset, final ITimerCallback pCallback) {
		this.mTimerSeconds = pTimerSeconds;
		this.mAutoReset = pAutoReset;
		this.mCallback = pCallback;
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		if (this.mTriggered) {
			return;
		}
		this.mElapsed += pSecondsElapsed;
		while (!this.mTriggered && this.mElapsed >= this.mTimerSeconds) {
			if (this.mAutoReset && this.mTimerSeconds > 0) {
				this.mElapsed -= this.mTimerSeconds;
			} else {
				this.mTriggered = true;
			}
			this.mCallback.onTimePassed(this);
		}
	}

	@Override
	public void reset() {
		this.mTriggered = false;
		this.mElapsed = 0;
	}
}
