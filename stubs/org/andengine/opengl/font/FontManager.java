// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.font;

/** Handed between engines; the stand-in keeps nothing in it. */
public class FontManager {
}
