/*
 * One list row: its key, its searchable text and the match state the adapter's filter writes.
 */
package com.library.zts;

public class ZTSListDataSkeleton {
	public static final int FILTER_NONE = 10;
	public static final int FILTER_NAME = 11;
	public String keyValue;
	public String textToSearch;
	public int filterPos;
	public int matchType = ZTSListDataSkeleton.FILTER_NONE;


	@Override
	public boolean equals(Object o) {
		try {
			// Rows are equal by keyValue; a null or non-row argument falls back to identity.
			return ZTSPacket.cmpString((((ZTSListDataSkeleton)o).keyValue), this.keyValue);
		} catch( Exception e ) {
			return super.equals(o);
		}
	}
}
