// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.camera;

/**
 * A camera that moves to its target centre and zoom on the update steps, at most at its maximum
 * velocities (pixels and zoom factor per second); the Direct setters jump at once. Bounds, when
 * enabled, keep the shown part inside them where it fits.
 */
public class SmoothCamera extends Camera {
	private float mMaxVelocityX, mMaxVelocityY, mMaxZoomFactorChange;
	private float mTargetCenterX, mTargetCenterY, mTargetZoomFactor = 1;
	private float mBoundsXMin, mBoundsYMin, mBoundsXMax, mBoundsYMax;
	private boolean mBoundsEnabled;

	public SmoothCamera(final float pX, final float pY, final float pWidth, final float pHeight, final float pMaxVelocityX, final float pMaxVelocityY, final float pMaxZoomFactorChange) {
		super(pX, pY, pWidth, pHeight);
		this.mMaxVelocityX = pMaxVelocityX;
		this.mMaxVelocityY = pMaxVelocityY;
		this.mMaxZoomFactorChange = pMaxZoomFactorChange;
		this.mTargetCenterX = this.mCenterX;
		this.mTargetCenterY = this.mCenterY;
	}

	public void setMaxVelocity(final float pMaxVelocityX, final float pMaxVelocityY) {
		this.mMaxVelocityX = pMaxVelocityX;
		this.mMaxVelocityY = pMaxVelocityY;
	}

	public void setBounds(final float pXMin, final float pYMin, final float pXMax, final float pYMax) {
		this.mBoundsXMin = pXMin;
		this.mBoundsYMin = pYMin;
		this.mBoundsXMax = pXMax;
		this.mBoundsYMax = pYMax;
	}

	public void setBoundsEnabled(final boolean pBoundsEnabled) {
		this.mBoundsEnabled = pBoundsEnabled;
	}

	public float getBoundsWidth() {
		return this.mBoundsXMax - this.mBoundsXMin;
	}

	@Override
	public void setCenter(final float pCenterX, final float pCenterY) {
		this.mTargetCenterX = pCenterX;
		this.mTargetCenterY = pCenterY;
	}

	public void setCenterDirect(final float pCenterX, final float pCenterY) {
		this.mTargetCenterX = pCenterX;
		this.mTargetCenterY = pCenterY;
		super.setCenter(pCenterX, pCenterY);
		this.ensureInBounds();
	}

	@Override
	public void setZoomFactor(final float pZoomFactor) {
		this.mTargetZoomFactor = pZoomFactor;
	}

	public void setZoomFactorDirect(final float pZoomFactor) {
		this.mTargetZoomFactor = pZoomFactor;
		super.setZoomFactor(pZoomFactor);
		this.ensureInBounds();
	}

	private static float approach(final float pValue, final float pTarget, final float pMaxStep) {
		final float d = pTarget - pValue;
		return Math.abs(d) <= pMaxStep ? pTarget : pValue + Math.signum(d) * pMaxStep;
	}

	private static float clamp(final float pCenter, final float pHalf, final float pMin, final float pMax) {
		if (pMax - pMin <= 2 * pHalf) {
			return (pMin + pMax) / 2;
		}
		return Math.max(pMin + pHalf, Math.min(pMax - pHalf, pCenter));
	}

	private void ensureInBounds() {
		if (this.mBoundsEnabled) {
			this.mCenterX = clamp(this.mCenterX, this.getWidth() / 2, this.mBoundsXMin, this.mBoundsXMax);
			this.mCenterY = clamp(this.mCenterY, this.getHeight() / 2, this.mBoundsYMin, this.mBoundsYMax);
		}
	}

	@Override
	public void onUpdate(final float pSecondsElapsed) {
		this.mZoomFactor = approach(this.mZoomFactor, this.mTargetZoomFactor, this.mMaxZoomFactorChange * pSecondsElapsed);
		this.mCenterX = approach(this.mCenterX, this.mTargetCenterX, this.mMaxVelocityX * pSecondsElapsed);
		this.mCenterY = approach(this.mCenterY, this.mTargetCenterY, this.mMaxVelocityY * pSecondsElapsed);
		this.ensureInBounds();
	}
}
