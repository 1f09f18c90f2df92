/*
 * Two outcome values, Ok and NoSpaceOnSD, with no fields or behavior.
 */
package com.library.zts;

public enum EsendAnyEmailErrors {
	Ok,
	NoSpaceOnSD
}
