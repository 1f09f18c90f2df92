/*
 * Records one reached achievement id and the time it was created, in milliseconds.
 */
package com.tellevan.strategylibrary.achievements;

public class Achieved {
	public Achieved(String id)
	{
		this.id = id;
		ts = System.currentTimeMillis();
	}
	
	String id;
	long ts;
}
