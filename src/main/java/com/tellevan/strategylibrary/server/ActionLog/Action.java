/*
 * Holds one logged game action: its kind from the nested enum, plus a posted task for basic-task
 * actions, a unit id, a sequence number and an upload flag.
 */
package com.tellevan.strategylibrary.server.ActionLog;

import com.tellevan.strategylibrary.ai.BasicTaskToPost;

public class Action {
	
	public enum EActionTypes {
		BASIC_TASK,
		START_TURN,
		END_TURN,
		GAME_OVER,
		DELETE_UNIT
	};
	
	BasicTaskToPost task;
	public int unitID;
	int seq;
	EActionTypes type;
	boolean isUploaded=false;
	
	public Action(EActionTypes type) {
		this.type = type;
	}
	
	public Action(BasicTaskToPost task) {
		this(EActionTypes.BASIC_TASK);
		this.task=task;
	}
	
	/**
	 * Needs both the BASIC_TASK kind and a non-null task, so an action built from a null task
	 * reports false.
	 */
	public boolean isTypeBasicTask() { return type==EActionTypes.BASIC_TASK && task!=null; }
	public boolean isTypeStartTurn() { return type==EActionTypes.START_TURN; }
	public boolean isTypeEndTurn() { return type==EActionTypes.END_TURN; }
	public boolean isTypeGameOver() { return type==EActionTypes.GAME_OVER; }
	public boolean isTypeDeleteUnit() { return type==EActionTypes.DELETE_UNIT; }
}
