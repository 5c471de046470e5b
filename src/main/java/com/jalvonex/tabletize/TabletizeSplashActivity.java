/*
 * Shows a splash screen while the app's content is made ready, then hands off to
 * TabletizeActivity. onCreate takes a document entry from the launch extras or the shared app
 * config, checks the screen orientation against the configured list and decodes a splash bitmap
 * sized to the screen. onResume calls initializing, which either starts the JSON parser at once or
 * first fetches and CRC-checks expansion files through the downloader service callbacks.
 * parsingCompleted then passes the parsed application to applicationUpdated, which queues missing
 * resources in a TabletizeDownloadTask or launches directly. Progress from the parser, the
 * download task, the downloader service and local broadcasts all goes to the same bar and status
 * label, while isLoading, the static download task and mIsLaunchSuspended keep steps from running
 * twice.
 */
package com.jalvonex.tabletize;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RoundRectShape;
import android.os.AsyncTask;
import android.os.AsyncTask.Status;
import android.os.Bundle;
import android.os.Messenger;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.android.vending.expansion.zipfile.ZipResourceFile;
import com.android.vending.expansion.zipfile.ZipResourceFile.ZipEntryRO;
import com.jalvonex.tabletize.ATabletizeAppConfig.TabletizeConfigFactory;
import com.jalvonex.tabletize.commons.ITabletizeJSONParser;
import com.jalvonex.tabletize.commons.TabletizeApplication;
import com.jalvonex.tabletize.commons.TabletizeBitmapCache;
import com.jalvonex.tabletize.commons.TabletizeDownloadManager;
import com.jalvonex.tabletize.commons.TabletizeDownloadTask;
import com.jalvonex.tabletize.commons.TabletizeJSONParserThread;
import com.jalvonex.tabletize.commons.TabletizeParserResult;
import com.jalvonex.tabletize.database.Application;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.database.TabletizeDatabaseManager;
import com.jalvonex.tabletize.database.TabletizeDownloadItem;
import com.jalvonex.tabletize.expansiondownload.SampleDownloaderService;
import com.jalvonex.tabletize.localnotification.LocalNotificationBuilder;
import com.jalvonex.tabletize.logger.TabletizeLog;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.DeviceUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.zip.CRC32;

/**
 * Serves as the callback target for the JSON parser thread, the expansion downloader client and
 * the resource download task; several callbacks post their view updates through runOnUiThread.
 */
public class TabletizeSplashActivity extends Activity implements ITabletizeJSONParser, IDownloaderClient, TabletizeDownloadTask.ITabletizeDownloadListener {

	/**
	 * Last downloader state seen; onDownloadStateChanged acts only when a new value differs from
	 * it, so the same state repeated in a row is handled once.
	 */
	private int mState;

	/**
	 * Client stub for the expansion downloader service; null until initializing needs a download,
	 * then connected in onStart and disconnected in onStop and onDestroy.
	 */
	private IStub mDownloaderClientStub;
	/**
	 * Set in onDestroy; the validation task checks it after each read chunk and in onPostExecute,
	 * so it stops without starting the parser.
	 */
	private boolean mCancelValidation;

	/**
	 * Static, so a download started by one instance is still seen by the next; onResume and
	 * startJSONParser skip their work while it runs, and the back key clears it.
	 */
	private static TabletizeDownloadTask mDownloadTask = null;
	/**
	 * True once a document entry taken from the launch extras has been installed in the app
	 * config.
	 */
	private boolean mOpenNewDoc = false;

	/**
	 * True from startJSONParser until parsingCompleted or the back key; blocks a second parse when
	 * the activity resumes during one.
	 */
	private boolean isLoading = false;

	private ProgressBar mBar;
	private TabletizeJSONParserThread mParser;
	private final static String TAG = "TabletizeSplashActivity";

	private String language;
	/**
	 * Permitted orientations from the app config, matched against ActivityInfo SCREEN_ORIENTATION
	 * constants.
	 */
	private int[] orientationInit;
	/**
	 * True when the config lists permitted orientations; launchTabletizeActivity runs
	 * checkRotation only when it is false.
	 */
	private boolean testScreenOrientation;
	/**
	 * Briefly holds a Configuration orientation, then an ActivityInfo SCREEN_ORIENTATION constant
	 * used to pick the splash resource and the decode size.
	 */
	private int orientation;
	private Bitmap splashBm;
	/**
	 * Set when onCreate requested a different orientation; onResume then starts nothing in this
	 * instance, since a change of requested orientation can recreate the activity.
	 */
	private boolean resetOrientation = false;
	/**
	 * Receives the local progress actions registered in setBroadcastReceiver; unregistered in
	 * onDestroy.
	 */
	private BroadcastReceiver mProgressBroadcastReceiver;
	private TextView mStatusText;

	/**
	 * Proxy to the downloader service, built once the service connects.
	 */
	private IDownloaderService mRemoteService;

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// Requests a 32-bit window format and a dithered background before the content view is
		// inflated; onAttachedToWindow repeats the same settings.
		getWindow().setFormat(PixelFormat.RGBA_8888);
		getWindow().getDecorView().getBackground().setDither(true);

		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splashscreen);

		mBar = (ProgressBar) findViewById(R.id.splash_bar);
		mStatusText = (TextView) findViewById(R.id.status_label);
		ImageView splashIV = (ImageView) findViewById(R.id.splash_image);
		resetOrientation = false;
		// Hook that runs before any use of TabletizeConfigFactory below, so a subclass can prepare
		// the factory first.
		initConfigFactory();

		Bundle extra = getIntent().getExtras();
		// findDocumentEntry also strips the entry keys from the intent, so the same entry is not
		// picked up again on a later read.
		TabletizeDocumentEntry doc = findDocumentEntry(extra);

		// An entry from the extras replaces the configured one; with none, the entry already in
		// the config drives the splash image.
		if (doc != null) {
			mOpenNewDoc = true;
			TabletizeConfigFactory.getFactory().getAppConfig().setDocumentEntry(doc);
		} else {
			doc = TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry();
		}

		setBroadcastReceiver();
		initLanguage();
		testScreenOrientation = false;
		DisplayMetrics dm = new DisplayMetrics();
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		int screen_width = dm.widthPixels;
		int screen_height = dm.heightPixels;
		if (TabletizeConfigFactory.getFactory().getAppConfig().getScreenOrientation() != null) {
			orientationInit = TabletizeConfigFactory.getFactory().getAppConfig().getScreenOrientation();
			// The current Configuration orientation becomes a sensor portrait or sensor landscape
			// constant so it can be matched against the permitted list.
			orientation = DeviceUtils.getActivityOrientation(this);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

			boolean permittedOrientation = false;
			// Stops at the first match; an empty permitted list leaves permittedOrientation false
			// and forces the default orientation.
			for (int i = 0; i < orientationInit.length && !permittedOrientation; i++) {
				if (orientationInit[i] == orientation) {
					permittedOrientation = true;
				}
			}
			if (!permittedOrientation) {
				resetOrientation = true;
				orientation = TabletizeConfigFactory.getFactory().getAppConfig().getDefaultScreenOrientation();
				// Requests the configured default orientation; resetOrientation set just above
				// makes onResume skip starting work in this instance.
				this.setRequestedOrientation(orientation);
			}
			testScreenOrientation = true;
		}
		// Without a configured list the current orientation is only recorded as sensor portrait or
		// sensor landscape, with no request made.
		if (!testScreenOrientation) {
			orientation = DeviceUtils.getActivityOrientation(this);
			if (orientation == Configuration.ORIENTATION_PORTRAIT) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
		}

		// Drops any bitmap cached under this key by an earlier run before a new one is decoded.
		TabletizeBitmapCache.getSharedCache(this).removeBitmapFromCache("splashMY1");
		// A document entry with a loading-view file uses that file; otherwise a non-store app
		// falls back to a packaged splash resource, and a store app gets no image.
		if (doc != null && doc.getLoadingViewPath() != null) {
			File imgFileS = new File(doc.getLoadingViewPath());
			if (imgFileS.exists()) {
				BitmapFactory.Options image = new BitmapFactory.Options();
				int height = screen_height;
				int width = screen_width;

				// The first decode pass reads only the image dimensions, so no pixel memory is
				// allocated.
				image.inJustDecodeBounds = true;
				// For portrait, width and height are swapped when the display reports landscape
				// metrics.
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
					if (width > height) {
						int x = width;
						width = height;
						height = x;
					}
				}

				BitmapFactory.decodeFile(imgFileS.getPath(), image);
				int oWidth = image.outWidth;
				int oHeight = image.outHeight;

				// Fits the target box to the image's aspect ratio. Example: a 1080x1920 portrait
				// target and a 1536x2048 image give width = 1920*1536/2048 = 1440 with height
				// 1920. A zero decoded size, as for an unreadable file, leaves the screen size
				// unchanged.
				if (width > height && oWidth > 0) {
					height = (width * oHeight) / oWidth;
				} else {
					if (oHeight > 0) {
						width = (height * oWidth) / oHeight;
					}
				}

				// calculateInSampleSize derives the decode subsampling from the bounds just read
				// and the fitted target size.
				image.inSampleSize = BitmapUtils.calculateInSampleSize(image, width, height);

				// Decode bitmap with inSampleSize set
				image.inJustDecodeBounds = false;

				// The second pass decodes pixels and can return null; only a non-null bitmap is
				// cached, but the view receives the result either way.
				splashBm = BitmapFactory.decodeFile(imgFileS.getPath(), image);
				if (splashBm != null) {
					TabletizeBitmapCache.getSharedCache(this).addBitmapToAllCache("splashMY1", splashBm);
				}
				splashIV.setImageBitmap(splashBm);
				splashIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
			}
		} else {
			// Store builds whose document has no loading image show no splash bitmap.
			if (!TabletizeConfigFactory.getFactory().getAppConfig().isStore()) {
				BitmapFactory.Options image = new BitmapFactory.Options();
				int height = screen_height;
				int width = screen_width;

				image.inJustDecodeBounds = true;
				// Width and height are swapped for any portrait orientation before sizing.
				if (orientation == ActivityInfo.SCREEN_ORIENTATION_PORTRAIT || orientation == ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT) {
					int x = width;
					width = height;
					height = x;
				}

				// getSplashScreenId receives the orientation, so the packaged splash chosen
				// matches it.
				BitmapFactory.decodeResource(getResources(), TabletizeConfigFactory.getFactory().getAppConfig()
						.getSplashScreenId(orientation), image);
				int oWidth = image.outWidth;
				int oHeight = image.outHeight;

				if (width > height && oWidth > 0) {
					height = (width * oHeight) / oWidth;
				} else {
					if (oHeight > 0) {
						width = (height * oWidth) / oHeight;
					}
				}

				image.inSampleSize = BitmapUtils.calculateInSampleSize(image, width, height);

				// Decode bitmap with inSampleSize set
				image.inJustDecodeBounds = false;

				splashBm = BitmapFactory.decodeResource(getResources(), TabletizeConfigFactory.getFactory()
						.getAppConfig().getSplashScreenId(orientation), image);
				TabletizeBitmapCache.getSharedCache(this).removeBitmapFromCache("splashMY2");
				if (splashBm != null) {
					TabletizeBitmapCache.getSharedCache(this).addBitmapToAllCache("splashMY2", splashBm);
				}
				splashIV.setImageBitmap(splashBm);
				splashIV.setScaleType(ImageView.ScaleType.CENTER_CROP);
				((TabletizeApplication) this.getApplication()).setLoadingBitmap(splashBm);
			}
		}

	}

	/**
	 * Empty by default; a subclass can override it to prepare the config factory before onCreate
	 * reads it.
	 */
	protected void initConfigFactory() {

	}

	/**
	 * Records the downloader state; an unchanged value is a no-op.
	 */
	private void setState(int newState) {
		if (mState != newState) {
			mState = newState;
		}
	}

	@Override
	protected void onResume() {

		super.onResume();

		// When onCreate has just requested another orientation, nothing starts here.
		if (!resetOrientation) {
			final TabletizeApplication app = (TabletizeApplication) this.getApplication();
			// A launch deferred because the screen was off resumes with the application stored in
			// TabletizeApplication and is reported as a success.
			if (mIsLaunchSuspended) {
				mIsLaunchSuspended = false;
				if (app.getCurrentApplication() != null) {
					launchTabletizeActivity(app.getCurrentApplication(), true);
				}
			} else {
				// Work starts only when no resource download from this or an earlier instance is
				// running.
				if (mDownloadTask == null || !mDownloadTask.isRunning()) {
					TabletizeDocumentEntry doc = null;

					// The entry is read again because onNewIntent may have replaced the intent
					// with one that carries a new entry.
					Bundle extra = getIntent().getExtras();
					if (extra != null && extra.containsKey(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY)) {
						try {
							doc = (TabletizeDocumentEntry) extra
									.getSerializable(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY);
						} catch (Exception e) {
						}
					}

					// Compares entries by reference, not by content.
					if (doc != null && TabletizeConfigFactory.getFactory().getAppConfig().getDocumentEntry() != doc) {
						mOpenNewDoc = true;
						TabletizeConfigFactory.getFactory().getAppConfig().setDocumentEntry(doc);
					}

					// The returned instance is not kept; only the call itself matters here, made
					// before parsing or downloading begins.
					TabletizeDownloadManager.getInstance(this);					
					// isLoading prevents a second parse when the activity resumes while one is in
					// progress.
					if (!isLoading) {
						initializing();
					}
				}
			}
		}
	}

	/**
	 * Every action may carry the extras done, msg, progress and max; an absent int extra reads as
	 * -1 and is ignored.
	 */
	private void setBroadcastReceiver() {
		IntentFilter iFilter = new IntentFilter();
		iFilter.addAction("broadcast");
		iFilter.addAction("extract");
		iFilter.addAction("download");
		iFilter.addAction("showProgress");

		mProgressBroadcastReceiver = new BroadcastReceiver() {
			public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
				boolean done = intent.getBooleanExtra("done", false);
				String msg = intent.getStringExtra("msg");
				// A done message only updates the label and leaves the bar untouched; the catch
				// absorbs any failure while setting it.
				if (done) {
					if (msg != null) {
						try {
							mStatusText.setText(msg);
						} catch (Exception e) {
						}
					}
				} else {
					if (action.equals("broadcast")) {
						// For the broadcast action any progress value advances the bar by exactly
						// one step, and a max extra resets the maximum. Example: a max of 40
						// followed by three progress broadcasts shows the parsing label with 3/40.
						int val = intent.getIntExtra("progress", -1);
						if (val != -1) {
							int progress = mBar.getProgress();
							progress++;
							mBar.setProgress(progress);
						}
						val = intent.getIntExtra("max", -1);
						if (val != -1) {
							mBar.setMax(val);
						}
						mStatusText.setText(getString(R.string.splash_status_parsing) + " " + mBar.getProgress() + "/"
								+ mBar.getMax());
					} else if (action.equals("extract")) {
						// The extract action carries absolute values, and both must be present
						// before the bar changes.
						int max = intent.getIntExtra("max", -1);
						int progress = intent.getIntExtra("progress", -1);
						if (msg != null) {
							mStatusText.setText(msg);
						}
						if (max != -1 && progress != -1) {
							mBar.setMax(max);
							mBar.setProgress(progress);
							mStatusText.setText((msg != null ? msg + " " : "") + mBar.getProgress() + "/" + mBar.getMax());
						}
					} else if (action.equals("showProgress")) {
						// showProgress swaps in the themed bar drawable and makes the bar and
						// label visible.
						showProgressAndTitle();
					}

				}
			}
		};

		try {
			// Registration errors are swallowed, leaving the splash without broadcast progress.
			DeviceUtils.registerOwnReceiver(this, mProgressBroadcastReceiver, iFilter);
		} catch (Exception e) {

		}
	}

	/**
	 * Reads a document entry from two extras; when both are present the storeEntry value wins
	 * because it is read last. Each key is removed from the bundle and from the activity intent,
	 * so later reads of the intent do not see it. A value of the wrong type is caught and leaves
	 * doc unchanged.
	 */
	private TabletizeDocumentEntry findDocumentEntry(Bundle extra) {
		TabletizeDocumentEntry doc = null;
		if (extra != null) {
			if (extra.containsKey(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY)) {
				try {
					doc = (TabletizeDocumentEntry) extra.getSerializable(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY);
				} catch (Exception e) {
				}
				extra.remove(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY);
				this.getIntent().removeExtra(LocalNotificationBuilder.KEY_APPDOCUMENTENTRY);
			}

			if (extra.containsKey("storeEntry")) {
				try {
					doc = (TabletizeDocumentEntry) extra.getSerializable("storeEntry");
				} catch (Exception e) {
				}
				extra.remove("storeEntry");
				this.getIntent().removeExtra("storeEntry");
			}
		}
		return doc;
	}

	/**
	 * The new drawable receives the previous drawable's bounds so the bar keeps its current size.
	 */
	private void showProgressAndTitle() {

		Drawable draw = createDrawableForBar();
		if (draw != null) {
			Rect rect = mBar.getProgressDrawable().getBounds();
			mBar.setProgressDrawable(draw);
			mBar.getProgressDrawable().setBounds(rect);
		}

		mStatusText.setTextColor(getStatusTextColor());
		mBar.setVisibility(View.VISIBLE);
		mStatusText.setVisibility(View.VISIBLE);
	}

	/**
	 * Store apps read the color from preferences named by their app id, other apps from
	 * sharedStore; white is used when no color was saved.
	 */
	private int getStatusTextColor() {
		boolean isStore = TabletizeConfigFactory.getFactory().getAppConfig().isStore();
		SharedPreferences sharedPrefs;
		if (isStore) {
			String appId = TabletizeConfigFactory.getFactory().getAppConfig().getAppId();
			sharedPrefs = getSharedPreferences(appId, Context.MODE_PRIVATE);
		} else {
			sharedPrefs = getSharedPreferences("sharedStore", Context.MODE_PRIVATE);
		}
		int colorBar = sharedPrefs.getInt("loadingBarColor", Color.WHITE);
		return colorBar;
	}

	/**
	 * Builds the progress bar drawable from two saved colors, defaulting to a white bar and a
	 * black background.
	 */
	public Drawable createDrawableForBar() {

		boolean isStore = TabletizeConfigFactory.getFactory().getAppConfig().isStore();
		SharedPreferences sharedPrefs;
		if (isStore) {
			String appId = TabletizeConfigFactory.getFactory().getAppConfig().getAppId();
			sharedPrefs = getSharedPreferences(appId, Context.MODE_PRIVATE);
		} else {
			sharedPrefs = getSharedPreferences("sharedStore", Context.MODE_PRIVATE);
		}
		int colorBar = sharedPrefs.getInt("loadingBarColor", Color.WHITE);
		int colorBarBg = sharedPrefs.getInt("loadingBgColor", Color.BLACK);

		float roundAngle = 15;
		ShapeDrawable drawable = new ShapeDrawable(new RoundRectShape(new float[] { roundAngle, roundAngle,
				roundAngle, roundAngle, roundAngle, roundAngle, roundAngle, roundAngle }, null, null));
		drawable.getPaint().setStyle(Style.FILL);
		drawable.getPaint().setColor(colorBarBg);
		drawable.setDither(true);
		drawable.getPaint().setAntiAlias(true);
		drawable.getPaint().setDither(true);

		// The paint is switched to stroke after the fill settings, so this layer ends up as a
		// 2-pixel outline in the bar color.
		drawable.getPaint().setStyle(Style.STROKE);
		drawable.getPaint().setStrokeWidth(2);
		drawable.getPaint().setColor(colorBar);

		ShapeDrawable drawableProgress = new ShapeDrawable(new RoundRectShape(new float[] { roundAngle, roundAngle,
				roundAngle, roundAngle, roundAngle, roundAngle, roundAngle, roundAngle }, null, null));
		drawableProgress.getPaint().setStyle(Style.FILL);
		drawableProgress.getPaint().setColor(colorBar);

		// The clip reveals the filled shape from the left in proportion to the drawable's level,
		// which the ProgressBar sets from progress over max.
		ClipDrawable cd = new ClipDrawable(drawableProgress, Gravity.LEFT, ClipDrawable.HORIZONTAL);

		// The clipped fill is the bottom layer and the outline is drawn over it.
		LayerDrawable d = new LayerDrawable(new Drawable[] { cd, drawable });

		d.setDither(true);
		drawableProgress.setDither(true);
		drawableProgress.getPaint().setDither(true);
		drawableProgress.getPaint().setAntiAlias(true);

		return d;

	}

	/**
	 * Language handed to the parser thread.
	 */
	private void initLanguage() {
		language = TabletizeApplication.getConfigLanguageApplication();
	}

	/**
	 * Does nothing while a parse is marked loading or a resource download is running; otherwise
	 * cancels any previous parser and starts a new one with the current intent's forceUpdate
	 * extra.
	 */
	private void startJSONParser() {
		if (!isLoading && (mDownloadTask == null || !mDownloadTask.isRunning())) {
			isLoading = true;
			if (mParser != null) {
				mParser.cancel();
				mParser = null;
			}
			
			if (mParser == null || !mParser.isRunning()) {
				boolean forceUpdate = getIntent().getBooleanExtra("forceUpdate", false);
				mParser = new TabletizeJSONParserThread(this, language, forceUpdate);
				mParser.start();
			}
		}
	}

	/**
	 * Parses at once when assets are unzipped or the expansion files are already present;
	 * otherwise connects the downloader client and asks the service to start, after which the next
	 * steps arrive through onDownloadStateChanged.
	 */
	private void initializing() {

		if (TabletizeConfigFactory.getFactory().getAppConfig().unzipAssets() || ResourceUtils.expansionFilesDelivered()) {
			startJSONParser();
		} else {

			mStatusText.setText(getString(R.string.splash_status_download));

			// The stub is created and connected once per instance.
			if (mDownloaderClientStub == null) {
				mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, SampleDownloaderService.class);
				mDownloaderClientStub.connect(this);
			}
			try {
				Intent launchIntent = this.getIntent();
				// The notification intent reopens this same activity class with the launch action
				// and categories, and CLEAR_TOP brings back an existing instance instead of
				// stacking a new one.
				Intent intentToLaunchThisActivityFromNotification = new Intent(this, this.getClass());
				intentToLaunchThisActivityFromNotification.setFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
				intentToLaunchThisActivityFromNotification.setAction(launchIntent.getAction());

				if (launchIntent.getCategories() != null) {
					for (String category : launchIntent.getCategories()) {
						intentToLaunchThisActivityFromNotification.addCategory(category);
					}
				}

				// Build PendingIntent used to open this activity from
				// Notification
				PendingIntent pendingIntent = PendingIntent.getActivity(this, 0,
						intentToLaunchThisActivityFromNotification, PendingIntent.FLAG_UPDATE_CURRENT);
				// Any other result means the service is fetching files and will report through the
				// client callbacks.
				int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent,
						SampleDownloaderService.class);

				// Nothing to download: go straight to parsing
				if (startResult == DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					startJSONParser();
				}

			} catch (PackageManager.NameNotFoundException e) {
				TabletizeLog.LogError("SPLASHACTIVITY",
						"Cannot find own package! MAYDAY!");
				e.printStackTrace();
			}

		}
	}

	/**
	 * Set when a launch happens with the screen off; onResume retries the launch.
	 */
	private boolean mIsLaunchSuspended = false;
	/**
	 * Keeps notifyInitError from opening a second dialog while one is shown.
	 */
	private boolean isShowingAlert = false;

	/**
	 * Turns a parsed application into a download of its missing resources or a direct launch. It
	 * first stops the parser, and returns at once when a running download already belongs to an
	 * app with the same id.
	 */
	private void applicationUpdated(Application currentApp) {

		if (mParser != null) {
			mParser.setRunning(false);
		}

		if (mDownloadTask != null && (mDownloadTask.getStatus() == Status.RUNNING)) {
			if (mDownloadTask.getTag() != null && (mDownloadTask.getTag() instanceof Application)) {
				Application taskApp = (Application) mDownloadTask.getTag();
				if (taskApp.getAppId().equals(currentApp.getAppId()))
					return;
			}
		} else {
			// A task that is not running is cancelled and its listener removed, so its callbacks
			// no longer reach this activity.
			if (mDownloadTask != null) {
				mDownloadTask.cancel(true);
				mDownloadTask.setListener(null);
			}
		}

		int size;
		

		TabletizeDatabaseManager mDbManager = TabletizeDatabaseManager.getInstance();
		List<TabletizeDownloadItem> mDownloadItems = mDbManager.getDownloadItemsForAppId(currentApp.getId());

		// The array is sized for every download item of the app plus each of the three audio files
		// missing on disk.
		size = mDownloadItems.size();
		String backaudio = currentApp.getBackgroudAudio();
		if (backaudio != null) {
			String downloadPath = ResourceUtils.getResourcePath(backaudio);
			File f = new File(downloadPath);
			if (!f.exists()) {
				size++;
			}
		}

		String firstSound = currentApp.getFirstSound();
		if (firstSound != null) {
			String downloadPath = ResourceUtils.getResourcePath(firstSound);
			File f = new File(downloadPath);
			if (!f.exists()) {
				size++;
			}
		}

		String secondSound = currentApp.getSecondSound();
		if (secondSound != null) {
			String downloadPath = ResourceUtils.getResourcePath(secondSound);
			File f = new File(downloadPath);
			if (!f.exists()) {
				size++;
			}
		}

		// preparing parameters for download task
		HashMap<String, Object>[] paramList = new HashMap[size];

		int i;
		// Each item whose file is missing becomes a map of url, path and, when its page is found,
		// the parent Page.
		for (i = 0; i < mDownloadItems.size(); i++) {
			TabletizeDownloadItem downloadItem = mDownloadItems.get(i);
			File file = new File(downloadItem.getPath());
			if (!file.exists()) {
				HashMap<String, Object> itemP = new HashMap<String, Object>();
				String urlReplace = downloadItem.getUrl();
				// Spaces in URLs are encoded, so a b.jpg becomes a%20b.jpg.
				urlReplace = urlReplace.replace(" ", "%20");
				itemP.put("url", urlReplace);
				itemP.put("path", downloadItem.getPath());
				String pageId = downloadItem.getPageId();

				if (pageId != null) {
					Page parent = currentApp.getPage(0, pageId);
					if (parent != null) {
						itemP.put("page", parent);
					}
				}

				paramList[i] = itemP;
			}
		}

		// Audio entries continue at the index where the item loop stopped and are tied to the
		// first page; without a first page they are not added.
		if (backaudio != null) {
			String downloadPath = ResourceUtils.getResourcePath(backaudio);
			File f = new File(downloadPath);
			if (!f.exists()) {
				Page p = currentApp.getFirstPage();
				if (p != null) {
					HashMap<String, Object> itemP = new HashMap<String, Object>();
					String urlReplace = backaudio;
					urlReplace = urlReplace.replace(" ", "%20");
					itemP.put("url", urlReplace);
					itemP.put("path", downloadPath);
					itemP.put("page", p);
					paramList[i] = itemP;
					i++;
				}

			}
		}

		if (firstSound != null) {
			String downloadPath = ResourceUtils.getResourcePath(firstSound);
			File f = new File(downloadPath);
			if (!f.exists()) {
				Page p = currentApp.getFirstPage();
				if (p != null) {
					HashMap<String, Object> itemP = new HashMap<String, Object>();
					String urlReplace = firstSound;
					urlReplace = urlReplace.replace(" ", "%20");
					itemP.put("url", urlReplace);
					itemP.put("path", downloadPath);
					itemP.put("page", p);
					paramList[i] = itemP;
					i++;
				}

			}
		}

		if (secondSound != null) {
			String downloadPath = ResourceUtils.getResourcePath(secondSound);
			File f = new File(downloadPath);
			if (!f.exists()) {
				Page p = currentApp.getFirstPage();
				if (p != null) {
					HashMap<String, Object> itemP = new HashMap<String, Object>();
					String urlReplace = secondSound;
					urlReplace = urlReplace.replace(" ", "%20");
					itemP.put("url", urlReplace);
					itemP.put("path", downloadPath);
					itemP.put("page", p);
					paramList[i] = itemP;
					i++;
				}

			}
		}

		boolean streaming = false;
		if (streaming && mDownloadTask != null) {
			mDownloadTask.setListener(null);
		}

		// With something to fetch and a connection, the download task runs and onDownloadCompleted
		// launches later with its outcome. Offline, the app launches at once, marked unsuccessful
		// when any entry is present.
		if (paramList.length > 0) {
			if (RemoteUtils.isConnected()) {
				// The tag carries the application so onDownloadCompleted can pass it to the
				// launch.
				mDownloadTask = new TabletizeDownloadTask();
				mDownloadTask.setListener(this);
				mDownloadTask.setTag(currentApp);
				mDownloadTask.execute(paramList);
				if (streaming)
					launchTabletizeActivity(currentApp, true);
			} else {

				boolean missing = false;
				for (i = 0; i < paramList.length; i++) {
					// entries stay empty for resources already on disk
					if (paramList[i] != null) {
						Log.i("ResourcesNotFound", "url:" + paramList[i].get("url"));
						missing = true;
					}
				}

				if (streaming) {
					launchTabletizeActivity(currentApp, true);
				} else
					launchTabletizeActivity(currentApp, !missing);
			}
		} else {
			// Nothing to download, so the launch happens immediately as a success.
			launchTabletizeActivity(currentApp, true);
		}
	}

	/**
	 * Stores the application in TabletizeApplication, then either starts TabletizeActivity and
	 * finishes, or, with the screen off, only marks the launch suspended for onResume. A null
	 * application does nothing.
	 */
	private void launchTabletizeActivity(Application mCurrentApp, boolean outcome) {
		if (mCurrentApp != null) {

			if (!testScreenOrientation)
				checkRotation();

			PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
			boolean screenOn = pm.isScreenOn();
			TabletizeApplication appContext = (TabletizeApplication) this.getApplication();
			appContext.setCurrentApplication(mCurrentApp);
			if (!screenOn) {
				mIsLaunchSuspended = true;
			} else {
				mBar.setVisibility(View.GONE);
				// CLEAR_TOP removes activities above an existing TabletizeActivity; the outcome
				// extra tells it whether all resources arrived.
				final Intent startintent = new Intent(TabletizeSplashActivity.this, TabletizeActivity.class);
				startintent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				startintent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startintent.putExtra("outcome", outcome);
				startActivity(startintent);
				// A fade-in is applied in place of the default transition that NO_ANIMATION
				// suppresses.
				overridePendingTransition(R.anim.fade_in, 0);
				TabletizeSplashActivity.this.finish();
			}
		}
	}

	/**
	 * Matches the stored orientation against the permitted list as onCreate does and requests the
	 * default when it is not listed.
	 */
	private void checkRotation() {
		if (TabletizeConfigFactory.getFactory().getAppConfig().getScreenOrientation() != null) {
			int[] orientationInit = TabletizeConfigFactory.getFactory().getAppConfig().getScreenOrientation();
			// A stored value of 1 maps to sensor portrait; every other value maps to sensor
			// landscape.
			if (orientation == 1) {
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
			} else
				orientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;

			boolean imPermitted = false;
			for (int i = 0; i < orientationInit.length && !imPermitted; i++) {
				if (orientationInit[i] == orientation) {
					imPermitted = true;
				}
			}
			if (!imPermitted) {
				orientation = TabletizeConfigFactory.getFactory().getAppConfig().getDefaultScreenOrientation();
				// With SCREEN_ORIENTATION_UNSPECIFIED no orientation is requested.
				if (orientation != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
					this.setRequestedOrientation(orientation);
				}
			}
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

	}

	@Override
	protected void onNewIntent(Intent intent) {

		super.onNewIntent(intent);
		// Keeps the new intent so onResume and startJSONParser read its extras.
		setIntent(intent);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	public void onStart() {
		// Reconnects the downloader client stub when initializing has created one.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.connect(this);
		}
		super.onStart();
	}

	@Override
	protected void onStop() {
		// Paired with the connect in onStart.
		if (null != mDownloaderClientStub) {
			mDownloaderClientStub.disconnect(this);
		}
		super.onStop();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back cancels the parser and the download task and clears the static task before the
		// default handling, so the next launch starts fresh. Clearing the tag first makes
		// onDownloadCompleted skip the launch if it still fires.
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			isLoading = false;
			if (mParser != null) {
				mParser.cancel();
				mParser.setContext(null);
				mParser = null;
			}

			if (mDownloadTask != null) {
				mDownloadTask.setTag(null);
				mDownloadTask.cancel(true);
				mDownloadTask.setListener(null);
				mDownloadTask = null;
			}
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onDestroy() {
		// Both cleanups are wrapped because the stub is null unless a download was started and the
		// receiver may not have been registered.
		super.onDestroy();
		try {
			mDownloaderClientStub.disconnect(this);
		} catch (Exception e2) {
		}

		try {
			this.unregisterReceiver(mProgressBroadcastReceiver);
		} catch (Exception e2) {
		}

		// Stops a running validation loop and keeps its onPostExecute from starting the parser.
		mCancelValidation = true;
		if (mParser != null) {
			if (mParser.isRunning()) {
				mParser.cancel();
			}
			mParser.setContext(null);
			mParser = null;
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	/**
	 * Yes retries from initializing and No finishes the splash; the dialog cannot be cancelled, so
	 * one of the two must be chosen.
	 */
	private void showParserError(String title, String errString) {

		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TabletizeSplashActivity.this);

		alertDialogBuilder.setTitle(title);

		alertDialogBuilder.setMessage(errString).setCancelable(false)
				.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						initializing();
					}
				}).setNegativeButton(getString(R.string.no), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						TabletizeSplashActivity.this.finish();
					}
				});

		AlertDialog alertDialog = alertDialogBuilder.create();

		alertDialog.show();
	}
	
	/**
	 * OK finishes the activity.
	 */
	private void notifyInitError(String string) {

		if (!isShowingAlert) {
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(TabletizeSplashActivity.this);

			alertDialogBuilder.setTitle(getString(R.string.alert_error));

			alertDialogBuilder.setMessage(string).setCancelable(false).setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int id) {
					isShowingAlert = false;
					TabletizeSplashActivity.this.finish();

				}
			});

			AlertDialog alertDialog = alertDialogBuilder.create();

			alertDialog.show();
			isShowingAlert = true;
		}
	}
	
    /**
     * Checks each configured expansion file in the background: it must exist with the expected
     * size, and every zip entry that stores a CRC must match the CRC of its uncompressed bytes.
     */
    void validateXAPKZipFiles() {
    	
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {
            @Override
            protected void onPreExecute() {
            	mBar.setProgress(0);
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                for (TabletizeXAPKFile xf : TabletizeConfigFactory.getFactory().getAppConfig().getAPKFiles()) {
                    String fileName = Helpers.getExpansionAPKFileName(TabletizeSplashActivity.this, xf.mIsMain, xf.mFileVersion);
                    // A missing or wrongly sized file ends validation with false.
                    if (!Helpers.doesFileExist(TabletizeSplashActivity.this, fileName, xf.mFileSize, false)) return false;
                    fileName = Helpers.generateSaveFileName(TabletizeSplashActivity.this, fileName);
                    ZipResourceFile zrf;
                    // Entries are read through a 256 KiB buffer.
                    byte[] buf = new byte[1024 * 256];
                    try {
                        zrf = new ZipResourceFile(fileName);
                        ZipEntryRO[] entries = zrf.getAllEntries();
                        /**
                         * First calculate the total compressed length
                         */
                        long totalCompressedLength = 0;
                        for (ZipEntryRO entry : entries) {
                            totalCompressedLength += entry.mCompressedLength;
                        }
                        float averageVerifySpeed = 0;
                        long totalBytesRemaining = totalCompressedLength;
                        long timeRemaining;
                        /**
                         * Then calculate a CRC for every file in the
                         * Zip file, comparing it to what is stored in
                         * the Zip directory. Note that for compressed
                         * Zip files we must extract the contents to
                         * do this comparison.
                         */
                        for (ZipEntryRO entry : entries) {
                            // -1 marks an entry with no stored CRC, which is skipped.
                            if (-1 != entry.mCRC32) {
                                long length = entry.mUncompressedLength;
                                CRC32 crc = new CRC32();
                                DataInputStream dis = null;
                                try {
                                    dis = new DataInputStream(zrf.getInputStream(entry.mFileName));
                                    long startTime = SystemClock.uptimeMillis();
                                    while (length > 0) {
                                        // Reads the smaller of the buffer size and the bytes left.
                                        // Example: 600,000 bytes are read as 262,144, then
                                        // 262,144, then 75,712.
                                        int seek = (int) (length > buf.length ? buf.length : length);
                                        dis.readFully(buf, 0, seek);
                                        crc.update(buf, 0, seek);
                                        length -= seek;
                                        long currentTime = SystemClock.uptimeMillis();
                                        long timePassed = currentTime - startTime;
                                        if (timePassed > 0) {
                                            // Speed is in bytes per millisecond and is averaged
                                            // exponentially: from an average of 100 and a sample
                                            // of 200 it becomes 0.005*200 + 0.995*100 = 100.5.
                                            float currentSpeedSample = (float) seek / (float) timePassed;
                                            if (0 != averageVerifySpeed) {
                                                averageVerifySpeed =
                                                    SMOOTHING_FACTOR * currentSpeedSample + (1 - SMOOTHING_FACTOR) * averageVerifySpeed;
                                            } else {
                                                averageVerifySpeed = currentSpeedSample;
                                            }
                                            totalBytesRemaining -= seek;
                                            // Remaining time is the remaining byte count divided
                                            // by the smoothed speed, published together with the
                                            // overall total and the amount done.
                                            timeRemaining = (long) (totalBytesRemaining / averageVerifySpeed);
                                            this.publishProgress(new DownloadProgressInfo(totalCompressedLength, totalCompressedLength - totalBytesRemaining,
                                                    timeRemaining, averageVerifySpeed));
                                        }
                                        // The timer restarts each chunk, so each speed sample
                                        // covers one read.
                                        startTime = currentTime;
                                        // Cancellation returns true, which onPostExecute ignores
                                        // because it checks the same flag.
                                        if (mCancelValidation) return true;
                                    }
                                    if (crc.getValue() != entry.mCRC32) {
                                        return false;
                                    }
                                } finally {
                                    if (null != dis) {
                                        dis.close();
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        // An I/O error while opening or reading the zip counts as a failed
                        // validation.
                        return false;
                    }
                }
                return true;
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                // Reuses the downloader progress handler to move the bar.
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
            	// The parser starts whatever the validation result is, unless onDestroy cancelled it.
            	if (mCancelValidation) return;
            	TabletizeLog.LogDebug(TAG, "DOWNLOAD OK");
            	startJSONParser();
                super.onPostExecute(result);
            }

        };
        
        validationTask.execute(new Object());
    }
 
    /**
     * Weight given to each new speed sample in the moving average.
     */
    private static final float SMOOTHING_FACTOR = 0.005f;

	/**
	 * Builds the service proxy and registers this client's messenger with the service so state and
	 * progress are sent here.
	 */
	@Override
	public void onServiceConnected(Messenger m) {
		mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
	}

	/**
	 * Acts only on a changed state. Completion starts validation, which ends in the parser;
	 * cellular-permission pauses and every failure state start the parser at once, ending the wait
	 * on the download.
	 */
	@Override
	public void onDownloadStateChanged(int newState) {
		
        if (mState != newState) {
            setState(newState);

            switch (newState) {
                case IDownloaderClient.STATE_IDLE:
                    // STATE_IDLE means the service is listening, so it's
                    // safe to start making calls via mRemoteService.
                	TabletizeLog.LogDebug(TAG, "DOWNLOAD IDLE");
                    break;

                case IDownloaderClient.STATE_COMPLETED:
                	validateXAPKZipFiles();
                    break;

                case IDownloaderClient.STATE_PAUSED_WIFI_DISABLED_NEED_CELLULAR_PERMISSION:
                case IDownloaderClient.STATE_PAUSED_NEED_CELLULAR_PERMISSION:
               		startJSONParser(); 
                  	break;

                case IDownloaderClient.STATE_FAILED_UNLICENSED:
                case IDownloaderClient.STATE_FAILED_FETCHING_URL:
                case IDownloaderClient.STATE_FAILED_CANCELED:
                case IDownloaderClient.STATE_FAILED:
                	startJSONParser();
                  	break;

                default:
                    break;
            }
        }
	}

	/**
	 * Both byte counts are shifted right by 8, that is divided by 256, before the int cast, so
	 * their ratio is kept while large counts fit an int.
	 */
	@Override
	public void onDownloadProgress(DownloadProgressInfo progress) {
		progress.mOverallTotal = progress.mOverallTotal;
        
        mBar.setMax((int)(progress.mOverallTotal >> 8));
        mBar.setProgress((int)(progress.mOverallProgress >> 8));
	}

	/**
	 * The label change is posted with runOnUiThread, so it runs on the UI thread whichever thread
	 * calls this.
	 */
	@Override
	public void parsingStarted() {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mStatusText.setText(getString(R.string.splash_status_parsing));

			}
		});
	}

	/**
	 * Switches the bar to determinate and shows parsing progress as progress/max.
	 */
	@Override
	public void updateProgress(final int progress, final int max) {

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				mStatusText.setText(getString(R.string.splash_status_parsing) + " " + progress + "/" + max);
				mBar.setIndeterminate(false);
				mBar.setMax(max);
				mBar.setProgress(progress);
			}
		});

	}

	/**
	 * Clears isLoading at once so a retry can start; the result is handled on the UI thread, and a
	 * null result shows an error dialog with an empty message.
	 */
	@Override
	public void parsingCompleted(final TabletizeParserResult result) {
		
		isLoading = false;

		runOnUiThread(new Runnable() {

			@Override
			public void run() {

				if (result == null) {
					showParserError(getString(R.string.alert_error), "");
				} else
					switch (result.getType()) {
					case ERROR:
						showParserError(getString(R.string.alert_error), result.getMsg());
						break;
					// A successful parse hands the parsed application to applicationUpdated.
					case OK:
						applicationUpdated(result.getResult());
						break;
					}
			}
		});
	}

	/**
	 * Sets the label directly, without runOnUiThread.
	 */
	@Override
	public void onDownloadStarted() {
		mStatusText.setText(getString(R.string.state_downloading));
	}

	/**
	 * Values are cast from long to int for the bar, and the label appends progress/max right after
	 * the download text.
	 */
	@Override
	public void onProgressUpdate(final long progress, final long max, final long currentByte, final long totalBytes, final String filename) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				if (mBar.isIndeterminate())
					mBar.setIndeterminate(false);
				
				mBar.setMax((int) max);
				mBar.setProgress((int) progress);

				mStatusText.setText(getString(R.string.splash_status_download) + "" + progress+"/"+max);
			}
		});
	}

	/**
	 * Launches only while the task still carries its Application tag; the back key clears the tag,
	 * so a cancelled task launches nothing.
	 */
	@Override
	public void onDownloadCompleted(final boolean outcome) {
		
		if (mDownloadTask != null && (mDownloadTask.getTag() != null) && (mDownloadTask.getTag() instanceof Application)) {
			launchTabletizeActivity((Application) mDownloadTask.getTag(), outcome);
		}
		
	}

	/**
	 * Posts the message to the label on the UI thread.
	 */
	@Override
	public void progressIndeterminate(final String message) {
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				mStatusText.setText(message);
			}
		});
	}
	
	/**
	 * Reapplies the 32-bit format and background dithering once the window is attached.
	 */
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		super.onAttachedToWindow();
		Window window = getWindow();
		window.setFormat(PixelFormat.RGBA_8888);
		window.getDecorView().getBackground().setDither(true);
	}
}
