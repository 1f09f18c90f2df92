/*
 * Marks the cells in an attack, ability or aura range with coloured highlight shapes on the
 * shoot-range layer. start detaches every pooled shape and empties the pool. setNext then places
 * one shape per cell, creating a coloured shape when the pool is exhausted, and finish hides any
 * pooled shapes past the ones used in this pass.
 */
package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Defines;
import com.tellevan.strategylibrary.Ui;

import java.util.ArrayList;

import org.andengine.engine.Engine;
import org.andengine.entity.shape.Shape;
import org.andengine.util.color.Color;

class ShootRangeManager {
	public enum HlType {ATTACK, ABILITY, AURA};
	
	Color hColorAttack = new Color(1.0f, 0.0f, 0.0f, 0.2f);
	Color hColorAura = new Color(1.0f, 0.75f, 0.0f, 0.2f);
	Color hColorAbility = new Color(0.5f, 0.0f, 1.0f, 0.2f);
	
	private Ui ui;
	ArrayList<Shape> hShootRangeShapes;
	/**
	 * Counts the shapes placed since the last start; it indexes the next shape to reuse or tells
	 * setNext to create one.
	 */
	int usedShapes;
	public ShootRangeManager(Ui ui){this.ui = ui; hShootRangeShapes = new ArrayList<Shape>();}
	public void start() {
		usedShapes=0;
		for (int j=0; j < hShootRangeShapes.size(); j++){
			ui.removeShapeFrom(null, hShootRangeShapes.get(j));
		}
		hShootRangeShapes = new ArrayList<Shape>();
	}
	/**
	 * Pass lock=false only when the caller already holds the engine lock.
	 */
	public void setNext(int row, int column, boolean lock, HlType hlType){
		Engine.EngineLock lock2 = null;
		if (lock){
			lock2 = ui.getMf().getEngineCustom().getEngineLock();
			lock2.lock();
		}
		try{
			Shape r;
			if (usedShapes == hShootRangeShapes.size()){
				r = ui.getHighlightShape();
				// The colour is chosen only when a shape is created.
				if (hlType == HlType.ATTACK) r.setColor(hColorAttack);
				else if (hlType == HlType.ABILITY) r.setColor(hColorAbility);
				else if (hlType == HlType.AURA) r.setColor(hColorAura);
				hShootRangeShapes.add(r);
				ui.layerHighlightShootRange.attachChild(r);
			}else{ 
				r = hShootRangeShapes.get(usedShapes);
			}
			// Inset by the border width so the shape sits inside the tile's outline.
			r.setPosition(Ui.toScene(column) + Defines.HIGHLIGHT_BORDERLINE_WIDTH, Ui.toScene(row) + Defines.HIGHLIGHT_BORDERLINE_WIDTH);
			r.setVisible(true);
		}finally{
			if (lock)lock2.unlock();
		}
		usedShapes++;
	}
	/**
	 * Shapes at index usedShapes or higher are hidden rather than detached, so they stay in the
	 * pool.
	 */
	public void finish(){		
		for (int i=usedShapes; i < hShootRangeShapes.size(); i++){ 
			Shape r1 = hShootRangeShapes.get(i);
			r1.setVisible(false);
		}
	}
}
