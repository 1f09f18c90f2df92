/*
 * Plays a collapsing death effect: the unit sprite fades out within 0.12 s while horizontal strips
 * of its current texture frame take its place as child sprites. Each strip waits a staggered
 * delay, then squashes, slides down and right, and half-fades before it is detached. startAnim
 * posts the work to the engine's update thread, and startAnimNowSafeInUiThread creates every
 * strip, delay listener and removal timer in one pass. A final timer, sized from the strip count,
 * hides the base sprite and then runs the callback.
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
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.util.modifier.IModifier;

public class AnimDieShrinking extends AnimAny
{

    /**
     * Defers to the update thread, so strips and handlers are created there; the method returns
     * immediately.
     */
    @Override
    public void startAnim(Ui ui, Unit unit, AnimatedSprite animatedSprite, AnimatedSprite animSprite, boolean b, AnimationTagManager.AnimationEntry animationEntry, float v, float v1, float v2, Runnable runnable)
    {
        Ui finalUi = ui;
        finalUi.getMf().getEngine().runOnUpdateThread(new Runnable() {
            @Override
            public void run()
            {
                startAnimNowSafeInUiThread(finalUi, unit, animatedSprite, animSprite, b, animationEntry, runnable);
            }
        });
    }

    /**
     * Builds a fresh mutable list on each call; the tag strings are used as written.
     */
    public static ArrayList<String> getTags()
    {
        return new ArrayList<>(List.of("case:die", "t:shitfoot","a:any"));
    }

    /**
     * There are no tunable parameters; the collapse below reads nothing from animationEntry.
     */
    public static ArrayList<String> getParams()
    {
        return new ArrayList<>();
    }


    /**
     * runnable may be null. Otherwise it is called once, from the final timer, after the base
     * sprite is hidden.
     */
    public void startAnimNowSafeInUiThread(Ui ui, Unit unit, AnimatedSprite animatedSprite, AnimatedSprite animSprite, boolean b, AnimationTagManager.AnimationEntry animationEntry, Runnable runnable)
    {
        Log.e("Anim", "Code - collapsing die (child slices) - start");

        final ITexture tex = animatedSprite.getTextureRegion().getTexture();
        final int tPx = Defines.MAP_TILE_PIXELS;

        // Slice height: roughly 8 slices total
        final int targetSlices = 8;
        // tPx / targetSlices is integer division, so Math.round gets a whole number: 32 and 38
        // both give 4. tPx must be at least 8, or sliceH is 0 and the next line divides by zero.
        final int sliceH = Math.round(tPx / targetSlices);
        // Ceiling division makes the strips cover the whole tile. For 38 px, (38 + 3) / 4 = 10
        // strips, and the last, at srcY 36, is cut to 2 px by the min below.
        final int numSlices = (tPx + sliceH - 1) / sliceH;

        // Quickly fade out the main sprite, the slices take over
        animatedSprite.registerEntityModifier(new AlphaModifier(0.12f, 1f, 0f));

        for (int i = 0; i < numSlices; i++) {
            final int srcY = i * sliceH;
            final int h = Math.min(sliceH, tPx - srcY);

            TextureRegion reg = new TextureRegion(
                    tex,
                    animatedSprite.getTextureRegion().getTextureX(),
                    animatedSprite.getTextureRegion().getTextureY() + srcY,
                    tPx, h
            );

            Sprite slice = new Sprite(0, srcY, reg, animatedSprite.getVertexBufferObjectManager());
            // Each strip keeps srcY as its y but gets a random x in [-1.5, 1.5) px, so the edges
            // are ragged from the first frame.
            slice.setX((float)(Math.random() * 3 - 1.5));
            animatedSprite.attachChild(slice);

            // Staggered collapse start with slight randomness
            float delay  = i * 0.06f * (0.8f + (float)Math.random() * 0.4f);

            // finalI1 is numSlices for the top strip (i 0) and 1 for the bottom, so upper strips
            // fall farther.
            int finalI1 = numSlices - i;
            // The collapse is registered from the delay's finished listener, so it truly waits for
            // the delay to end.
            slice.registerEntityModifier(new DelayModifier(delay, new IEntityModifier.IEntityModifierListener() {
                @Override
                public void onModifierStarted(IModifier<IEntity> iModifier, IEntity iEntity)
                {

                }

                @Override
                public void onModifierFinished(IModifier<IEntity> iModifier, IEntity iEntity)
                {
                    // With 8 strips, the top one falls 6 * (8/7)^1.3 ≈ 7.1 px and the bottom one 6
                    // * (1/7)^1.3 ≈ 0.48 px. The x drift is half of that.
                    float fallDist = 6 * (float)Math.pow((float)finalI1 /(numSlices-1f), 1.3);
                    Math.random();

                    // Squish + half-dist drift while falling slightly
                    slice.registerEntityModifier(
                            new ParallelEntityModifier(
                                    new ScaleModifier(0.120000005f, 1.0f, 0.85f, 1.0f, 1.0f),
                                    new MoveByModifier(0.16000001f,  fallDist/2,  fallDist),

                                    // fade
                                    new AlphaModifier(0.17999999f, 1f, 0.5f)
                            )
                    );

                    // The strip is removed 0.4 s after its delay ends, well after the three
                    // modifiers, which take at most 0.18 s.
                    slice.registerUpdateHandler(new TimerHandler(0.4f, new ITimerCallback() {
                        @Override
                        public void onTimePassed(TimerHandler pTimerHandler)
                        {
                            slice.detachSelf();
                            slice.setIgnoreUpdate(true);
                        }
                    }));

                }
            }));
        }


        // After all slices are gone, hide the base sprite
        animatedSprite.registerUpdateHandler(new TimerHandler(numSlices * 0.06f + 0.2f + 0.3f, new ITimerCallback()
        {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler)
            {
                Log.e("Anim", "Code - collapsing die - done");
                // With 8 strips this fires at 8 * 0.06 + 0.5 = 0.98 s, after the latest strip
                // removal at about 0.504 + 0.4 ≈ 0.90 s.
                animatedSprite.setVisible(false);
                if (runnable != null)
                    runnable.run();
            }
        }));

    }
}
