// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.adt.array;

public final class ArrayUtils {
	private ArrayUtils() {
	}

	public static boolean contains(final int[] pItems, final int pItem) {
		for (final int i : pItems) {
			if (i == pItem) {
				return true;
			}
		}
		return false;
	}

	public static <T> void reverse(final T[] pItems) {
		if (pItems == null) {
			return;
		}
		for (int i = 0, j = pItems.length - 1; i < j; i++, j--) {
			final T t = pItems[i];
			pItems[i] = pItems[j];
			pItems[j] = t;
		}
	}
}
