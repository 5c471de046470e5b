/*
 * A view built with the boolean constructor and true routes its touches through a pinch detector
 * and a drag detector. A pinch becomes a zoomBy call, clamped between the fit scale and MAX_ZOOM
 * times it, and a drag becomes a panBy call. Every matrix change passes through keepInView, and
 * fitImage puts the image back to a centred fit whenever the drawable or the view size changes.
 * Views built from XML attributes keep mZoomable false, so their detectors stay null and touches
 * go to ImageView.
 */
package com.jalvonex.tabletize.views;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView that darkens its image while selected. A zoomable one (scale type MATRIX) fits
 * its image and lets it be pinched up to MAX_ZOOM times and dragged.
 */
public class SelectedImageView extends ImageView {
	/**
	 * The limit is a multiple of the fit scale, not an absolute scale; TabletizeImageView applies
	 * it to its own source scale.
	 */
	protected static final float MAX_ZOOM = 4f;
	private boolean mZoomable;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public SelectedImageView(Context context, boolean isZoomable) {
		super(context);
		mZoomable = isZoomable;
		if (mZoomable) {
			mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
				@Override
				public boolean onScale(ScaleGestureDetector detector) {
					float scale = getMatrixScale();
					// With a fit scale of 0.5 the range is 0.5 to 2.0; at 1.8 a factor of 1.5 asks
					// for 2.7, which is clamped to 2.0, so zoomBy gets 2.0 / 1.8 ≈ 1.11.
					float target = Math.max(getFitScale(), Math.min(scale * detector.getScaleFactor(), getFitScale() * MAX_ZOOM));
					// The guard keeps a zero matrix scale from being divided by.
					if (scale > 0) zoomBy(target / scale, detector.getFocusX(), detector.getFocusY());
					return true;
				}
			});
			mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
				@Override
				public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
					// The detector's distance is the old position minus the new one, so panBy
					// subtracts it and the image follows the finger.
					panBy(distanceX, distanceY);
					return true;
				}
			});
		}
	}

	public SelectedImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SelectedImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setSelected(boolean selected) {
		super.setSelected(selected);
		if (selected) {
			// The 0x66 alpha darkens the image by about 40%, and SRC_ATOP limits it to the image's
			// own opaque pixels.
			setColorFilter(0x66000000, PorterDuff.Mode.SRC_ATOP);
		} else {
			clearColorFilter();
		}
	}

	@Override
	public void setImageDrawable(Drawable drawable) {
		super.setImageDrawable(drawable);
		if (mZoomable) fitImage();
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (mZoomable) fitImage();
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// The detectors exist only when zoomable, so this check also keeps them from being used
		// while null.
		if (!mZoomable || getDrawable() == null) return super.onTouchEvent(event);
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		// A pinch or a zoomed image keeps the drag for itself
		if ((event.getPointerCount() > 1 || getMatrixScale() > getFitScale() * 1.001f) && getParent() != null) {
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		// Returning true keeps the rest of the gesture coming to this view.
		return true;
	}

	private void fitImage() {
		Drawable d = getDrawable();
		// Before layout the width is 0; onSizeChanged calls this again once the size is known.
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0 || getWidth() == 0) return;
		Matrix m = new Matrix();
		// CENTER scales by the smaller ratio and centres, e.g. a 400x200 image in an 800x800 view
		// gets scale 2 and sits 200 px down.
		m.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
				new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
		setImageMatrix(m);
	}

	private float getFitScale() {
		Drawable d = getDrawable();
		if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return 1f;
		// This is the same scale that fitImage's matrix applies, so it is the zoom floor.
		return Math.min((float) getWidth() / d.getIntrinsicWidth(), (float) getHeight() / d.getIntrinsicHeight());
	}

	private float getMatrixScale() {
		float[] values = new float[9];
		getImageMatrix().getValues(values);
		// Scaling is always uniform here, so the X scale stands for both.
		return values[Matrix.MSCALE_X];
	}

	/**
	 * Scales the shown image by factor around (focusX, focusY), switching to scale type MATRIX.
	 */
	protected void zoomBy(float factor, float focusX, float focusY) {
		Matrix m = new Matrix(getImageMatrix());
		m.postScale(factor, factor, focusX, focusY);
		keepInView(m);
		// Calling ImageView's setScaleType directly keeps a subclass override from running on
		// every pinch step.
		super.setScaleType(ScaleType.MATRIX);
		setImageMatrix(m);
	}

	/**
	 * Moves the zoomed image by (-dx, -dy), as far as its edges allow.
	 */
	protected void panBy(float dx, float dy) {
		// Panning only applies once a pinch has switched the view to MATRIX.
		if (getScaleType() != ScaleType.MATRIX) return;
		Matrix m = new Matrix(getImageMatrix());
		m.postTranslate(-dx, -dy);
		keepInView(m);
		setImageMatrix(m);
	}

	/**
	 * A side smaller than the view is centred, a larger one may not leave a gap at its edges.
	 */
	private void keepInView(Matrix m) {
		Drawable d = getDrawable();
		if (d == null) return;
		RectF r = new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
		m.mapRect(r);
		m.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
	}

	private static float shift(float start, float end, int size) {
		// For an image narrower than the view, e.g. 400 px starting at 100 in 800, the shift is
		// (800 - 400) / 2 - 100 = 100, which centres it at 200.
		if (end - start <= size) return (size - (end - start)) / 2 - start;
		// For a wider image, a gap at the start is closed: a start of 50 gives -50.
		if (start > 0) return -start;
		// A gap at the end is closed too: a 1000 px image starting at -300 ends at 700, so it
		// moves by 100.
		if (end < size) return size - end;
		return 0;
	}
}
