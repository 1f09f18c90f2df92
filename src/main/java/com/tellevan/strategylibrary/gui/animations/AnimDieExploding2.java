/*
 * Plays a unit death by fading the unit sprite and its optional overlapping sprite, starting a
 * central explosion through explosionCentral, and bursting both sprites' current frames into
 * fragments that drift out, spin, rescale and fade. startAnim posts the work to the engine's
 * update thread. generateFragments cuts a source sprite's frame into quarter-tile squares and
 * attaches them to a destination sprite. Fragments of the overlapping sprite therefore also hang
 * under the unit sprite and share its timers. A 0.95 s timer on the unit sprite hides both sprites
 * and runs the finish callback after every fragment has been removed.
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

public class AnimDieExploding2 extends AnimAny{
    @Override
    public void startAnim(final Ui ui, final Unit unit, final AnimatedSprite originalSprite, final AnimatedSprite spriteOverlapping, boolean facingRight, final AnimationTagManager.AnimationEntry animDef, float x, float y, float angleDegrees, final Runnable onAnimationFinished) {
        // x, y and angleDegrees are unused; the work is moved onto the engine's update thread
        // before any entity is touched.
        ui.getMf().getEngine().runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                startAnimNowSafeInUiThread(ui, unit, originalSprite, spriteOverlapping, facingRight, animDef, onAnimationFinished);
            }
        });
    }

    public static ArrayList<String> getTags()
    {
        // Builds a fresh mutable list on each call, so callers cannot affect each other.
        ArrayList<String> ret=new ArrayList<>(List.of("case:die", "t:equipment","t:non_plane","a:explosion","a:default"));
        return ret;
    }

    public static ArrayList<String> getParams()
    {
        // Fresh mutable list holding the single parameter entry this animation declares.
        ArrayList<String> ret=new ArrayList<>(List.of("explosion:3r3"));
        return ret;
    }


    public void startAnimNowSafeInUiThread( Ui ui,Unit unit, final AnimatedSprite originalSprite, final AnimatedSprite spriteOverlapping, boolean facingRight, AnimationTagManager.AnimationEntry animDef, final Runnable onAnimationFinished) {
        Log.e("Anim", "Code - pixel explosion die - start");
        // A quarter of a tile, which gives four fragments per side when the tile size is a
        // multiple of 4.
        final int fragmentSize = Defines.MAP_TILE_PIXELS / 4; // Small fragments for disintegration

        VertexBufferObjectManager vertexBufferObjectManager = originalSprite.getVertexBufferObjectManager();

        originalSprite.registerEntityModifier(new AlphaModifier(0.12f, 1, 0)); // Fades out quickly
        // The overlapping sprite is optional, and every use of it below is guarded the same way.
        if (spriteOverlapping != null)spriteOverlapping.registerEntityModifier(new AlphaModifier(0.12f, 1, 0));

        // Called before any fragment exists, with the unit sprite's current texture region and the
        // animation entry.
        explosionCentral( ui, originalSprite,  originalSprite.getTextureRegion(),  animDef);

        // Both calls pass the unit sprite as destination and a 0.7 s flight, so every fragment
        // becomes its child and the cleanup timers live on it.
        generateFragments(originalSprite, vertexBufferObjectManager, fragmentSize,0.7f,originalSprite);
        if (spriteOverlapping != null)
            generateFragments(spriteOverlapping, vertexBufferObjectManager, fragmentSize,0.7f,originalSprite);

        // After animation finishes - delete real sprite and invoke callback
        originalSprite.registerUpdateHandler(new TimerHandler(0.95f,new ITimerCallback(){
            @Override
            public void onTimePassed(TimerHandler pTimerHandler) {
            // 0.95 s is 0.1 s after the latest fragment removal at 0.7 + 0.15 = 0.85 s.
            Log.e("Anim", "Code - pixel explosion die - done");
            originalSprite.setVisible(false);
            if (spriteOverlapping != null) spriteOverlapping.setVisible(false);
            if (onAnimationFinished != null) onAnimationFinished.run();
        }}));
    }

    /**
     * Fragments are placed in dest's local space, and each fragment's modifiers and removal timer
     * are tied to dest even when source is a different sprite.
     */
    private void generateFragments(final AnimatedSprite source, VertexBufferObjectManager vbom, final int fragmentSize,float duration, final AnimatedSprite dest) {
        ITexture t=source.getTextureRegion().getTexture();
        float x=source.getTextureRegion().getTextureX();
        float y=source.getTextureRegion().getTextureY();
        int tilesPerColumn = Defines.MAP_TILE_PIXELS / fragmentSize;
        // Rows and columns use the same count because the frame is cut as a square tile.
        int tilesPerRow = Defines.MAP_TILE_PIXELS / fragmentSize;
        for (int row = 0; row < tilesPerColumn; row++)
            for (int col = 0; col < tilesPerRow; col++) {
                // About 30% of cells are skipped at random.
                if (Math.random() > 0.7) continue;
                TextureRegion tr = new TextureRegion(t, x + fragmentSize * col, y + fragmentSize * row, fragmentSize, fragmentSize);
                float xx=fragmentSize * col;
                float yy=fragmentSize * row;
                if (source!=dest)
                {
                    // When drawing into another sprite, adds the difference between the two
                    // sprites' positions so a piece starts where it was shown; a source at y 100
                    // and a dest at y 132 shift the piece by -32.
                    yy+=source.getY() -dest.getY();
                    xx+=source.getX()-dest.getX();
                }
                final Sprite fragment = new Sprite(xx,yy, tr, vbom);

                dest.attachChild(fragment);  // TODO: use layer, not unit
                float randomAngle = (float) (Math.random() * Math.PI * 2);
                // A radius of 10 to 30 scaled by the duration: with 0.7 s each fragment travels 7
                // to 21 pixels.
                float randomRadius = (float) (Math.random() * 20) + 10;
                float dx = (float) Math.cos(randomAngle) * randomRadius;
                float dy = (float) Math.sin(randomAngle) * randomRadius;
                // 3. Create Modifiers for movement and animation
                float rotatePower = (float) (Math.random() * 400 - 200);
                float spaceableStart = (float) Math.random() * 0.4f + 0.9f;
                // 4. Apply modifiers and a cleanup handler
                float startScale = spaceableStart;
                float bloatedScale = (1.3f * spaceableStart);
                float endScale = spaceableStart * 0.3f;
                fragment.registerEntityModifier(
                        new ParallelEntityModifier(
                                // Flies out
                                new MoveByModifier(duration,  dx*duration, dy*duration),
                                // Spins
                                new RotationByModifier(duration, rotatePower * duration),
                                // Scale
                                new ScaleModifier(duration*0.4f, startScale, bloatedScale),
                                new ScaleModifier(duration*0.6f, bloatedScale, endScale),
                                // Fades out
                                new AlphaModifier(duration*0.9f, 1, 0)
                        )
                );
                // Register a handler to remove the fragment from the entity tree after its animation is done
                dest.registerUpdateHandler(new TimerHandler(duration + 0.15f, new ITimerCallback() {
                    @Override
                    public void onTimePassed(TimerHandler pTimerHandler) {
                        // Runs at duration + 0.15 s, after the fade over 0.9 * duration has
                        // already brought alpha to 0.
                        fragment.detachSelf();
                        fragment.setIgnoreUpdate(true); // Stops further updates.
                    }
                }));
            }

    }

}
