package com.jalvonex.tabletize.annotations;

import android.content.Context;
import android.content.res.Resources;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.annotations.controllers.TableViewControllerOld;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.commons.SafeAsyncTask;
import com.jalvonex.tabletize.commons.TAndroidResourceWrapper;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.WyscoutUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;

public class TemplateHTMLView extends AnnotationView {

	private boolean mIsScrollable;
	private SafeAsyncTask<String, Void, String> mLoadingTask;
	private String mJavascript;
	private String mBaseUrl;

	private WebView mWebView;

	private ProgressBar mProgress;

	public TemplateHTMLView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);

		final Context context2 = context;
		LayoutInflater.from(context).inflate(R.layout.webviewannotation_layout, this);

		mWebView = (WebView) findViewById(R.id.webView1);
		mWebView.setBackgroundColor(0x00000000);

		mProgress = (ProgressBar) findViewById(R.id.loading_progress_web);

		mWebView.setWebViewClient(new WebViewClient() {
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				return false;
			}

		    @Override
		    public void onPageFinished(WebView view, String url) {
		       super.onPageFinished(view, url);
		       mProgress.setVisibility(View.INVISIBLE);
		    }
		});

		mWebView.setWebChromeClient(new WebChromeClient()
		{
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result)
			{
				((ITabletizeInterface) context2).showMessage("ALERT", message);
				result.confirm();
				return true;
			}
		});

		mWebView.setInitialScale(1);
		mWebView.getSettings().setJavaScriptEnabled(true);
		mWebView.getSettings().setLoadWithOverviewMode(true);
		mWebView.getSettings().setUseWideViewPort(true);
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_OVERLAY);
		mWebView.setScrollbarFadingEnabled(false);
		mWebView.setInitialScale(1);

		WebSettings settings = mWebView.getSettings();

	}

	@Override
	public boolean evaluateTouchEvent(MotionEvent event) {
		/**
		 * Check if the annotation is touchable.
		 */
		return mIsScrollable;
	}

	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();

		mIsScrollable = true;
		if (getParams().containsKey(Costanti.KEY_PARAM_WEBVIEWSCROLLABLE)) {
			int valore = Integer.parseInt(getParams().get(Costanti.KEY_PARAM_WEBVIEWSCROLLABLE));
			if (valore == 0) {
				mIsScrollable = false;
			}else{
				mIsScrollable = true;
			}
		}
		if(!mIsScrollable){
			// Do not show the scrollbars
			mWebView.setVerticalScrollBarEnabled(false);
			mWebView.setHorizontalScrollBarEnabled(false);

			mWebView.getSettings().setLoadWithOverviewMode(true);
			mWebView.getSettings().setUseWideViewPort(true);
			// No touchable/scrollable if we are in a non scrollable annotation!

			// Do not handle the touch event!
			mWebView.setOnTouchListener(new OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) { return true; }
			});
		}

		// Check if the template is loadable from RSS
		final boolean isRssFinal;
		if (getParams().containsKey(Costanti.KEY_PARAM_ISRSS)) {
			boolean isRss = false;
			try {
				int valore = Integer.parseInt(getParams().get(Costanti.KEY_PARAM_ISRSS));
				if (valore != 0) {
					isRss = true;
				}else{
					isRss = false;
				}
			} catch (Exception e) {
			}
			isRssFinal = isRss;
		}else{
			isRssFinal = false;
		}

		// Element to load from the RSS
		final int elementFinal;
		if (getParams().containsKey(Costanti.KEY_PARAM_ELEMENT)) {
			int element = -1;
			try {
				element = Integer.parseInt(getParams().get(Costanti.KEY_PARAM_ELEMENT));
			} catch (Exception e) {
			}
			elementFinal = element;
		} else {
			elementFinal = -1;
		}


		// Check if the passed URL is a WyScout URL
		final boolean isWyScoutUrlFinal;
		if (getParams().containsKey(Costanti.KEY_PARAM_ISWYSCOUTURL)) {
			int valore = Integer.parseInt(getParams().get(Costanti.KEY_PARAM_ISWYSCOUTURL));
			if (valore != 0) {
				isWyScoutUrlFinal = true;
			}else{
				isWyScoutUrlFinal = false;
			}
		}else{
			isWyScoutUrlFinal = false;
		}

		String urlContenuto = null;
		if (getParams().containsKey(Costanti.KEY_DATA_DATI)) {
			urlContenuto = getParams().get(Costanti.KEY_DATA_DATI);
		}

		if (urlContenuto != null) {
			// Se è già in esecuzione un altro task async,
			// innanzitutto lo cancello.
			if (mLoadingTask != null) {
				mLoadingTask.cancel(true);
			}
			mLoadingTask = new SafeAsyncTask<String, Void, String>() {

				@Override
				protected String doInBackground(String... params) {

					String urlContenuto = params[0];

					if (isWyScoutUrlFinal) {
						Uri newUri = WyscoutUtils.getWyscoutUri(urlContenuto);
						urlContenuto = newUri.toString();
					}

					if(isRssFinal){
						//utilizzo il comodo parser!
						if(elementFinal != -1){
							TableViewControllerOld.PullRSSFeedParser parser = new TableViewControllerOld.PullRSSFeedParser(urlContenuto);
							List<HashMap<String, String>> data;
							try {
								data = parser.parse();
							} catch (RuntimeException e) {
								e.printStackTrace();
								return null;
							}
							// Fetch the element at the specified index
							HashMap<String, String> fetchedData = data.get(elementFinal);
							// Set the URL
							urlContenuto = fetchedData.get("encoded");
						}
					}

					String javascriptData = null;
					try {
						// Retrieve the remote file to a string
						javascriptData = RemoteUtils.remoteFileToString(urlContenuto);

					} catch (Exception e) {

						// Remote file cant be parsed to string
						e.printStackTrace();

						//Se il metodo sopra fallisce l'url lo si mette in un finto JSON

						String jsonURL = urlContenuto.replace("\"", "\\\"");
						jsonURL = jsonURL.replace("\n", "");
						jsonURL = jsonURL.replace("'", "&amp;#39;");
						// Faccio il caricamento tramite JSON
						String template2 = "{\"testo\":\"%s\"}";
						javascriptData = String.format(template2, jsonURL);

					}

					mJavascript = String.format("$('div.result').render(%s, dataDir);", javascriptData);

					// Retrieve the HTML template
					String page = null;
					if (getParams().containsKey(Costanti.KEY_DATA_PAGE)) {
						page = getParams().get(Costanti.KEY_DATA_PAGE);
					}

					String html = null;
					if (page == null) {
						// Return null to indicate a failure
						html = null;
					}else{

						TAndroidResourceWrapper resource = ResourceUtils.resolveResourcePath(page, R.raw.class);

						InputStream is = null;
						HttpURLConnection urlConnection = null;
						try {
							if (resource.isPackageResource()) {
								// Open a raw input stream
								is = getContext().getResources().openRawResource(resource.getResourceId());
								// Set the Base URL to the Android asset path,
								// that is, the app's assets/ folder content 
								mBaseUrl = "file:///android_asset/";
							}else if (new File(resource.getResourcePath()).exists()) {
								// Open a file input stream
								is = new FileInputStream(new File(resource.getResourcePath()));
								// Get the base URL by dropping the file name
								// from the resource path
								String path = resource.getResourcePath().
										substring(0, resource.getResourcePath().lastIndexOf('/'));
								// Set the base URL for later use
								mBaseUrl = new StringBuilder().append("file://")
										.append(path).append("/").toString();
							}else{
								//provo a vedere se è un file remoto
								URL remoteFileURL = new URL(resource.getResourcePath());
								//Open a connection
								urlConnection = (HttpURLConnection) remoteFileURL.openConnection();
								is = urlConnection.getInputStream();
								// Get the base path of the remote file
								String path = remoteFileURL.getFile().
										substring(0, remoteFileURL.getFile().lastIndexOf('/'));
								// Set the base URL for later use
								mBaseUrl = new StringBuilder().append(remoteFileURL.getProtocol()).append("://")
										.append(remoteFileURL.getAuthority()).append(path).append("/").toString();
							}
							html = FileUtils.inputStreamToString(is);
						} catch (Resources.NotFoundException e) {
							e.printStackTrace(); // There was a problem opening the file
						} catch (Exception e) {
							e.printStackTrace(); // There was another problem opening the file
						} finally {
							ResourceUtils.closeQuietly(is);
							if (urlConnection != null) {
								urlConnection.disconnect();
							}
						}

						if (html != null) {
							// Inject the Javascript into the HTML template
							html = html.replace("[![TEMPLATE]!]", mJavascript);

							// Retrieve the dimensions from the original model
							int width = getModelOriginal().getWidth();
							int height = getModelOriginal().getHeight();

							// If needed, inject the desired dimensions into the HTML
							html = html.replace("[![SCREEN_WIDTH]!]", width+"");
							html = html.replace("[![SCREEN_HEIGHT]!]", height+"");

						}
					}

					// Return the HTML with Javascript injected into it
					return html;

				}
				@Override
				protected void onPostExecute(String result) {
					super.onPostExecute(result);
					// Load the HTML only if it could be built
					if (result != null) {
						try {
							// Skip if the view was released or the task cancelled
							if (mBaseUrl != null && mWebView != null && !isCancelled()) {
								// When appropriate, load the data into the View
								mWebView.loadDataWithBaseURL(mBaseUrl, result, "text/html", "UTF-8", null);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					} else if (!isCancelled()) {
						mProgress.setVisibility(View.INVISIBLE);
					}
				}
			};

			mLoadingTask.safeExecute(urlContenuto);
		}
	}

	@Override
	public synchronized void onAnnotationDisappear() {
		super.onAnnotationDisappear();
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
		}
		if (mWebView != null) {
			try {
				mWebView.clearCache(true);
				mWebView.stopLoading();
			} catch (Exception e) {
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (mLoadingTask != null) {
			mLoadingTask.cancel(true);
			mLoadingTask = null;
		}
		if (mWebView != null) {
			try {
				mWebView.clearCache(true);
				mWebView.stopLoading();
			} catch (Exception e) {
			}
		}
	}

	public static class Costanti {
		/**
		 * Key to identify the scrollable param.
		 */
		public static final String KEY_PARAM_WEBVIEWSCROLLABLE = "isScrollable";

		/**
		 * Key to identify the isRSS param.
		 */
		public static final String KEY_PARAM_ISRSS = "isFromRSS";

		/**
		 * Key to identify the isWyscout URL param.
		 */
		public static final String KEY_PARAM_ISWYSCOUTURL = "isWisecoutURL";

		/**
		 * Key to identify the element param.
		 */
		public static final String KEY_PARAM_ELEMENT = "element";

		/**
		 * Key to identify the data param.
		 */
		public static final String KEY_DATA_DATI = "dati";

		/**
		 * Key to identify the page param.
		 */
		public static final String KEY_DATA_PAGE = "page";
	}

}
