/*
 * Filter contract: a format code, with SCALAR and ARRAY defined, plus parse methods for single
 * strings and string arrays.
 */
package com.library.HTML.Tmpl;

public abstract interface Filter {
	public static final int SCALAR = 1;
	public static final int ARRAY = 2;
	public abstract int format();
	public abstract String parse(String s);
	public abstract String[] parse(String[] s_arr);
}
