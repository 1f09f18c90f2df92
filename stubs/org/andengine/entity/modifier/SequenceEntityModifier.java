// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/** Runs its modifiers one after the other. */
public class SequenceEntityModifier extends EntityModifier {
	private final IEntityModifier[] mModifiers;
	private int mIndex;

	public SequenceEntityModifier(final IEntityModifier... pModifiers) {
		this(null, pModifiers);
	}

	/**
	 * An empty list is accepted here and finishes on the first step, whereas AndEngine's sequence
	 * modifier throws IllegalArgumentException for it.
	 */
	public SequenceEntityModifier(final IEntityModifierListener pListener, final IEntityModifier... pModifiers) {
		super(sum(pModifiers), pListener);
		this.mModifiers = pModifiers;
	}

	private static float sum(final IEntityModifier[] pModifiers) {
		float d = 0;
		for (final IEntityModifier m : pModifiers) {
			d += m.getDuration();
		}
		return d;
	}

	@Override
	protected float onStep(final float pSecondsElapsed, final IEntity pItem) {
		float left = pSecondsElapsed;
		while (this.mIndex < this.mModifiers.length) {
			final IEntityModifier m = this.mModifiers[this.mIndex];
			left -= m.onUpdate(left, pItem);
			if (!m.isFinished()) {
				break;
			}
			this.mIndex++;
		}
		if (this.mIndex >= this.mModifiers.length) {
			this.mFinished = true;
		}
		return pSecondsElapsed - left;
	}

	@Override
	public void reset() {
		super.reset();
		this.mIndex = 0;
		for (final IEntityModifier m : this.mModifiers) {
			m.reset();
		}
	}
}
