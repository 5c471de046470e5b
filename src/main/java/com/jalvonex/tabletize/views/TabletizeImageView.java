package com.jalvonex.tabletize.views;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.jalvonex.tabletize.utils.TabletizeUtils;

/**
 * The image of a page. The source scale fits the page in the view; the current scale is the zoom
 * in the same units. As a page's image on a PDF page it takes pinch and drag, asks its
 * TabletizePageView to zoom and scroll, and asks for the sharp patch when the gesture ends.
 */
public class TabletizeImageView extends SelectedImageView {
	private float mSourceScale = 1.0f;
	private float mCurrentScale = 1.0f;
	/**
	 * The scale type used while not zoomed; zooming switches to MATRIX.
	 */
	private ScaleType mBaseScaleType = ScaleType.FIT_CENTER;
	private ScaleGestureDetector mScaleDetector;
	private GestureDetector mGestureDetector;

	public TabletizeImageView(Context context) {
		super(context, false);
		mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScaleBegin(ScaleGestureDetector detector) {
				getParent().requestDisallowInterceptTouchEvent(true);
				return true;
			}

			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				float target = Math.max(mSourceScale, Math.min(mCurrentScale * detector.getScaleFactor(), mSourceScale * MAX_ZOOM));
				if (target != mCurrentScale) {
					((TabletizePageView) getParent()).zoomTo(target, detector.getFocusX(), detector.getFocusY());
				}
				return true;
			}
		});
		mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
				if (mCurrentScale <= mSourceScale) return false;
				getParent().requestDisallowInterceptTouchEvent(true);
				((TabletizePageView) getParent()).scrollTo(distanceX, distanceY);
				return true;
			}
		});
	}

	public float getSourceScale() {
		return mSourceScale;
	}

	public void setSourceScale(float sourceScale) {
		mSourceScale = sourceScale;
	}

	public float getCurrentScale() {
		return mCurrentScale;
	}

	public void setCurrentScale(float currentScale) {
		mCurrentScale = currentScale;
	}

	@Override
	public void setScaleType(ScaleType scaleType) {
		if (scaleType != ScaleType.MATRIX) mBaseScaleType = scaleType;
		super.setScaleType(scaleType);
	}

	/**
	 * Zooms to scale around (centerX, centerY). At or below the source scale the image goes back
	 * to its plain fit.
	 */
	public void zoomTo(float scale, float centerX, float centerY) {
		if (scale <= mSourceScale || mCurrentScale <= 0) {
			super.setScaleType(mBaseScaleType);
		} else {
			zoomBy(scale / mCurrentScale, centerX, centerY);
		}
		mCurrentScale = scale;
	}

	/**
	 * Moves the zoomed image by (-dx, -dy).
	 */
	public void scrollTo(float dx, float dy) {
		panBy(dx, dy);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Only the page image of a PDF page zooms; the patch and other pages let touches through
		if (!(getParent() instanceof TabletizePageView)) return super.onTouchEvent(event);
		TabletizePageView pageView = (TabletizePageView) getParent();
		if (pageView.getEntire() != this || pageView.getPageModel() == null
				|| pageView.getPageModel().getType() != TabletizeUtils.TabletizePageType.PDF) {
			return super.onTouchEvent(event);
		}
		int action = event.getActionMasked();
		// An annotation that wants this touch gets it
		if (action == MotionEvent.ACTION_DOWN && pageView.checkTouch(event)) return false;
		mScaleDetector.onTouchEvent(event);
		mGestureDetector.onTouchEvent(event);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && mCurrentScale > mSourceScale) {
			pageView.addHq();
		}
		return true;
	}
}
