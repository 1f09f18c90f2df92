// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/** Runs its modifiers side by side; finishes with the longest. */
public class ParallelEntityModifier extends EntityModifier {
	private final IEntityModifier[] mModifiers;

	public ParallelEntityModifier(final IEntityModifier... pModifiers) {
		this(null, pModifiers);
	}

	/**
	 * An empty list is accepted here: its duration is 0 and the modifier finishes on its first
	 * step. AndEngine's parallel modifier throws IllegalArgumentException for an empty list
	 * instead.
	 */
	public ParallelEntityModifier(final IEntityModifierListener pListener, final IEntityModifier... pModifiers) {
		super(longest(pModifiers), pListener);
		this.mModifiers = pModifiers;
	}

	private static float longest(final IEntityModifier[] pModifiers) {
		float d = 0;
		for (final IEntityModifier m : pModifiers) {
			d = Math.max(d, m.getDuration());
		}
		return d;
	}

	@Override
	protected float onStep(final float pSecondsElapsed, final IEntity pItem) {
		float used = 0;
		boolean all = true;
		for (final IEntityModifier m : this.mModifiers) {
			if (!m.isFinished()) {
				used = Math.max(used, m.onUpdate(pSecondsElapsed, pItem));
			}
			all &= m.isFinished();
		}
		this.mFinished = all;
		return used;
	}

	@Override
	public ParallelEntityModifier deepCopy() {
		final IEntityModifier[] copies = new IEntityModifier[this.mModifiers.length];
		for (int i = 0; i < copies.length; i++) {
			copies[i] = this.mModifiers[i].deepCopy();
		}
		return new ParallelEntityModifier(this.mListener, copies);
	}

	@Override
	public void reset() {
		super.reset();
		for (final IEntityModifier m : this.mModifiers) {
			m.reset();
		}
	}
}
