// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.extension.tmx;

import java.util.ArrayList;

public class TMXProperties<T extends TMXProperty> extends ArrayList<T> {
	private static final long serialVersionUID = 1L;

	public boolean containsTMXProperty(final String pName, final String pValue) {
		for (final T p : this) {
			if (p.getName().equals(pName) && p.getValue().equals(pValue)) {
				return true;
			}
		}
		return false;
	}

	/** The value of the first property of that name, or null. */
	public String getTMXPropertyValue(final String pName) {
		for (final T p : this) {
			if (p.getName().equals(pName)) {
				return p.getValue();
			}
		}
		return null;
	}
}
