/*
 * Draws a unit's planned move path on the map scene and removes it again. showPath asks the world
 * map's path finder for the route, then attaches one sprite per step while holding the engine
 * lock. The last step gets an end sprite that carries a HighLightConfirmMove. That end sprite is
 * either registered for touch or, with auto-confirm on, passed straight to the touch manager. All
 * shapes go into hPathShapes, which hidePath later detaches under the same lock. isHighlightPathOn
 * keeps showPath from stacking a second path on the first, and makes hidePath a no-op when nothing
 * is shown.
 */
package com.tellevan.strategylibrary.gui.highlight;

import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.PreparedTextures;
import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap;
import com.tellevan.strategylibrary.core.settings.Settings;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.entity.Entity;
import org.andengine.entity.primitive.Line;
import org.andengine.entity.shape.Shape;
import org.andengine.entity.sprite.AnimatedSprite;

public class HighLightPath {
	private Ui ui;
	public HighLightPath(Ui ui){
		this.ui = ui;
	}
	/**
	 * Set only after a showPath finishes and cleared by hidePath.
	 */
	boolean isHighlightPathOn = false;
	/**
	 * Holds every shape drawn for the current path, including lines from showPathLine. It stays
	 * null until the first showPath call, so showPathLine needs showPath to have run first.
	 */
	ArrayList<Shape> hPathShapes;
	WorldMap.TileLocation[] hLightPath;
	
	
	public void showPath(Ui.UiUnit u, int row, int column, boolean whole) {
		if (isHighlightPathOn) hidePath();
		// The destination comes from (row, column); null entries in the returned array are treated
		// as steps to skip.
		hLightPath = ui.getMf().game.mWorldMap.pathFindingManager.pathFinding.calcUnitPath(u.unit, row, column, true, ui.getMf().game.mWorldMap);
		hLightPath = ZTSPacket.arrayAnyShrink(WorldMap.TileLocation.class, hLightPath);
		
		hPathShapes = new ArrayList<Shape>();
			Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
			lock.lock();
			
			boolean autoconfirmAndNoDialog = false;
			HighLightConfirmMove hConfirmMove = null;
			WorldMap.TileLocation hCMLoc = null;
			Shape attachedShape = null;
		try{
			Entity s = ui.getMf().scene;
			WorldMap.TileLocation lastLoc = u.unit.getSafeLocation();
			for (int i=0; i < hLightPath.length; i++){
				WorldMap.TileLocation loc = hLightPath[i];

				boolean isLastMove = (i == hLightPath.length-1);
				
				// Example: a path [A, B, C] with whole=true gives corner sprites on A and B and an
				// end sprite on C; with whole=false, C is skipped, no confirm target is made, and
				// only A and B are drawn.
				boolean nomove = (loc == null) || (!whole && isLastMove);
				if (nomove) continue; //skip null steps, and the last step unless the whole path is shown
				
				// lastLoc starts at the unit's own tile and follows the previous non-null step, so
				// the end sprite points along the final leg even when the path is a single step.
				if ( (i>0) && (hLightPath[i-1] != null)) lastLoc=hLightPath[i-1];
				if (!isLastMove){
					attachedShape = new AnimatedSprite(Ui.toScene(loc.column), Ui.toScene(loc.row), PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), PreparedTextures.translateTextureIDString("TEXTURE_MOVE_PATH_CORNER")), ui.getMf().getVertexBufferObjectManager());
				}else{
					attachedShape = new AnimatedSprite(Ui.toScene(loc.column), Ui.toScene(loc.row), PreparedTextures.get(ui.getMf(), ui.getMf().getTextureManager(), PreparedTextures.translateTextureIDString("TEXTURE_MOVE_PATH_END")), ui.getMf().getVertexBufferObjectManager());
					attachedShape.setRotation(Ui.getProjectileRotation(lastLoc, loc, -1.57f));
				}
				attachedShape.setCullingEnabled(true);
				s.attachChild(attachedShape);
				// Path sprites get z-index 3 so they sit above the two line layers (1 and 2) from
				// showPathLine; z-indices only take effect after sortChildren below.
				attachedShape.setZIndex(3);
				hPathShapes.add(attachedShape);

				if (isLastMove){
					hCMLoc = loc;
				}
			}
			s.sortChildren();
			// hCMLoc is set only when the last step was drawn, and attachedShape then still refers
			// to that end sprite, which receives the confirm data.
			if (hCMLoc != null){
				hConfirmMove = new HighLightConfirmMove(hCMLoc.row,hCMLoc.column, u, hLightPath);
				attachedShape.setUserData(hConfirmMove);
				if (Settings.isAutoConfirmMovement()) autoconfirmAndNoDialog = true;
				else ui.getMf().sceneRegisterTouchArea(attachedShape);
			}
		} finally {
			lock.unlock();
		}
		// The flag is set and the lock is released before auto-confirm runs, so a hidePath reached
		// from that call finds the path marked as shown.
		isHighlightPathOn = true;
		
		if (autoconfirmAndNoDialog){
			ui.getMf().touchManager.clickMoveConfirm(hConfirmMove);
		}
		
	}
	/**
	 * Draws a wide, faint line (width 30, alpha 0.4) under a narrow, stronger one (width 8, alpha
	 * 0.8), both from tile centre to tile centre, since half a tile is added to each scene
	 * coordinate.
	 */
	public void showPathLine(WorldMap.TileLocation from, WorldMap.TileLocation to, Entity s) {
		Line back = new Line(
				Ui.toScene(from.column)+Defines.MAP_TILE_PIXELS/2, 
				Ui.toScene(from.row)+Defines.MAP_TILE_PIXELS/2, 
				Ui.toScene(to.column)+Defines.MAP_TILE_PIXELS/2,
				Ui.toScene(to.row)+Defines.MAP_TILE_PIXELS/2, 
				30,
				ui.getMf().getVertexBufferObjectManager());
		back.setColor(Defines.getAndengineRed(-9290124),Defines.getAndengineGreen(-9290124),Defines.getAndengineBlue(-9290124),0.4f);
		s.attachChild(back);
		back.setZIndex(1);
		// Storing the lines in hPathShapes lets hidePath remove them together with the path
		// sprites.
		hPathShapes.add(back);
		
		Line front = new Line(
				Ui.toScene(from.column)+Defines.MAP_TILE_PIXELS/2, 
				Ui.toScene(from.row)+Defines.MAP_TILE_PIXELS/2, 
				Ui.toScene(to.column)+Defines.MAP_TILE_PIXELS/2, 
				Ui.toScene(to.row)+Defines.MAP_TILE_PIXELS/2,
				8,
				ui.getMf().getVertexBufferObjectManager());
		front.setColor(Defines.getAndengineRed(-2183457),Defines.getAndengineGreen(-2183457),Defines.getAndengineBlue(-2183457),0.8f);
		s.attachChild(front);
		front.setZIndex(2);
		hPathShapes.add(front);
	}

	
	/**
	 * Holds the engine lock while shapes are detached. Entries are nulled instead of removed, so
	 * index-based iteration stays valid; the list itself is replaced on the next showPath.
	 */
	public void hidePath(){
		if (!isHighlightPathOn) return;
		Engine.EngineLock lock = ui.getMf().getEngineCustom().getEngineLock();
		lock.lock();
		try{
			for (int i=0; i < hPathShapes.size(); i++){
					Shape r = hPathShapes.get(i);
					if (r != null){
						ui.removeShapeFrom(ui.layerHighlight, r);
						hPathShapes.set(i, null);
					}
			}
		} finally {
			lock.unlock();
		}
		isHighlightPathOn = false;
	}
 	

	
}
