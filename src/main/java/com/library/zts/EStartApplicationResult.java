/*
 * Lists the three outcomes an application start attempt can report.
 */
package com.library.zts;

public enum EStartApplicationResult {
	Failed,
	Ok,
	NoLauncher
}
