/*
 * Placement step, configured by its constructor and executed through run.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import com.tellevan.strategylibrary.ai.plugins.tcPlacer.exceptions.GenerationException;

public interface TcPlacerStep {
	
	public void run() throws GenerationException;

}
