package com.tellevan.strategylibrary.gems.daily;

import com.tellevan.strategylibrary.AccountDataHandler;
import com.tellevan.strategylibrary.R;

import java.util.ArrayList;

public class ResponseDailyPacks {
	ArrayList<DailyPack> packs;
	boolean isH;
	private boolean isTodayCollectable;
	
	/** returns null if collectable - if not, Integer holds the string resource id of the reason **/
	public Integer getNonCollectableMessage() {		
		DailyPack pack = getTodayPack();
		if(pack != null && pack.state == DailyPack.EPackState.TODAY_RECEIVED)
			return R.string.daily_already_collected;
		if(pack == null)
			return R.string.daily_already_collected; // weird but means its not collectable anyway
		// A false flag alone does not block collecting; the requirement message comes only when
		// the last next turn was not within 24h.
		if(isTodayCollectable == false) {
			if(AccountDataHandler.isLastNextTurnWasIn24h() == false) {
				return R.string.daily_requirement2;				
			}
		}
		
		return null;
	}
	
	/** to avoid return values if i dont care actually **/
	public boolean isTodayPackCollectable() {		
		return getNonCollectableMessage() == null;
	}
	
	
	/**
	 * First pack in TODAY or TODAY_RECEIVED state, or null if none.
	 */
	public DailyPack getTodayPack() {
		for(DailyPack pack : packs) {
			if(pack.state == DailyPack.EPackState.TODAY || pack.state == DailyPack.EPackState.TODAY_RECEIVED) // collected or not
				return pack;
		}
		
		return null;
	}

	public void reOrderFutureItems() {
		DailyPack spec30 = null;
		DailyPack spec50 = null;
		for (DailyPack pack : packs) {
			if(pack.isSpecDay30())
				spec30 = pack;
			if(pack.isSpecDay50())
				spec50 = pack;
		}
		// Swaps only when both special packs exist, so position 11 always holds the earlier day;
		// e.g. days 50 and 30 get positions 12 and 11.
		if(spec30 != null && spec50 != null) {
			if(spec30.day > spec50.day) {
				spec30.dayPosition = DailyPack.POSITION_FUTURE_2; // for future sorting purposes...real day is still day
				spec50.dayPosition = DailyPack.POSITION_FUTURE_1;
			}
		}		
	}	
}
