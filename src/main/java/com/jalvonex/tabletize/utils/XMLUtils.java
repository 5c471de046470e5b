/*
 * Parses an XML file into a list of flat maps, one map per element found at the end of a
 * dot-separated element path such as "items.item". xmlFileToMap resets the static level and
 * rootList. readFeed and the recursive parseLevel then walk down the path one name per nesting
 * level, and skip discards subtrees that do not match. parseItem flattens each matched element
 * into a map. The path state is static and shared, so readFeed only works after xmlFileToMap has
 * set it.
 */
package com.jalvonex.tabletize.utils;

import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.StringTokenizer;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XMLUtils {
    private static final String ns = null;
    private static ArrayList<String> rootList = null;
    private static int level;

    public static ArrayList<HashMap<String,Object>> xmlFileToMap(File xmlFile, String dbRoot) throws Exception{
	    // Reset here because a previous parse leaves level at the depth it reached, and nothing
	    // else lowers it.
	    level = 0;
	    rootList = parseRoot(dbRoot);
	    InputStream in = new BufferedInputStream(new FileInputStream(xmlFile));
	    try {
	        final XmlPullParser parser = Xml.newPullParser();
	        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	        parser.setInput(in, null);
	        // Moves to the document element, so the first path name is matched against that
	        // element's children rather than against the document element itself.
	        parser.nextTag();
	        ArrayList<HashMap<String,Object>> result = readFeed(parser);
	        return result;
	    } finally {
	        in.close();
	    }
	}
	
	public static ArrayList<HashMap<String,Object>> readFeed(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<HashMap<String,Object>> entries = null;
		// An empty path, for example from dbRoot "" or "...", makes this return null instead of a
		// list.
		if (rootList != null && rootList.size() > 0 && level <= rootList.size()-1) {
			entries = parseLevel(parser);
		}	
		return entries;
	}
	
	/**
	 * Flattens the element just opened. A child's attributes go under "child@attr" and its text
	 * under "child"; a grandchild's go under "child.grand@attr" and "child.grand"; deeper elements
	 * are skipped. For <item><title lang="en">Hi</title></item> the map is {title@lang=en,
	 * title=Hi}, and a repeated key keeps the last value put.
	 */
	private static HashMap<String, Object> parseItem(XmlPullParser parser) throws XmlPullParserException, IOException {
		HashMap<String,Object> result = new HashMap<String,Object>(); 
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
 			
			String name = parser.getName();
			
			for (int i = 0; i<parser.getAttributeCount(); i++){
				String key = name + "@" +  parser.getAttributeName(i);
				result.put(key, parser.getAttributeValue(i));
			};

			// read inner nodes
			while (parser.next() != XmlPullParser.END_TAG) {
				if (parser.getEventType() != XmlPullParser.START_TAG) {
					if (parser.getEventType() == XmlPullParser.TEXT){
						String filedString = parser.getText();
						result.put(name, filedString);
					};
					continue;
				}
	 			
				String name2 = parser.getName();

				// attributes
				for (int i = 0; i<parser.getAttributeCount(); i++){
					String key = name + "." + name2 + "@" +  parser.getAttributeName(i);
					result.put(key, parser.getAttributeValue(i));
				};
				
				// Text directly after a grandchild's start tag becomes its value, and the loop
				// below then consumes the rest of that grandchild up to its end tag, skipping any
				// nested elements.
				if (parser.next() == XmlPullParser.TEXT) {
					String key = name + "." + name2;
					String result2 = parser.getText();
					result.put(key, result2);
					while (parser.next() != XmlPullParser.END_TAG) {
						if (parser.getEventType() == XmlPullParser.START_TAG) {
							skip(parser);
						}
					}
				}
			}
		}
		return result;
	}
	
	/**
	 * Consumes the current element through its matching end tag by counting depth; for <a><b/></a>
	 * depth goes 1, 2, 1, 0.
	 */
	private static void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
	    if (parser.getEventType() != XmlPullParser.START_TAG) {
	        throw new IllegalStateException();
	    }
	    int depth = 1;
	    while (depth != 0) {
	        switch (parser.next()) {
	        case XmlPullParser.END_TAG:
	            depth--;
	            break;
	        case XmlPullParser.START_TAG:
	            depth++;
	            break;
	        }
	    }
	 }
	
	/**
	 * Scans the children of the current element. A name equal to the path entry at level descends
	 * one level and replaces items with the deeper result. At the last path entry each match is
	 * parsed into a map, and anything else is skipped. With path "items.item", <items> descends
	 * and every <item> inside it becomes one entry.
	 */
	private static ArrayList<HashMap<String,Object>> parseLevel(XmlPullParser parser) throws XmlPullParserException, IOException {
		ArrayList<HashMap<String, Object>> items = new ArrayList<HashMap<String, Object>>();
		while (parser.next() != XmlPullParser.END_TAG) {
			if (parser.getEventType() != XmlPullParser.START_TAG) {
				continue;
			}
 			
			String name = parser.getName();
			if (name.equals(rootList.get(level)) && (level < rootList.size()-1)) {
				level += 1;
				items = parseLevel(parser);
			} else if (name.equals(rootList.get(level)) && (level == rootList.size()-1)) {
				HashMap<String,Object> item = parseItem(parser);
				items.add(item);
			} 
			else{
 				skip(parser);
			}
		}
		return items;
	}
	
	private static ArrayList<String> parseRoot(String rootString){
		ArrayList<String> result = new ArrayList<String>();
		// StringTokenizer drops empty tokens, so "a..b" gives [a, b].
		StringTokenizer st = new StringTokenizer(rootString, ".");
		
		while(st.hasMoreTokens()){
			String token = st.nextToken();
			result.add(token);
		}
		
		return result;
	}	
}
