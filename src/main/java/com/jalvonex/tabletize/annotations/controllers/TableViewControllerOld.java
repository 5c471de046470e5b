/*
 * Turns an RSS feed into one String map per item for an older table view. loadData builds the
 * parser from the URL in data, and a worker thread runs parse and hands the list of maps to
 * TableViewAnnotationViewOld. For each element inside an item, parse keeps the element name mapped
 * to its text, and attributes are never read.
 */
package com.jalvonex.tabletize.annotations.controllers;

import android.util.Log;
import android.util.Xml;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.TableViewAnnotationViewOld;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class TableViewControllerOld extends ATabAnnotationController {

	public static class Constants extends BaseConstants {
		/**
		 * TYPES
		 */
		public static final String KEY_TYPE_RSS = "RSS";

	}

	public TableViewControllerOld(AnnotationView aview) {
		super(aview);

	}

	protected void updateView() {

	}

	@Override
	public boolean useObjectReceived(String action, Serializable object) {
		return false;
	}

	@Override
	public boolean sendUserInteraction(UserInteractionMessage interMessage) {
		return false;
	}

	/**
	 * data must be the feed URL string. Parsing and delivery run on a worker thread, and a parse
	 * error delivers an empty list.
	 */
	@Override
	public void loadData(Object data, String type) {
		PullRSSFeedParser parser = null;
		// The URL is parsed here on the calling thread, so a malformed URL throws out of loadData
		// instead of yielding an empty list.
		parser = new PullRSSFeedParser((String) data);
		final PullRSSFeedParser _parser = parser;

		Thread parserT = new Thread(new Runnable() {
			public void run() {
				ArrayList<HashMap<String, String>> list;
				try {
					// parse builds an ArrayList, so this cast holds for the parser shown here.
					list = (ArrayList<HashMap<String, String>>) _parser.parse();
				} catch (RuntimeException e) {
					Log.e("TableViewControllerOld", "feed load failed", e);
					list = new ArrayList<HashMap<String, String>>();
				}

				TableViewAnnotationViewOld tView = (TableViewAnnotationViewOld) getAnnotationView();
				// onDataLoaded runs on the worker thread, not on the UI thread.
				tView.onDataLoaded(list);

			}
		});

		parserT.start();
	}

	public static class PullRSSFeedParser extends BaseFeedParser {

		public PullRSSFeedParser(String feedUrl) {
			super(feedUrl);
		}

		public List<HashMap<String, String>> parse() {
			// For <item><title>A</title><link>u</link></item>, parse yields one map {title=A,
			// link=u}. A channel-level <title> outside any item is dropped because currentMessage
			// is null. An element that has only attributes, such as <enclosure url="..."/>, stores
			// nothing.
			boolean isChannel = false;

			HashMap<String, String> currentMessage = null;
			List<HashMap<String, String>> messages = new ArrayList<HashMap<String, String>>();
			XmlPullParser parser = Xml.newPullParser();

			String currentText = null;
			boolean isValidTag = false;
			InputStream in = null;

			try {
				// auto-detect the encoding from the stream
				in = this.getInputStream();
				parser.setInput(in, null);
				int eventType = parser.getEventType();

				while (eventType != XmlPullParser.END_DOCUMENT) {
					String tagname = "";
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						isValidTag = false;
						// Because of this reset, only text that directly follows a start tag
						// counts. Once a child element starts, the parent's earlier text is lost.
						currentText = null;

						// quando trovo un nuovo start_tag resetto.
						tagname = parser.getName();

						if (tagname.equals(ITEM)) {
							// l'inizio di un item, creo
							// un oggetto hashmap
							currentMessage = new HashMap<String, String>();
						} else if (tagname.equals(CHANNEL)) {
							// se trovo CHANNEL non posso fare nulla
							isChannel = true;
						} else {
							// the tag is valid
							isValidTag = true;
						}
						break;
					case XmlPullParser.TEXT:
						// memorizzo il testo dei campi delle item, se c'è
						if (isValidTag) {
							currentText = parser.getText();
						}

						break;
					case XmlPullParser.END_TAG:
						// Clearing the flag drops any text between an end tag and the next start
						// tag, such as whitespace between fields.
						isValidTag = false;
						tagname = parser.getName();
						if (tagname.equals(ITEM)) {
							// end of item, store a copy of the collected
							// fields
							if (currentMessage != null) {
								// The map is cloned before it is cleared, so the stored copy keeps
								// its entries while the working map is emptied and released.
								messages.add((HashMap<String, String>) currentMessage
										.clone());
								currentMessage.clear();

								currentMessage = null;
							}

						} else if (tagname.equals(CHANNEL)) {
							isChannel = false;
						} else {
							// qui arriviamo per ogni singola voce
							if (currentText != null
									&& currentMessage != null) {
								// A repeated element in one item overwrites the earlier value, so
								// of two <category> tags only the last remains.
								currentMessage.put(tagname, currentText);
								currentText = null;
							}
						}
						break;
					default:
						break;
					}

					// muovo l'eventId di una posizione in avanti
					eventType = parser.next();
				}

			} catch (Exception e) {
				// Failures are rethrown unchecked, and the finally block closes the stream whether
				// parsing succeeds or not.
				throw new RuntimeException(e);
			} finally {
				ResourceUtils.closeQuietly(in);
			}
			return messages;
		}
	}

	public abstract static class BaseFeedParser implements FeedParser {

		protected static final String ITEM = "item";
		protected static final String CHANNEL = "channel";
		protected static final String TITLE = "title";
		protected static final String LINK = "link";
		protected static final String DESCRIPTION = "description";
		protected static final String PUB_DATE = "pubDate";
		protected static final String ENCLOSURE = "enclosure";
		private final URL feedUrl;

		protected BaseFeedParser(String feedUrl) {
			try {
				this.feedUrl = new URL(feedUrl);
			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}

		protected InputStream getInputStream() {
			try {
				return feedUrl.openConnection().getInputStream();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private interface FeedParser {
		List<HashMap<String, String>> parse();
	}

}
