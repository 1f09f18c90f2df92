// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.text;

import org.andengine.entity.shape.Shape;
import org.andengine.opengl.font.Font;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.HorizontalAlign;

/** A string in a font; its size follows the string. */
public class Text extends Shape {
	private final Font mFont;
	private CharSequence mText;
	private HorizontalAlign mHorizontalAlign = HorizontalAlign.LEFT;

	public Text(final float pX, final float pY, final Font pFont, final CharSequence pText, final VertexBufferObjectManager pVertexBufferObjectManager) {
		super(pX, pY, 0, 0, pVertexBufferObjectManager);
		this.mFont = pFont;
		this.setText(pText);
	}

	public Font getFont() {
		return this.mFont;
	}

	public CharSequence getText() {
		return this.mText;
	}

	/**
	 * This stub has no character limit; AndEngine's Text throws when a new string is longer than
	 * the capacity fixed at construction.
	 */
	public void setText(final CharSequence pText) {
		this.mText = pText;
		final int lines = pText.toString().split("\n", -1).length;
		this.mWidth = this.mFont.measureText(pText);
		this.mHeight = lines * this.mFont.getLineHeight();
	}

	public void setHorizontalAlign(final HorizontalAlign pHorizontalAlign) {
		this.mHorizontalAlign = pHorizontalAlign;
	}
}
