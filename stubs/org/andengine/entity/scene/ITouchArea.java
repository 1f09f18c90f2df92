// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.scene;

import org.andengine.input.touch.TouchEvent;

/** Something that can be touched: a scene hands it the touches that fall inside it. */
public interface ITouchArea {
	boolean contains(float pX, float pY);

	float[] convertSceneToLocalCoordinates(float pX, float pY);

	boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY);
}
