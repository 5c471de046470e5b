package android.support.v4.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.jalvonex.tabletize.pagescroller.TabletizeCrossScroll;
import com.jalvonex.tabletize.pagescroller.TabletizeOnPageChangeListener;
import com.jalvonex.tabletize.views.TabletizePageView;

/**
 * A ViewPager that pages sideways (orientation 0) or up and down (orientation 1). Up and down
 * paging swaps the touch coordinates and moves each page into place with a page transformer.
 * It lives in ViewPager's package to reach setCurrentItemInternal.
 */
public class TabletizeViewPager extends ViewPager {
	private boolean mVertical;
	private ViewPager.OnPageChangeListener mListener;
	/**
	 * While true, the pager's own onPageSelected calls are not passed on.
	 */
	private boolean mMuteSelected;
	/**
	 * The page shown now and its unzoomed scale. While that page is zoomed in past this scale,
	 * the pager leaves the touches to it.
	 */
	protected TabletizePageView mCurrentPageView;
	protected float scaleFactor = 1.0f;
	/**
	 * Up and down, set while the gesture began on an annotation that takes touches (a list, a
	 * map): the pager leaves it that gesture.
	 */
	private boolean mAnnotationTouch;

	public TabletizeViewPager(Context context) {
		super(context);
	}

	public TabletizeViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOrientation(int orientation) {
		mVertical = (orientation == 1);
		setOverScrollMode(mVertical ? View.OVER_SCROLL_NEVER : View.OVER_SCROLL_IF_CONTENT_SCROLLS);
		setPageTransformer(false, mVertical ? new ViewPager.PageTransformer() {
			@Override
			public void transformPage(View page, float position) {
				// Undo the sideways offset and move the page by the same amount downwards
				page.setTranslationX(page.getWidth() * -position);
				page.setTranslationY(page.getHeight() * position);
			}
		} : null);
	}

	/**
	 * The cross scroller that holds this pager, when this is a column's pager: the pager pages on
	 * its own and keeps no reference to it.
	 */
	public void setContainer(TabletizeCrossScroll container) {
	}

	public void setCurrentPageView(TabletizePageView pageView) {
		mCurrentPageView = pageView;
	}

	public void setScaleFactor(float scale) {
		scaleFactor = scale;
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		mListener = listener;
		super.setOnPageChangeListener(listener == null ? null : new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
				// a pager listening to itself already heard it through ViewPager.onPageScrolled
				if (mListener != TabletizeViewPager.this) mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
			}

			@Override
			public void onPageSelected(int position) {
				if (!mMuteSelected) mListener.onPageSelected(position);
			}

			@Override
			public void onPageScrollStateChanged(int state) {
				mListener.onPageScrollStateChanged(state);
			}
		});
	}

	/**
	 * A change made from code: the listener always hears of it, even when the item is already
	 * the current one, through OnPageSelected(item, false).
	 */
	@Override
	public void setCurrentItem(int item, boolean smoothScroll) {
		setCurrentItemInternal(item, smoothScroll, false, true, false);
	}

	/**
	 * Moves to item without the pager's own onPageSelected. When dispatchSelected is set the
	 * listener is told once, with userGesture passed on to a TabletizeOnPageChangeListener.
	 */
	public void setCurrentItemInternal(int item, boolean smoothScroll, boolean always, boolean dispatchSelected, boolean userGesture) {
		mMuteSelected = true;
		try {
			setCurrentItemInternal(item, smoothScroll, always);
		} finally {
			mMuteSelected = false;
		}
		if (dispatchSelected && mListener != null) {
			int position = (mAdapter != null && mAdapter.getCount() > 0) ? mCurItem : item;
			if (mListener instanceof TabletizeOnPageChangeListener) {
				((TabletizeOnPageChangeListener) mListener).OnPageSelected(position, userGesture);
			} else {
				mListener.onPageSelected(position);
			}
		}
	}

	private boolean isPageZoomed() {
		return mCurrentPageView != null
				&& mCurrentPageView.getCurrentScale() > Math.max(scaleFactor, mCurrentPageView.getSourceScale());
	}

	/**
	 * Maps x and y onto each other across the view's sides; applying it twice restores the event.
	 */
	private MotionEvent swapXY(MotionEvent ev) {
		float width = getWidth();
		float height = getHeight();
		if (width > 0 && height > 0) {
			ev.setLocation(ev.getY() / height * width, ev.getX() / width * height);
		}
		return ev;
	}

	/**
	 * Whether the page view's annotations take a gesture that starts at ev, asked in the page
	 * view's coordinates.
	 */
	private boolean startsOnAnnotation(MotionEvent ev) {
		if (mCurrentPageView == null) return false;
		int[] pager = new int[2], page = new int[2];
		getLocationInWindow(pager);
		mCurrentPageView.getLocationInWindow(page);
		MotionEvent local = MotionEvent.obtain(ev);
		local.offsetLocation(pager[0] - page[0], pager[1] - page[1]);
		boolean taken = mCurrentPageView.checkTouch(local);
		local.recycle();
		return taken;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (isPageZoomed()) return false;
		if (!mVertical) return super.onInterceptTouchEvent(ev);
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) mAnnotationTouch = startsOnAnnotation(ev);
		if (mAnnotationTouch) return false;
		boolean result = super.onInterceptTouchEvent(swapXY(ev));
		swapXY(ev);
		return result;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (!mVertical) return super.onTouchEvent(ev);
		boolean result = super.onTouchEvent(swapXY(ev));
		swapXY(ev);
		return result;
	}

	/**
	 * Up and down, the inner scroll is still sideways: report it on the vertical axis so a
	 * sideways parent pager can take sideways drags.
	 */
	@Override
	public boolean canScrollHorizontally(int direction) {
		return mVertical ? false : super.canScrollHorizontally(direction);
	}

	@Override
	public boolean canScrollVertically(int direction) {
		return mVertical ? super.canScrollHorizontally(direction) : super.canScrollVertically(direction);
	}
}
