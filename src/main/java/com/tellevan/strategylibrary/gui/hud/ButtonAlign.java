package com.tellevan.strategylibrary.gui.hud;

/**
 * Optional button layout overrides. A null field means unset, and ButtonDefinition getters then
 * use 1.0 scale or 0 padding.
 */
public class ButtonAlign {
	public Float buttonScale;
	public Float contentScale; // contentScale - content of the button (sprite, text, etc.)
	public Float contentScaleModifier; // if contents is scaled some
	public Integer contentPadding; // content padding
	
	public ButtonAlign() {
		buttonScale = null;
		contentScaleModifier = null;
		contentScale= null;
		contentPadding = null;
	}
	
	public ButtonAlign(Float buttonScale, Float contentScale,
			Float contentScaleModifier, Integer contentPadding) {
		this.buttonScale = buttonScale;
		this.contentScaleModifier = contentScaleModifier;
		this.contentScale = contentScale;
		this.contentPadding = contentPadding;
	}

	
}
