/*
 * Plain data holder that pairs a map cell (row, column) with the Ui.UiUnit it refers to;
 * subclasses mostly add only their type.
 */
package com.tellevan.strategylibrary.gui.highlight;

import com.tellevan.strategylibrary.Ui;

public class HighLightCellDataPackAncestor{
	
	public int row;
	public int column;
	public Ui.UiUnit uiUnit;
	
	public HighLightCellDataPackAncestor(int row, int column, Ui.UiUnit uiUnit){
		this.row = row;
		this.column = column;
		this.uiUnit = uiUnit;
	}
}
