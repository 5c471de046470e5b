/*
 * Plays a video named by an annotation parameter inside an Android VideoView. When the annotation
 * appears, a background thread turns the page URL into a video id and fetches the info endpoint.
 * It parses the reply's format list and stream map into parallel Format and VideoStream lists and
 * picks the stream URL for format 18, or for a lower fallback format. A Handler then posts back to
 * set the URI, install either a MediaController or a tap-to-toggle play-button overlay, and remove
 * the progress spinner. A "stopVideo" broadcast and the play, pause and stop notification actions
 * control playback, and mReceiverRegistered keeps receiver registration paired with the
 * unregistration done in deallocate.
 */
package com.jalvonex.tabletize.annotations;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.ProgressBar;
import android.widget.VideoView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.commons.TAndroidResourceWrapper;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class YouTubeAnnotationView extends AnnotationView implements MediaPlayer.OnErrorListener {

	private VideoView videoView;
	private LinearLayout wrapper;
	/**
	 * The video id is appended directly after this prefix, unescaped.
	 */
	private static final String YOUTUBE_VIDEO_INFORMATION_URL = "http://www.youtube.com/get_video_info?&video_id=";
	/**
	 * Created only when defaultVideoControl is not "1", so it stays null with the MediaController
	 * and the click handler checks for that.
	 */
	private ImageView mButton;
	/**
	 * Shown while the stream URL is being resolved, and removed on the UI thread once the controls
	 * are set up.
	 */
	private ProgressBar mProgressIndicator;
	private String autoplay;
	private static final String KEY_ACTION_PLAY = "play";
	private static final String KEY_ACTION_PAUSE = "pause";
	private static final String KEY_ACTION_STOP = "stop";
	private String defaultControllers;
	protected BroadcastReceiver mReceiver;
	/**
	 * True while mReceiver is registered. The constructor and onAnnotationAppear register it and
	 * deallocate unregisters it, so a view that is deallocated and then reappears registers it
	 * again exactly once.
	 */
	private boolean mReceiverRegistered;
	
	public YouTubeAnnotationView(Context context, AttributeSet attrs,
			Annotation abstractModel, TabletizePageView pageView) {
		super(context, attrs, abstractModel, pageView);

		// The layout is inflated into this view first, because the wrapper and VideoView lookups
		// below depend on it.
		LayoutInflater.from(context).inflate(R.layout.videoannotation_layout,
				this);

		mProgressIndicator = new ProgressBar(context);
		mProgressIndicator.setIndeterminate(true);
		wrapper = (LinearLayout) findViewById(R.id.wrapper);
		// The spinner is added after inflation so it is drawn above the video, and onLayout
		// centres it.
		addView(mProgressIndicator);

		videoView = (VideoView) findViewById(R.id.VideoView);

		// A "stopVideo" broadcast makes every live instance deallocate, which stops playback and
		// drops its own registration.
		mReceiver = new BroadcastReceiver() {

			public void onReceive(Context context, Intent intent) {
				if (intent.getAction().equals("stopVideo")) {
					deallocate();
				}
			}
		};

		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("stopVideo");
		// Registers through the activity's broadcast manager, the same one deallocate unregisters
		// from.
		TabletizeActivity.getBroadcastManager().registerReceiver(mReceiver, intentFilter);
		mReceiverRegistered = true;
	}

	/**
	 * Holds the parameter key naming a custom play-button image.
	 */
	private static class Costanti {

		private static final String KEY_PARAM_BUTTONIMAGE = "immaginePulsante";

	}

	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();
		if (!mReceiverRegistered) {
			TabletizeActivity.getBroadcastManager().registerReceiver(mReceiver, new IntentFilter("stopVideo"));
			mReceiverRegistered = true;
		}
		defaultControllers = this.getParams().get("defaultVideoControl");
		autoplay = this.getParams().get("autoplay");
		
		final String urlYoutube = this.getParams().get("youtubeVideo");
		
		// The Handler binds to the calling thread's looper, so the posted runnable runs there
		// while the network request runs on t.
		final Handler h = new Handler();
		Thread t = new Thread(new Runnable() {
			public void run() {
				String urlRtspTmp = null;

				try {
					// Format id 18 is requested with fallback allowed. On any exception the trace
					// is printed and the URL stays null.
					urlRtspTmp = calculateYouTubeUrl("18", true, extractYoutubeId(urlYoutube));
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} 

				final String urlRtsp = urlRtspTmp;

				h.post(new Runnable() {
					public void run() {
						// With a null URL no URI is set, but the controls are still built and the
						// spinner removed.
						if (urlRtsp != null)
							videoView.setVideoURI(Uri.parse(urlRtsp));

						// "1" selects the stock MediaController. Any other value selects the image
						// overlay toggled by tapping.
						if(defaultControllers.equals("1")){
							MediaController controller = new MediaController(YouTubeAnnotationView.this.getContext());	
							videoView.setMediaController(controller);
						} else {							// Nome immagine relativo
							String buttonImageName = null;
							Drawable buttonImage = null; // Immagine dell'overlay da mostrare
							
							if (YouTubeAnnotationView.this.getParams().containsKey(Costanti.KEY_PARAM_BUTTONIMAGE)) {
								buttonImageName = YouTubeAnnotationView.this.getParams().get(Costanti.KEY_PARAM_BUTTONIMAGE);

								// Resolves the name either to a packaged drawable id or to an
								// external file path.
								TAndroidResourceWrapper buttonImageWrapper = ResourceUtils.resolveResourcePath(buttonImageName, R.drawable.class);
							
								if (!buttonImageWrapper.isPackageResource()) {
									// Normal external resource
									String buttonImagePath = buttonImageWrapper.getResourcePath();

									File f = new File(buttonImagePath);
									// A missing file leaves buttonImage null, so the default play
									// drawable is used below.
									if (f.exists()) {
										buttonImage = new BitmapDrawable(buttonImagePath);
									}
								} else {
									buttonImage = YouTubeAnnotationView.this.getContext().getResources().getDrawable(buttonImageWrapper.getResourceId());
								}
							}
							
							// Se non è stata fornita un'immagine, utilizzo un pulsante di default
							if (buttonImage == null) {
								buttonImage = YouTubeAnnotationView.this.getContext().getResources().getDrawable(R.drawable.play);
							}

							mButton = new ImageView(YouTubeAnnotationView.this.getContext());
							mButton.setLayoutParams(new FrameLayout.LayoutParams(
									FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT));
							mButton.setScaleType(ImageView.ScaleType.CENTER);
							mButton.setImageDrawable(buttonImage);
							mButton.setVisibility(View.VISIBLE);

							addView(mButton);
							
							// With autoplay the overlay starts hidden, because the video is
							// expected to be playing.
							if(autoplay.equals("1")){
								mButton.setVisibility(View.GONE);
							}
						}


						// Imposto il listener sulla view (se clicco sull'immagine riparte)
						setOnClickListener(new View.OnClickListener() {						
							// The whole annotation view is the tap target. A playing video is
							// paused and the overlay shown; otherwise the overlay is hidden and
							// playback starts.
							public void onClick(View v) {
								// Se sta riproducendo allora si mette in pausa ed viceversa
								if(videoView.isPlaying()){
									// Mostra il pulsante di play
									if(mButton != null){
										mButton.setVisibility(View.VISIBLE);
									}
									videoView.pause();
								} else {

									// Nascondo il pulsante di play
									if(mButton != null){
										mButton.setVisibility(View.GONE);
									}
									
									videoView.start();							
								}
							}
						});

						removeView(mProgressIndicator);
					}
				});
			} 
		});

		// The thread starts only when the youtubeVideo parameter is present. Otherwise the posted
		// setup never runs and the spinner stays.
		if(urlYoutube != null){
			t.start();		
		}

		if(autoplay.equals("1")){
			videoView.start();
		}

		// Returning true from onError marks errors as handled, so VideoView shows no error dialog
		// of its own.
		videoView.setOnErrorListener(this);
	}

	/**
	 * Runs only when the magnets map has a non-null "n", and acts only when "n", "s", "w" and "e"
	 * all equal "1". At rotation 0 or 2 it pushes the wrapper down by a top margin derived from
	 * the display width. For a width of 800: 800*360/640 = 450 in integer maths, and 450/1.6 =
	 * 281.25, truncated to 281.
	 */
	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();
		WindowManager wm = (WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE);

		if(this.getModelOriginal().getMagnets() != null && this.getModelOriginal().getMagnets().get("n") != null){

			Display display = wm.getDefaultDisplay();

			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)this.wrapper.getLayoutParams();

			if(this.getModelOriginal().getMagnets().get("n").equals("1") &&
					"1".equals(this.getModelOriginal().getMagnets().get("s")) &&
					this.getModelOriginal().getMagnets().get("w").equals("1") &&
					this.getModelOriginal().getMagnets().get("e").equals("1") 
			) {
				if(display.getRotation() == 0 || display.getRotation() == 2){
					int displayW = display.getWidth();

					int newMarginTopWrapper = (int)(((displayW * 360/640)/1.6));

					params.setMargins(0, newMarginTopWrapper, 0, 0);
				}

				// The params are reapplied in other rotations too, but their margins are left
				// unchanged there.
				this.wrapper.setLayoutParams(params);
			}
		}
	}

	/**
	 * For non-modal annotations the video fills the view's bounds and the spinner is a centred
	 * square one fifth of the shorter side. For 500x300: size 60, placed at (220,120)-(280,180).
	 */
	@Override
	protected void onLayout(boolean changed, int left, int top, int right,
			int bottom) {
		super.onLayout(changed, left, top, right, bottom);

		if (!getModelOriginal().isModal()) {
			int width = right - left;
			int height = bottom - top;

			videoView.layout(0, 0, width, height);

			int indicatorSize = ((width > height) ? height : width) / 5;
			mProgressIndicator.layout((width / 2) - indicatorSize / 2,
					(height / 2) - indicatorSize / 2, (width / 2) + indicatorSize
					/ 2, (height / 2) + indicatorSize / 2);
		}
	}

	/**
	 * Returns the next lower id in the supported list. For example 37→22, 22→18, 18→17 and 17→13.
	 * Id 13 and any id not in the list come back unchanged, which the caller treats as the end of
	 * the fallback chain.
	 */
	private static int getSupportedFallbackId(final int pOldId) {
		final int[] lSupportedFormatIds = { 13, 17, 18, 22, 37 };

		int lFallbackId = pOldId;
		for (int i = lSupportedFormatIds.length - 1; i >= 0; i--) {
			if (pOldId == lSupportedFormatIds[i] && i > 0) {
				lFallbackId = lSupportedFormatIds[i - 1];
			}
		}
		return lFallbackId;
	}

	/**
	 * Performs a blocking HTTP request, so it is called off the UI thread. It returns null when
	 * the reply has no stream map or no acceptable format is listed.
	 */
	private String calculateYouTubeUrl(final String pYouTubeFmtQuality,
			final boolean pFallback, final String videoId) throws IOException,
			ClientProtocolException, UnsupportedEncodingException {

		String lUriStr = null;
		final HttpClient lClient = new DefaultHttpClient();
		final HttpGet lGetMethod = new HttpGet(YOUTUBE_VIDEO_INFORMATION_URL
				+ videoId);
		final HttpResponse lResp = lClient.execute(lGetMethod);

		final ByteArrayOutputStream lBOS = new ByteArrayOutputStream();
		lResp.getEntity().writeTo(lBOS);

		// The body is read as UTF-8 and split into key=value pairs on '&'. Pairs without a value
		// are dropped and each value is URL-decoded once.
		final String lInfoStr = new String(lBOS.toString("UTF-8"));
		final String[] lArgs = lInfoStr.split("&");
		final Map<String, String> lArgMap = new HashMap<String, String>();

		for (int i = 0; i < lArgs.length; i++) {
			String[] lArgValStrArr = lArgs[i].split("=");
			if (lArgValStrArr != null) {
				if (lArgValStrArr.length >= 2) {
					lArgMap.put(lArgValStrArr[0],
							URLDecoder.decode(lArgValStrArr[1]));
				}
			}
		}

		final String lFmtListRaw = lArgMap.get("fmt_list");
		// fmt_list is URL-decoded a second time before splitting on commas.
		final String lFmtList = lFmtListRaw != null ? URLDecoder.decode(lFmtListRaw) : null;
		final ArrayList<Format> lFormats = new ArrayList<Format>();
		if (lFmtList != null) {
			String lFormatStrs[] = lFmtList.split(",");

			for (String lFormatStr : lFormatStrs) {
				// Each entry's id is the number before its first '/'.
				Format lFormat = new Format(lFormatStr);
				lFormats.add(lFormat);
			}
		}

		// Stream entries are matched to formats by position: the i-th stream is taken to belong to
		// the i-th fmt_list entry.
		final String lStreamList = lArgMap.get("url_encoded_fmt_stream_map");

		if (lStreamList != null) {
			String[] lStreamStrs = lStreamList.split(",");
			ArrayList<VideoStream> lStreams = new ArrayList<VideoStream>();
			for (String lStreamStr : lStreamStrs) {
				VideoStream lStream = new VideoStream(lStreamStr);
				lStreams.add(lStream);
			}

			final int lFormatId = Integer.parseInt(pYouTubeFmtQuality);
			Format lSearchFormat;
			int lNewId;
		
			// Steps down while the requested format is absent and fallback is allowed. For
			// example, if the list holds 22 and 17 and 18 is requested, 18 is absent, 17 is tried
			// next and found. If the chain ends at 13 without a match, indexOf returns -1 and the
			// URL stays null.
			for (lSearchFormat = new Format(lFormatId); !lFormats
					.contains(lSearchFormat) && pFallback; lSearchFormat = new Format(
							lNewId)) {
				final int lOldId = lSearchFormat.getId();
				lNewId = YouTubeAnnotationView.getSupportedFallbackId(lOldId);

				if (lOldId == lNewId) {
					break; // no more fallback formats
				}
			}
			
			int lIndex = lFormats.indexOf(lSearchFormat);
			if (lIndex >= 0) {
				final VideoStream lStream = lStreams.get(lIndex);
				lUriStr = lStream.getUrl();
			}
		}
		return lUriStr;
	}

	
	/**
	 * If the URL has a query, the value of the last "v" parameter is returned, so a query of
	 * v=abc&t=5 gives "abc". Otherwise the text after the last '/' is returned.
	 */
	private static String extractYoutubeId(String url) throws MalformedURLException {

		String query = new URL(url).getQuery(); 

		String id = null;
		if (query != null) { 
			String[] param =  query.split("&");
			for (String row : param){ 
				String[] param1 = row.split("="); 
				if (param1[0].equals("v")) { 
					id = param1[1]; 
				} 
			} 
		} else { 
			id = url.substring(url.lastIndexOf('/') + 1, url.length()); 
		} 
		return id;
	}

	/**
	 * Identity is the numeric id alone, which is what the contains and indexOf lookups in
	 * calculateYouTubeUrl rely on.
	 */
	class Format {
		protected int mId;

		public Format(final String pFormatString) {

			mId = Integer.parseInt(pFormatString.split("/")[0]);
		}

		public Format(final int pId) {
			mId = pId;
		}

		public int getId() {
			return mId;
		}

		public boolean equals(final Object pObject) {
			return pObject instanceof Format && ((Format) pObject).mId == mId;
		}
	}

	/**
	 * Parses one stream-map entry's key=value pairs without decoding them, then builds the
	 * playable URL from the "url" value followed by "&signature=" and the "sig" value.
	 */
	class VideoStream {
		protected String mUrl;

		public VideoStream(final String pStreamString) {

			String[] lArgs = pStreamString.split("&");
			Map<String, String> lArgMap = new HashMap<String, String>();

			for (int i = 0; i < lArgs.length; i++) {
				String[] lArgValStrArr = lArgs[i].split("=");
				if (lArgValStrArr != null) {
					if (lArgValStrArr.length >= 2) {
						lArgMap.put(lArgValStrArr[0], lArgValStrArr[1]);
					}
				}
			}

			mUrl = lArgMap.get("url") + "&signature=" + lArgMap.get("sig");
		}

		public String getUrl() {
			return mUrl;
		}
	}

	public boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}

	/**
	 * Play clears the background so the video surface shows and starts playback. Pause acts only
	 * while playing. Stop ends playback and paints the view black. Other actions are handled only
	 * by the superclass.
	 */
	@Override
	protected void processNotificationObject(final String action, final Serializable object) {
		super.processNotificationObject(action, object);
		if ( action.equals(KEY_ACTION_PLAY) ) {
			videoView.setBackgroundColor(Color.TRANSPARENT);
			videoView.start();
		} else if ( action.equals(KEY_ACTION_PAUSE) ) {
			if (videoView.isPlaying())
				videoView.pause();
		} else if ( action.equals(KEY_ACTION_STOP) ) {
			videoView.stopPlayback();
			videoView.setBackgroundColor(Color.BLACK);
		}
	}

	/**
	 * Also reached from the "stopVideo" broadcast. The receiver is unregistered at most once per
	 * registration, and the URI is cleared only if the video was playing. Always returns true.
	 */
	public boolean deallocate() {
		super.hideAnnotation();
		if (mReceiverRegistered) {
			TabletizeActivity.getBroadcastManager().unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}

		if(videoView.isPlaying())  {
			videoView.stopPlayback();
			videoView.setVideoURI(null);
		}

		return true;
	}



}
