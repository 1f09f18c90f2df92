// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.modifier;

import org.andengine.entity.IEntity;
import org.andengine.util.modifier.ease.IEaseFunction;

import java.util.ArrayList;

/** Moves the entity along the points of a path at an even speed. */
public class PathModifier extends EntityModifier {
	private final Path mPath;
	private final IEaseFunction mEase;

	public PathModifier(final float pDuration, final Path pPath, final IEntityModifierListener pListener, final IEaseFunction pEase) {
		super(pDuration, pListener);
		this.mPath = pPath;
		this.mEase = pEase;
	}

	@Override
	protected void onSetValue(final IEntity pItem, final float pPercentage) {
		final ArrayList<float[]> p = this.mPath.mPoints;
		if (p.isEmpty()) {
			return;
		}
		// Each segment between points gets an equal share of the time, whatever its length, unlike
		// AndEngine, which gives longer segments more time.
		final float t = this.mEase.getPercentage(pPercentage) * (p.size() - 1);
		final int i = Math.min((int) t, p.size() - 1);
		final int j = Math.min(i + 1, p.size() - 1);
		final float f = t - i;
		pItem.setPosition(lerp(p.get(i)[0], p.get(j)[0], f), lerp(p.get(i)[1], p.get(j)[1], f));
	}

	public static class Path {
		final ArrayList<float[]> mPoints;

		public Path(final int pCapacity) {
			this.mPoints = new ArrayList<>(pCapacity);
		}

		public Path to(final float pX, final float pY) {
			this.mPoints.add(new float[] {pX, pY});
			return this;
		}
	}
}
