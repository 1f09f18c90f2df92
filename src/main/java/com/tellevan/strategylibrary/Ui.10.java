package com.tellevan.strategylibrary;
import android.util.Log;
import com.tellevan.strategylibrary.ai.BasicTaskToPost;
import com.tellevan.strategylibrary.cosmetics.CosmUnitHandler;
import com.tellevan.strategylibrary.ui.SparseArrayToGsonUnitDefinition;
import com.tellevan.strategylibrary.unit.EffectManager;
import org.andengine.engine.Engine.EngineLock;
import org.andengine.entity.Entity;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier.IEntityModifierListener;
import org.andengine.entity.modifier.MoveModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.AnimatedSprite.IAnimationListener;
import org.andengine.opengl.texture.region.TiledTextureRegion;
import org.andengine.util.adt.transformation.Transformation;
import org.andengine.util.modifier.IModifier;

/**
 * Carries out game tasks visually on the AndEngine scene and reports back to the game thread when
 * each animation ends.
 */
public class Ui implements IMapUiConnector, TurnHandler.ITurnUiConnector {
    /**
     * Reset to false at the end of every posted task animation.
     */
    public boolean isUnitAnimationRunning = false;
    public Entity layerWayPoint;
    public static SparseArrayToGsonUnitDefinition unitDefinitions = null;

    public static TiledTextureRegion imgArrow;
    public static TiledTextureRegion imgArrowSword;
    public static TiledTextureRegion imgArrowHeal;
    public static TiledTextureRegion imgArrowBurn;

    public AnimatedSprite spriteArrow;
    public AnimatedSprite spriteArrowSword;
    public AnimatedSprite spriteArrowHeal;
    public AnimatedSprite spriteArrowBurn;

    public static TiledTextureRegion imgWayPoint;
    public AnimatedSprite spriteWayPoint;

    Unit[] unitList;

    /**
     * The connection to main Application
     */
    private GameForm mf = null;

    /**
     * actSpriteUnit non-null means the unit itself moves in tile coordinates. Otherwise actSprite
     * is a projectile moved in scene coordinates. oldVisibility is restored when the movement
     * finishes. animSpot, when set, plays at the destination after the movement.
     */
    class AnimDataPack {
        AnimatedSprite actSprite;
        UiUnit.Sprites actSpriteUnit;
        boolean oldVisibility;
        PreparedSprites.PreparedSpriteHolder animSpot;
    }

    /**
     * i=10 with 40 units passes the every-5th test and reports 25%. i=0 also passes and reports
     * 0%. The length check keeps the percentage from dividing by an empty list.
     */
    private void progressBarCheck(int i) {
        // update on every 5th unit
        if (unitList.length > 0
                && ((float) i / 5f == Math.floor((float) i / 5f))) {
            if (Defines.isL()
                ) {
                Defines.logv("PERCENT", "w:"
                        + Math.round((float) i / unitList.length * 100)
                        + " ul:" + unitList.length + " i:" + i);
            }

            showAiIsPlayingUpdateProgressBar(Math
                    .round((float) i / unitList.length * 100));
        }
    }

    /**
     * realise basic task visually - wait for animation end
     *
     * @param taskDestination for RANGED attack realise - target tile - null if not
     *                        used
     */
    public float postBasicTask2(BasicTaskToPost t,
                                final WorldMap.TileLocation taskDestination,
                                final boolean reAnimateUnitAtTheEnd, boolean resetStance,
                                final boolean releaseWaitLock,
                                boolean doOnlyAnimations) {
        final UiUnit u = (UiUnit) t.getUnitExecutor().uiReference;
        if (u == null)
            return 0;
        if (u.unit == null)
            return 0;

        if (resetStance)
            t.getUnitExecutor().stanceToNormal();

        WorldMap.TileLocation taskDest;
        // With no explicit destination the task's own tile is used. Ranged attacks may pass a
        // different target tile.
        if (taskDestination == null) {
            taskDest = getGame().mWorldMap.getTileLocation(t.getRow(), t.getColumn());
            // attack: aim at the target's center of attack, based on accuracy
            if (t.getTaskType() == 2) {
                Unit target = getMf().game.mWorldMap.getTileUnits()[t.getRow()][t.getColumn()];
                if (target != null)
                    taskDest = target.getCenterOfAttackBasedOnAccuracy(t.getUnitExecutor(), taskDest);
            }
        } else
            taskDest = taskDestination;

        // Read before the task runs, so the animation starts from where the unit stood.
        int fromColumn = u.unit.getSafeColLATER();
        int fromRow = u.unit.getSafeRowLATER();
        // Sounds, spot animations and duration depend on this: true only if the observer may see
        // the action and either end is on camera.
        boolean canDoVisuals = getIsObserved(taskDest.row, taskDest.column,
                fromRow, fromColumn);
        // TODO
        // need to check before doing animations if all final destination
        // sprites exist

        if (getMf() == null)
            return 0;
        if (getMf().getEngine() == null)
            return 0;

        if (Defines.isL()
            ) {
            Defines.loge("postBasicTask", "v2 before locking");
        }

        // Taken before any sprite is created, moved or given a modifier, and released only after
        // the wait. Every return above this point leaves without locking, so it never needs an
        // unlock.
        EngineLock lock = getMf().getEngineCustom().getEngineLock();
        lock.lock();

        if (Defines.isL()
            ) {
            Defines.loge("postBasicTask", "v2 after locking");
        }

        // reAnimateUnitAtTheEnd is passed as true, so the task-type switch always runs from this
        // call.
        AnimDataPack animDataPack = postBasikTaskGetProjectile(t, true, u,
                taskDest.row, taskDest.column, canDoVisuals);

        // Passes true as canDoVisuals and the real observation result as isObserved. From here,
        // only animSpot decides whether a spot animation follows the flight.
        IEntityModifierListener listener = postBasicTaskGetUnitAnimListener(t, reAnimateUnitAtTheEnd,
                releaseWaitLock, true, u, taskDest.row,
                taskDest.column, canDoVisuals, animDataPack,
                doOnlyAnimations);

        float f = Defines.MOVE_SPEED;
        if (Defines.isL()
            ) {
            Defines.loge("postBasicTask", "visible anim? need anim?:"
                    + isUserNeedsAnimations()
                    + " needs visible?:"
                    + isUserNeedsNoAnimationsButNeedsVisibility()
                    + " canDoVisuals:"
                    + "true" + "isObserved:"
                    + canDoVisuals);
        }

        // A modifier with duration 0 ends on the next engine update. Hidden, off-camera or
        // unwanted animations therefore cost no time, and the returned 0 tells the caller so.
        if (!canDoVisuals || !isUserNeedsAnimations()
                || isUserNeedsNoAnimationsButNeedsVisibility()) {
            // no visible animation: let the engine realise it as soon as possible
            f = 0;
        }

        if (Defines.isL()
            ) {
            Defines.loge("postBasicTask", "bef reg speed:" + f);
        }

        if (animDataPack.actSpriteUnit != null) {
            // Unit sprites take tile column/row directly. The projectile branch below converts to
            // scene coordinates with toScene first.
            animDataPack.actSpriteUnit.setPosition(
                    fromColumn,
                    fromRow);
            setSpriteVisibleVisuallyStealthSafe(u, animDataPack.actSpriteUnit);

            if (Defines.isL()
                ) {
                Defines.loge("postBasicTask", "reg: fromColumn" + fromColumn
                        + "toColumn" + taskDest.column + "fromRow" + fromRow
                        + "toRow" + taskDest.row);
            }

            // The modifier is registered while this thread holds Ui's monitor, and the end
            // runnable needs that same monitor to call notifyAll. So the wake-up cannot fire
            // between registering and waiting; wait() releases the monitor only once this thread
            // is already waiting.
            synchronized (this) {
                animDataPack.actSpriteUnit.registerEntityMoveModifier(f,
                        fromColumn, taskDest.column, fromRow, taskDest.row,
                        listener);
                if (!doOnlyAnimations) {
                    try {
                        if (Defines.isL()
                            ) {
                            Defines.loge("postBasicTask", "START WAIT LOCK1");
                        }
                        // The wait ends on notifyAll from the end runnable when releaseWaitLock is
                        // true, otherwise only after the 3000 ms limit. The engine lock taken
                        // above stays held for the whole wait.
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (Defines.isL()
                            )
                            Defines.loge("postBasicTask",
                                    "AFTER WAIT LOCK1 interrupt: " + Log.getStackTraceString(e)
                            );
                    }

                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "AFTER WAIT LOCK1");
                    }
                } else {
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "no wAIT LOCK: task: doOnlyAnimations");
                }
            }
        } else {
            float fromSceneX = toScene(fromColumn), fromSceneY = toScene(fromRow), toSceneX = toScene(taskDest.column), toSceneY = toScene(taskDest.row);
            animDataPack.actSprite.setPosition(fromSceneX, fromSceneY);
            animDataPack.actSprite.setVisible(true);
            synchronized (this) {
                MoveModifier m = new MoveModifier(
                        f,
                        fromSceneX,
                        toSceneX,
                        fromSceneY,
                        toSceneY,
                        listener);
                animDataPack.actSprite.registerEntityModifier(m);
                if (!doOnlyAnimations) {
                    try {
                        if (Defines.isL()
                            ) {
                            Defines.loge("postBasicTask", "START WAIT LOCK2");
                        }
                        wait(3000);
                    } catch (InterruptedException e) {
                        if (Defines.isL()
                            )
                            Defines.loge("postBasicTask",
                                    "AFTER WAIT LOCK2 interrupt: " + Log.getStackTraceString(e)
                            );
                    }
                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "AFTER WAIT LOCK2");
                    }
                } else {
                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "no wAIT LOCK2: task: doOnlyAnimations");
                    }
                }
            }
        }

        lock.unlock();
        return f;

    }

    public void setSpriteVisibleVisuallyStealthSafe(UiUnit u,
                                                    UiUnit.Sprites s) {
        s.setVisible(true);
    }

    public void setSpriteVisibleVisuallyStealthSafe(UiUnit u) {
        setSpriteVisibleVisuallyStealthSafe(u, u.sprites);
    }

    public boolean getIsObserved(int taskDestI, int taskDestJ, int fromI,
                                 int fromJ) {
        return (getMf().game.turnHandler.isCurrentObservingPlayerPlaying()
                || getMf().game.mWorldMap.isRevealedMap() || getMf().game.turnHandler.currentObservingPlayer
                .isTilesVisibleToPlayer(taskDestI, taskDestJ, fromI, fromJ))
                && (getMf().mCamera.isRectangularShapeVisible(toScene(fromJ),
                toScene(fromI), getScreenTileWidth(), getScreenTileWidth(),
                new Transformation()) || getMf().mCamera
                .isRectangularShapeVisible(toScene(taskDestJ),
                        toScene(taskDestI), getScreenTileWidth(),
                        getScreenTileWidth(), new Transformation()));
    }

    /**
     * creates the listener for the move modifier of the unit or projectile
     */
    public IEntityModifierListener postBasicTaskGetUnitAnimListener(
            final BasicTaskToPost bt, final boolean reAnimateUnitAtTheEnd,
            final boolean releaseWaitLock,
            final boolean canDoVisuals, final UiUnit u2, final int taskDestI,
            final int taskDestJ, final boolean isObserved,
            final AnimDataPack animDataPack, final boolean doOnlyAnimations) {
        final boolean animSpot = animDataPack.animSpot != null;
        final boolean animStart = animDataPack.actSprite != null;
        final Runnable runnableAnimStart = runnableAnimStart();
        final Runnable runnableAnimEnd = runnableAnimEnd2(bt,
                releaseWaitLock, u2, taskDestI,
                taskDestJ, isObserved, animDataPack, doOnlyAnimations);
        Runnable runnableAnimSpotStarter = runnableAnimSpotStarter2(
                canDoVisuals, taskDestI, taskDestJ, animDataPack, animSpot,
                animStart, runnableAnimStart, runnableAnimEnd);

        IEntityModifierListener ret = runnableEntitlyModifier2(canDoVisuals, animDataPack,
                animSpot, runnableAnimStart, runnableAnimEnd,
                runnableAnimSpotStarter);
        return ret;
    }

    public IEntityModifierListener runnableEntitlyModifier2(
            final boolean canDoVisuals, final AnimDataPack p,
            final boolean animSpot, final Runnable runnableAnimStart,
            final Runnable runnableAnimEnd, final Runnable runnableAnimSpotStarter) {
        return new IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier,
                                          IEntity pItem) {
                runnableAnimStart.run();
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier,
                                           IEntity pItem) {
                // restore the visibility the sprite had before the animation
                if (canDoVisuals && p.actSpriteUnit != null && p.actSpriteUnit.visible != p.oldVisibility
                        || p.actSprite != null && p.actSprite.isVisible() != p.oldVisibility) {
                    EngineLock lock = getMf().getEngineCustom().getEngineLock();
                    lock.lock();
                    try {
                        if (p.actSpriteUnit != null) {
                            p.actSpriteUnit.setVisible(p.oldVisibility);
                        } else
                            p.actSprite.setVisible(p.oldVisibility);
                    } finally {
                        lock.unlock();
                    }
                }
                // When the task has a spot animation, the end runnable runs only after the spot
                // finishes, not when the flight ends.
                if (!canDoVisuals || !animSpot)
                    runnableAnimEnd.run();
                else
                    runnableAnimSpotStarter.run();
            }
        };

    }

    public Runnable runnableAnimSpotStarter2(
            final boolean canDoVisuals, final int taskDestI,
            final int taskDestJ, final AnimDataPack p, final boolean animSpot,
            final boolean animStart, final Runnable runnableAnimStart,
            final Runnable runnableAnimEnd) {
        return new Runnable() {
            public void run() {
                if (!canDoVisuals
                        || !animSpot
                ) {
                    runnableAnimEnd.run();
                } else {
                    // Centres the spot sprite on the destination tile: tile centre minus half the
                    // sprite width.
                    float _x = toSceneTileCenter(taskDestJ)
                            - p.animSpot.getSprite(mf).getWidth() / 2f, _y;
                    _y = toSceneTileCenter(taskDestI) - p.animSpot.getSprite(mf).getWidth() / 2; // a
                    // quadratic
                    // so
                    // just
                    // a.getWidth()
                    p.animSpot.getSprite(mf).setPosition(_x, _y);
                    p.animSpot.getSprite(mf).setVisible(true);
                    p.animSpot.animate(mf, 50, 0,
                            new IAnimationListener() {
                                public void onAnimationStarted(
                                        AnimatedSprite pAnimatedSprite,
                                        int pInitialLoopCount) {
                                    Sounds.playSoundFromList(getMf(),
                                            p.animSpot.getSoundPack(), true);
                                    // When there was no projectile, the start runnable has not run
                                    // yet, so it runs when the spot starts.
                                    if (!animStart)
                                        runnableAnimStart.run();
                                }

                                public void onAnimationFrameChanged(
                                        AnimatedSprite pAnimatedSprite,
                                        int pOldFrameIndex, int pNewFrameIndex) {
                                }

                                public void onAnimationLoopFinished(
                                        AnimatedSprite pAnimatedSprite,
                                        int pRemainingLoopCount,
                                        int pInitialLoopCount) {
                                }

                                public void onAnimationFinished(
                                        AnimatedSprite pAnimatedSprite) {
                                    // Hidden first, so the shared spot sprite is not left on
                                    // screen after the end runnable.
                                    pAnimatedSprite.setVisible(false);
                                    runnableAnimEnd.run();
                                }
                            });

                }
            }
        };

    }

    public Runnable runnableAnimEnd2(final BasicTaskToPost bt,
                                     final boolean releaseWaitLock,
                                     final UiUnit u2, final int taskDestI,
                                     final int taskDestJ, final boolean isObserved, final AnimDataPack p,
                                     final boolean doOnlyAnimations) {
        return new Runnable() {
            public void run() {
                // With doOnlyAnimations the game-state finish step is skipped, and postBasicTask2
                // does not wait either. The animation then has no effect on the task result.
                if (!doOnlyAnimations) {
                    postBasicTaskAminFinish(p.actSprite,
                            p.actSpriteUnit, p.oldVisibility, u2,
                            taskDestI, taskDestJ, bt, isObserved);
                }

                // Cleared on every path that ends an animation, with or without a spot animation.
                isUnitAnimationRunning = false;

                if (releaseWaitLock) {
                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "RELEASE WAIT LOCK2");
                    }
                    // Wakes the thread parked in wait(3000) in postBasicTask2. It must sync on
                    // Ui.this, because that is the monitor the waiting thread used.
                    synchronized (Ui.this) {
                        Ui.this.notifyAll();
                    }
                }
            }
        };
    }

    public AnimDataPack postBasikTaskGetProjectile(BasicTaskToPost t,
                                                   boolean reAnimateUnitAtTheEnd, final UiUnit u, int taskDestI,
                                                   int taskDestJ, boolean canDoVisuals) {
        // Defaults are the plain arrow, no unit sprite and no spot. oldVisibility false makes a
        // projectile hidden again once it lands, because the finish listener restores that value.
        AnimDataPack p = new AnimDataPack();
        p.actSprite = spriteArrow;
        p.actSpriteUnit = null;
        p.oldVisibility = false;
        p.animSpot = null;

        // When false, the defaults above are returned unchanged and the plain arrow flies.
        if (reAnimateUnitAtTheEnd) {
            switch (t.getTaskType()) {
                case 1: // move
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK MOVE");
                    // The unit's own sprites move, so their current visibility is recorded and
                    // restored afterwards.
                    p.actSprite = u.sprites.getFirstSprite();
                    p.actSpriteUnit = u.sprites;
                    p.oldVisibility = p.actSpriteUnit.visible;

                    break;
                case 2: // attack
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK ATTACK");
                    if (canDoVisuals)
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_ATTACK);

                    if (t.getUnitExecutor().attackTypeBurningRock
                            && t.getUnitExecutor().isAttackRanged()) {

                        PreparedSprites.PreparedSpriteHolder attackSprite2 = u
                                .getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_FIREBURN);


                        if (attackSprite2 != null) {
                            // Feature sprites get a rotation computed for their own orientation.
                            // The break skips the shared burn arrow fallback.
                            float rotation = getProjectileRotation(u, taskDestI, taskDestJ, attackSprite2);
                            p.actSprite = attackSprite2.getSprite(mf);
                            p.actSprite.setRotation(rotation);
                            if (Defines.isL()
                                )
                                Defines.loge("ROTATE", "NEW: ARROW BURN type rotation:" + rotation);
                            break;
                        }


                        p.actSprite = spriteArrowBurn;
                        // DEFAULT ARROW (for sprites
                        // which aren't
                        // rotating)
                        float a = getProjectileRotationDefault(u, taskDestI, taskDestJ);

                        // spriteArrowBurn is one shared sprite reused by every task, so its
                        // rotation must be set again each time.
                        spriteArrowBurn.setRotation(a);
                        if (Defines.isL()
                            )
                            Defines.loge("ROTATE", "BURN rotation:" + a);
                    } else {
                        if (t.getUnitExecutor().isAttackRanged()) {

                            PreparedSprites.PreparedSpriteHolder attackSprite2 = u
                                    .getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.ATTACK_ARROW);


                            if (attackSprite2 != null) {
                                float rotation = getProjectileRotation(u, taskDestI, taskDestJ, attackSprite2);
                                p.actSprite = attackSprite2.getSprite(mf);
                                p.actSprite.setRotation(rotation);
                                if (Defines.isL()
                                    )
                                    Defines.loge("ROTATE", "NEW: ARROW type rotation:" + rotation);
                                break;
                            }
                            else {
                                // OLD DEFAULT ARROW (for sprites which aren't
                                // rotating)
                                float a = getProjectileRotationOLD(u, taskDestI, taskDestJ);
                                // p.actSprite is already spriteArrow from the defaults, so only
                                // the rotation needs setting.
                                spriteArrow.setRotation(a);
                                if (Defines.isL()
                                    )
                                    Defines.loge("ROTATE", "ARROW rotation:" + a);
                                break;
                            }

                        } else {
                            // melee attack: the unit itself moves

                            p.actSprite = u.sprites.getFirstSprite();

                            p.actSpriteUnit = u.sprites;

                            p.oldVisibility = p.actSpriteUnit.visible;
                            break;
                        }
                    }
                    // Reached only by the burning-rock path; every other attack path breaks
                    // earlier.
                    break;
                case 3: // heal
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK HEAL");
                    if (canDoVisuals) {
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_HEAL);
                    }

                    PreparedSprites.PreparedSpriteHolder healPrepared = u.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.HEAL);
                    if (healPrepared != null) {
                        p.actSprite = healPrepared.getSprite(mf);


                        break;
                    } else
                        p.actSprite = spriteArrowHeal;

                    break;
                case 4: // mend
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK MEND");
                    if (canDoVisuals) {
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                    }


                    PreparedSprites.PreparedSpriteHolder mendSprites = u.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
                    if (mendSprites != null) {
                        p.actSprite = mendSprites.getSprite(mf);

                        // Only holders that declare a direction-dependent image are rotated. Heal
                        // and build sprites are never rotated.
                        if (mendSprites.needsRotationAlterWithDirection()) {
                            float rotation = getProjectileRotation(u, taskDestI, taskDestJ, mendSprites);
                            p.actSprite.setRotation(rotation);

                        }

                    } else
                        p.actSprite = spriteArrowHeal;

                    break;
                case 5: // build tasks
                case 7:
                case 8:
                case 9:
                case 10:
                case 11:
                    if (Defines.isL()
                        )
                        Defines.loge("postBasicTask", "TASK BUILD_SMTH");
                    if (canDoVisuals) {
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_MEND_BUILD);
                    }


                    // Build tasks reuse the MEND feature sprite and the mend/build sound.
                    PreparedSprites.PreparedSpriteHolder attackSpriteBuild = u.getFeatureSprite(UiUnit.EUnitSpriteFeatureTypes.MEND);
                    if (attackSpriteBuild != null) {
                        p.actSprite = attackSpriteBuild.getSprite(mf);


                    } else
                        p.actSprite = spriteArrowHeal;

                    break;
                case 6: // convert / spellcast
                    if (Defines.isL()
                        ) {
                        Defines.loge("postBasicTask", "TASK COONVERT/spellcast");
                    }
                    if (canDoVisuals) {
                        Sounds.playSoundFor(getMf(), u, UiUnit.ESoundEvents.UNIT_CONVERT);
                    }

                    // An explicit effect ID on the task takes precedence over the executor's
                    // weapon effect.
                    Const.EffectDef def = t.hasEffectDefIDSet() ? EffectManager.getEffectDef(t.effectDefID.intValue()) : EffectManager.getWeaponEffect(t.getUnitExecutor(), -3);

                    if (def != null) {
                        // A spot ID of 0 means no spot animation. The task then ends when the
                        // projectile lands.
                        if (def.spotAnimationSpriteID != 0)
                            p.animSpot = PreparedSprites.getHolder(def.spotAnimationSpriteID);
                    }

                    if (def != null) {
                        p.actSprite = def.getSmartProjectileSprite(mf, u, taskDestI, taskDestJ, spriteArrowHeal).sprite;
                    } else
                        p.actSprite = spriteArrowHeal;
                    break;
                // Unknown task types keep the plain arrow.
                default:
                    break;
            }
        }
        return p;
    }


    /**
     * The shared projectile sprites are built from the static texture regions as they stand at
     * this call. All arrow-type tasks reuse these sprites.
     */
    void initGlobalSprites(GameForm mf) {

        spriteArrow = initArrowSprite(imgArrow);
        spriteArrowHeal = initArrowSprite(imgArrowHeal);
        spriteArrowBurn = initArrowSprite(imgArrowBurn);
        spriteArrowSword = initArrowSprite(imgArrowSword);

        spriteWayPoint = initArrowSprite(imgWayPoint, layerWayPoint);
    }

    public GameForm getMf() {
        return mf;
    }

    public void setMf(GameForm mf) {
        this.mf = mf;
    }

    public static String getImgName(int unitType) {

        return getImgName(UnitSamples.getSample(unitType));
    }

    /**
     * Null when the type has no definition or the definition gives no first image name.
     */
    public static String getImgName(Unit u) {
        if (isUnitDefinitionExists(u.type)) {

            UiUnit.UnitDefinition unitDefinitionWithCosmetics = getUnitDefinitionWithCosmetics(u);
            String imgNameFirst = unitDefinitionWithCosmetics.getImgNameFirst();
            if (imgNameFirst != null)
                return imgNameFirst;
        }

        return null;
    }

    public static UiUnit.UnitDefinition getUnitDefinitionWithCosmetics(Unit u) {
        UiUnit.UnitDefinition uiUnitDef = getUnitDefinitionDefault(u);

        // A placed unit uses its own cosmetic ID. A sample unit always uses the skin selected in
        // the account, whatever its own ID. A missing skin falls back to the default definition.
        if (u.cosmeticID > 0 && !u.isSampleUnit()) {
            UiUnit.UnitDefinition localDef = CosmUnitHandler.getSkin(u.type, u.cosmeticID);
            if (localDef != null)
                uiUnitDef = localDef;
        } else {

            // A placed unit with no cosmetic keeps the default definition.
            if (!u.isSampleUnit())
                return uiUnitDef;

            // sample units show the skin selected in the account
            int cosmetic = new AccountDataHandler().getAccountData().getSelectedCosmeticForUnit(u.type);
            if (cosmetic > 0) {
                UiUnit.UnitDefinition localDef = CosmUnitHandler.getSkin(u.type, cosmetic);
                if (localDef != null)
                    uiUnitDef = localDef;
            }

        }

        return uiUnitDef;
    }

    public static UiUnit.UnitDefinition getUnitDefinitionDefault(Unit u) {
        return getUnitDefinitionDefault(u.type);
    }

    /**
     * May return null for a type without a definition. unitDefinitions must be assigned before the
     * first call, or this throws NullPointerException.
     */
    public static UiUnit.UnitDefinition getUnitDefinitionDefault(int unitType) {
        return unitDefinitions
                .get(unitType);
    }

    public static Unit.EFacingDirection getUnitDefaultFaceDirection(Unit u) {
        UiUnit.UnitDefinition def = getUnitDefinitionWithCosmetics(u);
        // Without a per-definition facing, all units fall back to the global graphics orientation.
        if (def != null && def.uiDefinition != null && def.uiDefinition.imageFacingDirection != null)
            return def.uiDefinition.imageFacingDirection;
        else
            return Defines.GRAPHICS_MOSTLY_RIGHT ? Unit.EFacingDirection.RIGHT : Unit.EFacingDirection.LEFT;
    }

    /**
     * Null when the type has no definition or the definition has no first image data.
     */
    public static UiUnit.UiUnitMultiTiled getImgData(Unit u) {

        if (isUnitDefinitionExists(u.type)) {
            UiUnit.UnitDefinition unitDefinitionWithCosmetics = getUnitDefinitionWithCosmetics(u);
            UiUnit.UiUnitMultiTiled imgDataFirst = unitDefinitionWithCosmetics.getImgDataFirst();
            if (imgDataFirst != null)
                return imgDataFirst;
        }
        return null;
    }

}
