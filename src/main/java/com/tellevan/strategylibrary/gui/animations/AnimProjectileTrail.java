/*
 * Draws a smoke trail behind a moving sprite. startAnim defers to the engine update thread, where
 * startAnimNowSafeInUiThread reads the spacing, life, size, rotation and scale parameters from the
 * animation entry and attaches a per-frame handler to the sprite. Each frame the handler measures
 * how far the sprite's scene center moved. Whenever the accumulated distance covers one or more
 * spacing steps, it spawns that many puffs spread evenly along that frame's segment. Each puff
 * fades, grows and turns in parallel over its lifetime, then detaches itself shortly afterwards.
 */
package com.tellevan.strategylibrary.gui.animations;

import android.util.Log;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimProjectileTrail extends AnimAny {

    /**
     * Posts the work through runOnUpdateThread, so the sprite handler is registered and puffs are
     * attached on the engine's update thread rather than the caller's.
     */
    @Override
    public void startAnim(Ui ui, Unit unit, AnimatedSprite originalSprite,
                          AnimatedSprite secondarySprite, boolean provideSecondarySprite, AnimationTagManager.AnimationEntry entry,
                          float frameDuration, float timeShift, float baseRotationRadians, Runnable onComplete) {
        ui.getMf().getEngine().runOnUpdateThread(() ->
                startAnimNowSafeInUiThread(ui, unit, originalSprite, secondarySprite, provideSecondarySprite,
                        entry, frameDuration, timeShift, baseRotationRadians, onComplete));

    }

    /**
     * Default tags in prefix:value form, matching the case:, t: and a: prefix groups that
     * AnimationTagManager compares.
     */
    public static ArrayList<String> getTags() {
        return new ArrayList(List.of("case:projectile", "t:missile_big", "a:default"));
    }

    /**
     * Default parameter strings in name:value form; each number equals the fallback that
     * startAnimNowSafeInUiThread uses when the parameter is absent.
     */
    public static ArrayList<String> getParams() {
        return new ArrayList(List.of(AnimationTagManager.PARAM_SPACING + ":6.0", AnimationTagManager.PARAM_LIFE + ":0.9", AnimationTagManager.PARAM_SIZE + ":8.0"));
    }

    public void startAnimNowSafeInUiThread(Ui ui, Unit unit,
                                           AnimatedSprite originalSprite, AnimatedSprite secondarySprite, boolean provideSecondarySprite, AnimationTagManager.AnimationEntry entry,
                                           float frameDuration, float timeShift,
                                           float baseRotationRadians, Runnable onComplete) {
        // With no sprite there is nothing to follow, so the completion callback still runs and the
        // caller is not left waiting.
        if (originalSprite == null) {
            if (onComplete != null) onComplete.run();
            return;
        }

        VertexBufferObjectManager vbo = originalSprite.getVertexBufferObjectManager();
        ITextureRegion puffRegion = getTextureFor(ui, originalSprite.getTextureRegion(), entry.getTextualValue(AnimationTagManager.PARAM_TX));
        // Each getEffectiveValueWithDefault call draws base plus a random share of the range once,
        // here, so every puff of this trail shares the same spacing, lifetime, size and scale;
        // only the per-puff spin is randomised later.
        final float spacing = entry.getEffectiveValueWithDefault(AnimationTagManager.PARAM_SPACING, 6.0f);
        SpriteParams sp = new SpriteParams();
        sp.lifetime = entry.getEffectiveValueWithDefault(AnimationTagManager.PARAM_LIFE, 0.9f);
        sp.baseRotation = baseRotationRadians;
        sp.size = entry.getEffectiveValueWithDefault(AnimationTagManager.PARAM_SIZE, 8.0f);
        sp.rotation = entry.getEffectiveValueWithDefault(AnimationTagManager.PARAM_ROTATION, 90f);
        sp.scaleTo = entry.getEffectiveValueWithDefault(AnimationTagManager.PARAM_SCALE_TO, 2.2f);
        Log.e("ANIM","sprite params:" + sp.logMe());
        // A value of -1 in lastPos marks that no frame has been seen yet; one-element arrays let
        // the anonymous handler update state captured from this method.
        float[] lastPos = new float[]{-1, -1};
        float[] distanceAccumulator = {0};

        originalSprite.registerUpdateHandler(new IUpdateHandler() {
            @Override
            public void onUpdate(float pSecondsElapsed) {
                // The trail ends by itself: once the sprite is hidden or detached, the handler
                // unregisters itself.
                if (!originalSprite.isVisible() || !originalSprite.hasParent()) {
                    originalSprite.unregisterUpdateHandler(this);
                    return;
                }

                float[] currentPos = originalSprite.getSceneCenterCoordinates();
                float x = currentPos[0];
                float y = currentPos[1];

                // The first frame only records the start point, because no distance can be
                // measured yet.
                if (lastPos[0] < 0) {
                    lastPos[0] = x;
                    lastPos[1] = y;
                    return;
                }

                float dx = x - lastPos[0];
                float dy = y - lastPos[1];
                float distance = (float) Math.hypot(dx, dy);

                // A frame without movement leaves both the accumulator and lastPos unchanged.
                if (distance <= 0) return;

                distanceAccumulator[0] += distance;

                // Example: with spacing 6, a leftover of 1 and a 14-unit move, the sum is 15,
                // giving 2 puffs and a remainder of 3 carried to the next frame. The puffs go at
                // t=0.5 and t=1.0, the segment midpoint and the current position.
                if (distanceAccumulator[0] >= spacing) {
                    int numPuffs = (int) (distanceAccumulator[0] / spacing);
                    distanceAccumulator[0] = distanceAccumulator[0] % spacing;

                    for (int i = 1; i <= numPuffs; i++) {
                        float t = (float) i / numPuffs;
                        float spawnX = lastPos[0] + dx * t;
                        float spawnY = lastPos[1] + dy * t;
                        spawnSmokePuff(ui, vbo, puffRegion, spawnX, spawnY, sp);
                    }
                }

                    // Updated after spawning, because the spawn positions interpolate from the
                    // previous point.
                    lastPos[0] = x;
                    lastPos[1] = y;

            }

            @Override
            public void reset() {
            }
        });

        // Runs right after the handler is registered, not when the trail ends; the trail keeps
        // going until the sprite is hidden or detached.
        if (onComplete != null)
            onComplete.run();
    }

    /**
     * Creates one self-removing puff centered on (x, y), with modifiers taken from the trail's
     * shared parameters.
     */
    private void spawnSmokePuff(Ui ui, VertexBufferObjectManager vbo, ITextureRegion region,
                                float x, float y, SpriteParams baseParams) {

        // Sprite erstellen & positionieren
        Sprite puff = new Sprite(0, 0, region, vbo);
        // Offsets by half the sprite's width and height so the puff's center, not its corner, sits
        // on the spawn point.
        puff.setPosition(x - puff.getWidth() / 2, y - puff.getHeight() / 2);
        puff.setColor(0.85f, 0.85f, 0.85f, 0.7f);
        // Scale maps the texture's width to size units; for example, size 8 on a 32-wide region
        // gives 0.25, and scaleTo 2.2 then grows it to 0.55.
        float baseScale = baseParams.size / region.getWidth();
        puff.setScale(baseScale);
        puff.setRotation(baseParams.baseRotation);
        // Puffs go on the overlap layer when it exists, otherwise on the unit layer.
        if (ui.layerOverlaps != null) ui.layerOverlaps.attachChild(puff);
        else ui.layerUnits.attachChild(puff);

        List<IEntityModifier> mods = new ArrayList<>();

        // Fade out
        mods.add(new AlphaModifier(baseParams.lifetime, 0.7f, 0f));

        // Skalieren
        if (baseParams.scaleTo > 0) {
            mods.add(new ScaleModifier(baseParams.lifetime, baseScale, baseScale * baseParams.scaleTo));
        }

        // Random Rotation (kommt aus Params)
        if (baseParams.rotation > 0) {
            // Spin is drawn uniformly from [-rotation/2, rotation/2) for each puff; for example,
            // 90 gives a turn of between -45 and 45 over the lifetime.
            mods.add(new RotationByModifier(baseParams.lifetime,
                    (float) (Math.random() * baseParams.rotation - (baseParams.rotation / 2))
            ));
        }

        if (!mods.isEmpty()) {
            puff.registerEntityModifier(new ParallelEntityModifier(mods.toArray(new IEntityModifier[0])));
        }

        // Wichtig: Sprite wirklich sauber entfernen
        puff.registerUpdateHandler(new TimerHandler(baseParams.lifetime + 0.1f, t -> {
            // The timer fires 0.1 s after the modifiers end, so the fade completes before the puff
            // is detached; ignoring updates afterwards stops any further work on it.
            puff.detachSelf();
            puff.setIgnoreUpdate(true);
        }));

    }

    /**
     * Holds the values shared by every puff of one trail; logMe only returns toString.
     */
    private static class SpriteParams {
        public float baseRotation;
        public float lifetime;
        public float size;
        public float scaleTo;
        public float rotation;

        public String logMe() {
            return toString();
        }

        @Override
        public String toString() {
            return "SpriteParams {" +
                    "baseRotation=" + baseRotation +
                    ", lifetime=" + lifetime +
                    ", size=" + size +
                    ", scaleTo=" + scaleTo +
                    ", rotation=" + rotation +
                    '}';
        }
    }
}
