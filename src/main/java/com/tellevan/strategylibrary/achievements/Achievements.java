/*
 * Holds an account's achieved ids; achieve keeps the first timestamp when an id repeats.
 */
package com.tellevan.strategylibrary.achievements;

import java.util.HashMap;

public class Achievements {

	public HashMap<String,Achieved> achieveds = new HashMap<String,Achieved>();
	
	public void achieve(String id)
	{
		if (!achieveds.containsKey(id))
		{
			achieveds.put(id,new Achieved(id));
		}
	}
	
}
