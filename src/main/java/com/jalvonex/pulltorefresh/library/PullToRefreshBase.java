package com.jalvonex.pulltorefresh.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalvonex.tabletize.R;

/**
 * Holds a scrollable view and lets the user pull it down while it is at its top. Pulling past a
 * threshold and letting go shows a loading indicator and calls the OnRefreshListener; the
 * indicator stays until onRefreshComplete. The indicator lives in a frame that the subclass
 * places (a list puts it in its header).
 */
public abstract class PullToRefreshBase<T extends View> extends LinearLayout {

	public interface OnRefreshListener<V extends View> {
		public void onRefresh(PullToRefreshBase<V> refreshView);
	}

	// The finger moves twice as far as the indicator grows.
	private static final float FRICTION = 2.0f;
	private static final int THRESHOLD_DP = 60;

	private static final int STATE_IDLE = 0;
	private static final int STATE_PULLING = 1;
	private static final int STATE_REFRESHING = 2;

	private T mRefreshableView;
	private OnRefreshListener<T> mOnRefreshListener;

	private final FrameLayout mIndicatorFrame;
	private final TextView mIndicator;
	private final int mThreshold;
	private final int mTouchSlop;

	private int mState = STATE_IDLE;
	private float mDownY, mDownX;
	private boolean mBeingPulled = false;

	public PullToRefreshBase(Context context) {
		this(context, null);
	}

	public PullToRefreshBase(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(LinearLayout.VERTICAL);

		mThreshold = (int) (THRESHOLD_DP * context.getResources().getDisplayMetrics().density);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		mIndicator = new TextView(context);
		mIndicator.setGravity(Gravity.CENTER);
		mIndicator.setVisibility(View.GONE);
		mIndicatorFrame = new FrameLayout(context);
		mIndicatorFrame.addView(mIndicator, new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, mThreshold));

		mRefreshableView = createRefreshableView(context, attrs);
		addView(mRefreshableView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		addIndicatorFrame(mIndicatorFrame);
	}

	/** Builds the view that scrolls and gets pulled. */
	protected abstract T createRefreshableView(Context context, AttributeSet attrs);

	/** Places the frame holding the indicator, which is empty (no height) while idle. */
	protected abstract void addIndicatorFrame(View indicatorFrame);

	/** True when the refreshable view shows its top, so a pull down may start. */
	protected abstract boolean isReadyForPull();

	public T getRefreshableView() {
		return mRefreshableView;
	}

	public void setOnRefreshListener(OnRefreshListener<T> listener) {
		mOnRefreshListener = listener;
	}

	/** Ends the refresh started by a pull: the indicator goes away. */
	public void onRefreshComplete() {
		mState = STATE_IDLE;
		mIndicator.setVisibility(View.GONE);
	}

	private void setIndicatorHeight(int height, String text) {
		mIndicator.getLayoutParams().height = Math.max(height, 1);
		mIndicator.setText(text);
		mIndicator.setVisibility(View.VISIBLE);
		mIndicator.requestLayout();
	}

	/** A pull starts with a move mostly downwards, past the touch slop, with the view at its top. */
	private boolean startsPull(MotionEvent ev) {
		float dy = ev.getY() - mDownY;
		return mState == STATE_IDLE && dy > mTouchSlop && dy > Math.abs(ev.getX() - mDownX)
				&& isReadyForPull();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			mDownY = ev.getY();
			mDownX = ev.getX();
			mBeingPulled = false;
			break;
		case MotionEvent.ACTION_MOVE:
			if (startsPull(ev)) {
				mBeingPulled = true;
			}
			break;
		default:
			break;
		}
		return mBeingPulled;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// reached only when no child took the touch
			mDownY = ev.getY();
			mDownX = ev.getX();
			mBeingPulled = false;
			return true;
		case MotionEvent.ACTION_MOVE:
			if (!mBeingPulled && startsPull(ev)) {
				mBeingPulled = true;
			}
			if (mBeingPulled) {
				if (getParent() != null) {
					getParent().requestDisallowInterceptTouchEvent(true);
				}
				int pull = (int) (Math.max(0, ev.getY() - mDownY) / FRICTION);
				mState = STATE_PULLING;
				setIndicatorHeight(pull, getContext().getString(
						pull >= mThreshold ? R.string.release_to_refresh : R.string.pull_to_refresh));
			}
			return true;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mBeingPulled) {
				mBeingPulled = false;
				int pull = (int) (Math.max(0, ev.getY() - mDownY) / FRICTION);
				if (ev.getActionMasked() == MotionEvent.ACTION_UP && pull >= mThreshold
						&& mOnRefreshListener != null) {
					mState = STATE_REFRESHING;
					setIndicatorHeight(mThreshold, getContext().getString(R.string.alert_loading));
					mOnRefreshListener.onRefresh(this);
				} else {
					onRefreshComplete();
				}
			}
			return true;
		default:
			return true;
		}
	}
}
