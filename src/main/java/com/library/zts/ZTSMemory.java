/*
 * Gives the Java heap bytes now in use: the current heap size minus its free part.
 */
package com.library.zts;

/**
 * Memory figures of the running app.
 */
public class ZTSMemory {
	/** @return the bytes used on the java heap */
	public static long usedMemory() {
		Runtime rt = Runtime.getRuntime();
		return rt.totalMemory() - rt.freeMemory();
	}
}
