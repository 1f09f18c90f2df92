/*
 * A touchable animated sprite that serves as the cancel button of a pending waypoint. When a touch
 * is released while the owning WaypointToConfirm's cancel button is visible, it hides the unit
 * highlight and the highlighted path.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.GameForm;

import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.ITiledTextureRegion;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

class CancelButtonSprite extends AnimatedSprite{
    final WaypointToConfirm waypointToConfirm;
    final GameForm gameForm;

    CancelButtonSprite(WaypointToConfirm waypointToConfirm, float pX, float pY, ITiledTextureRegion pTiledTextureRegion, VertexBufferObjectManager pVertexBufferObjectManager, GameForm gameForm) {
        super(pX, pY, pTiledTextureRegion, pVertexBufferObjectManager);
        this.waypointToConfirm = waypointToConfirm;
        this.gameForm = gameForm;
    }

    @Override
    public boolean onAreaTouched(TouchEvent sceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {
        if (sceneTouchEvent.isActionUp() && waypointToConfirm.buttonToCancel.isVisible()) {
            gameForm.ui.highLight.hideHighlight();
            gameForm.ui.highLightPath.hidePath();
        }
        // Returns true for every touch, so AndEngine counts the event as handled even when nothing
        // was hidden.
        return true;
    }
};
