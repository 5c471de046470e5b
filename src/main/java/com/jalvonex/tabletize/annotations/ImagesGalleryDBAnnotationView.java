/*
 * Shows a gallery of images loaded through an ImageGalleryController, with or without a strip of
 * thumbnails. onAnnotationAppear reads the annotation params: orientation, content modes, fields,
 * filter and item counts. It then inflates one of two layouts. onAnnotationLayoutComplete asks the
 * controller to load data with the filter, and onDataLoaded stores the result on the UI thread and
 * builds adapters sized from the list views' measured sizes. A tap on a thumbnail selects the
 * matching image in the main view; with thumbnails hidden, a tap on the main view goes to the
 * controller as a single-tap message.
 */
package com.jalvonex.tabletize.annotations;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.annotations.controllers.ImageGalleryController;
import com.jalvonex.tabletize.annotations.controllers.UserInteractionMessage;
import com.jalvonex.tabletize.database.Annotation;
import com.jalvonex.tabletize.utils.BaseConstants;
import com.jalvonex.tabletize.utils.JSONUtils;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.io.Serializable;

import org.taptwo.android.widget.HorizontalListView;
import org.taptwo.android.widget.OnItemTapListener;

/**
 * This class implements the behaviour of the image Gallery.<br/>
 * It is a Tabletize annotation that just show some images.<br/>
 * This Annotation has two different layout to respect the provided params (hideThumbs): <br/>
 * - one that contains both the full scres viewer and the thumbnails(gallery_thumbs_layout) <br/>
 * - one that doesn't contain thumbnails (gallery_layout) <br/>
 */
public class ImagesGalleryDBAnnotationView extends AnnotationView implements OnItemTapListener,
		IGalleryInterface {

	/**
	 * Image values from the latest data load. Both adapters are built from this array, and its
	 * length caps how many items share the main view's width or height.
	 */
	private String[] images;
	private String filter;
	private String mNotificationToSend;

	/**
	 * Orientation passed to the main HorizontalListView; it decides whether width or height is
	 * split between visible images.
	 */
	private int orientation;

	private ImageView.ScaleType scaleTypeGallery, scaleTypeThumbs;

	/**
	 * viewFlow is the paged main view and thumbs the thumbnail strip; thumbs is looked up only
	 * when thumbnails are shown.
	 */
	private HorizontalListView viewFlow = null, thumbs;

	/**
	 * How many images share the main view (default 1) and how many thumbnails share the strip
	 * (default 4).
	 */
	private int viewinPage, thumbsInPage;
	private int widthflow, heightflow;

	/**
	 * True only when hideThumbs is exactly "1". It picks the layout, which view gets the tap
	 * listener and how OnSingleTap reacts.
	 */
	boolean thumbInvisible = false;

	private String[] fieldselect;
	/**
	 * Indexed by tap position when building the single-tap payload.
	 */
	private String[] returnValues;
	/**
	 * Stays false until onAnnotationAppear has run to its end.
	 */
	private boolean isUserInteractionEnabled;

	/**
	 * Whether the fade-in has played, so a fade plays only when results switch between empty and
	 * non-empty.
	 */
	private boolean displayed = false;

	private class Costanti extends BaseConstants {
		/**
		 * datas object params
		 */
		private static final String KEY_DATA_FILTER = "filter";
		@SuppressWarnings("unused")
		private static final String KEY_DATAS_FILTER_FIELD = "field";
		private static final String KEY_DATAS_FILTER_NOTIFICATIONTYPE = "notificationToSend";
		@SuppressWarnings("unused")
		private static final String KEY_DATAS_FILTER_PARAMSTOPASS = "paramsToPass";
		@SuppressWarnings("unused")
		private static final String KEY_DATAS_FILTER_VALUE = "value";

		// Params object keys
		private static final String KEY_PARAMS_THUMBSINVISIBLE = "hideThumbs";
		private static final String KEY_PARAMS_CONTENTMODE_GALLERY = "galleryContentMode";
		private static final String KEY_PARAMS_CONTENTMODE_THUMBS = "thumbsContentMode";
		private static final String KEY_PARAMS_IMAGEINVIEW = "numberOfImageVisible";
		private static final String KEY_PARAMS_THUMBSINVIEW = "numberOfThumbsVisible";
		@SuppressWarnings("unused")
		private static final String KEY_PARAMS_TITLES = "titles";
		private static final String KEY_PARAMS_FIELDSELECT = "fieldToSelect";
		@SuppressWarnings("unused")
		private static final String KEY_PARAMS_SHOWTITLE = "showTitle";
		@SuppressWarnings("unused")
		private static final String KEY_PARAMS_SHOWBIGTITLE = "showBigTitle";
		private static final String KEY_PARAMS_ORIENTATION = "orientation";

		private static final String KEY_PAYLOAD_POSITION = "position";
		private static final String KEY_PAYLOAD_HEIGHT = "height";
		private static final String KEY_PAYLOAD_WIDTH = "width";
		private static final String KEY_PAYLOAD_PARAMS = "params";

	}

	/**
	 * Build an instance of this class
	 */
	public ImagesGalleryDBAnnotationView(Context ctx, AttributeSet attrs, Annotation annotation, TabletizePageView TabletizePageView) {
		super(ctx, attrs, annotation,TabletizePageView);

		// The controller must exist before setDatasetGallery or any notification reaches this
		// view.
		setController(new ImageGalleryController(this));

	}

	@Override
	public String[] getImages() {
		return images;
	}

	public void setImages(final String[] url) {
		this.images = url;

	}

	public String getFilter() {
		return filter;
	}

	/**
	 * 
	 * @param filter
	 *            filter used to load the gallery content
	 */
	@Override
	public void setFilter(String filter) {
		this.filter = filter;
	}

	/**
	 * 
	 * @param notification
	 *            notification definition in when single image was tapped
	 */
	public void setNotificationToSend(String notification) {
		this.mNotificationToSend = notification;
	}

	/** The record fields whose values are the images (fieldToSelect). */
	public String[] getFieldSelect() {
		return fieldselect;
	}

	/** The value a tap on each image sends as its params. */
	public void setReturnValues(String[] values) {
		this.returnValues = values;
	}

	@Override
	public synchronized void onAnnotationAppear() {
		super.onAnnotationAppear();

		// hide thumbs ?
		// This is called before content is loaded
		thumbInvisible = "1".equals(getParams().get(Costanti.KEY_PARAMS_THUMBSINVISIBLE));

		// Set orientation
		String value = getParams().get(Costanti.KEY_PARAMS_ORIENTATION);
		// Defaults of horizontal here, 1 image and 4 thumbs below stay in place when the param is missing
		// or not a number, since parseInt then throws and the exception is ignored.
		orientation = HorizontalListView.HORIZONTAL_ORIENTATION;
		try {
			orientation = Integer.parseInt(value);
		} catch (Exception ex) {
		}

		// get scale content for images
		value = getParams().get(Costanti.KEY_PARAMS_CONTENTMODE_GALLERY);
		// A missing or unknown mode name falls back to notDefined, which is then mapped to a scale
		// type like any other mode.
		TabletizeUtils.ImageContentMode scaletype = TabletizeUtils.ImageContentMode.notDefined;
		if (value != null) {
			try {
				scaletype = TabletizeUtils.ImageContentMode.valueOf(value);
			} catch (Exception ex) {
				scaletype = TabletizeUtils.ImageContentMode.notDefined;
			}
		}
		scaleTypeGallery = TabletizeUtils.getScaleTypeFromTabletizeValue(scaletype);

		// get scale content for thumbs
		value = getParams().get(Costanti.KEY_PARAMS_CONTENTMODE_THUMBS);
		scaletype = TabletizeUtils.ImageContentMode.notDefined;
		if (value != null) {
			try {
				scaletype = TabletizeUtils.ImageContentMode.valueOf(value);
			} catch (Exception ex) {
				scaletype = TabletizeUtils.ImageContentMode.notDefined;
			}
		}
		scaleTypeThumbs = TabletizeUtils.getScaleTypeFromTabletizeValue(scaletype);

		// get field to select
		value = getParams().get(Costanti.KEY_PARAMS_FIELDSELECT);
		// fieldToSelect is read as a JSON array string. If parsing fails, the stack trace is
		// printed and fieldselect keeps its previous value.
		try {
			fieldselect = JSONUtils.jsonArrayStringToArray(value);

		} catch (Exception e) {
			e.printStackTrace();
		}

		// get filter value
		filter = getParams().get(Costanti.KEY_DATA_FILTER);

		// get value of view in page
		value = getParams().get(Costanti.KEY_PARAMS_IMAGEINVIEW);
		viewinPage = 1;
		try {
			viewinPage = Integer.parseInt(value);
		} catch (Exception ex) {
		}

		value = getParams().get(Costanti.KEY_PARAMS_THUMBSINVIEW);

		thumbsInPage = 4;
		try {
			thumbsInPage = Integer.parseInt(value);
		} catch (Exception ex) {
		}

		// Build layout and add children
		if (thumbInvisible) {
			LayoutInflater li = LayoutInflater.from(getContext());
			li.inflate(R.layout.gallery_layout, this);
		}

		else {
			LayoutInflater li = LayoutInflater.from(getContext());
			li.inflate(R.layout.gallery_thumbs_layout, this);
		}

		isUserInteractionEnabled = true;
	}

	@Override
	protected void onAnnotationLayoutComplete() {
		super.onAnnotationLayoutComplete();
		// Loading starts only after layout so that setAdapter can divide real measured sizes
		// rather than zero.
		setDatasetGallery();
		
	}

	private void setAdapter() {
		if (viewFlow != null) {
			viewFlow = null;
		}
		viewFlow = (HorizontalListView) findViewById(R.id.viewflow);

		viewFlow.setOrientation(orientation);

		if (viewFlow != null) {
		
			
			// Example: with viewinPage 3 and 2 images, numview is 2, so a 600 px wide horizontal
			// view gives each image 300 px. With no images, numview is 0 and the full size is
			// kept, avoiding a division by zero.
			int numview = Math.min(viewinPage, images.length);

			viewFlow.setPaginEnabled(true);

			viewFlow.setOrientation(orientation);
			// Horizontal splits the width between visible images; any other orientation splits the
			// height.
			if (orientation == HorizontalListView.HORIZONTAL_ORIENTATION) {
		
				widthflow = viewFlow.getWidth();
				if (numview >0)
					widthflow = viewFlow.getWidth() / numview;
				heightflow = viewFlow.getHeight();
			} else {
		
				heightflow = viewFlow.getHeight();
				widthflow = viewFlow.getWidth();
				if (numview >0)
					heightflow = viewFlow.getHeight() / numview;
			}
			if (images != null) {
				ImageAdapter imageAdapterGalllery = new ImageAdapter(getContext(), images, null, widthflow, heightflow,getModelOriginal()
						.getId(),scaleTypeGallery);
				
			

				viewFlow.setAdapter(imageAdapterGalllery);
			
				// An empty result fades the gallery out once; a non-empty result after an empty or
				// first load fades it in. The 300 ms duration and fill-after keep the final alpha.
				if (images.length == 0) {
					if (displayed) {
						Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_out);
						fadeAnimation.setDuration(300);
						fadeAnimation.setFillAfter(true);
						startAnimation(fadeAnimation);
						displayed = false;
					}
				} else if (!displayed) {
					Animation fadeAnimation = AnimationUtils.loadAnimation(getContext(), R.anim.fade_in);
					fadeAnimation.setDuration(300);
					fadeAnimation.setFillAfter(true);
					startAnimation(fadeAnimation);
					displayed = true;
				}
			}
			if (!thumbInvisible) {
				if (thumbs != null) {
					thumbs = null;

				}
				thumbs = (HorizontalListView) findViewById(R.id.thumbs);
				// Example: thumbsInPage 4, 10 images and an 800 px strip give thumbnails 200 px
				// wide; height always stays the strip's full height.
				int numviewThumb = Math.min(thumbsInPage, images.length);
				int widththumb = thumbs.getWidth();
				if (numviewThumb > 0)
					widththumb = thumbs.getWidth() / numviewThumb;
				int heightthumb = thumbs.getHeight();
				if (images != null) {
					ImageAdapter imageAdapterThumbs = new ImageAdapter(getContext(), images, null, widththumb, heightthumb,getModelOriginal()
							.getId(),scaleTypeThumbs);

					thumbs.setAdapter(imageAdapterThumbs);
				}
				

				// With thumbnails shown, only thumbnail taps are handled; otherwise the main view
				// receives them.
				thumbs.setOnTapListener(this);
			} else {
				viewFlow.setOnTapListener(this);

			}
		}

	}

	@Override
	public void setDatasetGallery() {

		// The "fromDb" tag is handed to the controller, whose result arrives later in
		// onDataLoaded.
		getController().loadData(filter,"fromDb");

	}

	@Override
	public void onDataLoaded(final String[] result) {
		
		// The context must be an Activity; view and adapter changes are posted to its UI thread
		// since the callback may arrive on another thread.
		Activity act = (Activity) getContext();
		act.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				images = result;
				
				setAdapter();

			}
		});

	}

	@Override
	public void OnSingleTap(int position, int width, int height, boolean isThumbs) {
		// A thumbnail tap moves the main view to the same position and sends no message.
		if (!thumbInvisible)
			viewFlow.setSelection(position);
		else {

			UserInteractionMessage interMessage = new UserInteractionMessage();
			interMessage.setType(UserInteractionMessage.InteractionType.SINGLETAP);
			// The payload carries position, height and width as decimal strings.
			interMessage.payload.put(Costanti.KEY_PAYLOAD_POSITION, Integer.toString(position));
			interMessage.payload.put(Costanti.KEY_PAYLOAD_HEIGHT, Integer.toString(height));
			interMessage.payload.put(Costanti.KEY_PAYLOAD_WIDTH, Integer.toString(width));

			// returnValues is indexed by the tapped position, so it needs an entry for every
			// image.
			if (returnValues != null)
				interMessage.payload.put(Costanti.KEY_PAYLOAD_PARAMS, "" + returnValues[position]);

			// Tells the controller which notification to send for this tap; it may be null if
			// setNotificationToSend was never called.
			interMessage.payload.put(Costanti.KEY_DATAS_FILTER_NOTIFICATIONTYPE, mNotificationToSend); //$NON-NLS-1$
			getController().sendUserInteraction(interMessage);
		}
	}

	@Override
	public void OnDoubleTap(View view, int position, boolean isThumbs) {

	}

	@Override
	protected void processNotificationObject(String notif, Serializable object) {
		super.processNotificationObject(notif, object);
		// The controller acts on the notification after the superclass has processed it.
		getController().useObjectReceived(notif, object);

	}

	@Override
	protected boolean isUserInteractionEnabled() {
	
		return isUserInteractionEnabled;
	}

	@Override
	public boolean isThumbInvisible() {
		return thumbInvisible;
	}

	@Override
	public HorizontalListView getViewFlow() {
		
		return viewFlow;
	}

}
