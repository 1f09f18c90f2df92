/*
 * Progress toward one achievement: either a running count in value, or for list-based counters the
 * whats still to process. reset sets value to zero and refills the list from the definition.
 */
package com.tellevan.strategylibrary.achievements;

import com.tellevan.strategylibrary.achievements.AchievementHandler.AchievementDefinition;

import java.util.ArrayList;

class Counter {
	public Counter(int wert)
	{
		value = wert;
		isCounterBased = true;
	}
	
	public Counter(ArrayList<Integer> unprocessedWhats)
	{
		this.unprocessedWhats = unprocessedWhats;
		value = 0;
		isCounterBased = false;
	}
	
	int value;
	ArrayList<Integer> unprocessedWhats;
	boolean isCounterBased;
	
	void reset(AchievementDefinition d)
	{
		value=0;
		if (!isCounterBased)
		{
			unprocessedWhats = d.getWhatsArrayList();
		}
	}
}
