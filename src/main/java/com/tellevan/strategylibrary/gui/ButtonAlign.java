/*
 * Holds optional layout overrides for one button; a field left null means unset, and
 * ButtonDefinition then falls back to 1 for scales and 0 for padding.
 */
package com.tellevan.strategylibrary.gui;

public class ButtonAlign {
	public Float buttonScale = null;
	public Float contentScaleModifier = null;
	public Float contentScale = null;
	public Integer contentPadding = null;
	
	public ButtonAlign() 
	{
		
	}
	
	/**
	 * The argument order puts contentScale before contentScaleModifier, which differs from the
	 * order of the fields.
	 */
	public ButtonAlign(Float buttonScale, Float contentScale, Float contentScaleModifier, Integer contentPadding) 
	{
		this.buttonScale = buttonScale;
		this.contentScaleModifier = contentScaleModifier;
		this.contentScale = contentScale;
		this.contentPadding = contentPadding;
	}
}
