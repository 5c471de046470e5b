/*
 * Builds JavaScript source text that creates a plain object and assigns string properties to it,
 * one statement per map entry. Both builders emit "name=new Object();" and then
 * "name[\"key\"]=\"value\";" statements, passing keys and values through the private escaper so
 * they fit inside double-quoted literals.
 */
package com.jalvonex.tabletize.utils;

import java.util.HashMap;
import java.util.List;

public class JavaScriptUtils {

	/**
	 * All maps in the list write to the same object, so a key repeated in a later map replaces the
	 * earlier value once the script runs; an empty list yields only the creation statement.
	 */
	public static String createJavaScriptObjectFromList(String objectName, List<HashMap<String, String>> tagList) {
		StringBuilder jsObjBuilder = new StringBuilder();

		jsObjBuilder.append(objectName);
		jsObjBuilder.append("=new Object();");

		for (HashMap<String, String> tabletizeCommand : tagList) {

			for (String entry : tabletizeCommand.keySet()) {
				String value = tabletizeCommand.get(entry);

				jsObjBuilder.append(objectName);

				jsObjBuilder.append("[\"");
				jsObjBuilder.append(escapeJavaScriptString(String.valueOf(entry)));
				jsObjBuilder.append("\"]=\"");
				// String.valueOf turns a null value into the text null, which is then quoted like
				// any other string.
				jsObjBuilder.append(escapeJavaScriptString(String.valueOf(value)));
				jsObjBuilder.append("\";");
			}
		}

		return jsObjBuilder.toString();
	}

	public static String createJavaScriptObjectFromHashmap(String objectName, HashMap<String, String> tagList) {
		StringBuilder jsObjBuilder = new StringBuilder();

		jsObjBuilder.append(objectName);
		jsObjBuilder.append("=new Object();");

		for (String entry : tagList.keySet()) {
			String value = tagList.get(entry);
			jsObjBuilder.append(objectName);
			jsObjBuilder.append("[\"");
			jsObjBuilder.append(escapeJavaScriptString(String.valueOf(entry)));
			jsObjBuilder.append("\"]");
			jsObjBuilder.append("=");
			// the "cmd" value is written as raw script, all others as strings
			if (!entry.equals("cmd")) {
				jsObjBuilder.append("\"");
				jsObjBuilder.append(escapeJavaScriptString(String.valueOf(value)));
				jsObjBuilder.append("\"");
			} else {
				jsObjBuilder.append(value);
			}
			jsObjBuilder.append(";");
		}

		return jsObjBuilder.toString();
	}

	private static String escapeJavaScriptString(String s) {
		StringBuilder sb = new StringBuilder(s.length());
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			switch (c) {
			case '\\': sb.append("\\\\"); break;
			case '"': sb.append("\\\""); break;
			case '\'': sb.append("\\'"); break;
			case '\n': sb.append("\\n"); break;
			case '\r': sb.append("\\r"); break;
			case '\t': sb.append("\\t"); break;
			default:
				if (c < 0x20 || c == 0x2028 || c == 0x2029 || c == '<' || c == '>')
					sb.append(String.format("\\u%04x", (int) c));
				else
					sb.append(c);
			}
		}
		return sb.toString();
	}
}
