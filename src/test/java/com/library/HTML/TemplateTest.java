/*
 * Runs Template on inline text and compares the whole output, then checks that an unclosed loop is
 * refused as soon as the template is built.
 */
package com.library.HTML;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;
import java.util.Vector;

import org.junit.Test;

public class TemplateTest {

	private static Hashtable<String, String> row(String... kv) {
		Hashtable<String, String> h = new Hashtable<String, String>();
		// Arguments come as key, value pairs; an odd count throws.
		for (int i = 0; i < kv.length; i += 2) h.put(kv[i], kv[i + 1]);
		return h;
	}

	@Test
	public void fillsVarsLoopsAndConditions() throws Exception {
		Template t = new Template(new String[]{"filecontent",
				"<h1><TMPL_VAR NAME=\"v_name\"></h1><TMPL_LOOP NAME=\"l_rows\">[<TMPL_VAR lv_a>"
						+ "<TMPL_IF NAME=\"if_used\">*<TMPL_ELSE>-</TMPL_IF>/<!-- TMPL_VAR name=v_name -->]</TMPL_LOOP>"
						+ "<TMPL_UNLESS up_short>full</TMPL_UNLESS><TMPL_IF up_missing>x</TMPL_IF>"
						+ "<TMPL_VAR NAME=\"v_html\" ESCAPE=\"HTML\"><TMPL_VAR v_none DEFAULT=\"d\">"});
		t.setParam("v_name", "Bob");
		Vector<Hashtable<String, String>> rows = new Vector<Hashtable<String, String>>();
		rows.add(row("lv_a", "1", "if_used", "true"));
		rows.add(row("lv_a", "2"));
		t.setParam("l_rows", rows);
		t.setParam("up_short", "0");
		t.setParam("v_html", "<b>");
		// Row 1 has if_used and gives "*", row 2 lacks it and gives "-"; v_name inside the loop
		// still gives "Bob"; up_short "0" counts as false so UNLESS prints "full"; unset
		// up_missing prints nothing; v_none falls back to "d".
		assertEquals("<h1>Bob</h1>[1*/Bob][2-/Bob]full&lt;b&gt;d", t.output());
	}

	@Test(expected = IllegalStateException.class)
	public void unclosedLoopIsRefused() throws Exception {
		new Template(new String[]{"filecontent", "<TMPL_LOOP NAME=\"l\">x"});
	}
}
