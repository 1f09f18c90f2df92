/*
 * Draws a horizontal progress bar on the HUD: a grey rectangular border built by GuiTools.drawRect
 * and a 10-wide yellow line whose right end follows currentProgress as a percentage. Changes to
 * the scene graph, such as attaching, detaching and showing lines, happen under the engine lock,
 * while the bar's end point is set in a runnable passed to runOnUiThread. addProgress and
 * changePosition both end in refresh, which also makes the bar visible again after release hid it.
 */
package com.tellevan.strategylibrary;

import com.tellevan.strategylibrary.gui.GuiTools;

import org.andengine.engine.Engine;
import org.andengine.engine.camera.hud.HUD;
import org.andengine.entity.primitive.Line;
import org.andengine.opengl.vbo.VertexBufferObjectManager;

class ProgressBarManager{
    GameForm mf;
    HUD hud;
    VertexBufferObjectManager vertexBufferObjectManager;
    int currentProgress=0;
    /**
     * Padding is 10% of the camera width on each side; for an 800-wide camera padWidth is 80 and
     * totalWidth is 640.
     */
    float totalWidth, padWidth, cameraHeight,cameraWidth;

    public ProgressBarManager(HUD hud, VertexBufferObjectManager vertexBufferObjectManager, GameForm mf){
        this.mf=mf;
        this.hud=hud;
        this.vertexBufferObjectManager=vertexBufferObjectManager;
        cameraHeight = hud.getCamera().getHeight();
        cameraWidth = hud.getCamera().getWidth();
        padWidth = cameraWidth*0.1f;
        totalWidth=cameraWidth-padWidth*2;

        positionTop=cameraHeight/2f;
        Engine.EngineLock lock = mf.getEngineCustom().getEngineLock();
        lock.lock();
        try {
            progressBarBorders = GuiTools.drawRect(padWidth - 2, positionTop-5, cameraWidth - padWidth-2, positionTop + 5, 2, 0.5f, 0.5f, 0.5f, null, hud, vertexBufferObjectManager);
        } finally {
            lock.unlock();
        }
        // Starts as a zero-length line; addProgress(0) below gives it its first position.
        progressBar = new Line(0,0, 0, 0, 10, vertexBufferObjectManager);
        progressBar.setColor(1f, 1f, 0, 1f);

        lock.lock();
        try {
            hud.attachChild(progressBar);
        } finally {
            lock.unlock();
        }
        addProgress(0);
    }

    private Ui.EPositioning positioning = Ui.EPositioning.CENTER;
    private float positionTop=0;

    Line[] progressBarBorders;
    Line progressBar;

    /**
     * Progress accumulates; past 100 it drops back to 10, e.g. 95 plus 10 gives 105 and is reset
     * to 10.
     */
    public void addProgress(int progress){
        currentProgress+=progress;
        // Once the counter exceeds 100 percent, it wraps back to 10.
        if(currentProgress >100)
            currentProgress =10;
        refresh();
    }

    /**
     * Does nothing when the positioning is unchanged; otherwise the old border lines are detached
     * and disposed before a new border is drawn at the new height.
     */
    public void changePosition(Ui.EPositioning pos){
        if(positioning ==pos)
            return;
        positioning =pos;
        if(pos== Ui.EPositioning.BOTTOM)
            positionTop=cameraHeight-10;
        else
            positionTop=cameraHeight/2f;

        Engine.EngineLock lock = mf.getEngineCustom().getEngineLock();
        lock.lock();
        try {
            for(Line line: progressBarBorders){
                hud.detachChild(line);
                line.dispose();
            }
            progressBarBorders = GuiTools.drawRect(padWidth - 2, positionTop-5, cameraWidth - padWidth-2, positionTop + 5, 2, 0.5f, 0.5f, 0.5f, null, hud, vertexBufferObjectManager);
        } finally {
            lock.unlock();
        }
        refresh();
    }

    public void refresh(){
        // Without a game form or engine there is no lock or thread to draw with, so the refresh is
        // skipped.
        if(mf == null || mf.getEngine() ==null)
            return;
        if(!progressBar.isVisible()) {
            Engine.EngineLock lock = mf.getEngineCustom().getEngineLock();
            lock.lock();
            try {
                progressBar.setVisible(true);
                for(Line line: progressBarBorders)
                    line.setVisible(true);
            } finally {
                lock.unlock();
            }
        }
        mf.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // With padWidth 80, totalWidth 640 and currentProgress 50, the bar runs from x 80
                // to 80 + 0.5 * 640 = 400; the float division keeps fractional percentages.
                progressBar.setPosition(padWidth, positionTop, padWidth + currentProgress / 100f * totalWidth, positionTop);
            }
        });
    }

    /**
     * Only hides the lines; the next refresh shows them again.
     */
    public void release(){
        progressBar.setVisible(false);
        for(Line line: progressBarBorders){
            line.setVisible(false);
        }
    }
}
