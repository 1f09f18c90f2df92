/*
 * Highlight cell for confirming a move: besides the target cell and unit it carries the tile path,
 * and HighLightPath sets it as the end sprite's user data.
 */
package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;
import com.tellevan.strategylibrary.WorldMap;

public class HighLightConfirmMove extends HighLightCellDataPackAncestor{
	public WorldMap.TileLocation[] hLightPath;
	
	public HighLightConfirmMove(int row, int column, Ui.UiUnit uiUnit, WorldMap.TileLocation[] hLightPath) {
		super(row, column, uiUnit);
		this.hLightPath = hLightPath;
	}
}
