/*
 * Describes one text label by id, position, optional scale and packed ARGB colour, as read by
 * HudLabel.setupText.
 */
package com.tellevan.strategylibrary.gui;

import android.graphics.Color;

public class TextDefinition {
	public String idString;
	public float x;
	public float y;
	public Float scale = null;
	public int txtColor = Color.WHITE; 

	public TextDefinition(String idString, float x, float y, Float scale, int txtColor) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.txtColor = txtColor;
	}
}
