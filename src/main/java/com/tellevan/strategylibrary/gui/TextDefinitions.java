/*
 * Holds the list of text definitions as a plain container.
 */
package com.tellevan.strategylibrary.gui;

import java.util.ArrayList;

public class TextDefinitions {
	public ArrayList<TextDefinition> textDefinitions = new ArrayList<TextDefinition>();
}
