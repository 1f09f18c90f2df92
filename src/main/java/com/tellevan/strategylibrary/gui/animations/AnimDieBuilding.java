/*
 * Plays a collapse-and-smoke die effect for buildings by breaking the sprite image into random
 * square pieces. The pieces drift down and toward the centre while they fade, and grey smoke puffs
 * rise from near the base. startAnim posts the work to the engine's update thread, where pieces,
 * smoke and the optional overlapped sprite are each animated by modifiers and removed by their own
 * TimerHandlers. A timer on the unit sprite runs onFinish 1.65 s after the effect starts.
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
import org.andengine.entity.modifier.RotationByModifier;
import org.andengine.entity.modifier.ScaleModifier;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.entity.sprite.Sprite;
import org.andengine.opengl.texture.ITexture;
import org.andengine.opengl.texture.region.ITextureRegion;
import org.andengine.opengl.texture.region.TextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;
import org.andengine.util.modifier.IModifier;

public class AnimDieBuilding extends AnimAny
{
    public AnimDieBuilding()
    {

    }

    /**
     * The work is posted with runOnUpdateThread so that entities are created and attached on the
     * engine's update thread. Only ui, unit, the sprites, isFlipped, animDef and onFinish are
     * passed on.
     */
    @Override
    public void startAnim(Ui ui, Unit u, final AnimatedSprite sprite,  final AnimatedSprite spriteOverlapped, final boolean isFlipped, final AnimationTagManager.AnimationEntry animDef, float speedMultiplyerDie, float afterFadeDelay, final float speedMultiplyerMove, final Runnable onFinish)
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
     * Each call builds a new mutable list of tag strings for the die case, the building type and
     * the attack kinds this animation serves.
     */
    public static ArrayList<String> getTags()
    {
        return new ArrayList<String>( List.of("case:die", "t:building","a:explosion","a:default" ));
    }

    /**
     * These are default parameter strings in the name:value form. "smoke" is read back through
     * animDef below.
     */
    public static ArrayList<String> getParams()
    {
        ArrayList<String> params = new ArrayList<>( List.of("smoke:6r5", "explosion:0"));
        return params;
    }

    /**
     * Unlike the beam variant, pieces are not mirrored for isFlipped. They take the image layout
     * as stored in the texture region.
     */
    public void startAnimNowSafeInUiThread(final Ui ui, final Unit unit, final AnimatedSprite sprite, final AnimatedSprite spriteOverlapped, final boolean isFlipped, final AnimationTagManager.AnimationEntry animDef, final Runnable onFinish)
    {
        Log.e("Anim", "Code - building implosion die - start");
        final Sprite mSprite = sprite;

        final int tilePx = Defines.MAP_TILE_PIXELS;
        final boolean hasOverlapped = spriteOverlapped!=null;
        final VertexBufferObjectManager vertexBufferObjectManager = sprite.getVertexBufferObjectManager();

        // Pieces reuse the sprite's atlas texture. The region offsets are added so each piece
        // samples its square inside the unit's picture rather than at the atlas origin.
        final ITexture fromTexture = sprite.getTextureRegion().getTexture();
        final float offsetX = sprite.getTextureRegion().getTextureX();
        final float offsetY = sprite.getTextureRegion().getTextureY();
        final float fromW = sprite.getTextureRegion().getWidth();
        final float fromH = sprite.getTextureRegion().getHeight();

        Log.e("ANIM", "texture width:" + fromW);

        final float imageCenterWidth = fromW/2.0f;

        // The target Y lies 0.18 of a tile above the image bottom. For a 64 px tile and 64 px
        // image height it is 64 - 11.52 = 52.48.
        final float collapseToYFinal = fromH-( tilePx - (0.82f*tilePx));

        // Both the unit image and the overlapped sprite are made transparent before the pieces and
        // effects take over.
        sprite.setAlpha(0.0f);
        if( hasOverlapped )
        {
            spriteOverlapped.setAlpha(0.0f);
        }

        // A quarter of the width per piece (16 px for 64 px), and between 18 and 27 pieces, both
        // chosen at random.
        int tilesSize = Math.round( fromW/4.0f );
        int tilesTotal = (int)(Math.random()*10.0)+18;

        for(int i=0; i<tilesTotal;i++ )
        {
            // The ranges stop at size - tilesSize so a piece stays inside the image. For 64 px,
            // (int)(48*random) gives 0..47.
            int offsetProportionalX = (int)((fromW-tilesSize)*Math.random());
            int offsetProportionalY = (int)((fromH-tilesSize)*Math.random());

            final TextureRegion tr = new TextureRegion( fromTexture, offsetProportionalX+offsetX, offsetProportionalY+offsetY, (float)tilesSize,  (float)tilesSize);
            // Adding offsetX and then subtracting it leaves the piece's local position equal to
            // its offset inside the image.
            final float placeX = (offsetProportionalX+offsetX-offsetX);
            final float placeY = (offsetProportionalY+offsetY-offsetY);

            final Sprite tile = new Sprite( placeX , placeY , tr, vertexBufferObjectManager);
            sprite.attachChild(tile);

            // The random start delay of 0 to 0.35 s spreads the breakup over time.
            final float delayExecutionStart = (float)Math.random()*0.35f;
            // The horizontal target lies between the piece and at most halfway to the centre. For
            // example, placeX 48, centre 32 and random 1.0 give 48 + (-16)/2 = 40.
            final float collapseXToMoveTo =  placeX+(((imageCenterWidth-placeX)*(float)Math.random())/2.0f);

            // The motion is created when the delay finishes, so its durations can be reduced by
            // that same delay.
            tile.registerEntityModifier( new DelayModifier(delayExecutionStart, new IEntityModifier.IEntityModifierListener()
                {
                    @Override
                    public void onModifierFinished(IModifier<IEntity> pMod, IEntity pEn)
                    {
                        final float placedMidX = placeX+tilesSize/2.0f;
                        final float placedMidY = placeY+tilesSize/2.0f;

                        // The move and the fade last 1.3 - delay, so they finish about 1.3 s after
                        // start for every piece. Rotation and scale subtract only part of the
                        // delay, so they can run up to about 0.1 s longer.
                        final float recoilDuration = 1.3f - delayExecutionStart;
                        final float recoilFactor = (float)Math.random()*0.4f+0.85f;
                        // The offset from the piece's centre to its target is scaled by 0.85 to
                        // 1.25, then jittered by ±6 px in X and ±4 px in Y below.
                        final float recoilWidth = (collapseXToMoveTo-placedMidX)*recoilFactor;
                        final float recoilHeight = (collapseToYFinal-placedMidY)*recoilFactor;
                        final float recoilOriginalScale = 1.0f;
                        final float recoilDurationRotation = 1.3f - delayExecutionStart*0.7f;
                        final float recoilDurationScale = 1.3f - delayExecutionStart*0.6f;
                        final float recoilScaleOut = 0.7f + (float)(Math.random()*0.2f);

                        final float rotateRecoil = (float)(Math.random()*180.0f-90.0f);

                        tile.registerEntityModifier(
                            new ParallelEntityModifier(
                                new MoveByModifier(recoilDuration,recoilWidth+(float)(Math.random()*12.0-6.0),recoilHeight+(float)(Math.random()*8.0-4.0)),
                                new RotationByModifier(recoilDurationRotation, rotateRecoil),
                                new AlphaModifier(recoilDuration,1.0f, 0.0f),
                                new ScaleModifier(recoilDurationScale,recoilOriginalScale,recoilScaleOut)
                            )
                        );

                        // This timer starts when the delay ends and fires recoilDuration + 0.15 s
                        // later. That places each piece's removal about 1.45 s after start.
                        tile.registerUpdateHandler( new TimerHandler(recoilDuration+0.15f,h->{tile.detachSelf();tile.setIgnoreUpdate(true);}) );
                    }

                    @Override
                    public void onModifierStarted(IModifier<IEntity> pMod, IEntity pEn)
                    {

                    }
                }));
        }

        if(hasOverlapped)
        {
            // The overlapped sprite sinks one tile over 1.04 s, fades over 1.3 s, shrinks to 0.65
            // and is detached at 1.5 s.
            spriteOverlapped.registerEntityModifier(
                new ParallelEntityModifier(
                    new MoveByModifier( 1.04f, 0.0f,tilePx ),
                    new AlphaModifier( 1.3f, 1.0f,0.0f ),
                    new ScaleModifier(0.91f, 1.0f, 0.65f)
                )
            );

            spriteOverlapped.registerUpdateHandler( new TimerHandler(1.5f, h->{spriteOverlapped.detachSelf();spriteOverlapped.setIgnoreUpdate(true);}) );
        }

        // If no smoke texture is registered, the unit's own region is used for the puffs.
        ITextureRegion smokeTextureRegion = AnimAny.getSmokeTexture( ui, sprite.getTextureRegion() );

        // The smoke count comes from animDef's "smoke" value. When that is missing, a random 6 to
        // 10 is used: (int)(random*5) gives 0..4, plus 6.
        Float smoke = animDef.getEffectiveValue("smoke");
        if( null==smoke )
        {
            smoke  = (float) ((int)(Math.random()*5.0) + 6);
        }

        for(int i = 0; i< smoke; i++ )
        {
            // Puffs are centred 20 px left of the image centre with ±20 px jitter. They start
            // between 0.65 and 0.9 of a tile down.
            float smokeX = (imageCenterWidth+(float)(Math.random()*40.0 - 20.0)) - 20.0f;
            float smokeY = (tilePx*0.65f) + (float)(Math.random()*tilePx*0.25);

            final Sprite smokeSprite = new Sprite( smokeX , smokeY , smokeTextureRegion, vertexBufferObjectManager );
            // Grey tint with alpha 0.75; the AlphaModifier below then sets alpha from 0.85 down to
            // 0.
            smokeSprite.setColor( 0.48f, 0.48f, 0.48f , 0.75f);
            sprite.attachChild( smokeSprite );

            final float durationSmoke = 1.43f;

            float durationDelayS = (float)Math.random()*0.5f;
            // The negative Y move makes each puff rise 70 to 160 px while it drifts up to 25 px
            // left or right.
            float heightSmokeRise = 70.0f + ((float)Math.random()*90.0f);

            smokeSprite.registerEntityModifier( new DelayModifier(durationDelayS) );
            smokeSprite.registerEntityModifier(
                new ParallelEntityModifier(
                    new MoveByModifier(durationSmoke-durationDelayS,(float)(Math.random()*50.0-25.0),-heightSmokeRise),
                    new AlphaModifier(durationSmoke-durationDelayS,0.85f,0.0f),
                    new ScaleModifier(durationSmoke-durationDelayS,0.6f,3.0f+(float)(Math.random()*1.5f))
                )
            );

            // Each puff is detached 0.25 s after its motion length. Both values use the same
            // random durationDelayS.
            smokeSprite.registerUpdateHandler( new TimerHandler(durationSmoke-durationDelayS+0.25f, h->{smokeSprite.detachSelf();smokeSprite.setIgnoreUpdate(true);}) );
        }

        // onFinish runs 1.65 s after start, after the pieces (about 1.45 s) and the overlapped
        // sprite (1.5 s) have been detached. A null onFinish is skipped.
        final float durationTotalS = 1.65f;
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
