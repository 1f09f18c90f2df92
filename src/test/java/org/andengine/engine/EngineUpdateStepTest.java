package org.andengine.engine;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;

import org.andengine.engine.camera.SmoothCamera;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.engine.options.EngineOptions;
import org.andengine.engine.options.ScreenOrientation;
import org.andengine.engine.options.resolutionpolicy.FillResolutionPolicy;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.primitive.Rectangle;
import org.andengine.entity.scene.Scene;
import org.andengine.input.touch.TouchEvent;
import org.andengine.ui.activity.SimpleBaseGameActivity;
import org.andengine.util.modifier.IModifier;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/** The game waits on animations and timers: they must finish, and tell so, on the engine's update steps. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class EngineUpdateStepTest {

	private static EngineOptions options() {
		return new EngineOptions(true, ScreenOrientation.LANDSCAPE_FIXED, new FillResolutionPolicy(), new SmoothCamera(0, 0, 480, 320, 1000, 1000, 1));
	}

	@Test
	public void modifierListenerAndTimerFireOnUpdateSteps() {
		final Engine engine = new Engine(options());
		final Scene scene = new Scene();
		final Entity unit = new Entity();
		scene.attachChild(unit);
		engine.setScene(scene);
		final List<String> events = new ArrayList<>();
		unit.registerEntityModifier(new SequenceEntityModifier(new IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				events.add("started");
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				assertSame(unit, pItem);
				events.add("finished at " + pItem.getX() + "," + pItem.getY());
			}
		}, new DelayModifier(0.2f), new MoveModifier(0.5f, 0, 64, 0, 32)));
		unit.registerUpdateHandler(new TimerHandler(0.6f, h -> events.add("timer")));

		engine.onUpdate(1); // stopped: nothing runs
		assertTrue(events.isEmpty());
		engine.start();
		for (int i = 0; i < 5; i++) {
			engine.onUpdate(0.2f);
		}
		assertEquals(List.of("started", "timer", "finished at 64.0,32.0"), events);
	}

	public static class GameActivity extends SimpleBaseGameActivity {
		final List<String> calls = new ArrayList<>();
		final Scene scene = new Scene();

		@Override
		public EngineOptions onCreateEngineOptions() {
			calls.add("options");
			return options();
		}

		@Override
		protected void onCreateResources() {
			calls.add("resources");
		}

		@Override
		protected Scene onCreateScene() {
			calls.add("scene");
			scene.registerUpdateHandler(new TimerHandler(0.1f, h -> calls.add("timer")));
			return scene;
		}
	}

	@Test
	public void activityBuildsSceneStepsEngineOnMainLooperAndHandsOnTouches() {
		final GameActivity activity = Robolectric.buildActivity(GameActivity.class).setup().get();
		assertSame(activity.scene, activity.getEngine().getScene());
		assertEquals(List.of("options", "resources", "scene"), activity.calls);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(List.of("options", "resources", "scene", "timer"), activity.calls);

		// A touch on the view reaches a touch area that holds it, else the scene's listener, at scene coordinates.
		activity.getEngine().getCamera().setSurfaceSize(960, 640);
		final Rectangle button = new Rectangle(0, 0, 40, 40, activity.getVertexBufferObjectManager()) {
			@Override
			public boolean onAreaTouched(TouchEvent pSceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
				activity.calls.add("area " + pTouchAreaLocalX + "," + pTouchAreaLocalY);
				return true;
			}
		};
		activity.scene.registerTouchArea(button);
		activity.scene.setOnSceneTouchListener((pScene, pEvent) -> activity.calls.add("scene " + pEvent.getX() + "," + pEvent.getY()));
		final View view = activity.findViewById(android.R.id.content);
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 20, 30, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 200, 100, 0));
		assertEquals(List.of("area 10.0,15.0", "scene 100.0,50.0"), activity.calls.subList(4, 6));
	}
}
