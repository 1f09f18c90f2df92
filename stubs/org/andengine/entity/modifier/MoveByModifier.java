// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/** Moves the entity by a distance over its duration. */
public class MoveByModifier extends EntityModifier {
	private final float mDX, mDY;
	private float mAppliedX, mAppliedY;

	public MoveByModifier(final float pDuration, final float pX, final float pY) {
		super(pDuration, null);
		this.mDX = pX;
		this.mDY = pY;
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentage) {
		final float x = this.mDX * pPercentage, y = this.mDY * pPercentage;
		pItem.setPosition(pItem.getX() + x - this.mAppliedX, pItem.getY() + y - this.mAppliedY);
		this.mAppliedX = x;
		this.mAppliedY = y;
	}

	@Override
	public void reset() {
		super.reset();
		this.mAppliedX = 0;
		this.mAppliedY = 0;
	}
}
