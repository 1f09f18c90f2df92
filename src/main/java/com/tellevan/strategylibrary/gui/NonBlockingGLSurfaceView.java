/*
 * A GLSurfaceView whose size-change callback returns without going through the base class. It runs
 * the renderer's onSurfaceChanged later, on the GL thread, through reflection.
 */
package com.tellevan.strategylibrary.gui;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

public class NonBlockingGLSurfaceView extends GLSurfaceView {

    public NonBlockingGLSurfaceView(Context context) {
        super(context);
    }

    public NonBlockingGLSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, final int width, final int height) {
        // super.surfaceChanged is not called; only the view's size hook is updated here.
        super.onSizeChanged(width, height, 0, 0);
        // The renderer call is queued so it runs on the GL thread, not on the caller's thread.
        queueEvent(() -> {
            try {
                final Method getRenderer = GLSurfaceView.class.getDeclaredMethod("getRenderer");
                getRenderer.setAccessible(true);
                Object renderer = getRenderer.invoke(NonBlockingGLSurfaceView.this);
                if (renderer != null) {
                    try {
                        // The renderer gets a null GL10, so it must not use that argument. If the
                        // three-argument method is missing, the variant that also takes the format
                        // is tried.
                        renderer.getClass().getMethod("onSurfaceChanged", GL10.class, int.class, int.class)
                                .invoke(renderer, null, width, height);
                    } catch (Exception e) {
                        renderer.getClass().getMethod("onSurfaceChanged", GL10.class, int.class, int.class, int.class)
                                .invoke(renderer, null, format, width, height);
                    }
                }
            } catch (Throwable e) {
                // Ignore exception
            }
        });
    }

}
