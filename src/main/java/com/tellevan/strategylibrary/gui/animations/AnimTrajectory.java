package com.tellevan.strategylibrary.gui.animations;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;

import org.andengine.engine.handler.IUpdateHandler;
import org.andengine.entity.IEntity;
import org.andengine.entity.modifier.IEntityModifier;
import org.andengine.entity.modifier.PathModifier;
import org.andengine.entity.sprite.Sprite;
import org.andengine.util.modifier.IModifier;
import org.andengine.util.modifier.ease.EaseLinear;

public class AnimTrajectory extends AnimAny {
    /**
     * Wendet einen Trajectory-Modifier auf das angegebene Sprite an.
     *
     * @param actSprite  Das Sprite, das bewegt werden soll
     * @param duration   Dauer der Animation in Sekunden
     * @param startX     Start X-Koordinate
     * @param startY     Start Y-Koordinate
     * @param endX       Ziel X-Koordinate
     * @param endY       Ziel Y-Koordinate
     * @param rotOffset  Rotations-Offset in Radiant
     * @param listener   IEntityModifierListener für Callbacks (kann null sein)
     */
    @Override
    public void applyTrajectoryModifier(Ui ui, Unit unit,
                                                    AnimationTagManager.AnimationEntry entry, Sprite actSprite, float duration,
                                        float startX, float startY,
                                        float endX, float endY,
                                        float rotOffset,
                                        IEntityModifier.IEntityModifierListener listener) {

        final float hFactor = entry.getEffectiveValueWithDefault(AnimationTagManager.PARAM_ARC_HEIGHT_FACTOR, 0.35f); // Default: 0.35
        final float maxHeight = entry.getEffectiveValueWithDefault(AnimationTagManager.PARAM_ARC_HEIGHT, 250f); // Default: 250f
        final int segments = Math.round(entry.getEffectiveValueWithDefault(AnimationTagManager.PARAM_ARC_SEGMENTS, 12f)); // Default: 12

        final float xDist = endX - startX;
        final float yDist = endY - startY;
        // Arc height grows with straight-line distance and is capped by maxheight. For example,
        // distance 400 with factor 0.35 gives 140, under the 250 default cap.
        float arcHeight = (float) Math.sqrt((xDist * xDist) + (yDist * yDist)) * hFactor;
        arcHeight = Math.min(arcHeight, maxHeight); // Limit für extreme Distanzen

        // Kontrollpunkt in der Mitte horizontal, aber höher (Y niedriger = höher im Bildschirm)
        final float controlX = (startX + endX) / 2;
        // The control point sits 2 × arcHeight above the midpoint because a quadratic Bezier
        // reaches half its control offset. At t=0.5, y = midY − arcHeight.
        final float controlY = (startY + endY) / 2 - (arcHeight * 2); // Anhebung

        // The path has segments+1 points because t runs from 0 to 1 inclusive: it starts exactly
        // at start and ends exactly at end.
        final PathModifier.Path path = new PathModifier.Path(segments + 1);

        // Berechne Bezier (quadratisch)
        for (int i = 0; i <= segments; i++) {
            float t = (float) i / segments;
            float x = (1 - t) * (1 - t) * startX + 2 * (1 - t) * t * controlX + t * t * endX;
            float y = (1 - t) * (1 - t) * startY + 2 * (1 - t) * t * controlY + t * t * endY;
            path.to(x, y);
        }

        // Custom Update-Handler für Rotation (final, damit im anonymen Listener zugänglich)
        final IUpdateHandler finalRotationUpdater = new IUpdateHandler() {
            // These are seeded at registration, before the path moves the sprite, so the first
            // delta is the first step along the path.
            private float lastX = actSprite.getX();
            private float lastY = actSprite.getY();

            @Override
            public void onUpdate(float pSecondsElapsed) {
                float currentX = actSprite.getX();
                float currentY = actSprite.getY();
                float dx = currentX - lastX;
                float dy = currentY - lastY;
                if (dx != 0 || dy != 0) {  // Nur updaten, wenn es eine Bewegung gab.
                    // atan2(dx, -dy) is 0 for upward movement (negative y) and grows clockwise.
                    // rotOffset is added in radians before the sum is converted to degrees.
                    float angle = (float) Math.toDegrees(rotOffset + Math.atan2(dx, -dy));
                    actSprite.setRotation(angle);
                }
                lastX = currentX;
                lastY = currentY;
            }

            @Override
            public void reset() {
            }
        };
        actSprite.registerUpdateHandler(finalRotationUpdater);

        // Listener-Wrapper, der Unregister und den Originallistener kombiniert
        IEntityModifier.IEntityModifierListener unregisterAndForwardListener = new IEntityModifier.IEntityModifierListener() {
            @Override
            public void onModifierStarted(IModifier<IEntity> pModifier, IEntity pItem) {
                // Nur Forwarding
                if (listener != null) {
                    listener.onModifierStarted(pModifier, pItem);
                }
            }

            @Override
            public void onModifierFinished(IModifier<IEntity> pModifier, IEntity pItem) {
                // Unregister des Updaters
                actSprite.unregisterUpdateHandler(finalRotationUpdater);
                // Rufe den Originallistener auf
                if (listener != null) {
                    listener.onModifierFinished(pModifier, pItem);
                }
            }
        };

        // Setze initiale Rotation basierend auf Direktion
        float initialAngle = (float) Math.toDegrees(rotOffset + Math.atan2(xDist, -yDist));
        // The heading is set from the overall start-to-end direction so the sprite faces its
        // target before the first frame of movement.
        actSprite.setRotation(initialAngle);

        // Registriere den Modifier mit dem Wrapper-Listener
        actSprite.registerEntityModifier(new PathModifier(duration, path, unregisterAndForwardListener, EaseLinear.getInstance()));
    }
}
