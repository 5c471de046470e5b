package com.jalvonex.tabletize.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.view.View;

/**
 * Page curl between two page pictures. The free edge of the turning page moves across twice the
 * width, one step every MOVE_DELAY ms; the fold lies halfway between that edge and the right side.
 * next() peels the old page away to the left, pre() lays the new page back over the old one.
 */
public class TabletizeCurlView extends View {
	/**
	 * Milliseconds between two steps of the curl.
	 */
	public static final int MOVE_DELAY = 16;

	public interface TransitionCurlListener {
		void curlCompleted();
	}

	private final int mWidth;
	private final int mHeight;
	private final Rect mRect;
	private Bitmap mOldPage;
	private Bitmap mNewPage;
	/**
	 * Pixels the free edge moves each step.
	 */
	private long mStep = 1;
	private View[] mHiddenViews = new View[0];
	private TransitionCurlListener mCurlListener;
	private boolean mForward;
	/**
	 * x of the free edge of the turning page, from mWidth (flat) to -mWidth (turned over).
	 */
	private float mEdge;
	private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private final Paint mBackPaint = new Paint();
	private final Paint mShadowPaint = new Paint();

	private final Runnable mStepper = new Runnable() {
		@Override
		public void run() {
			mEdge += mForward ? -mStep : mStep;
			if ((mForward && mEdge <= -mWidth) || (!mForward && mEdge >= mWidth)) {
				mEdge = mForward ? -mWidth : mWidth;
				invalidate();
				if (mCurlListener != null) mCurlListener.curlCompleted();
			} else {
				invalidate();
				postDelayed(this, MOVE_DELAY);
			}
		}
	};

	public TabletizeCurlView(Context context, int width, int height) {
		super(context);
		mWidth = Math.max(width, 1);
		mHeight = Math.max(height, 1);
		mRect = new Rect(0, 0, mWidth, mHeight);
		mBackPaint.setColor(0xB0FFFFFF);
		mEdge = mWidth;
	}

	/**
	 * oldPage is shown now, newPage once the curl is over; a missing newPage is drawn white.
	 */
	public void init(Bitmap oldPage, Bitmap newPage) {
		mOldPage = oldPage;
		mNewPage = newPage;
	}

	public void setDuration(long step) {
		mStep = Math.max(step, 1);
	}

	/**
	 * Views drawn by this curl meanwhile; they are hidden while it runs.
	 */
	public void setView(View... views) {
		mHiddenViews = views;
	}

	public void setCurlListener(TransitionCurlListener listener) {
		mCurlListener = listener;
	}

	public void next() {
		start(true);
	}

	public void pre() {
		start(false);
	}

	private void start(boolean forward) {
		mForward = forward;
		mEdge = forward ? mWidth : -mWidth;
		for (View view : mHiddenViews) {
			if (view != null) view.setVisibility(View.INVISIBLE);
		}
		removeCallbacks(mStepper);
		postDelayed(mStepper, MOVE_DELAY);
	}

	public void destroy() {
		removeCallbacks(mStepper);
		mCurlListener = null;
		mOldPage = null;
		mNewPage = null;
	}

	private void drawPage(Canvas canvas, Bitmap page) {
		if (page != null && !page.isRecycled()) {
			canvas.drawBitmap(page, null, mRect, mPaint);
		} else {
			canvas.drawColor(Color.WHITE);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Forward the old page turns away from the new one; backward the new page turns back
		// over the old one.
		Bitmap turning = mForward ? mOldPage : mNewPage;
		Bitmap under = mForward ? mNewPage : mOldPage;
		float fold = (mEdge + mWidth) / 2;

		drawPage(canvas, under);
		if (fold <= 0) return;

		// Shadow cast on the page below, right of the fold
		mShadowPaint.setShader(new LinearGradient(fold, 0, fold + mWidth / 10f, 0, 0x66000000, 0x00000000, Shader.TileMode.CLAMP));
		canvas.drawRect(fold, 0, fold + mWidth / 10f, mHeight, mShadowPaint);

		// The flat part of the turning page, left of the fold
		canvas.save();
		canvas.clipRect(0, 0, fold, mHeight);
		drawPage(canvas, turning);
		canvas.restore();

		// Its back, the part beyond the fold mirrored over it
		canvas.save();
		canvas.clipRect(Math.max(mEdge, 0), 0, fold, mHeight);
		canvas.translate(2 * fold, 0);
		canvas.scale(-1, 1);
		drawPage(canvas, turning);
		canvas.drawRect(mRect, mBackPaint);
		canvas.restore();
	}
}
