/*
 * Logs once when the class initializes; calling the empty gen() only forces that.
 */
package com.tellevan.ageofstrategy;

import android.util.Log;

public class CacheUnits {
	static {
		Log.e("INIT", "static cache class loaded");
	}
	public static void gen() {
	}
}
