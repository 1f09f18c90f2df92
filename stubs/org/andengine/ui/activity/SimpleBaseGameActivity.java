// Stand-in for AndEngine (no drawing, no OpenGL): only what the game calls.
package org.andengine.ui.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;

import org.andengine.engine.Engine;
import org.andengine.engine.options.EngineOptions;
import org.andengine.entity.scene.Scene;
import org.andengine.opengl.font.FontManager;
import org.andengine.opengl.texture.TextureManager;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

/**
 * onCreate builds the engine from onCreateEngineOptions and shows a plain view that hands its
 * touches to the engine. After the first onResume has returned, the main Looper calls
 * onCreateResources and onCreateScene and sets the scene; from then on, while resumed, a Handler
 * on the main Looper runs the engine's update step every 16 ms.
 */
public abstract class SimpleBaseGameActivity extends Activity {
	private static final long STEP_MS = 16;

	protected Engine mEngine;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private boolean mGameCreated;
	private long mLastStep;
	private final Runnable mStep = new Runnable() {
		@Override
		public void run() {
			SimpleBaseGameActivity.this.step();
		}
	};

	public abstract EngineOptions onCreateEngineOptions();

	protected abstract void onCreateResources();

	protected abstract Scene onCreateScene();

	public Engine onCreateEngine(final EngineOptions pEngineOptions) {
		return new Engine(pEngineOptions);
	}

	@Override
	protected void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		this.mEngine = this.onCreateEngine(this.onCreateEngineOptions());
		final DisplayMetrics metrics = this.getResources().getDisplayMetrics();
		this.mEngine.getCamera().setSurfaceSize(metrics.widthPixels, metrics.heightPixels);
		// A plain View that never draws; AndEngine shows a GL surface view that renders the scene.
		final View view = new View(this);
		view.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> {
			if (this.mEngine != null && r > l && b > t) {
				this.mEngine.getCamera().setSurfaceSize(r - l, b - t);
			}
		});
		view.setOnTouchListener((v, event) -> this.mEngine != null && this.mEngine.onTouch(event));
		this.setContentView(view);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (this.mEngine != null) {
			this.mEngine.start();
			this.mLastStep = SystemClock.uptimeMillis();
			this.mHandler.removeCallbacks(this.mStep);
			this.mHandler.post(this.mStep);
		}
	}

	/** The first step (after the first onResume has returned) creates the game; later ones update the engine. */
	private void step() {
		final Engine engine = this.mEngine;
		if (engine == null) {
			return;
		}
		final long now = SystemClock.uptimeMillis();
		if (!this.mGameCreated) {
			this.mGameCreated = true;
			// Runs on the main thread; AndEngine calls onCreateResources and onCreateScene once
			// its GL surface exists, on the GL thread.
			this.onCreateResources();
			final Scene scene = this.onCreateScene();
			if (this.mEngine != null && this.mEngine.getScene() == null) {
				this.mEngine.setScene(scene);
			}
		} else {
			// AndEngine runs updates on its own update thread rather than on the main Looper.
			engine.onUpdate((now - this.mLastStep) / 1000f);
		}
		this.mLastStep = now;
		this.mHandler.postDelayed(this.mStep, STEP_MS);
	}

	@Override
	protected void onPause() {
		super.onPause();
		this.mHandler.removeCallbacks(this.mStep);
		if (this.mEngine != null) {
			this.mEngine.stop();
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.mHandler.removeCallbacks(this.mStep);
		if (this.mEngine != null) {
			this.mEngine.onDestroy();
		}
	}

	public Engine getEngine() {
		return this.mEngine;
	}

	public void runOnUpdateThread(final Runnable pRunnable) {
		this.mEngine.runOnUpdateThread(pRunnable);
	}

	public TextureManager getTextureManager() {
		return this.mEngine.getTextureManager();
	}

	public FontManager getFontManager() {
		return this.mEngine.getFontManager();
	}

	public VertexBufferObjectManager getVertexBufferObjectManager() {
		return this.mEngine.getVertexBufferObjectManager();
	}
}
