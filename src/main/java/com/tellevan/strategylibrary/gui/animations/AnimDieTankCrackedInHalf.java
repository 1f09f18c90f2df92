/*
 * Plays a cracked-in-half death effect for a vehicle sprite. The sprite flashes and darkens, two
 * half-width child sprites cut from its current frame part slightly, tilt apart and fade, an
 * inherited central explosion plays, and gray smoke puffs rise and grow. startAnim hands off to
 * the engine's update thread, and startAnimNowSafeInUiThread then registers every modifier and
 * timer at once. Captured locals carry the state into the callbacks. A 1.6 s timer detaches the
 * halves and calls onDone, while the base sprite fades on its own modifier and stays attached.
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

public class AnimDieTankCrackedInHalf extends AnimAny
{

    /**
     * Scheduling through runOnUpdateThread keeps entity-tree changes on the engine's update
     * thread. Nothing is built before this returns.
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
     * Returns a new mutable list each time, so edits by a caller do not leak into later calls.
     */
    public static ArrayList<String> getTags()
    {
        return new ArrayList<>(List.of("case:die", "t:vehicle", "a:explosion", "a:default"));
    }

    /**
     * The smoke entry matches the getEffectiveValue lookup further down. A new list is created per
     * call.
     */
    public static ArrayList<String> getParams()
    {
        return new ArrayList<>(List.of("smoke:4r3", "explosion:3r3"));
    }


    /**
     * Must run on the update thread. onDone, when not null, is invoked exactly once by the cleanup
     * timer.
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
        float baseX = sprite.getTextureRegion().getTextureX();
        // The split uses the region origin of the frame showing at this moment, not a fixed frame.
        float baseY = sprite.getTextureRegion().getTextureY();

        // Split tank image into left/right halves
        float halfW = tPx / 2;
        // halfW is an integer quotient: 32 px yields 16 px halves, while an odd width such as 33
        // also yields 16 and skips the last column.
        TextureRegion left  = new TextureRegion(tex, baseX, baseY, halfW, tPx);
        TextureRegion right = new TextureRegion(tex, baseX + halfW, baseY, halfW, tPx);

        // If the tank is facing left, swap halves so the visual split matches direction
        TextureRegion partL = dirRight ? left : right;
        TextureRegion partR = dirRight ? right : left;

        // Left half
        Sprite A = new Sprite(0, 0, partL, vbo);
        // For a left-facing sprite the halves trade places and each is drawn mirrored, so together
        // they reproduce the flipped image.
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
        // The same nudge, between 1.2 and 2.2 px, pushes A left and B right over 0.1 s.
        A.registerEntityModifier(new MoveByModifier(0.10f, -nudge, 0));
        B.registerEntityModifier(new MoveByModifier(0.10f,  nudge, 0));

        // Slight tilt
        float tilt = (float)(Math.random() * 6f - 3f);
        // Opposite rotations of up to 3 degrees over 0.13 s make the crack open at an angle.
        A.registerEntityModifier(new RotationByModifier(0.13f, -tilt));
        B.registerEntityModifier(new RotationByModifier(0.13f,  tilt));

        // Fade out while the color drifts from white to black
        ParallelEntityModifier fadeOutFast = new ParallelEntityModifier(
                new AlphaModifier(1.6f, 1f, 0f),
                new ColorModifier(1.6f, Color.WHITE, Color.BLACK));

        // The halves get deep copies and the base sprite takes the original, since each modifier
        // instance tracks its own elapsed time and must belong to one entity.
        A.registerEntityModifier(fadeOutFast.deepCopy());
        B.registerEntityModifier(fadeOutFast.deepCopy());
        sprite.registerEntityModifier(fadeOutFast);

        // Central flash above view
        explosionCentral(ui, sprite, partL, animationEntry);

        // Smoke puffs rising from the wreck
        Float smokeAmount = animationEntry.getEffectiveValue("smoke");
        // The fallback adds 0, 1 or 2 to 4, so 4 to 6 puffs appear when no smoke value is set.
        if(smokeAmount == null) smokeAmount = 4f + (float)((int)(Math.random() * 3f));
        // Because the Float is compared against an int counter, a value like 3.2 still produces
        // four puffs.
        for(int CI = 0; CI < smokeAmount; CI++)
        {
            ITextureRegion t = getSmokeTexture(ui, partL);
            // Puffs start near the horizontal center, between tPx/2 - 24 and tPx/2, at 30% of the
            // tile height, in the base sprite's local space.
            Sprite smoke = new Sprite(tPx / 2f - 12 + (float)(Math.random() * 24 - 12),
                    tPx / 2f * 0.6f, t, vbo);
            smoke.setColor(0.45f, 0.45f, 0.45f, 0.85f);
            sprite.attachChild(smoke);
            // A delay of 0.1 to 0.4 s and a rise of 40 to 90 px; with dur = 1.5 - delay, a 0.25 s
            // delay gives dur 1.25 s.
            float delay = (float)Math.random() * 0.3f + 0.1f;
            float rise = (float)Math.random() * 50f + 40f;
            float dur = 1.2f - delay + 0.3f;
            smoke.registerEntityModifier(new DelayModifier(delay));
            // The alpha modifier runs only 0.7 * dur, so a puff is invisible before it finishes
            // rising and scaling.
            smoke.registerEntityModifier(new ParallelEntityModifier(
                    new MoveByModifier(dur, (float)(Math.random() * 30.0f - 15.0f), -rise),
                    new AlphaModifier(dur * 0.7f, 0.9f, 0f),
                    new ScaleModifier(dur, 0.8f, 2.5f + (float)Math.random() * 1.0f)
            ));
            // Each puff is detached after dur + 0.2 s, never later than 1.6 s.
            sprite.registerUpdateHandler(new TimerHandler(dur + 0.2F, (h) -> {
                // Hosted on the parent, the handler still fires after the puff is detached.
                // Ignoring updates keeps the detached puff from stepping its leftover modifiers.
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
                // Only A and B are removed here. Smoke puffs clean themselves up, and the base
                // sprite remains in place.
                A.detachSelf();    A.setIgnoreUpdate(true);
                B.detachSelf();    B.setIgnoreUpdate(true);
                // The callback runs on the update thread, because timer handlers fire there. It is
                // skipped when null.
                if (onDone != null) onDone.run();
            }
        }));
    }
}
