/*
 * Holds one package-visible race name, initialised to a fixed default string.
 */
package com.tellevan.strategylibrary;

public class Race {
	String racename="putty";
}
