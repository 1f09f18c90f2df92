/*
 * Plays a break-apart death effect on a unit sprite: the sprite flashes, darkens and fades while
 * two half-width copies of its current texture frame drift apart, tilt and fade, with an inherited
 * central explosion and several rising smoke puffs. startAnim only schedules the work on the
 * engine's update thread, where startAnimNowSafeInUiThread builds every child sprite, modifier and
 * timer in one pass. All state lives in locals captured by the timer callbacks. After 1.6 s the
 * halves are detached and onDone runs; the base sprite stays attached, faded by its own 1.6 s
 * alpha modifier.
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
import org.andengine.entity.modifier.ColorModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.color.Color;

public class AnimDieShipBreak extends AnimAny
{

    /**
     * Posts the work through runOnUpdateThread, so children, modifiers and handlers are added on
     * the engine's update thread rather than the caller's. The method returns before anything has
     * been built.
     */
    @Override
    public void startAnim(Ui ui, Unit unit, AnimatedSprite sprite, AnimatedSprite visSprite, boolean dirRight, AnimationTagManager.AnimationEntry animationEntry, float minV, float maxV, float duration, Runnable onDone)
    {
        ui.getMf().getEngine().runOnUpdateThread(new Runnable() {
            @Override
            public void run()
            {
                startAnimNowSafeInUiThread(ui, unit, sprite, visSprite, dirRight, animationEntry, onDone);
            }
        });
    }

    /**
     * Returns a fresh mutable list on each call, so a caller may change it without affecting later
     * calls.
     */
    public static ArrayList<String> getTags()
    {
        return new ArrayList<>(List.of("case:die", "t:ship", "a:explosion", "a:default"));
    }

    /**
     * The smoke key here is the same one looked up through getEffectiveValue below. A fresh list
     * is built on each call.
     */
    public static ArrayList<String> getParams()
    {
        return new ArrayList<>(List.of("smoke:4r3", "explosion:3r3"));
    }


    /**
     * Expects to run on the update thread (see startAnim). onDone may be null; otherwise it is
     * called once, from the 1.6 s cleanup timer.
     */
    public void startAnimNowSafeInUiThread(Ui ui, Unit unit, AnimatedSprite sprite, AnimatedSprite visSprite, boolean dirRight, AnimationTagManager.AnimationEntry animationEntry, Runnable onDone)
    {
        Log.e("Anim", "Code - tank crack/smoke die - start");
        int tPx = Defines.MAP_TILE_PIXELS;

        // "Crack" moment: quick red/orange flash on base color, then back to normal
        sprite.registerEntityModifier(new SequenceEntityModifier(
                new ColorModifier(0.12f, 1f, 1f, 1f,  1.4f, 0.60f, 0.30f), // red/orange hit
                new ColorModifier(0.18f, 1.4f, 0.60f, 0.30f,  1f, 1f, 1f)  // -> white
        ));

        VertexBufferObjectManager vbo = sprite.getVertexBufferObjectManager();
        ITexture tex = sprite.getTextureRegion().getTexture();
        // The halves are cut at the sprite's current region origin, so an AnimatedSprite shows
        // whichever frame is current when the death starts.
        float baseX = sprite.getTextureRegion().getTextureX();
        float baseY = sprite.getTextureRegion().getTextureY();

        // Split tank image into left/right halves
        float halfW = tPx / 2;
        // halfW comes from integer division: a 32 px tile gives two 16 px halves, while a 33 px
        // tile also gives 16 px halves and leaves the last texel column out.
        TextureRegion left  = new TextureRegion(tex, baseX, baseY, halfW, tPx);
        TextureRegion right = new TextureRegion(tex, baseX + halfW, baseY, halfW, tPx);

        // If the tank is facing left, swap halves so the visual split matches direction
        TextureRegion partL = dirRight ? left : right;
        TextureRegion partR = dirRight ? right : left;

        // Left half
        Sprite A = new Sprite(0, 0, partL, vbo);
        // Swapping the regions and also mirroring each half keeps a left-facing image whole: the
        // right texture half sits at x 0, drawn mirrored, as it would in a flipped full sprite.
        A.setFlippedHorizontal(!dirRight);
        sprite.attachChild(A);

        // Right half
        Sprite B = new Sprite(tPx / 2f, 0, partR, vbo);
        B.setFlippedHorizontal(!dirRight);
        sprite.attachChild(B);

        // Make whole tank black
        sprite.setColor(Color.BLACK);

        // Light outward nudge
        float nudge = 1.2f + (float)(Math.random() * 1.0f);
        // nudge lies in [1.2, 2.2) px. A moves by -nudge and B by +nudge over 0.1 s, so the gap
        // opens evenly on both sides.
        A.registerEntityModifier(new MoveByModifier(0.10f, -nudge, 0));
        B.registerEntityModifier(new MoveByModifier(0.10f,  nudge, 0));

        // Slight tilt
        float tilt = (float)(Math.random() * 6f - 3f);
        // tilt lies in [-3, 3) degrees, and the halves turn by opposite amounts of it over 0.13 s.
        A.registerEntityModifier(new RotationByModifier(0.13f, -tilt));
        B.registerEntityModifier(new RotationByModifier(0.13f,  tilt));

        // Fade out while the color drifts from white to black
        ParallelEntityModifier fadeOutFast = new ParallelEntityModifier(
                new AlphaModifier(1.6f, 1f, 0f),
                new ColorModifier(1.6f, Color.WHITE, Color.BLACK));

        // Each entity gets its own instance, the original here and deep copies below, because a
        // modifier keeps its own elapsed time. One shared instance would be stepped once per
        // entity each frame.
        A.registerEntityModifier(fadeOutFast);
        B.registerEntityModifier(fadeOutFast.deepCopy());
        sprite.registerEntityModifier(fadeOutFast.deepCopy());

        // visSprite is optional. When present it fades on the same 1.6 s timing but gets no split
        // or smoke.
        if (visSprite != null)
            visSprite.registerEntityModifier(fadeOutFast.deepCopy());

        // Central flash above view
        explosionCentral(ui, sprite, partL, animationEntry);

        // Smoke puffs rising from the wreck
        Float smokeAmount = animationEntry.getEffectiveValue("smoke");
        // With no configured value, 4 + (int)(random * 3) yields 4, 5 or 6 puffs.
        if(smokeAmount == null) smokeAmount = 4f + (float)((int)(Math.random() * 3f));
        // smokeAmount is a Float compared with an int counter, so a fractional value such as 4.5
        // runs puffs 0 to 4, five in all.
        for(int CI = 0; CI < smokeAmount; CI++)
        {
            ITextureRegion t = getSmokeTexture(ui, partL);
            // x is tPx/2 - 12 plus an offset in [-12, 12), giving [-8, 16) on a 32 px tile. y is
            // 0.3 * tPx, or 9.6 px for 32, in the parent sprite's local coordinates.
            Sprite smoke = new Sprite(tPx / 2f - 12 + (float)(Math.random() * 24 - 12),
                    tPx / 2f * 0.6f, t, vbo);
            smoke.setColor(0.45f, 0.45f, 0.45f, 0.85f);
            sprite.attachChild(smoke);
            // delay lies in [0.1, 0.4) s and rise in [40, 90) px. dur = 1.5 - delay, so dur falls
            // in (1.1, 1.4] s.
            float delay = (float)Math.random() * 0.3f + 0.1f;
            float rise = (float)Math.random() * 50f + 40f;
            float dur = 1.2f - delay + 0.3f;
            smoke.registerEntityModifier(new DelayModifier(delay));
            // Sideways drift is in [-15, 15) px. Alpha reaches 0 at 70% of dur, before the move
            // and the growth to 2.5–3.5 times size finish.
            smoke.registerEntityModifier(new ParallelEntityModifier(
                    new MoveByModifier(dur, (float)(Math.random() * 30.0f - 15.0f), -rise),
                    new AlphaModifier(dur * 0.7f, 0.9f, 0f),
                    new ScaleModifier(dur, 0.8f, 2.5f + (float)Math.random() * 1.0f)
            ));
            // Each puff is removed after dur + 0.2 s, which is at most 1.6 s.
            sprite.registerUpdateHandler(new TimerHandler(dur + 0.2F, (h) -> {
                // The handler lives on the parent sprite, which keeps updating after the puff
                // leaves it. setIgnoreUpdate stops the detached puff from stepping its own
                // modifiers if it is ever updated again.
                smoke.detachSelf();
                smoke.setIgnoreUpdate(true);
            }));
        }

        // Cleanup
        sprite.registerUpdateHandler(new TimerHandler(1.6f, new ITimerCallback() {
            @Override
            public void onTimePassed(TimerHandler pTimerHandler)
            {
                Log.e("Anim", "Code - tank crack/smoke die - done");
                // Only the halves are removed here. Puffs rely on their own timers, and the base
                // sprite is neither detached nor hidden.
                A.detachSelf();    A.setIgnoreUpdate(true);
                B.detachSelf();    B.setIgnoreUpdate(true);
                // Runs on the update thread, where this timer fires. A null onDone is skipped.
                if (onDone != null) onDone.run();
            }
        }));
    }
}
