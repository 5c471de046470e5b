package com.jalvonex.tabletize;

import android.annotation.TargetApi;
import android.app.ActionBar;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.webkit.MimeTypeMap;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.jalvonex.tabletize.ATabletizeAppConfig.TabletizeConfigFactory;
import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.InAppSinglePurchaseCouchAnnotationView;
import com.jalvonex.tabletize.annotations.QRCodeReaderAnnotationView;
import com.jalvonex.tabletize.annotations.controllers.CameraController;
import com.jalvonex.tabletize.commons.GotoObject;
import com.jalvonex.tabletize.commons.GotoObject.GoToType;
import com.jalvonex.tabletize.commons.ITabletizeInterface;
import com.jalvonex.tabletize.commons.PageTransitionAnimationModel;
import com.jalvonex.tabletize.commons.SafeAsyncTask;
import com.jalvonex.tabletize.commons.TabletizeAlertDialogFragment;
import com.jalvonex.tabletize.commons.TabletizeAlertDialogFragment.DialogType;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.commons.TabletizeAudioManager;
import com.jalvonex.tabletize.commons.TabletizeBitmapCache;
import com.jalvonex.tabletize.commons.TabletizeCheckUpdateTask;
import com.jalvonex.tabletize.commons.TabletizePDFCore;
import com.jalvonex.tabletize.couchbase.CouchBaseManager;
import com.jalvonex.tabletize.couchbase.CouchBaseServerData;
import com.jalvonex.tabletize.couchbase.ResultQueryCouchBase;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.database.Column;
import com.jalvonex.tabletize.database.Document;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.gcmnotification.GCMController;
import com.jalvonex.tabletize.gcmnotification.IGCMComunication;
import com.jalvonex.tabletize.localnotification.LocalNotificationBuilder;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.musicservicebackgroud.MusicService;
import com.jalvonex.tabletize.musicservicebackgroud.ServiceConnectionMusic;
import com.jalvonex.tabletize.pagescroller.TabletizeCrossScroll;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.FileUtils;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils.TabletizeCropType;
import com.jalvonex.tabletize.utils.TabletizeUtils.TabletizePageType;
import com.jalvonex.tabletize.views.TabletizeCurlView;
import com.jalvonex.tabletize.views.TabletizePageView;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.paypal.android.sdk.payments.PayPalService;
import com.paypal.android.sdk.payments.PaymentActivity;
import com.paypal.android.sdk.payments.PaymentConfirmation;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import ly.count.android.api.Countly;

import org.apache.http.HttpEntity;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Class TabletizeActivity
 */
public class TabletizeActivity extends FragmentActivity implements ITabletizeInterface,
		TabletizeCheckUpdateTask.ITabletizeUpdateListener, IGCMComunication, RemoteUtils.DownloadListener {
	
	/**
	 * Result code that onActivityResult looks for under REQUEST_CODE_PAYMENT; with it the "card"
	 * extra is kept in broadcastData and rebroadcast from onResume one second later.
	 */
	public static final int DEFAULT_CARDS_RESULT_TAG = 999;
	
	/**
	 * Command names accepted by commandFromAnnotation through CommandType.valueOf, which is
	 * case-sensitive; any string that matches no constant falls back to defaultBroadcast, and the
	 * raw command is then sent as a local broadcast action.
	 */
	public enum CommandType {
		goToInternalPage,
		externalLink, 
		attachments,
		changeLanguage,
		defaultBroadcast,
		closeApp
	}
	
	/**
	 * Callbacks fired by PageDownloadTask on the UI thread; requestPageDownload also calls
	 * onPreExecuteDownload directly when a download for the same page is already running, so a
	 * listener can see it more than once per task.
	 */
	public interface IPageDownloadListener {
		void onPreExecuteDownload();
		
		/**
		 * fileIndex counts files finished so far and fileCount is the queue length; bytesRead and
		 * totalBytes cover the file in progress, and totalBytes is the HTTP content length cast to
		 * int, so it is -1 when the server sends none.
		 */
		void onDownloadUpdate(int fileIndex, int fileCount, int bytesRead, int totalBytes, String fileName);
		
		void onPostExecuteDownload();
	}

	/**
	 * Keys read from each object of the databases JSON array (startCouch, checkIdandXmlCase);
	 * KEY_APP_DB_TYPECOUCH and KEY_APP_DB_TYPEXML are not keys but the exact values compared
	 * against the sourceType entry.
	 */
	public static final String KEY_APP_COUCHREPLICATION = "couchReplication";
	public static final String KEY_APP_DB_DATASOURCE = "dataSource";
	public static final String KEY_APP_DB_TYPE = "dbType";
	public static final String KEY_APP_DB_NAME = "dbName";
	public static final String KEY_APP_DB_SOURCETYPE = "sourceType";
	public static final String KEY_APP_DB_TYPECOUCH = "couch";
	public static final String KEY_APP_DB_ROOT = "root";
	public static final String KEY_APP_DB_ID = "id";
	public static final String KEY_APP_DB_MAP = "map";
	public static final String KEY_APP_DB_TYPEXML = "XML";
	public static final String KEY_APP_DB_DEFAULT = "defaults";
	
	/**
	 * Shared by every instance and created lazily in onCreate or onResume; goToPage,
	 * goToPageWithId, onDestroy and sendAnnotationBroadcast use it without a null check, so they
	 * rely on onCreate having run.
	 */
	static protected LocalBroadcastManager mBroadcastManager=null;
	/**
	 * Static, yet assigned in onCreate through this; it is unregistered from onPause, onStop,
	 * finish and onDestroy, and each attempt swallows exceptions because after the first one the
	 * receiver is no longer registered.
	 */
	private static BroadcastReceiver mReceiver;
	
	/** The shared preference page last app. */
	public static final String SHARED_PAGELASTAPP = "row";

	/** The shared preference column last app. */
	public static final String SHARED_STORE_COLUMNLASTAPP = "column";

	/** The shared preference state last app. */
	public static final String SHARED_STORE_STATELASTAPP = "state";

	/** The shared preference last app. */
	public static final String SHARED_STORE_LASTAPP = "lastApp";
	
	/**
	 * Preference file used when the configuration is a store build; otherwise the file is named by
	 * the app id, a choice repeated in saveStateApp, getLastPageSharedPreff and onDestroy.
	 */
	public static final String SHARED_STORE="sharedStore";
	
	public static final String SHARED_STORE_NULL="null";
	
	/**
	 * Serves both as the Bundle key in onSaveInstanceState and as the resource name that
	 * ResourceUtils turns into the history file path; onRestoreInstanceState reads the same key
	 * through the literal "history".
	 */
	public static final String HISTORY = "history";
	
	/** The tag. */
	private static final String TAG = TabletizeActivity.class.getSimpleName();
	
	
	/**
	 * Action broadcast from onPause so that annotation views can pause themselves.
	 */
	public static String ACTIONONPAUSE="onPauseAction";
	
	/**
	 * goToPage drops the oldest entry only when the size already exceeds this before adding: at 20
	 * entries it adds to 21, at 21 it removes one and adds, so the history settles at 21 entries.
	 */
	private static final int SIZEHISTORY=20; 
	
	/** The Constant LASTAPP_CLOSED. */
	public static final String LASTAPP_CLOSED = "closed";

	/** The Constant LASTAPP_SAVEINSTANCE. */
	public static final String LASTAPP_SAVEINSTANCE = "saveInstance";

	/**
	 * Request code shared by the card-selection result and the PayPal confirmation;
	 * onActivityResult checks it twice, first for DEFAULT_CARDS_RESULT_TAG and later for
	 * RESULT_OK, RESULT_CANCELED and RESULT_EXTRAS_INVALID.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;
	private static final int REQUEST_CODE_FUTURE_PAYMENT = 2;

	/**
	 * Static dialogs outlive any single activity instance; the receiver built in onCreate sets
	 * mProgressDialog's maximum, and onPause nulls mLoadingDialog so the next showLoadingDialog
	 * builds one for the current activity.
	 */
	private static ProgressDialog mProgressDialog;
	private static ProgressDialog mLoadingDialog;
	/**
	 * Set whenever a dialog is shown and cleared by either click handler.
	 */
	private static boolean mShowingDialog;

	/** The current application. */
	private Application currentApplication;

	/** The scroller. */
	private TabletizeCrossScroll mPageScroller;

	/** The Constant REQUESTCODE_SETTING. */
	private static final int REQUESTCODE_SETTING = 1667;

	protected static final int FINISH_LOAD = 5;

	protected static final int START_LOAD = 6;

	protected static final int ABORT_LOAD = 7;

	public static final int DOWNLOAD_COMPLETED = 8;

	/**
	 * Shows the splash at startup and, during navigation, the screenshot of the outgoing page; its
	 * touch listener consumes touches only while it holds a bitmap, so the page underneath is
	 * blocked during a transition.
	 */
	private ImageView mBGround;

	/** The m loading task. */
	private LoadingTimerTask mLoadingTask;

	/**
	 * Timer that shows the loading dialog after a delay: 1000 ms for PDF pages, 500 ms otherwise;
	 * removeScreenShot cancels it, and when it fires after mShowLoading has been cleared it shows
	 * nothing.
	 */
	private Timer mTimer;

	/** The m show loading. */
	private boolean mShowLoading = false;

	/** The test start time. */
	private long mTestStartTime;

	/** The test end time. */
	private long mTestEndTime;

	/** The m size. */
	private static Point mSize;

	/** The m page download tasks. */
	private HashMap<Page, PageDownloadTask> mPageDownloadTasks = new HashMap<Page, PageDownloadTask>();

	/** The m current transition. */
	private PageTransitionAnimationModel mCurrentTransition;

	/** The is programmatic scroll. */
	public boolean isProgrammaticScroll = false;

	/** The actual column. */
	private int actualColumn = -1;

	/** The actual page. */
	private int actualPage = -1;

	/** The actual page index. */
	private Pair<Integer, Integer> mActualPageIndex;

	/** The first page index. */
	private Pair<Integer, Integer> mfirstPageIndex;

	/** The page history. */
	private LinkedList<GotoObject> historyPage;

	/** The update task. */
	private TabletizeCheckUpdateTask updateTask;

	/** The notification manager. */
	private NotificationManager mNotificationManager;

	private HashMap<String, Boolean> singleNotificationStatus;

	private HashMap<String, Long> timedNotificationStatus;

	private boolean firstScreen = true;

	/** The Mgcm controller. */
	private GCMController gcm;

	/** The m show shadow. */
	private final boolean mShowShadow = true;

	/** The m show offset. */
	private final boolean mShowOffset = false;

	/** The m stick container to right left or middle. */
	private final String mStickContainerToRightLeftOrMiddle = "top";

	/** The m column blocks. */
	private SparseArray<ArrayList<Column>> mColumnBlocks = new SparseArray<ArrayList<Column>>();

	/** The music service connection. */

	private ServiceConnectionMusic musicConnection;

	/** The m is bound. */
	private boolean mIsBound = false;

	/** The transition application. */
	private PageTransitionAnimationModel transitionApplication = null;

	/** The activity is visible. */
	private boolean activityIsVisible = false;

	/** The bluetooth status. */
	private boolean[] bluetoothStatus = new boolean[2];

	private static boolean videoDone = false;

	/** The disconnect callback. */
	private Runnable disconnectCallback;

	/**
	 * Delay in milliseconds before an automatic jump, derived in goToPage from the page's jump
	 * time in seconds: "5" becomes 5000 ms. resetDisconnectTimer reuses it on every user
	 * interaction.
	 */
	private long jumpTime;
	/**
	 * Destination page resolved by goToInternalFunc from the jump target id; the delayed callback
	 * passes it to goToPage.
	 */
	private Page pageModeltimer;


	/** The has to show infobox bluetooth. */
	private boolean hasToShowInfoboxBluetooth = false;

	/** The stickies visibile ids. */
	private ArrayList<String> stickiesVisibileIds = new ArrayList<String>();

	/** The inApp. */
	private InAppSinglePurchaseCouchAnnotationView inAppAnnotation;

	/**
	 * Only used to post and cancel disconnectCallback, so handleMessage ignores everything; being
	 * static, a single queue serves every instance.
	 */
	private static Handler disconnectHandler = new Handler() {
		public void handleMessage(Message msg) {
		}
	};

	/** The current mastro. */
	private String currentMastro = null;

	/** The first activity startup. */
	private boolean firstActivityStartup = true;

	/** The requested orientation. */
	private boolean requestedOrientation;
	
	/**
	 * GotoObject for the pending timed jump; goToPage sets only its page id, and the callback
	 * reads its params and transition model.
	 */
	private GotoObject objGoToTimer;

	private boolean sendARBroadcast;

	/**
	 * Set with broadcastData in onActivityResult when a card comes back, and consumed by onResume,
	 * which broadcasts the card after one second and clears this flag.
	 */
	private boolean sendCardBroadcast;

	private Serializable broadcastData;

	/** The play audio if background. */
	private boolean playAudioIfBackground = false;

	/**
	 * True between onCreate or onResume and onPause.
	 */
	private boolean foreground = false;

	public int notificationID = 0;

	/**
	 * Instantiates a new tabletize activity.
	 */
	public TabletizeActivity() {

	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onCreate(android.os.Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.foreground = true;

		// Reset before testOrientation, which sets it when it forces the default orientation;
		// while it is true, onResume skips page restore, ad resume, update checks and the card
		// rebroadcast.
		this.requestedOrientation = false;
		// change orientation
		int orientation = DeviceUtils.getActivityOrientation(this);
		// test orientation for manage application
		testOrientation(orientation);

		//set layout
		this.setContentView(R.layout.main);
		
		//set actualPage and ActualColumn
		
		Bundle extra = this.getIntent().getExtras();
		// actualColumn and actualPage arrive when updateSetting restarts the activity to apply a
		// language change; -1 means absent, and initPDFCore gives them priority over the
		// document's start position.
		if(extra.containsKey("actualColumn")){
			this.actualColumn=extra.getInt("actualColumn");
		}
		
		if(extra.containsKey("actualPage")){
			this.actualPage=extra.getInt("actualPage");
		}
		
		//init broadcast manager
		if(mBroadcastManager==null)
			mBroadcastManager=LocalBroadcastManager.getInstance(this);
		
		// Looked up by app id in TabletizeApplication; when it is null, nothing below runs and
		// onResume also does nothing, so the activity shows only the bare layout.
		this.currentApplication = getCurrentApplication();	

		if(this.currentApplication != null){

			this.playAudioIfBackground=this.currentApplication.isPlayAudioIfBack();

			//set full Screen Or not
			try {
				// Fullscreen is applied after setContentView; any exception is only printed.
				if(this.currentApplication.isStatusBarHidden()) {
					this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
							WindowManager.LayoutParams.FLAG_FULLSCREEN);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}


			this.mBGround=(ImageView)this.findViewById(R.id.bground);

			// Returns true, consuming the touch, only when the drawable is a BitmapDrawable with a
			// bitmap; a null drawable or another drawable type throws inside the try and leaves
			// false, so touches pass through.
			this.mBGround.setOnTouchListener(new View.OnTouchListener() {

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					Bitmap content;
					boolean retVal=false;
					try {
						content=((BitmapDrawable)TabletizeActivity.this.mBGround.getDrawable()).getBitmap();
						if(content!=null){
							retVal=true;
						}else{
							retVal=false;
						}
					} catch (Exception e) {
					}
					return retVal;
				}
			});
			// set bitmap null for check if are couple activity o first startup
			if(this.mBGround!=null)
				this.mBGround.setImageBitmap(null);


			// Splash priority: a loading bitmap held by the application, else the file at the
			// entry's loading view path (cached as "splashMY1"), else the resource for the current
			// orientation (cached as "splashMY2"); with no entry no splash is set.
			TabletizeDocumentEntry entry = TabletizeConfigFactory.getFactory()
					.getAppConfig().getDocumentEntry();
			DisplayMetrics metrics = new DisplayMetrics();
			this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			int w = metrics.widthPixels;
			int h = metrics.heightPixels;
			// Static screen size used by every sample-size calculation in cachePageResources,
			// RenderPDFPage and PageDownloadTask, so those paths require onCreate to have run.
			mSize = new Point(w, h);

			//First set bitmap
			TabletizeApplication application = (TabletizeApplication)getApplication();
			if(application.getLoadingBitmap()!=null){
				this.mBGround.setImageBitmap(application.getLoadingBitmap());
			}else if(entry != null && entry.getLoadingViewPath() != null) {
				Bitmap bm = TabletizeBitmapCache
						.getSharedCache(this)
						.getBitmapFromAllCache("splashMY1", true, mSize);
				if(bm == null) {
					File splashFile = new File(entry.getLoadingViewPath());
					if(splashFile.exists()) {
						Options opts = new Options();
						opts.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(splashFile.getPath(), opts);
						int iw = opts.outWidth;
						int ih = opts.outHeight;
						// Keeps the long screen side and derives the other from the image aspect:
						// on 1280x800 landscape a 1024x768 image gives h = 1280*768/1024 = 960.
						// The iw and ih checks avoid dividing by zero when the bounds decode
						// reports no size.
						if (w > h && iw > 0) {
							h = (w * ih) / iw;
						} else if (ih > 0) {
							w = (h * iw) / ih;
						}
						opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, w, h);
						opts.inJustDecodeBounds = false;
						bm = BitmapFactory.decodeFile(splashFile.getPath(), opts);
					}
				}
				if(bm != null) {
					this.mBGround.setImageBitmap(bm);
				}
			} else if(entry != null) {
				Bitmap bm = TabletizeBitmapCache
						.getSharedCache(this)
						.getBitmapFromAllCache("splashMY2", true, mSize);
				if(bm == null) {
					Options opts = new Options();
					opts.inJustDecodeBounds = true;
					BitmapFactory.decodeResource(this.getResources(), TabletizeConfigFactory.getFactory()
							.getAppConfig().getSplashScreenId(orientation), opts);
					int iw = opts.outWidth;
					int ih = opts.outHeight;
					if (w > h && iw > 0) {
						h = (w * ih) / iw;
					} else if (ih > 0) {
						w = (h * iw) / ih;
					}
					opts.inSampleSize = BitmapUtils.calculateInSampleSize(opts, w, h);
					opts.inJustDecodeBounds = false;
					bm = BitmapFactory.decodeResource(this.getResources(), TabletizeConfigFactory.getFactory()
							.getAppConfig().getSplashScreenId(orientation), opts);
				}
				if(bm != null) {
					this.mBGround.setImageBitmap(bm);
				}
			}


			//get Background View
			ImageView backGround=(ImageView)this.findViewById(R.id.app_bground);

			//add application background
			try {
				// w and h still hold the values adjusted by the splash branch above, so the
				// background decode receives that size. A cached "backgroundImage" is preferred;
				// finish removes that key from the cache.
				Bitmap bm = TabletizeBitmapCache
						.getSharedCache(this)
						.getBitmapFromAllCache("backgroundImage", true, mSize);
				if(bm == null && this.currentApplication.getBackgroudImage() != null) {
					String pathImage=ResourceUtils.getResourcePath(this.currentApplication.getBackgroudImage());
					if(new File(pathImage).exists()){
						bm = BitmapUtils.getBitmapFromFile(pathImage, w, h);
					}
				}
				if(bm!=null){
					// Both crop types in both orientations give CENTER_CROP; only another crop
					// type, or an orientation that is neither portrait nor landscape, falls to
					// FIT_CENTER.
					TabletizeCropType cropType=this.getCurrentApplication().getCropType();
					if((cropType==TabletizeCropType.TOPBOTTOMCROP)&&(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)){
						backGround.setScaleType(ScaleType.CENTER_CROP);
					}else if((cropType==TabletizeCropType.TOPBOTTOMCROP)&&(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)){
						backGround.setScaleType(ScaleType.CENTER_CROP);
					}else if((cropType==TabletizeCropType.LEFTRIGHTCROP)&&(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_PORTRAIT)){
						backGround.setScaleType(ScaleType.CENTER_CROP);
					}else if((cropType==TabletizeCropType.LEFTRIGHTCROP)&&(this.getResources().getConfiguration().orientation==Configuration.ORIENTATION_LANDSCAPE)){
						backGround.setScaleType(ScaleType.CENTER_CROP);
					}else{
						backGround.setScaleType(ScaleType.FIT_CENTER);
					}
					backGround.setImageBitmap(bm);
				}

			} catch (Exception e) {
			}

			//set wake_lock_screen
			this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

			// Handles only the tabletize action with op broadcast_maxprogress: it sets the
			// progress dialog maximum from the broadcast_msg extra (100 if absent) and resets
			// progress to 0. Other ops, such as the finish op that finish() sends, are ignored.
			this.mReceiver = new BroadcastReceiver() {

				@Override
				public void onReceive(Context context, Intent intent) {

					String action = intent.getAction();
					if(action.equals(TabletizeActivity.this
							.getString(R.string.action_broadcast_tabletize))) {
						String op = intent.getExtras().getString(Constants.KEY_EXTRAS_OP);
						if(op.equals(TabletizeActivity.this
								.getString(R.string.broadcast_maxprogress))) {
							if(mProgressDialog!=null){
								int max = intent.getIntExtra(TabletizeActivity.this
										.getString(R.string.broadcast_msg),100);
								mProgressDialog.setMax(max);
								mProgressDialog.setProgress(0);
							}
						}
					}
				}
			};

			try {
				DeviceUtils.registerOwnReceiver(this, this.mReceiver, new IntentFilter(
						this.getString(R.string.action_broadcast_tabletize)));
			} catch (Exception e) {
				e.printStackTrace();
			}

			// initControl
			try {
				// Defaults to the start column and start page of document 0, unless the restart
				// extras give the page (initPDFCore takes them). Any exception leaves the index null.
				if(this.mActualPageIndex == null && this.actualColumn == -1 && this.actualPage == -1) {
					int startCol = this.currentApplication.getDocumentByNumber(0)
							.getStartColumn();
					int startPage = this.currentApplication.getDocumentByNumber(0)
							.getColumnByNumber(startCol).getStartPage();
					this.mActualPageIndex = new Pair<Integer, Integer>(startCol, startPage);
				}
			} catch (Exception e) {
			}

					// On API 11 and later the title is replaced by the branded view; store builds
					// show the cached "icon" at 32 dp (64 px at density 2.0), and other builds
					// hide the bar.
					if (DeviceUtils.isHoneyComb()) {
						ActionBar abar = this.getActionBar();
						if (abar != null) {
							this.setTitleOnNewerApi();
							if(TabletizeConfigFactory.getFactory().getAppConfig().isStore()){
								int iconSizePx = (int) TypedValue.applyDimension(
										TypedValue.COMPLEX_UNIT_DIP, 32, this.getResources().getDisplayMetrics());
								Bitmap iconBm = TabletizeBitmapCache
										.getSharedCache(this).getBitmapFromAllCache("icon", true,
												new Point(iconSizePx, iconSizePx));
								if(iconBm!=null){
									Drawable iconDrawable = new BitmapDrawable(iconBm);
									abar.setIcon(iconDrawable);
								}

							}else{
								abar.hide();
							}
						}
					}
			
					//start analytics
					try {
						// Analytics server URL and key come from the app config; a failed init is
						// ignored, and onStart and onStop forward to the same instance.
						Countly.sharedInstance().init(this, 
								TabletizeConfigFactory.getFactory().getAppConfig().getCountlyServerUrl(), 
								TabletizeConfigFactory.getFactory().getAppConfig().getCountlyKey());
						
					} catch (Exception e) {
					}
					
					// The locale is updated before initPDFCore builds the UI, so strings loaded
					// afterwards use the application language.
					initLanguage();

					initPDFCore();

					// initialize gcm
					Thread t = new Thread(new Runnable() {

						@Override
						public void run() {
							TabletizeActivity.this.initGCM();
						}
					});
					t.setPriority(Thread.MIN_PRIORITY);
					t.start();


					//read history out
					this.readHistory();
			
		}
	}

	/**
	 * setDisplayOptions with only DISPLAY_SHOW_CUSTOM replaces every other display flag, so the
	 * bar shows just the inflated branding view, with white text in the asset font.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setTitleOnNewerApi(){
		if (DeviceUtils.isHoneyComb()) {
			this.getActionBar().setDisplayShowTitleEnabled(false);
			LinearLayout child = (LinearLayout) this.getLayoutInflater()
					.inflate(R.layout.actionbar_branding, null);
			TextView t=(TextView)child.findViewById(R.id.brand);
			Typeface type = Typeface.createFromAsset(this.getAssets(),"fonts/tabletize.ttf"); 
			t.setTextColor(Color.WHITE);
			t.setTypeface(type);

			this.getActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
			this.getActionBar().setCustomView(child);
		}
	}

	/**
	 * Maps the current configuration to a sensor orientation, where anything not portrait counts
	 * as landscape, and looks for it in the configured list. If the device is portrait but only
	 * SENSOR_LANDSCAPE is allowed, the configured default is forced unless it is UNSPECIFIED. A
	 * null list leaves the orientation alone.
	 */
	private void testOrientation(int orientation) {
		if(TabletizeConfigFactory.getFactory().getAppConfig().getScreenOrientation() != null) {
			int[] orientationInit=TabletizeConfigFactory.getFactory().getAppConfig().getScreenOrientation();
			int i = 0;
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				i = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				i = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}

			boolean supported = false;

			for (int i1 = 0; i1 < orientationInit.length; i1++) {
				if (orientationInit[i1] == i){
					supported = true;
				}
			}
			if (!supported) {
				int defaultScreenOrientation = TabletizeConfigFactory.getFactory()
						.getAppConfig().getDefaultScreenOrientation();
				if(defaultScreenOrientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED){
					this.requestedOrientation = true;
					this.setRequestedOrientation(defaultScreenOrientation);
				}
			}
		}
	}


	/**
	 * Same lookup as testOrientation, but it locks the current sensor orientation only when the
	 * list allows it and has no fallback.
	 */
	@SuppressWarnings("deprecation")
	private void setOrientation(int orientation) {
		// test orientation for manage Layout
		if(TabletizeConfigFactory.getFactory().getAppConfig().getScreenOrientation() != null) {
			int[] orientationInit=TabletizeConfigFactory.getFactory().getAppConfig().getScreenOrientation();
			int i = 0;
			if (orientation == Configuration.ORIENTATION_PORTRAIT){
				i = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else {
				i = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
			}

			boolean supported = false;

			for (int i1 = 0; i1 < orientationInit.length; i1++) {
				if (orientationInit[i1] == i){
					supported = true;
				}
			}
			if (supported) {
				this.setRequestedOrientation(i);
			}
		}

	}


	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onPause()
	 */
	@Override
	protected void onPause() {

		try {
			// Cancels any pending timed jump so that no navigation fires while paused; the
			// callback reference is kept for resetDisconnectTimer.
			this.stopDisconnectTimer();
		} catch (Exception e1) {
		}
		this.foreground = false;
		this.activityIsVisible = false;

		// Remembers the scroller position so that onResume and later saves start from where the
		// user was.
		if (this.mPageScroller != null && this.mPageScroller.getCurrentPageIndex() != null) {
			this.mActualPageIndex = this.mPageScroller.getCurrentPageIndex();
		}

		if(this.updateTask != null) {
			this.updateTask.cancel(true);
		}

		// The loading dialog is dismissed and its static reference dropped, so the next
		// showLoadingDialog creates one attached to the resumed activity.
		this.dismissLoadingDialog();
		this.mLoadingDialog = null;

		TabletizeAudioManager.getInstance().destroy();
		
		// Three local broadcasts: "pauseAdMob", "stopVideo" and ACTIONONPAUSE; listeners are the
		// views that registered for them.
		if(mBroadcastManager!=null){	
			//pause ADmob
			Intent pauseAdMob=new Intent();
			pauseAdMob.setAction("pauseAdMob");
			mBroadcastManager.sendBroadcast(pauseAdMob);
			
			
			// fire broadcast notification stop video
			Intent stopVideo=new Intent();
			stopVideo.setAction("stopVideo");
			mBroadcastManager.sendBroadcast(stopVideo);
		
			//pausecachedAnnotation
    		Intent cardBroadcast=new Intent();
    		cardBroadcast.setAction(ACTIONONPAUSE);
    		mBroadcastManager.sendBroadcast(cardBroadcast);
    		
    	}
		
		try {
			this.unregisterReceiver(this.mReceiver);
		} catch (Exception e) {
		}

		super.onPause();
	}

	/**
	 * Ignores message and sends a "pagechange" local broadcast; finish() calls the inherited
	 * sendBroadcast(Intent) overload, which is a system broadcast.
	 */
	public void sendBroadcast(String message){
		if(mBroadcastManager!=null){
			Intent pagechange=new Intent();
			pagechange.setAction("pagechange");
			mBroadcastManager.sendBroadcast(pagechange);
		}
	}

	/* (non-Javadoc)
	 * @see android.support.v4.app.FragmentActivity#onResume()
	 */
	@Override
	protected void onResume() {


		super.onResume();

		this.foreground = true;

		if (this.currentApplication != null) {

			this.activityIsVisible = true;

			// Binding with flags 0 (no BIND_AUTO_CREATE) attaches only to a MusicService that is
			// already running; mIsBound is set regardless, and each resume binds again through the
			// same connection.
			Intent intMusic = new Intent();
			intMusic.setClass(this, MusicService.class);
			this.bindMusicBackgroudService(intMusic);

			// Databases are restarted with forced replication only from the second resume on; the
			// first pass comes right after onCreate.
			if(!firstActivityStartup) {

				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						//start local couchDB
						try {
							TabletizeActivity.this.startCouch(
									TabletizeConfigFactory.getFactory()
									.getAppConfig().getDocumentEntry()
									.getDatabasesJSONString(), true);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

				t.setPriority(Thread.MIN_PRIORITY);
				t.start();

			}

			this.firstActivityStartup = false;

			if(!this.requestedOrientation) {
				// The first call creates the manager without sending "resumeAdMob"; later resumes
				// send it.
				if(mBroadcastManager == null) {
					mBroadcastManager=LocalBroadcastManager.getInstance(this);
				} else {
					//resume adMob ads
					Intent resumeAdMob = new Intent();
					resumeAdMob.setAction("resumeAdMob");
					mBroadcastManager.sendBroadcast(resumeAdMob);

				}

				// The Thread is never started; runOnUiThread calls its run(), so this block
				// executes on the UI thread after the current message.
				Thread t = new Thread(new Runnable() {

					@Override
					public void run() {
						try {
							TabletizeActivity.this.setupLocking(TabletizeActivity.this.currentApplication);
						} catch (JSONException e) {
							e.printStackTrace();
						}


						//get  application transition
						String transition = TabletizeActivity.this
								.currentApplication.getTransition();
						// A transition is built only when the application names one; its time is
						// parsed as a float, and the model becomes the default in goToPage when a
						// navigation supplies none or a non-positive time.
						if(transition!=null && transition.length()>0){

							float time = Float
									.parseFloat(TabletizeActivity.this.currentApplication
											.getTransitionTime());
							TabletizeActivity.this.transitionApplication = new PageTransitionAnimationModel(transition,time);
						}

						int startColP = TabletizeActivity.this
								.currentApplication.getDocumentByNumber(0)
								.getStartColumn();
						int startPageP = TabletizeActivity.this.currentApplication.
								getDocumentByNumber(0).getColumnByNumber(startColP).getStartPage();
						// Start position of document 0, compared by goToPageWithNavigationOption
						// and goBackPage to clear the history when back navigation returns to it.
						TabletizeActivity.this.mfirstPageIndex = new Pair<Integer, Integer>(startColP,startPageP);

						// Launchers can pass "outcome" false to report missing files; the default
						// is true, so no warning is shown.
						boolean outcome = TabletizeActivity.this.getIntent().getBooleanExtra("outcome",
								true);

						if (!outcome) {
							TabletizeActivity.this.showMessage(TabletizeActivity.this
									.getString(R.string.alert_warning), TabletizeActivity.this.getString(
											R.string.missing_files));
						}

						// Verify and activate save istance
						// (re)active save instance
						boolean isStore=TabletizeConfigFactory.getFactory()
								.getAppConfig().isStore();

						// Overrides the current index only when the saved state is saveInstance;
						// after closeApp saved "closed", the position kept in onPause or
						// initPDFCore stands.
						TabletizeActivity.this.mActualPageIndex=getLastPageSharedPreff(
								TabletizeActivity.this.mActualPageIndex,isStore);

						if(TabletizeActivity.this.mPageScroller != null) {
							// update the current page
							Page pageToResume=TabletizeActivity.this.currentApplication.getPage(0,
									TabletizeActivity.this.mActualPageIndex.first,
									TabletizeActivity.this.mActualPageIndex.second);

							if(pageToResume!=null){
								TabletizeActivity.this.goToPage(pageToResume,null,null,true);
							}else{

								// If the restored index no longer resolves to a page, it falls
								// back to the document's start column and page; if that throws, it
								// uses column 0 and that column's start page.
								Page pageToResume1;

								try{
									TabletizeActivity.this.mActualPageIndex=null;
									// reset mActualPage index
									int startCol = TabletizeActivity.this.currentApplication.
											getDocumentByNumber(0).getStartColumn();

									int startPage = TabletizeActivity.this.currentApplication.
											getDocumentByNumber(0).getColumnByNumber(startCol).getStartPage();



									TabletizeActivity.this.mActualPageIndex = new Pair<Integer, Integer>(startCol, startPage);
									pageToResume1=TabletizeActivity.this.currentApplication.getPage(0,
											TabletizeActivity.this.mActualPageIndex.first,
											TabletizeActivity.this.mActualPageIndex.second); 
									if(pageToResume1!=null){
										TabletizeActivity.this.goToPage(pageToResume1,null,null,true);
									}

								}catch(Exception e){

									// reset mActualPage index
									TabletizeActivity.this.mActualPageIndex=null;
									int startCol = 0;

									int startPage = TabletizeActivity.this.currentApplication.
											getDocumentByNumber(0).getColumnByNumber(startCol).getStartPage();


									// set mActualPage index
									TabletizeActivity.this.mActualPageIndex = new Pair<Integer, Integer>(startCol, startPage);
									pageToResume1=TabletizeActivity.this.currentApplication.getPage(0,
											TabletizeActivity.this.mActualPageIndex.first,
											TabletizeActivity.this.mActualPageIndex.second); 
									if(pageToResume1!=null){
										TabletizeActivity.this.goToPage(pageToResume1,null,null,true);
									}


								}
							}
						}
					}
				});

				this.runOnUiThread(t);

				Handler handler = new Handler();

				// hide the action bar after a short delay
				if (DeviceUtils.isHoneyComb()) {
					final ActionBar actionBar = this.getActionBar();
					if(actionBar != null) {
						// Hides the action bar 1500 ms after resume, whatever triggerBar did
						// before.
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								actionBar.hide();
							}
						}, 1500);
					}
				}

				//test if from activity Result
				if(this.sendCardBroadcast&&this.broadcastData!=null){
					// The same card payload is broadcast twice, under "cardNumber" and
					// "addCardNumber"; the 1000 ms delay gives the resumed page views time to
					// register their receivers.
					handler.postDelayed(new Runnable() {

						@Override
						public void run() {
							TabletizeActivity.this.sendCardBroadcast=false;	
							Intent cardBroadcast=new Intent();
							cardBroadcast.putExtra("payload",TabletizeActivity.this.broadcastData);
							cardBroadcast.setAction("cardNumber");
							mBroadcastManager.sendBroadcast(cardBroadcast);	
							
							Intent cardBroadcast1=new Intent();
							cardBroadcast1.putExtra("payload",TabletizeActivity.this.broadcastData);
							cardBroadcast1.setAction("addCardNumber");
							mBroadcastManager.sendBroadcast(cardBroadcast1);	
						}
					}, 1000);

				}

				// check update when not in Store
				if(!TabletizeConfigFactory.getFactory().getAppConfig().isStore()){
					// Store builds check for updates only from the menu item in
					// onCreateOptionsMenu.
					this.checkUpdate(this.currentApplication, false);
				}
			}
		}
	}



	/**
	 * Starts the local databases.
	 * 
	 * @param databasesJSONString
	 * @param forceReplicate
	 */

	public void startCouch(String databasesJSONString,boolean forceReplicate) {

		// A null or empty description starts nothing. Otherwise every entry is handed to
		// CouchBaseManager, which is also given the full list through setAllDatabases.
		if(databasesJSONString != null && databasesJSONString.length() != 0) {

			ArrayList<HashMap<String,String>> dbArray = null;
			try {
				dbArray = (ArrayList<HashMap<String,String>>)JSONUtils.jsonArrayStringToMap(
						databasesJSONString);

				//set all Datasource for Delete
				CouchBaseManager.getIstance(
						TabletizeActivity.this.getFilesDir(),TabletizeActivity.this.getApplicationContext())
						.setAllDatabases(dbArray);

			} catch (Exception e) {
				e.printStackTrace();
			}

			for (HashMap<String,String> entry : dbArray) {

				String dbName = entry.get(KEY_APP_DB_NAME);
				String dbType = entry.get(KEY_APP_DB_TYPE);
				String dbDatasource = entry.get(KEY_APP_DB_DATASOURCE);
				String dbSourceType = entry.get(KEY_APP_DB_SOURCETYPE);
				String dbRoot = entry.get(KEY_APP_DB_ROOT);
				String dbId = entry.get(KEY_APP_DB_ID);
				String dbMap = entry.get(KEY_APP_DB_MAP);
				String dbDefault = entry.get(KEY_APP_DB_DEFAULT);
				
				CouchBaseManager couchbaseManager = CouchBaseManager
						.getIstance(TabletizeActivity.this.getFilesDir(),
								TabletizeActivity.this
								.getApplicationContext());
				
				// Only sourceType "couch" and "XML", compared case-sensitively, start a
				// repository; XML sources also use root, id, map and defaults, and forceReplicate
				// is passed to them alone.
				if(KEY_APP_DB_TYPECOUCH.equals(dbSourceType)){
					couchbaseManager.
					initCouchBaseRepository(dbDatasource, dbType,dbName,true);
				}else if(KEY_APP_DB_TYPEXML.equals(dbSourceType)){
					
					couchbaseManager.
					initCouchBaseFromXmlRepository(dbRoot, dbDatasource, dbType, dbName, dbId, dbMap, dbDefault,
							forceReplicate);	
				}
			}
		}

	}


	/**
	 * Check update.
	 * 
	 * @param currentApplication
	 *            the current application
	 */
	private void checkUpdate(Application currentApplication,Boolean fromActionBar) {
		// start task
		boolean demo;
		// Only store builds read the "demo" flag from the "Tabletize" preferences; others check in
		// non-demo mode. fromActionBar goes to the task with the listener and comes back to
		// checkCompleted.
		if(TabletizeConfigFactory.getFactory().getAppConfig().isStore()){
			demo = this.getSharedPreferences("Tabletize", Context.MODE_PRIVATE).getBoolean("demo", false);
		}else{
			demo=false;
		}
		this.updateTask = new TabletizeCheckUpdateTask(demo);
		this.updateTask.setListener(this,fromActionBar);
		this.updateTask.execute(currentApplication);
	}


	/**
	 * @return the inAppAnnotation
	 */
	public InAppSinglePurchaseCouchAnnotationView getInAppAnnotation() {
		return inAppAnnotation;
	}

	/**
	 * @param inAppAnnotation
	 *            the inAppAnnotation to set
	 */
	public void setInAppAnnotation(InAppSinglePurchaseCouchAnnotationView inAppAnnotation) {
		this.inAppAnnotation = inAppAnnotation;
	}

	/**
	 * Gets the broadcast manager.
	 * 
	 * @return the broadcast manager
	 */
	public static LocalBroadcastManager getBroadcastManager() {
		return mBroadcastManager;
	}

	/**
	 * Request page download.
	 * 
	 * @param model
	 *            the model
	 * @param listener
	 *            the listener
	 */
	public void requestPageDownload(final Page model, final IPageDownloadListener listener) {
		// Keeps one task per Page. If a download is running, the new listener takes over and is
		// told immediately that a download is under way; otherwise a task starts and is registered
		// until its onPostExecute removes it. A null model does nothing.
		if(model != null) {
			PageDownloadTask task = this.mPageDownloadTasks.get(model);
			if(task != null) {
				task.setListener(listener);
				listener.onPreExecuteDownload();
			} else {
				task = this.new PageDownloadTask();
				task.setListener(listener);
				task.execute(model);
				this.mPageDownloadTasks.put(model, task);
			}
		}
	}


	/**
	 * Attach page download listener.
	 * 
	 * @param key
	 *            the key
	 * @param listener
	 *            the listener
	 */
	public void attachPageDownloadListener(Page key, IPageDownloadListener listener) {
		// Replaces the listener of a running task so progress goes to the new view; with no task
		// running nothing happens.
		if(key != null) {
			PageDownloadTask task = this.mPageDownloadTasks.get(key);
			if(task != null) {
				task.setListener(listener);
			}
		}
	}

	/**
	 * Detatch page download listener.
	 * 
	 * @param key
	 *            the key
	 */
	public void detatchPageDownloadListener(Page key) {
		// Clears the listener so a discarded view gets no more callbacks; the download itself
		// keeps going.
		if(key != null) {
			PageDownloadTask task = this.mPageDownloadTasks.get(key);
			if(task != null) {
				task.setListener(null);
			}
		}
	}

	/**
	 * Gets the size.
	 * 
	 * @return the size
	 */
	public static Point getSize() {
		return mSize;
	}

	/**
	 * Gets the current application.
	 * 
	 * @return the current application
	 */
	public Application getCurrentApplication() {
		// Looked up on every call; finish() clears the application's current entry, so results
		// differ after finishing.
		TabletizeApplication app = (TabletizeApplication) this.getApplication();
		return app.getCurrentApplication(TabletizeConfigFactory.getFactory().getAppConfig().getAppId());
	}


	/**
	 * Show progress dialog.
	 */
	private void showProgressDialog() {
		// Reuses the static dialog when one exists, so its maximum and progress stay as the
		// receiver last set them.
		if(mProgressDialog != null) {
			mProgressDialog.show();
		} else {
			mProgressDialog = new ProgressDialog(this);
			mProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setMessage(this.getString(R.string.updating));
			mProgressDialog.show();
		}
	}

	/**
	 * Show loading dialog.
	 */
	private void showLoadingDialog() {
		try {
			// Shows the existing dialog only if it is not already showing; exceptions from show
			// are printed.
			if(mLoadingDialog != null) {
				if(!mLoadingDialog.isShowing()) {
					mLoadingDialog.show();
				}
			} else {
				mLoadingDialog = new ProgressDialog(this);
				mLoadingDialog.setIndeterminate(true);
				mLoadingDialog.setMessage(this
						.getString(R.string.alert_loading));
				mLoadingDialog.show();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Dismiss loading dialog.
	 */
	private void dismissLoadingDialog() {
		try {
			if(mLoadingDialog != null) {
				mLoadingDialog.dismiss();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Gets the page scroller.
	 * 
	 * @return the page scroller
	 */
	public TabletizeCrossScroll getPageScroller() {
		return this.mPageScroller;
	}



	/**
	 * Show message.
	 * 
	 * @param title
	 *            the title
	 * @param message
	 *            the message
	 */
	public void showMessage(String title, String message) {
		// Messages arriving while the activity is not visible (after onPause) are dropped.
		if(this.activityIsVisible) {
			this.showDialog(DialogType.SHOW_MESSAGE, title, message);
		}
	}

	/**
	 * Inits the pdf core.
	 */
	private void initPDFCore() {

		Application currentApplication = this.getCurrentApplication();
		if(currentApplication != null) {

			// With restart extras actualColumn 2 and actualPage 3, the index becomes (2, 3);
			// without them it is the start column of document 0 and that column's start page, and
			// failed lookups leave 0.
			int startCol = 0;
			try {
				startCol = currentApplication.getDocumentByNumber(0)
						.getStartColumn();
				if(this.actualColumn != -1) {
					startCol = this.actualColumn;
				}
			} catch (Exception e) {
			}
			int startPage = 0;
			try {
				startPage = currentApplication.getDocumentByNumber(0)
						.getColumnByNumber(startCol).getStartPage();
				if(this.actualPage != -1) {
					startPage = this.actualPage;
				}
			} catch (Exception e) {
			}

			// Keeps an index that onCreate or an earlier pass already set.
			if(this.mActualPageIndex == null) {
				this.mActualPageIndex = new Pair<Integer, Integer>(startCol,
						startPage);
			}

			if(this.mProgressDialog!=null){
				this.mProgressDialog.dismiss();
			}
			try {
				this.setupLocking(currentApplication);
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// setupLocking must run before createUI so that page tasks can map pages to blocks.
			this.createUI();
		}

	}

	/**
	 * Setup locking.
	 * 
	 * @param app
	 *            the app
	 * @throws JSONException
	 */
	private void setupLocking(Application app) throws JSONException {
		// Columns of all documents, taken in order, are packed into numbered blocks. Each column
		// joins the block current when it is reached; if its first page, or failing that the
		// column itself, locks right, blockNumber then increases, so that column closes its block.
		// Example: c0, c1 locked, c2 gives {c0, c1} and {c2}. Keys grow by one from 0.
		if(this.mColumnBlocks == null) {
			this.mColumnBlocks = new SparseArray<ArrayList<Column>>();
		}
		this.mColumnBlocks.clear();

		int blockNumber = 0;
		for(Document doc : app.getDocumentObjects()) {
			for(Column col : doc.getColumnObjects()) {
				ArrayList <Column> currentBlock = this.mColumnBlocks.get(blockNumber);
				if(currentBlock == null) {
					currentBlock = new ArrayList<Column>();
					this.mColumnBlocks.append(blockNumber, currentBlock);
				}
				int pageCount = 0;
				for(Page p : col.getPageObjects()) {
					Page.PageLock lock = p.getLockDirection();
					// Only the first page of a column is tested (pageCount 0), and a column adds
					// at most one block; a column without pages never starts a new block.
					if(pageCount == 0 && lock.isLockRight()) {
						blockNumber++;
					} else if(pageCount == 0 && col.getLockDirection().isLockRight()) {
						blockNumber++;
					}
					pageCount++;
				}

				currentBlock.add(col);
			}
		}
	}

	/**
	 * Parser started.
	 */
	private void parserStarted() {
	}

	/**
	 * Update progress.
	 * 
	 * @param progress
	 *            the progress
	 */
	private void updateProgress(Integer... progress) {
	}


	/* (non-Javadoc)
	 * @see android.app.Activity#onStart()
	 */
	@Override
	protected void onStart() {


		super.onStart();

		try {
			// Session tracking begins with each start; failures are ignored.
			Countly.sharedInstance().onStart();
		} catch (Exception e) {
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onStop()
	 */
	@Override
	protected void onStop() {


		super.onStop();

		// Notifications are cleared when the activity leaves the screen, but only if a manager was
		// set.
		if(this.mNotificationManager != null) {
			this.mNotificationManager.cancelAll();
		}

		try {
			this.unregisterReceiver(this.mReceiver);
		} catch (Exception e) {
		}

		try {
			Countly.sharedInstance().onStop();
		} catch (Exception e) {
		}
	}


	/**
	 * Inits the language.
	 */
	private void initLanguage() {
		String language;
		language = TabletizeApplication.getLanguageApplication();
		this.updateLanguage(language);
	}

	/**
	 * Inits the gcm.
	 */
	private void initGCM() {
		String pushConfig = null;
		TabletizeDocumentEntry docEntry = TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry();
		if(docEntry != null) {
			pushConfig = docEntry.getPushNotificationParams();
		}

		// The literal "false" disables push; store builds skip it too. GCMController reports back
		// through gcmInitCompleted.
		if((pushConfig != null) && (!pushConfig.equals("false"))) {
			boolean isStore = TabletizeConfigFactory.getFactory().getAppConfig().isStore();
			if(!isStore) {
				this.gcm = new GCMController(this, this, pushConfig, isStore);
				this.gcm.init();
			}
		}
	}

	/**
	 * Start splash.
	 * 
	 * @param resume
	 *            the resume
	 */
	private void startSplash(boolean resume) {
		// Launches the splash activity with the "resume" flag.
		Intent intent = new Intent(this, TabletizeSplashActivity.class);
		intent.putExtra("resume", resume);
		this.startActivity(intent);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#finish()
	 */
	@Override
	public void finish() {
		try {
			this.unregisterReceiver(this.mReceiver);
		} catch (Exception e) {
		}

		// The order matters: the receiver goes first, then a system broadcast with op
		// broadcast_finish tells other components, and then state shared with the application and
		// page views is cleared before super.finish().
		TabletizeActivity.videoDone = false;

		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(this
				.getString(R.string.action_broadcast_tabletize));
		broadcastIntent.putExtra(Constants.KEY_EXTRAS_OP,
				this.getString(R.string.broadcast_finish));
		this.sendBroadcast(broadcastIntent);

		if(this.mColumnBlocks != null) {
			this.mColumnBlocks.clear();
		}
		// Nulling the blocks makes getBlockIndexForPage rebuild them if a late task still asks.
		this.mColumnBlocks = null;

		TabletizeApplication app = (TabletizeApplication) this.getApplication();
		// Clears the application's current model, so getCurrentApplication no longer yields this
		// reader's data.
		app.setCurrentApplication(null);

		if(this.mPageScroller != null) {
			if(this.mPageScroller.getAdapter() != null) {
				this.mPageScroller.getAdapter().notifyDataSetChanged();
			}
			this.mPageScroller.removeAllViews();
			this.mPageScroller.destroyDrawingCache();
			this.mPageScroller = null;
		}

		// clear memory TabletizePageView static models

		Intent broadcast = new Intent("clear");
		// "clear" is delivered asynchronously, while "load" goes through sendBroadcastSync, which
		// runs its receivers before returning.
		TabletizePageView.getBroadcastManager(this).sendBroadcast(broadcast);

		Intent broadcast1 = new Intent("load");
		TabletizePageView.getBroadcastManager(this).sendBroadcastSync(
				broadcast1);

		// Every pending page download is cancelled with interruption, then the map is emptied.
		for(Page page : this.mPageDownloadTasks.keySet()) {
			PageDownloadTask task = this.mPageDownloadTasks.get(page);
			if(task != null) {
				task.cancel(true);
			}
		}
		this.mPageDownloadTasks.clear();

		TabletizePageView.getStickyAnnotationModels().clear();
		TabletizeBitmapCache.getSharedCache(this).removeBitmapFromCache("backgroundImage");

		super.finish();

	}

	@Override
	protected void onDestroy() {
		// Repeats the receiver and service cleanup in case finish() did not run, for instance when
		// the system destroys the activity.
		super.onDestroy();


		try {
			this.unregisterReceiver(this.mReceiver);
		} catch (Exception e) {
		}

		this.unbindMusicBackgroudService();

		SharedPreferences prefs;
		if(!TabletizeConfigFactory.getFactory().getAppConfig().isStore()){
			prefs = TabletizeApplication.getContext().getSharedPreferences(
					TabletizeConfigFactory.getFactory().getAppConfig().getAppId(), Context.MODE_PRIVATE);
		}else{
			prefs = TabletizeApplication.getContext().getSharedPreferences(
					SHARED_STORE, Context.MODE_PRIVATE);
		}
		// "isFirstStartup" defaults to true, so the key is removed on the first destroy and later
		// reads see it absent.
		boolean state = prefs.getBoolean("isFirstStartup", true);
		if (state) {
			prefs.edit().remove("isFirstStartup").commit();
		}
		// Stops the PayPal service only when the running services list contains it.
		if (this.isPaypalServiceRunning ()) {
			Log.d("TABLETIZE", "Stopping paypal service");
			this.stopService(new Intent(this, PayPalService.class));
		}

		// Couchbase replication is stopped only for store builds.
		if(TabletizeConfigFactory.getFactory().getAppConfig().isStore()){
			Log.d("TABLETIZE", "Stopping couchbase replication");
			CouchBaseManager.getIstance(getFilesDir(), getApplicationContext()).stopReplication();
		}

		Intent destroyAdMob=new Intent();
		destroyAdMob.setAction("destroyAdMob");
		mBroadcastManager.sendBroadcast(destroyAdMob);

	}

	private boolean isPaypalServiceRunning() {
		ActivityManager manager = (ActivityManager) this.getSystemService (ACTIVITY_SERVICE);
		// Scans every running service (Integer.MAX_VALUE as the limit) for the PayPal service
		// class name.
		for (ActivityManager.RunningServiceInfo service : manager.getRunningServices( Integer.MAX_VALUE)){
			if ("com.paypal.android.sdk.payments.PayPalService".equals(service.service.getClassName ()))
				return true;
		}

		return false;
	}

	public void createUI() {

		// Colour 0 is fully transparent, so the background image behind the scroller shows
		// through.
		this.mPageScroller = (TabletizeCrossScroll) this.findViewById(R.id.scroller);
		this.mPageScroller.setBackgroundColor(0);
	}

	/**
	 * Gets the block index for page.
	 * 
	 * @param page
	 *            the page
	 * @return the block index for page
	 */
	private int getBlockIndexForPage(Page page) {
		// Returns the first block with a page whose id matches ignoring case, or -1. Callers pass
		// the result to SparseArray.get, which returns null for -1, so no scroll happens.
		if(this.mColumnBlocks == null) {
			Application currentApplication = this.getCurrentApplication();
			if(currentApplication != null) {
				try {
					this.setupLocking(currentApplication);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		if(this.mColumnBlocks == null) {
			return -1;
		}
		for(int i = 0; i < this.mColumnBlocks.size(); i++) {
			ArrayList<Column> block = this.mColumnBlocks.get(i);
			if(block != null) {
				for(Column col : block) {
					if(col.getPageObjects() != null) {
						for(Page aPage : col.getPageObjects()) {
							if(aPage.getPageId().equalsIgnoreCase(page.getPageId())) {
								return i;
							}
						}
					}
				}
			}
		}
		return -1;
	}

	/**
	 * Gets the block span offset.
	 * 
	 * @param blockIndex
	 *            the block index
	 * @return the block span offset
	 */
	private int getBlockSpanOffset(int blockIndex) {
		// Sums the sizes of all earlier blocks. With blocks {c0, c1}, {c2, c3, c4}, {c5}, index 2
		// gives 5, so if column numbers run across all columns in order, c5 is column 0 within its
		// block.
		if(blockIndex == 0) {
			return 0;
		}
		int result = 0;
		for(int i = 0; i <= blockIndex - 1; i++) {
			ArrayList<Column> block = this.mColumnBlocks.get(i);
			if(block != null) {
				result += block.size();
			}
		}
		return result;
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onKeyDown(int, android.view.KeyEvent)
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back is always consumed: it first tries the history, and only with none shows the exit
		// confirmation, if the activity is visible.
		boolean retVal = false;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			//goBackPage
			boolean wentBack=this.goBackPage();
			if(!wentBack){
				 if(this.activityIsVisible) {
					 this.showDialog(DialogType.CONFIRM_EXIT, 
							 this.getString(R.string.quit),this.getString(
								R.string.really_quit));
				 }
			 }
			retVal = true;
			break;
		default:
			retVal = super.onKeyDown(keyCode, event);
			break;
		}
		return retVal;
	}

	/**
	 * Cache page resources.
	 * 
	 * @param page
	 *            the page
	 */
	private void cachePageResources(Page page) {
		// A PNG page image is decoded at screen size into every cache, keyed by its resolved path,
		// unless the memory cache already holds that key.
		if(page.getType() == TabletizePageType.PNG && page.getLocalPath() != null) {
			File resFile = new File(ResourceUtils.getResourcePath(page.getLocalPath()));
			String resPath = resFile.getPath();
			if(resFile.exists() && !TabletizeBitmapCache.getSharedCache(this)
					.memCacheContainsKey(resPath)) {
				BitmapFactory.Options options = new BitmapFactory.Options();
				options.inJustDecodeBounds = true;
				BitmapFactory.decodeFile(resFile.getPath(), options);
				options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
						mSize.x, mSize.y);
				options.inJustDecodeBounds = false;
				Bitmap result = BitmapFactory.decodeFile(resFile.getPath(), options);
				if(result != null) {
					TabletizeBitmapCache.getSharedCache(this).addBitmapToAllCache(resPath, result);
				}
			}
		}
		for(Annotation annotation : page.getAnnotationObjects()) {
			// Slideshow and gallery annotations are skipped; modal annotations are cached only for
			// the goToInternalPageView, LinkAnnotationView and TemplateHTMLView types.
			if((annotation.getResources() != null) &&
					(!annotation.getType().equals("SlideShowAnnotationView")) &&
					(!annotation.getType().equals("ImagesGalleryAnnotationView")) &&
					((!annotation.isModal()) || 
							(annotation.getType().equals("goToInternalPageView") ||
									(annotation.getType().equals("LinkAnnotationView")) ||
									(annotation.getType().equals("TemplateHTMLView"))))) {
				for(String resource : annotation.getResources()) {
					if(ResourceUtils.isGraphicResource(resource)) {
						String resPath = ResourceUtils.getResourcePath(resource);
						if(resPath != null) {
							File resFile = new File(resPath);
							if(resFile.exists()) {
								// Appending the annotation id lets the same image used at
								// different annotation sizes occupy separate cache entries.
								resPath += annotation.getId();
								if(!TabletizeBitmapCache.getSharedCache(this).
										memCacheContainsKey(resPath)) {
									BitmapFactory.Options options = new BitmapFactory.Options();
									options.inJustDecodeBounds = true;
									BitmapFactory.decodeFile(resFile.getPath(), options);
									// The decode target is the annotation's on-screen size, scaled
									// from page to screen dimensions.
									Point reqSize = BitmapUtils.getAnnotationScaledSize(mSize.x,
											mSize.y, annotation.getPage().getPageWidth(),
													annotation.getPage().getPageHeight(),
													annotation.getWidth(),
													annotation.getHeight());
									options.inSampleSize = BitmapUtils.calculateInSampleSize(options,
											reqSize.x, reqSize.y);
									options.inJustDecodeBounds = false;
									// outWidth and outHeight are the source size from the bounds
									// pass, so a 2400x1600 source with sample 1 is decoded at
									// 1200x800.
									int w = options.outWidth;
									int h = options.outHeight;
									// sanity check to reduce memory in case we
									// somehow ended up with really large downscaled
									// bitmaps
									if((w > 2000 || h > 2000) && options.inSampleSize == 1) {
										options.inSampleSize = 2;
									}
									Bitmap result = BitmapFactory.decodeFile(resFile.getPath(),
											options);
									if(result != null) {
										TabletizeBitmapCache.getSharedCache(this).addBitmapToAllCache(
												resPath, result);
									}
								}
							}
						}
					}
				}
			}
		}

		// A page with a mastro also caches that page's resources, recursively.
		if(page.getMastro() != null) {
			Page mpage = this.getCurrentApplication().getPage(0, page.getMastro());
			if(mpage != null) {
				this.cachePageResources(mpage);
			}
		}

	}

	/**
	 * Save screen shot.
	 */
	private void saveScreenShot() {
		// The content view is drawn into an ARGB_8888 bitmap over its background or white; at
		// 1280x800 that is about 4 MB. It goes into mBGround so the outgoing page stays on screen
		// while the scroller moves.
		try {
			View content = this.findViewById(android.R.id.content);
			Bitmap result = null;
			int fw = content.getWidth();
			int fh = content.getHeight();
			if(fw > 0 && fh > 0) {
				result = Bitmap.createBitmap(fw, fh, Config.ARGB_8888);
				Canvas canvas = new Canvas(result);
				Drawable bgDrawable = content.getBackground();
				if (bgDrawable != null) {
					bgDrawable.draw(canvas);
				}else{
					canvas.drawColor(Color.WHITE);
				}
				content.draw(canvas);
			}
			Bitmap returnedBitmap = result;
			if(returnedBitmap != null) {
				this.mBGround.setImageBitmap(null);
				this.mBGround.setImageBitmap(returnedBitmap);
			}
		} catch (Exception e) {
			e.printStackTrace();
			// On failure the transition state is reset through removeScreenShot with no bitmap.
			this.removeScreenShot(null);
		}
	}

	/**
	 * Removes the screen shot.
	 * 
	 * @param newpagebm
	 *            the newpagebm
	 */
	public void removeScreenShot(Bitmap newpagebm) {

		// Ends the navigation: the programmatic-scroll flag, the loading flag, the timer and the
		// dialog are all reset before the snapshot is handled.
		this.isProgrammaticScroll = false;
		this.mShowLoading = false;
		this.dismissLoadingDialog();
		if(this.mTimer != null) {
			this.mTimer.cancel();
			this.mTimer = null;
			this.mLoadingTask.cancel();
			this.mLoadingTask = null;
		}
		this.dismissLoadingDialog();
		final RelativeLayout container = (RelativeLayout) this.findViewById(R.id.container);
		final View screenShot = container.findViewWithTag("screenshot");

		// With no transition the snapshot disappears at once, along with any container child
		// tagged "screenshot".
		if(this.mCurrentTransition == null) {
			this.mBGround.setImageBitmap(null);
			if(screenShot != null) {
				container.removeView(screenShot);
			}
		}

		if(this.mCurrentTransition != null) {
			switch (this.mCurrentTransition.getType()) {
			// The snapshot fades from opaque to clear over the transition time; at the end the
			// bitmap is removed and a zero-length 0-to-1 animation restores full alpha for the
			// next snapshot.
			case FADE:

				// fade the screenshot from fully visible to invisible
				Animation fadeOut = new AlphaAnimation(1, 0);
				fadeOut.setDuration(((long) this.mCurrentTransition.getTimeMillis()));
				fadeOut.setAnimationListener(new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {
					}

					@Override
					public void onAnimationRepeat(Animation animation) {
					}

					@Override
					public void onAnimationEnd(Animation animation) {
						TabletizeActivity.this.mBGround.setImageBitmap(null);
						AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
						alpha.setDuration(0);
						TabletizeActivity.this.mBGround.startAnimation(alpha);
						if(screenShot != null) {
							container.removeView(screenShot);
						}
					}
				});

				this.mBGround.startAnimation(fadeOut);
				break;
			case CURLFORWARD:
				final TabletizeCurlView nextCurlView = new TabletizeCurlView(this,
						container.getWidth(), container.getHeight());

				// The value passed to setDuration is width*MOVE_DELAY*2 divided by the transition
				// time: width 1000 and 500 ms give 4*MOVE_DELAY, so a longer time gives a smaller
				// value.
				float durationVar = ((float) (container.getWidth()
						* TabletizeCurlView.MOVE_DELAY * 2L)) / this.mCurrentTransition.getTimeMillis();
				nextCurlView.setDuration((long) (durationVar));
				nextCurlView.setView(this.mBGround, this.mPageScroller);

				// The curl needs mBGround to hold a BitmapDrawable (the snapshot) and draws from
				// it to the new page bitmap; curlCompleted removes the view and makes both
				// underlying views visible again.
				nextCurlView.init(((BitmapDrawable) this.mBGround.getDrawable()).getBitmap(),
						newpagebm);
				nextCurlView.setLayoutParams(new ViewGroup.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				container.addView(nextCurlView);


				final long start = System.currentTimeMillis();

				nextCurlView
				.setCurlListener(new TabletizeCurlView.TransitionCurlListener() {

					@Override
					public void curlCompleted() {
						long end = System.currentTimeMillis() - start;
						TabletizeLog
						.LogDebug("CURL", "curl duration " + end);
						container.removeView(nextCurlView);
						nextCurlView.destroy();
						TabletizeActivity.this.mBGround.setImageBitmap(null);
						TabletizeActivity.this.mBGround.setVisibility(View.VISIBLE);
						TabletizeActivity.this.mPageScroller.setVisibility(View.VISIBLE);
					}
				});

				nextCurlView.next();
				break;
			case CURLBACK:
				final TabletizeCurlView preCurlView = new TabletizeCurlView(this,
						container.getWidth(), container.getHeight());

				durationVar = ((float) (container.getWidth()
						* TabletizeCurlView.MOVE_DELAY * 2L)) / this.mCurrentTransition.getTimeMillis();
				preCurlView.setDuration((long) (durationVar));
				preCurlView.setView(this.mBGround, this.mPageScroller);
				preCurlView.init(((BitmapDrawable) this.mBGround.getDrawable()).getBitmap(),
						newpagebm);
				preCurlView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				container.addView(preCurlView);


				preCurlView
				.setCurlListener(new TabletizeCurlView.TransitionCurlListener() {
					@Override
					public void curlCompleted() {
						container.removeView(preCurlView);
						preCurlView.destroy();
						TabletizeActivity.this.mBGround.setImageBitmap(null);
						TabletizeActivity.this.mBGround.setVisibility(View.VISIBLE);
						TabletizeActivity.this.mPageScroller.setVisibility(View.VISIBLE);
					}
				});

				preCurlView.pre();
				break;
			default:
				break;
			}
		}
		// A transition is used once; the next goToPage sets it again.
		this.mCurrentTransition = null;

	}

	/**
	 * Check page source.
	 * 
	 * @param model
	 *            the model
	 */
	private void checkPageSource(Page model) {
		// isProgrammaticScroll stays true until removeScreenShot, letting scroll handlers tell
		// navigation from user swipes.
		this.isProgrammaticScroll = true;
		if (model.getType() == TabletizePageType.PDF) {
			RenderPDFPage task = this.new RenderPDFPage();
			task.execute(model);
		} else {
			PreparePageTask task = this.new PreparePageTask(model);
			task.execute(new Void[0]);
		}
	}



	/**
	 * Gets the current transition.
	 * 
	 * @return the current transition
	 */
	public PageTransitionAnimationModel getCurrentTransition() {
		return this.mCurrentTransition;
	}

	/**
	 * The jump runs after jumpTime unless onUserInteraction pushes it back, so it fires only after
	 * that much idle time; it calls goToPage with history enabled, which schedules the next jump
	 * if the target page has one.
	 */
	private void goToInternalFunc(GotoObject goToObject,final ITabletizeInterface tabletizeActivity) {

		if(goToObject.getPageId()!=null){
			this.pageModeltimer=this.getCurrentApplication().getPage(
					0,goToObject.getPageId());
		}
		try {
			this.disconnectCallback = new Runnable() {

				@Override
				public void run() {
					goToPage(TabletizeActivity.this.pageModeltimer,
							TabletizeActivity.this.objGoToTimer.getParams(),
							TabletizeActivity.this.objGoToTimer.getTransitionModel(), true);
				}
			};
			disconnectHandler.removeCallbacks(this.disconnectCallback);
			disconnectHandler.postDelayed(this.disconnectCallback,
					this.jumpTime);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Reset disconnect timer.
	 */
	public void resetDisconnectTimer() {
		// Every user interaction restarts the countdown; goToPage nulls the callback, so pages
		// without a jump schedule nothing.
		disconnectHandler.removeCallbacks(this.disconnectCallback);
		if(this.disconnectCallback != null) {
			disconnectHandler.postDelayed(this.disconnectCallback,
					this.jumpTime);
		}
	}

	/**
	 * Stop disconnect timer.
	 */
	public void stopDisconnectTimer() {
		// Only the posted run is cancelled; the callback is kept, so a later interaction posts it
		// again.
		disconnectHandler.removeCallbacks(this.disconnectCallback);
	}

	@Override
	public void onUserInteraction() {
		this.resetDisconnectTimer();
	}

	/**
	 * The Class RenderPDFPage.
	 */
	private class RenderPDFPage extends SafeAsyncTask<Page, Void, Bitmap> {

		/** The cache path. */
		private String cachePath;

		/** The m model. */
		private Page mModel;

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			// Announces the page change so page views can react before the new page loads.
			if(mBroadcastManager!=null){
				Intent pagechange=new Intent();
				pagechange.setAction("pagechange");
				mBroadcastManager.sendBroadcast(pagechange);
			}

			// Any earlier loading timer is replaced; the dialog appears after 1000 ms only if
			// rendering is still going and the application shows labels.
			if(TabletizeActivity.this.mTimer != null) {
				TabletizeActivity.this.mTimer.cancel();
				TabletizeActivity.this.mTimer = null;
				TabletizeActivity.this.mLoadingTask.cancel();
				TabletizeActivity.this.mLoadingTask = null;
			}
			TabletizeActivity.this.mLoadingTask = TabletizeActivity.this.new LoadingTimerTask();
			TabletizeActivity.this.mTimer = new Timer();
			TabletizeActivity.this.mTimer.schedule(TabletizeActivity.this.mLoadingTask, 1000);
			TabletizeActivity.this.mShowLoading = true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Bitmap result) {
			super.onPostExecute(result);
			// The snapshot is taken before scrolling, so the old page covers the screen until
			// removeScreenShot runs.
			TabletizeActivity.this.saveScreenShot();
			if(this.cachePath != null) {
				// cachePath always ends in ".png", so the cache key is the name without it:
				// ".../page3.png" gives "page3".
				Uri fileUri = Uri.parse(this.cachePath);
				String filename = fileUri.getLastPathSegment();
				int dot = filename.lastIndexOf(".");
				String cacheKey = filename.substring(0, dot);
				TabletizeBitmapCache.getSharedCache(TabletizeActivity.this).addBitmapToAllCache(
						cacheKey, result);
			}

			int blockIndex = TabletizeActivity.this.getBlockIndexForPage(this.mModel);
			ArrayList<Column> block = TabletizeActivity.this.mColumnBlocks.get(blockIndex);
			if(block != null) {
				// Comparing references resets the scroller's columns only when the page lies in
				// another block; the scroll target is the column relative to that block.
				if(TabletizeActivity.this.mPageScroller.getColumns() != block) {
					TabletizeActivity.this.mPageScroller.setColumns(block);
				}
				int blockOffset = TabletizeActivity.this.getBlockSpanOffset(blockIndex);
				int column = this.mModel.getColumn().getNumber() - blockOffset;
				int page = this.mModel.getNumber();
				TabletizeActivity.this.mPageScroller.scrollToPage(new Pair<Integer, Integer>(column, page));
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Bitmap doInBackground(Page... arg0) {
			Page model = arg0[0];
			this.mModel = model;
			Uri fileUri = null;
			// A page with a mastro and no file of its own renders the mastro page's file; parse
			// failures leave fileUri null, and then only resource caching runs.
			if(model.getMastro() != null && model.getLocalPath() == null) {
				TabletizeApplication tapp = (TabletizeApplication) TabletizeActivity.this.getApplication();
				Page mpage = tapp.getCurrentApplication().getPage(0, model.getMastro());
				if(mpage != null && mpage.getLocalPath() != null) {
					fileUri = Uri.parse(mpage.getLocalPath());
				}
			} else {
				try {
					fileUri = Uri.parse(model.getLocalPath());
				} catch (Exception e) {
				}
			}
			Bitmap result = null;
			if(fileUri != null) {
				String filename = fileUri.getLastPathSegment();
				int dot = filename.lastIndexOf(".");
				// A rendered PDF page is kept as a PNG in the page cache, named after its source:
				// page3.pdf becomes page3.png. An existing cache file, or a missing source, skips the
				// native render.
				String cacheFilename = (dot < 0 ? filename : filename.substring(0,
						dot)) + ".png";
				this.cachePath = ResourceUtils.getPageCachePath(cacheFilename);
				File cacheFile = new File(this.cachePath);
				// Page 0 of the source file is rendered at its reported size, compressed to PNG
				// (the quality argument is ignored for PNG) and written to the cache; a failed
				// write deletes the partial file so it is not taken as valid later.
				if(!cacheFile.exists() && new File(fileUri.getPath()).exists()) {
					String filePath = fileUri.getPath();
					TabletizePDFCore pdfCore = TabletizePDFCore.getInstance();
					PointF pageSize = pdfCore.getPageSize(0, filePath);
					// draw a bitmap the size of the page
					result = Bitmap.createBitmap(
							(int) pageSize.x, (int) pageSize.y, Config.ARGB_8888);
					pdfCore.drawPdfPage(filePath, result, (int) pageSize.x, (int) pageSize.y,
							0, 0, (int) pageSize.x, (int) pageSize.y);
					FileOutputStream fo = null;
					try {
						ByteArrayOutputStream bytes = new ByteArrayOutputStream();
						result.compress(Bitmap.CompressFormat.PNG, 0, bytes);
						cacheFile.createNewFile();
						fo = new FileOutputStream(cacheFile);
						BufferedOutputStream bouts = new BufferedOutputStream(fo);
						bouts.write(bytes.toByteArray());
						bouts.close();
						fo.close();
					} catch (Exception e) {
						e.printStackTrace();
						ResourceUtils.closeQuietly(fo);
						cacheFile.delete();
					}
				} else {
					try {
						Options options = new Options();
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(cacheFile.getPath(), options);
						options.inSampleSize = BitmapUtils.calculateInSampleSize(
								options, mSize.x, mSize.y);
						options.inJustDecodeBounds = false;
						result = BitmapFactory.decodeFile(cacheFile.getPath(), options);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			// Annotation bitmaps are cached here on the background thread, so onPostExecute finds
			// them ready.
			TabletizeActivity.this.cachePageResources(model);
			return result;
		}
	}

	/**
	 * The Class PreparePageTask.
	 */
	private class PreparePageTask extends SafeAsyncTask<Void, Void, Boolean> {

		/** The m model. */
		private Page mModel;

		/**
		 * Instantiates a new prepare page task.
		 * 
		 * @param model
		 *            the model
		 */
		public PreparePageTask(Page model) {
			this.mModel = model;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {

			if(TabletizeActivity.mBroadcastManager!=null){
				Intent pagechange=new Intent();
				pagechange.setAction("pagechange");
				TabletizeActivity.mBroadcastManager.sendBroadcast(pagechange);
			}

			if(TabletizeActivity.this.mTimer != null) {
				TabletizeActivity.this.mTimer.cancel();
				TabletizeActivity.this.mTimer = null;
				TabletizeActivity.this.mLoadingTask.cancel();
				TabletizeActivity.this.mLoadingTask = null;
			}
			TabletizeActivity.this.mLoadingTask = TabletizeActivity.this.new LoadingTimerTask();
			TabletizeActivity.this.mTimer = new Timer();
			// Non-PDF pages wait only 500 ms before the loading dialog, half the PDF delay.
			TabletizeActivity.this.mTimer.schedule(TabletizeActivity.this.mLoadingTask, 500);
			TabletizeActivity.this.mShowLoading = true;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			TabletizeActivity.this.saveScreenShot();

			int blockIndex = TabletizeActivity.this.getBlockIndexForPage(this.mModel);
			ArrayList<Column> block = TabletizeActivity.this.mColumnBlocks.get(blockIndex);
			// Unlike the PDF path this checks the scroller, which finish() may have nulled.
			if(block != null && TabletizeActivity.this.mPageScroller != null) {
				if(TabletizeActivity.this.mPageScroller.getColumns() != block) {
					TabletizeActivity.this.mPageScroller.setColumns(block);
				}
				int blockOffset = TabletizeActivity.this.getBlockSpanOffset(blockIndex);
				int column = this.mModel.getColumn().getNumber() - blockOffset;
				int page = this.mModel.getNumber();
				TabletizeActivity.this.mPageScroller.scrollToPage(new Pair<Integer, Integer>(column, page));
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Void... params) {
			try{
				// The task only warms the bitmap cache; it returns null and onPostExecute ignores
				// the result.
				TabletizeActivity.this.cachePageResources(this.mModel);
			}catch(Exception e){

			}
			return null;

		}

	}

	/**
	 * The Class LoadingTimerTask.
	 */
	private class LoadingTimerTask extends TimerTask {


		@Override
		public void run() {
			// The Timer thread cannot touch views, so the dialog is shown through runOnUiThread;
			// it is not cancelable, and removeScreenShot dismisses it.
			TabletizeActivity.this.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					TabletizeApplication tapp = (TabletizeApplication) TabletizeActivity.this
							.getApplication();
					if(tapp.getCurrentApplication().isShowingLabel()) {
						if(TabletizeActivity.this.mShowLoading) {
							TabletizeActivity.this.showLoadingDialog();
							TabletizeActivity.mLoadingDialog.setCancelable(false);
						}
					}
				}
			});
		}

		@Override
		public boolean cancel() {
			return super.cancel();
		}
	}

	private static class Constants extends BaseConstants {
		/**
		 * Extra key holding the operation of the tabletize action broadcast.
		 */
		private static final String KEY_EXTRAS_OP = "op";
	}

	/**
	 * The Class PageDownloadTask.
	 */
	private class PageDownloadTask extends SafeAsyncTask<Page, Integer, Boolean> {
		
		/** The m page. */
		private Page mPage;
		
		/** The m listener. */
		private IPageDownloadListener mListener;
		
		/** The urls. */
		private ArrayList<HashMap<String,Object>> urls;
		
		/** The m current file. */
		private String mCurrentFile;

		/**
		 * Sets the listener.
		 * 
		 * @param listener
		 *            the new listener
		 */
		public void setListener(IPageDownloadListener listener) {
			// The listener can change while the task runs; each callback reads the current value,
			// and null silences it.
			this.mListener = listener;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPreExecute()
		 */
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			if(this.mListener != null) {
				this.mListener.onPreExecuteDownload();
			}
			this.urls = new ArrayList<HashMap<String,Object>>();
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#doInBackground(Params[])
		 */
		@Override
		protected Boolean doInBackground(Page... params) {
			this.mPage = params[0];
			// A page image is queued only if its local file is missing. The download path comes
			// from the full URL (base URL plus page URL) before getPageResizedUrl changes it, so
			// the file lands where the page expects it.
			if(this.mPage.getUrl() != null) {
				if(!new File(this.mPage.getLocalPath()).exists()) {
					String url = this.mPage.getColumn().getDocument().getApplication()
							.getBaseUrl() + this.mPage.getUrl();
					String dPath = ResourceUtils.getResourcePath(url);
					url = ResourceUtils.getPageResizedUrl(url, this.mPage.getPageWidth(),
							this.mPage.getPageHeight());
					HashMap<String,Object> urlMap = new HashMap<String,Object>();
					urlMap.put("url", url);
					urlMap.put("path", dPath);
					urlMap.put("width", mSize.x);
					urlMap.put("height", mSize.y);
					urlMap.put("page", this.mPage);
					this.urls.add(urlMap);
				}
			} else if(this.mPage.getMastro() != null) {
				// Without its own URL, the page downloads its mastro page's image, but the entry
				// is tagged with this page so the downloaded state is recorded here.
				Page mastroPage = this.mPage.getColumn().getDocument().getApplication().
						getPage(0, this.mPage.getMastro());
				if(mastroPage != null && mastroPage.getUrl() != null) {
					if(!new File(mastroPage.getLocalPath()).exists()) {
						String url = mastroPage.getColumn().getDocument().getApplication().
								getBaseUrl() + mastroPage.getUrl();
						String dPath = ResourceUtils.getResourcePath(url);
						url = ResourceUtils.getPageResizedUrl(url, mastroPage.getPageWidth(),
								mastroPage.getPageHeight());
						HashMap<String,Object> urlMap = new HashMap<String,Object>();
						urlMap.put("url", url);
						urlMap.put("path", dPath);
						urlMap.put("width", mSize.x);
						urlMap.put("height", mSize.y);
						urlMap.put("page", this.mPage);
						this.urls.add(urlMap);
					}
				}
			}

			ArrayList<Annotation> models = (ArrayList<Annotation>) this.mPage.getAnnotationObjects();
			if(models != null) {
				// The mastro page's annotations are added to the list from getAnnotationObjects so
				// their resources download with this page.
				if(this.mPage.getMastro() != null) {
					Page mastroPage = this.mPage.getColumn().getDocument().getApplication().
							getPage(0, this.mPage.getMastro());
					if(mastroPage != null) {
						models.addAll(mastroPage.getAnnotationObjects());
					}
				}
				for(Annotation annotation : models) {
					for(String resourceString : annotation.getResources()) {
						String resPath = ResourceUtils.getResourcePath(resourceString);
						if(!new File(resPath).exists()) {
							// Missing annotation resources are requested at their scaled size; the
							// decode size and annotation id travel in the map for the caching
							// step.
							resourceString = ResourceUtils.getAnnotationResizedUrl(resourceString,
									annotation.getPage().getPageWidth(), annotation.getPage().getPageHeight(),
									annotation.getWidth(), annotation.getHeight());
							HashMap<String,Object> urlMap = new HashMap<String,Object>();
							urlMap.put("url", resourceString);
							urlMap.put("path", resPath);
							Point requestedSize = BitmapUtils.getAnnotationScaledSize(mSize.x,
									mSize.y, annotation.getPage().getPageWidth(),
									annotation.getPage().getPageHeight(),
									annotation.getWidth(),
									annotation.getHeight());
							urlMap.put("width", requestedSize.x);
							urlMap.put("height", requestedSize.y);
							urlMap.put("page", annotation.getPage());
							urlMap.put("annotationId", annotation.getId());
							this.urls.add(urlMap);

						}
					}
				}
			}

			boolean retVal = true;
			int total = 0;
			long totalLength = this.urls.size();
			for(HashMap<String,Object> resMap : this.urls) {
				Integer bytesDone = 0;
				Integer totalBytes = 0;
				// Cancellation is checked between files and returns true; a file in progress
				// finishes first.
				if(this.isCancelled()) {
					return true;
				}
				String url = (String) resMap.get("url");
				if(url != null) {
					String downloadPath = (String) resMap.get("path");
					if(downloadPath != null) {
						this.mCurrentFile = Uri.parse(downloadPath).getLastPathSegment();
						Integer[] progress = new Integer[] { total, (int) totalLength,
								bytesDone, totalBytes };

						File dfile = new File(downloadPath);
						// A file already present (for instance an image queued twice by two
						// annotations) is counted and marked downloaded without a request.
						if(dfile.exists()) {
							total++;
							this.publishProgress(progress);
							if(resMap.containsKey("page")) {
								Page parent = (Page) resMap.get("page");
								if(parent != null) {
									parent.setResourceIsDownloaded(downloadPath, true);
								}
							}
							continue;
						}


						HttpGet httpGet = new HttpGet(url);
						try {
							HttpEntity entity = RemoteUtils.getHttpClient()
									.execute(httpGet).getEntity();

							if(entity != null) {
								InputStream input = new BufferedInputStream(
										entity.getContent(), BaseConstants.BUFFER_SIZE);
								OutputStream output = null;
								try {
									output = new FileOutputStream(downloadPath);

									byte data[] = new byte[BaseConstants.BUFFER_SIZE];
									int totalRead = 0;
									int count;
									// The content length is cast to int and is -1 when unknown;
									// progress is published after each buffer read.
									totalBytes = (int) entity.getContentLength();
									while ((count = input.read(data)) != -1) {
										totalRead += count;

										Integer[] downloadProgress = new Integer[] { total, (int) totalLength,
												totalRead, totalBytes };
										this.publishProgress(downloadProgress);
										output.write(data, 0, count);
									}
									// consumeContent releases the connection before the streams
									// are closed in the finally blocks.
									entity.consumeContent();
									output.flush();
								} finally {
									try {
										if(output != null) {
											output.close();
										}
									} finally {
										input.close();
									}
								}
								total++;
							}
						} catch (Exception e) {
							// A failure deletes the partial file so that a later run retries it,
							// marks the resource as not downloaded and makes the task return
							// false, but the remaining files still download.
							e.printStackTrace();
							File file = new File(downloadPath);
							if(file.exists()) {
								file.delete();
							}
							retVal = false;
							total++;
							this.publishProgress(progress);
							if(resMap.containsKey("page")) {
								Page parent = (Page) resMap.get("page");
								if(parent != null) {
									parent.setResourceIsDownloaded(downloadPath, false);
								}
							}
							continue;
						}
						if(resMap.containsKey("page")) {
							Page parent = (Page) resMap.get("page");
							if(parent != null) {
								parent.setResourceIsDownloaded(downloadPath, true);
							}
						}
						if(ResourceUtils.isGraphicResource(downloadPath)) {
							// The cache key is the path plus annotationId; page images have none,
							// so "/x/page1.jpg" becomes "/x/page1.jpgnull".
							String cacheKey = downloadPath + resMap.get("annotationId");
							if(!TabletizeBitmapCache.getSharedCache(
									TabletizeActivity.this).diskCacheContainsKey(cacheKey)) {
								Options options = new Options();
								options.inJustDecodeBounds = true;
								BitmapFactory.decodeFile(downloadPath, options);
								int width = (Integer) resMap.get("width");
								int height = (Integer) resMap.get("height");
								options.inSampleSize = BitmapUtils.calculateInSampleSize(
										options, width, height);
								options.inJustDecodeBounds = false;
								Bitmap result = BitmapFactory.decodeFile(downloadPath, options);
								if(result != null) {
									TabletizeBitmapCache.getSharedCache(
											TabletizeActivity.this).addBitmapToAllCache(cacheKey,
													result);
								}
							}
						}
					}
				}
			}

			return retVal;
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onProgressUpdate(Progress[])
		 */
		@Override
		protected void onProgressUpdate(Integer... values) {
			super.onProgressUpdate(values);
			if(this.mListener != null) {
				// values holds done files, file count, bytes read and total bytes, in that order,
				// as published in doInBackground.
				this.mListener.onDownloadUpdate(values[0], values[1], values[2], values[3],
						this.mCurrentFile);
			}
		}

		/*
		 * (non-Javadoc)
		 * 
		 * @see android.os.AsyncTask#onPostExecute(java.lang.Object)
		 */
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			// Removing the task before notifying means a requestPageDownload made from the
			// listener starts a fresh task.
			TabletizeActivity.this.mPageDownloadTasks.remove(this.mPage);
			if(this.mListener != null) {
				this.mListener.onPostExecuteDownload();
			}
		}

	}



	@Override
	public void goPageModal(int column, int page, String pageId, HashMap<String,String> payload) {
	}

	@Override
	public void goPageModal(String annotationId, String pageModel, HashMap<String,String> payload){
	}

	@Override
	public void doPositiveClick(DialogType type, int idbutton) {
		// CONFIRM_EXIT closes the app; an annotation dialog's sender is called once and then
		// forgotten; UPDATE_READY resets Couchbase, finishes and reopens the splash with
		// forceUpdate.
		mShowingDialog = false;
		switch(type) {
		case CONFIRM_EXIT:
			this.closeApp();
			break;
		case ANNOTATION_DIALOG:
			if(this.mAnnotationDialogListener != null) {
				this.mAnnotationDialogListener.annotationDialogPositiveClick(idbutton);
				this.mAnnotationDialogListener = null;
			}
			break;
		case UPDATE_READY:

			CouchBaseManager couchManager = CouchBaseManager
					.getIstance(TabletizeActivity.this.getFilesDir(),
							TabletizeActivity.this.getApplicationContext());
			couchManager.reset();
			this.finish();
			Intent startUpdateIntent = new Intent(this, TabletizeSplashActivity.class);
			startUpdateIntent.putExtra("storeEntry",
					TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry());
			startUpdateIntent.putExtra("forceUpdate", true);
			this.startActivity(startUpdateIntent);
			break;
		default:
			break;
		}
	}
	
	
	/**
	 * Saving state "closed" makes the next getLastPageSharedPreff ignore the stored page; it must
	 * run before finish() nulls the scroller, since saveStateApp needs its position.
	 */
	private void closeApp(){
		boolean isStore = TabletizeConfigFactory.getFactory().getAppConfig().isStore();
		this.saveStateApp(TabletizeConfigFactory.getFactory().getAppConfig().getAppId(),
				LASTAPP_CLOSED, isStore);
		this.stopServiceAudio();
		deleteHistory();
		
		CouchBaseManager couchManager = CouchBaseManager
				.getIstance(TabletizeActivity.this.getFilesDir(),
						TabletizeActivity.this.getApplicationContext());
		couchManager.reset();
		
		this.finish();
			
	}
	
	
	
	/**
	 * Deletes the history file written by saveHistory, if there is one.
	 */
	public void deleteHistory(){
		
		String filePath = ResourceUtils.getResourcePath(HISTORY);
    	File f=new File(filePath);
    	if(f.exists()){
    		f.delete();
    	}
	}
	
	
	public void stopServiceAudio(){
		Intent music = new Intent();
		music.setClass(this, MusicService.class);
		this.stopService(music);
	}
	

	@Override
	public void doNegativeClick(DialogType type, int idbutton) {
		// A parser error closes the reader; a negative answer to an annotation dialog goes to its
		// sender once.
		mShowingDialog = false;
		switch(type) {
		case PARSER_ERROR:
			this.finish();
			break;
		case ANNOTATION_DIALOG:
			if(this.mAnnotationDialogListener != null) {
				this.mAnnotationDialogListener.annotationDialogNegativeClick(idbutton);
				this.mAnnotationDialogListener = null;
			}
			break;
		default:
			break;
		}
	}

	/**
	 * Only one pending annotation dialog is tracked, so a second showDialogFromAnnotation
	 * redirects the first dialog's answer to the later sender.
	 */
	private AnnotationView mAnnotationDialogListener;

	@Override
	public void showDialogFromAnnotation(String title, String msg, AnnotationView sender) {
		// commitAllowingStateLoss lets the dialog be added even after state has been saved; the
		// fragment has no tag.
		mShowingDialog = true;
		this.mAnnotationDialogListener = sender;
		DialogFragment dialog = TabletizeAlertDialogFragment.newInstance(title, msg, true,
				DialogType.ANNOTATION_DIALOG);
		FragmentTransaction ft = this
				.getSupportFragmentManager().beginTransaction();
		ft.add(dialog, null);
		ft.commitAllowingStateLoss();
	}

	@Override
	public void showDialogFromAnnotation(String title, String msg, AnnotationView sender, int id) {
		mShowingDialog = true;
		this.mAnnotationDialogListener = sender;
		DialogFragment dialog = TabletizeAlertDialogFragment.newInstance(title, msg, true,
				DialogType.ANNOTATION_DIALOG,id);
		FragmentTransaction ft = this
				.getSupportFragmentManager().beginTransaction();
		ft.add(dialog, null);
		ft.commitAllowingStateLoss();
	}

	/**
	 * Show dialog.
	 * 
	 * @param type
	 *            the type
	 * @param title
	 *            the title
	 * @param msg
	 *            the msg
	 */
	public void showDialog(DialogType type, String title, String msg) {
		// Every type uses the fragment tag "dialog"; only PARSER_ERROR passes false as the third
		// argument. show() commits normally, which is why showMessage and onKeyDown first check
		// that the activity is visible.
		mShowingDialog = true;
		DialogFragment dialog;
		switch(type) {
		case PARSER_ERROR:
			dialog = TabletizeAlertDialogFragment.newInstance(title, msg, false, type);
			dialog.show(this.getSupportFragmentManager(), "dialog");
			break;
		case CONFIRM_EXIT:
			dialog = TabletizeAlertDialogFragment.newInstance(title, msg, true, type);
			dialog.show(this.getSupportFragmentManager(), "dialog");
			break;
		case ANNOTATION_DIALOG:
			dialog = TabletizeAlertDialogFragment.newInstance(title, msg, true, type);
			dialog.show(this.getSupportFragmentManager(), "dialog");
			break;
		case UPDATE_READY:
			dialog = TabletizeAlertDialogFragment.newInstance(title, msg, true, type);
			dialog.show(this.getSupportFragmentManager(), "dialog");
			break;
		case SHOW_MESSAGE:
			dialog = TabletizeAlertDialogFragment.newInstance(title, msg, true, type);
			dialog.show(this.getSupportFragmentManager(), "dialog");
			break;
		default:
			break;
		}
	}

	/**
	 * Gets the page path.
	 * 
	 * @param page
	 *            the page
	 * @return the page path
	 */
	public String getPagePath(int page) {
		// The argument fills the column position of getPage(document, column, page), as
		// goToPageWithNavigationOption uses it, so this returns the path of page 0 in that column.
		String s = null;
		Application currentApplication = this.getCurrentApplication();
		if (currentApplication != null) {
			Page p = currentApplication.getPage(0, page,0);
			if(p != null) {
				s = p.getLocalPath();
			}
		}
		return s;
	}

	public void launchActivity(Annotation model) {
	}

	/**
	 * Open external url.
	 * 
	 * @param url
	 *            the url
	 */
	public void openExternalUrl(final String url) {
		// Any failure to start a viewer, such as no matching app, becomes an error message, shown
		// only while visible.
		final Uri u = Uri.parse(url);

		try {
			Intent browserIntent = new Intent(Intent.ACTION_VIEW, u);
			this.startActivity(browserIntent);
		} catch (Exception e) {
			showMessage(this.getString(R.string.alert_error),
					this.getString(R.string.error_exturl));
		}
	}

	@Override
	public Page getPageObject(int page) {
		Application currentApplication = this.getCurrentApplication();
		return currentApplication == null ? null : currentApplication.getPage(0, page,0);
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onContentChanged()
	 */
	@Override
	public void onContentChanged() {
		super.onContentChanged();
	}

	@Override
	public void enqueueDrawBitmap(Bitmap bm, String input, String output,
			int page, int pageW, int pageH, int patchX, int patchY, int patchW,
			int patchH) {
		// Synchronizing on the activity serializes native draws; a missing or unreadable input
		// file is skipped silently.
		synchronized (this) {
			File inputFile = new File(input);
			if (inputFile.exists() && inputFile.canRead()) {
				drawPage(bm, input, output, page, pageW, pageH, patchX, patchY,
						patchW, patchH);
			}
		}
	}

	/* (non-Javadoc)
	 * @see android.app.Activity#onLowMemory()
	 */
	@Override
	public void onLowMemory() {
		super.onLowMemory();
		// The whole bitmap cache is invalidated; pages decode again on demand.
		TabletizeBitmapCache.getSharedCache(this).invalidateCache();
	}

	/**
	 * Draw page.
	 * 
	 * @param bm
	 *            the bm
	 * @param input
	 *            the input
	 * @param output
	 *            the output
	 * @param page
	 *            the page
	 * @param pageW
	 *            the page w
	 * @param pageH
	 *            the page h
	 * @param patchX
	 *            the patch x
	 * @param patchY
	 *            the patch y
	 * @param patchW
	 *            the patch w
	 * @param patchH
	 *            the patch h
	 */
	public static native void drawPage(Bitmap bm, String input, String output,
			int page, int pageW, int pageH, int patchX, int patchY, int patchW,
			int patchH);

	/**
	 * Render page.
	 * 
	 * @param input
	 *            the input
	 * @param output
	 *            the output
	 * @param page
	 *            the page
	 */
	public static native void renderPage(String input, String output, int page);

	static {
		// A failed load is only logged so the class still loads; calls to drawPage or renderPage
		// then throw UnsatisfiedLinkError.
		try {
			System.loadLibrary("mupdf");
		} catch (Exception | UnsatisfiedLinkError e) {
			Log.d("TABLETIZE", "Unable to load mupdf native lib");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu1) {
		// Non-store builds return false, so no menu appears. The settings item's result comes back
		// to onActivityResult, which applies language changes through updateSetting.
		boolean retVal = true;
		if(!TabletizeConfigFactory.getFactory().getAppConfig().isStore()) {
			retVal = false;
		} else {
			this.getMenuInflater().inflate(R.menu.activity_tabletize, menu1);
			MenuItem item = menu1.findItem(R.id.menu_update);
			MenuItem item2 = menu1.findItem(R.id.menu_setting);
			item.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Application currentApplication = TabletizeActivity.this
							.getCurrentApplication();
					if(currentApplication != null){
						TabletizeActivity.this.checkUpdate(currentApplication,true);
					}
					return true;
				}
			});

			item2.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {

				@Override
				public boolean onMenuItemClick(MenuItem item) {
					Intent i = new Intent(TabletizeActivity.this, TabletizeSettingsActivity.class);
					startActivityForResult(i, REQUESTCODE_SETTING);
					return true;
				}
			});
		}
		return retVal;
	}

	@Override
	public void checkCompleted(boolean outcome, boolean fromActionBar) {


		// A found update asks the user before UPDATE_READY restarts through the splash. A failed
		// check started from the menu restarts through the splash at once; a failed automatic
		// check does nothing.
		Application currentApplication = this.getCurrentApplication();

		if (outcome) {
			if(this.activityIsVisible) {
				this.showDialog(DialogType.UPDATE_READY,
						this.getString(R.string.alert_warning), this.getString(R.string.update_ready));
			}
		} else {
			if(fromActionBar && currentApplication != null) {
				TabletizeDocumentEntry entry = TabletizeConfigFactory.getFactory().getAppConfig()
						.getDocumentEntry();
				Intent splashIntent = new Intent(this, TabletizeSplashActivity.class);
				splashIntent.putExtra("storeEntry", entry);
				this.startActivity(splashIntent);
				this.finish();
			}
		}
	}



	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void triggerBar() {

		// Toggles the action bar, which onResume hides again 1500 ms after each resume.
		ActionBar actionBar = this.getActionBar();
		if (actionBar != null) {
			if (actionBar.isShowing()) {
				actionBar.hide();
			} else {
				actionBar.show();
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The scan parser returns a result only for its own request code, and its contents go to a
		// registered QR annotation; the in-app annotation then gets first claim on the result and
		// stops further handling by returning true.
		IntentResult scanResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
		if(scanResult != null) {
			this.launchQrBroadcast(scanResult.getContents());
		}
		if(this.inAppAnnotation != null) {
			boolean test = this.inAppAnnotation.setResultFromTabletizeActivity(requestCode, resultCode, data);
			if (test){
				return;
			}
		}
		switch(requestCode){

		case REQUEST_CODE_PAYMENT:
			// card selection result
			Serializable resultCard=null;
			switch(resultCode){
			case DEFAULT_CARDS_RESULT_TAG:
				try {
					resultCard=data.getSerializableExtra("card");
					if(resultCard!=null){
						this.sendCardBroadcast=true;
						this.broadcastData=resultCard;
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
				
				// Without a card, the method returns here and skips the settings, relayout and
				// PayPal handling below.
				if(resultCard==null){
					return;
				}
				
				break;
				default:
					break;
				
			}
			break;
		case CameraController.REQUEST_GALLERY:
			//camera alert broadcast
			if(data!=null){

				this.sendARBroadcast=true;

				if(this.sendARBroadcast){

					// The gallery URI is resolved to a file path through the DATA column; one
					// second later "controlCameraNotification" carries action showImageGallery and
					// the path, or only the action when the picker returned nothing.
					Uri selectedImage = data.getData();
					String[] filePathColumn = { MediaStore.Images.Media.DATA };

					Cursor cursor = TabletizeActivity.this.getContentResolver().query(selectedImage,
							filePathColumn, null, null, null);
					cursor.moveToFirst();
					int columnIndex = cursor.getColumnIndex(filePathColumn[0]);
					final String picturePath = cursor.getString(columnIndex);
					cursor.close();
					
					if(picturePath != null){
					
					final Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							HashMap<String,String> mpayload=new HashMap<String,String>();

							mpayload.put("action", "showImageGallery");
							mpayload.put("ImagePath",picturePath);

							sendAnnotationBroadcast("controlCameraNotification",mpayload);
						}
					}, 1000);
					
				}
					this.sendARBroadcast=false;
				}
			}else{
				//to return stop active  augmented reality Message
				final Handler handler = new Handler();
				handler.postDelayed(new Runnable() {
					@Override
					public void run() {
						HashMap<String,String> mpayload=new HashMap<String,String>();

						mpayload.put("action", "showImageGallery");

						sendAnnotationBroadcast("controlCameraNotification",mpayload);
					}
				}, 1000);
			}
			break;
		default:
			break;
		}
		// Runs after the switch for every request code, so the settings result and the scroller
		// relayout are handled even when a case matched.
		if(requestCode==REQUESTCODE_SETTING){
			this.updateSetting();
		}
		if(this.mPageScroller!=null){
			this.mPageScroller.requestLayout();
		}
		if(requestCode==REQUEST_CODE_PAYMENT){
			// For a card result (999) none of RESULT_OK, RESULT_CANCELED or RESULT_EXTRAS_INVALID
			// matches, so nothing is logged.
			if (resultCode == Activity.RESULT_OK) {
				PaymentConfirmation confirm = data.getParcelableExtra(PaymentActivity.EXTRA_RESULT_CONFIRMATION);
				if (confirm != null) {
					try {
						Log.i(TAG, confirm.toJSONObject().toString(4));
						Log.i(TAG, confirm.getPayment().toJSONObject().toString(4));
						Toast.makeText(getApplicationContext(), R.string.paymentconfirmation_info_received_from_paypal,
								Toast.LENGTH_LONG).show();
					} catch (JSONException e) {
						Log.e(TAG, getString(R.string.error_while_trying_to_execute_paypal_payment_), e);
					}
				}
			} else if(resultCode == Activity.RESULT_CANCELED) {
				Log.i(TAG, getString(R.string.payment_canceled_));
			} else if(resultCode == PaymentActivity.RESULT_EXTRAS_INVALID) {
				Log.i(TAG, getString(R.string.an_invalid_payment_or_paypalconfiguration_was_submitted_please_see_the_docs_));
			}
		}
	}

	private void launchQrBroadcast(String contents) {
		// Sends only if the QR annotation registered an action through setTypeBroadcastToSend; the
		// payload key is QRCodeReaderResult.
		if(this.mapClassBroadcast.containsKey(QRCodeReaderAnnotationView.class.getName())) {
			HashMap<String,String> mpayload = new HashMap<String,String>();
			mpayload.put("QRCodeReaderResult", contents);
			sendAnnotationBroadcast(this.mapClassBroadcast.get(QRCodeReaderAnnotationView.class.getName()), mpayload);
		}
	}

	/**
	 * Maps an annotation class name to the broadcast action it wants; created lazily by
	 * setTypeBroadcastToSend.
	 */
	private HashMap<String, String> mapClassBroadcast;

	public void commandFromAnnotation(String command,Serializable payload) {
		HashMap<String,String> payloadHash=null;

		CommandType type;

		try{
			// An unknown name such as "refreshList" becomes defaultBroadcast and is relayed as an
			// action named "refreshList".
			type=CommandType.valueOf(command);
		}catch(Exception e){
			type=CommandType.defaultBroadcast;
		}

		switch(type){
		case attachments:
			// call attachments
			this.launchIntentDocument(payload);
			break;
		case changeLanguage:
			// call language
			String lang;
			try{
				payloadHash=(HashMap<String,String>)payload;
				if(payloadHash.containsKey("language")){
					lang = payloadHash.get("language");
					// The chosen language goes to default preferences; updateSetting then reads
					// the application language and restarts the activity if the locale changed.
					this.setSharedPrefString(this.getString(R.string.key_shared_language),lang);
					this.updateSetting();
				}
			}catch(Exception e){
			}
			break;
		case goToInternalPage:
			//goToPage
			try{
				this.goToPageWithpayload((HashMap<String,String>)payload);
			}catch(Exception e){
			}
			break;
		case externalLink:
			this.openBrowser(payload);
			break;
		case closeApp:
			this.closeApp();
			break;
		default:
			if(payload == null) {
				try{
					if(payload==null){
						// A null payload is replaced by {"default": "null"} so receivers always
						// find an extra.
						payloadHash=new HashMap<String,String>();
						payloadHash.put("default", "null");
					}
					sendAnnotationBroadcast(command,payloadHash);
				}catch(Exception e){
				}
			} else {
				try{
					sendAnnotationBroadcast(command,payload);
				}catch(Exception e){
				}
			}
			break;

		}

	}


	/**
	 * Expects the URL under "externalLink"; a wrong payload type or a missing viewer is only
	 * logged.
	 */
	private void openBrowser(Serializable payload){
		HashMap<String,String> h=null;
		try {
			h = (HashMap<String,String>)payload;

			String url = h.get("externalLink");
			if(url != null){

				Intent i = new Intent(android.content.Intent.ACTION_VIEW);     
				i.setData(Uri.parse(url));
				startActivity(i);    
			}
		} catch (Exception e) {
			Log.e("external Link",e.toString());
		} 

	}

	/**
	 * Send annotation broadcast.
	 * 
	 * @param type
	 *            the type
	 * @param payload
	 *            the payload
	 */
	public static void sendAnnotationBroadcast(String type, Serializable payload) {
		// Static, so annotations can call it without an instance; the payload travels in the
		// "payload" extra, and mBroadcastManager must already exist.
		Intent i = new Intent();
		i.setAction(type);
		i.putExtra("payload", payload);
		mBroadcastManager.sendBroadcast(i);
	}

	/**
	 * Sets the shared pref string.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private void setSharedPrefString(String key, String value) {
		// commit writes synchronously, so updateSetting reads the new value right away.
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
		SharedPreferences.Editor editor = sharedPrefs.edit();
		editor.putString(key, value);
		editor.commit();
	}

	private void goToPageWithpayload(HashMap<String,String> payload){

		// Video is stopped and the jump timer cancelled before leaving the page. Without "pageId"
		// nothing happens; "params" is a JSON object string, so {"id":"3"} becomes {id=3}.
		Intent videostop=new Intent();
		videostop.setAction("stopVideo");	
		mBroadcastManager.sendBroadcast(videostop);

		try {
			this.stopDisconnectTimer();
		} catch (Exception e) {
		}
		//get page id
		String goToId=null;
		HashMap<String,String> hparams=new HashMap<String,String>();
		if(payload.containsKey("pageId")){
			goToId=payload.get("pageId");
		}
		if(goToId!=null){

			String paramString = null;
			try{
				paramString=payload.get("params");
				if(paramString!=null){
					hparams=JSONUtils.jsonObjectStringToMap(paramString);
				}
			}catch(Exception e){
				e.printStackTrace();
			}

			Page destPage=this.getCurrentApplication().getPage(
					0,	goToId);
			this.goToPage(destPage, hparams,null,true);
		}

	}


	/**
	 * Despite the parameter name it receives a JSON string such as {"pageId":"p7"}; a malformed
	 * value only prints the exception.
	 */
	public void goToPageWithId(String pageId){


		try {
			this.stopDisconnectTimer();
		} catch (Exception e) {
		}
		Intent videostop=new Intent();
		videostop.setAction("stopVideo");	
		mBroadcastManager.sendBroadcast(videostop);

		JSONObject j;
		try {
			j = new JSONObject(pageId);
			Page destPage=this.getCurrentApplication().getPage(
					0,j.getString("pageId"));
			this.goToPage(destPage, null,null,true);

		} catch (Exception e) {
			e.printStackTrace();
		}



	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		// The "goToPageId" extra of an intent delivered to the running activity triggers
		// navigation; the value is the JSON form goToPageWithId expects.
		super.onNewIntent(intent);	
		Bundle ex=intent.getExtras();	
		if(ex.containsKey("goToPageId")){
			this.goToPageWithId(ex.getString("goToPageId"));
		}
	}



	/**
	 * Launch intent document.
	 * 
	 * @param payload
	 *            the payload
	 */
	public void launchIntentDocument(Serializable payload) {
		HashMap<String,String> payloadmap = null;
		String payloadString = "";
		// The document URL sits inside the JSON string under "params", keyed "document"; a parse
		// failure returns silently.
		if (((HashMap<String,String>) payload).containsKey("params")) {
			payloadString = ((HashMap<String,String>) payload).get("params");
			try {
				payloadmap = JSONUtils.jsonObjectStringToMap(payloadString);
			} catch (Exception e) {
				return;
			}
			if (payloadmap.containsKey("document")) {
				String url = payloadmap.get("document");
				this.showDocument(url);
			}
		}
	}

	/**
	 * Show document.
	 * 
	 * @param url
	 *            the url
	 */
	private void showDocument(final String url) {
		String path = ResourceUtils.getResourcePath(url);
		final File file = new File(path);

		if(file.exists()) {
			MimeTypeMap map = MimeTypeMap.getSingleton();
			String ext = MimeTypeMap.getFileExtensionFromUrl(file.getName());
			if(ext != null) {
				if("jpg".equals(ext)) {
					ext = "jpeg";
				}
				String type = map.getMimeTypeFromExtension(ext);

				if(type == null) {
					type = "*/*";
				}

				Intent intent = new Intent(Intent.ACTION_VIEW);
				Uri data = Uri.fromFile(file);

				intent.setDataAndType(data, type);

				this.startActivity(intent);
			}
		} else {
			RemoteUtils.downloadFileByteAsyncDeterminateDialog(url, path, this, this);
		}
	}

	public void setTypeBroadcastToSend(String className, String ActionBroadcast) {
		if(this.mapClassBroadcast == null) {
			this.mapClassBroadcast = new HashMap<String,String>();
		}
		// Null arguments are ignored; registering the same class again replaces its action.
		if((ActionBroadcast != null) && (className != null)){
			this.mapClassBroadcast.put(className, ActionBroadcast);
		}

	}

	/**
	 * On a locale change the activity restarts with its own intent plus the current position: at
	 * (2, 4), onCreate reads actualColumn 2 and actualPage 4.
	 */
	private void updateSetting() {
		String language = TabletizeApplication.getLanguageApplication();	

		// Set the locale to the appropriate locale.
		boolean languageChanged = this.updateLanguage(language);
		if(languageChanged) {
			Pair<Integer, Integer> actual = this.mPageScroller.getCurrentPageIndex();
			int column = actual.first;
			int page = actual.second;
			Intent intent = this.getIntent();
			intent.putExtra("actualColumn", column);
			intent.putExtra("actualPage", page);
			this.finish();
			this.startActivity(intent);
		}
	}

	/**
	 * Update language.
	 * 
	 * @param language
	 *            the language
	 * @return true, if successful
	 */
	private boolean updateLanguage(String language) {
		// The lower-cased request is compared with the current locale language: "EN" with locale
		// "en" changes nothing, while "it" updates the shared configuration and returns true.
		boolean retVal = false;
		Resources res = this.getResources();
		// Change locale settings in the app.
		DisplayMetrics dm = res.getDisplayMetrics();
		Configuration conf = res.getConfiguration();
		String locTemp = conf.locale.getLanguage();
		if(!locTemp.equals(language.toLowerCase())) {
			conf.locale = new Locale(language.toLowerCase());
			res.updateConfiguration(conf, dm);
			retVal = true;
		}
		return retVal;
	}

	/**
	 * Adds the sticky annotation.
	 * 
	 * @param sticky
	 *            the sticky
	 * @param pageView
	 *            the page view
	 */
	public void addStickyAnnotation(AnnotationView sticky, TabletizePageView pageView) {
		// Tags look like "pageId:annId", so "p3:a12" splits into p3 and a12; a sticky is added to
		// the overlay only if no child with the same page and annotation is there yet.
		ViewGroup container = (ViewGroup) this.findViewById(R.id.sticky_loverlay);
		if ((sticky.getTag() != null) && (sticky.getTag() instanceof String)) {
			String tagString = (String) sticky.getTag();
			String pageId = tagString.split(":")[0];
			String annId = tagString.split(":")[1];
			ArrayList<View> taggedViews = (ArrayList) this.findViewForPageId(
					container, pageId);
			boolean found = false;
			for (View view : taggedViews) {
				String vannId = ((String) (view.getTag())).split(":")[1];
				if (vannId.equals(annId)) {
					found = true;
					break;
				}
			}
			if (!found) {
				float scale = 1.0f;
				// PNG pages use the page view's source scale and other types its current scale;
				// PDF stickies also take the image matrix to place themselves.
				if (sticky.getModelOriginal().getPage().getType() == TabletizePageType.PNG) {
					scale = pageView.getEntire().getSourceScale();
				} else {
					scale = pageView.getEntire().getCurrentScale();
				}
				if (sticky.getModelOriginal().getPage().getType() == TabletizePageType.PDF) {
					if (pageView.getEntire() != null) {
						sticky.getModelOriginal().setPdfScaleMatrix(pageView.getEntire().getImageMatrix());
					}
				}
				sticky.getModelOriginal().setScale(scale);
				container.addView(sticky);
				container.setBackgroundColor(0);
			}
		}
	}


	/**
	 * Removes the sticky annotation with different page id.
	 * 
	 * @param newPageId
	 *            the new page id
	 * @return the array list
	 */
	public ArrayList<View> removeStickyAnnotationWithDifferentPageId(String newPageId) {
		// Removes every annotation view not tagged with newPageId, including untagged ones, and
		// returns them; views are collected before removal so child indexes do not shift during
		// the loop. A null id removes nothing and returns null.
		ViewGroup container = (ViewGroup) this.findViewById(R.id.sticky_loverlay);
		ArrayList<View> list = null;
		if (newPageId != null) {
			ArrayList<View> taggedViews = (ArrayList<View>) this
					.findViewForPageId(container, newPageId);
			list = new ArrayList<View>();
			int childCount = container.getChildCount();
			for (int i = 0; i < childCount; i++) {
				View childView = container.getChildAt(i);
				if (childView instanceof AnnotationView
						&& !taggedViews.contains(childView)) {
					list.add(childView);
				}
			}
			for (View view : list) {
				container.removeView(view);
			}
		}

		return list;
	}



	/**
	 * Removes the all sticky.
	 */
	public void removeAllSticky() {
		ViewGroup container = (ViewGroup) this.findViewById(R.id.sticky_loverlay);
		container.removeAllViews();
	}

	/**
	 * Removes the views with page id.
	 * 
	 * @param root
	 *            the root
	 * @param pageId
	 *            the page id
	 */
	private void removeViewsWithPageId(ViewGroup root, String pageId) {
		// Removes tagged annotation views whose page part differs from pageId; untagged views
		// stay.
		ArrayList<View> toRemove = new ArrayList<View>();
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = root.getChildAt(i);
			if (childView instanceof AnnotationView) {
				Object tagView = childView.getTag();
				if ((tagView != null) && (tagView instanceof String)) {
					String tagPage = ((String) tagView).split(":")[0];
					if (!tagPage.equals(pageId)) {
						toRemove.add(childView);
					}
				}
			}
		}

		for (View view : toRemove) {
			root.removeView(view);
		}

	}

	/**
	 * Find view for page id.
	 * 
	 * @param root
	 *            the root
	 * @param pageId
	 *            the page id
	 * @return the list
	 */
	private List<View> findViewForPageId(ViewGroup root, String pageId) {
		// Searches only direct children, matching the tag part before the first ":" against
		// pageId.
		List<View> allViews = new ArrayList<View>();
		int childCount = root.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View childView = root.getChildAt(i);
			if (childView instanceof AnnotationView) {
				Object tagView = childView.getTag();
				if ((tagView != null) && (tagView instanceof String)) {
					String tagPage = ((String) tagView).split(":")[0];
					if ((tagPage != null) && (tagPage.equals(pageId))) {
						allViews.add(childView);
					}
				}
			}
		}
		return allViews;
	}

	@Override
	public void gcmInitCompleted(GCMController.RegistrationState state) {
		// DISABLED counts as success along with REGISTERED; both outcomes are logged at error
		// level.
		if(state == GCMController.RegistrationState.DISABLED ||
				state == GCMController.RegistrationState.REGISTERED) {
			TabletizeLog.LogError("GCM", "REGISTERED TO GCM!");
		} else {
			TabletizeLog.LogError("GCM", "ERROR TO REGISTER GCM!");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// History goes into the bundle and is written to the file in the background; state
		// saveInstance with the current position lets the next onResume restore the page.
		super.onSaveInstanceState(outState);


		// save the history to file, and in the state for onRestoreInstanceState
		outState.putSerializable(HISTORY, this.historyPage);
		if(this.historyPage!=null){
			this.saveHistory();
		}
		boolean isStore = TabletizeConfigFactory.getFactory().getAppConfig().isStore();
		this.saveStateApp(TabletizeConfigFactory.getFactory().getAppConfig().getAppId(),
				LASTAPP_SAVEINSTANCE, isStore);
	}

	
	private void saveHistory(){
		
		// The live list is serialized on a background thread; exceptions are printed.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try{
				String filePath = ResourceUtils.getResourcePath(HISTORY);
				FileUtils.saveSerializableToFile(TabletizeActivity.this.historyPage, filePath);
				}catch(Exception i){
					i.printStackTrace();
				}
				return null;
			}
		};
		task.execute(new Void[0]);
	}
	
	private void readHistory(){
		
		// If reading fails, historyPage keeps its current value.
		AsyncTask<Void, Void, Void> task = new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try{
				String filePath = ResourceUtils.getResourcePath(HISTORY);
				TabletizeActivity.this.historyPage=(LinkedList<GotoObject>)FileUtils.readSerializableFromFile(filePath);
				}catch(Exception i){
				}
				return null;
			}
		};
		task.execute(new Void[0]);
	}


	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		//restore History
		this.historyPage=(LinkedList<GotoObject>)savedInstanceState.
				getSerializable("history");
	}


	/**
	 * Save state app.
	 * 
	 * @param app
	 *            the app
	 * @param state
	 *            the state
	 * @param isStore
	 *            the is store
	 */
	private void saveStateApp(String app, String state, boolean isStore) {
		// Writes nothing if the scroller has no position. The page goes under "row" and the column
		// under "column", so (1, 3) stores column=1 and row=3, next to the app id and the state.
		if(this.mPageScroller != null) {
			Pair<Integer, Integer> actual = this.mPageScroller.getCurrentPageIndex();
			if(actual != null) {
				SharedPreferences prefs;
				if(isStore) {
					prefs = this.getSharedPreferences(SHARED_STORE,
							Context.MODE_PRIVATE);
				} else {
					prefs = this.getSharedPreferences(app, Context.MODE_PRIVATE);
				}
				SharedPreferences.Editor editor = prefs.edit();
				editor.putString(SHARED_STORE_LASTAPP, app);
				editor.putString(SHARED_STORE_STATELASTAPP, state);
				int column = actual.first;
				int page = actual.second;
				editor.putInt(SHARED_PAGELASTAPP, page);
				editor.putInt(SHARED_STORE_COLUMNLASTAPP, column);
				editor.commit();
			}
		}
	}

	/**
	 * Gets the last page shared preff.
	 * 
	 * @param older
	 *            the older
	 * @param isStore
	 *            the is store
	 * @return the last page shared preff
	 */
	private Pair<Integer, Integer> getLastPageSharedPreff(Pair<Integer,Integer> older,boolean isStore) {
		// With nothing saved the state defaults to "closed" and older is returned; only
		// saveInstance yields the stored column and page, each defaulting to 0.
		SharedPreferences prefs;
		if(!isStore) {
			prefs = this.getSharedPreferences(TabletizeConfigFactory.getFactory().getAppConfig()
					.getAppId(),
					Context.MODE_PRIVATE);
		} else {
			prefs = this.getSharedPreferences(SHARED_STORE, Context.MODE_PRIVATE);
		}
		if(prefs.getString(SHARED_STORE_STATELASTAPP, LASTAPP_CLOSED).equals(
				LASTAPP_SAVEINSTANCE)) {
			int col = prefs.getInt(SHARED_STORE_COLUMNLASTAPP, 0);
			int page = prefs.getInt(SHARED_PAGELASTAPP, 0);
			return new Pair<Integer, Integer>(col, page);
		}
		return older;
	}

	public void setAudioService() {
		this.startServiceMusic();		
	}

	private void startServiceMusic() {
		// The document entry travels as an extra; the started service keeps running until
		// stopServiceAudio.
		Intent music = new Intent();
		music.setClass(this, MusicService.class);

		TabletizeDocumentEntry entry = TabletizeConfigFactory.getFactory().getAppConfig()
				.getDocumentEntry();
		music.putExtra(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY, entry);
		this.startService(music);


	}

	private void bindMusicBackgroudService(Intent music) {
		// The connection is created once and reused; unbind happens once, in onDestroy, guarded by
		// mIsBound.
		if(this.musicConnection == null) {
			this.musicConnection = new ServiceConnectionMusic();
		}
		bindService(music, this.musicConnection, 0);
		this.mIsBound = true;

	}

	private void unbindMusicBackgroudService() {
		if(this.mIsBound) {
			unbindService(this.musicConnection);
			this.mIsBound = false;
		}
	}

	public MusicService getMusicService() {
		// Null until the service connection has delivered the service.
		return this.musicConnection != null ? this.musicConnection.getServiceMusic() : null;
	}


	@Override
	public void goToPageWithNavigationOption(GotoObject gotoObject) {

		Page destPage;
		int columnNumber;
		int pageNumber;
		GotoObject myGoToObject=null;

		try {
			this.stopDisconnectTimer();
		} catch (Exception e) {
		}
		Intent videostop=new Intent();
		videostop.setAction("stopVideo");	
		mBroadcastManager.sendBroadcast(videostop);

		myGoToObject = gotoObject;

		Page sourcePage=this.getCurrentApplication().getPage(0,myGoToObject.getPageId());
		// Position comes from the page named in the GotoObject, not from the scroller.
		pageNumber=sourcePage.getNumber();
		columnNumber=sourcePage.getColumn().getNumber();

		switch(myGoToObject.getType()){
		case NEXTPAGE:
			pageNumber++;
			break;
		// Below page 0 it moves to the last page of the previous column, clamped at column 0: from
		// (2, 0) it lands on column 1's last page, and from (0, 0) on column 0's last page.
		case PREVPAGE:
			pageNumber--;
			if(pageNumber < 0) {
				columnNumber--;
				if(columnNumber < 0) {
					columnNumber = 0;
				}
				Column col = this.getCurrentApplication().getColumn(0, columnNumber);
				pageNumber = col.getLastPageNumber();
			}
			break;
		case PREVCOL:
			columnNumber--;
			if(columnNumber < 0) {
				columnNumber = 0;
			}
			break;
		// NEXTCOL keeps the page number: from (1, 3) it targets (2, 3), and if no such page exists
		// nothing happens.
		case NEXTCOL:
			columnNumber++;
			break;
		case BACK:
			// BACK pops the last history entry; with no history it goes to the first page of
			// column 0. History is not recorded in either case.
			if(this.historyPage!=null&&this.historyPage.size()>0){
				myGoToObject=this.historyPage.getLast();
				if(myGoToObject==null){
					columnNumber=0;
					pageNumber = this.getCurrentApplication().getColumn(0, columnNumber).getFirstPageNumber();
				}else{
					myGoToObject.setType(GoToType.BACK);
					this.historyPage.removeLast();
					Page destPage_=this.getCurrentApplication().getPage(0,myGoToObject.getPageId());
					columnNumber=destPage_.getColumn().getNumber();
					pageNumber=destPage_.getNumber();
				}
			}else{
				//go To leftColumn
				columnNumber=0;
				pageNumber = this.getCurrentApplication().getColumn(0, columnNumber).getFirstPageNumber();
			}
			break;
		// UNDEFINED sets (0, 0), but no branch below navigates for it.
		case UNDEFINED:
		default:
			pageNumber = 0;
			columnNumber = 0;
			break;
		}

		if(myGoToObject.getType() != GoToType.BACK && myGoToObject.getType() != GoToType.UNDEFINED) {
			destPage = this.getCurrentApplication().getPage(0,columnNumber,pageNumber);
			if(destPage != null) {
				this.goToPage(destPage,myGoToObject.getParams(),myGoToObject.getTransitionModel(),true);
			} else {
				// A NEXTPAGE past the end of a column continues at page 0 of the next column.
				if(myGoToObject.getType() == GoToType.NEXTPAGE) {
					columnNumber++;
					pageNumber = 0;
					destPage = this.getCurrentApplication().getPage(0,columnNumber,pageNumber);
					if(destPage != null) {
						this.goToPage(destPage,myGoToObject.getParams(),
								myGoToObject.getTransitionModel(),true);

					}
				}
			}
		}else if(myGoToObject.getType() == GoToType.BACK){
			// Returning to the start position clears the history, so the next Back asks to exit.
			if(this.mfirstPageIndex.first==columnNumber&&
					this.mfirstPageIndex.second==pageNumber){
				this.historyPage=null;
			}	
			destPage = this.getCurrentApplication().getPage(0,columnNumber,pageNumber);
			if(destPage != null){
				this.goToPage(destPage,myGoToObject.getParams(),
						myGoToObject.getTransitionModel(),false);

			}
		}


	}


	
	/**
	 * Returns true only if the last entry resolves to a page; that entry is removed even when it
	 * does not, and onKeyDown then offers to exit.
	 */
	private boolean goBackPage(){
		
		boolean retVal=false;		
		GotoObject myGoToObject=null;
		if(this.historyPage!=null&&this.historyPage.size()>0){
			myGoToObject=this.historyPage.getLast();
			if(myGoToObject==null){
				retVal=false;
			}else{
				myGoToObject.setType(GoToType.BACK);
				this.historyPage.removeLast();
				Page destPage_=this.getCurrentApplication().getPage(0,myGoToObject.getPageId());
				if(destPage_!=null){
					
				int columnNumber=destPage_.getColumn().getNumber();
				int pageNumber=destPage_.getNumber();
				
				if(this.mfirstPageIndex.first==columnNumber&&
						this.mfirstPageIndex.second==pageNumber){
					this.historyPage=null;
				}
				this.goToPage(destPage_,myGoToObject.getParams(),
						myGoToObject.getTransitionModel(),false);
				retVal=true;
				}
			}
		}
		return retVal;
	}

	@Override
	public void downloadCompleted(String url) {
		// Called after showDocument's download; showDocument now finds the file and opens it.
		this.showDocument(url);	
	}

	@Override
	public void downloadError(String msg) {
		this.showDialog(DialogType.SHOW_MESSAGE, null,
				this.getString(R.string.error_download));
	}

	@Override
	public void deviceOffLine() {
		this.showDialog(DialogType.SHOW_MESSAGE, null,
				this.getString(R.string.error_connection2));
	}

	/**
	 * String Proximity To int.
	 */
	private int stringProximityToInt(String prox) {
		// "unknow" gives 0, "immediate" 1, "near" 2, "far" 3 and "customRange" 4; any other string
		// gives -1.
		int result = -1;
		if (prox.equals("unknow")) {
			result = 0;
		} else if (prox.equals("immediate")) {
			result = 1;
		} else if (prox.equals("near")) {
			result = 2;
		} else if (prox.equals("far")) {
			result = 3;
		} else if (prox.equals("customRange")) {
			result = 4;
		}
		return result;
	}

	/**
	 * show toast from annotation.
	 */
	public void showToast(final String toast) {
		// Posts to the UI thread so annotations can call it from any thread.
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(TabletizeActivity.this, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void goToPage(Page pageModel,HashMap<String, String> pageJsonParams,
			PageTransitionAnimationModel transitionModel,Boolean insertHistory) {

		Intent videostop=new Intent();
		videostop.setAction("stopVideo");	
		mBroadcastManager.sendBroadcast(videostop);

		try {
			this.stopDisconnectTimer();
		} catch (Exception e) {
		}
		// Dropping the callback means a jump scheduled by the previous page cannot fire; a null
		// page returns only after video and timer are stopped.
		this.disconnectCallback = null;
		if(pageModel == null) {
			return;
		}
		// if jumpTo is set schedule the automatic jump
		if(pageModel.getJumpTo()!=null && !pageModel.getJumpTo().equals("")){

			// save current GotoObject
			this.objGoToTimer=new GotoObject();

			objGoToTimer.setPageId(pageModel.getJumpTo());

			//set jumpTime
			this.jumpTime=Long.valueOf(pageModel.getJumpTime())*1000L;
				this.goToInternalFunc(objGoToTimer, this);
			}



		this.mCurrentTransition = transitionModel;
		// check if exist transition Appl
		if(((this.mCurrentTransition == null) || (this.mCurrentTransition
				.getTimeMillis() <= 0)) && (this.transitionApplication != null)){
			this.mCurrentTransition = this.transitionApplication;
		}

		// Clears parameters from the previous visit before the new ones are merged in.
		pageModel.setPageJsonParams(null);


		if(pageModel.getDatabase() != null) {
			// during change page get JsonParams for page
			if(pageJsonParams == null){
				pageJsonParams = new HashMap<String,String>();
			}		
			// Database fields are merged into the parameters, which are created if none were
			// passed.
			pageJsonParams = this.getPageParamsFromDatabase(pageModel.getDatabase(),
					pageModel.getFilterValue(),pageJsonParams);
		}

		if (pageModel != null) {
			// imposto la durata dell animazione

			if(this.mCurrentTransition != null) {
				pageModel.setTransitionAnimationDelay(this.mCurrentTransition
						.getTimeMillis());
			} else {
				pageModel.setTransitionAnimationDelay(0);
			}

			if ((pageJsonParams != null) && (pageJsonParams.size() > 0)) {
				pageModel.setPageJsonParams(pageJsonParams);
			}

			// Nothing is loaded when the target already is the current page; otherwise the current
			// page is pushed onto history before checkPageSource.
			if((this.mPageScroller != null) && ((this.mPageScroller
					.getCurrentPageIndex() == null)
					|| (this.mPageScroller
							.getCurrentPageIndex().first != pageModel
							.getColumn()
							.getNumber())
							|| (this.mPageScroller
									.getCurrentPageIndex().second != pageModel
									.getNumber()))) {

				Page currentPage = null;
				Pair<Integer, Integer> actual = this.mPageScroller
						.getCurrentPageIndex();
				if(actual != null) {
					currentPage = this.getCurrentApplication().getDocumentByNumber(0)
							.getColumnByNumber(actual.first)
							.getPageByNumber(actual.second);
				}
				
				if(insertHistory){
				

				GotoObject gotoObj=new GotoObject();
				
				if(currentPage!=null){

					// The entry stores the outgoing page's id and parameters with no transition,
					// so Back replays them with the default.
					gotoObj.setParams(currentPage.getPageJsonParams());
					gotoObj.setPageId(currentPage.getPageId());
					gotoObj.setTransitionModel(null);
					if(this.historyPage==null){
					this.historyPage=new LinkedList<GotoObject>();
					}
					if(this.historyPage.size()>SIZEHISTORY){
						this.historyPage.removeFirst();	
					}
					this.historyPage.add(gotoObj);
				}
				}
				this.checkPageSource(pageModel);
			}
		}
	}

	private HashMap<String, String> getPageParamsFromDatabase(String database,
																String value,HashMap<String, String> pageJsonParams) {


		// An unparsable description leaves the parameters unchanged. The record whose _id equals
		// the page's filter value is fetched, and every field of its first result is copied as a
		// string, a Boolean true becoming "true".
		HashMap<String, String> dbMap = null;
		try {
			dbMap = JSONUtils.jsonObjectStringToMap(database);
		} catch (Exception e) {

		}

		dbMap=this.checkIdandXmlCase(dbMap);
		if(dbMap != null) {

			String dbType = dbMap.get("dbType");
			String dataSource = dbMap.get("dataSource");
			String dbName = dbMap.get("dbName");

			CouchBaseManager couchManager = CouchBaseManager.getIstance(
					this.getFilesDir(), this.getApplicationContext());
			ResultQueryCouchBase record = couchManager.getObjectByValue(value,
					"_id", dataSource, dbType,dbName, null);

			if(record.getState() == ResultQueryCouchBase.State.ok) {
				ArrayList<CouchBaseServerData> data = record.getQueryData();
				if(data != null && data.size() > 0) {
					CouchBaseServerData recordData = data.get(0);
					for(String key : recordData.getDataMap().keySet()) {
						Object obj = recordData.getDataMap().get(key);
						if(obj instanceof String) {
							pageJsonParams.put(key,(String) recordData.getDataMap().get(key));
						} else {
							String objToString=obj.toString();
							pageJsonParams.put(key,objToString);
						}
					}
				}
			}
		}
		return pageJsonParams;

	}

	/**
	 * If the page's description carries an "id" that also names an application database, that
	 * application entry replaces it, so the data source is configured only once.
	 */
	private HashMap<String,String> checkIdandXmlCase(HashMap<String,String> db) {

		// unparsable database description
		if(db == null){
			return db;
		}

		//getCurrentApplication
		ArrayList<HashMap<String,String>> dbArray=this.getCurrentApplication().getDbArray();
		String idFileXml;

		//search id in DbArray
		idFileXml=db.get(KEY_APP_DB_ID);

		if(idFileXml!=null &&dbArray!=null){
			for(HashMap<String,String> dbrecord:dbArray){

				if(dbrecord.containsKey(KEY_APP_DB_ID)){
					String idRecord=dbrecord.get(KEY_APP_DB_ID);
					if(idRecord.equals(idFileXml)){
						// set other parameters
						return this.checkSourceType(dbrecord,idFileXml);
					}
				}
			}
		}
		return db;
	}

	/**
	 * XML sources read from a local database named "db_" plus the id, so id "products" gives
	 * "db_products"; the name is put into the map passed in.
	 */
	private HashMap<String,String> checkSourceType(HashMap<String,String> dbrecord,String idFileXml) {
		if(dbrecord.containsKey(KEY_APP_DB_SOURCETYPE)){
			String sourceType=dbrecord.get(KEY_APP_DB_SOURCETYPE);
			if(sourceType.equals(KEY_APP_DB_TYPEXML)){
				// calculate dataSource name
				String localName="db_"+idFileXml;
				dbrecord.put("dataSource",localName);
			}
		}
		return dbrecord;
	}

	/**
	 * Checks if is play audio if background.
	 * 
	 * @return the playAudioIfBackground
	 */
	public boolean isPlayAudioIfBackground() {
		return this.playAudioIfBackground;
	}

	/**
	 * Sets the play audio if background.
	 * 
	 * @param playAudioIfBackground
	 *            the playAudioIfBackground to set
	 */
	public void setPlayAudioIfBackground(boolean playAudioIfBackground) {
		this.playAudioIfBackground = playAudioIfBackground;
	}

	/**
	 * Gets the stickies visibile ids.
	 * 
	 * @return the stickiesVisibileIds
	 */
	public ArrayList<String> getStickiesVisibileIds() {
		return this.stickiesVisibileIds;
	}

	/**
	 * Sets the stickies visibile ids.
	 * 
	 * @param stickiesVisibileIds
	 *            the stickiesVisibileIds to set
	 */
	public void setStickiesVisibileIds(ArrayList<String> stickiesVisibileIds) {
		this.stickiesVisibileIds = stickiesVisibileIds;
	}

	/**
	 * Gets the current mastro.
	 * 
	 * @return the currentMastro
	 */
	public String getCurrentMastro() {
		return this.currentMastro;
	}

	/**
	 * Sets the current mastro.
	 * 
	 * @param currentMastro
	 *            the currentMastro to set
	 */
	public void setCurrentMastro(String currentMastro) {
		this.currentMastro = currentMastro;
	}
}
