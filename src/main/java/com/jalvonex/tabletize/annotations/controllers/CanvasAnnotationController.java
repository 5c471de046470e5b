/*
 * Places images received as payloads on the annotation's canvas, and lets the user drag them with
 * one finger, pinch-scale them, rotate them with two fingers and delete them with a long press.
 * useObjectReceived either decodes a local file with downsampling in an AsyncTask or hands a
 * remote URI to the image view. It tags each new view with a running counter, and a delete action
 * removes tagged views. Touches inside the canvas reach sendUserInteraction, which feeds both
 * gesture detectors and then applies rotation itself. onDown, onScaleBegin and onLongPress call
 * selectFocusedView first, so selectView is set before scroll, scale or rotation act on it;
 * listdegree keeps each view's accumulated rotation.
 */
package com.jalvonex.tabletize.annotations.controllers;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.jalvonex.tabletize.annotations.AnnotationView;
import com.jalvonex.tabletize.annotations.CanvasAnnotationView;
import com.jalvonex.tabletize.canvasutils.RotatingLazyLoadingImageView;
import com.jalvonex.tabletize.utils.BitmapUtils;
import com.jalvonex.tabletize.utils.RemoteUtils;
import com.jalvonex.tabletize.utils.ResourceUtils;

import java.io.File;
import java.io.Serializable;
import java.util.HashMap;

public class CanvasAnnotationController extends ATabAnnotationController {
	private GestureDetector mDetector;
	private ScaleGestureDetector mScaleGestureDecture;
	/**
	 * Source of view tags: it is incremented before each image payload is handled, so the first
	 * image gets tag 1, and deleteAllView resets it to 0.
	 */
	private int viewCounter = 0;
	/**
	 * View that scroll, scale and rotation act on; null when the last focus point hit no image
	 * view.
	 */
	private RotatingLazyLoadingImageView selectView = null;
	/**
	 * Cleared by onDown so that the first two-finger move of a gesture only records the baseline
	 * angle and does not rotate.
	 */
	private boolean initdegree = false;
	public int currentDegree = 0;
	/**
	 * Scale factor last accepted by onScale; it is reset to 1 on every selection and at the end of
	 * each pinch.
	 */
	public float currentScale = 1f;
	/**
	 * Accumulated rotation in degrees per view, keyed by the tag as a string (tag 3 is stored
	 * under "3").
	 */
	private HashMap<String, Float> listdegree;

	public CanvasAnnotationController(AnnotationView annotationNativeView) {
		super(annotationNativeView);

		//Touch Listeners
		this.mDetector = new GestureDetector(annotationNativeView.getContext(),new CanvasGestureListener());
		this.mScaleGestureDecture = new ScaleGestureDetector(annotationNativeView.getContext(), new CanvasScaleGestureListener());
		this.listdegree = new HashMap<String,Float>();
	}

	@Override
	protected void updateView() {

	}

	@Override
	public void loadData(Object object, String tag) {


	}


	@Override
	public boolean useObjectReceived(String tag, Serializable model ) {
		CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
		// Unchecked cast: a model that is not a HashMap throws ClassCastException here.
		HashMap<String, String> payload = (HashMap<String, String>) model;
		// Notifications such as pagechange come without a payload.
		if (payload == null) return false;
		//Getting data from model

		if(payload.containsKey(Costanti.KEY_PAYLOAD_IMAGE)){
			this.viewCounter++;
			final int viewTag = this.viewCounter;
			final RotatingLazyLoadingImageView newview = new RotatingLazyLoadingImageView(viewcast.getContext(),null);

			final String path =  ResourceUtils.getResourcePath(payload.get(Costanti.KEY_PAYLOAD_IMAGE));
			// A missing or non-numeric width or height throws NumberFormatException before any
			// view is added.
			final int width = Integer.parseInt(payload.get(Costanti.KEY_PAYLOAD_WIDTH));
			final int height = Integer.parseInt(payload.get(Costanti.KEY_PAYLOAD_HEIGHT));

			// The layout is a square sized by the larger side: a 300x200 payload with zoom 2 gives
			// a 600x600 view.
			final int max = (int) (Math.max(width,height)*Costanti.INITIAL_ZOOM);
			FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams( max, max);
			newview.setLayoutParams(lp);
			File f = new File(path);

			if(f.exists()) {
				AsyncTask<String, Void, Bitmap> task = new AsyncTask<String, Void, Bitmap>() {
					@Override
					protected void onPreExecute() {
						CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
						// bringToFront keeps the progress bar above images already on the canvas
						// while the decode runs.
						viewcast.getProgressbar().setVisibility(View.VISIBLE);
						viewcast.getProgressbar().bringToFront();
					}

					@Override
					protected Bitmap doInBackground(String... params) {
						final String path = params[0];

						BitmapFactory.Options options = new BitmapFactory.Options();
						// The first decode reads only the dimensions, so the sample size can be
						// computed against max x max before any pixels are loaded.
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(path, options);
						int samplesize = BitmapUtils.calculateInSampleSize(options, max, max);
						options.inSampleSize = samplesize;
						options.inJustDecodeBounds = false;

						// Full decode at the reduced sample size; BitmapFactory returns null if
						// the file cannot be decoded.
						Bitmap bitmap = BitmapFactory.decodeFile(path, options);
						return bitmap;
					}
					@Override
					protected void onPostExecute(Bitmap bitmap) {
						CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
						viewcast.getProgressbar().setVisibility(View.INVISIBLE);
						// Runs on the UI thread; the view joins the canvas only after decoding,
						// not when the payload arrives.
						newview.setImageBitmap(bitmap);
						newview.setScaleType(ImageView.ScaleType.FIT_CENTER);
						// The tag is taken when the payload arrives. Tags key the per-view rotation
						// in listdegree and decide which children deleteAllView removes.
						newview.setTag(viewTag);
						viewcast.getCanvas().addView(newview);
					}
				};
				final String[] stringpath = new String[1];
				stringpath[0] = path;
				task.execute(stringpath);
			} else {
				// If the payload is neither an existing file nor a valid HTTP URI, no view is
				// added, but viewCounter has already been incremented.
				if(RemoteUtils.isvalidHTTP_URI(payload.get(Costanti.KEY_PAYLOAD_IMAGE))){
					// The view loads the remote image itself, keyed with the original model's id.
					newview.setImageUrl(payload.get(Costanti.KEY_PAYLOAD_IMAGE),viewcast.getModelOriginal().getId());
					newview.setScaleType(ImageView.ScaleType.FIT_CENTER);
					newview.setTag(viewCounter);
					viewcast.getCanvas().addView(newview);
				}

			}


		}


		// This is checked after the image branch, so a payload with both keys removes a remote
		// image added just above, while a local-file image added later in onPostExecute stays.
		if(payload.containsKey(Costanti.KEY_PAYLOAD_ACTION) &&
				payload.get(Costanti.KEY_PAYLOAD_ACTION).equals(Costanti.KEY_PAYLOAD_DELETE)
				){
			deleteAllView();
		}

		// Any non-null payload counts as consumed, even one with neither key.
		return true;
	}

	private void deleteAllView(){
		CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
		this.viewCounter = 0;
		// iterate backwards so removing a child does not skip the next one
		for(int i = viewcast.getCanvas().getChildCount() - 1;i>=0;i--){
			// Untagged children and the progress bar (tagProgress) are kept. The counter reset
			// means later tags start again from 1.
			if(viewcast.getCanvas().getChildAt(i).getTag()!=null && ((int)viewcast.getCanvas().getChildAt(i).getTag())!=CanvasAnnotationView.tagProgress){
				this.listdegree.remove(""+viewcast.getCanvas().getChildAt(i).getTag());
				viewcast.getCanvas().removeViewAt(i);
			}
		}
	}

	/**
	 * Controller send to this object the user interaction
	 * @param interactionMessage
	 * @return true if this object has consumed the click, false otherwise
	 */

	@Override
	public boolean sendUserInteraction(UserInteractionMessage interactionMessage) {
		CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();

		/** Touch event **/
		if(interactionMessage.getType() == UserInteractionMessage.InteractionType.TOUCH){

			MotionEvent e = interactionMessage.getEvent();
			Rect bounds = new Rect();
			// The event's x and y are compared with the canvas hit rectangle, which is in the
			// coordinates of the canvas's parent.
			viewcast.getCanvas().getHitRect(bounds);
			if(bounds.contains((int)e.getX(), (int)e.getY())){
				// The scale detector sees each event before the gesture detector; both callbacks
				// may reselect the view.
				this.mScaleGestureDecture.onTouchEvent(e);
				this.mDetector.onTouchEvent(e);

				if(e.getAction()==MotionEvent.ACTION_MOVE && e.getPointerCount()==2 && this.selectView!=null){
					Point startPoint = new Point();
					startPoint.set((int)e.getX(0),(int)e.getY(0));
					Point endPoint = new Point();
					endPoint.set((int)e.getX(1),(int)e.getY(1));
					// Angle of the line between pointer 0 and pointer 1, truncated to whole
					// degrees.
					int currentAngle = (int) getDegree(startPoint,endPoint);
					if(!initdegree){
						this.currentDegree = currentAngle;
						initdegree = true;
					}
					// Changes of 2 degrees or less are not applied and currentDegree stays put, so
					// they add up until the threshold is passed. Example: currentDegree 30, new
					// angle 35, stored 10 gives app 5, a rotation of 15 and currentDegree 35.
					if(this.selectView!=null && Math.abs(currentDegree - currentAngle)>2){
						Float ini = 0f;
						if(this.listdegree.containsKey(""+this.selectView.getTag())){
							ini = this.listdegree.get(""+this.selectView.getTag());
						}
						int app = currentAngle - currentDegree;
						currentDegree = currentAngle;
						ini = ini + (float) app;
						this.selectView.setMyRotation((int)(float)ini);
						this.selectView.invalidate();
						this.listdegree.put(""+this.selectView.getTag(),ini);
					}

				}
				// Any touch inside the canvas is consumed, whether or not a view is selected.
				return true;
			}
		}
		return false;
	}

	/**
	 * Uses atan2 of start minus end, so the result lies between -180 and 180 degrees.
	 */
	private double getDegree(Point startPoint, Point endPoint) {
		/* Get the offset between the two points */

		final double xOffset = (double) startPoint.x
				- (double) endPoint.x;
		final double yOffset = (double) startPoint.y
				- (double) endPoint.y;

		/* get the angle in radians using some math */

		final double inRads = Math.atan2(yOffset, xOffset);

		/* Convert from radians to degrees and return */

		return (inRads * 180) / Math.PI;
	}



	/**
	 * x and y must be in the canvas's coordinates, since a child's hit rectangle is given relative
	 * to its parent.
	 */
	private boolean isPointInsideView(float x, float y, View view){
		Rect location = new Rect();
		view.getHitRect(location);
		if(location.contains((int) x, (int) y)){
			return true;
		}
		return false;
	}

	private class CanvasScaleGestureListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

		/**
		 * Product of the detector's factors over one pinch, clamped to 0.1..10 and reset in
		 * onScaleEnd.
		 */
		private float scaleFactor = 1f;

		public boolean onScale(ScaleGestureDetector detector) {

			if(selectView!=null ){
				CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
				this.scaleFactor *= detector.getScaleFactor();
				this.scaleFactor = Math.max(0.1f, Math.min(this.scaleFactor, 10.0f));
				float oldScale = currentScale;
				// The ratio is taken against the last accepted scale. Example: currentScale 1.2
				// and scaleFactor 1.5 give 1.25, so a 400-wide view becomes 500 wide, the height
				// keeps the aspect ratio and the left edge moves 50 so the centre stays.
				float scaleRatio = this.scaleFactor / oldScale;
				float oldw = selectView.getWidth();
				float oldh = selectView.getHeight();
				float neww =  oldw * scaleRatio;
				float newh =  (oldh * neww) / oldw;
				float newxadd =  ((neww - oldw)/2f);
				float newyadd = ((newh - oldh)/2f);
				float newx =  selectView.getLeft() - newxadd;
				float newy =   selectView.getTop() - newyadd;
				// Both new dimensions must lie strictly between the min and max fractions of the
				// canvas. A rejected step leaves currentScale unchanged, so the next ratio still
				// compares against the last applied size.
				if(neww>viewcast.getCanvas().getWidth()*viewcast.getMinsize()
						&& neww<viewcast.getCanvas().getWidth()*viewcast.getMaxsize()
						&& newh>viewcast.getCanvas().getHeight()*viewcast.getMinsize()
						&& newh<viewcast.getCanvas().getHeight()*viewcast.getMaxsize()){

					// Passes the centre of the new size in the view's own coordinates.
					selectView.setNewCenter((int) neww / 2, (int) newh / 2);
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int)neww,(int)newh);
					// Position is carried only by the left and top margins.
					params.setMargins((int)newx,(int)newy,0,0);
					selectView.setLayoutParams(params);
					currentScale = this.scaleFactor;
				}

			}
			return true;
		}

		@Override
		public boolean onScaleBegin(ScaleGestureDetector detector) {

			// Picks the view under the pinch focus and resets currentScale before any onScale
			// call.
			selectFocusedView(detector.getFocusX(),detector.getFocusY());



			return super.onScaleBegin(detector);
		}

		@Override
		public void onScaleEnd(ScaleGestureDetector detector) {
			// Both factors restart at 1 so the next pinch does not build on this one.
			this.scaleFactor = 1f;
			currentScale = 1.0f;
			super.onScaleEnd(detector);
		}
	}

	public boolean selectFocusedView(float focusX, float focusY){
		Boolean found = false;
		currentScale = 1f;
		int appindex = 0;
		CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
		// Every child is tested and the last hit wins, which is the child drawn on top.
		for(int i = 0;i<viewcast.getCanvas().getChildCount();i++){
			if(isPointInsideView(focusX, focusY, viewcast.getCanvas().getChildAt(i))){
				found = true;
				appindex = i;
			}
		}
		if(found){
			if(selectView!= null && selectView== viewcast.getCanvas().getChildAt(appindex)){
				if(viewcast.getCanvas().getChildAt(appindex) instanceof RotatingLazyLoadingImageView){
					selectView = (RotatingLazyLoadingImageView) viewcast.getCanvas().getChildAt(appindex);
					selectView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					selectView.bringToFront();
				}
			} else {
				if(selectView!=null){
					selectView = null;
				}
				// found is true for a hit on any child, so a hit on a non-image child returns true
				// with selectView left null.
				if(viewcast.getCanvas().getChildAt(appindex) instanceof RotatingLazyLoadingImageView){
					selectView = (RotatingLazyLoadingImageView) viewcast.getCanvas().getChildAt(appindex);
					selectView.setScaleType(ImageView.ScaleType.FIT_CENTER);
					selectView.bringToFront();
				}
			}


			// Seeds a zero rotation for a view selected for the first time, so the rotation code
			// always finds an entry.
			if(selectView!=null && selectView== viewcast.getCanvas().getChildAt(appindex)
					&& !this.listdegree.containsKey(""+selectView.getTag())){
				Float f = 0f;
				this.listdegree.put("" + this.selectView.getTag(), f);
			}

		} else {
			if(this.selectView!=null) {
				this.selectView = null;
			}
		}

		return found;
	}


	private class CanvasGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			// Only a one-finger drag moves the view; two-finger moves are handled as rotation.
			if(selectView!=null && e2.getPointerCount()==1){

				CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
				// The scroll distances are the previous position minus the current one, so
				// subtracting moves the view with the finger: dragging 10 px right gives distanceX
				// -10 and the left edge moves +10.
				int distx = (int)distanceX;
				int disty = (int)distanceY;
				int xx1 = (selectView.getLeft()-distx);
				int yy1 = (selectView.getTop()-disty);
				// The right and bottom margins are set to the space left between the moved view
				// and the canvas edges.
				int xx2 = (viewcast.getCanvas().getWidth()-(selectView.getRight()-distx));
				int yy2 = (viewcast.getCanvas().getHeight()-(selectView.getBottom()-disty));
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(selectView.getWidth(),selectView.getHeight());
				params.setMargins(xx1,yy1,xx2,yy2);
				selectView.setLayoutParams(params);

			}
			return true;
		}

		@Override
		public void onLongPress(final MotionEvent e) {
			super.onLongPress(e);
			// The long press reselects, so the dialog opens only when the point hit a child.
			boolean found = selectFocusedView(e.getX(), e.getY());
			if(found){
				CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
				AlertDialog.Builder builder = new AlertDialog.Builder(viewcast.getContext());
				builder.setTitle(Costanti.KEY_ALERT_TITLE)
						.setMessage(Costanti.KEY_ALERT_BODY)
						.setPositiveButton(Costanti.YES_ALERT, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								CanvasAnnotationView viewcast = (CanvasAnnotationView) getAnnotationView();
								for(int i = viewcast.getCanvas().getChildCount() - 1;i>=0;i--){
									// The long-press coordinates are reused when the user
									// confirms, so all images under that point are removed;
									// untagged children and the progress bar stay, as in
									// deleteAllView.
									View child = viewcast.getCanvas().getChildAt(i);
									if(isPointInsideView(e.getX(), e.getY(), child) && child.getTag()!=null
											&& ((int)child.getTag())!=CanvasAnnotationView.tagProgress){
										viewcast.getCanvas().removeViewAt(i);
									}
								}
							}
						})
						.setNegativeButton(Costanti.NO_ALERT, null)
						.show();
			}
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Every new gesture sets a fresh baseline angle for rotation.
			initdegree = false;
			if(e.getPointerCount()==1) {
				selectFocusedView(e.getX(), e.getY());
			} else {
				// Midpoint between the first two pointers, used as the focus point when more than
				// one finger is down.
				int xs = (int) (e.getX(0) + (e.getX(1) - e.getX(0))/2);
				int ys = (int) (e.getY(0) + (e.getY(1) - e.getY(0))/2);
				selectFocusedView(xs,ys);
			}
			return true;
		}
	}

	/**
	 * Payload keys and values, dialog labels and the initial zoom shared by the controller.
	 */
	private static class Costanti{

		/** Constants for payload **/
		private static final String KEY_PAYLOAD_IMAGE = "image";
		private static final String KEY_PAYLOAD_WIDTH = "width";
		private static final String KEY_PAYLOAD_HEIGHT = "height";
		private static final String KEY_PAYLOAD_ACTION = "action";
		private static final String KEY_PAYLOAD_DELETE = "deletePreview";

		/** Constants for alert dialog **/
		//LABELS
		private static final String YES_ALERT = "Si";
		private static final String NO_ALERT = "No";
		private static final String KEY_ALERT_TITLE = "Elimino l'immagine";
		private static final String KEY_ALERT_BODY = "Sei sicuro?";

		/**
		 * Multiplies the larger image side to give the square size of a new view.
		 */
		private static final double INITIAL_ZOOM = 2d;

	}

}
