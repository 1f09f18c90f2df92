// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;

/** Turns the entity by an angle (degrees) over its duration. */
public class RotationByModifier extends EntityModifier {
	private final float mAngle;
	private float mApplied;

	public RotationByModifier(final float pDuration, final float pAngle) {
		super(pDuration, null);
		this.mAngle = pAngle;
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentage) {
		final float target = this.mAngle * pPercentage;
		pItem.setRotation(pItem.getRotation() + target - this.mApplied);
		this.mApplied = target;
	}

	@Override
	public void reset() {
		super.reset();
		this.mApplied = 0;
	}
}
