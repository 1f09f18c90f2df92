/*
 * Shows one circle sprite on the waypoint layer, whose animation frame reflects a progress
 * fraction for a tile. The sprite is created on first show. Both showing and hiding change it only
 * while holding the engine lock.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.GameForm;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;

import org.andengine.engine.Engine;
import org.andengine.entity.sprite.AnimatedSprite;
import org.andengine.opengl.texture.region.TiledTextureRegion;

public class WaypointEntry {
    GameForm gameForm;

    public WaypointEntry(GameForm gameForm) {
        this.gameForm= gameForm;
    }

    public AnimatedSprite spriteCircle;


    public void makeWaypointEntrySprite(final GameForm gameForm) {

        int textureID = PreparedTextures.translateTextureIDString("TEXTURE_WAYPOINT_ENTRY");
        TiledTextureRegion texReg = PreparedTextures.get(gameForm, gameForm.getTextureManager(), textureID);
        // The starting position does not matter, because refreshSprite repositions the sprite
        // before showing it.
        spriteCircle = new AnimatedSprite(Ui.toScene(1),Ui.toScene(1), texReg, gameForm.getVertexBufferObjectManager());
        spriteCircle.setCullingEnabled(true);
        // The sprite is three tiles wide, so placing its corner at column-1 and row-1 centres it
        // on the target tile.
        spriteCircle.setSize(Ui.getScreenTileWidth() * 3, Ui.getScreenTileWidth() * 3);
        gameForm.ui.layerWayPoint.attachChild(spriteCircle);

        spriteCircle.setVisible(false);
    }

    public void showWaypointEntryPercent(int row, int column, float percent) {
        refreshSprite(row, column, percent);
    }

    public void refreshSprite(int row, int column, float percent) {
        if (spriteCircle == null) {
            makeWaypointEntrySprite(gameForm);
        }
        // The fraction is clamped to 0..1 so the frame index below stays within the tile range.
        if (percent > 1) percent = 1;
        if (percent < 0) percent = 0;
        Engine.EngineLock engineLock = gameForm.getEngineCustom().getEngineLock();
        engineLock.lock();
        spriteCircle.setVisible(true);
        spriteCircle.setPosition(gameForm.ui.toScene(column - 1), gameForm.ui.toScene(row - 1));
        // Example: with 11 tiles and percent 0.5, round(10*0.5) selects frame 5; percent 1 selects
        // the last frame, 10.
        spriteCircle.setCurrentTileIndex(Math.round((spriteCircle.getTileCount() - 1) * percent));
        engineLock.unlock();

    }

    public void hideWaypointEntry() {
        // Hiding before the first show does nothing, since no sprite exists yet.
        if (spriteCircle != null) {
            Engine.EngineLock engineLock = gameForm.getEngineCustom().getEngineLock();
            engineLock.lock();
            spriteCircle.setVisible(false);
            engineLock.unlock();
        }

    }
}
