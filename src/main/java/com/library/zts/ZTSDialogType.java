package com.library.zts;

/**
 *
 * android library
 * 
 */
public enum ZTSDialogType {
	/**
	 * Question is declared first, so its ordinal is 0 and Message's is 1.
	 */
	Question,
	Message
}
