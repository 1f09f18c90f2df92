/*
 * Describes one button for layout: an id, a position, a background flag, a texture or texture
 * holder, and alignment overrides. The constructors chain down to the four-argument one. Each
 * has/get pair reads one ButtonAlign field and returns a neutral default when the align object or
 * the field is null.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.PreparedTextures;

import org.andengine.opengl.texture.region.TiledTextureRegion;

public class ButtonDefinition {
	public String idString;
	public float x;
	public float y;
	public boolean hasBackground;
	public ButtonAlign buttonAlign;
	public TiledTextureRegion loadedTexture; //non null only if it is "preloaded"
	/**
	 * Only the constructors that take both a background flag and a holder keep the holder; the
	 * holder-only constructor passes on just the texture the holder has loaded so far.
	 */
	public PreparedTextures.PreparedTextureHolder loadedTextureHolder;
	
	/**
	 * Starts with an empty ButtonAlign, so every getter returns its default until fields are
	 * filled in.
	 */
	public ButtonDefinition(String idString, float x, float y, TiledTextureRegion loadedTexture) {
		this.idString = idString;
		this.x = x;
		this.y = y;
		this.loadedTexture = loadedTexture;
		hasBackground = false;
		this.buttonAlign = new ButtonAlign();
	}
	
	public ButtonDefinition(String idString, float x, float y, PreparedTextures.PreparedTextureHolder loadedTexture) {
		this(idString, x, y, loadedTexture.getTextureIfLoaded());
	}
	
	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, TiledTextureRegion loadedTexture) {
		this(idString, x, y, loadedTexture);
		this.hasBackground = hasBackground;		
	}
	
	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, PreparedTextures.PreparedTextureHolder loadedTextureHolder) {
		this(idString, x, y, loadedTextureHolder.getTextureIfLoaded());
		this.loadedTextureHolder = loadedTextureHolder;
		this.hasBackground = hasBackground;
	}

	/**
	 * A null buttonAlign is tolerated here, because each has method checks it before reading a
	 * field.
	 */
	public ButtonDefinition(String idString, float x, float y, boolean hasBackground, PreparedTextures.PreparedTextureHolder loadedTextureHolder, ButtonAlign buttonAlign) {
		this(idString, x, y, hasBackground, loadedTextureHolder);
		this.buttonAlign = buttonAlign;
	}
	
	public boolean hasButtonScale() {
		return buttonAlign != null && buttonAlign.buttonScale != null; 
	}
	
	/**
	 * For example, a ButtonAlign with buttonScale 1.5 gives 1.5, while a null align or a null
	 * field gives 1.
	 */
	public float getButtonScale() {
		return (hasButtonScale() ? buttonAlign.buttonScale : 1);
	}

	public boolean hasContentScale() {
		return buttonAlign != null && buttonAlign.contentScale != null; 
	}
	
	public float getContentScale() {
		return (hasContentScale() ? buttonAlign.contentScale : 1);
	}

	public boolean hasContentScaleModifier() {
		return buttonAlign != null && buttonAlign.contentScaleModifier != null; 
	}
	
	public float getContentScaleModifier() {
		return (hasContentScaleModifier() ? buttonAlign.contentScaleModifier : 1);
	}

	public boolean hasContentPadding() {
		return buttonAlign != null && buttonAlign.contentPadding != null; 
	}
	
	public int getContentPadding() {
		return (hasContentPadding() ? buttonAlign.contentPadding : 0);
	}
}
