package com.jalvonex.tabletize.annotations;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Message;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.couchbase.CompleteObject;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WebViewAnnotationView extends AnnotationView {

	private WebView mWebView;
	/**
	 * This holds the pending javascript: URL, and null means nothing has been prepared yet. After
	 * the first injection it holds the ready-event script, so later page finishes only re-fire
	 * tbz.ready.
	 */
	private String jsString;
	private String baseUrl;
	/**
	 * When this is non-null, records are fetched before the tbz object is built, instead of
	 * injecting at page load.
	 */
	private HashMap<String, String> mDatabaseConfig;
	private ProgressBar progress;
	private boolean isScrollable;
	private boolean enableScriptInjection;

	public WebViewAnnotationView(Context context, AttributeSet attrs,
			Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
		LayoutInflater.from(context).inflate(R.layout.webviewannotation_layout,
				this);

		mWebView = (WebView) findViewById(R.id.webView1);

		progress = (ProgressBar) findViewById(R.id.loading_progress_web);
	}

	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();

		String value = getParams().get(Costanti.KEY_PARAM_ISSCROLLABLE);
		// Only the exact value "1" enables the flag; an absent param or any other value leaves it
		// false.
		isScrollable = false;
		if(value!=null)
			isScrollable = value.equals("1") ? true : false;
		value = getParams().get(Costanti.KEY_PARAM_ENABLEINJECTION);
		enableScriptInjection = false;
		if(value!=null)
			enableScriptInjection = value.equals("1") ? true : false;
		//set webviewclient to intercept urls
		mWebView.setWebViewClient(new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bReturn = false;
				String command = null;
				String comparestring = "tbz://";
				if (url.startsWith(comparestring)) {
					if (!url.contains("#"))
						url += "#"; // a command with no payload
					command = url.substring(comparestring.length(),
							url.indexOf("#"));
					String paylstring = url.substring(url.indexOf("#") + 1,
							url.length());
					HashMap<String, String> payload=null;
					try {
						payload = JSONUtils.jsonObjectStringToMap(paylstring);
					} catch (Exception e) {
						e.printStackTrace();
					}
					((TabletizeActivity) WebViewAnnotationView.this
							.getContext()).commandFromAnnotation(command,
							payload);
					// Returning true keeps the WebView from navigating to the tbz URL; every other
					// URL returns false and loads normally.
					bReturn = true;
				}
				return bReturn;
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				// On the first finish with a database config and no script prepared, this starts
				// the background query, and injection happens later in onPostExecute. Once
				// jsString is set, later finishes inject directly.
				if (mDatabaseConfig != null && jsString==null) {
					//inject the data first
					progress.setVisibility(INVISIBLE);
					loadCouchData(mDatabaseConfig);
				}
				else
					loadPageInjection(view);
			}

			@Override
			public void onFormResubmission(WebView view, Message dontResend,
					Message resend) {

				super.onFormResubmission(view, dontResend, resend);
			}

		});

		mWebView.setBackgroundColor(Color.TRANSPARENT);

		// The smallest initial scale, together with overview mode and a wide viewport, makes the
		// page open zoomed out to fit the view.
		mWebView.setInitialScale(1);
		mWebView.getSettings().setJavaScriptEnabled(true);

		mWebView.getSettings().setLoadWithOverviewMode(true);

		mWebView.getSettings().setUseWideViewPort(true);

		mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		mWebView.setScrollbarFadingEnabled(false);

		mWebView.setScrollContainer(true);

		mWebView.getSettings().setBuiltInZoomControls(true);
		// setDisplayZoomControls exists only from API level 11, hence the version check.
		if (DeviceUtils.isHoneyComb())
			mWebView.getSettings().setDisplayZoomControls(true);

		mWebView.getSettings().setSupportZoom(true);
		mWebView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);

		mWebView.getSettings().setBuiltInZoomControls(true);

		// Enable geoloaction API
		mWebView.getSettings().setGeolocationEnabled(true);
		mWebView.setWebChromeClient(new GeoWebChromeClient());
		
		// The config is reset on every appearance, so an earlier one is not reused. Invalid JSON
		// leaves it null, which selects the direct-injection path.
		mDatabaseConfig = null;
		String database = getParams().get(Costanti.KEY_DATABASE);
		if(database!=null)
			try {
				mDatabaseConfig = JSONUtils.jsonObjectStringToMap(database);
			} catch (Exception e) {
				e.printStackTrace();
			}
		
	}

	/**
	 * The tbz object is assigned before the ready event is dispatched, so page listeners for
	 * tbz.ready can already read it.
	 */
	protected void loadPageInjection(WebView view) {
		progress.setVisibility(INVISIBLE);
		if (jsString != null) {
			view.loadUrl(jsString);

			jsString = Costanti.NOTIFYEVENTTBZ;
			view.loadUrl(jsString);
		}
	}

	/**
	 * The query runs off the UI thread, and the WebView is touched only in onPostExecute on the UI
	 * thread. If the query state is not ok, the result is null and neither the object nor the
	 * ready event is injected.
	 */
	private void loadCouchData(final HashMap<String, String> mDatabaseConfig) {
		AsyncTask<Void, Void, String> task = new AsyncTask<Void, Void, String>() {

			@Override
			protected String doInBackground(Void... params) {
				String returnString=null;
				String dbType= mDatabaseConfig.get("dbType");
				String dataSource= mDatabaseConfig.get("dataSource");
				String dbname= mDatabaseConfig.get("dbName");
				String value= mDatabaseConfig.get("filterValue");
				String field= mDatabaseConfig.get("filterField");
								
				ResultQueryCouchBase inappProduct = CouchBaseManager.getIstance(
						getContext().getFilesDir(),
						getContext()).getObjectByValue(value, field, dataSource, dbType, dbname, null);
				
				if (inappProduct.getState() == ResultQueryCouchBase.State.ok) {
					ArrayList<CompleteObject> records = TabletizeDatabaseManager
							.getInstance().getCompleteObject(inappProduct.getQueryData());
					returnString = createInjectionString(records);
				}
				return returnString;
			}
			
			@Override
			protected void onPostExecute(String result) {				
				if(result!=null){
					jsString = getJavaScriptString(result);
					loadPageInjection(mWebView);			
				}	
			}
		};
		task.execute();
	
		
	}

	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();

		// When not scrollable, ACTION_MOVE is consumed so dragging never scrolls, while down and
		// up events still reach the page as taps.
		if (!isScrollable && mWebView != null) {
			mWebView.setHorizontalScrollBarEnabled(false);
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setOverScrollMode(View.OVER_SCROLL_NEVER);
			mWebView.setOnTouchListener(new OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if (event.getAction() == android.view.MotionEvent.ACTION_MOVE)
						return true;
					return false;
				}
			});

		} else if (mWebView != null) {
			mWebView.setHorizontalScrollBarEnabled(true);
			mWebView.setVerticalScrollBarEnabled(true);
			mWebView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		}

		baseUrl = getParams().get("page");

		String newurl=null;
		if (baseUrl != null) {
			// The extension is taken after the last '.'. For example, "a/b.PDF" gives "PDF", which
			// matches case-insensitively; a URL with no dot yields the whole string.
			String ext = baseUrl.substring(baseUrl.lastIndexOf(".") + 1);
			if (ext.equalsIgnoreCase("pdf"))
				baseUrl = "http://docs.google.com/gview?embedded=true&url="
						+ Uri.encode(baseUrl, ":/<$>");

			if (baseUrl.contains(Costanti.CONST_CHAR_INI)) {
				int startInt = baseUrl.indexOf(Costanti.CONST_CHAR_INI);
				int endInt = baseUrl.lastIndexOf(Costanti.CONST_CHAR_FINE);
				String replace = baseUrl.substring(
						startInt + Costanti.CONST_CHAR_INI.length(), endInt);
				String replacelimit = baseUrl.substring(startInt,
						endInt + Costanti.CONST_CHAR_FINE.length());

				if (getModelOriginal().getPage().getPageJsonParams() != null) {
					String result = null;
					if (getModelOriginal().getPage().getPageJsonParams()
							.containsKey(replace))
						result = getModelOriginal().getPage()
								.getPageJsonParams().get(replace);
					if (result != null)
						newurl = baseUrl.replace(replacelimit, result);
				}
			}
			// Without a database config the script is built now and runs on the first page finish;
			// with one, it is built after the query.
			if(enableScriptInjection && mDatabaseConfig==null){ //first we will call page and then data
				String str = createInjectionString(null);
				
				jsString = getJavaScriptString(str);
			}
			
			if(newurl!=null)
				baseUrl = newurl;
			mWebView.loadUrl(baseUrl);
		} else if (baseUrl != null
				|| getParams().containsKey("html")) {
			if (getParams().containsKey("html")) {
				// no url specified so we load the inline html from params
				String html = getParams().get(
						"html");
				mWebView.loadData(html, "text/html", "UTF-8");
			}
		}
	}

	private String getJavaScriptString(String str) {
		// For example, str = {"app":...} gives javascript:(function() { tbz=new
		// Object();tbz={"app":...};})(), which assigns the global tbz.
		String js = "javascript:(function() { "+Costanti.KEY_NAMEOBJECTJAVASCRIPT+"=new Object();"+ Costanti.KEY_NAMEOBJECTJAVASCRIPT+"=" + str + ";})()";
		// the cmd function goes in as script, not as the JSON string it is in str
		String replacestr = js.replace("\"function(cmd,payload)", "function(cmd,payload)");
		// The quotes that JSON serialization put around the cmd value are stripped at both ends,
		// so the page receives a callable function.
		return replacestr.replace("stringify(payload)}\"", "stringify(payload)}");
	}

	/**
	 * Builds {annotation:{params,width,height}, app:{name}, cmd, records?} as a string, with width
	 * and height written as strings. It returns null on a JSONException.
	 */
	private String createInjectionString(ArrayList<CompleteObject> records) {
		String result = null;
		try {
			JSONObject		japp, tbz;
			JSONArray	jrecords = null;
			JSONObject jannotation, jparams;
						
			HashMap<String, String> params = getParams();
			// The params are copied into a separate map before the JSONObject is built from them.
			HashMap<String, String> totalparams = new HashMap<String, String>();
			totalparams.putAll(params);
			
			jparams = new JSONObject(totalparams);
			jannotation = new JSONObject();
			jannotation.put("params", jparams);
			jannotation.put("width", Integer.toString(getWidth()));
			jannotation.put("height", Integer.toString(getHeight()));

			japp = new JSONObject();
			japp.put("name", "tabletize");

			if (records != null) {
				jrecords = new JSONArray();
				for (CompleteObject obj : records) {
					// Each record becomes one JSON object built from all of its data.
					JSONObject jObj = new JSONObject(obj.getAllData());
					jrecords.put(jObj);
				}
			}

			tbz = new JSONObject();
			tbz.put("annotation", jannotation);
			tbz.put("app", japp);
			tbz.put("cmd", Costanti.KEY_FUNCTIONCMD);
			
			if (jrecords != null)
				tbz.put("records", jrecords);

			
			result = tbz.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	public synchronized void onAnnotationDisappear() {
		super.onAnnotationDisappear();
		if (mWebView != null) {
			try {
				// Both on disappear and on detach, the view clears the cache, including disk
				// files, and stops loading; any exception is ignored.
				mWebView.clearCache(true);
				mWebView.stopLoading();
			} catch (Exception ex) {
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mWebView != null) {
			try {
				mWebView.clearCache(true);
				mWebView.stopLoading();
			} catch (Exception ex) {
			}
		}
	}
	public class GeoWebChromeClient extends WebChromeClient {
        @Override
        public void onGeolocationPermissionsShowPrompt(final String origin,final GeolocationPermissions.Callback callback) {            
            // The user's answer holds for this request only.
            DialogInterface.OnClickListener answer = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Only the positive button grants access, and retain = false means the answer
                    // is not remembered for the origin.
                    callback.invoke(origin, which == DialogInterface.BUTTON_POSITIVE, false);
                }
            };
            // The dialog cannot be cancelled, so one of the two buttons always runs the callback.
            new AlertDialog.Builder(getContext()).setMessage(getContext().getString(R.string.allow_location, origin))
                    .setPositiveButton(R.string.yes, answer).setNegativeButton(R.string.no, answer).setCancelable(false).show();
        }
	 }
	
	private static class Costanti
	{
		private static final String KEY_PARAM_ISSCROLLABLE = "isScrollable";
		private static final String KEY_PARAM_ENABLEINJECTION = "enableScriptInjection";
		public static final String KEY_DATABASE = "database";
		/**
		 * These are the delimiters of the single URL placeholder replaced in
		 * onAnnotationLayoutComplete.
		 */
		private static final String CONST_CHAR_INI = "<$";
		private static final String CONST_CHAR_FINE = "$>";
		/**
		 * Creates and dispatches a DOM event named tbz.ready on the document.
		 */
		private static final String NOTIFYEVENTTBZ = "javascript:(function() {var ev=document.createEvent('Events');ev.initEvent(\"tbz.ready\");document.dispatchEvent(ev);})()";
		private static final String KEY_FUNCTIONCMD =  "function(cmd,payload){window.location='tbz://'+cmd+'#'+JSON.stringify(payload)}";
		
		private static final String KEY_NAMEOBJECTJAVASCRIPT = "tbz";

	}
}
