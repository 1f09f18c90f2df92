/*
 * Provides a shared base for procedural unit animations (explosions, smoke, particles) and static
 * helpers that subclasses call. The instance methods startAnim and applyTrajectoryModifier have
 * empty bodies here, and the die animations in this package override startAnim. getTextureFor
 * turns a texture name into a prepared texture and falls back to the region passed in; the smoke,
 * explosion and white-smoke getters are fixed-name wrappers around it. explosionCentral attaches
 * short-lived burst sprites to a unit sprite, and each burst removes itself on a timer.
 */
package com.tellevan.strategylibrary.gui.animations;

import com.library.zts.ZTSApplication;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.core.Tools;

import java.util.ArrayList;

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

/*
// Base Everything
// Explosions, smoke, particle,
*/
public class AnimAny
{
    /**
     * Returns at once, so a unit whose animation class does not override this gets no animation.
     * The onAnimationFinished callback is never run from here.
     */
    public void startAnim(Ui ui, Unit u, AnimatedSprite sprite, AnimatedSprite spriteOverlapped, boolean isFlipped, AnimationTagManager.AnimationEntry animDef, float speedMultiplyerDie, float afterFadeDelay, final float speedMultiplyerMove, Runnable onAnimationFinished)
    {
        return;
    }

    public void applyTrajectoryModifier(Ui ui, Unit attacker, AnimationTagManager.AnimationEntry animDef, Sprite projectileSprite, final float fromX, float attackerXOffset,
                                        float targetX, float targetXOffset, float distancePx, final float defaultDurationMs, IEntityModifier.IEntityModifierListener modifierListener )
    {

    }

    /**
     * Returns the first entry of animTags that contains whichCase, or an empty string if the list
     * is null or nothing matches. With caseIncluded set, a match is split by
     * Tools.commaDelimitedToArrayList using whichCase as the second argument, and the result is
     * joined again by Tools.listToDelimited.
     */
    public static String getAnimTagsOfCase(final String whichCase, final boolean caseIncluded, ArrayList<String> animTags)
    {
        String returnAnimation = "";

        if( animTags!=null )
        {
            for(String animSingle : animTags)
            {
                // This is a substring test, so "case:die" also matches any longer tag that
                // contains it. Only the first hit in list order counts.
                if( animSingle.contains(whichCase) )
                {
                    returnAnimation = animSingle;
                    break;
                }
            }
        }

        // A missing match skips the split and returns the empty string unchanged.
        if( Tools.isStrEmpty(returnAnimation)==false && caseIncluded)
        {
            return Tools.listToDelimited( Tools.commaDelimitedToArrayList(returnAnimation, whichCase) );
        }

        return returnAnimation;
    }

    // ************************************************************************************************************************* Tools

    public static ITextureRegion getSmokeTexture(Ui ui, ITextureRegion u)
    {
        return getTextureFor(ui, u, "TEXTURE_PROC_ANIM_SMOKE");
    }

    public static ITextureRegion getExplosionTexture(Ui ui, ITextureRegion u)
    {
        return getTextureFor(ui, u, "TEXTURE_PROC_ANIM_EXPLOSION");
    }

    public static ITextureRegion getSmokeWhiteTexture(Ui ui, ITextureRegion u)
    {
        return getTextureFor(ui, u, "TEXTURE_PROC_ANIM_SMOKE_WHITE");
    }

    /**
     * The name is looked up through PreparedTextures; an id of -1 or less means it is not known
     * there.
     */
    public static ITextureRegion getTextureFor(Ui ui, ITextureRegion u, String textureString)
    {
        final int textureID = PreparedTextures.translateTextureIDString(textureString);
        // Falling back to u means callers always get a region, for example the unit's own texture
        // when the smoke texture is not registered.
        return (textureID > -1) ? PreparedTextures.get(ZTSApplication.getContext(), ui.getMf().getTextureManager(), textureID) : u;
    }

    /**
     * The burst count comes from the "explosion" value of animDef. If that value is absent, a
     * random 3 to 5 is used: (int)(random*3) gives 0..2, plus 3.
     */
    public void explosionCentral(Ui ui, AnimatedSprite sprite, ITextureRegion u, AnimationTagManager.AnimationEntry animDef)
    {
        Float explosions = animDef.getEffectiveValue("explosion");
        if( null==explosions )
        {
            explosions  = (float) ((int)(Math.random()*3.0) + 3);
        }

        final int tilePx = Defines.MAP_TILE_PIXELS;

        final VertexBufferObjectManager vertexBufferObjectManager   = sprite.getVertexBufferObjectManager();
        // The loop compares against a float, so a value of 0 draws nothing and a value of 2.5
        // draws three bursts (i = 0, 1, 2).
        for(int i = 0; i< explosions; i++ )
        {
            final ITextureRegion localU = getExplosionTexture(ui, u);
            final float size = 32.0f;
            // Each burst sits at tilePx/2 - 8 with a random jitter of ±8 px: size/2 spans 16 and
            // size/4 shifts that range to -8..+8.
            float posX = tilePx/2.0f-8.0f + (float)(Math.random()*(size/2.0) - size/4.0);
            float posY = tilePx/2.0f-8.0f +(float)(Math.random()*(size/2.0) - size/4.0);

            final Sprite explosion = new Sprite( posX , posY , localU, vertexBufferObjectManager );
            explosion.setScale(0.1f);
            sprite.attachChild( explosion );

            float fadeDurationS = 0.4f + (float)(Math.random()*0.3f);
            explosion.registerEntityModifier(
                new ParallelEntityModifier(
                    new ScaleModifier(fadeDurationS,0.1f,2.8f+(float)(Math.random()*1.2f)),
                    new AlphaModifier(fadeDurationS,1.0f,0.0f),
                    new RotationByModifier(fadeDurationS,((float)(Math.random()*180.0-90.0)))
                )
            );
            // The timer fires 0.1 s after the fade ends and detaches the burst, so each sprite
            // lives about 0.5 to 0.8 s.
            explosion.registerUpdateHandler( new TimerHandler(fadeDurationS+0.1f, h->{explosion.detachSelf();explosion.setIgnoreUpdate(true);}) );
        }
    }
}
