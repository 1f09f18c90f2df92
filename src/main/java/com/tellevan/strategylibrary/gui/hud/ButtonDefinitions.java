/*
 * Groups a list of button definitions with the shared empty-button textures, spell button spacing,
 * fade value and a shared default ButtonAlign.
 */
package com.tellevan.strategylibrary.gui.hud;

import com.library.zts.Prefs;
import com.tellevan.strategylibrary.PreparedTextures.PreparedTextureHolder;
import com.tellevan.strategylibrary.SettingsFragment;

import java.util.ArrayList;

public class ButtonDefinitions {
	public PreparedTextureHolder emptyButton;
	public PreparedTextureHolder emptySelectedButton; // empty button selected
	public String trnEmptyButtonTexture;
	public int spellButtonStartPx = 31;
	public int spellButtonDistPx = 31;
	public float spellButtonFade = 0.7f;
	public ButtonAlign buttonAlign = new ButtonAlign();
	
	/**
	 * Reads the preference on every call and overwrites the field, so the field's starting value
	 * is replaced: 31 when right-side buttons are repositioned, otherwise 0.
	 */
	public int getSpellButtonStartPx() {
		if(Prefs.get(SettingsFragment.PREF_KEY_REPOSITION_RIGHT_SIDE_BUTTONS, false)) {
			spellButtonStartPx = 31;
		}
		else {
			spellButtonStartPx = 0;
		}
		return spellButtonStartPx;
	}

	public ArrayList<ButtonDefinition> buttonDefinitions = new ArrayList<ButtonDefinition>();
}
