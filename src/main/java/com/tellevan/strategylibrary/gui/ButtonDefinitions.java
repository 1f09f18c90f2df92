/*
 * Groups a list of button definitions with shared empty-button textures, a default ButtonAlign,
 * and spell-button spacing and fade values; it only holds data.
 */
package com.tellevan.strategylibrary.gui;

import com.tellevan.strategylibrary.PreparedTextures;

import java.util.ArrayList;

public class ButtonDefinitions {
	public PreparedTextures.PreparedTextureHolder emptyButton;
	public PreparedTextures.PreparedTextureHolder emptySelectedButton;
	public String trnEmptyButtonTexture;
	public int spellButtonDistPx = 31;
	public float spellButtonFade = 0.7f;
	
	public ButtonAlign buttonAlign = new ButtonAlign();
	public ArrayList<ButtonDefinition> buttonDefinitions = new ArrayList<ButtonDefinition>();
	
}
