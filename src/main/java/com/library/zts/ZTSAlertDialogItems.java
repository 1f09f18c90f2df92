/*
 * Holds labeled actions for a dialog: getNameList returns the labels in list order, so an index
 * picked from them can be passed to run to execute that item's Runnable.
 */
package com.library.zts;

import java.util.ArrayList;

public class ZTSAlertDialogItems {
	ArrayList<Item> list;

	public ZTSAlertDialogItems(ArrayList<Item> list) { this.list = list; }

	public void run(int pos) {
		list.get(pos).runnable.run();
	}

	public String[] getNameList() {
		String [] out = new String[list.size()];
		int ii = 0;
		for (Item item : list) {
			out[ii] = item.label;
			ii++;
		}
		return out;
	}

	public static class Item {
		String label;
		Runnable runnable;

		public Item(String label, Runnable runnable) {
			this.label = label;
			this.runnable = runnable;
		}
	}
}
