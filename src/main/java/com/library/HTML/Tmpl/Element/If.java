/*
 * Template element whose constructor passes "if" and its parameter spec up to Conditional.
 */
package com.library.HTML.Tmpl.Element;

public class If extends Conditional {

	public If(String param_spec) throws IllegalArgumentException {
		super("if", param_spec);
	}

}
