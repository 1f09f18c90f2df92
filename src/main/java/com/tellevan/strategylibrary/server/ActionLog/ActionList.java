/*
 * Pairs one turn number with an initially empty list of actions.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import java.util.ArrayList;

public class ActionList {
	ArrayList<Action> actions=new ArrayList<Action>();
	int turnNr;
	
	public ActionList(int turnNr) {
		
		this.turnNr = turnNr;
	}

	
}
