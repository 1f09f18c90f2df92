/*
 * Holds the gift items that Gson decodes from a successful promo reply.
 */
package com.tellevan.strategylibrary.gems.gift;

import com.tellevan.strategylibrary.gems.daily.DailyItem;

import java.util.ArrayList;

public class GiftPack {
	public ArrayList<DailyItem> items;
}
