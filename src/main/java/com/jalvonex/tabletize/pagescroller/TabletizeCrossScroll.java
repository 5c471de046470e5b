/*
 * Pages horizontally between columns; each column is a ColumnFragment that pages vertically
 * through its own PageFragments. A jump starts in scrollToPage, which stores the target (column,
 * page) pair and moves to the column. Selection then records the column, and updateSelectedPage
 * runs right away for non-user selections, when scrolling goes idle, or when notifyColumnReady
 * reports the awaited column. That update returns every other allocated column to its start page,
 * clears their page annotations, and moves the selected column to the target page or its start
 * page. pageViewVisible records the visible page and ends the pending jump.
 */
package com.jalvonex.tabletize.pagescroller;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.TabletizeViewPager;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Pair;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.jalvonex.tabletize.R;
import com.jalvonex.tabletize.database.Column;
import com.jalvonex.tabletize.database.Page;
import com.jalvonex.tabletize.utils.TabletizeUtils;
import com.jalvonex.tabletize.views.TabletizePageView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.TreeMap;

public class TabletizeCrossScroll extends TabletizeViewPager implements TabletizeOnPageChangeListener {
	private ArrayList<Column> mColumns;
	private PagerAdapter mPagerAdapter;
	/**
	 * Target (column index, page number) of a pending jump; pageViewVisible clears it once a page
	 * shows.
	 */
	private Pair<Integer, Integer> destPage;
	private Pair<Integer, Integer> mCurrentPageIndex;
	/**
	 * Block span offset subtracted from the target page when a jump positions the column's pager;
	 * reset to 0 when the jump ends.
	 */
	private int mCurrentVOffset = 0;
	/**
	 * Column that was selected but not yet applied, or -1; consumed when scrolling goes idle.
	 */
	private int mCurrentPosition = -1;
	/**
	 * Column fragments keyed by horizontal position; as a TreeMap it is walked in ascending key
	 * order.
	 */
	private TreeMap<Integer, Fragment>mAllocatedColumns = new TreeMap<Integer, Fragment>();
	public ArrayList<Column> getColumns() {
		return mColumns;
	}
	public void setColumns(ArrayList<Column> pColumns) {
		mColumns = pColumns;

		FragmentActivity fragmentActivity = (FragmentActivity)getContext();

		// create the adapter when first setting the columns
		if (mPagerAdapter == null) {
			mPagerAdapter = new ColumnAdapter(fragmentActivity.getSupportFragmentManager(), mColumns, this);
			setAdapter(mPagerAdapter);
		}
		else
			((ColumnAdapter) mPagerAdapter).setColumns(mColumns);
		setOffscreenPageLimit(1);
		invalidate();
	}
	public Pair<Integer, Integer> getDestPage() {
		return destPage;
	}
	
	public TreeMap<Integer, Fragment> getAllocatedColumns() {
		return mAllocatedColumns;
	}
	
	public ColumnFragment getColumnFragment (int pIndex) {
		// Yields null for a position with no entry.
		return (ColumnFragment)mAllocatedColumns.get(pIndex);
	}
	
	/**
	 * Column that must be allocated before it can be positioned, or -1 when nothing is pending.
	 */
	private int waitingForColumn;
	
	public TabletizeCrossScroll(Context context, AttributeSet attrs) {
		super(context, attrs);
		setOrientation(0);
		setOnPageChangeListener(this);
		waitingForColumn = -1;
	}

	public TabletizeCrossScroll(Context context) {
		super(context);
		setOrientation(0);
		setOnPageChangeListener(this);
		waitingForColumn = -1;
	}

	// OnPageChangeListener overrides
	@Override
	public void onPageScrollStateChanged(int state) {
		switch (state) {
			case ViewPager.SCROLL_STATE_IDLE: // Fully settled
				// Applies the pending selection once and resets it, so further idle events do
				// nothing until a new page is selected.
				if (mCurrentPosition != -1) {
					updateSelectedPage (mCurrentPosition);
					mCurrentPosition = -1;
				}
				break;
			case ViewPager.SCROLL_STATE_DRAGGING: // Dragged by user
				break;
			case ViewPager.SCROLL_STATE_SETTLING: // Settling after user interaction
				break;
		}
	}
	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		// also ViewPager's own onPageScrolled, which must reach the superclass
		super.onPageScrolled(position, positionOffset, positionOffsetPixels);
	}
	
	public void notifyColumnReady (int pColumn) {
		// Calls for any other column are ignored: while waiting for column 3, a report for column
		// 2 changes nothing.
		if (pColumn == waitingForColumn) {
			waitingForColumn = -1;
			updateSelectedPage (pColumn);
		}
	}
	private void updateSelectedPage (int position) {
		// realign the pager of every other allocated column and clear its annotations

		Iterator<Integer> iterator = mAllocatedColumns.keySet().iterator();
		ColumnFragment columnToSet = null;
		
		/* 
		 * If the column at the requested position is not allocated yet, the underlying
		 * pager has not finished scrolling, so the update is deferred.
		 */
		
		while (iterator.hasNext()) {
			int columnIndex = iterator.next();
			ColumnFragment column = getColumnFragment(columnIndex);

			if (column == null) {
				// not loaded yet
				continue;
			}
				
			// the selected column is positioned below
			if ( columnIndex == position )
				columnToSet = column;
			else {
				// bring the other columns back to their start page
				if ((column.getPager() != null) && (column.getColumnModel() != null)) {
					// Resets the column's start page and moves its pager without animation to the
					// start page minus the column's scroll offset. For example, start page 5 with
					// offset 2 gives item 3.
					column.setStartPage(column.getColumnModel().getStartPage());
					int pageOffset = column.getPageScrollOffset();
					column.getPager().setCurrentItemInternal(column.getColumnModel().getStartPage() - pageOffset, false, false, false, false);
				}
				
				/*	
				 * clear the annotations of the allocated pages
				 */
				Iterator<Integer> iteratorOnPages = column.getAllocatedPages().keySet().iterator();
				while (iteratorOnPages.hasNext()) {
					
					Integer pagePosition = iteratorOnPages.next();
					
					PageFragment aPage = column.getFragmentAtIndex(pagePosition);
					
					if (aPage != null)
					{
						ViewGroup v = (ViewGroup) aPage.getView();
						// the page view is already gone: skip this page
						if (v == null)
							continue;
							
						TabletizePageView pageView = (TabletizePageView)v.findViewById(R.id.pageView);
						if (pageView != null)
							pageView.clearAnnotations();
					}
				}
			}
		}
		
		// the column is not allocated yet: wait for it
		if (columnToSet == null)
			waitingForColumn = position;
		else
		{
			waitingForColumn = -1;
			// Without a jump, the column opens at its start page minus its scroll offset.
			int pageOffset = columnToSet.getPageScrollOffset();
			int pageIndex = columnToSet.getColumnModel().getStartPage() - pageOffset;
			if (destPage != null) {
				// For a jump, the target page is located in its block and the block's span offset
				// is subtracted. Page 7 in a block with span offset 3 puts the pager at item 4,
				// while the column's start page becomes 7.
				int blockIndex = columnToSet.getBlockIndexForPage(destPage.second);
				mCurrentVOffset = columnToSet.getBlockSpanOffset(blockIndex);
				pageIndex = destPage.second;
				columnToSet.setStartPage(pageIndex);
				columnToSet.getPager().setCurrentItem(pageIndex - mCurrentVOffset, false);
			}
			else
				columnToSet.getPager().setCurrentItem(pageIndex, false);
		}
	}
	@Override
	public void onPageSelected(int position) {
		// Pager-driven selections count as user gestures, so the update waits for scrolling to go
		// idle.
		OnPageSelected(position, true);
	}
	@Override
	public void OnPageSelected(int position, boolean userGesture) {
		// The loop only finds the allocated column at this position. If there is none, positioning
		// is deferred until notifyColumnReady reports it.
		ColumnFragment columnToSet = null;
		Iterator<Integer> iterator = mAllocatedColumns.keySet().iterator();
		while (iterator.hasNext()) {
			int index = iterator.next();
			ColumnFragment column = getColumnFragment(index);
			if (column == null)
				continue;
			if (index == position)
				columnToSet = column;
		}
		// the column may not be allocated yet: wait for it
		if (columnToSet == null)
			waitingForColumn = position;

		// The value stays set after an immediate update, so the next idle state applies the same
		// column again.
		mCurrentPosition = position;
		// scroll not started by the user: update right away
		if (userGesture == false)
			updateSelectedPage (mCurrentPosition);
			
	}
	public void pageViewVisible(TabletizePageView pPageView) {
		// update current article
		if (pPageView == null)
			return;
		final Page aPage = pPageView.getPageModel();
		if (aPage == null)
			return;
		// Stores the (column number, page number) of the visible page and asks the view to load
		// it.
		mCurrentPageIndex = new Pair<Integer, Integer>(aPage.getColumn().getNumber(), 
				aPage.getNumber());
		mCurrentPageView = pPageView;
		pPageView.loadPage(mCurrentPageIndex);

		// A visible page ends any pending jump, so later updates position columns from their start
		// page again.
		if (destPage != null) {
			destPage = null;
			mCurrentVOffset = 0;
		}

		scaleFactor = pPageView.getSourceScale();

	}
	public void pageViewSettled(TabletizePageView pPageView) {
	}
	public void scrollToPage(Pair<Integer, Integer> pPageIndex) {
		// The pair's first value selects the column here; updateSelectedPage applies the page
		// number later by reading destPage.
		destPage = pPageIndex;

		setCurrentItem(pPageIndex.first, false);
	}
	public Pair<Integer, Integer> getCurrentPageIndex() {
		return mCurrentPageIndex;
	}
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		boolean ret = true;
		// Without a current page view, the pager handles touches normally.
		if (mCurrentPageView == null)
		{
			ret = super.onTouchEvent(ev);
			return ret;
		}
		if (mCurrentPageView != null)
		{
			// With a page model, both PDF and other pages pass the event to the pager only when
			// the page belongs to a column. A page without a column consumes the event so the
			// pager cannot move. A page view without a model also returns true without handling.
			if (mCurrentPageView.getPageModel() != null)
			{		
				if ((mCurrentPageView.getPageModel() != null) && (mCurrentPageView.getPageModel().getType() == TabletizeUtils.TabletizePageType.PDF)) {
					// se NON sei una pagina vuota lascia atterrare l'evento
					if (mCurrentPageView.getPageModel().getColumn() != null)
					
					{
						ret = super.onTouchEvent(ev);
					}
					else
					{
						ret = true;
					}
				}
				else
				{		
					if (mCurrentPageView.getPageModel().getColumn() != null)
					{
						// se NON sei una pagina vuota lascia atterrare l'evento
						ret = super.onTouchEvent(ev);
					}
					else {
						// se sei una pagina vuota blocca tutto.
						ret = true;
					}
				}
			}
		}
		return ret;
	}
	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		boolean ret = true;
		// Intercepting is left to the pager only for a page that has both a model and a column.
		// Otherwise false lets child views receive every event, and the pager never takes over the
		// gesture.
		if (mCurrentPageView == null)
			ret = super.onInterceptTouchEvent(ev);
		else
		{
			if (mCurrentPageView != null) {
				if (mCurrentPageView.getPageModel() != null) {
					if (mCurrentPageView.getPageModel().getColumn() != null) 
						ret = super.onInterceptTouchEvent(ev);
					else
						ret = false;
				}
				else
					ret = false;
			}
		}
		return ret;
	}
	
}
