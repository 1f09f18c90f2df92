/*
 * Holds the shared GameTemplates and reports whether it contains at least one template.
 */
package com.tellevan.strategylibrary.map;

public class TemplatesManager {
	
	public static GameTemplates gameTemplates;

	public static boolean hasTemplates() {
		return (gameTemplates != null  
				&& gameTemplates.templates != null && gameTemplates.templates.size() > 0);
	}

}
