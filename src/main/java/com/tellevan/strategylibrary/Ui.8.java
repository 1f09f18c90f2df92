package com.tellevan.strategylibrary;
import android.util.Log;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.gui.highlight.HighLight;
import com.tellevan.strategylibrary.gui.highlight.HighLightPath;
import com.tellevan.strategylibrary.unit.EffectManager;
import java.util.ArrayList;
import org.andengine.engine.Engine;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;

public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
	public HighLight highLight;
	public HighLightPath highLightPath;

	private GameForm mf;

	public AnimatedSprite spriteArrow;
	public AnimatedSprite spriteArrowBurn;
	public AnimatedSprite spriteArrowHeal;

	public class Decor {
		AnimatedSprite sprite;
		PreparedTextures.PreparedTextureHolder textureHolder;
		public Decor(AnimatedSprite spriteNew, PreparedTextures.PreparedTextureHolder textureHolder) {
			sprite = spriteNew;
			this.textureHolder = textureHolder;
		}
	};

	/**
	 * Judges whether an enemy should be treated as a threat to the selected units. Neutral units
	 * count only if hostile, or hostile-if-wounded and injured; all non-neutral units count.
	 */
	private boolean isDangorousUnit(UiUnit theMainUiUnit, Unit enemy, ArrayList<Unit> listOfSelected) {
		boolean res = false;
		if(enemy.getPlayer().isNeutral() && (enemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE) || (enemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_GAIA_AI_ANIMAL_HOSTILE_IF_WOUNDED)
				&& enemy.isUnitInjured())) || !enemy.getPlayer().isNeutral()) {
			// is dangerous enemy then, since he could move around, unless disabled. he could attack (im range or not long distance):
			if(enemy.canMove()) {
				Log.e("AUTO", "possible dangerous enemy:" + enemy.logMe());
				res = true;
			} else if(enemy.canAttack() || enemy.canCastAnythingOnUnit(theMainUiUnit.unit, false)) {
				// can not move but attack or cast spell in range:
				Log.e("AUTO", "possible dangerous enemy:" + enemy.logMe());
				res = true;
			}
			// Disabled overrides both movement and attack, so a disabled enemy is never dangerous
			// through this branch.
			if(res && enemy.isDisabled()) {
				Log.e("AUTO", "enemy disabled: dangerous?:false, enemy:" + enemy.logMe());
				res = false;
			}
			if(res) {
				// One selected unit that cannot see the enemy is enough to clear the flag. The
				// loop keeps going only for logging.
				for(Unit u : listOfSelected) {
					int dist = WorldMap.getUnitDistance(u, enemy);
					if(dist > u.sight) {
						Log.e("AUTO", "enemy far: dangerous?:false, enemy:" + enemy.logMe() + " my sight:" + u.sight);
						res = false;
					}
				}
			}
		}

		// This runs for any enemy that was not flagged, neutral ones included. Being within the
		// main unit's attack range makes it count, unless it cannot be attacked or destroyed.
		if(!res) {
			// enemy has to be reactivated too (if long distance weapon for example):
			int dist = WorldMap.getUnitDistance(enemy, theMainUiUnit.unit);
			if(dist <= theMainUiUnit.unit.rangeAttack && !enemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INATTACKABLE) && !enemy.hasSpecUnitAction(Unit.ESpecUnitAction.IS_INDESTRUCTABLE)) {
				res = true;
				Log.e("AUTO", "enemy re activated: reachable by your weapon: dangerous?:" + res + ", enemy:" + enemy.logMe() + "  distance:" + dist);
			}
		}
		return res;
	}


	/**
	 * Returns true if any selected unit still has movement. Otherwise it returns the passed-in
	 * flag unchanged, so a true input always stays true.
	 */
	private boolean getIfHaveNotMovedOwnUnit(ArrayList<Unit> listOfSelected, boolean haveNotMovedOwnUnit) {
		units: for(Unit unit : listOfSelected) {
			if(unit.getRemainingMovement() > 0) {
				if(unit.isCarriedCurrently()) {
					// a carried unit does not count if one of its movable carriers has already used up its movement:
					for(Unit carrier : unit.getCarriers()) {
						// The unit itself is skipped in case it appears in its own carrier list.
						// Only a carrier that can move and has no movement left disqualifies the
						// carried unit.
						if(carrier != unit && carrier.canMove() && carrier.getRemainingMovement() == 0) {
							continue units;
						}
					}
				}
				haveNotMovedOwnUnit = true;
				break;
			}
		}
		return haveNotMovedOwnUnit;
	}

	/**
	 * Fills bt.effectDefID when it is unset: first the weapon effect in slot -3, then, if a target
	 * is given, the best spell on it.
	 */
	public void postBasicTaskEffectiveExecutionsSelectWeapon(UiUnit theMainUiUnit, BasicTaskToPost bt, UiUnit ui_unit) {
		// selection of weapon / spell for attack / spell
		if(bt.effectDefID == null) {
			// set default spell (for UI) execution:
			bt.effectDefID = EffectManager.getWeaponEffectID(theMainUiUnit.unit, -3);
			// A weapon effect found here ends the method without calling setWeaponEffect. The same
			// happens when nothing is found and there is no target.
			if(bt.effectDefID == null && ui_unit != null) {
				bt.effectDefID = theMainUiUnit.unit.getBestSpellOnUnit(ui_unit.unit, true, true);
				if(bt.effectDefID == null) {
					return;
				}
			} else {
				return;
			}
		}

		// Reached only with a preset effect id or a chosen spell. That id is then stored as the
		// slot -3 weapon effect.
		EffectManager.setWeaponEffect(theMainUiUnit.unit, -3, bt.effectDefID);
	}

	/**
	 * Called when the animation of a task has stopped: refreshes the status indicators of the executing unit
	 * and runs the effective executions of the task.
	 */
	public synchronized boolean postBasicTaskAminFinish(AnimatedSprite sprite, UiUnit.Sprites spriteList, boolean bEffectOrSomethingWithNullSprite, UiUnit theMainUiUnit, int nwRow, int nwCol, BasicTaskToPost bt, boolean bSetStance) {
		// Only the unit's first sprite triggers the indicator refresh, so a unit with several
		// sprites refreshes once.
		if(sprite == theMainUiUnit.sprites.getFirstSprite()) {
			Ui.this.updateUiUnitStatusIndicators(theMainUiUnit.unit, null, false);
		}
		if(Defines.isL()) Defines.logv("ANIM", "stopped");

		return postBasicTaskEffectiveExecutions(theMainUiUnit, nwRow, nwCol, bt, bSetStance);
	}

	public void aiDebugBuild(UiUnit theMainUiUnit, int nwRow, int nwCol, BasicTaskToPost bt) {
		if(AccountFragment.isUserAskedAiDebugLv1()) {
			String ui_text = "??? task:" + bt.getTaskType();
			String prefix;
			// A null or -1 build target means the build failed and is shown with the "Fail:"
			// prefix.
			if(bt.unitToBuild == null || bt.unitToBuild == -1) {
				prefix = "Fail:";
			} else {
				ui_text = UnitSamples.getSample(bt.unitToBuild).name();
				prefix = "B:";
			}
			unitSpotDebug(IMapUiConnector.ETextType.MSG, prefix + ui_text, theMainUiUnit.unit, getGame().mWorldMap.getTileLocation(nwRow, nwCol), -1);
		}
	}

	/**
	 * Delegates with partOfSelectedUnitsTaskAndWaitLockUp set to false. The second argument is
	 * passed on as continueAiSequence.
	 */
	public void postBasicTask(BasicTaskToPost bt, boolean aiUseShortAnimationIfPartOfVisibleCourse, boolean bSetStance) {
		postBasicTask(bt, aiUseShortAnimationIfPartOfVisibleCourse, bSetStance, false);
	}

	/**
	 * Posts a task of a unit (move, attack, heal, mend, build, cast) and starts its animation.
	 *
	 * @param bt
	 */
	public boolean postBasicTask(final BasicTaskToPost bt, boolean continueAiSequence, boolean bSetStance, final boolean partOfSelectedUnitsTaskAndWaitLockUp) {
		// Returns false without changing stance when the executor has no UI unit. Past this check
		// the stance is reset even if no engine is available.
		final UiUnit theMainUiUnit = (UiUnit) bt.getUnitExecutor().uiReference;
		if(theMainUiUnit == null || theMainUiUnit.unit == null) {
			return false;
		}

		if (bSetStance) {
			bt.getUnitExecutor().stanceToNormal();
		}

		final WorldMap.TileLocation locationTarget;
		{
			WorldMap.TileLocation locationPre = new WorldMap.TileLocation(bt.getRow(), bt.getColumn());
			// Task type 2 is attack. The visual target may be moved away from the tile by the
			// attacker's accuracy against the unit standing there.
			if(bt.getTaskType() == 2) {
				Unit unitTarget = getMf().game.mWorldMap.getTileUnits()[bt.getRow()][bt.getColumn()];
				if(unitTarget != null) {
					locationPre = unitTarget.getCenterOfAttackBasedOnAccuracy(bt.getUnitExecutor(), locationPre);
					Log.e("STEALTHAI", "postbasic task attacker: " + Unit.logMeSafe(bt.getUnitExecutor()) + " target: " + Unit.logMeSafe(unitTarget));
				}
			}
			locationTarget = locationPre;
		}

		final int nwRow = locationTarget.row;
		final int nwCol = locationTarget.column;
		final int nwUnitRow = theMainUiUnit.unit.getSafeRowLATER();
		final int nwUnitCol = theMainUiUnit.unit.getSafeColLATER();

		// Inside a continued AI sequence the highlight and path stay visible between steps.
		if(!continueAiSequence) {
			highLight.hideHighlight();
			Ui.this.highLightPath.hidePath();
		}

		Ui.this.faceToDirection(theMainUiUnit.unit, locationTarget);

		final boolean isObservedInThisRound = getIsObserved(nwRow, nwCol, nwUnitRow, nwUnitCol);

		// Without a form or engine nothing is animated and false is returned. Otherwise the engine
		// lock is held while sprites are chosen and the animation starts, and the finally block
		// releases it on any exception.
		if (getMf() != null && getMf().getEngine() != null) {
			Engine.EngineLock pLock = getMf().getEngineCustom().getEngineLock();
			pLock.lock();
			try {
				AnimatedSprite arrow = spriteArrow;
				float rotation = 0;
				UiUnit.Sprites spriteList = null;
				boolean bCopyNewFirstUnitSpriteAndHide = false;
				Const.EffectDef attackEffect = null;
				PreparedSprites.PreparedSpriteHolder spriteHolderUsedAsProjectile = null;
				PreparedSprites.PreparedSpriteHolder spriteHolderOfEffectSpot = null;
				switch (bt.getTaskType()) {
					// Move: the unit's own sprites travel, so the sprite list is set and the
					// modifier acts on the unit.
					case 1:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK MOVE");
						arrow = theMainUiUnit.sprites.getFirstSprite();
						spriteList = theMainUiUnit.sprites;
						bCopyNewFirstUnitSpriteAndHide = theMainUiUnit.sprites.visible;
						break;
					case 2:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK ATTACK");
						// A ranged burning-rock attack prefers the unit's fire feature sprite and
						// falls back to the shared burn arrow.
						if (bt.getUnitExecutor().attackTypeBurningRock && bt.getUnitExecutor().isAttackRanged()) {
							spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_FIREBURN);
							if (spriteHolderUsedAsProjectile == null) {
								arrow = spriteArrowBurn;
								rotation = getProjectileRotationDefault(theMainUiUnit, nwRow, nwCol);
								spriteArrowBurn.setRotation(rotation);
								if(Defines.isL()) Defines.loge("ROTATE", "BURN rotation:" + rotation);
							} else {
								rotation = getProjectileRotation(theMainUiUnit, nwRow, nwCol, spriteHolderUsedAsProjectile);
								arrow = spriteHolderUsedAsProjectile.getSprite(mf);
								arrow.setRotation(rotation);
								if(Defines.isL()) Defines.loge("ROTATE", "NEW: ARROW BURN type rotation:" + rotation);
							}
						} else if (!bt.getUnitExecutor().isAttackRanged()) {
							arrow = theMainUiUnit.sprites.getFirstSprite();
							spriteList = theMainUiUnit.sprites;
							bCopyNewFirstUnitSpriteAndHide = theMainUiUnit.sprites.visible;
						} else {
							spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_ARROW);
							if(spriteHolderUsedAsProjectile != null) {
								rotation = getProjectileRotation(theMainUiUnit, nwRow, nwCol, spriteHolderUsedAsProjectile);
								arrow = spriteHolderUsedAsProjectile.getSprite(mf);
								arrow.setRotation(rotation);
								if(Defines.isL()) Defines.loge("ROTATE", "NEW: ARROW type rotation:" + rotation);
							} else {
								// Without a feature sprite the shared arrow is used and rotated
								// with the older formula, which has no added rotation.
								rotation = getProjectileRotationOLD(theMainUiUnit, nwRow, nwCol);
								spriteArrow.setRotation(rotation);
								if(Defines.isL()) Defines.loge("ROTATE", "ARROW rotation:" + rotation);
							}
						}

						// a weapon modifier effect may replace the default projectile:
						mustCopy: if(bt.getUnitExecutor().isAttackRanged()) {
							for(Unit.EffectAffect effect : bt.getUnitExecutor().getAttachedEffectsThatAreWeaponModifiers()) {
								if(effect.getEffectDef().projectileSpriteID != 0 && effect.getEffectDef().hasSpec(Const.ESpec.GFX_ALTER_DEFAULT_ATTACK_VISUALS)) {
									spriteHolderUsedAsProjectile = PreparedSprites.getHolder(effect.getEffectDef().projectileSpriteID);
									if(spriteHolderUsedAsProjectile != null) {
										rotation = getProjectileRotation(theMainUiUnit, nwRow, nwCol, spriteHolderUsedAsProjectile);
										arrow = spriteHolderUsedAsProjectile.getSprite(mf);
										arrow.setRotation(rotation);
										if (Defines.isL())
											Defines.loge("ROTATE", "ARROW-Effect override type rotation:" + rotation);
										break mustCopy;
									}
								}
							}
						}
						break;
					case 3:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK HEAL");
						if (isObservedInThisRound) {
							Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_HEAL);
						}
						spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.HEAL);
						if (spriteHolderUsedAsProjectile != null) {
							arrow = spriteHolderUsedAsProjectile.getSprite(mf);
						} else {
							arrow = spriteArrowHeal;
						}
						break;
					case 4:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK MEND");
						if(isObservedInThisRound) {
							Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
						}
						spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
						if (spriteHolderUsedAsProjectile != null) {
							arrow = spriteHolderUsedAsProjectile.getSprite(mf);
							// Mend sprites rotate toward the target only when their holder asks
							// for it. Heal and build sprites are never rotated here.
							if(spriteHolderUsedAsProjectile.needsRotationAlterWithDirection()) {
								rotation = getProjectileRotation(theMainUiUnit, nwRow, nwCol, spriteHolderUsedAsProjectile);
								arrow.setRotation(rotation);
							}
						} else {
							arrow = spriteArrowHeal;
						}
						break;
					// All build-like task types share the mend visuals and sound.
					case 5:
					case 7:
					case 8:
					case 9:
					case 10:
					case 11:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK BUILD_SMTH");
						if(isObservedInThisRound) {
							Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
						}
						spriteHolderUsedAsProjectile = theMainUiUnit.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
						if (spriteHolderUsedAsProjectile != null) {
							arrow = spriteHolderUsedAsProjectile.getSprite(mf);
						} else {
							arrow = spriteArrowHeal;
						}
						break;
					case 6:
						if(Defines.isL()) Defines.loge("postBasicTask" ,"TASK COONVERT/spellcast");
						// An explicit effect id wins over the unit's current weapon effect in slot
						// -3.
						if(bt.hasEffectDefIDSet()) {
							attackEffect = EffectManager.getEffectDef(bt.effectDefID);
						} else {
							attackEffect = EffectManager.getWeaponEffect(bt.getUnitExecutor(), -3);
						}
						if(attackEffect != null && attackEffect.spotAnimationSpriteID != 0) {
							spriteHolderOfEffectSpot = PreparedSprites.getHolder(attackEffect.spotAnimationSpriteID);
						} else {
							spriteHolderOfEffectSpot = null;
						}
						Const.SpriteAndHolder spriteAndHolder = null;
						mustCopy2: if(attackEffect != null) {
							if(attackEffect.hasSpec(Const.ESpec.GFX_USE_UNIT_IMAGE_AS_PROJECTILE)) {
								arrow =theMainUiUnit.sprites.getFirstSprite();
								spriteList = theMainUiUnit.sprites;
								bCopyNewFirstUnitSpriteAndHide = theMainUiUnit.sprites.visible;
								break mustCopy2;
							} else {
								// The smart projectile sets the final sprite, holder and rotation.
								// spriteArrowHeal is passed as its fallback sprite.
								spriteAndHolder = attackEffect.getSmartProjectileSprite(mf, theMainUiUnit, nwRow, nwCol, spriteArrowHeal);
								rotation = spriteAndHolder.usedFinalRotation;
								spriteHolderUsedAsProjectile = spriteAndHolder.spriteHolder;
								arrow = spriteAndHolder.sprite;
								break mustCopy2;
							}
						} else {
							arrow = spriteArrowHeal;
							spriteHolderUsedAsProjectile = null;
						}
						if(isObservedInThisRound) {
							// A projectile with its own sound pack replaces the generic convert
							// sound.
							if(spriteHolderUsedAsProjectile != null && spriteHolderUsedAsProjectile.getSoundPack() != null) {
								Sounds.playSoundFromList(getMf(), spriteHolderUsedAsProjectile.getSoundPack(),
										true);
							} else {
								Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_CONVERT);
							}
						}
						break;
					default:
						break;
				}
				// Spot animations and decor appear only when the task is observed and the user has
				// not asked for no animations.
				final boolean bVisualsShown = isObservedInThisRound && !isUserNeedsNoAnimationsButNeedsVisibility();
				final PreparedSprites.PreparedSpriteHolder spriteHolderSpotAnimation = bVisualsShown
						? getSpotAnimSpriteIfAny(spriteHolderUsedAsProjectile, spriteHolderOfEffectSpot) : null;
				final boolean addSpotAnimAfterEndOfProjectile = spriteHolderSpotAnimation != null;
				final boolean isArrowOtherThan0 = arrow != null;
				final float defaultMoveSpeed = Defines.MOVE_SPEED;
				// Speed 0 is used when the task is unseen or animations are off.
				final float moveSpeed = isObservedInThisRound && !isUserNeedsNoAnimationsButNeedsVisibility() && isUserNeedsAnimations() ? defaultMoveSpeed : 0;

				final Decor decorOverUnit = bVisualsShown ? postBasicTaskDecorOverUnitInit(theMainUiUnit, bt.getTaskType(), attackEffect, moveSpeed, nwRow, nwCol) : null;
				// Final copies are needed because the runnable below captures these values.
				final boolean bCopyNewFirstUnitSpriteAndHideCaptured = bCopyNewFirstUnitSpriteAndHide;

				final AnimatedSprite spriteCaptured = arrow;
				final PreparedSprites.PreparedSpriteHolder spriteHolderUsedAsProjectileCaptured = spriteHolderUsedAsProjectile;
				final UiUnit.Sprites spriteListCaptured = spriteList;
				final float thisRotation = rotation;

				// play the animation:
				final Runnable theMainPart = new Runnable() {
					@Override
					public void run() {
						// The attack sound is played inside the runnable so it follows the attack
						// image change.
						if(isObservedInThisRound && bt.getTaskType() == 2) {
							Log.e("ANIM", "Sound: attack");
							Sounds.playSoundFor(getMf(), theMainUiUnit, UiUnit.ESoundEvents.UNIT_ATTACK);
						}
						final Runnable runnableHolderStart = runnableAnimStart();
						final Runnable runnableHolderEnd = runnableAnimEnd(bt, continueAiSequence, partOfSelectedUnitsTaskAndWaitLockUp, theMainUiUnit, nwRow, nwCol, isObservedInThisRound, bCopyNewFirstUnitSpriteAndHideCaptured, spriteCaptured, spriteListCaptured);
						final Runnable runnableHolderSpotAdder = runnableAnimSpotStarter(nwRow, nwCol, spriteHolderSpotAnimation, addSpotAnimAfterEndOfProjectile, isArrowOtherThan0, runnableHolderStart, runnableHolderEnd);
						final IEntityModifier.IEntityModifierListener modListener = runnableEntityModifier(bCopyNewFirstUnitSpriteAndHideCaptured, spriteCaptured, spriteListCaptured, decorOverUnit, addSpotAnimAfterEndOfProjectile, runnableHolderStart, runnableHolderEnd, runnableHolderSpotAdder);
						if(Defines.isL()) Defines.loge("postBasicTask","bef reg speed:" + moveSpeed);

						// When a sprite list is set, the unit itself moves; otherwise a separate
						// projectile sprite is animated.
						boolean bUnitModifierNeeded = spriteListCaptured != null;

						if (bUnitModifierNeeded) {
							threadWithUnit(bt, theMainUiUnit, nwRow, nwCol, nwUnitRow, nwUnitCol, isObservedInThisRound, bCopyNewFirstUnitSpriteAndHideCaptured, spriteCaptured, spriteListCaptured, modListener, moveSpeed, true);
						} else {
							threadWithSprite(bt, theMainUiUnit, nwRow, nwCol, nwUnitRow, nwUnitCol, isObservedInThisRound, spriteHolderUsedAsProjectileCaptured, bCopyNewFirstUnitSpriteAndHideCaptured, spriteCaptured, spriteListCaptured, modListener, moveSpeed, thisRotation, true);
						}
					}
				};

				// an attack first changes the unit image and then runs the animation; otherwise it runs right away
				boolean bImageUpdateStarted = false;
				// For an attack, updateUiUnitImage is given the animation as a callback. If it
				// reports that it did not start, the animation runs directly below, so it is never
				// skipped.
				if(bVisualsShown && bt.getTaskType() == 2) {
					bImageUpdateStarted = updateUiUnitImage(theMainUiUnit.unit, IMapUiConnector.EUnitImageChangeReason.ATTACK, false, new Runnable() {
						@Override
						public void run() {
							theMainPart.run();
						}
					});
				}
				if(!bImageUpdateStarted) {
					theMainPart.run();
				}
			} finally {
				pLock.unlock();
			}
			return true;
		}
		return false;
	}

	public static float getProjectileRotationOLD(UiUnit theMainUiUnit, int nwRow, int nwCol) {
		// Angle in degrees from the unit to the target, with rows growing downward. Example: unit
		// at (5,5) and target (2,5) gives atan2(0,3)=0°; target (5,8) gives atan2(3,0)=90°; target
		// (8,5) gives 180°.
		float rotation = (float) Math.toDegrees(Math.atan2(-(theMainUiUnit.unit.getSafeColLATER() - nwCol), theMainUiUnit.unit.getSafeRowLATER() - nwRow));
		return rotation;
	}
	public static float getProjectileRotation(UiUnit theMainUiUnit, int nwRow, int nwCol, PreparedSprites.PreparedSpriteHolder spriteHolderUsedAsProjectile) {
		return getProjectileRotation(theMainUiUnit.unit.getSafeLocation(), new WorldMap.TileLocation(nwRow, nwCol), spriteHolderUsedAsProjectile.addRotation);
	}
	/**
	 * addAdd is in radians and is added before the conversion. Example: addAdd = π/2 with the
	 * target straight up gives 0+90 = 90°.
	 */
	public static float getProjectileRotation(WorldMap.TileLocation start, WorldMap.TileLocation target, float addAdd) {
		float rotation = (float) Math.toDegrees(addAdd + Math.atan2(-(start.column - target.column), start.row - target.row));
		return rotation;
	}
	/**
	 * Converts only the sprite's extra rotation, given in radians, to degrees. Example: π gives
	 * 180°.
	 */
	public static float getProjectileOnlyDefaultRotation(float addAdd) {
		float rotation = (float) Math.toDegrees(addAdd);
		return rotation;
	}

}
