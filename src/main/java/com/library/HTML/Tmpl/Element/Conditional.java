/*
 * Holds the one or two branches of an IF or UNLESS block and renders one of them against the
 * caller's parameter table. During parsing, add() writes into the first branch until addBranch()
 * starts the second. The order of the add and addBranch calls therefore decides which branch gets
 * each piece.
 */
package com.library.HTML.Tmpl.Element;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * A TMPL_IF or TMPL_UNLESS block: its first branch shows when the parameter is true (for
 * unless: false), the TMPL_ELSE branch otherwise. False are: missing, null, "", "0", 0, false
 * and an empty loop.
 */
public abstract class Conditional extends Element {
	/** branch 0 is the one before TMPL_ELSE, branch 1 after it (null until TMPL_ELSE) */
	private final Vector<Object>[] data;

	@SuppressWarnings("unchecked")
	protected Conditional(String type, String name) throws IllegalArgumentException {
		if (name == null || name.length() == 0)
			throw new IllegalArgumentException("tmpl_" + type + " needs a name");
		this.type = type;
		this.name = name;
		// Branch 1 stays null until TMPL_ELSE. This lets addBranch detect a second ELSE and lets
		// parse render nothing when the value is false and there is no ELSE.
		this.data = new Vector[]{new Vector<Object>(), null};
	}

	/** starts the TMPL_ELSE branch */
	public void addBranch() throws IllegalStateException {
		if (data[1] != null) throw new IllegalStateException("second tmpl_else in tmpl_" + type + " " + name);
		data[1] = new Vector<Object>();
	}

	private Vector<Object> current() {
		return data[1] != null ? data[1] : data[0];
	}

	@Override
	public void add(String s) { current().addElement(s); }

	@Override
	public void add(Element e) { current().addElement(e); }

	/** true when the value counts as set */
	public static boolean isTrue(Object value) {
		if (value == null) return false;
		if (value instanceof Boolean) return (Boolean) value;
		// Every number is compared as a double, so 0, 0L and 0.0 are false, and any other value,
		// NaN included, is true.
		if (value instanceof Number) return ((Number) value).doubleValue() != 0;
		if (value instanceof Vector) return !((Vector<?>) value).isEmpty();
		// Other objects go by their text: "0.0" and "false" are true; only "" and "0" are false.
		String s = value.toString();
		return s.length() > 0 && !s.equals("0");
	}

	@Override
	public String parse(Hashtable param_hash) {
		// Compares the truth of the value with whether this is an if. For an if, a true value
		// shows branch 0; for an unless, a false one does. For example, an unless with "0" gives
		// false == false, so branch 0 shows.
		boolean show = isTrue(param_hash.get(name)) == type.equals("if");
		Vector<Object> branch = show ? data[0] : data[1];
		if (branch == null) return "";
		StringBuilder out = new StringBuilder();
		for (Object o : branch) {
			// Children render with the same table, unlike loop rows, so names inside resolve just
			// as they do outside.
			if (o instanceof Element) out.append(((Element) o).parse(param_hash));
			else out.append((String) o);
		}
		return out.toString();
	}

	@Override
	public String typeOfParam(String param) throws NoSuchElementException {
		if (name.equals(param)) return "conditional";
		for (Vector<Object> branch : data) {
			if (branch == null) continue;
			for (Object o : branch) {
				if (o instanceof Element && ((Element) o).contains(param)) return ((Element) o).typeOfParam(param);
			}
		}
		throw new NoSuchElementException(param);
	}
}
