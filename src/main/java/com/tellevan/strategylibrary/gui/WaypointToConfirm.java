/*
 * Places a touchable marker on a chosen tile so that a waypoint can be confirmed, and draws the
 * path from the highlighted unit to that tile. The marker is created on the first refresh and
 * keeps its target tile as user data. Touching it commits the waypoint for that tile, clears the
 * highlight and the path, and shows the waypoint. Touch registration follows visibility: it is
 * registered while shown and unregistered on hide or before a move. The cancel button is built and
 * used only when NEED_CANCEL_BUTTON is set.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedSprites;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.Unit;
import com.tellevan.strategylibrary.WorldMap;

import org.andengine.engine.Engine;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.input.touch.TouchEvent;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class WaypointToConfirm {
    GameForm gameForm;
    public WaypointToConfirm(GameForm gameForm) {
        this.gameForm= gameForm;
    }
    /**
     * Every use of buttonToCancel is guarded by this flag; with it false, the field stays null.
     */
    public static final boolean NEED_CANCEL_BUTTON=false;

    public AnimatedSprite spriteToConfirm;
    public AnimatedSprite buttonToCancel;


    public void makeWaypointToConfirmSprite(final GameForm gameForm) {

        int textureID = PreparedTextures.translateTextureIDString("TEXTURE_WAYPOINT_TO_CONFIRM");
        TiledTextureRegion texReg = PreparedTextures.get(gameForm, gameForm.getTextureManager(), textureID);
        spriteToConfirm = new AnimatedSprite(gameForm.ui.toScene(1),gameForm.ui.toScene(1), texReg, gameForm.getVertexBufferObjectManager()){
            @Override
            public boolean onAreaTouched(TouchEvent sceneTouchEvent, float pTouchAreaLocalX, float pTouchAreaLocalY) {

                // Acts only on release and only while the marker is visible, but it consumes every
                // touch.
                if (sceneTouchEvent.isActionUp() && spriteToConfirm.isVisible()) {
                    //commit waypoint:
                    final WorldMap.TileLocation tileLocation = (WorldMap.TileLocation) spriteToConfirm.getUserData();
                    // Hiding unregisters the touch area, so a second touch cannot commit the same
                    // waypoint again.
                    hideWayPointToConfirm();


                    gameForm.ui.waypointManager.setWaypoint(tileLocation.row,tileLocation.column, null);

                    gameForm.ui.highLight.hideHighlight();
                    gameForm.ui.highLightPath.hidePath();
                    gameForm.ui.showWayPoint(tileLocation);


                }
                return true;
            }
        };
        int tileHow = 30;
        PreparedSprites.animateSpriteOfTexture(spriteToConfirm, textureID, tileHow);
        spriteToConfirm.setCullingEnabled(true);
        gameForm.ui.layerWayPoint.attachChild(spriteToConfirm);

        spriteToConfirm.setVisible(false);
    }

    public void showWayPointToConfirm(int row, int column) {
        refreshSprite(row, column);
        showPath(row, column);
    }

    public void showPath(int row, int column) {
        // The old path is cleared first, so none lingers when there is no single highlighted unit
        // to draw from.
        gameForm.ui.highLightPath.hidePath();

        if(gameForm.ui.getHighLight().isHighlightedAnyUnit() ) {
            Unit hiliteUnit = gameForm.ui.getHighLight().getHighlightedOnlyUnit();
            if (hiliteUnit != null) {
                gameForm.ui.highLightPath.showPath((Ui.UiUnit) hiliteUnit.uiReference, row, column, false);
            }
        }

    }

    public void refreshSprite(int row, int column) {
        if (spriteToConfirm == null) {
            makeWaypointToConfirmSprite(gameForm);
            makeCancelButtonSprite(gameForm);
        }
        Engine.EngineLock engineLock = gameForm.getEngineCustom().getEngineLock();
        engineLock.lock();
        if(spriteToConfirm.isVisible()){
            unregisterTouchAreas();
        }else{
            spriteToConfirm.setVisible(true);
        }
        // Unlike the waypoint entry circle, the marker sits on the tile itself, with no offset.
        spriteToConfirm.setPosition(gameForm.ui.toScene(column - 0), gameForm.ui.toScene(row - 0));
        // The cancel button goes one row above the marker.
        if(NEED_CANCEL_BUTTON)buttonToCancel.setPosition(gameForm.ui.toScene(column - 0), gameForm.ui.toScene(row - 1));
        registerTouchAreas();
        engineLock.unlock();
        // The touch handler reads this tile when the marker is pressed.
        spriteToConfirm.setUserData(new WorldMap.TileLocation(row, column));

    }

    public void registerTouchAreas() {
        gameForm.scene.registerTouchArea(spriteToConfirm);
        if(NEED_CANCEL_BUTTON)gameForm.scene.registerTouchArea(buttonToCancel);
    }

    /**
     * Only the marker is unregistered here; the cancel button's touch area is left registered.
     */
    public void unregisterTouchAreas() {
        gameForm.scene.unregisterTouchArea(spriteToConfirm);
    }

    public void hideWayPointToConfirm() {
        if (spriteToConfirm != null) {
            Engine.EngineLock engineLock = gameForm.getEngineCustom().getEngineLock();
            engineLock.lock();
            unregisterTouchAreas();
            spriteToConfirm.setVisible(false);
            if(NEED_CANCEL_BUTTON)buttonToCancel.setVisible(false);
            engineLock.unlock();
        }
    }

    /**
     * With the flag off, this does nothing and buttonToCancel stays null.
     */
    public void makeCancelButtonSprite(final GameForm gameForm) {
        if(NEED_CANCEL_BUTTON) {
            int textureID = PreparedTextures.translateTextureIDString("TEXTURE_HUD_CANCEL_BUTTON");
            TiledTextureRegion texReg = PreparedTextures.get(gameForm, gameForm.getTextureManager(), textureID);
            buttonToCancel = new CancelButtonSprite(this, gameForm.ui.toScene(1), gameForm.ui.toScene(1), texReg, gameForm.getVertexBufferObjectManager(), gameForm);
            buttonToCancel.setCullingEnabled(true);
            gameForm.ui.layerWayPoint.attachChild(buttonToCancel);

            buttonToCancel.setVisible(false);
        }
    }
}
