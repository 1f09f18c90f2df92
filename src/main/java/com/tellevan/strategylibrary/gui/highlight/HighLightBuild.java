/*
 * Build highlight cell that only passes row, column and unit to its parent.
 */
package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;

public class HighLightBuild extends HighLightCellDataPackAncestor{

	public HighLightBuild(int row, int column, Ui.UiUnit uiUnit) {
		super(row, column, uiUnit);
	}

}
