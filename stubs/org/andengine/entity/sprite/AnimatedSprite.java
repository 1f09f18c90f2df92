// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.sprite;

import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import java.util.Arrays;

/**
 * A sprite over a tiled region. animate steps through the tiles on the update step, each for its
 * duration (ms); a loop count of -1 repeats forever, n plays n + 1 times.
 */
public class AnimatedSprite extends Sprite {
	public static final int LOOP_CONTINUOUS = -1;

	private long[] mFrameDurations;
	private boolean mRunning;
	private int mFrame;
	private long mFrameElapsedMs;
	private float mCarrySeconds;
	private int mInitialLoopCount, mRemainingLoopCount;
	private IAnimationListener mListener;
	private boolean mStartedCalled;

	public AnimatedSprite(final float pX, final float pY, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	public AnimatedSprite(final float pX, final float pY, final float pWidth, final float pHeight, final ITiledTextureRegion pTiledTextureRegion, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, pWidth, pHeight, pTiledTextureRegion, pVertexBufferObjectManager);
	}

	@Override
	public ITiledTextureRegion getTextureRegion() {
		return (ITiledTextureRegion) this.mTextureRegion;
	}

	public ITiledTextureRegion getTiledTextureRegion() {
		return this.getTextureRegion();
	}

	public void setTextureRegion(final ITiledTextureRegion pTiledTextureRegion) {
		this.mTextureRegion = pTiledTextureRegion;
	}

	public int getTileCount() {
		return this.getTextureRegion().getTileCount();
	}

	/**
	 * This stub keeps the current tile on the shared texture region, so all sprites over one
	 * region change tiles together; AndEngine's tiled sprite keeps its own current tile index.
	 */
	public int getCurrentTileIndex() {
		return this.getTextureRegion().getCurrentTileIndex();
	}

	public void setCurrentTileIndex(final int pTileIndex) {
		this.getTextureRegion().setCurrentTileIndex(pTileIndex);
	}

	public boolean isAnimationRunning() {
		return this.mRunning;
	}

	public void stopAnimation() {
		this.mRunning = false;
	}

	public void stopAnimation(final int pTileIndex) {
		this.mRunning = false;
		this.setCurrentTileIndex(pTileIndex);
	}

	public void animate(final long pFrameDurationEach) {
		this.animate(pFrameDurationEach, true);
	}

	public void animate(final long pFrameDurationEach, final boolean pLoop) {
		this.animate(pFrameDurationEach, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	public void animate(final long pFrameDurationEach, final int pLoopCount, final IAnimationListener pListener) {
		final long[] durations = new long[this.getTileCount()];
		Arrays.fill(durations, pFrameDurationEach);
		this.animate(durations, pLoopCount, pListener);
	}

	public void animate(final long[] pFrameDurations) {
		this.animate(pFrameDurations, true);
	}

	public void animate(final long[] pFrameDurations, final boolean pLoop) {
		this.animate(pFrameDurations, pLoop ? LOOP_CONTINUOUS : 0, null);
	}

	public void animate(final long[] pFrameDurations, final int pLoopCount, final IAnimationListener pListener) {
		this.mFrameDurations = pFrameDurations;
		this.mInitialLoopCount = pLoopCount;
		this.mRemainingLoopCount = pLoopCount;
		this.mListener = pListener;
		this.mFrame = 0;
		this.mFrameElapsedMs = 0;
		this.mCarrySeconds = 0;
		this.mStartedCalled = false;
		this.mRunning = pFrameDurations.length > 0;
		if (this.mRunning) {
			this.setCurrentTileIndex(0);
		}
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		if (!this.mRunning) {
			return;
		}
		if (!this.mStartedCalled) {
			this.mStartedCalled = true;
			if (this.mListener != null) {
				this.mListener.onAnimationStarted(this, this.mInitialLoopCount);
			}
		}
		this.mCarrySeconds += pSecondsElapsed;
		final long ms = (long) (this.mCarrySeconds * 1000);
		this.mCarrySeconds -= ms / 1000f;
		this.mFrameElapsedMs += ms;
		while (this.mRunning && this.mFrameElapsedMs >= Math.max(1, this.mFrameDurations[this.mFrame])) {
			this.mFrameElapsedMs -= Math.max(1, this.mFrameDurations[this.mFrame]);
			final int old = this.mFrame;
			if (this.mFrame + 1 < this.mFrameDurations.length) {
				this.mFrame++;
			} else if (this.mRemainingLoopCount == LOOP_CONTINUOUS) {
				this.mFrame = 0;
			} else {
				this.mRemainingLoopCount--;
				if (this.mListener != null) {
					this.mListener.onAnimationLoopFinished(this, this.mRemainingLoopCount, this.mInitialLoopCount);
				}
				if (this.mRemainingLoopCount < 0) {
					this.mRunning = false;
					if (this.mListener != null) {
						this.mListener.onAnimationFinished(this);
					}
					return;
				}
				this.mFrame = 0;
			}
			this.setCurrentTileIndex(this.mFrame);
			if (this.mListener != null) {
				this.mListener.onAnimationFrameChanged(this, old, this.mFrame);
			}
		}
	}

	public interface IAnimationListener {
		void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount);

		void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex);

		void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount);

		void onAnimationFinished(AnimatedSprite pAnimatedSprite);
	}
}
