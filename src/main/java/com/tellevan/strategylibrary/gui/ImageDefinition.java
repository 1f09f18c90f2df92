/*
 * Describes one image by id, position, optional scale and the texture holder it draws from;
 * HudLabel looks these up by id for its decor sprites.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.PreparedTextures;

public class ImageDefinition {
	public String idString;
	public float x;
	public float y;
	public PreparedTextures.PreparedTextureHolder txHolder;
	public Float scale = null;
	
	public ImageDefinition(String idString, float x, float y, Float scale, PreparedTextures.PreparedTextureHolder txHolder) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.txHolder = txHolder;
	}

}
