// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.color.Color;

public class ColorModifier extends EntityModifier {
	private final float mFromR, mToR, mFromG, mToG, mFromB, mToB;

	public ColorModifier(final float pDuration, final Color pFrom, final Color pTo) {
		this(pDuration, pFrom.getRed(), pTo.getRed(), pFrom.getGreen(), pTo.getGreen(), pFrom.getBlue(), pTo.getBlue());
	}

	public ColorModifier(final float pDuration, final float pFromRed, final float pToRed, final float pFromGreen, final float pToGreen, final float pFromBlue, final float pToBlue) {
		super(pDuration, null);
		this.mFromR = pFromRed;
		this.mToR = pToRed;
		this.mFromG = pFromGreen;
		this.mToG = pToGreen;
		this.mFromB = pFromBlue;
		this.mToB = pToBlue;
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentage) {
		pItem.setColor(lerp(this.mFromR, this.mToR, pPercentage), lerp(this.mFromG, this.mToG, pPercentage), lerp(this.mFromB, this.mToB, pPercentage));
	}
}
