// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.camera.hud;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.scene.Scene;

/** A scene fixed to the camera: its coordinates are the unzoomed camera's. */
public class HUD extends Scene {
	private Camera mCamera;

	public Camera getCamera() {
		return this.mCamera;
	}

	public void setCamera(final Camera pCamera) {
		this.mCamera = pCamera;
	}
}
