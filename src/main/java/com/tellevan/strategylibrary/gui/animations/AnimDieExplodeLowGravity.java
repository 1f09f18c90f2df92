/*
 * Plays a unit death by cutting the sprite's current texture frame into a grid of small square
 * pieces, keeping roughly seven in ten at random, and flinging each piece outward while it spins,
 * rescales and fades. startAnim only posts the work to the engine's update thread. There,
 * startAnimNowSafeInUiThread fades the sprite, attaches the pieces as its children and schedules
 * timers on it. Each piece is detached by its own timer, and a last timer on the sprite hides it
 * and runs the finish callback after every piece is gone.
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
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

public class AnimDieExplodeLowGravity extends AnimAny{
    @Override
    public void startAnim(final Ui ui, final Unit unit, final AnimatedSprite originalSprite, final AnimatedSprite spriteOverlapping, boolean facingRight, final AnimationTagManager.AnimationEntry animDef, float x, float y, float angleDegrees, final Runnable onAnimationFinished) {
        // The x, y and angleDegrees arguments are not used; the work is deferred so the entity
        // tree is changed from the engine's update thread.
        ui.getMf().getEngine().runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                startAnimNowSafeInUiThread(ui, unit, originalSprite, spriteOverlapping, facingRight, animDef, onAnimationFinished);
            }
        });
    }

    public static ArrayList<String> getTags()
    {
        // Returns a fresh mutable list on each call, so a caller may change it without touching
        // anyone else's list.
        ArrayList<String> ret=new ArrayList<>(List.of("case:die", "t:spaceship","a:explosion","a:default"));
        return ret;
    }

    public static ArrayList<String> getParams()
    {
        ArrayList<String> ret=new ArrayList<>();
        return ret;
    }


    public void startAnimNowSafeInUiThread( Ui ui,Unit unit, final AnimatedSprite originalSprite, final AnimatedSprite spriteOverlapping, boolean facingRight, AnimationTagManager.AnimationEntry animDef, final Runnable onAnimationFinished) {
        final int fragmentSize = 8; // Small fragments for disintegration
        // Cells per side; integer division drops any remainder, so a tile size that is not a
        // multiple of 8 leaves an uncut strip at the right and bottom edges.
        final int tilesPerSide = Defines.MAP_TILE_PIXELS / fragmentSize; // Grid dimensions

        originalSprite.registerEntityModifier(new AlphaModifier(0.12f, 1, 0)); // Fades out quickly
        ITexture t=originalSprite.getTextureRegion().getTexture();
        // Pieces are cut relative to the region's own texture origin, so they copy the frame
        // currently shown, not the top-left of the whole texture.
        float x=originalSprite.getTextureRegion().getTextureX();
        float y=originalSprite.getTextureRegion().getTextureY();
        VertexBufferObjectManager vertexBufferObjectManager = originalSprite.getVertexBufferObjectManager();
        for (int row = 0; row < tilesPerSide; row++)
            for (int col = 0; col < tilesPerSide; col++)
            {
                // Skips about 30% of cells at random so the burst has gaps.
                if (Math.random()>0.7)continue;
                TextureRegion tr =new TextureRegion(t,x+fragmentSize*col, y+fragmentSize*row,fragmentSize, fragmentSize);
                // Positions are in the parent sprite's local space, so col and row times 8 puts
                // each piece over the cell it was cut from; col 2, row 1 starts at (16, 8).
                final Sprite fragment=new Sprite(fragmentSize*col, fragmentSize*row, tr, vertexBufferObjectManager);

                originalSprite.attachChild(fragment);  // TODO: use layer, not unit

                // You should create the new sprite in the correct layer
                float randomAngle = (float) (Math.random() * Math.PI * 2);
                // A radius between 40 and 130 used as a speed: times the 1.7 s duration it gives a
                // total flight of 68 to 221 pixels.
                float randomRadius = (float) (Math.random() * 90) + 40;
                float dx = (float) Math.cos(randomAngle) * randomRadius;
                float dy = (float) Math.sin(randomAngle) * randomRadius;

                // 3. Create Modifiers for movement and animation
                float duration = 1.7f;
                float rotatePower=(float)(Math.random()*400-200);
                float spaceableStart=(float)Math.random()*0.4f+0.9f;
                // 4. Apply modifiers and a cleanup handler
                float startScale=spaceableStart;
                // With a start scale between 0.9 and 1.3, the bloated scale is 1.17 to 1.69 and
                // the end scale 0.27 to 0.39.
                float bloatedScale=(1.3f*spaceableStart);
                float endScale=spaceableStart*0.3f;
                fragment.registerEntityModifier(
                        new ParallelEntityModifier(
                                // Flies out
                                new MoveByModifier(duration, dx*duration, dy*duration),

                                // Spins
                                new RotationByModifier(duration, rotatePower*duration),

                                // Scale
                                new ScaleModifier(duration * 0.4f, startScale, bloatedScale),
                                new ScaleModifier(duration * 0.6f, bloatedScale, endScale),

                                // Fades out
                                new AlphaModifier(duration * 0.9f, 1, 0)
                        )
                );

                // Register a handler to remove the fragment from the entity tree after its animation is done
                originalSprite.registerUpdateHandler(new TimerHandler(duration + 0.15f, new ITimerCallback() {
                    @Override
                    public void onTimePassed(TimerHandler pTimerHandler) {
                        // Fires at 1.7 + 0.15 = 1.85 s, after the fade has reached zero; ignoring
                        // updates stops the piece's modifiers and handlers from running.
                        fragment.detachSelf();
                        fragment.setIgnoreUpdate(true); // Stops further updates.
                    }
                }));

            }

        // After animation finishes - delete real sprite and invoke callback
        originalSprite.registerUpdateHandler(new TimerHandler(1.95f,(TimerHandler t2)-> {
            // The 1.95 s delay lands after every piece's 1.85 s removal, so the callback runs with
            // the fragments gone; the sprite is only hidden here, not detached.
            Log.e("Anim", "Code - pixel explosion die - done");
                originalSprite.setVisible(false);
                if (onAnimationFinished != null) onAnimationFinished.run();
        }));
    }

}
