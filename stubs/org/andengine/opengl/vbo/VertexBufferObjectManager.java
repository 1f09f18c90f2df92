// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.opengl.vbo;

/** Handed to shapes on creation; the stand-in keeps no vertex buffers. */
public class VertexBufferObjectManager {
}
