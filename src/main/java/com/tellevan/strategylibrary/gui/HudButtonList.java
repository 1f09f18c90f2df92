/*
 * Holds HUD buttons as one toggleable group that starts hidden: each added button is hidden, and
 * every show or hide goes to all members.
 */
package com.tellevan.strategylibrary.gui;

import java.util.ArrayList;

public class HudButtonList extends ArrayList<HudButton> {
	private static final long serialVersionUID = 1L;
	/**
	 * Records the last bulk state, not the buttons' own visibility.
	 */
	boolean isListVisible = false;
	
	public HudButtonList() {
		
	}
	
	@Override
	public boolean add(HudButton button) {
		button.setVisible(false);
		return super.add(button);
	}
	
	public void invertVisible() {
		// Toggles from the recorded group state, so a button shown on its own does not change what
		// this does.
		setVisibleToAll(!isListVisible);
	}
	
	public void setVisibleToAll(boolean visible) {
		for (HudButton button : this)
			button.setVisible(visible);
		isListVisible = visible;
	}
	public void showAll() {
		setVisibleToAll(true);
	}
	public void hideAll() {
		setVisibleToAll(false);
	}	
}
