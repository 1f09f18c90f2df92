// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.camera;

import org.andengine.engine.camera.hud.HUD;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.algorithm.collision.RectangularShapeCollisionChecker;

/**
 * The part of the scene that is shown: a centre, a size and a zoom factor (the shown part is the
 * size divided by the zoom). The surface is the view it is shown on.
 */
public class Camera {
	protected final float mWidth, mHeight;
	protected float mCenterX, mCenterY;
	protected float mZoomFactor = 1;
	protected HUD mHUD;
	protected int mSurfaceWidth, mSurfaceHeight;

	public Camera(final float pX, final float pY, final float pWidth, final float pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.mCenterX = pX + pWidth / 2;
		this.mCenterY = pY + pHeight / 2;
	}

	public float getWidth() {
		return this.mWidth / this.mZoomFactor;
	}

	public float getHeight() {
		return this.mHeight / this.mZoomFactor;
	}

	public float getXMin() {
		return this.mCenterX - this.getWidth() / 2;
	}

	public float getYMin() {
		return this.mCenterY - this.getHeight() / 2;
	}

	public float getCenterX() {
		return this.mCenterX;
	}

	public float getCenterY() {
		return this.mCenterY;
	}

	public void setCenter(final float pCenterX, final float pCenterY) {
		this.mCenterX = pCenterX;
		this.mCenterY = pCenterY;
	}

	/**
	 * AndEngine's base Camera has no zoom; zoom comes with ZoomCamera, which SmoothCamera extends
	 * there.
	 */
	public float getZoomFactor() {
		return this.mZoomFactor;
	}

	public void setZoomFactor(final float pZoomFactor) {
		this.mZoomFactor = pZoomFactor;
	}

	public HUD getHUD() {
		return this.mHUD;
	}

	public void setHUD(final HUD pHUD) {
		this.mHUD = pHUD;
		if (pHUD != null) {
			pHUD.setCamera(this);
		}
	}

	public float getSurfaceWidth() {
		return this.mSurfaceWidth;
	}

	public float getSurfaceHeight() {
		return this.mSurfaceHeight;
	}

	/**
	 * Only a size is set here; AndEngine's setSurfaceSize also takes the surface's x and y offset.
	 */
	public void setSurfaceSize(final int pSurfaceWidth, final int pSurfaceHeight) {
		this.mSurfaceWidth = pSurfaceWidth;
		this.mSurfaceHeight = pSurfaceHeight;
	}

	/** Scene coordinates of a point of the surface. */
	public float[] getSceneCoordinatesFromSurface(final float pSurfaceX, final float pSurfaceY) {
		return new float[] {this.getXMin() + pSurfaceX / Math.max(1, this.mSurfaceWidth) * this.getWidth(), this.getYMin() + pSurfaceY / Math.max(1, this.mSurfaceHeight) * this.getHeight()};
	}

	/** HUD (unzoomed camera) coordinates of a point of the surface. */
	public float[] getCameraSceneCoordinatesFromSurface(final float pSurfaceX, final float pSurfaceY) {
		return new float[] {pSurfaceX / Math.max(1, this.mSurfaceWidth) * this.mWidth, pSurfaceY / Math.max(1, this.mSurfaceHeight) * this.mHeight};
	}

	/** Where a scene point shows, in HUD (unzoomed camera) coordinates. */
	public float[] getCameraSceneCoordinatesFromSceneCoordinates(final float pSceneX, final float pSceneY) {
		return new float[] {(pSceneX - this.getXMin()) * this.mZoomFactor, (pSceneY - this.getYMin()) * this.mZoomFactor};
	}

	public boolean isRectangularShapeVisible(final float pX, final float pY, final float pWidth, final float pHeight, final Transformation pTransformation) {
		final float[] v = new float[8];
		RectangularShapeCollisionChecker.fillVertices(pX, pY, pWidth, pHeight, pTransformation, v);
		final float minX = this.getXMin(), minY = this.getYMin();
		return v[2] >= minX && v[0] <= minX + this.getWidth() && v[5] >= minY && v[1] <= minY + this.getHeight();
	}

	/** Called on each update step. */
	public void onUpdate(final float pSecondsElapsed) {
	}
}
