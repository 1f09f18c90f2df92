/*
 * Generic highlight cell that only passes row, column and unit to its parent.
 */
package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;

public class HighLightCellDataPack extends HighLightCellDataPackAncestor{

	public HighLightCellDataPack(int row, int column, Ui.UiUnit uiUnit) {
		super(row, column, uiUnit);
	}

}
