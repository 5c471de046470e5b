/*
 * Shows an annotation's images as a paged strip with an optional thumbnail strip underneath.
 * onAnnotationAppear reads the annotation parameters, inflates one of two layouts and installs an
 * ImageGalleryController. onAnnotationLayoutComplete then asks that controller to load images,
 * either from an RSS URL or from a JSON list, so it depends on the controller having been set
 * first. The controller hands results back through onDataLoaded, which sizes the cells and
 * attaches ImageAdapters on the UI thread. Taps are then either forwarded as interaction messages
 * through the controller or open a full-screen image activity.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.annotationactivities.FullscreenImageActivity;
import com.jalvonex.tabletize.annotations.controllers.ImageGalleryController;
import com.jalvonex.tabletize.annotations.controllers.UserInteractionMessage;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import org.taptwo.android.widget.HorizontalListView;
import org.taptwo.android.widget.OnItemTapListener;

public class ImagesGalleryAnnotationView extends AnnotationView implements
		OnItemTapListener, IGalleryInterface {

	/**
	 * Parameter, payload and data keys read or written by this view; the payload key for the
	 * thumbnail flag has the same text as the notification type value, but they are used as a key
	 * and a value respectively.
	 */
	private static class Constants extends BaseConstants {

		private static final String KEY_PARAMS_DATATYPE = "dataType";
		private static final String KEY_PARAMS_RSSURL = "RSSUrl";
		private static final String KEY_PARAMS_IMAGEINVIEW = "numberOfImageVisible";
		private static final String KEY_PARAMS_THUMBSINVIEW = "numberOfThumbsVisible";
		private static final String KEY_PARAMS_ORIENTATION = "orientation";
		private static final String KEY_PARAMS_BUTTONCLOSE = "buttonClose";
		private static final String KEY_PARAMS_THUMBSINVISIBLE = "hideThumbs";
		private static final String KEY_PARAMS_SHOWTITLE = "showTitle";
		private static final String KEY_PARAMS_SHOWBIGTITLE = "showBigTitle";
		private static final String KEY_PARAMS_TITLES = "titles";
		private static final String KEY_PARAMS_CONTENTMODE_GALLERY = "galleryContentMode";
		private static final String KEY_PARAMS_CONTENTMODE_THUMBS = "thumbsContentMode";

		private static final String KEY_PAYLOAD_IMAGE = "image";
		private static final String KEY_PAYLOAD_HEIGHT = "height";
		private static final String KEY_PAYLOAD_WIDTH = "width";
		private static final String KEY_PAYLOAD_POSITION = "position";
		private static final String KEY_PAYLOAD_ISTHUMBS = "imageForCanvas";

		private static final String KEY_DATA_IMAGES = "images";

		private static final String NOTIFICATION_TYPE = "imageForCanvas";
		private static final String KEY_DATAS_FILTER_NOTIFICATIONTYPE = "notificationToSend";

		/**
		 * Markers enclosing a page parameter name inside an RSS URL, for example
		 * "feed/<$city$>.xml".
		 */
		private static final String CONST_CHAR_INI = "<$";
		private static final String CONST_CHAR_FINE = "$>";
	}

	private View.OnClickListener closeFullScreen;
	private HorizontalListView viewFlow;
	private HorizontalListView thumbs;
	/**
	 * Image paths from the last non-empty load; tap handlers index into this array by the tapped
	 * position.
	 */
	private String[] mImages;
	private String[] mTitles;
	private RelativeLayout fullscreenImageLayout;

	private int orientation;
	private int viewinPage;
	private int thumbsInPage;
	private boolean thumbInvisible = false;
	private boolean showTitle = false;
	private boolean showBigTitle = false;
	private String pathCloseButton;

	private ImageView.ScaleType scaleTypeGallery, scaleTypeThumbs;
	private int widthflow;
	private int heightflow;

	// Multiplier keeping the thumbnail adapter id apart from the gallery adapter id
	private long SHIFTID = 10;

	public ImagesGalleryAnnotationView(Context context, AttributeSet attrs,
			Annotation model, TabletizePageView parent) {
		super(context, attrs, model, parent);

	}

	@Override
	public boolean isThumbInvisible() {
		return thumbInvisible;
	}

	public void setThumbInvisible(boolean thumbInvisible) {
		this.thumbInvisible = thumbInvisible;
	}

	@Override
	public HorizontalListView getViewFlow() {
		return viewFlow;
	}

	public void setViewFlow(HorizontalListView viewFlow) {
		this.viewFlow = viewFlow;
	}

	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();

		String temp = getParams().get(Constants.KEY_PARAMS_THUMBSINVISIBLE);
		if (temp != null) {
			// Only the exact value "1" turns a flag on; any other value turns it off, and an
			// absent key keeps the field's current value.
			thumbInvisible = temp.equals("1");
		}

		temp = getParams().get(Constants.KEY_PARAMS_CONTENTMODE_GALLERY);
		TabletizeUtils.ImageContentMode contentMode = TabletizeUtils.ImageContentMode.notDefined;
		if(temp!= null){
			
			try {
				// The parameter must match an ImageContentMode constant name exactly; an unknown
				// name falls back to notDefined.
				contentMode = TabletizeUtils.ImageContentMode.valueOf(temp);
			} catch (Exception e) {
				contentMode = TabletizeUtils.ImageContentMode.notDefined;
			}
			
		}
		this.scaleTypeGallery = TabletizeUtils.getScaleTypeFromTabletizeValue(contentMode);
		
		temp = getParams().get(Constants.KEY_PARAMS_CONTENTMODE_THUMBS);
		contentMode = TabletizeUtils.ImageContentMode.notDefined;
		if(temp!= null){
			
			try {
				contentMode = TabletizeUtils.ImageContentMode.valueOf(temp);
			} catch (Exception e) {
				contentMode = TabletizeUtils.ImageContentMode.notDefined;
			}
			
		}
		this.scaleTypeThumbs = TabletizeUtils.getScaleTypeFromTabletizeValue(contentMode);			

		temp = getParams().get(Constants.KEY_PARAMS_ORIENTATION);
		this.orientation = HorizontalListView.HORIZONTAL_ORIENTATION;
		try {
			// A missing parameter passes null to parseInt, which throws, so the default set just
			// above survives; the same holds for the two counts below.
			orientation = Integer.parseInt(temp);
		} catch (Exception PAE) {
		}

		temp = getParams().get(Constants.KEY_PARAMS_IMAGEINVIEW);
		this.viewinPage = 1;
		try {
			viewinPage = Integer.parseInt(temp);
		} catch (Exception NFE) {
		}

		temp = getParams().get(Constants.KEY_PARAMS_THUMBSINVIEW);
		this.thumbsInPage = 4;
		try {
			thumbsInPage = Integer.parseInt(temp);
		} catch (Exception NFE) {
		}

		if (thumbInvisible) {
			LayoutInflater.from(getContext()).inflate(R.layout.gallery_layout,
					this);
		} else {
			// A zero thumbnail count is reset to 4 because the count later divides the strip
			// width; the close-button path is only read here, since full screen is only used when
			// thumbnails are shown.
			if (thumbsInPage == 0)
				thumbsInPage = 4;

			this.pathCloseButton = getParams().get(
					Constants.KEY_PARAMS_BUTTONCLOSE);
			LayoutInflater.from(getContext()).inflate(
					R.layout.gallery_thumbs_layout, this);
		}

		temp = getParams().get(Constants.KEY_PARAMS_SHOWTITLE);
		if (temp != null) {
			showTitle = temp.equals("1");
		}

		temp = getParams().get(Constants.KEY_PARAMS_SHOWBIGTITLE);
		if (temp != null) {
			showBigTitle = temp.equals("1");
		}

		String ArrayTitle = getParams().get(Constants.KEY_PARAMS_TITLES);
		try {
			// Titles are optional; they are only passed to an adapter when showTitle or
			// showBigTitle is on.
			mTitles = JSONUtils.jsonArrayStringToArray(ArrayTitle);
		} catch (Exception e) {
			e.printStackTrace();

			// A title parse failure leaves the gallery without titles.
			mTitles = null;
		}

		closeFullScreen = new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				removeView(fullscreenImageLayout);

			}

		};

		// The controller must exist before onAnnotationLayoutComplete and onDetachedFromWindow,
		// which both call getController().
		setController(new ImageGalleryController(this));

	}

	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();

		String dataType = null;
		try {
			dataType = getParams().get(Constants.KEY_PARAMS_DATATYPE);
		} catch (Exception e) {

		}

		// Only the exact value "RSS" selects feed loading; anything else, including no value,
		// reads the inline "images" JSON array.
		if ("RSS".equals(dataType)) {

			String rssUrl = null;

			try {
				rssUrl = getParams().get(Constants.KEY_PARAMS_RSSURL);
			} catch (Exception e) {
			}

			// '<$' and '$>' enclose a page parameter name to substitute into the URL

			if (rssUrl != null) {

				String newurl = null;
				if (rssUrl.contains(Constants.CONST_CHAR_INI)) {

					// The placeholder spans from the first "<$" to the last "$>", so one
					// substitution is made; with page parameter city=Rome, "feed/<$city$>.xml"
					// gives replace="city", replacelimit="<$city$>" and "feed/Rome.xml".
					int index1 = rssUrl.indexOf(Constants.CONST_CHAR_INI);
					int index2 = rssUrl.lastIndexOf(Constants.CONST_CHAR_FINE);
					String replace = rssUrl.substring(index1+2, index2);
					String replacelimit = rssUrl.substring(index1, index2+2);

					if (getModelOriginal().getPage().getPageJsonParams() != null) {
						String substitute = null;
						

						if (getModelOriginal().getPage().getPageJsonParams()
								.containsKey(replace)) {
							substitute = getModelOriginal().getPage().getPageJsonParams()
									.get(replace);
						} 
						// If the page has no such parameter, the URL is loaded unchanged, markers
						// included.
						if (substitute != null) {
							newurl = rssUrl.replace(replacelimit, substitute);
						}

					}
				}

				if (newurl != null) {
					rssUrl = newurl;
				}

				getController().loadData(rssUrl, "fromRss");

			}

		}

		else {
			String s = getParams().get(Constants.KEY_DATA_IMAGES);
			String[] imagesTmp;
			try {
				imagesTmp = JSONUtils.jsonArrayStringToArray(s);
			} catch (Exception e) {
				e.printStackTrace();
				// A malformed images array aborts loading, so the gallery stays empty.
				return;
			}

			getController().loadData(imagesTmp, "fromJson");
		}
	}

	@Override
	public void onDataLoaded(final String[] images) {

		// The context is cast to Activity, so this view must be created with an Activity context;
		// the adapter work is posted to its UI thread because it touches views.
		Activity currentActivity = (Activity) getContext();

		currentActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {

				// An empty result leaves mImages and any adapters from a previous load untouched.
				if (images.length != 0) {
					
					mImages = images;

					viewFlow = (HorizontalListView) findViewById(R.id.viewflow);
					if (viewFlow != null) {

						// The visible count is capped by the number of images, so each image still
						// fills its share: a 900-pixel-wide flow with viewinPage 3 gives 300-pixel
						// cells for five images but 450-pixel cells for two. A count of 0 keeps
						// the full width.
						int numview = Math.min(viewinPage, images.length);

						viewFlow.setPaginEnabled(true);
						viewFlow.setOrientation(orientation);
						viewFlow.setIsThumbs(false);

						if (orientation == HorizontalListView.HORIZONTAL_ORIENTATION) {
							
							widthflow = viewFlow.getWidth();
							
							if (numview > 0) {
								widthflow = viewFlow.getWidth() / numview;
							}
							heightflow = viewFlow.getHeight();

						} else {

							heightflow = viewFlow.getHeight();
							widthflow = viewFlow.getWidth();
							if (numview > 0) {
								heightflow = viewFlow.getHeight() / numview;
							}

						}

						if (images != null) {

							// Big titles appear on the main strip only when showBigTitle is on;
							// otherwise the adapter gets null titles.
							if (showBigTitle) {
								viewFlow.setAdapter(new ImageAdapter(
										getContext(), mImages, mTitles,
										widthflow, heightflow,
										getModelOriginal().getId(),
										scaleTypeGallery));
							} else {
								viewFlow.setAdapter(new ImageAdapter(
										getContext(), mImages, null, widthflow,
										heightflow, getModelOriginal().getId(),scaleTypeGallery));
							}

						}

						if (thumbInvisible == false) {
							thumbs = (HorizontalListView) findViewById(R.id.thumbs);
							int w, h;
							// Thumbnail cells split the strip width the same way, e.g. a 800-pixel
							// strip with four thumbnails gives 200 pixels each.
							int numviewThumb = Math.min(thumbsInPage,
									images.length);

							w = thumbs.getWidth() / numviewThumb;
							h = thumbs.getHeight();

							if (images != null) {
								thumbs.setIsThumbs(true);
								if (showTitle) {
									thumbs.setAdapter(new ImageAdapter(
											getContext(), mImages, mTitles, w,
											h, getModelOriginal().getId()
													* SHIFTID,scaleTypeThumbs));
								} else {
									thumbs.setAdapter(new ImageAdapter(
											getContext(), mImages, null, w, h,
											getModelOriginal().getId()
													* SHIFTID,scaleTypeThumbs));
								}

								thumbs.setOnTapListener(ImagesGalleryAnnotationView.this);
							}

						}

						// Both strips report taps to this view; OnSingleTap tells them apart
						// through isThumbs.
						viewFlow.setOnTapListener(ImagesGalleryAnnotationView.this);
					}

				}

			}
		});

	}

	@Override
	protected boolean isUserInteractionEnabled() {

		return true;
	}

	@Override
	public void OnSingleTap(final int position, final int width,
			final int height, boolean isThumbs) {

		// Thumbnail taps, and main-strip taps when no thumbnails exist, are sent to the controller
		// as an interaction message; main-strip taps with thumbnails visible open the image full
		// screen instead.
		if (isThumbs || thumbInvisible) {

			UserInteractionMessage interMessage = new UserInteractionMessage();

			interMessage
					.setType(UserInteractionMessage.InteractionType.SINGLETAP);

			// All payload values are strings, so sizes, position and the thumbnail flag are
			// concatenated with "".
			interMessage.payload.put(Constants.KEY_PAYLOAD_IMAGE,
					mImages[position]);
			interMessage.payload.put(Constants.KEY_PAYLOAD_HEIGHT, height + "");
			interMessage.payload.put(Constants.KEY_PAYLOAD_WIDTH, width + "");
			interMessage.payload.put(Constants.KEY_PAYLOAD_POSITION, position
					+ "");


			// The notification type is sent alongside the image so receivers can filter on it.
			interMessage.payload.put(
					Constants.KEY_DATAS_FILTER_NOTIFICATIONTYPE,
					Constants.NOTIFICATION_TYPE);

			interMessage.payload.put(Constants.KEY_PAYLOAD_ISTHUMBS, isThumbs
					+ "");
			
			getController().sendUserInteraction(interMessage);

		} else {

			ShowFullScreenImage(position);

		}

	}

	@Override
	public void OnDoubleTap(View view, int position, boolean isThumbs) {

	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		// Cancels any pending load when the view leaves the window; the null check covers
		// detaching before onAnnotationAppear has set a controller.
		if (getController() != null)
			getController().cancel();
	}

	@Override
	public String[] getImages() {
		return mImages;
	}

	@Override
	public void setFilter(String filter) {

	}

	@Override
	public void setDatasetGallery() {

	}

	/**
	 * Opens the tapped image in FullscreenImageActivity, passing its path, the close-button path
	 * read in onAnnotationAppear and the annotation id; the result arrives in the hosting Activity
	 * under RESULTACTIVITY.
	 */
	private void ShowFullScreenImage(final int position) {

		Intent intent = new Intent(getContext(), FullscreenImageActivity.class);
		intent.putExtra("path", mImages[position]);

		intent.putExtra("pathCloseButton", pathCloseButton);
		intent.putExtra("idAnnotation", getModelOriginal().getId());
		Activity activity = (Activity) getContext();
		activity.startActivityForResult(intent,
				FullscreenImageActivity.RESULTACTIVITY);
	}

}
