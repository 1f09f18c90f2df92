// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.primitive;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/** A line from x,y to x2,y2; its width and height are the spans. */
public class Line extends Shape {
	protected float mX2, mY2;
	protected float mLineWidth;

	public Line(final float pX1, final float pY1, final float pX2, final float pY2, final float pLineWidth, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX1, pY1, 0, 0, pVertexBufferObjectManager);
		this.mLineWidth = pLineWidth;
		this.setPosition(pX1, pY1, pX2, pY2);
	}

	public void setPosition(final float pX1, final float pY1, final float pX2, final float pY2) {
		this.mX = pX1;
		this.mY = pY1;
		this.mX2 = pX2;
		this.mY2 = pY2;
		this.mWidth = pX2 - pX1;
		this.mHeight = pY2 - pY1;
	}

	@Override
	public void setPosition(final float pX, final float pY) {
		this.setPosition(pX, pY, this.mX2 + pX - this.mX, this.mY2 + pY - this.mY);
	}
}
