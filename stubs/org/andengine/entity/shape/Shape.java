// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.shape;

import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.scene.ITouchArea;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/** An entity with a size that can be a touch area. */
public class Shape extends Entity implements ITouchArea {
	protected float mWidth, mHeight;
	protected final VertexBufferObjectManager mVertexBufferObjectManager;

	public Shape(final float pX, final float pY, final float pWidth, final float pHeight, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY);
		this.mWidth = pWidth;
		this.mHeight = pHeight;
		this.mVertexBufferObjectManager = pVertexBufferObjectManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	@Override
	public float getWidth() {
		return this.mWidth;
	}

	@Override
	public float getHeight() {
		return this.mHeight;
	}

	public void setWidth(final float pWidth) {
		this.mWidth = pWidth;
	}

	public void setHeight(final float pHeight) {
		this.mHeight = pHeight;
	}

	public void setSize(final float pWidth, final float pHeight) {
		this.mWidth = pWidth;
		this.mHeight = pHeight;
	}

	public float getWidthScaled() {
		return this.mWidth * this.mScaleX;
	}

	public float getHeightScaled() {
		return this.mHeight * this.mScaleY;
	}

	/** Scene position of the local 0,0 (parents' positions added; scale is about the scale centre). */
	private float[] sceneOrigin() {
		// Only the parents' positions are added here, so their scale and any rotation are ignored;
		// AndEngine turns scene into local coordinates through the full transformation of the
		// entity and its parents.
		float x = this.mX + this.mScaleCenterX * (1 - this.mScaleX), y = this.mY + this.mScaleCenterY * (1 - this.mScaleY);
		for (IEntity p = this.mParent; p != null; p = p.getParent()) {
			x += p.getX();
			y += p.getY();
		}
		return new float[] {x, y};
	}

	@Override
	public float[] convertSceneToLocalCoordinates(final float pX, final float pY) {
		final float[] o = this.sceneOrigin();
		return new float[] {(pX - o[0]) / this.mScaleX, (pY - o[1]) / this.mScaleY};
	}

	@Override
	public boolean contains(final float pX, final float pY) {
		final float[] l = this.convertSceneToLocalCoordinates(pX, pY);
		return l[0] >= 0 && l[1] >= 0 && l[0] <= this.mWidth && l[1] <= this.mHeight;
	}

	@Override
	public boolean onAreaTouched(final TouchEvent pSceneTouchEvent, final float pTouchAreaLocalX, final float pTouchAreaLocalY) {
		return false;
	}
}
