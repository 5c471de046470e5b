/*
 * Shows an osmdroid map whose pins come either from a JSON "pin" parameter or from records fetched
 * from a Couchbase store described by a JSON "database" parameter. On appearance the layout is
 * inflated and findPoi starts an AsyncTask that queries the records and downloads their marker
 * icons into the shared bitmap cache. Pin setup runs once, from whichever of the task's callback
 * or onAnnotationLayoutComplete finishes second, guarded by the layoutComplete and mapSet flags. A
 * second tap on a selected record pin sends its payload to TabletizeActivity, and the optional
 * user-location pin follows network location updates.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.LayoutInflater;
import android.widget.Toast;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.commons.MapAnnotationOverlay;
import com.jalvonex.tabletize.commons.TabletizeBitmapCache;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.CouchBaseServerData;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONObject;
import org.osmdroid.tileprovider.tilesource.TileSourceFactory;
import org.osmdroid.util.GeoPoint;
import org.osmdroid.views.MapView;
import org.osmdroid.views.overlay.ItemizedIconOverlay;
import org.osmdroid.views.overlay.Overlay;
import org.osmdroid.views.overlay.OverlayItem;

/**
 * Map annotation whose state (flags, overlay, fetched records) is reset on each appearance and
 * torn down on disappearance.
 */
public class MapAnnotationView extends AnnotationView {

	/**
	 * Parameter and record keys; the center keys and the "pin" entries use
	 * "latitudine"/"longitudine", while records use "latitude"/"longitude".
	 */
	private static class Constants extends BaseConstants {
		private static final String KEY_DATA_PIN = "pin"; // custom pin array

		private static final String KEY_CENTER_LAT = "latitudine";
		private static final String KEY_CENTER_LON = "longitudine";

		private static final String KEY_PARAM_CENTER = "center";

		private static final String KEY_PARAM_SHOWUSERLOCATION = "showUserLocation";

		private static final String KEY_PARAM_RAY = "ray";

		private static final String ICONURL = "iconUrl";

		private static String LATITUDE = "latitude";
		private static String LONGITUDE = "longitude";
		private static String DESCRIPTION = "description";
		private static String TITLE = "title";
	}

	/**
	 * Retry limit for an empty query: attempt runs 0 to 10 with a retry each time, so up to 11
	 * retries, 3 s apart, before pins are set without records.
	 */
	private static int MAXATTEMPT = 10;

	/**
	 * Records from the last successful query, written by findPoi's callback on the UI thread and
	 * read by the pin thread in setupMapPins.
	 */
	private ArrayList<CouchBaseServerData> mCouchPoiList;
	private MapView mMapView;

	private MapAnnotationOverlay mOverlay;

	/**
	 * layoutComplete and mapSet together make pin setup happen once per appearance; pressed blocks
	 * taps for a second after a command is sent.
	 */
	private boolean layoutComplete;
	private boolean pressed;
	private boolean mapSet;

	private static final int SIZEPOIIMAGEDP = 32;

	/**
	 * Successive entries roughly halve; foundZoom maps the "ray" parameter onto an index of this
	 * table.
	 */
	private float[] loockUpZoom = { 360, 180, 90, 45, 22.5f, 11.25f, 5.625f, 2.813f, 1.406f, 0.703f, 0.352f, 0.176f,
			0.088f, 0.044f, 0.022f, 0.011f, 0.005f, 0.003f, 0.001f };
	private LocationManager locationManager;
	private LocationListener locationListener;
	private int attempt = 0;

	/**
	 * Index of the pin tapped last; -1 means none, so the first tap on any pin only selects it.
	 */
	private int selectedPoi = -1;

	public MapAnnotationView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
		// Each update from the network provider rebuilds the user pin and recenters the map.
		locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				setupUserLocation();
			}

			public void onStatusChanged(String provider, int status, Bundle extras) {
			}

			public void onProviderEnabled(String provider) {
			}

			public void onProviderDisabled(String provider) {
			}
		};
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
	}

	@Override
	synchronized public void onAnnotationAppear() {
		super.onAnnotationAppear();
		LayoutInflater.from(this.getContext()).inflate(R.layout.mapannotationview_layout, this);
		mMapView = (MapView) findViewById(R.id.mapview);
		attempt = 0;
		if (mMapView != null) {
			mMapView.setMinZoomLevel(5);
			mMapView.setBuiltInZoomControls(true);
			mMapView.setMultiTouchControls(true);
			layoutComplete = false;
			pressed = false;
			mapSet = false;
			findPoi();
		}
	}

	private OverlayItem mUserItem = null;

	/**
	 * Location updates start only when "showUserLocation" is present and not "0", every 5000 ms or
	 * 5 m. Zoom, tile source and center are applied first; pins are set here only if records
	 * already arrived or no database is configured, otherwise findPoi's callback sets them.
	 */
	protected void onAnnotationLayoutComplete() {
		if (getParams().containsKey(Constants.KEY_PARAM_SHOWUSERLOCATION) && !"0".equals(getParams().get(Constants.KEY_PARAM_SHOWUSERLOCATION))) {
			locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 5000, 5, locationListener);

		}
		super.onAnnotationLayoutComplete();
		layoutComplete = true;
		setupMapZoom();
		setupMapType();
		setupMapCenter();
		if ((mCouchPoiList != null && mCouchPoiList.size() > 0) || !getParams().containsKey("database")) {
			if (!mapSet) {
				mapSet = true;
				setupMapPins();
				setupUserLocation();
			}
		}
	}

	/**
	 * Queries records and downloads icons off the UI thread; the callback runs on the UI thread
	 * and decides between setting pins, retrying or giving up.
	 */
	private void findPoi() {
		AsyncTask<Void, Void, ResultQueryCouchBase> taskSetMap = new AsyncTask<Void, Void, ResultQueryCouchBase>() {

			@Override
			protected ResultQueryCouchBase doInBackground(Void... params) {
				ResultQueryCouchBase result = getPoi();
				if (result.getState() == ResultQueryCouchBase.State.ok) {
					if (result.getQueryData() != null) {
						downloadMarker(result.getQueryData());
					}
				}
				return result;
			}

			@Override
			protected void onPostExecute(ResultQueryCouchBase result) {

				// An error result leaves mCouchPoiList as it was, so earlier records stay in use.
				if (result.getState() == ResultQueryCouchBase.State.ok) {
					mCouchPoiList = result.getQueryData();
				}

				// Pins are set once per appearance or refresh, by whichever of this callback or
				// onAnnotationLayoutComplete runs second. Both need the layout done and mapSet
				// still false.
				if ((mCouchPoiList != null && mCouchPoiList.size() != 0) || !getParams().containsKey("database")) {
					if (layoutComplete && !mapSet) {
						mapSet = true;
						setupMapPins();
						setupUserLocation();
					}
				} else if (isAppeared() && (attempt <= MAXATTEMPT)) {
					// no poi yet, retry later
					attempt++;
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						public void run() {
							findPoi();
						}
					}, 3000);

				} else if ((attempt >= MAXATTEMPT && layoutComplete && !mapSet)) {
					mapSet = true;
					setupMapPins();
					setupUserLocation();
				}
			}
		};
		taskSetMap.execute();

	}

	/**
	 * For each record with an "iconUrl", loads the icon from cache or disk, downloading it first
	 * if the file is absent, and caches the decoded bitmap under its local path so
	 * setOverlayFromCouch can find it.
	 */
	private void downloadMarker(final ArrayList<CouchBaseServerData> couchPoiList) {
		for (CouchBaseServerData couchPoi : couchPoiList) {
			String markerUrl = null;
			if (couchPoi.getDataMap().containsKey(Constants.ICONURL)) {
				String urlPoi = (String) couchPoi.getDataMap().get(Constants.ICONURL);
				markerUrl = urlPoi;
			}
			if (markerUrl != null) {

				String markerPath = ResourceUtils.getResourcePath(markerUrl);
				Bitmap marker = TabletizeBitmapCache.getSharedCache(getContext()).getBitmapFromAllCache(markerPath,
						false, null);

				if (marker == null) {
					File markerFile = new File(markerPath);

					if (!markerFile.exists()) {
						try {
							RemoteUtils.downloadFileSyncNew(markerUrl, markerPath);
						} catch (Exception e) {
							e.printStackTrace();
							// A failed download returns from the whole method, so later records in
							// the list get no icon download either.
							return;
						}
					}
					Bitmap result = BitmapFactory.decodeFile(markerPath);
					if (result != null) {
						TabletizeBitmapCache.getSharedCache(getContext()).addBitmapToAllCache(markerPath, result);
					}
				}
			}

		}
	}

	/**
	 * The "database" parameter is a JSON object giving dbType, dataSource, dbName, filterField and
	 * filterValue for one query. A missing parameter, unparsable JSON or a throwing query all
	 * yield a result in error state, which findPoi treats as no records.
	 */
	private ResultQueryCouchBase getPoi() {
		if (getParams().containsKey("database")) {

			HashMap<String, String> dbMap = null;

			try {
				dbMap = JSONUtils.jsonObjectStringToMap(getParams().get("database"));
			} catch (Exception e) {
				e.printStackTrace();
			}

			if (dbMap != null) {
				String dbType = dbMap.get("dbType");
				String dataSource = dbMap.get("dataSource");
				String dbName = dbMap.get("dbName");

				String filterValue = dbMap.get("filterValue");
				String filterField = dbMap.get("filterField");

				try {
					ResultQueryCouchBase queryResult = CouchBaseManager.getIstance(getContext().getFilesDir(),
							getContext()).getObjectByValue(filterValue, filterField, dataSource, dbType, dbName, null);
					return queryResult;
				} catch (Exception e) {
					e.printStackTrace();
				}

			}
		}

		ResultQueryCouchBase emptyResult = new ResultQueryCouchBase();
		emptyResult.setState(ResultQueryCouchBase.State.error);
		return emptyResult;

	}

	/**
	 * Builds a new overlay on the UI thread, fills it on a worker thread, then attaches it back on
	 * the UI thread; the "pin" parameter is used only when no database is configured.
	 */
	private void setupMapPins() {

		// Empties and takes off any earlier overlay so a rebuilt map does not keep stale pins.
		if (mOverlay != null) {
			mOverlay.removeAllItems();
			mMapView.getOverlays().remove(mOverlay);
			mOverlay = null;
		}
		final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
		final Drawable marker = getContext().getResources().getDrawable(R.drawable.marker);
		mOverlay = new MapAnnotationOverlay(marker, getContext(), items,
				new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

					@Override
					public boolean onItemSingleTapUp(int index, OverlayItem overlay) {
						// First tap on a pin selects it and consumes the event; a second tap on
						// the same pin acts on it if it has a non-empty title: record pins send a
						// command, plain pins show their title in a toast.
						if (!pressed) {
							if (index == selectedPoi) {
								if (overlay.getTitle() != null && overlay.getTitle().length() > 0) {
									if (overlay instanceof TabletizeOverlayItem) {
										sendCommand(overlay);
									} else {
										if (overlay != null && overlay.getTitle() != null) {
											Toast.makeText(getContext(), overlay.getTitle(), Toast.LENGTH_LONG)
													.show();
											return true;
										}

									}
								}
							} else {
								selectedPoi = index;
								return true;
							}
						}

						return false;
					}

					@Override
					public boolean onItemLongPress(int index, OverlayItem overlay) {

						return false;
					}
				});

		// Item parsing and overlay filling happen off the UI thread; only adding the overlay to
		// the map and redrawing go back to it.
		Thread poiThread = new Thread(new Runnable() {

			@Override
			public void run() {
				if (mOverlay != null) {

					final List<Overlay> mapOverlays = mMapView.getOverlays();

					if (mapOverlays != null) {
						if (getParams().containsKey(Constants.KEY_DATA_PIN)
								&& (!getParams().containsKey("database"))) {
							ArrayList<HashMap<String, String>> pinList = null;
							try {
								pinList = (ArrayList<HashMap<String, String>>) JSONUtils.jsonArrayStringToMap(getParams().get(Constants.KEY_DATA_PIN));
							} catch (Exception e) {
								e.printStackTrace();
							}
							setOverlayFromDb(pinList, marker);
						}

						if (getParams().containsKey("database")) {
							ArrayList<CouchBaseServerData> poiList = mCouchPoiList;
							if (poiList != null) {
								setOverlayFromCouch(poiList, marker);
							}
						}

						Activity activity = (Activity) getContext();
						activity.runOnUiThread(new Runnable() {

							@Override
							public void run() {
								// mOverlay may have been cleared by onAnnotationDisappear while
								// the worker ran, hence the second check.
								if (mOverlay != null) {
									mOverlay.setFocusItemsOnTap(true);
									mapOverlays.add(mOverlay);
								}
								mMapView.invalidate();
							}
						});
					}

				}
			}
		});
		poiThread.start();
	}

	/**
	 * Turns each record into a TabletizeOverlayItem that keeps the record's full data map for
	 * sendCommand.
	 */
	protected void setOverlayFromCouch(ArrayList<CouchBaseServerData> poiList, Drawable marker) {
		for (CouchBaseServerData mapPoiCouchServerData : poiList) {
			String desc = (String) mapPoiCouchServerData.getDataMap().get(Constants.DESCRIPTION);
			String title = (String) mapPoiCouchServerData.getDataMap().get(Constants.TITLE);

			// Latitude and longitude must be stored as numeric strings. A POI with any other type,
			// or missing or non-numeric text, is skipped.
			double lat, lon;
			try {
				lat = Double.parseDouble((String) mapPoiCouchServerData.getDataMap().get(Constants.LATITUDE));
				lon = Double.parseDouble((String) mapPoiCouchServerData.getDataMap().get(Constants.LONGITUDE));
			} catch (ClassCastException | NullPointerException | NumberFormatException e) {
				continue;
			}

			TabletizeOverlayItem item = new TabletizeOverlayItem(title, desc, new GeoPoint(lat, lon));
			if (item != null) {
				String markerUrl = null;
				if (mapPoiCouchServerData.getDataMap().containsKey(Constants.ICONURL)) {
					String urlPoi = (String) mapPoiCouchServerData.getDataMap().get(Constants.ICONURL);
					markerUrl = urlPoi;
				}
				// If an icon URL is given but no bitmap is cached under its local path (where
				// downloadMarker put it), setMarker is not called and the item keeps the overlay's
				// default marker. A cached icon is scaled to a square of SIZEPOIIMAGEDP dp.
				if (markerUrl != null) {
					Bitmap poiBm = TabletizeBitmapCache.getSharedCache(getContext()).getBitmapFromAllCache(ResourceUtils.getResourcePath(markerUrl),
							false, null);
					if (poiBm != null) {
						int pxSize = (int) DeviceUtils.dpToPixels(SIZEPOIIMAGEDP, getContext());
						Bitmap poiBmresized = Bitmap.createScaledBitmap(poiBm, pxSize, pxSize, false);
						BitmapDrawable bmMarker = new BitmapDrawable(getResources(), poiBmresized);
						if (bmMarker != null) {
							item.setMarker(bmMarker);
						}
					}
				} else {
					item.setMarker(marker);
				}
				item.setCouchData(mapPoiCouchServerData.getDataMap());

				if (mOverlay != null) {
					mOverlay.addOverlayItem(item);
				}

			}
		}

	}

	/**
	 * Builds plain pins from the "pin" parameter entries, reading title and description from
	 * "titolo" and "descrizione"; a null list adds nothing.
	 */
	protected void setOverlayFromDb(ArrayList<HashMap<String, String>> pinList, Drawable marker) {
		if (pinList != null) {
			for (HashMap<String, String> pinMap : pinList) {
				String desc = pinMap.get("descrizione");
				String title = pinMap.get("titolo");

				// Each pin needs "latitudine" and "longitudine" as numeric strings; a pin without
				// them is skipped.
				double lat, lon;
				try {
					lat = Double.parseDouble(pinMap.get("latitudine"));
					lon = Double.parseDouble(pinMap.get("longitudine"));
				} catch (NullPointerException | NumberFormatException e) {
					continue;
				}

				OverlayItem item = new OverlayItem(title, desc, new GeoPoint(lat, lon));
				if (item != null) {
					item.setMarker(marker);

					if (mOverlay != null) {
						mOverlay.addOverlayItem(item);
					}

				}
			}
		}

	}

	/**
	 * Copies every record field, as a string, into both "params" and "datas" of the record's
	 * "payload" map, then sends it as a command of type "notificationTypeToSend". Nothing is sent
	 * without both keys. Always returns false, so the tap is not reported as handled.
	 */
	protected boolean sendCommand(OverlayItem selected) {
		TabletizeOverlayItem overlayItem = (TabletizeOverlayItem) selected;
		if (overlayItem.getCouchData() != null) {
			HashMap<String, Object> item = overlayItem.getCouchData();
			if (item.containsKey("payload")) {
				HashMap<String, String> payload = (HashMap<String, String>) item.get("payload");

				HashMap<String, String> params = new HashMap<String, String>();
				HashMap<String, String> datas = new HashMap<String, String>();
				for (String key : item.keySet()) {
					params.put(key, item.get(key).toString());
					datas.put(key, item.get(key).toString());
				}

				JSONObject paramJ = new JSONObject(params);
				JSONObject dataJ = new JSONObject(datas);

				payload.put("params", paramJ.toString());
				payload.put("datas", dataJ.toString());

				JSONObject payloadObj = new JSONObject(payload);

				TabletizeActivity tabletize = (TabletizeActivity) getContext();
				if (item.containsKey("notificationTypeToSend")) {
					String notificationType = item.get("notificationTypeToSend").toString();

					if (notificationType != null) {

						try {
							tabletize.commandFromAnnotation(notificationType, JSONUtils
									.jsonObjectStringToMap(payloadObj.toString()));

							// Ignores further pin taps for 1000 ms after a command is sent.
							pressed = true;
							Handler h = new Handler();
							h.postDelayed(new Runnable() {

								@Override
								public void run() {
									pressed = false;
								}
							}, 1000);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}

			}
		}

		return false;
	}

	/**
	 * Centers on the "center" parameter, a JSON object with "latitudine" and "longitudine"; any
	 * parse failure is logged and the map keeps its current center.
	 */
	private void setupMapCenter() {

		try {
			if (getParams().containsKey(Constants.KEY_PARAM_CENTER)) {

				HashMap<String, String> centerObj;
				centerObj = JSONUtils.jsonObjectStringToMap(getParams().get(Constants.KEY_PARAM_CENTER));

				double lat = Double.parseDouble(centerObj.get(Constants.KEY_CENTER_LAT));
				double lon = Double.parseDouble(centerObj.get(Constants.KEY_CENTER_LON));
				GeoPoint point = new GeoPoint(lat, lon);
				mMapView.getController().setCenter(point);
				mMapView.getController().animateTo(point);

			}
		} catch (Exception e) {
			Log.d("TABLETIZE", "cannot center map");
			e.printStackTrace();
		}
	}

	/**
	 * Replaces the previous user pin with one at the last known network location and recenters on
	 * it. "showUserLocation" must parse as an integer, or parseInt throws. The pin is drawn only
	 * when no database is configured, and then all other map overlays are cleared first, leaving
	 * only mOverlay.
	 */
	private void setupUserLocation() {
		if (getParams().containsKey(Constants.KEY_PARAM_SHOWUSERLOCATION)) {
			// Creates an overlay with no-op tap handlers when setupMapPins has not made one yet.
			if (mOverlay == null) {
				final ArrayList<OverlayItem> items = new ArrayList<OverlayItem>();
				final Drawable marker = getContext().getResources().getDrawable(R.drawable.marker);
				mOverlay = new MapAnnotationOverlay(marker, getContext(), items,
						new ItemizedIconOverlay.OnItemGestureListener<OverlayItem>() {

							@Override
							public boolean onItemSingleTapUp(int index, OverlayItem overlay) {

								return false;
							}

							@Override
							public boolean onItemLongPress(int index, OverlayItem overlay) {

								return false;
							}
						});
			}
			if (mUserItem != null) {
				mOverlay.removeItem(mUserItem);
				mUserItem = null;
			}

			boolean showLocation = (Integer.parseInt(getParams().get(Constants.KEY_PARAM_SHOWUSERLOCATION)) != 0);

			if (showLocation) {
				Location location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (location != null) {
					GeoPoint point = new GeoPoint(location);
					mMapView.getController().setCenter(point);

					if ((!getParams().containsKey("database"))) {

						final List<Overlay> mapOverlays = mMapView.getOverlays();

						mapOverlays.clear();

						mUserItem = new OverlayItem("", "", new GeoPoint(location));

						if (mUserItem != null) {
							mOverlay.addOverlayItem(mUserItem);
						}

						mapOverlays.add(mOverlay);
						mMapView.invalidate();
					}

				}
			}
		}
	}

	private void setupMapZoom() {
		if (getParams().containsKey(Constants.KEY_PARAM_RAY)) {
			float zoom = Float.parseFloat(getParams().get(Constants.KEY_PARAM_RAY));
			mMapView.getController().setZoom(foundZoom(zoom));
		}
	}

	/**
	 * Returns one more than the index of the first pair that strictly brackets zoom, or 1 if none
	 * does. Example: 50 lies between 90 (index 2) and 45, so found is set, the loop increments to
	 * 3 and breaks, returning 3. Values on a boundary such as 45, above 360 or below 0.001 return
	 * 1. A match in the last pair returns 18.
	 */
	private int foundZoom(float zoom) {
		boolean found = false;
		int i;
		for (i = 0; i < loockUpZoom.length - 1; i++) {
			if (found) {
				break;
			}
			if (zoom < loockUpZoom[i] && zoom > loockUpZoom[i + 1]) {
				found = true;
			}
		}

		if (!found) {
			i = 1;
		}
		return i;
	}

	private void setupMapType() {
		mMapView.setTileSource(TileSourceFactory.MAPQUESTOSM);
	}

	@Override
	protected boolean isUserInteractionEnabled() {
		return true;
	}

	/**
	 * Stops location updates and releases the map's tiles, overlays and items; mapSet is reset by
	 * the next onAnnotationAppear.
	 */
	@Override
	synchronized public void onAnnotationDisappear() {
		super.onAnnotationDisappear();
		locationManager.removeUpdates(locationListener);
		if (mMapView != null) {
			mMapView.getTileProvider().clearTileCache();
			mMapView.getOverlays().clear();
		}
		if (mOverlay != null) {
			mOverlay.removeAllItems();
			if (mMapView != null) {
				mOverlay.onDetach(mMapView);
			}
			mOverlay = null;
		}
		if (mUserItem != null) {
			mUserItem = null;
		}
	}

	/**
	 * Overlay item that carries its source record's data map, used by sendCommand.
	 */
	private class TabletizeOverlayItem extends OverlayItem {
		private HashMap<String, Object> mCouchData;

		public TabletizeOverlayItem(String aTitle, String aDescription, GeoPoint aGeoPoint) {
			super(aTitle, aDescription, aGeoPoint);
		}

		public HashMap<String, Object> getCouchData() {
			return mCouchData;
		}

		public void setCouchData(HashMap<String, Object> mCouchData) {
			this.mCouchData = mCouchData;
		}

	}

	@Override
	protected void onRefreshCouchData() {
		super.onRefreshCouchData();
		// The pins are set again from the refreshed records.
		mapSet = false;
		// The retry counter is not reset here, so a refresh only gets the retries left over from
		// the earlier queries.
		findPoi();
	}

}
