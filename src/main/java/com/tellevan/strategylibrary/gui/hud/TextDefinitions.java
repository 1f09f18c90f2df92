/*
 * Holds text definitions as a plain list in insertion order.
 */
package com.tellevan.strategylibrary.gui.hud;

import java.util.ArrayList;

public class TextDefinitions {
	public ArrayList<TextDefinition> textDefinitions = new ArrayList<TextDefinition>();
}
