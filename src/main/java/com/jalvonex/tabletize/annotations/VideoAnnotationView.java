/*
 * Plays a video annotation in a VideoView from a local resource file or an http URL, with optional
 * default controls or a tappable overlay image. The constructor inflates the layout, wires the
 * listeners and registers a "stopVideo" receiver; attach and detach register and unregister it
 * again, tracked by mReceiverRegistered. onAnnotationAppear reads the playback flags, the overlay
 * and the alert texts, then calls initurl, which chooses the source, may start a cache download
 * and opens a loading dialog. onPrepared, onError and onAnnotationLayoutComplete close that
 * dialog. Playback is toggled by touch, the overlay click and the "play", "pause" and "stop"
 * notifications. The source state set by initurl (mHasVideo, mFromfile, filePath, mUri) is reused
 * by the dialog reload and by onError.
 */
package com.jalvonex.tabletize.annotations;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.VideoView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.TabletizeActivity;
import com.jalvonex.tabletize.commons.BitmapDownloader;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.commons.TAndroidResourceWrapper;
import com.jalvonex.tabletize.commons.TabletizeDownloadManager;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.net.URL;

public class VideoAnnotationView extends AnnotationView implements MediaPlayer.OnErrorListener, MediaPlayer.OnPreparedListener, View.OnTouchListener, View.OnClickListener{
	
	/**
	 * Param and action keys; the "video" param holds the source, either a resource name or a URL.
	 */
	private static class Constants extends BaseConstants {
		private static final String KEY_PARAM_VIDEOVIEW_BUTTONIMAGE = "overlayImage";
		private static final String KEY_PARAM_VIDEOVIEW_DEFCONTROLL = "defaultVideoControl";
		private static final String KEY_PARAM_VIDEO_PLAYBUTTON = "playButtonImage";
		private static final String KEY_PARAM_VIDEO_CACHE = "cacheVideo";
		
		private static final String KEY_PARAM_AUTOPLAY = "autoplay";
		private static final String KEY_PARAM_VIDEO_ALERT_TITLE = "alertTitle";
		private static final String KEY_PARAM_VIDEO_ALERT_MESSAGE = "alertMessage";
		private static final String KEY_DATA_VIDEO = "video";
		private static final String KEY_DATA_PAYLOAD_VIDEO = "video";
		private static final String KEY_DATA_PAYLOAD = "payload";
		private static final String KEY_PLAY_IMAGE = "play";
		
        private static final String KEY_ACTION = "action";
        private static final String KEY_ACTION_PLAY = "play";
        private static final String KEY_ACTION_STOP = "stop";
        private static final String KEY_ACTION_PAUSE = "pause";
	}
	
	/**
	 * Local resource path derived from the video param; it is set for remote sources too, where it
	 * only supplies the cache file name and the file deleted on error.
	 */
	String filePath = null;
		
	/**
	 * Set only when the source is an http URL; annotationDialogPositiveClick reloads from it.
	 */
	protected Uri mUri;
	private boolean mAutoplay = false;
	protected boolean mFromfile = false;
	private boolean mDefControl = false;
	protected boolean mHasVideo = false;
	private boolean mHasImagebutton = false;
	private boolean mVideoCache = false;
	
	protected VideoView videoView;
	private LinearLayout wrapper;
	protected ProgressDialog loadingDialog;
	private String alertTitle;
	private String alertMessage;
	private Drawable mbuttonImage;
	private ImageView mButton;
	private BroadcastReceiver mReceiver;
	/**
	 * Keeps the constructor and onAttachedToWindow from registering the receiver twice; detaching
	 * clears it so a later attach registers again.
	 */
	private boolean mReceiverRegistered = false;
	private TAndroidResourceWrapper mWrapperbutton;
	private String autoplay;
	private String defaultControllers;
	protected TAndroidResourceWrapper mWrapper;

	public VideoAnnotationView(Context context, AttributeSet attrs, Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);
		LayoutInflater.from(context).inflate(R.layout.videoannotation_layout, this);
		wrapper = (LinearLayout) findViewById(R.id.wrapper);
		this.videoView = (VideoView) findViewById(R.id.VideoView);
		this.videoView.setOnErrorListener(this);
		this.videoView.setOnPreparedListener(this);
		this.videoView.setOnTouchListener(this);
		
		// A "stopVideo" broadcast hides this annotation and stops it through deallocate.
		mReceiver=new BroadcastReceiver() {
			@Override
			public void onReceive(Context ctx, Intent intent) {
				if (intent.getAction().equals("stopVideo")) {
					deallocate();
				}
			}
		};
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("stopVideo");
		TabletizeActivity.getBroadcastManager().registerReceiver(mReceiver, intentFilter);
		mReceiverRegistered = true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!mReceiverRegistered) {
			TabletizeActivity.getBroadcastManager().registerReceiver(mReceiver, new IntentFilter("stopVideo"));
			mReceiverRegistered = true;
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (mReceiverRegistered) {
			TabletizeActivity.getBroadcastManager().unregisterReceiver(mReceiver);
			mReceiverRegistered = false;
		}
		super.onDetachedFromWindow();
	}

	/**
	 * Hides the annotation and, only if the video is playing, stops it and clears its URI; a
	 * paused video keeps its source. It always returns true.
	 */
	public boolean deallocate(){
		super.hideAnnotation();
		if(videoView.isPlaying()) {
			videoView.stopPlayback();
			videoView.setVideoURI(null);
		}
		return true;
	}
	
	protected void initurl(){
		this.defaultControllers = this.getParams().get(Constants.KEY_PARAM_VIDEOVIEW_DEFCONTROLL);
		this.autoplay = this.getParams().get(Constants.KEY_PARAM_AUTOPLAY);
		
		String field = this.getParams().get(Constants.KEY_DATA_VIDEO);
		
		// The source counts as local only when a file already exists at the resolved resource
		// path; otherwise the param is treated as a URL.
		if(field != null){
			mHasVideo = true;
			filePath = ResourceUtils.getResourcePath(field);
			if(FileUtils.fileExist(filePath))
				mFromfile = true;
		}
		
		if(mHasVideo){
			if (mFromfile) {
				videoView.setVideoPath(this.filePath);
			} else {
				// When offline, an error message is shown and the method returns before any
				// loading dialog is created.
				if (!RemoteUtils.isConnected()) {
					ITabletizeInterface tinterface = (ITabletizeInterface)this.getContext();
					tinterface.showMessage(this.getContext().getString(R.string.alert_error), 
							this.getContext().getString(R.string.error_connection2));
					return;
				} else {
					// Only http URLs are loaded; for anything else, such as an https URL, no
					// source is set, but the loading dialog below is still shown.
					if(validateHTTP_URI(field)){
						mUri = Uri.parse(field);
						videoView.setVideoURI(mUri);
						// Caching needs both the cacheVideo flag and a Wi-Fi connection; the
						// download is named after the last path segment of filePath.
						if (mVideoCache && RemoteUtils.isWifiConnected()) {
							Uri fileUri = Uri.parse(filePath);
							String fileName = fileUri.getLastPathSegment();
							if  (field != null) {
								this.downloadVideo(field, fileName);
							}
						}
					}
				}
			}
		}
		// Each call creates a new dialog and replaces the field; the user can cancel it.
		loadingDialog = ProgressDialog.show(this.getContext(), "", getContext().getString(R.string.alert_loading), true);
		loadingDialog.setCancelable(true);
	}
	
	/**
	 * Returns true only for the "http" protocol; malformed strings and other protocols such as
	 * "https" give false.
	 */
	protected static boolean validateHTTP_URI(String uri) {
		boolean valid = false;
		URL url = null;
		try{
			url = new URL(uri);
		}catch(Exception e){
			return valid;
		}
		valid = "http".equals(url.getProtocol());
		return valid;
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		if(this.getContext() instanceof ITabletizeInterface){
			if(alertTitle == null)
				alertTitle = this.getContext().getString(R.string.alert_error);
			if(alertMessage == null)
				alertMessage = this.getContext().getString(R.string.error_video);
			
			loadingDialog.cancel();
			ITabletizeInterface tabletize = (ITabletizeInterface)this.getContext();
			tabletize.showMessage(alertTitle, alertMessage);
		}
		
		// Deletes any file at filePath, whether the source was local or remote, so the next
		// initurl does not pick it up as a local source.
		if(mHasVideo){
			File videoFile = new File(filePath);
			if(videoFile.exists()){
				videoFile.delete();
			}
		}
		
		return true;
	}

	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();
        @SuppressWarnings("deprecation")
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
		
		// When both the n and s magnets are "1" and the display is at rotation 0 or 180, the top
		// margin is displayW*360/640 in integer math, then divided by 1.6; for example 1080 gives
		// 607, then 379.
		if(getModelOriginal().getMagnets() != null && getModelOriginal().getMagnets().get("n")!=null){
	        Display display = wm.getDefaultDisplay();
			LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) wrapper.getLayoutParams();

			// The s magnet is compared with "1".equals, so a missing s entry counts as false.
			if(getModelOriginal().getMagnets().get("n").equals("1") && "1".equals(getModelOriginal().getMagnets().get("s"))){
				if(display.getRotation() == Surface.ROTATION_0 || display.getRotation() == Surface.ROTATION_180) {
					int displayW = display.getWidth();
					
					params.setMargins(0, (int) ((displayW)* 360/640/1.6), 0, 0);
				}
		
				wrapper.setLayoutParams(params);
			}
		}
		
		if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
		}
	}
	
	@Override
	public void annotationDialogNegativeClick(int dialogId) {
		super.annotationDialogNegativeClick(dialogId);
	}
	
	/**
	 * Reloads the source from the state initurl left and shows the existing loading dialog again.
	 */
	@Override
	public void annotationDialogPositiveClick(int dialogId) {
		super.annotationDialogPositiveClick(dialogId);
		
		// Reloads the source. A local file is read from filePath.
		if (mHasVideo) {
			if (mFromfile) {
				videoView.setVideoPath(this.filePath);
			} else {
				videoView.setVideoURI(mUri);
			}		
		} 
		
		loadingDialog.show();
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		if(loadingDialog.isShowing())
			loadingDialog.cancel();
		if(mAutoplay)
			this.videoView.start();
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		if(videoView.isPlaying()){
			videoView.pause();
		} else {
			if (!mDefControl && mHasImagebutton){
				mButton.setImageDrawable(null);
			}
			videoView.start();
		}
		
		return false;
	}

	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();

		// These flags are parsed as integers: "0" turns them off, any other integer turns them on,
		// and non-numeric text throws NumberFormatException.
		if (this.getParams().containsKey(Constants.KEY_PARAM_AUTOPLAY)) {
			String field = getParams().get(Constants.KEY_PARAM_AUTOPLAY);
			mAutoplay = Integer.parseInt(field) != 0;
		}
		
		if (this.getParams().containsKey(Constants.KEY_PARAM_VIDEO_CACHE)) {
			String field = getParams().get(Constants.KEY_PARAM_VIDEO_CACHE);
			mVideoCache = Integer.parseInt(field) != 0;
		}
		
		if (this.getParams().containsKey(Constants.KEY_PARAM_VIDEOVIEW_DEFCONTROLL)) {
			String field = getParams().get(Constants.KEY_PARAM_VIDEOVIEW_DEFCONTROLL);
			mDefControl = Integer.parseInt(field) != 0;
		}
		
		// Default controls take precedence; the overlay button is built only when they are off and
		// an overlayImage key exists.
		if(mDefControl){
			MediaController controller = new MediaController(this.getContext());
			videoView.setMediaController(controller);
			controller.setAnchorView(this);
		} 
		else if (this.getParams().containsKey(Constants.KEY_PARAM_VIDEOVIEW_BUTTONIMAGE)) {
			
			mHasImagebutton=true;
			mButton=new ImageView(getContext());
			mButton.setLayoutParams(new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT,
					FrameLayout.LayoutParams.MATCH_PARENT));
			addView(mButton);
			// TODO - If the imagename is wrong or the image cannot be resolved
			// or is not existed, there is no error msg. How to better handle it.
						
			String buttonImageName = getParams().get(Constants.KEY_PARAM_VIDEOVIEW_BUTTONIMAGE);
			// Image name fallback order: the overlayImage value, then playButtonImage, then
			// "play".
			if(buttonImageName == null){
				if (this.getParams().containsKey(Constants.KEY_PARAM_VIDEO_PLAYBUTTON)){
					buttonImageName = getParams().get(Constants.KEY_PARAM_VIDEO_PLAYBUTTON);
					if(buttonImageName == null)
						buttonImageName = Constants.KEY_PLAY_IMAGE;
				}else
					buttonImageName = Constants.KEY_PLAY_IMAGE;
			}
			
			this.mWrapperbutton = ResourceUtils.resolveResourcePath(buttonImageName, R.drawable.class);
			// A packaged drawable is sized to the view's current width and height; any other name
			// is handed to BitmapDownloader with the model id to load into mButton.
			if (mWrapperbutton.isPackageResource()) {
				mbuttonImage = null;
				mbuttonImage = BitmapUtils.getBitmapDrawableFromResourceString(buttonImageName, getWidth(), getHeight());
				mButton.setImageDrawable(mbuttonImage);
			} else {
				BitmapDownloader bmDownloader = new BitmapDownloader();
				bmDownloader.download(buttonImageName, getModelOriginal().getId(), mButton);				
			}

			// A transparent background lets the video show behind the overlay.
			mButton.setBackgroundColor(Color.argb(0, 0, 0, 0));
			
			mButton.setOnClickListener(this);
		}
		
		this.alertTitle = this.getParams().get(Constants.KEY_PARAM_VIDEO_ALERT_TITLE);
		this.alertMessage = this.getParams().get(Constants.KEY_PARAM_VIDEO_ALERT_MESSAGE);
		
		this.initurl();
		
	}	

	@Override
	protected void processNotificationObject(String action, Serializable object) {
		super.processNotificationObject(action, object);
		// "play" starts playback; "pause" acts only while playing; "stop" releases the player, so
		// initurl reloads the source and opens a new loading dialog.
		if (action.equals(Constants.KEY_ACTION_PLAY)) {
			
			//START to have transparent background
			videoView.setBackgroundColor(Color.argb(0, 0, 0, 0));
			videoView.start();
		} else if (action.equals(Constants.KEY_ACTION_PAUSE)) {
			if (videoView.isPlaying()) {
				videoView.pause();
			}
		} else if (action.equals(Constants.KEY_ACTION_STOP)) {
			videoView.stopPlayback();
			//STOP to have black background
			videoView.setBackgroundColor(Color.BLACK);
			this.initurl();
		}
	}

	@Override
	protected void onActivityPause(Serializable payload) {
		super.onActivityPause(payload);
		if (videoView.isPlaying()) {
			videoView.stopPlayback();
			//STOP to have black background
			videoView.setBackgroundColor(Color.BLACK);
		}
	}
	
	@Override
	public void onClick(View v) {
		//we have a click event when a custom button is used
		if(videoView.isPlaying()){
			videoView.pause();
		} else {
			if (!mDefControl && mHasImagebutton){
				mButton.setImageDrawable(null);
			}
			videoView.start();
		}
	}
	
	protected boolean downloadVideo(String url, String title) {
		boolean success = false;
		
		String localPath = "file://" + ResourceUtils.getResourcePath(title + "_tmp");
		
		TabletizeDownloadManager dManager = TabletizeDownloadManager.getInstance(getContext());
		
		
		//test if an item is being downloaded
		if (!dManager.isItemDownloading(title)) {
			dManager.enqueueDownload(url, localPath, title, title);
			success = true;
		}

		return success;
	}

	/**
	 * Returns false when the file is missing or cannot be opened in "rw" mode and closed again;
	 * otherwise it returns true.
	 */
	protected boolean isCompletelyWritten(File file) {
	      if (!file.exists()) {
	          return false;
	      }
	      RandomAccessFile stream = null;
	      try {
	          stream = new RandomAccessFile(file, "rw");
	      } catch (Exception e) {
	          return false;
	      }
	      try {
	          stream.close();
	      } catch (IOException e) {
	          return false;
	      }
	      return true;
	  }
}
