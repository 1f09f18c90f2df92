/*
 * Template element whose constructor passes "unless" and its parameter spec up to Conditional.
 */
package com.library.HTML.Tmpl.Element;

public class Unless extends Conditional {

	public Unless(String param_spec) throws IllegalArgumentException {
		super("unless", param_spec);
	}

}
