package com.tellevan.strategylibrary.core;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Post-processes JSON text. reorderJson rebuilds a document so its keys follow a template's order,
 * then pretty-prints it and puts short scalar arrays on one line. The other public methods rewrite
 * already pretty-printed text line by line or by regex, so they depend on Gson's layout of one
 * member per line and "key": value spacing. None of them keeps any state between calls.
 */
public class JsonReorderer {

	/**
	 * A parse failure in either input propagates as a Gson exception. The template only supplies
	 * key order; values always come from the source.
	 */
	public static String reorderJson(String sourceJson, String templateJson) {
		Gson gson = new GsonBuilder().setPrettyPrinting().create();
		JsonParser parser = new JsonParser();

		JsonElement sourceElement = parser.parse(sourceJson);
		JsonElement templateElement = parser.parse(templateJson);

		JsonElement reordered = reorderRecursive(sourceElement, templateElement);
		String template = gson.toJson(reordered);
		return compactSimpleArrays(template);
	}


	// Keys of the template come first, in template order, followed by the remaining source keys
	private static JsonElement reorderRecursive(JsonElement sourceElement, JsonElement templateElement) {
		// Objects are rebuilt in two passes. Example: source {"b":1,"a":2,"c":3} with template
		// {"a":0,"b":0} gives {"a":2,"b":1,"c":3}. Template keys missing from the source are not
		// added.
		if (sourceElement.isJsonObject()) {
			JsonObject sourceObj = sourceElement.getAsJsonObject();
			JsonObject result = new JsonObject();

			// A missing or non-object template becomes an empty object, so the second loop keeps
			// the source's own key order.
			JsonObject templateObj = (templateElement != null && templateElement.isJsonObject())
					? templateElement.getAsJsonObject() : new JsonObject();

			for (Map.Entry<String, JsonElement> entry : templateObj.entrySet()) {
				String key = entry.getKey();
				if (sourceObj.has(key)) {
					JsonElement val = sourceObj.get(key);
					result.add(key, reorderRecursive(val, entry.getValue()));
				}
			}

			for (Map.Entry<String, JsonElement> entry : sourceObj.entrySet()) {
				String key = entry.getKey();
				if (!result.has(key)) {
					result.add(key, reorderRecursive(entry.getValue(), null));
				}
			}
			return result;

		} else if (sourceElement.isJsonArray()) {
			JsonArray sourceArr = sourceElement.getAsJsonArray();
			JsonArray newArr = new JsonArray();
			// Every array item is matched against the template array's first element; an empty or
			// non-array template leaves items in source order.
			JsonElement templateArrayItem = (templateElement != null && templateElement.isJsonArray() && templateElement.getAsJsonArray().size() > 0)
					? templateElement.getAsJsonArray().get(0) : null;

			for (JsonElement item : sourceArr) {
				newArr.add(reorderRecursive(item, templateArrayItem));
			}
			return newArr;

		} else if (sourceElement.isJsonPrimitive()) {
			JsonPrimitive primitive = sourceElement.getAsJsonPrimitive();
			if (primitive.isBoolean()) {
				return new JsonPrimitive(primitive.getAsBoolean());
			} else if (primitive.isNumber()) {
				return new JsonPrimitive(primitive.getAsNumber());
			} else if (primitive.isString()) {
				return new JsonPrimitive(primitive.getAsString());
			}
			return sourceElement;
		} else if (sourceElement.isJsonNull()) {
			return JsonNull.INSTANCE;
		} else {
			return sourceElement;
		}
	}

	/**
	 * Works on Gson pretty-print output, where a non-empty array opens with a line ending in "[",
	 * has one element per line and closes with "]" or "],". Empty arrays print as "[]" on one line
	 * and are copied through unchanged.
	 */
	private static String compactSimpleArrays(String jsonString) {
		StringBuilder out = new StringBuilder();
		String[] lines = jsonString.split("\n");

		boolean inArray = false;
		List<String> arrayElements = new ArrayList<>();
		List<String> arrayLines = new ArrayList<>();
		String indent = "";

		for (String line : lines) {
			String trimmed = line.trim();

			// Find lines that start with a key and '['
			if (trimmed.endsWith("[")) {
				// A nested array opening while another is being collected flushes what has been
				// gathered so far, so only the innermost run of lines can be joined.
				if (inArray) {
					// A new array opens before the previous one closed: write the accumulated one
					if (canBeCompacted(arrayElements)) {
						Log.e("JSON","compacting 1!");
						out.append("");
						out.append(String.join("", arrayElements).replaceAll("[\\n\\r]",""));
						out.append("\n");
					} else {
						for (String arrLine: arrayLines) {
							out.append(arrLine).append("\n");
						}
					}
					arrayElements.clear();
					arrayLines.clear();
				}
				// Add the opening line
				arrayElements.add(line);
				arrayLines.add(line);
				indent = line.substring(0, line.indexOf(trimmed));
				inArray = true;
			} else if (inArray) {
				// Inside array
				arrayElements.add(trimmed);
				// The opening line keeps its indentation and the element lines are trimmed. So '
				// "ids": [', '    1,', '    2', '  ],' joins to '  "ids": [1,2],'.
				arrayLines.add(line);
				// Check if the line is a closing of array (trimmed == "]" or "],")
				if (trimmed.equals("]") || trimmed.equals("],")) {
					// Evaluate if arrayElements can be compacted (all strings or all numbers)
					if (canBeCompacted(arrayElements)) {
						Log.e("JSON","compacting 2!");
						out.append("");
						out.append(String.join("", arrayElements).replaceAll("[\\n\\r]",""));
						out.append("\n");
					} else {
						// Write original lines
						for (String arrLine: arrayLines) {
							out.append(arrLine).append("\n");
						}
					}
					arrayElements.clear();
					arrayLines.clear();
					inArray = false;
				}
			} else {
				out.append(line).append("\n");
			}
		}

		return out.toString();
	}

	private static boolean canBeCompacted(List<String> elements) {
		// Using the earlier example, the join gives '"ids": [ 1, 2 ],'. Text after the first
		// colon, minus the trailing comma, is '[ 1, 2 ]'. That matches the number pattern.
		String total = String.join(" ", elements);
		String lineInner = total.substring(total.indexOf(":") + 1).trim();
		if (lineInner.endsWith(",")) {
			lineInner = lineInner.substring(0, lineInner.length() - 1).trim();
		}
		boolean isStr = false, isNr = false;
		// Only arrays made entirely of double-quoted strings, or entirely of unsigned integers or
		// decimals, qualify. Negative numbers, exponents, booleans, nulls and objects keep their
		// original lines.
		isStr = lineInner.matches("\\[ *\"[^\"]*\"( *, *\"[^\"]*\")* *\\]");
		isNr = lineInner.matches("\\[ *\\d+(\\.\\d+)?( *, *\\d+(\\.\\d+)?)* *\\]");

		Log.e("JSON", "isstr:" + isStr + " isnr:" + isNr + "compactable?:" + total);
		if (!isStr && !isNr) {
			return false;
		}


		return true;
	}

	/**
	 * Filters whole lines, so input must already be pretty-printed with one member per line.
	 * alwaysKeepFields is read only when the matching remove flag is true, and alwaysRemoveFields
	 * may be null.
	 */
	public static String cleanJson(String json, boolean removeZeroValues, boolean removeNullValues, boolean removeEmptyStrings, boolean removeFalseValues,
								   Set<String> alwaysKeepFields, Set<String> alwaysRemoveFields) {
		String[] lines = json.split("\\r?\\n");  // split on any line ending
		StringBuilder cleaned = new StringBuilder();
		for (String line : lines) {
			String trimmed = line.trim();
			boolean skipLine = false;
			// Determine key and value for filtering purposes
			if (trimmed.matches("\"[^\"]+\":\\s*0(\\.0)?\\s*,?")) {
				// The key is taken from the first quoted string on the line, so a key in
				// alwaysKeepFields keeps its zero, false or empty-string line.
				String key = trimmed.replaceFirst("\"([^\"]+)\":.*", "$1");
				if (removeZeroValues && !alwaysKeepFields.contains(key)) {
					skipLine = true;
				}
			} else if (trimmed.matches("\"[^\"]+\":\\s*false\\s*,?")) {
				String key = trimmed.replaceFirst("\"([^\"]+)\":.*", "$1");
				if (removeFalseValues && !alwaysKeepFields.contains(key)) {
					skipLine = true;
				}
			} else if (trimmed.matches("\"[^\"]+\":\\s*\"\"\\s*,?")) {
				String key = trimmed.replaceFirst("\"([^\"]+)\":.*", "$1");
				if (removeEmptyStrings && !alwaysKeepFields.contains(key)) {
					skipLine = true;
				}
			} else if (trimmed.matches("\"[^\"]+\":.*,")) {
				// A key in alwaysRemoveFields is dropped only when its line ends with a comma and
				// is not one of the three cases above. So a last member, or a member whose value
				// opens a block, stays.
				String key = trimmed.replaceFirst("\"([^\"]+)\":.*", "$1");
				if (alwaysRemoveFields != null && alwaysRemoveFields.contains(key)) {
					skipLine = true;
				}
			}

			// Append valid lines
			if (!skipLine) {
				// A member left before a removed last member ends with a comma. For example, '"a":
				// 1,' followed by '}' becomes '"a": 1' then '}' through the final regex.
				cleaned.append(line).append("\n");
			}
		}

		// Now remove trailing commas before valid JSON endings
		return cleaned.toString()
				.replaceAll(",(?=\\s*[}\\]])", "");
	}

	/**
	 * Folds each object in the arrays under these three keys onto one line. The zone starts at a
	 * line that is exactly '"key": [' and ends at the next trimmed ']' or '],'.
	 */
	public static String compressSelectedObjectArrays(String json) {
		Set<String> keysToCompress = new HashSet<>(Arrays.asList(
				"trnWalkTerrain",
				"soundPacks",
				"arrowSprites"
		));

		String[] lines = json.split("\n");
		StringBuilder out = new StringBuilder();
		List<String> buffer = new ArrayList<>();
		boolean compressing = false;
		String indent = "";

		for (int i = 0; i < lines.length; i++) {
			String line = lines[i];
			String trimmed = line.trim();

			if (!compressing) {
				// Detect start of compression zone
				for (String key : keysToCompress) {
					String pattern = "\"" + key + "\"\\s*:\\s*\\[";
					if (trimmed.matches(pattern)) {
						compressing = true;
						// The indent is the whitespace before the key's opening quote; object rows
						// are written two spaces deeper.
						indent = line.substring(0, line.indexOf("\""));
						out.append(line).append("\n");
						break;
					}
				}
				if (!compressing) {
					out.append(line).append("\n");
				}
			} else {
				// Inside compression block

				if (trimmed.equals("{")) {
					// The lines '{', '"x": 1,', '"y": 2', '},' become '{"x": 1, "y": 2},'. Member
					// lines are trimmed and joined with single spaces.
					buffer.clear();
				} else if (trimmed.equals("},")) {
					// End of object (with comma)
					out.append(indent).append("  {")
							.append(String.join(" ", buffer))
							.append("},\n");
					buffer.clear();
				} else if (trimmed.equals("}")) {
					// End of last object
					out.append(indent).append("  {")
							.append(String.join(" ", buffer))
							.append("}\n");
					buffer.clear();
				} else if (trimmed.equals("],") || trimmed.equals("]")) {
					// End of array
					compressing = false;
					out.append(line).append("\n");
				} else {
					// Inside object lines — buffer them
					buffer.add(trimmed); // trim here
				}
			}
		}

		return out.toString();
	}

	public static String cleanTrnBonusList(String json) {
		// Only the first occurrence is handled, and it must have exactly one space after the
		// colon, as Gson pretty-printing writes it.
		String key = "\"trnBonusList\": [";
		int keyIndex = json.indexOf(key);
		if (keyIndex == -1) return json;

		// Find indentation level of the line containing "trnBonusList"
		int lineStart = json.lastIndexOf("\n", keyIndex);
		String indent = "";
		if (lineStart != -1) {
			String linePrefix = json.substring(lineStart + 1, keyIndex);
			// Characters other than whitespace are removed from the text before the key, leaving
			// its leading indentation. A key on the first line gets no indentation.
			indent = linePrefix.replaceAll("[^\\s]", ""); // just spaces
		}

		int start = json.indexOf('[', keyIndex) + 1;
		// Bracket depth starts at one for the opening '['. When the loop ends, i is one past the
		// matching ']'.
		int count = 1;
		int i = start;

		while (i < json.length() && count > 0) {
			char c = json.charAt(i);
			if (c == '[') count++;
			else if (c == ']') count--;
			i++;
		}

		String before = json.substring(0, start);
		String inner = json.substring(start, i - 1);
		String after = json.substring(i - 1);  // includes closing `]`

		// All whitespace is dropped, then a line break is added after each '},'. So
		// '{"a":1},{"b":2}' becomes '{"a":1},', then '{"b":2}' on the next line, indented two
		// spaces past the key.
		inner = inner.replace("\n", "").replace("\r", "").replaceAll("\\s+", "");
		inner = inner.replaceAll("\\},", "},\n" + indent + "  ");

		// Indent the first entry
		if (!inner.trim().isEmpty()) {
			inner = indent + "  " + inner.trim();
		}

		// Reconstruct with closing bracket aligned properly
		String closing = "\n" + indent + after;

		return before + "\n" + inner + closing;
	}

	public static String inlineCropToRect(String json) {
		// The lazy match stops at the first '}' after "cropToRect". Group 1 also takes the
		// preceding line break, so the inlined text stays on its own line.
		Pattern cropToRectPattern = Pattern.compile(
				"(\\s*)\"cropToRect\"\\s*:\\s*\\{(.*?)\\}",
				Pattern.DOTALL
		);

		Matcher matcher = cropToRectPattern.matcher(json);
		StringBuffer result = new StringBuffer();

		while (matcher.find()) {
			String indent = matcher.group(1); // preserve leading spaces
			String body = matcher.group(2);

			// Extract key-value pairs (simplified, assumes well-formed input)
			Map<String, String> entries = new LinkedHashMap<>();
			// Only top, left, bottom and right with unsigned integer values are kept, in the order
			// they appear; any other member of the object is dropped.
			Matcher entryMatcher = Pattern.compile("\"(top|left|bottom|right)\"\\s*:\\s*(\\d+)").matcher(body);
			while (entryMatcher.find()) {
				entries.put(entryMatcher.group(1), entryMatcher.group(2));
			}

			// Build inlined version
			StringBuilder inline = new StringBuilder();
			inline.append(indent).append("\"cropToRect\": {");
			boolean first = true;
			for (Map.Entry<String, String> entry : entries.entrySet()) {
				if (!first) inline.append(",");
				inline.append("\"").append(entry.getKey()).append("\": ").append(entry.getValue());
				first = false;
			}
			inline.append("}");

			// quoteReplacement keeps any '$' or '\' in the rebuilt text from being read as group
			// references.
			matcher.appendReplacement(result, Matcher.quoteReplacement(inline.toString()));
		}

		matcher.appendTail(result);
		return result.toString();
	}


}
