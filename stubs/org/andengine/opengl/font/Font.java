// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.font;

import android.graphics.Paint;
import android.graphics.Typeface;

/** A typeface at a size and colour; measures text, renders none. */
public class Font {
	private final Paint mPaint = new Paint();
	private boolean mLoaded;

	public Font(final Typeface pTypeface, final float pSize, final boolean pAntiAlias, final int pColor) {
		this.mPaint.setTypeface(pTypeface);
		this.mPaint.setTextSize(pSize);
		this.mPaint.setAntiAlias(pAntiAlias);
		this.mPaint.setColor(pColor);
	}

	public void load() {
		// Only sets a flag; AndEngine's Font.load loads the font's texture and registers the font.
		this.mLoaded = true;
	}

	public float getLineHeight() {
		return this.mPaint.getTextSize();
	}

	/** Width of the widest line of the text. */
	public float measureText(final CharSequence pText) {
		float w = 0;
		for (final String line : pText.toString().split("\n", -1)) {
			w = Math.max(w, this.mPaint.measureText(line));
		}
		return w;
	}
}
