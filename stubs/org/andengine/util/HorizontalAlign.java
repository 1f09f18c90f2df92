// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util;

public enum HorizontalAlign {
	LEFT, CENTER, RIGHT
}
