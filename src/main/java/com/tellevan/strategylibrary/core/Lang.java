/*
 * Text lookup backed by one static dictionary built on first use from string resource XML files.
 * Each getString and getKeyIfOnly call triggers the load, which reads the files in a fixed order
 * so later files override earlier keys. The MSGID helpers replace references embedded in text with
 * dictionary values.
 */
package com.tellevan.strategylibrary.core;

import android.content.Context;
import android.util.Log;

import com.library.zts.ZTSApplication;
import com.library.zts.ZTSPacket;
import com.tellevan.strategylibrary.Defines;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Lang {

	private static HashMap<String, String> _dictionary;

	private static final boolean SWITCH_CUSTOM_LANG_HANDLING = true;

	public static String getString(int resId) {
		return getString(resId, null);
	}

	/**
	 * The id is turned into its resource entry name and looked up in the dictionary instead of the
	 * packaged resources. format is passed as the single argument to String.format.
	 */
	public static String getString(int resId, String format) {
		Context context = ZTSApplication.getContext();
		String nameInResource = context.getResources().getResourceEntryName(resId);
		String tmp = getString(nameInResource);

		if (format != null) {
			tmp = String.format(tmp, format);
		}

		return tmp;
	}

	public static String getString(String resName) {
		return getString(resName, null);
	}

	public static String getString(String resName, String _default) {
	    initDictionaryIfNeeded();

		// A missing key returns the non-empty default, or else "missing:" followed by the name.
		if (!_dictionary.containsKey(resName)) {
			if (!ZTSPacket.isStrEmpty(_default)) {
				return _default;
			} else
				return "missing:" + resName;
		}

		// Stored text keeps the XML's backslash escapes, which are turned into a newline,
		// apostrophe and double quote here.
		return _dictionary.get(resName)
				.replace("\\n", "\n")
				.replace("\\'", "'")
				.replace("\\\"", "\"");
	}

	/**
	 * Returns the key only when exactly one entry holds this value; no match or several matches
	 * give "".
	 */
	public static String getKeyIfOnly(String value) {
		initDictionaryIfNeeded();

		if (!_dictionary.containsValue(value)) {
			return "";
		} else {
			String key = "";
			for (Map.Entry<String, String> entry : _dictionary.entrySet()) {
				if (entry.getValue().equals(value)) {
					if (key.isEmpty()) {
						key = entry.getKey();
					} else {
						return ""; // Duplicate value found, return ""
					}
				}
			}
			return key;
		}
	}

	/**
	 * Set to the locale returned by Defines.getLocaleToUse when the dictionary is first loaded; it
	 * stays "" until then.
	 */
	public static String selectedLang = "";

	/**
	 * Loads only once, so a later locale change is not picked up. Each file's entries overwrite
	 * earlier ones. The order is core defaults, core locale, pack defaults, pack locale, then
	 * core-override files last.
	 */
	static private void initDictionaryIfNeeded() {
		if (_dictionary != null) {
			return;
		}

		String forceLocale = Defines.getLocaleToUse();
		selectedLang = forceLocale;
		Log.e("parsexml", "dict load start");

		String fileTexts = Defines.fileTexts;

		_dictionary = new HashMap<>();
		String LT = "";
		// For locale "de", LT is "-de", so locale files come from paths such as
		// "core/values-de/strings.xml".
		if (!ZTSPacket.isStrEmpty(forceLocale)) {
			LT = "-" + forceLocale;
		}

		// Game package files
		fillDictinaryFromXML(fileTexts + "core/values/strings.xml");

		// Game package overwritable files
		// curr: default lang
		if (SWITCH_CUSTOM_LANG_HANDLING) {
			fillDictinaryFromXML(fileTexts + "core/values/strings_dont_translate.xml");
			if (!ZTSPacket.isStrEmpty(forceLocale))
				fillDictinaryFromXML(fileTexts + "core/values" + LT + "/strings.xml");
		}

		// app specific overwrite files from game-pack
		fillDictinaryFromXML(fileTexts + "values/strings.xml");

		// app specific overwrite files from game-pack, -locale
		// curr: default lang
		fillDictinaryFromXML(fileTexts + "values/do_not_translate_strings.xml");
		if (SWITCH_CUSTOM_LANG_HANDLING) {
			fillDictinaryFromXML(fileTexts + "values/strings_dont_translate.xml");
			Log.e("parsexml", "dict load end");
			if (!ZTSPacket.isStrEmpty(forceLocale)) {
				fillDictinaryFromXML(fileTexts + "values" + LT + "/strings.xml");
				Log.e("parsexml", "dict load end");
			}
		}

		// app specific overwrite files with instructions for editing core
		// curr: default lang
		fillDictinaryFromXML(fileTexts + "values/strings_overwr_core.xml");
		if (!ZTSPacket.isStrEmpty(forceLocale)) {
			fillDictinaryFromXML(fileTexts + "values" + LT + "/strings_overwr_core.xml");
		}
	}

	/**
	 * A file that yields no entries, because it is empty or could not be read, leaves the
	 * dictionary unchanged.
	 */
	private static void fillDictinaryFromXML(String fileName) {
		XmlStringContentHandler handler = new XmlStringContentHandler();
		Tools.xmlReadFromFile(fileName, null, handler);
		HashMap<String, String> dictParsed = handler.getParsedData();
		if (dictParsed.size() != 0) {
			Log.e("parsexml", "dict adding overwriting size:" + dictParsed.size());
			_dictionary.putAll(dictParsed);
		} else {
			Log.e("parsexml", "parsed data empty: " + fileName);
		}
	}

	//		/!\ NOT THREAD SAFE /!\
	public static class XmlStringContentHandler extends DefaultHandler {
		private static final String LOG_TAG = "XmlContentHandler";
		private StringBuilder mStringBuilder;
		private String lastTagName = "";
		private HashMap<String, String> mDictionary;

		public XmlStringContentHandler() {
			mStringBuilder = new StringBuilder();
			mDictionary = new HashMap<String, String>();
		}

		public HashMap<String, String> getParsedData() {
			return mDictionary;
		}

		@Override
		public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
			if (qName.equals("string")) {
				mStringBuilder.setLength(0);
				// Only the first attribute is checked. If it is not "name", the entry is stored
				// under "errnotname:" plus that attribute's name.
				if (ZTSPacket.cmpString(attributes.getQName(0), "name"))
					lastTagName = attributes.getValue(0);
				else
					lastTagName = "errnotname:" + attributes.getQName(0);
			}
		}

		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			if (qName.equals("string")) {
				String value = mStringBuilder.toString().trim();
				mDictionary.put(lastTagName, value);
				mStringBuilder.setLength(0);
			}
		}

		@Override
		public void characters(char[] ch, int start, int length) {
			mStringBuilder.append(ch, start, length);
		}
	}

	public static ArrayList<String> extractReferences(String sourceString) {
		ArrayList<String> ret = new ArrayList<>();
		// The capture runs up to the first ')', so "MSGID(title)" yields "title".
		Pattern pattern = Pattern.compile("MSGID\\(([^)]+)\\)");
		Matcher matcher = pattern.matcher(sourceString);
		while (matcher.find()) {
			ret.add(matcher.group(1));
		}
		return ret;
	}

	public static String unpackDictionaryReferences(String json) {
		if (Tools.isStrEmpty(json) || !json.contains("MSGID(")) return json;
		ArrayList<String> refs = extractReferences(json);
		for (String ref : refs) {
			// Every occurrence of each reference is replaced. Keys not in the dictionary become
			// "missing:" plus the key.
			String trans = Lang.getString(ref, "missing:" + ref);
			json = json.replace("MSGID(" + ref + ")", trans);
		}
		return json;
	}

	// Returns null when the input is not a "MSGID:" reference
	public static String getStringFromMSGID(String json) {
		String text = null;
		// For "MSGID:intro" the key "intro" is resolved through Tools.getTextFromStringID. If that
		// returns null, the original input is returned unchanged.
		if (json != null && json.startsWith("MSGID:")) {
			String gameConditionKey = json.substring(json.indexOf(':') + 1);
			if (gameConditionKey != null) {
				text = Tools.getTextFromStringID(gameConditionKey, null);
				if (text == null)
					return json;
			}
		}
		return text;
	}

}
