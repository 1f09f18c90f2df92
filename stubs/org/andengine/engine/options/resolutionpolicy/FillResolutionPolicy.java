// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine.options.resolutionpolicy;

/** The view fills the screen (the stand-in only keeps the choice). */
public class FillResolutionPolicy {
}
