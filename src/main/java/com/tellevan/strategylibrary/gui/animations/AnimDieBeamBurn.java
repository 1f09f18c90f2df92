/*
 * Plays a die effect for beam and flame attacks by cutting the unit's sprite image into random
 * square pieces. It hides the sprite's own image, tints each piece, then drifts it toward a
 * collapse point while it spins, shrinks and fades. startAnim only posts the work to the engine's
 * update thread. The piece and overlap effects are all timed by modifiers and TimerHandlers
 * attached to the sprite, and onFinish runs from a timer 1.45 s after the effect starts.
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
import org.andengine.entity.modifier.ColorModifier;
import org.andengine.entity.modifier.DelayModifier;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.MoveByModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.modifier.SequenceEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class AnimDieBeamBurn extends AnimAny
{
    public AnimDieBeamBurn()
    {

    }

    /**
     * Deferring to runOnUpdateThread means the sprites are created and attached on the engine's
     * update thread rather than on the calling thread. The speed and delay arguments are not
     * passed on.
     */
    @Override
    public void startAnim(Ui ui, Unit u, final AnimatedSprite sprite, final AnimatedSprite spriteOverlapped, final boolean isFlipped, final AnimationTagManager.AnimationEntry animDef, float speedMultiplyerDie, float afterFadeDelay, final float speedMultiplyerMove, final Runnable onFinish)
    {
        final Unit unit = u;

        // Run the animation on the engine's update thread
        ui.getMf().getEngine().runOnUpdateThread(new Runnable()
        {
            @Override
            public void run()
            {
                startAnimNowSafeInUiThread(ui, unit, sprite, spriteOverlapped, isFlipped, animDef,onFinish);
            }
        });
    }

    /**
     * Each call builds a new mutable list of tag strings that describe the case, unit types and
     * attack types this animation belongs to.
     */
    public static ArrayList<String> getTags()
    {
        return new ArrayList<String>( List.of("case:die", "t:vehicle","t:building","t:plane","t:foot", "a:beam","a:flame" ));
    }

    /**
     * Returns a new empty list; this animation reads no values from animDef.
     */
    public static ArrayList<String> getParams()
    {
        ArrayList<String> params = new ArrayList<>();
        return params;
    }

    /**
     * All pieces sample the texture region of sprite, so the sprite must already have its final
     * texture when this runs.
     */
    public void startAnimNowSafeInUiThread(final Ui ui, final Unit unit, final AnimatedSprite sprite, final AnimatedSprite spriteOverlapped, final boolean isFlipped, final AnimationTagManager.AnimationEntry animDef, final Runnable onFinish)
    {
        Log.e("Anim", "Code - building implosion die - start");
        final Sprite mSprite = sprite;

        final int tilePx = Defines.MAP_TILE_PIXELS;
        final boolean hasOverlapped = spriteOverlapped!=null;
        final VertexBufferObjectManager vertexBufferObjectManager = sprite.getVertexBufferObjectManager();

        // Pieces are cut from the same atlas texture at the sprite region's atlas offset, so each
        // piece shows exactly a square of the unit's picture.
        final ITexture fromTexture = sprite.getTextureRegion().getTexture();
        final float offsetX = sprite.getTextureRegion().getTextureX();
        final float offsetY = sprite.getTextureRegion().getTextureY();
        final float fromW = sprite.getTextureRegion().getWidth();
        final float fromH = sprite.getTextureRegion().getHeight();

        Log.e("ANIM", "texture width:" + fromW);

        final float imageCenterWidth = fromW/2.0f;

        // This is the target Y for pieces, 0.18 of a tile above the image bottom. For example,
        // with fromH 64 and a 64 px tile it is 64 - 11.52 = 52.48.
        final float collapseToYFinal = fromH-( tilePx - (0.82f*tilePx));

        // This hides the sprite's own image; the pieces attached to it draw the picture instead.
        sprite.setAlpha(0.0f);

        // Each piece is a quarter of the image width, for example 16 px for a 64 px wide image.
        // There are 18 to 27 pieces, chosen at random.
        int tilesSize = Math.round( fromW/4.0f );
        int tilesTotal = (int)(Math.random()*10.0)+18;

        for(int i=0; i<tilesTotal;i++ )
        {
            // These offsets are picked inside 0..size-tilesSize so a piece never samples outside
            // the sprite's region. For a 64x64 image, (int)(48*random) gives 0..47.
            int offsetProportionalX = (int)((fromW-tilesSize)*Math.random());
            int offsetProportionalY = (int)((fromH-tilesSize)*Math.random());

            final TextureRegion tr = new TextureRegion( fromTexture, offsetProportionalX+offsetX, offsetProportionalY+offsetY, (float)tilesSize,  (float)tilesSize);
            // Adding offsetX and then subtracting it leaves the local position equal to the offset
            // inside the image.
            final float placeX = (offsetProportionalX+offsetX-offsetX);
            final float placeY = (offsetProportionalY+offsetY-offsetY);

            // Mirror the tile position when the sprite is flipped
            final float fPlaceX = isFlipped ? placeX : fromW-tilesSize-placeX;

            // fPlaceX is mirrored across the image width, and the piece drawn flipped, when
            // isFlipped is false; when it is true the piece keeps its unmirrored place.
            final Sprite tile = new Sprite( fPlaceX , placeY , tr, vertexBufferObjectManager);
            tile.setFlippedHorizontal( isFlipped==false );
            sprite.attachChild(tile);

            // Each piece starts after its own random delay of 0 to 0.35 s, so the pieces break
            // away in a staggered way.
            final float delayExecutionStart = (float)Math.random()*0.35f;
            // The collapse X moves the piece at most halfway toward the image centre. For example,
            // with fPlaceX 0, centre 32 and random 0.5, it is 0 + 32*0.5/2 = 8.
            final float collapseXToMoveTo =  fPlaceX+(((imageCenterWidth-fPlaceX)*(float)Math.random())/2.0f);

            // The motion is built only when the delay ends, in onModifierFinished, so its
            // durations can subtract that delay.
            tile.registerEntityModifier( new DelayModifier(delayExecutionStart, new IEntityModifier.IEntityModifierListener()
                {
                    @Override
                    public void onModifierFinished(IModifier<IEntity> pMod, IEntity pEn)
                    {
                        final float placedMidX = fPlaceX+tilesSize/2.0f;
                        final float placedMidY = placeY+tilesSize/2.0f;

                        // Subtracting the delay makes the move and the fade end about 1.1 s after
                        // this animation started, whatever the piece's delay.
                        final float recoilDuration = 1.1f - delayExecutionStart;
                        final float recoilFactor = (float)Math.random()*0.4f+0.85f;
                        // The move is measured from the piece's centre to the collapse point and
                        // then scaled by 0.85 to 1.25, so some pieces overshoot and some stop
                        // short.
                        final float recoilWidth = (collapseXToMoveTo-placedMidX)*recoilFactor;
                        final float recoilHeight = (collapseToYFinal-placedMidY)*recoilFactor;
                        final float recoilOriginalScale = 1.0f;
                        final float recoilDurationRotation = 1.1f - delayExecutionStart*0.7f;
                        final float recoilDurationScale = 1.1f - delayExecutionStart*0.6f;
                        final float recoilScaleOut = 0.7f + (float)(Math.random()*0.2f);

                        final float rotateRecoil = (float)(Math.random()*180.0f-90.0f);

                        // Two colour tints (0.1 s, then 0.2 s) run before the parallel move, spin,
                        // fade and shrink start. These ColorModifier calls give from/to pairs for
                        // red, green and blue.
                        tile.registerEntityModifier(
                            new SequenceEntityModifier(
                                new ColorModifier( 0.1f, 1.0f, 1.0f, 1.0f, 0.0f,1.0f, 0.0f),
                                new ColorModifier( 0.2f, 1.0f, 0.0f, 1.0f, 0.0f,0.0f, 0.0f),
                                new ParallelEntityModifier(
                                    new MoveByModifier(recoilDuration,recoilWidth+(float)(Math.random()*12.0-6.0),recoilHeight+(float)(Math.random()*8.0-4.0)),
                                    new RotationByModifier(recoilDurationRotation, rotateRecoil),
                                    new AlphaModifier(recoilDuration,1.0f, 0.0f),
                                    new ScaleModifier(recoilDurationScale,recoilOriginalScale,recoilScaleOut)
                                )
                            )
                        );

                        // This timer starts when the delay ends and detaches the piece
                        // recoilDuration + 0.15 s later.
                        tile.registerUpdateHandler( new TimerHandler(recoilDuration+0.15f,h->{tile.detachSelf();tile.setIgnoreUpdate(true);}) );
                    }

                    @Override
                    public void onModifierStarted(IModifier<IEntity> pMod, IEntity pEn)
                    {

                    }
                }));
        }

        // The overlapped sprite is optional. When it is present it gets the same tints, then
        // slides down one tile while it fades and shrinks to 0.65.
        if(hasOverlapped)
        {
            spriteOverlapped.setFlippedHorizontal( isFlipped==false );
            spriteOverlapped.registerEntityModifier(
                 new SequenceEntityModifier(
                     new ColorModifier( 0.1f, 1.0f, 1.0f, 1.0f, 0.0f,1.0f, 0.0f),
                     new ColorModifier( 0.2f, 1.0f, 0.0f, 1.0f, 0.0f,0.0f, 0.0f),
                     new ParallelEntityModifier(
                         new MoveByModifier( 0.88f, 0.0f,tilePx ),
                         new AlphaModifier( 1.1f, 1.0f,0.0f ),
                         new ScaleModifier(0.77f, 1.0f, 0.65f)
                     )
                 )
            );

            // Detaching the overlapped sprite and setting it to ignore updates stops its handlers
            // from running again.
            spriteOverlapped.registerUpdateHandler( new TimerHandler(1.30f, h->{spriteOverlapped.detachSelf();spriteOverlapped.setIgnoreUpdate(true);}) );
        }

        // onFinish runs 1.45 s after start. The timer is on the unit sprite itself, so it only
        // fires while that sprite is still updated.
        final float durationTotalS = 1.45f;
        final TimerHandler handlerAddDie = new TimerHandler(durationTotalS,
        new ITimerCallback()
        {
            @Override
            public void onTimePassed(final TimerHandler pTimerHandler)
            {
                Log.e("Anim", "Code - building implosion die - done");

                if(onFinish!=null )onFinish.run();
            }
        } );
        mSprite.registerUpdateHandler( handlerAddDie );

    }
}
