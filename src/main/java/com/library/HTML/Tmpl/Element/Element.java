package com.library.HTML.Tmpl.Element;

import java.util.Hashtable;
import java.util.NoSuchElementException;

public abstract class Element {
	/** for internal use of marking type of element */
	protected String type;

	/** element's name, empty unless set by a subclass */
	protected String name = "";

	/**
	 * Default no-ops: unless a subclass overrides them, added text and child elements are dropped.
	 */
	public void add (String s) {}

	public void add (Element e) {}

	public abstract String parse (Hashtable param_hash);

	public abstract String typeOfParam (String param) throws NoSuchElementException;

	public boolean contains (String param) {
		// A NoSuchElementException and a null type both count as the parameter being absent.
		try { if (typeOfParam(param) != null) return true; }
		catch (NoSuchElementException e) { /* doesnt matter */ }

		return false;
	}

	public final String Type() { return this.type; }

	public final String Name() { return this.name; }
}
