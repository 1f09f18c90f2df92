/*
 * Holds the list of image definitions as a plain container.
 */
package com.tellevan.strategylibrary.gui;

import java.util.ArrayList;

public class ImageDefinitions {
	public ArrayList<ImageDefinition> imageDefinitions = new ArrayList<ImageDefinition>();
	
}
