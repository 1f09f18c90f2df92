/*
 * Describes one HUD image by id: its position, a nullable scale and the holder that loads its
 * texture, which HudLabel loads on demand.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.PreparedTextures.PreparedTextureHolder;

public class ImageDefinition {
	public String idString;
	public float x;
	public float y;
	public Float scale;
	public PreparedTextureHolder txHolder;
	
	public ImageDefinition(String idString, float x, float y, Float scale,
			PreparedTextureHolder txHolder) {
		super();
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.scale = scale;
		this.txHolder = txHolder;
		
	}
}
