/*
 * Pairs a prize type with the amount of it to be granted.
 */
package com.tellevan.strategylibrary.gems.daily;

import com.tellevan.strategylibrary.account.Gifts;

public class DailyItem {
	public Gifts.EPrizeType giftType;
	public int amount;
}
