/*
 * Describes one HUD text by id: its position, scale and packed ARGB color, which
 * HudLabel.setupText applies to a new Text.
 */
package com.tellevan.strategylibrary.gui.hud;

public class TextDefinition {
	public String idString;
	public float x;
	public float y;
	public Float scale;
	public int txtColor;
	
	public TextDefinition(String idString, float x, float y, Float scale,
			int txtColor) {
		super();
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.txtColor = txtColor;
	}
}
