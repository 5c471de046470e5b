// Replacement for the org.taptwo android widget library, which is not served: not the real
// library; a small working list written from the app's callers only. It lays out one view per
// adapter item in a row (or a column), scrolls by drag and fling, can snap to items (paging),
// and reports taps and double taps to an OnItemTapListener.
package org.taptwo.android.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;
import android.widget.Scroller;

public class HorizontalListView extends AdapterView<ListAdapter> {

	public static final int HORIZONTAL_ORIENTATION = 0;
	public static final int VERTICAL_ORIENTATION = 1;

	private ListAdapter mAdapter;
	private int mOrientation = HORIZONTAL_ORIENTATION;
	private boolean mPagingEnabled = false;
	private boolean mIsThumbs = false;
	private OnItemTapListener mTapListener;
	private int mSelectedPosition = INVALID_POSITION;
	// the selected item is scrolled to once the children have been laid out
	private boolean mScrollToSelection = false;
	private boolean mFlung = false;
	private int mContentLength = 0;

	private final Scroller mScroller;
	private final GestureDetector mGestureDetector;

	private final DataSetObserver mObserver = new DataSetObserver() {
		@Override
		public void onChanged() {
			fillChildren();
		}

		@Override
		public void onInvalidated() {
			fillChildren();
		}
	};

	private final Runnable mScrollStep = new Runnable() {
		@Override
		public void run() {
			if (mScroller.computeScrollOffset()) {
				scrollTo(mScroller.getCurrX(), mScroller.getCurrY());
				postOnAnimation(this);
			}
		}
	};

	public HorizontalListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mScroller = new Scroller(context);
		mGestureDetector = new GestureDetector(context, new GestureListener());
	}

	public void setOrientation(int orientation) {
		mOrientation = orientation;
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		mScrollToSelection = true;
		requestLayout();
	}

	/** With paging a drag or fling ends with an item at the start of the view. */
	public void setPaginEnabled(boolean enabled) {
		mPagingEnabled = enabled;
	}

	/** Passed back to the tap listener, to tell the thumbnails strip from the main flow. */
	public void setIsThumbs(boolean isThumbs) {
		mIsThumbs = isThumbs;
	}

	public void setOnTapListener(OnItemTapListener listener) {
		mTapListener = listener;
	}

	@Override
	public ListAdapter getAdapter() {
		return mAdapter;
	}

	@Override
	public void setAdapter(ListAdapter adapter) {
		if (mAdapter != null) {
			mAdapter.unregisterDataSetObserver(mObserver);
		}
		mAdapter = adapter;
		if (mAdapter != null) {
			mAdapter.registerDataSetObserver(mObserver);
		}
		mScroller.forceFinished(true);
		scrollTo(0, 0);
		mSelectedPosition = (mAdapter != null && mAdapter.getCount() > 0) ? 0 : INVALID_POSITION;
		fillChildren();
	}

	/** Rebuilds one child per adapter item; the cells' own layout params give their sizes. */
	private void fillChildren() {
		removeAllViewsInLayout();
		int count = mAdapter == null ? 0 : mAdapter.getCount();
		for (int i = 0; i < count; i++) {
			View child = mAdapter.getView(i, null, this);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			if (lp == null) {
				lp = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT);
			}
			addViewInLayout(child, -1, lp, true);
		}
		if (mSelectedPosition >= count) {
			mSelectedPosition = count - 1;
		}
		mScrollToSelection = true;
		requestLayout();
		invalidate();
	}

	@Override
	public View getSelectedView() {
		return mSelectedPosition >= 0 ? getChildAt(mSelectedPosition) : null;
	}

	/** Shows the item at position at the start of the view (as far as the content allows). */
	@Override
	public void setSelection(int position) {
		if (getChildCount() == 0) {
			return;
		}
		mSelectedPosition = Math.max(0, Math.min(position, getChildCount() - 1));
		mScroller.forceFinished(true);
		if (isLayoutRequested()) {
			mScrollToSelection = true;
		} else {
			scrollToOffset(itemStart(mSelectedPosition));
		}
	}

	private boolean isHorizontal() {
		return mOrientation != VERTICAL_ORIENTATION;
	}

	private int viewportLength() {
		return isHorizontal() ? getWidth() : getHeight();
	}

	private int scrollOffset() {
		return isHorizontal() ? getScrollX() : getScrollY();
	}

	private int maxScroll() {
		return Math.max(0, mContentLength - viewportLength());
	}

	private int clamp(int offset) {
		return Math.max(0, Math.min(offset, maxScroll()));
	}

	private int itemStart(int position) {
		View child = getChildAt(position);
		return child == null ? 0 : (isHorizontal() ? child.getLeft() : child.getTop());
	}

	private void scrollToOffset(int offset) {
		offset = clamp(offset);
		if (isHorizontal()) {
			scrollTo(offset, 0);
		} else {
			scrollTo(0, offset);
		}
	}

	private void smoothScrollToOffset(int offset) {
		int delta = clamp(offset) - scrollOffset();
		mScroller.forceFinished(true);
		if (isHorizontal()) {
			mScroller.startScroll(getScrollX(), 0, delta, 0);
		} else {
			mScroller.startScroll(0, getScrollY(), 0, delta);
		}
		postOnAnimation(mScrollStep);
	}

	/** Index of the item whose start is nearest the current scroll offset. */
	private int nearestItem() {
		int offset = scrollOffset();
		int best = 0;
		for (int i = 1; i < getChildCount(); i++) {
			if (Math.abs(itemStart(i) - offset) < Math.abs(itemStart(best) - offset)) {
				best = i;
			}
		}
		return best;
	}

	/** Index of the item under the event, or INVALID_POSITION. */
	private int itemAt(MotionEvent e) {
		int x = (int) e.getX() + getScrollX();
		int y = (int) e.getY() + getScrollY();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (x >= child.getLeft() && x < child.getRight() && y >= child.getTop()
					&& y < child.getBottom()) {
				return i;
			}
		}
		return INVALID_POSITION;
	}

	private void snapTo(int position) {
		if (getChildCount() == 0) {
			return;
		}
		mSelectedPosition = Math.max(0, Math.min(position, getChildCount() - 1));
		smoothScrollToOffset(itemStart(mSelectedPosition));
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
		int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
		setMeasuredDimension(width, height);
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			ViewGroup.LayoutParams lp = child.getLayoutParams();
			int w = lp.width >= 0 ? lp.width : width;
			int h = lp.height >= 0 ? lp.height : height;
			child.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
					MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
		}
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		int pos = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (isHorizontal()) {
				child.layout(pos, 0, pos + w, h);
				pos += w;
			} else {
				child.layout(0, pos, w, pos + h);
				pos += h;
			}
		}
		mContentLength = pos;
		if (mScrollToSelection) {
			mScrollToSelection = false;
			scrollToOffset(mSelectedPosition > 0 ? itemStart(mSelectedPosition) : 0);
		} else if (mScroller.isFinished()) {
			scrollToOffset(scrollOffset());
		}
	}

	// Every touch is handled here: the items only show images.
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		int action = ev.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			mFlung = false;
		}
		mGestureDetector.onTouchEvent(ev);
		if ((action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) && !mFlung
				&& mPagingEnabled) {
			snapTo(nearestItem());
		}
		return true;
	}

	private class GestureListener extends GestureDetector.SimpleOnGestureListener {

		@Override
		public boolean onDown(MotionEvent e) {
			mScroller.forceFinished(true);
			return true;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
			float along = isHorizontal() ? distanceX : distanceY;
			float across = isHorizontal() ? distanceY : distanceX;
			// a drag along the list is ours, not the page scroller's
			if (Math.abs(along) >= Math.abs(across) && getParent() != null) {
				getParent().requestDisallowInterceptTouchEvent(true);
			}
			scrollToOffset(scrollOffset() + (int) along);
			return true;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
			float velocity = isHorizontal() ? velocityX : velocityY;
			mFlung = true;
			if (mPagingEnabled) {
				// a fling moves one item towards its direction from the item now at the start
				int current = nearestItem();
				if (velocity < 0 && itemStart(current) <= scrollOffset()) {
					current++;
				} else if (velocity > 0 && itemStart(current) >= scrollOffset()) {
					current--;
				}
				snapTo(current);
			} else {
				mScroller.forceFinished(true);
				if (isHorizontal()) {
					mScroller.fling(getScrollX(), 0, (int) -velocity, 0, 0, maxScroll(), 0, 0);
				} else {
					mScroller.fling(0, getScrollY(), 0, (int) -velocity, 0, 0, 0, maxScroll());
				}
				postOnAnimation(mScrollStep);
			}
			return true;
		}

		@Override
		public boolean onSingleTapConfirmed(MotionEvent e) {
			int position = itemAt(e);
			if (position != INVALID_POSITION && mTapListener != null) {
				View child = getChildAt(position);
				mTapListener.OnSingleTap(position, child.getWidth(), child.getHeight(), mIsThumbs);
			}
			return true;
		}

		@Override
		public boolean onDoubleTap(MotionEvent e) {
			int position = itemAt(e);
			if (position != INVALID_POSITION && mTapListener != null) {
				mTapListener.OnDoubleTap(getChildAt(position), position, mIsThumbs);
			}
			return true;
		}
	}
}
