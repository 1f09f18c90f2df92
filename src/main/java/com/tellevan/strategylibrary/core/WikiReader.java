/*
 * Downloads an article page with HttpURLConnection, then takes the title and image from its og
 * meta tags and the first nonempty paragraph from its p elements, converting each to plain text. A
 * download failure yields an empty map, and a missing tag just leaves its key out.
 */
package com.tellevan.strategylibrary.core;

import android.text.Html;
import android.util.Log;

import com.tellevan.strategylibrary.Defines;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads a unit's name (TMPL_NAME), first paragraph (TMPL_DESC_KNOWN_OF) and main image link (TMPL_IMG)
 * from a Wikipedia article, for the unit editor. Run it off the main thread.
 */
public class WikiReader {
	/**
	 * Matches only tags with property before content; a tag written the other way round isn't
	 * matched.
	 */
	private static final Pattern META = Pattern.compile("<meta\\s+property=\"og:(title|image)\"\\s+content=\"([^\"]*)\"");
	private static final Pattern PARAGRAPH = Pattern.compile("<p>(.*?)</p>", Pattern.DOTALL);

	/** The values found; none when the page can't be read. */
	public static Map<String, String> readWikiUnit(String url) {
		Map<String, String> unit = new HashMap<>();
		String html;
		try {
			html = read(url);
		} catch (Exception e) {
			Log.e("WIKI", "read " + url + ": " + e);
			return unit;
		}
		Matcher m = META.matcher(html);
		while (m.find()) {
			String value = text(m.group(2));
			// Cuts the trailing " - Wikipedia" from the title. If several tags match, the last one
			// wins.
			if (m.group(1).equals("title")) unit.put("TMPL_NAME", value.replaceFirst(" - Wikipedia$", ""));
			else unit.put("TMPL_IMG", value);
		}
		m = PARAGRAPH.matcher(html);
		// The lazy match takes each p element separately. A paragraph that is empty after
		// stripping is skipped in favour of the next.
		while (m.find()) {
			// without the reference marks such as [1]
			String paragraph = text(m.group(1)).replaceAll("\\[[^\\]]*\\]", "").trim();
			if (!paragraph.isEmpty()) {
				unit.put("TMPL_DESC_KNOWN_OF", paragraph);
				break;
			}
		}
		return unit;
	}

	private static String text(String html) {
		return Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY).toString();
	}

	private static String read(String url) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setConnectTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
		con.setReadTimeout(Defines.MAX_TIMEOUT_MS_ON_NET_CALLS);
		try (InputStream in = con.getInputStream()) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[8192];
			// Reads the whole body in 8 KB chunks until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
			// Decodes as UTF-8, whatever charset the response declares.
			return out.toString(StandardCharsets.UTF_8.name());
		} finally {
			con.disconnect();
		}
	}
}
