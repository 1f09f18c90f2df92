/*
 * Plays a plane's death as a crash: the plane sprite, plus its optional overlapping sprite, slides
 * sideways and down while rolling and leaves a trail of smoke puffs. At 0.9 s it is hidden and
 * replaced by a fragment burst and a short tinted flash. startAnim posts the work to the engine's
 * update thread. Smoke, fragments and flash are attached to ui.layerUnits, and each removes itself
 * with its own timer. The timers that drive the sequence sit on the unit sprite; a final one, 1.8
 * s after the burst (about 2.7 s in all), detaches the overlapping sprite and runs the finish
 * callback.
 */
package com.tellevan.strategylibrary.gui.animations;

import android.util.Log;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimDiePlaneCrash extends AnimAny {
    @Override
    public void startAnim(final Ui ui, final Unit unit, final AnimatedSprite originalSprite, final AnimatedSprite spriteOverlapping, boolean facingRight, final AnimationTagManager.AnimationEntry animDef, float x, float y, float angleDegrees, final Runnable onAnimationFinished) {
        // x, y and angleDegrees are unused; the work is deferred to the engine's update thread.
        ui.getMf().getEngine().runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                startAnimNowSafeInUiThread(ui, unit, originalSprite, spriteOverlapping, facingRight, animDef, onAnimationFinished);
            }
        });
    }

    public static ArrayList<String> getTags() {
        return new ArrayList<>(List.of("case:die", "t:plane", "a:any", "a:default"));
    }

    public static ArrayList<String> getParams() {
        // Fresh mutable list holding this animation's single parameter entry.
        return new ArrayList<>(List.of("smoke:4r3"));
    }

    public void startAnimNowSafeInUiThread(
            Ui ui,
            final Unit unit,
            final AnimatedSprite originalSprite,
            final AnimatedSprite spriteOverlapping,
            boolean facingRight,
            final AnimationTagManager.AnimationEntry animDef,
            final Runnable onAnimationFinished
    ) {
        Log.e("Anim", "Code - plane crash die - start");
        final int tileSize = Defines.MAP_TILE_PIXELS;
        // +1 or -1, so the slide and the roll below are mirrored with the facing.
        final float horizontalDir = facingRight ? 1f : -1f;
        // Spin direction follows facing as well.
        final float attitudeDir = facingRight ? 1f : -1f;

        // Index 0 is always the unit sprite, and the code below takes positions, texture and
        // timers from it.
        final AnimatedSprite[] allPlaneParts = (spriteOverlapping != null)
                ? new AnimatedSprite[]{originalSprite, spriteOverlapping}
                : new AnimatedSprite[]{originalSprite};
        final VertexBufferObjectManager vbom = originalSprite.getVertexBufferObjectManager();

        for (AnimatedSprite part : allPlaneParts) {
            // Stops frame cycling so the plane falls on the frame it was showing.
            part.stopAnimation();
        }

        // Rotation center at center-bottom of the plane.
        allPlaneParts[0].setRotationCenter(tileSize * 0.5f, tileSize * 1.0f);
        if (allPlaneParts.length > 1) {
            // The overlapping part pivots at the same x but twice the y offset of the unit
            // sprite's pivot, in its own local space.
            allPlaneParts[1].setRotationCenter(tileSize * 0.5f, tileSize * 2.0f);
        }

        final float initialYaw = 8f * attitudeDir;
        // A roll of 62 to 90 degrees in the facing direction; the applied rotation subtracts the 8
        // degree initial yaw, so facing right with a draw of 0.5 gives 76 - 8 = 68 degrees.
        final float crashRoll = attitudeDir * (62f + (float) Math.random() * 28f);
        // Sideways travel of 0.3 to 2.3 tiles and a vertical offset of 0.55 to 0.9 tiles, both
        // over the 0.9 s crash.
        final float crashSlideX = horizontalDir * tileSize * (0.30f + (float) Math.random() * 2.00f);
        final float crashDropY = tileSize * (0.55f + (float) Math.random() * 0.35f);
        final float crashDuration = 0.90f;
        for (AnimatedSprite part : allPlaneParts) {
            // Each part gets its own modifier instances built from the same random values, so the
            // parts move together.
            part.registerEntityModifier(new ParallelEntityModifier(
                    new MoveByModifier(crashDuration, crashSlideX, crashDropY),
                    new RotationByModifier(crashDuration, crashRoll - initialYaw)
            ));
        }

        // Trailing smoke while the plane is falling.
        final ITextureRegion smokeTex = getSmokeTexture(ui, originalSprite.getTextureRegion());
        // getSmokeTexture is called once here, and every trailing puff shares that region.
        ITimerCallback trailingSmoke = new ITimerCallback() {
            // The counter and cap are fields of the callback object, so they carry over between
            // firings of the repeating timer.
            private int spawned = 0;
            private final float maxSpawns = 12f;

            @Override
            public void onTimePassed(final TimerHandler pTimerHandler) {
                // Because spawned is checked before it is incremented, up to 13 puffs can appear.
                // The visibility check ends the trail once explodeAndVanish hides the plane at 0.9
                // s, though the repeating timer stays registered.
                if (spawned > maxSpawns || !originalSprite.isVisible()) {
                    return;
                }
                // Puffs start half a tile right of the sprite's x with up to ±12 px jitter, and
                // within ±8 px of its y.
                float startX = originalSprite.getX() + tileSize * 0.5f + (float) (Math.random() * 24 - 12);
                float startY = originalSprite.getY() + tileSize * 0.0f + (float) (Math.random() * 16 - 8);
                final Sprite puff = new Sprite(startX, startY, smokeTex, vbom);
                puff.setColor(0.55f, 0.55f, 0.55f, 0.8f);
                // An initial scale of 0.5 to 1.2, which the ScaleModifier below reads back through
                // getScaleX as its start value.
                puff.setScale((float) Math.random() * 0.7f + 0.5f);
                ui.layerUnits.attachChild(puff);
                float duration = 1.1f + (float) Math.random() * 0.8f;
                float rise = 30f + (float) Math.random() * 50f;
                puff.registerEntityModifier(new ParallelEntityModifier(
                        new MoveByModifier(duration, (float) (Math.random() * 50 - 25), -rise),
                        new AlphaModifier(duration * 0.8f, 0.9f, 0f),
                        new ScaleModifier(duration, puff.getScaleX(), 2f + (float) Math.random() * 1.8f),
                        new RotationByModifier(duration, (float) (Math.random() * 120 - 60))
                ));
                // The removal timer sits on the puff itself and fires 0.2 s after its 1.1 to 1.9 s
                // modifiers end, so a late puff can still be showing when the finish callback
                // runs.
                puff.registerUpdateHandler(new TimerHandler(duration + 0.2f, handler -> {
                    puff.detachSelf();
                    puff.setIgnoreUpdate(true);
                }));
                spawned++;
            }
        };
        // Repeats every 0.1 s, so the first trailing puff appears 0.1 s after the crash starts.
        originalSprite.registerUpdateHandler(new TimerHandler(0.10f, true, trailingSmoke));

        // A missing value falls back to a random whole count of 4, 5 or 6.
        Float smokeCount = animDef.getEffectiveValue("smoke");
        if (smokeCount == null) {
            smokeCount = (float) (4 + (int) (Math.random() * 3));
        }
        // The float count is compared directly, so a value of 4.5 would give five puffs.
        for (int i = 0; i < smokeCount; i++) {
            ITextureRegion texIn = getSmokeTexture(ui, originalSprite.getTextureRegion());
            // These puffs are placed from the unit's grid cell through Ui.toScene, not from the
            // sprite's moving position: half a tile in, minus 12, plus ±12 px of jitter.
            float startX = tileSize * 0.5f - 12f + (float) (Math.random() * 24 - 12) + Ui.toScene(unit.getSafeCol());
            float startY = Ui.toScene(unit.getSafeRow()) + tileSize * 0.0f;
            final Sprite sprite=new Sprite(startX, startY, texIn, vbom);
            sprite.setColor(0.45f, 0.45f, 0.45f, 0.85f);
            ui.layerUnits.attachChild(sprite);
            float delay = (float) Math.random() * 0.2f;
            float rise = 40f + (float) Math.random() * 50f;
            // This works out to 0.9 - delay, so 0.7 to 0.9 s for delays of 0 to 0.2 s.
            float duration = 1.9f - 1.4f -delay + 0.4f;
            // Keep smoke drift mostly vertical; allow only mild horizontal scatter.
            sprite.registerEntityModifier(
                    new DelayModifier(delay)
            );
            sprite.registerEntityModifier(
                    new ParallelEntityModifier(
                        new MoveByModifier(duration, (float) (Math.random() * 30 - 15), -rise),
                        new AlphaModifier(duration * 0.7f, 0.9f, 0f),
                        new ScaleModifier(duration, 0.8f, 2.5f + (float) Math.random() * 1.0f)
                    )
            );
            // Removed 0.2 s after its modifiers end.
            sprite.registerUpdateHandler(new TimerHandler(duration + 0.2f, handler -> {
                sprite.detachSelf();
                sprite.setIgnoreUpdate(true);
            }));
        }

        // Delayed explosion + fragment burst on impact with the ground.
        ITimerCallback explodeAndVanish = new ITimerCallback() {
            // Scheduled at 0.9 s, equal to crashDuration, so it fires as the crash movement
            // finishes.
            @Override
            public void onTimePassed(final TimerHandler pTimerHandler) {
                // Hide the original plane parts immediately.
                for (AnimatedSprite part : allPlaneParts) {
                    // Hiding the unit sprite also stops the trailing smoke through its isVisible
                    // check.
                    part.setVisible(false);
                }

                // Create fragment-based explosion using fixed tile subdivision.
                int fragPixels = Defines.MAP_TILE_PIXELS / 4;
                // 4 cells per side when the tile size is a multiple of 4, so 16 candidate
                // fragments.
                int tilesPerSide = tileSize / fragPixels;
                
                ITextureRegion sourceTex = originalSprite.getTextureRegion();
                ITexture tex = sourceTex.getTexture();
                float texX = sourceTex.getTextureX();
                float texY = sourceTex.getTextureY();
                
                // centerX - tileSize / 2 below is just the sprite's x, so each fragment starts at
                // the sprite's position plus its cell offset.
                float centerX = originalSprite.getX() + tileSize / 2f;
                float centerY = originalSprite.getY() + tileSize / 2f;
                
                int activeFragments = 0;
                for (int row = 0; row < tilesPerSide; row++) {
                    for (int col = 0; col < tilesPerSide; col++) {
                        // Skip some fragments for gaps
                        if (Math.random() > 0.45) continue;
                        
                // Only about 45% of cells reach here, around 7 of the 16.
                TextureRegion fragTex = new TextureRegion(tex, texX + col * fragPixels, texY + row * fragPixels, fragPixels, fragPixels);
                        final Sprite frag = new Sprite(
                                centerX - tileSize / 2f + col * fragPixels,
                                centerY - tileSize / 2f + row * fragPixels,
                                fragTex,
                                vbom
                        );
                        
                        // Set initial color
                        frag.setColor(0.75f, 0.75f, 0.8f, 1f);
                        // Fragments go on the units layer instead of under the plane sprite, so
                        // hiding the plane does not hide them.
                        ui.layerUnits.attachChild(frag);
                        
                        // Random outward direction
                        float randomAngle = (float)(Math.random() * Math.PI * 2);
                        // A speed of 10 to 30 over the 0.7 s flight gives 7 to 21 px of outward
                        // travel.
                        float speed = 10 + (float)(Math.random() * 20);
                        float dirX = (float) Math.cos(randomAngle) * speed;
                        float dirY = (float) Math.sin(randomAngle) * speed;
                        
                        // Animation parameters
                        float fallSpeed = 20; // gravity
                        float duration = 0.7f ;
                        
                        float dx = dirX * duration;
                        // The fixed 20 is subtracted from the vertical component, which shifts
                        // every fragment by -14 px; dirY 10 gives (10 - 20) * 0.7 = -7.
                        float dy = (dirY - fallSpeed) * duration;
                            
                        // Between -360 and 360 degrees over the flight.
                        float rotationAngle = (float)(Math.random() * 720 - 360); // random angle spread
                        
                        frag.registerEntityModifier(
                            new ParallelEntityModifier(
                                new MoveByModifier(duration, dx, dy),
                                new RotationByModifier(duration, rotationAngle),
                                new AlphaModifier(duration * 0.9f , 1, 0),
                                new ScaleModifier(duration * 0.7f, 1, 0.2f)
                            )
                        );
                        
                        // Cleanup
                        frag.registerUpdateHandler(
                                new TimerHandler(duration + 0.15f, handler -> {
                                    // Removed 0.85 s after the burst, once the 0.63 s fade has
                                    // finished.
                                    frag.detachSelf();
                                    frag.setIgnoreUpdate(true);
                                })
                        );

                        activeFragments++;
                    }
                }
                
                // activeFragments only feeds this log line.
                Log.d("Anim", "Explosion created " + activeFragments + " visible fragments");
                
                // Brief flash to accompany explosion
                final Sprite flash = new Sprite(centerX - tileSize, centerY - tileSize, sourceTex, vbom);
                flash.setColor(1f, 0.85f, 0.5f, 0.6f);
                flash.registerEntityModifier(new AlphaModifier(0.25f, 0.6f, 0));
                ui.layerUnits.attachChild(flash);
                flash.registerUpdateHandler(
                        new TimerHandler(0.3f, handler -> {
                            // Detached at 0.3 s, just after its fade ends.
                            flash.detachSelf();
                            flash.setIgnoreUpdate(true);
                        })
                );
                
                // Complete animation sequence
                originalSprite.registerUpdateHandler(
                        new TimerHandler(1.80f, new ITimerCallback() {
                            @Override
                            public void onTimePassed(final TimerHandler pTimerHandler) {
                                // Runs 1.8 s after the burst, after every fragment and the flash
                                // have been removed; only the overlapping sprite is detached,
                                // while the unit sprite stays attached but hidden.
                                Log.e("Anim", "Code - plane crash die - done");
                                if (spriteOverlapping != null) {
                                    spriteOverlapping.detachSelf();
                                    spriteOverlapping.setIgnoreUpdate(true);
                                }
                                if (onAnimationFinished != null) {
                                    onAnimationFinished.run();
                                }
                            }
                        })
                );
            }
        };
        
        // Schedule explosion when the crash movement ends
        originalSprite.registerUpdateHandler(new TimerHandler(0.90f, explodeAndVanish));
    }
}
