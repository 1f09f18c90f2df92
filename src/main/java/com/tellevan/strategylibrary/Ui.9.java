package com.tellevan.strategylibrary;
import android.graphics.Point;
import android.util.Log;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Const.EffectDef;
import com.tellevan.strategylibrary.PreparedSprites.PreparedSpriteHolder;
import com.tellevan.strategylibrary.PreparedTextures.PreparedTextureHolder;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.core.Tools;
import com.tellevan.strategylibrary.files.LoadGraphics;
import com.tellevan.strategylibrary.gui.animations.AnimAny;
import com.tellevan.strategylibrary.gui.animations.AnimationTagManager;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightPath;
import org.andengine.engine.Engine.EngineLock;
import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.FadeOutModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.modifier.PathModifier;
import org.andengine.entity.modifier.PathModifier.Path;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.AnimatedSprite.IAnimationListener;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseLinear;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {

	public static float getProjectileRotationDefault(UiUnit uiUnitExecutor, int toRow, int toColumn) {
		int x1 = uiUnitExecutor.unit.getSafeColLATER();
		int x2 = toColumn;
		int y1 = uiUnitExecutor.unit.getSafeRowLATER();
		int y2 = toRow;
		// Uses the unit's current tile, not a separate from position. Example: same row, target
		// one column to the right gives atan2(1, 0) = PI/2, plus 3PI/4, which is 225 degrees.
		final float rotation = (float) Math.toDegrees(Math.atan2((x1 - x2) * -1, (y1 - y2)) + Math.PI * 3 / 4);
		return rotation;
	}

	private GameForm mf;
	Unit[] unitList;
	public HighLight highLight;
	public boolean isUnitAnimationRunning = false;
	public HighLightPath highLightPath;
	int restartedCountAfterFinish = 0;

	public class Decor {
		AnimatedSprite sprite;
		PreparedTextureHolder textureHolder;

		public Decor(AnimatedSprite sprite, PreparedTextureHolder textureHolder) {
			super();
			this.sprite = sprite;
			this.textureHolder = textureHolder;
		}

	}

	public static enum TrajectoryType {
		STRAIGHT, BALLISTIC
	}

	public boolean threadWithSprite(final BasicTaskToPost bt, final UiUnit uiUnitExecutor, final int toRow,
	                                final int toColumn, final int fromRow, final int fromColumn,
	                                final boolean isObserved, final PreparedSpriteHolder psh, final boolean hasSpotAnim,
	                                AnimatedSprite actSprite, UiUnit.Sprites actSpriteUnit,
	                                IEntityModifierListener onAnimFinishedListener, float duration, float animValue,
	                                boolean tileTaskKillsUnit) {
		// Each corner is moved back by half the sprite width so the sprite's centre lands on the
		// tile centre.
		float sx = Ui.toSceneTileCenter(fromColumn) - actSprite.getWidth() / 2;
		float sy = Ui.toSceneTileCenter(fromRow) - actSprite.getWidth() / 2;
		float dx = Ui.toSceneTileCenter(toColumn) - actSprite.getWidth() / 2;
		float dy = Ui.toSceneTileCenter(toRow) - actSprite.getWidth() / 2;
		actSprite.setPosition(sx, sy);
		actSprite.setVisible(true);
		if (actSprite.getTileCount() > 1) {
			if (psh != null)
				psh.animate(mf, 50, false);
			else
				actSprite.animate(50L);
		}
		// A defined trajectory replaces the straight MoveModifier below and receives
		// onAnimFinishedListener itself. The projectile animation gets only the empty runnable, so
		// completion is always reported by the movement.
		float addRotation = psh != null ? psh.addRotation : 0f;
		boolean trajectoryApplied = false;
		if (psh != null) {
			Runnable onProjectileAnimEnd = new Runnable() {

				@Override
				public void run() {
				}
			};
			float distance = (float) Math.hypot(dx - sx, dy - sy);
			LoadGraphics.SpriteLoad spriteLoad = LoadGraphics.graphicsContentSprites.get(psh.idString);
			if (spriteLoad != null && spriteLoad.animationDefs != null && spriteLoad.animationDefs.size() > 0) {
				// procedural trajectory defined for the projectile
				String trajectoryTags = AnimAny.getAnimTagsOfCase(AnimationTagManager.CASE_TRAJECTORY, false, spriteLoad.animationDefs);
				Log.e("ANIM", "trajectory?:" + trajectoryTags);
				if (!Tools.isStrEmpty(trajectoryTags)) {
					AnimationTagManager.AnimationEntry trajectoryEntry = AnimationTagManager.getBestAnimationObject(null, trajectoryTags);
					AnimAny trajectoryAnim = AnimationTagManager.getAnimationObjectFromEntry(trajectoryEntry);
					if (trajectoryAnim != null) {
						trajectoryApplied = true;
						trajectoryAnim.applyTrajectoryModifier(this, uiUnitExecutor.unit, trajectoryEntry, actSprite, duration,
								sx, sy, dx, dy, addRotation, onAnimFinishedListener);
					} else {
						Log.e("ANIM", "PROCEDURAL MISSILES - found NO animation!");
					}
				}

				// procedural animation of the projectile itself
				String projectileTags = AnimAny.getAnimTagsOfCase(AnimationTagManager.CASE_PROJECTILE, false, spriteLoad.animationDefs);
				Log.e("ANIM", "proj?:" + projectileTags);
				if (!Tools.isStrEmpty(projectileTags)) {
					AnimationTagManager.AnimationEntry projectileEntry = AnimationTagManager.getBestAnimationObject(null, projectileTags);
					AnimAny projectileAnim = AnimationTagManager.getAnimationObjectFromEntry(projectileEntry);
					if (projectileAnim != null) {
						Log.e("ANIM", "PROCEDURAL MISSILES - found animation!");
						projectileAnim.startAnim(this, uiUnitExecutor.unit, actSprite, null, false, projectileEntry, duration,
								distance, animValue, onProjectileAnimEnd);
					} else {
						Log.e("ANIM", "PROCEDURAL MISSILES - found NO animation!");
					}
				}
			}
		}
		if (!trajectoryApplied)
			actSprite.registerEntityModifier(new MoveModifier(duration, sx, dx, sy, dy, onAnimFinishedListener));

		return tileTaskKillsUnit;
	}

	private void applyStraightTrajectory(Sprite sprite, float duration, float sx, float sy, float dx, float dy,
	                                     IEntityModifier.IEntityModifierListener listener) {

		double angleRad = Math.atan2(dy - sy, dx - sx);
		float angleDeg = (float) Math.toDegrees(angleRad);

		sprite.setRotation(angleDeg + 0);

		MoveModifier mod = new MoveModifier(
				duration,
				sx, dx,
				sy, dy,
				listener
		);

		sprite.registerEntityModifier(mod);
	}

	public boolean threadWithUnit(final BasicTaskToPost bt, final UiUnit uiUnitExecutor, final int toRow,
	                              final int toColumn, final int fromRow, final int fromColumn,
	                              final boolean isObserved, final boolean hasSpotAnim, AnimatedSprite actSprite,
	                              UiUnit.Sprites actSpriteUnit, IEntityModifierListener onAnimFinishedListener, float duration, boolean tileTaskKillsUnit) {
		actSpriteUnit.setPosition(fromColumn, fromRow);
		setSpriteVisibleVisuallyStealthSafe(uiUnitExecutor, actSpriteUnit);

		if (Defines.isL())
			Defines.loge("postBasicTask", "reg: fromColumn" + fromColumn + "toColumn" + toColumn + "fromRow" + fromRow + "toRow" + toRow);
		// A highlighted path, when present, is followed instead of the straight from-to move.
		if (bt.gethLightPath() != null)
			actSpriteUnit.registerEntityMoveModifier(duration, fromColumn, fromRow, bt.gethLightPath(), onAnimFinishedListener);
		else
			actSpriteUnit.registerEntityMoveModifier(duration, fromColumn, toColumn, fromRow, toRow, onAnimFinishedListener);

		return tileTaskKillsUnit;
	}

	/**
	 * sets up sprite, modifiers and listeners
	 */
	public void applyTrajectoryOG(Sprite sprite, TrajectoryType t, float duration, int fromColumn, int fromRow, int toColumn, int toRow, float spriteRotationOffset, IEntityModifierListener onAnimFinishedListener) {
		float sw = sprite.getWidth() / 2;
		float sh = sprite.getHeight() / 2;
		float sx = Ui.toSceneTileCenter(fromColumn) - sw;
		float sy = Ui.toSceneTileCenter(fromRow) - sh;
		float dx = Ui.toSceneTileCenter(toColumn) - sw;
		float dy = Ui.toSceneTileCenter(toRow) - sh;
		// Any type other than BALLISTIC falls back to a straight flight.
		switch (t) {
			case BALLISTIC:
				applyBallisticTrajectoryOG(sprite, duration, sx, sy, dx, dy, spriteRotationOffset, onAnimFinishedListener);
				break;
			case STRAIGHT:
			default:
				applyStraightTrajectory(sprite, duration, sx, sy, dx, dy, onAnimFinishedListener);
				break;
		}
	}

	/**
	 * Applies a ballistic (parabolic) trajectory to the sprite,
	 * with automatic rotation to follow movement direction.
	 *
	 * @param actSprite            The sprite to animate.
	 * @param duration             Total animation time (in seconds).
	 * @param sx                   Start X.
	 * @param sy                   Start Y.
	 * @param dx                   End X.
	 * @param dy                   End Y.
	 * @param spriteRotationOffset Offset applied to the rotation.
	 * @param originalListener     Optional modifier listener.
	 */
	private void applyBallisticTrajectoryOG(
			final Sprite actSprite,
			float duration,
			float sx, float sy,
			float dx, float dy,
			final float spriteRotationOffset,
			final IEntityModifierListener originalListener
	) {
		final int steps = 12;
		float ddx = dx - sx;
		float ddy = dy - sy;
		float distance = (float) Math.sqrt(ddx * ddx + ddy * ddy);

		// Arc height scaled by distance
		float arcHeight = Math.min(distance * 0.35f, 250f);
		float cx = (sx + dx) / 2f;
		// The control point sits twice arcHeight above the midpoint because a quadratic Bezier
		// only reaches halfway to its control point. For a level shot the apex is therefore
		// exactly arcHeight above the midpoint: 0.25*sy + 0.5*cy + 0.25*dy = midY - arcHeight.
		float cy = (sy + dy) / 2f - arcHeight * 2;

		// Holds steps + 1 = 13 points, t = 0..1 inclusive, so the path starts at the start point
		// and ends at the target.
		Path path = new Path(steps + 1);
		for (int i = 0; i <= steps; i++) {
			float t = i / (float) steps;
			float inv = 1 - t;
			float x = inv * inv * sx + 2 * inv * t * cx + t * t * dx;
			float y = inv * inv * sy + 2 * inv * t * cy + t * t * dy;
			path.to(x, y);
		}

		// Rotation handler for proper screen-based rotation
		IUpdateHandler rotationUpdater = new IUpdateHandler() {
			// These are captured when the handler is built, before the PathModifier moves the
			// sprite, so the first update measures movement from the start point.
			private float lastX = actSprite.getX();
			private float lastY = actSprite.getY();

			@Override
			public void onUpdate(float pSecondsElapsed) {
				float nx = actSprite.getX();
				float ny = actSprite.getY();

				float vx = nx - lastX;
				float vy = ny - lastY;

				if (vx != 0 || vy != 0) {
					// Angle using atan2(vx, -vy)
					// because Y decreases upward.
					double angleRad = spriteRotationOffset + Math.atan2(vx, -vy);
					float angleDeg = (float) Math.toDegrees(angleRad);

					actSprite.setRotation(angleDeg);
				}

				lastX = nx;
				lastY = ny;
			}

			@Override
			public void reset() {}
		};

		actSprite.registerUpdateHandler(rotationUpdater);

		IEntityModifierListener combinedListener = new IEntityModifierListener() {
			@Override
			public void onModifierStarted(IModifier<IEntity> modifier, IEntity item) {
				if (originalListener != null)
					originalListener.onModifierStarted(modifier, item);
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> modifier, IEntity item) {
				// The updater is removed on finish so the finished sprite stops being re-rotated
				// on every frame.
				actSprite.unregisterUpdateHandler(rotationUpdater);
				if (originalListener != null)
					originalListener.onModifierFinished(modifier, item);
			}
		};

		// The sprite is aimed straight at the target until the first update with nonzero movement;
		// after that the updater follows the arc.
		double angleRad = spriteRotationOffset + Math.atan2(ddx, -ddy);
		float angleDeg = (float) Math.toDegrees(angleRad);

		actSprite.setRotation(angleDeg);

		PathModifier mod = new PathModifier(
				duration,
				path,
				combinedListener,
				EaseLinear.getInstance()
		);

		actSprite.registerEntityModifier(mod);
	}


	public IEntityModifierListener runnableEntityModifier(final boolean oldVisibility, final AnimatedSprite actSprite, final UiUnit.Sprites actSpriteUnit, final Decor decorOverUnit,
			final boolean hasSpotAnim, final Runnable animStart, final Runnable animEnd, final Runnable animSpotStarter) {
		return new IEntityModifierListener() {

			@Override
			public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
				animStart.run();
			}

			@Override
			public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
				// keep old visibility
				EngineLock engineLock = null;
				// The lock is taken only when a visibility actually changed. Restoring is done
				// under the engine lock so the scene is not altered mid-update.
				if ((actSpriteUnit != null && actSpriteUnit.visible != oldVisibility) || (actSprite != null && actSprite.isVisible() != oldVisibility)) {
					engineLock = getMf().getEngineCustom().getEngineLock();
					engineLock.lock();
					try {

						if (actSpriteUnit != null)
							actSpriteUnit.setVisible(oldVisibility);
						else
							actSprite.setVisible(oldVisibility);
					} finally {
						engineLock.unlock();

					}
				}

				// The decor fade starts before the end step. animEnd runs exactly once, either
				// directly or after the spot animation.
				postBasicTaskDecorOverUnitDisable(decorOverUnit);
				if (hasSpotAnim) {
					animSpotStarter.run();
				} else
					animEnd.run();
			}

		};
	}

	public Runnable runnableAnimSpotStarter(final int toRow, final int toColumn, final PreparedSpriteHolder animSpot, final boolean hasSpotAnim,
			final boolean hasNormalDistanceAnimation, final Runnable animStart, final Runnable animEnd) {
		return new Runnable() {

			@Override
			public void run() {
				// When hasSpotAnim is false this runnable does nothing, and animEnd is not run
				// from here.
				if (hasSpotAnim) {
					final float sx = Ui.toSceneTileCenter(toColumn) - animSpot.getSprite(mf).getWidth() / 2;
					final float sy = Ui.toSceneTileCenter(toRow) - animSpot.getSprite(mf).getWidth() / 2;
					animSpot.getSprite(mf).setPosition(sx, sy);
					animSpot.getSprite(mf).setVisible(true);
					animSpot.animate(mf, 50, 0, new AnimatedSprite.IAnimationListener() {
						@Override
						public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
							Sounds.playSoundFromList(getMf(), animSpot.getSoundPack(), true);
							// if no distance anim, instantly play anim of
							// damage or heal
							if (!hasNormalDistanceAnimation)
								animStart.run();
						}

						@Override
						public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

						}

						@Override
						public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

						}

						@Override
						public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
							pAnimatedSprite.setVisible(false);
							animEnd.run();
						}
					});
				}
			}
		};
	}

	public Runnable runnableAnimEnd(final BasicTaskToPost bt, final boolean continueAiSequence, final boolean releaseWaitLock, final UiUnit uiUnitExecutor,
			final int toRow, final int toColumn, final boolean isObserved, final boolean oldVisibility, final AnimatedSprite actSprite,
			final UiUnit.Sprites actSpriteUnit) {
		return new Runnable() {

			@Override
			public void run() {
				boolean ourTargetStateChanged = postBasicTaskAminFinish(actSprite, actSpriteUnit, oldVisibility, uiUnitExecutor, toRow, toColumn, bt, isObserved);
				isUnitAnimationRunning = false;
				// Wakes any thread waiting on this Ui's monitor for the animation to end.
				if (releaseWaitLock) {
					synchronized (Ui.this) {
						Ui.this.notifyAll();
					}
				}
				// The next AI task runs on a new thread so this callback returns without waiting
				// for that task.
				if (continueAiSequence)
					new Thread(new Runnable() {

						@Override
						public void run() {
							nextAiTaskExecution(ourTargetStateChanged);

						}
					}).start();

			}
		};
	}

	public Runnable runnableAnimStart() {
		return new Runnable() {

			@Override
			public void run() {
				if (Defines.isL())
					Defines.logv("ANIM", "started");
				isUnitAnimationRunning = true;
			}
		};

	}

	public void postBasicTaskDecorOverUnitDisable(final Decor decorOverUnit) {
		if (decorOverUnit != null) {
			decorOverUnit.sprite.registerEntityModifier(new FadeOutModifier(decorOverUnit.textureHolder.getFadeOutDurationSec(), new IEntityModifierListener() {

				@Override
				public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {

				}

				@Override
				public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
					EngineLock engineLock = getMf().getEngineCustom().getEngineLock();
					engineLock.lock();
					try {
						// Alpha is restored after the fade so the reused sprite is fully opaque
						// the next time it is shown.
						decorOverUnit.sprite.setAlpha(1.0f);
						decorOverUnit.sprite.setVisible(false);
						if (decorOverUnit.sprite.hasParent()) {
							decorOverUnit.sprite.detachSelf();
						}
					} finally {
						engineLock.unlock();
					}

				}

			}));
		}
	}

	public Decor postBasicTaskDecorOverUnitInit(final UiUnit uiUnitExecutor, int effectType, EffectDef ef, float durationSec, int fromRow, int fromColumn) {
		int decorSpriteId = 0;
		final UiUnit.Sprites unitSpriteSet = uiUnitExecutor.sprites;
		final AnimatedSprite decorSprite;

		UiUnit.UnitDefinition unitDef = getUnitDefinitionWithCosmetics(uiUnitExecutor.unit);
		if (unitDef == null)
			return null;
		// Only effect types 1, 2, 4 and 6 have a decor. Any other value leaves the id at 0, and
		// the method returns null.
		switch (effectType) {
			case 1:
				decorSpriteId = unitDef.uiDefinition.decorMoveSpriteID;
				break;
			case 2:
				decorSpriteId = unitDef.uiDefinition.decorAttackSpriteID;
				break;
			case 4:
				decorSpriteId = unitDef.uiDefinition.decorMendSpriteID;
				break;
			case 6:
				// A nonzero spellcast sprite on the effect overrides the unit's own spellcast
				// decor.
				if (ef != null && ef.decorSpellcastSpriteID != 0)
					decorSpriteId = ef.decorSpellcastSpriteID;
				else
					decorSpriteId = unitDef.uiDefinition.decorSpellcastSpriteID;
				break;
		}
		if (decorSpriteId == 0)
			return null;
		decorSprite = PreparedSprites.get(mf, decorSpriteId);
		final PreparedSpriteHolder decorHolder = PreparedSprites.getHolder(decorSpriteId);
		final PreparedTextureHolder ph = PreparedTextures.getHolder(decorHolder.textureID);
		// Prepared sprites are reused between tasks, so leftover modifiers and the old parent are
		// cleared first. In AndEngine, attaching an entity that still has a parent throws.
		decorSprite.clearEntityModifiers();
		if (decorSprite.hasParent())
			decorSprite.detachSelf();
		decorSprite.setAlpha(1.0f);
		unitSpriteSet.getBottomSprite().attachChild(decorSprite);
		decorSprite.setZIndex(100);
		// Z-index 100 only takes effect after sortChildren; it draws the decor above the unit's
		// other children.
		unitSpriteSet.getBottomSprite().sortChildren(true);

		Point translateXY = new Point(0, 0);
		if (ph.hasTranslateXY()) {
			translateXY = ph.getTranslateXY();
			// A unit facing left mirrors the offset inside the tile. With a 64 px tile, x = 10 and
			// a width of 20 give 64 - 10 - 20 = 34.
			if (uiUnitExecutor.unit.facingDirection == Unit.EFacingDirection.LEFT)
				translateXY.x = Defines.MAP_TILE_PIXELS
						- translateXY.x - Math.round(decorSprite.getWidth());

			decorSprite.setPosition(translateXY.x, translateXY.y);
		}
		if (decorHolder.needsRotationByDefault()) {
			float rotation = 0;
			if (!ph.hasSpec(LoadGraphics.ESpecTx.NO_ROTATE_360)) {
				rotation = getProjectileRotation(uiUnitExecutor, fromRow, fromColumn, decorHolder);
			} else {
				rotation = getProjectileOnlyDefaultRotation(decorHolder.addRotation);
			}
			// setRotationCenter uses coordinates relative to topLeftCorner of
			// textureRegion
			decorSprite.setRotationCenter(translateXY.x * -1 + Defines.MAP_TILE_PIXELS / 2, translateXY.y * -1 + Defines.MAP_TILE_PIXELS / 2);
			decorSprite.setRotation(rotation);

		}

		if (!decorHolder.needsRotationAlterWithDirection()) {
			decorSprite.setFlippedHorizontal(uiUnitExecutor.unit.facingDirection == Unit.EFacingDirection.LEFT);
		}

		decorSprite.stopAnimation();
		decorSprite.setCurrentTileIndex(0);
		Integer animDurationToThisSprite = ph.getAnimFrameDuration(0);
		// A frame duration of 0 spreads durationSec over the image columns. For example, 0.5 s
		// with 5 columns gives 100 ms per frame.
		if (animDurationToThisSprite == 0)
			animDurationToThisSprite = Math.round(1000 * durationSec / ph.imgColumns);
		decorSprite.animate(animDurationToThisSprite, ph.getAnimLoopCount(-1), new IAnimationListener() {

			@Override
			public void onAnimationStarted(AnimatedSprite pAnimatedSprite, int pInitialLoopCount) {
			}

			@Override
			public void onAnimationLoopFinished(AnimatedSprite pAnimatedSprite, int pRemainingLoopCount, int pInitialLoopCount) {

			}

			@Override
			public void onAnimationFrameChanged(AnimatedSprite pAnimatedSprite, int pOldFrameIndex, int pNewFrameIndex) {

			}

			@Override
			public void onAnimationFinished(AnimatedSprite pAnimatedSprite) {
				decorSprite.setVisible(false);
			}
		});
		decorSprite.setVisible(true);
		return new Decor(decorSprite, ph);

	}

	/**
	 * Gets end decor spot animation sprite holder..
	 */
	public PreparedSpriteHolder getSpotAnimSpriteIfAny(PreparedSpriteHolder animSpot, PreparedSpriteHolder decorHolder) {
		// A lookup happens only when no spot animation was given; an id that does not resolve
		// throws instead of returning null.
		if (animSpot == null && decorHolder != null && !ZTSPacket.isStrEmpty(decorHolder.postAnimIdString)) {
			animSpot = PreparedSprites.getHolder(PreparedSprites.translateSpriteIDString(decorHolder.postAnimIdString));
			if (animSpot == null)
				throw new RuntimeException("Sprite not loaded or wrong id:" + decorHolder.postAnimIdString);
		}
		return animSpot;
	}

	public void startAiTaskExecutions2(boolean restart) {
		if (Defines.isL())
			Defines.logv("AIR", "STARTING AI NEW HIDDEN WAY 2!");
		// Without restart the counter keeps its earlier value. Because of the do/while, at least
		// one pass still runs even if the limit is already reached.
		if (restart)
			restartedCountAfterFinish = 0;
		showAiIsPlaying(EShowAiIsPlayingOptions.NORMAL);
		highLight.hideHighlight();
		highLightPath.hidePath();
		do {
			restartedCountAfterFinish++;
			// Each pass regenerates the task list for the current player.
			nextAITaskUltraHidden2();
		} while (restartedCountAfterFinish < Defines.AI_RETRY_COUNT);
		if (Defines.isL())
			Defines.logv("AIR", "ENDING AI NEW HIDDEN WAY2!");
		finishAITaskExecutions();

	}


	public void nextAITaskUltraHidden2() {
		unitList = getMf().ai.generateTasks(getMf().game.turnHandler.currentPlayer, getMf().game, getMf().game.mWorldMap);

		if (unitList != null)
			for (int i = 0; i < unitList.length; i++) {
				if (Defines.isL())
					Defines.logv("AIR", "run: " + i);

				if (unitList[i].getAiTask() != null) {
					progressBarCheck(i);
					BasicTaskToPost bt = unitList[i].getTaskManager().getBasicTaskToPost(unitList[i].getAiTask(), unitList[i]);
					// The task is cleared before posting so the same AI task is not turned into a
					// second post.
					unitList[i].clearAiTask();
					if (bt != null) {
						WorldMap.TileLocation pTarget = getGame().mWorldMap.getTileLocation(bt.getRow(), bt.getColumn());
						// attack task: aim based on accuracy
						if (bt.getTaskType() == 2) {
							Unit attackTarget = getMf().game.mWorldMap.getTileUnits()[bt.getRow()][bt.getColumn()];
							if (attackTarget != null)
								pTarget = attackTarget.getCenterOfAttackBasedOnAccuracy(bt.getUnitExecutor(), pTarget);
						}

						// Without animations, the task's effects are executed directly, with no
						// wait on sprites.
						if (isUserNeedsAnimations())
							postBasicTask2(bt, pTarget, true, false, true, false);
						else
							postBasicTaskEffectiveExecutions(((UiUnit) bt.getUnitExecutor().uiReference), pTarget.row, pTarget.column, bt, false);

					}
				}
			}

	}

}
