// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.sprite.batch;

import org.andengine.engine.camera.Camera;
import org.andengine.entity.shape.Shape;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.util.GLState;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * Collects regions of one texture drawn at places; submit makes the collected ones the batch's
 * content. Nothing is rendered: the draw hooks exist for subclasses and are never called.
 */
public class SpriteBatch extends Shape {
	protected final ITexture mTexture;
	protected final int mCapacity;
	protected int mIndex;
	protected int mPending;
	protected int mSubmitted;
	protected final SpriteBatchVertexBufferObject mSpriteBatchVertexBufferObject = new SpriteBatchVertexBufferObject();

	public SpriteBatch(final ITexture pTexture, final int pCapacity, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(0, 0, 0, 0, pVertexBufferObjectManager);
		this.mTexture = pTexture;
		this.mCapacity = pCapacity;
		this.initBlendFunction(pTexture);
	}

	/**
	 * Empty in this stub; AndEngine's batch sets its blend function from the texture's options.
	 */
	protected void initBlendFunction(final ITexture pTexture) {
	}

	public void setIndex(final int pIndex) {
		this.mIndex = pIndex;
	}

	public void draw(final ITextureRegion pTextureRegion, final float pX, final float pY, final float pWidth, final float pHeight, final float pPackedColor) {
		if (this.mIndex >= this.mCapacity) {
			throw new IllegalStateException("This SpriteBatch is full (" + this.mCapacity + ").");
		}
		this.drawWithoutChecks(pTextureRegion, pX, pY, pWidth, pHeight, pPackedColor);
	}

	protected void drawWithoutChecks(final ITextureRegion pTextureRegion, final float pX, final float pY, final float pWidth, final float pHeight, final float pPackedColor) {
		this.mIndex++;
		this.mPending++;
	}

	public void submit() {
		this.mSubmitted = this.mPending;
		this.mPending = 0;
		this.mIndex = 0;
	}

	/**
	 * Draws nothing here; AndEngine renders the submitted sprites in this method.
	 */
	protected void draw(final GLState pGLState, final Camera pCamera) {
	}

	/** The vertex buffer of a real batch; here its draw does nothing. */
	public static class SpriteBatchVertexBufferObject {
		public void draw(final int pPrimitiveType, final int pOffset, final int pCount) {
		}
	}
}
