/*
 * Common contract: choose() builds a typed result or throws GenerationException.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.tcChoosers;

import com.tellevan.strategylibrary.ai.plugins.tcPlacer.exceptions.GenerationException;

public interface TCChooser<ResultClass> {
	ResultClass choose() throws GenerationException;
}
