// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util;

import java.util.ArrayList;

public final class StringUtils {
	private StringUtils() {
	}

	/** Splits at each separator, keeping empty parts. */
	public static String[] split(final String pString, final char pSeparator) {
		final ArrayList<String> parts = new ArrayList<>();
		int start = 0;
		for (int i = 0; i < pString.length(); i++) {
			if (pString.charAt(i) == pSeparator) {
				parts.add(pString.substring(start, i));
				start = i + 1;
			}
		}
		parts.add(pString.substring(start));
		return parts.toArray(new String[0]);
	}
}
