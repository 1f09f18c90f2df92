// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.engine;

import android.view.MotionEvent;

import org.andengine.audio.sound.SoundManager;
import org.andengine.engine.camera.Camera;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

import java.util.ArrayList;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Holds the camera, the scene and the managers. Whoever drives it (SimpleBaseGameActivity, on the
 * main thread's Looper) calls onUpdate: under the engine lock it runs the queued runnables, the
 * engine's update handlers, the camera, the scene and the camera's HUD. Touches go to the HUD
 * first (at camera coordinates), then to the scene (at scene coordinates).
 */
public class Engine {
	private final EngineLock mEngineLock = new EngineLock();
	private final UpdateThread mUpdateThread = new UpdateThread();
	private final Camera mCamera;
	private final VertexBufferObjectManager mVertexBufferObjectManager = new VertexBufferObjectManager();
	private final ArrayList<IUpdateHandler> mUpdateHandlers = new ArrayList<>();
	private final ArrayList<Runnable> mUpdateThreadRunnables = new ArrayList<>();
	private TextureManager mTextureManager = new TextureManager();
	private FontManager mFontManager = new FontManager();
	private SoundManager mSoundManager;
	private Scene mScene;
	private boolean mRunning;

	public Engine(final EngineOptions pEngineOptions) {
		// Only the camera is taken from the options here; AndEngine also sets up its sound, music
		// and touch handling from them.
		this.mCamera = pEngineOptions.getCamera();
	}

	public Camera getCamera() {
		return this.mCamera;
	}

	public EngineLock getEngineLock() {
		return this.mEngineLock;
	}

	public TextureManager getTextureManager() {
		return this.mTextureManager;
	}

	public void setTextureManager(final TextureManager pTextureManager) {
		this.mTextureManager = pTextureManager;
	}

	public FontManager getFontManager() {
		return this.mFontManager;
	}

	public void setFontManager(final FontManager pFontManager) {
		this.mFontManager = pFontManager;
	}

	public synchronized SoundManager getSoundManager() {
		// The manager is made on first use here; AndEngine throws IllegalStateException unless
		// sound was enabled in the EngineOptions.
		if (this.mSoundManager == null) {
			this.mSoundManager = new SoundManager();
		}
		return this.mSoundManager;
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mVertexBufferObjectManager;
	}

	public Scene getScene() {
		return this.mScene;
	}

	public void setScene(final Scene pScene) {
		this.mScene = pScene;
	}

	public void registerUpdateHandler(final IUpdateHandler pHandler) {
		synchronized (this.mUpdateHandlers) {
			this.mUpdateHandlers.add(pHandler);
		}
	}

	/** Runs the runnable at the start of the next update step. */
	public void runOnUpdateThread(final Runnable pRunnable) {
		synchronized (this.mUpdateThreadRunnables) {
			this.mUpdateThreadRunnables.add(pRunnable);
		}
	}

	public synchronized void start() {
		this.mRunning = true;
	}

	public synchronized void stop() {
		this.mRunning = false;
	}

	public synchronized boolean isRunning() {
		return this.mRunning;
	}

	public void onDestroy() {
		this.stop();
		// Only the texture manager is destroyed here; AndEngine's onDestroy also destroys its
		// other managers, such as the font manager.
		if (this.mTextureManager != null) {
			this.mTextureManager.onDestroy();
		}
	}

	/** One update step of the given seconds; does nothing while stopped. */
	public void onUpdate(final float pSecondsElapsed) {
		// The step is given in seconds here; AndEngine's Engine.onUpdate takes the elapsed
		// nanoseconds as a long.
		if (!this.isRunning()) {
			return;
		}
		this.mEngineLock.lock();
		try {
			final Runnable[] runnables;
			synchronized (this.mUpdateThreadRunnables) {
				runnables = this.mUpdateThreadRunnables.toArray(new Runnable[0]);
				this.mUpdateThreadRunnables.clear();
			}
			for (final Runnable r : runnables) {
				r.run();
			}
			final IUpdateHandler[] handlers;
			synchronized (this.mUpdateHandlers) {
				handlers = this.mUpdateHandlers.toArray(new IUpdateHandler[0]);
			}
			for (final IUpdateHandler h : handlers) {
				h.onUpdate(pSecondsElapsed);
			}
			this.mCamera.onUpdate(pSecondsElapsed);
			final Scene scene = this.mScene;
			if (scene != null) {
				scene.onUpdate(pSecondsElapsed);
			}
			final HUD hud = this.mCamera.getHUD();
			if (hud != null) {
				hud.onUpdate(pSecondsElapsed);
			}
		} finally {
			this.mEngineLock.unlock();
		}
	}

	/** Hands each pointer of the MotionEvent on as a TouchEvent; true if the HUD or scene took one. */
	public boolean onTouch(final MotionEvent pEvent) {
		final int masked = pEvent.getActionMasked();
		final int action;
		switch (masked) {
			case MotionEvent.ACTION_DOWN:
			case MotionEvent.ACTION_POINTER_DOWN:
				action = TouchEvent.ACTION_DOWN;
				break;
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_POINTER_UP:
				action = TouchEvent.ACTION_UP;
				break;
			case MotionEvent.ACTION_MOVE:
				action = TouchEvent.ACTION_MOVE;
				break;
			case MotionEvent.ACTION_CANCEL:
				action = TouchEvent.ACTION_CANCEL;
				break;
			default:
				return false;
		}
		boolean handled = false;
		this.mEngineLock.lock();
		try {
			final boolean all = action == TouchEvent.ACTION_MOVE || action == TouchEvent.ACTION_CANCEL;
			for (int i = 0; i < pEvent.getPointerCount(); i++) {
				if (all || i == pEvent.getActionIndex()) {
					handled |= this.onTouchEvent(action, pEvent.getPointerId(i), pEvent.getX(i), pEvent.getY(i), pEvent);
				}
			}
		} finally {
			this.mEngineLock.unlock();
		}
		return handled;
	}

	private boolean onTouchEvent(final int pAction, final int pPointerID, final float pSurfaceX, final float pSurfaceY, final MotionEvent pEvent) {
		final HUD hud = this.mCamera.getHUD();
		if (hud != null) {
			final float[] c = this.mCamera.getCameraSceneCoordinatesFromSurface(pSurfaceX, pSurfaceY);
			if (hud.onSceneTouchEvent(new TouchEvent(c[0], c[1], pAction, pPointerID, pEvent))) {
				return true;
			}
		}
		final Scene scene = this.mScene;
		if (scene == null) {
			return false;
		}
		final float[] s = this.mCamera.getSceneCoordinatesFromSurface(pSurfaceX, pSurfaceY);
		return scene.onSceneTouchEvent(new TouchEvent(s[0], s[1], pAction, pPointerID, pEvent));
	}

	/** Held while an update step runs; the game holds it while it changes the entity tree. */
	public static class EngineLock extends ReentrantLock {
		private static final long serialVersionUID = 1L;
	}

	/** Kept for callers that look at the update thread; the steps run on the main Looper, so it never starts. */
	public static class UpdateThread extends Thread {
	}
}
