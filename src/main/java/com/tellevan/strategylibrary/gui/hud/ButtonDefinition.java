/*
 * Describes one HUD button: its id, position, texture, background flag and optional alignment
 * values. The constructors that take a PreparedTextureHolder keep the holder and also copy
 * whatever texture it reports as loaded at construction time, so loadedTexture reflects only that
 * moment. The getters read the ButtonAlign and fall back to neutral values when either the
 * ButtonAlign or the wanted field is null: 1.0 for the three scales and 0 for padding.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.tellevan.strategylibrary.PreparedTextures.PreparedTextureHolder;

import org.andengine.opengl.texture.region.TiledTextureRegion;

public class ButtonDefinition {
	public String idString;
	public float x;
	public float y;
	public TiledTextureRegion loadedTexture;
	public PreparedTextureHolder loadedTextureHolder;
	public boolean hasBackground = false;
	/**
	 * Starts with every field null, so all getters return their defaults unless the last
	 * constructor replaces it; passing null there also gives the defaults, because each has* check
	 * tests buttonAlign first.
	 */
	public ButtonAlign buttonAlign = new ButtonAlign();
	
	public ButtonDefinition(String idString, float x, float y, TiledTextureRegion loadedTexture) {
		super();
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.loadedTexture = loadedTexture;
	}
	public ButtonDefinition(String idString, float x, float y, PreparedTextureHolder txHolder) {
		// The holder is stored after delegation so that both the snapshot texture and the holder
		// stay available.
		this(idString, x, y, txHolder.getTextureIfLoaded());
		this.loadedTextureHolder = txHolder;
	}
	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, TiledTextureRegion loadedTexture) {
		this(idString, x, y, loadedTexture);
		this.hasBackground = hasBackground;
	}
	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, PreparedTextureHolder loadedTextureHolder) {
		this(idString, x, y, loadedTextureHolder.getTextureIfLoaded());
		this.loadedTextureHolder = loadedTextureHolder;
		this.hasBackground = hasBackground;
	}
	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, PreparedTextureHolder loadedTextureHolder, ButtonAlign buttonAlign) {
		this(idString, x, y, hasBackground, loadedTextureHolder);
		this.buttonAlign = buttonAlign;
		this.loadedTextureHolder = loadedTextureHolder;
	}
	
	public boolean hasButtonScale() {
		return buttonAlign != null && buttonAlign.buttonScale != null;
	}
	/**
	 * For example, a null buttonScale gives 1.0f, and a buttonScale of 1.5f is unboxed and
	 * returned as 1.5f.
	 */
	public float getButtonScale() {
		return hasButtonScale() ? buttonAlign.buttonScale : 1.0f;
	}
	public boolean hasContentScale() {
		return buttonAlign != null && buttonAlign.contentScale != null;
	}
	public float getContentScale() {
		return hasContentScale() ? buttonAlign.contentScale : 1.0f;
	}
	public boolean hasContentScaleModifier() {
		return buttonAlign != null && buttonAlign.contentScaleModifier != null;
	}
	public float getContentScaleModifier() {
		return hasContentScaleModifier() ? buttonAlign.contentScaleModifier : 1.0f;
	}	
	public boolean hasContentPadding() {
		return buttonAlign != null && buttonAlign.contentPadding != null;
	}
	/**
	 * No padding set means 0 pixels, not a null.
	 */
	public int getContentPadding() {
		return hasContentPadding() ? buttonAlign.contentPadding : 0;
	}	
	
}
