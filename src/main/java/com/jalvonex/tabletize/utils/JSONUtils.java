package com.jalvonex.tabletize.utils;

import android.provider.Settings;

import com.jalvonex.tabletize.commons.TabletizeApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.codehaus.jackson.JsonFactory;
import org.codehaus.jackson.JsonGenerator;
import org.codehaus.jackson.JsonNode;
import org.codehaus.jackson.JsonParser;
import org.codehaus.jackson.JsonToken;
import org.codehaus.jackson.map.MappingJsonFactory;

public class JSONUtils {

	public static String stringlistToJSONString(List<String> list)
			throws Exception {

		if (list == null)
			throw new Exception("INPUT IS NULL!");

		StringWriter sw = new StringWriter();
		JsonFactory f = new MappingJsonFactory();
		JsonGenerator g = f.createJsonGenerator(sw);

		g.writeStartArray();

		for (String string : list) {
			g.writeString(string);
		}

		g.writeEndArray();
		g.flush();
		g.close();
		String result = sw.toString();
		sw.close();
		return result;
	}

	public static String mapToJSONString(HashMap<String, String> jsonmap)
			throws Exception {

		if (jsonmap == null)
			throw new Exception("INPUT IS NULL!");

		StringWriter sw = new StringWriter();
		JsonFactory f = new MappingJsonFactory();
		JsonGenerator g = f.createJsonGenerator(sw);

		g.writeStartObject();

		for (String key : jsonmap.keySet()) {
			String value = jsonmap.get(key);
			g.writeFieldName(key);
			g.writeString(value);

		}

		g.writeEndObject();
		g.flush();
		g.close();
		String result = sw.toString();
		sw.close();
		return result;
	}

	public static String maplistToJSONString(List<HashMap<String, String>> jsonlist)
			throws Exception {

		if (jsonlist == null)
			throw new Exception("INPUT IS NULL!");

		StringWriter sw = new StringWriter();
		JsonFactory f = new MappingJsonFactory();
		JsonGenerator g = f.createJsonGenerator(sw);

		g.writeStartArray();
		for (HashMap<String, String> hashMap : jsonlist) {
			g.writeStartObject();

			for (String key : hashMap.keySet()) {
				String value = hashMap.get(key);
				g.writeFieldName(key);
				g.writeString(value);

			}

			g.writeEndObject();
		}
		g.writeEndArray();
		g.flush();
		g.close();
		String result = sw.toString();
		sw.close();
		return result;
	}

	/**
	 * Parses a JSON object into a flat map; nested arrays and objects are
	 * stored as their JSON text.
	 *
	 * @param jp the parser
	 * @param startToken the token already read, or null if the object start
	 *            has not been read yet
	 */
	private static HashMap<String, String> parseJSONObject(JsonParser jp,
			JsonToken startToken) throws Exception {
		if (startToken != null && startToken != JsonToken.START_OBJECT)
			throw new Exception("ERROR: NOT JSON OBJECT");

		HashMap<String, String> jsonMap = new HashMap<String, String>();

		JsonToken currentToken = jp.nextToken();
		if (startToken == null && currentToken != JsonToken.START_OBJECT)
			throw new Exception("ERROR: NOT JSON OBJECT");

		// Let's iterate over fields in the JSON:
		while (currentToken != JsonToken.END_OBJECT) { // as long
														// as
														// no unmatched
														// end markers
														// have been
														// found (via
														// corruption)

			String fieldName = jp.getCurrentName(); // field name,
													// if one is
													// expected

			if (fieldName == null) {
				currentToken = jp.nextToken();
				continue;
			}

			currentToken = jp.nextToken(); // move to value
			String fieldValue = "";
			if (currentToken == JsonToken.START_ARRAY
					|| currentToken == JsonToken.START_OBJECT) {
				JsonNode node = jp.readValueAsTree();
				fieldValue = node.toString();
			} else
				fieldValue = jp.getText();

			jsonMap.put(fieldName, fieldValue);
			currentToken = jp.nextToken();
		}

		return jsonMap;

	}

	/**
	 * Parses a JSON object into a map; nested objects are parsed again as
	 * objects, and nested arrays are kept as their JSON text, as in parseJSONObject.
	 *
	 * @param jp the parser
	 * @param startToken the token already read, or null if the object start
	 *            has not been read yet
	 */
	private static HashMap<String, Object> parseJSONObjectObj(JsonParser jp,
			JsonToken startToken) throws Exception {
		if (startToken != null && startToken != JsonToken.START_OBJECT)
			throw new Exception("ERROR: NOT JSON OBJECT");

		HashMap<String, Object> jsonMap = new HashMap<String, Object>();

		JsonToken currentToken = jp.nextToken();
		if (startToken == null && currentToken != JsonToken.START_OBJECT)
			throw new Exception("ERROR: NOT JSON OBJECT");

		// Let's iterate over fields in the JSON:
		while (currentToken != JsonToken.END_OBJECT) { // as long
														// as
														// no unmatched
														// end markers
														// have been
														// found (via
														// corruption)

			String fieldName = jp.getCurrentName(); // field name,
													// if one is
													// expected

			if (fieldName == null) {
				currentToken = jp.nextToken();
				continue;
			}

			currentToken = jp.nextToken(); // move to value
			Object fieldValue = null;
			if (currentToken == JsonToken.START_ARRAY
					|| currentToken == JsonToken.START_OBJECT) {
				JsonNode node = jp.readValueAsTree();
				String valString = node.toString();

				fieldValue = currentToken == JsonToken.START_ARRAY ? valString
						: jsonObjectStringToMapObj(valString);
			} else
				fieldValue = jp.getText();

			jsonMap.put(fieldName, fieldValue);
			currentToken = jp.nextToken();
		}

		return jsonMap;

	}

	public static HashMap<String, Object> jsonObjectStringToMapObj(String jsonString)
			throws Exception {

		HashMap<String, Object> map = null;
		if (jsonString != null && jsonString.length() != 0) {
			JsonFactory f = new MappingJsonFactory();
			JsonParser jp = f.createJsonParser(jsonString);
			map = parseJSONObjectObj(jp, null);
		}
		return map;
	}

	public static HashMap<String, String> jsonObjectStringToMap(String jsonString)
			throws Exception {

		HashMap<String, String> map = null;
		if (jsonString != null && jsonString.length() != 0) {
			JsonFactory f = new MappingJsonFactory();
			JsonParser jp = f.createJsonParser(jsonString);
			map = parseJSONObject(jp, null);
		}
		return map;
	}


	public static HashMap<String, String> jsonFileToMap(File file)
			throws Exception {

		HashMap<String, String> map = null;
		if (file != null && file.exists()) {
			JsonFactory f = new MappingJsonFactory();
			JsonParser jp = f.createJsonParser(file);
			try {
				map = parseJSONObject(jp, null);
			} finally {
				jp.close();
			}
		}
		return map;
	}
	
	/**
	 * Reads an AES encrypted JSON file whose key is derived from the device's
	 * Android id.
	 */
	public static HashMap<String, String> jsonCryptFileToMap(File file)
			throws Exception {

		HashMap<String, String> map = null;
		if (file != null && file.exists()) {

			FileInputStream is = new FileInputStream(file);
			try {

				String android_id = Settings.Secure.getString(TabletizeApplication
						.getContext().getContentResolver(), Settings.Secure.ANDROID_ID);

				SecretKey skey = EncryptionUtils.generateKey("KEY_SALT_PLACEHOLDER"
						+ android_id);
				SecretKeySpec skeySpec = new SecretKeySpec(skey.getEncoded(),
						"AES/ECB/PKCS7Padding");

				Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
				cipher.init(Cipher.DECRYPT_MODE, skeySpec);

				CipherInputStream cis = new CipherInputStream(is, cipher);

				JsonFactory f = new MappingJsonFactory();
				JsonParser jp = f.createJsonParser(cis);
				try {
					map = parseJSONObject(jp, null);
				} finally {
					jp.close();
				}
			} finally {
				is.close();
			}
		}
		return map;

	}

	public static List<HashMap<String, String>> jsonArrayStringToMap(String jsonString)
			throws Exception {

		List<HashMap<String, String>> list = null;
		if (jsonString != null && jsonString.length() != 0) {

			list = new ArrayList<HashMap<String, String>>();

			JsonFactory f = new MappingJsonFactory();
			JsonParser jp = f.createJsonParser(jsonString);

			JsonToken currentToken;

			currentToken = jp.nextToken();
			if (currentToken != JsonToken.START_ARRAY)
				throw new Exception("ERROR: NOT JSON ARRAY");

			while (currentToken != JsonToken.END_ARRAY) { // as long as no
															// unmatched
															// end markers
															// have been
															// found (via
															// corruption)

				if (currentToken == JsonToken.START_OBJECT) {
					HashMap<String, String> currentJsonMap = parseJSONObject(
							jp, currentToken);
					list.add(currentJsonMap);
				}
				currentToken = jp.nextToken();
			}
		}
		return list;
	}

	public static List<String> jsonArrayStringToList(String jsonString)
			throws Exception {

		List<String> list = null;
		if (jsonString != null && jsonString.length() != 0) {

			list = new ArrayList<String>();

			JsonFactory f = new MappingJsonFactory();
			JsonParser jp = f.createJsonParser(jsonString);

			JsonToken currentToken;

			currentToken = jp.nextToken();
			if (currentToken != JsonToken.START_ARRAY)
				throw new Exception("ERROR: NOT JSON ARRAY");

			while (currentToken != JsonToken.END_ARRAY) { // as long as no
															// unmatched
															// end markers
															// have been
															// found (via
															// corruption)

				if (currentToken == JsonToken.VALUE_STRING) {
					list.add(jp.getText());
				}
				currentToken = jp.nextToken();
			}
		}
		return list;
	}

	public static String[] jsonArrayStringToArray(String jsonString)
			throws Exception {

		String[] array = null;
		if (jsonString != null && jsonString.length() != 0) {

			List<String> list = jsonArrayStringToList(jsonString);

			array = list.toArray(new String[list.size()]);
		}
		return array;
	}

}
