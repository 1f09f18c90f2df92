package com.tellevan.strategylibrary.gems.daily;

import java.util.ArrayList;

public class DailyPack {
	/**
	 * Positions for the two special future packs; for them dayPosition is only a sort key, while
	 * day keeps the real calendar day.
	 */
	public static final int POSITION_FUTURE_1 = 11;
    public static final int POSITION_FUTURE_2 = 12;
    
    int dayPosition; // future is: day is fake number only for sake of ease sorting...
    int day; // which day of calendar shown in collected/future
    ArrayList<DailyItem> items;
    EPackState state;
    
    public DailyPack() {
    }
    
    public boolean isSpecDay() {
    	return isSpecDay30() || isSpecDay50();
    }
    
    /**
     * Checks the position, not the day, so after reOrderFutureItems swaps positions this follows
     * the new slot.
     */
    public boolean isSpecDay30() {
    	return dayPosition == POSITION_FUTURE_1;
    }
    
    public boolean isSpecDay50() {
    	return dayPosition == POSITION_FUTURE_2;
    }
    
	enum EPackState {
		FUTURE, TODAY, TODAY_RECEIVED, RECEIVED
	}
}
