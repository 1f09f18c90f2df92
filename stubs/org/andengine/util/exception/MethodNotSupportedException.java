// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.util.exception;

public class MethodNotSupportedException extends RuntimeException {
	private static final long serialVersionUID = 1L;
}
