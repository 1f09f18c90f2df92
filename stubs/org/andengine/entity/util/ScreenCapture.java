// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.entity.util;

import android.graphics.Bitmap;

import org.andengine.entity.Entity;

/** Nothing is rendered, so a capture fails on the next update step, through the callback. */
public class ScreenCapture extends Entity {
	private String mFilePath;
	private IScreenCaptureCallback mCallback;

	/**
	 * This stub ignores the width and height; AndEngine reads that area from the next drawn frame.
	 */
	public void capture(final int pWidth, final int pHeight, final String pFilePath, final IScreenCaptureCallback pCallback) {
		this.mFilePath = pFilePath;
		this.mCallback = pCallback;
	}

	@Override
	protected void onManagedUpdate(final float pSecondsElapsed) {
		super.onManagedUpdate(pSecondsElapsed);
		final IScreenCaptureCallback callback = this.mCallback;
		if (callback != null) {
			this.mCallback = null;
			callback.onScreenCaptureFailed(this.mFilePath, new UnsupportedOperationException("The AndEngine stand-in renders nothing to capture."));
		}
	}

	public interface IScreenCaptureCallback {
		void onScreenCaptured(String pFilePath, Bitmap pBitmap);

		void onScreenCaptureFailed(String pFilePath, Exception pException);
	}
}
