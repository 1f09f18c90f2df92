// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.handler.timer;

public interface ITimerCallback {
	void onTimePassed(TimerHandler pTimerHandler);
}
