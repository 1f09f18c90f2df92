// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.IModifier;

/**
 * A modifier that runs for a fixed duration: it tells its listener when it starts, calls
 * onSetValue with the progress (0..1) each step and tells the listener when it finishes.
 */
public abstract class EntityModifier implements IEntityModifier, Cloneable {
	protected final float mDuration;
	protected float mElapsed;
	protected boolean mStarted;
	protected boolean mFinished;
	protected IEntityModifierListener mListener;

	protected EntityModifier(final float pDuration, final IEntityModifierListener pListener) {
		this.mDuration = pDuration;
		this.mListener = pListener;
	}

	@Override
	public float onUpdate(final float pSecondsElapsed, final IEntity pItem) {
		if (this.mFinished) {
			return 0;
		}
		if (!this.mStarted) {
			this.mStarted = true;
			this.onStarted(pItem);
			if (this.mListener != null) {
				this.mListener.onModifierStarted(this, pItem);
			}
		}
		final float used = this.onStep(pSecondsElapsed, pItem);
		if (this.mFinished && this.mListener != null) {
			this.mListener.onModifierFinished(this, pItem);
		}
		return used;
	}

	/** Called once before the first step; the default does nothing. */
	protected void onStarted(final IEntity pItem) {
	}

	/** Advances the time; sets mFinished once the duration is used up. */
	protected float onStep(final float pSecondsElapsed, final IEntity pItem) {
		final float used = Math.min(pSecondsElapsed, this.mDuration - this.mElapsed);
		this.mElapsed += used;
		if (this.mElapsed >= this.mDuration) {
			this.mFinished = true;
		}
		this.onSetValue(pItem, this.mDuration <= 0 ? 1 : this.mElapsed / this.mDuration);
		return used;
	}

	protected void onSetValue(final IEntity pItem, final float pPercentage) {
	}

	protected static float lerp(final float pFrom, final float pTo, final float pPercentage) {
		return pFrom + (pTo - pFrom) * pPercentage;
	}

	@Override
	public boolean isFinished() {
		return this.mFinished;
	}

	@Override
	public void reset() {
		this.mElapsed = 0;
		this.mStarted = false;
		this.mFinished = false;
	}

	/** Copies a modifier that holds no other modifiers; ParallelEntityModifier copies its own. */
	@Override
	public IEntityModifier deepCopy() {
		try {
			final EntityModifier copy = (EntityModifier) super.clone();
			copy.reset();
			return copy;
		} catch (final CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public float getDuration() {
		return this.mDuration;
	}
}
