/*
 * Holds image definitions as a plain list in insertion order.
 */
package com.tellevan.strategylibrary.gui.hud;

import java.util.ArrayList;

public class ImageDefinitions {
	public ArrayList<ImageDefinition> imageDefinitions = new ArrayList<ImageDefinition>();
}
