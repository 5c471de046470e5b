/*
 * Feeds an image gallery view from one of three sources chosen by the type string, and turns the
 * view's taps into commands for the activity. loadData parses or queries the source and passes a
 * String array of image locations to the view's onDataLoaded. The RSS and database paths do this
 * from a new worker thread on each call, and the array path does it on the caller's thread.
 * useObjectReceived applies an optional filter and then calls setDatasetGallery.
 * sendUserInteraction either moves the view flow to a position or builds an image payload from the
 * view's current images.
 */
package com.jalvonex.tabletize.annotations.controllers;

import android.util.Xml;

import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.IGalleryInterface;
import com.jalvonex.tabletize.annotations.ImagesGalleryDBAnnotationView;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.CouchBaseServerData;
import com.jalvonex.tabletize.couchbase.ICouchBaseCallBack;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.xmlpull.v1.XmlPullParser;

/**
 * Gallery controller. It loads image URLs from an RSS feed or from the records of the view's
 * Couchbase database (both on a worker thread) or from a ready array, and turns taps into image
 * payloads for the activity.
 */
public class ImageGalleryController extends ATabAnnotationController {

	/**
	 * NOVALUE marks a type string that matches none of the other constants, and that case loads
	 * nothing.
	 */
	private enum GalleryDataType {
		FROMJSON, FROMDB, FROMRSS, NOVALUE
	}

	public static class Constants extends BaseConstants {

		/** Data section **/
		
		
		private static final String KEY_DATA_FILTER = "filter";
		
		/**
		 * Keys read from the JSON filter string that loadData receives for the database source.
		 */
		private static final String KEY_DATAS_FILTER_FIELD = "field";
		private static final String KEY_DATAS_FILTER_VALUE = "value";
		private static final String KEY_DATAS_FILTER_NOTIFICATIONTYPE = "notificationToSend";
		private static final String KEY_DATAS_FILTER_PARAMSTOPASS = "paramsToPass";


		/**
		 * Upper-cased, these give the enum names FROMJSON, FROMDB and FROMRSS that loadData looks
		 * up.
		 */
		public static final String KEY_DATATYPE_JSON = "fromJson";
		public static final String KEY_DATATYPE_DB = "fromDb";
		public static final String KEY_DATATYPE_RSS = "fromRss";

		/** Data section **/

		/** Payload section **/
		private static final String KEY_PAYLOAD_IMAGE = "image";
		/**
		 * Keys of the tap payload: height, width and params are copied as they are into the
		 * payload sent to the activity, and position indexes the view's image array.
		 */
		private static final String KEY_PAYLOAD_HEIGHT = "height";
		private static final String KEY_PAYLOAD_WIDTH = "width";
		private static final String KEY_PAYLOAD_PARAMS = "params";
		private static final String KEY_PAYLOAD_POSITION = "position";

		/** Messaggi **/

		private static final String NOTIFICATION_TYPE = "imageForCanvas";

		/** Messaggi **/
	}

	public ImageGalleryController(AnnotationView aview) {
		super(aview);
	}

	@Override
	public boolean useObjectReceived(String action, Serializable object) {

		AnnotationView view = getAnnotationView();
		// The cast is unchecked, so any payload here must be a String-to-String map.
		HashMap<String, String> mpayload = (HashMap<String, String>) object;
		// Notifications such as pagechange come without a payload.
		if (mpayload == null) return false;
		// A payload with no filter key still reaches setDatasetGallery, but setFilter is not
		// called.
		if (mpayload.containsKey(Constants.KEY_DATA_FILTER))
			((IGalleryInterface) view).setFilter(mpayload.get(Constants.KEY_DATA_FILTER));

		((IGalleryInterface) view).setDatasetGallery();
		return true;
	}

	@Override
	protected void updateView() {

	}

	@Override
	public void loadData(final Object data, String type) {

		GalleryDataType currentdt = GalleryDataType.FROMRSS;
		try {
			// A null type throws inside the try and, like any unknown name, ends as NOVALUE.
			// "fromDb" upper-cases to FROMDB and selects the database path.
			currentdt = GalleryDataType.valueOf(type.toUpperCase());
		} catch (Exception e) {
			currentdt = GalleryDataType.NOVALUE;
			e.printStackTrace();
		}

		switch (currentdt) {
		case FROMRSS:
			// The URL is parsed here on the calling thread, so a malformed URL throws
			// RuntimeException out of loadData before any thread starts.
			final PullRSSFeedParser rssParser = new PullRSSFeedParser((String) data);
			Thread parserThread = new Thread(new Runnable() {
				@Override
				public void run() {
					String[] result;
					try {
						result = rssParser.parse();
					} catch (RuntimeException e) {
						e.printStackTrace();
						return;
					}
					// onDataLoaded runs on this worker thread, not on the UI thread.
					AnnotationView view = getAnnotationView();
					if (view != null)
						((IGalleryInterface) view).onDataLoaded(result);

				}
			});
			parserThread.start();
			break;
		// data is the filter, a JSON object: the records of the view's database whose "field" is
		// "value" give their fieldToSelect values as images, queried on a worker thread. A tap
		// sends "notificationToSend" (by default imageForCanvas) with the "paramsToPass" field.
		case FROMDB:
			// This path requires the annotation view to be an ImagesGalleryDBAnnotationView, and
			// the cast happens on the calling thread.
			final ImagesGalleryDBAnnotationView dbView = (ImagesGalleryDBAnnotationView) getAnnotationView();
			new Thread(new Runnable() {
				@Override
				public void run() {
					ArrayList<String> images = new ArrayList<String>();
					ArrayList<String> values = new ArrayList<String>();
					try {
						HashMap<String, String> filter = JSONUtils.jsonObjectStringToMap((String) data);
						// The view's database parameter is itself a JSON string that names the
						// data source, type and database name used for the query.
						HashMap<String, String> db = JSONUtils.jsonObjectStringToMap(dbView.getParams().get(Constants.KEY_PARAM_DATABASE));
						String notification = filter.get(Constants.KEY_DATAS_FILTER_NOTIFICATIONTYPE);
						dbView.setNotificationToSend(notification != null ? notification : Constants.NOTIFICATION_TYPE);
						ResultQueryCouchBase result = CouchBaseManager.getIstance(dbView.getContext().getFilesDir(), dbView.getContext())
								.getObjectByValue(filter.get(Constants.KEY_DATAS_FILTER_VALUE), filter.get(Constants.KEY_DATAS_FILTER_FIELD),
										db.get(CouchBaseManager.KEY_APP_DB_DATASOURCE), db.get(CouchBaseManager.KEY_APP_DB_TYPE),
										db.get(CouchBaseManager.KEY_APP_DB_NAME), new ICouchBaseCallBack() {
											// a query made while replicating is answered again when it ends
											public void onReplicatorFinished() {
												dbView.setDatasetGallery();
											}
										});
						// a query that fails leaves the gallery empty
						for (CouchBaseServerData record : result.getQueryData()) {
							// Each non-null selected field of each record adds one image, and
							// values grows in step, so values[i] belongs to images[i]. Two records
							// with two fields each and one null field give three images.
							for (String field : dbView.getFieldSelect()) {
								Object image = record.getDataMap().get(field);
								if (image != null) {
									images.add(image.toString());
									// A record without the paramsToPass field, or a filter without
									// that key, contributes the string "null".
									values.add("" + record.getDataMap().get(filter.get(Constants.KEY_DATAS_FILTER_PARAMSTOPASS)));
								}
							}
						}
						// When the filter has no paramsToPass key, the return values are set to
						// null instead of to an array of "null" strings.
						dbView.setReturnValues(filter.containsKey(Constants.KEY_DATAS_FILTER_PARAMSTOPASS)
								? values.toArray(new String[values.size()]) : null);
					} catch (Exception e) {
						e.printStackTrace();
					}
					// Reached even after an exception, so it delivers whatever images were
					// collected up to that point.
					dbView.onDataLoaded(images.toArray(new String[images.size()]));
				}
			}).start();
			break;
		case FROMJSON:
			String[] imageList = null;
			// Here data must already be a String array.
			imageList = (String[]) data;
			((IGalleryInterface) getAnnotationView()).onDataLoaded(imageList);
			break;
		default:
			break;
		}
	}

	@Override
	public boolean sendUserInteraction(UserInteractionMessage interMessage) {
		boolean resultSendParam = false;

		IGalleryInterface view = (IGalleryInterface) getAnnotationView();
		boolean thumbsInvisible = view.isThumbInvisible();

		// with visible thumbnails only the requested position is selected in the flow
		if (thumbsInvisible == false) {
			if (interMessage.payload.containsKey(Constants.KEY_PAYLOAD_POSITION)) {
				// A non-numeric position throws NumberFormatException. A missing position key
				// makes the method return false.
				int position = Integer.parseInt(interMessage.payload.get(Constants.KEY_PAYLOAD_POSITION));
				view.getViewFlow().setSelection(position);
				resultSendParam = true;
			}
			return resultSendParam;
		}

		// trasferisco i dati dentro l'oggetto
		switch (interMessage.getType()) {
		case SINGLETAP:
			HashMap<String, String> newPayload = new HashMap<String, String>();
			String[] images = view.getImages();
			// The tapped position must lie within the view's current image array, or
			// images[position] throws ArrayIndexOutOfBoundsException.
			int position = Integer.parseInt(interMessage.payload.get(Constants.KEY_PAYLOAD_POSITION));
			newPayload.put(Constants.KEY_PAYLOAD_IMAGE, images[position]);

			// Height and width are copied even when absent, which gives null values in the new
			// payload.
			newPayload.put(Constants.KEY_PAYLOAD_HEIGHT, interMessage.payload.get(Constants.KEY_PAYLOAD_HEIGHT));
			newPayload.put(Constants.KEY_PAYLOAD_WIDTH, interMessage.payload.get(Constants.KEY_PAYLOAD_WIDTH));
			if (interMessage.payload.containsKey(Constants.KEY_PAYLOAD_PARAMS))
				newPayload.put(Constants.KEY_PAYLOAD_PARAMS, interMessage.payload.get(Constants.KEY_PAYLOAD_PARAMS));

			// The activity is notified only when the tap payload names a notification type, which
			// becomes the command name. The view's context must be a TabletizeActivity.
			if (interMessage.payload.containsKey(Constants.KEY_DATAS_FILTER_NOTIFICATIONTYPE)) {

				AnnotationView aview = getAnnotationView();

				TabletizeActivity activity = (TabletizeActivity) aview.getContext();

				activity.commandFromAnnotation(interMessage.payload.get(Constants.KEY_DATAS_FILTER_NOTIFICATIONTYPE),
						newPayload);

			}

			resultSendParam = true;
			break;

		// With hidden thumbnails, every interaction type reports true, whether or not anything was
		// sent.
		default:
			resultSendParam = true;
			break;
		}

		return resultSendParam;
	}

	private class PullRSSFeedParser extends BaseFeedParser {

		protected PullRSSFeedParser(String feedUrl) {
			super(feedUrl);
		}

		@Override
		public String[] parse() {
			ArrayList<String> resultList = new ArrayList<String>();
			String currentText = null;
			boolean isImage = false;
			boolean bItem = false;

			XmlPullParser parser = Xml.newPullParser();
			InputStream input = null;
			try {
				// auto-detect the encoding from the stream
				input = this.getInputStream();
				parser.setInput(input, null);
				int eventType = parser.getEventType();
				while (eventType != XmlPullParser.END_DOCUMENT) {
					String tagname = "";
					switch (eventType) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tagname = parser.getName();
						if (tagname.equals(ITEM))
							bItem = true;
						else if (tagname.equals(IMAGE))
							isImage = true;
						break;
					case XmlPullParser.TEXT:
						if (bItem && isImage) {
							// Each text event overwrites the last one, so if an item has several
							// image elements only the last text seen is kept.
							currentText = parser.getText();
						}

						break;
					case XmlPullParser.END_TAG:
						tagname = parser.getName();
						if (tagname.equals(ITEM)) {
							if (currentText != null) {
								resultList.add(currentText);
								currentText = null;
							}
							bItem = false;
						} else if (tagname.equals(IMAGE))
							isImage = false;
						break;
					default:
						break;
					}

					// muovo l'eventId di una posizione in avanti
					eventType = parser.next();
				}

			} catch (Exception e) {
				// Any parse or I/O failure is rethrown unchecked, and the RSS worker thread
				// catches it. The finally block closes the stream either way.
				throw new RuntimeException(e);
			} finally {
				ResourceUtils.closeQuietly(input);
			}

			return resultList.toArray(new String[resultList.size()]);
		}
	}

	private abstract class BaseFeedParser implements FeedParser {

		protected static final String ITEM = "item";
		protected static final String TITLE = "title";
		protected static final String LINK = "link";
		protected static final String DESCRIPTION = "description";
		protected static final String PUB_DATE = "pubDate";
		protected static final String IMAGE = "image";
		private final URL feedUrl;

		protected BaseFeedParser(String feedUrl) {
			try {
				// The URL is parsed once, at construction, so a bad address fails here rather than
				// during parse.
				this.feedUrl = new URL(feedUrl);

			} catch (MalformedURLException e) {
				throw new RuntimeException(e);
			}
		}

		protected InputStream getInputStream() {
			try {
				// Each call opens a new connection, and parse calls it once per run.
				return feedUrl.openConnection().getInputStream();
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}

	}

	private interface FeedParser {
		String[] parse();
	}

}
