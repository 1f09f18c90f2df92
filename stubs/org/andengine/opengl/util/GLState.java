// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.util;

/** Passed to draw hooks; the stand-in has no GL state and never draws. */
public class GLState {
}
