/*
 * Plays a unit death by freezing the unit sprite, and its optional overlapping sprite, on their
 * first frame and fading both to transparent over 0.4 s. startAnim posts the work to the engine's
 * update thread. A one-shot 0.4 s timer on the unit sprite then runs the finish callback, and the
 * sprites stay attached at zero alpha.
 */
package com.tellevan.strategylibrary.gui.animations;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;

import java.util.ArrayList;
import java.util.List;

import org.andengine.engine.handler.timer.ITimerCallback;
import org.andengine.engine.handler.timer.TimerHandler;
import org.andengine.entity.modifier.AlphaModifier;
import org.andengine.entity.modifier.ParallelEntityModifier;
import org.andengine.entity.sprite.AnimatedSprite;

public class AnimDieFading extends AnimAny{
    @Override
    public void startAnim(final Ui ui, final Unit unit, final AnimatedSprite originalSprite, final AnimatedSprite spriteOverlapping, boolean facingRight, final AnimationTagManager.AnimationEntry animDef, float x, float y, float angleDegrees, final Runnable onAnimationFinished) {
        // x, y and angleDegrees are unused; only the deferral to the update thread happens here.
        ui.getMf().getEngine().runOnUpdateThread(new Runnable() {
            @Override
            public void run() {
                startAnimNowSafeInUiThread(ui, unit, originalSprite, spriteOverlapping, facingRight, animDef, onAnimationFinished);
            }
        });

    }

    public static ArrayList<String> getTags()
    {
        ArrayList<String> ret=new ArrayList<>(List.of("case:die", "t:foot","t:todo","a:default"));
        return ret;
    }


    public static ArrayList<String> getParams()
    {
        ArrayList<String> ret=new ArrayList<>();
        return ret;
    }


    public void startAnimNowSafeInUiThread(Ui ui, Unit unit, AnimatedSprite originalSprite, AnimatedSprite spriteOverlapping, boolean facingRight, AnimationTagManager.AnimationEntry animDef, final Runnable onAnimationFinished) {
            originalSprite.stopAnimation();
            // Shows tile 0 so the fade plays on a fixed pose instead of whatever frame the
            // animation stopped on.
            originalSprite.setCurrentTileIndex(0);
            ParallelEntityModifier parallelEntityModifier = new ParallelEntityModifier(
                    // Opacity from 1 to 0
                    new AlphaModifier(0.4f, 1f, 0.0f)
            );
            originalSprite.registerEntityModifier(parallelEntityModifier);
            if (spriteOverlapping != null) {
                spriteOverlapping.stopAnimation();
                spriteOverlapping.setCurrentTileIndex(0);
                // A modifier tracks its own elapsed time, so the overlapping sprite gets a deep
                // copy instead of sharing the instance with the unit sprite.
                spriteOverlapping.registerEntityModifier(parallelEntityModifier.deepCopy());
            }


        // After animation completion call callback
            originalSprite.registerUpdateHandler(new TimerHandler(0.4f, false,new ITimerCallback()  {
                @Override
                public void onTimePassed(final TimerHandler tth) {
                    if (onAnimationFinished != null) onAnimationFinished.run();
                }
            }));


    }

}
