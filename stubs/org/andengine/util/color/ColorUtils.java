// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.color;

public final class ColorUtils {
	private ColorUtils() {
	}

	private static int channel(final float pValue) {
		return Math.round(Math.max(0, Math.min(1, pValue)) * 255);
	}

	public static Color convertARGBPackedIntToColor(final int pARGB) {
		return new Color(((pARGB >> 16) & 0xFF) / 255f, ((pARGB >> 8) & 0xFF) / 255f, (pARGB & 0xFF) / 255f, ((pARGB >>> 24) & 0xFF) / 255f);
	}

	public static int convertRGBAToARGBPackedInt(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		return (channel(pAlpha) << 24) | (channel(pRed) << 16) | (channel(pGreen) << 8) | channel(pBlue);
	}

	/** The colour packed as ABGR bytes, read as the bits of a float. */
	public static float convertRGBAToABGRPackedFloat(final float pRed, final float pGreen, final float pBlue, final float pAlpha) {
		return Float.intBitsToFloat(((channel(pAlpha) << 24) | (channel(pBlue) << 16) | (channel(pGreen) << 8) | channel(pRed)) & 0xFEFFFFFF);
	}
}
