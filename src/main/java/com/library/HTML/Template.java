/*
 * Parses template text once into a tree of nodes, then fills that tree from stored parameters each
 * time output() is called. The constructor takes the text from its name/value arguments and hands
 * it to parseTemplate. parseTemplate walks the TAG matches with a stack of open blocks. Plain text
 * and TMPL_VAR nodes go into the innermost open block, while TMPL_LOOP, TMPL_IF and TMPL_UNLESS
 * are added and then pushed until their closing tag. setParam fills a lower-cased Hashtable that
 * output() passes to the root Loop, and each node renders itself from that table, with loops
 * narrowing it to one row at a time.
 */
package com.library.HTML;

import com.library.HTML.Tmpl.Element.Conditional;
import com.library.HTML.Tmpl.Element.Element;
import com.library.HTML.Tmpl.Element.If;
import com.library.HTML.Tmpl.Element.Unless;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * HTML template: text with the tags
 * &lt;TMPL_VAR NAME="x" ESCAPE="HTML|URL" DEFAULT="d"&gt;,
 * &lt;TMPL_LOOP NAME="l"&gt;...&lt;/TMPL_LOOP&gt;,
 * &lt;TMPL_IF NAME="c"&gt;...&lt;TMPL_ELSE&gt;...&lt;/TMPL_IF&gt; and TMPL_UNLESS,
 * also written as &lt;!-- TMPL_VAR x --&gt;. Names are not case sensitive. Set the values with
 * setParam; a loop's value is a Vector of rows (Hashtable), inside a loop the row's values
 * come first, then the outer ones. output() gives the filled text.
 */
public class Template {

	/**
	 * Group 1 is the slash of a closing tag, group 2 the tag kind and group 3 the raw attribute
	 * text. A quoted run may contain '>' without ending the tag. Because the repeat is lazy, the
	 * optional trailing "--" of the comment form stays outside group 3.
	 */
	private static final Pattern TAG = Pattern.compile(
			"<(?:!--\\s*)?(/?)TMPL_(VAR|LOOP|IF|UNLESS|ELSE)\\b((?:\"[^\"]*\"|'[^']*'|[^>\"'])*?)\\s*(?:--)?>",
			Pattern.CASE_INSENSITIVE);
	/**
	 * Groups 1 to 4 are a key with its double-quoted, single-quoted or bare value. Group 5 is a
	 * lone word or quoted string with no key, which attributes() takes as the name.
	 */
	private static final Pattern ATTR = Pattern.compile(
			"(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s\"']+))|(\"[^\"]*\"|'[^']*'|[^\\s=\"']+)");

	/**
	 * Body of the whole template; its name makes Loop.parse render it once against the top-level
	 * parameters instead of looking up rows.
	 */
	private final Loop root = new Loop("__root__");
	/**
	 * Keys are always lower case, so they match the lower-cased tag names. A Hashtable holds no
	 * null values, which is why setParam removes the key instead of storing null.
	 */
	private final Hashtable<String, Object> params = new Hashtable<String, Object>();

	/**
	 * @param args name, value pairs; "filecontent" is the template's text
	 * @throws IOException when the text is missing (null)
	 * @throws IllegalStateException on unbalanced tags
	 */
	public Template(Object[] args) throws IOException, IllegalStateException {
		String content = null;
		// Arguments are read as pairs, so a trailing odd element is ignored and a later
		// "filecontent" wins over an earlier one. A non-String value after the key fails with
		// ClassCastException.
		for (int i = 0; i + 1 < args.length; i += 2) {
			if ("filecontent".equals(args[i])) content = (String) args[i + 1];
		}
		if (content == null) throw new IOException("no template text (filecontent)");
		StringBuilder text = new StringBuilder();
		// Re-reading line by line turns \r\n and \r endings into \n and drops a final line break:
		// "a\r\nb\n" becomes "a\nb".
		BufferedReader br = new BufferedReader(new StringReader(content));
		String line;
		boolean first = true;
		while ((line = br.readLine()) != null) {
			if (!first) text.append('\n');
			text.append(line);
			first = false;
		}
		parseTemplate(text.toString());
	}

	private void parseTemplate(String text) {
		// Root always stays at the bottom of the stack, so a closing tag while only root is open
		// is an error rather than a pop of root.
		Stack<Element> open = new Stack<Element>();
		open.push(root);
		Matcher m = TAG.matcher(text);
		int pos = 0;
		while (m.find()) {
			// Text between the previous tag and this one belongs to the innermost open block.
			if (m.start() > pos) open.peek().add(text.substring(pos, m.start()));
			pos = m.end();
			boolean closing = m.group(1).length() > 0;
			String type = m.group(2).toLowerCase(Locale.ROOT);
			if (closing) {
				// A closing tag must match the type of the innermost open block. </TMPL_VAR> and
				// </TMPL_ELSE> never close anything, and </TMPL_IF> while a loop is innermost
				// fails.
				if (type.equals("var") || type.equals("else") || open.size() == 1 || !open.peek().Type().equals(type))
					throw new IllegalStateException("unexpected </tmpl_" + type + ">");
				open.pop();
				continue;
			}
			// TMPL_ELSE only switches the innermost conditional to its second branch and opens
			// nothing, so the matching </TMPL_IF> or </TMPL_UNLESS> still closes the block.
			if (type.equals("else")) {
				if (!(open.peek() instanceof Conditional))
					throw new IllegalStateException("tmpl_else outside tmpl_if/tmpl_unless");
				((Conditional) open.peek()).addBranch();
				continue;
			}
			Hashtable<String, String> attrs = attributes(m.group(3));
			String name = attrs.get("name");
			if (name == null) throw new IllegalStateException("tmpl_" + type + " without a name");
			// Names are lower-cased here and in setParam, so NAME="Title" finds a value set as
			// "TITLE".
			name = name.toLowerCase(Locale.ROOT);
			if (type.equals("var")) {
				open.peek().add(new Var(name, attrs.get("escape"), attrs.get("default")));
			} else {
				// Only loop, if and unless can reach this point, so anything that is not a loop or
				// an if is an unless.
				Element e = type.equals("loop") ? new Loop(name) : type.equals("if") ? new If(name) : new Unless(name);
				open.peek().add(e);
				open.push(e);
			}
		}
		// Text after the last tag also goes to the innermost block.
		if (pos < text.length()) open.peek().add(text.substring(pos));
		// Reaching the end of the text with blocks still open is rejected, and the message names
		// the innermost one.
		if (open.size() > 1) throw new IllegalStateException("tmpl_" + open.peek().Type() + " " + open.peek().Name() + " is not closed");
	}

	/** NAME=x pairs, lower case keys; a lone word is the name */
	private static Hashtable<String, String> attributes(String s) {
		// Later keys overwrite earlier ones. For ` NAME="x" ESCAPE=html` this gives {name=x,
		// escape=html}. For the comment form ` x` the lone word gives {name=x}.
		Hashtable<String, String> out = new Hashtable<String, String>();
		Matcher m = ATTR.matcher(s);
		while (m.find()) {
			if (m.group(1) != null) {
				String v = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
				out.put(m.group(1).toLowerCase(Locale.ROOT), v);
			} else {
				String v = m.group(5);
				// Quotes are stripped from a lone quoted value, so "x" in quotes gives x.
				if (v.startsWith("\"") || v.startsWith("'")) v = v.substring(1, v.length() - 1);
				out.put("name", v);
			}
		}
		return out;
	}

	/** null clears the value */
	public String setParam(String name, String value) {
		if (value == null) params.remove(key(name));
		else params.put(key(name), value);
		return value;
	}

	/** a loop: one Hashtable of name, value pairs a row */
	public Vector setParam(String name, Vector value) {
		// A copy with lower-cased keys is stored, so later changes to the caller's Vector are not
		// seen by output(). The caller's own Vector is what gets returned.
		if (value == null) params.remove(key(name));
		else params.put(key(name), lowerCaseRows(value));
		return value;
	}

	public String output() {
		return root.parse(params);
	}

	private static String key(String name) {
		return name.toLowerCase(Locale.ROOT);
	}

	/**
	 * Each row must be a Map, or the cast fails. Null values are left out because a Hashtable
	 * can't hold them, so a variable in that row falls back to an outer value of the same name or
	 * to its default. Nested Vectors (inner loops) are copied the same way at any depth.
	 */
	private static Vector<Hashtable<String, Object>> lowerCaseRows(Vector<?> rows) {
		Vector<Hashtable<String, Object>> out = new Vector<Hashtable<String, Object>>();
		for (Object o : rows) {
			Hashtable<String, Object> row = new Hashtable<String, Object>();
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (e.getValue() == null) continue;
				Object v = e.getValue() instanceof Vector ? lowerCaseRows((Vector<?>) e.getValue()) : e.getValue();
				row.put(key(e.getKey().toString()), v);
			}
			out.addElement(row);
		}
		return out;
	}

	/** TMPL_VAR: the value, escaped as asked, or the default */
	private static class Var extends Element {
		private final String escape;
		private final String defaultValue;

		Var(String name, String escape, String defaultValue) {
			this.type = "var";
			this.name = name;
			// ESCAPE is matched without regard to case. A missing ESCAPE becomes "", which matches
			// neither branch below and gives the raw text.
			this.escape = escape == null ? "" : escape.toLowerCase(Locale.ROOT);
			this.defaultValue = defaultValue;
		}

		@Override
		public String parse(Hashtable param_hash) {
			Object v = param_hash.get(name);
			// A loop's Vector is never printed as text; it is treated like a missing value.
			if (v == null || v instanceof Vector) return defaultValue == null ? "" : defaultValue;
			String s = v.toString();
			if (escape.equals("html") || escape.equals("1")) {
				// & is replaced first so the entities added afterwards aren't escaped again: <a&b>
				// becomes &lt;a&amp;b&gt;.
				return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
			}
			if (escape.equals("url")) {
				try {
					// Form encoding, so "a b&c" becomes "a+b%26c".
					return URLEncoder.encode(s, "UTF-8");
				} catch (UnsupportedEncodingException e) {
					return s;
				}
			}
			return s;
		}

		@Override
		public String typeOfParam(String param) throws NoSuchElementException {
			if (name.equals(param)) return "var";
			throw new NoSuchElementException(param);
		}
	}

	/** TMPL_LOOP, and the template's body: its content once a row */
	private static class Loop extends Element {
		/**
		 * Holds literal Strings and child Elements in template order; parseOnce concatenates them.
		 */
		private final Vector<Object> data = new Vector<Object>();

		Loop(String name) {
			this.type = "loop";
			this.name = name;
		}

		@Override
		public void add(String s) { data.addElement(s); }

		@Override
		public void add(Element e) { data.addElement(e); }

		private String parseOnce(Hashtable params) {
			StringBuilder out = new StringBuilder();
			for (Object o : data) {
				if (o instanceof Element) out.append(((Element) o).parse(params));
				else out.append((String) o);
			}
			return out.toString();
		}

		@Override
		public String parse(Hashtable param_hash) {
			// Only the root renders its content directly; a named loop looks up its rows first.
			if (name.equals("__root__")) return parseOnce(param_hash);
			Object rows = param_hash.get(name);
			// A missing or non-Vector value renders nothing, and so does an empty Vector.
			if (!(rows instanceof Vector)) return "";
			StringBuilder out = new StringBuilder();
			for (Object row : (Vector<?>) rows) {
				// Each row sees a copy of the enclosing scope with its own values laid over it, so
				// row values win and outer names stay reachable. For example, outer {title=T,
				// items=[{name=a},{name=b}]} renders the body twice, with title=T and name=a, then
				// name=b. Rows must be Hashtables or the cast fails.
				Hashtable<Object, Object> scope = new Hashtable<Object, Object>(param_hash);
				scope.putAll((Hashtable<?, ?>) row);
				out.append(parseOnce(scope));
			}
			return out.toString();
		}

		@Override
		public String typeOfParam(String param) throws NoSuchElementException {
			if (name.equals(param)) return "loop";
			// Searches the children in order and delegates to the first whose contains() reports
			// the name.
			for (Object o : data) {
				if (o instanceof Element && ((Element) o).contains(param)) return ((Element) o).typeOfParam(param);
			}
			throw new NoSuchElementException(param);
		}
	}
}
