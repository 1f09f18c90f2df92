/*
 * Contract for objects that expose one score grid per ScoreType.
 */
package com.tellevan.strategylibrary.ai.plugins.tcPlacer.steps;

import java.util.Map;

public interface ScoreMap {

	Map<ScoreType, float[][]> getScores();

}
